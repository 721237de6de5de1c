package com.dranotia.util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.text.Document;

/**
 * CustomComboBox - editable JComboBox that responds to typed characters by
 * showing a popup list of the items starting with the entered text.
 */
public class CustomJComboBox extends JComboBox implements DocumentListener, KeyListener, PopupMenuListener {
	private static final long   serialVersionUID      = -9213729023728628591L;

	JPopupMenu                  _customPopmenu;

	JTextField                  _comboEditorField;

	JList                       _customList;

	JScrollPane                 _customPopupScrollPane;

	BasicComboBoxEditor         _bcbe;

	DefaultComboBoxModel        _dcbm;

	DefaultListModel            _listModel;

	Dimension                   _customPopupDimension;

	boolean                     _hasEnteredPopup;

	boolean                     _isPopupDimensionSet;

	String                      _editString;

	/**
	 * Constructor
	 */
	public CustomJComboBox() {
		super();
		initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param model
	 */
	public CustomJComboBox(ComboBoxModel model) {
		super(model);
		initialize();
	}

	/**
	 * Performs initialization.  Called from each constructor.
	 */
	protected void initialize() {
		addPopupMenuListener(this);
		setMaximumRowCount(8);
		setEditable(true);
		// Starts with nothing selected.
		setSelectedIndex(-1);
		_bcbe = new BasicComboBoxEditor();
		// The editor's field is kept so text, focus, key and action handling all go through it.
		_comboEditorField = (JTextField) _bcbe.getEditorComponent();
		_comboEditorField.addKeyListener(this);
		setEditor(_bcbe);
		_customPopmenu = new JPopupMenu();
		_listModel = new DefaultListModel();
		_customList = new JList(_listModel);
		_customList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_customList.setVisibleRowCount(8);
		_customList.setFont(_comboEditorField.getFont());
		_customPopupScrollPane = new JScrollPane(_customList);
		_customPopmenu.add(_customPopupScrollPane);
		// Replaces the box's "selectNext" action with CustomDownAction, which needs this UI.
		setUI(new CustomComboBoxUI());
		getActionMap().put("selectNext", new CustomDownAction());
	}

	/**
	 * Returns the text in the editor/display
	 * 
	 * @return The text in the editor/display
	 */
	public String getText() {
		return _comboEditorField.getText();
	}

	/**
	 * Sets the text in the editor/display
	 * 
	 * @param text
	 */
	public void setText(String text) {
		_comboEditorField.setText(text);
		_comboEditorField.requestFocus();
	}

	/**
	 * Gets the document associated with the text in the editor/display
	 * 
	 * @return The document associated with the text in the editor/display
	 */
	public Document getDocument() {
		return _comboEditorField.getDocument();
	}

	/**
	 * Checks if the custom popup menu is visible
	 * 
	 * @return true if the custom popup menu is visible
	 */
	public boolean isCustomPopupMenuVisible() {
		return _customPopmenu.isVisible();
	}
	
	/**
	 * Toggle visibility of a custom popmenu.
	 * 
	 * @param visible
	 */
	public void setCustomPopupMenuVisible(boolean visible) {
		_customPopmenu.setVisible(visible);
	}

	/**
	 * Select all text in the editor/display
	 */
	public void selectAll() {
		_comboEditorField.selectAll();
		_comboEditorField.requestFocus();
	}

	/**
	 * Requests focus to be set to the editor/display
	 */
	public void requestFocus() {
		_comboEditorField.requestFocus();
	}

	public void setModel(ComboBoxModel model) {
		super.setModel(model);
		// JComboBox constructors call setModel, so _dcbm is set before initialize runs. Any other
		// model type fails with ClassCastException here.
		_dcbm = (DefaultComboBoxModel) model;
	}

	/**
	 * Bind default DocumentListener interface to the editor component
	 */
	public void setDefaultDocumentListener() {
		// The prefix list only works after this is called; calling it again adds the listener
		// twice.
		_comboEditorField.getDocument().addDocumentListener(this);
	}

	/**
	 * Override the default action listener for the comboBox.
	 * 
	 * @param actionListener
	 */
	public void addActionListener(ActionListener actionListener) {
		// Listeners go on the editor field, so they fire when Enter is pressed there, not on
		// selection changes in the box.
		_comboEditorField.addActionListener(actionListener);
	}

	//
	// DocumentListener implementation
	// 
	/**
	 * Interface method called when the content of the comboBox has changed.
	 * 
	 * @param DocumentEvent
	 */
	public void changedUpdate(DocumentEvent de) {
		// Skipped while the standard popup is open or while arrow keys move through the list,
		// because those selections rewrite the editor text and would refilter the list under the
		// user.
		if (!isPopupVisible() && !_hasEnteredPopup) {
			_editString = (String) _bcbe.getItem();
			if (_editString.length() > 0) {
				boolean addedItem = false;
				_listModel.removeAllElements();
				for (int i = 0; i < _dcbm.getSize(); i++) {
					String item = (String) _dcbm.getElementAt(i);
					// Case-sensitive prefix match; every model item must be a String.
					if (item.startsWith(_editString)) {
						_listModel.addElement(item);
						addedItem = true;
					}
				}
				if (addedItem == true) {
					if (!_isPopupDimensionSet) { 
						_isPopupDimensionSet = true;
						// The popup size is fixed once, from the width at the first match and a
						// height of 150 pixels; later width changes are not applied.
						_customPopupDimension = new Dimension(getWidth(), 150);
						_customPopmenu.setPopupSize(_customPopupDimension);
						_dcbm = (DefaultComboBoxModel) getModel();				
					}
					if (!_customPopmenu.isVisible())
						_customPopmenu.show(this,  0, getHeight());
					// Keeps typing in the editor after the popup appears.
					_comboEditorField.requestFocus();
				} else
					_customPopmenu.setVisible(false);
			} else {
				_customPopmenu.setVisible(false);
			}
		}
	}

	/**
	 * Interface method called when an insertion of an array of characters is
	 * made to the comboBox.
	 * 
	 * @param DocumentEvent
	 */
	public void insertUpdate(DocumentEvent de) {
		// Typing while the list is hidden ends any arrow-key navigation, so the next change
		// refilters.
		if (_customPopmenu.isVisible() == false)
			_hasEnteredPopup = false;
		changedUpdate(de);
	}

	/**
	 * Interface method called when a removal of an array of characters is
	 * made from the comboBox.
	 * 
	 * @param DocumentEvent
	 */
	public void removeUpdate(DocumentEvent de) {
		if (_customPopmenu.isVisible() == false)
			_hasEnteredPopup = false;
		changedUpdate(de);
	}

	//
	// KeyListener implementation
	//
	/**
	 * Interface method called when a key has been typed.
	 */
	public void keyTyped(KeyEvent ke) {}

	/**
	 * Interface method called when a key has been pressed.
	 */
	public void keyPressed(KeyEvent ke) {}
	
	/**
	 * Interface method called when a key has been released.
	 */
	public void keyReleased(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_DOWN || ke.getKeyCode() == KeyEvent.VK_UP) {
			boolean nextIndex = true;
			if (ke.getKeyCode() == KeyEvent.VK_UP)
				nextIndex = false;
			String text = _comboEditorField.getText().trim();
			// Arrows do nothing while the editor text is blank.
			if (!text.equals("")) {
				if (!_hasEnteredPopup) {
					_hasEnteredPopup = true;
					// The first arrow press enters the list: Down at the first match, Up at the
					// last.
					int index = 0;
					if (nextIndex == false)
						index = _listModel.getSize() - 1;
					setJListSelection(index);
				} else {
					int index = _customList.getSelectedIndex() + 1;
					if (nextIndex == false) {
						index = _customList.getSelectedIndex() - 1;
					}
					// Moving past either end leaves the list and restores the typed text. With 3
					// matches and index 2 selected, Down gives 3 and returns to the text.
					if (index >= _listModel.getSize() || index <= -1) {
						_hasEnteredPopup = false;
						_bcbe.setItem(_editString);
						index = -1;
					}
					setJListSelection(index);
				}
			}
		}
	}

