/*
 * Shows a device's destination settings as a table of rows and lets the user add, edit, remove or
 * remove all rows through a dialog, then sends the queued changes to the setting manager. The
 * constructors record the target string and the setting parameter names. initialize classifies
 * each target by its familyId, fetches setting info (from the device policy service for several
 * targets, or through manageInfo for one) and passes it to createTableInfo, which builds the
 * columns, the buttons and the rows. Loaded rows live in _rowHash and rows added this session in
 * _rowAdd, both keyed by the primary-key value, while _addMaps, _editMaps, _removeMaps and
 * _flagRemove hold pending changes. For a single target, synchronize sends removeAll, then modify,
 * then remove calls, clears the queues and calls refresh, which reruns initialize without
 * rebuilding the table.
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

/**
 * Implements MVDialogListener so that dialogAboutToClose can check the add/edit dialog's input for
 * a duplicate key and apply it to the table before the dialog closes.
 */
public class DestinationSettingsMacroTable extends MVPanel implements MVDialogListener
{
   /**
    * Set by refresh so that createTableInfo only repopulates rows into the existing table instead
    * of calling createTable again; initialize sets it back to false at its end.
    */
   private boolean _refreshFlag = false;
   
   private static final Log LOG = LogFactory.getLog(DestinationSettingsMacroTable.class);
   /**
    * Either one device id or several ids joined by ';'. A ';' switches initialize and synchronize
    * to their multi-target paths.
    */
   private String _target;
   private String _key;
   /**
    * Maps each non-SNMP target to a LinkedList of connected device names; initialize puts at most
    * one name in each list.
    */
   private Map _connectedDevices = new HashMap(20);
   /**
    * Keyed by "target-name"; holds a parenthesised label for the connection, and is filled only
    * when a target reports more than one connected device.
    */
   private Map _connectedSuffixes = new HashMap(20);
   /**
    * Maps each target to "PrintServer", "Printer" or "SNMPPrinter", and each connected device name
    * to its category; getTarget uses it to choose which device a setting goes to.
    */
   private Map _deviceTypes = new HashMap(20);
   /**
    * Setting parameter names: one per key under the config's ".table" section, or the single
    * propMove string from the element-based constructor.
    */
   private List _params = new LinkedList();
   /**
    * Current row elements copied from the setting info's "current" list, or replaced through
    * setTableData; populateTableRows builds one table row from each.
    */
   private Vector _current = new Vector(2, 1);
   /**
    * Field descriptor MapElems from variableInformation.fields, in column order; each has a
    * "title" and may have "N.value"/"N.text" pairs for enumerated choices.
    */
   private Vector _fields;
   /**
    * Rows loaded from the device, keyed by their primary-key column value; each value is the
    * Vector of raw cell values, with the real password instead of the mask.
    */
   private Hashtable _rowHash = new Hashtable(10);
   /**
    * Rows added through the dialog during this session, keyed and shaped like _rowHash entries, so
    * that selection, edit and remove can tell them apart from loaded rows.
    */
   private Hashtable _rowAdd = new Hashtable(10);
   /**
    * StringElems from variableInformation.supportedOperations; createTable makes an Edit, Remove
    * or RemoveAll button only for "modify", "remove" or "removeAll".
    */
   private Vector _supportedOperations = new Vector(2, 1);
   /**
    * Column titles in field order; they are also the child names that arrangeTableData reads from
    * each row element.
    */
   private String[] _tableColumns;
   private SortedTable _table;
   private MVPButton _addButton;
   private MVPButton _editButton;
   private MVPButton _removeButton;
   private MVPButton _removeAllButton;
   private String _functionString;
   private VisualProxy _destinationProxy;
   private MVDialog _dialog;
   private Vector _compositeListeners = new Vector();
   private String _operation;
   private String _settingString;
   /**
    * Pending changes: title-to-value maps to add, edited maps carrying "modifyName", maps to
    * remove, and the maps of the rows currently shown.
    */
   private Vector _addMaps = new Vector();
   private Vector _editMaps = new Vector();
   private Vector _removeMaps = new Vector();
   private Vector _existingMaps = new Vector();
   /**
    * Index of the column whose value identifies a row; it stays -1 until createTableInfo reads
    * primaryKey from the setting info.
    */
   private int _primaryKey = -1;
   /**
    * Raw value Vector of the row last pressed, taken from _rowHash or _rowAdd; onEdit sends it as
    * selectedValue and edit() reads the old key from it.
    */
   private Vector _selectedRow;
   /**
    * View index of the row chosen by the last mouse press, or -1 when nothing is selected;
    * onRemove does nothing while it is -1.
    */
   private int _selectedRowIndex = -1;
   /**
    * Set by onRemoveAll; the next single-target synchronize sends one removeAll call and then
    * clears it.
    */
   private boolean _flagRemove;
   /**
    * The MapElem that holds "current" and "variableInformation"; arrangeTableData checks it for
    * "current" to decide how enumerated fields are decoded.
    */
   private MapElem _resultMap;
   /**
    * For each dialog field in order, _valueVector holds the text shown in the table (a ListElem's
    * second child) and _valueVector2 the raw value that is stored (its first child).
    */
   private Vector _valueVector;
   private Vector _valueVector2;
   /**
    * Title-to-raw-value map built from the dialog; it is queued as an add or, with "modifyName"
    * added, as an edit.
    */
   private MapElem _mapValue;
   /**
    * Title-to-value map of the row last arranged, with the password unmasked; populateTableRows
    * appends it to _existingMaps.
    */
   private MapElem _mapExisting;
   /**
    * Listener context given to the dialog, with the panel under "Object"; kept so that shutDown
    * can detach it.
    */
   private Hashtable _hashListener;
   /**
    * _realPassword holds the last Password value read from a row; cells show _pseudoPassword in
    * its place, and populateTableRows swaps it back when storing raw values.
    */
   private String _realPassword;
   private String _pseudoPassword = "********";

   /**
    * Reads the target from "Target" and the config key from "Settings", using the supplied
    * ConfigResource when "ConfigResource" is present and _core otherwise.
    */
   public DestinationSettingsMacroTable(OutputConduit conduit, Hashtable info)
   {
      this(conduit, (String) info.get("Target"), (String) info.get("Settings"), info.containsKey("ConfigResource") ? (ConfigResource) info.get("ConfigResource") : _core);
   }
   
