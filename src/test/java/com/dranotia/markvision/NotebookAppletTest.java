package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.DATA;
import static com.dranotia.markvision.ClientFixture.find;
import static com.dranotia.markvision.ClientFixture.label;
import static com.dranotia.markvision.ClientFixture.startServer;
import static com.dranotia.markvision.ClientFixture.stopServer;
import static com.dranotia.markvision.ClientFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.markvision.tasks.customview.CustomView;

import java.applet.Applet;
import java.util.concurrent.Callable;

import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * The printer's page, hosted as a browser would host it (AppletHost), against the stand-in
 * server, whose printer "Office printer" (serial number SP0001, on port 1 of its print server)
 * answers at 127.0.0.11.
 */
public class NotebookAppletTest
{
  /**
   * A page for the printer shows the tabs of the NotebookApplet view, each a custom view of the
   * printer's tasks; a page whose serial number is not the printer's shows that no device answers.
   */
  @Test
  public void showsTheViewsTabsForThePrinterOnly() throws Exception
  {
    final Applet page = AppletHost.start("com.dranotia.markvision.NotebookApplet", new String[] { "width=600",
        "height=400", "Address=127.0.0.11", "Port=1", "SerialNumber=SP0001" });
    JTabbedPane tabs = (JTabbedPane) waitFor(new Callable()
    {
      public Object call()
      {
        return find(page, JTabbedPane.class);
      }
    });
    assertEquals(2, tabs.getTabCount());
    waitFor(new Callable()
    {
      public Object call()
      {
        return find(find(page, CustomView.class), StatusPanel.class);
      }
    });

    final Applet other = AppletHost.start("com.dranotia.markvision.NotebookApplet", new String[] { "width=600",
        "height=400", "Address=127.0.0.11", "SerialNumber=SP0002" });
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(other, "Device not responding");
      }
    });
  }

  /**
   * A page opened while the server is down shows the connection error, and is destroyed (the
   * page left) like any other.
   */
  @Test
  public void pageOpenedWhileTheServerIsDownIsDestroyed() throws Exception
  {
    stopServer();
    try
    {
      Applet page = AppletHost.start("com.dranotia.markvision.NotebookApplet", new String[] { "width=600",
          "height=400", "Address=127.0.0.11" });
      assertNotNull(label(page, "Error connecting to localhost."));
      page.destroy();
    }
    finally
    {
      startServer(DATA);
    }
  }
}
