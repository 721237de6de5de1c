package com.dranotia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.accessibility.AccessibleContext;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Support class to create a group of radio buttons and one more for a spinner.
 **/
public class RadioSpinner extends JPanel implements ActionListener {

	MVPNumberSpinner _spinner;
	LinkedList _radioButtons = new LinkedList();
	LinkedList _listeners = new LinkedList();
	AccessibleContext _accessibleContext = null;
	RadioSpinnerButtonGroup _group = new RadioSpinnerButtonGroup();

	/**
	 * Creates a set of radio buttons corresponding to the collection provided. It
	 * then adds a spinner (prompt field) at the end.
	 * @param choiceList Consisting of instances of String. These are used to
	 * create and label the radio buttons.
	 **/
	public RadioSpinner(Collection choiceList, int min, int max, int value) {
		for (Iterator it = choiceList.iterator(); it.hasNext();) {
			_radioButtons.add(new JRadioButton((String)it.next()));
		}
		initialize(min, max, value);
	}

	/**
	 * Creates a set of radio buttons for the string array. It then adds a spinner (prompt field) at the end.
	 **/
	public RadioSpinner(String[] choiceList, int min, int max, int value) {
		for (int i = 0; i < choiceList.length; i++) {
			_radioButtons.add(new JRadioButton(choiceList[i]));
		}
		initialize(min, max, value);
	}

	/**
	 * Implementation detail. Cause children to forward the event.
	 **/
	public void actionPerformed(ActionEvent e) {
		ActionEvent forward =
			new ActionEvent(this, e.getID(), e.getActionCommand());
		for (Iterator it = _listeners.iterator(); it.hasNext();) {
			((ActionListener)it.next()).actionPerformed(forward);
		}
	}

	/**
	 * Adds a listener for action events (such as changing the value of a radio
	 * button) related to this widget.
	 **/
	public void addActionListener(ActionListener al) {
		_listeners.add(al);
	}

	/**
	 * Turns off any and all selections. Note that this removes the 'one of a
	 * group' more typical of radio buttons.
	 **/
	public void clearSelection() {
		_group.clearSelection();
		_spinner.setEnabled(false);
	}

	/**
	 * Returns our AccessibleContext.  If necessary, instantiates an
	 * AccessibleRadioSpinner <code>AccessibleContext</code> object.
	 */
	public AccessibleContext getAccessibleContext() {
		if (_accessibleContext == null) {
			_accessibleContext = new AccessibleRadioSpinner();
		}
		return _accessibleContext;
	}

	/** @return the text associated with the selected radio button. */
	public String getSelectedChoice() {
		for (int i = 0; i < _radioButtons.size() - 1; i++) {
			JRadioButton button = (JRadioButton)_radioButtons.get(i);
			if (button.isSelected()) {
				return button.getText();
			}
		}
		return null;
	}

	/**
	 * @return the selected value of the spinner, regardless of whether the radio
	 * button is checked.
	 **/
	public int getSpinnerValue() {
		return _spinner.getIntValue();
	}

