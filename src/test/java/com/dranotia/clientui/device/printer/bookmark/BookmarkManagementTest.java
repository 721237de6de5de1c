package com.dranotia.clientui.device.printer.bookmark;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Print bookmarks from the main window's menu: loaded from a printer, moved into a folder through
 * the bookmark clipboard, and saved back to the printer.
 */
public class BookmarkManagementTest
{
  /** The panel keeps its own copy of the tree in bookmarks.pbm of the working directory. */
  @BeforeClass
  public static void workInATemporaryDirectory() throws Exception
  {
    System.setProperty("user.dir", Files.createTempDirectory("bookmarks").toString());
  }

  @Test
  public void bookmarksMovedIntoAFolderAreSavedToThePrinterAndShowWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    launch("BookmarkManagement");
    Window window = manager();
    load(window, "Office printer");
    JTree tree = (JTree) find(window, JTree.class);
    node(tree, "Office printer", "Forms", "Leave request");

    // cut the bookmark and paste it into the folder
    select(tree, node(tree, "Office printer", "Price list"));
    perform(window, "_cutAction");
    message();
    closeMessage();
    select(tree, node(tree, "Office printer", "Forms"));
    perform(window, "_pasteAction");
    node(tree, "Office printer", "Forms", "Price list");

    select(tree, (DefaultMutableTreeNode) tree.getModel().getRoot());
    press(action(window, "SaveAction"));
    Window save = dialog(SaveBookmarkDialog.class);
    device(save);
    chooseDevices(save, "Office printer");
    press((AbstractButton) waitFor(enabled(save, "OkAction")));
    message();
    closeMessage();
    waitFor(logs(frame, "Office printer: SUCCESS"));

