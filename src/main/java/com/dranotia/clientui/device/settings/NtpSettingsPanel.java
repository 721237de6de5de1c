/*
 * Shows and edits NTP time settings (current time, time source, time server address) for one
 * device or for several, given as a semicolon-separated id list in the "Target" parameter. The
 * constructor checks every target first. An unauthenticated target leaves only a message. An
 * unauthorized single target gets a password prompt, and onOk checks the entry against the
 * password that initialize reads. Otherwise enableSettingPage reads current values through
 * settingManager GetSettingInfo, then builds a proxy row and the custom fields on the event
 * thread. Edits are filtered and validated against regular expressions that colour two indicator
 * lights, which gate Apply. synchronize writes changed values with SetSetting per target, syncs
 * the proxies and rebuilds the page.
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
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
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
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Registers itself as the listener for proxy events, document edits in the time, address and
 * password fields, replies from the local conduit, and time-source combo changes, so all of these
 * callbacks share the fields below.
 */
public class NtpSettingsPanel extends MVPanel implements
		com.dranotia.clientui.EventListener,DocumentListener,DataListener,SetDataListener,ItemListener {
	/**
	 * Not assigned within this class, so every use is null-checked; when they stay null, Apply and
	 * Undo gating is simply skipped.
	 */
	protected MVPButton _applyButton;
	protected MVPButton _undoButton;	
	/**
	 * Filled with Disabled, IP and IPX. Index 0 is treated as the disabled source everywhere: it
	 * disables the address field, and a time change is sent as the scanner setting instead of the
	 * NTP one.
	 */
	MVPComboBox _timeSourceCombo;
    /**
     * Typed as JComponent because addCustomSettings creates a JTextField for a single device and
     * an MDTextField for several, and builds a new one on every page build.
     */
    JComponent _currentTime;
    JComponent _serverAddress;
    /**
     * Created once and reused by every rebuilt field, so text typed before a rebuild stays in the
     * document unless it is overwritten with setText.
     */
    DateTimeDocument timedoc =new DateTimeDocument();
    AddressDocument addressdoc =new AddressDocument();
        
    /**
     * _light1 reflects the server address check and _light2 the current time check; Apply is
     * enabled only while both are green.
     */
    protected IndicatorLight _light1 = new IndicatorLight(Color.GREEN);
	protected IndicatorLight _light2 = new IndicatorLight(Color.GREEN);	
	
	 /**
	 * a record of whether any of the Components are modified
	 */
	boolean _dirty;
	
	
	private MapElem _map;
	
	/**
	 * Sent to every target in synchronize, but only when it has at least one child.
	 */
	private MapElem _menuMap = new MapElem();
	protected JPanel _proxyPanel;
	protected JPanel _basicPanel;
	
	/**
	 * Replaced on every page build; refresh and the deferred build task remove the previous one
	 * before adding a new one.
	 */
	private MyScrollPane _proxyScrollPane;
	/**
	 * Semicolon-separated device ids; every per-target loop splits it with a StringTokenizer on
	 * ";".
	 */
	private String        _target;
	private boolean       _singleDevice;
	/**
	 * Holds each VisualProxy made by getProxy; setEnabled and synchronize iterate over it.
	 */
	private Vector        _proxies;
	private CompoundBorder 	_compBorder;
	/**
	 * Holds the children CurrentTime, TimeServerIP and TimeSource, each being that setting's
	 * variableInformation from GetSettingInfo, attached as "info" to the matching SetSetting
	 * entry.
	 */
	private Element				_variableInfo = new MapElem();
	
	/**
	 * Default per-insert character filter for the time field (digits, whitespace, colon, dash);
	 * getCustomSettings replaces it when the server supplies a syntacticRegex.
	 */
	String syntacticRegex  = new String("[\\d\\s:-]*");
	/**
	 * Default whole-value check for the time: "YYYY-MM-DD HH:MM" with years from 1900 through
	 * 2036, a 24-hour clock and minutes 00 to 59. The two negative lookaheads exclude the later
	 * part of the final year.
	 */
	String semanticRegex  = new String("^(?!2036-02-(0[6-9]|[12]\\d|3[01]))(?!2036-(0[3-9]|1[0-2])-(0[1-9]|[12]\\d|3[01]))(19\\d{2}|20[0-2]\\d|203[0-6])-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])\\s([01]\\d|2[0-3]):([0-5]\\d)$");
	/**
	 * Default per-insert filter for the address field: digits and dots only.
	 */
	String syntacticAddressRegex  = new String("[\\d.]*");
	/**
	 * Default whole-value check for the address: four dot-separated parts, each from 0 to 255; a
	 * part such as 256 fails.
	 */
	String semanticAddressRegex  = new String("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	/**
	 * Compiled by setRegularExpressionPattern during addCustomSettings, so they use whatever regex
	 * strings getCustomSettings last stored, and stay null until the first page build.
	 */
	Pattern syntacticRegexPattern;
	Pattern semanticRegexPattern;
	Matcher syntacticRegexMatcher;
	Matcher semanticRegexMatcher;
	Pattern syntacticAddressRegexPattern;
	Pattern semanticAddressRegexPattern;
	Matcher syntacticAddressRegexMatcher;
	Matcher semanticAddressRegexMatcher;
	/**
	 * Values read from the server by getCustomSettings. For a single device they refill the
	 * fields, and setCustomSettings compares against them to decide what changed.
	 */
	private String oldDate = new String("");
	private String oldIPAddress = new String("");
	private int oldTimeSource = 0;
	
	int _outstandingCalls;
	HashMap _deviceNames = new HashMap(20);
	/* This Local Database will hold the IDs of all the Devices
	 * on this particular Adapter whose Passwords have been entered
	 * by the user already
	 */
	Hashtable _localConduitDeviceList = new Hashtable();
	
	/**
	 * Session-local store read and written under the key "SessionBased.AuthorizedDeviceList".
	 */
	protected LocalConduit                      _localConduit              = LocalConduit.getInstance();
	protected JPasswordField             _oldPassword = new JPasswordField (17);
	protected MVPButton					_okButton;
	/**
	 * Set only by initialize, from the "current" value of general.password; while it is null,
	 * String.equals makes every onOk attempt fail.
	 */
	protected String						_passwordString;
	/**
	 * Starts true and becomes false as soon as one target fails checkTargetAuthorizedState.
	 */
	private boolean							_authorizedFlag;
	protected boolean						flag = false; 
	protected boolean						_statusFlag = false;
	
	/**
	 * Whether all targeted devices passed the authentication state check.
	 */
	boolean _authenticationFlag = true;
	private Hashtable	_params;
	/**
	 * Device id whose password is checked and recorded by onOk; resolved in initialize.
	 */
	protected String          _adapterName = new String();
	
    /**
     * Builds one of four layouts: a message for unauthenticated targets, a password prompt for one
     * unauthorized device, a message for several when any is unauthorized, or the settings page.
     */
    public NtpSettingsPanel(OutputConduit conduit, Map params)
    {
		super(conduit);
		
		// A params map without "Target" makes this line throw before any layout is built.
		_target = params.get("Target").toString();
		setLayout(new BorderLayout());
		
		 _authorizedFlag = true;
	      
	      // Stops at the first unauthorized target, because one failure is enough to block the
	      // settings page.
	      StringTokenizer stringTokenizer2 = new StringTokenizer(_target, ";");
	      while (stringTokenizer2.hasMoreTokens()) {
	          if (!checkTargetAuthorizedState((Object)stringTokenizer2.nextToken())) {
	              _authorizedFlag = false;
	              break;
	          }
	      }
	      
	      // Leaves _authenticationFlag false at the first failing target; it stays true only if
	      // every token passes, or if the target string has no tokens at all.
	      StringTokenizer stringTokenizer3 = new StringTokenizer(_target, ";");
	      while (stringTokenizer3.hasMoreTokens()) {
	          _authenticationFlag = checkTargetAuthenticationState((Object)stringTokenizer3.nextToken());
	          if (_authenticationFlag == false) {
	              break;
	          }
	      }
	      
	      // Outer 10 px margin, a gray line, then inner padding; applied to each rebuilt
	      // _proxyPanel.
	      _compBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createLineBorder(Color.gray)), BorderFactory.createEmptyBorder(10, 10, 5, 10));
	      
		_proxies = new Vector(10, 3);
		_singleDevice = _target.indexOf(";") == -1;
		
		// Authentication is checked before authorization, so an unauthenticated target never shows
		// a password prompt.
		if (_authenticationFlag) {
			 if (this._singleDevice && !_authorizedFlag) {
			        this._basicPanel = null;
			        JPanel messagePanel = new JPanel(new GridBagLayout());
			        messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			        messagePanel.setBackground(Color.white);
			        GridBagConstraints gridBagConstraints = new GridBagConstraints();
			        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			        gridBagConstraints.gridx = 0;
			        gridBagConstraints.gridy = 0;
			        gridBagConstraints.weightx = 1.0D;
			        gridBagConstraints.weighty = 1.0D;
			        // Lets the message span three columns, so the password row below it lines up
			        // in the first column.
			        gridBagConstraints.gridwidth = 3;
			        messagePanel.add((Component) new MVPLabel("UnauthorizeddeviceSingle"), (Object) gridBagConstraints);
			        JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			        passwordPanel.setBackground(Color.white);
			        passwordPanel.add((Component) new MVPLabel("DevicePasswordLabel"));
			        // Password edits go through changedUpdate, which enables Ok only while the
			        // field is non-empty.
			        this._oldPassword.getDocument().addDocumentListener(this);
			        passwordPanel.add((Component) this._oldPassword);
			        gridBagConstraints.gridx = 0;
			        // Incremented twice, which places the password row at grid row 2 and leaves
			        // row 1 empty.
			        gridBagConstraints.gridy++;
			        gridBagConstraints.gridy++;
			        gridBagConstraints.gridwidth = 1;
			        messagePanel.add((Component) passwordPanel, (Object) gridBagConstraints);
			        this.add((Component) messagePanel, (Object) "North");
			        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
			        panel.setBackground(Color.white);
			        this._okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
			        this._okButton.setEnabled(false);
			        this._okButton.addActionListener(new ActionListener() {
			            public void actionPerformed(final ActionEvent actionEvent) {
			                // onOk rebuilds this panel as the settings page when the password
			                // matches.
			                NtpSettingsPanel.this.onOk();
			            }
			        });
			        panel.add((Component) this._okButton);
			        this.add((Component) panel, (Object) "Center");
			        // Deferred to the event queue so layout and focus happen once the panel is in
			        // place; focus goes straight to the password field.
			        SwingUtilities.invokeLater(new Runnable() {
			            public void run() {
			                NtpSettingsPanel.this.revalidate();
			                NtpSettingsPanel.this.repaint();
			                NtpSettingsPanel.this._oldPassword.requestFocus();
			            }
			        });
			    } else if (!this._singleDevice && !this._authorizedFlag) {
			        this._basicPanel = null;
			        JPanel messagePanel = new JPanel(new GridBagLayout());
			        messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			        messagePanel.setBackground(Color.white);
			        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
			        gridBagConstraints2.gridx = 0;
			        gridBagConstraints2.gridy = 0;
			        gridBagConstraints2.weightx = 1.0D;
			        gridBagConstraints2.weighty = 1.0D;
			        messagePanel.add((Component) new MVPLabel("Oneormoreunauthorizeddevices"), (Object) gridBagConstraints2);
			        this.add((Component) messagePanel, (Object) "North");
			        SwingUtilities.invokeLater(new Runnable() {
			            public void run() {
			                NtpSettingsPanel.this.revalidate();
			                NtpSettingsPanel.this.repaint();
			            }
			        });
			    } else {
			        // Every target passed both checks, so the settings page is built at once.
			        this.flag = true;
			        this.enableSettingPage();
			    }
		} else {
	        // Any unauthenticated target shows only this message; no settings are read.
	        JPanel component2 = new JPanel(new GridBagLayout());
	        component2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	        component2.setBackground(Color.white);
	        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
	        gridBagConstraints3.gridx = 0;
	        gridBagConstraints3.gridy = 0;
	        gridBagConstraints3.weightx = 1.0D;
	        gridBagConstraints3.weighty = 1.0D;
	        component2.add((Component) new MVPLabel("OneorMoreUnauthenticatedDevices"), (Object) gridBagConstraints3);
	        this.add((Component) component2, (Object) "North");
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	                NtpSettingsPanel.this.revalidate();
	                NtpSettingsPanel.this.repaint();
	            }
	        });
		}
    }
    
    /*this method will be called for checking whether the targetted devices are password enabled or not*/
    boolean checkTargetAuthenticationState(final Object target) {
        // Returns true for a null or empty id and for ids whose text after the first 22 characters
        // starts with "prtSnmp". For "prt" ids the name of the last MapElem in connectedDevices is
        // checked; any other id is checked as it is. The result is the device's
        // getDeviceAuthenticationState, and any exception there yields false.
        boolean booleanValue = false;
        String s = "";
        String targetName = (String)target;
        Vector vector = new Vector(1, 1);
        vector.addElement("SessionBased.AuthorizedDeviceList");
        // Requests the session's authorized-device list from the local conduit; the reply arrives
        // through dataUpdate, which replaces _localConduitDeviceList.
        this._localConduit.getData(vector, this);
        if (targetName != null && !targetName.equals("")) {
            String substring = targetName.substring(22);
            if (substring.startsWith("prtSnmp")) {
                return true;
            }
            if (substring.startsWith("prt")) {
                try {
                    // When several connected devices are MapElems the last name wins; when none
                    // are, s stays empty and the state lookup runs on
                    // ".getDeviceAuthenticationState".
                    final ElementIterator iterator = this._conduit.getData(targetName + ".connectedDevices").iterator();
                    while (iterator.hasNext()) {
                        final Element next = iterator.next();
                        if (next instanceof MapElem) {
                            s = next.getChild("name").stringValue();
                        }
                    }
                }
                catch (Exception ex3) {}
            }
            else {
                s = (String)target;
            }
            try {
                // A missing value or a non-boolean reply throws, is caught, and leaves the result
                // false.
                final boolean booleanValue2 = ((BooleanElem)this._conduit.getData(s + ".getDeviceAuthenticationState")).booleanValue();
                if (booleanValue2) {
                    booleanValue = true;
                }
                else {
                    booleanValue = false;
                }
            }
            catch (Exception ex) {}
            return booleanValue;
        }
        return true;
    }
    
    /**
     * Override the eventOccured method in order to track whether any
     * component has been modified.
     * 
     * @param source Where the data is coming from
     * @param data The information describing the event
     * @param eventType The type of event that has occurred
     */
    public boolean eventOccurred(final Object source, final Object data, final int eventType) {
        if (!super.eventOccurred(source, data, eventType)) {
            return false;
        }
        switch (eventType) {
            case MVEventListener.EVENT_DIRTY: {
                this._dirty = true;
                break;
            }
            case MVEventListener.EVENT_CLEAN: {
                this._dirty = false;
                break;
            }
        }
        return true;
    }
    
    /*this method will be called for checking whether the targetted devices are unauthorized or not*/
    boolean checkTargetAuthorizedState(final Object target) {
        // Resolves the device id the same way as checkTargetAuthenticationState, then treats the
        // target as authorized when the device reports getAdapterAuthorizedState true or the id is
        // in the session's authorized list.
        boolean booleanValue = false;
        String s = "";
        String targetName = (String)target;
        final Vector vector = new Vector(1, 1);
        vector.addElement("SessionBased.AuthorizedDeviceList");
        this._localConduit.getData(vector, this);
        if (targetName != null && !targetName.equals("")) {
            String substring = targetName.substring(22);
            if (substring.startsWith("prtSnmp")) {
                return true;
            }
            if (substring.startsWith("prt")) {
                try {
                    final ElementIterator iterator = this._conduit.getData(targetName + ".connectedDevices").iterator();
                    while (iterator.hasNext()) {
                        final Element next = iterator.next();
                        if (next instanceof MapElem) {
                            s = next.getChild("name").stringValue();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            else {
                s = (String)target;
            }
            try {
                final boolean booleanValue2 = ((BooleanElem)this._conduit.getData(s + ".getAdapterAuthorizedState")).booleanValue();
                // Lets a password accepted earlier this session count even when the device itself
                // still reports unauthorized; it reads whatever dataUpdate last stored.
                final boolean containsKey = this._localConduitDeviceList.containsKey(s);
                if (booleanValue2 || containsKey) {
                    booleanValue = true;
                }
                else {
                    booleanValue = false;
                }
            }
            catch (Exception ex2) {}
            return booleanValue;
        }
        return true;
    }
   
	public void initialize() 
	{						
       	MapElem mapElem = new MapElem();
        ListElem target = new ListElem();
        ListElem listElem2 = new ListElem();
        if (!_target.startsWith("deviceFactory.devices.prtSnmp")) {
            if (_target.startsWith("deviceFactory.devices.prt")) {
                try {
                    // As in the state checks, the last MapElem's name among the connected devices
                    // becomes the adapter id.
                    final ElementIterator iterator = _conduit.getData(_target + ".connectedDevices").iterator();
                    while (iterator.hasNext()) {
                        final Element next = iterator.next();
                        if (next instanceof MapElem) {
                            _adapterName = next.getChild("name").stringValue();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            else {
                // Any other target is used as the adapter id unchanged; with several targets this
                // is the whole semicolon-joined string.
                _adapterName = _target;
            }
            mapElem.addChild("typeName", new StringElem("deviceIdList"));
            listElem2.add(new StringElem(_adapterName));
            mapElem.addChild("typeData", listElem2);
            mapElem.addChild("settingType", new StringElem("PrintServer"));
            target.add(new StringElem("general.password"));
            try {
                // Asks settingManager for general.password on the single device named by
                // _adapterName, described as a PrintServer deviceIdList.
                Element settingInfo = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(mapElem).add(target));
                if (settingInfo instanceof MapElem && settingInfo.hasChild("general.password")) {
                    MapElem passwordInfo = (MapElem) settingInfo.getChild("general.password");
                    if (passwordInfo.hasChild("current")) {
                        _passwordString = passwordInfo.getChild("current").stringValue();
                    }
                }
            }
            catch (Exception ex2) {}
        }
	}
	
	public void enableSettingPage()
	{
		removeAll();
		getCustomSettings();
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                NtpSettingsPanel.this.revalidate();
                NtpSettingsPanel.this.repaint();
            }
        });
		// Added to the South region with no children in this class.
		this._basicPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        this.add((Component)this._basicPanel, (Object)"South");
        // Several devices get a bold blurb in the North region, above the scroll pane.
        if (!this._singleDevice) {
            final JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            final MVPLabel mvpLabel = new MVPLabel("MultipleDeviceBlurb");
            final Font font = mvpLabel.getFont();
            mvpLabel.setFont(FontFactory.getInstance().deriveFont(font, Font.BOLD));
            panel.add((Component)mvpLabel);
            this.add((Component)panel, (Object)"North");
        }
        SwingUtilities.invokeLater(new Runnable() {
            // Removes any previous scroll pane, builds a fresh proxy panel, then addProxies
            // creates the fields and combo that the following lines fill.
            public void run() {
                if (NtpSettingsPanel.this._proxyScrollPane != null) {
                    NtpSettingsPanel.this.remove(NtpSettingsPanel.this._proxyScrollPane);
                }
                NtpSettingsPanel.this._proxyPanel = new JPanel();
                NtpSettingsPanel.this._proxyPanel.setLayout(new BoxLayout(NtpSettingsPanel.this._proxyPanel, BoxLayout.Y_AXIS));
                NtpSettingsPanel.this._proxyPanel.setBorder(NtpSettingsPanel.this._compBorder);
                NtpSettingsPanel.this._proxyPanel.setBackground(Color.white);
                NtpSettingsPanel.this._proxyScrollPane = new MyScrollPane(NtpSettingsPanel.this._proxyPanel);
                NtpSettingsPanel.this._proxyScrollPane.getVerticalScrollBar().setUnitIncrement(15);
                NtpSettingsPanel.this.add((Component)NtpSettingsPanel.this._proxyScrollPane, (Object)"Center");
                NtpSettingsPanel.this.addProxies();
                // A single device gets its fields and combo refilled from the server values.
                // Several devices keep whatever the shared documents already hold.
                if (NtpSettingsPanel.this._singleDevice) {
                    ((JTextField)NtpSettingsPanel.this._currentTime).setText(NtpSettingsPanel.this.oldDate.trim());
                    ((JTextField)NtpSettingsPanel.this._serverAddress).setText(NtpSettingsPanel.this.oldIPAddress.trim());
                    // Changing the selection fires itemStateChanged, which updates the address
                    // field and its light.
                    NtpSettingsPanel.this._timeSourceCombo.setSelectedIndex(NtpSettingsPanel.this.oldTimeSource);
                }
                else {
                    System.out.println("************Combo Index=" + NtpSettingsPanel.this._timeSourceCombo.getSelectedIndex());
                    System.out.println("************Current Time=" + ((JTextField)NtpSettingsPanel.this._currentTime).getText());
                    System.out.println("************Server Address=" + ((JTextField)NtpSettingsPanel.this._serverAddress).getText());
                }
                // Keeps the address field disabled while the first (disabled) source is selected,
                // including when no itemStateChanged fired.
                if (NtpSettingsPanel.this._timeSourceCombo.getSelectedIndex() == 0) {
                    NtpSettingsPanel.this._serverAddress.setEnabled(false);
                }
                else {
                    NtpSettingsPanel.this._serverAddress.setEnabled(true);
                }
                NtpSettingsPanel.this.revalidate();
                NtpSettingsPanel.this.repaint();
                // Setting the field text above fires document events that report EVENT_DIRTY; this
                // final EVENT_CLEAN marks the freshly loaded page unmodified.
                NtpSettingsPanel.this.eventOccurred((Object)NtpSettingsPanel.this, (Object)new String(), MVEventListener.EVENT_CLEAN);
            }
        });
	}
	
    protected void getCustomSettings() {
        // Requests the three ntp settings for every target in one GetSettingInfo call. It keeps
        // each setting's variableInformation, any server-supplied regexes and the current values.
        // Any exception from the call or the parsing is swallowed, leaving the earlier regexes and
        // old values in place.
        try {
        	ListElem value = new ListElem();
            if (_singleDevice) {
                value.add(_target);
            }
            else {
                final StringTokenizer stringTokenizer = new StringTokenizer(_target, ";");
                while (stringTokenizer.hasMoreElements()) {
                    value.add((String)stringTokenizer.nextElement());
                }
            }
            MapElem mapElem = new MapElem();
            mapElem.addChild("typeData", value);
            mapElem.addChild("settingType", new StringElem("PrintServer"));
            mapElem.addChild("typeName", new StringElem("deviceIdList"));
            String currentTimeName = "ntp.currentTime";
            String timeServerIpAddressName = "ntp.timeServerIPAddress";
            String timeSourceName = "ntp.timeSource";
            Element callMethod = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(mapElem).add(new ListElem().add(currentTimeName).add(timeServerIpAddressName).add(timeSourceName)));
            Element timeInfo = callMethod.getChild(currentTimeName);
            Element timeServerIPAddressInfo = callMethod.getChild(timeServerIpAddressName);
            Element timeSource = callMethod.getChild(timeSourceName);
            // The reply must hold all three setting entries; a missing one makes the following
            // calls fail, and the outer catch then skips the rest of the parsing.
            _variableInfo.addChild("CurrentTime", timeInfo.getChild("variableInformation"));
            if (timeInfo.hasChild("syntacticRegex")) {
                syntacticRegex = ((StringElem)timeInfo.getChild("syntacticRegex")).stringValue();
            }
            if (timeInfo.hasChild("semanticRegex")) {
                semanticRegex = ((StringElem)timeInfo.getChild("semanticRegex")).stringValue();
            }
            try {
                // The inner catch means a missing current value leaves the previous oldDate
                // without abandoning the address and source parsing that follows.
                if (timeInfo.hasChild("current")) {
                    oldDate = timeInfo.getChild("current").stringValue();
                }
            }
            catch (NoSuchElementException ex8) {}
            _variableInfo.addChild("TimeServerIP", timeServerIPAddressInfo.getChild("variableInformation"));
            if (timeServerIPAddressInfo.hasChild("syntacticRegex")) {
                syntacticAddressRegex = ((StringElem)timeServerIPAddressInfo.getChild("syntacticRegex")).stringValue();
            }
            if (timeServerIPAddressInfo.hasChild("semanticRegex")) {
                semanticAddressRegex = ((StringElem)timeServerIPAddressInfo.getChild("semanticRegex")).stringValue();
            }
            try {
                if (timeServerIPAddressInfo.hasChild("current")) {
                    oldIPAddress = timeServerIPAddressInfo.getChild("current").stringValue();
                }
            }
            catch (NoSuchElementException ex9) {}
            _variableInfo.addChild("TimeSource", timeSource.getChild("variableInformation"));
            try {
                if (timeSource.hasChild("current")) {
                    // The stored value is later used directly as the combo index in
                    // enableSettingPage.
                    oldTimeSource = timeSource.getChild("current").intValue();
                }
            }
            catch (NoSuchElementException ex6) {}
        }
        catch (Exception ex4) {}
    }
    
	public void refresh()
	{
		remove(_proxyPanel.getParent().getParent());
		enableSettingPage();
	}
	
   
    /**
     * Propagates the enabled state to every proxy row, not only to this container.
     */
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        final Enumeration<JComponent> elements = this._proxies.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().setEnabled(enabled);
        }
    }
    
	/**
	 * Apply the custom settings and request that all proxies synchronize
	 * their data with the server.
	 */
    public void synchronize(final SynchronizationListener synchronizationListener) {
        final SynchronizationMonitor synchronizationMonitor = new SynchronizationMonitor(this, synchronizationListener);
        this.setCustomSettings();
        synchronizationMonitor.finalCall();
        this._conduit.post(new Runnable() {
            public void run() {
                final SynchronizationMonitor synchronizationMonitor = new SynchronizationMonitor(NtpSettingsPanel.this, synchronizationListener);
                for (int i = 0; i < NtpSettingsPanel.this._proxies.size(); ++i) {
                    ((VisualProxy)NtpSettingsPanel.this._proxies.elementAt(i)).synchronize(synchronizationMonitor);
                }
                synchronizationMonitor.finalCall();
                // This monitor reports progress with the apply, finished and error labels for the
                // _menuMap writes below.
                final SynchronizationMonitor synchronizationMonitor2 = new SynchronizationMonitor(NtpSettingsPanel.this, synchronizationListener, VisualProxy._labels.getString("ApplyingSettingsChanges"), VisualProxy._labels.getString("FinishedApplyingSettingsChanges"), VisualProxy._labels.getString("ErrorApplyingSettingsChanges"));
                final StringTokenizer stringTokenizer = new StringTokenizer(NtpSettingsPanel.this._target, ";");
                while (stringTokenizer.hasMoreTokens()) {
                    final String s = stringTokenizer.nextToken().toString();
                    final Hashtable set = new Hashtable(2, 1.0f);
                    if (NtpSettingsPanel.this._menuMap.getNumChildren() > 0) {
                        set.put(s, NtpSettingsPanel.this._menuMap);
                    }
                    if (set.size() > 0) {
                    	// The call count is raised before setData so the monitor waits for that
                    	// many replies before finalCall completes it.
                    	synchronizationMonitor2.incrementCalls(set.size());
                        NtpSettingsPanel.this._conduit.setData(set, synchronizationMonitor2);
                    }
                }
                synchronizationMonitor2.finalCall();
                NtpSettingsPanel.this.eventOccurred(NtpSettingsPanel.this, new String(), MVEventListener.EVENT_CLEAN);
            }
        });
        this.refresh();
    }

	
	/**
	 * Walks a dotted path and creates MapElem nodes where they are missing. For "a.b.c", the node
	 * a.b receives child c set to replaceElement, and any existing a or a.b is reused.
	 */
	private void addElement(Element map, String targetName, Element replaceElement) throws ObjectStoreException
	{
		StringTokenizer tokenizer = new StringTokenizer(targetName, ".");

		while (tokenizer.hasMoreElements()) {
			String name = tokenizer.nextToken();

			if (!tokenizer.hasMoreElements()) {
				map.addChild(name, replaceElement);
			} else if (map.hasChild(name)) {
				map = map.getChild(name);
			} else {
				Element mapElem = new MapElem();
				map.addChild(mapElem, name);
				map = mapElem;
			}
		}
	}
    
    private VisualProxy getProxy(String proxy) 
    {
           
        Hashtable params = new Hashtable(2);
        params.put("Target", _target);
        params.put("Settings", proxy);
        VisualProxy visualProxy = new OutputConduitAdapter(_conduit) 
        {
            public void getData(Vector keys, DataListener listener) 
            {
                Hashtable data = new Hashtable(keys.size());
                Hashtable errors = new Hashtable(keys.size());
                Vector translatedKeys = new Vector(keys.size());
                Enumeration e = keys.elements();
                while (e.hasMoreElements())
                    translatedKeys.addElement((String) e.nextElement());
                
                if (data.size() > 0)
                    listener.dataUpdate(data);
                
                if (errors.size() > 0)
                    listener.dataRequestFailed(new GetDataException(errors));
                
                // Every requested key is copied into translatedKeys, so reads always reach the
                // real conduit.
                if (translatedKeys.size() > 0) 
                {
                    super.getData(translatedKeys, listener);
                }
            }
            
                        
            public void setData(Hashtable data, SetDataListener listener) 
            {
                Vector successVector = new Vector(data.size(), 1);
                Enumeration e = data.keys();
                while (e.hasMoreElements())
                    successVector.addElement((String) e.nextElement());
                
                // Acknowledges every key as written without sending any data to the conduit.
                listener.setDataSucceeded(successVector);
            }
        }.requestVisualProxy("clientui.device.settings.SettingsRowPanel", params);
        
        String title;
        try 
        {
            // The core value at "<key>.title" is used as a label key when a translation exists,
            // otherwise as literal text.
            title = _core.getValue(proxy + ".title");
            try 
            {
                title = _labels.getStringWithException(title);
            } 
            catch (MissingResourceException e) 
            {
            };
            ((JComponent) visualProxy).setBorder(BorderFactory.createCompoundBorder(BorderFactory
                    .createTitledBorder(BorderFactory.createEmptyBorder(),
                            title, 1, 1,
                            ComponentSettingsPage.TITLE_FONT), BorderFactory
                            .createEmptyBorder(0, 10, 5, 10)));
        } 
        catch (MissingResourceException e)
        {
            ((JComponent) visualProxy).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        // Add a bunch of listeners to the component.
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
            visualProxy.registerForEvent(i, this);
        // Busy, not-busy and dirty events are registered explicitly in addition to the
        // FIRST_MESSAGE to LAST_MESSAGE range.
        visualProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
        visualProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        visualProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _proxies.addElement(visualProxy);
        return visualProxy;
    }
    
    
    /**
	 * This method adds some non-proxy components to the _proxyPanel.
	 */
	private void addCustomSettings()
	{
		// changedUpdate reads docType to choose the check: 2 validates the time field and 1 the
		// address field; the password field has no docType and is not validated.
		timedoc.putProperty("docType" , new Integer(2));
		addressdoc.putProperty("docType" , new Integer(1));
		// Lights start green on every build, so an untouched page does not block Apply.
		_light1.setColor(Color.green);
		_light2.setColor(Color.green);
		MVPLabel currentTime = new MVPLabel("CurrentTime",
                _currentTime);
		// Both fields are created before the combo below, whose item listener reads
		// _serverAddress.
		if (_singleDevice) {
            _currentTime = new JTextField(13);	    
            ((JTextField)_currentTime).setDocument(timedoc);	    
            ((JTextField)_currentTime).getDocument().addDocumentListener(this);
            _serverAddress = new JTextField(13);
            ((JTextField)_serverAddress).setDocument(addressdoc);
            ((JTextField)_serverAddress).getDocument().addDocumentListener(this);
        } else {
            _currentTime = new MDTextField(13);
            ((MDTextField)_currentTime).setDocument(timedoc);	    
            ((MDTextField)_currentTime).addDocumentListener(this);
            _serverAddress = new MDTextField(13);
            ((MDTextField)_serverAddress).setDocument(addressdoc);
            ((MDTextField)_serverAddress).addDocumentListener(this);
        }
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.white);
		
		panel.setLayout(new GridBagLayout());

		//Current time
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 3, 10);
		panel.add(Box.createHorizontalStrut(1), c);
		
		c.gridx = 1;
		panel.add(currentTime, c);
		
		c.gridx = 2;
		panel.add(_currentTime,c);
		
		c.gridx = 3;
		_light2.setBackground(Color.white);
		panel.add(_light2,c);

		// Column 4 takes all the extra width, which keeps the earlier columns packed to the left.
		c.weightx = 1;
		c.gridx = 4;
		MVPHelpButton networkDateTime = new MVPHelpButton(_currentTime, "NetworkDateTime");
		networkDateTime.setBackground(Color.white);
		panel.add(networkDateTime, c);

		//Time source 
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(0, 0, 3, 10);
		panel.add(Box.createVerticalStrut(5), c);
		
		MVPLabel timeSource = new MVPLabel("timeSource",_timeSourceCombo);
		
		_timeSourceCombo = new MVPComboBox(new SortedComboBoxModel());
		LabelRenderer tempRenderer = new LabelRenderer();
		_timeSourceCombo.setRenderer(tempRenderer);
		// The listener is attached before the items are added, so any selection event raised while
		// the model fills already finds the fields and lights in place.
		_timeSourceCombo.addItemListener(this);
		SortedComboBoxModel model = (SortedComboBoxModel) _timeSourceCombo.getModel();
		model.addItem("Disabled");
		model.addItem("IP");
		model.addItem("IPX");
		c.gridy = 2;
		panel.add(Box.createHorizontalStrut(1), c);
		
		c.gridx = 1;
		panel.add(timeSource, c);
		
		c.gridx = 2;
		panel.add(_timeSourceCombo,c);

		
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 3;
		c.insets = new Insets(0, 0, 3, 10);
		panel.add(Box.createVerticalStrut(5), c);
		
		MVPLabel timeServerAddress = new MVPLabel("TimeServerAddress", _serverAddress);
		
		c.gridy = 4;
		panel.add(Box.createHorizontalStrut(1), c);
		
		c.gridx = 1;
		panel.add(timeServerAddress, c);
		
		c.gridx = 2;
		panel.add(_serverAddress,c);
		
		c.gridx = 3;
		_light1.setBackground(Color.white);
		panel.add(_light1,c);
		
		c.weightx = 1;
		c.gridx = 4;
		MVPHelpButton networkTimeServerIP = new MVPHelpButton(_serverAddress, "NetworkTimeServerIPAddress");
		networkTimeServerIP.setBackground(Color.white);
		panel.add(networkTimeServerIP, c);
		
		// Compiled only now, after getCustomSettings may have replaced the regex strings; until
		// then DateTimeDocument accepts any insert.
		setRegularExpressionPattern();
		
		_proxyPanel.add(panel);
		// Grows _proxyPanel by the grid's current height so it fits below the proxy row.
		int newHeight = panel.getSize().height + _proxyPanel.getSize().height;
	    _proxyPanel.setSize(new Dimension(_proxyPanel.getPreferredSize().width, newHeight));	    
	}


    
    /**
	 * Add all the proxies (including non-proxy scroller, buttons and
	 * extensions).
	 */
	private void addProxies() 
	{
		VisualProxy proxy;
		Enumeration e;
		
		proxy = getProxy("NTPPage.panels.1");
		_proxyPanel.add((JComponent) proxy, 0);
		
		addCustomSettings();
		int panelHeights = 0;
		e = _proxies.elements();
	    while (e.hasMoreElements())
	    {
	        JComponent prox = (JComponent) e.nextElement();
	        panelHeights += prox.getSize().height;
	    }
	    _proxyPanel.setSize(new Dimension(_proxyPanel.getPreferredSize().width, panelHeights));
	    
	}
	
	/**
	 * Insert, remove and attribute changes all share changedUpdate, so validation and gating react
	 * to every kind of edit.
	 */
	public void insertUpdate(DocumentEvent e)
	{
	changedUpdate(e);
	}
	
	public void removeUpdate(DocumentEvent e)
	{
	    changedUpdate(e);
	}
	
	

	public void changedUpdate(DocumentEvent e)
	{
		if(e.getDocument().getProperty("docType") != null)
			validateSemantics(((Integer)e.getDocument().getProperty("docType")).intValue());

		SwingUtilities.invokeLater(new Runnable()
		{
        	public void run()
	        {
	            try 
	            {
					// Without a password prompt _okButton is null, and the resulting exception is
					// ignored.
					_okButton.setEnabled(_oldPassword.getText().length() > 0);
				}
				catch (Exception ex) {}			

	            repaint();
	        }
    	});

		// _proxyPanel is null while only the password prompt is shown, so typing a password never
		// marks the page dirty or touches Apply.
		if(_proxyPanel != null)
		{
			checkStatusOfLights();
			
			if(_undoButton != null)
				_undoButton.setEnabled(true);
		}
	}
	
	/**
	 * Reports an edit as dirty, then enables Apply only while both the address and time lights are
	 * green.
	 */
	protected void checkStatusOfLights()
	{
		// An edit is reported to the page that holds this panel, as its other panels do.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		if(_applyButton != null)
		{
			if(_light1.getColor() == Color.green && _light2.getColor() == Color.green)
				_applyButton.setEnabled(true);
			else
				_applyButton.setEnabled(false);
		}
	}
	
    /**
     * Replaces the session authorized list wholesale with the local conduit's table whenever the
     * reply contains AuthorizedDeviceList.
     */
    public void dataUpdate(final Hashtable hashtable) {
        final MapElem mapElem = (MapElem)hashtable.get("SessionBased.AuthorizedDeviceList");
        if (mapElem.hasChild("AuthorizedDeviceList")) {
            this._localConduitDeviceList = (Hashtable)mapElem.getChild("AuthorizedDeviceList").objectValue();
        }
    }
    
	public void dataRequestFailed(GetDataException e)
	{
	}
    
    /**
     * Tells other local-conduit listeners that the session authorized list changed after onOk
     * stored it.
     */
    public void setDataSucceeded(final Vector v) {
        this._localConduit.notifyLocalEvent("modifiedLocalEntry");
    }
    
	public void setDataFailed(SetDataException e)
	{
	}
	
	public void event(String evt, String str, Element el)
	{
	}

  /**
   * Sends only the NTP values that changed. The time source goes first. When the source is not the
   * first combo entry, the address and the NTP time follow; otherwise the time goes as the scanner
   * setting. One SetSetting goes to each target, a failed time change is retried with only the NTP
   * time, and failures are reported as error events.
   */
  public void setCustomSettings() {
        final ListElem settings = new ListElem();
        int index = 0;
        final MapElem mapElem = new MapElem();
        Element scannerTimeSetting = new MapElem();
        Element ntpTimeSetting = new MapElem();
        Element timeServerAddressSetting = new MapElem();
        boolean timeSourceFlag; 
        boolean timeFlag ;
        boolean ipAddressFlag ;
        if (this._singleDevice) {
             // A single device counts a value as changed when it differs from what the server
             // returned: for example oldTimeSource 1 with index 1 still selected gives false.
             timeSourceFlag = this.oldTimeSource != this._timeSourceCombo.getSelectedIndex();
             timeFlag = !this.oldDate.trim().equals(((JTextField)this._currentTime).getText().trim());
             ipAddressFlag = !this.oldIPAddress.trim().equals(((JTextField)this._serverAddress).getText().trim());
        }
        else {
            // With several devices there are no common old values, so any combo selection counts,
            // and a text field counts only when its trimmed text starts with a digit; an empty
            // field sends nothing.
            timeSourceFlag = (this._timeSourceCombo.getSelectedIndex() != -1);
            String currentTimeText = ((JTextField)this._currentTime).getText().trim();
            timeFlag  = (currentTimeText.length() > 0 && currentTimeText.charAt(0) >= '0' && currentTimeText.charAt(0) <= '9');
            final String serverAddressText = ((JTextField)this._serverAddress).getText().trim();
            ipAddressFlag = (serverAddressText.length() > 0 && serverAddressText.charAt(0) >= '0' && serverAddressText.charAt(0) <= '9');
        }
        System.out.println(this.oldDate);
        System.out.println(((JTextField)this._currentTime).getText());
        System.out.println(this.oldIPAddress);
        System.out.println(((JTextField)this._serverAddress).getText());
        System.out.println("*********sourceFlag=" + timeSourceFlag + "  timeFlag=" + timeFlag + " addressFlag=" + ipAddressFlag + " " + ((JTextField)this._currentTime).getText() + " " + ((JTextField)this._serverAddress).getText());
        // Nothing changed, so no settingManager calls are made at all.
        if (!timeSourceFlag && !timeFlag && !ipAddressFlag) {
            return;
        }
        final MapElem deviceSpec = new MapElem();
        deviceSpec.addChild("settingType", new StringElem("PrintServer"));
        deviceSpec.addChild("typeName", new StringElem("deviceIdList"));
        if (timeFlag) {
        final String time = new String(((JTextField)this._currentTime).getText());
            // The same time text is prepared for two settings: the scanner one with inline info (a
            // writable String of at most 127 characters) and the NTP one with the server's
            // variableInformation.
            scannerTimeSetting = new MapElem().add("setting", new StringElem("mfp.scanner.setDateTime")).add("value", new StringElem(time));
            ntpTimeSetting = new MapElem().add("setting", new StringElem("ntp.currentTime")).add("value", new StringElem(time));
            final MapElem scannerTimeInfo = new MapElem();
            scannerTimeInfo.add("variableFlags.noInfoReturned", new StringElem("No"));
            scannerTimeInfo.add("commandType", new StringElem("String"));
            scannerTimeInfo.add("maxLength", new IntegerElem(127));
            scannerTimeInfo.add("variableFlags.readOnly", new StringElem("No"));
            scannerTimeInfo.add("variableFlags.isBoolean", new StringElem("No"));
            scannerTimeSetting.addChild("info", scannerTimeInfo);
            if (this._variableInfo.hasChild("CurrentTime")) {
                ntpTimeSetting.addChild("info", this._variableInfo.getChild("CurrentTime"));
            }
        }
        if (ipAddressFlag) {
        final String address = new String(((JTextField)this._serverAddress).getText());
            timeServerAddressSetting = new MapElem().add("setting", new StringElem("ntp.timeServerIPAddress")).add("value", new StringElem(address));
            if (this._variableInfo.hasChild("TimeServerIP")) {
                timeServerAddressSetting.addChild("info", this._variableInfo.getChild("TimeServerIP"));
            }
        }
        if (timeSourceFlag) {
        // Sends the combo index plus one, so the first entry sends 1 and IPX sends 3.
        final int timeSource = this._timeSourceCombo.getSelectedIndex() + 1;
        final Element timeSourceSetting = new MapElem().add("setting", new StringElem("ntp.timeSource")).add("value", new IntegerElem(timeSource));
            if (this._variableInfo.hasChild("TimeSource")) {
                timeSourceSetting.addChild("info", this._variableInfo.getChild("TimeSource"));
            }
            settings.addChild(index++, timeSourceSetting);
        }
        // The NTP time and the server address are sent only with a non-disabled source; with the
        // first entry selected, a time change goes as the scanner setting instead.
        if (this._timeSourceCombo.getSelectedIndex() != 0) {
            if (ipAddressFlag) {
                settings.addChild(index++, timeServerAddressSetting);
            }
            if (timeFlag) {
                settings.addChild(index++, ntpTimeSetting);
            }
        }
        else if (timeFlag) {
            settings.addChild(index++, scannerTimeSetting);
        }
        // One request per target reuses deviceSpec, replacing typeData with that single id, and
        // reuses the same settings list.
        final StringTokenizer stringTokenizer = new StringTokenizer(this._target, ";");
        while (stringTokenizer.hasMoreTokens()) {
            final ListElem deviceIds = new ListElem();
            deviceIds.add(stringTokenizer.nextToken());
            if (deviceSpec.hasChild("typeData")) {
                deviceSpec.removeChild("typeData");
            }
            deviceSpec.addChild("typeData", deviceIds);
            try {
                // The request carries a fresh id from GetUniqueId, the device spec, the settings
                // and a NullElem as the last argument.
                final Element result = this._conduit.callMethod("settingManager", "SetSetting", new ListElem().add(this._conduit.callMethod("settingManager", "GetUniqueId")).add(deviceSpec).add(settings).add(NullElem.getInstance()));
                if (this._applyButton != null) {
                    this._applyButton.setEnabled(false);
                }
                final Enumeration<Element> children = result.getChildren();
                boolean failed = false;
                while (children.hasMoreElements()) {
                    final Element status = children.nextElement();
                    // Any SUCCESS status copies the current time text into oldDate, whichever
                    // setting that status belongs to.
                    if (status.getChild("state").stringValue().equals("SUCCESS")) {
                        this.oldDate = ((JTextField)this._currentTime).getText();
                    }
                    else if (timeFlag) {
                        // Retry with only the NTP current time setting
                        final Enumeration<Element> retryChildren = this._conduit.callMethod("settingManager", "SetSetting", new ListElem().add(this._conduit.callMethod("settingManager", "GetUniqueId")).add(deviceSpec).add(new ListElem().add(ntpTimeSetting)).add(NullElem.getInstance())).getChildren();
                        // failed ends up reflecting only the last status of the retry reply; for a
                        // single device each successful retry status also updates oldDate.
                        while (retryChildren.hasMoreElements()) {
                            final Element retryStatus = retryChildren.nextElement();
                            failed = !retryStatus.getChild("state").stringValue().equals("SUCCESS");
                            if (!failed && this._singleDevice) {
                                this.oldDate = ((JTextField)this._currentTime).getText();
                            }
                        }
                    }
                    else {
                        // A non-success with no time change cannot be retried and marks the target
                        // failed.
                        failed = true;
                    }
                }
                if (failed) {
                    // Names the failing device by calling getName on its id, so the error message
                    // shows which target failed.
                    this.eventOccurred(this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + this._conduit.callMethod(deviceIds.getChild(0).stringValue(), "getName").stringValue(), MVEventListener.EVENT_ERRORMESSAGE);
                }
            }
            catch (Exception ex) {
                // Any exception in the call chain is reported as a generic error for this target,
                // and the loop moves on to the next one.
                this.eventOccurred(this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges"), MVEventListener.EVENT_ERRORMESSAGE);
            }
        }
    }
	
  private void setRegularExpressionPattern()
  {
	try 
	{
		syntacticRegexPattern = Pattern.compile(syntacticRegex);
		semanticRegexPattern = Pattern.compile(semanticRegex);
		syntacticAddressRegexPattern = Pattern.compile(syntacticAddressRegex);
		semanticAddressRegexPattern = Pattern.compile(semanticAddressRegex);
	}
	catch (PatternSyntaxException pse) 
	{
		String err = pse.getMessage();
	} 
  }

	private void validateSemantics(int docType)
	{
		boolean semanticFlag;
		
			if(docType == 2)
			{
			String text = ((JTextField)_currentTime).getText().trim();
	      	semanticRegexMatcher = semanticRegexPattern.matcher(text);
	      	boolean semanticOK = semanticRegexMatcher.matches();
	      	semanticFlag = semanticOK;
	      	_light2.setColor(semanticFlag ? Color.green:Color.red);
			}
			else if(docType == 1)
			{
			String text = ((JTextField)_serverAddress).getText().trim();
	    	semanticAddressRegexMatcher = semanticAddressRegexPattern.matcher(text);
	      	boolean semanticOK = semanticAddressRegexMatcher.matches();
	      	semanticFlag = semanticOK;
	      	_light1.setColor(semanticFlag ? Color.green:Color.red);
			}
	}
    
    class DateTimeDocument extends PlainDocument {

        public void insertString(int offset, String  str, AttributeSet attr) throws BadLocationException {
        	String currentTxt = getText(0, offset) + str + getText(offset, getLength() - offset);
        	syntacticRegexMatcher = syntacticRegexPattern == null ? null : syntacticRegexPattern.matcher(str);
        	boolean isSyntax = syntacticRegexMatcher == null || syntacticRegexMatcher.matches();
    			if ( !isSyntax)
	        	return;
	            super.insertString(offset, str, attr);
        }
    }
    
    class AddressDocument extends PlainDocument {

        public void insertString(int offset, String  str, AttributeSet attr) throws BadLocationException {
        	String currentTxt = getText(0, offset) + str + getText(offset, getLength() - offset);
        	syntacticAddressRegexMatcher = syntacticAddressRegexPattern.matcher(str);
        	boolean isSyntax = syntacticAddressRegexMatcher.matches();
    			if ( !isSyntax)
	        	return;
	            super.insertString(offset, str, attr);
        }
    }


	protected void onOk() {
		    	
				flag = true;					
	    		_statusFlag = true;	    		
	    		MapElem  _localConduitList = new MapElem();
	    		
	    		try
	    		{
		        	if (new String(_oldPassword.getPassword()).toUpperCase().equals(_passwordString))
			        {
		        		final String name = _conduit.getData(_adapterName + ".getName").stringValue();
		        		_localConduitDeviceList.put(_adapterName, name);
		        		_localConduitList.add("AuthorizedDeviceList" ,_localConduitDeviceList);					        		
						Hashtable  _localSettingTable = new Hashtable(1);					
						_localSettingTable.put("SessionBased.AuthorizedDeviceList", _localConduitList);
						
						// setDataSucceeded then notifies other local-conduit listeners, so other
						// views can see the newly authorized device.
						_localConduit.setData(_localSettingTable, this);	
						
		        		_oldPassword.setText("");
		        		_okButton.setEnabled(false);
		        		
		        		eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);
		        		
		        		enableSettingPage();
			        }
			        else
			        {
			        	eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);	
			        }
		        }	
	        	catch(Exception ex){} 		     
	}

	public void itemStateChanged(ItemEvent e) {

		if(_proxyPanel != null && _undoButton != null)
  			_undoButton.setEnabled(true);
  			
		// With the first entry the address is not sent, so its light is forced green to stop a
		// stale address from blocking Apply.
		if(_timeSourceCombo.getSelectedIndex() == 0)
		{
			_serverAddress.setEnabled(false);
			_light1.setColor(Color.green);
			checkStatusOfLights();
		}
		else
		{
			_serverAddress.setEnabled(true);
			// Re-checks the address as soon as it becomes relevant again, so an invalid leftover
			// address turns its light red.
			validateSemantics(1);
			checkStatusOfLights();
		}
	}
    
    class LabelRenderer extends DefaultListCellRenderer {
    	/**
    	 * Shows each String item as its translated label, while the model keeps the untranslated
    	 * keys, and always passes cellHasFocus as false so no focus border is drawn.
    	 */
    	public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// just use the label
			return (JLabel) super.getListCellRendererComponent(list,
					(value instanceof String) ? _labels
							.getString(value.toString()) : value,
					index, isSelected, false);
		}
	}
 
    /**
     * Returns false from isValidateRoot, unlike a plain JScrollPane, so revalidate calls from
     * inside continue up to this panel and relayout the whole page.
     */
    class MyScrollPane extends JScrollPane {
        MyScrollPane(Component view) {
            super(view);
        }

        public boolean isValidateRoot() {
            return false;
        }
    } 
}
