/*
 * Builds a form for a print server's wireless WEP settings: an authentication mode combo, four key
 * text fields and a transmit key spinner from 1 to 4. initialize reads the six settings for a
 * single target device through the settingManager GetSettingInfo call and fills the controls.
 * synchronize sends the current control values to every device in the semicolon-separated target
 * list through SetSetting, and turns each device's ERROR or WARNING reply into error events. Both
 * calls name the same six setting keys, and the combo index doubles as the stored mode value.
 */
package com.dranotia.clientui.device.printserver.wlan;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
 * For setting the wireless card's WEP (Wired Equivalent Privacy) settings.
 */
public class WEPPanel extends MVPanel implements ItemListener {
    
    /**
     * Setting keys shared by the read in initialize, the write in synchronize and the label lookup
     * in getSettingsName, so a key changed here changes all three.
     */
    public static final String WIRELESS_WEP_AUTHENTICATION_MODE = "wireless.WEP.AuthenticationMode"; //$NON-NLS-1$
    public static final String WIRELESS_WEP_KEY_1               = "wireless.WEP.Key1"; //$NON-NLS-1$
    public static final String WIRELESS_WEP_KEY_2               = "wireless.WEP.Key2"; //$NON-NLS-1$
    public static final String WIRELESS_WEP_KEY_3               = "wireless.WEP.Key3"; //$NON-NLS-1$
    public static final String WIRELESS_WEP_KEY_4               = "wireless.WEP.Key4"; //$NON-NLS-1$
    public static final String WIRELESS_WEP_TRANSMIT_KEY        = "wireless.WEP.KeyNo"; //$NON-NLS-1$
    
    JPanel          _mainPanel;
    /**
     * Holds the combo's item labels, in the order that fixes which index stands for which mode.
     */
    Vector          _vec;
    MVPComboBox     _authenticationModeCombo;
    JTextField      _wepKey1  = new JTextField(20);
    JTextField      _wepKey2  = new JTextField(20);
    JTextField      _wepKey3  = new JTextField(20);
    JTextField      _wepKey4  = new JTextField(20);
    MVPNumberSpinner _transmitKey;
    /**
     * Set only from the optional constructor entry; when true it shrinks the mode list to one item
     * and shifts the index by one on write.
     */
    boolean         _isForRadiusPanel = false;
    /**
     * One device id, or several joined by ';', trimmed of outer whitespace; a ';' anywhere marks a
     * multi-target edit.
     */
    String          _target;
    /**
     * Holds the last GetSettingInfo reply, where each setting key maps to an element whose current
     * child carries the value.
     */
    Element         _result;
    
