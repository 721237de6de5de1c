/*
 * Logs in, opens a device task from All Tasks, then presses the toolbar's Back and Forward and
 * checks each step by waiting for what the frame shows. The buttons are read straight from the
 * package-visible fields of the panel's toolbar, whose enabled state is asserted after each move.
 */
package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    // The home page is the only history entry at first, so Back has nothing to return to.
    assertFalse(toolbar._backwardButton.isEnabled());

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
    // Back leaves the home page as the current entry with the device task one step ahead, so only
    // Forward is enabled.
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
}
