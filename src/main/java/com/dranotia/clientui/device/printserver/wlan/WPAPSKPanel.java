/*
 * Builds a form for a print server's WPA pre-shared key settings: an encryption mode combo listing
 * TKIP and AES, and a passphrase text field. initialize reads both settings for a single target
 * device through the settingManager GetSettingInfo call and fills the controls. synchronize writes
 * the combo index and the field text to every device in the semicolon-separated target list
 * through SetSetting, and reports each device's ERROR or WARNING reply as error events. The combo
 * index is the stored mode value, so the item order is the mapping.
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
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
 * For setting the wireless card's WPAPSK settings.
 */
public class WPAPSKPanel extends MVPanel {
    
    /**
     * Setting keys used by the read in initialize, the write in synchronize and the label lookup
     * in getSettingsName.
     */
    public static final String WIRELESS_WPA_PSK_ENCRYPTION_MODE = "wireless.WPA.PSKEncryptionMode"; //$NON-NLS-1$
    public static final String WIRELESS_WPA_PSK_PRESHARED_KEY   = "wireless.WPA.PSK_Passphrase"; //$NON-NLS-1$
    
    JPanel      _mainPanel;
    Vector      _vec;
    MVPComboBox _encryptionModeCombo;
    JTextField  _preSharedKey = new JTextField(20);
    /**
     * One device id, or several joined by ';', trimmed of outer whitespace; a ';' anywhere marks a
     * multi-target edit.
     */
    String      _target;
    Element     _result;
    
    /*
     * The Hashtable must contain the following information.
     * (String)Hash.get("Target")
     */
    public WPAPSKPanel(OutputConduit conduit, Hashtable hashtable) {
        super(conduit);
        // The Target entry is required: if it is absent the cast yields null and trim throws a
        // NullPointerException.
        _target = (((String)hashtable.get("Target"))).trim(); //$NON-NLS-1$
        setLayout(new BorderLayout());
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 0));
        // Creating the top panel.
        MVPLabel topLabel = new MVPLabel("WPAPSKEncryptionMode"); //$NON-NLS-1$
        // Labels go in column 0 and controls in column 1, one row each: the mode at gridy 0 and
        // the key at gridy 1.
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
        // The item index is the stored value, so index 0 is TKIP and index 1 is AES.
        _vec.addElement("TKIP"); //$NON-NLS-1$
        _vec.addElement("AES"); //$NON-NLS-1$
        _encryptionModeCombo = new MVPComboBox(_vec);
        _mainPanel.add(_encryptionModeCombo, gbc);
        MVPLabel labelPreSharedKey = new MVPLabel("PreSharedKey"); //$NON-NLS-1$
        gbc.gridx--;
        gbc.gridy++;
        _mainPanel.add(labelPreSharedKey, gbc);
        gbc.gridx++;
        _mainPanel.add(_preSharedKey, gbc);

        add(_mainPanel, BorderLayout.NORTH);
    }
    
    public void initialize() {
        // Do not initialize the values if this is a multitarget operation.
        if(_target.indexOf(';')!=-1) return;
    	// Asks only for the two WPA keys of the one target, addressed as a device id list with the
    	// PrintServer setting type; synchronize builds the same query shape.
    	MapElem devQuery = new MapElem();
    	devQuery.addChild("typeName", new StringElem("deviceIdList")); //$NON-NLS-1$ //$NON-NLS-2$
    	ListElem ids = new ListElem();
    	ids.add(_target);
    	devQuery.addChild("typeData",ids); //$NON-NLS-1$
    	devQuery.addChild("settingType", new StringElem("PrintServer")); //$NON-NLS-1$ //$NON-NLS-2$
    	ListElem settingNames = new ListElem();
    	settingNames.add(new StringElem(WIRELESS_WPA_PSK_ENCRYPTION_MODE));
    	settingNames.add(new StringElem(WIRELESS_WPA_PSK_PRESHARED_KEY));
        try {
    		_result = _conduit.callMethod("settingManager", "GetSettingInfo", (new ListElem()).add(devQuery).add(settingNames)); //$NON-NLS-1$ //$NON-NLS-2$
        	// The stored mode is applied directly as the combo index, so it has to be 0 or 1 to
        	// match the two items; a stored 1 selects AES.
        	_encryptionModeCombo.setSelectedIndex(_result.getChild(WIRELESS_WPA_PSK_ENCRYPTION_MODE).getChild("current").intValue());
        	// If this lookup throws, the combo already holds the device's mode while the key field
        	// keeps its earlier text.
        	_preSharedKey.setText(_result.getChild(WIRELESS_WPA_PSK_PRESHARED_KEY).getChild("current").stringValue()); //$NON-NLS-1$
        } catch (Exception e) {
            // Any failure in the call or in reading the reply is reported as an error message
            // event with the exception text instead of reaching the caller.
            eventOccurred(this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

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
                setting0.add("setting", new StringElem(WIRELESS_WPA_PSK_ENCRYPTION_MODE)); //$NON-NLS-1$
                // Sends the index as a decimal string, so choosing AES sends "1".
                setting0.add("value", new StringElem(String.valueOf(_encryptionModeCombo.getSelectedIndex())));
                settingNames.add(setting0);
                MapElem setting1 = new MapElem();
                setting1.add("setting", new StringElem(WIRELESS_WPA_PSK_PRESHARED_KEY)); //$NON-NLS-1$
                setting1.add("value", new StringElem(_preSharedKey.getText())); //$NON-NLS-1$
                settingNames.add(setting1);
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
                        
                        if (state.equals("ERROR")) { //$NON-NLS-1$
                            eventOccurred(this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") //$NON-NLS-1$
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
     * Turns a setting key from a WARNING reply into its display label, using the same label keys
     * as the form; an unknown key yields an empty string.
     */
    private String getSettingsName(String setting) {
        String name = ""; //$NON-NLS-1$
        if(setting.equals(WIRELESS_WPA_PSK_ENCRYPTION_MODE)) {
            name = _labels.getString("WPAPSKEncryptionMode"); //$NON-NLS-1$
        } else if(setting.equals(WIRELESS_WPA_PSK_PRESHARED_KEY)) {
            name = _labels.getString("PreSharedKey"); //$NON-NLS-1$
        }
        return name;
    }
}
