package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The device tables: page counts of the selected printers (the user count can be reset), labels
 * printed, and the font cartridges among a printer's options.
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
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int row = 0; row < table.getRowCount(); row++)
        {
          if (String.valueOf(table.getValueAt(row, 0)).equals("12840"))
          {
            table.setRowSelectionInterval(row, row);
          }
        }
      }
    });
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
    waitFor(new Callable()
    {
      public Object call()
      {
        // the Office printer's row: 12840 pages, of which 0 since the reset
        JTable reopened = (JTable) find(frame, JTable.class);
        for (int row = 0; reopened != null && row < reopened.getRowCount(); row++)
        {
          if (String.valueOf(reopened.getValueAt(row, 0)).equals("12840")
              && String.valueOf(reopened.getValueAt(row, 1)).equals("0"))
          {
            return Boolean.TRUE;
          }
        }
        return null;
      }
    });

    launch("LabelsPrinted");
    waitFor(cell(frame, "520"));
    selectDevices(frame, "Office printer");
    launch("FontCartridges");
    waitFor(cell(frame, "4096"));
  }
}
