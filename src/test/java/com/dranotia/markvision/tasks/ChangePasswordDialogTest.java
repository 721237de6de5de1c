package com.dranotia.markvision.tasks;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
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
    List fields = dialog();
    type((JPasswordField) fields.get(1), "newpass1");
    type((JPasswordField) fields.get(2), "newpass1");
    type((JPasswordField) fields.get(0), "wrong");
    waitFor(enabled(button(window(), "Ok"), false));
    type((JPasswordField) fields.get(0), "operator1");
    AbstractButton ok = button(window(), "Ok");
    waitFor(enabled(ok, true));
    press(ok);
    assertTrue(message().indexOf("ThePasswordHasBeenChanged") >= 0);
    closeMessage();

    fields = dialog();
    type((JPasswordField) fields.get(1), "newpass2");
    type((JPasswordField) fields.get(2), "newpass2");
    type((JPasswordField) fields.get(0), "operator1");
    waitFor(enabled(button(window(), "Ok"), false));
    type((JPasswordField) fields.get(0), "newpass1");
    waitFor(enabled(button(window(), "Ok"), true));
  }

  /** Opens the dialog as the menu does, and returns its password fields. */
  static List dialog() throws Exception
  {
    launch("ChangePasswordDialog");
    return all((Component) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(ChangePasswordDialog.class, JPasswordField.class);
      }
    }), JPasswordField.class);
  }

  static Component window()
  {
    return showing(ChangePasswordDialog.class, JPasswordField.class);
  }

  static Callable enabled(final Component component, final boolean wanted)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(component.isEnabled() == wanted);
      }
    };
  }
}
