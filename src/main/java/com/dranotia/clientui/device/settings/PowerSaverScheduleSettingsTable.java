/*
 * Shows the entries of one list-type device setting (rows with days, hour, id and type values) in
 * a sortable table and lets the user add, edit and remove entries through a dialog before sending
 * the changes to the devices. initialize() sorts each device id in the target string by type,
 * loads the setting description from the device policy service (several devices) or from
 * settingManager GetSettingInfo (one device), and createTableInfo() turns it into columns, rows
 * and buttons. Each change from the dialog is checked in dialogAboutToClose() against the
 * normalised ids in _ids and queued in _addMaps, _editMaps, _removeMaps or the _flagRemove flag,
 * without contacting any device. synchronize() sends those queues as SetSetting requests, clears
 * them and calls refresh(). refresh() re-runs initialize() with _refreshFlag set, so the existing
 * Swing table is reused instead of rebuilt.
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
 * Each add or edit dialog it opens gets this panel as its MVDialogListener, so
 * dialogAboutToClose() receives the values entered.
 */
public class PowerSaverScheduleSettingsTable extends MVPanel implements MVDialogListener
{
	/**
	 * Set by refresh() so that createTableInfo() refills the rows without building a second table
	 * and button bar.
	 */
	private boolean _refreshFlag = false;

	private static final long serialVersionUID = -8406608829502536974L;

	private static final Log LOG = LogFactory.getLog(PowerSaverScheduleSettingsTable.class);
	/**
	 * Set to 1 when the loaded entry list is empty and to 0 otherwise.
	 */
	private int _headerStartIndex = -1;
	/**
	 * Semicolon-separated device ids. One id selects the single-device path in initialize() and
	 * synchronize(), several ids the multi-device path.
	 */
	private String _target;
	/**
	 * Prefix of the ConfigResource keys under "<key>.table" whose values become _params.
	 */
	private String _key;

	/**
	 * Maps a device id to a LinkedList of ids of devices connected to it. Filled only for devices
	 * not classed as SNMPPrinter.
	 */
	private Map _connectedDevices = new HashMap(20);
	/**
	 * Keyed "<deviceId>-<connectedId>" and holds a parenthesised connection label. Written only
	 * when a device reports more than one connected device.
	 */
	private Map _connectedSuffixes = new HashMap(20);
	/**
	 * Maps a device id to its type: PrintServer, Printer or SNMPPrinter derived from familyId, or
	 * the category read for a connected device. getTarget() matches these against setting
	 * prefixes.
	 */
	private Map _deviceTypes = new HashMap(20);

	/**
	 * Parameter strings whose text after the first dot is a full setting name. The whole string is
	 * matched against device types in getTarget().
	 */
	private List _params = new LinkedList();

	/**
	 * Entries of the setting as the device holds them, one Element per row.
	 */
	private Vector _current = new Vector(2, 1); // current values
	/**
	 * Field descriptions from variableInformation, one MapElem per column in column order. Each
	 * has a title and, for choice fields, indexed value and text children.
	 */
	private Vector _fields;
	/**
	 * Rows already on the device, keyed by normalised id and holding raw values. Tells a device
	 * row apart from one added in this session.
	 */
	private Hashtable _rowHash = new Hashtable(10);
	/**
	 * Rows added in this session and not yet sent, keyed by id and holding raw values.
	 */
	private Hashtable _rowAdd = new Hashtable(10);

	/**
	 * Operation names from variableInformation. createTable() adds one button for each of add,
	 * modify, remove and removeAll found here.
	 */
	private Vector _supportedOperations = new Vector(2, 1); // supported operations
	private String[] _tableColumns; // Array of columns of Data Table.
	private SortedTable _table; // Table to display the settings

	private MVPButton _addButton; // Button for invoking Add Dialog
	private MVPButton _editButton; // Button for invoking Edit Dialog
	private MVPButton _removeButton; // Button for invoking Remove Dialog
	private MVPButton _removeAllButton; // Button for all invoking Remove Dialog
	private String _functionString; // Function String of the table used for title

	private VisualProxy _destinationProxy; // VisualProxy of the destination proxy called by Add/Edit Dialog
	private MVDialog _dialog; // MVDialog Referene of _destinationProxy to recieve events
	private Vector _compositeListeners = new Vector();
	private String _operation; // Used to contain current operation

	private String _settingString; // Full string of a setting
	private Vector _addMaps = new Vector(); // Vector collection of MapElem added by the current panel
	private Vector _editMaps = new Vector(); // Vector collection of MapElem edited by the current panel
	private Vector _removeMaps = new Vector(); // Vector collection of MapElem removed by the current panel
	/**
	 * Rebuilt by populateTableRows() from the device entries. onRemove() and edit() drop the entry
	 * whose id matches the changed row.
	 */
	private Vector _existingMaps = new Vector(); // Vector Collection of MapElem recieved by the current panel

	/**
	 * Column index of the id column, read from variableInformation. It stays -1 until a setting
	 * description is loaded.
	 */
	private int _primaryKey = -1;

	/**
	 * Raw values of the row last pressed in the table. Set by the mouse listener and read by
	 * onEdit(), onRemove() and dialogAboutToClose().
	 */
	private Vector _selectedRow;
	/**
	 * Model index of the pressed row. It is -1 until a row is pressed, and onRemove() does nothing
	 * while it is -1.
	 */
	private int _selectedRowIndex = -1;
	/**
	 * Set by onRemoveAll(). It makes the single-device synchronize() send one removeAll request
	 * before the queued additions, edits and removals.
	 */
	private boolean _flagRemove;
	/**
	 * Normalised ids (day:hh:mm:action) of the rows shown, used to detect duplicate or conflicting
	 * schedules.
	 */
	private Vector _ids = new Vector();
	/**
	 * The MapElem describing the setting, holding current and variableInformation.
	 * arrangeTableData() checks it for a current child.
	 */
	private MapElem _resultMap;
	/**
	 * Display texts of the values entered in the dialog, one per field, used to build the row
	 * renderer.
	 */
	private Vector _valueVector;
	/**
	 * Raw values entered in the dialog, with the id column replaced by the composed id. Stored in
	 * _rowAdd or _rowHash.
	 */
	private Vector _valueVector2;
	/**
	 * Title-to-raw-value map built from the dialog and queued in _addMaps or _editMaps.
	 */
	private MapElem _mapValue;
	/**
	 * Title-to-value map built by arrangeTableData() for the entry just processed.
	 * populateTableRows() appends it to _existingMaps.
	 */
	private MapElem _mapExisting;
	/**
	 * Listener descriptor handed to the open dialog. shutDown() removes it again.
	 */
	private Hashtable _hashListener;

	/**
	 * Constructor to create table for list settings on ui.
	 * 
	 * @param conduit Conduit to get data
	 * @param hash contains Data for the table and table title
	 */
	public PowerSaverScheduleSettingsTable(OutputConduit conduit, Hashtable hash)
	{
		// Reads the device ids from "Target" and the settings key from "Settings". The
		// ConfigResource falls back to _core when the table carries none.
		this(conduit, (String)hash.get("Target"), (String)hash.get("Settings"),
				(hash.containsKey("ConfigResource")) ? (ConfigResource)hash.get("ConfigResource") : _core);
	}

	/**
	 * Constructor to create table for list settings on ui.
	 * 
	 * @param conduit Conduit to get data
	 * @param target Target of Data
	 * @param key Key for accesing List of parameters for Data
	 * @param resource ConfigResource containing key and list of parameters of Data
	 */
	public PowerSaverScheduleSettingsTable(OutputConduit conduit, String target, String key, ConfigResource resource)
	{
		super(conduit, true, true);
		_target = target;
		_key = key;

		// Each key under "<key>.table" names one parameter. The values are kept in the
		// enumeration's order and later matched against setting names.
		Enumeration enumeration = resource.getKeys(_key + ".table");
		String param = null;
		int i = 0;

		while(enumeration.hasMoreElements())
		{
			param = resource.getValue(_key + ".table." + (String)enumeration.nextElement());
			_params.add(param);
			i++;
		}
	}

	/**
	 * Used to populate the table on the ui.
	 */
	public PowerSaverScheduleSettingsTable(OutputConduit conduit, Element element, String setting)
	{
		super(conduit);
		// Takes the text after the last dot as the function name, so "a.b.schedule" gives
		// "schedule"; createTable() capitalises it for the title.
		this._functionString = setting.substring(setting.lastIndexOf(".") + 1, setting.length());
		// Builds the table directly from the supplied description, with no device lookup.
		createTableInfo(element);
		this._params.add(setting);

	}

