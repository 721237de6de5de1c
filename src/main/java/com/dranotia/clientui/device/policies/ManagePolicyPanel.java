/*
 * A Swing editor panel for creating, copying or editing one device policy: a name field, a comment
 * field, a PolicyTree of settings and a row of buttons. The constructor's target string picks the
 * mode. "NewPolicy" asks for a policy type when the panel is added, a "CopyOf" prefix loads an
 * existing policy and saves it as a new one, and any other value edits that policy in place.
 * Policy data goes through the conduit's "CallService" rule to the DevicePolicy service, using
 * List, Get, Set and GeneratePolicy requests. Results reach the widgets through
 * SwingUtilities.invokeLater, and every text edit funnels into eventOccurred(EVENT_DIRTY), which
 * decides whether Apply may run synchronize.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Implements EventListener to receive the DevicePolicy service change notifications it registers
 * for in initialize. It implements ActionListener and DocumentListener so that every edit to the
 * two text fields reaches the same dirty check.
 */
public class ManagePolicyPanel extends MVPanel implements EventListener, ActionListener, DocumentListener {

    /**
     * Observer key used both to register in initialize and to unregister in shutDown. The two
     * calls must use the same key, or the observer would stay registered after the panel is gone.
     */
    static final String DEVICE_POLICY_SERVICE = "devicePolicyService";

    JTextField _name = new JTextField(25);
    MVPLabel _nameLabel = new MVPLabel("Name", _name);
    JTextField _description = new JTextField(25);;
    MVPLabel _descriptionLabel = new MVPLabel("Comment", _description);
    PolicyTree _tree;
    TreeSelectionListener _treeSelectionListener;
    /**
     * Policy id being edited, with any "CopyOf" prefix removed. It holds "NewPolicy" for a fresh
     * policy until the first Set call returns the id the service assigned.
     */
    String _policy;
    /**
     * Type the tree was loaded for and that is sent with every Set. It is filled by initialize for
     * existing policies, by onAnyDevice, or by onSpecificDevice from the chosen device's category.
     */
    String _policyType;
    MVPButton _applyButton;
    MVPButton _undoButton;
    MVPButton _clearButton;
    MVPButton _defaultsButton;
    /**
     * True for new and copied policies until the first successful save. It switches the Undo
     * label, whether Set carries a policyId, and how refresh behaves.
     */
    boolean _newPolicy;
    ControlFactory _factory = new ControlFactory();

	/**
	 * Device id picked in the device selection dialog, written by that dialog's panel and read
	 * once OK has been pressed.
	 */
	String 	_deviceSelected;

    /**
     * The table must hold a String under "Target". The private constructor calls startsWith on it
     * right away, so a missing key fails with a NullPointerException.
     */
    public ManagePolicyPanel(OutputConduit conduit, Hashtable target) {
        this(conduit, (String)target.get("Target"));
    }

    public ManagePolicyPanel(OutputConduit conduit) {
        this(conduit, "NewPolicy");
    }

