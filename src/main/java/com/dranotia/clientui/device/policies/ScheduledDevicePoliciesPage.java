/*
 * Combines two remote visual proxies into one scheduled "ApplyPolicy" task: a device-policies
 * panel and a device-selection panel. A selection event from the policies panel carries a device
 * type. For each new type the page requests a selection panel and caches it, and only the panel
 * for the first type seen receives the initial data. Events from child panels are re-broadcast
 * with a "DevicePolicies:" or "DeviceSelection:" prefix through this page's own eventOccurred.
 * _type, _deviceSelectionPanel and the per-type map form the shared state that getRunData, refresh
 * and setEnabled read to find the panel that is current.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;

public class ScheduledDevicePoliciesPage
extends MVPanel
implements ScheduledService, MVEventListener
{
    /**
     * Supplies the policy part of the run data, and its EVENT_SELECTION events set _type.
     */
    VisualProxy                 _applyPoliciesPanel;
    /**
     * The selection panel in use; it starts as the default panel and is replaced by a per-type
     * panel on each selection.
     */
    VisualProxy                 _deviceSelectionPanel;
    /**
     * Keeps the first selection panel so shutDown still reaches it after _deviceSelectionPanel has
     * been replaced, because it is never stored in the map.
     */
    private VisualProxy         _defaultSelectionPanel;
    /**
     * Maps a device type string to its selection proxy; entries are added only in eventOccurred
     * and only for non-null types.
     */
    HashMap                     _deviceDependentProxies = new HashMap(2);
    /**
     * Null until the first selection event with a type.
     */
    String                      _type;
    /**
     * Latched on the first selection while initial data exists, so only that type's panel is
     * created with it.
     */
    String                      _initialType;
    ListElem                    _initialData;
    
    public
    ScheduledDevicePoliciesPage( OutputConduit conduit )
    {
      this( conduit, null );
    }

    public
    ScheduledDevicePoliciesPage(OutputConduit     conduit,
                                 ListElem pInitialData)
    {
        super( conduit );

        setLayout(new BorderLayout());

        // Apply Device Policies panel
        Hashtable arguments = new Hashtable(3);
        // Initial data is passed on only when present, and it is also kept for the per-type panel
        // created later.
        if( pInitialData != null )
        {
            _initialData = pInitialData;
            arguments.put( "InitialData", pInitialData );
        }
        arguments.put("HideApplyAndStatus", new Boolean(true));
        arguments.put("DisableManagePoliciesLink", new Boolean(true));
        arguments.put("EnableProxy",              new Boolean(true));
        
        _applyPoliciesPanel = _conduit.requestVisualProxy("clientui.device.policies.ApplyDevicePolicies", arguments);
        
        // Turns the policies panel's complete and incomplete events into events of this page, with
        // a "DevicePolicies:" prefix so listeners can tell which panel changed.
        MVEventListener selectionListener = new MVEventListener()
        {
            public boolean eventOccurred(Object pSource, Object pData, int pEventType)
            {
                return broadcastEvent("DevicePolicies:" + pData, pEventType);
            }
        };

        _applyPoliciesPanel.registerForEvent(MVEventListener.EVENT_COMPLETE,  selectionListener);
        _applyPoliciesPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE,  selectionListener);         

        // Every message id in the range, plus busy, not-busy and selection, comes here, so
        // eventOccurred can react to selections and pass everything on to MVPanel.
        for (int EVENT = MVEventListener.FIRST_MESSAGE; EVENT <= MVEventListener.LAST_MESSAGE; ++EVENT)
        {
            _applyPoliciesPanel.registerForEvent(EVENT, this);
        }

        _applyPoliciesPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _applyPoliciesPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        _applyPoliciesPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);
        
        arguments = new Hashtable(3);
        // The same capability string is passed unchanged to every per-type selection panel below.
        arguments.put( "Capability", "capabilities.menuedOpPanel\nTRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n" );
        arguments.put("HelpId", "SelectedPrinters");
        if( pInitialData != null )
        {
            arguments.put( "InitialData", pInitialData );
        }
        // Select Devices panel
        _deviceSelectionPanel = _conduit.requestVisualProxy("clientui.device.policies.DevicesSelectionPanel", arguments);        
        _defaultSelectionPanel = _deviceSelectionPanel;
    }

    public boolean
    eventOccurred( Object pSource, Object pData, int pEventType )
    {
        // we only are concerned with events from the top level proxy (i.e. ApplyDevicePolicies)
        if( pEventType == MVEventListener.EVENT_SELECTION && pSource instanceof ApplyDevicePolicies )
        {
            // pData is the selected device type name, and it may be null.
            _type = (String)pData;
            // If we have InitialData we need to populate the DevicesSelectionPanel with settings for the first device of our
            // initial type
            if( _initialData != null )
            {
                // Set only once, so later type changes never pick up the initial data again.
                if( _initialType == null )
                {
                    _initialType = _type;
                }
            }
            // If we already have a proxy for the selected type, simply go to it.
            if(_deviceDependentProxies.containsKey(_type))
            {
               // Reusing the cached proxy keeps the user's earlier choices for that type instead
               // of requesting a new panel.
               _deviceSelectionPanel = (VisualProxy)_deviceDependentProxies.get(_type);
               ((DevicesSelectionPanel)_deviceDependentProxies.get(_type)).broadcastEvent();
            } 
            // We are selecting a device type for which we have not yet setup a proxy.
            else if( _type != null && !_deviceDependentProxies.containsKey(_type) )
            {
                // Create selection panel for this device type
                Hashtable arguments = new Hashtable(3);
                arguments.put( "Capability", "capabilities.menuedOpPanel\nTRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n" );
                arguments.put( "DeviceType", _type );
                arguments.put("HelpId", "SelectedPrinters");
                // This is our very first selection panel and we have initial data, populate the selection panel
                if( _initialData != null && _type.equals(_initialType) )
                {
                    arguments.put( "InitialData", _initialData );
                }
                // The new per-type panel becomes the current one at once, so getRunData and
                // refresh use it.
                _deviceSelectionPanel = _conduit.requestVisualProxy("clientui.device.policies.DevicesSelectionPanel", arguments);
                
                MVEventListener selectionListener = new MVEventListener()
                {
                    public boolean eventOccurred(Object pSource, Object pData, int pEventType)
                    {
                        return broadcastEvent("DeviceSelection:" + pData, pEventType);
                    }
                };

                _deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE,  selectionListener);
                _deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE,  selectionListener);         

                // Same registration as for the policies panel, except that selection events are
                // not requested from this panel.
                for (int EVENT = MVEventListener.FIRST_MESSAGE; EVENT <= MVEventListener.LAST_MESSAGE; ++EVENT)
                {
                    _deviceSelectionPanel.registerForEvent(EVENT, this);
                }

                _deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
                _deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
                
                // Cached so a later selection of the same type takes the branch above.
                _deviceDependentProxies.put(_type, _deviceSelectionPanel);
                 ((DevicesSelectionPanel)_deviceDependentProxies.get(_type)).broadcastEvent();
            }
            else
            {
              // Reached only when the selection carries a null type, because the map never holds a
              // null key; event type 9 is broadcast with no data after the prefix.
              broadcastEvent("DeviceSelection:", 9);
            }
        }
        // Every event, including handled selections, still goes to MVPanel's handling.
        return super.eventOccurred( pSource, pData, pEventType );
    }

    /**
     * Copies each child of the policies data and then each child of the selection data into one
     * map, so the selection entries are added after the policy entries.
     */
    public Element
    getRunData()
    {
        MapElem devicePolicies = new MapElem();

        // ApplyDevicePolicies data
        Element apply = ((ScheduledService)_applyPoliciesPanel).getRunData();
        Enumeration children = apply.getChildNames();
        String name;
        while(children.hasMoreElements())
        {
            name = (String)children.nextElement();
            devicePolicies.addChild(name, apply.getChild(name));
        }


        // Device Selection data
        Element deviceSelection;
        // After any selection the cached panel for _type is the same object as
        // _deviceSelectionPanel, so both branches read the panel currently in use.
        if( _type != null )
            deviceSelection = ((ScheduledService)_deviceDependentProxies.get(_type)).getRunData();
        else
            deviceSelection = ((ScheduledService)_deviceSelectionPanel).getRunData();

        children = deviceSelection.getChildNames();
        while(children.hasMoreElements())
        {
            name = (String)children.nextElement();
            devicePolicies.addChild(name, deviceSelection.getChild(name));
        }

        // Same shape as the subclass result but named "ApplyPolicy"; synchronize takes child 1 of
        // this list as the argument map.
        ListElem methodWrapper = new ListElem();
        methodWrapper.add("ApplyPolicy");
        methodWrapper.add(devicePolicies);

        return methodWrapper;
    }


    public void
    refresh()
    {
      // Refreshes only the current selection panel, not other cached types or a replaced default
      // panel.
      _deviceSelectionPanel.refresh();
      _applyPoliciesPanel.refresh();
    }
    
    public void
    refresh(Object pCategory)
    {
        removeAll();

        // pCategory must be non-null; with BorderLayout each add goes to CENTER, replacing the
        // previous view.
        if(pCategory.equals("DevicePolicies"))
            add ((JComponent)_applyPoliciesPanel);
        else
        {
            if( _type == null )
            {
                add( (JComponent)_deviceSelectionPanel );
            }
            else
            {
                add ((JComponent)_deviceDependentProxies.get(_type));
            }
        }

        revalidate();
        repaint();
    }

    public void
    shutDown()
    {
        // Shuts down the policies panel, the default selection panel and every per-type selection panel in the map.
        _applyPoliciesPanel.shutDown();
        _defaultSelectionPanel.shutDown();

        VisualProxy proxy;
        for( Iterator iter = _deviceDependentProxies.values().iterator(); iter.hasNext(); )
        {
          proxy = (VisualProxy)iter.next();
          proxy.shutDown();
        }
    }
    
    public void
    setEnabled(boolean pEnabled)
    {
       // Only the current selection panel is toggled, so a cached panel for another type keeps its
       // old state until it is shown again.
       super.setEnabled(pEnabled);
       ((JComponent)_applyPoliciesPanel ).setEnabled( pEnabled );
       ((JComponent)_deviceSelectionPanel ).setEnabled(pEnabled);
    }
    public void
    synchronize(final SynchronizationListener listener)
    {
        // The check runs as a task posted to the conduit, and the listener is called from that
        // task rather than from the caller.
        _conduit.post(
            new Runnable(){
                public void run(){
                    try
                    {
                        // Takes the "printerSelection" entry from the argument map (child 1) that
                        // getRunData builds.
                        Element printerSelection = getRunData().getChild(1).getChild("printerSelection");
                        // Only an explicit device id list is compared against discovery profiles;
                        // other selection kinds succeed without a check.
                        if( printerSelection.getChild("typeName").stringValue().equals("deviceIdList") )
                        {
                            new DiscoveryProfileComparator(_conduit).addDevicesOutsideProfile(printerSelection.getChild("typeData"));
                        }
                        listener.synchronizationSucceeded(ScheduledDevicePoliciesPage.this);
                    }
                    catch(OutputConduitException ioce)
                    {
                        listener.synchronizationFailed(ScheduledDevicePoliciesPage.this);
                    }
                }
            }
        );
    }
  /**
   * Sends an event through this page's own eventOccurred with the page as its source; that source
   * is not ApplyDevicePolicies, so the selection branch is skipped and the event reaches MVPanel's
   * handler.
   */
  protected boolean broadcastEvent(String eventData, int eventType)
  {
    return eventOccurred(this, eventData, eventType);
  }
} // End of class ScheduledDevicePoliciesPage
