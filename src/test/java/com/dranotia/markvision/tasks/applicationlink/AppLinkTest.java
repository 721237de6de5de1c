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
    final AbstractButton launch = linkLaunch(frame, program, "Serial", "$(Device.configuration.summary.serialNumber)");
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

  @Test
  public void doubledDollarGivesTheProgramOneDollar() throws Exception
  {
    File program = browser();
    press(linkLaunch(open("admin", "standin"), program, "Price", "$$5"));
    // "$$" stands for a literal "$"
    assertEquals("$5", opened(program));
  }

  /**
   * Makes a link in the editor that starts program with the command line cmd, launches it for the
   * Office printer and returns its enabled Launch button.
   */
  private static AbstractButton linkLaunch(final MarkVisionFrame frame, File program, final String name, String cmd)
      throws Exception
  {
    launch("ManageApplicationLinks");
    final Window window = (Window) waitFor(new Callable()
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
    // the new link's editor, not the one of a link made before in this window; a new link is
    // named "Application link 1" at first
    final AppLinkPanel editor = (AppLinkPanel) waitFor(new Callable()
    {
      public Object call()
      {
        AppLinkPanel editor = (AppLinkPanel) find(window, AppLinkPanel.class);
        return editor != null && editor._link.equals("NewLink") && editor._name.getText().length() > 0 ? editor : null;
      }
    });
    type(editor._name, name);
    type(editor._location, program.getPath());
    type(editor._cmdParam, cmd);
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
        return menuItem(frame, name);
      }
    });
    press(button(window, "Ok"));

    selectDevices(frame, "Office printer");
    launch(editor._link);
    return (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton launch = button(frame, "Launch");
        return launch != null && launch.isEnabled() && find(frame, LaunchPanel.class) != null ? launch : null;
      }
    });
  }
}
