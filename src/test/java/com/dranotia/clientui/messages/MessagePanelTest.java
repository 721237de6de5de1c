/*
 * Checks the main window's message list through its context menu and the personal settings. Export
 * is driven through a right click, a file chooser, and, when the file exists, a replace question
 * answered No, which must leave the file unchanged. Clear must empty the list. Two setLevel calls
 * must come in the order 1 then 5, because each one asserts the level left by the other. The Hall
 * search runs between them, at level 1, and must add no message.
 */
package com.dranotia.clientui.messages;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The messages panel: Export writes its messages to a file (asking before replacing one), Clear
 * empties it, and the message level of the personal settings keeps lesser messages out.
 */
public class MessagePanelTest
{
  @Test
  public void exportsClearsAndKeepsOutMessagesBelowTheLevel() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final JList list = (JList) find((Component) frame.getMessagePanel(), JList.class);
    quickFind(frame, "Office");
    waitFor(new Callable()
    {
      public Object call()
      {
        return text(list).indexOf("Found 1 devices matching \"Office\"") >= 0;
      }
    });

    File file = File.createTempFile("messages", ".txt");
    // createTempFile makes the file, so it is deleted to let the first export write without the
    // replace question.
    file.delete();
    export(list, file);
    final String exported = new String(Files.readAllBytes(file.toPath()));
    // text joins the entries with the platform line separator, so the export must use that
    // separator too.
    assertEquals(text(list), exported);
    // an existing file is replaced only when the user agrees
    export(list, file);
    assertTrue(message().endsWith("already exists. Replace it?"));
    // Setting NO_OPTION on the showing option pane answers the question and closes it without
    // replacing the file.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JOptionPane) find(showing(JDialog.class, JOptionPane.class), JOptionPane.class)).setValue(JOptionPane.NO_OPTION);
      }
    });
    assertEquals(exported, new String(Files.readAllBytes(file.toPath())));

    popupItem(list, "Clear").doClick();
    assertEquals(0, list.getModel().getSize());

    // level 1, severe messages only, is kept; Quick Find's message is not severe
    setLevel(frame, 1);
    quickFind(frame, "Hall");
    setLevel(frame, 5);
    // The Office message appearing at level 5 shows that searches are reported again; by then the
    // Hall search, run at level 1, must have left nothing.
    quickFind(frame, "Office");
    waitFor(new Callable()
    {
      public Object call()
      {
        return text(list).indexOf("Found 1 devices matching \"Office\"") >= 0;
      }
    });
    assertEquals(-1, text(list).indexOf("Hall"));
  }

  /** Sets the message level of the personal settings, which shows the level set before. */
  static void setLevel(MarkVisionFrame frame, final int value) throws Exception
  {
    final Component setting = openSetting(frame, "clientui.messages.MessagesAux");
    final JSlider level = (JSlider) waitFor(new Callable()
    {
      public Object call()
      {
        JSlider slider = (JSlider) find(setting, JSlider.class);
        // The slider counts as ready only once it is enabled, as it is disabled while the setting
        // loads.
        return slider.isEnabled() ? slider : null;
      }
    });
    // Setting 1 expects the earlier level to be 5, and any other value expects 1, so the calls
    // must alternate starting from 5.
    assertEquals(value == 1 ? 5 : 1, level.getValue());
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        level.setValue(value);
        // Ok is on the slider's top-level window, the one showing the setting.
        button(level.getTopLevelAncestor(), "Ok").doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return !setting.isShowing();
      }
    });
  }

  /** @return the messages, one a line */
  static String text(final JList list)
  {
    String text = "";
    for (int i = 0; i < list.getModel().getSize(); i++)
    {
      // Every entry is cast to JLabel, and an empty list gives an empty string.
      text += ((javax.swing.JLabel) list.getModel().getElementAt(i)).getText() + System.lineSeparator();
    }
    return text;
  }

  /** Exports the messages through the list's context menu into the file. */
  static void export(final JList list, final File file) throws Exception
  {
    final JMenuItem export = popupItem(list, "Export");
    // invokeLater is used because the click opens a modal chooser, which would block invokeAndWait
    // until the chooser closed.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        export.doClick();
      }
    });
    final JFileChooser chooser = (JFileChooser) waitFor(new Callable()
    {
      public Object call()
      {
        Window dialog = showing(JDialog.class, JFileChooser.class);
        return dialog == null ? null : find(dialog, JFileChooser.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        // Either outcome ends the wait: a written file, or a question about an existing one.
        return file.exists() || showing(JDialog.class, JOptionPane.class) != null;
      }
    });
  }

  /** Opens the list's context menu with a right click and returns its item. */
  static JMenuItem popupItem(final JList list, final String text) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // A release with the popup-trigger flag set and the right button at (5,5) asks the list
        // for its context menu.
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
            MouseEvent.BUTTON3));
      }
    });
    return (JMenuItem) waitFor(new Callable()
    {
      public Object call()
      {
        // Every window is searched, as the menu may show in a window of its own; null keeps the
        // wait going until a matching JMenuItem appears.
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
          Component item = button(windows[i], text);
          if (item instanceof JMenuItem)
          {
            return item;
          }
        }
        return null;
      }
    });
  }
}
