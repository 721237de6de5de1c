/*
 * A Swing settings panel that shows and edits device discovery settings: whether passive SLP
 * discovery is on and for which profile, how hostnames are resolved, and whether devices that stop
 * communicating are kept across restarts. The constructor builds the controls and wires listeners
 * that raise dirty, clean, complete and selection events. initialize() reads the current values
 * through the conduit and fills the controls, and synchronize() writes the edited values back. The
 * flags isInitialized, deviceStateChanged, devStateLoaded and stateChange carry state between
 * those two calls and the listeners, so initialize() is expected to run before synchronize().
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.SortedComboBoxModel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DiscoverySettingsPanel extends MVPanel
{
	private static final long serialVersionUID = -8625805513305781633L;
	/**
	 * Value paired with the localized "AllDevices" label when that entry is added to the profile
	 * chooser.
	 */
	static final String ALL_DEVICES = "<ALL_DEVICES>"; //$NON-NLS-1$
	
	String _persistentData;
	MVPCheckBox _listenSLP;
	MVPCheckBox _notCommunicatingCheck;
	MVPComboBox _dnsHostnameDiscoverySettings;
	/**
	 * Maps a hostname strategy label to the value sent to SetDeviceHostNameReadingSource; _modeSet
	 * holds the same pairs keyed the other way, for loading.
	 */
	private HashMap<String, String> _mode = new HashMap<String, String>();
	private HashMap<String, String> _modeSet = new HashMap<String, String>();
	VisualProxy _profileList;
	/**
	 * Holds the passive discovery enabled state as last loaded or sent; synchronize() compares it
	 * with the new state to decide whether SetPassive must be sent.
	 */
	private boolean stateChange = false;
	private ButtonGroup radioGroup;
	MVPRadioButton _keepAddressRadio;
	MVPRadioButton _keepDevInfoRadio;
	private RadioButtonHandler handler;
	/**
	 * Restart choice sent to SetStateDevicesOnRestart: 0 when unchecked, 1 for the keep-address
	 * radio, 2 for the keep-full-info radio.
	 */
	private int valueDevicesOnRestart = 0;
	/**
	 * Set by initialize() so that the next combo action, caused by loading the stored strategy,
	 * reports clean instead of dirty; the listener clears it again.
	 */
	private boolean isInitialized = false;
	/**
	 * While false, a radio event is taken as coming from the load and reports clean; the first
	 * such event sets it, and later radio events report dirty.
	 */
	private boolean deviceStateChanged = false;
	/**
	 * synchronize() sends the restart choice only when this is true, that is after it was loaded
	 * successfully or the user touched the checkbox.
	 */
	private boolean devStateLoaded = false;
	
	
	/*
	 * Tree:
	 *   DiscoverySettings
	 *   |  ListenSLP
	 *   |  AllDevices
	 *   |  [list of DiscoveryProfiles]
	 *   |  HostnameDiscoveryStrategy
	 *   |  DNSWINSOnly
	 *   |  DNSWINSDeviceQuery
	 *   |  DeviceQueryDNSWINS
	 *   |  DeviceQuery
	 *   StartupSettings
	 *   |	KeepNonComDevices
	 *   |	KeepAddress
	 *   |	KeepFullInfo
	 */
	
	public DiscoverySettingsPanel(OutputConduit pConduit)
	{
		// Builds two titled sections, discovery and startup, stacked one above the other inside
		// alignmentPanel.
		super(pConduit);
		setLayout(new GridBagLayout());
		this.setBackground(Color.LIGHT_GRAY);
		

		//Outer panel holding the discovery and startup panels
		JPanel alignmentPanel = new JPanel(new GridBagLayout());
		alignmentPanel.setBackground(Color.LIGHT_GRAY);
		
		//Setup the panels
		JPanel profilesPanel = new JPanel(new GridBagLayout());
		profilesPanel.setBorder(BorderFactory.createTitledBorder(_labels.getString("DiscoverySettings")));
		profilesPanel.setBackground(Color.LIGHT_GRAY);
		
		GridBagConstraints profilesGBC = new GridBagConstraints();
		
		//Listen SLP
		_listenSLP = new MVPCheckBox("ListenSLP");
		_listenSLP.setBackground(Color.LIGHT_GRAY);
		//Make the listening handler for this checkbox
		_listenSLP.addActionListener(new ActionListener(){
			//This will do the checking for changes
			public void actionPerformed(ActionEvent e)
			{
				eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
				// Re-applies the rule in setEnabled() so the profile chooser becomes enabled or
				// disabled with this checkbox.
				setEnabled(true);
			}
		});
		profilesGBC.gridx = 0;
		profilesGBC.gridy = 0;
		profilesGBC.gridwidth = 3;
		profilesGBC.insets = new Insets(20, 50, 5, 0);
		profilesGBC.anchor = GridBagConstraints.NORTHWEST;
		profilesPanel.add(_listenSLP, profilesGBC);
	
		//Profile Chooser
	
		_profileList = _conduit.requestVisualProxy("clientui.device.discovery.ProfileSelectionPanel");
		((ProfileSelectionPanel) _profileList).setSize(new Dimension(100,20));
		((ProfileSelectionPanel) _profileList).add(_labels.getString("AllDevices"), ALL_DEVICES);
		//Choosing a profile turns on the "Listen for SLP" check box
		((ProfileSelectionPanel) _profileList).addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				//set listen for SLPS
				_listenSLP.setSelected(true);
				// Checking the box first and then calling setEnabled() makes sure the chooser
				// stays enabled after a choice; complete and selection are then raised in that
				// order.
				setEnabled(true);
				eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
				eventOccurred(this, new String(), MVEventListener.EVENT_SELECTION);
			}
		});
		//Forward the chooser's events to this panel
		
		for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
		{
			_profileList.registerForEvent(i, this);
		}
		_profileList.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		_profileList.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);		
		_profileList.registerForEvent(MVEventListener.EVENT_BUSY, this);
		_profileList.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
		_profileList.registerForEvent(MVEventListener.EVENT_SELECTION, this);
		_profileList.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_profileList.registerForEvent(MVEventListener.EVENT_CLEAN, this);
	
		((JComponent)_profileList).setBackground(Color.LIGHT_GRAY);
		profilesGBC.gridx = 1;
		profilesGBC.gridy = 1;
		profilesGBC.insets = new Insets(5, 80, 5, 0);
		profilesGBC.anchor = GridBagConstraints.NORTHWEST;
		profilesPanel.add((JComponent)_profileList, profilesGBC);
	
		//Combo box for choosing selection strategy
		MVPLabel DNSHostnameStrategyLabel = new MVPLabel("HostnameDiscoveryStrategy");
		DNSHostnameStrategyLabel.setBackground(Color.LIGHT_GRAY);
		profilesGBC.gridx = 0;
		profilesGBC.gridy = 2;
		profilesGBC.weightx = 1;
		profilesGBC.insets = new Insets(5, 50, 0, 0);
		profilesGBC.anchor = GridBagConstraints.NORTHWEST;
		profilesPanel.add(DNSHostnameStrategyLabel, profilesGBC);
	
		// Strategy labels and the rule values they map to, in both directions
		String DNSWINSOnly = _labels.getString("DNSWINSOnly");
		String DNSWINSDeviceQuery = _labels.getString("DNSWINSDeviceQuery");
		String DeviceQueryDNSWINS = _labels.getString("DeviceQueryDNSWINS");
		String DeviceQuery = _labels.getString("DeviceQuery");
		SortedComboBoxModel _hostnameDiscoveryLabels = new SortedComboBoxModel();
		_hostnameDiscoveryLabels.addItem(DNSWINSOnly);
		_hostnameDiscoveryLabels.addItem(DNSWINSDeviceQuery);
		_hostnameDiscoveryLabels.addItem(DeviceQueryDNSWINS);
		_hostnameDiscoveryLabels.addItem(DeviceQuery);
		// Example: choosing the DNSWINSOnly label sends "3", and a stored value of "0" selects the
		// DeviceQueryDNSWINS label.
		_mode.put(DNSWINSOnly, "3");
		_mode.put(DNSWINSDeviceQuery, "2");
		_mode.put(DeviceQueryDNSWINS, "0");
		_mode.put(DeviceQuery, "1");
		
		_modeSet.put("3", DNSWINSOnly);
		_modeSet.put("2", DNSWINSDeviceQuery);
		_modeSet.put("0", DeviceQueryDNSWINS);
		_modeSet.put("1", DeviceQuery);
		
		_dnsHostnameDiscoverySettings = new MVPComboBox(_hostnameDiscoveryLabels);
		_dnsHostnameDiscoverySettings.setBackground(Color.LIGHT_GRAY);
		
		//Make handler that checks for changes
		_dnsHostnameDiscoverySettings.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// The first action after initialize() comes from the load and reports clean; every
				// later change by the user reports dirty.
				if(isInitialized)
				{
					eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
					isInitialized = false;
				} else
					eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
			}
		});
		profilesGBC.gridx = 3;
		profilesGBC.gridy = 2;
		profilesGBC.insets = new Insets(5, 5, 20, 10);
		profilesGBC.anchor = GridBagConstraints.NORTHWEST;
		profilesPanel.add(_dnsHostnameDiscoverySettings, profilesGBC);

		//Setup the startup panel
		JPanel startupPanel = new JPanel(new GridBagLayout());
		startupPanel.setBorder(BorderFactory.createTitledBorder(_labels.getString("StartupSettings")));
		startupPanel.setBackground(Color.LIGHT_GRAY);
		GridBagConstraints startupPanelGBC = new GridBagConstraints();
		
		//Keep non-communicating devices checkbox
		_notCommunicatingCheck = new MVPCheckBox("KeepNonComDevices");
		_notCommunicatingCheck.setBackground(Color.LIGHT_GRAY);
		_notCommunicatingCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
				setEnabled(true);
				
				// The two radios can only be used while the checkbox is checked.
				_keepAddressRadio.setEnabled(_notCommunicatingCheck.isSelected());
				_keepDevInfoRadio.setEnabled(_notCommunicatingCheck.isSelected());
				// Unchecking resets the stored choice to 0 before the radios change. Checking
				// sets 1 to match the "keep address" radio selected below.
				valueDevicesOnRestart = (_notCommunicatingCheck.isSelected()) ? 1 : 0;
				// Marks the restart choice as known, so synchronize() writes it even if loading it
				// failed.
				devStateLoaded = true;
				
				// Checking selects keep-address, which also runs RadioButtonHandler and sets the
				// value to 1 again.
				_keepAddressRadio.setSelected(_notCommunicatingCheck.isSelected());
			}
		});
		
		startupPanelGBC.gridx = 0;
		startupPanelGBC.gridy = 0;
		startupPanelGBC.gridwidth = 2;
		startupPanelGBC.insets = new Insets(20, 50, 0, 0);
		startupPanelGBC.anchor = GridBagConstraints.NORTHWEST;
		startupPanel.add(_notCommunicatingCheck, startupPanelGBC);
	
		_keepAddressRadio = new MVPRadioButton("KeepAddress");
		_keepDevInfoRadio = new MVPRadioButton("KeepFullInfo");
		_keepAddressRadio.setBackground(Color.LIGHT_GRAY);
		_keepDevInfoRadio.setBackground(Color.LIGHT_GRAY);
		
		// One handler serves both radios and tells them apart by the event source.
		handler = new RadioButtonHandler();
		_keepAddressRadio.addItemListener(handler);
		_keepDevInfoRadio.addItemListener(handler);
		
		// The group keeps at most one of the two radios selected.
		radioGroup = new ButtonGroup();
		
		radioGroup.add(_keepAddressRadio);
		radioGroup.add(_keepDevInfoRadio);
	
		startupPanelGBC.gridx = 1;
		startupPanelGBC.gridy = 1;
		startupPanelGBC.weightx = 1;
		startupPanelGBC.insets = new Insets(0, 100, 0, 0);
		startupPanelGBC.anchor = GridBagConstraints.NORTHWEST;
		startupPanel.add(_keepAddressRadio, startupPanelGBC);
		
		startupPanelGBC.gridx = 1;
		startupPanelGBC.gridy = 2;
		startupPanelGBC.insets = new Insets(0, 100, 20, 0);
		startupPanelGBC.anchor = GridBagConstraints.NORTHWEST;
		startupPanel.add(_keepDevInfoRadio, startupPanelGBC);	
		
		GridBagConstraints alignmentGBC = new GridBagConstraints();
		alignmentGBC.gridx = 0;
		alignmentGBC.gridy = 0;
		alignmentGBC.insets = new Insets(10, 10, 2, 10);
		alignmentGBC.fill = GridBagConstraints.HORIZONTAL;

		alignmentPanel.add(profilesPanel, alignmentGBC);
		
		alignmentGBC.gridx = 0;
		alignmentGBC.gridy = 1;
		alignmentGBC.insets = new Insets(2, 10, 10, 10);
		alignmentGBC.fill = GridBagConstraints.HORIZONTAL;
		
		alignmentPanel.add(startupPanel, alignmentGBC);
		

		//Add all the panels
		GridBagConstraints panelConstraints = new GridBagConstraints();
		panelConstraints.gridx = 0;
		panelConstraints.gridy = 0;
		panelConstraints.fill = GridBagConstraints.BOTH;
		add(alignmentPanel, panelConstraints);
		
	}
	
	private class RadioButtonHandler implements ItemListener
	{

		public void itemStateChanged(ItemEvent event) 
		{
			// Neither branch checks whether the event is a select or a deselect, so both buttons
			// report when the group moves the selection. The group deselects the old button before
			// it selects the new one, so the value of the newly selected button is written last.
			// Example: moving from keep-address to keep-full-info writes 1, then 2.
			if(event.getSource() == _keepAddressRadio)
			{
				valueDevicesOnRestart = 1;
				if(!deviceStateChanged)
				{
					deviceStateChanged = true;
					eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
				}
				else
					eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
			}
			else if(event.getSource() == _keepDevInfoRadio)
			{
				valueDevicesOnRestart = 2;
				if(!deviceStateChanged)
				{
					deviceStateChanged = true;
					eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
				}
				else
					eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
			}
		}
		
	}
	
	/**
	 * Turns a stored restart value into a radio selection. Values other than 0, 1 and 2 change
	 * nothing. Selecting a radio here runs RadioButtonHandler, which updates valueDevicesOnRestart
	 * and raises clean or dirty.
	 */
	private void enableDevStateRadios(int pValue)
	{
		if(pValue == 0)
		{
			_keepAddressRadio.setSelected(false);
			_keepDevInfoRadio.setSelected(false);	
		}
		else if(pValue == 1)
		{
			_keepAddressRadio.setSelected(true);
		}
		else if(pValue == 2)
		{
			_keepDevInfoRadio.setSelected(true);
		}
		
	}
	
	//The profile chooser is only enabled while SLP listening is selected
	public void setEnabled(boolean pB)
	{
		// The chooser's enabled state follows the SLP checkbox, whatever value pB has.
		super.setEnabled(pB);
		if (_listenSLP.isSelected())
		{
			((JComponent)_profileList).setEnabled(true);
		}
		else
		{
			((JComponent)_profileList).setEnabled(false);
		}
	}
	
	public void initialize()
	{
		// Stays empty when no profile is reported, and is passed to the chooser in that state.
		String profileID = new String();
		boolean keepNonCom = false;
		isInitialized = true;
		// Reset so that synchronize() skips the restart rule unless loading it below succeeds.
		devStateLoaded = false;
		try {
			//Get persistent data
			_persistentData = _conduit.callRule("GetPersistentData",
					new ListElem().add("user")).stringValue();
			try {
				// The GetPassive reply may hold an "enabled" boolean and a "profiles" list of
				// integer IDs.
				Element passiveProps = _conduit.callMethod("discoveryService",
					"Configure", new ListElem().add("GetPassive"));
				//Update enabled
				if ((passiveProps.hasChild("enabled")
						&& ((BooleanElem) passiveProps.getChild("enabled")).booleanValue()))
				{
					keepNonCom = true;
					// This records the loaded enabled state. synchronize() sends SetPassive
					// when the state differs from it or while listening is on.
					stateChange = true;
				}
				//Get profileids
				if (passiveProps.hasChild("profiles"))
				{
					ListElem profileList = (ListElem)passiveProps.getChild("profiles");
					// Only the first profile ID is used; any further entries are ignored.
					if (profileList.hasChild(0)) 
					{
						IntegerElem p = (IntegerElem) profileList.getChild(0);
						profileID = new String(p.stringValue());
					}
				}
				try 
				{
					// The reply's first child is the stored strategy value, turned back into its
					// label through _modeSet. A value with no pair passes null to setSelectedItem,
					// and any exception leaves the current selection in place.
					Element DNSMode =  _conduit.callRule("GetDeviceHostNameReadingSource");
					
					_dnsHostnameDiscoverySettings.setSelectedItem(_modeSet.get(DNSMode.getChild(0).stringValue()));
					
				}catch (Exception e){}
				try 
				{
					
					Element devState =  _conduit.callRule("GetStateDevicesOnRestart");
					
					// 0 means do not keep; 1 or 2 picks the matching radio.
					int value = devState.getChild(0).intValue();
					devStateLoaded = true;
					// setSelected does not fire the checkbox's ActionListener, so the radio
					// enabling that listener does is repeated here by hand.
					_notCommunicatingCheck.setSelected(value > 0 ? true : false);
					
					if(value > 0)
					{
						_keepAddressRadio.setEnabled(true);
						_keepDevInfoRadio.setEnabled(true);
						// Example: value 2 checks the box, enables the radios and selects
						// keep-full-info. The handler then sets the value to 2, reports clean
						// because deviceStateChanged is still false, and sets that flag.
						enableDevStateRadios(value);
					}
					else
					{
						_keepAddressRadio.setEnabled(false);
						_keepDevInfoRadio.setEnabled(false);
						enableDevStateRadios(value);
						// No radio was selected by the load, so the first radio event is the user's.
						deviceStateChanged = true;
					}
					
				}catch (Exception e){}
			} 
			catch (MethodException e) 
			{
				System.out.println("Caught MethodException in Initialize():" //$NON-NLS-1$
					+ e.getMessage());
			}
		} 
		catch (RuleException e) 
		{
			System.out.println("Caught RuleException in Initialize():" + e.getMessage()); //$NON-NLS-1$
		}
		// SLP listening is checked only when passive discovery reported itself enabled, and stays
		// unchecked if any load above failed.
		_listenSLP.setSelected(keepNonCom);
		((ProfileSelectionPanel) _profileList).setProfileID(profileID);
		eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
		// Raises complete once the controls are filled, then syncs the chooser's enabled state
		// with the checkbox.
		setEnabled(true);
	}
		
	public void synchronize(SynchronizationListener pListener)
	{
		try {
			//Get ready for synchronization
			SynchronizationMonitor monitor = new SynchronizationMonitor(
					this, pListener);
			
			// The chooser's current entry, compared below with the localized "AllDevices" label.
			String profile = ((ProfileSelectionPanel) _profileList).getProfile();
			// The enabled flag sent to passive discovery mirrors the SLP checkbox.
			boolean notCommunicating = _listenSLP.isSelected();
			monitor.incrementCalls();
			MapElem passiveProps = new MapElem();
			if (_listenSLP.isSelected())
			{
				// The all-devices entry is sent as an empty profile list; any other entry sends
				// its ID as a single integer.
				if (profile.equals(_labels.getString("AllDevices")))
				{
					passiveProps.addChild("enabled", BooleanElem.valueOf(notCommunicating));
					passiveProps.addChild("profiles", new ListElem());
				}
				else
				{
					String _profileID = ((ProfileSelectionPanel) _profileList).getProfileID();
					IntegerElem profileID = new IntegerElem(new Integer(_profileID));
					passiveProps.addChild("enabled", BooleanElem.valueOf(notCommunicating));
					passiveProps.addChild("profiles", new ListElem().add(profileID));
				}
			}
			else //SLP listening is off
			{
				notCommunicating = false;
				passiveProps.addChild("enabled", BooleanElem.valueOf(notCommunicating));
				passiveProps.addChild("profiles", new ListElem());
			}

			
			//Reconfigure passive discovery when the enabled state changed or while listening is on
			if(stateChange != notCommunicating || notCommunicating)
			{
				monitor.incrementCalls();
				// Unlike the two rule calls below, this call is not given the monitor.
				_conduit.callMethod("discoveryService", "Configure",
					new ListElem().add("SetPassive").add(passiveProps));
				stateChange = notCommunicating;
			}
			
			
			
			monitor.incrementCalls();
			
			// The selected label is mapped back through _mode; for example the DeviceQuery label
			// sends "1".
			_conduit.callRule("SetDeviceHostNameReadingSource", 
					new ListElem().add(_mode.get(_dnsHostnameDiscoverySettings.getSelectedItem())), monitor);
			monitor.finalCall();
			
			// The restart choice is written only when it was loaded or changed by the user, so a
			// failed load cannot overwrite the stored value with 0.
			if (devStateLoaded)
			{
				_conduit.callRule("SetStateDevicesOnRestart", new ListElem().add(valueDevicesOnRestart), monitor);
				monitor.finalCall();
			}
			
			// Reports clean once all calls have been issued; after a MethodException this step is
			// skipped and the panel keeps its dirty state.
			eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
			
		} catch (MethodException e) {
			System.out.println("Caught MethodException in Synchronize():" //$NON-NLS-1$
					+ e.getMessage());
			e.printStackTrace();

		}
		
	}

}
