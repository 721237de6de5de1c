/*
 * Exercises print server and printer pages of the Settings menu end to end. Each test opens the
 * main window, selects a device by name and launches a task. It drives the page's fields through
 * the fixture and SettingsPageTest helpers, then waits for a status label or a message log line.
 * Most tests then go through the home task and relaunch the page, to check that the applied values
 * show again. One test swaps a panel's private _conduit for an adapter that answers SetSetting
 * with an ERROR state, to check error reporting. The destination and pin helpers poll the trap
 * destination list and fill the three menu lockout password fields.
 */
package com.dranotia.clientui.device.settings;

import static com.dranotia.clientui.device.settings.SettingsPageTest.*;
import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.device.printserver.snmptraps.TrapDestinationsPanel;
import com.dranotia.clientui.device.printserver.wlan.InstallCertificate;
import com.dranotia.clientui.messages.MessagePanel;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDCheckBox;
import com.dranotia.util.TSCheckBox;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Print server and printer features of the Settings menu, against the seeded print server ps1.
 */
public class DeviceFeaturesTest
{
  @Test
  public void tcpIpRefusesABadAddressAndAppliesASubnetMaskThatShowsAgainWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("TcpIp");
    // The gateway field is found by its loaded value, so the seeded gateway must read 127.0.0.1.
    JTextField gateway = textField(frame, "127.0.0.1");
    type(gateway, "127.0.0.300");
    // An octet above 255 is refused, and the field is left empty rather than keeping the bad text.
    assertEquals("", gateway.getText());
    type(gateway, "127.0.0.1");
    // The subnet mask field is likewise found by its loaded value 255.255.255.0.
    type(textField(frame, "255.255.255.0"), "255.255.0.0");
    click(button(frame, "Apply"));
    waitFor(statusShows(frame, "Finished applying settings changes"));

