/*
 * Selects two devices, presses the enabled toolbar button whose tooltip mentions removing the
 * selection, confirms its prompt, and checks that the Quick Find list then holds only the Office
 * printer, both at once and after a fresh wildcard find.
 */
package com.dranotia.clientui.device.find;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.Test;

/**
 * The toolbar's Remove button takes the devices selected in Quick Find off the server.
 */
public class RemoveSelectedDevicesTest
{
  @Test
  public void removesTheSelectedDevicesAfterConfirmation() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Hall printer", "Print server 1");
    // The condition returns null until an enabled button with that tooltip exists.
    final AbstractButton remove = (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        List buttons = all(frame, AbstractButton.class);
        for (int i = 0; i < buttons.size(); i++)
        {
          AbstractButton button = (AbstractButton) buttons.get(i);
          // String.valueOf turns a missing tooltip into "null", which lacks the text, so such
          // buttons are skipped.
          if (button.isEnabled() && String.valueOf(button.getToolTipText()).indexOf("Remove selected") >= 0)
          {
            return button;
          }
        }
        return null;
      }
    });
    press(remove);
    assertTrue(message().indexOf("Remove the selected devices from the server?") >= 0);
    closeMessage();
    waitFor(listed(frame, "Office printer"));

    // found again, they are gone
    quickFind(frame, "*");
    // A wildcard find now matches one device on the server, since the two removed are gone.
    waitFor(logs(frame, "Found 1 devices matching \"*\""));
    waitFor(listed(frame, "Office printer"));
  }

  /** @return a condition: the Quick Find list shows exactly the device */
  private static Callable listed(final MarkVisionFrame frame, final String device)
  {
    return new Callable()
    {
      public Object call()
      {
        JList list = (JList) find(find(frame, FindResults.class), JList.class);
        // True only for a list of exactly one entry whose text equals the device name.
        return Boolean.valueOf(list.getModel().getSize() == 1 && String.valueOf(list.getModel().getElementAt(0)).equals(device));
      }
    };
  }
}
