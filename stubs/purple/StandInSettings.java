/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Iterator;

/**
 * The rules and methods of device settings: settings pages, print-server and printer features.
 * <p>
 * The settingManager keeps a device's settings under "variables.&lt;setting name&gt;" of the
 * device object: "current" (the value) and "variableInformation" (commandType,
 * variableFlags.readOnly, ...), beside the setting's other keys (possibleValues, 0.value, start,
 * end, ...). The data file nests every dotted key; GetSettingInfo joins those below a setting
 * again with dots, as the client reads them. A setting the device has no entry for is the text of
 * the device's attribute of that name (its category), or else an empty text.
 */
class StandInSettings extends StandInArea
{
  private int _sessions;

  StandInSettings(StandInStore store)
  {
    super(store);
  }

  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    if (objName.startsWith("deviceFactory.devices."))
    {
      return device(objName, method, params);
    }
    if (objName.startsWith("Settings.") && params.getNumChildren() == 0)
    {
      // read as the attribute "Settings.<device type>.<group>", such as "Settings.PrintServer.http"
      return typeInfo(objName.substring(9), method);
    }
    if (objName.equals("securityConfig") && (method.equals("getJobParkInfo") || method.equals("deleteAllJobPark")))
    {
      // the jobs parked on a printer, under its "parkedJobs" (none if it has no such list)
      MapElem device = _store.object(params.getChild(0).stringValue());
      if (method.equals("deleteAllJobPark"))
      {
        device.add("parkedJobs", new ListElem());
        return NullElem.getInstance();
      }
      return new MapElem().add("DeviceName", device.getChild("getName"))
          .add("JobName", device.hasChild("parkedJobs") ? device.getChild("parkedJobs") : new ListElem());
    }
    if (!objName.equals("settingManager"))
    {
      return null;
    }
    switch (method)
    {
      case "GetUniqueId":
        return new StringElem("settingSession" + ++_sessions);
      case "GetSettingInfo":
      {
        // The first device of the list answers for all of them.
        MapElem device = _store.object(params.getChild(0).getChild("typeData").getChild(0).stringValue());
        MapElem reply = new MapElem();
        for (ElementIterator i = params.getChild(1).iterator(); i.hasNext();)
        {
          String name = i.next().stringValue();
          reply.addChild(name, info(device, name));
        }
        return reply;
      }
      case "SetSetting":
      {
        MapElem reply = new MapElem();
        for (ElementIterator d = params.getChild(1).getChild("typeData").iterator(); d.hasNext();)
        {
          String name = d.next().stringValue();
          MapElem device = _store.object(name);
          for (ElementIterator i = params.getChild(2).iterator(); i.hasNext();)
          {
            Element setting = i.next();
            set(device, setting.getChild("setting").stringValue(), setting.getChild("value"));
          }
          reply.addChild(name, new MapElem().add("state", "SUCCESS"));
        }
        return reply;
      }
    }
    return null;
  }

  /**
   * The methods of a device's parts, such as "deviceFactory.devices.ps1.configuration.transportProtocol.tcp"
   * (an object of its own in the data file).
   */
  private Element device(String objName, String method, ListElem params)
  {
    switch (method)
    {
      case "changeProtocolState":
        // "Yes" or "No", then a flag the stand-in does not use
        _store.object(objName).add("enabled", params.getChild(0).stringValue().equals("Yes"));
        return NullElem.getInstance();
      case "setIpAddress":
      case "setSubnetMask":
      case "setGateway":
        // the address, then a flag the stand-in does not use; setIpAddress stores ipAddress
        _store.object(objName).addChild(Character.toLowerCase(method.charAt(3)) + method.substring(4),
            StandInStore.copy(params.getChild(0)));
        return NullElem.getInstance();
      case "setCustomBackgroundImage":
        // the device, the setting, "add" with the image or "remove"; 2 means a custom image
        StandInStore.put(_store.object(objName), "variables." + params.getChild(1).stringValue() + ".current",
            new IntegerElem(params.getChild(2).stringValue().equals("add") ? 2 : 0));
        return NullElem.getInstance();
      case "resetAllLinks":
        // every link of the HTTP settings back to no name and no address
        for (ElementIterator i = _store.object(objName).getChild("httpLinks").iterator(); i.hasNext();)
        {
          ((MapElem) i.next()).add("label", "").add("url", "");
        }
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the information of each setting below the group, by the rest of its name as one key
   * ("link1.link" below "http"), as GetSettingInfo gives it for the first device of the type; null
   * if no device of the type has the group
   */
  private MapElem typeInfo(String type, String group)
  {
    for (Iterator d = _store._objects.keySet().iterator(); d.hasNext();)
    {
      String name = (String) d.next();
      MapElem device = (MapElem) _store._objects.get(name);
      Element node = StandInStore.find(device, "variables." + group);
      if (name.startsWith("deviceFactory.devices.") && node instanceof MapElem
          && type.equals(StandInStore.string(device, "category")))
      {
        MapElem reply = new MapElem();
        settings(device, group, "", node, reply);
        return reply;
      }
    }
    return null;
  }

  /**
   * Adds the information of the settings at or below node to reply. A setting is a map that
   * holds a value other than a map, or variableInformation.
   */
  private static void settings(MapElem device, String group, String name, Element node, MapElem reply)
  {
    for (ElementIterator i = node.iterator(); i.hasNext();)
    {
      if (i.nextName().equals("variableInformation") || !(i.next() instanceof MapElem))
      {
        reply.addChild(name, info(device, group + "." + name));
        return;
      }
    }
    for (ElementIterator i = node.iterator(); i.hasNext();)
    {
      String part = i.nextName();
      settings(device, group, name.length() > 0 ? name + "." + part : part, i.next(), reply);
    }
  }

  /**
   * @return the setting's information as the client reads it
   */
  private static MapElem info(MapElem device, String name)
  {
    Element stored = StandInStore.find(device, "variables." + name);
    MapElem info = stored instanceof MapElem ? flat((MapElem) stored) : new MapElem();
    if (!info.hasChild("current"))
    {
      // a setting that is an attribute of the device itself, such as its category
      info.add("current", stored == null && StandInStore.child(device, name) instanceof StringElem
          ? device.getChild(name).stringValue() : "");
    }
    if (!info.hasChild("variableInformation"))
    {
      info.add("variableInformation", new MapElem().add("commandType", "String").add("maxLength", 63));
    }
    if (!info.getChild("variableInformation").hasChild("variableFlags.readOnly"))
    {
      info.getChild("variableInformation").addChild("variableFlags.readOnly", new StringElem("No"));
    }
    return info;
  }

  /**
   * Stores a setting's new value. A setting that lists its values ("0.value", "1.value", ...) is
   * current at the index of the value sent; a composite setting (a map of field values) is
   * current as a one-entry list.
   */
  private static void set(MapElem device, String name, Element value)
  {
    Element current = value instanceof MapElem ? new ListElem().add(StandInStore.copy(value))
        : new StringElem(value.stringValue());
    if (name.startsWith("mfp.destinations."))
    {
      // An MFP destination (Kerberos, SSL) holds the imported file, and the state of its import;
      // a removal sends no content.
      current = new ListElem().add(new MapElem().add("content", value.hasChild("content")
          ? value.getChild("content").stringValue() : "").add("state", "SUCCESS").add("exceptionText", ""));
    }
    Element setting = StandInStore.find(device, "variables." + name);
    for (int i = 0; setting != null && StandInStore.find(setting, i + ".value") != null; i++)
    {
      if (same(StandInStore.find(setting, i + ".value"), value))
      {
        current = new StringElem(String.valueOf(i));
      }
    }
    StandInStore.put(device, "variables." + name + ".current", current);
  }

  /**
   * @return whether the two values are the same text or the same number (true being 1)
   */
  private static boolean same(Element listed, Element sent)
  {
    try
    {
      return listed.stringValue().equals(sent.stringValue()) || listed.intValue() == sent.intValue();
    }
    catch (ObjectStoreException e)
    {
      return false;
    }
  }

  /**
   * @return a copy of the map in which each nested map, except variableInformation, is replaced
   * by its entries under dotted names; lists keep their places, their maps joined the same way
   */
  private static MapElem flat(MapElem map)
  {
    MapElem flat = new MapElem();
    for (ElementIterator i = map.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      Element child = i.next();
      if (child instanceof MapElem && !name.equals("variableInformation"))
      {
        for (ElementIterator j = flat((MapElem) child).iterator(); j.hasNext();)
        {
          String inner = j.nextName();
          flat.addChild(name + "." + inner, j.next());
        }
      }
      else
      {
        flat.addChild(name, flat(child));
      }
    }
    return flat;
  }

  private static Element flat(Element element)
  {
    if (element instanceof MapElem)
    {
      return flat((MapElem) element);
    }
    Element copy = StandInStore.copy(element);
    if (copy instanceof ListElem)
    {
      for (int i = 0; i < copy.getNumChildren(); i++)
      {
        ((ListElem) copy).setChild(i, flat(copy.getChild(i)));
      }
    }
    return copy;
  }
}
