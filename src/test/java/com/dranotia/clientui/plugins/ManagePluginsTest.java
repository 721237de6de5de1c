package com.dranotia.clientui.plugins;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Server plug-ins: a file that is no plug-in file is refused; two plug-ins are installed, listed
 * by the names their files give (in the About box too), listed again when the page is reopened,
 * and one, which has a client part, is removed with the note that the client must be restarted.
 */
public class ManagePluginsTest
{
  @Test
  public void pluginsAreInstalledListedAgainAndRemoved() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    launch("PlugIns");
    File text = File.createTempFile("notes", ".txt");
    text.deleteOnExit();
    press(enabled((Component) waitFor(page()), "Install plug-in"));
    choose(text);
    waitFor(logs(frame, "Only plug-in files"));
    installPlugin(plugin("FirstPlugin", "LabelFirstPlugin.properties", "FirstPluginTask=Task of the first plug-in\n"));
    installPlugin(plugin("SecondPlugin"));
    waitFor(cell((Component) waitFor(page()), "Name of SecondPlugin"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        menuItem(frame, "About").doClick();
      }
    });
    // the About box lists the installed plug-ins by name
    Component listed = (Component) waitFor(new Callable()
    {
      public Object call()
      {
        Window about = showing(com.dranotia.markvision.tasks.AboutDialog.class, javax.swing.JTextArea.class);
        return about == null ? null : label(about, "Name of SecondPlugin");
      }
    });
    press(button(SwingUtilities.getWindowAncestor(listed), "Ok"));

    Window page = (Window) waitFor(page());
    press(button(page, "Close"));
    waitFor(hidden(page));
    launch("PlugIns");
    waitFor(cell((Component) waitFor(page()), "SecondPlugin"));
    final JTable table = (JTable) waitFor(cell((Component) waitFor(page()), "FirstPlugin"));
    remove(table, "FirstPlugin");
    // it had a client part, which stays loaded until the client is restarted
    assertTrue(message().indexOf(com.dranotia.util.LabelResourceManager.getLabelResource("Label")
        .getString("PluginClientRestartRequired")) >= 0);
    closeMessage();
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(table.getRowCount() == 1);
      }
    });
  }

  /**
   * A plug-in file whose extension is in capitals and whose name holds a "$" is installed; offered
   * again, it is refused as already installed. It is removed again.
   */
  @Test
  public void aPluginFileInCapitalsWithADollarInItsNameIsInstalled() throws Exception
  {
    open("admin", "standin");
    launch("PlugIns");
    File plugin = plugin("Cost$1");
    File capitals = new File(plugin.getParent(), plugin.getName().replace(".mvp", ".MVP"));
    capitals.deleteOnExit();
    assertTrue(plugin.renameTo(capitals));
    installPlugin(capitals);
    press(enabled((Component) waitFor(page()), "Install plug-in"));
    choose(capitals);
    assertTrue(message(), message().indexOf("\"Name of Cost$1\" is already installed.") >= 0);
    closeMessage();

    final JTable table = (JTable) waitFor(cell((Component) waitFor(page()), "Name of Cost$1"));
    remove(table, "Cost$1");
    closeMessage();
    Window page = (Window) waitFor(page());
    press(button(page, "Close"));
    waitFor(hidden(page));
    // this window no longer shows the notices of plug-ins that later tests install
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        com.dranotia.markvision.MarkVisionPanel.getMarkVisionPanel().shutDown();
      }
    });
  }

  /** Selects the rows of the plug-in, removes them, and waits for the removal's message. */
  static void remove(final JTable table, final String plugin) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int row = 0; row < table.getRowCount(); row++)
        {
          if (String.valueOf(table.getValueAt(row, 0)).indexOf(plugin) >= 0)
          {
            table.setRowSelectionInterval(row, row);
          }
        }
      }
    });
    press(button((Component) waitFor(page()), "Remove"));
    assertTrue(message().indexOf("Remove the selected plug-ins?") >= 0);
    closeMessage();
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(message().indexOf("was removed") >= 0);
      }
    });
  }

  static Callable page()
  {
    return new Callable()
    {
      public Object call()
      {
        return showing(Window.class, ManagePlugins.class);
      }
    };
  }

  static Callable hidden(final Window window)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!window.isShowing());
      }
    };
  }
}
