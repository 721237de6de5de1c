package com.dranotia.clientui.database;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class displays and manages a panel allowing the user to view &
 * change database interface settings.  When used as a DatabasePanelWithPS
 * the panel gets an extra border and a white background.
 * 
 * UI fields that get enabled/disabled based on the state of data include:
 *  - Database, URL, username, password, and directory
 * 
 * Remote data that controls UI state includes:
 *  - /<name of database interface>/writerData/writerParams
 *  - /dbDriverManager/ListDbDrivers<name of database interface programmer>/fields/<database field>/default
 */
public class DatabasePanel extends MVPanel implements ScheduledService, ActionListener, DocumentListener {

	//String that is displayed instead of actual password
	static String PASSWORD_PLACEHOLDER = "+_)(*&^%$#@!";

	//String that is displayed to represent no selected database
	static String DISPLAY_NONE = "<"+ _labels.getString("None") +">";
	
	//Service for which this Panel is configuring a database interface 
	String _service;
	
	//InitialData for this database interface
	Element _initialData;
	
	//panel that contains all of the stuff
	JPanel _panel;
	
	//vector which holds all of the fields that may display
	Vector _panelFields = new Vector(5, 1);

	//Persistent Storage controls;
	LimitedWidthComboBox _dbType = new LimitedWidthComboBox(new SortedComboBoxModel());
	JTextField _userId = new JTextField(15);
	MVPLabel _userIdLabel;
	JPasswordField _password = new JPasswordField(15);
	MVPLabel _passwordLabel;
	String _initialPassword;
	JTextField _url = new JTextField(20);
	MVPLabel _urlLabel;
	JTextField _directory = new JTextField(30);
	MVPLabel _directoryLabel;
	MVPButton _browseButton = new MVPButton("Browse...");
	MVPHelpButton _dbTypeHelp;

	//hashtable of the databases current data
	Hashtable _databaseCurrentData = new Hashtable(5);
	
	//hash table of the data about all the database drivers
	Hashtable _databaseDrivers = new Hashtable(5);
	
	//hash table of database drivers by type from database driver manager
	Hashtable _databaseDriversByType = new Hashtable(5);

	//the currently selected database type
	String _databaseType = "";

	//the currently selected database
	String _databaseName = DISPLAY_NONE;

	/**
	 * Constructor
	 * @param conduit The OutputConduit through which the panel 
	 * 		can communicate with the Client
	 * @param service Service for which this Panel is configuring a database interface 
	 */
	public DatabasePanel(OutputConduit conduit, String service) {
		this(conduit);
		_service = service;
	}
	
	/**
	 * Constructor
	 * @param conduit The OutputConduit through which the panel 
	 * 		can communicate with the Client
	 * @param initData Hashmap containing initial information for panel 
	 */
	public DatabasePanel(OutputConduit conduit, HashMap initData) {
		this(conduit);
		// "InitialData" may be absent, in which case initialize asks the service for its
		// configuration.
		_service = (String)initData.get("Service");
		_initialData = (Element)initData.get("InitialData");
	}
	
	/**
	 * Constructor
	 * @param conduit The OutputConduit through which the panel 
	 * 		can communicate with the Client
	 */
	private DatabasePanel(OutputConduit conduit){
		super(conduit);

		//Configure dbType to show display names
		_dbType.setRenderer(new DefaultListCellRenderer(){
			public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus){

				// Combo items are display names; DISPLAY_NONE and null are shown as they are, and
				// any other item is looked up in _databaseDrivers.
				return super.getListCellRendererComponent(
					list,
					((value==null)||(value.equals(DISPLAY_NONE))) ?
						value :
						((DatabaseDriver)_databaseDrivers.get(value)).getName(),
					index,
					isSelected,
					cellHasFocus);
			}
		});
		
