/*
 * Drives the folder configuration window and the main window's folder tree through Swing, checking
 * that folders are made, renamed, filled by filter and by hand, numbered when a name repeats, and
 * removed. Each test opens the client as admin and launches the FolderConfiguration task. UI
 * changes run on the event thread through invokeAndWait or invokeLater, and each outcome is
 * awaited by passing waitFor a Callable condition. The rows condition compares every tree row's
 * text in order, while shows only asks whether some row starts with a name followed by " (".
 * Helpers look up the tree and editor again on each call rather than holding them.
 */
package com.dranotia.clientui.folder.configure;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.device.find.FindDevicesByType;
import com.dranotia.clientui.folder.tree.Tree;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Folders: a new folder of the printers (by filter) and a print server (by hand), renamed, its
 * members following the filter when a printer is discovered; a second folder of the same name
 * is numbered, then removed.
 */
public class ConfigureFoldersTest
{
  @Test
  public void makesRenamesFillsAndRemovesFolders() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    Window window = openTask();
    // New is clicked with the top row selected, after the tree has been expanded.
    selectRow(window, 0);
    click(enabled(window, "New"));
    Component folder = editing(window, "Folder 1");
    type((JTextField) find(folder, JTextField.class), "Printers");
    deviceType(folder, "Printer");
    click(enabled(folder, "Apply"));
    // Each row's text ends in a count in parentheses: the Printer type filter takes 2 of the 3
    // devices.
    waitFor(rows(window, "All devices (3)", "Printers (2)"));

