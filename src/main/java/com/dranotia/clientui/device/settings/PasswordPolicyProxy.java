/*
 * Edits a ten-entry password policy setting for devices: it reads the current entries, shows them
 * in ten text fields and writes them back as a single setting. initialize scans the ';'-separated
 * target string to classify each device and its first connected device, then builds the form. When
 * exactly one non-null target is given, it also loads the current values through getServerInfo and
 * setValues before attaching document listeners. Any edit raises a dirty event, and synchronize
 * sends all ten field texts in one SetSetting call and then raises a clean event. With several
 * targets the fields stay empty and no listeners are attached.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPLabel;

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
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordPolicyProxy extends MVPanel implements DocumentListener {
	protected String _target;

	protected String _key;

	/**
	 * Maps "target-printServer" to a parenthesised label text for the connection, and is filled
	 * only for targets that report more than one connected device.
	 */
	protected Map _connectedSuffixes;

	/**
	 * Maps each scanned target to "PrintServer", "Printer" or "SNMPPrinter", and each first
	 * connected device to the category that device reports.
	 */
	protected Map _deviceTypes;

	/**
	 * Maps each non-SNMPPrinter target that has connected devices to a list holding only the first
	 * connected device's name.
	 */
	protected Map _connectedDevices;

	/**
	 * True only after initialize sees a single non-null target; it stays false for ';'-separated
	 * targets and by default.
	 */
	protected boolean _singleSelection;

	JTextField _field1 = new JTextField(20);

	JTextField _field2 = new JTextField(20);

	JTextField _field3 = new JTextField(20);

	JTextField _field4 = new JTextField(20);

	JTextField _field5 = new JTextField(20);

	JTextField _field6 = new JTextField(20);

	JTextField _field7 = new JTextField(20);

	JTextField _field8 = new JTextField(20);

	JTextField _field9 = new JTextField(20);

	JTextField _field10 = new JTextField(20);

	/**
	 * Policy setting info returned by GetSettingInfo; it stays null if that call fails, which
	 * leaves the fields blank.
	 */
	private Element _settingElement;

	/**
	 * Reads "Target", "Settings" and, if present, "ConfigResource" from the parameters; without a
	 * ConfigResource entry the inherited _core is passed instead.
	 */
	public PasswordPolicyProxy(OutputConduit conduit, Hashtable parameters) {
		this(conduit, (String) parameters.get("Target"), (String) parameters.get("Settings"),
				parameters.containsKey("ConfigResource") ? (ConfigResource) parameters.get("ConfigResource")
						: _core);
	}

	public PasswordPolicyProxy(OutputConduit conduit, String target, String key, ConfigResource core) {
		super(conduit);
		_connectedSuffixes = new HashMap(20);
		_deviceTypes = new HashMap(20);
		_connectedDevices = new HashMap(20);
		_target = target;
		_key = key;
	}

	public void initialize() {
		try {
			// Splits on ';' only, so whitespace around a name stays part of the device id here,
			// unlike in getDeviceList.
			StringTokenizer st = new StringTokenizer(_target, ";");
			while (st.hasMoreTokens()) {
				String target = st.nextToken();
				// The family id picks the category: for example -2 gives PrintServer, 0 or 65536
				// give Printer, and 65537 gives SNMPPrinter.
				int val = _conduit.getData(target + ".familyId").intValue();
				String category;
				if (val < -1)
					category = "PrintServer";
				else if (val <= 65536)
					category = "Printer";
				else
					category = "SNMPPrinter";
				_deviceTypes.put(target, category);
				// SNMPPrinter targets skip the connected-device lookup entirely.
				if (!category.equals("SNMPPrinter")) {
					List<String> printServers = new LinkedList<String>();
					Element conList = _conduit.getData(target + ".connectedDevices");
					Element node = null;
					String printServer = null;
					ElementIterator nodes = conList.iterator();
					// Only the first child of connectedDevices is read, and a target with an empty
					// list gets no _connectedDevices entry.
					if (nodes.hasNext()) {
						node = nodes.next();
						printServer = (node.getChild("name")).stringValue();
						printServers.add(printServer);
						_deviceTypes.put(printServer, _conduit.getData(printServer + ".category")
								.stringValue());
						// The suffix is stored only when more than one device is connected, keyed
						// by target and device joined with '-'.
						if (conList.getNumChildren() > 1) {
							String connectedSuffix;
							try {
								// The node's "connectedTo<category>Via" value is used as a label
								// key, and if no such label exists the "Unknown" label is used
								// instead.
								connectedSuffix = "(" + _labels
										.getStringWithException((node.getChild("connectedTo" + category + "Via"))
												.stringValue()) + ")";
							}catch (MissingResourceException mre) {
								connectedSuffix = "(" + _labels.getString("Unknown") + ")";
					
							} 
							_connectedSuffixes.put(target + '-' + printServer, connectedSuffix);
						}
						_connectedDevices.put(target, printServers);
					}
				}
			}
		}catch (OutputConduitException oce) {
			// do nothing 
		}catch (Exception e) {
		} 

		buildGUI();
		// A null _target matches neither branch, so _singleSelection stays false and nothing is
		// loaded.
		if ((_target != null) && (_target.indexOf(";") > -1))
			_singleSelection = false;
		else if (_target != null) {
			_singleSelection = true;
			getServerInfo();
			// Fields are filled before listeners are attached, so loading the current values does
			// not raise a dirty event.
			setValues();
			addDocListener();
		}
	}

