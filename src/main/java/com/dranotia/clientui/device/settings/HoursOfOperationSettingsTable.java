/*
 * Shows a device's hours-of-operation schedule entries in a read-only sorted table, and queues the
 * user's add, edit, remove and remove-all changes until synchronize sends them to the setting
 * manager. Loading starts in initialize, which classifies each target device and fetches the
 * setting description, by type for several targets or per device through manageInfo. It passes
 * that description to createTableInfo, which reads fields, primary key and supported operations,
 * builds the table once and fills rows through arrangeTableData. Add and Edit open a
 * PowerSaverScheduleSettingsPanel in a dialog, and dialogAboutToClose checks its values against
 * the composed ids in _ids before queueing a change. Loaded rows live in _rowHash and
 * session-added rows in _rowAdd, both keyed by primary-key value, and synchronize ends by calling
 * refresh to reload.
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
import core.NoSuchElementException;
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
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HoursOfOperationSettingsTable extends MVPanel implements
        MVDialogListener {
    private static final long serialVersionUID = -2210100732702857358L;

    /**
     * Set by refresh so that createTableInfo reuses the existing _table and only repopulates rows
     * instead of building a second table; initialize clears it at its end.
     */
    private boolean _refreshFlag = false;

    private static final Log LOG = LogFactory
            .getLog(HoursOfOperationSettingsTable.class);

    /**
     * Semicolon-separated device ids; whether it holds one id or several decides which path
     * initialize and synchronize take.
     */
    private String _target;

    /**
     * Config key prefix; the four-argument constructor reads every entry under this prefix plus
     * ".table" into _params.
     */
    private String _key;

    /**
     * Maps a device to a list of connected device names; initialize reads only the first child of
     * connectedDevices, so each list holds zero or one name.
     */
    private Map _connectedDevices = new HashMap(20);

    /**
     * Maps "device-connectedName" to a parenthesised label, filled only when a device reports more
     * than one connected device.
     */
    private Map _connectedSuffixes = new HashMap(20);

    /**
     * Maps a device id to its type string derived from familyId, and each connected device name to
     * its category, so getTarget can match setting prefixes against either.
     */
    private Map _deviceTypes = new HashMap(20);

    /**
     * Setting references whose text after the first dot is the setting path, e.g. "x.network.a"
     * yields "network.a"; initialize and manageInfo match on that remainder.
     */
    private List _params = new LinkedList();

    /**
     * Rows from the "current" list of the setting description; populateTableRows turns each into
     * one table row.
     */
    private Vector _current = new Vector(2, 1);

    /**
     * Field descriptors from variableInformation.fields; index i describes table column i and
     * carries a "title" and optional "k.text"/"k.value" choice pairs.
     */
    private Vector _fields;

    /**
     * Rows loaded from the device, keyed by the value in the primary-key column, each holding the
     * raw (untranslated) column values.
     */
    private Hashtable _rowHash = new Hashtable(10);

    /**
     * Rows added in this session through the dialog, keyed like _rowHash, so a click on such a row
     * can still find its raw values.
     */
    private Hashtable _rowAdd = new Hashtable(10);

    /**
     * Operation names as StringElem values; createTable makes one button for each of add, modify,
     * remove and removeAll found here.
     */
    private Vector _supportedOperations = new Vector(2, 1);

    /**
     * Column titles taken from _fields; arrangeTableData also uses them as the child names to read
     * from each row element.
     */
    private String[] _tableColumns;

    private SortedTable _table;

    private MVPButton _addButton;

    private MVPButton _editButton;

    private MVPButton _removeButton;

    private MVPButton _removeAllButton;

    /**
     * Last dot-separated segment of the setting path; used as the title label key and, lowercased,
     * to find per-device results in SetSetting responses. createTable capitalises its first letter
     * in place.
     */
    private String _functionString;

    private VisualProxy _destinationProxy;

    private MVDialog _dialog;

    private Vector _compositeListeners = new Vector();

    /**
     * "Add" or "Edit", set by onAdd or onEdit before the dialog opens and read by
     * dialogAboutToClose to choose between queueing an add and applying an edit.
     */
    private String _operation;

    /**
     * Full setting path placed in every SetSetting value map under "setting".
     */
    private String _settingString;

    /**
     * Pending add value maps, sent by synchronize and then cleared.
     */
    private Vector _addMaps = new Vector();

    /**
     * Pending modify value maps; each carries "modifyName" holding the row's id before the edit.
     */
    private Vector _editMaps = new Vector();

    /**
     * Pending remove value maps, sent last in single-target synchronize.
     */
    private Vector _removeMaps = new Vector();

    /**
     * Title-to-raw-value maps of the rows currently loaded, rebuilt by populateTableRows and
     * trimmed as rows are edited or removed.
     */
    private Vector _existingMaps = new Vector();

    /**
     * Index of the primary-key column from variableInformation.primaryKey; -1 until
     * createTableInfo has run.
     */
    private int _primaryKey = -1;

    /**
     * Raw values of the row last pressed, looked up in _rowHash and then in _rowAdd; the dialog
     * and remove logic read its element 0 as the row's id.
     */
    private Vector _selectedRow;

    /**
     * View index of the row selected at the last mouse press, -1 when none, used to find the
     * renderer to replace or remove.
     */
    private int _selectedRowIndex = -1;

    /**
     * Set by onRemoveAll; single-target synchronize then sends one removeAll before any other
     * change and clears it.
     */
    private boolean _flagRemove;

    /* Vector which will hold the ids for set the primary key */
    private Vector _ids = new Vector();

    /**
     * The setting map createTableInfo reads, either the element passed in or its first child when
     * that element is unnamed.
     */
    private MapElem _resultMap;

    /**
     * Display texts of the values from the last dialog, in panel order; a new RowRenderer shows
     * these.
     */
    private Vector _valueVector;

    /**
     * Raw values from the last dialog, in panel order; stored in _rowHash or _rowAdd so later
     * edits and removes see untranslated values.
     */
    private Vector _valueVector2;

    /**
     * Title-to-raw-value map built from the last dialog; it becomes the queued add or edit map.
     */
    private MapElem _mapValue;

    /**
     * Title-to-raw-value map that arrangeTableData builds for the row it last arranged;
     * populateTableRows copies it into _existingMaps.
     */
    private MapElem _mapExisting;

    /**
     * The listener registration passed to the current dialog, kept so shutDown can remove the same
     * entry.
     */
    private Hashtable _hashListener;

    /**
     * Set to 1 when there are no current rows and 0 otherwise.
     */
    private int _headerStartIndex = -1;

    /**
     * Reads Target, Settings and ConfigResource from the hashtable, using _core as the config when
     * no ConfigResource key is present.
     */
    public HoursOfOperationSettingsTable(OutputConduit conduit,
            Hashtable params) {
        this(conduit, (String) params.get("Target"),
                (String) params.get("Settings"),
                (params.containsKey("ConfigResource") ? (ConfigResource) params
                        .get("ConfigResource") : _core));
    }

    /**
     * Collects each config value under _key + ".table" into _params in enumeration order;
     * initialize must still be called to load data.
     */
    public HoursOfOperationSettingsTable(OutputConduit conduit, String target,
            String key, ConfigResource config) {
        super(conduit, true, true);

        _target = target;
        _key = key;

        int i = 0;
        for (Enumeration configkeys = config.getKeys(_key + ".table"); configkeys
                .hasMoreElements(); i++) {
            String value = config.getValue(_key + ".table."
                    + ((String) configkeys.nextElement()));

            _params.add(value);
        }
    }

    /**
     * Builds the table straight from a setting element, with no target; _functionString comes from
     * the last dot segment of param, e.g. "a.b.c" gives "c".
     */
    public HoursOfOperationSettingsTable(OutputConduit conduit, Element setting,
            String param) {
        super(conduit);

        _functionString = param.substring(
                param.lastIndexOf(".") + 1, param.length());

        createTableInfo(setting);

        _params.add(param);
    }

    /**
     * Classifies each target device, records connected devices, then loads the setting description
     * and builds or refills the table; a conduit failure replaces the panel contents with an error
     * label instead.
     */
    public void initialize() {
        try {
            StringTokenizer st = new StringTokenizer(_target, ";");

            while (st.hasMoreTokens()) {
                String device = st.nextToken();
                String deviceType;
                // familyId thresholds pick the type: below -1 is PrintServer, -1 through 65536 is
                // Printer, above that SNMPPrinter; e.g. 70000 gives SNMPPrinter.
                int id = _conduit.getData(device + ".familyId").intValue();

                if (id < -1) {
                    deviceType = "PrintServer";
                } else if (id <= 65536) {
                    deviceType = "Printer";
                } else {
                    deviceType = "SNMPPrinter";
                }

                _deviceTypes.put(device, deviceType);

                // SNMPPrinter devices get no connected-device list; getTarget checks for that type
                // before reading _connectedDevices, so the missing entry is not looked up.
                if (!deviceType.equals("SNMPPrinter")) {
                    LinkedList connected = new LinkedList();
                    Element devices = _conduit.getData(device
                            + ".connectedDevices");

                    ElementIterator li = devices.iterator();

                    // Only the first connected device is recorded, and its category is stored as
                    // its type for later prefix matching in getTarget.
                    if (li.hasNext()) {
                        Element child = li.next();
                        String name = child.getChild("name").stringValue();

                        connected.add(name);
                        _deviceTypes.put(name, _conduit.getData(
                                name + ".category").stringValue());

                        // A "(via ...)" suffix is kept only when the device reports more than one
                        // connected device; the label key comes from the child "connectedTo" +
                        // type + "Via", and a missing label falls back to "Unknown".
                        if (devices.getNumChildren() > 1) {
                            String ret;

                            try {
                                ret = "("
                                        + _labels
                                                .getStringWithException(child
                                                        .getChild(
                                                                "connectedTo"
                                                                        + deviceType
                                                                        + "Via")
                                                        .stringValue()) + ")";
                            } catch (MissingResourceException e) {
                                ret = "(" + _labels.getString("Unknown") + ")";
                            }

                            _connectedSuffixes.put(device + "-" + name, ret);
                        }
                    }

                    _connectedDevices.put(device, connected);
                }
            }

            // Several targets: fetch all PrintServer setting descriptions from the DevicePolicy
            // service, flatten them into path-to-element pairs, and build the table from the first
            // path that equals a param's text after its first dot.
            if (_target != null && _target.indexOf(";") > -1) {
                HashMap settings = new HashMap(50);

                extractSettings("", _conduit.callRule("CallService",
                        new ListElem().add("DevicePolicy").add("Configure")
                                .add(new ListElem().add("GetSettingInfoByType")
                                        .add(new ListElem().add("PrintServer")))),
                        settings);

                Iterator sks = settings.keySet().iterator();

                while (sks.hasNext()) {
                    String sk = (String) sks.next();

                    for (Iterator li = _params.iterator(); li.hasNext();) {
                        String param = (String) li.next();

                        // Example: param "x.network.a.b" is compared as "network.a.b" against each
                        // flattened path.
                        if (param.substring(param.indexOf(".") + 1).equals(sk)) {
                            Element setting = (Element) settings.get(sk);

                            _settingString = sk;
                            _functionString = sk.substring(
                                    sk.lastIndexOf(".") + 1, sk.length());

                            createTableInfo(setting);

                            // Returns from initialize at once, so the _refreshFlag reset at the
                            // end of the method is not reached on this path.
                            return;
                        }
                    }
                }
            } else if (_target != null) {
                // Single target: manageInfo asks the setting manager per device and the last
                // response builds the table.
                createTableInfo(manageInfo());
            }
        } catch (OutputConduitException oce) {
            // The error view is built on the Swing event thread because initialize may run off it;
            // it discards whatever the panel held.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    removeAll();

                    setLayout(new BorderLayout());
                    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                    JLabel temp = new JLabel(_labels.getString("Error"));

                    temp.setBackground(Color.white);
                    temp.setOpaque(true);

                    temp.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color.darkGray),
                            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

                    add(temp, BorderLayout.NORTH);

                    revalidate();
                    repaint();
                }
            });
        }
        // Cleared so a later load that is not a refresh builds the table again.
        _refreshFlag = false;
    }

    /**
     * If the refresh happen then this function will be called
     */
    public void refresh() {
        // Setting the flag before initialize makes createTableInfo reuse the current table;
        // renderers and loaded rows are cleared first so rows are not shown twice.
        _refreshFlag = true;
        ((SortedTableModel) _table.getModel()).removeAllRenderers();
        /* Removing the existing rows */
        Enumeration existingKeys = _rowHash.keys();

        while (existingKeys.hasMoreElements()) {
            _rowHash.remove(existingKeys.nextElement());
        }

        initialize();
    }

    /**
     * For ensuring operations like (add, edit, remove & removeAll) for multiple
     * devices;
     * 
     */
    public void synchronize(SynchronizationListener listener) {
        // The monitor is told of each SetSetting call, its success or failure, and finally of the
        // end of the batch, and reports back to the listener.
        SynchronizationMonitor sm = new SynchronizationMonitor(this, listener,
                false);

        MapElem params = new MapElem();

        // These params are shared by every SetSetting call below; typeData is filled with the
        // device id list before any call.
        params.addChild("settingType", new StringElem("PrintServer"));
        params.addChild("typeName", new StringElem("deviceIdList"));

        ListElem dids = new ListElem();

        // With several targets, only the pending adds are sent. Each add is sent once to the
        // full device list. For "a;b", every add goes to [a, b].
        if (_target.indexOf(";") > -1) {
            StringTokenizer st1 = new StringTokenizer(_target, ";");
            while (st1.hasMoreTokens()) {
                dids.add(st1.nextToken());
            }

                params.addChild("typeData", dids);

                if (_addMaps.size() > 0) {
                    for (int i = 0; i < _addMaps.size(); i++) {
                        MapElem value = new MapElem();

                        value.addChild("setting",
                                new StringElem(_settingString));
                        value.addChild("operation", new StringElem("add"));
                        value.addChild("value", (MapElem) _addMaps
                                .elementAt(i));
                        try {
                            sm.incrementCalls();
                            // SetSetting arguments are a fresh id from GetUniqueId, the shared
                            // params, a one-element list holding the value map, and a null
                            // element.
                            _conduit.callMethod("settingManager", "SetSetting",
                                    new ListElem().add(
                                            _conduit.callMethod("settingManager",
                                                    "GetUniqueId")).add(params)
                                            .add(new ListElem().add(value)).add(
                                                    NullElem.getInstance()));
                            sm.methodSucceeded(null, null, null, null);
                        } catch (MethodException me) {
                            sm.methodFailed(me);
                        }
                    }

                    _addMaps.clear();
                }

        } else {
            // Single target: changes go out in the order removeAll, adds, edits, removes, so after
            // a remove-all followed by new adds the device keeps only the new adds.
            dids.add(_target);

            params.addChild("typeData", dids);

            // ensures flagRemove operation

            if (_flagRemove) {
                MapElem value = new MapElem();

                value.addChild("setting", new StringElem(_settingString));
                value.addChild("operation", new StringElem("removeAll"));
                value.addChild("value", new MapElem());

                try {
                    sm.incrementCalls();
                    Element response = _conduit.callMethod("settingManager",
                            "SetSetting", new ListElem().add(
                                    _conduit.callMethod("settingManager",
                                            "GetUniqueId")).add(params).add(
                                    new ListElem().add(value)).add(
                                    NullElem.getInstance()));

                    // The response has one child per device id, each with a "state" and "results";
                    // the result text under "network.hoursOfOperation." plus the lowercased
                    // function name is used as a label key.
                    Enumeration keys = response.getChildNames();

                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();

                        Element did = response.getChild(key);
                        String status = did.getChild("state").stringValue();
                        String namebVal = did.getChild("results").getChild(
                                "network.hoursOfOperation."
                                        + _functionString.toLowerCase())
                                .stringValue();
                        // ERROR and WARNING both raise an error-message event and differ only in
                        // the separator before the result text; other states raise nothing.
                        if (status.equals("ERROR")) {
                            String nameValue = _conduit.callMethod(key, "getName")
                                    .stringValue();
                            eventOccurred(this, _labels
                                    .getString("ErrorApplyingSettingsChanges")
                                    + " - "
                                    + nameValue
                                    + ", "
                                    + _labels.getString(namebVal),
                                    MVEventListener.EVENT_ERRORMESSAGE);
                        } else if (status.equals("WARNING")) {
                            String nameValue = _conduit.callMethod(key, "getName")
                                    .stringValue();
                            eventOccurred(this, _labels
                                    .getString("ErrorApplyingSettingsChanges")
                                    + " - "
                                    + nameValue
                                    + "-" + _labels.getString(namebVal),
                                    MVEventListener.EVENT_ERRORMESSAGE);
                        }
                    }
                    sm.methodSucceeded(null, null, null, null);
                } catch (MethodException me) {
                    sm.methodFailed(me);
                } catch (NoSuchElementException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(e.getMessage());
                    }
                    sm.methodSucceeded(null, null, null, null);
                }

                _flagRemove = false;
            }

            if (_addMaps.size() > 0) {
                for (int i = 0; i < _addMaps.size(); i++) {
                    MapElem value = new MapElem();

                    value.addChild("setting", new StringElem(_settingString));
                    value.addChild("operation", new StringElem("add"));
                    value.addChild("value", (MapElem) _addMaps.elementAt(i));

                    try {
                        sm.incrementCalls();
                        Element response = _conduit.callMethod("settingManager",
                                "SetSetting", new ListElem().add(
                                        _conduit.callMethod("settingManager",
                                                "GetUniqueId")).add(params).add(
                                        new ListElem().add(value)).add(
                                        NullElem.getInstance()));

                        Enumeration keys = response.getChildNames();

                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();

                            Element did = response.getChild(key);
                            String status = did.getChild("state").stringValue();
                            String namebVal = null;
                            // A response without the matching result child uses an empty label key
                            // instead of failing.
                            if (did.getChild("results").hasChild(
                                    "network.hoursOfOperation."
                                            + _functionString.toLowerCase())) {
                                namebVal = did.getChild("results").getChild(
                                        "network.hoursOfOperation."
                                                + _functionString
                                                        .toLowerCase())
                                        .stringValue();
                            } else {
                                namebVal = "";
                            }

                            if (status.equals("ERROR")) {
                                String nameValue = _conduit.callMethod(key,
                                        "getName").stringValue();
                                eventOccurred(this,
                                        _labels
                                                .getString("ErrorApplyingSettingsChanges")
                                                + " - "
                                                + nameValue
                                                + ", "
                                                + _labels.getString(namebVal),
                                        MVEventListener.EVENT_ERRORMESSAGE);
                            } else if (status.equals("WARNING")) {
                                String nameValue = _conduit.callMethod(key,
                                        "getName").stringValue();
                                eventOccurred(this,
                                        _labels
                                                .getString("ErrorApplyingSettingsChanges")
                                                + " - "
                                                + nameValue
                                                + "-"
                                                + _labels.getString(namebVal),
                                        MVEventListener.EVENT_ERRORMESSAGE);
                            }

                        }
                        sm.methodSucceeded(null, null, null, null);

                    } catch (MethodException me) {
                        sm.methodFailed(me);
                    } catch (NoSuchElementException e) {
                        sm.methodSucceeded(null, null, null, null);
                    }
                }

                _addMaps.clear();
            }

            if (_editMaps.size() > 0) {
                for (int i = 0; i < _editMaps.size(); i++) {
                    MapElem value = new MapElem();

                    value.addChild("setting", new StringElem(_settingString));
                    value.addChild("operation", new StringElem("modify"));
                    value.addChild("value", (MapElem) _editMaps.elementAt(i));

                    try {
                        sm.incrementCalls();
                        // Modify and remove responses are not inspected; only a thrown
                        // MethodException marks the call as failed.
                        _conduit.callMethod("settingManager", "SetSetting",
                                new ListElem().add(
                                        _conduit.callMethod("settingManager",
                                                "GetUniqueId")).add(params).add(
                                        new ListElem().add(value)).add(
                                        NullElem.getInstance()));
                        sm.methodSucceeded(null, null, null, null);
                    } catch (MethodException me) {
                        sm.methodFailed(me);
                    }
                }
                _editMaps.clear();
            }

            if (_removeMaps.size() > 0) {
                for (int i = 0; i < _removeMaps.size(); i++) {
                    MapElem value = new MapElem();

                    value.addChild("setting", new StringElem(_settingString));
                    value.addChild("operation", new StringElem("remove"));
                    value.addChild("value",
                            (MapElem) _removeMaps.elementAt(i));

                    try {
                        sm.incrementCalls();
                        _conduit.callMethod("settingManager", "SetSetting",
                                new ListElem().add(
                                        _conduit.callMethod("settingManager",
                                                "GetUniqueId")).add(params).add(
                                        new ListElem().add(value)).add(
                                        NullElem.getInstance()));
                        sm.methodSucceeded(null, null, null, null);
                    } catch (MethodException me) {
                        sm.methodFailed(me);
                    }
                }
                // Pending removes are cleared after sending.
                _removeMaps.clear();
            }
        }
        // After the batch, the panel reports itself clean and reloads from the devices, so the
        // table shows device state rather than local edits.
        sm.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        refresh();
    }

    /**
     * Replaces the row source, enables Remove All only when rows exist, registers their ids and
     * appends their renderers; existing renderers are left in place.
     */
    public void setTableData(Vector data) {
        _current = data;
        _removeAllButton.setEnabled(!_current.isEmpty());
        populateRowIds();
        populateTableRows();
    }

    /**
     * Registers each row's trimmed "id" text in _ids so dialogAboutToClose can detect duplicates;
     * rows without an id child are skipped.
     */
    public void populateRowIds() {
        for (int i = 0; i < _current.size(); i++) {
            Element eachRow = (Element) _current.get(i);

            if (eachRow.hasChild("id")
                    && !_ids.contains(eachRow.getChild("id").toString()))
                _ids.addElement(eachRow.getChild("id").stringValue().trim());
        }
    }

    /**
     * Drops loaded rows and every renderer without reloading; pending change vectors are
     * untouched.
     */
    public void clearTableData() {
        Enumeration existingKeys = _rowHash.keys();

        while (existingKeys.hasMoreElements()) {
            _rowHash.remove(existingKeys.nextElement());
        }

        ((SortedTableModel) _table.getModel()).removeAllRenderers();
    }

    /**
     * Returns the pending vector itself, so callers see and can change the queued state.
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

    /* These are over riding method from MV3 dialog listener class */

    public Vector dialogAboutToClose(MVDialog dialog, String closeReason) {
        // The destination proxy is the panel opened by onAdd or onEdit; each of its rows is a
        // vector of a map holding "title" and a map holding "value".
        PowerSaverScheduleSettingsPanel psp = (PowerSaverScheduleSettingsPanel) _destinationProxy;
        Vector value = psp.getSettingData();

        _valueVector = new Vector(2, 1);
        _valueVector2 = new Vector(2, 1);
        Vector exceptionValues = new Vector(2, 1);
        _mapValue = new MapElem();

        String day = "";
        String id = "";
        String id2 = "";
        String id3 = "";

        // With no values from the panel the method returns an empty vector and only marks the
        // panel dirty.
        if (value != null && value.size() > 0) {
            String val = "";
            String val2 = "";
            boolean valuesChkFlag = false;

            for (int i = 0; i < value.size(); i++) {
                Vector v = (Vector) value.elementAt(i);
                val = "";
                val2 = "";

                HashMap h = (HashMap) v.elementAt(0);
                HashMap h1 = (HashMap) v.elementAt(1);

                String title = (String) h.get("title");

                Element e = (Element) h1.get("value");

                // A ListElem value holds the raw value at index 0 and its display text at index 1;
                // the display text decides which part of the composed id the raw value fills.
                if (e instanceof ListElem) {
                    val = e.getChild(0).stringValue();
                    val2 = e.getChild(1).stringValue();

                    // A missing raw value is stored as empty text and marks the input as invalid.
                    if (val == null) {
                        val = "";
                        valuesChkFlag = true;
                    }

                    // Text ending in "day" or ")" gives the day part, "Power saver mode" or "Wake
                    // device" the action part, and anything else the hour part.
                    if (val2.endsWith("day") || val2.endsWith(")")) {
                        day = val;
                    } else if (val2.equalsIgnoreCase("Power saver mode")
                            || val2.equalsIgnoreCase("Wake device")) {
                        id2 = val;
                    } else {
                        id = val;
                    }

                } else {
                    // a plain value serves as both the value and the display
                    // text
                    val = e.stringValue();
                    val2 = val;
                }

                _mapValue.addChild(title, new StringElem(val == null ? ""
                        : val));

                _valueVector.addElement(val2);
                _valueVector2.addElement(val);
            }

            // The third part of the composed id is always "0" here.
            id3 = "0";

            // Example: day "3", hour "14", action "1" give "3:14:0:1"; printserverId is "3:14:0"
            // and printserverId2 is "1".
            String idValue = day + ":" + id + ":" + id3 + ":" + id2;
            String printserverId = idValue.substring(0, idValue.lastIndexOf(":"));
            String printserverId2 = idValue.substring(idValue.lastIndexOf(":")+ 1, idValue.length());

            boolean duplicateFlag = false;
            boolean containsFlag = _ids.contains(idValue.trim());

            // For Edit, an empty day, hour or action, or any "null" text in the id, also rejects
            // the input.
            if (_operation.equals("Edit")
                    && (idValue.indexOf("null") != -1 || day.equals("")
                            || id.equals("") || id2.equals(""))) {
                valuesChkFlag = true;
            }

            if (_operation.equals("Edit")) {
                Vector selectedValue = ((PowerSaverScheduleSettingsPanel) _destinationProxy).getSelectedValue();

                // otherIds is a copy of _ids without the selected row's id, so the entry being
                // edited is not matched against its own old id.
                Vector otherIds = new Vector(_ids);
                otherIds.remove(selectedValue.get(0));

                // Each stored id splits the same way: temp is day:hour:third part, temp2 the
                // action, and the day and hour are cut from temp; e.g. "5:14:0:2" gives day "5",
                // hour "14", action "2".
                idLoop: for (int i = 0; i < otherIds.size(); i++) {
                    String id1 = otherIds.elementAt(i).toString();

                    String temp = id1.substring(0, id1.lastIndexOf(":"));
                    String temp2 = id1.substring(id1.lastIndexOf(":") + 1,
                            id1.length());

                    String comboSelectedDay = temp.substring(0, temp.indexOf(":"));
                    String comboSelectedHour = temp.substring(temp.indexOf(":")+ 1, temp.lastIndexOf(":"));

                    // Same day, hour and third part with a different action is a clash.
                    if (temp.equals(printserverId) && !temp2.equals(printserverId2)) {
                        duplicateFlag = true;
                        break idLoop;
                    }

                    // The day-overlap rules below apply only when the actions differ; an identical
                    // id is caught by containsFlag instead.
                    if (!temp2.equals(printserverId2)) {

                        // anyone day with everyday (anyday)....in the same
                        // hour
                        // should not be allowed
                        if (((day.equals("0") || day.equals("1")
                                || day.equals("2") || day.equals("3")
                                || day.equals("4") || day.equals("5")
                                || day.equals("6") || day.equals("7") || day
                                .equals("8")))
                                && ((comboSelectedDay.equals("7")) && comboSelectedHour
                                        .equals(id))
                                || (((comboSelectedDay.equals("0")
                                        || comboSelectedDay.equals("1")
                                        || comboSelectedDay.equals("2")
                                        || comboSelectedDay.equals("3")
                                        || comboSelectedDay.equals("4")
                                        || comboSelectedDay.equals("5")
                                        || comboSelectedDay.equals("6")
                                        || comboSelectedDay.equals("7") || comboSelectedDay
                                        .equals("8"))) && day.equals("7") && comboSelectedHour
                                        .equals(id))) {
                            duplicateFlag = true;
                            break idLoop;
                        }

                        // Workday with Weekdays should not be allowed for the
                        // same hour.

                        if (((day.equals("1") || day.equals("2")
                                || day.equals("3") || day.equals("4")
                                || day.equals("5") || day.equals("7")) && ((comboSelectedDay
                                .equals("8")) && comboSelectedHour.equals(id)))
                                || (((comboSelectedDay.equals("1")
                                        || comboSelectedDay.equals("2")
                                        || comboSelectedDay.equals("3")
                                        || comboSelectedDay.equals("4")
                                        || comboSelectedDay.equals("5") || (comboSelectedDay
                                        .equals("7"))) && day.equals("8")) && comboSelectedHour
                                        .equals(id))) {
                            duplicateFlag = true;
                            break idLoop;
                        }

                        // Any day with Any week and weekend should not be
                        // allowed for the same hour.

                        if ((((day.equals("0") || day.equals("6") || day
                                .equals("7")) && (comboSelectedDay.equals("9"))) && comboSelectedHour
                                .equals(id))
                                || ((((comboSelectedDay.equals("0")
                                        || comboSelectedDay.equals("6") || comboSelectedDay
                                        .equals("7")))
                                        && day.equals("9")) && comboSelectedHour
                                        .equals(id))) {
                            duplicateFlag = true;
                            break idLoop;
                        }
                    } // end of temp2 check
                } // end of for
            } else {
                // Add compares against every stored id, because no row is being replaced.
                idLoop1: for (int i = 0; i < _ids.size(); i++) {
                    String id1 = _ids.elementAt(i).toString();

                    String temp = id1.substring(0, id1.lastIndexOf(":"));
                    String temp2 = id1.substring(id1.lastIndexOf(":") + 1, id1.length());

                    String comboSelectedDay = temp.substring(0, temp.indexOf(":"));
                    String comboSelectedHour = temp.substring(temp.indexOf(":")+ 1, temp.lastIndexOf(":"));

                    if (temp.equals(printserverId) && !temp2.equals(printserverId2)) {
                        duplicateFlag = true;
                        break idLoop1;
                    }

                    if (!temp2.equals(printserverId2)) {

                        // anyone day with everyday (anyday)....in the same
                        // hour
                        // should not be allowed
                        if (((day.equals("0") || day.equals("1")
                                || day.equals("2") || day.equals("3")
                                || day.equals("4") || day.equals("5")
                                || day.equals("6") || day.equals("7") || day
                                .equals("8")))
                                && ((comboSelectedDay.equals("7")) && comboSelectedHour
                                        .equals(id))
                                || (((comboSelectedDay.equals("0")
                                        || comboSelectedDay.equals("1")
                                        || comboSelectedDay.equals("2")
                                        || comboSelectedDay.equals("3")
                                        || comboSelectedDay.equals("4")
                                        || comboSelectedDay.equals("5")
                                        || comboSelectedDay.equals("6")
                                        || comboSelectedDay.equals("7") || comboSelectedDay
                                        .equals("8"))) && day.equals("7") && comboSelectedHour
                                        .equals(id))) {
                            duplicateFlag = true;
                            break idLoop1;
                        }

                        // Workday with Weekdays should not be allowed for the
                        // same hour.

                        if (((day.equals("1") || day.equals("2")
                                || day.equals("3") || day.equals("4")
                                || day.equals("5") || day.equals("7")) && ((comboSelectedDay
                                .equals("8")) && comboSelectedHour.equals(id)))
                                || (((comboSelectedDay.equals("1")
                                        || comboSelectedDay.equals("2")
                                        || comboSelectedDay.equals("3")
                                        || comboSelectedDay.equals("4")
                                        || comboSelectedDay.equals("5") || (comboSelectedDay
                                        .equals("7"))) && day.equals("8")) && comboSelectedHour
                                        .equals(id))) {
                            duplicateFlag = true;
                            break idLoop1;
                        }

                        // Any day with Any week and weekend should not be
                        // allowed for the same hour.

                        if ((((day.equals("0") || day.equals("6") || day
                                .equals("7")) && (comboSelectedDay.equals("9"))) && comboSelectedHour
                                .equals(id))
                                || ((((comboSelectedDay.equals("0")
                                        || comboSelectedDay.equals("6") || comboSelectedDay
                                        .equals("7")))
                                        && day.equals("9")) && comboSelectedHour
                                        .equals(id))) {
                            duplicateFlag = true;
                            break idLoop1;
                        }
                    }// end of if loop for temp2
                } // end of for index
            }

            // The id child is replaced by the composed id, so the value sent and the entry kept in
            // _ids match.
            if (_mapValue.hasChild("id")) {
                _mapValue.removeChild("id");
                _mapValue.addChild("id", new StringElem(idValue));
            }

            // Accepted: the id is registered, and Add queues the map and shows a new row while
            // Edit drops the selected row's old id and applies the edit; the returned vector holds
            // one empty string.
            if (!containsFlag && !duplicateFlag && !valuesChkFlag) {
                _ids.add(idValue);

                exceptionValues.addElement("");
                if (_operation != null && _operation.equals("Add")) {
                    _addMaps.addElement(_mapValue);
                    RowRenderer rr = new RowRenderer(_valueVector);

                    ((SortedTableModel) _table.getModel()).addRenderer(rr);
                    // The added row is keyed by its raw primary-key value, the same key the mouse
                    // handler reads from the table.
                    _rowAdd.put(_valueVector2.elementAt(_primaryKey),
                            _valueVector2);
                    _removeAllButton.setEnabled(true);
                } else if (_operation != null && _operation.equals("Edit")) {
                    _ids.remove(((PowerSaverScheduleSettingsPanel) _destinationProxy)
                            .getSelectedValue().get(0));
                    edit();
                }
                // Only the first registered composite listener is notified, here and in every
                // other change path.
                if (_compositeListeners.size() > 0) {
                    CompositeSettingsListener csp = (CompositeSettingsListener) _compositeListeners
                            .elementAt(0);

                    csp.settingsChanged();
                }

            } else {
                // Rejected: the returned vector is "ERROR" followed by a message key; for Add a
                // day or action clash gives DuplicateAction and an existing id or invalid input
                // gives DuplicateSchedule.
                if (_operation != null) {
                    if (_operation.equals("Add")) {
                        exceptionValues.addElement("ERROR");

                        if (duplicateFlag) {
                            int DUPLICATE_ERROR = 0;
                            String message = "DuplicateAction";

                            exceptionValues.addElement(message);
                        } else {
                            String message = "DuplicateSchedule";

                            exceptionValues.addElement(message);
                        }
                    } else if (_operation.equals("Edit")) {
                        String id1 = (String) getSelectedRow().elementAt(
                                _primaryKey);

                        /* comparing the values from previous value and present value */
                        if (duplicateFlag || valuesChkFlag || !((String) _valueVector2.elementAt(0)).equals(id1)) {
                            exceptionValues.addElement("ERROR");

                            if (duplicateFlag) {
                                int DUPLICATE_ERROR = 0;
                                String message = "DuplicateAction";

                                exceptionValues.addElement(message);
                            } else if (valuesChkFlag) {
                                int DUPLICATE_ERROR = 0;
                                String message = "WrongValues";

                                exceptionValues.addElement(message);
                            } else {
                                String message = "DuplicateSchedule";

                                exceptionValues.addElement(message);
                            }
                        } else {
                            edit();

                            if (_compositeListeners.size() > 0) {
                                CompositeSettingsListener csp = (CompositeSettingsListener) _compositeListeners
                                        .elementAt(0);

                                csp.settingsChanged();
                            }
                        }
                    }
                }
            }
        }
        // The dirty event fires on every close, accepted or rejected.
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        return exceptionValues;
    }

    public void dialogClosing(MVDialog dialog, String closeReason) {
    }

    public void dialogOpening(MVDialog dialog) {
    }

    /**
     * Listeners are kept in insertion order; the change paths notify only element 0.
     */
    public void addCompositeSettingsListener(CompositeSettingsListener listener) {
        _compositeListeners.addElement(listener);
    }

    public void removeCompositeSettingsListener(
            CompositeSettingsListener listener) {
        _compositeListeners.removeElement(listener);
    }

    /**
     * Unregisters only from the most recent proxy and dialog, the ones the fields still hold.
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

    // Adding operation for table
    private void onAdd() {
        // Opens a fresh panel and dialog on each click; dialogAboutToClose later reads the values
        // through _destinationProxy.
        _operation = "Add";

        Hashtable params = new Hashtable(5);
        // The first letter is capitalised, e.g. "start" becomes "Start"; it is both the label key
        // for the title and the function passed to the panel.
        String title = _functionString.substring(0, 1).toUpperCase()
                + _functionString.substring(1, _functionString.length());

        params.put("operation", "Add");
        params.put("fields", _fields);
        params.put("title", _labels.getString(title));
        params.put("function", title);
        params.put("primaryKey", new Integer(_primaryKey));

        _destinationProxy = _conduit.requestVisualProxy(
                "clientui.device.settings.PowerSaverScheduleSettingsPanel",
                params);

        _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);

        _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

        _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false,
                null, null);

        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");

        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();
    }

    // Editing operation for the table

    private void onEdit() {
        // Like onAdd, but also passes the selected row's raw values, whose element 0
        // dialogAboutToClose treats as the id being replaced.
        _operation = "Edit";
        Hashtable params = new Hashtable(6);
        String title = _functionString.substring(0, 1).toUpperCase()
                + _functionString.substring(1, _functionString.length());

        params.put("operation", "Edit");
        params.put("fields", _fields);
        params.put("title", _labels.getString(title));
        params.put("function", title);
        params.put("primaryKey", new Integer(_primaryKey));
        params.put("selectedValue", getSelectedRow());

        _destinationProxy = _conduit.requestVisualProxy(
                "clientui.device.settings.PowerSaverScheduleSettingsPanel",
                params);

        _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);

        _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

        _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false,
                null, null);

        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");

        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();

    }

    // Removing the values form table properly in UI
    private void onRemove() {
        // Does nothing without a selected row, and acts only on a Yes answer.
        if (_selectedRowIndex > -1) {
            if (JOptionPane
                    .showConfirmDialog(
                            this,
                            _labels.getString("DoYouWantToRemoveTheChosenPowerSaverScheduleSettings")
                                    + "?",
                            _labels.getString("RemovePowerSaverScheduleSettings"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

                Vector selectedRow = getSelectedRow();

                MapElem mapRemove = new MapElem();

                // The remove map pairs each field title with the selected row's raw value at the
                // same index; a null value becomes empty text.
                for (int i = 0; selectedRow != null && i < selectedRow.size(); i++) {
                    String text = (String) selectedRow.elementAt(i);

                    mapRemove.addChild(
                            ((MapElem) _fields.elementAt(i))
                                    .getChild("title").stringValue(),
                            new StringElem(text == null ? "" : text));

                }

                _ids.removeElement(selectedRow.elementAt(_primaryKey));

                Enumeration existingKeys = _rowHash.keys();

                while (existingKeys.hasMoreElements()) {
                    String id = (String) existingKeys.nextElement();

                    // A row loaded from the device is removed under its current id.
                    if (id.equals(selectedRow.elementAt(0))) {
                        _removeMaps.addElement(mapRemove);

                    } else {
                        // A row whose id differs from the loaded key may be an edited one: its
                        // pending edit is dropped and the remove is sent under the edit's
                        // modifyName, the id still present on the device.
                        for (int i = 0; _editMaps != null
                                && i < _editMaps.size(); i++) {
                            if (((MapElem) _editMaps.elementAt(i)).getChild(
                                    "id").stringValue().equals(
                                    selectedRow.elementAt(0))) {
                                String idToRemove = ((MapElem) _editMaps
                                        .elementAt(i)).getChild("modifyName")
                                        .stringValue();

                                _editMaps.removeElementAt(i);

                                mapRemove.removeChild("id");

                                mapRemove.addChild("id", new StringElem(
                                        idToRemove));

                                _removeMaps.addElement(mapRemove);

                            }
                        }
                    }
                }

                Enumeration rowAdds = _rowAdd.keys();

                while (rowAdds.hasMoreElements()) {
                    String id = (String) rowAdds.nextElement();

                    // A row added in this session only loses its pending add, so nothing about it
                    // is sent.
                    if (id.equals((String) selectedRow.elementAt(0))) {
                        for (int i = 0; i < _addMaps.size(); i++) {
                            if (((MapElem) _addMaps.elementAt(i))
                                    .getChild("id").stringValue().equals(id)) {
                                _addMaps.removeElementAt(i);
                            }
                        }
                    }
                }

                // The renderer is found by the view index recorded at the last mouse press.
                RowRenderer rr = (RowRenderer) ((SortedTableModel) _table
                        .getModel()).getRenderer(_selectedRowIndex);

                ((SortedTableModel) _table.getModel()).removeRenderer(rr);

                String checkId = (String) rr.getValue(0);

                for (int i = 0; i < _existingMaps.size(); i++) {
                    MapElem checkMap = (MapElem) _existingMaps.elementAt(i);

                    if (checkMap.hasChild("id")
                            && ((StringElem) checkMap.getChild("id"))
                                    .stringValue().equals(checkId)) {
                        _existingMaps.removeElementAt(i);
                    }
                }

                // Edit and Remove are disabled because the selected row no longer exists.
                setState(false);

                int count = ((SortedTableModel) _table.getModel()).getRowCount();

                if (count < 1) {
                    _removeAllButton.setEnabled(false);
                }
                if (_compositeListeners.size() > 0) {
                    CompositeSettingsListener csp = (CompositeSettingsListener) _compositeListeners
                            .elementAt(0);

                    csp.settingsChanged();
                }

                eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
            }
        }
    }

    private void onRemoveAll() {
        // Asks first and acts only on Yes; the table and local lists are emptied at once while the
        // device is cleared at the next synchronize through _flagRemove.
        if (JOptionPane
                .showConfirmDialog(
                        this,
                        _labels.getString("DoYouWantToRemoveAllTheChosenPowerSaverScheduleSettings")
                                + " ?",
                        _labels.getString("RemoveAllPowerSaverScheduleSettings"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            Enumeration existingKeys = _rowHash.keys();

            while (existingKeys.hasMoreElements()) {
                _rowHash.remove(existingKeys.nextElement());
            }

            _flagRemove = true;
            ((SortedTableModel) _table.getModel()).removeAllRenderers();
            _existingMaps.removeAllElements();
            _addMaps.removeAllElements();
            _editMaps.removeAllElements();
            _ids.removeAllElements();

            _removeAllButton.setEnabled(false);

            if (_removeButton != null) {
                _removeButton.setEnabled(false);
            }

            if (_editButton != null) {
                _editButton.setEnabled(false);
            }
            if (_compositeListeners.size() > 0) {
                CompositeSettingsListener csp = (CompositeSettingsListener) _compositeListeners
                        .elementAt(0);

                csp.settingsChanged();
            }

            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

        }

    }

    /**
     * Edit and Remove are toggled together; either button may be absent when its operation is not
     * supported.
     */
    private void setState(boolean state) {
        if (_editButton != null) {
            _editButton.setEnabled(state);
        }

        if (_removeButton != null) {
            _removeButton.setEnabled(state);
        }
    }

    // To hold the Row data when any row is selcted in the table
    private void setSelectedRow(Vector row) {
        _selectedRow = row;
    }

    private Vector getSelectedRow() {
        return _selectedRow;
    }

    /**
     * Builds the ";"-joined devices that hold the setting: the device itself when it is an
     * SNMPPrinter or the setting starts with its type or "Device", otherwise its connected devices
     * whose category prefixes the setting; e.g. Printer devices "a;b" and setting "Printer.x" give
     * "a;b".
     */
    private String getTarget(String allTargets, String setting) {
        StringTokenizer st = new StringTokenizer(allTargets, ";");

        String ret = "";

        while (st.hasMoreTokens()) {
            String device = st.nextToken();
            String deviceType = (String) _deviceTypes.get(device);

            if (deviceType.equals("SNMPPrinter")
                    || setting.startsWith(deviceType)
                    || setting.startsWith("Device")) {
                ret += (ret.length() > 0 ? ";" : "") + device;
            } else {
                for (Iterator li = ((List) _connectedDevices.get(device))
                        .iterator(); li.hasNext();) {
                    String connected = (String) li.next();

                    if (setting.startsWith((String) _deviceTypes.get(connected))) {
                        ret += (ret.length() > 0 ? ";" : "") + connected;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Groups the settings per device and sends one GetSettingInfo call per device. It returns the
     * response of the last device processed, and HashMap iteration order decides which device that
     * is. A failed call is ignored, unless every call fails: then the last failure is thrown.
     */
    private Element manageInfo() throws MethodException {
        Element infoElement = null;
        MethodException failure = null;

        // infos maps each device to the list of setting paths to ask it for; keys maps device plus
        // path to "device\nparam".
        HashMap infos = new HashMap(_params.size(), 2);
        HashMap keys = new HashMap(_params.size());

        for (Iterator li = _params.iterator(); li.hasNext();) {
            String param = (String) li.next();

            String setting = param.substring(param.indexOf('.') + 1);

            // When several params are given, _settingString and _functionString end up from the
            // last one.
            _settingString = setting;
            _functionString = setting.substring(setting.lastIndexOf(".") + 1,
                    setting.length());

            String targets = getTarget(_target, param);

            StringTokenizer st = new StringTokenizer(targets, ";");

            while (st.hasMoreTokens()) {
                String device = st.nextToken();

                if (!infos.containsKey(device)) {
                    infos.put(device, new ListElem());
                }

                ((ListElem) infos.get(device)).add(setting);
                keys.put(device + setting, device + "\n" + param);
            }
        }

        if (infos.size() > 0) {
            HashMap values = new HashMap(_params.size());
            MapElem params = new MapElem();

            params.addChild("typeName", new StringElem("deviceIdList"));

            for (Iterator tl = infos.keySet().iterator(); tl.hasNext();) {
                String targetList = (String) tl.next();
                ListElem dids = new ListElem();

                StringTokenizer st = new StringTokenizer(targetList, ";");
                String firstDevice = st.nextToken();

                dids.add(firstDevice);

                while (st.hasMoreTokens()) {
                    dids.add(st.nextToken());
                }

                params.addChild("typeData", dids);
                // The settingType sent is the type of the first id in the list.
                params.addChild("settingType", new StringElem(
                        (String) _deviceTypes.get(firstDevice)));

                try {
                    infoElement = _conduit.callMethod("settingManager",
                            "GetSettingInfo", new ListElem().add(params).add(
                                    infos.get(targetList)));

                    Enumeration keyNames = infoElement.getChildNames();

                    while (keyNames.hasMoreElements()) {
                        String key = (String) keyNames.nextElement();

                        values.put(keys.get(targetList + key), infoElement
                                .getChild(key));
                    }
                } catch (MethodException me) {
                    failure = me;
                }
            }
        }

        if (infoElement == null && failure != null) {
            throw failure;
        }
        return infoElement;
    }

    /**
     * Reads the setting description into the field and row state, builds the table on first load,
     * then adds the rows.
     */
    private void createTableInfo(Element et) {

        MapElem setting = (MapElem) et;

        _fields = new Vector(2, 1);

        // An unnamed top map is taken as a wrapper, and its first child is used as the setting.
        if (setting.getName().trim().length() > 0) {
            _resultMap = (MapElem) et;

        } else {

            _resultMap = (MapElem) (setting.iterator(true).next());
        }

        if (_resultMap.hasChild("current")) {
            ListElem current = (ListElem) _resultMap.getChild("current");

            // Earlier rows are dropped so a reload does not duplicate them.
            if (_current.size() > 0) {
                _current.removeAllElements();
            }

            ElementIterator ei = current.iterator(true);

            while (ei.hasNext()) {
                _current.addElement(ei.next());
            }

        }
        populateRowIds();

        MapElem variableInformation = (MapElem) _resultMap
                .getChild("variableInformation");
        ElementIterator fields = ((ListElem) variableInformation
                .getChild("fields")).iterator(true);

        while (fields.hasNext()) {
            _fields.addElement(fields.next());
        }

        // primaryKey is a column index into _fields and the row vectors.
        _primaryKey = ((IntegerElem) variableInformation
                .getChild("primaryKey")).intValue();

        ElementIterator supportedOperations = ((ListElem) variableInformation
                .getChild("supportedOperations")).iterator();

        while (supportedOperations.hasNext()) {
            _supportedOperations.addElement(supportedOperations.next());
        }

        _tableColumns = new String[_fields.size()];

        if (_current.size() == 0) {
            _headerStartIndex = 1;
        } else {
            _headerStartIndex = 0;
        }

        for (int i = 0; i < _fields.size(); i++) {
            MapElem field = (MapElem) _fields.elementAt(i);

            _tableColumns[i] = field.getChild("title").stringValue();
        }

        // On refresh the existing table and buttons stay and only rows are added again.
        if (!_refreshFlag) {
            createTable();
        }

        populateTableRows();

    }

    private void createTable() {
        setLayout(new BorderLayout(0, 5));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        _table = new SortedTable();
        // Single selection keeps _selectedRowIndex and _selectedRow referring to one row.
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Component values are drawn as they are; other values use the default renderer without a
        // focus border, and every cell follows the table's enabled state.
        DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                Component c;

                if (value instanceof Component) {
                    c = (Component) value;
                } else {
                    c = super.getTableCellRendererComponent(table, value,
                            isSelected, false, row, column);
                }

                c.setEnabled(table.isEnabled());

                return c;
            }
        };

        _table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The raw primary-key value is read from the clicked row and looked up first among
                // loaded rows, then among session-added rows.
                _selectedRowIndex = _table.getSelectedRow();

                if (_selectedRowIndex > -1) {
                    setState(true);

                    String test = (String) _table.getValueAt(_selectedRowIndex,
                            _primaryKey);
                    Vector temp = (Vector) _rowHash.get(test);

                    if (temp != null) {
                        setSelectedRow(temp);
                    } else {
                        setSelectedRow((Vector) _rowAdd.get(test));

                    }

                }
            }
        });

        for (int i = 0; i < _tableColumns.length; i++) {
            TableColumn tc = new TableColumn(i);

            // The label key is the title with its first letter capitalised; a "type" column uses
            // the "action" label key instead.
            String locale = _tableColumns[i].substring(0, 1).toUpperCase()
                    + _tableColumns[i].substring(1);

            if (locale.equalsIgnoreCase("type")) {
                locale = "action";
            }

            tc.setHeaderValue(_labels.getString(locale));
            tc.setCellRenderer(dtcr);

            _table.addColumn(tc);
        }

        // Column 0 is collapsed to zero width when its resolved header reads "*** Id ***".
        if (_table.getColumnModel().getColumn(0).getHeaderValue().toString()
                .equalsIgnoreCase("*** Id ***")) {
            _table.getColumnModel().getColumn(0).setMaxWidth(0);
            _table.getColumnModel().getColumn(0).setMinWidth(0);
            _table.getTableHeader().getColumnModel().getColumn(0)
                    .setMaxWidth(0);
            _table.getTableHeader().getColumnModel().getColumn(0)
                    .setMinWidth(0);
        }

        InnerScrollPane ivjjScrollPane1 = new InnerScrollPane(_table, true);

        ivjjScrollPane1.setBorder(BorderFactory.createLineBorder(Color.black));
        ivjjScrollPane1.getViewport().setBackground(Color.white);

        // Capitalised in place, so later onAdd and onEdit calls see the capitalised name.
        _functionString = _functionString.substring(0, 1).toUpperCase()
                + _functionString.substring(1);

        JLabel title = new JLabel(_labels.getString(_functionString) + " :");

        title.setFont(FontFactory.getInstance().deriveFont(title.getFont(),
                Font.BOLD));

        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        titlePanel.setBorder(BorderFactory.createEmptyBorder());

        titlePanel.setOpaque(false);
        titlePanel.add(title);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

        buttonPanel.setBackground(Color.white);

        for (int i = 0; i < _supportedOperations.size(); i++) {
            if (((StringElem) (_supportedOperations.elementAt(i))).stringValue()
                    .equals("add")) {
                _addButton = new MVPButton("Add...");

                buttonPanel.add(_addButton);
                _addButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onAdd();
                    }
                });
            } else if (((StringElem) (_supportedOperations.elementAt(i)))
                    .stringValue().equals("modify")) {
                _editButton = new MVPButton("Edit...");

                buttonPanel.add(_editButton);
                _editButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onEdit();
                    }
                });
                // Edit and Remove start disabled and are enabled by a row selection.
                _editButton.setEnabled(false);
            } else if (((StringElem) (_supportedOperations.elementAt(i)))
                    .stringValue().equals("remove")) {
                _removeButton = new MVPButton("Remove");

                buttonPanel.add(_removeButton);
                _removeButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onRemove();
                    }
                });

                _removeButton.setEnabled(false);
            } else if (((StringElem) (_supportedOperations.elementAt(i)))
                    .stringValue().equals("removeAll")) {
                _removeAllButton = new MVPButton("RemoveAll");

                buttonPanel.add(_removeAllButton);

                // Remove All starts disabled when no rows were loaded.
                if (_current.size() <= 0) {
                    _removeAllButton.setEnabled(false);
                }
                _removeAllButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onRemoveAll();
                    }
                });
            }
        }

        // The parts are added on the Swing event thread, since createTable can run during
        // initialize off that thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                add(titlePanel, BorderLayout.NORTH);
                add(ivjjScrollPane1, BorderLayout.CENTER);
                add(buttonPanel, BorderLayout.SOUTH);
            }
        });

    }

    /**
     * Each current row yields raw values, kept in _rowHash, and display values, given to a
     * RowRenderer; a column that arranges to an empty pair adds nothing, which shifts later
     * columns left.
     */
    private void populateTableRows() {
        /* For holding the present existing maps for comparison */
        _existingMaps = new Vector();

        for (int i = 0; i < _current.size(); i++) {
            Vector rowData = arrangeTableData((Element) (_current.elementAt(i)));
            Vector rd = new Vector();
            Vector rd1 = new Vector();

            Vector tempVector;

            for (int k = 0; k < rowData.size(); k++) {
                if (rowData.elementAt(k) instanceof Vector) {
                    tempVector = (Vector) rowData.elementAt(k);

                    if (tempVector.size() > 0) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("populateTableRows() - tempVector = "
                                    + tempVector);
                        }
                        rd1.addElement(tempVector.elementAt(0).toString());
                        rd.addElement(tempVector.elementAt(1).toString());
                    }
                } else {
                    rd1.addElement(rowData.elementAt(k));
                    rd.addElement(rowData.elementAt(k));
                }
            }
            _rowHash.put(rd1.elementAt(_primaryKey), rd1);

            // _mapExisting is the map arrangeTableData just built for this row.
            if (_mapExisting != null) {
                _existingMaps.addElement(_mapExisting);
            }

            RowRenderer rr = new RowRenderer(rd);

            ((SortedTableModel) _table.getModel()).addRenderer(rr);
        }
    }

    /**
     * Returns one entry per leading column: a plain raw value, a [value, text] pair when the field
     * lists choices, or null when the row lacks that column.
     */
    private Vector arrangeTableData(Element value) {
        Vector values = new Vector(2, 1);
        int no_of_params = 0;

        // Only as many leading columns are read as the row has of days, hour, id and type; e.g. a
        // row with days, hour and id reads columns 0 to 2.
        if (value.hasChild("days")) {
            no_of_params++;
        }

        if (value.hasChild("hour")) {
            no_of_params++;
        }

        if (value.hasChild("id")) {
            no_of_params++;
        }

        if (value.hasChild("type")) {
            no_of_params++;
        }

        _mapExisting = new MapElem();

        for (int j = 0; j < no_of_params; j++) {
            Object v = null;

            String id = "";
            if (((MapElem) value).hasChild(_tableColumns[j].toString())) {
                id = ((MapElem) value).getChild(_tableColumns[j].toString())
                        .stringValue();

                v = id;
            }
            String title = ((MapElem) _fields.elementAt(j)).getChild("title")
                    .stringValue();

            // Do these sections only if the title equals the Column
            // Header title. Otherwise what is called id here is a
            // value for a property that is NOT part of the table.
            if (title.equals(_tableColumns[j].toString())) {
                // Fields with "k.text"/"k.value" choices turn the raw value into a [value, text]
                // pair.
                if (((MapElem) _fields.elementAt(j)).hasChild("0.text")) {
                    if (!_resultMap.hasChild("current")) {
                        String str = ((StringElem) (((MapElem) (_fields
                                .elementAt(j))).getChild("title"))).stringValue();
                        Element et = null;
                        String id2 = null;

                        if (value.hasChild(str)) {
                            et = value.getChild(str);
                        }

                        if (et instanceof StringElem) {
                            id2 = ((StringElem) et).stringValue();
                        } else if (et instanceof IntegerElem) {
                            id2 = new String(((IntegerElem) et).stringValue());
                        }

                        // Without a current list, the choice whose value equals the row value is
                        // searched; with no match the plain value is kept.
                        for (int k = 0; ((MapElem) _fields
                                .elementAt(j)).hasChild(k + ".text"); k++) {
                            if (id2 != null
                                    && id2
                                            .equals(((MapElem) _fields
                                                    .elementAt(j))
                                                    .getChild(k + ".value")
                                                    .stringValue())) {
                                Vector temp = new Vector(2);

                                id = ((MapElem) _fields.elementAt(j)).getChild(
                                        k + ".value").stringValue();

                                temp.addElement(id);
                                temp.addElement(((MapElem) _fields
                                        .elementAt(j))
                                        .getChild(k + ".text").stringValue());
                                v = temp;

                                break;
                            }

                        }

                    } else {
                        // With a current list, the raw value is used directly as the choice index,
                        // e.g. "2" reads "2.value" and "2.text".
                        Vector temp = new Vector();

                        temp.addElement(((MapElem) _fields.elementAt(j))
                                .getChild(v + ".value").stringValue());

                        temp.addElement(((MapElem) _fields.elementAt(j))
                                .getChild(v + ".text").stringValue());

                        v = temp;
                    }

                }
                // The existing map always records the raw value text, empty when the row lacks the
                // column.
                _mapExisting.addChild(title, new StringElem(id));

            }

            values.addElement(v);

        }

        LOG.debug(values);

        return values;
    }

    /**
     * Serves one row to the sorted table; its values are looked up as label keys for display and
     * the row cannot be edited in place.
     */
    private class RowRenderer implements SortedTableRenderer {
        private Vector _rowData;

        RowRenderer(Vector rd) {
            _rowData = rd;
            if (LOG.isDebugEnabled()) {
                LOG.debug("RowRenderer: " + rd);
            }
        }

        public void setValue(int column, Object value) {
        }

        /**
         * Text and missing values report JLabel; any other value reports its own class.
         */
        public Class getColumnClass(int column) {
            if (getValue(column) == null) {
                return JLabel.class;
            } else if (getValue(column) instanceof String) {
                return JLabel.class;
            }

            return getValue(column).getClass();
        }

        /**
         * A value that names a label shows the label text, an index past the row's end shows empty
         * text, and any other value is shown as stored.
         */
        public Object getValue(int column) {
            Object rval = null;

            try {
                rval = _labels.getStringWithException((String) _rowData
                        .elementAt(column));
            } catch (ArrayIndexOutOfBoundsException aoue) {
                rval = "";
            } catch (MissingResourceException mre) {
                rval = _rowData.elementAt(column);
            }

            return rval;
        }

        public boolean isEditable(int column) {
            return false;
        }

    }

    /**
     * Flattens the nested setting tree into dot-joined paths, keeping each node that has
     * variableInformation; e.g. network→a→{variableInformation} is stored as "network.a".
     */
    private void extractSettings(String name, Element top, HashMap settingList) {
        Enumeration keys = top.getChildNames();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Element sub = top.getChild(key);

            if (sub.hasChild("variableInformation")) {
                settingList.put((name.length() > 0 ? name + "." : "") + key,
                        sub);
            } else {
                extractSettings((name.length() > 0 ? name + "." : "") + key,
                        sub, settingList);
            }
        }
    }

    /**
     * Applies the dialog's values to the selected row: a loaded row gets a modify queued with its
     * old id in modifyName, a session-added row has its pending add replaced in place; both are
     * re-keyed by the new first value.
     */
    private void edit() {
        String id = (String) getSelectedRow().elementAt(0);

        Enumeration existingKeys = _rowHash.keys();

        while (existingKeys.hasMoreElements()) {
            String key = (String) existingKeys.nextElement();

            if (id.equals(key)) {
                _mapValue.addChild("modifyName", new StringElem(id));

                _editMaps.addElement(_mapValue);
                _rowHash.remove(id);
                _rowHash.put(_valueVector2.elementAt(0), _valueVector2);

                for (int i = 0; i < _existingMaps.size(); i++) {
                    MapElem checkMap = (MapElem) _existingMaps.elementAt(i);

                    if (checkMap.hasChild("id")
                            && ((StringElem) checkMap.getChild("id"))
                                    .stringValue().equals(id)) {
                        _existingMaps.removeElementAt(i);
                    }
                }

            }
        }

        // Reference to the added maps for editing into the added map
        // list
        Enumeration rowAdds = _rowAdd.keys();

        while (rowAdds.hasMoreElements()) {
            String key = rowAdds.nextElement().toString();

            if (id.equals(key)) {

                for (int i = 0; i < _addMaps.size(); i++) {
                    if (((MapElem) _addMaps.elementAt(i)).getChild("id")
                            .stringValue().equals(id)) {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);

                        _rowAdd.remove(id);
                        _rowAdd.put(_valueVector2.elementAt(0), _valueVector2);
                    }
                }
            }
        }

        // The renderer at the selected index is swapped for one showing the new display values.
        RowRenderer rr = (RowRenderer) ((SortedTableModel) _table.getModel())
                .getRenderer(_selectedRowIndex);

        ((SortedTableModel) _table.getModel()).removeRenderer(rr);

        RowRenderer rs = new RowRenderer(_valueVector);

        ((SortedTableModel) _table.getModel()).addRenderer(rs);

        setState(false);
    }

    private void getTableData(Element current) {
    }

}
