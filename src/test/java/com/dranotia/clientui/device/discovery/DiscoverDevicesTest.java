/*
 * Drives the Discover Devices window through the shared client fixture: addresses added on the
 * include and exclude tabs, the advanced tab's ways of asking, a discovery run checked by the main
 * window's log, saving as a profile, editing a range and loading an address file. Each test opens
 * the window through openTask, which waits for the server's protocols before any Add... is
 * pressed, and address and tab carry out the dialog and tab steps the tests share.
 */
package com.dranotia.clientui.device.discovery;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Discover Devices: the addresses to include and exclude and the way to ask them (advanced),
 * the discovery itself, and its settings saved as a discovery profile.
 */
public class DiscoverDevicesTest
{
  @Test
  public void discoversTheIncludedAddressesButNotTheExcludedAndSavesThemAsProfile() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    Window window = openTask();
    address(window, "127.0.0.20", "127.0.0.24");
    address(window, "127.0.0.12", null);
    tab(window, 1);
    address(window, "127.0.0.24", null);

    // without a way to ask the addresses the task asks first, and No leaves it undone
    tab(window, 2);
    // Query each address starts out chosen, as the incomplete-tab test shows, so this click leaves
    // no way of asking chosen.
    click(button(window, "Query each address"));
    press(enabled(window, "Start"));
    assertTrue(message().indexOf("No way of finding devices is chosen") >= 0);
    // Answers No by setting the value of the showing option pane on the event thread, so the task
    // stays unstarted.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JOptionPane) find(showing(JDialog.class, JOptionPane.class), JOptionPane.class)).setValue(Integer.valueOf(JOptionPane.NO_OPTION));
      }
    });
    // Choosing the way again lets Start run the discovery.
    click(button(window, "Query each address"));
    click(enabled(window, "Start"));
    // the print server and its printer at 127.0.0.23; the Hall printer was known already
    waitFor(logs(frame, "Discovered 2 new devices."));
    // The wildcard finds every known device: the three known before and the two just discovered.
    quickFind(frame, "*");
    waitFor(logs(frame, "Found 5 devices matching \"*\""));

    press(enabled(window, "Save as profile"));
    Window save = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(DiscoverDevicesPanel.SaveAsProfileDialog.class, JTextField.class);
      }
    });
    type((JTextField) find(save, JTextField.class), "Lab");
    click(enabled(save, "Ok"));
    assertTrue(message().indexOf("Lab") >= 0);
    closeMessage();
    // After the save the profiles window shows, and its list holds Lab once it is filled.
    final Window profiles = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, DiscoveryProfilesPanel.class);
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        JList list = (JList) find(find(profiles, DiscoveryProfilesPanel.class), JList.class);
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
          if (String.valueOf(list.getModel().getElementAt(i)).equals("Lab"))
          {
            return Boolean.TRUE;
          }
        }
        return null;
      }
    });

    // reopened, the task shows the addresses it was given
    click(button(window, "Close"));
    final Window again = openTask();
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(((JTable) find(again, JTable.class)).getRowCount() == 2);
      }
    });
  }

  /**
   * With neither way of asking the addresses chosen, the advanced tab tells it is incomplete.
   */
  @Test
  public void advancedTabIsIncompleteWithNoWayOfAskingChosen() throws Exception
  {
    open("admin", "standin");
    Window window = openTask();
    tab(window, 2);
    // A one-element array lets the anonymous listener record the id of the last event it was
    // given.
    final int[] last = new int[1];
    MVEventListener listener = new MVEventListener()
    {
      public boolean eventOccurred(Object source, Object extra, int id)
      {
        last[0] = id;
        return false;
      }
    };
    DiscoveryTabs tabs = (DiscoveryTabs) find(window, DiscoveryTabs.class);
    tabs.registerForEvent(MVEventListener.EVENT_COMPLETE, listener);
    tabs.registerForEvent(MVEventListener.EVENT_INCOMPLETE, listener);
    click(button(window, "Query each address"));
    // Read after the first click only; the second click chooses the way again before Close.
    int unchecked = last[0];
    click(button(window, "Query each address"));
    click(button(window, "Close"));
    // Asserted after Close, so the window is closed whatever the result.
    assertEquals(MVEventListener.EVENT_INCOMPLETE, unchecked);
  }

  /**
   * A range edited keeps the community names it was added with.
   */
  @Test
  public void editedRangeKeepsItsCommunityNames() throws Exception
  {
    open("admin", "standin");
    final Window window = openTask();
    press(enabled(window, "Add..."));
    Window dialog = addressDialog();
    // Radio button 1 picks a range; its four fields take the start, the end and the two community
    // names.
    click((JRadioButton) all(dialog, JRadioButton.class).get(1));
    String[] fields = { "127.0.0.30", "127.0.0.34", "labread", "labwrite" };
    for (int i = 0; i < fields.length; i++)
    {
      type((JTextField) all(dialog, JTextField.class).get(i), fields[i]);
    }
    click(enabled(dialog, "Ok"));
    // The new row shows labread; the wait gives back the table that holds it.
    JTable table = (JTable) waitFor(cell(window, "labread"));
    select(table, "IP", "127.0.0.30-127.0.0.34");
    press(enabled(window, "Edit..."));
    final Window edit = addressDialog();
    // The edit dialog fills its fields after it shows, so the end is typed over only once it reads
    // 127.0.0.34.
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(((JTextField) all(edit, JTextField.class).get(1)).getText().equals("127.0.0.34"));
      }
    });
    type((JTextField) all(edit, JTextField.class).get(1), "127.0.0.35");
    click(enabled(edit, "Ok"));
    waitFor(cell(window, "127.0.0.30-127.0.0.35"));
    // An empty task on the event thread runs after the events queued before it, so the table is
    // read once its edit is done.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
    // The edited range's row must still carry labread and labwrite.
    int kept = row(table, "IP", "127.0.0.30-127.0.0.35", "labread", "labwrite");
    select(table, "IP", "127.0.0.30-127.0.0.35");
    // The range is removed and the window closed before the assert.
    click(enabled(window, "Remove"));
    click(button(window, "Close"));
    assertTrue(kept >= 0);
  }

  /**
   * A blank line in a loaded address file is passed over, and the addresses after it are loaded.
   */
  @Test
  public void loadGoesOnPastABlankLine() throws Exception
  {
    open("admin", "standin");
    Window window = openTask();
    press(enabled(window, "Load..."));
    choose(file("addresses.list", "IP   127.0.0.40 public public\n\nIP   127.0.0.41 public public\n"));
    waitFor(cell(window, "127.0.0.41"));
    click(enabled(window, "Remove all"));
    click(button(window, "Close"));
  }

  private static Window openTask() throws Exception
  {
    final Window window = launchWindow("DiscoverDevices", DiscoverDevicesPanel.class);
    // Add... needs the server's protocols, which the tabs ask for in their initialize, after the window shows
    waitFor(new Callable()
    {
      public Object call()
      {
        return ((AdvancedTab) ((DiscoveryTabs) find(window, DiscoveryTabs.class))._advancedTab)._supportedProtocols;
      }
    });
    return window;
  }

  private static Window addressDialog() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JDialog.class, AddressEntryPanel.class);
      }
    });
  }

  /**
   * Here tab 1 holds excluded addresses, tab 2 the ways of asking.
   */
  private static void tab(final Window window, final int tab) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTabbedPane) find(window, JTabbedPane.class)).setSelectedIndex(tab);
      }
    });
  }

  /**
   * Adds the address (or with to, the range) to the list of the tab that shows.
   */
  static void address(Component window, String address, String to) throws Exception
  {
    press(enabled(window, "Add..."));
    Window dialog = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JDialog.class, AddressEntryPanel.class);
      }
    });
    // Radio button 0 is a single address, 1 a range.
    click((JRadioButton) all(dialog, JRadioButton.class).get(to == null ? 0 : 1));
    type((JTextField) all(dialog, JTextField.class).get(0), address);
    if (to != null)
    {
      type((JTextField) all(dialog, JTextField.class).get(1), to);
    }
    click(enabled(dialog, "Ok"));
  }
}
