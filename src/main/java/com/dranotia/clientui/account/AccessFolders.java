/*
 * Shows a folder tree where the user ticks the folders an account or group may reach, and works
 * out which folders to grant or revoke. The constructor reads the "type" entry of the given map to
 * pick the account or group being added or edited. It also wraps the tree renderer so folders
 * granted through the associated group are ticked as well. initialize, refresh and conduit
 * notifications all go through event, which posts each change with the panel's _threadId, updates
 * the _access, _selected and _groupAccess lists inside that runnable and then redraws the tree on
 * the Swing thread. selectedFolders records the user's choice, and synchronize then compares
 * _selected with _access to fill the map that getAccessFoldersData returns.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.accountstree.Tree;
import com.dranotia.clientui.folder.accountstree.TreeListener;
import com.dranotia.clientui.folder.selectiontree.RootNode;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class AccessFolders extends MVPanel implements EventListener, MVEventListener, TreeListener {
    private static final long serialVersionUID = 8400720129209817971L;

    // List of selected (enabled) folders
    private List<String> _selected = new LinkedList<String>();
    /**
     * Folders the edited account or group already holds, filled from its getFolders result and its
     * addFolder and removeFolder notifications; synchronize treats anything here that is no longer
     * in _selected as revoked.
     */
    private List<String> _access = new LinkedList<String>();
    /**
     * Folders granted through the associated group. The renderer ticks these and every folder
     * below one of them.
     */
    private List<String> _groupAccess = new CopyOnWriteArrayList<String>();
    private OutputConduit _conduit;
    private VisualProxy _tree;
    private boolean _initialized;
    /**
     * Last flag passed to findDevices.
     */
    private boolean yes;
    /**
     * Posting id for the conduit, drawn once from 0 to 9; every runnable this panel posts, in
     * event and in shutDown, uses this same id.
     */
    private int _threadId;
    /**
     * Result of the last synchronize call, keyed "addFolder" and "removeFolder"; null until
     * synchronize first runs.
     */
    private HashMap<String, ArrayList<String>> _accessFoldersHash;
    private List<AccessFoldersListener> _accessFoldersListeners = new ArrayList<AccessFoldersListener>();

    private Map<?, ?> _hash;
    /**
     * Cached getFolders list of the associated group; synchronize skips selected folders found
     * here, and removeGroup sets it back to null.
     */
    private ListElem _listGroupFolders;
    private String _accountsOrGroups;
    private Map<?, ?> _accountsOrGroupsHash;
    private String _addOrEdit;
    private String _accountElement;
    private String _groupElement;
    /**
     * Conduit object name used for observers and calls: "NewAccount" or "NewGroup" when adding,
     * and the edited element's name when editing.
     */
    private String _targetElement;
    /**
     * Current group association; null until refresh sets it, "None" when no group is associated,
     * otherwise the group's object name.
     */
    private String _groupAssociation;
    /**
     * Group the account had when the dialog opened; the tree redraw compares it with
     * _groupAssociation to tell whether the group has changed.
     */
    private String _existingGroup;

    /**
     * Constructor for dialog with an account or group
     * 
     * @param conduit
     * @param hash
     *            holds the "type" and the account or group data
     */
    public AccessFolders(OutputConduit conduit, Map<?, ?> hash) {
        super(conduit);
        _threadId = new Random(System.currentTimeMillis()).nextInt(10);
        _conduit = conduit;
        _hash = hash;
        // The map must hold a "type" entry, since it is compared without a null check.
        _accountsOrGroups = (String) _hash.get("type");

        if(_accountsOrGroups.equals("account")) {
            _accountsOrGroupsHash = (Map) _hash.get("account");

            // if editing account, otherwise is account being added.
            _addOrEdit = (String) _accountsOrGroupsHash.get("operation");
            // Adding is the default: any operation other than "Edit", including a missing one,
            // keeps the "NewAccount" name.
            _accountElement = "NewAccount";
            _targetElement = "NewAccount";

            if("Edit".equals(_addOrEdit)) {
                _accountElement = (String) _accountsOrGroupsHash.get("accountElement");
                _targetElement = _accountElement;
            }

            // Only accounts read an association here; for groups _existingGroup stays null.
            if(_accountsOrGroupsHash.containsKey("groupAssociation")) {
                _existingGroup = (String) _accountsOrGroupsHash.get("groupAssociation");
            }
        } else if(_accountsOrGroups.equals("group")) {
            _accountsOrGroupsHash = (Map) _hash.get("group");

            // if editing group, otherwise group is being added.
            _addOrEdit = (String) _accountsOrGroupsHash.get("operation");
            _groupElement = "NewGroup";
            _targetElement = "NewGroup";

            if("Edit".equals(_addOrEdit)) {
                _groupElement = (String) _accountsOrGroupsHash.get("groupElement");
                _targetElement = _groupElement;
            }
        }

        setLayout(new BorderLayout());
        setBackground(Color.white);
        _tree = _conduit.requestVisualProxy("clientui.folder.accountstree.Tree");
        // The tree reports dirty and selection events to this panel, and single selection mode
        // lets only one node be highlighted at a time.
        _tree.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _tree.registerForEvent(MVEventListener.EVENT_SELECTION, this);

        ((Tree) _tree).addTreeListener(this);
        ((Tree) _tree).getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // The original renderer is kept and called first, so the wrapper only adjusts the check
        // box it has already built.
        final TreeCellRenderer renderer = ((JTree) _tree).getCellRenderer();

        ((JTree) _tree).setCellRenderer(new TreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree,
                                                          Object value,
                                                          boolean selected,
                                                          boolean expanded,
                                                          boolean leaf,
                                                          int row,
                                                          boolean hasFocus)
            {
                Component rendCompnt = renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
                                                                             row, hasFocus);

                // Check folders the group has access to, directly or through a parent folder
                if(value instanceof RootNode) {
                    String folderPath = ((RootNode) value).getFolder();
                    // Relies on the delegate returning, for folder nodes, a JPanel whose first
                    // child is the JCheckBox; any other component makes these casts throw
                    // ClassCastException.
                    JCheckBox checkbox = (JCheckBox) ((JPanel) rendCompnt).getComponent(0);

                    // An exact match means the group was granted this folder itself.
                    if(_groupAccess.contains(folderPath)) {
                        checkbox.setSelected(true);
                    } else {
                        // A folder matching no group entry keeps whatever state the delegate gave
                        // it; this loop only ever ticks, never unticks.
                        for(Iterator i = _groupAccess.iterator();i.hasNext();) {
                            String access = (String) i.next();

                            // Only subfolders match, so group folder "F" also ticks
                            // "F._folders.folders:1" but not "F1".
                            if(folderPath.startsWith(access + ".")) {
                                checkbox.setSelected(true);
                            }
                        }
                    }
                }

                return rendCompnt;
            }
        });

        add(new JScrollPane((JComponent) _tree), BorderLayout.CENTER);
    }

    /**
     * Registers for folder and group changes when editing and loads the current folders.
     */
    public void initialize() {
        try {
            // Observers are added only on the first call, so calling initialize again reloads the
            // folders without registering twice.
            if(_initialized == false) {
                if((_addOrEdit != null) && (_addOrEdit.equals("Edit"))) {
                    _conduit.addObserver(_targetElement, "addFolder", this);
                    _conduit.addObserver(_targetElement, "removeFolder", this);
                    _conduit.addObserver(_targetElement, "addGroup", this);
                    _conduit.addObserver(_targetElement, "removeGroup", this);
                }

                _initialized = true;
            }

            if("Edit".equals(_addOrEdit)) {
                // Each folder the target already has is replayed as an addFolder event, which
                // fills _access and _selected and redraws the tree exactly as a live notification
                // would.
                ElementIterator iter = _conduit.callMethod(_targetElement, "getFolders").iterator();

                while(iter.hasNext()) {
                    Element folder = iter.next();
                    event(_targetElement, "addFolder", folder);
                }

                // The group is reloaded only when refresh has already set a real association; the
                // first child of getGroups is taken as the group, and any failure there is
                // ignored.
                if((_groupAssociation != null) && (!_groupAssociation.equals("None"))) {
                    try {
                        event(_targetElement, "addGroup", _conduit.callMethod(_targetElement, "getGroups").getChild(0));
                    } catch(Exception e) {}
                }
            } else {
                if((_groupAssociation != null) && (!_groupAssociation.equals("None"))) {}
            }
        } catch(OutputConduitException e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
        }
    }

    /**
     * An unset association is stored as "None" first. Then removeGroup drops the current group
     * and resets the association to "None", so the addGroup after it sees a change and reloads
     * the new group's folders. This depends on the two
     * posts running in posting order.
     */
    public void refresh(Map<?, ?> hash) {
        _hash = hash;

        // A map without "group" only replaces _hash and leaves the tree as it is.
        if(_hash.containsKey("group")) {
            String group = (String) _hash.get("group");
            if(_groupAssociation == null) {
                _groupAssociation = "None";
            }
            // Example: with "G1" associated and a new group "G2", removeGroup drops G1's observers
            // and folders, then addGroup sees that "None" differs from "G2", observes G2 and loads
            // its folders. Passing "G1" again reloads G1 the same way.
            event(_accountElement, "removeGroup", new StringElem(group));
            event(_accountElement, "addGroup", new StringElem(group));
        }
    }

    public void synchronize(SynchronizationListener listener) {
        int found;

        // A fresh map is built on every call, so getAccessFoldersData reflects only the latest
        // comparison.
        _accessFoldersHash = new HashMap<String, ArrayList<String>>();

        List<String> access = new ArrayList<String>();
        List<String> removeAccess = new ArrayList<String>();

        try {
            // check which folders have been added
            for(Iterator<String> j = _selected.iterator();j.hasNext();) {
                found = 0;

                String str = j.next();

                // When adding, every selected folder counts as new; when editing, only those not
                // already in _access do.
                if(_addOrEdit.equals("Add") || (!_access.contains(str))) {
                    if(_listGroupFolders != null) {
                        ElementIterator elemIter = _listGroupFolders.iterator();

                        while(elemIter.hasNext()) {
                            // Folders the associated group already grants are left out, since the
                            // account reaches them through the group.
                            if((((StringElem) elemIter.next()).stringValue()).equals(str)) {
                                found = 1;
                            }
                        }
                    }

                    if(found == 0) {
                        access.add(str);
                    }
                }
            }

            // check if any folders were removed
            for(Iterator<String> k = _access.iterator();k.hasNext();) {
                String str = k.next();

                // Example: editing with _access [A, B], _selected [B, C] and group folders [C]: C
                // is skipped as a group folder and A is listed for removal, giving only a
                // "removeFolder" entry of [A].
                if(_addOrEdit.equals("Edit") && (!_selected.contains(str))) {
                    removeAccess.add(str);
                }
            }

            // Empty lists are not stored, so a key is absent when there is nothing to add or
            // remove.
            if(access.size() > 0) {
                _accessFoldersHash.put("addFolder", (ArrayList<String>) access);
            }

            if(removeAccess.size() > 0) {
                _accessFoldersHash.put("removeFolder", (ArrayList<String>) removeAccess);
            }
        } catch(NullPointerException e) {} catch(Exception e) {}
    }

    public void event(final String objName, final String event, final Element data) {
        // Every call only posts a runnable with _threadId and returns at once; the list updates
        // happen when that runnable runs, and the redraw is then handed to the Swing thread.
        _conduit.post(_threadId, new Runnable() {
            public void run() {
                boolean refresh = false;

                // event on the account or group being edited
                if((objName != null) && _targetElement.equals(objName)) {
                    if(event.equals("addFolder")) {
                        String add = data.stringValue();
                        // Both lists are kept free of duplicates, so a folder replayed by
                        // initialize after a live notification is not added twice.
                        if(!_access.contains(add)) {
                            _access.add(add);
                        }

                        if(!_selected.contains(data.stringValue())) {
                            _selected.add(add);
                        }

                        refresh = true;
                    } else if(event.equals("removeFolder")) {
                        String remove = data.stringValue();
                        _access.remove(remove);

                        if(_selected.contains(remove)) {
                            _selected.remove(remove);
                        }

                        refresh = true;
                    } else if(event.equals("addGroup")) {
                        // skip when the group is unset or unchanged
                        if((_groupAssociation != null) &&
                           (!_groupAssociation.equals(data.stringValue())))
                        {
                            _groupAssociation = data.stringValue();

                            // "None" clears the association without observing anything.
                            if(!_groupAssociation.equals("None")) {
                                try {
                                    // add observers for group access changes (updates tree if
                                    // changes)
                                    _conduit.addObserver(_groupAssociation, "addFolder", AccessFolders.this);
                                    _conduit.addObserver(_groupAssociation, "removeFolder", AccessFolders.this);

                                    _listGroupFolders = (ListElem) _conduit.callMethod(_groupAssociation,
                                                                                       "getFolders");

                                    // The folder list is fetched a second time here to be
                                    // iterated; the first result stays cached for synchronize.
                                    ElementIterator iter01 = _conduit.callMethod(_groupAssociation,
                                                                                 "getFolders").iterator();

                                    // need to iterate over them
                                    while(iter01.hasNext()) {
                                        Element elem01 = iter01.next();
                                        // Each group folder is replayed under the group's name, so
                                        // it lands in the group branch below and joins
                                        // _groupAccess; those replays set refresh, which this
                                        // branch does not do itself.
                                        event(_groupAssociation, "addFolder", elem01);
                                    }
                                } catch(OutputConduitException oce) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            setEnabled(false);
                                        }
                                    });
                                }
                            }
                        }
                    } else if(event.equals("removeGroup")) {
                        // removes group access from tree if it is there
                        if((_groupAssociation != null) &&
                           (!_groupAssociation.equals("None")))
                        {
                            RemoveObserverAdapter roa = new RemoveObserverAdapter();
                            _conduit.removeObserver(_groupAssociation, "addFolder", AccessFolders.this, roa);
                            _conduit.removeObserver(_groupAssociation, "removeFolder", AccessFolders.this, roa);

                            // Reset to "None" rather than null so a later addGroup still passes
                            // its null check.
                            _groupAssociation = "None";
                            _groupAccess.clear();
                            _listGroupFolders = null;
                            refresh = true;
                        }
                    }
                } else { // group event
                    // Any group event other than addFolder, including removeFolder, removes the
                    // folder from _groupAccess; additions are not checked for duplicates.
                    if(event.equals("addFolder")) {
                        _groupAccess.add(data.stringValue());
                    } else {
                        _groupAccess.remove(data.stringValue());
                    }

                    refresh = true;
                }

                if(refresh) {
                    // The redraw runs on the Swing thread and reads the lists as they are when it
                    // runs, not as they were when the event was posted.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String values = "";

                            // The string joins folders with ";", for example _groupAccess [F, G]
                            // gives "F;G"; a new account or group shows the group's folders.
                            if((_targetElement != null) && _targetElement.startsWith("New")) {
                                // new account or group: show the group's folders
                                for(Iterator<String> h = _groupAccess.iterator();h.hasNext();) {
                                    values += (values.length() > 0)
                                        ? ";"
                                        : "";
                                    values += h.next();
                                }
                            } else if((_existingGroup != null) && (_groupAssociation != null) &&
                                      (!_existingGroup.equals(_groupAssociation)))
                            {
                                for(Iterator<String> h = _groupAccess.iterator();h.hasNext();) {
                                    values += (values.length() > 0)
                                        ? ";"
                                        : "";
                                    values += h.next();
                                }
                            } else { // just add the select listing
                                // Otherwise the folders ticked for the account or group itself are
                                // shown.
                                for(Iterator<String> r = _selected.iterator();r.hasNext();) {
                                    values += (values.length() > 0)
                                        ? ";"
                                        : "";
                                    values += r.next();
                                }
                            }

                            _tree.refresh(values);
                            ((JComponent) _tree).revalidate();
                            ((JComponent) _tree).repaint();
                        }
                    });
                }
            }
        });
    }

    public void addAccessFoldersListener(AccessFoldersListener listener) {
        _accessFoldersListeners.add(listener);
    }

    public void removeAccessFoldersListener(AccessFoldersListener listener) {
        _accessFoldersListeners.remove(listener);
    }

    /**
     * Fires the find devices event, or the filter event for the given folders
     * @param folders
     * @param yes
     */
    public void findDevices(String folders, boolean yes) {
        System.out.println("AccessFolders:findDevices:" + yes);
        // The flag picks the event: true fires EVENT_DIRTY with an empty string and ignores
        // folders, while false fires EVENT_SELECTION carrying the folders string.
        this.yes = yes;

        if(this.yes) {
            eventOccurred(this, new String(""), MVEventListener.EVENT_DIRTY);
        } else {
            eventOccurred(this, new String(folders), MVEventListener.EVENT_SELECTION);
        }
    }

    /**
     * @param folders semicolon separated list of selected folders
     */
    public void selectedFolders(String folders) {
        _selected.clear();

        // Event 2 is fired once on every call, before the list is refilled.
        eventOccurred(this, new String(""), MVEventListener.EVENT_DIRTY);

        // Empty pieces are dropped, so "A;;B" gives [A, B] and an empty string leaves _selected
        // empty.
        StringTokenizer tokenizer = new StringTokenizer(folders, ";");

        while(tokenizer.hasMoreTokens()) {
            _selected.add(tokenizer.nextToken());
        }
    }

    /**
     * Removes the listeners for the panel
     */
    public void shutDown() {
        super.shutDown();
        ((Tree) _tree).removeTreeListener(this);
        _tree.shutDown();

        // One adapter serves every observer removal below, including the posted ones.
        final RemoveObserverAdapter roa2 = new RemoveObserverAdapter();

        if("Edit".equals(_addOrEdit)) {
            _conduit.removeObserver(_targetElement, "addFolder", this, roa2);
            _conduit.removeObserver(_targetElement, "removeFolder", this, roa2);
            _conduit.removeObserver(_targetElement, "addGroup", this, roa2);
            _conduit.removeObserver(_targetElement, "removeGroup", this, roa2);
        }

        // This check runs inside a runnable posted with _threadId, like every change event makes
        // to _groupAssociation, so it reads the association there rather than on the calling
        // thread.
        _conduit.post(_threadId, new Runnable() {
            public void run() {
                if((_groupAssociation != null) && (!_groupAssociation.equals("None"))) {
                    _conduit.removeObserver(_groupAssociation, "addFolder", AccessFolders.this, roa2);
                    _conduit.removeObserver(_groupAssociation, "removeFolder", AccessFolders.this, roa2);
                }
            }
        });
    }

    /**
     * @return the tree
     */
    public VisualProxy getTree() {
        return _tree;
    }

    /**
     * @return folders to add and remove, as built by synchronize
     */
    HashMap<String, ArrayList<String>> getAccessFoldersData() {
        // null before synchronize has run.
        return _accessFoldersHash;
    }
}
