/*
 * Panel wrapping one checkbox bound to a boolean stored under a key in a server-side
 * persistent-data object. initialize finds that object through the GetPersistentData rule and
 * reads the value with getData. On the Swing thread it then sets the box and records the value as
 * the "lastValue" client property, which marks the saved state. User clicks mark the panel dirty.
 * synchronize writes the value back with putData only when it differs from lastValue, and refresh
 * restores lastValue.
 */
package com.dranotia.clientui;

import com.dranotia.util.MVPCheckBox;

import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TrueFalseAux extends MVPanel implements ActionListener {
    private static final Log log = LogFactory.getLog(TrueFalseAux.class);
    String _persistentData;
    String _type;
    String _dataKey;

    MVPCheckBox _checkBox;

    public TrueFalseAux(OutputConduit conduit, String type, String label, String dataKey, boolean defaultValue) {
	super(conduit);

	_dataKey = dataKey;
	_type = type;

	setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
	setBackground(Color.white);
	_checkBox = new MVPCheckBox(label);
	// initialize re-enables the box after the getData read succeeds or fails; a GetPersistentData
	// failure leaves it disabled.
	_checkBox.setEnabled(false);
	_checkBox.setSelected(defaultValue);
	_checkBox.addActionListener(this);
	_checkBox.setBackground(getBackground());
	add(_checkBox);
    }

    public void actionPerformed(ActionEvent e) {
	eventOccurred(TrueFalseAux.this, new String(), MVEventListener.EVENT_DIRTY);
    }

    public void initialize() {
	try {
	    _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add(_type)).stringValue();

	    try {
		final boolean value = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add(_dataKey)).booleanValue();

		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			_checkBox.removeActionListener(TrueFalseAux.this);
			_checkBox.putClientProperty("lastValue", new Boolean(value));
			_checkBox.setSelected(value);
			_checkBox.addActionListener(TrueFalseAux.this);
			_checkBox.setEnabled(true);
			_checkBox.repaint();
		    }
		});
	    } catch (MethodException mde) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			// When getData fails, the box's current state, the constructor's default, becomes the
			// saved value.
			_checkBox.putClientProperty("lastValue", new Boolean(_checkBox.isSelected()));
			_checkBox.setEnabled(true);
		    }
		});
	    }
	} catch (RuleException mde) {
	    log.error("GetPersistentData failed", mde);
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    // Recording lastValue here keeps refresh, synchronize and isChanged from unboxing a
		    // null client property, which would throw NullPointerException.
		    _checkBox.putClientProperty("lastValue", new Boolean(_checkBox.isSelected()));
		}
	    });
	}
    }

    public void refresh() {
	_checkBox.removeActionListener(this);
	_checkBox.setSelected(((Boolean) _checkBox.getClientProperty("lastValue")).booleanValue());
	_checkBox.addActionListener(this);
    }

    public void synchronize(SynchronizationListener synchMonitor) {
	// The count is the starting 1 plus at most one putData call, and finalCall below completes it.
	// The listener is notified when putData reports, or right away when nothing changed.
	SynchronizationMonitor monitor = new com.dranotia.clientui.SynchronizationMonitor(this, synchMonitor);

	if (_checkBox.isSelected() != ((Boolean) _checkBox.getClientProperty("lastValue")).booleanValue()) {
	    monitor.incrementCalls();
	    _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add(_dataKey).add(_checkBox.isSelected()), monitor);
	    // lastValue is updated as soon as putData is sent, before its result arrives, so a later
	    // synchronize does not resend it even if the write failed.
	    _checkBox.putClientProperty("lastValue", new Boolean(_checkBox.isSelected()));
	}

	monitor.finalCall();
	eventOccurred(TrueFalseAux.this, new String(), MVEventListener.EVENT_CLEAN);
    }

    public boolean isSelected() {
	return _checkBox.isSelected();
    }

    public void setTextLiteral(String literal) {
	_checkBox.setTextLiteral(literal);
    }

    public void setEnabled(boolean value) {
	_checkBox.setEnabled(value);
    }

    public void setSelected(boolean value) {
	_checkBox.removeActionListener(this);
	_checkBox.putClientProperty("lastValue", new Boolean(value));
	_checkBox.setSelected(value);
	_checkBox.addActionListener(this);
	_checkBox.repaint();
    }

    public boolean isChanged() {
	return (_checkBox.isSelected() != ((Boolean) _checkBox.getClientProperty("lastValue")).booleanValue());
    }

}
