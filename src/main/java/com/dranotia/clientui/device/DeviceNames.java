/*
 * Shows one device's settings page only after its adapter is confirmed as authorized, and
 * otherwise shows a password prompt or a message. The constructor splits the semicolon-separated
 * Target and checks the authentication and authorization of each device. It then counts the
 * targets and picks one of four layouts. For a single target, initialize looks up the adapter name
 * and its stored password. onOk compares the typed password with it, records the adapter in the
 * session list kept by LocalConduit, and swaps in the embedded settings proxy, whose dirty and
 * clean events switch Apply and Undo on and off.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DeviceNames extends MVPanel implements DataListener, DocumentListener ,SetDataListener {

	public VisualProxy _proxy ;

	public MVPButton _applyButton;

	public MVPButton _undoButton;
   
	/**
	 * Stays true only when Target holds at most one token; the constructor clears it when a second
	 * token exists, and initialize looks up a password only while it is true.
	 */
	public boolean _setFlag;

	/**
	 * False as soon as any selected device fails checkTargetAuthorizedState.
	 */
	public boolean _authorizedFlag;

	public Hashtable _params;

	VisualProxy _devicePasswordPage;

	/**
	 * Maps an adapter name to a device name for adapters unlocked in this session; dataUpdate
	 * replaces it and onOk adds to it.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();

	private LocalConduit _localConduit = LocalConduit.getInstance();
	
	private JPasswordField _oldPassword = new JPasswordField(17);
	
	private String _passwordString;

	private MVPButton _okButton;

	/**
	 * Stays empty if the connectedDevices lookup in initialize fails or finds no map entry, and
	 * onOk then queries the empty name.
	 */
	private String _adapterName = new String();

	boolean _authenticationFlag = true;
	
	private String _target ;

	public DeviceNames(OutputConduit conduit, Hashtable params) {
		super(conduit, true, false);
		// Target must be present, because the StringTokenizer calls below need a non-null string.
		_target = (String)params.get("Target");
		_params = params;
		setLayout(new BorderLayout());

		_setFlag = true;
		_authorizedFlag = true;

		// check authorization state of all devices selected
		for (StringTokenizer tokens = new StringTokenizer(_target, ";"); tokens
				.hasMoreTokens();) {
			// The checks stop at the first unauthorized device, since one such device is enough to
			// block the settings page.
			if (!checkTargetAuthorizedState(tokens.nextToken())) {
				_authorizedFlag = false;
				break;
			}
		}

		// check authentication state of all devices selected
		for (StringTokenizer tokens = new StringTokenizer(_target, ";"); tokens
				.hasMoreTokens();) {
			// The flag holds the result of the last device checked, so it ends false exactly when
			// some device is unauthenticated.
			_authenticationFlag = checkTargetAuthenticationState(tokens.nextToken());
			if (!_authenticationFlag)
				break;
		}

		int index = 0;

		// determine the correct page to display based on how many devices
		// are selected.
		for (StringTokenizer tokens = new StringTokenizer(_target, ";"); tokens
				.hasMoreTokens();) {
			// Counts tokens without reading past the second: for "a" the loop consumes one token
			// and leaves _setFlag true; for "a;b" the second pass reaches index 2 and clears it.
			if (++index > 1) {
				_setFlag = false;
				break;
			} else
				tokens.nextToken();
		}

		// Authentication is tested first, so an unauthenticated device shows its message even when
		// authorization also failed.
		if (_authenticationFlag) {
			// A single unauthorized device gets a password prompt; several unauthorized devices
			// get only a message.
			if (_setFlag && !_authorizedFlag ) {
				JPanel panel = new JPanel(new GridBagLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panel.setBackground(Color.white);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.NORTHWEST;
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 1;
				gbc.weighty = 1;
				gbc.gridwidth = 3;
				panel.add(new MVPLabel("UnauthorizeddeviceSingle"),gbc);
				JPanel fieldPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				fieldPanel.setBackground(Color.white);
				fieldPanel.add(new MVPLabel("DevicePasswordLabel",_oldPassword));
				
				// Each edit to the field re-evaluates whether OK may be pressed.
				_oldPassword.getDocument().addDocumentListener(this);
				fieldPanel.add(_oldPassword);
				
				gbc.gridx = 0;
				gbc.gridy ++;
				gbc.gridy ++;
				gbc.gridwidth = 1;
				panel.add(fieldPanel,gbc);
			
				add(panel, BorderLayout.NORTH);
				
				panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
				panel.setBackground(Color.white);
				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
				// Starts disabled, and changedUpdate enables it once the field holds at least one
				// character.
				_okButton.setEnabled(false);
				_okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						onOk();
					}
				});
				panel.add(_okButton);
				add(panel, BorderLayout.CENTER);
				// Layout refresh and focus are deferred to the event thread so they run after the
				// constructor has added the panels.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						revalidate();
						repaint();
						_oldPassword.requestFocus();
					}
				});
			} else if (!_setFlag && !_authorizedFlag) {

				JPanel panel = new JPanel(new GridBagLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panel.setBackground(Color.white);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.NORTHWEST;

				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 1;
				gbc.weighty = 1;

				panel.add(new MVPLabel("Oneormoreunauthorizeddevices"), gbc);
				add(panel, BorderLayout.NORTH);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						revalidate();
						repaint();
					}
				});
			} else {
				// Every device passed both checks, so the settings page is built straight away.
				enableSettingPage();
			}
		} else {

			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;

			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.weighty = 1;

			panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
			add(panel, BorderLayout.NORTH);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			});
		}

	}

	public void initialize() {
		if (_setFlag) {
			MapElem request = new MapElem();
			ListElem names = new ListElem();
			ListElem typeDataElem = new ListElem();
			
			// Targets of the prtSnmp kind skip the password lookup, so _passwordString stays null
			// for them.
			if(!_target.startsWith("deviceFactory.devices.prtSnmp")){		
			
				// For a prt target the adapter name comes from the name child of the last map
				// entry in connectedDevices; any lookup failure is ignored and the name stays
				// empty.
				if (_target.startsWith("deviceFactory.devices.prt")) {
					try {
						for (ElementIterator eIterator = _conduit.getData(_target
								+ ".connectedDevices").iterator(); eIterator
								.hasNext();) {
							Element element = eIterator.next();
							if (element instanceof MapElem)
								_adapterName = element.getChild("name").stringValue();
						}
					} catch (Exception ex) {
	
					}
				} else {
					_adapterName = _target;
				}
	
				request.addChild("typeName", new StringElem("deviceIdList"));
	
				typeDataElem.add(new StringElem(_adapterName));
				request.addChild("typeData", typeDataElem);
	
				request.addChild("settingType", new StringElem("PrintServer"));
				names.add(new StringElem("general.password"));
				
				try {
	
					// Calls the setting manager with the list [request, names]; the reply is
					// expected to be a map keyed by setting name whose entry holds a "current"
					// value.
					Element settingManagerResult = _conduit.callMethod(
							"settingManager", "GetSettingInfo",
							new ListElem().add(request).add(names));
					if (settingManagerResult instanceof MapElem  && 
							settingManagerResult.hasChild("general.password")) {
						MapElem settingResult = (MapElem) settingManagerResult
								.getChild("general.password");
	
						if (settingResult.hasChild("current")) {
	
							_passwordString = settingResult.getChild("current")
									.stringValue();
						}
					}
				} catch (Exception e) {
					// Error events carry no dirty or clean id, so eventOccurred does not touch the
					// Apply and Undo buttons, which do not exist yet.
					eventOccurred(this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
				}
	
				
			}
		}
	}

	public boolean eventOccurred(Object source, Object data, int eventid) {

		// The buttons are updated only when the superclass accepted the event; dirty and clean
		// events arrive after enableSettingPage has created the buttons.
		if (super.eventOccurred(source, data, eventid)) {
			if (eventid == MVEventListener.EVENT_DIRTY) {
				_applyButton.setEnabled(true);
				_undoButton.setEnabled(true);
			} else if (eventid == MVEventListener.EVENT_CLEAN) {
				_applyButton.setEnabled(false);
				_undoButton.setEnabled(false);
			}

			return true;
		}

		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		// The panel is stretched to the viewport height only while the viewport is shorter than
		// its preferred height; otherwise it keeps its preferred height.
		return getParent() instanceof JViewport
				&& ((JViewport) getParent()).getHeight() < getPreferredSize().height;
	}

	public void refresh() {

		// _proxy exists only after enableSettingPage, so refresh, shutDown and synchronize do
		// nothing on the prompt or message layouts.
		if (_proxy != null)
			_proxy.refresh();
	}

	
	public void shutDown() {
		super.shutDown();
		if (_proxy != null)
			_proxy.shutDown();
	}

	public void synchronize(SynchronizationListener sync) {

		if (_proxy != null)
			_proxy.synchronize(sync);

	}

	public void dataRequestFailed(GetDataException exception) {

	}

	public void dataUpdate(Hashtable data) {
		
		// Callback for the getData request made in the check methods; the cast expects the session
		// key to be present in the table.
		MapElem authDevice = (MapElem) data
				.get("SessionBased.AuthorizedDeviceList");
		if (authDevice.hasChild("AuthorizedDeviceList")) {
			_localConduitDeviceList = (Hashtable) authDevice
					.getChild("AuthorizedDeviceList").objectValue();
		}
	}

	/**
	 * Returns true for a null or empty target and for prtSnmp adapters. Otherwise it reads the
	 * getDeviceAuthenticationState flag of the resolved device name; any failure leaves false.
	 */
	boolean checkTargetAuthenticationState(Object target) {

		boolean flag = false;
		String tempName = new String();
		String selectedTarget = (String) target;
		Vector keyList = new Vector(1, 1);
		keyList.addElement("SessionBased.AuthorizedDeviceList");
		// Requests the session list with this panel as listener, so dataUpdate can refresh
		// _localConduitDeviceList.
		_localConduit.getData(keyList, this);

		if (selectedTarget != null && !selectedTarget.equals("")) {

			// if the target is prtSnmp than the authentication state is always
			// true
			String adapterTarget = selectedTarget.substring(
					"deviceFactory.devices.".length(), selectedTarget.length());
			if (adapterTarget.startsWith("prtSnmp")) {
				flag = true;
				return flag;
			} else if (adapterTarget.startsWith("prt")) {
				try {
					for (ElementIterator eIterator = _conduit.getData(
							selectedTarget + ".connectedDevices").iterator(); eIterator
							.hasNext();) {
						Element element = eIterator.next();
						if (element instanceof MapElem)
							tempName = ((MapElem) element).getChild("name")
									.stringValue();
					}
				} catch (Exception ex) {
				}

			} else
				tempName = (String) target;

			try {
				if (((BooleanElem) _conduit.getData(tempName
						+ ".getDeviceAuthenticationState")).booleanValue()) {
					flag = true;
				} else {
					flag = false;
				}
			} catch (Exception ex) {
			}

		}

		else
			flag = true;

		return flag;
	}

	/**
	 * Follows the same name resolution as the authentication check, but a device also counts as
	 * authorized if its name is already in the session list from an earlier onOk.
	 */
	boolean checkTargetAuthorizedState(Object target) {

		boolean flag = false;
		String tempDeviceName = new String();
		String selectedTarget = (String) target;
		Vector keyList = new Vector(1, 1);
		keyList.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(keyList, this);

		if (selectedTarget != null && !selectedTarget.equals("")) {

			// if the target is prtSnmp than adapter is always authorized
			String adapterTarget = selectedTarget.substring(
					"deviceFactory.devices.".length(), selectedTarget.length());
			if (adapterTarget.startsWith("prtSnmp")) {
				flag = true;
				return flag;

			} else if (adapterTarget.startsWith("prt")) {
				try {
					for (ElementIterator eIterator = _conduit.getData(
							selectedTarget + ".connectedDevices").iterator(); eIterator
							.hasNext();) {
						Element element = eIterator.next();
						if (element instanceof MapElem)
							tempDeviceName = ((MapElem) element).getChild("name")
									.stringValue();
					}
				} catch (Exception ex) {
				}

			} else
				tempDeviceName = (String) target;

			try {
				boolean adapAuthorizedState = ((BooleanElem) _conduit
						.getData(tempDeviceName + ".getAdapterAuthorizedState"))
						.booleanValue();
				boolean deviceAuthState = _localConduitDeviceList
						.containsKey(tempDeviceName);
				// For example, an adapter reporting false but already unlocked this session is
				// still authorized.
				if (adapAuthorizedState || deviceAuthState)
					flag = true;
				else
					flag = false;
			} catch (Exception ex) {
			}

		}

		else
			flag = true;
		return flag;

	}

	public void setDataSucceeded(Vector keyList) {
		// Tells local listeners that the session list changed once LocalConduit has stored it.
		_localConduit.notifyLocalEvent("modifiedLocalEntry");

	}

	public void setDataFailed(SetDataException exception) {

	}

	public void insertUpdate(final DocumentEvent event) {
		changedUpdate(event);
	}

	public void removeUpdate(final DocumentEvent event) {
		changedUpdate(event);
	}

	/**
	 * Insertions and removals are routed here as well, so every edit re-evaluates the OK button on
	 * the event thread.
	 */
	public void changedUpdate(final DocumentEvent event) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_okButton.setEnabled(_oldPassword.getText().length() > 0);
				repaint();
			}
		});
	}

	/**
	 * Requires initialize to have set _passwordString; if it is still null, the comparison throws
	 * and the catch reports the exception text as an error.
	 */
	void onOk() {
		MapElem deviceList = new MapElem();

		try {
			// The typed text is upper-cased before comparing, so typing "abc" matches a stored
			// "ABC" but not a stored "abc".
			if (_passwordString.equals(new String(_oldPassword.getPassword())
					.toUpperCase())) {

				String deviceName = _conduit
						.getData(_adapterName + ".getName").stringValue();

				// The entry is keyed by adapter name, which matches the containsKey check in
				// checkTargetAuthorizedState.
				_localConduitDeviceList.put(_adapterName, deviceName);

				// Stored under "AuthorizedDeviceList", the same child name that dataUpdate reads
				// back.
				deviceList.add("AuthorizedDeviceList", _localConduitDeviceList);

				Hashtable data = new Hashtable(1);

				data.put("SessionBased.AuthorizedDeviceList", deviceList);

				_localConduit.setData(data, this);

				// Clearing the field also fires changedUpdate, which keeps OK disabled.
				_oldPassword.setText("");
				_okButton.setEnabled(false);
				eventOccurred(
						this,
						new String(
								_labels
										.getString("SuccessfullyEnteredPasswordForThisSession")),
						MVEventListener.EVENT_STATUSMESSAGE);
				
				enableSettingPage();

			} else
				eventOccurred(this, new String(_labels
						.getString("InvalidPassword")),
						MVEventListener.EVENT_ERRORMESSAGE);

		} catch (Exception ex) {
			eventOccurred(this, ex.toString(), MVEventListener.EVENT_ERRORMESSAGE);
		}

	}
	
	/**
	 * Replaces the current content with the settings proxy and inserts Undo, Apply and help
	 * buttons into the proxy's first child, which must be a JPanel.
	 */
	void enableSettingPage(){
		
	
		removeAll();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});
		_proxy = _conduit.requestVisualProxy(
				"clientui.device.InnerDeviceNames", _params);

		// Registers for every event id from 0 up to NUMBER_EVENTS, so the dirty and clean events
		// reach eventOccurred.
		for (int i = 0; i < MVEventListener.NUMBER_EVENTS; i++) {
			_proxy.registerForEvent(i, this);
		}
		JPanel panel = (JPanel) ((JComponent) _proxy).getComponent(0);
		_undoButton = new MVPButton("Undo");
		_undoButton.setEnabled(false);
		_undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refresh();
			}
		});
		// Indexes 0, 1 and 2 put Undo, Apply and help ahead of the proxy's own controls; Undo
		// reloads through refresh and Apply calls the no-argument synchronize.
		panel.add(_undoButton, 0);
		_applyButton = new MVPButton("Apply");
		_applyButton.setEnabled(false);
		_applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				synchronize();
			}
		});
		panel.add(_applyButton, 1);

		panel.add(new MVPContextHelpButton(_conduit, "tips_device_names"), 2);

		add((JComponent) _proxy, BorderLayout.CENTER);

	}

}
