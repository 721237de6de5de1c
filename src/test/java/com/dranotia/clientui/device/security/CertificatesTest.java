/*
 * Sets a certificate subject default on the selected printer and checks that it is still there
 * after a relaunch. It then generates a certificate twice under one friendly name and checks that
 * the list holds it once. The page, field and wait helpers come from DeviceSecurityTest.
 */
package com.dranotia.clientui.device.security;

import static com.dranotia.clientui.device.security.DeviceSecurityTest.*;
import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The certificate subject defaults of the printer selected in the main window, and a certificate
 * generated on it.
 */
public class CertificatesTest
{
  @Test
  public void defaultsAreKeptAndANewCertificateIsListedOnce() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("CertificateDefaults");
    Component defaults = page(frame, CertificateDefaultsSettings.class);
    // The Reset button is made after the fields, so waiting for it means the fields exist; the
    // second of the first two editable fields then gets Acme.
    made(defaults, "Reset");
    type(new JTextComponent[] { fields(defaults, 2)[1] }, "Acme");
    click(enabled(defaults, "Apply"));
    waitFor(logs(frame, "Completed setting certificate defaults"));
    launch("HomeTask");
    launch("CertificateDefaults");
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        // The page is looked up on each try, so the check sees the page built by the relaunch
        // rather than the old one.
        return Boolean.valueOf("Acme".equals(fields(page(frame, CertificateDefaultsSettings.class), 2)[1].getText()));
      }
    });

    generate(frame, "web1");
    waitFor(logs(frame, "Completed generating new certificate"));
    // Going home between the two makes generate launch the certificate page afresh.
    launch("HomeTask");
    // a second certificate of that friendly name is refused
    generate(frame, "web1");
    waitFor(logs(frame, "Duplicate certificate friendly name"));
    launch("HomeTask");
    launch("CertificateManagement");
    final JTable table = (JTable) waitFor(found(page(frame, CertificateManagementSettings.class), JTable.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        // Exactly one row, holding web1 in column 1, shows that the refused duplicate was not
        // added.
        return Boolean.valueOf(table.getRowCount() == 1 && "web1".equals(table.getValueAt(0, 1)));
      }
    });
  }

  /** Opens New on the certificate page and generates a certificate of that friendly name. */
  static void generate(Component frame, String name) throws Exception
  {
    launch("CertificateManagement");
    press(enabled(page(frame, CertificateManagementSettings.class), "New"));
    Window dialog = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(CreateNewCertificate.class, JTextComponent.class);
      }
    });
    // The name goes into the first editable field of the form in the dialog's scroll pane.
    type(fields(form(dialog), 1), name);
    click(enabled(dialog, "Generate"));
  }
}
