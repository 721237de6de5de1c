/*
 * Lets the user pick which devices of a folder's parent populate the folder, and turns those picks
 * into a filter token list and back. onActivate runs on the conduit's thread. It resolves the
 * parent folder, observes it and the folder, and feeds their current device lists through event.
 * event builds Device rows, fetches names and categories in one batch, and queues list model
 * changes onto the Swing thread. Devices already in the folder but absent from the manual members
 * read by setFilter are shown checked and disabled. User selection changes are reported as dirty,
 * then complete.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.CheckBoxList;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PopulateByManualSelection extends FolderPopulation implements EventListener, ListSelectionListener {

    /**
     * Text shown as a device's name until its real name arrives.
     */
    static String LOADING_DISPLAY;
    /**
     * Icons keyed by the DeviceNode keys of _core and looked up by a device's category; shared by
     * all instances and filled once in the static block.
     */
    static HashMap _icons = new HashMap(5);
    /**
     * Set by onActivate, either from the NewFolder suffix or by asking the folder for its parent;
     * null until then.
     */
    String _parentFolder;
    CheckBoxList _deviceList = new CheckBoxList(new SortedListModel());
    MVPButton _allButton;
    MVPButton _noneButton;
    /**
     * Maps device id to Device for every device the parent folder reports; the folder's membership
     * events look devices up here, so the parent's devices must be registered first.
     */
    Hashtable _devices = new Hashtable(20);
    /**
     * Device ids read by the last setFilter call; getFilter returns them unchanged while inactive,
     * and membership in this list keeps a folder member selectable.
     */
    LinkedList _manualMembers = new LinkedList();

    class Device {
        String _id;
        /**
         * Until a nameChange delivers the fetched name, the row shows and sorts by the loading
         * text.
         */
        String _name = PopulateByManualSelection.LOADING_DISPLAY;
        String _type;
        boolean _member = false;

        protected Device(String objName) {
            this._id = objName;
        }

        public String toString() {
            return this._name;
        }

        protected ImageIcon getIcon() {
            return (ImageIcon)(this._type != null ? PopulateByManualSelection._icons.get(this._type) : null);
        }

        protected String getId() {
            return this._id;
        }

        protected String getType() {
            return this._type;
        }

        /**
         * False only when the folder already holds the device and its id is not among the manual
         * members; such rows render checked and disabled and are skipped by getFilter and by the
         * All/None checks.
         */
        protected boolean isAvailable() {
            return !this._member || PopulateByManualSelection.this._manualMembers.contains(this._id);
        }

        protected void setMember(boolean member) {
            this._member = member;
        }

        protected void setName(String name) {
            this._name = name;
        }

        protected void setType(String type) {
            this._type = type;
        }
    }

    static {
        LOADING_DISPLAY = _labels.getString("Loading...");
        try {
            // Each key under DeviceNode is a device category, and the value stored under
            // "DeviceNode." plus that key is the image to load for it.
            Enumeration enumeration = _core.getKeys("DeviceNode");
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                _icons.put(key, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + key))));
            }
        } catch (IOException ioex) {
            // On an IOException the icons loaded so far are kept, and devices of the remaining
            // categories render without an icon.
            System.err.println("Error loading PopulateByManualSelection icons: " + ioex.getMessage());
        }
    }

    public PopulateByManualSelection(OutputConduit conduit, String folder) {
        super(conduit, folder);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this._deviceList.getAccessibleContext().setAccessibleName("DeviceList");
        this._deviceList.addListSelectionListener(this);
        // One panel, check box and label are reused for every row, so each render call must reset
        // all of their state.
        final JPanel rendererPanel = new JPanel();
        rendererPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rendererPanel.setBackground(this._deviceList.getBackground());
        final JCheckBox checkBox = new JCheckBox();
        checkBox.setBorder(BorderFactory.createEmptyBorder());
        checkBox.setComponentOrientation(this._deviceList.getComponentOrientation());
        checkBox.setBackground(this._deviceList.getBackground());
        checkBox.setForeground(this._deviceList.getForeground());
        checkBox.setFont(this._deviceList.getFont());
        rendererPanel.add(checkBox);
        final JLabel label = new JLabel();
        label.setFont(this._deviceList.getFont());
        label.setForeground(this._deviceList.getForeground());
        rendererPanel.add(label);
        this._deviceList.setCellRenderer(new ListCellRenderer() {
            Border _noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Device device = (Device)value;
                if (device != null) {
                    label.setText(device.toString());
                    label.setIcon(device.getIcon());
                    // A row is checked when it is selected or unavailable, so folder members
                    // outside the manual set always look checked.
                    checkBox.setSelected(isSelected || !device.isAvailable());
                    checkBox.setEnabled(list.isEnabled() && device.isAvailable());
                    label.setEnabled(list.isEnabled() && device.isAvailable());
                    // The focused cell gets the look and feel's focus border; otherwise a one
                    // pixel empty border keeps every row the same size.
                    rendererPanel.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : this._noFocusBorder);
                    // Gives the name, a colon, then the category, which reads "null" while the
                    // category is still unknown.
                    rendererPanel.getAccessibleContext().setAccessibleName(device.toString() + ":" + device.getType());
                }
                return rendererPanel;
            }
        });
        add(new JScrollPane(this._deviceList), "Center");
        JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // Both buttons are equally wide and sit in the lower right.
        constraints.anchor = GridBagConstraints.SOUTHEAST;
        constraints.insets = new Insets(0, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.weightx = 1.0D;
        this._allButton = new MVPButton("All");
        // Both buttons start disabled; checkAllNoneButtons turns them on once the panel is enabled
        // and has rows.
        this._allButton.setEnabled(false);
        this._allButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Selects every row, unavailable ones included; getFilter leaves those out anyway.
                int[] indexes = new int[PopulateByManualSelection.this._deviceList.getModel().getSize()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = i;
                }
                PopulateByManualSelection.this._deviceList.setSelectedIndices(indexes);
            }
        });
        constraints.gridy = 0;
        // The first row takes all spare height, and the SOUTHEAST anchor puts All at its bottom,
        // so None lands directly below.
        constraints.weighty = 1.0D;
        eastPanel.add(this._allButton, constraints);
        this._noneButton = new MVPButton("None");
        this._noneButton.setEnabled(false);
        this._noneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PopulateByManualSelection.this._deviceList.clearSelection();
            }
        });
        constraints.gridy = 1;
        constraints.weighty = 0.0D;
        eastPanel.add(this._noneButton, constraints);
        // Adding, removing or re-sorting rows can change what All and None can do, so the buttons
        // are rechecked.
        this._deviceList.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                contentsChanged(e);
            }

            public void intervalRemoved(ListDataEvent e) {
                contentsChanged(e);
            }

            public void contentsChanged(ListDataEvent e) {
                PopulateByManualSelection.this.checkAllNoneButtons();
            }
        });
        // This listener stays attached while the panel detaches itself during programmatic
        // selection, so the buttons follow every selection change.
        this._deviceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                PopulateByManualSelection.this.checkAllNoneButtons();
            }
        });
        add(eastPanel, "East");
    }

    /**
     * Handles a device's nameChange, membership changes on the folder itself, and devices added to
     * or removed from the parent folder. It may run on the conduit's thread, so list model changes
     * are queued onto the Swing thread.
     */
    public void event(final String objName, String eventName, final Element data) {
        if (eventName.equals("nameChange")) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The panel stops listening while it restores the selection, so a rename is
                    // not reported as a dirty edit.
                    PopulateByManualSelection.this._deviceList.removeListSelectionListener(PopulateByManualSelection.this);
                    Device device = (Device)PopulateByManualSelection.this._devices.get(objName);
                    device.setName(data.stringValue());
                    // The selection is captured as objects before setItemChanged, since a new name
                    // can move the row in the sorted model; each object is then mapped to its new
                    // index.
                    Object[] selected = PopulateByManualSelection.this._deviceList.getSelectedValues();
                    SortedListModel model = (SortedListModel)PopulateByManualSelection.this._deviceList.getModel();
                    model.setItemChanged(device);
                    int[] selectedModelIndexes = new int[selected.length];
                    for (int i = 0; i < selected.length; i++) {
                        selectedModelIndexes[i] = model.getIndexOf(selected[i]);
                    }
                    PopulateByManualSelection.this._deviceList.setSelectedIndices(selectedModelIndexes);
                    PopulateByManualSelection.this._deviceList.addListSelectionListener(PopulateByManualSelection.this);
                }
            });
        } else if (objName.equals(this._folder)) {
            // Events on the folder itself set membership: newDevices marks the listed devices as
            // members, and any other event clears the flag. Only ids already in _devices can be
            // handled, which is why onActivate loads the parent's devices first.
            ElementIterator iter = data.iterator();
            while (iter.hasNext()) {
                ((Device)this._devices.get(iter.next().stringValue())).setMember(eventName.equals("newDevices"));
            }
            // Membership changes availability, which alters how rows render and what the buttons
            // may do, so both are refreshed on the Swing thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PopulateByManualSelection.this.checkAllNoneButtons();
                    PopulateByManualSelection.this._deviceList.revalidate();
                    PopulateByManualSelection.this._deviceList.repaint();
                }
            });
        } else if (eventName.equals("newDevices")) {
            // New devices in the parent folder get a Device registered at once; the model update
            // and the name lookup are deferred.
            final Vector devices = new Vector(data.getNumChildren(), 1);
            ElementIterator iter = data.iterator();
            while (iter.hasNext()) {
                String id = iter.next().stringValue();
                Device device = new Device(id);
                this._devices.put(id, device);
                devices.addElement(device);
            }
            if (devices.size() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SortedListModel model = (SortedListModel)PopulateByManualSelection.this._deviceList.getModel();
                        model.addItems(devices);
                        // Any new device that setFilter already named as a manual member is
                        // selected in addition to the current selection, which covers a filter set
                        // before the devices arrived.
                        LinkedList newSelectedDevices = new LinkedList();
                        Enumeration enumeration = devices.elements();
                        while (enumeration.hasMoreElements()) {
                            Device device = (Device)enumeration.nextElement();
                            if (PopulateByManualSelection.this._manualMembers.contains(device.getId())) {
                                newSelectedDevices.add(device);
                            }
                        }
                        if (newSelectedDevices.size() > 0) {
                            PopulateByManualSelection.this._deviceList.removeListSelectionListener(PopulateByManualSelection.this);
                            int i;
                            int[] selectedIndexes = PopulateByManualSelection.this._deviceList.getSelectedIndices();
                            // Existing indexes are kept first and the new ones appended, e.g. rows
                            // 0 and 2 already selected plus a new member at index 5 give {0, 2,
                            // 5}.
                            int[] newSelectedIndexes = new int[(selectedIndexes.length + newSelectedDevices.size())];
                            for (i = 0; i < selectedIndexes.length; i++) {
                                newSelectedIndexes[i] = selectedIndexes[i];
                            }
                            Iterator iterator = newSelectedDevices.iterator();
                            i = selectedIndexes.length;
                            while (iterator.hasNext()) {
                                newSelectedIndexes[i] = model.getIndexOf(iterator.next());
                                i++;
                            }
                            PopulateByManualSelection.this._deviceList.setSelectedIndices(newSelectedIndexes);
                            PopulateByManualSelection.this._deviceList.addListSelectionListener(PopulateByManualSelection.this);
                        }
                    }
                });
                // The lookup runs on the conduit's thread as one batch with two requests per
                // device, such as "d1.getName" and "d1.category".
                this._conduit.post(new Runnable() {
                    public void run() {
                        try {
                            Vector getNameBatch = new Vector(data.getNumChildren() * 2, 1);
                            ElementIterator iter = data.iterator();
                            while (iter.hasNext()) {
                                String id = iter.next().stringValue();
                                getNameBatch.addElement(id + ".getName");
                                getNameBatch.addElement(id + ".category");
                                // Each device is observed before the fetch, so no rename can fall
                                // between reading the name and starting to listen.
                                PopulateByManualSelection.this._conduit.addObserver(id, "nameChange", PopulateByManualSelection.this);
                            }
                            Hashtable batchRet = PopulateByManualSelection.this._conduit.getData(getNameBatch);
                            ElementIterator iter2 = data.iterator();
                            while (iter2.hasNext()) {
                                String id2 = iter2.next().stringValue();
                                // Routing the fetched name through the nameChange branch gives it
                                // the same re-sort and selection restore as later renames.
                                PopulateByManualSelection.this.event(id2, "nameChange", (Element)batchRet.get(id2 + ".getName"));
                                ((Device)PopulateByManualSelection.this._devices.get(id2)).setType(((Element)batchRet.get(id2 + ".category")).stringValue());
                            }
                            // The categories just set choose the icons, so the list is redrawn.
                            PopulateByManualSelection.this._deviceList.revalidate();
                            PopulateByManualSelection.this._deviceList.repaint();
                        } catch (OutputConduitException e) {
                            // On a conduit failure the whole panel is disabled on the Swing
                            // thread, which also turns off both buttons.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    PopulateByManualSelection.this.setEnabled(false);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Any other event, such as devicesRemoved from the parent: the devices leave _devices
            // and lose their name observers at once, and their rows are removed later on the Swing
            // thread.
            final Vector devices2 = new Vector(data.getNumChildren(), 1);
            RemoveObserverAdapter rem = new RemoveObserverAdapter();
            ElementIterator iter3 = data.iterator();
            while (iter3.hasNext()) {
                String id3 = iter3.next().stringValue();
                devices2.addElement(this._devices.get(id3));
                this._devices.remove(id3);
                this._conduit.removeObserver(id3, "nameChange", this, rem);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SortedListModel model = (SortedListModel)PopulateByManualSelection.this._deviceList.getModel();
                    Enumeration enumeration = devices2.elements();
                    while (enumeration.hasMoreElements()) {
                        model.removeItem(enumeration.nextElement());
                    }
                }
            });
        }
    }

    /**
     * Passing the state on to the list and rechecking the buttons keeps All and None off while the
     * panel is disabled.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this._deviceList.setEnabled(enabled);
        checkAllNoneButtons();
    }

    public void shutDown() {
        super.shutDown();
        // Observers are only added once the panel is active, so only then are they removed.
        if (this._active) {
            RemoveObserverAdapter rem = new RemoveObserverAdapter();
            // Folders named with the NewFolder prefix were never observed, matching onActivate.
            if (!this._folder.startsWith("NewFolder")) {
                this._conduit.removeObserver(this._folder, "newDevices", this, rem);
                this._conduit.removeObserver(this._folder, "devicesRemoved", this, rem);
            }
            // A NullPointerException from removing the parent's observers is ignored, so the
            // device name observers below are still removed.
            try {
                this._conduit.removeObserver(this._parentFolder, "newDevices", this, rem);
                this._conduit.removeObserver(this._parentFolder, "devicesRemoved", this, rem);
            } catch (NullPointerException e) {
            }
            Enumeration enumeration = this._devices.keys();
            while (enumeration.hasMoreElements()) {
                this._conduit.removeObserver((String)enumeration.nextElement(), "nameChange", this, rem);
            }
        }
    }

    /**
     * Only user-driven selection reaches here, because programmatic changes detach this listener
     * first.
     */
    public void valueChanged(ListSelectionEvent e) {
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
    }

    /**
     * Enables All when any available row is unselected and None when any available row is
     * selected; both stay off when the panel is disabled or has no available rows.
     */
    protected void checkAllNoneButtons() {
        if (isEnabled()) {
            boolean notFullSelection = false;
            boolean deviceSelected = false;
            SortedListModel model = (SortedListModel)this._deviceList.getModel();
            Enumeration enumeration = this._devices.elements();
            // The loop stops once both flags are true: with available device A selected and B
            // unselected, it ends after B.
            while (enumeration.hasMoreElements() && (!notFullSelection || !deviceSelected)) {
                Device device = (Device)enumeration.nextElement();
                if (device.isAvailable()) {
                    boolean selected = this._deviceList.isSelectedIndex(model.getIndexOf(device));
                    notFullSelection |= !selected;
                    deviceSelected |= selected;
                }
            }
            this._allButton.setEnabled(notFullSelection);
            this._noneButton.setEnabled(deviceSelected);
            return;
        }
        this._allButton.setEnabled(false);
        this._noneButton.setEnabled(false);
    }

    /**
     * Appends tokens in postfix order: for devices A, B and C it gives globals.A DEVICE globals.B
     * DEVICE OR globals.C DEVICE OR, with an OR after every pair except the first.
     */
    protected ListElem getFilter() {
        ListElem filter = new ListElem();
        boolean first = true;
        if (this._active) {
            // While active the current selection counts, but only for available rows.
            Object[] selectedDevices = this._deviceList.getSelectedValues();
            for (int i = 0; i < selectedDevices.length; i++) {
                Device device = (Device)selectedDevices[i];
                if (device.isAvailable()) {
                    filter.add("globals." + device.getId()).add("DEVICE");
                    if (first) {
                        first = false;
                    } else {
                        filter.add("OR");
                    }
                }
            }
        } else {
            Iterator iterator = this._manualMembers.iterator();
            while (iterator.hasNext()) {
                filter.add("globals." + iterator.next()).add("DEVICE");
                if (first) {
                    first = false;
                } else {
                    filter.add("OR");
                }
            }
        }
        // With nothing chosen, the filter holds only the boolean false.
        if (filter.getNumChildren() == 0) {
            filter.add(false);
        }
        return filter;
    }

    /**
     * On the conduit's thread, resolves the parent, observes it, loads its devices, then the
     * folder's members, and enables the panel on the Swing thread; any conduit failure disables it
     * instead.
     */
    protected void onActivate() {
        this._conduit.post(new Runnable() {
            public void run() {
                try {
                    // A folder named NewFolder followed by a parent name takes its parent from
                    // that suffix, e.g. "NewFolderX" gives "X"; an existing folder is asked for
                    // its parent.
                    PopulateByManualSelection.this._parentFolder = PopulateByManualSelection.this._folder.startsWith("NewFolder") ? PopulateByManualSelection.this._folder.substring("NewFolder".length()) : PopulateByManualSelection.this._conduit.callMethod(PopulateByManualSelection.this._folder, "getParentFolder").stringValue();
                    PopulateByManualSelection.this._conduit.addObserver(PopulateByManualSelection.this._parentFolder, "newDevices", PopulateByManualSelection.this);
                    PopulateByManualSelection.this._conduit.addObserver(PopulateByManualSelection.this._parentFolder, "devicesRemoved", PopulateByManualSelection.this);
                    // The current devices go through event as if they had just been announced, so
                    // the initial load and later additions share one path.
                    PopulateByManualSelection.this.event(PopulateByManualSelection.this._parentFolder, "newDevices", PopulateByManualSelection.this._conduit.callMethod(PopulateByManualSelection.this._parentFolder, "getDevices"));
                    // Only an existing folder is observed and queried for its own members.
                    if (!PopulateByManualSelection.this._folder.startsWith("NewFolder")) {
                        PopulateByManualSelection.this._conduit.addObserver(PopulateByManualSelection.this._folder, "newDevices", PopulateByManualSelection.this);
                        PopulateByManualSelection.this._conduit.addObserver(PopulateByManualSelection.this._folder, "devicesRemoved", PopulateByManualSelection.this);
                        PopulateByManualSelection.this.event(PopulateByManualSelection.this._folder, "newDevices", PopulateByManualSelection.this._conduit.callMethod(PopulateByManualSelection.this._folder, "getDevices"));
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            PopulateByManualSelection.this.setEnabled(true);
                        }
                    });
                } catch (OutputConduitException e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            PopulateByManualSelection.this.setEnabled(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the tokens getFilter writes, starting at index, and returns the index after the last
     * token consumed; for globals.A DEVICE globals.B DEVICE OR from 0 it records A and B and
     * returns 5.
     */
    protected int setFilter(ListElem filter, int index) {
        this._manualMembers.clear();
        boolean first = true;
        // Each entry is an id token followed by DEVICE; every entry after the first is followed by
        // an OR, which the extra increment skips.
        while (index + 1 < filter.getNumChildren() && filter.getChild(index + 1).stringValue().equals("DEVICE")) {
            // Strips the "globals." prefix to leave the device id.
            this._manualMembers.add(filter.getChild(index).stringValue().substring("globals.".length()));
            index += 2;
            if (first) {
                first = false;
            } else {
                index++;
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // With no rows yet, selection waits; the newDevices branch selects manual members
                // as they are added.
                if (PopulateByManualSelection.this._deviceList.getModel().getSize() > 0) {
                    SortedListModel model = (SortedListModel)PopulateByManualSelection.this._deviceList.getModel();
                    int[] selectedIndexes = new int[PopulateByManualSelection.this._manualMembers.size()];
                    Iterator iterator = PopulateByManualSelection.this._manualMembers.iterator();
                    int i = 0;
                    while (iterator.hasNext()) {
                        selectedIndexes[i] = model.getIndexOf(PopulateByManualSelection.this._devices.get(iterator.next()));
                        i++;
                    }
                    // The panel stops listening so that restoring a stored filter is not reported
                    // as a dirty edit.
                    PopulateByManualSelection.this._deviceList.removeListSelectionListener(PopulateByManualSelection.this);
                    PopulateByManualSelection.this._deviceList.setSelectedIndices(selectedIndexes);
                    PopulateByManualSelection.this._deviceList.addListSelectionListener(PopulateByManualSelection.this);
                }
            }
        });
        return index;
    }

    protected void setFolder(String folder) throws OutputConduitException {
        super.setFolder(folder);
        // Once active, a newly set folder is also observed for membership events.
        if (this._active) {
            this._conduit.addObserver(this._folder, "newDevices", this);
            this._conduit.addObserver(this._folder, "devicesRemoved", this);
        }
    }
}
