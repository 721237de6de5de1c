/*
 * Drives the printer's security settings pages through the client fixture. Each test opens the
 * main window, selects a printer, launches a task by name and types into fields found under the
 * page. It then presses Apply and waits for the message log to report the outcome. The first test
 * goes through the home task and waits for each page to show the applied values again. The second
 * reads the stored backup password from a server session, to check that a checkbox-only apply
 * keeps the password. The static helpers of and shows poll the component tree through collect and
 * waitFor, and SecurityActionsTest imports them too.
 */
package com.dranotia.clientui.device.security;

import static com.dranotia.clientui.device.security.DeviceSecurityTest.*;
import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ListElem;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * The backup password, NT domain, Kerberos KDC and login settings of the printer selected in the
 * main window.
 */
public class SecuritySettingsTest
{
  @Test
  public void settingsAreAppliedAndShownAgain() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("BackupPassword");
    Component page = page(frame, BackupPassword.class);
    // Waits until two password fields show; the two texts passed to type go to them in the order
    // collect finds them.
    JTextComponent[] passwords = of(page, JPasswordField.class, 2);
    // a password of fewer than 8 characters cannot be applied
    type(passwords, "short", "short");
    // Apply is read right after typing, without waiting, so the short pair must already have
    // turned it off.
    assertFalse(button(page, "Apply").isEnabled());
    type(passwords, "backup123", "backup123");
    click(enabled(page, "Apply"));
    waitFor(logs(frame, "Backup password applied successfully"));

    launch("NTLMAuthentication");
    final Component ntlm = page(frame, NTLMAuthentication.class);
    final JTextComponent[] domain = fields(ntlm, 1);
    // the page listens to its field only once the field holds the domain read from the printer
    waitFor(new Callable()
    {
      public Object call()
      {
        // The cast to AbstractDocument gives access to getDocumentListeners; the condition holds
        // once the page component itself is among them, so the typed domain is seen by the page.
        return Boolean.valueOf(Arrays.asList(((AbstractDocument) domain[0].getDocument()).getDocumentListeners()).contains(ntlm));
      }
    });
    type(domain, "CORP");
    click(enabled(ntlm, "Apply"));
    waitFor(logs(frame, "NT domain applied successfully"));

    launch("KerberosSetup");
    final Component kerberos = page(frame, KerberosSetup.class);
    made(kerberos, "Apply");
    page = kerberos;
    // The first two MDTextFields, in tree order, get the two values.
    type(of(page, MDTextField.class, 2), "kdc.example", "EXAMPLE");
    click(enabled(page, "Apply"));
    waitFor(logs(frame, "Success applying changes"));

    launch("MiscellaneousSecuritySettings");
    page = page(frame, MiscellaneousSecuritySettings.class);
    made(page, "Reset");
    choose(combo(page, "Reset factory defaults"), "Reset factory defaults");
    click(enabled(page, "Apply"));
    // the second such line, after the Kerberos setup's
    waitFor(logs(frame, "Success applying changes", 2));

    // Launching the home task first leaves each page, so every relaunch below shows a page whose
    // fields must carry the applied values.
    launch("HomeTask");
    launch("BackupPassword");
    // Once a password is stored, the field shows the placeholder constant, not the password
    // itself.
    shows(frame, BackupPassword.class, JPasswordField.class, BackupPassword.PASSWORD_PLACEHOLDER);
    launch("NTLMAuthentication");
    shows(frame, NTLMAuthentication.class, JTextComponent.class, "CORP");
    launch("KerberosSetup");
    shows(frame, KerberosSetup.class, MDTextField.class, "kdc.example");
    launch("MiscellaneousSecuritySettings");
    // The reset choice lives in a combo box, not a text field, so shows cannot be used; its
    // selected item is polled instead.
    final JComboBox reset = combo(page(frame, MiscellaneousSecuritySettings.class), "Reset factory defaults");
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf("Reset factory defaults".equals(reset.getSelectedItem()));
      }
    });
  }

  @Test
  public void useOfTheStoredBackupPasswordIsAppliedAloneAndKeepsThePassword() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    // The result is read back below under the target deviceFactory.devices.prtSnmp2.
    selectDevices(frame, "Hall printer");
    launch("BackupPassword");
    Component page = page(frame, BackupPassword.class);
    type(of(page, JPasswordField.class, 2), "backup456", "backup456");
    click(enabled(page, "Apply"));
    waitFor(logs(frame, "Backup password applied successfully"));

    launch("HomeTask");
    launch("BackupPassword");
    // Waiting for the placeholder makes sure the stored state has loaded before the checkbox is
    // toggled.
    shows(frame, BackupPassword.class, JPasswordField.class, BackupPassword.PASSWORD_PLACEHOLDER);
    page = page(frame, BackupPassword.class);
    // only the checkbox changes; the stored password stays
    click((AbstractButton) find(page, MVPCheckBox.class));
    click(enabled(page, "Apply"));
    // A separate core session to the local server reads the setting directly, without going
    // through the page.
    final CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        // The device's entry is taken as child 0 of child 1 of the answer's data element.
        Element stored = server.callMethod("securityConfig", "getBackupPassword",
            new ListElem().add("deviceFactory.devices.prtSnmp2")).getChild("data").getChild(1).getChild(0);
        // Both must hold: the flag has become 1 and the password is still the one applied earlier,
        // so the second apply did not clear it.
        return Boolean.valueOf(stored.getChild("useFallbackPassword").intValue() == 1
            && "backup456".equals(stored.getChild("password").stringValue()));
      }
    });
  }

  /** Waits for count showing text fields of the type under root, and returns the first ones. */
  static JTextComponent[] of(final Component root, final Class type, final int count) throws Exception
  {
    // Returns null while fewer than count fields show, so waitFor keeps polling.
    return (JTextComponent[]) waitFor(new Callable()
    {
      public Object call()
      {
        Vector found = new Vector();
        collect(root, type, found);
        // With more than count fields only the first count, in collect's order, are returned.
        return found.size() < count ? null : found.subList(0, count).toArray(new JTextComponent[count]);
      }
    });
  }

  /** Waits for the page to show a text field of the type holding the text. */
  static void shows(final Component frame, final Class page, final Class type, final String text) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        Vector found = new Vector();
        // The page is looked up again on every poll, so a page built anew after a relaunch is
        // still found.
        collect(page(frame, page), type, found);
        for (int i = 0; i < found.size(); i++)
        {
          // Each found component is cast to JTextComponent, so type must be a text component
          // class; the first exact match ends the wait.
          if (text.equals(((JTextComponent) found.get(i)).getText()))
          {
            return found.get(i);
          }
        }
        return null;
      }
    });
  }
}
