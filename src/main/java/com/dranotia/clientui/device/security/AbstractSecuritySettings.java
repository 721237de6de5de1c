package com.dranotia.clientui.device.security;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPTable;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * Provides the shell for Security application code for a collection of devices identified by one or more
 * semicolon-separated targets.
 * 
 * @dranotia_nls
 * 
 */
public abstract class AbstractSecuritySettings extends MVPanel 
{
	private static final long serialVersionUID = -8667917091018533102L;
	
	/** The target. */
	protected String _target;
	
	/** The target list. */
	protected ListElem _targetList;
	
	/** The key or category for view */
	protected String _key;

	/** table with list of entries */
	protected JTable table;
	
	/** minimum height of table */
	static int MINIMUM_TABLEHEIGHT = 200;
	
	/** maximum height of table */
	static int MAXIMUM_TABLEHEIGHT = 300;
	
	/** instance of frame */
	protected JFrame _frame;
	
	/** Values that are about to be sent to target */
	protected MapElem _valueMap;
	
	/** Flag to determine whether the device's authentication is on or not */
	protected boolean _authenticationFlag;
	
	/** Determines whether configuration is complete and ready to be sent to the device */
	protected boolean _complete;

	/** Suffixes for devices with a 1-to-many physical connection */
	protected Map<Object, String> _connectedSuffixes;

	/** Device types for all devices in the table */
	protected Map<String, String> _deviceTypes;

	/** Devices connected to each printer */
	protected Map<String, LinkedList<String>> _connectedDevices;
	
	/** flag to enable single selection */
	protected boolean _singleSelection;

	/** storage for selected ListElem */
	protected ListElem _selectedValue;
	
	/**
	 * Instantiates a new security settings panel using a Hashtable.
	 * 
	 * @param conduit
	 *            the main conduit reference for processing, sending, and receiving profile or status for this view
	 * @param viewCustoms
	 *            containing the entry Target and the Key
	 */
	public AbstractSecuritySettings(OutputConduit conduit,
			final Hashtable<Object, Object> viewCustoms)
	{
		// Reads the keys "Target", "Settings" and "ConfigResource". A missing key yields a null
		// target or key, and a value that is not a String throws ClassCastException.
		this(conduit, (String) viewCustoms.get("Target"), (String) viewCustoms.get("Settings"),
				viewCustoms.containsKey("ConfigResource") ? (ConfigResource) viewCustoms.get("ConfigResource")
						: _core);
	}

	/**
	 * Instantiates a new security settings panel.
	 * 
	 * @param conduit
	 *            the main conduit reference for processing, sending, and receiving profile or status for this view
	 * @param target
	 *            a String containing one or more targets to receive this configuration
	 * @param key
	 *            String denoting the category for this configuration
	 * @param configResource
	 *            the configuration resource
	 */
	public AbstractSecuritySettings(OutputConduit conduit, final String target, final String key,
			final ConfigResource configResource)
	{
		super(conduit);

		_frame = new JFrame();

		_valueMap = new MapElem();
		// Starts true, so an empty target string, which yields no tokens, counts as authenticated.
		_authenticationFlag = true;
		// shutDown offers to apply only while this is true.
		_complete = false;

		_connectedSuffixes = new HashMap<Object, String>(20);
		_deviceTypes = new HashMap<String, String>(20);

		_connectedDevices = new HashMap<String, LinkedList<String>>(20);

		_target = target;
		_key = key;
	}

	/**
	 * Draw the panel appropriate for the selected ListElem
	 * 
	 * @param selectedValue
	 *            which ListElem is currently selected
	 * 
	 * @return the JPanel containing the panel to display for the selected ListElem
	 */
	protected abstract JPanel drawPanel(ListElem selectedValue);

	/**
	 * Apply the changed settings .. this method is called from Apply button
	 */
	protected abstract void applyAction();

