package com.dranotia.clientui.schedule;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.discovery.ProfileSelectionPanel;

import core.ListElem;
import core.MapElem;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The schedule: two discovery events are scheduled through the wizard, listed again when the page
 * is reopened, one of them is opened for editing with its data five times (the event thread
 * answering while the wizard is built) and removed; then a statistics collection for a chosen
 * printer.
 */
public class SchedulePageTest
{
  @Test
  public void scheduledEventsAreListedAgainAndOneIsRemoved() throws Exception
  {
    open("admin", "standin");
    launch("ScheduledEvents");
    schedule("DiscoveryAddDevices", "Office");
    waitFor(listed("Discovery: add devices"));
    schedule("DiscoveryRemoveDevicesAdvanced", "Hall");
    waitFor(listed("Discovery: remove devices"));

    Component page = page();
    press(button(page, "Close"));
    waitFor(hidden(page));
    launch("ScheduledEvents");
    waitFor(listed("Discovery: remove devices"));
    final JTable table = (JTable) waitFor(listed("Discovery: add devices"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int row = 0; row < table.getRowCount(); row++)
        {
          if (String.valueOf(table.getValueAt(row, 0)).indexOf("Discovery: add devices") >= 0)
          {
            table.setRowSelectionInterval(row, row);
          }
        }
      }
    });
    for (int i = 0; i < 5; i++)
    {
      click(enabled(page(), "Edit"));
      FutureTask building = new FutureTask(new Callable()
      {
        public Object call()
        {
          return Boolean.valueOf(showing(MVWizard.class, EventSelectionPanel.class) == null);
        }
      });
      SwingUtilities.invokeLater(building);
      assertEquals("the event thread answers while the wizard is built", Boolean.TRUE, building.get(5, TimeUnit.SECONDS));
      final Window wizard = (Window) waitFor(new Callable()
      {
        public Object call()
        {
          return showing(MVWizard.class, EventSelectionPanel.class);
        }
      });
      final AbstractButton event = (AbstractButton) ((EventSelectionPanel) find(wizard, EventSelectionPanel.class))._buttons.get("DiscoveryAddDevices");
      waitFor(new Callable()
      {
        public Object call()
        {
          return Boolean.valueOf(event.isSelected());
        }
      });
      press(enabled(wizard, "Cancel"));
      waitFor(hidden(wizard));
    }
    press(button(page(), "Remove"));
    assertTrue(message().indexOf("Delete the selected items?") >= 0);
    closeMessage();
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return Boolean.valueOf(table.getRowCount() == 1 && listed("Discovery: add devices").call() == null);
      }
    });

    scheduleStatistics();
  }

  /** A monthly event (second Tuesday) starting 12/15/26 is not marked on Dec 8, but is on Jan 12. */
  @Test
  public void monthlyEventIsNotMarkedBeforeItsDate()
  {
    ListElem schedule = new ListElem().add(new MapElem().add("service", "DiscoveryAddDevices").add("schedule",
        new MapElem().add("frequency", "Monthly.2.1").add("date", "12/15/26").add("days", new ListElem().add(3))));
    assertEquals(0, ScheduleCalendar.getScheduledEvents("2026.11.8", schedule).size());
    assertEquals(1, ScheduleCalendar.getScheduledEvents("2027.0.12", schedule).size());
  }

  /**
   * A click on a day of the next month, shown in grey, turns the calendar to that month; the Today
   * link turns it back to this month.
   */
  @Test
  public void calendarTurnsToTheMonthOfAClickedDayAndBackToToday() throws Exception
  {
    open("admin", "standin");
    launch("ScheduledEvents");
    final SchedulePage page = (SchedulePage) waitFor(new Callable()
    {
      public Object call()
      {
        Component window = page();
        return window == null ? null : find(window, SchedulePage.class);
      }
    });
    final ScheduleCalendar calendar = (ScheduleCalendar) page._calendar;
    final String[] months = new String[3];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        months[0] = calendar._currentMonth.getText();
        // of the 42 cells, the last always shows a day of the next month
        ((AbstractButton) calendar._cellPanel.getComponent(41)).doClick();
        months[1] = calendar._currentMonth.getText();
        page._todayLabel.doClick();
        months[2] = calendar._currentMonth.getText();
      }
    });
    assertFalse(months[0].equals(months[1]));
    assertEquals(months[0], months[2]);
    press(button(page(), "Close"));
    waitFor(hidden(page));
  }

  /**
   * A wizard opened to edit an event stays disabled when the schedule cannot be read, so no step
   * can be taken without the event's data.
   */
  @Test
  public void editWizardStaysDisabledWhenTheScheduleCannotBeRead() throws Exception
  {
    open("admin", "standin");
    launch("ScheduledEvents");
    SchedulePage page = (SchedulePage) waitFor(new Callable()
    {
      public Object call()
      {
        Component window = page();
        return window == null ? null : find(window, SchedulePage.class);
      }
    });
    Field field = MVPanel.class.getDeclaredField("_conduit");
    field.setAccessible(true);
    OutputConduit conduit = new OutputConduitAdapter((OutputConduit) field.get(page))
    {
      public void callMethod(String name, String method, ListElem params, MethodListener listener)
      {
        if (method.equals("ListSchedule"))
        {
          listener.methodFailed(new MethodException(name, method, params, null, "the schedule cannot be read"));
        }
        else
        {
          super.callMethod(name, method, params, listener);
        }
      }
    };
    HashMap params = new HashMap();
    params.put("Event", "1");
    final ScheduleWizard wizard = new ScheduleWizard(conduit, params);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        wizard.initialize();
      }
    });
    final AbstractButton event =
        (AbstractButton) ((EventSelectionPanel) wizard._eventSelectionPanel)._buttons.get("DiscoveryAddDevices");
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!event.isEnabled());
      }

      public String toString()
      {
        return "the event's choices disabled";
      }
    });
    wizard.shutDown();
    press(button(page(), "Close"));
    waitFor(hidden(page));
  }

  /**
   * A statistics collection for a chosen printer: Finish compares the printer with the discovery
   * profiles, and the event is listed.
   */
  static void scheduleStatistics() throws Exception
  {
    Window wizard = start("StatisticsCollect");
    Component printers = (Component) waitFor(found(wizard, PrinterSelectionPanel.class));
    java.util.List choices = all(printers, JRadioButton.class);
    press((JRadioButton) choices.get(choices.size() - 1));
    chooseDevices(printers, "Office printer");
    press(enabled(wizard, "Finish"));
    waitFor(listed("Statistics: collect"));
  }

  /**
   * Adds an event of the service through the wizard, run now on the discovery profile. Finish is
   * offered only once the profile is chosen.
   */
  static void schedule(String service, final String profile) throws Exception
  {
    final Window wizard = start(service);
    final JComboBox profiles = (JComboBox) waitFor(new Callable()
    {
      public Object call()
      {
        Component panel = find(wizard, ProfileSelectionPanel.class);
        return panel == null ? null : find(panel, JComboBox.class);
      }
    });
    assertFalse(button(wizard, "Finish").isEnabled());
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        profiles.setSelectedItem(profile);
      }
    });
    press(button(wizard, "Finish"));
  }

  /**
   * Opens the wizard from the Add button and goes past its first two steps for the service, with
   * the service's name as the event's description (which Edit writes back into its field).
   *
   * @return the wizard
   */
  static Window start(String service) throws Exception
  {
    press(button((Component) waitFor(new Callable()
    {
      public Object call()
      {
        return page();
      }
    }), "Add"));
    final Window wizard = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(MVWizard.class, EventSelectionPanel.class);
      }
    });
    final AbstractButton event = (AbstractButton) ((EventSelectionPanel) find(wizard, EventSelectionPanel.class))._buttons.get(service);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(event.isEnabled());
      }
    });
    press(event);
    type(((EventSelectionPanel) find(wizard, EventSelectionPanel.class))._description, service);
    press(button(wizard, "Next"));
    press(button(wizard, "Next"));
    return wizard;
  }

  /** @return a condition: the schedule page is showing and its table lists the text; it gives the table */
  static Callable listed(final String text)
  {
    return new Callable()
    {
      public Object call() throws Exception
      {
        Component page = page();
        return page == null ? null : cell(page, text).call();
      }
    };
  }

  static Callable hidden(final Component window)
  {
    return new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!window.isShowing());
      }
    };
  }

  static Component page()
  {
    return showing(Window.class, SchedulePage.class);
  }
}
