/*
 * Shows the entries of one list-valued device setting as a sortable table with Add, Edit, Remove
 * and Remove All buttons, and writes the whole resulting list back through the setting manager.
 * initialize works out each ";"-separated target's device type and its connected device, fetches
 * the setting's info, and hands it to createTableInfo, which builds the columns, buttons and rows
 * from its "current" and "variableInformation" parts. Add and Edit open a PermitSettingsPanel
 * dialog whose result returns through dialogAboutToClose. Each change updates the row maps, the
 * table renderers and a working copy of the entry list that performOperation stores as the final
 * data. synchronize later applies the pending row changes and sends that final list in one
 * SetSetting call.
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
import com.dranotia.util.MVPLabel;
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Implements MVDialogListener so that the Add/Edit dialog opened by onAdd or onEdit reports back
 * through dialogAboutToClose before it closes.
 */
public class PermitSettingsTable extends MVPanel implements MVDialogListener {
	private static final long serialVersionUID = -3767704547041151870L;
	/**
	 * One or more device ids separated by ";".
	 */
	protected String _target;
	/**
	 * Setting type; the constructor reads its configuration keys under the "<type>.table" prefix.
	 */
	String _key;

	/**
	 * Maps a non-SNMP target id to a list holding the name of its first connected device;
	 * getTarget reads it to pick a connected device.
	 */
	HashMap _connectedDevices = new HashMap(20);
	/**
	 * Maps "target-device" to a localized "(...)" suffix, filled only when a target reports more
	 * than one connection.
	 */
	HashMap _connectedSuffixes = new HashMap(20);
	/**
	 * Maps each target id to "PrintServer", "Printer" or "SNMPPrinter", and each connected device
	 * to its category; getTarget compares these against setting names.
	 */
	HashMap _deviceTypes = new HashMap(20);

	/**
	 * Qualified setting names; the part after the first "." is the setting path matched against
	 * server replies.
	 */
	LinkedList _params = new LinkedList();
	/**
	 * Raw entry elements from the server, one per table row.
	 */
	Vector _current = new Vector(2, 1);
	/**
	 * Field descriptor maps with "title" and optional "hide", "notRemovable", "default" and
	 * "N.text"/"N.value" choice pairs; a field's index is also its column index.
	 */
	Vector _fields = new Vector(2, 1);
	/**
	 * Rows loaded from the server (and, after synchronize, merged additions), keyed by the raw
	 * value of the primary-key field.
	 */
	Hashtable _rowHash = new Hashtable(10);
	/**
	 * Names removed since the last synchronize, which then drops them from _rowHash.
	 */
	ArrayList _rowRemovedArray = new ArrayList(10);
	/**
	 * Column title to its hide flag as text; createTable leaves out columns whose flag is "true".
	 */
	Hashtable _headerParams = new Hashtable(10);
	Hashtable _storeDefaultValues = new Hashtable(10);
	/**
	 * Names of entries whose hidden field value equals the field's notRemovable value; these can't
	 * be removed and are passed to the edit dialog as non-editable.
	 */
	List _notRemovableList = new ArrayList();
	/**
	 * Rows added during this session, keyed by primary-key value, kept apart from _rowHash until
	 * synchronize merges them.
	 */
	Hashtable _rowAdd = new Hashtable(10);
	/**
	 * Operation names from the setting info; "add", "modify", "remove" and "removeAll" each create
	 * a button, so a button stays null when its operation is missing.
	 */
	Vector _supportedOperations = new Vector(2, 1);
	String[] _tableColumns;
	SortedTable _table;
	MVPButton _addButton;
	MVPButton _editButton;
	MVPButton _removeButton;
	MVPButton _removeAllButton;
	/**
	 * Last segment of the setting path. createTable capitalizes it, and label keys "<X>Table" and
	 * "<X>TableLabel" are built from it.
	 */
	String _functionString;
	/**
	 * The PermitSettingsPanel in the dialog that is open at the moment; dialogAboutToClose reads
	 * the entered values from it.
	 */
	VisualProxy _destinationProxy;
	MVDialog _dialog;
	Vector _compositeListeners = new Vector();
	/**
	 * "Add", "Edit", "Remove" or "RemoveAll"; it selects the branch in dialogAboutToClose and in
	 * performOperation.
	 */
	String _operation;
	/**
	 * Setting path sent as "setting" in the SetSetting call.
	 */
	String _settingString;
	Vector _addMaps = new Vector();
	Vector _editMaps = new Vector();
	Vector _removeMaps = new Vector();
	Vector _existingMaps = new Vector();

	/**
	 * Entry names that checkNonremovableEntry always treats as fixed; the match is exact and
	 * case-sensitive.
	 */
	private String[] _nonRemovableEntry = { "DEFAULT", "default", "noname" };
	private ArrayList _removeList;
	/**
	 * Index of the field whose value identifies a row; it stays -1 until createTableInfo reads it.
	 */
	private int _primaryKey = -1;
	private Vector _selectedRow;
	/**
	 * View row index taken on the last mouse press; onRemove acts only when it is above -1.
	 */
	private int _selectedRowIndex = -1;
	private MapElem _resultMap;
	/**
	 * Display text per field from the last dialog; _valueVector2 holds the matching raw values,
	 * and its first element is the name used for duplicate checks.
	 */
	private Vector _valueVector;
	private Vector _valueVector2;
	/**
	 * Entry map built from the last dialog, with Name, Color and overrideUser.
	 */
	private MapElem _mapValue;
	/**
	 * Raw field values of the row most recently passed to arrangeTableData.
	 */
	private MapElem _mapExisting;
	private Hashtable _hashListener;
	/**
	 * The "current" entry list; _serverData holds the converted entries that performOperation
	 * edits in place.
	 */
	private Vector _currentServerData;
	private Vector _serverData;
	/**
	 * A one-element vector with the most recent added, edited or removed entry map.
	 */
	private Vector _changedData;
	/**
	 * Entry list that buildSettingsData sends, set by setTableData or by each performOperation.
	 */
	private Vector _finalData;
	/**
	 * Mapped value of a hidden choice field that differs from its default; performOperation uses
	 * it as "Fixed" for edited non-removable entries.
	 */
	private int defaultParam;
	/**
	 * Mapped value of a hidden choice field that equals its default; used as "Fixed" for other
	 * edits and for additions that lack one.
	 */
	private int defaultData;

	/**
	 * Reads "Target" and "Settings" from the map, and uses "ConfigResource" when present, falling
	 * back to _core otherwise.
	 */
	public PermitSettingsTable(OutputConduit conduit, Hashtable params) {
		this(conduit, (String) params.get("Target"), (String) params.get("Settings"),
				((params.containsKey("ConfigResource")) ? (ConfigResource) params.get("ConfigResource") : _core));
	}

	/**
	 * Collects the value of each "<settingType>.table.<name>" key into _params, in the resource's
	 * key order; the table itself is built later by initialize.
	 */
	public PermitSettingsTable(OutputConduit conduit, String target, String settingType, ConfigResource configResource) {
		super(conduit, true, true);

		_target = target;
		_key = settingType;

		Enumeration tableParams = configResource.getKeys(_key + ".table");
		int ii = 0;

		while (tableParams.hasMoreElements()) {
			String str = configResource.getValue(_key + ".table" + "." + (String) tableParams.nextElement());
			_params.add(str);

			ii++;
		}

	}

