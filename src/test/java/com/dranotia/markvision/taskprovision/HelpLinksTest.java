package com.dranotia.markvision.taskprovision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.conduit.BrowserSelectionPanel;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPHelpButton;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.help.JHelpContentViewer;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The help pages of the Help menu open in the browser of the browser setting, which is asked for
 * on first use; the field help of that question opens the help set's page.
 */
public class HelpLinksTest
{
  @Test
  public void helpMenuAsksForBrowserOnceRefusesMissingOneAndOpensHelpPageInIt() throws Exception
  {
    File browser = browser();
    final MarkVisionFrame frame = open("admin", "standin");
    launchHelp(frame);
    final Window dialog = browserDialog();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((AbstractButton) find(dialog, MVPHelpButton.class)).doClick();
      }
    });
    JHelpContentViewer viewer = (JHelpContentViewer) waitFor(new Callable()
    {
      public Object call()
      {
        return find(dialog, JHelpContentViewer.class);
      }
    });
    assertTrue(viewer.getModel().getCurrentURL().toString().endsWith("help/field.html"));

    choose(dialog, new File(browser.getParent(), "missing").getPath());
    assertTrue(message().indexOf("could not be started") >= 0);
    closeMessage();
    choose(browserDialog(), browser.getPath());
    assertEquals("http://localhost:9180/markvision/help/index.html", opened(browser));

    // the browser is kept: the next help link opens at once
    launchHelp(frame);
    assertEquals("http://localhost:9180/markvision/help/index.html", opened(browser));
    assertNull(showing(JDialog.class, BrowserSelectionPanel.class));
  }

  static void launchHelp(final MarkVisionFrame frame) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        menuItem(frame, "MarkVision help").doClick();
      }
    });
  }

  public static Window browserDialog() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        Window dialog = showing(JDialog.class, BrowserSelectionPanel.class);
        return dialog != null && find(dialog, JTextField.class).isEnabled() ? dialog : null;
      }
    });
  }

  /** Enters the browser in the browser dialog and closes it with OK. */
  public static void choose(final Window dialog, final String path) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTextField) find(dialog, JTextField.class)).setText(path);
        button(dialog, "Ok").doClick();
      }
    });
  }
}
