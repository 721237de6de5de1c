/*
 * Abstract panel pairing a sorted list with a row of buttons, some of them enabled only while
 * items are selected. Constructors prepare parallel label and listener arrays and hand them to the
 * subclass's initialize. When called, createButtons turns these arrays into buttons and adds
 * listeners that keep the selection-dependent ones in step with the list's selection and contents.
 * Double clicks and the list's delete action reach the edit and remove listeners only while those
 * buttons are enabled.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base implementation for a list panel.
 */

public abstract class ListPanel extends JPanel
{
	MVPList _list = new MVPList(new SortedListModel());
	MVPButton[] _buttons;
	
	// indexes of buttons which are enabled only if items are selected
	// each of these indexes must be in _buttons
	int[] _selected;
	
	/**
	 * labels and listeners are parallel arrays, and selected lists the indexes into them that need
	 * a selection. An editIndex or removeIndex of -1 leaves that wiring out.
	 */
	public ListPanel(String title, String[] labels, ActionListener[] listeners, int[] selected, int doneIndex, int editIndex, int removeIndex)
	{
		_selected = selected;
		// The list's own model is cast to serve as its selection model too, so it must implement
		// ListSelectionModel.
		_list.setSelectionModel((ListSelectionModel)_list.getModel());
		initialize(title, labels, listeners, doneIndex, editIndex, removeIndex, null);
	}
	
	public ListPanel(String title, String[] labels, ActionListener[] listeners, int[] selected, int doneIndex, int editIndex, int removeIndex, String help)
	{
		_selected = selected;
		_list.setSelectionModel((ListSelectionModel)_list.getModel());
		initialize(title, labels, listeners, doneIndex, editIndex, removeIndex, help);
	}
	
	/**
	 * Keeps the fixed order Done, New, Copy, Edit, Remove over the non-null listeners. The
	 * counting pass sizes the arrays exactly, so the filling pass must test the same conditions.
	 * Given only new, edit and remove, labels are New, Edit, Remove, _selected is {1, 2},
	 * editIndex is 1, removeIndex is 2 and doneIndex is -1.
	 */
	public ListPanel(String title, ActionListener doneListener, ActionListener newListener, ActionListener copyListener, ActionListener editListener, ActionListener removeListener)
	{
		int numButtons = 0;
		int numSelectedButtons = 0;
		if(doneListener != null)
			numButtons++;
		if(newListener != null)
			numButtons++;
		if(copyListener != null)
		{
			numButtons++;
			numSelectedButtons++;
		}
		if(editListener != null)
		{
			numButtons++;
			numSelectedButtons++;
		}
		if(removeListener != null)
		{
			numButtons++;
			numSelectedButtons++;
		}
		
		String[] labels = new String[numButtons];
		ActionListener[] listeners = new ActionListener[numButtons];
		_selected = new int[numSelectedButtons];
		
		int buttonIndex = 0;
		int selectedIndex = 0;
		
		int doneIndex = -1;
		int editIndex = -1;
		int removeIndex = -1;
		
		if(doneListener != null)
		{
			labels[buttonIndex] = "Done";
			listeners[buttonIndex] = doneListener;
			doneIndex = buttonIndex;
			buttonIndex++;
		}
		
		if(newListener != null)
		{
			labels[buttonIndex] = "New";
			listeners[buttonIndex] = newListener;
			buttonIndex++;
		}
		
		if(copyListener != null)
		{
			labels[buttonIndex] = "Copy";
			listeners[buttonIndex] = copyListener;
			_selected[selectedIndex] = buttonIndex;
			buttonIndex++;
			selectedIndex++;
		}
		
		if(editListener != null)
		{
			labels[buttonIndex] = "Edit";
			listeners[buttonIndex] = editListener;
			_selected[selectedIndex] = buttonIndex;
			editIndex = buttonIndex;
			buttonIndex++;
			selectedIndex++;
		}
		
		if(removeListener != null)
		{
			labels[buttonIndex] = "Remove";
			listeners[buttonIndex] = removeListener;
			_selected[selectedIndex] = buttonIndex;
			removeIndex = buttonIndex;
			buttonIndex++;
			selectedIndex++;
		}
		
		_list.setSelectionModel((ListSelectionModel)_list.getModel());
		initialize(title, labels, listeners, doneIndex, editIndex, removeIndex, null);
	}
	
