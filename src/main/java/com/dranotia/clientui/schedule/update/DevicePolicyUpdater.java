package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;

/**
 * An updater which updates DevicePolicy events to be based on valid policies,
 * devices and folders. The updater registers itself based on the argument to
 * the constructor that specifies what it should listen for, so a
 * DevicePolicyUpdater must be constructed for DevicePolicy, Device, and Folder
 * 
 */
class DevicePolicyUpdater extends FolderEventUpdater
{
	/**
	 * Constructs the Updater
	 * 
	 * @param proxy
	 *            The VisualProxy used to notify the user
	 * @param conduit
	 *            A OutputConduit
	 * @param updateKey
	 *            The string this object should listen for (DevicePolicy,
	 *            Device, or Folder)
	 * @throws OutputConduitException
	 */
	public DevicePolicyUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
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
		// A policy counts as valid if the service can Get its configuration. A RuleException
		// removes the whole event, and any other failure propagates.
		if (_updateKey.equals("DevicePolicy"))
		{
			try
			{
				MapElem policyConfig = new MapElem();
				// The policy id sits in the second child of the event's parameters.
				policyConfig.addChild("name", serviceRequest.getChild("parameters").getChild(1).getChild("policyId"));
				_conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Get").add(policyConfig)));
			}
			catch (RuleException e)
			{
				removeEvent(serviceRequest);
			}
		}
		else
		{
			// Under the Device and Folder keys only the printer selection is filtered, and the
			// policy is left as it is.
			Element printerSelection = serviceRequest.getChild("parameters").getChild(1).getChild("printerSelection");
			Element typeData = printerSelection.getChild("typeData");
			String typeName = printerSelection.getChild("typeName").stringValue();
			// Device lists are filtered only under "Device" and folder lists only under "Folder".
			// Any other pairing leaves the event untouched.
			if (typeName.equals("deviceIdList") && _updateKey.equals("Device"))
			{
				ListElem newDeviceList = updateDeviceList(typeData);
				// Nothing left removes the event, and fewer entries rewrite typeData and
				// reschedule. The same count makes no service call. For example, 3 devices with 1
				// gone gives 2 devices and one reschedule.
				if (newDeviceList.getNumChildren() == 0)
					removeEvent(serviceRequest);
				else if (newDeviceList.getNumChildren() < typeData.getNumChildren())
				{
					printerSelection.setChild("typeData", newDeviceList);
					rescheduleEvent(serviceRequest);
				}
			}
			else if (typeName.equals("folderList") && _updateKey.equals("Folder"))
			{
				ListElem newFolderList = updateFolderList(typeData);
				if (newFolderList.getNumChildren() == 0)
					removeEvent(serviceRequest);
				else if (newFolderList.getNumChildren() < typeData.getNumChildren())
				{
					printerSelection.setChild("typeData", newFolderList);
					rescheduleEvent(serviceRequest);
				}
			}
		}
	}
}