// Implement Interface for Document Listener 
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	/**
	 * Every insert, remove or attribute change in any field marks the panel dirty with an empty
	 * message.
	 */
	public void changedUpdate(DocumentEvent e) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void shutDown() {
		// Listeners are detached before the superclass shuts down, so field changes after that
		// raise no dirty events.
		removeDocListener();
		super.shutDown();
	}

	public void synchronize(SynchronizationListener parent) {
		// The monitor is told of one call, then of success or failure, and finalCall closes it
		// whatever the outcome.
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, parent);
		try {
			MapElem typeData = new MapElem();
			typeData.add("typeData", getDeviceList());
			typeData.add("typeName", new StringElem("deviceIdList"));
			StringElem settingType = new StringElem("PrintServer");
			typeData.add("settingType", settingType);
			MapElem currentHash = new MapElem();
			// Field n is sent under key "n", matching the "current.n" children that setValues
			// reads.
			currentHash.add("1", 		 		new StringElem(_field1.getText()));
			currentHash.add("2", 		 		new StringElem(_field2.getText()));
			currentHash.add("3", 		 		new StringElem(_field3.getText()));
			currentHash.add("4", 		 		new StringElem(_field4.getText()));
			currentHash.add("5", 		 		new StringElem(_field5.getText()));
			currentHash.add("6", 		 		new StringElem(_field6.getText()));
			currentHash.add("7", 		 		new StringElem(_field7.getText()));
			currentHash.add("8", 		 		new StringElem(_field8.getText()));
			currentHash.add("9", 		 		new StringElem(_field9.getText()));
			currentHash.add("10", 		 	new StringElem(_field10.getText()));
			MapElem info = new MapElem();
			info.add("commandType", 		new StringElem("String"));
			info.add("maxLength", 			new IntegerElem(128));
			info.add("variableFlags.readOnly", new StringElem("No"));
			MapElem path = new MapElem();
			path.add("index", 						new IntegerElem(10)); 
			path.add("value", 		 				currentHash);
			path.add("setting", 		 		new StringElem("security.basicSecurity.pwConfig.policy"));
			path.add("info", 		 			info);
			ListElem param = new ListElem();
			param.add(path);
			monitor.incrementCalls();
			// GetUniqueId is called while the argument list is built, so a failure there is also
			// reported as an apply error.
			_conduit.callMethod("settingManager", "SetSetting",
					new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(typeData).add(
							param).add(NullElem.getInstance()));
			eventOccurred(this, new String(_labels.getString("AppliedPasswordConfigurationChanges")),
					MVEventListener.EVENT_STATUSMESSAGE);
			monitor.methodSucceeded(null, null, null, null);
		} catch (MethodException e) {
			eventOccurred(this, new String(_labels.getString("ErrorApplyingPasswordConfigurationChanges")),
					MVEventListener.EVENT_ERRORMESSAGE);
			monitor.methodFailed(e);
		}
		// The clean event is raised after both success and failure.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
		monitor.finalCall();
	}

	protected void buildGUI() {
		setBackground(Color.white);
		setLayout(new BorderLayout(0, 10));
		MVPLabel mvpl = new MVPLabel("CharacterInPassword");
		mvpl.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 12));
		add(mvpl, BorderLayout.NORTH);

		JPanel content = new JPanel(new GridBagLayout());
		content.setBackground(Color.white);
		GridBagConstraints contentGbc = new GridBagConstraints();
		contentGbc.anchor = GridBagConstraints.NORTHWEST;
		contentGbc.gridx = 0;
		contentGbc.gridy = 0;
		contentGbc.weightx = 1;
		// gridy is set to 1 before any row is added, so the ten label/field pairs fill rows 1 to
		// 10, with labels in column 0 and fields in column 1.
		contentGbc.gridy = 1;
		contentGbc.insets = new Insets(2, 2, 2, 2);
		content.add(new MVPLabel("RequiredChars1"), contentGbc);
		contentGbc.gridx++;
		content.add(_field1, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars2"), contentGbc);
		contentGbc.gridx++;
		content.add(_field2, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars3"), contentGbc);
		contentGbc.gridx++;
		content.add(_field3, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars4"), contentGbc);
		contentGbc.gridx++;
		content.add(_field4, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars5"), contentGbc);
		contentGbc.gridx++;
		content.add(_field5, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars6"), contentGbc);
		contentGbc.gridx++;
		content.add(_field6, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars7"), contentGbc);
		contentGbc.gridx++;
		content.add(_field7, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars8"), contentGbc);
		contentGbc.gridx++;
		content.add(_field8, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars9"), contentGbc);
		contentGbc.gridx++;
		content.add(_field9, contentGbc);
		contentGbc.gridx = 0;
		contentGbc.gridy++;
		content.add(new MVPLabel("RequiredChars10"), contentGbc);
		contentGbc.gridx++;
		content.add(_field10, contentGbc);
		add(content, BorderLayout.CENTER);
		setSize(new Dimension(350, 600));
	}

	/**
	 * Requests the policy setting info for every id from getDeviceList; on a MethodException or a
	 * missing child, _settingElement keeps its previous value, which starts as null.
	 */
	private void getServerInfo() {
		try {
			MapElem typeData = new MapElem();
			typeData.add("typeData", getDeviceList());
			typeData.add("typeName", new StringElem("deviceIdList"));
			StringElem settingType = new StringElem("PrintServer");
			typeData.add("settingType", settingType);
			ListElem e1 = new ListElem();
			e1.add(new StringElem("security.basicSecurity.pwConfig.policy"));
			Element result = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeData).add(e1));
			_settingElement = result.getChild("security.basicSecurity.pwConfig.policy");
		}catch (MethodException e) {
			return;
		}catch (NoSuchElementException e) {
			return;
		} 
	}

	/**
	 * Copies "current.1" to "current.10" into the fields in order; any failure, such as a null
	 * _settingElement, stops the copy and leaves that field and the later ones unchanged.
	 */
	private void setValues() {
		try {
			_field1.setText(_settingElement.getChild("current.1").stringValue());
			_field2.setText(_settingElement.getChild("current.2").stringValue());
			_field3.setText(_settingElement.getChild("current.3").stringValue());
			_field4.setText(_settingElement.getChild("current.4").stringValue());
			_field5.setText(_settingElement.getChild("current.5").stringValue());
			_field6.setText(_settingElement.getChild("current.6").stringValue());
			_field7.setText(_settingElement.getChild("current.7").stringValue());
			_field8.setText(_settingElement.getChild("current.8").stringValue());
			_field9.setText(_settingElement.getChild("current.9").stringValue());
			_field10.setText(_settingElement.getChild("current.10").stringValue());
		} catch (Exception e) { }
	}

	private void addDocListener() {
		_field1.getDocument().addDocumentListener(this);
		_field2.getDocument().addDocumentListener(this);
		_field3.getDocument().addDocumentListener(this);
		_field4.getDocument().addDocumentListener(this);
		_field5.getDocument().addDocumentListener(this);
		_field6.getDocument().addDocumentListener(this);
		_field7.getDocument().addDocumentListener(this);
		_field8.getDocument().addDocumentListener(this);
		_field9.getDocument().addDocumentListener(this);
		_field10.getDocument().addDocumentListener(this);
	}

	private void removeDocListener() {
		_field1.getDocument().removeDocumentListener(this);
		_field2.getDocument().removeDocumentListener(this);
		_field3.getDocument().removeDocumentListener(this);
		_field4.getDocument().removeDocumentListener(this);
		_field5.getDocument().removeDocumentListener(this);
		_field6.getDocument().removeDocumentListener(this);
		_field7.getDocument().removeDocumentListener(this);
		_field8.getDocument().removeDocumentListener(this);
		_field9.getDocument().removeDocumentListener(this);
		_field10.getDocument().removeDocumentListener(this);
	}

	/**
	 * Splits _target on ';' and the tokenizer's default whitespace delimiters. Each token becomes one
	 * device id.
	 */
	private ListElem getDeviceList() {
		ListElem deviceIdsElem = new ListElem();
		// Example: "a; b" gives ids "a" and "b", while initialize tokenizes the same string into
		// "a" and " b".
		StringTokenizer st = new StringTokenizer(_target, " \t\n\r\f;");
		while (st.hasMoreTokens()) {
			deviceIdsElem.add(new StringElem(st.nextToken()));
		}
		return deviceIdsElem;
	}

}
