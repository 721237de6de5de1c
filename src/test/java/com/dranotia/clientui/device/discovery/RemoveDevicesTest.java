package com.dranotia.clientui.device.discovery;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Remove Devices: the devices of a discovery profile, then all of them; with none left, the
 * task says so.
 */
public class RemoveDevicesTest
{
  @Test
  public void removesByProfileThenAllThenFindsNoneToRemove() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final Window window = openTask();
    // the profile list clears its choice and starts to listen in its initialize, after the window shows
    final ProfileSelectionPanel profiles = (ProfileSelectionPanel) find(window, ProfileSelectionPanel.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(Arrays.asList(profiles._profileList.getActionListeners()).contains(profiles._profileListener));
      }
    });
    // the profile Hall holds the address of the Hall printer
    click(radio(window, 1));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(window, JComboBox.class)).setSelectedItem("Hall");
      }
    });
    press(enabled(window, "Remove"));
    assertTrue(message().indexOf("Remove the devices that the selected discovery profile finds?") >= 0);
    closeMessage();
    quickFind(frame, "*");
    waitFor(logs(frame, "Found 2 devices matching \"*\""));

    click(radio(window, 0));
    press(enabled(window, "Remove"));
    assertTrue(message().indexOf("Remove all devices from the server?") >= 0);
    closeMessage();
    quickFind(frame, "*");
    waitFor(logs(frame, "No devices matching \"*\" were found"));

    // reopened, the task finds no device to remove
    click(button(window, "Close"));
    click(radio(openTask(), 0));
    press(enabled(openTask(), "Remove"));
    assertTrue(message().indexOf("No devices found to remove") >= 0);
    closeMessage();
  }

  /** @return the radio button: 0 remove all devices, 1 remove a profile's devices */
  private static AbstractButton radio(Window window, int which)
  {
    return (AbstractButton) all(window, JRadioButton.class).get(which);
  }

  private static Window openTask() throws Exception
  {
    return launchWindow("RemoveDevices", RemoveDevicesPanel.class);
  }
}