	/**
	 * Checks the authentication state of the targets and gathers their device types and connected devices, or shows
	 * a warning if a target is not authenticated.
	 */
	public void initialize()
	{
		// Reset on every initialize, so shutDown does not prompt until a subclass marks a new
		// configuration complete.
		_complete = false;
		try {
			StringTokenizer tokenizer = new StringTokenizer(_target, ";");

			while (tokenizer.hasMoreTokens()) {
				// The flag holds the last checked result. The loop stops at the first
				// unauthenticated target, so one such target makes the whole set unauthenticated.
				// With a null _target, the tokenizer throws, the catch below swallows it, and the
				// flag keeps its previous value.
				_authenticationFlag = checkTargetAuthenticationState(tokenizer.nextToken());

				if (_authenticationFlag == false) {
					break;
				}
			}
		}
		catch (Exception e) {
		}

		if (_authenticationFlag == true) {
			try {
				String deviceType = null;
				StringTokenizer tokenizer = new StringTokenizer(_target, ";");
				while (tokenizer.hasMoreTokens()) {
					String target = tokenizer.nextToken();
					// familyId ranges are: below -1 is PrintServer, -1 through 65536 is Printer,
					// and above 65536 is SNMPPrinter. For example, -2, 0 and 65537 map to those
					// three types in that order. Any lookup failure ends the loop silently, so
					// later targets get no type.
					int familyId = _conduit.getData(target + ".familyId").intValue();

					if (familyId < -1) {
						deviceType = "PrintServer";
					}
					else if (familyId <= 65536) {
						deviceType = "Printer";
					}
					else {
						deviceType = "SNMPPrinter";
					}

					_deviceTypes.put(target, deviceType);

					// SNMP printers skip the connected-device lookup, so they get no entry in
					// _connectedDevices.
					if (!deviceType.equals("SNMPPrinter")) {
						LinkedList<String> devices = new LinkedList<String>();

						Element connectedDevices = _conduit.getData(target + ".connectedDevices");

						// every connected device is recorded
						ElementIterator iter = connectedDevices.iterator();
						while (iter.hasNext()) {
							Element connectedDevice = iter.next();
							String deviceName = connectedDevice.getChild("name").stringValue();

							devices.add(deviceName);
							_deviceTypes.put(deviceName, _conduit.getData(deviceName + ".category").stringValue());

							// A suffix is recorded only when more than one device is connected. It
							// is keyed "target-deviceName" and holds the localized value of the
							// child connectedTo<deviceType>Via, wrapped in parentheses.
							if (connectedDevices.getNumChildren() > 1) {
								String connectedTo = "";

								try {
									connectedTo = "(" + _labels.getStringWithException(connectedDevice.getChild("connectedTo" + deviceType
											+ "Via").stringValue()) + ")";
								}
								catch (MissingResourceException e) {
									connectedTo = "(" + _labels.getString("Unknown") + ")";
								}

								_connectedSuffixes.put(target + "-" + deviceName, connectedTo);
							}

							// Only targets with at least one connected device get an entry here.
							_connectedDevices.put(target, devices);
						}
					}
				}
			}
			catch (OutputConduitException ex) {
			}
			catch (Exception e) {
			}

			// A semicolon means several targets, which turns single selection off. A null _target
			// leaves _singleSelection unchanged.
			if ((_target != null) && (_target.indexOf(";") > -1)) {
				_singleSelection = false;
			}
			else if (_target != null) {
				_singleSelection = true;
			}

			try {
				_frame.setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
			}
			catch (IOException ioe) {
				System.out.println("Error Loading image: " + ioe);
			}
		}
		else {
			JPanel warnPanel = new JPanel(new GridBagLayout());
			warnPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			warnPanel.setBackground(Color.white);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;

			warnPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);

			add(warnPanel, BorderLayout.NORTH);

			// Deferred so the layout and paint update after the warning panel has been added.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Check target authentication state.
	 * 
	 * @param target
	 *            the target
	 * 
	 * @return true, if successful
	 */
	boolean checkTargetAuthenticationState(final Object target)
	{
		boolean authValue = false;

		// Stays empty when a "prt" target lists no MapElem device; the authentication query below
		// then uses that empty name.
		String printer = new String();

		String inValue = (String) target;
		try {
			if ((inValue == null) || (inValue.equals(""))) {
				return true;
			}

			// Targets shorter than 22 characters throw here. The outer catch logs the error and
			// the method returns false.
			String type = inValue.substring(22);

			// "prtSnmp" must be tested before "prt", since it also starts with "prt". SNMP targets
			// count as authenticated without a query.
			if (type.startsWith("prtSnmp")) {
				return true;
			}
			else if (type.startsWith("prt")) {
				try {
					Element connectedDevices = _conduit.getData(inValue + ".connectedDevices");

					for (ElementIterator iter = connectedDevices.iterator(); iter
							.hasNext();) {
						Element connectedDevice = iter.next();

						if (connectedDevice instanceof MapElem) {
							// When several MapElem devices are listed, the last one's name is the
							// one queried.
							printer = connectedDevice.getChild("name").stringValue();
						}
					}
				}
				catch (Exception e) {
				}
			}
			else {
				printer = (String) target;
			}

			try {
				// Any failure here, including a result that is not a BooleanElem, leaves authValue
				// false.
				if (((BooleanElem) _conduit.getData(printer + ".getDeviceAuthenticationState")).booleanValue()) {
					authValue = true;
				}
				else {
					authValue = false;
				}
			}
			catch (Exception e) {
			}
		}
		catch (Exception e) {
			System.out.println("Error HERE  :" + e.getMessage());
		}

		return authValue;
	}

	/**
	 * Creates the target list of ListElem.
	 * 
	 * @param target
	 *            one or more targets separated by semicolons
	 */
	protected void createTargetList(final String target)
	{
		StringTokenizer tokenizer = new StringTokenizer(target, ";");
		while (tokenizer.hasMoreTokens()) {
			// _targetList must already exist; refresh creates it fresh each time, so repeated
			// refreshes do not accumulate. StringTokenizer skips empty tokens, so "a;;b" adds two
			// elements.
			_targetList.add(new StringElem(tokenizer.nextToken()));
		}
	}

	/**
	 * Paints the table with data, setting of model and properties.
	 * 
	 * @param rowData
	 *            the data array
	 * @param columnData
	 *            the column data
	 */
	protected void paintTable(Object[][] rowData, String[] columnData)
	{
		DefaultTableModel tableModel = new DefaultTableModel(rowData, columnData);

		table = new MVPTable(tableModel, "") {
			private static final long serialVersionUID = 2945593358936838610L;

			public Dimension getPreferredScrollableViewportSize()
			{
				Dimension temp = getMaximumSize();
				// Any maximum height above 200 yields a 300-pixel viewport, and anything else
				// yields 200. For example, 250 gives 300 and 150 gives 200.
				temp.height = temp.height > MINIMUM_TABLEHEIGHT ? MAXIMUM_TABLEHEIGHT : MINIMUM_TABLEHEIGHT;
				return temp;

			}

			public boolean isCellEditable(int row, int column)
			{
				// Cells are read-only; selecting a row drives the detail panel instead.
				return false;
			}
		};

		// only allow single selection
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (columnData.length > 0) {
			for (int i = 0; i < columnData.length; i++)
				table.getColumnModel().getColumn(i).setCellRenderer(new TextAreaRenderer());
		}

		// redraw the panel for the selected row
		table.getSelectionModel().addListSelectionListener((new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				try {
					// Skips the intermediate events fired while a selection is still changing.
					if (e.getValueIsAdjusting()) {
						return;
					}
					ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
					int firstIndex = selectionModel.getMinSelectionIndex();
					int endIndex = selectionModel.getMaxSelectionIndex();
					for (int i = firstIndex; i <= endIndex; i++) {
						if (selectionModel.isSelectedIndex(i)) {
							// Row i maps to the _valueMap child keyed by its decimal string, so
							// row 3 reads "3". Rows and map keys must stay in the same order. When
							// the selection is cleared, no index matches, and drawPanel receives
							// the previous value.
							_selectedValue = (ListElem) _valueMap.getChild(String.valueOf(i));
						}
					}
					drawPanel(_selectedValue);
					rowSelected();
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}));
	}

	/**
	 * Rebuilds the target list from the target string and initializes the view again.
	 */
	public void refresh()
	{
		super.refresh();
		// A new list is built each time so the entries reflect only the current _target.
		_targetList = new ListElem();
		createTargetList(_target);
		eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);

		initialize();
	}

