/*
 * Builds a one-row Swing form for either the start or the end rule of a custom daylight-saving
 * period: a week-of-month selector, a weekday selector, a month selector and an HH:MM:SS time
 * field. The third constructor takes the text after the last dot of the function name
 * ("dstOffsetStartWeek" or "dstOffsetEndWeek") and calls createFields. createFields reshapes the
 * incoming settings so each ntp.* entry is a map with a "value" child. It then turns them, through
 * generateParametersForUI and the two descriptor builders, into per-field descriptors, and lays
 * out a label plus an AdvancedCredentialComponents for each. When a control fires, its wrapper
 * notifies the first registered CompositeSettingsListener, and retrieveCurrentData reads every
 * control back into a map keyed by full ntp.* id, so createFields must have run first.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.StringElem;
import core.TerminalElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * CustomTimeZoneDSTPanel is used to display Custom Time Zone DST forms.
 */
public class CustomTimeZoneDSTPanel extends MVPanel {

	private static final long serialVersionUID = -5747853925432233796L;

	private String _target;

	protected OutputConduit _conduit;

	private int _finalData;

	private String _key;

	/**
	 * Parameter strings: the second constructor appends one config value per key under
	 * "<key>.table", and the third appends the full function name.
	 */
	private List _params = new LinkedList();

	/**
	 * Gates both retrieveCurrentData, which returns null when this is false, and the listener
	 * notification in AdvancedCredentialComponents.actionPerformed; it starts true.
	 */
	boolean _allValidated = true;

	/**
	 * Registered CompositeSettingsListeners; only element 0 is ever notified, so at least one must
	 * be registered before any control fires.
	 */
	private Vector _compositeListeners = new Vector();

	/**
	 * Function name after its last dot; it is compared with "dstOffsetStartWeek" and
	 * "dstOffsetEndWeek" to choose between the ntp.*Start* and ntp.*End* keys.
	 */
	String _functionString;

	JRadioButton _radio1;

	JRadioButton _radio2;

	JComboBox _comboWeek;

	JComboBox _comboDay;

	JComboBox _comboMonth;

	JComboBox _comboTime;

	/**
	 * Descriptors from the latest createFields call: a list of single-entry maps, each keyed by a
	 * short field name such as dstOffsetStartWeek, in the order week, day, month, time.
	 */
	ListElem _settingsList;

	/**
	 * JPanel holding the DST setting controls.
	 */
	JPanel _createCertPanel;

	Element _stateValue;

	String _semanticRegex;

	String _syntacticRegex;

	boolean isMatchSemanticRegex;

	boolean isMatchSyntacticRegex;

	/**
	 * CustomTimeZoneDSTPanel - Constructor
	 * 
	 * @param conduit
	 *            the OutputConduit.
	 * @param settingsMap
	 *            the config file setting map.
	 */
	public CustomTimeZoneDSTPanel(OutputConduit conduit, Hashtable settingsMap) {
		// Takes the target and config key from the map entries "Target" and "Settings", and uses
		// the map's "ConfigResource" entry when present, falling back to _core otherwise; a
		// missing Target or Settings entry passes null through.
		this(conduit, (String) settingsMap.get("Target"), (String) settingsMap
				.get("Settings"),
				settingsMap.containsKey("ConfigResource") ? (ConfigResource) settingsMap
						.get("ConfigResource")
						: _core);

		// Non-opaque, so the parent's background shows through this panel.
		this.setOpaque(false);

	}

	/**
	 * CustomTimeZoneDSTPanel - Constructor
	 * 
	 * @param conduit
	 *            the OutputConduit.
	 * @param target
	 *            the Target.
	 * @param key
	 *            the key is used to obtain the configuration String.
	 * @param config
	 *            the ConfigResource the table parameters are read from.
	 */
	public CustomTimeZoneDSTPanel(OutputConduit conduit, String target,
			String key, ConfigResource config) {
		super(conduit, true, true);

		_target = target;

		_key = key;

		int paramCounter = 0;
		// Enumerates every sub-key under "<key>.table" and appends the value stored at
		// "<key>.table.<sub-key>" to _params in enumeration order; for key "Settings" and sub-key
		// "a" the lookup is "Settings.table.a".
		Enumeration paramKeys = config.getKeys(_key + ".table");
		while (paramKeys.hasMoreElements()) {
			String param = config.getValue(_key + ".table."
					+ (String) paramKeys.nextElement());
			_params.add(param);
			paramCounter++;
		}
	}

