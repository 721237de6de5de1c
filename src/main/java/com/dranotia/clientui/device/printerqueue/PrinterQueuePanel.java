package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.SortedListModel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrinterQueuePanel extends MVPanel implements ListSelectionListener,
		DocumentListener, ActionListener {
	/**
	 * One logger shared by the panel and its inner dialogs.
	 */
	private static final Log _log = LogFactory.getLog(PrinterQueuePanel.class);

	/**
	 * View indexes of the rows selected at the last settled selection event. It is null until the
	 * first selection, and getTableData, onApply and onRemove all read index 0 or the whole array
	 * from it.
	 */
	private int _selectedRows[];

	/**
	 * Maps a server key (two backslashes plus the computer name, as built in initialize) to the
	 * port monitor names from getAllPortMonitors. getTableData uses it to fill the port type
	 * combo.
	 */
	private HashMap _portMonitorHash = new HashMap();

	/**
	 * Maps the same server key to the driver names installed on that server. initialize and
	 * SelectDialog.onServer pick drivers from it, and onSynchronize uses it to decide whether a
	 * row's driver already exists on the server.
	 */
	private HashMap _printerDriverHash = new HashMap();

	/**
	 * Maps a store driver name to the info map returned by getAllInstallableDrivers. onSynchronize
	 * reads its "netPortType" entry when a row uses a store driver.
	 */
	private HashMap _driverDetailsHash = new HashMap();

	/**
	 * Object paths of the printers, used as targets of conduit calls. It is set by refresh, and a
	 * null value makes initialize return with an empty table.
	 */
	private ArrayList _printers;

	/**
	 * Computer names without the leading backslashes, which initialize prepends to form the server
	 * key.
	 */
	private ArrayList _computers;

	private JLabel _serverName = new JLabel("  ");

	private JLabel _printerName = new JLabel("  ");

	/**
	 * Text for the Printer Name column. Its content also decides whether the Select button may be
	 * enabled.
	 */
	private JTextField _familyName = new JTextField();

	private JTextField _portName = new JTextField();

	private JTextField _shareName = new JTextField();

	/**
	 * Holds "PSPCL", "PS" or "PCL" and decides which driver rows initialize adds per printer. Any
	 * other value adds no rows, and a null value fails at the first equals call.
	 */
	private String _printObject;

	private MVPCheckBox _publishCheckBox = new MVPCheckBox("PublishToActiveDirectory");

	private MVPButton _applyButton;

	private MVPButton _removeButton;

	private MVPButton _undoButton;

	/**
	 * The button labelled Select, which opens SelectDialog.
	 */
	private MVPButton _addButton;

	/**
	 * Refilled from _portMonitorHash for the selected row's server each time a row is loaded.
	 */
	private MVPComboBox _portType = new MVPComboBox();

	/**
	 * Not editable, and shows a formatted label such as the onServer message. The bare driver name
	 * that onApply writes back is kept in _selectedPrinterDriver.
	 */
	private JTextField _printerDriver = new JTextField();

	/**
	 * Its model holds one RowRenderer per row; rows are replaced by removing and adding renderers,
	 * never edited in place.
	 */
	private SortedTable _table = new SortedTable("PrinterQueuesTable");

	/**
	 * Store entries in the form name-->stream, filled by SelectDialog.onMVPServer and
	 * DriverDialog.onOk. onSynchronize compares a row's driver against them to decide whether it
	 * names a store driver.
	 */
	private Vector _MVPsDrivers = new Vector();

	/**
	 * Column indexes. They must match the order of COLUMNS, because buildTable binds view column x
	 * to model index x and RowRenderer.getValue, getTableData and onSynchronize all switch on
	 * these values.
	 */
	private static final int COLUMN_SERVER = 0;

	private static final int COLUMN_PRINTER = 1;

	private static final int COLUMN_PORT_TYPE = 2;

	private static final int COLUMN_PORT_NAME = 3;

	private static final int COLUMN_PRINTER_DRIVER = 4;

	private static final int COLUMN_PRINTER_NAME = 5;

	private static final int COLUMN_SHARE_NAME = 6;

	private static final int COLUMN_PUBLISH = 7;

	/**
	 * Localized header texts, in the same order as the COLUMN_ constants.
	 */
	private static final String COLUMNS[] = { _labels.getString("Server"),
			_labels.getString("Printer"), _labels.getString("PortType"),
			_labels.getString("PortName"), _labels.getString("PrinterDriver"),
			_labels.getString("PrinterName"), _labels.getString("ShareName"),
			_labels.getString("PublishToActiveDirectory") };

	/**
	 * Bare driver name for the row being edited, set by getTableData or SelectDialog.onOk and
	 * written into the row by onApply.
	 */
	private String _selectedPrinterDriver = null;

	/**
	 * Loaded once when the class loads; it stays null if the image cannot be read.
	 */
	static ImageIcon _fileCopyAnimation = null;
	static {
		try {
			// The IOException is only logged, so a missing image never stops the panel from being
			// built.
			_fileCopyAnimation = new ImageIcon(ImageLoader.getImage("/graphics/GFDtransfer.gif"));
		} catch (IOException e) {
			_log.debug("Error loading file copy animation: " + e.getMessage());
		}
	}

	/**
	 * Create the printer queue panel.
	 *
	 * @param conduit
	 *                           outputconduit used to communicate with mvp
	 */
	public PrinterQueuePanel(OutputConduit conduit) {
		super(conduit);
		// buildGUI must run first, because enableComponents reads _familyName and sets _addButton,
		// which buildGUI creates.
		buildGUI();
		enableComponents(false);
	}

	/**
	 * Called in response to an ActionEvent. (From ActionListener)
	 *
	 * @param event
	 *                           ActionEvent
	 */
	public void actionPerformed(ActionEvent event) {
		// Fired by the port type combo and the publish check box; any such change makes Undo
		// available, while checkAllDetails decides Apply.
		checkAllDetails();
		_undoButton.setEnabled(true);
	}

	/**
	 * Some portion of the document has changed. (From DocumentListener)
	 *
	 * @param event
	 *                           DocumentEvent
	 */
	public void changedUpdate(DocumentEvent event) {
		checkAllDetails();
		_undoButton.setEnabled(true);
		// Each text edit re-tests the printer name: Select stays enabled only while the trimmed
		// name starts with the fixed prefix, so typing any other name disables it.
		_addButton.setEnabled(_familyName.getText().trim().startsWith("Dranotia"));
	}

	/**
	 * Event callback.
	 *
	 * @param source
	 *                           object that generated the event
	 * @param data
	 *                           parameters from the event source
	 * @param event
	 *                           the event id
	 * @return boolean true if the event was handled
	 */
	public boolean eventOccurred(Object source, Object data, int event) {
		// Both outcomes send the same map to the wizard and differ only in buttonState; the panel
		// reports itself as source and EVENT_OPEN as the event. Events other than complete and
		// incomplete are not forwarded and return false.
		HashMap dataMap = new HashMap();
		dataMap.put("queues", new String());
		dataMap.put("panel", new Integer(2));
		if (event == MVEventListener.EVENT_COMPLETE) {
			// Complete enables Back and Finish with Next off; incomplete in the next branch leaves
			// only Back enabled.
			dataMap.put("buttonState", getButtonState(false, true, true));
			return super.eventOccurred(this, dataMap, MVEventListener.EVENT_OPEN);
		}
		if (event == MVEventListener.EVENT_INCOMPLETE) {
			dataMap.put("buttonState", getButtonState(false, true, false));
			return super.eventOccurred(this, dataMap, MVEventListener.EVENT_OPEN);
		}
		return false;
	}

	/**
	 * Initalize data for the panel.
	 */
	public void initialize() {
		boolean data_valid = true;

		SortedTableModel model = (SortedTableModel) _table.getModel();
		// Renderers are cleared before the null check, so a refresh that lacks the printer or
		// computer list leaves an empty table and sends no completeness event.
		model.removeAllRenderers();

		if ((_printers == null) || (_computers == null))
			return;

		for (int i = 0; i < _computers.size(); i++) {
			// The Java literal is two backslashes, so computer "srv1" becomes the key "\\srv1".
			// This key goes into the server column, and onSynchronize strips those two characters
			// again.
			String key = "\\\\" + (String) _computers.get(i);
			String[] portMonitors = null;
			String[] printerDrivers = null;
			// If either query throws, the error is shown and that server's rows are still built; a
			// failed driver query leaves printerDrivers null, so no driver can be matched below.
			try {
				ListElem mvpList = (ListElem) _conduit.callMethod("winPrintQueueMgmt", "getAllPortMonitors",
						new ListElem().add(key));
				portMonitors = new String[mvpList.getNumChildren()];
				for (int j = 0; j < mvpList.getNumChildren(); j++) {
					portMonitors[j] = ((StringElem) mvpList.getChild(j)).stringValue();
				}
				_portMonitorHash.put(key, portMonitors);
				mvpList = (ListElem) _conduit.callMethod("winPrintQueueMgmt", "getAllPrinterDrivers", new ListElem()
						.add(key));
				printerDrivers = new String[mvpList.getNumChildren()];
				for (int j = 0; j < mvpList.getNumChildren(); j++) {
					printerDrivers[j] = ((StringElem) mvpList.getChild(j)).stringValue();
				}
				_printerDriverHash.put(key, printerDrivers);
			} catch (ObjectStoreException except) {
				showQueueError(except.toString());
			} catch (MethodException except) {
				showQueueError(except.toString());
			}

			// Rows are added per computer per printer, so two computers and three printers give
			// six rows, or twelve in PSPCL mode.
			for (int z = 0; z < _printers.size(); z++) {
				String printer = (String) _printers.get(z);
				String prtName = "";
				String printerName = "";
				String ipAddress = "";
				String prtType = "";
				String portName = "";
				String pclDriver = "";
				String psDriver = "";
				String mvpDriver = "";
				String diskName = "";
				String publish = _labels.getString("No");
				// family stays 0 when the queries fail, which sends the printer down the first
				// branch below.
				int family = 0;

				// The three queries share one try, so a failure stops the later ones; for example
				// a failed familyId call leaves diskName empty.
				try {
					prtName = _conduit.callMethod(printer, "getName").stringValue();
					family = _conduit.callMethod(printer, "familyId").intValue();
					diskName = _conduit.callMethod(printer + ".configuration.summary", "modelName").stringValue();

					// Printers with a family id below 0xffff take their address from their
					// connected devices, and others take it from the printer itself.
					if (family < 0xffff) {

						ElementIterator iter = _conduit.getData(printer + ".connectedDevices").iterator();

						// Each connected device that reports an address overwrites ipAddress, so
						// the last such device wins, and only the first address of each device is
						// read.
						while (iter.hasNext()) {
							Element caElem = iter.next();
							String device = caElem.getChild("name").stringValue();

							try {
								ElementIterator iter2 = _conduit.callMethod(device, "getAddresses").iterator();
								if (iter2.hasNext()) {
									caElem = iter2.next();
									ipAddress = caElem.getChild("ipAddress").stringValue();
								}
							} catch (MethodException except) // Endpoint call may fail.
							{
								_log.debug("Method Exception >> " + except.getMethod() + ", " + except);
							}
						}
					} else
					{

						try {
							ElementIterator iter2 = _conduit.callMethod(printer, "getAddresses").iterator();
							if (iter2.hasNext()) {
								Element caElem = iter2.next();
								ipAddress = caElem.getChild("ipAddress").stringValue();
							}
						} catch (MethodException except) // Endpoint call may fail.
						{
							_log.debug("Method Exception >> " + except.getMethod() + ", " + except);
						}
					}
				} catch (MethodException except) {
					// Outer failures are only logged, and the row is built from whatever values
					// were gathered before the failure.
					_log.debug("Method Exception >> " + except.getMethod() + ", " + except);
				} catch (GetDataException except) {
					_log.debug("Get Data Exception >> " + except.getMessage());
				}

				if (family < 0xffff) {
					if (portMonitors != null)
						for (int i1 = 0; i1 < portMonitors.length; i1++) {
						}
					if (prtType.length() < 1)
						prtType = "Standard TCP/IP Port";
					if (portName.length() < 1)
						portName = "IP_" + ipAddress.replace('.', '_');
					// Drivers whose names begin with the model name are split by suffix: ending in
					// "PS" or "PS3" counts as PostScript, anything else as PCL, and a later match
					// replaces an earlier one. The first driver starting with "Dranotia" is the
					// fallback for either. An empty model name matches every driver.
					for (int x = 0; (printerDrivers != null) && (x < printerDrivers.length); x++) {
						if (mvpDriver.length() < 1 && printerDrivers[x].startsWith("Dranotia"))
							mvpDriver = printerDrivers[x];
						if (printerDrivers[x].startsWith(diskName)) {
							if (printerDrivers[x].endsWith("PS") || printerDrivers[x].endsWith("PS3"))
								psDriver = printerDrivers[x];
							else
								pclDriver = printerDrivers[x];
						}
					}
					// When no driver starts with the model name, both columns fall back to the
					// first prefix driver; if there is none either, they stay empty and the row
					// shows "--".
					if (psDriver.length() < 1)
						psDriver = mvpDriver;
					if (pclDriver.length() < 1)
						pclDriver = mvpDriver;
				} else {
					// For example model "Model 900" reduces to the token "Model". In each driver
					// starting with it, the first whitespace token beginning with "PS" or "PCL" is
					// taken, so driver "Model 900 PCL6" yields just "PCL6", and later matches
					// overwrite earlier ones.
					prtType = "Standard TCP/IP Port";
					portName = "IP_" + ipAddress.replace('.', '_');
					StringTokenizer st = new StringTokenizer(diskName);
					String tmp = "";
					if (st.hasMoreTokens())
						tmp = st.nextToken();
					String token = "";
					for (int x = 0; (printerDrivers != null) && (x < printerDrivers.length); x++) {
						if (printerDrivers[x].startsWith(tmp)) {
							st = new StringTokenizer(printerDrivers[x]);
							while (st.hasMoreTokens()) {
								token = st.nextToken();
								if (token.startsWith("PS")) {
									psDriver = token;
									break;
								} else if (token.startsWith("PCL")) {
									pclDriver = token;
									break;
								}
							}
						}
					}
					// These branches keep an empty driver empty, so RowRenderer shows "--" and
					// checkTableData later reports the row incomplete.
					if (psDriver.length() < 1)
						psDriver = "";
					if (pclDriver.length() < 1)
						pclDriver = "";
				}
				// The chosen driver name fills the driver, printer name and share name columns.
				// PSPCL adds a PostScript row and a PCL row for the same printer.
				if (_printObject.equals("PSPCL")) {
					model.addRenderer(new RowRenderer(key, prtName, prtType, portName, psDriver, psDriver, psDriver,
							publish));
					model.addRenderer(new RowRenderer(key, prtName, prtType, portName, pclDriver, pclDriver, pclDriver,
							publish));
				} else if (_printObject.equals("PS")) {
					model.addRenderer(new RowRenderer(key, prtName, prtType, portName, psDriver, psDriver, psDriver,
							publish));
				} else if (_printObject.equals("PCL")) {
					model.addRenderer(new RowRenderer(key, prtName, prtType, portName, pclDriver, pclDriver, pclDriver,
							publish));
				}

				// Any empty piece, including a driver that was not found, marks the whole table
				// incomplete.
				if (key.length() < 1 || prtName.length() < 1 || portName.length() < 1 || pclDriver.length() < 1
						|| psDriver.length() < 1 || diskName.length() < 1 || publish.length() < 1)
					data_valid = false;
			}
		}
		setCursor(Cursor.getDefaultCursor());
		// Completeness is reported once, after all servers and printers have been processed.
		eventOccurred(this, new String(), (data_valid) ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
	}

	/**
	 * Some portion of the document has changed. (From DocumentListener)
	 *
	 * @param event
	 *                           DocumentEvent
	 */
	public void insertUpdate(DocumentEvent event) {
		// Insertions and removals route through changedUpdate, so every text edit runs the same
		// checks.
		changedUpdate(event);
	}

	/**
	 * Event callback.
	 *
	 * @param data
	 *                           parameters from the event source
	 */
	public void refresh(Object data) {
		// data must be a HashMap. The presence of a "changed" key, whatever its value, reloads
		// everything from the "printers", "computers" and "printObject" entries; without it only
		// the existing rows are rechecked.
		HashMap queues = (HashMap) data;
		if (queues.containsKey("changed")) {
			_printers = (ArrayList) queues.get("printers");
			_computers = (ArrayList) queues.get("computers");
			_printObject = (String) queues.get("printObject");
			initialize();
		} else
			checkTableData();
		// Apply, Undo and Select all start disabled after either path.
		setButtonState(false);
	}

	/**
	 * Some portion of the document has changed. (From DocumentListener)
	 *
	 * @param event
	 *                           DocumentEvent
	 */
	public void removeUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	/**
	 * End the task.
	 *
	 * @param cred
	 *                           hashmap of server credentials.
	 */
	public void onSynchronize(final HashMap cred) {
		// Built as one values map per table row, in table row order.
		final ArrayList createPrinterList = new ArrayList();

		// The switch below relies on column order: the server column is read first, so the server
		// key is known when the driver column is checked.
		for (int y = 0; y < _table.getRowCount(); y++) {
			HashMap values = new HashMap();
			String server = new String();
			boolean match = false;
			for (int x = 0; x < _table.getColumnCount(); x++) {
				String tmp = (String) _table.getValueAt(y, x);
				switch (x) {
				case COLUMN_SERVER:
					server = tmp;
					// Stripping two characters turns "\\srv1" into "srv1". The credentials map is
					// keyed by the full column value, so cred must hold an entry with "userID" and
					// "password" for every server in the table.
					values.put("server", tmp.substring(2));
					HashMap serverDetails = (HashMap) cred.get(tmp);
					values.put("userID", serverDetails.get("userID"));
					values.put("password", new HiddenStringElem((String) serverDetails.get("password")));
					break;
				case COLUMN_PRINTER:
					values.put("ipAddress", tmp);
					break;
				case COLUMN_PORT_TYPE:
					String pType = tmp;
					// Three port type names map to the first monitor code and all others to
					// "StandardIP"; for example "Standard TCP/IP Port" becomes "StandardIP".
					if (pType.equals("Dranotia Network Port") || pType.equals("Network Port")
							|| pType.endsWith("Enhanced TCP/IP Port"))
						pType = "LexIP";
					else
						pType = "StandardIP";
					values.put("portMonitor", pType);
					break;
				case COLUMN_PORT_NAME:
					values.put("portName", tmp);
					break;
				case COLUMN_PRINTER_DRIVER:
					// Compared against the drivers already installed on this row's server.
					String[] drivers = (String[]) _printerDriverHash.get(server);
					for (int z = 0; drivers != null && z < drivers.length; z++)
						if (drivers[z].equals(tmp)) {
							match = true;
							break;
						}
					// Because this column is processed after the port type column, this overwrites
					// the monitor chosen there for any driver installed on the server.
					if (match) {
						values.put("printerDriver", tmp);
						//Always select the standard port for an existing driver.
						values.put("portMonitor", "StandardIP");
					} else {
						// match2 ends up equal to tmp or empty. When the driver is neither
						// installed nor in the store, the row is sent without any driver entry.
						String match2 = "";
						for (int z = 0; z < _MVPsDrivers.size(); z++) {
							if (tmp.equals(_MVPsDrivers.get(z)))
								match2 = (String) _MVPsDrivers.get(z);
						}
						// A store entry starting with "Dranotia" is sent as printerModel and
						// stream, plus netType when its details give one, instead of a
						// printerDriver name. Any other match is sent by name with the standard
						// port.
						if (match2 != null && match2.length() > 0 && match2.startsWith("Dranotia")) {
							//split the entry into the printer model and the stream.
							String[] parts = match2.split("-->", 2);
							// For example "M1-->PCL XL" splits into printerModel "M1" and stream
							// "PCL XL"; the limit of 2 keeps any later "-->" inside the stream.
							// The model must have an entry in _driverDetailsHash, which the
							// dialogs fill.
							int index = 0;
							while (index < parts.length) {
								switch (index) {
								case 0:
									String printerModel = parts[index];
									HashMap detailMap = (HashMap) _driverDetailsHash.get(printerModel);
									String netPortType = (String) detailMap.get("netPortType");
									if (netPortType != null)
										values.put("netType", netPortType);
									values.put("printerModel", printerModel);
									break;
								case 1:
									values.put("stream", parts[index]);
									break;
								default:
									break;
								}
								index++;
							}
							// Leaves the switch, so rows using a store model keep the port monitor
							// derived from their port type column.
							break;
						} else if (match2 != null && match2.length() > 0) {
							values.put("printerDriver", tmp);
							//Always select the standard port for an existing driver.
							values.put("portMonitor", "StandardIP");
						}
					}
					break;
				case COLUMN_PRINTER_NAME:
					values.put("printerName", tmp);
					break;
				case COLUMN_SHARE_NAME:
					values.put("shareName", tmp);
					break;
				case COLUMN_PUBLISH:
					// The localized Yes label is sent as "1", and any other text as "0".
					if (tmp.equals(_labels.getString("Yes"))) {
						values.put("published", "1");
					} else {
						values.put("published", "0");
					}
					break;
				}
			}
			// Every row carries an empty "port" entry alongside the named values.
			values.put("port", "");
			createPrinterList.add(values);
		}
		for (int i1 = 0; i1 < createPrinterList.size(); i1++) {
			HashMap values = (HashMap) createPrinterList.get(i1);
			Set s = values.keySet();
			Iterator iterator = s.iterator();
			String key = null;
			Object prop = null;
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				prop = values.get(key);
				String value = (prop instanceof HiddenStringElem) ? ((HiddenStringElem) prop).toString() : (String) prop;
			}
		}

		// With no rows nothing is posted and no message is shown.
		if (createPrinterList.size() > 0) {
			// The createPrinters call is handed to _conduit.post, and errors come back through
			// showQueueError. The information box below follows the hand-off and does not depend
			// on the call's result in this method.
			_conduit.post(new Runnable() {
				public void run() {
					try {
						// The whole list of row maps is sent as a single argument.
						_conduit.callMethod("winPrintQueueMgmt", "createPrinters", new ListElem().add(createPrinterList));
					} catch (ObjectStoreException except) {
						showQueueError(except.toString());
					} catch (MethodException except) {
						showQueueError(except.toString());
					}
				}
			});
			JOptionPane.showMessageDialog(this, _labels.getString("PrintObjectsWillBeCreated"), _labels
					.getString("CreatePrintObjects"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Called whenever the value of the selection changes.
	 *
	 * @param e
	 *                           the event that characterizes the change.
	 */
	public void valueChanged(ListSelectionEvent e) {
		//Ignore extra messages.
		if (e.getValueIsAdjusting())
			return;

		// The table allows multiple selection.
		_selectedRows = _table.getSelectedRows();

		// Everything is disabled first; only a single selection re-enables the detail fields,
		// while any non-empty selection enables Remove.
		enableComponents(false);

		if (_selectedRows.length > 0) {
			if (_selectedRows.length == 1) {
				// Loading comes before enableComponents because that method reads the loaded
				// printer name to decide on Select. The setText calls also fire the document
				// listeners added in buildComponents.
				getTableData();
				enableComponents(true);
			}
			_removeButton.setEnabled(true);
		}
	}

	/**
	 * Build the screen.
	 */
	protected void buildGUI() {

		// Screens no larger than 1024 by 768, or a headless query, get two equal scrollable
		// halves. Larger screens get a GridBag layout with the table weighted 5 to the details' 2
		// vertically.
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		try {
			Dimension scrnDim = toolkit.getScreenSize();

			if (scrnDim.width <= 1024 && scrnDim.height <= 768) {
				setLayout(new GridLayout(2, 1, 0, 10));
				setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

				InnerScrollPane tablePane = new InnerScrollPane(buildTable(), true);
				InnerScrollPane detailPane = new InnerScrollPane(buildComponents(), true);
				add(tablePane);
				add(detailPane);
			} else {
				setLayout(new GridBagLayout());
				setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

				GridBagConstraints constraints = new GridBagConstraints();

				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.gridwidth = 2;
				constraints.weightx = 2.0;
				constraints.gridheight = 4;
				constraints.weighty = 5.0;
				constraints.insets = new Insets(5, 0, 5, 0);
				constraints.fill = GridBagConstraints.BOTH;

				add(buildTable(), constraints);

				// The table spans rows 0 to 3, so moving from 0 to 5 leaves row 4 empty between
				// the two parts.
				constraints.gridy += 5;
				constraints.gridheight = 2;
				constraints.gridwidth = 2;
				constraints.weightx = 1.0;
				constraints.weighty = 2.0;
				constraints.fill = GridBagConstraints.NONE;

				add(buildComponents(), constraints);
			}
		} catch (HeadlessException ex) {
			_log.debug(" Exception caused while querying the screen size, " + ex.getMessage());
			// Assuming that the screen size is less than 1024 x 768 if an Exception occurs
			setLayout(new GridLayout(2, 1, 0, 10));
			setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

			InnerScrollPane tablePane = new InnerScrollPane(buildTable(), true);
			InnerScrollPane detailPane = new InnerScrollPane(buildComponents(), true);
			add(tablePane);
			add(detailPane);
		}
	}

	/**
	 * Builds the table.
	 *
	 * @return JComponent
	 */
	protected JComponent buildTable() {
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		MVPLabel tableLabel = new MVPLabel("PrintObjectsToCreate", _table);
		tableLabel.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 12));
		panel.add(tableLabel, BorderLayout.NORTH);

		_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_table.getSelectionModel().addListSelectionListener(this);

		// Passes hasFocus as false, so no focus border is drawn on the focused cell.
		DefaultTableCellRenderer rend = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		};

		//Make sure to follow the table column order as specified below if adding a new column.
		//Servers, Printer, Port Type, Port Name, Printer Driver, Printer Name, Share, Publish in Active Directory
		for (int x = 0; x < COLUMNS.length; x++) {
			// TableColumn(x) binds this view column to model index x, which ties the header order
			// to the COLUMN_ constants.
			TableColumn column = new TableColumn(x);
			column.setHeaderValue(COLUMNS[x]);
			column.setCellRenderer(rend);
			_table.addColumn(column);
		}

		InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
		scrollPane.getViewport().setBackground(Color.white); //use background color for the table
		panel.add(scrollPane, BorderLayout.CENTER);

		// The Remove button is created here, so buildTable must run before any selection event
		// reaches valueChanged.
		_removeButton = new MVPButton("Remove");
		_removeButton.setEnabled(false);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		_removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				onRemove();
			}
		});
		buttonPanel.add(_removeButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Builds components
	 *
	 * @return JComponent
	 */
	protected JComponent buildComponents() {
		JPanel wholePanel = new JPanel(new BorderLayout(0, 5));
		wholePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		wholePanel.setBorder(BorderFactory.createTitledBorder(_labels.getString("Details")));

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;

		JLabel servername = new MVPLabel("Server", false);
		panel.add(servername, constraints);

		constraints.gridx++;
		_serverName.setPreferredSize(new java.awt.Dimension(150, 25));
		_serverName.setMinimumSize(new java.awt.Dimension(150, 25));
		panel.add(_serverName, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new MVPLabel("Printer", false), constraints);

		constraints.gridx++;
		_printerName.setPreferredSize(new java.awt.Dimension(150, 25));
		_printerName.setMinimumSize(new java.awt.Dimension(150, 25));
		panel.add(_printerName, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new MVPLabel("PortType", _portType), constraints);

		constraints.gridx++;
		// Registers the panel as action listener, so the removeAllItems and addItem calls in
		// getTableData can also reach actionPerformed.
		_portType.setActionCommand("PortType");
		_portType.addActionListener(this);
		_portType.setPreferredSize(new java.awt.Dimension(150, 25));
		_portType.setMinimumSize(new java.awt.Dimension(150, 25));
		panel.add(_portType, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new MVPLabel("PortName", _portName), constraints);

		constraints.gridx++;
		_portName.getDocument().addDocumentListener(this);
		_portName.setPreferredSize(new java.awt.Dimension(150, 25));
		_portName.setMinimumSize(new java.awt.Dimension(150, 25));
		panel.add(_portName, constraints);

		constraints.gridx++;
		MVPHelpButton helpButton = new MVPHelpButton(_portName, "WQMPortName");
		constraints.weightx = .1;
		constraints.fill = GridBagConstraints.NONE;
		panel.add(helpButton, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		MVPLabel driverLabel = new MVPLabel("PrinterDriver", _printerDriver);
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(driverLabel, constraints);

		constraints.gridx++;

		// The driver field is read-only but still listened to, so text set by getTableData or
		// SelectDialog.onOk runs the same checks as typing.
		_printerDriver.getDocument().addDocumentListener(this);
		_printerDriver.setPreferredSize(new java.awt.Dimension(225, 25));
		_printerDriver.setMinimumSize(new java.awt.Dimension(225, 25));
		_printerDriver.setBackground(Color.white);
		// Disable editing
		_printerDriver.setEditable(false);
		panel.add(_printerDriver, constraints);

		constraints.gridx++;
		MVPHelpButton driverHelpButton = new MVPHelpButton(_printerDriver, "WQMPrinterDriver");
		//    	 Provide the weight to the Help Button, just next to the driverTextField.
		constraints.weightx = .1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(driverHelpButton, constraints);

		constraints.gridx++;
		_addButton = new MVPButton("Select");
		_addButton.setEnabled(false);
		try {
			// setDisplayedMnemonicIndex throws IllegalArgumentException for an index outside the
			// button text, hence the catch.
			_addButton.setMnemonic('D');
			_addButton.setDisplayedMnemonicIndex(1);
		} catch (IllegalArgumentException E) {
			E.printStackTrace();
		}
		_addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				onInstall();
			}
		});
		constraints.weightx = .5;
		constraints.fill = GridBagConstraints.NONE;
		panel.add(_addButton, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		MVPLabel pName = new MVPLabel("PrinterName", _familyName);
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(pName, constraints);

		constraints.gridx++;
		_familyName.getDocument().addDocumentListener(this);
		_familyName.setPreferredSize(new java.awt.Dimension(150, 25));
		_familyName.setMinimumSize(new java.awt.Dimension(150, 25));
		panel.add(_familyName, constraints);

		constraints.gridx++;
		MVPHelpButton printerNameHelpButton = new MVPHelpButton(_familyName, "WQMPrinterName");
		constraints.weightx = .1;
		constraints.fill = GridBagConstraints.NONE;
		panel.add(printerNameHelpButton, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		MVPLabel shareNameLabel = new MVPLabel("ShareName", _shareName);
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(shareNameLabel, constraints);

		constraints.gridx++;
		_shareName.getDocument().addDocumentListener(this);
		_shareName.setPreferredSize(new java.awt.Dimension(150, 25));
		_shareName.setMinimumSize(new java.awt.Dimension(150, 25));
		panel.add(_shareName, constraints);

		constraints.gridx++;

		MVPHelpButton shareNameHelpButton = new MVPHelpButton(_shareName, "WQMPrinterShareName");
		constraints.weightx = .1;
		panel.add(shareNameHelpButton, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1.0;
		// Toggling the check box goes through actionPerformed like the combo.
		_publishCheckBox.addActionListener(this);
		panel.add(_publishCheckBox, constraints);
		wholePanel.add(panel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		_applyButton = new MVPButton("Apply");
		_applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				onApply();
			}
		});

		_undoButton = new MVPButton("Undo");
		_undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				onUndo();
			}
		});

		buttonPanel.add(_applyButton);
		buttonPanel.add(_undoButton);
		// Must come after Apply and Undo are created here and Select above, since setButtonState
		// touches all three.
		setButtonState(false);
		wholePanel.add(buttonPanel, BorderLayout.SOUTH);

		return wholePanel;
	}

	/**
	 * Enable components.
	 *
	 * @param enable
	 *                           boolean
	 */
	private void enableComponents(boolean enable) {
		// The read-only labels are disabled too, so they look greyed out while no single row is
		// selected.
		_serverName.setEnabled(enable);
		_printerName.setEnabled(enable);
		_portType.setEnabled(enable);
		_portName.setEnabled(enable);
		_printerDriver.setEnabled(enable);
		_familyName.setEnabled(enable);
		_shareName.setEnabled(enable);
		_publishCheckBox.setEnabled(enable);
		// With a blank or "--" printer name, Select follows enable. Otherwise it is enabled only
		// for a name starting with "Dranotia".
		String tmp = _familyName.getText().trim();
		if (tmp.length() == 0 || tmp.equals("--"))
			_addButton.setEnabled(enable);
		else
			_addButton.setEnabled(tmp.startsWith("Dranotia") && enable);
	}

	/**
	 * Verify table data elements are valid.
	 */
	private void checkTableData() {
		// A cell counts as missing when it is blank or the "--" placeholder from RowRenderer, so
		// one row without a driver makes the table incomplete. An empty table passes.
		boolean data_valid = true;
		for (int y = 0; y < _table.getRowCount(); y++) {
			for (int x = 0; x < _table.getColumnCount(); x++) {
				String tmp = ((String) _table.getValueAt(y, x)).trim();
				if (tmp.equals("--") || tmp.length() < 1) {
					data_valid = false;
				}
			}
		}
		eventOccurred(this, new String(), (data_valid) ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
	}

	/**
	 * Get the selectd table data.
	 */
	private void getTableData() {
		// Always loads the first selected row; valueChanged calls it only for a single selection.
		for (int x = 0; x < _table.getColumnCount(); x++) {
			String tmp = (String) _table.getValueAt(_selectedRows[0], x);
			switch (x) {
			case COLUMN_SERVER:
				_serverName.setText(tmp);
				break;
			case COLUMN_PRINTER:
				_printerName.setText(tmp);
				break;
			case COLUMN_PORT_TYPE:
				// Depends on the server label having been set by the previous case. With no
				// monitors cached for the server the combo stays empty, and checkAllDetails then
				// keeps Apply disabled.
				String[] monitors = (String[]) _portMonitorHash.get(_serverName.getText());
				_portType.removeAllItems();
				if (monitors != null) {
					for (int x1 = 0; x1 < monitors.length; x1++)
						_portType.addItem(monitors[x1]);
					_portType.setSelectedItem(tmp);
				}
				break;
			case COLUMN_PORT_NAME:
				_portName.setText(tmp);
				break;
			case COLUMN_PRINTER_DRIVER:
				String mvpServer = null;
				// The bare name is kept for onApply, while the field shows it inside the localized
				// onServer message together with the server name.
				_selectedPrinterDriver = tmp;
				mvpServer = MessageFormat.format(
						_labels.getString("onServer"),
						new Object[] { _selectedPrinterDriver, _serverName.getText() });
				_log.debug("Method: getTableData --> The printer driver name is  " + mvpServer);
				_printerDriver.setText(mvpServer);
				break;
			case COLUMN_PRINTER_NAME:
				_familyName.setText(tmp);
				break;
			case COLUMN_SHARE_NAME:
				_shareName.setText(tmp);
				break;
			case COLUMN_PUBLISH:
				// Compared without case against the localized Yes label.
				_publishCheckBox.setSelected(tmp.equalsIgnoreCase(_labels.getString("Yes")));
				break;
			}
		}
	}

	/**
	 * Returns the button state map.
	 *
	 * @param next
	 *                           state of next button
	 * @param back
	 *                           state of back button
	 * @param finish
	 *                           state of finish button
	 * @return HashMap of the button state
	 */
	private HashMap getButtonState(boolean next, boolean back, boolean finish) {
		// The three flags are autoboxed to Boolean values under the keys the wizard reads.
		HashMap map = new HashMap();
		map.put("Next", next);
		map.put("Back", back);
		map.put("Finish", finish);
		return map;
	}

	/**
	 * Apply form data into the table.
	 */
	private void onApply() {
		SortedTableModel model = (SortedTableModel) _table.getModel();
		// The edited row is removed and a new renderer added, rather than changed in place. The
		// driver comes from _selectedPrinterDriver and not from the formatted driver field.
		model.removeRenderer(model.getRenderer(_selectedRows[0]));
		_log.debug("Method: onApply --> The printer driver name is  " + _selectedPrinterDriver);
		model.addRenderer(new RowRenderer(_serverName.getText(), _printerName.getText(),
				_portType.getSelectedItem().toString(), _portName.getText(), _selectedPrinterDriver, _familyName
						.getText(), _shareName.getText(), _labels.getString((_publishCheckBox.isSelected()) ? "Yes"
						: "No")));

		// After applying, the buttons are turned off and the whole table is rechecked for
		// completeness.
		setButtonState(false);
		checkTableData();
		_removeButton.setEnabled(false);
	}

	/**
	 * Displays the Select Dialog Box.
	 */
	private void onInstall() {
		new SelectDialog();
		SelectDialog selectDialog = new SelectDialog();
		selectDialog.setModal(true); // Don't allow other active
		// screens while dialog is open
		selectDialog.show();
	}

	/**
	 * Reverse the form data back to the table.
	 */
	private void onUndo() {
		// Reloads the fields from the still-selected row, which throws away unapplied edits.
		getTableData();
		setButtonState(false);
		checkTableData();
	}

	/**
	 * Removes the current selected items.
	 */
	private void onRemove() {
		if (_selectedRows.length > 0) {
			if (JOptionPane.showConfirmDialog(this, _labels.getString("VerifyDeleteItems"), _labels
					.getString("Remove"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Copied because removing rows and clearing the selection fire valueChanged, which
				// replaces _selectedRows.
				int[] rows = _selectedRows.clone();
				// Removing from the highest index down keeps the remaining indexes valid; for
				// selection {1, 3}, row 3 goes first and then row 1.
				for (int x = rows.length - 1; x >= 0; x--) {
					SortedTableModel model = (SortedTableModel) _table.getModel();
					model.removeRenderer(model.getRenderer(rows[x]));
				}
				_table.revalidate();
				_table.clearSelection();
				checkTableData();

				//Reset form data.
				_portType.removeActionListener(this);
				_printerDriver.removeActionListener(this);
				clearComponentValues();
				_portType.addActionListener(this);
				_printerDriver.addActionListener(this);

				setButtonState(false);
				_removeButton.setEnabled(false);
				// checkTableData reports an empty table as complete, so this explicitly marks it
				// incomplete once the last row is gone.
				if (_table.getRowCount() <= 0)
					eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
			}
		}
	}

	/**
	 * Sets the button state for apply and undo.
	 *
	 * @param set
	 *                           boolean
	 */
	private void setButtonState(boolean set) {
		// Select is switched together with Apply and Undo.
		_applyButton.setEnabled(set);
		_undoButton.setEnabled(set);
		_addButton.setEnabled(set);
	}

	/**
	 * Checks to be sure all of the details are populated.
	 */
	private void checkAllDetails() {
		boolean enable = true;
		// Apply needs all four text fields non-blank and at least one port type in the combo.
		if ((_portName.getText().trim().length() < 1) || (_familyName.getText().trim().length() < 1)
				|| (_shareName.getText().trim().length() < 1) || (_printerDriver.getText().trim().length() < 1)
				|| (_portType.getModel().getSize() <= 0))
			enable = false;
		_applyButton.setEnabled(enable);
		// A pending, applicable edit reports the page as incomplete, which turns Finish off until
		// the edit is applied or undone.
		if (enable)
			eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
	}

	/**
	 * Reset the values of the components.
	 */
	private void clearComponentValues() {
		_serverName.setText("");
		_printerName.setText("");
		_portType.removeAllItems();
		_portName.setText("");
		_printerDriver.setText("");
		_familyName.setText("");
		_shareName.setText("");
	}

	/**
	 * Logs an error and shows it to the user.
	 */
	private void showQueueError(final String message) {
		// The error is logged at once, while the dialog is queued with invokeLater so it is shown
		// on the event thread whichever thread reports the error.
		_log.error(message);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(PrinterQueuePanel.this, message, VisualProxy._labels.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Represents the row information.
	 */
	class RowRenderer implements SortedTableRenderer {
		/**
		 * Each column starts as "--", the placeholder that checkTableData treats as missing; the
		 * constructor replaces it only with non-empty values.
		 */
		String _server = "--";

		String _printer = "--";

		String _prtType = "--";

		String _prtName = "--";

		String _prtDriver = "--";

		String _printerName = "--";

		String _shareName = "--";

		String _publish = "--";

		/**
		 * Create the row renderer.
		 *
		 * @param server_name
		 *                           the mvp server name
		 * @param printer_name
		 *                           the printer name
		 * @param port_type
		 *                           the port type
		 * @param port_name
		 *                           the port name
		 * @param printer_driver
		 *                           the printer driver
		 * @param family
		 *                           the family name
		 * @param share
		 *                           the share name
		 * @param publish
		 *                           true if selected to publish else false
		 */
		protected RowRenderer(String server_name, String printer_name, String port_type, String port_name,
				String printer_driver, String family, String share, String publish) {
			if (server_name.length() > 0)
				_server = server_name;
			if (printer_name.length() > 0)
				_printer = printer_name;
			if (port_type.length() > 0)
				_prtType = port_type;
			if (port_name.length() > 0)
				_prtName = port_name;
			if (printer_driver.length() > 0)
				_prtDriver = printer_driver;
			if (family.length() > 0)
				_printerName = family;
			if (share.length() > 0)
				_shareName = share;
			if (_publish.length() > 0)
				_publish = publish;
		}

		/**
		 * Ignored; rows are read-only.
		 */
		public void setValue(int row, Object value) {
		}

		/**
		 * Every column reports JLabel as its class.
		 */
		public Class getColumnClass(int columnIndex) {
			return JLabel.class;
		}

		/**
		 * Returns the object to be displayed.
		 */
		public Object getValue(int index) {
			// Indexes follow the COLUMN_ constants; any other index yields an empty string.
			switch (index) {
			case COLUMN_SERVER:
				return _server;
			case COLUMN_PRINTER:
				return _printer;
			case COLUMN_PORT_TYPE:
				return _prtType;
			case COLUMN_PORT_NAME:
				return _prtName;
			case COLUMN_PRINTER_DRIVER:
				return _prtDriver;
			case COLUMN_PRINTER_NAME:
				return _printerName;
			case COLUMN_SHARE_NAME:
				return _shareName;
			case COLUMN_PUBLISH:
				return _publish;
			}
			return "";
		}

		/**
		 * Returns true if the specified column can be edited.
		 *
		 * @param index
		 *                           the column index
		 * @return boolean true if editable, else false
		 */
		public boolean isEditable(int index) {
			// Edits happen only through the detail fields and onApply.
			return false;
		}
	}

	/**
	 * Dialog for selecting the printer driver.
	 */
	class SelectDialog extends MVPDialog {
		private MVPButton _okButton = null;

		private MVPButton _cancelButton = null;

		/**
		 * These Add and Remove buttons belong to the dialog and hide the panel's fields of the
		 * same names inside this class.
		 */
		private MVPButton _addButton = null;

		private MVPButton _removeButton = null;

		private JLabel _driversLabel = null;

		private JScrollPane scrollingList = null;

		/**
		 * The one list that onServer and onMVPServer both clear, refill and return, so _serverList
		 * always refers to this same list.
		 */
		private MVPList _list = null;

		private JPanel panel = null;

		private JPanel sideButtonPanel = null;

		private JPanel testPanel = null;

		private JPanel buttonPanel = null;

		private JPanel topPanel = null;

		private JPanel pane = null;

		private MVPList _serverList = new MVPList();

		/**
		 * Last settled selection of the list, read by onRemove.
		 */
		private Object[] _selectedObjects = null;

		private InnerScrollPane innerPane = null;

		/**
		 * Selected when the list shows driver-store entries instead of the server's drivers.
		 */
		private MVPRadioButton _mvpServer;

		/**
		 * Creates the file dialog.
		 */
		SelectDialog() {
			SortedListModel model = new SortedListModel();
			_list = new MVPList(model);

			_list.setCellRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object object, int arg2, boolean arg3,
						boolean arg4) {
					JLabel comp = (JLabel) super.getListCellRendererComponent(list, object, arg2, arg3, arg4);
					return comp;
				}
			});

			_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent evt) {

					if (evt.getValueIsAdjusting())
						return;

					// OK needs any selection, and Remove is enabled only while store entries are
					// shown.
					_selectedObjects = _list.getSelectedValues();

					if ((_selectedObjects != null) && (_selectedObjects.length > 0)) {
						_okButton.setEnabled(true);
						if (_mvpServer.isSelected()) {
							_removeButton.setEnabled(true);
						} else {
							_removeButton.setEnabled(false);
						}
					} else {
						_okButton.setEnabled(false);
						_removeButton.setEnabled(false);
					}
				}
			});

			// Runs after the listener is attached; it fills the list through onServer, so the
			// server radio starts selected with the server's drivers shown.
			buildScreen();
		}

		/**
		 * Get the title.
		 *
		 * @return String
		 */
		public String getTitle() {
			return VisualProxy._labels.getString("SelectDrivers");
		}

		/**
		 * Build the screen.
		 */

		private void buildScreen() {
			pane = (JPanel) getContentPane();
			pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pane.setLayout(new BorderLayout());

			MVPRadioButtonGroup mvpGroup = new MVPRadioButtonGroup();

			// The label is built from the server shown in the detail panel.
			String labelName = VisualProxy._labels.getString("Server") + " (\\"
					+ _serverName.getText() + ")";
			final MVPRadioButton _radioButton = new MVPRadioButton("");
			// Render the button label using the super set method
			_radioButton.superSetText(labelName);
			_radioButton.setSelected(true);
			_radioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Switching back to the server's drivers disables Add, since drivers can only
					// be added to the store.
					_serverList = onServer();
					_addButton.setEnabled(false);
					_removeButton.setEnabled(false);
					_okButton.setEnabled(false);
				}
			});
			mvpGroup.add(_radioButton);

			_mvpServer = new MVPRadioButton("MVPServer");
			_mvpServer.setSelected(false);
			_mvpServer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Store mode reloads the list from the driver store and enables Add.
					_serverList = onMVPServer();
					_addButton.setEnabled(true);
					_removeButton.setEnabled(false);
					_okButton.setEnabled(false);
				}
			});
			mvpGroup.add(_mvpServer);

			topPanel = new JPanel();
			topPanel.setLayout(new GridBagLayout());
			topPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(5, 5, 0, 0);
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.fill = GridBagConstraints.NONE;

			constraints.gridy = 0;
			constraints.gridx = 0;
			constraints.gridheight = 1;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;

			topPanel.add(_radioButton, constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			topPanel.add(_mvpServer, constraints);

			_addButton = new MVPButton("Add");
			_addButton.setEnabled(false);
			_addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onAdd();
				}
			});

			_removeButton = new MVPButton("Remove");
			_removeButton.setEnabled(false);
			_removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onRemove(_serverList);
				}
			});

			sideButtonPanel = new JPanel();
			sideButtonPanel.setLayout(new GridBagLayout());
			sideButtonPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

			GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.insets = new Insets(5, 5, 0, 0);
			constraints2.anchor = GridBagConstraints.NORTHWEST;
			constraints2.fill = GridBagConstraints.NONE;

			constraints2.gridy = 0;
			constraints2.gridx = 0;
			constraints2.gridheight = 1;
			constraints2.weightx = 1.0;
			constraints2.weighty = 0.0;
			sideButtonPanel.add(_addButton, constraints2);
			constraints2.gridx = 0;
			constraints2.gridy++;
			sideButtonPanel.add(_removeButton, constraints2);

			buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

			_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
			_okButton.setEnabled(false);

			_okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Passes the selected list value; OK is only enabled while something is
					// selected.
					onOk(_serverList.getSelectedValue());
				}
			});

			_cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
			_cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onCancel();
				}
			});

			buttonPanel.add(_okButton);
			buttonPanel.add(_cancelButton);

			panel = new JPanel(new BorderLayout());
			_driversLabel = new JLabel(VisualProxy._labels.getString("SelectADriver"));
			panel.add(_driversLabel, BorderLayout.NORTH);
			// The first fill shows the server's drivers because the server radio starts selected.
			_serverList = onServer();
			innerPane = new InnerScrollPane(_serverList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true);
			panel.add(innerPane);

			pane.add(topPanel, BorderLayout.NORTH);
			pane.add(panel, BorderLayout.CENTER);
			pane.add(buttonPanel, BorderLayout.SOUTH);
			pane.add(sideButtonPanel, BorderLayout.EAST);
			pack();
		}

		/**
		 * Fill the list with the drivers found on the selected server.
		 *
		 * @return MVPList the driver list
		 */
		public MVPList onServer() {
			((SortedListModel) _list.getModel()).clearSelection();
			((SortedListModel) _list.getModel()).removeAllItems();

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			boolean data_valid = true;
			// Reads the table's current selection, so a row must be selected when the dialog
			// opens; the server key comes from its server column.
			int[] _selectedRows = _table.getSelectedRows();
			String key = (String) _table.getValueAt(_selectedRows[0], COLUMN_SERVER);
			String[] portMonitors = (String[]) _portMonitorHash.get(key);
			String[] printerDrivers = (String[]) _printerDriverHash.get(key);
			// Derives each printer's PostScript and PCL driver the same way initialize does. Here
			// failures are ignored silently, and the results only feed the list.
			for (int z = 0; z < _printers.size(); z++) {
				String printer = (String) _printers.get(z);
				String prtName = "";
				String printerName = "";
				String ipAddress = "";
				String prtType = "";
				String portName = "";
				String pclDriver = "";
				String psDriver = "";
				String mvpDriver = "";
				String diskName = "";
				String publish = VisualProxy._labels.getString("No");
				int family = 0;

				try {
					prtName = _conduit.callMethod(printer, "getName").stringValue();
					family = _conduit.callMethod(printer, "familyId").intValue();
					diskName = _conduit.callMethod(printer + ".configuration.summary", "modelName").stringValue();

					if (family < 0xffff) {

						ElementIterator iter = _conduit.getData(printer + ".connectedDevices").iterator();

						while (iter.hasNext()) {
							Element caElem = iter.next();
							String device = caElem.getChild("name").stringValue();

							try {
								ElementIterator iter2 = _conduit.callMethod(device, "getAddresses").iterator();
								if (iter2.hasNext()) {
									caElem = iter2.next();
									ipAddress = caElem.getChild("ipAddress").stringValue();
								}
							} catch (MethodException except) // Endpoint call may fail.
							{
								_log.debug("Method Exception >> " + except.getMethod() + ", " + except);
							}
						}
					} else
					{
						try {
							ElementIterator iter2 = _conduit.callMethod(printer, "getAddresses").iterator();
							if (iter2.hasNext()) {
								Element caElem = iter2.next();
								ipAddress = caElem.getChild("ipAddress").stringValue();
							}
						} catch (MethodException except) // Endpoint call may fail.
						{
							_log.debug("Method Exception >> " + except.getMethod() + ", " + except);
						}
					}
				} catch (MethodException except) {
				} catch (GetDataException except) {
				}

				if (family < 0xffff) {
					if (portMonitors != null)
						for (int i1 = 0; i1 < portMonitors.length; i1++) {
						}
					if (prtType.length() < 1)
						prtType = "Standard TCP/IP Port";
					if (portName.length() < 1)
						portName = "IP_" + ipAddress.replace('.', '_');
					for (int x = 0; (printerDrivers != null) && (x < printerDrivers.length); x++) {
						if (mvpDriver.length() < 1 && printerDrivers[x].startsWith("Dranotia"))
							mvpDriver = printerDrivers[x];
						if (printerDrivers[x].startsWith(diskName)) {
							if (printerDrivers[x].endsWith("PS") || printerDrivers[x].endsWith("PS3"))
								psDriver = printerDrivers[x];
							else
								pclDriver = printerDrivers[x];
						}
					}
					if (psDriver.length() < 1)
						psDriver = mvpDriver;
					if (pclDriver.length() < 1)
						pclDriver = mvpDriver;
				} else {
					prtType = "Standard TCP/IP Port";
					portName = "IP_" + ipAddress.replace('.', '_');
					StringTokenizer st = new StringTokenizer(diskName);
					String tmp = "";
					if (st.hasMoreTokens())
						tmp = st.nextToken();
					String token = "";
					for (int x = 0; (printerDrivers != null) && (x < printerDrivers.length); x++) {
						if (printerDrivers[x].startsWith(tmp)) {
							st = new StringTokenizer(printerDrivers[x]);
							while (st.hasMoreTokens()) {
								token = st.nextToken();
								if (token.startsWith("PS")) {
									psDriver = token;
									break;
								} else if (token.startsWith("PCL")) {
									pclDriver = token;
									break;
								}
							}
						}
					}
					if (psDriver.length() < 1)
						psDriver = "";
					if (pclDriver.length() < 1)
						pclDriver = "";
				}
				// Names already in the list are skipped, so printers sharing a driver add it once.
				if (_printObject.equals("PSPCL")) {
					if (((SortedListModel) _list.getModel()).getIndexOf(psDriver) == -1) {
						((SortedListModel) _list.getModel()).addItem(psDriver);
						_list.revalidate();
						_list.repaint();
					}
					if (((SortedListModel) _list.getModel()).getIndexOf(pclDriver) == -1) {
						((SortedListModel) _list.getModel()).addItem(pclDriver);
						_list.revalidate();
						_list.repaint();
					}
				} else if (_printObject.equals("PS")) {
					if (((SortedListModel) _list.getModel()).getIndexOf(psDriver) == -1) {
						((SortedListModel) _list.getModel()).addItem(psDriver);
						_list.revalidate();
						_list.repaint();
					}
				} else if (_printObject.equals("PCL")) {
					if (((SortedListModel) _list.getModel()).getIndexOf(pclDriver) == -1) {
						((SortedListModel) _list.getModel()).addItem(pclDriver);
						_list.revalidate();
						_list.repaint();
					}
				}
				if (key.length() < 1 || prtName.length() < 1 || portName.length() < 1 || pclDriver.length() < 1
						|| psDriver.length() < 1 || diskName.length() < 1 || publish.length() < 1)
					data_valid = false;
			}
			setCursor(Cursor.getDefaultCursor());
			// Returns the shared list so the caller can keep it as _serverList.
			return _list;
		}

		MVPList onMVPServer() {
			((SortedListModel) _list.getModel()).clearSelection();
			((SortedListModel) _list.getModel()).removeAllItems();
			// Cleared so the vector mirrors the freshly loaded store entries. _driverDetailsHash
			// is not cleared, and the first info map seen per driver name is kept.
			_MVPsDrivers.removeAllElements();

			ListElem mvpList = null;
			ArrayList mvpDrivers = null;

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			try {
				// The store path is fetched first and passed to getAllInstallableDrivers. Each
				// child's objectValue must be a HashMap holding "driverName" and "stream".
				Element pathMvpStoredDrivers = _conduit.callMethod("winPrintQueueMgmt", "getPathMvpStoredDrivers",
						ListElem.EMPTY_LIST);
				mvpList = (ListElem) _conduit.callMethod("winPrintQueueMgmt", "getAllInstallableDrivers",
						new ListElem().add(pathMvpStoredDrivers));

				mvpDrivers = new ArrayList(mvpList.getNumChildren());
				for (int x = 0; x < mvpList.getNumChildren(); x++) {
					mvpDrivers.add((HashMap) mvpList.getChild(x).objectValue());
				}
				if (mvpDrivers != null) {
					for (int i = 0; i < mvpDrivers.size(); i++) {
						HashMap info = (HashMap) mvpDrivers.get(i);
						String name = (String) info.get("driverName");
						String stream = (String) info.get("stream");
						// stream holds newline-separated stream names; driverName "M1" with stream
						// "PCL\nPS" gives the entries "M1-->PCL" and "M1-->PS", the form
						// onSynchronize splits.
						StringTokenizer tokenizer = new StringTokenizer(stream, "\n");
						if (!_driverDetailsHash.containsKey(name))
							_driverDetailsHash.put(name, info);
						int index = 0;
						while (tokenizer.hasMoreTokens()) {
							stream = tokenizer.nextToken();
							// Each entry is added to both the list and _MVPsDrivers only once,
							// checked through the list model.
							if (((SortedListModel) _list.getModel()).getIndexOf(name + "-->" + stream) == -1) {
								_MVPsDrivers.add(name + "-->" + stream);
								((SortedListModel) _list.getModel()).addItem(name + "-->" + stream);
								_list.revalidate();
								_list.repaint();
							}
							index++;
						}
					}
				}
			} catch (ObjectStoreException except) {
				PrinterQueuePanel.this.showQueueError(except.toString());
			} catch (MethodException except) {
				PrinterQueuePanel.this.showQueueError(except.toString());
			}
			setCursor(Cursor.getDefaultCursor());
			return _list;
		}

		/**
		 * Packs the screen.
		 */
		public void pack() {
			// The fixed 400 by 400 size is clipped to the screen. The dialog is then centred on
			// the screen, which replaces the position from setLocationRelativeTo; on a 1280 by
			// 1024 screen it lands at (440, 312).
			super.pack();
			Dimension mSize = new Dimension(400, 400);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(mSize.width > screenSize.width ? screenSize.width : mSize.width,
					mSize.height > screenSize.height ? screenSize.height : mSize.height);
			setLocationRelativeTo(PrinterQueuePanel.this);
			setLocation((screenSize.width - mSize.width) / 2, (screenSize.height - mSize.height) / 2);
			setResizable(true);
		}

		public void onDialogClose() {
		}

		/**
		 * Add a new selection.
		 */
		private void onAdd() {
			// The chooser reopens until the user cancels, a directory with installable drivers is
			// found and DriverDialog is shown, or the canonical path cannot be resolved.
			JFileChooser _fileChooser = new JFileChooser();
			_fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			_fileChooser.setDialogTitle(VisualProxy._labels.getString("SelectDriverDirectory"));

			try {
				// If the saved directory cannot be read, the chooser simply opens at its default
				// directory.
				String path = _conduit.getData("LocalSettings.QueueManagementDriversDirectory").stringValue();
				_fileChooser.setCurrentDirectory(new File(path));
			} catch (GetDataException except) {
			}
			File _selectedFile;

			while (_fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				_selectedFile = _fileChooser.getSelectedFile();
				String path = _selectedFile.getPath();
				try {
					path = _selectedFile.getCanonicalPath();
				} catch (IOException except) {
					break;

				}
				Hashtable props = new Hashtable(1);
				// The chosen path is saved as given, not in canonical form, before the directory
				// is queried.
				props.put("LocalSettings.QueueManagementDriversDirectory", new StringElem(_selectedFile.getPath()));
				_conduit.setData(props, new SetDataAdapter());

				ArrayList mvpDrivers = null;
				if (_selectedFile != null) {
					ListElem mvpList = null;
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Query failures are only logged; they leave mvpDrivers null, which leads to
					// the no-drivers message and another chooser round.
					try {
						mvpList = (ListElem) _conduit.callMethod("winPrintQueueMgmt", "getAllInstallableDrivers",
								new ListElem().add(path));
						mvpDrivers = new ArrayList(mvpList.getNumChildren());
						for (int x = 0; x < mvpList.getNumChildren(); x++) {
							mvpDrivers.add((HashMap) mvpList.getChild(x).objectValue());
						}
					} catch (ObjectStoreException except) {
						_log.debug("ObjectStoreException:" + except);
					} catch (MethodException except) {
						_log.debug("ObjectStoreException:" + except);
					}

					setCursor(Cursor.getDefaultCursor());

					if (mvpDrivers != null && mvpDrivers.size() > 0) {
						// This dialog is passed as owner so DriverDialog can reload the store list
						// after copying.
						DriverDialog driverDialog = new DriverDialog(path, mvpDrivers, this);
						driverDialog.setModal(true); // Don't allow other active
						// screens while dialog is open
						driverDialog.show();
						break;
					} else
						JOptionPane.showMessageDialog(null, VisualProxy._labels
								.getString("NoDriversFoundToInstall"), VisualProxy._labels.getString("Error"),
								JOptionPane.ERROR_MESSAGE);
				}
			}
			PrinterQueuePanel.this.revalidate();
			repaint();
		}

		/**
		 * Remove the current selections.
		 */
		private void onRemove(MVPList serverList) {

			// Removal only changes the displayed list model; _MVPsDrivers and the driver store are
			// not changed here.
			if (JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("VerifyDeleteItems"), VisualProxy._labels
					.getString("Remove"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

				MVPList list = serverList;
				if (_selectedObjects != null && _selectedObjects.length > 0) {
					for (int y = 0; y < _selectedObjects.length; y++) {
						((SortedListModel) list.getModel()).removeItem(_selectedObjects[y].toString());
					}
					list.revalidate();
					list.clearSelection();
					repaint();
				}
			}

		}

		/**
		 * Set the cancel state.
		 */
		void onCancel() {
			dispose();
		}

		/**
		 * Show the selected driver in the detail fields and close the dialog.
		 *
		 * @param selected the selected item.
		 */
		void onOk(Object selected) {
			// selected must not be null; OK is only enabled while the list has a selection.
			String tmp = (selected).toString();
			String mvpServer = null;
			_selectedPrinterDriver = tmp;
			// The driver field shows the onServer message with the server name in server mode and
			// the onTheMVPServer message in store mode.
			if (!(_mvpServer.isSelected())) {
				mvpServer = MessageFormat
						.format(VisualProxy._labels.getString("onServer"), new Object[] { _selectedPrinterDriver,
								_serverName.getText() });
			} else {
				mvpServer = MessageFormat.format(VisualProxy._labels.getString("onTheMVPServer"), new Object[] { _selectedPrinterDriver });
			}

			_log.debug("Method: getTableData --> The printer driver name is  " + mvpServer);
			_printerDriver.setText(mvpServer);
			// The bare entry, for example "M1-->PCL" in store mode, also fills the printer name
			// and share name. These setText calls fire the panel's document listeners, so Apply
			// can become enabled.
			_familyName.setText(tmp);
			_shareName.setText(tmp);
			setCursor(Cursor.getDefaultCursor());
			dispose();
		}
	}

	/**
	 * Seperate dialog for driver selcection.
	 */

	class DriverDialog extends MVPDialog {
		/**
		 * The directory chosen in onAdd, shown in the header and copied from.
		 */
		private String _absolutePath;

		private MVPButton _okButton = null;

		private MVPButton _cancelButton = null;

		private MVPLabel _iconLabel = null;

		private JLabel _driversLabel = null;

		private MVPList _driverList = null;

		/**
		 * Info maps from getAllInstallableDrivers; several maps may share one driver name.
		 */
		private ArrayList _driverDetails = null;

		/**
		 * Must be a SelectDialog, because onOk casts it to call onMVPServer.
		 */
		private MVPDialog _owner = null;

		/**
		 * Creates the file dialog.
		 */
		DriverDialog(String path, ArrayList drivers, MVPDialog owner) {
			_absolutePath = path;
			_driverDetails = drivers;
			SortedListModel model = new SortedListModel();
			_driverList = new MVPList(model);

			_driverList.setCellRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object object, int arg2, boolean arg3,
						boolean arg4) {

					JLabel comp = (JLabel) super.getListCellRendererComponent(list, object, arg2, arg3, arg4);
					return comp;
				}
			});

			// Several drivers can be copied in one go.
			_driverList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			_driverList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent evt) {

					if (evt.getValueIsAdjusting())
						return;

					Object[] selectedObjects = _driverList.getSelectedValues();

					if ((selectedObjects != null) && (selectedObjects.length > 0)) {
						_okButton.setEnabled(true);
					} else {
						_okButton.setEnabled(false);
					}
				}
			});
			_owner = owner;
			buildScreen();
		}

		/**
		 * Get the title.
		 *
		 * @return String
		 */
		public String getTitle() {
			return VisualProxy._labels.getString("SelectDrivers");
		}

		/**
		 * Build the screen.
		 */

		private void buildScreen() {
			JPanel pane = (JPanel) getContentPane();
			pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pane.setLayout(new BorderLayout(0, 10));

			JPanel topPanel = new JPanel(new BorderLayout());
			_driversLabel = new JLabel(MessageFormat
					.format(VisualProxy._labels.getString("AvailableDriversAt"), new Object[] { _absolutePath }));
			topPanel.add(_driversLabel, BorderLayout.NORTH);

			_iconLabel = new MVPLabel("");
			topPanel.add(_iconLabel, BorderLayout.CENTER);
			pane.add(topPanel, BorderLayout.NORTH);

			// Only entries with a non-empty "path" are listed, and each name is listed once even
			// when several maps share it.
			for (int x = 0; x < _driverDetails.size(); x++) {
				HashMap details = (HashMap) _driverDetails.get(x);
				String driverName = (String) details.get("driverName");
				String path = (String) details.get("path");
				if (path != null && path.length() > 0)
					if (((SortedListModel) _driverList.getModel()).getIndexOf(driverName) == -1)
						((SortedListModel) _driverList.getModel()).addItem(driverName);
			}
			// Show scroll bars only when needed.
			InnerScrollPane InnerPane = new InnerScrollPane(_driverList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

			_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
			_okButton.setEnabled(false);
			_okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onOk();
				}
			});

			_cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
			_cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onCancel();
				}
			});

			buttonPanel.add(_okButton);
			buttonPanel.add(_cancelButton);

			pane.add(InnerPane, BorderLayout.CENTER);
			pane.add(buttonPanel, BorderLayout.SOUTH);
			pack();
		}

		public void onDialogClose() {
		}

		/**
		 * Packs the screen.
		 */
		public void pack() {
			super.pack();
			Dimension mSize = new Dimension(200, 300);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(mSize.width > screenSize.width ? screenSize.width : mSize.width,
					mSize.height > screenSize.height ? screenSize.height : mSize.height);
			setLocationRelativeTo(PrinterQueuePanel.this);
			setLocation((screenSize.width - mSize.width) / 2, (screenSize.height - mSize.height) / 2);
			setResizable(true);
		}

		/**
		 * Copy the selected drivers into the mvp driver store, under a
		 * subdirectory per operating system: "Win_2KXP", "Win_9xMe" or
		 * "Win_NT.40".
		 */
		private void onOk() {
			// For each selected name, a header update is queued on the event thread and then every
			// info map with that name is copied.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Object[] selectedObjects = _driverList.getSelectedValues();
			String[] drivers = new String[selectedObjects.length];
			for (int x = 0; x < selectedObjects.length; x++)
				drivers[x] = (String) selectedObjects[x];
			for (int i = 0; i < drivers.length; i++) {
				final String selectedDriver = drivers[i];

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						String tmp = "";
						try {
							// The header shows the driver, the source directory and the store path
							// while the copy runs; a failure to read the store path leaves the
							// header unchanged.
							tmp = ((StringElem) _conduit.callMethod("winPrintQueueMgmt", "getPathMvpStoredDrivers",
									ListElem.EMPTY_LIST)).toString();

							String copyingToString = MessageFormat.format(
									VisualProxy._labels.getString("CopyingXFromYtoZ"), new Object[] {
											selectedDriver, _absolutePath, tmp });
							_driversLabel.setText(copyingToString);

						} catch (MethodException e) {
						}
					}
				});

				// All maps whose driverName equals the selection are handled, one copy per
				// operating system entry.
				for (int z = 0; z < _driverDetails.size(); z++) {
					HashMap details = (HashMap) _driverDetails.get(z);
					if (details == null)
						continue; //just in case.
					String name = (String) details.get("driverName");
					if (name.equals(selectedDriver)) {
						String path = (String) details.get("path");
						String os = (String) details.get("osName");
						String stream = (String) details.get("stream");
						String directory = null;

						if (path != null && path.length() > 0) {
							// For example osName "Windows NT 4.0" maps to "Win_NT.40", and any
							// osName other than the two named ones maps to "Win_2KXP".
							if (os.equals("Windows: 95/98/Me"))
								directory = "Win_9xMe";
							else if (os.equals("Windows NT 4.0"))
								directory = "Win_NT.40";
							else
								directory = "Win_2KXP";

							try {
								String pathToMvpStoredDrivers = ((StringElem) _conduit.callMethod("winPrintQueueMgmt",
										"getPathMvpStoredDrivers", ListElem.EMPTY_LIST)).stringValue();
								// The target is the store path plus the OS directory joined with
								// the platform file separator.
								String osRoot = pathToMvpStoredDrivers + File.separator + directory;
								_conduit.callMethod("winPrintQueueMgmt", "copyPrinterDrivers", new ListElem().add(
										new File(path)).add(osRoot));
							} catch (MethodException except) {
								PrinterQueuePanel.this.showQueueError(except.toString());
								// A failed copy skips this entry's streams, so its name-->stream
								// entries are not added.
								continue;
							}

						}
						//add the new streams to the list of supported streams.
						StringTokenizer tokenizer = new StringTokenizer(stream, "\n");
						while (tokenizer.hasMoreTokens()) {
							String tmp = tokenizer.nextToken();
							String tmp2 = name + "-->" + tmp;
							// Known entries are skipped; each new entry also records its info map
							// under the driver name for onSynchronize.
							if (!_MVPsDrivers.contains(tmp2)) {
								_MVPsDrivers.addElement(tmp2);
								_driverDetailsHash.put(name, details);
							}
						}
					}
				}
			}
			setCursor(Cursor.getDefaultCursor());
			// Closes this dialog and then rebuilds the owner's list from the store, which also
			// refills _MVPsDrivers so newly copied drivers appear.
			dispose();

			((SelectDialog) _owner).onMVPServer();
		}

		/**
		 * Closes without copying anything or refreshing the owner's list.
		 */
		void onCancel() {
			dispose();
		}
	}
}
