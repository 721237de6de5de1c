/*
 * A Swing settings panel that lists the passwords stored for one or more targets and lets the user
 * add, edit, delete one, or delete all of them. When authenticated, initialize resets the shared
 * lists and builds the GUI; otherwise it shows only a notice. MiddlePanel asks the
 * "securityConfig" service ("getPassword") for each entry of _targetList, then fills _nameList and
 * _valueMap and draws the table. The delete handlers post work to the conduit, which calls the
 * service once for each ';'-separated target in _target. _nameList is filled by MiddlePanel and
 * later read by drawPanel and deleteAllPin, so the panel must be built before the buttons.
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

public class PasswordConfiguration extends AbstractSecuritySettings {

	private static final long serialVersionUID = 1218929664189200923L;

	/**
	 * Holds the most recent "getPassword" reply. MiddlePanel overwrites it for each target, and it
	 * is set to null before each call so a failed call is not mistaken for the previous target's
	 * reply.
	 */
	private Element _passwdConfig;

	private MVPButton _editBtn;

	protected MVPButton _deleteBtn;

	MiddlePanel _middlePanel;

	/**
	 * One shared panel reused by every drawPanel call; drawPanel clears it first, so its buttons
	 * are replaced each time rather than added to.
	 */
	JPanel buttonPanel = new JPanel();

	/**
	 * Name elements of every password entry found by MiddlePanel, across all targets. Delete All
	 * is enabled only when this list is non-empty, and the whole list is sent in the
	 * "deleteAllPassword" call.
	 */
	ListElem _nameList = new ListElem();

	public PasswordConfiguration(OutputConduit oc, Hashtable<Object, Object> ht) {
		super(oc, ht);
	}

	public void initialize() {

		super.initialize();

		// Fresh lists are created before buildGUI, so entries from an earlier initialize are not
		// added again to the rebuilt table.
		if (_authenticationFlag) {
			_nameList = new ListElem();
			_targetList = new ListElem();
			createTargetList(_target);
			buildGUI();
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			revalidate();
			repaint();
		} else {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), c);
			add(panel, BorderLayout.NORTH);

			// The repaint is deferred to the event thread, where it runs after the notice panel
			// has been added.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * MiddlePanel is constructed before drawPanel on purpose: its constructor fills _nameList, and
	 * drawPanel reads the size of that list to decide whether Delete All starts enabled.
	 */
	protected void buildGUI() {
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
	 * Creates new button instances on each call and replaces the _deleteBtn and _editBtn
	 * references. Delete and Edit start disabled until rowSelected enables them.
	 */
	public JPanel drawPanel(ListElem l) {
		buttonPanel.removeAll();
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		_deleteBtn = new MVPButton("Delete");
		_deleteBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deletePin();
			}
		});
		_deleteBtn.setEnabled(false);
		buttonPanel.add(_deleteBtn);

		MVPButton _deleteAllBtn = new MVPButton("DeleteAll");
		_deleteAllBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAllPin();
			}
		});
		// Delete All needs at least one loaded name and single-selection mode; MiddlePanel loads
		// names only in that mode.
		_deleteAllBtn.setEnabled(_nameList.getNumChildren() > 0 && _singleSelection);
		buttonPanel.add(_deleteAllBtn);

		MVPButton _addBtn = new MVPButton("Add");
		_addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createPasswordSettings();
			}
		});
		buttonPanel.add(_addBtn);

		_editBtn = new MVPButton("Edit");
		_editBtn.setEnabled(false);
		_editBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editPasswordSettings();
			}
		});
		buttonPanel.add(_editBtn);

		buttonPanel.repaint();
		buttonPanel.revalidate();
		return buttonPanel;
	}

	/**
	 * The service call runs only after a Yes answer and only if the selected row has an index-2
	 * child. That is where MiddlePanel's rows store the entry map that carries "name".
	 */
	private void deletePin() {
		int option = JOptionPane.showConfirmDialog(this, _labels.getString(("SecurityDeleteMessage")), _labels
				.getString(("ConfirmDelete")), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		if (option == JOptionPane.YES_OPTION) {
			if( _selectedValue != null && _selectedValue.hasChild(2)){
			_conduit.post(new Runnable() {
				public void run() {

					eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
					eventOccurred(this, new String(VisualProxy._labels.getString("DeletingPassword")), MVEventListener.EVENT_STATUSMESSAGE);
					int status = -1;
					ListElem lElem = new ListElem();
					// _target holds one or more targets joined by ';'. For example, "d1;d2" yields
					// two tokens, so the same entry is deleted by two separate calls.
					StringTokenizer tokenizer = new StringTokenizer(_target, ";");

					while (tokenizer.hasMoreTokens()) {
						lElem.add(new StringElem(tokenizer.nextToken()));
					}
					Enumeration targets = lElem.getChildren();
					Element val = new MapElem();
					StringElem identifier = (StringElem) _selectedValue.getChild(2).getChild("name");
					while(targets.hasMoreElements()){
					String target = ((Element) targets.nextElement()).stringValue();
					// Resetting val for each target means that a call which throws leaves a map
					// with no "data". No status is then reported for that target, and the loop
					// moves on to the next one.
					val = new MapElem();
					try {
						val = _conduit.callMethod("securityConfig","deletePassword",(new ListElem()).add(new StringElem(target)).add(identifier)
								); 
					}
					catch (MethodException e) {
						eventOccurred(this,new String(VisualProxy._labels.getString("ErrorDeletingPassword")+ ":"+ identifier.stringValue()), MVEventListener.EVENT_ERRORMESSAGE);
						e.printStackTrace();
					}
					catch (Exception ex) {
						eventOccurred(this,new String(VisualProxy._labels.getString("ErrorDeletingPassword")+ ":"+ identifier.stringValue()), MVEventListener.EVENT_ERRORMESSAGE);
						ex.printStackTrace();
					}

					// The reply's first "data" element is the status code. Zero is reported as
					// success with the entry name; any other value is handed to throwMessage along
					// with the name.
					if (val.hasChild("data") && val.getChild("data").hasChild(0)) {
						status = val.getChild("data").getChild(0).intValue();
						if (status == 0) {
							eventOccurred(this,new String(VisualProxy._labels.getString("PasswordDeletedSuccessfully")+ ":"+ identifier.stringValue()),MVEventListener.EVENT_STATUSMESSAGE);
						}
						else{
							throwMessage(status, identifier.stringValue());
						}
					}
					}
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
				}
			});
			}
			else{
				eventOccurred(this, new String(_labels.getString("ErrorDeletingPassword")), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}
	}

	private void deleteAllPin() {
		int option = JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteAllMessage"), _labels
				.getString(("ConfirmDelete")), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		if (option == JOptionPane.YES_OPTION) {
			if (_nameList != null && _nameList.getNumChildren() > 0) {
				_conduit.post(new Runnable() {
					public void run() {
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
						eventOccurred(this, new String(VisualProxy._labels.getString("DeletingPassword")), MVEventListener.EVENT_STATUSMESSAGE);
						int status = -1;
						ListElem lElem = new ListElem();
						// The whole name list is sent in each per-target call. The reply is then
						// read as a map keyed by each entry name.
						ListElem listElem = _nameList;
						StringTokenizer tokenizer = new StringTokenizer(_target, ";");
						while (tokenizer.hasMoreTokens()) {
							lElem.add(new StringElem(tokenizer.nextToken()));
						}
						Enumeration targets = lElem.getChildren();
						Element val = new MapElem();
						while (targets.hasMoreElements()) {
							String target = ((Element) targets.nextElement()).stringValue();
							try {
								val = _conduit.callMethod("securityConfig", "deleteAllPassword",(new ListElem()).add(new StringElem(target)).add(listElem)
										);
							}
							catch (MethodException e) {
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingPassword")),
										MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							}
							catch (Exception ex) {
								eventOccurred(this,new String(VisualProxy._labels.getString("ErrorDeletingPassword")),MVEventListener.EVENT_ERRORMESSAGE);
								ex.printStackTrace();
							}
							try {
								for (int index = 0; index < listElem.getNumChildren(); index++) {
									String key = listElem.getChild(index).stringValue();
									if (val.hasChild(key)) {
										// Each matched key is removed from the reply, so it is
										// reported only once. Its "data"[0] status is handled the
										// same way as in deletePin.
										Element childElem = val.removeChild(key);
										if (childElem.hasChild("data") && childElem.getChild("data").hasChild(0)) {
											status = childElem.getChild("data").getChild(0).intValue();

											if (status == 0) {
												eventOccurred(this, new String(VisualProxy._labels.getString("PasswordDeletedSuccessfully")+ ":"+ key),MVEventListener.EVENT_STATUSMESSAGE);
											}
											else {
													throwMessage(status, key);
											}
										}
									}
								}
								eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
							}
							catch (NoSuchElementException nsee) {
								eventOccurred(this,new String(VisualProxy._labels.getString("PasswordDeletedSuccessfully")),MVEventListener.EVENT_STATUSMESSAGE);
								refresh();
							}
							catch (Exception ex) {
								ex.printStackTrace();
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							}
						}
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					}
				});
			}
			else {
				eventOccurred(this, new String(_labels.getString("ErrorDeletingPassword")), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}
		// Runs on every path out of this method, including a No answer and the case where the work
		// is only posted to the conduit.
		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
	}

	private void createPasswordSettings() {
		// Opens the dialog for a new password on the current target string. Because the dialog is
		// modal, setVisible blocks until it is closed.
		CreateNewPassword passwordDialog = new CreateNewPassword(_frame, _conduit, this, new Dimension(300, 250),_target);
		passwordDialog.setModal(true);
		passwordDialog.setResizable(false);
		passwordDialog.setVisible(true);
	}

	private void editPasswordSettings() {
		// Same dialog as for Add, given the selected row as well. Edit is disabled before the
		// dialog blocks, so it stays off until rowSelected runs again.
		CreateNewPassword passwordDialog = new CreateNewPassword(_frame, _conduit, this, new Dimension(300, 250),_target, _selectedValue);
		passwordDialog.setModal(true);
		_editBtn.setEnabled(false);
		passwordDialog.setResizable(false);
		passwordDialog.setVisible(true);
	}

	/**
	 * Edit and Delete follow the single-selection flag only; they are not tied to whether a row
	 * actually holds data.
	 */
	public void rowSelected() {
		_editBtn.setEnabled(_singleSelection);
		_deleteBtn.setEnabled(_singleSelection);

	}

	/**
	 * Runs "testPassword" for the selected row, then reads the row's verify result from
	 * "getPassword" and shows it in a dialog. The default status is -1 with an empty description
	 * when no matching entry is found or a call fails.
	 */
	private void testSetup() {
		String strDesc = "";
		int status = -1;
		Element passwdConfig = null;

		if ( _selectedValue != null && _selectedValue.hasChild(2)) {

			String targetName = _selectedValue.getChild(2).getChild("name").stringValue();

			try {

				// Index 1 of the row is the target string that MiddlePanel used for its own
				// "getPassword" query. The entry's name, taken from index 2, is passed to
				// "testPassword" as its second argument.
				String pswdName = _selectedValue.getChild(1).stringValue();

				try {
					passwdConfig = _conduit.callMethod("securityConfig","testPassword",new ListElem().add(
									new StringElem(pswdName)).add(new StringElem(targetName)));

				}
				catch (MethodException e) {
					e.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					passwdConfig = _conduit.callMethod("securityConfig", "getPassword",new ListElem().add(new StringElem(pswdName)));

					if (passwdConfig != null
							&& !(passwdConfig instanceof NullElem)
							&& passwdConfig.hasChild("data")) {
						try {
							ListElem pElem = new ListElem();
							if (passwdConfig.getChild("data").hasChild(1)) {
								pElem = (ListElem) passwdConfig
										.getChild("data").getChild(1);
							}

							if (pElem.getNumChildren() > 0) {

								// Each entry whose name equals the selected entry's name
								// overwrites strDesc and status, so if there are duplicates, the
								// last one wins.
								for (int index = 0; index < pElem
										.getNumChildren(); index++) {
									if ((pElem.getChild(index).getChild("name")
											.stringValue()).equals(targetName)) {

										strDesc = pElem.getChild(index)
												.getChild("verifyString")
												.stringValue();
										status = pElem.getChild(index)
												.getChild("verifyStatus")
												.intValue();
									}
								}

							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				catch (MethodException e) {
					e.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		JOptionPane.showMessageDialog(this, _labels.getString("TestSetupStatus")+"\t"+ _labels.getString(getStatus(status)) + "\n\n"
										+ (_labels.getString("TestSetupStatusDescription")+"\t"+ strDesc), _labels.getString("TestSetup"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected void applyAction() {
	}

	/**
	 * Builds the titled, single-column password table. Its constructor issues one blocking
	 * "getPassword" call per target.
	 */
	public class MiddlePanel extends JPanel {

		private static final long serialVersionUID = -5729840342804923928L;

		public MiddlePanel() {

			super();
			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createTitledBorder(VisualProxy._labels
					.getString("Passwords")));

			String[] columns = { VisualProxy._labels.getString("FontName") };
			int count = 0;
			int numColumns = columns.length;

			try {
				Enumeration children = _targetList.getChildren();
				Vector<String> names = new Vector<String>();
				// _valueMap is replaced here, and its keys are a running counter across all
				// targets. For example, target A with entries x and y, followed by target B with
				// entry z, gives keys "0"=[x, A, x-entry], "1"=[y, A, y-entry] and "2"=[z, B,
				// z-entry].
				_valueMap = new MapElem();

				Object[][] data = null;

				// Targets are queried only in single-selection mode. In any other mode names stays
				// empty and paintTable receives null data.
				if (_singleSelection) {
					String targetName = "";
					while (children.hasMoreElements()) {
						targetName = ((Element) children.nextElement())
								.stringValue();
						_passwdConfig = null;
						try {
							_passwdConfig = _conduit.callMethod( "securityConfig","getPassword", new ListElem().add(new StringElem(targetName)));
						}
						catch (MethodException e) {
							e.printStackTrace();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

						if (_passwdConfig != null
								&& !(_passwdConfig instanceof NullElem)
								&& _passwdConfig.hasChild("data")) {
							ListElem pElem = new ListElem();
							try {
								// Index 1 of the reply's "data" is the list of entry maps. When it
								// is absent, the empty pElem causes the target to be skipped.
								if (_passwdConfig.getChild("data").hasChild(1)) {
									pElem = (ListElem) _passwdConfig
											.getChild("data").getChild(1);
								}

								if (pElem.getNumChildren() > 0) {

									for (int index = 0; index < pElem
											.getNumChildren(); index++) {
										names.addElement(pElem.getChild(index)
												.getChild("name").stringValue());
										_nameList.add(pElem.getChild(index)
												.getChild("name"));
										_valueMap
												.add(
														String.valueOf(count),
														(new ListElem())
																.add(
																		pElem
																				.getChild(
																						index)
																				.getChild(
																						"name")
																				.stringValue())
																.add(
																		targetName)
																.add(
																		pElem
																				.getChild(index)));
										count++;
									}

								}
							}
							catch (Exception exc) {
							}
						}
					}
				}

				if (names.size() > 0) {
					String[] temp = new String[names.size()];
					names.toArray(temp);
					// With numColumns at 1, each name becomes its own row. Three names give a
					// 3-by-1 array filled in list order.
					data = new Object[temp.length / numColumns][numColumns];
					int offset = 0;
					for (int row = 0; row < temp.length / numColumns; row++) {
						for (int col = 0; col < numColumns; col++) {
							data[row][col] = temp[offset++];
						}
					}
					paintTable(data, columns);

				}
				else {
					paintTable(data, columns);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			add(new JScrollPane(table), BorderLayout.CENTER);
		}

	}

}
