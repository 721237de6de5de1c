package com.dranotia.clientui.device.printerqueue;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.taskprovision.WizardTaskProvider;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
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
 * The Windows print queue wizards of the main window's menu: create print queues for two printers
 * on two Windows computers, then remove one of them. The server runs on Windows here, on a copy
 * of its data that says so (the seed says Linux, and the tasks are then left out).
 */
public class PrintQueuesTest
{
  @BeforeClass
  public static void windowsServer() throws Exception
  {
    // the server started again on a copy of its data that says Windows, as the README starts it,
    // and holds the print server 127.0.0.23 with its printer as well
    stopServer();
    startServer(file("windows.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
        .replace("getMVPServerOS = Linux", "getMVPServerOS = Windows")
        .replaceAll("\\[network\\.(ps3|prt3)\\]", "[deviceFactory.devices.$1]")).getPath());
    open("admin", "standin");
  }

  @Test
  public void queuesAreCreatedOnTwoComputersAndOneIsRemovedAgain() throws Exception
  {
    launch("CreatePrintObjects");
    Window wizard = wizard(CreateManagePrinterQueue.class);
    chooseDevices(wizard, "Office printer", "127.0.0.23");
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

    // one PostScript queue for each printer on each computer, with the computer's driver, named
    // after it (listed one by one; Finish is on for an empty list too, and again once all are
    // listed); the user names the second printer's apart
    final JTable queues = postScriptQueues(wizard, servers);
    enabled(wizard, "Finish");
    for (int i = 1; i <= 2; i++)
    {
      select(queues, "\\\\SRV" + i, "127.0.0.23");
      List fields = all(find(wizard, PrinterQueuePanel.class), JTextField.class);
      type((JTextField) fields.get(2), "Second floor");
      type((JTextField) fields.get(3), "Second floor");
      click(enabled(wizard, "Apply"));
    }
    assertEquals("[\\\\SRV1 127.0.0.23 IP_127_0_0_23 Mono Laser 40 PS3 Second floor, "
        + "\\\\SRV1 Office printer IP_127_0_0_11 Mono Laser 40 PS3 Mono Laser 40 PS3, "
        + "\\\\SRV2 127.0.0.23 IP_127_0_0_23 Mono Laser 40 PS3 Second floor, "
        + "\\\\SRV2 Office printer IP_127_0_0_11 Mono Laser 40 PS3 Mono Laser 40 PS3]", rows(queues, 0, 1, 3, 4, 5));
    press(enabled(wizard, "Finish"));
    assertEquals("Print objects will be created", message());
    closeMessage();
    closed(wizard);

    // the queues are on the computers: remove the first printer's on SRV1
    launch("RemovePrintObjects");
    wizard = wizard(RemovePrinterQueue.class);
    Component computers = find(wizard, ComputerPanel.class);
    press(enabled(add(computers, "SRV1", "secret1"), "Ok"));
    waitFor(listed(computers, "SRV1"));
    press(enabled(wizard, "Next"));
    waitFor(cell(wizard, "Second floor"));
    JTable table = (JTable) waitFor(cell(wizard, "Mono Laser 40 PS3"));
    assertEquals("[\\\\SRV1 Mono Laser 40 PS3, \\\\SRV1 Reception, \\\\SRV1 Second floor]", rows(table, 0, 1));
    select(table, "\\\\SRV1", "Mono Laser 40 PS3");
    press(enabled(wizard, "Finish"));
    assertEquals("Remove the selected printer queues?", message());
    closeMessage();
    assertEquals("Print objects will be removed", message());
    closeMessage();
    closed(wizard);

    // SRV1 keeps the queue that was there before and the second printer's; SRV2 keeps both new ones
    launch("RemovePrintObjects");
    wizard = wizard(RemovePrinterQueue.class);
    computers = find(wizard, ComputerPanel.class);
    press(enabled(add(computers, "SRV1", "secret1"), "Ok"));
    waitFor(listed(computers, "SRV1"));
    press(enabled(add(computers, "SRV2", "secret2"), "Ok"));
    waitFor(listed(computers, "SRV2"));
    press(enabled(wizard, "Next"));
    final JTable left = (JTable) waitFor(cell(wizard, "Reception"));
    waitFor(cell(wizard, "\\\\SRV2"));
    // the page lists a computer's queues one by one: the first of SRV2's shows before the second
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(left.getRowCount() == 4);
      }
    });
    assertEquals("[\\\\SRV1 Reception, \\\\SRV1 Second floor, \\\\SRV2 Mono Laser 40 PS3, \\\\SRV2 Second floor]",
        rows(left, 0, 1));
  }

  @Test
  public void twoSelectedQueuesAreRemovedTogetherFromTheQueuesToCreate() throws Exception
  {
    launch("CreatePrintObjects");
    Window wizard = wizard(CreateManagePrinterQueue.class);
    chooseDevices(wizard, "Office printer", "127.0.0.23");
    press(enabled(wizard, "Next"));
    Component servers = (Component) waitFor(found(wizard, ServerPanel.class));
    press(enabled(add(servers, "SRV1", "secret1"), "Ok"));
    waitFor(listed(servers, "SRV1"));
    final JTable queues = postScriptQueues(wizard, servers);

    // both of SRV1's queues are selected and removed at once; SRV2's stay
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        int first = row(queues, "\\\\SRV1", "127.0.0.23");
        int second = row(queues, "\\\\SRV1", "Office printer");
        queues.setRowSelectionInterval(first, first);
        queues.addRowSelectionInterval(second, second);
      }
    });
    press(enabled(find(wizard, PrinterQueuePanel.class), "Remove"));
    assertEquals("Delete the selected items?", message());
    closeMessage();
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(queues.getRowCount() == 2);
      }
    });
    assertEquals("[\\\\SRV2 127.0.0.23, \\\\SRV2 Office printer]", rows(queues, 0, 1));
    press(enabled(wizard, "Cancel"));
    closed(wizard);
  }

  /**
   * Adds the computer SRV2 beside SRV1, chooses PostScript queues and goes on.
   * @return the table of the queues to create, once it lists all four
   */
  static JTable postScriptQueues(Window wizard, Component servers) throws Exception
  {
    press(enabled(add(servers, "SRV2", "secret2"), "Ok"));
    waitFor(listed(servers, "SRV2"));
    // the print object kinds are PCL and PostScript, PostScript, PCL
    click((javax.swing.JRadioButton) all(servers, javax.swing.JRadioButton.class).get(1));
    press(enabled(wizard, "Next"));
    final JTable queues = (JTable) waitFor(found(wizard, JTable.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(queues.getRowCount() == 4);
      }
    });
    return queues;
  }

  /** @return the table's rows, sorted, each as the texts of the columns */
  static String rows(JTable table, int... columns)
  {
    java.util.Set rows = new java.util.TreeSet();
    for (int row = 0; row < table.getRowCount(); row++)
    {
      String text = "";
      for (int column = 0; column < columns.length; column++)
      {
        text += (column > 0 ? " " : "") + table.getValueAt(row, columns[column]);
      }
      rows.add(text);
    }
    return rows.toString();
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
