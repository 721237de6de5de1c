/*
 * Shows the device policies defined on the server in a sorted list so the user can apply one of
 * them to the semicolon-separated target devices. Before building the list, the constructor checks
 * the authentication and authorization state of each target, and shows only a message panel if a
 * check fails. Otherwise it requests each target's category and connected devices, and dataUpdate
 * keeps chaining requests until _outstandingCalls is back to zero. initialize loads the policies,
 * registers observers and applies any initial selection. event keeps the list in step with policy
 * changes, and onApply collects the matching devices and sends a Run request to the policy
 * service.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;
import com.dranotia.util.WrappedFlowLayout;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own data listener for conduit replies, observer for service and setting changes, and
 * selection listener for the policy list.
 */
public class ApplyDevicePolicies extends MVPanel implements DataListener, EventListener, ScheduledService,
        ListSelectionListener {

    /**
     * Used both as the observer source for "change" events and as the target object of the
     * GetUniqueId call.
     */
    static final String DEVICE_POLICY_SERVICE = "devicePolicyService";

    /**
     * Static, so every instance shares it; it is reassigned each time the full panel is built, and
     * the manage-policies link uses it.
     */
    static TaskLauncher _taskLauncher;

    /**
     * Name of the user's persistent-data object from GetPersistentData; it stays null until
     * initialize gets that far, so shutDown checks it before removing the observer.
     */
    String _persistentData;

    /**
     * Set only when the full panel is built, to the Target value or "" when absent; it stays null
     * in the message-only layouts, which makes updateCapabilities do nothing there.
     */
    String _target;

    /**
     * Maps a device key to the name that came back in its ".getName" reply; read by getDeviceName.
     */
    Hashtable _names = new Hashtable(100);

    /**
     * Number of requested data keys whose replies have not arrived yet: +2 per target in the
     * constructor, +1 per follow-up request and -1 per key delivered to dataUpdate.
     */
    int _outstandingCalls;

    // Maps the policy names (keys) to the policy's PolicyLabel (values)
    Hashtable _policies = new Hashtable(5, 5);

    // Map the policy ids (keys) to their corresponding policy names (values)
    Hashtable _policyIds = new Hashtable(5, .75f);

    Vector _applyIds = new Vector(10);
    /**
     * Holds the no-policies label and, when the user has the manage privilege, the link to the
     * manage task.
     */
    JPanel _panelPolicyCount;
    /**
     * updateCount sets this to "NoPoliciesOnServer" for an empty list and clears it otherwise.
     */
    MVPLabel _noPolicyLabel = new MVPLabel();

    /**
     * Holds PolicyLabel items in a SortedListModel; it is null when only an unauthenticated or
     * unauthorized message is shown.
     */
    MVPList _policyList;
    /**
     * Filled only by dataUpdate from category replies; if both vectors are still empty when all
     * replies are in, the list stays disabled.
     */
    Vector _printservers = new Vector(50);
    Vector _printers = new Vector(50);

    /**
     * Created only when HideApplyAndStatus is not set; code that touches it first checks
     * _hideApplyAndStatus.
     */
    MVPButton _applyButton;
    /**
     * Status table for apply runs; created under the same condition as _applyButton and shut down
     * together with this panel.
     */
    ApplyPolicyStatusPanel _asap;

    /**
     * Controls whether onApply asks for confirmation; starts true and follows the
     * ConfirmApplyPolicies setting through event().
     */
    boolean _confirmApplyPolicies = true;

    /**
     * Its children that carry a policyId pick the policy that initialize selects.
     */
    Element _initialData;

    /**
     * True when the caller passed HideApplyAndStatus as Boolean.TRUE; then the Apply button and
     * status panel are never built.
     */
    boolean _hideApplyAndStatus;
    /**
     * True when DisableManagePoliciesLink is Boolean.TRUE; this suppresses the manage-policies
     * link even for privileged users.
     */
    boolean _cantLinkToAnotherTask;
    /**
     * The policy list returned by the service; once it is non-null, later initialize calls skip
     * the fetch.
     */
    Element _result;
    /**
     * Same Target string as _target, but read before the layout choice and used only for the state
     * checks.
     */
    String _devices;

    /**
     * Replaced by dataUpdate whenever an AuthorizedDeviceList reply arrives;
     * checkTargetAuthorizedState treats a device found here as authorized.
     */
    Hashtable _localConduitDeviceList = new Hashtable();
    /**
     * Conduit used only to request the session's authorized-device list.
     */
    private LocalConduit _localConduit = LocalConduit.getInstance();
    /**
     * Result of the authorized-state loop; it keeps its default false when there is no Target, so
     * without EnableProxy the unauthorized message is shown.
     */
    boolean _state;
    /**
     * Starts true, so when no targets are checked the unauthenticated branch is not taken.
     */
    boolean _authenticationFlag = true;
    /**
     * Set by the mere presence of an EnableProxy key, whatever its value; it lets the full panel
     * be built even when a target is unauthorized.
     */
    boolean _scheduleFlag = false;

    /**
     * Builds one of three layouts: an unauthenticated message, an unauthorized message, or the
     * full list with Apply button and status panel. Only the full layout starts the device data
     * requests. Option values must have the types cast below (Element, String, Boolean).
     */
    public ApplyDevicePolicies(OutputConduit conduit, Hashtable o) {

        super(conduit);

        // InitialData is used later by initialize to preselect a policy.
        if (o.containsKey("InitialData"))
            _initialData = (Element) o.get("InitialData");

        // Get the list of target devices
        if (o.containsKey("Target"))
            _devices = (String) o.get("Target");

        // Only the key's presence counts here; its value is never read.
        if (o.containsKey("EnableProxy"))
            _scheduleFlag = true;

        setLayout(new BorderLayout());

        // Each loop stops at the first target that fails, so the flag ends false if any target
        // fails and true only if all pass.
        if (_devices != null) {
            for (StringTokenizer otks = new StringTokenizer(_devices, ";"); otks.hasMoreTokens();) {
                _state = checkTargetAuthorizedState(otks.nextToken());
                if (!_state)
                    break;
            }

            for (StringTokenizer itks = new StringTokenizer(_devices, ";"); itks.hasMoreTokens();) {
                _authenticationFlag = checkTargetAuthenticationState(itks.nextToken());
                if (!_authenticationFlag)
                    break;
            }

        }

        // Authentication is checked first, so an unauthenticated target shows this message even
        // when EnableProxy is set.
        if (!_authenticationFlag) {

            JPanel panelHead = new JPanel(new GridBagLayout());
            panelHead.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panelHead.setBackground(Color.white);

            GridBagConstraints ghc = new GridBagConstraints();
            ghc.anchor = GridBagConstraints.NORTHWEST;
            ghc.gridx = 0;
            ghc.gridy = 0;
            ghc.weightx = 1.0;
            ghc.weighty = 1.0;
            panelHead.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), ghc);

            add(panelHead, BorderLayout.NORTH);
            // Layout is refreshed on the event thread because the constructor may run elsewhere.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    revalidate();
                    repaint();
                }
            });
        } else {
            // An unauthorized target blocks the full panel unless EnableProxy was given.
            if ((!_state) && (!_scheduleFlag)) {
                // Add the panel with the label
                JPanel panelHead = new JPanel(new GridBagLayout());
                panelHead.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                panelHead.setBackground(Color.white);

                GridBagConstraints ghc = new GridBagConstraints();
                ghc.anchor = GridBagConstraints.NORTHWEST;
                ghc.gridx = 0;
                ghc.gridy = 0;
                ghc.weightx = 1.0;
                ghc.weighty = 1.0;
                panelHead.add(new MVPLabel("Oneormoreunauthorizeddevices"), ghc);
                add(panelHead, BorderLayout.NORTH);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        revalidate();
                        repaint();
                    }
                });
            } else {
                JPanel panel;
                panel = new JPanel();

                panel.setBackground(Color.white);
                panel.setLayout(new GridBagLayout());
                panel
                        .setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

                GridBagConstraints gc = new GridBagConstraints();
                gc.insets = new Insets(0, 0, 5, 5);
                gc.anchor = GridBagConstraints.NORTHWEST;
                gc.gridx = 0;
                gc.gridy = 0;
                gc.gridwidth = 1;
                gc.gridheight = 1;
                gc.weightx = 1.0;

                // The value must be a Boolean, or the cast fails; a false value behaves like an
                // absent key.
                if (o.containsKey("HideApplyAndStatus") && ((Boolean) o.get("HideApplyAndStatus")).booleanValue()) {
                    _hideApplyAndStatus = true;

                    gc.weighty = 1.0;
                } else {
                    gc.weighty = 0.0;
                }

                // Same Boolean requirement as HideApplyAndStatus.
                if (o.containsKey("DisableManagePoliciesLink")
                        && ((Boolean) o.get("DisableManagePoliciesLink")).booleanValue()) {
                    _cantLinkToAnotherTask = true;
                }

                JPanel phead = new JPanel(new BorderLayout());
                // Add the panel with the label
                JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

                // phead holds the title row and the scrolling list; its preferred and minimum
                // sizes set the list area's size.
                MVPLabel mvl = new MVPLabel("DevicePolicies");
                phead.setPreferredSize(new Dimension(300, 300));
                phead.setMinimumSize(new Dimension(200, 200));

                head.add(mvl);

                phead.add(head, BorderLayout.NORTH);

                // Add the list that will show the policy names
                _policyList = new MVPList(new SortedListModel(), "ApplyDevicePoliciesList", null);
                // Stays disabled until initialize loads policies or dataUpdate finds a printer or
                // print server.
                _policyList.setEnabled(false);
                _policyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

                // The tooltip follows the item under the pointer; drag events reuse the same
                // lookup.
                _policyList.addMouseMotionListener(new MouseMotionListener() {

                    public void mouseDragged(MouseEvent event) {
                        mouseMoved(event);
                    }

                    public void mouseMoved(MouseEvent event) {
                        int index = _policyList.locationToIndex(event.getPoint());

                        // locationToIndex gives -1 for an empty list, and the tooltip is then
                        // cleared.
                        if (index != -1) {
                            PolicyLabel item = (PolicyLabel) _policyList.getModel().getElementAt(index);
                            _policyList.setToolTipText(item.getDescription());
                        }

                        else {
                            _policyList.setToolTipText(null);
                        }
                    }
                });

                // Each PolicyLabel draws its own cell, so the model must hold only PolicyLabel
                // items.
                _policyList.setCellRenderer(new DefaultListCellRenderer() {
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                            boolean cellHasFocus) {
                        return ((PolicyLabel) value).getListCellRendererComponent(list, value, index, isSelected,
                                cellHasFocus);
                    }

                });

                // Row 1 of the grid: the no-policies label, later joined by the manage link.
                _panelPolicyCount = new JPanel();
                _panelPolicyCount.setLayout(new WrappedFlowLayout(FlowLayout.LEFT, 0, 0));
                _panelPolicyCount.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                _panelPolicyCount.setBackground(Color.white);
                _noPolicyLabel.setTextLiteral("");
                _panelPolicyCount.add(_noPolicyLabel);

                // All rows share column 2 with width 10; rows 1 to 4 hold the count panel, list,
                // button and status panel.
                gc.gridwidth = 10;
                gc.gridx = 2;
                gc.gridy = 1;
                gc.weighty = 0.0;
                panel.add(_panelPolicyCount, gc);

                // Row 2 is added while weighty is still 0.0 from the count panel row.
                phead.add(new JScrollPane(_policyList), BorderLayout.CENTER);

                gc.gridy = 2;
                panel.add(phead, gc);

                // Since _hideApplyAndStatus can be true only when the key exists, this reduces to
                // !_hideApplyAndStatus.
                if (!(o.containsKey("HideApplyAndStatus") && _hideApplyAndStatus)) {
                    // Add the Apply button at the bottom
                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setBackground(Color.white);
                    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

                    // The button calls onApply; valueChanged, applyFinished and onApply enable and
                    // disable it.
                    _applyButton = new MVPButton("ApplyPolicy");
                    _applyButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            onApply();
                        }
                    });
                    // by default the apply button should be disabled
                    _applyButton.setEnabled(false);
                    // The accessible name comes from the localized "Apply" string, not from the
                    // button's own label key.
                    _applyButton.getAccessibleContext().setAccessibleName(_labels.getString("Apply"));

                    buttonPanel.add(_applyButton);

                    gc.gridx = 2;
                    gc.gridy = 3;
                    gc.weighty = 0.0;
                    panel.add(buttonPanel, gc);
                    // create the panel for the status rows
                    JPanel overlapPanel = new JPanel();
                    overlapPanel.setLayout(new OverlayLayout(overlapPanel));
                    overlapPanel.setBackground(Color.white);

                    // The status panel gets an empty option table and a back-reference to this
                    // panel.
                    Hashtable t = new Hashtable(0, 5);
                    _asap = new ApplyPolicyStatusPanel(_conduit, this, t, false);
                    _asap.setPreferredScrollableViewportSize(new Dimension(450, 100));
                    JScrollPane applyTaskScroll = new JScrollPane(_asap);
                    applyTaskScroll.setBorder(BorderFactory.createLineBorder(Color.black));
                    applyTaskScroll.setBackground(Color.white);
                    overlapPanel.add(applyTaskScroll);

                    gc.gridx = 2;
                    gc.gridy = 4;
                    gc.weighty = 1.0;
                    panel.add(overlapPanel, gc);
                }

                // Target is read again here; an absent key gives "", so the tokenizer yields no
                // devices and nothing is requested.
                add(panel);

                // Get the target name and the capabilities of the selected
                // printer and/or printservers
                if (o.containsKey("Target"))
                    _target = (String) o.get("Target");

                else
                    _target = "";

                // Two keys per target: for "a;b" this requests a.category, a.connectedDevices,
                // b.category and b.connectedDevices, and _outstandingCalls becomes 4.
                Vector requests = new Vector(50);
                StringTokenizer st = new StringTokenizer(_target, ";");

                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    requests.addElement(token + ".category");
                    requests.addElement(token + ".connectedDevices");
                    _outstandingCalls += 2;
                }

                // With no targets nothing is requested, and the list stays disabled until
                // initialize or updateCapabilities enables it.
                if (requests.size() > 0)
                {
                    _conduit.getData(requests, (DataListener)this);

                }

                // Registered only after the list is built; event() unregisters it for a moment
                // while it edits the model.
                _policyList.addListSelectionListener(this);

                // The static launcher is refreshed on each full build.
                _taskLauncher = TaskLaunchManager.getTaskLauncher();
            } // end else for state check
        } // end else for authentication check
    }

    /**
     * Can run more than once: the policy fetch happens only while _result is null, and observers
     * are removed before they are added again. Work on Swing components is queued with
     * invokeLater, in this order: fill the list, update the count, then apply the initial
     * selection.
     */
    public void initialize() {
        registerForEvent(MVEventListener.EVENT_OPEN, this);
        // Get the policy names and descriptions from the devicePolicyService
        if (_result == null) {
            try {
                // Each child of the reply must be a MapElem with policyName, policyId, policyType
                // and policyDescription strings.
                _result = _conduit.callRule("CallService", new ListElem().add("DevicePolicy")
                        .add("Configure").add(new ListElem().add("List")));

                // The maps are keyed by name and id, so a repeated policy name keeps only the last
                // label read.
                _policies.clear();
                ElementIterator iter = _result.iterator();

                for (; iter.hasNext();) {
                    MapElem policy = (MapElem) iter.next();
                    String name = policy.getChild("policyName").stringValue();
                    String id = policy.getChild("policyId").stringValue();
                    String type = policy.getChild("policyType").stringValue();
                    String descrip = policy.getChild("policyDescription").stringValue();

                    _policies.put(name, new PolicyLabel(name, type, descrip, id));
                    _policyIds.put(id, name);
                }

                // determine if we should add the manage policies link to
                // this panel
                boolean privilege = false;

                // Privilege means getPrivilege on the user, or failing that on the user's first
                // group, returns without a MethodException.
                try {
                    String user = _conduit.callRule("GetCurrentUser").stringValue();

                    // A MethodException here means the user lacks the privilege, so the first
                    // group is tried next.
                    try {
                        _conduit.callMethod(user, "getPrivilege", new ListElem()
                                .add("DevicePoliciesManage"));
                        privilege = true;
                    }

                    catch (MethodException e) {

                        // Only group 0 is checked; a user with no groups, or a group without the
                        // privilege, gets no link.
                        try {
                            Element group = _conduit.callMethod(user, "getGroups");

                            if (group.getNumChildren() > 0) {

                                _conduit.callMethod(group.getChild(0).stringValue(), "getPrivilege",
                                        new ListElem().add("DevicePoliciesManage"));
                                privilege = true;
                            }
                        }

                        catch (MethodException ex) {
                        }
                    }
                }

                catch (RuleException e) {
                    // When the current user cannot be read, the link is shown anyway.
                    privilege = true;

                }

                // The link launches the task named by its action command, DevicePoliciesManage.
                if (privilege && !_cantLinkToAnotherTask) {
                    MVPLinkLabel label = new MVPLinkLabel("UseManageDevicePolicies");
                    label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
                    label.setActionCommand("DevicePoliciesManage");
                    label.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            _taskLauncher.launchTask(e.getActionCommand());
                        }
                    });

                    // Copied to a final local so the Runnable can use it; the panel is null in the
                    // message-only layouts.
                    final MVPLinkLabel linkLabel = label;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (_panelPolicyCount != null)
                                _panelPolicyCount.add(linkLabel);
                        }
                    });

                }

                // The model is filled on the event thread, while updateCapabilities runs on the
                // calling thread and reads each target's category synchronously.
                if (_policies.size() > 0) {

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (_policyList != null) {
                                SortedListModel model = (SortedListModel) _policyList.getModel();

                                for (Enumeration e = _policies.elements(); e.hasMoreElements();) {
                                    model.addItem((PolicyLabel) e.nextElement());

                                }

                                _policyList.setEnabled(true);
                                repaint();
                            }
                        }
                    });
                    // Marks each Printer or PrintServer policy as capable or not, based on the
                    // target devices' categories.
                    updateCapabilities(_target);
                }
            }

            catch (RuleException e) {
            }

        }

        // Queued after the fill runnable, so the count reflects the list once it is filled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateCount();
            }
        });

        // If either removal throws NullPointerException, the rest of this block is skipped.
        try {
            RemoveObserverAdapter adapter = new RemoveObserverAdapter();
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", this, adapter);
            _conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, adapter);

        }

        catch (NullPointerException e) {
            // do nothing, we just want to prevent multiple registration
        }

        // Register for a change event on the devicePolicyService
        try {
            // Observers are registered before the current value is read, so a change made in
            // between is still delivered.
            _conduit.addObserver(DEVICE_POLICY_SERVICE, "change", this);

            // Get the Confirm Apply Policies setting
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user"))
                    .stringValue();

            _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", this);

            // The current value is passed through event() so that the first read and later updates
            // set the flag the same way.
            try {
                Element confirm = _conduit.callMethod(_persistentData, "getData", new ListElem()
                        .add("MarkVision").add("PersonalSettings.ConfirmApplyPolicies"));

                // If the setting cannot be read, _confirmApplyPolicies keeps its current value,
                // true on first use.
                event(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", confirm);
            }

            catch (MethodException e) {
            }
        }

        catch (OutputConduitException e) {
            // A conduit failure during registration disables the whole panel.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ApplyDevicePolicies.this.setEnabled(false);
                }
            });
        }

        // If initial data was given, select the matching policy
        SwingUtilities.invokeLater(new Runnable() {
            // invokeLater runs tasks in order, so this runs after the list-fill runnable queued
            // above and sees the filled model.
            public void run() {
                if (_initialData != null && _policyList != null) {
                    ElementIterator iter = _initialData.iterator();

                    while (iter.hasNext()) {
                        Element policy = iter.next();

                        try {
                            if (policy.hasChild("policyId")) {
                                String id = policy.getChild("policyId").stringValue();

                                // Linear search by id; each matching initial policy selects its
                                // row in turn, so the last match ends up selected.
                                for (int i = 0; i < _policyList.getModel().getSize(); i++) {
                                    if (((PolicyLabel) _policyList.getModel().getElementAt(i)).getId().equals(id)) {

                                        // Fires COMPLETE with the label text, a newline and the
                                        // localized type in parentheses, then SELECTION with the
                                        // raw type.
                                        _policyList.setSelectedIndex(i);
                                        eventOccurred(ApplyDevicePolicies.this, new String(_policyList
                                                .getSelectedValue().toString()
                                                + "\n("
                                                + _labels.getString(((PolicyLabel) _policyList
                                                        .getSelectedValue()).getType()) + ")"), MVEventListener.EVENT_COMPLETE);
                                        eventOccurred(ApplyDevicePolicies.this, new String(
                                                ((PolicyLabel) _policyList.getSelectedValue())
                                                        .getType()), MVEventListener.EVENT_SELECTION);
                                        break;

                                    }
                                }
                            }
                        }

                        catch (NotSupportedException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets a flag from the category of each target itself; connected devices are not looked at.
     * For "a;b", with a a Printer and b unreadable, Printer policies become capable and
     * PrintServer policies not. Policies of any other type keep their flag.
     */
    public void updateCapabilities(String target) {
        boolean hasPrinter = false;
        boolean hasPrintServer = false;

        if (target != null) {
            String category = null;

            // The loop only collects flags; the category request for each token is synchronous.
            for (StringTokenizer st = new StringTokenizer(target, ";"); st.hasMoreTokens();) {
                String name = st.nextToken();
                category = null;

                try {
                    category = _conduit.getData(name + ".category").stringValue();
                }

                catch (GetDataException e) {
                }

                // A token whose category read fails counts as neither type.
                if ("Printer".equals(category)) {
                    hasPrinter = true;
                }

                else if ("PrintServer".equals(category)) {
                    hasPrintServer = true;
                }
            }

            // Type comparison is exact and case-sensitive against the same two category strings.
            for (Enumeration e = _policies.elements(); e.hasMoreElements();) {
                PolicyLabel pLabel = (PolicyLabel) e.nextElement();
                String type = pLabel.getType();

                if (type.equals("Printer")) {
                    pLabel.setCapable(hasPrinter);
                }

                else if (type.equals("PrintServer")) {
                    pLabel.setCapable(hasPrintServer);
                }
            }

            // Enables the list whatever the flags are; _policyList is non-null here because a
            // non-null target means the full panel was built.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _policyList.setEnabled(true);
                    repaint();
                }
            });

        }
    }

    /**
     * A policy must be selected, since its id is read without a null check.
     */
    public Element getRunData() {
        MapElem data = new MapElem();

        // Construct the taskId
        try {
            // The service supplies a unique task id when it can.
            StringElem taskId = (StringElem) _conduit
                    .callMethod(DEVICE_POLICY_SERVICE, "GetUniqueId");
            data.addChild("taskId", taskId);

        }

        catch (MethodException e) {
            // Fallback id: Math.random() of 0.12345 gives 1234.5, whose intValue 1234 becomes
            // "1234"; values range from 0 to 9999.
            data.addChild("taskId", new StringElem((Integer.toString(new Double(Math.random()
                    * 10000).intValue()))));

        }

        // Construct the selection of policies
        data.addChild("policyId",
                new StringElem(((PolicyLabel) _policyList.getSelectedValue()).getId()));

        // The map holds only taskId and policyId; onApply adds printerSelection.
        return data;
    }

    /**
     * Tells listeners again whether the panel is complete, for the current selection.
     */
    public void refresh() {
        try {
            // With no selection, the cast gives null and isEnabled throws NullPointerException,
            // which is caught and nothing is fired.
            if (((PolicyLabel) _policyList.getSelectedValue()).isEnabled()) {
                eventOccurred(this, new String(_policyList.getSelectedValue().toString() + "\n("
                        + _labels.getString(((PolicyLabel) _policyList.getSelectedValue()).getType())
                        + ")"), MVEventListener.EVENT_COMPLETE);
            }

            else {
                eventOccurred(this, new String(""), MVEventListener.EVENT_INCOMPLETE);
            }
        }

        catch (NullPointerException npe) {
        }

    }

    /**
     * Unregisters both observers and shuts down the status panel.
     */
    public void shutDown() {
        super.shutDown();

        try {
            // Clean up by unregistering for events
            RemoveObserverAdapter adapter = new RemoveObserverAdapter();
            // Skipped when initialize never obtained the persistent-data name.
            if (_persistentData != null)
                _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmApplyPolicies", this, adapter);
            _conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, adapter);

            // In the message-only layouts _asap is null although _hideApplyAndStatus is false, and
            // the NullPointerException is caught below.
            if (!_hideApplyAndStatus) {
                _asap.shutDown();
            }

        }

        catch (NullPointerException e) {
        }

    }

    /**
     * Any failed device request disables the list, even if other devices have already resolved.
     * A fresh session has no SessionBased.AuthorizedDeviceList yet: its absence is an empty list.
     */
    public void dataRequestFailed(GetDataException e) {
        // Failures for the authorized-device list are ignored; every other failure reaches the
        // list.
        if (e.getParams().containsKey("SessionBased.AuthorizedDeviceList")) {
            return;
        }
        // The list is changed on the event thread because replies may arrive on another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _policyList.setEnabled(false);
            }
        });
    }

    /**
     * Two kinds of replies arrive here. The session's authorized-device list replaces
     * _localConduitDeviceList; any other batch is keyed by device-plus-suffix. Example for target
     * "a" (a Printer connected to s1, a PrintServer): the first batch of two keys adds a.getName
     * and s1.category, leaving the count at 2. The second batch adds s1.getName, leaving 1. The
     * third batch brings it to 0, and the list is enabled.
     */
    public void dataUpdate(Hashtable data) {

        // A reply without the AuthorizedDeviceList child leaves the previous map unchanged.
        if (data.containsKey("SessionBased.AuthorizedDeviceList")) {
            MapElem mdlist = (MapElem) data.get("SessionBased.AuthorizedDeviceList");
            if (mdlist.hasChild("AuthorizedDeviceList")) {
                _localConduitDeviceList = (Hashtable) mdlist.getChild("AuthorizedDeviceList")
                        .objectValue();
            }

        }

        else {
            // Follow-up requests from this batch are collected here and sent together at the end.
            Vector requests = new Vector(data.size(), 1);

            for (Enumeration e = data.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                // indexOf matches the suffix anywhere in the key; the device key is the text
                // before the trailing ".category".
                if (key.indexOf(".category") != -1) {
                    String category = ((Element) data.get(key)).stringValue();
                    // Categories other than Printer and PrintServer are not recorded, but their
                    // name is still requested.
                    String key2 = key.substring(0, key.length() - ".category".length());

                    if (category.equals("PrintServer")) {
                        _printservers.addElement(key2);
                    }

                    else if (category.equals("Printer")) {
                        _printers.addElement(key2);
                    }

                    // Each new request adds one outstanding call, matched by a decrement when its
                    // reply arrives.
                    requests.addElement(key2 + ".getName");
                    _outstandingCalls++;
                }

                else if (key.indexOf(".connectedDevices") != -1) {

                    // Every child must have a "name" string; each connected device's category is
                    // requested at most once per batch.
                    for (ElementIterator iter = ((Element) data.get(key)).iterator(); iter.hasNext();) {
                        String device = iter.next().getChild("name").stringValue();

                        // Skipped when the device is already classified, already answered in this
                        // batch, or already queued.
                        if (!_printservers.contains(device)) {

                            if (!_printers.contains(device)) {

                                if (!data.containsKey(device + ".category")) {

                                    if (!requests.contains(device + ".category")) {
                                        requests.addElement(device + ".category");
                                        _outstandingCalls++;
                                    }
                                }
                            }
                        }
                    }

                }

                else {
                    // Any other key is taken to end in ".getName", and that suffix is cut off to
                    // get the device key.
                    _names.put(key.substring(0, key.length() - ".getName".length()), ((Element) data
                            .get(key)).stringValue());

                }

                // One decrement per delivered key, whatever its kind.
                _outstandingCalls--;
            }

            // More requests mean replies are still to come, so enabling waits.
            if (requests.size() > 0) {
                _conduit.getData(requests, this);
            }

            else if (_outstandingCalls == 0) {
                // Enabled only if at least one printer or print server was found among the targets
                // and their connected devices.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _policyList.setEnabled(_printservers.size() > 0 || _printers.size() > 0);
                    }
                });

            }
        }
    }

    /**
     * Keeps the Apply button and the completion events in step with the selection.
     */
    public void valueChanged(ListSelectionEvent e) {
        int selected = _policyList.getSelectedIndex();

        // The button is enabled only for a selected policy marked capable; with Apply hidden, the
        // null button is never touched.
        if ((!_hideApplyAndStatus) && (selected != -1)
                && (((PolicyLabel) _policyList.getModel().getElementAt(selected)).isCapable())) {
            _applyButton.setEnabled(true);
        }

        else if (!_hideApplyAndStatus) {
            _applyButton.setEnabled(false);
        }

        // SELECTION carries the raw policy type; COMPLETE carries the label text plus the
        // localized type.
        if (selected != -1) {
            eventOccurred(this, new String(((PolicyLabel) _policyList.getSelectedValue()).getType()),
                    MVEventListener.EVENT_SELECTION);
            eventOccurred(
                    this,
                    new String(((PolicyLabel) _policyList.getSelectedValue()).toString() + "\n("
                            + _labels.getString(((PolicyLabel) _policyList.getSelectedValue()).getType())
                            + ")"), MVEventListener.EVENT_COMPLETE);

        }

        else {
            // Deselection reports the panel as incomplete with an empty string.
            eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);

        }
    }

    /**
     * Handles the ConfirmApplyPolicies setting and the policy service's change events. A change
     * payload is a list: event type, id, then a map of policy fields at index 2 (index 3 for
     * Renamed). Each branch works out a name to remove and a name to add. For example, Renamed on
     * id 7 from "A" to "B" removes A's label and adds B's, which is then selected. Unknown event
     * types change nothing.
     */
    public void event(String source, String event, Element data) {

        // data must hold a boolean value.
        if (event.equals("MarkVision.PersonalSettings.ConfirmApplyPolicies")) {
            _confirmApplyPolicies = data.booleanValue();

        }

        else if (event.equals("change")) {
            String oldName = new String();
            String newName = new String();
            String id = "";
            String type = "";
            String desc = "";
            String policyName = "";
            StringElem eventType;

            // Only the first two children are checked here; any other malformed payload throws out
            // of this method.
            try {
                eventType = (StringElem) ((ListElem) data).getChild(0);
                id = ((StringElem) ((ListElem) data).getChild(1)).stringValue();
            }

            catch (NoSuchElementException e) {
                // Events without the type and id children are logged and ignored.
                System.out.println("Invalid change event received and discarded.");

                return;
            }

            // id is replaced by the policyId in the payload map.
            if (eventType.stringValue().equals("Saved")) {
                policyName = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyName")).stringValue();
                id = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyId")).stringValue();
                type = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyType")).stringValue();
                desc = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyDescription")).stringValue();

                // Check if the policy is a renamed version of an existing
                // policy
                if (_policyIds.containsKey(id) && !((String) _policyIds.get(id)).equals(policyName)) {
                    // A known id under a different name is a rename, so the old label must go.
                    oldName = (String) _policyIds.get(id);
                }

                // A name already in the list is replaced only when it belongs to the same policy
                // and its type or description changed, so they are refreshed.
                if (!_policies.containsKey(policyName)) {
                    newName = policyName;
                } else if (policyName.equals(_policyIds.get(id))
                        && !((PolicyLabel) _policies.get(policyName)).hasTypeAndDescription(type, desc)) {
                    oldName = policyName;
                    newName = policyName;
                }
            }

            else if (eventType.stringValue().equals("Copied")) {
                // A copy is added only when its name is free; a name clash adds nothing.
                policyName = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyName")).stringValue();
                id = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyId")).stringValue();
                type = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyType")).stringValue();
                desc = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyDescription")).stringValue();

                // No oldName is set, so the original policy is left alone.
                if (!_policies.containsKey(policyName)) {
                    newName = policyName;
                }
            }

            else if (eventType.stringValue().equals("Renamed")) {
                // Renamed carries the policy map at index 3, not 2.
                policyName = ((StringElem) ((MapElem) ((ListElem) data).getChild(3))
                        .getChild("policyName")).stringValue();
                id = ((StringElem) ((MapElem) ((ListElem) data).getChild(3))
                        .getChild("policyId")).stringValue();
                type = ((StringElem) ((MapElem) ((ListElem) data).getChild(3))
                        .getChild("policyType")).stringValue();
                desc = ((StringElem) ((MapElem) ((ListElem) data).getChild(3))
                        .getChild("policyDescription")).stringValue();

                // The new name is always added, even when the id is unknown.
                newName = policyName;

                // An unknown id leaves oldName empty, so nothing is removed.
                if (_policyIds.containsKey(id)) {
                    oldName = (String) _policyIds.get(id);
                }
            }

            else if (eventType.stringValue().equals("Removed")) {
                // Only the id decides what is removed; name, type and description are read but not
                // used for it.
                policyName = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyName")).stringValue();
                id = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyId")).stringValue();
                type = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyType")).stringValue();
                desc = ((StringElem) ((MapElem) ((ListElem) data).getChild(2))
                        .getChild("policyDescription")).stringValue();

                // Removing an id that was never listed does nothing.
                if (_policyIds.containsKey(id)) {
                    oldName = (String) _policyIds.get(id);
                }
            }

            // Removal runs before addition, so when oldName equals newName the refreshed label
            // ends up in both maps and in the model.
            if (newName.length() > 0 || oldName.length() > 0) {

                // The maps change at once; the model change is queued for the event thread.
                if (oldName.length() > 0) {
                    final PolicyLabel pLabel = (PolicyLabel) _policies.get(oldName);
                    _policies.remove(oldName);
                    // Removed by id, which put() restores below when the same policy is re-added.
                    _policyIds.remove(id);

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The selection listener is detached around the edit, so removing the
                            // selected item fires no selection events.
                            _policyList.removeListSelectionListener(ApplyDevicePolicies.this);
                            ((SortedListModel) _policyList.getModel()).removeItem(pLabel);
                            _policyList.addListSelectionListener(ApplyDevicePolicies.this);
                            updateCount();
                        }
                    });
                }

                // A new label is built from the payload and gets its id through setId.
                if (newName.length() > 0) {
                    final PolicyLabel label = new PolicyLabel(newName, type, desc);
                    label.setId(id);
                    _policies.put(newName, label);
                    _policyIds.put(id, newName);

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SortedListModel model = (SortedListModel) _policyList.getModel();
                            // The listener is detached again, so adding and selecting the label
                            // does not run valueChanged.
                            _policyList.removeListSelectionListener(ApplyDevicePolicies.this);
                            model.addItem(label);
                            // The new or refreshed policy becomes the selection and is scrolled
                            // into view.
                            _policyList.setSelectedValue(label, true);
                            _policyList.addListSelectionListener(ApplyDevicePolicies.this);
                            updateCount();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null for a device whose ".getName" reply has not arrived.
     */
    public String getDeviceName(String device) {
        return (String) _names.get(device);
    }

    /**
     * Re-enables Apply for a capable selection; _applyButton must exist, so callers check
     * _hideApplyAndStatus.
     */
    public void applyFinished() {
        int selected = _policyList.getSelectedIndex();
        _applyButton.setEnabled(selected != -1
                && ((PolicyLabel) _policyList.getModel().getElementAt(selected)).isCapable());
    }

    /**
     * Does nothing in the message-only layouts, where _policyList is null.
     */
    protected void updateCount() {
        if (_policyList != null) {

            // Zero items shows the localized "NoPoliciesOnServer" text; otherwise the label is
            // blanked.
            if (_policyList.getModel().getSize() == 0) {
                _noPolicyLabel.setText("NoPoliciesOnServer");
            }

            else {
                _noPolicyLabel.setTextLiteral("");
            }

            if (!_hideApplyAndStatus)
                applyFinished();
        }
    }

    /**
     * Collects every target, and every device connected to a target, whose category equals the
     * policy type. For "a;b" with policy type Printer, where a is a Printer and b is a PrintServer
     * connected to printer p1, the list is ["a","p1"]. All category reads are synchronous.
     */
    protected void onApply() {
        PolicyLabel pl = (PolicyLabel) _policyList.getSelectedValue();

        ListElem authorizedDevices = new ListElem();
        String device;

        // A policy must be selected, since its type is read without a null check.
        for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens();) {
            device = st.nextToken();

            try {

                // A failed category read only skips the target itself; its connected devices are
                // still checked.
                if (pl.getType().equals(_conduit.getData(device + ".category").stringValue())) {
                    authorizedDevices.add(device);
                }
            }

            catch (GetDataException e) {
            }

            // A failure inside this loop abandons that target's remaining connected devices.
            try {
                ElementIterator i = _conduit.getData(device + ".connectedDevices").iterator();

                for (; i.hasNext();) {
                    String dev = i.next().getChild("name").stringValue();

                    // A device reached from two targets is added only once.
                    if (authorizedDevices.hasChild(dev))
                        continue;

                    if (pl.getType().equals(_conduit.getData(dev + ".category").stringValue())) {
                        authorizedDevices.add(dev);
                    }
                }
            }

            catch (OutputConduitException e) {
            }
        }

        MapElem printerSelection = new MapElem();

        // 0 is the value JOptionPane returns for the Yes button, so closing the dialog or choosing
        // No cancels.
        final int yes = 0;

        int selection = yes;

        // Without confirmation the apply goes ahead as if Yes were chosen.
        if (_confirmApplyPolicies) {
            selection = JOptionPane.showConfirmDialog(this, _labels
                    .getString("ApplyToSelectedDevicesNow"), _labels.getString("ApplyPolicies"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        }

        if (selection == yes) {
            // The button stays disabled until applyFinished, or until the service call fails.
            _applyButton.setEnabled(false);

            // Create and send the task
            MapElem id = (MapElem) getRunData();
            // The device list is sent as a selection of type deviceIdList.
            printerSelection.addChild("typeName", new StringElem("deviceIdList"));
            printerSelection.addChild("typeData", authorizedDevices);
            id.addChild("printerSelection", printerSelection);

            eventOccurred(this, _labels.getString("StartedApplyingPolicy") + ": "
                    + _policyList.getSelectedValue().toString(), MVEventListener.EVENT_STATUSMESSAGE);

            // Nested as CallService(DevicePolicy, Control, [Run, [ApplyPolicy, runData]]).
            final ListElem param = new ListElem().add("ApplyPolicy").add(id);
            final ListElem param2 = new ListElem().add("Run").add(param);

            // The service call is handed to _conduit.post as a Runnable instead of being made
            // here.
            _conduit.post(new Runnable() {
                public void run() {

                    try {
                        _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add(
                                "Control").add(param2));
                    }

                    catch (RuleException re) {
                        // A rejected run re-enables the button so the user can try again.
                        _applyButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Returns true for an empty or null target and for a "prtSnmp" device type. Otherwise it
     * returns the boolean from the device's ".getDeviceAuthenticationState" and false when that
     * read fails. It also asks the local conduit for the authorized-device list, whose reply
     * reaches dataUpdate.
     */
    boolean checkTargetAuthenticationState(Object target) {
        Vector requests;
        boolean requestedState = false;
        BooleanElem requestdValue;
        String deviceType = null;
        String targetNme = (new String());
        String devAdr2 = (String) target;
        requests = new Vector(1, 1);
        // The authorized-device list is requested even for an empty target.
        requests.addElement("SessionBased.AuthorizedDeviceList");
        _localConduit.getData(requests, this);

        // The target string is taken to have at least 22 characters; the device type is read from
        // index 22 on.
        if ((devAdr2 != null) && (!devAdr2.equals(""))) {
            int ind1 = 22;
            deviceType = devAdr2.substring(ind1);

            if (deviceType.startsWith("prtSnmp")) {
                requestedState = true;// no funcationality as yet.
            } else {
                // For a "prt" type, the device queried is the name of the last MapElem child in
                // the target's connected devices.
                if (deviceType.startsWith("prt")) {

                    try {
                        ElementIterator el = _conduit.getData(devAdr2 + ".connectedDevices").iterator();

                        while (el.hasNext()) {
                            Element elemenet = el.next();

                            if (elemenet instanceof MapElem) {
                                targetNme = elemenet.getChild("name").stringValue();
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // Any other type queries the target itself.
                    targetNme = (String) target;
                }

                // Any failure, including a non-boolean reply, leaves the result false.
                try {
                    requestdValue = (BooleanElem) _conduit.getData(targetNme
                            + ".getDeviceAuthenticationState");

                    if (requestdValue.booleanValue()) {
                        requestedState = true;
                    }

                    else {
                        requestedState = false;
                    }
                } catch (Exception ex) {
                }
            }

        } else {
            requestedState = true;
        }

        return requestedState;
    }

    /**
     * Resolves the device name the same way as checkTargetAuthenticationState. A device counts as
     * authorized when ".getAdapterAuthorizedState" is true or the device is in
     * _localConduitDeviceList; a failed read gives false.
     */
    boolean checkTargetAuthorizedState(Object target) {
        Vector requests;
        boolean requestedState = false;
        boolean requestdValue;
        String deviceType = null;
        String targetNme = (new String());
        String devAdr2 = (String) target;

        // Unlike the authentication check, an empty target sends no request for the list.
        if ((devAdr2 != null) && (!devAdr2.equals(""))) {
            int ind1 = 22;
            // The same 22-character rule applies; the type is read from index 22 on.
            deviceType = devAdr2.substring(ind1);
            requests = new Vector(1, 1);
            requests.addElement("SessionBased.AuthorizedDeviceList");
            _localConduit.getData(requests, this);

            // The "prtSnmp" prefix is tested before "prt", which it also starts with.
            if (deviceType.startsWith("prtSnmp")) {
                requestedState = true; // no functionality as yet.
            } else {
                // The last MapElem child's name wins if several connected devices are listed.
                if (deviceType.startsWith("prt")) {

                    try {
                        ElementIterator el = _conduit.getData(devAdr2 + ".connectedDevices").iterator();

                        while (el.hasNext()) {
                            Element elemenet = el.next();

                            if (elemenet instanceof MapElem) {
                                targetNme = elemenet.getChild("name").stringValue();
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // Any other type looks up the target string itself.
                    targetNme = (String) target;
                }

                try {
                    requestdValue = ((BooleanElem) _conduit.getData(targetNme
                            + ".getAdapterAuthorizedState")).booleanValue();

                    // Uses whatever map the latest AuthorizedDeviceList reply installed; before
                    // any reply it is the empty initial table.
                    boolean contains = _localConduitDeviceList.containsKey(targetNme);

                    // Either source is enough to count the device as authorized.
                    if (requestdValue || contains) {
                        requestedState = true;

                    } else {
                        requestedState = false;
                    }
                } catch (Exception ex) {
                }
            }

        } else {
            requestedState = true;
        }

        return requestedState;
    }

}
