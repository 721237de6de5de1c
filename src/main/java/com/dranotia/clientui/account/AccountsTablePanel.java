package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MVWizardListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is instantiated when the Accounts item in the accounts pane is clicked. It is used to add, remove,
 * edit, copy and view accounts.
 */
public class AccountsTablePanel extends AbstractTablePanel implements MVEventListener, MVWizardListener, ActionListener {

    // #########################################################################
    // Class Constants
    // #########################################################################
    // Column names in the table.
    private static final String[] COLUMNS = { _labels.getString("AccountName"), _labels.getString("GroupAssociation"),
            _labels.getString("PasswordEnabled"), _labels.getString("Privileges"), _labels.getString("FolderAccess"),
            _labels.getString("LastLoggedIn") };

    private static final Log LOG = LogFactory.getLog(AccountsTablePanel.class);

    // #######################################################################
    // Member variables
    // #######################################################################

    /**
     * Whether any user accounts exist.
     */
    private boolean _hasUsers;

    private VisualProxy _adminProxy;

    private Element _adminElement;

    private Map _allAccountsData;

    private String _currentUser;

    private Map _listenerHash;

    private VisualProxy _accountsPaneProxy;

    SynchronizationMonitor _monitor;

    private Timer _timerSynchronize;

    // #######################################################################
    // Methods
    // #######################################################################

    /**
     * Constructor.
     * 
     * @param conduit
     *            Output conduit of the current tree.
     */
    public AccountsTablePanel(OutputConduit conduit) {
        // Call super constructor.
        super(conduit, "AccountsTablePanel", "AccountsTable", COLUMNS);

        // Get the name of the current user.
        try {
            // Call the object method to get the value.
            _currentUser = _conduit.callRule("GetCurrentUser").stringValue();
        } catch (RuleException e) {
            // Falls back to the name "Administrator" only when the rule fails with no message and
            // no name was set; any other failure leaves _currentUser unset.
            if (e.getMessage() == null && _currentUser == null) {
                _currentUser = "Administrator";
            }
        }
    }

    /**
     * Callback for the one-shot timer started when the wizard finishes; it runs synchronize() from
     * the timer instead of from inside the event callback.
     */
    public void actionPerformed(ActionEvent ae) {
        synchronize();
    }

    /**
     * Method called when an event occurs.
     * 
     * @param source
     *            Object The element that notified.
     * @param arg
     *            Object The arguments that the event passed to-all types must be handled
     * @param event
     *            The event id.
     */
    @Override
    public boolean eventOccurred(Object source, Object arg, int event) {

        // Close and wizard navigation events are handled by the super class.
        if (event == MVEventListener.EVENT_CLEAN || (event >= MVEventListener.FIRST_MESSAGE && event <= MVEventListener.LAST_MESSAGE)) {
            // Event 3 and events 4 to 8 go to the super class, and so does the call at the end of
            // synchronize that passes 3.
            return super.eventOccurred(source, arg, event);
        }

        // Jump-to event.
        if (event == MVEventListener.EVENT_COMPLETE && arg.equals("Finish")) {
            // Takes a snapshot of the wizard data now, because synchronize reads _allAccountsData
            // and would otherwise see data from an earlier wizard or none.
            _allAccountsData = ((AbstractPane) _accountsPaneProxy).getAccountsOrGroupsData();

            // call synchronize as a result of the JUMPTO event
            _timerSynchronize = new Timer(100, this);
            // The timer fires once, 100 ms later, on the Swing event thread, so synchronize runs
            // after this handler has returned true.
            _timerSynchronize.setRepeats(false);

            _timerSynchronize.start();
            return true;
        }

        // Every other event, including 9 and a 10 whose argument is not "Finish", is reported as
        // not handled.
        return false;
    }

