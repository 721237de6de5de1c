package com.dranotia.clientui.setup;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.MVWizard;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPCheckBox;

import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * The setup wizard from the MarkVision menu: its steps make a sample account and group, a
 * discovery profile and sample folders; a too short communication password is refused with the
 * code's message; the account and folders show as made when the wizard is opened again.
 */
public class SetupWizardTest
{
  @Test
  public void wizardMakesSamplesRefusesShortPasswordAndShowsSamplesAgain() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    Window welcome = welcome();
    click(box(welcome, "Setup.SecureCommunication"));
    later(welcome, "Ok");

    // step 1: a sample account and a sample group
    final Window wizard = wizard();
    click(usable(wizard, "SampleHelpDesk"));
    // the group step, on the second tab, turns its box on in its initialize as well
    waitFor(new Callable()
    {
      public Object call()
      {
        MVPCheckBox group = any(wizard, "SampleHelpDeskGroup");
        return Boolean.valueOf(group != null && group.isEnabled());
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTabbedPane) find(wizard, JTabbedPane.class)).setSelectedIndex(1);
        box(wizard, "SampleHelpDeskGroup").doClick();
        button(wizard, "Next").doClick();
      }
    });
    // step 2: the discovery profile the server suggests, renamed
    waitFor(new Callable()
    {
      public Object call()
      {
        // the step fills in the suggested name, then turns its field on, in its initialize
        JTextField name = (JTextField) find(wizard, JTextField.class);
        return name != null && name.isEnabled() && name.getText().length() > 0 ? name : null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTextField) find(wizard, JTextField.class)).setText("Setup profile");
        button(wizard, "Next").doClick();
      }
    });
    // step 3: the server's communication password, too short
    waitFor(new Callable()
    {
      public Object call()
      {
        return find(wizard, JPasswordField.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        Container passwords = find(wizard, JPasswordField.class).getParent();
        for (int i = 0; i < passwords.getComponentCount(); i++)
        {
          if (passwords.getComponent(i) instanceof JPasswordField)
          {
            ((JPasswordField) passwords.getComponent(i)).setText("short");
          }
        }
        button(wizard, "Next").doClick();
      }
    });
    // step 4: the sample folders, Printers ticked at first
    click(usable(wizard, "PrintServers"));
    later(wizard, "Finish");

    waitFor(new Callable()
    {
      public Object call()
      {
        return messages(frame).indexOf("The password is too short: it needs at least 8 characters.") >= 0;
      }
    });
    final CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        String folders = "";
        for (ElementIterator i = server.callMethod("rootFolder._folders.folders:0", "getFolders", new ListElem()).iterator(); i.hasNext();)
        {
          folders += server.callMethod(i.next().stringValue(), "getName", new ListElem()).stringValue() + ";";
        }
        return folders.indexOf("Printers;") >= 0 && folders.indexOf("Print servers;") >= 0;
      }
    });
    String profiles = "";
    for (ElementIterator i = server.callRule("CallService", new ListElem().add("Discovery").add("Configure")
        .add(new ListElem().add("List"))).iterator(); i.hasNext();)
    {
      profiles += i.next().getChild("name").stringValue() + ";";
    }
    assertTrue(profiles.indexOf("Setup profile;") >= 0);
    assertTrue(names(server, "getUsers").indexOf("HelpDesk;") >= 0);
    assertTrue(names(server, "getGroups").indexOf("HelpDeskGroup;") >= 0);

    // opened again, the wizard shows the account and the folders as made
    later(welcome(), "Ok");
    final Window again = wizard();
    waitFor(new Callable()
    {
      public Object call()
      {
        MVPCheckBox account = any(again, "SampleHelpDesk");
        MVPCheckBox folder = any(again, "PrintServers");
        return account != null && account.isSelected() && folder != null && folder.isSelected();
      }
    });
  }

  /**
   * A Color Printers folder made while there is no Printers folder sits at the top; cleared in the
   * wizard again, it is removed. Printers is made again at the end, as the wizard first offers it.
   */
  @Test
  public void colorPrintersFolderMadeWithoutPrintersIsRemovedWhenCleared() throws Exception
  {
    open("admin", "standin");
    final CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    folders(false, false);
    waitFor(topFolder(server, "Printers", false));
    folders(false, true);
    waitFor(topFolder(server, "Color printers", true));
    folders(false, false);
    waitFor(topFolder(server, "Color printers", false));
    folders(true, false);
    waitFor(topFolder(server, "Printers", true));
  }

  /**
   * Runs the wizard with its folder step alone, Printers and Color Printers ticked as given, and
   * waits for it to close.
   */
  static void folders(boolean printers, boolean color) throws Exception
  {
    Window welcome = welcome();
    tick(box(welcome, "Setup.UserAccountsGroups"), false);
    tick(box(welcome, "Setup.DeviceDiscovery"), false);
    tick(box(welcome, "Setup.Folders"), true);
    later(welcome, "Ok");
    // the wizard of an earlier test may still be open, on a step of its own
    final Window wizard = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
          MVPCheckBox box = windows[i] instanceof MVWizard && windows[i].isShowing() ? box(windows[i], "ColorPrinters") : null;
          if (box != null && box.isEnabled())
          {
            return windows[i];
          }
        }
        return null;
      }
    });
    tick(box(wizard, "Printers"), printers);
    tick(box(wizard, "ColorPrinters"), color);
    press(enabled(wizard, "Finish"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!wizard.isShowing());
      }
    });
  }

  /** Clicks the check box if it is not ticked as given. */
  static void tick(MVPCheckBox box, boolean ticked) throws Exception
  {
    if (box.isSelected() != ticked)
    {
      click(box);
    }
  }

  /** @return a condition: the server has, or has not, a top folder of the name */
  static Callable topFolder(final CoreSession server, final String name, final boolean present)
  {
    return new Callable()
    {
      public Object call() throws Exception
      {
        String folders = ";";
        for (ElementIterator i = server.callMethod("rootFolder._folders.folders:0", "getFolders", new ListElem()).iterator(); i.hasNext();)
        {
          folders += server.callMethod(i.next().stringValue(), "getName", new ListElem()).stringValue() + ";";
        }
        return Boolean.valueOf(folders.indexOf(";" + name + ";") >= 0 == present);
      }
    };
  }

  /** @return the names of the server's accounts or groups, each followed by ';' */
  static String names(CoreSession server, String list) throws Exception
  {
    String accounts = server.callRule("GetAccounts", new ListElem()).stringValue();
    String names = "";
    for (ElementIterator i = server.callMethod(accounts, list, new ListElem()).iterator(); i.hasNext();)
    {
      names += server.callMethod(i.next().stringValue(), "getName", new ListElem()).stringValue() + ";";
    }
    return names;
  }

  static Window welcome() throws Exception
  {
    launch("MarkVisionSetup");
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        // the panel chooses its steps and starts to listen to their boxes in its initialize, after it shows
        Window welcome = showing(WelcomeDialog.class, WelcomePanel.class);
        WelcomePanel panel = welcome == null ? null : (WelcomePanel) find(welcome, WelcomePanel.class);
        MVPCheckBox last = panel == null ? null : (MVPCheckBox) panel._stepCheckBoxVector.lastElement();
        return last != null && (!last.isVisible() || Arrays.asList(last.getItemListeners()).contains(panel)) ? welcome : null;
      }
    });
  }

  /**
   * Waits for the wizard to show its first step: Next is enabled as the step is chosen, and the
   * step learns it is shown in an event queued right then.
   */
  static Window wizard() throws Exception
  {
    Window wizard = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        Window wizard = showing(MVWizard.class, SetupPane.class);
        return wizard != null && button(wizard, "Next").isEnabled() ? wizard : null;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
    return wizard;
  }

  /** Clicks the button later: it opens or ends a modal dialog. */
  static void later(final Window window, final String text)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        button(window, text).doClick();
      }
    });
  }

  /** @return the showing check box whose label key is key, or null */
  static MVPCheckBox box(Component root, String key)
  {
    MVPCheckBox box = any(root, key);
    return box != null && box.isShowing() ? box : null;
  }

  /**
   * Waits for the showing check box whose label key is key to be enabled, and returns it: a step
   * turns its boxes on at the end of its initialize, once it has set them and listens to them,
   * which may be after it shows.
   */
  static MVPCheckBox usable(final Component root, final String key) throws Exception
  {
    return (MVPCheckBox) waitFor(new Callable()
    {
      public Object call()
      {
        MVPCheckBox box = box(root, key);
        return box != null && box.isEnabled() ? box : null;
      }
    });
  }

  /** @return the check box under root, showing or not, whose label key is key, or null */
  static MVPCheckBox any(Component root, String key)
  {
    if (root instanceof MVPCheckBox && key.equals(((MVPCheckBox) root).getLabelLookUpId()))
    {
      return (MVPCheckBox) root;
    }
    if (root instanceof Container)
    {
      Component[] children = ((Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        MVPCheckBox found = any(children[i], key);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /** @return the texts of the main window's message panel, one a line */
  static String messages(MarkVisionFrame frame)
  {
    ListModel model = ((JList) find((Component) frame.getMessagePanel(), JList.class)).getModel();
    String text = "";
    for (int i = 0; i < model.getSize(); i++)
    {
      text += String.valueOf(model.getElementAt(i) instanceof javax.swing.JLabel
          ? ((javax.swing.JLabel) model.getElementAt(i)).getText() : model.getElementAt(i)) + "\n";
    }
    return text;
  }
}
