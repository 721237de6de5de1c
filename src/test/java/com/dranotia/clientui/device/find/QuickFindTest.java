package com.dranotia.clientui.device.find;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.clientui.filter.FilterDialog;
import com.dranotia.clientui.folder.map.MapPage;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Quick Find with each finder of Core FindDevicesByType, and the Folders tab: what is selected
 * there is what the page on the right shows.
 */
public class QuickFindTest
{
  @Test
  public void eachFinderFindsItsDeviceAndTheSelectionTargetsThePage() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    String[] texts = { "Office", "127.0.0.12", "Mono", "SP0002", "TAG-0001", "00005E" };
    for (int finder = 0; finder < texts.length; finder++)
    {
      findBy(frame, finder, texts[finder]);
      waitFor(logs(frame, "Found 1 devices matching \"" + texts[finder] + "\""));
    }
    // an address where there is no device: not on the server, and not found on the network
    findBy(frame, 1, "127.0.0.99");
    waitFor(logs(frame, "No devices matching \"127.0.0.99\" were found"));

    // the advanced search asks for its filter first: the printers
    choose(frame, 6);
    final Component dialog = (Component) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(FilterDialog.class, JComboBox.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(dialog, JComboBox.class)).setSelectedItem("Printer");
      }
    });
    click(enabled(dialog, "Ok"));
    click(enabled(find(frame, FindDevicesByType.class), "Find"));
    waitFor(logs(frame, "Found 2 devices"));

    // a device found is the target of a device task, a folder the target of a folder task
    choose(frame, 0);
    selectDevices(frame, "Office");
    launch("DeviceNames");
    waitFor(new Callable()
    {
      public Object call()
      {
        JTextField name = (JTextField) find(find(frame, com.dranotia.clientui.device.InnerDeviceNames.class), JTextField.class);
        return Boolean.valueOf(name != null && name.getText().equals("Office printer"));
      }
    });
    selectRootFolder(frame);
    launch("Map");
    waitFor(new Callable()
    {
      public Object call()
      {
        Component map = find(frame, MapPage.class);
        return Boolean.valueOf(map != null && label(map, "Office printer") != null && label(map, "Hall printer") != null
            && label(map, "Print server 1") != null);
      }
    });
  }

  @Test
  public void anAddressWithAWildcardFindsTheDevicesOfItsNetwork() throws Exception
  {
    // the operator may not discover, so the server's devices are searched, here all three
    final MarkVisionFrame frame = open("operator", "operator1");
    findBy(frame, 1, "127.*");
    waitFor(logs(frame, "Found 3 devices matching \"127.*\""));
  }

  /** Chooses the finder (its place in Core FindDevicesByType), types the text and finds. */
  private static void findBy(final MarkVisionFrame frame, int finder, final String text) throws Exception
  {
    choose(frame, finder);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // typed, and taken into the list as leaving the field does
        JComboBox entry = editable(find(frame, FindDevicesByType.class));
        entry.getEditor().setItem(text);
        entry.setSelectedItem(text);
      }
    });
    click(enabled(find(frame, FindDevicesByType.class), "Find"));
  }

  private static void choose(final MarkVisionFrame frame, final int finder) throws Exception
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(find(frame, FindDevicesByType.class), JComboBox.class)).setSelectedIndex(finder);
      }
    });
  }
}
