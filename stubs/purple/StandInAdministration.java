/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The rules and methods of administering the server: accounts, server settings, schedule, plug-ins, export and import.
 * <p>
 * Accounts and groups are objects below "accounts" ("accounts.users.&lt;n&gt;", "accounts.groups.&lt;n&gt;")
 * holding getName, password, getGroups or getUsers, getFolders, privileges and getLastLogin. The
 * schedule is the list ListSchedule of "serviceManager", the plug-ins the map getPluginInfo of
 * "pluginManager"; a plug-in file is read back from the fileStore it was uploaded to.
 */
class StandInAdministration extends StandInArea
{
  /** Port of the server's web server, from which clients fetch plug-in jars. */
  private static final int WEB_PORT = 9180;

  /**
   * System property naming the folder of the client plug-in jars, set once the web server runs.
   * A server started again in the same process keeps the one web server.
   */
  private static final String WEB_ROOT = "purple.pluginFolder";

  StandInAdministration(StandInStore store)
  {
    super(store);
  }

  Element rule(StandInSession session, String rule, ListElem params)
  {
    switch (rule)
    {
      case "ExportServerState":
      {
        // The whole store, serialized, as text.
        try
        {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          ObjectOutputStream out = new ObjectOutputStream(bytes);
          out.writeObject(_store._objects);
          out.close();
          return new MapElem().add("data", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        }
        catch (IOException e)
        {
          throw new ObjectStoreException("Cannot export: " + e);
        }
      }
      case "ImportServerState":
        // A text that is not an export leaves the store as it is.
        try
        {
          LinkedHashMap objects = (LinkedHashMap) new ObjectInputStream(new ByteArrayInputStream(
              Base64.getMimeDecoder().decode(params.getChild(0).stringValue()))).readObject();
          _store._objects.clear();
          _store._objects.putAll(objects);
          return BooleanElem.TRUE;
        }
        catch (Exception e)
        {
          return BooleanElem.FALSE;
        }
    }
    return null;
  }

  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    String accounts = _store.object("rules").getChild("GetAccounts").stringValue();
    if (objName.equals(accounts))
    {
      return accounts(accounts, method, params);
    }
    if (objName.startsWith(accounts + ".") || objName.equals(admin()))
    {
      return account(session, objName, method, params);
    }
    switch (objName)
    {
      case "serviceManager":
        return serviceManager(_store.object(objName), method, params);
      case "pluginManager":
        return pluginManager(session, _store.object(objName), method, params);
    }
    return null;
  }

  /**
   * @return the object name of the administrator
   */
  private String admin()
  {
    String accounts = _store.object("rules").getChild("GetAccounts").stringValue();
    return _store.object(accounts).getChild("getAdmin").stringValue();
  }

