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

/**
 * This class displays a table of the function selected.
 * 
 */
public class FaxHoldingScheduleSettingsTable extends MVPanel implements MVDialogListener
{
    private static final long serialVersionUID = -8406608829502536974L;

    // Declare all the variables needed.

    private boolean _refreshFlag = false; // to know whether the user has pressed the 'Refresh' button.

    private static final Log LOG = LogFactory.getLog( FaxHoldingScheduleSettingsTable.class );

    /**
     * Semicolon-separated device ids; whether it contains a ';' decides between the multi-device
     * and single-device paths in initialize and synchronize.
     */
    private String _target;

    /**
     * Configuration prefix; the second constructor reads every entry under this prefix plus
     * ".table" into _params.
     */
    private String _key;

    /**
     * Device id to a LinkedList of connected device names, filled by initialize for devices that
     * are not SNMPPrinter and read by getTarget when a setting path does not match the device
     * itself.
     */
    private Map  _connectedDevices = new HashMap( 20 );

    /**
     * Keyed by "deviceId-connectedTo", holding a parenthesized label for how the two are
     * connected; an entry is only made when a device reports more than one connected device.
     */
    private Map _connectedSuffixes = new HashMap( 20 );

    /**
     * Device id to its type: PrintServer, Printer or SNMPPrinter from the familyId ranges in
     * initialize, or the category string reported for a connected device. getTarget and manageInfo
     * need an entry for every id they look up.
     */
    private Map _deviceTypes = new HashMap( 20 );

    /**
     * Setting paths; the part before the first dot is compared with a device type by getTarget,
     * and the rest is the setting key sent to the service and matched against catalogue paths.
     */
    private List _params = new LinkedList();

    /**
     * Row elements from the setting's current list; populateTableRows turns each into one table
     * row and one entry in _rowHash.
     */
    private Vector _current = new Vector( 2, 1 );

    /**
     * One map per column from variableInformation.fields, each with a title and, for choice
     * fields, numbered N.value and N.text pairs. Replaced by a new vector on every createTableInfo
     * call.
     */
    private Vector _fields;

    /**
     * Primary-key value to the raw row vector, for rows loaded from the device and rows edited
     * since; the mouse handler looks a pressed row up here first.
     */
    private Hashtable _rowHash = new Hashtable( 10 );

    /**
     * Rows added in this session, keyed by the raw primary-key value and holding the raw values;
     * consulted when a key is not found in _rowHash.
     */
    private Hashtable _rowAdd = new Hashtable( 10 );

    /**
     * StringElem operation names from variableInformation; createTable makes one button for each
     * of add, modify, remove and removeAll that appears here.
     */
    private Vector _supportedOperations = new Vector( 2, 1 );

    /**
     * Column titles, in the same order as _fields; arrangeTableData reads each row's children by
     * these names.
     */
    private String _tableColumns[];

    private SortedTable _table;

    private MVPButton _addButton, _editButton, _removeButton, _removeAllButton;

    /**
     * Last segment of the setting path. It is capitalized to form the dialog title key and
     * function name, and lowercased to build the result key fax.faxHoldingSchedule.<name> read
     * from SetSetting replies.
     */
    private String _functionString;

    /**
     * Panel of the dialog opened most recently by onAdd or onEdit; dialogAboutToClose casts it to
     * FaxHoldingScheduleSettingsPanel to read the entered values and the selected row.
     */
    private VisualProxy _destinationProxy;

    private MVDialog _dialog;

    /**
     * Registered CompositeSettingsListener objects; every change handler in this class notifies
     * only the one at index 0.
     */
    private Vector _compositeListeners = new Vector();

    /**
     * "Add" or "Edit", set by onAdd or onEdit and read by dialogAboutToClose to choose the checks
     * and what to queue.
     */
    private String _operation;

    /**
     * Dotted setting path put into every SetSetting request under "setting".
     */
    private String _settingString;

    /**
     * Value maps queued as "add" operations; synchronize sends one SetSetting call per entry and
     * then clears the vector.
     */
    private Vector _addMaps = new Vector();

    /**
     * Value maps queued as "modify"; each carries modifyName, the row's key before the edit, set
     * by edit().
     */
    private Vector _editMaps = new Vector();

    /**
     * Value maps queued as "remove", built in onRemove from the selected row's field titles and
     * values.
     */
    private Vector _removeMaps = new Vector();

    private Vector _existingMaps = new Vector(); // stores the existing settings

    /**
     * Index of the key column from variableInformation.primaryKey; stays -1 until createTableInfo
     * runs.
     */
    private int _primaryKey = -1;

    /**
     * Raw values of the row last pressed in the table; null before any press or when the pressed
     * key is in neither row table.
     */
    private Vector _selectedRow;

    /**
     * Index of the row last pressed; -1 until a press, and onRemove does nothing while it is -1.
     */
    private int _selectedRowIndex = -1;

    /**
     * Set by onRemoveAll; makes synchronize send a removeAll request before any other queued
     * operation, after which it is reset.
     */
    private boolean _flagRemove;

    /**
     * Id strings of known rows, used by dialogAboutToClose to reject exact duplicates and entries
     * that share days, hour and sheets but differ in fax count. Every entry needs at least one
     * ':', because the checks cut each id at its last colon.
     */
    private Vector _ids = new Vector();

    /**
     * The setting map holding variableInformation and possibly current; arrangeTableData checks it
     * for a current child to decide how choice values are decoded.
     */
    private MapElem _resultMap;

    /**
     * Display texts of the last dialog entry, one per field, in field order; used to build the row
     * renderer.
     */
    private Vector _valueVector;

    /**
     * Raw values of the last dialog entry, one per field; element 0 becomes the row's key in
     * _rowHash or _rowAdd after an edit.
     */
    private Vector _valueVector2;

    /**
     * Title to value map of the last dialog entry. The same object is stored in _addMaps or
     * _editMaps, so dialogAboutToClose creates a new one each time instead of reusing it.
     */
    private MapElem _mapValue;

    /**
     * Title to raw value map built by arrangeTableData for the row it just processed;
     * populateTableRows copies it into _existingMaps.
     */
    private MapElem _mapExisting;

    /**
     * Listener description handed to the current dialog: this panel under "Object" and an empty
     * "param"; shutDown passes the same table back to remove the listener.
     */
    private Hashtable _hashListener;

    private int _headerStartIndex = -1;

    /**
     * Creates a new instance of <code>FaxHoldingScheduleSettingsTable</code>.
     * 
     * @param conduit An <code>OutputConduit</code>
     * @param properties A <code>Hashtable</code>
     */
    public FaxHoldingScheduleSettingsTable( OutputConduit conduit, Hashtable properties )
    {
        // Reads the device list from "Target" and the config prefix from "Settings"; when the
        // properties hold no "ConfigResource" entry, _core is used instead.
        this( conduit, (String)properties.get( "Target" ), (String)properties.get( "Settings" ),
                properties.containsKey( "ConfigResource" ) ? (ConfigResource)properties.get( "ConfigResource" ) : _core );
    }

    /**
     * Stores the targets and gathers the setting paths; no table or device query is made until
     * initialize runs.
     */
    public FaxHoldingScheduleSettingsTable( OutputConduit conduit, String target, String key, ConfigResource config )
    {
        super( conduit, true, true );

        _target = target;
        _key = key;

        // Each value under <key>.table becomes one _params entry, in the order the enumeration
        // returns the keys; a value such as Type.a.b is later split into the type prefix Type and
        // the setting key a.b.
        Enumeration keys = config.getKeys( _key + ".table" );
        String tableName;
        String value;

        int counter = 0;
        while( keys.hasMoreElements() )
        {
            tableName = (String)keys.nextElement();
            value = config.getValue( _key + ".table." + tableName );
            _params.add( value );
            counter++;
        }

    }

    /**
     * Constructor for table create from another visual proxy. Printer ID is actually the element.
     * 
     * @param printerId
     * @param methodString
     */
    public FaxHoldingScheduleSettingsTable( OutputConduit conduit, Element printerId, String methodString )
    {
        super( conduit );
        // Keeps the text after the last dot, e.g. "x.y.hold" gives "hold"; with no dot lastIndexOf
        // returns -1, so the whole string is kept.
        _functionString = methodString.substring( methodString.lastIndexOf( "." ) + 1, methodString.length() );
        // The table is built right away from the supplied setting element, before the path is
        // recorded in _params.
        createTableInfo( printerId );
        _params.add( methodString );
    }

