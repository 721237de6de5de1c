package com.dranotia.markvision.taskprovision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Export and import of the server's configuration: an exported .ssf file brings back the settings
 * of its time, and a file that is no export is refused with the code's message.
 */
public class FileChooserProviderTest
{
  @Test
  public void importOfTheExportBringsBackItsSettingsAndAnotherFileIsRefused() throws Exception
  {
    open("admin", "standin");
    File export = new File(System.getProperty("java.io.tmpdir"), "server" + System.nanoTime() + ".ssf");
    export.deleteOnExit();
    launch("ExportSettings");
    // the export reports from inside the chooser's approve, so it is pressed later
    final javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) waitFor(new Callable()
    {
      public Object call()
      {
        Window dialog = showing(javax.swing.JDialog.class, javax.swing.JFileChooser.class);
        return dialog == null ? null : find(dialog, javax.swing.JFileChooser.class);
      }
    });
    chooser.setSelectedFile(export);
    press(button(chooser, "Export"));
    assertTrue(message().indexOf("The server settings were exported.") >= 0);
    closeMessage();

    // a setting changed after the export
    type(pingInterval("5"), "7");
    final Window page = showing(Window.class, com.dranotia.markvision.tasks.AdministrativeSettingsPage.class);
    // OK applies every tab, and the discovery profiles tab's setting reads its choice on the
    // conduit's worker (before that, OK throws a NullPointerException on the event thread)
    com.dranotia.markvision.tasks.PersonalSettingsPageTest.settingsRead(page);
    press(button(page, "Ok"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!page.isShowing());
      }
    });

    File other = File.createTempFile("other", ".ssf");
    other.deleteOnExit();
    FileWriter text = new FileWriter(other);
    text.write("no export\n");
    text.close();
    launch("ImportSettings");
    choose(other);
    assertTrue(message().indexOf("The settings could not be imported") >= 0);
    closeMessage();

    launch("ImportSettings");
    choose(export);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(message().indexOf("The server settings were imported.") >= 0);
      }
    });
    closeMessage();
    pingInterval("5");
  }

  /** A file that cannot be read is not imported, and the chooser shows again for another choice. */
  @Test
  public void unreadableFileIsRefusedAndTheChooserShowsAgain() throws Exception
  {
    open("admin", "standin");
    launch("ImportSettings");
    choose(new File(System.getProperty("java.io.tmpdir"), "missing" + System.nanoTime() + ".ssf"));
    assertTrue(message().indexOf("The settings could not be imported") >= 0);
    closeMessage();
    final javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) waitFor(new Callable()
    {
      public Object call()
      {
        Window dialog = showing(javax.swing.JDialog.class, javax.swing.JFileChooser.class);
        return dialog == null ? null : find(dialog, javax.swing.JFileChooser.class);
      }
    });
    javax.swing.SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        chooser.cancelSelection();
      }
    });
  }
}
