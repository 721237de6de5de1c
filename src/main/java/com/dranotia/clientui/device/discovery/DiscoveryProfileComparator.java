/*
 * Loads the discovery profile once through a "CallService" rule call and turns every IP and IPX
 * include or exclude address in it into a comparator object. getAddressesAndCommunityNames
 * gathers, in batched getData calls, the addresses each plugin or its connected devices report,
 * each tagged with a read community name. The private getDevicesOutsideProfile tests those
 * addresses against the include comparators and then the exclude comparators.
 * addDevicesOutsideProfile adds the first address of each unmatched plugin both to the in-memory
 * profile and to the include comparator lists, then writes the profile back with "Set", so later
 * checks see the new entries without a reload.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

public class DiscoveryProfileComparator
{
	OutputConduit _conduit;
	Element _profile;
	/**
	 * Hold IPComparator objects; the include list can grow after construction, while the exclude
	 * list is only filled by the constructor.
	 */
	LinkedList _ipIncludeComparators;
	LinkedList _ipExcludeComparators;
	/**
	 * Hold IPXComparator objects, which match by string prefix.
	 */
	LinkedList _ipxIncludeComparators;
	LinkedList _ipxExcludeComparators;

	public DiscoveryProfileComparator(OutputConduit conduit) throws RuleException
	{
		_ipIncludeComparators = new LinkedList();
		_ipExcludeComparators = new LinkedList();
		_ipxIncludeComparators = new LinkedList();
		_ipxExcludeComparators = new LinkedList();
		_conduit = conduit;
		// The profile is fetched once. The include and exclude comparators below are built from
		// this snapshot, and addDevicesOutsideProfile extends the include ones.
		_profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
		Element data = _profile.getChild("data");
		if (data.hasChild("IP"))
		{
			if (data.getChild("IP").hasChild("include addresses"))
			{
				ElementIterator iterator = data.getChild("IP").getChild("include addresses").iterator();
				while (iterator.hasNext())
				{
					Element address = iterator.next();
					// Each include entry carries its read community name, and an address only
					// matches an include comparator when the device reports that same name.
					_ipIncludeComparators.add(createIPComparator(address.getChild("address").stringValue(), address.getChild("readCommunityName").stringValue()));
				}
			}
			if (data.getChild("IP").hasChild("exclude addresses"))
			{
				ElementIterator iterator = data.getChild("IP").getChild("exclude addresses").iterator();
				while (iterator.hasNext())
					_ipExcludeComparators.add(createIPComparator(iterator.next().getChild("address").stringValue(), null));
			}
		}
		if (data.hasChild("IPX"))
		{
			if (data.getChild("IPX").hasChild("include addresses"))
			{
				ElementIterator iterator = data.getChild("IPX").getChild("include addresses").iterator();
				while (iterator.hasNext())
					_ipxIncludeComparators.add(new IPXComparator(iterator.next().getChild("address").stringValue()));
			}
			if (data.getChild("IPX").hasChild("exclude addresses"))
			{
				ElementIterator iterator = data.getChild("IPX").getChild("exclude addresses").iterator();
				while (iterator.hasNext())
					_ipxExcludeComparators.add(new IPXComparator(iterator.next().getChild("address").stringValue()));
			}
		}
	}

	public void addDevicesOutsideProfile(Element plugins) throws OutputConduitException
	{
		// This may query many plugins; the resulting map is reused below to pick the address that
		// is written into the profile.
		HashMap pluginsData = getAddressesAndCommunityNames(plugins);
		LinkedList devicesOutsideProfile = getDevicesOutsideProfile(plugins, pluginsData);
		if (devicesOutsideProfile.size() > 0)
		{
			Element data = _profile.getChild("data");
			ListElem ipAddressesElem;
			// A missing IP section or include list makes getChild throw ObjectStoreException, and
			// a fresh empty list is used instead; it is attached to the profile only if it ends up
			// non-empty.
			try
			{
				ipAddressesElem = (ListElem) data.getChild("IP").getChild("include addresses");
			}
			catch (ObjectStoreException e)
			{
				ipAddressesElem = new ListElem();
			}
			ListElem ipxAddressesElem;
			try
			{
				ipxAddressesElem = (ListElem) data.getChild("IPX").getChild("include addresses");
			}
			catch (ObjectStoreException e)
			{
				ipxAddressesElem = new ListElem();
			}
			Iterator pluginsIterator = devicesOutsideProfile.iterator();
			while (pluginsIterator.hasNext())
			{
				Element pluginAddresses = (Element) pluginsData.get(pluginsIterator.next());
				// A plugin that reported no addresses has nothing to add and is skipped.
				if (pluginAddresses.getNumChildren() == 0)
					continue;
				// Only the first reported address of the plugin is written into the profile.
				Element pluginElem = pluginAddresses.getChild(0);
				MapElem addressElem = new MapElem();
				// Any type other than "IP" is handled as IPX.
				if (pluginElem.getChild("type").stringValue().equals("IP"))
				{
					addressElem.addChild("address", pluginElem.getChild("hostName"));
					addressElem.addChild("readCommunityName", pluginElem.getChild("readCommunityName"));
					addressElem.addChild("writeCommunityName", pluginElem.getChild("readCommunityName"));
					ipAddressesElem.add(addressElem);
					// The host name goes through createIPComparator, so a dotted numeric value
					// becomes an exact-address comparator and anything unparsable becomes a
					// host-name comparator.
					_ipIncludeComparators.add(createIPComparator(pluginElem.getChild("hostName").stringValue(), pluginElem.getChild("readCommunityName").stringValue()));
				}
				else
				{
					addressElem.addChild("address", pluginElem.getChild("ipxAddress"));
					ipxAddressesElem.add(addressElem);
					_ipxIncludeComparators.add(new IPXComparator(pluginElem.getChild("ipxAddress").stringValue()));
				}
			}
			if (ipAddressesElem.getNumChildren() > 0)
			{
				// When the profile had no IP section, one is created with default adapter types
				// and methods before the include list is attached.
				if (!data.hasChild("IP"))
				{
					MapElem IPElem = new MapElem();
					IPElem.addChild("adapter types", new ListElem().add("Dranotia").add("Generic SNMP"));
					IPElem.addChild("methods", new ListElem().add("IP Unicast").add("SLP Multicast").add("SLP Listen"));
					data.addChild("IP", IPElem);
				}
				data.getChild("IP").addChild("include addresses", ipAddressesElem);
			}
			if (ipxAddressesElem.getNumChildren() > 0)
			{
				if (!data.hasChild("IPX"))
				{
					MapElem IPXElem = new MapElem();
					IPXElem.addChild("methods", new ListElem().add("IPX Broadcast"));
					data.addChild("IPX", IPXElem);
				}
				data.getChild("IPX").addChild("include addresses", ipxAddressesElem);
			}
			// Writes the whole modified profile back. The include comparator lists were extended
			// above together with _profile.
			_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(_profile)));
		}
	}
	
	public LinkedList getDevicesOutsideProfile(Element plugins) throws GetDataException
	{
		HashMap pluginsAddresses;
		try
		{
			// If any data fetch fails, an empty map is used; every plugin then has null data and
			// counts as inside the profile, so an empty list is returned.
			pluginsAddresses = getAddressesAndCommunityNames(plugins);
		}
		catch (GetDataException e)
		{
			pluginsAddresses = new HashMap();
		}
		return getDevicesOutsideProfile(plugins, pluginsAddresses);
	}

	private IPComparator createIPComparator(String address, String communityName)
	{
		try
		{
			int index = address.indexOf('-');
			if (index != -1)
				return new IPRangeComparator(getIPAddress(address.substring(0, index)), getIPAddress(address.substring(index + 1)), communityName);
			return new IPAddressComparator(getIPAddress(address), getIPMask(address), communityName);
		}
		catch (NumberFormatException e)
		{
			return new IPHostNameComparator(address, communityName);
		}
	}

	/**
	 * Builds a map from plugin name to a list of address elements, each given a
	 * "readCommunityName" child. It uses three rounds of getData: family ids, connected devices,
	 * then addresses and community names.
	 */
	private HashMap getAddressesAndCommunityNames(Element plugins) throws GetDataException
	{
		Vector nameVector = new Vector(plugins.getNumChildren(), 1);
		ElementIterator iterator = plugins.iterator();
		while (iterator.hasNext())
			nameVector.addElement(iterator.next().stringValue() + ".familyId");
		Hashtable tempTable = _conduit.getData(nameVector);
		HashMap connectDevices = new HashMap(plugins.getNumChildren());
		nameVector.setSize(0);
		iterator = plugins.iterator();
		while (iterator.hasNext())
		{
			String name = iterator.next().stringValue();
			int type = ((Element) tempTable.get(name + ".familyId")).intValue();
			// Only plugins whose family id lies in 0 to 65535 have their connected devices read.
			// Other plugins are queried for their own addresses below.
			if (type > -1 && type < 65536)
				nameVector.addElement(name + ".connectedDevices");
		}
		if (nameVector.size() > 0)
		{
			tempTable = _conduit.getData(nameVector);
			String originalKey;
			Enumeration enumeration = tempTable.keys();
			while (enumeration.hasMoreElements())
			{
				originalKey = (String) enumeration.nextElement();
				// Strips the ".connectedDevices" suffix so the map key is the plain plugin name
				// again.
				connectDevices.put(originalKey.substring(0, originalKey.length() - ".connectedDevices".length()), tempTable.get(originalKey));
			}
		}
		nameVector.setSize(0);
		// Each device adds two names, hence twice the plugin count.
		nameVector.ensureCapacity(plugins.getNumChildren() * 2);

		iterator = plugins.iterator();
		while (iterator.hasNext())
		{
			String pluginName = iterator.next().stringValue();
			if (connectDevices.containsKey(pluginName))
			{
				ElementIterator connectedDevicesIterator = ((Element) connectDevices.get(pluginName)).iterator();
				while (connectedDevicesIterator.hasNext())
				{
					String connectedDeviceName = connectedDevicesIterator.next().getChild("name").stringValue();
					// A device shared by several plugins is requested once. Vector.contains is a
					// linear scan.
					if (!nameVector.contains(connectedDeviceName + ".getAddresses"))
					{
						nameVector.addElement(connectedDeviceName + ".getAddresses");
						nameVector.addElement(connectedDeviceName + ".configuration.readCommunityName");
					}
				}
			}
			else
			{
				if (!nameVector.contains(pluginName + ".getAddresses"))
				{
					nameVector.addElement(pluginName + ".getAddresses");
					nameVector.addElement(pluginName + ".configuration.readCommunityName");
				}
			}
		}
		// A single call fetches the addresses and community names for every plugin and device
		// collected above.
		tempTable = _conduit.getData(nameVector);

		HashMap rval = new HashMap(plugins.getNumChildren());
		iterator = plugins.iterator();
		while (iterator.hasNext())
		{
			String pluginName = iterator.next().stringValue();
			ListElem pluginData = new ListElem();
			Element pluginAddressElem;
			Element pluginCommunityNameElem;
			Element connectedDevice;
			Element temporaryAddressElem;
			// For a plugin with connected devices, its list is the union of all its devices'
			// addresses. The address elements from the table are modified in place by adding the
			// community child.
			if (connectDevices.containsKey(pluginName))
			{
				ElementIterator connectedDeviceIterator = ((Element) connectDevices.get(pluginName)).iterator();
				while (connectedDeviceIterator.hasNext())
				{
					String connectedDeviceName = connectedDeviceIterator.next().getChild("name").stringValue();
					pluginCommunityNameElem = (Element) tempTable.get(connectedDeviceName + ".configuration.readCommunityName");
					pluginAddressElem = (Element) tempTable.get(connectedDeviceName + ".getAddresses");
					ElementIterator pluginAddressesIterator = pluginAddressElem.iterator();
					while (pluginAddressesIterator.hasNext())
					{
						connectedDevice = pluginAddressesIterator.next();
						connectedDevice.addChild("readCommunityName", pluginCommunityNameElem);
						pluginData.add(connectedDevice);
					}
				}
			}
			else
			{
				pluginCommunityNameElem = (Element) tempTable.get(pluginName + ".configuration.readCommunityName");
				pluginAddressElem = (Element) tempTable.get(pluginName + ".getAddresses");
				ElementIterator pluginAddressesIterator = pluginAddressElem.iterator();
				while (pluginAddressesIterator.hasNext())
				{
					temporaryAddressElem = pluginAddressesIterator.next();
					temporaryAddressElem.addChild("readCommunityName", pluginCommunityNameElem);
					pluginData.add(temporaryAddressElem);
				}
			}
			rval.put(pluginName, pluginData);
		}
		return rval;
	}

	/**
	 * A plugin is inside the profile when some address matches an include comparator, by IP or
	 * host name with the same community, and no exclude comparator, by address alone. Null data
	 * counts as inside; an empty address list counts as outside. Addresses with neither
	 * "ipAddress" nor "ipxAddress" are ignored.
	 */
	private LinkedList getDevicesOutsideProfile(Element plugins, HashMap pluginsData)
	{
		LinkedList rval = new LinkedList();
		ElementIterator iterator = plugins.iterator();
		while (iterator.hasNext())
		{
			String pluginName = iterator.next().stringValue();
			boolean isInProfile = false;
			Element pluginData = (Element) pluginsData.get(pluginName);
			if (pluginData == null)
				isInProfile = true;
			else
			{
				ElementIterator addressIterator = pluginData.iterator();
				while (addressIterator.hasNext() && !isInProfile)
				{
					Element address = addressIterator.next();
					if (address.hasChild("ipAddress"))
					{
						String ipAddress = address.getChild("ipAddress").stringValue();
						String hostName = address.getChild("hostName").stringValue();
						String communityName = address.getChild("readCommunityName").stringValue();
						Iterator comparatorIterator = _ipIncludeComparators.iterator();
						IPComparator comparator;
						while (comparatorIterator.hasNext() && !isInProfile)
						{
							comparator = (IPComparator) comparatorIterator.next();
							// Trying both forms lets numeric comparators match the IP address and
							// host-name comparators match the host name.
							isInProfile = comparator.checkAddress(ipAddress, communityName) || comparator.checkAddress(hostName, communityName);
						}
						comparatorIterator = _ipExcludeComparators.iterator();
						// An exclude match sets isInProfile back to false, so the outer loop goes
						// on and a later address of the same plugin can still place it inside.
						while (comparatorIterator.hasNext() && isInProfile)
						{
							comparator = (IPComparator) comparatorIterator.next();
							isInProfile = !comparator.checkAddress(ipAddress) && !comparator.checkAddress(hostName);
						}
					}
					else if (address.hasChild("ipxAddress"))
					{
						String ipxAddress = address.getChild("ipxAddress").stringValue();
						Iterator comparatorIterator = _ipxIncludeComparators.iterator();
						while (comparatorIterator.hasNext() && !isInProfile)
							isInProfile = ((IPXComparator) comparatorIterator.next()).checkAddress(ipxAddress);
						comparatorIterator = _ipxExcludeComparators.iterator();
						while (comparatorIterator.hasNext() && isInProfile)
							isInProfile = !((IPXComparator) comparatorIterator.next()).checkAddress(ipxAddress);
					}
				}
			}
			if (!isInProfile)
				rval.add(pluginName);
		}
		return rval;
	}

	protected static long getIPAddress(String address) throws NumberFormatException
	{
		// first octet is the most significant
		StringTokenizer t = new StringTokenizer(address, "./");
		long base = 16777216;
		long total = Long.parseLong(t.nextToken()) * base;
		base /= (long) 256;
		total += Long.parseLong(t.nextToken()) * base;
		base /= (long) 256;
		total += Long.parseLong(t.nextToken()) * base;
		base /= (long) 256;
		total += Long.parseLong(t.nextToken()) * base;
		return total;
	}

	// bits not covered by the "/n" prefix length, set to 1
	protected static long getIPMask(String address) throws NumberFormatException
	{
		// Example: "/24" runs the loop 8 times, giving 255. With no '/' the mask is 0, so only the
		// exact address matches; "/0" gives 2^32-1, matching every address.
		long base = 1;
		long total = 0;
		long numBits;
		int mi = address.indexOf("/");
		if (mi != -1)
		{
			numBits = Long.parseLong(address.substring(mi + 1));
			for (long x = 0; x < (long) 32 - numBits; x++)
			{
				total += base;
				base *= (long) 2;
			}
		}
		return total;
	}

	public interface IPComparator
	{
		public boolean checkAddress(String address, String communityName);

		public boolean checkAddress(String address);
	}

	class IPAddressComparator implements IPComparator
	{
		long _address;
		long _mask;
		String _communityName;

		protected IPAddressComparator(long address, long mask, String communityName)
		{
			_address = address;
			_mask = mask;
			_communityName = communityName;
		}

		public boolean checkAddress(String address, String communityName)
		{
			// The community name must equal the stored one exactly before the address is checked.
			return communityName.equals(_communityName) && checkAddress(address);
		}

		public boolean checkAddress(String address)
		{
			try
			{
				return ((_address | _mask) == (getIPAddress(address) | _mask));
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
	}

	class IPRangeComparator implements IPComparator
	{
		long _lowAddress;
		long _highAddress;
		String _communityName;

		protected IPRangeComparator(long lowAddress, long highAddress, String communityName)
		{
			_lowAddress = lowAddress;
			_highAddress = highAddress;
			_communityName = communityName;
		}

		public boolean checkAddress(String address, String communityName)
		{
			return communityName.equals(_communityName) && checkAddress(address);
		}

		public boolean checkAddress(String address)
		{
			try
			{
				long addr = getIPAddress(address);
				// Both bounds are inclusive. An address that does not parse as dotted numbers
				// never matches.
				return addr >= _lowAddress && addr <= _highAddress;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
	}

	class IPHostNameComparator implements IPComparator
	{
		String _hostName;
		String _communityName;

		protected IPHostNameComparator(String hostName, String communityName)
		{
			_hostName = hostName;
			_communityName = communityName;
		}

		public boolean checkAddress(String address, String communityName)
		{
			return communityName.equals(_communityName) && checkAddress(address);
		}

		public boolean checkAddress(String address)
		{
			// Exact, case-sensitive string comparison.
			return address.equals(_hostName);
		}
	}

	class IPXComparator
	{
		String _networkAddress;

		protected IPXComparator(String networkAddress)
		{
			_networkAddress = networkAddress;
		}

		public boolean checkAddress(String address)
		{
			// Matches any IPX address that begins with the configured network string.
			return address.startsWith(_networkAddress);
		}
	}

}
