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
import core.NumberElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The rules and methods of device maintenance: policies, firmware, embedded solutions, storage, downloads, bookmarks, print queues.
 * <p>
 * Device policies live in devicePolicyService's "policies", by policy id. A policy's settings
 * are the settings of the settingManager (StandInSettings): the settings a policy of a type can
 * hold are those the devices of that category have, and applying a policy sets them on each
 * device. Tasks run at once and report their progress and end as events.
 * <p>
 * Embedded solutions: the server's solution descriptors are embeddedSolutions' "solutions"; a
 * printer's solutions, its host id and its framework settings (by manager, each setting with a
 * factoryDefault and a userDefault) are under its "leap", and a print server's framework version
 * is its "leap.frameworkVersion". A solution file (eSFSolutions/&lt;id&gt;-&lt;version&gt;.fls)
 * sent to a printer installs that solution there, stopped.
 * <p>
 * The fileStore keeps files by path ("PrintServerUpdates/x.fls", ...); files go in and out in
 * chunks of a transaction. Firmware files are the files below PrintServerUpdates: a
 * file's flash file id is its extension and its firmware level its name without it.
 * <p>
 * Windows print queues: the computers winPrintQueueMgmt reaches are its "computers", by upper-case
 * name, each with its domain, the administrator account it takes, its Windows version, port
 * monitors, printer drivers and printer queues. The server's operating system is the data's
 * getMVPServerOS.
 */
class StandInMaintenance extends StandInArea
{
  private static final String POLICIES = "devicePolicyService";

  /** Folder of the embedded solution files in the fileStore. */
  private static final String SOLUTIONS = "eSFSolutions/";

  /** Folder of the firmware files in the fileStore. */
  private static final String FIRMWARE = "PrintServerUpdates/";

  /** Largest chunk of a fileStore transaction. */
  private static final int TRANSFER_SIZE = 4096;

  /** Last number handed out for a task, policy or transaction id. */
  private int _ids;

  StandInMaintenance(StandInStore store)
  {
    super(store);
  }

