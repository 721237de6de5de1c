/*
 * Builds a settings panel for one or more device targets given as a semicolon-separated string.
 * The constructor checks every target's authentication and authorization through the conduit and
 * through the session list kept by the local conduit. From those checks it shows one of three
 * things: a warning, a password prompt (only for a single unauthorized target), or the settings
 * page with one proxied panel per storage option. The prompt compares the entered password against
 * the one read in initialize, so initialize must have run before onOk. A correct password adds the
 * adapter to the session's authorized list, writes that list back, and replaces the prompt with
 * the settings page; status events then enable, disable and refresh the device panels.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.SortedLinkedList;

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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The <code>StorageDevices</code>  shows devices
 * which allow the user to inspect and change configuration of any storage
 * devices available on the server.
 */
public class StorageDevices extends MVPanel
implements EventListener, DataListener, DocumentListener, SetDataListener {

    //
    // Constants
    //

    private static final long serialVersionUID = -5769295270312778001L;

    //
    // Data Members
    //

    /**
     * The fully qualified MvE path describing the device used to construct this
     * window.
     */
    String _target;

    /**
     * Storage devices mapped to StoragePanels.
     */
    HashMap _devicePanels = new HashMap(2);

    /**
     * Adapters authorized for this session, as kept by the local conduit.
     */
    Hashtable _localConduitDeviceList = new Hashtable();

    /**
     * Session-wide local conduit: the source of "SessionBased.AuthorizedDeviceList" (delivered to
     * dataUpdate) and the store that onOk writes that list back to.
     */
    private LocalConduit _localConduit = LocalConduit.getInstance();

    /**
     * Password entry that is shown only on the single-target unauthorized prompt; its document
     * listener decides whether Ok is enabled.
     */
    private JPasswordField _oldPassword = new JPasswordField(17);

    /**
     * Created only on the password prompt path; it stays null otherwise, and changedUpdate only
     * runs on that path because the listener is attached only there.
     */
    private MVPButton _okButton;

    /**
     * Current adapter password read by initialize; it stays null when there are several targets,
     * when the target starts with the prtSnmp prefix, or when the lookup fails.
     */
    private String _passwordString;

    /**
     * True while the target string holds at most one token; the constructor clears it on the
     * second token.
     */
    private boolean _setFlag;

    /**
     * Cleared by the constructor as soon as any target fails checkTargetAuthorizedState.
     */
    private boolean _authorizedFlag;

    private Hashtable _params;

    /**
     * Adapter name resolved in initialize: the name of a connected device for "prt" targets, or
     * the target itself otherwise; onOk uses it as the key in the authorized list.
     */
    private String _adapterName = new String();

    // This flag indicates if all targets are authenticated. The default is 'true'
    boolean _authenticationFlag = true;

    //
    // MvE Constructor
    //

    /**
     * Builds the panel for the targets given in the "Target" parameter.
     */
    public StorageDevices(OutputConduit conduit, Hashtable params) {
        super(conduit, true, true);

        // Save the target.
        _target = (String) params.get("Target");

        // Save the input params.
        _params = params;

        // Set the default layout.
        this.setLayout(new BorderLayout());
        int count = 0;
        _setFlag = true;
        _authorizedFlag = true;

        // First pass stops at the first target that is not authorized, so later targets are not
        // checked.
        StringTokenizer st = new StringTokenizer(_target, ";");
        while (st.hasMoreTokens()) {
            if(!checkTargetAuthorizedState(st.nextToken())) {// if any one target is not authorized, fall into this code
                _authorizedFlag = false;
                break;
            }
        }

        // Second pass only counts tokens to detect more than one: "a;b" clears _setFlag on the
        // second token, while "a" leaves it true; an empty string yields no tokens and keeps every
        // flag at its default.
        st = new StringTokenizer(_target, ";");

        while (st.hasMoreTokens()) {
            count++;
            st.nextToken();
            if (count > 1) {
                _setFlag = false;
                break;
            }
        }
        st = new StringTokenizer(_target, ";");

        // Third pass keeps the latest result and stops at the first false, so the flag ends true
        // only if every target's check returned true.
        while (st.hasMoreTokens()) {
            _authenticationFlag = checkTargetAuthenticationState(st.nextToken());
            if (!_authenticationFlag) // if any one return false, means one or more devices are unauthenticated
                break;
        }
        // With every check passed there are three outcomes: a single unauthorized target gets the
        // password prompt, several targets with any unauthorized one get a warning only, and
        // anything else goes straight to the settings page.
        if (_authenticationFlag) { // all the devices are authenticated
            //For a single target and un-authorized device, set the content to the password panel.
            if (_setFlag && !_authorizedFlag) {

                JPanel contentPanel = new JPanel(new GridBagLayout());
                contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                contentPanel.setBackground(Color.white);
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.weightx = 1;
                gbc.weighty = 1;
                // Spanning three columns keeps the message label above the password row.
                gbc.gridwidth = 3;
                contentPanel.add(new MVPLabel(
                        "UnauthorizeddeviceSingle"), gbc);
                JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                innerPanel.setBackground(Color.white);

                innerPanel.add(new MVPLabel("DevicePassword"));
                // Each keystroke in the password field reaches changedUpdate, which toggles Ok.
                _oldPassword.getDocument().addDocumentListener(this);
                innerPanel.add(_oldPassword);

                gbc.gridx = 0;
                // Two increments put the password row at gridy 2, below the label.
                gbc.gridy++;
                gbc.gridy++;
                gbc.gridwidth = 1;
                contentPanel.add(innerPanel, gbc);

                this.add(contentPanel, BorderLayout.NORTH);

                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
                buttonPanel.setBackground(Color.white);

                _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
                // Ok stays disabled until the field holds at least one character.
                _okButton.setEnabled(false);
                _okButton.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                onOk();
                            }
                        });
                buttonPanel.add(_okButton);
                this.add(buttonPanel, BorderLayout.CENTER);


                // Revalidate, repaint and force focus on _oldPassword
                SwingUtilities.invokeLater(new Runnable() {
                            // Deferred to the event thread so that layout, repaint and focus
                            // happen after the components have been added.
                            public void run() {
                                StorageDevices.this.revalidate();
                                StorageDevices.this.repaint();
                                _oldPassword.requestFocus();
                            }
                        });

            } else if (!_setFlag && !_authorizedFlag) { //for multiple targets and un-authorized devices, set the content to user warning panel.
                JPanel contentPanel = new JPanel(new GridBagLayout());
                contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                contentPanel.setBackground(Color.white);
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.weightx = 1;
                gbc.weighty = 1;
                contentPanel.add(new MVPLabel("Oneormoreunauthorizeddevices"), gbc);
                this.add(contentPanel, BorderLayout.NORTH);

                // Revalidate and repaint
                SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                StorageDevices.this.revalidate();
                                StorageDevices.this.repaint();
                            }
                        });
            } else

                enableSettingPage();
        } else { // one or more devices are un-authenticated
            // Shown whenever any target fails the authentication check, whatever the authorization
            // results were.
            JPanel contentPanel = new JPanel(new GridBagLayout());
            contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPanel.setBackground(Color.white);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;
            contentPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
            this.add(contentPanel, BorderLayout.NORTH);

            // Revalidate and repaint
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            StorageDevices.this.revalidate();
                            StorageDevices.this.repaint();
                        }
                    });

        }
    }

    /**
     * Returns the adapter's "getDeviceAuthenticationState" value after resolving the adapter. A
     * null or empty target returns true, and so does a remainder that starts with "prtSnmp". A
     * "prt" remainder uses a connected device's name; any other target is used as it is. Any
     * failure in the final read returns false.
     */
    boolean checkTargetAuthenticationState(Object target) {
        boolean unauthenticatedFlag = false;
        String adapterString = new String();
        String tempTarget = (String) target;
        Vector rootKeys = new Vector(1, 1);
        rootKeys.addElement("SessionBased.AuthorizedDeviceList");
        // Requests the session's authorized list on every call; the result is delivered through
        // dataUpdate, which replaces _localConduitDeviceList.
        _localConduit.getData(rootKeys,
                this);

        if (tempTarget == null || tempTarget.equals("")) {
            // if target value is empty when its validated, return true
            // because we don't know what adapter this is suppose to be
            return true;

        }

        // Only the part after the first 22 characters is compared against the prefixes below.
        String targetSubSection = tempTarget.substring(22);

        String snmpDevice = "prtSnmp";

        if (targetSubSection.startsWith(snmpDevice)) {// if it's a prtSnmp device, always return true
            return true;
        }

        // if it's a prt device, get its adapter from its connectedDevice
        // if it's not, just put target value to adapterString.

        else if (targetSubSection.startsWith("prt")) {
            try {
                ElementIterator it = _conduit.getData(tempTarget + "."
                        + "connectedDevices").iterator();

                // When several MapElem children exist the last one's name wins; any exception is
                // swallowed and leaves adapterString empty.
                while (it.hasNext()) {
                    Element element = it.next();

                    if (element instanceof MapElem) {
                        adapterString = element.getChild("name").stringValue();

                    }
                }
            } catch (Exception ex) {}


        } else

            adapterString = (String) target;

        // check if unauthenticatedDevice
        try {
            // A failed read, or a result that is not a BooleanElem, is caught and leaves the
            // result false.
            boolean securityFlag = ((BooleanElem) _conduit.getData
            (adapterString + "." + "getDeviceAuthenticationState")).booleanValue();
            if (securityFlag) {
                unauthenticatedFlag = true;
            } else
                unauthenticatedFlag = false;
        } catch (Exception ex) {

        }

        return unauthenticatedFlag;
    }

    //
    // EventListener Methods
    //
    /**
     * Refreshes all device panels when the status becomes "bidiActive";
     * any other status disables the component.
     */
    public void event(String localName, String remoteName, Element data) {
        // Runs on the event thread. "bidiActive" enables this panel, and through setEnabled every
        // device panel, then refreshes each one; any other status disables them all.
        SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        VisualProxy px;

                        if (data.stringValue().equals("bidiActive")) {
                            setEnabled(true);
                            Iterator it = _devicePanels.values().iterator();
                            while (it.hasNext()) {
                                px = (VisualProxy)it.next();
                                px.refresh();
                            }
                        }
                        else {
                            setEnabled(false);
                        }
                    }
                });
    }

    /**
     * Refreshes the panel of the device named in a name-change event; other
     * events are handled by the superclass.
     */
    public boolean eventOccurred(Object source, Object eventData, int eventType) {
        // Only handle if the eventData has some content
        if (eventType == MVEventListener.EVENT_DIRTY && ((String) eventData).length() > 0) {
            ((VisualProxy) _devicePanels.get(eventData)).refresh("Table");
            // The dirty event's data is used as the key into _devicePanels, so it must be a
            // storage device name registered in enableSettingPage; returning true keeps the event
            // from reaching the superclass.
            return true;
        }
        // Other event types and dirty events with empty data go to the superclass, including the
        // status and error messages that onOk sends to this panel.
        return super.eventOccurred(source, eventData, eventType);
    }

    /*
     *   This method is called automatically by the framework.  Currently, the
     * method sets up observers on the target and reads the adapter password.
     */
    public void initialize() {

        try {
            // Observes "deviceStatus" on the whole target string; a registration failure is
            // ignored.
            _conduit.addObserver(_target, "deviceStatus", this);
        } catch (OutputConduitException oce) {}
        // The password is read only for a single target, and the next check also skips targets
        // that start with the prtSnmp prefix.
        if (_setFlag) {
            MapElem map = new MapElem();
            ListElem displayList = new ListElem();
            ListElem names = new ListElem();

            String printerSubSection = "deviceFactory.devices.prtSnmp";

            String localPrinterSubSection = "deviceFactory.devices.prt";

            if (!_target.startsWith(printerSubSection)) { // this applies to
                // all devices except prtSnmp ones

                if (_target.startsWith(localPrinterSubSection)) {
                    // Same connected-device lookup as in the state checks; if it fails,
                    // _adapterName stays an empty string.
                    try {
                        ElementIterator it = _conduit.getData(_target + "."
                                + "connectedDevices").iterator();

                        while (it.hasNext()) {
                            Element element = it.next();

                            if (element instanceof MapElem) {
                                _adapterName = element.getChild("name").stringValue();

                            }
                        }
                    } catch (Exception ex) {}
                } else
                    _adapterName = _target;

                String tempAdapterName = _adapterName;

                // The request is a map {typeName "deviceIdList", typeData [adapter], settingType
                // "PrintServer"} plus the name list ["general.password"], passed as the two
                // arguments of GetSettingInfo.
                map.addChild("typeName", new StringElem("deviceIdList"));
                displayList.add(new StringElem(tempAdapterName));

                map.addChild("typeData", displayList);

                map.addChild("settingType", new StringElem("PrintServer"));

                names.add(new StringElem("general.password"));
                try {
                    Element paramData = _conduit.callMethod
                    ("settingManager", "GetSettingInfo", new ListElem().add(map).add(names));
                    // Only the "current" child of the "general.password" entry is kept; a reply of
                    // any other shape, or any exception, leaves _passwordString unchanged.
                    if (paramData instanceof MapElem) {
                        if (paramData.hasChild("general.password")) {
                            MapElem passwordElem = (MapElem) paramData.getChild("general.password");
                            if (passwordElem.hasChild("current")) {
                                _passwordString = passwordElem.getChild("current").stringValue();

                            }
                        }

                    }

                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Overrides to make sure that all sub-panels are disabled.
     */
    public void setEnabled(boolean b) {
        // Passes the state to every device panel as well; the proxies can be cast because
        // enableSettingPage adds them as JComponents.
        super.setEnabled(b);
        // Now set the state of the sub panels.
        Iterator it = _devicePanels.values().iterator();
        while (it.hasNext()) {
            JComponent obj = (JComponent) it.next();
            obj.setEnabled(b);
        }
    }

    /**
     * This method is called automatically by the framework.  Currently, the
     * method removes observers on the target.
     */
    public void shutDown() {
        // Removes both status observers, "deviceStatus" from initialize and "bidiStatus" from
        // enableSettingPage, then shuts down each device panel.
        super.shutDown();
        _conduit.removeObserver(_target, "bidiStatus", this, new RemoveObserverAdapter());
        _conduit.removeObserver(_target, "deviceStatus", this, new RemoveObserverAdapter());

        // Now shut down all the individual panels.
        Iterator it = _devicePanels.values().iterator();
        while (it.hasNext()) {
            VisualProxy px = (VisualProxy) it.next();
            px.shutDown();
        }
    }

    /**
     * A failed read is ignored, and the previous authorized list stays in use.
     */
    public void dataRequestFailed(GetDataException gde) {
    }

    /**
     * Replaces _localConduitDeviceList with the Hashtable held under "AuthorizedDeviceList"; if
     * that child is absent, the old list stays.
     */
    public void dataUpdate(Hashtable data) {
        Object val;
        MapElem authenticatedListElem;
        authenticatedListElem = (MapElem) data.get("SessionBased.AuthorizedDeviceList");

        if (authenticatedListElem.hasChild("AuthorizedDeviceList")) {
            val = authenticatedListElem.getChild(
                    "AuthorizedDeviceList").objectValue();
            _localConduitDeviceList = (Hashtable) val;
        }
    }

    /**
     * Once the authorized list has been stored, a "modifiedLocalEntry" local event announces the
     * change.
     */
    public void setDataSucceeded(Vector target) {
        _localConduit.notifyLocalEvent("modifiedLocalEntry");

    }

    public void setDataFailed(SetDataException sde) {

    }

    /**
     * Resolves the adapter the same way as checkTargetAuthenticationState. It returns true if
     * "getAdapterAuthorizedState" is true or if the adapter is a key in _localConduitDeviceList.
     * For example, a false state with the adapter listed gives true, while a false state with it
     * unlisted gives false; any failure also gives false.
     */
    boolean checkTargetAuthorizedState(Object target) {
        boolean authFlag = false;
        String adapterString = new String();
        boolean unauthorizedFlag;
        boolean blackListFlag;

        String tempTarget = (String) target;
        Vector rootKeys = new Vector(1, 1);
        rootKeys.addElement("SessionBased.AuthorizedDeviceList");
        // The containsKey test below only sees what dataUpdate has placed in
        // _localConduitDeviceList by the time it runs.
        _localConduit.getData(rootKeys,
                this);

        if (tempTarget == null || tempTarget.equals("")) {
            // if target value is empty when its validated, return true
            // because we don't know what adapter this is suppose to be
            return true;

        }

        String targetSubSection = tempTarget.substring(22);

        String snmpDevice = "prtSnmp";

        if (targetSubSection.startsWith(snmpDevice)) {// if it's a prtSnmp device, always return true
            return true;
        }

        // if it's a prt device, get its adapter from its connectedDevice
        // if it's not, just put target value to adapterString.

        else if (targetSubSection.startsWith("prt")) {
            try {
                ElementIterator it = _conduit.getData(tempTarget + "."
                        + "connectedDevices").iterator();

                while (it.hasNext()) {
                    Element element = it.next();

                    if (element instanceof MapElem) {
                        adapterString = element.getChild("name").stringValue();

                    }
                }
            } catch (Exception ex) {}


        } else

            adapterString = (String) target;

        // check if unauthorizedDevice
        try {
            boolean securityFlag = ((BooleanElem) _conduit.getData
            (adapterString + "." + "getAdapterAuthorizedState")).booleanValue();
            if (securityFlag) {
                unauthorizedFlag = true;

            } else
                unauthorizedFlag = false;

            // check if adapter is in localConduit devicelist

            blackListFlag = _localConduitDeviceList.containsKey(adapterString);


            // Both flags must be false for the target to count as not authorized.
            if (!unauthorizedFlag && !blackListFlag) {
                authFlag = false;
            } else
                authFlag = true;

        } catch (Exception ex) {

        }

        return authFlag;
    }

    /**
     * Insertions and removals go through the same handler as attribute changes.
     */
    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void changedUpdate(DocumentEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Ok follows the field's length: deleting the last character disables it
                        // again.
                        boolean enableOk = _oldPassword.getText().length() > 0;
                        _okButton.setEnabled(enableOk);
                        StorageDevices.this.repaint();
                    }
                });
    }

    /**
     * Depends on _passwordString from initialize; if it is null, the comparison throws and the
     * catch reports the "Error" message.
     */
    void onOk() {
        MapElem map = new MapElem();
        // The entered password is upper-cased before it is compared.
        try {
            // The stored password must equal the upper-cased entry; for example, typing "abc1"
            // matches only a stored "ABC1".
            if (_passwordString.equals(new String(_oldPassword.getPassword()).toUpperCase())) {
                Element o;
                // The adapter's name becomes the value stored under the adapter's key in the
                // session list.
                o = _conduit.getData(_adapterName + "." + "getName");
                String nickName = o.stringValue();
                _localConduitDeviceList.put(_adapterName, nickName);
                // The whole table is wrapped under "AuthorizedDeviceList", the same shape that
                // dataUpdate reads back.
                map.add("AuthorizedDeviceList", _localConduitDeviceList);

                Hashtable updateParam = new Hashtable(1);
                updateParam.put("SessionBased.AuthorizedDeviceList", map);

                // The outcome arrives through setDataSucceeded or setDataFailed.
                _localConduit.setData(updateParam, this);

                // Clearing the field also fires document events, which keep Ok disabled.
                _oldPassword.setText("");
                _okButton.setEnabled(false);

                eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")),
                        MVEventListener.EVENT_STATUSMESSAGE);

                // A correct password replaces the prompt with the settings page in the same panel.
                enableSettingPage();

            } else {
                // A wrong password leaves the prompt in place so the user can try again.
                eventOccurred(this, new String(_labels.getString("InvalidPassword")),
                        MVEventListener.EVENT_ERRORMESSAGE);
            }
        } catch (Exception ex) {
            eventOccurred(this, new String(_labels.getString("Error")), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    void enableSettingPage() {
        // Clears the prompt or any earlier content before the settings page is built.
        this.removeAll();

        // Revalidate and repaint
        SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        StorageDevices.this.revalidate();
                        StorageDevices.this.repaint();
                    }
                });

        JPanel tipPanel = new JPanel();
        tipPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0, 5));
        MVPContextHelpButton helpButton = new MVPContextHelpButton(_conduit, "tips_storage");
        tipPanel.add(helpButton);
        this.add(tipPanel, BorderLayout.SOUTH);

        try {
            // "bidiStatus" events reach event(), which enables, disables and refreshes the panels
            // created here.
            _conduit.addObserver(_target, "bidiStatus", this);

            // Sort storage devices.
            SortedLinkedList storageDevices = new SortedLinkedList();

            // Iterate over configuration of _target to find all storage devices.

            Enumeration optionsNames =
                _conduit.getData(_target + ".configuration.options.name").getChildNames();

            // Only option names that begin with "Disk" or "Flash" get a panel.
            while (optionsNames.hasMoreElements()) {
                String childName = (String) optionsNames.nextElement();

                if (childName.startsWith("Disk") ||
                                childName.startsWith("Flash")) {
                    storageDevices.add(childName);
                }
            }

            ScrollablePanel scrollPanel =
                new ScrollablePanel(true, false);
            scrollPanel.setLayout(new GridBagLayout());
            scrollPanel.setBackground(Color.white);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 0;
            gbc.weightx = 1.0; 
            gbc.weighty = 1.0;
            // For each storage device, create a panel to edit it.

            Iterator iterator = storageDevices.iterator();
            // Each panel gets its own row in a single column, and gridy grows by one per device.
            for (gbc.gridy = 0;  iterator.hasNext();)  {
                final String storageDevice = (String)iterator.next();

                // Create the construction params.
                HashMap params = new HashMap(3);
                params.put("Target", _target);
                params.put("StorageDevice", storageDevice);
                // Each panel receives the shared target, its own device name and the full device
                // list.
                params.put("StorageDevices", storageDevices);

                VisualProxy px =
                    _conduit.requestVisualProxy
                    ("clientui.device.printer.storage.StorageDevicePanel",
                     params);

                // Register for the messages the device is interested in.
                for (int i = MVEventListener.FIRST_MESSAGE;
                     i <= MVEventListener.LAST_MESSAGE; ++i) {
                    // Registers for every message id in the range and then for the four state
                    // events, so they all reach eventOccurred.
                    px.registerForEvent(i, this);
                }
                px.registerForEvent(MVEventListener.EVENT_BUSY, this);
                px.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
                px.registerForEvent(MVEventListener.EVENT_DIRTY, this);
                px.registerForEvent(MVEventListener.EVENT_CLEAN, this);

                // Keyed by device name; that is how dirty events, setEnabled, event and shutDown
                // find the panel.
                _devicePanels.put(storageDevice, px);
                scrollPanel.add((JComponent) px, gbc);
                gbc.gridy += 1;
            }

            final InnerScrollPane sp = new InnerScrollPane(
                    scrollPanel, true);
            sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // The scroll pane is added later on the event thread, after the panels have been
            // built.
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            StorageDevices.this.add(sp, BorderLayout.CENTER);
                            StorageDevices.this.revalidate();
                            StorageDevices.this.repaint();
                       }
            });

        } catch (OutputConduitException oce) {
            // On a conduit failure an error label goes at the top, and the help button added
            // earlier stays at the bottom.
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                            JLabel errorLabel = new JLabel(_labels.getString("Error"));
                            errorLabel.setBackground(Color.white);
                            errorLabel.setOpaque(true);
                            Border border1 = BorderFactory.createLineBorder(Color.darkGray);
                            Border border2 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
                            errorLabel.setBorder(BorderFactory.createCompoundBorder(border1, border2));

                            add(errorLabel, BorderLayout.NORTH);

                            // Revalidate and repaint
                            StorageDevices.this.revalidate();
                            StorageDevices.this.repaint();
                        }
                    });
        }
    }
}
