package com.dranotia.clientui.database;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The database the printer inventory is exported to: a directory of blanks names no database and
 * is refused with the page's own message; a named one is kept and shown when the page opens again.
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

    type(page._directory, "/var/inventory");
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
    assertEquals("/var/inventory", reopened._directory.getText());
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
