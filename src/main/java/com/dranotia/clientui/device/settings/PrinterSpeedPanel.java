/*
 * Shows one device's speed as a read-only label. initialize fetches the speed and its units in one
 * getData call, formats them through the label configured for those units, and applies the text on
 * the Swing event thread. Every path, including a failed fetch or a ';'-separated multi-device
 * target, raises EVENT_COMPLETE there. toString gives the speed zero-padded for text comparison.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;

import core.Element;

import java.awt.Color;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PrinterSpeedPanel extends MVLabel {
	/**
	 * Twenty zeros that toString uses to left-pad the speed.
	 */
	static String PAD = "00000000000000000000";

	String _target;

	/**
	 * Stays 0 until a fetch succeeds, so toString pads 0 for failed or multi-device targets.
	 */
	int _speed;

	public PrinterSpeedPanel(OutputConduit conduit, Hashtable parameters) {
		super(conduit);
		_speed = 0;
		_target = (String) parameters.get("Target");
		setVerticalAlignment(SwingConstants.TOP);
		setText("--");
		putClientProperty("Editable", new Boolean(false));
	}

	public String getTitle() {
		return getText();
	}

	public void initialize() {
		if (_target.indexOf(";") == -1) {
			try {
				Hashtable table = _conduit.getData(new String[] { _target + ".configuration.summary.speed",
						_target + ".configuration.summary.speedUnits" });
				_speed = ((Element) table.get(_target + ".configuration.summary.speed")).intValue();
				final String speedUnits = ((Element) table.get(_target + ".configuration.summary.speedUnits"))
						.stringValue();
				String s;
				try {
					// The units value selects a label key from _core; if the key or label is
					// missing, speed 45 yields "45 - " followed by the units text.
					s = MessageFormat.format(_labels.getString(_core
							.getValue("PrinterSpeedPanel.speedunitoptions." + speedUnits)), new Object[] { String.valueOf(_speed) });
				} catch (MissingResourceException mre) {
					s = String.valueOf(_speed) + " - " + speedUnits;
				}

				final String finalDisplay = s;
				// The text change and completion event run on the event thread, so Swing
				// components are updated there.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setText(finalDisplay);
						revalidate();
						repaint();
						eventOccurred(PrinterSpeedPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
					}
				});
			} catch (GetDataException gde) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						eventOccurred(PrinterSpeedPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
					}
				});
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setText(_labels.getString("NotConfigurable"));
					setFont(ControlFactory.INDETERMINATE_FONT);
					eventOccurred(PrinterSpeedPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
				}
			});
		}
	}

	public void setFont(Font f) {
		// If the current font is italic, the new font is made italic too, so the label keeps
		// italics across later font changes.
		super.setFont((getFont() != null) && getFont().isItalic() ? FontFactory.getInstance().deriveFont(f, Font.ITALIC) : f);
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setForeground(color);
	}

	public String toString() {
		String s = String.valueOf(_speed);
		// Example: speed 45 becomes eighteen zeros followed by "45", twenty characters in all, so
		// string order of non-negative speeds matches numeric order.
		return PAD.substring(0, PAD.length() - s.length()) + s;
	}

}
