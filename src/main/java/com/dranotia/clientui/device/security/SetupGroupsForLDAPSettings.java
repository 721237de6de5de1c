/*
 * Shows a dialog for editing LDAP group settings: one search-base field plus 32 pairs of a short
 * group name and a group identifier, each pre-filled from _data. buildGUI first turns _data into
 * three lists of descriptor maps through variableInfo. buildPanel then lays one LDAPGroupComponent
 * per descriptor into a grid. Editing any control enables Reset and Ok: Reset puts every control
 * back to its loaded value, while Ok gathers the non-empty values with getSettingList, hands them
 * to the owning dialog and closes. Reset and getSettingList both walk the children of
 * _createCertPanel, so that panel must be built before either runs.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Group rows use the ids groupFriendlyName1 to groupFriendlyName32 and groupData1 to groupData32.
 * The number after the prefix is the groupNumber that ties a short name to its identifier, both
 * when loading and when saving the groups list.
 */
public class SetupGroupsForLDAPSettings extends AbstractDialog {

	private static final long serialVersionUID = -9163666824637321221L;

	/**
	 * Starts disabled, is enabled by any control edit, and is disabled again after a reset.
	 */
	protected MVPButton _resetButton;

	/**
	 * Reused for every label buildPanel creates, so after a build it refers only to the last one.
	 */
	protected MVPLabel _label;

	/**
	 * One factory shared by every LDAPGroupComponent to create its control.
	 */
	ControlFactory _factory;

	/**
	 * After buildGUI this is the panel inside the scroll pane, and reset and getSettingList walk
	 * its direct children.
	 */
	protected JPanel _createCertPanel;

	/**
	 * Taken from the parent LDAPConfigurations panel and passed to every control the factory
	 * makes.
	 */
	String _target;

	/**
	 * 32 short-name descriptors, one per group number, shown in grid column 0.
	 */
	private ListElem _shortNameSettingList;

	/**
	 * 32 identifier descriptors, shown in column 1 beside the short name with the same number.
	 */
	private ListElem _identifierList;

	/**
	 * Holds the single groupSearchBase descriptor shown in the top row.
	 */
	private ListElem _serachBaseList;
	
	/**
	 * Owning dialog; applyAction casts it to CreateLDAPConfiguration to deliver the result.
	 */
	private JDialog _diag;

	/**
	 * Creates Setup Groups For LDAP Settings
	 */
	public SetupGroupsForLDAPSettings(JFrame f,
            JDialog diag, OutputConduit conduit, MVPanel reportingPanel,
            Dimension dim, String title, Element ldapsetting) {
		super(f, conduit, reportingPanel, dim, ldapsetting);
		_diag = diag;

		//remove mnemonics
		_applyButton.setDisplayedMnemonicIndex(-1);
		_cancelButton.setDisplayedMnemonicIndex(-1);
		// _resetButton is only assigned in buildGUI, so that method must already have run when
		// this line is reached.
		_resetButton.setDisplayedMnemonicIndex(-1);

	}


