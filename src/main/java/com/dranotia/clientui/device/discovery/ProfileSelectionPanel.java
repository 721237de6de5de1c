/*
 * Shows the available discovery profiles in a combo box and reports the user's choice as panel
 * events. The constructor fetches the profile list once through the conduit, filling the combo box
 * with names and a name-to-ID table. initialize then clears the selection, applies any preset
 * profile ID later on the event thread, and only then attaches the listener that fires dirty,
 * complete and selection events. Selection made in code through setProfile or setProfileID
 * detaches that listener, so it raises none of those events, and ID lookups go through the table
 * rather than the combo box index.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * This panel is used by the Scheduled Discovery service and the Remove Devices panel
 * to display the various profiles that are available. It fires events so that other
 * services can attach behavior to it and the active pane.
 */
public class ProfileSelectionPanel extends MVPanel implements MethodListener
{
	private static final long serialVersionUID = 2895340652914610959L;
	MVPComboBox     _profileList;
	Element       _initialData;
	ActionListener _profileListener;
	/**
	 * Maps each profile display name to its ID; the first ID stored for a name wins, and both
	 * getProfileID and setProfileID depend on it.
	 */
	private Hashtable<String, String> _profileHash		= new Hashtable<String, String>();
	/**
	 * Set once at least one profile is loaded; while false, setEnabled keeps the combo box
	 * disabled whatever is asked.
	 */
	private boolean _hasProfiles;
	
    public ProfileSelectionPanel(OutputConduit oc)
    {
        this(oc, new Hashtable());
    }

    public ProfileSelectionPanel(OutputConduit oc, Hashtable options)
    {
        super(oc);

        // "InitialData" is expected to have the shape built by
        // ScheduledDiscoveryProfile.getRunData, whose second child holds the profileId read in
        // initialize.
        if(options.containsKey("InitialData"))
        {
            _initialData = (Element) options.get("InitialData");
        }

        setLayout(new GridBagLayout());
        setBackground(Color.white);

        //
        // Create the Profile List
        //
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(5, 5, 5, 5);

        // If they've set a header, than add it.
        if(options.containsKey("header"))
        {
            add(new MVPLabel((String) options.get("header")), constraints);
        }

        _profileList = new MVPComboBox();
        // Created here but attached only at the end of initialize, so filling and clearing the
        // list fires none of these events.
        _profileListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Listeners see a dirty event with empty data first, then complete and selection
                // events carrying the selected name.
                eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
                eventOccurred(this, new String(getProfile()), MVEventListener.EVENT_COMPLETE);
                eventOccurred(this, new String(getProfile()), MVEventListener.EVENT_SELECTION);
            }
        };

        constraints.gridy++;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;

        add(_profileList, constraints);

        // Get the list of device profiles currently available
        ElementIterator i;

        try
        {
            // Synchronous call; the request list is "Discovery", "Configure" and a nested list
            // holding "List", and each returned child must have "id" and "name" children.
            Element profiles = _conduit.callRule("CallService", 
                new ListElem()
                .add("Discovery")
                .add("Configure")
                .add(new ListElem().add("List")));

            for(i = profiles.iterator(); i.hasNext();)
            {
                Element profile = i.next();
                String profileID = profile.getChild("id").stringValue();
                String profileName = profile.getChild("name").stringValue();

                // The name goes into both the combo box and the table, so a later selection by
                // name can be turned back into its ID.
                _profileList.addItem(profileName);
                addItem(profileID, profileName);

                _hasProfiles = true;
            }
        }
        catch(RuleException e)
        {
            System.out.println("RuleException caught:" + e.getMessage());
            // When the call fails no profiles are added and _hasProfiles stays false; the error
            // event is deferred with invokeLater rather than fired inside the constructor.
            final String errorMessage = MessageFormat.format(_labels.getString("ErrorRefreshingX"), new Object[0]);
            SwingUtilities.invokeLater(new Runnable(){

                public void run() {
                    eventOccurred(ProfileSelectionPanel.this, errorMessage, MVEventListener.EVENT_ERRORMESSAGE);
                }
            });
        }
    }

    public void initialize()
    {
        if(_initialData != null)
        {
        	// getChild(1) is the map that follows "AddDevices" in the run data, and its
        	// "profileId" child gives the ID to preselect.
        	final String profileId = ((StringElem)_initialData.getChild(1).getChild("profileId")).stringValue();
        	
        	SwingUtilities.invokeLater(new Runnable(){

				public void run() {
		            // setProfileID selects without the panel's own listener attached, so the
		            // complete event below is sent by hand.
		            setProfileID(profileId);
		            // We have pre-set some information.  Whoever owns
		            //  this panel needs to know about this.
		            eventOccurred(this, new String(getProfile()), MVEventListener.EVENT_COMPLETE);					
				}
        	});
        }

        // Runs before the deferred selection above, so a preset profile ends up selected while
        // every other case starts with none.
        _profileList.setSelectedItem(null);

        // Put the listener down here after it has been
        //  reloaded.
        _profileList.addActionListener(_profileListener);
    }

    public void methodFailed(MethodException e)
    {
        eventOccurred(this, MessageFormat.format(_labels.getString("ErrorRefreshingX"), new Object[0]),  MVEventListener.EVENT_ERRORMESSAGE);
        setEnabled(false);
    }

    public void methodSucceeded(String method, String name, ListElem params, Element result)
    {
        eventOccurred(this, MessageFormat.format(_labels.getString("FinishedRefreshingX"), new Object[0]), MVEventListener.EVENT_STATUSMESSAGE);
        setEnabled(true);
    }
    
    public void setEnabled(boolean valid)
    {
    	// Without loaded profiles the combo box stays disabled even when true is passed.
    	if(_hasProfiles)
    		_profileList.setEnabled(valid);
    	else
    		_profileList.setEnabled(false);
    }

    public String getProfile()
    {
        return (String)_profileList.getModel().getSelectedItem();
    }

    public String getProfileID()
    {
        String profileID = "";
        
        if(_profileHash != null){
        	// Turns the selected display name back into its ID through the table.
        	profileID = _profileHash.get(_profileList.getModel().getSelectedItem());
        }
        
        return profileID;
    }    

    public int getSelectedIndex()
    {
        return _profileList.getSelectedIndex();
    }    
    
    public void setProfile(String name)
    {
        // Detaching around the change means only listeners added through addActionListener see
        // this selection; the panel's dirty, complete and selection events are not fired.
        _profileList.removeActionListener(_profileListener);
        _profileList.getModel().setSelectedItem(name);
        _profileList.addActionListener(_profileListener);
    }

    public void setProfileID(String ID)
    {
        String name;
        // Linear search of the table's values; with no matching ID the selection is left
        // unchanged.
        Enumeration e = _profileHash.keys();
        
        while (e.hasMoreElements())
        {
            name = (String)e.nextElement();
            
            if (_profileHash.get(name).equals(ID)) 
            {
                setProfile(name);
                return;
            }
        }
    }    

    public void addActionListener(ActionListener listener)
    {
        _profileList.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        _profileList.removeActionListener(listener);
    } 


    public void add(String name, String ID)
    {
        _profileList.addItem(name);
        addItem(ID, name);
    }
    
    protected void addItem(String ID, String name)
    {
        // A repeated name keeps its first ID: adding "Lab" with "1" and then "2" stores "1", while
        // the combo box lists "Lab" twice.
        if (_profileHash != null && !_profileHash.containsKey(name)) 
        {
            _profileHash.put(name, ID);
        }
    }    
}