    /*
     * The Hashtable must contain the following information.
     * (String)Hash.get("Target")
     * There can be an optional (Boolean)Hash.get("ForRadiusSettingsPanel");
     */
    public WEPPanel(OutputConduit conduit, Hashtable hashtable) {
        super(conduit);
        // The Target entry is required: if it is absent the cast yields null and trim throws a
        // NullPointerException before any layout is built.
        _target = (((String)hashtable.get("Target"))).trim(); //$NON-NLS-1$
        // When present the entry must be a Boolean; without it the flag keeps its default of
        // false.
        if(hashtable.containsKey("ForRadiusSettingsPanel")) //$NON-NLS-1$
            _isForRadiusPanel = ((Boolean)hashtable.get("ForRadiusSettingsPanel")).booleanValue(); //$NON-NLS-1$
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 0));
        // Creating the top panel.
        MVPLabel topLabel = new MVPLabel("WEPAuthenticationMode"); //$NON-NLS-1$
        // A two-column grid: labels sit at gridx 0 and controls at gridx 1, and each new row steps
        // back to column 0 and down one row, so the key 1 to key 4 rows land at gridy 1 to 4 and
        // the transmit key row at gridy 5.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 5, 5);
        _mainPanel = new JPanel();
        _mainPanel.setLayout(new GridBagLayout());
        _mainPanel.setBackground(Color.white);
        _mainPanel.add(topLabel, gbc);
        gbc.gridx++;
        _vec = new Vector();
        // The combo index is what gets written as the authentication mode, so the order of these
        // items is the value mapping. With the RADIUS flag set, only Open is listed, and it sits
        // at index 0, so one is added to the index on write and index 0 is selected on read.
        if (!_isForRadiusPanel) {
            _vec.addElement(_labels.getString("Auto"));//$NON-NLS-1$
        }
        _vec.addElement(_labels.getString("Open")); //$NON-NLS-1$
        if (!_isForRadiusPanel) {
            _vec.addElement(_labels.getString("Shared")); //$NON-NLS-1$
        }
        _authenticationModeCombo = new MVPComboBox(_vec);
        // Lets itemStateChanged raise a dirty event when a mode is picked.
        _authenticationModeCombo.addItemListener(this);
        _mainPanel.add(_authenticationModeCombo, gbc);
        MVPLabel labelWEPKey1 = new MVPLabel("WEPKey1"); //$NON-NLS-1$
        gbc.gridx--;
        gbc.gridy++;
        _mainPanel.add(labelWEPKey1, gbc);
        gbc.gridx++;
        _mainPanel.add(_wepKey1, gbc);
        MVPLabel labelWEPKey2 = new MVPLabel("WEPKey2"); //$NON-NLS-1$
        gbc.gridx--;
        gbc.gridy++;
        _mainPanel.add(labelWEPKey2, gbc);
        gbc.gridx++;
        _mainPanel.add(_wepKey2, gbc);
        MVPLabel labelWEPKey3 = new MVPLabel("WEPKey3"); //$NON-NLS-1$
        gbc.gridx--;
        gbc.gridy++;
        _mainPanel.add(labelWEPKey3, gbc);
        gbc.gridx++;
        _mainPanel.add(_wepKey3, gbc);
        MVPLabel labelWEPKey4 = new MVPLabel("WEPKey4"); //$NON-NLS-1$
        gbc.gridx--;
        gbc.gridy++;
        _mainPanel.add(labelWEPKey4, gbc);
        gbc.gridx++;
        _mainPanel.add(_wepKey4, gbc);
        MVPLabel labelTransmitKey = new MVPLabel("DefaultWEPTransmitKey"); //$NON-NLS-1$
        gbc.gridx--;
        gbc.gridy++;
        _mainPanel.add(labelTransmitKey, gbc);
        // Limits the transmit key choice to 1 through 4, one for each key field.
        _transmitKey = new MVPNumberSpinner(1,4);
        gbc.gridx++;
        _mainPanel.add(_transmitKey, gbc);
        add(_mainPanel, BorderLayout.NORTH);
    }
    
    public void initialize() {
        // Do not initialize the values if this is a multitarget operation.
        if(_target.indexOf(';')!=-1) return;
    	// Asks only for the six WEP keys of the one target, addressed as a device id list with the
    	// PrintServer setting type; synchronize builds the same query shape.
    	MapElem devQuery = new MapElem();
    	devQuery.addChild("typeName", new StringElem("deviceIdList")); //$NON-NLS-1$ //$NON-NLS-2$
    	ListElem ids = new ListElem();
    	ids.add(_target);
    	devQuery.addChild("typeData",ids); //$NON-NLS-1$
    	devQuery.addChild("settingType", new StringElem("PrintServer")); //$NON-NLS-1$ //$NON-NLS-2$
    	ListElem settingNames = new ListElem();
    	settingNames.add(new StringElem(WIRELESS_WEP_AUTHENTICATION_MODE));
    	settingNames.add(new StringElem(WIRELESS_WEP_KEY_1));
    	settingNames.add(new StringElem(WIRELESS_WEP_KEY_2));
    	settingNames.add(new StringElem(WIRELESS_WEP_KEY_3));
    	settingNames.add(new StringElem(WIRELESS_WEP_KEY_4));
    	settingNames.add(new StringElem(WIRELESS_WEP_TRANSMIT_KEY));
        try {
    		_result = _conduit.callMethod("settingManager", "GetSettingInfo", (new ListElem()).add(devQuery).add(settingNames)); //$NON-NLS-1$ //$NON-NLS-2$
        	// The stored mode is used as a combo index, so it has to fall within the listed items.
        	// The RADIUS list holds only Open, which is always selected.
        	int mode = _result.getChild(WIRELESS_WEP_AUTHENTICATION_MODE).getChild("current").intValue();
        	// Without the flag, a stored mode of 2 selects the third item, Shared.
        	_authenticationModeCombo.setSelectedIndex(_isForRadiusPanel ? 0 : mode);
        	// Controls are filled one at a time in this order, so if a later lookup throws, those
        	// already set hold the device's values and the rest keep what they held before.
        	_wepKey1.setText(_result.getChild(WIRELESS_WEP_KEY_1).getChild("current").stringValue()); //$NON-NLS-1$
        	_wepKey2.setText(_result.getChild(WIRELESS_WEP_KEY_2).getChild("current").stringValue()); //$NON-NLS-1$
        	_wepKey3.setText(_result.getChild(WIRELESS_WEP_KEY_3).getChild("current").stringValue()); //$NON-NLS-1$
        	_wepKey4.setText(_result.getChild(WIRELESS_WEP_KEY_4).getChild("current").stringValue()); //$NON-NLS-1$
        	// The spinner takes the stored key number as an int, while synchronize sends it back
        	// as the spinner's text.
        	_transmitKey.setValue(_result.getChild(WIRELESS_WEP_TRANSMIT_KEY).getChild("current").intValue());
        } catch (Exception e) {
            // Any failure in the call or in reading the reply is reported as an error message
            // event with the exception text instead of reaching the caller.
            eventOccurred(this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    /**
     * Events raised inside the posted Runnable in synchronize also pass through here to MVPanel's
     * handling.
     */
    public boolean eventOccurred(Object o1, Object o2, int i) {
        return super.eventOccurred(o1, o2, i);
    }
    
    public void synchronize(SynchronizationListener listener) {   
        // The monitor tracks one outgoing SetSetting call: incrementCalls before it, then
        // methodSucceeded or, on a MethodException, methodFailed, and finalCall after either.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
        // The work runs inside a Runnable handed to the conduit, so the control values are read
        // when it runs rather than when synchronize is called.
        _conduit.post(new Runnable() {        
            public void run() {
                // Message pattern filled with three arguments in order: the setting label, the
                // device name and the value string the device reported.
                String setMsg = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");  //$NON-NLS-1$
                MapElem deviceQuery = new MapElem();
                deviceQuery.addChild("settingType", new StringElem("PrintServer")); //$NON-NLS-1$ //$NON-NLS-2$
                deviceQuery.addChild("typeName", new StringElem("deviceIdList")); //$NON-NLS-1$ //$NON-NLS-2$
                ListElem ids = new ListElem(); 
                if (_target.indexOf(';')==-1) {
                	ids.add(_target);
                } else {
                    // StringTokenizer skips empty pieces, so a target of "a;;b" yields the two ids
                    // a and b.
                    StringTokenizer tokenizer = new StringTokenizer(_target, ";"); //$NON-NLS-1$
                    while (tokenizer.hasMoreTokens()) {
                        ids.add(tokenizer.nextToken());
                    }
                }        
                deviceQuery.addChild("typeData",ids); //$NON-NLS-1$
                ListElem settingNames = new ListElem();
                MapElem setting0 = new MapElem();
                setting0.add("setting", new StringElem(WIRELESS_WEP_AUTHENTICATION_MODE)); //$NON-NLS-1$
                // For example, without the flag Shared at index 2 is sent as "2"; with the flag
                // Open at index 0 is sent as "1".
                setting0.add("value", new StringElem(String.valueOf(_authenticationModeCombo.getSelectedIndex() + (_isForRadiusPanel ? 1 : 0))));
                settingNames.add(setting0);
                MapElem setting1 = new MapElem();
                setting1.add("setting", new StringElem(WIRELESS_WEP_KEY_1)); //$NON-NLS-1$
                setting1.add("value", new StringElem(_wepKey1.getText())); //$NON-NLS-1$
                settingNames.add(setting1);
                MapElem setting2 = new MapElem();
                setting2.add("setting", new StringElem(WIRELESS_WEP_KEY_2)); //$NON-NLS-1$
                setting2.add("value", new StringElem(_wepKey2.getText())); //$NON-NLS-1$
                settingNames.add(setting2);
                MapElem setting3 = new MapElem();
                setting3.add("setting", new StringElem(WIRELESS_WEP_KEY_3)); //$NON-NLS-1$
                setting3.add("value", new StringElem(_wepKey3.getText())); //$NON-NLS-1$
                settingNames.add(setting3);
                MapElem setting4 = new MapElem();
                setting4.add("setting", new StringElem(WIRELESS_WEP_KEY_4)); //$NON-NLS-1$
                setting4.add("value", new StringElem(_wepKey4.getText())); //$NON-NLS-1$
                settingNames.add(setting4);
                MapElem setting5 = new MapElem();
                setting5.add("setting", new StringElem(WIRELESS_WEP_TRANSMIT_KEY)); //$NON-NLS-1$
                // Sent as the spinner's text, so this value travels as a string like the other
                // five settings.
                setting5.add("value", new StringElem(_transmitKey.getText())); //$NON-NLS-1$
                settingNames.add(setting5);
                try {
                    monitor.incrementCalls();
                    // GetUniqueId is fetched by its own call first and passed as the first
                    // argument of SetSetting, followed by the device query, the setting list and a
                    // null element.
                    Element pinResponse = _conduit.callMethod("settingManager",       //$NON-NLS-1$
                            "SetSetting", (new ListElem()).add(_conduit.callMethod("settingManager", "GetUniqueId"))
                            .add(deviceQuery).add(settingNames).add(NullElem.getInstance()));

                    // The reply is keyed by device id; each entry's state decides what is
                    // reported, and states other than ERROR and WARNING raise no event.
                    Enumeration keys = pinResponse.getChildNames();
                    while (keys.hasMoreElements()) {
                        String deviceID = (String) keys.nextElement();
                        Element element = pinResponse.getChild(deviceID);
                        String state = element.getChild("state").stringValue(); //$NON-NLS-1$
                        
                        // An ERROR gives one message for the device, naming it through a separate
                        // getName call.
                        if (state.equals("ERROR")) { //$NON-NLS-1$
                            eventOccurred(this, VisualProxy._labels
                                    .getString("ErrorApplyingSettingsChanges") //$NON-NLS-1$
                                    + " - " //$NON-NLS-1$
                                    + _conduit.callMethod(deviceID, "getName").stringValue(), MVEventListener.EVENT_ERRORMESSAGE); //$NON-NLS-1$
                        } else if (state.equals("WARNING")) { //$NON-NLS-1$
                            String deviceName;
                            // For a WARNING, each entry under results raises one message, pairing
                            // the entry's name, turned into a label, with its value string.
                            Element settingNamesElement = element.getChild("results"); //$NON-NLS-1$
                            deviceName = _conduit.callMethod(deviceID, "getName").stringValue(); //$NON-NLS-1$
                            ElementIterator iterator = settingNamesElement.iterator();
                            while (iterator.hasNext()) {
                                // Array elements are evaluated left to right, so nextName is
                                // called before next for each entry.
                                eventOccurred(this, MessageFormat.format(setMsg,
                                        new Object[] { getSettingsName(iterator.nextName()), deviceName, iterator.next().stringValue() }),
                                        MVEventListener.EVENT_ERRORMESSAGE);
                            }
                        }
                    }
          
                    // Reached even when devices reported ERROR or WARNING; those show up as
                    // events, not as a failed call.
                    monitor.methodSucceeded(null, null, null, null);
                } catch (MethodException me) {
                    monitor.methodFailed(me);
                }
        
                monitor.finalCall();
            }
        });
    }
    
    /**
     * Reports a newly selected authentication mode as an event.
     */
    public void itemStateChanged(ItemEvent event) {
        // A selection change produces both a deselect and a select item event; checking for
        // SELECTED raises one dirty event per change, with the combo as its payload.
        if(event.getStateChange() == ItemEvent.SELECTED) {
            eventOccurred(this, _authenticationModeCombo, MVEventListener.EVENT_DIRTY);
        }
    }
    
    /**
     * Turns a setting key from a WARNING reply into its display label, using the same label keys
     * as the form; an unknown key yields an empty string.
     */
    private String getSettingsName(String setting) {
        String name = ""; //$NON-NLS-1$
        if(setting.equals(WIRELESS_WEP_AUTHENTICATION_MODE)) {
            name = _labels.getString("WEPAuthenticationMode"); //$NON-NLS-1$
        } else if(setting.equals(WIRELESS_WEP_KEY_1)) {
            name = _labels.getString("WEPKey1"); //$NON-NLS-1$
        } else if(setting.equals(WIRELESS_WEP_KEY_2)) {
            name = _labels.getString("WEPKey2"); //$NON-NLS-1$
        } else if(setting.equals(WIRELESS_WEP_KEY_3)) {
            name = _labels.getString("WEPKey3"); //$NON-NLS-1$
        } else if(setting.equals(WIRELESS_WEP_KEY_4)) {
            name = _labels.getString("WEPKey4"); //$NON-NLS-1$
        } else if(setting.equals(WIRELESS_WEP_TRANSMIT_KEY)) {
            name = _labels.getString("DefaultWEPTransmitKey"); //$NON-NLS-1$
        }
        return name;
    }
}
