/*
 * Builds a white grid-bag settings row for time-zone settings, including the daylight-saving start
 * and end day, month and time. createVariableManagerControls asks the settingManager for each
 * target's setting info, fills in fixed day, month and time option lists when the DST offset
 * entries are absent, and turns each result, or each field of a Composite result, into a control
 * kept in the caller's map and in _controls. onInitialize later places the created components on
 * the Swing event thread, putting Day, Month and Time entries on the same row as the entry before
 * them. The size overrides collapse the row to nothing when every child is marked Discardable.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Declares no fields of its own; it reads and writes SettingsPanel state such as _target, _params,
 * _conduit, _factory, _controls and the composite bookkeeping fields.
 */
public class SettingsRowPanelForCustomTimeZone extends com.dranotia.clientui.device.settings.SettingsPanel {

	public SettingsRowPanelForCustomTimeZone(OutputConduit conduit, Hashtable arguments) {
		// "Target" and "Settings" become the target and parameter strings, and the
		// "ConfigResource" entry is used only when that key is present, otherwise the shared _core
		// resource.
		this(conduit, (String)arguments.get("Target"), (String)arguments.get("Settings"), arguments.containsKey("ConfigResource") ? (ConfigResource)arguments.get("ConfigResource") : _core);
	}

	protected SettingsRowPanelForCustomTimeZone(OutputConduit conduit, String target, String params, ConfigResource config) {
		super(conduit, target, params, config, false, false);

		// GridBagLayout is required because onInitialize places every label and control with
		// GridBagConstraints.
		setLayout(new GridBagLayout());
		// Called while the panel has no children yet, so only the panel itself turns white here.
		setBackground(Color.white);
	}
	
	/**
	 * Overridden in order to return a zero size if all of the child components are discardable.
	 */
	public Dimension getMaximumSize() {
		// Each child is cast to JComponent to read its "Discardable" client property; the first
		// child without that property set to TRUE makes the normal size apply. With no children
		// the loop never runs and the size is zero.
		for(int i = 0; i < getComponentCount(); i++) {
			JComponent component = (JComponent)getComponent(i);
			Boolean discardable = (Boolean)component.getClientProperty("Discardable");
			if(discardable == null || !discardable.booleanValue())
				return super.getMaximumSize();
		}
		// Reached only when all children are discardable, so the row takes no space in its parent.
		return new Dimension();
	}

	/**
	 * Overridden in order to return a zero size if all of the child components are discardable.
	 */
	public Dimension getMinimumSize() {
		// Same test as getMaximumSize; onInitialize treats a zero minimum height on a control as
		// the cue to drop that control's label.
		for(int i = 0; i < getComponentCount(); i++) {
			JComponent component = (JComponent)getComponent(i);
			Boolean discardable = (Boolean)component.getClientProperty("Discardable");
			if(discardable == null || !discardable.booleanValue())
				return super.getMinimumSize();
		}
		return new Dimension();
	}

	/**
	 * Overridden in order to return a zero size if all of the child components are discardable.
	 */
	public Dimension getPreferredSize() {
		// Same test again, so layout managers asking for any of the three sizes get the same zero
		// answer.
		for(int i = 0; i < getComponentCount(); i++) {
			JComponent component = (JComponent)getComponent(i);
			Boolean discardable = (Boolean)component.getClientProperty("Discardable");
			if(discardable == null || !discardable.booleanValue())
				return super.getPreferredSize();
		}
		return new Dimension();
	}

	
	
