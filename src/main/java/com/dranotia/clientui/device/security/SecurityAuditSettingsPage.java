/*
 * Shows the audit-log settings for one or more devices named in a semicolon-separated target list,
 * and unlocks the embedded settings page only when each device is authenticated and authorized.
 * The constructor checks every target. It then builds the component settings page with Apply and
 * Undo buttons, asks for the device password when a single device is unauthorized, or shows a
 * message. A correct password is checked against the value initialize fetches from the setting
 * manager; it is then stored in a session-wide authorized list on the local conduit, and the page
 * opens. Apply synchronizes the embedded page and may then reset or refresh every target, counting
 * asynchronous replies in _outstandingCalls to know when all resets are done.
 */
package com.dranotia.clientui.device.security;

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
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.device.settings.IndicatorLightStatusCheck;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as the listener for the embedded page's events, local conduit reads and writes, password
 * field edits and device method replies, so one instance receives every callback below.
 */
public class SecurityAuditSettingsPage extends MVPanel implements EventListener,
	MethodListener, DataListener, DocumentListener, SetDataListener {
	private static final long serialVersionUID = -8698212482256229283L;

	/**
	 * Semicolon-separated device object names; each per-device loop tokenizes it again rather than
	 * keeping a list.
	 */
	String _target;

	/**
	 * Set from the page's refreshOnSynchronization key; when true and no reset is configured, a
	 * successful Apply calls refresh on each target.
	 */
	boolean _refreshOnSynchronization = false;

	InnerScrollPane _centerPanel;

	VisualProxy _settingsPage;

	MVPButton _applyButton;

	MVPButton _undoButton;

	/**
	 * True when the settings define resetOnSynchronization as true; it drives the confirm dialog,
	 * the reset pass after Apply and whether method replies are counted.
	 */
	boolean _resetOnSynchronization;

	String _persistentData;

	/**
	 * Device display names keyed by target, filled by resetDevices and read when formatting
	 * per-device reset messages.
	 */
	Hashtable<String, String> _names = new Hashtable<String, String>(20);

	/**
	 * Adapters unlocked by password in this session, mapping adapter name to device name; replaced
	 * from the local conduit in dataUpdate and extended in onOk.
	 */
	Hashtable<String, String> _localConduitDeviceList = new Hashtable<String, String>();

	private LocalConduit _localConduit = LocalConduit.getInstance();

	/**
	 * Reset calls still awaiting a reply; when it reaches zero the wait label is swapped back for
	 * the settings page.
	 */
	int _outstandingCalls;

	JLabel _resetLabel = null;

	/**
	 * Whether to ask before resetting; event overwrites it from the user's ConfirmDeviceReset
	 * preference.
	 */
	boolean _confirmReset = true;

	/**
	 * Marks that a dirty event has arrived since the last clean one, so Undo is enabled on the
	 * first change even when the indicator lights are not all green.
	 */
	boolean isFirstDirty = false;

	VisualProxy _devicePasswordPage;

	private JPasswordField _oldPassword = new JPasswordField(17);

	private MVPButton _okButton;

	/**
	 * Current device password as returned by the setting manager in initialize; compared with the
	 * entry in onOk.
	 */
	private String _passwordString;

	/**
	 * True only when the target list holds a single device; the password prompt and the password
	 * fetch in initialize depend on it.
	 */
	private boolean _setFlag;

	boolean _authenticationFlag = true;

	private boolean _authorizedFlag;

	private Hashtable<String, String> _params;

	/**
	 * Adapter for the single target, resolved in initialize and used as the key stored after a
	 * correct password.
	 */
	private String _adapterName = new String();

	public SecurityAuditSettingsPage(OutputConduit conduit, Hashtable<String, String> params)
	{
		super(conduit, true, false);

		_target = params.get("Target");

		// Fixes the settings name used to build the embedded page and to look up its apply,
		// refresh and reset keys in enableSettingPage.
		params.put("Settings", "MFPAuditLogsPage");
		_params = params;
		setLayout(new BorderLayout());

		int count = 0;
		_setFlag = true;

		_authorizedFlag = true;

		// Authorization fails as soon as any target is unauthorized.
		StringTokenizer st = new StringTokenizer(_target, ";");

		while (st.hasMoreTokens())
		{
			String target = st.nextToken();
			if (checkTargetAuthorizedState(target) == false)
			{
				_authorizedFlag = false;
				break;
			}
		}

		st = new StringTokenizer(_target, ";");

		// The flag keeps the result of the last target checked, so it ends false at the first
		// unauthenticated target and true only if every target passed.
		while (st.hasMoreTokens())
		{
			String target = st.nextToken();

			_authenticationFlag = checkTargetAuthenticationState(target);
			if (_authenticationFlag == false)
			{
				break;
			}
		}

		// Counts tokens only up to two: for "a;b" the count reaches 2 and _setFlag becomes false,
		// while a single target leaves it true.
		st = new StringTokenizer(_target, ";");
		while (st.hasMoreTokens())
		{
			count++;
			st.nextToken();
			if (count > 1)
			{
				_setFlag = false;
				break;
			}
		}

		// Four outcomes: an unauthenticated target shows a message; a single unauthorized device
		// gets a password prompt; several targets with an unauthorized one get a message;
		// otherwise the settings page is built at once.
		if (_authenticationFlag == true)
		{
			if (_setFlag == true && _authorizedFlag == false)
			{
				JPanel p = new JPanel(new GridBagLayout());
				p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				p.setBackground(Color.white);

				GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
				gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.weightx = 1.0;
				gridBagConstraints.weighty = 1.0;
				gridBagConstraints.gridwidth = 3;
				MVPLabel unauthlabel1 = new MVPLabel("UnauthorizeddeviceSingle");
				p.add(unauthlabel1, gridBagConstraints);

				JPanel passwordP2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				passwordP2.setBackground(Color.white);
				MVPLabel passwordLabel = new MVPLabel("DevicePassword");
				passwordP2.add(passwordLabel);
				// Typing in the field drives changedUpdate, which keeps Ok disabled while the
				// field is empty.
				_oldPassword.getDocument().addDocumentListener(this);
				passwordP2.add(_oldPassword);

				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				gridBagConstraints.gridy++;
				gridBagConstraints.gridwidth = 1;
				p.add(passwordP2, gridBagConstraints);

				add(p, BorderLayout.NORTH);

				JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
				bp.setBackground(Color.white);
				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);

				_okButton.setEnabled(false);

				_okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						onOk();

					}
				});

				bp.add(_okButton);
				add(bp, BorderLayout.CENTER);

				// Layout and focus are deferred to the event thread, after the constructor has
				// added the components.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						SecurityAuditSettingsPage.this.revalidate();
						SecurityAuditSettingsPage.this.repaint();
						SecurityAuditSettingsPage.this._oldPassword.requestFocus();
					}
				});

			} else if (_setFlag == false && _authorizedFlag == false)
			{
				JPanel p = new JPanel(new GridBagLayout());
				p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				p.setBackground(Color.white);

				GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
				gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.weightx = 1.0;
				gridBagConstraints.weighty = 1.0;

				MVPLabel unauthlabel = new MVPLabel("Oneormoreunauthorizeddevices");
				p.add(unauthlabel, gridBagConstraints);

				add(p, BorderLayout.NORTH);
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						SecurityAuditSettingsPage.this.revalidate();
						SecurityAuditSettingsPage.this.repaint();
					}
				});

			} else
			{
				enableSettingPage();
			}
		}

		else
		{

			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			p.setBackground(Color.white);

			GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
			gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;

			MVPLabel unauthlabel = new MVPLabel("OneorMoreUnauthenticatedDevices");
			p.add(unauthlabel, gridBagConstraints);

			add(p, BorderLayout.NORTH);
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					SecurityAuditSettingsPage.this.revalidate();
					SecurityAuditSettingsPage.this.repaint();
				}
			});
		}
	}

	/**
	 * Resolves the adapter behind a target and asks it whether it is authenticated; any exception
	 * leaves the result false, while a null or empty target counts as authenticated.
	 */
	boolean checkTargetAuthenticationState(Object target)
	{
		boolean isDeviceAuthenticated = false;
		String adapterName = new String();
		String target1 = (String) target;
		Vector sessionBasedUnAuthorizeDeviceData = new Vector(1, 1);
		sessionBasedUnAuthorizeDeviceData.addElement("SessionBased.AuthorizedDeviceList");
		// Asks the local conduit for the session's authorized list with this as listener;
		// dataUpdate stores the answer in _localConduitDeviceList.
		_localConduit.getData(sessionBasedUnAuthorizeDeviceData, this);

		if (target1 != null && target1.equals("") == false)
		{
			// Drops the first 22 characters, the length of the deviceFactory.devices. prefix that
			// initialize tests for, leaving the device part such as prtSnmp or prt.
			String trg = target1.substring(22);

			if ((trg.startsWith("prtSnmp")) == true)
			{
				return true;
			} else if ((trg.startsWith("prt")) == true)
			{
				{
					try
					{
						// For a prt target the adapter is taken from its connected devices; if
						// several map entries exist the last one's name wins, and lookup errors
						// are ignored.
						ElementIterator isp = _conduit.getData(target1 + ".connectedDevices").iterator();
						while (isp.hasNext())
						{
							Element e = isp.next();
							if (e instanceof MapElem)
							{
								adapterName = e.getChild("name").stringValue();
							}
						}
					}

					catch (Exception e2)
					{
					}

				}

			} else
			{
				adapterName = (String) target;

			}

			try
			{
				boolean result = ((BooleanElem) _conduit.getData(adapterName
					+ ".getDeviceAuthenticationState")).booleanValue();

				if (result)
				{
					isDeviceAuthenticated = true;
				} else
				{
					isDeviceAuthenticated = false;
				}
			}

			catch (Exception e)
			{
			}

		} else
		{
			isDeviceAuthenticated = true;

		}
		return isDeviceAuthenticated;

	}

	/**
	 * Observer callback for the ConfirmDeviceReset preference; initialize also calls it directly
	 * to seed the current value.
	 */
	public void event(String objName, String event, Element value)
	{
		_confirmReset = value.booleanValue();
	}

	/**
	 * Handles events from the embedded page only when the base class accepts them, and keeps the
	 * Apply and Undo buttons in step with dirty and clean state.
	 */
	public boolean eventOccurred(Object source, Object arg, int event)
	{
		if (super.eventOccurred(source, arg, event))
		{
			if (event == MVEventListener.EVENT_DIRTY)
			{
				// Apply stays enabled only while every indicator light on the first child
				// component is green, so invalid edits can be undone but not applied.
				if (IndicatorLightStatusCheck.areAllIndicatorLightsGreen(getComponent(0), IndicatorLightStatusCheck.SETTINGS_PAGE))
				{
					_applyButton.setEnabled(true);
					_undoButton.setEnabled(true);
					if (!isFirstDirty)
					{
						isFirstDirty = true;
					}

				} else
				{
					_applyButton.setEnabled(false);
					if (!isFirstDirty)
					{
						_undoButton.setEnabled(true);
						isFirstDirty = true;
					}
				}
			} else if (event == MVEventListener.EVENT_CLEAN)
			{
				_undoButton.setEnabled(false);
				_applyButton.setEnabled(false);
				isFirstDirty = false;
			}
			return true;
		} else
		{
			return false;
		}
	}

	public void dataRequestFailed(GetDataException gde)
	{
	}

	/**
	 * Receives the local conduit's answer to the SessionBased.AuthorizedDeviceList request and
	 * replaces the cached table when the stored map holds one.
	 */
	public void dataUpdate(Hashtable data)
	{
		MapElem sessionBasedUnAuthData =
			(MapElem) data.get("SessionBased.AuthorizedDeviceList");

		if (sessionBasedUnAuthData.hasChild("AuthorizedDeviceList"))
		{
			_localConduitDeviceList =
				(Hashtable<String, String>) sessionBasedUnAuthData
					.getChild("AuthorizedDeviceList").objectValue();

		}
	}

	/**
	 * Uses the same adapter resolution as the authentication check. A device counts as authorized
	 * if it reports itself authorized or its adapter was unlocked by password this session.
	 * Exceptions leave the result false, and null or empty targets count as authorized.
	 */
	boolean checkTargetAuthorizedState(Object target)
	{
		boolean isDeviceAuthorized = false;
		String adapName = new String();
		String target1 = (String) target;
		Vector authorizeUnAuthorizeDevices = new Vector(1, 1);
		authorizeUnAuthorizeDevices.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(authorizeUnAuthorizeDevices, this);

		if (target1 != null && target1.equals("") == false)
		{
			String trg = target1.substring(22);

			if ((trg.startsWith("prtSnmp")) == true)
			{
				return true;

			} else if ((trg.startsWith("prt")) == true)
			{
				{
					try
					{
						ElementIterator el = _conduit.getData(target1 + ".connectedDevices").iterator();
						while (el.hasNext())
						{

							Element e = el.next();
							if (e instanceof MapElem)
							{
								adapName = e.getChild("name").stringValue();

							}
						}
					}

					catch (Exception e2)
					{
					}

				}

			} else
			{
				adapName = (String) target;

			}
			try
			{
				boolean result = ((BooleanElem) _conduit.getData(adapName + ".getAdapterAuthorizedState")).booleanValue();
				// Reads _localConduitDeviceList as it stands at the moment of the check.
				boolean authorizedFlag = _localConduitDeviceList.containsKey(adapName);

				if ((result == true) || (authorizedFlag == true))
				{
					isDeviceAuthorized = true;
				} else
				{
					isDeviceAuthorized = false;
				}

			}

			catch (Exception e)
			{
			}

		} else
		{
			isDeviceAuthorized = true;

		}
		return isDeviceAuthorized;

	}

	public void insertUpdate(DocumentEvent e)
	{
		changedUpdate(e);

	}

	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);

	}

	/**
	 * Insert and remove events are routed here too; the button update runs later on the event
	 * thread.
	 */
	public void changedUpdate(DocumentEvent e)
	{

		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				String password = _oldPassword.getText();
				_okButton.setEnabled(password.length() > 0);
				repaint();
			}
		});
	}

	/**
	 * Compares the upper-cased entry with the password fetched in initialize; if initialize has
	 * not set it, the comparison fails and the entry is treated as invalid.
	 */
	void onOk()
	{
		MapElem localConduitDevicesData = new MapElem();
		String passwordEnteredByClient = new String();

		try
		{
			passwordEnteredByClient = new String(_oldPassword.getPassword());
			passwordEnteredByClient = passwordEnteredByClient.toUpperCase();
			if (passwordEnteredByClient.equals(_passwordString))
			{
				// Records the adapter with its device name in the session list and writes the
				// whole list back to the local conduit, so later checks treat the adapter as
				// authorized; setDataSucceeded then announces the change.
				String adapName = _conduit.getData(_adapterName + ".getName").stringValue();
				_localConduitDeviceList.put(_adapterName, adapName);
				localConduitDevicesData.add("AuthorizedDeviceList", _localConduitDeviceList);
				Hashtable localConduitDeviceData = new Hashtable(1);
				localConduitDeviceData.put("SessionBased.AuthorizedDeviceList", localConduitDevicesData);
				_localConduit.setData(localConduitDeviceData, this);
				_oldPassword.setText("");
				_okButton.setEnabled(false);
				eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);
				enableSettingPage();
			} else
			{
				// A wrong entry clears the field, which through changedUpdate disables Ok again.
				_oldPassword.setText("");
				eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);

			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Clears whatever the panel shows and builds the embedded component settings page from _params
	 * inside a scroll pane. It then adds the Apply and Undo bar only when the settings' apply key
	 * is true.
	 */
	void enableSettingPage()
	{
		removeAll();
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				SecurityAuditSettingsPage.this.revalidate();
				SecurityAuditSettingsPage.this.repaint();
			}
		});
		_settingsPage =
			_conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", _params);
		// Registers for dirty, open, clean, busy, not-busy and every message event from
		// FIRST_MESSAGE to LAST_MESSAGE, so they reach eventOccurred.
		_settingsPage.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_settingsPage.registerForEvent(MVEventListener.EVENT_OPEN, this);
		_settingsPage.registerForEvent(MVEventListener.EVENT_CLEAN, this);

		for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
		{
			_settingsPage.registerForEvent(i, this);
		}
		_settingsPage.registerForEvent(MVEventListener.EVENT_BUSY, this);
		_settingsPage.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

		_centerPanel = new InnerScrollPane((JComponent) _settingsPage, true);
		_centerPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		_centerPanel.getViewport().setBackground(Color.white);
		add(_centerPanel, BorderLayout.CENTER);

		try
		{
			// Check if the page has apply header functionality.
			if (new Boolean(_core.getValue(_params.get("Settings")
				+ ".apply")).booleanValue())
			{
				JPanel p = new JPanel();
				p.setLayout(new BorderLayout());

				try
				{
					_refreshOnSynchronization =
						(new Boolean(_core.getValue(_params.get("Settings")
							+ ".refreshOnSynchronization"))).booleanValue();
				}

				// If the key didn't exist, disable the refresh functionality.
				catch (MissingResourceException mre)
				{
					_refreshOnSynchronization = false;
				}

				boolean haveReset;

				try
				{
					_resetOnSynchronization =
						(new Boolean(_core.getValue(_params.get("Settings")
							+ ".resetOnSynchronization"))).booleanValue();
					// The warning is shown whenever the resetOnSynchronization key exists,
					// whatever its value; without that key, resetWarningOnly decides.
					haveReset = true;
				}

				// If the key didn't exist, disable the reset functionality.
				catch (MissingResourceException mre)
				{
					_resetOnSynchronization = false;

					try
					{
						haveReset =
							(new Boolean(_core.getValue(_params.get("Settings")
								+ ".resetWarningOnly"))).booleanValue();
					}

					// If the key didn't exist, disable the reset warning
					// functionality.
					catch (MissingResourceException mre2)
					{
						haveReset = false;
					}
				}

				if (haveReset)
				{
					// Add reset warning.
					JLabel l =
						new JLabel("** " + _labels.getString("DevicesWillBeReset"));
					Font f = l.getFont();
					l.setFont(FontFactory.getInstance().deriveFont(f, Font.BOLD));
					p.add(l, BorderLayout.CENTER);
				}

				JPanel bp = new JPanel();
				bp.setLayout(new FlowLayout(FlowLayout.RIGHT));
				bp.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
				_undoButton = new MVPButton("Undo", MVPButton.PLAIN_BUTTON);
				_undoButton.setEnabled(false);

				// Undo discards edits by refreshing the embedded page; Apply runs synchronize.
				_undoButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						refresh();
					}
				});
				bp.add(_undoButton);

				_applyButton = new MVPButton("Apply", MVPButton.PLAIN_BUTTON);
				_applyButton.setEnabled(false);
				_applyButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						synchronize();
					}
				});
				bp.add(_applyButton);
				p.add(bp, BorderLayout.EAST);
				add(p, BorderLayout.SOUTH);
			}

			// Otherwise disable the reset functionality.
			else
			{
				_resetOnSynchronization = false;
			}
		}

		// If the key didn't exist, disable the reset functionality.
		catch (MissingResourceException mre)
		{
			_resetOnSynchronization = false;
		}
	}

	/**
	 * Raises the modifiedLocalEntry local event once the authorized list has been written.
	 */
	public void setDataSucceeded(Vector newData)
	{
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	public void setDataFailed(SetDataException sde)
	{
	}

	/**
	 * Stretches to the viewport height only when the panel sits in a viewport shorter than the
	 * panel's preferred height.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return getParent() instanceof JViewport
			&& ((JViewport) getParent()).getHeight() < getPreferredSize().height;
	}

	/**
	 * For a single target, resolves _adapterName and fetches the current device password from the
	 * setting manager; prtSnmp targets are skipped. The preference observer below is added only if
	 * enableSettingPage has already set _resetOnSynchronization, so a page built after this runs
	 * is not covered here.
	 */
	public void initialize()
	{
		if (_setFlag == true)
		{
			MapElem typeElem = new MapElem();
			ListElem attrListElem = new ListElem();
			ListElem typeData = new ListElem();

			// SNMP-only printers are skipped.
			if (_target.startsWith("deviceFactory.devices.prtSnmp") == false)
			{
				if (_target.startsWith("deviceFactory.devices.prt") == true)
				{
					try
					{
						ElementIterator el = _conduit.getData(_target + ".connectedDevices").iterator();
						while (el.hasNext())
						{

							Element e = el.next();
							if (e instanceof MapElem)
							{
								_adapterName = e.getChild("name").stringValue();
							}
						}

					}
					catch (Exception e)
					{
					}

				} else
				{
					_adapterName = _target;

				}

				String encodedDeviceId = _adapterName;
				MapElem options = null;

				String settingType = "PrintServer";
				typeElem.addChild("typeName", new StringElem("deviceIdList"));

				typeData.add(new StringElem(encodedDeviceId));

				typeElem.addChild("typeData", typeData);
				typeElem.addChild("settingType", new StringElem(settingType));

				String passwordSettingName = "general.password";
				attrListElem.add(new StringElem(passwordSettingName));

				try
				{
					// Requests general.password for a PrintServer setting type whose deviceIdList
					// holds just the adapter; the password is read from the current child if
					// present.
					Element data =
						_conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeElem).add(attrListElem));

					if ((data instanceof MapElem))
					{
						if (((MapElem) data).hasChild("general.password"))
						{
							options = (MapElem) ((MapElem) data).getChild("general.password");
							if (options.hasChild("current"))
							{
								_passwordString = options.getChild("current").stringValue();

							}
						}

					}

				}
				catch (Exception e)
				{
				}
			}

		}
		// If the devices are being reset upon synchronization, check to see if
		// they should be reset without a prompt.
		if (_resetOnSynchronization)
		{
			try
			{
				// Reads the user's persistent data object, observes its ConfirmDeviceReset entry
				// and seeds _confirmReset with the present value through event.
				_persistentData =
					_conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();
				_conduit.addObserver(_persistentData,
					"MarkVision.PersonalSettings.ConfirmDeviceReset", this);
				event(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset",
					_conduit.callMethod(_persistentData, "getData",
						new ListElem().add("MarkVision").add(
							"PersonalSettings.ConfirmDeviceReset")));
			}
			catch (OutputConduitException mse)
			{
			}
		}
	}

	/**
	 * Counts a failed reset, and the last reply to arrive, success or failure, restores the
	 * settings page and refreshes it. Replies are ignored unless resets are configured, which also
	 * covers the refresh calls made by refreshDevice.
	 */
	public void methodFailed(MethodException mse)
	{
		if (_resetOnSynchronization)
		{
			_outstandingCalls--;
			if (_outstandingCalls == 0)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						remove(_resetLabel);
						add(_centerPanel, BorderLayout.CENTER);
						revalidate();
						repaint();

// Once all resets have finished, refresh the page.
						refresh();
					}
				});
			}
			eventOccurred(this,
				MessageFormat.format(_labels.getString("ErrorResetingX"), _names.get(mse.getObjName())),
				MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	public void methodSucceeded(String objName, String methodName, ListElem args, Element result)
	{
		if (_resetOnSynchronization)
		{
			// A false result is handled as a failure, so it still lowers the count and reports an
			// error.
			if (result.booleanValue())
			{
				_outstandingCalls--;
				if (_outstandingCalls == 0)
				{
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							remove(_resetLabel);
							add(_centerPanel, BorderLayout.CENTER);
							revalidate();
							repaint();

// Once all resets have finished, refresh the
// page.
							refresh();
						}
					});
				}
				eventOccurred(this, MessageFormat.format(_labels.getString("FinishedResetingX"),
					_names.get(objName)), MVEventListener.EVENT_STATUSMESSAGE);
			}
			else
			{
				methodFailed(new MethodException(objName, methodName, args, null));
			}
		}
	}

	/**
	 * The buttons do not exist when the page has no apply bar, hence the null guards; the closing
	 * clean event resets the dirty tracking.
	 */
	public void refresh()
	{
		try
		{
			_undoButton.setEnabled(false);
		}

		catch (NullPointerException npe)
		{
		}

		try
		{
			_applyButton.setEnabled(false);
		}

		catch (NullPointerException npe2)
		{
		}

		_settingsPage.refresh();
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

	}

	/**
	 * Enabling or disabling always leaves Apply and Undo disabled; they come back only through a
	 * later dirty event.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		((JComponent) _settingsPage).setEnabled(enabled);
		if (_applyButton != null)
		{
			_undoButton.setEnabled(false);
			_applyButton.setEnabled(false);
		}
	}

	/**
	 * The preference observer exists only when resets are configured, so only then is it removed.
	 */
	public void shutDown()
	{
		super.shutDown();
		if (_settingsPage != null)
		{
			_settingsPage.shutDown();
		}

// Remove the reset warning observer.
		if (_resetOnSynchronization)
		{
			try
			{
				_conduit.removeObserver(_persistentData,
					"MarkVision.PersonalSettings.ConfirmDeviceReset", this,
					new RemoveObserverAdapter());
			}
			catch (NullPointerException npe)
			{
			}
		}
	}

	/**
	 * Proceeds when no reset is configured, the user has turned off confirmation, or the user
	 * answers Yes. The panel stays disabled until synchronization fails or succeeds without a
	 * reset; in the reset case resetDevices re-enables it.
	 */
	public void synchronize(final SynchronizationListener listener)
	{
		// If the devices are being reset, ask the user to confirm first.
		if (!_resetOnSynchronization || !_confirmReset
			|| (JOptionPane.showConfirmDialog(this, _labels.getString("DevicesWillBeReset")
				+ "\n" + _labels.getString("VerifyReset"), _labels.getString("ConfirmDeviceReset"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION))
		{
			setEnabled(false);

			_settingsPage.synchronize(new SynchronizationListener() {
				public void synchronizationFailed(VisualProxy proxy)
				{
					listener.synchronizationFailed(proxy);

					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							setEnabled(true);
						}
					});
				}

				public void synchronizationSucceeded(VisualProxy proxy)
				{
					listener.synchronizationSucceeded(proxy);

// If the reset flag is set, reset the devices.
					if (_resetOnSynchronization)
					{
						// Resets run through the conduit's post rather than inside the listener
						// callback.
						_conduit.post(new Runnable() {
							public void run()
							{
								resetDevices();
							}
						});
					}

// If the refresh on synch flag set, send a refresh
// on the devices. Also, re-enable myself.
					else
					{
						if (_refreshOnSynchronization)
						{
							_conduit.post(new Runnable() {
								public void run()
								{
									refreshDevice();
								}
							});
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								setEnabled(true);
							}
						});
						_settingsPage.refresh();
					}
				}
			});
			// Fired right after handing the page to synchronize, so both buttons are disabled and
			// the dirty tracking is cleared.
			eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
		}

	}

	/**
	 * Calls refresh on each target with this as listener; the replies are ignored because this
	 * path runs only when resets are off.
	 */
	protected void refreshDevice()
	{
		try
		{
			StringTokenizer st = new StringTokenizer(_target, ";");
			while (st.hasMoreTokens())
			{
				String target = st.nextToken();
				_conduit.callMethod(target, "refresh", this);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Caches device names, swaps the settings page for a wait label, then issues one asynchronous
	 * reset per target. A getName failure stops the caching loop and leaves later names unset.
	 */
	protected void resetDevices()
	{
// Cache the names of all the devices.
		try
		{
			StringTokenizer st = new StringTokenizer(_target, ";");
			while (st.hasMoreTokens())
			{
				String target = st.nextToken();
				String name = _conduit.callMethod(target, "getName").stringValue();
				_names.put(target, name);
			}
		}
		catch (MethodException me)
		{
		}

// Create a label to hold the wait message.
		if (_resetLabel == null)
		{
			// A single target shows ResetingX with its name, while a list containing a semicolon
			// shows the generic ResettingDevices text. The label is created once and reused.
			_resetLabel =
				new JLabel(_target.indexOf(";") == -1 ? MessageFormat.format(
					_labels.getString("ResetingX"), _names.get(_target))
					: _labels.getString("ResettingDevices"));
			_resetLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(
					10, 10, 10, 10)));
			_resetLabel.setBackground(Color.white);
			_resetLabel.setOpaque(true);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				remove(_centerPanel);
				setEnabled(true);
				add(_resetLabel, BorderLayout.CENTER);
				revalidate();
				repaint();
			}
		});
		StringTokenizer st = new StringTokenizer(_target, ";");
		// Set before any reset is issued: for "a;b;c" it starts at 3, each reply lowers it, and
		// the third reply restores the page.
		_outstandingCalls = st.countTokens();
		while (st.hasMoreTokens())
		{
			String target = st.nextToken();
			eventOccurred(this, MessageFormat.format(_labels.getString("ResetingX"),
				_names.get(target)), MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.callMethod(target, "reset", this);
		}
	}
}
