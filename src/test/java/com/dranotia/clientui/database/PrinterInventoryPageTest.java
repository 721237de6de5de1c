package com.dranotia.clientui.database;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The database the printer inventory is exported to: a directory of blanks names no database and
 * is refused with the page's own message; a named one is kept and shown when the page opens again,
 * and collecting writes the chosen printer's inventory there.
 */
public class PrinterInventoryPageTest
{
  @Test
  public void databaseSettingsAreTestedAndKept() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    launch("PrinterInventory");
    PrinterInventoryPage page = page();
    choose(page, "Text files");
    type(page._directory, "  ");
    press((JRadioButton) find(page, JRadioButton.class));
    press(button(window(), "Apply"));
    waitFor(logs(frame, "the database Text files could not be reached"));

    final File directory = Files.createTempDirectory("inventory").toFile();
    type(page._directory, directory.getPath());
    press(button(window(), "Ok"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return window() == null ? Boolean.TRUE : null;
      }
    });

    launch("PrinterInventory");
    final PrinterInventoryPage reopened = page();
    waitFor(new Callable()
    {
      public Object call()
      {
        return reopened._directory.getText().length() > 0 ? Boolean.TRUE : null;
      }
    });
    assertEquals("Text files", reopened._dbType.getSelectedItem());
    assertEquals(directory.getPath(), reopened._directory.getText());

    // collected now for a chosen printer (the selection's last choice), into a file there
    java.util.List choices = all(find(window(), PrinterSelectionPanel.class), JRadioButton.class);
    // the page selects the printers kept above (all) after it fills its database fields,
    // clearing any printers chosen before
    final JRadioButton kept = (JRadioButton) choices.get(0);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(kept.isSelected());
      }
    });
    press((JRadioButton) choices.get(choices.size() - 1));
    chooseDevices(window(), "Office printer");
    press(button(window(), "Collect now"));
    String inventory = (String) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        File file = new File(directory, "printerInventory.csv");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
      }
    });
    assertTrue(inventory.indexOf("Office printer,127.0.0.11,Mono Laser 40,SP0001") >= 0);
    assertFalse(inventory.indexOf("Hall printer") >= 0);
  }

  static Window window()
  {
    return showing(JFrame.class, PrinterInventoryPage.class);
  }

  static PrinterInventoryPage page() throws Exception
  {
    final PrinterInventoryPage page = (PrinterInventoryPage) waitFor(new Callable()
    {
      public Object call()
      {
        return window() == null ? null : find(window(), PrinterInventoryPage.class);
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(page._dbType.isEnabled() && page._dbType.getItemCount() > 2);
      }
    });
    return page;
  }

  static void choose(final DatabasePanel page, final String database) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        page._dbType.setSelectedItem(database);
      }
    });
  }
}
