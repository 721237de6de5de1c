/*
 * Builds a Swing panel that shows one access-control row per entry and sends the user's edited
 * choices back through the conduit. `initialize` fills `_settingsList`: with a single selection it
 * comes from the remote `getAccessControls` call, otherwise from a synthetic list built from the
 * static id/name table. `buildPanel` turns each entry into a label plus an
 * `AccessControlComponents` row, and any edit enables the Apply and Reset buttons. `applyAction`
 * runs on the conduit's posted thread, collects rows through `getSettingList`, calls
 * `setAccessControls` for every `;`-separated target and reports per-target results in
 * `showMessage`.
 */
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
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for Building GUI for Access Controls and it's corresponding Operation [Read/Apply]
 */

public class AccessControls extends AbstractSecuritySettings {
	private static final long serialVersionUID = 4490535638964477456L;

	/**
	 * Created in `initialize` only on the authenticated path, before `buildGUI`; `buildPanel`
	 * hands it to every row to create the editing control.
	 */
	private ControlFactory _factory;

	/**
	 * Both buttons are rebuilt by each `drawPanel` call and enabled only by a row's
	 * `actionPerformed`.
	 */
	protected MVPButton _resetButton;

	protected MVPButton _applyButton;

	protected MVPLabel _label;

	/**
	 * Holds the label and row components; `getSettingList` reads the rows back from this
	 * container's children, so rows must be added here directly.
	 */
	protected JPanel _accessControlPanel;

	/**
	 * A list of maps, each keyed by a setting name whose value holds `id`, `current`, optional
	 * `instanceIdList` and `variableInformation`; filled before `buildPanel` iterates it.
	 */
	private ListElem _settingsList;

	IntegerElem _currentValue;

	/**
	 * Fixed table used only when several targets are selected: each list entry is a one-key map
	 * from a numeric access-control id string to its display name.
	 */
	static ListElem mfpSettingsList = new ListElem();

