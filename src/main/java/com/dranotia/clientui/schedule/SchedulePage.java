/*
 * Builds a scheduling screen that joins a table of scheduled events, a month calendar, a date
 * selection panel and a per-day panel, and wires their selection and open events to each other and
 * to the Add, Edit and Remove buttons. The constructor wraps the conduit so that concurrent
 * ListSchedule requests share one server call and one cached result, which any call that changes
 * the schedule clears. A calendar selection stores the chosen date and rebuilds the day panel. A
 * selection in the table or day panel stores the event id string that drives the buttons. Add and
 * Edit open a schedule wizard that is built on the conduit's worker and shown on the event thread.
 * Remove unschedules each selected id, notifies matching wizard classes, then refreshes every
 * view.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLinkLabel;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The page is itself the observer passed to the conduit, so setting and completion-status
 * notifications arrive through event().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SchedulePage extends MVPanel implements EventListener {
    static String[] DAYS_OF_WEEK = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    static String[] MONTHS_OF_YEAR = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    static ImageIcon YELLOW_ICON;
    static ImageIcon WHITE_ICON;

    static {
        // If either image fails to load, the error is printed and any icon not yet assigned stays
        // null; the class still loads.
        try {
            YELLOW_ICON = new ImageIcon(ImageLoader.getImage("/graphics/yellowlegend.gif"));
            WHITE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/whitelegend.gif"));
        }
        catch (IOException e) {
            System.err.println("Error loading MarkVisionToolbar icons: " + e.getMessage());
        }
    }
    
    // Event table proxy; it is also cast to ScheduleTable for its preferred size and for the
    // refresh fields set in event().
    VisualProxy _table;
    VisualProxy _calendar;
    VisualProxy _dateSelectionPanel;
    JPanel _singleDayPanel = new JPanel();
    MVPButton _addButton;
    MVPButton _editButton;
    MVPButton _removeButton;
    MVPLinkLabel _todayLabel = new MVPLinkLabel();
    // Selected schedule id, or several ids joined by semicolons, as sent by the table or day
    // panel; empty means nothing is selected.
    String _selectedEvent = "";
    // Last date picked on the calendar, as year.month.day with a zero-based month; it is passed to
    // each new day panel and to Add's wizard.
    String _currentDate = "";
    // Whether Remove asks before deleting; it starts true and then follows the observed personal
    // setting.
    boolean _confirmDeletion = true;
    // Observer target name returned by GetPersistentData; it stays null until initialize's posted
    // task has run.
    String _persistentData;
    String scheduler = "Scheduler";
    Element _schedule;

    public SchedulePage(OutputConduit conduit) {
        super(conduit);

        setPreferredSize(new Dimension(750, 550));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // intercept server calls to ListSchedule to cache data and prevent duplicate requests
        _conduit = new OutputConduitAdapter(_conduit) {
			private static final long serialVersionUID = 6746251800115093861L;
			
			// Callers waiting on the one ListSchedule request in flight, so non-empty means a
			// request is already pending; the vector is also the lock that guards the cache.
			Vector<MethodListener> _methodListeners = new Vector<MethodListener>();
            // Null until the first reply arrives, and reset by any call that changes the schedule.
            Element schedule; // cache schedule
            
            public void callMethod(final String targetParameter, final String methodName, final ListElem parameters, final MethodListener listener) {
                // Three cases, all under the lock: a cached result answers at once on the caller's
                // thread; a pending request just queues the listener; otherwise the listener is
                // queued and one real request is sent. For example, three proxies asking before
                // the reply cause one server call and three callbacks.
                if (targetParameter.equals("serviceManager") && methodName.equals("ListSchedule")) {
                    synchronized (_methodListeners) {
                        if (schedule != null)
                            listener.methodSucceeded(targetParameter, methodName, parameters, schedule);
                        else if (_methodListeners.size() > 0)
                            _methodListeners.add(listener);
                        else {
                            _methodListeners.add(listener);

                            // a single request notifies every waiting listener
                            super.callMethod(targetParameter, methodName, parameters, new MethodListener() {
                                // On failure every queued listener gets the same exception and the
                                // queue empties, so the next request goes to the server again;
                                // nothing is cached.
                                public void methodFailed(MethodException e) {
                                    synchronized (_methodListeners) {
                                        Enumeration _enum = _methodListeners.elements();
                                        while (_enum.hasMoreElements()) {
                                            MethodListener listener = (MethodListener)_enum.nextElement();
                                            listener.methodFailed(e);
                                        }

                                        _methodListeners.clear();
                                    }
                                }

                                public void methodSucceeded(String targetParameter, String methodName, ListElem parameters, Element result) {
                                    synchronized (_methodListeners) {
                                        // The result is cached before listeners are notified, so a
                                        // listener that asks again during its callback is answered
                                        // from the cache instead of queueing behind a finished
                                        // request.
                                        schedule = result;

                                        Enumeration _enum = _methodListeners.elements();
                                        while (_enum.hasMoreElements()) {
                                            MethodListener listener = (MethodListener)_enum.nextElement();
                                            listener.methodSucceeded(targetParameter, methodName, parameters, schedule);
                                        }

                                        _methodListeners.clear();
                                    }
                                }
                            });
                        }
                    }
                }
                else if (methodName.equals("ScheduleService") || methodName.equals("RescheduleService") || methodName.equals("UnscheduleService")) {
                    // Any schedule, reschedule or unschedule call, whatever its target, clears the
                    // cache before it is sent, so the next ListSchedule fetches fresh data.
                    schedule = null; // dirty cache
                    super.callMethod(targetParameter, methodName, parameters, listener);
                }
                else
                    super.callMethod(targetParameter, methodName, parameters, listener);
            }
        };

        setLayout(new BorderLayout());

        // create the layout panel
        JPanel layoutPanel = new JPanel(new BorderLayout());
        
        // White grid panel that holds the today link, calendar, date selection panel and day
        // panel; the table sits above it in layoutPanel.
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBackground(Color.white);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;

        // create and add the table
        _table = _conduit.requestVisualProxy("clientui.schedule.ScheduleTable");
	    // Open events from the table lead to onEdit, and selection events update the buttons, both
	    // through eventOccurred.
	    _table.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _table.registerForEvent(MVEventListener.EVENT_SELECTION, this);
	    //table needs a fixed height
	    ((ScheduleTable)_table).setPreferredSize(new Dimension(700,200));
	    
        registerForEvent(MVEventListener.EVENT_SELECTION, _table);
        layoutPanel.add((JComponent)_table,BorderLayout.NORTH);

        // add the today label
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Row 0 is three columns wide and centred: it holds the today link.
        constraints.gridwidth = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.CENTER;

        // The label text uses the locale's short date format; the link's action uses the Calendar
        // fields below.
        String todayText = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        _todayLabel.format("TodayIsXXX", new Object[] { todayText });

        // Captured once when the page is built, so the link selects that day and not the day of
        // the click.
        final Calendar today = Calendar.getInstance();
        _todayLabel.addActionListener(new ActionListener() {
            // The calendar gets year.month.day with Calendar's zero-based month; for example, the
            // 5th of the third month of year Y is sent as "Y.2.5".
            public void actionPerformed(ActionEvent event) {
                // select today
                _calendar.eventOccurred(SchedulePage.this, "" + today.get(Calendar.YEAR) + "." + today.get(Calendar.MONTH) + "." + today.get(Calendar.DAY_OF_MONTH), MVEventListener.EVENT_SELECTION);
            }
        });
        _todayLabel.setBackground(Color.white);

        JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        toolbarPanel.setBackground(Color.white);
        toolbarPanel.add(_todayLabel);

        panel.add(toolbarPanel, constraints);

        // add the spacing between the toolbar and scroll pane
        constraints.gridy++;
        constraints.gridwidth = 4;
        panel.add(Box.createVerticalStrut(4), constraints);

        // add the calendar
        _calendar = _conduit.requestVisualProxy("clientui.schedule.ScheduleCalendar");
        ((JPanel)_calendar).setBackground(Color.white);
        // Rebuilds the day panel on each calendar selection, and starts Add on a calendar open
        // event.
        MVEventListener calendarListener = new MVEventListener() {
            public boolean eventOccurred(Object param, Object data, int event) {
                switch (event) {
                    case MVEventListener.EVENT_SELECTION:
                        // add single day scheduling panel contents
                        _currentDate = (String)data;

                        // Shuts down and removes the previous day panel. On the first selection
                        // the container is empty, so getComponent(0) throws
                        // ArrayIndexOutOfBoundsException and nothing is removed.
                        try {
                            ((VisualProxy)_singleDayPanel.getComponent(0)).shutDown();
                            _singleDayPanel.removeAll();
                        }
                        catch (ArrayIndexOutOfBoundsException e) {}

                        // Date is always sent; Events carries the current selection for the new
                        // day panel.
                        HashMap singleDayPanelParameters = new HashMap(2);
                        singleDayPanelParameters.put("Date", _currentDate);

                        if (_selectedEvent != null)
                            singleDayPanelParameters.put("Events", _selectedEvent);

                        // The new day panel reports its selection and open events to this page,
                        // and is registered in turn for this page's selection events.
                        VisualProxy singleDayPanel = _conduit.requestVisualProxy("clientui.schedule.SingleDaySchedulePanel", singleDayPanelParameters);
                        singleDayPanel.registerForEvent(MVEventListener.EVENT_SELECTION, SchedulePage.this);
                        singleDayPanel.registerForEvent(MVEventListener.EVENT_OPEN, SchedulePage.this);

                        registerForEvent(MVEventListener.EVENT_SELECTION, singleDayPanel);

                        _singleDayPanel.add((JComponent)singleDayPanel, BorderLayout.CENTER);
                        // revalidate and repaint are needed because the panel's child changes
                        // after it may already be on screen.
                        _singleDayPanel.revalidate();
                        _singleDayPanel.repaint();
                        break;

                    case MVEventListener.EVENT_OPEN:
                        // Add runs on a new thread, as Edit does from eventOccurred.
                        new Thread() {
                            public void run() {
                                onAdd();
                            }
                        }.start();
                        break;
                }

                // Every event is reported as handled, including kinds the switch ignores.
                return true;
            }
        };
        _calendar.registerForEvent(MVEventListener.EVENT_OPEN, calendarListener);
        _calendar.registerForEvent(MVEventListener.EVENT_SELECTION, calendarListener);

        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        // The calendar takes column 0, rows 2 to 4, at its natural size and anchored top-left; its
        // vertical weight lets those rows take extra height.
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridwidth = 1;
        constraints.gridheight = 3;
        constraints.fill = GridBagConstraints.NONE;
        panel.add((JComponent)_calendar, constraints);

        // add the spacing between the calendar and single day scheduler
        constraints.gridx++;
        // The horizontal strut fills column 1 across the calendar's three rows.
        constraints.gridheight = 3; 
        panel.add(Box.createHorizontalStrut(5), constraints);

        // add the date selection panel
        _dateSelectionPanel = _conduit.requestVisualProxy("clientui.schedule.DateSelectionPanel");
        // The date selection panel sits at column 2, row 3, three columns wide; it fills
        // horizontally and takes no extra height.
        constraints.gridx++;
        constraints.gridy++;
        constraints.gridwidth = 3;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.0;
        panel.add((JComponent)_dateSelectionPanel, constraints);
        // Each of the two is registered as a selection listener of the other.
        _dateSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION, _calendar);
        _calendar.registerForEvent(MVEventListener.EVENT_SELECTION, _dateSelectionPanel);

        // create the single day scheduling panel
        _singleDayPanel.setLayout(new BorderLayout());
        _singleDayPanel.setBackground(Color.white);
        _singleDayPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        JScrollPane scrollPane = new JScrollPane(_singleDayPanel);
        // The day panel's scroll pane takes column 2, rows 4 and 5, three columns wide; it fills
        // both ways and takes all extra width and height.
        constraints.gridy++;
        constraints.weighty = 1.0;
        constraints.gridheight = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(scrollPane, constraints);
        layoutPanel.add(panel,BorderLayout.CENTER);
        add(layoutPanel, BorderLayout.CENTER);

        // create the bottom button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // add the add, edit, and remove buttons
        _addButton = new MVPButton("Add");
        _addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onAdd();
            }

        });
        buttonPanel.add(_addButton);

        _editButton = new MVPButton("Edit");
        // Edit and Remove start disabled until a selection arrives in eventOccurred.
        _editButton.setEnabled(false);
        _editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onEdit();
            }
        });
        buttonPanel.add(_editButton);

        _removeButton = new MVPButton("Remove");
        _removeButton.setEnabled(false);
        _removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onRemove();
            }
        });
        buttonPanel.add(_removeButton);

        add(buttonPanel, BorderLayout.SOUTH);

        // Selecting today during construction builds the first day panel, so refresh always finds
        // a component at index 0.
        Calendar now = Calendar.getInstance();

        // force selection event for single day scheduler
        _calendar.eventOccurred(this, "" + now.get(Calendar.YEAR) + "." + now.get(Calendar.MONTH) + "." + now.get(Calendar.DAY_OF_MONTH), MVEventListener.EVENT_SELECTION);
    }

    // Focus is requested once the page is added to a displayable hierarchy, not during
    // construction.
    public void addNotify() {
        super.addNotify();

        // Focus should initially be on Today label
        _todayLabel.requestFocus();
    }
    
    // Events are handled only when the inherited handler accepts them, and its answer is returned.
    public boolean eventOccurred(Object param, Object data, int event) {
        if (super.eventOccurred(param, data, event)) {
            switch (event) {
                case MVEventListener.EVENT_SELECTION:
                    // schedule events on the same day may be selected
                    _selectedEvent = (String)data;
                    // Edit needs exactly one id: "12" enables both buttons, "12;15" enables only
                    // Remove, and "" disables both.
                    _editButton.setEnabled(_selectedEvent.length() > 0 && _selectedEvent.indexOf(";") == -1);
                    _removeButton.setEnabled(_selectedEvent.length() > 0);
                    break;

                case MVEventListener.EVENT_OPEN:
                    // the event may be edited 
                    new Thread() {
                        // Edit runs on its own thread, off the caller's thread.
                        public void run() {
                            onEdit();
                        }
                    }.start();
                    
                    break;
            }
            
            return true;
        }

        return false;
    }
    
    // The registrations and reads run as one task posted to the conduit. The completion-status
    // observer is added first; GetPersistentData then names the target for the setting observer
    // and for the immediate read.
    public void initialize() {
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    _conduit.addObserver("scheduleComp", "getCompletionStatus", SchedulePage.this);
                    _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

                    // add observers for settings that may be externally altered
                    _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmScheduleDeletion", SchedulePage.this);
                    // The current setting is read once through event(), so _confirmDeletion
                    // matches it before any change notification; a failed read leaves the default
                    // of true.
                    try {
                        SchedulePage.this.event(_persistentData, "MarkVision.PersonalSettings.ConfirmScheduleDeletion", 
                                                _conduit.callMethod(_persistentData, "getData", new ListElem().
                                                    add("MarkVision").add("PersonalSettings.ConfirmScheduleDeletion")));
                    }
                    catch (MethodException e) {}
                }
                catch (OutputConduitException e) {}
            }
        });
    }
    
    // Completion status marks the table as refreshing, hands it the result and refreshes all
    // views; any other notification is taken as the confirmation setting.
    public void event(String target, String name, Element value) {
        if (target.equals("scheduleComp")) {
        	((ScheduleTable)_table).refresh="Refreshing";
        	((ScheduleTable)_table).scheduleResult=value;
            refresh();
            return;
        	
        }else {
        	 // should only be a setting change for this panel
            _confirmDeletion = value.booleanValue();
        }
    }

    // Refreshes the table, the calendar and the current day panel.
    public void refresh() {
        _table.refresh();        
        _calendar.refresh();
       ((VisualProxy)_singleDayPanel.getComponent(0)).refresh();
    }

    // Both observers are removed after the inherited shutdown; a null pointer or a failed removal
    // is ignored, so shutdown still completes when _persistentData was never set.
    public void shutDown() {
        super.shutDown();

        try {
            _conduit.removeObserver("scheduleComp", "getCompletionStatus", this);
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmScheduleDeletion", this,
                                    new RemoveObserverAdapter());
        }
        catch (NullPointerException e) {}
        catch (RemoveObserverException e) {}
    }
    
    // Add passes only the chosen date; launchWizard titles the wizard for adding because the Date
    // key is present.
    protected void onAdd() {
        // launch schedule wizard
        HashMap parameters = new HashMap(1);
        parameters.put("Date", _currentDate);
        launchWizard(parameters);
    }
      
    // Edit passes the selected id string under Event; with no Date key, the wizard gets the edit
    // title.
    protected void onEdit() {
        // launch schedule wizard
        HashMap parameters = new HashMap(1);
        parameters.put("Event", _selectedEvent);
        launchWizard(parameters);
    }

    // Confirmation is asked only when the setting is on; a No answer leaves everything unchanged.
    protected void onRemove() {
        if (!_confirmDeletion || JOptionPane.showConfirmDialog(this, _labels.getString("VerifyDelete"), _labels.getString("ConfirmScheduledEventDeletion"), JOptionPane.YES_NO_OPTION, 
                                                                   JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            // disabled for use during remove
            _editButton.setEnabled(false);
            // Both buttons stay disabled after removal until a later selection event enables them
            // again.
            _removeButton.setEnabled(false);

            // The removal runs as a task posted to the conduit, off the event thread.
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        // the event may not be single selection
                        StringTokenizer tokens = new StringTokenizer(_selectedEvent, ";");

                        // The list is fetched through the caching wrapper; each UnscheduleService
                        // clears that cache, but this copy is used for the rest of the loop.
                        Element schedule = _conduit.callMethod("serviceManager", "ListSchedule");
                        // Each id is compared against every listed event by scheduleId; an id with
                        // no match is skipped without a message.
                        while (tokens.hasMoreTokens()) { // multi-selection support
				            String scheduleId = tokens.nextToken();
				
				            for (int i = 0; i < ((ListElem)schedule).getNumChildren(); i++) {
				                MapElem event = (MapElem)schedule.getChild(i);
				                if (event.getChild("scheduleId").stringValue().equals(scheduleId)) {
				                    String service = event.getChild("service").stringValue();
				                    // serviceKey names the label used in status messages. For a
				                    // service the core flags as enhanced, the first parameter is
				                    // appended, so service S with first parameter P uses label SP.
				                    String serviceKey = service; 
				    
				                    // support differentiation between services that share the same service name
				                    if ("true".equalsIgnoreCase(_core.getValue("EnhancedServices." + service)))
				                        serviceKey += event.getChild("parameters").getChild(0).stringValue();
				    
				                    // The status message goes through this page's own
				                    // eventOccurred.
				                    SchedulePage.this.eventOccurred(SchedulePage.this, _labels.getString("RemovingScheduledEvent") + ": " + _labels.getString(serviceKey), MVEventListener.EVENT_STATUSMESSAGE);
				                    
				                    try {
				                        // Unschedules by the service and scheduleId taken from the
				                        // listed entry.
				                        _conduit.callMethod("serviceManager", "UnscheduleService", new ListElem().add(event.getChild("service")).add(event.getChild("scheduleId")));
				                    
				                        // must notify all wizards now that the event has been removed
				                        Enumeration _enum = _core.getKeys("ScheduleWizard");
				                                
				                        // For each wizard key whose configured service matches,
				                        // the proxy class is loaded by name, and its first public
				                        // method named onEventRemoved is invoked statically with
				                        // the conduit and the removed entry.
				                        while (_enum.hasMoreElements()) {
				                            String serviceKey2 = (String)_enum.nextElement();
				                            String serviceParameter = _core.getValue("ScheduleWizard." + serviceKey2 + ".service");
				                                    
				                            if (event.getChild("service").stringValue().equals(serviceParameter)) {                                            
			                                    Method[] methods = Class.forName("com.dranotia." + _core.getValue("ScheduleWizard." + serviceKey2 + ".proxy")).getMethods();
			                                    for (int i2 = 0; i2 < methods.length; i2++) {
			                                        Method method = methods[i2];
			                                            
			                                        if (method.getName().equals("onEventRemoved")) {
			                                            method.invoke(null, new Object[] { _conduit, event });
			                                            break;
			                                        }
			                                    }
				                            }
				                        }
				                    
				                        SchedulePage.this.eventOccurred(SchedulePage.this, _labels.getString("FinishedRemovingScheduledEvent") + ": " + _labels.getString(serviceKey), MVEventListener.EVENT_STATUSMESSAGE);
				                    }
				                    catch (ClassNotFoundException e) {}
				                    catch (MethodException e) {
				                        // A failed unschedule reports an error message, and the
				                        // loop moves on to the next entry.
				                        SchedulePage.this.eventOccurred(this, _labels.getString("ErrorRemovingScheduledEvent") + ": " + _labels.getString(serviceKey), MVEventListener.EVENT_ERRORMESSAGE);
				                    }
				                    catch (InvocationTargetException e) {
				                        // An exception thrown inside onEventRemoved is printed,
				                        // and the finished message is skipped for that entry.
				                        System.err.println("Error invoking method onEventRemoved: " + e.getTargetException().getClass().getName() + "-" + e.getTargetException().getMessage());
				                        e.getTargetException().printStackTrace();
				                    }
				                    catch (IllegalAccessException e) {}
				                }
				            }
                        }

                        // Refresh runs once, after all ids are processed, from the worker thread.
                        refresh();
                    }
                    catch (MethodException e) {
                        // If ListSchedule fails, the page is disabled on the event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setEnabled(false);
                            }
                        });
                    }
                }
            });
        }
    }
    
    private void launchWizard(HashMap parameters) {
        final HashMap params = parameters;
        // The wait cursor set here is reset in show just before the dialog appears; the parent
        // must be a JFrame or a JDialog for the casts below.
        final Container parent = getTopLevelAncestor();
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The wizard's pages, with their server calls, are built on the conduit's worker; the
        // dialog is built, packed and shown on the event thread, as is the wizard's refresh with
        // the event's data (packed on the worker, the dialog held the tree lock while that
        // refresh held its text field's lock, each waiting for the other).
        final VisualProxy[] proxy = new VisualProxy[1];
        // show reads the wizard proxy from the one-slot array; it is queued only after the worker
        // has stored the proxy, so proxy[0] is set when show runs.
        final Runnable show = new Runnable() {
            public void run() {
                // create wizard panel
                Hashtable wizardParameters = new Hashtable(1);
                wizardParameters.put("color", new Color(148, 186, 222));

                MVWizard wizard = null;
                if (parent instanceof JFrame)
                    wizard = new MVWizard((JFrame)parent, _conduit, proxy[0], wizardParameters);
                else
                    wizard = new MVWizard((JDialog)parent, _conduit, proxy[0], wizardParameters);

                if (params.containsKey("Date"))
                    wizard.setTitle(_labels.getString("AddScheduleWizard"));
                else
                    wizard.setTitle(_labels.getString("EditScheduleWizard"));
                
                // Every message event from FIRST_MESSAGE to LAST_MESSAGE, plus busy and not-busy,
                // is forwarded from the wizard to this page.
                for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
                    wizard.registerForEvent(i, SchedulePage.this);
                
                wizard.registerForEvent(MVEventListener.EVENT_BUSY, SchedulePage.this);
                wizard.registerForEvent(MVEventListener.EVENT_NOTBUSY, SchedulePage.this);
                
                // Started here, not by requestVisualProxy on the worker: once the dialog is packed
                // and hears the wizard's events, so the refresh with the event's data follows on
                // this thread and sets Next and Finish.
                proxy[0].initialize();

                parent.setCursor(Cursor.getDefaultCursor());

                wizard.show();

                // finishPressed is read after show returns, and only a finished wizard triggers a
                // refresh.
                if (wizard.finishPressed())
                    refresh();
            }
        };
        _conduit.post(new Runnable() {
            public void run() {
                // ScheduleWizard is built on the worker, so its page construction and server calls
                // run there; invokeLater then queues show.
                proxy[0] = new ScheduleWizard(_conduit, params);
                SwingUtilities.invokeLater(show);
            }
        });
    }
}
