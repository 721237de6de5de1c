package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.tasks.home.HomeTask;

import java.util.concurrent.Callable;


import org.junit.Test;

/**
 * The toolbar's Back and Forward go through the tasks shown in the main window.
 */
public class TaskHistoryTest
{
  @Test
  public void backReturnsToHomePageAndForwardToTheTaskLeft() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final MarkVisionToolbar toolbar = MarkVisionPanel.getMarkVisionPanel()._toolbar;
    waitFor(new Callable()
    {
      public Object call()
      {
        return find(frame, HomeTask.class);
      }
    });
    assertFalse(toolbar._backwardButton.isEnabled());

    listed(frame, deviceTask());
    chooseInAllTasks(frame, deviceTask());
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Select one or more devices");
      }
    });

    click(toolbar._backwardButton);
    waitFor(new Callable()
    {
      public Object call()
      {
        return find(frame, HomeTask.class);
      }
    });
    assertTrue(toolbar._forwardButton.isEnabled());
    assertFalse(toolbar._backwardButton.isEnabled());

    click(toolbar._forwardButton);
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Select one or more devices");
      }
    });
    assertFalse(toolbar._forwardButton.isEnabled());
    assertTrue(toolbar._backwardButton.isEnabled());
  }

  /**
   * Waits for the All Tasks list to hold the task: the list is filled by its initialize, on the
   * conduit's worker, after the main window shows.
   */
  static void listed(final MarkVisionFrame frame, final String taskId) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        MarkVisionTaskList allTasks = (MarkVisionTaskList) find(frame.getJMenuBar(), MarkVisionTaskList.class);
        for (int i = 0; allTasks != null && i < allTasks._allTasksBox.getItemCount(); i++)
        {
          if (((Task) allTasks._allTasksBox.getItemAt(i)).getId().equals(taskId))
          {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      }
    });
  }
}
