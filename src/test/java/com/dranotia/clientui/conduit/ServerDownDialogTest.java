package com.dranotia.clientui.conduit;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A call made while the server is down ends, after its retries, in the lost-connection dialog:
 * Retry reconnects and replays the call once the server is back; Close ends the main window and
 * saves its place.
 */
public class ServerDownDialogTest
{
  @Test
  public void lostServerRetryReplaysQuickFindAndCloseEndsMainWindow() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    stopServer();
    quickFind(frame, "Office");
    Window dialog = serverDownDialog();
    // a Retry while the server is still down offers Retry again
    click(dialog, "Retry");
    enabled(dialog, "Retry");
    startServer(DATA);
    click(dialog, "Retry");
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Found 1 devices matching \"Office\"");
      }
    });
    assertFalse(dialog.isShowing());

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        frame.setBounds(40, 50, 700, 500);
      }
    });
    stopServer();
    quickFind(frame, "Hall");
    click(serverDownDialog(), "Close MarkVision");
    waitFor(new Callable()
    {
      public Object call()
      {
        return !frame.isShowing();
      }
    });
    // the main window's place was saved as it closed
    startServer(DATA);
    final MarkVisionFrame next = open("admin", "standin");
    waitFor(new Callable()
    {
      public Object call()
      {
        return next.getBounds().equals(new Rectangle(40, 50, 700, 500));
      }
    });
  }

  static Window serverDownDialog() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
          if (windows[i] instanceof Conduit.ServerDownDialog && windows[i].isShowing())
          {
            return windows[i];
          }
        }
        return null;
      }
    });
  }

  static void click(final Window dialog, final String text) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(dialog, text).doClick();
      }
    });
  }
}