    /**
     * Override initialize method in AbstractTablePanel. Initialize the reference to the accounts object. If case it is
     * null (it is not created yet). Iterate through the accounts and fill the table.
     */
    @Override
    public void initialize() {

        // Rebuilds every row renderer and the name-to-element map from scratch. _hasUsers is never
        // cleared here; refresh clears it before calling this method.
        Element userElement;
        String userName, groupName, password, lastLogin, privCount;

        // Get the table model for later use
        SortedTableModel model = (SortedTableModel) _table.getModel();

        // Erase all renderers.
        model.removeAllRenderers();

        // Create hashtable to keep reference of the accounts.
        _mapNametoElement = new HashMap();

        // A MethodException or RuleException stops the loop, but the rows added so far are kept
        // and super.initialize still runs.
        try {

            // Get the accounts element.
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();

            // Task ids are collected once per load and passed to every getPrivileges call. With no
            // tasks, both privilege lookups are skipped and each privilege count is 0.
            _task = TaskEnumerator.getInstance(_conduit);

            // Get a list of all tasks and populate the ListElem.
            Enumeration e = _task.getTasks().elements();
            ListElem controlledApps = new ListElem();

            while (e.hasMoreElements()) {
                Task task = (Task) e.nextElement();
                controlledApps.add(task.getId());
            }

            // Get the list of user accounts.
            Element accounts = _conduit.callMethod(_accountsObjectName, "getUsers");

            // Iterate through all the users.
            Enumeration nameEnum;
            for (ElementIterator i = accounts.iterator(); i.hasNext();) {
                // Set only when getUsers returns at least one child, and this is what allows the
                // administrator row to be added below.
                _hasUsers = true;

                // User element.
                userElement = i.next();

                // Get username.
                userName = _conduit.callMethod(userElement.stringValue(), "getName").stringValue();

                // Save the username and its respective element.
                _mapNametoElement.put(userName, userElement);

                // Get password.
                password = _conduit.callMethod(userElement.stringValue(), "getPassword").stringValue();

                // Get folders.
                Element fcabinet = _conduit.callMethod(userElement.stringValue(), "getFolders");
                // If child "0" ends in "0", the cell reads "All". Otherwise it holds the number of
                // children, so three folder children give "3", which RowRenderer formats with
                // XOfAll.
                String szCount = "";
                if (fcabinet.hasChild("0") && fcabinet.getChild("0").stringValue().trim().endsWith("0"))
                    szCount = _labels.getString("All");
                else
                    szCount = new Integer(fcabinet.getNumChildren()).toString();

                // Get Group association.
                ListElem groups;
                groups = (ListElem) _conduit.callMethod(userElement.stringValue(), "getGroups");
                // Only the first group is shown and used. A user with no group gets "", which
                // RowRenderer shows as an empty cell.
                if (groups.getNumChildren() > 0) {
                    groupName = _conduit.callMethod(groups.getChild(0).stringValue(), "getName").stringValue();
                } else {
                    groupName = "";
                }

                // Get privilege count
                String size = "";
                // These values are reset for each user, so one user's privilege names never carry
                // over into the next row.
                nameEnum = null;
                List list1 = new ArrayList();
                int tempCount1 = 0, tempCount2 = 0;

                // Privileges of the user.
                if (controlledApps.getNumChildren() > 0) {
                    // The privilege map is keyed by name, and those names are compared with the
                    // group's names below.
                    MapElem map = (MapElem) _conduit.callMethod(userElement.stringValue(), "getPrivileges",
                            controlledApps);
                    tempCount1 = map.getNumChildren();
                    nameEnum = map.getChildNames();
                    while (nameEnum.hasMoreElements()) {
                        list1.add(nameEnum.nextElement());
                    }

                }

                // Privileges of the user's group.
                List list2 = new ArrayList();
                // Group privileges are read only when the user has a group, and only from the
                // first group.
                if (controlledApps.getNumChildren() > 0 && groups.getNumChildren() > 0) {
                    MapElem map = (MapElem) _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivileges",
                            controlledApps);
                    tempCount2 = map.getNumChildren();
                    nameEnum = map.getChildNames();
                    while (nameEnum.hasMoreElements()) {
                        list2.add(nameEnum.nextElement());
                    }

                }

                // Count privileges shared by user and group only once.
                int count = compareLists(list1, list2);

                // Privileges held by both the user and the group are counted once. For example,
                // user {a,b,c} and group {b,d} give 3 + 2 - 1 = 4.
                size = new Integer(tempCount1 + tempCount2 - count).toString();
                privCount = size;

                // Get lastlogin
                lastLogin = _conduit.callMethod(userElement.stringValue(), "getLastLogin").stringValue();

                // Create rows for the table.
                model.addRenderer(new RowRenderer(userName, groupName, password, szCount, lastLogin, privCount));

            }

            // The administrator row is added only if at least one user exists, so an empty table
            // means getUsers returned nothing.
            if (_hasUsers) {

                // _adminElement keeps this value until the next load that finds users.
                // valueChanged and onEdit compare selections against it.
                _adminElement = _conduit.callMethod(_accountsObjectName, "getAdmin");

                // Get username.
                userName = _conduit.callMethod(_adminElement.stringValue(), "getName").stringValue();

                // Save the username and its respective element.
                _mapNametoElement.put(userName, _adminElement);

                // Get password.
                password = _conduit.callMethod(_adminElement.stringValue(), "getPassword").stringValue();

                // Get lastlogin
                lastLogin = _conduit.callMethod(_adminElement.stringValue(), "getLastLogin").stringValue();

                // Uses the four-argument constructor with group "Administrator", so the folders
                // and privileges cells both read "All".
                model.addRenderer(new RowRenderer(userName, "Administrator", password, lastLogin));
            }

        }

        catch (MethodException ex) {
            System.out.println("Method Exception: " + ex.getMessage());
        } catch (RuleException re) {
           System.out.println("RuleException: " + re.getMessage());
        }

