package com.dranotia.mvp;

import static com.dranotia.markvision.ClientFixture.button;
import static com.dranotia.markvision.ClientFixture.label;
import static com.dranotia.markvision.ClientFixture.showing;
import static com.dranotia.markvision.ClientFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.AbstractServerLoginDialog;
import com.dranotia.markvision.AppletHost;
import com.dranotia.markvision.StartTest;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client as an applet, hosted as a browser would host it (AppletHost), in a home folder of
 * its own.
 */
public class MvpInitTest
{
  @Rule
  public TemporaryFolder _home = new TemporaryFolder();

  /**
   * The first start adds the policy grant for the codebase to the user's policy file and asks for
   * a restart, and marks the existing deployment file; the next start logs in and opens the main
   * window, and its Start button comes back once that window is closed.
   */
  @Test
  public void firstStartWritesTheGrantThenTheNextOpensTheMainWindow() throws Exception
  {
    // the fixture gives the class a home of its own when it is first used; this one comes after
    Class.forName("com.dranotia.markvision.ClientFixture");
    System.setProperty("user.home", _home.getRoot().getPath());
    File deployment = new File(_home.newFolder(".java", "deployment"), "deployment.properties");
    FileUtils.writeStringToFile(deployment, "deployment.version=1\n", "UTF-8");
    String[] page = { "width=400", "height=100", "autologin=true", "account=admin", "password=standin" };
    String grant = "grant {\n  permission java.util.PropertyPermission \"user.name\", \"read\";\n};\n";
    FileUtils.writeStringToFile(new File(_home.getRoot(), ".java.policy"), grant, "UTF-8");

    Applet first = AppletHost.start("com.dranotia.mvp.MvpInit", page);
    String policy = FileUtils.readFileToString(new File(_home.getRoot(), ".java.policy"), "UTF-8");
    assertTrue(policy, policy.startsWith(grant + "grant codeBase \"http://localhost:9180/markvision/-\" {"));
    assertEquals("deployment.version=1\ndeployment.javapi.cache.enabled=false\n",
        FileUtils.readFileToString(deployment, "UTF-8"));
    assertNotNull(button(first, "Exit"));

    Applet second = AppletHost.start("com.dranotia.mvp.MvpInit", page);
    final Frame frame = StartTest.mainWindow();
    final AbstractButton start = button(second, "Start");
    assertFalse(start.isEnabled());
    frame.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(start.isEnabled());
      }
    });
  }

  /**
   * A start whose login is closed without logging in offers its Start button, to log in again.
   */
  @Test
  public void startIsOfferedWhenTheLoginIsClosed() throws Exception
  {
    Class.forName("com.dranotia.markvision.ClientFixture");
    System.setProperty("user.home", _home.getRoot().getPath());
    final String[] page = { "width=400", "height=100" };
    // the first start writes the grant and asks for a restart
    AppletHost.start("com.dranotia.mvp.MvpInit", page);

    // the next one waits in its init for the login
    final Applet[] second = new Applet[1];
    Thread start = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          second[0] = AppletHost.start("com.dranotia.mvp.MvpInit", page);
        }
        catch (Exception e)
        {
          throw new IllegalStateException(e);
        }
      }
    });
    start.start();
    Frame login = (Frame) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AbstractServerLoginDialog.class, JPasswordField.class);
      }
    });
    login.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSING));
    start.join(60000);
    assertTrue(button(second[0], "Start").isEnabled());
  }

  /**
   * A start whose policy file cannot be written (here the home folder is missing) says so
   * instead of asking for a restart that would only write it again.
   */
  @Test
  public void unwritablePolicyFileIsReportedNotARestart() throws Exception
  {
    Class.forName("com.dranotia.markvision.ClientFixture");
    System.setProperty("user.home", new File(_home.getRoot(), "missing").getPath());
    Applet page = AppletHost.start("com.dranotia.mvp.MvpInit", new String[] { "width=400", "height=100" });
    assertNull(button(page, "Exit"));
    assertNotNull(label(page, "Applet denied access"));
  }
}
