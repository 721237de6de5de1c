/*
 * Edits one discovery profile and starts or stops runs of it: name and comment fields sit above a
 * DiscoveryTabs visual proxy holding the other settings, with Start, Stop and Apply buttons below.
 * initialize and refresh load the profile through the conduit's CallService rule. synchronize
 * saves it on the panel's own conduit thread, using Add for new or copied profiles and Set
 * otherwise. onStart saves, records the run with the active-profile and task bookkeeping rules,
 * subscribes to task and device events and asks the service to run. The event method then reports
 * discovered devices and, on a complete or stopped status, undoes that bookkeeping; seTaskIdMap is
 * requested from local settings on construction and written back on shutDown.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <p>Title: DiscoveryProfilePanel</p>
 * <p>Description: The actual discovery profile UI pane, it just hosts the unique-to-
 * profile information, and a DiscoveryTabs component for the actual
 * configuration information.</p>
 */

public class DiscoveryProfilePanel extends MVPanel implements EventListener, ActionListener, DocumentListener, DataListener {
	private static final long serialVersionUID = -7779723887179654357L;
	/**
	 * Service name observed for taskStatus in onStart and called with Stop in onStop; shutDown and
	 * onStop use the same text as a literal.
	 */
	static final String DISCOVERY_SERVICE = "discoveryService";
	/**
	 * Device-type icons keyed by the category string that event reads from each discovered device,
	 * shared by every panel.
	 */
	static HashMap<String, ImageIcon>	_deviceTypeIcons;
	String				_profile;
	JTextField			_name				= new JTextField(20);
	MVPLabel			_nameLabel			= new MVPLabel("Name",  _name);
	JTextField			_description		= new JTextField(20);
	MVPLabel			_descriptionLabel	= new MVPLabel("Comment",  _description);
	VisualProxy			_profileProxy;
	MVPButton			_applyButton;
	MVPButton			_startButton;
	MVPButton			_stopButton;
	/**
	 * True for both "NewProfile" and "CopyOf" targets, so the first save uses Add; synchronize
	 * clears it once the service returns the new id.
	 */
	boolean				_newProfile;
	boolean				_bSynchronizing					= false;
	/**
	 * Mirrors whether this profile is marked active; setEnabled uses it to choose between Start
	 * and Stop.
	 */
	boolean				_onStart						= false;
	String				_activeDiscoveryId				= null;
	/**
	 * Counts newDevice and deviceRemoved events for the current run; the taskStatus completion
	 * handler reports _discoveredCount and resets both to zero.
	 */
	int					_discoveredCount				= 0;
	int					_removedCount					= 0;
	StringElem			seTaskId;			
	/**
	 * Profile id to the task id of its last started run, filled by onStart, replaced by dataUpdate
	 * and saved by shutDown.
	 */
	HashMap				seTaskIdMap						= new HashMap();
	int					_threadId;
	/**
	 * Local settings store used to carry seTaskIdMap between panel instances.
	 */
	private LocalConduit 	_localConduit = LocalConduit.getInstance();
	
