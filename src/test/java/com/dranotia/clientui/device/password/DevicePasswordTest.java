package com.dranotia.clientui.device.password;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPDialog;

import core.ListElem;
import core.MapElem;
import core.NullElem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * A print server's password set from the main window, the server's list of legacy device
 * passwords, and the password a user enters for a device the server cannot reach.
 */
public class DevicePasswordTest
{
  @Test
  public void passwordIsSetListedAndEnteredForTheSession() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("SetDevicePassword");
    // the current password must match
    type(passwords(frame, 3), "wrong", "secret1", "secret1");
    click(enabled(frame, "Apply"));
    waitFor(logs(frame, "The existing password does not match."));
    apply(frame, SetDevicePassword.class, "The password of the selected device was set.", "", "secret1", "secret1");

    // the server knows another password only, so it can no longer reach the print server
    Window window = launchWindow("ManageDevicePassword", ManageDevicePassword.class);
    add(window, "other12");
    waitFor(logs(frame, "Success"));
    add(window, "other12");
    waitFor(logs(frame, "That password is already in the list."));
    click(button(dialog(), "Cancel"));
    click(button(window, "Cancel"));

    launch("UserDevicePassword");
    apply(frame, UserDevicePassword.class, "Successfully entered password for this session", "secret1");

    // opening the list again warns before showing the passwords
    launch("ManageDevicePassword");
    message();
    closeMessage();
    // the warning comes from the list's initialize, which may run before its window shows
    final JList list = (JList) waitFor(new Callable()
    {
      public Object call()
      {
        Window window = showing(Window.class, ManageDevicePassword.class);
        return window == null ? null : find(window, JList.class);
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(list.getModel().getSize() == 1);
      }
    });
    assertEquals("OTHER12", list.getModel().getElementAt(0));
  }

  @Test
  public void anEmptyNewPasswordIsRefusedAndThePasswordKept() throws Exception
  {
    CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    String before = password(server, "SECRET2");
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("SetDevicePassword");
    // only the current password typed: the new one and its confirmation are both empty
    apply(frame, SetDevicePassword.class, "Invalid password length", "secret2", "", "");
    assertEquals("SECRET2", password(server, before));
  }

  /** Sets the print server's password on the server; returns the one it had. */
  static String password(CoreSession server, String password) throws Exception
  {
    MapElem spec = new MapElem().add("settingType", "PrintServer").add("typeName", "deviceIdList")
        .add("typeData", new ListElem().add("deviceFactory.devices.ps1"));
    String had = server.callMethod("settingManager", "GetSettingInfo", new ListElem().add(spec)
        .add(new ListElem().add("general.password"))).getChild("general.password").getChild("current").stringValue();
    server.callMethod("settingManager", "SetSetting", new ListElem().add("test").add(spec)
        .add(new ListElem().add(new MapElem().add("setting", "general.password").add("value", password)))
        .add(NullElem.getInstance()));
    return had;
  }

  /**
   * Types the texts into the password fields of the page of the kind and presses its Apply, again
   * until the main window logs done: the page reads the device's password in its initialize,
   * after it shows, and an Apply before that fails or does nothing; the page may also be built
   * again while it shows.
   */
  static void apply(final Component frame, final Class kind, final String done, final String... texts) throws Exception
  {
    final Callable logged = logs(frame, done);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        Object line = logged.call();
        java.util.Vector fields = new java.util.Vector();
        collect(frame, fields);
        Component page = fields.size() == texts.length ? SwingUtilities.getAncestorOfClass(kind, (Component) fields.get(0)) : null;
        if (line == null && page != null)
        {
          if (!button(page, "Apply").isEnabled())
          {
            type((JTextComponent[]) fields.toArray(new JTextComponent[texts.length]), texts);
          }
          else
          {
            click(button(page, "Apply"));
          }
        }
        return line;
      }
    });
  }

  /** Presses Add... and enters the password in the dialog it opens. */
  static void add(Window window, String password) throws Exception
  {
    if (dialogOrNull() == null)
    {
      press(button(window, "Add"));
    }
    MVPDialog dialog = dialog();
    type(new JTextComponent[] { (MDTextField) find(dialog, MDTextField.class) }, password);
    click(enabled(dialog, "Ok"));
  }

  static MVPDialog dialogOrNull()
  {
    return (MVPDialog) showing(MVPDialog.class, MDTextField.class);
  }

  static MVPDialog dialog() throws Exception
  {
    return (MVPDialog) waitFor(new Callable()
    {
      public Object call()
      {
        return dialogOrNull();
      }
    });
  }

  /** Waits for the count password fields of the page. */
  static JTextComponent[] passwords(final Component root, final int count) throws Exception
  {
    return (JTextComponent[]) waitFor(new Callable()
    {
      public Object call()
      {
        java.util.Vector fields = new java.util.Vector();
        collect(root, fields);
        return fields.size() == count ? fields.toArray(new JTextComponent[count]) : null;
      }
    });
  }

  static void collect(Component c, java.util.Vector fields)
  {
    if (c instanceof JPasswordField && c.isShowing())
    {
      fields.add(c);
    }
    for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
    {
      collect(((Container) c).getComponent(i), fields);
    }
  }

  static void type(final JTextComponent[] fields, final String... texts) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < texts.length; i++)
        {
          fields[i].setText(texts[i]);
        }
      }
    });
  }
}
