package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This panel implements a table that is used to view and edit a set of IP
 * and/or IPX addresses, with buttons to add, edit, remove, load and save
 * addresses.
 */
public class AddressTable extends JPanel implements MVEventSource {
    static final private LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

    /**
     * Matched case-insensitively by the Load file filter; directories also pass so the user can
     * navigate through them.
     */
    private static final String PROFILE_LOAD = ".list";

    /**
     * Our conduit for accessing the server.
     */
    private OutputConduit _conduit;

    /**
     * Our table for viewing the addresses.
     */
    protected ConvSortedTable _table;

    /**
     * Our ListSelectionListener that we add to and remove from the table
     */
    protected ListSelectionListener _selectionListener;
    /**
     * A TableModelListener that listens for all table events in order to
     * determine when buttons can be enabled and disabled.
     */
    private TableModelListener _tableListener;

    /**
     * Is this dialog for include items (true) or exclude items (false)?
     */
    private boolean _includeList;

    /**
     * Buttons at the bottom of the dialog which allow the user to add or remove
     * addresses in the internal list.
     */
    private MVPButton _addButton;
    protected MVPButton _editButton;
    protected MVPButton _removeButton;
    private MVPButton _removeAllButton;
    private MVPButton _loadButton;
    protected MVPButton _saveButton;

    /**
     * Our MVEventHandler, helper class to get some work done.
     */
    private MVEventHandler _handler = new MVEventHandler();

    /**
     * The list of supported protocols
     */
    private ListElem _supportedProtocols;

    /**
     * Constructor: create this panel and lay out the widgets. The widget for
     * creating a new address to go in the table is brought up if they push the
     * "Add..." button.
     *
     * @param conduit
     *            The object we use to communicate with the server.
     * @param label
     *            The label to put in front of the table.
     * @param columnLabels
     *            An array of strings containing the labels for the colums.
     */
    public AddressTable(OutputConduit conduit, String label, String[] columnLabels, boolean includeList,
            String instruction) {
        // columnLabels must be non-null; each label becomes a column bound to the model column of
        // the same index. AddressRowRenderer supplies four values, so any column past index 3
        // shows empty cells.
        _conduit = conduit;
        _includeList = includeList;

        // lay out this panel
        setLayout(new GridBagLayout());
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // Set up the GridBagConstraints to place the label
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.insets = new Insets(5, 5, 5, 5);
        gBC.gridx = 0;
        gBC.gridy = 0;

        // Create the label
        MVPLabel mvpLabel = new MVPLabel(label);
        mvpLabel.setFont(FontFactory.getInstance().deriveFont(mvpLabel.getFont(), Font.BOLD));

        add(mvpLabel, gBC);

        _table = new ConvSortedTable(_conduit, "Discovery", "", label, "convSortedTable");
        _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        _table.setBackground(Color.white);
        // Give the table a renderer that looks disabled when the table is
        // disabled.
        DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer() {
            // Cell values that are already components are shown as they are. Other values go
            // through the default renderer with hasFocus forced to false, so no focus border is
            // drawn. Either way the component mirrors the table's enabled state.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component comp;
                if (value instanceof Component) {
                    comp = (Component) value;
                } else {
                    comp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                }
                comp.setEnabled(table.isEnabled());
                return comp;
            }
        };

        // Create a table model listener and register it with the table
        // model.
        _tableListener = new TableModelListener() {
            // Remove All and Save are enabled only while the table holds rows; every model change
            // reruns this check.
            public void tableChanged(TableModelEvent e) {
                if (_table.getRowCount() == 0) {
                    _removeAllButton.setEnabled(false);
                    _saveButton.setEnabled(false);
                } else {
                    _removeAllButton.setEnabled(true);
                    _saveButton.setEnabled(true);
                }
            }
        };
        _table.getModel().addTableModelListener(_tableListener);

        for (int i = 0; i < columnLabels.length; i++) {
            TableColumn column = new TableColumn(i);

            // Set the name of the column and set the appropriate renderer
            column.setHeaderValue(columnLabels[i]);
            column.setCellRenderer(defaultRenderer);

            _table.addColumn(column);
        }

        _table.updateTable();

        InnerScrollPane tableScrollPane = new InnerScrollPane(_table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true) {
            // Returning false lets revalidate() calls from inside the table climb past this pane,
            // so the enclosing container is laid out again too.
            public boolean isValidateRoot() {
                return false;
            }
        };

        // Preferred and minimum are both 380x88, so GridBagLayout, which falls back to minimum
        // sizes when space is short, never shrinks the table below that.
        tableScrollPane.setPreferredSize(new Dimension(380, 88));
        tableScrollPane.setMinimumSize(new Dimension(380, 88));
        tableScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        tableScrollPane.getViewport().setBackground(Color.white);
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weighty = 1.0;
        gBC.weightx = 1.0;
        gBC.gridwidth = 4;
        gBC.gridy++;
        add(tableScrollPane, gBC);

        // create the button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBackground(Color.white);