	static {
		// Each map holds exactly one id; the ids are not contiguous, and each id is later parsed
		// as an integer into the `accessControl` field sent on apply.
		HashMap map0 = new HashMap();
		map0.put("0", new StringElem("Security_Menu"));
		mfpSettingsList.add(map0);

		HashMap map1 = new HashMap();
		map1.put("1", new StringElem("Security_Menu_Remote"));
		mfpSettingsList.add(map1);

		HashMap map2 = new HashMap();
		map2.put("2", new StringElem("SE_Menu"));
		mfpSettingsList.add(map2);

		HashMap map3 = new HashMap();
		map3.put("3", new StringElem("SE_Menu_Remote"));
		mfpSettingsList.add(map3);

		HashMap map4 = new HashMap();
		map4.put("4", new StringElem("Config_Menu"));
		mfpSettingsList.add(map4);

		HashMap map5 = new HashMap();
		map5.put("6", new StringElem("Lock_Op_Panel"));
		mfpSettingsList.add(map5);

		HashMap map6 = new HashMap();
		map6.put("7", new StringElem("Change_Language"));
		mfpSettingsList.add(map6);

		HashMap map6b = new HashMap();
		map6b.put("8", new StringElem("Supplies_Menu"));
		mfpSettingsList.add(map6b);

		HashMap map7 = new HashMap();
		map7.put("9", new StringElem("Supplies_Menu_Remote"));
		mfpSettingsList.add(map7);

		HashMap map8 = new HashMap();
		map8.put("10", new StringElem("Paper_Menu"));
		mfpSettingsList.add(map8);

		HashMap map9 = new HashMap();
		map9.put("11", new StringElem("Paper_Menu_Remote"));
		mfpSettingsList.add(map9);

		HashMap map10 = new HashMap();
		map10.put("12", new StringElem("Reports_Menu"));
		mfpSettingsList.add(map10);

		HashMap map11 = new HashMap();
		map11.put("13", new StringElem("Reports_Menu_Remote"));
		mfpSettingsList.add(map11);

		HashMap map12 = new HashMap();
		map12.put("14", new StringElem("Settings_Menu"));
		mfpSettingsList.add(map12);

		HashMap map13 = new HashMap();
		map13.put("15", new StringElem("Settings_Menu_Remote"));
		mfpSettingsList.add(map13);

		HashMap map14 = new HashMap();
		map14.put("16", new StringElem("Network_Ports_Menu"));
		mfpSettingsList.add(map14);

		HashMap map15 = new HashMap();
		map15.put("17", new StringElem("Network_Ports_Menu_Remote"));
		mfpSettingsList.add(map15);

		HashMap map16 = new HashMap();
		map16.put("18", new StringElem("Manage_Shortcuts"));
		mfpSettingsList.add(map16);

		HashMap map17 = new HashMap();
		map17.put("19", new StringElem("Manage_Shortcuts_Remote"));
		mfpSettingsList.add(map17);

		HashMap map18 = new HashMap();
		map18.put("20", new StringElem("Flash_Print"));
		mfpSettingsList.add(map18);

		HashMap map19 = new HashMap();
		map19.put("21", new StringElem("Flash_Color_Printing"));
		mfpSettingsList.add(map19);

		HashMap map20 = new HashMap();
		map20.put("22", new StringElem("Flash_Scan"));
		mfpSettingsList.add(map20);

		HashMap map21 = new HashMap();
		map21.put("23", new StringElem("Flash_Firmware_Updates"));
		mfpSettingsList.add(map21);

		HashMap map22 = new HashMap();
		map22.put("25", new StringElem("Web_Import_Export"));
		mfpSettingsList.add(map22);

		HashMap map23 = new HashMap();
		map23.put("26", new StringElem("Color_Printing"));
		mfpSettingsList.add(map23);

		HashMap map24 = new HashMap();
		map24.put("27", new StringElem("Copy_Function"));
		mfpSettingsList.add(map24);

		HashMap map25 = new HashMap();
		map25.put("29", new StringElem("Copy_Color_Dropout"));
		mfpSettingsList.add(map25);

		HashMap map26 = new HashMap();
		map26.put("30", new StringElem("Email_Function"));
		mfpSettingsList.add(map26);

		HashMap map27 = new HashMap();
		map27.put("31", new StringElem("Fax_Function"));
		mfpSettingsList.add(map27);

		HashMap map28 = new HashMap();
		map28.put("32", new StringElem("Fax_Print"));
		mfpSettingsList.add(map28);

		HashMap map29 = new HashMap();
		map29.put("33", new StringElem("FTP_Function"));
		mfpSettingsList.add(map29);

		HashMap map30 = new HashMap();
		map30.put("34", new StringElem("Held_Jobs"));
		mfpSettingsList.add(map30);

		HashMap map31 = new HashMap();
		map31.put("35", new StringElem("Security_Profiles"));
		mfpSettingsList.add(map31);

		HashMap map32 = new HashMap();
		map32.put("37", new StringElem("Security_Bookmarks"));
		mfpSettingsList.add(map32);

		HashMap map33 = new HashMap();
		map33.put("38", new StringElem("PictBridge_Printing"));
		mfpSettingsList.add(map33);

		HashMap map34 = new HashMap();
		map34.put("41", new StringElem("eSF_Config"));
		mfpSettingsList.add(map34);

		HashMap map35 = new HashMap();
		map35.put("53", new StringElem("Remote_Management"));
		mfpSettingsList.add(map35);

		HashMap map36 = new HashMap();
		map36.put("54", new StringElem("Firmware_Updates"));
		mfpSettingsList.add(map36);

		HashMap map37 = new HashMap();
		map37.put("55", new StringElem("Solution_1"));
		mfpSettingsList.add(map37);

		HashMap map38 = new HashMap();
		map38.put("56", new StringElem("Solution_2"));
		mfpSettingsList.add(map38);

		HashMap map39 = new HashMap();
		map39.put("57", new StringElem("Solution_3"));
		mfpSettingsList.add(map39);

		HashMap map40 = new HashMap();
		map40.put("58", new StringElem("Solution_4"));
		mfpSettingsList.add(map40);

		HashMap map41 = new HashMap();
		map41.put("59", new StringElem("Solution_5"));
		mfpSettingsList.add(map41);

		HashMap map42 = new HashMap();
		map42.put("60", new StringElem("Solution_6"));
		mfpSettingsList.add(map42);

		HashMap map43 = new HashMap();
		map43.put("61", new StringElem("Solution_7"));
		mfpSettingsList.add(map43);

		HashMap map44 = new HashMap();
		map44.put("62", new StringElem("Solution_8"));
		mfpSettingsList.add(map44);

		HashMap map45 = new HashMap();
		map45.put("63", new StringElem("Solution_9"));
		mfpSettingsList.add(map45);

		HashMap map46 = new HashMap();
		map46.put("64", new StringElem("Solution_10"));
		mfpSettingsList.add(map46);

		HashMap map47 = new HashMap();
		map47.put("65", new StringElem("DLE_Configuration"));
		mfpSettingsList.add(map47);

		HashMap map48 = new HashMap();
		map48.put("66", new StringElem("DLE_Remote_Configuration"));
		mfpSettingsList.add(map48);

		HashMap map49 = new HashMap();
		map49.put("67", new StringElem("Address_Book"));
		mfpSettingsList.add(map49);

		HashMap map50 = new HashMap();
		map50.put("68", new StringElem("Create_Profile"));
		mfpSettingsList.add(map50);

		HashMap map51 = new HashMap();
		map51.put("69", new StringElem("Bookmarks_Remotely"));
		mfpSettingsList.add(map51);

		HashMap map52 = new HashMap();
		map52.put("71", new StringElem("PJL_Device_Management"));
		mfpSettingsList.add(map52);

		HashMap map53 = new HashMap();
		map53.put("73", new StringElem("Network_NPA"));
		mfpSettingsList.add(map53);

		HashMap map54 = new HashMap();
		map54.put("75", new StringElem("Certificate_Management"));
		mfpSettingsList.add(map54);

	}