	/**
	 * Interface method called when popup menu will become visible.
	 * 
	 * @param PopupMenuEvent
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		// Keeps the standard popup and the custom list from showing at the same time.
		if (_customPopmenu.isVisible() == true)
			_customPopmenu.setVisible(false);
	}
	
	/**
	 * Interface method called when popup menu will become invisible.
	 * 
	 * @param PopupMenuEvent
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

	/**
	 * Interface method called when popup menu has been canceled.
	 * 
	 * @param PopupMenuEvent
	 */
	public void popupMenuCanceled(PopupMenuEvent ce) {}

	/**
	 * Gets index of item.
	 * 
	 * @param item
	 * 
	 */
	private int getIndex(String item) {
		// Returns -1 when no model item equals item.
		int index = -1;
		for (int i = 0; i < _dcbm.getSize(); i++) {
			String temp = (String) _dcbm.getElementAt(i);
			if (temp.equals(item)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Sets the selected item in the JList to the the item at index and selects
	 * the matching item of the combo box; clears the selection for index -1.
	 * 
	 * @param index
	 * 
	 */
	private void setJListSelection(final int index) {
		// Deferred so it runs after the current key event is handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (index != -1)
					_customList.setSelectedIndex(index);
				else
					_customList.clearSelection();
				if (index != -1) {
					String item = (String) _customList.getSelectedValue();
					// Clearing first makes reselecting the current item still apply, since
					// JComboBox ignores setting the item it already holds.
					setSelectedIndex(-1);
					setSelectedIndex(getIndex(item));
				}
			}
		});
	}

	/*
	 * Combo box UI that exposes selectNextPossibleValue
	 */
	class CustomComboBoxUI extends BasicComboBoxUI {
		/**
		 * Overriding makes this protected method callable from CustomDownAction in this package.
		 */
		protected void selectNextPossibleValue() {
			super.selectNextPossibleValue();
		}
	}

	/*
	 * Action bound to "selectNext" which selects the next value of the
	 * combo box while its popup is visible
	 */
	static class CustomDownAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			final JComboBox comboBox = (JComboBox) e.getSource();
			if (comboBox.isEnabled() && comboBox.isShowing()) {
				if (comboBox.isPopupVisible()) {
					// Requires the box to use CustomComboBoxUI; any other UI fails this cast.
					CustomComboBoxUI cbui = (CustomComboBoxUI) comboBox.getUI();
					cbui.selectNextPossibleValue();
				}
			}
		}
	}
}
