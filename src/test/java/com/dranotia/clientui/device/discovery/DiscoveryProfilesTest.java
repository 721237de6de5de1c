package com.dranotia.clientui.device.discovery;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The discovery profiles: new, copy, run, remove, export and import, kept when the task is reopened.
 */
public class DiscoveryProfilesTest
{
  @Test
  public void managesProfilesAndRefusesAFileThatIsNoProfile() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    Window window = openTask();
    final Component profile = newProfile(window);
    type((JTextField) find(profile, JTextField.class), "Lab");
    DiscoverDevicesTest.address(profile, "127.0.0.23", null);
    click(enabled(profile, "Apply"));
    waitFor(listed(window, "Hall", "Lab", "Office"));

    select(window, "Office");
    click(enabled(window, "Copy"));
    click(enabled(editing(window, "Copy of Office"), "Apply"));
    waitFor(listed(window, "Copy of Office", "Hall", "Lab", "Office"));

    // a run counts the devices it adds: of the hall's two addresses, 127.0.0.24 is new
    select(window, "Hall");
    click(enabled(editing(window, "Hall"), "Start"));
    waitFor(logs(frame, "Discovered 1 new devices."));
    press(enabled(window, "Remove"));
    assertTrue(message().indexOf("Remove the selected discovery profiles?") >= 0);
    closeMessage();
    waitFor(listed(window, "Copy of Office", "Lab", "Office"));

    final File exported = File.createTempFile("office", ".xml");
    exported.delete();
    select(window, "Office");
    press(enabled(window, "Export..."));
    choose(exported);
    waitFor(written(exported));
    press(enabled(window, "Import..."));
    choose(exported);
    waitFor(listed(window, "Copy of Office", "Lab", "Office", "Office (2)"));
    // the imported profile exports as any other
    final File reexported = File.createTempFile("office2", ".xml");
    reexported.delete();
    select(window, "Office (2)");
    press(enabled(window, "Export..."));
    choose(reexported);
    waitFor(written(reexported));

    File other = File.createTempFile("other", ".xml");
    FileWriter writer = new FileWriter(other);
    writer.write("<profile>Office</profile>\n");
    writer.close();
    press(enabled(window, "Import..."));
    choose(other);
    assertTrue(message().indexOf("This is not a valid file that can be imported") >= 0);
    closeMessage();

