package com.dranotia.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

public class CheckBoxList extends JList
{
	/**
	 * Unfocused cells keep a one-pixel inset where focused cells get the look-and-feel focus
	 * border.
	 */
	public static Border _noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	
	static final int CHANGE_LEAD = 0;
	static final int CHANGE_SELECTION = 1;
	static final int EXTEND_SELECTION = 2;
	
	public JCheckBox _checkBox = new JCheckBox();
	
	public CheckBoxList(ListModel dataModel)
	{
		super(dataModel);
		
		// Call our initialization stuff.
		initialize();
	}
	
	public CheckBoxList(Object[] listData)
	{
		super(listData);
		
		// Call our initialization stuff.
		initialize();
	}

	public CheckBoxList(Vector listData)
	{
		super(listData);
		
		// Call our initialization stuff.
		initialize();
	}
	
	public CheckBoxList()
	{
		/*
		 *	Use JList() constructor which will be assigned ListModel()
		 *	assigned to the end of the constructor hierarchy.  At this
		 *	point we won't know if a data model will be assigned to us
		 *	later.
		 */
		
		// Call our initialization stuff.
		initialize();
	}
	
	/**
	 * Goes through superSetSelectionInterval because the public setSelectionInterval of the
	 * wrapper is ignored.
	 */
	public void setSelectedIndex(int index)
	{
		// Assign the index to the selection model.
		((CheckBoxList.CheckBoxListSelectionModel)this.getSelectionModel()).superSetSelectionInterval(index, index);
	}
	
	/**
	 * Clears first, then adds each index as its own interval, so a duplicate index is only
	 * selected again.
	 */
	public void setSelectedIndices(int[] indices)
	{
		CheckBoxList.CheckBoxListSelectionModel selectionModel = (CheckBoxList.CheckBoxListSelectionModel)this.getSelectionModel();
		
		// Clear all current selections.
		selectionModel.clearSelection();
		
		// Loop through and add the specified indices.
		for (int i = 0; i < indices.length; i++)
			selectionModel.superAddSelectionInterval(indices[i], indices[i]);
	}
	
	/**
	 * Does not replace the wrapper. It swaps the model inside it, so the ignored mutators stay
	 * ignored. Listeners added earlier remain registered on the previous model.
	 */
	public void setSelectionModel(ListSelectionModel selectionModel)
	{
		/*
		 *	Assign the selection model to the selection model wrapper
		 *	defined for the check box list.
		 */
		((CheckBoxList.CheckBoxListSelectionModel)this.getSelectionModel()).setSelectionModel(selectionModel);
	}
	
