package com.dranotia.markvision.tasks.applicationlink;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * An application link made in the editor: launched for the selected printer, it starts its
 * program (here a script that only notes what it gets) with the printer's field on the command
 * line.
 */
public class AppLinkTest
{
  @Test
  public void linkLaunchesItsProgramWithTheDevicesField() throws Exception
  {
    File program = browser();
    final MarkVisionFrame frame = open("admin", "standin");
    launch("ManageApplicationLinks");
    Window window = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JFrame.class, AppLinksPanel.class);
      }
    });
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton create = button(showing(JFrame.class, AppLinksPanel.class), "New");
        return create != null && create.isEnabled() ? create : null;
      }
    }));
    final AppLinkPanel editor = (AppLinkPanel) waitFor(found(window, AppLinkPanel.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        // a new link is named "Application link 1" at first
        return editor._name.getText().length() > 0 ? Boolean.TRUE : null;
      }
    });
    type(editor._name, "Serial");
    type(editor._location, program.getPath());
    type(editor._cmdParam, "$(Device.configuration.summary.serialNumber)");
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton apply = button(editor, "Apply");
        return apply != null && apply.isEnabled() ? apply : null;
      }
    }));
    waitFor(new Callable()
    {
      public Object call()
      {
        return menuItem(frame, "Serial");
      }
    });
    press(button(window, "Ok"));

    selectDevices(frame, "Office printer");
    launch("ApplicationLink1");
    final AbstractButton launch = (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton launch = button(frame, "Launch");
        return launch != null && launch.isEnabled() && find(frame, LaunchPanel.class) != null ? launch : null;
      }
    });
    String text = launch.getText();
    press(launch);
    assertEquals("SP0001", opened(program));
    // the button reads as before once the launch is over
    waitFor(new Callable()
    {
      public Object call()
      {
        return launch.isEnabled() && launch.getText().equals(text);
      }
    });
  }
}
