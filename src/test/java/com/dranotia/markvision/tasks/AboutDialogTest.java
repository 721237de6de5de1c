package com.dranotia.markvision.tasks;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The About box from the Help menu: the copyright date, and on a double click the version and
 * build of the settings.
 */
public class AboutDialogTest
{
  @Test
  public void helpMenuOpensAboutWithCopyrightThenDiagnosticsWithVersionAndBuild() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        menuItem(frame, "About").doClick();
      }
    });
    final Window about = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AboutDialog.class, JTextArea.class);
      }
    });
    assertTrue(((JTextArea) find(about, JTextArea.class)).getText().startsWith("Copyright 2026"));

    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
      }
    });
    String diagnostics = (String) waitFor(new Callable()
    {
      public Object call()
      {
        String text = ((JTextArea) find(about, JTextArea.class)).getText();
        return text.indexOf("java.version") >= 0 ? text : null;
      }
    });
    assertTrue(diagnostics.indexOf("Version\t1.0\n") >= 0);
    assertTrue(diagnostics.indexOf("Build\t1\n") >= 0);
  }
}
