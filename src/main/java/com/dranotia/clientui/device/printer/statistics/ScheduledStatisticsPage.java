/*
 * Hosts a printer selection panel, requested from the conduit as a visual proxy, as one page of a
 * scheduled statistics collection. The constructor passes a "Capability" entry and any saved
 * "InitialData" to the panel, then subscribes a prefixing listener for COMPLETE and INCOMPLETE
 * events and this page for the other event ids. getRunData wraps the panel's run data in a
 * two-item list headed "Collect". synchronize runs in a task posted to the conduit. When the
 * selection is an explicit device list, that task hands the devices to a
 * DiscoveryProfileComparator and then reports success or failure to the listener.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JComponent;

public class ScheduledStatisticsPage extends MVPanel implements ScheduledService {

    VisualProxy _printerSelectionPanel;

    public ScheduledStatisticsPage(final OutputConduit conduit)
    {
        this(conduit, null);
    }

    public ScheduledStatisticsPage(final OutputConduit conduit,
                                   final ListElem serviceData)
    {
        super(conduit);

        setLayout(new BorderLayout());

        // Create the printer selection panel.
        HashMap configData = new HashMap(2);
        configData.put("Capability", "true\n");
        if (serviceData != null)
        {
            // Index 1 holds the map, matching the list shape getRunData builds, so saved run data
            // round-trips.
            MapElem data = (MapElem)serviceData.getChild(1);
            if (data != null) configData.put("InitialData", data);
        }
        _printerSelectionPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", configData);

        MVEventListener printerListener = new MVEventListener() {
            public boolean eventOccurred(Object target, Object data, int id) {
                // Prefixes the event data with "PrinterSelection:" so receivers know its source.
                return broadcastEvent("PrinterSelection:" + data, id);
            }
        };

        // Forward the complete and incomplete events.
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, printerListener);
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, printerListener);

        // Handle the remaining events on this page.
        for (int index = MVEventListener.FIRST_MESSAGE; index <= MVEventListener.LAST_MESSAGE; index++)
        {
            // This page handles every id from FIRST_MESSAGE to LAST_MESSAGE, plus BUSY and NOTBUSY
            // below.
            _printerSelectionPanel.registerForEvent(index, this);
        }
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
    }

    public Element getRunData()
    {
        // The cast requires the proxy to be a PrinterSelectionPanel.
        MapElem data = (MapElem)((PrinterSelectionPanel)_printerSelectionPanel).getRunData();

        // Return the printer selection data at index 1 of a list.
        return new ListElem().add("Collect")
                             .add(data);
    }


    public void refresh()
    {
        _printerSelectionPanel.refresh();
    }

    public void refresh(Object context)
    {
        removeAll();
        // Makes the proxy this page's only child; revalidate and repaint apply the change.
        add((JComponent)_printerSelectionPanel);
        revalidate();
        repaint();
    }

    // MVPanel Interface
    // Enable/Disable the entire page.
    public void setEnabled(boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        ((JComponent)_printerSelectionPanel).setEnabled(isEnabled);
    }

    public void synchronize(final SynchronizationListener listener)
    {
        // Returns at once; the outer task only posts the inner one, so the listener is always
        // called later, not during this call.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                _conduit.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // For an explicit device list, pass the devices to the discovery profile comparator.
                            Element printerProfile = getRunData().getChild(1).getChild("printerSelection");
                            // Other selection types skip the comparator and go straight to
                            // success.
                            if (printerProfile.getChild("typeName").stringValue().equals("deviceIdList"))
                            {
                                DiscoveryProfileComparator comparator = new DiscoveryProfileComparator(_conduit);
                                comparator.addDevicesOutsideProfile(printerProfile.getChild("typeData"));
                            }
                            listener.synchronizationSucceeded(ScheduledStatisticsPage.this);
                        }
                        catch (OutputConduitException ex)
                        {
                            // Only OutputConduitException is turned into a failure report.
                            listener.synchronizationFailed(ScheduledStatisticsPage.this);
                        }
                    }
                });
            }
        });
    }

    protected boolean broadcastEvent(final String data, final int id)
    {
        return eventOccurred(this, data, id);
    }

}
