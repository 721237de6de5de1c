/*
 * Shows settings as grid rows, each pairing a choice control with a numeric spinner, and sends
 * changed values to a settings manager through an output conduit. createVariableManagerControls
 * asks the manager for setting info per device and builds one five-part row panel per setting,
 * recording it in _controls. onInitialize lays the rows out beside their labels on the Swing event
 * thread. synchronize later compares each row's current values with the initial ones stored as
 * client properties, batches the differences into one SetSetting call and reports errors and
 * warnings as events. A target holding several ';'-separated ids switches the panel into
 * multi-select mode, which changes how spinner values are compared and sent.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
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
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class IpdsSettingsRowPanel  extends SettingsPanel {	
	/**
	 * Set only in the constructor, when _target holds more than one ';'-separated id.
	 */
	boolean isMultiSelect;


	/**
	 * "Target" and "Settings" are read as strings; "ConfigResource" is used only when that key is
	 * present, otherwise the shared _core resource is passed on.
	 */
	public IpdsSettingsRowPanel(final OutputConduit conduit,
			final Hashtable pageTypeData) {
		this(conduit, (String) pageTypeData.get("Target"), (String) pageTypeData.get("Settings"), 
				pageTypeData.containsKey("ConfigResource") ? (ConfigResource) pageTypeData.get("ConfigResource") : _core);
	}
	

	protected IpdsSettingsRowPanel(final OutputConduit conduit, final String target, final String params, final ConfigResource customProperties) {
		super(conduit, target, params, customProperties, false, false);
		setLayout(new GridBagLayout());
		setBackground(Color.white);
		// Example: a target "A;B" splits into two tokens and turns multi-select on, while "A"
		// alone leaves it false.
		String[] targets = _target.split(";");
		if (targets.length > 1) {
			isMultiSelect = true;
		}
	}


	/**
	 * The normal maximum is returned as soon as any child lacks a TRUE "Discardable" property;
	 * only when every child is discardable, or there are no children, does the panel report 0x0.
	 * The two size methods below follow the same rule.
	 */
	public Dimension getMaximumSize() {
		for (int i = 0; i < getComponentCount(); i++) {
			Boolean discardable = (Boolean) ((JComponent) getComponent(i)).getClientProperty("Discardable");

			if (discardable == null || discardable.booleanValue() == false) {
				return super.getMaximumSize();
			}
		}
		return new Dimension();
	}


	public Dimension getMinimumSize() {
		for (int i = 0; i < getComponentCount(); i++) {
			Boolean discardable = (Boolean) ((JComponent) getComponent(i)).getClientProperty("Discardable");

			if (discardable == null || discardable.booleanValue() == false) {
				return super.getMinimumSize();
			}
		}
		return new Dimension();
	}


	public Dimension getPreferredSize() {
		for (int i = 0; i < getComponentCount(); i++) {
			Boolean discardable = (Boolean) ((JComponent) getComponent(i)).getClientProperty("Discardable");

			if (discardable == null || discardable.booleanValue() == false) {
				return super.getPreferredSize();
			}
		}
		return new Dimension();
	}


	/**
	 * The colour is also pushed to the current direct children; components added after the call
	 * are not touched. The two setters below do the same for enabled state and foreground.
	 */
	public void setBackground(final Color c) {
		super.setBackground(c);
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setBackground(c);
		}
	}


	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setEnabled(enabled);
		}
	}


	public void setForeground(final Color c) {
		super.setForeground(c);
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setForeground(c);
		}
	}
	
	/**
	 * Every row in _controls can add up to two entries, one for its choice control and one for its
	 * spinner, and all of them go out in a single SetSetting call for the whole target. The
	 * monitor hears of each call and of the end through finalCall, on both the send and the
	 * no-send path.
	 */
	public void synchronize(final SynchronizationListener listener) {
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
		HashMap vmParams = new HashMap(10);
		boolean okToSend = false;
		ListElem list = new ListElem();
		for (Iterator i = _controls.iterator(); i.hasNext(); ) {
			JPanel panel = (JPanel) i.next();
			String setting = (String) panel.getClientProperty("setting");
			// Indices 0 and 4 rely on the order in which createVariableManagerControls fills a
			// row: combo, strut, label, strut, spinner. Changing that order breaks these casts.
			ControlFactory.VMComboBoxControl combo = (ControlFactory.VMComboBoxControl) panel.getComponent( 0 );  
			ControlFactory.VMSpinnerControl spinner = (ControlFactory.VMSpinnerControl) panel.getComponent( 4 );  
			int spinnerInitial = 0;
			int spinnerCurentValue  = 0;
			int comboInitial = 0;
			int comboCurrentValue =0;
			// Any failure while reading a value is swallowed and leaves it at 0. An unreadable
			// initial value and an unreadable current value therefore compare equal, and nothing
			// is sent for that control.
			try{
				if(isMultiSelect == true) {
					spinnerInitial = 256;// out of byte range, so any spinner value differs
				} else {
					spinnerInitial = ( (Element) spinner.getClientProperty("initialValue")).intValue();
				}
			}catch (Exception e){
				
			}
			try{
				comboInitial = ( (Element) combo.getClientProperty("initialValue")).intValue();
			}catch (Exception e){
				
			}
			try{
				spinnerCurentValue = spinner.getCurrentValue().intValue();
			} catch (Exception e) {
			}
			try{
				comboCurrentValue = combo.getCurrentValue().intValue();
			} catch (Exception e) {
			}
			// Example: combo initial 1 and current 3 give an entry whose value is "3". Both entry
			// kinds carry the same info table: a byte-sized setting with every flag set to "No".
			if (comboInitial != comboCurrentValue) {
				okToSend = true;
		           MapElem vmSetting = new MapElem();
				MapElem infoTable = new MapElem();
					infoTable.add("commandType", new StringElem("Setting"));
					infoTable.add("size", new StringElem("Byte"));
					StringElem tempStrElem = new StringElem("No");
					infoTable.add("variableFlags.isBoolean",tempStrElem );
					infoTable.add("variableFlags.noInfoReturned",tempStrElem);
					infoTable.add("variableFlags.readOnly",tempStrElem );
					infoTable.add("variableFlags.remoteOfflineRequired", tempStrElem);
					infoTable.add("variableFlags.writeWillResetPrinter", tempStrElem);
					vmSetting.add("info", infoTable);
					// substring(8) drops the first eight characters of the parameter stored on the
					// row; a name shorter than that throws here.
					vmSetting.add("setting", 
							new StringElem(setting.substring(8)));
					vmSetting.add("value", new StringElem(String.valueOf(comboCurrentValue)));
					list.add(vmSetting);	
			}
			// The spinner entry uses the same setting name with ".ipdsNumber" appended.
			if (spinnerInitial != spinnerCurentValue) {
			MapElem vmSetting2 = new MapElem();
			MapElem infoTable2 = new MapElem();
				infoTable2.add("commandType", new StringElem("Setting"));
				infoTable2.add("size", new StringElem("Byte"));
				StringElem tempStrElem2 = new StringElem("No");
				infoTable2.add("variableFlags.isBoolean",tempStrElem2 );
				infoTable2.add("variableFlags.noInfoReturned",tempStrElem2);
				infoTable2.add("variableFlags.readOnly",tempStrElem2 );
				infoTable2.add("variableFlags.remoteOfflineRequired", tempStrElem2);
				infoTable2.add("variableFlags.writeWillResetPrinter", tempStrElem2);
				vmSetting2.add("info", infoTable2);
				vmSetting2.add("setting", 
						new StringElem(setting.substring(8)+ ".ipdsNumber"));
				vmSetting2.add("value", new StringElem(String.valueOf(spinnerCurentValue)));
				
				
				// In multi-select mode the spinner always differs from 256, so a spinner that
				// reports itself uninitialized is left out of the list.
				if (isMultiSelect == true && spinner.isInitialized() == false) {
					//do nothing
				} else {
					list.add(vmSetting2);
					okToSend = true;
				}
			}
		}
		// Everything is filed under the one _target key, so the posted task makes one SetSetting
		// call.
		vmParams.put(_target, list);
        
		if(list.getNumChildren()==0){
			okToSend = false;
		}
		if(okToSend == true){
			// The task captures monitor and vmParams and does its remote calls inside the runnable
			// handed to the conduit.
			_conduit.post(new Runnable() {
				public void run() {
					String formatStr = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");
					for (Iterator i = vmParams.keySet().iterator(); i.hasNext(); ) {
						String key = (String) i.next();
	    				System.out.println("aaaaaaaaaaaaaaa : " +vmParams.size() );

						// Example: the key "T;a;b" gives devType "T", which picks settingType from
						// _deviceTypes, and typeData [T, a, b].
						StringTokenizer tokenizer = new StringTokenizer(key, ";");
						String devType = tokenizer.nextToken();
						MapElem deviceIdMap = new MapElem();
						deviceIdMap.addChild("settingType", new StringElem((String) _deviceTypes.get(devType)));
						deviceIdMap.addChild("typeName", new StringElem("deviceIdList"));
						ListElem deviceIdList = new ListElem();
						deviceIdList.add(devType);
						while (tokenizer.hasMoreTokens()) {
							deviceIdList.add(tokenizer.nextToken());
						}
						deviceIdMap.addChild("typeData", deviceIdList);
						
						ListElem ipdsParms = (ListElem) vmParams.get(key);
						ipdsParms.print(System.out, "xxxxxxxxxxx");
						try {
							monitor.incrementCalls();
							// The arguments are a fresh id from GetUniqueId, the device id map,
							// the entry list and a null element. The answer has one child per
							// port, each carrying a "state" child.
							Element changedSettings = _conduit.callMethod("settingManager", "SetSetting", 
									new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(deviceIdMap).add(ipdsParms).add(NullElem.getInstance()));
							for (Enumeration vmPorts = changedSettings.getChildNames(); vmPorts.hasMoreElements();) {
								String vmPort = (String) vmPorts.nextElement();
								Element portInfo = changedSettings.getChild(vmPort);
								String result = portInfo.getChild("state").stringValue();
								if (result.equals("ERROR")) {
									eventOccurred(IpdsSettingsRowPanel.this, VisualProxy._labels.getString(
											"ErrorApplyingSettingsChanges") + " - " +
											_conduit.callMethod(vmPort, "getName").stringValue(), MVEventListener.EVENT_ERRORMESSAGE);
								} else if (result.equals("WARNING")) {
									Element resultList = portInfo.getChild("results");
									String name = _conduit.callMethod(vmPort, "getName").stringValue();
									// For a warning, each variable manager parameter is cut to the
									// text after its first '.'. Every result key that starts with
									// that text yields a message built from
									// XCouldNotBeAppliedToYZ, the parameter's display name, the
									// port name and the label for the result value. Example:
									// "x.speed" gives "speed", which matches both "speed" and
									// "speed.ipdsNumber".
									for (Iterator j = _variableManagerParameters.iterator(); j.hasNext(); ) {
										String parameter = (String) j.next();
										String shortIpdsParameter = parameter.substring(parameter.indexOf(".") + 1);
										for (Enumeration enm = resultList.getChildNames(); enm.hasMoreElements();) {
											String resultKey = (String) enm.nextElement();
											if (resultKey.startsWith(shortIpdsParameter)) {
												eventOccurred(IpdsSettingsRowPanel.this, MessageFormat.format(formatStr, 
														getParameterDisplay(parameter), name, VisualProxy._labels.getString(resultList.getChild(resultKey).stringValue())), MVEventListener.EVENT_ERRORMESSAGE);
											}
										}
									}
								}
							}
							// Success is reported once per key, after all ports have been
							// examined. A MethodException from any call in the block, getName
							// included, reports failure instead.
							monitor.methodSucceeded(null, null, null, null);
						} catch (MethodException e) {
							monitor.methodFailed(e);
						}
					}
					// Closes the batch after the loop; the else branch below calls it at once, so
					// the listener hears the end even when nothing is sent.
					monitor.finalCall();
				}
			});
		}else{
			monitor.finalCall();
		}
		// Raised whether or not anything was sent.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);	
}


	protected void onInitialize() throws OutputConduitException {
		// The listener given to the controls only revalidates and repaints when they signal an
		// event.
		final HashMap controls = createComponents(_target, new MVEventListener() {
			public boolean eventOccurred(Object source, Object event, int type) {
				revalidate();
				repaint();
				return true;
			}
		});
		if (controls.size() > 0) {
			// The grid is filled later on the Swing event thread, and only when at least one
			// control exists.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GridBagConstraints constraints = new GridBagConstraints();
					constraints.anchor = GridBagConstraints.NORTHWEST;
					constraints.insets = new Insets(5, 0, 0, 20);
					constraints.gridwidth = 1;
					int currentRow = 0;
					// Rows follow the order of _params, not the map's order; a parameter with no
					// control gets no row.
					for (final String parameterName : _params) {
						if (controls.containsKey(parameterName)) {
							constraints.gridy = currentRow;
							// Only the last row gets weighty 1, so extra height collects below it.
							// Example: with three controls, rows 0 and 1 get 0 and row 2 gets 1.
							constraints.weighty = (currentRow < controls.size() - 1) ? 0 : 1;
							constraints.gridx = 0;
							constraints.weightx = 0;
							JLabel label = new JLabel(getParameterDisplay(parameterName));
							// Labels are marked discardable, so the size overrides collapse the
							// panel to 0x0 when labels are the only children.
							label.putClientProperty("Discardable", Boolean.TRUE);
							add(label, constraints);
							constraints.gridx++;
							constraints.weightx = 1;
							JComponent component = (JComponent) controls.get(parameterName);
							// A control whose minimum height is 0 gets no label: the label is
							// shrunk and removed straight after being added, while the control
							// still takes the row.
							if (component.getMinimumSize().getHeight() == 0) {
								label.setPreferredSize(new Dimension(0, 0));
								IpdsSettingsRowPanel.this.remove(label);
							}
							add(component, constraints);
							currentRow++;
						}
					}
					revalidate();
					repaint();
				}
			});
		}
	}
	