	/**
	 * The wrapper must be installed through super.setSelectionModel, because the override in this
	 * class expects the wrapper to be in place already.
	 */
	protected void initialize()
	{
		// Assign cell renderer to look for to have a check box.
		this.setCellRenderer(new ListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list,
						Object value,            // value to display
						int index,               // cell index
						boolean isSelected,      // is the cell selected
						boolean cellHasFocus)    // the list and the cell have the focus
			{
				// One shared JCheckBox stamps every cell, so each property must be set on every
				// call or values from the previous cell would carry over.
				CheckBoxList.this._checkBox.setText((value == null) ? "" : value.toString());
				
				// Look and feel stuff.
				CheckBoxList.this._checkBox.setComponentOrientation(list.getComponentOrientation());
				// The check mark is the selection state of the row.
				CheckBoxList.this._checkBox.setSelected(isSelected);
				CheckBoxList.this._checkBox.setBackground(list.getBackground());
				CheckBoxList.this._checkBox.setForeground(list.getForeground());
				CheckBoxList.this._checkBox.setEnabled(list.isEnabled());
				CheckBoxList.this._checkBox.setFont(list.getFont());
				CheckBoxList.this._checkBox.setBorder((cellHasFocus) ?
					UIManager.getBorder("List.focusCellHighlightBorder") : _noFocusBorder);
				
				return CheckBoxList.this._checkBox;
			}
		});
		
		/*
		 *	Assign our selection model after the data model has been
		 *	intstantiated.
		 */
		super.setSelectionModel(new CheckBoxListSelectionModel());
		
		// Remove arrows (movement from row to row).
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_UP,0));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke("KP_UP"));
		// Modifier 1 is InputEvent.SHIFT_MASK, so these strokes are the shift variants.
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_UP,1));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke("shift KP_UP"));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke("KP_DOWN"));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,1));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke("shift KP_DOWN"));
		// Remove home / end / page up stuff.
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_HOME,0));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_HOME,1));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_END,0));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_END,1));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,1));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,1));
		// Cntrl A/ /.
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_MASK));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,InputEvent.CTRL_MASK));
		this.unregisterKeyboardAction(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH,InputEvent.CTRL_MASK));
		
		// Add for arrows (movement from row).
		this.registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, -1),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_UP,0), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, -1),
			javax.swing.KeyStroke.getKeyStroke("KP_UP"), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION, -1),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_UP,1), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION, -1),
			javax.swing.KeyStroke.getKeyStroke("shift KP_UP"), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, 1),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, 1),
			javax.swing.KeyStroke.getKeyStroke("KP_DOWN"), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION, 1),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,1), WHEN_FOCUSED);
		this.registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION, 1),
			javax.swing.KeyStroke.getKeyStroke("shift KP_DOWN"), WHEN_FOCUSED);
		// Add home / end / page up stuff.
		this.registerKeyboardAction(new HomeAction(CHANGE_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_HOME,0), WHEN_FOCUSED);
		this.registerKeyboardAction(new HomeAction(EXTEND_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_HOME,1), WHEN_FOCUSED);
		this.registerKeyboardAction(new EndAction(CHANGE_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_END,0), WHEN_FOCUSED);
		this.registerKeyboardAction(new EndAction(EXTEND_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_END,1), WHEN_FOCUSED);
		this.registerKeyboardAction(new PageUpAction(CHANGE_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0), WHEN_FOCUSED);
		this.registerKeyboardAction(new PageUpAction(EXTEND_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,1), WHEN_FOCUSED);
		this.registerKeyboardAction(new PageDownAction(CHANGE_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0), WHEN_FOCUSED);
		this.registerKeyboardAction(new PageDownAction(EXTEND_SELECTION),
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,1), WHEN_FOCUSED);
		// Cntrl A/ /.
		ActionListener selectAll = new ActionListener()
		{
			// Checks every row. For example, with 5 items it selects 0 to 4.
			public void actionPerformed(ActionEvent e)
			{
				((CheckBoxList.CheckBoxListSelectionModel)CheckBoxList.this.getSelectionModel()).superSetSelectionInterval(
					0, CheckBoxList.this.getModel().getSize()-1);
			}
		};
		// Select all.
		this.registerKeyboardAction(selectAll,
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_MASK), WHEN_FOCUSED);
		this.registerKeyboardAction(selectAll,
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,InputEvent.CTRL_MASK), WHEN_FOCUSED);
		// Remove all.
		this.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				CheckBoxList.this.clearSelection();
			}
		},
			javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH,InputEvent.CTRL_MASK), WHEN_FOCUSED);
	}
	
	/**
	 *	CheckBoxListSelectionModel
	 *	
	 *	This will act as an event-consuming wrapper for the
	 *	original selection model defined on the list.
	 */
	class CheckBoxListSelectionModel implements ListSelectionModel, MouseMotionListener, MouseListener
	{
		/**
		 *	_model
		 *
		 *	The actual selection model that it will use to keep track
		 *	of its selection state.
		 */
		ListSelectionModel _model;
		
		/**
		 * Runs before the wrapper is installed, so getSelectionModel still returns the list's own
		 * model, and that model becomes the wrapped one. Each wrapper also adds itself as a mouse
		 * and motion listener on the list, so only one should ever be created.
		 */
		protected CheckBoxListSelectionModel()
		{
			// Instantiate the model.
			_model = CheckBoxList.this.getSelectionModel();
			
			// Add ourselves as mouse listeners.
			CheckBoxList.this.addMouseListener(this);
			CheckBoxList.this.addMouseMotionListener(this);
		}
		
        public void addListSelectionListener(ListSelectionListener listener)
		{
			_model.addListSelectionListener(listener);
		}
        
        /**
         * Ignored, like setSelectionInterval and removeSelectionInterval. Any caller using the
         * standard mutators, including JList's own setters, changes nothing. Only clearSelection
         * and the super* methods below change which boxes are checked.
         */
        public void addSelectionInterval(int index0, int index1)
		{
			// Consume.
		}
		
        /**
         * Not ignored, so the Ctrl+Backslash action and JList.clearSelection uncheck every row. On
         * an empty model it returns early rather than pass the range 0 to -1.
         */
        public void clearSelection()
		{
			// Get model size.
			int size = CheckBoxList.this.getModel().getSize();
			
			if (size > 0)
				this.superRemoveSelectionInterval(0, size-1);
		}
		
        public int getAnchorSelectionIndex()
		{
			return _model.getAnchorSelectionIndex();
		}
		
        public int getLeadSelectionIndex()
		{
			return _model.getLeadSelectionIndex();
		}
		
        public int getMaxSelectionIndex()
		{
			return _model.getMaxSelectionIndex();
		}
		
        public int getMinSelectionIndex()
		{
			return _model.getMinSelectionIndex();
		}
		
        /**
         * -1 matches none of the ListSelectionModel mode constants, and setSelectionMode ignores
         * changes.
         */
        public int getSelectionMode()
		{
			// Consume.
			return -1;
		}
		
        public boolean getValueIsAdjusting()
		{
			return _model.getValueIsAdjusting();
		}
		
        /**
         *	insertIndexInterval
		 *
		 *	This is not a real event (that comes from the model itself).
		 *	No need to consume it.
         */
        public void insertIndexInterval(int index, int length, boolean before)
		{
			// Passed through so checked rows move with inserted and removed data rows.
			_model.insertIndexInterval(index, length, before);
		}
		
        public boolean isSelectedIndex(int index)
		{
			return _model.isSelectedIndex(index);
		}
		
        public boolean isSelectionEmpty()
		{
			return _model.isSelectionEmpty();
		}
		
        public void mouseClicked(MouseEvent e)
		{
			// Consume.
		}
		
        /**
         * The call at the end reaches the ignored setSelectionInterval, so a plain left drag
         * scrolls the row into view but checks nothing.
         */
        public void mouseDragged(MouseEvent e)
		{
			if (SwingUtilities.isLeftMouseButton(e) && CheckBoxList.this.isEnabled() &&
				!e.isShiftDown() && !e.isControlDown())
			{
				// Convert event point into a row.
				int row = convertYToRow(e.getY());
				
				if (row != -1)
				{
					// Get rectanlge for row.
					Rectangle rect = CheckBoxList.this.getCellBounds(row, row);
					
					if (rect != null)
					{
						// Scroll to row.
						CheckBoxList.this.scrollRectToVisible(rect);
						
						// Change selection.
						this.setSelectionInterval(row, row);
					}
				}
			}
		}
		
        public void mouseEntered(MouseEvent e)
		{
			// Consume.
		}
		
        public void mouseExited(MouseEvent e)
		{
			// Consume.
		}
		
        public void mouseMoved(MouseEvent e)
		{
			// Consume.
		}
		
        /**
         * A plain click toggles only that row and leaves the other checks alone. A shift click
         * adds the range from the anchor to the row and never unchecks. With no anchor it adds
         * just the row. A click below the last row hits no row and does nothing.
         */
        public void mousePressed(MouseEvent e)
		{
			// Ignore if not left click or is disabled.
			if (SwingUtilities.isLeftMouseButton(e) && CheckBoxList.this.isEnabled())
			{
				// Get focus if you don't already have it.
				if (!CheckBoxList.this.hasFocus())
					CheckBoxList.this.requestFocus();
				
				// Convert event point into a row.
				int row = convertYToRow(e.getY());
				
				if (row != -1)
				{
					// Paired with mouseReleased, so listeners see a single adjusting sequence per
					// press.
					this.setValueIsAdjusting(true);
					
					// Get anchor selection index.
					int anchor = getAnchorSelectionIndex();
					
					/**
					 *	If user is pressing shift we will change the selection
					 *	interval.  Use simple add interval if not pressing
					 *	shift but the index selected is already selected, then
					 *	remove that index from the selection model.
					 */
					if (e.isShiftDown())
						this.superAddSelectionInterval(((anchor != -1) ? anchor : row), row);
					else if (this.isSelectedIndex(row))
						this.superRemoveSelectionInterval(row, row);
					else this.superAddSelectionInterval(row, row);
				}
			}
		}
		
        public void mouseReleased(MouseEvent e)
		{
			if (SwingUtilities.isLeftMouseButton(e))
				this.setValueIsAdjusting(false);
		}
		
        public void removeIndexInterval(int index0, int index1)
		{
			_model.removeIndexInterval(index0, index1);
		}
		
        public void removeListSelectionListener(ListSelectionListener listener)
		{
			_model.removeListSelectionListener(listener);
		}
		
        public void removeSelectionInterval(int index0, int index1)
		{
			// Consume.
		}
		
        public void setAnchorSelectionIndex(int index)
		{
			_model.setAnchorSelectionIndex(index);
		}
		
        public void setLeadSelectionIndex(int index)
		{
			_model.setLeadSelectionIndex(index);
		}
		
        public void setSelectionInterval(int index0, int index1)
		{
			// Consume.
		}
		
        public void setSelectionMode(int selectionMode)
		{
			// Consume
		}
		
        public void setValueIsAdjusting(boolean valueIsAdjusting)
		{
			_model.setValueIsAdjusting(valueIsAdjusting);
		}
		
		/**
		 * Replaces the wrapped model only. Listeners and the mouse hookup stay as they are.
		 */
		protected void setSelectionModel(ListSelectionModel selectionModel)
		{
			_model = selectionModel;
		}
		
		/**
		 * Each super* method changes the wrapped model and then revalidates and repaints the list,
		 * so the check marks redraw.
		 */
		protected void superAddSelectionInterval(int index0, int index1)
		{
			_model.addSelectionInterval(index0, index1);
			
			// Revalidate and repaint.
			CheckBoxList.this.revalidate();
			CheckBoxList.this.repaint();
		}
		
		protected void superRemoveSelectionInterval(int index0, int index1)
		{
			_model.removeSelectionInterval(index0, index1);
			
			// Revalidate and repaint.
			CheckBoxList.this.revalidate();
			CheckBoxList.this.repaint();
		}
		
		protected void superSetSelectionInterval(int index0, int index1)
		{
			_model.setSelectionInterval(index0, index1);
			
			// Revalidate and repaint.
			CheckBoxList.this.revalidate();
			CheckBoxList.this.repaint();
		}
		
		
		/**
		 *	convertYToRow
		 *
		 *	This will look at the JList's model and convert the
		 *	y point passed into a row index.
		 */
		private int convertYToRow(int y)
		{
			int row = -1;
			
			// Tests x = 0 against each cell's bounds in turn. If y is below the last row or the
			// model is empty, the result is -1, which callers treat as "no row".
			for (int i = 0; i < CheckBoxList.this.getModel().getSize(); i++)
			{
				/*
				 *	If the y point is between the top and bottom
				 *	of this row we have our row.
				 */
				if (CheckBoxList.this.getCellBounds(i, i).contains(0, y))
					return i;
			}
			
			return row;
		}
	}
	
	/**
	 *	IncrementLeadSelectionAction
	 *
	 *	This is the basic stuff used to traverse a JList either up
	 *	or down one row at a time.
	 */
	class IncrementLeadSelectionAction implements ActionListener
	{
		/**
		 *	_amount
		 *	
		 *	The incremental amount to change the selected index.
		 */
		int _amount;
		
		/**
		 *	_selectionType
		 *
		 *	Indicates how to change the selection ( ie. change
		 *	lead (focus), change selection (deselect and select entry), or
		 *	extend selection (range select));
		 */
		int _selectionType;
		
        /**
         *  IncrementLeadSelectionAction constructor
		 *
		 *	Defaults amount to -1.
         */
        protected IncrementLeadSelectionAction(int selectionType)
		{
			// Home, End, PageUp and PageDown override getNextIndex, so this default amount has no
			// effect for them.
			this(selectionType, -1);
		}
		
        /**
         *  IncrementLeadSelectionAction constructor
         */
        protected IncrementLeadSelectionAction(int selectionType, int amount)
		{
			// Set amount.
			_amount = amount;
			
			// Set selection type.
			_selectionType = selectionType;
		}
		
		/**
		 * Keys only act when the computed index is inside the model. Up on row 0, Down on the last
		 * row, and every key on an empty model do nothing.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Get next index.
			int nextIndex = getNextIndex();
			
			// Make sure that index is valid.
			if (nextIndex >= 0 && nextIndex < CheckBoxList.this.getModel().getSize())
			{
				CheckBoxList.CheckBoxListSelectionModel selectionModel = (CheckBoxList.CheckBoxListSelectionModel)CheckBoxList.this.getSelectionModel();
				
				switch(_selectionType)
				{
					case CHANGE_SELECTION: {
						// Adds the row without unchecking any others, so moving with the arrows
						// leaves a trail of checked rows.
						selectionModel.superAddSelectionInterval(nextIndex, nextIndex);
						break; }
					case EXTEND_SELECTION: {
						// The range starts at the existing anchor, or at the new row when there is
						// none.
						int anchor = CheckBoxList.this.getAnchorSelectionIndex();
						if(anchor == -1)
							anchor = nextIndex;
						selectionModel.superAddSelectionInterval(anchor, nextIndex);
						// Anchor and lead are set again after the add, so the next shift move
						// grows the range from the same anchor.
						selectionModel.setAnchorSelectionIndex(anchor);
						selectionModel.setLeadSelectionIndex(nextIndex);
						break; }
					case CHANGE_LEAD: {
						selectionModel.setLeadSelectionIndex(nextIndex);
						break; }
				}
				
				// Make sure that index is visible.
				CheckBoxList.this.ensureIndexIsVisible(nextIndex);
			}
		}
		
		/**
		 *	getNextIndex
		 *
		 *	This will return the index that is currently selected
		 *	(depending on the index and incremental amount).
		 */
		protected int getNextIndex()
		{
			// Get location information.
			int index = CheckBoxList.this.getLeadSelectionIndex();
			int size = CheckBoxList.this.getModel().getSize();
			
			// With no lead, Down starts at row 0 and Up at the last row. On an empty model the
			// result stays -1. Otherwise the amount is added, for example lead 3 with amount -1
			// gives 2.
			if(index == -1)
			{
				if(size > 0)
				{
					if(_amount > 0)
						index = 0;
					else index = size - 1;
				}
			}
			else
			{
				// Increment / decrement amount.
				index += _amount;
			}
			
			return index;
		}
	}
	
	/**
	 *	HomeAction
	 *	
	 *	This is the equivalent implementation of the "Home"
	 *	action.
	 */
	class HomeAction extends IncrementLeadSelectionAction
	{
        protected HomeAction(int selectionType)
		{
			super(selectionType);
		}
		
		protected int getNextIndex()
		{
			// Row 0 always. On an empty model actionPerformed rejects it because 0 is not below
			// size 0.
			return 0;
		}
	}
	
	/**
	 *	EndAction
	 *	
	 *	This is the equivalent implementation of the "End"
	 *	action.
	 */
	class EndAction extends IncrementLeadSelectionAction
	{
        protected EndAction(int selectionType)
		{
			super(selectionType);
		}
		
		protected int getNextIndex()
		{
			// On an empty model this is -1, which actionPerformed rejects.
			return CheckBoxList.this.getModel().getSize() - 1;
		}
	}

	/**
	*	PageUpAction
	*
	*	This is the equivalent implementation of the "PageUpAction"
	*	action.
	*/
	class PageUpAction extends IncrementLeadSelectionAction
	{
		protected PageUpAction(int selectionType)
		{
			super(selectionType);
		}

		protected int getNextIndex()
		{
			// The first press goes to the top visible row. A press with the lead already there
			// moves the view up one height, clamped at 0. For example, with 20-pixel rows and a
			// view at y = 200, height 100: first press gives row 10, second press gives row 5.
			int firstVis = CheckBoxList.this.getFirstVisibleIndex();

			// If already on the first visible index, move up one page.
			if (CheckBoxList.this.getSelectionModel().getLeadSelectionIndex() == firstVis)
			{
				Rectangle vis = CheckBoxList.this.getVisibleRect();
				vis.y = Math.max(0, vis.y - vis.height);
				firstVis = CheckBoxList.this.locationToIndex(vis.getLocation());
			}

			return firstVis;
		}
		
	}

	/**
	*	PageDownAction
	*
	*	This is the equivalent implementation of the "PageDownAction"
	*	action.
	*/
	class PageDownAction extends IncrementLeadSelectionAction
	{
		protected PageDownAction(int selectionType)
		{
			super(selectionType);
		}

		protected int getNextIndex()
		{
			// With no visible rows, the last model row is used instead.
			int lastVis = CheckBoxList.this.getLastVisibleIndex();
			// If the model isn't fully initialized.
			if (lastVis == -1)
				lastVis = CheckBoxList.this.getModel().getSize()-1;

			// If already on the last index, the amount to move is one full
			// window hieght (visible height).
			if (CheckBoxList.this.getSelectionModel().getLeadSelectionIndex() == lastVis)
			{
				Rectangle vis = CheckBoxList.this.getVisibleRect();
				// Move to the bottom pixel row of the next page.
				vis.y += (vis.height + vis.height - 1);
				lastVis = CheckBoxList.this.locationToIndex(vis.getLocation());

				if (lastVis == -1)
					lastVis = CheckBoxList.this.getModel().getSize()-1;
			}

			return lastVis;
		}
	}
}