	/**
	 * Builds the table at once from the given setting info. The setting is added to _params only
	 * after the table exists.
	 */
	public PermitSettingsTable(OutputConduit conduit, Element settingInfo, String setting) {
		super(conduit);

		_functionString = setting.substring(setting.lastIndexOf(".") + 1, setting.length());

		createTableInfo(settingInfo);
		_params.add(setting);
	}

	@Override
	public void initialize() {
		try {
			// Each token is one device id.
			StringTokenizer strToken = new StringTokenizer(_target, ";");

			while (strToken.hasMoreTokens()) {
				String token = strToken.nextToken();
				int familyId = _conduit.getData(token + ".familyId").intValue();
				// A family id below -1 marks a print server, one from -1 to 65536 a printer, and
				// anything larger an SNMP printer; for example 300 gives "Printer", 70000 gives
				// "SNMPPrinter" and -5 gives "PrintServer".
				String targetType = (familyId < -1 ? "PrintServer" : (familyId <= 65536 ? "Printer" : "SNMPPrinter"));

				_deviceTypes.put(token, targetType);

				if (!targetType.equals("SNMPPrinter")) {
					LinkedList list = new LinkedList();
					Element deviceConnections = _conduit.getData(token + ".connectedDevices");
					ElementIterator eIt = deviceConnections.iterator();

					// Only the first connection is recorded, through an if and not a loop.
					if (eIt.hasNext()) {
						Element connection = eIt.next();
						String connectedDevice = connection.getChild("name").stringValue();

						list.add(connectedDevice);
						_deviceTypes.put(connectedDevice, _conduit.getData(connectedDevice + ".category")
								.stringValue());

						// The suffix is built only when more than one connection exists; it is the
						// localized text for the "connectedTo<type>Via" value, or the localized
						// "Unknown" when that key is missing.
						if (deviceConnections.getNumChildren() > 1) {
							String localization = null;

							try {
								localization = "("
										+ _labels.getStringWithException(connection.getChild(
												"connectedTo" + targetType + "Via").stringValue()) + ")";
							} catch (MissingResourceException e) {
								localization = "(" + _labels.getString("Unknown") + ")";
							}

							_connectedSuffixes.put(token + "-" + connectedDevice, localization);
						}

						_connectedDevices.put(token, list);
					}
				}
			}

			// With several targets, the setting info is fetched by device type from the policy
			// service. It is then flattened into a map from path to info node.
			if (_target != null && _target.indexOf(";") > -1) {
				HashMap settings = new HashMap(50);
				Element returnType = _conduit.callRule("CallService",
						new ListElem().add("DevicePolicy").add("Configure").add(
								new ListElem().add("GetSettingInfoByType").add(new ListElem().add("Printer"))));

				extractSettings("", returnType, settings);

				for (Iterator i = settings.keySet().iterator(); i.hasNext();) {
					final String setting = (String) i.next();

					for (Iterator param = _params.iterator(); param.hasNext();) {
						String parameter = (String) param.next();

						// A parameter such as "Printer.a.b" matches the flattened path "a.b".
						if (parameter.substring(parameter.indexOf(".") + 1).equals(setting)) {
							Element settingInfo = (Element) settings.get(setting);
							_settingString = setting;
							_functionString = setting.substring(setting.lastIndexOf(".") + 1);

							createTableInfo(settingInfo);
							// The first matching setting builds the table and ends initialize;
							// later settings are ignored, and the deferred button refresh of the
							// single-target path is skipped.
							return;
						}
					}
				}
				return;

			}

			if (_target != null) {
				Element info = manageInfo();

				// Null when no GetSettingInfo call succeeded or no parameter applied to the
				// target.
				if (info == null) {
					showError();
					return;
				}

				createTableInfo(info);
				// Runs after createTable's deferred layout. With exactly two rows both remove
				// buttons are disabled; otherwise Remove waits for a selection and Remove All is
				// enabled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (_table.getRowCount() == 2) {
							_removeButton.setEnabled(false);
							_removeAllButton.setEnabled(false);
						} else {
							_removeButton.setEnabled(false);
							_removeAllButton.setEnabled(true);
						}
					}
				});
			}

		} catch (OutputConduitException e) {
			// Any conduit failure while reading device data replaces the panel with the error
			// label.
			showError();
		}
	}

	/**
	 * Replaces the whole panel with an "Error" label, built on the event thread.
	 */
	private void showError() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				removeAll();
				setLayout(new BorderLayout());
				setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

				MVPLabel label = new MVPLabel("Error");
				label.setBackground(Color.white);
				label.setOpaque(true);
				label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray),
						BorderFactory.createEmptyBorder(10, 10, 10, 10)));

				add(label, BorderLayout.NORTH);
				revalidate();
				repaint();
			}
		});
	}

	@Override
	public void synchronize(SynchronizationListener listener) {
		// Counts the posted call so that finalCall can report success or failure to the listener.
		final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

		_conduit.post(new Runnable() {
			public void run() {
				// Pending removals are applied to _rowHash before session additions are merged in.
				if (_rowRemovedArray.size() > 0) {
					for (int iLoop = 0; iLoop < _rowRemovedArray.size(); iLoop++) {
						_rowHash.remove(_rowRemovedArray.get(iLoop));
					}

					_rowRemovedArray = new ArrayList();
				}

				for (Enumeration enumerate = _rowAdd.keys(); enumerate.hasMoreElements();) {
					Object key = enumerate.nextElement();
					_rowHash.put(key, _rowAdd.get(key));
				}

				// The targets are named by a device id list of setting type "Printer".
				MapElem typeData = new MapElem();
				typeData.addChild("settingType", new StringElem("Printer"));
				typeData.addChild("typeName", new StringElem("deviceIdList"));

				ListElem typeList = new ListElem();

				// One call carrying every ";"-separated target is made, whatever kind of change was
				// made.
				StringTokenizer st = new StringTokenizer(_target, ";");
				while (st.hasMoreTokens()) {
					typeList.add(st.nextToken());
				}
				typeData.addChild("typeData", typeList);

				// The full entry list is sent, not a delta, under the single operation "add" and
				// wrapped in a one-element list.
				ListElem valueData = buildSettingsData();
				MapElem operationData = new MapElem();

				operationData.addChild("setting", new StringElem(_settingString));
				operationData.addChild("operation", new StringElem("add"));
				operationData.addChild("value", new ListElem().add(valueData));

				try {
					monitor.incrementCalls();

					// A fresh id from GetUniqueId is fetched for the call. The reply is read as a
					// map of handler names to results.
					Element errors = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(
							_conduit.callMethod("settingManager", "GetUniqueId")).add(typeData).add(
							new ListElem().add(operationData)).add(NullElem.getInstance()));

					// Each child name of the reply is a handler name, and its child holds that
					// handler's result with a "state".
					Enumeration handlers = errors.getChildNames();

					while (handlers.hasMoreElements()) {
						String aHandler = (String) handlers.nextElement();
						Element error = errors.getChild(aHandler);

						// Report handlers whose state is ERROR or WARNING.
						try {
							String status = error.getChild("state").stringValue();

							if (status.equals("ERROR") || status.equals("WARNING")) {
								eventOccurred(
										this,
										new String(VisualProxy._labels.getString("ErrorApplyingSettingsChanges")
												+ " - "
												+ _conduit.callMethod(aHandler, "getName").stringValue()),
										MVEventListener.EVENT_ERRORMESSAGE);
							}
						} catch (Exception e) {

						}

					}

					// The call counts as succeeded even when handlers report ERROR or WARNING;
					// those appear only as error events.
					monitor.methodSucceeded(null, null, null, null);
				} catch (MethodException e) {
					monitor.methodFailed(e);
				}

			}
		});

		// These run on the calling thread right after the work is posted, so the clean event fires
		// without waiting for the reply.
		monitor.finalCall();
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Replaces both the row source and the final data with the given entries, then rebuilds the
	 * derived state. Renderers already in the table are not removed here; clearTableData does
	 * that.
	 */
	public void setTableData(Vector composite) {
		_current = composite;
		_finalData = composite;

		if (_current.size() > 0) {
			_removeAllButton.setEnabled(true);
		} else {
			_removeAllButton.setEnabled(false);
		}

		saveServerData(_current);
		storeNonRemovableData(_current);
		populateTableRows();
	}

	/*
	 * This method is used to identify the non-removable entries of a particular
	 * Identifier Type
	 */
	public void storeNonRemovableData(Vector compositeData) {

		Vector localFields = _fields;
		int localFieldsSize = localFields.size();
		int CompoSize = compositeData.size();

		for (int iA = 0; iA < CompoSize; iA++) {
			MapElem retData = (MapElem) compositeData.elementAt(iA);

			for (int iB = 0; iB < localFieldsSize; iB++) {
				MapElem localFieldsMap = (MapElem) localFields.elementAt(iB);

				if (localFieldsMap.hasChild("notRemovable")) {
					int nonRemovableValue = (localFieldsMap.getChild("notRemovable")).intValue();
					String entryName = retData.getChild("Name").stringValue();

					if (localFieldsMap.hasChild("hide")) {
						int IdentifierValue = (retData.getChild(localFieldsMap.getChild("title").stringValue()))
								.intValue();

						if (nonRemovableValue == IdentifierValue) {
							_notRemovableList.add(entryName);
						}
					}
				}
			}
		}
	}

	/**
	 * Empties the loaded-row map and every table renderer; session additions, pending removals and
	 * the entry lists stay as they are.
	 */
	public void clearTableData() {

		// clean up data
		for (Enumeration enumerate = _rowHash.keys(); enumerate.hasMoreElements();) {
			_rowHash.remove(enumerate.nextElement());
		}

		((SortedTableModel) _table.getModel()).removeAllRenderers();
	}

	/**
	 * Return the live vectors this panel keeps updating, not copies.
	 */
	public Vector getAddedData() {
		return _addMaps;
	}

	public Vector getEditedData() {
		return _editMaps;
	}

	public Vector getExistingData() {
		return _existingMaps;
	}

	public Vector dialogAboutToClose(MVDialog source, String command) {

		PermitSettingsPanel perPanel = (PermitSettingsPanel) _destinationProxy;

		// Each element is a pair: a field descriptor map with "title", then a map whose "value" is
		// either a plain element or a list of raw value and display text.
		Vector AddOrEditData = perPanel.getSettingData();
		_valueVector = new Vector(2, 1);
		_valueVector2 = new Vector(2, 1);

		Vector v = new Vector(2, 1);
		HashMap infoA;
		HashMap infoB;
		Element infoC;
		_mapValue = new MapElem();

		if (AddOrEditData != null && AddOrEditData.size() > 0) {

			for (int i = 0; i < AddOrEditData.size(); i++) {
				Vector dataVector = (Vector) AddOrEditData.elementAt(i);
				String fieldText = "";
				String valueText = "";
				String fieldValue;
				String value;
				infoA = (HashMap) dataVector.elementAt(0);
				infoB = (HashMap) dataVector.elementAt(1);
				fieldValue = (String) infoA.get("title");
				infoC = (Element) infoB.get("value");

				// A list value gives its raw value at index 0 and its display text at index 1; a
				// plain value serves as both.
				if (infoC instanceof ListElem) {
					value = infoC.getChild(0).stringValue();
					valueText = infoC.getChild(1).stringValue();

				} else {
					value = infoC.stringValue();
					valueText = value;
				}

				// Only Name, Color and overrideUser reach the entry map. Color and overrideUser
				// are parsed as integers, so a non-numeric value throws NumberFormatException.
				if (fieldValue.equalsIgnoreCase("Name"))
					_mapValue.addChild(fieldValue, new StringElem(value));
				else if (fieldValue.equalsIgnoreCase("Color"))
					_mapValue.addChild(fieldValue, new IntegerElem(Integer.parseInt(value)));
				else if (fieldValue.equalsIgnoreCase("overrideUser"))
					_mapValue.addChild(fieldValue, new IntegerElem(Integer.parseInt(value)));

				_valueVector.addElement(valueText);
				_valueVector2.addElement(value);
			}

			// Uniqueness is checked on the first field's raw value against both loaded and added
			// rows.
			if (!_rowHash.containsKey(_valueVector2.elementAt(0)) && !_rowAdd.containsKey(_valueVector2.elementAt(0))) {
				// An empty first element tells the dialog the values were accepted; "ERROR"
				// followed by a message key rejects them.
				v.addElement("");

				if (_operation != null && _operation.equals("Add")) {
					_addMaps.addElement(_mapValue);
					putChangedData(_mapValue);

					// The new row shows the display texts, while _rowAdd keys it by the raw value
					// at the primary-key index.
					RowRenderer renderer = new RowRenderer(_valueVector);
					((SortedTableModel) _table.getModel()).addRenderer(renderer);

					_rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);
					_removeAllButton.setEnabled(true);

					performOperation(_operation);

				} else if (_operation != null && _operation.equals("Edit")) {
					edit();
					performOperation(_operation);
				}

				// Only the first registered composite listener is notified.
				if (_compositeListeners.size() > 0) {
					((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
				}
			} else if (_operation != null) {
				if (_operation.equals("Add")) {
					v.addElement("ERROR");
					v.addElement("DuplicateNameExists");
				} else if (_operation.equals("Edit")) {
					// A duplicate is accepted for Edit only when the name stays the same as the
					// selected row's.
					String currentName = ((String) getSelectedRow().elementAt(_primaryKey));
					String newName = (String) _valueVector2.elementAt(0);

					if (!newName.equals(currentName)) {
						v.addElement("ERROR");
						v.addElement("DuplicateNameExists");
					} else {
						edit();
						performOperation(_operation);

						if (_compositeListeners.size() > 0) {
							((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
						}
					}
				}
			}
		}

		// The dirty event is raised on every close, including rejected ones.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

		return v;
	}

	public void dialogOpening(MVDialog source) {
	}

	public void dialogClosing(MVDialog source, String command) {
	}

	public void addCompositeSettingsListener(CompositeSettingsListener l) {
		_compositeListeners.addElement(l);
	}

	public void removeCompositeSettingsListener(CompositeSettingsListener l) {
		_compositeListeners.removeElement(l);
	}

	@Override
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

	public int getRowCount() {
		return _table.getRowCount();
	}

	void onAdd() {
		_operation = "Add";

		// Parameters read by PermitSettingsPanel; primaryKey tells it which field identifies an
		// entry.
		Hashtable table = new Hashtable(3);
		table.put("operation", "Add");
		table.put("fields", _fields);
		table.put("title", _labels.getString(_functionString + "Table"));
		table.put("function", _functionString);
		table.put("primaryKey", new Integer(_primaryKey));

		_destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.PermitSettingsPanel", table);

		// Registering lets the dialog's dirty and clean events reach this panel; shutDown
		// unregisters them.
		_destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
		_dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);

		// Must run after _dialog is created, since it positions that dialog.
		pack();

		// The listener is registered as a map holding this panel, and shutDown removes that same
		// map.
		_hashListener = new Hashtable(2);
		_hashListener.put("Object", this);
		_hashListener.put("param", "");
		_dialog.addMVDialogListener(_hashListener);
		_dialog.show();

		// Refresh the Remove and Remove All button states after the dialog
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (_table.getRowCount() == 2) {
					_removeButton.setEnabled(false);
					_removeAllButton.setEnabled(false);
				} else {
					_removeButton.setEnabled(false);
					_removeAllButton.setEnabled(true);
				}
			}
		});
	}

	void onEdit() {
		int example = 0;
		int iStart = 0;

		_operation = "Edit";

		// Assumes a selected row, since its first column value is read as the entry's name.
		int i = _table.getSelectedRow();
		String selectedStringFirstCol = (String) _table.getValueAt(i, 0);
		boolean ISFound = false;
		ISFound = _notRemovableList.contains(selectedStringFirstCol);

		Hashtable table = new Hashtable(3);
		table.put("operation", "Edit");
		table.put("fields", _fields);
		table.put("title", _labels.getString(_functionString + "Table"));
		table.put("function", _functionString);
		table.put("primaryKey", new Integer(_primaryKey));
		// The row vector resolved on the last mouse press, used by the dialog as the starting
		// values.
		table.put("selectedValue", getSelectedRow());

		// Fixed names and notRemovable entries are passed to the dialog as non-editable.
		boolean editable = checkNonremovableEntry(selectedStringFirstCol) || ISFound;
		table.put("nonEditable", new Boolean(editable));

		_destinationProxy = _conduit.requestVisualProxy("clientui.device.settings.PermitSettingsPanel", table);

		_destinationProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_destinationProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
		_dialog = new MVDialog(this, _conduit, _destinationProxy, MVDialog.TYPE_OKCANCEL, false, null, null);

		pack();

		_hashListener = new Hashtable(2);
		_hashListener.put("Object", this);
		_hashListener.put("param", "");
		_dialog.addMVDialogListener(_hashListener);
		_dialog.show();
	}

	/**
	 * Places the dialog a third of the window's width and height from its top-left corner; for a
	 * window at (100, 50) of size 900 by 600 the dialog goes to (400, 250). The panel must be in a
	 * showing window.
	 */
	void pack() {
		Window window = (Window) getTopLevelAncestor();
		Dimension size = window.getSize();
		Point location = window.getLocationOnScreen();
		_dialog.setLocation((int) location.getX() + (int) size.getWidth() / 3, (int) location.getY()
				+ (int) size.getHeight() / 3);
	}

	/*
	 * Description : This method declared to identify the entries should not be
	 * removed from the table
	 */
	public boolean checkNonremovableEntry(String row) {
		boolean value;
		value = false;

		for (int index = 0; index < _nonRemovableEntry.length; index++) {
			if (row.equals(_nonRemovableEntry[index])) {
				value = true;
				return value;
			}
		}

		return value;

	}

	void onRemove() {
		// Acts only when a mouse press has recorded a selected row; the dirty event and button
		// check also depend on this.
		if (_selectedRowIndex > -1) {
			String message = _labels.getString("DoYouWantToRemoveTheChosenPermitSettings") + "?";
			String title = _labels.getString("RemovePermitSettings");

			if (JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				_operation = "Remove";
				Vector selectedRow = getSelectedRow();

				// Every selected row's first-column value is queued for removal, recorded for
				// synchronize and dropped from the session additions.
				int[] iSelectedRows = _table.getSelectedRows();

				_removeList = new ArrayList();

				for (int iLoop = 0; iLoop < iSelectedRows.length; iLoop++) {
					String strFirstColumnVal = (String) _table.getValueAt(iSelectedRows[iLoop], 0);

					_removeList.add(strFirstColumnVal);
					_rowRemovedArray.add(strFirstColumnVal);
					_rowAdd.remove(strFirstColumnVal);
				}

				for (int jLoop = 0; jLoop < _removeList.size(); jLoop++) {
					final String strSelectedValue = (String) _removeList.get(jLoop);

					// A renderer is removed when its row's first column matches a queued name.
					for (int kLoop = 0; kLoop < _table.getRowCount(); kLoop++) {
						String strTableValue = (String) _table.getValueAt(kLoop, 0);

						if (strSelectedValue.equals(strTableValue)) {
							RowRenderer _jRenderer = (RowRenderer) ((SortedTableModel) _table.getModel())
									.getRenderer(kLoop);
							((SortedTableModel) _table.getModel()).removeRenderer(_jRenderer);
						}
					}
				}

				// Loaded-entry maps whose Name is queued are dropped; decrementing the index
				// re-examines the element that shifted into the freed slot.
				for (int nA = 0; nA < _existingMaps.size(); nA++) {

					MapElem currentMap = (MapElem) _existingMaps.elementAt(nA);
					if (currentMap.hasChild("Name")) {
						String mapName = ((StringElem) currentMap.getChild("Name")).stringValue();

						for (int nB = 0; nB < iSelectedRows.length; nB++) {
							if (mapName.equals(_removeList.get(nB))) {
								_existingMaps.removeElementAt(nA);
								nA--;
								break;
							}
						}
					}
				}

				for (Enumeration enumerate = _rowAdd.keys(); enumerate.hasMoreElements();) {

					String key = (String) enumerate.nextElement();
					String value1 = (String) selectedRow.elementAt(0);

					if (key.equals(value1)) {

						for (int i3 = 0; i3 < _addMaps.size(); i3++) {

							MapElem getAddedMap = (MapElem) _addMaps.elementAt(i3);
							String addedMapName = (getAddedMap.getChild("Name")).stringValue();

							if (addedMapName.equals(key)) {
								_addMaps.removeElementAt(i3);
							}
						}
					}
				}

				// The selection is gone after removal, so Edit and Remove are disabled.
				setState(false);

				if (((SortedTableModel) _table.getModel()).getRowCount() < 1) {
					_removeAllButton.setEnabled(false);
				}

				// Removes the queued names from the working entry list and saves it as the final
				// data.
				performOperation(_operation);

				if (_compositeListeners.size() > 0) {
					((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();
				}
			}

			// Raised whether or not the user confirmed the removal.
			eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

			// Disable Remove and RemoveAll when only two rows are left.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (_table.getRowCount() == 2) {
						_removeButton.setEnabled(false);
						_removeAllButton.setEnabled(false);
					}
				}
			});
		}
	}

	/*
	 * Removes All the data from the table except the non-removable entries.
	 */
	void onRemoveAll() {
		String message = _labels.getString("DoYouWantToRemoveAllTheChosenPermitSettings") + "?";
		String title = _labels.getString("RemoveAllPermitSettings");

		if (JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			MapElem columnName = new MapElem();

			// Every row whose primary-key column is neither a built-in fixed name nor in the
			// notRemovable list is removed.
			int selctedRow = _table.getRowCount();
			for (int i = 0; i < selctedRow; i++) {
				String selectedValue = (String) _table.getValueAt(i, _primaryKey);

				// Skip the non-removable entries.
				if (!_notRemovableList.contains(selectedValue)
						&& !checkNonremovableEntry(selectedValue)) {
					// The row vector is looked up among loaded rows first, then among session
					// additions.
					Vector selctedData = (Vector) _rowHash.get(selectedValue);

					if (selctedData != null) {
						setSelectedRow(selctedData);
					} else {
						setSelectedRow((Vector) _rowAdd.get(selectedValue));
					}

					Vector SelectedRow = getSelectedRow();

					// Each field value of the row is queued for removal and stored in one map
					// keyed by field title; that map is reused for every row, and performOperation
					// reads its Name after each row.
					for (int j = 0; SelectedRow != null && j < SelectedRow.size(); j++) {
						String data = (String) SelectedRow.elementAt(j);
						String key = ((MapElem) _fields.elementAt(j)).getChild("title").stringValue();

						_rowAdd.remove(data);
						_rowRemovedArray.add(data);
						columnName.addChild(key, new StringElem(data));
					}

					putChangedData(columnName);

					_operation = "RemoveAll";
					performOperation(_operation);
				}
			}

			// Renderers are collected first and removed afterwards, so removal doesn't shift the
			// indexes still being read; this runs on the event thread after the loop.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SortedTableModel model = (SortedTableModel) _table.getModel();
					int rowCount = model.getRowCount();

					List rendererList = new ArrayList();

					for (int i = 0; i < rowCount; i++) {

						RowRenderer _iRenderer = (RowRenderer) model.getRenderer(i);
						String key = (String) model.getValueAt(i, 0);

						if (!_notRemovableList.contains(key) && !checkNonremovableEntry(key)) {
							rendererList.add(_iRenderer);
						}
					}
					// Remove the collected renderers.
					for (Iterator removeRenderer = rendererList.iterator(); removeRenderer.hasNext();) {
						SortedTableRenderer tempRenderer = (SortedTableRenderer) removeRenderer.next();
						model.removeRenderer(tempRenderer);
					}

				}

			});

			if (_compositeListeners.size() > 0) {
				((CompositeSettingsListener) _compositeListeners.elementAt(0)).settingsChanged();

			}
			eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

			// Disable Remove and RemoveAll when only two rows are left.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (_table.getRowCount() == 2) {
						_removeAllButton.setEnabled(false);
						_removeButton.setEnabled(false);
					}
				}
			});

		}
	}

	/**
	 * Null checks are needed because a button exists only when its operation is supported.
	 */
	void setState(boolean state) {
		if (_editButton != null) {
			_editButton.setEnabled(state);
		}

		if (_removeButton != null) {
			_removeButton.setEnabled(state);
			// Even when enabling, Remove stays off for a selected row that is a built-in fixed
			// name or in the notRemovable list.
			int selection = _table.getSelectedRow();

			if (selection > -1) {
				String selectedName = (String) _table.getValueAt(selection, 0);

				// Only removable entries can be removed
				_removeButton.setEnabled(!checkNonremovableEntry(selectedName)
						&& !(_notRemovableList.contains(selectedName)));
			}
		}
	}

	void setSelectedRow(Vector v) {
		_selectedRow = v;
	}

	Vector getSelectedRow() {
		return _selectedRow;
	}

	/**
	 * Picks the devices a parameter applies to, joined by ";". A target is chosen itself when it
	 * is SNMP or the parameter starts with its type or with "Device"; otherwise its connected
	 * device is chosen when the parameter starts with that device's category. For example a
	 * "Printer" target p1 gives "p1" for "Printer.x", while "PrintServer.x" gives its connected
	 * device when that device's category is "PrintServer". Targets matching neither case add
	 * nothing.
	 */
	String getTarget(String path, String parameter) {
		String targetDevices = "";
		StringTokenizer childTokenizer = new StringTokenizer(path, ";");

		while (childTokenizer.hasMoreTokens()) {
			String child = childTokenizer.nextToken();
			String settingType = (String) _deviceTypes.get(child);

			if (settingType.equals("SNMPPrinter") || parameter.startsWith(settingType)
					|| parameter.startsWith("Device")) {
				targetDevices = targetDevices + (targetDevices.length() > 0 ? ";" : "") + child;

				continue;
			}

			if (_connectedDevices.get(child) == null) {
				continue;
			}

			for (Iterator j = ((LinkedList) _connectedDevices.get(child)).iterator(); j.hasNext();) {
				String cd = (String) j.next();

				if (parameter.startsWith((String) _deviceTypes.get(cd))) {
					targetDevices = targetDevices + (targetDevices.length() > 0 ? ";" : "") + cd;
				}
			}
		}

		return targetDevices;
	}

	Element manageInfo() {
		Element rootInfo = null;
		// Per device, the setting paths to request; foundParams maps device plus setting to
		// "device\nparam".
		HashMap ruleParams = new HashMap(_params.size(), 2);
		HashMap foundParams = new HashMap(_params.size());

		for (Iterator i = _params.iterator(); i.hasNext();) {
			String param = (String) i.next();
			String setting = param.substring(param.indexOf('.') + 1);

			// After the loop these hold the last parameter's setting path and final segment.
			_settingString = setting;
			_functionString = setting.substring(setting.lastIndexOf(".") + 1);

			StringTokenizer strToken = new StringTokenizer(getTarget(_target, param), ";");

			while (strToken.hasMoreTokens()) {
				String token = strToken.nextToken();
				ListElem le = null;

				if (!ruleParams.containsKey(token)) {
					ruleParams.put(token, le = new ListElem());
				} else {
					le = (ListElem) ruleParams.get(token);
				}

				le.add(setting);
				foundParams.put(token + setting, token + "\n" + param);
			}
		}

		if (ruleParams.size() > 0) {
			HashMap settings = new HashMap(_params.size());
			MapElem oper = new MapElem();
			oper.addChild("typeName", new StringElem("deviceIdList"));

			// One GetSettingInfo call is made per device, with the device's type as the setting
			// type.
			for (Iterator deviceIt = ruleParams.keySet().iterator(); deviceIt.hasNext();) {
				String device = (String) deviceIt.next();
				ListElem typeList = new ListElem();

				StringTokenizer st = new StringTokenizer(device, ";");
				String first = st.nextToken();

				typeList.add(first);

				while (st.hasMoreTokens()) {
					typeList.add(st.nextToken());
				}

				oper.addChild("typeData", typeList);
				oper.addChild("settingType", new StringElem((String) _deviceTypes.get(first)));

				try {
					rootInfo = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(oper).add(
							ruleParams.get(device)));

					for (Enumeration e = rootInfo.getChildNames(); e.hasMoreElements();) {
						String key = (String) e.nextElement();

						// The settings map is built per reply, but only the reply of the last
						// successful call is returned.
						settings.put(foundParams.get(device + key), rootInfo.getChild(key));
					}
				} catch (MethodException e1) {

				}
			}
		}

		return rootInfo;
	}

	void createTableInfo(Element rootInfoElement) {
		MapElem rootInfo = (MapElem) rootInfoElement;

		// A named map is the setting info itself; an unnamed wrapper is replaced by its first
		// child.
		if (rootInfo.getName().trim().length() > 0) {
			_resultMap = (MapElem) rootInfoElement;
		} else {
			_resultMap = (MapElem) rootInfo.iterator(true).next();
		}

		// The following fragment of code is to obtain the "current " type of
		// data
		if (_resultMap.hasChild("current")) {
			// Entries are appended to _current and not replaced, and putCurrentData stores that
			// same vector.
			for (ElementIterator eIt = ((ListElem) _resultMap.getChild("current")).iterator(true); eIt.hasNext();) {
				_current.addElement(eIt.next());
			}
			putCurrentData(_current);
		}

		MapElem varInfo = (MapElem) _resultMap.getChild("variableInformation");

		for (ElementIterator eIt = ((ListElem) varInfo.getChild("fields")).iterator(true); eIt.hasNext();) {
			_fields.addElement(eIt.next());
		}

		// Runs after the current entries are stored, because it converts them through getData.
		putFieldsData(_fields);

		_primaryKey = ((IntegerElem) varInfo.getChild("primaryKey")).intValue();

		for (ElementIterator eIt = ((ListElem) varInfo.getChild("supportedOperations")).iterator(); eIt.hasNext();) {
			_supportedOperations.addElement(eIt.next());
		}

		_tableColumns = new String[_fields.size()];

		for (int i = 0; i < _fields.size(); i++) {
			MapElem field = (MapElem) _fields.elementAt(i);

			_tableColumns[i] = field.getChild("title").stringValue();

			String header = _tableColumns[i];

			// The hide flag is kept as its text value.
			if (field.hasChild("hide")) {
				Element e = field.getChild("hide");
				String valueToRender = e.stringValue();
				_headerParams.put(header, valueToRender);
			} else {
				_headerParams.put(header, "false");
			}

		}
		// The table must exist before populateTableRows, which adds each row's renderer to its
		// model.
		createTable();
		populateTableRows();
	}

	void createTable() {
		setLayout(new BorderLayout(0, 5));
		setBackground(Color.white);

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		_table = new SortedTable();
		_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// A double-click opens Edit even if no Edit button exists.
		_table.setDoubleClickAction(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				onEdit();
			}
		});

		// Component values are shown as they are, and other values get the default rendering
		// without focus. Each cell is enabled or disabled along with the table.
		DefaultTableCellRenderer cRenderer = new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {

				Component c = null;

				if (value instanceof Component) {
					c = (Component) value;
				} else {
					c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				}

				c.setEnabled(table.isEnabled());

				return c;
			}
		};

		_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// The pressed row is resolved to its stored row vector by the primary-key column
				// value, first among loaded rows and then among session additions.
				_selectedRowIndex = _table.getSelectedRow();

				if (_selectedRowIndex > -1) {
					setState(true);
					String selectedName = (String) _table.getValueAt(_selectedRowIndex, _primaryKey);

					Vector selectedRow = (Vector) _rowHash.get(selectedName);

					if (selectedRow != null) {
						setSelectedRow(selectedRow);
					} else {
						setSelectedRow((Vector) _rowAdd.get(selectedName));
					}
				}
			}
		});

		for (int i = 0; i < _tableColumns.length; i++) {
			TableColumn column = new TableColumn(i);
			// The header label key is the title with its first letter upper-cased, so "name" gives
			// "Name"; an empty title throws.
			String string = _tableColumns[i].substring(0, 1).toUpperCase() + _tableColumns[i].substring(1);

			column.setHeaderValue(_labels.getString(string));
			column.setCellRenderer(cRenderer);

			// Columns whose hide flag is "true" are not shown
			if (!((String) _headerParams.get(_tableColumns[i])).equals("true"))
				_table.addColumn(column);

		}

		InnerScrollPane isp = new InnerScrollPane(_table, true);
		isp.setBorder(BorderFactory.createLineBorder(Color.black));
		isp.getViewport().setBackground(Color.white);

		// Capitalized here, so "permit" becomes "Permit" and the label key is "PermitTableLabel";
		// later dialog titles use the capitalized form too.
		_functionString = _functionString.substring(0, 1).toUpperCase() + _functionString.substring(1);

		String label = _functionString + "TableLabel";
		MVPLabel jl = new MVPLabel(label, _table);
		jl.setFont(FontFactory.getInstance().deriveFont(jl.getFont(), Font.BOLD));

		JPanel listPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		listPanel.setBorder(BorderFactory.createEmptyBorder());
		listPanel.setOpaque(false);

		listPanel.add(jl);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttonPanel.setBackground(Color.white);

		for (int i = 0; i < _supportedOperations.size(); i++) {
			if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("add")) {
				_addButton = new MVPButton("Add...");
				_addButton.setMnemonic('d');

				buttonPanel.add(_addButton);

				_addButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						onAdd();
					}
				});
			} else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("modify")) {
				_editButton = new MVPButton("Edit...");

				buttonPanel.add(_editButton);

				_editButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						onEdit();
					}
				});

				_editButton.setEnabled(false);
			} else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("remove")) {
				_removeButton = new MVPButton("Remove");

				buttonPanel.add(_removeButton);

				_removeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						onRemove();
					}
				});

				_removeButton.setEnabled(false);
			} else if (((StringElem) _supportedOperations.elementAt(i)).stringValue().equals("removeAll")) {
				_removeAllButton = new MVPButton("RemoveAll");

				buttonPanel.add(_removeAllButton);

				// Remove All starts disabled when there are no current entries.
				if (_current.size() <= 0)
					_removeAllButton.setEnabled(false);

				_removeAllButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						onRemoveAll();
					}
				});
			}
		}

		// The panels are attached later on the event thread, not during this call.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				add(listPanel, BorderLayout.NORTH);
				add(isp, BorderLayout.CENTER);
				add(buttonPanel, BorderLayout.SOUTH);
			}
		});
	}

	void populateTableRows() {
		// Rebuilt from scratch with one map per row.
		_existingMaps = new Vector();

		for (int i = 0; i < _current.size(); i++) {
			Vector allData = arrangeTableData((Element) _current.elementAt(i));

			Vector fields = new Vector();
			Vector values = new Vector();

			for (int j1 = 0; j1 < allData.size(); j1++) {
				// A vector entry holds a raw value and a display text: the raw value keys the row
				// and the text is shown. An empty vector adds to neither list.
				if (allData.elementAt(j1) instanceof Vector) {
					Vector temp = (Vector) allData.elementAt(j1);

					if (temp.size() > 0) {
						values.addElement(temp.elementAt(0).toString());
						fields.addElement(temp.elementAt(1).toString());
					}
				} else {
					// A plain or null value goes to both lists unchanged.
					values.addElement(allData.elementAt(j1));
					fields.addElement(allData.elementAt(j1));
				}
			}

			// The row is keyed by its raw value at the primary-key index; a second row with the
			// same value replaces the first in the map, while both renderers stay.
			_rowHash.put(values.elementAt(_primaryKey), values);

			// Takes the raw-value map that arrangeTableData just built for this row.
			if (_mapExisting != null) {
				_existingMaps.addElement(_mapExisting);
			}

			RowRenderer _iRenderer = new RowRenderer(fields);
			((SortedTableModel) _table.getModel()).addRenderer(_iRenderer);
		}
	}

	/**
	 * Prefers the final data and falls back to the converted server data when none has been saved.
	 */
	public ListElem buildSettingsData() {
		ListElem tableData = new ListElem();
		Vector currentConfigurationData = retrieveFinalData();

		if (currentConfigurationData == null) {
			currentConfigurationData = new Vector();
			currentConfigurationData = getServerData();
		}

		if (!(currentConfigurationData.isEmpty())) {

			for (int i = 0; i < currentConfigurationData.size(); i++) {
				tableData.add(currentConfigurationData.elementAt(i));
			}
		}

		return tableData;
	}

	void putCurrentData(Vector v) {
		_currentServerData = v;
	}

	/*
	 * Description: Converts the current server data into field values, records
	 * the default values of hidden fields and collects non-removable entries.
	 */
	void putFieldsData(Vector fieldsData) {
		int currentVector = 0;
		int stringProvider = 0;
		int indexCounter = 0;
		Vector finalVector = new Vector();
		// The current entries stored by putCurrentData; none gives an empty result.
		Vector vProxy = getData();

		if (vProxy == null)
			vProxy = new Vector();

		Vector localFields = fieldsData;
		int proxySize = vProxy.size();
		int localFieldsSize = localFields.size();

		for (int i = 0; i < proxySize; i++) {
			MapElem mapData = new MapElem();
			MapElem proxyData = (MapElem) vProxy.elementAt(i);

			for (int j = 0; j < localFieldsSize; j++) {
				MapElem localFieldsMap = (MapElem) localFields.elementAt(j);
				String fieldTitle = localFieldsMap.getChild("title").stringValue();

				// A field with "0.text" is a choice field: the entry's integer selects
				// "<n>.value". For example, an entry value of 2 whose field has a "2.value" of 5
				// stores 5.
				if (localFieldsMap.hasChild("0.text")) {
					currentVector = (proxyData.getChild(fieldTitle)).intValue();
					indexCounter = (localFieldsMap.getChild(currentVector + ".value")).intValue();
					mapData.addChild(fieldTitle, new IntegerElem(indexCounter));

					if (localFieldsMap.hasChild("hide")) {
						boolean value = (localFieldsMap.getChild("hide")).booleanValue();

						// For a hidden choice field, a value equal to the field's default goes to
						// defaultData, and any other value to defaultParam; only the last such
						// field processed persists.
						if (value) {
							int temp = (proxyData.getChild(fieldTitle)).intValue();
							int valToStore = (localFieldsMap.getChild(temp + ".value")).intValue();
							int defaultValue = (localFieldsMap.getChild("default")).intValue();

							if (defaultValue == valToStore) {
								putDefaultValue(defaultValue);
							} else {
								saveDefaultValue(valToStore);
							}

							// Finding non removable flag...
							if (localFieldsMap.hasChild("notRemovable")) {

								int nonRemovableValue = (localFieldsMap.getChild("notRemovable")).intValue();
								String entryName = proxyData.getChild("Name").stringValue();

								// The notRemovable value is compared with the mapped value, not
								// with the entry's raw integer.
								if (nonRemovableValue == indexCounter) {
									_notRemovableList.add(entryName);
								}
							}
						}
					}
				} else {
					String text = proxyData.getChild(fieldTitle).stringValue();
					mapData.addChild(fieldTitle, new StringElem(text));

				}
			}
			finalVector.addElement(mapData);
		}

		saveServerData(finalVector);
	}

	Vector getServerData() {
		return _serverData;
	}

	void saveServerData(Vector data) {
		_serverData = data;
	}

	Vector getData() {
		return _currentServerData;
	}

	public Vector getChangedData() {
		return _changedData;
	}

	void putChangedData(MapElem mData) {
		_changedData = new Vector();
		_changedData.addElement(mData);
	}

	void saveFinalData(Vector data) {
		_finalData = data;
	}

	public Vector retrieveFinalData() {
		return _finalData;
	}

	void saveDefaultValue(int index) {
		defaultParam = index;
	}

	int retrieveDefaultValue() {
		return defaultParam;
	}

	void putDefaultValue(int data) {
		defaultData = data;
	}

	int getDefaultValue() {
		return defaultData;
	}

	void performOperation(String operation) {

		boolean editFlag = false;

		// The server data vector is edited in place and then saved as the final data, so both
		// refer to the same list.
		Vector currentSavedVector = getServerData();

		if (currentSavedVector == null)
			currentSavedVector = new Vector();

		// The edited entry is found by modifyName; its Fixed value is defaultParam for
		// non-removable names and defaultData otherwise.
		if (operation.equals("Edit")) {
			Vector changedMap = getChangedData();

			for (int i = 0; i < changedMap.size(); i++) {

				MapElem editedMap = (MapElem) changedMap.elementAt(i);
				String modifyName = (editedMap.getChild("modifyName")).stringValue();

				int fixedValue;

				if (_notRemovableList.contains(modifyName)) {
					fixedValue = retrieveDefaultValue();
				} else {
					fixedValue = getDefaultValue();

				}

				editedMap.addChild("Fixed", new IntegerElem(fixedValue));

				for (int j = 0; j < currentSavedVector.size(); j++) {
					String tempName = ((MapElem) currentSavedVector.elementAt(j)).getChild("Name").stringValue();

					if (modifyName.equals(tempName)) {
						// Only the first entry with that name is replaced, and the replacement is
						// appended at the end of the list.
						if (!editFlag) {
							currentSavedVector.removeElementAt(j);
							editedMap.removeChild("modifyName");
							currentSavedVector.addElement(editedMap);
							editFlag = true;
						}
					}
				}
			}
		} else if (operation.equals("Add")) {
			Vector addedVector = getChangedData();

			for (int i = 0; i < addedVector.size(); i++) {

				MapElem addData = (MapElem) addedVector.elementAt(i);

				// An added entry without Fixed gets defaultData.
				if (!addData.hasChild("Fixed")) {
					int defaultValue = getDefaultValue();
					addData.addChild("Fixed", new IntegerElem(defaultValue));
				}

				currentSavedVector.addElement(addData);

			}
		} else if (operation.equals("Remove")) {

			// Every entry whose Name equals a queued name is removed; after a removal the loop
			// index moves on past the element that shifted down.
			for (int i = 0; i < _removeList.size(); i++) {
				String tempDeleteName = (String) _removeList.get(i);

				for (int j = 0; j < currentSavedVector.size(); j++) {
					String tempName = ((MapElem) currentSavedVector.elementAt(j)).getChild("Name").stringValue();

					if (tempDeleteName.equals(tempName)) {
						currentSavedVector.removeElementAt(j);
					}
				}

			}
		} else
		// Remove functionality for RemoveAll button
		{

			Vector removedMap = getChangedData();

			for (int i = 0; i < removedMap.size(); i++) {

				MapElem editedMap = (MapElem) removedMap.elementAt(i);
				String modifyName = (editedMap.getChild("Name")).stringValue();

				// Names in the notRemovable list are left in the list.
				if (!_notRemovableList.contains(modifyName)) {

					for (int j = 0; j < currentSavedVector.size(); j++) {
						String tempName = ((MapElem) currentSavedVector.elementAt(j)).getChild("Name").stringValue();

						if (modifyName.equals(tempName)) {
							currentSavedVector.removeElementAt(j);
						}
					}

				}

			}

		}

		saveFinalData(currentSavedVector);

	}

	/**
	 * Dumps an element tree as indented text: lists by index, maps by key, and leaves as
	 * "ClassName: value". A ListElem holding a StringElem "x" gives "ListElem: " and then the line
	 * "  0 - StringElem: x"; each level adds two spaces of indent.
	 */
	public String getDisplay(String indent, Element e) {
		String className = e.getClass().getName();
		className = className.substring(className.lastIndexOf(".") + 1, className.length());
		String display = className + ": ";

		if (e instanceof ListElem) {
			display += "\n";

			ElementIterator eIt = e.iterator();
			int index = 0;

			while (eIt.hasNext()) {
				display += indent + "  " + index + " - " + getDisplay(indent + "  ", eIt.next())
						+ (eIt.hasNext() ? "\n" : "");
				index++;
			}
		} else if (e instanceof MapElem) {
			display += "\n";

			for (Enumeration keys = e.getChildNames(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();

				display += indent + "  " + key + " - " + getDisplay(indent + "  ", e.getChild(key))
						+ (keys.hasMoreElements() ? "\n" : "");
			}

		} else
			display += e.stringValue();

		return display;
	}

	/**
	 * Returns one entry per field, in field order. It also rebuilds _mapExisting with each
	 * field's raw value for this row.
	 */
	Vector arrangeTableData(Element info) {
		Vector orgRow = new Vector(2, 1);
		_mapExisting = new MapElem();

		for (int i = 0; i < _tableColumns.length; i++) {
			Object obj = null;
			String objVal = "";

			// The raw text of this column's value; a missing child leaves null, and an empty
			// string for the existing map.
			if (((MapElem) info).hasChild(_tableColumns[i].toString())) {
				obj = objVal = ((MapElem) info).getChild(_tableColumns[i].toString()).stringValue();
			}

			String key = (((MapElem) _fields.elementAt(i)).getChild("title")).stringValue();

			if (key.equals(_tableColumns[i].toString())) {
				if (((MapElem) _fields.elementAt(i)).hasChild("0.text")) {
					// Without "current", the value is matched against each "<j>.value" from j = 0
					// until "<j>.text" is missing. A match yields the value and its localized
					// text; no match leaves the raw string.
					if (!_resultMap.hasChild("current")) {
						String temp = ((StringElem) ((MapElem) _fields.elementAt(i)).getChild("title")).stringValue();
						String text = null;
						Element tempElem = null;

						if (info.hasChild(temp)) {
							tempElem = info.getChild(temp);
						}

						if (tempElem instanceof StringElem) {
							text = ((StringElem) tempElem).stringValue();
						} else if (tempElem instanceof IntegerElem) {
							text = new String(((IntegerElem) tempElem).stringValue());
						}

						for (int j = 0; true; j++) {
							if (((MapElem) _fields.elementAt(i)).hasChild(j + ".text")) {
								if (text != null
										&& text.equals(((MapElem) _fields.elementAt(i)).getChild(j + ".value")
												.stringValue())) {

									Vector v = new Vector(2);

									objVal = ((MapElem) _fields.elementAt(i)).getChild(j + ".value").stringValue();
									v.addElement(objVal);
									v.addElement(_labels.getString(((MapElem) _fields.elementAt(i)).getChild(
											j + ".text").stringValue()));

									obj = v;

									break;
								}
							} else {
								break;
							}
						}
					} else {
						// With "current", the raw value is used directly as the choice index, for
						// "<raw>.value" and "<raw>.text".
						Vector v = new Vector(2);
						v.addElement(((MapElem) _fields.elementAt(i)).getChild(obj + ".value").stringValue());
						v.addElement(_labels.getString(((MapElem) _fields.elementAt(i)).getChild(obj + ".text")
								.stringValue()));
						obj = v;
					}
				}

				// Records the raw or matched value, so the map keeps values while the row may show
				// texts.
				_mapExisting.addChild(key, new StringElem(objVal));
			}

			orgRow.addElement(obj);
		}

		return orgRow;
	}

	/**
	 * Walks the tree depth-first, recording a node under its dotted path once it has
	 * "variableInformation" and not descending further; for example a child "b" of "a" with that
	 * key is stored as "a.b".
	 */
	void extractSettings(String path, Element info, HashMap h) {
		for (Enumeration e = info.getChildNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Element tempInfo = info.getChild(key);

			if (tempInfo.hasChild("variableInformation"))
				h.put((path.length() > 0 ? path + "." : "") + key, tempInfo);
			else {
				extractSettings((path.length() > 0 ? path + "." : "") + key, tempInfo, h);
			}
		}
	}

	void edit() {
		// The selected row's first value is the name before the edit.
		String selectedRowName = (String) getSelectedRow().elementAt(0);

		for (Enumeration enumerate = _rowHash.keys(); enumerate.hasMoreElements();) {

			Object key = enumerate.nextElement();

			// A loaded row gets modifyName, is recorded as an edit, and is re-keyed under the new
			// first value; its loaded-entry map is dropped.
			if (selectedRowName.equals(key)) {

				_mapValue.addChild("modifyName", new StringElem(selectedRowName));
				putChangedData(_mapValue);
				_editMaps.addElement(_mapValue);

				/*
				 * Removing the entry which is already exists. and adding new row
				 * value into existing HashTable
				 */
				_rowHash.remove(selectedRowName);
				_rowHash.put(_valueVector2.elementAt(0), _valueVector2);

				for (int i = 0; i < _existingMaps.size(); i++) {

					MapElem currentMap = (MapElem) _existingMaps.elementAt(i);

					if (currentMap.hasChild("Name")
							&& ((StringElem) currentMap.getChild("Name")).stringValue().equals(selectedRowName)) {
						_existingMaps.removeElementAt(i);
					}
				}
			}
		}

		for (Enumeration enumerate = _rowAdd.keys(); enumerate.hasMoreElements();) {

			String key = enumerate.nextElement().toString();

			// A session-added row is replaced at the same index in _addMaps and re-keyed in
			// _rowAdd under the new primary-key value.
			if (selectedRowName.equals(key)) {

				for (int i = 0; i < _addMaps.size(); i++) {

					MapElem getAddedMap = (MapElem) _addMaps.elementAt(i);
					String addedMapName = (getAddedMap.getChild("Name")).stringValue();

					if (addedMapName.equals(selectedRowName)) {
						_addMaps.removeElementAt(i);
						_addMaps.add(i, _mapValue);
						_mapValue.addChild("modifyName", new StringElem(selectedRowName));
						putChangedData(_mapValue);
						_rowAdd.remove(selectedRowName);
						_rowAdd.put(_valueVector2.elementAt(_primaryKey), _valueVector2);

					}
				}
			}
		}

		// The renderer at the pressed view row is swapped for one showing the new display texts.
		RowRenderer _jRenderer = (RowRenderer) ((SortedTableModel) _table.getModel()).getRenderer(_selectedRowIndex);
		((SortedTableModel) _table.getModel()).removeRenderer(_jRenderer);

		RowRenderer _iRenderer = new RowRenderer(_valueVector);
		((SortedTableModel) _table.getModel()).addRenderer(_iRenderer);
		setState(false);
	}

	/**
	 * Supplies one read-only table row from a vector of display values, indexed by column.
	 */
	class RowRenderer implements SortedTableRenderer {
		Vector _rowData;

		RowRenderer(Vector data) {
			_rowData = data;
		}

		public void setValue(int column, Object value) {
		}

		/**
		 * Null and String values are reported as JLabel; any other value reports its own class.
		 */
		public Class getColumnClass(int column) {
			if (getValue(column) == null) {
				return new JLabel("--").getClass();
			} else {
				return (getValue(column) instanceof String ? new JLabel().getClass() : getValue(column).getClass());
			}
		}

		public Object getValue(int column) {
			try {
				// Columns whose title starts with "password" are masked.
				if (_tableColumns[column].startsWith("password")) {
					return "******";
				}

				return _rowData.elementAt(column);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// column outside the known columns or row data: empty value
			}

			// A column past the titles or past the row data yields an empty string.
			return new String();
		}

		public boolean isEditable(int column) {
			return false;
		}
	}
}
