/*
 * Checks that the toolbar Refresh rebuilds the device names page. The test logs in, selects one
 * device, launches the DeviceNames task and keeps the page once its text field shows "Office
 * printer". It then clicks the toolbar button whose tooltip mentions Refresh and waits for a
 * different page instance showing the same name.
 */
package com.dranotia.clientui;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.clientui.device.InnerDeviceNames;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The toolbar's Refresh builds the page of the current task again.
 */
public class RefreshTest
{
  @Test
  public void buildsTheCurrentPageAgain() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("DeviceNames");
    // A null page lets any names page match; the page is kept so the rebuilt one can be told
    // apart.
    final Component page = (Component) waitFor(names(frame, null));
    AbstractButton refresh = (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        List buttons = all(frame, AbstractButton.class);
        for (int i = 0; i < buttons.size(); i++)
        {
          // String.valueOf turns a missing tooltip into "null", so buttons without one are skipped
          // rather than failing.
          if (String.valueOf(((AbstractButton) buttons.get(i)).getToolTipText()).indexOf("Refresh") >= 0)
          {
            return buttons.get(i);
          }
        }
        return null;
      }
    });
    click(refresh);
    waitFor(names(frame, page));
  }

  /** @return a condition that gives the device names page once it shows the name, if not page */
  private static Callable names(final MarkVisionFrame frame, final Component page)
  {
    return new Callable()
    {
      public Object call()
      {
        Component names = find(frame, InnerDeviceNames.class);
        JTextField name = names == null ? null : (JTextField) find(names, JTextField.class);
        // The != check compares identity, so the page that was already showing never matches.
        return name != null && name.getText().equals("Office printer") && names != page ? names : null;
      }
    };
  }
}