	/**
	 * CustomTimeZoneDSTPanel - Constructor
	 * 
	 * @param conduit
	 *            the OutputConduit.
	 * @param refreshed
	 *            the refreshed settings object
	 * @param function
	 *            the function name
	 */
	public CustomTimeZoneDSTPanel(OutputConduit conduit, Element refreshed,
			String function) {
		super(conduit);

		setLayout(new GridBagLayout());

		setBackground(Color.white);
		MapElem settings;

		try {

			// Keeps the text after the last dot, so "ntp.dstOffsetStartWeek" gives
			// "dstOffsetStartWeek"; a name without a dot is kept whole because lastIndexOf returns
			// -1 and the substring starts at 0. A null function throws here and is caught below.
			_functionString = function.substring(
					function.lastIndexOf(".") + 1, function.length());

			// An empty map rather than null, so createFields skips its built-in defaults: week,
			// day and month get no current value and the time field starts empty.
			settings = new MapElem();

			// Only the two DST function names build the form; for any other name no fields exist
			// and _createCertPanel stays null, so getSettingList must not be reached for such a
			// panel.
			if (_functionString.equals("dstOffsetStartWeek")) {
				createFields(settings);
			}

			if (_functionString.equals("dstOffsetEndWeek")) {
				createFields(settings);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try, so the full function name is recorded even when building the form
		// threw.
		_params.add(function);
	}

	/**
	 * addCompositeSettingsListener - Adds a CompositeSettingsListener
	 * 
	 * @param listener
	 *            the CompositeSettingsListener
	 */
	public void addCompositeSettingsListener(CompositeSettingsListener listener) {
		_compositeListeners.addElement(listener);
	}

	/**
	 * removeCompositeSettingsListener - Removes a CompositeSettingsListener
	 * 
	 * @param listener
	 *            the CompositeSettingsListener
	 */
	public void removeCompositeSettingsListener(
			CompositeSettingsListener listener) {
		// Vector.removeElement drops only the first matching entry; removing the first listener
		// makes the next one the one notified.
		_compositeListeners.removeElement(listener);
	}

	/**
	 * retrieveCurrentData
	 * 
	 * @return the current settings, or null if not validated
	 */
	public Element retrieveCurrentData() {
		// Returns the live control values from getSettingList when _allValidated holds, and null
		// otherwise, so callers must handle null.
		if (_allValidated) {
			return getSettingList();
		} else {
			return null;
		}
	}

	/**
	 * createFields
	 * 
	 * @param input
	 *            the current DST settings
	 */
	public void createFields(Element input) {

		// Clears the previous form so repeat calls, such as from clearCustomTimeZone, replace the
		// grid instead of adding a second one.
		removeAll();

		setBackground(Color.white);

		// Null or an IntegerElem is replaced by a full default map: Sunday (0), March (3),
		// 00:00:00 and Second (2), under the Start or End names picked by _functionString. For any
		// other function name the input stays as passed.
		if ((input == null) || (input instanceof IntegerElem)) {

			MapElem dayElem = new MapElem();
			dayElem.addChild("commandType", new StringElem("Setting"));
			dayElem.addChild("text", new StringElem("Sunday"));
			dayElem.addChild("value", new NumberElem(0));

			MapElem monthElem = new MapElem();
			monthElem.addChild("commandType", new StringElem("Setting"));
			monthElem.addChild("text", new StringElem("March"));
			monthElem.addChild("value", new NumberElem(3));

			MapElem timeElem = new MapElem();
			timeElem.addChild("commandType", new StringElem("String"));
			timeElem.addChild("value", new StringElem("00:00:00"));

			MapElem weekElem = new MapElem();
			weekElem.addChild("commandType", new StringElem("Setting"));
			weekElem.addChild("text", new StringElem("Second"));
			weekElem.addChild("value", new NumberElem(2));

			if ("dstOffsetStartWeek".equals(_functionString)) {
				input = new MapElem();
				input.addChild("ntp.dstOffsetStartDay", dayElem);
				input.addChild("ntp.dstOffsetStartMonth", monthElem);
				input.addChild("ntp.dstOffsetStartTime", timeElem);
				input.addChild("ntp.dstOffsetStartWeek", weekElem);
			}

			if ("dstOffsetEndWeek".equals(_functionString)) {
				input = new MapElem();
				input.addChild("ntp.dstOffsetEndDay", dayElem);
				input.addChild("ntp.dstOffsetEndMonth", monthElem);
				input.addChild("ntp.dstOffsetEndTime", timeElem);
				input.addChild("ntp.dstOffsetEndWeek", weekElem);
			}

		}

		try {

			if (!(input == null)) {

				// Only maps are reshaped; any other input goes straight to
				// generateParametersForUI.
				if (input instanceof MapElem) {

					if ("dstOffsetStartWeek".equals(_functionString)) {

						// empty time value: use defaults, otherwise wrap terminal DST values into MapElems
						if (input.hasChild("ntp.dstOffsetStartTime")
								&& (input.getChild("ntp.dstOffsetStartTime") instanceof TerminalElem)
								&& input.getChild("ntp.dstOffsetStartTime")
										.stringValue().equals("")) {

							// The default entries here carry only "value", unlike the null-input
							// defaults above, which also carry text and commandType. All four
							// start keys are written, whatever they held before.
							MapElem timeElem = new MapElem();
							MapElem dayElem = new MapElem();
							MapElem monthElem = new MapElem();
							MapElem weekElem = new MapElem();

							dayElem.addChild("value", new NumberElem(0));
							monthElem.addChild("value", new NumberElem(3));
							weekElem.addChild("value", new NumberElem(2));
							timeElem.addChild("value", new StringElem(
									"00:00:00"));

							input.addChild("ntp.dstOffsetStartTime",
									timeElem);
							input.addChild("ntp.dstOffsetStartDay", dayElem);
							input.addChild("ntp.dstOffsetStartMonth",
									monthElem);
							input
									.addChild("ntp.dstOffsetStartWeek",
											weekElem);

						} else {

							// Each terminal value, such as IntegerElem 3 under
							// ntp.dstOffsetStartMonth, is removed and re-added inside a map as
							// {value: 3}. Entries that are already maps, or are absent, are left
							// alone, so the four checks are independent.
							if (input.hasChild("ntp.dstOffsetStartDay")
									&& (input.getChild("ntp.dstOffsetStartDay")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetStartDay");
								MapElem dayElem = new MapElem();
								dayElem.addChild("value", value);

								input.addChild("ntp.dstOffsetStartDay", dayElem);

							}

							if (input.hasChild("ntp.dstOffsetStartMonth")
									&& (input.getChild("ntp.dstOffsetStartMonth")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetStartMonth");
								MapElem monthElem = new MapElem();
								monthElem.addChild("value", value);

								input.addChild("ntp.dstOffsetStartMonth",
										monthElem);

							}

							if (input.hasChild("ntp.dstOffsetStartTime")
									&& (input.getChild("ntp.dstOffsetStartTime")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetStartTime");
								MapElem timeElem = new MapElem();
								timeElem.addChild("value", value);

								input.addChild("ntp.dstOffsetStartTime",
										timeElem);

							}

							if (input.hasChild("ntp.dstOffsetStartWeek")
									&& (input.getChild("ntp.dstOffsetStartWeek")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetStartWeek");
								MapElem weekElem = new MapElem();
								weekElem.addChild("value", value);

								input.addChild("ntp.dstOffsetStartWeek",
										weekElem);

							}

						}

					} else if ("dstOffsetEndWeek".equals(_functionString)) {

						// empty time value: use defaults, otherwise wrap terminal DST values into MapElems
						if (input.hasChild("ntp.dstOffsetEndTime")
								&& (input.getChild("ntp.dstOffsetEndTime") instanceof TerminalElem)
								&& input.getChild("ntp.dstOffsetEndTime")
										.stringValue().equals("")) {

							// Same defaults as the start branch, written under the End keys.
							MapElem timeElem = new MapElem();
							MapElem dayElem = new MapElem();
							MapElem monthElem = new MapElem();
							MapElem weekElem = new MapElem();

							dayElem.addChild("value", new NumberElem(0));
							monthElem.addChild("value", new NumberElem(3));
							weekElem.addChild("value", new NumberElem(2));
							timeElem.addChild("value", new StringElem(
									"00:00:00"));

							input.addChild("ntp.dstOffsetEndTime",
									timeElem);
							input.addChild("ntp.dstOffsetEndDay", dayElem);
							input.addChild("ntp.dstOffsetEndMonth",
									monthElem);
							input
									.addChild("ntp.dstOffsetEndWeek",
											weekElem);
						} else {

							// Mirrors the start branch, so the later
							// getChild(...).getChild("value") reads work whether the End values
							// arrived as terminals or as maps.
							if (input.hasChild("ntp.dstOffsetEndDay")
									&& (input.getChild("ntp.dstOffsetEndDay")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetEndDay");
								MapElem dayElem = new MapElem();
								dayElem.addChild("value", value);

								input.addChild("ntp.dstOffsetEndDay", dayElem);

							}

							if (input.hasChild("ntp.dstOffsetEndMonth")
									&& (input.getChild("ntp.dstOffsetEndMonth")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetEndMonth");
								MapElem monthElem = new MapElem();
								monthElem.addChild("value", value);

								input.addChild("ntp.dstOffsetEndMonth",
										monthElem);

							}

							if (input.hasChild("ntp.dstOffsetEndTime")
									&& (input.getChild("ntp.dstOffsetEndTime")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetEndTime");
								MapElem timeElem = new MapElem();
								timeElem.addChild("value", value);

								input.addChild("ntp.dstOffsetEndTime", timeElem);

							}

							if (input.hasChild("ntp.dstOffsetEndWeek")
									&& (input.getChild("ntp.dstOffsetEndWeek")) instanceof TerminalElem) {

								Element value = input
										.removeChild("ntp.dstOffsetEndWeek");
								MapElem weekElem = new MapElem();
								weekElem.addChild("value", value);

								input.addChild("ntp.dstOffsetEndWeek",
										weekElem);

							}

						}

					}

				}
			}

		} catch (Exception ae) {
			// A failure mid-reshaping is only printed; the form is still built from whatever input
			// holds at that point.
			ae.printStackTrace();
		}

		// Turns the reshaped input into one descriptor per field; missing entries fall back as
		// described in generateParametersForUI.
		_settingsList = generateParametersForUI(input);

		// One factory is shared by all four controls.
		ControlFactory controlFactory = new ControlFactory();
		_createCertPanel = new JPanel();

		_createCertPanel.setLayout(new GridBagLayout());
		// Negative top and left insets pull the grid up and to the left inside the panel.
		_createCertPanel.setBorder(BorderFactory
				.createEmptyBorder(-5, -15, 0, 0));
		_createCertPanel.setBackground(Color.white);

		// gridy stays 0, so every label and control lands on one row.
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.weighty = 1;
		g.gridy = 0;

		// Each descriptor map holds one child keyed by the short field name. The label goes in the
		// current column and the control one column to its right, and gridx then advances again,
		// so field n uses columns 2n and 2n+1: week 0-1, day 2-3, month 4-5, time 6-7.
		for (int i = 0; i < _settingsList.getNumChildren(); i++) {
			Enumeration e = ((MapElem) _settingsList.getChild(i)).getChildren();
			while (e.hasMoreElements()) {
				String labelComp1 = ((Element) e.nextElement()).getName();

				MVPLabel labelAfterFilter = new MVPLabel();

				// Day fields get a blank label, so the weekday selector follows the week selector
				// directly, reading for example "Second" "Sunday".
				if (labelComp1.equals("dstOffsetEndDay")
						|| labelComp1.equals("dstOffsetStartDay")) {
					labelAfterFilter.setText("");
				} else {
					labelAfterFilter.setText(labelComp1);
				}

				g.anchor = GridBagConstraints.LINE_START;
				g.insets = new Insets(2, 2, 2, 2);

				_createCertPanel.add(labelAfterFilter, g);
				// The wrapper receives this field's descriptor, from which it takes its id,
				// starting value and validation flag before handing it to the factory; the empty
				// string is the tool tip text.
				AdvancedCredentialComponents customloginWithEncryption = new AdvancedCredentialComponents(
						labelComp1, _settingsList.getChild(i).getChild(
								labelComp1), controlFactory, "");

				g.gridx++;
				// weightx is not reset afterwards, so every cell after the first label, labels
				// included, shares extra width.
				g.weightx = 1.0;
				g.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(customloginWithEncryption, g);
			}
			g.weightx = 1.0;
			g.gridx++;
		}

		// revalidate lays out the new grid and repaint redraws the area cleared by removeAll.
		add(_createCertPanel);
		repaint();
		revalidate();

	}

	/**
	 * Reads back one entry per AdvancedCredentialComponents, keyed by its full ntp.* id, and skips
	 * the labels. A control that throws is recorded as an empty StringElem, and a null value is
	 * left out. Needs createFields to have run, since _createCertPanel is only assigned there.
	 */
	private Element getSettingList() {

		MapElem list = new MapElem();

		Component comparr[] = _createCertPanel.getComponents();

		for (int i1 = 0; i1 < comparr.length; i1++) {

			Component comp = comparr[i1];

			AdvancedCredentialComponents customloginWithEncryption1 = null;
			try {
				if (comp instanceof AdvancedCredentialComponents) {
					customloginWithEncryption1 = (AdvancedCredentialComponents) comp;
					Element aa = null;
					try {
						aa = customloginWithEncryption1.getCurrentValue();
					} catch (Exception e1) {
						aa = new StringElem("");
					}

					String id = customloginWithEncryption1.getId();

					if (aa != null) {

						if (aa instanceof NumberElem) {
							list.addChild(id, aa);
						} else {
							list.addChild(id, aa);
						}

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return list;

	}

	/**
	 * clearCustomTimeZone - Rebuilds the fields from empty settings.
	 */
	public void clearCustomTimeZone() {

		// An empty map, not null, bypasses the defaults in createFields, so week, day and month
		// come back with no current value and the time field reads empty.
		MapElem settings1 = new MapElem();

		createFields(settings1);

	}

	/**
	 * generateParametersForUI
	 * 
	 * @param element
	 * @return the ListElem
	 */
	private ListElem generateParametersForUI(Element element) {

		// Produces four descriptors in the fixed order week, day, month, time for the chosen
		// function. Each reads the "value" child of the reshaped entry, e.g. month {value: 10}
		// becomes variableInfo(..., 10). A missing selector entry yields the sentinel 20 and a
		// missing time yields "". An entry lacking "value" throws; the exception is printed and
		// the list keeps only what was added so far.
		ListElem variableList = new ListElem();

		try {
			if (_functionString.equals("dstOffsetStartWeek")) {

				if (element.hasChild("ntp.dstOffsetStartWeek")) {

					variableList.add(variableInfo("dstOffsetStartWeek",
							"ntp.dstOffsetStartWeek", element.getChild(
									"ntp.dstOffsetStartWeek").getChild("value")
									.intValue()));

				} else {
					variableList.add(variableInfo("dstOffsetStartWeek",
							"ntp.dstOffsetStartWeek", 20));
				}

				if (element.hasChild("ntp.dstOffsetStartDay")) {
					variableList
							.add(variableInfo("dstOffsetStartDay",
									"ntp.dstOffsetStartDay", element.getChild(
											"ntp.dstOffsetStartDay").getChild(
											"value").intValue()));
				} else {
					variableList.add(variableInfo("dstOffsetStartDay",
							"ntp.dstOffsetStartDay", 20));
				}

				if (element.hasChild("ntp.dstOffsetStartMonth")) {
					variableList
							.add(variableInfo("dstOffsetStartMonth",
									"ntp.dstOffsetStartMonth", element.getChild(
											"ntp.dstOffsetStartMonth").getChild(
											"value").intValue()));
				} else {
					variableList.add(variableInfo("dstOffsetStartMonth",
							"ntp.dstOffsetStartMonth", 20));
				}

				if (element.hasChild("ntp.dstOffsetStartTime")) {
					variableList.add(variableInfoWithCurrentTime(
							"dstOffsetStartTime", "ntp.dstOffsetStartTime",
							element.getChild("ntp.dstOffsetStartTime")
									.getChild("value").stringValue()));
				} else {
					variableList.add(variableInfoWithCurrentTime(
							"dstOffsetStartTime", "ntp.dstOffsetStartTime", ""));
				}

			}

			// A separate if, not else: a function name matching neither returns an empty list, and
			// the form then has no fields.
			if (_functionString.equals("dstOffsetEndWeek")) {

				if (element.hasChild("ntp.dstOffsetEndWeek")) {
					variableList.add(variableInfo("dstOffsetEndWeek",
							"ntp.dstOffsetEndWeek", element.getChild(
									"ntp.dstOffsetEndWeek").getChild("value")
									.intValue()));
				} else {
					variableList.add(variableInfo("dstOffsetEndWeek",
							"ntp.dstOffsetEndWeek", 20));
				}

				if (element.hasChild("ntp.dstOffsetEndDay")) {
					variableList.add(variableInfo("dstOffsetEndDay",
							"ntp.dstOffsetEndDay", element.getChild(
									"ntp.dstOffsetEndDay").getChild("value")
									.intValue()));
				} else {
					variableList.add(variableInfo("dstOffsetEndDay",
							"ntp.dstOffsetEndDay", 20));
				}

				if (element.hasChild("ntp.dstOffsetEndMonth")) {
					variableList
							.add(variableInfo("dstOffsetEndMonth",
									"ntp.dstOffsetEndMonth", element.getChild(
											"ntp.dstOffsetEndMonth").getChild(
											"value").intValue()));
				} else {
					variableList.add(variableInfo("dstOffsetEndMonth",
							"ntp.dstOffsetEndMonth", 20));
				}

				if (element.hasChild("ntp.dstOffsetEndTime")) {
					variableList.add(variableInfoWithCurrentTime(
							"dstOffsetEndTime", "ntp.dstOffsetEndTime", element
									.getChild("ntp.dstOffsetEndTime").getChild(
											"value").stringValue()));
				} else {
					variableList.add(variableInfoWithCurrentTime(
							"dstOffsetEndTime", "ntp.dstOffsetEndTime", ""));
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return variableList;
	}

	/**
	 * variableInfoWithCurrentTime
	 * 
	 * @param key
	 * @param id
	 * @param current
	 * @return the MapElem
	 */
	private MapElem variableInfoWithCurrentTime(String key, String id,
			String current) {
		// Builds the text-field descriptor for a start or end time; only those two ids fill it,
		// and any other id gets an entry holding an empty map.
		MapElem singleElement = new MapElem();

		MapElem adap = new MapElem();

		MapElem variableinfo = new MapElem();

		StringElem currentstringElem = new StringElem(current);

		if ("ntp.dstOffsetStartTime".equals(id)
				|| "ntp.dstOffsetEndTime".equals(id)) {

			variableinfo.addChild("commandType", new StringElem("String"));
			// Eight characters is exactly the length of HH:MM:SS.
			variableinfo.addChild("maxLength", new IntegerElem(8));

			variableinfo.addChild("familyDependent", BooleanElem.FALSE);
			variableinfo.addChild("size", new StringElem("Byte"));

			variableinfo.addChild("variableFlags.isBoolean", new StringElem(
					"No"));

			variableinfo.addChild("variableFlags.noInfoReturned",
					new StringElem("No"));
			variableinfo.addChild("variableFlags.readOnly",
					new StringElem("No"));
			variableinfo.addChild("variableFlags.remoteOfflineRequired",
					new StringElem("Yes"));

			variableinfo.addChild("variableFlags.writeWillResetPrinter",
					new StringElem("No"));
			// Unlike the selectors, time fields request validation and reject an empty entry;
			// AdvancedCredentialComponents reads validationRequired from here.
			variableinfo.addChild("validationRequired", BooleanElem.TRUE);
			variableinfo.addChild("isEmptyFieldPermissible", BooleanElem.FALSE);

			adap.addChild("variableInformation", variableinfo);

			adap.addChild("current", currentstringElem);
			adap.addChild("id", new StringElem(id));

			// The syntactic pattern admits only digits and colons, and the semantic pattern needs
			// a full 24-hour time: "02:00:00" and "23:59:59" match, while "24:00:00" and "2:00:00"
			// do not.
			adap.addChild("syntacticRegex", new StringElem("[\\d:]*"));

			adap.addChild("semanticRegex", new StringElem(
					"^([01]\\d|2[0-3]):([0-5]\\d):([0-5]\\d)$"));

		}

		// Keyed by the short name, so createFields can use that name both as label text and as the
		// key for fetching the descriptor.
		singleElement.addChild(key, adap);

		return singleElement;
	}

	/**
	 * variableInfo
	 * 
	 * @param key
	 * @param id
	 * @param currentint
	 *            the current value, 20 when not set
	 * @return the MapElem
	 */
	private MapElem variableInfo(String key, String id, int currentint) {
		// Builds a selector descriptor: commandType and flags, an optional current position, the
		// id, and the option list for week, month or day.
		MapElem singleElement = new MapElem();

		MapElem adap = new MapElem();

		IntegerElem currentintElem = null;

		MapElem variableinfo = null;

		try {
			variableinfo = new MapElem();

			int currentIntValue = currentint;

			currentintElem = new IntegerElem(currentIntValue);

			// Months are held as 1-12 but the option list below is numbered from 0, so the current
			// value is shifted down by one: March (3) becomes position 2, whose text is "March". A
			// value of 0 stays 0 because the guard keeps the position non-negative.
			if ("ntp.dstOffsetStartMonth".equals(id)
					|| "ntp.dstOffsetEndMonth".equals(id)) {
				variableinfo.addChild("commandType", new StringElem("Setting"));
				variableinfo.addChild("variableFlags.isMonthFlag",
						new StringElem("Yes"));

				if (currentIntValue - 1 >= 0) {
					currentintElem = new IntegerElem(currentIntValue - 1);
				}

			} else if ("ntp.dstOffsetStartWeek".equals(id)
					|| "ntp.dstOffsetEndWeek".equals(id)) {
				// Week values 1-5 get the same shift, so Second (2) becomes position 1.
				variableinfo.addChild("commandType", new StringElem("Setting"));
				if (currentIntValue - 1 >= 0) {
					currentintElem = new IntegerElem(currentIntValue - 1);
				}

			}

			else {
				// Days already start at 0, with Sunday (0) at position 0, so the value is used
				// unshifted.
				variableinfo.addChild("commandType", new StringElem("Setting"));
				variableinfo.addChild("variableFlags.isDayFlag", new StringElem(
						"Yes"));
			}

			variableinfo.addChild("familyDependent", BooleanElem.FALSE);
			variableinfo.addChild("size", new StringElem("Byte"));

			variableinfo.addChild("variableFlags.isBoolean", new StringElem(
					"No"));

			variableinfo.addChild("variableFlags.noInfoReturned",
					new StringElem("No"));
			variableinfo.addChild("variableFlags.readOnly",
					new StringElem("No"));
			variableinfo.addChild("variableFlags.remoteOfflineRequired",
					new StringElem("Yes"));

			variableinfo.addChild("variableFlags.writeWillResetPrinter",
					new StringElem("No"));
			// Selectors do not request validation, unlike the time field.
			variableinfo.addChild("validationRequired", BooleanElem.FALSE);

			adap.addChild("variableInformation", variableinfo);

			// 20 is the "not set" value from generateParametersForUI. Testing the unshifted
			// argument keeps a shifted 19 from slipping through, and the descriptor then has no
			// "current", so the wrapper's starting value stays null.
			if (currentint == 20) {

			} else {
				adap.addChild("current", currentintElem);
			}

			adap.addChild("id", new StringElem(id));

			if (id.equals("ntp.dstOffsetStartWeek")
					|| id.equals("ntp.dstOffsetEndWeek")) {
				// Options are added as positional pairs "0.text"/"0.value", "1.text"/"1.value" and
				// so on, and the shifted current value points at one of these positions; week runs
				// from First (1) to Last (5).
				int index = 0;
				adap.add(index + ".text", new StringElem("First"));
				adap.add(index + ".value", new NumberElem(1));
				index++;
				adap.add(index + ".text", new StringElem("Second"));
				adap.add(index + ".value", new NumberElem(2));
				index++;
				adap.add(index + ".text", new StringElem("Third"));
				adap.add(index + ".value", new NumberElem(3));
				index++;
				adap.add(index + ".text", new StringElem("Fourth"));
				adap.add(index + ".value", new NumberElem(4));
				index++;
				adap.add(index + ".text", new StringElem("Last"));
				adap.add(index + ".value", new NumberElem(5));
			}

			if (id.equals("ntp.dstOffsetStartMonth")
					|| id.equals("ntp.dstOffsetEndMonth")) {
				// Twelve month pairs, from January (1) at position 0 to December (12) at position
				// 11.
				int index = 0;
				adap.add(index + ".text", new StringElem("January"));
				adap.add(index + ".value", new NumberElem(1));
				index++;
				adap.add(index + ".text", new StringElem("February"));
				adap.add(index + ".value", new NumberElem(2));
				index++;
				adap.add(index + ".text", new StringElem("March"));
				adap.add(index + ".value", new NumberElem(3));
				index++;
				adap.add(index + ".text", new StringElem("April"));
				adap.add(index + ".value", new NumberElem(4));
				index++;
				adap.add(index + ".text", new StringElem("May"));
				adap.add(index + ".value", new NumberElem(5));
				index++;
				adap.add(index + ".text", new StringElem("June"));
				adap.add(index + ".value", new NumberElem(6));
				index++;
				adap.add(index + ".text", new StringElem("July"));
				adap.add(index + ".value", new NumberElem(7));
				index++;
				adap.add(index + ".text", new StringElem("August"));
				adap.add(index + ".value", new NumberElem(8));
				index++;
				adap.add(index + ".text", new StringElem("September"));
				adap.add(index + ".value", new NumberElem(9));
				index++;
				adap.add(index + ".text", new StringElem("October"));
				adap.add(index + ".value", new NumberElem(10));
				index++;
				adap.add(index + ".text", new StringElem("November"));
				adap.add(index + ".value", new NumberElem(11));
				index++;
				adap.add(index + ".text", new StringElem("December"));
				adap.add(index + ".value", new NumberElem(12));
			}

			if (id.equals("ntp.dstOffsetStartDay")
					|| id.equals("ntp.dstOffsetEndDay")) {
				// Seven day pairs whose values equal their positions, from Sunday (0) to Saturday
				// (6).
				int dayIndex = 0;
				adap.add(dayIndex + ".text", new StringElem("Sunday"));
				adap.add(dayIndex + ".value", new NumberElem(0));
				dayIndex++;
				adap.add(dayIndex + ".text", new StringElem("Monday"));
				adap.add(dayIndex + ".value", new NumberElem(1));
				dayIndex++;
				adap.add(dayIndex + ".text", new StringElem("Tuesday"));
				adap.add(dayIndex + ".value", new NumberElem(2));
				dayIndex++;
				adap.add(dayIndex + ".text", new StringElem("Wednesday"));
				adap.add(dayIndex + ".value", new NumberElem(3));
				dayIndex++;
				adap.add(dayIndex + ".text", new StringElem("Thursday"));
				adap.add(dayIndex + ".value", new NumberElem(4));
				dayIndex++;
				adap.add(dayIndex + ".text", new StringElem("Friday"));
				adap.add(dayIndex + ".value", new NumberElem(5));
				dayIndex++;
				adap.add(dayIndex + ".text", new StringElem("Saturday"));
				adap.add(dayIndex + ".value", new NumberElem(6));
			}

		} catch (Exception e) {
			// An exception is printed and the partly filled descriptor is still returned.
			e.printStackTrace();
		}

		singleElement.addChild(key, adap);

		return singleElement;

	}

	/**
	 * One input cell: it wraps the factory-made control for a single descriptor, remembers that
	 * descriptor's full ntp.* id and starting value, and relays control events to the panel's
	 * first listener.
	 */
	class AdvancedCredentialComponents extends JPanel implements ActionListener {

		private static final long serialVersionUID = -4644771605327287983L;

		/**
		 * Value cached from the control in actionPerformed; getCurrentValue reads the control
		 * directly instead.
		 */
		Element _currentValue;

		Control _control;

		protected IndicatorLight _light1;

		/**
		 * Full ntp.* key, used by getSettingList as the key in its result map.
		 */
		String id;

		/**
		 * Starting value from the descriptor's "current" child; null when the descriptor had none.
		 */
		Element _defaultvalue;

		boolean validationRequired = false;

		boolean falg1 = false;

		/**
		 * AdvancedCredentialComponents - Constructor
		 * 
		 * @param key
		 *            label name.
		 * @param nameElement
		 *            the names element.
		 * @param controlFactory
		 *            the ControlFactory.
		 * @param toolTipText
		 *            the text passed to the control factory.
		 */
		public AdvancedCredentialComponents(String key, Element nameElement,
				ControlFactory controlFactory, String toolTipText) {

			super(new FlowLayout());

			setBackground(Color.white);

			// The descriptor must carry "id" and "variableInformation" with "validationRequired";
			// variableInfo and variableInfoWithCurrentTime both add them for the four DST ids.
			id = nameElement.getChild("id").stringValue();

			if (nameElement.hasChild("current")) {

				// time fields hold a string value, the others an integer
				if (!key.equals("dstOffsetEndTime")
						&& !key.equals("dstOffsetStartTime")) {
					// The casts match what the builders store, IntegerElem for selectors and
					// StringElem for time fields; any other type throws ClassCastException.
					_defaultvalue = (IntegerElem) nameElement.getChild("current");

				} else {
					_defaultvalue = (StringElem) nameElement.getChild("current");

				}
			}

			validationRequired = nameElement.getChild("variableInformation")
					.getChild("validationRequired").booleanValue();

			_control = controlFactory.createVariableManagerControl(key,
					toolTipText, nameElement, false);

			// Registering this wrapper sends every control event to actionPerformed.
			_control.addListener(this);

			add(_control);

		}

		/**
		 * actionPerformed - Stores the control value and notifies the first
		 * composite settings listener.
		 * 
		 * @param e
		 *            the event.
		 */
		public void actionPerformed(ActionEvent e) {

			_currentValue = _control.getCurrentValue();

			Component comparr[] = _createCertPanel.getComponents();

			for (int i1 = 0; i1 < comparr.length; i1++) {

				Component comp = comparr[i1];
				AdvancedCredentialComponents customloginWithEncryption1 = null;

				try {
					if (comp instanceof AdvancedCredentialComponents) {
						customloginWithEncryption1 = (AdvancedCredentialComponents) comp;
						boolean a1 = customloginWithEncryption1
								.isValidationRequired();

						try {
							Element aa = customloginWithEncryption1.getCurrentValue();

						} catch (Exception e1) {
							Element aa = null;
						}

					}
				}

				catch (Exception e1) {
					e1.printStackTrace();
				}

			}

			// Only the first registered listener hears the change; with none registered,
			// elementAt(0) throws ArrayIndexOutOfBoundsException.
			if (_allValidated) {
				CompositeSettingsListener compositelistener = (CompositeSettingsListener) _compositeListeners
						.elementAt(0);
				compositelistener.settingsChanged();
			}

		}

		Element getDefaultValue() {
			return _defaultvalue;
		}

		/**
		 * Reads the control on each call rather than returning the cached _currentValue.
		 */
		Element getCurrentValue() {
			return _control.getCurrentValue();
		}

		void setCurrentValue() {
			// Puts the descriptor's starting value back into the control; that value may be null
			// for an unset selector.
			_control.setCurrentValue(getDefaultValue());
		}

		boolean isValidationRequired() {
			return validationRequired;
		}

		String getId() {
			return id;
		}

	}

}
