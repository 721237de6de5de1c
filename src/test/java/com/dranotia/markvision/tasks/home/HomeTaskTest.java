package com.dranotia.markvision.tasks.home;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.MVDialog;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.tasks.AboutDialog;
import com.dranotia.util.MVPLinkLabel;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The home page: its questions open their answers in the browser, and a quadrant customised with
 * a heading and a task shows them, also when customised again; an empty heading is refused.
 */
public class HomeTaskTest
{
  @Test
  public void answersQuestionAndCustomizedQuadrantShowsHeadingAndTask() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final HomeTask home = (HomeTask) waitFor(new Callable()
    {
      public Object call()
      {
        return find(frame, HomeTask.class);
      }
    });
    File browser = browser();
    useBrowser(browser);
    assertTrue(((javax.swing.DefaultComboBoxModel) home._howDoIComboBox.getModel()).getIndexOf("HowDoIGetHelp") >= 0);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        home._howDoIComboBox.setSelectedItem("HowDoISetUpMarkVision");
        button(home, "Answer").doClick();
      }
    });
    assertEquals("http://localhost:9180/markvision/help/faq/setup.html", opened(browser));

    final CustomizePanel customize = customize(home);
    final Window dialog = (Window) customize.getTopLevelAncestor();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        customize._heading.setText("");
      }
    });
    assertFalse(button(dialog, "Ok").isEnabled());
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        customize._heading.setText("My tasks");
      }
    });
    moveRight(dialog, customize._taskList, "About");
    ok(dialog);

    // the quadrant shows the heading, and its link opens the task
    final MVPLinkLabel about = (MVPLinkLabel) waitFor(new Callable()
    {
      public Object call()
      {
        return home._quadrants[3].getTitle().equals("My tasks") ? link(home._quadrants[3], "About") : null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        about.doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AboutDialog.class, JTextArea.class);
      }
    });
    closeAbout();

    final CustomizePanel again = customize(home);
    waitFor(new Callable()
    {
      public Object call()
      {
        return again._heading.getText().equals("My tasks") && again._taskList.getRightListContents().size() > 0;
      }
    });
    assertTrue(((Task) again._taskList.getRightListContents().lastElement()).getId().equals("About"));
  }

  /**
   * Opens the customize dialog of the last quadrant and waits for its data: the dialog reads what
   * the home page's initialize has read or stored (the quadrant shows its heading then), and lists
   * the tasks one by one on the event thread after it enables its heading.
   */
  static CustomizePanel customize(final HomeTask home) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(home._quadrants[3].getTitle().length() > 0);
      }
    });
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        home._quadrants[3]._customize.doClick();
      }
    });
    return (CustomizePanel) waitFor(new Callable()
    {
      public Object call()
      {
        Window dialog = showing(MVDialog.class, CustomizePanel.class);
        CustomizePanel panel = dialog == null ? null : (CustomizePanel) find(dialog, CustomizePanel.class);
        return panel != null && panel._heading.isEnabled() && listsAll(panel._enumerator, panel._taskList, "HomeTask") ? panel : null;
      }
    });
  }

  static void closeAbout() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(showing(AboutDialog.class, JTextArea.class), "Ok").doClick();
      }
    });
  }
}
