/*
 * Shows and edits the menu-lockout PIN for one or more devices whose ids are joined by ";" in the
 * Target argument. The constructor asks the conduit whether each device has authentication enabled
 * and is authorized. If any device lacks authentication, only a message is shown. If every device
 * is authorized, the settings page is built. Otherwise a password prompt is shown; a correct
 * password records the device in the session's authorized list through the local conduit and then
 * builds the settings page. The settings page holds one settings-row proxy above a PIN panel, and
 * synchronize writes the PIN through settingManager before pushing proxy changes on the conduit's
 * thread.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Listens to the PIN and password documents to update buttons and the indicator light. It receives
 * the session's authorized-device table through dataUpdate and hears back from the local conduit
 * after onOk stores that table.
 */
public class MenuLockoutSettingsPanel extends MVPanel implements EventListener, DocumentListener, DataListener, SetDataListener {
	private static final long	serialVersionUID	= -2916645147162409100L;

	/**
	 * Neither button is created in this class, and every use checks for null first.
	 */
	protected MVPButton _applyButton;
	protected MVPButton _undoButton;

	/**
	 * The current-PIN field is added to the panel only when _setPin is true. The new and confirm
	 * fields always are.
	 */
	JPasswordField _oldPinText = new JPasswordField(10);
	JPasswordField _newPinText = new JPasswordField(10);
	JPasswordField _cnewPinText = new JPasswordField(10);

	/**
	 * Turns green only when the new and confirm PINs match and all shown PIN fields pass the
	 * semantic pattern. checkStatusOfLights uses it to gate the apply button.
	 */
	protected IndicatorLight _light2 = new IndicatorLight(Color.GREEN);
	boolean _dirty;
	/**
	 * synchronize sends this map to each device only when it has at least one child.
	 */
	private MapElem _menuMap = new MapElem();

	protected JPanel _proxyPanel;
	protected JPanel _basicPanel;
	private MyScrollPane _proxyScrollPane;

	/**
	 * One device id, or several joined by ";". It is split with StringTokenizer everywhere it is
	 * used.
	 */
	private String _target;
	private boolean _singleDevice;
	private Vector<VisualProxy> _proxies;
	private CompoundBorder _compBorder;
	/**
	 * The variableInformation returned by GetSettingInfo, passed back unchanged as "info" when
	 * setPin writes the PIN.
	 */
	private Element _variableInfo;

	/**
	 * Default check for each inserted chunk of PIN text; getCurrentPin may replace it. The class
	 * admits digits or whitespace any number of times, so "12" passes and "1a" does not.
	 */
	String syntacticRegex = new String("[[0-9]\\s]*");
	/**
	 * Not a regex itself: a set of allowed characters that setRegularExpressionPattern wraps in
	 * brackets. The server's supportedCharacters value may replace it.
	 */
	String semanticRegex = new String("0123456789");

	Pattern syntacticRegexPattern;
	Pattern semanticRegexPattern;

	Matcher syntacticRegexMatcher;
	Matcher semanticRegexMatcher;

	/**
	 * "???" does not parse as an integer, so checkPin leaves _setPin false unless the server
	 * reports a numeric current PIN.
	 */
	private String oldPin = new String("???");
	/**
	 * True when the device reports a numeric current PIN. It then requires the current-PIN field
	 * and the old-PIN checks in isPinOK and validateSemantics.
	 */
	private boolean _setPin;

	int _outstandingCalls;
	HashMap _deviceNames = new HashMap(20);
	/**
	 * Maps each device id unlocked by password in this session to its name. dataUpdate replaces it
	 * with the stored session table, and onOk adds to it.
	 */
	Hashtable<String,String> _localConduitDeviceList = new Hashtable<String,String>();

	protected LocalConduit _localConduit = LocalConduit.getInstance();

	/**
	 * Password field of the unauthorized view. Its text is compared against _passwordString in
	 * onOk.
	 */
	protected javax.swing.JPasswordField _oldPassword = new javax.swing.JPasswordField(17);
	protected MVPButton _okButton;
	/**
	 * Set only by initialize, from the "current" value of general.password.
	 */
	protected String _passwordString;
	private boolean _authorizedFlag;
	protected boolean flag = false;
	protected boolean _statusFlag = false;
	protected String _adapterName = new String();
	/**
	 * After the constructor's second loop, this holds the result for the last device checked. The
	 * loop stops at the first device that reports false.
	 */
	boolean _authenticationFlag = true;

