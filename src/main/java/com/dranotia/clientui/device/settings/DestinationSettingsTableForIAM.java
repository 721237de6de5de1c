/*
 * Shows the destination entries of one setting for one or more devices in a sorted table, and lets
 * the user queue additions, edits and removals that are later written back to the devices. The
 * constructors collect the setting paths to show. initialize resolves device types and connected
 * devices, fetches the setting info and hands it to createTableInfo, which builds the columns and
 * the table on the first load and then fills the rows through populateTableRows and
 * arrangeTableData. Add and Edit open a dialog around a DestinationSettingsPanel proxy;
 * dialogAboutToClose checks the returned row for duplicate keys and records it in the add or edit
 * queues. synchronize sends the queued removeAll, add, modify and remove operations as SetSetting
 * calls, then refresh reloads the table from the devices.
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
import javax.swing.JComponent;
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
 * A table of destination settings that supports adding, editing and removing destinations.
 */

public class DestinationSettingsTableForIAM extends MVPanel implements MVDialogListener
{
   /**
    * True while refresh reloads the data, so createTableInfo keeps the existing table and buttons
    * instead of building new ones; initialize sets it back to false when it finishes.
    */
   private boolean      _refreshFlag   = false;
   /**
    * The Log for logging information about this class.
    */
   private static final Log LOG         = LogFactory.getLog(DestinationSettingsTableForIAM.class);

   // If it is device table this parameter will hold deviceId as the key
   private String                 _target;

   /**
    * Recomputed by populateTableRows on every fill. It starts true for each fill and becomes false
    * when a row has an empty Password value.
    */
   private boolean isComplete = true;

   // If it is Global table this parameter will hold Destinaions function
   // Specific E-mail,LDAP,Fax,FTP etc.
   private String                 _key;

   // This hashtable will hold deviceId as the key and the LinkedList object
   // representing the list of connected devices.
   private Map                    _connectedDevices = new HashMap(20);

   // This hashmap is used to hold the suffixes for each device
   private Map                    _connectedSuffixes = new HashMap(20);

   /**
    * Maps each device id to "PrintServer", "Printer" or "SNMPPrinter", and each connected device
    * name to the category read from the conduit. getTarget uses these types to choose which
    * devices receive a settings request.
    */
   private Map                    _deviceTypes = new HashMap(20);
   
   // This List will hold the key to look at and the visual paramliters to map.
   private List                   _params        = new LinkedList();
    
   /**
    * The row elements shown in the table. createTableInfo fills it from the setting's "current"
    * list, and setTableData replaces it outright.
    */
   private Vector                 _current       = new Vector(2, 1);

   /**
    * One field descriptor map per column, in column order. Each has a "title" and may have
    * "<n>.value"/"<n>.text" pairs that list the allowed values and their display texts.
    */
   private Vector                 _fields;

   /**
    * This stores the rows and helps in retrieval of elements using the "key" as the index.
    */
   private Hashtable              _rowHash = new Hashtable(10);
   
   /**
   * This stores all the newly added records and helps in retrieval of elements using the "key" as the index.
   * These newly added records cannot be edited further until the changes are applied.
   */
   private Hashtable    _rowAdd = new Hashtable(10);

   /**
    * The possible supported operations on the table
    */
   private Vector _supportedOperations = new Vector(2, 1);

   /**
    * The column headers to be displayed
    */
   private String[]               _tableColumns;

   /**
    * The Table component
    */
   private SortedTable            _table;
   /**
    * Created by createTable only when the supported operations include "add". The other buttons
    * likewise exist only for their own operations, so code that touches them checks for null
    * first.
    */
   private MVPButton              _addButton;

   /**
    * The edit button
    */
   private MVPButton              _editButton;

   /**
    * The remove button
    */
   private MVPButton              _removeButton;

   /**
    * The remove all button
    */
   private MVPButton              _removeAllButton;

   /**
    * The setting string used extract from the key passed to the visual proxy
    */
   private String                 _functionString;

   /**
    * The visual proxy to display a destination
    */
   private VisualProxy            _destinationProxy;

   /**
    * The dialog in which the proxy is to be shown
    */
   private MVDialog               _dialog;

   /**
    * Every change notifies only the first registered listener.
    */
   private Vector                 _compositeListeners = new Vector();

   /**
    * Either "Add" or "Edit". onAdd or onEdit sets it when the dialog opens, and dialogAboutToClose
    * reads it to decide what to do with the dialog's row.
    */
   private String                 _operation;
   
   /**
    * The setting path sent with every SetSetting operation. initialize or manageInfo sets it from
    * the matching parameter.
    */
   private String                 _settingString;
   
   /**
    * Changes waiting for synchronize. Each entry maps field titles to model value strings.
    */
   private Vector                 _addMaps    = new Vector();
   /**
    * Edited rows waiting for synchronize. For rows already on the device, edit adds a "modifyName"
    * child that holds the old key.
    */
   private Vector                 _editMaps   = new Vector();
   /**
    * Rows removed by the user, each a map from field title to value. synchronize sends these as
    * "remove" operations.
    */
   private Vector                 _removeMaps = new Vector();
   /**
    * One title-to-value snapshot per row loaded from the device. It is rebuilt on each fill and
    * pruned as rows are edited or removed.
    */
   private Vector                 _existingMaps = new Vector();
   
   /**
    * The key field on which add/remove/edit will occur
    */
   private int                    _primaryKey = -1;

   /**
    * The model values of the last clicked row, taken from _rowHash or _rowAdd. The row's key is at
    * index _primaryKey.
    */
   private Vector                 _selectedRow;
   
   /**
    * Table index of the last clicked row, or -1 when no row is selected.
    */
   private int                    _selectedRowIndex = -1;
   
   /**
    * Set by onRemoveAll. It makes synchronize send a removeAll operation before the queued
    * additions, and synchronize clears it after that call.
    */
   private boolean                _flagRemove;
   /**
    * The setting info map that holds "variableInformation" and, when present, the "current" rows.
    */
   private MapElem                _resultMap;
   /**
    * Display values of the row returned by the dialog. These are shown in the table.
    */
   private Vector                 _valueVector;
   /**
    * Model values of the row returned by the dialog. These are stored in _rowHash or _rowAdd and
    * compared for duplicates.
    */
   private Vector                 _valueVector2;
   /**
    * Field title to model value map of the row returned by the dialog. This is what gets queued
    * for add or modify.
    */
   private MapElem                _mapValue;
   /**
    * Rebuilt by arrangeTableData for each row as a title-to-raw-value map. populateTableRows then
    * appends it to _existingMaps.
    */
   private MapElem                _mapExisting;
   
   /**
    * The listener description registered with the dialog. It carries this panel under "Object" and
    * an empty "param", and is kept so the same table can be removed later.
    */
   private Hashtable              _hashListener;

   /**
    * The Password value of the row arrangeTableData read most recently. populateTableRows puts it
    * into the model values in place of the masked placeholder.
    */
   private String _realPassword;

   /**
    * Placeholder text that stands for a password in the table data. populateTableRows swaps it
    * back for _realPassword in the model values.
    */
   private String _pseudoPassword = "********";
   
   /**
    * Constructs the model with the information necessary to initialize the component. The parameters supply the
    * target, the settings key and optionally the ConfigResource holding the table entries.
    * 
    * @param conduit
    *           The conduit the model will use for sending/receiving messages.
    * @param parameters
    *           Information needed for the model initialization.
    */

   public DestinationSettingsTableForIAM(OutputConduit conduit, Hashtable parameters)
   {
      // Reads "Target" and "Settings" from the parameters. When no "ConfigResource" entry is
      // present, it falls back to _core for the table entries.
      this(conduit,
               (String) parameters.get("Target"),
               (String) parameters.get("Settings"),
               (parameters.containsKey("ConfigResource") ? (ConfigResource) parameters.get("ConfigResource") : _core));
   }
   
