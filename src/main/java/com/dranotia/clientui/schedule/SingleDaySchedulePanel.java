/*
 * Shows the scheduled service events for one day as a list of labels with icons, or a single "no
 * events" label when the day has none. initialize fetches the full schedule through the conduit's
 * "serviceManager"/"ListSchedule" call and filters it to _date with ScheduleCalendar. It then
 * rebuilds the components on the Swing event thread, turning each event map into a ScheduleLabel
 * whose phrase comes from a localized format chosen by the frequency's first token. Clicks report
 * the selected event ids as one semicolon-joined string through eventOccurred, and the same string
 * format arriving from other sources re-selects the matching rows. refresh reruns initialize
 * through the conduit's post.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SingleDaySchedulePanel extends MVPanel implements MVEventListener
{
    /**
     * Maps each key enumerated under "ScheduleWizard" to an icon loaded from that key's ".icon"
     * value. Labels look icons up by desc, so a desc with no entry gets a null icon.
     */
    static HashMap _eventIcons = new HashMap();
    /**
     * These two work as a pair: times stored in US short form are parsed with _dfUS and formatted
     * again with _dfUK, and the result becomes each label's toString value.
     */
    static DateFormat _dfUS = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
    static DateFormat _dfUK = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.UK);

    static
    {
        try {
            // An IOException from enumerating the keys or from loading any image ends the whole
            // loop, so icons after the failing one are never added.
            java.util.Enumeration i = _core.getKeys("ScheduleWizard");
            while (i.hasMoreElements())
            {
                String event = (String)i.nextElement();
                _eventIcons.put(event, new javax.swing.ImageIcon(com.dranotia.util.ImageLoader.getImage(_core.getValue("ScheduleWizard." + event + ".icon"))));
            }
        }
        catch (java.io.IOException e)
        {
            System.err.println("Error loading Schedule Event icons: " + e.getMessage());
        }
    }

    /**
     * The day passed to ScheduleCalendar.getScheduledEvents on every rebuild.
     */
    String _date;
    /**
     * Semicolon-separated event ids to select after each rebuild; null when "Events" was not
     * supplied.
     */
    String _selectedEvents;
    MVPList _list = new MVPList(new SortedListModel());
    /**
     * Kept so that each rebuild can remove the listener it added last time before adding a new
     * one.
     */
    MouseAdapter _mouseListener;

    /**
     * initialValues must map "Date" to a String; "Events" is optional.
     */
    public SingleDaySchedulePanel(OutputConduit conduit, HashMap initialValues)
    {
        super(conduit);

        _date = (String)initialValues.get("Date");

        if (initialValues.containsKey("Events"))
        {
            _selectedEvents = (String)initialValues.get("Events");
        }

        setBackground(java.awt.Color.white);
        setLayout(new java.awt.GridBagLayout());
    }

    public void initialize()
    {
        try
        {
            // The schedule call runs on the calling thread before any UI work is queued. A
            // MethodException from it skips the rebuild and disables the panel instead.
            final LinkedList scheduledEvents = ScheduleCalendar.getScheduledEvents(_date, _conduit.callMethod("serviceManager", "ListSchedule"));

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.weightx = 1;
                    c.weighty =1;
                    c.insets = new Insets(5,10,0,10);
                    c.gridx = 0;
                    c.gridy = 0;

                    ((SortedListModel)_list.getModel()).removeAllItems();

                    // Clears the previous list or empty-day label so repeated initialize calls do
                    // not stack components.
                    SingleDaySchedulePanel.this.removeAll();

                    if (scheduledEvents.size() > 0 )
                    {
                        _list.setCellRenderer(_renderer);

                        // iterate through events for specific day
                        Iterator eventsItor = scheduledEvents.iterator();
                        while (eventsItor.hasNext())
                        {
                            MapElem scheduledEvent = (MapElem)eventsItor.next();
                            // get elements needed to display event
                            String service = scheduledEvent.getChild("service").stringValue();
                            // For services whose "EnhancedServices.<service>" value is "true", the
                            // first parameter is appended directly to the service name. For
                            // example, service "Backup" with parameter "Full" gives desc
                            // "BackupFull". desc then keys both the label text and the icon.
                            String desc = "true".equalsIgnoreCase(_core.getValue("EnhancedServices." + service)) ? service + scheduledEvent.getChild("parameters").getChild(0).stringValue() : service;
                            Element schedEl = scheduledEvent.getChild("schedule");
                            String name = schedEl.hasChild("description") ? schedEl.getChild("description").stringValue() : "";
                            MapElem sched = (MapElem)scheduledEvent.getChild("schedule");
                            String eventid = scheduledEvent.getChild("scheduleId").stringValue();
                            String frequency = sched.getChild("frequency").stringValue();
                            String time = sched.getChild("time").stringValue();
                            String uktime = "";
                            // convert to military time string
                            try { uktime = _dfUK.format(_dfUS.parse(time)); } catch (ParseException e) {}
                            String days = "";
                            ListElem daysvals = (ListElem)sched.getChild("days");
                            for (int i = 0; i < daysvals.getNumChildren(); i++)
                            {
                                // Day values are 1-based, so 1 maps to _daysOfWeek[0]. Names are
                                // joined with ", " except after the last one; values 2 and 4 give
                                // "<name2>, <name4>".
                                days = days + _labels.getString(ScheduleTable._daysOfWeek[daysvals.getChild(i).intValue()-1]) + (i == daysvals.getNumChildren()-1 ? "" : ", ");
                            }

                            // Add Schedule text
                            String scheduledText = "";
                            // The frequency is dot-separated, with the kind as its first token.
                            // "Weekly.2" gives weeks = 2. "Monthly.3.x" picks _weeksInAMonth[2]
                            // and passes "x" through unchanged. A kind not matched below leaves
                            // scheduledText empty.
                            java.util.StringTokenizer st = new java.util.StringTokenizer(frequency, ".");
                            String s = st.nextToken();
                            if (s.equals("Once"))
                            {
                                Object[] objs = new Object[2];
                                DateFormat usdf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
                                DateFormat localdf = DateFormat.getDateInstance(DateFormat.SHORT);
                                String formattedDate;
                                try
                                {
                                    // The stored date is read as a US short date and shown in the
                                    // default locale's short form. A date that cannot be parsed is
                                    // shown as stored.
                                    formattedDate = localdf.format(usdf.parse(sched.getChild("date").stringValue()));
                                }
                                catch (ParseException pe)
                                {
                                    formattedDate = sched.getChild("date").stringValue();
                                }
                                objs[0] = formattedDate;
                                objs[1] = time;
                                scheduledText = scheduledText + MessageFormat.format(_labels.getString("OnceScheduleLabelFormat"), objs);
                            }
                            else if (s.equals("Daily"))
                            {
                                Object[] objs = new Object[2];
                                String daysBetween = st.nextToken();
                                objs[0] = time;
                                objs[1] = daysBetween;
                                scheduledText = scheduledText + MessageFormat.format(_labels.getString("DailyScheduleLabelFormat"), objs);
                            }
                            else if (s.equals("Weekly"))
                            {
                                Object objs[] = new Object[3];
                                int weeks = Integer.parseInt(st.nextToken());
                                objs[0] = time;
                                objs[1] = "" + weeks;
                                objs[2] = days;
                                scheduledText = scheduledText + MessageFormat.format(_labels.getString("WeeklyScheduleLabelFormat"), objs);
                            }
                            else if (s.equals("Monthly"))
                            {
                                Object objs[] = new Object[4];
                                int weeks = Integer.parseInt(st.nextToken());
                                objs[0] = time;
                                objs[1] = ScheduleTable._weeksInAMonth[weeks-1];
                                objs[2] = st.nextToken();
                                objs[3] = days;
                                scheduledText = scheduledText + MessageFormat.format(_labels.getString("MonthlyScheduleLabelFormat"), objs);
                            }

                            // make comma delim name phrase
                            ScheduleLabel scheduleLabel = new ScheduleLabel(_labels.getString(desc) + ", " + (name.length() > 0 ? name + ", " : "") + scheduledText, (Icon)_eventIcons.get(desc), eventid, uktime);
                            // add to list component
                            ((SortedListModel)_list.getModel()).addItem(scheduleLabel);
                        }
                        SingleDaySchedulePanel.this.add(_list, c);
                        // Removing the previous listener first keeps repeated refreshes from
                        // stacking listeners that would each fire the same event again.
                        _list.removeMouseListener(_mouseListener);
                        _list.addMouseListener(_mouseListener = new MouseAdapter()
                        {
                            public void mouseClicked(java.awt.event.MouseEvent e)
                            {
                                // A double click reports EVENT_OPEN with only the first selected
                                // event's id.
                                if (e.getClickCount() == 2)
                                {
                                    // action 1: double click
                                    eventOccurred(SingleDaySchedulePanel.this, new String(((ScheduleLabel)_list.getSelectedValue()).getEventid()), MVEventListener.EVENT_OPEN);
                                }
                                else
                                {
                                    // A single click reports every selected id joined by ';', such
                                    // as "a;b"; an empty selection yields "".
                                    Object[] objs = _list.getSelectedValues();
                                    String sevents = "";
                                    for (int x = 0; x < objs.length; x++)
                                    {
                                        sevents += ((ScheduleLabel)objs[x]).getEventid() + (x < objs.length-1 ? ";" : "");
                                    }
                                    // action 0: single click
                                    eventOccurred(SingleDaySchedulePanel.this, new String(sevents), MVEventListener.EVENT_SELECTION);
                                }
                            }
                        });
                        if (_selectedEvents != null)
                        {
                            java.util.StringTokenizer st = new java.util.StringTokenizer(_selectedEvents, ";");
                            // Each slot starts at -1, so an id with no matching row stays -1. If
                            // an id matches several rows, the last match wins.
                            int[] indices = new int[st.countTokens()];
                            java.util.Arrays.fill(indices, -1);
                            int x = 0;
                            while (st.hasMoreTokens())
                            {
                                String next = st.nextToken();
                                for (int i = 0; i < _list.getModel().getSize(); i++)
                                {
                                    if (((ScheduleLabel)_list.getModel().getElementAt(i)).getEventid().equals(next))
                                    {
                                        indices[x] = i;
                                    }
                                }
                                x++;
                            }
                            _list.setSelectedIndices(indices);
                        }
                    }
                    else
                    {
                        SingleDaySchedulePanel.this.add(new JLabel(_labels.getString("NoEventsHaveBeenScheduledForThisDay")), c);
                    }
                    // Re-enables the panel, which an earlier failed fetch may have disabled.
                    SingleDaySchedulePanel.this.setEnabled(true);
                    SingleDaySchedulePanel.this.revalidate();
                    SingleDaySchedulePanel.this.repaint();
                }
            });
        }
        catch (final MethodException e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    SingleDaySchedulePanel.this.setEnabled(false);
                }
            });
        }
    }

    /**
     * Hands initialize to the conduit's post instead of calling it directly; initialize still
     * moves its own component work onto the event thread.
     */
    public void refresh()
    {
        _conduit.post(new Runnable()
        {
            public void run()
            {
                initialize();
            }
        });
    }

    /**
     * Acts only when the superclass accepts the event, and returns that verdict. Selection or open
     * events from other sources, whose arg must be a semicolon-separated id String, re-select the
     * matching rows. Events from this panel are skipped, so it does not re-apply a selection it
     * has just reported.
     */
    public boolean eventOccurred(Object source, Object arg, int action)
    {
        if (super.eventOccurred(source, arg, action))
        {
            if (source != this)
            {
                // 0: single click, 1: double click
                if (action == MVEventListener.EVENT_SELECTION || action == MVEventListener.EVENT_OPEN)
                {
                    // select which schedulelabels are selected
                    java.util.StringTokenizer st = new java.util.StringTokenizer((String)arg, ";");
                    int[] indices = new int[st.countTokens()];
                    java.util.Arrays.fill(indices, -1);
                    int x = 0;
                    while (st.hasMoreTokens())
                    {
                        String next = st.nextToken();
                        for (int i = 0; i < _list.getModel().getSize(); i++)
                        {
                            if (((ScheduleLabel)_list.getModel().getElementAt(i)).getEventid().equals(next))
                            {
                                indices[x] = i;
                            }
                        }
                        x++;
                    }
                    _list.setSelectedIndices(indices);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by every instance. It keeps the DefaultListCellRenderer look but copies text and icon
     * from the ScheduleLabel value, because the default would render toString, which returns the
     * time.
     */
    static javax.swing.ListCellRenderer _renderer = new javax.swing.DefaultListCellRenderer()
    {
        public java.awt.Component getListCellRendererComponent(JList jlist, Object o, int i, boolean isSelected, boolean cellHasFocus)
        {
            javax.swing.JLabel c = (javax.swing.JLabel)(super.getListCellRendererComponent(jlist, o, i, isSelected, cellHasFocus));
            if (o != null)
            {
                c.setText(((ScheduleLabel)o).getText());
                c.setIcon(((ScheduleLabel)o).getIcon());
            }
            return c;
        }
    };

    /**
     * A list value that carries an event's display text, icon, id and formatted time.
     */
    class ScheduleLabel extends javax.swing.JLabel
    {
        String _eventId;
        String _time;
        Icon _icon;

        private ScheduleLabel(String text, Icon icon, String eventid, String time)
        {
            super(text, icon, SwingConstants.LEADING);
            _eventId = eventid;
            _time = time;
            _icon = icon;
        }
        public void setSelected(boolean selected)
        {
            // Selected colors come from the UIManager "Table.selectionBackground" and
            // "Table.selectionForeground" keys; unselected labels use white on black.
            setBackground(selected ? (Color)(UIManager.get("Table.selectionBackground")) : java.awt.Color.white);
            setForeground(selected ? (Color)(UIManager.get("Table.selectionForeground")) : java.awt.Color.black);
            revalidate();
            repaint();
        }

        public String getEventid()
        {
            return _eventId;
        }

        public String toString()
        {
            // Returns the formatted time rather than the display text.
            return _time;
        }

        public Icon getIcon()
        {
            return _icon;
        }

    }
}
