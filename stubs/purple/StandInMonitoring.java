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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The rules and methods of watching devices and reporting: status, supplies, picture, operator
 * panel, statistics, exports. Their state is kept in the device objects ("remoteOpPanel" with
 * panelData and isLocked, "configuration" with the page counts) and in the objects of the
 * services ("statisticsService", "printerInventoryService", ...).
 */
class StandInMonitoring extends StandInArea
{
  /** Prefix of every device object name. */
  private static final String DEVICES = "deviceFactory.devices.";

  /** The menus that a printer's operator panel steps through, as its display names them. */
  private static final Vector MENUS = new Vector(Arrays.asList(new String[] { "Paper Menu", "Finishing Menu",
      "Utilities Menu", "Job Menu", "Quality Menu", "Setup Menu" }));

  /** The services of this area, by the names CallService takes. */
  private static final Vector SERVICES = new Vector(Arrays.asList(new String[] { "Statistics",
      "PrinterInventory", "JobAccounting", "JobAccountingFromDisk", "DeviceStatus", "VariableChange" }));

  private int _tasks;

  /**
   * A device's picture images are named in the data file by the class-path resource that holds
   * them ("graphics.ImageIds.&lt;image&gt; = /graphics/..."); the devices send their bytes.
   */
  StandInMonitoring(StandInStore store)
  {
    super(store);
    for (Iterator i = _store._objects.values().iterator(); i.hasNext();)
    {
      Element images = StandInStore.find((Element) i.next(), "graphics.ImageIds");
      for (ElementIterator j = images == null ? new ListElem().iterator() : images.iterator(); j.hasNext();)
      {
        String name = j.nextName();
        images.addChild(name, new ObjectElem(bytes(j.next().stringValue())));
      }
    }
  }

