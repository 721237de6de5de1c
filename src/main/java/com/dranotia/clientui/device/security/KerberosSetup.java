package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Includes logic to upload, view, delete and test the Kerberos file of the device and to apply the simple KDC setup.
 */
public class KerberosSetup extends AbstractSecuritySettings implements DocumentListener {

	/**
	 * Holds serial version UID
	 */
	private static final long serialVersionUID = 1218929664189200923L;

	/**
	 * Holds button references.
	 */
	protected MVPButton _installSignatureBtn, _export, _conf, _upLic, _applyButton;

	/**
	 * Holds the file browse panel.
	 */
	MiddlePanel _middlePanel;

	/**
	 * Holds the lock object used while waiting for the test result.
	 */
	Object _sync = new Object();

	/**
	 * Creates an instance of the KerberosSetup class with the specified base parameters.
	 * 
	 * @param outputConduit
	 *            the output conduit.
	 * @param UIInfo
	 *            the table containing ui info.
	 */
	public KerberosSetup(OutputConduit outputConduit, Hashtable<Object, Object> UIInfo) {
		super(outputConduit, UIInfo);
	}

	/**
	 * Holds the text field reference.
	 */
	private JTextField _filePathText;

	/**
	 * Holds undo button reference
	 */
	private MVPButton _undoBtn;

	/**
	 * Holds settings map
	 */
	private ListElem _settingsList;

	/**
	 * Holds control factory
	 */
	private ControlFactory _factory;

	/**
	 * Holds Apply button reference
	 */
	private MVPButton _kdcApplyButton;
	/**
	 * Holds Undo button reference
	 */
	private MVPButton _kdcUndoButton;

	/**
	 * Holds Simple Kerberos panel reference
	 */
	private JPanel _simpleKDCPanel;

	/**
	 * Holds KDC address value
	 */
	private String _kdcAddress = "";
	/**
	 * Holds KDC realm value.
	 */
	private String _kdcRealm = "";
	/**
	 * Holds KDC port value
	 */
	private int _kdcPort = 88;

	/**
	 * Holds *.krb File Destination location
	 */
	private String FILE_LOCATION = "";

	/**
	 * Whether file exists or not
	 */
	boolean _fileExists = false;

	/**
	 * On initialization of the base item editor this method is called.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Without authentication no device calls are made, and only the message panel is shown.
		if (_authenticationFlag) {
			_targetList = new ListElem();
			// The target list is filled before getData and readKerberosFile, which both iterate
			// it.
			createTargetList(_target);
			if (_singleSelection) {
				// Must run before buildGUI. generateParametersForUI copies _kdcAddress, _kdcRealm
				// and _kdcPort into each control's current value, which also becomes the value
				// kdcUndo restores.
				getData();
				// Must run before buildGUI, because drawPanel reads _fileExists to enable the
				// Delete button.
				readKerberosFile();
			}
			buildGUI();
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			revalidate();
			repaint();
		} else {
			// Show message for no authentication.
			// no events were fired so we need to do the user notification
			// ourselves.
			final JPanel responsePanel = new JPanel(new GridBagLayout());
			responsePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			responsePanel.setBackground(Color.white);

			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			responsePanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), c);
			add(responsePanel, BorderLayout.NORTH);

			// Layout and repaint are queued on the event thread, so they run after the message
			// panel has been added.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * To draw UI Swing components on the panel.
	 */
	protected void buildGUI() {
		// Must come before kdcPanel, which iterates _settingsList.
		_settingsList = generateParametersForUI();
		_factory = new ControlFactory();
		// removeAll makes a second call replace the panel contents instead of appending to them.
		removeAll();
		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);
		GridBagConstraints c = new GridBagConstraints();
		// Message Panel
		_middlePanel = new MiddlePanel();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		add(_middlePanel, c);
		// Apply Panel
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 1;
		add(drawPanel(new ListElem()), c);
		// KDC Panel
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 2;
		add(kdcPanel(), c);
		// Simple Apply panel
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 3;
		add(kdcActionPanel(), c);