   /**
    * Constructs the model for the given target. The table entries are read from the resource keys below
    * "&lt;key&gt;.table".
    * 
    * @param conduit
    *           The conduit the model will use for sending/receiving messages.
    * @param target
    *           The device ids, separated by ';'.
    * @param key
    *           The settings key.
    * @param resource
    *           The resource holding the table entries.
    */

   public DestinationSettingsTableForIAM(OutputConduit conduit, String target, String key, ConfigResource resource)
   {
      super(conduit, true, true);
      _target = target;
      _key = key;
      // Every resource key below "<key>.table" contributes one parameter string. The text before
      // its first dot is matched against device types by getTarget, and the rest is the setting
      // path.
      Enumeration keys = resource.getKeys(_key + ".table");
      int i = 0;
      while (keys.hasMoreElements())
      {
         String paramString = resource.getValue(_key + ".table." + (String) keys.nextElement());
         _params.add(paramString);
         i++;
      }
   }
   
   /**
    * Builds a panel that can be shown by itself.
    * 
    * @param conduit
    *           The conduit the model will use for sending/receiving messages.
    * @param setting
    *           The manage info associated with the setting.
    * @param settingString
    *           The setting path to display.
    */

   public DestinationSettingsTableForIAM(OutputConduit conduit, Element setting, String settingString)
   {
      // Builds the table right away from the given setting info, without a target. initialize
      // therefore has nothing to fetch for this panel.
      super(conduit);
      // Keeps the last dot-separated segment, for example "mfp.destinations.email" gives "email".
      // This is used for label keys and for the reply key in synchronize.
      _functionString = settingString.substring(settingString.lastIndexOf(".")+1, settingString.length());
      createTableInfo(setting);
      _params.add(settingString);
   }

   /**
    * Called to initialize the model. Anything the model needs to do to get ready to run into data change notifications
    * should be done in this method.
    */

