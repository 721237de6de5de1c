/*
 * Shows and edits the wireless settings of one or several print-server targets, once each target
 * passes session authentication and authorization checks. The constructor checks every
 * ';'-separated target and either builds the settings form with buildGUI or shows a message,
 * adding a password prompt when a single target is unauthorized. A correct password, checked by
 * onOk against the value initialize loaded, adds the adapter to a session list held by the local
 * conduit and then builds the form. initializeGUI fills the form from settingManager, combo
 * listeners keep BSS type, channel and security consistent, and synchronize sends the fields back.
 */
package com.dranotia.clientui.device.printserver.wlan;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WLANSettingsPanel
	extends MVPanel
    implements ItemListener, ActionListener, DataListener, DocumentListener, SetDataListener
{
	private static final long serialVersionUID = -7640850014085761303L;

	/**
	 * Logical setting names exchanged with settingManager; getSettingsName maps each to a display
	 * label for warning messages.
	 */
	public static final String		WIRELESS_SSID					= "wireless.ServiceSetID";
	public static final String		WIRELESS_BSS_TYPE				= "wireless.BasicServiceSetType";
	public static final String		WIRELESS_DESIRED_CHANNEL_NO		= "wireless.DesiredChannelNumber";
	public static final String		WIRELESS_VALID_CHANNELS			= "wireless.ValidChannels";
	public static final String		WIRELESS_NETWORK_COMPATIBILITY	= "wireless.NetworkCompatibility";
	public static final String		WIRELESS_SECURITY_MODE			= "wireless.SecurityMode";
	public static final String		WIRELESS_802_1xEncryptionMode	= "wireless.802_1xEncryptionMode";

	/**
	 * Longest SSID accepted; the SSID field's LimitInputCharactersDocument stops input past this
	 * length.
	 */
	public static final int			SSID_MAX_LENGTH	= 32;

	MVPButton				_applyButton;
	MVPButton				_undoButton;
	JPanel					_buttonPanel;

	JPanel					_mainPanel;
	JTextField				_ssidTextField;
	MVPComboBox				_bssTypeCombo;
	MVPComboBox				_channelCombo;
	MVPComboBox				_networkCompatibilityCombo;
	/**
	 * Model behind _wirelessCombo, kept so actionPerformed can remove the WPA-PSK entry and
	 * reinsert it at index 2.
	 */
	DefaultComboBoxModel	_wirelessComboModel;
	MVPComboBox				_wirelessCombo;
	MVPComboBox				_EncryptionMode802Combo;

	/**
	 * Security sub-panel shown in the CENTER region for WEP or WPA-PSK, or null when none;
	 * itemStateChanged swaps it and synchronize forwards to it.
	 */
	VisualProxy				_currentProxy;
	OutputConduit			_conduit;
	/**
	 * One target path, or several joined with ';'; a ';' anywhere makes this a multiple selection.
	 */
	String					_target;

	/**
	 * Last GetSettingInfo reply for a single target; actionPerformed reads the current channel
	 * from it when switching to ad hoc.
	 */
	Element					_result;
	Hashtable				_params;

	boolean					_isMultipleSelection	= false;
	private LocalConduit	_localConduit			= LocalConduit.getInstance();
	/**
	 * Adapter name to display name for adapters unlocked by password in this session; replaced by
	 * dataUpdate and extended by onOk.
	 */
	Hashtable				_localConduitDeviceList	= new Hashtable();

	/**
	 * Password entry of the unauthorized-device prompt; its document listener drives the OK
	 * button.
	 */
	private JPasswordField	_oldPassword			= new JPasswordField(17);

	private MVPButton		_okButton;

	/**
	 * Becomes false as soon as one target reports itself unauthenticated; then only a message is
	 * shown.
	 */
	boolean					_authenticationFlag		= true;

	/**
	 * Print-server password and resolved adapter name, set only by initialize for a single target
	 * and read by onOk.
	 */
	private String			_passwordString;
	private String			_adapterName;

	public WLANSettingsPanel(OutputConduit theConduit, Hashtable theParams)
	{
		super(theConduit);

		_params = theParams;
		// Requires a "Target" entry in the parameters; surrounding whitespace is dropped before
		// the ';' check.
		_target = ((String) theParams.get("Target")).trim();

		if (_target.indexOf(';') != -1)
		{
			_isMultipleSelection = true;
		}

		_conduit = theConduit;

		setLayout(new BorderLayout());

		setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 0));

		// Stays true only if every target passes; the loop stops at the first unauthorized target,
		// so one failing device in a list decides the result.
		boolean tempAuthorizationFlag = true;
		StringTokenizer sTokenizer = new StringTokenizer(_target, ";");

		while (sTokenizer.hasMoreTokens())
		{
			tempAuthorizationFlag = checkTargetAuthorizedState(sTokenizer.nextToken());

			if (tempAuthorizationFlag == false)
			{
				break;
			}
		}

		// A second pass over the same targets decides authentication on its own, again stopping at
		// the first failure.
		StringTokenizer sTokenizerForAuthentication = new StringTokenizer(_target, ";");

		while (sTokenizerForAuthentication.hasMoreTokens())
		{
			_authenticationFlag = checkTargetAuthenticationState(sTokenizerForAuthentication.nextToken());

			if (_authenticationFlag == false)
			{
				break;
			}
		}

		// Four outcomes: an authenticated single unauthorized target gets a password prompt, an
		// authenticated multiple selection with an unauthorized target gets a message, fully
		// authorized targets get the settings form, and any unauthenticated target gets a message.
		if (_authenticationFlag == true)
		{
			//Single Selection and unauthorized device
			if ((!_isMultipleSelection) && (tempAuthorizationFlag == false))
			{
				int tempXCoordinate = 0;
				int tempYCoordinate = 0;
				/** Panel for the Unauthorized device Main Panel */
				JPanel tempPanel = new JPanel(new GridBagLayout());
				tempPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				tempPanel.setBackground(Color.white);

				/** Construct for laying out the Label and field */
				GridBagConstraints tempConstraints = new GridBagConstraints();

				tempConstraints.anchor = GridBagConstraints.NORTHWEST;
				tempConstraints.gridx = 0;
				tempConstraints.gridy = 0;
				tempConstraints.weightx = 1;
				tempConstraints.weighty = 1;
				tempConstraints.gridwidth = 3;

				/** Label for unauthorizing the device */
				MVPLabel unauthorizeDevice = new MVPLabel("UnauthorizeddeviceSingle");
				tempPanel.add(unauthorizeDevice, tempConstraints);

				// tempXCoordinate becomes 1, so the password row below lands at gridx 0 and gridy
				// 2, under the message label.
				tempXCoordinate++;

				/** Panel for the Device Password Label and Password field */
				JPanel tempLabelTextPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				tempLabelTextPanel.setBackground(Color.white);

				MVPLabel deviceNamePasswordLabel = new MVPLabel("DevicePasswordLabel");
				tempLabelTextPanel.add(deviceNamePasswordLabel);

				// Each edit of the password re-evaluates the OK button through changedUpdate.
				_oldPassword.getDocument().addDocumentListener(this);
				tempLabelTextPanel.add(_oldPassword);

				tempConstraints.gridx = tempXCoordinate - 1;
				tempConstraints.gridy = tempYCoordinate + 2;
				tempConstraints.gridwidth = 1;
				tempPanel.add(tempLabelTextPanel, tempConstraints);

				//Ading the tempPanel to the WLAN panel for displaying the screen
				add(tempPanel, BorderLayout.NORTH);

				/** Panel for the Ok button */
				JPanel tempInnerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
				tempInnerPanel.setBackground(Color.white);

				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
				// OK stays disabled until the password field holds at least one character.
				_okButton.setEnabled(false);
				_okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						onOk();
					}
				});
				tempInnerPanel.add(_okButton);

				add(tempInnerPanel, BorderLayout.CENTER);

				/** Refreshes the layout and focuses the password field */
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						revalidate();
						repaint();

						_oldPassword.requestFocus();
					}
				});
			}

			// Multiple selection with unauthorized device
			else if ((_isMultipleSelection) && (tempAuthorizationFlag == false))
			{
				/** Panel for the Unauthorized device Main Panel */
				JPanel tempPanel = new JPanel(new GridBagLayout());
				tempPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				tempPanel.setBackground(Color.white);

				/** Construct for laying out the Label and field */
				GridBagConstraints tempConstraints = new GridBagConstraints();

				tempConstraints.anchor = GridBagConstraints.NORTHWEST;
				tempConstraints.gridx = 0;
				tempConstraints.gridy = 0;
				tempConstraints.weightx = 1;
				tempConstraints.weighty = 1;

				/** Label for unauthorizing the device */
				MVPLabel unauthorizeDevice = new MVPLabel("Oneormoreunauthorizeddevices");
				tempPanel.add(unauthorizeDevice, tempConstraints);

				//Ading the tempPanel to the WLAN panel for displaying the screen
				add(tempPanel, BorderLayout.NORTH);

				/** Refreshes the layout */
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						revalidate();
						repaint();
					}
				});
			}
			else
			{
				buildGUI();
			}
		}
		else
		{
			/** Panel for the Unauthorized device Main Panel */
			JPanel tempPanel = new JPanel(new GridBagLayout());
			tempPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			tempPanel.setBackground(Color.white);

			/** Construct for laying out the Label and field */
			GridBagConstraints tempConstraints = new GridBagConstraints();

			tempConstraints.anchor = GridBagConstraints.NORTHWEST;
			tempConstraints.gridx = 0;
			tempConstraints.gridy = 0;
			tempConstraints.weightx = 1;
			tempConstraints.weighty = 1;

			/** Label for unauthenticating the device */
			MVPLabel unauthenticatedDevice = new MVPLabel("OneorMoreUnauthenticatedDevices");
			tempPanel.add(unauthenticatedDevice, tempConstraints);

			//Ading the tempPanel to the WLAN panel for displaying the screen
			add(tempPanel, BorderLayout.NORTH);

			/** Refreshes the layout */
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Reports whether a target is authenticated. Null or empty targets, and targets whose name
	 * after the first 22 characters (the length of the "deviceFactory.devices." prefix) begins
	 * with "prtSnmp", count as authenticated. A "prt" printer node is resolved to its adapter
	 * through its connected devices; any other target is itself the adapter. The adapter's
	 * getDeviceAuthenticationState answer decides, and any exception leaves the result false.
	 */
	boolean checkTargetAuthenticationState(Object theDevice)
	{
		boolean tempAuthenticationFlag = false;
		String tempAdapterName = new String();
		String tempParameter = (String) theDevice;
		Vector tempVector = new Vector(1, 1);
		tempVector.addElement("SessionBased.AuthorizedDeviceList");
		// Also asks the local conduit for the session's authorized list with this panel as
		// listener; dataUpdate stores the answer in _localConduitDeviceList.
		_localConduit.getData(tempVector, this);

		if ((tempParameter == null) || (tempParameter.equals("")))
		{
			return true;

		}

		String tempDeviceName = tempParameter.substring(22);

		if (!tempDeviceName.startsWith("prtSnmp"))
		{
			//For a printer node the adapter name is taken from its connected devices.

			if (tempDeviceName.startsWith("prt"))
			{
				try
				{
					//The call to get all the Children of a Target
					String tConnectedDevices = ".connectedDevices";
					Element deviceConnectedDevices = _conduit.getData(tempParameter + tConnectedDevices);
					ElementIterator deviceElemIterator = deviceConnectedDevices.iterator();
					while (deviceElemIterator.hasNext())
					{
						// When several connected devices are maps, the name of the last one is
						// kept.
						Element elem = deviceElemIterator.next();
						if (elem instanceof MapElem)
						{
							//to get the adapter Name from the  connected device
							tempAdapterName = (elem.getChild("name")).stringValue();
						}
					}
				}

				catch (Exception e)
				{}

			}
			else
			//Otherwise the target itself is the adapter
			{
				tempAdapterName = (String) theDevice;
			}

			BooleanElem _deviceAuthenticationState = null;

			try
			{
				// A non-BooleanElem answer fails the cast and, like a conduit error, leaves the
				// flag false.
				_deviceAuthenticationState = (BooleanElem) _conduit.getData(tempAdapterName + ".getDeviceAuthenticationState");

				if (_deviceAuthenticationState.booleanValue())
				{
					tempAuthenticationFlag = true;
				}
				else
				{
					tempAuthenticationFlag = false;
				}
			}
			catch (Exception e)
			{}

			return tempAuthenticationFlag;
		}
		else
		{
			//prtSnmp devices are treated as authenticated
			return true;
		}

	}

	/**
	 * itemStateChanged
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// Only selections in the security-mode combo matter; deselect events and events from the
		// 802.1x combo, which also lists this panel, are ignored.
		if ((e.getStateChange() == ItemEvent.SELECTED) && (e.getSource() == _wirelessCombo))
		{
			final int selectedIndex = _wirelessCombo.getSelectedIndex();
			if (_currentProxy != null)
			{
				// Stop listening to the old sub-panel for every message event and the dirty event
				// before removing it, so it no longer reports into this panel.
				for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
				{
					_currentProxy.unregisterForEvent(i, this);
				}
				_currentProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);

				remove((JComponent) _currentProxy);
			}

			// Index 1 ("WEP") loads the WEP panel and index 2 ("WPA-PSK" in the full list) the
			// WPA-PSK panel; Disabled, 802.1x and WPA2-PSK show no sub-panel.
			if (selectedIndex == 1)
			{
				_currentProxy = _conduit.requestVisualProxy("clientui.device.printserver.wlan.WEPPanel", _params);
			}
			else if (selectedIndex == 2)
			{
				_currentProxy = _conduit.requestVisualProxy("clientui.device.printserver.wlan.WPAPSKPanel", _params);
			}
			else
			{
				_currentProxy = null;
			}

			// The old sub-panel was removed at once, while the new one is added and subscribed
			// later on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (selectedIndex != 0)
					{

						if (_currentProxy != null)
						{
							add((JComponent) _currentProxy, BorderLayout.CENTER);
							for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
							{
								_currentProxy.registerForEvent(i, WLANSettingsPanel.this);
							}

							_currentProxy.registerForEvent(MVEventListener.EVENT_DIRTY, WLANSettingsPanel.this);
						}
					}
					else
					{
						_currentProxy = null;
					}

					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Handles actions from the BSS type and network compatibility combos, keeping security options
	 * in line with the BSS type. Switching to ad hoc (index 1) resets security to Disabled and
	 * removes WPA-PSK, which moves later entries down one index; switching back to infrastructure
	 * (index 0) reinserts it at index 2, resets the channel to its first entry and disables
	 * channel choice. The security combo is enabled at the end either way, which is what enables
	 * it in multiple selection.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if ((_bssTypeCombo.getSelectedIndex() == 1) && (_wirelessComboModel.getIndexOf("WPA-PSK") != -1))
		{
			_wirelessCombo.setSelectedIndex(0);
			_wirelessComboModel.removeElement("WPA-PSK");
			if (_isMultipleSelection == true)
			{
				// Index 11 is the twelfth channel entry and is chosen only when the list is long
				// enough, e.g. 14 entries select the twelfth while 11 entries leave the selection
				// as it is.
				if (_channelCombo.getItemCount() > 11)
				{
					_channelCombo.setSelectedIndex(11);
				}
			}
			else
			{
				// Single target: restore the device's own current channel index from the last
				// GetSettingInfo reply.
				_channelCombo.setSelectedIndex(((_result.getChild(WIRELESS_DESIRED_CHANNEL_NO)).getChild("current")).intValue());
			}
			_channelCombo.setEnabled(true);
		}
		else if ((_bssTypeCombo.getSelectedIndex() == 0) && (_wirelessComboModel.getIndexOf("WPA-PSK") == -1))
		{
			_wirelessComboModel.insertElementAt("WPA-PSK", 2);

			_channelCombo.setSelectedIndex(0);
			_channelCombo.setEnabled(false);
		}
		_wirelessCombo.setEnabled(true);
	}

	/** Loads the print server password of a single target */
	public void initialize()
	{
		// Only a single target has a password to check; for a "prtSnmp" target nothing is loaded
		// and _passwordString and _adapterName stay unset.
		if (!_isMultipleSelection)
		{
			// Building devicelist for the target
			ListElem deviceListForGetSettingInfo = new ListElem();
			MapElem deviceSpecForGetSettingInfo = new MapElem();
			ListElem deviceListA = new ListElem();
			if (!_target.startsWith("deviceFactory.devices.prtSnmp"))
			{
				if (_target.startsWith("deviceFactory.devices.prt"))
				{
					try
					{
						String tConnectedDevices = ".connectedDevices";
						Element deviceConnectedDevices = _conduit.getData(_target + tConnectedDevices);
						ElementIterator deviceElemIterator = deviceConnectedDevices.iterator();
						while (deviceElemIterator.hasNext())
						{
							Element elem = deviceElemIterator.next();
							if (elem instanceof MapElem)
							{
								//to get the adapter Name from the  connected device
								_adapterName = (elem.getChild("name")).stringValue();
							}
						}
					}

					catch (Exception e)
					{}

				}
				else
				//Otherwise the target itself is the adapter
				{
					_adapterName = _target;
				}

				// Request shape for GetSettingInfo: a deviceIdList spec naming the adapter with
				// setting type PrintServer, followed by the list of setting names.
				deviceSpecForGetSettingInfo.addChild("typeName", new StringElem("deviceIdList"));

				deviceListA.add(new StringElem(_adapterName));
				deviceSpecForGetSettingInfo.addChild("typeData", deviceListA);
				deviceSpecForGetSettingInfo.addChild("settingType", new StringElem("PrintServer"));

				deviceListForGetSettingInfo.add(new StringElem("general.password"));

				try
				{
					Element settingsResultsForgeneralpass = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(
							deviceSpecForGetSettingInfo).add(deviceListForGetSettingInfo));

					// The password is taken only when the reply is a map with a "general.password"
					// entry that has a "current" value; otherwise _passwordString keeps its
					// earlier value.
					if ((settingsResultsForgeneralpass instanceof MapElem) && (settingsResultsForgeneralpass.hasChild("general.password")))
					{
						MapElem settingResult = (MapElem) settingsResultsForgeneralpass.getChild("general.password");
						if (settingResult.hasChild("current"))
						{
							_passwordString = (settingResult.getChild("current")).stringValue();
						}
					}
				}
				catch (Exception e)
				{}
			}
		}

	}

	/**
	 * Delegates to MVPanel; the status and error messages raised in this class pass through here.
	 */
	public boolean eventOccurred(Object theEventSource, Object theEventData, int theEvent)
	{
		return super.eventOccurred(theEventSource, theEventData, theEvent);
	}

	/** Pull the latest info from the printer */
	public void refresh()
	{
		// buildGUI removes every component first, so unapplied edits are discarded and values are
		// read again.
		buildGUI();
	}

	/** Send the changes to the printer */
	public void synchronize(SynchronizationListener theListener)
	{
		// The monitor's start, finish and error texts are each a label, " : " and the WLAN label;
		// the posted task drives it through incrementCalls, methodSucceeded or methodFailed, and
		// finalCall.
		final SynchronizationMonitor monitor = new SynchronizationMonitor(this, theListener,
				_labels.getString("ApplyingSettingsChanges") + " : " + _labels.getString("WLAN"), _labels.getString("FinishedApplyingSettingsChanges")
						+ " : " + _labels.getString("WLAN"), _labels.getString("ErrorApplyingSettingsChanges") + " : "
						+ _labels.getString("WLAN"), false);

		// The SetSetting round trip runs in a task handed to the conduit; form values are read
		// when that task runs.
		_conduit.post(new Runnable()
		{
			public void run()
			{
				String errorResultStringX = _labels.getString("XCouldNotBeAppliedToYZ");

				Element settingsResults = null;
				MapElem deviceIdList = new MapElem();
				deviceIdList.addChild("settingType", new StringElem("PrintServer"));
				deviceIdList.addChild("typeName", new StringElem("deviceIdList"));

				ListElem deviceList2 = new ListElem();

				// Each ';'-separated target becomes one entry of typeData, e.g. "a;b" gives two
				// entries; a single target is sent whole.
				if (_target.indexOf(';') == -1)
				{
					deviceList2.add(_target);
				}
				else
				{
					StringTokenizer sTokenizer1 = new StringTokenizer(_target, ";");

					while (sTokenizer1.hasMoreTokens())
					{
						deviceList2.add(sTokenizer1.nextToken());
					}
				}
				deviceIdList.addChild("typeData", deviceList2);

				ListElem settingsList = new ListElem();
				MapElem setting = new MapElem();
				setting.add("setting", new StringElem(WIRELESS_SSID));
				setting.add("value", new StringElem(_ssidTextField.getText()));
				settingsList.add(setting);

				setting = new MapElem();
				setting.add("setting", new StringElem(WIRELESS_BSS_TYPE));
				// Combo indexes are sent as the values, e.g. ad hoc is sent as "1".
				setting.add("value", new StringElem(String.valueOf(_bssTypeCombo.getSelectedIndex())));
				settingsList.add(setting);

				// The channel is sent only for ad hoc, matching actionPerformed, which locks
				// channel choice for infrastructure.
				if (_bssTypeCombo.getSelectedIndex() == 1)
				{
					setting = new MapElem();
					setting.add("setting", new StringElem(WIRELESS_DESIRED_CHANNEL_NO));
					setting.add("value", new StringElem(String.valueOf(_channelCombo.getSelectedIndex())));
					settingsList.add(setting);
				}

				setting = new MapElem();
				setting.add("setting", new StringElem(WIRELESS_NETWORK_COMPATIBILITY));
				setting.add("value", new StringElem(String.valueOf(_networkCompatibilityCombo.getSelectedIndex())));
				settingsList.add(setting);

				setting = new MapElem();
				setting.add("setting", new StringElem(WIRELESS_SECURITY_MODE));

				// The position in the combo model is sent; for ad hoc the list lacks WPA-PSK, so
				// entries after WEP sit one position lower than in the full list.
				setting.add("value", new StringElem(String.valueOf(_wirelessCombo.getSelectedIndex())));
				settingsList.add(setting);

				setting = new MapElem();
				setting.add("setting", new StringElem(WIRELESS_802_1xEncryptionMode));
				setting.add("value", new StringElem(String.valueOf(_EncryptionMode802Combo.getSelectedIndex())));
				settingsList.add(setting);

				try
				{
					monitor.incrementCalls();
					// A fresh id from GetUniqueId is fetched first and sent ahead of the device
					// spec, the settings list and a null element.
					settingsResults = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
							_conduit.callMethod("settingManager", "GetUniqueId")).add(deviceIdList).add(settingsList).add(NullElem.getInstance()));

					// The reply maps each device's logical name to a result with a "state": ERROR
					// reports once per device by its display name, WARNING reports each listed
					// setting with its label, the device name and the warning text, and any other
					// state is silent.
					for (Enumeration e = settingsResults.getChildNames(); e.hasMoreElements();)
					{
						String logicalName = (String) e.nextElement();

						Element result = settingsResults.getChild(logicalName);
						String state = result.getChild("state").stringValue();

						if (state.equals("ERROR"))
						{
							eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
									+ (_conduit.callMethod(logicalName, "getName")).stringValue(), MVEventListener.EVENT_ERRORMESSAGE);
						}
						else if (state.equals("WARNING"))
						{
							Element setResults = result.getChild("results");
							String adapterName = (_conduit.callMethod(logicalName, "getName")).stringValue();

							for (ElementIterator deviceIter = setResults.iterator(); deviceIter.hasNext();)
							{
								String keyName = deviceIter.nextName();
								Element warning = deviceIter.next();

								eventOccurred(this, MessageFormat.format(errorResultStringX, new Object[] { getSettingsName(keyName),
										adapterName, warning.stringValue() }), MVEventListener.EVENT_ERRORMESSAGE);

							}
						}
					}
					// Success is reported even when devices returned ERROR or WARNING, since those
					// were raised as messages above; only a MethodException counts as failure.
					monitor.methodSucceeded(null, null, null, null);
				}
				catch (MethodException ex)
				{
					monitor.methodFailed(ex);
				}
				// finalCall runs after both success and a MethodException; any other exception
				// skips it.
				monitor.finalCall();
			}
		});
		// The sub-panel's own synchronize is called right after posting, without waiting for the
		// posted task.
		if (_currentProxy instanceof WEPPanel)
		{
			((WEPPanel) _currentProxy).synchronize();
		}
		else if (_currentProxy instanceof WPAPSKPanel)
		{
			((WPAPSKPanel) _currentProxy).synchronize();
		}
	}

	/** Update data recieved */
	public void dataUpdate(Hashtable theData)
	{
		// Expects a MapElem under "SessionBased.AuthorizedDeviceList"; the stored Hashtable
		// replaces the session list only when it has an "AuthorizedDeviceList" child.
		MapElem deviceList = (MapElem) theData.get("SessionBased.AuthorizedDeviceList");

		if (deviceList.hasChild("AuthorizedDeviceList"))
		{
			_localConduitDeviceList = (Hashtable) deviceList.getChild("AuthorizedDeviceList").objectValue();
		}
	}

	/** Data failed request */
	public void dataRequestFailed(GetDataException e)
	{}

	public void insertUpdate(DocumentEvent e)
	{
		// Inserts and removals share the handling in changedUpdate.
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void changedUpdate(DocumentEvent e)
	{

		// Deferred to the event thread; OK is enabled exactly when the field is non-empty.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_okButton.setEnabled(_oldPassword.getText().length() > 0);

				repaint();
			}
		});
	}
	/** Set to localConduit data Succeeded */
	public void setDataSucceeded(Vector theData)
	{
		// Announces the changed session list through the local conduit once onOk's write succeeds.
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	/** Set to localConduit data failed */
	public void setDataFailed(SetDataException e)
	{}

	/**
	 * Checks the typed password and unlocks the adapter for this session. The typed text is
	 * upper-cased before comparison, e.g. "secret" matches a stored "SECRET", while the stored
	 * value is compared as is. Relies on initialize having set _passwordString and _adapterName;
	 * if the comparison or a conduit call throws, its message is shown as an error, with
	 * String.valueOf turning a null message into "null".
	 */
	void onOk()
	{

		Hashtable setParameterTable = null;

		//These are the parameters to be sent. in the form of a MapElem(key,value)
		MapElem setParameterMapElem = new MapElem();

		try
		{

			//Compare the entered password with the print server password.
			if ((_passwordString.equals(new String(_oldPassword.getPassword()).toUpperCase())) == true)
			{
				String tstring = (_conduit.getData(_adapterName + ".getName")).stringValue();

				// Maps the adapter name to its display name; the whole list, earlier entries
				// included, is written back under the session key.
				_localConduitDeviceList.put(_adapterName, tstring);
				setParameterMapElem.add("AuthorizedDeviceList", _localConduitDeviceList);

				//Put the paramter and Its value into the Table.
				setParameterTable = new Hashtable(1);
				setParameterTable.put("SessionBased.AuthorizedDeviceList", setParameterMapElem);
				//Storing the data into the LocalConduit
				_localConduit.setData(setParameterTable, this);

				_oldPassword.setText("");

				_okButton.setEnabled(false);
				eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);

				// Replaces the prompt with the settings form; checkTargetAuthorizedState now also
				// accepts this adapter through the session list.
				buildGUI();

				return;

			}
			else
			{
				eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);
				return;
			}
		}
		catch (Exception e)
		{
			eventOccurred(this, String.valueOf(e.getMessage()), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/**
	 * Unknown keys map to an empty string, so a warning for any other setting shows no label.
	 */
	private String getSettingsName(String key)
	{
		String output = "";
		if (key.equals(WIRELESS_SSID))
		{
			output = _labels.getString("SSID");
		}
		else if (key.equals(WIRELESS_BSS_TYPE))
		{
			output = _labels.getString("BSSType");
		}
		else if (key.equals(WIRELESS_DESIRED_CHANNEL_NO))
		{
			output = _labels.getString("Channel");
		}
		else if (key.equals(WIRELESS_NETWORK_COMPATIBILITY))
		{
			output = _labels.getString("NetworkCompatibility");
		}
		else if (key.equals(WIRELESS_SECURITY_MODE))
		{
			output = _labels.getString("WirelessSecurityMode");
		}
		else if (key.equals(WIRELESS_802_1xEncryptionMode))
		{
			output = _labels.getString("EncryptionMode802");
		}

		return output;
	}

	/**
	 * Same adapter resolution as checkTargetAuthenticationState, but a target counts as authorized
	 * when the adapter's getAdapterAuthorizedState is true or the adapter is already in
	 * _localConduitDeviceList as held when it is checked.
	 */
	private boolean checkTargetAuthorizedState(Object theDevice)
	{
		boolean tempAuthorizedFlag = false;
		String tempAdapterName = new String();
		String tempParameter = (String) theDevice;
		Vector tempVector = new Vector(1, 1);
		tempVector.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(tempVector, this);

		if ((tempParameter == null) || (tempParameter.equals("")))
		{
			return true;

		}

		String tempDeviceName = tempParameter.substring(22);

		if (!tempDeviceName.startsWith("prtSnmp"))
		{
			//For a printer node the adapter name is taken from its connected devices.

			if (tempDeviceName.startsWith("prt"))
			{
				try
				{
					//The call to get all the Children of a Target
					String tConnectedDevices = ".connectedDevices";
					Element deviceConnectedDevices = _conduit.getData(tempParameter + tConnectedDevices);
					ElementIterator deviceElemIterator = deviceConnectedDevices.iterator();
					while (deviceElemIterator.hasNext())
					{
						Element elem = deviceElemIterator.next();
						if (elem instanceof MapElem)
						{
							//to get the adapter Name from the  connected device
							tempAdapterName = (elem.getChild("name")).stringValue();
						}
					}
				}

				catch (Exception e)
				{}

			}
			else
			//Otherwise the target itself is the adapter
			{
				tempAdapterName = (String) theDevice;
			}

			boolean authorizedFlag = false;

			try
			{
				// A failing or non-boolean adapter query skips the session-list check as well, so
				// the target counts as unauthorized.
				authorizedFlag = ((BooleanElem) _conduit.getData(tempAdapterName + ".getAdapterAuthorizedState")).booleanValue();

				boolean _localConduitAuthentication = _localConduitDeviceList.containsKey(tempAdapterName);

				if ((authorizedFlag == true) || (_localConduitAuthentication == true))
				{
					tempAuthorizedFlag = true;
				}
				else
				{
					tempAuthorizedFlag = false;
				}
			}
			catch (Exception e)
			{}

			return tempAuthorizedFlag;
		}
		else
		{
			//prtSnmp devices are treated as authorized
			return true;
		}

	}

	/**
	 * Builds the settings form: removes every component, puts Undo and Apply at SOUTH and the
	 * label/field grid at NORTH, leaving CENTER for a security sub-panel, then fills the fields
	 * through initializeGUI. onOk and refresh call it again, which is why it starts from an empty
	 * panel.
	 */
	private void buildGUI()
	{
		/**Clearing all the Panel contains */
		removeAll();

		_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		_applyButton = new MVPButton("Apply");
		_applyButton.setEnabled(true);
		_applyButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						synchronize();
					}
				});

		_undoButton = new MVPButton("Undo");
		_undoButton.setEnabled(true);
		_undoButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Undo rebuilds the form from the device and marks the panel clean.
						refresh();
						eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
						revalidate();
						repaint();
					}
				});
		_buttonPanel.add(_undoButton);
		_buttonPanel.add(_applyButton);

		add(_buttonPanel, BorderLayout.SOUTH);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.insets = new Insets(5, 5, 5, 5);

		_mainPanel = new JPanel();
		_mainPanel.setLayout(new GridBagLayout());
		_mainPanel.setBackground(Color.white);

		// In multiple selection a bold blurb spans three columns and pushes every row down one,
		// e.g. SSID moves from row 0 to row 1.
		if (_isMultipleSelection)
		{
			c.gridwidth = 3;

			MVPLabel blurb = new MVPLabel("MultipleDeviceBlurb");
			Font f = blurb.getFont();
			f = FontFactory.getInstance().deriveFont(f, Font.BOLD);
			blurb.setFont(f);

			_mainPanel.add(blurb, c);
			c.gridy++;
			c.gridwidth = 1;
		}

		MVPLabel ssidLabel = new MVPLabel("SSID");
		_mainPanel.add(ssidLabel, c);

		c.gridx++;
		_ssidTextField = new JTextField(20);
		_ssidTextField.setDocument(new LimitInputCharactersDocument(SSID_MAX_LENGTH));
		_mainPanel.add(_ssidTextField, c);

		MVPLabel bssTypeLabel = new MVPLabel("BSSType");
		c.gridx = 0;
		c.gridy++;
		_mainPanel.add(bssTypeLabel, c);

		c.gridx++;
		// The order fixes the sent value: Infrastructure is 0 and ad hoc 1, the indexes
		// actionPerformed and synchronize check.
		Vector bssTypeLabels = new Vector();
		bssTypeLabels.addElement(_labels.getString("Infrastructure"));
		bssTypeLabels.addElement(_labels.getString("AdHoc"));
		_bssTypeCombo = new MVPComboBox(bssTypeLabels);
		_bssTypeCombo.addActionListener(this);
		_mainPanel.add(_bssTypeCombo, c);

		MVPLabel channelLabel = new MVPLabel("Channel");
		c.gridx--;
		c.gridy++;
		_mainPanel.add(channelLabel, c);

		c.gridx++;
		// Left empty here; initializeGUI fills it from the device's valid channels for a single
		// target.
		_channelCombo = new MVPComboBox();

		_mainPanel.add(_channelCombo, c);

		MVPLabel networkCompatibilityLabel = new MVPLabel("NetworkCompatibility");
		c.gridx--;
		c.gridy++;
		_mainPanel.add(networkCompatibilityLabel, c);

		c.gridx++;
		Vector networkCompatibilityLabels = new Vector();
		networkCompatibilityLabels.addElement(_labels.getString("802.11b/g"));
		networkCompatibilityLabels.addElement(_labels.getString("802.11n"));
		networkCompatibilityLabels.addElement(_labels.getString("802.11b/g/n"));
		_networkCompatibilityCombo = new MVPComboBox(networkCompatibilityLabels);
		_networkCompatibilityCombo.addActionListener(this);
		_mainPanel.add(_networkCompatibilityCombo, c);

		MVPLabel wirelessLabel = new MVPLabel("WirelessSecurityMode");
		c.gridx--;
		c.gridy++;
		_mainPanel.add(wirelessLabel, c);

		c.gridx++;
		// Positions match itemStateChanged and the sent security mode: 0 Disabled, 1 WEP, 2
		// WPA-PSK, 3 802.1x, 4 WPA2-PSK; all but the first are literal text rather than label
		// keys.
		Vector wirelessLabels = new Vector();
		wirelessLabels.addElement(_labels.getString("Disabled"));
		wirelessLabels.addElement("WEP");
		wirelessLabels.addElement("WPA-PSK");
		wirelessLabels.addElement("802.1x - RADIUS");

		wirelessLabels.addElement("WPA2-PSK");
		_wirelessComboModel = new DefaultComboBoxModel(wirelessLabels);
		_wirelessCombo = new MVPComboBox(_wirelessComboModel);

		_wirelessCombo.addItemListener(this);
		_mainPanel.add(_wirelessCombo, c);

		MVPLabel EncryptionMode802 = new MVPLabel("EncryptionMode802");
		c.gridx--;
		c.gridy++;
		_mainPanel.add(EncryptionMode802, c);

		c.gridx++;
		Vector EncryptionMode802Lables = new Vector();
		EncryptionMode802Lables.addElement(_labels.getString("Disabled"));
		EncryptionMode802Lables.addElement(_labels.getString("WEPServerprovidedkeys"));
		EncryptionMode802Lables.addElement(_labels.getString("WEPManuallyenteredkeys"));
		EncryptionMode802Lables.addElement("WPA +");
		EncryptionMode802Lables.addElement("WPA2");
		_EncryptionMode802Combo = new MVPComboBox(EncryptionMode802Lables);
		// This combo notifies itemStateChanged too, which ignores its events.
		_EncryptionMode802Combo.addItemListener(this);

		_mainPanel.add(_EncryptionMode802Combo, c);
		add(_mainPanel, BorderLayout.NORTH);
		initializeGUI();

	}

	private void initializeGUI()
	{
		// Only a single target is read back; in multiple selection the form starts blank.
		if (!_isMultipleSelection)
		{
			MapElem deviceIdList = new MapElem();
			deviceIdList.addChild("typeName", new StringElem("deviceIdList"));

			ListElem deviceList = new ListElem();

			deviceList.add(_target);
			deviceIdList.addChild("typeData", deviceList);
			deviceIdList.addChild("settingType", new StringElem("PrintServer"));

			ListElem settingsList = new ListElem();
			settingsList.add(new StringElem(WIRELESS_SSID));
			settingsList.add(new StringElem(WIRELESS_BSS_TYPE));

			settingsList.add(new StringElem(WIRELESS_DESIRED_CHANNEL_NO));
			settingsList.add(new StringElem(WIRELESS_VALID_CHANNELS));

			settingsList.add(new StringElem(WIRELESS_NETWORK_COMPATIBILITY));
			settingsList.add(new StringElem(WIRELESS_SECURITY_MODE));
			settingsList.add(new StringElem(WIRELESS_802_1xEncryptionMode));

			try
			{
				_result = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(deviceIdList).add(settingsList));

				MapElem channels = (MapElem) _result.getChild(WIRELESS_VALID_CHANNELS);
				// Channel labels are label keys stored under "0.text", "1.text" and so on; the
				// loop stops at the first missing index or after as many entries as the map has
				// children, e.g. children 0.text, 1.text and 3.text give two entries.
				for (int i = 0; (i < channels.getNumChildren()) && (channels.hasChild(i + ".text")); i++)
				{
					_channelCombo.addItem(_labels.getString((channels.getChild(i + ".text")).stringValue()));
				}

				_ssidTextField.setText((_result.getChild(WIRELESS_SSID).getChild("current")).stringValue());

				int bssTypeSelectedIndex = (_result.getChild(WIRELESS_BSS_TYPE).getChild("current")).intValue();
				_bssTypeCombo.setSelectedIndex(bssTypeSelectedIndex);
				// Ad hoc enables channel choice at the device's current channel; infrastructure
				// shows the first channel and locks it, as actionPerformed does.
				if (bssTypeSelectedIndex == 1)
				{
					_channelCombo.setEnabled(true);
					_channelCombo.setSelectedIndex(((_result.getChild(WIRELESS_DESIRED_CHANNEL_NO)).getChild("current")).intValue());
				}
				else
				{
					_channelCombo.setSelectedIndex(0);
					_channelCombo.setEnabled(false);
				}

				int tempNetworkCompatibility = (_result.getChild(WIRELESS_NETWORK_COMPATIBILITY).getChild("current")).intValue();

				_networkCompatibilityCombo.setSelectedIndex(tempNetworkCompatibility);
				_wirelessCombo.setSelectedIndex((_result.getChild(WIRELESS_SECURITY_MODE).getChild("current")).intValue());

				_EncryptionMode802Combo.setSelectedIndex((_result.getChild(WIRELESS_802_1xEncryptionMode).getChild("current")).intValue());

			}
			catch (Exception e)
			{
				// Any failure, including a setting missing from the reply, disables Apply for this
				// form and reports the exception message as an error.
				_applyButton.setEnabled(false);
				eventOccurred(this, String.valueOf(e.getMessage()), MVEventListener.EVENT_ERRORMESSAGE);
			}

		}
		else
		{
			// Index -1 shows no selection, so no value is preset across devices; channel and
			// security stay disabled until a BSS type choice reaches actionPerformed, which
			// enables security.
			_bssTypeCombo.setSelectedIndex(-1);
			_channelCombo.setSelectedIndex(-1);
			_channelCombo.setEnabled(false);

			_wirelessCombo.setSelectedIndex(-1);
			_wirelessCombo.setEnabled(false);

		}
	}
}
