package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

/**
 * An updater which updates Statistics events to be based on valid devices and
 * folders. The updater registers itself based on the argument to the
 * constructor that specifies what it should listen for, so a
 * StatisticsUpdater must be constructed for Device and Folder
 * 
 */
class StatisticsUpdater extends FolderEventUpdater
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
	 *            Folder)
	 * @throws OutputConduitException
	 */
	public StatisticsUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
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
		Element printerSelection = null;
		// Events without a printerSelection in their second parameter child are skipped entirely.
		if (serviceRequest.getChild("parameters").getChild(1).hasChild("printerSelection")) printerSelection = serviceRequest.getChild("parameters").getChild(1).getChild("printerSelection");
		else
			return;
		// "Device" pairs only with deviceIdList, and "Folder" only with folderList. Other
		// combinations change nothing.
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
			// Nothing left removes the event, and fewer folders rewrite typeData and reschedule.
			// The same count makes no service call.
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
