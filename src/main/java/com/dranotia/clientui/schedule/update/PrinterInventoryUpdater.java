package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

/**
 * An updater which updates PrinterInventory events to be based on valid
 * devices and folders. The updater registers itself based on the argument to
 * the constructor that specifies what it should listen for, so a
 * PrinterInventoryUpdater must be constructed for Device and Folder
 * 
 */
class PrinterInventoryUpdater extends FolderEventUpdater
{
	/**
	 * Constructs the Updater
	 * 
	 * @param proxy
	 *            The VisualProxy used to notify the user
	 * @param conduit
	 *            A OutputConduit
	 * @param updateKey
	 *            The string this object should listen for (Device or
	 *            Folder in this case)
	 * @throws OutputConduitException
	 */
	public PrinterInventoryUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
	{
		super(proxy, conduit, updateKey);
	}

	/**
	 * Performs update (or not) on a service request Element
	 * 
	 * @param serviceRequest
	 *            An Element representing the scheduled request in question
	 * @throws OutputConduitException
	 */
	public void updateSchedule(Element serviceRequest) throws OutputConduitException
	{
		// The printer selection is read before the key is checked, so every event of this service
		// must have one.
		Element parameters = serviceRequest.getChild("parameters");
		Element printerSelection = parameters.getChild("printerSelection");
		// "Device" pairs only with deviceIdList, and "Folder" only with folderList. Any other
		// combination leaves the event untouched.
		if (_updateKey.equals("Device") && printerSelection.getChild("typeName").stringValue().equals("deviceIdList"))
		{
			Element deviceList = printerSelection.getChild("typeData");
			ListElem newDeviceList = updateDeviceList(deviceList);
			// Nothing left removes the event, and fewer devices rewrite typeData and reschedule.
			// The same count makes no service call.
			if (newDeviceList.getNumChildren() == 0)
				removeEvent(serviceRequest);
			else if (newDeviceList.getNumChildren() < deviceList.getNumChildren())
			{
				printerSelection.setChild("typeData", newDeviceList);
				rescheduleEvent(serviceRequest);
			}
		}
		else if (_updateKey.equals("Folder") && printerSelection.getChild("typeName").stringValue().equals("folderList"))
		{
			Element folderList = printerSelection.getChild("typeData");
			ListElem newFolderList = updateFolderList(folderList);
			// This follows the device branch: empty removes the event, and shorter is written back
			// and rescheduled.
			if (newFolderList.getNumChildren() == 0)
				removeEvent(serviceRequest);
			else if (newFolderList.getNumChildren() < folderList.getNumChildren())
			{
				printerSelection.setChild("typeData", newFolderList);
				rescheduleEvent(serviceRequest);
			}
		}
	}
}
