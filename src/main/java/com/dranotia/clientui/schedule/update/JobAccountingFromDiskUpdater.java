package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

/**
 * An updater which updates JobAccountingFromDisk events to be based on valid
 * devices. The updater registers itself based on the argument to the
 * constructor that specifies what it should listen for, so a
 * JobAccountingFromDiskUpdater must be constructed for Device
 * 
 */
class JobAccountingFromDiskUpdater extends DeviceEventUpdater
{
	/**
	 * Constructs the Updater
	 * 
	 * @param proxy
	 *            The VisualProxy used to notify the user
	 * @param conduit
	 *            A OutputConduit
	 * @param updateKey
	 *            The string this object should listen for (just Device in this
	 *            case)
	 * @throws OutputConduitException
	 */
	public JobAccountingFromDiskUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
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
		// Only device changes affect these events, so every other key is ignored.
		if (_updateKey.equals("Device"))
		{
			Element parameters = serviceRequest.getChild("parameters");
			// Here printerSelection sits directly under parameters, not under the second parameter
			// child.
			Element printerSelection = parameters.getChild("printerSelection");
			// Only explicit device id lists are filtered, and other selection types are left
			// untouched.
			if (printerSelection.getChild("typeName").stringValue().equals("deviceIdList"))
			{
				Element deviceList = printerSelection.getChild("typeData");
				ListElem newDeviceList = updateDeviceList(deviceList);
				// Nothing left removes the event, and a shorter list is written back and
				// rescheduled. An unchanged count makes no service call.
				if (newDeviceList.getNumChildren() == 0)
					removeEvent(serviceRequest);
				else if (newDeviceList.getNumChildren() < deviceList.getNumChildren())
				{
					printerSelection.setChild("typeData", newDeviceList);
					rescheduleEvent(serviceRequest);
				}
			}
		}
	}
}