	static {
		// Each key under "DeviceNode" names a device category whose image name is stored at
		// "DeviceNode.<key>"; an IOException ends the loop, keeping the icons already loaded.
		_deviceTypeIcons = new HashMap<String, ImageIcon>(5);
		try {
			Enumeration keys = _core.getKeys("DeviceNode");
	
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String imageName = _core.getValue("DeviceNode." + key);
				_deviceTypeIcons.put(key, new ImageIcon(ImageLoader.getImage(imageName)));
			}
		} catch (IOException e) {
			System.err.println("Error loading DiscoveryPane icon: " + e.getMessage());
		}
	}

	/**
	 * The view's "Target" argument is a profile id, or a value starting with "NewProfile" or
	 * "CopyOf".
	 */
	public DiscoveryProfilePanel(OutputConduit conduit, Hashtable viewArgs) {
		this(conduit, (String) viewArgs.get("Target"));
	}

	/**
	 * Opens an empty panel for a profile that does not exist yet.
	 */
	public DiscoveryProfilePanel(OutputConduit conduit) {
		this(conduit, "NewProfile");
	}

	private DiscoveryProfilePanel(OutputConduit conduit, String profileId) {
		super(conduit);
		// Saves and starts are posted to this one conduit thread, so a start waits for an Apply
		// posted before it, and the save a start makes runs in place before the run is requested.
		_threadId = _conduit.getFreeThread();
		
		_profile = profileId;
		// A copy keeps the source id after the prefix is stripped, e.g. "CopyOf12" becomes "12",
		// so initialize loads profile 12 while the save still adds a new one.
		_newProfile = _profile.startsWith("NewProfile") || _profile.startsWith("CopyOf");
		if (_profile.startsWith("CopyOf")) {
			_profile = _profile.substring("CopyOf".length());
		}
		Vector path = new Vector();	
		path.addElement("LocalSettings.RunningDiscoveryProfiles");
		// The reply arrives through dataUpdate, which replaces seTaskIdMap with the stored map.
		_localConduit.getData(path, this);
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Fields stay disabled until initialize or refresh has loaded data and calls
		// setEnabled(true).
		_nameLabel.setEnabled(false);
		_name.getDocument().addDocumentListener(this);
		_name.setEnabled(false);

		_descriptionLabel.setEnabled(false);
		_description.getDocument().addDocumentListener(this);
		_description.setEnabled(false);

		JPanel tabPanel = new JPanel();
		tabPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridC = new GridBagConstraints();

		gridC.insets = new Insets(0, 0, 5, 5);
		gridC.anchor = GridBagConstraints.NORTHWEST;
		gridC.fill = GridBagConstraints.HORIZONTAL;

		gridC.gridy = 0;
		gridC.gridx = 0;
		gridC.weightx = 0.0;
		gridC.weighty = 0.0;
		tabPanel.add(_nameLabel, gridC);
		gridC.weightx = 1.0;
		gridC.gridx++;
		tabPanel.add(_name, gridC);

		gridC.gridx++;
		gridC.weightx = 1.0;
		gridC.gridx = 0;
		gridC.gridy++;
		gridC.weightx = 0.0;
		gridC.weighty = 1.0;
		tabPanel.add(_descriptionLabel, gridC);
		gridC.gridx++;
		gridC.weightx = 1.0;
		tabPanel.add(_description, gridC);

		gridC.gridx++;
		gridC.weightx = 1.0;
		add(tabPanel, BorderLayout.NORTH);

		// The tabs proxy is later cast to DiscoveryTabs for getData, setData, setDefaults and
		// setEnabled, so the requested class must be that type.
		_profileProxy = _conduit.requestVisualProxy("clientui.device.discovery.DiscoveryTabs");
		// Subscribes to every message event plus busy, dirty and clean, so the tabs' events pass
		// through this panel's eventOccurred before reaching the parent.
		for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
			_profileProxy.registerForEvent(i, this);
		}
		_profileProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
		_profileProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
		_profileProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_profileProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

		add(new JScrollPane((Component) _profileProxy), BorderLayout.CENTER);

		JPanel startPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		startPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		_startButton = new MVPButton("Start");
		// Start and Stop remain off until setEnabled finds address lists in the tabs.
		_startButton.setEnabled(false);
		_startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStart();
			}
		});
		startPanel.add(_startButton);

		_stopButton = new MVPButton("Stop");
		_stopButton.setEnabled(false);
		_stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStop();
			} 
		});
		startPanel.add(_stopButton);


		JPanel applyPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		applyPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		_applyButton = new MVPButton("Apply");
		_applyButton.setEnabled(false);
		_applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Start is enabled as soon as the save is requested, not when it finishes.
				synchronize();
				_startButton.setEnabled(true);
			}
		});
		_applyButton.setMnemonic('Y');
		applyPanel.add(_applyButton);

		JPanel southPanel = new JPanel(new GridLayout(1, 2));
		southPanel.setBackground(Color.white);
		southPanel.add(startPanel);
		southPanel.add(applyPanel);

		add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Every edit of name or comment funnels here and is treated as a dirty event, which
	 * eventOccurred turns into an Apply decision.
	 */
	public void actionPerformed(ActionEvent e) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	public void changedUpdate(DocumentEvent e) {
		actionPerformed(null);
	}

	/**
	 * Dispatches observer notifications: profile changes, task status, device removals, and any
	 * other type, which is counted as a newly discovered device.
	 */
	public void event(String target, String type, Element data) {

		if (type.equals("change")) {
			if (data.getChild(0).stringValue().equals("removed")) {
				// Child 0 holds the change kind and child 1 the profile map; removal of this
				// profile closes the panel.
				if (data.getChild(1).getChild("id").stringValue().equals(_profile)) {
					shutDown();
				}
			} else if (data.getChild(0).stringValue().equals("updated")) {
				Element profileData = data.getChild(1);
				String id = profileData.getChild("id").stringValue();
				String name = profileData.getChild("name").stringValue();
				String comment = profileData.getChild("comment").stringValue();
				if (id.equals(_profile)) {
					_name.setText(name);
					_description.setText(comment);

					// refresh reloads from the service anyway, so the values set just above are
					// overwritten with the stored ones.
					invalidate();
					refresh();					
				}
			}
		} else if (type.equals("taskStatus")) {
			// Child 0 of a taskStatus event is the status word and child 1 the task id.
			try {
				String status = data.getChild(0).stringValue();
				if (status.equals("complete") || status.equals("stopped")) {					
					setEnabled(true);
					_conduit.post(new Runnable() {
						
						// The flag belongs to this single Runnable, so the finish messages go out
						// once per complete or stopped status received.
						boolean isDiscoveryProfAlreadyShown = false;	
							public void run() {
								
							_bSynchronizing = false;
							System.out.println(".._discoveredCount.." + _discoveredCount);							
							if(!isDiscoveryProfAlreadyShown) {
								_conduit.removeObserver(target, "taskStatus", DiscoveryProfilePanel.this, new RemoveObserverAdapter());
								
								eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
								eventOccurred(this, new String(VisualProxy._labels.getString("DiscoveryFinished")), MVEventListener.EVENT_STATUSMESSAGE);
								eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("DiscoveredXNewDevices"), String.valueOf(_discoveredCount)), MVEventListener.EVENT_DETAILMESSAGE);
								eventOccurred(this, new String("DiscoveryProfilePanel:discoveryComplete"), MVEventListener.EVENT_CUSTOM);
								isDiscoveryProfAlreadyShown = true;
							}

							ListElem aList = null;
							MapElem taskMap = new MapElem();
							MapElem profileMap = new MapElem();
							String taskTempId = data.getChild(1).stringValue();
							// The stored task id is dropped only when it matches the task that
							// just ended, so a newer run of the same profile keeps its entry.
							if(seTaskIdMap.containsKey(_profile))
							{
								
								if(seTaskIdMap.get(_profile).equals(taskTempId))
								{
									seTaskIdMap.remove(_profile);
								}
							}
							try
							{
								// If either rule fails, the empty maps built above stay in place
								// and the profile cleanup below is skipped.
								taskMap = (MapElem)_conduit.callRule("GetProfileDiscoveryMap", new ListElem());
								profileMap =  (MapElem)_conduit.callRule("GetActiveProfileId", new ListElem());
							}
							catch(Exception exc)
							{
								
							}
							// The profile is unmarked only when the finished task still maps to a
							// profile that is active.
							if(taskMap.hasChild(taskTempId) && profileMap.hasChild(""+taskMap.getChild(taskTempId).stringValue()))
							{
								try 
								{
									_conduit.callRule("RemoveActiveProfileId",new ListElem().add(taskMap.getChild(taskTempId).stringValue()));
								}
								catch(Exception exc)
								{
								}
								try 
								{
									_conduit.callRule("RemoveProfileDiscoveryMap",new ListElem().add(taskTempId));
								}
								catch(Exception exc)
								{
									
								}
							}
							try
							{
								aList = (ListElem)_conduit.callRule("GetActiveDiscoveryId",new ListElem());
							}
							catch(Exception exc)
							{
								exc.printStackTrace();
							}
							if(aList != null)
							{
								int i,count = aList.getNumChildren();
								if(aList.getNumChildren() > 0)
								{
									for(i = 0;i < count;i++ )
									{
										// Entries are removed by index in the list fetched once
										// before the loop; a match at index 2 sends
										// RemoveActiveDiscoveryId with 2.
										if(aList.getChild(i).stringValue().equals(taskTempId))
        								{	
        									try
        									{
        										_conduit.callRule("RemoveActiveDiscoveryId",new ListElem().add(i));
        									}
        									catch(Exception exc)
        									{
        									}
        								}
        							}
        						}
        					}
        					// Clears per-run state so the next Start begins counting from zero.
        					_activeDiscoveryId = null;
        					_discoveredCount = 0;
        					_removedCount = 0;
							_onStart = false;
							try
							{
								// These observers are released so a later run subscribes afresh in
								// onStart.
								_conduit.removeObserver("discoverySevice", "taskStatus",  DiscoveryProfilePanel.this, new RemoveObserverAdapter());
								_conduit.removeObserver("deviceFactory", "deviceRemoved", DiscoveryProfilePanel.this, new RemoveObserverAdapter());
								_conduit.removeObserver("deviceFactory", "newDevice", DiscoveryProfilePanel.this, new RemoveObserverAdapter());
							}
							catch(Exception exp)
							{
								
							}
        					SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									_startButton.setEnabled(true);
									_stopButton.setEnabled(false);
								}
								});
						}
					});
				}
				// Every taskStatus event, whatever its status, ends the busy state.
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
			} catch (ObjectStoreException ose) {
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
			}
		} else if (type.equals("deviceRemoved")) {
			_removedCount++;
		} else {
			// For these events data holds the device's path; the display work is posted off the
			// caller's thread.
			_discoveredCount++;
			 _conduit.post(new Runnable() {
				 public void run() {
					 try {
						 // toString joins the label texts, giving a text form of this detail
						 // message.
						 JPanel newDeviceUI = new JPanel() {	
							private static final long serialVersionUID = -5011091971829353056L;
							 //Concatenates the text of all labels on this panel
							public String toString() {
								 String retval = "";
								 for (int i=0; i<getComponentCount(); ++i)
									 retval += ((JLabel)getComponent(i)).getText();
								 return retval;
							 } 
						};
						 newDeviceUI.setBackground(Color.white);
						 newDeviceUI.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
						 newDeviceUI.add(new JLabel (VisualProxy._labels.getString("Discovered") + ": "));
				
						 // The category selects both the localized type name and the icon; an
						 // unknown category yields a null icon and the label shows only text.
						 String typeString = _conduit.getData(data.stringValue() + ".category").stringValue();
						 newDeviceUI.add(new JLabel (_conduit.callMethod(data.stringValue(), "getName").stringValue() + " (" + VisualProxy._labels.getString(typeString) + ")", _deviceTypeIcons.get(typeString), SwingConstants.LEADING));
						 eventOccurred( DiscoveryProfilePanel.this, newDeviceUI, MVEventListener.EVENT_DETAILMESSAGE);
					 }  
					 catch (OutputConduitException oce) {
						}
				 }
			 });
		

		}
	}

	/**
	 * Intercepts dirty and clean events to drive the Apply button before passing them to the
	 * parent panel.
	 */
	public boolean eventOccurred(Object source, Object data, int event) {
		switch(event) {
		case MVEventListener.EVENT_DIRTY: {
			// Without either address list the dirty event is forwarded unchanged and Apply is left
			// as is.
			MapElem newData = ((DiscoveryTabs) _profileProxy).getData();
			if (!newData.hasChild("includeAddresses") && !newData.hasChild("excludeAddresses")) {
				break;
			}
			ListElem includeAddresses = (ListElem) newData.getChild("includeAddresses");
			ListElem excludeAddresses = (ListElem) newData.getChild("excludeAddresses");

			if (includeAddresses.getNumChildren() < 0 && excludeAddresses.getNumChildren() < 0) {
				_startButton.setEnabled(false);
				break;
			}
			// Apply needs a non-blank name; a name of "   " trims to empty, so the event is
			// forwarded as clean instead of dirty.
			final boolean apply = _name.getText().trim().length() > 0;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_applyButton.setEnabled(apply);
				}
			});
			return super.eventOccurred(source, data, apply ? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
		}
		// Any clean event, including those synchronize sends, turns Apply off.
		case MVEventListener.EVENT_CLEAN:
			_applyButton.setEnabled(false);
			break;
		}
		return super.eventOccurred(source, data, event);
	}

	/**
	 * Loads the profile shown by this panel; UI updates are queued to the event thread, and
	 * bookkeeping for a run that has ended is cleared afterwards.
	 */
	public void initialize() {
		
		try {
			ElementIterator iterator;
				
			// The profile counts as started when the active-profile map has an entry under its id.
			MapElem activeProfiles =  (MapElem)_conduit.callRule("GetActiveProfileId", new ListElem());
			if(activeProfiles != null   && activeProfiles.getNumChildren() > 0 && activeProfiles.hasChild(_profile))
					_onStart = true;
			
			if (_profile.equals("NewProfile")) {
				String newP = _labels.getString("ProfileX");
				Element profiles = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));

				boolean nameNotUsed = false;
				String newP2 = "";
				int counter = 1;
				while (!nameNotUsed) {
					nameNotUsed = true;
					// Tries the ProfileX pattern with 1, 2, 3 and so on until no listed profile
					// has that name; if "Profile 1" exists the panel proposes the name formatted
					// with 2.
					newP2 = MessageFormat.format(newP, String.valueOf(counter++));
					iterator = profiles.iterator();
					while (iterator.hasNext() && nameNotUsed) {
						nameNotUsed = !newP2.equals(iterator.next().getChild("name").stringValue());
					}
				} 
				final String finalDisplay = newP2;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The listener is detached around setText so loading a name does not
						// itself mark the panel dirty.
						_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
						DiscoveryProfilePanel.this._name.setText(finalDisplay);
						_name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
						// setEnabled turns Apply off, so the dirty mark that follows must come
						// after it for a new profile to be saveable at once.
						setEnabled(true);
						setCursor(Cursor.getDefaultCursor());
						//reset the profile tabs to their default data
						((DiscoveryTabs) _profileProxy).setDefaults();
						actionPerformed(null);
						eventOccurred(DiscoveryProfilePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
						_name.selectAll();
						_name.requestFocus();

					}
				});
			} else {
				// Any target that is not exactly "NewProfile" must be a numeric id here.
				IntegerElem profileId = new IntegerElem(new Integer(_profile));
				Element profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get").add(profileId)));
	
				final Element finalProfile = profile;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
						// A copy gets its name from the CopyOfX pattern with the source name,
						// which keeps it apart from the source.
						DiscoveryProfilePanel.this._name.setText(_newProfile ? MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), finalProfile.getChild("name").stringValue()) : finalProfile.getChild("name").stringValue());
						_name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
						_description.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
						DiscoveryProfilePanel.this._description.setText(finalProfile.getChild("comment").stringValue());
						_description.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
						setEnabled(true);
						setCursor(Cursor.getDefaultCursor());
						// New or copied profiles are marked dirty after setEnabled, so Apply is
						// offered while the data is still unsaved.
						if(_newProfile == true){ //check if its a new profile.
							actionPerformed(null);
							eventOccurred(DiscoveryProfilePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
						}
						((DiscoveryTabs) _profileProxy).setData((MapElem)finalProfile);
						
						_name.selectAll();
						_name.requestFocus();
						setEnabled(true);
					}
				});
			}
	
			if(seTaskIdMap.containsKey(_profile))
			{
				// The running status is asked for under the stored task id with ".log" appended.
				String taskIdLog = seTaskIdMap.get(_profile) + ".log";
				ListElem parameter = new ListElem();
				StringElem taskIdLogElem = new StringElem(taskIdLog);
				parameter.add(taskIdLogElem);
				BooleanElem running = (BooleanElem)_conduit.callRule("GetProfileRunningStatus",parameter);
				// When that task is no longer running, Start is offered again and the profile's
				// active mark is removed.
				if(running.booleanValue() == false)
				{
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								_startButton.setEnabled(true);
								_stopButton.setEnabled(false);
							}
						});
					if(activeProfiles.hasChild(_profile))
					{
						try 
						{
							_conduit.callRule("RemoveActiveProfileId",new ListElem().add(_profile));
						}
						catch(Exception e)
						{
							
						}
					}
				}
				// The stored task id is dropped whether or not the task was still running.
				seTaskIdMap.remove(_profile);	
			}
			} catch (RuleException ole) {
				System.out.println("Exception caught in initialize() in DisProfilePanel" + ole.getMessage());
		} catch(OutputConduitException oce) {
			System.out.println("OutputConduitException caught in initialize() in Dis.Profile" +  oce.getMessage());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setCursor(Cursor.getDefaultCursor());
				}
			});

		}
	}

	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void dataRequestFailed(GetDataException e) {}

	/**
	 * Replaces seTaskIdMap with the stored map object given in the reply.
	 */
	public void dataUpdate(Hashtable values) {
		seTaskIdMap = (HashMap)((ObjectElem)values.get("LocalSettings.RunningDiscoveryProfiles")).objectValue();
	}

	/**
	 * Sends a clean event first so Apply turns off; a new profile only announces itself, while a
	 * stored one is reloaded from the service.
	 */
	public void refresh() {
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
		if (_newProfile)
			eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
		else {
			// The panel stays disabled with a wait cursor until the reload finishes or fails.
			setEnabled(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_conduit.post(new Runnable() {
				public void run() {
					 
					try {
						IntegerElem profileId = new IntegerElem(new Integer(_profile));
						final Element profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get").add(profileId)));

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Detaching the listeners keeps the reloaded text from producing
								// dirty events.
								_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
								DiscoveryProfilePanel.this._name.setText(profile.getChild("name").stringValue());
								_name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
								_description.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
								DiscoveryProfilePanel.this._description.setText(profile.getChild("comment").stringValue());
								_description.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
								setEnabled(true);
								setCursor(Cursor.getDefaultCursor());
							}
						});
					} catch(OutputConduitException oce) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setCursor(Cursor.getDefaultCursor());
							}
						});
					}
				}
			});
		}
	}

	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	/**
	 * Enables or disables every input together; Apply always ends up off, and Start and Stop
	 * follow _onStart only when the tabs hold address lists.
	 */
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		_nameLabel.setEnabled(enable);
		_name.setEnabled(enable);
		_descriptionLabel.setEnabled(enable);
		_description.setEnabled(enable);
		((DiscoveryTabs) _profileProxy).setEnabled(enable);
		_applyButton.setEnabled(false);
		//to set the start button enabled 
		MapElem newData = ((DiscoveryTabs) _profileProxy).getData();
		if(newData.hasChild("includeAddresses") || newData.hasChild("excludeAddresses"))
		{
			ListElem includeAddresses = (ListElem) newData.getChild("includeAddresses");
			ListElem excludeAddresses = (ListElem) newData.getChild("excludeAddresses");
	
			// With at least one include or exclude address, Start is offered unless a run is
			// active, in which case Stop is offered instead.
			if (includeAddresses.getNumChildren() > 0 || excludeAddresses. getNumChildren() > 0) 
			{		
				_startButton.setEnabled(true);
				if(_onStart) 
				{
					_startButton.setEnabled(false);
					_stopButton.setEnabled(true);
				} 
				else
				{
					_startButton.setEnabled(true);
					_stopButton.setEnabled(false);
				}
			}
		}
		
	}

	/**
	 * Stops listening for profile changes and writes seTaskIdMap back to local settings, so a
	 * later panel for the same profile sees the running task.
	 */
	public void shutDown() {
		super.shutDown();
		_conduit.removeObserver("discoveryService", "change", this, new RemoveObserverAdapter());		
		Hashtable table = new Hashtable(1);
		table.put("LocalSettings.RunningDiscoveryProfiles",new ObjectElem(seTaskIdMap));
		_localConduit.setData(table, new SetDataAdapter());
	}

	/**
	 * Saves the profile on the panel's conduit thread; the SynchronizationMonitor reports
	 * progress, completion or a rule failure with the trimmed name in each message.
	 */
	public void synchronize(SynchronizationListener listener) {

		SynchronizationMonitor syncMonitor = new SynchronizationMonitor(this, listener, _labels.getString("DiscoveryProfileChangesApplying") + ": "
				+ _name.getText().trim(), _labels.getString("DiscoveryProfilesChangesFinished") + ": " + _name.getText().trim(), _labels.getString("DiscoveryProfileChangesError") + ": "
				+ _name.getText().trim());

		_conduit.post(_threadId, new Runnable() {
			public void run() {
				
				try {
							
					eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
					String displayName = _name.getText().trim();
					
					// Profile list used to make the saved name unique among the other profiles.
					Element profiles = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));
					String baseName = _name.getText().trim();

					boolean nameNotUsed = false;
					Enumeration e;
					int counter = 2;
					String psName, pName;
					// Adds " (n)" until no other profile has the name; with "Lab" and "Lab (2)"
					// taken, "Lab" becomes "Lab (2)", then "Lab (3)", which is kept.
					while (!nameNotUsed) {
						nameNotUsed = true;
						e = profiles.getChildNames();
						while (e.hasMoreElements() && nameNotUsed) {
							psName = (String) e.nextElement();
							pName = profiles.getChild(psName).getChild("id").stringValue();
							// When editing a stored profile its own entry is skipped, so keeping
							// its current name is not a clash.
							if (!_newProfile && pName.equals(_profile)) {
								nameNotUsed = true;
							} else {
								nameNotUsed = !displayName.equals(profiles.getChild(psName).getChild("name").stringValue());
							}
						}
						if (nameNotUsed == false)
							displayName = baseName + " (" + counter + ")";

						counter++;
					}
					
					final String finalDisplay = displayName;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
							DiscoveryProfilePanel.this._name.setText(finalDisplay);
							_name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);							
						}
					});
					// The saved map is the tabs' data plus name, comment and, for Set, the id.
					MapElem newData = ((DiscoveryTabs) _profileProxy).getData();
					newData.addChild("name", new StringElem(finalDisplay));
					newData.addChild("comment", new StringElem(_description.getText()));
					String op;
					if (!_newProfile) {
						newData.addChild("id", new StringElem(_profile));
						op = "Set";
					} else {
						op = "Add";
					}
					MapElem protoMap = (MapElem)newData.getChild("protocolSettings");
					// Without IP_UNICAST or SLP_MULTICAST protocol settings the user must confirm
					// before the profile is saved.
					if (protoMap.hasChild("IP_UNICAST")||protoMap.hasChild("SLP_MULTICAST") )
					{
						// The service's reply becomes _profile; after an Add this is the new id,
						// which onStart compares with the id it started with.
						_profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add(op).add(newData))).stringValue();
						if(_newProfile) {
							_newProfile = false;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {									
									eventOccurred(DiscoveryProfilePanel.this, _profile, MVEventListener.EVENT_OPEN);
								}
							});		
						}
						
					}
					else
					{
						int status = confirmApply();
						if(status == JOptionPane.YES_OPTION){ 
							_profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add(op).add(newData))).stringValue();
							if(_newProfile) 
							{
								_newProfile = false;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {									
										eventOccurred(DiscoveryProfilePanel.this, _profile, MVEventListener.EVENT_OPEN);
									}
								});

							}
						}
						else 
						{
							// A declined save leaves the profile unsaved, marks it incomplete and
							// turns Apply off.
							eventOccurred(DiscoveryProfilePanel.this, new String(), MVEventListener.EVENT_INCOMPLETE);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									_applyButton.setEnabled(false);
								}
							});
							eventOccurred(DiscoveryProfilePanel.this, new String(), MVEventListener.EVENT_OPEN);
						}
					}
					// The finally block detaches the listener again and queues one remove-then-add
					// on the event thread, which runs after the queued setText, leaving exactly
					// one listener.
					_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					syncMonitor.finalCall();
					
					
				} catch (RuleException ole) {
					// Returning from this catch skips NOTBUSY and finalCall; the finally block
					// still runs.
					syncMonitor.ruleFailed(ole);
					ole.printStackTrace();
					return;
				} finally {
					_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							_name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
							_name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
						}
					});
					Runtime.getRuntime().gc();
				}				
			}
		});
		// Event 3 is sent right away, before the posted save has run, unless this is the panel's
		// own thread, where the save has already run in place.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Tells of a failed start and shows Start again.
	 */
	private void discoveryFailed() {
		eventOccurred(this, VisualProxy._labels.getString("DiscoveryFailed"), MVEventListener.EVENT_ERRORMESSAGE);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_startButton.setEnabled(true);
				_stopButton.setEnabled(false);
			}
		});
	}

	/**
	 * Asks whether to save a profile without those protocols and returns the dialog's answer.
	 */
	private int confirmApply() {
		final int[] status = { JOptionPane.NO_OPTION };
		Runnable ask = new Runnable() {
			public void run() {
				status[0] = JOptionPane.showConfirmDialog(DiscoveryProfilePanel.this,VisualProxy._labels.getString("ApplyProfileConfirmation"),VisualProxy._labels.getString("Apply"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
			}
		};
		// invokeAndWait throws when called on the event thread, so the dialog runs directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(ask);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// NO_OPTION stays if invokeAndWait fails, and closing the dialog returns CLOSED_OPTION;
		// neither is YES, so both count as declining.
		return status[0];
	}

	/**
	 * Runs from the Start button on the event thread; only the activation rule is called here, the
	 * rest is posted to the panel's conduit thread.
	 */
	protected void onStart() {

		try {
			
			final String startId = _profile;
			// Marks the profile active first; the service can refuse when too many discoveries are
			// active.
			Element action = _conduit.callRule("ChangeActiveProfileID", new ListElem().add(startId));
			if (action instanceof StringElem && action.stringValue().equals("DISCOVERY_LIMIT_EXCEEDS"))
			{
				_onStart = false;	
				// The refusal message shows the number of profiles currently active.
				eventOccurred(this, MessageFormat.format(_labels.getString("MaximumDiscoveryReached"), String.valueOf(_conduit.callRule("GetActiveProfileId", new ListElem()).getNumChildren())), MVEventListener.EVENT_ERRORMESSAGE);		
				eventOccurred(DiscoveryProfilePanel.this, new String(), MVEventListener.EVENT_NOTBUSY);
			}
			else{
				// Buttons are flipped on the event thread before the posted work runs.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_startButton.setEnabled(false);
						_stopButton.setEnabled(true);
						_onStart = true;
					}
				});
				
				_conduit.post(_threadId, new Runnable() {
					public void run() {
						
						try {
								eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
								eventOccurred(this, VisualProxy._labels.getString("StartingDiscovery"), MVEventListener.EVENT_STATUSMESSAGE);
								// The profile is saved first, so the run uses the settings
								// currently shown rather than the last applied ones. On this
								// thread the save runs in place and has finished on return.
								synchronize(); 
								// A profile not saved before gets its id from that save, so it
								// is marked active under that id instead of the one it had.
								if (!_profile.equals(startId)) {
									_conduit.callRule("RemoveActiveProfileId", new ListElem().add(startId));
									_conduit.callRule("ChangeActiveProfileID", new ListElem().add(_profile));
								}
								
								// A fresh task id is stored in seTaskIdMap and mapped to this
								// profile, which the completion and stop cleanup use to find it.
								seTaskId = (StringElem)_conduit.callRule("CallService",new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));
								seTaskIdMap.put(_profile, seTaskId.stringValue());
								MapElem request = new MapElem();
								request.addChild("taskId", seTaskId);
								_conduit.callRule("ChangeActiveDiscoveryID",new ListElem().add(seTaskId.stringValue()));
								_conduit.callRule("SetProfileDiscoveryMap",new ListElem().add(seTaskId.stringValue()).add(_profile));
								request.addChild("type", new StringElem("profile"));
								request.addChild("profileId", new StringElem(_profile));
								_activeDiscoveryId = seTaskId.stringValue();
								// Observers are added before the run request so status and device
								// events from the start of the run are received.
								_conduit.addObserver(DISCOVERY_SERVICE, "taskStatus", DiscoveryProfilePanel.this);
								_conduit.addObserver("deviceFactory", "deviceRemoved", DiscoveryProfilePanel.this);
								_conduit.addObserver("deviceFactory", "newDevice", DiscoveryProfilePanel.this);
								ListElem parm = null;
								parm = new ListElem().add("run").add(request);	
								_conduit.callRule("CallService", new ListElem().add("Discovery").add("Control").add(parm));
						}
						catch (RuleException ex) {
							_onStart = false;
							eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							// A detail starting with "core.ObjectStoreException:" is shown with
							// its text from character 54 onward between the DevicesLimit and
							// DevicesReached labels; other rule failures go to discoveryFailed.
							String err = ex.getDetail().toString();
							if(err.startsWith("core.ObjectStoreException:"))
							{
								String num = err.substring(54);
								eventOccurred(this, VisualProxy._labels.getString("DevicesLimit") + num + VisualProxy._labels.getString("DevicesReached"), MVEventListener.EVENT_ERRORMESSAGE);	
							}
							else {
								discoveryFailed();
							}
						}
						catch(OutputConduitException oce) {
							_onStart = false;
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
								eventOccurred(this, VisualProxy._labels.getString("DiscoveryFailed"), MVEventListener.EVENT_ERRORMESSAGE);
						}
					}
				});
			}
		} catch (Exception ee) {
			// Failures of the activation call end here and reset the state set for a run.
			_onStart = false;
			eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
			discoveryFailed();
			return;
		} finally {
			Runtime.getRuntime().gc();
		}
	}
	
	/**
	 * After the user confirms, stops discovery; the bookkeeping is cleaned up in each Stop's
	 * success callback.
	 */
	protected void onStop() {
		
		
		if (JOptionPane.showConfirmDialog(this, _labels.getString("StopDiscovery?"), _labels.getString("StopDiscovery??"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			RemoveObserverAdapter roa = new RemoveObserverAdapter();
			// Observers are released before the Stop requests, so the per-run handlers in event no
			// longer hear from these services.
			_conduit.removeObserver("discoveryService", "taskStatus", this, roa);
			_conduit.removeObserver("deviceFactory", "deviceRemoved", this, roa);
			_conduit.removeObserver("deviceFactory", "newDevice", this, roa);
			
			 eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
			
			 ListElem aList = null;
     		 try
     		 {
     		 	// Without the list of active ids nothing can be stopped, so an error is shown and
     		 	// the method returns.
     		 	aList = (ListElem)_conduit.callRule("GetActiveDiscoveryId",new ListElem());
     		 }
     		 catch(Exception exc)
     		 {
     		 	exc.printStackTrace();
     		 	eventOccurred(this, VisualProxy._labels.getString("ErrorCancellingDiscovery"), MVEventListener.EVENT_ERRORMESSAGE);
     		 	return;
     		 	}
			
     		 // Sends Stop for every id in the active list, not only the task this panel started.
     		 ElementIterator iterator = aList.iterator();
     		 while (iterator.hasNext())
     		 {
				// stopId is captured per iteration so each callback cleans up its own task;
				// _activeDiscoveryId ends as the last id in the list.
				final String stopId = iterator.next().stringValue();
				_activeDiscoveryId = stopId;
				_conduit.callMethod(DISCOVERY_SERVICE, "Control", new ListElem().add("Stop").add(new ListElem().add(new StringElem(_activeDiscoveryId))), new MethodListener() {
					public void methodFailed(MethodException e) {
						eventOccurred(DiscoveryProfilePanel.this, VisualProxy._labels.getString("ErrorCancellingDiscovery"), MVEventListener.EVENT_ERRORMESSAGE);
					}

					public void methodSucceeded(String target, String method, ListElem params, Element result) {
						setEnabled(true);
						_bSynchronizing = false;
						eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
						eventOccurred(DiscoveryProfilePanel.this, VisualProxy._labels.getString("FinishedCancellingDiscovery"), MVEventListener.EVENT_STATUSMESSAGE);
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						// These rule calls run on the event thread and block it until each
						// returns.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								_startButton.setEnabled(true);
								
								int i,count;
								ListElem aList = null;
								try
								{
						    		aList = (ListElem)_conduit.callRule("GetActiveDiscoveryId",new ListElem());
								}
								catch(Exception exc2)
								{
									exc2.printStackTrace();
									}
								MapElem profileMap = new MapElem();
								MapElem taskProfileMap = new MapElem();
								String taskId = stopId;
								try
								{
									profileMap = (MapElem)_conduit.callRule("GetProfileDiscoveryMap", new ListElem());
									taskProfileMap = (MapElem)_conduit.callRule("GetActiveProfileId", new ListElem());
								}
								catch(Exception e)
								{
									
								}
								// As in the completion handler, the profile is unmarked only when
								// the stopped task maps to a profile that is still active.
								if(profileMap.hasChild(taskId) && taskProfileMap.hasChild(""+profileMap.getChild(taskId).stringValue()))
								{
									try 
									{
										_conduit.callRule("RemoveActiveProfileId",new ListElem().add(profileMap.getChild(taskId).stringValue()));
										eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
									}
									catch(Exception e)
									{
										eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
									}
									try{
										_conduit.callRule("RemoveProfileDiscoveryMap",new ListElem().add(taskId));
										eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
									}
									catch(Exception e)
									{
										eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
									}
								}							
        						// Matching ids are removed by their index in the list fetched at
        						// the start of this callback.
        						if(aList != null )
        						{
        							 count = aList.getNumChildren();
        							 if (aList.getNumChildren() > 0)
        							 {
        								 for (i = 0;i < count;i++ )
        								 {
        									 if(aList.getChild(i).stringValue().equals(stopId))
        									 {	
        										 try
        										 {
        											 _conduit.callRule("RemoveActiveDiscoveryId",new ListElem().add(i));
        										 }
        										 catch(Exception exc1)
        										 {
        											 System.out.println("Exception on removing ids at while stopping discovery :"+exc1);
        										 }
        									 }
        								 }
        							 }
        								// Stop is turned off and _onStart cleared whether or not
        								// the id list could be read.
        								_onStart = false;
        								_stopButton.setEnabled(false);
        							}
        						else
        						{
        								_onStart = false;
        								_stopButton.setEnabled(false);
        							}
	        						}
						});
					}
				});
     		  			
     		 }
     		 	
		}
	}
}
