package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dranotia.markvision.taskprovision.HelpLinksTest;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A server of a newer object model than the client's is refused at login with the version dialog,
 * whose Upgrade asks for a browser and opens the server's client page in it before the login ends
 * (MarkVision.main ends the program then).
 */
public class VersionSyncDialogTest
{
  @Test
  public void newerServerRefusesLoginAndUpgradeOpensClientPage() throws Exception
  {
    // the server started again on a copy of its data with a newer object model
    stopServer();
    startServer(file("newer.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
        .replace("version.objectModel = 3.1.0", "version.objectModel = 3.2.0")).getPath());
    File browser = browser();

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
    assertEquals("This client needs server version 3.1, but the server has version 3.2.0.",
        ((JTextArea) find(dialog, JTextArea.class)).getText());

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(dialog, "Upgrade client").doClick();
      }
    });
    Window question = HelpLinksTest.browserDialog();
    assertNull(login[0]);
    HelpLinksTest.choose(question, browser.getPath());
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
