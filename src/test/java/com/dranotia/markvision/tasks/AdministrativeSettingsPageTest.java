package com.dranotia.markvision.tasks;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.RadioSpinner;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * Administrative settings: the status ping interval (minutes) is kept by the server, and one
 * above its maximum of 60 is not taken.
 */
public class AdministrativeSettingsPageTest
{
  @Test
  public void pingIntervalIsKeptAndOneAboveTheMaximumIsNotTaken() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    JTextField ping = pingInterval("5");
    type(ping, "75");
    assertEquals("", ping.getText());
    type(ping, "7");
    final Window page = showing(Window.class, AdministrativeSettingsPage.class);
    // Apply writes every tab, and the discovery profiles tab's setting reads its choice on the
    // conduit's worker (before that, Apply throws a NullPointerException on the event thread)
    PersonalSettingsPageTest.settingsRead(page);
    press(button(page, "Apply"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Finished applying administrative settings changes");
      }
    });
    press(button(page, "Ok"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!page.isShowing());
      }
    });
    pingInterval("7");
  }

  @Test
  public void applyIsOffWhileTheSessionTimeoutFieldIsEmpty() throws Exception
  {
    open("admin", "standin");
    launch("AdministrativeSettings");
    // the session time-out choices are turned on with the stored values
    final RadioSpinner session = (RadioSpinner) waitFor(new Callable()
    {
      public Object call()
      {
        Window page = showing(Window.class, AdministrativeSettingsPage.class);
        RadioSpinner session = page == null ? null : (RadioSpinner) find(page, RadioSpinner.class);
        return session != null && button(session, " ").isEnabled() ? session : null;
      }
    });
    final Window page = showing(Window.class, AdministrativeSettingsPage.class);
    // the choice beside the field, which then holds its default of 10 minutes
    click(button(session, " "));
    assertTrue(button(page, "Apply").isEnabled());
    type((JTextField) find(session, JTextField.class), "");
    type((JTextField) find(page, JTextField.class), "8");
    assertFalse(button(page, "Apply").isEnabled());
    press(button(page, "Cancel"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!page.isShowing());
      }
    });
  }
}