        // create the add button, enable it, and add it to the button
        // panel
        _addButton = new MVPButton("Add...");
        _addButton.setEnabled(true);
        _addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onAdd();
            }
        });
        buttonPanel.add(_addButton);

        // create the edit button, disable it, and add it to the button
        // panel
        _editButton = new MVPButton("Edit...");
        _editButton.setEnabled(false);
        _editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int[] selectedRows = _table.getSelectedRows();
                // Editing works on exactly one row; with none or several selected the click does
                // nothing.
                if (selectedRows.length != 1)
                    return;
                SortedTableModel model = (SortedTableModel) _table.getModel();
                AddressRowRenderer renderer = (AddressRowRenderer) model.getRenderer(selectedRows[0]);
                onEdit(renderer);
            }
        });
        buttonPanel.add(_editButton);

        // create the remove button, disable it, and add it to the button
        // panel
        _removeButton = new MVPButton("Remove");
        _removeButton.setEnabled(false);
        _removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onRemove();
            }
        });
        buttonPanel.add(_removeButton);

        // create the remove all button, disable it, and add it to the button
        // panel
        _removeAllButton = new MVPButton("RemoveAll");
        _removeAllButton.setEnabled(false);
        _removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onRemoveAll();
            }
        });
        buttonPanel.add(_removeAllButton);

        // Add the load button.
        _loadButton = new MVPButton("Load...");
        _loadButton.setEnabled(true);
        _loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onLoad();
            }
        });
        buttonPanel.add(_loadButton);

        // Add the save button.
        _saveButton = new MVPButton("Save...");
        _saveButton.setEnabled(false);
        _saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onSave();
            }
        });
        buttonPanel.add(_saveButton);

        // Place the panel containing the buttons at the bottom.
        gBC.gridy++;
        // With fill NONE and the NORTHWEST anchor still set from the label, the button panel keeps
        // its preferred size at the left of its row instead of stretching.
        gBC.weightx = 0;
        gBC.weighty = 0;
        gBC.fill = GridBagConstraints.NONE;
        add(buttonPanel, gBC);
    }

    /**
     * Initialize any widget state assuming that this panel has just been
     * brought up.
     */
    public void initialize() {
    }

    /**
     * Set the list of protocols that we are supporting on this server.
     *
     * @param supportedProtocols
     *            ListElem containing a StringElem for each supported protocol.
     */
    public void setSupportedProtocols(ListElem supportedProtocols) {
        _supportedProtocols = supportedProtocols;
    }

    public SortedTableModel getModel() {
        return (SortedTableModel) _table.getModel();
    }

    /**
     * Get the rows currently selected by the user, if any.
     */
    public int[] getSelectedRows() {
        return _table.getSelectedRows();
    }

    /**
     * Notification that something has occurred in its child components.
     */
    public boolean eventOccurred(Object source, Object arg, int type) {
        return _handler.eventOccurred(source, arg, type);
    }

    /**
     * Allow a listener to register for events from this.
     *
     * @param type
     *            The type of event to listen for.
     * @param listener
     *            The object to notify.
     */
    public void registerForEvent(int type, MVEventListener listener) {
        _handler.registerForEvent(type, listener);
    }

    /**
     * Allow a listener to unregister for events from this.
     *
     * @param type
     *            The type of event to not listen for any more.
     * @param listener
     *            The object to not notify any more.
     */
    public void unregisterForEvent(int type, MVEventListener listener) {
        _handler.unregisterForEvent(type, listener);
    }

    /**
     * Handle a notification that the "Add..." button has been pushed. This simply brings up the
     * new address dialog, and if they select ok updates the table.
     */
    protected void onAdd() {
        // The dialog is modal, so show() returns only after Ok, Cancel or close. It is parented to
        // the top-level ancestor only when that is a JFrame. No duplicate check is made here
        // because the dialog keeps Ok disabled for duplicates.
        AddressDialog _ad = new AddressDialog(getTopLevelAncestor() instanceof JFrame ? (JFrame) getTopLevelAncestor()
                : null, LABELS.getString("AddAddress"), _includeList);
        _ad.show();
        if (_ad.okPressed()) {
            // add the new address to the table
            Element addressItem = _ad.getAddressInfo();
            AddressRowRenderer renderer = new AddressRowRenderer(addressItem, _includeList);
            SortedTableModel model = (SortedTableModel) _table.getModel();
            model.addRenderer(renderer);
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        }
    }

    /**
     * Handle a notification that the "Edit...". This brings up the edit address dialog with the
     * selected address item for editing and reflects the changes if the user selects ok.
     */
    protected void onEdit(AddressRowRenderer renderer) {
        // The renderer's own address map pre-fills the dialog; on Ok the renderer takes the new
        // map and recomputes its column strings.
        Element addressItem = renderer.getAddressData();
        AddressDialog _ad = new AddressDialog(getTopLevelAncestor() instanceof JFrame ? (JFrame) getTopLevelAncestor()
                : null, LABELS.getString("EditAddress"), true, addressItem);
        _ad.show();
        if (_ad.okPressed()) {
            // update the address item
            Element newAddressItem = _ad.getAddressInfo();
            renderer.update(newAddressItem);
            // The row changed in place rather than through a model add or remove, so the panel is
            // revalidated and repainted, queued on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    revalidate();
                    repaint();
                }
            });

            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        }
    }

    /**
     * Handle a notification that the "Remove" button has been pushed. This removes the selected
     * addresses from the table.
     */
    protected void onRemove() {
        SortedTableModel model = (SortedTableModel) _table.getModel();

        // rows selected
        int[] rowsSelected = _table.getSelectedRows();

        // All renderers are collected before any is removed, because removing by index as we go
        // would shift later rows. For example, with rows 1 and 3 selected, removing row 1 first
        // moves the old row 3 to index 2.
        List rendererList = new ArrayList(rowsSelected.length);

        for (int i = 0; i < rowsSelected.length; i++) {
            rendererList.add(model.getRenderer(rowsSelected[i]));
        }

        for (int i = 0; i < rowsSelected.length; i++) {
            Object renderer = rendererList.get(i);
            model.removeRenderer((AddressRowRenderer) renderer);
        }
        eventOccurred(this, new String("Remove"), MVEventListener.EVENT_DIRTY);

        revalidate();
        repaint();
    }

    /**
     * Handle a notification that the "Remove All" button has been pushed. This removes all of
     * the addresses from the table.
     */
    protected void onRemoveAll() {
        SortedTableModel model = (SortedTableModel) _table.getModel();

        // Remove all addresses
        model.removeAllRenderers();

        eventOccurred(this, new String("Remove"), MVEventListener.EVENT_DIRTY);

        revalidate();
        repaint();
    }

    /**
     * Add a row to the table.
     *
     * @param addressMap
     *            A discovery address map.
     */
    protected void addRowToTable(MapElem addressMap) {
        AddressRowRenderer rend = new AddressRowRenderer(addressMap, _includeList);
        SortedTableModel model = (SortedTableModel) _table.getModel();
        model.addRenderer(rend);
    }

    /**
     * Gets the address map at the specified row.
     *
     * @param rendererDataIndex
     *            The row from which to get the data.
     *
     * @return A map representing the address data.
     */
    protected MapElem getRowData(SortedTableModel model, int rendererDataIndex) {
        // Assumes the row's renderer is an AddressRowRenderer holding a MapElem.
        AddressRowRenderer rend = (AddressRowRenderer) model.getRenderer(rendererDataIndex);
        return (MapElem) rend.getAddressData();
    }

    /**
     * Gets the string that represents the specified address.
     *
     * @param addressMap
     *            A discovery address map.
     *
     * @return A string representing the specified address. The text is a protocol, padded with
     *         spaces to five characters, followed by the address, followed for IP by the
     *         optional subnet mask in parentheses and the optional read and write community
     *         names, each preceded by a space.
     */
    protected String getDisplayText(MapElem addressMap) {
        // Produces the line format that onSave writes and load parses. For example, protocol "IP"
        // becomes "IP" plus three spaces, then the address, then " public private" when both names
        // are present. The protocol must be at most five characters; a longer one makes the
        // padding count negative and copyValueOf throws. Only exact "IP" and "IPX" are recognised;
        // anything else yields the Error label.
        String displayText;
        String protocol = addressMap.getChild("protocol").stringValue();
        String formattedProtocol = protocol.toUpperCase()
                + String.copyValueOf(new char[] { ' ', ' ', ' ', ' ', ' ' }, 0, 5 - protocol.length());

        if (protocol.equals("IPX")) {
            displayText = formattedProtocol + addressMap.getChild("address").stringValue();
        } else if (protocol.equals("IP")) {
            displayText = formattedProtocol + addressMap.getChild("address").stringValue();

            // The optional subnet mask follows the address in parentheses.
            try {
                displayText += " (" + addressMap.getChild("mask").stringValue() + ")";
            } catch (NoSuchElementException e) {

            }

            // Each community name is optional and appended on its own, so a line may end after the
            // address or after the read name.
            try {
                displayText += " " + addressMap.getChild("readCommunityName").stringValue();
            } catch (NoSuchElementException e) {

            }

            try {
                displayText += " " + addressMap.getChild("writeCommunityName").stringValue();
            } catch (NoSuchElementException e) {

            }
        } else {
            displayText = LABELS.getString("Error");
        }
        return displayText;
    }

    /**
     * Handle a notification that the "Load..." button has been pushed. This loads the contents of
     * the chosen file into the table.
     */
    protected void onLoad() {
        final JFileChooser fileChooser = new JFileChooser();
        // If the server has no stored directory, the chooser keeps its own default start
        // directory.
        try {
            fileChooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.DiscoveryDirectory")
                    .stringValue()));
        } catch (GetDataException e) {
        }
        fileChooser.setDialogTitle(LABELS.getString("Load"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(PROFILE_LOAD);
            }

            public String getDescription() {
                return LABELS.getString("LISTFiles");
            }
        });

        if (fileChooser.showOpenDialog(AddressTable.this) == JFileChooser.APPROVE_OPTION) {
            // Get the file.
            final File inputFile = fileChooser.getSelectedFile();

            // Do the load through the conduit.
            _conduit.post(new Runnable() {
                public void run() {
                    // Notify that we are about to start the load.
                    eventOccurred(AddressTable.this, new String(), MVEventListener.EVENT_BUSY);

                    // Set the wait cursor.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    // Tell the server the directory we chose.
                    Map data = Collections.singletonMap("LocalSettings.DiscoveryDirectory", new StringElem(
                            fileChooser.getCurrentDirectory().getPath()));
                    // Storing the chosen directory makes the next Load or Save chooser start
                    // there.
                    _conduit.setData(new Hashtable(data), new SetDataAdapter());

                    // Get the table models to check for duplicates against.
                    SortedTableModel includeModel = (SortedTableModel) _table.getModel();
                    SortedTableModel excludeModel = null;
                    if (!_includeList) {
                        excludeModel = (SortedTableModel) _table.getModel();
                    }

                    // Load file.
                    load(inputFile, includeModel, excludeModel);

                    // Stop the wait cursor.
                    setCursor(Cursor.getDefaultCursor());

                    // Notify that we are done with load.
                    eventOccurred(AddressTable.this, new String(), MVEventListener.EVENT_DIRTY);
                }
            });
        }

        repaint();
    }

    /**
     * Load in the specified file.
     *
     * @param in
     *            The file to load.
     * @param includeModel
     *            The table model to check for duplicate addresses.
     * @param excludeModel
     *            The exclude table model to check for duplicate addresses.
     *            Specify null if there is no exclude check.
     */
    private void load(final File in, final SortedTableModel includeModel, final SortedTableModel excludeModel) {
        BufferedReader input;
        try {
            // Open the file.
            input = new BufferedReader(new FileReader(in.getCanonicalPath()));

            try {
                // The loop has no exit test. At end of file readLine returns null, new
                // StringTokenizer(null) throws NullPointerException, and the handler below closes
                // the file. A java.util.NoSuchElementException from nextToken, such as a blank
                // line, skips only that line.
                while (true) {
                    try {
                        String line = null;
                        // Read the line.
                        line = input.readLine();

                        // Parse the line.
                        StringTokenizer tokenizer = new StringTokenizer(line);

                        // Grab the protocol.
                        String field = tokenizer.nextToken().trim();

                        // If a valid line...
                        if (field.length() >= 2 && !field.startsWith("#")) {
                            // Get the protocol.
                            String protocol = field.substring(0, 1).toUpperCase() + field.substring(1).toUpperCase();

                            // Create the map and add the protocol.
                            MapElem addrMap = new MapElem();
                            // The protocol is upper-cased, so "ip" and "Ipx" are accepted; the
                            // address is the second token, stored as written.
                            addrMap.addChild("address", new StringElem(tokenizer.nextToken().trim()));
                            addrMap.add("protocol", protocol);

                            // Grab the address.
                            if (protocol.equals("IPX")) {
                                // Make sure it's not a duplicate.
                                if (isDuplicateAddress(includeModel, addrMap)
                                        || (excludeModel != null && isDuplicateAddress(excludeModel, addrMap))) {
                                    // Move on to the next line.
                                    continue;
                                }

                                // Include and exclude lists use different IPX validity rules; an
                                // address failing its rule is dropped silently.
                                if (_includeList) {
                                    if (IPXAddressPanel.isAddressValidInclude(addrMap)) {
                                        // Create the row rendererer.
                                        AddressRowRenderer rend = new AddressRowRenderer(addrMap, _includeList);
                                        // Add the renderer.
                                        SortedTableModel model = (SortedTableModel) _table.getModel();
                                        model.addRenderer(rend);
                                    }
                                } else {
                                    if (IPXAddressPanel.isAddressValidExclude(addrMap)) {
                                        // Create the row rendererer.
                                        AddressRowRenderer rend = new AddressRowRenderer(addrMap, _includeList);
                                        // Add the renderer.
                                        SortedTableModel model = (SortedTableModel) _table.getModel();
                                        model.addRenderer(rend);
                                    }
                                }
                            } else if (protocol.equals("IP")) {
                                // Grab the rest of the tokens if there are any.
                                boolean addIt = true;
                                if (tokenizer.hasMoreTokens()) {
                                    field = tokenizer.nextToken().trim();
                                    if (field.startsWith("(")) {
                                        // Parse the subnet mask.
                                        String subnetMask = field.substring(1, field.indexOf(")"));
                                        addrMap.addChild("mask", new StringElem(subnetMask));
                                        // Check for other attribute tokens afer the
                                        // subnet mask.
                                        if (tokenizer.hasMoreTokens()) {
                                            // Add the community names.
                                            addrMap.addChild("readCommunityName",
                                                    new StringElem(tokenizer.nextToken().trim()));
                                            // Read and write names come as a pair: a read name
                                            // with no write name leaves nextToken with nothing,
                                            // and the line is skipped.
                                            addrMap.addChild("writeCommunityName",
                                                    new StringElem(tokenizer.nextToken().trim()));
                                        }
                                    } else {
                                        // No subnet mask so add the community names.
                                        addrMap.addChild("readCommunityName", new StringElem(field));
                                        addrMap.addChild("writeCommunityName",
                                                new StringElem(tokenizer.nextToken().trim()));
                                    }
                                }
                                // Include entries must carry both community names. A line without
                                // them is reported through an event carrying the formatted
                                // message, and is skipped.
                                if (_includeList && (!addrMap.hasChild("readCommunityName")
                                        || !addrMap.hasChild("writeCommunityName"))) {
                                    System.out.println("warning");
                                    // Community names required.
                                    eventOccurred(this,
                                            MessageFormat.format(LABELS.getString("CommunityNamesRequiredX"), line),
                                            MVEventListener.EVENT_ERRORMESSAGE);
                                    addIt = false;
                                }

                                if (addIt) {
                                    try {
                                        boolean isDuplicate = isDuplicateAddress(includeModel, addrMap);
                                        boolean isExcludeDuplicate = false;
                                        if (excludeModel != null) {
                                            isDuplicate = false;
                                            isExcludeDuplicate = isDuplicateAddress(excludeModel, addrMap);
                                        }
                                        if (!isDuplicate && !isExcludeDuplicate) {
                                            if (_includeList) {
                                                if (IPAddressPanel.isAddressValidInclude(addrMap)) {
                                                    // Create the row rendererer.
                                                    AddressRowRenderer rend = new AddressRowRenderer(addrMap,
                                                            _includeList);
                                                    // Add the renderer.
                                                    SortedTableModel model = (SortedTableModel) _table.getModel();
                                                    model.addRenderer(rend);
                                                }
                                            } else {
                                                if (IPAddressPanel.isAddressValidExclude(addrMap)) {
                                                    // Create the row rendererer.
                                                    AddressRowRenderer rend = new AddressRowRenderer(addrMap,
                                                            _includeList);
                                                    // Add the renderer.
                                                    SortedTableModel model = (SortedTableModel) _table.getModel();
                                                    model.addRenderer(rend);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (java.util.NoSuchElementException e) {
                        // Skip this line and go on with the next one.
                    }
                }

            } catch (java.util.NoSuchElementException e) {
                // A line missing a token is skipped in the loop, so this is not reached.
            } catch (NullPointerException e) {
                // The end of the stream has been reached. The file is closed below.
            } finally {
                input.close();
            }

        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, LABELS.getString("ErrorReadingFile"), LABELS.getString("DiskError"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks to see if the specified address is a dup of one in the table.
     *
     * @param modToCheck
     *            Table model of the table whose contents we will compare.
     * @param addrMap
     *            The address map to check.
     *
     * @return Is this address a duplicate of an address already in the table?
     */
    protected boolean isDuplicateAddress(SortedTableModel modToCheck, Element addrMap) {
        // An address is a duplicate when some row has an equal address, as decided by
        // equalAddresses. When the checked address is IP with a read community name and the row is
        // IP, the row's read and write names must also match; a row missing either name still
        // counts. Protocols are otherwise not compared, so IP and IPX entries with the same
        // address string match. An empty model never holds a duplicate.
        SortedTableModel model;
        StringElem addressStringElem = null;
        StringElem maskStringElem = null;
        StringElem readComStringElem = null;
        StringElem writeComStringElem = null;
        MapElem addressMap;
        String rowAddress = null;
        String rowMask = null;
        String rowReadCommunityName = null;
        String rowWriteCommunityName = null;
        boolean dup = false;
        String savedProt = addrMap.getChild("protocol").stringValue();
        String savedAddr = addrMap.getChild("address").stringValue();
        String savedRCN = null;
        String savedWCN = null;

        // Names are read only for IP. If the read name is missing, both stay null. If only the
        // write name is missing, savedWCN stays null, and no row name equals null.
        if (savedProt.equals("IP")) {
            try {
                savedRCN = addrMap.getChild("readCommunityName").stringValue();
                savedWCN = addrMap.getChild("writeCommunityName").stringValue();
            } catch (NoSuchElementException e) {

            }
        }

        model = modToCheck;
        for (int ii = 0; ii < model.getRowCount(); ii++) {
            // get the address item
            AddressRowRenderer rend = (AddressRowRenderer) model.getRenderer(ii);
            addressMap = (MapElem) rend.getAddressData();

            rowAddress = null;
            rowMask = null;
            rowReadCommunityName = null;
            rowWriteCommunityName = null;
            String rowProt = addressMap.getChild("protocol").stringValue();

            // Each row starts presumed a duplicate and is cleared by the first mismatch; the loop
            // stops at the first row still marked.
            dup = true;

            rowAddress = addressMap.getChild("address").stringValue();
            if (!equalAddresses(rowAddress, savedAddr)) {
                dup = false;
            } else {
                if (rowProt.equals("IP")) {
                    if (savedRCN != null) {
                        try {
                            rowReadCommunityName = addressMap.getChild("readCommunityName").stringValue();
                            if (!rowReadCommunityName.equals(savedRCN)) {
                                dup = false;
                            } else {
                                try {
                                    rowWriteCommunityName = addressMap.getChild("writeCommunityName")
                                            .stringValue();
                                    if (!rowWriteCommunityName.equals(savedWCN)) {
                                        dup = false;
                                    }
                                } catch (NoSuchElementException e) {

                                }
                            }

                        } catch (NoSuchElementException e) {

                        }
                    }
                }
            }
            if (dup) {
                break;
            }
        }
        return (dup);
    }

    /**
     * Checks to see if the two addresses are equal.
     *
     * @param address1
     *            The first address to check.
     * @param address2
     *            The second address to check.
     *
     * @return Do the two addresses match?
     */
    protected boolean equalAddresses(String address1, String address2) {
        boolean equal = false;

        if (address1.equalsIgnoreCase(address2) == true) {
            equal = true;
        } else {
            String a1;
            String a2;
            String n1;
            String n2;

            // Check if address1 contains a subnet mask, and grab it if it does.
            int index = address1.indexOf("/");
            if (index == -1) {
                a1 = address1;
                n1 = new String();
            } else {
                a1 = address1.substring(0, index);
                n1 = address1.substring(index + 1);
            }

            // Check if address2 contains a subnet mask, and grab it if it does.
            index = address2.indexOf("/");
            if (index == -1) {
                a2 = address2;
                n2 = new String();
            } else {
                a2 = address2.substring(0, index);
                n2 = address2.substring(index + 1);
            }

            // The addresses also match if one has a subnet mask of "24" and
            // the other one of "255.255.255.0".
            if (a1.equalsIgnoreCase(a2) == true
                    && (n1.equals("255.255.255.0") || n2.equals("255.255.255.0"))
                    && (n1.equals("24") || n2.equals("24"))) {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * Handle a notification that the "Save..." button has been pushed.
     */
    protected void onSave() {
        // Writes one line per row in getDisplayText's format, in the model's current row order, so
        // Load can read the file back. Declining to overwrite an existing file writes nothing.
        JFileChooser fileChooser = new JFileChooser();
        try {
            fileChooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.DiscoveryDirectory")
                    .stringValue()));
        } catch (GetDataException e) {
        }
        fileChooser.setDialogTitle(LABELS.getString("Save"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        // The proposed file name comes from a label that differs for include and exclude lists.
        if (_includeList) {
            fileChooser.setSelectedFile(new File(LABELS.getString("DefaultDiscoveryIncludeFilename")));
        } else {
            fileChooser.setSelectedFile(new File(LABELS.getString("DefaultDiscoveryExcludeFilename")));
        }

        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Notify that we are about to start the save.
            eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

            // Turn on the wait cursor.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Tell the server the directory we chose.
            Map data = Collections.singletonMap("LocalSettings.DiscoveryDirectory", new StringElem(fileChooser
                    .getCurrentDirectory().getPath()));
            _conduit.setData(new Hashtable(data), new SetDataAdapter());

            // Get the file.
            File selected = fileChooser.getSelectedFile();

            // Check to see if the file already exists.
            if (selected.exists()
                    && JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), MessageFormat
                            .format(LABELS.getString("FileExists"), selected.getName()),
                            LABELS.getString("Save"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
                // Stop the wait cursor.
                setCursor(Cursor.getDefaultCursor());
            } else {
                // Reached when the file is new or the user confirmed overwriting it.
                try {
                    // Open the file.
                    PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(selected.getCanonicalPath())));

                    // Write out the data.
                    SortedTableModel model = (SortedTableModel) _table.getModel();
                    int index = 0;
                    while (index < model.getRowCount()) {
                        AddressRowRenderer row = (AddressRowRenderer) model.getRenderer(index);
                        MapElem addr = (MapElem) row.getAddressData();
                        output.println(getDisplayText(addr));
                        index += 1;
                    }

                    // Close the file.
                    output.close();
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, LABELS.getString("ErrorWritingFile"), LABELS
                            .getString("DiskError"), JOptionPane.ERROR_MESSAGE);
                }

                // Stop the wait cursor.
                setCursor(Cursor.getDefaultCursor());
            }

            // Notify that we are done with the save.
            eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        }

        repaint();
    }

    /************************************************************/
    /** AddressDialog class **/
    /************************************************************/
    /**
     * This dialog is used to enter an address to be added to the list.
     */
    class AddressDialog extends MVPDialog {
        /**
         * Flag whether ok or cancel was pressed.
         */
        private boolean _okPressed = false;

        /**
         * The AddressEntryPanel that we will use to enter address information.
         */
        private AddressEntryPanel _addressEntryPanel;

        /**
         * Our Ok button.
         */
        private MVPButton _okButton;

        /**
         * Whether this is dialog for include address (true) or exclude address (false).
         */
        private boolean _includeList = false;

        /**
         * Text of the address as first filled in when editing; it stays empty for a new address,
         * and setEnabled uses that to tell the two cases apart.
         */
        private String _originalValue = new String();

        private DocumentListener _documentListener;

        /**
         * Constructor: brings up the dialog entry mechanism.
         */
        public AddressDialog(JFrame frame, String label, boolean includeList) {
            // Requires setSupportedProtocols to have been called, since the protocol list is
            // iterated here; IPX and RENDEZVOUS entries switch on the matching entry options. The
            // table must sit in a showing window, because the dialog is centred on it using
            // getLocationOnScreen.
            super(frame, label, true);
            _includeList = includeList;
            // Lay out an empty AddressEntryPanel.
            getContentPane().setLayout(new BorderLayout());

            _addressEntryPanel = new AddressEntryPanel();

            String protocol;
            ElementIterator it = _supportedProtocols.iterator();
            while (it.hasNext()) {
                protocol = it.next().stringValue();
                if (protocol.equals("IPX")) {
                    _addressEntryPanel.enableIpx();
                } else if (protocol.equals("RENDEZVOUS")) {
                    _addressEntryPanel.enableRendezvous();
                }
            }

            _documentListener = new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    setEnabled();
                }

                public void insertUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }
            };
            _addressEntryPanel.setDocumentListener(_documentListener);

            _addressEntryPanel.setEnabled(true);
            getContentPane().add(_addressEntryPanel, BorderLayout.CENTER);

            // Lay out the Ok and Cancel buttons.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

            _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
            _okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    _okPressed = true;
                    dispose();
                }
            });
            // Ok starts disabled and is enabled only by setEnabled once a non-empty, non-duplicate
            // address is entered.
            _okButton.setEnabled(false);
            buttonPanel.add(_okButton, 0);

            MVPButton cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    dispose();
                }
            });
            buttonPanel.add(cancelButton, 1);

            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            setModal(true);

            pack();
            setResizable(false);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this._addressEntryPanel.takeFocus();

            // position the dialog in the middle of the topmost ancestor
            Window w = (Window) AddressTable.this.getTopLevelAncestor();
            Dimension parentSize = w.getSize();
            Dimension mySize = this.getSize();
            Point location = w.getLocationOnScreen();
            // Centres the dialog on the top-level window. For example, an 800x600 window at (100,
            // 50) and a 400x200 dialog give (300, 250). A coordinate at or below 0 is clamped to
            // 1.
            int xCoord = location.x + ((parentSize.width - mySize.width) / 2);
            int yCoord = location.y + ((parentSize.height - mySize.height) / 2);
            this.setLocation((xCoord > 0) ? xCoord : 1, (yCoord > 0) ? yCoord : 1);
        }

        /**
         * Constructor: brings up the dialog entry mechanism with the information of an already
         * existing address map.
         */
        public AddressDialog(final JFrame frame, String label, boolean includeList, final Element addressInfo) {
            this(frame, label, includeList);

            // Filling runs later on the event thread with the document listener detached, so the
            // fill itself does not rerun setEnabled and Ok stays disabled until the user changes
            // something. _originalValue is captured from the filled fields.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Fill in the existing address without notifying the listener.
                    _addressEntryPanel.removeDocumentListener(_documentListener);

                    setAddressInfo(addressInfo);
                    _originalValue = _addressEntryPanel.toString();

                    _addressEntryPanel.setDocumentListener(_documentListener);
                }
            });
        }

        /**
         * Whether the Ok button was pressed.
         *
         * @return Whether the Ok button was pressed.
         */
        public boolean okPressed() {
            return _okPressed;
        }

        /**
         * Retrieves the address information entered by the user.
         *
         * @return A map with all of the address information entered by the user.
         */
        public Element getAddressInfo() {
            return _addressEntryPanel.getAddressInfo();
        }

        /**
         * Pre-fill the address dialog with the provided address information.
         *
         * @param addressInfo
         *            The map containing the address information for this dialog.
         */
        public void setAddressInfo(Element addressInfo) {
            _addressEntryPanel.setAddressInfo(addressInfo);
        }

        /**
         * Sets the enabled state of the ok button based on whether the address fields are filled in and
         * correct.
         */
        public void setEnabled() {
            // buttonState holds whether the entry duplicates a table row. When editing, text equal
            // to the original is not treated as a duplicate, since the edited row itself is in the
            // table.
            boolean buttonState = true;
            // A NullPointerException while reading the fields leaves Ok as it was.
            try {
                Element addressInfo = _addressEntryPanel.getAddressInfo();

                // set the enabled state of the ok button
                String addressString = _addressEntryPanel.toString();

                // disable the ok button if the address is not unique
                SortedTableModel model;
                buttonState = false;
                model = (SortedTableModel) _table.getModel();
                buttonState = isDuplicateAddress(model, addressInfo);
                if (_originalValue.length() > 0) {
                    buttonState &= !addressString.equals(_originalValue);
                }

                // Ok is disabled for a duplicate, with the already-entered error, or for an empty
                // address, with no message; otherwise it is enabled.
                if (buttonState || addressInfo.getChild("address").stringValue().length() == 0) {
                    _okButton.setEnabled(false);

                    _addressEntryPanel.setError(buttonState ? "ThatAddressAlreadyEntered" : new String(), false);
                } else {
                    _okButton.setEnabled(true);
                    if (addressInfo.getChild("address").stringValue().length() == 0) {
                        _addressEntryPanel.setError(new String(), false);
                    } else {
                        _addressEntryPanel.setError(new String(), true);
                    }
                }
            } catch (NullPointerException e) {
            }
        }

        protected void onDialogClose() {
            dispose();
        }
    }

    /************************************************************/
    /** AddressRowRenderer class **/
    /************************************************************/
    /**
     * This renderer is used to convert an address map into strings suitable
     * for displaying in the table.
     */
    class AddressRowRenderer implements SortedTableRenderer {
        private Element _addressMap;
        /**
         * Four display columns: protocol label, address, read community name, write community
         * name; "--" marks a value that is absent.
         */
        private String[] fieldValues = new String[4];
        private boolean _includeList = false;

        public AddressRowRenderer(Element addressMap, boolean includeList) {
            _addressMap = addressMap;
            _includeList = includeList;
            for (int ii = 0; ii < fieldValues.length; ii++) {
                fieldValues[ii] = new String("--");
            }

            // get the protocol
            String protocol = addressMap.getChild("protocol").stringValue();
            String itemText;
            try {
                // construct the appropriate itemText for the address
                itemText = "";
                if (protocol.equals("IPX")) {
                    itemText += addressMap.getChild("address").stringValue();
                } else if (protocol.equals("IP")) {
                    itemText += addressMap.getChild("address").stringValue();
                } else {
                    itemText = LABELS.getString("Error");
                }
                // The protocol is shown through its label lookup; an unrecognised protocol shows
                // the Error label in the address column.
                fieldValues[0] = LABELS.getString(protocol);
                fieldValues[1] = itemText;

                // Community names are shown only for include lists; on exclude lists columns 2 and
                // 3 stay "--". If only the read name exists, the write column stays "--".
                if (_includeList) {
                    try {
                        fieldValues[2] = addressMap.getChild("readCommunityName").stringValue();
                        fieldValues[3] = addressMap.getChild("writeCommunityName").stringValue();
                    } catch (NoSuchElementException e) {

                    }
                }
            } catch (java.util.NoSuchElementException nsee) {
                // error : do nothing
            } catch (Exception e) {
            }
        }

        public Class getColumnClass(int columnIndex) {
            return String.class;
        }

        /**
         * A column outside 0 to 3 gives null, which the default renderer shows as an empty cell.
         */
        public Object getValue(int column) {
            try {
                return fieldValues[column];
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Gets the address data.
         *
         * @return The address data.
         */
        public Element getAddressData() {
            return _addressMap;
        }

        /**
         * Is the value in the column editable.
         *
         * @param column
         *            The column index.
         *
         * @return Whether the value in the column is editable.
         */
        public boolean isEditable(int column) {
            return false;
        }

        /**
         * Update the address data.
         *
         * @param newAddressData
         *            The new address data.
         */
        public void update(Element newAddressData) {
            // Replaces the stored map and overwrites the displayed columns from it; a community
            // name column without a new value shows "--".
            _addressMap = newAddressData;

            // get the protocol
            String protocol = newAddressData.getChild("protocol").stringValue();
            String itemText;
            try {
                // construct the appropriate itemText for the address
                itemText = "";
                if (protocol.equals("IPX")) {
                    itemText += newAddressData.getChild("address").stringValue();
                } else if (protocol.equals("IP")) {
                    itemText += newAddressData.getChild("address").stringValue();
                } else {
                    itemText = LABELS.getString("Error");
                }
                setValue(0, LABELS.getString(protocol));
                setValue(1, itemText);
                setValue(2, "--");
                setValue(3, "--");

                if (_includeList) {
                    try {
                        setValue(2, newAddressData.getChild("readCommunityName").stringValue());
                        setValue(3, newAddressData.getChild("writeCommunityName").stringValue());
                    } catch (NoSuchElementException e) {

                    }
                }
            } catch (java.util.NoSuchElementException nsee) {
                // error : do nothing
            } catch (Exception e) {
            }
        }

        /**
         * Values must be Strings; anything else fails the cast.
         */
        public void setValue(int column, Object value) {
            fieldValues[column] = (String) value;
        }

        protected void shutDown() {
        }
    }
}
