/*
 * Shows one device setting's list of destination entries as a sortable table and lets the user
 * add, edit, remove or clear entries through dialogs, holding the changes until synchronize sends
 * them as SetSetting calls to the settingManager. initialize sorts each target device by family
 * id, records its first connected device, fetches the setting information and passes it to
 * createTableInfo. createTableInfo reads the fields, primary key, supported operations and current
 * rows, builds the table once, and fills it through populateTableRows and arrangeTableData.
 * Pending changes sit in _addMaps, _editMaps, _removeMaps and _flagRemove. _rowHash, _rowAdd and
 * _shortcutHashTable let dialogAboutToClose reject duplicate names and shortcuts.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers itself as the listener of each add or edit dialog it opens, so the entered values come
 * back through dialogAboutToClose.
 */
public class DestinationSettingsTable extends MVPanel implements MVDialogListener {
    private static final long serialVersionUID = 4201357426008732072L;

    /**
     * Set to true by refresh so that createTableInfo reuses the existing table instead of building
     * a second one. initialize sets it back to false when it reaches its end.
     */
    private boolean _refreshFlag = false;
    private static final Log LOG = LogFactory.getLog(DestinationSettingsTable.class);

    /**
     * Device ids separated by ';'. A single id takes the manageInfo path in initialize, and
     * several ids take the CallService path.
     */
    private String _target;
    /**
     * Configuration key prefix. The config constructor copies every value found under key +
     * ".table" into _params.
     */
    private String _key;

    /**
     * Device id mapped to a LinkedList of connected device ids. initialize fills it only for
     * devices that are not SNMP printers and that report at least one connected device.
     */
    private Map _connectedDevices = new HashMap(20);
    /**
     * Maps "deviceId-connectedId" to a "(via)" label. An entry is made only when a device reports
     * more than one connected device.
     */
    private Map _connectedSuffixes = new HashMap(20);
    /**
     * Id mapped to "PrintServer", "Printer", "SNMPPrinter" or a connected device's category.
     * getTarget and manageInfo look up types here, so every target must be classified first.
     */
    private Map _deviceTypes = new HashMap(20);
    /**
     * Setting names. The part after the first '.' is the setting key that is sent to the
     * settingManager.
     */
    private List _params = new LinkedList();

    /**
     * Current rows of the setting. Each row is a MapElem keyed by field title, and
     * populateTableRows turns each one into a table row.
     */
    private Vector _current = new Vector(2, 1);

    /**
     * Field descriptors in column order. Each has a "title" and may have "N.value"/"N.text" choice
     * pairs, counting N up from 0.
     */
    private Vector _fields;
    /**
     * Stored values of each row loaded from the device, keyed by the value in its primary-key
     * column. dialogAboutToClose uses it to catch duplicate names, and edit() re-keys it.
     */
    private Hashtable _rowHash = new Hashtable(10);
    /**
     * Values of column 1 (the shortcut), stored as both key and value, used to reject duplicate
     * shortcuts.
     */
    private Hashtable _shortcutHashTable = new Hashtable(10);
    /**
     * Stored values of rows added in this session but not yet synchronized, keyed by primary key,
     * so the mouse listener and edit() can find them.
     */
    private Hashtable _rowAdd = new Hashtable(10);
    /**
     * Operation names ("add", "modify", "remove", "removeAll") that decide which buttons
     * createTable creates.
     */
    private Vector _supportedOperations = new Vector(2, 1);
    /**
     * Field titles indexed by column. RowRenderer masks any column whose title starts with
     * "password".
     */
    private String[] _tableColumns;

    private SortedTable _table;

    private MVPButton _addButton;
    private MVPButton _editButton;
    private MVPButton _removeButton;
    private MVPButton _removeAllButton;

    /**
     * Last dotted segment of the setting key. It forms the label key "<Function>Destinations" and
     * the result key "mfp.destinations.<function>".
     */
    private String _functionString;

    /**
     * Panel shown in the current add or edit dialog. dialogAboutToClose casts it to
     * DestinationSettingsPanel to read the entered values.
     */
    private VisualProxy _destinationProxy;
    private MVDialog _dialog;
    /**
     * Only the first listener in this vector is notified of changes.
     */
    private Vector _compositeListeners = new Vector();

    /**
     * "Add" or "Edit", set by onAdd or onEdit, and read by dialogAboutToClose to choose how the
     * dialog values are checked and stored.
     */
    private String _operation;
    /**
     * Setting key that is placed in every SetSetting change map.
     */
    private String _settingString;
    /**
     * One MapElem per row to add on the next synchronize, mapping each field title to its stored
     * value.
     */
    private Vector _addMaps = new Vector();
    /**
     * Modify requests. Each one also carries "modifyName" holding the row's name before the edit.
     */
    private Vector _editMaps = new Vector();
    /**
     * Full value maps of rows removed one by one, each sent as a "remove" operation.
     */
    private Vector _removeMaps = new Vector();
    /**
     * One map per loaded row, holding each field title and its original stored value.
     * populateTableRows rebuilds it.
     */
    private Vector _existingMaps = new Vector();
    /**
     * Index of the column whose stored value identifies a row. It stays -1 until createTableInfo
     * reads "primaryKey".
     */
    private int _primaryKey = -1;

    /**
     * Stored values (not the displayed ones) of the row last pressed in the table.
     */
    private Vector _selectedRow;
    /**
     * View index of the pressed row, or -1 when no row has been pressed.
     */
    private int _selectedRowIndex = -1;

    /**
     * Set by onRemoveAll. On a single target, synchronize then sends one "removeAll" operation
     * before any adds and clears the flag.
     */
    private boolean _flagRemove;

    /**
     * Setting information map holding "current" and "variableInformation". arrangeTableData checks
     * it for "current".
     */
    private MapElem _resultMap;
    /**
     * Displayed values from the last dialog. _valueVector2 holds the matching stored values.
     */
    private Vector _valueVector;
    private Vector _valueVector2;

    /**
     * Field title mapped to stored value, built by dialogAboutToClose. edit() adds "modifyName" to
     * it before queuing it.
     */
    private MapElem _mapValue;

    /**
     * Built by arrangeTableData for the row being loaded: field title mapped to original stored
     * value.
     */
    private MapElem _mapExisting;
    /**
     * Registration record given to the dialog: "Object" is this panel and "param" is empty.
     * shutDown removes it again.
     */
    private Hashtable _hashListener;

    /**
     * Looked up by the mouse listener when a pressed row is in neither _rowHash nor _rowAdd.
     */
    private Hashtable _rowEdit = new Hashtable(10);

    /**
     * Reads "Target", "Settings" and an optional "ConfigResource" from params, and falls back to
     * _core when no ConfigResource is given.
     */
    public DestinationSettingsTable(OutputConduit conduit, Hashtable params) {
        this(conduit, (String) params.get("Target"), (String) params.get("Settings"), params
                .containsKey("ConfigResource") ? (ConfigResource) params
                        .get("ConfigResource") : _core);
    }

