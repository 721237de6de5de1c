package com.dranotia.clientui.device.printer.storage;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Printer storage from the main window (the selected printer's disk and flash: delete, format,
 * lock with a password) and the server's printer resources (upload, remove, send to a printer's
 * disk).
 */
public class PrinterStorageTest
{
  @Test
  public void deletedAndFormattedFilesAndALockedFlashShowWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("StorageDevices");
    StorageDevicePanel disk = device(frame, "Disk1", "forms/invoice.frm");
    StorageDevicePanel flash = device(frame, "Flash1", "macros/logo.mac");

    select(disk, "forms/invoice.frm");
    press(action(disk, "_deleteButton"));
    message();
    closeMessage();
    waitFor(logs(frame, "Deleted forms/invoice.frm from"));

    press(ready(disk, "_formatButton"));
    message();
    closeMessage();
    waitFor(logs(frame, "Finished formatting"));

    press(ready(flash, "_lockButton"));
    password("secret");
    waitFor(logs(frame, "Finished locking"));

    launch("HomeTask");
    launch("StorageDevices");
    disk = device(frame, "Disk1", "sys/config.dat");
    assertTrue(cell(disk, "fonts/Courier.ttf").call() == null);
    flash = device(frame, "Flash1", "macros/logo.mac");
    assertFalse(action(flash, "_formatButton").isEnabled());
  }

  @Test
  public void aWrongPasswordDoesNotUnlockTheFlash() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    // with a second printer selected the page still shows the first one's storage
    selectDevices(frame, "Office printer", "Hall printer");
    launch("StorageDevices");
    final StorageDevicePanel flash = device(frame, "Flash", "macros/letterhead.mac");
    press(action(flash, "_lockButton"));
    password("secret");
    waitFor(logs(frame, "Finished locking"));
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(action(flash, "_unlockButton").isEnabled());
      }
    });

    press(action(flash, "_unlockButton"));
    password("guess");
    waitFor(logs(frame, "Error unlocking"));
  }

  @Test
  public void uploadedResourcesAreListedRemovedAndSentToThePrinterDisk() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    // the printer whose disk is looked at in the end
    selectDevices(frame, "Office printer");
    final Window window = launchWindow("ResourceManagement", ResourceTablePanel.class);
    ResourceTablePanel resources = (ResourceTablePanel) find(window, ResourceTablePanel.class);

    press(button(resources, "Upload"));
    // a font of 1 MB, for the disk's free space to show it
    choose(file("Gothic.ttf", new String(new char[1048576]).replace('\0', 'g')));
    waitFor(cell(resources, "Gothic"));
    press(button(resources, "Upload"));
    choose(file("Script.ttf", "script font"));
    waitFor(cell(resources, "Script"));

    // the table is rebuilt after each upload, so the row is chosen until Remove takes it
    final ResourceTablePanel table = resources;
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        select(table, "Script");
        Thread.sleep(200);
        return Boolean.valueOf(button(table, "Remove").isEnabled());
      }
    });
    press(button(resources, "Remove"));
    message();
    closeMessage();
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        ResourceTablePanel table = (ResourceTablePanel) find(window, ResourceTablePanel.class);
        return Boolean.valueOf(cell(table, "Gothic").call() != null && cell(table, "Script").call() == null);
      }
    });

    // an empty file is refused with the code's own message (the table is refreshed after it)
    press(button(resources, "Upload"));
    choose(file("Empty.ttf", ""));
    assertTrue(message().indexOf("The file is empty") >= 0);
    closeMessage();

    // reopened, the server still lists the resource
    press(button(window, "Close"));
    Window again = launchWindow("ResourceManagement", ResourceTablePanel.class);
    final ResourceTablePanel reopened = (ResourceTablePanel) find(again, ResourceTablePanel.class);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        select(reopened, "Gothic");
        Thread.sleep(200);
        return Boolean.valueOf(button(reopened, "Send to printer").isEnabled());
      }
    });

    // sent to the disks of the printers chosen in the wizard
    press(button(reopened, "Send to printer"));
    final Window wizard = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(com.dranotia.clientui.MVWizard.class, StorageDownloadPage.class);
      }
    });
    chooseDevices(wizard, "Office printer");
    // Next again once the Flash step shows; pressed while the first step change is pending, the
    // wizard keeps flipping between the Flash and the last step
    final Component disk = find(wizard, ChoosePrintersPanel.class);
    press(button(wizard, "Next"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!disk.isShowing());
      }
    });
    press(button(wizard, "Next"));
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        Component choice = find(wizard, FinalChoicePanel.class);
        return choice == null ? null : cell(choice, "Gothic").call();
      }
    });
    press(button(wizard, "Finish"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!wizard.isShowing());
      }
    });

    launch("StorageDevices");
    // the free space of the disk ("Disk": 1000000000 bytes, empty) is less the font's size:
    // 998951424 bytes, 952.67 MB shown cut to one digit
    final StorageDevicePanel sent = device(frame, "Disk", "Gothic.ttf");
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(sent, "Free: 952.6 MB");
      }
    });
    assertTrue(cell(device(frame, "Disk1", "sys/config.dat"), "Gothic.ttf").call() == null);
  }

  /**
   * Waits for the panel of the storage device (named for the reader) on the page to list the
   * file, and returns it.
   */
  static StorageDevicePanel device(final Component frame, final String device, final String file) throws Exception
  {
    return (StorageDevicePanel) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return panel(frame, device, file);
      }
    });
  }

  static StorageDevicePanel panel(Component root, String device, String file) throws Exception
  {
    if (root instanceof StorageDevicePanel && root.isShowing() && cell(root, file).call() != null)
    {
      return (StorageDevicePanel) root;
    }
    Component[] children = root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      StorageDevicePanel found = panel(children[i], device, file);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /**
   * @return the panel's icon button of the field (such as _deleteButton); these buttons have
   * only icons, and no text to find them by
   */
  static AbstractButton action(StorageDevicePanel panel, String field) throws Exception
  {
    java.lang.reflect.Field button = StorageDevicePanel.class.getDeclaredField(field);
    button.setAccessible(true);
    return (AbstractButton) button.get(panel);
  }

  /**
   * @return the panel's icon button of the field once it is enabled; the panel turns its buttons
   * off while it reads the device again after a change
   */
  static AbstractButton ready(final StorageDevicePanel panel, final String field) throws Exception
  {
    return (AbstractButton) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return action(panel, field).isEnabled() ? action(panel, field) : null;
      }
    });
  }

  /** Selects the row of the first table under root whose first cell shows text. */
  static void select(final Component root, final String text) throws Exception
  {
    final JTable table = (JTable) waitFor(cell(root, text));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int row = 0; row < table.getRowCount(); row++)
        {
          if (String.valueOf(table.getValueAt(row, 0)).equals(text))
          {
            table.setRowSelectionInterval(row, row);
          }
        }
      }
    });
  }

  /** Types the password into the showing password prompt and presses OK. */
  static void password(final String password) throws Exception
  {
    final Window prompt = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JDialog.class, JPasswordField.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JPasswordField) find(prompt, JPasswordField.class)).setText(password);
        ((JOptionPane) find(prompt, JOptionPane.class)).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
      }
    });
  }
}
