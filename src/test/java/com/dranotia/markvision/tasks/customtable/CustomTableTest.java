package com.dranotia.markvision.tasks.customtable;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A custom table made in the editor from the columns of Core CustomTableColumns: it appears as
 * a task that lists its columns (the category it starts with, and the name and model added) for
 * each selected printer.
 */
public class CustomTableTest
{
  @Test
  public void newTableWithAColumnListsTheSelectedPrinters() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    launch("ManageCustomTables");
    Window window = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JFrame.class, CustomTablesPanel.class);
      }
    });
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton create = button(showing(JFrame.class, CustomTablesPanel.class), "New");
        return create != null && create.isEnabled() ? create : null;
      }
    }));
    final CustomTablePanel editor = (CustomTablePanel) waitFor(found(window, CustomTablePanel.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        // a new table is named "Custom table 1" at first
        return editor._columnLists.getLeftList().getModel().getSize() == 5
            && editor._name.getText().length() > 0 ? Boolean.TRUE : null;
      }
    });
    type(editor._name, "Models");
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // the first columns offered: the name and the model name
        editor._columnLists.getLeftList().setSelectionInterval(0, 1);
      }
    });
    press(button(editor, "Move selected item right"));
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        return editor._applyButton.isEnabled() ? editor._applyButton : null;
      }
    }));
    waitFor(new Callable()
    {
      public Object call()
      {
        return menuItem(frame, "Models");
      }
    });
    press(button(window, "Ok"));

    selectDevices(frame, "Office printer", "Hall printer");
    launch("CustomTable1");
    waitFor(cell(frame, "Mono Laser 40"));
    waitFor(cell(frame, "Color Laser 25"));
    waitFor(cell(frame, "Office printer"));
    waitFor(cell(frame, "Hall printer"));
    // the column a new table starts with: the category of each
    waitFor(new Callable()
    {
      public Object call()
      {
        JTable table = (JTable) find(frame, JTable.class);
        return String.valueOf(table.getValueAt(0, 0)).equals("Printer")
            && String.valueOf(table.getValueAt(1, 0)).equals("Printer") ? table : null;
      }
    });
  }
}
