/*
 * Lets the user pick files held in a server file store under "GenericDownloadFiles/", give each a
 * target location, and start a download of those files to printers, folders or devices. The left
 * list shows the stored names that initialize fetches. Load uploads a local file in chunks, and
 * Remove deletes stored files. The move button copies selected names into the right-hand table as
 * RowRenderer rows, each mirrored by a Hashtable in selectedFilesList. synchronize posts download,
 * which turns the table rows and the target string set by postUpdatedList into a request through
 * buildParam, opens a StatusFeedbackDialog and runs the FileDownload service. Each change to the
 * table is reported to the host through eventOccurred as EVENT_COMPLETE or EVENT_INCOMPLETE,
 * depending on whether any row remains.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;
import com.dranotia.util.VertListPanel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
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
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DownloadStatusPanel extends MVPanel {
	private static final String FILE_LOCATION = "GenericDownloadFiles";

	/**
	 * Table headers in column order; the indices match COLUMN_FILES, COLUMN_LOCATIONS and
	 * COLUMN_REMOTE_DIRECTORY, which RowRenderer.getValue and getCellEditor switch on.
	 */
	private static final String[] COLUMNS = { _labels.getString("Files"), _labels.getString("TargetLocation"),
			_labels.getString("RemoteDirectory") };

	private static final int COLUMN_FILES = 0;

	private static final int COLUMN_LOCATIONS = 1;

	private static final int COLUMN_REMOTE_DIRECTORY = 2;

	private MVPButton _addButton;

	private MVPButton _tableRemoveButton;

	/**
	 * Name of the file last chosen in onAdd. addItemToList and the deferred list update in onAdd
	 * read this field when they run, so a second Load before they run changes what they see.
	 */
	private String _strFile;

	private ConvSortedTable _table;

	private Hashtable _rowRenderers = new Hashtable();

	/**
	 * One Hashtable per table row added, holding "name", "location", "targetLocation" and
	 * "method"; entries are removed by matching "name" when their rows are removed.
	 */
	private Vector selectedFilesList = new Vector();

	private VertListPanel _fileListPanel;

	/**
	 * Target string for the next download, set by postUpdatedList. It is either "all", a
	 * ';'-separated list containing "rootFolder", or a ';'-separated list of device ids.
	 */
	private String _updatedList;

	/**
	 * Replaced with a fresh list on every buildParam call; it holds one map per table row.
	 */
	private ListElem files = new ListElem();

	/**
	 * Maps a stored file name, without the directory prefix, to its size as a Long. initialize and
	 * uploads fill it, and onAddButton reads it to pick FTP or TFTP.
	 */
	private Map _fileNameSize = new HashMap(10);

	private Vector _selectionListeners = new Vector();

	/**
	 * Taken from the "InitialData" key of the constructor map; initialize reads it to rebuild
	 * table rows from an earlier selection.
	 */
	private Element _initialData;

	private boolean _fileStoreException = false;

	/**
	 * Rebuilt by buildParam from the resolved device names and passed to StatusFeedbackDialog. An
	 * entry is null when a name lookup fails.
	 */
	private Vector _printservernames;

	VisualProxy _settingsPanel;

	/**
	 * Builds three columns: the list of stored files with Load and Remove buttons, a middle column
	 * holding only the move button, and the file table with its own Remove button. Data is not
	 * loaded here; initialize must be called for the list and any initial rows to appear.
	 */
	public DownloadStatusPanel(OutputConduit conduit) {
		super(conduit);

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		_table = new ConvSortedTable(_conduit, "GenericFileDownload", "");
		AbstractAction removeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				onRemoveTableButton();
			}
		};

		// The Delete key and a double click on a table row both remove the selected rows, the same
		// as the table's Remove button.
		_table.setDeleteAction(removeAction);
		_table.setDoubleClickAction(removeAction);
		SortedTableModel model = (SortedTableModel) _table.getModel();
		// The table model is installed as the table's own selection model as well, so row
		// selection is tracked by the same object that holds the rows.
		_table.setSelectionModel(model);

		// Cells whose value is already a Component (the combo box and text field that RowRenderer
		// returns) are shown as that live component. Other values, the file name string, get the
		// default label with focus painting turned off. Every cell copies the table's enabled
		// state, so disabling the panel greys them.
		DefaultTableCellRenderer dftcr = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component cmp;
				if ((value instanceof Component))
					cmp = (Component) value;
				else {
					cmp = super.getTableCellRendererComponent(table, value,

					isSelected, false, row, column);
				}
				cmp.setEnabled(table.isEnabled());
				return cmp;
			}
		};

		// The table's Remove button is enabled exactly while at least one row is selected.
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				_tableRemoveButton.setEnabled(_table.getSelectedRow() != -1);
			}
		});

		// On a single popup-trigger release over a row, the row under the pointer is selected
		// before anything else happens. Ctrl adds it to the selection, Shift extends from the
		// anchor, and a plain click makes it the only selection.
		_table.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (!e.isPopupTrigger() || e.getClickCount() != 1 || !_table.isEnabled()) {
					return;
				}
				int row = _table.rowAtPoint(e.getPoint());
				if (row == -1) {
					return;
				}
				if (!_table.hasFocus()) {
					_table.requestFocus();
				}
				// A row that is already selected leaves the current selection, possibly several
				// rows, untouched.
				if (_table.isRowSelected(row)) {
					return;
				}

				int index0 = _table.getSelectionModel().getAnchorSelectionIndex();
				if (e.isControlDown()) {
					_table.addRowSelectionInterval(row, row);
				} else if (e.isShiftDown() && index0 != -1) {
					_table.setRowSelectionInterval(index0, row);
				} else {
					_table.setRowSelectionInterval(row, row);
				}
			}
		});

		// Creates one column per header, all sharing the renderer above, each with its own editor
		// instance.
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn tcolumn = new TableColumn(i);
			tcolumn.setHeaderValue(COLUMNS[i]);
			tcolumn.setCellRenderer(dftcr);
			// The editor hands back the renderer's component, so the live combo box or text field
			// is edited in place. getCellEditorValue unwraps the selected combo item or the field
			// text; any other value is returned as stored.
			tcolumn.setCellEditor(new TableCellEditor() {
				LinkedList _listeners = new LinkedList();

				Object _value;

				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
						int column) {
					_value = value;
					TableCellRenderer r = table.getCellRenderer(row, column);
					return r.getTableCellRendererComponent(table, value, isSelected, true, row, column);
				}

				public boolean isCellEditable(EventObject anEvent) {
					return true;
				}

				public Object getCellEditorValue() {
					if ((_value instanceof JComboBox)) {
						return ((JComboBox) _value).getSelectedItem();
					}
					if ((_value instanceof JTextField)) {
						return ((JTextField) _value).getText();
					}

					return _value;
				}

				public void addCellEditorListener(CellEditorListener l) {
					_listeners.add(l);
				}

				public boolean shouldSelectCell(EventObject anEvent) {
					return true;
				}

				public boolean stopCellEditing() {
					ChangeEvent ce = new ChangeEvent(this);
					// Iterates over a copy so that a listener removing itself inside
					// editingStopped does not modify the list while it is being walked.
					for (Object o : (LinkedList) _listeners.clone()) {
						((CellEditorListener) o).editingStopped(ce);
					}
					return true;
				}

				public void cancelCellEditing() {
					ChangeEvent ce = new ChangeEvent(this);
					for (Object o : (LinkedList) _listeners.clone()) {
						((CellEditorListener) o).editingCanceled(ce);
					}
				}

				public void removeCellEditorListener(CellEditorListener l) {
					_listeners.remove(l);
				}
			});
			_table.addColumn(tcolumn);
		}

		_table.updateTable();

		InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));

		scrollPane.getViewport().setBackground(Color.white);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints mainPanelConstraints = new GridBagConstraints();
		mainPanelConstraints.insets = new Insets(0, 0, 0, 0);
		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		// The list column takes weight 1.5 and the table column 2.5 (set below), so extra width is
		// split 1.5:2.5 between them while the button column stays fixed.
		mainPanelConstraints.weightx = 1.5D;
		mainPanelConstraints.weighty = 1.0D;
		mainPanelConstraints.gridx = 0;

		JPanel addPanel = new JPanel();
		addPanel.setLayout(new BorderLayout(5, 5));
		addPanel.setPreferredSize(new Dimension(300, 450));

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new GridBagLayout());
		GridBagConstraints headerPanelConstraints = new GridBagConstraints();
		headerPanelConstraints.insets = new Insets(5, 5, 5, 5);
		headerPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

		headerPanelConstraints.gridx = 0;
		JLabel headerLabel = new JLabel(_labels.getString("SelectFilesToDownload") + ":");

		headerLabel.setFont(FontFactory.getInstance().deriveFont(headerLabel.getFont(), Font.BOLD));
		headerPanel.add(headerLabel, headerPanelConstraints);
		MVPHelpButton helpButton = new MVPHelpButton(headerLabel, "FileList");
		headerPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		headerPanelConstraints.gridx += 1;
		headerPanel.add(helpButton, headerPanelConstraints);
		addPanel.add(headerPanel, "North");

		// Button labels and actions are paired by index: 0 is "Load..." (onAdd) and 1 is "Remove"
		// (onRemove). enableButton(1, ...) below refers to Remove.
		_fileListPanel = new VertListPanel("FileList",

		new String[] { "Load...", "Remove" }, new ActionListener[] { new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onAdd();
			}
		}, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onRemove();
			}
		} }, new int[0], -1, -1, 1);

		AbstractAction addButtonAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onAddButton();
			}

		};
		((MVPList) _fileListPanel.getList()).setDoubleClickAction(addButtonAction);

		_fileListPanel.enableButton(1, true);
		// The net effect of these two calls is that Remove starts disabled until a name is
		// selected.
		_fileListPanel.enableButton(1, false);
		final JList list = _fileListPanel.getList();

		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				return label;
			}

		});
		// Remove follows whether a value is selected, and the move button follows whether the
		// selection is non-empty. _addButton is only created further down, so this relies on no
		// selection change firing before then.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				String value = (String) _fileListPanel.getList().getSelectedValue();

				_fileListPanel.enableButton(1, value != null);
				_addButton.setEnabled(!list.isSelectionEmpty());
			}
		});
		// onRemove and onAddButton handle every selected name.
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		addPanel.add(_fileListPanel, "Center");

		mainPanel.add(addPanel, mainPanelConstraints);

		// Middle column: fills vertically, no stretch weight, small insets.
		mainPanelConstraints.insets = new Insets(3, 3, 3, 3);
		mainPanelConstraints.fill = GridBagConstraints.VERTICAL;
		mainPanelConstraints.weightx = 0.0D;
		mainPanelConstraints.weighty = 0.0D;
		mainPanelConstraints.gridx += 1;

		JPanel buttPanel = new JPanel();
		buttPanel.setLayout(new GridBagLayout());
		buttPanel.setPreferredSize(new Dimension(100, 450));
		buttPanel.setOpaque(false);
		GridBagConstraints buttPanelConstraints = new GridBagConstraints();
		buttPanelConstraints.insets = new Insets(0, 0, 0, 0);

		buttPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

		buttPanelConstraints.weightx = 1.0D;
		buttPanelConstraints.weighty = 0.0D;
		buttPanelConstraints.gridx = 0;

		// Starts disabled; the list selection listener enables it.
		_addButton = new MVPButton("MoveSelectedItemRight");
		_addButton.addActionListener(addButtonAction);
		_addButton.setEnabled(false);

		buttPanelConstraints.gridy = 0;

		buttPanel.add(_addButton, buttPanelConstraints);
		mainPanel.add(buttPanel, mainPanelConstraints);

		JPanel selectedPanel = new JPanel();
		selectedPanel.setLayout(new BorderLayout(5, 5));
		selectedPanel.setPreferredSize(new Dimension(300, 450));

		JPanel headerPanel1 = new JPanel();
		headerPanel1.setLayout(new GridBagLayout());
		GridBagConstraints headerPanelConstraints1 = new GridBagConstraints();
		headerPanelConstraints1.insets = new Insets(5, 5, 5, 5);
		headerPanelConstraints1.fill = GridBagConstraints.HORIZONTAL;

		headerPanelConstraints1.gridx = 0;
		JLabel headerLabel1 = new JLabel(_labels.getString("FileDetails") + ":");
		headerLabel1.setFont(FontFactory.getInstance().deriveFont(headerLabel1.getFont(), Font.BOLD));
		headerPanel1.add(headerLabel1, headerPanelConstraints1);
		helpButton = new MVPHelpButton(headerLabel1, "FileTable");
		headerPanelConstraints1.fill = GridBagConstraints.HORIZONTAL;
		headerPanelConstraints1.gridx += 1;
		headerPanel1.add(helpButton, headerPanelConstraints1);
		selectedPanel.add(headerPanel1, "North");

		// Table column: fills both ways and takes the largest horizontal weight.
		mainPanelConstraints.insets = new Insets(2, 2, 2, 2);
		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		mainPanelConstraints.weightx = 2.5D;
		mainPanelConstraints.weighty = 1.0D;
		mainPanelConstraints.gridx += 1;
		selectedPanel.add(scrollPane, "Center");
		_tableRemoveButton = new MVPButton("Remove");
		_tableRemoveButton.setEnabled(false);
		_tableRemoveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemoveTableButton();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));
		buttonPanel.add(_tableRemoveButton);
		selectedPanel.add(buttonPanel, "South");

		mainPanel.add(selectedPanel, mainPanelConstraints);

		add(mainPanel);
	}

	/**
	 * The map's "InitialData" value is cast to Element and may be null, in which case initialize
	 * adds no rows.
	 */
	public DownloadStatusPanel(OutputConduit cond, Map init) {
		this(cond);
		_initialData = ((Element) init.get("InitialData"));
	}

	/**
	 * Reads "<id>.getName" through the conduit. On GetDataException it prints the trace and
	 * returns null, which buildParam stores in _printservernames as is.
	 */
	private String getPrintServerName(String printerDeviceId) {
		String printServerName = null;
		try {
			printServerName = _conduit.getData(printerDeviceId + ".getName").stringValue();
		} catch (GetDataException getException) {
			getException.printStackTrace();
		}
		return printServerName;
	}

	/**
	 * Returns the "name" of the first device under "<id>.connectedDevices" that has one; later
	 * devices are not examined. Returns null when there are no connected devices, none has a name,
	 * or the read fails. For children [ {id}, {name "ps1"}, {name "ps2"} ] the result is "ps1".
	 */
	private String getConnectedPrintServer(String printerDeviceId) {
		String printServerName = null;
		try {
			Element connectedDevicesList = _conduit.getData(printerDeviceId + ".connectedDevices");
			if (connectedDevicesList.getNumChildren() != 0) {
				boolean connectedPrintServerFound = false;
				ElementIterator connectedDevicesIterator = connectedDevicesList.iterator();
				while ((connectedDevicesIterator.hasNext()) && (!connectedPrintServerFound)) {
					Element curConnectedDevice = connectedDevicesIterator.next();
					if (curConnectedDevice.hasChild("name")) {
						printServerName = curConnectedDevice.getChild("name").stringValue();
						connectedPrintServerFound = true;
					}
				}
			}
		} catch (GetDataException getException) {
			getException.printStackTrace();
		}

		return printServerName;
	}

	/**
	 * Resolves folder paths to device names. Each folder's getDevices result is walked. A printer
	 * id starting "deviceFactory.devices.prt" is replaced by its connected print server name and
	 * skipped if it has none; any other id is kept as is. The HashSet drops duplicates across
	 * folders.
	 */
	private HashSet getDeviceNames(String rootFolder) {
		Vector rootFolders = new Vector();
		HashSet deviceNames = new HashSet();

		Element fileList = null;
		// "a;;b; " splits into "a" and "b", since blank tokens are dropped. A string without ';'
		// is used whole, even when it is blank.
		if (rootFolder.indexOf(';') != -1) {
			StringTokenizer tokenizer = new StringTokenizer(rootFolder, ";");
			while (tokenizer.hasMoreTokens()) {
				String location = tokenizer.nextToken();
				if (!location.trim().equals("")) {
					rootFolders.addElement(location);
				}
			}
		} else {
			rootFolders.addElement(rootFolder);
		}

		for (int i = 0; i < rootFolders.size(); i++) {
			// A failure on one folder is printed and the loop goes on with the next, so the result
			// covers only the folders that answered.
			try {
				fileList = _conduit.callMethod((String) rootFolders.elementAt(i), "getDevices", new ListElem());
				ElementIterator children = fileList.iterator();
				while (children.hasNext()) {
					Element child = children.next();
					String deviceId = child.stringValue();

					if (deviceId.startsWith("deviceFactory.devices.prt")) {
						String printServerId = getConnectedPrintServer(deviceId);
						if (printServerId != null) {
							deviceNames.add(printServerId);
						}
					} else {
						deviceNames.add(deviceId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceNames;
	}

	/**
	 * Fills the stored-file list, restores table rows from _initialData, then caches file sizes.
	 * If the directory listing fails, list filling and row restoration are skipped, but the size
	 * query still runs with an empty path list.
	 */
	public void initialize() {
		ListElem fileArray = new ListElem();
		Vector fileNames = new Vector();
		ElementIterator iterator = null;

		MapElem param = new MapElem();

		boolean flag = false;
		Element dirList = null;
		try {
			dirList = _conduit.callMethod("fileStore", "getDirList",

			new ListElem().add(new StringElem("GenericDownloadFiles/")));
		}

		catch (Exception exception) {
			// Any failure of getDirList sets flag, which skips everything that depends on dirList.
			flag = true;
		}

		if (!flag) {
			iterator = dirList.getChild("files").iterator();
			while (iterator.hasNext()) {
				String fileName = iterator.next().stringValue();
				fileNames.add(fileName);
				// fileArray keeps the prefixed paths for the getSizeOfFiles call at the end.
				fileArray.add("GenericDownloadFiles/" + fileName);
			}

			((SortedListModel) _fileListPanel.getList().getModel()).addItems(fileNames);

			if (_initialData != null) {
				// Expects _initialData to hold printerSelection → typeData → files, a list of
				// maps, each with "name", "location" and "method".
				Element selectedFiles = (ListElem) _initialData.getChild("printerSelection").getChild("typeData")

				.getChild("files");

				for (int i = 0; i < selectedFiles.getNumChildren(); i++) {
					param = new MapElem();
					Hashtable map = new Hashtable();
					MapElem file = (MapElem) selectedFiles.getChild(i);

					String fileName = file.getChild("name").stringValue();
					// The stored name carries the directory prefix. "GenericDownloadFiles/fw.bin"
					// yields "fw.bin", and for a deeper path only the second segment is kept, so
					// "GenericDownloadFiles/a/b" yields "a".
					StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
					// skip the store directory part of the name
					tokenizer.nextToken();
					map.put("name", tokenizer.nextToken());

					String location = file.getChild("location").stringValue();
					map.put("location", location);

					// Maps the saved location back to the combo label that RowRenderer selects:
					// the "Default" label gives "Default Directory", "/dev/config" gives "UCF
					// Files", and anything else gives "User Specified". This is the reverse of
					// RowRenderer.itemStateChanged.
					if (location.equals(_labels.getString("Default"))) {
						map.put("targetLocation", _labels.getString("Default Directory"));
					} else if (location.equals("/dev/config")) {
						map.put("targetLocation", _labels.getString("UCF Files"));
					} else {
						map.put("targetLocation", _labels.getString("User Specified"));
					}

					String method = file.getChild("method").stringValue();
					map.put("method", method);

					((SortedTableModel) _table.getModel()).addRenderer(new RowRenderer(map));

					selectedFilesList.add(map);

					revalidate();
					repaint();
				}
				// Called after the loop, so with at least one restored row it reports
				// EVENT_COMPLETE. With none it reports EVENT_INCOMPLETE.
				refresh("");
			}

		}

		try {
			// The reply is used only if it is a ListElem of maps with "fileName" and "fileSize".
			// The prefix is stripped so the keys match the list names:
			// "GenericDownloadFiles/fw.bin" of size 40000000 is cached as "fw.bin" → 40000000.
			// Errors are only printed, leaving the cache empty.
			Element fileSizes = _conduit.callMethod("fileStore", "getSizeOfFiles", new ListElem().add(fileArray));

			if ((fileSizes instanceof ListElem)) {
				Enumeration children = fileSizes.getChildren();
				while (children.hasMoreElements()) {
					MapElem item = (MapElem) children.nextElement();

					String fileName = item.getChild("fileName").stringValue();

					fileName = fileName.substring("GenericDownloadFiles/".length());
					long fileSize = item.getChild("fileSize").numberValue().longValue();

					_fileNameSize.put(fileName, new Long(fileSize));
				}
			}
		} catch (Exception exception) {
			System.out.println("Caught expection while getting file size: " + exception.getMessage());
		}
	}

	public void addDownloadStatusListener(DownloadStatusListener downloadListener) {
		_selectionListeners.addElement(downloadListener);
	}

	public void removeDownloadsStatusListener(DownloadStatusListener downloadListener) {
		_selectionListeners.removeElement(downloadListener);
	}

	/**
	 * Joins column 0 of every row with ';' in row order. Rows "a.bin" and "b.bin" give
	 * "a.bin;b.bin", and an empty table gives "". Callers tokenize this to test whether a name is
	 * in the table and to find its row index.
	 */
	private String getFileList() {
		String points = "";
		Object element = null;
		int count = _table.getRowCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				element = _table.getValueAt(i, 0);
				points = points + (points.length() > 0 ? ";" : "") + _table.getValueAt(i, 0);
			}
		}

		return points;
	}

	/**
	 * EVENT_SELECTION is sent only to the registered DownloadStatusListeners, with this panel as
	 * argument. Every other id goes to MVPanel. The return value is always true.
	 */
	public boolean eventOccurred(Object _object, Object event, int id) {
		if (id == MVEventListener.EVENT_SELECTION) {
			for (Enumeration it = _selectionListeners.elements(); it.hasMoreElements();) {
				((DownloadStatusListener) it.nextElement()).valueChanged(this);
			}
		} else {
			super.eventOccurred(_object, event, id);
		}
		return true;
	}

	/**
	 * Chooses one local file, handles a name clash with a stored file, then uploads the file and
	 * adds its name to the list at once. The upload itself runs later through _conduit.post.
	 */
	private void onAdd() {
		int confirmation = 0;
		boolean fileNameAlreadyExists = false;

		final JFileChooser fileChooser = new JFileChooser();

		try {
			// Starts in the last directory saved under LocalSettings.FlashDirectory; if that
			// cannot be read, the chooser keeps its default directory.
			fileChooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.FlashDirectory").stringValue()));
		}

		catch (GetDataException gde) {
		}

		fileChooser.setDialogTitle(_labels.getString("ChooseFile"));
		fileChooser.setApproveButtonText(_labels.getString("Load"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);

		int fileChooserVal = fileChooser.showDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this),

		_labels.getString("Load"));
		// Anything other than APPROVE_OPTION cancels.
		if (fileChooserVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Hashtable data = new Hashtable(1);
		// Saves the directory the user ended in for the next Load.
		data.put("LocalSettings.FlashDirectory",

		new StringElem(fileChooser.getCurrentDirectory().getPath()));

		_conduit.setData(data, new SetDataAdapter());

		// _strFile is a field. The posted upload takes its own copy of the name; the deferred list
		// update reads the field when it runs, not when it is queued.
		_strFile = fileChooser.getSelectedFile().getName();
		File fileObject = fileChooser.getSelectedFile();
		// A missing file or a zero-length file is reported as an error and nothing is uploaded.
		if (!fileObject.exists()) {
			eventOccurred(this, _labels.getString("FileNotExist") + ": "

			+ _strFile, MVEventListener.EVENT_ERRORMESSAGE);
			return;
		}

		if (fileObject.length() <= 0L) {
			eventOccurred(this, _labels.getString("InvalidFileSize") + ": "

			+ _strFile, MVEventListener.EVENT_ERRORMESSAGE);
			return;
		}

		// Looks for a stored file with the same name; only an exact match asks for confirmation.
		int size = ((SortedListModel) _fileListPanel.getList().getModel()).getSize();

		for (int i = 0; i < size; i++) {
			String element = (String) ((SortedListModel) _fileListPanel.getList().getModel()).getElementAt(i);
			if (!element.equals(_strFile))
				continue;
			confirmation = JOptionPane.showConfirmDialog(this,

			MessageFormat.format(_labels.getString("ConfirmOverWrite"), _strFile),

			_labels.getString("ConfirmFileReplace"),

			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			// a declined overwrite keeps the stored file and skips the upload
			if (confirmation != JOptionPane.YES_OPTION) {
				fileNameAlreadyExists = true;
				continue;
			}

			// an accepted overwrite deletes the stored file before uploading it again
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Sends EVENT_BUSY; the matching EVENT_NOTBUSY comes from the deferred runnable on
			// success or from the catch block on failure.
			eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
			try {
				_conduit.callMethod("fileStore", "deleteFile",

				new ListElem().add(new StringElem("GenericDownloadFiles/" + _strFile)));

				// Drops the old cached size; the upload records the new one.
				if (_fileNameSize.containsKey(_strFile))
					_fileNameSize.remove(_strFile);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						((SortedListModel) _fileListPanel.getList().getModel()).removeItem(_strFile);

						DownloadStatusPanel.this.revalidate();
						DownloadStatusPanel.this.repaint();
						setCursor(Cursor.getDefaultCursor());
						eventOccurred(DownloadStatusPanel.this, new String(), MVEventListener.EVENT_NOTBUSY);
					}
				});
			}

			catch (Exception e) {
				eventOccurred(this, _labels.getString("ErrorRemovingFile") + ": "

				+ _strFile, MVEventListener.EVENT_ERRORMESSAGE);

				setCursor(Cursor.getDefaultCursor());
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
			}
			// Only the first matching name is handled.
			break;
		}

		// The upload goes ahead unless an overwrite was declined. The exists check repeats the one
		// above and so also holds here.
		if ((!fileNameAlreadyExists) && (fileObject.exists())) {
			final String fileName = _strFile;
			// startPutTransaction returns a transactionId and a transferSize. The file is then
			// read and sent through putNext in pieces of at most transferSize bytes. For a
			// 10000-byte file and transferSize 4096 the pieces are 4096, 4096 and 1808 bytes.
			_conduit.post(new Runnable() {
				public void run() {
					FileInputStream fis = null;
					try {
						try {
							fis = new FileInputStream(fileChooser.getSelectedFile());

							MapElem startTransactionParam = new MapElem();
							startTransactionParam.addChild("fileName",

							new StringElem("GenericDownloadFiles/" + fileName));

							Element startTransaction = _conduit.callMethod("fileStore",
									"startPutTransaction", new ListElem()

									.add(startTransactionParam));

							Element transactionId = startTransaction.getChild("transactionId");

							int transferSize = startTransaction.getChild("transferSize").intValue();
							long fileSize = fileObject.length();
							// The size is cached before any data is sent, so onAddButton can
							// choose FTP for the file while the upload is still running.
							_fileNameSize.put(fileName, new Long(fileSize));
							for (long size = 0L; size < fileSize; size += transferSize) {
								byte[] data = new byte[(int) Math.min(

								transferSize, fileSize - size)];

								fis.read(data);

								MapElem putNextParam = new MapElem();
								putNextParam.addChild("transactionId", transactionId);
								putNextParam.addChild("data", new ObjectElem(data));

								_conduit.callMethod("fileStore", "putNext",

								new ListElem().add(putNextParam));
							}
						} catch (Exception e) {
							e.printStackTrace();
							// On any failure the cached size and the list entry are withdrawn, the
							// list change happening on the event thread, and the error is reported
							// with the file name.
							_fileNameSize.remove(fileName);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									((SortedListModel) _fileListPanel.getList().getModel()).removeItem(fileName);
								}
							});
							eventOccurred(DownloadStatusPanel.this, fileName + ": " + e, MVEventListener.EVENT_ERRORMESSAGE);
						}
					} finally {
						// The stream is closed whether or not the upload failed; an error while
						// closing is ignored.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException closeException) {
							}
						}
					}
				}
			});
			// Adds the name right away, before the posted upload has run; the failure path above
			// removes it again.
			addItemToList();
		}
	}

	private void addItemToList() {
		((SortedListModel) _fileListPanel.getList().getModel()).addItem(_strFile);
	}

	/**
	 * After confirmation, deletes each selected name from the store, posts a status message and
	 * drops its cached size. The list and table updates then run on the event thread. If a delete
	 * fails, the catch block reports it and no deferred update is queued, so names deleted before
	 * the failure stay listed.
	 */
	private void onRemove() {
		int confirmation = JOptionPane.showConfirmDialog(this,

		_labels.getString("ConfirmFileRemovalFromServer"),

		_labels.getString("Remove"),

		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (confirmation != JOptionPane.YES_OPTION) {
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
		try {
			Object[] removeFile = _fileListPanel.getList().getSelectedValues();
			for (int i = 0; i < removeFile.length; i++) {
				_conduit.callMethod("fileStore", "deleteFile",

				new ListElem().add(new StringElem("GenericDownloadFiles/" + removeFile[i])));

				eventOccurred(this, _labels.getString("FileRemoved") + ": "

				+ removeFile[i], MVEventListener.EVENT_STATUSMESSAGE);

				if (_fileNameSize.containsKey(removeFile[i])) {
					_fileNameSize.remove(removeFile[i]);
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int selection = 0;
					// Reads the selection again when the runnable runs; each name is removed from
					// the list and also from the table if a row carries it.
					Object[] removeFile = _fileListPanel.getList().getSelectedValues();

					boolean flag = false;

					for (int i = 0; i < removeFile.length; i++) {
						((SortedListModel) _fileListPanel.getList().getModel()).removeItem(removeFile[i]);

						// The position of the name among the tokens equals its table row, because
						// getFileList lists rows in order. If the name is absent, found stays
						// false and no row is removed.
						String fileList = getFileList();
						StringTokenizer tokenizer = new StringTokenizer(fileList, ";");
						int index = 0;
						flag = false;
						boolean found = false;

						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken();
							if (token.equals(removeFile[i])) {
								found = true;
								break;
							}
							index++;
						}

						// selection is 0, so this only requires the table to have at least one
						// row; the matching selectedFilesList entry is removed together with the
						// row.
						if ((!flag) && (found) && (_table.getRowCount() > selection)) {
							SortedTableModel model = (SortedTableModel) _table.getModel();
							RowRenderer removeRow = (RowRenderer) model.getRenderer(index);
							model.removeRenderer(removeRow);
							String row = removeRow.getFile();

							for (int k = 0; k < selectedFilesList.size(); k++) {
								Hashtable hash = (Hashtable) selectedFilesList.elementAt(k);
								if (hash.get("name").equals(row)) {
									selectedFilesList.remove(k);
									break;
								}

							}

						}

						// An emptied table reports EVENT_INCOMPLETE; refresh("") below reports the
						// same or EVENT_COMPLETE depending on the row count.
						if (_table.getRowCount() == selection) {
							eventOccurred(DownloadStatusPanel.this, new String(), MVEventListener.EVENT_INCOMPLETE);
						}
						revalidate();
						repaint();

						refresh("");
					}
					setCursor(Cursor.getDefaultCursor());
					eventOccurred(DownloadStatusPanel.this, new String(), MVEventListener.EVENT_NOTBUSY);
				}
			});
		} catch (Exception ex) {
			eventOccurred(this, _labels.getString("ErrorRemovingFile") + ": ",

			MVEventListener.EVENT_ERRORMESSAGE);

			setCursor(Cursor.getDefaultCursor());
			eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
		}
	}

	/**
	 * Adds a table row for each selected stored name not already in the table. The check uses a
	 * getFileList snapshot taken before the loop. Each added row also goes into selectedFilesList
	 * and fires EVENT_SELECTION.
	 */
	private void onAddButton() {
		Hashtable hash = new Hashtable();

		boolean flag = false;

		String fileList = getFileList();
		Object[] selectedObjects = _fileListPanel.getList().getSelectedValues();

		for (int i = 0; i < selectedObjects.length; i++) {
			StringTokenizer tokenizer = new StringTokenizer(fileList, ";");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();

				if (token.equals(selectedObjects[i])) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				hash.put("name", selectedObjects[i]);
				hash.put("targetLocation",

				_labels.getString("Default Directory"));
				hash.put("location",

				_labels.getString("Default"));
				// Only a cached size above 32000000 selects FTP. A file of 40000000 gets FTP,
				// while one of 1000, or one with no cached size, gets TFTP.
				Long cachedSize = (Long) _fileNameSize.get(selectedObjects[i]);
				if (cachedSize != null && cachedSize.longValue() > 32000000L) {
					hash.put("method", "FTP");
				} else
					hash.put("method", "TFTP");
				((SortedTableModel) _table.getModel()).addRenderer(new RowRenderer(hash));

				selectedFilesList.add(hash);
				eventOccurred(this, new String(), MVEventListener.EVENT_SELECTION);
			}

			refresh("");
			// Resets flag so the next selected name is checked on its own.
			flag = false;
		}
	}

	/**
	 * Does nothing when no row is selected. Otherwise it reports EVENT_INCOMPLETE first and lets
	 * removeTableItem send the final state.
	 */
	private void onRemoveTableButton() {
		int[] selectedIndices = _table.getSelectedRows();
		if (selectedIndices.length == 0) {
			return;
		}
		eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
		removeTableItem(selectedIndices);
	}

	/**
	 * On the event thread, the file names of the given row indices are collected first, because
	 * removing rows by index would shift the indices still to be read. Then every row whose column
	 * 0 equals a collected name is removed, along with the first selectedFilesList entry of that
	 * name.
	 */
	private void removeTableItem(final int[] selectedIndex) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				List list = new List();

				SortedTableModel model = (SortedTableModel) _table.getModel();
				for (int i = 0; i < selectedIndex.length; i++) {
					RowRenderer renderer = (RowRenderer) model.getRenderer(selectedIndex[i]);

					list.add(renderer.getFile());
				}

				DownloadStatusPanel.this.revalidate();
				DownloadStatusPanel.this.repaint();

				for (int i = 0; i < list.getItemCount(); i++) {
					for (int j = 0; j < _table.getRowCount(); j++) {
						if (list.getItem(i).equals(_table.getModel().getValueAt(j, 0))) {
							model.removeRenderer((RowRenderer) model.getRenderer(j));
						}
					}
				}

				for (int i = 0; i < list.getItemCount(); i++) {
					for (int j = 0; j < selectedFilesList.size(); j++) {
						Hashtable hash = (Hashtable) selectedFilesList.elementAt(j);
						if (hash.get("name").equals(list.getItem(i))) {
							selectedFilesList.remove(j);
							break;
						}
					}
				}

				// An empty table goes through refresh(""), which reports EVENT_INCOMPLETE;
				// otherwise EVENT_COMPLETE is sent with the "FileSelection" label.
				if (_table.getRowCount() == 0) {
					DownloadStatusPanel.this.refresh("");
				} else {
					eventOccurred(DownloadStatusPanel.this, new String(VisualProxy._labels.getString(

					"FileSelection")), MVEventListener.EVENT_COMPLETE);
				}
			}

		});
		// Runs at once, before the deferred removal above, so it sees the selection as it was when
		// the button was pressed.
		if (_table.getSelectedRow() == -1) {
			eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
		}
	}

	/**
	 * Always reports EVENT_INCOMPLETE with the "FileSelection" label, whatever the table holds.
	 */
	public void refresh() {
		eventOccurred(this, new String(_labels.getString("FileSelection")), MVEventListener.EVENT_INCOMPLETE);
	}

	/**
	 * The argument is ignored. An empty table reports EVENT_INCOMPLETE with "Next", and a table
	 * with rows reports EVENT_COMPLETE with "FileSelection".
	 */
	public void refresh(Object data) {
		if (_table.getRowCount() == 0) {
			eventOccurred(this, new String("Next"), MVEventListener.EVENT_INCOMPLETE);
		} else
			eventOccurred(this, new String(_labels.getString("FileSelection")), MVEventListener.EVENT_COMPLETE);
	}

	boolean getTableData() {
		boolean rowPresent = false;
		if (_table.getRowCount() > 0) {
			rowPresent = true;
		}
		return rowPresent;
	}

	/**
	 * The download is posted, and the listener is told of success and EVENT_CLEAN is sent without
	 * waiting for it. _updatedList is read when the posted task runs, so postUpdatedList must have
	 * been called before then.
	 */
	public void synchronize(final SynchronizationListener synchListener) {
		_conduit.post(new Runnable() {
			public void run() {
				download(_updatedList);
			}
		});
		if (synchListener != null) {
			synchListener.synchronizationSucceeded(this);
		}
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	void postUpdatedList(String newList) {
		_updatedList = newList;
	}

	/**
	 * Builds the download request. Each table row becomes a map with the prefixed file name, the
	 * remote directory text and the row's method. updatedList then picks the target form. Finally,
	 * the targets are resolved to device names and then to print server names in
	 * _printservernames, which download hands to the status dialog.
	 */
	Element buildParam(String updatedList) {
		HashSet deviceNames = null;
		MapElem fileData = null;
		MapElem printerSelection = new MapElem();
		MapElem param = new MapElem();
		String rootFolders = "";
		files = new ListElem();
		SortedTableModel model = (SortedTableModel) _table.getModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			RowRenderer curRow = (RowRenderer) model.getRenderer(i);
			fileData = new MapElem();
			fileData.addChild("name",

			new StringElem("GenericDownloadFiles/" + (String) curRow.getValue(COLUMN_FILES)));

			// The location sent is whatever the remote-directory text field shows, including text
			// typed for "User Specified".
			fileData.addChild("location",

			new StringElem(((JTextField) curRow

			.getValue(COLUMN_REMOTE_DIRECTORY)).getText()));

			fileData.addChild("method",

			new StringElem(curRow.getMethod()));

			files.add(fileData);
		}

		// Only the exact string "all" takes this branch; devices are then resolved from the fixed
		// root folder path set below.
		if (updatedList.equals("all")) {
			printerSelection.addChild("typeName", new StringElem("all"));
			Element typeData = new MapElem();
			typeData.addChild("files", files);
			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);
			rootFolders = "rootFolder._folders.folders:0";
		} else if (updatedList.indexOf("rootFolder") != -1) {
			ListElem folders = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(updatedList, ";");
			while (tokenizer.hasMoreTokens()) {
				folders.add(tokenizer.nextToken());
			}
			printerSelection.addChild("typeName", new StringElem("folderList"));
			Element typeData = new MapElem();
			typeData.addChild("folders", folders);
			typeData.addChild("files", files);
			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);

			rootFolders = updatedList;
		} else {
			deviceNames = new HashSet();
			ListElem deviceIdList = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(updatedList, ";");
			while (tokenizer.hasMoreTokens()) {
				String location = tokenizer.nextToken();
				deviceIdList.add(location);

				if (location.startsWith("deviceFactory.devices.prt")) {
					String printServerId = getConnectedPrintServer(location);
					if (printServerId != null) {
						deviceNames.add(printServerId);
					}
				} else {
					deviceNames.add(location);
				}

			}

			printerSelection.addChild("typeName", new StringElem("deviceIdList"));

			Element typeData = new MapElem();
			typeData.addChild("devices", deviceIdList);
			typeData.addChild("files", files);

			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);
		}

		// rootFolders is set only in the first two branches, so the folder-based device set
		// replaces the null set there; the device-id branch keeps the set built in its loop.
		if (!rootFolders.equals("")) {
			deviceNames = getDeviceNames(rootFolders);
		}

		Iterator i = deviceNames.iterator();
		_printservernames = new Vector();

		while (i.hasNext()) {
			_printservernames.addElement(getPrintServerName((String) i.next()));
		}

		return param;
	}

	/**
	 * Same request as buildParam(String), except that every row's method is first overwritten with
	 * currentRow, so all files in the request, and the rows themselves afterwards, use that one
	 * method.
	 */
	Element buildParam(String updatedList, String currentRow) {
		HashSet deviceNames = null;
		MapElem fileData = null;
		MapElem printerSelection = new MapElem();
		MapElem param = new MapElem();
		String rootFolders = "";
		files = new ListElem();
		SortedTableModel model = (SortedTableModel) _table.getModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			RowRenderer curRow = (RowRenderer) model.getRenderer(i);

			curRow.setMethod(currentRow);

			fileData = new MapElem();
			fileData.addChild("name",

			new StringElem("GenericDownloadFiles/" + (String) curRow.getValue(COLUMN_FILES)));

			fileData.addChild("location",

			new StringElem(((JTextField) curRow

			.getValue(COLUMN_REMOTE_DIRECTORY)).getText()));

			fileData.addChild("method",

			new StringElem(curRow.getMethod()));

			files.add(fileData);
		}

		if (updatedList.equals("all")) {
			printerSelection.addChild("typeName", new StringElem("all"));
			Element typeData = new MapElem();
			typeData.addChild("files", files);
			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);
			rootFolders = "rootFolder._folders.folders:0";
		} else if (updatedList.indexOf("rootFolder") != -1) {
			ListElem folders = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(updatedList, ";");
			while (tokenizer.hasMoreTokens()) {
				folders.add(tokenizer.nextToken());
			}
			printerSelection.addChild("typeName", new StringElem("folderList"));
			Element typeData = new MapElem();
			typeData.addChild("folders", folders);
			typeData.addChild("files", files);
			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);

			rootFolders = updatedList;
		} else {
			deviceNames = new HashSet();
			ListElem deviceIdList = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(updatedList, ";");
			while (tokenizer.hasMoreTokens()) {
				String location = tokenizer.nextToken();
				deviceIdList.add(location);

				if (location.startsWith("deviceFactory.devices.prt")) {
					String printServerId = getConnectedPrintServer(location);
					if (printServerId != null) {
						deviceNames.add(printServerId);
					}
				} else {
					deviceNames.add(location);
				}

			}

			printerSelection.addChild("typeName", new StringElem("deviceIdList"));

			Element typeData = new MapElem();
			typeData.addChild("devices", deviceIdList);
			typeData.addChild("files", files);

			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);
		}

		if (!rootFolders.equals("")) {
			deviceNames = getDeviceNames(rootFolders);
		}

		Iterator i = deviceNames.iterator();
		_printservernames = new Vector();

		while (i.hasNext()) {
			_printservernames.addElement(getPrintServerName((String) i.next()));
		}

		return param;
	}

	/**
	 * Builds only the printerSelection part for the same three target forms, with no files and no
	 * device or print server lookup; it changes no fields.
	 */
	Element newBuildParam(String updatedList) {
		MapElem printerSelection = new MapElem();
		MapElem param = new MapElem();
		if (updatedList.equals("all")) {
			printerSelection.addChild("typeName", new StringElem("all"));
			printerSelection.addChild("typeData", new MapElem());
			param.addChild("printerSelection", printerSelection);
		} else if (updatedList.indexOf("rootFolder") != -1) {
			ListElem folders = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(updatedList, ";");
			while (tokenizer.hasMoreTokens()) {
				folders.add(tokenizer.nextToken());
			}
			printerSelection.addChild("typeName", new StringElem("folderList"));
			Element typeData = new MapElem();
			typeData.addChild("folders", folders);
			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);
		} else {
			ListElem deviceIdList = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(updatedList, ";");
			while (tokenizer.hasMoreTokens()) {
				String location = tokenizer.nextToken();
				deviceIdList.add(location);
			}
			printerSelection.addChild("typeName", new StringElem("deviceIdList"));

			Element typeData = new MapElem();
			typeData.addChild("devices", deviceIdList);
			printerSelection.addChild("typeData", typeData);
			param.addChild("printerSelection", printerSelection);
		}

		return param;
	}

	/**
	 * Runs through _conduit.post from synchronize. It reports start and dirty state, builds the
	 * request with buildParam, gets a unique task id and the FileDownload service reference, and
	 * shows a StatusFeedbackDialog on the event thread. Then it starts the service through the
	 * CallService rule with ["FileDownload", "Control", ["Run", param]].
	 */
	private void download(final String updatedList) {
		try {
			eventOccurred(this, _labels.getString("StartDownloadingGenericFile"), MVEventListener.EVENT_STATUSMESSAGE);

			eventOccurred(this, "CALLING EVENT OCCURED", MVEventListener.EVENT_DIRTY);

			MapElem param = (MapElem) buildParam(updatedList);

			Element taskId = _conduit.callMethod("fileDownloadService", "GetUniqueId", new ListElem());

			param.addChild("taskId", taskId);

			String ref = _conduit.callMethod("serviceManager", "GetServiceReference", new ListElem()

			.add("FileDownload")).stringValue();

			final StatusFeedbackDialog pdialog = new StatusFeedbackDialog(this, ref, taskId,

			_conduit, _printservernames);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					pdialog.show();
				}

			});
			// The dialog's observers are attached before the CallService rule starts the task.
			pdialog.addProgressObserver(ref);
			pdialog.addTaskStatusObserver(ref);

			_conduit.callRule("CallService",

			new ListElem().add("FileDownload").add("Control").add(new ListElem().add("Run").add(param)));

		}

		catch (OutputConduitException ex) {
			// Only conduit failures are reported to the user; any other exception is just printed.
			eventOccurred(this, _labels.getString("ErrorDownloadingGenericFile"), MVEventListener.EVENT_ERRORMESSAGE);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also toggles the table, which the cell renderer copies into each cell component.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_table.setEnabled(enabled);
	}

	public void shutDown() {
		super.shutDown();
		Enumeration enume = _rowRenderers.elements();
		while (enume.hasMoreElements()) {
			((RowRenderer) enume.nextElement()).shutDown();
		}
		_table.shutDown();
	}

	/**
	 * Holds one table row: the file name, a combo box of three target labels, a text field for the
	 * remote directory, and the download method string. The table reads cell values and editor
	 * components from it by column index.
	 */
	class RowRenderer implements SortedTableRenderer, DataListener, EventListener, ItemListener {
		String _files;

		MVPComboBox _locationsCombo;

		JTextField _remote_directory;

		TableColumn tc;

		/**
		 * Index 2 is "User Specified", the only choice for which isEditable lets the remote
		 * directory be typed into.
		 */
		String[] targetStrings = { VisualProxy._labels.getString("Default Directory"),
				VisualProxy._labels.getString("UCF Files"), VisualProxy._labels.getString("User Specified") };

		String remoteDirectoryText;

		Hashtable fileParam = new Hashtable();

		String _method;

		/**
		 * Expects "name", "targetLocation", "location" and "method" in params, with "location"
		 * non-null because equals is called on it. The combo selects the item equal to
		 * targetLocation.
		 */
		protected RowRenderer(Hashtable params) {
			Hashtable deviceData = params;
			_files = ((String) deviceData.get("name"));

			_locationsCombo = new MVPComboBox(targetStrings);

			String targetLocation = (String) deviceData.get("targetLocation");
			_locationsCombo.setSelectedItem(targetLocation);
			_locationsCombo.addItemListener(this);

			_remote_directory = new JTextField(30);
			remoteDirectoryText = ((String) deviceData.get("location"));

			_remote_directory.setText(remoteDirectoryText);

			if (remoteDirectoryText.equals("")) {
				_remote_directory.setText(remoteDirectoryText);
				if (_remote_directory.isFocusable()) {
					_remote_directory.requestFocus();
				}
			} else {
				_remote_directory.setText(remoteDirectoryText);
			}

			_method = ((String) deviceData.get("method"));

			// Leaving the text field commits any edit in progress, so the typed directory is kept.
			_remote_directory.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					if (_table.getCellEditor() != null)
						_table.getCellEditor().stopCellEditing();
				}
			});
		}

		protected String getFile() {
			return _files;
		}

		public String getMethod() {
			return _method;
		}

		public void setMethod(String method) {
			_method = method;
		}

		public void dataRequestFailed(GetDataException error) {
		}

		public void dataUpdate(Hashtable objects) {
		}

		public void event(String senderClass, String requestId, Element event) {
		}

		public Class getColumnClass(int columnIndex) {
			// A String value is reported as JLabel; otherwise the component's own class is used.
			// The column must be 0 to 2, since any other index gives a null value.
			return getValue(columnIndex) instanceof String ? JLabel.class : getValue(columnIndex).getClass();
		}

		/**
		 * The file column has no editor and returns null.
		 */
		public Component getCellEditor(int column) {
			switch (column) {
			case COLUMN_LOCATIONS:
				return _locationsCombo;
			case COLUMN_REMOTE_DIRECTORY:
				return _remote_directory;
			}
			return null;
		}

		public Object getValue(int column) {
			switch (column) {
			case COLUMN_FILES:
				return _files;
			case COLUMN_LOCATIONS:
				return _locationsCombo;
			case COLUMN_REMOTE_DIRECTORY:
				return _remote_directory;
			}
			return null;
		}

		/**
		 * Reacts only to a selection on this row's own combo. "Default Directory" writes the
		 * "Default" label, "UCF Files" writes "/dev/config", and "User Specified" clears the field
		 * and focuses it for typing. Editing is then stopped so the choice is committed.
		 */
		public void itemStateChanged(ItemEvent e) {
			if ((e.getSource() != _locationsCombo) || (e.getStateChange() != ItemEvent.SELECTED))
				return;
			if (e.getItem().equals(VisualProxy._labels.getString("Default Directory"))) {
				setValue(COLUMN_REMOTE_DIRECTORY, VisualProxy._labels.getString("Default"));
			} else if (e.getItem().equals(VisualProxy._labels.getString("UCF Files"))) {
				setValue(COLUMN_REMOTE_DIRECTORY, "/dev/config");
			} else {
				setValue(COLUMN_REMOTE_DIRECTORY, "");
				_remote_directory.requestFocus();
			}

			_table.getCellEditor().stopCellEditing();
		}

		/**
		 * The file column is never editable, the location combo always is, and the remote
		 * directory only while the combo shows index 2.
		 */
		public boolean isEditable(int columnIndex) {
			if ((columnIndex == COLUMN_REMOTE_DIRECTORY) && (_locationsCombo.getSelectedIndex() != 2)) {
				return false;
			}

			if (columnIndex == COLUMN_FILES) {
				return false;
			}
			return true;
		}

		public void setValue(int column, Object value) {
			switch (column) {
			case COLUMN_FILES:
				_files = ((String) value);
				break;
			case COLUMN_LOCATIONS:
				_locationsCombo.setSelectedItem(value);
				break;
			case COLUMN_REMOTE_DIRECTORY:
				_remote_directory.setText((String) value);
				// RowRenderer is not a component, so invalidate and repaint resolve to the
				// enclosing panel, which redraws the changed text.
				invalidate();
				repaint();
				break;
			}
		}

		protected void shutDown() {
		}
	}
}
