package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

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
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FindResults extends MVPanel implements DataListener,EventListener,ListDataListener,ListSelectionListener {
	
    private static final long serialVersionUID = -267099184454812461L;

    /** The minimum amount of time, in milliseconds, between clicking on a device's label and when
	 *  the group of devices selected is broadcasted via an event.
	 */
	private static final int BROADCAST_DELAY = 1100;
	
	/** The font to use for each of the device labels within the device list. */
	private static final Font DEVICELIST_FONT = FontFactory.getInstance().getFont(
		"SansSerif", Font.PLAIN, 11);
	
	/** The device images. */
	private static Hashtable<String, ImageIcon> _icons = new Hashtable<String, ImageIcon>(5);
	
	/* The folder to retrieve the list of devices for. */
	private String _folder;

	/* The user data folder this panel is associated with. */
	private String _userData = null;

	/* A label describing the information contained within the panel. */
	private String _title = null;
	
	/** The title label. */
	private MVPLabel _titleLabel;
		
	/** The list of devices. */
	private MVPList _deviceList = new MVPList(new SortedListModel(), "deviceFactory");
	// Authorization and authentication state tracking.
	private LocalConduit _localConduit = LocalConduit.getInstance();
	/**
	 * Keyed by the full device object name, including DEVICE_PATH. It is replaced whole by each
	 * dataUpdate() response for "SessionBased.AuthorizedDeviceList".
	 */
	private Hashtable _localConduitDeviceList = new Hashtable();
	/**
	 * This map and the two authorization and authentication state maps below are keyed by the bare
	 * adapter id, with DEVICE_PATH stripped. handleAuthorizedState() and
	 * handleAuthenticatedState() add the prefix back before looking up labels.
	 */
	private Hashtable _adapterConnectedDeviceList = new Hashtable();
	private Hashtable _adapterAuthorizedState = new Hashtable();
	private Hashtable _deviceAuthenticatedState = new Hashtable();
	/**
	 * Every new DeviceLabel starts with _passwordSet and _authenticationSet copied from this
	 * value, so labels begin as neither red nor restricted until the adapter state maps say
	 * otherwise.
	 */
	private String _authorizedCapabilty = "true";
	
	/** The Button to select all capable devices */
	private MVPButton _selectAllCapable = null;
	
	/** Keep track of the mapping between the labels' ids and the labels. */
	private Map _devices = new HashMap(50);
	
	/** The current filter expression. */
	private String _filter;
	
	/** The filter expression for which devices should is capability by. */
	private String _capability;

	/** Delays broadcasting the selected devices. */
	private Timer _timer;
		
	/** The filtered folder uses within this panel. */
	private String _filteredFolder = null;
	
	/** The temporary folder used to set the capability. Initially, capability is set over all
	devices.  However, if the devices list is filtered, capability would set over a filtered list 
	induced by setting the filter. */
	private String _capableFolder = null;
	
	/** The filter selection panel used to set the filter properties. */
	private VisualProxy _filterSelectionPanel = null;
	
	/** The thread which contains all of the main request associated with this panel. */
	private int _threadId = new Random(System.currentTimeMillis()).nextInt(10);
	
	/** Flags what should be broadcasted when browsing folders. */
	private boolean _broadcastFilteredFolders;
	
	/** The popup menu provider key for when requesting the list of devices. */
	private static final String POPUP_MENU_PROVIDER_KEY = "deviceFactory";
	
	/** The prefix the name of the devices that this panel contains. */
	private static final String DEVICE_PATH = POPUP_MENU_PROVIDER_KEY + ".devices.";
	
	static {
		try { // load images

			// Each key under "DeviceNode" maps to an image path stored at "DeviceNode.<key>". One
			// IOException ends the loop, so keys after the failing one get no icon.
			Enumeration keys = _core.getKeys("DeviceNode");
			while (keys.hasMoreElements()) {
				String next = (String) keys.nextElement();
				_icons.put(next, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + next))));
			}

		} catch (IOException e) {
			System.err.println("Error loading FindResults icons: " + e.getMessage());
		}
	}
	
	/**
	 * Creates a find results object which is initialized with the provided set of properties.
	 * 
	 * @param properties Mapping between the string describing the property to its associated value.
	 * <ul>
	 * <li>Title - The title label.  This label will be set for the list of devices.  This value is
	 * optional.</li>
	 * <li>Capability - A filter used to determine who is capable or not.  This value is optional.
	 * </li>
	 * <li>Filtering - Flags whether a filter selection panel should be created to change the devices
	 * filter against.  This value defaults to false.</li>
	 * <li>Selection - Flags the kind of selection model the device list should be.  The possible
	 * values includes the following:
	 * 	<ul>
	 *		<li>Multiple - Allows multiple devices to be selected (DEFAULT)</li>
	 *		<li>Single - Only allows a single device to be selected.</li>
	 *		<li>None - Devices cannot be selected.</li>
	 *	</ul>
	 * </li>
	 * <li>DoubleClickAction - The action to perform when the user double clicks on a device.</li>
	 * <li>BroadcastFilteredFolders - Flags whether the temporary, filtered folder is broadcasted
	 * along with the folder.  If false, only the folder is broadcasted.  If true (DEFAULT), the
	 * folder and the temporary, filtered folder are made available for other components to
	 * register for.</li>
	 * <li>BroadcastDelay - The delay, in milliseconds, before the selected devices are broadcasted.
	 * The value of this property is an integer.  Default is 1100 milliseconds.</li>
	 * </ul>
	 */
	public FindResults(OutputConduit conduit, Hashtable properties) {
		super(conduit);
		
		// Get a thread to execute specific methods against for the virtual proxy.
		_threadId = conduit.getFreeThread();
		
		// Figure out if the factory is capable, since there is no capable column displayed within
		// the table, we have to do the next best thing.  If no capability filter is defined, then
		// everybody is capable; otherwise, try and tokenize based on newline characters.
		_capability = properties.containsKey("Capability")?
			(String) properties.get("Capability"): "true\n";

		// Flags whether the temporary, filtered folder is broadcasted along with the folder.
		// Defaults to true.
		_broadcastFilteredFolders = properties.containsKey("BroadcastFilteredFolders")?
			((Boolean) properties.get("BroadcastFilteredFolders")).booleanValue(): true;
				
		// Create the layout for holding the title, selection all capable button, and the filter selection panel.
		setLayout(new BorderLayout());
		
		try {	
			// Used to receive a list of frequently used devices that the user wishes to associated to.			
			_userData = conduit.callRule("GetPersistentData",
					new ListElem().add("user")).stringValue();
			
			// Listen on the list of frequent tasks, so we can enable or disable the popup menu
			// when the user right clicks on it.
			conduit.addObserver(_userData, "MarkVision.FrequentTasks", this);

		// Don't inform of a problem accessing the persistent data, just don't subscribe to it
		// (i.e. ignore if devices can be added to a frequently used folder).
		} catch (OutputConduitException oce) {}

		// Modified local entry
		_localConduit.addLocalObserver(this,"modifiedLocalEntry");
		
		// Add the optional header portion to this panel, which includes a title label, the select all
		// capable devices button, and the filter selection panel.
		JPanel header = new JPanel();
		header.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		if (properties.containsKey("Title")) {
			_titleLabel = (MVPLabel) properties.get("Title");
			_titleLabel.setLabelFor(_deviceList);
			_title = _titleLabel.getText();
			
			// add the title to the upper left hand corner
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			header.add(_titleLabel, gbc);
		}
								
		// Check if the device list allows selection at all. This is the default action.
		boolean disabled = properties.containsKey("Selection")?
			!((String) properties.get("Selection")).equals("None"): true;
		
		// Check if the selection model supports single selection.
		boolean singleSelectionOnly = properties.containsKey("Selection")?
			((String)properties.get("Selection")).equals("Single"): false;
			
		if (disabled && !singleSelectionOnly) {
			// Create the select all capable devices button.  Iterates through the device list
			// acquiring the capable devices and adds those, while removing the ones who are
			// not capable.  In order for a device to be considered capable, capability must
			// evaluate to true and authentication password must be set.
			ImageIcon selectAllIcon = null;
			try {
			    selectAllIcon = new ImageIcon(ImageLoader.getImage("/graphics/allcapable.gif"));
			}
			catch (IOException e) {
				System.err.println("Error loading allcapable icon: " + e.getMessage());
			}
			
			_selectAllCapable = new MVPButton(selectAllIcon,"SelectAllCapableDevices");
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.startsWith("hp-ux") || osName.startsWith("aix") || osName.startsWith("linux")) {
				// These platforms get 25 pixels of padding instead of 10. For example, a 16 by 16
				// icon gives a 41 by 41 button rather than 26 by 26.
				_selectAllCapable.setPreferredSize(new Dimension(selectAllIcon.getIconWidth()+25, selectAllIcon.getIconHeight()+25));
			}
			else {
				_selectAllCapable.setPreferredSize(new Dimension(selectAllIcon.getIconWidth() + 10, selectAllIcon.getIconHeight() + 10));
			}
			
			_selectAllCapable.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onSelectAllCapable();
				}
			});
			
			// ...and add it to the header portion of this panel, next to the title label.
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			header.add(_selectAllCapable);
		}
				
		if (properties.containsKey("Filtering") && ((Boolean) properties.get("Filtering")).booleanValue()) {
			// Filtering is enabled.  Create the necessary filter panel and add it to the header portion.
			_filterSelectionPanel = _conduit.requestVisualProxy("clientui.filter.FilterSelectionPanel");
			// The filter panel's type 0 event carries the new filter string. setFilter() talks to
			// the conduit, so it runs on the proxy thread. The folder broadcast is then handed
			// back to the Swing thread, because the filtered folder may have changed.
			_filterSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION,
				new MVEventListener() {
					public boolean eventOccurred(final Object source, final Object param, final int type) {
						// Do the work asynchronously, so the window can be repainted properly.
						_conduit.post(_threadId, new Runnable() {
							public void run() {
								setFilter((String) param);
								
								_deviceList.clearSelection();
								
								if (_broadcastFilteredFolders) {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											broadcastFolderEvent();
										}
									});
								}
							}
						});
						
						return true;
					}
				});
			
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 2;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			header.add((javax.swing.JComponent) _filterSelectionPanel, gbc);
		}

		// Add the header portion to the north of this panel, keeping its height minimal.
		add(header, BorderLayout.NORTH);
		
		// Set the action to perform when the user double clicks on a device within the devices list.
		_deviceList.setDoubleClickAction((Action) properties.get("DoubleClickAction"));
				
		// Set the selection model according to whether or not selection is enabled or disabled.
		_deviceList.setSelectionModel(disabled?
			(ListSelectionModel) _deviceList.getModel(): new DefaultListSelectionModel() {
				private static final long serialVersionUID = -8086615327345943531L;
				public void addSelectionInterval(int index0, int index1) {}
				public void clearSelection() {}
				public void removeSelectionInterval(int index0, int index1) {}
				public void setSelectionInterval(int index0, int index1) {}
			});
			
			
		if (singleSelectionOnly) {
			_deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		_deviceList.addListSelectionListener(this);
		// Every list value must be a DeviceLabel, including the "Loading..." placeholder, because
		// each row is drawn by the label itself.
		_deviceList.setCellRenderer(new DefaultListCellRenderer(){
			private static final long serialVersionUID = -4390701457985518257L;
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected, boolean cellHasFocus) {
				DeviceLabel label = (DeviceLabel)value;
				return label.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
		// Add the ability to show tool tips when the mouse is accordingly over a particular list entry.
		if (disabled) {
			_deviceList.addMouseMotionListener(new MouseMotionListener() {
				public void mouseDragged(MouseEvent e) {
					mouseMoved(e);
				}
	
				public void mouseMoved(MouseEvent e) {
					// locationToIndex() returns -1 only for an empty list. Otherwise it returns
					// the nearest row, even below the last entry.
					int index = _deviceList.locationToIndex(e.getPoint());			
					_deviceList.setToolTipText(index != -1?
						((DeviceLabel) _deviceList.getModel().getElementAt(index)).getToolTipText(): null);
				}
			});
		}

		// Create an input map detecting when a key was pressed, namely the delete key.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "removeKey");

		// Add the generic action to perform when the user hits the remove key.
		getActionMap().put("removeKey", new AbstractAction("removeKey") {
            private static final long serialVersionUID = 4055323217551445215L;

            public void actionPerformed(ActionEvent e) {
				onRemoveDevices();
			}
		});

		
		// If title is defined, add a list data listener to the device list model.
		if (_title != null) {
			_deviceList.getModel().addListDataListener(this);
		}
		
		// Add the device list in a scroll pane to this panel.
		JScrollPane scrollPane = new JScrollPane(_deviceList);
		add(scrollPane, BorderLayout.CENTER);
		
		// Create the timer used to broadcast a device event when the user selects a particular
		// device list entry, if selection is enabled.
		if (disabled) {
			// Set the timer, so the selected devices are broadcasted after a certain amount
		    // time passes.
			_timer = new Timer(properties.containsKey("BroadcastDelay")?
				((Integer) properties.get("BroadcastDelay")).intValue(): BROADCAST_DELAY,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						broadcastDeviceEvent();
					}
				});
			// One-shot timer, so each selection change pushes the broadcast back by the full
			// delay. For example, with the 1100 ms default, clicks at 0 ms and 800 ms broadcast
			// once, at 1900 ms.
			_timer.setRepeats(false);
			
			// While the list is being scrolled, restart a running timer to postpone
			// broadcasting the selected devices.
			scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					if (_timer.isRunning()) {
						_timer.restart();
					}
				}
			});
		}	

		// Set the initial filter on the thread that contains all of the main virtual proxy requests.
		_conduit.post(_threadId, new Runnable() {
			public void run() {
				setFilter("true\n");
			}
		});
	}

	/**
	 * Receive the list of devices that the user has been authorized to access.
	 */
	public void dataUpdate(Hashtable results) {
		// The results must hold a MapElem under this key. Without an "AuthorizedDeviceList" child,
		// the previous list is kept.
		MapElem map = (MapElem) results.get("SessionBased.AuthorizedDeviceList");
		if (map.hasChild("AuthorizedDeviceList")) {
			_localConduitDeviceList = (Hashtable) map.getChild("AuthorizedDeviceList").objectValue();
		}
	}

	/**
	 * Failures retrieving the authorized device list are ignored.
	 */
	public void dataRequestFailed(GetDataException e) {
	}
	
	/**
	 * Update the title label, appending the size of the list of devices currently maintained
	 * by the list.  If no folder is set, the title label will be set to its default value.
	 */
	public void contentsChanged(ListDataEvent e) {
		if (_titleLabel == null) {
			return;
		}
		// For example, a title of "Devices" with 12 listed rows reads "Devices (12)". With no
		// folder, the plain title is shown.
		_titleLabel.setTextLiteral(_title + (_folder != null? " (" + _deviceList.getModel().getSize() + ")": ""));
		_titleLabel.revalidate();
		_titleLabel.repaint();
	}
	
	/**
	 * Handle when the folder has been removed, the devices have been added or removed, and
	 * the name has changed for a particular device.
	 */
	public void event(final String objName, final String event, final Element data) {

		// Password changes are applied at once on the calling thread. The last branch below skips
		// them so that they are not also read as capability changes.
		if (event.equals("passwordChanged")) {
			handlePasswordChanged(objName, data);
		}
		
		if( event.equals("MarkVision.FrequentTasks") ){
			_deviceList.enableContextMenu(POPUP_MENU_PROVIDER_KEY); 
		}
		
		// handle all events in the proxy thread in case something needs to be done to the proxy
		// such as shutting it down
		_conduit.post(_threadId, new Runnable(){
			public void run(){
				if (event.equals("folderBeingRemoved")) {
					/* Remove any observers from the devices retrieved from the folder
					   and set the list to be disabled.  The provider should be shutting
					   this proxy down anyway. */
					try {
						disassociateWithFolder();
		
					} catch (RemoveObserverException roe) {
						// Can't stop listening to the folder from being removed...
						// Let the user believe that folder is still there...but useless...
						// (i.e. cannot add or remove devices from the folder)
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setEnabled(false);
							}
						});
					}
		
				} else if (event.equals("SecurityStatusChanged")) {
					if (_devices.containsKey(objName)) {
						boolean isNoid = data.getChild("isNoid").booleanValue();
						DeviceLabel label = ((DeviceLabel)_devices.get(objName));
						label.setNoidState(isNoid);
					}				
					_deviceList.revalidate();
					_deviceList.repaint();
		
				} else if( event.equals("nameChange") ) {
	
					// Queue this event so that it can happen once SwingUtilities is done with
					// its removeListCellEditors/addListCellEditors.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							_deviceList.removeListSelectionListener(FindResults.this);
							try {
								Object[] selected = _deviceList.getSelectedValues();
		
								DeviceLabel label = (DeviceLabel) _devices.get (objName);
								label.setText(data.stringValue());
								SortedListModel model = (SortedListModel) _deviceList.getModel();
								model.setItemChanged(label);
								
								int[] newSelection = new int[selected.length];
								for (int i = 0; i < selected.length; i++) {
									newSelection[i] = model.getIndexOf(selected[i]);
								}
									
								_deviceList.setSelectedIndices(newSelection);
							}
							// protect against NPE on label being removed before rename completes
							catch(NullPointerException e) {}
							
							_deviceList.addListSelectionListener(FindResults.this);
						}
					});
					
				} else if( objName.equals(_folder) || objName.equals(_filteredFolder) ) {
			
					if( event.equals("newDevices") ) {
						
						// Note the size of the topic's array data is the number of additional devices.
						final Vector newLabels = new Vector(data.getNumChildren(), 1);
						
						// Go through each device flagged by the event and build up a list of devices.
						for (ElementIterator i = data.iterator(); i.hasNext(); ) {
							String deviceName = i.next().stringValue();
							try { 
								_conduit.addObserver(deviceName,"SecurityStatusChanged",FindResults.this);
							} catch (AddObserverException e) {
								System.out.println( " AddObserver Exception :: " + e);
							}			
	
							// A device already in _devices keeps its existing label, so repeated
							// "newDevices" events do not create duplicates.
							if (!_devices.containsKey(deviceName)) {
								// Device does not exist in the list, create a new device label for it.
								boolean isNoid = false;
								try {
									// If the query fails, the device is treated as communicating.
									isNoid = _conduit.callMethod(deviceName, 
											"isNoid", 
											ListElem.EMPTY_LIST).booleanValue();
								}
								catch (MethodException me) {}
								DeviceLabel dl = new DeviceLabel(deviceName, isNoid);
								_devices.put (deviceName, dl);
								newLabels.addElement(dl);
							}
						}
	
						// There is at least one (1) new device which requires the following things to occur:
						//   1. Adds the new device labels into the formatted devices list maintained by this
						//      panel. This way, the devices can be updated individually.
						//   2. Add observers to each of the devices for the "name" change event and build the
						//      initial data response message that will be utilized later.
						if (newLabels.size() > 0) {
							// Add the labels to the device list.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									((SortedListModel) _deviceList.getModel()).addItems(newLabels);

									_deviceList.revalidate();
									_deviceList.repaint();
								}
							});
							

							// Set up the request for the initial data of each new device.
							final Vector initialData = new Vector(data.getNumChildren() * 3, 1);
							final Vector observers = new Vector(data.getNumChildren(), 1);
							final Vector psDevices = new Vector();
							for (ElementIterator i = data.iterator(); i.hasNext(); ) {
								final String device = i.next().stringValue();
								// Ids whose part after DEVICE_PATH starts with "ps" are print
								// servers. Only these receive the password observer and the two
								// adapter state requests. This loop covers every device in the
								// event, not only the new labels.
								if((device.substring(DEVICE_PATH.length())).startsWith("ps") == true){
									psDevices.addElement(device);
								}
								observers.addElement(device);
								initialData.addElement(device + ".getName");
								initialData.addElement(device + ".configuration.summary.modelName");
								// Request the family id of the device.
								initialData.addElement(device + ".familyId");
								initialData.addElement(device + ".connectedDevices");
								if((device.substring(DEVICE_PATH.length())).startsWith("ps") == true){
								  initialData.addElement(device + ".getAdapterAuthorizedState" );
								  initialData.addElement(device + ".getDeviceAuthenticationState" );
								}
							}			        
							
							// Add an observer to each of the devices here, once processing is out of the
							// SwingUtilites loop.
							_conduit.addObserver(observers, "nameChange", FindResults.this,
								new AddObserverAdapter());

							if( psDevices.size() > 0 ){
								// Add an observer on all of the print servers for password changes.
								_conduit.addObserver(psDevices, "passwordChanged", FindResults.this,
									new AddObserverAdapter());           
							}
							
							// Make the initial data response for all of the devices, updating the device labels 
							// with their printer names and model names.
							_conduit.getData(initialData, new DataListener() {
								public void dataRequestFailed(GetDataException dre) {}
								
								public void dataUpdate(Hashtable results) { 

									// Result keys are the request names built above, dispatched by
									// suffix. A key matching none of the suffixes is read as a
									// ".familyId" result.
									for (Enumeration e = results.keys(); e.hasMoreElements();){
										try{
											String key = (String) e.nextElement();
											
											// Check if this is a printer name attribute and if it needs to be updated.
											if (key.endsWith(".getName")) {
												// Name results go through the same "nameChange" path
												// as live renames, so they are applied on the Swing
												// thread with the selection preserved.
												event(key.substring(0, key.length() - ".getName".length()),
													"nameChange", (Element) results.get(key));
													
											// Check if this is the device's model name and needs to be updated.
											} else if (key.endsWith(".configuration.summary.modelName")) {
												((DeviceLabel) _devices.get(key.substring(0,
													key.length() - ".configuration.summary.modelName".length())))
														.setToolTipText(((Element) results.get(key)).stringValue());
											
												((DeviceLabel) _devices.get(key.substring(0,
													key.length() - ".configuration.summary.modelName".length())))
														.setModelName(((Element) results.get(key)).stringValue());
													
											// Check if this is the connected devices attribute and it need to be updated
											} else if(key.endsWith(".connectedDevices")){
												String adapterName = key.substring(0,key.length() -".connectedDevices".length());
												// The 22 characters stripped here are the length of
												// DEVICE_PATH, "deviceFactory.devices." (13 + 1 + 7
												// + 1). The adapter maps are therefore keyed by the
												// bare id, so "deviceFactory.devices.ps1" is stored
												// as "ps1". Ids that do not begin with DEVICE_PATH
												// would be cut at the wrong place.
												adapterName = adapterName.substring(22);
												// The connected devices of an adapter are recorded
												// only the first time. Later responses for the same
												// adapter are ignored.
												if(adapterName.startsWith("ps") == true && _adapterConnectedDeviceList.containsKey(adapterName) == false ){
													Vector deviceVector = new Vector();
													ElementIterator iter = ((Element) results.get(key)).iterator();
													while(iter.hasNext()){
														Element device = iter.next();
														// Only map entries carry a "name" child. Other
														// entries are skipped.
														if(device instanceof MapElem){
														 deviceVector.addElement(device.getChild("name").stringValue());
														}
													}
													_adapterConnectedDeviceList.put(adapterName, deviceVector);
												}
											} else if(key.endsWith(".getAdapterAuthorizedState") ){
												String adapterName = key.substring(0,key.length() -".getAdapterAuthorizedState".length());
												adapterName = adapterName.substring(22);
												if(adapterName.startsWith("ps") == true ){
												  Element result = ((Element) results.get(key));
												  // A result that is not a BooleanElem counts as
												  // authorized.
												  boolean state = true;
												  if(result instanceof BooleanElem){
													  state = ((BooleanElem)result).booleanValue();
													  _adapterAuthorizedState.put(adapterName, new Boolean(state)); 
												  }
												  _adapterAuthorizedState.put(adapterName, new Boolean(state));
												}
											} else if(key.endsWith(".getDeviceAuthenticationState")){
												String adapterName = key.substring(0,key.length() -".getDeviceAuthenticationState".length());
												adapterName = adapterName.substring(22);
												if(adapterName.startsWith("ps") == true ){
												  Element result = ((Element) results.get(key));
												  // A result that is not a BooleanElem counts as
												  // authenticated.
												  boolean state = true;
												  if(result instanceof BooleanElem){
													  state = ((BooleanElem)result).booleanValue();
													  _deviceAuthenticatedState.put(adapterName, new Boolean(((BooleanElem)result).booleanValue())); 
												  }else{
												    _deviceAuthenticatedState.put(adapterName, new Boolean(state));
												  }
												}												
											}
											else {
												// Set the familyId from the retrieved response.
												( (DeviceLabel) _devices.get(key.substring(
													0, key.length() - ".familyId".length() ))).setFamilyId(((Element)
													results.get(key)).intValue());
											}
										}
										catch(NullPointerException e1){} // Disregard the possibility of the device was removed by the user while this was processing
									}					
									// Labels created above, and their connected devices, get their
									// red state and tool tips only after the adapter maps are
									// filled.
									handleAuthorizedState();
									handleAuthenticatedState();
									// Update the device list by forcing the an invalidation and a revalidation. The
									// repaint() call should take care of both from happening.
									_deviceList.revalidate();
									_deviceList.repaint();
								}
							});	
            		    }
      		        } else {
   	                    // Note the size of the topic's array data is the number of devices removed.
	                    final LinkedList removedLabels = new LinkedList();
	
	                    // Go through each device flagged by the event and build up a list of device ids.
	                    final Vector removedDevices = new Vector(data.getNumChildren(), 1);
	                    for (ElementIterator i = data.iterator(); i.hasNext(); ) {
	                        String device = i.next().stringValue();
						
	                        removedLabels.add(_devices.get(device));
						
	                        _devices.remove(device);
	                        removedDevices.addElement(device);
	                    }
					
	                    // Remove the observers for the removed devices.
	                    if( removedDevices.size() > 0 ) {
		                    _conduit.removeObserver(removedDevices, "nameChange", FindResults.this,
			                    new RemoveObserverAdapter());
		                    _conduit.removeObserver(removedDevices, "SecurityStatusChanged", FindResults.this,
			                    new RemoveObserverAdapter());
		                    _conduit.removeObserver(removedDevices, "passwordChanged", FindResults.this,
			                    new RemoveObserverAdapter());
	                    }
					
	                    // Remove all of the labels from the device list.
	                    SwingUtilities.invokeLater(new Runnable() {
		                    public void run() {
			                    // Remove the data listener, so the title label is not updated
			                    // for each removed item.
			                    _deviceList.getModel().removeListDataListener(FindResults.this);
						
			                    // Now, according to the list of items removed, remove the
			                    // items from the device list model.
								SortedListModel model = (SortedListModel) _deviceList.getModel();
			                    for (Iterator i = removedLabels.iterator(); i.hasNext(); ) {
									model.removeItem(i.next());
			                    }
						
								_deviceList.revalidate();
								_deviceList.repaint();
					            _deviceList.getModel().addListDataListener(FindResults.this);
					
					            // Update the title label now that the list has changed.
					            contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0));
			                }
		                });
	                }
	            } else if (!event.equals("passwordChanged")) {
					// Events from the capability folder flag the listed devices as capable or not.
					for (ElementIterator i = data.iterator(); i.hasNext(); ) {
						String device = i.next().stringValue();
						if (_devices.containsKey(device)) {
							((DeviceLabel) _devices.get(device)).setCapable(event.equals("newDevices"));
						}
					}
					_deviceList.revalidate();
					_deviceList.repaint();
				}
			}
		});
	}
	
	/**
	 * The event handler that handles when multiple events have been fired.  These events
	 * are filtered against.  Ensure that the event type is EventListener.  If the source
	 * of the event is not this object or if the value of the event is not the same as
	 * the popup menu provider key, select the associated list items.
	 */
	public boolean eventOccurred(Object source, Object value, int type) {
		
		// The superclass decides first whether this event is accepted at all. A rejected event is
		// neither handled here nor reported as handled.
		if (super.eventOccurred(source, value, type)) {
			
			// Type 0 carries a ";"-separated list of device ids. Events sent by this panel itself,
			// or naming the popup menu provider key, are ignored. Ids not held in _devices are
			// skipped.
			if( source != this && type == MVEventListener.EVENT_SELECTION && 
					!value.toString().equals(POPUP_MENU_PROVIDER_KEY) ){
				
				StringTokenizer t = new StringTokenizer((String) value, ";");
		
				// Collect the labels of the devices named by the event.
				LinkedList indices = new LinkedList();
				while (t.hasMoreTokens()) {
					DeviceLabel label = (DeviceLabel) _devices.get(t.nextToken());
					if (label != null) {
						indices.add(label);
					}
				}
		
				// Create the selection interval against the device list, making sure to ignore
				// the list selection listener.
				int selectedIndices[] = new int[0];
				SortedListModel model = (SortedListModel) _deviceList.getModel();
				// Indices are collected in ascending model order.
				for (int i = 0; i < model.getSize(); i++) {
					if (indices.contains(model.getElementAt(i))) {
						int[] temp = new int[selectedIndices.length + 1];
						for (int j = 0; j < selectedIndices.length; j++) {
							temp[j] = selectedIndices[j];
						}
						temp[selectedIndices.length] = i;
						selectedIndices = temp;
					}
				}
		
				// Selection set on behalf of another component is not broadcast back, so the
				// listener is detached while the list is changed.
				_deviceList.removeListSelectionListener(this);
				
				// Select the collected indices in the list of devices.
				_deviceList.setSelectedIndices(selectedIndices);	
				_deviceList.addListSelectionListener(this);
				
				_deviceList.repaint();
				
			} else if (type == MVEventListener.EVENT_CUSTOM && source != this) {

				// Handle the case when the selected devices should be removed from the
				// list of discovered devices.
				if( isShowing() && ((String) value).startsWith("RemoveDevices") ) {
					onRemoveDevices();
					
				} else {
					return false;
				}
			}

			return true;
		}
		return false;
	}
	
	/**
	 * Update the labels of the print servers and their connected devices according to
	 * their authentication state.
     */
    void handleAuthenticatedState(){
        
        String targetDevice = null;
        boolean authenticatedState = true;
        int i =0;
        for(Enumeration e = _deviceAuthenticatedState.keys();e.hasMoreElements(); ){
            String adapterKey = (String)e.nextElement();
            String adapterId = DEVICE_PATH + adapterKey;            
            authenticatedState = ((Boolean)_deviceAuthenticatedState.get(adapterKey)).booleanValue();

            // An unauthenticated adapter and its connected devices are marked. An authenticated
            // one has its devices restored through resetAuthenticatedView.
            if(authenticatedState == false){
                changeAuthenticatedView(DEVICE_PATH + adapterKey,authenticatedState);
                if(_adapterConnectedDeviceList.containsKey(adapterKey)){
                    Vector deviceVector = (Vector)_adapterConnectedDeviceList.get(adapterKey);
                    int totalDevices = deviceVector.size();
                    for(int j=0; j<totalDevices; j++){
                        targetDevice = (String)deviceVector.elementAt(j);
                        changeAuthenticatedView(targetDevice,authenticatedState);
                    }
                }
            }else{
                resetAuthenticatedView(adapterId);
                if(_adapterConnectedDeviceList.containsKey(adapterKey)){
                    Vector deviceVector = (Vector)_adapterConnectedDeviceList.get(adapterKey);
                    int totalDevices = deviceVector.size();
                    for(int j=0; j<totalDevices; j++){
                        targetDevice = (String)deviceVector.elementAt(j);
                        resetAuthenticatedView(targetDevice);
                    }
                }
            }
        }
        _deviceList.revalidate();
        _deviceList.repaint();
        
    }

	/**
	 * Helper function to change the authenticated view of the device
     * 
     * @param deviceId The device whose label is changed
     * @param authenticatedState The authentication state of the device
     */
    void changeAuthenticatedView(String deviceId, boolean authenticatedState){
        if(_devices.containsKey(deviceId)){
          ((DeviceLabel)_devices.get(deviceId)).setToolTipText(_labels.getString("UnauthenticatedDevice"));
		  ((DeviceLabel)_devices.get(deviceId)).setAuthentication(authenticatedState);
		  ((DeviceLabel)_devices.get(deviceId)).repaint();
		  ((DeviceLabel)_devices.get(deviceId)).revalidate();
        }
    }

    private void resetAuthenticatedView(String deviceId) {
        if (_devices.containsKey(deviceId)) {
            DeviceLabel label = (DeviceLabel) _devices.get(deviceId);
            label.setAuthentication(true);
            if (label._passwordSet) {
                label.setToolTipText(label.getModelName());
            }
            label.repaint();
        }
    }

	/**
	 * Decide which set of devices would be affected if a print server was password protected
	 * and the user has no authorization for it, and update their labels.
	 */
	void handleAuthorizedState() {
		String targetDevice = null;
		boolean state = true;
		boolean found = false;
		int i = 0;
		Vector data = new Vector(1, 1);
		data.addElement("SessionBased.AuthorizedDeviceList");
		// The response arrives through dataUpdate(). The loop below uses the device list as last
		// stored there.
		_localConduit.getData(data, this);
		for (Enumeration e = _adapterAuthorizedState.keys();e.hasMoreElements();) {
			String adapterKey = (String) e.nextElement();
			String adapterId = DEVICE_PATH + adapterKey;            
			state = ((Boolean)_adapterAuthorizedState.get(adapterKey)).booleanValue();
			
			// With an empty session list, found stays false. An adapter is then treated as
			// restricted whenever its authorized state is false.
			if ( _localConduitDeviceList.size() > 0 ) {
				found = _localConduitDeviceList.containsKey(adapterId);
			}

			// A restricted adapter and all its connected devices are marked. Every other adapter,
			// and its devices, are restored to the unrestricted view.
			if( state == false && found == false ){
				changeView(DEVICE_PATH + adapterKey,state);
				if(_adapterConnectedDeviceList.containsKey(adapterKey)){
					Vector deviceVector = (Vector)_adapterConnectedDeviceList.get(adapterKey);
					int totalDevices = deviceVector.size();
					for(int j=0; j<totalDevices; j++){
						targetDevice = (String)deviceVector.elementAt(j);
						changeView(targetDevice,state);
					}
				}
			}
			else{
				resetView(adapterId,true);
				if(_adapterConnectedDeviceList.containsKey(adapterKey)){
					Vector deviceVector = (Vector)_adapterConnectedDeviceList.get(adapterKey);
					int totalDevices = deviceVector.size();
					for(int j=0; j<totalDevices; j++){
						targetDevice = (String)deviceVector.elementAt(j);
						resetView(targetDevice,true);
					}
				}
			}
		}
		_deviceList.revalidate();
		_deviceList.repaint();
	}
	
	
	/**
	 * Helper function to check to see if the target's authorized state.  Check to see if the
	 * target's is an adapter or a device.  If it's an adapter, check the authorized state.  In
	 * addition, check the local SessionBased entry to see if this user has access rights.  If the
	 * target's is a device, then get the parent adapter, then check both the authorized state and
	 * from the local SessionBased entry.  
	 */
	boolean checkTargetAuthorizedState(Object obj) {
		// Unlike the authentication check, any failure here leaves the result false, so the device
		// is not selected.
		boolean authorizedState = false;
		String parentDevice = new String();
		String targetKey = (String) obj;
		boolean found = false;
		
		Vector data = new Vector(1, 1);
		data.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(data, this);
		
		if (targetKey == null || targetKey.equals("") ) {
			return true;
		}
		// targetKey must begin with DEVICE_PATH. The "prtSnmp" test has to come before the "prt"
		// test, since both share that prefix.
		String targetId = targetKey.substring(DEVICE_PATH.length());
		if (targetId.startsWith("prtSnmp")) {
			return true;
		}
		if (targetId.startsWith("prt")){ 
			try{
				ElementIterator iter = _conduit.getData(targetKey + ".connectedDevices").iterator();
				while(iter.hasNext()){
					Element device = iter.next();
					if(device instanceof MapElem){
                        // When several map entries are present, the last one names the parent
                        // adapter.
                        parentDevice = device.getChild("name").stringValue();
					}
				}
			}
			catch(Exception e){
			}
		}
		else{
			parentDevice = (String) obj;
		}
		
		try {
			if ( _localConduitDeviceList.size() > 0) {
				found = _localConduitDeviceList.containsKey(parentDevice);
			}
	
			// Authorized if the adapter reports it is authorized, or if it appears in the session
			// authorized list.
			if ( ((BooleanElem) _conduit.getData(parentDevice + ".getAdapterAuthorizedState")).booleanValue() == true || found == true) {
				authorizedState = true; 
			}
			else {
				authorizedState = false;
			}
		}
		catch (Exception e) {  
		}
		return authorizedState;
	}
	
	
	boolean checkTargetAuthenticationState(Object obj) {
		// Starts true, so null or empty ids, "prtSnmp" ids and any failed lookup all count as
		// authenticated.
		boolean authenticationState = true;
		String parentDevice = new String();
		String targetKey = (String) obj;
		try {
			if (targetKey == null || targetKey.equals("")) {
				return true;
			}
			String targetId = targetKey.substring(DEVICE_PATH.length());
			if (targetId.startsWith("prtSnmp")) {
				return true;
			}
	
			// As in the authorization check, "prt" ids are resolved to their parent adapter, which
			// is the last map entry in connectedDevices.
			if (targetId.startsWith("prt")) {
				try {
					ElementIterator iter = _conduit
							.getData(targetKey + ".connectedDevices")
							.iterator();
					while (iter.hasNext()) {
						Element device = iter.next();
						if (device instanceof MapElem) {
							parentDevice = device.getChild("name").stringValue();
						}
					}
				}
				catch (Exception e) {
	
				}
			}
			else {
				parentDevice = (String) obj;
			}
	
			try {
				if (((BooleanElem) _conduit.getData(parentDevice
						+ ".getDeviceAuthenticationState")).booleanValue() != true) {
					authenticationState = false;
				}
			}
			catch (Exception e) {}
		}
		catch (Exception e) {}
		return authenticationState;
	}
    
	/**
	 * Record the new authorized state of a print server after its password changed.
	 */
	void handlePasswordChanged(String objName, Element data) {
		// As at the connected-devices lookup, 22 is DEVICE_PATH.length(), so the state is stored
		// under the bare adapter id. This runs on the caller's thread, because event() handles
		// passwordChanged before posting anything to the proxy thread. The event data must be a
		// BooleanElem, or the cast fails.
		String adapterKey = objName.substring(22);
		boolean state = ((BooleanElem) data).booleanValue();
		_adapterAuthorizedState.put(adapterKey, new Boolean(state));
		handleAuthorizedState();
	}

	/**
	 * Helper function to mark a device label as password protected.
	 * @param adapterKey - The device whose label is changed
	 * @param state - The authorized state of the device
	 */
	void changeView(String adapterKey, boolean state){
        
        if(_devices.containsKey(adapterKey)){
          ((DeviceLabel)_devices.get(adapterKey)).setToolTipText(_labels.getString("PasswordProtected"));
		  ((DeviceLabel)_devices.get(adapterKey)).setAuthorization(state);
        }
	}
	
	/**
	 * Helper function to restore a device label to its non password protected view.
	 * @param adapterKey - The device whose label is reset
	 * @param state - The authorized state to set
	 */
	 void resetView(String adapterKey, boolean state){
		 if(_devices.containsKey(adapterKey)){
			 // The tool tip goes back to the model name, replacing a "PasswordProtected" or
			 // "UnauthenticatedDevice" text.
			 String tooltip = ((DeviceLabel)_devices.get(adapterKey)).getModelName();
		     ((DeviceLabel)_devices.get(adapterKey)).setToolTipText(tooltip);
			 ((DeviceLabel)_devices.get(adapterKey)).setAuthorization(state);
			 ((DeviceLabel)_devices.get(adapterKey)).repaint();
			 ((DeviceLabel)_devices.get(adapterKey)).revalidate();
        }
		 _deviceList.repaint();
	}
	 
	/**
	 * An event occurred that affects the state of the local data model.
	 */
    public void localEvent(String type) {
    	if( type.endsWith("modifiedLocalEntry")) {
    		handleAuthorizedState();
    		handleAuthenticatedState();
    	} 
    }
	
	/** The ListDataListener listening for the device list model adding devices. */
	public void intervalAdded(ListDataEvent e) {
		contentsChanged(e);
	}
	
	/** The ListDataListener listening for the device list model dropping devices. */
	public void intervalRemoved(ListDataEvent e) {
		contentsChanged(e);
	}

	/**
	 * Refresh this virtual proxy with the provided data.
	 * 
	 * @param o Mapping between the property and its associated value.  The supported
	 * properties includes the following:
	 * <ul>
	 * <li>Capability</li> - The filter used to determine who is considered "capable" versus
	 * "not capable".  If this filter is not defined, the current capability is kept. This field
	 * is optional.
	 * <li>Folder</li> - The name of the folder in which the list of devices to display should be
	 * retrieved from.
	 * </ul>
	 */
	public void refresh (Object o) {
		
		final Hashtable properties = (Hashtable) o;

		// Update the capability filter if one is provided.
		if( properties.containsKey("Capability") ) {
			_capability = (String) properties.get("Capability");
			
			// Reset the capability flags for each of the listed devices.
			if (_folder != null) {
				_conduit.post(_threadId, new Runnable() {
					public void run() {
						setCapability();
					}
				});
			}
		}
		
		// Set the folder as defined attribute.
		if (properties.containsKey("Folder")) {
			final String folder = (String) properties.get("Folder");
			
			// The "Loading..." placeholder is shown only when switching away from an existing
			// folder. Setting the same folder changes nothing.
			if (_folder != null && !folder.equals(_folder)) {				
				// Clear the list for the new folder coming in.  Add a "Loading..." device
				// label to the list of devices.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						((SortedListModel) _deviceList.getModel()).removeAllItems();
						((SortedListModel) _deviceList.getModel()).addItem(new DeviceLabel("Loading...", false));
						
						_deviceList.revalidate();
						_deviceList.repaint();
					}
				});
			}
		
			// Switch folders on the proxy thread.
			_conduit.post(_threadId, new Runnable() {	
				public void run() {
					// Check if the application wanted to set the same folder it already has.
					if (!folder.equals(_folder)) {
						try {
							// The folder property has changed.  Disassociate with the current folder
							// and its devices.
							disassociateWithFolder();
		
							// An empty folder name only disassociates, leaving _folder null and
							// the list empty.
							if (folder.length() > 0) {
								_folder = folder;
									
								_conduit.addObserver(_folder, "folderBeingRemoved", FindResults.this);
		
								// The device list has to be updated since some of the devices need to 
								// either be added to the list or removed if they have already existed.
								if (_filter.equals("true\n")) {
									_conduit.addObserver(_folder, "newDevices", FindResults.this);
									_conduit.addObserver(_folder, "devicesRemoved", FindResults.this);

									event(_folder, "newDevices", _conduit.callMethod(_folder, "getDevices"));
									
									// Reset the capability flags for each of the listed devices.
									setCapability();
											
								} else {
									// Convert the filter into a list for it will be used to replace the filter associated
									// with the filtered folder maintained.
									ListElem filter = new ListElem();
									// Each newline ends one filter entry, and text after the last
									// newline is dropped. For example, "a\nb\n" gives ["a", "b"],
									// "a\nb" gives ["a"], and "a\n\n" gives ["a", ""].
									StringTokenizer tokens = new StringTokenizer(_filter, "\n", true);
									for (String token = ""; tokens.hasMoreTokens(); ) {
										String next = tokens.nextToken();
										if (next.equals("\n")) {
											filter.add(token);
											token = "";
										} else {
											token = next;
										}
									}
									
									// Create the filtered folder from scratch.
									MapElem config = new MapElem();
									config.addChild("filter", filter);
									config.addChild("folder", new StringElem(_folder));
									_filteredFolder = _conduit.callRule("CreateTempFolder",
										new ListElem().add(config)).stringValue();
		
									_conduit.addObserver(_filteredFolder, "newDevices", FindResults.this);
									_conduit.addObserver(_filteredFolder, "devicesRemoved", FindResults.this);
		
									event(_filteredFolder, "newDevices", _conduit.callMethod(_filteredFolder, "getDevices"));
									
									// Reset the capability flags for each of the listed devices.
									setCapability();
								}
							}
							
							// If a title was defined, update it with the number of devices maintained within the list.
							if (_title != null) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										contentsChanged(null);
									}
								});
							}
						
							// Finally, broadcast the name of the folder and/or the temporary, filtered folder, so
							// that other components can register for new devices if so desired.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									broadcastFolderEvent();
									broadcastDeviceEvent();
								}
							});
							
						} catch (OutputConduitException oce) {
							// Let the user believe that folder is still there...but useless...
							// (i.e. cannot add or remove devices from the folder)
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setEnabled(false);
								}
							});
						}
					}
				}
			});
		}
	}
	
	/** Set the enabled state of each component within this panel. */
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		if (_title != null) {
			_titleLabel.setEnabled(state);
		}
		if (_selectAllCapable != null) {
			_selectAllCapable.setEnabled(state);
		}
		_deviceList.setEnabled(state);
		if (_filterSelectionPanel != null) {
			((JComponent) _filterSelectionPanel).setEnabled(state);
		}
	}
	
	/**
	 * Free up the observers this Virtual Proxy is holding on to.
	 */
	public void shutDown() {
		super.shutDown();
		
		// Observers are removed on the proxy thread. The filter panel is shut down right away.
		_conduit.post(_threadId, new Runnable() {
			public void run() {
				try {
					_conduit.removeObserver(_userData, "MarkVision.FrequentTasks", FindResults.this);
					disassociateWithFolder();

				} catch (RemoveObserverException roe) {
					// Can't stop observing folder for devices changed or folder being
					// removed. Just disable the panel...its useless now...not to mention
					// the provider will not shutdown this proxy.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setEnabled(false);
						}
					});
				}
			}
		});
		
		if (_filterSelectionPanel != null) {
			_filterSelectionPanel.shutDown();
		}
	}

	/**
	 * Handle when the selection within the device list changed.  Once the selection has
	 * settled, restart the timer that broadcasts the selected devices.
	 * 
	 * @param e The <code>ListSelectionEvent</code> that was fired.
	 */
	public void valueChanged(ListSelectionEvent e) {
		
		// Do not do anything until the selection has settled.
		if (!e.getValueIsAdjusting()) {
			
			// We only care if the list selection events occurred for those listed devices, so if
			// for any of the items in the event is an unknown device, forget broadcasting an event.
			boolean broadcast = true;
			// Every row in the changed range must be a label held in _devices. The "Loading..."
			// placeholder is never in _devices, so a change that touches it never starts a
			// broadcast.
			for (int index = e.getFirstIndex(); index <= e.getLastIndex() && broadcast; index++) {
				broadcast = _devices.containsValue(_deviceList.getModel().getElementAt(index));
			}
			
			if (broadcast) {
				_timer.restart();
			}
		}
	}
		
	/**
	 * Broadcast the labels for each of the selected devices within the list.  This event is
	 * broadcasted based on a type zero (0).
	 */
	protected void broadcastDeviceEvent() {
		String value = "";
		
		// Iterate through the selected values in index sequential order and put them into a list.
		Object[] indices = _deviceList.getSelectedValues();
		for (int i = 0; i < indices.length; i++) {
			// Selected ids are joined with ";", for example "a;b;c". An empty selection broadcasts
			// "".
			value += (value.length() > 0? ";": "") + ((DeviceLabel) indices[i]).getId();
		}

		// Broadcast the device list selection.
		eventOccurred(this, value, MVEventListener.EVENT_SELECTION);
	}

	/**
	 * Broadcast the name of the folder and the temporary, filtered folder maintained if
	 * filtered folder broadcasting is requested. This event is broadcasted based on a type one (1).
	 */
	protected void broadcastFolderEvent() {
		// Broadcast the folders that can have additional devices be added to it based on a type one (1).
		eventOccurred((Object)this,
			(_folder != null? _folder + (_filteredFolder != null &&
			_broadcastFilteredFolders? ";" + _filteredFolder : ""): new String()),
			MVEventListener.EVENT_OPEN);
	}

	/**
	 * Set each of the devices to be selected that are capable and have a valid authentication password.
	 */
	protected void onSelectAllCapable() {
		
		// Get the list colleciton and check each item that is currently capable.
		ListModel model = _deviceList.getModel();
		LinkedList indices = new LinkedList();
		for (int i = 0; i < model.getSize(); i++) {
			// A row is selected only if it is capable, authenticated and authorized. The two state
			// checks may each query the conduit for every row.
			if (((DeviceLabel)model.getElementAt(i)).isCapable() == true && 
					checkTargetAuthenticationState(((DeviceLabel)model.getElementAt(i)).getId()) == true &&
					checkTargetAuthorizedState(((DeviceLabel) model.getElementAt(i)).getId()) == true) {

				indices.add(new Integer(i));
			}
		}
		
		// Create an array containing each of the capable indices.
		int[] selected = new int[indices.size()];
		Iterator i = indices.iterator();
		for (int j = 0; i.hasNext(); j++) {
			selected[j] = ((Integer) i.next()).intValue();
		}
		// This replaces the whole selection, so with no qualifying rows it clears the selection.
		_deviceList.setSelectedIndices(selected);
		_deviceList.revalidate();
		_deviceList.repaint();
	}
			
	/**
	 * Handle when the user wishes to remove the selected devices from the discovered
	 * list of devices.  The user must confirm the action prior to remove the device
	 * from the discovery.
	 */
	protected void onRemoveDevices() {
		
		// Get the list of selected devices.  If at least one (1) device is selected,
		// confirm the desired action.
		final Object[] selected = _deviceList.getSelectedValues();
		// The user is asked only when at least one device is selected.
		if( selected.length > 0  && JOptionPane.showConfirmDialog(
			((Frame) getTopLevelAncestor()) != null?
			(Frame) getTopLevelAncestor(): null,
			_labels.getString("RemoveSelectedConfirmation"),
			_labels.getString("RemoveDevices"),
			JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION ) {		
			
			_conduit.post(_threadId, new Runnable() {
				public void run() {
					
					// Go through each of the devices.  For each device, issue the remove
					// device rule.  Failures are only reported on the console.
					for( int i = 0; i < selected.length; i++ ) {
						// Each removal is requested asynchronously. Labels leave the list when the
						// folder reports "devicesRemoved", not here.
						_conduit.callRule("RemoveDevice",
							new ListElem().add(((DeviceLabel) selected[i]).getId()),
							new RuleListener() {
								public void ruleFailed(RuleException re) {
									System.out.println("Failed to remove device, exception=" + re.toString());
								}
								
								public void ruleSucceeded(String methodName, ListElem parameters, Element result) {
								}
						});
						
					}
					// Broadcast an empty device selection.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							eventOccurred(FindResults.this, new String(), MVEventListener.EVENT_SELECTION);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Set the current filter used to filter the list of devices against.  If the filter is
	 * cleared, the temporary, filtered folder is destroyed and the devices are taken from the
	 * folder again.  Otherwise, the temporary, filtered folder is created or its filter is
	 * replaced.
	 * 
	 * @param filter The filter expression to filter the list of devices against.
	 */
	protected void setFilter(String filter) {
		try {
			// "true\n" is the value that means no filter, the same value the constructor sets
			// initially.
			if (filter.equals("true\n")) {
				_filter = filter;
					
				// Only when a filtered folder existed is there anything to undo. The capability
				// folder is removed with it, because it was built over the filtered folder.
				if (_folder != null && _filteredFolder != null) {
					
					// The device label map has changed at this point, so clear it.
					_devices.clear();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							((SortedListModel) _deviceList.getModel()).removeAllItems();
							_deviceList.revalidate();
							_deviceList.repaint();
						}
					});
					
					// Also, clear the capability folder objects.
					if (_capableFolder != null) {
						_conduit.removeObserver(_capableFolder, "newDevices", this);
						_conduit.removeObserver(_capableFolder, "devicesRemoved", this);
						_conduit.callRule("DestroyTempFolder", new ListElem().add(_capableFolder));
						_capableFolder = null;
					}
					
					_conduit.removeObserver(_filteredFolder, "newDevices", this);
					_conduit.removeObserver(_filteredFolder, "devicesRemoved", this);
		
					_conduit.callRule("DestroyTempFolder", new ListElem().add(_filteredFolder));
					_filteredFolder = null;
					
					// The panel goes back to observing the folder itself. Labels are rebuilt from
					// its full device list.
					_conduit.addObserver(_folder, "newDevices", this);
					_conduit.addObserver(_folder, "devicesRemoved", this);
		
					event(_folder, "newDevices", _conduit.callMethod(_folder, "getDevices"));
					
					// Reset the capability flags for each of the listed devices.
					setCapability();
				}
					
			} else {
				
				_filter = filter;
					
				if (_folder != null) {
					// Convert the filter into a list for it will be used to replace the filter associated
					// with the filtered folder maintained.
					ListElem filters = new ListElem();
					StringTokenizer tokens = new StringTokenizer(_filter, "\n", true);
					for (String token = ""; tokens.hasMoreTokens(); ) {
						String next = tokens.nextToken();
						if (next.equals("\n")) {
							filters.add(token);
							token = "";
						} else {
							token = next;
						}
					}
					
					// Create a temporary folder if it does not exist.  If it does exist, replace
					// the old filter with a new filter and update the device list accordingly.
					if (_filteredFolder == null) {
						
						// The device label map has changed at this point, so clear it.
						_devices.clear();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								((SortedListModel) _deviceList.getModel()).removeAllItems();
								_deviceList.revalidate();
								_deviceList.repaint();
							}
						});
						
						// Also, clear the capability folder objects.
						if (_capableFolder != null) {
							_conduit.removeObserver(_capableFolder, "newDevices", this);
							_conduit.removeObserver(_capableFolder, "devicesRemoved", this);
							_conduit.callRule("DestroyTempFolder", new ListElem().add(_capableFolder));
							_capableFolder = null;
						}
						
						_conduit.removeObserver(_folder, "newDevices", this);		
						_conduit.removeObserver(_folder, "devicesRemoved", this);
							
						// Create the filtered folder from scratch.
						MapElem config = new MapElem();
						config.addChild("filter", filters);
						config.addChild("folder", new StringElem(_folder));
						_filteredFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(config)).stringValue();
			
						_conduit.addObserver(_filteredFolder, "newDevices", this);
						_conduit.addObserver(_filteredFolder, "devicesRemoved", this);
						
						event(_filteredFolder, "newDevices", _conduit.callMethod(_filteredFolder, "getDevices"));
						
						// Reset the capability flags for each of the listed devices.
						setCapability();
						
					} else {
						// The existing filtered folder is kept and only its filter replaced, so
						// the current labels and observers stay in place.
						_conduit.callMethod(_filteredFolder, "setFilter", new ListElem().add(filters));						
						// The device label map does not need to be cleared at this point.
					}
				}
			}
			
		} catch (OutputConduitException oce) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setEnabled(false);
				}
			});
		}
	}
	
	/**
	 * Handles the case of when the disassociation between this proxy and its devices
	 * must occur.  This may occur when the proxy needs to make available a different
	 * set of devices determined by the filter and/or folder.  It may also occur when
	 * the proxy is caught in some sort of error condition from which it cannot recover
	 * from. 
	 * 
	 * @throws RemoveObserverException An observer could not be removed from a device.
	 */
	private void disassociateWithFolder() throws RemoveObserverException {		
		// If the folder is already defined, remove each of the devices associated
		// with the FindResults, remove the capable and filtered organization
		// structures and their event listening, and finally, the folder
		// observers.
		if (_folder != null) {	
			// Collect the ids of the devices currently maintained.
			Vector indices = new Vector(_devices.size(), 1);
			// This order matters. The name observers go first, then the capability folder, then
			// the filtered folder or the folder's own device observers, and finally the removal
			// observer. _folder is cleared last, because the earlier steps read it.
			for (Iterator i = _devices.keySet().iterator(); i.hasNext(); ) {
				indices.addElement(i.next());
			}
			
			// Remove the listener from receiving when the printer name changes for any
			// of the devices currently maintained.
			if (indices.size() > 0) {
				_conduit.removeObserver(indices, "nameChange", this);
				_conduit.removeObserver(indices, "SecurityStatusChanged", this, new RemoveObserverAdapter());
				_conduit.removeObserver(indices, "passwordChanged", this, new RemoveObserverAdapter());
			}
			
			// Remove the capability folder listeners, destroy the temporary folder, and
			// set the capability folder object to null.
			if (_capableFolder != null) {
				_conduit.removeObserver(_capableFolder, "newDevices", this);
				_conduit.removeObserver(_capableFolder, "devicesRemoved", this);
				_conduit.callRule("DestroyTempFolder",
					new ListElem().add(_capableFolder), new RuleAdapter());
				_capableFolder = null;
			}
			
			// Next, remove the old filtered or original folder observer and then
			// the generic type of folder listener.
			if (_filteredFolder != null) {
				_conduit.removeObserver(_filteredFolder, "newDevices", this);
				_conduit.removeObserver(_filteredFolder, "devicesRemoved", this);

				_conduit.callRule("DestroyTempFolder",
					new ListElem().add(_filteredFolder), new RuleAdapter());
				_filteredFolder = null;
				
			} else {
				_conduit.removeObserver(_folder, "newDevices", this);
				_conduit.removeObserver(_folder, "devicesRemoved", this);
			}
			
			// Stop listening for the folder being removed.
			_conduit.removeObserver(_folder, "folderBeingRemoved", this);
			// From here on, events naming the old folder no longer match the folder branch in
			// event().
			_folder = null;
		
			// The devices label map has changed at this point, so clear it.
			_devices.clear();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((SortedListModel) _deviceList.getModel()).removeAllItems();
					_deviceList.revalidate();
					_deviceList.repaint();
				}
			});
		}
	}
	
	/** Sets the capability of each of the devices within the list to true or false. */
	private void setCapability() {
		
		try {
			// Check if capability has been cleared, then all devices should have true
			// for capability.  Also, the same thing does apply if capability has been
			// set to false, then all devices should have false for capability.
			if (_capability.equals("true\n") || _capability.equals("false\n")) {
				
				// Remove the capability folder listeners, destroy the temporary folder, and
				// set the capability folder object to null.
				if (_capableFolder != null) {
					_conduit.removeObserver(_capableFolder, "newDevices", this);
					_conduit.removeObserver(_capableFolder, "devicesRemoved", this);
					
					_conduit.callRule("DestroyTempFolder",
						new ListElem().add(_capableFolder));
					_capableFolder = null;
				}
				
				// Update the capability flag of each of the devices.
				Iterator i = _devices.values().iterator();
				while (i.hasNext()) {
					((DeviceLabel) i.next()).setCapable(_capability.equals("true\n"));
				}
				_deviceList.revalidate();
				_deviceList.repaint();
					
			} else {
				
				// Convert the capability filter into a list for it will be
				// used to replace the filtering of the capability folder.
				ListElem filters = new ListElem();
				StringTokenizer tokens = new StringTokenizer(_capability, "\n", true);
				// This parses the same way as the folder filters. token takes the previous token
				// at each step, and a newline adds it, then resets both. "x\ny\n" gives ["x",
				// "y"].
				for (String token = "", next = ""; tokens.hasMoreTokens(); token = next) {
					next = tokens.nextToken();
					if (next.equals("\n")) {
						filters.add(token);
						token = "";
						next = "";
					}
				}
				
				// A capability folder has not been created at this point, so create one.  Set
				// all devices to be not capable until the capability folder reports the
				// capable ones.
				if (_capableFolder == null) {
					
					// Go through the list of devices and all and uncheck each entry from
					// being capable of falling into the filter properties.
					Iterator i = _devices.values().iterator();
					while (i.hasNext()) {
						((DeviceLabel) i.next()).setCapable(false);
					}
					_deviceList.revalidate();
					_deviceList.repaint();
					
					// Create the capability folder from scratch.
					MapElem config = new MapElem();
					// The capability folder is built over the filtered folder when one exists, so
					// capability is judged only among the devices currently shown.
					config.addChild("folder", new StringElem(_filteredFolder != null? _filteredFolder: _folder));
					config.addChild("filter", filters);
					_capableFolder = _conduit.callRule("CreateTempFolder",
						new ListElem().add(config)).stringValue();

					_conduit.addObserver(_capableFolder, "newDevices", this);
					_conduit.addObserver(_capableFolder, "devicesRemoved", this);
						
					// Labels were all marked not capable above. The devices reported here become
					// capable through the capability-folder branch of event().
					event(_capableFolder, "newDevices",
						_conduit.callMethod(_capableFolder, "getDevices"));
						
				} else {
					_conduit.callMethod(_capableFolder, "setFilter", new ListElem().add(filters));
				}
			}
			
		} catch (OutputConduitException oce) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setEnabled(false);
				}
			});
		}
	}

	/** This label contains the id of the device. */
	class DeviceLabel extends DefaultListCellRenderer {
		
		/** The id of the device this label represents. */
		String _id;
		
		/** The id of the family for the device. */
		private int _familyId;
				
		/** The model name of the device this label represents. */
		private String _modelName;
		
		/** Flags whether the device is capable. */
		boolean _capable = _capability.equals("true\n");
		
		/** Flags whether the device password is set. */
		boolean _passwordSet = _authorizedCapabilty.equals("true");

		//Flags whether the authentication password is set.
		boolean _authenticationSet = _authorizedCapabilty.equals("true");

		/** Flags the device as secure. */
		boolean _securityStatus;
		
		/** Create a device label object with the specified communication status. 
		 * @param id The device id
		 * @param isNoid Whether communication with the device is not possible
		 */
		protected DeviceLabel (String id, boolean isNoid) {
			// The label shows the "Loading..." text until its name response arrives.
			_id = id;
			_securityStatus = isNoid;
			setText(VisualProxy._labels.getString("Loading..."));
			
			// Set the font directly, since setFont() is disabled for this label.
			super.setFont(DEVICELIST_FONT);
		}
		
		public void paint(Graphics g) {
			// Draw unauthorized or unauthenticated devices in red.
			if (!_passwordSet || !_authenticationSet) {
				this.setForeground(new Color(0xFE, 0x00, 0x00));
			}
			super.paint(g);
			Dimension size = getPreferredSize();
			// Strike through devices that are not capable.
			if (!_capable) {
				g.setColor(Color.black);
				// The strike-through runs across the preferred width at half the preferred height.
				// For example, an 18 pixel high label is struck at y = 9.
				g.drawLine(0,size.height/2, size.width, size.height/2);
			}
		}
		
		/**
         * Prevents the font from being set.
         */
        public void setFont(Font font) {
		}
         
        /**
         * Prevents the icon from being set.
         */
        public void setIcon(Icon icon) {
		}
        
        /**
         * DefaultListCellRenderer sets its text from value.toString() and calls setFont and
         * setIcon on every render. Returning getText() here, and ignoring setFont and setIcon
         * above, keeps the label's own text, DEVICELIST_FONT and family icon. Icons therefore have
         * to be set through super.setIcon.
         */
        public String toString() {
			return (getText());
		}

        public void setModelName(String modelName_){
            _modelName = modelName_;
        }
        
        public String getModelName() {
            return _modelName;
		}
        
        protected String getId() {
			return (_id);
		}
        
        protected boolean isCapable() {
			return (_capable);
		}
        
        protected void setCapable(boolean capable) {
			_capable = capable;
		}
        protected void setAuthorization(boolean passwordProtected){
            _passwordSet = passwordProtected;
        }

        protected void setAuthentication(boolean authent){
            _authenticationSet = authent;
        }
		protected void setSecurityStatus(boolean secure){
			_securityStatus = secure;
		}
        /**
         * Set whether communication with the device is not possible, updating the
         * icon and tool tip of the label.
         * 
         * @param _secure Whether communication with the device is not possible
         */
        protected void setNoidState(boolean _secure) {
			String iconName = new String();
			String toolTipName = new String();
			_securityStatus = _secure;

			// Family id ranges pick the icon. Below -1 is a print server, 0 to 65535 is a printer,
			// and -1 or 65536 and above use the SNMP printer icon. A label whose family id has not
			// arrived yet holds 0, so it shows as a printer. When communication is not possible,
			// the non-communicating icon is chosen within the same range.
			if( _familyId < -1 ) { // PrintServer
				if (_secure == true){
					iconName = "LSTNonCommunicatingPrintServer";
				}else{
					iconName = "PrintServer";
				}				
			} else if( _familyId > -1 && _familyId < 65536 ) { // Printer
				if (_secure == true){
					iconName = "LSTNonCommunicatingPrinter";
				}else{
					iconName = "Printer";
				}
			} else {
				if (_secure == true){
					iconName = "LSTNonCommunicatingPrinter";
				}else{
					iconName = "SNMPPrinter";
				}				
			}
			// The tool tip falls back to the model name. That is null until the model name
			// response arrives, which leaves no tool tip.
			toolTipName =  (_secure)? VisualProxy._labels.getString("CommunicationNotPossible"):_modelName;
			
			// Sets the tooltip for the label
			setToolTipText(toolTipName);
				
			// Set the icon for the label.
			super.setIcon( (ImageIcon) (_icons.get(iconName)));
		}

		/**
         * Set the family id of the device and update the icon accordingly.
         * 
         * @param familyId The family id of the device
         */
        protected void setFamilyId(int familyId) {
			_familyId = familyId;
			String iconName = new String();
			// Re-applies the stored communication state so that the icon follows the new family
			// id.
			setNoidState(_securityStatus);
		}		

	}
	
}