	/**
	 * Prompts the user whether to apply a complete configuration before the panel closes.
	 */
	public void shutDown()
	{
		// The component is unregistered from the cursor manager before the superclass shuts down.
		CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);

		super.shutDown();

		if (_complete) {
			ApplyDialog applyDlg = new ApplyDialog(_conduit, this);
			// applyAction runs only when the user chose Yes.
			if (applyDlg._yesPressed) {
				applyAction();
			}
		}
	}

	/**
	 * Throw message upon corresponding error code.
	 * 
	 * @param err_code
	 *            the error code
	 * @param msg
	 *            the message
	 */
	protected void throwMessage(int err_code, final String msg)
	{
		// The message is built as "<label>:<msg>". Codes not listed here, such as 1004, produce no
		// event.
		if (err_code == 1002) {
			eventOccurred(this, new String(_labels.getString("AUTH_ERROR") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1003) {
			eventOccurred(this, new String(_labels.getString("AUTH_CANCEL") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1009) {
			eventOccurred(this, new String(_labels.getString("AUTH_DUPLICATE") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1010) {
			eventOccurred(this, new String(_labels.getString("AUTH_BUSY") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1015) {
			eventOccurred(this, new String(_labels.getString("AUTH_DOES_NOT_EXIST") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1011) {
			eventOccurred(this, new String(_labels.getString("AUTH_FAIL_AUTHENTICATE") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1016) {
			eventOccurred(this, new String(_labels.getString("AUTH_FAIL_AUTHORIZE") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1017) {
			eventOccurred(this, new String(_labels.getString("AUTH_INVALID") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1018) {
			eventOccurred(this, new String(_labels.getString("AUTH_DEPENDENCY") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1019) {
			eventOccurred(this, new String(_labels.getString("AUTH_TOO_MANY") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if (err_code == 1020) {
			eventOccurred(this, new String(_labels.getString("AUTH_LOCKED_TOO_MANY_FAILED_AUTHENTICATIONS") + ":" + msg), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/**
	 * Gets the status message based on status code.
	 * 
	 * @param status
	 *            the code of status
	 * 
	 * @return the string of message
	 */
	protected String getStatus(int status)
	{
		String strStatus = "";
		// Returns a label key, not translated text. Any status other than 0, 1 or -1 yields an
		// empty string.
		if (status == 0) {
			strStatus = "AUTH_CONFIG_VERIFY_VERIFIED";
		}
		else if (status == 1) {
			strStatus = "AUTH_CONFIG_VERIFY_NOT_VERIFIED";
		}
		else if (status == -1) {
			strStatus = "AUTH_CONFIG_VERIFY_UNKNOWN";
		}
		return strStatus;
	}

	/**
	 * Runs when a row is selected. By default, this method does nothing and should be overridden if special handling is
	 * desired.
	 */
	protected void rowSelected()
	{
		// do nothing
	}

	/**
	 * 
	 * Used to render the contents of a cell in a JTable with a JTextArea allowing for easier viewing of the data
	 * contained within.
	 * 
	 * @dranotia_nls
	 * 
	 */
	class TextAreaRenderer extends JTextArea implements TableCellRenderer 
	{
		private static final long serialVersionUID = 8997335268965068916L;

		/** The unselected foreground color */
		private Color unselectedForeground;

		/** The unselected background color */
		private Color unselectedBackground;

		/**
		 * Constructs a TextAreaRenderer renderer and sets the LineWrap and WrapStyleWord to true.
		 */
		public TextAreaRenderer()
		{
			super();

			setLineWrap(true);
			setWrapStyleWord(true);
		}

		/**
		 * Sets the foreground color and keeps it as the unselected foreground.
		 * 
		 * @param c
		 *            the Color of the foreground you would like to use to draw the text
		 */
		public void setForeground(Color c)
		{
			super.setForeground(c);
			// Records the color as the unselected color. getTableCellRendererComponent calls
			// super.setForeground instead, so selection colors never overwrite this value.
			unselectedForeground = c;
		}

		/**
		 * Sets the background color and keeps it as the unselected background.
		 * 
		 * @param c
		 *            the Color of the background you would like to use to fill the area
		 */
		public void setBackground(Color c)
		{
			super.setBackground(c);
			unselectedBackground = c;
		}

		/**
		 * Overrides JComponent updateUI. Resets the UI property to a value from the current look and feel.
		 */
		public void updateUI()
		{
			super.updateUI();
			// Passing null clears the remembered colors, so unselected cells fall back to the
			// table's own colors after a look-and-feel change.
			setForeground(null);
			setBackground(null);
		}

		/**
		 * Returns the component used for drawing the cell. This method is used to configure the renderer appropriately
		 * before drawing.
		 * 
		 * @param table
		 *            the JTable that is asking the renderer to draw; can be null
		 * @param value
		 *            the value of the cell to be rendered; it is up to the specific renderer to interpret and draw this
		 *            value
		 * @param isSelected
		 *            true if the cell is to be rendered with the selection highlighted; otherwise false
		 * @param hasFocus
		 *            if true, render cell appropriately
		 * @param row
		 *            the row index of the cell being drawn; when drawing the header, the value of row is -1
		 * @param column
		 *            the column index of the cell being drawn
		 * 
		 * @return the component used for drawing the cell
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			// Pick the colors by selection state

			if (isSelected) {
				// Colors come from this class's table field, not the table argument, so the
				// renderer follows that table only.
				super.setForeground(AbstractSecuritySettings.this.table.getSelectionForeground());
				super.setBackground(AbstractSecuritySettings.this.table.getSelectionBackground());
			}
			else {
				super.setForeground((unselectedForeground != null) ? unselectedForeground
						: AbstractSecuritySettings.this.table.getForeground());
				super.setBackground((unselectedBackground != null) ? unselectedBackground
						: AbstractSecuritySettings.this.table.getBackground());
			}
			// Cell values must be Strings; any other type throws ClassCastException.
			setText((String) value);

			// Use the focus colors for a focused editable cell.
			if (hasFocus && AbstractSecuritySettings.this.table.isCellEditable(row, column)) {
				super.setForeground(UIManager.getColor("Table.focusCellForeground"));
				super.setBackground(UIManager.getColor("Table.focusCellBackground"));
			}

			// Since the renderer is a component, we must set the size.
			setSize(AbstractSecuritySettings.this.table.getColumnModel().getColumn(column).getWidth(), getPreferredSize().height);

			// The row height is set only when this cell needs more height, because setRowHeight
			// triggers a new layout and repaint that would render the row again.
			if (AbstractSecuritySettings.this.table.getRowHeight(row) < getPreferredSize().height) {
				AbstractSecuritySettings.this.table.setRowHeight(row, getPreferredSize().height);
			}

			return this;
		}
	}
}
