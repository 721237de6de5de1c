/*
 * Drives one login through the personal setting that makes closing ask first, then checks that the
 * close button and the Exit item both ask, that No keeps the window, and that the next login's
 * window comes back with the bounds set before closing. The helpers exit and answer act on the
 * event thread and then wait, so each step sees the dialog state the previous one left.
 */
package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * With the personal setting to confirm closing, the close button and Exit ask first; on closing, the main window's
 * place and size are kept for the next start.
 */
public class MarkVisionFrameTest
{
  @Test
  public void exitAsksWhenSetAndKeepsWindowGeometry() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final Component setting = openSetting(frame, "markvision.MarkVisionFrameAux");
    final JCheckBox confirm = (JCheckBox) waitFor(new Callable()
    {
      public Object call()
      {
        // The box is returned only once it is enabled; until then the callable gives null and
        // waitFor keeps asking.
        JCheckBox confirm = (JCheckBox) find(setting, JCheckBox.class);
        return confirm.isEnabled() ? confirm : null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        confirm.doClick();
        button(((JDialog) SwingUtilities.getWindowAncestor(setting)).getContentPane(), "Ok").doClick();
        // These bounds, 40,50 at 700 by 500, are the ones the next start is checked against.
        frame.setBounds(40, 50, 700, 500);
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return !setting.isShowing();
      }
    });

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // A WINDOW_CLOSING event stands for the close button; answering No must leave the frame
        // showing.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      }
    });
    assertTrue(message().indexOf("Close the program?") >= 0);
    answer(JOptionPane.NO_OPTION);
    assertTrue(frame.isShowing());
    // Exit must ask the same question, and Yes then lets the frame close.
    exit(frame);
    assertTrue(message().indexOf("Close the program?") >= 0);
    answer(JOptionPane.YES_OPTION);
    waitFor(new Callable()
    {
      public Object call()
      {
        return !frame.isShowing();
      }
    });

    // the next start
    final MarkVisionFrame next = open("admin", "standin");
    waitFor(new Callable()
    {
      public Object call()
      {
        return next.getBounds().equals(new Rectangle(40, 50, 700, 500));
      }
    });
  }

  static void exit(final MarkVisionFrame frame) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        menuItem(frame, "Exit").doClick();
      }
    });
  }

  /**
   * Sets the answer on the showing option pane on the event thread, then waits until no such
   * dialog shows, so the next check cannot see the old one.
   */
  static void answer(final int option) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JOptionPane) find(showing(JDialog.class, JOptionPane.class), JOptionPane.class)).setValue(option);
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JDialog.class, JOptionPane.class) == null;
      }
    });
  }
}
