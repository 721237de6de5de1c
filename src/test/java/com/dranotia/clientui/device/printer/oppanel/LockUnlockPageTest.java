/*
 * Locks the operator panels of two selected printers and waits for a finished log line from each.
 * It then leaves through HomeTask and relaunches the page, expecting Unlock enabled and Lock shown
 * but disabled. The enabled helper is the polling condition for both steps.
 */
package com.dranotia.clientui.device.printer.oppanel;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * Locking the operator panels of the selected printers: the page then offers Unlock only, also
 * when it is opened again.
 */
public class LockUnlockPageTest
{
  @Test
  public void lockedPanelsOfferOnlyUnlock() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("LockOperatorPanel");
    press((AbstractButton) waitFor(enabled(frame, "Lock")));
    waitFor(logs(frame, "Finished locking the operator panel of Office printer."));
    waitFor(logs(frame, "Finished locking the operator panel of Hall printer."));

    // Relaunching after HomeTask checks the state a reopened page shows, not the page that did the
    // locking.
    launch("HomeTask");
    launch("LockOperatorPanel");
    waitFor(enabled(frame, "Unlock"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return button(frame, "Lock") != null && !button(frame, "Lock").isEnabled() ? Boolean.TRUE : null;
      }
    });
  }

  static Callable enabled(final java.awt.Component root, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        AbstractButton button = button(root, text);
        // Requiring a LockUnlockPage under root keeps a same-labelled button elsewhere in the
        // frame from ending the wait; the button itself is returned so the caller can press it.
        return button != null && button.isEnabled() && find(root, LockUnlockPage.class) != null ? button : null;
      }
    };
  }
}
