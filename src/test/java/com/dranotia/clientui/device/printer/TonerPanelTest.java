/*
 * Checks the supplies page for two selected printers: after opening the client and launching the
 * page, it polls until black and cyan toner names, a 15,000 capacity and a showing progress bar
 * reading 20% all appear; bar searches the component tree depth-first for that bar.
 */
package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPProgressBar;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The supplies of the selected printers: name, capacity and fill level in percent.
 */
public class TonerPanelTest
{
  @Test
  public void suppliesOfEachSelectedPrinterWithTheirLevels() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("TonerInkLevels");
    waitFor(new Callable()
    {
      public Object call()
      {
        // The condition yields null, not FALSE, until all four items are present at once.
        return label(frame, "Black Toner") != null && label(frame, "15,000") != null
            && label(frame, "Cyan Toner") != null && bar(frame, "20%") ? Boolean.TRUE : null;
      }
    });
  }

  /** @return whether a showing progress bar under root reads text */
  static boolean bar(Component root, String text)
  {
    // A bar that is not showing is skipped even when its text matches.
    if (root instanceof MVPProgressBar && root.isShowing() && text.equals(((MVPProgressBar) root).getString()))
    {
      return true;
    }
    // Non-container components give an empty array, so the recursion stops at leaves; the first
    // match found returns true at once.
    Component[] children = root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      if (bar(children[i], text))
      {
        return true;
      }
    }
    return false;
  }
}