    /**
     * Initializes the connection.
     */
    public void initialize()
    {
        // Declare necessary variables.
        ElementIterator iterator;
        Element element;

        try
        {
            // Fill in connection information
            StringTokenizer st = new StringTokenizer( _target, ";" );
            // Each token is one device id; its type is worked out from familyId and saved for
            // getTarget and manageInfo.
            while( st.hasMoreTokens() )
            {
                String deviceId = st.nextToken();
                int familyId = _conduit.getData( deviceId + ".familyId" ).intValue();
                String deviceType = null;
                // familyId below -1 means PrintServer, -1 up to 65536 means Printer and anything
                // larger SNMPPrinter; e.g. -2 gives PrintServer, -1 and 65536 give Printer, 65537
                // gives SNMPPrinter.
                if( familyId < -1 )
                {
                    deviceType = "PrintServer";
                }
                else if( familyId <= 65536 )
                {
                    deviceType = "Printer";
                }
                else
                {
                    deviceType = "SNMPPrinter";
                }

                _deviceTypes.put( deviceId, deviceType );

                // An SNMPPrinter is always its own target in getTarget, so connected devices are
                // only looked up for the other two types.
                if( !deviceType.equals( "SNMPPrinter" ) )
                {
                    LinkedList connectedDevices = new LinkedList();
                    Element eeList = _conduit.getData( deviceId + ".connectedDevices" );

                    iterator = eeList.iterator();
                    // Only the first connected device is read; its category is stored as its type
                    // so getTarget can match setting prefixes against it.
                    if( iterator.hasNext() )
                    {
                        Element ee = iterator.next();
                        String connectedTo = ee.getChild( "name" ).stringValue();
                        connectedDevices.add( connectedTo );
                        _deviceTypes.put( connectedTo, _conduit.getData( connectedTo + ".category" ).stringValue() );

                        // The connection label is only kept when the device reports more than one
                        // connected device; a label key missing from the resources falls back to
                        // the Unknown label.
                        if( eeList.getNumChildren() > 1 )
                        {
                            String string = null;
                            try
                            {
                                string = "("
                                        + _labels.getStringWithException( ee.getChild( "connectedTo" + deviceType
                                                + "Via" ).stringValue() ) + ")";
                            }
                            catch( MissingResourceException mre )
                            {
                                string = "(" + _labels.getString( "Unknown" ) + ")";
                            }
                            _connectedSuffixes.put( deviceId + "-" + connectedTo, string );
                        }

                        _connectedDevices.put( deviceId, connectedDevices );
                    }
                }
            }

            // With several devices, no per-device query is made: the setting catalogue comes from
            // a GetSettingInfoByType call for PrintServer sent through the DevicePolicy service.
            if( _target != null && _target.indexOf( ";" ) > -1 )
            {
                HashMap matchedParams = new HashMap( 50 );

                //perform reverse lookup on setting type PrintServer 
                //to get a list of relevant settings                 
                Element eSettings = _conduit.callRule( "CallService", new ListElem().add( "DevicePolicy" ).add(
                        "Configure" ).add(
                        new ListElem().add( "GetSettingInfoByType" ).add( new ListElem().add( "PrintServer" ) ) ) );

                // Flattens the nested reply into a map from dotted path to each node that carries
                // variableInformation.
                extractSettings( "", eSettings, matchedParams );

                Iterator currentElements = matchedParams.keySet().iterator();

                // A catalogue setting is used when some parameter, without its text up to the
                // first dot, equals its path; the first match found sets the setting path and
                // function name, builds the table and leaves the method.
                while( currentElements.hasNext() )
                {
                    String setting = (String)currentElements.next();
                    Iterator testparams = _params.iterator();

                    while( testparams.hasNext() )
                    {
                        String testparam = (String)testparams.next();
                        if( testparam.substring( testparam.indexOf( "." ) + 1 ).equals( setting ) )
                        {
                            element = (Element)matchedParams.get( setting );
                            _settingString = setting;
                            _functionString = setting.substring( setting.lastIndexOf( "." ) + 1 );
                            createTableInfo( element );
                            return;
                        }
                    }
                }
            }
            else if( _target != null )
            {
                // Single device: manageInfo queries each target device and the last successful
                // reply builds the table.
                element = manageInfo();
                createTableInfo( element );
            }

        }
        catch( OutputConduitException oce )
        {
            // A failure while reading device data replaces the whole panel content with a boxed
            // error label; the change is posted to the Swing event thread with invokeLater.
            SwingUtilities.invokeLater( new Runnable() {
                public void run()
                {
                    removeAll();
                    setLayout( new BorderLayout() );
                    setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    JLabel label = new JLabel( _labels.getString( "Error" ) );

                    label.setBackground( Color.white );
                    label.setOpaque( true );
                    label.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.darkGray ),
                            BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
                    add( label, BorderLayout.NORTH );
                    revalidate();
                    repaint();
                }
            } );
        }
        // Reset after a load so that only the reload started by refresh skips building new
        // widgets.
        _refreshFlag = false;
    }

    /**
     * Clears the table rows and reloads the data.
     */
    public void refresh()
    {
        // Set before reloading so createTableInfo fills the existing table instead of building new
        // widgets; _table must already exist, so initialize must have completed once.
        _refreshFlag = true;
        ( (SortedTableModel)_table.getModel() ).removeAllRenderers(); // Clears all the
        // rows of the table.

        Enumeration enumeration = _rowHash.keys();
        String key;

        // Hashtable key enumerations are not fail-fast, so keys can be removed while walking them;
        // _ids and the pending queues are left as they are.
        while( enumeration.hasMoreElements() )
        {
            key = (String)enumeration.nextElement();
            _rowHash.remove( key );
        }

        initialize();
    }

    /**
     * Synchronize the table.
     */
    public void synchronize( SynchronizationListener listener )
    {
        // Each SetSetting call is counted with incrementCalls and then reported with
        // methodSucceeded or methodFailed; finalCall below closes the batch for the listener.
        SynchronizationMonitor monitor = new SynchronizationMonitor( this, listener, false );

        // One profile is shared by every call in this method: setting type PrintServer and a
        // deviceIdList naming the target ids.
        MapElem settingProfile = new MapElem();
        settingProfile.addChild( "settingType", new StringElem( "PrintServer" ) );
        settingProfile.addChild( "typeName", new StringElem( "deviceIdList" ) );

        ListElem typeData = new ListElem();
        // Multi-device: only pending additions are sent, one SetSetting call per entry, each with
        // the id returned by its own GetUniqueId call.
        if( _target.indexOf( ";" ) > -1 )
        {
            StringTokenizer st = new StringTokenizer( _target, ";" );
            while( st.hasMoreTokens() )
            {
                typeData.add( st.nextToken() );
            }
            settingProfile.addChild( "typeData", typeData );

                if( _addMaps.size() > 0 )
                {
                    MapElem operationAndValue;

                    for( int i = 0; i < _addMaps.size(); i++ )
                    {
                        operationAndValue = new MapElem();
                        operationAndValue.addChild( "setting", new StringElem( _settingString ) );
                        operationAndValue.addChild( "operation", new StringElem( "add" ) );
                        operationAndValue.addChild( "value", (MapElem)_addMaps.elementAt( i ) );

                        try
                        {
                            monitor.incrementCalls();

                            // Arguments in order: the unique id, the profile, a list holding one
                            // setting/operation/value map, and a null element.
                            _conduit.callMethod( "settingManager", "SetSetting", new ListElem().add(
                                    _conduit.callMethod( "settingManager", "GetUniqueId" ) ).add( settingProfile ).add(
                                    new ListElem().add( operationAndValue ) ).add( NullElem.getInstance() ) );

                            monitor.methodSucceeded( null, null, null, null );
                        }
                        catch( MethodException me )
                        {
                            monitor.methodFailed( me );
                        }

                    }
                    _addMaps.clear();
                }
        }
        else
        {
            typeData.add( _target );
            settingProfile.addChild( "typeData", typeData );

            // removeAll is sent before the other queues, so entries added after Remove All reach
            // the device after the clearing and are kept.
            if( _flagRemove ) // Removes all the entries from the table.
            {
                MapElem operationAndValue = new MapElem();
                operationAndValue.addChild( "setting", new StringElem( _settingString ) );
                operationAndValue.addChild( "operation", new StringElem( "removeAll" ) );
                operationAndValue.addChild( "value", new MapElem() );
                try
                {
                    monitor.incrementCalls();

                    Element response = _conduit.callMethod( "settingManager", "SetSetting", new ListElem().add(
                            _conduit.callMethod( "settingManager", "GetUniqueId" ) ).add( settingProfile ).add(
                            new ListElem().add( operationAndValue ) ).add( NullElem.getInstance() ) );

                    // The reply has one child per device, holding a state and a results entry
                    // keyed fax.faxHoldingSchedule.<function in lower case>; ERROR and WARNING
                    // states raise an error message with the device name and the label for that
                    // result text.
                    Enumeration enumeration = response.getChildNames();
                    String target;
                    Element deviceData;
                    String state;
                    String settingData;

                    while( enumeration.hasMoreElements() )
                    {
                        target = (String)enumeration.nextElement();
                        deviceData = response.getChild( target );
                        state = deviceData.getChild( "state" ).stringValue();

                        settingData = ( deviceData.getChild( "results" ).getChild(
                                "fax.faxHoldingSchedule." + _functionString.toLowerCase() ) ).stringValue();
                        if( state.equals( "ERROR" ) )
                        {
                            eventOccurred( this, _labels.getString( "ErrorApplyingSettingsChanges" ) + " - "
                                    + _conduit.callMethod( target, "getName" ).stringValue() + ", "
                                    + _labels.getString( settingData ), MVEventListener.EVENT_ERRORMESSAGE );
                        }
                        else if( state.equals( "WARNING" ) )
                        {
                            eventOccurred( this, _labels.getString( "ErrorApplyingSettingsChanges" ) + " - "
                                    + _conduit.callMethod( target, "getName" ).stringValue() + "-"
                                    + _labels.getString( settingData ), MVEventListener.EVENT_ERRORMESSAGE );
                        }

                    }
                    monitor.methodSucceeded( null, null, null, null );
                }
                catch( MethodException me )
                {
                    monitor.methodFailed( me );
                }
                catch( NoSuchElementException nsee )
                {
                    // A reply lacking the state or results child counts as success; its message is
                    // only logged at debug level.
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( nsee.getMessage() );
                    }
                    monitor.methodSucceeded( null, null, null, null );
                }

                _flagRemove = false; // reinitialize the flag to false.
            }

            // Additions follow the clearing. Each reply is read with hasChild checks, so a missing
            // state gives an empty string and raises no message.
            if( _addMaps.size() > 0 ) // Added Values
            {
                MapElem operationAndValue;

                for( int i = 0; i < _addMaps.size(); i++ )
                {
                    operationAndValue = new MapElem();
                    operationAndValue.addChild( "setting", new StringElem( _settingString ) );
                    operationAndValue.addChild( "operation", new StringElem( "add" ) );
                    operationAndValue.addChild( "value", (MapElem)_addMaps.elementAt( i ) );

                    try
                    {
                        monitor.incrementCalls();

                        Element response = _conduit.callMethod( "settingManager", "SetSetting", new ListElem().add(
                                _conduit.callMethod( "settingManager", "GetUniqueId" ) ).add( settingProfile ).add(
                                new ListElem().add( operationAndValue ) ).add( NullElem.getInstance() ) );

                        Enumeration enumeration = response.getChildNames();

                        String target;
                        Element deviceData;
                        String state;
                        String settingData = "";

                        while( enumeration.hasMoreElements() )
                        {
                            target = (String)enumeration.nextElement();
                            deviceData = response.getChild( target );
                            state = deviceData.hasChild( "state" ) ? deviceData.getChild( "state" ).stringValue() : "";
                            settingData = deviceData.hasChild( "results" ) && deviceData.getChild( "results" ).hasChild(
                                    "fax.faxHoldingSchedule." + _functionString.toLowerCase() ) ? ( deviceData.getChild(
                                    "results" ).getChild( "fax.faxHoldingSchedule." + _functionString.toLowerCase() ) ).stringValue()
                                    : "";
                            if( state.equals( "ERROR" ) )
                            {
                                eventOccurred( this, _labels.getString( "ErrorApplyingSettingsChanges" ) + " - "
                                        + _conduit.callMethod( target, "getName" ).stringValue() + ", "
                                        + _labels.getString( settingData ), MVEventListener.EVENT_ERRORMESSAGE );
                            }
                            else if( state.equals( "WARNING" ) )
                            {
                                eventOccurred( this, _labels.getString( "ErrorApplyingSettingsChanges" ) + " - "
                                        + _conduit.callMethod( target, "getName" ).stringValue() + "-"
                                        + _labels.getString( settingData ), MVEventListener.EVENT_ERRORMESSAGE );
                            }

                        }

                        monitor.methodSucceeded( null, null, null, null );
                    }
                    catch( MethodException me )
                    {
                        monitor.methodFailed( me );
                    }
                    catch( NoSuchElementException nee )
                    {
                        if( LOG.isDebugEnabled() )
                        {
                            LOG.debug( nee.getMessage() );
                        }
                        monitor.methodSucceeded( null, null, null, null );
                    }
                }

                _addMaps.clear();
            }

            // Edits the existing values
            if( _editMaps.size() > 0 ) // Modifying the Values
            {
                // Each edit is sent as a modify whose value carries modifyName, the key before the
                // edit; the reply is not examined and only a MethodException marks the call
                // failed.
                MapElem operationAndValue;

                for( int i = 0; i < _editMaps.size(); i++ )
                {
                    operationAndValue = new MapElem();
                    operationAndValue.addChild( "setting", new StringElem( _settingString ) );
                    operationAndValue.addChild( "operation", new StringElem( "modify" ) );
                    operationAndValue.addChild( "value", (MapElem)_editMaps.elementAt( i ) );

                    try
                    {
                        monitor.incrementCalls();

                        _conduit.callMethod( "settingManager", "SetSetting", new ListElem().add(
                                _conduit.callMethod( "settingManager", "GetUniqueId" ) ).add( settingProfile ).add(
                                new ListElem().add( operationAndValue ) ).add( NullElem.getInstance() ) );

                        monitor.methodSucceeded( null, null, null, null );
                    }
                    catch( MethodException me )
                    {
                        monitor.methodFailed( me );
                    }
                }

                _editMaps.clear();
            }

            // Removals are sent last; each value map carries the row's titles and values, with the
            // id replaced by the pre-edit key when the row had a pending edit.
            if( _removeMaps.size() > 0 ) // To remove settings
            {
                MapElem operationAndValue;

                for( int i = 0; i < _removeMaps.size(); i++ )
                {
                    operationAndValue = new MapElem();
                    operationAndValue.addChild( "setting", new StringElem( _settingString ) );
                    operationAndValue.addChild( "operation", new StringElem( "remove" ) );
                    operationAndValue.addChild( "value", (MapElem)_removeMaps.elementAt( i ) );

                    try
                    {
                        monitor.incrementCalls();

                        _conduit.callMethod( "settingManager", "SetSetting", new ListElem().add(
                                _conduit.callMethod( "settingManager", "GetUniqueId" ) ).add( settingProfile ).add(
                                new ListElem().add( operationAndValue ) ).add( NullElem.getInstance() ) );

                        monitor.methodSucceeded( null, null, null, null );
                    }
                    catch( MethodException me )
                    {
                        monitor.methodFailed( me );
                    }
                }

                _removeMaps.clear();
            }

        }

        // Closes the batch once every call has reported.
        monitor.finalCall();

        // Reports the panel clean to listeners before reloading, as the queues have been sent and
        // cleared.
        eventOccurred( this, new String(), MVEventListener.EVENT_CLEAN );

        // Refreshing causes the 'existingMaps' to be current, i.e
        // added, edited and removed values are taken properly.
        refresh();
    }

    /**
     * Sets the table data and populates the rows.
     */
    public void setTableData( Vector v )
    {
        // Replaces the rows and appends one renderer per row; renderers already in the model stay,
        // so clearTableData empties the table beforehand. _removeAllButton must exist, which
        // createTable only ensures when removeAll is a supported operation.
        _current = v;
        _removeAllButton.setEnabled( !_current.isEmpty() ); // Enables when the data is there.
        populateRowIds();
        populateTableRows();

    }

    //this method populates the rowids vector into an array of Strings
    public void populateRowIds()
    {
        // Adds the trimmed id string of each row that has an id child; rows without one add
        // nothing to _ids.
        Element deviceData;
        for( int i = 0; i < _current.size(); i++ )
        {
            deviceData = (Element)_current.get( i );
            if( deviceData.hasChild( "id" ) && !_ids.contains( deviceData.getChild( "id" ).toString() ) )
            {
                _ids.addElement( deviceData.getChild( "id" ).stringValue().trim() );
            }
        }
    }

    /**
     * clearTableData() removes all the rows as well as all renderers
     */
    public void clearTableData()
    {
        // remove all the values from the row hash
        Enumeration enumeration = _rowHash.keys();
        // Empties _rowHash and the table model; _ids, _current and the pending queues are kept.
        while( enumeration.hasMoreElements() )
        {
            String key = (String)enumeration.nextElement();
            _rowHash.remove( key );
        }
        // remove all the renderers
        ( (SortedTableModel)_table.getModel() ).removeAllRenderers();
    }

    /**
     * This method returns the 'addMaps' Vector.
     */
    public Vector getAddedData()
    {
        // The live vector is returned, so a caller that changes it changes what synchronize will
        // send.
        return _addMaps;
    }

    /**
     * This method returns the 'editMaps' Vector.
     */
    public Vector getEditedData()
    {
        return _editMaps;
    }

    /**
     * This method returns the 'removeMaps' Vector.
     */
    public Vector getDeletedData()
    {
        return _removeMaps;
    }

    /**
     * This method returns the 'existingMaps' Vector.
     */
    public Vector getExistingData()
    {
        // Rebuilt by populateTableRows on each load, and shortened by onRemove, edit and
        // onRemoveAll as rows go away.
        return _existingMaps;
    }

    /**
     * dialogAboutToClose -- This method is implemented for handling the event fired by the 'MVDialog' on clicking of
     * 'Ok' button.
     */
    public Vector dialogAboutToClose( MVDialog dialog, String param )
    {
        // Used to get values from the table
        Vector value;
        // Each entry of the panel's data is a row vector: element 0 is a map with the field title,
        // element 1 a map whose value is the entered element.
        FaxHoldingScheduleSettingsPanel settingsPanel = (FaxHoldingScheduleSettingsPanel)_destinationProxy;
        value = settingsPanel.getSettingData();

        // New vectors and a new map each time, because the previous ones may already be held by a
        // queue or by a row renderer.
        _valueVector = new Vector( 2, 1 );
        _valueVector2 = new Vector( 2, 1 );

        Vector valueReturn = new Vector( 2, 1 );
        _mapValue = new MapElem();

        if( value != null && value.size() > 0 )
        {
            Vector row;
            HashMap tempHash;
            HashMap valueHash;
            String title;
            Element valueElement;

            String daysValue = "";
            String hourValue = "";
            String sheetsInMinutes = "0";
            String numberOfFaxes = "";
            boolean isIncomplete = false;
            boolean isDuplicate = false;

            for( int i = 0; i < value.size(); i++ )
            {
                row = (Vector)value.elementAt( i );
                String valueToShow = "";
                String value2 = "";

                tempHash = (HashMap)row.elementAt( 0 );
                valueHash = (HashMap)row.elementAt( 1 );
                title = (String)tempHash.get( "title" );

                valueElement = (Element)valueHash.get( "value" );

                // A list value holds the entered value at index 0 and a descriptive text at index
                // 1; the text decides which part of the row id the value fills: ending in "day" or
                // ")" sets days, ending in "Faxes" sets the fax count, anything else sets the
                // hour.
                if( valueElement instanceof ListElem )
                {
                    valueToShow = valueElement.getChild( 0 ).stringValue();
                    value2 = valueElement.getChild( 1 ).stringValue();

                    if( valueToShow == null )
                    {
                        valueToShow = "";
                        isIncomplete = true;
                    }
                    if( value2.endsWith( "day" ) || value2.endsWith( ")" ) )
                    {
                        daysValue = valueToShow;
                    }
                    else if( value2.endsWith( "Faxes" ) )
                    {
                        numberOfFaxes = valueToShow;
                    }
                    else
                    {
                        hourValue = valueToShow;
                    }
                }
                else
                {
                    // A plain value is used both as the display text and as the raw value and
                    // fills no part of the row id.
                    valueToShow = valueElement.stringValue();
                    value2 = valueToShow;
                }

                // _mapValue gets the raw value under the field title, _valueVector the display
                // text and _valueVector2 the raw value, all in field order.
                _mapValue.addChild( title, new StringElem( valueToShow == null ? "" : valueToShow ) );
                _valueVector.addElement( value2 );
                _valueVector2.addElement( valueToShow );

            }

            // The sheets part is fixed at "0". E.g. days "2", hour "9" and faxes "5" give
            // "2:9:0:5", split at the last colon into rowidStr "2:9:0" and rowidNumber "5".
            String rowid = daysValue + ":" + hourValue + ":" + sheetsInMinutes + ":" + numberOfFaxes;
            String rowidStr = rowid.substring( 0, rowid.lastIndexOf( ":" ) );
            String rowidNumber = rowid.substring( rowid.lastIndexOf( ":" ) + 1 );

            boolean exists = _ids.contains( rowid.trim() ); // handles exact duplicate restriction

            // On Edit, any empty part or the text "null" inside the id marks the entry incomplete;
            // on Add, only a null value at index 0 of a list value does.
            if( _operation.equals( "Edit" )
                    && ( rowid.indexOf( "null" ) != -1 || daysValue.equals( "" ) || hourValue.equals( "" )
                            || sheetsInMinutes.equals( "" ) || numberOfFaxes.equals( "" ) ) )
            {
                isIncomplete = true;
            }

            // handles schedule overlap restriction: the same schedule with a different number of faxes.
            // When editing, the id of the selected row is removed from the ids first.
            if( _operation.equals( "Edit" ) )
            {
                Vector tempSelected = ( (FaxHoldingScheduleSettingsPanel)_destinationProxy ).getSelectedValue();
                Vector otherIds = new Vector( _ids );
                // otherIds is a copy of _ids without the selected row's id, so the entry being
                // edited is not matched against its own old id.
                otherIds.remove( tempSelected.get( 0 ) );
                // Overlap means another row with the same days:hour:sheets prefix but a different
                // fax count, e.g. a stored "2:9:0:3" against a new "2:9:0:5"; an identical id is
                // not an overlap, that case is caught by exists.
                for( int j = 0; j < otherIds.size(); j++ )
                {
                    String idStr = otherIds.elementAt( j ).toString();
                    String electedRowIdStr = idStr.substring( 0, idStr.lastIndexOf( ":" ) );
                    String electedRowIdNumber = idStr.substring( idStr.lastIndexOf( ":" ) + 1 );
                    if( electedRowIdStr.equals( rowidStr ) && !electedRowIdNumber.equals( rowidNumber ) )
                    {
                        isDuplicate = true;
                        break;
                    }
                }
            }
            else
            {
                // Same overlap check for Add, compared against every known id because there is no
                // selected row to leave out.
                for( int k = 0; k < _ids.size(); k++ )
                {
                    String str = _ids.elementAt( k ).toString();
                    String existingRowIdStr = str.substring( 0, str.lastIndexOf( ":" ) );
                    String existingRowIdNumber = str.substring( str.lastIndexOf( ":" ) + 1 );
                    if( existingRowIdStr.equals( rowidStr ) && !existingRowIdNumber.equals( rowidNumber ) )
                    {
                        isDuplicate = true;
                        break;
                    }
                }
            }

            // removes redundant MapElem in _mapValue when adding rows to table
            if( _mapValue.hasChild( "id" ) )
            {
                // An id field sent by the panel is overwritten with the computed row id, so the id
                // sent to the device matches the one kept in _ids.
                _mapValue.removeChild( "id" );
                _mapValue.addChild( "id", new StringElem( rowid ) );
            }

            // A rejected entry returns ERROR followed by a label key and queues nothing. For Add,
            // an incomplete entry that is not an overlap is also reported as
            // DuplicateScheduleExists.
            if( exists || isDuplicate || isIncomplete )
            {
                if( _operation != null )
                {
                    if( _operation.equals( "Add" ) )
                    {
                        valueReturn.addElement( "ERROR" );
                        if( isDuplicate )
                        {
                            isDuplicate = false;
                            valueReturn.addElement( "DuplicateActionExists" );
                        }
                        else
                        {
                            valueReturn.addElement( "DuplicateScheduleExists" ); // exact duplicate restriction
                        }
                    }
                    else if( _operation.equals( "Edit" ) )
                    {
                        // An overlap or incomplete entry is always reported; an exact duplicate only
                        // when the entered first value differs from the selected row's key. Otherwise
                        // the edit is applied.
                        String rowid0 = (String)getSelectedRow().elementAt( _primaryKey );
                        if( isDuplicate || isIncomplete || !( (String)_valueVector2.elementAt( 0 ) ).equals( rowid0 ) )
                        {
                            valueReturn.addElement( "ERROR" );

                            if( isDuplicate )
                            {
                                isDuplicate = false;
                                valueReturn.addElement( "DuplicateActionExists" ); // overlap restriction
                            }
                            else if( isIncomplete )
                            {
                                isIncomplete = false;
                                valueReturn.addElement( "WrongValues" );
                            }
                            else
                            {
                                valueReturn.addElement( "DuplicateScheduleExists" ); // exact duplicate restriction
                            }
                        }
                        else
                        {
                            // Reached when the only problem is an exact id match and the first
                            // entered value equals the selected row's key; the edit is applied and
                            // valueReturn stays empty.
                            edit();
                            if( _compositeListeners.size() > 0 )
                            {
                                ( (CompositeSettingsListener)_compositeListeners.elementAt( 0 ) ).settingsChanged();
                            }
                        }
                    }
                }
            }
            else
            {
                _ids.add( rowid ); // only add the id if this thing is ready to be added (or edited)
                // correctly and contains the correct properties.

                valueReturn.addElement( "" ); // for validation to close dialog
                // Add queues the value map, shows a new row built from the display texts and
                // records the raw values in _rowAdd under the primary-key value, so a later press
                // on that row finds them.
                if( _operation != null && _operation.equals( "Add" ) )
                {

                    _addMaps.addElement( _mapValue );
                    RowRenderer renderer = new RowRenderer( _valueVector );
                    ( (SortedTableModel)_table.getModel() ).addRenderer( renderer );

                    _rowAdd.put( (String)_valueVector2.elementAt( _primaryKey ), _valueVector2 );

                    _removeAllButton.setEnabled( true ); // On adding values to the table, RemoveAll button is
                    // enabled
                }
                else if( _operation != null && _operation.equals( "Edit" ) )
                {
                    // The selected row's old key leaves _ids before edit() replaces the row, so
                    // only the new id stays listed.
                    _ids.remove( ( (FaxHoldingScheduleSettingsPanel)_destinationProxy ).getSelectedValue().get( 0 ) );
                    edit();
                }

                // Only the first composite listener is told about the change.
                if( _compositeListeners.size() > 0 )
                {
                    ( (CompositeSettingsListener)_compositeListeners.elementAt( 0 ) ).settingsChanged();
                }
            }

        }

        // DIRTY is raised on every close, including rejected entries and empty panel data.
        eventOccurred( this, new String(), MVEventListener.EVENT_DIRTY );

        return valueReturn;
    }

    public void dialogClosing( MVDialog dialog, String params )
    {}

    public void dialogOpening( MVDialog dialog )
    {}

    /**
     * Adds a new listener to be notified when the settings are changed.
     * 
     * @param listener the listener
     */
    public void addCompositeSettingsListener( CompositeSettingsListener listener )
    {
        _compositeListeners.addElement( listener );
    }

    /**
     * Removes a listener from the notification list.
     * 
     * @param listener the listener to be removed
     */
    public void removeCompositeSettingsListener( CompositeSettingsListener listener )
    {
        _compositeListeners.removeElement( listener );
    }

    /**
     * Unregisters the event and dialog listeners and shuts down.
     */
    public void shutDown()
    {
        // Only the panel and dialog from the latest onAdd or onEdit are held here; references to
        // earlier ones were overwritten when the next dialog opened.
        if( _destinationProxy != null )
        {
            _destinationProxy.unregisterForEvent( MVEventListener.EVENT_DIRTY, this );
            _destinationProxy.unregisterForEvent( MVEventListener.EVENT_CLEAN, this );
        }

        if( _dialog != null )
        {
            _dialog.removeMVDialogListener( _hashListener );
        }
        super.shutDown();
    }

    private void onAdd() // event handler for add button
    {
        Hashtable hash;
        _operation = "Add"; // holds whether we are adding any values or modifying the existing values
        hash = new Hashtable( 5 );

        // Capitalizes the first letter, e.g. "hold" becomes "Hold", used both as the title label
        // key and as the function name; an empty _functionString would make substring throw.
        String method = _functionString.substring( 0, 1 ).toUpperCase()
                + _functionString.substring( 1, _functionString.length() );
        hash.put( "operation", "Add" );
        hash.put( "fields", _fields );
        hash.put( "title", _labels.getString( method ) );
        hash.put( "function", method ); // for retrieving the component...
        // The panel receives the operation, the column definitions, the title and the key column
        // index.
        hash.put( "primaryKey", new Integer( _primaryKey ) );

        _destinationProxy = _conduit.requestVisualProxy( "clientui.device.settings.FaxHoldingScheduleSettingsPanel",
                hash );

        // DIRTY and CLEAN events from the panel come back to this panel; shutDown removes the
        // registrations for the latest panel.
        _destinationProxy.registerForEvent( MVEventListener.EVENT_DIRTY, this );
        _destinationProxy.registerForEvent( MVEventListener.EVENT_CLEAN, this );

        _dialog = new MVDialog( this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null );
        // This panel becomes the dialog's listener with an empty param, and the table is kept in
        // _hashListener so shutDown can remove it.
        _hashListener = new Hashtable( 2 );
        _hashListener.put( "Object", this );
        _hashListener.put( "param", "" );

        _dialog.addMVDialogListener( _hashListener );

        _dialog.show();
    }

    private void onEdit() // event handler for edit button
    {
        Hashtable hash;
        // Same dialog setup as onAdd, plus the selected row's raw values under selectedValue,
        // which dialogAboutToClose later reads back from the panel through getSelectedValue.
        _operation = "Edit";

        hash = new Hashtable( 6 );

        String method = _functionString.substring( 0, 1 ).toUpperCase()
                + _functionString.substring( 1, _functionString.length() );
        hash.put( "operation", "Edit" );
        hash.put( "fields", _fields );
        hash.put( "title", _labels.getString( method ) );
        hash.put( "function", method ); // for retrieving the component
        hash.put( "primaryKey", new Integer( _primaryKey ) );
        hash.put( "selectedValue", getSelectedRow() ); // returns the Vector of table values chosen by the user

        _destinationProxy = _conduit.requestVisualProxy( "clientui.device.settings.FaxHoldingScheduleSettingsPanel",
                hash );

        _destinationProxy.registerForEvent( MVEventListener.EVENT_DIRTY, this );
        _destinationProxy.registerForEvent( MVEventListener.EVENT_CLEAN, this );

        _dialog = new MVDialog( this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null );
        _hashListener = new Hashtable( 2 );
        _hashListener.put( "Object", this );
        _hashListener.put( "param", "" );

        _dialog.addMVDialogListener( _hashListener );
        _dialog.show();

    }

    private void onRemove() // event handler for remove button
    {
        // If there is selection only then the remove operation is performed.
        if( _selectedRowIndex > -1 )
        {
            int result = JOptionPane.showConfirmDialog( this, _labels
                    .getString( "DoYouWantToRemoveTheChosenFaxHoldingScheduleSettings" )
                    + "?", _labels.getString( "RemoveFaxHoldingScheduleSettings" ),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );// ask confirmation

            // Only Yes proceeds; No, Cancel or closing the prompt leave the table and the queues
            // unchanged.
            if( result == JOptionPane.YES_OPTION )
            {
                Vector values = getSelectedRow();
                MapElem map = new MapElem();

                String value;
                // The removal map pairs each raw value with the title of the field at the same
                // index, so the row vector must follow _fields order.
                for( int i = 0; values != null && i < values.size(); i++ )
                {
                    value = (String)values.elementAt( i );
                    map.addChild(
                            ( (MapElem)_fields.elementAt( i ) ).getChild( "title" ).stringValue(),
                            new StringElem( value == null ? "" : value ) );
                }

                // The key value leaves _ids so the same schedule can be entered again before
                // synchronizing.
                _ids.removeElement( values.elementAt( _primaryKey ) );

                String key;

                // the selected row is first removed from the Hash table, depending upon the type of selection.
                Enumeration enumeration = _rowHash.keys();
                // The row's first value identifies it: a matching key in _rowHash queues a plain
                // removal; otherwise pending edits whose id equals it are dropped and the removal
                // is queued under their modifyName, the key the device still holds.
                while( enumeration.hasMoreElements() )
                {
                    key = (String)enumeration.nextElement();
                    if( key.equals( values.elementAt( 0 ) ) )
                    {
                        _removeMaps.addElement( map );
                    }
                    else
                    // If the value to be removed is an 'edited' value
                    {
                        for( int i = 0; _editMaps != null && i < _editMaps.size(); i++ )
                        {
                            if( ( (MapElem)_editMaps.elementAt( i ) ).getChild( "id" ).stringValue().equals(
                                    values.elementAt( 0 ) ) )
                            {
                                String modifyName = ( (MapElem)_editMaps.elementAt( i ) ).getChild( "modifyName" ).stringValue();
                                _editMaps.removeElementAt( i );

                                map.removeChild( "id" );
                                map.addChild( "id", new StringElem( modifyName ) );
                                _removeMaps.addElement( map );
                            }
                        }
                    }

                }

                // A row added in this session only loses its pending add, so nothing reaches the
                // device for a row that was added and then removed.
                Enumeration enumeration1 = _rowAdd.keys();

                // If the selected value is an 'added' value
                while( enumeration1.hasMoreElements() )
                {
                    key = (String)enumeration1.nextElement();
                    if( key.equals( values.elementAt( 0 ) ) )
                    {
                        for( int i = 0; i < _addMaps.size(); i++ )
                        {
                            if( ( (MapElem)_addMaps.elementAt( i ) ).getChild( "id" ).stringValue().equals( key ) )
                            {
                                _addMaps.removeElementAt( i );
                            }
                        }
                    }
                }

                // since there is no replacement of removed values
                // without synchronizing, only one entry needs to be removed from the table.

                RowRenderer renderer = (RowRenderer)( (SortedTableModel)_table.getModel() ).getRenderer( _selectedRowIndex );
                ( (SortedTableModel)_table.getModel() ).removeRenderer( renderer );

                // The id is read back through the renderer's getValue, which returns a label when
                // the value is also a label key; entries of _existingMaps with that id are
                // dropped.
                String id = (String)renderer.getValue( 0 );
                // remove from _existingMaps
                for( int i = 0; i < _existingMaps.size(); i++ )
                {
                    MapElem tempMap = (MapElem)_existingMaps.elementAt( i );
                    if( tempMap.hasChild( "id" ) )
                    {
                        if( ( (StringElem)tempMap.getChild( "id" ) ).stringValue().equals( id ) )
                        {
                            _existingMaps.removeElementAt( i );
                        }
                    }
                }
                // Nothing is selected after a removal, so Edit and Remove are disabled again until
                // the next press.
                setState( false ); // disable remove and edit buttons

                if( ( (SortedTableModel)_table.getModel() ).getRowCount() < 1 ) // 'RemoveAll' button is disabled when
                    // the table has no rows left
                {
                    _removeAllButton.setEnabled( false );
                }

                if( _compositeListeners.size() > 0 )
                {
                    ( (CompositeSettingsListener)_compositeListeners.elementAt( 0 ) ).settingsChanged();
                }

                // The change is only queued, so listeners are told the panel is dirty.
                eventOccurred( this, new String(), MVEventListener.EVENT_DIRTY );

            }
        }
    }

    /*-------------------------------------------------------------------------
     * Handler for the RemoveAll button
     *-------------------------------------------------------------------------*/
    private void onRemoveAll()
    {

        int result = JOptionPane.showConfirmDialog( this, _labels
                .getString( "DoYouWantToRemoveAllTheChosenFaxHoldingScheduleSettings" )
                + " ?", _labels.getString( "RemoveAllFaxHoldingScheduleSettings" ), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE );// ask confirmation

        // Only Yes proceeds; any other answer leaves everything as it was.
        if( result == JOptionPane.YES_OPTION )
        {
            String key;

            Enumeration enumeration = _rowHash.keys();

            while( enumeration.hasMoreElements() )
            {
                key = (String)enumeration.nextElement();
                _rowHash.remove( key );
            }

            // The flag makes synchronize send one removeAll request before any other queued
            // operation; the rows and the pending adds and edits are discarded locally.
            _flagRemove = true;
            ( (SortedTableModel)_table.getModel() ).removeAllRenderers(); // Removes all rows from the table.

            _existingMaps.removeAllElements(); // clears the existing settings

            _addMaps.removeAllElements(); // clears all the values from the addMaps vector.

            _editMaps.removeAllElements(); // clears all the values from the editMaps vector.

            // With _ids empty, any schedule can be entered again before synchronizing.
            _ids.removeAllElements();

            // No rows remain and nothing is selected, so all three buttons go off; Edit and Remove
            // are null-checked because they exist only when supported.
            _removeAllButton.setEnabled( false );
            if( _removeButton != null )
            {
                _removeButton.setEnabled( false );
            }
            if( _editButton != null )
            {
                _editButton.setEnabled( false );
            }

            if( _compositeListeners.size() > 0 )
            {
                ( (CompositeSettingsListener)_compositeListeners.elementAt( 0 ) ).settingsChanged();
            }
            eventOccurred( this, new String(), MVEventListener.EVENT_DIRTY );
        }
    }

    /**
     * Enables or disables Edit and Remove together; either may be null when the setting does not
     * support that operation.
     */
    private void setState( boolean state )
    {
        if( _editButton != null )
        {
            _editButton.setEnabled( state );
        }

        if( _removeButton != null )
        {
            _removeButton.setEnabled( state );
        }
    }

    private void setSelectedRow( Vector selectedRow )
    {
        _selectedRow = selectedRow;
    }

    /**
     * Null before any press, or when the pressed key was found in neither _rowHash nor _rowAdd.
     */
    private Vector getSelectedRow()
    {
        return _selectedRow;
    }

    /**
     * A device is its own target when it is an SNMPPrinter or the path starts with its type or
     * with "Device"; otherwise each connected device whose type begins the path is used. E.g.
     * target "A;B", A a Printer, B a PrintServer connected to C of type Printer, path "Printer.x"
     * gives "A;C". Every id must already be in _deviceTypes.
     */
    private String getTarget( String target, String key )
    {
        String realTarget = "";

        StringTokenizer st = new StringTokenizer( target, ";" );
        while( st.hasMoreTokens() )
        {
            String deviceId = st.nextToken();
            String deviceType = (String)_deviceTypes.get( deviceId );
            if( deviceType.equals( "SNMPPrinter" ) || key.startsWith( deviceType ) || key.startsWith( "Device" ) )
            {
                realTarget += ( realTarget.length() > 0 ? ";" : "" ) + deviceId;
            }
            else
            {
                LinkedList connectedDevices = (LinkedList)_connectedDevices.get( deviceId );
                Iterator connectedDeviceList = connectedDevices != null ? connectedDevices.iterator() : new LinkedList().iterator();
                while( connectedDeviceList.hasNext() )
                {
                    String connectedDeviceId = (String)connectedDeviceList.next();
                    deviceType = (String)_deviceTypes.get( connectedDeviceId );
                    if( key.startsWith( deviceType ) )
                    {
                        realTarget += ( realTarget.length() > 0 ? ";" : "" ) + connectedDeviceId;
                    }
                }
            }
        }
        return realTarget;
    }

    /**
     * Groups the setting keys by target device, calls GetSettingInfo once per device and returns
     * the reply of the last call that succeeded, or null when no query was made or none succeeded;
     * _settingString and _functionString end up describing the last parameter.
     */
    private Element manageInfo()
    {
        Element e = null;

        HashMap queries = new HashMap( _params.size(), 2 );
        HashMap realRequest = new HashMap( _params.size() );
        Iterator iterator = _params.iterator();
        String param;
        while( iterator.hasNext() )
        {
            param = (String)iterator.next();
            // E.g. param "Printer.a.b" gives key "a.b", setting path "a.b" and function "b"; the
            // prefix only serves to pick the targets.
            String key = param.substring( param.indexOf( '.' ) + 1 );

            _settingString = key;
            _functionString = key.substring( key.lastIndexOf( "." ) + 1 );

            String target = getTarget( _target, param );

            StringTokenizer st = new StringTokenizer( target, ";" );

            String deviceId;
            while( st.hasMoreTokens() )
            {
                deviceId = st.nextToken();

                // One key list per device, so a device named by several parameters still gets a
                // single request.
                if( !queries.containsKey( deviceId ) )
                {
                    queries.put( deviceId, new ListElem() );
                }

                ( (ListElem)queries.get( deviceId ) ).add( key );

                // realRequest maps device id plus key back to "deviceId\nparam", which is used to
                // file each reply child into requestedData.
                realRequest.put( deviceId + key, deviceId + "\n" + param );
            }
        }

        if( queries.size() > 0 )
        {
            HashMap requestedData = new HashMap( _params.size() );

            MapElem settingProfile = new MapElem();
            settingProfile.addChild( "typeName", new StringElem( "deviceIdList" ) );
            ListElem typeData;
            StringTokenizer st;
            Enumeration enumeration;
            String childName;
            String deviceId;
            String temp;

            for( Iterator queriesIterator = queries.keySet().iterator(); queriesIterator.hasNext(); )
            {
                typeData = new ListElem();
                temp = (String)queriesIterator.next();
                st = new StringTokenizer( temp, ";" );
                // The map keys are single device ids, so typeData holds just that id, and the
                // settingType is that device's own type.
                deviceId = st.nextToken();
                typeData.add( deviceId );
                while( st.hasMoreTokens() )
                {
                    typeData.add( st.nextToken() );
                }

                settingProfile.addChild( "typeData", typeData );

                settingProfile.addChild( "settingType", new StringElem( (String)_deviceTypes.get( deviceId ) ) );
                try
                {
                    e = _conduit.callMethod( "settingManager", "GetSettingInfo",
                            new ListElem().add( settingProfile ).add( queries.get( temp ) ) );
                    for( enumeration = e.getChildNames(); enumeration.hasMoreElements(); )
                    {
                        childName = (String)enumeration.nextElement();
                        requestedData.put( realRequest.get( temp + childName ), e.getChild( childName ) );
                    }
                }
                catch( MethodException me )
                {
                    // A failing device is skipped and e keeps the previous successful reply.
                    continue;
                }
            }
        }
        return e;
    }

    /**
     * Create table with returned MapElem.
     * 
     * @param printerId the setting information element
     */
    private void createTableInfo( Element printerId )
    {

        MapElem printerInfo = (MapElem)printerId;

        // Declare all the variables needed.

        int counter;

        ElementIterator item;

        Element temp;

        MapElem templateData;

        _fields = new Vector( 2, 1 );

        // A named element is the setting map itself; an unnamed one wraps it, and its first child
        // is used.
        if( printerInfo.getName().trim().length() > 0 )
        {
            _resultMap = (MapElem)printerId;
        }
        else
        {
            _resultMap = (MapElem)printerInfo.iterator( true ).next();
        }

        // Rows are replaced only when the reply has a current list; without one the earlier rows
        // stay in _current.
        if( _resultMap.hasChild( "current" ) )
        {
            ListElem currentList = (ListElem)_resultMap.getChild( "current" );
            if( _current.size() > 0 )
            {
                _current.removeAllElements();
            }

            item = currentList.iterator( true );
            while( item.hasNext() )
            {
                _current.addElement( item.next() );
            }
        }
        // Row ids are gathered before the columns are read, so the duplicate checks also see the
        // rows just loaded.
        populateRowIds();
        templateData = (MapElem)_resultMap.getChild( "variableInformation" );

        // Obtain the fields information.
        item = ( (ListElem)templateData.getChild( "fields" ) ).iterator( true );

        while( item.hasNext() )
        {
            temp = item.next();

            _fields.addElement( temp );
        }

        // The key index selects the column used as the row key in _rowHash, _rowAdd, the mouse
        // handler and onRemove.
        _primaryKey = ( (IntegerElem)templateData.getChild( "primaryKey" ) ).intValue();

        // Obtains the supported operations.
        item = ( (ListElem)templateData.getChild( "supportedOperations" ) ).iterator();

        while( item.hasNext() )
        {
            temp = item.next();
            _supportedOperations.addElement( temp );

        }

        // Obtain table columns
        _tableColumns = new String[_fields.size()];

        if( _current.size() == 0 )
        {
            _headerStartIndex = 1; // start after id header
        }
        else
        {
            _headerStartIndex = 0;
        }

        // Titles follow _fields order, so _tableColumns[i] and _fields[i] always describe the same
        // column.
        for( counter = 0; counter < _fields.size(); counter++ )
        {
            MapElem map = (MapElem)_fields.elementAt( counter );

            _tableColumns[counter] = map.getChild( "title" ).stringValue();

        }

        // If the user hasn't pressed 'Refresh' the first time, create the table else not.
        if( !_refreshFlag )
        {
            createTable();
        }

        // Rows are added both on first build and after refresh; refresh has emptied the model
        // beforehand.
        populateTableRows();
    }

    private void createTable()
    {
        // Creates table.
        setLayout( new BorderLayout( 0, 5 ) );
        setBackground( Color.white );
        setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        // Single selection, so the mouse handler and the Edit and Remove buttons deal with one row
        // at a time.
        _table = new SortedTable();
        _table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // Declaring a cell renderer for the table.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            // Components supplied as cell values are shown as they are; other values use the
            // default label with focus painting turned off. Every cell follows the table's enabled
            // state.
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column )
            {
                Component c;
                if( value instanceof Component )
                {
                    c = (Component)value;
                }
                else
                {
                    c = super.getTableCellRendererComponent( table, value, isSelected, false, row, column );
                }

                c.setEnabled( table.isEnabled() );
                return c;
            }
        };

        // Listener for the table
        _table.addMouseListener( new MouseAdapter() {
            public void mousePressed( MouseEvent evt )
            {
                // The pressed row enables Edit and Remove, and its key column value picks the raw
                // row: from _rowHash for loaded or edited rows, from _rowAdd for rows added in
                // this session.
                _selectedRowIndex = _table.getSelectedRow();

                if( _selectedRowIndex > -1 )
                {
                    setState( true );
                    String key = (String)_table.getValueAt( _selectedRowIndex, _primaryKey );

                    Vector values = (Vector)_rowHash.get( key );

                    if( values != null )
                    {
                        setSelectedRow( values ); // stores the Vector of the selected values from the table
                    }
                    else
                    {
                        setSelectedRow( (Vector)_rowAdd.get( key ) );
                    }

                }
            }
        } );

        // Now, create the table columns with the necessary renderer.
        for( int i = 0; i < _tableColumns.length; i++ )
        {
            TableColumn column = new TableColumn( i );
            String temp = _tableColumns[i];

            // Capitalizes the title for the label key, e.g. "days" becomes "Days"; a title equal
            // to "type" in any case uses the "action" label. An empty title would make substring
            // throw.
            temp = temp.substring( 0, 1 ).toUpperCase() + temp.substring( 1 );

            if( temp.equalsIgnoreCase( "type" ) )
            {
                temp = "action";
            }

            // All columns share the single renderer defined above.
            column.setHeaderValue( _labels.getString( temp ) );
            column.setCellRenderer( renderer );
            _table.addColumn( column );
        }

        // Hide the internal id column from the user by sizing it to zero width.
        if( _table.getColumnModel().getColumn( 0 ).getHeaderValue().toString().equalsIgnoreCase( "*** Id ***" ) )
        {
            // The check compares the header after label lookup, so it depends on the label text of
            // column 0's title.
            _table.getColumnModel().getColumn( 0 ).setMaxWidth( 0 );
            _table.getColumnModel().getColumn( 0 ).setMinWidth( 0 );
            _table.getTableHeader().getColumnModel().getColumn( 0 ).setMaxWidth( 0 );
            _table.getTableHeader().getColumnModel().getColumn( 0 ).setMinWidth( 0 );

        }

        // Declare necessary components.
        InnerScrollPane pane = new InnerScrollPane( _table, true );
        pane.setBorder( BorderFactory.createLineBorder( Color.black ) );
        pane.getViewport().setBackground( Color.white );

        // Declare and add the title label.

        _functionString = _functionString.substring( 0, 1 ).toUpperCase() + _functionString.substring( 1 );
        // The title label comes from the capitalized function name, and _functionString keeps that
        // capitalized form from here on.
        JLabel title = new JLabel( _labels.getString( _functionString ) + " :" );

        title.setFont( FontFactory.getInstance().deriveFont( title.getFont(), Font.BOLD ) );

        JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        panel.setBorder( BorderFactory.createEmptyBorder() );
        panel.setOpaque( false );

        panel.add( title );

        // Adding Buttons.
        JPanel vPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        vPanel.setBackground( Color.white );

        // A button is made only for each listed operation, so any of the four button fields can
        // stay null.
        for( int i = 0; i < _supportedOperations.size(); i++ )
        {
            if( ( (StringElem)_supportedOperations.elementAt( i ) ).stringValue().equals( "add" ) )
            {
                // Declare and add Add button.
                _addButton = new MVPButton( "Add..." );
                vPanel.add( _addButton );

                _addButton.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent evt )
                    {
                        onAdd();
                    }
                } );
            }
            else if( ( (StringElem)_supportedOperations.elementAt( i ) ).stringValue().equals( "modify" ) )
            {
                // Declare and add Edit button.
                _editButton = new MVPButton( "Edit..." );

                vPanel.add( _editButton );

                _editButton.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent evt )
                    {
                        onEdit();
                    }
                } );
                // Edit starts disabled until a row is pressed.
                _editButton.setEnabled( false );
            }
            else if( ( (StringElem)_supportedOperations.elementAt( i ) ).stringValue().equals( "remove" ) )
            {
                // Declare and add Remove button.
                _removeButton = new MVPButton( "Remove" );

                vPanel.add( _removeButton );

                _removeButton.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent evt )
                    {
                        onRemove();
                    }
                } );

                _removeButton.setEnabled( false );
            }
            else if( ( (StringElem)_supportedOperations.elementAt( i ) ).stringValue().equals( "removeAll" ) )
            {
                _removeAllButton = new MVPButton( "RemoveAll" );
                vPanel.add( _removeAllButton );
                // Remove All starts disabled when no rows were loaded.
                if( _current.size() <= 0 )
                {
                    _removeAllButton.setEnabled( false );
                }

                _removeAllButton.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent evt )
                    {
                        onRemoveAll();
                    }
                } );
            }
        }

        // The title, table and button panels are attached on the Swing event thread with
        // invokeLater.
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                add( panel, BorderLayout.NORTH );
                add( pane, BorderLayout.CENTER );

                add( vPanel, BorderLayout.SOUTH );
            }
        } );

    }

    /**
     * It takes the data of the current elements and puts them in the Hashtable for future reference.
     */
    private void populateTableRows()
    {

        Vector tempVector;
        // _existingMaps is rebuilt from the rows on every load.
        _existingMaps = new Vector();

        Element tempElement = null;

        for( int r = 0; r < _current.size(); r++ ) // Now, populated Table
        {
            tempElement = (Element)_current.elementAt( r );
            Vector[] values = new Vector[1];
            values[0] = arrangeTableData( tempElement );

            Vector rowData2 = new Vector(); // for the renderer to display text to user
            Vector rowData = new Vector(); // for id of the element, e.g. row["rowid"]

            if( values != null && values.length > 0 && values[0] != null )
            {
                for( int m = 0; m < values[0].size(); m++ )
                {

                    // A vector cell is a choice value: its first element, the stored value, goes
                    // to rowData and its second, the option text, to rowData2; e.g. ["v", "Text"]
                    // keeps "v" as data and shows "Text".
                    if( values[0].elementAt( m ) instanceof Vector )
                    {
                        tempVector = (Vector)values[0].elementAt( m );
                        // Code to populate RowData
                        if( tempVector.size() > 0 )
                        {
                            if( LOG.isDebugEnabled() )
                            {
                                LOG.debug( "populateTableRows() - tempVector = " + tempVector );
                            }
                            rowData.addElement( tempVector.elementAt( 0 ).toString() );
                            rowData2.addElement( tempVector.elementAt( 1 ).toString() );
                        }
                    }
                    else
                    {
                        // Plain cells, null ones included, go unchanged into both vectors.
                        rowData.addElement( values[0].elementAt( m ) );
                        rowData2.addElement( values[0].elementAt( m ) );
                    }

                }
            }

            // The row is keyed by its primary-key column, so every row needs a value there; a null
            // key makes Hashtable throw a NullPointerException.
            _rowHash.put( rowData.elementAt( _primaryKey ), rowData );

            if( _mapExisting != null )
            {
                _existingMaps.addElement( _mapExisting );
            }
            // Now, adding the renderers.
            RowRenderer rr = new RowRenderer( rowData2 );
            ( (SortedTableModel)_table.getModel() ).addRenderer( rr );
        }
    }

    private Vector arrangeTableData( Element elem )
    {

        Vector tempVector = new Vector( 2, 1 );

        // Used for getting values from the table

        Object temp;

        // Counts which of days, hour, id and type the row has and reads that many leading columns
        // by index; e.g. a row with id, days and hour reads columns 0 to 2 whatever their titles,
        // so the fields present must be the first columns.
        int howmanyVariables = 0;

        if( elem.hasChild( "days" ) )
        {
            howmanyVariables++;
        }
        if( elem.hasChild( "hour" ) )
        {
            howmanyVariables++;
        }
        if( elem.hasChild( "id" ) )
        {
            howmanyVariables++;
        }
        if( elem.hasChild( "type" ) )
        {
            howmanyVariables++;
        }

        String str;

        _mapExisting = new MapElem();

        for( int m = 0; m < howmanyVariables; m++ ) // Adds elements in the 'arraylist' to the table
        {
            temp = null;
            str = "";
            // Column m's value comes from the child named by its title; a missing child leaves
            // null in the row and "" in _mapExisting.
            if( ( (MapElem)elem ).hasChild( _tableColumns[m].toString() ) )
            {
                str = ( ( (MapElem)elem ).getChild( _tableColumns[m].toString() ).stringValue() );
                temp = str;

            }

            String value = ( (MapElem)_fields.elementAt( m ) ).getChild( "title" ).stringValue();
            String columnName = _tableColumns[m].toString();

            if( value.equals( columnName ) ) // If the value name and display name are same
            {

                // If combobox, list the text instead of values
                if( ( (MapElem)_fields.elementAt( m ) ).hasChild( "0.text" ) )
                {
                    // Without a current list the stored value is compared with 0.value, 1.value
                    // and so on; the first match gives [value, text], and no match leaves the
                    // plain string.
                    if( !_resultMap.hasChild( "current" ) )
                    {
                        String title = ( (StringElem)( (MapElem)_fields.elementAt( m ) ).getChild( "title" ) ).stringValue();
                        String valueString = null;
                        Element current = null;

                        if( elem.hasChild( title ) )
                        {
                            current = elem.getChild( title );
                        }

                        if( current instanceof StringElem )
                        {
                            valueString = ( (StringElem)current ).stringValue();
                        }
                        else if( current instanceof IntegerElem )
                        {
                            valueString = new String( ( (IntegerElem)current ).stringValue() );
                        }

                        int counter = 0;

                        while( ( (MapElem)_fields.elementAt( m ) ).hasChild( counter + ".text" ) )
                        {
                            if( valueString != null
                                    && valueString.equals( ( (MapElem)_fields.elementAt( m ) ).getChild(
                                            counter + ".value" ).stringValue() ) )
                            {
                                Vector temp2 = new Vector( 2 );
                                str = ( (MapElem)_fields.elementAt( m ) ).getChild( counter + ".value" ).stringValue();
                                temp2.addElement( str );
                                temp2.addElement( ( (MapElem)_fields.elementAt( m ) ).getChild( counter + ".text" ).stringValue() );
                                temp = temp2;
                                break;
                            }
                            counter++;
                        }

                    }
                    else
                    {
                        // With a current list the stored value is taken as the option number: a
                        // value of "1" reads 1.value and 1.text.
                        Vector temp2 = new Vector();

                        temp2.addElement( ( (MapElem)_fields.elementAt( m ) ).getChild( temp + ".value" ).stringValue() );
                        temp2.addElement( ( (MapElem)_fields.elementAt( m ) ).getChild( temp + ".text" ).stringValue() );
                        temp = temp2;
                    }
                }
                String title = ( (MapElem)_fields.elementAt( m ) ).getChild( "title" ).stringValue();
                // _mapExisting records the raw string under the field title.
                _mapExisting.addChild( title, new StringElem( str ) );
            }
            tempVector.addElement( temp );
        }

        LOG.debug( tempVector );
        return tempVector;
    }

    /**
     * Walks the reply depth first, joining names with dots; a node with a variableInformation
     * child is recorded under its path and not descended into. E.g. {a: {b:
     * {variableInformation}}} yields the entry "a.b".
     */
    private void extractSettings( String prefix, Element e, HashMap hash )
    {
        for( Enumeration enumeration = e.getChildNames(); enumeration.hasMoreElements(); )
        {
            String key = (String)enumeration.nextElement();
            Element child = e.getChild( key );
            if( child.hasChild( "variableInformation" ) )
            {
                hash.put( ( prefix.length() > 0 ? prefix + "." : "" ) + key, child );
            }
            else
            {
                extractSettings( ( prefix.length() > 0 ? prefix + "." : "" ) + key, child, hash );
            }
        }
    }

    /**
     * Replaces the selected row with the values entered in the dialog.
     */
    private void edit()
    {
        // The selected row's first value is its key before the edit.
        String selectedId = (String)getSelectedRow().elementAt( 0 );

        // If the selected value is an existing value
        Enumeration enumeration = _rowHash.keys();
        while( enumeration.hasMoreElements() )
        {
            // Loaded row: queued as a modify with modifyName holding the old key, re-keyed in
            // _rowHash under the new first value, and dropped from _existingMaps.
            if( selectedId.equals( enumeration.nextElement() ) )
            {
                _mapValue.addChild( "modifyName", new StringElem( selectedId ) );
                _editMaps.addElement( _mapValue );
                _rowHash.remove( selectedId );
                _rowHash.put( _valueVector2.elementAt( 0 ), _valueVector2 );

                // remove from _existingMaps
                for( int i = 0; i < _existingMaps.size(); i++ )
                {
                    MapElem tempMap = (MapElem)_existingMaps.elementAt( i );
                    if( tempMap.hasChild( "id" ) && ( (StringElem)tempMap.getChild( "id" ) ).stringValue().equals( selectedId ) )
                    {
                        _existingMaps.removeElementAt( i );
                    }
                }
            }
        }

        // If the selected value is an 'added' value
        Enumeration enumeration1 = _rowAdd.keys();
        while( enumeration1.hasMoreElements() )
        {
            // Row added in this session: its pending add is replaced in place by the new values,
            // so the device receives a single add with the edited values, and _rowAdd is re-keyed.
            if( selectedId.equals( enumeration1.nextElement().toString() ) )
            {
                for( int i = 0; i < _addMaps.size(); i++ )
                {
                    if( ( (MapElem)_addMaps.elementAt( i ) ).getChild( "id" ).stringValue().equals( selectedId ) )
                    {
                        _addMaps.removeElementAt( i );
                        _addMaps.add( i, _mapValue );
                        _rowAdd.remove( selectedId );
                        _rowAdd.put( _valueVector2.elementAt( 0 ), _valueVector2 );
                    }
                }
            }
        }

        // The old row's renderer is removed and a new one built from the display texts is appended
        // to the model.
        RowRenderer renderer = (RowRenderer)( (SortedTableModel)_table.getModel() ).getRenderer( _selectedRowIndex );
        ( (SortedTableModel)_table.getModel() ).removeRenderer( renderer );
        RowRenderer newRenderer = new RowRenderer( _valueVector );
        ( (SortedTableModel)_table.getModel() ).addRenderer( newRenderer );
        setState( false ); // disable remove and edit buttons
    }

    private void getTableData( Element e1 )
    {
    }

    /**
     * Inner class definition - RowRenderer
     * 
     */

    private class RowRenderer implements SortedTableRenderer
    {
        /**
         * One row's display values, indexed by column.
         */
        private Vector _rowData;

        RowRenderer( Vector rowData )
        {
            _rowData = rowData;
            if( LOG.isDebugEnabled() )
            {
                LOG.debug( "RowRenderer: " + rowData );
            }
        }

        /**
         * Writes are ignored; isEditable returns false for every column.
         */
        public void setValue( int column, Object val )
        {
        }

        /**
         * Null and String values are drawn as labels; any other value reports its own class.
         */
        public Class getColumnClass( int column )
        {
            if( getValue( column ) == null )
            {
                return JLabel.class;
            }
            return getValue( column ) instanceof String ? JLabel.class : ( getValue( column ).getClass() );
        }

        public Object getValue( int column )
        {
            Object tempReturn = null;

            try
            {

                // Each value is first tried as a label key, so a stored key shows its localized
                // text; with no such label the raw value is shown, and a column past the row's end
                // shows "".
                tempReturn = VisualProxy._labels.getStringWithException( (String)_rowData.elementAt( column ) );
            }
            catch( ArrayIndexOutOfBoundsException aie ) // If the column is out of range.
            {
                tempReturn = "";
            }
            catch( MissingResourceException mre ) // If resource not found.
            {
                tempReturn = _rowData.elementAt( column );
            }

            return tempReturn;
        }

        public boolean isEditable( int column )
        {
            return false;
        }

    }
}
