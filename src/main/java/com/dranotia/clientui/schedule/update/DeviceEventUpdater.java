package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.util.LinkedList;

/**
 * An Updater which might update the schedule based on devices which are no
 * longer in the discovery profile.
 * 
 */
abstract class DeviceEventUpdater extends Updater
{
	/** The comparator used to verify that devices are in the discovery profile */
	DiscoveryProfileComparator _comparator;

	/**
	 * Creates the new updater and sets up the comparator if necessary
	 * 
	 * @param proxy
	 *            The VisualProxy used to notify the user
	 * @param conduit
	 *            A OutputConduit
	 * @param updateKey
	 *            The string this object should listen for
	 * @throws OutputConduitException
	 */
	protected DeviceEventUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
	{
		super(proxy, conduit, updateKey);
		// The comparator is only built under the "Device" key and stays null otherwise, so
		// updateDeviceList may only be called while listening for "Device".
		if (_updateKey.equals("Device")) _comparator = new DiscoveryProfileComparator(conduit);

	}

	/**
	 * Updates the device list to only include devices which are contained in
	 * the discovery profile
	 * 
	 * @param deviceList
	 *            The list to check
	 * @return The updated list, which may still be identical to the original
	 *         list
	 * @throws GetDataException
	 */
	protected ListElem updateDeviceList(Element deviceList) throws GetDataException
	{
		// Devices outside the profile are fetched once for the whole list rather than per device.
		LinkedList<String> devicesOutsideProfile = _comparator.getDevicesOutsideProfile(deviceList);
		ListElem newDeviceList = new ListElem();
		ElementIterator i = deviceList.iterator();
		while (i.hasNext())
		{
			String currentDeviceId = i.next().stringValue();
			// Kept ids keep their original order, and duplicates stay. For example, [a, b, c] with
			// b outside the profile gives [a, c].
			if (!devicesOutsideProfile.contains(currentDeviceId))
			{
				newDeviceList.add(currentDeviceId);
			}
		}
		return newDeviceList;
	}

}
