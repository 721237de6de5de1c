/*
 * Hosts an email settings panel, requested from the conduit as a visual proxy, as one page of a
 * scheduled service, and passes that panel's state and events up to whoever listens to this page.
 * The constructor hands any saved service data to the panel as "InitialData" and subscribes both a
 * prefixing listener and this page to the panel's events. getRunData repackages the panel's run
 * data as a two-item list headed "Email". synchronize only validates the panel and reports the
 * result; the settings themselves leave through getRunData.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComponent;

public class ScheduledEmailStatisticsPage extends MVPanel implements ScheduledService {

    VisualProxy _emailSettingsPanel;

    public ScheduledEmailStatisticsPage(final OutputConduit conduit)
    {
        this(conduit, null);
    }

    public ScheduledEmailStatisticsPage(final OutputConduit conduit,
                                        final ListElem serviceData)
    {
        super(conduit);

        setLayout(new BorderLayout());
        // Create the email settings panel.
        HashMap configData = new HashMap(1);
        if (serviceData != null)
        {
            // Index 1 holds the map, the same shape getRunData returns, so run data saved earlier
            // can be passed straight back in here.
            MapElem data = (MapElem)serviceData.getChild(1);
            if (data != null) configData.put("InitialData", data);
        }

        _emailSettingsPanel = _conduit.requestVisualProxy("clientui.device.printer.statistics.EmailSettings",
                                                          configData);

        MVEventListener contentListener = new MVEventListener() {
            public boolean eventOccurred(Object target, Object data, int id) {
                // Prefixes the panel's event data with "EmailSettings:" so receivers can tell
                // which sub-panel raised COMPLETE or INCOMPLETE.
                return broadcastEvent("EmailSettings:" + data, id);
            }
        };

        // Forward the complete and incomplete events.
        _emailSettingsPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, contentListener);
        _emailSettingsPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, contentListener);

        // Handle the remaining events on this page.
        for (int index = MVEventListener.FIRST_MESSAGE; index <= MVEventListener.LAST_MESSAGE; index++)
        {
            // Every id from FIRST_MESSAGE to LAST_MESSAGE is handled by this page itself; BUSY and
            // NOTBUSY are registered separately below.
            _emailSettingsPanel.registerForEvent(index, this);
        }
        _emailSettingsPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _emailSettingsPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
    }

    public Element getRunData()
    {
        // Copy the email settings data into a new map and return it
        // at index 1 of a ListElem.
        MapElem allData = new MapElem();
        Element data = ((ScheduledService)_emailSettingsPanel).getRunData();
        // For EmailSettings this copies its single "emailConfig" child into the new map.
        for(Enumeration enuE = data.getChildNames(); enuE.hasMoreElements();)
        {
            String key = (String)enuE.nextElement();
            allData.addChild(key, data.getChild(key));
        }

        return new ListElem().add("Email")
                             .add(allData);
    }

    public void refresh()
    {
        _emailSettingsPanel.refresh();
    }

    public void refresh(Object context)
    {
        removeAll();
        // The proxy becomes this page's only child; revalidate and repaint are needed for the
        // layout change to show.
        add((JComponent)_emailSettingsPanel);
        revalidate();
        repaint();
    }

    // MVPanel Interface
    // Enable/Disable the entire page.
    public void setEnabled(boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        ((JComponent)_emailSettingsPanel).setEnabled(isEnabled);
    }

    public void synchronize(final SynchronizationListener listener)
    {
        // Runs synchronously, so the listener is called before this method returns; on failure
        // hasValidData also queues an error dialog.
        if (((EmailSettings)_emailSettingsPanel).hasValidData())
        {
            listener.synchronizationSucceeded(this);
        }
        else
        {
            listener.synchronizationFailed(this);
        }
    }

    protected boolean broadcastEvent(final String data, final int id)
    {
        return eventOccurred(this, data, id);
    }

}
