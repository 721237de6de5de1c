/*
 * Builds and drives a dialog that creates a security template on one or more devices, or modifies
 * an existing one on the devices named in the target string. buildPanel lays out a name field plus
 * authentication and authorization inputs. With single selection these are two chained combo boxes
 * and a multi-select group list, filled from lookup maps held by the owning
 * SecurityTemplateConfiguration panel; otherwise they are editable combo boxes and a free-text
 * group area. Listeners on these controls keep the apply button's state and the pending group
 * selection (_selectedGroup or finalGroupElem) current. applyAction turns that state into an
 * argument map and posts a task that calls securityConfig once per device, reporting busy, status
 * and error events back to the panel.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MDTextArea;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.MacComboBoxEditor;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.PlainDocument;

/**
 * Listens to its own name field's document; addDocListener registers this instance and
 * onDialogClose unregisters it through removeDocListener.
 */
public class CreateSecurityTemplate extends AbstractDialog implements DocumentListener {
	private static final long serialVersionUID = -9163666824637321221L;

	/**
	 * Input is capped at 128 characters by the LimitInputCharactersDocument set in buildPanel.
	 */
	protected MDTextField _securityTemplateNameField;

	/**
	 * Template name as loaded in edit mode; sent as the third argument of modifySecurityTemplates,
	 * so it still identifies the template when the user edits the name field.
	 */
	String name = "";

	/**
	 * Stays ADD_MODE until the modify constructor sets EDIT_MODE; applyAction, validateComboBoxes
	 * and the group list listener branch on it.
	 */
	String _mode = "ADD_MODE";

	/**
	 * Items of the authorization combo in single-select mode; rebuilt on each authentication
	 * change with the localized None entry first.
	 */
	private SortedComboBoxModel model2;

	/**
	 * Group names offered for the current authentication and authorization pair.
	 */
	private SortedListModel _listModel;

	private MVPComboBox _groupAuthenticationCombo;
	private MVPComboBox _groupAuthorizationCombo;
	private MVPList _groupList;

	/**
	 * One map per selected group, each holding a single groupNumber; stays null until the user
	 * selects groups, and then no selectedGroups argument is sent.
	 */
	private ListElem _selectedGroup;
	/**
	 * Comma-joined group names typed in the multiple-device text area.
	 */
	private StringElem finalGroupElem;
	

	/**
	 * Display names selected when edit mode loaded the template; validateComboBoxes compares the
	 * combos against them to detect a change.
	 */
	String authenticationId = "";
	String authorizationId = "";

	/**
	 * Maps an authentication display name to its instance id, taken from the owning panel.
	 */
	MapElem _authenticationNameInstanceMap;

	/**
	 * Maps an authorization display name to its instance id; replaced on each authentication
	 * change so it matches the current authentication.
	 */
	MapElem _authorizationNameInstanceMap;

	protected JPanel _securityTemplatePanel;

	/**
	 * Semicolon-separated device references; for example "a;b" yields two devices, and each gets
	 * the same request.
	 */
	String _target;

	/**
	 * 
	 * @param frame
	 * @param conduit
	 * @param panel
	 * @param d
	 * @param target
	 * @param singleSelect
	 *            true if target is a single device, false if target is a
	 *            multiple device, include categories
	 */
	public CreateSecurityTemplate(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension d, String target,
			boolean singleSelect) {
		super(frame, conduit, panel, d, singleSelect);

		// If the panel is not a SecurityTemplateConfiguration, the failed cast is swallowed and
		// the map stays null.
		try {
			_authenticationNameInstanceMap = ((SecurityTemplateConfiguration) _panel)._authenticationNameInstanceMap;

		} catch (Exception e) {
			// do nothing
		}
		_target = target;

		// Requires _securityTemplateNameField to exist already, since its document receives the
		// listener.
		addDocListener();

	}

