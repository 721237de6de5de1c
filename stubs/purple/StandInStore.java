/*
 * Stand-in for the printer-management server, which is not part of this project. It is a plain
 * in-memory object store that StandInServer serves over RMI, written from the client's calls only;
 * it is not the server's own code and commands no printers.
 */
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * The server objects, one store for all sessions of all clients while the server runs, seeded
 * from its data file (stubs/purple/standin-store.txt or another). Each object is a MapElem of
 * attributes under its name, such as "accounts" or "deviceFactory.devices.prt1". Rules and
 * methods are dispatched by name in rule() and method(); a zero-parameter rule or method without
 * code of its own answers the value stored under its name (rules in the object "rules", methods in
 * their object). Anything else is refused with ObjectStoreException("NotSupported: ...").
 * <p>
 * Callers hold the store's lock (StandInSession does). Events are queued and delivered to the
 * observers by one daemon thread, in the order they were fired.
 */
class StandInStore implements CoreService
{
  /** The store of the running server, null while none runs. */
  static StandInStore _instance;

  /** The sessions not yet released, each exported. */
  Vector _sessions = new Vector();

  /** Prefix of every device object name. */
  private static final String DEVICES = "deviceFactory.devices.";

  /** Rules that store their parameter, and the rule that answers it afterwards. */
  private static final Hashtable SETTERS = new Hashtable();

  static
  {
    SETTERS.put("setSessionTimeoutInterval", "getSessionTimeoutInterval");
    SETTERS.put("SetPwdTimeoutInterval", "GetPwdTimeoutInterval");
    SETTERS.put("ChangeStatusPingInterval", "StatusPingInterval");
    SETTERS.put("ChangePollingRate", "PollingRate");
    SETTERS.put("ChangeAlertReregistrationInterval", "AlertReregistrationInterval");
  }

  /** Object name to its attribute tree, in the order of the data file. */
  LinkedHashMap _objects = new LinkedHashMap();

  /** "objName;event" to the Vector of CoreObservers registered for it. */
  private Hashtable _observers = new Hashtable();

  /** Event deliveries waiting for the dispatcher thread. */
  private LinkedBlockingQueue _events = new LinkedBlockingQueue();

  private int _tempFolders;

  /** The rules and methods of the other areas of the server, asked in turn. */
  private StandInArea[] _areas;

  StandInStore(String file) throws Exception
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    MapElem object = null;
    for (String line = in.readLine(); line != null; line = in.readLine())
    {
      line = line.trim();
      if (line.startsWith("["))
      {
        // A name seen before reopens its object.
        String name = line.substring(1, line.length() - 1);
        object = _objects.containsKey(name) ? (MapElem) _objects.get(name) : new MapElem();
        _objects.put(name, object);
      }
      else if (line.length() > 0 && !line.startsWith("#"))
      {
        int equals = line.indexOf('=');
        put(object, line.substring(0, equals).trim(), value(line.substring(equals + 1).trim()));
      }
    }
    in.close();

    Thread dispatcher = new Thread("StandInStore events")
    {
      public void run()
      {
        while (true)
        {
          try
          {
            ((Runnable) _events.take()).run();
          }
          catch (Throwable e)
          {
            // An observer's failure loses only its own event.
          }
        }
      }
    };
    dispatcher.setDaemon(true);
    dispatcher.start();

