/*
 * Provides the discovery-profile step of a scheduled service by wrapping a ProfileSelectionPanel
 * obtained as a visual proxy. Initial run data, when given, is passed to that panel with a
 * "Profiles" header so it preselects the stored profile, and getRunData builds the matching
 * "AddDevices" list with the chosen profile ID. Events from the inner panel either reach this
 * panel's own handling or, for complete and incomplete, are rebroadcast with a "DiscoveryProfile:"
 * prefix. synchronize reports to its listener from a task posted through the conduit.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ScheduledDiscoveryProfile extends MVPanel implements ScheduledService, MVEventSource
{
    JPanel 				_panel;
    VisualProxy			_profileSelectionPanel;
    /**
     * Kept only when run data is supplied; stays null otherwise.
     */
    ListElem            _initialData;
    String				_profile;
    MVPLabel    		_discoveryProfile;
    MVPHelpButton	_dProfileHelp;
     
    public ScheduledDiscoveryProfile(OutputConduit oc)
    {
        this(oc, null);
    }

    public ScheduledDiscoveryProfile(OutputConduit oc, ListElem initialData)
    {
        super(oc);
                setLayout(new BorderLayout());

        _panel = new JPanel();
        _panel.setLayout(new GridBagLayout());
        _panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        // Determine what profile we're working off of.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 5, 5);

		// Stays empty without run data, so the inner panel gets no header and no preset profile.
		Hashtable options = new Hashtable(1);
		
		if(initialData != null)
		{
        	_initialData = initialData;
    		options.put("InitialData", initialData);
    		options.put("header", "Profiles");
        }
        	
        // Cast later to ProfileSelectionPanel, so the conduit must return that class for this
        // name.
        _profileSelectionPanel = _conduit.requestVisualProxy("clientui.device.discovery.ProfileSelectionPanel", options);
        _panel.add(new MVPLabel("DiscoveryProfile",_discoveryProfile), gbc);
        gbc.gridx = 1;
        _panel.add(((JComponent) _profileSelectionPanel), gbc);
            
        // Create the help button.
        _dProfileHelp = new MVPHelpButton(((JComponent) _profileSelectionPanel),"DiscoverProfile");
        _dProfileHelp.setBackground(_panel.getBackground());
        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        _panel.add(_dProfileHelp, gbc);
        add(_panel,BorderLayout.NORTH);

        // Make a listener which forwards the events of the profile selection
        //  panel, prefixing their data with "DiscoveryProfile:".
        MVEventListener messageForwardingListener = 
           new MVEventListener()
           {
              // A complete event with data "Lab" is rebroadcast from this panel as
              // "DiscoveryProfile:Lab" with the same event ID.
              public boolean eventOccurred(Object source, Object data, int eventID)
              {
                 return broadcastEvent("DiscoveryProfile:" + data, eventID);
              }
           };
        // Registers this panel for every message event ID from first to last inclusive, so message
        // events from the inner panel pass through eventOccurred.
        for(int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
        {
        	_profileSelectionPanel.registerForEvent(i, this);
        }
		// Register our interest so that we can tell the Schedule Panel.
        _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, messageForwardingListener);
        _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, messageForwardingListener);
        _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);        
        _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);        
        _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);                
    }

    public boolean eventOccurred(Object source, Object data, int eventID)
    {
		// Passes events to MVPanel's handling unchanged.
		return(super.eventOccurred(source, data, eventID));        
    }
    
    public Element getRunData()
    {
        MapElem info = new MapElem();
        info.addChild("type", new StringElem("profile"));
        // The ID is stored as a string, looked up from the selected profile name in the inner
        // panel.
        info.addChild("profileId", new StringElem(((ProfileSelectionPanel)_profileSelectionPanel).getProfileID()));

        // ProfileSelectionPanel.initialize reads the map at index 1 of this list, so the order
        // "AddDevices" then info must be kept.
        return new ListElem()
            .add("AddDevices")
            .add(info);
    }

    public void refresh()
    {
        _profileSelectionPanel.refresh();
    }

    /**
     * Queries are ignored; only refresh() reaches the inner panel.
     */
    public void refresh(Object query)
    {
    }

	public void shutDown()
	{
		_profileSelectionPanel.shutDown();
	}    
                
    public void setEnabled(boolean valid)
    {
        // Enabling also reaches the inner panel, whose combo box stays disabled if no profiles
        // were loaded.
        super.setEnabled(valid);
        ((JComponent)_profileSelectionPanel).setEnabled(valid);
    }    
	
    public void synchronize(final SynchronizationListener target)
    {
        // Nothing is fetched, so success is reported from a posted task; synchronizationFailed is
        // called only if the target's success callback throws.
        _conduit.post(
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                        target.synchronizationSucceeded(ScheduledDiscoveryProfile.this);
                    }
                    catch(Exception e)
                    {
                        target.synchronizationFailed(ScheduledDiscoveryProfile.this);
                    }
                }
            });
    }    
    
    
    protected boolean broadcastEvent(String data, int eventID)
    {
    	// Rebroadcasts go through eventOccurred, so forwarded messages get the same handling as
    	// events arriving directly.
    	return eventOccurred(this, data, eventID);
    }          
}
