/*
 * Extends a settings row panel with a reset button that restores configured settings to the
 * defaults the device reports. After the superclass initializes, onInitialize adds support text
 * labels and the button below the existing rows, on the event thread. Pressing the button asks
 * settingManager for the info of every setting listed under the panel's resetableControls keys. It
 * writes each default into the text-field control whose _subParam names that setting, then passes
 * the event to the superclass.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class ResetableSettingsRowPanel extends SettingsRowPanel implements ActionListener {
	private MVPButton _resetButton;

	/**
	 * Set while an action is being handled; a nested actionPerformed that arrives meanwhile is
	 * dropped, including its superclass call.
	 */
	private boolean _handling;

	public ResetableSettingsRowPanel(OutputConduit conduit, Hashtable parameters) {
		super(conduit, parameters);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The button exists only after onInitialize's deferred task has run with components
		// present; before then the exception from the null button is swallowed.
		try {
			_resetButton.setEnabled(enabled);
		} catch (Exception e) {
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (!_handling) {
			_handling = true;
			// Only button sources trigger the reset; other action sources go straight to the
			// superclass handler.
			if (e.getSource() instanceof JButton) {
				Map resetableSettingsDefaultValues = getResetableSettingsDefaultValues();
				Component[] components = getComponents();
				for (int i = 0; i < components.length; i++) {
					// When the defaults lookup returned null, no control is changed but the panel
					// is still revalidated.
					if (resetableSettingsDefaultValues != null
							&& components[i] instanceof ControlFactory.VMTextFieldControl) {
						ControlFactory.VMTextFieldControl control = (ControlFactory.VMTextFieldControl) components[i];
						control.setCurrentValue(new StringElem((String) resetableSettingsDefaultValues
								.get(control._subParam)));
					}
				}
				revalidate();
				repaint();
			}
			super.actionPerformed(e);
			_handling = false;
		}
	}

	protected void onInitialize() throws OutputConduitException {
		super.onInitialize();

		// Runs later on the event thread, where the component count then present places the new
		// rows below the existing ones; with no components nothing is added and _resetButton stays
		// null.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				final int componentCount = getComponentCount();
				if (componentCount > 0) {
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.SOUTHWEST;
					gbc.gridwidth = 2;
					gbc.gridx = 0;
					// Starts at the component count and is incremented before each add, so with 4
					// components the first support label lands on row 5 and the button on the row
					// after the last label.
					gbc.gridy = componentCount;
					gbc.weightx = 1.0;
					gbc.weighty = 0.0;
					// Add support text labels.
					List supportTextKeys = getSupportTextKeys();
					for (Iterator iterator = supportTextKeys.iterator(); iterator.hasNext();) {
						String key = (String) iterator.next();
						gbc.gridy++;
						add(new MVPLabel(key), gbc);
					}
					// Add the button.
					String buttonLabelKey = _core.getValue(_key + ".resetButtonLabelKey");
					_resetButton = new MVPButton(buttonLabelKey);
					_resetButton.addActionListener(ResetableSettingsRowPanel.this);
					// The button spans one column, while support labels span two.
					gbc.gridwidth = 1;
					gbc.gridy++;
					add(_resetButton, gbc);

					revalidate();
					repaint();
				}
			}
		});

	}

	/**
	 * Asks the device for the defaults of the resetable settings. A MethodException returns null,
	 * and settings without a "default" child are left out.
	 */
	private Map getResetableSettingsDefaultValues() {
		Map defaultValues = new HashMap();
		try {
			// Establish the device list.
			ListElem devices = new ListElem();
			// Only _target itself is sent as the device id; it is not split on ';'.
			devices.add(new StringElem(_target));

			// Prepare to get the setting info.
			MapElem typeData = new MapElem();
			typeData.addChild("settingType", new StringElem("PrintServer"));
			typeData.addChild("typeData", devices);
			typeData.addChild("typeName", new StringElem("deviceIdList"));

			ListElem settings = new ListElem();
			List resetableSettings = getResetableSettings();
			for (Iterator iterator = resetableSettings.iterator(); iterator.hasNext();) {
				String setting = (String) iterator.next();
				settings.add(new StringElem(setting));
			}
			// Get the setting info.
			Element settingInfo = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(
					typeData).add(settings));

			for (Iterator iterator = resetableSettings.iterator(); iterator.hasNext();) {
				String setting = (String) iterator.next();
				// Settings absent from the reply are skipped as well, and each entry that is
				// present is cast to MapElem.
				if (settingInfo.hasChild(setting)) {
					MapElem capabilities = (MapElem) settingInfo.getChild(setting);
					if (capabilities.hasChild("default"))
						defaultValues.put(setting, capabilities.getChild("default").stringValue());
				}
			}

		} catch (MethodException e) {
			e.printStackTrace();
			return null;
		}

		return defaultValues;
	}

	/**
	 * Lists the setting names configured under _key.resetableControls, each with its first 12
	 * characters removed, so every configured value must be at least 12 characters long.
	 */
	private List getResetableSettings() {
		List resetableSettings = new ArrayList();
		Enumeration resetableControlsKeys = _core.getKeys(_key + ".resetableControls");
		while (resetableControlsKeys.hasMoreElements()) {
			String key = (String) resetableControlsKeys.nextElement();
			String setting = _core.getValue(_key + ".resetableControls." + key).substring(12);
			resetableSettings.add(setting);
		}
		return resetableSettings;
	}

	/**
	 * Collects the label keys configured under _key.resetButtonSupportText in the order the
	 * enumeration yields them; each becomes one label row.
	 */
	private List getSupportTextKeys() {
		List supportTextKeys = new ArrayList();
		Enumeration supportTextkeysKeys = _core.getKeys(_key + ".resetButtonSupportText");
		while (supportTextkeysKeys.hasMoreElements()) {
			String key = (String) supportTextkeysKeys.nextElement();
			String value = _core.getValue(_key + ".resetButtonSupportText." + key);
			supportTextKeys.add(value);
		}
		return supportTextKeys;
	}
}
