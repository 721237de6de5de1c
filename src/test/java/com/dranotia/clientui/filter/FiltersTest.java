package com.dranotia.clientui.filter;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.clientui.device.find.FindDevicesByType;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.ListSelectionDialog;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Saved filters: an advanced one (model name contains, through AdvancedFilterModelValue) and a
 * basic one (device name), kept when reopened; the advanced one loaded into Quick Find's
 * advanced search.
 */
public class FiltersTest
{
  @Test
  public void savesFiltersThatTheAdvancedSearchLoads() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    Window window = openTask();
    press(enabled(window, "New"));
    final Component lasers = editing(window, "Filter 1");
    type((JTextField) find(lasers, JTextField.class), "Lasers");
    // the advanced filter starts with a blank condition
    click(button(lasers, "Advanced"));
    final JTable conditions = (JTable) waitFor(found(lasers, JTable.class));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        choose((JComboBox) conditions.getValueAt(0, 0), "Model name");
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JComboBox) conditions.getValueAt(0, 1)).setSelectedItem("Contains");
        box((Component) conditions.getValueAt(0, 2)).getEditor().setItem("Laser");
      }
    });
    click(enabled(lasers, "Apply"));
    waitFor(listed(window, "Lasers"));

    press(enabled(window, "New"));
    Component office = editing(window, "Filter 1");
    type((JTextField) find(office, JTextField.class), "Office");
    final JList types = (JList) find(find(office, BasicFilterPanel.class), JList.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < types.getModel().getSize(); i++)
        {
          if (String.valueOf(types.getModel().getElementAt(i)).indexOf("Device name") >= 0)
          {
            types.setSelectedIndex(i);
          }
        }
      }
    });
    List fields = all(office, JTextField.class);
    type((JTextField) fields.get(fields.size() - 1), "Office*");
    click(enabled(office, "Apply"));
    waitFor(listed(window, "Lasers", "Office"));
    click(button(window, "Cancel"));
    waitFor(listed(openTask(), "Lasers", "Office"));

    // the advanced search loads the saved filter
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ((JComboBox) find(find(frame, FindDevicesByType.class), JComboBox.class)).setSelectedIndex(6);
      }
    });
    final Window parameters = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(FilterDialog.class, MultipleFilterPanel.class);
      }
    });
    press(enabled(parameters, "Load filter"));
    final Window load = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(ListSelectionDialog.class, JList.class);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JList) find(load, JList.class)).setSelectedValue("Lasers", true);
      }
    });
    click(enabled(load, "Ok"));
    click(enabled(parameters, "Ok"));
    click(enabled(find(frame, FindDevicesByType.class), "Find"));
    waitFor(logs(frame, "Found 2 devices"));
  }

  /**
   * A stored advanced filter whose second condition has a characteristic unknown here loads as the
   * known condition and a blank one, and gives the known condition's filter only.
   */
  @Test
  public void loadsAFilterWithAnUnknownCharacteristicAfterItsFirstCondition() throws Exception
  {
    open("admin", "standin");
    Window window = openTask();
    press(enabled(window, "New"));
    final Component filter = editing(window, "Filter 1");
    click(button(filter, "Advanced"));
    final JTable conditions = (JTable) waitFor(found(filter, JTable.class));
    final AdvancedFilterPanel advanced = (AdvancedFilterPanel) find(filter, AdvancedFilterPanel.class);
    final String[] filters = new String[2];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        choose((JComboBox) conditions.getValueAt(0, 0), "Model name");
        box((Component) conditions.getValueAt(0, 2)).getEditor().setItem("Laser");
        filters[0] = advanced.getFilters();
        advanced.refresh(filters[0] + "unknownCharacteristic\n1\nEQUAL\nAND\n");
        filters[1] = advanced.getFilters();
      }
    });
    assertEquals(2, conditions.getRowCount());
    assertEquals(filters[0], filters[1]);
    click(button(window, "Cancel"));
  }

  private static Window openTask() throws Exception
  {
    return launchWindow("Filters", FiltersPanel.class);
  }

  /** Waits for the filter editor to show the filter of the name, and returns it. */
  private static Component editing(final Window window, final String name) throws Exception
  {
    return (Component) waitFor(new Callable()
    {
      public Object call()
      {
        Component filter = find(window, FilterPanel.class);
        // read off the event thread: the editor may not hold its name field yet
        Component field = filter == null ? null : find(filter, JTextField.class);
        return field != null && ((JTextField) field).getText().equals(name) ? filter : null;
      }
    });
  }

  /** @return the first combo box in the table cell's editor (which does not show) */
  private static JComboBox box(Component cell)
  {
    if (cell instanceof JComboBox)
    {
      return (JComboBox) cell;
    }
    Component[] children = ((java.awt.Container) cell).getComponents();
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] instanceof java.awt.Container && box(children[i]) != null)
      {
        return box(children[i]);
      }
    }
    return null;
  }

  /** Chooses the item of the box whose text contains the text. */
  private static void choose(JComboBox box, String text)
  {
    for (int i = 0; i < box.getItemCount(); i++)
    {
      if (String.valueOf(box.getItemAt(i)).indexOf(text) >= 0)
      {
        box.setSelectedIndex(i);
        return;
      }
    }
  }

  /** @return a condition: the filters listed are the names (given in sorted order) */
  private static Callable listed(final Window window, final String... names)
  {
    return new Callable()
    {
      public Object call()
      {
        JList list = (JList) find(find(window, FiltersPanel.class), JList.class);
        Object[] shown = new Object[list.getModel().getSize()];
        for (int i = 0; i < shown.length; i++)
        {
          shown[i] = String.valueOf(list.getModel().getElementAt(i));
        }
        Arrays.sort(shown);
        return Boolean.valueOf(Arrays.equals(shown, names));
      }
    };
  }
}
