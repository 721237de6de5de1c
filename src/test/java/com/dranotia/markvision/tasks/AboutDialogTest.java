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
    final JTextArea copyright = (JTextArea) find(about, JTextArea.class);
    assertTrue(copyright.getText().startsWith("Copyright 2026"));

    // The double click goes to the copyright text: one sent to the dialog itself is passed on to
    // whatever lies under the real pointer, which the About box now covers.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        copyright.dispatchEvent(new MouseEvent(copyright, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
      }
    });
    String diagnostics = (String) waitFor(new Callable()
    {
      public Object call()
      {
        // Read off the event thread, the box has no text area for a moment while it is rebuilt.
        JTextArea area = (JTextArea) find(about, JTextArea.class);
        return area != null && area.getText().indexOf("java.version") >= 0 ? area.getText() : null;
      }
    });
    assertTrue(diagnostics.indexOf("Version\t1.0\n") >= 0);
    assertTrue(diagnostics.indexOf("Build\t1\n") >= 0);
  }
}
