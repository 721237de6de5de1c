/*
 * Sets the server's global OracleDriverRemoved flag through a core session, logs in, and follows
 * the warning's link through the browser chooser to the plug-ins page. Pressing Ok must clear the
 * flag on the server and close the warning.
 */
package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dranotia.markvision.taskprovision.HelpLinksTest;
import com.dranotia.util.MVPLinkLabel;

import core.ListElem;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * The warning the main window shows once after the server dropped its Oracle driver, with its
 * link to the plug-ins page, which asks for the browser when none is set.
 */
public class OracleWarningDialogTest
{
  @Test
  public void driverRemovedWarnsOnceAtStartWithLinkToPluginsPage() throws Exception
  {
    // A session on the local server gives the handle of the global persistent data, where the flag
    // is kept under MarkVision and OracleDriverRemoved.
    CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    final String global = server.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
    server.callMethod(global, "putData", new ListElem().add("MarkVision").add("OracleDriverRemoved").add(true));
    File browser = browser();

    open("admin", "standin");
    final Window warning = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(OracleWarningDialog.class, MVPLinkLabel.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((MVPLinkLabel) find(warning, MVPLinkLabel.class)).doClick();
      }
    });
    // With no browser set, the link first asks for one; choosing the file from browser() lets
    // opened read back the address it was started with.
    HelpLinksTest.choose(HelpLinksTest.browserDialog(), browser.getPath());
    assertEquals("http://localhost:9180/markvision/plugins.html", opened(browser));

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(warning, "Ok").doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        // Ok must reset the flag to false on the server, so the warning is not shown at the next
        // start.
        return !server.callMethod(global, "getData", new ListElem().add("MarkVision").add("OracleDriverRemoved")).booleanValue();
      }
    });
    assertFalse(warning.isShowing());
  }
}
