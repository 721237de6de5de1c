/*
 * Exercises the printer statistics and report tasks against the fixture's server data. The
 * statistics tabs keep their last selection across a relaunch, and the device report names the
 * model. Summary and Complete give different event logs, and menus and MPS reports are saved to a
 * file rather than shown. A printer without configuration still gets a report pane, and
 * modifyMPSData strips jam counts. Tests that change the server data restart it on DATA in a
 * finally block.
 */
package com.dranotia.clientui.device.printer.statistics;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.*;

import com.dranotia.clientui.device.printer.GenerateReport;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The statistics tables of the selected printers (one tab each, as Core ViewPrinterStatistics
 * gives them; the tab chosen last opens again) and the reports of a printer.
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
    // The selection is changed on the event dispatch thread, and invokeAndWait blocks until it is
    // done, so the wait for the second tab's value follows the change.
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
        // The page is looked up afresh on each poll; the result stays null until a tabbed page
        // exists with index 1 selected.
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

  @Test
  public void eventLogShowsASummaryOrTheCompleteLog() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("EventLogReport");
    Component report = (Component) waitFor(found(frame, GenerateReport.class));
    String[] choices = { "Summary", "Complete" };
    // Summary runs at index 0 and Complete at 1, which the expected counts below depend on.
    for (int i = 0; i < choices.length; i++)
    {
      // the choice stays offered once a report shows
      click(enabled(report, choices[i]));
      // the summary has the three newest entries, the complete log all five and where they were
      String log = tree(frame);
      assertTrue(log, log.indexOf("(2025-12-01 10:58)") >= 0);
      // split yields one piece more than there are markers, hence the minus one: three entries
      // give four pieces and a count of 3.
      assertEquals(log, i == 0 ? 3 : 5, log.split("Event: ").length - 1);
      // The tray location must show in the complete log only, and be absent from the summary.
      assertEquals(log, i == 1, log.indexOf("Location:  (Tray 2)") >= 0);
    }
  }

  @Test
  public void menusAndMpsPagesAreOnlySaved() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    // Each row pairs a task name with a fragment its saved file has to contain.
    String[][] reports = { { "MenusReport", "<td>Tray 2 paper size</td><td>A4</td>" },
        { "MPSReport", "<Name>Black Toner</Name><Level>20</Level>" } };
    for (int i = 0; i < reports.length; i++)
    {
      launch("HomeTask");
      launch(reports[i][0]);
      Component report = (Component) waitFor(found(frame, GenerateReport.class));
      press(enabled(report, "Save"));
      // These reports open no editor pane: they are saved, not shown.
      assertNull(find(report, JEditorPane.class));
      // A new temporary directory starts empty, so the poll below can take its single file,
      // whatever name the save gives it.
      final File saved = new File(Files.createTempDirectory("report").toFile(), "prt1");
      choose(saved);
      String text = new String(Files.readAllBytes(((File) waitFor(new Callable()
      {
        public Object call()
        {
          File[] files = saved.getParentFile().listFiles();
          // A file of length zero is not read yet, so the text is taken only once something has
          // been written.
          return files.length == 1 && files[0].length() > 0 ? files[0] : null;
        }
      })).toPath()), "UTF-8");
      assertTrue(text, text.indexOf(reports[i][1]) >= 0);
    }
  }

  @Test
  public void deviceReportOpensEmptyWhenThePrinterGivesNoReport() throws Exception
  {
    // the Hall printer has no configuration to ask for its report
    stopServer();
    // The server restarts on a copy of DATA with a section appended that sets configuration to
    // none.
    startServer(file("noreport.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
        + "\n[deviceFactory.devices.prtSnmp2]\nconfiguration = none\n").getPath());
    try
    {
      MarkVisionFrame frame = open("admin", "standin");
      selectDevices(frame, "Hall printer");
      launch("DeviceReport");
      Component report = (Component) waitFor(found(frame, GenerateReport.class));
      assertNotNull(find(report, JEditorPane.class));
    }
    finally
    {
      stopServer();
      startServer(DATA);
    }
  }

  @Test
  public void mpsPageLeavesOutAJamCountWhoseNameEndsAScanJamCount() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("MPSReport");
    GenerateReport report = (GenerateReport) waitFor(found(frame, GenerateReport.class));
    // Both SCAN_PAPER_JAMS and PAPER_JAMS are dropped from the input, leaving only the Name
    // element inside MPSPage.
    assertEquals("<MPSPage><Name>Black Toner</Name></MPSPage>", report.modifyMPSData(
        "<MPSPage><SCAN_PAPER_JAMS>1</SCAN_PAPER_JAMS><PAPER_JAMS>2</PAPER_JAMS><Name>Black Toner</Name></MPSPage>"));
  }

  /** @return the rows of the showing report tree, one a line, once it has some */
  private static String tree(final Component frame) throws Exception
  {
    return (String) waitFor(new Callable()
    {
      public Object call()
      {
        JTree tree = (JTree) find(frame, JTree.class);
        String rows = "";
        // With no tree yet the enumeration is null and the loop is skipped; otherwise nodes come
        // root first, in preorder, each written by its toString.
        for (java.util.Enumeration nodes = tree == null ? null
            : ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
            nodes != null && nodes.hasMoreElements();)
        {
          rows += nodes.nextElement() + "\n";
        }
        // An empty result returns null, so the wait goes on until the tree has rows.
        return rows.length() > 0 ? rows : null;
      }
    });
  }
}