    /**
     * The fields, the tree and all buttons start disabled and the cursor is set to wait. They come
     * alive only after a load path calls setEnabled(true) and resets the cursor.
     */
    private ManagePolicyPanel(OutputConduit conduit, String target) {
        super(conduit);

        _policy = target;
        // Example: target "CopyOfabc" sets _newPolicy to true and _policy to "abc", so initialize
        // fetches policy abc but synchronize later saves it without a policyId. "NewPolicy" keeps
        // its value, and addNotify and initialize test for it exactly.
        _newPolicy = _policy.startsWith("NewPolicy") || _policy.startsWith("CopyOf");
        if (_policy.startsWith("CopyOf"))
            _policy = _policy.substring("CopyOf".length());

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        _nameLabel.setEnabled(false); // initially disabled
        _name.getDocument().addDocumentListener(this);
        _name.setEnabled(false); // initially disabled
        _descriptionLabel.setEnabled(false); // initially disabled
        _description.getDocument().addDocumentListener(this);
        _description.setEnabled(false); // initially disabled

        // Two grid rows of label, field and help button. The help column takes weightx 1 with fill
        // NONE, so extra width goes to that column and the fields keep their preferred width.
        // weighty 1 on the second row pushes both rows to the top.
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0,0,5,5);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0;
        c.weighty = 0;
        panel.add(_nameLabel, c);
        c.gridx++;
        panel.add(_name, c);
        c.gridx++;
        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        panel.add(new MVPHelpButton(_name, "DevicePoliciesName"), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy++;
        c.gridx = 0;
        c.weightx = 0;
        c.weighty = 1;
        panel.add(_descriptionLabel, c);
        c.gridx++;
        panel.add(_description, c);
        c.gridx++;
        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        panel.add(new MVPHelpButton(_description, "DevicePoliciesComment"), c);

        add(panel, BorderLayout.NORTH);

        _tree = new PolicyTree(_conduit, _factory, this);
        _tree.setEditable(true);
        _tree.setEnabled(false); // initially disabled
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("PolicyTree", false, _tree);
        add(new JScrollPane(_tree), BorderLayout.CENTER);

        panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // A new policy has no saved state to return to, so this button reads Cancel and refresh
        // only raises EVENT_OPEN. synchronize renames it to Undo after the first save.
        if (_newPolicy)
            _undoButton = new MVPButton("Cancel");
        else
            _undoButton = new MVPButton("Undo");
        // Apply and Undo are switched only through eventOccurred and setEnabled. Clear and
        // Defaults are switched only by the tree selection listener below.
        _undoButton.setEnabled(false);
        _undoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                refresh();
            }
        });
        panel.add(_undoButton);
        _applyButton = new MVPButton("Apply");
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                synchronize();
            }
        });
        panel.add(_applyButton);
        _clearButton = new MVPButton("ClearSelected");
        _clearButton.setEnabled(false);
        _clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onClear();
            }
        });
        panel.add(_clearButton);
        _defaultsButton = new MVPButton("SetSelectedDefaults");
        _defaultsButton.setEnabled(false);
        _defaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onDefaults();
            }
        });
        panel.add(_defaultsButton);
        // Kept in a field so shutDown can remove the same listener instance.
        _treeSelectionListener = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                boolean enabled = !_tree.isSelectionEmpty();
                _clearButton.setEnabled(enabled);
                _defaultsButton.setEnabled(enabled);
            }
        };
        _tree.getSelectionModel().addTreeSelectionListener(_treeSelectionListener);

        add(panel, BorderLayout.SOUTH);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
	/**
	 * Single entry point for the dirty check. The event is never read, which is why the document
	 * callbacks and the load paths call it with null.
	 */
	public void actionPerformed(ActionEvent event) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}
    /**
     * Only an exact "NewPolicy" target prompts here, because copies already have a type from
     * initialize. The prompt is posted to the conduit instead of being shown inside addNotify.
     */
    public void addNotify() {
        super.addNotify();

        if (_policy.equals("NewPolicy")) {
            _conduit.post(new Runnable() {
                public void run() {
                    // If the top-level ancestor is not a Frame, null is passed and JOptionPane
                    // falls back to its shared default frame.
                    Frame frame = (getTopLevelAncestor() instanceof Frame)?(Frame)getTopLevelAncestor():null;
                    MVPRadioButtonGroup group = new MVPRadioButtonGroup();
                    final MVPRadioButton anyPrinter = new MVPRadioButton("ForAnyPrinter");
                    group.add(anyPrinter);
                    final MVPRadioButton anyPrintServer = new MVPRadioButton("ForAnyPrintServer");
                    group.add(anyPrintServer);
                    final MVPRadioButton specificDevice = new MVPRadioButton("BasedOnASpecificDevice");
                    group.add(specificDevice);
                    MVPHelpButton anyPrinterHelpButton = new MVPHelpButton(anyPrinter, "DevicePoliciesNewAny");
                    MVPHelpButton anyPrintServerHelpButton = new MVPHelpButton(anyPrintServer, "DevicePoliciesNewAny");
                    MVPHelpButton specificHelpButton = new MVPHelpButton(specificDevice, "DevicePoliciesNewSelected");
                    JPanel triplet = new JPanel(new GridBagLayout());
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0;
                    triplet.add(anyPrinter, c);
                    c.gridx = 1;
                    c.gridy = 0;
                    c.anchor = GridBagConstraints.NORTHEAST;
                    triplet.add(anyPrinterHelpButton, c);
                    JPanel panel = new JPanel(new GridBagLayout());
                    c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0;
                    panel.add(anyPrintServer, c);
                    c.gridx = 1;
                    c.gridy = 0;
                    c.anchor = GridBagConstraints.NORTHEAST;
                    panel.add(anyPrintServerHelpButton, c);

                    JPanel subpanel = new JPanel(new GridBagLayout());
                    c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0;
                    subpanel.add(specificDevice, c);
                    c.gridx = 1;
                    c.gridy = 0;
                    c.anchor = GridBagConstraints.NORTHEAST;
                    subpanel.add(specificHelpButton, c);

                    // Preselecting the first radio button guarantees that one is always chosen, so
                    // the final else branch below means "based on a specific device".
                    group.setSelected(anyPrinter.getModel(), true);
                    Object[] labels = {
                        VisualProxy._labels.getString("Continue"),
                        VisualProxy._labels.getString("Cancel")
                    };
                    // With a custom options array, showOptionDialog returns the index of the
                    // pressed option. YES_OPTION (0) therefore means labels[0], Continue. Cancel
                    // returns 1 and closing the window returns CLOSED_OPTION; both take the else
                    // branch.
                    if (JOptionPane.showOptionDialog(frame, new Object[]{triplet, panel, subpanel}, VisualProxy._labels.getString("NewPolicy"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]) == JOptionPane.YES_OPTION) {
                        // The chosen loader is posted back to the conduit, not run on the Swing
                        // thread, because onAnyDevice and onSpecificDevice make service calls.
                        _conduit.post(new Runnable() {
                            public void run() {
                                if (anyPrinter.isSelected())
                                    onAnyDevice("Printer");
                                else if (anyPrintServer.isSelected())
                                    onAnyDevice("PrintServer");
                                else
                                    onSpecificDevice();
                            }
                        });
                    } else {
                        // Abandoning creation raises COMPLETE and then OPEN, the same pair used
                        // when onAnyDevice fails or the device dialog is cancelled.
                        eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_OPEN);
                    }
                }
            });
        }
    }
    /**
     * Every document change, including attribute changes, re-runs the dirty check. Load code
     * detaches this listener around setText so that filled-in text does not count as an edit.
     */
    public void changedUpdate(DocumentEvent event) {
        actionPerformed(null);
    }
    /**
     * Observer callback for DevicePolicy service changes. Child 0 is the kind of change and child
     * 1 the policy id. The panel closes itself only when the removed id equals the one it is
     * editing.
     */
    public void event(String method, String regexp, Element event) {
        if (event.getChild(0).stringValue().equals("Removed")) {
            if (event.getChild(1).stringValue().equals(_policy))
                shutDown();
        }
    }
    /**
     * On DIRTY, Apply is enabled only if the trimmed name is non-empty and the root Node reports
     * complete, while Undo is always enabled. The super call then receives DIRTY or CLEAN to
     * match. Example: a name of "  " trims to length 0, so Apply stays off and CLEAN is passed up
     * even though Undo is on. The tree's root must be a Node for this cast.
     */
    public boolean eventOccurred(Object client, Object data, int event) {
        switch (event) {
        case MVEventListener.EVENT_DIRTY:
            boolean enabled = _name.getText().trim().length() > 0 && ((Node)_tree.getModel().getRoot()).isComplete();
            _applyButton.setEnabled(enabled);
            _undoButton.setEnabled(true);
            // The DIRTY case returns here so super is called only once, with the recomputed event.
            // CLEAN falls through to the shared super call below.
            return super.eventOccurred(client, data, enabled? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
        case MVEventListener.EVENT_CLEAN:
            _applyButton.setEnabled(false);
            _undoButton.setEnabled(false);
            break;
        }
        return super.eventOccurred(client, data, event);
    }
    /**
     * Registers the observer before loading anything, so a removal that happens during the load
     * still reaches event. For a new policy only a default name is set here; the tree stays empty
     * and disabled until the addNotify prompt loads a type.
     */
    public void initialize() {
        try {
            _conduit.addObserver(DEVICE_POLICY_SERVICE, "change", this);
            if (_policy.equals("NewPolicy")) {
                String temp = _labels.getString("PolicyX");
                // The List reply is iterated as a collection of entries that each carry a
                // policyName child.
                Element response = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("List")));
                int i = 1;
                String name = "";
                boolean done = false;
                // pick the first numbered name not used by an existing policy
                while (!done) {
                    // Example: if the formatted names for i=1 and i=2 are both in use, the loop
                    // tries 1, then 2, then picks i=3. The inner loop stops at the first clash
                    // because done is part of its condition.
                    name = MessageFormat.format(temp, new String[]{String.valueOf(i)});
                    done = true;
                    for (ElementIterator it = response.iterator(); it.hasNext() && done;)
                        done = !name.equals(it.next().getChild("policyName").stringValue());
                    i++;
                }
                final String nameFinal = name;
                // Set on the Swing thread with the document listener removed, so the generated
                // name does not mark the panel dirty.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                        _name.setText(nameFinal);
                        _name.getDocument().addDocumentListener(ManagePolicyPanel.this);
                    }
                });
            } else {
                MapElem mapElement = new MapElem();
                mapElement.addChild("name", new StringElem(_policy));
                // Get takes a map with the policy id under "name". loadDataForType runs on this
                // thread, before the Swing update, so the tree knows the type's settings before
                // populateTreeSettings fills them in.
                final Element response = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Get").add(mapElement)));
                _policyType = response.getChild("policyType").stringValue();
                _tree.loadDataForType(_policyType);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                        // A copy shows the original name inside the "CopyOfX" pattern but keeps
                        // the original description and settings.
                        _name.setText(_newPolicy? MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), new String[]{response.getChild("policyName").stringValue()}) : response.getChild("policyName").stringValue());
                        _name.getDocument().addDocumentListener(ManagePolicyPanel.this);
                        _description.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                        _description.setText(response.getChild("policyDescription").stringValue());
                        _description.getDocument().addDocumentListener(ManagePolicyPanel.this);
                        populateTreeSettings(response.getChild("settings"));
                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                        // A copy is unsaved from the start, so it runs the dirty check right away;
                        // Apply is enabled if the name and tree are complete. It then raises
                        // COMPLETE like the other new-policy paths.
                        if (_newPolicy) {
                            actionPerformed(null);
                            eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        }
                        _name.selectAll();
                        _name.requestFocus();
                    }
                });
            }
        } catch (OutputConduitException e) {
            // On a failed Get only the cursor is reset. The fields, the tree and the buttons stay
            // disabled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setCursor(Cursor.getDefaultCursor());
                }
            });
        }
    }
    public void insertUpdate(DocumentEvent event) {
        changedUpdate(event);
    }
    /**
     * Backs Undo and Cancel. CLEAN first turns Apply and Undo off. An existing policy is then
     * fetched again by id and its name, description and settings are replaced; the tree's type is
     * not reloaded.
     */
    public void refresh() {
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        if (_newPolicy) {
            eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
        } else {
            setEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The panel is disabled and shows a wait cursor until the posted Get finishes. On
            // failure only the cursor is restored, so the panel stays disabled.
            _conduit.post(new Runnable() {
                public void run() {
                    try {
                        MapElem mapElement = new MapElem();
                        mapElement.addChild("name", new StringElem(_policy));
                        final Element response = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Get").add(mapElement)));
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                                _name.setText(response.getChild("policyName").stringValue());
                                _name.getDocument().addDocumentListener(ManagePolicyPanel.this);
                                _description.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                                _description.setText(response.getChild("policyDescription").stringValue());
                                _description.getDocument().addDocumentListener(ManagePolicyPanel.this);
                                populateTreeSettings(response.getChild("settings"));
                                setEnabled(true);
                                setCursor(Cursor.getDefaultCursor());
                            }
                        });
                    } catch (OutputConduitException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setCursor(Cursor.getDefaultCursor());
                            }
                        });
                    }
                }
            });
        }
    }
    public void removeUpdate(DocumentEvent event) {
        changedUpdate(event);
    }
    /**
     * Enables or disables the fields and the tree, but always turns Apply and Undo off whatever
     * the argument. Load paths that need them call actionPerformed afterwards. The Clear and
     * Defaults buttons are left to the selection listener.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _nameLabel.setEnabled(enabled);
        _name.setEnabled(enabled);
        _descriptionLabel.setEnabled(enabled);
        _description.setEnabled(enabled);
        _tree.setEnabled(enabled);
        _undoButton.setEnabled(false);
        _applyButton.setEnabled(false);
    }
    /**
     * Detaches the selection listener, clears the tree, replaces its model with an empty
     * DefaultMutableTreeNode root and unregisters the observer under the same key used in
     * initialize.
     */
    public void shutDown() {
        super.shutDown();
        _tree.getSelectionModel().removeTreeSelectionListener(_treeSelectionListener);
        _tree.cleanUpTreeNodes();
        _tree.removeAll();
        _tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        removeAll();
        _conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, new RemoveObserverAdapter());
    }
    public void synchronize(SynchronizationListener listener) {
        // The three progress messages use the name as typed when Apply is pressed, before any
        // numeric suffix is added below.
        final SynchronizationMonitor monitor2 = new SynchronizationMonitor(this, listener, _labels.getString("ApplyingPolicyChanges") + ": " + _name.getText().trim(), _labels.getString("FinishedApplyingPolicyChanges") + ": " + _name.getText().trim(), _labels.getString("ErrorApplyingPolicyChanges") + ": " + _name.getText().trim());
        // The settings are read here, not in the posted save: closing the window right after
        // Apply shuts this panel down, and shutDown empties the tree.
        final MapElem settings = _tree.getSettings();
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    String name2 = _name.getText().trim();
                    Element response = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("List")));
                    // Both variables start as the trimmed name. name2 is the candidate being
                    // tested, and temp stays the base that suffixes are added to.
                    String temp = _name.getText().trim();
                    boolean done = false;
                    int i = 2;
                    // append a number until the name clashes with no other policy
                    while (!done) {
                        // Example: saving "Office" while "Office" and "Office (2)" already exist.
                        // Pass 1 clashes and tries "Office (2)" with i=3, pass 2 clashes and tries
                        // "Office (3)" with i=4, pass 3 finds no clash. Here the List reply's
                        // child names are treated as policy ids.
                        done = true;
                        for (Enumeration e = response.getChildNames(); e.hasMoreElements() && done;) {
                            String name = (String)e.nextElement();
                            // When editing an existing policy, its own entry is skipped so that
                            // saving under its current name does not clash with itself. New and
                            // copied policies are checked against every entry, so a copy keeping
                            // its source's name gets a suffix.
                            if (_newPolicy || !name.equals(_policy))
                                done = !name2.equals(response.getChild(name).getChild("policyName").stringValue());
                        }
                        if (!done)
                            name2 = temp + " (" + i + ")";
                        i++;
                    }
                    final String name2Final = name2;
                    // Shows any suffixed name in the field, with the listener detached so the
                    // change does not mark the panel dirty again.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                            _name.setText(name2Final);
                            _name.getDocument().addDocumentListener(ManagePolicyPanel.this);
                        }
                    });
                    // Set payload: the final name, plus a data map with policyType, the current
                    // description text and the settings taken before posting. policyId is included
                    // only for existing policies, and the reply's string value becomes _policy in
                    // either case.
                    MapElem mapElement = new MapElem();
                    mapElement.addChild("name", new StringElem(name2));
                    MapElem mapElement2 = new MapElem();
                    if (!_newPolicy)
                        mapElement2.addChild("policyId", new StringElem(_policy));
                    mapElement2.addChild("policyType", new StringElem(_policyType));
                    mapElement2.addChild("policyDescription", new StringElem(_description.getText()));
                    mapElement2.addChild("settings", settings);
                    mapElement.addChild("data", mapElement2);
                    _policy = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Set").add(mapElement))).stringValue();
                    // After the first save the panel becomes an editor of the stored policy. Later
                    // Applies send policyId, Undo reloads by the new id, and OPEN carries that id
                    // as its data.
                    if (_newPolicy) {
                        _newPolicy = false;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _undoButton.setTextLiteral(VisualProxy._labels.getString("Undo"));
                                eventOccurred(ManagePolicyPanel.this, _policy, MVEventListener.EVENT_OPEN);
                            }
                        });
                    }
                    // The monitor is finished only after Set returns. A RuleException from List or
                    // Set is reported through ruleFailed instead.
                    monitor2.finalCall();
                } catch (RuleException e) {
                    monitor2.ruleFailed(e);
                }
            }
        });
        // Raised as soon as the save is posted, not when it completes, so Apply and Undo are off
        // while the save runs.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
    /**
     * Runs on the conduit-posted runnable from the addNotify prompt. _policyType is assigned only
     * after loadDataForType succeeds. On success the panel is enabled, checked for dirtiness and
     * focused on the name; on failure an error message is raised, followed by COMPLETE and OPEN.
     */
    protected void onAnyDevice(String deviceClass) {
        try {
            _tree.loadDataForType(deviceClass);
            _policyType = deviceClass;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setEnabled(true);
                    setCursor(Cursor.getDefaultCursor());
                    actionPerformed(null);
                    eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                    _name.selectAll();
                    _name.requestFocus();
                }
            });
        } catch (RuleException e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setCursor(Cursor.getDefaultCursor());
                    eventOccurred(ManagePolicyPanel.this, VisualProxy._labels.getString("PolicySaveError"), MVEventListener.EVENT_ERRORMESSAGE);
                    eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                    eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_OPEN);
                }
            });
        }
    }
    /**
     * Applies to every selected node. This relies on the button being enabled only while the
     * selection is non-empty, because JTree.getSelectionPaths returns null when nothing is
     * selected.
     */
    protected void onClear() {
        TreePath[] selection = _tree.getSelectionPaths();
        for (int i = 0; i < selection.length; i++)
            ((Node)selection[i].getLastPathComponent()).clearSettings();
    }
    protected void onDefaults() {
        TreePath[] selection = _tree.getSelectionPaths();
        for (int i = 0; i < selection.length; i++)
            ((Node)selection[i].getLastPathComponent()).setDefaults();
    }
    /**
     * Builds a device-picking dialog around a TargetSelectionPanel limited by a capability filter
     * to single selection. After OK, the chosen device's category sets the policy type and
     * GeneratePolicy seeds the tree's settings from that device.
     */
    protected void onSpecificDevice() {
        Hashtable args = new Hashtable(3);
        args.put("Capability", "capabilities.devicePolicySupport\nTRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n");
        args.put("Selection", "Single");
        args.put("BroadcastDelay", new Integer(0));
        final VisualProxy findProxy = _conduit.requestVisualProxy("clientui.device.find.TargetSelectionPanel", args);
        // the finder's events 4 to 8, 11 and 12 go to this panel
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            findProxy.registerForEvent(i, this);
        // Busy and not-busy events from the finder are also routed to this panel.
        findProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
        findProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        // Wrapper panel for the dialog. It reacts only to selection events that its super accepts;
        // other events are only passed on.
        MVPanel panel2 = new MVPanel(_conduit) {
            public boolean eventOccurred(Object client, Object data, int event) {
                if (super.eventOccurred(client, data, event)) {
                    final String param = (String)data;
                    // An empty selection marks the wrapper clean.
                    if (event == MVEventListener.EVENT_SELECTION && param.equals("")) {
                        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
                    } else if (event == MVEventListener.EVENT_SELECTION && !param.startsWith("rootFolder") && !param.equals("") && !param.startsWith("NoFolder")) {
                        _conduit.post(new Runnable() {
                            public void run() {
                                try {
                                    // The selected id is passed through a second capability
                                    // filter. It counts only if the query returns exactly one
                                    // device, the one selected.
                                    boolean isRemote = _conduit.callRule("GetFilteredDevices", new ListElem().add(new ListElem().add("capabilities.menuedOpPanel").add("TRUE").add("EQUAL").add("familyId").add("65535").add("GT").add("NOT").add("AND")).add(new ListElem().add(param))).getNumChildren() == 1;
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            // The id is recorded on the Swing thread, and the
                                            // wrapper goes dirty or clean depending on that
                                            // result. _deviceSelected keeps the last checked id
                                            // even when the check marks the wrapper clean.
                                            _deviceSelected = param;
                                            eventOccurred(this, new String(), isRemote? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
                                        }
                                    });
                                } catch (RuleException e) {
                                    // If the check fails, the whole wrapper and its children are
                                    // disabled.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            setEnabled(false);
                                            setCursor(Cursor.getDefaultCursor());
                                        }
                                    });
                                }
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
            public String getTitle() {
                return _labels.getString("DeviceSelection");
            }
            // Closing the wrapper also shuts down the finder proxy it contains.
            public void shutDown() {
                super.shutDown();
                findProxy.shutDown();
            }
            // Enabling or disabling cascades to the wrapper's direct children only.
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                for (int k = 0; k < getComponentCount(); k++)
                    getComponent(k).setEnabled(enabled);
            }
        };
        findProxy.registerForEvent(MVEventListener.EVENT_SELECTION, panel2);
        panel2.setLayout(new BorderLayout());
        MVPLabel label = new MVPLabel("PleaseSelectDevice");
        label.setBackground(Color.white);
        label.setOpaque(true);
        panel2.add(label, BorderLayout.NORTH);
        panel2.add((JComponent)findProxy, BorderLayout.CENTER);

        MVDialog dialog = new MVDialog((getTopLevelAncestor() instanceof JFrame)?(JFrame)getTopLevelAncestor() : null, _conduit, panel2, MVDialog.TYPE_OKCANCEL);
        dialog.setResizable(true);
        dialog.show();
        // okPressed is read as soon as show returns. From here on _deviceSelected must hold the
        // device chosen in the dialog.
        if (dialog.okPressed()) {
            try {
				// One getData call fetches both the device's category and its name. The category
				// becomes the policy type, and the name becomes the suggested description.
				Hashtable deviceData = _conduit.getData(new String[]{_deviceSelected + ".category", _deviceSelected + ".getName"});
				String description = ((Element)deviceData.get(_deviceSelected + ".getName")).stringValue();
				_policyType = ((Element)deviceData.get(_deviceSelected + ".category")).stringValue();
                _tree.loadDataForType(_policyType);
                // GeneratePolicy request: the printer selection is a deviceIdList holding only the
                // chosen id, policyName is null, and the description and type come from the device
                // data above.
                MapElem mapElement2 = new MapElem();
                MapElem mapElement3 = new MapElem();
                mapElement3.addChild("typeName", new StringElem("deviceIdList"));
                mapElement3.addChild("typeData", new ListElem().add(_deviceSelected));
                mapElement2.addChild("printerSelection", mapElement3);
                mapElement2.addChild("policyName", NullElem.getInstance());
                mapElement2.addChild("policyDescription", new StringElem(description));
                mapElement2.addChild("policyType", new StringElem(_policyType));
                final Element response = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Control").add(new ListElem().add("Run").add(new ListElem().add("GeneratePolicy").add(mapElement2))));
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _description.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                        _description.setText(description);
                        _description.getDocument().addDocumentListener(ManagePolicyPanel.this);
                        populateTreeSettings(response.getChild("settings"));
						// A device that yields no settings still fills and enables the panel, but
						// the user first sees a warning dialog.
						if (response.getChild("settings").getNumChildren() == 0)
							JOptionPane.showMessageDialog(ManagePolicyPanel.this, VisualProxy._labels.getString("WarningNoPolicySettings"), VisualProxy._labels.getString("Warning"), JOptionPane.WARNING_MESSAGE);
                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                        actionPerformed(null);
                        eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        _name.selectAll();
                        _name.requestFocus();
                    }
                });
            } catch (OutputConduitException e) {
                // A failure while reading the device or generating the policy ends creation with
                // an error message, followed by COMPLETE and OPEN, as in onAnyDevice.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        eventOccurred(ManagePolicyPanel.this, VisualProxy._labels.getString("PolicySaveError"), MVEventListener.EVENT_ERRORMESSAGE);
                        eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_OPEN);
                    }
                });
            }
        } else {
            // Cancelling the device dialog abandons creation with the same COMPLETE and OPEN pair
            // as the addNotify prompt.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                    eventOccurred(ManagePolicyPanel.this, new String(), MVEventListener.EVENT_OPEN);
                }
            });
        }
    }
    /**
     * initialize, refresh and onSpecificDevice all push settings into the tree through this
     * method.
     */
    protected void populateTreeSettings(Element treeSettings) {
        _tree.updateSettings(treeSettings);
    }
}
