package com.dranotia.clientui.device.printer.statistics;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The statistics tables of the selected printers (one tab each, as Core ViewPrinterStatistics
 * gives them; the tab chosen last opens again) and the report of a printer.
 */
public class StatisticsTest
{
  @Test
  public void statisticsTabsOfThePrintersAndTheReportOfOne() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("PrinterStatistics");
    waitFor(cell(frame, "1520"));
    waitFor(cell(frame, "610"));
    final JTabbedPane tabs = (JTabbedPane) find(find(frame, TabbedStatisticsPage.class), JTabbedPane.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        tabs.setSelectedIndex(1);
      }
    });
    waitFor(cell(frame, "9"));

    launch("HomeTask");
    launch("PrinterStatistics");
    waitFor(new Callable()
    {
      public Object call()
      {
        JTabbedPane reopened = (JTabbedPane) find(find(frame, TabbedStatisticsPage.class), JTabbedPane.class);
        return reopened != null && reopened.getSelectedIndex() == 1 ? Boolean.TRUE : null;
      }
    });

    selectDevices(frame, "Office printer");
    launch("DeviceReport");
    waitFor(new Callable()
    {
      public Object call()
      {
        JEditorPane report = (JEditorPane) find(frame, JEditorPane.class);
        return report != null && report.getText().indexOf("Mono Laser 40") >= 0 ? Boolean.TRUE : null;
      }
    });
  }
}
