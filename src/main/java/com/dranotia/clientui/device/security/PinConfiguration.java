/*
 * Provides the PIN setup page of the device security settings. It lists the PINs configured on
 * each target and lets the user add, edit, delete or delete all of them through the securityConfig
 * service on the conduit. initialize first checks the authentication flag and reads the minimum
 * PIN length. It then builds MiddlePanel, whose constructor queries getPin for each target and
 * fills _nameList and _valueMap, before drawPanel decides the button states from that list. Row
 * selection enables Edit and Delete, the delete actions are posted to the conduit and report
 * progress through busy, status, error and refresh events, and add and edit open a modal
 * CreateNewPIN dialog given the PIN length.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PinConfiguration extends AbstractSecuritySettings {

	/**
	 * Generated Serial Version Unique Identifier
	 */
	private static final long serialVersionUID = 1218929664189200923L;

	/**
	 * Last raw getPin reply read by MiddlePanel; it is overwritten for each target and left null
	 * when the call throws.
	 */
	private Element _pinConfig;

	/**
	 * Recreated by each drawPanel call and disabled at first; rowSelected enables it for a single
	 * selection and editNewPin disables it again.
	 */
	private MVPButton _editBtn;

	/**
	 * Follows the same pattern as the Edit button: it is created disabled in drawPanel and enabled
	 * by rowSelected.
	 */
	protected MVPButton _deleteBtn;

	/**
	 * Rebuilt by buildGUI; its constructor performs the getPin queries that populate _nameList and
	 * _valueMap.
	 */
	MiddlePanel _middlePanel;

	/**
	 * One panel is reused across drawPanel calls, which empties it first so that buttons are not
	 * added twice.
	 */
	JPanel buttonPanel = new JPanel();

	// names of the configured PINs
	ListElem _nameList;

	/**
	 * Settings map taken from the getMiscellaneousSecuritySettings reply, or an empty MapElem when
	 * there is no single selection or the read fails.
	 */
	private Element _miscSecuritySettings;

	/**
	 * Minimum PIN length handed to CreateNewPIN; it stays 4 unless the settings reply carries
	 * minimumPinLength.
	 */
	private int pinLength = 4;

	/**
	 * Constructor.
	 */
	public PinConfiguration(OutputConduit conduit, final Hashtable<Object, Object> propertyTable) {
		super(conduit, propertyTable);
	}

	/**
	 * Initialize the component.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Without authentication only an explanatory label is shown, and no securityConfig calls
		// are made.
		if (_authenticationFlag) {
			// Fresh lists are created on each run, so calling initialize again, as deleteAllPin
			// does, does not append PIN names twice to _nameList.
			_nameList = new ListElem();
			_targetList = new ListElem();
			createTargetList(_target);

			readMiscellaneousSecuritySettings();

			buildGUI();
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			this.revalidate();
			this.repaint();
		} else {
			JPanel authenticationNeededPanel = new JPanel(new GridBagLayout());
			authenticationNeededPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			authenticationNeededPanel.setBackground(Color.white);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			authenticationNeededPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
			add(authenticationNeededPanel, BorderLayout.NORTH);
			// Layout is refreshed later on the event thread, after the label panel has been added.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					PinConfiguration.this.revalidate();
					PinConfiguration.this.repaint();
				}
			});
		}
	}

	/**
	 * Queries only for a single selection. The settings map is the first child of the second child
	 * of the reply's data element, and any failure, including a failed cast, is swallowed, so
	 * pinLength keeps its default of 4.
	 */
	private void readMiscellaneousSecuritySettings() {
		_miscSecuritySettings = new MapElem();
		if (_singleSelection) {
			// Read the existing miscellaneousSecuritySettings
			Element element;
			try {
				element = _conduit.callMethod("securityConfig", "getMiscellaneousSecuritySettings", new ListElem().add(_target));
				_miscSecuritySettings = (MapElem) element.getChild("data").getChild(1).getChild(0);
				if (_miscSecuritySettings.hasChild("minimumPinLength")) {
					pinLength = _miscSecuritySettings.getChild("minimumPinLength").intValue();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Build the GUI.
	 */
	protected void buildGUI() {
		// MiddlePanel must be created before drawPanel because its constructor fills _nameList,
		// which decides whether Delete All is enabled.
		removeAll();
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		_middlePanel = new MiddlePanel();
		_middlePanel.setPreferredSize(new Dimension(400, 200));
		add(_middlePanel, BorderLayout.NORTH);
		add(drawPanel(new ListElem()), BorderLayout.SOUTH);
		revalidate();
		repaint();

	}

	/**
	 * This method draws the panel with the proper buttons, etc for the display.
	 */
	@Override
	public JPanel drawPanel(ListElem buttonElem) {
		buttonPanel.removeAll();

		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setLayout((new FlowLayout(FlowLayout.RIGHT)));

		// Add a Delete button to the panel
		_deleteBtn = new MVPButton("Delete");
		_deleteBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deletePin();
			}
		});
		// Stays disabled until rowSelected runs, since deletePin needs a selected row.
		_deleteBtn.setEnabled(false);
		buttonPanel.add(_deleteBtn);

		MVPButton deleteAllBtn = new MVPButton("DeleteAll");
		deleteAllBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAllPin();
			}
		});
		// Enabled only when PINs were listed and a single selection is active; with no PINs,
		// deleteAllPin would only report an error.
		deleteAllBtn.setEnabled(_nameList.getNumChildren() > 0 && _singleSelection);
		buttonPanel.add(deleteAllBtn);

		MVPButton newBtn = new MVPButton("Add");
		newBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewPin();
			}
		});
		buttonPanel.add(newBtn);

		_editBtn = new MVPButton("Edit");
		_editBtn.setEnabled(false);
		_editBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editNewPin();
			}
		});
		buttonPanel.add(_editBtn);

		buttonPanel.repaint();
		buttonPanel.revalidate();

		return buttonPanel;
	}

	/**
	 * After confirmation, requires a selected entry with a PIN map at index 2, which matches the
	 * layout MiddlePanel stores in _valueMap. The remote calls then run in a Runnable handed to
	 * the conduit's post.
	 */
	private void deletePin() {
		if (JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteMessage"), _labels.getString("ConfirmDelete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			if (_selectedValue != null && _selectedValue.hasChild(2)) {
				_conduit.post(new Runnable() {

					public void run() {
						// Inside the Runnable, this refers to the Runnable itself, so the Runnable
						// is the event source.
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
						eventOccurred(this, new String(VisualProxy._labels.getString("DeletingPin")), MVEventListener.EVENT_STATUSMESSAGE);
						
						Element _deleteRes = new MapElem();
						
						ListElem _menuDirectorList = new ListElem();
						// _target may name several targets separated by semicolons; for example,
						// "a;b" yields two deletePin calls for the same PIN name.
						StringTokenizer stringTokenizer = new StringTokenizer(_target, ";");
						while (stringTokenizer.hasMoreTokens()) {
							_menuDirectorList.add(new StringElem(stringTokenizer.nextToken()));
						}
				
						Enumeration<?> e = _menuDirectorList.getChildren();

						StringElem _menuName = (StringElem) _selectedValue.getChild(2).getChild("name");

						while (e.hasMoreElements()) {
							String _menuTarget = ((Element) e.nextElement()).stringValue();
							// Reset before each call, so a call that throws leaves an empty map
							// and the status check below is skipped for that target.
							_deleteRes = new MapElem();
							try {
								_deleteRes = _conduit.callMethod("securityConfig", "deletePin",
										new ListElem().add(new StringElem(_menuTarget)).add(_menuName));
							} catch (MethodException me) {
								eventOccurred(this, new String(_labels.getString("ErrorDeletingPin") + ":" + _menuName.stringValue()),MVEventListener.EVENT_ERRORMESSAGE);
								me.printStackTrace();
							} catch (Exception ex) {
								eventOccurred(this, new String(_labels.getString("ErrorDeletingPin") + ":" + _menuName.stringValue()),MVEventListener.EVENT_ERRORMESSAGE);
								ex.printStackTrace();
							}

							if (_deleteRes.hasChild("data") && _deleteRes.getChild("data").hasChild(0)) {
								int status = _deleteRes.getChild("data").getChild(0).intValue();
								// Status 0 means success; any other code is passed to throwMessage
								// together with the PIN name.
								if (status == 0) {
									eventOccurred(this,new String(_labels.getString("PinDeletedSuccessfully") + ":" + _menuName.stringValue()),MVEventListener.EVENT_STATUSMESSAGE);
								}else {
									throwMessage(status, _menuName.stringValue());
								}
							}
						}
						// NOTBUSY and then REFRESH_RESOURCES are sent once all targets are done,
						// whatever each one returned.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					}
				});
				
			} else {
				eventOccurred(this, new String(_labels.getString("ErrorDeletingPin")), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}
	}

	/**
	 * Sends the whole _nameList to deleteAllPin for each semicolon-separated target, then walks
	 * the reply, which is keyed by PIN name, and reports each entry's data status.
	 */
	private void deleteAllPin() {
		if (JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteAllMessage"), _labels.getString("ConfirmDelete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			if (_nameList != null && _nameList.getNumChildren() > 0) {

				_conduit.post(new Runnable() {
					
					public void run() {
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
						eventOccurred(this, new String(VisualProxy._labels.getString("DeletingPin")), MVEventListener.EVENT_STATUSMESSAGE);
						
						Element _deleteRes;
						
						ListElem _menuDirectorList = new ListElem();
						// This is the same list object as _nameList, not a copy.
						ListElem _menuNameList = _nameList;
						StringTokenizer stringTokenizer = new StringTokenizer(_target, ";");
						while (stringTokenizer.hasMoreTokens()) {
							_menuDirectorList.add(new StringElem(stringTokenizer.nextToken()));
						}
						
						Element _deleteAllRes = new MapElem();
						
						Enumeration<?> e = _menuDirectorList.getChildren();

						while (e.hasMoreElements()) {

							String _menuTarget = ((Element) e.nextElement()).stringValue();
							// cardType only labels error messages and stays empty if getName
							// fails.
							String cardType = "";
							try {
								cardType = _conduit.callMethod(_menuTarget, "getName", new ListElem()).stringValue();
							} catch (Exception ex) {
							}

							try {
								_deleteRes = _conduit.callMethod("securityConfig", "deleteAllPin", (new ListElem()).add(new StringElem(_menuTarget)).add(_menuNameList));
								_deleteAllRes = _deleteRes;
							} catch (MethodException me) {
								eventOccurred(this, new String(_labels.getString("ErrorDeletingPin") + ":" + cardType),MVEventListener.EVENT_ERRORMESSAGE);
								me.printStackTrace();
							} catch (Exception ex) {
								eventOccurred(this, new String(_labels.getString("ErrorDeletingPin") + ":" + cardType),MVEventListener.EVENT_ERRORMESSAGE);
								ex.printStackTrace();
							}

							try {
								for (int i = 0; i < _menuNameList.getNumChildren(); i++) {
									String _pinName = _menuNameList.getChild(i).stringValue();
									if (_deleteAllRes.hasChild(_pinName)) {
										// removeChild takes each PIN's result out of the reply as
										// it is reported.
										Element pinDeleteRes = _deleteAllRes.removeChild(_pinName);
										if (pinDeleteRes.hasChild("data") && pinDeleteRes.getChild("data").hasChild(0)) {
											int status = pinDeleteRes.getChild("data").getChild(0).intValue();
											if (status == 0) {
												eventOccurred(this, new String(_labels.getString("PinDeletedSuccessfully") + ":" + _pinName),MVEventListener.EVENT_STATUSMESSAGE);
											} else {
												throwMessage(status, _pinName);
											}
										}
									}
								}
								eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
							} catch (NoSuchElementException nsee) {
								eventOccurred(this, new String(_labels.getString("PinDeletedSuccessfully")),MVEventListener.EVENT_STATUSMESSAGE);
								initialize();
							} catch (Exception ex) {
								eventOccurred(this, new String(_labels.getString("ErrorDeletingPin") + ":" + cardType),MVEventListener.EVENT_ERRORMESSAGE);
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							}
						}
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					}
				});

			} else {
				eventOccurred(this, new String(_labels.getString("ErrorDeletingPin")), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}
		// Reached whatever the user answered, so a declined dialog also sends NOTBUSY.
		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
	}

	private void createNewPin() {

		// The dialog receives this panel and the minimum PIN length; setModal(true) comes before
		// setVisible, so setVisible blocks until the dialog closes.
		CreateNewPIN createNewPIN = new CreateNewPIN(_frame, _conduit, this, new Dimension(300, 250), _target, pinLength);
		createNewPIN.setModal(true);
		createNewPIN.setResizable(false);
		createNewPIN.setVisible(true);

	}

	private void editNewPin() {

		// Opens the same dialog but also passes the selected entry to edit; disabling Edit means
		// another edit needs a fresh row selection.
		CreateNewPIN createNewPIN = new CreateNewPIN(_frame, _conduit, this, new Dimension(300, 250), _target, _selectedValue, pinLength);
		createNewPIN.setModal(true);
		_editBtn.setEnabled(false);
		createNewPIN.setResizable(false);
		createNewPIN.setVisible(true);

	}

	@Override
	public void rowSelected() {
		// Both buttons are enabled only while _singleSelection is true, because delete and edit
		// act on the one _selectedValue.
		_editBtn.setEnabled(_singleSelection);
		_deleteBtn.setEnabled(_singleSelection);
	}
	
	/**
	 * Nothing to apply here: changes are sent by the delete actions and by the CreateNewPIN
	 * dialog.
	 */
	@Override
	protected void applyAction() {
	}

	/**
	 * Calls testPin for the selected PIN on the target stored at index 1 of the entry, then
	 * rereads getPin and shows verifyString and verifyStatus of the entry with the matching name.
	 * Failures are printed and leave the defaults, an empty string and status -1, which getStatus
	 * turns into a label key.
	 */
	private void testSetup() {
		String _verifyString = "";
		int _verifyStatus = -1;
		@SuppressWarnings("unused")
		Element _deleteRes = null;
		if (_selectedValue != null && _selectedValue.hasChild(2)) {
			String _menuName = _selectedValue.getChild(2).getChild("name").stringValue();
			try {
				String _menuTarget = _selectedValue.getChild(1).stringValue();
				try {
					_deleteRes = _conduit.callMethod("securityConfig", "testPin", (new ListElem()).add(new StringElem(_menuTarget)).add(new StringElem(_menuName)));
				} catch (MethodException me) {
					me.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					Element _reportElem = _conduit.callMethod("securityConfig", "getPin", (new ListElem()).add(new StringElem(_menuTarget)));
					if (_reportElem != null && !(_reportElem instanceof NullElem) && _reportElem.hasChild("data")) {
						try {
							ListElem pinElem = new ListElem();
							if (_reportElem.getChild("data").hasChild(1)) {
								pinElem = (ListElem) _reportElem.getChild("data").getChild(1);
							}
							if ((pinElem).getNumChildren() > 0) {
								for (int j = 0; j < (pinElem).getNumChildren(); j++) {
									// If several entries share the name, the last match wins.
									if (pinElem.getChild(j).getChild("name").stringValue().equals(_menuName)){
										_verifyString = pinElem.getChild(j).getChild("verifyString").stringValue();
										_verifyStatus = pinElem.getChild(j).getChild("verifyStatus").intValue();
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (MethodException me) {
					me.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		JOptionPane.showMessageDialog(this, _labels.getString("TestSetupStatus") + "\t" + _labels.getString(getStatus(_verifyStatus)) + "\n\n" + _labels.getString("TestSetupStatusDescription")
				+ "\t" + _verifyString, _labels.getString("TestSetup"), JOptionPane.INFORMATION_MESSAGE);

	}

	/**
	 * Builds the one-column table of PIN names while collecting per-row data. For each target it
	 * queries getPin, appends each name to _nameList, and stores in _valueMap, under keys "0", "1"
	 * and so on, a list of the name, the target and the full PIN map.
	 */
	public class MiddlePanel extends JPanel {
		// Serial Version UID
		private static final long serialVersionUID = -5729840342804923928L;

		public MiddlePanel() {
			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			// Add a border to the panel
			setBorder(javax.swing.BorderFactory.createTitledBorder(VisualProxy._labels.getString("PinSetups")));

			String[] headers = new String[] { VisualProxy._labels.getString("FontName") };
			// Number of columns per row; with 1 and three names, the loop below makes a 3 by 1
			// array.
			int length = 1;

			try {
				Enumeration<?> e = _targetList.getChildren();
				String _menuTarget = null;
				Vector<String> nameVector = new Vector<String>();
				_valueMap = new MapElem();
				Object obj[][] = null;
				int counter=0;

				// Without a single selection no queries run, so obj stays null and the table is
				// painted empty.
				if (_singleSelection) {
					while (e.hasMoreElements()) {

						_menuTarget = ((Element) e.nextElement()).stringValue();

						ListElem _pinNameList = null;
						_pinConfig = null;
						try {
							_pinConfig = _conduit.callMethod("securityConfig", "getPin", new ListElem().add(new StringElem(_menuTarget)));
						} catch (MethodException me) {
							me.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// A null, NullElem or data-less reply skips that target; the PIN list is
						// the second child of data.
						if (_pinConfig != null && !(_pinConfig instanceof NullElem) && _pinConfig.hasChild("data")) {
							_pinNameList = new ListElem();
							try {
								if (_pinConfig.getChild("data").hasChild(1)) {
									_pinNameList = (ListElem) _pinConfig.getChild("data").getChild(1);
								}
								if (_pinNameList.getNumChildren() > 0) {
									for (int i = 0; i < _pinNameList.getNumChildren(); i++) {
										String _pinTableEntry = _pinNameList.getChild(i).getChild("name").stringValue();
										nameVector.addElement(_pinTableEntry);
										_nameList.add(_pinNameList.getChild(i).getChild("name"));
										// counter runs across all targets, so keys stay unique
										// when several targets report PINs.
										_valueMap.add(String.valueOf(counter), ((new ListElem()).add(_pinNameList.getChild(i).getChild("name").stringValue())).add(_menuTarget).add(_pinNameList.getChild(i)));
										counter++;
									}
								}
							} catch (Exception ex) {
							}
						}
					}
				}
				if (nameVector.size() > 0) {

					String arr[] = new String[nameVector.size()];
					nameVector.toArray(arr);

					// Integer division would drop trailing names that do not fill a row, which
					// cannot happen while length is 1.
					obj = new Object[arr.length / length][length];

					for (int i0 = 0, j0 = 0, k0 = 0; i0 < arr.length / length; i0++) {
						for (k0 = 0; k0 < length; k0++, j0++) {
							obj[i0][k0] = arr[j0];
						}
					}

					paintTable(obj, headers);
				} else {

					// With no names, obj is still null here and is passed to paintTable as is.
					paintTable(obj, headers);

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The inherited table, painted above, is wrapped in a scroll pane in the centre.
			add(new JScrollPane(table), BorderLayout.CENTER);

		}
	}

}
