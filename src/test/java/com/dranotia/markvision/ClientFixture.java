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

/**
 * Helpers of the GUI tests: they run under Xvfb against the stand-in server on this machine, one
 * test class a JVM (surefire does not reuse forks), with user.home in target/.
 */
public class ClientFixture
{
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
        return Boolean.valueOf(frame[0].isShowing() && MarkVisionPanel.getMarkVisionPanel() != null);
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
   * Waits up to 20 seconds for the condition to give Boolean.TRUE or a non-null object, and
   * returns that; fails the test otherwise.
   */
  public static Object waitFor(Callable condition) throws Exception
  {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
    {
      Object result = condition.call();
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
}
