package com.dranotia.clientui.device.security;

import static com.dranotia.clientui.device.security.DeviceSecurityTest.*;
import static com.dranotia.clientui.device.security.SecuritySettingsTest.*;
import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.MarkVisionPanel;
import com.dranotia.util.MDTextField;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * An authentication key installed on, the audit log settings and log of, the printer selected in
 * the main window; and the server's credentials for authentication agents.
 */
public class SecurityActionsTest
{
  @Test
  public void keyIsInstalledLogIsSetAndDeletedAndCredentialsAreKept() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("InstallAuthKey");
    Component page = page(frame, InstallAuthKeySetup.class);
    made(page, "Submit");
    // a file that does not exist is refused
    type(fields(page, 1), new File("missing.key").getAbsolutePath());
    press(enabled(page, "Submit"));
    assertTrue(message().indexOf("The file was not found") >= 0);
    closeMessage();
    // the warning has returned once the page turns Submit off; a path typed before that leaves it off
    final AbstractButton submit = button(page, "Submit");
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!submit.isEnabled());
      }
    });
    File key = File.createTempFile("auth", ".key");
    FileWriter writer = new FileWriter(key);
    writer.write("key material");
    writer.close();
    type(fields(page, 1), key.getPath());
    click(enabled(page, "Submit"));
    waitFor(logs(frame, "Completed installing auth keys"));

    launch("SecurityAuditLog");
    page = page(frame, SecurityAuditSettingsPage.class);
    made(page, "Apply");
    click((JCheckBox) waitFor(found(page, JCheckBox.class)));
    click(enabled(page, "Apply"));
    launch("DeleteSecurityAuditLog");
    press(enabled(page(frame, DeleteSecurityAuditLog.class), "Delete"));
    message();
    closeMessage();
    waitFor(logs(frame, "Finished deleting the security audit log"));
    launch("SecurityAuditLog");
    final Component reopened = page(frame, SecurityAuditSettingsPage.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        JCheckBox box = (JCheckBox) find(reopened, JCheckBox.class);
        return Boolean.valueOf(box != null && box.isSelected());
      }
    });

    credentials();
    type(of(credentials(), MDTextField.class, 1), "svc");
    click(enabled(credentials(), "Apply"));
    credentials();
    shows(credentials(), AdvancedCredentials.class, MDTextField.class, "svc");
  }

  /** A path typed with a space after it is the file the page found, and its key is installed. */
  @Test
  public void keyOfAPathEndingInASpaceIsInstalled() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("InstallAuthKey");
    Component page = page(frame, InstallAuthKeySetup.class);
    made(page, "Submit");
    type(fields(page, 1), file("auth.key", "key material").getPath() + " ");
    click(enabled(page, "Submit"));
    // the line of the printer's result, a completion or an error
    waitFor(logs(frame, "installing auth keys:"));
    assertNotNull(logs(frame, "Completed installing auth keys:").call());
  }

  /** Opens the credentials dialog (a modal one, so later) and waits for it. */
  static Window credentials() throws Exception
  {
    Window open = showing(AdvancedCredentials.class, MDTextField.class);
    if (open != null)
    {
      return open;
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        MarkVisionPanel.getMarkVisionPanel().launchTask("AdvancedCredentials");
      }
    });
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AdvancedCredentials.class, MDTextField.class);
      }
    });
  }
}
