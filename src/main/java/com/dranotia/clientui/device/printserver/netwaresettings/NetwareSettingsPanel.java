/*
 * Shows and edits the NetWare settings of one print-server target, or of several targets joined by
 * ";", after checking that every target is authenticated and authorized. The constructor runs both
 * checks. It then shows one of three things: an error label, a password prompt (onOk), or the
 * settings page built by enableSettingPage. Each settings row comes from getProxy, whose adapter
 * serves reads from the fetched `_map` and collects writes into `_netwareMap` and `_ipxValue`.
 * synchronize later sends those collected edits to each target. refresh rebuilds the page, and
 * onReset calls resetNetwareProtocol on every target, counting replies in `_outstandingCalls`.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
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
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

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
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for the NetWare settings. It listens to its own proxies (dirty events), to the mode combo,
 * to the password field, to the local conduit's data and set replies, and to reset method replies.
 */
public class NetwareSettingsPanel extends MVPanel implements MethodListener, ItemListener, DataListener,
        DocumentListener, SetDataListener {

    private static final long serialVersionUID = 6585475946019688531L;

    /**
     * Settings tree fetched for a single target. The getProxy adapter walks it to answer reads. It
     * stays null when `_target` holds several devices, so every read then goes to the real
     * conduit.
     */
    MapElem _map;

    /**
     * Pending edits, keyed by their path below configuration.netwareSettings and built with
     * addElement. synchronize sends the whole map to every target. Only refresh replaces it with
     * an empty map.
     */
    MapElem _netwareMap = new MapElem();

    /**
     * Holds the keys PSERVER and RPRINTER. A change rebuilds the mode-specific rows and records
     * printMode in `_netwareMap`.
     */
    MVPComboBox _modeCombo;

    MVPButton _advancedButton;

    /**
     * Grid inside the scroll pane. Row 0 holds the basic rows, row 1 the mode rows, row 2 the
     * Advanced button, and rows 3 and up the advanced panels.
     */
    JPanel _proxyPanel;

    /**
     * Device paths separated by ";". Whether it contains ";" decides, throughout the class,
     * between single-device and multi-device layouts.
     */
    String _target;

    JPanel _basicPanel;

    JPanel _modeSpecificPanel;

    JPanel _psPanel, _advancedPSNetwarePanel, _advancedNetwarePanel, _modePanel, _advanceButtonPanel, _fspsPanel,
            _basicPSPanel;

    /**
     * The first two flags mark the PSERVER and RPRINTER subpanels as built, so later mode switches
     * reuse them. The next two mark the advanced panels as built. `_advanceButtonEnabled` lets
     * multi-device mode enable the Advanced button only once. `_ipxChanged` says `_ipxValue` must
     * be sent.
     */
    boolean _fileserverProxy, _printserverProxy, _advancedFlag, _advancedPSFlag, _advanceButtonEnabled, _ipxChanged;

    /**
     * Shared border: a 10-pixel outer gap, a grey line, then inner padding of 10, 10, 5 and 10
     * pixels.
     */
    CompoundBorder _compBorder;

    /**
     * Every proxy made by getProxy since the last createBasicPanels. setEnabled and synchronize
     * walk this list, so it must exist before either runs.
     */
    Vector _proxies;

    boolean _dirty = false;

    MVPButton _applyButton;

    MVPButton _undoButton;

    /**
     * Reset replies still pending. onReset sets it to the target count, and each method callback
     * decrements it. The callback that brings it to zero re-enables the panel.
     */
    int _outstandingCalls;

    /**
     * Maps each target path to its device name for the reset status messages. Each entry is
     * removed when that target's reply arrives.
     */
    HashMap _deviceNames = new HashMap<>(20);

    /**
     * Value of any set key outside the netwareSettings subtree. synchronize writes it to
     * ipx.enabled on every target.
     */
    String _ipxValue;

    MVPButton _resetButton;

    /**
     * Adapters authorized for this session. dataUpdate replaces it with the local conduit's copy,
     * and onOk adds an adapter to it. It holds adapter path to device name.
     */
    Hashtable _localConduitDeviceList = new Hashtable<>();

    private LocalConduit _localConduit = LocalConduit.getInstance();

    VisualProxy _devicePasswordPage;

    /**
     * Device password entry used by the single-device prompt. Its document events drive the Ok
     * button.
     */
    private JPasswordField _oldPassword = new JPasswordField(17);

    private MVPButton _okButton;

    /**
     * Current device password, read by initialize from the setting manager. onOk compares the
     * upper-cased entry against it.
     */
    private String _passwordString;

    /**
     * True only when `_target` names exactly one device. It selects the password prompt and lets
     * initialize fetch the password.
     */
    private boolean _setFlag;

    /**
     * Cleared in the constructor when any target fails checkTargetAuthorizedState.
     */
    private boolean _authorizedFlag;

    protected boolean flag = false;

    boolean _authenticationFlag = true;

    /**
     * Set only by onOk. enableSettingPage adds the Undo and Apply buttons only while this is true.
     */
    private boolean _statusFlag = false;

    private Hashtable _params;

    /**
     * Adapter resolved by initialize, either the target itself or the last connected device's
     * name. onOk records it as authorized.
     */
    private String _adapterName = new String();

    /** Creates new NetwareSettingsPanel */
    public NetwareSettingsPanel(OutputConduit conduit, Hashtable params) {
        super(conduit);

        // The params must hold "Target". The constructor calls toString on it, so a missing entry
        // throws.
        _target = params.get("Target").toString();
        setLayout(new BorderLayout());
        int count = 0;
        this._setFlag = true;
        this._authorizedFlag = true;

        // First pass over the targets: any one that is not authorized clears `_authorizedFlag`,
        // and the loop stops there.
        StringTokenizer st1 = new StringTokenizer(_target, ";");
        while (st1.hasMoreTokens()) {
            if (!checkTargetAuthorizedState(st1.nextToken())) {
                this._authorizedFlag = false;
                break;
            }
        }

        // Second pass counts the targets. It stops on the second one, so "a;b;c" clears `_setFlag`
        // once the count reaches 2.
        StringTokenizer st = new StringTokenizer(_target, ";");
        while (st.hasMoreTokens()) {
            count++;
            st.nextToken();

            if (count > 1) {
                this._setFlag = false;
                break;
            }
        }
        // Third pass stops at the first unauthenticated target. `_authenticationFlag` therefore
        // ends false if any target failed, and true otherwise.
        st = new StringTokenizer(_target, ";");
        while (st.hasMoreTokens()) {

            _authenticationFlag = checkTargetAuthenticationState(st.nextToken());
            if (!_authenticationFlag) {
                break;
            }

        }

        // The outcome depends on the flags. Any unauthenticated target shows a message. A single
        // unauthorized device shows the password prompt. Several devices with any unauthorized one
        // show a message. Otherwise the settings page is built at once.
        if (_authenticationFlag) {
            if (_setFlag == true && _authorizedFlag == false) {

                JPanel dpPanel = new JPanel(new GridBagLayout());
                dpPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dpPanel.setBackground(Color.white);

                GridBagConstraints gridCons = new GridBagConstraints();
                gridCons.anchor = GridBagConstraints.NORTHWEST;
                gridCons.gridx = 0;
                gridCons.gridy = 0;
                gridCons.weightx = 1;
                gridCons.weighty = 1;
                gridCons.gridwidth = 3;
                dpPanel.add(new MVPLabel("UnauthorizeddeviceSingle"), gridCons);
                JPanel dp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
                dp1.setBackground(Color.white);
                dp1.add(new MVPLabel("DevicePasswordLabel"));
                // Typing in the field toggles the Ok button through changedUpdate.
                this._oldPassword.getDocument().addDocumentListener(this);
                dp1.add(this._oldPassword);
                gridCons.gridx = 0;
                gridCons.gridy++;
                gridCons.gridy++;
                gridCons.gridwidth = 1;
                dpPanel.add(dp1, gridCons);
                this.add(dpPanel, BorderLayout.NORTH);

                JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
                okPanel.setBackground(Color.white);
                _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
                // Ok stays disabled until the field holds at least one character.
                _okButton.setEnabled(false);
                _okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {

                        onOk();
                    }
                });
                okPanel.add(_okButton);
                this.add(okPanel, BorderLayout.CENTER);

                // Focus is requested after the new components are laid out on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        revalidate();
                        repaint();
                        NetwareSettingsPanel.this._oldPassword.requestFocus();
                    }
                });
            } else if (_setFlag == false && _authorizedFlag == false) {

                JPanel dpPanel = new JPanel(new GridBagLayout());
                dpPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dpPanel.setBackground(Color.white);

                GridBagConstraints gridCons = new GridBagConstraints();
                gridCons.anchor = GridBagConstraints.NORTHWEST;
                gridCons.gridx = 0;
                gridCons.gridy = 0;
                gridCons.weightx = 1;
                gridCons.weighty = 1;
                dpPanel.add(new MVPLabel("Oneormoreunauthorizeddevices"), gridCons);
                this.add(dpPanel, BorderLayout.NORTH);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        revalidate();
                        repaint();
                    }
                });
            } else {
                // Every target passed both checks, so the settings page opens without a password
                // prompt.
                flag = true;
                enableSettingPage();
            }
        } else {
            JPanel dpPanel = new JPanel(new GridBagLayout());
            dpPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            dpPanel.setBackground(Color.white);

            GridBagConstraints gridCons = new GridBagConstraints();
            gridCons.anchor = GridBagConstraints.NORTHWEST;
            gridCons.gridx = 0;
            gridCons.gridy = 0;
            gridCons.weightx = 1;
            gridCons.weighty = 1;
            dpPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gridCons);
            this.add(dpPanel, BorderLayout.NORTH);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    revalidate();
                    repaint();
                }
            });
        }

    }

    /**
     * Interface method. Callback method for failed data request.
     */
    public void dataRequestFailed(GetDataException gde) {
    }

    /**
     * Interface method. Callback method for data update.
     */
    public void dataUpdate(Hashtable ht) {
        // Expects the key to be present. When the map has an AuthorizedDeviceList child, its
        // Hashtable value replaces the session's authorized list.
        MapElem adapMapElem = (MapElem) ht.get("SessionBased.AuthorizedDeviceList");
        if (adapMapElem.hasChild("AuthorizedDeviceList")) {
            _localConduitDeviceList = (Hashtable) adapMapElem.getChild("AuthorizedDeviceList").objectValue();
        }
    }

    /**
     * Interface method. Callback method for successful data set.
     */
    public void setDataSucceeded(Vector v) {
        // A successful store of the authorized list is broadcast as a local "modifiedLocalEntry"
        // event.
        _localConduit.notifyLocalEvent("modifiedLocalEntry");
    }

    /**
     * Interface method. Callback method for failed data set.
     */
    public void setDataFailed(SetDataException sde) {
        // EMPTY
    }

    /**
     * Returns true for an empty target or a prtSnmp device without asking the device. Otherwise it
     * resolves the adapter and returns that adapter's getDeviceAuthenticationState. Any failure in
     * the lookup leaves the result false.
     */
    boolean checkTargetAuthenticationState(Object target) {

        boolean result = false;

        String adapter = new String();
        String deviceTarget = (String) target;
        Vector propList = new Vector(1, 1);

        // Asks the local conduit for the session's authorized list, which arrives through
        // dataUpdate.
        propList.addElement("SessionBased.AuthorizedDeviceList");
        _localConduit.getData(propList, this);

        if (deviceTarget == null || deviceTarget.equals("")) {
            return true;
        }

        // Skips a fixed 22-character prefix of the target path, so the target must be at least
        // that long. The rest is tested for the prt prefixes.
        String printServerId = deviceTarget.substring(22);

        if (printServerId.startsWith("prtSnmp")) {
            return true;
        } else if (printServerId.startsWith("prt")) {
            // For a prt device, the adapter is the name of the last MapElem in connectedDevices.
            // If the lookup fails, adapter stays empty and the state query below fails too.
            try {
                ElementIterator devItr = _conduit.getData(deviceTarget + ".connectedDevices").iterator();
                while (devItr.hasNext()) {
                    Element elm = devItr.next();
                    if (elm instanceof MapElem == true) {
                        adapter = elm.getChild("name").stringValue();
                    }
                }
            } catch (Exception e) {
                // empty
            }

        } else {
            // Any other target is taken as the adapter itself.
            adapter = (String) target;
        }
        try {
            // A failed query or a cast error is swallowed, so the target counts as
            // unauthenticated.
            BooleanElem me = (BooleanElem) _conduit.getData(adapter + ".getDeviceAuthenticationState");
            if (me.booleanValue()) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception esdme) {
            // empty
        }

        return result;

    }

    /**
     * Resolves the adapter the same way as checkTargetAuthenticationState. The target counts as
     * authorized if the device reports getAdapterAuthorizedState true or the session list already
     * holds the adapter. A failed query leaves the result false, even when the session list holds
     * the adapter.
     */
    boolean checkTargetAuthorizedState(Object target) {

        boolean result = false;

        String adapter = new String();
        String deviceTarget = (String) target;
        Vector propList = new Vector(1, 1);

        propList.addElement("SessionBased.AuthorizedDeviceList");
        _localConduit.getData(propList, this);

        if (deviceTarget == null || deviceTarget.equals("")) {
            return true;
        }

        String printServerId = deviceTarget.substring(22);

        if (printServerId.startsWith("prtSnmp")) {
            return true;
        } else if (printServerId.startsWith("prt")) {
            try {
                ElementIterator devItr = _conduit.getData(deviceTarget + ".connectedDevices").iterator();
                while (devItr.hasNext()) {
                    Element elm = devItr.next();
                    if (elm instanceof MapElem == true) {
                        adapter = elm.getChild("name").stringValue();
                    }
                }
            } catch (Exception e) {
                // empty
            }

        } else {
            adapter = (String) target;
        }
        try {
            boolean stored = ((BooleanElem) _conduit.getData(adapter + ".getAdapterAuthorizedState")).booleanValue();
            // A password accepted earlier in this session, through onOk, makes the adapter
            // authorized even when the device says otherwise.
            boolean localStored = _localConduitDeviceList.containsKey(adapter);
            if (stored || localStored) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception esdme) {
            // empty
        }

        return result;

    }

    /**
     * Insertions and removals are handled the same way as attribute changes.
     */
    public void insertUpdate(DocumentEvent e) {

        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {

        changedUpdate(e);
    }

    public void changedUpdate(DocumentEvent e) {

        // Deferred to the event thread. Ok is enabled exactly when the password field is
        // non-empty.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                _okButton.setEnabled(_oldPassword.getText().length() > 0);
                repaint();
            }
        });

    }

    /**
     * Checks the entered password and, when it matches, opens the settings page. The upper-cased
     * entry must equal `_passwordString`. If initialize has not yet set `_passwordString`, equals
     * throws, and the catch reports InvalidPassword like a mismatch.
     */
    void onOk() {
        flag = true;
        // Setting `_statusFlag` before enableSettingPage makes that page include the Undo and
        // Apply buttons.
        _statusFlag = true;
        MapElem gMap = new MapElem();

        try {
            if (_passwordString.equals(new String(_oldPassword.getPassword()).toUpperCase())) {
                // The adapter's display name is stored as the value, keyed by the adapter path.
                String id = _conduit.getData(_adapterName + ".getName").stringValue();
                _localConduitDeviceList.put(_adapterName, id);
                // The whole session table is wrapped in a MapElem and written back to the local
                // conduit, whose reply reaches setDataSucceeded.
                gMap.add("AuthorizedDeviceList", _localConduitDeviceList);
                Hashtable ht = new Hashtable(1);
                ht.put("SessionBased.AuthorizedDeviceList", gMap);
                _localConduit.setData(ht, this);

                // The field and the Ok button are cleared so the prompt cannot be submitted again.
                _oldPassword.setText("");
                _okButton.setEnabled(false);
                eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);
                enableSettingPage();
            } else {
                eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);

            }
        } catch (Exception e) {
            eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);
        }

    }

    /**
     * Replaces everything in the panel with the settings page. For a single target it fetches the
     * netwareSettings tree and builds rows from it. For several targets it builds every row, and
     * the rows read through the conduit. The scroll pane is added later on the event thread, so
     * callers must not expect it to be present when this returns.
     */
    void enableSettingPage() {

        // Removes the password prompt or any earlier page. refresh also relies on this before
        // rebuilding.
        removeAll();

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                revalidate();
                repaint();
            }

        });

        this.flag = true;

        // One right-aligned panel carries Undo, Apply and Reset. Adding it to SOUTH again just
        // keeps the same panel there.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (_statusFlag) {

            _undoButton = new MVPButton("Undo");
            _undoButton.setEnabled(false);
            _undoButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    onUndo();
                }
            });
            panel.add(_undoButton);
            this.add(panel, BorderLayout.SOUTH);

            _applyButton = new MVPButton("Apply");
            _applyButton.setEnabled(false);
            _applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    onApply();
                }
            });

            panel.add(_applyButton);
            this.add(panel, BorderLayout.SOUTH);

        }

        // Reset stays disabled until the deferred task below has installed the scroll pane.
        _resetButton = new MVPButton("ResetNetwareProtocol");
        _resetButton.setEnabled(false);
        _resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                onReset();
            }
        });
        panel.add(_resetButton);
        this.add(panel, BorderLayout.SOUTH);

        // Several targets get a bold banner at the top explaining the multi-device mode.
        if (_target.indexOf(";") != -1) {
            JPanel _basicSettingPanel = new JPanel();
            _basicSettingPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            MVPLabel _basicSettingLabel = new MVPLabel("MultipleDeviceBlurb");
            Font f = _basicSettingLabel.getFont();
            _basicSettingLabel.setFont(FontFactory.getInstance().deriveFont(f, Font.BOLD));
            _basicSettingPanel.add(_basicSettingLabel);
            this.add(_basicSettingPanel, BorderLayout.NORTH);
        }

        try {

            _proxyPanel = new JPanel();
            _proxyPanel.setLayout(new GridBagLayout());
            _proxyPanel.setBackground(Color.white);

            // The model holds the mode keys. LabelRenderer shows their localized text, so
            // getSelectedItem still returns "PSERVER" or "RPRINTER".
            _modeCombo = new MVPComboBox(new SortedComboBoxModel());
            _modeCombo.setRenderer(new LabelRenderer());
            _modeCombo.addItemListener(this);

            SortedComboBoxModel comboModel = (SortedComboBoxModel) _modeCombo.getModel();
            comboModel.addItem("PSERVER");
            comboModel.addItem("RPRINTER");

            MVPLabel modeLabel = new MVPLabel("PrintMode");
            GridBagConstraints gbc;

            _modePanel = new JPanel();
            _modePanel.setLayout(new GridBagLayout());
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            _modePanel.setBackground(Color.white);

            _modePanel.add(modeLabel, gbc);

            gbc.gridx++;
            _modePanel.add(Box.createHorizontalStrut(20), gbc);

            gbc.weightx = 1;
            gbc.gridx++;
            _modePanel.add(_modeCombo, gbc);

            _compBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory
                    .createEmptyBorder(10, 10, 10, 10), BorderFactory.createLineBorder(Color.gray)), BorderFactory
                    .createEmptyBorder(10, 10, 5, 10));

            _basicPanel = new JPanel();
            _basicPanel.setLayout(new BoxLayout(_basicPanel, BoxLayout.Y_AXIS));
            _basicPanel.setBorder(_compBorder);
            _basicPanel.setBackground(Color.white);

            _modeSpecificPanel = new JPanel();
            _modeSpecificPanel.setLayout(new BoxLayout(_modeSpecificPanel, BoxLayout.Y_AXIS));
            _modeSpecificPanel.setBorder(_compBorder);
            _modeSpecificPanel.setBackground(Color.white);

            _fspsPanel = new JPanel();
            _fspsPanel.setLayout(new BoxLayout(_fspsPanel, BoxLayout.Y_AXIS));
            _fspsPanel.setBackground(Color.white);

            // In multi-device mode the button starts disabled, and createModeSpecificPanel enables
            // it the first time a mode is chosen.
            _advancedButton = new MVPButton("Advanced");

            _advanceButtonPanel = new JPanel();
            _advanceButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            _advanceButtonPanel.setBackground(Color.white);
            _advanceButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            _advanceButtonPanel.add(_advancedButton);
            if (_target.indexOf(";") != -1) {
                _advancedButton.setEnabled(false);
            }
            // Clicking shows the advanced panels. The button then stays off, because setEnabled
            // keeps it disabled once `_advancedFlag` is set.
            _advancedButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    _advancedButton.setEnabled(false);
                    showAdvancedData();
                }
            });

            // Runs after this method returns. It wraps `_proxyPanel` in the scroll pane and
            // enables Reset.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    _resetButton.setEnabled(true);
                    MyScrollPane mainScroller = new MyScrollPane(_proxyPanel);
                    mainScroller.getVerticalScrollBar().setUnitIncrement(15);
                    NetwareSettingsPanel.this.add(mainScroller, BorderLayout.CENTER);

                    NetwareSettingsPanel.this.revalidate();
                    NetwareSettingsPanel.this.repaint();
                }
            });

            // Only a single target fetches its settings tree up front. With several targets, `map`
            // stays empty and nothing is requested.
            Vector requestList = new Vector(2, 1);
            Hashtable map = new Hashtable();
            if (_target.indexOf(";") == -1) {
                requestList.addElement(_target + ".configuration.netwareSettings");
                map = _conduit.getData(requestList);
            }

            if (_target.indexOf(";") == -1) {
                // If the reply lacks the settings key, no rows are built and the page shows only
                // the buttons.
                if (map.containsKey(_target + ".configuration.netwareSettings")) {
                    _map = (MapElem) map.get(_target + ".configuration.netwareSettings");
                    createBasicPanels();
                }

            } else {
                createBasicPanels();
            }

        }
        // end of try block
        catch (GetDataException gde) {
            // A failed fetch leaves a single "Unknown" label in the grid.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    GridBagConstraints gridCons = new GridBagConstraints();
                    gridCons.anchor = GridBagConstraints.NORTHWEST;
                    gridCons.insets = new Insets(10, 10, 10, 10);
                    gridCons.gridx = 0;
                    gridCons.weightx = 1;
                    gridCons.gridy = 0;
                    gridCons.weighty = 1;
                    _proxyPanel.add(new MVPLabel("Unknown"), gridCons);
                    _proxyPanel.revalidate();
                    _proxyPanel.repaint();
                }
            });
        }
    }

    /**
     * Apply changes
     */
    public void onApply() {

        // Delegates to the inherited no-argument synchronize.
        synchronize();
    }

    /**
     * Revert Changes
     */
    public void onUndo() {

        // refresh discards the pending edits and rebuilds the rows from the device. The clean
        // event then disables Apply and Undo.
        refresh();
        // Reset the state of this panel
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    public boolean eventOccurred(Object data1, Object data2, int event) {
        // Only events the superclass accepts change the button state. The result reports whether
        // the superclass handled the event.
        if (super.eventOccurred(data1, data2, event)) {
            switch (event) {
                case MVEventListener.EVENT_DIRTY:
                    _dirty = true;
                    // Apply is enabled in both branches of the indicator check, so any dirty event
                    // enables it when the button exists.
                    if (isIndicatorLightGreen(data1) == true) {
                        if (_applyButton != null) {
                            _applyButton.setEnabled(true);
                        }
                    } else {
                        if (_applyButton != null) {
                            _applyButton.setEnabled(true);
                        }
                    }
                    if (_undoButton != null) {
                        _undoButton.setEnabled(true);
                    }
                    break;

                case MVEventListener.EVENT_CLEAN:
                    // Clears the dirty state and disables Apply and Undo.
                    _dirty = false;
                    if (_applyButton != null || _undoButton != null) {
                        _applyButton.setEnabled(false);
                        _undoButton.setEnabled(false);
                    }
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the current device password for a single non-prtSnmp target. It first resolves
     * `_adapterName` from connectedDevices, or uses the target itself. It then calls
     * settingManager.GetSettingInfo with a ListElem of two entries. The first is a descriptor:
     * typeName deviceIdList, typeData [adapter], settingType PrintServer. The second is the list
     * [general.password]. Any failure leaves `_passwordString` unchanged.
     */
    public void initialize() {

        if (_setFlag) {
            MapElem nextMapElem = new MapElem();
            ListElem list = new ListElem();
            ListElem typeDataList = new ListElem();
            if (_target.startsWith("deviceFactory.devices.prtSnmp") == false) {
                if (_target.startsWith("deviceFactory.devices.prt") == true) {
                    try {
                        ElementIterator devItr = _conduit.getData(_target + ".connectedDevices").iterator();
                        while (devItr.hasNext()) {
                            Element elm = devItr.next();
                            if (elm instanceof MapElem == true) {
                                this._adapterName = elm.getChild("name").stringValue();
                            }
                        }
                    } catch (Exception e1) {
                        // empty

                    }

                } else {
                    this._adapterName = _target;
                }

                nextMapElem.addChild("typeName", new StringElem("deviceIdList"));
                typeDataList.add(new StringElem(this._adapterName));
                nextMapElem.addChild("typeData", typeDataList);
                nextMapElem.addChild("settingType", new StringElem("PrintServer"));
                list.add(new StringElem("general.password"));

                try {
                    Element el = _conduit.callMethod("settingManager", "GetSettingInfo", (new ListElem()).add(nextMapElem).add(list));

                    // The reply must be a MapElem with a general.password entry carrying a
                    // "current" child. Any other reply is ignored.
                    if (el instanceof MapElem && el.hasChild("general.password")) {

                        MapElem menu = (MapElem) el.getChild("general.password");
                        if (menu.hasChild("current")) {
                            _passwordString = menu.getChild("current").stringValue();
                        }
                    }
                } catch (Exception e) {
                    // empty
                }
            }
        }
    }

    /**
     * Returns false only for an AssignedFileServersPanel whose indicator light is red. The light
     * is taken as the third child of that panel's first child. Every other event source counts as
     * green.
     */
    public boolean isIndicatorLightGreen(Object data1) {
        boolean result = true;

        if (data1 instanceof AssignedFileServersPanel) {
            JPanel fsPanel = (JPanel) ((AssignedFileServersPanel) data1).getComponent(0);
            IndicatorLight led = (IndicatorLight) fsPanel.getComponent(2);
            if (led.getColor() == Color.red) {
                result = false;
            }

        }

        return result;
    }

    /**
     * Swing usually sends a DESELECTED and then a SELECTED event for one change, so this runs
     * twice. Both runs rebuild the rows for the current selection and store the same printMode
     * value.
     */
    public void itemStateChanged(ItemEvent ie) {
        createModeSpecificPanel();
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        addElement(_netwareMap, "printMode", new StringElem(_modeCombo.getSelectedItem().toString()));
    }

    public void methodFailed(final MethodException me) {
        // The count is updated on the calling thread and captured before posting. Only the reply
        // that reaches zero re-enables the panel.
        _outstandingCalls--;
        final boolean enable = _outstandingCalls == 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The message names the device, using the name onReset stored under the target
                // path.
                eventOccurred(NetwareSettingsPanel.this, VisualProxy._labels.getString("ErrorResettingNetwareProtocol") + ": " + _deviceNames.get(me.getObjName()),
                        MVEventListener.EVENT_ERRORMESSAGE);
                _deviceNames.remove(me.getObjName());
                if (enable)
                    setEnabled(true);
            }
        });
    }

    /**
     * Interface method. Callback method for successful method calls.
     */
    public void methodSucceeded(final String targetObj, final String methodName, final ListElem args, final Element result) {
        // Mirrors methodFailed with a success message. The panel is re-enabled once every target
        // has replied.
        _outstandingCalls--;
        final boolean enable = _outstandingCalls == 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                eventOccurred(NetwareSettingsPanel.this, VisualProxy._labels.getString("FinishedResettingNetwareProtocol") + ": " + _deviceNames.get(targetObj),
                        MVEventListener.EVENT_STATUSMESSAGE);
                _deviceNames.remove(targetObj);
                if (enable)
                    setEnabled(true);
            }
        });
    }

    /**
     * Stores `elementInserted` at a dot-separated path under `root`, creating a MapElem for each
     * missing step. For example, "pserverMode.bannerPages.parallelPort1" reuses or creates
     * pserverMode and bannerPages, then adds parallelPort1 to bannerPages. An empty path adds
     * nothing.
     */
    public void addElement(Element root, String path, Element elementInserted) throws ObjectStoreException {
        StringTokenizer st = new StringTokenizer(path, ".");
        while (st.hasMoreElements()) {
            String nextToken = st.nextToken();
            // The last token names the leaf, which is added directly under the current node.
            if (st.hasMoreElements() == false) {
                root.addChild(nextToken, elementInserted);
                break;
            }

            if (root.hasChild(nextToken)) {
                root = root.getChild(nextToken);

            } else {
                Element el = new MapElem();
                root.addChild(el, nextToken);
                root = el;

            }

        }
    }

    /**
     * Builds one settings row of type SettingsRowPanel, named by `name`. The row talks to an
     * adapter that wraps the conduit. Reads of this single target's netwareSettings come from
     * `_map`. Writes are only collected and reach the devices later through synchronize.
     */
    public VisualProxy getProxy(final String name) {

        Hashtable params = new Hashtable(2);
        params.put("Target", _target);
        params.put("Settings", name);

        VisualProxy p = new OutputConduitAdapter(this._conduit) {

            public void getData(Vector path, DataListener dl) {

                Hashtable values = new Hashtable(path.size());
                Hashtable errors = new Hashtable(path.size());
                Vector remaining = new Vector(path.size());

                Element value;

                Enumeration enumPath = path.elements();
                while (enumPath.hasMoreElements()) {

                    String elementPath = (String) enumPath.nextElement();

                    // Only a single-target path below netwareSettings is served locally.
                    // Multi-target paths and other properties go to the real conduit.
                    if (elementPath.indexOf(";") == -1
                            && elementPath.startsWith(_target + ".configuration.netwareSettings.")) {

                        // Strips the prefix to get a relative path. For target T,
                        // "T.configuration.netwareSettings.printMode" becomes "printMode", which
                        // is then looked up as `_map.getChild("printMode")`.
                        String newString = elementPath.substring((new String(_target
                                + ".configuration.netwareSettings.")).length(), elementPath.length());

                        StringTokenizer st = new StringTokenizer(newString, ".");
                        value = _map;
                        try {

                            // Traverse the tokens in the string
                            while (st.hasMoreTokens()) {
                                // Get the mapElem for the next token and set value to that mapElem
                                value = value.getChild((st.nextToken()).toString());
                            }

                            values.put(elementPath, value);

                        } catch (ObjectStoreException ose) {

                            // A missing step in the tree is reported for that path alone. Other
                            // paths in the same request still succeed.
                            errors.put(elementPath, ose);
                        }
                    } else {

                        remaining.addElement(elementPath);
                    }

                }

                // Found values, failures and forwarded paths are reported as three separate
                // callbacks, so one request can produce up to three replies.
                if (values.size() > 0) {

                    dl.dataUpdate(values);
                }

                if (errors.size() > 0) {
                    dl.dataRequestFailed(new GetDataException(errors));
                }

                if (remaining.size() > 0) {
                    super.getData(remaining, dl);
                }

            }

            // Nothing is written to a device here. Every key is recorded and reported as succeeded
            // at once, and synchronize sends the collected edits.
            public void setData(Hashtable ht, SetDataListener sdl) {
                Vector succeeds = new Vector(ht.size(), 1);

                Enumeration keys = ht.keys();
                String allDataText = ".configuration.netwareSettings.";
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    // A key inside the netwareSettings subtree goes into `_netwareMap` under its
                    // relative path.
                    if (key.indexOf(allDataText) != -1) {
                        String subPath = key.substring(key.indexOf(allDataText) + allDataText.length(), key.length());

                        addElement(_netwareMap, subPath, (Element) ht.get(key));
                    } else {
                        // Any other key is taken as the IPX enable setting, and its value is kept
                        // as a string.
                        _ipxValue = ((Element) ht.get(key)).stringValue();
                        _ipxChanged = true;
                    }
                    succeeds.addElement(key);
                }

                sdl.setDataSucceeded(succeeds);
            }

        }.requestVisualProxy("clientui.device.settings.SettingsRowPanel", params);

        // Dirty events from the row reach eventOccurred, which enables Apply and Undo. Listing the
        // row in `_proxies` lets setEnabled and synchronize reach it.
        p.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _proxies.addElement(p);

        return p;

    }

    /**
     * Places the advanced panels below the Advanced button row: row 3 for one target, row 4 for
     * several. RPRINTER shows only the general NetWare panel and removes the PSERVER panel.
     * PSERVER shows the general panel and the PSERVER panel one row below it. Each panel is built
     * once, and the "visible" client property records whether the PSERVER panel is currently in
     * the grid.
     */
    public void showAdvancedData() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        if (_target.indexOf(";") != -1) {
            gbc.gridy = 4;
        } else {
            gbc.gridy = 3;
        }
        // The mode is compared by its key, not by its displayed label.
        if (_modeCombo.getSelectedItem().equals("RPRINTER")) {

            if (_advancedPSFlag) {
                _proxyPanel.remove(_advancedPSNetwarePanel);
                _advancedPSNetwarePanel.putClientProperty("visible", "false");
            }

            if (!_advancedFlag) {
                createAdvancedNetwarePanel();
                _proxyPanel.add(_advancedNetwarePanel, gbc);
            }
        } else {

            if (!_advancedFlag) {
                createAdvancedNetwarePanel();
                _proxyPanel.add(_advancedNetwarePanel, gbc);
            }

            if (_advancedPSFlag) {
                // Re-adds the cached PSERVER panel only when it is not already in the grid, so
                // switching modes back and forth never adds it twice.
                if (!_advancedPSNetwarePanel.getClientProperty("visible").equals("true")) {
                    gbc.gridy++;
                    _proxyPanel.add(_advancedPSNetwarePanel, gbc);
                    _advancedPSNetwarePanel.putClientProperty("visible", "true");
                }
            } else {
                createAdvancedPSNetwarePanel();
                gbc.gridy++;
                _proxyPanel.add(_advancedPSNetwarePanel, gbc);
                _advancedPSNetwarePanel.putClientProperty("visible", "true");
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Cause the panel to update itself from the server
     */
    public void refresh() {
        // The scroll pane is `_proxyPanel`'s grandparent: viewport, then scroll pane. Removing it
        // lets enableSettingPage add a fresh one.
        remove(_proxyPanel.getParent().getParent());
        // Pending edits and every build flag are reset, so the rows are rebuilt and the pending
        // edits lost.
        _netwareMap = new MapElem();
        _ipxChanged = false;
        _fileserverProxy = false;
        _printserverProxy = false;
        _advancedFlag = false;
        _advancedPSFlag = false;
        _advanceButtonEnabled = false;
        enableSettingPage();
        // The password is reloaded on the conduit's thread, because initialize makes blocking
        // conduit calls.
        _conduit.post(new Runnable() {
            public void run() {
                initialize();
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Enable/Disable this panel including all children
     */
    public void setEnabled(boolean flag) {
        // Extends the enabled state to every proxy row.
        super.setEnabled(flag);

        // Enable all children
        Enumeration element = _proxies.elements();
        while (element.hasMoreElements())
            ((JComponent) element.nextElement()).setEnabled(flag);

        // Advanced button stays disabled once the advanced panels are shown
        _advancedButton.setEnabled(flag && !_advancedFlag);
    }

    /**
     * Apply changes on this panel
     */
    public void synchronize(final SynchronizationListener listener) {

        // Applies the pending edits. The first monitor covers each proxy's synchronize, which
        // pushes the row edits into the adapter's setData and fills `_netwareMap` and `_ipxValue`.
        // The second monitor then covers the writes to the devices. Both phases run in order on
        // the conduit thread.
        final SynchronizationMonitor mon = new SynchronizationMonitor(this, listener);

        _conduit.post(new Runnable() {
            public void run() {

                for (int i = 0; i < _proxies.size(); i++) {
                    ((VisualProxy) _proxies.elementAt(i)).synchronize(mon);
                }

                // The second monitor reports progress with the apply, finished and error messages.
                SynchronizationMonitor monitor = new SynchronizationMonitor(NetwareSettingsPanel.this, listener,
                        _labels.getString("ApplyingNetwareChanges"), _labels
                                .getString("FinishedApplyingNetwareChanges"), _labels.getString("ErrorApplyingNetwareChanges"));

                StringTokenizer st1 = new StringTokenizer(_target, ";");

                while (st1.hasMoreTokens()) {
                    String _settingsTarget = st1.nextToken().toString();
                    Hashtable changes = new Hashtable(2, 1f);
                    // The same `_netwareMap` is sent to every target. For example, with targets
                    // "A;B", one banner edit and an IPX change, each target gets two entries, so
                    // four calls are counted.
                    if (_netwareMap.getNumChildren() > 0) {
                        changes.put(_settingsTarget + ".configuration.netwareSettings", _netwareMap);
                    }

                    if (_ipxChanged) {
                        changes.put(_settingsTarget + ".configuration.transportProtocol.ipx.enabled", new StringElem(
                                _ipxValue));
                    }
                    if (changes.size() > 0) {
                        monitor.incrementCalls(changes.size());
                        _conduit.setData(changes, monitor);
                    }
                }

                // finalCall ends the count once all the writes are queued. `_ipxChanged` is then
                // cleared, but `_netwareMap` keeps its entries.
                monitor.finalCall();
                _ipxChanged = false;
                eventOccurred(NetwareSettingsPanel.this, new String(), MVEventListener.EVENT_CLEAN);
            }
        });
    }

    /**
     * Builds the basic rows and the mode-specific rows, then places them in rows 0 to 2 of the
     * grid on the event thread. A single target gets only the port rows its portsEnabled map
     * lists, and its mode is taken from printMode. Several targets get the full fixed set of rows.
     */
    protected void createBasicPanels() {

        // Starting a new list means setEnabled and synchronize only reach the rows built from here
        // on.
        _proxies = new Vector(10, 3);
        if (_target.indexOf(";") == -1) {
            _basicPanel.removeAll();

            _basicPanel.add((JComponent) getProxy("NetwareLoginPanel"));
            MapElem portsMap = (MapElem) _map.getChild("portsEnabled");
            if (portsMap.hasChild("parallelPort1")) {
                _basicPanel.add((JComponent) getProxy("EnableP1Panel"));
            }
            if (portsMap.hasChild("parallelPort2")) {
                _basicPanel.add((JComponent) getProxy("EnableP2Panel"));
            }
            if (portsMap.hasChild("serialPort1")) {
                _basicPanel.add((JComponent) getProxy("EnableS1Panel"));
            }
            if (portsMap.hasChild("integratedPort1")) {
                _basicPanel.add((JComponent) getProxy("EnableI1Panel"));
            }

            // The listener is detached while the stored mode is selected. Otherwise the selection
            // would fire itemStateChanged and mark the panel dirty with an unchanged value.
            _modeCombo.removeItemListener(this);

            _modeCombo.setSelectedItem(_map.getChild("printMode").stringValue());
            _modeCombo.addItemListener(this);
            _modeSpecificPanel.removeAll();
            _modeSpecificPanel.add(_modePanel);
            _modeSpecificPanel.add(Box.createVerticalStrut(5));
            // Called directly so the subpanel for the stored mode is built even though no item
            // event fired.
            createModeSpecificPanel();
            _modeSpecificPanel.add(_fspsPanel);
        } else {
            _basicPanel.removeAll();
            _basicPanel.add((JComponent) getProxy("MultipleNetwareLoginPanel"));
            _basicPanel.add((JComponent) getProxy("EnableP1Panel"));
            _basicPanel.add((JComponent) getProxy("EnableP2Panel"));
            _basicPanel.add((JComponent) getProxy("EnableS1Panel"));
            _basicPanel.add((JComponent) getProxy("EnableI1Panel"));

            // With several targets, no mode is preselected, so no mode subpanel exists until the
            // user picks one.
            _modeSpecificPanel.add(_modePanel);
            _modeSpecificPanel.add(Box.createHorizontalStrut(2));
            _modeSpecificPanel.add(_fspsPanel);
            _modeCombo.addItemListener(this);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1;
                _proxyPanel.add(_basicPanel, gbc);
                gbc.gridy++;
                _proxyPanel.add(_modeSpecificPanel, gbc);
                gbc.gridy++;
                gbc.weighty = 1;
                _proxyPanel.add(_advanceButtonPanel, gbc);
                _proxyPanel.revalidate();
                _proxyPanel.repaint();
            }
        });

    }

    /**
     * Builds the search panel, the frame-type rows and the SAP row in a vertical grid. A single
     * target gets the broadcast search, Ethernet and token ring rows only if its tree lists them.
     * Several targets always get all of them. `_advancedFlag` is set at the end, so
     * showAdvancedData builds this only once per refresh.
     */
    protected void createAdvancedNetwarePanel() {
        _advancedNetwarePanel = new JPanel();
        _advancedNetwarePanel.setBackground(Color.white);
        _advancedNetwarePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 1;
        JPanel searchPanel = new JPanel();
        searchPanel.setBorder(_compBorder);
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS));
        searchPanel.setBackground(Color.white);
        if (_target.indexOf(";") == -1) {
            if (_map.hasChild("broadcastSearch")) {
                searchPanel.add((JComponent) getProxy("BroadcastSearchPanel"));
            }
        } else {
            searchPanel.add((JComponent) getProxy("BroadcastSearchPanel"));
        }
        searchPanel.add((JComponent) getProxy("NetwareSearchPanel"));
        _advancedNetwarePanel.add(searchPanel, gbc);
        gbc.gridy++;
        if (_target.indexOf(";") == -1) {
            // The frameTypes map decides which frame rows appear for a single target, each with
            // its own border.
            MapElem frameTypesMap = (MapElem) _map.getChild("frameTypes");
            if (frameTypesMap.hasChild("ethernetType2")) {
                JComponent ethernetPanel = (JComponent) getProxy("EthernetPanel");
                ethernetPanel.setBorder(_compBorder);
                _advancedNetwarePanel.add(ethernetPanel, gbc);
                gbc.gridy++;
            }
            if (frameTypesMap.hasChild("tokenRing")) {
                JComponent tokenRingPanel = (JComponent) getProxy("TokenRingPanel");
                tokenRingPanel.setBorder(_compBorder);
                _advancedNetwarePanel.add(tokenRingPanel, gbc);
                gbc.gridy++;
            }
        } else {
            JPanel framePanel = new JPanel();
            framePanel.setLayout(new GridLayout(0, 1));
            framePanel.setBackground(Color.white);
            framePanel.setBorder(_compBorder);
            framePanel.add((JComponent) getProxy("EthernetPanel"));
            framePanel.add((JComponent) getProxy("TokenRingPanel"));
            _advancedNetwarePanel.add(framePanel, gbc);
            gbc.gridy++;
        }
        JComponent napPanel = (JComponent) getProxy("NetwareSAPPanel");
        napPanel.setBorder(_compBorder);
        _advancedNetwarePanel.add(napPanel, gbc);
        gbc.gridy++;
        _advancedFlag = true;
    }

    /**
     * Builds the PSERVER-only advanced settings. Banner and polling rows share bannersPanel, and
     * the packet rows go in miscPanel beneath it. A single target gets only the port rows listed
     * in pserverMode. Several targets get every port.
     */
    protected void createAdvancedPSNetwarePanel() {
        _advancedPSNetwarePanel = new JPanel();
        _advancedPSNetwarePanel.setLayout(new GridBagLayout());
        _advancedPSNetwarePanel.setBackground(Color.white);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        JPanel bannersPanel = new JPanel();
        bannersPanel.setLayout(new BoxLayout(bannersPanel, BoxLayout.Y_AXIS));
        bannersPanel.setBorder(_compBorder);
        bannersPanel.setBackground(Color.white);
        JPanel miscPanel = new JPanel();
        miscPanel.setLayout(new BoxLayout(miscPanel, BoxLayout.Y_AXIS));
        miscPanel.setBorder(_compBorder);
        miscPanel.setBackground(Color.white);
        if (_target.indexOf(";") == -1) {
            MapElem pserverMap = (MapElem) _map.getChild("pserverMode");
            MapElem bannersMap = (MapElem) pserverMap.getChild("bannerPages");

            // create, compose and add the banners panel
            if (bannersMap.hasChild("parallelPort1")) {
                bannersPanel.add((JComponent) getProxy("P1BannerPanel"));
            }
            if (bannersMap.hasChild("parallelPort2")) {
                bannersPanel.add((JComponent) getProxy("P2BannerPanel"));
            }
            if (bannersMap.hasChild("serialPort1")) {
                bannersPanel.add((JComponent) getProxy("S1BannerPanel"));
            }
            if (bannersMap.hasChild("integratedPort1")) {
                bannersPanel.add((JComponent) getProxy("I1BannerPanel"));
            }

            // create, compose and add the polling panel
            MapElem psrMap = (MapElem) pserverMap.getChild("pollingRates");
            if (psrMap.hasChild("parallelPort1")) {
                bannersPanel.add((JComponent) getProxy("P1PollingPanel"));
            }
            if (psrMap.hasChild("parallelPort2")) {
                bannersPanel.add((JComponent) getProxy("P2PollingPanel"));
            }
            if (psrMap.hasChild("serialPort1")) {
                bannersPanel.add((JComponent) getProxy("S1PollingPanel"));
            }
            if (psrMap.hasChild("integratedPort1")) {
                bannersPanel.add((JComponent) getProxy("I1PollingPanel"));
            }
            if (pserverMap.hasChild("packetBurst")) {
                miscPanel.add((JComponent) getProxy("PacketBurstPanel"));
            }
            miscPanel.add((JComponent) getProxy("NetwarePacketsPanel"));
        } else {

            bannersPanel.add((JComponent) getProxy("P1BannerPanel"));
            bannersPanel.add((JComponent) getProxy("P2BannerPanel"));
            bannersPanel.add((JComponent) getProxy("S1BannerPanel"));
            bannersPanel.add((JComponent) getProxy("I1BannerPanel"));

            bannersPanel.add((JComponent) getProxy("P1PollingPanel"));
            bannersPanel.add((JComponent) getProxy("P2PollingPanel"));
            bannersPanel.add((JComponent) getProxy("S1PollingPanel"));
            bannersPanel.add((JComponent) getProxy("I1PollingPanel"));
            miscPanel.add((JComponent) getProxy("PacketBurstPanel"));
            miscPanel.add((JComponent) getProxy("NetwarePacketsPanel"));
        }

        // compose and add the complete panel
        _advancedPSNetwarePanel.add(bannersPanel, gbc);
        gbc.gridy++;
        _advancedPSNetwarePanel.add(miscPanel, gbc);
        _advancedPSFlag = true;

    }

    /**
     * Fills `_fspsPanel` with the rows for the selected mode, building each mode's subpanel once
     * and reusing it afterwards. If the advanced panels are already shown, which the disabled
     * Advanced button indicates, they are laid out again for the new mode.
     */
    protected void createModeSpecificPanel() {
        // In multi-device mode, the first mode choice is what enables the Advanced button.
        if (_target.indexOf(";") != -1 && !_advanceButtonEnabled) {
            _advancedButton.setEnabled(true);
            _advanceButtonEnabled = true;
        }
        _fspsPanel.removeAll();
        if (_modeCombo.getSelectedItem().equals("PSERVER")) {
            if (_fileserverProxy) {
                _fspsPanel.add(_basicPSPanel);
            } else {
                _basicPSPanel = new JPanel();
                _basicPSPanel.setLayout(new BoxLayout(_basicPSPanel, BoxLayout.Y_AXIS));
                if (_target.indexOf(";") == -1) {
                    // For a single target, the NDS tree row appears only when the pserverMode tree
                    // has an ndsTree child.
                    if (_map.getChild("pserverMode").hasChild("ndsTree")) {
                        _basicPSPanel.add((JComponent) getProxy("NDSTreePanel"));
                    }
                    _basicPSPanel.add((JComponent) getProxy("BasicPSNetwarePanel"));

                } else {
                    _basicPSPanel.add((JComponent) getProxy("NDSTreePanel"));
                    _basicPSPanel.add((JComponent) getProxy("BasicPSNetwarePanel"));
                }
                _fspsPanel.add(_basicPSPanel);
                _fileserverProxy = true;
            }
            if (_advancedButton.isEnabled() == false) {
                showAdvancedData();
            }
        } else if (_modeCombo.getSelectedItem().equals("RPRINTER")) {
            if (_printserverProxy) {
                _fspsPanel.add(_psPanel);
            } else {
                _psPanel = new JPanel();
                _psPanel.setLayout(new BoxLayout(_psPanel, BoxLayout.Y_AXIS));
                if (_target.indexOf(";") == -1) {
                    // For a single target, the RPRINTER server rows follow the ports listed under
                    // rprinterMode.assignedPrintServers.
                    MapElem psMap = (MapElem) ((MapElem) _map.getChild("rprinterMode")).getChild("assignedPrintServers");
                    if (psMap.hasChild("parallelPort1")) {
                        _psPanel.add((JComponent) getProxy("RPP1ServerPanel"));
                    }
                    if (psMap.hasChild("parallelPort2")) {
                        _psPanel.add((JComponent) getProxy("RPP2ServerPanel"));
                    }
                    if (psMap.hasChild("serialPort1")) {
                        _psPanel.add((JComponent) getProxy("RPS1ServerPanel"));
                    }
                    if (psMap.hasChild("integratedPort1")) {
                        _psPanel.add((JComponent) getProxy("RPI1ServerPanel"));
                    }

                } else {
                    _psPanel.add((JComponent) getProxy("RPP1ServerPanel"));
                    _psPanel.add((JComponent) getProxy("RPP2ServerPanel"));
                    _psPanel.add((JComponent) getProxy("RPS1ServerPanel"));
                    _psPanel.add((JComponent) getProxy("RPI1ServerPanel"));
                }
                _fspsPanel.add(_psPanel);
                _printserverProxy = true;
            }
            if (_advancedButton.isEnabled() == false) {
                showAdvancedData();
            }

        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _proxyPanel.revalidate();
                _proxyPanel.repaint();
            }
        });
    }

    /**
     * Disables the panel, then resets the NetWare protocol on every target on the conduit thread.
     * It first fetches each device name for the status messages and sets `_outstandingCalls` to
     * the target count. Only then does it issue the calls, so every reply decrements from the full
     * count.
     */
    protected void onReset() {
        setEnabled(false);

        _conduit.post(new Runnable() {
            public void run() {
                try {

                    StringTokenizer st = new StringTokenizer(_target, ";");

                    Vector vector = new Vector(st.countTokens(), 1);
                    while (st.hasMoreTokens()) {
                        vector.addElement(st.nextToken() + ".getName");
                    }
                    // One blocking request fetches the names of all targets. A failure jumps to
                    // the catch before any reset is started.
                    Hashtable names = _conduit.getData(vector);
                    String startMsg = VisualProxy._labels.getString("ResettingNetwareProtocol");

                    StringTokenizer st1 = new StringTokenizer(_target, ";");

                    _outstandingCalls = st1.countTokens();
                    while (st1.hasMoreTokens()) {
                        String targetNodeName = st1.nextToken();
                        _deviceNames.put(targetNodeName, ((Element) names.get(targetNodeName + ".getName"))
                                .stringValue());
                        // Signal that the reset has started
                        eventOccurred(NetwareSettingsPanel.this, startMsg + ": " + _deviceNames.get(targetNodeName),
                                MVEventListener.EVENT_STATUSMESSAGE);

                        // Each reply arrives at methodSucceeded or methodFailed, with this panel
                        // as the listener.
                        _conduit.callMethod(targetNodeName, "resetNetwareProtocol", NetwareSettingsPanel.this);

                    }
                } catch (GetDataException gde) {
                    // If the names cannot be read, no reset was issued, so the panel is re-enabled
                    // at once with a general error.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            eventOccurred(NetwareSettingsPanel.this, VisualProxy._labels.getString("ErrorResettingNetwareProtocol"), MVEventListener.EVENT_ERRORMESSAGE);
                            setEnabled(true);
                        }
                    });
                }

            }
        });

    } // end of onReset

    /**
     * Not a validate root, so revalidating its content also re-lays out the enclosing panel and
     * lets the scroll pane resize within the BorderLayout.
     */
    class MyScrollPane extends JScrollPane {

        MyScrollPane(Component c) {
            super(c);
        }

        public boolean isValidateRoot() {
            return false;
        }
    }

    class LabelRenderer extends DefaultListCellRenderer {

        /**
         * String items are shown through the label bundle, so the mode keys appear localized. The
         * focus flag is always passed as false, so no focus border is drawn.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            return (JLabel) super.getListCellRendererComponent(list,
                    value instanceof String ? _labels.getString(value.toString()) : value, index, isSelected, false);
        }
    }
}
