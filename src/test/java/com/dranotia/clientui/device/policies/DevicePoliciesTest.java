package com.dranotia.clientui.device.policies;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.device.security.SecurityTemplatePolicyTable;
import com.dranotia.clientui.device.settings.SNFConfig;
import com.dranotia.clientui.device.settings.SecurityTemplatePanel;
import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Device policies from the main window: the policy manager (new, edit in the policy tree,
 * export, import), and checking and applying a policy on the selected printer.
 */
public class DevicePoliciesTest
{
  @Test
  public void savedPolicyShowsAgainWhenReopenedAndAnExportedPolicyImportsUnderANewName() throws Exception
  {
    open("admin", "standin");
    Window manager = newPolicy("Office policy", "Front office");

    // reopened, the policy is listed and shows its setting
    press(button(manager, "Cancel"));
    launch("DevicePoliciesManage");
    manager = manager();
    final JList list = list(manager, "Office policy");
    select(list, "Office policy");
    assertEquals("Front office", text(node(manager, "general.displayName")));

    exportAndImport(manager);
    list(manager, "Office policy (2)");
  }

  /** A policy name with words in its parentheses does not stop an import of a policy it begins with. */
  @Test
  public void importIsNamedPastAPolicyWithWordsInItsParentheses() throws Exception
  {
    open("admin", "standin");
    press(button(newPolicy("Hall (old)", "Hall printer"), "Cancel"));
    press(button(newPolicy("Hall", "Hall printer"), "Cancel"));
    launch("DevicePoliciesManage");
    Window manager = manager();
    select(list(manager, "Hall"), "Hall");

    exportAndImport(manager);
    list(manager, "Hall (2)");
  }

  @Test
  public void importRefusesAFileThatIsNotAPolicy() throws Exception
  {
    open("admin", "standin");
    launch("DevicePoliciesManage");
    Window manager = manager();
    File file = File.createTempFile("notapolicy", ".xml");
    FileWriter out = new FileWriter(file);
    out.write("<printers><printer/></printers>\n");
    out.close();
    press(button(manager, "Import"));
    choose(file);
    assertTrue(message().indexOf("This is not a valid file that can be imported") >= 0);
    closeMessage();
  }

