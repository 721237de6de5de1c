package com.dranotia.clientui.account;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.folder.accountstree.RootNode;
import com.dranotia.clientui.folder.accountstree.Tree;
import com.dranotia.markvision.ClientFixture;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.util.ListPickPanel;

import core.ListElem;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * Accounts and groups: the administrator makes an account with one privilege through the account
 * wizard, and the new account then logs in and is offered that task alone.
 */
public class AccountsGroupsTest
{
  @Test
  public void newAccountLogsInAndSeesOnlyTheTaskItWasGranted() throws Exception
  {
    MarkVisionFrame admin = open("admin", "standin");
    launch("AccountsGroups");
    Window accounts = (Window) waitFor(showingWith(AccountsTablePanel.class));
    // Add is enabled once the table has asked the server for its settings
    press(ClientFixture.enabled(accounts, "Add..."));
    final Window wizard = (Window) waitFor(showingWith(NamePanel.class));
    final List fields = all(wizard, JTextField.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        // the panel has filled in its default name
        return Boolean.valueOf(((JTextField) fields.get(0)).getText().length() > 0);
      }
    });
    type((JTextField) fields.get(0), "alice");
    type((JTextField) fields.get(1), "secret1");
    // passwords that do not match keep the wizard from finishing
    type((JTextField) fields.get(2), "secret2");
    waitFor(enabled(button(wizard, "Finish"), false));
    type((JTextField) fields.get(2), "secret1");
    waitFor(enabled(button(wizard, "Finish"), true));
    press(button(wizard, "Next"));
    final ListPickPanel privileges = (ListPickPanel) waitFor(found(wizard, ListPickPanel.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        // the privilege step lists its tasks in its initialize, which may end after it shows
        java.util.Vector tasks = privileges.getLeftListContents();
        for (int i = 0; i < tasks.size(); i++)
        {
          if (((Task) tasks.get(i)).getId().equals("ScheduledEvents"))
          {
            return Boolean.TRUE;
          }
        }
        return null;
      }
    });
    moveRight(wizard, privileges, "ScheduledEvents");
    press(button(wizard, "Finish"));
    waitFor(cell(accounts, "alice"));
    waitFor(enabled(wizard, false));

    press(button(accounts, "Close"));
    final Window closing = accounts;
    waitFor(new Callable()
    {
      public Object call()
      {
        // an edit event of the wizard that comes after the table's clean one makes the window
        // ask whether to apply on closing; nothing is pending, so the answer is No
        Window ask = showing(com.dranotia.clientui.ApplyDialog.class, JComponent.class);
        if (ask != null)
        {
          press(button(ask, "No"));
        }
        return Boolean.valueOf(!closing.isShowing());
      }
    });
    launch("AccountsGroups");
    JTable table = (JTable) waitFor(cell((Window) waitFor(showingWith(AccountsTablePanel.class)), "1 of all"));
    assertEquals("alice", table.getValueAt(row(table, "1 of all"), 0));

    press(menuItem(admin, "Exit"));
    waitFor(enabled(admin, false));
    MarkVisionFrame alice = open("alice", "secret1");
    assertNotNull(menuItem(alice, "Scheduled events"));
    assertNull(menuItem(alice, "Accounts and groups"));
  }

  @Test
  public void checkedFolderStaysCheckedWhenAFolderIsAddedBesideIt() throws Exception
  {
    CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    String root = server.callRule("GetFolders", new ListElem()).stringValue();
    final String office = server.callMethod(root, "addFolder", new ListElem().add("Office")).stringValue();
    MarkVisionFrame admin = open("admin", "standin");
    launch("AccountsGroups");
    Window accounts = (Window) waitFor(showingWith(AccountsTablePanel.class));
    press(ClientFixture.enabled(accounts, "Add..."));
    final Window wizard = (Window) waitFor(showingWith(NamePanel.class));
    final List fields = all(wizard, JTextField.class);
    type((JTextField) fields.get(1), "secret1");
    type((JTextField) fields.get(2), "secret1");
    press(button(wizard, "Next"));
    waitFor(found(wizard, ListPickPanel.class));
    press(button(wizard, "Next"));
    final JTree tree = (JTree) waitFor(found(wizard, Tree.class));
    final Object[] row = (Object[]) waitFor(folderRow(tree, office));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        Rectangle bounds = tree.getRowBounds(((Integer) row[1]).intValue());
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK,
            bounds.x + bounds.width - 2, bounds.y + bounds.height / 2, 1, false, MouseEvent.BUTTON1));
      }
    });
    assertTrue(checked(tree, row));

    // the folder added beside the checked one leaves it checked
    String lab = server.callMethod(root, "addFolder", new ListElem().add("Lab")).stringValue();
    waitFor(folderRow(tree, lab));
    assertTrue(checked(tree, (Object[]) folderRow(tree, office).call()));

    press(button(wizard, "Cancel"));
    press(menuItem(admin, "Exit"));
    waitFor(enabled(admin, false));
  }

  /** @return a condition: the tree shows the folder; it gives the node and its row */
  static Callable folderRow(final JTree tree, final String folder)
  {
    return new Callable()
    {
      public Object call()
      {
        for (int i = 0; i < tree.getRowCount(); i++)
        {
          Object node = tree.getPathForRow(i).getLastPathComponent();
          if (node instanceof RootNode && ((RootNode) node).getFolder().equals(folder))
          {
            return new Object[] { node, Integer.valueOf(i) };
          }
        }
        return null;
      }
    };
  }

  /** @return whether the tree draws the check box of the row checked */
  static boolean checked(final JTree tree, final Object[] row) throws Exception
  {
    final boolean[] checked = new boolean[1];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        JPanel drawn = (JPanel) tree.getCellRenderer().getTreeCellRendererComponent(tree, row[0], false, false, true,
            ((Integer) row[1]).intValue(), false);
        checked[0] = ((JCheckBox) drawn.getComponent(0)).isSelected();
      }
    });
    return checked[0];
  }

  static Callable showingWith(final Class holding)
  {
    return new Callable()
    {
      public Object call()
      {
        return showing(Window.class, holding);
      }
    };
  }

  /** @return a condition: the component is enabled (for a window: showing) as wanted */
  static Callable enabled(final java.awt.Component component, final boolean wanted)
  {
    return new Callable()
    {
      public Object call()
      {
        boolean on = component instanceof Window ? component.isShowing() : component.isEnabled();
        return Boolean.valueOf(on == wanted);
      }
    };
  }

  static int row(JTable table, String text)
  {
    for (int row = 0; row < table.getRowCount(); row++)
    {
      for (int column = 0; column < table.getColumnCount(); column++)
      {
        if (String.valueOf(table.getValueAt(row, column)).indexOf(text) >= 0)
        {
          return row;
        }
      }
    }
    return -1;
  }
}