        // Call initialize from super class, this will refresh the table.
        super.initialize();
    }

    /**
     * Reloads the table.
     */
    @Override
    public void refresh() {

        // Cleared before reloading, so the administrator row depends only on the users found in
        // this pass.
        _hasUsers = false;
        initialize();
        try {
            // The check runs only after the load has found no users. It uses the administrator
            // element from an earlier load, because this pass does not set one.
            if (_table.getRowCount() <= 0 && _adminElement != null) {
                _conduit.callMethod(_adminElement.stringValue(), "setLdapStatus", (new ListElem()).add(new StringElem(
                        "false")));
                _conduit.callMethod(_adminElement.stringValue(), "setSSLStatus", (new ListElem()).add(BooleanElem.FALSE));
            }
        }

        catch (MethodException me) {
            System.out.println(" Method Exception occurred : " + me.getDetail());
        }
    }

    /**
     * Called when a wizard this panel listens to closes. The listener is detached first, so a
     * later wizard can register it again.
     */
    public void wizardClosing(Map args) {

        _wizard.removeMVWizardListener(this);

        // onAdd registers this listener with the map Admin=open. When that map arrives, the
        // account Add wizard opens next instead of refreshing the table. Any other non-null map
        // does nothing.
        if (args != null) {
            String src = (String) args.get("Admin");

            if (src.equals("open")) {
                onAddWizard();
            }

        } else {

            // Refresh the table.
            refresh();

        }
    }

    /**
     * Shutdown method.
     */
    @Override
    public void shutDown() {
        // Remove the listener.
        if (_wizard != null)
            _wizard.removeMVWizardListener(this);

        if (_listenerHash != null && _dialog != null) {
            _dialog.addMVDialogListener(new Hashtable(_listenerHash));
        }

        _dialog = null;

        // Removes the observers registered in the Add and Remove branches. A failure is ignored so
        // that super.shutDown always runs.
        try {
            // Remove the observer for any modification to the list of accounts.
            _conduit.removeObserver(_accountsObjectName, "newUser", this);
            _conduit.removeObserver(_accountsObjectName, "removeUser", this);
        }

        catch (RemoveObserverException e) {

        }
        // Call super shutdown method.
        super.shutDown();
    }

    /**
     * Method that synchronizes the information between the model and the view.
     */
    @Override
    public void synchronize(SynchronizationListener listener) {

        // Dispatches on _operation. Add and Edit run their calls inside tasks posted to the
        // conduit, while Copy and Remove call the conduit directly here. Every branch ends by
        // sending event 3 and scheduling a refresh.
        try {
            _monitor = null;
            // Synchronize the create/apply properties.
            if (_operation.equals("Add")) { // Check if we are adding a new
                                                // account.

                HashMap map1, map2, map3;

                // Get the important properties.
                map1 = (HashMap) _allAccountsData.get("NamePanel");
                map2 = (HashMap) _allAccountsData.get("PrivilegePanel");
                map3 = (HashMap) _allAccountsData.get("DeviceAccessPanel");

                // Property value for name panel.
                final String accountName = (String) map1.get("accountName");
                // A key missing from NamePanel yields null, and a null group or password skips
                // that step. accountName and addPrivileges are read with no such check.
                final String originalGroup = map1.containsKey("originalGroup") ? (String) map1.get("originalGroup")
                        : null;
                final String group = map1.containsKey("group") ? (String) map1.get("group") : null;
                final String password = map1.containsKey("password") ? (String) map1.get("password") : null;

                // Property value for privilege panel.
                final MapElem addPrivileges = (MapElem) map2.get("addPrivileges");

                // Property value for device access panel
                final ArrayList addFolder = map3.containsKey("addFolder") ? (ArrayList) map3.get("addFolder") : null;

                // Listener for when a new user is added.
                try {
                    // The observer is registered before the posted task calls newUser, so that
                    // notification can reach this panel.
                    _conduit.addObserver(_accountsObjectName, "newUser", this);
                } catch (AddObserverException ox) {
                    System.out.println(" Exception occurred while Adding observer : " + ox.getObjNames() + " "
                            + ox.getDetail());
                }

                // Create a synchronization monitor.
                final SynchronizationMonitor _monitor = new SynchronizationMonitor(this, listener,
                        _labels.getString("AddingUserAccount") + ": " + accountName, _labels
                                .getString("FinishedAddingUserAccount")
                                + ": " + accountName, _labels.getString("ErrorAddingUserAccount") + ": " + accountName);

                // The task uses the local _monitor declared above, which shadows the field of the
                // same name. The outer MethodException handler reads the field instead.
                _conduit.post(new Runnable() { public void run() {  

        
                // Each incrementCalls is paired with one methodSucceeded, and finalCall closes the
                // sequence. Keep the pairs balanced when adding steps.
                try {
                    // Add a new account.    
                    _monitor.incrementCalls();

                    // newUser returns the element name of the new account, and every later call in
                    // this task targets that name.
                    String newUserElement = _conduit.callMethod(_accountsObjectName, 
                            "newUser",
                            new ListElem().add(accountName)).stringValue();

                    _monitor.methodSucceeded(null, null, null, null);
                    // Add the property "group" only if available.
                    if (group != null) {
                        // The observer on the new element is registered before addGroup is called
                        // on it.
                        _conduit.addObserver(newUserElement, "addGroup", AccountsTablePanel.this);

                        // Add the account property.
                        _monitor.incrementCalls();
                        _conduit.callMethod(newUserElement, "addGroup", new ListElem().add(group));

                        _monitor.methodSucceeded(null, null, null, null);
                    }

                    // Add the property "password" only if available.
                    if (password != null) {
                        // Add the account property.
                        _monitor.incrementCalls();

                        _conduit.callMethod(newUserElement, "setPassword",
                                                      (new ListElem()).add(new HiddenStringElem(password)));

                        _monitor.methodSucceeded(null, null, null, null);
                    }

                    // Observers for addPrivilege and addFolder are registered before those calls
                    // run.
                    _conduit.addObserver(newUserElement, "addPrivilege", AccountsTablePanel.this);
                    _conduit.addObserver(newUserElement, "addFolder", AccountsTablePanel.this);

                    // Add the privileges property.

                    _monitor.incrementCalls();

                    // Unlike the group and password steps, this call also passes the monitor to
                    // the conduit.
                    _conduit.callMethod(newUserElement, "addPrivileges", 
                                            (new ListElem()).add(addPrivileges), _monitor);

                    _monitor.methodSucceeded(null, null, null, null);

                    // Add the folder access privilege.

                    if (addFolder != null) {
                        // One incrementCalls covers the whole folder loop, so any number of
                        // folders counts as a single monitored step.
                        _monitor.incrementCalls();
                        for (int i = 0; i < addFolder.size(); i++) {
                            _conduit.callMethod(newUserElement, "addFolder",
                                                     (new ListElem()).add((String) addFolder.get(i)), _monitor);
                        }

                        // method succeeded
                        _monitor.methodSucceeded(null, null, null, null);
                    }
                    // Reached only if no step threw. On an exception the monitor is told of the
                    // failure and finalCall is skipped.
                    _monitor.finalCall();

                } catch (MethodException e) {
                    _monitor.methodFailed(e);
                    System.out.println(" Excepton caused : " + e.getDetail() + " *** " + e.getObjName());

                } catch (AddObserverException e) {
                    _monitor.synchronizationFailed(AccountsTablePanel.this);
                    System.out.println(" Exception caused : " + e.getDetail()+ " ** "+ e.getObjNames());
                }
				
} });
            }

            // Synchronize the edit property.
            // The only difference is that we REPLACE the group association and
            // may
            // be password. Rest of the properties we Append.
            else if (_operation.equals("Edit")) { // Check if we are editing an
                                                          // account.

                HashMap map3, map1 = null;
                final HashMap map2;

                final ListElem removePrivileges;
                final MapElem addPrivileges;

                final ArrayList removeFolder;
                final ArrayList addFolder;

                // Get the properties.
                map1 = (HashMap) _allAccountsData.get("NamePanel");
                map2 = (HashMap) _allAccountsData.get("PrivilegePanel");
                map3 = (HashMap) _allAccountsData.get("DeviceAccessPanel");

                // Property value for name panel.
                final String accountName = (String) map1.get("accountName");
                // NamePanel must supply prevAccountName; renameUser is called only when it differs
                // from accountName.
                final String prevAccountName = (String) map1.get("prevAccountName");
                final String accountElement = (String) map1.get("accountElement");

                final String originalGroup = map1.containsKey("originalGroup") ? (String) map1.get("originalGroup")
                        : null;
                final String group = map1.containsKey("group") ? (String) map1.get("group") : null;
                final String password = map1.containsKey("password") ? (String) map1.get("password") : null;

                addPrivileges = (MapElem) map2.get("addPrivileges");
                removePrivileges = map2.containsKey("removePrivileges") ? 
                        (ListElem) map2.get("removePrivileges") : null;

                // Property value for device access panel
                addFolder = map3.containsKey("addFolder") ? (ArrayList) map3.get("addFolder") : null;
                removeFolder = map3.containsKey("removeFolder") ? (ArrayList) map3.get("removeFolder") : null;

                // Observers on the accounts object are added on the calling thread, and the
                // per-account observers are added inside the posted task.
                try {

                    // Add the observers.
                    // If the user name was changed.
                    _conduit.addObserver(_accountsObjectName, "renameUser", AccountsTablePanel.this);
                    _conduit.addObserver(_accountsObjectName, "removeUser", AccountsTablePanel.this);

                }

                catch (AddObserverException oe) {
                    System.out.println(" Error occured while Adding Observer :: " + oe.getDetail());

                }

                // Create a synchronization monitor.

                final SynchronizationMonitor monitor = new SynchronizationMonitor (this, listener, 
                        _labels.getString("EditingUserAccount") + ": " + accountName, 
                        _labels.getString("FinishedEditingUserAccount") + ": " + accountName,
                        _labels.getString("ErrorEditingUserAccount") + ": " + accountName);

                _conduit.post(new Runnable() {
                    public void run() {
                        // Edit order: rename, remove the old group, add the new group, password,
                        // privileges (in a nested task), remove folders, add folders. Removing
                        // before adding means an item in both lists ends up present.
                        try {
                            // Add the observers.
                            _conduit.addObserver(accountElement, "setName", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "addGroup", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "removeGroup", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "addPrivilege", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "removePrivilege", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "addFolder", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "removeFolder", AccountsTablePanel.this);
                            _conduit.addObserver(accountElement, "setPassword", AccountsTablePanel.this);

                            /* Rename user */

                            // Rename the account only if the accountName has been changed.
                            if (!prevAccountName.equals(accountName)) {
                            	
                                monitor.incrementCalls();
                                _conduit.callMethod(_accountsObjectName, "renameUser",
                                              (new ListElem()).add(accountElement).add(accountName));
                                monitor.methodSucceeded(null, null, null, null);
                            }

                            // Remove the property "originalGroup" only if available.
                            if (originalGroup != null) {
                                // The group association is replaced, not appended: originalGroup
                                // is removed before group is added.
                                monitor.incrementCalls();
                                _conduit.callMethod(accountElement, "removeGroup", new ListElem().add(originalGroup));
                                monitor.methodSucceeded(null, null, null, null);
                            }

                            // Add the property "group" only if available.
                            if (group != null) {
                                // Add the account property.
                                monitor.incrementCalls();
                                _conduit.callMethod(accountElement, "addGroup", new ListElem().add(group));
                                monitor.methodSucceeded(null, null, null, null);
                            }

                            monitor.incrementCalls();
                            // The if has no braces, so methodSucceeded below runs even when no
                            // password is set, which keeps it paired with the incrementCalls
                            // above.
                            if (password != null)
                                _conduit.callMethod(accountElement, "setPassword",
                                                          (new ListElem()).add(new HiddenStringElem(password)));

                                monitor.methodSucceeded(null, null, null, null);

                            // Privilege changes are posted as a separate task with their own
                            // catch, so a failure there never reaches this task's handlers or
                            // stops the folder steps.
                            monitor.incrementCalls();
                            monitor.incrementCalls();
                            _conduit.post(new Runnable() {
                                public void run() {
                                    try {

                                        // Privileges are removed before they are added, so one
                                        // listed in both ends up granted.
                                        _conduit.callMethod(accountElement, "removePrivileges",removePrivileges);
                                        monitor.methodSucceeded(null, null, null, null);
                                    
                                        _conduit.callMethod(accountElement, "addPrivileges", 
                                                        (new ListElem()).add(addPrivileges));
                                    
                                       monitor.methodSucceeded(null, null, null, null);

                                    } catch (MethodException me) {
                                        monitor.methodFailed(me);
                                        System.out.println(" Method Exception occurred : " + me.getDetail());
                                    }
                                }

                            });

                            // Like the Add branch, each folder list counts as one monitored step
                            // no matter how many folders it holds.
                            if (removeFolder != null) {

                                monitor.incrementCalls();
                                for (int j = 0; j < removeFolder.size(); j++) {
                                    _conduit.callMethod(accountElement, "removeFolder",
                                                              (new ListElem()).add((String) removeFolder.get(j)));
                                }
                                monitor.methodSucceeded(null, null, null, null);
                            }

                            if (addFolder != null) {
                                monitor.incrementCalls();
                                for (int j = 0; j < addFolder.size(); j++) {

                                    _conduit.callMethod(accountElement, "addFolder",
                                                              (new ListElem()).add((String) addFolder.get(j)));
                                }

                                monitor.methodSucceeded(null, null, null, null);
                            }

                            // Skipped if any observer registration or method call above throws.
                            monitor.finalCall();
                        }

                        catch (AddObserverException oe) {
                            monitor.synchronizationFailed(AccountsTablePanel.this);
                            System.out.println(" Error occured while Adding Observer :: " + oe.getDetail());

                        } catch (MethodException me) {
                            monitor.methodFailed(me);
                            System.out.println(" Error occured while calling method :: " + me.getDetail());
                        }

                    }
                });

            } else if (_operation.equals("Copy")) { // Check if we are copying

                // an account.

                // Get the element to copy from the selected element in the
                // table.
                final String sourceElement = getSelectedElementList().get(0).toString();

                // Create the name of the new account.
                String tempName = _labels.getString("CopyOfX");
                // The copy name is built from the CopyOfX label with the source account's current
                // name.
                String copyName = MessageFormat.format (tempName, _conduit.callMethod(sourceElement, "getName").stringValue());

                // Add observers.
                _conduit.addObserver(_accountsObjectName, "newUser", AccountsTablePanel.this);
                // Change the name of the account.
                _conduit.addObserver(sourceElement, "setName", AccountsTablePanel.this);
                // Add the group association to the account.
                _conduit.addObserver(sourceElement, "addGroup", AccountsTablePanel.this);

                // Adds a numeric suffix until the name is unused among accounts loaded by the last
                // initialize. If copyName and copyName + " (2)" both exist, the copy gets copyName
                // + " (3)".
                String newName = copyName;
                int number = 2;
                while (_mapNametoElement.containsKey(newName)) {
                	newName = copyName + " (" + number + ")";
                    number++;
                }

                // Create the synchronization monitor.
                final SynchronizationMonitor monitor = _monitor = new SynchronizationMonitor (this, listener,
                        _labels.getString("CopyingUserAccount") + ": " + newName, 
                        _labels.getString("FinishedCopyingUserAccount") + ": " + newName,
                        _labels.getString("ErrorCopyingUserAccount") + ": " + newName);

                // Copy the new account.
                monitor.incrementCalls();
                // The copy runs directly on the calling thread, not through conduit.post.
                _conduit.callMethod(_accountsObjectName, "copyUser", new ListElem().add(sourceElement).add(newName));
                monitor.methodSucceeded(null, null, null, null);

                monitor.finalCall();
            } else if (_operation.equals("Remove")) { // Check if we are
                                                          // deleting any
                                                          // element.

                // There might be multiple accounts to be deleted.
                // Loop through each element that has to be deleted.
                String elemName = "";
                // All names are fetched before any removeUser call, for use in the monitor
                // messages.
                ArrayList selected = new ArrayList();
                for (int i = 0; i < getSelectedElementList().size(); i++) {
                    final String elementString = getSelectedElementList().get(i).toString();
                    selected.add(elementString);
                    // The first name has no separator, so three accounts give "A, B, C".
                    if (elemName != null && elemName.length() > 0) {

                        elemName += ", " + _conduit.callMethod(elementString, "getName").stringValue();
                    } else {
                        elemName = _conduit.callMethod(elementString, "getName").stringValue();

                    }
                }
                // Register for removeUser notification.
                _conduit.addObserver(_accountsObjectName, "removeUser", AccountsTablePanel.this);

                // Create the synchronization monitor.
                SynchronizationMonitor monitor = _monitor = new SynchronizationMonitor (this, listener,
                        _labels.getString("RemovingUserAccount(s)") + ": " + elemName, 
                        _labels.getString("FinishedRemovingUserAccount(s)") + ": " + elemName,
                        _labels.getString("ErrorRemovingUserAccount(s)") + ": " + elemName);

                // Delete the elements.
                for (int i = 0; i < selected.size(); i++) {
                    // Each removal is its own monitored step. A failure stops the loop, and the
                    // accounts already removed stay removed.
                    monitor.incrementCalls();
                    _conduit.callMethod(_accountsObjectName, "removeUser", new ListElem().add(selected.get(i).toString()));
                    monitor.methodSucceeded(null, null, null, null);
                }

                monitor.finalCall();
            }
        }

        catch (AddObserverException oe) {
            System.out.println(" Error occured while calling method :: " + oe.getDetail());

        } catch (MethodException me) {
            // Only the field _monitor is checked here. The Copy and Remove branches store their
            // monitors in it, and one is created here when the failure comes before that.
            if (_monitor == null)
                _monitor = new SynchronizationMonitor(this, listener, null, null,
                        _labels.getString(_operation.equals("Copy") ? "ErrorCopyingUserAccount" : "ErrorRemovingUserAccount(s)"));
            _monitor.methodFailed(me);
            System.out.println(" Error occured while calling method :: " + me.getDetail());
        }

        // Sends event 3 through eventOccurred, which hands it to the super class.
        eventOccurred(this, new String(""), MVEventListener.EVENT_CLEAN);

        // Reloads this table and the other table after 200 ms. This is a fixed delay, not a wait
        // for the posted tasks to finish.
        Timer timer = new Timer(200, new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                refresh();
                refreshOtherTable();
            }

        });

        timer.setRepeats(false);
        timer.start();

    }

    /**
     * Override method from AbstractTablePanel. Method that creates add wizard, create the wizard, register for the
     * events and display the menu.
     */
    @Override
    protected void onAdd() {

        // With no user accounts, the administrator panel wizard opens first. Once it closes with
        // Admin=open, wizardClosing opens the account wizard.
        if (!_hasUsers) {
            // Create the pane.
            Map hash = new HashMap(2);
            hash.put("Color", new Color(148, 186, 222));
            hash.put("Line", new Boolean(true));

            Map args = new HashMap();
            // Set the operation
            args.put("operation", "Add");
            // Set the name of the accounts object.
            args.put("accountsObject", _accountsObjectName);

            // The proxy must be a MasterAdminPanel, because the casts below depend on it.
            _adminProxy = _conduit.requestVisualProxy("clientui.account.MasterAdminPanel", args);

            ((MasterAdminPanel) _adminProxy).registerForEvent(MVEventListener.EVENT_DIRTY, this);

            ((MasterAdminPanel) _adminProxy).registerForEvent(MVEventListener.EVENT_CLEAN, this);

            // Events 4 to 8, 9 and 10 are routed to this panel. Event 10 with "Finish" starts
            // synchronize.
            _wizard = new MVWizard(this, _conduit, _adminProxy, _extraInfo);
            // Register for events.
            for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
                _wizard.registerForEvent(i, this);

            _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
            _wizard.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
            // This map tells wizardClosing to continue into onAddWizard instead of refreshing the
            // table.
            _wizard.addMVWizardListener(this, Collections.singletonMap("Admin", "open"));

            _wizard.show();
        }

        else {

            // Once users exist, the account wizard opens directly.
            onAddWizard();
        }
    }

    /**
     * Opens the account Add wizard. _operation must be "Add" before Finish, because synchronize
     * chooses its branch from it.
     */
    void onAddWizard() {

        _operation = "Add";

        // Create the pane.
        Map args = new HashMap(3);

        // Set the operation
        args.put("operation", "Add");

        // Set the name of the accounts object.
        args.put("accountsObject", _accountsObjectName);

        // The AccountsPane gets three panels starting at pane 0. synchronize later reads back
        // NamePanel, PrivilegePanel and DeviceAccessPanel from getAccountsOrGroupsData.
        Map argsHash = new HashMap(5);
        argsHash.put("account", args);
        argsHash.put("type", "account");
        argsHash.put("numberOfPanels", "3");
        argsHash.put("paneNumber", "0");

        _accountsPaneProxy = _conduit.requestVisualProxy("clientui.account.AccountsPane", argsHash);

        // Create the wizard.
        _wizard = new MVWizard(this, _conduit, _accountsPaneProxy, _extraInfo);

        // Register for events.
        _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _wizard.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        // Registered with no map, so closing this wizard refreshes the table.
        _wizard.addMVWizardListener(this, null);

        _wizard.show();
    }

    /**
     * Override method from AbstractTablePanel. Method that creates edit wizard, create the wizard, register for the
     * events and display the menu.
     */
    @Override
    protected void onEdit() {

        // Set the operation.
        _operation = "Edit";

        // Check if the current user is admin.
        if ("Administrator".equals(_currentUser)) {
            // Check if the account being edited is for the administrator
            // account.

            if (getSelectedElementList().get(0).toString().equals(_adminElement.stringValue())) {
                // Create the pane.
                Map hash = new HashMap(2);
                hash.put("Color", new Color(148, 186, 222));
                hash.put("Line", new Boolean(true));

                // This path is taken only when the current user is "Administrator" and the
                // selected element is the administrator element. It edits through
                // MasterAdminPanel, not AccountsPane.
                Map args = new HashMap();
                // Set the operation.
                args.put("operation", "Edit");
                // Set the name of the accounts object.
                args.put("accountsObject", _accountsObjectName);

                // Create the admin panel.
                _adminProxy = _conduit.requestVisualProxy("clientui.account.MasterAdminPanel", args);

                ((MasterAdminPanel) _adminProxy).registerForEvent(MVEventListener.EVENT_DIRTY, this);

                ((MasterAdminPanel) _adminProxy).registerForEvent(MVEventListener.EVENT_CLEAN, this);

                // Create the wizard.
                _wizard = new MVWizard(this, _conduit, _adminProxy, _extraInfo);

                // Register for events.
                for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
                    _wizard.registerForEvent(i, this);

                // Unlike the other wizards, events 9 and 10 are not registered here, so finishing
                // this wizard never triggers synchronize from eventOccurred.
                _wizard.registerForEvent(MVEventListener.EVENT_DIRTY, this);
                _wizard.registerForEvent(MVEventListener.EVENT_CLEAN, this);
                _wizard.addMVWizardListener(this, null);

                _wizard.show();
            } else {
                // Create the pane.
                Map args = new HashMap(3);

                // Set the operation
                args.put("operation", "Edit");
                // Set the name of the accounts object.
                args.put("accountsObject", _accountsObjectName);
                // Set the account element.
                args.put("accountElement", getSelectedElementList().get(0).toString());
                // Set the preselected group association.
                ListElem selected;

                // If getGroups fails, the account is treated as having no group. With no groups,
                // the association becomes "None". Only the first group is passed.
                String groupAssociation = "";
                selected = null;
                // Get the group association.
                try {
                    // Get the account list.
                    selected = (ListElem) _conduit.callMethod(getSelectedElementList().get(0).toString(), "getGroups");

                } catch (OutputConduitException e) {
                    // Treated as an account with no group.
                    selected = new ListElem();
                }
                try {
                    groupAssociation = ((StringElem) selected.getChild(0)).stringValue();
                } catch (NoSuchElementException nse) {
                    // "None" is sent to the pane as the association for an account with no group.
                    groupAssociation = "None";
                }
                args.put("groupAssociation", groupAssociation);

                Map argsHash = new HashMap(3);
                argsHash.put("type", "account");
                argsHash.put("account", args);
                argsHash.put("numberOfPanels", "3");
                argsHash.put("paneNumber", "0");

                _accountsPaneProxy = _conduit.requestVisualProxy("clientui.account.AccountsPane", argsHash);

                _wizard = new MVWizard(this, _conduit, _accountsPaneProxy, _extraInfo);

                _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
                _wizard.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
                _wizard.addMVWizardListener(this, null);

                _wizard.show();

            }
        } else {
            // Create the pane.
            Map args = new HashMap(3);

            // Set the operation
            args.put("operation", "Edit");
            // Set the name of the accounts object.
            args.put("accountsObject", _accountsObjectName);
            // Set the account element.
            args.put("accountElement", getSelectedElementList().get(0).toString());
            // Set the preselected group association.
            ListElem selected;

            // Same edit setup as the non-administrator branch above, used when the current user is
            // not "Administrator".
            String groupAssociation = "";
            selected = null;
            // Get the group association.
            try {
                // Get the account list.
                selected = (ListElem) _conduit.callMethod(getSelectedElementList().get(0).toString(), "getGroups");

            } catch (OutputConduitException e) {
                // Treated as an account with no group.
                selected = new ListElem();
            }
            try {
                groupAssociation = ((StringElem) selected.getChild(0)).stringValue();
            } catch (NoSuchElementException nse) {
                groupAssociation = "None";
            }

            args.put("groupAssociation", groupAssociation);

            Map argsHash = new HashMap(5);
            argsHash.put("type", "account");

            argsHash.put("account", args);
            argsHash.put("numberOfPanels", "3");
            argsHash.put("paneNumber", "0");

            _accountsPaneProxy = _conduit.requestVisualProxy("clientui.account.AccountsPane", argsHash);

            // Create the wizard.
            _wizard = new MVWizard(this, _conduit, _accountsPaneProxy, _extraInfo);

            _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
            _wizard.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

            _wizard.addMVWizardListener(this, null);

            _wizard.show();
        }
    }

    /**
     * Override method from AbstractTablePanel. Method that deletes the selected account.
     */
    @Override
    protected void onRemove() {
        _operation = "Remove";
        remove("VerifyDeleteAccount");
    }

    /**
     * Override method from AbstractTablePanel. Method that copies the selected account.
     */
    @Override
    protected void onCopy() {
        _operation = "Copy";
        synchronize();
    }

    /**
     * Override method from AbstractTablePanel. Method that creates the Account Group Detailed view.
     */
    @Override
    protected void onView() {
        // Create the pane.
        Map args1 = new HashMap(3);
        // Set the name of the accounts object.
        args1.put("accountsObject", _accountsObjectName);
        // Set the account element.
        args1.put("accountElement", getSelectedElementList().get(0).toString());
        // The detail view gets the same "Edit" operation key that the edit panes receive.
        args1.put("operation", "Edit");
        // Set the preselected group
        String groupAssociation = "";

        ListElem selected;
        // Get the group association.
        selected = null;
        try {
            // Get the account list of groups.
            selected = (ListElem) _conduit.callMethod(getSelectedElementList().get(0).toString(), "getGroups");

        } catch (OutputConduitException e) {
            // Treated as an account with no group.
            selected = new ListElem();
        }
        // As in onEdit, only the first group is shown, and "None" is used when there is none.
        try {
            groupAssociation = ((StringElem) selected.getChild(0)).stringValue();
        } catch (NoSuchElementException nse) {
            groupAssociation = "None";
        }
        args1.put("groupAssociation", groupAssociation);

        Map argsHash = new HashMap(3);
        argsHash.put("type", "account");

        argsHash.put("account", args1);

        VisualProxy tempPane = _conduit.requestVisualProxy("clientui.account.ViewAccountGroupDetails", argsHash);

        // The view is a dialog of 550 x 350 pixels held in _dialog, which shutDown clears.
        _dialog = new MVDialog(this, _conduit, tempPane, MVDialog.TYPE_CLOSE, true, null, new Dimension(550, 350));

        _dialog.show();
    }

    /**
     * valueChanged overrides AbstractTablePanel's method. This is called when the selection in the table changes.
     * 
     * @param le
     *            The ListSelectionEvent for the change.
     */
    public void valueChanged(ListSelectionEvent le) {

        // If the event is final...
        if (!le.getValueIsAdjusting()) {

            // Initialize a local version of the element list.
            _selectedElementsList = new ArrayList();

            // Get the current list of selected rows in the table.
            int[] selected = _table.getSelectedRows();

            // Initialize "administrator selected" flag to false.
            boolean adminSelected = false;

            // Loop through the selected rows...
            for (int i = 0; i < selected.length; i++) {

                // Get the name of the selected row.
                String name = (String) _table.getValueAt(selected[i], 0);

                // Get the element associated with the selected name.
                String element = ((StringElem) _mapNametoElement.get(name)).stringValue();

                // Add the selected element to the list of elements.
                _selectedElementsList.add(element);

                // If the selected user is the full administrator...
                if (element.equals(_adminElement.stringValue())) {

                    // Set the flag.
                    adminSelected = true;
                }
            }

            // If a single row is selected...
            if (selected.length == 1) {

                // If the full administrator is selected...
                if (adminSelected) {

                    // Disable all the buttons.
                    setButtonsEnabled(false);

                    // If the current user is full administrator...
                    if ("Administrator".equals(_currentUser)) {

                        // Enable the edit button.
                        _editButton.setEnabled(true);
                    }
                }

                // Otherwise, a normal user is selected (single row)...
                else {

                    // Enable all the buttons
                    setButtonsEnabled(true);
                }
            }

            // Otherwise, multiple accounts are selected...
            else {

                // Disable all the buttons.
                setButtonsEnabled(false);

                // If admin NOT selected then enable remove user button
                if (selected.length > 1 && adminSelected == false) {
                    // Remove is enabled only for several rows that exclude the administrator. One
                    // non-administrator row enables every button, and the administrator alone
                    // enables only Edit, and only for the "Administrator" user. No selection
                    // disables everything. Rows map back to elements through the name in column 0,
                    // so account names must be unique.
                    _removeButton.setEnabled(true);
                }
            }
        }
    }

    // Compares the elements of two lists and returns an integer
    // value of how many elements are common to both
    private int compareLists(List l1, List l2) {
        // Walks the longer list and counts its items found in the other list. A duplicate in the
        // walked list counts each time, so [a,a,b] against [a] gives 2.
        int result = 0;
        if (l1.size() >= l2.size()) {
            for (int i = 0; i < l1.size(); i++) {
                if (l2.contains(l1.get(i))) {
                    result++;
                }
            }
            return result;
        } else {
            for (int i = 0; i < l2.size(); i++) {
                if (l1.contains(l2.get(i))) {
                    result++;
                }
            }
            return result;
        }
    }

    // ########################################################################
    // RowRenderer class
    // ########################################################################
    /**
     * RowRenderer class to show each user account inside a row in the table. Provides the content for each user
     * account row in the table.
     */
    class RowRenderer implements SortedTableRenderer {
        // #####################################################################
        // Class Constants
        // #####################################################################
        // The enumeration of all possible columns.
        private static final int COLUMN_ACCOUNT_NAME = 0;

        /**
         * These indices must match the order of COLUMNS in the outer class.
         */
        private static final int COLUMN_GROUP_ASSOCIATION = 1;

        private static final int COLUMN_PASSWORD_ENABLED = 2;

        private static final int COLUMN_PRIVILEGES = 3;

        private static final int COLUMN_DEVICE_ACCESS = 4;

        private static final int COLUMN_LAST_LOGGED_IN = 5;

        /**
         * "--" stays in place only for fields the constructor does not overwrite, and the
         * six-argument constructor sets all of them.
         */
        String _name = "--", _password = "--", _folders = "--", _groupAssociation = "--", _privileges = "--",
                _lastLogin = "--";

        /**
         * Constructor for a new user account.
         * 
         * @param name
         *            Name of the user-Cannot be null.
         * @param password
         *            Password Returns- "Yes" or "No".
         */
        protected RowRenderer(String name, String group, String password, String lastLogin) {
            // Used for the administrator row. Folders and privileges are passed as "", which shows
            // "None" unless the group is "Administrator".
            this(name, group, password, "", lastLogin, "");

        }

        /**
         * Constructor for an existing user account.
         * 
         * @param name
         *            Name of the user-cannot be null.
         * @param group
         *            Group.
         * @param password
         *            Password. Returns- "Yes" or "No".
         * @param folders
         *            Folders.
         */
        protected RowRenderer(String name, String group, String password, String folders, String lastLogin,
                String privileges) {

            // group must not be null; initialize passes "" for a user with no group.
            _name = name;

            // If password for the user is null or has length zero.
            if (password == null || (password != null && password.length() == 0)) {
                // A null or empty password shows "No", and any other value shows "Yes". The
                // password text itself is never displayed.
                _password = VisualProxy._labels.getString("No");
            }

            // Else user has a password in place.
            else {
                _password = VisualProxy._labels.getString("Yes");
            }

            // Change the Administrator name.
            if (group.length() > 0 && group.equals("Administrator")) {
                // "Administrator" is shown through its label, and any other group name is shown as
                // it stands.
                _groupAssociation = VisualProxy._labels.getString(group);
            }  
            else {
                _groupAssociation = group;
            }

            // If the group associated is administrator, set all accesses.
            if (group.equals("Administrator")) {
                _folders = VisualProxy._labels.getString("All");
            }
            // Otherwise, if there is any folder access.
            else if(folders.trim().length() > 0) { 
                // The count is shown through XOfAll, so a count of 3 fills the label's placeholder
                // with "3".
                _folders = MessageFormat.format(VisualProxy._labels.getString("XOfAll"), folders);
            }
            else {
                _folders = VisualProxy._labels.getString("None");
            }

            // If the group associated is administrator, set all privileges.
            if (group.equals("Administrator")) {
                _privileges = VisualProxy._labels.getString("All");
            }
            
            // Otherwise, if there are any privileges.
            else 
                if(privileges.trim().length() > 0) {
                    _privileges = MessageFormat.format(VisualProxy._labels.getString("XOfAll"), privileges);
                }
            
                else{  
                    _privileges = VisualProxy._labels.getString("None");
                }
            // The value "n/a", with surrounding spaces ignored, is shown as the Never label.
            if (lastLogin.trim().equals("n/a")) {
                _lastLogin = VisualProxy._labels.getString("Never");
            } else {
                _lastLogin = lastLogin;
            }

        }

        // #################################################################
        // SortedTableRenderer implementation
        // #################################################################
        /**
         * setValue sets the given value. Account rows are not editable.
         * 
         * @param col
         *            The column to set the value in.
         * @param obj
         *            The value to set.
         */
        public void setValue(int col, Object obj) {
            // Do Nothing, because this table is not editable.
        }

        /**
         * getColumnClass returns the class type of the value in the column. Account rows are not editable.
         * 
         * @param col
         *            The column to set the value in.
         * @return The class type of the values in the column.
         */
        public Class getColumnClass(int col) {

            // Get the column value.
            Object containedObject = getValue(col);

            // Return the class type.
            if (containedObject instanceof String) {
                // Every cell here is a String, so this always returns JLabel.class.
                return JLabel.class;
            } else {
                return (Class) getValue(col).getClass();
            }
        }

        /**
         * getValue returns the value in the given column
         * 
         * @param col
         *            The column to set the value in.
         * @return The value if an element is found in the column
         */
        public Object getValue(int col) {

            // Find out what column we have.
            switch (col) {

            // If we have the name column...
            case COLUMN_ACCOUNT_NAME:
                return _name;

            // If we have group association column..
            case COLUMN_GROUP_ASSOCIATION:
                return _groupAssociation;

            // If we have password enabled column...
            case COLUMN_PASSWORD_ENABLED:
                return _password;

            // If we have privileges column...
            case COLUMN_PRIVILEGES:
                return _privileges;

            // If we have folder column...
            case COLUMN_DEVICE_ACCESS:
                return _folders;

            // If we have LastLoggedIn column...
            case COLUMN_LAST_LOGGED_IN:
                return _lastLogin;

            // For any other column value...
            default: {

                // Return "".
                return "";
            }
            }
        }

        /**
         * No column is editable, which is consistent with setValue ignoring its input.
         */
        public boolean isEditable(int col) {
            return false;
        }
        // #####################################################################
        // End of SortedTableRenderer implementation
        // #####################################################################
    }
    // ########################################################################
    // End of RowRenderer class
    // ########################################################################
}