  /**
   * The services that collect from the devices and export to databases: each keeps its settings
   * under "configuration.&lt;name&gt;" in its object (see serviceManager.GetServiceReference), and
   * Run completes at once.
   */
  Element rule(StandInSession session, String rule, ListElem params)
  {
    if (!rule.equals("CallService") || !SERVICES.contains(params.getChild(0).stringValue()))
    {
      return null;
    }
    String service = params.getChild(0).stringValue();
    String objName = Character.toLowerCase(service.charAt(0)) + service.substring(1) + "Service";
    MapElem object = _store.object(objName);
    ListElem args = (ListElem) params.getChild(2);
    Element arg = args.hasChild(1) ? args.getChild(1) : new MapElem();
    switch (params.getChild(1).stringValue() + " " + args.getChild(0).stringValue())
    {
      case "Configure Get":
      {
        Element value = StandInStore.find(object, "configuration." + arg.getChild("name").stringValue());
        if (value == null)
        {
          throw new ObjectStoreException("NotConfigured: " + arg.getChild("name").stringValue());
        }
        return value;
      }
      case "Configure Set":
        StandInStore.put(object, "configuration." + arg.getChild("name").stringValue(),
            StandInStore.copy(arg.getChild("data")));
        return NullElem.getInstance();
      case "Configure Test":
      {
        // The statistics archive: whether it holds records. A database: whether it is named,
        // by its address or its directory.
        if (!args.hasChild(1))
        {
          return BooleanElem.valueOf(object.getChild("numberOfRecords").intValue() > 0);
        }
        Element writer = arg.getChild("data").getChild("writerParams");
        boolean named = writer.hasChild("url") && writer.getChild("url").stringValue().trim().length() > 0
            || writer.hasChild("directory") && writer.getChild("directory").stringValue().trim().length() > 0;
        return new MapElem().add("state", named ? "SUCCESS" : "ERROR");
      }
      case "Configure Is Active":
      {
        // The devices of the stored printer selection, or all.
        MapElem active = new MapElem();
        Element selection = StandInStore.find(object, "configuration.printerSelection");
        String type = selection == null ? "none" : selection.getChild("typeName").stringValue();
        if (type.equals("all"))
        {
          active.add("all", true);
        }
        for (ElementIterator i = type.endsWith("List") ? selection.getChild("typeData").iterator()
            : new ListElem().iterator(); i.hasNext();)
        {
          active.add(i.next().stringValue(), "true");
        }
        return active;
      }
      case "Configure Purge":
        object.add("numberOfRecords", 0);
        _store.fire(objName, "archiveChanged", new MapElem().add("numberOfRecords", 0));
        return NullElem.getInstance();
      case "Configure View":
        return new MapElem().add("numberOfRecords", object.getChild("numberOfRecords").intValue())
            .add("compressedSize", 200 * object.getChild("numberOfRecords").intValue());
      case "Control Run":
      {
        // Statistics: ["Collect", data] adds a record for each printer, ["Email", data] mails
        // the archive. The inventory: [data] counts its runs and exports the printers.
        Element run = arg instanceof ListElem ? arg.getChild(1) : arg;
        String taskId = run.getChild("taskId").stringValue();
        Element reply = NullElem.getInstance();
        if (arg instanceof ListElem && arg.getChild(0).stringValue().equals("Collect"))
        {
          Element selection = run.getChild("printerSelection");
          int printers = selection.getChild("typeName").stringValue().equals("all")
              ? _store.devices(_store.object("rules").getChild("GetFolders").stringValue()).getNumChildren()
              : selection.getChild("typeData").getNumChildren();
          object.add("numberOfRecords", object.getChild("numberOfRecords").intValue() + printers);
          _store.fire(objName, "archiveChanged", new MapElem().add("numberOfRecords",
              object.getChild("numberOfRecords").intValue()));
        }
        else if (arg instanceof ListElem)
        {
          object.add("emailsSent", object.getChild("emailsSent").intValue() + 1);
          reply = new MapElem().add("state", "SUCCESS");
        }
        else
        {
          object.add("runs", object.getChild("runs").intValue() + 1);
          inventory(object, run.getChild("printerSelection"));
        }
        _store.fire(objName, "taskStatus", new ListElem().add("complete").add(taskId));
        return reply;
      }
    }
    return null;
  }

  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    if (objName.endsWith("Service") && SERVICES.contains(Character.toUpperCase(objName.charAt(0))
        + objName.substring(1, objName.length() - "Service".length())))
    {
      switch (method)
      {
        case "GetUniqueId":
          return new StringElem(objName + "Task" + ++_tasks);
        case "Control":
          // Stop: the tasks have completed already.
          return NullElem.getInstance();
      }
    }
    if (!objName.startsWith(DEVICES))
    {
      return null;
    }
    String device = objName.substring(0, objName.indexOf('.', DEVICES.length()) == -1 ? objName.length()
        : objName.indexOf('.', DEVICES.length()));
    MapElem object = _store.object(objName);
    switch (objName.substring(device.length()) + "." + method)
    {
      case ".remoteOpPanel.pushButton":
      {
        // Go readies the printer and Stop takes it off line; the menu and arrow buttons step
        // through the device's menus on the second line, and Return leaves them. Other buttons
        // leave the display as it is. The panel shows the change at once.
        String button = params.getChild(0).stringValue();
        ListElem lines = (ListElem) object.getChild("panelData").getChild("lines");
        int menu = MENUS.indexOf(lines.getChild(1).stringValue());
        int step = button.matches("(?i)menu|menuright|menuplus|right|down") ? 1
            : button.matches("(?i)menuleft|menuminus|left|up") ? -1 : 0;
        lines.setChild(0, new StringElem(button.equals("Stop") ? "Not Ready" : button.equals("Go") ? "Ready"
            : lines.getChild(0).stringValue()));
        lines.setChild(1, new StringElem(button.matches("(?i)stop|go|return") ? "" : step == 0
            ? lines.getChild(1).stringValue()
            : (String) MENUS.get((Math.max(menu, step > 0 ? -1 : 0) + step + MENUS.size()) % MENUS.size())));
        _store.fire(device, "panelData", object.getChild("panelData"));
        return NullElem.getInstance();
      }
      case ".remoteOpPanel.setLock":
        object.addChild("isLocked", StandInStore.copy(params.getChild(0)));
        return NullElem.getInstance();
      case ".configuration.resetUserPageCount":
        StandInStore.put(object, "pageCounts.user", new IntegerElem(0));
        return NullElem.getInstance();
      case ".configuration.getEdiagsReport":
      {
        // The device's report of the kind its page (params: device, page, Summary or Extended)
        // names: the configuration and menus pages are HTML tables, the event log and the MPS
        // page XML, with a row for each value of the device's data, named in words. A summary
        // has fewer rows: the event log's three newest entries, and the first rows of the rest.
        String page = params.getChild(1).stringValue();
        boolean all = params.getChild(2).stringValue().equals("Extended");
        boolean xml = page.startsWith("EventLog") || page.startsWith("MPSPage");
        MapElem printer = _store.object(device);
        String report = "";
        if (page.startsWith("MenusPage"))
        {
          Element trays = StandInStore.find(printer, "configuration.inputs.name");
          for (ElementIterator i = trays == null ? new MapElem().iterator() : trays.iterator(); i.hasNext();)
          {
            String tray = i.nextName();
            String[] names = { tray + " paper size", "formSize", tray + " paper type", "formType",
                tray + " feed", "feedType", tray + " capacity", "capacity" };
            report += rows(xml, all, i.next(), names, 4);
          }
        }
        else
        {
          report = rows(xml, all, printer, new String[] { "Model", "configuration.summary.modelName",
              "Serial number", "configuration.summary.serialNumber", "Total pages",
              "configuration.pageCounts.total", "User pages", "configuration.pageCounts.user", "Property tag",
              "configuration.summary.propertyTag", "Base code level", "configuration.codeLevels.base" }, 6);
        }
        if (page.startsWith("EventLog"))
        {
          Element log = StandInStore.find(printer, "configuration.eventLog");
          int count = log == null ? 0 : log.getNumChildren();
          for (int i = all ? 0 : Math.max(0, count - 3); i < count; i++)
          {
            report += "<Event>" + rows(xml, all, log.getChild(i), new String[] { "Date", "date", "Message",
                "message", "Location", "location", "Page count", "pageCount" }, 4) + "</Event>";
          }
        }
        if (page.startsWith("MPSPage"))
        {
          Element supplies = StandInStore.find(printer, "configuration.supplies.id");
          for (ElementIterator i = supplies == null ? new MapElem().iterator() : supplies.iterator(); i.hasNext();)
          {
            String id = i.nextName();
            i.next();
            String[] names = { "Name", "configuration.supplies.id." + id + ".name", "Level",
                "status.supplyStatus." + id + ".percentFull" };
            report += "<Supply>" + rows(xml, true, printer, names, 0) + "</Supply>";
          }
        }
        String kind = page.indexOf('.') == -1 ? page : page.substring(0, page.indexOf('.'));
        return new MapElem().add("data", xml ? "<" + kind + ">" + report + "</" + kind + ">"
            : "<html><body><TABLE>" + report + "</TABLE></body></html>")
            .add("filename", device.substring(DEVICES.length()) + (xml ? ".xml" : ".html"));
      }
      case ".configuration.colorSamples":
        object.addChild("colorSamplesPrinted", StandInStore.copy(params.getChild(0)));
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * @return the rows of a report, HTML table rows or XML elements (the name's words run together),
   * from the names and data paths in pairs: all of them, or the first of them for a summary
   */
  private static String rows(boolean xml, boolean all, Element data, String[] rows, int summary)
  {
    String text = "";
    for (int i = 0; i < (all ? rows.length : Math.min(summary, rows.length)); i += 2)
    {
      Element value = StandInStore.find(data, rows[i + 1]);
      String shown = value == null ? "" : value.stringValue().replace("&", "&amp;").replace("<", "&lt;");
      String tag = "";
      for (StringTokenizer words = new StringTokenizer(rows[i]); words.hasMoreTokens();)
      {
        String word = words.nextToken();
        tag += Character.toUpperCase(word.charAt(0)) + word.substring(1);
      }
      text += xml ? "<" + tag + ">" + shown + "</" + tag + ">"
          : "<TR><td>" + rows[i] + "</td><td>" + shown + "</td></TR>";
    }
    return text;
  }

  /**
   * The inventory's export through its Text files writer (csvWriter): a line for each chosen
   * printer (name, address, model, serial number) in printerInventory.csv of the writer's directory.
   */
  private void inventory(MapElem service, Element selection)
  {
    Element writer = StandInStore.find(service, "configuration.writerData");
    if (writer == null || !StandInStore.string((MapElem) writer, "writerName").equals("csvWriter"))
    {
      return;
    }
    String type = selection.getChild("typeName").stringValue();
    ListElem devices = type.equals("all")
        ? _store.devices(_store.object("rules").getChild("GetFolders").stringValue()) : new ListElem();
    // a list of devices, or of folders whose devices are chosen
    Element chosen = type.equals("all") ? new ListElem() : selection.getChild("typeData");
    for (ElementIterator i = chosen.iterator(); i.hasNext();)
    {
      String name = i.next().stringValue();
      ListElem folder = type.equals("folderList") ? _store.devices(name) : new ListElem().add(name);
      for (ElementIterator j = folder.iterator(); j.hasNext();)
      {
        devices.add(j.next().stringValue());
      }
    }
    String text = "Name,Address,Model,Serial number\n";
    for (ElementIterator i = devices.iterator(); i.hasNext();)
    {
      MapElem device = _store.object(i.next().stringValue());
      String[] columns = { "getName", "getAddresses.0.ipAddress", "configuration.summary.modelName",
          "configuration.summary.serialNumber" };
      for (int c = 0; c < columns.length; c++)
      {
        Element value = StandInStore.find(device, columns[c]);
        text += (c > 0 ? "," : "") + (value == null ? "" : value.stringValue());
      }
      text += "\n";
    }
    try
    {
      Files.write(new File(writer.getChild("writerParams").getChild("directory").stringValue(),
          "printerInventory.csv").toPath(), text.getBytes("UTF-8"));
    }
    catch (IOException e)
    {
      throw new ObjectStoreException("Cannot write the inventory: " + e);
    }
  }

  /**
   * @return the bytes of the class-path resource
   */
  private static byte[] bytes(String resource)
  {
    try
    {
      InputStream in = StandInMonitoring.class.getResourceAsStream(resource);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read())
      {
        bytes.write(b);
      }
      in.close();
      return bytes.toByteArray();
    }
    catch (Exception e)
    {
      throw new ObjectStoreException("No picture image " + resource + ": " + e);
    }
  }
}