  @Test
  public void checkShowsTheMismatchInTheCompareDialogAndAfterApplyingThePrinterConforms() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    Window manager = newPolicy("Lobby policy", "Lobby printer");
    // the policy also turns port 9100 off, a setting of a group within a group
    final JComboBox port = (JComboBox) any((Container) node(manager, "tcpip.portAccess.port9100").getRenderer(false, false), JComboBox.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        port.setSelectedItem("Off");
      }
    });
    press(button(find(manager, ManagePolicyPanel.class), "Apply"));
    press(button(manager, "Cancel"));
    selectDevices(frame, "Office printer");

    launch("CheckPolicies");
    final CheckPolicyConformance check = (CheckPolicyConformance) waitFor(found(frame, CheckPolicyConformance.class));
    check(check, "Lobby policy");
    waitFor(result(check, "Office printer does not conform to policy Lobby policy."));
    waitFor(result(check, PolicyTree.formatSettingName("Printer", "portAccess.port9100") + ": the policy has \"Off\", the device has \"On\"."));

    // the compare dialog puts the policy's value beside the printer's
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        check._resultsArea.setSelectedIndex(0);
      }
    });
    JPopupMenu menu = new JPopupMenu();
    check.getPopupMenu("conformanceMessagePanel", menu);
    press((JMenuItem) menu.getComponent(0));
    final CheckPolicyConformance.PolicyCompareDialog compare = (CheckPolicyConformance.PolicyCompareDialog) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(CheckPolicyConformance.PolicyCompareDialog.class, PolicyTree.class);
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return compare._deviceTree._policyNodes.get("general.displayName");
      }
    });
    assertEquals("Lobby printer", text(compare._policyTree._policyNodes.get("general.displayName")));
    assertEquals("Office printer", text(compare._deviceTree._policyNodes.get("general.displayName")));
    press(button(compare, "Close"));

    launch("ApplyPolicies");
    JList policies = list(waitFor(found(frame, ApplyDevicePolicies.class)), "Lobby policy");
    select(policies, "Lobby policy");
    press(button(frame, "Apply policy"));
    message();
    closeMessage();
    waitFor(logs(frame, "Applied policy Lobby policy to Office printer."));

    launch("CheckPolicies");
    CheckPolicyConformance again = (CheckPolicyConformance) waitFor(found(frame, CheckPolicyConformance.class));
    check(again, "Lobby policy");
    waitFor(result(again, "Office printer conforms to policy Lobby policy."));
  }

  @Test
  public void snfConfigurationIsKeptWhenTheChosenFileIsMissing() throws Exception
  {
    try
    {
      SNFConfig snf = snfConfig(snfPolicy());
      final String config = "server=10.0.0.5\nport=9100\nmode=scan to network folder\n";
      browse(snf, file("snf.cfg", config));
      browse(snf, new File(Files.createTempDirectory("snf").toFile(), "missing.cfg"));
      assertEquals(config, snf.retrieveCurrentData());
    }
    finally
    {
      restore();
    }
  }

  @Test
  public void aShortSnfConfigurationIsShownAndSelectsThePolicy() throws Exception
  {
    try
    {
      SNFConfig snf = snfConfig(snfPolicy());
      browse(snf, file("snf.cfg", "mode=1"));
      assertEquals("- mode=1", ((JLabel) any(snf, JLabel.class)).getText());
      assertTrue(((JCheckBox) any(snf.getParent(), JCheckBox.class)).isSelected());
    }
    finally
    {
      restore();
    }
  }

  @Test
  public void clearingTheSnfConfigurationKeepsOneBrowseButton() throws Exception
  {
    try
    {
      final SNFConfig snf = snfConfig(snfPolicy());
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          buttons(snf, "Clear").get(0).doClick();
        }
      });
      assertEquals(1, buttons(snf, "Browse").size());
    }
    finally
    {
      restore();
    }
  }

  @Test
  public void aPinRemovedFromAPolicyCanBeAddedAgainUnderItsName() throws Exception
  {
    try
    {
      closeManager();
      stopServer();
      String pin = "variables." + PIN + ".variableInformation.";
      startServer(file("pin.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
          + "\n[deviceFactory.devices.prt1]\n" + pin + "commandType = Composite\n" + pin + "primaryKey = 0\n"
          + pin + "supportedOperations = []\n" + pin + "supportedOperations.0 = add\n" + pin + "supportedOperations.1 = remove\n"
          + pin + "supportedOperations.2 = removeAll\n" + pin + "fields = []\n" + pin + "fields.0.title = name\n"
          + pin + "fields.0.variableInformation.commandType = String\n" + pin + "fields.0.variableInformation.maxLength = 32\n"
          + pin + "fields.0.variableInformation.variableFlags.readOnly = No\n" + pin + "fields.1.title = pin\n"
          + pin + "fields.1.variableInformation.commandType = String\n" + pin + "fields.1.variableInformation.maxLength = 8\n"
          + pin + "fields.1.variableInformation.variableFlags.readOnly = No\n").getPath());
      MarkVisionFrame frame = open("admin", "standin");
      Window manager = newPolicy("PIN policy", "Office printer");
      assertEquals("", addPin(pins(manager), "Front desk"));
      press(button(find(manager, ManagePolicyPanel.class), "Apply"));
      waitFor(logs(frame, "Finished applying policy changes: PIN policy", 2));
      press(button(manager, "Cancel"));

      // reopened, the saved PIN is a row of the table; removed, its name is free again
      launch("DevicePoliciesManage");
      manager = manager();
      select(list(manager, "PIN policy"), "PIN policy");
      SecurityTemplatePolicyTable pins = pins(manager);
      final JTable rows = (JTable) any(pins, JTable.class);
      waitFor(new Callable()
      {
        public Object call()
        {
          return Boolean.valueOf(row(rows, "Front desk") == 0);
        }
      });
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          rows.setRowSelectionInterval(0, 0);
          rows.dispatchEvent(new MouseEvent(rows, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
        }
      });
      press(buttons(pins, "Remove").get(0));
      message();
      closeMessage();
      assertEquals("", addPin(pins, "Front desk"));
    }
    finally
    {
      restore();
    }
  }

  /** The PIN setting that the PIN case gives the Office printer */
  static final String PIN = "security.advancedSecurity.buildingBlock.pin";

  /** @return the PIN table of the manager's policy, opened with its Edit */
  static SecurityTemplatePolicyTable pins(Window manager) throws Exception
  {
    Container renderer = (Container) node(manager, PIN).getRenderer(false, false);
    AbstractButton edit = buttons(renderer, "Edit").get(0);
    if (!edit.isSelected())
    {
      click(edit);
    }
    return (SecurityTemplatePolicyTable) any(renderer, SecurityTemplatePolicyTable.class);
  }

  /**
   * Adds a PIN of the name to the table with its Add dialog.
   * @return "" when the dialog took it, else the message it showed, closed with the dialog
   */
  static String addPin(SecurityTemplatePolicyTable pins, String name) throws Exception
  {
    press(buttons(pins, "Add...").get(0));
    final Window dialog = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, SecurityTemplatePanel.class);
      }
    });
    type((JTextField) any(dialog, JTextField.class), name);
    press(enabled(dialog, "Ok"));
    String shown = (String) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return !dialog.isShowing() ? "" : showing(JDialog.class, JOptionPane.class) != null ? message() : null;
      }
    });
    if (shown.length() > 0)
    {
      closeMessage();
      press(button(dialog, "Cancel"));
    }
    return shown;
  }

  /**
   * Restarts the server with the Office printer given an SNF configuration setting, and saves a
   * new printer policy.
   * @return the policy manager
   */
  static Window snfPolicy() throws Exception
  {
    closeManager();
    stopServer();
    startServer(file("snf.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
        + "\n[deviceFactory.devices.prt1]\nvariables.general.snf.config.current = \"\"\n"
        + "variables.general.snf.config.label = SNF configuration\n"
        + "variables.general.snf.config.variableInformation.commandType = SpecialString\n").getPath());
    open("admin", "standin");
    return newPolicy("SNF policy", "Office printer");
  }

  /** @return the panel of the SNF configuration setting in the manager's policy */
  static SNFConfig snfConfig(Window manager) throws Exception
  {
    return (SNFConfig) any((Container) node(manager, "general.snf.config").getRenderer(false, false), SNFConfig.class);
  }

  /** Closes the policy manager, and restarts the server on its usual data. */
  static void restore() throws Exception
  {
    closeManager();
    stopServer();
    startServer(DATA);
  }

  /**
   * Closes the open policy manager, if any, with its Cancel, which drops its unsaved changes: a
   * next launch would bring it back, on the server it was opened with.
   */
  static void closeManager() throws Exception
  {
    final Window manager = showing(Window.class, ManagePoliciesPanel.class);
    Component panel = manager == null ? null : find(manager, ManagePolicyPanel.class);
    List<AbstractButton> cancels = manager == null ? new ArrayList<AbstractButton>() : buttons(manager, "Cancel");
    for (int i = 0; i < cancels.size(); i++)
    {
      if (panel == null || !SwingUtilities.isDescendingFrom(cancels.get(i), panel))
      {
        click(cancels.get(i));
        waitFor(new Callable()
        {
          public Object call()
          {
            return Boolean.valueOf(!manager.isShowing());
          }
        });
        return;
      }
    }
  }

  /** Browses in the SNF configuration panel for the file, and waits until the panel has read it. */
  static void browse(SNFConfig snf, File file) throws Exception
  {
    press(buttons(snf, "Browse").get(0));
    choose(file);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
  }

  /** @return the buttons under root with the text, shown or not */
  static List<AbstractButton> buttons(Component root, String text)
  {
    List<AbstractButton> found = new ArrayList<AbstractButton>();
    if (root instanceof AbstractButton && text.equals(((AbstractButton) root).getText()))
    {
      found.add((AbstractButton) root);
    }
    Component[] children = root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      found.addAll(buttons(children[i], text));
    }
    return found;
  }

  /**
   * Opens the policy manager and saves a new printer policy of the name that sets the display
   * name.
   * @return the manager's window
   */
  static Window newPolicy(String name, String displayName) throws Exception
  {
    launch("DevicePoliciesManage");
    Window manager = manager();
    press(button(manager, "New"));
    message();
    // The choice is shown from a worker thread. Set too soon, its value is reset by the dialog's
    // shown event, or hides the dialog before that thread waits on it; so, as a user's click
    // would, it waits until the dialog is active.
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(showing(JDialog.class, JOptionPane.class).isActive());
      }
    });
    // Continue with the first choice, a policy for any printer
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        JOptionPane pane = (JOptionPane) find(showing(JDialog.class, JOptionPane.class), JOptionPane.class);
        pane.setValue(pane.getOptions()[0]);
      }
    });
    final PolicyNode node = node(manager, "general.displayName");
    final ManagePolicyPanel panel = (ManagePolicyPanel) find(manager, ManagePolicyPanel.class);
    type((JTextField) find(panel, JTextField.class), name);
    type(field(node), displayName);
    press(button(panel, "Apply"));
    list(manager, name);
    // The save is done when its reply has turned the panel's Cancel into Undo; till then that
    // Cancel, not the manager's, is the first one in the window.
    waitFor(new Callable()
    {
      public Object call()
      {
        return button(panel, "Undo");
      }
    });
    return manager;
  }

  /** Exports the policy selected in the manager to a file, and imports that file. */
  static void exportAndImport(Window manager) throws Exception
  {
    File file = File.createTempFile("policy", ".xml");
    file.delete();
    press(button(manager, "Export"));
    choose(file);
    waitFor(written(file));
    press(button(manager, "Import"));
    choose(file);
  }

  static Window manager() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, ManagePoliciesPanel.class);
      }
    });
  }

  /** Waits for the policy tree under root to hold the setting, and returns its node. */
  static PolicyNode node(final Component root, final String setting) throws Exception
  {
    return (PolicyNode) waitFor(new Callable()
    {
      public Object call()
      {
        PolicyTree tree = (PolicyTree) find(root, PolicyTree.class);
        return tree == null ? null : tree._policyNodes.get(setting);
      }
    });
  }

  /** @return the text field of a text setting's control */
  static JTextField field(PolicyNode node)
  {
    return (JTextField) any((Container) node.getRenderer(false, false), JTextField.class);
  }

  static String text(final PolicyNode node) throws Exception
  {
    return (String) waitFor(new Callable()
    {
      public Object call()
      {
        // until its value is in, the field shows the placeholder of an unknown value
        String text = field(node).getText();
        return text.length() > 0 && !text.equals(com.dranotia.util.LabelResourceManager.getLabelResource("Label").getString("EditHere"))
            ? text : null;
      }
    });
  }

  static Component any(Component root, Class type)
  {
    if (type.isInstance(root))
    {
      return root;
    }
    Component[] children = root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      Component found = any(children[i], type);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /** Waits for a showing list under root with an entry named name, and returns the list. */
  static JList list(final Object root, final String name) throws Exception
  {
    return (JList) waitFor(new Callable()
    {
      public Object call()
      {
        JList list = (JList) find((Component) root, JList.class);
        for (int i = 0; list != null && i < list.getModel().getSize(); i++)
        {
          if (String.valueOf(list.getModel().getElementAt(i)).equals(name))
          {
            return list;
          }
        }
        return null;
      }
    });
  }

  static void select(final JList list, final String name) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
          if (String.valueOf(list.getModel().getElementAt(i)).equals(name))
          {
            list.setSelectedIndex(i);
          }
        }
      }
    });
  }

  /** Chooses the policy in the conformance page and starts the check. */
  static void check(final CheckPolicyConformance check, final String policy) throws Exception
  {
    final JComboBox combo = (JComboBox) find(check, JComboBox.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        for (int i = 0; i < combo.getItemCount(); i++)
        {
          if (String.valueOf(combo.getItemAt(i)).equals(policy))
          {
            combo.setSelectedIndex(i);
            return Boolean.valueOf(button(check, "Check conformance").isEnabled());
          }
        }
        return null;
      }
    });
    press(button(check, "Check conformance"));
  }

  /** @return a condition: the conformance results hold a line with the text */
  static Callable result(final CheckPolicyConformance check, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        for (int i = 0; i < check._resultsArea.getModel().getSize(); i++)
        {
          Object line = check._resultsArea.getModel().getElementAt(i);
          if (line instanceof JLabel && ((JLabel) line).getText().equals(text))
          {
            return line;
          }
        }
        return null;
      }
    };
  }
}