		//Configure Database Type Combo Box
		((SortedComboBoxModel)_dbType.getModel()).addItem(DISPLAY_NONE);
		// The item is selected before any listener is added, so construction does not run
		// onTypeSelection or fire events.
		_dbType.setSelectedItem(DISPLAY_NONE);
		_dbType.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onTypeSelection();
			}
		});
		_dbType.addActionListener(this);
		 _urlLabel = new MVPLabel("URL",_url);
		_url.getDocument().addDocumentListener(this);
		 _userIdLabel = new MVPLabel("UserName",_userId);
		_userId.getDocument().addDocumentListener(this);
		 _passwordLabel = new MVPLabel("Password",_password);
		_password.getDocument().addDocumentListener(this);
		_directoryLabel = new MVPLabel("Directory",_directory);
		// setDocument replaces the field's document, so the listener has to be added to the new
		// document afterwards. Directory input is capped at 255 characters.
		_directory.setDocument(new LimitInputCharactersDocument(255));
		_directory.getDocument().addDocumentListener(this);
		_browseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onBrowse();
			}
		});

		// initializePanel must run first because layoutPanel adds fields into the _panel it
		// creates. At this point nothing is selected, so layoutPanel returns early.
		initializePanel();
		layoutPanel();
	}
	
	/**
	 * Notifies that and action took place and fires appropriate events.
	 * @param e Event that occurred.
	 */
	public void actionPerformed(ActionEvent e) {
		// Two events are fired on every change: first one with an empty message, then one
		// describing the selection.
		eventOccurred(this,
			new String(),
			MVEventListener.EVENT_DIRTY);
		// The message carries the selected item and the URL separated by a newline, and the code
		// depends on isComplete.
		eventOccurred(this,
			new String(_dbType.getSelectedItem().toString() + '\n' + _url.getText()),
			isComplete() ?
				MVEventListener.EVENT_COMPLETE :
				MVEventListener.EVENT_INCOMPLETE);
	}
	
	/**
	 * True if data is valid and complete.
	 * @return True if data is valid and complete      
	 */
	public boolean isComplete() {
		// A database must be chosen and either the URL or the directory must be non-empty; user
		// name and password are not required. For example, a database with only a directory filled
		// in is complete.
		return !_dbType.getSelectedItem().equals(DISPLAY_NONE)
			&&
				(
					(_url.getText().length() > 0)
					||
					(_directory.getText().length() > 0)
				);
	}
	
	/**
	 * Notifies of data changes.
	 * @param e Event that occurred.
	 */
	public void changedUpdate(DocumentEvent e) {
		// All document edits are routed to actionPerformed, which does not read its event, so
		// passing null is acceptable.
		actionPerformed(null);
	}
	
	/**
	 * Returns data set by user in Element format
	 * @return Element tree representing data set in panel
	 */
	public Element getRunData(){
		//root node
		MapElem rootElem = new MapElem();
		// This expects a database to be selected, because _databaseName is looked up in
		// _databaseDrivers for the writer name.
		MapElem paramsElem = new MapElem();
		
		//get the database and build writerParams
		DatabaseDriver databaseDriver =
			(DatabaseDriver)_databaseDrivers.get(_databaseName);
		paramsElem.addChild( "writerName",
			new StringElem(databaseDriver.getWriter()) );
		MapElem writerParamsElem = new MapElem();
		writerParamsElem.addChild(
			"type", new StringElem(_databaseType) );
		if (databaseDriver.hasUrl()) {
			writerParamsElem.addChild( "url",
				new StringElem(_url.getText()) );
		}
		if (databaseDriver.hasDriverClass()) {
			writerParamsElem.addChild( "dbDriverClassName",
				new StringElem(databaseDriver.getDriverClass()) );
		}
		if (databaseDriver.hasUserid()) {
			writerParamsElem.addChild( "userId",
				new StringElem(_userId.getText()) );
		}
		if (databaseDriver.hasPassword()) {
			// If the field still shows the placeholder, the stored password is sent rather than
			// the placeholder text.
			String password = String.valueOf(_password.getPassword()); 
			writerParamsElem.addChild( "userPassword",
				new StringElem(
					password.equals(PASSWORD_PLACEHOLDER) ?
						_initialPassword :
						password));
		}
		if (databaseDriver.hasDirectory()) {
			writerParamsElem.addChild( "directory",
				new StringElem(_directory.getText()) );
		}
		paramsElem.addChild("writerParams", writerParamsElem);
		rootElem.addChild("writerData", paramsElem);
		
		return rootElem; 
	}
	
	/**
	 * Remote communications that the panel does during
	 * initialization/instantiation.
	 */
	public void initialize(){
		//build list of db drivers
		try {
			//final so the Runnables below can use it
			final Vector types = new Vector(5, 1);
			
			//notice that ListDbDrivers is called on db driver manager
			final Element dbDriversElem =
				_conduit.callMethod("dbDriverManager", "ListDbDrivers");
			ElementIterator dbDriversIterator =
				dbDriversElem.iterator();
			while (dbDriversIterator.hasNext()) {
				Element dbDriverElem = dbDriversIterator.next();
				// The element name is the type. Drivers are indexed both by display name and by
				// type; two drivers sharing a display name leave only the later one in
				// _databaseDrivers, though both names are added to types.
				String type = dbDriverElem.getName();
				DatabaseDriver databaseDriver =
					new DatabaseDriver(type, dbDriverElem);
				_databaseDrivers.put(
					databaseDriver.getName(), databaseDriver);
				_databaseDriversByType.put(type, databaseDriver);
				types.addElement(databaseDriver.getName());
			}
			
			//get initial data
			try {
				//final so the Runnable below can use it
				final Element result;
				
				//use the initial data when it was provided
				if (_initialData != null) {
					// When initial data was supplied, the service is not queried.
					result = (
						(MapElem)_initialData.
							getChild("writerData"))
								.getChild("writerParams");
				
				//otherwise, ask the service for its configuration
				} else {

					//set up arguments
					MapElem configElem = new MapElem();
					configElem.addChild(
						"name", new StringElem("writerData"));
		
					// The call sends the service, "Configure" and ["Get", {name: writerData}], and
					// then takes writerParams from the reply.
					result = _conduit.callRule(
							"CallService",
							new ListElem()
							.add(_service)
							.add("Configure")
							.add(
								new ListElem()
								.add("Get").add(configElem))
						)
							.getChild("writerParams");
				}
				
				// This is read before the Runnable is queued so the Runnable sees it. An absent
				// userPassword yields "", which leaves the password field blank.
				_initialPassword = result.hasChild("userPassword") ?
					result.getChild("userPassword").stringValue() : "";

				SwingUtilities.invokeLater(
					new Runnable(){
						public void run() {
							// Listeners on this panel are detached while stored values are loaded,
							// so that filling the fields fires no change events. The anonymous
							// listener that calls onTypeSelection stays attached, so the selection
							// below still fills in defaults, which the setText calls then
							// overwrite.
							_dbType.removeActionListener(DatabasePanel.this);
							_userId.getDocument().
								removeDocumentListener(DatabasePanel.this);
							_password.getDocument().
								removeDocumentListener(DatabasePanel.this);
							_url.getDocument().
								removeDocumentListener(DatabasePanel.this);
							_directory.getDocument().
								removeDocumentListener(DatabasePanel.this);
							
							((SortedComboBoxModel)_dbType.getModel()).
								addItems(types);
							_dbType.setEnabled(true);
							// The stored configuration names the driver by type, but the combo box
							// holds display names, so the type is translated through
							// _databaseDriversByType.
							_dbType.setSelectedItem(((DatabaseDriver)_databaseDriversByType.
								get(result.getChild("type").stringValue()))
								.getName());
							// url, userId and the password placeholder share one try block, so a
							// missing url child also skips userId and the placeholder. A missing
							// directory is handled separately.
							try {
								_url.setText(result.getChild("url").stringValue());
								_userId.setText(result.getChild("userId").stringValue());
								if (_initialPassword.length() > 0) {
									// The real password is never shown; the placeholder stands for
									// _initialPassword, and getRunData and synchronize map it
									// back. When no password is stored, the field stays empty.
									_password.setText(PASSWORD_PLACEHOLDER);
								}
							} catch (NoSuchElementException e) {}
							try {
								_directory.setText(result.getChild("directory").stringValue());
							} catch (NoSuchElementException e) {}
							_dbType.addActionListener(DatabasePanel.this);
							_userId.getDocument().
								addDocumentListener(DatabasePanel.this);
							_password.getDocument().
								addDocumentListener(DatabasePanel.this);
							_url.getDocument().
								addDocumentListener(DatabasePanel.this);
							_directory.getDocument().
								addDocumentListener(DatabasePanel.this);
							// This is called after the selection has run onTypeSelection, so the
							// enableAll check in setEnabled sees the new _databaseName.
							setEnabled(true);
							eventOccurred(
								DatabasePanel.this,
								new String(_dbType.getSelectedItem().toString() + '\n' + _url.getText()),
								_dbType.getSelectedItem().equals(DISPLAY_NONE) ?
									MVEventListener.EVENT_INCOMPLETE : MVEventListener.EVENT_COMPLETE);
						}
					});
				
				//call extended class's version
				onInitialize();
				
			} catch (ObjectStoreException e) {
				//initial data unavailable: only fill in the driver list
				SwingUtilities.invokeLater(
					new Runnable(){
						// Without stored settings, only the driver list is filled; the selection
						// stays at DISPLAY_NONE.
						public void run() {
							((SortedComboBoxModel)_dbType.getModel()).
								addItems(types);
							setEnabled(true);
						}
					});

			} catch (OutputConduitException e) {
				//initial data unavailable: only fill in the driver list
				SwingUtilities.invokeLater(
					new Runnable(){
						// As above, only the driver list is filled and the panel is re-enabled.
						public void run() {
							((SortedComboBoxModel)_dbType.getModel()).
								addItems(types);
							setEnabled(true);
						}
					});
			}
		} catch (final MethodException e) {
			//driver list unavailable: re-enable the panel and report the failure
			SwingUtilities.invokeLater(
				new Runnable(){
					public void run() {
						setEnabled(true);
						eventOccurred(DatabasePanel.this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
					}
				});
		}
	}
	
	/**
	* Notifies that there has been an insertion.
	* @param e Event that occured.                      
	*/
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}
	
	/**
	 * Re-gather initial data.
	 */
	public void refresh() {
		// The panel stays disabled until initialize, posted through the conduit, re-enables it
		// from the Swing thread.
		setEnabled(false);
			_conduit.post(new Runnable(){
			public void run() {
				initialize();
			}
		});
		
			eventOccurred(
				this,
				new String(),
				MVEventListener.EVENT_CLEAN);
	}
	
	/**
	 * Reports the current selection and whether it is complete.
	 * @param initData Initializing Objects.
	 */
	public void refresh(Object initData) {
		// initData is not used; this only reports the current selection.
		eventOccurred(
			this,
			new String(_dbType.getSelectedItem().toString() + '\n' + _url.getText()),
			_dbType.getSelectedItem().equals(DISPLAY_NONE) ?
				MVEventListener.EVENT_INCOMPLETE : MVEventListener.EVENT_COMPLETE);
	}

	
	/**
	* Notifies that there has been a removal.
	* @param e Event that occured.                      
	*/
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}
	
	/**
	 * Sets enable status. Disabled components are also visually disabled,
	 * and do not allow the user to initiate action.
	 * @param enabled True if enabled.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
			// Driver fields are enabled only when the panel is enabled and a database is selected;
			// the type combo box follows the panel alone.
			boolean enableAll =
			enabled
				&&
			!_databaseName.equals(DISPLAY_NONE);
			
		_dbType.setEnabled(enabled);
		_userId.setEnabled(enableAll);
		_userIdLabel.setEnabled(enableAll);
		_password.setEnabled(enableAll);
		_passwordLabel.setEnabled(enableAll);
		_url.setEnabled(enableAll);
		_urlLabel.setEnabled(enableAll);
		_directory.setEnabled(enableAll);
		_directoryLabel.setEnabled(enableAll);
		_browseButton.setEnabled(enableAll);
	}
	
	/**
	 * Synchronize panel contents and call any non-local rules the settings
	 * may affect.
	 * @param listener Listener that must be notified upon completion of
	 * all synchronization work.
	 */
	public void synchronize(SynchronizationListener listener) {
			final SynchronizationMonitor monitor = 
			new SynchronizationMonitor(this, listener);
		_conduit.post(new Runnable(){
			public void run() {
				try {
					// With no database selected, no test is run; the service receives "Set" with
					// an empty writerData map.
					if (_databaseName.equals(DISPLAY_NONE)) {
						//build service params
						MapElem dataElem = new MapElem();
						dataElem.addChild("name", new StringElem("writerData"));
						dataElem.addChild("data", new MapElem());
		
						//dispatch service call
						_conduit.callRule(
							"CallService",
							new ListElem()
							.add(_service)
							.add("Configure")
							.add(
								new ListElem()
								.add("Set").add(dataElem)
							));							
					} else {
						//build rule test params
						ListElem getServiceParams = new ListElem();
						getServiceParams.add("Test");
						MapElem configElem = new MapElem();
						configElem.addChild("name", new StringElem("writerData"));
						MapElem dataElem = new MapElem();
	
						//get the databases and build writerParams
						DatabaseDriver databaseDriver =
							(DatabaseDriver)_databaseDrivers.get(_databaseName);
						dataElem.addChild(
							"writerName", new StringElem(databaseDriver.getWriter()));
						MapElem writerParamsElem = new MapElem();
						writerParamsElem.addChild("type", new StringElem(_databaseType));
						if (databaseDriver.hasUrl()) {
							writerParamsElem.addChild("url", new StringElem(_url.getText()));
						}
						if (databaseDriver.hasUserid()) {
							writerParamsElem.addChild("userId", new StringElem(_userId.getText()));
						}
						if (databaseDriver.hasDriverClass()) {
							writerParamsElem.
								addChild(
									"dbDriverClassName",
									new StringElem(databaseDriver.getDriverClass()));
						}
						if (databaseDriver.hasPassword()) {
							// As in getRunData, an unchanged placeholder is replaced by the stored
							// password.
							String password = String.valueOf(_password.getPassword()); 
							writerParamsElem.addChild(
								"userPassword",
								new StringElem(
									password.equals(PASSWORD_PLACEHOLDER) ?
									_initialPassword :
									password));
						}
						if (databaseDriver.hasDirectory()) {
							writerParamsElem.addChild(
								"directory", new StringElem(_directory.getText()));
						}
						dataElem.addChild("writerParams", writerParamsElem);
						configElem.addChild("data", dataElem);
						getServiceParams.add(configElem);
	
						//dispatch test
						ListElem callServiceParams =
							new ListElem()
							.add(_service)
							.add("Configure")
							.add(getServiceParams);
						Element testServiceResult =
							_conduit.callRule(
								"CallService",
								callServiceParams);							
	
						//if test succeed set the configuration
						if (testServiceResult.getChild("state").stringValue().equals("ERROR")) {
							//throw fake exception to get out without setting the service params
							throw new RuleException("Configure", getServiceParams, new Exception());
						} else {
							//set the configuration once the test succeeded
							getServiceParams.setChild(0, new StringElem("Set"));
							_conduit.callRule(
								"CallService",
								callServiceParams);
						}
					}
					//let main synchronize the rest
					onSynchronize(monitor);
					// finalCall follows onSynchronize, so work added by a subclass is counted
					// before completion is signalled.
					monitor.finalCall();
				} catch (RuleException e) {
					eventOccurred(
						DatabasePanel.this,
						MessageFormat.format(
							VisualProxy._labels.getString("DatabaseNotFound"),
							getTitle(), _databaseName),
						MVEventListener.EVENT_ERRORMESSAGE
					);
					// On failure, one call is counted and then marked as failed on the monitor.
					monitor.incrementCalls();
					monitor.ruleFailed(e);
				}
			}
		});
	}

	/**
	 * Puts together the panel's look.
	 */
	protected void initializePanel() {
		//set layout manager
			setLayout(new BorderLayout());

		//set panel layout manager
		_panel = new JPanel();
			_panel.setLayout(new GridBagLayout());
		_panel.setBorder(
			BorderFactory.createEmptyBorder(10, 10, 0, 10));

		//correct rendering for panels using persistent storage
		if (this instanceof DatabasePanelWithPS) {
				setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(10, 10, 10, 10), 
					BorderFactory.createLineBorder(Color.darkGray)));
			// The help buttons copy _panel's background, so they match this white background.
			_panel.setBackground(Color.white);
		}
		
		//set constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;

		//add display name and type combo
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets(0, 0, 5, 5);
		_panel.add(new MVPLabel("Database", _dbType), constraints);
		constraints.gridx = 1;
		_panel.add(_dbType, constraints);
		_dbTypeHelp = new MVPHelpButton(_dbType, "Database");
		_dbTypeHelp.setBackground(_panel.getBackground());
		constraints.gridx = 2;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.NONE;
		_panel.add(_dbTypeHelp, constraints);

		//add panel
		add(_panel, BorderLayout.NORTH);
		
	}
	
	/**
	 * Updates the layout of the panel according to the fields used by the
	 * selected DatabaseDriver.
	 */
	protected void layoutPanel() {
		//set constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		
		//remove db fields
		Enumeration fields = _panelFields.elements();
		while (fields.hasMoreElements()) {
			_panel.remove((JComponent)fields.nextElement());
		}
		_panelFields.removeAllElements();
		
		DatabaseDriver currentDbDriver =
			(DatabaseDriver)_databaseDrivers.get(_databaseName);

		//if no database is selected
		if (currentDbDriver == null) {
			// With no driver selected, only the database row from initializePanel remains.
			return;
		}
		
		//add url
		if (currentDbDriver.hasUrl()) {
			// URL sits on row 0 in columns 5-7, to the right of the database selector in columns
			// 0-2.
			constraints.gridx = 5;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0, 0, 5, 5);
			_panel.add(_urlLabel, constraints);
			constraints.gridx = 6;
			constraints.weightx = 1;
			_panel.add(_url, constraints);
			MVPHelpButton urlHelp = new MVPHelpButton(_url, "URL");
			urlHelp.setBackground(_panel.getBackground());
			constraints.gridx = 7;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			_panel.add(urlHelp, constraints);
			_panelFields.add(_urlLabel);
			_panelFields.add(_url);
			_panelFields.add(urlHelp);
		}
		
		//add username
		if (currentDbDriver.hasUserid()) {
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0, 0, 5, 5);
			_panel.add(_userIdLabel, constraints);
			constraints.gridx = 1;
			_panel.add(_userId, constraints);
			MVPHelpButton userIdHelp = new MVPHelpButton(_userId, "UserName");
			userIdHelp.setBackground(_panel.getBackground());
			constraints.gridx = 2;
			constraints.fill = GridBagConstraints.NONE;
			_panel.add(userIdHelp, constraints);
			_panelFields.add(_userIdLabel);
			_panelFields.add(_userId);
			_panelFields.add(userIdHelp);
		}
		
		//add password
		if (currentDbDriver.hasPassword()) {
			constraints.gridx = 5;
			constraints.gridy = 1;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0, 0, 5, 5);
			_panel.add(_passwordLabel, constraints);
			constraints.gridx = 6;
			constraints.weightx = 1;
			_panel.add(_password, constraints);
			MVPHelpButton passwordHelp = new MVPHelpButton(_password, "Password");
			passwordHelp.setBackground(_panel.getBackground());
			constraints.gridx = 7;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			_panel.add(passwordHelp, constraints);
			_panelFields.add(_passwordLabel);
			_panelFields.add(_password);
			_panelFields.add(passwordHelp);
		}
		
		//add directory
		if (currentDbDriver.hasDirectory()) {
			// The directory row uses columns 0-3: label, field, browse button, help button.
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.weightx = 1;
			constraints.weighty = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0, 0, 5, 5);
			_panel.add(_directoryLabel, constraints);
			constraints.gridx++;
			_panel.add(_directory, constraints);
			constraints.gridx++;
			constraints.weightx = 0;
			_panel.add(_browseButton, constraints);
			MVPHelpButton directoryHelp = new MVPHelpButton(_directory, "Directory");
			directoryHelp.setBackground(_panel.getBackground());
			constraints.gridx++;
			constraints.fill = GridBagConstraints.NONE;
			_panel.add(directoryHelp, constraints);
			_panelFields.add(_directoryLabel);
			_panelFields.add(_directory);
			_panelFields.add(_browseButton);
			_panelFields.add(directoryHelp);
		}

	}
	
	/**
	 * Overrides this method to provide an initialization process to
	 * the panel.
	 * @throws OutputConduitException Thrown if an error occurs during
	 * the execution of the method on the Client Application Server.
	 */
	protected void onInitialize() throws OutputConduitException {
	}
	
	/**
	 * Overrides this method to provide a synchronization process to
	 * the panel.
	 * @param monitor SynchronizationMonitor attached to panel that
	 * executes notifications for a panel.
	 */
	protected void onSynchronize(SynchronizationMonitor monitor) {
	}
	
	/**
	 * Handles changes in the database type selection.
	 */
	protected void onTypeSelection() {
		//save current values
		if (!_databaseName.equals(DISPLAY_NONE)) {
			// Entered values are cached per display name, so switching back to a database restores
			// them. The array order is userId, password, url, directory, and lines 815-818 read it
			// in that order.
			_databaseCurrentData.put(
				_databaseName,
				new String[] {
					_userId.getText(),
					new String(_password.getPassword()),
					_url.getText(),
					_directory.getText()
				});
		}
		_databaseName = (String)_dbType.getSelectedItem();

		// Selecting none clears every field and the type, so nothing stale is reported.
		if (_databaseName.equals(DISPLAY_NONE)) {
			_userId.setText("");
			_password.setText("");
			_url.setText("");
			_directory.setText("");
			_databaseType="";
		} else {
			//retrieve type
			_databaseType =
				((DatabaseDriver)_databaseDrivers.get(_databaseName)).getType();

			//retrieve and set saved or default values
			if (_databaseCurrentData.containsKey(_databaseName)) {
				String[] currentDbInformation =
					(String[])_databaseCurrentData.get(_databaseName);
				_userId.setText(currentDbInformation[0]);
				_password.setText(currentDbInformation[1]);
				_url.setText(currentDbInformation[2]);
				_directory.setText(currentDbInformation[3]);
			} else {
				// Defaults come from the driver manager; getDefault yields "" when a listed field
				// has no default.
				_userId.setText(
					((DatabaseDriver)
					_databaseDrivers.get(_databaseName))
					.getDefaultUserid());
				_password.setText(
					((DatabaseDriver)
					_databaseDrivers.get(_databaseName))
					.getDefaultPassword());
				_url.setText(
					((DatabaseDriver)
					_databaseDrivers.get(_databaseName))
					.getDefaultUrl());
				_directory.setText(
					((DatabaseDriver)
					_databaseDrivers.get(_databaseName))
					.getDefaultDirectory());
			}		
		}
		
		//now ajust the panel to show correct fields
		layoutPanel();

		//adjust enable status based on selection
		setEnabled(isEnabled());
		
  		revalidate();
		repaint();
	}

	/**
	 * Handles click event of directory browse button.
	 */
	protected void onBrowse() {
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		try {
			// Browsing starts in the last remembered directory; if it cannot be read, the chooser
			// keeps its own starting directory.
			chooser.setCurrentDirectory(new File(
				_conduit.getData("LocalSettings.CSVDirectory")
					.stringValue()));
		} catch (GetDataException e) {
			//do nothing
		}
		chooser.setDialogTitle(_labels.getString("Browse"));

		int option = chooser.showOpenDialog(DatabasePanel.this);
		if (option == JFileChooser.APPROVE_OPTION) {
			Hashtable elements = new Hashtable(1);
			// The chooser's current directory is remembered for the next browse, while the field
			// gets the selected directory. For example, choosing /a/b while browsing /a stores /a
			// and shows /a/b.
			elements.put(
				"LocalSettings.CSVDirectory",
				new StringElem(chooser.getCurrentDirectory().getPath()));
			_conduit.setData(elements, new SetDataAdapter());

			_directory.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Represents a database driver
	 */
	public class DatabaseDriver {
		//the database types name
		String _type;
		
		//the database types displayable name
		String _name;

		//the database driver class name
		String _driverClassName;
		
		//the database writer name
		String _writerName;
			
		//the default URL from the database driver manager if there is one
		String _defaultUrl;
		
		//the default userid from the database driver manager if there is one
		String _defaultUserid;
		
		//the default password from the database driver manager if there is one
		String _defaultPassword;
		
		//the default directory from the database drover manager if there is one
		String _defaultDirectory;
		
		//these flags show which fields the database driver uses
		//by default none, go to true as needed
		boolean _hasUrl = false;
		boolean _hasUserid = false;
		boolean _hasPassword = false;
		boolean _hasDirectory = false;
		boolean _hasDriverClass = false;
	
		/**
		 * Constructor
		 * @param type The type of the Database Driver
		 * @param databaseDriverElem The database driver manager's Element 
		 * 		representation of the type
		 */
		public DatabaseDriver(String type, Element databaseDriverElem) {
			//get type
			_type = type;
			//get displayable name
			_name = ((StringElem)databaseDriverElem.
				getChild("displayableName")).
					stringValue();
			
			//get writer name
			_writerName = ((StringElem)databaseDriverElem.
				getChild("writerName")).
					stringValue();
			
			//get driver class name
			try {
				// getChild throws when dbDriverClassName is absent, which leaves _hasDriverClass
				// false and the class name null.
				_driverClassName = ((StringElem)databaseDriverElem.
					getChild("dbDriverClassName")).
						stringValue();
				_hasDriverClass = true;
			} catch (NoSuchElementException e) {
			//if there is no such element, then do nothing
			}
	
			//parse out the fields the Database Driver uses and their defaults
			if (databaseDriverElem.hasChild("fields")) {
				Element fields = databaseDriverElem.getChild("fields");
				Enumeration fieldNames = fields.getChildNames();
				// Only url, userId, userPassword and directory are recognised; other field names
				// are ignored and their flags stay false.
				while ((fieldNames != null)
					&& fieldNames.hasMoreElements()) {
					String fieldName = (String)fieldNames.nextElement();
					if (fieldName.equals("url")) {
						_hasUrl = true;
						_defaultUrl = getDefault(fields, fieldName);
	
					} else if (fieldName.equals("userId")) {
						_hasUserid = true;
						_defaultUserid = getDefault(fields, fieldName);
	
					} else if (fieldName.equals("userPassword")) {
						_hasPassword = true;
						_defaultPassword = getDefault(fields, fieldName);
	
					} else if (fieldName.equals("directory")) {
						_hasDirectory = true;
						_defaultDirectory = getDefault(fields, fieldName);
	
					}
				}
			}

		}
	
		/**
		 * Getter method for driver name -
		 * the displayable name assigned to the driver 
		 *
		 * @return  Name of the Database Driver
		 */
		public String getName() {
			return _name;
		}
		
		/**
		 * Getter method for driver type
		 * 
		 * @return  The original type of the Database Driver
		 */
		public String getType() {
			return _type;
		}
		
		/**
		 * Getter method for writer name - the writer name for the driver 
		 *
		 * @return  Writer name of the Database Driver
		 */
		public String getWriter() {
			return _writerName;
		}
		
		/**
		 * Getter method for driver classname - the driver classname as it
		 * appears in the JDBC jar.
		 *
		 * @return  Classname of the database driver
		 */
		public String getDriverClass() {
			return _driverClassName;
		}
		
		/**
		 * Getter method for default url
		 *
		 * @return  The Database Driver's default URL 
		 */
		public String getDefaultUrl() {
			return _defaultUrl;
		}
		
		/**
		 * Getter method for default userid
		 *
		 * @return  The Database Driver's default Userid
		 */
		public String getDefaultUserid() {
			return _defaultUserid;
		}
		
		/**
		 * Getter method for default password
		 *
		 * @return  The Database Driver's default Password
		 */
		public String getDefaultPassword() {
			return _defaultPassword;
		}
		
		/**
		 * Getter method for default directory
		 *
		 * @return  The Database Driver's default Directory
		 */
		public String getDefaultDirectory() {
			return _defaultDirectory;
		}
		
		/**
		 * Boolean indicating whether or not the Database has URL
		 *
		 * @return  True if the Database Driver has URL, otherwise False
		 */
		public boolean hasUrl() {
			return _hasUrl;
		}
		
		/**
		 * Boolean indicating whether or not the db has username
		 *
		 * @return  True if the Database Driver has username, otherwise False
		 */
		public boolean hasUserid() {
			return _hasUserid;
		}
		
		/**
		 * Boolean indicating whether or not the db has password
		 *
		 * @return  True if the Database Driver has password, otherwise False
		 */
		public boolean hasPassword() {
			return _hasPassword;
		}
		
		/**
		 * Boolean indicating whether or not the db has directory
		 *
		 * @return True if the Database Driver has directory, otherwise False
		 */
		public boolean hasDirectory() {
			return _hasDirectory;
		}
		
		/**
		 * Boolean indicating whether or not the db has a dbDriverClass
		 *
		 * @return True if the Database Driver has dbDriverClass, otherwise False
		 */
		public boolean hasDriverClass() {
			return _hasDriverClass;
		}
		
		/**
		 * Retrieves Element field's default value.
		 * 
		 * @param fields Parent of field element
		 * @param field Name of field
		 * 
		 * @return Text value of field
		 */
		private String getDefault(Element fields, String field) {
			try {
				// Any failure, such as a missing default child or an unexpected element type,
				// falls through to the empty string.
				return new String(((StringElem)((MapElem)fields.getChild(field)).getChild("default")).stringValue());
			} catch (Exception e) {
				//nothin to do here
			}
			return new String();
		}
	}
}
