package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.tasks.AboutDialog;
import com.dranotia.util.SessionExpiryHandle;

import core.ListElem;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;

/**
 * When the session times out, the task windows close and the password is asked for again; a
 * wrong one is refused with the code's message and asked for once more.
 */
public class SessionExpirationDialogTest
{
  @Test
  public void timeoutClosesTaskWindowsAndAsksPasswordUntilRight() throws Exception
  {
    // one minute, the server's session time-out setting as the administrative settings store it
    CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("")
        .callRule("setSessionTimeoutInterval", new ListElem().add(1));
    final MarkVisionFrame frame = open("admin", "standin");
    launch("About");
    waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AboutDialog.class, JTextArea.class);
      }
    });

    // the armed one-minute timer runs out early
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        SessionExpiryHandle.getInstance().setSessionTimeout(100);
        SessionExpiryHandle.getInstance().restartSessionTimeoutTimer();
      }
    });
    Window dialog = passwordDialog();
    assertTrue(showing(AboutDialog.class, JTextArea.class) == null);

    enter(dialog, "wrong");
    assertTrue(message().indexOf("Password does not match") >= 0);
    closeMessage();
    dialog = passwordDialog();
    enter(dialog, "standin");
    waitFor(new Callable()
    {
      public Object call()
      {
        return showing(SessionExpirationDialog.class, JPasswordField.class) == null;
      }
    });
    assertTrue(frame.isShowing());
  }

  static Window passwordDialog() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(SessionExpirationDialog.class, JPasswordField.class);
      }
    });
  }

  static void enter(final Window dialog, final String password) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JPasswordField) find(dialog, JPasswordField.class)).setText(password);
        button(dialog, "Ok").doClick();
      }
    });
  }
}
