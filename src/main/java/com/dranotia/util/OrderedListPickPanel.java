package com.dranotia.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UI element for picking an ordered array of items out of a list.
 * Provides arrow buttons to change the order of the items in the 'right' list.
 **/
public class OrderedListPickPanel
	extends ListPickPanel
	implements ListSelectionListener
{
	DefaultListModel _model;

	MVPArrowButton _upButton = new MVPArrowButton(SwingConstants.NORTH);
	MVPArrowButton _downButton = new MVPArrowButton(SwingConstants.SOUTH);
	JPanel _upDownPanel;

	// true if its ok for the up/down buttons to be updated
	boolean _okToUpdateUpDown = true;

	/**
	 * Creates a new OrderedListPickPanel with the given parameters.
	 *
	 * @param leftHeading	The left list's heading.
	 * @param rightHeading	The right list's heading.
	 * @param helpText	The instruction text.
	 * @param rightUpperLimit	The maximum number of items allowed in the right list.
	 * @param leftLabel The label used for buttons and menus related to moving an
	 * item to the left list.
	 * @param rightLabel The label used for buttons and menus related to moving an
	 * item to the right list.
	 **/
	public OrderedListPickPanel(String leftHeading, String rightHeading,
		String helpText, int rightUpperLimit, String leftLabel, String rightLabel)
	{
		super(leftHeading, rightHeading, helpText, rightUpperLimit, leftLabel,
			rightLabel);

		_upDownPanel = new JPanel(new GridLayout(2,1,2,2));

		_upButton.setEnabled(false);
		_upButton.addActionListener(
			new ActionListener() { public void actionPerformed(ActionEvent e) { onUp(); } });
		_upDownPanel.add(_upButton);

		_downButton.setEnabled(false);
		_downButton.addActionListener(
			new ActionListener() { public void actionPerformed(ActionEvent e) { onDown(); } });
		_upDownPanel.add(_downButton);

		// have to make min size to keep layout from eating buttons
		_upDownPanel.setMinimumSize(_upDownPanel.getPreferredSize());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 5; gbc.gridy = 1;
		gbc.weightx = 0.0; gbc.weighty = 0.0;
		gbc.insets = new Insets(0, 5, 0, 0);
		add(_upDownPanel, gbc);

		getRightList().addListSelectionListener(this);
	}

	/**
	 * Creates a new OrderedListPickPanel with the given parameters.
	 * @param leftHeading 	The left list's heading.
	 * @param rightHeading 	The right list's heading.
	 * @param helpText 	The instruction text.
	 * @param rightUpperLimit 	The maximum number of items allowed in the right list.
	 **/
	public OrderedListPickPanel(String leftHeading, String rightHeading,
		String helpText, int rightUpperLimit)
	{
		this(leftHeading, rightHeading, helpText, rightUpperLimit, null, null);
	}

	/**
	 * Creates a new OrderedListPickPanel with an empty left heading and the
	 * given right heading and helpText.
	 **/
	public OrderedListPickPanel(String rightHeading, String helpText) {
		this("", rightHeading, helpText, 255, null, null);
	}

	/** Creates a new OrderedListPickPanel with the given leftHeading. */
	public OrderedListPickPanel(String leftHeading) {
		this(leftHeading, "", "", 255, null, null);
	}

	/** Creates a new OrderedListPickPanel with no headings and help text. */
	public OrderedListPickPanel() {
		this("", "", "", 255, null, null);
	}

	/** Override to safely set the background of the up/down panel */
	public void setBackground(Color color) {
		super.setBackground(color);
		try {
			_upDownPanel.setBackground(color);
		} catch (NullPointerException e) {
			// Ignore, called before init
		}
	}

	/**
	* Enables or disables the panel.
	**/
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (enable) {
			updateUpDown();
		} else {
			_upButton.setEnabled(false);
			_downButton.setEnabled(false);
		}
	}

	/**
	 * Listener method for tracking changes in the right list's selection model.
	 **/
	public void valueChanged(ListSelectionEvent evt) {
		updateUpDown();
	}

	/** Override to return our custom ListModel for the right list. */
	protected ListModel getRightListModel() {
		_model = new DefaultListModel();
		return _model;
	}

	/**
	 * Returns the selection model for the right list.
	 **/
	protected ListSelectionModel getRightListSelectionModel() {
		return new DefaultListSelectionModel();
	}

	protected void onAddItemToRight(Object item) {
		_model.addElement(item);
		updateUpDown();
	}

	protected void onDown() {
		int selectedIndex = getRightList().getSelectedIndex();
		Object item = _model.elementAt(selectedIndex);
		_okToUpdateUpDown = false;
		_model.removeElement(item);
		_model.add(selectedIndex + 1, item);
		getRightList().setSelectedValue(item, true);
		_okToUpdateUpDown = true;
		updateUpDown();

		Enumeration enumeration = _listeners.elements();
		while (enumeration.hasMoreElements()) {
			((OrderedListPickPanelListener)
				enumeration.nextElement()).itemReordered(this, item);
		}

	}

	protected void onRemoveItemFromRight(Object object) {
		_model.removeElement(object);
		updateUpDown();
	}

	protected void onUp() {
		int selectedIndex = getRightList().getSelectedIndex();
		Object item = _model.elementAt(selectedIndex);
		_okToUpdateUpDown = false;
		_model.removeElement(item);
		_model.add(selectedIndex - 1, item);
		getRightList().setSelectedValue(item, true);
		_okToUpdateUpDown = true;
		updateUpDown();

		Enumeration enumeration = _listeners.elements();
		while (enumeration.hasMoreElements()) {
			((OrderedListPickPanelListener)
				enumeration.nextElement()).itemReordered(this, item);
		}
	}

	protected void updateUpDown() {
		if (_okToUpdateUpDown) {
			int indices[] = getRightList().getSelectedIndices();
			if (indices.length == 1) {
				_upButton.setEnabled(indices[0] > 0);
				_downButton.setEnabled(indices[0] < (_model.getSize() - 1));
			} else {
				_upButton.setEnabled(false);
				_downButton.setEnabled(false);
			}
		}
	}
}