	public AccessControls(OutputConduit conduit, Hashtable<Object, Object> properties) {
		super(conduit, properties);
	}

	/**
	 * Order matters here: the target list and factory must exist before the settings are read, and
	 * the settings before `buildGUI`, because `buildPanel` iterates `_settingsList` and passes
	 * `_factory` to each row.
	 */
	public void initialize() {
		super.initialize();

		// Without authentication no remote call is made and only a warning label is shown.
		if (_authenticationFlag) {
			_targetList = new ListElem();
			_factory = new ControlFactory();

			// Presumably fills `_targetList` from the `_target` string, which
			// `readAccessControlSettings` then walks.
			createTargetList(_target);
			readAccessControlSettings();

			// Build the User GUI
			buildGUI();
			// Registered here and removed again in `shutDown`; this happens only on the
			// authenticated path.
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			revalidate();
			repaint();

		} else {
			// The warning panel is added to the north without clearing the layout, and the
			// relayout is deferred to the Swing event thread.
			JPanel warningControl = new JPanel(new GridBagLayout());
			warningControl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			warningControl.setBackground(Color.white);

			GridBagConstraints gbc = new GridBagConstraints();

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0d;
			gbc.weighty = 1.0d;

			warningControl.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gbc);
			add(warningControl, BorderLayout.NORTH);

			// Lay the panel out
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AccessControls.this.revalidate();
					AccessControls.this.repaint();
				}
			});
		}

	}

	/**
	 * Clears any previous content so a rebuild replaces rows rather than appending to them;
	 * settings rows go north and the button bar goes south.
	 */
	protected void buildGUI() {
		removeAll();
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		add(buildPanel(), BorderLayout.NORTH);
		add(drawPanel(new ListElem()), BorderLayout.SOUTH);

		revalidate();
		repaint();
	}

	/**
	 * Returns a white panel holding only a label about multiple device selection.
	 */
	protected JPanel multiSelectPanel() {
		JPanel multiSelectionWarning = new JPanel(new FlowLayout());
		multiSelectionWarning.setBackground(Color.WHITE);
		multiSelectionWarning.add(new MVPLabel("MultipleDeviceSelectionNotAllowed"));
		return multiSelectionWarning;
	}

	/**
	 * Creates fresh Apply and Reset buttons, both disabled, so nothing can be applied until a row
	 * reports a change; Reset calls the inherited `refresh`.
	 */
	protected JPanel drawPanel(ListElem test) {
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.setBackground(Color.WHITE);
		_applyButton = new MVPButton("Apply");
		_applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyAction();
			}
		});
		_applyButton.setEnabled(false);
		buttons.add(_applyButton);
		_resetButton = new MVPButton("Reset");
		_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refresh();
			}
		});
		_resetButton.setEnabled(false);
		buttons.add(_resetButton);
		return buttons;
	}

	/**
	 * This method is responsible for Reading the Access Control Settings from MVP
	 */
	private void readAccessControlSettings() {
		// Starts empty so that a failed remote call leaves a list with no rows rather than a stale
		// or null one.
		_settingsList = new ListElem();
		if (_singleSelection) {
			Enumeration testObjects = _targetList.getChildren();
			while (testObjects.hasMoreElements()) {
				String target1 = (((Element) testObjects.nextElement()).stringValue());
				try {
					// Each iteration overwrites `_settingsList`, so with several entries in
					// `_targetList` only the last successful call's result is kept; a failed call
					// is printed and leaves the previous value.
					_settingsList = (ListElem) _conduit.callMethod("securityConfig", "getAccessControls", (new ListElem())
							.add(new StringElem(target1)));
				} catch (MethodException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// With several targets no device is queried; each row starts with an empty current
			// value and no `instanceIdList`.
			_settingsList = (ListElem) createMultiSelectElementForUI();
		}
	}

	/**
	 * This method is responsible for Building the Panel to display Access Controls Settings to UI
	 * @return  It returns Built UI Panel
	 */

	protected JPanel buildPanel() {
		// Each call creates a new panel and reassigns the field, so `getSettingList` always reads
		// the most recently built rows.
		_accessControlPanel = new JPanel();
		_accessControlPanel.setLayout(new GridBagLayout());
		_accessControlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_accessControlPanel.setBackground(Color.white);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		// `gridy` advances once per list entry, placing each setting on its own row; `gridx` 0
		// holds the label and `gridx` 1 holds the control.
		gbc.gridy = 0;
		gbc.weighty = 1.0d;
		for (int i = 0; i < _settingsList.getNumChildren(); i++) {
			// The map's children are the per-setting elements, and each child's element name
			// doubles as both the label key and the lookup key into the map.
			Enumeration keys = ((MapElem) _settingsList.getChild(i)).getChildren();
			while (keys.hasMoreElements()) {
				String name = ((Element) keys.nextElement()).getName();
				_label = new MVPLabel(name);
				gbc.gridx = 0;
				gbc.gridwidth = 1;
				gbc.weightx = 0.0d;
				gbc.weighty = 0.0d;
				gbc.insets = new Insets(2, 2, 2, 2);
				_accessControlPanel.add(_label, gbc);
				// The element passed is the setting's map holding `id`, `current` and
				// `instanceIdList`, from which the row reads its id and template list.
				AccessControlComponents accessControlComponents = new AccessControlComponents(name, _settingsList.getChild(
						i).getChild(name), _factory, _target);
				gbc.gridx++;
				gbc.weightx = 1.0d;
				gbc.gridwidth = 1;
				gbc.insets = new Insets(2, 2, 2, 2);
				_accessControlPanel.add(accessControlComponents, gbc);
			}
			gbc.weightx = 1.0d;
			gbc.gridy++;
		}
		return _accessControlPanel;
	}

	/**
	 * This method is responsible for Applying the User Selected Settings to the Selected Target/Printer(s)
	 */

	protected void applyAction() {

		// Runs off the Swing thread through `_conduit.post`, so the remote call does not block the
		// UI; busy and status events bracket the work.
		Runnable runnable = new Runnable() {
			public void run() {
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				eventOccurred(this, new String(VisualProxy._labels.getString("Setup.ChangesApplying")), MVEventListener.EVENT_STATUSMESSAGE);

				MapElem dataElem = new MapElem();
				ListElem printerTarget = new ListElem();

				// Targets are `;`-separated ids; for example `p1;p2` becomes the list [`p1`,
				// `p2`], and empty tokens are dropped by `StringTokenizer`.
				StringTokenizer t = new StringTokenizer(_target, ";");

				while (t.hasMoreTokens()) {
					String nextPrinter = t.nextToken();
					printerTarget.add(new StringElem(nextPrinter));
				}
				Element returnVal;
				try {
					// Arguments are the target list followed by the collected settings list; the
					// reply is expected to be keyed by target id, which is how `showMessage` reads
					// it.
					returnVal = _conduit.callMethod("securityConfig", "setAccessControls", (new ListElem()).add(printerTarget)
							.add(getSettingList()));

					showMessage(returnVal, printerTarget);

				} catch (Exception ex) {
					// On failure a single generic error is raised and `showMessage` is skipped, so
					// no per-target messages appear.
					eventOccurred(this, new String(VisualProxy._labels.getString("FailureApplyingChanges")), MVEventListener.EVENT_ERRORMESSAGE);
					eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

				}
				// Reached on both success and failure, so NOTBUSY can be sent twice after an
				// error; REFRESH_RESOURCES follows each apply attempt.
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
				eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
			}
		};
		_conduit.post(runnable);
	}

	/**
	 * Reports one message per result entry per target; targets missing from `returnVal` produce no
	 * message at all.
	 */
	private void showMessage(Element returnVal, ListElem target) {
		Enumeration targetList = target.getChildren();
		while (targetList.hasMoreElements()) {
			String targetCurrent = (((Element) targetList.nextElement()).stringValue());
			String targetToDisplay = "";
			try {
				// A separate remote call resolves the display name; if it fails, the message
				// carries an empty name instead of aborting the report.
				targetToDisplay = ((_conduit.callMethod(targetCurrent, "getName", new ListElem()).stringValue()));
			} catch (Exception ex) {
				targetToDisplay = "";
			}
			if (returnVal.hasChild(targetCurrent)) {
				Element tmpElem = returnVal.getChild(targetCurrent);
				for (int i = 0; i < tmpElem.getNumChildren(); i++) {
					Element tmpElem2 = tmpElem.getChild(i);
					// A result counts as understood only if it has a `data` child with at least
					// one element; anything else is reported as a failure.
					if (tmpElem2.hasChild("data") && tmpElem2.getChild("data").hasChild(0)) {
						int tmpInt = tmpElem2.getChild("data").getChild(0).intValue();
						// A first data value of 0 means success; any other code, for example 5,
						// goes to the inherited `throwMessage` with the target name.
						if (tmpInt == 0) {
							eventOccurred(this, new String(_labels.getString("SuccessApplyingChanges") + ":" + targetToDisplay),
									MVEventListener.EVENT_STATUSMESSAGE);
							eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						} else {
							throwMessage(tmpInt, targetToDisplay);
						}
					} else {
						eventOccurred(this, new String(_labels.getString("FailureApplyingChanges") + ":" + targetToDisplay),
								MVEventListener.EVENT_ERRORMESSAGE);
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					}
				}
			}
		}
	}

	/**
	 * This method is responsible for Fetching User Selected Settings List from UI
	 * @return  Element - Settings User Selected
	 */
	private Element getSettingList() {
		// Collects one map per row to send: `accessControl` holds the row id as an integer, plus
		// either `securityTemplateId` or `securityTemplateName`.
		ListElem settings = new ListElem();
		// Labels are also children of this panel; the `instanceof` check below skips them.
		Component _controls[] = _accessControlPanel.getComponents();

		Element currentElem = null;
		for (int i = 0; i < _controls.length; i++) {
			Component _component = _controls[i];
			Element keyElem = null;
			MapElem _mapAccess = new MapElem();
			try {
				if (_component instanceof AccessControlComponents) {
					try {
						currentElem = ((AccessControlComponents) _component).getCurrentValue();
					} catch (Exception _ae) {
						_ae.printStackTrace();
						currentElem = new StringElem("");
					}
					// Rows whose current value is null or empty are left out entirely.
					if (currentElem != null && !"".equals(currentElem.stringValue())) {
						keyElem = new StringElem(((AccessControlComponents) _component).getId());
						// With one target only edited rows are sent, and the control's value is an
						// index into the row's `instanceIdList`; for example, value `2` sends the
						// `instanceId` of the third template.
						if (_singleSelection && ((AccessControlComponents) _component).isModified()) {
							// A non-numeric value throws here, and the outer catch skips just this
							// row.
							int value = Integer.parseInt(currentElem.stringValue());
							_mapAccess.addChild("accessControl", new IntegerElem(Integer.parseInt(keyElem.stringValue())));
							_mapAccess.addChild("securityTemplateId", (((AccessControlComponents) _component)
									.getInstanceId(value)));
							settings.add(_mapAccess);
						} else if (!_singleSelection) {
							// With several targets every non-empty row is sent, whether or not it
							// was edited, because there is no per-device instance list to index.
							_mapAccess.addChild("accessControl", new IntegerElem(Integer.parseInt(keyElem.stringValue())));
							// Two fixed names map to fixed ids, `Disabled` to 1 and `No Security`
							// to 0; for example row `27` set to `Disabled` sends {accessControl:
							// 27, securityTemplateId: 1}, and any other value is sent by template
							// name.
							if ("Disabled".equals(((AccessControlComponents) _component).getCurrentValue().stringValue())) {
								_mapAccess.addChild("securityTemplateId", new IntegerElem(1));
							} else if ("No Security".equals(((AccessControlComponents) _component).getCurrentValue()
									.stringValue())) {
								_mapAccess.addChild("securityTemplateId", new IntegerElem(0));
							} else {
								_mapAccess.addChild("securityTemplateName", ((AccessControlComponents) _component)
										.getCurrentValue());
							}
							settings.add(_mapAccess);
						}
					}
				}
			} catch (Exception e) {
				// Any failure is confined to the current row; the remaining rows are still
				// collected.
				e.printStackTrace();
			}
		}
		return settings;
	}

	/**
	 * Undoes the cursor-manager registration made in `initialize` before the superclass shuts
	 * down.
	 */
	public void shutDown() {
		CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(AccessControls.this);
		super.shutDown();
	}

	
	/**
	 * Builds, from the static table, the same shape of settings list that `buildPanel` expects,
	 * with one single-key map per id.
	 */
	private Element createMultiSelectElementForUI() {
		ListElem list = new ListElem();
		for (int i = 0; i < mfpSettingsList.getNumChildren(); i++) {
			try {
				// Assumes each list entry wraps the stored `HashMap` as an `ObjectElem`; if the
				// cast fails the exception is printed and that entry adds no row.
				HashMap hmap = (HashMap) ((ObjectElem) mfpSettingsList.getChild(i)).objectValue();
				Iterator it = hmap.keySet().iterator();
				while (it.hasNext()) {
					try {
						String key = it.next().toString();
						StringElem values = (StringElem) hmap.get(key);
						// Each row gets an empty current value, a maximum length of 128 and
						// validation off; for example key `27` becomes {`Copy_Function`: {id:
						// `27`, current: ``, ...}}.
						list.add(variableInfo(values.stringValue(), key, 128, "", BooleanElem.FALSE));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Wraps one setting as a map from its name to {variableInformation, current, id}, matching
	 * what `buildPanel` and `AccessControlComponents` read.
	 */
	private static MapElem variableInfo(String name, String key, int maxLen, String current,
			BooleanElem validationRequired) {
		MapElem variablesMap = new MapElem();
		MapElem variableMap = new MapElem();
		MapElem singleSetting = new MapElem();

		// The descriptor flags all hold the string `No`, so the setting is treated as an editable
		// string rather than a boolean or read-only value.
		variablesMap.addChild("variableFlags.isBoolean", new StringElem("No"));
		variablesMap.addChild("variableFlags.noInfoReturned", new StringElem("No"));
		variablesMap.addChild("variableFlags.readOnly", new StringElem("No"));

		variablesMap.addChild("commandType", new StringElem("String"));
		variablesMap.addChild("maxLength", new IntegerElem(maxLen));
		variablesMap.addChild("validationRequired", validationRequired);
		singleSetting.addChild("variableInformation", variablesMap);

		singleSetting.addChild("current", new StringElem(current));
		singleSetting.addChild("id", new StringElem(key));
		variableMap.addChild(name, singleSetting);
		return variableMap;
	}

	/**
	 * One settings row: it wraps a factory-made control and remembers the row id and the template
	 * list that maps a selected index to an instance id.
	 */
	class AccessControlComponents extends JPanel implements ActionListener {
		private static final long serialVersionUID = 3474288836885407159L;

		/**
		 * Its value is read back by `getSettingList` through `getCurrentValue`.
		 */
		private Control _control;

		String id;

		/**
		 * Stays null when the element has no such child, as in the multiple-target list;
		 * `getInstanceId` is reached only for edited rows with a single target.
		 */
		ListElem instanceIdList;

		/**
		 * Set once by the first control event and never cleared here; a rebuild creates new rows
		 * with the flag reset to false.
		 */
		boolean _modified = false;

		public AccessControlComponents(String name, Element element, ControlFactory factory, String _target) {
			super(new FlowLayout());
			id = element.getChild("id").stringValue();
			try {
				// A missing or mistyped child is ignored, leaving `instanceIdList` unset instead
				// of failing the row.
				instanceIdList = (ListElem) element.getChild("instanceIdList");
			} catch (Exception e) {
			}

			this.setBackground(Color.white);
			// The row registers itself as the control's listener, so every user change reaches
			// `actionPerformed`.
			_control = factory.createVariableManagerControl(name, _target, element, true);
			_control.addListener(this);
			add(_control);
		}

		/**
		 * Any edit enables both outer buttons and marks the inherited `_complete` flag and this
		 * row's `_modified` flag.
		 */
		public void actionPerformed(ActionEvent evt) {
			_resetButton.setEnabled(true);
			_applyButton.setEnabled(true);
			_complete = true;
			_modified = true;
		}

		Element getCurrentValue() {
			return _control.getCurrentValue();
		}

		String getId() {
			return id;
		}

		/**
		 * `index` is a position in the template list, not an id; an index beyond its size or a
		 * missing list throws, which `getSettingList` catches per row.
		 */
		IntegerElem getInstanceId(int index) {
			return ((IntegerElem) instanceIdList.getChild(index).getChild("instanceId"));
		}

		/**
		 * Same positional lookup as `getInstanceId`, but it returns the template's `name` entry.
		 */
		StringElem getTemplateName(int index) {
			return ((StringElem) instanceIdList.getChild(index).getChild("name"));
		}

		boolean isModified() {
			return _modified;
		}

	}

}