    // reopened, the tree comes back
    close(window);
    launch("BookmarkManagement");
    window = manager();
    final JTree reopened = (JTree) find(window, JTree.class);
    node(reopened, "Office printer", "Forms", "Price list");
    // loaded again, the printer's folder (which takes the old one's place) has it moved too
    load(window, "Office printer");
    final DefaultMutableTreeNode printer = node(reopened, "Office printer");
    node(reopened, "Office printer", "Forms", "Price list");
    for (int i = 0; i < printer.getChildCount(); i++)
    {
      org.junit.Assert.assertFalse(String.valueOf(((DefaultMutableTreeNode) printer.getChildAt(i)).getUserObject()).equals("Price list"));
    }
  }

  @Test
  public void aSelectedFolderThatHoldsAFolderIsSavedToThePrinterWhole() throws Exception
  {
    open("admin", "standin");
    launch("BookmarkManagement");
    Window window = manager();
    load(window, "Office printer");
    // the load ends after the event that shows its node; an old node of the name may show first
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
    JTree tree = (JTree) find(window, JTree.class);
    // the folder that holds Forms, which holds a bookmark, is selected (the printer's folder, or
    // the one in it that a save of the whole tree to the printer made)
    DefaultMutableTreeNode holder = (DefaultMutableTreeNode) waitFor(formsHolder(node(tree, "Office printer")));
    assertEquals("Office printer", String.valueOf(holder.getUserObject()));
    select(tree, holder);
    press(action(window, "SaveAction"));
    final Window save = dialog(SaveBookmarkDialog.class);
    device(save);
    chooseDevices(save, "Hall printer");
    press((AbstractButton) waitFor(enabled(save, "OkAction")));
    message();
    closeMessage();
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!save.isShowing());
      }
    });

    load(window, "Hall printer");
    holder = (DefaultMutableTreeNode) waitFor(formsHolder(node(tree, "Hall printer")));
    assertEquals("Office printer", String.valueOf(holder.getUserObject()));
    close(window);
  }

  /** @return a condition for waitFor: the parent of a folder Forms with children below top */
  static Callable formsHolder(final DefaultMutableTreeNode top)
  {
    return new Callable()
    {
      public Object call()
      {
        for (Enumeration e = top.breadthFirstEnumeration(); e.hasMoreElements();)
        {
          DefaultMutableTreeNode forms = (DefaultMutableTreeNode) e.nextElement();
          if (String.valueOf(forms.getUserObject()).equals("Forms") && forms.getChildCount() > 0)
          {
            return forms.getParent();
          }
        }
        return null;
      }
    };
  }

  @Test
  public void aFileThatHoldsNoBookmarksIsReportedAsAFailedLoad() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    launch("BookmarkManagement");
    Window window = manager();
    File notes = File.createTempFile("notes", ".pbm");
    FileWriter out = new FileWriter(notes);
    out.write("not bookmarks\n");
    out.close();

    press(action(window, "LoadAction"));
    Window load = dialog(LoadBookmarkDialog.class);
    press(button(load, "Browse") != null ? button(load, "Browse") : action(load, "BrowseAction"));
    choose(notes);
    press((AbstractButton) waitFor(enabled(load, "OkAction")));
    waitFor(logs(frame, "Load bookmark - Failure"));
    close(window);
  }

  /**
   * Closes the window, answering No if it asks to save again (BMConfirmExit) or to apply
   * (ApplyDialog), and waits for it to be gone.
   */
  static void close(final Window window) throws Exception
  {
    press(button(window, "Close"));
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        final Window prompt = showing(javax.swing.JDialog.class, javax.swing.JOptionPane.class);
        if (prompt != null)
        {
          // on the event thread: set before the prompt's modal loop has begun, the value would
          // hide the prompt and leave that loop, and the window, waiting
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              ((javax.swing.JOptionPane) find(prompt, javax.swing.JOptionPane.class)).setValue(
                  Integer.valueOf(javax.swing.JOptionPane.NO_OPTION));
            }
          });
        }
        Window apply = showing(com.dranotia.clientui.ApplyDialog.class, AbstractButton.class);
        if (apply != null)
        {
          press(button(apply, "No"));
          Thread.sleep(500);
        }
        return Boolean.valueOf(!window.isShowing());
      }
    });
  }

  static Window manager() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, BookmarkManagementPanel.class);
      }
    });
  }

  static Window dialog(final Class type) throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(type, javax.swing.JPanel.class);
      }
    });
  }

  /** Loads the bookmarks of the printer into the tree, below its root, through the Load dialog. */
  static void load(Window window, String printer) throws Exception
  {
    JTree tree = (JTree) find(window, JTree.class);
    select(tree, (DefaultMutableTreeNode) tree.getModel().getRoot());
    press(action(window, "LoadAction"));
    final LoadBookmarkDialog load = (LoadBookmarkDialog) dialog(LoadBookmarkDialog.class);
    device(load);
    selectDevices(load, printer);
    // the selection reaches the dialog after a delay
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(String.valueOf(load._selectedPrinters).indexOf("deviceFactory.devices.") >= 0);
      }
    });
    press((AbstractButton) waitFor(enabled(load, "OkAction")));
    node((JTree) find(window, JTree.class), printer);
  }

  /** Chooses the printers (not a file) in a load or save dialog: the second of its radio buttons. */
  static void device(final Window dialog) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        Vector radios = new Vector();
        collect(dialog, JRadioButton.class, radios);
        ((JRadioButton) radios.get(1)).doClick();
      }
    });
  }

  /**
   * @return the showing button of the action class (such as LoadAction); these buttons show only
   * icons
   */
  static AbstractButton action(Component root, String actionClass)
  {
    Vector buttons = new Vector();
    collect(root, AbstractButton.class, buttons);
    for (int i = 0; i < buttons.size(); i++)
    {
      Action action = ((AbstractButton) buttons.get(i)).getAction();
      if (action != null && action.getClass().getSimpleName().equals(actionClass))
      {
        return (AbstractButton) buttons.get(i);
      }
    }
    return null;
  }

  static Callable enabled(final Component root, final String actionClass)
  {
    return new Callable()
    {
      public Object call()
      {
        AbstractButton button = action(root, actionClass);
        return button != null && button.isEnabled() ? button : null;
      }
    };
  }

  /** Performs an action of the panel's tree menu (such as _cutAction) on the selection. */
  static void perform(Window window, String field) throws Exception
  {
    final BookmarkManagementPanel panel = (BookmarkManagementPanel) find(window, BookmarkManagementPanel.class);
    java.lang.reflect.Field action = BookmarkManagementPanel.class.getDeclaredField(field);
    action.setAccessible(true);
    final Action performed = (Action) action.get(panel);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        performed.actionPerformed(null);
      }
    });
  }

  static void collect(Component root, Class type, Vector found)
  {
    if (type.isInstance(root) && root.isShowing())
    {
      found.add(root);
    }
    Component[] children = root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      collect(children[i], type, found);
    }
  }

  /** Waits for the tree to hold the node at the path of names below its root, and returns it. */
  static DefaultMutableTreeNode node(final JTree tree, final String... names) throws Exception
  {
    return (DefaultMutableTreeNode) waitFor(new Callable()
    {
      public Object call()
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (int i = 0; i < names.length && node != null; i++)
        {
          DefaultMutableTreeNode next = null;
          for (int c = 0; c < node.getChildCount(); c++)
          {
            if (String.valueOf(((DefaultMutableTreeNode) node.getChildAt(c)).getUserObject()).equals(names[i]))
            {
              next = (DefaultMutableTreeNode) node.getChildAt(c);
            }
          }
          node = next;
        }
        return node;
      }
    });
  }

  static void select(final JTree tree, final DefaultMutableTreeNode node) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        tree.setSelectionPath(new TreePath(node.getPath()));
      }
    });
  }
}
