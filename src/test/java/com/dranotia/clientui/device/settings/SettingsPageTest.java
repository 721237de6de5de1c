/*
 * Tests the printer and print server settings pages and three table settings, and holds helpers
 * that DeviceFeaturesTest imports. The table tests open a single setting table in an MVDialog
 * through showTable. It builds a one-row config resource for the print server target and requests
 * the table's visual proxy on a given conduit. Tests wrap the main window's conduit, read from
 * MVPanel's private _conduit by reflection. The wrapper either fails GetSettingInfo or supplies a
 * scripted hours-of-operation setting and records the operation of each SetSetting. The lookup
 * helpers search the component tree for showing text fields and combo boxes and are polled through
 * waitFor until they return non-null.
 */
package com.dranotia.clientui.device.settings;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.MarkVisionPanel;
import com.dranotia.util.ConfigResource;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The settings pages of the Settings menu: the printer page (object store and settingManager
 * rows, a trays table) and the tabbed print server page, against the seeded devices.
 */
public class SettingsPageTest
{
  @Test
  public void printerPageAppliesBothKindsOfSettingsRefusesABadNameAndShowsTheChangeWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office");
    launch("PrinterSettings");
    JTextField contact = textField(frame, "Front desk");
    JTextField display = textField(frame, "Office printer");
    // The trays table is read from the device and must list Tray 2.
    waitFor(cell(frame, "Tray 2"));
    // the trays' capacity, read from the device object
    waitFor(cell(frame, "550"));

    // the settingManager's pattern for the display name refuses "!": Apply stays off
    type(display, "Lobby!");
    // Apply is read right after typing, so the refusal must turn it off at once.
    assertFalse(button(frame, "Apply").isEnabled());
    type(display, "Lobby printer");
    type(contact, "Lobby");
    // With both names valid, Apply turns on.
    assertTrue(button(frame, "Apply").isEnabled());
    click(button(frame, "Apply"));
    waitFor(statusShows(frame, "Finished applying settings changes"));

