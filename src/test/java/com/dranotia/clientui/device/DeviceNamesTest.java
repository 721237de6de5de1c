package com.dranotia.clientui.device;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPArrowButton;
import com.dranotia.util.OrderedList;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Device names: the name a device is given, and the names the server gives the devices that have
 * none, by the default display order.
 */
public class DeviceNamesTest
{
  @Test
  public void namesDevicesAndOrdersTheDefaultNames() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Hall printer");
    launch("DeviceNames");
    JTextField name = (JTextField) waitFor(field(frame, "Hall printer"));
    type(name, "Lobby printer");
    click(enabled(find(frame, DeviceNames.class), "Apply"));
    waitFor(listed(frame, "Lobby printer", "Office printer", "Print server 1"));

    // cleared, the names are the default ones: the devices' host names
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Lobby printer, Office printer, Print server 1
        ((JList) find(find(frame, FindResults.class), JList.class)).setSelectedIndices(new int[] { 0, 2 });
      }
    });
    waitFor(field(frame, "Print server 1"));
    click(enabled(find(frame, DeviceNames.class), "Clear all"));
    click(enabled(find(frame, DeviceNames.class), "Apply"));
    waitFor(listed(frame, "Office printer", "printer2.standin", "ps1.standin"));

    // the IP address first: the default names follow
    Window order = openDefaultNames();
    final JList rules = (JList) waitFor(rules(order, "HostName", "IPAddress", "ModelName", "SerialNumber"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        rules.setSelectedIndex(0);
      }
    });
    click((AbstractButton) all(order, MVPArrowButton.class).get(1));
    click(enabled(order, "Ok"));
    waitFor(listed(frame, "127.0.0.11", "127.0.0.12", "Office printer"));
    waitFor(rules(openDefaultNames(), "IPAddress", "HostName", "ModelName", "SerialNumber"));
  }

  @Test
  public void refreshListsEachNamingRuleOnce() throws Exception
  {
    open("admin", "standin");
    final Window order = openDefaultNames();
    final OrderedList list = (OrderedList) waitFor(found(order, OrderedList.class));
    final JList rules = (JList) find(list, JList.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(list.isEnabled() && rules.getModel().getSize() > 0);
      }
    });
    final String[] shown = new String[rules.getModel().getSize()];
    for (int i = 0; i < shown.length; i++)
    {
      shown[i] = (String) rules.getModel().getElementAt(i);
    }
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((DefaultDeviceNames) find(order, DefaultDeviceNames.class)).refresh();
      }
    });
    // read again, each rule is listed once, not once more after the ones shown
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return list.isEnabled() ? rules(order, shown).call() : null;
      }
    });
    ok(order);
  }

  private static Window openDefaultNames() throws Exception
  {
    return launchWindow("DefaultDeviceNames", DefaultDeviceNames.class);
  }

  /** @return a condition that gives the naming rules' list once it shows the rules in order */
  private static Callable rules(final Window window, final String... rules)
  {
    return new Callable()
    {
      public Object call()
      {
        JList list = (JList) find(window, JList.class);
        Object[] shown = new Object[list.getModel().getSize()];
        for (int i = 0; i < shown.length; i++)
        {
          shown[i] = list.getModel().getElementAt(i);
        }
        return Arrays.equals(shown, rules) ? list : null;
      }
    };
  }

  /** @return a condition that gives the device names page's field once one shows the name */
  private static Callable field(final MarkVisionFrame frame, final String name)
  {
    return new Callable()
    {
      public Object call()
      {
        Component page = find(frame, InnerDeviceNames.class);
        for (int i = 0; page != null && i < all(page, JTextField.class).size(); i++)
        {
          JTextField field = (JTextField) all(page, JTextField.class).get(i);
          if (field.isEnabled() && field.getText().equals(name))
          {
            return field;
          }
        }
        return null;
      }
    };
  }

  /** @return a condition: Quick Find lists the device names (given in sorted order) */
  private static Callable listed(final MarkVisionFrame frame, final String... names)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(Arrays.equals(shown(), names));
      }

      private Object[] shown()
      {
        JList list = (JList) find(find(frame, FindResults.class), JList.class);
        Object[] shown = new Object[list.getModel().getSize()];
        for (int i = 0; i < shown.length; i++)
        {
          shown[i] = String.valueOf(list.getModel().getElementAt(i));
        }
        Arrays.sort(shown);
        return shown;
      }

      public String toString()
      {
        return Arrays.asList(names) + " listed, not " + Arrays.asList(shown());
      }
    };
  }
}
