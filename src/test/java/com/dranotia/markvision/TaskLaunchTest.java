package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.clientui.setup.WelcomeDialog;
import com.dranotia.clientui.setup.WelcomePanel;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.tasks.AboutDialog;
import com.dranotia.markvision.tasks.home.HomeTask;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A task opens from the menu, the All Tasks list, the toolbar and the home page links.
 */
public class TaskLaunchTest
{
  @Test
  public void taskOpensFromMenuAllTasksToolbarAndHomeLink() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    onEventThread(new Runnable()
    {
      public void run()
      {
        menuItem(frame, "About").doClick();
      }
    });
    final Window about = waitForWindow(AboutDialog.class, JTextArea.class);
    onEventThread(new Runnable()
    {
      public void run()
      {
        button(about, "Ok").doClick();
      }
    });

    // All Tasks: a task shown in the main window, which asks for devices first
    chooseInAllTasks(frame, deviceTask());
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Select one or more devices");
      }
    });

    // the toolbar's Home button, which the toolbar makes on the conduit's worker after the window
    // shows
    click((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        Container toolbar = MarkVisionPanel.getMarkVisionPanel()._toolbar;
        for (int i = 0; i < toolbar.getComponentCount(); i++)
        {
          Object task = ((javax.swing.JComponent) toolbar.getComponent(i)).getClientProperty("task");
          if (task != null && ((Task) task).getId().equals("HomeTask"))
          {
            return toolbar.getComponent(i);
          }
        }
        return null;
      }
    }));
    final HomeTask home = (HomeTask) waitFor(new Callable()
    {
      public Object call()
      {
        return find(frame, HomeTask.class);
      }
    });

    // the setup link of the home page, made once the page's initialize has read its quadrants
    waitFor(new Callable()
    {
      public Object call()
      {
        return link(home, "MarkVisionSetup");
      }
    });
    onEventThread(new Runnable()
    {
      public void run()
      {
        link(home, "MarkVisionSetup").doClick();
      }
    });
    final Window welcome = waitForWindow(WelcomeDialog.class, WelcomePanel.class);
    onEventThread(new Runnable()
    {
      public void run()
      {
        button(welcome, "Cancel").doClick();
      }
    });
  }


  static Window waitForWindow(final Class type, final Class holding) throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(type, holding);
      }
    });
  }

  static void onEventThread(Runnable run) throws Exception
  {
    SwingUtilities.invokeAndWait(run);
  }
}