    public DestinationSettingsTable(OutputConduit conduit, String target, String key, ConfigResource config) {
        super(conduit, true, true);

        _target = target;
        _key = key;
        // _params ends up in the order in which config returns the keys under key + ".table".
        Enumeration enum_ = config.getKeys(_key + ".table");
        for (int i = 0; enum_.hasMoreElements();) {
            String element = config.getValue(_key + ".table." + (String) enum_.nextElement());
            _params.add(element);
            ++i;
        }
    }

    /**
     * Builds the table straight from the given setting information, without asking the conduit.
     */
    public DestinationSettingsTable(OutputConduit conduit, Element info, String setting) {
        super(conduit);

        // Keeps the text after the last '.', so "a.b.fax" gives "fax". It must be set before
        // createTableInfo, because createTable reads it.
        _functionString = setting.substring(setting.lastIndexOf(".") + 1, setting.length());
        createTableInfo(info);

        _params.add(setting);
    }

    /**
     * Classifies the targets and loads the setting information into the table. If any conduit call
     * fails, the panel's contents are replaced by an error label.
     */
    public void initialize() {
        try {
            StringTokenizer st = new StringTokenizer(_target, ";");
            String deviceId;
            while (st.hasMoreTokens()) {
                deviceId = st.nextToken();
                // Family id ranges: below -1 is PrintServer, -1 up to 65536 is Printer, and
                // anything larger is SNMPPrinter. For example, 70000 gives SNMPPrinter and 0 gives
                // Printer.
                int familyId = _conduit.getData(deviceId + ".familyId").intValue();

                String deviceType;
                if (familyId < -1)
                    deviceType = "PrintServer";
                else if (familyId <= 65536)
                    deviceType = "Printer";
                else
                    deviceType = "SNMPPrinter";
                _deviceTypes.put(deviceId, deviceType);

                // SNMP printers are not asked for connected devices, so getTarget keeps them
                // unchanged.
                if (!deviceType.equals("SNMPPrinter")) {
                    LinkedList list = new LinkedList();
                    Element devices = _conduit.getData(deviceId + ".connectedDevices");
                    ElementIterator iter = devices.iterator();
                    // This is an if, not a loop, so only the first connected device is recorded
                    // and classified by its category.
                    if (iter.hasNext()) {
                        Element devElem = iter.next();
                        String devId = devElem.getChild("name").stringValue();
                        list.add(devId);
                        String category = _conduit.getData(devId + ".category").stringValue();
                        _deviceTypes.put(devId, category);

                        // The "(via)" suffix comes from the label for the
                        // "connectedTo<DeviceType>Via" value. When that label is missing, the
                        // "Unknown" label is used.
                        if (devices.getNumChildren() > 1) {
                            String via = null;
                            try {
                                via = _labels.getStringWithException(devElem.getChild(
                                        "connectedTo" + deviceType + "Via").stringValue());
                            } catch (MissingResourceException mre) {
                                via = _labels.getString("Unknown");
                            }
                            _connectedSuffixes.put(deviceId + "-" + devId, "(" + via + ")");
                        }
                        _connectedDevices.put(deviceId, list);
                    }
                }
            }

            // A null target builds nothing. A single id goes through manageInfo. Several ids ask
            // the DevicePolicy service for all PrintServer setting information and use the first
            // flattened path that matches a _params key.
            if (_target == null || _target.indexOf(";") <= -1) {
                if (_target != null)
                    createTableInfo(manageInfo());
            } else {
                HashMap params = new HashMap(50);
                Element info = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure")
                        .add(
                                new ListElem().add("GetSettingInfoByType").add(
                                        new ListElem().add("PrintServer"))));
                // Flattens the nested information into dotted paths, each path leading to a node
                // that has "variableInformation".
                extractSettings("", info, params);

                for (Iterator e = params.keySet().iterator(); e.hasNext();) {
                    String first = (String) e.next();
                    for (Iterator iter = _params.iterator(); iter.hasNext();) {
                        String element = (String) iter.next();
                        // Compares the text after the first '.' of each setting, for example
                        // "A.b.c" gives "b.c", with the flattened path. The paths are tried in
                        // HashMap order.
                        if ((element.substring(element.indexOf(".") + 1)).equals(first)) {
                            Element objElem = (Element) params.get(first);
                            _settingString = first;
                            _functionString = first.substring(first.lastIndexOf(".") + 1);
                            createTableInfo(objElem);
                            // Returning here skips the reset of _refreshFlag at the end of the
                            // method.
                            return;
                        }
                    }
                }
            }
        } catch (OutputConduitException oce) {
            // invokeLater swaps the panel's contents for the error label on the event dispatch
            // thread.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    removeAll();
                    setLayout(new BorderLayout());
                    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    JLabel _errorLabel = new JLabel(_labels.getString("Error"));
                    _errorLabel.setBackground(Color.white);
                    _errorLabel.setOpaque(true);
                    _errorLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                            .createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
                    add(_errorLabel, BorderLayout.NORTH);
                    revalidate();
                    repaint();
                }
            });
        }

        _refreshFlag = false;
    }

    /**
     * Reloads the table from the device: it sets the refresh flag so the table is kept, removes
     * every row renderer, and clears the loaded-row and shortcut indexes before calling initialize
     * again.
     */
    public void refresh() {
        _refreshFlag = true;
        ((SortedTableModel) _table.getModel()).removeAllRenderers();
        Enumeration removeRows = _rowHash.keys();
        for (; removeRows.hasMoreElements();) {
            _rowHash.remove(removeRows.nextElement());
        }
        _shortcutHashTable.clear();
        initialize();
    }

    /**
     * Sends the pending changes. Each SetSetting call is counted with incrementCalls and then
     * marked as succeeded or failed. finalCall closes the monitor, then EVENT_CLEAN is raised and
     * refresh reloads the rows.
     */
    public void synchronize(SynchronizationListener listener) {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

        MapElem params = new MapElem();
        params.addChild("settingType", new StringElem("PrintServer"));
        params.addChild("typeName", new StringElem("deviceIdList"));

        ListElem deviceIds = new ListElem();

        // With several targets, typeData grows as each id is read, so the adds sent after the last
        // token carry the full device list. Only adds are sent on this path.
        if (_target.indexOf(";") > -1) {
            StringTokenizer st = new StringTokenizer(_target, ";");
            for (; st.hasMoreTokens();) {
                deviceIds.add(st.nextToken());
                params.addChild("typeData", deviceIds);
                if (!st.hasMoreTokens() && _addMaps.size() > 0) {
                    for (int i = 0; i < _addMaps.size(); i++) {
                        MapElem values = new MapElem();
                        values.addChild("setting", new StringElem(_settingString));
                        values.addChild("operation", new StringElem("add"));
                        values.addChild("value", (MapElem) _addMaps.elementAt(i));

                        try {
                            monitor.incrementCalls();
                            // SetSetting takes a unique id from GetUniqueId, the target
                            // description (settingType, typeName, typeData), a one-item list
                            // holding the change, and a null element.
                            Element results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                                    _conduit.callMethod("settingManager", "GetUniqueId")).add(params).add(
                                    new ListElem().add(values)).add(NullElem.getInstance()));
                            monitor.methodSucceeded(null, null, null, null);
                        } catch (MethodException me) {
                            monitor.methodFailed(me);
                        }
                    }
                }
            }

        } else {

            deviceIds.add(_target);
            params.addChild("typeData", deviceIds);

            // The removeAll is sent before the queued adds, so adds made after a Remove All end up
            // on an emptied list.
            if (_flagRemove) {
                MapElem values1 = new MapElem();
                values1.addChild("setting", new StringElem(_settingString));
                values1.addChild("operation", new StringElem("removeAll"));
                values1.addChild("value", new MapElem());
                Element results1;
                try {
                    monitor.incrementCalls();
                    results1 = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                            _conduit.callMethod("settingManager", "GetUniqueId")).add(params).add(
                            new ListElem().add(values1)).add(NullElem.getInstance()));

                    // The result has one child per device id, each with a "state" and a "results"
                    // map. The message key is read under "mfp.destinations.<function in lower
                    // case>".
                    Enumeration en = results1.getChildNames();
                    String devId = null;
                    Element aDevice = null;
                    String state = null;
                    String messageKey;
                    while (en.hasMoreElements()) {
                        devId = (String) en.nextElement();
                        aDevice = results1.getChild(devId);
                        state = aDevice.getChild("state").stringValue();
                        messageKey = aDevice.getChild("results").getChild(
                                "mfp.destinations." + _functionString.toLowerCase()).stringValue();
                        // ERROR and WARNING both raise EVENT_ERRORMESSAGE and differ only in the
                        // separator before the message. Other states are not reported.
                        if (state.equals("ERROR")) {
                            eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
                                    + _conduit.callMethod(devId, "getName").stringValue() + ", "
                                    + _labels.getString(messageKey), MVEventListener.EVENT_ERRORMESSAGE);
                        } else if (state.equals("WARNING")) {
                            eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
                                    + _conduit.callMethod(devId, "getName").stringValue() + "-"
                                    + _labels.getString(messageKey), MVEventListener.EVENT_ERRORMESSAGE);
                        }

                    }

                    monitor.methodSucceeded(null, null, null, null);
                } catch (MethodException me) {
                    monitor.methodFailed(me);
                } catch (core.NoSuchElementException nsee) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(nsee.getMessage());
                    }
                    monitor.methodSucceeded(null, null, null, null);
                }

                _flagRemove = false;
            }

            if (_addMaps.size() > 0) {
                for (int i = 0; i < _addMaps.size(); i++) {
                    MapElem values = new MapElem();
                    values.addChild("setting", new StringElem(_settingString));
                    values.addChild("operation", new StringElem("add"));
                    values.addChild("value", (MapElem) _addMaps.elementAt(i));

                    try {
                        monitor.incrementCalls();
                        Element results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                                _conduit.callMethod("settingManager", "GetUniqueId")).add(params).add(
                                new ListElem().add(values)).add(NullElem.getInstance()));
                        Enumeration en = results.getChildNames();
                        String aDevId = null;
                        Element aDevice = null;
                        String state = null;
                        String messageKey;
                        while (en.hasMoreElements()) {
                            aDevId = (String) en.nextElement();
                            aDevice = results.getChild(aDevId);
                            state = aDevice.getChild("state").stringValue();
                            // If the result has no entry for this setting, the message key becomes
                            // "" instead of failing.
                            messageKey = aDevice.getChild("results").hasChild(
                                    "mfp.destinations." + _functionString.toLowerCase() ) ? aDevice.getChild("results")
                                    .getChild("mfp.destinations." + _functionString.toLowerCase()).stringValue() : "";
                            if (state.equals("ERROR")) {
                                eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
                                        + _conduit.callMethod(aDevId, "getName").stringValue() + ", "
                                        + _labels.getString(messageKey), MVEventListener.EVENT_ERRORMESSAGE);
                            } else if (state.equals("WARNING")) {
                                eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
                                        + _conduit.callMethod(aDevId, "getName").stringValue() + "-"
                                        + _labels.getString(messageKey), MVEventListener.EVENT_ERRORMESSAGE);
                            }
                        }
                        monitor.methodSucceeded(null, null, null, null);

                    } catch (MethodException me) {
                        monitor.methodFailed(me);
                    } catch (core.NoSuchElementException nse) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(nse.getMessage());
                        }
                        monitor.methodSucceeded(null, null, null, null);
                    }
                }
                _addMaps.clear();
            }

            if (_editMaps.size() > 0) {
                for (int i = 0; i < _editMaps.size(); i++) {
                    Element results;

                    MapElem values = new MapElem();
                    values.addChild("setting", new StringElem(_settingString));
                    values.addChild("operation", new StringElem("modify"));
                    values.addChild("value", (MapElem) _editMaps.elementAt(i));

                    try {
                        monitor.incrementCalls();
                        results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                                _conduit.callMethod("settingManager", "GetUniqueId")).add(params).add(
                                new ListElem().add(values)).add(NullElem.getInstance()));
                        Enumeration en = results.getChildNames();
                        String devId = null;
                        Element aDevice = null;
                        String state = null;
                        String messageKey;
                        while (en.hasMoreElements()) {
                            devId = (String) en.nextElement();
                            aDevice = results.getChild(devId);
                            state = aDevice.getChild("state").stringValue();
                            messageKey = aDevice.getChild("results").hasChild(
                                    "mfp.destinations." + _functionString.toLowerCase() ) ? aDevice.getChild("results")
                                    .getChild("mfp.destinations." + _functionString.toLowerCase()).stringValue() : "";
                            if (state.equals("ERROR")) {
                                eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
                                        + _conduit.callMethod(devId, "getName").stringValue() + ", "
                                        + _labels.getString(messageKey), MVEventListener.EVENT_ERRORMESSAGE);
                            } else if (state.equals("WARNING")) {
                                eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
                                        + _conduit.callMethod(devId, "getName").stringValue() + "-"
                                        + _labels.getString(messageKey), MVEventListener.EVENT_ERRORMESSAGE);
                            }

                        }

                        monitor.methodSucceeded(null, null, null, null);
                    } catch (MethodException me) {
                        monitor.methodFailed(me);
                    }
                }
            }

            // Remove results are not inspected per device. Only a MethodException marks the call
            // as failed.
            if (_removeMaps.size() > 0) {
                for (int i = 0; i < _removeMaps.size(); i++) {
                    Element results;
                    MapElem values = new MapElem();
                    values.addChild("setting", new StringElem(_settingString));
                    values.addChild("operation", new StringElem("remove"));
                    values.addChild("value", (MapElem) _removeMaps.elementAt(i));
                    try {
                        monitor.incrementCalls();
                        results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                                _conduit.callMethod("settingManager", "GetUniqueId")).add(params).add(
                                new ListElem().add(values)).add(NullElem.getInstance()));

                        monitor.methodSucceeded(null, null, null, null);
                    } catch (MethodException me) {
                        monitor.methodFailed(me);
                    }

                }
                _removeMaps.clear();

            }
        }

        // Called once after every SetSetting, so the monitor can report the combined outcome to
        // the listener.
        monitor.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        refresh();
    }

    /**
     * Replaces the rows and appends their renderers. It relies on _removeAllButton existing, which
     * means "removeAll" must be a supported operation.
     */
    public void setTableData(Vector vector) {
        _current = vector;

        // enable/disable removeAll based on whether table has data
        _removeAllButton.setEnabled(!_current.isEmpty());
        populateTableRows();
    }

    /**
     * Empties the loaded-row and shortcut indexes and the table rows, but leaves the pending
     * change vectors unchanged.
     */
    public void clearTableData() {
        Enumeration removeRow = _rowHash.keys();
        while (removeRow.hasMoreElements()) {
            _rowHash.remove(removeRow.nextElement());
        }
        Enumeration removeRow1 = _shortcutHashTable.keys();
        while (removeRow1.hasMoreElements()) {
            _shortcutHashTable.remove(removeRow1.nextElement());
        }

        ((SortedTableModel) _table.getModel()).removeAllRenderers();

    }

    /**
     * Each getter returns the live vector itself, so changes made by a caller affect what
     * synchronize sends.
     */
    public Vector getAddedData() {
        return _addMaps;
    }

    public Vector getEditedData() {
        return _editMaps;
    }

    public Vector getDeletedData() {
        return _removeMaps;
    }

    public Vector getExistingData() {
        return _existingMaps;
    }

    /**
     * Validates the dialog's values. It returns ["ERROR", label key] on a duplicate name or
     * shortcut, [""] for a new primary key, and an empty vector for an accepted edit of a known
     * key or shortcut. EVENT_DIRTY is raised in every case.
     */
    public Vector dialogAboutToClose(MVDialog dialog, String actionCommand) {
        Vector data = ((DestinationSettingsPanel) _destinationProxy).getSettingData();

        _valueVector = new Vector(2, 1);
        _valueVector2 = new Vector(2, 1);
        Vector parameterVector = new Vector(2, 1);

        _mapValue = new MapElem();

        if (data != null && data.size() > 0) {

            for (int i = 0; i < data.size(); i++) {
                Vector properties = (Vector) data.elementAt(i);
                String value = "";
                String dispValue = "";
                // Each entry of data is a Vector: element 0 is a HashMap holding "title", and
                // element 1 is a HashMap holding "value".
                HashMap nvpMap = (HashMap) properties.elementAt(0);
                HashMap cvmMap = (HashMap) properties.elementAt(1);

                String title = (String) nvpMap.get("title");
                Element valueElem = (Element) cvmMap.get("value");
                // A ListElem value is a [stored, displayed] choice pair. Any other element is used
                // for both, so "abc" is stored and shown as "abc".
                if (valueElem instanceof ListElem) {
                    value = valueElem.getChild(0).stringValue();
                    dispValue = valueElem.getChild(1).stringValue();
                } else {
                    value = valueElem.stringValue();
                    dispValue = value;
                }
                _mapValue.addChild(title, new StringElem((value == null ? "" : value)));
                _valueVector.addElement(dispValue);
                _valueVector2.addElement(value);

            }

            // Column 0 of the stored values is looked up in _rowHash, and column 1 in the shortcut
            // table.
            if (_rowHash.containsKey(_valueVector2.elementAt(0))) {
                if (_operation != null) {
                    if (_operation.equals("Add")) {
                        parameterVector.addElement("ERROR");
                        parameterVector.addElement("DuplicateNameExists");
                    } else if (_operation.equals("Edit")) {
                        String value = (String) getSelectedRow().elementAt(_primaryKey);
                        if (!((String) _valueVector2.elementAt(0)).equals(value)) {
                            parameterVector.addElement("ERROR");
                            parameterVector.addElement("DuplicateNameExists");
                        }
                        // The row's own shortcut is taken out while checking, so an edit that
                        // keeps shortcut "7" is not flagged as a duplicate. It is put back below.
                        String shortcut = (String) getSelectedRow().elementAt(1);
                        if (((String) _valueVector2.elementAt(1)).equals(shortcut)) {
                            _shortcutHashTable.remove(_valueVector2.elementAt(1));
                        }

                        if (_shortcutHashTable.containsKey(_valueVector2.elementAt(1))) {
                            parameterVector.addElement("ERROR");
                            parameterVector.addElement("DuplicateShortcutExists");

                        } else if (parameterVector.isEmpty()) {
                            edit();
                            if (_compositeListeners.size() > 0) {
                                ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
                            }
                        }
                        if (((String) _valueVector2.elementAt(1)).equals(shortcut)) {
                            _shortcutHashTable.put(shortcut, shortcut);
                        }

                    }
                }
            } else if (_shortcutHashTable.containsKey(_valueVector2.elementAt(1))) {
                if (_operation != null) {
                    if (_operation.equals("Add")) {
                        parameterVector.addElement("ERROR");
                        parameterVector.addElement("DuplicateShortcutExists");

                    } else if (_operation.equals("Edit")) {
                        // _shortcutHashTable stores each shortcut as both key and value, so
                        // contains on values gives the same answer as containsKey.
                        String value = (String) getSelectedRow().elementAt(1);
                        String address2 = (String) _valueVector2.elementAt(1);
                        if (address2.equals(value)) {
                            _shortcutHashTable.remove(_valueVector2.elementAt(1));
                        }

                        if (!address2.equals(value) && _shortcutHashTable.contains(address2)) {
                            parameterVector.addElement("ERROR");
                            parameterVector.addElement("DuplicateShortcutExists");

                        } else {
                            edit();
                            if (_compositeListeners.size() > 0) {
                                ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
                            }
                        }
                        if (address2.equals(value)) {
                            _shortcutHashTable.put(address2, address2);
                        }
                    }
                }
            } else {
                // Neither the name nor the shortcut is in use. An Add is queued and shown at once
                // with its displayed values, and an Edit goes through edit().
                parameterVector.addElement("");
                if (_operation != null && _operation.equals("Add")) {
                    _addMaps.addElement(_mapValue);
                    RowRenderer renderer = new RowRenderer(_valueVector);
                    ((SortedTableModel) _table.getModel()).addRenderer(renderer);
                    // Keyed by the stored primary-key value, so the mouse listener can find this
                    // unsynchronized row.
                    _rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
                    _removeAllButton.setEnabled(true);
                } else if (_operation != null && _operation.equals("Edit")) {
                    edit();
                }
                if (_compositeListeners.size() > 0) {
                    ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
                }
            }

        }
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        return parameterVector;
    }

    public void dialogClosing(MVDialog dialog, String actionCommand) {

    }

    public void dialogOpening(MVDialog dialog) {

    }

    /**
     * Listeners are kept in order, but this class notifies only the first one.
     */
    public void addCompositeSettingsListener(CompositeSettingsListener listener) {
        _compositeListeners.addElement(listener);
    }

    public void removeCompositeSettingsListener(CompositeSettingsListener listener) {
        _compositeListeners.removeElement(listener);
    }

    /**
     * Unregisters from the last proxy and dialog opened before the base class shuts down.
     */
    public void shutDown() {
        if (_destinationProxy != null) {
            _destinationProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
            _destinationProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
        }
        if (_dialog != null) {
            _dialog.removeMVDialogListener(_hashListener);
        }
        super.shutDown();
    }

    /**
     * Opens an empty DestinationSettingsPanel in an OK/Cancel dialog. The entered values come back
     * through dialogAboutToClose, with _operation set to "Add".
     */
    private void onAdd() {

        _operation = "Add";
        Hashtable defaultProperties = new Hashtable(5);
        // Capitalises the first letter, so "fax" gives "Fax", used for the title key
        // "FaxDestinations" and the "function" property.
        String funCapitalCase = _functionString.substring(0, 1).toUpperCase()
                + _functionString.substring(1, _functionString.length());
        defaultProperties.put("operation", "Add");
        defaultProperties.put("fields", _fields);

        defaultProperties.put("title", _labels.getString(funCapitalCase + "Destinations"));
        defaultProperties.put("function", funCapitalCase);
        defaultProperties.put("primaryKey", new Integer(_primaryKey));

        _destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.DestinationSettingsPanel",
                defaultProperties);

        _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);

        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");
        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();

    }

    /**
     * Same as onAdd, but it also passes the pressed row's stored values as "selectedValue" so the
     * panel can be filled with them.
     */
    private void onEdit() {
        _operation = "Edit";
        Hashtable defaultProperties = new Hashtable(6);
        String funCapitalCase = _functionString.substring(0, 1).toUpperCase()
                + _functionString.substring(1, _functionString.length());
        defaultProperties.put("operation", "Edit");
        defaultProperties.put("fields", _fields);

        defaultProperties.put("title", _labels.getString(funCapitalCase + "Destinations"));
        defaultProperties.put("function", funCapitalCase);
        defaultProperties.put("primaryKey", new Integer(_primaryKey));
        defaultProperties.put("selectedValue", getSelectedRow());
        _destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.DestinationSettingsPanel",
                defaultProperties);

        _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);
        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");
        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();
    }

    /**
     * Asks for confirmation, then queues a "remove" built from the pressed row, takes its row out
     * of the table, and drops any existing, add or edit map that has the same "Name".
     */
    private void onRemove() {
        if (_selectedRowIndex > -1) {
            int selected = JOptionPane.showConfirmDialog(this, _labels
                    .getString("DoYouWantToRemoveTheChosenDestinationSettings")
                    + "?", _labels.getString("RemoveDestinationSettings"), JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (selected == JOptionPane.YES_OPTION) {
                Vector selectedRow = getSelectedRow();
                MapElem values = new MapElem();
                // The selected row's values are paired by index with the field titles, so the row
                // must not hold more values than there are fields.
                for (int i = 0; selectedRow != null && i < selectedRow.size(); i++) {
                    String value = (String) selectedRow.elementAt(i);
                    MapElem fieldValue = (MapElem) _fields.elementAt(i);
                    values.addChild(fieldValue.getChild("title").stringValue(), new StringElem(
                            (value == null ? "" : value)));
                }
                _removeMaps.addElement(values);
                RowRenderer renderer = (RowRenderer) ((SortedTableModel) _table.getModel())
                        .getRenderer(_selectedRowIndex);
                ((SortedTableModel) _table.getModel()).removeRenderer(renderer);

                // The name is taken from the displayed value in column 0 and compared with each
                // map's "Name".
                String nameString = (String) renderer.getValue(0);

                for (int i = 0; i < _existingMaps.size(); i++) {
                    MapElem values1 = (MapElem) _existingMaps.elementAt(i);
                    if (values1.hasChild("Name")) {
                        if (((StringElem) values1.getChild("Name")).stringValue().equals(nameString)) {
                            _existingMaps.removeElementAt(i);
                        }
                    }
                }
                for (int i = 0; i < _addMaps.size(); i++) {
                    MapElem values1 = (MapElem) _addMaps.elementAt(i);
                    if (values1.hasChild("Name")) {
                        if (((StringElem) values1.getChild("Name")).stringValue().equals(nameString)) {
                            _addMaps.removeElementAt(i);
                        }
                    }
                }
                for (int i = 0; i < _editMaps.size(); i++) {
                    MapElem values1 = (MapElem) _editMaps.elementAt(i);
                    if (values1.hasChild("Name")) {
                        if (((StringElem) values1.getChild("Name")).stringValue().equals(nameString)) {
                            _editMaps.removeElementAt(i);
                        }
                    }
                }
                // Nothing is selected after the removal, so Edit and Remove are disabled until
                // another row is pressed.
                setState(false);
                if (((SortedTableModel) _table.getModel()).getRowCount() < 1) {
                    _removeAllButton.setEnabled(false);
                }
                if (_compositeListeners.size() > 0) {
                    ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
                }

                eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
            }

        }
    }

    /**
     * After confirmation, clears every index, row and pending add, edit and existing map, and sets
     * _flagRemove so that synchronize sends a single removeAll. _removeMaps is left as it is.
     */
    private void onRemoveAll() {
        int selected = JOptionPane.showConfirmDialog(this, _labels
                .getString("DoYouWantToRemoveAllTheChosenDestinationSettings")
                + " ?", _labels.getString("RemoveAllDestinationSettings"), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (selected == JOptionPane.YES_OPTION) {
            Enumeration removeAllRow = _rowHash.keys();
            while (removeAllRow.hasMoreElements()) {
                _rowHash.remove(removeAllRow.nextElement());
            }
            Enumeration removeAllRow1 = _shortcutHashTable.keys();
            while (removeAllRow1.hasMoreElements()) {
                _shortcutHashTable.remove(removeAllRow1.nextElement());
            }

            _flagRemove = true;
            ((SortedTableModel) _table.getModel()).removeAllRenderers();
            _existingMaps.removeAllElements();
            _addMaps.removeAllElements();
            _editMaps.removeAllElements();

            _removeAllButton.setEnabled(false);
            if (_removeButton != null) {
                _removeButton.setEnabled(false);
            }
            if (_editButton != null) {
                _editButton.setEnabled(false);
            }
            if (_compositeListeners.size() > 0) {
                ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
            }
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        }
    }

    /**
     * Each button is checked for null because it exists only if its operation is supported.
     */
    private void setState(boolean valueState) {
        if (_editButton != null) {
            _editButton.setEnabled(valueState);
        }
        if (_removeButton != null) {
            _removeButton.setEnabled(valueState);

        }
    }

    private void setSelectedRow(Vector v) {
        _selectedRow = v;
    }

    private Vector getSelectedRow() {
        return _selectedRow;
    }

    /**
     * Maps each ';'-separated device id to the ids the setting applies to, joined with ';'. An
     * SNMP printer, or a device whose type or "Device" prefixes the setting, is kept as it is.
     * Otherwise its connected device is used when that device's category prefixes the setting,
     * e.g. a print server with setting "Printer.x" yields its attached device's id if that
     * category is "Printer". Every id must already be classified by initialize(), and ids reaching
     * the else branch without an entry in _connectedDevices add nothing.
     */
    private String getTarget(String target, String setting) {
        String rv = "";
        StringTokenizer st = new StringTokenizer(target, ";");
        for (String deviceId; st.hasMoreTokens();) {
            deviceId = st.nextToken();
            String type = (String) _deviceTypes.get(deviceId);
            if (type.equals("SNMPPrinter") || setting.startsWith(type) || setting.startsWith("Device")) {
                rv += (rv.length() > 0 ? ";" : "") + deviceId;
            } else {
                LinkedList l = (LinkedList) _connectedDevices.get(deviceId);
                if (l == null) {
                    continue;
                }
                // initialize puts at most one id into each list. That id is used only if its
                // category prefixes the setting.
                for (String connectedDeviceId : (LinkedList<String>) l) {
                    String deviceType = (String) _deviceTypes.get(connectedDeviceId);
                    if (setting.startsWith(deviceType)) {
                        rv += (rv.length() > 0 ? ";" : "") + connectedDeviceId;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Makes one GetSettingInfo call per target and returns the result of the last call that
     * succeeded, or null when no target applies. When every call fails, the last failure is
     * thrown. _settingString and _functionString end up describing the last entry of _params.
     */
    private Element manageInfo() throws MethodException {
        Element rv = null;
        MethodException failure = null;

        // Map each target id to the settings to retrieve from it, and each target id/setting name
        // to its target id/setting key, so the info for all settings of a target is fetched in one call.
        HashMap targetSettings = new HashMap(_params.size(), 2);
        HashMap settingKeys = new HashMap(_params.size());

        for (Iterator settingsIter = _params.iterator(); settingsIter.hasNext();) {
            String setting = (String) settingsIter.next();
            String key = setting.substring(setting.indexOf('.') + 1);
            _settingString = key;
            _functionString = key.substring(key.lastIndexOf(".") + 1);
            StringTokenizer st = new StringTokenizer(getTarget(_target, setting), ";");
            String target;
            while (st.hasMoreTokens()) {
                target = st.nextToken();
                if (!targetSettings.containsKey(target)) {
                    targetSettings.put(target, new ListElem());
                }
                ((ListElem) targetSettings.get(target)).add(key);
                // The key is the target id followed by the setting key, and the value is
                // "target\nsetting", so result paths can be mapped back to the setting that asked
                // for them.
                settingKeys.put(target + key, target + "\n" + setting);
            }
        }

        if (targetSettings.size() > 0) {
            HashMap info = new HashMap(_params.size());
            MapElem params = new MapElem();
            params.addChild("typeName", new StringElem("deviceIdList"));

            String target;
            for (Iterator targetIter = targetSettings.keySet().iterator(); targetIter.hasNext();) {
                target = (String) targetIter.next();
                ListElem targets = new ListElem();

                String type;
                StringTokenizer st = new StringTokenizer(target, ";");
                // Targets come from splitting on ';', so each one is a single id. Its type from
                // _deviceTypes, for example "Printer", becomes the settingType.
                type = st.nextToken();
                targets.add(type);
                while (st.hasMoreTokens()) {
                    targets.add(st.nextToken());
                }
                params.addChild("typeData", targets);

                params.addChild("settingType", new StringElem((String) _deviceTypes.get(type)));

                try {
                    rv = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(params).add(
                            targetSettings.get(target)));
                    Enumeration en = rv.getChildNames();
                    while (en.hasMoreElements()) {
                        String path = (String) en.nextElement();
                        info.put(settingKeys.get(target + path), rv.getChild(path));
                    }
                } catch (MethodException me) {
                    failure = me;
                }
            }
        }

        if (rv == null && failure != null) {
            throw failure;
        }
        return rv;
    }

    /**
     * Supplies the displayed values of one row to the sorted table model. The row is read-only:
     * setValue does nothing and isEditable returns false.
     */
    private class RowRenderer implements SortedTableRenderer {
        private Vector _rowData;

        RowRenderer(Vector rowData) {
            _rowData = rowData;
            if (LOG.isDebugEnabled()) {
                LOG.debug("RowRenderer: " + rowData.size() + " values");
            }
        }

        public void setValue(int column, Object value) {
        }

        /**
         * A null or String cell is reported as JLabel, and any other value as its own class.
         */
        public Class getColumnClass(int columnIndex) {
            return getValue(columnIndex) == null ? JLabel.class
                    : (getValue(columnIndex) instanceof String ? JLabel.class : getValue(columnIndex).getClass());
        }

        /**
         * Password columns show five '*' for any non-empty value, so "abc" gives "*****" and ""
         * gives "". A column index past the row's values gives "".
         */
        public Object getValue(int columnIndex) {
            Object first = null;

            try {
                if (_tableColumns[columnIndex].startsWith("password")) {

                    try {
                        int length = _rowData.elementAt(columnIndex).toString().length();
                        String starString = "";
                        if (length > 0) {

                            for (int i = 0; i < 5; i++) {
                                starString = starString + "*";
                            }

                        }
                        first = starString;
                    } catch (Exception e) {
                        first = "";
                    }
                } else
                    first = _rowData.elementAt(columnIndex);
            } catch (ArrayIndexOutOfBoundsException a) {
                first = "";
            } catch (MissingResourceException mre) {
                first = _rowData.elementAt(columnIndex);
            }

            return first;
        }

        public boolean isEditable(int row_index) {
            return false;
        }

    }

    /**
     * Accepts either the setting map itself (one with a non-blank name) or a wrapper, in which
     * case its first child is used. It reads the rows, fields, primary key, operations and column
     * titles, builds the table only when not refreshing, then adds the rows.
     */
    private void createTableInfo(Element info) {
        MapElem infoElems = (MapElem) info;

        _fields = new Vector(2, 1);

        if (infoElems.getName().trim().length() > 0) {
            _resultMap = (MapElem) info;
        } else {
            _resultMap = (MapElem) infoElems.iterator(true).next();
        }

        if (_resultMap.hasChild("current")) {
            ListElem currentListElem = (ListElem) _resultMap.getChild("current");
            // The rows are replaced only when "current" is present. Otherwise the previous rows
            // stay.
            if (_current.size() > 0) {
                _current.removeAllElements();
            }

            ElementIterator eiCurrent = currentListElem.iterator(true);
            for (; eiCurrent.hasNext();) {
                _current.addElement(eiCurrent.next());
            }

        }
        MapElem varInfo = (MapElem) _resultMap.getChild("variableInformation");

        ListElem fieldsElem = (ListElem) varInfo.getChild("fields");

        ElementIterator fieldsIter = fieldsElem.iterator(true);
        for (; fieldsIter.hasNext();) {
            _fields.addElement(fieldsIter.next());
        }

        IntegerElem primaryKeyElem = (IntegerElem) varInfo.getChild("primaryKey");
        _primaryKey = primaryKeyElem.intValue();

        ListElem supportedOperationsElem = (ListElem) varInfo.getChild("supportedOperations");
        for (ElementIterator opsIter = supportedOperationsElem.iterator(); opsIter.hasNext();) {
            _supportedOperations.addElement(opsIter.next());
        }
        // Column titles are taken from the fields in order, so column i always matches field i.
        _tableColumns = new String[_fields.size()];
        for (int i = 0; i < _fields.size(); i++) {
            MapElem field = (MapElem) _fields.elementAt(i);
            _tableColumns[i] = field.getChild("title").stringValue();
        }

        if(!_refreshFlag)
            createTable();

        populateTableRows();
    }

    /**
     * Lays out a title, the table and a button row. Column headers use capitalised title keys, so
     * "name" gives the label key "Name", and buttons are created only for the supported
     * operations.
     */
    private void createTable() {

        setLayout(new BorderLayout(0, 5));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        _table = new SortedTable();
        // At most one row is selected, which
        // onRemove() and edit() rely on.
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Shows values that are Components as they are and everything else with the default
        // renderer. It passes false for hasFocus and enables each cell only when the table is
        // enabled.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {

                Component c;

                if (value instanceof Component) {
                    c = (Component) value;
                } else {
                    c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column); 
                }

                c.setEnabled(table.isEnabled());

                return c;
            }
       };

        // On press, looks up the row's stored values by the value in its primary-key cell: first
        // in _rowHash, then _rowAdd, then _rowEdit. If none of them has it, Edit and Remove stay
        // disabled.
        _table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {

                _selectedRowIndex = _table.getSelectedRow();

                if (_selectedRowIndex > -1) {

                    setState(true);

                    String value = (String) _table.getValueAt(_selectedRowIndex, _primaryKey);

                    Vector v1 = (Vector) _rowHash.get(value);

                    if (v1 != null) {
                        setSelectedRow(v1);
                    } else if (_rowAdd.containsKey(value)) {
                        setSelectedRow((Vector) _rowAdd.get(value));
                    } else {
                        Vector rVect = (Vector) _rowEdit.get(value);
                        if (rVect == null) {
                            setState(false);
                            return;
                        }
                        // A value beyond the column count is dropped from the stored row before it
                        // is used as the selection.
                        if (rVect.size() > _tableColumns.length) {
                            rVect.removeElementAt(rVect.size() - 1);
                        }

                        setSelectedRow(rVect);

                    }
                }

            }
        });

        for (int i = 0; i < _tableColumns.length; i++) {

            TableColumn column = new TableColumn(i);
            String prop = _tableColumns[i].substring(0, 1).toUpperCase() + _tableColumns[i].substring(1);

            column.setHeaderValue(_labels.getString(prop));

            column.setCellRenderer(renderer);

            _table.addColumn(column);

        }

        InnerScrollPane scrollPane = new InnerScrollPane(_table, true);

        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        scrollPane.getViewport().setBackground(Color.white);

        // Capitalises the name in place, so "fax" gives the label key "FaxDestinations".
        // Capitalising it again in onAdd or onEdit changes nothing.
        _functionString = _functionString.substring(0, 1).toUpperCase()
                + _functionString.substring(1);

        JLabel stringLabel = new JLabel(_labels.getString(_functionString + "Destinations")
                + " :");
        stringLabel.setFont(FontFactory.getInstance().deriveFont(stringLabel.getFont(), Font.BOLD));

        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0 , 0 ));
        titlePanel.setBorder(BorderFactory.createEmptyBorder());
        titlePanel.setOpaque(false);

        titlePanel.add(stringLabel);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0 ));
        buttonPanel.setBackground(Color.white);

        for (int i = 0; i < _supportedOperations.size(); i++) {
            // Names are matched exactly, and unknown names add no button. Edit and Remove start
            // disabled until a row is pressed, and Remove All starts disabled when there are no
            // current rows.
            if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("add")) {
                _addButton = new MVPButton( "Add...");
                buttonPanel.add(_addButton);

                _addButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        onAdd();
                    }
                });
            } else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("modify")) {
                _editButton = new MVPButton( "Edit...");
                buttonPanel.add(_editButton);

                _editButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        onEdit();
                    }
                });
                _editButton.setEnabled(false);
            } else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("remove")) {
                _removeButton = new MVPButton( "Remove");

                buttonPanel.add(_removeButton);
                _removeButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        onRemove();
                    }
                });

                _removeButton.setEnabled(false);
            } else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("removeAll")) {
                _removeAllButton = new MVPButton( "RemoveAll");
                buttonPanel.add(_removeAllButton);
                if (_current.size() <= 0) {
                    _removeAllButton.setEnabled(false);

                }
                _removeAllButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        onRemoveAll();
                    }
                });

            }
        }
        // The three panels are added to this panel later, on the event dispatch thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                add(titlePanel, BorderLayout.NORTH);
                add(scrollPane, BorderLayout.CENTER);
                add(buttonPanel, BorderLayout.SOUTH);
            }
        });

    }

    /**
     * Builds one renderer per current row. Cells with choices arrive as [stored, displayed] pairs.
     * Stored values go to _rowHash, keyed by the primary-key column, and displayed ones go to the
     * table. Column 1 of every loaded row is registered as a shortcut. A row that fails is logged
     * and skipped, and the rows after it are still shown.
     */
    private void populateTableRows() {

        // Rebuilt from scratch each time, holding one map per row that loads.
        _existingMaps = new Vector();
        for (int i = 0; i < _current.size(); i++) {
            try {

                Vector tempVector = arrangeTableData((Element) _current.elementAt(i));

                Vector tableVector = new Vector();
                Vector itemVector = new Vector();

                String item1 = "";
                String item2 = "";
                Object item = null;

                for (int j = 0; j < tempVector.size(); j++) {
                    item = tempVector.elementAt(j);
                    // A Vector cell is a [stored, displayed] pair. The stored value goes to
                    // itemVector and the displayed value to the table. An empty pair adds no cell.
                    if (tempVector.elementAt(j) instanceof Vector) {
                        Vector vect = (Vector) item;

                        if (vect.size() > 0) {
                            if (LOG.isDebugEnabled())
                                LOG.debug("populateTableRows() - tempVector = " + vect);
                            item1 = vect.elementAt(0).toString();
                            item2 = vect.elementAt(1).toString();

                            itemVector.addElement(item1);
                            tableVector.addElement(item2);
                        }
                    } else {
                        itemVector.addElement(tempVector.elementAt(j));
                        tableVector.addElement(tempVector.elementAt(j));

                    }
                }

                // A later row with the same primary-key value replaces the earlier one in
                // _rowHash.
                _rowHash.put(itemVector.elementAt(_primaryKey), itemVector);

                Enumeration evector = _rowHash.elements();
                Vector temp1;
                int count = 0;
                while (evector.hasMoreElements()) {
                    temp1 = (Vector) evector.nextElement();

                    // Every loaded row is scanned again for each new row. Its column 1 value is
                    // stored as a string, so a null value becomes "null".
                    _shortcutHashTable.put("" + temp1.elementAt(1), "" + temp1.elementAt(1));
                    count++;
                }
                // _mapExisting was just built by arrangeTableData. Pending add and edit maps whose
                // "Name" equals this row's column 0 are dropped, since that row now comes from the
                // device.
                if (_mapExisting != null) {
                    for (int counti = 0; counti < _addMaps.size(); counti++) {

                        MapElem me = (MapElem) _addMaps.elementAt(counti);
                        if (me.hasChild("Name")) {
                            if (((StringElem) me.getChild("Name")).stringValue()
                                    .equals(itemVector.elementAt(0))) {
                                _addMaps.removeElementAt(counti);
                            }
                        }
                    }

                    for (int counti1 = 0; counti1 < _editMaps.size(); counti1++) {

                        MapElem me1 = (MapElem) _editMaps.elementAt(counti1);
                        if (me1.hasChild("Name")) {
                            if (((StringElem) me1.getChild("Name")).stringValue().equals(
                                    itemVector.elementAt(0))) {
                                _editMaps.removeElementAt(counti1);
                            }
                        }
                    }
                    _existingMaps.addElement(_mapExisting);
                }

                RowRenderer renderer = new RowRenderer(tableVector);
                ((SortedTableModel) _table.getModel()).addRenderer(renderer);
            } catch (Exception e) {
                LOG.error("populateTableRows() - row " + i + " skipped", e);
            }
        }
    }

    /**
     * Builds one value per table column from the row's child named after the column title. Choice
     * fields (those with "0.text") become [stored, displayed] pairs, and each original stored
     * value is recorded in _mapExisting.
     */
    private Vector arrangeTableData(Element element) {

        Vector rowData = new Vector(2, 1);
        _mapExisting = new MapElem();
        // Uses the table's column count, so createTable must already have run.
        for (int index = 0; index < _table.getColumnCount(); index++) {

            Object value = null;
            String originalValue = "";

            if (((MapElem) element).hasChild(_tableColumns[index].toString())) {

                originalValue = ((MapElem) element).getChild(_tableColumns[index].toString()).stringValue();
                value = originalValue;

            }

            String t = ((MapElem) _fields.elementAt(index)).getChild("title").stringValue();
            if (t.equals(_tableColumns[index].toString())) {

                if (((MapElem) _fields.elementAt(index)).hasChild("0.text")) {
                    if (!_resultMap.hasChild("current")) {
                        String key = ((StringElem) ((MapElem) _fields.elementAt(index)).getChild("title"))
                                .stringValue();
                        String valStr = null;
                        Element valEle = null;
                        if (element.hasChild(key)) {
                            valEle = element.getChild(key);
                        }
                        if (valEle instanceof StringElem) {
                            valStr = ((StringElem) valEle).stringValue();
                        } else if (valEle instanceof IntegerElem) {
                            valStr = new String(((IntegerElem) valEle).stringValue());
                        }

                        // Checks choices 0, 1, 2 and so on while "i.text" exists. The first one
                        // whose "i.value" equals the row's value, for example "2" equal to
                        // "1.value", gives the pair ("1.value", "1.text"). If none matches, the
                        // value stays a plain string.
                        for (int i = 0; ((MapElem) _fields.elementAt(index)).hasChild(i + ".text"); i++) {
                            if (valStr != null
                                    && valStr.equals(((MapElem) _fields.elementAt(index)).getChild(i + ".value")
                                            .stringValue())) {
                                Vector valData = new Vector(2);
                                originalValue = ((MapElem) _fields.elementAt(index)).getChild(i + ".value")
                                        .stringValue();
                                valData.addElement(originalValue);
                                valData.addElement(((MapElem) _fields.elementAt(index)).getChild(i + ".text")
                                        .stringValue());
                                value = valData;
                                break;
                            }
                        }

                    } else {
                        // When "current" is present, the stored value names the choice index, so
                        // "2" reads "2.value" and "2.text".
                        Vector valData = new Vector(2);
                        valData.addElement(((MapElem) _fields.elementAt(index)).getChild( value + ".value")
                                .stringValue());
                        valData.addElement(((MapElem) _fields.elementAt(index)).getChild( value + ".text")
                                .stringValue());
                        value = valData;
                    }
                }
                _mapExisting.addChild(t, new StringElem(originalValue));

            }
            rowData.addElement(value);

        }
        LOG.debug("arrangeTableData() - " + rowData.size() + " values");

        return rowData;
    }

    private void getTableData(Element el) {
    }

    /**
     * Walks the tree and records each node that has "variableInformation" under its dotted path,
     * without going deeper. For example, child "a" holding child "b" that has variableInformation
     * gives the key "a.b".
     */
    private void extractSettings(String root, Element element, HashMap map) {
        Enumeration e = element.getChildNames();
        for (String name; e.hasMoreElements();) {
            name = (String) e.nextElement();
            Element child = element.getChild(name);
            if (child.hasChild("variableInformation")) {
                map.put((root.length() > 0 ? root + "." : "") + name, child);
            } else {
                extractSettings((root.length() > 0 ? root + "." : "") + name, child, map);
            }
        }
    }

    /**
     * Replaces the pressed row with the dialog's values. A loaded row is queued as a modify and
     * re-keyed in _rowHash. A row added this session has its add map replaced and is re-keyed in
     * _rowAdd, so it is still sent as an add. The row's renderer is then swapped.
     */
    private void edit() {
        // The old name is column 0 of the selected row's stored values.
        String oldValue = (String) getSelectedRow().elementAt(0);
        String newValue = "";
        Enumeration evector = _rowHash.keys();
        while (evector.hasMoreElements()) {
            if (oldValue.equals(evector.nextElement())) {
                // The modify request carries both the old name in "modifyName" and the new one in
                // "Name".
                _mapValue.addChild("modifyName", new StringElem(oldValue));
                newValue = _mapValue.getChild("Name").stringValue();
                _editMaps.addElement(_mapValue);
                _rowHash.remove(oldValue);
                _rowHash.put(_valueVector2.elementAt(0), _valueVector2);

                for (int i = 0; i < _existingMaps.size(); i++) {
                    MapElem values = (MapElem) _existingMaps.elementAt(i);
                    if (values.hasChild("Name")) {
                        if (((StringElem) values.getChild("Name")).stringValue().equals(oldValue)) {
                            _existingMaps.removeElementAt(i);
                        }
                    }
                }

            } else {
                for (int i = 0; i < _addMaps.size(); i++) {
                    if (((MapElem) _addMaps.elementAt(i)).getChild("Name").equals(oldValue)) {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);
                    }
                }
            }
        }

        Enumeration evector1 = _rowAdd.keys();
        while (evector1.hasMoreElements()) {
            if (oldValue.equals(evector1.nextElement().toString())) {
                for (int i = 0; i < _addMaps.size(); i++) {
                    if (((MapElem) _addMaps.elementAt(i)).getChild("Name").stringValue().equals(
                            oldValue)) {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);
                        _rowAdd.remove(oldValue);
                        _rowAdd.put(_valueVector2.elementAt(0), _valueVector2);

                    }
                }
            }
        }
        // newValue stays "" unless the old name was found in _rowHash. In that case any add or
        // existing map that already holds the new name is removed.
        for (int i = 0; i < _addMaps.size(); i++) {
            MapElem values = (MapElem) _addMaps.elementAt(i);
            if (values.hasChild("Name")) {
                if (((StringElem) values.getChild("Name")).stringValue().equals(newValue)) {
                    _addMaps.removeElementAt(i);
                }
            }
        }
        for (int i = 0; i < _existingMaps.size(); i++) {
            MapElem values1 = (MapElem) _existingMaps.elementAt(i);
            if (values1.hasChild("Name")) {
                if (((StringElem) values1.getChild("Name")).stringValue().equals(newValue)) {
                    _existingMaps.removeElementAt(i);
                }
            }
        }
        // The renderer at the pressed row's index is removed and a new one with the dialog's
        // displayed values is added. Edit and Remove are then disabled.
        RowRenderer renderer = (RowRenderer) ((SortedTableModel) _table.getModel()).getRenderer(_selectedRowIndex);
        ((SortedTableModel) _table.getModel()).removeRenderer(renderer);
        RowRenderer renderer2 = new RowRenderer(_valueVector);
        ((SortedTableModel) _table.getModel()).addRenderer(renderer2);
        setState(false);

    }

}
