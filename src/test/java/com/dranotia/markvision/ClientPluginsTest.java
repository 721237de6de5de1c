package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Client plug-ins: the client resources of a plug-in the server has are loaded at login, from the
 * server's web port, and those of a plug-in installed while the main window is open are loaded on
 * the server's pluginChanged notice.
 */
public class ClientPluginsTest
{
  @Test
  public void clientResourcesAreLoadedAtLoginAndWhenAPluginIsInstalled() throws Exception
  {
    open("admin", "standin");
    launch("PlugIns");
    installPlugin(plugin("TaskPlugin", "MarkVisionTaskPlugin.properties",
        "Tasks [\n PluginTask [\n icon = /graphics/tasks/A.gif\n provider = HelpTaskProvider\n"
            + " target = URL.MarkVisionHelp\n ]\n]\nMenu [\n Administration [\n PluginTask = PluginTask\n ]\n]\n"));
    press(button(showing(Window.class, com.dranotia.clientui.plugins.ManagePlugins.class), "Close"));

    StartTest.startMain("localhost");
    StartTest.submit((Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, JPasswordField.class);
      }
    }), "admin", "standin");
    // the main window of this login, loaded with the plug-in's resources
    final JFrame main = (JFrame) waitFor(new Callable()
    {
      public Object call()
      {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
          if (frames[i].isShowing() && frames[i].getClass().getName().endsWith("MarkVisionFrame")
              && frames[i].getClass().getClassLoader() != ClientPluginsTest.class.getClassLoader())
          {
            return frames[i];
          }
        }
        return null;
      }
    });
    assertNotNull(waitFor(new Callable()
    {
      public Object call()
      {
        return menuItem(main, "PluginTask");
      }
    }));
    // the window's panel makes itself the one tasks are launched in from its initialize, on the
    // conduit's worker, after the window shows
    final Class panel = main.getClass().getClassLoader().loadClass("com.dranotia.markvision.MarkVisionPanel");
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        Object current = panel.getMethod("getMarkVisionPanel").invoke(null);
        return Boolean.valueOf(current != null && SwingUtilities.isDescendingFrom((Component) current, main));
      }
    });

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        try
        {
          Class panel = main.getClass().getClassLoader().loadClass("com.dranotia.markvision.MarkVisionPanel");
          panel.getMethod("launchTask", String.class).invoke(panel.getMethod("getMarkVisionPanel").invoke(null), "PlugIns");
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    });
    installPlugin(plugin("MenuPlugin", "MarkVisionMenuPlugin.properties",
        "Tasks [\n MenuPluginTask [\n icon = /graphics/tasks/A.gif\n provider = HelpTaskProvider\n"
            + " target = URL.MarkVisionHelp\n ]\n]\nMenu [\n PluginMenu [\n PlugIns = PlugIns\n ]\n"
            + " Administration [\n MenuPluginTask = MenuPluginTask\n ]\n]\n",
        "LabelMenuPlugin.properties", "MenuPluginTask=Task of the menu plug-in\n"));
    // the installing client's menu gains the plug-in's task, with its label
    assertNotNull(waitFor(new Callable()
    {
      public Object call()
      {
        return menuItem(main, "Task of the menu plug-in");
      }
    }));
    waitFor(new Callable()
    {
      public Object call()
      {
        for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++)
        {
          if (main.getJMenuBar().getMenu(i) != null && main.getJMenuBar().getMenu(i).getText().indexOf("PluginMenu") >= 0)
          {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      }
    });
  }
}