   /**
    * Collects the value of every config key under key + ".table" into _params; no table is built
    * until initialize runs.
    */
   public DestinationSettingsMacroTable(OutputConduit conduit, String target, String key, ConfigResource configRes)
   {
      super(conduit, true, true);
      _target = target;
      _key = key;

      Enumeration e = configRes.getKeys(_key + ".table");

      int cnt=0;
      while(e.hasMoreElements())
      {
         String settingName = (String) e.nextElement();
         String name = configRes.getValue(_key + ".table." + settingName);

         _params.add(name);
         ++cnt;
      }
   }
   

   /**
    * Builds the table at once from a setting-info element; the function name is the text after the
    * last dot, so "a.b.email" gives "email". _target is not set on this path.
    */
   public DestinationSettingsMacroTable(OutputConduit outputConduit, Element result, String propMove)
   {
      super(outputConduit);
      _functionString = propMove.substring(propMove.lastIndexOf(".") + 1, propMove.length());
      createTableInfo(result);
      _params.add(propMove);
   }
  

   /**
    * Resolves device types and connected devices for every target, then loads the setting info and
    * builds or refreshes the table; a conduit failure replaces the whole panel with an error box.
    */
   public void initialize()
   {
      try
      {
         StringTokenizer st = new StringTokenizer(_target,";");
         
         while(st.hasMoreTokens())
         {
            String target = st.nextToken();
            
            // familyId picks the device type: below -1 is a PrintServer, -1 through 65536 a
            // Printer, and anything larger, such as 70000, an SNMPPrinter.
            Element familyIdElem = _conduit.getData(target + ".familyId");
            int familyId = familyIdElem.intValue();

            String devType;
            
            if (familyId < -1)
               devType =  "PrintServer";
            else if (familyId <= 65536)
               devType =  "Printer";
            else
               devType =  "SNMPPrinter";
            
            _deviceTypes.put(target,devType);
            
            // Only non-SNMP targets get a connected-device list; only the first child of
            // connectedDevices is read, and its category is recorded as that device's type.
            if(!devType.equals("SNMPPrinter"))
            {
               // assume we only get one for now
               LinkedList connected = new LinkedList();
               
               Element conDevicesElem = _conduit.getData(target + ".connectedDevices");
               
               ElementIterator conDevicesIter = conDevicesElem.iterator();
               
               if(conDevicesIter.hasNext())
               {
                  Element conDeviceElem = conDevicesIter.next(); // assume only zero or one
                  
                  String name = conDeviceElem.getChild("name").stringValue();
                  connected.add(name);
                  
                  _deviceTypes.put(name,_conduit.getData(name + ".category").stringValue());

                  // The suffix label key is the value of the child named after the type, e.g.
                  // "connectedToPrinterVia" for a Printer; when that label is missing, the
                  // "Unknown" label is used.
                  if(conDevicesElem.getNumChildren() > 1)
                  {
                     String suffix;
                     
                     try
                     {
                        suffix = "("+ _labels.getStringWithException(conDeviceElem.getChild("connectedTo"+devType+"Via").stringValue()) + ")";
                     }
                     catch(MissingResourceException mre)
                     {
                        suffix = "(" + _labels.getString("Unknown") + ")";
                     }

                     _connectedSuffixes.put(target+"-"+name,suffix);
                  }
               }
               
               _connectedDevices.put(target, connected);
            }
         }
         
         // With several targets, the PrintServer setting info from the DevicePolicy service is
         // flattened into dotted paths, and the first param whose text after its first dot equals
         // a path, e.g. "X.mfp.destinations.email" against "mfp.destinations.email", builds the
         // table; the return stops after that first match.
         if(_target != null && _target.indexOf(";") > -1)
         {
            HashMap infoMap = new HashMap(50);
            
            extractSettings("",_conduit.callRule("CallService",new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("GetSettingInfoByType").add(new ListElem().add("PrintServer")))), infoMap);
            
            for(Iterator iter = infoMap.keySet().iterator(); iter.hasNext();)
            {
               String key = (String) iter.next();

               for(Iterator iter2 = _params.iterator(); iter2.hasNext();)
               {
                  String params = (String) iter2.next();
                  
                  if(params.substring(params.indexOf(".")+1).equals(key))
                  {
                     Element result = (Element) infoMap.get(key);
                     
                     _settingString = key;
                     _functionString = key.substring(key.lastIndexOf(".")+1);
                     createTableInfo(result);
                     return;
                  }
               }
            }
         }
         else if(_target != null)
         {
            // With one target, manageInfo returns one device's setting info; null, when no call
            // succeeded or no device was resolved, raises an error-message event instead of a
            // table.
            Element info = manageInfo();
            if(info != null)
               createTableInfo(info);
            else
               eventOccurred(this, _labels.getString("Error"), MVEventListener.EVENT_ERRORMESSAGE);
         }
      }
      catch(OutputConduitException ex)
      {         
         // The error layout is built through invokeLater so that the panel's components are
         // changed on the event thread.
         SwingUtilities.invokeLater(
            new Runnable()
            {
               public void run()
               {
                  removeAll();
                  setLayout(new BorderLayout());
                  setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                  
                  JLabel errorLabel = new JLabel(_labels.getString("Error"));
                  errorLabel.setBackground(Color.white);
                  errorLabel.setOpaque(true);
                  errorLabel.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createLineBorder(Color.darkGray),
                     BorderFactory.createEmptyBorder(10, 10, 10, 10)
                  ));
                  
                  add(errorLabel, BorderLayout.NORTH);
                  
                  revalidate();
                  repaint();
               }
            }
         );
      }

      _refreshFlag = false;
   }

   
   /**
    * Needs _table to exist already. It drops every renderer and loaded row so that the initialize
    * call below refills the same table from fresh device data.
    */
   public void refresh()
   {      
      // the flag keeps initialize from rebuilding the table itself
      // get rid of all table renderers too
      _refreshFlag = true;
      ((SortedTableModel)_table.getModel()).removeAllRenderers();
      
      Enumeration e1 = _rowHash.keys();
      while(e1.hasMoreElements())
         _rowHash.remove(e1.nextElement());
      
      initialize();
   }
   
   
   /**
    * The monitor counts each SetSetting call through incrementCalls and
    * methodSucceeded/methodFailed, and finalCall closes the count. With several targets only the
    * filter is built and no setting call is made; with one target the queued changes are sent in a
    * fixed order: removeAll, then each modify, then each remove.
    */
   public void synchronize(SynchronizationListener listener)
   {
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
      // Every SetSetting call shares this filter: PrintServer settings selected by a list of
      // device ids under typeData.
      MapElem filterElem = new MapElem();
      filterElem.addChild("settingType", new StringElem("PrintServer"));
      filterElem.addChild("typeName", new StringElem("deviceIdList"));
      ListElem targetList = new ListElem();
      if(_target.indexOf(";") > -1)
      {
         StringTokenizer tok = new StringTokenizer(_target,";");
         
         while(tok.hasMoreTokens())
         {
            targetList.add(tok.nextToken());
            filterElem.addChild("typeData", targetList);
         }
      }
      else
      {
         targetList.add(_target);
         filterElem.addChild("typeData", targetList);
         
         //
         // These blocks can be made more DRY and shared through inheritance.
         //
         if(_flagRemove)
         {
            MapElem tempMap = new MapElem();
            tempMap.addChild("setting", new StringElem(_settingString));
            tempMap.addChild("operation", new StringElem("removeAll"));
            tempMap.addChild("value", new MapElem());

            Enumeration keys;
            String key;
            Element element;
            try
            {
               monitor.incrementCalls();
               // Each SetSetting call gets a fresh id from GetUniqueId; its arguments are that id,
               // the filter, a one-item operation list and a null element.
               Element resultSet = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(filterElem).add(new ListElem().add(tempMap)).add(NullElem.getInstance()));
               
               // Result children are keyed by device id; each one's state and its result under
               // "mfp.destinations." plus the lower-cased function name, e.g.
               // "mfp.destinations.email", produce a message for ERROR or WARNING.
               keys = resultSet.getChildNames();
               while(keys.hasMoreElements())
               {
                  key = (String) keys.nextElement();
                  element = resultSet.getChild(key);
                  String status = element.getChild("state").stringValue();
                  String name = element.getChild("results").getChild("mfp.destinations." + _functionString.toLowerCase()).stringValue();
                  if(status.equals("ERROR"))
                  {
                     eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(key,"getName").stringValue() + ", " + _labels.getString(name), MVEventListener.EVENT_ERRORMESSAGE);
                  }
                  else if(status.equals("WARNING"))
                  {
                     eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(key,"getName").stringValue() + "-" + _labels.getString(name), MVEventListener.EVENT_ERRORMESSAGE);
                  }
               }            
               monitor.methodSucceeded(null, null, null, null);
            }
            catch(MethodException mex)
            {
               monitor.methodFailed(mex);
            }
            catch(NoSuchElementException nsee)
            {
               if (LOG.isDebugEnabled()) 
                   LOG.debug(nsee.getMessage());
               monitor.methodSucceeded(null, null, null, null);
            }
            // Cleared whether or not the call succeeded, so a failed Remove All is not retried by
            // a later synchronize.
            _flagRemove = false;
         }

         // One SetSetting call per edited map; each map carries the new values plus "modifyName",
         // the row's key before the edit.
         if(_editMaps.size() > 0)
         {
            for(int i = 0; i < _editMaps.size(); ++i)
            {            
               MapElem tempMap = new MapElem();
               tempMap.addChild("setting", new StringElem(_settingString));
               tempMap.addChild("operation", new StringElem("modify"));
               tempMap.addChild("value", (MapElem)_editMaps.elementAt(i));
               
               try
               {
                  monitor.incrementCalls();
                  Element resultSet = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(filterElem).add(new ListElem().add(tempMap)).add(NullElem.getInstance()));
                  monitor.methodSucceeded(null, null, null, null);
               }
               catch(MethodException mex)
               {
                  monitor.methodFailed(mex);
               }   
            }            
         }

         // Cleared even when a modify call failed, so failed edits are dropped and not resent.
         _editMaps.clear();
         // Each queued map names a removed row by its title-to-value pairs.
         if(_removeMaps.size() > 0)
         {
            for(int i = 0; i < _removeMaps.size(); ++i)
            {     
               MapElem tempMap = new MapElem();
               tempMap.addChild("setting", new StringElem(_settingString));
               tempMap.addChild("operation", new StringElem("remove"));
               tempMap.addChild("value", (MapElem)_removeMaps.elementAt(i));            
                              
               try
               {
                  monitor.incrementCalls();
                  Element resultSet = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(filterElem).add(new ListElem().add(tempMap)).add(NullElem.getInstance()));
                  monitor.methodSucceeded(null, null, null, null);
               }
               catch(MethodException mex)
               {
                  monitor.methodFailed(mex);
               }
            }

            _removeMaps.clear();
         }         
      }
     
      // The clean event marks the panel as saved, and refresh reloads the rows from the device.
      monitor.finalCall();
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
      refresh();
   }
   

   /**
    * Existing rows stay in the table; clearTableData removes them when the data is to be replaced.
    */
   public void setTableData(Vector data)
   {
      _current = data;
      populateTableRows();
   }
   
   
   /**
    * Removes loaded rows and renderers but leaves _rowAdd and the pending change queues as they
    * are.
    */
   public void clearTableData()
   {
      Enumeration e1 = _rowHash.keys();
      while(e1.hasMoreElements())
         _rowHash.remove(e1.nextElement());
      ((SortedTableModel)_table.getModel()).removeAllRenderers();
   }
   
   
   /**
    * Each getter returns the internal Vector itself, so a caller's changes affect the queues that
    * synchronize and onRemove use.
    */
   public Vector getAddedData()
   {
      return _addMaps;
   }
   
   
   public Vector getEditedData()
   {
      return _editMaps;
   }
   
   
   public Vector getExistingData()
   {
      return _existingMaps;
   }
   

   /**
    * Each setting-data entry is a Vector of two HashMaps: the first holds the field "title", the
    * second its "value" Element. Returns ["ERROR", message key] to reject the input, or [""] to
    * accept it.
    */
   public Vector dialogAboutToClose(MVDialog dialog, String str)
   {
      Vector _data = ((DestinationSettingsPanel) _destinationProxy).getSettingData();
      _valueVector = new Vector(2, 1);
      _valueVector2 = new Vector(2, 1);
      Vector returnResults = new Vector(2, 1);
      _mapValue = new MapElem();
      
      if(_data != null && _data.size() > 0)
      {
         for(int i = 0; i < _data.size(); i++)
         {
            Vector data = (Vector)_data.elementAt(i);
            String value1 = "";
            String value2 = "";
            HashMap map1 = (HashMap)data.elementAt(0);
            HashMap map2 = (HashMap)data.elementAt(1);
         
            String key = (String)map1.get("title");
            Element e = (Element)map2.get("value");
            // A ListElem value is a (value, text) pair; anything else is both stored and shown as
            // its plain string.
            if(e instanceof ListElem)
            {
               value1 = e.getChild(0).stringValue();
               value2 = e.getChild(1).stringValue();
            }
            else
               value2 = value1 = e.stringValue();

            _mapValue.addChild(key, new StringElem(value1 == null ? "" : value1));
            _valueVector.addElement(value2);
            _valueVector2.addElement(value1);
         }
         
         // Duplicates are checked only against loaded rows in _rowHash. For a primary field titled
         // "userID", the message key is "DuplicateuserIDExists".
         if(_rowHash.containsKey(_valueVector2.elementAt(_primaryKey)))
         {
            if(_operation != null)
            {
               if(_operation.equals("Add"))
               {
                  returnResults.addElement("ERROR");
                  returnResults.addElement("Duplicate" + ((MapElem)_fields.elementAt(_primaryKey)).getChild("title").stringValue() + "Exists");
               }
               else if(_operation.equals("Edit"))
               {
                  // An edit that keeps the selected row's own key is allowed; only a change to a
                  // key that another loaded row already has is rejected.
                  String selectedRow = (String) getSelectedRow().elementAt(_primaryKey);
                  
                  if(!((String) _valueVector2.elementAt(_primaryKey)).equals(selectedRow))
                  {
                     returnResults.addElement("ERROR");
                     returnResults.addElement("Duplicate" + ((MapElem)_fields.elementAt(_primaryKey)).getChild("title").stringValue() + "Exists");
                  }
                  else
                  {
                     edit();
                     
                     if(_compositeListeners.size() > 0)
                        ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
                  }
               }
            }
         }
         else
         {
            // A new key is accepted. An add queues the map, shows the display values as a new row,
            // records the raw values in _rowAdd and enables Remove All.
            returnResults.addElement("");
            
            if(_operation != null && _operation.equals("Add"))
            {     
               _addMaps.addElement(_mapValue);      
               RowRenderer rr = new RowRenderer(_valueVector);
               ((SortedTableModel)_table.getModel()).addRenderer(rr);
               _rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
               if(_removeAllButton != null)
                  _removeAllButton.setEnabled(true);
            }
            else if(_operation  != null && _operation.equals("Edit"))
            {
               edit();
            }
            
            // Only the first registered composite listener is told about the change.
            if(_compositeListeners.size() > 0)
               ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
         }
      }

      // The dirty event is fired on every path, including a rejected duplicate.
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      
      return returnResults;
   }

   public void dialogClosing(MVDialog dialog, String str)
   { }


   public void dialogOpening(MVDialog dialog)
   { }


   /**
    * Listeners are kept in order, but the handlers notify only the first one.
    */
   public void addCompositeSettingsListener(CompositeSettingsListener listener)
   {
      _compositeListeners.addElement(listener);
   }
   
   
   public void removeCompositeSettingsListener(CompositeSettingsListener listener)
   {
      _compositeListeners.removeElement(listener);
   }
   
   
   /* (non-Javadoc)
    * @see com.dranotia.clientui.MVPanel#shutDown()
    */
   public void shutDown()
   {
      if(_destinationProxy != null)
      {
         _destinationProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
         _destinationProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
      }
      
      if(_dialog != null)
         _dialog.removeMVDialogListener(_hashListener);
         
      super.shutDown();
   }

   /**
    * Opens an add dialog for the current function. The name is capitalized, so "email" gives
    * "Email" and the title label key "EmailDestinations". This panel listens for the proxy's dirty
    * and clean events, and dialogAboutToClose receives the result.
    */
   private void onAdd()
   {
      _operation = "Add";      
      Hashtable clientProperties = new Hashtable(5);
      String capFunctionString = _functionString.substring(0,1).toUpperCase() + _functionString.substring(1,_functionString.length());
      clientProperties.put("operation", "Add");
      clientProperties.put("fields", _fields);
      clientProperties.put("title", _labels.getString(capFunctionString + "Destinations"));   
      clientProperties.put("function", capFunctionString);
      clientProperties.put("primaryKey", new Integer(_primaryKey));
      _destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.DestinationSettingsPanel", clientProperties);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);

      // Listener context: Object is the calling panel.
      _hashListener = new Hashtable(2);
      _hashListener.put("Object",this);
      _hashListener.put("param","");
      _dialog.addMVDialogListener(_hashListener);
      _dialog.show();
   }
   
   
   /**
    * Same as onAdd, but also passes the selected row's raw values as selectedValue so that the
    * dialog can prefill them; it relies on a row having been pressed first.
    */
   private void onEdit()
   {
      _operation = "Edit";      
      Hashtable clientProperties = new Hashtable(6);
      String capFunctionString = _functionString.substring(0,1).toUpperCase() + _functionString.substring(1,_functionString.length());
      clientProperties.put("operation", "Edit");
      clientProperties.put("fields", _fields);
      clientProperties.put("title", _labels.getString(capFunctionString + "Destinations"));
      clientProperties.put("function", capFunctionString); 
      clientProperties.put("primaryKey", new Integer(_primaryKey));
      clientProperties.put("selectedValue", getSelectedRow());      
      _destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.DestinationSettingsPanel", clientProperties);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);

      // Listener context: Object is the calling panel.
      _hashListener = new Hashtable(2);
      _hashListener.put("Object",this);
      _hashListener.put("param","");
      _dialog.addMVDialogListener(_hashListener);
      
      _dialog.show();
   }
   
   
   /**
    * Acts only when a row is selected and the user answers Yes. Builds a title-to-raw-value map of
    * the row, queues it for removal or cancels its pending add, then removes its table row and
    * enables no further edits.
    */
   private void onRemove()
   {
      if(_selectedRowIndex > -1)
      {
         // No and Cancel both leave everything unchanged.
         if(JOptionPane.showConfirmDialog(this, _labels.getString("DoYouWantToRemoveTheChosenDestinationSettings") + "?", _labels.getString("RemoveDestinationSettings"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
         {
            Vector selectedRow = getSelectedRow();
            MapElem tempMap = new MapElem();      
            
            for(int i = 0; selectedRow != null && i < selectedRow.size(); i++)
            {
               String temp = (String)selectedRow.elementAt(i);
               tempMap.addChild(((MapElem)_fields.elementAt(i)).getChild("title").stringValue(), new StringElem(temp == null ? "" : temp));
            }            
   
            // A loaded row whose key matches is queued for removal. For each other loaded key, any
            // pending edit whose modifyName equals the selected key is dropped, and a removal
            // under that name is queued instead.
            Enumeration e2 = _rowHash.keys();
            while(e2.hasMoreElements())
            {
               String key = (String)e2.nextElement();
               if(key.equals(selectedRow.elementAt(_primaryKey)))
               {
                  _removeMaps.addElement(tempMap);
               }
               else
               {
                  for(int i = 0; _editMaps != null && i < _editMaps.size(); i++)
                  {
                     if(((MapElem)_editMaps.elementAt(i)).getChild("modifyName").stringValue().equals(selectedRow.elementAt(_primaryKey)))
                     {
                        String removeName = ((MapElem)_editMaps.elementAt(i)).getChild("modifyName").stringValue();
                        String editName = ((MapElem)_editMaps.elementAt(i)).getChild("Name").stringValue();                  
                        _editMaps.removeElementAt(i);
                        tempMap.removeChild("Name");
                        tempMap.addChild("Name", new StringElem(removeName));
                        _removeMaps.addElement(tempMap);
                     }
                  }
               }
            }
            
            // A row added this session has its pending add, matched by its "userID" child,
            // discarded, so nothing is sent for it.
            Enumeration e3 = _rowAdd.keys();
            while(e3.hasMoreElements())
            {
               String key = (String)e3.nextElement();
               if(key.equals(selectedRow.elementAt(_primaryKey)))
               {
                  for(int i = 0; i < _addMaps.size(); i++)
                  {
                     if(((MapElem)_addMaps.elementAt(i)).getChild("userID").stringValue().equals(key))
                        _addMaps.removeElementAt(i);
                  }
               }
            }
            
            // The renderer is taken by view index, and its primary-key value selects which
            // _existingMaps entries (matched by "userID") are dropped.
            RowRenderer rr = (RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
            ((SortedTableModel)_table.getModel()).removeRenderer(rr);
            String userID = (String)rr.getValue(_primaryKey);
   
            for(int i = 0; i < _existingMaps.size(); i++)
            {
               MapElem temp = (MapElem)_existingMaps.elementAt(i);
               if(temp.hasChild("userID") && ((StringElem)temp.getChild("userID")).stringValue().equals(userID))
                  _existingMaps.removeElementAt(i);
            }
   
            setState(false);
   
            if(((SortedTableModel)_table.getModel()).getRowCount() < 1 && _removeAllButton != null)
               _removeAllButton.setEnabled(false);   

            if(_compositeListeners.size() > 0)
               ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
            
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
         }
      }
   }
   
   
   /**
    * Clears every loaded row and existing map from the table and sets _flagRemove so that the next
    * synchronize sends one removeAll. It runs only from the Remove All button's listener, so
    * _removeAllButton is set.
    */
   private void onRemoveAll()
   {
      if(JOptionPane.showConfirmDialog(this, _labels.getString("DoYouWantToRemoveAllTheChosenDestinationSettings") + " ?", _labels.getString("RemoveAllDestinationSettings"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
         Enumeration e1 = _rowHash.keys();
         while(e1.hasMoreElements())
            _rowHash.remove(e1.nextElement());
         
       
         _flagRemove = true;
         ((SortedTableModel)_table.getModel()).removeAllRenderers();
         _existingMaps.removeAllElements();
         _removeAllButton.setEnabled(false);
         
         if(_removeButton != null)
            _removeButton.setEnabled(false);
         
         if(_editButton != null)
            _editButton.setEnabled(false);
         
         if(_compositeListeners.size() > 0)
            ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
         
         eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      }
   }

   
   /**
    * Holds one row's display values for SortedTableModel; cells are read-only, and setValue
    * ignores writes.
    */
   private class RowRenderer implements SortedTableRenderer
   {
      private Vector _rowData;

      RowRenderer(Vector rowData)
      {
         _rowData = rowData;
         if (LOG.isDebugEnabled())
             LOG.debug("RowRenderer: " + rowData);
      }
      
      public void setValue(int colIndex, Object value)
      { }
      
      /**
       * A null or String value is reported as a JLabel column; any other value reports its own
       * class.
       */
      public Class getColumnClass(int colIndex)
      {
         if(getValue(colIndex) == null)
            return JLabel.class;
         else if(getValue(colIndex) instanceof String)
            return JLabel.class;
         else 
            return getValue(colIndex).getClass();
      }

      /**
       * A column whose title starts with "password", in any case, shows six asterisks. Other cells
       * are looked up as label keys, and the raw value is shown when no label exists; an index
       * past the titles or the row data gives an empty string.
       */
      public Object getValue(int colIndex)
      {
         Object returnValue = null;

         try
         {
            if(_tableColumns[colIndex].toLowerCase().startsWith("password"))
               returnValue = "******";
            else
               returnValue = _labels.getStringWithException((String)_rowData.elementAt(colIndex));
         }
         catch(ArrayIndexOutOfBoundsException aie)
         {
             returnValue = "";
         }
         catch (MissingResourceException mre)
         {
             returnValue = _rowData.elementAt(colIndex);
         }
         
         return returnValue;
      }
      
      public boolean isEditable(int colIndex)
      {
         return false;
      }
   }

   /**
    * Edit and Remove are enabled only while a row is selected; the buttons may not exist when the
    * operation is unsupported.
    */
   private void setState(boolean state)
   {
      if(_editButton != null)
         _editButton.setEnabled(state);
      
      if(_removeButton != null)
         _removeButton.setEnabled(state);
   }
   
   
   private void setSelectedRow(Vector row)
   {
      _selectedRow = row;
   }

   
   private Vector getSelectedRow()
   {
      return _selectedRow;
   }   
   
   /**
    * Maps each target to the device that should receive the setting. The target itself is used
    * when it is an SNMPPrinter or the setting starts with its type or with "Device"; otherwise its
    * connected devices whose category prefixes the setting are used. For example, a Printer target
    * "A" with a connected "B" of category "PrintServer" and setting "PrintServer.x" gives "B".
    * Results are joined with ';'.
    */
   private String getTarget(String baseTarget, String targetSetting)
   {
      String target = "";
      StringTokenizer st = new StringTokenizer(baseTarget,";");
      
      while(st.hasMoreTokens())
      {
         String key = st.nextToken();
         String devType = (String) _deviceTypes.get(key);
         
         if(devType.equals("SNMPPrinter") || targetSetting.startsWith(devType) || targetSetting.startsWith("Device"))
            target = target + (target.length() > 0 ? ";" : "") + key;
         else
         {
            for(Iterator iter = ((LinkedList) _connectedDevices.get(key)).iterator(); iter.hasNext(); )
            {
               String connName = (String) iter.next();
               
               if(targetSetting.startsWith((String) _deviceTypes.get(connName)))
                  target = target + (target.length() > 0 ? ";" : "") + connName;
            }
         }
      }
      
      return target;
   }

   /**
    * Groups each param's setting (the text after its first dot) by the device that getTarget
    * resolves, then makes one GetSettingInfo call per device, filtered by device id and that
    * device's type. Failed calls are ignored, and the result of the last successful call is
    * returned.
    */
   private Element manageInfo()
   {
      Element infoResults = null;
      
      HashMap settingsMap = new HashMap(_params.size(),2);
      HashMap targetMap = new HashMap(_params.size());

      
      for(Iterator iter = _params.iterator(); iter.hasNext(); )
      {
         String params = (String) iter.next();
         
         String setting = params.substring(params.indexOf('.') + 1);
         
         // Every param overwrites these, so the last param decides the setting and function names.
         _settingString = setting;
         _functionString = setting.substring(setting.lastIndexOf(".")+1);

         StringTokenizer st = new StringTokenizer(getTarget(_target,params),";");
         
         while(st.hasMoreTokens())
         {
            final String key = st.nextToken();
            
            if(!settingsMap.containsKey(key))
               settingsMap.put(key,new ListElem());
            
            ((ListElem) settingsMap.get(key)).add(setting);
            targetMap.put(key+setting, key + "\n" + params);
         }
      }
      
      if(settingsMap.size() > 0)
      {
         HashMap resultsMap = new HashMap(_params.size());
         MapElem filterElem = new MapElem();
         filterElem.addChild("typeName", new StringElem("deviceIdList"));
         
         for(Iterator iter = settingsMap.keySet().iterator(); iter.hasNext(); )
         {
            String key = (String) iter.next();
            
            ListElem targetList = new ListElem();
            StringTokenizer st = new StringTokenizer(key,";");
            String target = st.nextToken();
            
            targetList.add(target);
            while(st.hasMoreTokens())
               targetList.add(st.nextToken());
            
            filterElem.addChild("typeData", targetList);
            
            filterElem.addChild("settingType", new StringElem((String) _deviceTypes.get(target)));
            
            try
            {
               infoResults = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(filterElem).add((ListElem) settingsMap.get(key)));
               
               for(Enumeration e = infoResults.getChildNames(); e.hasMoreElements(); )
               {
                  final String settingName = (String) e.nextElement();
                  resultsMap.put((String) targetMap.get(key + settingName),infoResults.getChild(settingName));
               } 
            }
            catch (MethodException e)
            { }
         }
      }
      
      return infoResults;
   }
   
   /**
    * Expects a MapElem. A named result is used as it is; an unnamed one is taken to wrap the
    * setting and its first child is used. Reads the current rows, the fields, the primary key and
    * the supported operations, derives the column titles, builds the table only when not
    * refreshing, and adds the rows.
    */
   private void createTableInfo(Element result)
   {
      MapElem results = (MapElem) result;
      _fields = new Vector(2, 1);
      if(results.getName().trim().length() > 0)
         _resultMap = (MapElem) result;
      else
         _resultMap = (MapElem) results.iterator(true).next();
      if(_resultMap.hasChild("current"))
      {
         ListElem tempList = (ListElem)_resultMap.getChild("current");
         
         // The old rows are dropped first so that a refresh does not show them twice.
         if(_current.size() > 0)
            _current.removeAllElements();
         
         ElementIterator current = tempList.iterator(true);
         while(current.hasNext())
            _current.addElement(current.next());
      }
      
      MapElem listResults = (MapElem)_resultMap.getChild("variableInformation");
      ListElem fields = (ListElem)listResults.getChild("fields");
      for(ElementIterator fieldIterator = fields.iterator(true); fieldIterator.hasNext(); )
         _fields.addElement(fieldIterator.next());
      _primaryKey = ((IntegerElem)listResults.getChild("primaryKey")).intValue();

      for(ElementIterator supOp = ((ListElem)listResults.getChild("supportedOperations")).iterator(); supOp.hasNext(); )
      {
         _supportedOperations.addElement(supOp.next());
      }

      _tableColumns = new String[_fields.size()];
      
      for(int i = 0; i < _fields.size(); i++)
      {
         MapElem temp = (MapElem)_fields.elementAt(i);
         _tableColumns[i] = temp.getChild("title").stringValue();
      }

      if(!_refreshFlag)
         createTable();

      populateTableRows();
   }
   
   /**
    * Builds a single-selection sorted table with one column per field, a bold title and one button
    * per supported operation. The components are added to the panel later on the event thread.
    */
   private void createTable()
   {
      setLayout(new BorderLayout(0, 5));
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      _table = new SortedTable();
      _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      DefaultTableCellRenderer renderer =
         new DefaultTableCellRenderer()
         {
            // Component values are shown as they are; other values use the default label with no
            // focus border. Each cell is greyed out along with the table.
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int col)
            {
               Component comp;
               
               if(value instanceof Component)
                  comp = (Component) value;
               else
                  comp = super.getTableCellRendererComponent(table,
                                                             value,
                                                             isSelected,
                                                             false,
                                                             row,
                                                             col);
                  
               comp.setEnabled(table.isEnabled());
                              
               return comp;
            }
         };
      
      _table.addMouseListener(
         new MouseAdapter()
         {
            // The row key is the shown text of the primary-key cell, looked up in _rowHash first
            // and then in _rowAdd, so a row is found only when its shown text equals its stored
            // key.
            public void mousePressed(MouseEvent e)
            {
               _selectedRowIndex = _table.getSelectedRow();
               
               if(_selectedRowIndex > -1)
               {
                  setState(true);
                  
                  String selected = (String)_table.getValueAt(_selectedRowIndex, _primaryKey);
                  Vector temp = (Vector) _rowHash.get(selected);
                  if(temp != null)
                     setSelectedRow(temp);
                  else
                  {
                     temp = (Vector) _rowAdd.get(selected);
                     setSelectedRow(temp);
                  }
               }
            }
         }
      );
      
      TableColumn column;
      for(int i = 0; i < _tableColumns.length; i++)
      {         
         column = new TableColumn(i);
         // Headers are label keys with the first letter capitalized, so a "userID" title is looked
         // up as "UserID".
         String capTableColumns = _tableColumns[i].substring(0,1).toUpperCase() + _tableColumns[i].substring(1);
         column.setHeaderValue(_labels.getString(capTableColumns));
         column.setCellRenderer(renderer);
         _table.addColumn(column);
      }
      
      InnerScrollPane scroll = new InnerScrollPane(_table, true);
      scroll.setBorder(BorderFactory.createLineBorder(Color.black));
      scroll.getViewport().setBackground(Color.white);
      
      // _functionString is capitalized in place here; synchronize lower-cases it again when it
      // reads results.
      _functionString = _functionString.substring(0,1).toUpperCase() + _functionString.substring(1);
      JLabel title = new JLabel(_labels.getString(_functionString + "Destinations") + " :");
      title.setFont(FontFactory.getInstance().deriveFont(title.getFont(),Font.BOLD));
      
      JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      titlePanel.setBorder(BorderFactory.createEmptyBorder());
      titlePanel.setOpaque(false);
      titlePanel.add(title);
      
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      buttonPanel.setBackground(Color.white);
   
      for(int i = 0; i < _supportedOperations.size(); i++)
      {
         if(((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("modify"))
         {
            _editButton = new MVPButton("Edit...");
            buttonPanel.add(_editButton);
            _editButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent ae)
                  {
                     onEdit();
                  }
               }
            );
            // Edit and Remove start disabled until a row is pressed; Remove All starts disabled
            // only when there are no current rows.
            _editButton.setEnabled(false);
         }
         else if(((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("remove"))
         {
            _removeButton = new MVPButton("Remove");
            buttonPanel.add(_removeButton);
            _removeButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent ae)
                  {
                     onRemove();
                  }
               }
            );
            _removeButton.setEnabled(false);
         }
         else if(((StringElem)_supportedOperations.elementAt(i)).stringValue().equals("removeAll"))
         {
            _removeAllButton = new MVPButton("RemoveAll");
            buttonPanel.add(_removeAllButton);
            if(_current.size() <= 0)
               _removeAllButton.setEnabled(false);
            _removeAllButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent ae)
                  {
                     onRemoveAll();
                  }
               }
            );
         }
      }
      
      // The finished parts are added through invokeLater so that the panel changes on the event
      // thread.
      SwingUtilities.invokeLater(
         new Runnable()
         {
            public void run()
            {
               add(titlePanel, BorderLayout.NORTH);
               add(scroll, BorderLayout.CENTER);
               add(buttonPanel, BorderLayout.SOUTH);
            }
         }
      );
   }
   
   
   /**
    * Each arranged cell goes into two Vectors. An enumerated (value, text) pair puts the text in
    * the shown row and the value in the stored row; a plain cell is shown as it is and stored with
    * the real password in place of the mask. An empty pair adds nothing to either, which shifts
    * the later cells left.
    */
   private void populateTableRows()
   {
      _existingMaps = new Vector();
      for(int i = 0; i < _current.size(); i++)
      {
         Vector _row = arrangeTableData((Element)_current.elementAt(i));
         Vector temp1 = new Vector();
         Vector temp2 = new Vector();
         for(int j = 0; j < _row.size(); j++)
         {
            if(_row.elementAt(j) instanceof Vector)
            {
               Vector tempVector = (Vector)_row.elementAt(j);
               if(tempVector.size() > 0)
               {
                  if (LOG.isDebugEnabled())
                      LOG.debug("populateTableRows() - tempVector = " + tempVector);
                  temp2.addElement(tempVector.elementAt(0).toString());
                  temp1.addElement(tempVector.elementAt(1).toString());
               }
            }
            else
            {
               // _realPassword was set while arranging this same row, so the stored row keeps that
               // row's password.
               if(_pseudoPassword.equals(_row.elementAt(j)))
                  temp2.addElement(_realPassword);
               else
                  temp2.addElement(_row.elementAt(j));
               temp1.addElement(_row.elementAt(j));
            }
         }
         // The stored row is keyed by its primary-key value; a repeated key replaces the earlier
         // entry in _rowHash, but both rows stay shown.
         _rowHash.put(temp2.elementAt(_primaryKey), temp2);
         
         if(_mapExisting != null)
            _existingMaps.addElement(_mapExisting);
         RowRenderer rr = new RowRenderer(temp1);
         ((SortedTableModel)_table.getModel()).addRenderer(rr);
      }
   }
   
   
   /**
    * Builds one cell per table column from the row element's child named after that column; a
    * Password value is masked and its real value kept. Fields with "0.text" are enumerated and
    * become a [value, text] Vector. Also rebuilds _mapExisting with each title's raw value.
    */
   private Vector arrangeTableData(Element element)
   {
      Vector returnVector = new Vector(2, 1);
      _mapExisting = new MapElem();
      for(int k = 0; k < _table.getColumnCount(); k++)
      {
         Object newObject = null;
         String value = "";
         if(((MapElem)element).hasChild(_tableColumns[k].toString()))
         {
            if(_tableColumns[k].toString().equals("Password"))
            {
               _realPassword = ((MapElem)element).getChild(_tableColumns[k].toString()).stringValue();
               newObject = value = _pseudoPassword;
            }
            else
               newObject = value = ((MapElem)element).getChild(_tableColumns[k].toString()).stringValue();
         }
         String key = ((MapElem)_fields.elementAt(k)).getChild("title").stringValue();
         if(key.equals(_tableColumns[k].toString()))
         {
            if(((MapElem)_fields.elementAt(k)).hasChild("0.text"))
            {
               // Without "current", the element's value is compared with each "N.value" in turn,
               // from 0 up while "N.text" exists; the first match gives its value and text, and
               // with no match the plain string stays.
               if(!_resultMap.hasChild("current"))
               {
                  String tempType = ((StringElem)((MapElem)_fields.elementAt(k)).getChild("title")).stringValue();
                  String elemType = null;
                  Element propElem = null;
                  
                  if(element.hasChild(tempType))
                     propElem = element.getChild(tempType);
                  
                  if(propElem instanceof StringElem)
                     elemType = ((StringElem)propElem).stringValue();
                  else if(propElem instanceof IntegerElem)
                     elemType = new String(((IntegerElem)propElem).stringValue());
      
                  int l = 0;
                  
                  while(((MapElem)_fields.elementAt(k)).hasChild(l + ".text"))
                  {
                     if(elemType != null && elemType.equals(((MapElem)_fields.elementAt(k)).getChild(l + ".value").stringValue()))
                     {
                        newObject = new Vector(2);
                        value = ((MapElem)_fields.elementAt(k)).getChild(l + ".value").stringValue();
                        ((Vector)newObject).addElement(value);
                        ((Vector)newObject).addElement(((MapElem)_fields.elementAt(k)).getChild(l + ".text").stringValue());
                        break;
                     }
                     l++;
                  }
               }
               else
               {
                  // the current value is the index into the field's value/text pairs
                  Vector valueText = new Vector(2);
                  valueText.addElement(((MapElem)_fields.elementAt(k)).getChild(newObject + ".value").stringValue());
                  valueText.addElement(((MapElem)_fields.elementAt(k)).getChild(newObject + ".text").stringValue());
                  newObject = valueText;
               }
            }
            // The unmasked password is recorded, so _existingMaps holds the real value.
            if(value.equals(_pseudoPassword))
               value = _realPassword;
            
            _mapExisting.addChild(key, new StringElem(value));
         }
         returnVector.addElement(newObject);
      }
      LOG.debug(returnVector);
      
      return returnVector;
   }

   /**
    * Flattens nested setting info into dotted paths: a child that has "variableInformation" is a
    * setting and is stored under its path; any other child is searched recursively. For example,
    * "a" containing such a "b" is stored as "a.b".
    */
   private void extractSettings(String prefix, Element settings, HashMap resultsMap)
   {
      for(Enumeration e = settings.getChildNames(); e.hasMoreElements(); )
      {
         String name = (String) e.nextElement();
         Element child = settings.getChild(name);
         
         if(child.hasChild("variableInformation"))
            resultsMap.put((prefix.length() > 0 ? prefix + "." : "") + name, child);
         else
            extractSettings((prefix.length() > 0 ? prefix + "." : "") + name, child, resultsMap);
      }
   }

   /**
    * Applies the dialog values captured by dialogAboutToClose to the selected row. A loaded row
    * queues an edit naming its old key in "modifyName" and is re-keyed in _rowHash; a row added
    * this session has its pending add replaced at the same position and is re-keyed in _rowAdd.
    * The row's renderer is then replaced and the buttons disabled.
    */
   private void edit()
   {
      String selectedRow = (String)getSelectedRow().elementAt(_primaryKey);
      Enumeration e1 = _rowHash.keys();
      while(e1.hasMoreElements())
      {
         String key = (String)e1.nextElement();
         if(selectedRow.equals(key))
         {
            _mapValue.addChild("modifyName", new StringElem(selectedRow));
            _editMaps.addElement(_mapValue);
            _rowHash.remove(selectedRow);
            _rowHash.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
            // Existing maps whose "userID" equals the old key are dropped, since the edit now
            // describes that row.
            for(int i = 0; i < _existingMaps.size(); i++)
            {
               MapElem temp = (MapElem)_existingMaps.elementAt(i);
               if(temp.hasChild("userID") && ((StringElem)temp.getChild("userID")).stringValue().equals(selectedRow))
                  _existingMaps.removeElementAt(i);
            }
         }
      }
      Enumeration e2 = _rowAdd.keys();
      while(e2.hasMoreElements())
      {
         String key = e2.nextElement().toString();
         if(selectedRow.equals(key))
         {
            for(int i = 0; i < _addMaps.size(); i++)
            {
               if(((MapElem)_addMaps.elementAt(i)).getChild("userID").stringValue().equals(selectedRow))
               {
                  _addMaps.removeElementAt(i);
                  _addMaps.add(i,_mapValue);
                  _rowAdd.remove(selectedRow);
                  _rowAdd.put((_valueVector2.elementAt(_primaryKey)), _valueVector2);
               }
            }
         }
      }
      // The old row is found by the selected view index and replaced by a renderer of the new
      // display values.
      RowRenderer rr = (RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
      ((SortedTableModel)_table.getModel()).removeRenderer(rr);
      rr = new RowRenderer(_valueVector);
      ((SortedTableModel)_table.getModel()).addRenderer(rr);
      setState(false);     
   }
   
   private void getTableData(Element arrangedTableData)
   {
     
   }
}