	/**
	 * Constructor for modify will display the name, selected
	 * authentication and authorization of the given template.
	 * 
	 * @param frame
	 * @param conduit
	 * @param panel
	 * @param d
	 * @param target
	 * @param template
	 *            the template to modify
	 */
	public CreateSecurityTemplate(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension d, String target,
			Element template) {
		super(frame, conduit, panel, d);
		_target = target;
		// Unlike the add constructor, this cast is not guarded, so the panel must be a
		// SecurityTemplateConfiguration.
		_authenticationNameInstanceMap = ((SecurityTemplateConfiguration) _panel)._authenticationNameInstanceMap;
		MapElem templateModel = ((SecurityTemplateConfiguration) _panel)._instanceToAuthenticationNameMap;
		// Child 2 of the template holds the block with name, authnId and authzId; without it the
		// controls stay empty but the dialog still opens in edit mode.
		if (template != null && template.hasChild(2)) {
			//template block
			try {
				Element templateBlock = template.getChild(2);

				//set the name
				name = templateBlock.getChild("name").stringValue();
				_securityTemplateNameField.setText(name);

				//set the authentication id.
				authenticationId = templateBlock.hasChild("authnId") ? templateModel.getChild(
						templateBlock.getChild("authnId").stringValue()).stringValue()
						: "";
				// authnId is an instance id, which templateModel turns into the display name the
				// combo holds; where the authentication listener is attached, this selection
				// refills the authorization choices before the authorization is chosen below.
				_groupAuthenticationCombo.setSelectedItem(authenticationId);

				Element mapInstanceToName = ((SecurityTemplateConfiguration) _panel)._instanceToNameAndGroupMap;

				// The instance id of the selected authentication keys its record in
				// _instanceToNameAndGroupMap.
				String key = _authenticationNameInstanceMap.getChild(
						_groupAuthenticationCombo.getSelectedItem().toString()).stringValue();

				// instanceToName turns an authorization instance id into its display name; an
				// authentication without a record gives an empty map.
				MapElem groups = mapInstanceToName.hasChild(key) ? (MapElem) mapInstanceToName.getChild(key).getChild(
						"instanceToName") : new MapElem();

				//set the authorization id.
				authorizationId = getString("None");
				// The None string is immediately replaced: the looked-up name if authzId is
				// present, otherwise an empty string.
				authorizationId = templateBlock.hasChild("authzId") ? groups.getChild(
						templateBlock.getChild("authzId").stringValue()).stringValue()
						: "";
				_groupAuthorizationCombo.setSelectedItem(authorizationId);
			} catch (Exception e) {
				//do nothing
			}
			// Repeated outside the try so that a selection is still attempted when a lookup above
			// threw; authorizationId keeps whatever value it had reached.
			_groupAuthorizationCombo.setSelectedItem(authorizationId);

		}
		// Registered after setText, so loading the name does not run this dialog's document
		// handlers.
		addDocListener();
		_mode = "EDIT_MODE";
		// Apply starts disabled in edit mode; validateComboBoxes or a group selection enables it
		// once something differs.
		_applyButton.setEnabled(false);
	}