  /**
   * The methods of the accounts object: new, remove, rename and copy users and groups, and
   * setAdmin.
   */
  private Element accounts(String accountsName, String method, ListElem params)
  {
    switch (method)
    {
      case "newUser":
      case "newGroup":
      {
        String name = create(accountsName, method.equals("newUser"), new MapElem());
        _store.object(name).add("getName", params.getChild(0).stringValue());
        _store.fire(accountsName, method, new StringElem(name));
        return new StringElem(name);
      }
      case "copyUser":
      case "copyGroup":
      {
        MapElem source = _store.object(params.getChild(0).stringValue());
        String name = create(accountsName, method.equals("copyUser"), (MapElem) StandInStore.copy(source));
        _store.object(name).add("getName", params.getChild(1).stringValue());
        // The copy joins the groups (or takes in the members) of its source.
        String members = method.equals("copyUser") ? "getGroups" : "getUsers";
        for (ElementIterator i = source.getChild(members).iterator(); i.hasNext();)
        {
          String member = i.next().stringValue();
          add(_store.object(name), members, member);
          add(_store.object(member), method.equals("copyUser") ? "getUsers" : "getGroups", name);
        }
        _store.fire(accountsName, method.equals("copyUser") ? "newUser" : "newGroup", new StringElem(name));
        return new StringElem(name);
      }
      case "removeUser":
      case "removeGroup":
      {
        String name = params.getChild(0).stringValue();
        MapElem object = _store.object(name);
        String members = method.equals("removeUser") ? "getGroups" : "getUsers";
        for (ElementIterator i = object.getChild(members).iterator(); i.hasNext();)
        {
          remove(_store.object(i.next().stringValue()), method.equals("removeUser") ? "getUsers" : "getGroups", name);
        }
        remove(_store.object(accountsName), method.equals("removeUser") ? "getUsers" : "getGroups", name);
        _store._objects.remove(name);
        _store.fire(accountsName, method, new StringElem(name));
        return NullElem.getInstance();
      }
      case "renameUser":
      case "renameGroup":
      {
        String name = params.getChild(0).stringValue();
        String newName = params.getChild(1).stringValue();
        _store.object(name).add("getName", newName);
        _store.fire(accountsName, method, new ListElem().add(name).add(newName));
        _store.fire(name, "setName", new StringElem(newName));
        return NullElem.getInstance();
      }
      case "setAdmin":
      {
        MapElem admin = _store.object(admin());
        admin.add("getName", params.getChild(0).stringValue());
        admin.add("password", params.getChild(1).stringValue());
        _store.fire(admin(), "setName", params.getChild(0));
        return NullElem.getInstance();
      }
    }
    return null;
  }

  /**
   * Makes a user or group object from the attributes given, with the lists it needs, and lists it
   * in the accounts object.
   *
   * @return its object name
   */
  private String create(String accountsName, boolean user, MapElem object)
  {
    String prefix = accountsName + (user ? ".users." : ".groups.");
    int n = 1;
    while (_store._objects.containsKey(prefix + n))
    {
      n++;
    }
    object.addChild(user ? "getGroups" : "getUsers", new ListElem());
    if (!object.hasChild("getFolders"))
    {
      object.addChild("getFolders", new ListElem());
      object.addChild("privileges", new MapElem());
    }
    if (user)
    {
      object.add("getLastLogin", "n/a");
      if (!object.hasChild("password"))
      {
        object.add("password", "");
      }
    }
    _store._objects.put(prefix + n, object);
    add(_store.object(accountsName), user ? "getUsers" : "getGroups", prefix + n);
    return prefix + n;
  }

