package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.ClientFixture;
import com.dranotia.markvision.MarkVisionFrame;

import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;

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