    click(button(window, "Cancel"));
    waitFor(listed(openTask(), "Copy of Office", "Lab", "Office", "Office (2)"));
  }

  /**
   * With "Confirm discovery profile removal" turned off, a profiles window opened later removes a
   * profile without asking.
   */
  @Test
  public void profileIsRemovedWithoutAskingOnceConfirmationIsOff() throws Exception
  {
    // a window still open would follow the setting as it changes
    closeEarlier();
    MarkVisionFrame frame = open("admin", "standin");
    final Component setting = openSetting(frame, "clientui.device.discovery.DiscoveryProfilesPanelAux");
    final JCheckBox confirm = (JCheckBox) waitFor(new Callable()
    {
      public Object call()
      {
        JCheckBox confirm = (JCheckBox) find(setting, JCheckBox.class);
        return confirm.isEnabled() && confirm.isSelected() ? confirm : null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        confirm.doClick();
        button(SwingUtilities.getWindowAncestor(setting), "Ok").doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!setting.isShowing());
      }
    });

    final Window window = openTask();
    select(window, "Office");
    press(enabled(window, "Remove"));
    waitFor(new Callable()
    {
      public Object call()
      {
        javax.swing.ListModel model = list(window).getModel();
        for (int i = 0; i < model.getSize(); i++)
        {
          if (String.valueOf(model.getElementAt(i)).equals("Office"))
          {
            return Boolean.FALSE;
          }
        }
        return Boolean.TRUE;
      }
    });
    assertNull(showing(JDialog.class, JOptionPane.class));
  }

  /**
   * Start on a profile with changes not yet applied saves them first and runs the addresses
   * shown, also while the save waits for the user to confirm it.
   */
  @Test
  public void startRunsTheAddressesShownNotTheLastApplied() throws Exception
  {
    // a window still open would log to the main window it was opened from
    closeEarlier();
    MarkVisionFrame frame = open("admin", "standin");
    Window window = openTask();
    final Component profile = newProfile(window);
    final JTextField name = (JTextField) find(profile, JTextField.class);
    type(name, "Probe");
    DiscoverDevicesTest.address(profile, "127.0.0.25", null);
    click(enabled(profile, "Apply"));
    // the name field is off while the profile is saved
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(name.isEnabled());
      }
    });

    // the print server and its printer at 127.0.0.23, with no way of asking chosen
    DiscoverDevicesTest.address(profile, "127.0.0.23", null);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTabbedPane) find(profile, JTabbedPane.class)).setSelectedIndex(2);
      }
    });
    click(button(profile, "Query each address"));
    press(enabled(profile, "Start"));
    assertTrue(message().indexOf("No way of finding devices is chosen") >= 0);
    closeMessage();
    JLabel found = (JLabel) waitFor(logs(frame, " new devices."));
    assertTrue(found.getText(), found.getText().endsWith("Discovered 2 new devices."));
  }

  /** Closes a profiles window that an earlier test left open. */
  private static void closeEarlier() throws Exception
  {
    Window earlier = showing(Window.class, DiscoveryProfilesPanel.class);
    if (earlier != null)
    {
      click(button(earlier, "Cancel"));
    }
  }

  /** Presses New, and returns the editor of the new profile once its tabs hold the server's protocols. */
  private static Component newProfile(Window window) throws Exception
  {
    press(enabled(window, "New"));
    final Component profile = editing(window, "Profile 1");
    // Add... needs the server's protocols, which the editor's tabs ask for in their initialize, after the editor shows
    waitFor(new Callable()
    {
      public Object call()
      {
        return ((AdvancedTab) ((DiscoveryTabs) find(profile, DiscoveryTabs.class))._advancedTab)._supportedProtocols;
      }
    });
    return profile;
  }

  private static Window openTask() throws Exception
  {
    return launchWindow("DeviceDiscoveryProfiles", DiscoveryProfilesPanel.class);
  }

  /** Waits for the profile editor to show the profile of the name, and returns it. */
  private static Component editing(final Window window, final String name) throws Exception
  {
    return (Component) waitFor(new Callable()
    {
      public Object call()
      {
        Component profile = find(window, DiscoveryProfilePanel.class);
        // read off the event thread: the editor may not hold its name field yet
        Component field = profile == null ? null : find(profile, JTextField.class);
        return field != null && ((JTextField) field).getText().equals(name) ? profile : null;
      }
    });
  }

  private static JList list(Window window)
  {
    return (JList) find(find(window, DiscoveryProfilesPanel.class), JList.class);
  }

  /** @return a condition: the profiles listed are the names (given in sorted order) */
  private static Callable listed(final Window window, final String... names)
  {
    return new Callable()
    {
      public Object call()
      {
        JList list = list(window);
        String[] listed = new String[list.getModel().getSize()];
        for (int i = 0; i < listed.length; i++)
        {
          listed[i] = String.valueOf(list.getModel().getElementAt(i));
        }
        Arrays.sort(listed);
        return Boolean.valueOf(Arrays.equals(listed, names));
      }

      public String toString()
      {
        JList list = list(window);
        String listed = "";
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
          listed += "|" + list.getModel().getElementAt(i);
        }
        return Arrays.asList(names) + " listed, not " + listed;
      }
    };
  }

  /** Selects the profile once the list, which the panel fills in its initialize, holds it. */
  private static void select(final Window window, final String name) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        final boolean[] selected = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            JList list = list(window);
            for (int i = 0; i < list.getModel().getSize(); i++)
            {
              if (String.valueOf(list.getModel().getElementAt(i)).equals(name))
              {
                list.setSelectedIndex(i);
                selected[0] = true;
              }
            }
          }
        });
        return Boolean.valueOf(selected[0]);
      }
    });
  }
}
