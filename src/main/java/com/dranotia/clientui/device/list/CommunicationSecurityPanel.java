/*
 * Lets the user choose a server-to-device security level on a four-step vertical slider, change
 * the communication password, and toggle SSL for server-to-client traffic. initialize reads the
 * current policy and the stored SSL setting through the conduit and moves the widgets to match.
 * Slider changes and checkbox clicks only set flags and raise EVENT_DIRTY; synchronize later
 * writes the policy and the SSL setting and reports the result to the SynchronizationListener. The
 * password change is separate: the button opens a PasswordPanel dialog, and dialogAboutToClose
 * sends the new password straight to the password manager.
 */
package com.dranotia.clientui.device.list;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.CustomJSlider;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.HiddenStringElem;
import core.ListElem;
import core.NoSuchElementException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/* This panel is to set the level of server to device
 * communication security
 */
public class CommunicationSecurityPanel extends MVPanel implements ChangeListener, MVDialogListener {

    private static final long serialVersionUID = -3669100177314984499L;

    /** Various Security Levels*/
    public static final int STATE_OFF = 1;

    /**
     * The four levels are the consecutive integers 1 to 4, so they double as slider positions,
     * with OFF at the bottom and HIGH at the top.
     */
    public static final int STATE_LOW = 2;

    public static final int STATE_MEDIUM = 3;

    public static final int STATE_HIGH = 4;

    /** default setting */
    public static final int STATE_DEFAULT = STATE_MEDIUM;

    /** Password Manager for Communication Password */
    public static final String PASSWORD_MANAGER = "securityPasswordManager";

    /** The JTextArea that displays communication information  */
    protected JTextArea _area = new JTextArea();

    /** The dialog used to display the password panel */
    protected MVDialog _dialog;

    /** The check for using SSL */
    protected MVPCheckBox _checkBox;

    /** The password panel */
    protected VisualProxy _passwordProxy;

    /** The slider bar */
    protected CustomJSlider _securityLevel = new CustomJSlider(JSlider.VERTICAL, STATE_OFF, STATE_HIGH, STATE_DEFAULT);

    /** Private fields */
    private boolean _existingPwd;

    /**
     * Set by any slider change, including the one made while loading; cleared by synchronize after
     * the policy write succeeds.
     */
    private boolean _dirtyFlag;

    /**
     * Set by a click on the SSL checkbox. synchronize writes the SSL setting only while this is
     * set, and clears it whether or not the write worked.
     */
    private boolean _sslFlag;

    /**
     * The listener table handed to the password dialog; shutDown must pass this same instance to
     * remove it.
     */
    private Hashtable<String, Serializable> _hashListener;

    /**
     * Policy name as read from securityPolicyManager; stays null if that read failed, which leaves
     * the slider at the default.
     */
    private String _existingPolicy;

    /**
     * String returned by the GetPersistentData rule, used as the target object of the getData and
     * putData calls for the SSL setting.
     */
    private String _globalData;

    /**
     * False until initialize has finished, so the slider move made while loading does not raise
     * EVENT_DIRTY.
     */
    private boolean isInitialize = false;

    public CommunicationSecurityPanel(OutputConduit conduit) {
        super(conduit);
        // The widgets exist from construction, but the slider stays disabled until initialize has
        // loaded the current values.
        buildGUI();
    }

    @Override
    public void initialize() {
        // The inner try handles only a missing SSL entry; a RuleException or MethodException from
        // any of the three calls skips the remaining reads and keeps the built defaults.
        try {
            _globalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            _existingPolicy = _conduit.callMethod("securityPolicyManager", "getCurrentPolicy").stringValue();

            try {
                // The SSL flag is looked up under the key path MarkVision, EnableSSLConnection; if
                // it is absent the checkbox stays unchecked.
                boolean sslSetting = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("EnableSSLConnection")).booleanValue();
                _checkBox.setSelected(sslSetting);
            } catch (NoSuchElementException nse) {
                // Do Nothing. Use the default unchecked SSL check box.
            }
        } catch (RuleException re) {
            // Do Nothing. Use the default security levels.
        } catch (MethodException me) {
            // Do Nothing. Use the default security levels.
        }