    _areas = new StandInArea[] { new StandInDevices(this), new StandInSettings(this),
        new StandInSecurity(this), new StandInMaintenance(this), new StandInMonitoring(this),
        new StandInAdministration(this), new StandInSetup(this) };
    _instance = this;
  }

  public CoreSession requestSession(String user) throws RemoteException
  {
    StandInSession session = new StandInSession(this);
    UnicastRemoteObject.exportObject(session, StandInServer.PORT);
    synchronized (this)
    {
      _sessions.add(session);
    }
    return session;
  }

  /**
   * Ends the service and its sessions, as the server stops.
   */
  synchronized void close() throws RemoteException
  {
    UnicastRemoteObject.unexportObject(this, true);
    for (int i = 0; i < _sessions.size(); i++)
    {
      UnicastRemoteObject.unexportObject((StandInSession) _sessions.elementAt(i), true);
    }
    _instance = null;
  }

  /**
   * Runs a rule for the session.
   */
  Element rule(StandInSession session, String rule, ListElem params)
  {
    MapElem rules = object("rules");
    switch (rule)
    {
      case "SetCurrentUser":
      {
        String account = account(params.getChild(0).stringValue());
        String password = params.hasChild(1) ? params.getChild(1).stringValue() : "";
        // A refusal is a false state with the label key of its reason, which the client shows.
        if (account == null || !password.equals(string(object(account), "password")))
        {
          return new MapElem().add("state", false).add("message", "InvalidPassword");
        }
        session._user = account;
        return new MapElem().add("state", true);
      }
      case "GetCurrentUser":
        if (session._user == null)
        {
          throw new ObjectStoreException("NoCurrentUser");
        }
        return new StringElem(session._user);
      case "GetPersistentData":
      {
        String name = "persistentData." + params.getChild(0).stringValue();
        if (name.equals("persistentData.user") && session._user != null)
        {
          name += "." + session._user;
        }
        if (!_objects.containsKey(name))
        {
          _objects.put(name, new MapElem());
        }
        return new StringElem(name);
      }
      case "AddObservers":
      case "RemoveObservers":
        for (ElementIterator i = params.getChild(0).iterator(); i.hasNext();)
        {
          observe(session, i.next().stringValue(), params.getChild(1).stringValue(),
              (CoreObserver) params.getChild(2).objectValue(), rule.equals("AddObservers"));
        }
        return NullElem.getInstance();
      case "CreateTempFolder":
      {
        String name = "tempFolder" + ++_tempFolders;
        _objects.put(name, copy(params.getChild(0)));
        return new StringElem(name);
      }
      case "DestroyTempFolder":
        _objects.remove(params.getChild(0).stringValue());
        return NullElem.getInstance();
    }
    for (int i = 0; i < _areas.length; i++)
    {
      Element reply = _areas[i].rule(session, rule, params);
      if (reply != null)
      {
        return reply;
      }
    }
    if (SETTERS.containsKey(rule))
    {
      rules.addChild((String) SETTERS.get(rule), copy(params.getChild(0)));
      return NullElem.getInstance();
    }
    if (params.getNumChildren() == 0 && rules.hasChild(rule))
    {
      return rules.getChild(rule);
    }
    throw new ObjectStoreException("NotSupported: " + rule);
  }

  /**
   * Calls a method of the object objName for the session.
   */
  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    MapElem object = object(objName);
    switch (method)
    {
      case "getData":
      {
        String path = params.getChild(0).stringValue() + "." + params.getChild(1).stringValue();
        Element value = find(object, path);
        if (value == null)
        {
          throw new NoSuchElementException(path);
        }
        return value;
      }
      case "putData":
      case "deleteData":
      {
        // Events go out for the key and for each parent key, each with its new value.
        String path = params.getChild(0).stringValue() + "." + params.getChild(1).stringValue();
        if (method.equals("putData"))
        {
          put(object, path, copy(params.getChild(2)));
        }
        else
        {
          int dot = path.lastIndexOf('.');
          Element parent = find(object, path.substring(0, dot));
          if (parent instanceof MapElem)
          {
            parent.removeChild(path.substring(dot + 1));
          }
        }
        for (String key = path; key.indexOf('.') != -1; key = key.substring(0, key.lastIndexOf('.')))
        {
          Element value = find(object, key);
          fire(objName, key, value == null ? NullElem.getInstance() : value);
        }
        return NullElem.getInstance();
      }
      case "getPrivilege":
        if (!granted(objName, params.getChild(0).stringValue()))
        {
          throw new ObjectStoreException("NoPrivilege: " + params.getChild(0).stringValue());
        }
        return new MapElem();
      case "getPrivileges":
      {
        MapElem privileges = new MapElem();
        for (ElementIterator i = params.iterator(); i.hasNext();)
        {
          String task = i.next().stringValue();
          if (granted(objName, task))
          {
            privileges.addChild(task, new MapElem());
          }
        }
        return privileges;
      }
      case "getDevices":
        return devices(objName);
      case "getDeviceCount":
        return new IntegerElem(devices(objName).getNumChildren());
      case "setFilter":
      {
        ListElem before = devices(objName);
        object.addChild("filter", copy(params.getChild(0)));
        ListElem after = devices(objName);
        fire(objName, "filterChanged", object.getChild("filter"));
        fire(objName, "devicesRemoved", missing(before, after));
        fire(objName, "newDevices", missing(after, before));
        fire(objName, "deviceCount", new IntegerElem(after.getNumChildren()));
        return NullElem.getInstance();
      }
    }
    for (int i = 0; i < _areas.length; i++)
    {
      Element reply = _areas[i].method(session, objName, method, params);
      if (reply != null)
      {
        return reply;
      }
    }
    if (params.getNumChildren() == 0 && object.hasChild(method))
    {
      return object.getChild(method);
    }
    throw new ObjectStoreException("NotSupported: " + objName + "." + method);
  }

  /**
   * @return a map holding each of the names ("objName.attribute.path") that the store can
   * answer: a stored attribute, or else the zero-parameter method of that name
   */
  Element getAttributes(StandInSession session, ListElem names)
  {
    MapElem result = new MapElem();
    for (ElementIterator i = names.iterator(); i.hasNext();)
    {
      String name = i.next().stringValue();
      String objName = owner(name);
      if (objName != null)
      {
        String path = name.substring(Math.min(objName.length() + 1, name.length()));
        Element value = find(object(objName), path);
        if (value == null && path.length() > 0 && path.indexOf('.') == -1)
        {
          try
          {
            value = method(session, objName, path, new ListElem());
          }
          catch (ObjectStoreException e)
          {
            // left out of the result, which fails this name alone
          }
        }
        if (value != null)
        {
          result.addChild(name, value);
        }
      }
    }
    return result;
  }

  /**
   * Stores the value at objName.attribute, creating the maps on the way.
   */
  void setAttribute(String objName, String attribute, Element value)
  {
    String name = objName + "." + attribute;
    String owner = owner(name);
    if (owner == null || owner.equals(name))
    {
      throw new ObjectStoreException("No such object: " + objName);
    }
    // A map is merged into the map stored there, as a settings block (netwareSettings) is sent
    // with its changed parts only.
    Element stored = find(object(owner), name.substring(owner.length() + 1));
    if (value instanceof MapElem && stored instanceof MapElem)
    {
      merge(stored, value);
      return;
    }
    put(object(owner), name.substring(owner.length() + 1), copy(value));
  }

  /**
   * Stores each child of from in into, merging a map into a map of the same name.
   */
  static void merge(Element into, Element from)
  {
    for (ElementIterator i = from.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      Element child = i.next();
      if (child instanceof MapElem && child(into, name) instanceof MapElem)
      {
        merge(into.getChild(name), child);
      }
      else
      {
        into.addChild(name, copy(child));
      }
    }
  }

  /**
   * Registers (or with add false, unregisters) the observer for an event of objName. The object
   * need not exist yet.
   */
  void observe(StandInSession session, String objName, String event, CoreObserver observer,
      boolean add)
  {
    Vector observers = (Vector) _observers.get(objName + ";" + event);
    if (observers == null)
    {
      observers = new Vector();
      _observers.put(objName + ";" + event, observers);
    }
    observers.remove(observer);
    if (add)
    {
      observers.add(observer);
      session._observers.add(observer);
    }
  }

  /**
   * Drops every registration made through the session.
   */
  void release(StandInSession session)
  {
    for (Enumeration e = _observers.elements(); e.hasMoreElements();)
    {
      ((Vector) e.nextElement()).removeAll(session._observers);
    }
    session._observers.clear();
    session._user = null;
    _sessions.remove(session);
  }

  /**
   * Queues the event, with its own copy of data, for each observer of objName's event.
   */
  void fire(final String objName, final String event, Element data)
  {
    Vector observers = (Vector) _observers.get(objName + ";" + event);
    for (int i = 0; observers != null && i < observers.size(); i++)
    {
      final CoreObserver observer = (CoreObserver) observers.elementAt(i);
      final Element copy = copy(data);
      _events.add(new Runnable()
      {
        public void run()
        {
          try
          {
            observer.event(objName, event, copy);
          }
          catch (RemoteException e)
          {
            // an unreachable observer misses the event
          }
        }
      });
    }
  }

  /**
   * @return the attribute tree of the object
   */
  MapElem object(String name)
  {
    MapElem object = (MapElem) _objects.get(name);
    // A map inside an object, such as "<device>.configuration", is addressed as an object too.
    String owner = object == null ? owner(name) : null;
    Element part = owner == null ? null : find((MapElem) _objects.get(owner), name.substring(owner.length() + 1));
    if (part instanceof MapElem)
    {
      object = (MapElem) part;
    }
    if (object == null)
    {
      throw new ObjectStoreException("No such object: " + name);
    }
    return object;
  }

  /**
   * @return the longest leading part of name (up to a dot) that names an object, or null
   */
  String owner(String name)
  {
    for (int end = name.length(); end > 0; end = name.lastIndexOf('.', end - 1))
    {
      if (_objects.containsKey(name.substring(0, end)))
      {
        return name.substring(0, end);
      }
    }
    return null;
  }

  /**
   * @return the object name of the account (the administrator or a user) whose getName is
   * name, or null
   */
  String account(String name)
  {
    MapElem accounts = object(object("rules").getChild("GetAccounts").stringValue());
    ListElem candidates = (ListElem) copy(accounts.getChild("getUsers"));
    candidates.add(accounts.getChild("getAdmin").stringValue());
    for (ElementIterator i = candidates.iterator(); i.hasNext();)
    {
      String account = i.next().stringValue();
      if (name.equals(string(object(account), "getName")))
      {
        return account;
      }
    }
    return null;
  }

  /**
   * The administrator holds every privilege; any other account or group the tasks in its
   * "privileges" map.
   */
  boolean granted(String account, String task)
  {
    MapElem accounts = object(object("rules").getChild("GetAccounts").stringValue());
    Element privileges = find(object(account), "privileges");
    return account.equals(accounts.getChild("getAdmin").stringValue())
        || privileges != null && privileges.hasChild(task);
  }

  /**
   * @return the names of the devices in the folder. A folder without a "filter" (the root)
   * holds every device. A temporary folder holds the devices of its "folder" (or all devices)
   * that pass its filter.
   */
  ListElem devices(String folderName)
  {
    MapElem folder = object(folderName);
    ListElem devices = new ListElem();
    if (folder.hasChild("folder"))
    {
      devices = devices(folder.getChild("folder").stringValue());
    }
    else
    {
      for (Iterator i = _objects.keySet().iterator(); i.hasNext();)
      {
        String name = (String) i.next();
        if (name.startsWith(DEVICES) && name.indexOf('.', DEVICES.length()) == -1)
        {
          devices.add(name);
        }
      }
    }
    if (!folder.hasChild("filter"))
    {
      return devices;
    }
    ListElem passed = new ListElem();
    for (ElementIterator i = devices.iterator(); i.hasNext();)
    {
      String device = i.next().stringValue();
      if (passes(object(device), folder.getChild("filter")))
      {
        passed.add(device);
      }
    }
    return passed;
  }

  /**
   * Evaluates a postfix filter, such as ["getName", "Office.*", "EQUAL"] or
   * ["familyId", "-1", "GT", "true", "AND"], for a device. A comparison takes an attribute path
   * and a value; EQUAL matches the value as a regular expression in any case, CONTAINSIPADDRESS
   * an address in a range, and DEVICE takes "globals.<device name>". What is left on the stack is
   * joined with OR; an empty filter passes every device.
   */
  boolean passes(MapElem device, Element filter)
  {
    Stack stack = new Stack();
    for (ElementIterator i = filter.iterator(); i.hasNext();)
    {
      String token = i.next().stringValue();
      if (token.equals("AND") || token.equals("OR"))
      {
        boolean b = ((Boolean) stack.pop()).booleanValue();
        boolean a = ((Boolean) stack.pop()).booleanValue();
        stack.push(Boolean.valueOf(token.equals("AND") ? a && b : a || b));
      }
      else if (token.equals("NOT"))
      {
        stack.push(Boolean.valueOf(!((Boolean) stack.pop()).booleanValue()));
      }
      else if (token.equals("true") || token.equals("false"))
      {
        stack.push(Boolean.valueOf(token));
      }
      else if (token.equals("DEVICE"))
      {
        // "globals.<device name>": whether it names this device
        stack.push(Boolean.valueOf(_objects.get(((String) stack.pop()).substring("globals.".length())) == device));
      }
      else if (token.matches("EQUAL|NEQ|GT|GE|LT|LTE|CONTAINSIPADDRESS"))
      {
        // A comparison holds if it holds for one of the values at the path ("true" compared is
        // taken as text).
        String operand = String.valueOf(stack.pop());
        boolean result = false;
        for (Iterator values = values(device, (String) stack.pop()).iterator(); values.hasNext() && !result;)
        {
          String text = ((Element) values.next()).stringValue();
          if (token.equals("EQUAL") || token.equals("NEQ"))
          {
            result = (text.equalsIgnoreCase(operand)
                || Pattern.compile(operand, Pattern.CASE_INSENSITIVE).matcher(text).matches()) == token.equals("EQUAL");
          }
          else if (token.equals("CONTAINSIPADDRESS"))
          {
            result = StandInDevices.contains(operand, text);
          }
          else
          {
            long difference = Long.decode(text).longValue() - Long.decode(operand).longValue();
            result = token.equals("GT") ? difference > 0 : token.equals("GE") ? difference >= 0
                : token.equals("LTE") ? difference <= 0 : difference < 0;
          }
        }
        stack.push(Boolean.valueOf(result));
      }
      else
      {
        stack.push(token);
      }
    }
    return stack.isEmpty() || stack.contains(Boolean.TRUE);
  }

  /**
   * @return the elements at the dotted path below node, where a "*" part stands for each child
   * and a "&lt;name&gt;" part for the object that the "name" there names
   */
  Vector values(Element node, String path)
  {
    int dot = path.indexOf('.');
    String part = dot == -1 ? path : path.substring(0, dot);
    Vector children = new Vector();
    if (part.equals("*"))
    {
      children.addAll(Collections.list(node.getChildren()));
    }
    else if (part.equals("<name>") && child(node, "name") != null)
    {
      children.add(_objects.get(child(node, "name").stringValue()));
    }
    else if (child(node, part) != null)
    {
      children.add(child(node, part));
    }
    children.removeAll(Collections.singleton(null));
    if (dot == -1)
    {
      return children;
    }
    Vector values = new Vector();
    for (Iterator i = children.iterator(); i.hasNext();)
    {
      values.addAll(values((Element) i.next(), path.substring(dot + 1)));
    }
    return values;
  }

  /**
   * @return the names in list that are not in other
   */
  static ListElem missing(ListElem list, ListElem other)
  {
    ListElem missing = new ListElem();
    for (ElementIterator i = list.iterator(); i.hasNext();)
    {
      String name = i.next().stringValue();
      if (!other.hasChild(name))
      {
        missing.add(name);
      }
    }
    return missing;
  }

  /**
   * @return the text of the object's attribute, "" when it has none
   */
  static String string(MapElem object, String attribute)
  {
    return object.hasChild(attribute) ? object.getChild(attribute).stringValue() : "";
  }

  /**
   * @return the element at the dotted path below tree (a list takes a part as an index), or null
   */
  static Element find(Element tree, String path)
  {
    Element node = tree;
    for (StringTokenizer parts = new StringTokenizer(path, "."); node != null && parts.hasMoreTokens();)
    {
      node = child(node, parts.nextToken());
    }
    return node;
  }

  static Element child(Element node, String name)
  {
    try
    {
      return node.getChild(name);
    }
    catch (ObjectStoreException e)
    {
      return null;
    }
  }

  /**
   * Stores value at the dotted path below tree, creating maps for missing parts. In a list a
   * part is an index, and the index one past the end appends.
   */
  static void put(Element tree, String path, Element value)
  {
    StringTokenizer parts = new StringTokenizer(path, ".");
    Element node = tree;
    String part = parts.nextToken();
    for (; parts.hasMoreTokens(); part = parts.nextToken())
    {
      Element next = child(node, part);
      if (next == null)
      {
        next = new MapElem();
        set(node, part, next);
      }
      node = next;
    }
    set(node, part, value);
  }

  static void set(Element node, String part, Element value)
  {
    if (node instanceof ListElem && Integer.parseInt(part) < node.getNumChildren())
    {
      ((ListElem) node).setChild(Integer.parseInt(part), value);
    }
    else if (node instanceof ListElem)
    {
      node.addChild(node.getNumChildren(), value);
    }
    else
    {
      node.addChild(part, value);
    }
  }

  /**
   * @return the element of a data file value: true/false, a decimal integer, [] (empty list),
   * {} (empty map), "text" in quotes, or any other text as a string
   */
  static Element value(String text)
  {
    if (text.startsWith("\""))
    {
      return new StringElem(text.substring(1, text.length() - 1));
    }
    if (text.equals("true") || text.equals("false"))
    {
      return BooleanElem.valueOf(text);
    }
    if (text.equals("[]"))
    {
      return new ListElem();
    }
    if (text.equals("{}"))
    {
      return new MapElem();
    }
    try
    {
      return new IntegerElem(Integer.parseInt(text));
    }
    catch (NumberFormatException e)
    {
      return new StringElem(text);
    }
  }

  /**
   * @return a deep copy, made as RMI would make it, so that neither side shares the other's
   * elements
   */
  static Element copy(Element element)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(element);
      out.close();
      return (Element) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
    catch (Exception e)
    {
      throw new ObjectStoreException("Cannot copy: " + e);
    }
  }
}