	/**
	 * This method overrides the VisualProxy method.
	 */
	public void initialize()
	{
		try
		{
			// Each token is one device id.
			StringTokenizer stn = new StringTokenizer(_target, ";");
			while(stn.hasMoreTokens())
			{
				String devId = stn.nextToken();
				// familyId decides the device type: below -1 gives PrintServer, -1 up to 65536
				// gives Printer, and anything larger gives SNMPPrinter, so 70000 yields
				// SNMPPrinter.
				int familyId = _conduit.getData(devId + ".familyId").intValue();
				String deviceType = null;
				if(familyId < -1)
				{
					deviceType = "PrintServer";
				}
				else if(familyId <= 65536)
				{
					deviceType = "Printer";
				}
				else
				{
					deviceType = "SNMPPrinter";
				}
				_deviceTypes.put(devId, deviceType);
				// SNMPPrinter devices get no connected-device list; getTarget() keeps them as they
				// are without looking one up.
				if(!deviceType.equals("SNMPPrinter"))
				{
					LinkedList devList = new LinkedList();
					Element indElements = _conduit.getData(devId + ".connectedDevices");
					ElementIterator it = indElements.iterator();
					Element el = null;
					// Only the first element the iterator yields is recorded, together with its
					// category as its device type.
					if(it.hasNext())
					{
						el = it.next();
						String indId = el.getChild("name").stringValue();
						devList.add(indId);
						_deviceTypes.put(indId, _conduit.getData(indId + ".category").stringValue());
						// The suffix label's key is the value of the connectedTo<type>Via child. A
						// missing label gives the Unknown label instead.
						if(indElements.getNumChildren() > 1)
						{
							// If there are more than 1 connected devices, we need
							// these appended to the name
							String params = null;
							try
							{
								params = "(" + _labels.getStringWithException(el.getChild("connectedTo" + deviceType + "Via").stringValue()) + ")";
							}
							catch(MissingResourceException e)
							{ // Invalid connection information
								params = "(" + _labels.getString("Unknown") + ")";
							}
							_connectedSuffixes.put(devId + "-" + indId, params);
						}
					}
					// The list is stored even when empty, so getTarget() can iterate it for any
					// device not classed as SNMPPrinter.
					_connectedDevices.put(devId, devList);
				}
			}

			// With several devices, the setting description comes from the device policy service
			// for the PrintServer type rather than from each device.
			if(_target != null && _target.indexOf(";") > -1)
			{
				HashMap settingMap = new HashMap(50);
				// extractSettings() flattens the returned tree into a map from dotted setting name
				// to description element.
				extractSettings("", _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
						new ListElem().add("GetSettingInfoByType").add(new ListElem().add("PrintServer")))), settingMap);

				// The labelled outer loop lets the inner do-while move on to the next setting when
				// no parameter matches.
				LOOP:
				for(Iterator itSettings = settingMap.keySet().iterator(); itSettings.hasNext();)
				{
					String fullSetting = (String)itSettings.next();
					Iterator itParams = _params.iterator();
					String param = null;
					// Skip settings that are not among the configured parameters
					do
					{
						if(!itParams.hasNext())
						{
							continue LOOP;
						}
						param = (String)itParams.next();
					}
					while(!param.substring(param.indexOf(".") + 1).equals(fullSetting));
					Element element = (Element)settingMap.get(fullSetting);
					this._settingString = fullSetting;
					this._functionString = fullSetting.substring(fullSetting.lastIndexOf(".") + 1);
					createTableInfo(element);
					return;
				}
			}
			else if(_target != null)
			{
				// manageInfo() asks settingManager for each parameter's setting. It returns the
				// last description received, or null when none arrived.
				Element info = manageInfo();
				if(info == null)
				{
					eventOccurred(this, _labels.getString("Error"), MVEventListener.EVENT_ERRORMESSAGE);
				}
				else
				{
					createTableInfo(info);
				}
			}
		}
		catch(OutputConduitException e)
		{
			// A conduit failure replaces the panel's content with a single error label. The change
			// is posted to the Swing event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					removeAll();
					setLayout(new BorderLayout());
					setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					JLabel label = new JLabel(VisualProxy._labels.getString("Error"));
					label.setBackground(Color.white);
					label.setOpaque(true);
					label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory
							.createEmptyBorder(10, 10, 10, 10)));
					add(label, BorderLayout.NORTH);
					revalidate();
					repaint();

				}
			});
		}
		// Reset after loading, so the flag only covers the initialize() run started by refresh().
		_refreshFlag = false;
	}

	/**
	 * This method overrides the VisualProxy method.
	 */
	public void refresh()
	{
		// Set before initialize() so createTableInfo() only refills rows in the existing table
		// instead of creating new components.
		_refreshFlag = true;
		SortedTableModel model = (SortedTableModel)_table.getModel();
		// Rows and the id index are emptied first, because populateTableRows() appends to both
		// rather than replacing them.
		model.removeAllRenderers();
		Enumeration enumeration = _rowHash.keys();
		while(enumeration.hasMoreElements())
		{
			_rowHash.remove(enumeration.nextElement());
		}
		initialize();
	}

	/**
	 * This method overrides the VisualProxy synchronize method.
	 */
	public void synchronize(SynchronizationListener listener)
	{
		// The monitor counts each SetSetting request through incrementCalls() and records its
		// outcome. finalCall() closes the batch once all requests are done.
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

		// Every request targets the PrintServer setting type and addresses devices by a list of
		// ids.
		MapElem typeElem = new MapElem();
		typeElem.addChild("settingType", new StringElem("PrintServer"));
		typeElem.addChild("typeName", new StringElem("deviceIdList"));

		// Format the device list in the typeData variable
		ListElem typeDataList = new ListElem();
		// With several devices, only the queued additions are sent: one SetSetting per added
		// entry, each under a fresh GetUniqueId.
		if(_target.indexOf(";") > -1)
		{
			StringTokenizer stn = new StringTokenizer(_target, ";");
			while(stn.hasMoreTokens())
			{
				typeDataList.add(stn.nextToken());
			}

				typeElem.addChild("typeData", typeDataList);

				if(_addMaps.size() > 0)
				{
					for(int index = 0; index < _addMaps.size(); index++)
					{
						MapElem setting = new MapElem();
						setting.addChild("setting", new StringElem(_settingString));
						setting.addChild("operation", new StringElem("add"));
						setting.addChild("value", (MapElem)_addMaps.elementAt(index));

						try
						{
							monitor.incrementCalls();

							// GetUniqueId runs first. Its result becomes the first argument,
							// followed by the type element, a one-item list of modifications and a
							// null element.
							_conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
									_conduit.callMethod("settingManager", "GetUniqueId")).add(typeElem).add(
									new ListElem().add(setting)).add(NullElem.getInstance()));
							monitor.methodSucceeded(null, null, null, null);
						}
						catch(MethodException e)
						{
							monitor.methodFailed(e);
						}
					}
					_addMaps.clear();
				}
		}
		else
		{

			// With one device, requests go out in the order removeAll, additions, modifications,
			// removals, so clearing the setting happens before new entries are added.
			typeDataList.add(_target);
			typeElem.addChild("typeData", typeDataList);
			if(_flagRemove)
			{
				MapElem modifier = new MapElem();
				modifier.addChild("setting", new StringElem(_settingString));
				modifier.addChild("operation", new StringElem("removeAll"));
				// removeAll carries an empty value map and names no entries.
				modifier.addChild("value", new MapElem());

				try
				{
					monitor.incrementCalls();

					Element result = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
							_conduit.callMethod("settingManager", "GetUniqueId")).add(typeElem).add(new ListElem().add(modifier))
							.add(NullElem.getInstance()));

					// The result maps each device id to a state and a results map. The result
					// string is read under network.powerSaverSchedule plus the lower-cased
					// function name, because createTable() capitalised _functionString.
					Enumeration enumeration = result.getChildNames();
					while(enumeration.hasMoreElements())
					{
						String deviceId = (String)enumeration.nextElement();
						Element device = result.getChild(deviceId);
						String state = device.getChild("state").stringValue();
						String resultString = device.getChild("results").getChild("network.powerSaverSchedule." + _functionString.toLowerCase()).stringValue();

						// ERROR and WARNING states are both reported as error messages naming the
						// device and the labelled result. Any other state passes silently.
						if(state.equals("ERROR"))
						{
							eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
									+ _conduit.callMethod(deviceId, "getName").stringValue() + ", " + _labels.getString(resultString), MVEventListener.EVENT_ERRORMESSAGE);

						}
						else if(state.equals("WARNING"))
						{
							eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
									+ _conduit.callMethod(deviceId, "getName").stringValue() + "-" + _labels.getString(resultString), MVEventListener.EVENT_ERRORMESSAGE);

						}
					}
					monitor.methodSucceeded(null, null, null, null);
				}
				catch(MethodException e)
				{
					monitor.methodFailed(e);
				}
				catch(NoSuchElementException nse)
				{
					if(LOG.isDebugEnabled())
						LOG.debug(nse.getMessage());
					monitor.methodSucceeded(null, null, null, null);
				}
				// Cleared whether the request succeeded or failed, so one onRemoveAll() leads to
				// at most one removeAll request.
				_flagRemove = false;
			}
			if(_addMaps.size() > 0)
			{

				for(int index = 0; index < _addMaps.size(); index++)
				{
					MapElem setting = new MapElem();
					setting.addChild("setting", new StringElem(_settingString));
					setting.addChild("operation", new StringElem("add"));
					setting.addChild("value", (MapElem)_addMaps.elementAt(index));

					try
					{
						monitor.incrementCalls();

						Element result = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
								_conduit.callMethod("settingManager", "GetUniqueId")).add(typeElem).add(new ListElem().add(setting))
								.add(NullElem.getInstance()));

						Enumeration enumeration = result.getChildNames();
						while(enumeration.hasMoreElements())
						{
							String deviceId = (String)enumeration.nextElement();
							Element device = result.getChild(deviceId);
							String state = device.getChild("state").stringValue();
							// A missing result entry yields an empty string here, rather than the
							// exception the removeAll branch relies on.
							String resultString = device.getChild("results").hasChild("network.powerSaverSchedule." + _functionString.toLowerCase()) ? device.getChild(
									"results").getChild("network.powerSaverSchedule." + _functionString.toLowerCase()).stringValue() : "";

							if(state.equals("ERROR"))
							{
								eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
										+ _conduit.callMethod(deviceId, "getName").stringValue() + ", " + _labels.getString(resultString), MVEventListener.EVENT_ERRORMESSAGE);

							}
							else if(state.equals("WARNING"))
							{
								eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges") + " - "
										+ _conduit.callMethod(deviceId, "getName").stringValue() + "-" + _labels.getString(resultString), MVEventListener.EVENT_ERRORMESSAGE);

							}
						}
						monitor.methodSucceeded(null, null, null, null);
					}
					catch(MethodException e)
					{
						monitor.methodFailed(e);
					}
					catch(NoSuchElementException nse)
					{
						// Missing state or results children still count as a successful call.
						monitor.methodSucceeded(null, null, null, null);
					}
				}
				_addMaps.clear();

			}
			// Each edited entry goes out as its own modify request. Its value carries modifyName,
			// the id the row had before editing.
			if(_editMaps.size() > 0)
			{

				for(int index = 0; index < _editMaps.size(); index++)
				{
					MapElem modifier = new MapElem();
					modifier.addChild("setting", new StringElem(_settingString));
					modifier.addChild("operation", new StringElem("modify"));
					modifier.addChild("value", (MapElem)_editMaps.elementAt(index));

					try
					{
						monitor.incrementCalls();

						_conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
								_conduit.callMethod("settingManager", "GetUniqueId")).add(typeElem).add(new ListElem().add(modifier))
								.add(NullElem.getInstance()));
						monitor.methodSucceeded(null, null, null, null);
					}
					catch(MethodException e)
					{
						monitor.methodFailed(e);
					}
				}
				_editMaps.clear();
			}
			// Removed entries are sent last, each as its own remove request.
			if(_removeMaps.size() > 0)
			{
				for(int index = 0; index < _removeMaps.size(); index++)
				{
					MapElem deleter = new MapElem();
					deleter.addChild("setting", new StringElem(_settingString));
					deleter.addChild("operation", new StringElem("remove"));
					deleter.addChild("value", (MapElem)_removeMaps.elementAt(index));

					try
					{
						monitor.incrementCalls();

						_conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
								_conduit.callMethod("settingManager", "GetUniqueId")).add(typeElem).add(new ListElem().add(deleter))
								.add(NullElem.getInstance()));
						monitor.methodSucceeded(null, null, null, null);
					}
					catch(MethodException e)
					{
						monitor.methodFailed(e);
					}
				}
				_removeMaps.clear();
			}
		}
		// Closes the monitor before the panel is marked clean and reloaded.
		monitor.finalCall();

		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

		// Reloads the table from the devices so it shows what they now hold.
		refresh();
	}

	/**
	 * Populates the table and its data.
	 * 
	 * @param vector Vector containing the data for table
	 */
	public void setTableData(Vector vector)
	{
		// The supplied vector itself becomes the entry list.
		_current = vector;
		_removeAllButton.setEnabled(!_current.isEmpty());
		// Ids are collected before rows are rendered, so duplicate checks already see the new
		// entries.
		populateRowIds();
		populateTableRows();
	}

	/**
	 * Collects the ids of the current entries.<br>
	 * Single digit hours and minutes are converted into double digits.
	 */
	public void populateRowIds()
	{
		// Entries without an id child are skipped, and an id already in _ids after normalisation
		// is not added a second time.
		for(int index = 0; index < _current.size(); index++)
		{
			Element element = (Element)_current.get(index);
			if(element.hasChild("id"))
			{
				if(_ids.contains(modifyID(element.getChild("id").stringValue())))
					continue;

				// Applies the same normalisation as modifyID(). The id is split around its first
				// and last colons into days, hour, minutes and action, and a one-digit hour or
				// minute gets a leading zero, so "2:7:5:x" is stored as "2:07:05:x".
				String id = element.getChild("id").stringValue().trim();
				String days = id.substring(0, id.indexOf(":")).trim();
				String action = id.substring(id.lastIndexOf(":") + 1).trim();
				String time = id.substring(id.indexOf(":") + 1, id.lastIndexOf(":"));
				String hour = time.substring(0, time.indexOf(":"));
				hour = (hour.length() == 1) ? "0" + hour : hour;
				String minutes = time.substring(time.indexOf(":") + 1);
				minutes = minutes.length() == 1 ? "0" + minutes : minutes;
				id = days + ":" + hour + ":" + minutes + ":" + action;
				_ids.addElement(id);
			}
		}
	}

	/**
	 * Clears the all the data from the table.
	 */
	public void clearTableData()
	{
		// Only the id index and the rendered rows are cleared. _current, _ids and the change
		// queues keep their contents.
		Enumeration enumeration = _rowHash.keys();
		while(enumeration.hasMoreElements())
		{
			_rowHash.remove(enumeration.nextElement());
		}
		SortedTableModel model = (SortedTableModel)_table.getModel();
		model.removeAllRenderers();
	}

	/**
	 * @return a vector of the MapElem added to the table.
	 */
	public Vector getAddedData()
	{
		// Returns the queue the panel itself keeps changing, so later additions, or synchronize()
		// clearing it, are visible to the caller.
		return _addMaps;
	}

	/**
	 * @return a vector of the MapElem edited in the table.
	 */
	public Vector getEditedData()
	{
		// Returns the live edit queue, cleared by synchronize() after sending.
		return _editMaps;
	}

	/**
	 * @return a vector of the MapElem removed from the table.
	 */
	public Vector getDeletedData()
	{
		// Returns the live removal queue, cleared by synchronize() after sending.
		return _removeMaps;
	}

	/**
	 * @return a vector of the MapElem exisiting in the table.
	 */
	public Vector getExistingData()
	{
		// Returns the vector populateTableRows() last built; a later reload replaces it with a new
		// one.
		return _existingMaps;
	}

	/**
	 * This function is invoked when dialog is about to close
	 * 
	 * @param dialog MVDialog object of dialog
	 * @param title Title of Dialog
	 * @return Vector Containing what state to switch, (value from data)
	 */
	public Vector dialogAboutToClose(MVDialog dialog, String title)
	{
		// The dialog panel returns one Vector per field, holding a map with its title and a map
		// with its value element.
		Vector ___dataVector = ((PowerSaverScheduleSettingsPanel)_destinationProxy).getSettingData();
		_valueVector = new Vector(2, 1);
		_valueVector2 = new Vector(2, 1);
		Vector statusVector = new Vector(2, 1);
		_mapValue = new MapElem();
		Vector vector = null;

		String currentStrID = "";
		String fName = "";
		String currentText = "";
		String pName = "";
		String hourString = "";
		String endTime = "00";

		boolean nullData = false;
		if(___dataVector != null && ___dataVector.size() > 0)
		{
			for(int index = 0; index < ___dataVector.size(); index++)
			{
				vector = (Vector)___dataVector.elementAt(index);
				String sValue = "";
				String sValue2 = "";

				HashMap hashTitle = (HashMap)vector.elementAt(0);
				HashMap hashValue = (HashMap)vector.elementAt(1);

				String titleString = (String)hashTitle.get("title");
				Element element = (Element)hashValue.get("value");

				// A ListElem value is a choice: child 0 is the stored value and child 1 the text
				// shown. The text decides which part of the id the choice supplies.
				if(element instanceof ListElem)
				{
					currentStrID = element.getChild(0).stringValue();
					currentText = element.getChild(1).stringValue();
					if(currentStrID == null)
					{
						currentStrID = "";
						nullData = true;
					}
					// A text ending in "day" or ")" gives the day code, and the two action texts
					// give the action. Any other choice gives the hour, padded to two digits, so
					// "8" becomes "08".
					if(currentText.endsWith("day") || currentText.endsWith(")"))
					{
						fName = currentStrID;
					}
					else if(currentText.equalsIgnoreCase("Power saver mode") || currentText.equalsIgnoreCase("Wake device"))
					{
						pName = currentStrID;
					}
					else
					{
						hourString = currentStrID.length() == 1 ? ("0" + currentStrID) : currentStrID;
					}
				}
				else
				{
					// A plain value is used as both the text and the stored value.
					currentText = element.stringValue();
					currentStrID = currentText;
				}
				_mapValue.addChild(titleString, new StringElem((currentStrID == null) ? "" : currentStrID));
				_valueVector.addElement(currentText);
				_valueVector2.addElement(currentStrID);
			}

			// Minutes are always "00". For example, day "3", hour "08" and action "x" give
			// "3:08:00:x".
			String idString = fName + ":" + hourString + ":" + endTime + ":" + pName;

			// The composed id replaces whatever the dialog held in the id column.
			_valueVector2.remove(_primaryKey);
			_valueVector2.add(_primaryKey, idString);

			String currTime = idString.substring(0, idString.lastIndexOf(":"));
			String currAction = idString.substring(idString.lastIndexOf(":") + 1);
			boolean flag = false;
			boolean noValue = nullData;
			// An identical id already in the table makes the entry a duplicate schedule.
			boolean dupSchedule = _ids.contains(idString.trim()) ? true : false;
			// For an edit, a missing day, hour or action, or the text null inside the id, marks
			// the values as wrong.
			if(_operation.equals("Edit") && (idString.indexOf("null") != -1 || fName.equals("") || hourString.equals("") || pName.equals("")))
			{
				noValue = true;
			}
			if(_operation.equals("Edit"))
			{
				// The row being edited is left out of the conflict check so it cannot clash with
				// itself.
				Vector selectedVector = ((PowerSaverScheduleSettingsPanel)_destinationProxy).getSelectedValue();
				// tempIDs is a copy of _ids, so the selected id stays in _ids until the edit is
				// accepted.
				Vector tempIDs = new Vector(_ids);
				tempIDs.remove(selectedVector.get(0));
				for(int index = 0; index < tempIDs.size(); index++)
				{
					String strTime = tempIDs.elementAt(index).toString();
					String strTimeWithoutSeconds = strTime.substring(0, strTime.lastIndexOf(":"));
					String strAction = strTime.substring(strTime.lastIndexOf(":") + 1);

					String tmp = strTimeWithoutSeconds;
					String tmpDay = tmp.substring(0, strTimeWithoutSeconds.indexOf(":"));
					String tmpHour = tmp.substring(tmp.indexOf(":") + 1, tmp.lastIndexOf(":"));
					// Two entries conflict when they share day, hour and minute but differ in
					// action.
					if((strTimeWithoutSeconds.equals(currTime)) && !strAction.equals(currAction))
					{
						flag = true;
						break;
					}
					// Entries with different actions also conflict at the same hour when their day
					// codes overlap. Code 7 overlaps 0 to 8, code 8 overlaps 1 to 5 and 7, and
					// code 9 overlaps 0, 6 and 7, each in either direction. A new code 0 or 6
					// conflicts with any entry. Existing "7:08:00:x" against new "3:08:00:y"
					// matches the first rule.
					if(!strAction.equals(currAction))
					{
						if((((fName.equals("0") || fName.equals("1") || fName.equals("2") || fName.equals("3")
								|| fName.equals("4") || fName.equals("5") || fName.equals("6") || fName.equals("7") || fName.equals("8")) && tmpDay.equals("7") && tmpHour.equals(hourString)) || ((tmpDay.equals("0")
								|| tmpDay.equals("1") || tmpDay.equals("2") || tmpDay.equals("3") || tmpDay.equals("4")
								|| tmpDay.equals("5") || tmpDay.equals("6") || tmpDay.equals("7") || tmpDay.equals("8")) && fName.equals("7") && tmpHour.equals(hourString))))
						{
							flag = true;
							break;
						}
						else if((((fName.equals("1") || fName.equals("2") || fName.equals("3") || fName.equals("4")
								|| fName.equals("5") || fName.equals("7")) && tmpDay.equals("8")) && tmpHour.equals(hourString)) || ((tmpDay.equals("1") || tmpDay.equals("2") || tmpDay.equals("3") || tmpDay.equals("4")
								|| tmpDay.equals("5") || tmpDay.equals("7")) && fName.equals("8") && tmpHour.equals(hourString)))
						{
							flag = true;
							break;
						}
						else if(((fName.equals("0") || fName.equals("6") || (fName.equals("7") && (tmpDay.equals("9")))) && tmpHour.equals(hourString)) || ((tmpDay.equals("0") || tmpDay.equals("6") || tmpDay.equals("7")) && fName.equals("9") && tmpHour.equals(hourString)))
						{
							flag = true;
							break;
						}
					}
				}
			}
			else
			{
				// An addition is checked against every id in the table, using the same rules as an
				// edit.
				for(int index = 0; index < _ids.size(); index++)
				{
					String strTime = _ids.elementAt(index).toString();
					String strTimeWithoutSeconds = strTime.substring(0, strTime.lastIndexOf(":"));
					String strAction = strTime.substring(strTime.lastIndexOf(":") + 1);

					String tmp = strTimeWithoutSeconds;
					String tmpDay = tmp.substring(0, strTimeWithoutSeconds.indexOf(":"));
					String tmpHour = tmp.substring(tmp.indexOf(":") + 1, tmp.lastIndexOf(":"));
					if((strTimeWithoutSeconds.equals(currTime)) && !(strAction.equals(currAction)))
					{
						flag = true;
						break;
					}
					if(!(strAction.equals(currAction)))
					{
						if((((fName.equals("0") || fName.equals("1") || fName.equals("2") || fName.equals("3")
								|| fName.equals("4") || fName.equals("5") || fName.equals("6") || fName.equals("7") || fName.equals("8")) && tmpDay.equals("7")) || (tmpDay.equals("0")
								|| tmpDay.equals("1") || tmpDay.equals("2") || tmpDay.equals("3") || tmpDay.equals("4")
								|| tmpDay.equals("5") || tmpDay.equals("6") || tmpDay.equals("7") || tmpDay.equals("8")) && fName.equals("7")) && tmpHour.equals(hourString))
						{
							flag = true;
							break;
						}
						else if((((fName.equals("1") || fName.equals("2") || fName.equals("3") || fName.equals("4")
								|| fName.equals("5") || fName.equals("7")) && tmpDay.equals("8")) && tmpHour.equals(hourString)) || ((tmpDay.equals("1") || tmpDay.equals("2") || tmpDay.equals("3") || tmpDay.equals("4")
								|| tmpDay.equals("5") || tmpDay.equals("7")) && fName.equals("8") && tmpHour.equals(hourString)))
						{
							flag = true;
							break;
						}
						else if(((fName.equals("0") || fName.equals("6") || (fName.equals("7") && (tmpDay.equals("9")))) && tmpHour.equals(hourString)) || ((tmpDay.equals("0") || tmpDay.equals("6") || tmpDay.equals("7")) && fName.equals("9") && tmpHour.equals(hourString)))
						{
							flag = true;
							break;
						}
					}
				}
			}
			// If the fields include an id, its value is replaced by the composed id, so the queued
			// map carries the normalised form.
			if(_mapValue.hasChild("id"))
			{
				_mapValue.removeChild("id");
				_mapValue.addChild("id", new StringElem(idString));
			}

			// An accepted entry has its id recorded, and the status vector holds only an empty
			// string.
			if(!dupSchedule && !flag && !noValue)
			{
				_ids.add(idString);
				statusVector.addElement("");
				if(_operation != null && _operation.equals("Add"))
				{
					_addMaps.addElement(_mapValue);
					// The new row shows the display texts. _rowAdd keeps the raw values under the
					// new id so the row can be found again on selection, edit or removal.
					RowRenderer renderer = new RowRenderer(_valueVector);
					((SortedTableModel)_table.getModel()).addRenderer(renderer);
					_rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
					_removeAllButton.setEnabled(true);
				}
				else if(_operation != null && _operation.equals("Edit"))
				{
					// The old id is removed only after the new one has been accepted.
					_ids.remove(((PowerSaverScheduleSettingsPanel)_destinationProxy).getSelectedValue().get(0));
					edit();
				}
				if(_compositeListeners.size() > 0)
				{
					// Only the first registered composite listener is notified.
					CompositeSettingsListener listener = (CompositeSettingsListener)_compositeListeners.elementAt(0);
					listener.settingsChanged();
				}
			}
			else if(_operation != null)
			{
				// A rejected addition yields ERROR followed by DuplicateAction for a conflict, or
				// DuplicateSchedule otherwise.
				if(_operation.equals("Add"))
				{
					statusVector.addElement("ERROR");
					if(flag == true)
					{
						int i = 0;
						statusVector.addElement("DuplicateAction");
					}

					else
					{
						statusVector.addElement("DuplicateSchedule");
					}
				}
				else if(_operation.equals("Edit"))
				{
					// Values were edited and ID was modified, so check for possible duplicate values
					Vector selectedVector = getSelectedRow();
					// An unchanged id is already in _ids and so counts as a duplicate of itself.
					// The edit is still accepted when the new id equals the selected row's id;
					// only a changed id is rejected.
					String id = (String)selectedVector.elementAt(_primaryKey);
					// Compares column 0 of the new values with the id column of the selected row.
					if(!((String)_valueVector2.elementAt(0)).equals(id))
					{
						statusVector.addElement("ERROR");
						if(flag == true)
						{
							int i = 0;
							statusVector.addElement("DuplicateAction");
						}
						else if(noValue == true)
						{
							int i = 0;
							statusVector.addElement("WrongValues");
						}
						else
						{
							statusVector.addElement("DuplicateSchedule");
						}
					}
					else
					{
						edit();
						if(_compositeListeners.size() > 0)
						{
							CompositeSettingsListener listener = (CompositeSettingsListener)_compositeListeners.elementAt(0);
							listener.settingsChanged();
						}
					}
				}
			}
		}
		// The panel is marked dirty even when the entry is rejected or the dialog returned no
		// data.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		return statusVector;
	}

	/**
	 * This overridden method is called when dialog is about to open.
	 */
	public void dialogOpening(MVDialog dialog)
	{
	}

	/**
	 * This overridden method is called when dialog is closing.
	 */
	public void dialogClosing(MVDialog dialog, String title)
	{
	}

	/**
	 * Adds a listener.
	 * 
	 * @param listener CompositeSettingsListener object.
	 */
	public void addCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.addElement(listener);
	}

	/**
	 * Removes a listener.
	 * 
	 * @param listener Listener to be removed.
	 */
	public void removeCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.removeElement(listener);
	}

	/**
	 * This method overrides the VisualProxy shutDown method.
	 */
	public void shutDown()
	{
		// Nothing was registered if no dialog was ever opened, hence the null checks.
		if(_destinationProxy != null)
		{
			_destinationProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
			_destinationProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
		}
		if(_dialog != null)
		{
			// Detaches the listener descriptor handed to the last dialog.
			_dialog.removeMVDialogListener(_hashListener);
		}
		super.shutDown();
	}

	/**
	 * This gets invoked when Add Button in panel is clicked.
	 */
	private void onAdd()
	{
		// Stored so dialogAboutToClose() knows whether the dialog was an addition or an edit.
		_operation = "Add";
		Hashtable tableData = new Hashtable(5);
		// Capitalises the function name, so "schedule" gives "Schedule", which also serves as the
		// label key for the dialog title.
		String functionString = _functionString.substring(0, 1).toUpperCase() +
				_functionString.substring(1, _functionString.length());
		tableData.put("operation", "Add");
		tableData.put("fields", _fields);
		tableData.put("title", _labels.getString(functionString));
		tableData.put("function", functionString);
		tableData.put("primaryKey", new Integer(_primaryKey));

		// dialogAboutToClose() casts this proxy to PowerSaverScheduleSettingsPanel, so the
		// requested name must yield that class.
		_destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.PowerSaverScheduleSettingsPanel",
				tableData);

		// The table listens to the dialog panel's dirty and clean events until shutDown()
		// unregisters them.
		_destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
		_dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);

		// "Object" names the listener to call back, and "param" is passed empty.
		_hashListener = new Hashtable(2);
		_hashListener.put("Object", this);
		_hashListener.put("param", "");
		_dialog.addMVDialogListener(_hashListener);
		_dialog.show();
	}

	/**
	 * This gets invoked when Edit Button in panel is clicked.
	 */
	private void onEdit()
	{
		_operation = "Edit";
		Hashtable tableData = new Hashtable(6);
		String functionString = _functionString.substring(0, 1).toUpperCase() +
				_functionString.substring(1, _functionString.length());
		tableData.put("operation", "Edit");
		tableData.put("fields", _fields);
		tableData.put("title", _labels.getString(functionString));
		tableData.put("function", functionString);
		tableData.put("primaryKey", new Integer(_primaryKey));
		// The row chosen by the last mouse press seeds the dialog. It is null if no row was
		// pressed.
		tableData.put("selectedValue", getSelectedRow());
		_destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.PowerSaverScheduleSettingsPanel",
				tableData);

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
	 * This gets invoked when Remove Button in panel is clicked.
	 */
	private void onRemove()
	{
		// Without a pressed row there is nothing to remove, and no dialog is shown.
		if(_selectedRowIndex > -1)
		{
			int option = JOptionPane.showConfirmDialog(this, _labels.getString("DoYouWantToRemoveTheChosenPowerSaverScheduleSettings")

					+ "?", _labels.getString("RemovePowerSaverScheduleSettings"),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(option == JOptionPane.YES_OPTION)
			{
				Vector selectedRow = getSelectedRow();
				MapElem map = new MapElem();
				// Builds a title-to-value map from the selected row in field order, with null
				// values stored as empty strings.
				for(int index = 0; selectedRow != null && index < selectedRow.size(); index++)
				{
					String value = (String)selectedRow.elementAt(index);
					map.addChild(((MapElem)_fields.elementAt(index)).getChild("title").stringValue(), new StringElem
							((value == null) ? "" : value));
				}
				// The id leaves _ids at once, so a later addition with the same id is no longer a
				// duplicate.
				_ids.removeElement(selectedRow.elementAt(_primaryKey));
				Enumeration enumeration = _rowHash.keys();
				while(enumeration.hasMoreElements())
				{
					String id = (String)enumeration.nextElement();
					// Only a row that came from the device is queued for removal. If it had a
					// queued edit, that edit is dropped and the removal uses the edit's
					// modifyName, the id the device still holds.
					if(id.equals(selectedRow.elementAt(0)))
					{
						for(int index = 0; _editMaps != null && index < _editMaps.size(); index++)
						{
							if(((MapElem)_editMaps.elementAt(index)).getChild("id").stringValue().equals(selectedRow.elementAt(0)))
							{
								String modifyID = ((MapElem)_editMaps.elementAt(index)).getChild("modifyName").stringValue();
								_editMaps.removeElementAt(index);
								map.removeChild("id");
								map.addChild("id", new StringElem(modifyID));
							}
						}
						_removeMaps.addElement(map);
					}
				}

				Enumeration enumeration2 = _rowAdd.keys();
				while(enumeration2.hasMoreElements())
				{
					String id = (String)enumeration2.nextElement();
					// A row added in this session is simply dropped from the addition queue, so
					// nothing is sent for it.
					if(id.equals(selectedRow.elementAt(0)))
					{
						for(int index = 0; index < _addMaps.size(); index++)
						{
							if(((MapElem)_addMaps.elementAt(index)).getChild("id").stringValue().equals(id))
							{
								_addMaps.removeElementAt(index);
							}
						}
					}
				}

				// The renderer is found by the pressed row's index. Its first column gives the id
				// used to drop the matching entry from _existingMaps.
				RowRenderer renderer = (RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
				((SortedTableModel)_table.getModel()).removeRenderer(renderer);

				// Remove the item in the _existingMaps vector.
				String id = (String)renderer.getValue(0);
				for(int index = 0; index < _existingMaps.size(); index++)
				{
					MapElem mapElem = (MapElem)_existingMaps.elementAt(index);
					if(mapElem.hasChild("id") && ((StringElem)mapElem.getChild("id")).stringValue().equals(id))
					{
						_existingMaps.removeElementAt(index);
					}
				}
				// The selection is gone, so Edit and Remove are disabled until another row is
				// pressed.
				setState(false);
				if(((SortedTableModel)_table.getModel()).getRowCount() < 1)
				{
					_removeAllButton.setEnabled(false);
				}

				if(_compositeListeners.size() > 0)
				{
					CompositeSettingsListener listener = (CompositeSettingsListener)_compositeListeners.elementAt(0);
					listener.settingsChanged();
				}
				eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
			}
		}
	}

	/**
	 * This gets invoked when Remove All button in panle is clicked
	 */
	private void onRemoveAll()
	{
		int option = JOptionPane
				.showConfirmDialog(
						this,
						_labels.getString("DoYouWantToRemoveAllTheChosenPowerSaverScheduleSettings") + " ?", _labels.getString("RemoveAllPowerSaverScheduleSettings"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if(option == JOptionPane.YES_OPTION)
		{
			// Only local state is cleared here. The devices change when synchronize() sends
			// removeAll because _flagRemove is set.
			Enumeration enumeration = _rowHash.keys();
			while(enumeration.hasMoreElements())
			{
				_rowHash.remove(enumeration.nextElement());
			}
			_flagRemove = true;
			SortedTableModel model = (SortedTableModel)_table.getModel();
			model.removeAllRenderers();
			_existingMaps.removeAllElements();
			_addMaps.removeAllElements();
			_editMaps.removeAllElements();
			// With _ids empty, new additions can no longer clash with the entries being removed.
			_ids.removeAllElements();
			_removeAllButton.setEnabled(false);
			if(_removeButton != null)
			{
				_removeButton.setEnabled(false);
			}
			if(_editButton != null)
			{
				_editButton.setEnabled(false);
			}

			if(_compositeListeners.size() > 0)
			{
				CompositeSettingsListener listener = (CompositeSettingsListener)_compositeListeners.elementAt(0);
				listener.settingsChanged();
			}
			eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		}
	}

	/**
	 * Sets the state of the edit and remove button.
	 * 
	 * @param flag A boolean indicating the state if the edit and remove button.
	 */
	private void setState(boolean flag)
	{
		// Edit and Remove exist only when the setting supports modify and remove, hence the null
		// checks.
		if(_editButton != null)
		{
			_editButton.setEnabled(flag);
		}
		if(_removeButton != null)
		{
			_removeButton.setEnabled(flag);
		}
	}

	private void setSelectedRow(Vector selectedValue)
	{
		_selectedRow = selectedValue;
	}

	private Vector getSelectedRow()
	{
		return _selectedRow;
	}

	/**
	 * Filters a semicolon-separated id list to the devices a parameter applies to. A device stays
	 * when it is an SNMPPrinter, when the parameter begins with its type, or when it begins with
	 * "Device". Otherwise the device is replaced by those of its connected devices whose type
	 * begins the parameter. For a Printer whose connected device is a PrintServer, a parameter
	 * starting "PrintServer" returns only the connected device.
	 */
	private String getTarget(String targets, String setting)
	{
		// Get only the required type of devices for this setting
		String devList = "";
		StringTokenizer stn = new StringTokenizer(targets, ";");
		while(stn.hasMoreTokens())
		{
			// Need to remove any connected items since they already have their own entries
			String target = stn.nextToken();
			String type = (String)_deviceTypes.get(target);
			if(type.equals("SNMPPrinter") || setting.startsWith(type) || setting.startsWith("Device"))
			{
				devList += ((devList.length() > 0) ? ";" : "") + target;
			}
			else
			{
				// This is a connected device so do not do this one, but look at its connected devices
				Iterator itList = ((LinkedList)_connectedDevices.get(target)).iterator();
				while(itList.hasNext())
				{
					target = (String)itList.next();
					if(setting.startsWith((String)_deviceTypes.get(target)))
					{
						devList += ((devList.length() > 0) ? ";" : "") + target;
					}
				}
			}
		}
		return devList;
	}

	private Element manageInfo()
	{
		Element currentVector = null;
		// Maps each device id to the ListElem of setting names requested from it.
		HashMap settingsList = new HashMap(_params.size(), 2); // device ids, each mapped to the list of settings for the target
		// The key is the device id followed by the setting name; the value is the device id and
		// the parameter separated by a newline.
		HashMap tempSettingsList = new HashMap(_params.size());
			
		for(Iterator itParam = _params.iterator(); itParam.hasNext();)
		{
			String param = (String)itParam.next(); // param under params vector
			// The setting name is the parameter after its first dot. _settingString and
			// _functionString end up holding those of the last parameter.
			String setting = param.substring(param.indexOf('.') + 1);
			_settingString = setting;
			_functionString = setting.substring(setting.lastIndexOf(".") + 1);
			StringTokenizer stn = new StringTokenizer(getTarget(_target, param), ";");
			while(stn.hasMoreTokens())
			{
				String dest = stn.nextToken();
				if(!settingsList.containsKey(dest))
				{
					settingsList.put(dest, new ListElem());
				}
				((ListElem)settingsList.get(dest)).add(setting);
				tempSettingsList.put(dest + setting, dest + "\n" + param);
			}
		}
		if(settingsList.size() > 0)
		{
			// call GetSettingInfo
			HashMap returnedElementMap = new HashMap(_params.size());
			MapElem typeElem = new MapElem();
			typeElem.addChild("typeName", new StringElem("deviceIdList"));

			// Format the device list in the typeData variable
			for(Iterator itListDevices = settingsList.keySet().iterator(); itListDevices.hasNext();)
			{
				ListElem typeDataList = new ListElem();
				// Each key is a single device id, so each request covers one device, with that
				// device's type as settingType.
				String devices = (String)itListDevices.next(); // Devices
				StringTokenizer stn = new StringTokenizer(devices, ";");
				String devId = stn.nextToken();
				typeDataList.add(devId);
				while(stn.hasMoreTokens())
					typeDataList.add(stn.nextToken());
				typeElem.addChild("typeData", typeDataList);
				typeElem.addChild("settingType", new StringElem((String)_deviceTypes.get(devId)));
				try
				{
					// Each result replaces currentVector, so the method returns the description
					// from the last successful request.
					currentVector = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(
							typeElem).add(settingsList.get(devices)));

					Enumeration enumeration = currentVector.getChildNames();
					while(enumeration.hasMoreElements())
					{
						String setting = (String)enumeration.nextElement();
						returnedElementMap.put(tempSettingsList.get(devices + setting), currentVector.getChild(setting));
					}
				}
				// Errors for a single group of devices are ignored
				catch(MethodException me)
				{

				}
			}
		}

		return currentVector;
	}

	private void createTableInfo(Element currentVector) // It is used to populate fields on the table
	{
		// A named element is taken as the setting description itself. An unnamed one is a wrapper,
		// and its first child is used.
		MapElem map = (MapElem)currentVector;
		_fields = new Vector(2, 1);
		if(map.getName().trim().length() > 0)
		{
			_resultMap = (MapElem)currentVector;
		}
		else
		{
			ElementIterator iterator0 = map.iterator(true);
			_resultMap = (MapElem)iterator0.next();
		}
		// Without a current child, the previous entry list is kept.
		if(_resultMap.hasChild("current"))
		{
			ListElem currentListElem = (ListElem)_resultMap.getChild("current");
			if(_current.size() > 0)
			{
				_current.removeAllElements();
			}
			ElementIterator iterator = currentListElem.iterator(true);
			while(iterator.hasNext())
			{
				_current.addElement(iterator.next());
			}
		}
		// Ids are collected before the rows, so duplicate checks include the loaded entries.
		populateRowIds();
		MapElem variableInformation = (MapElem)_resultMap.getChild("variableInformation");
		ElementIterator iterator1 = ((ListElem)variableInformation.getChild("fields")).iterator(true);
		while(iterator1.hasNext())
		{
			_fields.addElement(iterator1.next());
		}

		_primaryKey = ((IntegerElem)variableInformation.getChild("primaryKey")).intValue();
		ElementIterator iterator2 = ((ListElem)variableInformation.getChild("supportedOperations"))
				.iterator();

		while(iterator2.hasNext())
		{
			_supportedOperations.addElement(iterator2.next());
		}

		// Column titles follow the field order; arrangeTableData() relies on field index and
		// column index matching.
		_tableColumns = new String[_fields.size()];
		if(_current.size() == 0)
		{
			_headerStartIndex = 1;
		}
		else
		{
			_headerStartIndex = 0;
		}

		for(int index = 0; index < _fields.size(); index++)
		{
			MapElem values = (MapElem)_fields.elementAt(index);
			_tableColumns[index] = values.getChild("title").stringValue();
		}
		// On refresh the existing table, label and buttons are kept, and only the rows are added
		// again.
		if(_refreshFlag != true)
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
		// A cell holding a Component is shown as that component; other values use default
		// rendering without a focus border. Either way, the cell follows the table's enabled
		// state.
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)
			{
				Component component;
				if(value instanceof Component)
				{
					component = (Component)value;
				}
				else
				{
					component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				}
				component.setEnabled(table.isEnabled());
				return component;
			}

		};
		_table.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent mousePressed)
			{
				// On a press, the row's id is normalised and looked up first among device rows and
				// then among rows added this session.
				_selectedRowIndex = _table.getSelectedRow();
				if(_selectedRowIndex > -1)
				{
					setState(true);
					String strID = (String)_table.getValueAt(_selectedRowIndex, _primaryKey);
					String newID = "";
					if(!strID.equals(""))
					{
						newID = modifyID(strID);
					}

					else
					{
						// An empty id cell falls back to the last key enumerated from _rowAdd.
						String tmpID = "";
						Enumeration enumeration = _rowAdd.keys();
						while(enumeration.hasMoreElements())
						{
							tmpID = (String)enumeration.nextElement();
						}
						String myID = tmpID;
						editVector = (Vector)_rowAdd.get(tmpID);
						newID = modifyID(myID);

					}
					Vector selectedValue = (Vector)_rowHash.get(newID);

					if(selectedValue != null)
					{
						setSelectedRow(selectedValue);
					}
					else
					{
						setSelectedRow((Vector)_rowAdd.get(newID));
					}
					// editVector stays null for a row found only in _rowAdd, which makes edit()
					// fall back to getSelectedRow().
					editVector = selectedValue;
				}

			}
		});

		for(int index = 0; index < _tableColumns.length; index++)
		{
			TableColumn tableColumn = new TableColumn(index);
			// The header label key is the title capitalised. A column titled type is labelled with
			// the action key instead.
			String temp = _tableColumns[index].substring(0, 1).toUpperCase() + _tableColumns[index].substring(1);
			if(temp.equalsIgnoreCase("type"))
				temp = "action";
			tableColumn.setHeaderValue(_labels.getString(temp));
			tableColumn.setCellRenderer(cellRenderer);
			_table.addColumn(tableColumn);
		}
		// When the first column's header equals that marker text, the column gets zero width; it
		// is hidden while its values stay in the model.
		if(_table.getColumnModel().getColumn(0).getHeaderValue().toString().equalsIgnoreCase("*** Id ***"))
		{
			_table.getColumnModel().getColumn(0).setMaxWidth(0);
			_table.getColumnModel().getColumn(0).setMinWidth(0);

			_table.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(0);
			_table.getTableHeader().getColumnModel().getColumn(0).setMinWidth(0);

		}
		InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
		scrollPane.getViewport().setBackground(Color.white);

		// From here on _functionString is capitalised, which is why synchronize() lower-cases it
		// when reading results.
		_functionString = _functionString.substring(0, 1).toUpperCase() + _functionString.substring(1);
		JLabel label = new JLabel(_labels.getString(_functionString) + " :");
		label.setFont(FontFactory.getInstance().deriveFont(label.getFont(), java.awt.Font.BOLD));
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.setBorder(BorderFactory.createEmptyBorder());
		labelPanel.setOpaque(false);
		labelPanel.add(label);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttonPanel.setBackground(Color.white);

		// Edit and Remove start disabled until a row is pressed. RemoveAll starts disabled when no
		// entries were loaded.
		for(int index = 0; index < _supportedOperations.size(); index++)
		{
			if(((StringElem)_supportedOperations.elementAt(index)).stringValue().equals("add"))
			{
				_addButton = new MVPButton("Add...");
				buttonPanel.add(_addButton);
				ActionListener actionListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent addAction)
					{
						onAdd();
					}
				};
				_addButton.addActionListener(actionListener);
			}
			else if(((StringElem)_supportedOperations.elementAt(index)).stringValue().equals("modify"))
			{
				_editButton = new MVPButton("Edit...");
				buttonPanel.add(_editButton);
				ActionListener actionListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent add)
					{
						onEdit();
					}
				};
				_editButton.addActionListener(actionListener);
				_editButton.setEnabled(false);
			}
			else if(((StringElem)_supportedOperations.elementAt(index)).stringValue().equals("remove"))
			{
				_removeButton = new MVPButton("Remove");
				buttonPanel.add(_removeButton);
				ActionListener actionListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent remove)
					{
						onRemove();
					}
				};
				_removeButton.addActionListener(actionListener);
				_removeButton.setEnabled(false);
			}
			else if(((StringElem)_supportedOperations.elementAt(index)).stringValue().equals("removeAll"))
			{
				_removeAllButton = new MVPButton("RemoveAll");
				buttonPanel.add(_removeAllButton);
				if(_current.size() <= 0)
				{
					_removeAllButton.setEnabled(false);
				}
				ActionListener actionListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent remove)
					{
						onRemoveAll();
					}
				};
				_removeAllButton.addActionListener(actionListener);
			}
		}

		// The finished components are added to the panel on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				add(labelPanel, BorderLayout.NORTH);
				add(scrollPane, BorderLayout.CENTER);
				add(buttonPanel, BorderLayout.SOUTH);
			}

		});
	}

	private void populateTableRows()
	{
		// The existing-entries list is rebuilt from scratch, while rows and the id index are
		// appended to.
		_existingMaps = new Vector();
		for(int index = 0; index < _current.size(); index++)
		{
			Vector currentVector = arrangeTableData((Element)_current.elementAt(index));
			Vector valueVector = new Vector();
			Vector vector2 = new Vector();
			for(int colIndex = 0; colIndex < currentVector.size(); colIndex++)
			{
				// A Vector cell is a choice pair: the raw value goes to the stored row and the
				// text to the displayed row. An empty pair adds nothing.
				if(currentVector.elementAt(colIndex) instanceof Vector)
				{
					Vector tempVector = (Vector)currentVector.elementAt(colIndex);
					if(tempVector.size() > 0)
					{
						if(LOG.isDebugEnabled())
							LOG.debug("populateTableRows() - tempVector = " + tempVector);
						vector2.addElement(tempVector.elementAt(0).toString());
						valueVector.addElement(tempVector.elementAt(1).toString());
					}
				}
				else
				{
					vector2.addElement(currentVector.elementAt(colIndex));
					valueVector.addElement(currentVector.elementAt(colIndex));
				}
			}
			currentVector = vector2;
			// The id column is normalised with modifyID() before it becomes the _rowHash key, so
			// "1:9:0:x" becomes "1:09:00:x".
			String id = modifyID(currentVector.elementAt(_primaryKey).toString());
			currentVector.remove(_primaryKey);
			currentVector.add(_primaryKey, id);
			_rowHash.put(currentVector.elementAt(_primaryKey), currentVector);
			if(_mapExisting != null)
			{
				_existingMaps.addElement(_mapExisting);
			}
			// The renderer gets the display values, which RowRenderer may translate further
			// through the labels.
			currentVector = valueVector;
			RowRenderer renderer = new RowRenderer(currentVector);
			((SortedTableModel)_table.getModel()).addRenderer(renderer);
		}
	}

	/**
	 * Pads a one-digit hour or minute in a days:hour:minutes:action id with a zero, so "2:7:5:x"
	 * becomes "2:07:05:x" and "2:07:05:x" comes back unchanged. The id needs at least three
	 * colons; with fewer, a substring call throws StringIndexOutOfBoundsException. Any extra
	 * colons stay inside the minutes part.
	 */
	public String modifyID(String id)
	{
		String dayString = id.substring(0, id.indexOf(":")).trim();
		String actionString = id.substring(id.lastIndexOf(":") + 1).trim();
		String tempID = id.substring(id.indexOf(":") + 1, id.lastIndexOf(":"));
		String hourString = tempID.substring(0, tempID.indexOf(":"));
		hourString = (hourString.length() == 1) ? "0" + hourString : hourString;
		String minuteString = tempID.substring(tempID.indexOf(":") + 1);
		minuteString = minuteString.length() == 1 ? "0" + minuteString : minuteString;
		return dayString + ":" + hourString + ":" + minuteString + ":" + actionString;
	}

	/**
	 * Builds one row's cells from an entry. The cell count equals how many of days, hour, id and
	 * type the entry has, and exactly that many leading columns are filled; columns past that
	 * count are not filled.
	 */
	private Vector arrangeTableData(Element data)
	{
		Vector vector = new Vector(2, 1);
		int temp = 0;
		if(data.hasChild("days"))
		{

			temp += 1;
		}
		if(data.hasChild("hour"))
		{
			temp += 1;
		}
		if(data.hasChild("id"))
		{
			temp += 1;
		}
		if(data.hasChild("type"))
		{
			temp += 1;
		}
		_mapExisting = new MapElem();
		for(int colIndex = 0; colIndex < temp; colIndex++)
		{
			Object obj = null;
			String str = "";
			// A missing child leaves the cell null and the recorded value empty.
			if(((MapElem)data).hasChild(_tableColumns[colIndex].toString()))
			{
				str = ((MapElem)data).getChild(_tableColumns[colIndex].toString()).stringValue();
				obj = str;
			}
			String titleString = ((MapElem)_fields.elementAt(colIndex)).getChild("title").stringValue();
			if(titleString.equals(_tableColumns[colIndex].toString()))
			{
				// A field with a 0.text child is a choice list, and its cell becomes a
				// value-and-text pair.
				if(((MapElem)_fields.elementAt(colIndex)).hasChild("0.text"))
				{
					// Without a current list, the option whose value equals the entry's value is
					// searched for, trying index 0, 1, 2 and so on until an index has no text
					// child.
					if(!_resultMap.hasChild("current"))
					{
						String title = ((StringElem)((MapElem)_fields.elementAt(colIndex)).getChild("title")).stringValue();
						String childName = null;
						Element element = null;
						if(data.hasChild(title))
						{
							element = data.getChild(title);
						}
						if(element instanceof StringElem)
						{
							childName = ((StringElem)element).stringValue();
						}
						else if(element instanceof IntegerElem)
						{
							childName = new String(((IntegerElem)element).stringValue());
						}

						int index = 0;
						while(((MapElem)_fields.elementAt(colIndex)).hasChild(index + ".text"))
						{
							if((childName != null) &&
									childName.equals(((MapElem)_fields.elementAt(colIndex)).getChild(index + ".value").stringValue()))
							{
								Vector valuesVector = new Vector(2);
								str = ((MapElem)_fields.elementAt(colIndex)).getChild(index + ".value").stringValue();
								valuesVector.addElement(str);
								valuesVector.addElement(((MapElem)_fields.elementAt(colIndex)).getChild(index + ".text").stringValue());
								obj = valuesVector;
								break;
							}
							index++;
						}

					}
					else
					{

						// With a current list, the entry's string is taken as the option index, so
						// a value "1" yields the field's 1.value and 1.text children.
						Vector valuesVector = new Vector();
						valuesVector.addElement(((MapElem)_fields.elementAt(colIndex)).getChild(obj + ".value").stringValue());
						valuesVector.addElement(((MapElem)_fields.elementAt(colIndex)).getChild(obj + ".text").stringValue());
						obj = valuesVector;
					}
				}
				// The recorded map keeps the raw string under the field title, for _existingMaps.
				_mapExisting.addChild(titleString, new StringElem(str));
			}
			vector.addElement(obj);
		}
		LOG.debug(vector);
		return vector;
	}

	/**
	 * Walks the element tree depth first. It records each node that has a variableInformation
	 * child under its dot-joined path and does not descend into it, so child b of child a is
	 * recorded as "a.b".
	 */
	private void extractSettings(String base, Element element, HashMap map)
	{
		Enumeration enumeration = element.getChildNames();
		while(enumeration.hasMoreElements())
		{
			String next = (String)enumeration.nextElement();
			Element curr = element.getChild(next);

			if(curr.hasChild("variableInformation"))
			{
				map.put((base.length() > 0 ? base + "." : "") + next, curr);
			}
			else
			{
				extractSettings((base.length() > 0 ? base + "." : "") + next, curr, map);
			}
		}
	}

	/**
	 * Applies an accepted edit. A row from the device is queued as a modify carrying modifyName,
	 * its old id, and is re-keyed in _rowHash under the new id. A row added this session has its
	 * pending addition replaced in place and is re-keyed in _rowAdd.
	 */
	private void edit()
	{
		if(editVector == null)
		{
			editVector = getSelectedRow();
		}
		// Column 0 of the row is taken as its id.
		String id = (String)editVector.elementAt(0);
		Enumeration enumeration = _rowHash.keys();
		while(enumeration.hasMoreElements())
		{
			if(id.equals(enumeration.nextElement()))
			{
				_mapValue.addChild("modifyName", new StringElem(id));
				_editMaps.addElement(_mapValue);
				_rowHash.remove(id);
				_rowHash.put(_valueVector2.elementAt(0), _valueVector2);

				for(int index = 0; index < _existingMaps.size(); index++)
				{
					MapElem mapElem = (MapElem)_existingMaps.elementAt(index);
					if(mapElem.hasChild("id") && ((StringElem)mapElem.getChild("id")).stringValue().equals(id))
					{
						_existingMaps.removeElementAt(index);
					}
				}

			}

		}

		Enumeration enumeration2 = _rowAdd.keys();
		while(enumeration2.hasMoreElements())
		{
			if(id.equals(enumeration2.nextElement().toString()))
			{
				for(int j = 0; j < _addMaps.size(); j++)
				{
					if(((MapElem)_addMaps.elementAt(j)).getChild("id").stringValue().equals(id))
					{
						_addMaps.removeElementAt(j);
						_addMaps.add(j, _mapValue);
						_rowAdd.remove(id);
						_rowAdd.put(_valueVector2.elementAt(0), _valueVector2);
					}
				}
			}
		}
		// The renderer at the pressed index is swapped for one showing the new display texts.
		RowRenderer renderer = (RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
		((SortedTableModel)_table.getModel()).removeRenderer(renderer);
		RowRenderer renderer1 = new RowRenderer(_valueVector);
		((SortedTableModel)_table.getModel()).addRenderer(renderer1);
		setState(false);
	}

	private void getTableData(Element element)
	{

	}
	/**
	 * Raw values of the row last pressed, when that row came from the device. Otherwise it is
	 * null, and edit() then uses the selected row.
	 */
	private Vector editVector;

	/**
	 * Supplies one table row's cells to SortedTableModel. Cells cannot be edited, and setValue
	 * ignores writes.
	 */
	private class RowRenderer implements SortedTableRenderer
	{
		private Vector _rowData;

		RowRenderer(Vector vector)
		{
			_rowData = vector;
			if(LOG.isDebugEnabled())
				LOG.debug("RowRenderer: " + vector);
		}

		public void setValue(int column, Object value)
		{
		}

		public Class getColumnClass(int columnIndex)
		{
			// Null or String cells render as JLabel; any other value reports its own class.
			if(getValue(columnIndex) == null)
				return JLabel.class;
			return ((getValue(columnIndex) instanceof String) ? JLabel.class : getValue(columnIndex).getClass());
		}

		/**
		 * A cell string is translated when it names a label; otherwise the raw value is shown. A
		 * column beyond the row gives an empty string.
		 */
		public Object getValue(int columnIndex)
		{
			Object currObj = null;
			try
			{
				currObj = VisualProxy._labels.getStringWithException((String)_rowData.elementAt(columnIndex));
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				currObj = "";
			}
			catch(MissingResourceException e)
			{
				currObj = _rowData.elementAt(columnIndex);
			}
			return currObj;
		}

		public boolean isEditable(int column)
		{
			return false;
		}
	}
}