  /**
   * The methods of a user, a group or the administrator: password, group membership, privileges
   * and folders, and the administrator's directory (LDAP) settings and certificates.
   */
  private Element account(StandInSession session, String objName, String method, ListElem params)
  {
    MapElem account = _store.object(objName);
    String value = params.hasChild(0) && params.getChild(0) instanceof StringElem
        ? params.getChild(0).stringValue() : null;
    if (!account.hasChild("privileges"))
    {
      account.addChild("privileges", new MapElem());
    }
    MapElem privileges = (MapElem) account.getChild("privileges");
    switch (method)
    {
      case "getPassword":
        return new StringElem(StandInStore.string(account, "password"));
      case "setPassword":
        account.add("password", value);
        _store.fire(objName, method, new StringElem(""));
        return NullElem.getInstance();
      case "addGroup":
      case "addUser":
      {
        // Membership is kept on both sides: the user's getGroups and the group's getUsers.
        boolean user = method.equals("addGroup");
        add(account, user ? "getGroups" : "getUsers", value);
        add(_store.object(value), user ? "getUsers" : "getGroups", objName);
        _store.fire(objName, method, new StringElem(value));
        _store.fire(value, user ? "addUser" : "addGroup", new StringElem(objName));
        return NullElem.getInstance();
      }
      case "removeGroup":
      case "removeUser":
      {
        boolean user = method.equals("removeGroup");
        remove(account, user ? "getGroups" : "getUsers", value);
        remove(_store.object(value), user ? "getUsers" : "getGroups", objName);
        _store.fire(objName, method, new StringElem(value));
        _store.fire(value, user ? "removeUser" : "removeGroup", new StringElem(objName));
        return NullElem.getInstance();
      }
      case "addPrivilege":
        privileges.addChild(value, new MapElem());
        _store.fire(objName, method, new StringElem(value));
        return NullElem.getInstance();
      case "addPrivileges":
        for (Enumeration e = params.getChild(0).getChildNames(); e.hasMoreElements();)
        {
          String task = (String) e.nextElement();
          privileges.addChild(task, new MapElem());
          _store.fire(objName, "addPrivilege", new StringElem(task));
        }
        return NullElem.getInstance();
      case "removePrivileges":
        for (ElementIterator i = params.iterator(); i.hasNext();)
        {
          String task = i.next().stringValue();
          privileges.removeChild(task);
          _store.fire(objName, "removePrivilege", new StringElem(task));
        }
        return NullElem.getInstance();
      case "addFolder":
        add(account, "getFolders", value);
        _store.fire(objName, method, new StringElem(value));
        return NullElem.getInstance();
      case "removeFolder":
        remove(account, "getFolders", value);
        _store.fire(objName, method, new StringElem(value));
        return NullElem.getInstance();
      case "setLdapStatus":
        account.addChild("getLdapStatus", BooleanElem.valueOf(value));
        return NullElem.getInstance();
      case "setLdapParameters":
      case "setKerberosConfiguration":
      case "setSSLStatus":
      case "setKeystorePassword":
      case "setAuthType":
        // Each is answered afterwards by its get method.
        account.addChild("get" + method.substring(3), StandInStore.copy(params.getChild(0)));
        return NullElem.getInstance();
      case "viewCertificates":
        return account.getChild("certificates");
      case "importCertificate":
        try
        {
          X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
              new ByteArrayInputStream((byte[]) params.getChild(1).objectValue()));
          ((ListElem) account.getChild("certificates")).add(new MapElem().add("alias", value)
              .add("issuer", certificate.getIssuerX500Principal().getName())
              .add("owner", certificate.getSubjectX500Principal().getName())
              .add("exp_date", certificate.getNotAfter().toString()));
          return BooleanElem.TRUE;
        }
        catch (Exception e)
        {
          return BooleanElem.FALSE;
        }
      case "removeCertificate":
      {
        ListElem certificates = (ListElem) account.getChild("certificates");
        for (int i = certificates.getNumChildren() - 1; i >= 0; i--)
        {
          if (certificates.getChild(i).getChild("alias").stringValue().equals(value))
          {
            certificates.removeChild(i);
          }
        }
        return NullElem.getInstance();
      }
    }
    return null;
  }

  /**
   * Adds name to the object's list, once.
   */
  private static void add(MapElem object, String list, String name)
  {
    if (!object.hasChild(list))
    {
      object.addChild(list, new ListElem());
    }
    if (!object.getChild(list).hasChild(name))
    {
      ((ListElem) object.getChild(list)).add(name);
    }
  }

  /**
   * Removes name from the object's list.
   */
  private static void remove(MapElem object, String list, String name)
  {
    ListElem names = (ListElem) object.getChild(list);
    for (int i = names.getNumChildren() - 1; i >= 0; i--)
    {
      if (names.getChild(i).stringValue().equals(name))
      {
        names.removeChild(i);
      }
    }
  }

  /**
   * The schedule: each entry of ListSchedule is {service, scheduleId, parameters, schedule}, its
   * schedule as the client gave it with the next run (see nextRun) and a status. The stand-in keeps
   * the schedule and runs nothing.
   */
  private Element serviceManager(MapElem manager, String method, ListElem params)
  {
    ListElem schedule = (ListElem) manager.getChild("ListSchedule");
    switch (method)
    {
      case "ScheduleService":
      {
        int id = 1;
        for (ElementIterator i = schedule.iterator(); i.hasNext();)
        {
          id = Math.max(id, i.next().getChild("scheduleId").intValue() + 1);
        }
        schedule.add(entry(params.getChild(0).stringValue(), id, params.getChild(1), params.getChild(2)));
        return NullElem.getInstance();
      }
      case "RescheduleService":
      case "UnscheduleService":
        for (int i = 0; i < schedule.getNumChildren(); i++)
        {
          int id = schedule.getChild(i).getChild("scheduleId").intValue();
          if (id == params.getChild(1).intValue())
          {
            schedule.removeChild(i);
            if (method.equals("RescheduleService"))
            {
              schedule.addChild(i, entry(params.getChild(0).stringValue(), id, params.getChild(2), params.getChild(3)));
            }
            return NullElem.getInstance();
          }
        }
        throw new ObjectStoreException("No such scheduled event: " + params.getChild(1).stringValue());
      case "GetServiceReference":
      {
        // "Discovery" is served by "discoveryService", "DevicePolicy" by "devicePolicyService".
        String service = params.getChild(0).stringValue();
        return new StringElem(Character.toLowerCase(service.charAt(0)) + service.substring(1) + "Service");
      }
    }
    return null;
  }

  private static MapElem entry(String service, int id, Element schedule, Element parameters)
  {
    MapElem when = (MapElem) StandInStore.copy(schedule);
    when.add("nextRun", nextRun(when));
    when.add("status", "scheduled");
    MapElem entry = new MapElem().add("service", service).add("scheduleId", id);
    entry.addChild("parameters", StandInStore.copy(parameters));
    entry.addChild("schedule", when);
    return entry;
  }

  /**
   * The date of a schedule's next run: the first day from its start ("date" M/d/yy, "time" h:mm a)
   * at its time, not before now, that its frequency gives: "Once", "Daily.&lt;n days&gt;",
   * "Weekly.&lt;n weeks&gt;" (every n-th week from Sunday of the start's week) or
   * "Monthly.&lt;week 1 to 4, 5 the last&gt;.&lt;n months&gt;", on the "days" (1 Sunday .. 7 Saturday)
   * for the last two. "" (never) when none is left, as for a single run that is past.
   */
  private static String nextRun(MapElem when)
  {
    String[] frequency = when.getChild("frequency").stringValue().split("\\.");
    int every = frequency.length > 1 ? Integer.parseInt(frequency[frequency.length - 1]) : 1;
    String date = when.getChild("date").stringValue() + " " + when.getChild("time").stringValue();
    Calendar start = Calendar.getInstance();
    try
    {
      start.setTime(new SimpleDateFormat("M/d/yy h:mm a", Locale.US).parse(date));
    }
    catch (ParseException e)
    {
      throw new ObjectStoreException("Not a date and time: " + date);
    }
    Calendar now = Calendar.getInstance();
    int end = Math.max(start.get(Calendar.YEAR), now.get(Calendar.YEAR)) + 2;
    Calendar day = (Calendar) start.clone();
    for (int i = 0; day.get(Calendar.YEAR) < end; i++, day.add(Calendar.DATE, 1))
    {
      boolean on = false;
      for (ElementIterator d = when.getChild("days").iterator(); d.hasNext();)
      {
        on |= d.next().intValue() == day.get(Calendar.DAY_OF_WEEK);
      }
      int week = (i + start.get(Calendar.DAY_OF_WEEK) - 1) / 7;
      int month = 12 * (day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) + day.get(Calendar.MONTH) - start.get(Calendar.MONTH);
      boolean runs = frequency[0].equals("Once") ? i == 0
          : frequency[0].equals("Daily") ? i % every == 0
          : frequency[0].equals("Weekly") ? on && week % every == 0
          : on && month % every == 0 && (frequency[1].equals("5") ? day.getActualMaximum(Calendar.DATE) - day.get(Calendar.DATE) < 7
              : day.get(Calendar.DAY_OF_WEEK_IN_MONTH) == Integer.parseInt(frequency[1]));
      if (runs && day.after(now))
      {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(day.getTime());
      }
    }
    return "";
  }

  /**
   * Plug-ins: a plug-in file (.mvp) is a zip archive holding install/plugin.properties (plugIn.id,
   * plugIn.version, displayName, description) and, for a client plug-in, mvp_client.jar, which
   * the web server on this machine hands out as /~plugins/&lt;referenceID&gt;/mvp_client.jar.
   */
  private Element pluginManager(StandInSession session, MapElem manager, String method, ListElem params)
  {
    MapElem plugins = (MapElem) manager.getChild("getPluginInfo");
    switch (method)
    {
      case "getTargetDir":
        return new StringElem("plugins/");
      case "install":
      {
        byte[] file = read(session, params.getChild(0).stringValue());
        Properties properties = new Properties();
        byte[] client = null;
        try
        {
          ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
          for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
          {
            if (entry.getName().equals("install/plugin.properties"))
            {
              properties.load(zip);
            }
            else if (entry.getName().equals("mvp_client.jar"))
            {
              client = zip.readAllBytes();
            }
          }
        }
        catch (IOException e)
        {
          throw new ObjectStoreException("Not a plug-in file: " + e);
        }
        String id = properties.getProperty("plugIn.id");
        if (id == null)
        {
          throw new ObjectStoreException("Not a plug-in file: no install/plugin.properties");
        }
        // An installed plug-in of the same id is upgraded and keeps its reference.
        int reference = 1;
        for (ElementIterator i = plugins.iterator(); i.hasNext();)
        {
          reference = Math.max(reference, i.next().getChild("referenceID").intValue() + 1);
        }
        boolean upgrade = plugins.hasChild(id);
        if (upgrade)
        {
          reference = plugins.getChild(id).getChild("referenceID").intValue();
        }
        // Its name is the one its file gives.
        MapElem plugin = new MapElem().add("referenceID", reference)
            .add("name", properties.getProperty("displayName", id))
            .add("version", properties.getProperty("plugIn.version", ""))
            .add("buildInfo", properties.getProperty("plugIn.version", ""))
            .add("date", String.valueOf(System.currentTimeMillis())).add("userId", user(session))
            .add("displayName", properties.getProperty("displayName", id))
            .add("description", properties.getProperty("description", ""));
        plugins.addChild(id, plugin);
        if (client != null)
        {
          try
          {
            File jar = new File(serveClientPlugins(), reference + "/mvp_client.jar");
            jar.getParentFile().mkdirs();
            Files.write(jar.toPath(), client);
          }
          catch (IOException e)
          {
            throw new ObjectStoreException("Cannot keep the client plug-in: " + e);
          }
          StandInStore.put(_store.object("rules"), "version.plugins." + id + ".components.mvp_client",
              new ListElem().add("http://localhost:" + WEB_PORT + "/~plugins/" + reference + "/mvp_client.jar"));
          _store.object("rules").getChild("PluginIdClientResMap").addChild(String.valueOf(reference),
              new StringElem(id));
        }
        _store.fire("pluginManager", "pluginChanged",
            new MapElem().add(upgrade ? "pluginUpgraded" : "pluginInstalled", StandInStore.copy(plugin)));
        return new MapElem().add("state", "SUCCESS").add("results", new MapElem());
      }
      case "remove":
      {
        int reference = params.getChild(0).intValue();
        for (ElementIterator i = plugins.iterator(); i.hasNext();)
        {
          String id = i.nextName();
          MapElem plugin = (MapElem) i.next();
          if (plugin.getChild("referenceID").intValue() == reference)
          {
            plugins.removeChild(id);
            if (System.getProperty(WEB_ROOT) != null)
            {
              new File(System.getProperty(WEB_ROOT), reference + "/mvp_client.jar").delete();
            }
            Element installed = StandInStore.find(_store.object("rules"), "version.plugins");
            if (installed != null)
            {
              installed.removeChild(id);
            }
            boolean client = _store.object("rules").getChild("PluginIdClientResMap").removeChild(String.valueOf(reference)) != null;
            plugin.add("date", String.valueOf(System.currentTimeMillis())).add("userId", user(session))
                .add("clientRestartNeeded", client);
            _store.fire("pluginManager", "pluginChanged",
                new MapElem().add("pluginRemoved", StandInStore.copy(plugin)));
            return new MapElem().add("state", "SUCCESS").add("results", new MapElem());
          }
        }
        throw new ObjectStoreException("No such plug-in: " + reference);
      }
    }
    return null;
  }

  /**
   * @return the name of the session's user, who installs or removes a plug-in
   */
  private String user(StandInSession session)
  {
    return session._user == null ? "Administrator" : StandInStore.string(_store.object(session._user), "getName");
  }

  /**
   * @return the file uploaded to the file store under the path, read through the store's
   * fileStore methods
   */
  private byte[] read(StandInSession session, String path)
  {
    Element transaction = _store.method(session, "fileStore", "startGetTransaction",
        new ListElem().add(new MapElem().add("fileName", path)));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk;
    do
    {
      chunk = (byte[]) _store.method(session, "fileStore", "getNext", new ListElem().add(
          new MapElem().add("transactionId", transaction.getChild("transactionId").stringValue()))).objectValue();
      bytes.write(chunk, 0, chunk.length);
    }
    while (chunk.length == transaction.getChild("transferSize").intValue());
    return bytes.toByteArray();
  }

  /**
   * Starts the web server on this machine, unless it runs already, that hands out the files of its
   * folder: GET /~plugins/&lt;referenceID&gt;/mvp_client.jar answers &lt;folder&gt;/&lt;referenceID&gt;/mvp_client.jar,
   * GET /markvision/&lt;path&gt; the client's resource &lt;path&gt; of the class path (its help pages),
   * GET /markvision a placeholder of the server's client page (that Upgrade client opens), and
   * GET /markvision/plugins.html one of the plug-ins page (that the Plug-ins page links open).
   * StandInServer starts it.
   *
   * @return the folder
   */
  static synchronized File serveClientPlugins()
  {
    if (System.getProperty(WEB_ROOT) == null)
    {
      final File folder = new File(System.getProperty("java.io.tmpdir"),
          "standin-plugins-" + ProcessHandle.current().pid());
      final ServerSocket server;
      try
      {
        server = new ServerSocket(WEB_PORT, 50, InetAddress.getLoopbackAddress());
      }
      catch (IOException e)
      {
        throw new ObjectStoreException("The web server cannot use port " + WEB_PORT + ": " + e);
      }
      Thread web = new Thread("Stand-in web server")
      {
        public void run()
        {
          while (true)
          {
            try (Socket client = server.accept())
            {
              // "GET /~plugins/1/mvp_client.jar HTTP/1.1"
              String path = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"))
                  .readLine().split(" ")[1];
              File file = new File(folder, path.substring(Math.min(path.length(), "/~plugins/".length())));
              String placeholder = path.equals("/markvision") ? "client page of the server"
                  : path.equals("/markvision/plugins.html") ? "plug-ins page" : null;
              InputStream resource = placeholder != null ? new ByteArrayInputStream(("<html><body>The " + placeholder
                  + " (a placeholder: the stand-in hands out no such page).</body></html>").getBytes("US-ASCII"))
                  : path.startsWith("/markvision/")
                  ? StandInAdministration.class.getResourceAsStream(path.substring("/markvision".length())) : null;
              OutputStream out = client.getOutputStream();
              if (path.startsWith("/~plugins/") && file.isFile() || resource != null)
              {
                byte[] bytes = resource != null ? resource.readAllBytes() : Files.readAllBytes(file.toPath());
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(bytes);
              }
              else
              {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
              }
            }
            catch (Exception e)
            {
              // a broken request loses only its own answer
            }
          }
        }
      };
      web.setDaemon(true);
      web.start();
      System.setProperty(WEB_ROOT, folder.getPath());
    }
    return new File(System.getProperty(WEB_ROOT));
  }
}