  Element rule(StandInSession session, String rule, ListElem params)
  {
    if (!rule.equals("CallService"))
    {
      return null;
    }
    String service = params.getChild(0).stringValue();
    String operation = params.getChild(1).stringValue();
    ListElem args = (ListElem) params.getChild(2);
    if (service.equals("DevicePolicy"))
    {
      return policy(session, operation, args);
    }
    if (service.equals("FileDownload") && operation.equals("Control"))
    {
      return download((MapElem) args.getChild(1));
    }
    return null;
  }

  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    if (objName.equals("fileStore"))
    {
      return file(method, params);
    }
    if (objName.equals("Resource") && method.equals("getResource") && params.getChild(0).stringValue().equals("FlashFiles"))
    {
      ListElem files = new ListElem();
      for (ElementIterator i = _store.object("fileStore").getChild("files").iterator(); i.hasNext(); i.next())
      {
        String path = i.nextName();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith(FIRMWARE) && name.indexOf('.') != -1)
        {
          files.add(new MapElem().add("flashFileId", name.substring(name.lastIndexOf('.') + 1).toLowerCase())
              .add("displayName", name).add("flashFileName", path)
              .add("firmwareLevel", name.substring(0, name.lastIndexOf('.')))
              .add("lastModified", _store.object("fileStore").getChild("lastModified").getChild(path)));
        }
      }
      return files;
    }
    if (objName.endsWith(".storageManagement.devices") || objName.endsWith(".storageManagement.files"))
    {
      return storage(objName, method, params);
    }
    if (objName.equals("printerbookmark"))
    {
      return bookmarks(method, params);
    }
    if (objName.equals("leap"))
    {
      return leap(method, params);
    }
    if (objName.equals("embeddedSolutions"))
    {
      return solutions(method, params);
    }
    if (objName.equals("winPrintQueueMgmt"))
    {
      return printQueues(method, params);
    }
    if (objName.equals("flashService") && method.equals("Control"))
    {
      flash(params.getChild(1).getChild("data"));
      return NullElem.getInstance();
    }
    if ((objName.equals("fileDownloadService") || objName.equals("storageDownloaderService")) && method.equals("GetUniqueId"))
    {
      return new StringElem("task" + ++_ids);
    }
    if (objName.equals("storageDownloaderService"))
    {
      return resources(method, params);
    }
    if (objName.equals(POLICIES))
    {
      switch (method)
      {
        case "GetUniqueId":
          return new StringElem("task" + ++_ids);
        case "Configure":
          if (params.getChild(0).stringValue().equals("NewExport"))
          {
            // The file holds the policy in the one-line tag form the client's import reads.
            MapElem policy = (MapElem) StandInStore.copy(policy(params.getChild(1).getChild("name").stringValue()));
            policy.removeChild("policyId");
            return new StringElem(text(policy));
          }
          if (params.getChild(0).stringValue().equals("Import"))
          {
            return new StringElem(save(session, null, params.getChild(1).getChild("data")));
          }
          break;
      }
    }
    return null;
  }

  /**
   * @return the fileStore's reply to a method. The files are kept by path in the object's
   * "files" map (content as byte[]) and the time each was put in its "lastModified" map; a
   * transaction, in its "transactions" map, holds its file's path and, for reading, its position.
   */
  private Element file(String method, ListElem params)
  {
    MapElem store = _store.object("fileStore");
    MapElem files = (MapElem) store.getChild("files");
    switch (method)
    {
      case "startPutTransaction":
      case "startGetTransaction":
      {
        String path = params.getChild(0).getChild("fileName").stringValue();
        if (method.equals("startPutTransaction"))
        {
          files.addChild(path, new ObjectElem(new byte[0]));
          if (!store.hasChild("lastModified"))
          {
            store.addChild("lastModified", new MapElem());
          }
          store.getChild("lastModified").addChild(path, new NumberElem(Long.valueOf(System.currentTimeMillis())));
        }
        else if (!files.hasChild(path))
        {
          throw new core.NoSuchElementException("No such file: " + path);
        }
        String id = "transaction" + ++_ids;
        store.getChild("transactions").addChild(id, new MapElem().add("path", path).add("position", 0));
        return new MapElem().add("transactionId", id).add("transferSize", TRANSFER_SIZE);
      }
      case "putNext":
      case "getNext":
      {
        Element transaction = StandInStore.find(store, "transactions." + params.getChild(0).getChild("transactionId").stringValue());
        if (transaction == null || !files.hasChild(transaction.getChild("path").stringValue()))
        {
          throw new ObjectStoreException("No such transaction: " + params.getChild(0).getChild("transactionId").stringValue());
        }
        String path = transaction.getChild("path").stringValue();
        byte[] file = (byte[]) files.getChild(path).objectValue();
        if (method.equals("putNext"))
        {
          byte[] data = (byte[]) params.getChild(0).getChild("data").objectValue();
          byte[] longer = Arrays.copyOf(file, file.length + data.length);
          System.arraycopy(data, 0, longer, file.length, data.length);
          files.addChild(path, new ObjectElem(longer));
          return NullElem.getInstance();
        }
        // A chunk shorter than the transfer size, if need be an empty one, ends the file.
        int position = transaction.getChild("position").intValue();
        int end = Math.min(file.length, position + TRANSFER_SIZE);
        ((MapElem) transaction).add("position", end);
        return new ObjectElem(Arrays.copyOfRange(file, position, end));
      }
      case "deleteFile":
        files.removeChild(params.getChild(0).stringValue());
        return NullElem.getInstance();
      case "getDirList":
      {
        // the names of the files directly in the directory, such as the map backgrounds "Maps/<name>"
        String dir = params.getChild(0).stringValue().replaceFirst("/*$", "/");
        ListElem names = new ListElem();
        for (ElementIterator i = files.iterator(); i.hasNext(); i.next())
        {
          if (i.nextName().startsWith(dir) && i.nextName().indexOf('/', dir.length()) == -1)
          {
            names.add(i.nextName().substring(dir.length()));
          }
        }
        return new MapElem().add("files", names);
      }
      case "getSizeOfFiles":
      {
        ListElem sizes = new ListElem();
        for (ElementIterator i = params.getChild(0).iterator(); i.hasNext();)
        {
          String path = i.next().stringValue();
          if (files.hasChild(path))
          {
            sizes.add(new MapElem().add("fileName", path)
                .add("fileSize", new NumberElem(Long.valueOf(((byte[]) files.getChild(path).objectValue()).length))));
          }
        }
        return sizes;
      }
    }
    return null;
  }

  /**
   * @return the content of the file of the path in the fileStore, or null
   */
  private byte[] content(String path)
  {
    Element files = _store.object("fileStore").getChild("files");
    return files.hasChild(path) ? (byte[]) files.getChild(path).objectValue() : null;
  }

  /**
   * Flashes each device with its files (device name to list of file paths): the device reports
   * its progress as FlashStatus events, and a valid file's firmware level becomes the code level
   * of the device's flash file id. An empty file is invalid.
   */
  private void flash(Element data)
  {
    for (ElementIterator d = data.iterator(); d.hasNext();)
    {
      String device = d.nextName();
      for (ElementIterator f = d.next().iterator(); f.hasNext();)
      {
        String path = f.next().stringValue();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] content = content(path);
        status(device, "Downloading flash file", 50);
        if (content == null || content.length == 0)
        {
          status(device, "Flash file is invalid", 100);
          continue;
        }
        for (ElementIterator i = _store.object(device).getChild("flashFileIds").iterator(); i.hasNext();)
        {
          Element id = i.next();
          if (name.toLowerCase().endsWith("." + id.getChild("flashFileId").stringValue()))
          {
            id.addChild("codeLevel", new StringElem(name.substring(0, name.lastIndexOf('.'))));
          }
        }
        status(device, "Flash update successful", 100);
      }
    }
  }

  /**
   * Stores the device's flash status and reports it.
   */
  private void status(String device, String status, int percent)
  {
    MapElem flashStatus = new MapElem().add("flashStatusString", status).add("percentComplete", percent);
    _store.object(device).addChild("FlashStatus", flashStatus);
    _store.fire(device, "FlashStatus", flashStatus);
  }

  /**
   * @return the reply of a printer's storage (its disks and flash) to a method: the devices
   * object locks and formats them, the files object lists and moves their files
   */
  private Element storage(String objName, String method, ListElem params)
  {
    MapElem storage = _store.object(objName);
    MapElem files = _store.object(objName.substring(0, objName.lastIndexOf('.')) + ".files");
    String device = params.getChild(0).stringValue();
    String printer = objName.substring(0, objName.indexOf(".storageManagement."));
    // a device's password and lock (for the devices object), or its files
    Element state = storage.getChild(device);
    switch (method)
    {
      case "isPasswordSet":
        return BooleanElem.valueOf(state.getChild("password").stringValue().length() > 0);
      case "setPassword":
        state.addChild("password", params.getChild(2));
        return BooleanElem.TRUE;
      case "lock":
        state.addChild("locked", BooleanElem.TRUE);
        return BooleanElem.TRUE;
      case "unlock":
      {
        // Only the write password unlocks.
        boolean right = params.getChild(2).stringValue().equals(state.getChild("password").stringValue());
        if (right)
        {
          state.addChild("locked", BooleanElem.FALSE);
        }
        return BooleanElem.valueOf(right);
      }
      case "format":
      {
        // Formatting keeps the system files only, and frees the rest.
        ListElem kept = new ListElem();
        for (ElementIterator i = files.getChild(device).iterator(); i.hasNext();)
        {
          Element file = i.next();
          if (file.getChild("isSystemFile").booleanValue())
          {
            kept.add(StandInStore.copy(file));
          }
          else
          {
            free(printer, device, file, 1);
          }
        }
        files.addChild(device, kept);
        return NullElem.getInstance();
      }
      case "optimize":
        return NullElem.getInstance();
      case "listing":
        return new MapElem().add("listing", files.getChild(device));
      case "delete":
      case "copy":
      case "move":
      {
        ListElem from = (ListElem) files.getChild(device);
        for (int i = 0; i < from.getNumChildren(); i++)
        {
          if (from.getChild(i).getChild("fileName").stringValue().equals(params.getChild(1).stringValue()))
          {
            Element file = method.equals("copy") ? StandInStore.copy(from.getChild(i)) : from.removeChild(i);
            if (method.equals("delete"))
            {
              free(printer, device, file, 1);
            }
            else
            {
              file.addChild("fileName", params.getChild(3));
              ((ListElem) files.getChild(params.getChild(2).stringValue())).add(file);
            }
            return BooleanElem.TRUE;
          }
        }
        return BooleanElem.FALSE;
      }
    }
    return null;
  }

  /**
   * Adds the size of a file taken off a disk or flash of the printer to that one's free space (sign
   * 1), or takes the size of a file put on it from it (sign -1).
   */
  private void free(String printer, String device, Element file, int sign)
  {
    MapElem option = (MapElem) StandInStore.find(_store.object(printer), "configuration.options.name." + device);
    option.add("freeSpace", new NumberElem(Long.valueOf(Long.parseLong(option.getChild("freeSpace").stringValue())
        + sign * Long.parseLong(file.getChild("fileSize").stringValue()))));
  }

  /**
   * @return the reply of the printers' bookmarks: load gives a printer's tree of bookmarks and
   * folders (an unnamed map with the lists "bookmarks" and "folders"), save puts one tree on
   * each printer of a list and reports each printer's result
   */
  private Element bookmarks(String method, ListElem params)
  {
    if (method.equals("load"))
    {
      Element stored = StandInStore.find(_store.object(params.getChild(0).stringValue()), "bookmarks");
      MapElem root = new MapElem();
      for (ElementIterator i = stored == null ? new MapElem().iterator() : stored.iterator(); i.hasNext();)
      {
        String name = i.nextName();
        root.addChild(name, StandInStore.copy(i.next()));
      }
      return root;
    }
    if (method.equals("save"))
    {
      MapElem results = new MapElem();
      for (ElementIterator i = params.getChild(0).iterator(); i.hasNext();)
      {
        String device = i.next().stringValue();
        _store.object(device).addChild("bookmarks", StandInStore.copy(params.getChild(1)));
        results.add(device, "SUCCESS");
      }
      return results;
    }
    return null;
  }

  /**
   * @return the storage downloader's reply: the resources (fonts and overlays) the server keeps
   * for printer storage, by id, each a file of the fileStore; Run puts resources on the disk or
   * flash of printers
   */
  private Element resources(String method, ListElem params)
  {
    MapElem service = _store.object("storageDownloaderService");
    ListElem resources = (ListElem) service.getChild("resources");
    String what = params.getChild(0).stringValue();
    if (method.equals("Configure"))
    {
      switch (what)
      {
        case "ListStorageDownloaderTypes":
          return service.getChild("types");
        case "List":
          return resources;
        case "CheckExistence":
          return BooleanElem.valueOf(resource(resources, "type", params.getChild(1).getChild("type").stringValue(),
              params.getChild(1).getChild("name").stringValue()) != null);
        case "Add":
        {
          // A resource is named by its file's name up to the first dot; one of the same type and
          // name is replaced.
          String path = params.getChild(1).getChild("path").stringValue();
          String type = params.getChild(1).getChild("type").stringValue();
          String file = path.substring(path.lastIndexOf('/') + 1);
          String name = file.indexOf('.') == -1 ? file : file.substring(0, file.indexOf('.'));
          if (content(path) == null)
          {
            return new MapElem().add("Error", "FileNotExist");
          }
          Element old = resource(resources, "type", type, name);
          if (old != null)
          {
            resources.removeChild(indexOf(resources, old));
          }
          MapElem resource = new MapElem().add("fileId", "resource" + ++_ids).add("name", name).add("type", type)
              .add("size", String.valueOf(content(path).length)).add("path", path);
          resources.add(resource);
          return new MapElem().add("fileId", resource.getChild("fileId")).add("name", name);
        }
        case "Remove":
        {
          Element resource = resource(resources, "fileId", params.getChild(1).getChild("fileId").stringValue(), null);
          if (resource != null)
          {
            _store.object("fileStore").getChild("files").removeChild(resource.getChild("path").stringValue());
            resources.removeChild(indexOf(resources, resource));
          }
          return NullElem.getInstance();
        }
      }
    }
    else if (method.equals("Control") && what.equals("Run"))
    {
      // Each entry puts one resource on the printer's disk or flash of the name of its "target".
      String taskId = params.getChild(1).getChild("taskId").stringValue();
      ListElem entries = (ListElem) params.getChild(1).getChild("printerSelection").getChild("typeData").getChild("devices");
      int done = 0;
      for (ElementIterator i = entries.iterator(); i.hasNext();)
      {
        Element entry = i.next();
        String device = entry.getChild("deviceName").stringValue();
        Element resource = resource(resources, "fileId", entry.getChild("fileId").stringValue(), null);
        String state = "ERROR";
        for (ElementIterator o = StandInStore.find(_store.object(device), "configuration.options.name").iterator(); o.hasNext() && resource != null; o.next())
        {
          String option = o.nextName();
          Element files = StandInStore.find(_store.object(device), "storageManagement.files." + option);
          if (option.equals(entry.getChild("target").stringValue()) && files != null && state.equals("ERROR"))
          {
            String path = resource.getChild("path").stringValue();
            MapElem file = new MapElem().add("fileName", path.substring(path.lastIndexOf('/') + 1))
                .add("fileSize", resource.getChild("size").stringValue()).add("isSystemFile", false);
            ((ListElem) files).add(file);
            free(device, option, file, -1);
            state = "SUCCESS";
          }
        }
        _store.fire("storageDownloaderService", "progress", new MapElem().add("taskId", taskId).add("targetId", progressTarget(device))
            .add("numberCompleted", ++done).add("numberOfTargets", entries.getNumChildren())
            .add("results", new MapElem().add("state", state)));
      }
      _store.fire("storageDownloaderService", "taskStatus", new ListElem().add("complete").add(taskId));
      return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the resource whose child key has the value (and, unless name is null, whose name is
   * name), or null
   */
  private static Element resource(ListElem resources, String key, String value, String name)
  {
    for (ElementIterator i = resources.iterator(); i.hasNext();)
    {
      Element resource = i.next();
      if (resource.getChild(key).stringValue().equals(value) && (name == null || resource.getChild("name").stringValue().equals(name)))
      {
        return resource;
      }
    }
    return null;
  }

  private static int indexOf(ListElem list, Element element)
  {
    for (int i = 0; i < list.getNumChildren(); i++)
    {
      if (list.getChild(i) == element)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sends the files of a download task to its devices, reporting each device as it is done and
   * then the task's end. A device keeps what it got in "downloadedFiles"; a solution file
   * installs its solution on a printer that has the framework instead.
   * @return the task's state
   */
  private Element download(MapElem task)
  {
    String taskId = task.getChild("taskId").stringValue();
    Element selection = task.getChild("printerSelection");
    Element typeData = selection.getChild("typeData");
    ListElem devices = new ListElem();
    if (selection.getChild("typeName").stringValue().equals("deviceIdList"))
    {
      devices = (ListElem) typeData.getChild("devices");
    }
    else
    {
      ListElem folders = typeData.hasChild("folders") ? (ListElem) typeData.getChild("folders")
          : new ListElem().add(_store.object("rules").getChild("GetFolders").stringValue());
      for (ElementIterator f = folders.iterator(); f.hasNext();)
      {
        for (ElementIterator d = _store.devices(f.next().stringValue()).iterator(); d.hasNext();)
        {
          String device = d.next().stringValue();
          if (!devices.hasChild(device))
          {
            devices.add(device);
          }
        }
      }
    }
    int done = 0;
    for (ElementIterator d = devices.iterator(); d.hasNext();)
    {
      String device = d.next().stringValue();
      MapElem object = _store.object(device);
      for (ElementIterator f = typeData.getChild("files").iterator(); f.hasNext();)
      {
        Element file = f.next();
        String path = file.getChild("name").stringValue();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith(SOLUTIONS) && object.hasChild("leap"))
        {
          install((ListElem) leapOf(device).getChild("applications"), name.substring(0, name.lastIndexOf('.')));
        }
        else
        {
          if (!object.hasChild("downloadedFiles"))
          {
            object.addChild("downloadedFiles", new ListElem());
          }
          ((ListElem) object.getChild("downloadedFiles")).add(new MapElem().add("name", name)
              .add("location", file.getChild("location")).add("method", file.getChild("method")));
        }
      }
      _store.fire("fileDownloadService", "progress", new MapElem().add("taskId", taskId).add("targetId", progressTarget(device))
          .add("numberCompleted", ++done).add("numberOfTargets", devices.getNumChildren())
          .add("results", new MapElem().add("state", "SUCCESS")));
    }
    _store.fire("fileDownloadService", "taskStatus", new ListElem().add("complete").add(taskId));
    return new MapElem().add("state", "SUCCESS");
  }

  /**
   * Installs, stopped, the solution that a solution file of the name "&lt;id&gt;-&lt;version&gt;"
   * holds, replacing an installed one of that id.
   */
  private static void install(ListElem applications, String solution)
  {
    int dash = solution.lastIndexOf('-');
    String id = dash == -1 ? solution : solution.substring(0, dash);
    for (int i = applications.getNumChildren() - 1; i >= 0; i--)
    {
      if (applications.getChild(i).getChild("id").stringValue().equals(id))
      {
        applications.removeChild(i);
      }
    }
    applications.add(new MapElem().add("id", id).add("name", id).add("version", dash == -1 ? "1.0" : solution.substring(dash + 1))
        .add("state", "stopped").add("description", "").add("vendorName", "").add("vendorEmail", "")
        .add("vendorWebsite", "").add("vendorPhone", "").add("vendorSupport", ""));
  }

  /**
   * @return the reply of the embedded solutions framework of the devices (leap) to a method
   */
  private Element leap(String method, ListElem params)
  {
    switch (method)
    {
      case "getLeapFrameworkVersion":
        return leapOf(params.getChild(0).stringValue()).getChild("frameworkVersion");
      case "getApplications":
        return new MapElem().add("data", leapOf(params.getChild(0).stringValue()).getChild("applications"));
      case "getDeviceIdInformation":
      {
        MapElem ids = new MapElem();
        for (ElementIterator i = params.getChild(0).iterator(); i.hasNext();)
        {
          String device = i.next().stringValue();
          ids.addChild(device, leapOf(device).getChild("hostId"));
        }
        return ids;
      }
      case "getAppFileNames":
      {
        ListElem names = new ListElem();
        for (ElementIterator i = _store.object("fileStore").getChild("files").iterator(); i.hasNext(); i.next())
        {
          if (i.nextName().startsWith(SOLUTIONS))
          {
            names.add(i.nextName().substring(SOLUTIONS.length()));
          }
        }
        return names;
      }
      case "getSettings":
      {
        // The manager is the last of the options (language and country come first from framework 2)
        ListElem options = (ListElem) params.getChild(1);
        Element manager = leapOf(params.getChild(0).stringValue()).getChild(options.getChild(options.getNumChildren() - 1).stringValue());
        MapElem settings = new MapElem();
        flatten(manager, "", settings);
        return new MapElem().add("data", settings);
      }
      case "setSettings":
      case "startLeapApp":
      case "stopLeapApp":
      case "unInstallLeapApp":
      {
        MapElem result = new MapElem();
        for (ElementIterator d = params.getChild(0).iterator(); d.hasNext();)
        {
          String device = d.next().stringValue();
          MapElem leap = leapOf(device);
          if (method.equals("setSettings"))
          {
            MapElem manager = (MapElem) leap.getChild(params.getChild(1).getChild(0).stringValue());
            for (ElementIterator i = params.getChild(1).getChild(1).iterator(); i.hasNext();)
            {
              String name = i.nextName();
              StandInStore.put(manager, name + ".userDefault", StandInStore.copy(i.next()));
            }
            result.addChild(device, new MapElem().add("data", new MapElem()));
            continue;
          }
          boolean done = false;
          ListElem applications = (ListElem) leap.getChild("applications");
          for (int i = 0; i < applications.getNumChildren() && !done; i++)
          {
            Element application = applications.getChild(i);
            if (application.getChild("id").stringValue().equals(params.getChild(1).stringValue()))
            {
              done = true;
              if (method.equals("unInstallLeapApp"))
              {
                applications.removeChild(i);
              }
              else
              {
                application.addChild("state", new StringElem(method.equals("startLeapApp") ? "running" : "stopped"));
              }
            }
          }
          result.addChild(device, new MapElem().add("data", new ListElem().add(done)));
        }
        return result;
      }
    }
    return null;
  }

  /**
   * @return the device that a download's progress names: for a printer the device it is reached
   * through (its print server), else the device itself
   */
  private String progressTarget(String device)
  {
    MapElem object = _store.object(device);
    String target = device;
    boolean printer = object.getChild("category").stringValue().equals("Printer");
    for (ElementIterator c = object.getChild("connectedDevices").iterator(); printer && c.hasNext();)
    {
      target = c.next().getChild("name").stringValue();
    }
    return target;
  }

  /**
   * @return the embedded solutions framework data of the device
   */
  private MapElem leapOf(String device)
  {
    Element leap = StandInStore.find(_store.object(device), "leap");
    if (leap == null)
    {
      throw new ObjectStoreException("No embedded solutions framework: " + device);
    }
    return (MapElem) leap;
  }

  /**
   * Adds the settings below node (maps that hold a userDefault or factoryDefault) to settings,
   * under their dotted names.
   */
  private static void flatten(Element node, String prefix, MapElem settings)
  {
    if (node.hasChild("userDefault") || node.hasChild("factoryDefault"))
    {
      settings.addChild(prefix, StandInStore.copy(node));
      return;
    }
    for (ElementIterator i = node.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      flatten(i.next(), prefix.length() > 0 ? prefix + "." + name : name, settings);
    }
  }

  /**
   * @return the reply of the server's embedded solutions (the descriptors it holds) to a method
   */
  private Element solutions(String method, ListElem params)
  {
    ListElem solutions = (ListElem) _store.object("embeddedSolutions").getChild("solutions");
    switch (method)
    {
      case "getInstalledSolutions":
      case "getInstalledSolutionInfo":
      {
        ListElem list = new ListElem();
        for (ElementIterator i = solutions.iterator(); i.hasNext();)
        {
          Element solution = i.next();
          list.add(method.equals("getInstalledSolutions")
              ? new MapElem().add("id", solution.getChild("referenceID")).add("name", solution.getChild("name"))
                  .add("version", solution.getChild("version"))
              : StandInStore.copy(solution));
        }
        return list;
      }
      case "getAllSolutionSettings":
        return new ListElem();
      case "getSolutionSpecificSettings":
        return new MapElem();
      case "installSolution":
      {
        // A descriptor is <solution id="..." version="..." name="..."><description>...</description></solution>.
        org.w3c.dom.Element root;
        try
        {
          root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
              .parse(new org.xml.sax.InputSource(new java.io.StringReader(params.getChild(0).stringValue()))).getDocumentElement();
        }
        catch (Exception e)
        {
          return new StringElem("INVALID_FILE");
        }
        if (!root.getTagName().equals("solution") || root.getAttribute("id").length() == 0 || root.getAttribute("version").length() == 0)
        {
          return new StringElem("INVALID_FILE");
        }
        for (ElementIterator i = solutions.iterator(); i.hasNext();)
        {
          Element solution = i.next();
          if (solution.getChild("referenceID").stringValue().equals(root.getAttribute("id"))
              && solution.getChild("version").stringValue().equals(root.getAttribute("version")))
          {
            return new StringElem("ALREADY_INSTALLED");
          }
        }
        solutions.add(new MapElem().add("referenceID", root.getAttribute("id")).add("name", root.getAttribute("name"))
            .add("version", root.getAttribute("version")).add("date", String.valueOf(System.currentTimeMillis()))
            .add("userId", params.getChild(1).stringValue())
            .add("description", root.getElementsByTagName("description").getLength() > 0
                ? root.getElementsByTagName("description").item(0).getTextContent() : ""));
        return new StringElem("SUCCESS");
      }
      case "unInstallSolution":
        for (int i = solutions.getNumChildren() - 1; i >= 0; i--)
        {
          if (solutions.getChild(i).getChild("referenceID").stringValue().equals(params.getChild(0).stringValue())
              && solutions.getChild(i).getChild("version").stringValue().equals(params.getChild(1).stringValue()))
          {
            solutions.removeChild(i);
          }
        }
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the reply of the DevicePolicy service to an operation
   */
  private Element policy(StandInSession session, String operation, ListElem args)
  {
    String what = args.getChild(0).stringValue();
    MapElem policies = (MapElem) _store.object(POLICIES).getChild("policies");
    if (operation.equals("Configure"))
    {
      switch (what)
      {
        case "List":
        {
          MapElem list = new MapElem();
          for (ElementIterator i = policies.iterator(); i.hasNext();)
          {
            String id = i.nextName();
            MapElem entry = (MapElem) StandInStore.copy(i.next());
            entry.removeChild("settings");
            list.addChild(id, entry);
          }
          return list;
        }
        case "Get":
          return policy(args.getChild(1).getChild("name").stringValue());
        case "Set":
        {
          Element data = StandInStore.copy(args.getChild(1).getChild("data"));
          data.addChild("policyName", args.getChild(1).getChild("name"));
          return new StringElem(save(session, data.hasChild("policyId") ? data.getChild("policyId").stringValue() : null, data));
        }
        case "Remove":
        {
          String id = args.getChild(1).getChild("name").stringValue();
          MapElem entry = summary(policy(id));
          policies.removeChild(id);
          _store.fire(POLICIES, "change", new ListElem().add("Removed").add(id).add(entry));
          return NullElem.getInstance();
        }
        case "GetSettingInfoByType":
          return settingInfo(session, args.getChild(1).getChild(0).stringValue());
      }
    }
    else if (operation.equals("Control"))
    {
      ListElem run = (ListElem) args.getChild(1);
      MapElem data = (MapElem) run.getChild(1);
      ListElem devices = (ListElem) data.getChild("printerSelection").getChild("typeData");
      if (run.getChild(0).stringValue().equals("GeneratePolicy"))
      {
        return new MapElem().add("policyType", data.getChild("policyType"))
            .add("settings", current(session, devices.getChild(0).stringValue()));
      }
      String taskId = data.getChild("taskId").stringValue();
      MapElem policy = policy(data.getChild("policyId").stringValue());
      MapElem userData = summary(policy);
      _store.fire(POLICIES, "taskStatus", new ListElem().add("running").add(taskId).add(userData));
      int done = 0;
      for (ElementIterator i = devices.iterator(); i.hasNext();)
      {
        String device = i.next().stringValue();
        MapElem results;
        if (run.getChild(0).stringValue().equals("ApplyPolicy"))
        {
          apply(session, device, (MapElem) policy.getChild("settings"));
          results = new MapElem().add("state", "SUCCESS").add("results", new MapElem());
        }
        else
        {
          results = new MapElem().add("comparisonReport", compare(session, device, (MapElem) policy.getChild("settings")));
        }
        _store.fire(POLICIES, "progress", new MapElem().add("taskId", taskId).add("targetId", device)
            .add("numberCompleted", ++done).add("numberOfTargets", devices.getNumChildren())
            .add("userData", userData).add("results", results));
      }
      _store.fire(POLICIES, "taskStatus", new ListElem().add("complete").add(taskId).add(userData));
      return NullElem.getInstance();
    }
    else if (operation.equals("Status") && what.equals("getTasks"))
    {
      // Tasks finish within their Run, so none is ever running.
      return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the stored policy of the id
   */
  private MapElem policy(String id)
  {
    Element policy = StandInStore.find(_store.object(POLICIES), "policies." + id);
    if (policy == null)
    {
      throw new core.NoSuchElementException("No such policy: " + id);
    }
    return (MapElem) policy;
  }

  /**
   * Stores the policy under its id (a new id when id is null) and reports it saved.
   * @return the id
   */
  private String save(StandInSession session, String id, Element data)
  {
    if (id == null)
    {
      id = "policy" + ++_ids;
    }
    MapElem policy = (MapElem) StandInStore.copy(data);
    policy.add("policyId", id);
    ((MapElem) _store.object(POLICIES).getChild("policies")).addChild(id, policy);
    _store.fire(POLICIES, "change", new ListElem().add("Saved").add(id).add(summary(policy)));
    return id;
  }

  /**
   * @return the policy's id, name, type and description
   */
  private static MapElem summary(MapElem policy)
  {
    return new MapElem().add("policyId", policy.getChild("policyId")).add("policyName", policy.getChild("policyName"))
        .add("policyType", policy.getChild("policyType")).add("policyDescription", policy.getChild("policyDescription"));
  }

  /**
   * @return the information of the settings a policy of the type can hold, by the first part of
   * their names and then the rest of the name as one key ("tcpip" then "portAccess.port9100"), as
   * CheckPolicyConformance looks them up: the settings of the devices of that category, as the
   * settingManager gives them, without a current value
   */
  private MapElem settingInfo(StandInSession session, String type)
  {
    MapElem info = new MapElem();
    for (Iterator d = _store._objects.keySet().iterator(); d.hasNext();)
    {
      String device = (String) d.next();
      if (device.startsWith("deviceFactory.devices.") && device.indexOf('.', 22) == -1
          && type.equals(StandInStore.string(_store.object(device), "category")))
      {
        for (ElementIterator i = variables(session, device).iterator(); i.hasNext();)
        {
          String name = i.nextName();
          MapElem setting = (MapElem) i.next();
          setting.removeChild("current");
          String group = name.substring(0, name.indexOf('.'));
          if (!info.hasChild(group))
          {
            info.addChild(group, new MapElem());
          }
          if (!info.getChild(group).hasChild(name.substring(group.length() + 1)))
          {
            info.getChild(group).addChild(name.substring(group.length() + 1), setting);
          }
        }
      }
    }
    return info;
  }

  /**
   * @return the device's settings with their current values, by setting name: the value itself,
   * or for a choice the value of the current choice
   */
  private MapElem current(StandInSession session, String device)
  {
    MapElem current = new MapElem();
    for (ElementIterator i = variables(session, device).iterator(); i.hasNext();)
    {
      String name = i.nextName();
      Element setting = i.next();
      String value = setting.getChild("current").stringValue();
      current.addChild(name, setting.hasChild(value + ".value") ? setting.getChild(value + ".value") : setting.getChild("current"));
    }
    return current;
  }

  /**
   * @return the settingManager's information of each setting the device has, by name
   */
  private MapElem variables(StandInSession session, String device)
  {
    ListElem names = new ListElem();
    names(StandInStore.find(_store.object(device), "variables"), "", names);
    MapElem spec = new MapElem().add("typeName", "deviceIdList").add("typeData", new ListElem().add(device));
    return (MapElem) _store.method(session, "settingManager", "GetSettingInfo", new ListElem().add(spec).add(names));
  }

  /**
   * Adds the dotted names of the settings below node (maps that hold a current value or
   * variableInformation) to names.
   */
  private static void names(Element node, String prefix, ListElem names)
  {
    if (node == null)
    {
      return;
    }
    if (node.hasChild("current") || node.hasChild("variableInformation"))
    {
      names.add(prefix);
      return;
    }
    for (ElementIterator i = node.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      names(i.next(), prefix.length() > 0 ? prefix + "." + name : name, names);
    }
  }

  /**
   * Sets the policy's settings on the device through the settingManager.
   */
  private void apply(StandInSession session, String device, MapElem settings)
  {
    ListElem values = new ListElem();
    for (ElementIterator i = settings.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      values.add(new MapElem().add("setting", name).add("value", i.next()));
    }
    MapElem spec = new MapElem().add("typeName", "deviceIdList").add("typeData", new ListElem().add(device));
    _store.method(session, "settingManager", "SetSetting", new ListElem().add("policy").add(spec).add(values).add(NullElem.getInstance()));
  }

  /**
   * @return the comparison of the policy's settings with the device's: MismatchedValues (name
   * to deviceValue and policyValue) and SettingsNotFound (names the device does not have)
   */
  private MapElem compare(StandInSession session, String device, MapElem settings)
  {
    MapElem current = current(session, device);
    MapElem mismatched = new MapElem();
    MapElem notFound = new MapElem();
    for (ElementIterator i = settings.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      Element value = i.next();
      if (!current.hasChild(name))
      {
        notFound.add(name, "");
      }
      else if (!current.getChild(name).stringValue().equals(value.stringValue()))
      {
        mismatched.add(name, new MapElem().add("deviceValue", current.getChild(name).stringValue())
            .add("policyValue", value.stringValue()));
      }
    }
    return new MapElem().add("MismatchedValues", mismatched).add("SettingsNotFound", notFound);
  }

  /**
   * @return the reply of the Windows print queue management to a method, or null for one it
   * answers from the data (getMVPServerOS)
   */
  private Element printQueues(String method, ListElem params)
  {
    MapElem computers = (MapElem) _store.object("winPrintQueueMgmt").getChild("computers");
    switch (method)
    {
      case "getAllDomains":
      {
        ListElem domains = new ListElem();
        for (ElementIterator i = computers.iterator(); i.hasNext();)
        {
          String domain = i.next().getChild("domain").stringValue();
          if (!contains(domains, domain))
          {
            domains.add(domain);
          }
        }
        return domains;
      }
      case "getAllServers":
      {
        ListElem servers = new ListElem();
        for (ElementIterator i = computers.iterator(); i.hasNext();)
        {
          String name = i.nextName();
          if (i.next().getChild("domain").stringValue().equals(params.getChild(0).stringValue()))
          {
            java.util.HashMap server = new java.util.HashMap();
            server.put("server", name);
            servers.add(new ObjectElem(server));
          }
        }
        return servers;
      }
      case "authenticateUser":
        return new ObjectElem(Boolean.valueOf(authorized(computers, params.getChild(0).stringValue(),
            params.getChild(1).stringValue(), params.getChild(2).stringValue())));
      case "computerInfo":
      {
        java.util.HashMap info = new java.util.HashMap();
        info.put("versionMajor", computer(computers, params.getChild(0).stringValue()).getChild("versionMajor").stringValue());
        return new ObjectElem(info);
      }
      case "terminateConnection":
        return NullElem.getInstance();
      case "getAllPortMonitors":
      case "getAllPrinterDrivers":
        return StandInStore.copy(computer(computers, params.getChild(0).stringValue())
            .getChild(method.equals("getAllPortMonitors") ? "portMonitors" : "printerDrivers"));
      case "getAllPrinters":
      {
        ListElem printers = new ListElem();
        for (ElementIterator i = computer(computers, params.getChild(0).stringValue()).getChild("printers").iterator(); i.hasNext();)
        {
          java.util.HashMap printer = new java.util.HashMap();
          for (ElementIterator j = i.next().iterator(); j.hasNext();)
          {
            String name = j.nextName();
            printer.put(name, j.next().stringValue());
          }
          printers.add(new ObjectElem(printer));
        }
        return printers;
      }
      case "createPrinters":
      case "removePrinters":
        // Each request is a map of the server, its administrator's account and the queue.
        for (Iterator i = ((java.util.List) params.getChild(0).objectValue()).iterator(); i.hasNext();)
        {
          java.util.Map request = (java.util.Map) i.next();
          String server = (String) request.get("server");
          Object password = request.get("password");
          if (!authorized(computers, server, (String) request.get("userID"),
              password instanceof Element ? ((Element) password).stringValue() : String.valueOf(password)))
          {
            continue;
          }
          ListElem printers = (ListElem) computer(computers, server).getChild("printers");
          String name = (String) request.get("printerName");
          for (int j = printers.getNumChildren() - 1; j >= 0; j--)
          {
            if (printers.getChild(j).getChild("printerName").stringValue().equalsIgnoreCase(name))
            {
              printers.removeChild(j);
            }
          }
          if (method.equals("createPrinters"))
          {
            printers.add(new MapElem().add("printerName", name).add("shareName", (String) request.get("shareName"))
                .add("portName", (String) request.get("portName"))
                .add("driverName", request.get("printerDriver") != null ? (String) request.get("printerDriver") : (String) request.get("printerModel"))
                .add("published", (String) request.get("published")));
          }
        }
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the computer of the name (upper case, with backslashes before it or not)
   */
  private static Element computer(MapElem computers, String name)
  {
    if (!computers.hasChild(name.replaceFirst("^\\\\+", "").toUpperCase()))
    {
      throw new ObjectStoreException("No such computer: " + name);
    }
    return computers.getChild(name.replaceFirst("^\\\\+", "").toUpperCase());
  }

  /**
   * @return whether the computer of the name is known and takes the account
   */
  private static boolean authorized(MapElem computers, String name, String userID, String password)
  {
    String key = name.replaceFirst("^\\\\+", "").toUpperCase();
    if (!computers.hasChild(key))
    {
      return false;
    }
    Element computer = computers.getChild(key);
    return computer.getChild("userID").stringValue().equalsIgnoreCase(userID)
        && computer.getChild("password").stringValue().equals(password);
  }

  private static boolean contains(ListElem list, String text)
  {
    for (ElementIterator i = list.iterator(); i.hasNext();)
    {
      if (i.next().stringValue().equals(text))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the element in the tag form of an exported policy, on one line
   */
  private static String text(Element element)
  {
    String type = element.getClass().getName().substring("core.".length());
    if (element instanceof MapElem)
    {
      StringBuffer text = new StringBuffer("<MapElem>");
      for (ElementIterator i = element.iterator(); i.hasNext();)
      {
        text.append("<child name=\"" + escape(i.nextName()) + "\">" + text(i.next()) + "</child>");
      }
      return text.append("</MapElem>").toString();
    }
    if (element instanceof NullElem)
    {
      return "<NullElem/>";
    }
    return "<" + type + ">" + escape(element.stringValue()) + "</" + type + ">";
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
