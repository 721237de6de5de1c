/*
 * Shows what an account or a group may do: a sorted list of its privileges on the left and the
 * folders it can reach on the right. The constructor reads the "type" entry of the map to pick the
 * account or group sub-map and the element path that later server calls target. It builds both
 * columns, with the folder column supplied by an AccessFolders proxy created from the same map.
 * initialize() then fills the privilege list on the Swing event thread, asking the conduit for the
 * privileges of the group, or of the account and its first group. shutDown() releases the folder
 * proxy before the panel itself.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.accountstree.Tree;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The panel to show detailed privileges and accessible folders for an account or group
 */
public class ViewAccountGroupDetails extends MVPanel {

        private static final long serialVersionUID = 1627332366464268908L;

        /**
         * Set in initialize(); turns the task ids returned by the server back into Task objects.
         */
        private TaskEnumerator _enumerator;

        /**
         * Holds Task objects, or a single String label key when there is nothing to list or the
         * server call failed.
         */
        private SortedListModel _listModel;

        /**
         * Element path used as the target of every getPrivileges/getGroups call; stays null if
         * "type" is neither "account" nor "group".
         */
        private String _targetAccountOrGroup;

        private VisualProxy _folderProxy;

        private Map _accountsOrGroupsHash;

        /**
         * Either "account" or "group"; initialize() and getTitle() branch on it.
         */
        private String _accountsOrGroups;

        /**
         * Ids of every known task, passed as the argument of each getPrivileges call.
         */
        private ListElem _listTasks;

        /**
         * Tasks granted by the account's first group; the renderer marks these in bold, so they
         * must be recorded before the list repaints.
         */
        private java.util.List<Task> _groupTasks = new java.util.ArrayList<Task>();

        public ViewAccountGroupDetails(OutputConduit con) {
            this(con, null);
        }

        /**
         * Example: a map with type "account" and an "account" sub-map whose "accountElement" is
         * "X" makes "X" the target path.
         */
        public ViewAccountGroupDetails(OutputConduit con, Map map) {
            super(con);
            _accountsOrGroups = (String) map.get("type");

            if (_accountsOrGroups.equals("account")) {
                _accountsOrGroupsHash = (Map) map.get("account");
                _targetAccountOrGroup = (String) _accountsOrGroupsHash.get("accountElement");
            }
            else if (_accountsOrGroups.equals("group")) {
                _accountsOrGroupsHash = (Map) map.get("group");
                _targetAccountOrGroup = (String) _accountsOrGroupsHash.get("groupElement");
            }

            // One row, two equal columns with a 10-pixel gap: privileges left, folders right, in
            // the order they are added at the end.
            setLayout(new GridLayout(1, 2, 10, 0));

            // Paints nothing and only reserves 10 pixels of empty space on every side.
            javax.swing.border.Border mainBorder = new javax.swing.border.Border() {

                public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                }

                public java.awt.Insets getBorderInsets(Component c) {
                    return new java.awt.Insets(10,10,10,10);
                }

                public boolean isBorderOpaque() {
                    return true;
                }

            };
            this.setBorder(mainBorder);

            MVPLabel viewPrivilegesHeading = new MVPLabel("Task");
            // create privileges panel
            JPanel privilegesPnl = new JPanel(new BorderLayout(0, 5));
            MVPLabel privilegesLbl = new MVPLabel("Privileges");
            privilegesLbl.setFont(FontFactory.getInstance().getFont( "", Font.BOLD, 12));
            privilegesPnl.add(privilegesLbl, BorderLayout.NORTH);



            _listModel = new SortedListModel();
            final MVPList privilegesList = new MVPList(_listModel);

