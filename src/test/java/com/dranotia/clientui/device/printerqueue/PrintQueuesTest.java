package com.dranotia.clientui.device.printerqueue;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.markvision.taskprovision.WizardTaskProvider;

import core.StringElem;

import java.awt.Component;
import java.awt.Window;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Windows print queue wizards of the main window's menu: create print queues for a printer
 * on two Windows computers, then remove one of them. The server runs on Windows here: the test
 * stores the operating system's name through the client's own setData before the main window
 * asks for it (the seed says Linux, and the tasks are then left out).
 */
public class PrintQueuesTest
{
  @BeforeClass
  public static void windowsServer() throws Exception
  {
    final Object[] done = new Object[1];
    Hashtable os = new Hashtable();
    os.put("winPrintQueueMgmt.getMVPServerOS", new StringElem("Microsoft Windows Server 2003"));
    new Conduit("localhost", false, false).setData(os, new SetDataAdapter()
    {
      public void setDataSucceeded(java.util.Vector names)
      {
        done[0] = names;
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return done[0];
      }
    });
    open("admin", "standin");
  }

  @Test
  public void queuesAreCreatedOnTwoComputersAndOneIsRemovedAgain() throws Exception
  {
    launch("CreatePrintObjects");
    Window wizard = wizard(CreateManagePrinterQueue.class);
    chooseDevices(wizard, "Office printer");
    press(enabled(wizard, "Next"));

    Component servers = (Component) waitFor(found(wizard, ServerPanel.class));
    // a wrong password is refused with the code's own message, and the dialog stays open
    JDialog login = add(servers, "SRV1", "wrong");
    press(enabled(login, "Ok"));
    assertEquals("Authentication failure", message());
    closeMessage();
    type((JPasswordField) find(login, JPasswordField.class), "secret1");
    press(enabled(login, "Ok"));
    waitFor(listed(servers, "SRV1"));
    press(enabled(add(servers, "SRV2", "secret2"), "Ok"));
    waitFor(listed(servers, "SRV2"));
    // the print object kinds are PCL and PostScript, PostScript, PCL
    click((javax.swing.JRadioButton) all(servers, javax.swing.JRadioButton.class).get(1));
    press(enabled(wizard, "Next"));

    // one PostScript queue for the printer on each computer, with the computer's driver
    waitFor(cell(wizard, "\\\\SRV2"));
    JTable queues = (JTable) waitFor(cell(wizard, "\\\\SRV1"));
    assertEquals("Mono Laser 40 PS3", queues.getValueAt(0, 4));
    assertEquals("IP_127_0_0_11", queues.getValueAt(0, 3));
    press(enabled(wizard, "Finish"));
    assertEquals("Print objects will be created", message());
    closeMessage();
    closed(wizard);

    // the queues are on the computers: remove the new one on SRV1
    launch("RemovePrintObjects");
    wizard = wizard(RemovePrinterQueue.class);
    Component computers = find(wizard, ComputerPanel.class);
    press(enabled(add(computers, "SRV1", "secret1"), "Ok"));
    waitFor(listed(computers, "SRV1"));
    press(enabled(wizard, "Next"));
    waitFor(cell(wizard, "Reception"));
    final JTable table = (JTable) waitFor(cell(wizard, "Mono Laser 40 PS3"));
    assertEquals(2, table.getRowCount());
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int row = 0; row < table.getRowCount(); row++)
        {
          if (table.getValueAt(row, 1).equals("Mono Laser 40 PS3"))
          {
            table.setRowSelectionInterval(row, row);
          }
        }
      }
    });
    press(enabled(wizard, "Finish"));
    assertEquals("Remove the selected printer queues", message());
    closeMessage();
    assertEquals("Print objects will be removed", message());
    closeMessage();
    closed(wizard);

    // only the queue that was there before is left on SRV1; SRV2 keeps its new one
    launch("RemovePrintObjects");
    wizard = wizard(RemovePrinterQueue.class);
    computers = find(wizard, ComputerPanel.class);
    press(enabled(add(computers, "SRV1", "secret1"), "Ok"));
    waitFor(listed(computers, "SRV1"));
    press(enabled(add(computers, "SRV2", "secret2"), "Ok"));
    waitFor(listed(computers, "SRV2"));
    press(enabled(wizard, "Next"));
    JTable left = (JTable) waitFor(cell(wizard, "Reception"));
    waitFor(cell(wizard, "\\\\SRV2"));
    assertEquals(2, left.getRowCount());
    for (int row = 0; row < left.getRowCount(); row++)
    {
      assertEquals(left.getValueAt(row, 0).equals("\\\\SRV1") ? "Reception" : "Mono Laser 40 PS3", left.getValueAt(row, 1));
    }
  }

  static Window wizard(final Class proxy) throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(WizardTaskProvider.class, proxy);
      }
    });
  }

  static void closed(final Window wizard) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!wizard.isShowing());
      }
    });
  }

  /**
   * Picks the computer in the WORKGROUP domain of the server step, presses Add and types the
   * administrator's account into the dialog that opens; returns the dialog.
   */
  static JDialog add(final Component step, final String computer, String password) throws Exception
  {
    final List lists = all(step, JList.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JList) lists.get(0)).setSelectedValue("WORKGROUP", true);
        ((JList) lists.get(1)).setSelectedValue(computer, true);
      }
    });
    press(enabled(step, "Move selected item right"));
    JDialog login = (JDialog) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(JDialog.class, ServerPasswordPanel.class);
      }
    });
    List fields = all(login, JTextField.class);
    type((JTextField) fields.get(0), "Administrator");
    type((JPasswordField) find(login, JPasswordField.class), password);
    return login;
  }

  /** @return a condition for waitFor: the computer is in the step's list of chosen computers */
  static Callable listed(final Component step, final String computer)
  {
    return new Callable()
    {
      public Object call()
      {
        JList chosen = (JList) all(step, JList.class).get(2);
        for (int i = 0; i < chosen.getModel().getSize(); i++)
        {
          if (chosen.getModel().getElementAt(i).equals(computer))
          {
            return chosen;
          }
        }
        return null;
      }
    };
  }
}
