package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.ClientFixture;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * The device tables: page counts of the selected printers (the user count can be reset) and labels
 * printed, each row named by its printer, and the font cartridges among a printer's options.
 */
public class PageCountPageTest
{
  @Test
  public void userPageCountIsResetAndLabelsAndCartridgesAreListed() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("PageCounts");
    final JTable table = (JTable) waitFor(cell(frame, "310"));
    waitFor(cell(frame, "4410"));
    select(table, "Office printer", "12840");
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton reset = button(frame, "Reset user defined page count");
        return reset != null && reset.isEnabled() ? reset : null;
      }
    }));
    launch("HomeTask");
    launch("PageCounts");
    // the Office printer's row, named in its first column: 12840 pages, of which 0 since the reset
    waitFor(row(frame, "Office printer", "12840", "0"));

    launch("LabelsPrinted");
    waitFor(row(frame, "Office printer", "520", "75"));
    selectDevices(frame, "Office printer");
    launch("FontCartridges");
    waitFor(row(frame, "Font Cartridge 2", "4096", "4096"));
  }

  @Test
  public void selectedPrinterIsStillTheSelectedRowOnceTheTableIsSortedAgain() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("PageCounts");
    final JTable table = (JTable) waitFor(cell(frame, "4410"));
    waitFor(cell(frame, "12840"));
    select(table, "Office printer");
    final int before = ClientFixture.row(table, "Office printer");
    // a click on the first column's header sorts the rows by it the other way
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        JTableHeader header = table.getTableHeader();
        Rectangle first = header.getHeaderRect(0);
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, first.x + 2, first.y + 2, 1, false,
            MouseEvent.BUTTON1));
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return ClientFixture.row(table, "Office printer") != before ? Boolean.TRUE : null;
      }
    });
    assertEquals("Office printer", String.valueOf(table.getValueAt(table.getSelectedRow(), 0)));
  }

  /**
   * @return a condition for waitFor: the showing table has a row whose first cells are cells
   */
  private static Callable row(final MarkVisionFrame frame, final String... cells)
  {
    return new Callable()
    {
      public Object call()
      {
        JTable table = (JTable) find(frame, JTable.class);
        return table != null && ClientFixture.row(table, cells) >= 0 ? Boolean.TRUE : null;
      }
    };
  }
}