	/**
	 * MenuLockoutSettingsPanel
	 * @param conduit OutputConduit
	 * @param args Map
	 */
	public MenuLockoutSettingsPanel(final OutputConduit conduit, final Map args) {

		// The Target argument must be present, since toString is called on it directly.
		super(conduit);

		// Get the target object from the arguments
		_target = args.get("Target").toString();

		setLayout(new BorderLayout());
		
		// Starts true so that a Target with no tokens counts as authorized. Any single failing
		// device clears it.
		_authorizedFlag = true;
		// Check if the device is authorized or not
		StringTokenizer tokenizer = new StringTokenizer(_target, ";");

		// For "a;b", checks a and then b, and stops at the first device that is not authorized.
		while(tokenizer.hasMoreTokens())
		{
			Object deviceURL = tokenizer.nextToken();
			boolean _isAuthenticated = checkTargetAuthorizedState(deviceURL);

			if(_isAuthenticated != true)
			{
				_authorizedFlag = false;
				break;
			}
		}
				
		//Check if Authentication is enabled
		
		StringTokenizer tokenizer2 = new StringTokenizer(_target, ";");
		// Second pass over the same devices. A device whose query throws also counts as not
		// authenticated, because checkTargetAuthenticationState returns false on any exception.
		while(tokenizer2.hasMoreTokens()){

			Object deviceURL = tokenizer2.nextToken();
			_authenticationFlag = checkTargetAuthenticationState(deviceURL); 
			if(_authenticationFlag == false) break;
		}

		_compBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(10,10,10,10),
						BorderFactory.createLineBorder(Color.gray)),
						BorderFactory.createEmptyBorder(10,10,5,10));

		_proxies = new Vector<VisualProxy>(10, 3);

		// A Target without ";" is treated as one device id by getCurrentPin.
		_singleDevice = _target.indexOf(";") == -1;

		// Three outcomes: authentication missing shows only a message; authentication present but
		// unauthorized shows the password prompt; otherwise the settings page is built.
		if(_authenticationFlag){ 
			
			if(!_authorizedFlag){ 

				// The settings page has not been built here, so _basicPanel stays null until a
				// correct password leads to enableSettingPage.
				_basicPanel = null;
				
				JPanel northPanel =new JPanel(new GridBagLayout());
				northPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
				northPanel.setBackground(Color.white);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor= GridBagConstraints.NORTHWEST;
				gbc.gridx=0;
				gbc.gridy=0;
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
				gbc.gridwidth = 3;
				northPanel.add(new MVPLabel("UnauthorizeddeviceSingle"),gbc);

				JPanel centerPanel =new JPanel(new FlowLayout(FlowLayout.LEFT));
				centerPanel.setBackground(Color.white);
				centerPanel.add(new MVPLabel("DevicePasswordLabel"));
				// Every edit runs changedUpdate, which enables the OK button once the password
				// field is not empty.
				_oldPassword.getDocument().addDocumentListener(this);
				centerPanel.add(_oldPassword);
				gbc.gridx=0;
				gbc.gridy++;
				gbc.gridy++;
				gbc.gridwidth = 1;
				northPanel.add(centerPanel, gbc);

				add(northPanel, BorderLayout.NORTH);

				JPanel centerPanel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT,10,10));
				centerPanel2.setBackground(Color.white);

				// Starts disabled so an empty password cannot be submitted.
				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);		
				_okButton.setEnabled(false);
				_okButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						onOk();
					}
				});		
				centerPanel2.add(_okButton);
				add(centerPanel2, BorderLayout.CENTER);

				// Deferred to the event thread so the new layout is applied and focus moves to the
				// password field after construction finishes.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						MenuLockoutSettingsPanel.this.revalidate();
						MenuLockoutSettingsPanel.this.repaint();	
						_oldPassword.requestFocus();
					}
				});

			}else{

				// Marks the settings view as shown before building it.
				flag = true;
				enableSettingPage();

			}		
		}else{
			
			// Message-only view: no fields or buttons, so nothing can be edited when a device
			// lacks authentication.
			JPanel labelPanel =new JPanel(new GridBagLayout());
			labelPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			labelPanel.setBackground(Color.white);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor= GridBagConstraints.NORTHWEST;
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			labelPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
						
			add(labelPanel, BorderLayout.NORTH);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					MenuLockoutSettingsPanel.this.revalidate();
					MenuLockoutSettingsPanel.this.repaint();	
				}				
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.dranotia.clientui.EventListener#eventOccurred(java.lang.Object, java.lang.Object, int)
	 */
	public boolean eventOccurred(final Object source, final Object args, final int type){
		// Tracks the dirty state only for events the superclass accepted, and returns the
		// superclass's verdict unchanged.
		if (super.eventOccurred(source, args, type)) {
			switch (type) {
			case MVEventListener.EVENT_DIRTY:
				_dirty = true;
				break;
			case MVEventListener.EVENT_CLEAN:
				_dirty = false;
				break;				
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks whether authentication is enabled on the given target device.
	 * @param elem target device id
	 * @return boolean
	 */
	boolean checkTargetAuthenticationState(Object elem) {
		// Resolves the device whose state is asked for and reads its boolean
		// getDeviceAuthenticationState. Any failure, including a non-boolean reply, yields false.
		boolean hasAuth = false;
		
		String objectName = new String();

		// Converting object to the string
		String targetDevice = (String)elem;

		// Requesting the session's authorized device list

		Vector<String> localDeviceName = new Vector<String>(1,1);
		localDeviceName.addElement("SessionBased.AuthorizedDeviceList");
		// Also requests the session's authorized-device table. The reply goes to dataUpdate, which
		// replaces _localConduitDeviceList.
		_localConduit.getData(localDeviceName, (DataListener)this);

		// A null or empty id counts as authenticated.
		if (targetDevice == null || targetDevice.equals(""))
			return true;

		// Drops the first 22 characters, the length of the "deviceFactory.devices." prefix that
		// initialize tests for, leaving the device-kind part of the id.
		String targetString = targetDevice.substring(22);

		// SNMP printer devices are not checked
		if(targetString.startsWith("prtSnmp"))
			return true;
					
		// For "prt" ids, the name of the last map child of connectedDevices is the object queried.
		// If this lookup fails, objectName stays empty and the later query runs on an empty name.
		if(targetString.startsWith("prt")){
			try{

				Element result = _conduit.getData(targetDevice + ".connectedDevices");
				ElementIterator it = result.iterator();
				while (it.hasNext()) {
					Element thisResult = it.next();

					if (thisResult instanceof MapElem)
					{
						Element deviceName = thisResult.getChild("name");
						objectName = deviceName.stringValue();
					}
				}
			}catch(Exception e){}
			
		}else {
			objectName = (String) elem;
		}

		try {

			// The cast fails unless the reply is a BooleanElem. The catch then leaves hasAuth
			// false.
			Element hasAuthenticationEnabled =  _conduit.getData(objectName + ".getDeviceAuthenticationState");
			boolean isAuthenticated = ((BooleanElem)hasAuthenticationEnabled).booleanValue();

			if (isAuthenticated) {
				hasAuth = true;
			} else {
				hasAuth = false;
			}
		} catch (Exception e) {}
		return hasAuth;
	}
	
	/**
	 * Checks whether the given target device is authorized.
	 * @param elem target device id
	 * @return boolean
	 */
	boolean checkTargetAuthorizedState(Object elem) {
		// Same resolution as checkTargetAuthenticationState, but it reads
		// getAdapterAuthorizedState. It also accepts a device already unlocked this session.
		boolean hasAuth = false;
		
		String objectName = new String();

		// Converting object to the string
		String targetDevice = (String)elem;

		// Requesting the session's authorized device list

		Vector<String> localDeviceName = new Vector<String>(1,1);
		localDeviceName.addElement("SessionBased.AuthorizedDeviceList");
		// Requests the session's authorized-device table, which dataUpdate stores into
		// _localConduitDeviceList.
		_localConduit.getData(localDeviceName, (DataListener)this);

		if (targetDevice == null || targetDevice.equals(""))
			return true;

		// Drops the 22-character "deviceFactory.devices." prefix before testing the device kind.
		String targetString = targetDevice.substring(22);

		// SNMP printer devices are not checked
		if(targetString.startsWith("prtSnmp"))
			return true;
					
		// For "prt" ids, the last map child's name under connectedDevices becomes the object
		// queried. A failed lookup leaves the name empty.
		if(targetString.startsWith("prt")){
			try{

				Element result = _conduit.getData(targetDevice + ".connectedDevices");
				ElementIterator it = result.iterator();
				while (it.hasNext()) {
					Element thisResult = it.next();

					if (thisResult instanceof MapElem)
					{
						Element deviceName = thisResult.getChild("name");
						objectName = deviceName.stringValue();
					}
				}
			}catch(Exception e){}
			
		}else {
			objectName = (String) elem;
		}

		try {

			Element hasAuthorizationEnabled =  _conduit.getData(objectName + ".getAdapterAuthorizedState");
			boolean isAuthorized = ((BooleanElem) hasAuthorizationEnabled).booleanValue();

			// A device unlocked earlier in this session counts as authorized even when the device
			// itself reports otherwise.
			boolean authenticationFlag = _localConduitDeviceList.containsKey(objectName);

			if (isAuthorized || authenticationFlag) {
				hasAuth = true;
			} else {
				hasAuth = false;
			}
		} catch (Exception e) {}
		return hasAuth;
	}

	/**
	 * Loads the device password that onOk compares against. SNMP printer targets are skipped, so
	 * _passwordString stays unset for them.
	 */
	public void initialize(){

		MapElem deviceType = new MapElem();
		ListElem typeName = new ListElem();
		ListElem deviceList = new ListElem();
		
		// Tests the whole Target string. With several ";"-joined ids, only the first id's prefix
		// decides the branch.
		if(!_target.startsWith("deviceFactory.devices.prtSnmp")){
						
			// For "prt" targets, the adapter is the last map child's name under connectedDevices.
			// On failure, _adapterName keeps its previous value.
			if(_target.startsWith("deviceFactory.devices.prt")){
				try{
					Element result = _conduit.getData(_target + ".connectedDevices");
					ElementIterator it = result.iterator();
					while (it.hasNext()) {
						Element thisResult = it.next();

						if (thisResult instanceof MapElem)
						{
							Element deviceName = thisResult.getChild("name");
							_adapterName = deviceName.stringValue();
						}
					}
				}catch(Exception e){}
			}else{
				_adapterName = _target;
			}
						
			// Query shape for GetSettingInfo: typeName deviceIdList, typeData the adapter id,
			// settingType PrintServer, and the setting list holding only general.password.
			deviceType.addChild("typeName", new StringElem("deviceIdList"));		
			deviceList.add(new StringElem(_adapterName));
			deviceType.addChild("typeData", deviceList);
			deviceType.addChild("settingType", new StringElem("PrintServer"));
			typeName.add(new StringElem("general.password"));

			try {

				Element passwordInfo = null;

				Element result = _conduit.callMethod("settingManager", "GetSettingInfo",
						new ListElem().add(deviceType).add(typeName));

				// _passwordString is set only when the reply is a map holding general.password
				// with a "current" child. Any exception leaves it unchanged.
				if (result instanceof MapElem && result.hasChild("general.password"))
				{
					passwordInfo = (MapElem) result.getChild("general.password");

					if (passwordInfo.hasChild("current"))
						_passwordString = passwordInfo.getChild("current").stringValue();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Replaces the panel's content with the settings view. The current PIN is read first so that
	 * addPinPanel knows whether to show the current-PIN row.
	 */
	public void enableSettingPage(){


		// Clears the password prompt or the previous settings view before rebuilding.
		removeAll();		
		// Runs synchronously, so _setPin, the regex sources and _variableInfo are loaded before
		// the deferred build below reads them.
		getCurrentPin();		

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MenuLockoutSettingsPanel.this.revalidate();
				MenuLockoutSettingsPanel.this.repaint();	
			}
		});

		// Add the bottom panel
		_basicPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		add(_basicPanel, BorderLayout.SOUTH);

		// The proxy is added before the PIN panel, so the PIN panel sits at index 1 of
		// _proxyPanel. refreshPinPanel relies on that index.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (_proxyScrollPane != null) {
					remove(_proxyScrollPane);
				}
				_proxyPanel = new JPanel();
				_proxyPanel.setLayout(new javax.swing.BoxLayout(_proxyPanel, javax.swing.BoxLayout.Y_AXIS));
				_proxyPanel.setBorder(_compBorder);
				_proxyPanel.setBackground(Color.white);
				_proxyScrollPane = new MyScrollPane(_proxyPanel);
				_proxyScrollPane.getVerticalScrollBar().setUnitIncrement(15);
				add(_proxyScrollPane, BorderLayout.CENTER);

				// Emptied so that _proxies holds only the proxy created by this build for
				// setEnabled and synchronize.
				_proxies.removeAllElements();
				addProxies();
				addPinPanel();

				MenuLockoutSettingsPanel.this.revalidate();
				MenuLockoutSettingsPanel.this.repaint();
			}
		});
	}

	/**
	 * Reads the menulockout.menuLockoutPin setting info for every target device. It loads the
	 * syntactic regex, the supported characters, the variable info and the current PIN, then runs
	 * checkPin. Any failure is reported as an error-message event.
	 */
	protected void getCurrentPin() {			
		try {			
			ListElem typeData = new ListElem();

			// A single id is sent as is; otherwise each ";"-separated id becomes one typeData
			// entry.
			if (_singleDevice) {
				typeData.add(_target);
			} else {
				StringTokenizer tokenizer = new StringTokenizer(_target, ";");
				while(tokenizer.hasMoreElements()) {
					typeData.add((String) tokenizer.nextElement());
				}
			}

			MapElem deviceType = new MapElem();
			deviceType.addChild("typeData", typeData);						
			deviceType.addChild("settingType", new StringElem("Printer"));
			deviceType.addChild("typeName", new StringElem("deviceIdList"));					

			String  pinString = "menulockout.menuLockoutPin";

			ListElem settingList = new ListElem().add(pinString);					
			ListElem arguments = new ListElem().add(deviceType).add(settingList);
			Element result = _conduit.callMethod("settingManager",
					"GetSettingInfo", arguments);
			// The reply is a map keyed by setting name, so the PIN setting's info is its child
			// under that name.
			Element settingInfo = result.getChild(pinString);
			_variableInfo = settingInfo.getChild("variableInformation");

			if(settingInfo.hasChild("syntacticRegex"))
				syntacticRegex = ((StringElem)settingInfo.getChild("syntacticRegex")).stringValue();

			if(settingInfo.hasChild("supportedCharacters")){
				Element supportedChar = settingInfo.getChild("supportedCharacters");
				semanticRegex = ((StringElem) supportedChar).stringValue();
			}
			// A missing element while reading the current PIN skips checkPin, so oldPin and
			// _setPin keep their earlier values.
			try{
				if(settingInfo.hasChild("current"))
					oldPin = settingInfo.getChild("current").stringValue();

				checkPin();

			}catch(NoSuchElementException ne){}

		} catch (Exception e) {
			eventOccurred(this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	public void refresh(){
		// _proxyPanel sits in the scroll pane's viewport, so its parent's parent is the scroll
		// pane. Removing it clears the old settings view before the rebuild.
		remove(_proxyPanel.getParent().getParent());
		enableSettingPage();		
	}

	private void refreshPinPanel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Index 1 is the PIN panel that enableSettingPage adds after the proxy at index 0.
				// Rebuilding it applies a changed _setPin and fresh regexes.
				if (_proxyPanel.getComponent(1) != null) {
					_proxyPanel.remove(1);
					addPinPanel();
					MenuLockoutSettingsPanel.this.revalidate();
					MenuLockoutSettingsPanel.this.repaint();
				}

			}

		});
	}

	/**
	 * Also enables or disables each proxy widget.
	 */
	public void setEnabled(final boolean enabled) {
		// Proxies are enabled or disabled together with the panel itself.
		super.setEnabled(enabled);
		Enumeration e = _proxies.elements();
		while (e.hasMoreElements()) {
			((JComponent) e.nextElement()).setEnabled(enabled);
		}
	}

	/**
	 * synchronize
	 * @param listener SynchronizationListener
	 */
	public void synchronize(final SynchronizationListener listener) {

		// A PIN change is attempted only if at least one of the three PIN fields has text.
		boolean pinEntered = _oldPinText.getText().length() > 0 || _newPinText.getText().length() > 0
				|| _cnewPinText.getText().length() > 0;

		// An invalid PIN stops the whole synchronize, proxies included. isPinOK has already posted
		// the error message.
		if(pinEntered && !isPinOK())
			return;

		final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

		// setPin runs synchronously on the calling thread, before any proxy changes are posted.
		if (pinEntered)
			setPin();
		monitor.finalCall();
		// Proxy synchronization and the per-device setData run later through the conduit's post,
		// each tracked by its own monitor.
		_conduit.post(new Runnable() {
			public void run() {
				SynchronizationMonitor mon = new SynchronizationMonitor(MenuLockoutSettingsPanel.this, listener);
				for (int i = 0; i < _proxies.size(); ++i) {
					(_proxies.elementAt(i)).synchronize(mon);
				}
				mon.finalCall();

				SynchronizationMonitor popupMonitor = new SynchronizationMonitor(MenuLockoutSettingsPanel.this, listener, 
						VisualProxy._labels.getString("ApplyingMenuLockoutSetiingsChanges"), 
						VisualProxy._labels.getString("FinishedApplyingMenuLockoutSetiingsChanges"), 
						VisualProxy._labels.getString("ErrorApplyingMenuLockoutSetiingsChanges"));

				StringTokenizer tokenizer = new StringTokenizer(_target, ";");
				while (tokenizer.hasMoreTokens()) {
					String device = tokenizer.nextToken().toString();
					String deviceURL = device;
					Hashtable devices = new Hashtable(2, 1.0f);
					// A device gets a setData call only when _menuMap has children. popupMonitor
					// is told how many calls to expect first.
					if (_menuMap.getNumChildren() > 0) {
						devices.put(deviceURL, _menuMap);
					}
					if (devices.size() > 0) {
						popupMonitor.incrementCalls(devices.size());
						_conduit.setData(devices, popupMonitor);
					}

				}
				// Called after the loop so the monitor can finish even when no setData call was
				// made. The panel is then marked clean.
				popupMonitor.finalCall();
				eventOccurred(MenuLockoutSettingsPanel.this, new String(), MVEventListener.EVENT_CLEAN);
			}
		});

		// Rereads the current PIN after setPin, so _setPin reflects any new PIN. The PIN panel is
		// then rebuilt to match.
		getCurrentPin();		
		refreshPinPanel();
	}

	/**
	 * addElement
	 * @param root Element
	 * @param key String
	 * @param value Element
	 * @throws ObjectStoreException 
	 */
	private void addElement(Element root, String key, Element value) throws ObjectStoreException {

		// Walks a dotted key, creating a MapElem for each missing intermediate segment. The value
		// goes under the last segment: for "a.b.c", root gets a, a gets b, and b gets c set to
		// value.
		StringTokenizer path = new StringTokenizer(key, ".");
		String token;
		while (path.hasMoreElements()) {
			token = path.nextToken();

			if (!path.hasMoreElements()) {
				root.addChild(token, value);
				break;
			}

			if (root.hasChild(token)) {
				root = root.getChild(token);
			} else {
				Element newRoot = new MapElem();
				root.addChild(newRoot, token);
				root = newRoot;
			}
		}
	}


	/**
	 * Builds a settings-row proxy for the given settings path on the current Target. The proxy is
	 * titled from the core's translated title and registered so its events reach this panel.
	 */
	private VisualProxy getProxy(final String settingString) {
		final VisualProxy proxy;
		Hashtable args = new Hashtable(2);
		args.put("Target", _target);
		args.put("Settings", settingString);
		proxy = new OutputConduitAdapter(_conduit) {
			private static final long	serialVersionUID	= 5957165799489777785L;

			// The local and remote tables are never filled, so every requested key is forwarded to
			// the wrapped conduit.
			public void getData(Vector keys, DataListener listener) {
				Hashtable remote = new Hashtable(keys.size());
				Hashtable local = new Hashtable(keys.size());

				{
					Vector remainingKeys = new Vector(keys.size());
					Enumeration e = keys.elements();
					while (e.hasMoreElements()) {
						remainingKeys.addElement((String) e.nextElement());
					}
					if (local.size() > 0) {
						listener.dataUpdate(local);
					}
					if (remote.size() > 0) {
						listener.dataRequestFailed(new GetDataException(remote));
					}
					if (remainingKeys.size() > 0) {
						super.getData(remainingKeys, listener);
					}
				}
			}

			// Reports every key as set without passing anything on, so writes from this proxy
			// succeed at once and reach no device through this adapter.
			public void setData(Hashtable map, SetDataListener listener) {
				Vector successes = new Vector(map.size(), 1);
				Enumeration e = map.keys();

				while (e.hasMoreElements()) {
					successes.addElement((String) e.nextElement());
				}
				listener.setDataSucceeded(successes);
			}
		}.requestVisualProxy("clientui.device.settings.SettingsRowPanel", args);
		try {
			// A missing title raises MissingResourceException, and the outer catch then gives the
			// proxy a plain padded border.
			String localeLabel = _core.getValue(settingString + ".title");
			try {
				// When no translation exists, the raw title from the core is shown.
				localeLabel = _labels.getStringWithException(localeLabel);
			} catch (MissingResourceException e) {
				//no translation, show it as we found it
			}

			((JComponent) proxy).setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(
							BorderFactory.createEmptyBorder(), localeLabel, TitledBorder.LEFT, 
							TitledBorder.ABOVE_TOP, ComponentSettingsPage.TITLE_FONT),
							BorderFactory.createEmptyBorder(0,10,5,10)));
		} catch (MissingResourceException e) {
			((JComponent) proxy).setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		}

		// Register for the proxy's events
		for (int j = MVEventListener.FIRST_MESSAGE; j <= MVEventListener.LAST_MESSAGE; ++j) {
			// Relays every message event type, plus busy, not-busy and dirty, from the proxy to
			// this panel's eventOccurred.
			proxy.registerForEvent(j, this);
		}
		proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
		proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

		proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);

		// Tracked so that setEnabled and synchronize reach it.
		_proxies.addElement(proxy);
		return proxy;

	}

	/**
	 * Builds the PIN rows and appends them to _proxyPanel. Each field gets a fresh PINDocument, so
	 * the earlier text is dropped and the document listener is attached again on each rebuild.
	 */
	private void addPinPanel() {

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(_compBorder);
		panel.setBackground(Color.white);

		GridBagConstraints gbc = new GridBagConstraints();

		PINDocument oldPinDoc = new PINDocument();
		PINDocument newPinDoc = new PINDocument();
		PINDocument cfrmnewPinDoc = new PINDocument();

		MVPLabel label = new MVPLabel("Pin");
		label.setFont(ComponentSettingsPage.TITLE_FONT);

		gbc.anchor= GridBagConstraints.NORTHWEST;		
		gbc.gridx = 0;
		gbc.gridy=0;
		gbc.gridwidth = 1;
		gbc.weightx=0;
		gbc.weighty=0;	
		gbc.insets= new Insets(3,3,3,3);
		panel.add(label, gbc);		

		gbc.gridy++;

		// Asking for the current PIN only makes sense when the device reports a numeric one.
		if (_setPin) {

			gbc.gridx = 1;
			gbc.weightx = 0;
			panel.add(new MVPLabel("CurrentPin",_oldPinText), gbc);
			gbc.gridx++;
			gbc.weightx = 1;
			_oldPinText.setDocument(oldPinDoc);
			_oldPinText.getDocument().addDocumentListener(this);
			panel.add(_oldPinText, gbc);

			gbc.gridy++;
		}

		gbc.weightx = 0;
		gbc.gridx = 1;
		panel.add( new MVPLabel("NewPin", _newPinText), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		_newPinText.setDocument(newPinDoc);
		_newPinText.getDocument().addDocumentListener(this);
		panel.add(_newPinText,gbc);

		gbc.gridx = 1;
		gbc.gridy++;
		gbc.weightx = 0;
		panel.add(new MVPLabel("ConfirmNewPin",_cnewPinText), gbc);
		gbc.gridx++;
		gbc.weightx = 0;

		// Groups the confirm field with the match light and the help button in one cell of the PIN
		// grid.
		JPanel subPanel = new JPanel(new GridBagLayout());
		subPanel.setBackground(Color.white);
		GridBagConstraints gbc2 = new GridBagConstraints();

		gbc2.anchor= GridBagConstraints.NORTHWEST;			
		gbc2.insets = new Insets(0,0,0,7);
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.weightx = 0;			
		_cnewPinText.setDocument(cfrmnewPinDoc);
		_cnewPinText.getDocument().addDocumentListener(this);
		subPanel.add(_cnewPinText, gbc2);
		gbc2.gridx++;
		gbc2.weightx = 1;
		_light2.setBackground(Color.white);
		subPanel.add(_light2, gbc2);
		gbc2.gridx++;

		MVPHelpButton help1 = new MVPHelpButton(_cnewPinText, "MenuLockoutPin");
		help1.setBackground(Color.white);
		subPanel.add(help1, gbc2);
		panel.add(subPanel, gbc);

		// Compiles the patterns after getCurrentPin has loaded any server-supplied sources, so the
		// new fields are filtered by the current rules.
		setRegularExpressionPattern();
		_proxyPanel.add(panel);
		int height = panel.getSize().height + _proxyPanel.getSize().height;
		_proxyPanel.setSize(new Dimension(_proxyPanel.getPreferredSize().width,height));

	}

	private void addProxies() {		

		// Index 0 keeps the proxy above the PIN panel.
		_proxyPanel.add((JComponent) getProxy("MenuLockoutSetupPage.panels.1"), 0);
		Enumeration e = _proxies.elements();
		int height= 0;

		while (e.hasMoreElements()) {
			height+= ((JComponent) e.nextElement()).getSize().height;
		}

		_proxyPanel.setSize(new Dimension(_proxyPanel.getPreferredSize().width,height));
	}

	/**
	 * Checks in order: the typed current PIN matches the device's, the new PIN differs from it,
	 * and new equals confirm. Example: a current PIN of "1234" typed correctly with new "1234"
	 * fails the second check. With _setPin false and all fields empty, every check passes and
	 * setPin sends an empty PIN.
	 */
	protected boolean isPinOK(){

		String newPassword = _newPinText.getText();
		String cnewPassword = _cnewPinText.getText();

		if (_setPin) {
			String oldPassword = _oldPinText.getText();

			if (!oldPin.equals(oldPassword)) {
				eventOccurred(this,
						new String(_labels.getString("Existingpinmismatch")), MVEventListener.EVENT_ERRORMESSAGE);
				return false;
			}

			if (oldPin.equals(newPassword)) {
				eventOccurred(this,
						new String(_labels.getString("Oldpinmatcheswithnewpin")), MVEventListener.EVENT_ERRORMESSAGE);
				return false;
			}
		}

		if (!newPassword.equals(cnewPassword)) {
			eventOccurred(this,
					new String(_labels.getString("Newpinnotmatcheswithconfirmnewpin")), MVEventListener.EVENT_ERRORMESSAGE);
			return false;
		}
		return true;

	}

	class PINDocument extends PlainDocument {
		private static final long	serialVersionUID	= 1691660282649432406L;

		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

			// The text as it would be after the insert. Inserts that would make it longer than 4
			// characters are dropped whole.
			String text = getText(0, offs) + str + getText(offs, getLength() - offs);
			if ( text.length() <= 4) {

				// Only the inserted chunk is matched, not the whole text. With the default
				// pattern, pasting "12a" is rejected while "12" is accepted. Before any pattern is
				// compiled, any chunk within the length limit is accepted.
				syntacticRegexMatcher = syntacticRegexPattern == null ? null : syntacticRegexPattern.matcher(str);

				if(syntacticRegexMatcher != null && !syntacticRegexMatcher.matches()) {					
					return;
				}				
				super.insertString(offs, str, a);
			}
		}
	}

	class MyScrollPane extends JScrollPane{
		private static final long	serialVersionUID	= -2802332378280509885L;

		MyScrollPane(Component comp){
			super(comp);
		}

		/**
		 * Returning false makes revalidate climb past the scroll pane, so the enclosing panel
		 * re-lays itself out when the PIN rows change.
		 */
		public boolean isValidateRoot() {
			return false;
		}
	}

	/**
	 * Inserts and removals are handled the same way as attribute changes.
	 */
	public void insertUpdate(DocumentEvent e){
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e){
		changedUpdate(e);
	}

	/**
	 * Reacts to any edit in the password or PIN fields. It enables undo, updates the OK button,
	 * and when the settings view is shown, recomputes the light and the apply button.
	 */
	public void changedUpdate(DocumentEvent e) {
		if (_undoButton != null) {
			_undoButton.setEnabled(true);
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try{
					// _okButton exists only in the password view. Elsewhere this throws and the
					// error is ignored, but the repaint still runs.
					_okButton.setEnabled(_oldPassword.getText().length() > 0);
				}catch(Exception err){}
				MenuLockoutSettingsPanel.this.repaint();				
			}
		});	

		// A null _proxyPanel means the settings view has not been built, so there are no PIN
		// fields to check.
		if (_proxyPanel != null) {
			String newPin = new String(_newPinText.getPassword());
			String cnewPin = new String(_cnewPinText.getPassword());

			// This match colour is overwritten at once by validateSemantics, which applies the
			// same match test plus the pattern checks.
			if (newPin.equals(cnewPin)) {
				_light2.setColor(Color.green);
			} else {
				_light2.setColor(Color.red);
			}
			validateSemantics();
			checkStatusOfLights();
		}
	}

	protected void checkStatusOfLights(){
		//Enable the apply button accordingly
		if(_applyButton != null){

			if(_light2.getColor() == Color.green){			
				_applyButton.setEnabled(true);
			}
			else{			
				_applyButton.setEnabled(false);
			}
		}
	}

	public void dataUpdate(Hashtable data) {

		// The session table is expected under "AuthorizedDeviceList" in the map stored by onOk.
		// Replacing _localConduitDeviceList keeps it in step with the local conduit.
		MapElem mapElement = (MapElem)data.get("SessionBased.AuthorizedDeviceList");

		if (mapElement.hasChild("AuthorizedDeviceList")) {			
			_localConduitDeviceList = (Hashtable<String,String>)mapElement.getChild("AuthorizedDeviceList").objectValue();
		}
	}

	public void dataRequestFailed(GetDataException e) {	}

	public void setDataSucceeded(Vector keysSucceeded) {
		// Fires after the local conduit stores the authorized-device table written by onOk.
		_localConduit.notifyLocalEvent("modifiedLocalEntry");		
	}

	public void setDataFailed(SetDataException e) {}
	public void event(String type, String subject, Element value) {}

	/**
	 * Writes the new PIN, possibly empty, to every target device in one SetSetting call. It clears
	 * the fields and posts one status or error message per device result.
	 */
	public void setPin() {

		final String newpinText = _newPinText.getText();	
		MapElem deviceType = new MapElem();

		deviceType.addChild("settingType", new StringElem("Printer"));
		deviceType.addChild("typeName", new StringElem("deviceIdList"));	

		// Same characters as newpinText. The value is wrapped as a HiddenStringElem.
		String newpinString = new String(_newPinText.getPassword());

		MapElem settingInfo  = new MapElem().
		add("setting", new StringElem("menulockout.menuLockoutPin")).
		add("value", new HiddenStringElem(newpinString));

        settingInfo.addChild("info",_variableInfo);

		ListElem settingsList = new ListElem().add(settingInfo);
		ListElem deviceList = new ListElem();

		StringTokenizer tokenizer = new StringTokenizer(_target, ";");		
		while (tokenizer.hasMoreTokens()) {			
			deviceList.add(tokenizer.nextToken());		
		}

		deviceType.addChild("typeData", deviceList);

		try {						
			// A fresh id from GetUniqueId is passed as SetSetting's first argument, ahead of the
			// device selection, the settings and a null element.
			Element md = _conduit.callMethod("settingManager", "GetUniqueId");
			Element result = _conduit.callMethod("settingManager", "SetSetting",
					new ListElem().add(md).add(deviceType).add(settingsList).add(NullElem.getInstance()));

			// The fields are cleared and apply disabled as soon as SetSetting returns, before the
			// per-device results are read.
			_oldPinText.setText("");
			_cnewPinText.setText("");
			_newPinText.setText("");
			if (_applyButton != null) {
				_applyButton.setEnabled(false);
			}

			// Each child is one device's result. For two devices with one failure, one success and
			// one failure message are posted. An empty PIN yields the reset wording.
			Enumeration e = result.getChildren();

			while(e.hasMoreElements()){

				Element response = (Element)e.nextElement();
				String state = response.getChild("state").stringValue();

				if (state.equals("SUCCESS")) {

					if (newpinText.equals(""))
						eventOccurred(this, new String(_labels.getString("Successfullyresetpinfortheselecteddevice")), MVEventListener.EVENT_STATUSMESSAGE);
					else
						eventOccurred(this, new String(_labels.getString("Successfullysetpinfortheselecteddevice")), MVEventListener.EVENT_STATUSMESSAGE);	

				} else {

					eventOccurred(this, new String(_labels.getString("Failedtosetpinfortheselecteddevice")), MVEventListener.EVENT_ERRORMESSAGE);

				}
			}
		} catch (Exception err) {
			eventOccurred(this, new String(_labels.getString("Failedtosetpinfortheselecteddevice")), MVEventListener.EVENT_ERRORMESSAGE);

		}
	}

	private void checkPin(){
		
		String oldPinString = oldPin;
		
		try{
			// Example: "1234" parses, so the current-PIN row is shown. "???", an empty string, or
			// a value outside the int range does not, so it is hidden.
			Integer.parseInt(oldPinString);
			_setPin = true;
		}catch(NumberFormatException ne){
			_setPin = false;
		}		
	}

	private void setRegularExpressionPattern(){
		// The semantic pattern accepts groups of four supported characters
		String tempStr = "[" + semanticRegex + "]";
		// With the default "0123456789", this gives
		// ^([0123456789][0123456789][0123456789][0123456789])*$, which matches "", "1234" and
		// "12341234" but not "123".
		String semanticPattern = "^("+
		tempStr+
		tempStr+
		tempStr+
		tempStr+
		")*$";
		try{
			syntacticRegexPattern = Pattern.compile(syntacticRegex);
			semanticRegexPattern = Pattern.compile(semanticPattern);	

		}catch (PatternSyntaxException ne) {	
			// On a bad pattern, patterns compiled earlier stay in use. If the syntactic one fails,
			// the semantic one is not recompiled.
			ne.getMessage();			
		}
	}
	private void validateSemantics(){

		// Without a current PIN to enter, the old field does not count against the result.
		boolean oldFlag = true;		

		if (_setPin) {

			String oldSemStrings = _oldPinText.getText().trim();		
			// Because PINDocument caps each field at 4 characters, only empty fields or exactly
			// four supported characters pass.
			semanticRegexMatcher = semanticRegexPattern.matcher(oldSemStrings);
			oldFlag = semanticRegexMatcher.matches();
		}

		String newSemStrings = _newPinText.getText().trim();		
		semanticRegexMatcher = semanticRegexPattern.matcher(newSemStrings);
		boolean newFlag = semanticRegexMatcher.matches();

		String cnewSemStrings = _cnewPinText.getText().trim();		
		semanticRegexMatcher = semanticRegexPattern.matcher(cnewSemStrings);
		boolean cnewFlag = semanticRegexMatcher.matches();		

		String newPin = _newPinText.getText().trim();
		String cnewPin = _cnewPinText.getText().trim();
		// Trimmed comparison: "1234" and "1234 " count as matching here, while isPinOK compares
		// the untrimmed text.
		boolean newcnewFlag = newPin.equals(cnewPin);

		boolean isSemValidate = oldFlag && newFlag && cnewFlag && newcnewFlag;

		// All-empty fields also give green, since zero groups of four satisfy the pattern.
		_light2.setColor(isSemValidate ? Color.green : Color.red);

	}
	private void onOk(){
		// The flags are set before the password is checked, so they are set even when it is wrong.
		flag = true;
		_statusFlag = true;
		MapElem mapElem = new MapElem();
		
		String systemPassword = null;
		systemPassword = _passwordString;

		try{
			// The typed password is upper-cased before comparing, and the stored value is not:
			// typing "abcd" compares as "ABCD". A null _passwordString, when initialize has not
			// set it, throws here and is reported as an invalid password.
			if (systemPassword.equals((new String(_oldPassword.getPassword())).toUpperCase())){
				//Get the device name
				Element result = _conduit.getData(_adapterName + ".getName");
				String objectName = result.stringValue();
				// The device is added to the session table under the same key that
				// checkTargetAuthorizedState looks up. The whole table is then stored at
				// SessionBased.AuthorizedDeviceList in the local conduit.
				_localConduitDeviceList.put(_adapterName, objectName);
				mapElem.add("AuthorizedDeviceList", _localConduitDeviceList);
				Hashtable data = new Hashtable(1);
				String domain = "SessionBased.";
				data.put(domain + "AuthorizedDeviceList", mapElem);		
				// Setting the local device object

				_localConduit.setData(data, this);

				//Reset textField to empty string & disable the ok button
				_oldPassword.setText("");
				_okButton.setEnabled(false);
				eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);
				// Replaces the password prompt with the settings page for this session.
				enableSettingPage();			
			}else{		
				eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);		
			}
		}catch(Exception e){
			// A failed name lookup or local write is also reported as an invalid password.
			eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}
}
