package com.dranotia.clientui.conduit;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A call made while the server is down ends, after its retries, in the lost-connection dialog:
 * Retry reconnects and replays the call; Close ends the main window.
 */
public class ServerDownDialogTest
{
  @Test
  public void lostServerRetryReplaysQuickFindAndCloseEndsMainWindow() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    System.setProperty("purple.StandIn.down", "true");
    quickFind(frame, "Office");
    Window dialog = serverDownDialog();
    System.clearProperty("purple.StandIn.down");
    click(dialog, "Retry");
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Found 1 devices matching \"Office\"");
      }
    });
    assertFalse(dialog.isShowing());

    System.setProperty("purple.StandIn.down", "true");
    quickFind(frame, "Hall");
    click(serverDownDialog(), "Close MarkVision");
    waitFor(new Callable()
    {
      public Object call()
      {
        return !frame.isShowing();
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
