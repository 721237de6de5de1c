/*
 * Opens the view that the first run makes for one printer and waits for its status, toner and
 * operator panel parts. It then opens the view manager, selects the first view and checks that a
 * blank name turns Apply off. Finally it renames the view and checks that the new name reaches
 * both the menu and the manager's list.
 */
package com.dranotia.markvision.tasks.customview;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.clientui.device.printer.TonerPanel;
import com.dranotia.clientui.device.printer.oppanel.Oppanel;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The custom view made on the first run shows several tasks side by side for the selected
 * printer; renamed in the editor (which takes no empty name), it keeps the new name.
 */
public class CustomViewTest
{
  @Test
  public void defaultViewShowsItsTasksAndIsRenamed() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    // The first-run view's menu entry is awaited so the launch below has a task to open.
    waitFor(new Callable()
    {
      public Object call()
      {
        return menuItem(frame, "Printer overview");
      }
    });
    selectDevices(frame, "Office printer");
    launch("CustomView1");
    final CustomView view = (CustomView) waitFor(found(frame, CustomView.class));
    waitFor(found(view, StatusPanel.class));
    waitFor(found(view, TonerPanel.class));
    waitFor(found(view, Oppanel.class));

    launch("ManageCustomViews");
    Window window = window();
    select(window);
    final CustomViewPanel editor = (CustomViewPanel) waitFor(found(window, CustomViewPanel.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        return editor._name.getText().indexOf("Printer overview") >= 0 ? Boolean.TRUE : null;
      }
    });
    // A name of one space counts as empty, so the wait below returns TRUE only once Apply is
    // disabled; null keeps waitFor polling.
    type(editor._name, " ");
    waitFor(new Callable()
    {
      public Object call()
      {
        return editor._applyButton.isEnabled() ? null : Boolean.TRUE;
      }
    });
    type(editor._name, "Front desk");
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        return editor._applyButton.isEnabled() ? editor._applyButton : null;
      }
    }));
    waitFor(new Callable()
    {
      public Object call()
      {
        return menuItem(frame, "Front desk");
      }
    });
    press(button(window, "Ok"));

    launch("ManageCustomViews");
    // A new manager window is read: exactly one entry, named "Front desk", shows the rename
    // replaced the name instead of adding a view.
    final JList list = (JList) find(window(), JList.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return list.getModel().getSize() == 1 && String.valueOf(list.getModel().getElementAt(0)).equals("Front desk")
            ? Boolean.TRUE : null;
      }
    });
  }

  static Window window() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JFrame.class, CustomViewsPanel.class);
      }
    });
  }

  /** Selects the first entry of the editor's list. */
  static void select(Window window) throws Exception
  {
    final JList list = (JList) waitFor(found(window, JList.class));
    // The list may still be empty when its window shows, so selecting index 0 waits for an entry.
    waitFor(new Callable()
    {
      public Object call()
      {
        return list.getModel().getSize() > 0 ? Boolean.TRUE : null;
      }
    });
    // The selection is made on the event thread, where Swing components are changed.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        list.setSelectedIndex(0);
      }
    });
  }
}
