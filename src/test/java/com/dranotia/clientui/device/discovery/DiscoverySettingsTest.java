package com.dranotia.clientui.device.discovery;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The discovery settings, kept when reopened, and the discovery log: exported, then cleared.
 */
public class DiscoverySettingsTest
{
  @Test
  public void keepsTheSettingsAndExportsAndClearsTheLog() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    final Window settings = openTask("DiscoverySettings", DiscoverySettingsPanel.class);
    // the page reads the kept settings in its initialize, after it shows; with none kept it turns off the two choices
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!((AbstractButton) all(settings, JRadioButton.class).get(0)).isEnabled());
      }
    });
    click(button(settings, "SLP announcements"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        List boxes = all(settings, JComboBox.class);
        ((JComboBox) boxes.get(0)).setSelectedItem("Hall");
        ((JComboBox) boxes.get(1)).setSelectedIndex(0);
      }
    });
    // keeping the devices that do not answer keeps their addresses, unless told otherwise
    click(button(settings, "do not answer"));
    click(enabled(settings, "Ok"));

    final Window again = openTask("DiscoverySettings", DiscoverySettingsPanel.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        List boxes = all(again, JComboBox.class);
        return Boolean.valueOf(button(again, "SLP announcements").isSelected() && button(again, "do not answer").isSelected()
            && "Hall".equals(((JComboBox) boxes.get(0)).getSelectedItem())
            && ((JComboBox) boxes.get(1)).getSelectedIndex() == 0
            && ((AbstractButton) all(again, JRadioButton.class).get(0)).isSelected());
      }
    });
    click(button(again, "Cancel"));

    // with the announcements still listened to, another profile is kept too
    final Window other = openTask("DiscoverySettings", DiscoverySettingsPanel.class);
    waitFor(profile(other, "Hall"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) all(other, JComboBox.class).get(0)).setSelectedItem("Office");
      }
    });
    click(enabled(other, "Ok"));
    final Window third = openTask("DiscoverySettings", DiscoverySettingsPanel.class);
    waitFor(profile(third, "Office"));
    click(button(third, "Cancel"));

    // a quick find of an address not on the server discovers it, and the log tells
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(find(frame, com.dranotia.clientui.device.find.FindDevicesByType.class), JComboBox.class)).setSelectedIndex(1);
      }
    });
    quickFind(frame, "127.0.0.24");
    waitFor(logs(frame, "Found 1 devices matching \"127.0.0.24\""));
    Window log = openTask("DiscoveryLog", DiscoveryStatusPanel.class);
    waitFor(logged(log, "127.0.0.24"));
    File exported = File.createTempFile("discovery", ".log");
    exported.delete();
    press(enabled(log, "Export..."));
    choose(exported);
    waitFor(written(exported));
    assertTrue(new String(Files.readAllBytes(exported.toPath())).indexOf("found printer4.standin at 127.0.0.24") >= 0);

    press(enabled(log, "Clear"));
    message();
    closeMessage();
    waitFor(logged(log, null));
    click(button(log, "Close"));
    log = openTask("DiscoveryLog", DiscoveryStatusPanel.class);
    Thread.sleep(1000);
    assertEquals(0, ((JList) find(log, JList.class)).getModel().getSize());
  }

  private static Window openTask(String task, final Class proxy) throws Exception
  {
    launch(task);
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, proxy);
      }
    });
  }

  /** @return a condition: the settings show the profile chosen for the announcements */
  private static Callable profile(final Window settings, final String name)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(name.equals(((JComboBox) all(settings, JComboBox.class).get(0)).getSelectedItem()));
      }
    };
  }

  /** @return a condition: a line of the log shows the text; with null, the log is empty */
  private static Callable logged(final Window log, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        JList lines = (JList) find(log, JList.class);
        for (int i = 0; text != null && i < lines.getModel().getSize(); i++)
        {
          if (((JLabel) lines.getModel().getElementAt(i)).getText().indexOf(text) >= 0)
          {
            return Boolean.TRUE;
          }
        }
        return Boolean.valueOf(text == null && lines.getModel().getSize() == 0);
      }
    };
  }
}
