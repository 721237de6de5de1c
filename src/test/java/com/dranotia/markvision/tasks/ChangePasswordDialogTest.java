package com.dranotia.markvision.tasks;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;

import org.junit.Test;

/**
 * Changing one's own password: OK is offered only for the current password and a confirmed new
 * one, and afterwards only the new password is taken as the current one.
 */
public class ChangePasswordDialogTest
{
  @Test
  public void okOnlyForTheCurrentPasswordWhichThenIsTheNewOne() throws Exception
  {
    open("operator", "operator1");
    Window dialog = dialog();
    List fields = all(dialog, JPasswordField.class);
    AbstractButton ok = button(dialog, "Ok");
    type((JPasswordField) fields.get(1), "newpass1");
    type((JPasswordField) fields.get(2), "newpass1");
    type((JPasswordField) fields.get(0), "wrong");
    waitFor(is(ok, false));
    type((JPasswordField) fields.get(0), "operator1");
    waitFor(is(ok, true));
    press(ok);
    assertTrue(message().indexOf("The password has been changed") >= 0);
    closeMessage();
    waitFor(is(dialog, false));

    dialog = dialog();
    fields = all(dialog, JPasswordField.class);
    ok = button(dialog, "Ok");
    type((JPasswordField) fields.get(1), "newpass2");
    type((JPasswordField) fields.get(2), "newpass2");
    type((JPasswordField) fields.get(0), "operator1");
    waitFor(is(ok, false));
    type((JPasswordField) fields.get(0), "newpass1");
    waitFor(is(ok, true));
  }

  /** Opens the dialog as the menu does. */
  static Window dialog() throws Exception
  {
    launch("ChangePasswordDialog");
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(ChangePasswordDialog.class, JPasswordField.class);
      }
    });
  }

  /** @return a condition: the button is enabled (a window: showing) as wanted */
  static Callable is(final Component component, final boolean wanted)
  {
    return new Callable()
    {
      public Object call()
      {
        boolean on = component instanceof Window ? component.isShowing() : component.isEnabled();
        return Boolean.valueOf(on == wanted);
      }
    };
  }
}
