package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The start as the README gives it: MarkVision.main with a host, the login dialog against the
 * stand-in server, then the main window with its home page and Quick Find.
 */
public class StartTest
{
  @Test
  public void loginRefusesWrongPasswordThenOpensMainWindowWhereQuickFindFindsADevice() throws Exception
  {
    startMain("localhost");
    final Window login = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, JPasswordField.class);
      }
    });
    submit(login, "admin", "wrong");
    assertTrue(message().indexOf("Invalid password") >= 0);
    closeMessage();

    submit(login, "admin", "standin");
    final Frame frame = mainWindow();
    // the home page counts the seeded devices
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "devices on the server");
      }
    });
    // Find stores the name where Quick Find keeps its recent names, which Quick Find's initialize
    // reads on the conduit's worker; the window is of the login's class loader, not the test's
    final Class finder = frame.getClass().getClassLoader().loadClass("com.dranotia.clientui.device.find.FindByFilter");
    final java.lang.reflect.Field kept = finder.getDeclaredField("_persistentData");
    kept.setAccessible(true);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        Component quickFind = SwingUtilities.getAncestorOfClass(finder, editable(frame));
        return Boolean.valueOf(quickFind != null && kept.get(quickFind) != null);
      }
    });

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Find By Name is the default finder; its editable combo box takes the name
        editable(frame).getEditor().setItem("Office");
        button(frame, "Find").doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Found 1 devices matching \"Office\"");
      }
    });
  }

  /** Waits for the showing main window of a login, and returns it. */
  public static Frame mainWindow() throws Exception
  {
    return (Frame) waitFor(new Callable()
    {
      public Object call()
      {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
          if (frames[i].isShowing() && frames[i].getClass().getName().endsWith("MarkVisionFrame"))
          {
            return frames[i];
          }
        }
        return null;
      }
    });
  }

  static void startMain(final String host)
  {
    Thread main = new Thread()
    {
      public void run()
      {
        MarkVision.main(new String[] { host });
      }
    };
    main.setDaemon(true);
    main.start();
  }

  static void submit(final Window login, final String account, final String password) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        JPasswordField passwordField = (JPasswordField) find(login, JPasswordField.class);
        ((JTextField) find(login, JTextField.class)).setText(account);
        passwordField.setText(password);
        button(login, "Login").doClick();
      }
    });
  }


}
