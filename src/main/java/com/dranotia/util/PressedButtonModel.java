package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.DefaultButtonModel;

/**
 * This ButtonModel remains armed and pressed while it is selected.
 *
 * It is similar to DefaultButtonModel, but handles selection through its
 * button group.
 **/
public class PressedButtonModel extends DefaultButtonModel {

	boolean _armed = false;

	/** Override to correctly handle unselected button. */
	public boolean isSelected() {
		if (group != null) {
			return group.isSelected(this);
		} else {
			return (stateMask & SELECTED) != 0;
		}
	}

	/** Override to work even if selected. */
	public void setArmed(boolean b){
		if (isEnabled()) {
			_armed = b;
			if (!isSelected()) {
				super.setArmed(b);
			}
		}
	}

	 /** Override so isSelected will work correctly. */
	public void setEnabled(boolean b) {
		if (isEnabled() != b) {
			if (b) {
				stateMask |= ENABLED;
			} else {
				stateMask &= ~ENABLED;
			}
			fireStateChanged();
		}
	}

	/** Override to work even if selected. */
	public void setPressed(boolean b) {
		if (isEnabled()) {
			if (!b && _armed) {
				if (!isSelected()) {
					setSelected(true);
					fireActionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, getActionCommand()));
				}
			} else if (b) {
				stateMask |= PRESSED;
			} else if (!isSelected()) {
				stateMask &= ~PRESSED;
			}
			fireStateChanged();
		}
	 }

	/** Override so isSelected will work correctly. */
	public void setSelected(boolean b) {
		if (b) {
			stateMask |= ARMED + PRESSED;
		} else {
			stateMask &= ~(ARMED + PRESSED);
		}
		if (group != null) {
			group.setSelected(this, b);
		} else  if (b) {
			stateMask |= SELECTED;
		} else  {
			stateMask &= ~SELECTED;
		}
		fireStateChanged();
		fireItemStateChanged(
			new ItemEvent(
				this,
				ItemEvent.ITEM_STATE_CHANGED,
				this,
				isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED
			)
		);
	}
}
