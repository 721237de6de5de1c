package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.tasks.AboutDialog;
import com.dranotia.util.MVPList;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The frequent tasks chosen in the personal settings become toolbar buttons that open their task,
 * and are chosen still when the settings are opened again.
 */
public class MarkVisionToolbarAuxTest
{
  @Test
  public void chosenFrequentTaskGetsToolbarButtonThatOpensIt() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final MarkVisionToolbar toolbar = MarkVisionPanel.getMarkVisionPanel()._toolbar;
    final MarkVisionToolbarAux aux = settings(frame);
    final Window dialog = (Window) aux.getTopLevelAncestor();
    // the list selects its first task when it gets the focus, and tasks added next to it after
    // that join the selection, which moveRight keeps when About is the first of it
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        aux._taskList.getLeftList().clearSelection();
      }
    });
    moveRight(dialog, aux._taskList, "About");
    ok(dialog);

    final AbstractButton about = (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        for (int i = 0; i < toolbar.getComponentCount(); i++)
        {
          Component button = toolbar.getComponent(i);
          Object task = ((JComponent) button).getClientProperty("task");
          if (task != null && ((Task) task).getId().equals("About") && button.isShowing())
          {
            return button;
          }
        }
        return null;
      }
    });
    click(about);
    waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AboutDialog.class, JTextArea.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(showing(AboutDialog.class, JTextArea.class), "Ok").doClick();
      }
    });

    final MarkVisionToolbarAux again = settings(frame);
    waitFor(new Callable()
    {
      public Object call()
      {
        return again._taskList.getRightListContents().size() > 0
            && ((Task) again._taskList.getRightListContents().lastElement()).getId().equals("About");
      }
    });
  }

  /** A letter pressed while the last task of the list is selected selects a task it begins. */
  @Test
  public void letterOnTheLastTaskSelectsATaskItBegins() throws Exception
  {
    final MarkVisionToolbarAux aux = settings(open("admin", "standin"));
    final MVPList list = aux._taskList.getLeftList();
    final char letter = list.getModel().getElementAt(0).toString().charAt(0);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        list.setSelectedIndex(list.getModel().getSize() - 1);
        try
        {
          list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, letter));
        }
        finally
        {
          button(aux.getTopLevelAncestor(), "Cancel").doClick();
        }
      }
    });
    assertEquals(letter, list.getSelectedValue().toString().charAt(0));
  }

  /**
   * Opens the frequent tasks setting and waits for its lists to hold every task: the setting adds
   * them one by one on the event thread, and one of the chosen tasks added after a move puts the
   * chosen list back as it was read.
   */
  static MarkVisionToolbarAux settings(MarkVisionFrame frame) throws Exception
  {
    final MarkVisionToolbarAux aux = (MarkVisionToolbarAux) openSetting(frame, "markvision.MarkVisionToolbarAux");
    waitFor(new Callable()
    {
      public Object call()
      {
        return aux._taskList.getLeftListContents().size() > 0 && listsAll(aux._enumerator, aux._taskList, null);
      }
    });
    return aux;
  }
}
