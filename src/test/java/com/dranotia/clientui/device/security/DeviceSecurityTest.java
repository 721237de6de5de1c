package com.dranotia.clientui.device.security;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The security of the printer selected in the main window: a password building block, a security
 * template that authenticates with it, and an access control that the template guards.
 */
public class DeviceSecurityTest
{
  @Test
  public void passwordGuardsAnAccessControlThroughATemplate() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("PasswordConfiguration");
    addEntry(page(frame, PasswordConfiguration.class), "Admin", "secret123", "secret123");
    waitFor(logs(frame, "Password created successfully"));
    // a second password of that name is refused by the device
    launch("HomeTask");
    launch("PasswordConfiguration");
    addEntry(page(frame, PasswordConfiguration.class), "Admin", "other1234", "other1234");
    waitFor(logs(frame, "It already exists."));

    launch("SecurityTemplates");
    Window dialog = add(page(frame, SecurityTemplateConfiguration.class));
    type(fields(form(dialog), 1), "Guarded");
    choose(combo(form(dialog), "Admin"), "Admin");
    click(enabled(dialog, "Ok"));
    waitFor(logs(frame, "Security template created successfully"));
    launch("HomeTask");
    launch("SecurityTemplates");
    row(frame, "Guarded");

    launch("AccessControls");
    final Component controls = page(frame, AccessControls.class);
    made(controls, "Reset");
    choose(combo(controls, "Guarded"), "Guarded");
    click(enabled(controls, "Apply"));
    waitFor(logs(frame, "Success applying changes"));
    launch("HomeTask");
    launch("AccessControls");
    final JComboBox reopened = combo(page(frame, AccessControls.class), "Guarded");
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf("Guarded".equals(reopened.getSelectedItem()));
      }
    });
  }

  /** Waits for the showing page of the class. */
  static Component page(Component frame, Class type) throws Exception
  {
    return (Component) waitFor(found(frame, type));
  }

  /** Waits for the page to make the button, which it makes after the fields whose edits enable it. */
  static void made(final Component page, final String text) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        return button(page, text);
      }
    });
  }

  /** Presses Add and fills the name and the two passwords of the dialog it opens; then Ok. */
  static void addEntry(Component page, String... texts) throws Exception
  {
    Window dialog = add(page);
    type(fields(form(dialog), texts.length), texts);
    click(enabled(dialog, "Ok"));
  }

  /** Presses Add and waits for the dialog it opens. */
  static Window add(Component page) throws Exception
  {
    press(enabled(page, "Add"));
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(AbstractDialog.class, JTextComponent.class);
      }
    });
  }

  /**
   * @return the form of the dialog: the dialogs build it twice and show the one in a scroll pane
   */
  static Component form(Window dialog)
  {
    Component[] parts = ((javax.swing.JDialog) dialog).getContentPane().getComponents();
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i] instanceof javax.swing.JScrollPane)
      {
        return ((javax.swing.JScrollPane) parts[i]).getViewport().getView();
      }
    }
    return null;
  }

  /** Waits for a showing table under root with a row that holds the text (in its first column). */
  static void row(final Component root, final String text) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        java.util.List tables = all(root, JTable.class);
        for (int t = 0; t < tables.size(); t++)
        {
          JTable table = (JTable) tables.get(t);
          for (int r = 0; r < table.getRowCount(); r++)
          {
            if (text.equals(table.getValueAt(r, 0)))
            {
              return table;
            }
          }
        }
        return null;
      }
    });
  }

  /** Waits for the first showing combo box under root that offers the item. */
  static JComboBox combo(final Component root, final String item) throws Exception
  {
    return (JComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        Vector combos = new Vector();
        collect(root, JComboBox.class, combos);
        for (int i = 0; i < combos.size(); i++)
        {
          JComboBox combo = (JComboBox) combos.get(i);
          for (int j = 0; j < combo.getItemCount(); j++)
          {
            if (item.equals(combo.getItemAt(j)))
            {
              return combo;
            }
          }
        }
        return null;
      }
    });
  }

  static void choose(final JComboBox combo, final Object item) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        combo.setSelectedItem(item);
      }
    });
  }

  /** Waits for the count editable text fields of the dialog, in their order. */
  static JTextComponent[] fields(final Component root, final int count) throws Exception
  {
    return (JTextComponent[]) waitFor(new Callable()
    {
      public Object call()
      {
        Vector fields = new Vector();
        collect(root, JTextComponent.class, fields);
        for (int i = fields.size() - 1; i >= 0; i--)
        {
          if (!((JTextComponent) fields.get(i)).isEditable())
          {
            fields.remove(i);
          }
        }
        return fields.size() >= count ? fields.subList(0, count).toArray(new JTextComponent[count]) : null;
      }
    });
  }

  static void collect(Component c, Class type, Vector found)
  {
    if (type.isInstance(c) && c.isShowing())
    {
      found.add(c);
    }
    for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
    {
      collect(((Container) c).getComponent(i), type, found);
    }
  }

  static void type(final JTextComponent[] fields, final String... texts) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < texts.length; i++)
        {
          fields[i].setText(texts[i]);
        }
      }
    });
  }
}
