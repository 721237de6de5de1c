/*
 * Runs one setup wizard step that picks a device discovery profile, shows it in a name field and a
 * tab editor, and saves it when the wizard synchronizes. The constructor builds the layout and
 * gets the tab editor from the conduit. initialize then loads the profile stored by an earlier
 * run, or a migrated or freshly generated one, and fills the editor through showProfile.
 * eventOccurred keeps the state flags in step: the first selection of this step sets _viewed,
 * dirty events set _profileChanged and report completeness, and a "FinishSettingData" completion
 * from the tabs starts dirty tracking. synchronize writes the profile only when both _viewed and
 * _profileChanged are set, then records its id in global persistent data so the next initialize
 * finds it.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryTabs;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import util.Parse;

public class DeviceDiscoveryPanel extends MVPanel implements ActionListener, DocumentListener
{
	private static final long serialVersionUID = -243387704157585704L;
       
    ///////////////////////
	// Static Data Members
	///////////////////////
	
	static final int DEFAULT_PROFILE =	0;
	/**
	 * Profile kinds passed to showProfile: CURRENT is the one whose id a previous run stored,
	 * MIGRATED is fetched through the service's migrated index, and DEFAULT is generated by the
	 * service.
	 */
	static final int CURRENT_PROFILE =	1;
	static final int MIGRATED_PROFILE =	2;

	/**
	 * Event data that tags a dirty event as coming from the name field; such events skip the
	 * COMPLETE/INCOMPLETE rewrite in eventOccurred and reach the superclass unchanged.
	 */
	private static final String FROM_NAME_TEXTFIELD = "NAME_TEXTFIELD";

	/**
	 * Leading spaces used as a paragraph indent for the description text.
	 */
	static final String NEW_PARAGRAPH = "    ";
	
	/**
	 * Stays null if the image fails to load, and buildPanel then leaves the icon out.
	 */
	static ImageIcon _icon = null;
	/**
	 * Version boundary that initialize compares the last migration against.
	 */
	static String _migratedVersion = null;
	
	////////////////////////
	// Static Constructor(s)
	////////////////////////
	
	static
	{
	  try
	  {
	    // Read once when the class loads, so every panel instance shares the same threshold.
	    _migratedVersion = _core.getValue("SetupWizard.Panels.DeviceDiscovery.migratedVersion");
	  }
	  catch (MissingResourceException mre) 
	  { 
	    System.out.println("Getting migrated version exception in DeviceDiscoveryPanel:");
	    System.err.println(mre);

	    // Falls back to "0" so initialize always has a value to compare against.
	    _migratedVersion = "0";
	  }
	  
	  try
	  {
      _icon = new ImageIcon(ImageLoader.getImage("/graphics/tasks/DPS.gif"));
	  }
	  catch (IOException ioe)
	  {
	    System.err.println("Error loading DeviceDiscoveryPanel icon: " + ioe.getMessage());
	  }
	}
	
	/////////////////////////
	// Object Data Members
	/////////////////////////

	boolean _dirtyEventRegistered = false;
	MVPDialog _discoveryDialog;
	/**
	 * Wizard-supplied values read by key: "Step" (this panel's step id), "bigFont", "font" and
	 * "stepText".
	 */
	Hashtable _extraInfo;
	int _index = -1;
	/**
	 * Set by initialize when the last migration went from below _migratedVersion to at or above
	 * it.
	 */
	boolean _isFromOldVersion = false;
	boolean _migrationProfile = false;
    /**
     * True for a generated profile with no stored id; synchronize then uses "Add" instead of "Set"
     * and checks its name against every existing profile.
     */
    boolean _newProfile = false;
    JTextField _name = new JTextField(20); 
    MVPLabel _nameLabel = new MVPLabel("Name", _name);
	/**
	 * Id of the profile being edited; replaced by the service's reply after each save.
	 */
	String _profile;
	boolean _profileChanged = false;
	Element _profileData = null;
	/**
	 * Tab editor for the profile's settings; setEnabled, synchronize and showProfile all cast it
	 * to DiscoveryTabs.
	 */
	VisualProxy _profileProxy;
	/**
	 * Shows which profile is on display; showProfile appends its text.
	 */
	JTextPane _profileTextPane;
    /**
     * Set on the first selection of this step; it gates both forwarding of dirty events and
     * saving.
     */
    boolean _viewed = false;

	//////////////
	// Constructor
	//////////////
	
	public DeviceDiscoveryPanel(OutputConduit conduit, Hashtable extraInfo)
	{
		super(conduit);
		// Must be assigned before buildPanel, which reads fonts and the step prefix from it.
		_extraInfo = extraInfo;
		buildPanel();
	}
	
	////////////////////////////
	// ActionListener Support
	////////////////////////////
	
    public void actionPerformed(ActionEvent event)
    {
	  // Any name edit or action reports dirty, tagged so eventOccurred can tell it came from the
	  // name field.
	  eventOccurred(this, new String(FROM_NAME_TEXTFIELD), MVEventListener.EVENT_DIRTY); 
    }
    
    ///////////////////////////////////////
	// DocumentListener Support
	///////////////////////////////////////

	/**
	 * Gives notification that there was a change to the document.
	 * 
	 * @param event The document event
	 */
	public void changedUpdate(DocumentEvent event)
	{
		// A null event is fine, since actionPerformed ignores its argument.
		actionPerformed(null);
	}
    
	////////////////////////////
	// DualEventConsumer Support
	////////////////////////////
	
	/**
	 * public boolean eventOccurred(Object source, Object data, int category)
	 * 		This method receives event notifications, updates the panel state
	 * 		and forwards them along to the superclass.
     *  Params:
     *      source - Object where the event came from
     *      data - data describing the event
     *      category - integer id of the event 
	 */
	 public boolean eventOccurred (Object source, Object data, int category)
	 {		
		switch (category)
		{
			case MVEventListener.EVENT_SELECTION :
			{
				// step in wizard sequence has changed (active step is element of data)
				
				if (data instanceof String)
				{
					// Only a selection of this panel's own step counts.
					if (data.equals(_extraInfo.get("Step")))
					{
				  		// Acts only on the first view: if the profile was already marked changed,
				  		// for example by showProfile, completion is reported right away.
				  		if (_viewed == false)
				  		{
							_viewed = true;
  							
							if (_profileChanged == true)
							{						
								// Returning here means the selection event itself is not passed to
								// the superclass.
								return super.eventOccurred(this, new String("DiscoveryProfileChanged"), MVEventListener.EVENT_COMPLETE);
							}
				 		}  
				  	}
				}
				
			}
			break;
			
			case MVEventListener.EVENT_DIRTY :
			{
				// profile data or name has changed
				_profileChanged = true;									
				// Completeness needs a non-blank name, e.g. "  " trims to length 0 and gives
				// EVENT_INCOMPLETE.
				boolean sendEnabled = (_name.getText().trim().length() > 0);
								
				// Before the step is viewed, or for name edits, the event only sets
				// _profileChanged and falls through to the superclass unchanged.
				if (_viewed == true && !data.toString().equals(FROM_NAME_TEXTFIELD))
				{					
					// A "Remove" change is forwarded with empty data instead of
					// "DiscoveryProfileChanged".
					if (!data.toString().equals("Remove"))
					{
						return super.eventOccurred(source, new String("DiscoveryProfileChanged"), (sendEnabled ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));				
					}
					else
					{	
						return super.eventOccurred(source, new String(), (sendEnabled ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));					 	
					}						
										
				}
			}
			break;
			
			case MVEventListener.EVENT_COMPLETE :
			{
				// once the tabs have finished setting their data, start listening for changes
				
				if (_dirtyEventRegistered == false)
				{
					// Dirty events are registered only after the tabs report "FinishSettingData",
					// so changes the tabs make while being filled are not taken as edits; the flag
					// makes this happen once.
					if (data.equals("FinishSettingData"))
					{
						_profileProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);

						_dirtyEventRegistered = true;
					}
				}
			}
			break;			
		}
		
		// Every event not returned above, including those handled in the switch, reaches the
		// superclass here.
		return super.eventOccurred(source, data, category);
	 }
	 
	 ////////////////////
	 // Thread Support
	 ////////////////////
	 
	 public void initialize()
     {
	 	// Disabled while loading; only the success path re-enables it, and the error path leaves
	 	// it disabled.
	 	setEnabled(false);
	    
		MapElem migrationMap = null; 
		try
		{
			String globalPersistentDataName = null;
			migrationMap = (MapElem)_conduit.callRule("GetLastMigration");
			
			// Only a map with exactly two children is examined; anything else leaves
			// _isFromOldVersion false.
			if (migrationMap.getNumChildren() == 2)
			{
				try
				{
					String fromVer = migrationMap.getChild("migratedFrom").stringValue();
					String toVer = migrationMap.getChild("migratedTo").stringValue();
					
					// Marks the migration old when its source compares below the threshold (-1)
					// and its target compares equal (0) or above (1), i.e. it crossed
					// _migratedVersion.
					if (Parse.compareJavaVersionStrings(fromVer, _migratedVersion) == -1)
					{
						int toComparison = Parse.compareJavaVersionStrings(toVer, _migratedVersion);

						if (toComparison == 0 || toComparison == 1)
						{
							_isFromOldVersion = true;
						}
					}
				}
				catch (NoSuchElementException nsee)
				{
					System.out.println("GetLastMigration() returns an element w/ no children.");
				}
			}
			
			// Name of the global persistent data object, the target of the getData and putData
			// calls.
			globalPersistentDataName = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

			// look up the discovery profile stored by a previous run of the setup wizard
			IntegerElem discoveryProfileListIndex = null;

			try
			{
			  // Any MethodException leaves the index null, so a migrated or default profile is
			  // chosen below.
			  discoveryProfileListIndex = (IntegerElem)_conduit.callMethod(globalPersistentDataName, "getData", new ListElem().add("MarkVision").add ("SetupDiscoveryProfileId"));
			}
			catch (MethodException me) {}
			
			  
			if (discoveryProfileListIndex != null)
			{
			  	try
			  	{
					// If the stored id does not resolve, the RuleException leaves _profileData
					// null and leads to the same choice.
					_profileData = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get").add(discoveryProfileListIndex)));
			  	}
			  	catch (RuleException re)
			  	{
			    	System.out.println("No profile with given SetupDiscoveryProfildIndex is available.");
			  	}
			}
					
			if(_profileData == null)
			{

				// if we're working with an old migration we should show the migrated profile unless it was already viewed
				if (_isFromOldVersion == true)
				{
					boolean migratedProfileViewed = false;
							
					try
					{
							// If the flag cannot be read it stays false, so the migrated profile
							// is shown.
							migratedProfileViewed = _conduit.callMethod(globalPersistentDataName, "getData", new ListElem().add("MarkVision").add("MigratedProfileViewed")).booleanValue();
					}
					catch (OutputConduitException oce){}
							
					if (migratedProfileViewed == true)
					{	
						showProfile(DEFAULT_PROFILE, "CreateNewProfile");
					}
					else
					{	
						showProfile(MIGRATED_PROFILE, "ViewMigratedProfile");
					}
				}
				// otherwise just show a default profile
				else showProfile(DEFAULT_PROFILE, "CreateNewProfile");
			}
			else
			{			
				showProfile(CURRENT_PROFILE, "ViewCurrentProfile");
				_newProfile = false;
				// Keeping the loaded profile's id makes synchronize save with "Set" over it.
				_profile = _profileData.getChild("id").stringValue();						
			}						
					
			setEnabled(true);
		}
		catch (OutputConduitException ioce)
		{
			ioce.printStackTrace();

			// The error view is built on the event dispatch thread, replacing the panel contents
			// with one label.
			SwingUtilities.invokeLater(new Runnable()
			{
		  		public void run ()
			{
			  		removeAll();
			  		setLayout(new BorderLayout());
			  		add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
			  		revalidate();
					  repaint();
				}
			});
		} 	
    }

    //////////////////////////////////////
	// DocumentListener Asbtract Support
	//////////////////////////////////////

	/**
	 * Gives notification that there was an insert into the document.
	 * 
	 * @param event
	 *            The document event
	 */
	public void insertUpdate(DocumentEvent event)
	{
		changedUpdate(event);
	}
    
    /**
	 * Gives notification that a portion of the document has been removed.
	 * 
	 * @param event
	 *            The document event
	 */
	public void removeUpdate(DocumentEvent event)
	{
		changedUpdate(event);
	}
    
    //////////////////////////
	// VisualProxy Overrides
	//////////////////////////
	
	/**
	 * public void setEnabled(boolean enable)
	 */
    public void setEnabled(boolean enable)
    {
    	// Does nothing when the panel is already in the requested state, so repeated calls do not
    	// reach the name field and tabs again.
    	if (isEnabled() != enable)
        {
            super.setEnabled(enable);
			
			_name.setEnabled(enable);
			((DiscoveryTabs)_profileProxy).setEnabled(enable);
        }
        
    }

	/**
	 * public void shutDown()
	 */
	public void shutDown()
	{
		super.shutDown();
		// Detaches the name listener added in showProfile and the dirty registration made on
		// "FinishSettingData".
		_name.getDocument().removeDocumentListener(this);
		_profileProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
		setEnabled(false);
	}

    /**
	 * public void synchronize(SynchronizationListener syncListener)
	 */
	public void synchronize(final SynchronizationListener syncListener)
	{
		// Disabling is queued onto the event thread while the save runs on the calling thread;
		// nothing here re-enables the panel.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setEnabled(false);
			}
		});
		
		try
		{
			// if the panel was viewed and its data has changed then save the profile
			
			if ((_viewed == true) && (_profileChanged == true)) 
	  		{
				// Reached only when the step was viewed and something changed; otherwise nothing
				// is sent.
				String name = _name.getText().trim();

		    	// Existing profiles, each child holding an "id" and a "name".
		    	Element profilesList = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));

		    	String baseName = _name.getText().trim();
		    	int i = 2;
		    
		    	boolean nameIsUnique = false;

		    	// Tries the base name, then "base (2)", "base (3)" and so on. E.g. with "Office"
		    	// and "Office (2)" taken: pass 1 clashes and gives "Office (2)", pass 2 clashes
		    	// and gives "Office (3)", pass 3 is unique.
		    	while (nameIsUnique == false)
		    	{
		      
		       		nameIsUnique = true;

		       		for (Enumeration e = profilesList.getChildNames(); e.hasMoreElements() && nameIsUnique == true;)
		       		{
		       			String key = (String)e.nextElement();
		      
						String id;
					
		       			// An existing profile skips its own entry so it does not clash with its
		       			// stored name; a new profile has no entry to skip.
		       			if (((id = (profilesList.getChild(key)).getChild("id").stringValue()).equals(_profile) && _newProfile == false) == false)
		       			{
		       				nameIsUnique = !(name.equals(profilesList.getChild(key).getChild("name").stringValue()));
		       			}
		       		}

					if (nameIsUnique == false)
			       	{
				  		name = baseName;
			      		name += " (";
		     			name += Integer.toString(i);
					 	name += ")";
					}

					i++;
		    	}
		    
		    	MapElem profileData;
				// Collects the edited settings from the tabs, then adds the chosen name and an
				// empty comment.
				profileData = ((DiscoveryTabs)_profileProxy).getData();

				profileData.addChild("name", new StringElem(name));
				profileData.addChild("comment", new StringElem(""));

				String curCommand;
	
				// An existing profile carries its id and uses "Set"; a new one uses "Add".
				if (_newProfile == false)
	  			{		
					profileData.addChild("id", new StringElem(_profile));

		    		curCommand = "Set";
				}
	  			else 
	  			{
		    		curCommand = "Add";
				}
				
	  			try
				{
					String msg = _labels.getString("DiscoveryProfileChangesApplying") + ": " + name;
					eventOccurred(this, msg, MVEventListener.EVENT_STATUSMESSAGE);
					// The reply's string value replaces _profile and becomes the id recorded
					// below.
					_profile = ((_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add(curCommand).add(profileData)))).stringValue());
					msg = _labels.getString("DiscoveryProfilesChangesFinished") + ": " + name;
					eventOccurred(this, msg, MVEventListener.EVENT_STATUSMESSAGE);
				
				}
				catch (RuleException re)
				{
	  				// A failed save reports an error but the method still goes on to record a
	  				// profile id.
	  				String msg = _labels.getString("DiscoveryProfileChangesError") + ": " + name;
					eventOccurred(this, msg, MVEventListener.EVENT_ERRORMESSAGE);
				}

				String globalPersistentDataName = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
				String currentDiscoveryProfile = "";
		 
				// remember which profile the user chose
		 
				if (_profile == null)
				{
					// Used only when the service reply left _profile null.
					currentDiscoveryProfile = profileData.getChild("id").stringValue();		  		  
				}
				else
				{
					currentDiscoveryProfile = _profile;
				}	  	
		 
				// The id is parsed as an integer before storing; initialize reads it back under
				// the same keys.
				_conduit.callMethod(globalPersistentDataName,
				  "putData", new ListElem().add("MarkVision").add("SetupDiscoveryProfileId").add (new Integer(currentDiscoveryProfile).intValue()));	  	

				// Hands the saved profile data on as a custom event.
				eventOccurred(this, profileData, MVEventListener.EVENT_CUSTOM);						
			}
		}
		catch (OutputConduitException oce)
		{
			System.err.println("FoldersPanel.java: error during synchronization: " + oce);
			// Any conduit failure in the save sequence ends with this single error message.
			eventOccurred(this, _labels.getString("DeviceDiscoveryProfiles") + ": " + _labels.getString("ChangesFailed"), MVEventListener.EVENT_ERRORMESSAGE);
		}
    }
	
	////////////////////////////
	// Version Support
	////////////////////////////
	
	// Returns true when v1 compares greater than v2.

	protected boolean olderVersion(String v1, String v2)
	{

		// Only a result of exactly 1 counts, so equal versions give false.
		if (Parse.compareJavaVersionStrings(v1, v2) == 1)
		{  return true; }

		return false;

	} // end olderVersion


	///////////////////////////////
	// Panel Construction Helpers
	///////////////////////////////
	
	private void buildPanel()
	{
		// Rows are stacked by raising gridy: title, description with icon, profile text, name plus
		// tabs, and the closing notice.
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
		
		
		GridBagConstraints gridConstraints = new GridBagConstraints();
		gridConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;

		// deviceDiscoverLabel
		Font bigFont = (Font)_extraInfo.get("bigFont");
		// "font" must be present, since its size and family are read for every text pane.
		Font font = (Font)_extraInfo.get("font");
		String stepText = (String)_extraInfo.get("stepText");
		String title = _labels.getString("Setup.DeviceDiscovery");
		JLabel deviceDiscoveryLabel = new JLabel(stepText + title);
		deviceDiscoveryLabel.setFont(bigFont);
		gridConstraints.weightx = 1.0;
		gridConstraints.weighty = 0.0;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
						
		add(deviceDiscoveryLabel, gridConstraints);

		JPanel textAndIconBox = new JPanel(new BorderLayout());
		
		// deviceDiscoveryText
		String deviceDiscoveryText;
		deviceDiscoveryText = NEW_PARAGRAPH + _labels.getString("SetupDescr.DeviceDiscovery");

		JTextPane descriptionTextPane = new JTextPane();
		descriptionTextPane.setBackground(textAndIconBox.getBackground());
		descriptionTextPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		descriptionTextPane.setEditable(false);
  		descriptionTextPane.setFocusable(false);
		
		String styleName = "regular";
		
    	// Each text pane gets a "regular" style built on the default, with the wizard font's size
    	// and family; showProfile looks up that style on the profile pane.
    	Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

    	Style regularStyle = descriptionTextPane.addStyle(styleName, defaultStyle);

    	StyleConstants.setFontSize(regularStyle, font.getSize());
    	StyleConstants.setFontFamily(regularStyle, font.getFamily());

		StyleConstants.setBackground(regularStyle, textAndIconBox.getBackground());
		
		Document doc = descriptionTextPane.getDocument();

    	// Insert the initial text into the text pane.
    	try 
		{
    	  doc.insertString(doc.getLength(), deviceDiscoveryText, descriptionTextPane.getStyle(styleName));
    	} 
		catch (BadLocationException ble) 
		{
    	  System.err.println("Couldn't insert initial text.");
    	}
		
		textAndIconBox.add(descriptionTextPane, BorderLayout.CENTER);
		descriptionTextPane.setBackground(textAndIconBox.getBackground());
		
		JPanel graphicsPane = new JPanel();
		graphicsPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		if (_icon != null)
		{
			graphicsPane.add(new JLabel(_icon, JLabel.LEFT));
			textAndIconBox.add(graphicsPane, BorderLayout.WEST);
		}
	
		gridConstraints.insets = new Insets(10,20,0,15);

		gridConstraints.gridy++;
		add(textAndIconBox, gridConstraints);
		
		_profileTextPane = new JTextPane();
		_profileTextPane.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
		_profileTextPane.setBackground(textAndIconBox.getBackground());
		_profileTextPane.setEditable(false);
		_profileTextPane.setFocusable(false);

		Style profileStyle = _profileTextPane.addStyle(styleName, defaultStyle);
    	StyleConstants.setFontSize(profileStyle, font.getSize());
    	StyleConstants.setFontFamily(profileStyle, font.getFamily());
		StyleConstants.setBackground(profileStyle, textAndIconBox.getBackground());
		
		gridConstraints.gridy++;
		gridConstraints.insets = new Insets(0,60,0,15);
		
		add(_profileTextPane, gridConstraints);
		_profileTextPane.setBackground(textAndIconBox.getBackground());
		
		JPanel nameAndTabsPane = new JPanel(new BorderLayout());
		JPanel namePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		_name.setFont(font);
    	_nameLabel.setFont(font);
  		namePane.add(_nameLabel);
    	namePane.add(_name);

		nameAndTabsPane.add(namePane, BorderLayout.NORTH);
		// The tab editor is obtained through the conduit by class name.
		_profileProxy = _conduit.requestVisualProxy("clientui.device.discovery.DiscoveryTabs");

		// Only refresh and complete are registered here; dirty waits for "FinishSettingData" in
		// eventOccurred.
		_profileProxy.registerForEvent(MVEventListener.EVENT_REFRESH_RESOURCES, this);
		_profileProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);

		nameAndTabsPane.add(new JScrollPane((Component)_profileProxy), BorderLayout.CENTER);

		gridConstraints.gridy++;
		// Only the name-and-tabs row takes extra vertical space and fills both ways.
		gridConstraints.weighty = 1.0;
		// left, top, right, bottom
		gridConstraints.insets = new Insets(5,80,0,40);
		gridConstraints.fill = GridBagConstraints.BOTH;

		add(nameAndTabsPane, gridConstraints);

		// deviceDiscoveryNotice
		String messageFormat = _labels.getString("Setup.UseTaskLater");
		String taskName = _labels.getString("DiscoveryProfiles");
		String taskLoc = _labels.getString("FindAndOrganize") + " - " + _labels.getString("DeviceDiscoveryProfiles");
		// The format gets the task name and its menu path as arguments 0 and 1.
		String deviceDiscoveryStartLaterText = "   " + MessageFormat.format(messageFormat, taskName, taskLoc);

		JPanel deviceDiscoveryStartLaterBox = new JPanel(new BorderLayout());
		deviceDiscoveryStartLaterBox.setBorder(BorderFactory.createEmptyBorder(5,0,3,0));
		
		JTextPane deviceDiscoveryStartLaterTextPane = new JTextPane();
		deviceDiscoveryStartLaterTextPane.setBorder(BorderFactory.createEmptyBorder());
		deviceDiscoveryStartLaterTextPane.setBackground(textAndIconBox.getBackground());
		
		deviceDiscoveryStartLaterTextPane.setEditable(false);
  		deviceDiscoveryStartLaterTextPane.setFocusable(false);
		
    	Style startLaterStyle = deviceDiscoveryStartLaterTextPane.addStyle(styleName, defaultStyle);
    	StyleConstants.setFontSize(startLaterStyle, font.getSize());
    	StyleConstants.setFontFamily(startLaterStyle, font.getFamily());
		StyleConstants.setBackground(startLaterStyle, textAndIconBox.getBackground());
		
		doc = deviceDiscoveryStartLaterTextPane.getDocument();

    	// Insert the initial text into the text pane.
    	try 
		{
    	  doc.insertString(doc.getLength(), deviceDiscoveryStartLaterText, descriptionTextPane.getStyle(styleName));
    	} 
		catch (BadLocationException ble) 
		{
    	  System.err.println("Couldn't insert initial text.");
    	}		
		
		deviceDiscoveryStartLaterBox.add(deviceDiscoveryStartLaterTextPane, BorderLayout.CENTER);
		deviceDiscoveryStartLaterTextPane.setBackground(textAndIconBox.getBackground());
		
		gridConstraints.gridy++;
		gridConstraints.weighty = 0.0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		// left, top, right, bottom
		gridConstraints.insets = new Insets(5,65,0,20);
		add(deviceDiscoveryStartLaterBox, gridConstraints);
	}
	
	
	/**
	 * private void showProfile(int profileType, String labelKey)
	 */
	 
	private void showProfile(int profileType, String labelKey) throws OutputConduitException
	{
		boolean defaultProfile = false;

		// Asks the service for the migrated profile's index, then fetches it; it keeps its id, so
		// a save uses "Set".
		if (profileType == MIGRATED_PROFILE)
		{
			try
			{
				IntegerElem index = (IntegerElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("GetMigratedProfileIndex"))); 
				_profileData = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get").add(index)));
          		_newProfile = false;
				_profile = _profileData.getChild("id").stringValue();
				
				// Makes the closing dirty event mark the profile changed, so synchronize saves it
				// once the step is viewed.
				defaultProfile = true;
			}
			catch (RuleException re)
			{
				// If the migrated profile cannot be fetched, this falls back to generating a
				// default profile. The label key is switched to "CreateNewProfile".
				profileType = DEFAULT_PROFILE;
				
				labelKey = "CreateNewProfile";
			}
		} 
		
		if (profileType == DEFAULT_PROFILE)
		{
			// The service generates a profile named by the localized default label; it has no
			// stored id, so a save uses "Add".
			_profileData = _conduit.callRule("CallService", 
					new ListElem().add("Discovery").add("Configure").add(new ListElem().add("GenerateDefaultProfile").add(new StringElem((_labels.getString("DefaultProfile"))))));

        	_newProfile = true;

			MapElem setting = new MapElem();

			// Retries and timeout come from resources, must be integer text, and become the
			// unicast IP protocol settings.
			String retries = _core.getValue("SetupWizard.Panels.DeviceDiscovery.defaultProfileSettings.retries");
			String timeout = _core.getValue("SetupWizard.Panels.DeviceDiscovery.defaultProfileSettings.timeout");

			setting.add("retries", (new IntegerElem(new Integer(retries))));
			setting.add("timeout", (new IntegerElem(new Integer(timeout))));
	  	
			((MapElem)_profileData.getChild("protocolSettings")).add(new String("IP_UNICAST"), setting);

			try
			{
				// clear the address type of the first included address
				 ((MapElem)((ListElem)_profileData.getChild("includeAddresses")).getChild("0")).add(new String("type"), new StringElem(""));

				// Only if this edit succeeds is the default profile marked dirty; on any exception
				// the trace is printed and the profile is shown without the dirty event.
				defaultProfile = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		} 
		
		Document doc = _profileTextPane.getDocument();
		// E.g. "CreateNewProfile" looks up "SetupDescr.CreateNewProfile"; the text is appended, so
		// a second call adds to what is already there.
		String text = _labels.getString("SetupDescr." + labelKey);
		
		// Insert the initial text into the text pane.
		try 
		{
			doc.insertString(doc.getLength(), text, _profileTextPane.getStyle("regular"));
		} 
		catch (BadLocationException ble) 
		{
			System.err.println("Couldn't insert initial text.");
		}
		
		// The listener is removed around setText so filling in the name does not fire a dirty
		// event.
		_name.getDocument().removeDocumentListener(this);
		_name.setText(_profileData.getChild("name").stringValue());
		_name.getDocument().addDocumentListener(this);
		
		((DiscoveryTabs)_profileProxy).setData((MapElem)_profileData);
		
		if (defaultProfile == true)
		{
			// While _viewed is still false this only sets _profileChanged, and the first selection
			// of the step then reports completion.
			eventOccurred(this, new String (""), MVEventListener.EVENT_DIRTY);
		}		
	}
	
}