	/**
	 * The button can be enabled only while the panel itself is enabled.
	 */
	public void enableButton(int index, boolean enabled)
	{
		_buttons[index].setEnabled(isEnabled() && enabled);
	}
	
	public MVPButton getButton(int index)
	{
		return _buttons[index];
	}
	
	public JList getList()
	{
		return _list;
	}
	
	public ListModel getModel()
	{
		return _list.getModel();
	}
	
	public void setBackground(Color color)
	{
		super.setBackground(color);
		int count = getComponentCount();
		for(int i = 0; i < count; i++)
			getComponent(i).setBackground(color);
	}
	
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_list.setEnabled(enabled);
		for(int i = 0; i < _buttons.length; i++)
			_buttons[i].setEnabled(enabled);
		
		// Enabling turned every button on, so the selection-dependent ones go back off while
		// nothing is selected.
		if(enabled && _list.getSelectedIndices().length == 0)
			for(int i = 0; i < _selected.length; i++)
				_buttons[_selected[i]].setEnabled(false);
	}
	
	/**
	 * Swaps only the list model; the data listener from createButtons stays on the model that was
	 * current when it ran.
	 */
	public void setModel(ListModel model)
	{
		_list.setModel(model);
	}
	
	public void setSelectionModel(ListSelectionModel model)
	{
		_list.setSelectionModel(model);
	}
	
	/**
	 * labels.length fixes the button count, so listeners must be at least as long and every
	 * _selected entry must be a valid index.
	 */
	protected void createButtons(String[] labels, ActionListener[] listeners, int doneIndex, int editIndex, int removeIndex)
	{
		// create buttons
		_buttons = new MVPButton[labels.length];
		for(int i = 0; i < _buttons.length; i++)
		{
			_buttons[i] = new MVPButton(labels[i]);
			_buttons[i].addActionListener(listeners[i]);
		}
		
		for(int i = 0; i < _selected.length; i++)
			_buttons[_selected[i]].setEnabled(false);
		
		// create default listeners
		_list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				for(int i = 0; i < _selected.length; i++)
					_buttons[_selected[i]].setEnabled(!_list.isSelectionEmpty());
			}
		});
		
		_list.getModel().addListDataListener(new ListDataListener()
		{
			// Item changes may alter the selection, so every data event re-checks it exactly like
			// a selection change.
			public void contentsChanged(ListDataEvent evt)
			{
				for(int i = 0; i < _selected.length; i++)
					_buttons[_selected[i]].setEnabled(!_list.isSelectionEmpty());
			}
			
			public void intervalAdded(ListDataEvent evt)
			{
				contentsChanged(evt);
			}
			
			public void intervalRemoved(ListDataEvent evt)
			{
				contentsChanged(evt);
			}
		});
		
		if(editIndex != -1)
		{
			_list.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent event)
				{
					// Double clicks call the edit listener directly, with a synthetic event
					// sourced from the edit button and an empty command.
					if(_buttons[editIndex].isEnabled() && event.getClickCount() >= 2)
						listeners[editIndex].actionPerformed(new ActionEvent(_buttons[editIndex], ActionEvent.ACTION_PERFORMED, ""));
				}
			});
		}
		
		// add the delete action to the list
		if(removeIndex != -1)
		{
			// On each remove click, this also re-checks the selection so the dependent buttons
			// match what remains.
			_buttons[removeIndex].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					for(int i = 0; i < _selected.length; i++)
						_buttons[_selected[i]].setEnabled(!_list.isSelectionEmpty());
				}
			}
			);
			
			_list.setDeleteAction(new AbstractAction()
			{
				public void actionPerformed(ActionEvent event)
				{
					// Does nothing while the remove button is disabled, so removal through this
					// action obeys the same state as the button.
					if(_buttons[removeIndex].isEnabled())
						listeners[removeIndex].actionPerformed(event);
				}
			});
		}
	}
	
	/**
	 * Called from every constructor, so it runs before subclass field initializers; two of the
	 * constructors pass null for help.
	 */
	protected abstract void initialize(String title, String[] labels, ActionListener[] listeners, int doneIndex, int editIndex, int removeIndex, String help);
}