	/**
	 * Builds the descriptor lists before buildPanel, which reads them, and reads _target before
	 * any component exists, since each LDAPGroupComponent receives it.
	 */
	@Override
    public void buildGUI() {

		_shortNameSettingList = generateShortNameUI();

		_identifierList = generateGroupIdentifierNameUI();

		_serachBaseList = generateGroupSearchBaseForUI();

		_factory = new ControlFactory();

		// _panel must be an LDAPConfigurations, or this cast fails.
		_target = ((LDAPConfigurations) _panel)._target;

		JPanel cp = (JPanel) this.getContentPane();
		cp.setLayout(new BorderLayout(0, 15));
		cp.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		cp.add(buildPanel(), BorderLayout.CENTER);
		// buildPanel runs a second time here and replaces _createCertPanel, so the field ends up
		// on this scrolled copy. The add below, given no constraint, takes over the center slot of
		// the BorderLayout.
		JScrollPane scrollPanel = new JScrollPane(buildPanel());
		scrollPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		cp.add(scrollPanel);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

		_resetButton = new MVPButton("Reset");
		// Reset reloads the starting values and disables both buttons until the next edit.
		_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reset();
				_applyButton.setEnabled(false);
				_resetButton.setEnabled(false);
			}
		});
		_resetButton.setEnabled(false);
		buttonPanel.add(_resetButton);

		_applyButton = new MVPButton("Ok");
		// The result is handed to _diag before the dialog is disposed.
		_applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyAction();
				dispose();
			}
		});
		// Ok stays disabled until some control reports a change.
		_applyButton.setEnabled(false);
		buttonPanel.add(_applyButton);

		_cancelButton = new MVPButton("Cancel");
		_cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(_cancelButton);

		cp.add(buttonPanel, BorderLayout.SOUTH);

		setDialogTitle();

		// pack lays out the components, then setSize forces the fixed _dim size, and the dialog is
		// centered: on a 1920x1080 screen with _dim 800x600 it sits at (560, 240).
		this.pack();
		this.setSize(_dim.width, _dim.height);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((dim.width - _dim.width) / 2,
				(dim.height - _dim.height) / 2);

	}

	/**
	 * The loop stops before 33, so it makes one descriptor for each group number from 1 to 32.
	 * Each has no label text, a maximum length of 128, an empty default and no validation.
	 */
	private ListElem generateShortNameUI() {

		ListElem shortNameSettingList = new ListElem();

		for (int i = 1; i < 33; i++) {

			shortNameSettingList.add(variableInfo("", "groupFriendlyName"
					+ String.valueOf(i), 128, "", BooleanElem.FALSE));
		}
		return shortNameSettingList;
	}

	/**
	 * Same shape as the short-name list, but with the ids groupData1 to groupData32.
	 */
	private ListElem generateGroupIdentifierNameUI() {

		ListElem groupIdentifierList = new ListElem();

		for (int i = 1; i < 33; i++) {

			groupIdentifierList.add(variableInfo("", "groupData"
					+ String.valueOf(i), 128, "", BooleanElem.FALSE));
		}
		return groupIdentifierList;

	}

	/**
	 * Only this descriptor carries label text, which buildPanel shows as the row caption.
	 */
	private ListElem generateGroupSearchBaseForUI() {

		ListElem groupSearchBaseList = new ListElem();

		groupSearchBaseList.add(variableInfo("GroupSearchBase",
				"groupSearchBase", 128, "", BooleanElem.FALSE));

		return groupSearchBaseList;
	}

	/**
	 * Returns a map with one child keyed by label, holding the control description, the current
	 * value and the id. The index argument becomes maxLength.
	 */
	private MapElem variableInfo(String label, String groupIdName,
			int index, String defaultValue, BooleanElem validationRequired) {
		// The default stays in place whenever no stored value is found below.
		Element current = new StringElem(defaultValue);
		if (_data != null && _data.getNumChildren() > 0) {

			// A direct child of _data with the same name wins over the nested groups list.
			if (_data.hasChild(groupIdName)) {
				current = _data.getChild(groupIdName);
			} else if (groupIdName.startsWith("groupData")
					|| groupIdName.startsWith("groupFriendlyName")) {
				// look the value up in the nested "groups" list
				if (_data.hasChild("groups")) {
					ListElem groupsList = (ListElem) _data.getChild("groups");
					
					if (groupIdName.startsWith("groupFriendlyName")) {
						// The prefix groupFriendlyName is 17 characters long, so
						// groupFriendlyName7 yields 7. That number is compared with each entry's
						// groupNumber.
						String groupIdNumber = groupIdName
								.substring(17, groupIdName.length());
						for (int temp = 0; temp < groupsList.getNumChildren(); temp++) {
							if (Integer.parseInt(groupIdNumber) == groupsList
									.getChild(temp).getChild("groupNumber")
									.intValue()) {
								// An entry with the right number but no groupFriendlyName leaves
								// the default unchanged.
								if (groupsList.getChild(temp).hasChild(
										"groupFriendlyName"))
									current = groupsList
											.getChild(temp).getChild(
													"groupFriendlyName");
							}
						}

					} else if (groupIdName.startsWith("groupData")) {
						// groupData is 9 characters long, so groupData12 yields 12.
						String groupIdNumber = groupIdName.substring(9,
								groupIdName.length());
						for (int temp = 0; temp < groupsList.getNumChildren(); temp++) {
							if (Integer.parseInt(groupIdNumber) == groupsList
									.getChild(temp).getChild("groupNumber")
									.intValue()) {
								if (groupsList.getChild(temp).hasChild(
										"groupData"))
									current = groupsList
											.getChild(temp)
											.getChild("groupData");
							}
						}

					}
				} else {
					current = new StringElem(defaultValue);
				}
			}
		} else {
			current = new StringElem(defaultValue);
		}

		MapElem variableInfo = new MapElem();
		MapElem groupDetail = new MapElem();
		MapElem map = new MapElem();

		// Fixed flags mark every row as an editable, non-boolean string field.
		variableInfo.addChild("variableFlags.isBoolean", new StringElem("No"));
		variableInfo.addChild("variableFlags.noInfoReturned",
				new StringElem("No"));
		variableInfo.addChild("variableFlags.readOnly", new StringElem("No"));
		variableInfo.addChild("commandType", new StringElem("String"));
		variableInfo.addChild("maxLength", new IntegerElem(index));
		variableInfo.addChild("validationRequired", validationRequired);

		groupDetail.addChild("variableInformation", variableInfo);
		groupDetail.addChild("current", current);
		groupDetail.addChild("id", new StringElem(groupIdName));

		// The label is the key that buildPanel reads back with getName to find this descriptor.
		map.addChild(label, groupDetail);

		return map;
	}

	/**
	 * Puts the search base in row 0 and the column headers in row 3, then places group n at row n
	 * + 3, with its short name in column 0 and its identifier in column 1. One GridBagConstraints
	 * is reused for every add; GridBagLayout copies it on each add, so later changes do not move
	 * earlier components.
	 */
	@Override
	protected JPanel buildPanel() {

		_createCertPanel = new JPanel();
		_createCertPanel.setLayout(new GridBagLayout());
		_createCertPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_createCertPanel.setBackground(Color.white);

		int i;
		GridBagConstraints gridBagConstraints1;

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.gridy = 0;
		// Each descriptor map has one child, so each pass adds a label in column 0 and its control
		// in column 1 on the same row.
		for (i = 0; i < _serachBaseList.getNumChildren(); i++) {
			Enumeration iter = ((MapElem) _serachBaseList.getChild(i))
					.getChildren();

			while (iter.hasMoreElements()) {

				String labelValue = ((Element) iter.nextElement()).getName();

				_label = new MVPLabel(labelValue);
				gridBagConstraints1.gridx = 0;
				gridBagConstraints1.gridwidth = 1;
				gridBagConstraints1.weightx = 0;
				gridBagConstraints1.weighty = 0;

				gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(_label, gridBagConstraints1);

				LDAPGroupComponent st;
				st = new LDAPGroupComponent(labelValue, _serachBaseList.getChild(i)
						.getChild(labelValue), _factory, _target);

				gridBagConstraints1.gridx++;
				gridBagConstraints1.weightx = 1;
				gridBagConstraints1.gridwidth = 1;
				gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(st, gridBagConstraints1);

			}
			gridBagConstraints1.weightx = 1;
			gridBagConstraints1.gridy++;

		}

		// With k search-base entries the headers land at row k + 2, so the fixed start at row 4
		// below relies on there being exactly one entry.
		gridBagConstraints1.gridy++;
		_label = new MVPLabel("ShortNameForGroup");
		_label.setFont(_label.getFont().deriveFont(Font.BOLD,
				_label.getFont().getSize()));
		gridBagConstraints1.gridy++;
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		// The bottom inset of 15 separates the headers from the first group row.
		gridBagConstraints1.insets = new Insets(2, 2, 15, 2);
		_createCertPanel.add(_label, gridBagConstraints1);

		_label = new MVPLabel("GroupIdentifier");
		_label.setFont(_label.getFont().deriveFont(Font.BOLD,
				_label.getFont().getSize()));

		gridBagConstraints1.gridx++;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new Insets(2, 2, 15, 2);
		_createCertPanel.add(_label, gridBagConstraints1);
		
		// Both group loops restart at row 4, so a short name and the identifier with the same
		// number share a row.
		gridBagConstraints1.gridy = 4;
		for (i = 0; i < _shortNameSettingList.getNumChildren(); i++) {
			Enumeration iter = ((MapElem) _shortNameSettingList.getChild(i))
					.getChildren();

			while (iter.hasMoreElements()) {
				String label1 = ((Element) iter.nextElement()).getName();
				LDAPGroupComponent st1;
				st1 = new LDAPGroupComponent(label1, _shortNameSettingList
						.getChild(i).getChild(label1), _factory, _target);
				gridBagConstraints1.gridx = 0;
				gridBagConstraints1.weightx = 1;
				gridBagConstraints1.gridwidth = 1;
				gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(st1, gridBagConstraints1);

			}
			gridBagConstraints1.weightx = 1;
			gridBagConstraints1.gridy++;

		}
		gridBagConstraints1.gridy = 4;
		for (i = 0; i < _identifierList.getNumChildren(); i++) {
			Enumeration iter = ((MapElem) _identifierList.getChild(i))
					.getChildren();

			while (iter.hasMoreElements()) {
				String label2 = ((Element) iter.nextElement()).getName();
				LDAPGroupComponent st2;
				st2 = new LDAPGroupComponent(label2, _identifierList
						.getChild(i).getChild(label2), _factory, _target);
				gridBagConstraints1.gridx = 1;
				gridBagConstraints1.weightx = 1;
				gridBagConstraints1.gridwidth = 1;
				gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(st2, gridBagConstraints1);

			}
			gridBagConstraints1.weightx = 1;
			gridBagConstraints1.gridy++;

		}

		this.repaint();

		return _createCertPanel;
	}

	@Override
	protected void setDialogTitle() {
		// The title text comes from the shared label table under the key LDAPGroupNames.
		String s = VisualProxy._labels.getString("LDAPGroupNames");
		this.setTitle(s);
	}
	
	/**
	 * Nothing needs releasing when the dialog closes.
	 */
	@Override
	public void onDialogClose() {
		
	}

	/**
	 * Puts each control back to the current value it was built with, either the stored value or
	 * the default. Labels are skipped, and a control that throws is ignored so the rest still
	 * reset.
	 */
	protected void reset() {

		Component[] comps = _createCertPanel.getComponents();
		Element value = null;
		for (int i = 0; i < comps.length; i++) {

			Component c = comps[i];
			try {
				if (c instanceof LDAPGroupComponent) {
					try {
						((LDAPGroupComponent) c).setCurrentValue();
					} catch (Exception ex) {

					}
				}
			} catch (Exception ignore) {

			}

		}
	}

	/**
	 * Hands the collected map to the owning dialog, then asks it to validate the groups; _diag
	 * must be a CreateLDAPConfiguration.
	 */
	@Override
	protected void applyAction() {
			((CreateLDAPConfiguration) _diag).setGroupData(getSettingList());
			((CreateLDAPConfiguration) _diag).validateSettingsForGroups();

	}

	/**
	 * Walks the grid in add order: search base, short names 1 to 32, then identifiers 1 to 32. Ids
	 * other than the group fields go straight into the map, while group fields are merged per
	 * groupNumber into entries of a groups list. Example: short name 3 is Admins and identifier 3
	 * is X. The short-name pass appends {groupFriendlyName Admins, groupNumber 3}; the identifier
	 * pass removes that entry, adds groupData X and appends it again.
	 */
	private MapElem getSettingList() {
		MapElem settingsList = new MapElem();
		ListElem group_settingsList = new ListElem();
		Component[] comps = _createCertPanel.getComponents();
		Element value = null;
		int counter = 0;
		for (int i = 0; i < comps.length; i++) {

			Component c = comps[i];
			value = null;
			try {
				if (c instanceof LDAPGroupComponent) {
					try {
						value = ((LDAPGroupComponent) c).getCurrentValue();
					} catch (Exception ex) {

					}

					// Null or empty values are not saved, so a cleared field drops out of the
					// result.
					if (value != null && !value.stringValue().equals("")) {
						String id = ((LDAPGroupComponent) c).getId();
						if (id.startsWith("groupFriendlyName")) {
							int groupNumber = Integer.parseInt(id.substring(17,
									id.length()));
							MapElem group_setting = new MapElem();
							if (group_settingsList != null) {
								if (group_settingsList.getNumChildren() > 0) {
									for (int index = 0; index < group_settingsList
											.getNumChildren(); index++) {
										if (group_settingsList.getChild(index)
												.hasChild("groupNumber")) {
											if (group_settingsList
													.getChild(index)
													.getChild(
															"groupNumber")
													.intValue() == groupNumber) {
												// The matched entry is taken out here and appended
												// again below, so entries end up ordered by when
												// their last field was seen.
												group_setting = (MapElem) group_settingsList
														.removeChild(index);
											}
										}
									}
								}

								if (group_setting != null
										&& group_setting.getNumChildren() > 0) {
									group_setting.addChild("groupFriendlyName",
											value);
									group_settingsList.add(group_setting);

								} else {
									// No entry exists yet for this number, so one is started with
									// the field and its groupNumber.
									group_setting.addChild("groupFriendlyName",
											value);
									group_setting.addChild("groupNumber",
											new IntegerElem(groupNumber));
									group_settingsList.add(group_setting);

								}
							}

						} else if (id.startsWith("groupData")) {
							int groupNumber = Integer.parseInt(id.substring(9,
									id.length()));
							MapElem group_setting = new MapElem();
							if (group_settingsList != null) {
								if (group_settingsList.getNumChildren() > 0) {
									for (int index = 0; index < group_settingsList
											.getNumChildren(); index++) {
										if (group_settingsList.getChild(index)
												.hasChild("groupNumber")) {
											if (group_settingsList
													.getChild(index)
													.getChild(
															"groupNumber")
													.intValue() == groupNumber) {
												group_setting = (MapElem) group_settingsList
														.removeChild(index);
											}
										}
									}
								}

								if (group_setting != null
										&& group_setting.getNumChildren() > 0) {
									group_setting
											.addChild("groupData", value);
									group_settingsList.add(group_setting);

								} else {
									group_setting.addChild("groupData", value);
									group_setting.addChild("groupNumber",
											new IntegerElem(groupNumber));
									group_settingsList.add(group_setting);

								}
							}

						} else {
							// The only descriptor outside the group rows is groupSearchBase, which
							// goes in at top level under its id.
							settingsList.addChild(id, value);
						}

					}

				}
			} catch (Exception e) {
			}

		}

		// group_settingsList is never null here, so the result always has a groups child, possibly
		// empty.
		if (group_settingsList != null) {
			settingsList.addChild("groups", group_settingsList);
		}
		return settingsList;
	}

	/**
	 * One editable row: wraps a Control built from a descriptor map and keeps the descriptor's id
	 * and its starting value.
	 */
	class LDAPGroupComponent extends JPanel implements ActionListener {

		private static final long serialVersionUID = -4644771605327287983L;

		/**
		 * Set from the control on each change event; getCurrentValue reads the control directly
		 * instead of this field.
		 */
		Element _currentValue;

		Control _control;

		String id;

		StringElem _defaultvalue;

		/**
		 * Every descriptor here sets this to false, and it is exposed only through
		 * isValidationRequired.
		 */
		boolean validationRequired = false;

		boolean falg1 = false;

		public LDAPGroupComponent(String label, Element setting,
				ControlFactory factory, String _target) {

			super(new FlowLayout());
			this.setBackground(Color.white);
			id = setting.getChild("id").stringValue();

			// The descriptor's current element must be a StringElem for this cast; it is the value
			// reset restores.
			_defaultvalue = (StringElem) setting.getChild("current");
			validationRequired = setting.getChild("variableInformation")
					.getChild("validationRequired").booleanValue();

			// The _target parameter shadows the outer field, and falg1 is always false here
			// because nothing in this class sets it.
			_control = factory.createVariableManagerControl(label, _target,
					setting, falg1);			
			// Registering this row makes control changes reach actionPerformed.
			_control.addListener(this);
			this.add(_control);

		}

		/**
		 * A change to any row enables both Reset and Ok.
		 */
		public void actionPerformed(ActionEvent e) {

			_currentValue = _control.getCurrentValue();
			_resetButton.setEnabled(true);
			_applyButton.setEnabled(true);
		}

		Element getDefaultValue() {
			return _defaultvalue;
		}

		Element getCurrentValue() {
			return _control.getCurrentValue();
		}

		void setCurrentValue() {
			_control.setCurrentValue(this.getDefaultValue());
		}

		boolean isValidationRequired() {

			return validationRequired;
		}

		String getId() {
			return id;
		}

	}

	

}
