package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.util.Enumeration;

/**
 * An updater which updates FlashUpdate events to be based on valid devices. The
 * updater registers itself based on the argument to the constructor that
 * specifies what it should listen for, so a FlashUpdater must be constructed
 * for Device
 * 
 */
class FlashUpdater extends DeviceEventUpdater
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
	public FlashUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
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
		// Only device changes affect flash events, so every other key is ignored.
		if (_updateKey.equals("Device"))
		{
			ListElem deviceList = new ListElem();
			Element parameters = serviceRequest.getChild("parameters");
			Element data = parameters.getChild("data");
			// Here the device ids are the keys of the data map. They are gathered into a list so
			// the shared device filter can be reused.
			Enumeration childNames = data.getChildNames();
			while (childNames.hasMoreElements())
				deviceList.add(childNames.nextElement());
			ListElem newDeviceList = updateDeviceList(deviceList);
			if (newDeviceList.getNumChildren() == 0)
				removeEvent(serviceRequest);
			else if (newDeviceList.getNumChildren() < deviceList.getNumChildren())
			{
				// The data map is rebuilt with only the surviving devices, each keeping its
				// original entry. For example, {a: x, b: y} with b gone becomes {a: x}.
				MapElem newData = new MapElem();
				ElementIterator i = newDeviceList.iterator();
				while (i.hasNext())
				{
					String current = i.next().stringValue();
					newData.addChild(current, data.getChild(current));
				}
				parameters.setChild("data", newData);
				rescheduleEvent(serviceRequest);
			}
		}
	}
}