            // String values are label keys shown through the labels resource, while Task values
            // show their icon next to the default text.
            privilegesList.setCellRenderer(new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(final JList list, final Object value,
                        final int index, final boolean isSelected, final boolean cellHasFocus) {

                    JLabel renderer = ((JLabel) super.getListCellRendererComponent(list, value,
                            index, isSelected, cellHasFocus));

                    if (value != null) {
                        if (value instanceof String) {
                            // The default renderer reuses one label for all cells, so an icon left
                            // over from a Task cell must be cleared here.
                            renderer.setIcon(null);
                            renderer.setText(VisualProxy._labels.getString(value.toString()));
                        }
                        else {
                            final Task task = (Task) value;
                            renderer.setIcon(task.getIcon());

                            // tasks granted through a group are shown in bold and marked as such
                            if (_groupTasks != null && _groupTasks.size() > 0 && _groupTasks.contains(value)) {
                                // The bold font lasts only for this cell, because the superclass
                                // call sets the list's font again on each call.
                                renderer.setFont(FontFactory.getInstance().getFont("Dialog", Font.BOLD, 11));
                                renderer.setText(renderer.getText() + " (" + VisualProxy._labels.getString("AccessibleViaGroup") + ")");
                            }
                        }
                    }
                    return renderer;
                }
            });
            InnerScrollPane scrollpane = new InnerScrollPane(privilegesList, true);
            privilegesPnl.add(scrollpane, BorderLayout.CENTER);

            // create Access Folders Panel
            JPanel accessFoldersPnl = new JPanel(new BorderLayout(0, 5));
            MVPLabel accessFoldersLbl = new MVPLabel("Folder");
            accessFoldersLbl.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 12));
            accessFoldersPnl.add(accessFoldersLbl, BorderLayout.NORTH);

            // Passing the same map makes the folder tree describe the same account or group as the
            // privilege list.
            _folderProxy = _conduit.requestVisualProxy("clientui.account.AccessFolders", map);

            // The cast requires the proxy requested above to be an AccessFolders.
            Tree tree = (Tree) ((AccessFolders) _folderProxy).getTree();
            tree.removeMouseAdapter();
            _folderProxy.registerForEvent(
                MVEventListener.EVENT_DIRTY,
                this);

            ((JComponent)_folderProxy).setBorder(BorderFactory.createEmptyBorder());

            scrollpane = new InnerScrollPane((JComponent) _folderProxy, true);

            accessFoldersPnl.add(scrollpane, BorderLayout.CENTER);

            this.add(privilegesPnl);
            this.add(accessFoldersPnl);
        }

        /**
         * The loading is queued with invokeLater, so every change to the list model happens on the
         * event thread; the server calls also run there.
         */
        public void initialize() {
            // initialize lists

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        _enumerator = TaskEnumerator.getInstance(_conduit);
                        _listTasks = new ListElem();

                        for (Enumeration e = _enumerator.getTasks().elements(); e.hasMoreElements();) {
                            Object task = e.nextElement();
                            _listTasks.add(((Task) task).getId());
                        }

                        if (_accountsOrGroups.equals("group")) {
                            // The reply is a MapElem whose child names are task ids; each one is
                            // mapped back to its Task.
                            Object retVal = _conduit.callMethod(_targetAccountOrGroup, "getPrivileges", _listTasks);

                            for (Enumeration e = ((MapElem) retVal).getChildNames(); e.hasMoreElements();) {
                                String priv = e.nextElement().toString();
                                _listModel.addItem(_enumerator.getTask(priv));
                            }
                        }

                        if (_accountsOrGroups.equals("account")) {
                            java.util.List<Object> allTasks = new ArrayList<Object>();
                            // do the groups first so privileges granted through a group can be marked
                            ListElem groupElem = (ListElem) _conduit.callMethod(_targetAccountOrGroup, "getGroups");

                            // Only child 0 is consulted, so privileges from any further group are
                            // not shown.
                            if (groupElem.getNumChildren() > 0) {
                                // get the first group
                                Object retVal = _conduit.callMethod(groupElem.getChild(
                                    0).stringValue(), "getPrivileges", _listTasks);

                                for (Enumeration e = ((MapElem) retVal).getChildNames(); e.hasMoreElements();) {
                                    String priv = e.nextElement().toString();
                                    Task t = _enumerator.getTask(priv);
                                    _groupTasks.add(t);
                                    _listModel.addItem(t);
                                }
                            }

                            // Snapshot of the group-granted tasks. Example: the group grants A and
                            // B and the account grants B and C; B is skipped here, giving A, B, C
                            // with A and B marked.
                            for (int i = 0; i < _listModel.getSize(); i++) {
                                allTasks.add(_listModel.getElementAt(i));
                            }

                            Object retVal = _conduit.callMethod(_targetAccountOrGroup, "getPrivileges",
                                _listTasks);

                            for (Enumeration e = ((MapElem) retVal).getChildNames(); e.hasMoreElements();) {
                                String priv = e.nextElement().toString();
                                if (!allTasks.contains(_enumerator.getTask(priv))) {
                                    _listModel.addItem(_enumerator.getTask(priv));
                                }
                            }

                        }

                        // The renderer translates this key, so an empty list still shows a
                        // readable line.
                        if (_listModel.getSize() < 1) {
                            _listModel.addItem(new String("NoPrivileges"));
                        }

                    } catch (MethodException methodex) {
                        System.out.println(" MethodExcption :: " + methodex);
                        // a partial list is replaced by the note that the data could not be read
                        _listModel.removeAllItems();
                        _listModel.addItem(new String("OutputConduitError"));
                    }

                }
            });

        }

        /**
         * The folder proxy was created by this panel, so it is shut down here before the panel's
         * own shutdown.
         */
        public void shutDown() {
            _folderProxy.shutDown();
            super.shutDown();
        }

        /**
         * Returns the empty string for any type other than "account" or "group".
         */
        public String getTitle() {
            String title = "";

            if (_accountsOrGroups.equals("account"))
                title = _labels.getString("ViewUserAccounts");
            else if (_accountsOrGroups.equals("group"))
                title = _labels.getString("ViewUserGroups");

            return title;
        }

    }
