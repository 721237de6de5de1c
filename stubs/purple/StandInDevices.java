/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * The rules and methods of devices and their organisation: discovery, quick find, folders, filters, map, names, removal.
 * <p>
 * The devices on the network are the objects "network.&lt;id&gt;" (with their sub-objects); every
 * device seeded on the server is on the network too. Discovering an address copies the network's
 * devices there to "deviceFactory.devices.&lt;id&gt;"; removing a device deletes that copy. The
 * discovery profiles, settings and bookkeeping are attributes of "discoveryService", its log a
 * file of the file store. A folder below "rootFolder" holds getName, getFolders, getParentFolder
 * and its postfix "filter"; a device's getName is its getUserName, or else its getDefaultName,
 * taken by the naming rules of GetDeviceNameDisplayOrder (the attribute paths of "deviceNames").
 */
class StandInDevices extends StandInArea
{
  private static final String DEVICES = "deviceFactory.devices.";

  private static final String NETWORK = "network.";

  /** The file store path of the discovery log. */
  private static final String LOG = "DiscoveryLog/discovery.log";

  /** Milliseconds a discovery takes, so that it ends after the client has noted it as running. */
  private static final int DISCOVERY_TIME = 500;

  private int _tasks;

  /** Discovery tasks stopped before they ran. */
  private Vector _stopped = new Vector();

  StandInDevices(StandInStore store)
  {
    super(store);
    for (Iterator i = new Vector(store._objects.keySet()).iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (name.startsWith(DEVICES) && !store._objects.containsKey(NETWORK + name.substring(DEVICES.length())))
      {
        store._objects.put(NETWORK + name.substring(DEVICES.length()), StandInStore.copy(store.object(name)));
      }
    }
    for (Iterator i = new Vector(store._objects.keySet()).iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (isDevice(name) || name.startsWith(NETWORK) && name.indexOf('.', NETWORK.length()) == -1)
      {
        // A seeded name is the name its user gave.
        MapElem device = store.object(name);
        if (!device.hasChild("getUserName"))
        {
          device.add("getUserName", StandInStore.string(device, "getName"));
        }
        name(device, name.substring(name.lastIndexOf('.') + 1));
      }
    }
  }

