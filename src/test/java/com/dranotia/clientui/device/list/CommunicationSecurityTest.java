package com.dranotia.clientui.device.list;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVDialog;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.MarkVisionPanel;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The server's security level and communication password, then the lockdown and the
 * communication password of the devices selected in the main window.
 */
public class CommunicationSecurityTest
{
  @Test
  public void levelAndPasswordAreKeptThenAPrinterIsLockedDownAndSynchronized() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    Window window = medium();

    // a password of fewer than 8 characters is refused
    password(window, "short12");
    waitFor(logs(frame, "The password is too short: it needs at least 8 characters."));
    password(window, "secret123");
    waitFor(logs(frame, "Password changed"));
    click(button(window, "Ok"));

    launch("CommunicationSecurity");
    final JSlider reopened = (JSlider) find(window(CommunicationSecurityPanel.class), JSlider.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(reopened.isEnabled() && reopened.getValue() == CommunicationSecurityPanel.STATE_MEDIUM);
      }
    });
    click(button(window(CommunicationSecurityPanel.class), "Cancel"));

    selectDevices(frame, "Office printer");
    launch("Lockdown");
    press((JCheckBox) waitFor(lockdown(frame, false)));
    assertTrue(message().indexOf("Lockdown lets only this server change") >= 0);
    closeMessage();
    // leaving the page asks whether to apply the change
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        MarkVisionPanel.getMarkVisionPanel().launchTask("HomeTask");
      }
    });
    press(button(window(ApplyDialog.class, AbstractButton.class), "Yes"));
    selectDevices(frame, "Office printer");
    launch("Lockdown");
    waitFor(lockdown(frame, true));

    launch("CommunicationPassword");
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        return button(frame, "Synchronize with server");
      }
    }));
    answerFirstOption();
    assertEquals("Successfully synchronized password", message());
    closeMessage();
  }

  /**
   * A server password created on the communication password page is not asked for again when the
   * security level is changed while the page is open.
   */
  @Test
  public void passwordCreatedOnThePageIsNotAskedForAgain() throws Exception
  {
    // the seed data again, where the server has no communication password
    stopServer();
    startServer(DATA);
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("CommunicationPassword");
    enter(window(MVDialog.class, PasswordPanel.class), "secret123");
    waitFor(logs(frame, "Password changed"));

    Window window = medium();
    click(button(window, "Ok"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return button(frame, "Synchronize with server");
      }
    });
    assertNull(showing(MVDialog.class, PasswordPanel.class));
  }

  /** @return the communication security window, opened with its level set to Medium */
  private static Window medium() throws Exception
  {
    launch("CommunicationSecurity");
    Window window = window(CommunicationSecurityPanel.class);
    final JSlider level = (JSlider) find(window, JSlider.class);
    // the page turns the slider on before it starts to report its changes (isInitialize)
    final Component page = find(window, CommunicationSecurityPanel.class);
    final java.lang.reflect.Field listening = CommunicationSecurityPanel.class.getDeclaredField("isInitialize");
    listening.setAccessible(true);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(level.isEnabled() && listening.getBoolean(page));
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        level.setValue(CommunicationSecurityPanel.STATE_MEDIUM);
      }
    });
    return window;
  }

  /** @return a condition for waitFor: the lockdown page's check box, in that state */
  static Callable lockdown(final Component frame, final boolean selected)
  {
    return new Callable()
    {
      public Object call()
      {
        JCheckBox box = (JCheckBox) find(find(frame, LockdownPanel.class), JCheckBox.class);
        return box != null && box.isSelected() == selected ? box : null;
      }
    };
  }

  /** Waits for the showing window that holds a component of the type. */
  static Window window(final Class holding) throws Exception
  {
    return window(Window.class, holding);
  }

  static Window window(final Class type, final Class holding) throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(type, holding);
      }
    });
  }

  /** Presses the communication password button, confirms, and enters the password twice. */
  static void password(Window window, final String password) throws Exception
  {
    press(button(window, "Communication password"));
    message();
    closeMessage();
    enter(window(MVDialog.class, PasswordPanel.class), password);
  }

  /** Enters the password in each field of the password dialog and presses Ok. */
  static void enter(final Window dialog, final String password) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        PasswordPanel panel = (PasswordPanel) find(dialog, PasswordPanel.class);
        for (Component field : panel.getComponents())
        {
          if (field instanceof JPasswordField)
          {
            ((JPasswordField) field).setText(password);
          }
        }
      }
    });
    click(button(dialog, "Ok"));
  }

  /** Answers the showing option dialog with its first option. */
  static void answerFirstOption() throws Exception
  {
    final JOptionPane pane = (JOptionPane) waitFor(new Callable()
    {
      public Object call()
      {
        Window window = showing(javax.swing.JDialog.class, JOptionPane.class);
        return window == null ? null : find(window, JOptionPane.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        pane.setValue(pane.getOptions()[0]);
      }
    });
  }
}