    launch("HomeTask");
    launch("PrinterSettings");
    // Both changed values, one of each kind, must show on the relaunched page.
    textField(frame, "Lobby");
    textField(frame, "Lobby printer");
  }

  @Test
  public void printServerTabbedPageUndoRestoresTheStoredValue() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("PrintServerSettings");
    type(textField(frame, "Network desk"), "Spare desk");
    // Undo puts back the stored value, so the field is found again by its original text.
    click(button(frame, "Undo"));
    textField(frame, "Network desk");
  }

  @Test
  public void printServerPortsExportHoldsEachPortsMode() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("PrintServerSettings");
    // Several tabbed panes may show; the one with a Ports tab is picked.
    final JTabbedPane tabs = (JTabbedPane) waitFor(new Callable()
    {
      public Object call()
      {
        java.util.List panes = all(frame, JTabbedPane.class);
        for (int i = 0; i < panes.size(); i++)
        {
          if (((JTabbedPane) panes.get(i)).indexOfTab("Ports") >= 0)
          {
            return panes.get(i);
          }
        }
        return null;
      }
    });
    // The tab is selected on the event thread, and the call waits until the selection is done.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        tabs.setSelectedIndex(tabs.indexOfTab("Ports"));
      }
    });
    waitFor(cell(tabs, "Port 2"));
    File exported = File.createTempFile("ports", ".csv");
    // The temporary file is deleted, so it only exists again once the export writes it.
    exported.delete();
    // no mode was touched: each exports its text
    press(enabled(tabs, "Export..."));
    choose(exported);
    waitFor(written(exported));
    String text = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
    // The file text is passed as the assertion message, so a failure shows what was written.
    assertTrue(text, text.indexOf("Port 1,Raw") >= 0 && text.indexOf("Port 2,LPD") >= 0);
  }

  @Test
  public void faxPageAppliesOnlyTheStationNameShownAfterTheModeIsChangedAndBack() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("Fax");
    type(textField(frame, "Office fax"), "Front fax");
    JComboBox mode = (JComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        return comboShowing(frame, "Analog");
      }
    });
    // The typed Front fax is lost when the mode switches to the second item and back to the first.
    pick(mode, mode.getItemAt(1));
    pick(mode, mode.getItemAt(0));
    // the analog panel is built again and shows the stored name, which is what Apply keeps
    textField(frame, "Office fax");
    click(enabled(frame, "Apply"));
    waitFor(statusShows(frame, "Finished applying fax changes"));

    launch("HomeTask");
    launch("Fax");
    textField(frame, "Office fax");
  }

  @Test
  public void destinationTableShowsTheErrorWhenTheSettingCannotBeRead() throws Exception
  {
    // Each table test differs only in the proxy class and the setting it reads.
    showsTheErrorWhenTheSettingCannotBeRead("DestinationSettingsTable", "PrintServer.mfp.destinations.fax");
  }

  @Test
  public void internalAccountTableShowsTheErrorWhenTheSettingCannotBeRead() throws Exception
  {
    showsTheErrorWhenTheSettingCannotBeRead("DestinationSettingsTableForIAM", "PrintServer.mfp.destinations.internalaccount");
  }

  @Test
  public void hoursOfOperationTableShowsTheErrorWhenTheSettingCannotBeRead() throws Exception
  {
    showsTheErrorWhenTheSettingCannotBeRead("HoursOfOperationSettingsTable", "PrintServer.network.hoursOfOperation");
  }

  /**
   * A changed entry of the hours of operation is sent by the Apply that follows the change only:
   * a second Apply sends nothing.
   */
  @Test
  public void hoursOfOperationChangeIsSentByOneApplyOnly() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    // Collects the operation of each SetSetting call, in call order.
    final java.util.List sent = new java.util.Vector();
    OutputConduit conduit = new OutputConduitAdapter(conduit())
    {
      public Element callMethod(String name, String method, ListElem params) throws MethodException
      {
        if (method.equals("GetSettingInfo"))
        {
          // one entry: Monday at 8:00, power saver mode
          MapElem day = field("days", "Sunday", "Monday");
          MapElem hour = field("hour", "0:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00");
          MapElem action = field("type", "Wake device", "Power saver mode");
          // The id column is a plain string of at most 16 characters, and primaryKey 0 makes it,
          // the first of the fields, the key column.
          MapElem id = new MapElem().add("title", "id").add("variableInformation",
              new MapElem().add("commandType", "String").add("variableFlags.readOnly", "No").add("maxLength", 16));
          // The single current row has days 1, hour 8 and type 1, which read Monday, 8:00 and
          // Power saver mode through the fields above.
          return new MapElem().add("network.hoursOfOperation", new MapElem()
              .add("current", new ListElem().add(new MapElem().add("id", "1:08:00:1").add("days", "1").add("hour", "8").add("type", "1")))
              .add("variableInformation", new MapElem().add("fields", new ListElem().add(id).add(day).add(hour).add(action))
                  .add("primaryKey", 0).add("supportedOperations", new ListElem().add("add").add("modify").add("remove").add("removeAll"))));
        }
        if (method.equals("SetSetting"))
        {
          // The operation is read from the first child of the third parameter.
          sent.add(params.getChild(2).getChild(0).getChild("operation").stringValue());
        }
        return super.callMethod(name, method, params);
      }
    };
    Window dialog = showTable(frame, conduit, "HoursOfOperationSettingsTable", "PrintServer.network.hoursOfOperation");
    final JTable table = (JTable) waitFor(cell(dialog, "Monday"));
    // the table reads the selected entry when the row is pressed
    select(table, "1:08:00:1");
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // A press one pixel inside the row's second cell is dispatched straight to the table on
        // the event thread.
        java.awt.Rectangle cell = table.getCellRect(0, 1, true);
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 1, false));
      }
    });
    press(enabled(dialog, "Edit"));
    final Window edit = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        // The edit dialog is the MVDialog that holds a power saver schedule panel.
        return showing(MVDialog.class, PowerSaverScheduleSettingsPanel.class);
      }
    });
    // The hour moves from 8:00 to 9:00.
    pick(comboShowing(edit, "8:00"), "9:00");
    ok(edit);
    // The proxy is driven directly with synchronize, in place of the page's Apply; the listener
    // ignores the outcome.
    HoursOfOperationSettingsTable proxy = (HoursOfOperationSettingsTable) find(dialog, HoursOfOperationSettingsTable.class);
    SynchronizationListener apply = new SynchronizationListener()
    {
      public void synchronizationFailed(VisualProxy proxy)
      {
      }

      public void synchronizationSucceeded(VisualProxy proxy)
      {
      }
    };
    // Apply of the page, twice
    proxy.synchronize(apply);
    proxy.synchronize(apply);
    // Exactly one modify was sent: the first synchronize sent the change and the second found
    // nothing to send.
    assertEquals("[modify]", sent.toString());
    click(button(dialog, "Cancel"));
  }

  /** @return a field of a table setting whose values 0, 1, ... read the texts */
  static MapElem field(String title, String... texts)
  {
    // Each field is a Setting command that is not read-only.
    MapElem field = new MapElem().add("title", title).add("variableInformation",
        new MapElem().add("commandType", "Setting").add("variableFlags.readOnly", "No"));
    for (int i = 0; i < texts.length; i++)
    {
      // For example, field("type", "Wake device", "Power saver mode") adds 0.value 0, 0.text Wake
      // device, 1.value 1 and 1.text Power saver mode.
      field.add(i + ".value", String.valueOf(i)).add(i + ".text", texts[i]);
    }
    return field;
  }

  /**
   * Opens the table of the setting for the print server in a dialog, on a conduit where
   * settingManager cannot read the setting: the table shows its error label.
   */
  static void showsTheErrorWhenTheSettingCannotBeRead(String table, String setting) throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    OutputConduit conduit = new OutputConduitAdapter(conduit())
    {
      public Element callMethod(String name, String method, ListElem params) throws MethodException
      {
        if (method.equals("GetSettingInfo"))
        {
          // Every settingManager read fails, while other calls go through to the wrapped conduit.
          throw new MethodException(name, method, params, null, "the setting cannot be read");
        }
        return super.callMethod(name, method, params);
      }
    };
    Window dialog = showTable(frame, conduit, table, setting);
    // The condition holds once a showing label in the dialog contains Error.
    waitFor(statusShows(dialog, "Error"));
    click(button(dialog, "Cancel"));
  }

  /** @return the conduit of the main window */
  static OutputConduit conduit() throws Exception
  {
    // _conduit is private on MVPanel, so it is read by reflection from the main panel.
    Field field = MVPanel.class.getDeclaredField("_conduit");
    field.setAccessible(true);
    return (OutputConduit) field.get(MarkVisionPanel.getMarkVisionPanel());
  }

  /**
   * Opens the table (a class of this package) of the setting for the print server in a dialog,
   * on the conduit.
   * @return the dialog, once showing
   */
  static Window showTable(final MarkVisionFrame frame, final OutputConduit conduit, final String table, String setting)
      throws Exception
  {
    // The config resource holds one page, named Page, whose table row 0 names the setting;
    // Settings picks that page and Target is the print server ps1.
    Hashtable rows = new Hashtable();
    rows.put("0", setting);
    Hashtable page = new Hashtable();
    page.put("table", rows);
    Hashtable config = new Hashtable();
    config.put("Page", page);
    final Hashtable params = new Hashtable();
    params.put("Target", "deviceFactory.devices.ps1");
    params.put("Settings", "Page");
    params.put("ConfigResource", new ConfigResource(config));
    // invokeLater returns at once, so the test thread goes on even if setVisible blocks until the
    // dialog closes.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The table name picks the proxy by its name under clientui.device.settings.
        new MVDialog(frame, conduit, conduit.requestVisualProxy("clientui.device.settings." + table, params)).setVisible(true);
      }
    });
    return (Window) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        // The same table name, qualified with the com.dranotia package, is the class the showing
        // dialog must hold.
        return showing(MVDialog.class, Class.forName("com.dranotia.clientui.device.settings." + table));
      }
    });
  }

  /** Waits for a showing text field holding exactly text. */
  static JTextField textField(final Component root, final String text) throws Exception
  {
    return (JTextField) waitFor(new Callable()
    {
      public Object call()
      {
        // The two-argument overload with the text first does the tree search; this wrapper only
        // polls it.
        return textField(text, root);
      }
    });
  }

  /**
   * A depth-first search from c: the first showing JTextField whose text equals text exactly wins,
   * and null comes back when none matches.
   */
  static JTextField textField(String text, Component c)
  {
    if (c instanceof JTextField && c.isShowing() && ((JTextField) c).getText().equals(text))
    {
      return (JTextField) c;
    }
    // A component that is not a container has no children to search.
    Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      JTextField found = textField(text, children[i]);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /** @return a condition: a showing label under root contains text */
  static Callable statusShows(final Component root, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        return com.dranotia.markvision.ClientFixture.label(root, text);
      }
    };
  }

  /** @return the first showing combo box under root whose selected item reads selected, or null */
  static JComboBox comboShowing(Component root, String selected)
  {
    // String.valueOf makes a null selection read as null text instead of throwing.
    java.util.List boxes = all(root, JComboBox.class);
    for (int i = 0; i < boxes.size(); i++)
    {
      if (String.valueOf(((JComboBox) boxes.get(i)).getSelectedItem()).equals(selected))
      {
        return (JComboBox) boxes.get(i);
      }
    }
    return null;
  }

  /**
   * The selection runs on the event thread, and the call waits until it is done, so checks that
   * follow see the new item.
   */
  static void pick(final JComboBox combo, final Object item) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        combo.setSelectedItem(item);
      }
    });
  }
}
