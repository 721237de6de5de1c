/*
 * Builds a step-by-step scheduling panel: a row of numbered toggle buttons (event, time, then
 * service-specific steps read from resource keys) sits above a framed area that shows the proxy
 * panel of whichever button is selected. Picking a service on the event panel rebuilds the button
 * row and creates or reuses that service's proxy, kept in _scheduledServices. Each button listens
 * to its proxy for complete and incomplete events, records its own completion, and calls
 * broadcastEvent, which reports Back/Next availability and overall completion through
 * eventOccurred. initialize loads an existing event, if one is given, and only then enables the
 * wizard. synchronize gathers run data from the time, event and service panels and issues the
 * matching serviceManager scheduling call.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NumberElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Ellipse2D;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

@SuppressWarnings( { "nls", "unchecked", "boxing", "synthetic-access"})
public class ScheduleWizard extends MVPanel

{
    private static final Font BOLD_FONT = FontFactory.getInstance().deriveFont(
            UIManager.getFont("Label.font"), Font.BOLD); //$NON-NLS-1$

    private static final long serialVersionUID = 5075571557368577494L;

    // Id of an existing scheduled event taken from the "Event" parameter, or null for a new event;
    // it is compared with each listed scheduleId and later parsed with new Integer, so a non-null
    // value must be a decimal integer string.
    String _eventId;

    // Set while initialize searches the schedule list; once non-null, onServiceSelection passes
    // its "parameters" child to every service proxy it creates from then on.
    Element _eventData = null;

    // Holds the step buttons in display order: index 0 is the event button, 1 the time button, 2
    // and up the service steps, and a component's index must equal the _step value that selects
    // it.
    JPanel _controlPanel = new JPanel();

    // Shows the proxy of the selected step button; itemStateChanged empties and refills it on each
    // selection.
    JPanel _stepPanel = new JPanel();

    StepButton _eventButton, _timeButton;

    VisualProxy _eventSelectionPanel, _timeSelectionPanel;

    // _currentService is the key for _scheduledServices and for "ScheduleWizard.<key>..."
    // resources, null while no service is chosen; _previousService is the edited event's service,
    // and being non-null tells initialize and synchronize that the event was found.
    String _currentService, _previousService;

    // Service proxies cached by service key, so a service that is chosen again reuses the same
    // proxy and whatever was entered in it.
    HashMap _scheduledServices = new HashMap(5);

    // Index of the selected button in _controlPanel; set by itemStateChanged and moved by one by
    // Next/Back selection events.
    int _step = 0;

    String _date;
    
    // Buttons for the current service, rebuilt by each onServiceSelection and then laid out in
    // this order.
    LinkedList buttons;

    // Wires the event and time proxies to this panel, then selects every configured service once
    // so that each service proxy is created and cached before the user picks one; the last
    // onServiceSelection(null) leaves only the event button.
    public ScheduleWizard(OutputConduit smConduit, HashMap params)

    {
        super(smConduit);

        // Replaces the conduit before any proxy is requested, so every proxy request and method
        // call below goes through the adapter that wraps smConduit.
        _conduit = new CachedOutputConduitAdapter(smConduit, false);

        _eventId = (String) params.get("Event"); //$NON-NLS-1$

        _date = (String) params.get("Date"); //$NON-NLS-1$

        setPreferredSize(new java.awt.Dimension(860, 650));

        setMinimumSize(new java.awt.Dimension(860, 650));

        setLayout(new GridBagLayout());

        JPanel panel = new JPanel(new BorderLayout());

        // Row 0 keeps zero weights, so the button row stays at its preferred height, while row 1
        // gets weights further down and takes the extra space.
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridx = 0;

        gbc.gridy = 0;

        gbc.weightx = 0;

        gbc.weighty = 0;

        gbc.insets = new Insets(0, 0, 0, 0);

        gbc.fill = GridBagConstraints.BOTH;

        _controlPanel.setLayout(new GridBagLayout());

        // Paints a light-blue 2-pixel bar inset 5 pixels from each side; zero insets mean the
        // border takes no layout space.
        _controlPanel.setBorder(new Border()

        {

            public void paintBorder(Component c, Graphics g, int x, int y,
                    int w, int h)
            {
                g.setColor(new Color(148, 186, 222));

                g.fillRect(5, w / 2 - 1, w - 10, 2);
            }

            public Insets getBorderInsets(Component c)
            {
                return new Insets(0, 0, 0, 0);
            }

            public boolean isBorderOpaque()
            {
                return true;
            }
        });

        panel.add(_controlPanel);

        add(panel, gbc);

        JPanel holder = new JPanel(new BorderLayout());

        _stepPanel.setLayout(new BorderLayout());

        // Draws a gray 5-pixel frame 5 pixels inside the edge; the 15-pixel insets (5 margin, 5
        // frame, 5 gap) keep the step panel clear of it.
        holder.setBorder(new Border()

        {

            public void paintBorder(Component c, Graphics g, int x, int y,
                    int w, int h)
            {
                g.setColor(new Color(224, 224, 224));

                g.fillRect(x + 5, y + 5, w - 10, 5);

                g.fillRect(x + w - 10, y + 5, 5, h - 10);

                g.fillRect(x + 5, h - 10, w - 10, 5);

                g.fillRect(x + 5, y + 5, 5, h - 10);
            }

            public Insets getBorderInsets(Component c)
            {
                return new Insets(15, 15, 15, 15);
            }

            public boolean isBorderOpaque()
            {
                return true;
            }
        });

        holder.add(_stepPanel);

        gbc.gridy++;

        gbc.weightx = 3;

        gbc.weighty = 5;

        gbc.fill = GridBagConstraints.BOTH;

        add(holder, gbc);

        _eventSelectionPanel = _conduit
                .requestVisualProxy("clientui.schedule.EventSelectionPanel"); //$NON-NLS-1$

        // Forwards every message type from FIRST_MESSAGE to LAST_MESSAGE, plus busy and not-busy,
        // from the event panel to this panel's eventOccurred.
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            _eventSelectionPanel.registerForEvent(i, this);

        _eventSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);

        _eventSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

        // A selection on the event panel carries the chosen service key as its data, and that key
        // drives the rebuild of the step buttons.
        _eventSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION,
                new MVEventListener()

                {

                    public boolean eventOccurred(Object source, Object data,
                            int type)
                    {
                        onServiceSelection((String) data);

                        return true;
                    }
                });

        // When a "Date" parameter was passed, the time panel is requested with that date as its
        // initial argument.
        _timeSelectionPanel = params.containsKey("Date") ? _conduit //$NON-NLS-1$
                .requestVisualProxy("clientui.schedule.TimeSelectionPanel", //$NON-NLS-1$
                        params.get("Date")) : _conduit //$NON-NLS-1$
                .requestVisualProxy("clientui.schedule.TimeSelectionPanel"); //$NON-NLS-1$

        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            _timeSelectionPanel.registerForEvent(i, this);

        _timeSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);

        _timeSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

        // The event and time buttons keep indices 0 and 1 for the panel's whole life; both start
        // disabled until the final task queued by initialize enables the wizard.
        _eventButton = new StepButton(0,
                "Event", _eventSelectionPanel); //$NON-NLS-1$

        _eventButton.setEnabled(false);

        _timeButton = new StepButton(1,
                "Time", _timeSelectionPanel); //$NON-NLS-1$

        _timeButton.setEnabled(false);

        // get the maximum sizes of the control panels

        Dimension maxSize = new Dimension();

        // Each key under "ScheduleWizard" is treated as a service key; because _eventData is still
        // null here, each service proxy is created without event parameters.
        for (Enumeration keys = _core.getKeys("ScheduleWizard"); keys
                .hasMoreElements();) //$NON-NLS-1$

        {
            onServiceSelection((String) keys.nextElement());

            Dimension pref = _controlPanel.getPreferredSize();

            maxSize.width = maxSize.width < pref.width ? pref.width
                    : maxSize.width;

            maxSize.height = maxSize.height < pref.height ? pref.height
                    : maxSize.height;
        }

        // These fixed sizes are what the button row is laid out with.
        _controlPanel.setMinimumSize(new Dimension(560, 100));

        _controlPanel.setPreferredSize(new Dimension(860, 100));

        // get the maximun sizes of the step panels

        Dimension maxStepSize = new Dimension();

        // For every service, selects the event, time and first service step in turn, which
        // refreshes each proxy into the step panel before the whole panel is measured.
        for (Enumeration keys = _core.getKeys("ScheduleWizard"); keys
                .hasMoreElements();) //$NON-NLS-1$

        {
            onServiceSelection((String) keys.nextElement());

            _eventButton.setSelected(true);

            Dimension pref = getPreferredSize();

            maxStepSize.width = maxStepSize.width < pref.width ? pref.width
                    : maxStepSize.width;

            maxStepSize.height = maxStepSize.height < pref.height ? pref.height
                    : maxStepSize.height;

            _timeButton.setSelected(true);

            pref = getPreferredSize();

            maxStepSize.width = maxStepSize.width < pref.width ? pref.width
                    : maxStepSize.width;

            maxStepSize.height = maxStepSize.height < pref.height ? pref.height
                    : maxStepSize.height;

            if (_controlPanel.getComponentCount() > 2) {
                ((StepButton) _controlPanel.getComponent(2)).setSelected(true);

                pref = getPreferredSize();

                maxStepSize.width = maxStepSize.width < pref.width ? pref.width
                        : maxStepSize.width;

                maxStepSize.height = maxStepSize.height < pref.height ? pref.height
                        : maxStepSize.height;

            }
        }

        // With a null service only the event button is rebuilt, and _step goes back to 0.
        onServiceSelection(null); // hack to set the initial state of
        // controlPanel
    }
    
    // Runs only after MVPanel's handling accepts the event; a selection with data "Next" moves one
    // step forward and any other selection data moves one step back, and selecting the new button
    // swaps its panel in. Example: on the time step (1), "Next" gives _step 2, the first service
    // step.
    @Override
    public boolean eventOccurred(Object source, Object data, int type)
    {
        if (super.eventOccurred(source, data, type)) {

            if (type == MVEventListener.EVENT_SELECTION) {
                if (data.equals("Next"))
                    _step++;
                else
                    _step--;
                ((StepButton) _controlPanel.getComponent(_step))
                        .setSelected(true);
            }
            return true;
        }
        return false;
    }
    
    @Override
    public void initialize()

    {
        // The schedule lookup runs as a task posted to the conduit, and each Swing change it needs
        // is queued with invokeLater.
        _conduit.post(new Runnable()

        {

            public void run()

            {
                // first find event data

                try {
                    // For an existing event, walks the ListSchedule result and stops at the first
                    // entry whose scheduleId equals _eventId; for a new event the time panel is
                    // only refreshed with _date.
                    if (_eventId != null) {
                        for (ElementIterator iter = _conduit.callMethod(
                                "serviceManager", "ListSchedule") //$NON-NLS-1$ //$NON-NLS-2$
                                .iterator(); iter.hasNext();) {
                            _eventData = iter.next();

                            if (_eventData.getChild("scheduleId") //$NON-NLS-1$
                                    .stringValue().equals(_eventId)) {
                                // now that the event data has been found, find
                                // the event's service,

                                // select it's button, and tell it's panel to
                                // refresh itself

                                SwingUtilities.invokeLater(new Runnable()

                                {

                                    public void run()

                                    {
                                        // Runs queued on Swing, reading _eventData after the
                                        // search loop has stopped on the matching entry.
                                        String service = _eventData.getChild(
                                                "service").stringValue(); //$NON-NLS-1$

                                        // Recorded before the service is selected; synchronize
                                        // compares it with the chosen service to pick a reschedule
                                        // or an unschedule-and-schedule.
                                        _previousService = service;

                                        // if this is an enhanced service, we
                                        // have to use a compound key

                                        String key = "true".equalsIgnoreCase( //$NON-NLS-1$
                                                VisualProxy._core
                                                        .getValue("EnhancedServices." //$NON-NLS-1$
                                                                + service)) ? service
                                                + _eventData.getChild(
                                                        "parameters") //$NON-NLS-1$
                                                        .getChild(0)
                                                        .stringValue()
                                                : service;

                                        // The event panel gets the whole event element while the
                                        // time panel gets only its "schedule" child.
                                        _eventSelectionPanel
                                                .refresh(_eventData);

                                        _timeSelectionPanel
                                                .refresh(_eventData
                                                        .getChild("schedule")); //$NON-NLS-1$

                                        // Drops the proxy the constructor cached for this key, so
                                        // onServiceSelection requests a new one that is given this
                                        // event's parameters. Example: with EnhancedServices.A set
                                        // to "true" and first parameter "B", the key is "AB".
                                        _scheduledServices.remove(key);

                                        onServiceSelection(key);
                                    }
                                });

                                break;
                            }
                        }
                    } else
                        _timeSelectionPanel.refresh(_date);
                } catch (MethodException e) {
                }

                // Queued after the selection task above, so the wizard is enabled only after the
                // event's service is selected. This still runs if the lookup threw
                // MethodException or did not list the event: then no service was selected, and
                // the wizard is disabled, as a save without the event's data would fail.
                SwingUtilities.invokeLater(new Runnable()

                {

                    public void run()

                    {
                        // enable or disable all components
                        setEnabled(_eventId == null || _previousService != null);
                    }
                });
            }
        });
    }

    // Cascades the state to both fixed buttons, both fixed panels, the service step buttons at
    // index 2 and up, and every cached service proxy, including ones not shown now; each proxy
    // must be a JComponent for the casts.
    @Override
    public void setEnabled(boolean enabled)

    {
        super.setEnabled(enabled);

        _eventButton.setEnabled(enabled);

        _timeButton.setEnabled(enabled);

        ((JComponent) _eventSelectionPanel).setEnabled(enabled);

        ((JComponent) _timeSelectionPanel).setEnabled(enabled);

        for (int i = 2; i < _controlPanel.getComponentCount(); i++)

            _controlPanel.getComponent(i).setEnabled(enabled);

        for (Iterator iter = _scheduledServices.values().iterator(); iter
                .hasNext();)

            ((JComponent) iter.next()).setEnabled(enabled);
    }

    // Requires a selected service, since both the label lookup and the proxy lookup use
    // _currentService. The posted task merges the time panel's run data with the event panel's run
    // data under "description", then synchronizes the service proxy; the scheduling call is sent
    // only from the monitor's success callback.
    @Override
    public void synchronize(final SynchronizationListener listener)

    {
        final String desc = _labels.getString(_currentService); // read now,
        // _currentService may change before the posted task runs

        _conduit.post(new Runnable()

        {

            public void run()

            {
                final Element schedElem = ((ScheduledService) _timeSelectionPanel)
                        .getRunData();

                schedElem.addChild("description", //$NON-NLS-1$

                ((ScheduledService) _eventSelectionPanel).getRunData());

                VisualProxy proxy = (VisualProxy) _scheduledServices
                        .get(_currentService);

                SynchronizationMonitor monitor = new SynchronizationMonitor(
                        ScheduleWizard.this, listener,
                        _labels.getString("ApplyingScheduleChanges") //$NON-NLS-1$
                                + desc,
                        _labels.getString("FinishedApplyingScheduleChanges") //$NON-NLS-1$
                                + desc,
                        _labels.getString("ErrorApplyingScheduleChanges") //$NON-NLS-1$
                                + desc)

                {
                    // Failure is reported the normal way; the success override below is where the
                    // scheduling call is made.
                    @Override
                    public void synchronizationFailed(VisualProxy src)

                    {
                        super.synchronizationFailed(src);
                    }

                    @Override
                    public void synchronizationSucceeded(VisualProxy src)

                    {
                        // incrementCalls and finalCall wrap the scheduling call, which is given
                        // this monitor as its last argument.
                        incrementCalls();

                        // Three cases: a new event gets ScheduleService; an edited event whose
                        // resolved service name is unchanged gets RescheduleService with its id;
                        // an edited event whose service changed is first unscheduled under the old
                        // service and then scheduled under the new one.
                        if (_eventId != null) {
                            // The service name sent to the server is the resource value
                            // "ScheduleWizard.<key>.service", not the key itself, so enhanced
                            // services with compound keys map back to their base service here.
                            if (!_previousService.equals(VisualProxy._core
                                    .getValue("ScheduleWizard." //$NON-NLS-1$
                                            + _currentService
                                            + ".service"))) { //$NON-NLS-1$
                                try {
                                    // Unschedule runs first and without this monitor, so a
                                    // MethodException from it skips the ScheduleService call and
                                    // reports failure.
                                    _conduit.callMethod("serviceManager", //$NON-NLS-1$
                                            "UnscheduleService", //$NON-NLS-1$
                                            new ListElem()
                                                    .add(_previousService)
                                                    .add(
                                                            new NumberElem(
                                                                    new Integer(
                                                                            _eventId))));

                                    _conduit.callMethod("serviceManager", //$NON-NLS-1$
                                            "ScheduleService", //$NON-NLS-1$
                                            new ListElem()
                                                    .add(
                                                            VisualProxy._core
                                                                    .getValue("ScheduleWizard." //$NON-NLS-1$
                                                                            + _currentService
                                                                            + ".service")) //$NON-NLS-1$
                                                    .add(schedElem)
                                                    .add(
                                                            ((ScheduledService) _scheduledServices
                                                                    .get(_currentService))
                                                                    .getRunData()),
                                            this);
                                } catch (MethodException e) {
                                    synchronizationFailed(src);
                                }
                            } else {
                                // The event id is sent as a NumberElem, so it is placed before the
                                // schedule and run data in the argument list.
                                _conduit
                                        .callMethod(
                                                "serviceManager", //$NON-NLS-1$
                                                "RescheduleService", //$NON-NLS-1$
                                                new ListElem()
                                                        .add(
                                                                VisualProxy._core
                                                                        .getValue("ScheduleWizard." //$NON-NLS-1$
                                                                                + _currentService
                                                                                + ".service")) //$NON-NLS-1$
                                                        .add(
                                                                new NumberElem(
                                                                        new Integer(
                                                                                _eventId)))
                                                        .add(schedElem)
                                                        .add(
                                                                ((ScheduledService) _scheduledServices
                                                                        .get(_currentService))
                                                                        .getRunData()),
                                                this);
                            }
                        } else {
                            _conduit.callMethod("serviceManager", //$NON-NLS-1$
                                    "ScheduleService", //$NON-NLS-1$
                                    new ListElem()
                                            .add(
                                                    VisualProxy._core
                                                            .getValue("ScheduleWizard." //$NON-NLS-1$
                                                                    + _currentService
                                                                    + ".service")) //$NON-NLS-1$
                                            .add(schedElem)
                                            .add(
                                                    ((ScheduledService) _scheduledServices
                                                            .get(_currentService))
                                                            .getRunData()),
                                    this);
                        }

                        finalCall();
                    }
                };

                proxy.synchronize(monitor);

            }
        });
    }

    // Sums up completion by reading each button's "Complete" property and reports it with the
    // allowed navigation as EVENT_COMPLETE or EVENT_INCOMPLETE to eventOccurred, which passes it
    // to MVPanel.
    protected void broadcastEvent()

    {
        boolean allChildrenComplete = true;
        
        boolean firstComplete = false;
        
        boolean secondComplete = false;

        // The loop stops at the first incomplete button, so firstComplete and secondComplete can
        // be set only when every button before them is complete too. Example: buttons 0 to 3
        // complete and 4 incomplete sets both flags and leaves allChildrenComplete false.
        for (int i = 0; i < _controlPanel.getComponentCount()
                && allChildrenComplete; i++) {
            allChildrenComplete &= ((StepButton) _controlPanel.getComponent(i))
                    .getClientProperty("Complete") != null; //$NON-NLS-1$

            if (((StepButton) _controlPanel.getComponent(i))
                    .getClientProperty("Complete") != null && i == 2)//$NON-NLS-1$
                firstComplete = true;
            
            if (((StepButton) _controlPanel.getComponent(i))
                    .getClientProperty("Complete") != null && i == 3)//$NON-NLS-1$
                secondComplete = true;            
                       

        }

        // When the last button is disabled, Next is offered only up to the step before it.
        // Example: with 5 buttons at step 3, an enabled last button gives "BackNext" (3 < 4); a
        // disabled one gives "Back" (3 < 3 fails).
        if (_controlPanel.getComponentCount() > 0
                && _controlPanel.getComponent(_controlPanel.getComponentCount() - 1)
                        .isEnabled())
        {
        	
        	// For the "FileDownload" service, being on step 4 with steps 2 and 3 complete counts
        	// as complete even when step 4 is not.
        	if(_step == 4 && firstComplete && secondComplete && _currentService.equalsIgnoreCase("FileDownload"))
        		allChildrenComplete = true;
        	
            // The data string is "Back", "Next", "BackNext", or empty when the wizard has only one
            // button.
            eventOccurred(this, new String(
                    (_step > 0 ? "Back" : "") + //$NON-NLS-1$ //$NON-NLS-2$
                            (_step < _controlPanel.getComponentCount() - 1 ? "Next"
                                    : "")), //$NON-NLS-1$ //$NON-NLS-2$
                    (allChildrenComplete ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
        }

        else
            eventOccurred(this, new String(
                    (_step > 0 ? "Back" : "") + //$NON-NLS-1$ //$NON-NLS-2$
                            (_step < _controlPanel.getComponentCount() - 2 ? "Next"
                                    : "")), //$NON-NLS-1$ //$NON-NLS-2$
                    (allChildrenComplete ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));

    }

    // Rebuilds the button row for serviceName, or for null shows only the event button. The old
    // service step buttons are shut down first so they stop reacting to their proxy; the event and
    // time buttons are kept and reused.
    protected void onServiceSelection(String serviceName)

    {
        _currentService = serviceName;

        for (int i = 2; i < _controlPanel.getComponentCount(); i++)

            ((StepButton) _controlPanel.getComponent(i)).shutDown();

        _controlPanel.removeAll();

        buttons = new LinkedList();

        ButtonGroup bg = new ButtonGroup();

        bg.add(_eventButton);

        buttons.add(_eventButton);

        if (_currentService != null) {
            bg.add(_timeButton);

            buttons.add(_timeButton);

            try {
                // The proxy is made only once per key: with event data present it also gets the
                // event's "parameters", and every message plus busy events are forwarded to this
                // panel.
                if (!_scheduledServices.containsKey(_currentService)) {
                    VisualProxy panel = _eventData == null ? _conduit
                            .requestVisualProxy(VisualProxy._core
                                    .getValue("ScheduleWizard." //$NON-NLS-1$
                                            + _currentService + ".proxy")) : //$NON-NLS-1$
                            _conduit.requestVisualProxy(VisualProxy._core
                                    .getValue("ScheduleWizard." //$NON-NLS-1$
                                            + _currentService + ".proxy"), //$NON-NLS-1$
                                    _eventData.getChild("parameters")); //$NON-NLS-1$

                    for (int j = MVEventListener.FIRST_MESSAGE; j <= MVEventListener.LAST_MESSAGE; j++)
                        panel.registerForEvent(j, this);

                    panel.registerForEvent(MVEventListener.EVENT_BUSY, this);

                    panel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

                    _scheduledServices.put(_currentService, panel);
                }

                VisualProxy panel = (VisualProxy) _scheduledServices
                        .get(_currentService);

                // Each key under "ScheduleWizard.<service>.steps" is a step id and becomes one
                // button, numbered from index 2 in enumeration order so that index matches
                // position.
                Enumeration enumer = VisualProxy._core
                        .getKeys("ScheduleWizard." + _currentService + ".steps"); //$NON-NLS-1$ //$NON-NLS-2$

                StepButton button;

                for (int i = 2; enumer.hasMoreElements(); i++) {
                    String id = (String) enumer.nextElement();

                    // The step's display key is its ".name" sub-key when that exists; otherwise it
                    // is the value of the step key itself.
                    try {
                        button = new StepButton(i, VisualProxy._core
                                .getValue("ScheduleWizard." + _currentService //$NON-NLS-1$
                                        + ".steps." + id + ".name"), panel, id); //$NON-NLS-1$ //$NON-NLS-2$
                    } catch (MissingResourceException e) {
                        button = new StepButton(i, VisualProxy._core
                                .getValue("ScheduleWizard." + _currentService //$NON-NLS-1$
                                        + ".steps." + id), panel, id); //$NON-NLS-1$
                    }

                    // When a ".dependentStep" key exists, the button records it and starts
                    // disabled for a new event, to be enabled when a completion for that step
                    // arrives; when editing it starts enabled, and with no such key setEnabled is
                    // never called.
                    try {
                        // now check to see if this button is dependent on
                        // another button

                        button.putClientProperty(
                                "Dependent", VisualProxy._core //$NON-NLS-1$
                                        .getValue("ScheduleWizard." //$NON-NLS-1$
                                                + _currentService + ".steps." + id + ".dependentStep")); //$NON-NLS-1$ //$NON-NLS-2$

                        button.setEnabled(_eventId != null); // disabled for a
                        // new event until the dependent step is completed
                    } catch (MissingResourceException e) {
                    } // ignore, means there is no dependent step to worry
                    // about

                    bg.add(button);

                    buttons.add(button);
                }

                panel.refresh(); // ensures that proper notifications are
                // broadcasted
            } catch (MissingResourceException e) {
            } // no steps defined, nothing else to do
        }

        // repositioning and preferredSize

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridy = 0;

        gbc.weightx = 1;

        gbc.gridwidth = 1;

        gbc.fill = GridBagConstraints.VERTICAL;

        Iterator buttonList = buttons.iterator();

        // One row with one equal-width cell per button.
        _controlPanel.setLayout(new GridLayout(1, buttons.size()));

        for (int buttonCounter = 0; buttonCounter < buttons.size(); buttonCounter++)
        {

            StepButton currentButton = (StepButton) buttonList.next();

            // Fixes each button's preferred size at its current value before it is added.
            currentButton.setPreferredSize(currentButton.getPreferredSize());

            _controlPanel.add(currentButton);
        }
        _controlPanel.revalidate();

        _controlPanel.repaint();

        // Every rebuild starts again at the event step.
        _step = 0;

        ((StepButton) _controlPanel.getComponent(_step)).setSelected(true);
    }

    
    // Toggle button for one step: the top row is its NameLabel and the bottom row holds two
    // description lines. It listens to its proxy for completion, and several service steps share
    // one proxy, told apart by _param.
    class StepButton extends JToggleButton implements MVEventListener,
            ItemListener

    {

        int _index;

        VisualProxy _proxy;

        /**
         * Step id for service steps, null for the event and time buttons; proxy events for this
         * step carry info that starts with it.
         */
        String _param;

        NameLabel _name;

        /**
         * Line one starts as the "(NotCompleted)" label and later shows the first line of a
         * completion message; line two shows its second line.
         */
        JLabel _description1 = new JLabel(
                "(" + VisualProxy._labels.getString("NotCompleted") + ")"), //$NON-NLS-1$ //$NON-NLS-2$
                _description2 = new JLabel("");  //$NON-NLS-1$

        boolean _enabled;

        JPanel descriptionPanel;

        /**
         * Captured before any background change; the deselected state and the hidden check mark
         * both paint with it.
         */
        Color _unselectedBackground;

        /**
         * _completed turns the check mark green; _selectedButtonState picks the selected gray for
         * the check mark when the step is not complete.
         */
        boolean _completed, _selectedButtonState;

        protected StepButton(int buttonIndex, String name, VisualProxy proxy,
                String param)

        {
            _index = buttonIndex;

            _proxy = proxy;

            _param = param;

            setLayout(new GridLayout(2, 1));

            _unselectedBackground = getBackground();

            setBackground(super.getBackground());

            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            setFocusPainted(false);

            _name = new NameLabel();

            _name.setString(name);
            _name.setIndex(_index);
            _name.repaint();
            _name.revalidate();

            add(_name);

            descriptionPanel = new JPanel(new GridLayout(2, 1));

            descriptionPanel.add(_description1);

            descriptionPanel.add(_description2);

            add(descriptionPanel);

            addItemListener(this);

            // These registrations stay until shutDown removes them.
            _proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);

            _proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        }

        protected StepButton(int buttonIndex, String name, VisualProxy proxy)

        {
            this(buttonIndex, name, proxy, null);
        }

        /**
         * Ignores events for other steps, enables any button whose "Dependent" id prefixes the
         * info, strips this step's id, and then shows the message lines. Example: with _param
         * "p1", info "p1 Ready\nTray" becomes "Ready\nTray", so line one shows "Ready" and line
         * two "Tray".
         */
        public boolean eventOccurred(Object source, Object data, int type)

        {
            String info = (String) data;

            if (!(source != this && _param == null || info.startsWith(_param)))
                return true;

            for (int i = 0; i < _controlPanel.getComponentCount(); i++) {
                try {
                    // Buttons without a "Dependent" property give null to startsWith, and the
                    // NullPointerException that follows is caught and skipped.
                    if (data != null
                            && info
                                    .startsWith((String) ((StepButton) _controlPanel
                                            .getComponent(i))
                                            .getClientProperty("Dependent"))) //$NON-NLS-1$
                        ((StepButton) _controlPanel.getComponent(i))
                                .setEnabled(true);
                } // null pointer means that this button has no dependent step,
                // so ignore it
                catch (NullPointerException e) {
                }
            }

            // Removes the step id and the single character after it.
            data = _param == null ? info : info.substring(_param.length() + 1); // remove the parameter
            // from the info so that the strings	can be compared

            StringTokenizer tokenizer = new StringTokenizer((String) data,
                    "\n"); //$NON-NLS-1$

            // A complete event must carry at least one line after the id, since nextToken throws
            // when none remains.
            if (type == MVEventListener.EVENT_COMPLETE)

            {
                String description = tokenizer.nextToken();

                _description1.setText(description);
                _completed = true;
                _name.repaint();
            } else {
                _description1
                        .setText(VisualProxy._labels.getString("NotCompleted")); //$NON-NLS-1$
                _completed = false;
                _name.repaint();
            }

            if (tokenizer.hasMoreTokens())
                _description2
                        .setText(type == MVEventListener.EVENT_COMPLETE ? tokenizer
                                .nextToken()
                                : ""); //$NON-NLS-1$
            else
                _description2.setText(""); //$NON-NLS-1$

            // A Boolean marks completion and null removes the property; broadcastEvent checks for
            // its presence.
            putClientProperty("Complete", //$NON-NLS-1$
                    type == MVEventListener.EVENT_COMPLETE ? new Boolean(
                            true)
                            : null);

            broadcastEvent();

            return true;
        }

        /**
         * Keeps the width at least 200 pixels. Example: 150 becomes 200, 240 stays.
         */
        @Override
        public Dimension getMinimumSize()

        {
            Dimension size = super.getMinimumSize();

            size.width = size.width < 200 ? 200 : size.width;

            return size;
        }

        /**
         * Selection shows this step: its index becomes _step, the step panel is emptied and
         * refilled with this proxy (refreshed with the step id for service steps), and
         * broadcastEvent then updates navigation.
         */
        public void itemStateChanged(ItemEvent ie)

        {
            switch (ie.getStateChange()) {
            case ItemEvent.DESELECTED:
                _selectedButtonState = false;
                setBackground(_unselectedBackground);
                repaint();
                descriptionPanel.setBackground(_unselectedBackground);
                _name.setEnable(false);
                _name.repaint();
                break;

            case ItemEvent.SELECTED:
                // The same gray as the selected check mark color, so an incomplete step's mark
                // does not show on the selected button.
                setBackground(new Color(224, 224, 224));

                descriptionPanel.setBackground(new Color(224, 224, 224));

                repaint();
                _name.setEnable(true);
                _name.repaint();

                _step = _index;

                _stepPanel.removeAll();

                if (_param != null)
                    _proxy.refresh(_param);
                else
                    _proxy.refresh();

                _stepPanel.add((JComponent) _proxy);

                ((JComponent) _proxy).requestDefaultFocus();

                _stepPanel.revalidate();

                _stepPanel.repaint();
                
                _selectedButtonState = true;

                broadcastEvent();

                break;
            }
        }

        /**
         * Besides the button, disables its child rows and clears the name label's flag, so the
         * step number draws as a hollow white circle.
         */
        @Override
        public void setEnabled(boolean enabled)

        {
            _enabled = enabled;

            super.setEnabled(enabled);

            for (int i = 0; i < getComponentCount(); i++)

                getComponent(i).setEnabled(enabled);

            _name.setEnable(enabled);
            _name.repaint();
            _name.revalidate();
        }

        @Override
        public void paintComponent(Graphics g)

        {
            super.paintComponent(g);

            int width = (int) getBounds().getWidth();

            // Paints the same light-blue 2-pixel bar as the button row border, across the full
            // width.
            g.setColor(new Color(148, 186, 222));

            g.fillRect(0, width / 2 - 1, width, 2);
        }

        /**
         * Called on buttons being discarded so they stop updating labels and calling
         * broadcastEvent once the row is rebuilt.
         */
        protected void shutDown()

        {
            _proxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);

            _proxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        }

        /**
         * Paints the step number in a circle, the localized step name and a check mark; the text
         * given to setString is used as a label key, not as shown text.
         */
        class NameLabel extends JLabel

        {

            String _text;

            int _ind;

            boolean _enable;

            NameLabel()

            {
                setBorder(new Border()

                {

                    public void paintBorder(Component c, Graphics g, int x,
                            int y, int w, int h)
                    {
                        g.setColor(new Color(148, 186, 222));

                        g.fillRect(x, h - 3, w, 2);
                    }

                    public Insets getBorderInsets(Component c)
                    {
                        return new Insets(0, 0, 0, 0);
                    }

                    public boolean isBorderOpaque()
                    {
                        return true;
                    }
                });
            }

            @Override
            public void paintComponent(Graphics g)

            {

                super.paintComponent(g);

                Graphics2D g2 = (Graphics2D) g;

                g2
                        .setRenderingHint(
                                RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);

                // Enabled: a black 23-pixel disc with a 19-pixel light-blue disc inset 2 pixels.
                // Otherwise only a white 23-pixel outline is drawn.
                if (_enable) {
                    g2.setPaint(Color.black);

                    g2.fill(new Ellipse2D.Double(8, 17, 23, 23));

                    Ellipse2D.Double e = new Ellipse2D.Double(10, 19, 19, 19);

                    g2.setPaint(new Color(166, 186, 252));

                    g2.fill(e);
                } else {
                    g2.setPaint(Color.white);

                    g2.draw(new Ellipse2D.Double(8, 17, 23, 23));
                }

                // small number in black fill

                g2.setPaint(_enable ? Color.black : Color.white);

                g2.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 14)); //$NON-NLS-1$

                // Draws the one-based number from setIndex, so the button at index 2 shows "3".
                g2.drawString(new Integer(_ind).toString(), 15, 34);

                // name

                g2.drawString(VisualProxy._labels.getString(_text), 40, 35);

                // The mark is green once complete; otherwise it takes the button's current
                // background color so it does not show.
                if (_completed)

                    g2.setColor(Color.green);
                
                else if(_selectedButtonState)
                
                	g2.setColor(new Color(224, 224, 224));

                else

                    g2.setColor(_unselectedBackground); // hide the check mark

                g2.drawLine(185, 30, 195, 35);

                g2.drawLine(195, 35, 205, 20);

            }

            void setString(String str)

            {
                _text = str;
            }

            String getString()

            {
                return _text;
            }

            void setIndex(int ind)

            {
                // Stores the index plus one for display: index 0 shows 1.
                _ind = ind + 1;
            }

            int getIndex()

            {
                return _ind;
            }

            /**
             * Only sets the painting flag, apart from Component.setEnabled; callers repaint
             * afterwards.
             */
            void setEnable(boolean enable)

            {
                _enable = enable;
            }
        }
    }
}