  Element rule(StandInSession session, String rule, ListElem params)
  {
    MapElem discovery = (MapElem) _store._objects.get("discoveryService");
    switch (rule)
    {
      case "DiscoverDevices":
        return new MapElem().add("devices",
            discover(params.getChild(0).getChild("IP").getChild("include addresses"), new ListElem(), null));
      case "GetFilteredDevices":
      {
        ListElem devices = params.hasChild(1) ? (ListElem) params.getChild(1) : _store.devices(root());
        ListElem passed = new ListElem();
        for (ElementIterator i = devices.iterator(); i.hasNext();)
        {
          String device = i.next().stringValue();
          if (_store._objects.containsKey(device) && _store.passes(_store.object(device), params.getChild(0)))
          {
            passed.add(device);
          }
        }
        return passed;
      }
      case "CallService":
        return params.getChild(0).stringValue().equals("Discovery")
            ? discovery(discovery, params.getChild(1).stringValue(), (ListElem) params.getChild(2)) : null;
      case "GetNumberOfDevices":
        return new IntegerElem(_store.devices(root()).getNumChildren());
      case "RemoveDevice":
      case "RemoveDevices":
      case "RemoveDevicesByProfile":
      {
        Hashtable before = memberships();
        for (ElementIterator i = _store.devices(root()).iterator(); i.hasNext();)
        {
          String device = i.next().stringValue();
          if (rule.equals("RemoveDevices")
              || rule.equals("RemoveDevice") && device.equals(params.getChild(0).stringValue())
              || rule.equals("RemoveDevicesByProfile") && inProfile(device, profile(discovery, params.getChild(0))))
          {
            remove(device);
          }
        }
        announce(before);
        return NullElem.getInstance();
      }
      case "AvailableDiscoveryProtocols":
        return new ListElem().add("IP_UNICAST");
      case "SetDeviceHostNameReadingSource":
      case "SetStateDevicesOnRestart":
      case "SetDeviceNameDisplayOrder":
      {
        // The setting is the parameter list, which its Get rule answers.
        _store.object("rules").addChild("Get" + rule.substring(3), StandInStore.copy(params));
        if (rule.equals("SetDeviceNameDisplayOrder"))
        {
          for (Iterator i = devices().iterator(); i.hasNext();)
          {
            rename((String) i.next(), null);
          }
        }
        return NullElem.getInstance();
      }
      case "GetActiveDiscoveryId":
        return discovery.getChild("activeDiscoveries");
      case "ChangeActiveDiscoveryID":
        ((ListElem) discovery.getChild("activeDiscoveries")).add(params.getChild(0).stringValue());
        return NullElem.getInstance();
      case "RemoveActiveDiscoveryId":
        ((ListElem) discovery.getChild("activeDiscoveries")).removeChild(params.getChild(0).intValue());
        return NullElem.getInstance();
      case "GetActiveProfileId":
        return discovery.getChild("activeProfiles");
      case "ChangeActiveProfileID":
        discovery.getChild("activeProfiles").addChild(params.getChild(0).stringValue(), new StringElem("running"));
        return NullElem.getInstance();
      case "RemoveActiveProfileId":
        discovery.getChild("activeProfiles").removeChild(params.getChild(0).stringValue());
        return NullElem.getInstance();
      case "GetProfileDiscoveryMap":
        return discovery.getChild("profileDiscoveries");
      case "SetProfileDiscoveryMap":
        discovery.getChild("profileDiscoveries").addChild(params.getChild(0).stringValue(), StandInStore.copy(params.getChild(1)));
        return NullElem.getInstance();
      case "RemoveProfileDiscoveryMap":
        discovery.getChild("profileDiscoveries").removeChild(params.getChild(0).stringValue());
        return NullElem.getInstance();
      case "GetProfileRunningStatus":
      {
        // "<taskId>.log": a discovery runs until it is no longer active
        String task = params.getChild(0).stringValue();
        return BooleanElem.valueOf(discovery.getChild("activeDiscoveries").hasChild(task.substring(0, task.length() - 4)));
      }
    }
    return null;
  }

  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    MapElem object = _store.object(objName);
    if (objName.equals("discoveryService") && method.equals("Configure"))
    {
      String operation = params.getChild(0).stringValue();
      switch (operation)
      {
        case "GetPassive":
          return object.getChild("passive");
        case "SetPassive":
          object.addChild("passive", StandInStore.copy(params.getChild(1)));
          return NullElem.getInstance();
        case "Export":
          return new StringElem(xml(profile(object, params.getChild(1))));
        case "Import":
          try
          {
            // a new profile, whatever id it had where it was exported
            Element profile = element(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(params.getChild(1).stringValue().getBytes("UTF-8"))).getDocumentElement());
            profile.removeChild("id");
            return discovery(object, "Configure", new ListElem().add("Add").add(profile));
          }
          catch (Exception e)
          {
            throw new ObjectStoreException("Not a discovery profile: " + e);
          }
      }
    }
    if (objName.equals("discoveryService") && method.equals("Control"))
    {
      // Stop
      for (ElementIterator i = params.getChild(1).iterator(); i.hasNext();)
      {
        String task = i.next().stringValue();
        _stopped.add(task);
        _store.fire("discoveryService", "taskStatus", new ListElem().add("stopped").add(task));
      }
      return NullElem.getInstance();
    }
    if (objName.equals("discoveryService.feedback") && method.equals("getAvailableEvents"))
    {
      return files().hasChild(LOG) ? new ListElem().add(LOG) : new ListElem();
    }
    if (objName.startsWith("rootFolder"))
    {
      return folder(objName, object, method, params);
    }
    if (isDevice(objName) && method.equals("setName"))
    {
      rename(objName, params.getChild(0).stringValue());
      return NullElem.getInstance();
    }
    if (method.equals("isFolderAccessible"))
    {
      // An account sees the folders of its own and of its groups, and the folders below them.
      String folder = params.getChild(0).stringValue();
      ListElem accessible = (ListElem) StandInStore.copy(object.getChild("getFolders"));
      for (ElementIterator i = object.getChild("getGroups").iterator(); i.hasNext();)
      {
        for (ElementIterator j = _store.object(i.next().stringValue()).getChild("getFolders").iterator(); j.hasNext();)
        {
          accessible.add(j.next().stringValue());
        }
      }
      for (ElementIterator i = accessible.iterator(); i.hasNext();)
      {
        String top = i.next().stringValue();
        if (folder.equals(top) || folder.startsWith(top + "."))
        {
          return BooleanElem.TRUE;
        }
      }
      return BooleanElem.FALSE;
    }
    return null;
  }

  /**
   * The operations of the Discovery service.
   */
  private Element discovery(MapElem discovery, String operation, ListElem args)
  {
    switch (operation)
    {
      case "Status":
        return new StringElem("ready");
      case "GetUniqueId":
        return new StringElem("MDID" + ++_tasks);
      case "Control":
        // run
        run((MapElem) args.getChild(1));
        return NullElem.getInstance();
    }
    MapElem profiles = (MapElem) discovery.getChild("profiles");
    switch (args.getChild(0).stringValue())
    {
      case "List":
        return profiles;
      case "Get":
        return args.hasChild(1) ? profile(discovery, args.getChild(1)) : discovery.getChild("configuration");
      case "Add":
      case "Set":
      {
        MapElem profile = (MapElem) StandInStore.copy(args.getChild(1));
        if (args.getChild(0).stringValue().equals("Set") && !profile.hasChild("id"))
        {
          discovery.addChild("configuration", profile);
          return NullElem.getInstance();
        }
        boolean added = !profile.hasChild("id");
        if (added)
        {
          int id = 1;
          while (profiles.hasChild(String.valueOf(id)))
          {
            id++;
          }
          profile.add("id", String.valueOf(id));
        }
        profiles.addChild(profile.getChild("id").stringValue(), profile);
        _store.fire("discoveryService", "change", new ListElem().add(added ? "added" : "updated").add(profile));
        return profile.getChild("id");
      }
      case "Remove":
      {
        Element profile = profile(discovery, args.getChild(1));
        profiles.removeChild(profile.getChild("id").stringValue());
        _store.fire("discoveryService", "change", new ListElem().add("removed").add(profile));
        return NullElem.getInstance();
      }
    }
    return null;
  }

  /**
   * Runs a discovery a moment later, as the server does, and then reports it complete: of the
   * stored profile ("profile"), of the settings of the Discover Devices task
   * ("discoverySettings"), or of the quick find's addresses ("data").
   */
  private void run(MapElem request)
  {
    final String task = request.getChild("taskId").stringValue();
    final Element includes;
    final Element excludes;
    if (request.hasChild("profileId"))
    {
      MapElem profile = profile(_store.object("discoveryService"), request.getChild("profileId"));
      includes = StandInStore.copy(profile.getChild("includeAddresses"));
      excludes = StandInStore.copy(profile.getChild("excludeAddresses"));
    }
    else if (request.hasChild("discoverySettings"))
    {
      Element settings = request.getChild("discoverySettings");
      includes = StandInStore.copy(settings.getChild("includeAddresses"));
      excludes = settings.hasChild("excludeAddresses") ? StandInStore.copy(settings.getChild("excludeAddresses")) : new ListElem();
    }
    else
    {
      includes = StandInStore.copy(request.getChild("data").getChild("IP").getChild("include addresses"));
      excludes = new ListElem();
    }
    new Thread("StandInDevices discovery " + task)
    {
      public void run()
      {
        try
        {
          Thread.sleep(DISCOVERY_TIME);
        }
        catch (InterruptedException e)
        {
          // runs now
        }
        synchronized (_store)
        {
          if (!_stopped.remove(task))
          {
            discover(includes, excludes, task);
            _store.fire("discoveryService", "taskStatus", new ListElem().add("complete").add(task));
          }
        }
      }
    }.start();
  }

  /**
   * Adds the network's devices whose addresses are in the include addresses and not in the
   * exclude addresses, and logs them for the task.
   * @return the names of those devices, those found before included
   */
  private ListElem discover(Element includes, Element excludes, String task)
  {
    Hashtable before = memberships();
    ListElem found = new ListElem();
    StringBuffer log = new StringBuffer();
    for (Iterator i = new Vector(_store._objects.keySet()).iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (name.startsWith(NETWORK) && name.indexOf('.', NETWORK.length()) == -1
          && in(includes, _store.object(name)) && !in(excludes, _store.object(name)))
      {
        String device = DEVICES + name.substring(NETWORK.length());
        if (!_store._objects.containsKey(device))
        {
          for (Iterator j = new Vector(_store._objects.keySet()).iterator(); j.hasNext();)
          {
            String part = (String) j.next();
            if (part.equals(name) || part.startsWith(name + "."))
            {
              _store._objects.put(DEVICES + part.substring(NETWORK.length()), StandInStore.copy(_store.object(part)));
            }
          }
          _store.fire("deviceFactory", "newDevice", new StringElem(device));
          log.append(new Date()).append(" ").append(task).append(": found ")
              .append(StandInStore.string(_store.object(device), "getName")).append(" at ")
              .append(_store.object(device).getChild("getAddresses").getChild(0).getChild("ipAddress").stringValue())
              .append("\n");
        }
        found.add(device);
      }
    }
    if (task != null)
    {
      MapElem files = files();
      byte[] old = files.hasChild(LOG) ? (byte[]) files.getChild(LOG).objectValue() : new byte[0];
      byte[] lines = log.append(new Date()).append(" ").append(task).append(": complete, ")
          .append(found.getNumChildren()).append(" devices\n").toString().getBytes();
      byte[] both = new byte[old.length + lines.length];
      System.arraycopy(old, 0, both, 0, old.length);
      System.arraycopy(lines, 0, both, old.length, lines.length);
      files.addChild(LOG, new ObjectElem(both));
    }
    announce(before);
    return found;
  }

  /**
   * @return whether an address of the device is one of the addresses: "a.b.c.d", a range
   * "a.b.c.d-e.f.g.h" or a subnet "a.b.c.d/n"
   */
  private boolean in(Element addresses, MapElem device)
  {
    for (ElementIterator i = addresses.iterator(); i.hasNext();)
    {
      String range = i.next().getChild("address").stringValue();
      for (ElementIterator j = device.getChild("getAddresses").iterator(); j.hasNext();)
      {
        if (contains(range, j.next().getChild("ipAddress").stringValue()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return whether the range ("a.b.c.d", "a.b.c.d-e.f.g.h" or "a.b.c.d/n") holds the IP address
   */
  static boolean contains(String range, String address)
  {
    if (!range.matches("[0-9./-]+"))
    {
      return range.equalsIgnoreCase(address);
    }
    long ip = ip(address);
    int dash = range.indexOf('-');
    int slash = range.indexOf('/');
    if (dash != -1)
    {
      return ip(range.substring(0, dash)) <= ip && ip <= ip(range.substring(dash + 1));
    }
    if (slash != -1)
    {
      long mask = 0xffffffffL << (32 - Integer.parseInt(range.substring(slash + 1))) & 0xffffffffL;
      return (ip(range.substring(0, slash)) & mask) == (ip & mask);
    }
    return ip(range) == ip;
  }

  private static long ip(String address)
  {
    long ip = 0;
    String[] parts = address.split("\\.");
    for (int i = 0; i < parts.length; i++)
    {
      ip = ip << 8 | Integer.parseInt(parts[i]);
    }
    return ip;
  }

  /**
   * @return whether the device's addresses are among those the profile includes and not among
   * those it excludes
   */
  private boolean inProfile(String device, MapElem profile)
  {
    return in(profile.getChild("includeAddresses"), _store.object(device))
        && !(profile.hasChild("excludeAddresses") && in(profile.getChild("excludeAddresses"), _store.object(device)));
  }

  /**
   * @return the stored discovery profile of the id
   */
  private MapElem profile(MapElem discovery, Element id)
  {
    Element profile = StandInStore.find(discovery, "profiles." + id.stringValue());
    if (profile == null)
    {
      throw new ObjectStoreException("No such discovery profile: " + id.stringValue());
    }
    return (MapElem) profile;
  }

  /**
   * Deletes the device and its sub-objects from the server.
   */
  private void remove(String device)
  {
    for (Iterator i = new Vector(_store._objects.keySet()).iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (name.equals(device) || name.startsWith(device + "."))
      {
        _store._objects.remove(name);
      }
    }
    _store.fire("deviceFactory", "deviceRemoved", new StringElem(device));
  }

  /**
   * Gives the device the name its user gave (or with null keeps it), and tells the client of
   * its name and of the folders its name took it in or out of.
   */
  private void rename(String device, String userName)
  {
    Hashtable before = memberships();
    MapElem object = _store.object(device);
    String old = StandInStore.string(object, "getName");
    if (userName != null)
    {
      object.add("getUserName", userName);
    }
    name(object, device.substring(DEVICES.length()));
    if (userName != null || !old.equals(StandInStore.string(object, "getName")))
    {
      _store.fire(device, "nameChange", object.getChild("getName"));
    }
    announce(before);
  }

  /**
   * Sets the device's getDefaultName, from the first naming rule of the display order that the
   * device has a value for (else its id), and its getName.
   */
  private void name(MapElem device, String id)
  {
    String name = id;
    MapElem rules = _store.object("deviceNames");
    for (ElementIterator i = _store.object("rules").getChild("GetDeviceNameDisplayOrder").iterator(); i.hasNext();)
    {
      Element value = StandInStore.find(device, rules.getChild(i.next().stringValue()).stringValue());
      if (value != null && value.stringValue().length() > 0)
      {
        name = value.stringValue();
        break;
      }
    }
    device.add("getDefaultName", name);
    String user = StandInStore.string(device, "getUserName");
    device.add("getName", user.length() > 0 ? user : name);
  }

  /**
   * The methods of the folders below the root.
   */
  private Element folder(String objName, MapElem folder, String method, ListElem params)
  {
    ListElem subfolders = (ListElem) folder.getChild("getFolders");
    switch (method)
    {
      case "addFolder":
      {
        // A name ending in 0 would read as the root's.
        int n = 1;
        while (n % 10 == 0 || _store._objects.containsKey(objName + "._folders.folders:" + n))
        {
          n++;
        }
        String name = objName + "._folders.folders:" + n;
        _store._objects.put(name, new MapElem().add("getName", params.getChild(0).stringValue())
            .add("getFolders", new ListElem()).add("getParentFolder", objName)
            .add("filter", params.hasChild(1) ? StandInStore.copy(params.getChild(1)) : new ListElem().add(false)));
        subfolders.add(name);
        _store.fire(objName, "newFolder", new StringElem(name));
        return new StringElem(name);
      }
      case "removeFolder":
        for (int i = 0; i < subfolders.getNumChildren(); i++)
        {
          String name = subfolders.getChild(i).stringValue();
          if (StandInStore.string(_store.object(name), "getName").equals(params.getChild(0).stringValue()))
          {
            _store.fire(name, "folderBeingRemoved", new StringElem(name));
            for (Iterator j = new Vector(_store._objects.keySet()).iterator(); j.hasNext();)
            {
              String part = (String) j.next();
              if (part.equals(name) || part.startsWith(name + "."))
              {
                _store._objects.remove(part);
              }
            }
            subfolders.removeChild(i);
            _store.fire(objName, "folderRemoved", new StringElem(name));
            return NullElem.getInstance();
          }
        }
        throw new ObjectStoreException("No such folder: " + params.getChild(0).stringValue());
      case "setName":
        folder.add("getName", params.getChild(0).stringValue());
        _store.fire(objName, "folderNameChanged", params.getChild(0));
        return NullElem.getInstance();
      case "getFilter":
        return folder.hasChild("filter") ? folder.getChild("filter") : new ListElem().add("true");
      case "refresh":
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the device names of every folder and temporary folder
   */
  private Hashtable memberships()
  {
    Hashtable memberships = new Hashtable();
    for (Iterator i = _store._objects.keySet().iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (name.startsWith("rootFolder") || name.startsWith("tempFolder"))
      {
        try
        {
          memberships.put(name, _store.devices(name));
        }
        catch (ObjectStoreException e)
        {
          // a temporary folder of a folder that is gone
        }
      }
    }
    return memberships;
  }

  /**
   * Tells each folder's observers of the devices that came and went since the memberships
   * before.
   */
  private void announce(Hashtable before)
  {
    Hashtable after = memberships();
    for (Enumeration e = after.keys(); e.hasMoreElements();)
    {
      String folder = (String) e.nextElement();
      ListElem now = (ListElem) after.get(folder);
      ListElem then = before.containsKey(folder) ? (ListElem) before.get(folder) : new ListElem();
      ListElem gone = StandInStore.missing(then, now);
      ListElem come = StandInStore.missing(now, then);
      if (gone.getNumChildren() > 0)
      {
        _store.fire(folder, "devicesRemoved", gone);
      }
      if (come.getNumChildren() > 0)
      {
        _store.fire(folder, "newDevices", come);
      }
      if (now.getNumChildren() != then.getNumChildren())
      {
        _store.fire(folder, "deviceCount", new IntegerElem(now.getNumChildren()));
      }
    }
  }

  private Vector devices()
  {
    Vector devices = new Vector();
    for (Iterator i = _store._objects.keySet().iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (isDevice(name))
      {
        devices.add(name);
      }
    }
    return devices;
  }

  private static boolean isDevice(String name)
  {
    return name.startsWith(DEVICES) && name.indexOf('.', DEVICES.length()) == -1;
  }

  private String root()
  {
    return _store.object("rules").getChild("GetFolders").stringValue();
  }

  /**
   * @return the files of the file store, by path
   */
  private MapElem files()
  {
    return (MapElem) _store.object("fileStore").getChild("files");
  }

  /**
   * @return the element as one line of XML: &lt;MapElem&gt; and &lt;ListElem&gt; hold
   * &lt;child name="..."&gt; elements, a terminal is its class with its text
   */
  static String xml(Element element)
  {
    String type = element.getClass().getSimpleName();
    if (element instanceof MapElem || element instanceof ListElem)
    {
      StringBuffer xml = new StringBuffer("<" + type + ">");
      int index = 0;
      for (ElementIterator i = element.iterator(); i.hasNext(); index++)
      {
        String name = element instanceof MapElem ? i.nextName() : String.valueOf(index);
        xml.append("<child name=\"").append(escape(name)).append("\">").append(xml(i.next())).append("</child>");
      }
      return xml.append("</" + type + ">").toString();
    }
    return "<" + type + ">" + escape(element instanceof NullElem ? "" : element.stringValue()) + "</" + type + ">";
  }

  private static String escape(String text)
  {
    return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
  }

  /**
   * @return the element that xml() wrote as the DOM element
   */
  static Element element(org.w3c.dom.Element xml)
  {
    String type = xml.getTagName();
    if (type.equals("MapElem") || type.equals("ListElem"))
    {
      Element element = type.equals("MapElem") ? (Element) new MapElem() : new ListElem();
      for (Node child = xml.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if (child instanceof org.w3c.dom.Element)
        {
          Node value = child.getFirstChild();
          while (!(value instanceof org.w3c.dom.Element))
          {
            value = value.getNextSibling();
          }
          Element converted = element((org.w3c.dom.Element) value);
          if (element instanceof MapElem)
          {
            element.addChild(((org.w3c.dom.Element) child).getAttribute("name"), converted);
          }
          else
          {
            ((ListElem) element).add(converted);
          }
        }
      }
      return element;
    }
    String text = xml.getTextContent();
    switch (type)
    {
      case "IntegerElem":
        return new IntegerElem(Integer.parseInt(text));
      case "BooleanElem":
        return BooleanElem.valueOf(text);
      case "NullElem":
        return NullElem.getInstance();
    }
    return new StringElem(text);
  }
}