	/**
	 * Lays out the form row by row with one shared constraints object: each row resets gridx to 0
	 * and advances gridy. model2, _listModel and the authorization combo are created first because
	 * the listeners below use them.
	 */
	protected JPanel buildPanel() {

		model2 = new SortedComboBoxModel();
		_listModel = new SortedListModel();
		_groupAuthorizationCombo = new MVPComboBox();

		_securityTemplatePanel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		_securityTemplatePanel.setLayout(gb);
		// 5 pixels for top and left borders
		_securityTemplatePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_securityTemplatePanel.setBackground(Color.white);

		// Security template name label
		MVPLabel securityTemplateNameLabel = new MVPLabel("SecurityTemplateName");
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;

		// Set insets (top, left, bottom, right) of label
		c.insets = new Insets(5, 2, 5, 2);
		_securityTemplatePanel.add(securityTemplateNameLabel, c);

		// name of the security template field
		_securityTemplateNameField = new MDTextField("");
		_securityTemplateNameField.setDocument(new LimitInputCharactersDocument(128));
		_securityTemplateNameField.setPreferredSize(new Dimension(100, 20));
		_securityTemplateNameField.setMaximumSize(new Dimension(100, 20));
		_securityTemplateNameField.setMinimumSize(new Dimension(100, 20));
		c.gridx++;
		// Set insets (top, left, bottom, right) of name field
		c.insets = new Insets(5, 2, 5, 2);
		_securityTemplatePanel.add(_securityTemplateNameField, c);

		//row for authentication setup
		c.gridx = 0;
		c.gridy++;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		MVPLabel label1 = new MVPLabel("AuthenticationSetup");

		// Set insets (top, left, bottom, right) of label
		c.insets = new Insets(5, 2, 5, 2);
		_securityTemplatePanel.add(label1, c);

		// Single selection uses names and ids looked up from the panel's maps; the else branch
		// takes free-typed names instead.
		if (_singleSelect) {
			//BuildAuthentication Combo
			SortedComboBoxModel sortedComboBoxModel = new SortedComboBoxModel();
			// _groupAuthenticationNameList supplies the authentication display names, and the
			// sorted model orders them.
			Element mapInstanceToName = ((SecurityTemplateConfiguration) _panel)._groupAuthenticationNameList;
			if (mapInstanceToName.getNumChildren() > 0)
				for (int i = 0; i < mapInstanceToName.getNumChildren(); i++) {
					sortedComboBoxModel.addItem(mapInstanceToName.getChild(i).stringValue());
				}

			// Created before the authorization listener, which sets the list's model.
			_groupList = new MVPList();

			_groupAuthenticationCombo = new MVPComboBox(sortedComboBoxModel);

			_groupAuthenticationCombo.setBackground(Color.LIGHT_GRAY);

			// On each authentication change the authorization choices are cleared, None is added,
			// then the names from nameList in the authentication's record.
			// _authorizationNameInstanceMap is swapped for that record's nameToInstance so later
			// name lookups match. An authentication with no record leaves only None.
			_groupAuthenticationCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					model2.removeAllItems();
					model2.addItem(getString("None"));

					Element mapInstanceToName = ((SecurityTemplateConfiguration) _panel)._instanceToNameAndGroupMap;

					String key = _authenticationNameInstanceMap.getChild(
							_groupAuthenticationCombo.getSelectedItem().toString()).stringValue();

					//all authorization names associated with that authentication
					Element groupNameList = mapInstanceToName.hasChild(key) ? mapInstanceToName.getChild(key).getChild(
							"nameList") : new ListElem();

					_authorizationNameInstanceMap = mapInstanceToName.hasChild(key) ? (MapElem) mapInstanceToName
							.getChild(key).getChild("nameToInstance") : new MapElem();

					if (groupNameList.getNumChildren() > 0) {
						for (int i = 0; i < groupNameList.getNumChildren(); i++) {
							model2.addItem(groupNameList.getChild(i).stringValue());
						}

					}
					validateComboBoxes();
				}
			});
			// Set gridx and complete the row.
			c.gridx++;
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(_groupAuthenticationCombo, c);

			//row for Authorization setup
			c.gridx = 0;
			c.gridy++;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;

			// Set gridx and complete the row.
			c.gridx = 0;
			c.gridy++;
			c.insets = new Insets(5, 5, 5, 5);
			c.anchor = GridBagConstraints.NORTHWEST;
			MVPLabel label2 = new MVPLabel("AuthorizationSetup");

			_securityTemplatePanel.add(label2, c);

			// Shares model2, so the authentication listener's refills show up here directly.
			_groupAuthorizationCombo.setModel(model2);
			_groupAuthorizationCombo.setBackground(Color.LIGHT_GRAY);

			// Refills the group list from groupsMap, then the selected authorization name, then
			// groupNumberToName; a missing level falls back to an empty map and leaves the list
			// empty. An exception leaves the list as far as it got, and validation still runs.
			_groupAuthorizationCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					try {
						_listModel.removeAllItems();
						Element mapInstanceToName = ((SecurityTemplateConfiguration) _panel)._instanceToNameAndGroupMap;
						String key1 = _authenticationNameInstanceMap.getChild(
								_groupAuthenticationCombo.getSelectedItem().toString()).stringValue();

						Element groupLists = mapInstanceToName.hasChild(key1) ? mapInstanceToName.getChild(key1)
								.getChild("groupsMap") : new MapElem();

						//add all groups associated with authentication and authorization in list model.
						Element mapGroupNumList = groupLists.hasChild(_groupAuthorizationCombo.getSelectedItem()
								.toString()) ? groupLists.getChild(_groupAuthorizationCombo.getSelectedItem().toString())
								: new MapElem();
						Element mapGroupNameToNum = mapGroupNumList.hasChild("groupNumberToName") ? mapGroupNumList
								.getChild("groupNumberToName") : new MapElem();
						// The iterated values are the group names shown in the list.
						ElementIterator i1 = mapGroupNameToNum.iterator();

						while (i1.hasNext()) {
							Element final2 = i1.next();
							_listModel.addItem(final2.stringValue());
						}
						_groupList.setModel(_listModel);
					} catch (Exception exception) {
						//Just do nothing
					}
					validateComboBoxes();
				}
			});

			// Set gridx and complete the row.
			c.gridx++;
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(_groupAuthorizationCombo, c);

			//row for groups
			c.gridx = 0;
			c.gridy++;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			MVPLabel groupsLabel = new MVPLabel("Groups");

			// Set insets (top, left, bottom, right) of label
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(groupsLabel, c);

			//Build the Group list 
			ListSelectionListener listener = new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting() == false) {

						JList list = (JList) e.getSource();
						// Only the count of indices is used; the names come from getSelectedValues
						// in the same order.
						int[] selectedIndex = list.getSelectedIndices();

						Object[] selectedValues = list.getSelectedValues();

						try {
							Element mapInstanceToName = ((SecurityTemplateConfiguration) _panel)._instanceToNameAndGroupMap;

							String key = _authenticationNameInstanceMap.getChild(
									_groupAuthenticationCombo.getSelectedItem().toString()).stringValue();

							Element groups = mapInstanceToName.hasChild(key) ? mapInstanceToName.getChild(key).getChild(
									"groupsMap") : new MapElem();

							Element glist = groups.hasChild(_groupAuthorizationCombo.getSelectedItem().toString()) ? groups
									.getChild(_groupAuthorizationCombo.getSelectedItem().toString())
									: new MapElem();
							Element grouMap = glist.hasChild("nameTogroupNumber") ? glist.getChild("nameTogroupNumber")
									: new MapElem();

							_selectedGroup = new ListElem();

							int iLen = selectedIndex.length;
							for (int i = 0; i < iLen; i++) {

								// group number of the selected group name
								MapElem groupNumberMap = new MapElem();
								groupNumberMap.addChild("groupNumber", grouMap.getChild(selectedValues[i].toString()));
								_selectedGroup.add(groupNumberMap);
								// In edit mode a group selection counts as a change even if both
								// combos are unchanged.
								if ("EDIT_MODE".equals(_mode)) {
									_applyButton.setEnabled(true);
								}

							}

						} catch (Exception myException) {
							//just to do nothing
						}
					}
				}
			};

			_groupList.addListSelectionListener(listener);

			// Fixed at 100 by 200 pixels, the same size as the group text area in the other
			// branch.
			InnerScrollPane scrollPane = new InnerScrollPane(_groupList, false);
			scrollPane.setPreferredSize(new Dimension(100, 200));
			scrollPane.setMaximumSize(new Dimension(100, 200));
			scrollPane.setMinimumSize(new Dimension(100, 200));

			c.gridx++;
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(scrollPane, c);
		} else {
			new SortedComboBoxModel();
			_groupAuthenticationCombo = new MVPComboBox();
			_groupAuthenticationCombo.setEditable(true);
			AddressDocument document = new AddressDocument(true, true, false, true);
			ComboBoxEditor comboBoxEditor;
			// The editor class follows the look and feel, and Mac OS overrides both; the editor's
			// own text field then gets the AddressDocument so typed input goes through it.
			if (!UIManager.getLookAndFeel().getName().equals("Metal")) {
				comboBoxEditor = new BasicComboBoxEditor();
			} else {
				comboBoxEditor = new MetalComboBoxEditor();
			}

			if (System.getProperty("os.name").startsWith("Mac OS")) {
				comboBoxEditor = new MacComboBoxEditor();
			}

			JTextField textField1 = (JTextField) comboBoxEditor.getEditorComponent();
			textField1.setDocument(document);

			_groupAuthenticationCombo.setEditor(comboBoxEditor);

			// AccessibleInfo for a11y
			AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("", false, _groupAuthenticationCombo);

			// Typing in the authentication editor only re-checks that the template name is
			// non-empty; the combo's content is not checked here.
			document.addDocumentListener(new DocumentListener() {
				String oldValue = "";

				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void changedUpdate(DocumentEvent e) {

					oldValue = textField1.getText();

					// enable the apply button when a template name is entered
					String securityTemplate = _securityTemplateNameField.getText().trim();
					_applyButton.setEnabled(!"".equals(securityTemplate));
				}
			});
			_groupAuthenticationCombo.setBackground(Color.LIGHT_GRAY);

			// Set gridx and complete the row.
			c.gridx++;
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(_groupAuthenticationCombo, c);

			c.gridx = 0;
			c.gridy++;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;

			c.gridx = 0;
			c.gridy++;
			c.insets = new Insets(5, 5, 5, 5);
			c.anchor = GridBagConstraints.NORTHWEST;
			MVPLabel label2 = new MVPLabel("AuthorizationSetup");

			_securityTemplatePanel.add(label2, c);

			// This combo was created at the top of buildPanel with no model set here, so in this
			// branch it carries only typed text.
			_groupAuthorizationCombo.setEditable(true);
			AddressDocument document2 = new AddressDocument(true, true, false, true);
			ComboBoxEditor comboBoxEditor2;
			if (!UIManager.getLookAndFeel().getName().equals("Metal")) {
				comboBoxEditor2 = new BasicComboBoxEditor();
			} else {
				comboBoxEditor2 = new MetalComboBoxEditor();
			}

			if (System.getProperty("os.name").startsWith("Mac OS")) {
				comboBoxEditor2 = new MacComboBoxEditor();
			}

			JTextField textField = (JTextField) comboBoxEditor2.getEditorComponent();
			textField.setDocument(document2);

			_groupAuthorizationCombo.setEditor(comboBoxEditor2);

			// AccessibleInfo for a11y
			AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("", false, _groupAuthorizationCombo);

			// Only records the text; it does not touch the apply button.
			document2.addDocumentListener(new DocumentListener() {
				String oldValue = "";

				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void changedUpdate(DocumentEvent e) {

					oldValue = textField.getText();
				}
			});
			_groupAuthorizationCombo.setBackground(Color.LIGHT_GRAY);

			// Set gridx and complete the row.
			c.gridx++;
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(_groupAuthorizationCombo, c);

			//row for groups
			c.gridx = 0;
			c.gridy++;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			MVPLabel groupsLabel = new MVPLabel("Groups");

			// Set insets (top, left, bottom, right) of label
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(groupsLabel, c);

			// One group name per line; each document change rebuilds finalGroupElem from the whole
			// text.
			PlainDocument pTextField = new PlainDocument();
			final MDTextArea mvTxtA = new MDTextArea(pTextField, "", 32, 1);
			pTextField.addDocumentListener(new DocumentListener() {
				String oldValue = "";

				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void changedUpdate(DocumentEvent e) {
					String changextFieldTxt = mvTxtA.getText();
					oldValue = changextFieldTxt;
					createFianlGroupListToSendAtDevice(changextFieldTxt);
				}
			});

			InnerScrollPane scrollPane = new InnerScrollPane(mvTxtA, false);
			scrollPane.setPreferredSize(new Dimension(100, 200));
			scrollPane.setMaximumSize(new Dimension(100, 200));
			scrollPane.setMinimumSize(new Dimension(100, 200));

			c.gridx++;
			c.insets = new Insets(5, 2, 5, 2);
			_securityTemplatePanel.add(scrollPane, c);
		}

		repaint();

		return _securityTemplatePanel;
	}

	/**
	 * Joins the non-empty lines with commas; StringTokenizer skips empty tokens, so
	 * "admins\nusers\n\nguests" becomes "admins,users,guests", and empty text gives an empty
	 * StringElem.
	 */
	private void createFianlGroupListToSendAtDevice(String changextFieldTxt) {
		String finalGrouplist = "";
		StringTokenizer t = new StringTokenizer(changextFieldTxt, "\n");

		while (t.hasMoreTokens()) {
			if (!"".equals(finalGrouplist)) {
				finalGrouplist = finalGrouplist + "," + t.nextToken();
			} else {
				finalGrouplist = finalGrouplist + t.nextToken();
			}
		}
		finalGroupElem = new StringElem(finalGrouplist);
	}

	private void addDocListener() {
		_securityTemplateNameField.getDocument().addDocumentListener(this);

	}

	/**
	 * Counterpart to addDocListener; it must run on close so the dialog stops receiving name-field
	 * events.
	 */
	private void removeDocListener() {
		_securityTemplateNameField.getDocument().removeDocumentListener(this);
	}

	protected void setDialogTitle() {
		setTitle(getString("CreateSecurityTemplate"));
	}

	/**
	 * Detaches the name listener, then has the panel refresh.
	 */
	protected void onDialogClose() {
		removeDocListener();
		// refresh everything
		((SecurityTemplateConfiguration) _panel).refresh();
	}

	/**
	 * Both modes post a Runnable to the conduit, so the device calls run as a task. In each,
	 * events are raised in order: busy, a status message, per-device results, then not-busy and
	 * refresh resources.
	 */
	protected void applyAction() {
		if ("EDIT_MODE".equals(_mode)) {
			_conduit.post(new Runnable() {
				public void run() {
					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
							getString("ModifyingSecurityTemplate")), MVEventListener.EVENT_STATUSMESSAGE);

					ListElem deviceList = new ListElem();

					String name = "";
					// Splits the target into device references; an empty target gives no devices,
					// and no call is made.
					StringTokenizer t = new StringTokenizer(_target, ";");

					while (t.hasMoreTokens())
						deviceList.add(new StringElem(t.nextToken()));

					try {
						Enumeration e = deviceList.getChildren();

						Element ans = new MapElem();
						MapElem modifyArgs;

						modifyArgs = new MapElem();

						// The trimmed field text becomes the template's name after modification.
						modifyArgs.addChild("name", new StringElem(_securityTemplateNameField.getText().trim()));

						// Sends the instance id of the chosen authentication, looked up by display
						// name.
						if (_groupAuthenticationCombo.getSelectedItem() != null)
							modifyArgs.addChild("authnId", (_authenticationNameInstanceMap.getChild(
									_groupAuthenticationCombo.getSelectedItem().toString())));

						// A real authorization is sent as its instance id and None as the integer
						// 0; with no selection, authzId is omitted.
						if (_groupAuthorizationCombo.getSelectedItem() != null
								&& (!getString("None").equals(_groupAuthorizationCombo.getSelectedItem().toString()))) {
							modifyArgs.addChild("authzId", (_authorizationNameInstanceMap.getChild(_groupAuthorizationCombo
									.getSelectedItem().toString())));
						} else if ((_groupAuthorizationCombo.getSelectedItem() != null)
								&& (getString("None").equals(_groupAuthorizationCombo.getSelectedItem().toString()))) {
							modifyArgs.addChild("authzId", new IntegerElem(0));
						}

						if (_selectedGroup != null)
							modifyArgs.addChild("selectedGroups", _selectedGroup);

						// One request per device; a failure on one device is reported and the loop
						// moves on to the next.
						while (e.hasMoreElements()) {
							String devRef = ((Element) e.nextElement()).stringValue();
							try {
								// The device name is used only in messages. If this lookup fails,
								// the device reference is used.
								Element falEl = _conduit.callMethod(devRef, "getName", new ListElem());
								name = falEl.stringValue();
							} catch (Exception e1) {
								name = devRef;
							}

							try {
								ans = new MapElem();
								// The third argument is the name loaded at construction, not the
								// field text, which travels inside modifyArgs.
								ans = _conduit.callMethod("securityConfig", "modifySecurityTemplates", new ListElem()
										.add(new StringElem(devRef)).add(modifyArgs).add(new StringElem(
												CreateSecurityTemplate.this.name)));

							} catch (MethodException ex) {
								((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
										getString("ErrorModifyingSecurityTemplate")
												+ ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
								ex.printStackTrace();
							} catch (Exception myException) {
								((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
										getString("ErrorModifyingSecurityTemplate")
												+ ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
								myException.printStackTrace();
							}

							// ans was reset to an empty map before the call, so after a failed
							// call this check is skipped and only the error message is shown.
							if (ans.hasChild("data")) {
								if (ans.getChild("data").hasChild(0)) {
									// The first item of data is a status code: 0 reports success,
									// and any other value is passed to the panel's throwMessage
									// with the device name.
									int method_status = ans.getChild("data").getChild(0).intValue();

									if (method_status == 0) {
										((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
												getString("SecurityTemplateModifiedSuccess")
														+ ":" + name), MVEventListener.EVENT_STATUSMESSAGE);
									} else {
										((SecurityTemplateConfiguration) _panel).throwMessage(method_status, name);
									}
								}
							}

						}
					} catch (Exception myException) {
						((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
								getString("ErrorModifyingSecurityTemplate")
										+ ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
					}
					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
				}
			});
		} else {

			_conduit.post(new Runnable() {
				public void run() {

					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
							getString("CreatingSecurityTemplate")), MVEventListener.EVENT_STATUSMESSAGE);

					ListElem deviceList = new ListElem();

					String name = "";
					StringTokenizer t = new StringTokenizer(_target, ";");

					while (t.hasMoreTokens())
						deviceList.add(new StringElem(t.nextToken()));

					try {
						Enumeration e = deviceList.getChildren();

						Element ans = new MapElem();
						MapElem createArgs;

						createArgs = new MapElem();

						createArgs.addChild("name", new StringElem(_securityTemplateNameField.getText().trim()));
						// Single selection sends instance ids and group numbers; multiple
						// selection sends the typed names.
						if (_singleSelect) {
							if (_groupAuthenticationCombo.getSelectedItem() != null)
								createArgs.addChild("authnId", (_authenticationNameInstanceMap.getChild(
										_groupAuthenticationCombo.getSelectedItem().toString())));

							if (_groupAuthorizationCombo.getSelectedItem() != null
									&& (!getString("None").equals(_groupAuthorizationCombo.getSelectedItem().toString()))) {
								createArgs.addChild("authzId", (_authorizationNameInstanceMap.getChild(_groupAuthorizationCombo
										.getSelectedItem().toString())));
							} else if ((_groupAuthorizationCombo.getSelectedItem() != null)
									&& (getString("None").equals(_groupAuthorizationCombo.getSelectedItem().toString()))) {
								// None maps to authzId 0, as in edit mode.
								createArgs.addChild("authzId", new IntegerElem(0));
							}

							if (_selectedGroup != null)
								createArgs.addChild("selectedGroups", _selectedGroup);
						} else {
							if (_groupAuthenticationCombo.getSelectedItem() != null)
								createArgs.addChild("authnName", new StringElem(_groupAuthenticationCombo
										.getSelectedItem().toString()));

							if (_groupAuthorizationCombo.getSelectedItem() != null)
								createArgs.addChild("authzName", new StringElem(_groupAuthorizationCombo.getSelectedItem()
										.toString()));

							// Blank group text sends no selectedGroupNames.
							if (finalGroupElem != null && !"".equals(finalGroupElem.stringValue()))
								createArgs.addChild("selectedGroupNames", finalGroupElem);
						}
						while (e.hasMoreElements()) {
							String devRef = ((Element) e.nextElement()).stringValue();
							try {
								Element falEl = _conduit.callMethod(devRef, "getName", new ListElem());
								name = falEl.stringValue();
							} catch (Exception e1) {
								name = devRef;
							}

							try {
								ans = new MapElem();
								// setSecurityTemplates takes the device and a one-element list
								// holding the create arguments.
								ans = _conduit.callMethod("securityConfig", "setSecurityTemplates", new ListElem()
										.add(new StringElem(devRef)).add(new ListElem().add(createArgs)));

							} catch (MethodException ex) {
								((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
										getString("ErrorCreatingSecurityTemplate")
												+ ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
								ex.printStackTrace();
							} catch (Exception myException) {
								((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
										getString("ErrorCreatingSecurityTemplate")
												+ ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
								myException.printStackTrace();
							}

							if (ans.hasChild("data")) {
								if (ans.getChild("data").hasChild(0)) {
									int method_status = ans.getChild("data").getChild(0).intValue();

									if (method_status == 0) {
										((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
												getString("SecurityTemplateCreatedSuccessfully")
														+ ":" + name), MVEventListener.EVENT_STATUSMESSAGE);
									} else {
										((SecurityTemplateConfiguration) _panel).throwMessage(method_status, name);
									}
								}
							}

						}
					} catch (Exception myException) {
						((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(
								getString("ErrorCreatingSecurityTemplate")
										+ ":" + name), MVEventListener.EVENT_ERRORMESSAGE);
					}
					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

					((SecurityTemplateConfiguration) _panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);

				}
			});

		} // end else

	}

	/**
	 * A quick way to get the string from the labels resource bundle.
	 * 
	 * @param key
	 *            The key in the resource bundle to lookup.
	 * @return A translated string for the given key.
	 */
	private String getString(String key) {
		return VisualProxy._labels.getString(key);
	}

	/**
	 * In edit mode apply is enabled once either combo differs from the loaded names, and is never
	 * disabled here. In add mode it needs a non-blank name and a selected authentication; for
	 * example, a name of "  " trims to empty and disables it.
	 */
	private void validateComboBoxes() {
		if ("EDIT_MODE".equals(_mode)) {
			if (!(_groupAuthenticationCombo.getSelectedItem().toString().equals(authenticationId) && _groupAuthorizationCombo
					.getSelectedItem().toString().equals(authorizationId))) {
				_applyButton.setEnabled(true);
			}
		} else {
			int iHasItem = 0;
			if (_groupAuthenticationCombo.getSelectedItem() != null) {
				iHasItem = 1;
			}
			String securityTemplate = _securityTemplateNameField.getText().trim();

			_applyButton.setEnabled(!"".equals(securityTemplate) && iHasItem != 0);
		}
	}

	/**
	 * All three document handlers apply the add-mode rule, in edit mode too, so editing the name
	 * can also disable apply when it becomes blank or no authentication is selected.
	 */
	public void changedUpdate(DocumentEvent e) {

		int iHasItem = 0;
		if (_groupAuthenticationCombo.getSelectedItem() != null) {
			iHasItem = 1;
		}
		String securityTemplate = _securityTemplateNameField.getText().trim();

		_applyButton.setEnabled(!"".equals(securityTemplate) && iHasItem != 0);

	}

	/**
	 * Same rule as changedUpdate, run after characters are typed into the name.
	 */
	public void insertUpdate(DocumentEvent e) {
		// enable the apply button when a name is entered and an authentication is selected
		int iHasItem = 0;
		if (_groupAuthenticationCombo.getSelectedItem() != null) {
			iHasItem = 1;
		}
		String securityTemplate = _securityTemplateNameField.getText().trim();

		_applyButton.setEnabled(!"".equals(securityTemplate) && iHasItem != 0);

	}

	/**
	 * Same rule, run after characters are deleted; clearing the name disables apply.
	 */
	public void removeUpdate(DocumentEvent e) {
		int iHasItem = 0;
		if (_groupAuthenticationCombo.getSelectedItem() != null) {
			iHasItem = 1;
		}
		String securityTemplate = _securityTemplateNameField.getText().trim();

		_applyButton.setEnabled(!"".equals(securityTemplate) && iHasItem != 0);

	}

}
