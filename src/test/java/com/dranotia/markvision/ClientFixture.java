package com.dranotia.markvision;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import purple.StandInServer;

/**
 * Helpers of the GUI tests: they run under Xvfb against the stand-in server, started in the test's
 * JVM on the README's data, one test class a JVM (surefire does not reuse forks), with user.home
 * in target/.
 */
public class ClientFixture
{
  /** The server's data file, as the README starts it. */
  public static final String DATA = "stubs/purple/standin-store.txt";

  static
  {
    // Each test class runs in a JVM of its own; a home of its own keeps the client's local
    // settings (LocalConduit, ~/MarkVision.settings) from passing on to the next class.
    try
    {
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
      StandInServer.start(DATA);
    }
    catch (Exception e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Named in pom.xml as the tests' listener: the fixture, and with it the server, starts before
   * the first test of the JVM connects.
   */
  public static class Server extends org.junit.runner.notification.RunListener
  {
    public void testRunStarted(org.junit.runner.Description description)
    {
      new ClientFixture();
    }
  }

  /**
   * Stops the server, as a lost connection or a server that is down.
   */
  public static void stopServer() throws Exception
  {
    StandInServer.stop();
  }

  /**
   * Starts the server (stopped before) on the data file.
   */
  public static void startServer(String data) throws Exception
  {
    StandInServer.start(data);
  }

  /**
   * Opens the main window as MarkVision.loadFrame does after a login, and waits for its home
   * page. The frame is built in the test's class loader, so tests can reach its classes.
   */
  public static MarkVisionFrame open(final String account, final String password) throws Exception
  {
    final MarkVisionFrame[] frame = new MarkVisionFrame[1];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        frame[0] = new MarkVisionFrame(Arrays.asList(new Object[] { "localhost", account, password,
            Boolean.FALSE, Boolean.FALSE }), Boolean.FALSE, new LinkedList());
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        // an earlier test's window may still hold the panel that tasks are launched in
        return Boolean.valueOf(frame[0].isShowing() && MarkVisionPanel.getMarkVisionPanel() != null
            && SwingUtilities.isDescendingFrom(MarkVisionPanel.getMarkVisionPanel(), frame[0]));
      }
    });
    return frame[0];
  }

  /**
   * Launches a task as the menu, the All Tasks list and the home page links do.
   */
  public static void launch(final String taskId) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        MarkVisionPanel.getMarkVisionPanel().launchTask(taskId);
      }
    });
  }

  /**
   * Launches a task that opens a window of its own, and waits for the window that holds a
   * component of the kind.
   */
  public static Window launchWindow(String taskId, final Class holding) throws Exception
  {
    launch(taskId);
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, holding);
      }
    });
  }

  /** Presses Ok in the dialog and waits for the dialog to close. */
  public static void ok(final Window dialog) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button(dialog, "Ok").doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return !dialog.isShowing();
      }
    });
  }

  /** @return a new file of the name, in a folder of its own, holding the content */
  public static java.io.File file(String name, String content) throws Exception
  {
    java.io.File file = new java.io.File(java.nio.file.Files.createTempDirectory("file").toFile(), name);
    java.io.FileWriter out = new java.io.FileWriter(file);
    out.write(content);
    out.close();
    return file;
  }

  /**
   * Waits up to 60 seconds for the condition to give Boolean.TRUE or a non-null object, and
   * returns that; fails the test otherwise.
   */
  public static Object waitFor(Callable condition) throws Exception
  {
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100))
    {
      Object result;
      try
      {
        result = condition.call();
      }
      catch (IndexOutOfBoundsException e)
      {
        // a table read while its rows were replaced: the next poll reads it again
        result = null;
      }
      catch (java.util.ConcurrentModificationException e)
      {
        // a page's collection read while the page changed it: the same
        result = null;
      }
      if (result != null && !Boolean.FALSE.equals(result))
      {
        return result;
      }
    }
    throw new AssertionError("timed out waiting for " + condition);
  }

  /**
   * @return the first showing component under root (root included) that is an instance of type,
   * or null
   */
  public static Component find(Component root, Class type)
  {
    if (type.isInstance(root) && root.isShowing())
    {
      return root;
    }
    if (root instanceof Container)
    {
      Component[] children = ((Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        Component found = find(children[i], type);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * @return the first showing button under root whose text contains text, or null
   */
  public static AbstractButton button(Component root, String text)
  {
    if (root instanceof AbstractButton && root.isShowing() && ((AbstractButton) root).getText() != null
        && ((AbstractButton) root).getText().indexOf(text) >= 0)
    {
      return (AbstractButton) root;
    }
    if (root instanceof Container)
    {
      Component[] children = ((Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        AbstractButton found = button(children[i], text);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Waits for a showing message box and returns its message as text.
   */
  public static String message() throws Exception
  {
    return (String) waitFor(new Callable()
    {
      public Object call()
      {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
          if (windows[i] instanceof JDialog && windows[i].isShowing())
          {
            JOptionPane pane = (JOptionPane) find(windows[i], JOptionPane.class);
            if (pane != null)
            {
              return String.valueOf(pane.getMessage());
            }
          }
        }
        return null;
      }
    });
  }

  /** @return the showing window of the type that holds a component of the kind, or null */
  public static Window showing(Class windowType, Class holding)
  {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
    {
      if (windowType.isInstance(windows[i]) && windows[i].isShowing() && find(windows[i], holding) != null)
      {
        return windows[i];
      }
    }
    return null;
  }

  /** @return the first showing label under root whose text contains text, or null */
  public static JLabel label(Component root, String text)
  {
    if (root instanceof JLabel && root.isShowing() && String.valueOf(((JLabel) root).getText()).indexOf(text) >= 0)
    {
      return (JLabel) root;
    }
    if (root instanceof java.awt.Container)
    {
      Component[] children = ((java.awt.Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        JLabel found = label(children[i], text);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Waits for the Quick Find under root to have read, in its initialize, where it keeps its
   * recent names: Find fails before that.
   */
  static void waitForQuickFind(final Component root) throws Exception
  {
    final java.lang.reflect.Field kept = com.dranotia.clientui.device.find.FindByFilter.class.getDeclaredField("_persistentData");
    kept.setAccessible(true);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        JComboBox box = editable(root);
        Component finder = box == null ? null : SwingUtilities.getAncestorOfClass(com.dranotia.clientui.device.find.FindByFilter.class, box);
        return Boolean.valueOf(finder != null && kept.get(finder) != null);
      }
    });
  }

  /** @return the first showing editable combo box under root, or null */
  public static JComboBox editable(Component root)
  {
    if (root instanceof JComboBox && root.isShowing() && ((JComboBox) root).isEditable())
    {
      return (JComboBox) root;
    }
    if (root instanceof java.awt.Container)
    {
      Component[] children = ((java.awt.Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        JComboBox found = editable(children[i]);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /** Closes the showing message box with OK. */
  public static void closeMessage() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        JOptionPane pane = (JOptionPane) find(showing(JDialog.class, JOptionPane.class), JOptionPane.class);
        pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
      }
    });
  }

  /** @return the menu item of the frame's menu bar (at any depth) whose text contains text, or null */
  public static javax.swing.JMenuItem menuItem(javax.swing.JFrame frame, String text)
  {
    java.util.LinkedList items = new java.util.LinkedList();
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
    {
      items.add(frame.getJMenuBar().getMenu(i));
    }
    while (!items.isEmpty())
    {
      javax.swing.JMenuItem item = (javax.swing.JMenuItem) items.removeFirst();
      if (item instanceof javax.swing.JMenu)
      {
        for (int i = 0; i < ((javax.swing.JMenu) item).getItemCount(); i++)
        {
          if (((javax.swing.JMenu) item).getItem(i) != null)
          {
            items.add(((javax.swing.JMenu) item).getItem(i));
          }
        }
      }
      else if (item != null && item.getText() != null && item.getText().indexOf(text) >= 0)
      {
        return item;
      }
    }
    return null;
  }

  /**
   * @return a browser for the browser setting that only writes the URL it is given to a file
   * beside it (see opened), so that no real browser starts
   */
  public static java.io.File browser() throws Exception
  {
    java.io.File browser = java.io.File.createTempFile("browser", ".sh");
    java.io.FileWriter script = new java.io.FileWriter(browser);
    script.write("#!/bin/sh\necho \"$1\" > " + browser + ".url\n");
    script.close();
    browser.setExecutable(true);
    return browser;
  }

  /** Makes the browser the browser setting of this machine (LocalSettings.Browser). */
  public static void useBrowser(java.io.File browser)
  {
    java.util.Hashtable setting = new java.util.Hashtable();
    setting.put("LocalSettings.Browser", new core.MapElem().add("BrowserPath", browser.getPath()));
    com.dranotia.clientui.conduit.LocalConduit.getInstance().setData(setting, new com.dranotia.clientui.SetDataAdapter());
  }

  /** Waits for the browser to be started, and returns (and forgets) the URL it was given. */
  public static String opened(java.io.File browser) throws Exception
  {
    final java.io.File url = new java.io.File(browser + ".url");
    String opened = (String) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return url.length() > 0 ? new String(java.nio.file.Files.readAllBytes(url.toPath())).trim() : null;
      }
    });
    url.delete();
    return opened;
  }

  /**
   * Finds every device with Quick Find and selects, in the main window's device list, those
   * whose names contain one of names, as a user does before a device task.
   */
  public static void selectDevices(final Component frame, final String... names) throws Exception
  {
    // the list is read once this find has reported its result, not the one of an earlier find
    final int finds = count(frame, "Found ");
    waitForQuickFind(frame);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        editable(frame).getEditor().setItem("*");
        button(frame, "Find").doClick();
      }
    });
    if (find(frame, com.dranotia.clientui.messages.MessagePanel.class) != null)
    {
      waitFor(logs(frame, "Found ", finds + 1));
    }
    final javax.swing.JList list = (javax.swing.JList) waitFor(new Callable()
    {
      public Object call()
      {
        javax.swing.JList list = (javax.swing.JList) find(find(frame,
            com.dranotia.clientui.device.find.FindResults.class), javax.swing.JList.class);
        for (int i = 0; list != null && i < names.length; i++)
        {
          if (rows(list, names[i]).isEmpty())
          {
            return null;
          }
        }
        return list;
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        java.util.Vector selected = new java.util.Vector();
        for (int i = 0; i < names.length; i++)
        {
          selected.addAll(rows(list, names[i]));
        }
        int[] indices = new int[selected.size()];
        for (int i = 0; i < indices.length; i++)
        {
          indices[i] = ((Integer) selected.get(i)).intValue();
        }
        list.setSelectedIndices(indices);
      }
    });
    // the list tells its selection a moment later (its _timer); until then a task is launched for
    // the find's folder, every device found
    final java.lang.reflect.Field timer = com.dranotia.clientui.device.find.FindResults.class.getDeclaredField("_timer");
    timer.setAccessible(true);
    final Component results = SwingUtilities.getAncestorOfClass(com.dranotia.clientui.device.find.FindResults.class, list);
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(timer.get(results) == null || !((javax.swing.Timer) timer.get(results)).isRunning());
      }
    });
  }

  /**
   * Selects the root folder on the Folders tab of the main window, as a user does before a folder
   * task.
   */
  public static void selectRootFolder(final Component frame) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((javax.swing.JTabbedPane) find(find(frame, com.dranotia.clientui.device.find.TargetSelectionPanel.class), javax.swing.JTabbedPane.class)).setSelectedIndex(1);
      }
    });
    final javax.swing.JTree tree = folderTree(frame);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        tree.setSelectionRow(0);
      }
    });
  }

  /**
   * Waits for a showing folder tree under root to hold its root folder, which the tree adds in
   * its initialize, after it shows; returns the tree.
   */
  public static javax.swing.JTree folderTree(final Component root) throws Exception
  {
    return (javax.swing.JTree) waitFor(new Callable()
    {
      public Object call()
      {
        javax.swing.JTree tree = (javax.swing.JTree) find(root, com.dranotia.clientui.folder.tree.Tree.class);
        return tree != null && tree.getRowCount() > 0 ? tree : null;
      }
    });
  }

  private static java.util.Vector rows(javax.swing.JList list, String name)
  {
    java.util.Vector rows = new java.util.Vector();
    for (int i = 0; i < list.getModel().getSize(); i++)
    {
      if (String.valueOf(list.getModel().getElementAt(i)).indexOf(name) >= 0)
      {
        rows.add(Integer.valueOf(i));
      }
    }
    return rows;
  }

  /**
   * Waits for a showing file chooser and approves the file in it, as a user who picks the file
   * and presses the approve button.
   */
  public static void choose(final java.io.File file) throws Exception
  {
    final javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) waitFor(new Callable()
    {
      public Object call()
      {
        Window window = showing(JDialog.class, javax.swing.JFileChooser.class);
        return window == null ? null : find(window, javax.swing.JFileChooser.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        chooser.setSelectedFile(file);
        if (chooser.isMultiSelectionEnabled())
        {
          chooser.setSelectedFiles(new java.io.File[] { file });
        }
        chooser.approveSelection();
      }
    });
  }

  /**
   * @return a condition for waitFor: the main window's message panel has a line that contains
   * text
   */
  public static Callable logs(final Component frame, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        javax.swing.JList list = (javax.swing.JList) find(find(frame,
            com.dranotia.clientui.messages.MessagePanel.class), javax.swing.JList.class);
        for (int i = 0; list != null && i < list.getModel().getSize(); i++)
        {
          Object line = list.getModel().getElementAt(i);
          if (line instanceof JLabel && String.valueOf(((JLabel) line).getText()).indexOf(text) >= 0)
          {
            return line;
          }
        }
        return null;
      }
    };
  }

  /** @return a condition for waitFor: the file has been written */
  public static Callable written(final java.io.File file)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(file.length() > 0);
      }
    };
  }

  /** @return a condition for waitFor: a showing component of the type under root */
  public static Callable found(final Component root, final Class type)
  {
    return new Callable()
    {
      public Object call()
      {
        return find(root, type);
      }
    };
  }

  /**
   * Presses the button later on the event thread, so that a modal dialog it opens does not block
   * the test.
   */
  public static void press(final AbstractButton button)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        button.doClick();
      }
    });
  }

  /**
   * @return a condition for waitFor: the first showing table under root has a cell whose text
   * contains text; it gives the table
   */
  public static Callable cell(final Component root, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        javax.swing.JTable table = (javax.swing.JTable) find(root, javax.swing.JTable.class);
        for (int row = 0; table != null && row < table.getRowCount(); row++)
        {
          for (int column = 0; column < table.getColumnCount(); column++)
          {
            if (String.valueOf(table.getValueAt(row, column)).indexOf(text) >= 0)
            {
              return table;
            }
          }
        }
        return null;
      }
    };
  }

  /** Selects the row of the table whose first cells are the values. */
  public static void select(final javax.swing.JTable table, final String... values) throws Exception
  {
    javax.swing.SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        int row = row(table, values);
        if (row >= 0)
        {
          table.setRowSelectionInterval(row, row);
        }
      }
    });
  }

  /** @return the first row of the table whose first cells have the texts, or -1 */
  public static int row(javax.swing.JTable table, String... texts)
  {
    for (int row = 0; row < table.getRowCount(); row++)
    {
      int column = 0;
      while (column < texts.length && String.valueOf(table.getValueAt(row, column)).equals(texts[column]))
      {
        column++;
      }
      if (column == texts.length)
      {
        return row;
      }
    }
    return -1;
  }

  /** Replaces the text of the field, as typing does. */
  public static void type(final javax.swing.text.JTextComponent field, final String text) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        field.setText(text);
      }
    });
  }

  /** Chooses the task in the All Tasks list of the menu bar, as the user does. */
  public static void chooseInAllTasks(final MarkVisionFrame frame, final String taskId) throws Exception
  {
    // the list is filled by its initialize, on the conduit's worker, after the main window shows
    final boolean[] chosen = new boolean[1];
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            MarkVisionTaskList allTasks = (MarkVisionTaskList) find(frame.getJMenuBar(), MarkVisionTaskList.class);
            for (int i = 0; allTasks != null && i < allTasks._allTasksBox.getItemCount(); i++)
            {
              if (((com.dranotia.markvision.taskprovision.Task) allTasks._allTasksBox.getItemAt(i)).getId().equals(taskId))
              {
                allTasks._allTasksBox.setSelectedIndex(i);
                chosen[0] = true;
              }
            }
          }
        });
        return Boolean.valueOf(chosen[0]);
      }
    });
  }

  /**
   * @return the first task of the settings that is shown in the main window for the selected
   * devices (no provider, not for folders), other than the home page
   */
  public static String deviceTask()
  {
    com.dranotia.util.ConfigResource mv = com.dranotia.util.ConfigResourceManager.getConfigResource("MarkVision");
    for (java.util.Enumeration ids = mv.getKeys("Tasks"); ids.hasMoreElements();)
    {
      String id = (String) ids.nextElement();
      if (!id.equals("HomeTask") && !mv.containsKey("Tasks." + id + ".provider")
          && !mv.containsKey("Tasks." + id + ".foldertarget"))
      {
        return id;
      }
    }
    return null;
  }

  /**
   * @return whether the pick lists hold every accessible task of the enumerator but the one of id
   * except, as they do once a panel that adds them one by one has added them all
   */
  public static boolean listsAll(com.dranotia.markvision.taskprovision.TaskEnumerator enumerator, com.dranotia.util.ListPickPanel lists, String except)
  {
    int tasks = 0;
    for (java.util.Enumeration e = enumerator == null ? null : enumerator.getTasks().elements(); e != null && e.hasMoreElements();)
    {
      com.dranotia.markvision.taskprovision.Task task = (com.dranotia.markvision.taskprovision.Task) e.nextElement();
      tasks += task.isAccessible() && !task.getId().equals(except) ? 1 : 0;
    }
    return tasks > 0 && lists.getLeftListContents().size() + lists.getRightListContents().size() >= tasks;
  }

  /** Moves the task from the left list of the pick panel to its right one, as the user does. */
  public static void moveRight(final java.awt.Window dialog, final com.dranotia.util.ListPickPanel lists, final String taskId)
      throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (java.util.Enumeration e = lists.getLeftListContents().elements(); e.hasMoreElements();)
        {
          Object task = e.nextElement();
          if (((com.dranotia.markvision.taskprovision.Task) task).getId().equals(taskId))
          {
            lists.getLeftList().setSelectedValue(task, true);
          }
        }
        button(dialog, "Move selected item right").doClick();
      }
    });
  }

  /** @return the showing task link (of the home page) under root that opens the task, or null */
  public static com.dranotia.util.MVPLinkLabel link(Component root, String taskId)
  {
    if (root instanceof com.dranotia.util.MVPLinkLabel && root.isShowing()
        && taskId.equals(((com.dranotia.util.MVPLinkLabel) root).getActionCommand()))
    {
      return (com.dranotia.util.MVPLinkLabel) root;
    }
    if (root instanceof Container)
    {
      Component[] children = ((Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        com.dranotia.util.MVPLinkLabel found = link(children[i], taskId);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Opens a setting of the personal settings page (a proxy such as markvision.MarkVisionToolbarAux)
   * on the main window's conduit, in a dialog with OK and Cancel.
   * @return the proxy, once showing
   */
  public static Component openSetting(final MarkVisionFrame frame, final String proxy) throws Exception
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        com.dranotia.clientui.OutputConduit conduit = MarkVisionPanel.getMarkVisionPanel()._toolbar._conduit;
        new com.dranotia.clientui.MVDialog(frame, conduit, conduit.requestVisualProxy(proxy)).setVisible(true);
      }
    });
    return (Component) waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        Window dialog = showing(com.dranotia.clientui.MVDialog.class, Class.forName("com.dranotia." + proxy));
        return dialog == null ? null : find(dialog, Class.forName("com.dranotia." + proxy));
      }
    });
  }

  /** Finds devices by name in Quick Find (its default finder), as the user does. */
  public static void quickFind(final MarkVisionFrame frame, final String name) throws Exception
  {
    waitForQuickFind(frame);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        editable(frame).getEditor().setItem(name);
        button(frame, "Find").doClick();
      }
    });
  }

  /**
   * Opens the administrative settings and waits for their status ping interval field (minutes)
   * to show the value.
   * @return the field
   */
  public static javax.swing.JTextField pingInterval(final String value) throws Exception
  {
    launch("AdministrativeSettings");
    return (javax.swing.JTextField) waitFor(new Callable()
    {
      public Object call()
      {
        Window page = showing(Window.class, com.dranotia.clientui.conduit.ConduitAux.class);
        javax.swing.JTextField ping = page == null ? null : (javax.swing.JTextField) find(
            find(page, com.dranotia.clientui.conduit.ConduitAux.class), javax.swing.JTextField.class);
        return ping != null && ping.getText().equals(value) ? ping : null;
      }
    });
  }

  /**
   * @return a new plug-in file (.mvp) of the id: install/plugin.properties and, if client
   * resources are given (as name, text, name, text ...), an mvp_client.jar that holds them in prop/
   */
  public static java.io.File plugin(String id, String... client) throws java.io.IOException
  {
    java.io.File plugin = java.io.File.createTempFile(id, ".mvp");
    plugin.deleteOnExit();
    java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(plugin));
    zip.putNextEntry(new java.util.zip.ZipEntry("install/plugin.properties"));
    zip.write(("plugIn.id=" + id + "\nplugIn.version=1.0\ndisplayName=Name of " + id + "\n").getBytes("ISO-8859-1"));
    if (client.length > 0)
    {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.util.zip.ZipOutputStream jar = new java.util.zip.ZipOutputStream(bytes);
      for (int i = 0; i < client.length; i += 2)
      {
        jar.putNextEntry(new java.util.zip.ZipEntry("prop/" + client[i]));
        jar.write(client[i + 1].getBytes("ISO-8859-1"));
      }
      jar.close();
      zip.putNextEntry(new java.util.zip.ZipEntry("mvp_client.jar"));
      zip.write(bytes.toByteArray());
    }
    zip.close();
    return plugin;
  }

  /**
   * Installs the plug-in file through the showing plug-in page (clientui.plugins.ManagePlugins),
   * answering yes, and closes the notice of the installation.
   */
  public static void installPlugin(java.io.File plugin) throws Exception
  {
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
          AbstractButton install = windows[i].isShowing() ? button(windows[i], "Install plug-in") : null;
          if (install != null && install.isEnabled())
          {
            return install;
          }
        }
        return null;
      }
    }));
    choose(plugin);
    if (message().indexOf("Install the plug-in") < 0)
    {
      throw new AssertionError(message());
    }
    closeMessage();
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(message().indexOf("was installed") >= 0);
      }
    });
    closeMessage();
  }

  /** @return the showing components under root that are instances of type, in screen order */
  public static java.util.List all(Component root, Class type)
  {
    java.util.List found = new java.util.ArrayList();
    if (type.isInstance(root) && root.isShowing())
    {
      found.add(root);
    }
    if (root instanceof Container)
    {
      Component[] children = ((Container) root).getComponents();
      for (int i = 0; i < children.length; i++)
      {
        found.addAll(all(children[i], type));
      }
    }
    return found;
  }

  /** Waits for an enabled showing button under root whose text contains text. */
  public static AbstractButton enabled(final Component root, final String text) throws Exception
  {
    return (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        java.util.List buttons = all(root, AbstractButton.class);
        for (int i = 0; i < buttons.size(); i++)
        {
          AbstractButton button = (AbstractButton) buttons.get(i);
          if (button.isEnabled() && String.valueOf(button.getText()).indexOf(text) >= 0)
          {
            return button;
          }
        }
        return null;
      }
    });
  }

  /** Presses the button on the event thread and waits until it has been handled. */
  public static void click(final AbstractButton button) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        button.doClick();
      }
    });
  }

  /**
   * @return a condition for waitFor: at least count lines of the main window's message panel
   * contain text
   */
  public static Callable logs(final Component frame, final String text, final int count)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(count(frame, text) >= count);
      }
    };
  }

  /** @return the number of lines of the main window's message panel that contain text */
  static int count(Component frame, String text)
  {
    javax.swing.JList list = (javax.swing.JList) find(find(frame,
        com.dranotia.clientui.messages.MessagePanel.class), javax.swing.JList.class);
    int lines = 0;
    for (int i = 0; list != null && i < list.getModel().getSize(); i++)
    {
      Object line = list.getModel().getElementAt(i);
      lines += line instanceof JLabel && String.valueOf(((JLabel) line).getText()).indexOf(text) >= 0 ? 1 : 0;
    }
    return lines;
  }

  /**
   * Chooses devices in a device selection panel under root (such as a wizard's devices step):
   * finds them, selects them and moves them to the chosen list.
   */
  public static void chooseDevices(final Component root, String... names) throws Exception
  {
    selectDevices(root, names);
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton add = button(root, "Move selected item right");
        return add != null && add.isEnabled() ? add : null;
      }
    }));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(button(root, "Move all items left").isEnabled());
      }
    });
  }
}
