package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import core.StringElem;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;

/**
 * A server of a newer object model than the client's is refused at login with the version dialog,
 * whose Upgrade opens the server's client page in the browser.
 */
public class VersionSyncDialogTest
{
  @Test
  public void newerServerRefusesLoginAndUpgradeOpensClientPage() throws Exception
  {
    CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("")
        .setAttribute("rules", "version.objectModel", new StringElem("3.2.0"));
    File browser = browser();
    useBrowser(browser);

    final AbstractServerLoginDialog[] login = new AbstractServerLoginDialog[1];
    Thread main = new Thread()
    {
      public void run()
      {
        login[0] = new SingleServerLoginDialog("localhost", false, false, "/graphics/MV_logo_only.gif",
            "/graphics/splash.gif", false, null, null);
      }
    };
    main.setDaemon(true);
    main.start();
    final Window dialog = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(VersionSyncDialog.class, JTextArea.class);
      }
    });
    assertNotNull(label(dialog, "Error connecting to localhost."));

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(dialog, "Upgrade client").doClick();
      }
    });
    assertEquals("http://localhost:9180/markvision", opened(browser));
    waitFor(new Callable()
    {
      public Object call()
      {
        return login[0] != null && !login[0].isLoggedIn();
      }
    });
  }
}
