/*
 * Collects printer statistics through the CollectStatistics page, then relaunches the page to
 * e-mail the archive. An address without a domain must be refused before a valid one is sent. Each
 * step waits on a polling condition that returns null until it holds: window finds the showing
 * frame holding the page, and enabled yields a button once it can be pressed.
 */
package com.dranotia.clientui.device.printer.statistics;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Collecting the job statistics of all printers into the archive, which then can be viewed and
 * e-mailed; an address that is not one is refused.
 */
public class CollectPrinterStatisticsTest
{
  @Test
  public void statisticsOfAllPrintersAreCollectedAndMailed() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    launch("CollectStatistics");
    Window window = window();
    // the page reads, in its initialize, the object that Collect saves the printer selection to
    final CollectPrinterStatistics page = (CollectPrinterStatistics) find(window, CollectPrinterStatistics.class);
    // Nothing is pressed until _persistentObject is non-null; a null return keeps the wait going.
    waitFor(new Callable()
    {
      public Object call()
      {
        return page._persistentObject;
      }
    });
    press((JRadioButton) find(window, JRadioButton.class));
    press((AbstractButton) waitFor(enabled(window, "Collect now")));
    waitFor(logs(frame, "Finished collecting printer statistics"));
    press(button(window, "Ok"));

    launch("CollectStatistics");
    // The window is looked up again after the relaunch instead of reusing the earlier reference.
    press((AbstractButton) waitFor(enabled(window(), "E-mail...")));
    final JDialog email = (JDialog) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JDialog.class, EmailSettings.class);
      }
    });
    EmailSettings settings = (EmailSettings) find(email, EmailSettings.class);
    type(settings._SMTPServer, "localhost");
    // An address without a domain, so Apply must bring up the validation message asserted below.
    type(settings._emailAddress, "operations");
    type(settings._fromAddress, "statistics@office.lan");
    press(button(email, "Apply"));
    assertTrue(message().indexOf("Please enter valid e-mail address") >= 0);
    // The message is closed before the valid address is typed, and Send is then awaited as enabled
    // rather than pressed at once.
    closeMessage();
    type(settings._emailAddress, "operations@office.lan");
    press((AbstractButton) waitFor(enabled(email, "Send")));
    waitFor(logs(frame, "Finished emailing printer statistics"));
  }

  static Window window() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JFrame.class, CollectPrinterStatistics.class);
      }
    });
  }

  /**
   * Unlike the oppanel test's helper of the same name, this one needs no particular page around
   * the button, only that it exists and is enabled.
   */
  static Callable enabled(final java.awt.Component root, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        AbstractButton button = button(root, text);
        return button != null && button.isEnabled() ? button : null;
      }
    };
  }
}