        // The stored name is upper-cased before matching, so "Medium" becomes "MEDIUM" and maps to
        // 3; an unknown name maps to STATE_OFF.
        if (_existingPolicy != null)
            _securityLevel.setValue(getValue(_existingPolicy.toUpperCase()));
        // The slider is enabled even when the reads failed, so the user can still choose a level.
        _securityLevel.setEnabled(true);
        // Set only after the slider has been moved to the stored level, so that move marks the
        // panel internally dirty but raises no dirty event.
        isInitialize = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent event) {

        // Set on every change, so synchronize rewrites the policy even if the slider ends up back
        // at the level it had.
        _dirtyFlag = true;

        // The description text follows the slider value; each label key matches one level.
        switch (_securityLevel.getValue()) {
            case STATE_OFF:
                _area.setText(_labels.getString("List.SecurityLevel.Off"));
                _area.repaint();
                break;
            case STATE_LOW:
                _area.setText(_labels.getString("List.SecurityLevel.Low"));
                _area.repaint();
                break;
            case STATE_MEDIUM:
                _area.setText(_labels.getString("List.SecurityLevel.Medium"));
                _area.repaint();
                break;
            case STATE_HIGH:
                _area.setText(_labels.getString("List.SecurityLevel.High"));
                _area.repaint();
                break;
        }

        // Before initialize finishes, the panel is not reported dirty to its listeners.
        if (isInitialize)
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.MVDialogListener#dialogAboutToClose(com.dranotia.clientui.MVDialog,
     *      java.lang.String)
     */
    public Vector dialogAboutToClose(MVDialog dialog, String param) {

        Vector vec = null;

        // The proxy returned by requestVisualProxy must be a PasswordPanel, or these casts throw.
        String currentPwd = ((PasswordPanel) _passwordProxy).getOldPassword();
        String newPwd = ((PasswordPanel) _passwordProxy).getPassword();

        // A new password of 1 to 7 characters is rejected before any call, e.g. "abc" (length 3)
        // only shows ShortPasswordLength; an empty one is allowed and sent.
        if (newPwd.length() < 8 && newPwd.length() > 0) {
            eventOccurred(this, new String(_labels.getString("ShortPasswordLength")), MVEventListener.EVENT_ERRORMESSAGE);
            return vec;
        }

        try {
            // Both the current and the new password are sent wrapped in HiddenStringElem in one
            // setPassword call; success or failure is only reported as a status or error message.
            _conduit.callMethod(PASSWORD_MANAGER, "setPassword", new ListElem().add(new HiddenStringElem(currentPwd)).add(new HiddenStringElem(newPwd)));

            eventOccurred(this, new String(_labels.getString("PasswordChanged")), MVEventListener.EVENT_STATUSMESSAGE);
        } catch (MethodException me) {
            eventOccurred(this, new String(_labels.getString("ErrorChangingPassword")), MVEventListener.EVENT_ERRORMESSAGE);
        }

        // vec is never assigned, so this method returns null in every path.
        return vec;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.MVDialogListener#dialogClosing(com.dranotia.clientui.MVDialog,
     *      java.lang.String)
     */
    public void dialogClosing(MVDialog dialog, String param) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.MVDialogListener#dialogOpening(com.dranotia.clientui.MVDialog)
     */
    public void dialogOpening(MVDialog dialog) {

    }

    @Override
    public void shutDown() {
        // The dialog exists only after the user confirmed a password change at least once.
        if (_dialog != null) {
            _dialog.removeMVDialogListener(_hashListener);
        }
    }

    @Override
    public void synchronize(SynchronizationListener sl) {
        // The policy is written only after a slider change. A failed write leaves the flag set,
        // so it is retried on the next synchronize.
        if (_dirtyFlag) {
            // The switch maps the slider value to the policy name sent to setPolicy, e.g. value 2
            // gives "Low".
            String policy = "";
            switch (_securityLevel.getValue()) {
                case STATE_OFF:
                    policy = new String("Off");
                    break;
                case STATE_LOW:
                    policy = new String("Low");
                    break;
                case STATE_MEDIUM:
                    policy = new String("Medium");
                    break;
                case STATE_HIGH:
                    policy = new String("High");
                    break;
            }

            if (policy.length() > 0) {
                try {
                    _conduit.callMethod("securityPolicyManager", "setPolicy", new ListElem().add(policy));
                    _dirtyFlag = false;
                } catch (MethodException e) {
                    // Keep the flag set so the write is retried.
                    eventOccurred(this, new String(_labels.getString("ErrorApplyingSettingsChanges")), MVEventListener.EVENT_ERRORMESSAGE);
                }
            } else {
                // An empty policy means no level matched, so there is nothing to write and the
                // flag is cleared.
                _dirtyFlag = false;
            }
        }

        // The checkbox state is written back under the same key path initialize reads it from.
        if (_sslFlag) {
            try {
                _conduit.callMethod(_globalData, "putData", new ListElem().add("MarkVision").add("EnableSSLConnection").add(_checkBox.isSelected()));
            } catch (NoSuchElementException nse) {
                // Do nothing.
            } catch (MethodException me) {
                // Do nothing.
            }
            // A failed SSL write is not retried and does not affect the result reported below.
            _sslFlag = false;
        }
        // The flag is still set only when the policy write failed.
        if (_dirtyFlag)
            sl.synchronizationFailed(this);
        else
            sl.synchronizationSucceeded(this);
    }

    /**
     * Builds two titled groups: the slider beside a description and password button, and below
     * them the SSL checkbox.
     */
    protected void buildGUI() {

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        /* set background to Light Gray */
        setBackground(Color.LIGHT_GRAY);

        /* constraints for the groups on the panel */
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);

        /* Create a JPanel to care for the group */
        JPanel group1 = new JPanel(new GridBagLayout());
        group1.setBackground(Color.LIGHT_GRAY);

        /* Add titled border to group */
        group1.setBorder(BorderFactory.createTitledBorder(_labels.getString("ServerToDeviceSecurity")));

        group1.setLayout(new GridBagLayout());
        GridBagConstraints gbc_group1 = new GridBagConstraints();

        gbc_group1.anchor = GridBagConstraints.NORTHWEST;
        gbc_group1.gridx = 0;
        gbc_group1.gridy = 0;
        gbc_group1.insets = new Insets(5, 5, 5, 5);

        /* Setting stuff for slider */
        _securityLevel.putClientProperty("lastValue", new Integer(STATE_DEFAULT));
        _securityLevel.addChangeListener(this);
        // Disabled until initialize has read the current policy.
        _securityLevel.setEnabled(false);
        _securityLevel.setPaintLabels(true);
        _securityLevel.setPaintTrack(true);
        _securityLevel.setSnapToTicks(true);
        _securityLevel.setPaintTicks(true);
        _securityLevel.setMajorTickSpacing(1);
        _securityLevel.setBackground(getBackground());

        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("SecurityLevel", false, _securityLevel);

        /* add labels to slider */
        MVPLabel lblHighest = new MVPLabel("SecurityLevel.High");
        MVPLabel lblMedium = new MVPLabel("SecurityLevel.Medium");
        MVPLabel lblLowest = new MVPLabel("SecurityLevel.Low");
        MVPLabel lblOff = new MVPLabel("SecurityLevel.Off");

        // Bindings use WHEN_IN_FOCUSED_WINDOW, so Alt plus a level label's mnemonic moves the
        // slider from anywhere in the window, not just when the slider has focus.
        InputMap sliderMap = _securityLevel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        sliderMap.put(KeyStroke.getKeyStroke(lblHighest.getDisplayedMnemonic(), InputEvent.ALT_MASK), "highKey");
        sliderMap.put(KeyStroke.getKeyStroke(lblMedium.getDisplayedMnemonic(), InputEvent.ALT_MASK), "mediumKey");
        sliderMap.put(KeyStroke.getKeyStroke(lblLowest.getDisplayedMnemonic(), InputEvent.ALT_MASK), "lowKey");
        sliderMap.put(KeyStroke.getKeyStroke(lblOff.getDisplayedMnemonic(), InputEvent.ALT_MASK), "offKey");

        ActionMap sliderActions = _securityLevel.getActionMap();
        // Each action sets the slider to one level, which goes through stateChanged like a mouse
        // move.
        sliderActions.put("highKey", new AbstractAction("highKey") {
            private static final long serialVersionUID = 6091198800469185688L;

            public void actionPerformed(ActionEvent e) {
                _securityLevel.setValue(STATE_HIGH);
            }
        });

        sliderActions.put("mediumKey", new AbstractAction("mediumKey") {
            private static final long serialVersionUID = 5344469658386980189L;

            public void actionPerformed(ActionEvent e) {
                _securityLevel.setValue(STATE_MEDIUM);
            }
        });

        sliderActions.put("lowKey", new AbstractAction("lowKey") {
            private static final long serialVersionUID = -5280376910850637310L;

            public void actionPerformed(ActionEvent e) {
                _securityLevel.setValue(STATE_LOW);
            }
        });

        sliderActions.put("offKey", new AbstractAction("offKey") {
            private static final long serialVersionUID = 4519130072062331099L;

            public void actionPerformed(ActionEvent e) {
                _securityLevel.setValue(STATE_OFF);
            }
        });

        sliderActions.put("detailKey", new AbstractAction("detailKey") {
            private static final long serialVersionUID = 7937847102752511120L;

            public void actionPerformed(ActionEvent e) {
                _securityLevel.setValue(STATE_MEDIUM);
            }
        });

        // Keys are the level values 1 to 4, placing each label at its tick.
        Hashtable labelTable = new Hashtable(5);
        labelTable.put(new Integer(STATE_HIGH), lblHighest);
        labelTable.put(new Integer(STATE_MEDIUM), lblMedium);
        labelTable.put(new Integer(STATE_LOW), lblLowest);
        labelTable.put(new Integer(STATE_OFF), lblOff);
        _securityLevel.setLabelTable(labelTable);

        final Dimension d = _securityLevel.getPreferredSize();
        _securityLevel.setPreferredSize(new Dimension(d.width, d.height / 2));

        gbc_group1.gridwidth = 1;
        gbc_group1.gridheight = 4;
        gbc_group1.weightx = 0.5;
        gbc_group1.weighty = 1.0;
        gbc_group1.fill = GridBagConstraints.VERTICAL;
        // The fixed 125 by 120 size replaces the halved preferred size set above.
        _securityLevel.setPreferredSize(new Dimension(125, 120));
        _securityLevel.setMinimumSize(new Dimension(125, 120));
        group1.add(_securityLevel, gbc_group1);

        /* Create a JPanel to care for the group */
        JPanel sub_group1 = new JPanel(new GridBagLayout());
        sub_group1.setBackground(Color.LIGHT_GRAY);

        GridBagConstraints gbcsub = new GridBagConstraints();
        gbcsub.anchor = GridBagConstraints.NORTHWEST;
        gbcsub.gridx = 0;
        gbcsub.gridy = 0;
        gbcsub.insets = new Insets(5, 4, 4, 5);

        _area.setEditable(false);
        _area.setColumns(30);
        _area.setFocusable(false);
        _area.setLineWrap(true);
        _area.setWrapStyleWord(true);
        // The description uses a font one point smaller than the text area's default.
        _area.setFont(FontFactory.getInstance().getFont("", Font.PLAIN, _area.getFont().getSize() - 1));
        // Matches STATE_DEFAULT, because building the slider at that value fires no change event
        // to set the text.
        _area.setText(_labels.getString("List.SecurityLevel.Medium"));
        _area.setBackground(Color.LIGHT_GRAY);

        gbcsub.gridwidth = 3;
        gbcsub.gridheight = 2;
        gbcsub.weightx = 2.0;
        gbcsub.weighty = 1.0;
        gbcsub.fill = GridBagConstraints.HORIZONTAL;
        sub_group1.add(_area, gbcsub);

        MVPButton btnChangePwd = new MVPButton("CommunicationPassword");
        btnChangePwd.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                changeCommPwd();

            }

        });

        gbcsub.gridy += 2;
        gbcsub.gridwidth = 1;
        gbcsub.gridheight = 1;
        gbcsub.weightx = 0.0;
        gbcsub.weighty = 0.0;
        gbcsub.anchor = GridBagConstraints.SOUTHEAST;
        sub_group1.add(btnChangePwd, gbcsub);

        gbc_group1.gridx += 2;
        gbc_group1.gridwidth = 4;
        gbc_group1.gridheight = 2;
        gbc_group1.weightx = 2.0;
        gbc_group1.weighty = 1.0;

        group1.add(sub_group1, gbc_group1);
        gbc.gridwidth = 3;
        gbc.gridheight = 2;
        gbc.weightx = 2.0;
        gbc.weighty = 2.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(group1, gbc);

        /* Create group for Server To Client Communication */
        JPanel group2 = new JPanel(new FlowLayout());
        group2.setBackground(Color.LIGHT_GRAY);

        /* Add titled border to group */
        group2.setBorder(BorderFactory.createTitledBorder(_labels.getString("ServerToClientSecurity")));
        // Created here, so initialize must run after buildGUI to set its state.
        _checkBox = new MVPCheckBox("UseSSLForServerClientCommunications");

        _checkBox.setBackground(Color.LIGHT_GRAY);

        _checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Only the flag is set here; the value is read from the checkbox when synchronize
                // runs.
                _sslFlag = true;
                eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
            }
        });

        group2.add(_checkBox);

        gbc.gridy += 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        add(group2, gbc);

        /* Set the panel size */
        setPreferredSize(new Dimension(460, 320));
        setMinimumSize(new Dimension(460, 320));

        repaint();
    }

    /* Change Communication Password */
    private void changeCommPwd() {
        try {
            // Decides whether the password dialog asks for the old password; if the call fails,
            // the value from the previous call, or false, is used.
            _existingPwd = _conduit.callMethod(PASSWORD_MANAGER, "isPasswordSet").booleanValue();
        } catch (MethodException me) {
            System.out.println(" Method Excpetion : " + me.getMessage());
        }

        // The password dialog opens only if the user answers Yes to the warning.
        if (JOptionPane.showConfirmDialog(this, _labels.getString("CommunicationPasswordChangeWarning") + "\n" + _labels.getString("AreYouSureYouWantToContinue") + " ?", _labels.getString("ServerCommunicationPasswordWarning"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

            HashMap<String, Serializable> passwordProxyTree = new HashMap<String, Serializable>();

            // The pwdparam entry tells the PasswordPanel proxy whether to ask for the old password
            // or only a new one.
            if (_existingPwd) {
                passwordProxyTree.remove("pwdparam");
                passwordProxyTree.put("pwdparam", "oldpassword");
            } else {
                passwordProxyTree.remove("pwdparam");
                passwordProxyTree.put("pwdparam", "newpassword");
            }

            String OS = System.getProperty("os.name", "").toLowerCase();
            _passwordProxy = _conduit.requestVisualProxy("clientui.device.list.PasswordPanel", passwordProxyTree);

            // Solaris and SunOS get a fixed 500 by 250 dialog; other systems get a 400 by 250 one.
            if (!OS.startsWith("solaris") && !OS.startsWith("sunos")) {
                _dialog = new MVDialog(this, _conduit, _passwordProxy, MVDialog.TYPE_OKCANCEL, false, null, new Dimension(400, 250));
            } else {
                _dialog = new MVDialog(this, _conduit, _passwordProxy, MVDialog.TYPE_OKCANCEL, false, null, new Dimension(500, 250));
                _dialog.setPreferredSize(new Dimension(500, 250));
                _dialog.setMaximumSize(new Dimension(500, 250));
                _dialog.setMinimumSize(new Dimension(500, 250));
            }
            _dialog.registerForEvent(MVEventListener.EVENT_DIRTY, this);
            _dialog.registerForEvent(MVEventListener.EVENT_CLEAN, this);
            // The table carries this panel under "Object" with an empty "param", and is kept in a
            // field so shutDown can remove the same instance.
            _hashListener = new Hashtable<String, Serializable>(2);
            _hashListener.put("Object", this);
            _hashListener.put("param", "");
            _dialog.addMVDialogListener(_hashListener);
            _dialog.show();
        }
    }

    /**
     * Expects an upper-case name; for example "LOW" returns 2.
     */
    private int getValue(String level) {
        if (level.equals("HIGH"))
            return STATE_HIGH;

        if (level.equals("MEDIUM"))
            return STATE_MEDIUM;

        if (level.equals("LOW"))
            return STATE_LOW;

        // Any name other than HIGH, MEDIUM or LOW, including "OFF", gives STATE_OFF.
        return STATE_OFF;
    }
}