	/**
	 * deviceIds is one target ID or several joined by ';', params holds full setting names such as
	 * "ntp.dstOffsetStartDay", and controls receives each created control keyed by setting name
	 * plus device ID. Parameters missing from _variableManagerParameters are ignored, and if none
	 * remain no request is made.
	 */
	void createVariableManagerControls(String deviceIds, java.util.List params, java.util.HashMap controls) {
		// paramMap maps each target key to the ListElem of short setting names to request for it;
		// controlNameMap maps target key plus short name to "target\nfullName" so both parts can
		// be recovered later.
		HashMap paramMap = new HashMap(params.size(), (float)2.0);
		HashMap controlNameMap = new HashMap(params.size());

		if(deviceIds.indexOf(';') == -1) { // There is only 1 target to make settings for
			for(Iterator i = params.iterator(); i.hasNext();) {
				String param = (String)i.next();
				// Make sure that this parameter is valid for settings from the Variable Manager
				if(_variableManagerParameters.contains(param)) {
					// Strip the category and period ("base.") from the setting name
					String name = param.substring(param.indexOf('.') + 1);
					// Break up the target ID into all of the devices that make it up
					StringTokenizer targets = new StringTokenizer(getTarget(deviceIds, param), ";");
					// Add the settings for each of the targets
					while(targets.hasMoreTokens()) {
						// Each ';'-separated device from getTarget gets its own request list, so
						// in this branch a group is queried one device at a time.
						String target = targets.nextToken();
						if(!paramMap.containsKey(target))
							paramMap.put(target, new ListElem());
						((ListElem)paramMap.get(target)).add(name);
						// The key joins target and short name with no separator, e.g. "dev1" and
						// "dstOffsetStartDay" give "dev1dstOffsetStartDay", mapped to
						// "dev1\nntp.dstOffsetStartDay". A name without '.' is kept whole, since
						// indexOf gives -1 and the substring starts at 0.
						controlNameMap.put(target + name, target + '\n' + param);
					}
				}
			}
		}
		else {
			// With several ';'-separated IDs, getTarget's result is kept whole as one key, so a
			// group stays a single request.
			for(Iterator i = params.iterator(); i.hasNext();) {
				String param = (String)i.next();
				// Make sure that this parameter is valid for settings from the Variable Manager
				if(_variableManagerParameters.contains(param)) {
					// Get the device ID for this setting
					String deviceId = getTarget(deviceIds, param);
					if(!paramMap.containsKey(deviceId))
						paramMap.put(deviceId, new ListElem());
					// Add the parameter name to the list of settings to get for this device
					// Strip the category and period ("base.") from the setting name
					String name = param.substring(param.indexOf('.') + 1);
					((ListElem)paramMap.get(deviceId)).add(name);
					controlNameMap.put(deviceId + name, deviceId + '\n' + param);
				}
			}
		}
		
		// Skip the whole section if no Variable Manager settings were found
		if(paramMap.size() > 0) {
			// variableMap collects, per "device\nfullName" identifier, the setting info element
			// returned for it.
			HashMap variableMap = new HashMap(params.size());

			// Build the input structure that contains the devices to get settings from
			MapElem deviceIdList = new MapElem();
			deviceIdList.addChild("typeName", new StringElem("deviceIdList"));

			// Get all the settings
			for(Iterator i = paramMap.keySet().iterator(); i.hasNext();) {
				String targetKey = (String)i.next();
				// Parse out each of the devices that make up the group
				ListElem deviceIds2 = new ListElem();
				// The first ID of the key is the master: its _deviceTypes entry supplies
				// settingType, and all IDs, master first, form typeData.
				StringTokenizer targets = new StringTokenizer(targetKey, ";");
				String master = targets.nextToken();
				deviceIds2.add(master);
				while(targets.hasMoreTokens())
					deviceIds2.add(targets.nextToken());
				// The same deviceIdList map is reused for every key; typeData and settingType are
				// added on each pass before the request.
				deviceIdList.addChild("typeData", deviceIds2);
				deviceIdList.addChild("settingType", new StringElem((String)_deviceTypes.get(master)));
				
				// A MethodException skips only this key, so other targets still get controls. For
				// the ObjectStore nothing is requested, variableMap stays empty and no controls
				// are made.
				try {
					// No request is sent for the ObjectStore
					if(_isObjectStore)
						continue;
					
					// Send the request to the Setting Manager to get the settings and their values
					Element settings = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(deviceIdList).add((ListElem)paramMap.get(targetKey)));
					
					// If any of the DST offset settings is missing, add all of them with predefined value lists
					if(!settings.hasChild("ntp.dstOffsetEndDay") || !settings.hasChild("ntp.dstOffsetStartDay") ||
							!settings.hasChild("ntp.dstOffsetStartMonth") || !settings.hasChild("ntp.dstOffsetEndMonth") ||
							!settings.hasChild("ntp.dstOffsetStartTime") || !settings.hasChild("ntp.dstOffsetEndTime")) { 
						
						// When any one of the six DST offset entries is absent, all six are added,
						// each from a fresh element built by dayValues, monthValues or timeValues.
						settings.addChild("ntp.dstOffsetEndDay", dayValues());
						settings.addChild("ntp.dstOffsetStartDay", dayValues());
						settings.addChild("ntp.dstOffsetStartMonth", monthValues());
						settings.addChild("ntp.dstOffsetEndMonth", monthValues());
						settings.addChild("ntp.dstOffsetStartTime", timeValues());
						settings.addChild("ntp.dstOffsetEndTime", timeValues());
					}

					// Only returned children whose targetKey-plus-name key was registered above
					// are kept, so a returned name must equal a requested short name to yield a
					// control; the others are dropped.
					for(Enumeration en = settings.getChildNames(); en.hasMoreElements();) {
						String settingName = (String)en.nextElement();
						Object controlName = controlNameMap.get(targetKey + settingName);
						if(controlName != null)
							variableMap.put(controlName, settings.getChild(settingName));
					}
				}
				catch(MethodException e) {}
			}
	
			// Follows HashMap order, not the order of params, so controls are created in no
			// particular order.
			for(Iterator i = variableMap.keySet().iterator(); i.hasNext();) {
				String identifier = (String)i.next();
				StringTokenizer settingIdentifier = new StringTokenizer(identifier, "\n");
				// Splitting on '\n' gives back the device ID and the full name, e.g.
				// "dev1\nntp.dstOffsetStartDay" yields "dev1" and "ntp.dstOffsetStartDay".
				String deviceId = settingIdentifier.nextToken();
				String settingName = settingIdentifier.nextToken();
				// Set the composite setting name before handling any subsettings
				_compositeSettingName = settingName;
				_isComposite = false;
				
				Element varElem = null;
				// The empty default means a result with neither variableInformation nor
				// compositeError falls through to the plain-control branch below.
				String commandType = "";
				boolean compositeError=false;
				Element settingInfo = (Element)variableMap.get(identifier);
				// Check the returned variableInformation
				if(settingInfo.hasChild("variableInformation")){
					varElem = settingInfo.getChild("variableInformation");
					commandType = ((StringElem)varElem.getChild("commandType")).stringValue();
				} else if(settingInfo.hasChild("compositeError")) {
		            // The message fills the label pattern with the setting's display name, the
		            // target's name ("Unknown device" if getName fails) and the localized error,
		            // and is raised as EVENT_ERRORMESSAGE; this setting gets no control.
		            String displayFormatStr = _labels.getString("XCouldNotBeRetrievedFromYZ");
		            String error = ((StringElem)settingInfo.getChild("compositeError")).stringValue();
		            error = _labels.getString(error);
		            String targetName = "Unknown device";
					try { targetName = _conduit.callMethod(_target,"getName").stringValue();} catch(MethodException me) {}
		            String param = getParameterDisplay(_compositeSettingName);
		            String errStr = MessageFormat.format(displayFormatStr, new Object[]{param,targetName,error});
					eventOccurred(this, errStr, MVEventListener.EVENT_ERRORMESSAGE);
					compositeError=true;
				}
				
				if(commandType.equals("Composite")) {
					// This flag is cleared for each setting above, and while it is set
					// populateControlsHashMap keys controls by _compositeSubSettingName instead of
					// the setting name.
					_isComposite = true;
					// A Composite result carries its current value as the first child of
					// "current", a map from each field title to that field's value.
					Element value = ((MapElem)variableMap.get(identifier)).getChild("current").getChild(0);
					ElementIterator subSettings = ((ListElem)varElem.getChild("fields")).iterator();

					while(subSettings.hasNext()) {
						MapElem subSetting = (MapElem)subSettings.next();
						String key = ((StringElem)subSetting.getChild("title")).stringValue();
						subSetting.add("current", ((MapElem)value).getChild(key));
						// The field title replaces the last segment of the composite name, e.g.
						// "ntp.customZone" with title "offset" gives "ntp.offset"; with no '.' in
						// the name the title alone is used.
						_compositeSubSettingName = settingName.substring(0, settingName.lastIndexOf('.') + 1) + key;
						_compositeSettings.add(_compositeSubSettingName);
						// Get the current value for the control. We need to reference it as follows depending
						// on whether it's an integer/number or other type.
						String val;
						Element cv = ((MapElem)value).getChild(key);
						if(cv instanceof IntegerElem)
							val = ((IntegerElem)cv).stringValue();
						else if(cv instanceof NumberElem)
							val = ((NumberElem)cv).stringValue();
						else
							val = ((StringElem)cv).stringValue();
						// The trimmed current value selects an option, so a current value of 3
						// looks up "3.value" as built by dayValues; if the field has no such
						// option the raw current element is stored.
						String valueKey = val.trim() + ".value";
						Element settingValue;
						if(subSetting.hasChild(valueKey))
							settingValue = subSetting.getChild(valueKey);
						else
							settingValue = cv;
						// Keyed by the part after the last '.' of the sub-setting name, which is
						// the title itself unless the title contains a dot.
						_compositeSettingValues.put(_compositeSubSettingName.substring(_compositeSubSettingName.lastIndexOf('.') + 1), settingValue);
						populateControlsHashMap(_factory.createVariableManagerControl(_compositeSubSettingName, deviceId, subSetting), controls, _compositeSubSettingName, deviceId);
					}
				}else{
					// Settings with a compositeError were already reported above and get no
					// control.
					if (!compositeError){
						MapElem cfgElem = (MapElem)variableMap.get(identifier);
						populateControlsHashMap(_factory.createVariableManagerControl(settingName, deviceId, cfgElem), controls, settingName, deviceId);
					}
				}
			}
		}
	}
	/**
	 * Registers this panel as the control's listener, stores the control in the caller's map under
	 * name plus device ID, and adds it to _controls. In the composite call key1 already equals
	 * _compositeSubSettingName, so both branches give the same key there.
	 */
	private void populateControlsHashMap(com.dranotia.clientui.device.settings.Control con, java.util.HashMap controls, String key1 , String key2){
		con.addListener(this);
		if(_isComposite)
			controls.put(_compositeSubSettingName + key2, con);
		else
			controls.put(key1 + key2, con);
		_controls.add(con);
	}
	/**
	 * variableInformation describes a byte-sized Setting flagged as a day; options are
	 * "N.text"/"N.value" pairs from Sunday with value 0 to Saturday with value 6, matching the
	 * "N.value" lookup in the composite branch.
	 */
	private Element dayValues(){
		MapElem varElem = new MapElem();
		
		MapElem varInfoElem = new MapElem();
		varInfoElem.addChild("commandType", new StringElem("Setting"));
		varInfoElem.addChild("variableFlags.isDayFlag", new StringElem("Yes"));
		varInfoElem.addChild("familyDependent", BooleanElem.FALSE);
		varInfoElem.addChild("size", new StringElem("Byte"));
		varInfoElem.addChild("variableFlags.isBoolean", new StringElem("No"));
		varInfoElem.addChild("variableFlags.noInfoReturned", new StringElem("No"));		
		varInfoElem.addChild("variableFlags.readOnly", new StringElem("No"));
		varInfoElem.addChild("variableFlags.remoteOfflineRequired", new StringElem("Yes"));
		varInfoElem.addChild("variableFlags.writeWillResetPrinter", new StringElem("No"));
		varInfoElem.addChild("validationRequired", BooleanElem.FALSE);
		
		varElem.addChild("variableInformation", varInfoElem);

		varElem.add("0.text", new StringElem("Sunday"));
		varElem.add("0.value", new NumberElem(Integer.valueOf(0)));
						
		varElem.add("1.text", new StringElem("Monday"));
		varElem.add("1.value", new NumberElem(Integer.valueOf(1)));

		varElem.add("2.text", new StringElem("Tuesday"));
		varElem.add("2.value", new NumberElem(Integer.valueOf(2)));
		
		varElem.add("3.text", new StringElem("Wednesday"));
		varElem.add("3.value", new NumberElem(Integer.valueOf(3)));
		
		varElem.add("4.text", new StringElem("Thursday"));
		varElem.add("4.value", new NumberElem(Integer.valueOf(4)));
		
		varElem.add("5.text", new StringElem("Friday"));
		varElem.add("5.value", new NumberElem(Integer.valueOf(5)));
		
		varElem.add("6.text", new StringElem("Saturday"));
		varElem.add("6.value", new NumberElem(Integer.valueOf(6)));
		return varElem;
	}
	/**
	 * Same shape as dayValues but flagged as a month, with indexes 0 to 11 carrying values 1 to
	 * 12, so "0.text" is January and "0.value" is 1.
	 */
	private Element monthValues(){
		MapElem varElem = new MapElem();
		MapElem vInfoele = new MapElem();
		vInfoele.addChild("familyDependent", BooleanElem.FALSE);
		vInfoele.addChild("size", new StringElem("Byte"));
		vInfoele.addChild("variableFlags.isBoolean", new StringElem("No"));
		vInfoele.addChild("variableFlags.noInfoReturned", new StringElem("No"));		
		vInfoele.addChild("variableFlags.readOnly", new StringElem("No"));
		vInfoele.addChild("variableFlags.remoteOfflineRequired", new StringElem("Yes"));
		vInfoele.addChild("variableFlags.writeWillResetPrinter", new StringElem("No"));
		vInfoele.addChild("validationRequired", BooleanElem.FALSE);
		vInfoele.addChild("commandType", new StringElem("Setting"));
		vInfoele.addChild("variableFlags.isMonthFlag", new StringElem("Yes"));
		
		varElem.addChild("variableInformation", vInfoele);

		varElem.add("0.text", new StringElem("January"));
		varElem.add("0.value", new NumberElem(Integer.valueOf(1)));
						
		varElem.add("1.text", new StringElem("February"));
		varElem.add("1.value", new NumberElem(Integer.valueOf(2)));

		varElem.add("2.text", new StringElem("March"));
		varElem.add("2.value", new NumberElem(Integer.valueOf(3)));
		
		varElem.add("3.text", new StringElem("April"));
		varElem.add("3.value", new NumberElem(Integer.valueOf(4)));
		
		varElem.add("4.text", new StringElem("May"));
		varElem.add("4.value", new NumberElem(Integer.valueOf(5)));
		
		varElem.add("5.text", new StringElem("June"));
		varElem.add("5.value", new NumberElem(Integer.valueOf(6)));
		
		varElem.add("6.text", new StringElem("July"));
		varElem.add("6.value", new NumberElem(Integer.valueOf(7)));
		
		varElem.add("7.text", new StringElem("August"));
		varElem.add("7.value", new NumberElem(Integer.valueOf(8)));
		
		varElem.add("8.text", new StringElem("September"));
		varElem.add("8.value", new NumberElem(Integer.valueOf(9)));
		
		varElem.add("9.text", new StringElem("October"));
		varElem.add("9.value", new NumberElem(Integer.valueOf(10)));
		
		varElem.add("10.text", new StringElem("November"));
		varElem.add("10.value", new NumberElem(Integer.valueOf(11)));
		
		varElem.add("11.text", new StringElem("December"));
		varElem.add("11.value", new NumberElem(Integer.valueOf(12)));
		return varElem;
	}
	/**
	 * DST start and end times are free text of at most 8 characters, with validation required and
	 * no empty value allowed.
	 */
	private Element timeValues(){
		MapElem varElem = new MapElem();

		MapElem varInfoElem = new MapElem();
		varInfoElem.addChild("commandType", new StringElem("String"));
		varInfoElem.addChild("maxLength", new IntegerElem(8));
		varInfoElem.addChild("familyDependent", BooleanElem.FALSE);
		varInfoElem.addChild("size", new StringElem("Byte"));
		varInfoElem.addChild("variableFlags.isBoolean", new StringElem("No"));
		varInfoElem.addChild("variableFlags.noInfoReturned", new StringElem("No"));		
		varInfoElem.addChild("variableFlags.readOnly", new StringElem("No"));
		varInfoElem.addChild("variableFlags.remoteOfflineRequired", new StringElem("Yes"));
		varInfoElem.addChild("variableFlags.writeWillResetPrinter", new StringElem("No"));
		varInfoElem.addChild("validationRequired", BooleanElem.TRUE);
		varInfoElem.addChild("isEmptyFieldPermissible", BooleanElem.FALSE);
		
		varElem.addChild("variableInformation", varInfoElem);
		
		// The syntactic pattern admits only digits and colons; the semantic one requires a 24-hour
		// HH:MM:SS time, so "07:30:00" passes while "24:00:00" and "7:30" fail.
		varElem.addChild("syntacticRegex", new StringElem("[\\d:]*"));
		varElem.addChild("semanticRegex", new StringElem("^([01]\\d|2[0-3]):([0-5]\\d):([0-5]\\d)$"));
		
		return varElem;
	}
	
	/**
	 * Also applied to direct children, so labels and controls added in onInitialize follow the
	 * row; setEnabled and setForeground below do the same.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBackground(color);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setEnabled(enabled);
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setForeground(color);
	}

	/**
	 * The listener re-lays out the row on any component event; the returned map from setting name
	 * to component is then placed on the event thread in _params order.
	 */
	protected void onInitialize() throws OutputConduitException {
		final HashMap components = createComponents(_target, new MVEventListener() {
			// Re-layout the panel whenever a component reports an event.
			public boolean eventOccurred(Object source, Object param, int type) {
				revalidate();
				repaint();
				return true;
			}
		});
		// With no components nothing is scheduled, the row has no children and the size overrides
		// report zero.
		if(components.size() > 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int row = 0;
					JLabel label;
					JComponent comp;
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.NORTHWEST;
					gbc.insets = new Insets(5, 5, 0, 20);
					gbc.gridwidth = 1;
					for(Iterator i = _params.iterator(); i.hasNext();) {
						final String key = (String)i.next();
						if(components.containsKey(key)) {
							gbc.gridy = row;
							// Only the final row gets vertical weight, pushing spare height below
							// the last entry; with three components on separate rows, rows 0 and 1
							// get 0 and row 2 gets 1.
							gbc.weighty = row < components.size() - 1 ? 0 : 1;
							gbc.gridx = 0;
							gbc.weightx = 0;
							label = new JLabel(getParameterDisplay(key));
							label.putClientProperty("Discardable", Boolean.TRUE);
							// Day, Month and Time entries move back to the previous row: a Day
							// control goes to column 2 with no label, a Month label to column 2
							// and its control to 3, a Time label to column 3 and its control to 4,
							// the leading spaces pushing label text right.
							if(key.contains("Day")){
								gbc.gridy = --row;
								gbc.gridx++;
							}else if(key.contains("Month")){
								label.setText("                                      "+label.getText());
								gbc.gridy = --row;
								gbc.gridx+= 2;
								add(label, gbc);
							}else if(key.contains("Time")){
								label.setText("                                     "+label.getText());
								gbc.gridy = --row;
								gbc.gridx += 3;
								add(label, gbc);
							}else{
								add(label, gbc);
							}
							gbc.gridx++;
							
							gbc.weightx = 1;
							// Weight 20 against 1 for other controls gives Day, Month and Time
							// controls most of the spare width in their row.
							if ((key.contains("Day")) || (key.contains("Month")) || (key.contains("Time")))
								gbc.weightx = 20;
							comp = (JComponent)components.get(key);
							// A control reporting zero minimum height, such as a row of this class
							// whose children are all discardable, has its label shrunk and
							// removed.
							if(comp.getMinimumSize().getHeight() == 0) {
								label.setPreferredSize(new Dimension(0, 0));
								remove(label);
							}
							// If a help ID or support text exists in VisualProxy._core for this
							// key, the control is wrapped in a white panel with the help button
							// and then the text to its right.
							boolean hasHelpID = VisualProxy._core.containsKey("SettingsPanel.settings." + key + ".helpID");
							boolean hasText = VisualProxy._core.containsKey("SettingsPanel.settings." + key + ".supportText");
							if(hasHelpID || hasText) {
								JPanel pane = new JPanel(new GridBagLayout());
								pane.setBackground(Color.white);
								GridBagConstraints gbc2 = new GridBagConstraints();
								gbc2.anchor = GridBagConstraints.NORTHWEST;
								gbc2.insets = new Insets(0, 0, 0, 7);
								gbc2.gridx = 0;
								gbc2.gridy = 0;
								gbc2.weightx = 0;
								pane.add(comp, gbc2);
								if(hasHelpID) {
									String helpID = VisualProxy._core.getValue("SettingsPanel.settings." + key + ".helpID");
									MVPHelpButton button = new MVPHelpButton(comp, helpID);
									button.setBackground(Color.white);
									gbc2.gridx++;
									// The help button takes the inner panel's spare width; when
									// both exist the support text also gets weight 1, since gbc2
									// is not reset.
									gbc2.weightx = 1;
									pane.add(button, gbc2);
								}
								if(hasText) {
									String text = VisualProxy._core.getValue("SettingsPanel.settings." + key + ".supportText");
									MVPLabel supportText = new MVPLabel(text);
									supportText.setBackground(Color.white);
									gbc2.gridx++;
									pane.add(supportText, gbc2);
								}
								add(pane, gbc);
							}
							else
								add(comp, gbc);
							// Advances once per placed entry; for Day, Month and Time it undoes
							// the decrement above, so the next entry starts a fresh row.
							row++;
						}
					}
					// Needed because the components are added after the panel may already be
					// showing.
					revalidate();
					repaint();
				}
			});
		}
	}

	
}
