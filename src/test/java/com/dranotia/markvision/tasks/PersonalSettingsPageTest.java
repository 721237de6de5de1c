package com.dranotia.markvision.tasks;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.ApplyDialogAux;
import com.dranotia.clientui.TrueFalseAux;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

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

  /**
   * A box changed and applied, then changed back and applied again on the same page, keeps the
   * second choice.
   */
  @Test
  public void confirmProgramCloseChangedBackAfterApplyIsKept() throws Exception
  {
    final MarkVisionFrame frame = open("operator", "operator1");
    launch("PersonalSettings");
    AbstractButton confirm = (AbstractButton) waitFor(settingBox("Confirm program close"));
    boolean stored = confirm.isSelected();
    press(confirm);
    press(button(page(), "Apply"));
    waitFor(logs(frame, "Finished applying personal settings changes", 1));
    press(confirm);
    press(button(page(), "Apply"));
    waitFor(logs(frame, "Finished applying personal settings changes", 2));
    press(button(page(), "Ok"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(page() == null);
      }
    });
    confirmClose(stored);
    press(button(page(), "Cancel"));
  }

  /**
   * Always connecting to the last server is chosen while no server of the multi-server login is
   * kept on this machine, and applied: the apply finishes.
   */
  @Test
  public void alwaysConnectChosenWithNoServerKeptIsApplied() throws Exception
  {
    final MarkVisionFrame frame = open("operator", "operator1");
    launch("PersonalSettings");
    AbstractButton always = (AbstractButton) waitFor(settingBox("Always connect to the last server used"));
    press(always);
    press(button(page(), "Apply"));
    waitFor(logs(frame, "Finished applying personal settings changes"));
    press(button(page(), "Cancel"));
  }

  /** @return a condition: the page shows the named box enabled, with its settings read; it gives the box */
  static Callable settingBox(final String name)
  {
    return new Callable()
    {
      public Object call()
      {
        Component page = page();
        AbstractButton box = page == null ? null : button(page, name);
        return box != null && box.isEnabled() && settingsRead(page, false) ? box : null;
      }
    };
  }

  /**
   * Opens the page and waits for its "confirm program close" box to show the stored choice, and
   * for the page's other settings to have read theirs: each tab's setting reads it on the conduit's
   * worker and enables its box or choice then, and Apply writes every tab (a setting not read yet
   * throws a NullPointerException on the event thread).
   */
  static AbstractButton confirmClose(final boolean selected) throws Exception
  {
    launch("PersonalSettings");
    return (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        Component page = page();
        AbstractButton box = page == null ? null : button(page, "Confirm program close");
        return box != null && box.isEnabled() && box.isSelected() == selected && settingsRead(page, false) ? box : null;
      }
    });
  }

  /** Waits for the settings under page to have read their stored values (see below). */
  public static void settingsRead(final Component page) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(settingsRead(page, false));
      }
    });
  }

  /**
   * @return whether the check boxes and choices of the settings (TrueFalseAux, ApplyDialogAux)
   * under root, on any tab, are enabled, as they are once they have read their stored values
   */
  public static boolean settingsRead(Component root, boolean setting)
  {
    setting = setting || root instanceof TrueFalseAux || root instanceof ApplyDialogAux;
    boolean read = !setting || !(root instanceof JCheckBox || root instanceof JComboBox) || root.isEnabled();
    for (int i = 0; read && root instanceof Container && i < ((Container) root).getComponentCount(); i++)
    {
      read = settingsRead(((Container) root).getComponent(i), setting);
    }
    return read;
  }

  static Component page()
  {
    return showing(java.awt.Window.class, PersonalSettingsPage.class);
  }
}