    launch("HomeTask");
    launch("TcpIp");
    // Each lookup waits until a field holds the value, so the relaunched page must show the
    // applied mask and the restored gateway.
    textField(frame, "255.255.0.0");
    textField(frame, "127.0.0.1");
  }

  @Test
  public void netWareAppliesTheFileServersThatShowAgainWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("NetWare");
    // the values as loaded leave nothing to apply
    textField(frame, "FS1,FS2");
    assertFalse(button(frame, "Apply").isEnabled());
    type(textField(frame, "FS1,FS2"), "FS1,FS3");
    type(textField(frame, "PS1_NW"), "PS1_NETWARE");
    click(button(frame, "Apply"));
    waitFor(statusShows(frame, "Finished applying NetWare changes"));

    launch("HomeTask");
    launch("NetWare");
    textField(frame, "FS1,FS3");
    textField(frame, "PS1_NETWARE");
    // A value the test never touched must still show after the apply.
    textField(frame, "OFFICE_TREE");
  }

  @Test
  public void ntpTimeSourceIsStoredByItsValueAndShowsAgainWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("NtpTime");
    final JTextField time = textField(frame, "2026-01-05 08:30");
    // a time the setting's pattern refuses turns its light red
    type(time, "2026-01-05");
    // The indicator light is searched under the field's parent, next to the field it judges.
    assertEquals(Color.red, ((IndicatorLight) find(time.getParent(), IndicatorLight.class)).getColor());
    type(time, "2026-01-05 08:30");
    // The time source combo is found by its current text IP and switched to IPX.
    pick(comboShowing(frame, "IP"), "IPX");
    click(button(frame, "Apply"));
    waitFor(statusShows(frame, "Finished applying settings changes"));

    launch("HomeTask");
    launch("NtpTime");
    textField(frame, "2026-01-05 08:30");
    waitFor(new Callable()
    {
      public Object call()
      {
        return comboShowing(frame, "IPX");
      }
    });
  }

  @Test
  public void ntpReportsAPrintServerThatRefusesTheSettings() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("NtpTime");
    JTextField time = textField(frame, "2026-01-05 08:30");
    // the print server answers each set of the page, and the retry with the time alone, with ERROR
    NtpSettingsPanel panel = (NtpSettingsPanel) find(frame, NtpSettingsPanel.class);
    // _conduit is a private field declared on MVPanel, so reflection reads it from that class and
    // not from the panel's own class.
    Field field = MVPanel.class.getDeclaredField("_conduit");
    field.setAccessible(true);
    // The adapter wraps the existing conduit, so calls it does not handle still reach the server.
    field.set(panel, new OutputConduitAdapter((OutputConduit) field.get(panel))
    {
      public Element callMethod(String name, String method, ListElem params) throws MethodException
      {
        // The answer maps the setting key, read from the first typeData child of the second
        // parameter, to a state of ERROR; every other method passes through.
        return method.equals("SetSetting") ? new MapElem().add(params.getChild(1).getChild("typeData").getChild(0)
            .stringValue(), new MapElem().add("state", "ERROR")) : super.callMethod(name, method, params);
      }
    });
    type(time, "2026-01-06 09:00");
    click(button(frame, "Apply"));
    // The error line names the device as Print server 1.
    waitFor(logs(frame, "Error applying settings changes - Print server 1"));
  }

  @Test
  public void customBackgroundImageIsSentAndCanBeDeletedWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("CustomBackground");
    // The image is written next to the file helper's output as an 8 by 8 RGB PNG, so the path
    // names a real image file.
    java.io.File image = new java.io.File(file("logo.txt", "").getParentFile(), "logo.png");
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
    // The path field is the first JTextField under the background image panel, once that panel
    // shows.
    type((JTextField) find((Component) waitFor(found(frame, CustomBackgroundImagePanel.class)), JTextField.class),
        image.getPath());
    click(enabled(frame, "Submit"));
    waitFor(logs(frame, "File received"));

    launch("HomeTask");
    launch("CustomBackground");
    click(enabled(frame, "Delete background image"));
    waitFor(logs(frame, "File deleted"));
    // After the deletion the page shows the label for no custom image.
    assertNotNull(label(frame, "No custom background image"));
  }

  @Test
  public void installCertificateReportsWhatThePrintServerAnswers() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("InstallCertificate");
    JTextField path = (JTextField) find((Component) waitFor(found(frame, InstallCertificate.class)), JTextField.class);
    // the print server refuses a certificate without content
    type(path, file("empty.pem", "").getPath());
    click(enabled(frame, "Apply"));
    waitFor(logs(frame, "Error applying settings changes - Print server 1"));
    // A file with certificate begin and end lines is accepted.
    type(path, file("ca.pem", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n").getPath());
    click(enabled(frame, "Apply"));
    waitFor(logs(frame, "Finished applying settings changes"));
  }

  @Test
  public void installCertificateSendsTheFileOfAPathTypedWithATrailingSpace() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("InstallCertificate");
    JTextField path = (JTextField) find((Component) waitFor(found(frame, InstallCertificate.class)), JTextField.class);
    // The trailing space goes into the field with the path; the apply must still succeed.
    type(path, file("spaced.pem", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n").getPath() + " ");
    click(enabled(frame, "Apply"));
    waitFor(logs(frame, "Finished applying settings changes"));
  }

  @Test
  public void wirelessOffersWpaPskAgainWhenAdHocIsTurnedBackToInfrastructure() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("Wireless");
    // The network type combo is found by its loaded selection Infrastructure.
    JComboBox type = (JComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        return comboShowing(frame, "Infrastructure");
      }
    });
    // The security combo is found by its loaded selection WEP and kept, so the checks below read
    // the same object after the switch.
    JComboBox security = (JComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        return comboShowing(frame, "WEP");
      }
    });
    // Switching to Ad hoc and back must bring the full list of security choices back.
    pick(type, "Ad hoc");
    pick(type, "Infrastructure");
    assertEquals(5, security.getItemCount());
    // Index 2 is the third of the five items.
    assertEquals("WPA-PSK", security.getItemAt(2));
  }

  @Test
  public void wirelessAppliesNetworkCompatibilityAndEncryptionModeThatShowAgainWhenReopened() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("Wireless");
    JComboBox compatibility = (JComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        return comboShowing(frame, "802.11b/g");
      }
    });
    pick(compatibility, "802.11n");
    // The encryption combo is found by its loaded selection Disabled.
    pick(comboShowing(frame, "Disabled"), "WPA2");
    click(button(frame, "Apply"));
    waitFor(statusShows(frame, "Finished applying settings changes : WLAN"));

    launch("HomeTask");
    launch("Wireless");
    waitFor(new Callable()
    {
      public Object call()
      {
        // The second combo is looked up only once the first shows, so both applied values must
        // show together.
        return comboShowing(frame, "802.11n") != null ? comboShowing(frame, "WPA2") : null;
      }
    });
  }

  @Test
  public void menuLockoutRefusesAWrongPinAndTakesTheNewPinAfterTheRightOne() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office");
    launch("MenuLockout");
    pin(frame, "9999", "5678");
    waitFor(logs(frame, "The existing PIN does not match."));
    // With the right current PIN 1234, the new PIN 5678 is taken.
    pin(frame, "1234", "5678");
    waitFor(logs(frame, "The PIN of the selected device was set."));

    launch("HomeTask");
    launch("MenuLockout");
    // After the change 1234 is no longer the current PIN, so this attempt must be refused.
    pin(frame, "1234", "4321");
    waitFor(new Callable()
    {
      public Object call()
      {
        JList log = (JList) find(find(frame, MessagePanel.class), JList.class);
        // Only the last line of the message list is checked, so the refusal must be the newest
        // entry and not the one from the first attempt.
        return Boolean.valueOf(log.getModel().getSize() > 0
            && String.valueOf(((JLabel) log.getModel().getElementAt(log.getModel().getSize() - 1)).getText())
                .indexOf("The existing PIN does not match.") >= 0);
      }
    });
  }

  @Test
  public void menuLockoutAppliesAMenuChangeWithoutAPinTyped() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Hall printer");
    launch("MenuLockout");
    waitFor(new Callable()
    {
      public Object call()
      {
        // The page is ready once its three PIN fields and at least one checkbox show.
        return Boolean.valueOf(all(frame, JPasswordField.class).size() == 3
            && all(frame, MDCheckBox.class).size() > 0);
      }
    });
    // Only the first checkbox is toggled; the PIN fields stay empty.
    click((AbstractButton) all(frame, MDCheckBox.class).get(0));
    click(enabled(frame, "Apply"));
    waitFor(logs(frame, "Finished applying menu lockout settings changes"));
    // The condition returns null when no line holds the text, so the refusal must never have been
    // logged.
    assertEquals(null, logs(frame, "The existing PIN does not match.").call());
  }

  @Test
  public void parkedJobsAreAllDeletedAndStayGoneWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office");
    launch("ParkedJobs");
    // Waits for the seeded parked job to show before deleting.
    waitFor(cell(frame, "Badge photos"));
    press(enabled(frame, "Delete all"));
    message();
    closeMessage();
    waitFor(logs(frame, "Parked jobs deleted successfully"));

    launch("HomeTask");
    launch("ParkedJobs");
    JTable table = (JTable) waitFor(found(frame, JTable.class));
    // The relaunched page's table must have no rows left.
    assertEquals(0, table.getRowCount());
  }

  @Test
  public void snmpPageIsRebuiltAfterApplyAndAddsATrapDestinationButNotOneAlreadyListed() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("Snmp");
    type(textField(frame, "public"), "office");
    click(button(frame, "Apply"));
    // the page is built again after Apply, with the new name
    final AbstractButton add = enabled(frame, "Add");
    textField(frame, "office");

    click(add);
    // Add opens an entry whose address field starts at 0.0.0.0.
    JTextField address = textField(frame, "0.0.0.0");
    click((AbstractButton) find(find(frame, TrapDestinationsPanel.class), TSCheckBox.class));
    type(address, "127.0.0.21");
    AbstractButton apply = button(find(frame, TrapDestinationsPanel.class), "Apply");
    assertFalse(apply.isEnabled());
    type(address, "127.0.0.23");
    click(apply);
    waitFor(destination(frame, "127.0.0.23"));

    launch("HomeTask");
    launch("Snmp");
    textField(frame, "office");
    waitFor(destination(frame, "127.0.0.23"));
    // The destination that was listed before must still show beside the new one.
    waitFor(destination(frame, "127.0.0.22"));
  }

  /** @return a condition: the trap destination list shows the address */
  static Callable destination(final Component frame, final String address)
  {
    return new Callable()
    {
      public Object call()
      {
        // While the list is missing the loop ends at once, and null keeps the wait going.
        JList list = (JList) find(find(frame, TrapDestinationsPanel.class), JList.class);
        for (int i = 0; list != null && i < list.getModel().getSize(); i++)
        {
          // Each element's text comes from the list's renderer, cast to JLabel, so the match is on
          // the shown text and not on the raw element.
          if (((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i,
              false, false)).getText().equals(address))
          {
            return Boolean.TRUE;
          }
        }
        return null;
      }
    };
  }

  /** Types the current PIN and a new one (twice) on the menu lockout page and applies them. */
  static void pin(final Component frame, final String current, final String pin) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        // The page shows exactly three password fields: the current PIN, the new PIN and its
        // confirmation.
        return Boolean.valueOf(all(frame, JPasswordField.class).size() == 3);
      }
    });
    // The list is taken again after the wait; tree order decides which field is which.
    java.util.List fields = all(frame, JPasswordField.class);
    type((JTextField) fields.get(0), current);
    type((JTextField) fields.get(1), pin);
    type((JTextField) fields.get(2), pin);
    click(button(frame, "Apply"));
  }
}