    // The folder's second tab holds the check box list of devices.
    tab(folder, 1);
    final JList devices = (JList) waitFor(found(folder, com.dranotia.util.CheckBoxList.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        // The list must be enabled and hold all 3 devices, with the print server third, before
        // index 2 is selected; otherwise the selection could land in a list that is not filled
        // yet.
        return Boolean.valueOf(devices.isEnabled() && devices.getModel().getSize() == 3
            && String.valueOf(devices.getModel().getElementAt(2)).equals("Print server 1"));
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Selecting the print server adds it by hand, so Apply gives Printers (3): two by filter
        // and one chosen.
        devices.setSelectedIndex(2);
      }
    });
    click(enabled(folder, "Apply"));
    waitFor(rows(window, "All devices (3)", "Printers (3)"));
    // The rename goes through the same editor, and the tree row follows it with the count
    // unchanged.
    type((JTextField) find(folder, JTextField.class), "Office printers");
    click(enabled(folder, "Apply"));
    waitFor(rows(window, "All devices (3)", "Office printers (3)"));

    // a printer discovered by Quick Find joins the printers
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(find(frame, FindDevicesByType.class), JComboBox.class)).setSelectedIndex(1);
      }
    });
    // Discovering one more device raises All devices to 4, and the filtered folder grows with it
    // to 4.
    quickFind(frame, "127.0.0.24");
    waitFor(rows(window, "All devices (4)", "Office printers (4)"));

    // the same name again is numbered
    selectRow(window, 0);
    // Waiting until the editor shows the root keeps New from being clicked while the editor still
    // holds the previous folder.
    editing(window, "All devices");
    click(enabled(window, "New"));
    folder = editing(window, "Folder 1");
    type((JTextField) find(folder, JTextField.class), "Office printers");
    click(enabled(folder, "Apply"));
    // The new folder of the same name shows with a number, (2), before its member count of 0, and
    // it appears above the existing folder.
    waitFor(rows(window, "All devices (4)", "Office printers (2) (0)", "Office printers (4)"));
    // In the order just awaited, row 1 is the numbered duplicate.
    selectRow(window, 1);
    press(enabled(window, "Remove"));
    assertTrue(message().indexOf("Remove the selected folder?") >= 0);
    // Closing the confirmation goes on to remove the folder, as the next wait expects.
    closeMessage();
    waitFor(rows(window, "All devices (4)", "Office printers (4)"));

    // the window's own Cancel is its last
    java.util.List buttons = all(window, javax.swing.AbstractButton.class);
    // Reopening the task afterwards checks that the folders outlast the window.
    click((javax.swing.AbstractButton) buttons.get(buttons.size() - 1));
    waitFor(rows(openTask(), "All devices (4)", "Office printers (4)"));
  }

  /**
   * Delete in the folder's context menu of the main window removes the folder chosen, though the
   * selection moves to another folder before the deletion runs.
   */
  @Test
  public void deletesTheChosenFolderThoughTheSelectionMoves() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    Window window = openTask();
    String[] names = { "Kept", "Chosen" };
    for (int i = 0; i < names.length; i++)
    {
      // Each folder is made with the root selected, and the editor must show All devices before
      // New is clicked.
      selectRow(window, 0);
      editing(window, "All devices");
      click(enabled(window, "New"));
      Component folder = editing(window, "Folder 1");
      type((JTextField) find(folder, JTextField.class), names[i]);
      click(enabled(folder, "Apply"));
      waitFor(shows(window, names[i], true));
    }
    List buttons = all(window, AbstractButton.class);
    click((AbstractButton) buttons.get(buttons.size() - 1));

    // The deletion goes through the main window's own tree, not the configuration window's.
    selectRootFolder(frame);
    final Tree tree = (Tree) folderTree(frame);
    delete(tree, "Chosen");
    assertTrue(message().indexOf("Remove the selected folder?") >= 0);
    // the selection moves while the confirmation shows
    select(tree, "Kept");
    closeMessage();
    waitFor(shows(frame, "Chosen", false));
    waitFor(shows(frame, "Kept", true));
    // Here nothing moves the selection, and the message is read only so that it can be closed.
    delete(tree, "Kept");
    message();
    closeMessage();
    waitFor(shows(frame, "Kept", false));
  }

  /** Selects the folder and clicks Delete in its context menu, leaving the event thread free. */
  private static void delete(final Tree tree, String name) throws Exception
  {
    select(tree, name);
    // invokeLater lets the test thread go on without waiting for the Delete click to finish, so it
    // can read the confirmation message.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        tree.getActionMap().get("contextMenu").actionPerformed(null);
        // The first element of the menu selection path is taken as the context menu the action
        // just opened.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        Component[] items = menu.getComponents();
        for (int i = 0; i < items.length; i++)
        {
          if (items[i] instanceof JMenuItem && ((JMenuItem) items[i]).getText().equals("Delete"))
          {
            ((JMenuItem) items[i]).doClick();
          }
        }
      }
    });
  }

  private static void select(final Tree tree, final String name) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Expanding the root first makes its folders rows. Matching on the name followed by " ("
        // keeps, say, "Kept" from matching "Keeper (1)"; if several rows match, the last one stays
        // selected.
        tree.expandRow(0);
        for (int i = 0; i < tree.getRowCount(); i++)
        {
          if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).startsWith(name + " ("))
          {
            tree.setSelectionRow(i);
          }
        }
      }
    });
  }

  /** @return a condition: the folder tree under root shows, or does not show, a folder of the name */
  private static Callable shows(final Component root, final String name, final boolean shown)
  {
    return new Callable()
    {
      public Object call()
      {
        Tree tree = (Tree) find(root, Tree.class);
        boolean found = false;
        for (int i = 0; i < tree.getRowCount(); i++)
        {
          // Presence is gathered over all rows, so the same condition serves a wait for a folder
          // to appear and a wait for it to go.
          found |= String.valueOf(tree.getPathForRow(i).getLastPathComponent()).startsWith(name + " (");
        }
        return Boolean.valueOf(found == shown);
      }

      public String toString()
      {
        // Describes the awaited state in words.
        return name + (shown ? " shown" : " not shown");
      }
    };
  }

  private static Window openTask() throws Exception
  {
    final Window window = launchWindow("FolderConfiguration", ConfigureFolders.class);
    return window;
  }

  private static void selectRow(Window window, final int row) throws Exception
  {
    // Row 0 is the root; its folders are numbered from 1 once it is expanded.
    final Tree tree = (Tree) folderTree(window);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        tree.expandRow(0);
        tree.setSelectionRow(row);
      }
    });
  }

  /** Waits for the folder editor to show the folder of the name, and returns it. */
  private static Component editing(final Window window, final String name) throws Exception
  {
    return (Component) waitFor(new Callable()
    {
      public Object call()
      {
        Component folder = find(window, ConfigureFolder.class);
        // read off the event thread: the editor may not hold its name field yet
        Component field = folder == null ? null : find(folder, JTextField.class);
        // Returns null until the name field shows the name, so the condition is not met yet.
        return field != null && ((JTextField) field).getText().equals(name) ? folder : null;
      }
    });
  }

  private static void deviceType(final Component folder, final String type) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(folder, JComboBox.class)).setSelectedItem(type);
      }
    });
  }

  private static void tab(final Component folder, final int tab) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTabbedPane) find(folder, JTabbedPane.class)).setSelectedIndex(tab);
      }
    });
  }

  /** @return a condition: the folder tree shows the rows, in order */
  private static Callable rows(final Window window, final String... rows)
  {
    return new Callable()
    {
      public Object call()
      {
        // Arrays.equals compares element by element, so the Object array of row texts matches the
        // String array of expected rows.
        return Boolean.valueOf(Arrays.equals(shown(), rows));
      }

      private Object[] shown()
      {
        Tree tree = (Tree) find(window, Tree.class);
        Object[] shown = new Object[tree.getRowCount()];
        for (int i = 0; i < shown.length; i++)
        {
          shown[i] = String.valueOf(tree.getPathForRow(i).getLastPathComponent());
        }
        return shown;
      }

      public String toString()
      {
        // Reads the tree again to show the expected rows beside the rows shown now.
        return Arrays.asList(rows) + " shown, not " + Arrays.asList(shown());
      }
    };
  }
}
