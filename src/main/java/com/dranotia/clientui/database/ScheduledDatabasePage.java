package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * ScheduledDatabasePage manages the selection of an underlying database for
 * ScheduledService.
 * 
 */
abstract class ScheduledDatabasePage extends MVPanel implements ScheduledService {

    /**
     * Used to configure the database panel for this service.
     */
    VisualProxy _databasePanel;

    /**
     * Used to choose the capable printers for this service.
     */
    VisualProxy _printerSelectionPanel;

    /**
     * The service being configured.
     */
    String _service = "";

    /**
     * Creates a database page using the specified service.
     * 
     * @param conduit
     *            The output conduit.
     * @param service
     *            The service being configured.
     * @param capability
     *            The capability string for the printer selection panel.
     */
    protected ScheduledDatabasePage(OutputConduit conduit, String service, String capability) {
        // A null initialData selects the constructor paths that request the panels without preset
        // data.
        this(conduit, service, capability, null);
    }

    /**
     * Creates a database page using the specified service.
     * 
     * @param conduit
     *            The output conduit.
     * @param service
     *            The service being configured.
     * @param capability
     *            The capability string for the printer selection panel.
     * @param initialData
     *            The initial data value to use.
     */
    protected ScheduledDatabasePage(OutputConduit conduit, String service, String capability, MapElem initialData) {
        super(conduit);
        _service = service;
        setLayout(new BorderLayout());

        // Request the visual proxy for the database panel
        if (initialData != null) {
            // With preset data the database panel gets a map of InitialData and Service. Without
            // it, the panel gets the bare service name.
            HashMap params = new HashMap();
            params.put("InitialData", initialData);
            params.put("Service", service);
            _databasePanel = _conduit.requestVisualProxy("clientui.database.DatabasePanel", params);
        } else {
            _databasePanel = _conduit.requestVisualProxy("clientui.database.DatabasePanel", service);
        }
        MVEventListener databaseDelegator = new MVEventListener() {
            public boolean eventOccurred(Object source, Object event, int reason) {
                // Prefixes the event so listeners can tell the panels apart. Example: event "X" is
                // rebroadcast as "Database:X".
                return broadcastEvent("Database:" + event, reason);
            }
        };
        // Events 9 and 10 are forwarded with a prefix, 4-8, 11 and 12 directly
        _databasePanel.registerForEvent(MVEventListener.EVENT_COMPLETE, databaseDelegator);
        _databasePanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, databaseDelegator);

        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
            _databasePanel.registerForEvent(i, this);
        }
        _databasePanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _databasePanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

        // Register the printer selection panel
        HashMap params = new HashMap(2);
        params.put("Capability", capability);
        if (_service.equals("JobAccountingFromDisk")) {
            // new Boolean("no") is false, because only "true" in any case parses as true. Only
            // JobAccountingFromDisk gets this parameter.
            params.put("FolderSelection", new Boolean("no"));
        }
        if (initialData != null) {
            params.put("InitialData", initialData);
        }
        _printerSelectionPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", params);
        MVEventListener printerDelegator = new MVEventListener() {
            public boolean eventOccurred(Object source, Object event, int reason) {
                // Example: event "X" from the printer panel is rebroadcast as
                // "PrinterSelection:X".
                return broadcastEvent("PrinterSelection:" + event, reason);
            }
        };
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, printerDelegator);
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, printerDelegator);

        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
            _printerSelectionPanel.registerForEvent(i, this);
        }
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
    }

    /**
     * @see com.dranotia.clientui.schedule.ScheduledService#getRunData()
     */
    public Element getRunData() {
        MapElem element = new MapElem();

        // Database panel children are added first, then the printer selection panel's. Callers
        // read printerSelection from this merged map.
        Element data = ((ScheduledService) _databasePanel).getRunData();
        for (Enumeration it = data.getChildNames(); it.hasMoreElements();) {
            String key = (String) it.nextElement();
            element.addChild(key, data.getChild(key));
        }

        data = ((ScheduledService) _printerSelectionPanel).getRunData();
        for (Enumeration it = data.getChildNames(); it.hasMoreElements();) {
            String key = (String) it.nextElement();
            element.addChild(key, data.getChild(key));
        }

        return element;
    }

    /**
     * Refreshes the component with state data provided by the server.
     */
    public void refresh() {
        _databasePanel.refresh("");
        _printerSelectionPanel.refresh();
    }

    /**
     * Shows the database panel for the "Database" card, otherwise the printer
     * selection panel.
     */
    public void refresh(Object cardName) {
        // Only one panel is shown at a time. Any card name other than "Database" shows printer
        // selection. A null cardName throws.
        removeAll();
        if (cardName.equals("Database")) {
            add((JComponent) _databasePanel);
        } else {
            add((JComponent) _printerSelectionPanel);
        }
        revalidate();
        repaint();
    }

    /**
     * Enables or disables the component and its children.
     * 
     * @param isEnabled
     *            Whether the component is enabled.
     */
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        ((JComponent) _databasePanel).setEnabled(isEnabled);
        ((JComponent) _printerSelectionPanel).setEnabled(isEnabled);
    }

    /**
     * Called by the framework to initiate synchronization.
     * 
     * @param listener
     *            The interested party for the synchronization callbacks.
     */
    public void synchronize(final SynchronizationListener listener) {
        // The database panel synchronizes first. The listener hears success only after the posted
        // device check has also finished.
        _databasePanel.synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy component) {
                listener.synchronizationFailed(component);
            }

            public void synchronizationSucceeded(final VisualProxy component) {
                _conduit.post(new Runnable() {
                    public void run() {
                        try {
                            Element printers = getRunData().getChild("printerSelection");
                            // Only deviceIdList selections are checked. Devices outside the
                            // discovery profile are added before success is reported, and a
                            // conduit failure reports failure instead.
                            if (printers.getChild("typeName").stringValue().equals("deviceIdList")) {
                                new DiscoveryProfileComparator(_conduit).addDevicesOutsideProfile(printers
                                        .getChild("typeData"));
                            }
                            listener.synchronizationSucceeded(component);
                        } catch (OutputConduitException e) {
                            listener.synchronizationFailed(component);
                        }
                    }
                });
            }
        });
    }

    /**
     * broadcastEvent sends events to interested parties.
     * 
     * @param eventType
     *            The type of event being sent.
     * @param reason
     *            The reason for sending the event.
     */
    protected boolean broadcastEvent(String eventType, int reason) {
        return eventOccurred(this, eventType, reason);
    }
}
