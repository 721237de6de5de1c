package com.dranotia.markvision.statusclient;

import static com.dranotia.markvision.ClientFixture.find;
import static com.dranotia.markvision.ClientFixture.message;
import static com.dranotia.markvision.ClientFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.clientui.device.printer.graphic.PrinterGraphic;
import com.dranotia.clientui.device.printer.oppanel.Oppanel;
import com.dranotia.markvision.AppletHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Test;

/**
 * The status client against the stand-in server, whose printer "Office printer" (a Mono Laser
 * 40) is found at 127.0.0.11, started from the command line and as an applet (AppletHost).
 */
public class StatusClientTest
{
  /**
   * Hides the shown frames of a test from the next. Closing one would end the process
   * (System.exit); so would hiding the frame that owns the open "Device Not Found" message.
   */
  @After
  public void hideFrames() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
          if (frames[i] instanceof StatusClientFrame && frames[i].isShowing())
          {
            frames[i].setVisible(false);
          }
        }
      }
    });
  }

  @Test
  public void mainShowsThePrintersStatusFeaturesAndToner() throws Exception
  {
    startMain(new String[] { "-d", "127.0.0.11", "-s", "localhost", "-u", "admin", "-p", "standin" });
    StatusClientFrame frame = frame();
    final JTabbedPane tabs = (JTabbedPane) find(frame, JTabbedPane.class);
    assertEquals(3, tabs.getTabCount());
    assertNotNull(find(frame, PrinterGraphic.class));
    assertNotNull(find(frame, Oppanel.class));
    assertNotNull(find(find(frame, StatusPanel.class), JLabel.class));

    select(tabs, 1);
    final JTree tree = (JTree) find(frame, JTree.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(text(tree.getModel(), tree.getModel().getRoot()).indexOf("Mono Laser 40") >= 0);
      }
    });
    select(tabs, 2);
    assertNotNull(find(frame, TonerPanel.class));
  }

  /**
   * The printer reached over SNMP only ("Hall printer") shows its features too.
   */
  @Test
  public void snmpPrintersFeaturesAreShown() throws Exception
  {
    startMain(new String[] { "-d", "127.0.0.12", "-s", "localhost", "-u", "admin", "-p", "standin" });
    StatusClientFrame frame = frame();
    select((JTabbedPane) find(frame, JTabbedPane.class), 1);
    final JTree tree = (JTree) find(frame, JTree.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(text(tree.getModel(), tree.getModel().getRoot()).indexOf("Standard bin") >= 0);
      }
    });
  }

  /**
   * The applet logs in with its page's account; what the account holds no privilege for is
   * shown as not authorized.
   */
  @Test
  public void appletLogsInAndHidesWhatTheAccountMayNotSee() throws Exception
  {
    AppletHost.start("com.dranotia.markvision.statusclient.StatusClient", new String[] { "width=300",
        "height=100", "device=127.0.0.11", "autologin=true", "account=operator", "password=operator1" });
    StatusClientFrame frame = frame();
    assertNull(find(frame, StatusPanel.class));
    assertEquals(3, count(frame, "User unauthorized"));
  }

  /**
   * Closing the message ends the process with status 1 (System.exit), so the message is read
   * and left open.
   */
  @Test
  public void unknownAddressGivesDeviceNotFound() throws Exception
  {
    startMain(new String[] { "-d", "127.0.0.99", "-s", "localhost", "-u", "admin", "-p", "standin" });
    assertEquals("Device Not Found: 127.0.0.99", message());
  }

  /**
   * A flag given last without its value is left out, as the usage's optional values allow.
   */
  @Test
  public void flagWithoutValueAtTheEndIsLeftOut() throws Exception
  {
    startMain(new String[] { "-d", "127.0.0.11", "-u", "admin", "-p", "standin", "-s" });
    assertNotNull(frame());
  }

  static void startMain(final String[] args)
  {
    Thread main = new Thread()
    {
      public void run()
      {
        StatusClient.main(args);
      }
    };
    main.setDaemon(true);
    main.start();
  }

  static StatusClientFrame frame() throws Exception
  {
    return (StatusClientFrame) waitFor(new Callable()
    {
      public Object call()
      {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
          if (frames[i] instanceof StatusClientFrame && frames[i].isShowing())
          {
            return frames[i];
          }
        }
        return null;
      }
    });
  }

  static void select(final JTabbedPane tabs, final int index) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        tabs.setSelectedIndex(index);
      }
    });
  }

  /** @return the texts of the node and the nodes below it */
  static String text(TreeModel model, Object node)
  {
    String text = node + "\n";
    for (int i = 0; i < model.getChildCount(node); i++)
    {
      text += text(model, model.getChild(node, i));
    }
    return text;
  }

  /** @return the number of showing labels under root whose text contains text */
  static int count(Component root, String text)
  {
    int count = root instanceof JLabel && root.isShowing() && String.valueOf(((JLabel) root).getText()).indexOf(text) >= 0 ? 1 : 0;
    if (root instanceof Container)
    {
      Component[] children = ((Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        count += count(children[i], text);
      }
    }
    return count;
  }
}
