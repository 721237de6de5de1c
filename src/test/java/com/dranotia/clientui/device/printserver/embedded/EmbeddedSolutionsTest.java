package com.dranotia.clientui.device.printserver.embedded;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.Test;

/**
 * Embedded solutions of the selected printer from the main window: its solutions (start, install,
 * and the server's solution descriptors), its framework settings and its host id.
 */
public class EmbeddedSolutionsTest
{
  @Test
  public void startedAndInstalledSolutionsShowWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("SolutionsManagement");
    SolutionsManagementSettings page = solutions(frame, "Forms merge");
    // the page adds its table before it makes the bottom panel that a selection redraws
    waitFor(found(page, SolutionsManagementSettings.BottomPanel.class));
    select(page, "Forms merge");
    press(button(page, "Start"));
    message();
    closeMessage();
    waitFor(logs(frame, "Started FORMSMERGE:Office printer"));

    press(button(solutions(frame, "Forms merge"), "Install"));
    choose(file("scan2print-1.0.fls", "@PJL COMMENT NETFLASH ID=\"LES\"\nsolution\n"));
    waitFor(logs(frame, "Completed installing LEAP application"));

    launch("HomeTask");
    launch("SolutionsManagement");
    assertEquals("Running", text(solutions(frame, "scan2print"), "Forms merge", 2));
  }

  @Test
  public void descriptorsAreAddedAndRemovedAndAFileThatIsNoDescriptorIsRefused() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("SolutionsManagement");
    press(button(solutions(frame, "Forms merge"), "Manage descriptors"));
    final Window dialog = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(ManageSolutionDescriptorDialog.class, SolutionDescriptorTable.class);
      }
    });
    waitFor(cell(dialog, "Scan to mail"));

    press(button(dialog, "Add"));
    choose(file("fax2mail.xml", "<solution id=\"fax2mail\" version=\"1.0\" name=\"Fax to mail\"/>\n"));
    waitFor(cell(dialog, "Fax to mail"));
    waitFor(logs(frame, "Installed the solution descriptor \"fax2mail.xml\"."));

    press(button(dialog, "Add"));
    choose(file("printers.xml", "<printers/>\n"));
    waitFor(logs(frame, "\"printers.xml\" is not a valid solution descriptor."));

    // the table is refreshed after the refused file, which may clear a selection made before it
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        if (!button(dialog, "Remove").isEnabled())
        {
          select(dialog, "Fax to mail");
          return null;
        }
        return Boolean.TRUE;
      }
    });
    press(button(dialog, "Remove"));
    message();
    closeMessage();
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(cell(dialog, "Scan to mail").call() != null && cell(dialog, "Fax to mail").call() == null);
      }
    });
  }

  @Test
  public void frameworkProxyShowsWhenReopenedAndABadPortKeepsApplyOff() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("FrameworkManagement");
    final FrameworkManagementSettings page = (FrameworkManagementSettings) waitFor(found(frame, FrameworkManagementSettings.class));
    waitFor(field(page, "80"));
    final JTextField[] fields = fields(page);
    // the page listens to its fields only once they hold the values read from the printer
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(Arrays.asList(((AbstractDocument) fields[1].getDocument()).getDocumentListeners()).contains(page));
      }
    });

    // the HTTP proxy port is the second field; a port must be 1 to 65535
    type(fields[1], "70000");
    assertFalse(button(frame, "Apply").isEnabled());
    type(fields[0], "proxy.example.com");
    type(fields[1], "8080");
    assertTrue(button(frame, "Apply").isEnabled());
    press(button(frame, "Apply"));
    waitFor(logs(frame, "Success applying changes:Office printer"));

    launch("HomeTask");
    launch("FrameworkManagement");
    FrameworkManagementSettings again = (FrameworkManagementSettings) waitFor(found(frame, FrameworkManagementSettings.class));
    waitFor(field(again, "proxy.example.com"));
    waitFor(field(again, "8080"));
  }

  @Test
  public void hostIdsOfBothPrintersAreSavedAndAPathThatCannotBeWrittenIsReported() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("GetHostID");
    final GetHostIDSettings page = (GetHostIDSettings) waitFor(found(frame, GetHostIDSettings.class));
    File saved = new File(Files.createTempDirectory("hostids").toFile(), "hostids.txt");

    // the page shows before its initialize, run off the event thread, has built the path field
    type((JTextField) waitFor(found(page, JTextField.class)), new File(saved.getParentFile(), "missing/hostids.txt").getPath());
    press(button(frame, "Apply"));
    waitFor(logs(frame, "Failure to save host ID"));

    // the host IDs that Apply saves are read in the same initialize, after the field is built
    final Field hostId = GetHostIDSettings.class.getDeclaredField("_hostId");
    hostId.setAccessible(true);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(String.valueOf(hostId.get(page)).length() > 0);
      }
    });
    type((JTextField) find(page, JTextField.class), saved.getPath());
    press(button(frame, "Apply"));
    waitFor(logs(frame, "Saved the host ID to the file"));
    String ids = new String(Files.readAllBytes(saved.toPath()));
    assertTrue(ids, ids.indexOf("HID-PRT1-0001") >= 0 && ids.indexOf("HID-PRT2-0002") >= 0);
  }

  /** Waits for the solutions page of the main window to list the solution, and returns it. */
  static SolutionsManagementSettings solutions(Component frame, String solution) throws Exception
  {
    SolutionsManagementSettings page = (SolutionsManagementSettings) waitFor(found(frame, SolutionsManagementSettings.class));
    waitFor(cell(page, solution));
    return page;
  }

  static void select(final Component page, final String solution) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        JTable table = (JTable) find(page, JTable.class);
        for (int row = 0; row < table.getRowCount(); row++)
        {
          if (table.getValueAt(row, 0).equals(solution))
          {
            table.setRowSelectionInterval(row, row);
          }
        }
      }
    });
  }

  /** @return the text in the column of the solution's row, label marks taken off */
  static String text(Component page, String solution, int column)
  {
    JTable table = (JTable) find(page, JTable.class);
    for (int row = 0; row < table.getRowCount(); row++)
    {
      if (table.getValueAt(row, 0).equals(solution))
      {
        return String.valueOf(table.getValueAt(row, column)).replace("*** ", "").replace(" ***", "");
      }
    }
    return null;
  }

  /** @return the text fields of the page, in the order they were added */
  static JTextField[] fields(Component page)
  {
    java.util.Vector fields = new java.util.Vector();
    collect(page, fields);
    return (JTextField[]) fields.toArray(new JTextField[0]);
  }

  static void collect(Component root, java.util.Vector fields)
  {
    if (root instanceof JTextField && root.isShowing())
    {
      fields.add(root);
    }
    if (root instanceof java.awt.Container)
    {
      Component[] children = ((java.awt.Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        collect(children[i], fields);
      }
    }
  }

  /** @return a condition: a text field of the page shows the text */
  static Callable field(final Component page, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        JTextField[] fields = fields(page);
        for (int i = 0; i < fields.length; i++)
        {
          if (fields[i].getText().equals(text))
          {
            return fields[i];
          }
        }
        return null;
      }
    };
  }
}
