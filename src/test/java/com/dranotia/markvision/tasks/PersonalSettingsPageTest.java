package com.dranotia.markvision.tasks;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * Personal settings: asking before the program closes is kept for the user, shows again on the
 * page, and makes Exit ask.
 */
public class PersonalSettingsPageTest
{
  @Test
  public void confirmProgramCloseIsKeptAndMakesExitAsk() throws Exception
  {
    final MarkVisionFrame frame = open("operator", "operator1");
    AbstractButton confirm = confirmClose(false);
    press(confirm);
    press(button(page(), "Apply"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return label(frame, "Finished applying personal settings changes");
      }
    });
    press(button(page(), "Ok"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(page() == null);
      }
    });
    confirmClose(true);
    press(button(page(), "Cancel"));

    press(menuItem(frame, "Exit"));
    assertTrue(message().indexOf("Close the program?") >= 0);
  }

  /** Opens the page and waits for its "confirm program close" box to show the stored choice. */
  static AbstractButton confirmClose(final boolean selected) throws Exception
  {
    launch("PersonalSettings");
    return (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        Component page = page();
        AbstractButton box = page == null ? null : button(page, "Confirm program close");
        return box != null && box.isEnabled() && box.isSelected() == selected ? box : null;
      }
    });
  }

  static Component page()
  {
    return showing(java.awt.Window.class, PersonalSettingsPage.class);
  }
}