   public void initialize()
   {
      try
      {
         Element info = null;
         // A null target yields no tokens, so no device is examined. Neither fetch below runs in
         // that case.
         StringTokenizer formatTokenizer = new StringTokenizer(_target == null ? "" : _target, ";");
         while (formatTokenizer.hasMoreTokens())
         {
            String deviceId = formatTokenizer.nextToken();
            // Classifies each device by family id. Any value below -1 is a PrintServer, -1 up to
            // 65536 is a Printer, and anything larger is an SNMPPrinter. For example -5 gives
            // PrintServer, 0 gives Printer and 70000 gives SNMPPrinter.
            int nFamilyId = _conduit.getData(deviceId + ".familyId").intValue();
            String deviceType = "";
            if (nFamilyId < -1)
            {
               deviceType = "PrintServer";
            }
            else if(nFamilyId <= 65536)
            {
               deviceType = "Printer";
            }
            else
            {
               deviceType = "SNMPPrinter";
            }
            _deviceTypes.put(deviceId, deviceType);
            // SNMP printers get no connected-device lookup. getTarget always addresses them
            // directly.
            if (!deviceType.equals("SNMPPrinter"))
            {
               LinkedList list = new LinkedList();
               Element connectedDevices = _conduit.getData(deviceId + ".connectedDevices");
               ElementIterator connection = connectedDevices.iterator();
               // Only the first connected device is read. Its name becomes the device's connection
               // list and is also given its own type entry from its category.
               if (connection.hasNext())
               {
                  Element connectedDevice = connection.next();
                  String connectedDeviceName = connectedDevice.getChild("name").stringValue();
                  list.add(connectedDeviceName);
                  _deviceTypes.put(connectedDeviceName, _conduit.getData(connectedDeviceName + ".category").stringValue());
                  // A suffix is built only when the device reports more than one connection. It is
                  // stored under "deviceId-connectedName" as "(" plus the localized connection
                  // method plus ")".
                  if (connectedDevices.getNumChildren() > 1)
                  {
                     // more than one connection.  We need to figure out what suffix to display for the external
                     // option that is the child of this device.

                     StringBuffer suffix = new StringBuffer();
                     suffix.append("(");
                     String connectionMethod = null;
                     try {
                        // The connection method value is itself used as a label key. A missing
                        // label raises MissingResourceException and falls back to the "Unknown"
                        // label.
                        connectionMethod = _labels.getStringWithException(connectedDevice.getChild("connectedTo"+deviceType+"Via").stringValue());
                     } catch (MissingResourceException e) {
                        // no local resource string exists for this connection method, so display Unknown.
                        connectionMethod = _labels.getString("Unknown");
                     }
                     suffix.append(connectionMethod);
                     suffix.append(")");
                     _connectedSuffixes.put(deviceId + "-" + connectedDeviceName, suffix.toString());
                  }
                  _connectedDevices.put(deviceId, list);
               }
            }
         }
         // With several targets, one type-wide request for PrintServer settings is made. The first
         // setting whose path matches a parameter's path builds the table, and the method returns
         // at once.
         if (_target != null && _target.indexOf(";") > -1)
         {
            HashMap map = new HashMap(50);
            info = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
                     new ListElem().add("GetSettingInfoByType").add(new ListElem().add("PrintServer"))));
            // Flattens the nested reply into dotted setting paths. Each path maps to the element
            // that carries "variableInformation".
            extractSettings("", info, map);
            Iterator keys = map.keySet().iterator();
            while (keys.hasNext())
            {
               String setting = (String) keys.next();
               Iterator params = _params.iterator();
               while (params.hasNext())
               {
                  String paramString = (String) params.next();
                  String keyString = paramString.substring(paramString.indexOf(".")+1);
                  if (keyString.equals(setting))
                  {
                     Element element = (Element) map.get(setting);
                     _settingString = setting;
                     
                     // sets the _functionString
                     _functionString = setting.substring(setting.lastIndexOf(".")+1);
                     createTableInfo(element);
                     return;
                  }
               }
            }
         }
         else if (_target != null)
         {
            // With a single target, the setting info comes from the per-device GetSettingInfo
            // calls in manageInfo.
            createTableInfo(manageInfo());
         }
      }
      catch (OutputConduitException e)
      {
         // When the conduit throws OutputConduitException, the panel's content is replaced by a
         // boxed error label. This runs on the event thread because it rebuilds components.
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               removeAll();
               setLayout(new BorderLayout());
               setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
               JLabel errorLabel = new JLabel(_labels.getString("Error"));
               errorLabel.setBackground(Color.white);
               errorLabel.setOpaque(true);
               errorLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray),
                        BorderFactory.createEmptyBorder(10, 10, 10, 10)));
               add(errorLabel, BorderLayout.NORTH);

               revalidate();
               repaint();
            }
         });
      }
      // Ends the refresh state so that a later first-time load would build the table again.
      _refreshFlag = false;
   }

   /**
    * Called to refresh the model data.
    */

   public void refresh()
   {
      // Must be set before initialize. Otherwise createTableInfo would build a second table and
      // set of buttons.
      _refreshFlag = true;
      ((SortedTableModel) _table.getModel()).removeAllRenderers();
      // Old keys are cleared so that rows deleted on the device do not linger as duplicate keys
      // for later dialog checks.
      Enumeration keys = _rowHash.keys();      
      while(keys.hasMoreElements())
      {
         _rowHash.remove(keys.nextElement());
      }
      
      // Reloads from the device. When the fetch succeeds, createTableInfo adds fresh renderers to
      // the existing table.
      initialize();
   }

   /**
    * Apply the changes.
    * 
    * @param listener
    *           The listener that we will use to deliver our callbacks.
    */

   public void synchronize(SynchronizationListener listener)
   {
      // Every SetSetting below calls incrementCalls first and then reports methodSucceeded or
      // methodFailed. finalCall is made only after all of them have been sent.
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
      // Every operation uses this same request. It names the targets as a deviceIdList with
      // setting type PrintServer.
      MapElem request = new MapElem();
      request.addChild("settingType", new StringElem("PrintServer"));
      request.addChild("typeName",new StringElem("deviceIdList"));
      ListElem deviceIdList = new ListElem();
      // With several targets, all ids go into one list, and only the queued additions are sent
      // here.
      if (_target.indexOf(";") > -1)
      {
         StringTokenizer formatTokenizer = new StringTokenizer(_target, ";");
         while (formatTokenizer.hasMoreTokens())
         {
            deviceIdList.add(formatTokenizer.nextToken());
         }
         request.addChild("typeData", deviceIdList);
            if (_addMaps.size() > 0)
            {
               for (int i = 0; i < _addMaps.size(); i++)
               {
                  MapElem setting = new MapElem();
                  setting.addChild("setting", new StringElem(_settingString));
                  setting.addChild("operation", new StringElem("add"));
                  setting.addChild("value", (MapElem) _addMaps.elementAt(i));
                  try
                  {
                     monitor.incrementCalls();
                     // Each operation fetches a fresh id from GetUniqueId and sends it together
                     // with the request, a one-element operation list and a NullElem.
                     _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                              _conduit.callMethod("settingManager", "GetUniqueId")).add(request)
                              .add(new ListElem().add(setting)).add(NullElem.getInstance()));
                     monitor.methodSucceeded(null, null, null, null);
                  }
                  catch (MethodException e)
                  {
                     monitor.methodFailed(e);
                  }
               }
               _addMaps.clear();
            }
      }
      else
      {
         deviceIdList.add(_target);
         request.addChild("typeData", deviceIdList);
         // The removeAll is sent before the queued additions. That way rows added after a Remove
         // All land on the emptied list.
         if (_flagRemove)
         {
            MapElem setting = new MapElem();
            setting.addChild("setting", new StringElem(_settingString));
            setting.addChild("operation", new StringElem("removeAll"));
            setting.addChild("value", new MapElem());
            try
            {
               monitor.incrementCalls();
               Element result = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                        _conduit.callMethod("settingManager", "GetUniqueId")).add(request)
                        .add(new ListElem().add(setting)).add(NullElem.getInstance()));
               // The reply holds one child per device name. Each child carries a "state" and a
               // "results" map.
               Enumeration keys = result.getChildNames();
               while(keys.hasMoreElements())
               {
                  String element = (String)keys.nextElement();
                  Element response = result.getChild(element);
                  String responseType = response.getChild("state").stringValue();
                  // For a function string of "Email", the result key is "mfp.destinations.email".
                  // If the reply lacks that key, an empty key is used.
                  String responseKey = response.getChild("results").hasChild("mfp.destinations."+_functionString.toLowerCase())?
                           response.getChild("results").getChild("mfp.destinations."+_functionString.toLowerCase()).stringValue():"";
                  // ERROR and WARNING states raise an error message event. The message holds the
                  // device name from getName and the localized result key. Other states are
                  // ignored.
                  if(responseType.equals("ERROR"))
                  {
                     eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(element, "getName").stringValue() + ", " + _labels.getString(responseKey), MVEventListener.EVENT_ERRORMESSAGE);
                  }
                  else if (responseType.equals("WARNING"))
                  {
                     eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(element, "getName").stringValue() + "-" + _labels.getString(responseKey), MVEventListener.EVENT_ERRORMESSAGE);                     
                  }
               }
               monitor.methodSucceeded(null, null, null, null);
            }
            catch (MethodException e)
            {
               monitor.methodFailed(e);
            }catch (NoSuchElementException e)
            {
                if (LOG.isDebugEnabled())
                    LOG.debug(e.getMessage());
                monitor.methodSucceeded(null, null, null, null);
            }
            _flagRemove = false;
         }

         // Each queued addition is sent as its own "add" operation, in the order it was queued.
         // The reply is checked the same way as for removeAll.
         if (_addMaps.size() > 0)
         {
            for (int i = 0; i < _addMaps.size(); i++)
            {
               MapElem setting = new MapElem();
               setting.addChild("setting", new StringElem(_settingString));
               setting.addChild("operation", new StringElem("add"));
               setting.addChild("value", (MapElem) _addMaps.elementAt(i));
               try
               {
                  monitor.incrementCalls();
                  Element result = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                           _conduit.callMethod("settingManager", "GetUniqueId")).add(request)
                           .add(new ListElem().add(setting)).add(NullElem.getInstance()));
                  Enumeration keys = result.getChildNames();
                  while(keys.hasMoreElements())
                  {
                     String element = (String)keys.nextElement();
                     
                     Element response = result.getChild(element);
                     String responseType = response.getChild("state").stringValue();
                     String responseKey = response.getChild("results").hasChild("mfp.destinations."+_functionString.toLowerCase())?
            		     										response.getChild("results").getChild("mfp.destinations."+_functionString.toLowerCase()).stringValue():"";
                     if(responseType.equals("ERROR"))
                     {
                        eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(element, "getName").stringValue() + ", "+ _labels.getString(responseKey), MVEventListener.EVENT_ERRORMESSAGE);
                     }
                     else if (responseType.equals("WARNING"))
                     {
                        eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(element, "getName").stringValue() + "-" + _labels.getString(responseKey), MVEventListener.EVENT_ERRORMESSAGE);                     
                     }
                  }
                  monitor.methodSucceeded(null, null, null, null);
               }
               catch (MethodException e)
               {
                  monitor.methodFailed(e);
               }catch (NoSuchElementException e)
               {
                   // responses without the expected children are ignored
                   monitor.methodSucceeded(null, null, null, null);
               }

            }
            _addMaps.clear();
         }
         // Edits go out as "modify" operations. Their maps carry "modifyName" with the old key
         // when the row came from the device.
         if (_editMaps.size() > 0)
         {
            for (int i = 0; i < _editMaps.size(); i++)
            {
               MapElem setting = new MapElem();
               setting.addChild("setting", new StringElem(_settingString));
               setting.addChild("operation", new StringElem("modify"));
               setting.addChild("value", (MapElem) _editMaps.elementAt(i));
               try
               {
                  monitor.incrementCalls();
                  _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                           _conduit.callMethod("settingManager", "GetUniqueId")).add(request)
                           .add(new ListElem().add(setting)).add(NullElem.getInstance()));
                  monitor.methodSucceeded(null, null, null, null);
               }
               catch (MethodException e)
               {
                  monitor.methodFailed(e);
               }
            }
         }
         // Removals go out last, as "remove" operations whose value is the title-to-value map
         // built in onRemove.
         if (_removeMaps.size() > 0)
         {
            for (int i = 0; i < _removeMaps.size(); i++)
            {
               MapElem setting = new MapElem();
               setting.addChild("setting", new StringElem(_settingString));
               setting.addChild("operation", new StringElem("remove"));
               setting.addChild("value", (MapElem) _removeMaps.elementAt(i));
               try
               {
                  monitor.incrementCalls();
                  _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
                           _conduit.callMethod("settingManager", "GetUniqueId")).add(request)
                           .add(new ListElem().add(setting)).add(NullElem.getInstance()));
                  monitor.methodSucceeded(null, null, null, null);
               }
               catch (MethodException e)
               {
                  monitor.methodFailed(e);
               }                
            }
            _removeMaps.clear();
         }
      }
      // After all calls have been reported, a clean event is raised and the table is reloaded from
      // the devices.
      monitor.finalCall();
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
      refresh();
   }

   /**
    * Indicates whether this model has all the data filled
    */
   public boolean isComplete()
   {
      // Reflects only the last fill of the table. It is false when a row has an empty Password.
      return isComplete;
   }

   /**
    * Takes a list of elements and displays them in the table
    */
   public void setTableData(Vector value)
   {
      // Replaces the rows shown with the given elements. createTable must have built the Remove
      // All button, which happens only when "removeAll" is a supported operation.
      _current = value;
      _removeAllButton.setEnabled(!_current.isEmpty());
      populateTableRows();
   }

   /**
    * Clears the table data
    */
    public void clearTableData()
    {
      // Drops the row keys and renderers but leaves the queued changes in place.
      Enumeration keys = _rowHash.keys();
      while(keys.hasMoreElements())
      {
         _rowHash.remove(keys.nextElement());
      }
      ((SortedTableModel) _table.getModel()).removeAllRenderers();
    }
    
   /**
    * Returns a vector containing all the data added to the table
    */
    public Vector getAddedData()
    {
       // Returns the live queue, so changes the caller makes to it alter what synchronize sends.
       return _addMaps;
    }

   /**
    * Returns a vector containing all the data modified into the table
    */
    public Vector getEditedData()
    {
        // Returns the live edit queue, which synchronize sends as "modify" operations.
        return _editMaps;    
    }

   /**
    * Returns a vector containing all the data deleted into the table
    */
    public Vector getDeletedData()
    {
        // Returns the live removal queue, which synchronize sends as "remove" operations.
        return _removeMaps;    
    }

   /**
    * Returns a vector containing all the existing data
    */
    public Vector getExistingData()
    {
       // Returns the live list of snapshots of rows loaded from the device, pruned by edits and
       // removals.
       return _existingMaps;
    }

   /**
    * Called as the dialog closes. It turns the panel's rows into model values, display values and
    * a title-to-value map, and checks the key for duplicates. The returned vector is empty when
    * the panel gave no data, [""] on success, or an error pair.
    */
   public Vector dialogAboutToClose(MVDialog dialog, String dialogName)
   {
      // Each entry is a Vector whose first map holds the field "title" and whose second holds the
      // entered "value" element.
      Vector rowData = ((DestinationSettingsPanel) _destinationProxy).getSettingData();
      
      _valueVector = new Vector(2,1);
      _valueVector2 = new Vector(2,1);
      Vector tempVector = new Vector(2,1);
      _mapValue = new MapElem();
      if(rowData != null && rowData.size() > 0)
      {
         for (int i = 0; i < rowData.size(); i++)
         {
            Vector v2 = (Vector)(rowData.elementAt(i));
            
            String modelKey = "";
            String viewKey = "";
            HashMap headerMap = (HashMap)v2.elementAt(0);
            HashMap valueMap = (HashMap)v2.elementAt(1);
            String keyValue = (String)headerMap.get("title");
            Element keyElement = (Element)valueMap.get("value");

            // A list value holds the model value first and the display text second. A plain value
            // serves as both. A null model value is stored as "".
            if(keyElement instanceof core.ListElem)
            {
               modelKey = keyElement.getChild(0).stringValue();
               viewKey  = keyElement.getChild(1).stringValue();
            }
            else
            {
               modelKey = viewKey = keyElement.stringValue();
            }
            _mapValue.addChild(keyValue, new StringElem(modelKey==null?"":modelKey));
            _valueVector.addElement(viewKey);
            _valueVector2.addElement(modelKey);
         }

         // Keys in _rowHash or in the queued additions count as duplicates. The result is [""] when
         // accepted, or ["ERROR", "Duplicate<title>Exists"], for example "DuplicateNameExists".
         if(!_rowHash.containsKey(_valueVector2.elementAt(_primaryKey)) && !isPendingKey(_valueVector2.elementAt(_primaryKey)))
         {
            // this means no error
            tempVector.addElement("");
            // A new row is queued for addition and shown at once with its display values. It is
            // recorded in _rowAdd by key so later clicks and edits can find it.
            if(_operation != null && _operation.equals("Add"))
            {
               _addMaps.addElement(_mapValue);
               RowRenderer rowRenderer = new RowRenderer(_valueVector);
               ((SortedTableModel) _table.getModel()).addRenderer(rowRenderer);
               _rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
               _removeAllButton.setEnabled(true);
            }
            else if(_operation != null && _operation.equals("Edit"))
            {
               // A key that is not found anywhere is accepted, so the row is updated under its new
               // key.
               edit();
            }

            // Only the first composite listener is told about the change.
            if (_compositeListeners.size() > 0)
            {
               ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
            }
         }
         else
         {
            if(_operation != null)
            {
               if(_operation.equals("Add"))
               {
                  // this means error
                  tempVector.addElement("ERROR");
                  // The error key is built from the primary-key field's title. For example, a
                  // title of "Name" gives "DuplicateNameExists".
                  tempVector.addElement("Duplicate" +((MapElem)_fields.elementAt(_primaryKey)).getChild("title").stringValue() +"Exists");
               }
               else if(_operation.equals("Edit"))
               {
                  // When editing, a key that already exists is allowed only if it is the row's own
                  // unchanged key. Renaming row "A" to "B" fails when "B" exists, while keeping
                  // "A" passes.
                  String comparePrimaryString = (String)getSelectedRow().elementAt(_primaryKey);

                  if(!((String)_valueVector2.elementAt(_primaryKey)).equals(comparePrimaryString))
                  {
                     tempVector.addElement("ERROR");
                     tempVector.addElement("Duplicate" +((MapElem)_fields.elementAt(_primaryKey)).getChild("title").stringValue() +"Exists");
                  }
                  else
                  {
                     edit();
                     if(_compositeListeners.size()>0)
                        ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
                  }
               }
            }
         }
      }
      // The dirty event is raised for every close, including rejected duplicates and empty dialog
      // data.
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      return tempVector;
   }

   /**
    * No action is needed when the dialog closes, because dialogAboutToClose already handled the
    * row.
    */
   public void dialogClosing(MVDialog dialog, String dialogName) {}

   /**
    * No setup is needed when the dialog opens.
    */
   public void dialogOpening(MVDialog dialog) {}

   /**
    * Registered listeners are kept in order. Only the first one is notified of changes.
    */
   public void addCompositeSettingsListener(CompositeSettingsListener rowListener)
   {
      _compositeListeners.addElement(rowListener);
   }

   /**
    * Removes the listener if it is present.
    */
   public void removeCompositeSettingsListener(CompositeSettingsListener rowListener)
   {
      _compositeListeners.removeElement(rowListener);
   }

   /**
    * Called when all listeners have been removed and its time to shutdown the model or when the UI exits. Any resources
    * that the model is holding should be released here.
    */

   public void shutDown()
   {
      // Unregisters from the most recent proxy and dialog before the base class shuts down.
      if(_destinationProxy != null)
      {
         _destinationProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
         _destinationProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
      }
      if(_dialog != null)
      {
         _dialog.removeMVDialogListener(_hashListener);
      }
      super.shutDown();
   }

   /**
    * Detaches this panel from the previous proxy and dialog so that only the newest dialog reports
    * back to it.
    */
   private void releaseDialog()
   {
      if(_destinationProxy != null)
      {
         _destinationProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
         _destinationProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
      }
      if(_dialog != null)
      {
         _dialog.removeMVDialogListener(_hashListener);
      }
   }
   
   /**
    * Opens an empty destination dialog that receives the field descriptors, the primary key index
    * and a localized title.
    */
   private void onAdd()
   {
      _operation = "Add";
      Hashtable dialogParams = new Hashtable(5);
      // Capitalizes the first letter, for example "email" gives "Email", which forms the title key
      // "EmailDestinations". The function string must not be empty.
      String functionName = _functionString.substring(0,1).toUpperCase() + _functionString.substring(1, _functionString.length());
      dialogParams.put("operation", "Add");
      dialogParams.put("fields", _fields);
      dialogParams.put("title", _labels.getString(functionName + "Destinations"));
      dialogParams.put("function", functionName);
      dialogParams.put("primaryKey", new Integer(_primaryKey));
      releaseDialog();
      _destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.DestinationSettingsPanel", dialogParams);
      // A new proxy and dialog replace the previous ones on each open. The previous ones are
      // released first, so shutDown unregisters the most recent ones.
      _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      // The dialog shows the proxy with OK and Cancel. On close it calls dialogAboutToClose
      // through the listener table set up below.
      _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);
      _hashListener = new Hashtable(2);
      _hashListener.put("Object", this);
      _hashListener.put("param", "");
      _dialog.addMVDialogListener(_hashListener);
      _dialog.show();
   }

   /**
    * Works like onAdd, but also passes the selected row's model values so the dialog opens filled
    * in.
    */
   private void onEdit()
   {
      _operation = "Edit";
      Hashtable dialogParams = new Hashtable(6);
      String functionName = _functionString.substring(0,1).toUpperCase() + _functionString.substring(1, _functionString.length());
      dialogParams.put("operation", "Edit");
      
      dialogParams.put("fields", _fields);
      dialogParams.put("title", _labels.getString(functionName + "Destinations"));
      dialogParams.put("function", functionName);
      dialogParams.put("primaryKey", new Integer(_primaryKey));
      // The selection must already be set by a mouse press, or the dialog receives null.
      dialogParams.put("selectedValue", getSelectedRow());
      releaseDialog();
      _destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.DestinationSettingsPanel", dialogParams);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      _dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);
      _hashListener = new Hashtable(2);
      _hashListener.put("Object", this);
      _hashListener.put("param", "");
      _dialog.addMVDialogListener(_hashListener);
      _dialog.show();
   }

   private void onRemove()
   {
      // Does nothing unless a row has been clicked. Only a Yes answer continues, while No and
      // Cancel leave the table unchanged.
      if (_selectedRowIndex > -1)
      {
         if (JOptionPane.showConfirmDialog(this,
                  _labels.getString("SecurityDeleteMessage") + "?", _labels
                           .getString("ConfirmDelete"),
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
         {
            Vector selectedRowData = getSelectedRow();
            MapElem setting = new MapElem();

            // Builds a map from field title to value, pairing the row's model values with the
            // field descriptors by index. A null value becomes "".
            for (int i = 0; selectedRowData != null && i < selectedRowData.size(); i++)
            {
               String value = (String)selectedRowData.elementAt(i);
               setting.addChild(((MapElem)_fields.elementAt(i)).getChild("title").stringValue(), new StringElem(value==null?"":value));            
            }
            _removeMaps.addElement(setting);

            RowRenderer rowRenderer = (RowRenderer) ((SortedTableModel) _table.getModel())
                     .getRenderer(_selectedRowIndex);
            ((SortedTableModel) _table.getModel()).removeRenderer(rowRenderer);
            
            // The key is read from the renderer's first column, which is a display value. It is
            // then matched against the "Name" entries of the pending queues.
            String primaryKey = (String)rowRenderer.getValue(0);
    
            for (int j = 0; j < _existingMaps.size(); j++)
            {
               MapElem checkSetting = (MapElem) _existingMaps.elementAt(j);
               if (checkSetting.hasChild("Name")
                        && ((StringElem) checkSetting.getChild("Name")).stringValue().equals(primaryKey))
               {
                  _existingMaps.removeElementAt(j);
               }
            }
            for (int j = 0; j < _addMaps.size(); j++)
            {
               MapElem checkSetting = (MapElem) _addMaps.elementAt(j);
               if (checkSetting.hasChild("Name")
                        && ((StringElem) checkSetting.getChild("Name")).stringValue().equals(primaryKey))
               {
                  _addMaps.removeElementAt(j);
               }
            }
    
            for (int j = 0; j < _editMaps.size(); j++)
            {
               MapElem checkSetting = (MapElem) _editMaps.elementAt(j);
               if (checkSetting.hasChild("Name")
                        && ((StringElem) checkSetting.getChild("Name")).stringValue().equals(primaryKey))
               {
                  _editMaps.removeElementAt(j);
               }
            }
            // Edit and Remove are disabled until another row is clicked. Remove All is disabled
            // once the table is empty.
            setState(false);
            if (((SortedTableModel) _table.getModel()).getRowCount() < 1)
            {
               _removeAllButton.setEnabled(false);
            }
            if (_compositeListeners.size() > 0)
            {
               ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
            }
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
         }
      }
   }

   private void onRemoveAll()
   {
      // After a Yes answer, all local rows and queued additions and edits are dropped. _flagRemove
      // is set so that synchronize clears the list on the device.
      if (JOptionPane.showConfirmDialog(this,
               _labels.getString("SecurityDeleteAllMessage") + " ?", _labels
                        .getString("ConfirmDelete"),
               JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
         Enumeration keys = _rowHash.keys();
         while(keys.hasMoreElements())
         {
            _rowHash.remove(keys.nextElement());
         }
         _flagRemove = true;
         ((SortedTableModel) _table.getModel()).removeAllRenderers();
         _existingMaps.removeAllElements();
         _addMaps.removeAllElements();
         _editMaps.removeAllElements();
         _removeAllButton.setEnabled(false);
         if(_removeButton != null)
         {
            _removeButton.setEnabled(false);
         }
         if(_editButton != null)
         {
            _editButton.setEnabled(false);
         }
         if (_compositeListeners.size() > 0)
         {
            ((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
         }
         eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      }
   }
   
   /**
    * The buttons may not exist when their operations are unsupported, hence the null checks.
    */
   private void setState(boolean state)
   {
      if(_editButton != null)
      {
          _editButton.setEnabled(state);
      }
      if(_removeButton != null)
      {
          _removeButton.setEnabled(state);
      }      
   }

   private void setSelectedRow(Vector value)
   {
      _selectedRow = value;
   }

   private Vector getSelectedRow()
   {
      return _selectedRow;
   }

   /**
    * Reports whether a queued addition already uses this key under the primary-key field's title.
    * For example, with a key title of "Name", a queued {Name: "Scan1"} makes "Scan1" pending.
    */
   private boolean isPendingKey(Object key)
   {
      String title = ((MapElem)_fields.elementAt(_primaryKey)).getChild("title").stringValue();
      for (int i = 0; i < _addMaps.size(); i++)
      {
         MapElem pending = (MapElem) _addMaps.elementAt(i);
         if (pending.hasChild(title) && pending.getChild(title).stringValue().equals(key))
            return true;
      }
      return false;
   }

   /**
    * Builds a ';'-joined list of the devices that should receive the setting. A device counts when
    * it is an SNMP printer, or when the parameter starts with its type or with "Device". Otherwise
    * its connected devices whose type prefixes the parameter are used.
    */
   private String getTarget(String targetString, String paramString)
   {
      String target = "";
      StringTokenizer formatTokenizer = new StringTokenizer(targetString, ";");
      while (formatTokenizer.hasMoreTokens())
      {
         String deviceId = formatTokenizer.nextToken();
         String deviceType = (String) _deviceTypes.get(deviceId);
         // For example, with "d1" a Printer, the parameter "Printer.mfp.destinations.email"
         // selects "d1" itself. Every id in the target needs an entry in _deviceTypes.
         if (deviceType.equals("SNMPPrinter") || paramString.startsWith(deviceType) 
                  || paramString.startsWith("Device"))
         {
            target += (target.length()>0?";":"") + deviceId;
         }
         else
         {
            LinkedList connected = (LinkedList) _connectedDevices.get(deviceId);
            Iterator connectedDevices = (connected == null ? new LinkedList() : connected).iterator();
            while (connectedDevices.hasNext())
            {
               String connectedDeviceId = (String) connectedDevices.next();
               String connectedDeviceType = (String) _deviceTypes.get(connectedDeviceId);
               if (paramString.startsWith(connectedDeviceType))
               {
                  target += (target.length()>0?";":"") + connectedDeviceId;
               }
            }
         }
      }
      return target;
   }

   /**
    * Groups the setting paths by target device and calls GetSettingInfo once per device. It
    * returns the reply of the last successful call.
    */
   private Element manageInfo() throws MethodException
   {
      Element value = null;
      MethodException failure = null;
      
      // Each device id maps to the list of setting paths requested from it. The tags map records
      // the originating parameter for each device and path.
      HashMap managedInfoRequests = new HashMap(_params.size(), 2);
      HashMap tags = new HashMap(_params.size());
      Iterator params = _params.iterator();
      while (params.hasNext())
      {
         String paramString = (String) params.next();
         String keyString = paramString.substring(paramString.indexOf('.')+1);
         // After the loop, _settingString and _functionString hold the values from the last
         // parameter.
         _settingString = keyString;

         _functionString = keyString.substring(keyString.lastIndexOf(".")+1);
         // getTarget's ';'-joined result is split here, so each key of managedInfoRequests is a
         // single device id.
         StringTokenizer formatTokenizer = new StringTokenizer(getTarget(_target, paramString), ";");
         while (formatTokenizer.hasMoreTokens())
         {
            String target = formatTokenizer.nextToken();
            if (!managedInfoRequests.containsKey(target))
            {
               managedInfoRequests.put(target, new ListElem());
            }
            ((ListElem) managedInfoRequests.get(target)).add(keyString);
            tags.put(target+keyString, target+"\n"+paramString);
         }
      }
      
      if (managedInfoRequests.size() > 0)
      {
         HashMap results = new HashMap(_params.size());
         MapElem idList = new MapElem();
         idList.addChild("typeName", new StringElem("deviceIdList"));
         Iterator targets = managedInfoRequests.keySet().iterator();
         while (targets.hasNext())
         {
            String targetString = (String) targets.next();
            ListElem deviceIdList = new ListElem();

            // take the first device
            StringTokenizer formatTokenizer = new StringTokenizer(targetString, ";");
            // The first id also picks the setting type sent with the request.
            String deviceId = formatTokenizer.nextToken();
            deviceIdList.add(deviceId);
            while (formatTokenizer.hasMoreTokens())
            {
               deviceIdList.add(formatTokenizer.nextToken());
            }
            idList.addChild("typeData", deviceIdList);
            idList.addChild("settingType", new StringElem((String)_deviceTypes.get(deviceId)));
            
            try
            {
               value = _conduit.callMethod(
                     "settingManager",
                     "GetSettingInfo",
                     new ListElem().add(idList).add(
                              managedInfoRequests.get(targetString)));
               
               Enumeration keys = value.getChildNames();
               while (keys.hasMoreElements())
               {
                  String key = (String) keys.nextElement();
                  results.put(tags.get(targetString+key), value.getChild(key));
               }
            }
            catch (MethodException e)
            {
               // A failure is recorded and the loop moves on, so one failing device does not stop
               // the others.
               failure = e;
            }
         }
      }
      // Only the reply of the last successful call is returned. This is null if there were no
      // targets. If every call failed, the last failure is thrown, and initialize shows the error.
      if (value == null && failure != null)
      {
         throw failure;
      }
      return value;      
   }

   private void createTableInfo(Element info)
   {
	  // The element must be a map. When its name is blank, its first child is used as the setting
	  // info instead.
	  MapElem tempMap = (MapElem)info;
      _fields = new Vector(2, 1);
      if (tempMap.getName().trim().length() > 0)
         _resultMap = (MapElem)info;
      else
         _resultMap = (MapElem)(tempMap.iterator(true).next());

      // When the info has a "current" list, it replaces the rows held so far. Without one, the
      // previous rows stay.
      if(_resultMap.hasChild("current"))
      {
         ListElem currentList = (ListElem) _resultMap.getChild("current");
         if(_current.size() >0 )
         {
            _current.removeAllElements();
         }
         ElementIterator currentListEnumeration = currentList.iterator(true);
         while(currentListEnumeration.hasNext())
         {
            _current.addElement(currentListEnumeration.next());
         }
      }
      MapElem variableInfo = (MapElem) _resultMap.getChild("variableInformation");
      ListElem fields = (ListElem) variableInfo.getChild("fields");
      // Hide username/password field until these fields should be displayed.
      if (fields.hasChild(1) && fields.getChild(1).getChild("title").stringValue()
               .equals("userID") && fields.hasChild(2)
               && fields.getChild(2).getChild("title").stringValue().equals("Password")
               && fields.getNumChildren() > 4)
      {
         // When fields 1 and 2 are "userID" and "Password" and there are more than four fields,
         // every field from index 4 upward is removed. This mutates the reply element itself, so 6
         // fields become the first 4.
         for (int i = fields.getNumChildren() - 1; i > 3; i--)
         {
            fields.removeChild(i);
         }
      }
      ElementIterator fieldsEnumeration = fields.iterator(true);
      while (fieldsEnumeration.hasNext())
      {
         _fields.addElement(fieldsEnumeration.next());
      }
      // The primary key is the index of the field that identifies a row, and it is used with both
      // _fields and the row vectors.
      _primaryKey = ((IntegerElem) variableInfo.getChild("primaryKey")).intValue();

      ListElem supportedOperations = (ListElem) variableInfo.getChild("supportedOperations");
      if (fields.hasChild(1) && fields.getChild(1).getChild("title").stringValue()
               .equals("userID") && fields.hasChild(2)
               && fields.getChild(2).getChild("title").stringValue().equals("Password")
               && supportedOperations.getNumChildren() > 4)
      {
         // Supported operations are cut back to the first four under the same userID/Password
         // condition.
         for (int i = supportedOperations.getNumChildren() - 1; i > 3; i--)
         {
            supportedOperations.removeChild(i);
         }
      }
      ElementIterator supportedOperationsEnumeration = supportedOperations.iterator();
      while (supportedOperationsEnumeration.hasNext())
      {
         _supportedOperations.addElement(supportedOperationsEnumeration.next());
      }
      // Sets the table column headers;
      _tableColumns = new String[_fields.size()];
      for (int i = 0; i < _fields.size(); i++)
      {
         MapElem map = (MapElem) _fields.elementAt(i);
         _tableColumns[i] = map.getChild("title").stringValue();
      }
      // On refresh the existing table is reused, so only the rows are rebuilt.
      if(!_refreshFlag)
      {
         createTable();
      }   
      populateTableRows();
   }

   private void createTable()
   {
      setLayout(new BorderLayout(0, 5));
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      _table = new SortedTable();
      _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // Values that are components are shown as they are, and other values get the default label
      // with the focus border suppressed. Each cell follows the table's enabled state.
      DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
      {
         public Component getTableCellRendererComponent(JTable table, Object value,
                  boolean isSelected, boolean hasFocus,
                  int row, int col)
         {
            Component comp;
            if (value instanceof Component)
            {
               comp = (Component) value;
            }
            else
            {
               comp = super.getTableCellRendererComponent(table, value, isSelected, false, row, col);
            }

            comp.setEnabled(table.isEnabled());

            return comp;
         }
      };
      _table.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent evt)
         {
            // A click selects a row by its primary-key cell. Its model values come from _rowHash
            // for device rows or from _rowAdd for rows added in this session.
            _selectedRowIndex = _table.getSelectedRow(); 
            if(_selectedRowIndex > -1)
            {
               setState(true);
               String keyValue = (String)_table.getValueAt(_selectedRowIndex, _primaryKey);
               
               Vector rowData = (Vector)_rowHash.get(keyValue);
               if(rowData != null)
                  setSelectedRow(rowData);
                  else
                     setSelectedRow((Vector)_rowAdd.get(keyValue));
               }
            }
      });

      for (int i = 0; i < _tableColumns.length; i++)
      {
         TableColumn column = new TableColumn(i);
         // The header label key is the title with its first letter capitalized, for example
         // "userID" gives "UserID".
         String functionName = _tableColumns[i].substring(0,1).toUpperCase() + _tableColumns[i].substring(1);
         column.setHeaderValue(_labels.getString(functionName));

         column.setCellRenderer(cellRenderer);
         _table.addColumn(column);
      }

      InnerScrollPane pane = new InnerScrollPane(_table, true);
      pane.setBorder(BorderFactory.createLineBorder(Color.black));
      pane.getViewport().setBackground(Color.white);
      // Capitalized here once for the title label. Later capitalizing in onAdd and onEdit leaves
      // it unchanged.
      _functionString = _functionString.substring(0,1).toUpperCase() + _functionString.substring(1);
      JLabel tableTitle = new JLabel(_labels.getString(_functionString + "Destinations") + " :");
      tableTitle.setFont(FontFactory.getInstance().deriveFont(tableTitle.getFont(),
               Font.BOLD));
      
      final JPanel tablePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      tablePanel.setBorder(BorderFactory.createEmptyBorder());
      tablePanel.setOpaque(false);
      tablePanel.add(tableTitle);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      buttonPanel.setBackground(Color.white);
      // One button is created per recognized operation string, and unknown strings are ignored.
      for (int i = 0; i < _supportedOperations.size(); i++)
      {
         if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals(
                  "add"))
         {
            _addButton = new MVPButton("Add...");
            buttonPanel.add(_addButton);
            _addButton.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  onAdd();
               }
            });
         }
         else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals(
         "modify"))
         {
            _editButton = new MVPButton("Edit...");
            buttonPanel.add(_editButton);
            _editButton.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  onEdit();
               }
            });
            // Edit and Remove start disabled until a row is clicked.
            _editButton.setEnabled(false);
         }
         else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals(
         "remove"))
         {
            _removeButton = new MVPButton("Remove");
            buttonPanel.add(_removeButton);
            _removeButton.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  onRemove();
               }
            });
            _removeButton.setEnabled(false);
         }
         else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals(
         "removeAll"))
         {
            _removeAllButton = new MVPButton("RemoveAll");
            buttonPanel.add(_removeAllButton);
            // Remove All starts disabled when there are no rows.
            if(_current.size()<=0)
            {
               _removeAllButton.setEnabled(false);
            }
            _removeAllButton.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  onRemoveAll();
               }
            });
         }
      }
      
      final JComponent listComp = pane;
      final JComponent buttonComp = buttonPanel;
      // The three parts are added to the panel on the event thread.
      SwingUtilities.invokeLater( new Runnable() { public void run() 
      {
         add(tablePanel, BorderLayout.NORTH);
         add(listComp, BorderLayout.CENTER);
         add(buttonComp, BorderLayout.SOUTH);
      }
      });
   }

   private void populateTableRows()
   {
      // Rebuilt on every fill. This drops snapshots of rows that are no longer on the device.
      _existingMaps = new Vector();
      isComplete = true;
      for (int i = 0; i < _current.size(); i++)
      {
         if(((Element) _current.elementAt(i)).hasChild("Password") && 
                  ((Element) _current.elementAt(i)).getChild("Password").stringValue().equals(""))
         {
            // While any row has an empty Password, the model reports incomplete.
            isComplete = false;
         }
         // Each column gives either a plain string, null, or a [value, text] pair for enumerated
         // fields.
         Vector dataIDText = arrangeTableData((Element) _current.elementAt(i));
         Vector rowElement = new Vector();
         Vector mainElement = new Vector();
         for(int j=0; j<dataIDText.size(); j++)
         {
            if(dataIDText.elementAt(j) instanceof Vector)
            {
               Vector tempVector = (Vector)dataIDText.elementAt(j);
               if(tempVector.size() > 0)
               {
                  if (LOG.isDebugEnabled())
                     LOG.debug("populateTableRows() - tempVector = "+tempVector);
                  // For enumerated fields, the stored value goes into the model row and the
                  // display text goes into the table row.
                  mainElement.addElement(tempVector.elementAt(0).toString());
                  rowElement.addElement(tempVector.elementAt(1).toString());
               }
            }
            else
            {
               MapElem tempMap = (MapElem) _resultMap.getChild("variableInformation");
               ListElem fields = (ListElem) tempMap.getChild("fields");
               
               // Hide username/password field until they should be displayed.
               if (fields.hasChild(1)
                        && fields.getChild(1).getChild("title").stringValue().equals("userID")
                        && fields.hasChild(2)
                        && fields.getChild(2).getChild("title").stringValue().equals("Password"))
               {
                  // When fields 1 and 2 are userID and Password, a value equal to the placeholder
                  // is replaced in the model row by the password read for this row.
                  if(_pseudoPassword.equals(dataIDText.elementAt(j)))
                  {
                     mainElement.addElement(_realPassword);                     
                  }
                  else
                  {
                     mainElement.addElement(dataIDText.elementAt(j));                     
                  }
                  rowElement.addElement(dataIDText.elementAt(j));
               }
               else
               {
                  mainElement.addElement(dataIDText.elementAt(j));                  
                  rowElement.addElement(dataIDText.elementAt(j));                  
               }
            }
         }
         // Rows are indexed by their model key value. Hashtable does not accept null, so every row
         // needs a value in the primary-key column.
         _rowHash.put(mainElement.elementAt(_primaryKey), mainElement);
         // arrangeTableData always sets _mapExisting, so this block runs for every row. Queued
         // additions and edits named like the row's first model value are dropped because the
         // device already holds them.
         if(_mapExisting != null)
         {
            for (int j = 0; j < _addMaps.size(); j++)
            {
               MapElem checkSetting = (MapElem) _addMaps.elementAt(j);
               if (checkSetting.hasChild("Name")
                        && ((StringElem) checkSetting.getChild("Name")).stringValue().equals(mainElement.elementAt(0)))
               {
                  _addMaps.removeElementAt(j);
               }
            }
            for (int j = 0; j < _editMaps.size(); j++)
            {
               MapElem checkSetting = (MapElem) _editMaps.elementAt(j);
               if (checkSetting.hasChild("Name")
                        && ((StringElem) checkSetting.getChild("Name")).stringValue().equals(mainElement.elementAt(0)))
               {
                  _editMaps.removeElementAt(j);
               }
            }
            _existingMaps.addElement(_mapExisting);
         }
         
         // The table shows the display values, while the model values stay in _rowHash.
         RowRenderer rowRenderer = new RowRenderer(rowElement);
         ((SortedTableModel) _table.getModel()).addRenderer(rowRenderer);
      }
   }
   
   /**
    * Returns one entry per column and records the row's raw values in a fresh _mapExisting as a
    * side effect.
    */
   private Vector arrangeTableData(Element val)
   {
      Vector tableData = new Vector(2,1);
      _mapExisting = new MapElem();
      for (int i = 0; i < _table.getColumnCount(); i++)
      {
         Object value = null;
         String storeValue = "";
         if(((MapElem)val).hasChild(_tableColumns[i].toString()))
         {
            // The Password value is also kept in _realPassword for the placeholder swap in
            // populateTableRows.
            if(_tableColumns[i].toString().equals("Password"))
            {
               _realPassword = ((MapElem)val).getChild(_tableColumns[i].toString()).stringValue();
               value = storeValue = (((MapElem)val).getChild(_tableColumns[i].toString())).stringValue();
            }
            else
            {
               value = storeValue = (((MapElem)val).getChild(_tableColumns[i].toString())).stringValue();
            }
         }
         String columnTitle = ((MapElem)_fields.elementAt(i)).getChild("title").stringValue();
         if(columnTitle.equals(_tableColumns[i].toString()))
         {
            // A field with a "0.text" child is enumerated. Its allowed values are listed as
            // numbered "<n>.value"/"<n>.text" pairs.
            if(((MapElem)_fields.elementAt(i)).hasChild("0.text"))
            {
               // Without a "current" list, the pairs are scanned from 0 until a "<j>.text" is
               // missing. The first pair whose value equals the row's value is used. For example,
               // row value "2" with 0.value "1" and 1.value "2" gives ["2", the 1.text].
               if(!_resultMap.hasChild("current"))
               {
                  String attributeString = ((StringElem)((MapElem)_fields.elementAt(i)).getChild("title")).stringValue();
                  String valueString = null;
                  Element obj = null;
                  if(val.hasChild(attributeString))
                  {
                     obj = val.getChild(attributeString);
                  }
                  
                  if(obj instanceof StringElem)
                  {
                     valueString = ((StringElem) obj).stringValue();
                  }
                  else if(obj instanceof IntegerElem)
                  {
                     valueString = new String(((IntegerElem)obj).stringValue());
                  }
                  int j = 0;
                  while(true)
                  {
                     if(((MapElem)_fields.elementAt(i)).hasChild(j+".text"))
                     {
                        if(valueString != null)
                        {
                           if(valueString.equals(((MapElem)_fields.elementAt(i)).getChild(j+".value").stringValue()))
                           {
                              Vector tempVector = new Vector(2);
                              value = storeValue = ((MapElem)_fields.elementAt(i)).getChild(j+".value").stringValue();
                              tempVector.addElement(storeValue);
                              tempVector.addElement(((MapElem)_fields.elementAt(i)).getChild(j+".text").stringValue());
                              value = tempVector;
                              break;
                           }
                        }
                     }
                     else
                     {
                        break;
                     }
                     j = j + 1;
                  }
               }
               else
               {
                  // With a "current" list, the row's value is used directly as the pair index, so
                  // a value of "1" reads "1.value" and "1.text".
                  Vector tempVector = new Vector(2);
                  tempVector.addElement(((MapElem)_fields.elementAt(i)).getChild(value+".value").stringValue());
                  tempVector.addElement(((MapElem)_fields.elementAt(i)).getChild(value+".text").stringValue());
                  value = tempVector;
               }
            }
            // The raw value is recorded, or "" when the row lacks the column.
            _mapExisting.addChild(columnTitle, new StringElem(storeValue));
         }
         // A column missing from the row stays null here and is later displayed as empty by the
         // renderer.
         tableData.addElement(value);
      }
      LOG.debug("arrangeTableData() - columns = " + tableData.size());
      return tableData;
   }
   
   /**
    * Walks the reply tree and records each element that has "variableInformation" under its dotted
    * path, without descending below it. For example, mfp, destinations, email gives
    * "mfp.destinations.email".
    */
   private void extractSettings(String path, Element info, HashMap map)
   {
      Enumeration keys = info.getChildNames();
      while (keys.hasMoreElements())
      {
         String key = (String) keys.nextElement();
         Element element = info.getChild(key);
         if (element.hasChild("variableInformation"))
         {
            map.put((path.length() > 0 ? path + "." : "") + key, element);
         }
         else
         {
            extractSettings((path.length() > 0 ? path + "." : "") + key, element, map);
         }
      }
   }

   private void edit()
   {
      Vector selectedRow = getSelectedRow();
      // The selected row's old key, used to find it in _rowHash or _rowAdd.
      String selectedKey = (String)selectedRow.elementAt(_primaryKey);
      String checkKey = "";
      
      Enumeration keys = _rowHash.keys();
      while(keys.hasMoreElements())
      {
         Object key = keys.nextElement();
         // For a row loaded from the device, "modifyName" with the old key is added to the queued
         // map. The row is then re-indexed under its new key and its existing snapshot is dropped.
         if(selectedKey.equals(key))
         {
            _mapValue.addChild("modifyName", new StringElem(selectedKey));
            checkKey = _mapValue.getChild("Name").stringValue();
            _editMaps.addElement(_mapValue);
            _rowHash.remove(selectedKey);
            _rowHash.put(_valueVector2.elementAt(_primaryKey), _valueVector2);

            for (int j = 0; j < _existingMaps.size(); j++)
            {
               MapElem existingSetting = (MapElem) _existingMaps.elementAt(j);
               if (existingSetting.hasChild("Name")
                        && ((StringElem) existingSetting.getChild("Name")).stringValue().equals(selectedKey))
               {
                   _existingMaps.removeElementAt(j);
               }
            }
         }
      }
      // For a row added in this session, its queued addition is replaced in place by the edited
      // map and re-indexed. The edit is therefore sent as an add.
      Enumeration addKeys = _rowAdd.keys();
      while(addKeys.hasMoreElements())
      {
         String addKey = addKeys.nextElement().toString();
         if(selectedKey.equals(addKey))
         {
            for(int k=0; k<_addMaps.size(); k++)
            {
               MapElem addMap = (MapElem)_addMaps.elementAt(k);
               if(addMap.getChild("Name").stringValue().equals(selectedKey))
               {
                  _addMaps.removeElementAt(k);
                  _addMaps.add(k, _mapValue);
                  _rowAdd.remove(selectedKey);
                  _rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
               }
            }
         }
      }

      // checkKey is the new Name only when the row came from the device. Otherwise it is "" and
      // these loops match only maps whose Name is "".
      for (int i = 0; i < _addMaps.size(); i++)
      {
          MapElem setting = (MapElem) _addMaps.elementAt(i);
          if (setting.hasChild("Name")
                   && ((StringElem) setting.getChild("Name")).stringValue().equals(checkKey))
          {
              _addMaps.removeElementAt(i);
          }
      }
      for (int i = 0; i < _existingMaps.size(); i++)
      {
          MapElem setting = (MapElem) _existingMaps.elementAt(i);
          if (setting.hasChild("Name")
                   && ((StringElem) setting.getChild("Name")).stringValue().equals(checkKey))
          {
              _existingMaps.removeElementAt(i);
          }
      }
      
      // The old renderer at the selected index is removed and a new one with the dialog's display
      // values is added. Edit and Remove are then disabled until the next click.
      RowRenderer rowRenderer = (RowRenderer) ((SortedTableModel) _table.getModel())
      .getRenderer(_selectedRowIndex);
      ((SortedTableModel) _table.getModel()).removeRenderer(rowRenderer);

      RowRenderer newRowRenderer = new RowRenderer(_valueVector);
      ((SortedTableModel) _table.getModel()).addRenderer(newRowRenderer);
      setState(false);
   }

   private void getTableData(Element info) {}

   /**
    * A class for holding and rendering a row in the sorted table
    */
   private class RowRenderer implements SortedTableRenderer
   {
      /**
       * Contains a row of data
       */
      private Vector _rowData;

      /**
       * Holds the display values of one row, indexed by column.
       */
      RowRenderer(Vector rowData)
      {
         _rowData = rowData;
         if (LOG.isDebugEnabled())
            LOG.debug("RowRenderer: columns = "+rowData.size());
      }

      /**
       * Cells are never edited in place, so incoming values are ignored.
       */
      public void setValue(int columnIndex, Object aValue)
      {
      }

      /**
       * Strings and empty cells render as labels. Other values, such as components, report their
       * own class.
       */
      public Class getColumnClass(int columnIndex)
      {
         if(getValue(columnIndex) == null)
         {
            return JLabel.class;
         }
         return (getValue(columnIndex) instanceof String) ? JLabel.class : getValue(columnIndex).getClass();
      }

      public Object getValue(int columnIndex)
      {
         Object returnValue = null;
         try
         {
            // Password columns show five asterisks for a non-empty value and nothing for an empty
            // one, so the length is never revealed.
            if (_tableColumns[columnIndex].startsWith("Password"))
            {
               int lengthPassword = _rowData.elementAt(columnIndex).toString().length();
               String passwordString = "";
               if(lengthPassword > 0)
               {
                  for(int i=0; i<5; i++)
                  {
                     passwordString += "*";
                  }
               }
               returnValue = passwordString;
            }
            else
            {
               returnValue = _rowData.elementAt(columnIndex);
            }
         }
         catch (java.lang.ArrayIndexOutOfBoundsException e)
         {
            returnValue = "";
         } catch (java.util.MissingResourceException e)
         {
            returnValue = _rowData.elementAt(columnIndex);
         }
         return returnValue;
      }

      /**
       * All editing goes through the dialog, never through the table cells.
       */
      public boolean isEditable(int columnIndex)
      {
         return false;
      }
   }
}