		revalidate();
		repaint();
	}

	/**
	 * Builds the variable descriptions for the simple KDC setup controls.
	 * 
	 * @return ListElem
	 */
	private ListElem generateParametersForUI() {
		ListElem defaultsTemp = new ListElem();
		/** kdc Address parameter generating. */
		defaultsTemp.add(variableInfo("KDCAddress", "kdc", 128, _kdcAddress, BooleanElem.TRUE));
		/** KDC Port parameter generating. */
		defaultsTemp.add(spinnerVariableInfo("KDCPort", "port", 1, 65535, _kdcPort, BooleanElem.TRUE));
		/** kdc Kerberos realm parameter generating. */
		defaultsTemp.add(variableInfo("Realm", "realm", 128, _kdcRealm, BooleanElem.TRUE));
		return defaultsTemp;
	}

	/**
	 * To generate Spinner variable info.
	 * 
	 * @param varName
	 * @param settingId
	 * @param start
	 * @param end
	 * @param defaultValueStr
	 * @param validation
	 * @return MapElem
	 */
	private MapElem spinnerVariableInfo(String varName, String settingId, int start, int end, int defaultValueStr, BooleanElem validation) {
		MapElem varInfo_map = new MapElem();
		MapElem count_mapd = new MapElem();
		MapElem variableInfoMap = new MapElem();
		varInfo_map.addChild("variableFlags.isBoolean", new StringElem("No"));
		varInfo_map.addChild("variableFlags.noInfoReturned", new StringElem("No"));
		varInfo_map.addChild("variableFlags.readOnly", new StringElem("No"));
		varInfo_map.addChild("commandType", new StringElem("RangeCombo"));
		varInfo_map.addChild("size", new StringElem("Dword"));
		varInfo_map.addChild("validationRequired", validation);
		variableInfoMap.addChild("variableInformation", varInfo_map);
		variableInfoMap.addChild("current", new IntegerElem(defaultValueStr));
		variableInfoMap.addChild("start", new IntegerElem(start));
		variableInfoMap.addChild("end", new IntegerElem(end));
		variableInfoMap.addChild("increment", new IntegerElem(1));
		variableInfoMap.addChild("id", new StringElem(settingId));
		// The returned map has the single key varName. kdcPanel uses that key as the label text
		// and hands its child to CertComponents.
		count_mapd.addChild(varName, variableInfoMap);
		return count_mapd;
	}

	/**
	 * To generate Variable info.
	 * 
	 * @param varName
	 * @param settingId
	 * @param len
	 * @param defaultValueStr
	 * @param validation
	 * @return MapElem
	 */
	private MapElem variableInfo(String varName, String settingId, int len, String defaultValueStr, BooleanElem validation) {
		MapElem varInfo_map = new MapElem();
		MapElem count_mapd = new MapElem();
		MapElem variableInfoMap = new MapElem();
		varInfo_map.addChild("variableFlags.isBoolean", new StringElem("No"));
		varInfo_map.addChild("variableFlags.noInfoReturned", new StringElem("No"));
		varInfo_map.addChild("variableFlags.readOnly", new StringElem("No"));
		varInfo_map.addChild("commandType", new StringElem("String"));
		varInfo_map.addChild("maxLength", new IntegerElem(len));
		varInfo_map.addChild("validationRequired", validation);
		variableInfoMap.addChild("variableInformation", varInfo_map);
		variableInfoMap.addChild("current", new StringElem(defaultValueStr));
		variableInfoMap.addChild("id", new StringElem(settingId));
		count_mapd.addChild(varName, variableInfoMap);
		return count_mapd;
	}

	/**
	 * Reads the Kerberos file from the device to find out whether one exists.
	 */
	private void readKerberosFile() {

		Enumeration all = _targetList.getChildren();

		try {
			while (all.hasMoreElements()) {

				String devName = ((Element) all.nextElement()).stringValue();

				try {

					Element kbContent = _conduit.callMethod("securityConfig", "getKerberosFile", new ListElem().add(new StringElem(devName)));
					ObjectElem objElem = (ObjectElem) kbContent.getChild("data").getChild(1);

					StringElem fileContent = (StringElem) convertObjetElemToStringElem(objElem);

					// A reply of 20 characters or fewer counts as no file. The method runs only
					// for a single selection. A failing call for any device resets the flag to
					// false.
					if (fileContent.stringValue().length() > 20) {
						_fileExists = true;
					}
				} catch (Exception e) {
					_fileExists = false;
				}
			}
		} catch (Exception e) {
			_fileExists = false;
		}
	}

	/**
	 * Loads the current KDC setup from the devices.
	 */
	private void getData() {

		Enumeration all = _targetList.getChildren();

		while (all.hasMoreElements()) {
			String devName = ((Element) all.nextElement()).stringValue();

			try {

				Element settingsList = _conduit.callMethod("securityConfig", "getKDCSetup", new ListElem().add(new StringElem(devName)));

				Element settingsMapList = null;
				// The getKDCSetup reply keeps a list at data child 1, and its first entry is the
				// map with kdc, realm and port. If any part is missing, the fields keep their
				// defaults, such as port 88.
				if (settingsList.hasChild("data") && settingsList.getChild("data").hasChild(1)) {
					settingsMapList = settingsList.getChild("data").getChild(1);

					if (settingsMapList.hasChild(0)) {
						Element settingsMap = settingsMapList.getChild(0);

						_kdcAddress = settingsMap.getChild("kdc").stringValue();
						_kdcRealm = settingsMap.getChild("realm").stringValue();
						_kdcPort = settingsMap.getChild("port").intValue();
					}
				}
			} catch (MethodException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * To the bottom panel.
	 * 
	 * @return JPanel
	 */
	protected JPanel kdcPanel() {
		_simpleKDCPanel = new JPanel();
		_simpleKDCPanel.setLayout(new GridBagLayout());

		_simpleKDCPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_simpleKDCPanel.setBackground(Color.white);
		MVPLabel accountLabel = new MVPLabel("SimpleKerberosSetup");
		accountLabel.setFont(accountLabel.getFont().deriveFont(Font.BOLD, accountLabel.getFont().getSize()));
		accountLabel.setForeground(Color.BLUE);
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.insets = new Insets(5, 2, 5, 2);
		gbc1.weightx = 1.0;
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		_simpleKDCPanel.add(accountLabel, gbc1);
		gbc1.gridy = 1;
		gbc1.weighty = 1.0;

		// Row 0 holds the heading, and each setting takes the next row with its label in column 0
		// and its control in column 1. The three settings fill rows 1 to 3.
		for (int i = 0; i < _settingsList.getNumChildren(); i++) {
			// To display the text boxes at the bottom panel
			for (Enumeration names = ((MapElem) _settingsList.getChild(i)).getChildren(); names.hasMoreElements();) {
				String name = ((Element) names.nextElement()).getName();
				MVPLabel _attrLabel = new MVPLabel(name);
				gbc1.gridx = 0;
				gbc1.gridwidth = 1;
				gbc1.weightx = 0.0;
				gbc1.weighty = 0.0;
				gbc1.insets = new Insets(2, 2, 2, 2);
				_simpleKDCPanel.add(_attrLabel, gbc1);
				CertComponents comp = new CertComponents(name, _settingsList.getChild(i).getChild(name), _factory, _target);
				gbc1.gridx++;
				gbc1.weightx = 1.0;
				gbc1.gridwidth = 1;
				gbc1.insets = new Insets(2, 2, 2, 2);
				_simpleKDCPanel.add(comp, gbc1);
			}
			gbc1.weightx = 1.0;
			gbc1.gridy++;
		}

		return _simpleKDCPanel;
	}

	/**
	 * To draw the panel to create the Apply option.
	 * 
	 * @return JPanel
	 */
	protected JPanel kdcActionPanel() {

		// Panel
		JPanel applyPanel = new JPanel();
		// Set background color.
		applyPanel.setBackground(Color.WHITE);
		// Set layout.
		applyPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		_kdcUndoButton = new MVPButton("Undo");
		_kdcUndoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				kdcUndo();
			}
		});
		// Both KDC buttons start disabled. CertComponents.actionPerformed enables them after an
		// edit.
		_kdcUndoButton.setEnabled(false);
		applyPanel.add(_kdcUndoButton);
		// Apply button.
		_kdcApplyButton = new MVPButton("Apply");
		_kdcApplyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				kdcApply();
			}
		});
		_kdcApplyButton.setEnabled(false);
		applyPanel.add(_kdcApplyButton);

		// Finished.
		return applyPanel;
	}

	// This method is to draw the panel which has apply button along with others
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JPanel drawPanel(ListElem columns) {
		// Panel
		JPanel applyPanel = new JPanel();
		// Set background color.
		applyPanel.setBackground(Color.WHITE);
		// Set layout.
		applyPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		_undoBtn = new MVPButton("Undo");
		_undoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		_undoBtn.setEnabled(false);
		applyPanel.add(_undoBtn);
		// Apply button.
		_applyButton = new MVPButton("Apply");
		_applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The path is checked again at click time, because the field can be typed into. A
				// path that does not exist shows a warning and disables Apply without uploading.
				if (!new File(_filePathText.getText().trim()).exists()) {
					JOptionPane.showMessageDialog(KerberosSetup.this, VisualProxy._labels.getString("FileNotExist"), VisualProxy._labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
					_applyButton.setEnabled(false);
				} else {
					applyAction();
				}
			}
		});
		_applyButton.setEnabled(false);
		applyPanel.add(_applyButton);
		// onDelete
		MVPButton deleteButton = new MVPButton("Delete");
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteFile();
			}
		});
		// Disabled if no Kerberos file exists on the device or if more than
		// one device is selected.
		deleteButton.setEnabled(_singleSelection && _fileExists);
		applyPanel.add(deleteButton);

		// This button will allow the operator to view the data for the
		// selected
		// device. If more than one device is selected then this button is
		// disabled.
		MVPButton viewButton = new MVPButton("View");
		viewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				viewFile();
			}
		});
		// If more than one device is selected then disable.
		viewButton.setEnabled(_singleSelection);
		applyPanel.add(viewButton);

		MVPButton testSetup = new MVPButton("TestSetup");
		testSetup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				testSetup();
			}
		});
		// If more than one device is selected then disable.
		testSetup.setEnabled(_singleSelection);
		applyPanel.add(testSetup);

		// Finished.
		return applyPanel;
	}

	/**
	 * To undo the kdc panel text boxes.
	 */
	private void kdcUndo() {
		// Each control is reset to the value loaded when the panel was built. A control that fails
		// disables both buttons, but the rest are still reset.
		Component[] cc = _simpleKDCPanel.getComponents();
		Object c = null;
		for (int i = 0; i < cc.length; i++) {
			c = cc[i];
			if (c instanceof CertComponents) {
				try {
					((CertComponents) c).setCurrentValue();
				} catch (Exception e) {
					_kdcApplyButton.setEnabled(false);
					_kdcUndoButton.setEnabled(false);
				}

			}
		}
		// Both buttons end disabled after an undo, whatever the loop did.
		_kdcUndoButton.setEnabled(false);
		_kdcApplyButton.setEnabled(false);

	}

	/**
	 * To obtain SettingsMap from the components to apply over the devices.
	 * 
	 * @return Element
	 */
	private Element getSettingMap() {

		// Keys are the setting ids kdc, port and realm. A control that throws contributes an empty
		// string, so each control still gives one entry.
		MapElem settingsList = new MapElem();

		Component[] cc = _simpleKDCPanel.getComponents();
		Object c = null;

		for (int i = 0; i < cc.length; i++) {
			c = null;
			try {
				c = cc[i];
				if (c instanceof CertComponents) {
					Element defaultValueStr;
					try {
						defaultValueStr = ((CertComponents) c).getCurrentValue();
					} catch (Exception e) {
						defaultValueStr = new StringElem("");
					}
					settingsList.addChild(((CertComponents) c).getId(), defaultValueStr);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return settingsList;
	}

	/**
	 * Apply the KDC setup to all the selected devices in the list.
	 */
	private void kdcApply() {

		// The device calls run in the posted Runnable, not in the button handler.
		_conduit.post(new Runnable() {
			@Override
			public void run() {
				// Show the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				// Show the status message.
				eventOccurred(this, new String(VisualProxy._labels.getString("Setup.ChangesApplying")), MVEventListener.EVENT_STATUSMESSAGE);

				Enumeration all = _targetList.getChildren();
				Element setupApplyStatus = new MapElem();
				// The settings are read once before the loop, so every device receives the same
				// map.
				Element settingsList = getSettingMap();

				while (all.hasMoreElements()) {

					String devName = ((Element) all.nextElement()).stringValue();
					// The status is reset per device. If addKDCSetup throws, the empty map skips
					// the status check below instead of reusing the previous device's reply.
					setupApplyStatus = new MapElem();
					String devFriendlyName = "";
					try {
						// The name is used only in messages. If the call fails it stays "", and
						// the message ends with a bare colon.
						Element response = _conduit.callMethod(devName, "getName", new ListElem());
						devFriendlyName = response.stringValue();
					} catch (Exception e) {
						// To do nothing
					}

					try {
						setupApplyStatus = _conduit.callMethod("securityConfig", "addKDCSetup", new ListElem().add(new StringElem(devName)).add(settingsList));
					} catch (Exception e) {
						eventOccurred(this, new String(VisualProxy._labels.getString("FailureApplyingChanges")), MVEventListener.EVENT_ERRORMESSAGE);
						// Hide the busy cursor.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

					}

					if (setupApplyStatus.hasChild("data") && setupApplyStatus.getChild("data").hasChild(0)) {
						// Get the status.
						int setupStatus = setupApplyStatus.getChild("data").getChild(0).intValue();

						// Zero is success. Any other code is passed to throwMessage together with
						// the device name.
						if (setupStatus == 0) {
							eventOccurred(this, new String(VisualProxy._labels.getString("SuccessApplyingChanges") + ":" + devFriendlyName), MVEventListener.EVENT_STATUSMESSAGE);
						} else {
							throwMessage(setupStatus, devFriendlyName);
						}

					}

				}
				// Hide the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
				// Refresh the targets.
				eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
			}
		});

	}

	/**
	 * To delete the kerberos file from the selected devices in the list.
	 */
	private void deleteFile() {

		// One confirmation covers every device in the target list.
		if (JOptionPane.showConfirmDialog(this, _labels.getString("Macon.6.0.DeleteConfirmation"), _labels.getString("ConfirmDelete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			_conduit.post(new Runnable() {
				@Override
				public void run() {
					// Show the busy cursor.
					eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
					// Show the status message.
					eventOccurred(this, new String(VisualProxy._labels.getString("DeletingKerbFile")), MVEventListener.EVENT_STATUSMESSAGE);
					Enumeration all = _targetList.getChildren();
					try {
						while (all.hasMoreElements()) {

							String devName = ((Element) all.nextElement()).stringValue();

							try {
								Element deleteCall = _conduit.callMethod("securityConfig", "deleteKerberosFile", new ListElem().add(new StringElem(devName)));

								// A reply without a status at data child 0 is reported as a delete
								// error, the same as a non-zero status.
								if (deleteCall.hasChild("data") && deleteCall.getChild("data").hasChild(0)) {
									int status = deleteCall.getChild("data").getChild(0).intValue();
									if (status == 0) {
										eventOccurred(this, new String(VisualProxy._labels.getString("KerberosFileDeletedSuccessfully")), MVEventListener.EVENT_STATUSMESSAGE);
									} else {
										eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingKerbFile")), MVEventListener.EVENT_ERRORMESSAGE);
									}
								} else {
									eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingKerbFile")), MVEventListener.EVENT_ERRORMESSAGE);
								}
								// Refresh the targets.
								eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
								// Hide the busy cursor.
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							} catch (Exception e) {
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingKerbFile")), MVEventListener.EVENT_ERRORMESSAGE);
								// Refresh the targets.
								eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
								// Hide the busy cursor.
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingKerbFile")), MVEventListener.EVENT_ERRORMESSAGE);
						// Refresh the targets.
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
						// Hide the busy cursor.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					}

				}
			});
		}

	}

	/**
	 * Convert ObjetElem to StringElem. This Method is used to retrieve and display the contents of kerberos file.
	 * 
	 * @param objElem
	 * @return Element
	 */
	private Element convertObjetElemToStringElem(ObjectElem objElem) {
		// objectValue must hold a byte array. The bytes are decoded with the platform default
		// charset.
		byte[] stringElemData = (byte[]) objElem.objectValue();
		String data = new String(stringElemData);
		return new StringElem(data);
	}

	/**
	 * View the kerberos data in this dialog
	 */
	private void viewFile() {
		_conduit.post(new Runnable() {
			@Override
			public void run() {
				// Show the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				// Show the status message.
				eventOccurred(this, new String(VisualProxy._labels.getString("RetrievingKerbFile")), MVEventListener.EVENT_STATUSMESSAGE);

				// Starts as the not-found message, so the dialog shows it when no call succeeds.
				// With several devices the last file retrieved is shown.
				StringElem buffer = new StringElem(VisualProxy._labels.getString("NoKerberosFileFound"));
				Enumeration devList = _targetList.getChildren();
				try {
					while (devList.hasMoreElements()) {
						String devName = ((Element) (devList.nextElement())).stringValue();
						try {
							Element kbElem = _conduit.callMethod("securityConfig", "getKerberosFile", new ListElem().add(new StringElem(devName)));
							ObjectElem objElem = (ObjectElem) kbElem.getChild("data").getChild(1);
							buffer = (StringElem) convertObjetElemToStringElem(objElem);
							eventOccurred(this, new String(VisualProxy._labels.getString("RetrievedKerbFile")), MVEventListener.EVENT_STATUSMESSAGE);
						} catch (Exception me) {
							eventOccurred(this, new String(VisualProxy._labels.getString("ErrorRetrievingKerbFile")), MVEventListener.EVENT_ERRORMESSAGE);
						}
					}
				} catch (Exception e1) {
					eventOccurred(this, new String(VisualProxy._labels.getString("ErrorRetrievingKerbFile")), MVEventListener.EVENT_ERRORMESSAGE);
				}
				// Hide the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

				JTextArea textArea = new JTextArea(buffer.stringValue());
				JScrollPane scrollPane = new JScrollPane(textArea);
				// Contents under 50 characters get a small 100x50 view, and anything longer gets
				// 400x400.
				if (buffer.stringValue().length() < 50) {
					scrollPane.setPreferredSize(new Dimension(100, 50));
				} else {
					scrollPane.setPreferredSize(new Dimension(400, 400));
				}

				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

				JOptionPane.showConfirmDialog(null, scrollPane, VisualProxy._labels.getString("Macon.6.0.View"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
			}
		});

	}

	/**
	 * To undo the selected file in the browse option
	 */
	private void undo() {
		// Clearing the text fires removeUpdate, which disables both Apply and Undo.
		_filePathText.setText("");

	}

	/**
	 * Show dialog for selecting the Kerberos file.
	 */
	private void onBrowse() {

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(_labels.getString("ChooseFile"));
		fileChooser.setApproveButtonText(_labels.getString("Add"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);

		// Show the dialog.
		int result = fileChooser.showDialog(this, _labels.getString("Add"));

		if (result == JFileChooser.APPROVE_OPTION) {

			// A zero-length selection is rejected. File.length also returns 0 for a file that does
			// not exist.
			if (fileChooser.getSelectedFile().length() > 0) {
				// File path
				String filePath = fileChooser.getSelectedFile().getAbsolutePath();
				// Set the file path in the text box.
				_filePathText.setText(filePath);
				_applyButton.setEnabled(true);
			} else {
				JOptionPane.showMessageDialog(this, _labels.getString("InvalidFileSize"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * To apply kerberos file settings.
	 */
	@Override
	public void applyAction() {

		_conduit.post(new Runnable() {
			@Override
			public void run() {
				// Show the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				// Show the status message.
				eventOccurred(this, new String(VisualProxy._labels.getString("ApplyingKerberosFile")), MVEventListener.EVENT_STATUSMESSAGE);

				File sourceFile = new File(_filePathText.getText().trim());
				// Only the simple file name is kept for the device side, so the local directory is
				// dropped.
				String destFileName = sourceFile.getName();

				try {
					sendFileToServer(destFileName, sourceFile, "KerberosFile");
				} catch (Exception e) {
					e.printStackTrace();
					eventOccurred(this, new String(VisualProxy._labels.getString("ErrorApplyingKerberosFile")), MVEventListener.EVENT_ERRORMESSAGE);
					// Hide the busy cursor.
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					return;
				}

				// With the chosen file krb5.conf this gives KerberosFile//krb5.conf as the
				// location passed to addKerberosFile on every device.
				StringElem fileLocation = new StringElem(FILE_LOCATION + "//" + destFileName);

				Enumeration all = _targetList.getChildren();
				Element kerberosFileAddResponse = null;
				try {
					while (all.hasMoreElements()) {

						String devName = ((Element) all.nextElement()).stringValue();
						kerberosFileAddResponse = new MapElem();
						String devFriendlyName = "";
						try {
							Element response = _conduit.callMethod(devName, "getName", new ListElem());
							devFriendlyName = response.stringValue();
						} catch (Exception e) {
							// To do nothing
						}

						try {
							kerberosFileAddResponse = _conduit.callMethod("securityConfig", "addKerberosFile",
									new ListElem().add(new StringElem(devName)).add(fileLocation));
						} catch (Exception e) {
							eventOccurred(this, new String(VisualProxy._labels.getString("ErrorApplyingKerberosFile") + ":" + devFriendlyName), MVEventListener.EVENT_ERRORMESSAGE);
							e.printStackTrace();

						}

						// Only string replies are reported. "Error" means failure and any other
						// string means success. A reply of another type produces no message.
						if (kerberosFileAddResponse instanceof StringElem) {

							if ("Error".equals(kerberosFileAddResponse.stringValue())) {
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorApplyingKerberosFile") + ":" + devFriendlyName), MVEventListener.EVENT_ERRORMESSAGE);
							} else {
								eventOccurred(this, new String(VisualProxy._labels.getString("KerberosFileAppliedSuccessfully") + ":" + devFriendlyName),
										MVEventListener.EVENT_STATUSMESSAGE);
							}
						}

						// Hide the busy cursor.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						// Refresh the targets.
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					}
				} catch (Exception e) {
					// Refresh the targets.
					eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					e.printStackTrace();
				}
			}
		});
		// This runs right after posting, before the upload has started.
		_undoBtn.setEnabled(false);
	}

	/**
	 * TO send the selected file to the server.
	 * 
	 * @param fileName
	 * @param srcFile
	 * @param UUIDstr
	 * @throws MethodException
	 */
	public void sendFileToServer(String fileName, File srcFile, String UUIDstr) throws MethodException {
		// FILE_LOCATION is set here, and applyAction reads it only after this call returns, so the
		// upload has to come before the device path is built.
		FILE_LOCATION = UUIDstr;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(srcFile);

			// Start put transaction, get back transactionId and transferSize.
			MapElem fileElem = new MapElem();
			// The store name is the folder plus the simple file name, e.g. KerberosFile/krb5.conf.
			fileElem.addChild("fileName", new StringElem(FILE_LOCATION + "/" + fileName));
			Element startPutRsp = _conduit.callMethod("fileStore", "startPutTransaction", new ListElem().add(fileElem));
			Element transactionId = startPutRsp.getChild("transactionId");
			int transferSize = startPutRsp.getChild("transferSize").intValue();

			long fileSize = srcFile.length();
			long index = 0; // used to track file progress.

			while (index < fileSize) {
				// The last chunk only allocates what remains of the file.
				byte[] data = new byte[Math.min(transferSize, (int) (fileSize - index))];
				fis.read(data);
				MapElem putData = new MapElem();
				putData.addChild("transactionId", transactionId);
				putData.addChild("data", new ObjectElem(data));
				// Send data through the putNext call.
				_conduit.callMethod("fileStore", "putNext", new ListElem().add(putData));

				// The index grows by the chunk length, and the loop ends once it reaches the file
				// size taken before the transfer started.
				index += data.length;
			}

		} catch (IOException e) {
			System.out.println(e.getMessage());
			throw new RuntimeException(e);
		} catch (MethodException me) {
			System.out.println(me.getMessage());
			throw me;
		} finally {
			// The stream is closed in finally, so it is released whether the loop ends normally or
			// by an exception.
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}

	}

	/**
	 * To get the status of the test setup and to display the values.
	 */

	private void testSetup() {
		_conduit.post(new Runnable() {

			@Override
			public void run() {
				// Show the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				// Show the status message.
				eventOccurred(this, new String(VisualProxy._labels.getString("Validating")), MVEventListener.EVENT_STATUSMESSAGE);

				String statusVerifyString = "";
				// These stay at -1 and empty when no device reports a verify entry, and are passed
				// to getStatus as they are.
				int statusVal = -1;
				Element kerberosConfigStatus = null;

				Enumeration all = _targetList.getChildren();

				try {
					while (all.hasMoreElements()) {

						String devName = ((Element) all.nextElement()).stringValue();

						try {
							// wait releases the lock and returns after at most 5000 ms, or sooner
							// if notified. getKerberosConfig is read only after the wait.
							synchronized (_sync) {
								try {
									_conduit.callMethod("securityConfig", "testKerberosFile", new ListElem().add(new StringElem(devName)));
								} catch (MethodException e1) {
									e1.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Give the device time to run the test.
								try {
									_sync.wait(5000);
								} catch (InterruptedException e) {
								}
							}
							kerberosConfigStatus = _conduit.callMethod("securityConfig", "getKerberosConfig", new ListElem().add(new StringElem(devName)));

							if (kerberosConfigStatus != null && !(kerberosConfigStatus instanceof NullElem) && kerberosConfigStatus.hasChild("data")) {
								try {
									ListElem dataList = new ListElem();
									if (kerberosConfigStatus.getChild("data").hasChild(1)) {
										dataList = (ListElem) kerberosConfigStatus.getChild("data").getChild(1);
									}
									if (dataList.getNumChildren() > 0) {
										for (int j = 0; j < dataList.getNumChildren(); j++) {
											// The last entry overwrites earlier ones, and across
											// several devices the last device read decides the
											// status shown.
											statusVerifyString = dataList.getChild(j).getChild("verifyString").stringValue();
											statusVal = dataList.getChild(j).getChild("verifyStatus").intValue();

										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} catch (MethodException e1) {
							e1.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				eventOccurred(this, new String(VisualProxy._labels.getString("ValidationCompleted")), MVEventListener.EVENT_STATUSMESSAGE);

				// Refresh the targets.
				eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);

				// Hide the busy cursor.
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

				JOptionPane.showMessageDialog(KerberosSetup.this, VisualProxy._labels.getString("TestSetupStatus") + "\t" + VisualProxy._labels.getString(getStatus(statusVal)) + "\n\n"
						+ VisualProxy._labels.getString("TestSetupStatusDescription") + "\t" + statusVerifyString, VisualProxy._labels.getString("TestSetup"),
						JOptionPane.INFORMATION_MESSAGE);

			}

		});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changedUpdate(DocumentEvent event) {
		// Any non-empty text enables both buttons, including text that is only spaces. The Apply
		// handler trims before checking the file.
		_applyButton.setEnabled(!_filePathText.getText().equals(""));
		_undoBtn.setEnabled(!_filePathText.getText().equals(""));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insertUpdate(DocumentEvent event) {
		_applyButton.setEnabled(!_filePathText.getText().equals(""));
		_undoBtn.setEnabled(!_filePathText.getText().equals(""));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeUpdate(DocumentEvent event) {
		_applyButton.setEnabled(!_filePathText.getText().equals(""));
		_undoBtn.setEnabled(!_filePathText.getText().equals(""));
	}

	/**
	 * The control factory generates various types of control objects from the variable data. This component is used to store the controls used to view and modify a variable value. The component is also used to get the default value used when using the undo button.
	 */
	class CertComponents extends JPanel implements ActionListener {

		/**
		 * Holds serial version UID
		 */
		private static final long serialVersionUID = -4644771605327287983L;

		// Storage for the current value.
		Element _currentValue;
		// Storage for the control.
		Control _control;
		/**
		 * Holds Id.
		 */
		String id;
		/**
		 * Holds _defaultvalue.
		 */
		Element _defaultvalue;
		/**
		 * Holds validation.
		 */
		boolean validationRequired = false;

		/**
		 * Holds flag1 to check value null or not.
		 */
		boolean falg1 = false;
		/**
		 * Holds flag2 to check value null or not.
		 */
		boolean flag2 = false;

		/**
		 * The constructor for this class builds a default instance.
		 * 
		 * @param key
		 *            the key for this variable.
		 * @param element
		 *            the variable element.
		 */
		public CertComponents(String key, Element element, ControlFactory factory, String targetName) {
			super(new FlowLayout());
			setBackground(Color.white);
			id = element.getChild("id").stringValue();
			// This value is captured once at construction and restored by setCurrentValue on undo.
			_defaultvalue = element.getChild("current");
			validationRequired = element.getChild("variableInformation").getChild("validationRequired").booleanValue();
			_control = factory.createVariableManagerControl(key, targetName, element, false);

			// Setup the action listener.
			_control.addListener(this);

			// Add the controller to the panel.
			add(_control);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Update the current value.
			_currentValue = _control.getCurrentValue();

			Component[] cc = _simpleKDCPanel.getComponents();
			Object c = null;

			for (int i = 0; i < cc.length; i++) {
				c = cc[i];

				try {
					if (c instanceof CertComponents) {
						try {

							if (((CertComponents) c).isValidationRequired()) {

								if (((CertComponents) c).getId().equals("kdc")) {
									if (((CertComponents) c).getCurrentValue() != null) {
										if (!"".equals(((CertComponents) c).getCurrentValue().stringValue().trim())) {
											falg1 = true;
										} else {
											falg1 = false;
										}
									} else {
										falg1 = false;
									}
								} else if (((CertComponents) c).getId().equals("realm")) {

									if (((CertComponents) c).getCurrentValue() != null) {
										if (!"".equals(((CertComponents) c).getCurrentValue().stringValue().trim())) {
											flag2 = true;
										} else {
											flag2 = false;
										}
									} else {
										flag2 = false;
									}

								}
							}
							// Undo is enabled as soon as any control reports a non-null value.
							if (((CertComponents) c).getCurrentValue() != null) {
								_kdcUndoButton.setEnabled(true);
							}
						} catch (Exception exe) {
							// Might be ControlFactory problem so disabling
							// apply button
							_kdcApplyButton.setEnabled(false);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

			// Apply is enabled only when both kdc and realm hold non-blank text. The flags are
			// recomputed from every control on each event, and port is not checked.
			_kdcApplyButton.setEnabled(falg1 && flag2);
		}

		/**
		 * To get default value.
		 * 
		 * @return the default value
		 */
		Element getDefaultValue() {
			return _defaultvalue;
		}

		/**
		 * To getCurrent Value.
		 * 
		 * @return the current value of the control
		 */
		Element getCurrentValue() {
			return _control.getCurrentValue();
		}

		/**
		 * Resets the control to the default value.
		 */
		void setCurrentValue() {
			_control.setCurrentValue(getDefaultValue());
		}

		/**
		 * 
		 * @return whether validation is required
		 */
		boolean isValidationRequired() {
			return validationRequired;
		}

		/**
		 * 
		 * @return the setting id
		 */
		String getId() {
			return id;
		}
	}

	/**
	 * Inner class to handle the File Browse panel.
	 */
	public class MiddlePanel extends JPanel {

		/**
		 * Holds serial UID
		 */
		private static final long serialVersionUID = -5729840342804923928L;

		/**
		 * Builds the file browse panel.
		 */
		public MiddlePanel() {

			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			MVPLabel kerberosSetup = new MVPLabel("Kerberos");
			kerberosSetup.setFont(kerberosSetup.getFont().deriveFont(Font.BOLD, kerberosSetup.getFont().getSize()));
			kerberosSetup.setForeground(Color.BLUE);
			add(kerberosSetup, BorderLayout.NORTH);

			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
			panel.setBackground(Color.white);

			MVPLabel label = new MVPLabel("KerberosFile");
			panel.add(label);

			_filePathText = new JTextField();
			// The listener methods use _applyButton and _undoBtn, which drawPanel creates after
			// this panel.
			_filePathText.getDocument().addDocumentListener(KerberosSetup.this);
			// The field is fixed at 180x20 so the flow layout does not resize it.
			_filePathText.setPreferredSize(new Dimension(180, 20));
			_filePathText.setMaximumSize(new Dimension(180, 20));
			_filePathText.setMinimumSize(new Dimension(180, 20));
			panel.add(_filePathText);

			MVPButton browseBtn = new MVPButton("Browse");
			browseBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onBrowse();
				}
			});
			panel.add(browseBtn);
			add(panel, BorderLayout.SOUTH);

		}

	}

}
