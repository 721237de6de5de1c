package com.dranotia.clientui.device.printserver.snmptraps;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel is for adding and removing TrapDestinations. When a destination
 * is added or selected it opens a MasksPanel object. When the remove button is
 * pressed a TrapDestination is deleted on all Selected devices.
 * 
 */
public class TrapDestinationsPanel extends MVPanel implements DataListener,
		DocumentListener, SetDataListener {
	
	private static final long serialVersionUID = -347313472544839475L;
	/**
	 * Destinations list whose model holds ListItem objects; while an add is pending, a
	 * "NewDestination" placeholder sits last.
	 */
	MVPList _list = new MVPList(new DefaultListModel());
	DefaultListModel _model;
	String _adapters;
	String _selected = "";
	boolean _common;
	MVPButton _add, _remove, _removeAll;
	JPanel _maskPanel;
	Vector _destins = new Vector(20); // all destinations
	Vector _commonDestins = new Vector(20);
	Vector _nonCommonDestins = new Vector(20);
	/**
	 * One address vector per target, in the order of the Target string, filled by dataUpdate.
	 */
	Vector[] _destinationsSet;
	/**
	 * Maps each target path to its last trapDestinations MapElem; onRemove reads slot indexes from
	 * it.
	 */
	Hashtable _maps = new Hashtable(20, 5);
	Hashtable _destinations = new Hashtable(20);
	/**
	 * Last full trap reply from dataUpdate, handed to every MasksPanel.
	 */
	Hashtable _result;
	MasksPanel _mp;
	/**
	 * Stays true only if every target checked passed; the constructor loop stops at the first
	 * failure.
	 */
	boolean _authenticationFlag = true;

	int _diff = 20;
	/**
	 * Address to reselect after the list is rebuilt; onEdit and applyPressed set it.
	 */
	String _lastSelected;
	/**
	 * Set by refresh when a placeholder was pending, so the rebuilt list reopens the add form.
	 */
	boolean _addOnRefresh;
	/**
	 * Adapter name to device name for devices unlocked by password this session;
	 * checkTargetAuthorizedState treats any key here as authorized.
	 */
	Hashtable<String, String> _localConduitDeviceList = new Hashtable<String, String>();
	private LocalConduit _localConduit = LocalConduit.getInstance();
	VisualProxy _devicePasswordPage;

	private JPasswordField _oldPassword = new JPasswordField(17);
	private MVPButton _okButton;
	/**
	 * Current device password read by initialize and compared in onOk.
	 */
	private String _passwordString;
	/**
	 * _setFlag is false when more than one target is given and true for one or none;
	 * _authorizedFlag turns false once any target is unauthorized.
	 */
	private boolean _setFlag, _authorizedFlag;

	private Hashtable _params;
	/**
	 * Adapter whose password is checked: the connected device's name for "prt" targets, otherwise
	 * the target itself; set by initialize.
	 */
	private String _adapterName = new String();

	/** Constructor for the TrapDestinationsPanel */

	public TrapDestinationsPanel(OutputConduit oc, Hashtable hashtab) 
	{
		// Makes three passes over the targets: authorization (stops at the first failure), a count
		// to detect more than one target, and authentication (stops at the first failure).
		// Authentication failure wins and shows only a message. Otherwise a single unauthorized
		// target gets a password prompt, several targets with any unauthorized one get a message,
		// and fully authorized targets go straight to enableSettingPage. Example: "A;B" with B
		// unauthorized and both authenticated gives _setFlag false and _authorizedFlag false, so
		// the multi-device message shows.
		super(oc);

		/** the target for each device */
		_adapters = ((String) hashtab.get("Target"));
		_params = hashtab;

		setLayout(new BorderLayout());

		int length = 0;
		_setFlag = true;
		_authorizedFlag = true;

		/**
		 * Checks whether every target is authorized:-
		 * _authorizedFlag=false as soon as one target is not authorized.
		 */
		StringTokenizer st2 = new StringTokenizer(_adapters, ";");
		while (st2.hasMoreTokens()) 
		{
			Object target = st2.nextToken();
			if (checkTargetAuthorizedState(target)) {
				/**
				 * authorized device.
				 */
			} else {
				_authorizedFlag = false;
				break;
			}
		}

		StringTokenizer st3 = new StringTokenizer(_adapters, ";");
		while (st3.hasMoreTokens()) 
		{
			length = length + 1;
			Object target = st3.nextToken();
			/** more than one target is selected */
			if (length > 1) 
			{
				_setFlag = false;
				break;
			}
		}

		StringTokenizer st4 = new StringTokenizer(_adapters, ";");
		while (st4.hasMoreTokens()) 
		{
			Object target1 = st4.nextToken();
			/**
			 * Stop at the first unauthenticated target.
			 */
			_authenticationFlag = checkTargetAuthenticationState(target1);
			if (_authenticationFlag) 
			{
				continue;
			} 
			else 
			{
				break;
			}
		}

		if (_authenticationFlag) 
		{
			// Target is authenticated.
			if ((_setFlag == true)&& (_authorizedFlag == false)) 
			{

				JPanel panel1 = new JPanel(new GridBagLayout());
				panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,10));
				panel1.setBackground(Color.white);

				GridBagConstraints c1 = new GridBagConstraints();

				c1.anchor = GridBagConstraints.NORTHWEST;
				c1.gridx = 0;
				c1.gridy = 0;
				c1.weightx = 1;
				c1.weighty = 1;
				c1.gridwidth = 3;

				MVPLabel label = new MVPLabel("UnauthorizeddeviceSingle");
				panel1.add(label, c1);

				JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				topPanel.setBackground(Color.white);

				JLabel _promptLabel = new MVPLabel("DevicePasswordLabel");
				topPanel.add(_promptLabel);

				 
				// Typing in the field drives changedUpdate, which enables Ok only while the field
				// is non-empty.
				_oldPassword.getDocument().addDocumentListener(this);
				topPanel.add(_oldPassword);

				c1.gridx = 0;
				c1.gridy++;
				c1.gridy++;
				c1.gridwidth = 1;
				panel1.add(topPanel, c1);

				add(panel1, BorderLayout.NORTH);

				JPanel promptPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,10, 10));
				promptPanel.setBackground(Color.white);
				
				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
				// Stays disabled until a character is typed.
				_okButton.setEnabled(false);
				_okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onOk();
					}
				});
				promptPanel.add(_okButton);

				add(promptPanel, BorderLayout.CENTER);

				// The contents change after construction, so revalidate and repaint are queued on
				// the event thread; focus moves to the password field so the user can type at
				// once.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						revalidate();
						repaint();
						_oldPassword.requestFocus();
					}
				});

			} 
			else if ((_setFlag == false) && (_authorizedFlag == false)) 
			{ 
				/**
				 * for more than one target, at least one of them is
				 * unauthorized.
				 * 
				 */

				JPanel panel1 = new JPanel(new GridBagLayout());
				panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,10));
				panel1.setBackground(Color.white);

				GridBagConstraints c1 = new GridBagConstraints();

				c1.anchor = GridBagConstraints.NORTHWEST;
				c1.gridx = 0;
				c1.gridy = 0;
				c1.weightx = 1;
				c1.weighty = 1;

				MVPLabel label = new MVPLabel("Oneormoreunauthorizeddevices");
				panel1.add(label, c1);

				add(panel1, BorderLayout.NORTH);

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						revalidate();
						repaint();
					}
				});

			} 
			else 
			{ //Visible setting page. 
				enableSettingPage();
			}
		} 
		else 
		{

			JPanel panel1 = new JPanel(new GridBagLayout());
			panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel1.setBackground(Color.white);

			GridBagConstraints c1 = new GridBagConstraints();

			c1.anchor = GridBagConstraints.NORTHWEST;
			c1.gridx = 0;
			c1.gridy = 0;
			c1.weightx = 1;
			c1.weighty = 1;

			MVPLabel label = new MVPLabel("OneorMoreUnauthenticatedDevices");
			panel1.add(label, c1);

			add(panel1, BorderLayout.NORTH);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			});

		}
	}

	/** Checks whether the target device is authenticated */
	boolean checkTargetAuthenticationState(Object obj) 
	{
		// Resolves a target to the adapter to query, then asks the conduit for
		// getDeviceAuthenticationState. It also requests the session's authorized-device list from
		// the local conduit, with this panel as listener, so dataUpdate can refresh
		// _localConduitDeviceList. A null or empty target counts as authenticated, and any
		// exception from the query leaves the result false.
		boolean targetFlag = false;
		String nextAdaptr = new String();

		String nextStr = (String) obj;
		Vector v = new Vector(1, 1);

		// To GET APPLICATION DATA BACK FROM LOCAL CONDUIT
		v.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(v, this);

		if (nextStr != null && !nextStr.equals("")) 
		{
			// Drops the first 22 characters, the length of "deviceFactory.devices.", so the device
			// type prefix can be tested; a target shorter than that throws here.
			String substr = nextStr.substring(22);

			if (substr.startsWith("prtSnmp")) 
			{
				// "prtSnmp" targets skip the query and count as authenticated.
				return true;
			} 

			else if (substr.startsWith("prt")) 
			{
				/** use the name of the connected device.*/
				try
				{
					// For other "prt" targets, the name of the last MapElem among connectedDevices
					// becomes the adapter; an exception from this lookup is ignored.
					ElementIterator subDevices = _conduit.getData(nextStr + ".connectedDevices").iterator();
					
					while (subDevices.hasNext()) 
					{
						Element subDevice = subDevices.next();
						if (subDevice instanceof MapElem) 
						{
							nextAdaptr = subDevice.getChild("name").stringValue();
						}
					}
				} 
				catch (Exception ed3) 
				{
				}
			}
			else 
			{
				/**
				 * Use the target itself as the adapter.
				 */
				nextAdaptr = (String) obj;
			}

			try 
			{
				/**
				 * if targetFlag==true -->authenticated device else
				 * targetFlag==false-->unauthenticated device.
				 */

				targetFlag = ((BooleanElem) _conduit.getData(nextAdaptr+ "." + "getDeviceAuthenticationState")).booleanValue();
				if (targetFlag == true) 
				{
					targetFlag = true;
				} 
				else 
				{
					targetFlag = false;
				}
			}

			catch (Exception ee) 
			{
			}
			
			return targetFlag;
		}

		return true;

	}

	/**
	 * Runs only for a single target and loads the current device password into _passwordString for
	 * onOk. It resolves _adapterName the same way the checks do and skips "prtSnmp" targets
	 * entirely. It then calls settingManager.GetSettingInfo for that one adapter and the setting
	 * "general.password". Any failure is ignored, which leaves _passwordString unset.
	 */
	public void initialize() 
	{

		if (_setFlag == true)
		{
			/**
			 * get device password via GetSettingInfo.
			 */

			MapElem top = new MapElem();
			ListElem names = new ListElem();
			ListElem typedata = new ListElem();

			if (!_adapters.startsWith("deviceFactory.devices.prtSnmp")) 
			{
				if (_adapters.startsWith("deviceFactory.devices.prt")) 
				{
					try
					{
						ElementIterator subDevices = _conduit	.getData(_adapters + ".connectedDevices").iterator();
						while (subDevices.hasNext()) 
						{
							Element subDevice = subDevices.next();
							if (subDevice instanceof MapElem) 
							{
								_adapterName = subDevice.getChild("name").stringValue();
							}
						}
					} 
					catch (Exception ab) 
					{
					}
				} 
				else 
				{
					_adapterName = _adapters;
				}
				
				// The request map names the list type, the adapter list and the "PrintServer"
				// setting type; the second argument lists the setting names wanted.
				top.addChild("typeName", new StringElem("deviceIdList"));
				typedata.add(new StringElem(_adapterName));
				top.addChild("typeData", typedata);
				top.addChild("settingType", new StringElem("PrintServer"));
				names.add(new StringElem("general.password"));

				try 
				{
					Element temp = _conduit.callMethod("settingManager","GetSettingInfo", new ListElem().add(top).add(names));
					/** Obtain the settings */
					if (temp instanceof MapElem) 
					{
						// The reply maps each setting name to a map whose "current" child holds
						// the value.
						if (temp.hasChild("general.password")) 
						{
							MapElem map = (MapElem) temp.getChild("general.password");

							if (map.hasChild("current")) 
							{
								_passwordString = (map.getChild("current")							.stringValue());
							}
						}
					}

				} 
				catch (Exception ad) 
				{
				}
			}
		}
	}

	/**
	 * Notifies local listeners once the authorized device list is stored.
	 */
	public void setDataSucceeded(Vector v) 
	{
		// Called after onOk stores the list in the local conduit; the event lets other local
		// listeners pick up the change.
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	public void setDataFailed(SetDataException e) 
	{
	}

	/**
	 * 
	 * @param obj
	 * @return If targetFlag==true -->authorized device else
	 *         targetFlag==false-->non-authorized device.
	 */
	boolean checkTargetAuthorizedState(Object obj) 
	{
		// Resolves the target as checkTargetAuthenticationState does. A target counts as
		// authorized when getAdapterAuthorizedState is true or its adapter name is already in
		// _localConduitDeviceList from a password entered this session. Example: if the adapter
		// reports false but the user unlocked it earlier, the result is true. Any exception leaves
		// false; null, empty and "prtSnmp" targets count as authorized.
		boolean targetFlag = false;
		String nextAdaptr = new String();

		String nextStr = (String) obj;
		Vector v = new Vector(1, 1);

		v.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(v, this);

		if (nextStr != null && !nextStr.equals("")) 
		{
			// Strips the 22-character "deviceFactory.devices." prefix, as in the authentication
			// check.
			String substr = nextStr.substring(22);

			if (substr.startsWith("prtSnmp")) 
			{
				return true;
			} 
			else if (substr.startsWith("prt")) 
			{
				/** use the name of the connected device.*/
				try
				{
					ElementIterator subDevices = _conduit.getData(nextStr + ".connectedDevices").iterator();
					
					while (subDevices.hasNext()) 
					{

						Element subDevice = subDevices.next();
						if (subDevice instanceof MapElem) 
						{
							nextAdaptr = subDevice.getChild("name")
									.stringValue();
						}
					}
				} 
				catch (Exception ed3) 
				{
				}
			} 
			else 
			{
				/**
				 * Use the target itself as the adapter.
				 */
				nextAdaptr = (String) obj;
			}

			try 
			{

				/** Check for authorized device */
				targetFlag = ((BooleanElem) _conduit.getData(nextAdaptr + "." + "getAdapterAuthorizedState")).booleanValue();
				
				boolean targetFlag1 = _localConduitDeviceList.containsKey(nextAdaptr);
				/**
				 * if targetFlag==true -->authorized device else
				 * targetFlag==false-->non-authorized device.
				 */

				if (targetFlag == false && targetFlag1 == false) 
				{
					targetFlag = false;
				} 
				else 
				{
					targetFlag = true;
				}

			}
			catch (Exception ew) 
			{
			}
			
			return targetFlag;
		}
		return true;
	}

	/**
	 * Enables the Ok button once a password has been entered.
	 */

	public void insertUpdate(final DocumentEvent e) {
		// Insert and remove events go to changedUpdate, so all three kinds of edit are handled
		// alike.
		changedUpdate(e);
	}

	public void removeUpdate(final DocumentEvent e) {
		changedUpdate(e);
	}

	public void changedUpdate(final DocumentEvent e) {
		// Queued on the event thread, so the field's length is read after the edit.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_okButton.setEnabled((_oldPassword.getText()	.length() > 0));
				repaint();
			}
		});
	}

	/**
	 * Handles pressing of the Ok button
	 * 
	 */

	void onOk() {
		/** get Authorised Device List */

		MapElem map = new MapElem();
		// Compares the stored password with the typed one upper-cased, so the stored value matches
		// only if it is upper case. On a match it records the adapter in _localConduitDeviceList,
		// stores the whole table under "SessionBased.AuthorizedDeviceList" in the local conduit,
		// clears the field and shows the editor. If initialize never set _passwordString, or
		// getName fails, the catch reports a communication error instead.
		String deviceName = "";
		try {
			if (_passwordString.equals(new String(_oldPassword.getPassword())
					.toUpperCase())) {
				deviceName = (_conduit.getData(_adapterName + ".getName"))
						.stringValue();

				/** Add device Name in the list */

				_localConduitDeviceList.put(_adapterName, deviceName);
				// The table is wrapped in a MapElem under "AuthorizedDeviceList", the shape
				// dataUpdate reads back.
				map.add("AuthorizedDeviceList", _localConduitDeviceList);

				/** set modified Info to Local Conduit */

				Hashtable ht = new Hashtable(1);
				ht
						.put("SessionBased.AuthorizedDeviceList",
								map);
				_localConduit.setData(ht, this);

				_oldPassword.setText("");
				_okButton.setEnabled(false);

				String msg = new String(_labels
						.getString("SuccessfullyEnteredPasswordForThisSession"));
				eventOccurred(this, msg, MVEventListener.EVENT_STATUSMESSAGE);
				enableSettingPage();
			} 
			else 
			{
				String msg = new String(_labels.getString("InvalidPassword"));
				eventOccurred(this, msg, MVEventListener.EVENT_ERRORMESSAGE);
			}
		} 
		catch (Exception e) 
		{
			eventOccurred(this, _labels.getString("Error") + " : " + _labels.getString("CommunicationFailedTaskLimited"), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/** This method will enable the setting option */

	void enableSettingPage() {
		// Replaces the panel contents with the destination list and its Add, Remove and RemoveAll
		// buttons on top, and the mask area below taking all extra space. All buttons start
		// disabled; dataUpdate and the selection listener enable them once data arrives. It ends
		// by requesting each target's trapDestinations map with this panel as listener, so the
		// list fills only in dataUpdate.
		removeAll();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});
		
		setLayout(new GridBagLayout());

		JPanel labelPanel = new JPanel(new GridBagLayout());
		labelPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		labelPanel.setBackground(Color.white);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 3, 0);
		labelPanel.add(new MVPLabel("TrapDestinations", _list), gbc);
		// The model is taken from the list itself, so _model and _list always refer to the same
		// data.
		_model = (DefaultListModel) (_list.getModel());
		_list.setCellRenderer(new ListRenderer());
		_list.setVisibleRowCount(7);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		labelPanel.add(new JScrollPane(_list), gbc);
		// buttons across the bottom of the list
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.white);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		_add = new MVPButton("Add");
		_remove = new MVPButton("Remove");
		_removeAll = new MVPButton("RemoveAll");
		_add.setEnabled(false);
		_remove.setEnabled(false);
		_removeAll.setEnabled(false);
		buttonPanel.add(_add);
		buttonPanel.add(_remove);
		buttonPanel.add(_removeAll);
		gbc.gridy++;
		labelPanel.add(Box.createVerticalStrut(10), gbc);
		gbc.gridy++;
		gbc.weighty = 1;
		labelPanel.add(buttonPanel, gbc);

		// panel for edit screens
		_maskPanel = new JPanel();
		_maskPanel.setBackground(Color.white);
		_maskPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createEmptyBorder(10, 10, 10, 10), BorderFactory
				.createLineBorder(Color.gray)));
		_maskPanel.setLayout(new BorderLayout());

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0;
		add(labelPanel, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy++;
		gbc.weighty = 1;
		add(_maskPanel, gbc);

		_add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAdd();
			}
		});

		_remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemove();
			}
		});

		_removeAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemoveAll();
			}
		});

		_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Selecting an item opens its editor through onEdit. Choosing a real address while
				// a placeholder is pending drops the trailing placeholder, which abandons the add.
				// RemoveAll stays off while the first item is the placeholder.
				int index = _list.getSelectedIndex();
				if (index != -1) {
					String selected = ((ListItem) (_list.getModel()
							.getElementAt(index))).getValue();
					onEdit();
					_remove.setEnabled(true);
					_removeAll.setEnabled((_model.getSize() > 0)
							&& !((ListItem) _model.firstElement()).getValue()	.equals(VisualProxy._labels.getString("NewDestination")));
					if (!selected.equals(VisualProxy._labels .getString("NewDestination"))) {
						if (((ListItem) _model.lastElement())	.getValue().equals(VisualProxy._labels.getString("NewDestination"))) {
							_model.removeElementAt(_model.size() - 1);
						}
					}
				} else {
					// On deselection, the MasksPanel is shut down with _complete cleared before it
					// is dropped; the pending placeholder is removed and the mask area emptied.
					if (_mp != null) {
						_mp._complete = false;
						_mp.shutDown();
						_mp = null;
					}
					if ((_model.getSize() > 0)	&& ((ListItem) _model.lastElement()).getValue().equals(VisualProxy._labels.getString("NewDestination"))) {
						_model.remove(_model.size() - 1);
					}
					_maskPanel.removeAll();
					_maskPanel.revalidate();
					_maskPanel.repaint();
					_remove.setEnabled(false);
					_removeAll.setEnabled((_model.getSize() > 0)	&& !(((ListItem) _model.firstElement()).getValue().equals(VisualProxy._labels .getString("NewDestination"))));
				}
				// Add needs at least one free slot on every target.
				_add.setEnabled(_diff != 0);
			}
		});

		// put all the adapters in a vector
		Vector trapPaths = new Vector(5, 5);
		// One path per target, for example "X" yields
		// "X.configuration.trapSettings.ip.trapDestinations"; dataUpdate looks up the same key.
		StringTokenizer st = new StringTokenizer(_adapters, ";");
		while (st.hasMoreTokens()) {
			String adapter = st.nextToken();
			trapPaths.addElement(adapter
					+ ".configuration.trapSettings.ip.trapDestinations");
		}
		_conduit.getData(trapPaths, this);
	}

	public void dataRequestFailed(GetDataException e) {
		// This listener also gets the session's authorized devices, which are absent until a
		// device password is entered; only the trap destinations failing is an error.
		if (e.getParams().containsKey("SessionBased.AuthorizedDeviceList"))
			return;
		// Any other failure reports a communication error and disables the list and buttons.
		eventOccurred(this,	_labels.getString("Error") + " : " + _labels.getString("CommunicationFailedTaskLimited"), MVEventListener.EVENT_ERRORMESSAGE);
		setEnabled(false);
	}

	public void dataUpdate(Hashtable ht) {

		/** Obtain the Authorized Device List */
		MapElem authDevices = (MapElem) ht .get("SessionBased.AuthorizedDeviceList");

		if ((authDevices != null) && authDevices.hasChild( "AuthorizedDeviceList")) {
			_localConduitDeviceList = (Hashtable) (authDevices	.getChild("AuthorizedDeviceList").objectValue());
		}
		// The authorized devices come on their own; only the trap destinations fill the list.
		if (authDevices != null)
			return;

		_result = ht;
		StringTokenizer st = new StringTokenizer(_adapters, ";");
		int sts = st.countTokens();
		int n = 0;
		ElementIterator i;

		_model.removeAllElements();
		_destins.removeAllElements();
		_commonDestins.removeAllElements();
		_nonCommonDestins.removeAllElements();
		// countTokens does not consume tokens, so the array gets one entry per target.
		_destinationsSet = new Vector[st.countTokens()];
		_diff = 20;
		while (st.hasMoreTokens()) {
			String adapter = st.nextToken();
			_destinationsSet[n] = new Vector(20, 1);
			int total = 0;
			int nonZero = 0;
			if (ht.containsKey(adapter
					+ ".configuration.trapSettings.ip.trapDestinations")) {
				MapElem map = (MapElem) ht.get(adapter
						+ ".configuration.trapSettings."
						+ "ip.trapDestinations");
				_maps.put(adapter, map);

				i = map.iterator();
				while (i.hasNext()) {
					total++;
					MapElem trap = (MapElem) i.next();
					String address = trap.getChild("address").stringValue();
					if (!address.equals("0.0.0.0")) {
						nonZero++;
						_destinationsSet[n].addElement(address);
						if (!_destins.contains(address)) {
							_destins.addElement(address);
						}
					}
				}
			}
			n++;
			if ((total - nonZero) < _diff) {
				_diff = total - nonZero;
			}
		}

		// determine which ones are common and which ones aren't
		for (int i_pos = 0; i_pos < _destins.size(); i_pos++) {
			String candidate = (String) _destins.elementAt(i_pos);
			for (int j = 0; j < sts; j++) {
				if (_destinationsSet[j].size() <= 0) {
					_common = false;
					break;
				}
				if (!_destinationsSet[j].contains(candidate)) {
					_common = false;
					break;
				} else {
					_common = true;
				}
			}

			if (_common == true) {
				if (!_commonDestins.contains(candidate)) {
					_commonDestins.addElement(candidate);
				}
			} else {
				if (!_nonCommonDestins.contains(candidate)) {
					_nonCommonDestins.addElement(candidate);
				}
			}
		}

		// Model changes run on the event thread: common addresses are added in black first, then
		// non-common ones in gray.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int k = 0; k < _commonDestins.size(); k++) {
					ListItem item = new ListItem(Color.black,
							(String) _commonDestins.elementAt(k));
					_model.addElement(item);
				}

				for (int k = 0; k < _nonCommonDestins.size(); k++) {
					ListItem item = new ListItem(Color.gray,
							(String) _nonCommonDestins.elementAt(k));
					_model.addElement(item);
				}

				// if list is reset and we're still using old info
				if (_list.getSelectedIndex() == -1 && _lastSelected != null) {
					// look for the old item
					for (int i = 0; i < _model.size(); i++) {
						// Matching the address saved by onEdit or applyPressed reselects it, which
						// fires the selection listener and reopens its editor.
						if (((ListItem) _model.getElementAt(i)).getValue()
								.equals(_lastSelected)) {
							_list.setSelectedIndex(i);
						}
					}
				}

				_removeAll.setEnabled((_model.getSize() > 0)
						&& !((ListItem) _model.firstElement()).getValue().equals(VisualProxy._labels .getString("NewDestination")));

				enableAdd();

				// refresh while adding
				if (_addOnRefresh) {
					// Re-creates the placeholder that refresh saw pending before the list was
					// cleared, then clears the flag so it happens once.
					onAdd();
					_addOnRefresh = false;
				}

				revalidate();
				repaint();
			}
		});

	}

	/**
	 * Enables or disables only the list and the three buttons; these exist only after
	 * enableSettingPage has run.
	 */
	@Override
	public void setEnabled(boolean enable) {
		_list.setEnabled(enable);
		_add.setEnabled(enable);
		_remove.setEnabled(enable);
		_removeAll.setEnabled(enable);
	}

	/**
	 * Also shuts down the open MasksPanel, if there is one.
	 */
	@Override
	public void shutDown() {
		super.shutDown();
		if (_mp != null) {
			_mp.shutDown();
		}
	}

	/**
	 * On the event thread, drops the MasksPanel reference, re-enables the list and flags a pending
	 * placeholder so dataUpdate reopens the add form after rebuilding. It then requests the
	 * trapDestinations maps again, as enableSettingPage does.
	 */
	@Override
	public void refresh() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_addOnRefresh = false;
				if (_mp != null) {
					_mp = null;
				}
				_list.setEnabled(true);
				if ((_model.getSize() > 0) && ((ListItem) _model.lastElement()).getValue().equals(
						VisualProxy._labels .getString("NewDestination"))) {
					_addOnRefresh = true;
				}
			}
		});

		// put all the adapters in a vector
		Vector trapPaths = new Vector(5, 2);
		StringTokenizer st = new StringTokenizer(_adapters, ";");
		while (st.hasMoreTokens()) {
			String adapter = st.nextToken();
			trapPaths.addElement(adapter
					+ ".configuration.trapSettings.ip.trapDestinations");
		}
		_conduit.getData(trapPaths, this);
	}

	// if we cancel, the add option is lost
	public void cancel() {
		// Expects a selected item. Cancelling a placeholder removes it and enables Add regardless
		// of _diff; cancelling an existing address only recomputes the button states.
		_list.setEnabled(true);
		if (((ListItem) (_list.getSelectedValue())).getValue().equals(	_labels.getString("NewDestination"))) {
			_model.removeElement(_list.getSelectedValue());
			_remove.setEnabled(false);
			_removeAll.setEnabled((_model.getSize() > 0)	&& !((ListItem) _model.firstElement()).getValue()	.equals(_labels.getString("NewDestination")));
			_add.setEnabled(true);
		} else {
			enableAdd();
		}
	}

	/**
	 * Saves the address to reselect after the next rebuild and clears any pending re-add.
	 */
	public void applyPressed(String save) {
		_addOnRefresh = false;
		_lastSelected = save;
	}

	/**
	 * Returns the field itself, so callers see later rebuilds and removals.
	 */
	public Vector getDestinations() {
		return _destins;
	}

	protected void enableAdd() {
		// Remove follows the selection, and Add follows _diff.
		if (_list.getSelectedIndex() != -1) {
			_remove.setEnabled(true);
		} else {
			_remove.setEnabled(false);
		}
		_add.setEnabled(_diff != 0);
	}

	protected void onAdd() {
		String selected = new String(_labels.getString("NewDestination"));
		ListItem newItem = new ListItem(Color.black, selected);

		_model.addElement(newItem);
		_list.setSelectedIndex(_model.size() - 1);
		if (_mp != null) {
			_mp.shutDown();
			_mp = null;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_maskPanel.removeAll();
				_mp = new MasksPanel(_conduit, _adapters, "0.0.0.0", _result,
						TrapDestinationsPanel.this);
				_maskPanel.add(_mp, BorderLayout.CENTER);
				_maskPanel.revalidate();
				_maskPanel.repaint();

			}
		});

		_add.setEnabled(false);
		_remove.setEnabled(false);

	}

	/**
	 * Remembers the selection in _lastSelected. Non-common addresses get an empty mask area, so
	 * only addresses on every target can be edited; any other item gets a new MasksPanel, and the
	 * old one is shut down first.
	 */
	protected void onEdit() {
		ListItem o = (ListItem) _list.getModel().getElementAt(
				_list.getSelectedIndex());
		final String selected = o.getValue();
		_lastSelected = selected;

		if (!_nonCommonDestins.contains(selected)) {
			if (_mp != null) {
				_mp.shutDown();
				_mp = null;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_maskPanel.removeAll();
					_mp = new MasksPanel(_conduit, _adapters, selected, _result,
							TrapDestinationsPanel.this);
					_maskPanel.add(_mp);
					_maskPanel.revalidate();
					_maskPanel.repaint();
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_maskPanel.removeAll();
					_maskPanel.revalidate();
					_maskPanel.repaint();
				}
			});
		}
	}

	protected void onRemove() {
		ListItem o = (ListItem) _list.getModel().getElementAt(
				_list.getSelectedIndex());
		final String selected = o.getValue();
		_destins.removeElement(selected);

		_add.setEnabled(true);
		_remove.setEnabled(false);
		if (_mp != null) {
			_mp = null;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_maskPanel.removeAll();
				revalidate();
				repaint();
			}
		});

		_model.removeElement(o);
		_removeAll.setEnabled((_model.getSize() > 0)
				&& !((ListItem) _model.firstElement()).getValue().equals(_labels.getString("NewDestination")));

		// remove from devices
		Hashtable toPut = new Hashtable(10, 2);
		String adapter;
		StringTokenizer st = new StringTokenizer(_adapters, ";");

		// go through adapters
		while (st.hasMoreTokens()) {
			adapter = st.nextToken();

			// clear every entry holding the removed address
			ElementIterator i = ((MapElem) _maps.get(adapter)).iterator();
			while (i.hasNext()) {
				MapElem trap = (MapElem) i.next();
				String address = trap.getChild("address").stringValue();
				Integer index = (Integer) (trap.getChild("index")).numberValue();
				if (address.equals(selected)) {
					// Keys follow
					// "<target>.configuration.trapSettings.ip.trapDestinations.<index>.address";
					// for example, index 3 gives "...trapDestinations.3.address".
					toPut.put(adapter	+ ".configuration.trapSettings.ip.trapDestinations."	+ index + ".address", new StringElem("0.0.0.0"));
					toPut.put(adapter	+ ".configuration.trapSettings.ip.trapDestinations."	+ index + ".mask", new MapElem());
				}
			}
		}

		if (toPut.size() > 0) {
			String msg = new String(_labels.getString("RemovingSNMPTrapsDestination"));
			eventOccurred(this, msg + ": " + selected, MVEventListener.EVENT_STATUSMESSAGE);
			
			// Status messages are shown before and after the write; a failure reports a
			// communication error.
			_conduit.setData(toPut, new SetDataListener() {
				public void setDataSucceeded(Vector v) {
					String finishRemoveMsg = new String(_labels.getString("FinishedRemovingSNMPTrapsDestination"));
					eventOccurred(TrapDestinationsPanel.this, finishRemoveMsg + ": " + selected, MVEventListener.EVENT_STATUSMESSAGE);
				}

				public void setDataFailed(SetDataException e) {
					eventOccurred(TrapDestinationsPanel.this, _labels.getString("Error") + " : " + _labels.getString("CommunicationFailedTaskLimited"), MVEventListener.EVENT_ERRORMESSAGE);
				}
			});
			
		}
	}

	/**
	 * Walks from the last index down so each removal leaves the lower indexes valid. Every item is
	 * selected and removed through onRemove, which sends one setData per address.
	 */
	protected void onRemoveAll() {
		for (int i = _model.size() - 1; i >= 0; i--) {
			_list.setSelectedIndex(i);
			onRemove();
		}
		_removeAll.setEnabled(false);
		_remove.setEnabled(false);
		_add.setEnabled(true);
	}

	/**
	 * List entry holding the text shown (an address or the placeholder) and its colour: black for
	 * common, gray for non-common.
	 */
	class ListItem {
		private String value;
		private Color color;

		public ListItem(Color color, String value) {
			this.color = color;
			this.value = value;
		}

		public Color getColor() {
			return color;
		}

		public String getValue() {

			return value;
		}
	}

	/**
	 * Draws each ListItem in its own colour, or in the list's selection colours when it is
	 * selected.
	 */
	class ListRenderer extends JLabel implements ListCellRenderer {
		ListRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			ListItem item = (ListItem) value;

			setText(item.getValue());
			setBackground(Color.white);
			setForeground(item.getColor());
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(item.getColor());
			}
			return this;
		}
	}
}
