package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SecurityMVDialog;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.CompositeSettingsListener;
import com.dranotia.clientui.device.settings.SecurityTemplatePanel;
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
import core.NonterminalElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import javax.swing.DefaultListSelectionModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class SecurityTemplatePolicyTable extends MVPanel implements MVDialogListener
{
    private static final long serialVersionUID = 7403053283987522340L;
    /**
     * Set by refresh; while true, createTableInfo refills the rows without calling createTable
     * again, so the table and its buttons are not built a second time.
     */
    private boolean           _refreshFlag     = false;
    
    /**
     * One device id or several ids joined by ";"; synchronize and getTarget split it on that
     * character.
     */
    private String            _target;
    /**
     * Read by getTarget as a map from a device id to a LinkedList of the ids of devices attached
     * to it.
     */
    private Map               _connectedDevices  = new HashMap(20);
    /**
     * Maps a device id to its type string; getTarget matches setting names against it and
     * manageInfo sends it as the "settingType" restriction.
     */
    private Map               _deviceTypes       = new HashMap(20);

    /**
     * Full setting names to query; each constructor adds exactly one entry, and manageInfo
     * iterates over them.
     */
    private List              _params          = new LinkedList();

    // Current rows of the setting
    private Vector _current = new Vector(2, 1);

    // Vector for managing the MapElems describing each field in a record (like column structure of a table)
    private Vector            _fields;

    // Row values keyed by their primary key column
    private Hashtable         _rowHash         = new Hashtable(10);
    
    /**
     * Filled by populateTableRows with the string form of the second element of every stored row,
     * used as both key and value; it is emptied together with _rowHash.
     */
    private Hashtable         _shortcutHashTable = new Hashtable(10);

    // Rows added in the dialog, keyed by their primary key column
    private Hashtable         _rowAdd          = new Hashtable(10);

    // Vector that holds the supported operations like add,edit,remove and removeAll
    private Vector            _supportedOperations = new Vector(2, 1);

    /**
     * Field titles in the same order as _fields; they serve as label keys for the column headers,
     * as child names when reading a row map, and as the test for masked columns in RowRenderer.
     */
    private String            _tableColumns[];
    private SortedTable       _table;
    private MVPButton         _addButton;
    private MVPButton         _editButton;
    private MVPButton         _removeButton;
    private MVPButton         _removeAllButton;
    private MVPButton         _setupGroupButton;
    /**
     * Last dot-separated part of the setting name; it selects the LDAP group handling, the title
     * label, and the result key "mfp.destinations." plus its lower-case form.
     */
    private String            _functionString;
    /**
     * Replaced on every Add or Edit; dialogAboutToClose casts it to SecurityTemplatePanel to read
     * the entered values, and shutDown unregisters this panel from it.
     */
    private VisualProxy       _securityTemplateProxy;
    private MVDialog          _dialog;
    private Vector            _compositeListeners = new Vector();
    /**
     * Either "Add" or "Edit", set by the button handler that opened the dialog and read by
     * dialogAboutToClose to decide between queuing an add and calling edit.
     */
    private String            _operation;
    /**
     * Setting name placed in the "setting" child of every change map that synchronize sends; it is
     * assigned in manageInfo.
     */
    private String            _settingString;

    // Vectors to hold the add,edit, remove and existing.
    private Vector            _addMaps        = new Vector();
    /**
     * Pending "modify" changes; each map also carries "modifyName" holding the row's old
     * first-column value.
     */
    private Vector            _editMaps       = new Vector();
    /**
     * Pending "remove" changes, each a title-to-value map built from the selected row.
     */
    private Vector            _removeMaps     = new Vector();
    /**
     * Title-to-value maps of the rows last read from the device, rebuilt by populateTableRows and
     * trimmed when a row is removed or edited.
     */
    private Vector            _existingMaps   = new Vector();

    /**
     * Index of the column whose stored value keys _rowHash and _rowAdd; read from
     * "variableInformation.primaryKey".
     */
    private int               _primaryKey     = 0;
    /**
     * Stored-value vector of the last pressed row, taken from _rowHash or, for rows added in the
     * dialog, from _rowAdd.
     */
    private Vector            _selectedRow;
    /**
     * View index of the pressed row; -1 means nothing is selected, and onRemove then does nothing.
     */
    private int               _selectedRowIndex = -1;
    /**
     * Set by onRemoveAll; the next synchronize with a single target sends one "removeAll" change
     * and then resets it.
     */
    private boolean           _flagRemove;
    /**
     * Setting info map that holds "current" and "variableInformation"; arrangeTableData checks it
     * for "current" to decide how option columns are matched.
     */
    private MapElem           _resultMap;
    /**
     * Display values entered in the dialog, one per field; they become the new row's RowRenderer.
     */
    private Vector            _valueVector;
    // _valueVector2 holds the row values whose first element is used as key in _rowHash
    private Vector            _valueVector2;
    /**
     * Title-to-stored-value map built from the dialog input; it is queued in _addMaps for an add
     * or handed to edit for a modify.
     */
    private MapElem           _mapValue;
    /**
     * Title-to-value map of the row arrangeTableData last handled; populateTableRows adds it to
     * _existingMaps.
     */
    private MapElem           _mapExisting;

    /**
     * Listener table given to the dialog, kept so shutDown can pass the same object to
     * removeMVDialogListener.
     */
    private Hashtable         _hashListener;
    
    /**
     * Group data for the LDAP configuration functions; arrangeTableData rebuilds it for each row,
     * getSelectedRow reloads it from the selected row, and dialogAboutToClose takes it from the
     * SecurityMVDialog.
     */
    private Element groupDataElement = new MapElem();
    
    public SecurityTemplatePolicyTable(OutputConduit conduit, Hashtable h)
    {
        // Pulls "Target" and "Settings" out of the table and uses the "ConfigResource" entry when
        // present, otherwise _core, before delegating to the four-argument constructor.
        this(conduit, (String) h.get("Target"), // Target device(s)
                (String) h.get("Settings"), // Name of settings group
                h.containsKey("ConfigResource") ? (ConfigResource) h
                        .get("ConfigResource") : _core);
    }

    /**
     * Creates a new instance with the given OutputConduit
     *
     * @param conduit
     */
    public SecurityTemplatePolicyTable(OutputConduit conduit, String target, // Target device(s)
            String settingGroup, // Name of settings group
            ConfigResource configResource)
    {
        super(conduit, true, true);

        _target = target;
        // This path neither reads setting info nor builds the table, so _table and the buttons
        // stay null until table setup runs elsewhere.
        _params.add("securityTemplate");
    }

    /**
     * Creates a new instance with the given OutputConduit and builds the
     * table from the given setting info
     *
     * @param conduit
     */
    public SecurityTemplatePolicyTable(OutputConduit conduit,
            Element earlyResults, String settingString)
    {
        super(conduit);
        // Keeps the text after the last dot, so "a.b.LDAPConfiguration" gives "LDAPConfiguration";
        // with no dot lastIndexOf returns -1 and the whole string is kept.
        _functionString = settingString.substring(settingString
                .lastIndexOf(".") + 1, settingString.length());
        // Runs before the setting name is added to _params, building the table and rows from the
        // info already fetched.
        createTableInfo(earlyResults);
        _params.add(settingString);
    }

    /**
     * Implemented method
     */
    public void initialize()
    {
    }

    /**
     * Implemented method
     */
    public void refresh()
    {
        // initialize is empty here, so after this the table shows no rows until setTableData or
        // another caller repopulates it; _rowAdd and the pending change vectors are left as they
        // are.
        _refreshFlag = true;
        ((SortedTableModel) _table.getModel()).removeAllRenderers();
        Enumeration e = _rowHash.keys();
        while (e.hasMoreElements())
            _rowHash.remove(e.nextElement());
        initialize();
    }

    /**
     * Implemented method
     * 
     * @param listener
     */
    public void synchronize(SynchronizationListener listener)
    {
        // Every SetSetting below is counted with incrementCalls first and answered with
        // methodSucceeded or methodFailed, and finalCall closes the batch at the end.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this,
                listener, false);
        // The restriction sent with each change: settings of type "PrintServer" addressed by a
        // device id list placed under "typeData".
        MapElem restriction = new MapElem();
        restriction.addChild("settingType", new StringElem("PrintServer"));
        restriction.addChild("typeName", new StringElem("deviceIdList"));
        ListElem targetList = new ListElem();
        // With several targets, each device gets its own call per pending add; only _addMaps is
        // sent in this branch, while _editMaps, _removeMaps and _flagRemove stay as they were.
        if (_target.indexOf(";") > -1)
        {
            StringTokenizer st = new StringTokenizer(_target, ";");
            while (st.hasMoreTokens())
            {
                // A fresh one-element list per device, so each call addresses one device; for
                // "d1;d2" with three pending adds this makes six SetSetting calls.
                targetList = new ListElem();
                targetList.add(st.nextToken());
                restriction.addChild("typeData", targetList);
                                 
                    if (_addMaps.size() > 0)
                    {

                        for (int i = 0; i < _addMaps.size(); i++)
                        {
                            // A change map holds the setting name, the operation and the row map
                            // as "value"; the same shape is used for add, modify, remove and
                            // removeAll.
                            MapElem change = new MapElem();
                            change.addChild("setting", new StringElem(
                                    _settingString));
                            change
                                    .addChild("operation",
                                            new StringElem("add"));
                            change.addChild("value", (MapElem) _addMaps
                                    .elementAt(i));

                            try
                            {
                                
                                monitor.incrementCalls();
                                // A new id is fetched from GetUniqueId for every call; a failure
                                // there also raises MethodException and is reported to the monitor
                                // as a failed call.
                                _conduit
                                        .callMethod(
                                                "settingManager",
                                                "SetSetting",
                                                new ListElem()
                                                        .add(
                                                                _conduit
                                                                        .callMethod(
                                                                                "settingManager",
                                                                                "GetUniqueId"))
                                                        .add(restriction)
                                                        .add(
                                                                new ListElem()
                                                                        .add(change))
                                                        .add(
                                                                NullElem
                                                                        .getInstance()));
                                monitor.methodSucceeded(null, null, null, null);
                            } catch (MethodException e)
                            {
                                monitor.methodFailed(e);
                            }
                        }
                    }
                
            }
            // Cleared only after the device loop, so every device receives every pending add.
            _addMaps.clear();
        } else
        {
            targetList.add(_target);
            restriction.addChild("typeData", targetList);

            // The clear requested by Remove All is sent ahead of the queued adds, edits and
            // removes, so adds made after Remove All reach the device after the clear.
            if (_flagRemove)
            {
                MapElem change = new MapElem();
                change.addChild("setting", new StringElem(_settingString));
                change.addChild("operation", new StringElem("removeAll"));
                // removeAll carries an empty value map because it names no single row.
                change.addChild("value", new MapElem());

                try
                {
                    monitor.incrementCalls();
                    // Display the results.
                    Element results = _conduit.callMethod("settingManager",
                            "SetSetting", new ListElem().add(
                                    _conduit.callMethod("settingManager",
                                            "GetUniqueId")).add(restriction)
                                    .add(new ListElem().add(change)).add(
                                            NullElem.getInstance()));
                    // Each child of the results is named by a device id, which is also used to
                    // fetch the device name for the message; each child holds a "state" and a
                    // "results" map.
                    Enumeration names = results.getChildNames();
                    while (names.hasMoreElements())
                    {
                        String name = (String) names.nextElement();
                        Element settingResults = results.getChild(name);
                        String state = settingResults.getChild("state")
                                .stringValue();
                        // The per-setting message key is "mfp.destinations." plus the lower-cased
                        // function, for example "mfp.destinations.ldapconfiguration"; its value is
                        // then looked up as a label.
                        String value = settingResults.getChild("results")
                                .getChild(
                                        "mfp.destinations."
                                                + _functionString
                                                        .toLowerCase())
                                .stringValue();
                        // ERROR and WARNING produce the same message text except for the separator
                        // before the detail (", " versus "-"); any other state produces no
                        // message.
                        if (state.equals("ERROR"))
                        {
                            eventOccurred(this, _labels
                                    .getString("ErrorApplyingSettingsChanges")
                                    + " - "
                                    + _conduit.callMethod(name, "getName")
                                            .stringValue()
                                    + ", " + _labels.getString(value),
                                    MVEventListener.EVENT_ERRORMESSAGE);
                        } else if (state.equals("WARNING"))
                        {
                            eventOccurred(this, _labels
                                    .getString("ErrorApplyingSettingsChanges")
                                    + " - "
                                    + _conduit.callMethod(name, "getName")
                                            .stringValue()
                                    + "-" + _labels.getString(value),
                                    MVEventListener.EVENT_ERRORMESSAGE);
                        }
                    }
                    monitor.methodSucceeded(null, null, null, null);
                } catch (MethodException e)
                {
                    monitor.methodFailed(e);
                } catch (NoSuchElementException nse)
                {
                    // Results without the expected entries are ignored
                    monitor.methodSucceeded(null, null, null, null);
                }
                // Reset whatever the outcome, so a failed removeAll is not retried by the next
                // synchronize.
                _flagRemove = false;
            }
            if (_addMaps.size() > 0)
            {

                for (int i = 0; i < _addMaps.size(); i++)
                {
                    MapElem change = new MapElem();
                    change.addChild("setting", new StringElem(_settingString));
                    change.addChild("operation", new StringElem("add"));
                    change.addChild("value", (MapElem) _addMaps.elementAt(i));

                    try
                    {
                        monitor.incrementCalls();

                        Element results = _conduit.callMethod("settingManager",
                                "SetSetting", new ListElem().add(
                                        _conduit.callMethod("settingManager",
                                                "GetUniqueId")).add(restriction)
                                        .add(new ListElem().add(change)).add(
                                                NullElem.getInstance()));
                        Enumeration names = results.getChildNames();
                        while (names.hasMoreElements())
                        {
                            String name = (String) names.nextElement();
                            Element settingResults = results.getChild(name);
                            String state = settingResults.getChild("state")
                                    .stringValue();
                            String value;
                            // Unlike the removeAll path, a missing result entry gives an empty
                            // detail here, so the state is still reported instead of falling into
                            // the NoSuchElementException handler.
                            if (settingResults.getChild("results").hasChild(
                                    "mfp.destinations."
                                            + _functionString.toLowerCase()))
                            {
                                value = settingResults
                                        .getChild("results")
                                        .getChild(
                                                "mfp.destinations."
                                                        + _functionString
                                                                .toLowerCase())
                                        .stringValue();
                            } else
                            {
                                value = "";
                            }
                            if (state.equals("ERROR"))
                            {
                                eventOccurred(this, _labels
                                        .getString("ErrorApplyingSettingsChanges")
                                        + " - "
                                        + _conduit.callMethod(name, "getName")
                                                .stringValue()
                                        + ", " + _labels.getString(value),
                                        MVEventListener.EVENT_ERRORMESSAGE);
                            } else if (state.equals("WARNING"))
                            {
                                eventOccurred(this, _labels
                                        .getString("ErrorApplyingSettingsChanges")
                                        + " - "
                                        + _conduit.callMethod(name, "getName")
                                                .stringValue()
                                        + "-" + _labels.getString(value),
                                        MVEventListener.EVENT_ERRORMESSAGE);
                            }

                        }
                        monitor.methodSucceeded(null, null, null, null);

                    } catch (MethodException e)
                    {
                        monitor.methodFailed(e);
                    } catch (NoSuchElementException nse)
                    {
                        // Results without the expected entries are ignored
                        monitor.methodSucceeded(null, null, null, null);
                    }
                }
                _addMaps.clear();
            }
            // Edits are sent as "modify"; the returned results are not inspected, so only a
            // MethodException counts as a failure.
            if (_editMaps.size() > 0)
            {

                for (int i = 0; i < _editMaps.size(); i++)
                {
                    MapElem change = new MapElem();
                    change.addChild("setting", new StringElem(_settingString));
                    change.addChild("operation", new StringElem("modify"));
                    change
                            .addChild("value", (MapElem) _editMaps
                                    .elementAt(i));
                    try
                    {
                        monitor.incrementCalls();
                        _conduit.callMethod("settingManager", "SetSetting",
                                new ListElem().add(
                                        _conduit.callMethod("settingManager",
                                                "GetUniqueId")).add(restriction)
                                        .add(new ListElem().add(change)).add(
                                                NullElem.getInstance()));
                        monitor.methodSucceeded(null, null, null, null);
                    } catch (MethodException e)
                    {
                        monitor.methodFailed(e);
                    }
                }
                _editMaps.clear();
            }
            // Removals are sent last; as with edits, the returned results are not examined.
            if (_removeMaps.size() > 0)
            {
                for (int i = 0; i < _removeMaps.size(); i++)
                {
                    MapElem change = new MapElem();
                    change.addChild("setting", new StringElem(_settingString));
                    change.addChild("operation", new StringElem("remove"));
                    change.addChild("value", (MapElem) _removeMaps
                            .elementAt(i));

                    try
                    {
                        monitor.incrementCalls();
                        _conduit.callMethod("settingManager", "SetSetting",
                                new ListElem().add(
                                        _conduit.callMethod("settingManager",
                                                "GetUniqueId")).add(restriction)
                                        .add(new ListElem().add(change)).add(
                                                NullElem.getInstance()));
                        monitor.methodSucceeded(null, null, null, null);
                    } catch (MethodException e)
                    {
                        monitor.methodFailed(e);
                    }
                }
                _removeMaps.clear();

            }
        }
        // Closes the monitor's count after every call has been started; the panel is then marked
        // clean and refreshed, which empties the displayed rows.
        monitor.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        refresh();
    }

    /**
     * These should be some simple methods to make the setting components get
     * the current device settings and submit the users changes.
     */
    public void setTableData(Vector v)
    {
        // The vector is kept, not copied. _removeAllButton must exist, which needs "removeAll"
        // among the supported operations. populateTableRows only appends renderers, so calling
        // clearTableData first avoids showing rows twice.
        _current = v;
        _removeAllButton.setEnabled(!_current.isEmpty());

        populateTableRows();
    }

    /**
     * Clears the row tables and the table renderers.
     */
    public void clearTableData()
    {
        // Empties _rowHash, _shortcutHashTable and the renderers; _rowAdd and the pending change
        // vectors are not touched.
        Enumeration keys;
        keys = _rowHash.keys();
        while (keys.hasMoreElements())
            _rowHash.remove(keys.nextElement());
        Enumeration keys1;
        keys1 = _shortcutHashTable.keys();
        while (keys1.hasMoreElements())
            _shortcutHashTable.remove(keys1.nextElement());
        ((SortedTableModel) _table.getModel()).removeAllRenderers();
    }

    /**
     * These methods are needed by the panel itself so that when composite is
     * asked for states it has those indications.
     */
    public Vector getAddedData()
    {
        // Returns the live vector, so callers see later changes and their own changes reach the
        // next synchronize.
        return _addMaps;
    }

    public Vector getEditedData()
    {
        return _editMaps;
    }

    public Vector getDeletedData()
    {
        return _removeMaps;
    }

    /**
     * @return _existingMaps
     */
    public Vector getExistingData()
    {
        return _existingMaps;
    }

    /**
     * Only the last element of the vector is used, because each pass of the loop overwrites data;
     * with an empty vector data stays an empty map and nothing is copied.
     */
    private void setGroupData(Vector selectedGroups)
    {
        Element data = new MapElem();
        // The cast requires every element to be an Element.
        for(Iterator iter = selectedGroups.iterator(); iter.hasNext(); )
        {
            data = (Element)iter.next();
        }
        
        if(data != null && data.hasChild("groups"))
           groupDataElement.addChild("groups", data.getChild("groups"));
        
        if(data != null && data.hasChild("groupSearchBase"))
           groupDataElement.addChild("groupSearchBase", data.getChild("groupSearchBase"));
    }
    
    /**
     * Takes the values entered in the dialog and adds or edits the row.
     * Returns an error vector when the name already exists.
     */
    public Vector dialogAboutToClose(MVDialog dlg, String valueName)
    {

        // Returns ["ERROR", "DuplicateNameExists"] on a duplicate, [""] on success, and an empty
        // vector when the panel returns no data.
        Vector errors = null;

        // Each element is a two-item vector: a HashMap describing the field, holding "title", and
        // a HashMap holding the entered "value" Element.
        Vector value = ((SecurityTemplatePanel) _securityTemplateProxy)
                .getSettingData();
        
        // For the LDAP functions the group data comes from the SecurityMVDialog; if that fails the
        // trace is printed and the previous groupDataElement is kept.
        if (_functionString.equalsIgnoreCase("LDAPConfiguration")||_functionString.equalsIgnoreCase("LDAPGSSAPIConfiguration"))
        {
            try
            {
                groupDataElement = ((SecurityMVDialog)_dialog).getGroupData();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        
        // Fresh vectors on every call, so vectors already stored in _rowHash, _rowAdd or renderers
        // by earlier dialogs are not changed.
        _valueVector = new Vector(2, 1);
        _valueVector2 = new Vector(2, 1);
        errors = new Vector(2, 1);
        _mapValue = new MapElem();
        if (value != null)
        {
            if (value.size() > 0)
            {
                for (int i = 0; i < value.size(); i++)
                {
                    Vector temp = (Vector) value.elementAt(i);
                    HashMap setting = (HashMap) temp.elementAt(0);
                    HashMap valueOfShortCutField = (HashMap) temp.elementAt(1);
                    
                    String dispString = "", check = "";
                    String name = (String) setting.get("title");
                    Element eltData = (Element) valueOfShortCutField
                    .get("value");
                    // A ListElem value stores its first child and shows its second, for example
                    // ["1", "Enabled"] stores "1" and shows "Enabled"; any other element is both
                    // stored and shown as its string.
                    if (eltData instanceof ListElem)
                    {
                        dispString = eltData.getChild(0).stringValue();
                        check = eltData.getChild(1).stringValue();
                    } else
                    {
                        dispString = eltData.stringValue();
                        check = eltData.stringValue();
                    }
                    // dispString is the stored value, check is displayed in the table
                    
                    {
                        // A null stored value becomes "" in the change map, while _valueVector2
                        // keeps the null.
                        _mapValue.addChild(name, new StringElem(
                                dispString == null ? "" : dispString));
                        _valueVector.addElement(check);
                        _valueVector2.addElement(dispString);

                    } 
                    
                }
                
                // Group data is added both to the change map and as the last element of the stored
                // row, where getSelectedRow later finds it.
                if((_functionString.equalsIgnoreCase("LDAPConfiguration")||_functionString.equalsIgnoreCase("LDAPGSSAPIConfiguration")) && groupDataElement!=null && groupDataElement.getNumChildren() > 0)
                {
                    if(groupDataElement.hasChild("groups"))
                        _mapValue.add("groups", groupDataElement.getChild("groups"));
                    
                    if(groupDataElement.hasChild("groupSearchBase"))
                        _mapValue.add("groupSearchBase",groupDataElement.getChild("groupSearchBase"));
                    
                    _valueVector2.add(groupDataElement);
                    
                }
                
                // The duplicate check uses the first field, matched against rows read from the
                // device in _rowHash and against pending adds by their "name" or "accountName".
                if (_rowHash.containsKey(_valueVector2.elementAt(0))
                        || isPendingAdd(_valueVector2.elementAt(0)))
                {
                    // Duplicate entry already exists in the table
                    if (_operation != null)
                        if (_operation.equals("Add"))
                        {
                            errors.addElement("ERROR");
                            errors.addElement("DuplicateNameExists");
                        } else if (_operation.equals("Edit"))
                        // edited value is allowed to be previous value
                        {
                            // An edit may keep its own name: with selected row "alpha", saving
                            // "alpha" again calls edit, while renaming to an existing "beta"
                            // returns the duplicate error.
                            String nameCheck = (String) getSelectedRow()
                                    .elementAt(_primaryKey);
                            if (!((String) _valueVector2.elementAt(0))
                                    .equals(nameCheck))
                            {
                                errors.addElement("ERROR");
                                errors.addElement("DuplicateNameExists");
                            } else
                            {
                                edit();
                                // Need to fire settings changed event to notify
                                // composite panel of changed state
                                if (_compositeListeners.size() > 0)
                                    ((CompositeSettingsListener) _compositeListeners
                                            .elementAt(0)).settingsChanged();
                            }
                        }
                } else
                // Entry doesn't exist in Hashtable
                // proceed
                {
                    errors.addElement("");
                    if (_operation != null)
                        if (_operation.equals("Add"))
                        // add MapElems into _addMaps and it's renderer
                        {
                            // The new row is queued, shown through a renderer of its display
                            // values, and stored in _rowAdd under its primary key so a later mouse
                            // press can select it.
                            _addMaps.addElement(_mapValue);
                            RowRenderer rr = new RowRenderer(_valueVector);
                            ((SortedTableModel) _table.getModel())
                                    .addRenderer(rr);
                            _rowAdd.put(_valueVector2.elementAt(_primaryKey),
                                    _valueVector2);
                            // A row now exists, so Remove All becomes usable even when the device
                            // had no rows.
                            _removeAllButton.setEnabled(true);
                        } else if (_operation.equals("Edit"))
                        // Edit the value rendered in table and value stored in
                        // _editMaps
                        {
                            edit();
                        }
                    // Need to fire settings changed event to notify composite
                    // panel of changed state
                    if (_compositeListeners.size() > 0)
                        ((CompositeSettingsListener) _compositeListeners
                                .elementAt(0)).settingsChanged();
                }
            }

        }
                
        // Fired on every call, including the one that returns the duplicate error.
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        return errors;
    }

    public void dialogClosing(MVDialog dialog, String valueName)
    {
    }

    public void dialogOpening(MVDialog dialog)
    {
    }

    public void addCompositeSettingsListener(CompositeSettingsListener listener)
    {
        // Listeners are kept in order, but change notices in this class go only to the first one
        // registered.
        _compositeListeners.addElement(listener);
    }

    public void removeCompositeSettingsListener(
            CompositeSettingsListener listener)
    {
        _compositeListeners.removeElement(listener);
    }

    /**
     * @see com.dranotia.clientui.MVPanel#shutDown()
     */
    public void shutDown()
    {
        // Unregisters both events this panel registered for on the proxy and removes the dialog
        // listener before the base class shuts down.
        if (_securityTemplateProxy != null)
        {
            _securityTemplateProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
            _securityTemplateProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);

        }
        if (_dialog != null)
            _dialog.removeMVDialogListener(_hashListener);
        super.shutDown();
    }

    /**
     * Handler for add button
     */
    private void onAdd()
    {
        // Recorded first so dialogAboutToClose knows the dialog input is a new row.
        _operation = "Add";
        // Pass _fields vector and operation title and function to
        // SecurityTemplatePanel
        Hashtable ht = new Hashtable(5);
        ht.put("operation", "Add");
        ht.put("fields", _fields);
        ht.put("title", _labels.getString(_functionString));
        // The panel receives the field descriptions, a localized title, the function name and the
        // primary key index to build its input fields.
        ht.put("function", _functionString);

        // Store the primary key
        ht.put("primaryKey", new Integer(_primaryKey));

        _securityTemplateProxy = _conduit.requestVisualProxy(
                "clientui.device.settings.SecurityTemplatePanel", ht);
        _securityTemplateProxy
                .registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _securityTemplateProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        // The LDAP configuration functions use a SecurityMVDialog of type 0 with no extra data;
        // every other function uses a plain OK/Cancel dialog.
        if(!(_functionString.equalsIgnoreCase("LDAPConfiguration") || _functionString.equalsIgnoreCase("LDAPGSSAPIConfiguration")))
            _dialog = new MVDialog(this, _conduit, _securityTemplateProxy, MVDialog.TYPE_OKCANCEL, false, null, null);
        else
            _dialog = new SecurityMVDialog(this, _conduit, _securityTemplateProxy, 0, false, null, null);
        
        // The same table is kept in _hashListener so shutDown can remove exactly this listener.
        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");
        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();
    }

    /**
     * Handler for edit button
     */
    private void onEdit()
    {
        // Needs a row to have been pressed; getSelectedRow fails if no row was selected.
        _operation = "Edit";
        Hashtable ht = new Hashtable(6);

        // Pass _fields vector,operation,title, selectedValue and function to
        // SecurityTemplatePanel
        ht.put("operation", "Edit");
        ht.put("fields", _fields);
        ht.put("title", _labels.getString(_functionString));
        ht.put("function", _functionString);

        // Store the primary key
        ht.put("primaryKey", new Integer(_primaryKey));
        // Calling getSelectedRow here also reloads groupDataElement from the selected row, which
        // happens before that value is passed as "groupData" below.
        ht.put("selectedValue", getSelectedRow());

        _securityTemplateProxy = _conduit.requestVisualProxy(
                "clientui.device.settings.SecurityTemplatePanel", ht);
        _securityTemplateProxy
                .registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _securityTemplateProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

        
        if(!(_functionString.equalsIgnoreCase("LDAPConfiguration") || _functionString.equalsIgnoreCase("LDAPGSSAPIConfiguration")))
            _dialog = new MVDialog(this, _conduit, _securityTemplateProxy, MVDialog.TYPE_OKCANCEL, false, null, null);
        else
        {
            Hashtable data = new Hashtable();
            data.put("operation", "Edit");
            
            if(groupDataElement!=null)
                data.put("groupData",groupDataElement);
            
            _dialog = new SecurityMVDialog(this, _conduit, _securityTemplateProxy, 0, false, data, null);
        }
        _hashListener = new Hashtable(2);
        _hashListener.put("Object", this);
        _hashListener.put("param", "");
        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();
    }

    /**
     * Handler for remove button Adds the record to vector _removeMaps and
     * removes it from _existingMaps Removes existing RowRenderer
     */
    private void onRemove()
    {
        // Acts only with a selected row and a Yes answer; No, Cancel or closing the confirm dialog
        // leaves everything unchanged.
        if ((_selectedRowIndex > -1)
                && (JOptionPane.showConfirmDialog(this, _labels
                        .getString("DoYouWantToRemoveTheChosenDestinationSettings")
                        + "?", _labels.getString("RemoveDestinationSettings"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION))
        {

            Vector v = getSelectedRow();
            // add selected record to the _removedMaps vector
            MapElem returnMap = new MapElem();
            // Builds a title-to-value map from the stored row, pairing position i with _fields
            // entry i; NonterminalElem entries such as appended group data are skipped and nulls
            // become "".
            for (int i = 0; v != null && i < v.size(); i++)
                if (!(v.elementAt(i) instanceof NonterminalElem))
                {

                    String value = (String) v.elementAt(i);
                    returnMap.addChild(((MapElem) _fields
                            .elementAt(i)).getChild("title").stringValue(),
                            new StringElem(value == null ? "" : value));

                }
            _removeMaps.addElement(returnMap);

            // use the selectedRow value to remove
            RowRenderer rr = (RowRenderer) ((SortedTableModel) _table.getModel())
                    .getRenderer(_selectedRowIndex);
            ((SortedTableModel) _table.getModel()).removeRenderer(rr);
            // remove the value from the respective vector so that it is not
            // added or removed again.

            String remValue = (String) rr.getValue(0);
            // _rowHash is keyed by the primary key column, so the stored row's value at that index
            // removes its entry.
            _rowHash.remove(v.elementAt(_primaryKey));

            for (int i = 0; i < _existingMaps.size(); i++)
            {
                MapElem val = (MapElem) _existingMaps.elementAt(i);
                if (val.hasChild("name"))
                {
                    if (((StringElem) val.getChild("name")).stringValue()
                            .equals(remValue))
                        _existingMaps.removeElementAt(i);
                } else if (val.hasChild("accountName"))
                {
                    if (((StringElem) val.getChild("accountName"))
                            .stringValue().equals(remValue))
                        _existingMaps.removeElementAt(i);
                }
            }
            for (int i = 0; i < _addMaps.size(); i++)
            {
                MapElem val = (MapElem) _addMaps.elementAt(i);
                if (val.hasChild("name"))
                {
                    if (((StringElem) val.getChild("name")).stringValue()
                            .equals(remValue))
                        _addMaps.removeElementAt(i);
                } else if (val.hasChild("accountName"))
                {
                    if (((StringElem) val.getChild("accountName"))
                            .stringValue().equals(remValue))
                        _addMaps.removeElementAt(i);
                }
            }
            for (int i = 0; i < _editMaps.size(); i++)
            {
                MapElem val = (MapElem) _editMaps.elementAt(i);
                if (val.hasChild("name"))
                {
                    if (((StringElem) val.getChild("name")).stringValue()
                            .equals(remValue))
                        _editMaps.removeElementAt(i);
                } else if (val.hasChild("accountName"))
                {
                    if (((StringElem) val.getChild("accountName"))
                            .stringValue().equals(remValue))
                        _editMaps.removeElementAt(i);
                }
            }

            // The selection is gone, so Edit and Remove are disabled; Remove All is disabled once
            // no rows remain.
            setState(false);
            if (((SortedTableModel) _table.getModel()).getRowCount() < 1)
                _removeAllButton.setEnabled(false);

            // Need to fire settings changed event to notify composite panel of
            // changed state
            if (_compositeListeners.size() > 0)
                ((CompositeSettingsListener) _compositeListeners.elementAt(0))
                        .settingsChanged();
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        }
    }

    /**
     * Handler for _removeAllButton Clears the _existingMaps, _addMaps,
     * _editMaps and renderer.
     */
    private void onRemoveAll()
    {
        // Only a Yes answer clears the rows; No or Cancel leaves the table and pending changes as
        // they are.
        if (JOptionPane.showConfirmDialog(this, _labels
                .getString("DoYouWantToRemoveAllTheChosenDestinationSettings")
                + " ?", _labels.getString("RemoveAllDestinationSettings"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
        {
            {
                Enumeration keys;
                keys = _rowHash.keys();
                while (keys.hasMoreElements())
                    _rowHash.remove(keys.nextElement());
                Enumeration keys1;
                keys1 = _shortcutHashTable.keys();
                while (keys1.hasMoreElements())
                    _shortcutHashTable.remove(keys1.nextElement());
                // Marks that synchronize must send one removeAll; pending adds and edits are
                // discarded below, while _removeMaps and _rowAdd are not cleared.
                _flagRemove = true;
                ((SortedTableModel) _table.getModel()).removeAllRenderers();
                _existingMaps.removeAllElements();
                _addMaps.removeAllElements();
                _editMaps.removeAllElements();
                _removeAllButton.setEnabled(false);
                if (_removeButton != null)
                    _removeButton.setEnabled(false);
                if (_editButton != null)
                    _editButton.setEnabled(false);
                // Need to fire settings changed event to notify composite panel
                // of
                // changed state
                if (_compositeListeners.size() > 0)
                    ((CompositeSettingsListener) _compositeListeners
                            .elementAt(0)).settingsChanged();
                eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
            }
        }
    }
    
    /**
     * Any operation other than "edit", compared without case, opens the group setup dialog empty;
     * "edit" passes the current groupData. The modal, fixed-size 450 by 500 dialog blocks in
     * setVisible until closed.
     */
    public void configureGroups(String operation, JDialog parent, Element groupData)
    {
        if(!operation.equalsIgnoreCase("edit"))
        {
           SetupGroupsForLDAPSettingsPolicy npld = new SetupGroupsForLDAPSettingsPolicy(null, parent, _conduit, this, new Dimension(450, 500));
           npld.setModal(true);
           npld.setResizable(false);
           npld.setVisible(true);
        }
        else
        {
            SetupGroupsForLDAPSettingsPolicy npl = new SetupGroupsForLDAPSettingsPolicy(null, parent, _conduit, this, new Dimension(450, 500), groupData);
            npl.setModal(true);
            npl.setResizable(false);
            npl.setVisible(true);
        }
    }

    /**
     * Sets buttons state.
     */

    private void setState(boolean state)
    {
        // Buttons exist only for supported operations, so each one is null-checked.
        if (_editButton != null)
            _editButton.setEnabled(state);
        if (_removeButton != null)
            _removeButton.setEnabled(state);
    }

    /**
     * True when a pending add has a "name" or "accountName" equal to the key; a key that is not a
     * String never matches.
     */
    private boolean isPendingAdd(Object key)
    {
        for (int i = 0; i < _addMaps.size(); i++)
        {
            MapElem val = (MapElem) _addMaps.elementAt(i);
            if ((val.hasChild("name") && val.getChild("name").stringValue()
                    .equals(key))
                    || (val.hasChild("accountName") && val.getChild(
                            "accountName").stringValue().equals(key)))
                return true;
        }
        return false;
    }

    private void setSelectedRow(Vector selected)
    {
        _selectedRow = selected;
    }

    private Vector getSelectedRow()
    {
        // Besides returning the row, reloads groupDataElement when the row ends with group data;
        // it requires a non-empty selected row.
        if(_selectedRow.lastElement() instanceof Element)
            groupDataElement = (Element)_selectedRow.lastElement();
        
        return _selectedRow;
    }

    /**
     * Returns the string of devices that the given setting is applicable to.
     * 
     * @param targetDevices
     * @param settingName
     * @return String
     */
    private String getTarget(String targetDevices, String settingName)
    {
        // For each device in the ";" list, the device itself is kept when its type is
        // "SNMPPrinter" or when the setting name starts with its type or with "Device".
        String list = "";

        StringTokenizer st = new StringTokenizer(targetDevices, ";");
        while (st.hasMoreTokens())
        {
            String device = st.nextToken();
            String deviceType = (String) _deviceTypes.get(device);

            // If the setting is defined for the device, then add it
            if (deviceType.equals("SNMPPrinter")
                    || settingName.startsWith(deviceType)
                    || settingName.startsWith("Device"))
            {
                // Ids are joined with ";" and no leading separator: "d1" then "p1" gives "d1;p1".
                list += ((list.length() > 0) ? ";" : "") + device;
            }
            // Check the attached printers
            else
            {
                // Otherwise its attached devices are checked, keeping each one whose type prefixes
                // the setting name; the device must then have an entry in _connectedDevices.
                LinkedList deviceList = (LinkedList) _connectedDevices
                        .get(device);
                Iterator it = deviceList.iterator();
                while (it.hasNext())
                {
                    String attachedDevice = (String) it.next();
                    if (settingName.startsWith((String) _deviceTypes
                            .get(attachedDevice)))
                        list += ((list.length() > 0) ? ";" : "")
                                + attachedDevice;
                }
            }
        }

        return list;
    }

    /**
     * Requests the setting info for the parameters from the core, grouped by
     * target devices.
     * 
     * @return the last result returned by the core
     */
    private Element manageInfo()
    {
        // Returns only the result of the last successful GetSettingInfo call, or null when none
        // succeeded or no device matched.
        Element results = null;

        // Organize the parameters by common targets
        HashMap valueToTargetMap = new HashMap(_params.size(), 2.0f);
        HashMap resultToValueMap = new HashMap(_params.size());
        Iterator it = _params.iterator();
        while (it.hasNext())
        {
            // The text after the first dot is the setting name; "securityTemplate" has no dot, so
            // indexOf gives -1 and the whole string is kept, which also becomes _functionString.
            String param = (String) it.next();

            // Extract the setting name
            String settingName = param.substring(param.indexOf('.') + 1);
            // Both fields are overwritten per parameter, so after the loop they describe the last
            // one in _params.
            _settingString = settingName;
            _functionString = settingName.substring(settingName
                    .lastIndexOf(".") + 1);

            // Find which devices this setting applies to
            StringTokenizer st = new StringTokenizer(getTarget(_target, param),
                    ";");
            while (st.hasMoreTokens())
            {
                String currentDevice = st.nextToken();
                if (!valueToTargetMap.containsKey(currentDevice))
                    valueToTargetMap.put(currentDevice, new ListElem());

                // Collects, per device, the names of every setting that applies to it, so each
                // device needs only one query.
                ListElem l = (ListElem) valueToTargetMap.get(currentDevice);
                l.add(settingName);
                // Records device id plus setting name against the device id, a newline and the
                // full parameter.
                resultToValueMap.put(currentDevice + settingName, currentDevice
                        + "\n" + param);
            }
        }

        if (valueToTargetMap.size() > 0)
        {
            HashMap fullResults = new HashMap(_params.size());

            MapElem restriction = new MapElem();
            restriction.addChild("typeName", new StringElem("deviceIdList"));
            it = valueToTargetMap.keySet().iterator();
            // Iterate through each device group
            while (it.hasNext())
            {
                String deviceList = (String) it.next();

                ListElem targetList = new ListElem();
                // Keys come from non-empty tokens, so nextToken finds at least one id; the first
                // id also gives the settingType.
                StringTokenizer st = new StringTokenizer(deviceList, ";");
                String currentDevice = st.nextToken();
                targetList.add(currentDevice);
                while (st.hasMoreTokens())
                    targetList.add(st.nextToken());
                restriction.addChild("typeData", targetList);
                restriction.addChild("settingType", new StringElem(
                        (String) _deviceTypes.get(currentDevice)));

                try
                {
                    // A MethodException for one device is ignored and the loop moves on to the
                    // next device.
                    results = _conduit.callMethod("settingManager",
                            "GetSettingInfo", new ListElem().add(restriction)
                                    .add(valueToTargetMap.get(deviceList)));

                    Enumeration e = results.getChildNames();
                    while (e.hasMoreElements())
                    {
                        String settingName = (String) e.nextElement();
                        fullResults.put(resultToValueMap.get(deviceList
                                + settingName), results.getChild(settingName));
                    }

                } catch (MethodException e)
                {
                }
            }

        }
        return results;
    }

    /**
     * Reads the fields, current rows and supported operations from the
     * setting info, then builds and fills the table.
     */
    private void createTableInfo(Element list)
    {
        MapElem v = (MapElem) list;

        _fields = new Vector(2, 1);
        // A map with a non-blank name is itself the setting info; otherwise its first child is
        // used.
        if (v.getName().trim().length() > 0)
            _resultMap = (MapElem) list;
        else
            _resultMap = (MapElem) v.iterator(true).next();
        if (_resultMap.hasChild("current"))
        {
            ListElem list2 = (ListElem) _resultMap.getChild("current");
            // Rows read from "current" replace any earlier contents of _current rather than being
            // appended.
            if (_current.size() > 0)
            {
                _current.removeAllElements();
            }
            ElementIterator iterator = list2.iterator(true);

            while (iterator.hasNext())
            {

                _current.addElement(iterator.next());
            }
        }
        MapElem v2 = (MapElem) _resultMap.getChild("variableInformation");

        ListElem elem = (ListElem) v2.getChild("fields");
        ElementIterator iterator = elem.iterator(true);

        while (iterator.hasNext())
        {
            _fields.addElement(iterator.next());
        }
        // The primary key is the index of the column that identifies a row.
        IntegerElem primaryKey = (IntegerElem) v2.getChild("primaryKey");
        _primaryKey = primaryKey.intValue();
        ListElem elem2 = (ListElem) v2.getChild("supportedOperations");

        iterator = elem2.iterator();

        // Each supported operation is a StringElem such as "add", "modify", "remove" or
        // "removeAll"; createTable creates a button only for these.
        while (iterator.hasNext())
        {
            _supportedOperations.addElement(iterator.next());
        }
        // Column titles from the field descriptions
        _tableColumns = new String[_fields.size()];
        for (int i = 0; i < _fields.size(); i++)
        {
            MapElem columns = (MapElem) _fields.elementAt(i);
            _tableColumns[i] = columns.getChild("title").stringValue();
        }
        // Fill in the rows
        if (!_refreshFlag)
            createTable();

        populateTableRows();
    }

    /**
     * Builds the table, the title label and the buttons for the supported
     * operations.
     */
    private void createTable()
    {
        setLayout(new BorderLayout(0, 5));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        _table = new SortedTable();
        _table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

        // renderer that shows components as they are and follows the table's
        // enabled state
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column)
            {
                Component cell;
                if (value instanceof Component)
                    cell = (Component) value;
                else
                    cell = super.getTableCellRendererComponent(table, value,
                            isSelected, false, row, column);
                cell.setEnabled(table.isEnabled());
                return cell;
            }
        };
        // set the listener for the mouse on table
        _table.addMouseListener(new MouseAdapter()
        {
            /**
             * Handler method for mouse press events; enables the buttons and
             * stores the selected row
             * 
             * @param e
             */
            public void mousePressed(MouseEvent e)
            {
                // A press sets the selection used by Edit and Remove: the primary key column's
                // shown value is looked up first among device rows in _rowHash, then among rows
                // added in the dialog in _rowAdd.
                _selectedRowIndex = _table.getSelectedRow();

                if (_selectedRowIndex > -1)
                {
                    setState(true);
                    String defaultString = ((String) _table.getValueAt(
                            _selectedRowIndex, _primaryKey));

                    Vector selected = (Vector) _rowHash.get(defaultString);
                    if (selected != null)
                        setSelectedRow(selected);
                    else
                    {

                        selected = (Vector) _rowAdd.get(defaultString);
                        setSelectedRow(selected);
                    }
                }
            }
        });

        for (int i = 0; i < _tableColumns.length; i++)
        {
            TableColumn column = new TableColumn(i);
            String columnName = _tableColumns[i];
            // The field title is used as the label key for each column header.
            column.setHeaderValue(_labels.getString(columnName));
            column.setCellRenderer(renderer);
            _table.addColumn(column);
        }
        // create the scrollpane
        final InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        scrollPane.getViewport().setBackground(Color.white);
        // set the title for the list label
        final JLabel label = new JLabel(_labels.getString(_functionString)
                + " :");
        label.setFont(FontFactory.getInstance().deriveFont(label.getFont(),
                Font.BOLD));

        final JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,
                0));
        titlePanel.setBorder(BorderFactory.createEmptyBorder());
        titlePanel.setOpaque(false);
        titlePanel.add(label);
        // add all the controls
        final JPanel buttonPanel = new JPanel(
                new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttonPanel.setBackground(Color.white);

        // Only operations the setting supports get a button, so any button may stay null.
        for (int i = 0; i < _supportedOperations.size(); i++)
        {
            if ((((StringElem) _supportedOperations.elementAt(i))
                    .stringValue()).equals("add"))
            {
                _addButton = new MVPButton("Add...");
                buttonPanel.add(_addButton);
                /* add button listener */
                _addButton.addActionListener(new ActionListener()
                {
                    /**
                     * execute event handler for when the add button is pressed
                     */
                    public void actionPerformed(ActionEvent e)
                    {
                        onAdd();
                    }

                });

            } else if ((((StringElem) _supportedOperations.elementAt(i))
                    .stringValue()).equals("modify"))
            {
                _editButton = new MVPButton("Edit...");
                buttonPanel.add(_editButton);
                /* add button listener */
                _editButton.addActionListener(new ActionListener()
                {
                    /**
                     * execute event handler for when the edit button is pressed
                     */
                    public void actionPerformed(ActionEvent e)
                    {
                        onEdit();
                    }

                });
                // Edit and Remove start disabled and are enabled by a press on a row.
                _editButton.setEnabled(false);

            } else if ((((StringElem) _supportedOperations.elementAt(i))
                    .stringValue()).equals("remove"))
            {
                _removeButton = new MVPButton("Remove");
                buttonPanel.add(_removeButton);
                /* add button listener */
                _removeButton.addActionListener(new ActionListener()
                {
                    /**
                     * execute event handler for when the remove button is
                     * pressed
                     */
                    public void actionPerformed(ActionEvent e)
                    {
                        onRemove();
                    }

                });
                _removeButton.setEnabled(false);

            } else if ((((StringElem) _supportedOperations.elementAt(i))
                    .stringValue()).equals("removeAll"))
            {
                _removeAllButton = new MVPButton("RemoveAll");
                buttonPanel.add(_removeAllButton);

                // Remove All starts disabled when the device reported no rows.
                if (_current.size() <= 0)
                    _removeAllButton.setEnabled(false);

                /* add button listener */
                _removeAllButton.addActionListener(new ActionListener()
                {
                    /**
                     * execute event handler for when the removeAll button is
                     * pressed
                     */
                    public void actionPerformed(ActionEvent e)
                    {
                        onRemoveAll();
                    }

                });
            }

        }

        // The three parts are added later on the Swing event thread, so they are not yet part of
        // the panel when createTable returns.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                add(titlePanel, BorderLayout.NORTH);
                add(scrollPane, BorderLayout.CENTER);
                add(buttonPanel, BorderLayout.SOUTH);
            }
        });

    }

    /**
     * Populate the table
     */
    private void populateTableRows()
    {
        try
        {

            Vector returnVec;
            Vector value;
            
            // Starts a new vector, so _existingMaps describes only the rows being loaded now.
            _existingMaps = new Vector();
            
            for (int i = 0; i < _current.size(); i++)
            {
                returnVec = arrangeTableData((Element) _current.elementAt(i));
                value = new Vector();

                Vector valueVec2 = new Vector();

                for (int j = 0; j < returnVec.size(); j++)
                {
                    // A two-item vector from arrangeTableData splits into the stored value and the
                    // shown text: an option column with "1.value" "1" and "1.text" "On" stores "1"
                    // and shows "On"; an empty vector adds to neither.
                    if (returnVec.elementAt(j) instanceof Vector)
                    {
                        Vector returnVec2 = (Vector) returnVec.elementAt(j);
                        if (returnVec2.size() > 0)
                        {
                            valueVec2.addElement(returnVec2.elementAt(0)
                                    .toString());
                            value.addElement(returnVec2.elementAt(1)
                                    .toString());
                        }
                    } else
                    {
                        valueVec2.addElement(returnVec.elementAt(j));
                        value.addElement(returnVec.elementAt(j));
                    }
                }
                
                // The group data arrangeTableData just built for this row is appended as its last
                // stored element.
                if (_functionString.equalsIgnoreCase("LDAPConfiguration")||_functionString.equalsIgnoreCase("LDAPGSSAPIConfiguration"))
                {
                    valueVec2.add(groupDataElement);
                }
               
                // Stored rows are keyed by the primary key column; a second row with the same key
                // replaces the first in _rowHash, while both still get renderers.
                _rowHash.put(valueVec2.elementAt(_primaryKey), valueVec2);

                // Rebuilt from every stored row so far; a row with fewer than two elements throws,
                // and the catch below then stops loading the remaining rows.
                Enumeration keys;
                keys = _rowHash.elements();
                int h = 0;
                while (keys.hasMoreElements())
                {
                    Vector valueOfShortCutField = (Vector) keys.nextElement();
                    _shortcutHashTable.put("" + valueOfShortCutField.elementAt(1),
                            "" + valueOfShortCutField.elementAt(1));
                    h++;
                    
                }
                
                // arrangeTableData assigns a new map before returning, so this block runs for
                // every loaded row.
                if (_mapExisting != null)
                {
                    // The row entry is removed from _addMaps and _editMaps
                    // and added to _existingMaps

                    for (int k = 0; k < _addMaps.size(); k++)
                    {
                        // Pending adds whose "name" or "accountName" equals the row's first stored
                        // value are dropped because the device now reports that row.
                        MapElem value2 = (MapElem) _addMaps.elementAt(k);
                        if (value2.hasChild("name"))
                        {
                            if (((StringElem) value2.getChild("name"))
                                    .stringValue().equals(valueVec2.elementAt(0)))
                                _addMaps.removeElementAt(k);
                        } else if (value2.hasChild("accountName"))
                        {
                            if (((StringElem) value2.getChild("accountName"))
                                    .stringValue().equals(valueVec2.elementAt(0)))
                                _addMaps.removeElementAt(k);
                        }
                    }
                    for (int k = 0; k < _editMaps.size(); k++)
                    {
                        MapElem value2 = (MapElem) _editMaps.elementAt(k);
                        if (value2.hasChild("name"))
                        {
                            if (((StringElem) value2.getChild("name"))
                                    .stringValue().equals(valueVec2.elementAt(0)))
                                _editMaps.removeElementAt(k);
                        } else if (value2.hasChild("accountName"))
                        {
                            if (((StringElem) value2.getChild("accountName"))
                                    .stringValue().equals(valueVec2.elementAt(0)))
                                _editMaps.removeElementAt(k);
                        }
                    }
                    // The row's title-to-value map joins the rows known to exist on the device.
                    _existingMaps.addElement(_mapExisting);

                }
                // The renderer holds the shown values, so option columns display their text rather
                // than the stored value.
                RowRenderer rr = new RowRenderer(value);
                ((SortedTableModel) _table.getModel()).addRenderer(rr);

            }
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @param returnMapElem
     * @return the column values of the row
     */
    private Vector arrangeTableData(Element returnMapElem)
    {
        Vector value = new Vector(2, 1);
        _mapExisting = new MapElem();
             
        // Group data is rebuilt for each row: "groups" and "groupSearchBase" are copied, and a
        // "selectedGroups" string or list replaces the whole element.
        groupDataElement = new MapElem();
        
        if(returnMapElem.hasChild("groups"))
           groupDataElement.addChild("groups",returnMapElem.getChild("groups"));
        
        if(returnMapElem.hasChild("groupSearchBase"))
           groupDataElement.addChild("groupSearchBase",returnMapElem.getChild("groupSearchBase"));
        
        // selectedGroups may come as a StringElem or a ListElem
        if(returnMapElem.hasChild("selectedGroups"))
        {
            if(returnMapElem.getChild("selectedGroups") instanceof StringElem)
                groupDataElement = (StringElem)returnMapElem.getChild("selectedGroups");
            else
              if(returnMapElem.getChild("selectedGroups") instanceof ListElem)
                groupDataElement = (ListElem)returnMapElem.getChild("selectedGroups");
        }
        // Needs the table built; column i is matched with _tableColumns[i] and _fields entry i.
        for (int i = 0; i < _table.getColumnCount(); i++)
        {
              
            Object columnVec = null;
            String mapEntry = "";

            // A column missing from the row gives a null column value and "" in _mapExisting.
            if (((MapElem) returnMapElem).hasChild(_tableColumns[i].toString()))
            {
                mapEntry = ((MapElem) returnMapElem)
                        .getChild(_tableColumns[i].toString()).stringValue();
                columnVec = (Object) mapEntry;
            }

            MapElem fieldValue = (MapElem) _fields.elementAt(i);
            String title = fieldValue.getChild("title").stringValue();
            // Holds whenever _fields and _tableColumns come from the same createTableInfo call.
            if (title.equals(_tableColumns[i].toString()))
            {
                // Fields with "0.text" are option lists stored as "n.value" and "n.text" pairs
                // numbered from 0.
                if (((MapElem) _fields.elementAt(i)).hasChild("0.text"))
                {
                    // Without "current", the row's value, string or integer as text, is matched
                    // against each "n.value"; the first match turns the column into [value, text],
                    // and with no match the plain string stays.
                    if (!_resultMap.hasChild("current"))
                    {
                        String nameFound = ((StringElem) ((MapElem) _fields
                                .elementAt(i)).getChild("title"))
                                .stringValue();
                        Element v2 = null;
                        String matchStr = null;
                        if (((MapElem) returnMapElem).hasChild(nameFound))
                        {
                            v2 = ((MapElem) returnMapElem).getChild(nameFound);
                        }

                        if (v2 instanceof StringElem)
                        {
                            matchStr = ((StringElem) v2).stringValue();
                        } else if (v2 instanceof IntegerElem)
                        {
                            matchStr = new String(((IntegerElem) v2)
                                    .stringValue());
                        }

                        int a = 0;
                        while (((MapElem) _fields.elementAt(i)).hasChild(a
                                + ".text"))
                        {
                            if (matchStr != null)
                            {
                                if (matchStr.equals(((MapElem) _fields
                                        .elementAt(i)).getChild(a + ".value")
                                        .stringValue()))
                                {
                                    Vector vect = new Vector(2);
                                    mapEntry = ((MapElem) _fields.elementAt(i))
                                            .getChild(a + ".value")
                                            .stringValue();
                                    vect.addElement(mapEntry);
                                    vect.addElement(((MapElem) _fields
                                            .elementAt(i)).getChild(a + ".text")
                                            .stringValue());
                                    columnVec = (Object) vect;
                                    break;
                                }
                            }
                            a++;

                        }
                    } else
                    {
                        // With "current", the row's value is used directly as the option number: a
                        // value of "2" reads "2.value" and "2.text".
                        Vector vect = new Vector(2);
                        vect.addElement(((MapElem) _fields.elementAt(i))
                                .getChild(columnVec + ".value").stringValue());
                        vect.addElement(((MapElem) _fields.elementAt(i))
                                .getChild(columnVec + ".text").stringValue());
                        columnVec = (Object) vect;
                    }
                }

                // _mapExisting records the stored value, not the shown text, for each column.
                _mapExisting.addChild(title, new StringElem(mapEntry));

            }
            value.addElement(columnVec);
        }
        return value;

    }

    /**
     * Recursive function that builds the full name of settings and their
     * associated ListElem and inserts them into the hash map
     * 
     * @param prefix
     * @param el
     * @param settingMap
     */
    private void extractSettings(String prefix, Element el, HashMap settingMap)
    {
        // Walks the element tree depth-first and stores each node that has "variableInformation"
        // under its dotted path; children Device, Security, LDAP with prefix "" give the key
        // "Device.Security.LDAP".
        Enumeration e = el.getChildNames();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            Element subEl = el.getChild(name);
            if (subEl.hasChild("variableInformation"))
                settingMap.put((prefix.length() > 0) ? (prefix + "." + name)
                        : name, subEl);
            else
                extractSettings((prefix.length() > 0) ? (prefix + "." + name)
                        : name, subEl, settingMap);
        }
    }

    /**
     * Inner class to handle each render of a row in the table.
     */
    private class RowRenderer implements SortedTableRenderer
    {
        /**
         * Shown values for one row, indexed by column.
         */
        private Vector _rowData;

        /**
         * Construct an instance with the given row values
         * 
         * @param rowData
         */
        RowRenderer(Vector rowData)
        {
            _rowData = rowData;
        }

        /**
         * implemented method; the rows are not editable
         * 
         * @param column
         * @param object
         */
        public void setValue(int column, Object object)
        {

        }

        /**
         * implemented method
         * 
         * @param column
         * @return the class of the column value
         */
        public Class getColumnClass(int column)
        {

            // Null and string values are treated as labels; any other value reports its own class,
            // such as a Component passed through by the cell renderer.
            if (getValue(column) == null)
                return JLabel.class;
            else if (getValue(column) instanceof String)
                return JLabel.class;
            else
                return getValue(column).getClass();
        }

        /**
         * implemented method; password and pin columns are masked
         * 
         * @param column
         * @return the value shown in the column
         */
        public Object getValue(int column)
        {
            Object value = null;
            try
            {
                // Columns whose title starts with "mfpPassword", "pin" or "password" are masked.
                if (_tableColumns[column].startsWith("mfpPassword")
                        || (_tableColumns[column].startsWith("pin"))
                        || (_tableColumns[column].startsWith("pin2"))
                        || (_tableColumns[column].startsWith("password"))
                        || (_tableColumns[column].startsWith("password2")))
                {
                    String starValue = "";
                    // Any non-empty value shows as exactly five stars, so "secret12" shows
                    // "*****"; an empty value shows "".
                    int val = _rowData.elementAt(column).toString().length();
                    if (val > 0)
                    {
                        for (int a = 0; a < 5; a++)
                            starValue += "*";
                        value = (Object) starValue;
                    } else
                    {
                        value = (Object) starValue;
                    }
                } else
                    value = _rowData.elementAt(column);

            } catch (NullPointerException e)
            {
                // A null value in a masked column or a column past the end of the row shows as "".
                value = "";
            } catch (ArrayIndexOutOfBoundsException a)
            {
                value = "";
            } catch (MissingResourceException e)
            {
                value = _rowData.elementAt(column);
            } catch (Exception e)
            {
                value = "";
            }
            return value;
        }

        /**
         * implemented method
         * 
         * @param column
         * @return false
         */
        public boolean isEditable(int column)
        {
            // Rows change only through the dialogs, never by editing cells.
            return false;
        }
    }

    /**
     * For edit button we have to edit the value rendered in table and store the
     * edited value in _editMaps -Also, removes the MapElem which is uniquely
     * detected from the _existingMaps
     */
    private void edit()
    {
        // The selected row's first stored value is the old name; it finds the device row or
        // pending add to replace.
        String compareString = (String) getSelectedRow().elementAt(0);
        String replaceString = "";
        // remove record from hash table
        Enumeration editKeys;
        editKeys = _rowHash.keys();

        while (editKeys.hasMoreElements())
        {
            // nextElement is called once per pass, so each key is tested once.
            if (compareString.equals(editKeys.nextElement()))
            {
                // "modifyName" tells the device which existing row the modify replaces;
                // replaceString keeps the new name.
                _mapValue.addChild("modifyName", new StringElem(compareString));
                if (_mapValue.hasChild("name"))
                    replaceString = _mapValue.getChild("name").stringValue();
                else if (_mapValue.hasChild("accountName"))
                    replaceString = _mapValue.getChild("accountName")
                            .stringValue();
                _editMaps.addElement(_mapValue);
                _rowHash.remove(compareString);
                // update _rowHash
                _rowHash.put(_valueVector2.elementAt(0), _valueVector2);
                for (int i = 0; i < _existingMaps.size(); i++)
                {
                    MapElem val = (MapElem) _existingMaps.elementAt(i);
                    if (val.hasChild("name"))
                    {
                        if (((StringElem) val.getChild("name")).stringValue()
                                .equals(compareString))
                            _existingMaps.removeElementAt(i);
                    }
                    if (val.hasChild("accountName"))
                    {
                        if (((StringElem) val.getChild("accountName"))
                                .stringValue().equals(compareString))
                            _existingMaps.removeElementAt(i);
                    }

                }
            } else
            {

                // For every key that does not match, a pending add with the old name is replaced
                // in place by the new map, keeping its position.
                for (int i = 0; i < _addMaps.size(); i++)
                {
                    MapElem val = (MapElem) _addMaps.elementAt(i);
                    if (val.hasChild("name")
                            && val.getChild("name").stringValue()
                                    .equals(compareString))
                    {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);
                    } else if (val.hasChild("accountName")
                            && val.getChild("accountName").stringValue()
                                    .equals(compareString))
                    {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);
                    }
                }

            }

        }
        // When the selected row was added in the dialog, its pending add is replaced by the new
        // map and the row is stored in _rowHash under its new first value.
        Enumeration addkeys;
        addkeys = _rowAdd.keys();
        while (addkeys.hasMoreElements())
        {
            if (compareString.equals(addkeys.nextElement().toString()))
            {

                for (int i = 0; i < _addMaps.size(); i++)
                {
                    MapElem val = (MapElem) _addMaps.elementAt(i);
                    if (val.hasChild("name")
                            && val.getChild("name").stringValue()
                                    .equals(compareString))
                    {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);
                        _rowHash.remove(compareString);
                        _rowHash.put(_valueVector2.elementAt(0),
                                _valueVector2);
                    } else if (val.hasChild("accountName")
                            && val.getChild("accountName").stringValue()
                                    .equals(compareString))
                    {
                        _addMaps.removeElementAt(i);
                        _addMaps.add(i, _mapValue);
                        _rowHash.remove(compareString);
                        _rowHash.put(_valueVector2.elementAt(0),
                                _valueVector2);
                    }
                }
            }
        }

        for (int i = 0; i < _addMaps.size(); i++)
        {

            MapElem val = (MapElem) _addMaps.elementAt(i);
            if (val.hasChild("name"))
            {
                if (((StringElem) val.getChild("name")).stringValue().equals(
                        replaceString))
                    _addMaps.removeElementAt(i);
            } else if (val.hasChild("accountName"))
            {
                if (((StringElem) val.getChild("accountName")).stringValue()
                        .equals(replaceString))
                    _addMaps.removeElementAt(i);
            }

        }
        // Existing-row maps whose "name" or "accountName" equals the new name are also dropped.
        for (int i = 0; i < _existingMaps.size(); i++)
        {
            MapElem val = (MapElem) _existingMaps.elementAt(i);
            if (val.hasChild("name"))
            {
                if (((StringElem) val.getChild("name")).stringValue().equals(
                        replaceString))
                    _existingMaps.removeElementAt(i);
            } else if (val.hasChild("accountName"))
            {
                if (((StringElem) val.getChild("accountName")).stringValue()
                        .equals(replaceString))
                    _existingMaps.removeElementAt(i);
            }

        }
        // The renderer at the selected view index is removed and one built from the new display
        // values is added; the selection is then cleared from the buttons.
        RowRenderer rr = (RowRenderer) ((SortedTableModel) _table.getModel())
                .getRenderer(_selectedRowIndex);
        ((SortedTableModel) _table.getModel()).removeRenderer(rr);
        RowRenderer rr2 = new RowRenderer(_valueVector);
        ((SortedTableModel) _table.getModel()).addRenderer(rr2);
        setState(false);
    }
    
    private void getTableData(Element returnMapElem)
    {
      
    }
}