	/**
	 * @return true if a choice (radio button or spinner value) has been selected.
	 **/
	public boolean isSelectionMade() {
		if (((JRadioButton)_radioButtons.getLast()).isSelected()) {
			return _spinner.isValueSet();
		}

		// Loop through all but the last radio button, return true on first found
		for (int i = 0; i < _radioButtons.size() - 1; i++) {
			if (((JRadioButton)_radioButtons.get(i)).isSelected()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return true if selection made contains the prompt (spinner).
	 **/
	public boolean isSpinnerChosen() {
		return ((JRadioButton)_radioButtons.getLast()).isSelected();
	}

	/**
	 * Removes a listener for action events (such as changing the value of a radio
	 * button) related to this widget.
	 **/
	public void removeActionListener(ActionListener al) {
		_listeners.remove(al);
	}

	/**
	 * Gives the component in our list that is the first radio button the focus.
	 **/
	public void requestFocus() {
		((JRadioButton) _radioButtons.get(0)).requestFocus();
	}

	public void setBackground(Color color) {
		super.setBackground(color);

		try {
			for (Iterator it = _radioButtons.iterator(); it.hasNext();) {
				((JRadioButton)it.next()).setBackground(color);
			}
			_spinner.setBackground(color);
		} catch (NullPointerException e) {
			// Ignore, called before init
		}
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		try {
			for (Iterator it = _radioButtons.iterator(); it.hasNext();) {
				((JRadioButton)it.next()).setEnabled(enable);
			}
			_spinner.setEnabled(enable && ((JRadioButton)_radioButtons.getLast()).isSelected());
		} catch (NullPointerException e) {
			// Ignore, called before init
		}
	}

	public void setForeground(Color color) {
		super.setForeground(color);

		try {
			for (Iterator it = _radioButtons.iterator(); it.hasNext();) {
				((JRadioButton)it.next()).setForeground(color);
			}
			_spinner.setForeground(color);
		} catch (NullPointerException e) {
			// Ignore, called before init
		}
	}

	public void setFont(Font font) {
		super.setFont(font);

		try {
			for (Iterator it = _radioButtons.iterator(); it.hasNext();) {
				((JRadioButton)it.next()).setFont(font);
			}
			_spinner.setFont(font);
		} catch (NullPointerException e) {
			// Ignore, called before init
		}
	}

	public void setSelectedChoice(String s) {
		boolean match = false;
		for (int i = 0; i < _radioButtons.size() - 1 && !match; i++) {
			JRadioButton button = (JRadioButton)_radioButtons.get(i);
			if (button.getText().equals(s)) {
				match = true;
				button.setSelected(true);
			}
		}
	}

	/**
	 * Sets the value of the spinner and also checks the 'radio button' for prompt.
	 **/
	public void setSpinnerValue(int i) {
		((JRadioButton)_radioButtons.getLast()).setSelected(true);
		_spinner.setEnabled(true);
		_spinner.setValue(i);
	}

	/**
	 * Sets the tooltip text for all components in this element.
	 **/
	public void setToolTipText(String text) {
		super.setToolTipText(text);

		for (Iterator it = _radioButtons.iterator(); it.hasNext();) {
			((JRadioButton)it.next()).setToolTipText(text);
		}
		_spinner.setToolTipText(text);
	}

	private void initialize(int min, int max, int value) {
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;

		gbc.gridy = 0;
		for (Iterator it = _radioButtons.iterator(); it.hasNext();) {
			JRadioButton button = (JRadioButton)it.next();
			button.setBorder(null);
			button.addActionListener(this);
			button.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						_spinner.setEnabled(false);
					}
				}
			);
			_group.add(button);
			add(button, gbc);
			gbc.gridy = gbc.gridy + 1;
		}

		_spinner = new MVPNumberSpinner(min, max);

		JRadioButton button = new JRadioButton(" ");
		button.addActionListener(this);
		button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					_spinner.setEnabled(true);
					_spinner.requestFocus();
				}
			}
		);
		_radioButtons.add(button);
		_group.add(button);

		_spinner.setValue(value);
		_spinner.setEnabled(false);
		_spinner.addActionListener(this);

		gbc.gridy = gbc.gridy + 1;
		gbc.gridwidth = 1;

		gbc.weightx = 0;
		gbc.weighty = 1;
		add(button, gbc);

		gbc.gridx = gbc.gridx + 1;
		gbc.weightx = 1;
		add(_spinner, gbc);
	}

	protected class AccessibleRadioSpinner extends AccessibleJPanel {

		protected AccessibleRadioSpinner() {
			super();
		}

		// Note that this requires the radio buttons to not be changed.
		/**
		 * Sets the name of our component and its sub-components.
		 */
		public void setAccessibleName(String name) {
			super.setAccessibleName(name);

			_spinner.getAccessibleContext().setAccessibleName(name + "-Spinner");
			for (int i = 0; i < _radioButtons.size() - 1; i++) {
				JRadioButton button = (JRadioButton)_radioButtons.get(i);
				button.getAccessibleContext().setAccessibleName(
					name + "-" + button.getText());
			}
			((JRadioButton)_radioButtons.getLast()).getAccessibleContext().
				setAccessibleName(name + "-SpinnerRadioButton");
		}
	}

	// Class needed to support unselected button
	class RadioSpinnerButtonGroup extends MVPRadioButtonGroup {

		public void clearSelection() {
			setSelected(null, true);
		}
	}
}