/**
 * Groups the variable manager parameters by device id, asks the settings manager once per device
 * for setting info, and turns each answer into one row panel holding a choice control and its
 * spinner. Each row goes into controls and _controls.
 */
void createVariableManagerControls(final String target, List params, HashMap controls) {
	HashMap deviceSettings = new HashMap(params.size(), 2);
	HashMap nameDeviceMap = new HashMap(params.size());
	// With a single target, the result of getTarget may still list several ';'-separated ids, and
	// each id gets the setting; with a multi-id target, that result is used whole as one key.
	if (target.indexOf(';') == -1) {
		for (Iterator i = params.iterator(); i.hasNext(); ) {
			String param = (String) i.next();
			if (!_variableManagerParameters.contains(param)) {
				// Skip parameters not handled by the variable manager
				continue;
			}
			// The name is the text after the first '.'; a parameter without a '.' is used whole,
			// because indexOf gives -1 and the substring then starts at 0.
			String name = param.substring(param.indexOf('.') + 1);
			StringTokenizer tokenizer = new StringTokenizer(getTarget(target, param), ";");
			while (tokenizer.hasMoreTokens()) {
				String deviceId = tokenizer.nextToken();
				if (!deviceSettings.containsKey(deviceId)) {
					deviceSettings.put(deviceId, new ListElem());
				}
				((ListElem) deviceSettings.get(deviceId)).add(name);
				// Maps device id plus short name to "deviceId\nparam", so that answers keyed by
				// short name can be traced back to their device and full parameter.
				nameDeviceMap.put(deviceId + name, deviceId + '\n' + param);
			}
		}
	} else {
		for (Iterator i = params.iterator(); i.hasNext(); ) {
			String param = (String) i.next();
			if (!_variableManagerParameters.contains(param)) {
				// Skip parameters not handled by the variable manager
				continue;
			}
			String deviceId = getTarget(target, param);
			if (!deviceSettings.containsKey(deviceId)) {
				deviceSettings.put(deviceId, new ListElem());
			}
			String name = param.substring(param.indexOf('.') + 1);
			((ListElem) deviceSettings.get(deviceId)).add(name);
			nameDeviceMap.put(deviceId + name, deviceId + '\n' + param);
		}
	}
	if (deviceSettings.size() > 0) {
		HashMap deviceControls = new HashMap(params.size() / 2);
		HashMap ipdsDeviceControls = new HashMap(params.size() / 2);
		// Built once and reused; typeData and settingType are set again for each device before its
		// call.
		MapElem deviceIdMap = new MapElem();
		deviceIdMap.addChild("typeName", new StringElem("deviceIdList"));
		for (Iterator i = deviceSettings.keySet().iterator(); i.hasNext(); ) {
			String deviceId = (String) i.next();
			ListElem deviceIdLE = new ListElem();
			StringTokenizer tokenizer = new StringTokenizer(deviceId, ";");
			String devId = tokenizer.nextToken();
			deviceIdLE.add(devId);
			while (tokenizer.hasMoreTokens()) {
				deviceIdLE.add(tokenizer.nextToken());
			}
			deviceIdMap.addChild("typeData", deviceIdLE);
			deviceIdMap.addChild("settingType", new StringElem((String) _deviceTypes.get(devId)));
			try {
				Element deviceInfo = _conduit.callMethod("settingManager", "GetSettingInfo",
					new ListElem().add(deviceIdMap).add(deviceSettings.get(deviceId)));
				for (Enumeration enm = deviceInfo.getChildNames(); enm.hasMoreElements();) {
					String name = (String) enm.nextElement();
					// Answers whose name contains "ipdsNumber" go to a separate map, so each
					// choice control can be paired with its spinner below.
					if (name.indexOf("ipdsNumber") == -1) {
						deviceControls.put(nameDeviceMap.get(deviceId + name), deviceInfo.getChild(name));
					} else {
						ipdsDeviceControls.put(nameDeviceMap.get(deviceId + name), deviceInfo.getChild(name));
					}
				}
			} catch (MethodException e) {
				// A failed query raises an error event naming the device, and the loop moves on,
				// so that device gets no rows.
				eventOccurred(this, deviceId + " - " + e.getMessage(), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}
		// One row per answer from the non-spinner map; the key is split back on '\n' into device
		// id and parameter.
		for (Iterator i = deviceControls.keySet().iterator(); i.hasNext(); ) {
			String deviceIdParam = (String) i.next();
			StringTokenizer tokenizer = new StringTokenizer(deviceIdParam, "\n");
			String deviceId = tokenizer.nextToken();
			String param = tokenizer.nextToken();
			MapElem info = (MapElem) deviceControls.get(deviceIdParam);
			
			Control control = _factory.createVariableManagerControl(param, deviceId, info);
			
			// The value stored here is the baseline that synchronize compares against later.
			control.putClientProperty("initialValue", ((ControlFactory.VMComboBoxControl) control).getCurrentValue());
			control.addListener(this);
		
			// The spinner's info is looked up with the row's pair key plus ".ipdsNumber".
			MapElem infoIpds = (MapElem) ipdsDeviceControls.get(deviceIdParam + ".ipdsNumber");
			Control controlIpds = _factory.createVariableManagerControl(param + ".ipdsNumber", deviceId, infoIpds);
			
			controlIpds.putClientProperty("initialValue", ((ControlFactory.VMSpinnerControl) controlIpds).getCurrentValue());
			controlIpds.addListener(this);
			
			// The panel holds five components in a fixed order, and synchronize reads the controls
			// back by position.
			JPanel panel = new JPanel();
			panel.setBackground(Color.white);
			panel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridy = 0;
			constraints.weighty = 0;
			constraints.gridx = 0;
			constraints.weightx = 0;
			panel.add(control, constraints);
			constraints.gridx++;
			panel.add(Box.createHorizontalStrut(25),constraints);
			MVPLabel label = new MVPLabel("IPDSNumber");
			constraints.gridx++;
			panel.add(label,constraints);
			constraints.gridx++;
			panel.add(Box.createHorizontalStrut(15), constraints);
			constraints.gridx++;
			panel.add(controlIpds, constraints);
			// The row is keyed by parameter plus device id, and its "setting" property keeps the
			// full parameter for synchronize.
			controls.put(param + deviceId, panel);
			
			panel.putClientProperty("setting", param);
			_controls.add(panel);
			
		}
	}
}	
}
