/*
 * Builds the multi-server login dialog on a daemon thread and drives it from the test thread with
 * ClientFixture's polling waitFor and the event thread. The first test opens a server session so
 * the server reports one user, clicks Browse..., waits for the server table to hold exactly one
 * row, checks the localhost row's user count, picks it with Ok and waits until the login box names
 * localhost and its password field is enabled. The second test seeds two earlier servers in the
 * local settings before the dialog exists, then checks which one a Down key selects.
 */
package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.CustomJComboBox;

import core.ListElem;
import core.MapElem;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * Browse... in the login window lists the servers that answer the SLP search, here the stand-in
 * server of this machine, once, with its user count, and connects to it.
 */
public class SlpDialogTest
{
  @Test
  public void browseListsThisMachinesServerAndConnectsToTheChosenOne() throws Exception
  {
    // one session on the server, which it counts as its connected users
    CoreSession session = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    // The constructor runs on its own thread so the test thread stays free to poll the windows; as
    // a daemon it cannot keep the JVM alive if the dialog is left open.
    Thread main = new Thread()
    {
      public void run()
      {
        new MultiServerLoginDialog(false, false, "/graphics/MV_logo_only.gif", "/graphics/splash.gif");
      }
    };
    main.setDaemon(true);
    main.start();
    final Window login = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(MultiServerLoginDialog.class, JPasswordField.class);
      }
    });
    // invokeLater returns at once, so the test is not held if the click's handling blocks the
    // event thread, as a modal dialog would.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        button(login, "Browse...").doClick();
      }
    });

    final Window browse = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(SlpDialog.class, JTable.class);
      }
    });
    final JTable servers = (JTable) find(browse, JTable.class);
    // The table fills after the dialog shows, so the test polls until the count is exactly 1; zero
    // rows, or the server listed twice, keeps it waiting.
    waitFor(new Callable()
    {
      public Object call()
      {
        return servers.getRowCount() == 1;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Only the localhost row is checked and selected; column 4 holds its user count, "1" from
        // the session opened above.
        for (int row = 0; row < servers.getRowCount(); row++)
        {
          if (servers.getValueAt(row, 0).equals("localhost"))
          {
            assertEquals("1", servers.getValueAt(row, 4));
            servers.setRowSelectionInterval(row, row);
          }
        }
        button(browse, "Ok").doClick();
      }
    });
    // Choosing the server copies its name into the login window's editable server box, which this
    // waits for.
    waitFor(new Callable()
    {
      public Object call()
      {
        return ((CustomJComboBox) find(login, CustomJComboBox.class)).getText().equals("localhost");
      }
    });
    // connected: the server has accounts, so the account fields open
    waitFor(new Callable()
    {
      public Object call()
      {
        return find(login, JPasswordField.class).isEnabled();
      }
    });
    // Released so the extra session does not stay counted among the server's users.
    session.releaseSession();
  }

  @Test
  public void downInTheOpenServerListSelectsTheNextServer() throws Exception
  {
    // the servers of two earlier logins, oldest first, which the dialog lists newest first
    Hashtable setting = new Hashtable();
    // Stored through the local conduit before the dialog is built, so the dialog finds both
    // servers when it reads its settings.
    setting.put("LocalSettings.MultiServerLoginDialog", new MapElem().add("connectedServerList", new ListElem().add("first").add("second")));
    LocalConduit.getInstance().setData(setting, new SetDataAdapter());
    Thread main = new Thread()
    {
      public void run()
      {
        new MultiServerLoginDialog(false, false, "/graphics/MV_logo_only.gif", "/graphics/splash.gif");
      }
    };
    main.setDaemon(true);
    main.start();
    final CustomJComboBox servers = (CustomJComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
          Component found = windows[i] instanceof MultiServerLoginDialog ? find(windows[i], CustomJComboBox.class) : null;
          // Polls until the box holds both seeded servers, not just until the dialog shows, so
          // Down acts on the full list.
          if (found != null && ((CustomJComboBox) found).getItemCount() == 2)
          {
            return found;
          }
        }
        return null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // the list opened with the box's arrow, then Down in the box
        servers.setPopupVisible(true);
        Component editor = servers.getEditor().getEditorComponent();
        // Listed newest first, "second" heads the list, so one Down moves the selection to
        // "first".
        editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
        assertEquals("first", servers.getSelectedItem());
        // Hides the login window so it does not stay showing into later tests.
        SwingUtilities.getWindowAncestor(servers).setVisible(false);
      }
    });
  }
}
