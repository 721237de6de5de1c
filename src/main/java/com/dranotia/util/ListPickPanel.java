package com.dranotia.util;

import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListPickPanel extends JPanel
{
  LabelResource _labels = LabelResourceManager.getLabelResource("Label");

  MVPList _leftList;

  MVPList _rightList;
  
  MVPLabel _leftLabel;
  
  MVPLabel _rightLabel;

  int _buttonFlags;

  MVPButton _addButton;

  MVPButton _addAllButton;

  MVPButton _removeButton;

  MVPButton _removeAllButton;

  Vector _orgLeftData = new Vector();

  Vector _orgRightData = new Vector();

  Vector _listeners = new Vector();
  
  Vector _selectionListeners = new Vector();

  JPanel _buttonPane = new JPanel();

  FixedWidthScrollPane _leftPane;

  FixedWidthScrollPane _rightPane;

  JPanel _rightListPanel;
  
  // Tasks that must not be moved out of the right list.
  // There is no checking or clean up of this list.
  Vector _customTasks;

  static final Font BUTTON_FONT = new Font("SansSerif", Font.BOLD, 12);

  public static final int ADD_BIT = (1 << 0);

  public static final int REMOVE_BIT = (1 << 1);

  public static final int ADDALL_BIT = (1 << 2);

  public static final int REMOVEALL_BIT = (1 << 3);

  /**
   * 255 sets every bit, so it covers all four buttons. A button exists only when its bit is set;
   * with ADD_BIT | REMOVE_BIT (3) only the add and remove buttons are built, and the other button
   * fields stay null, which is why every use is guarded by the same bit test.
   */
  public static final int ALLBUTTON_BITS = 255;
  
  public final static int LEFT = 1;
  
  public final static int RIGHT = 2;

  public ListPickPanel(String titleResource, String leftLabel, String rightLabel)
  {
    this(titleResource, leftLabel, rightLabel, ALLBUTTON_BITS, null, null);
  }

  public ListPickPanel(String titleResource, String leftLabel)
  {
    // The first argument becomes the left label text and the second the right label text; the
    // title is always empty here.
    this("", titleResource, leftLabel, ALLBUTTON_BITS, null, null);
  }
  
  public ListPickPanel(String titleResource)
  {
    this(titleResource, "", "", ALLBUTTON_BITS, null, null);
  }

  public ListPickPanel()
  {
    this("", "", "", ALLBUTTON_BITS, null, null);
  }
  
  public ListPickPanel(String titleResource, String leftLabel, String rightLabel, int buttonFlags)
  {
	  this(titleResource, leftLabel, rightLabel, buttonFlags, null, null);
  }
  
  public ListPickPanel(String titleResource, String leftLabel, String rightLabel, int buttonFlags, String leftHelpText, String rightHelpText)
  {

    setLayout(new GridBagLayout());
    String titleStr = _labels.getString(titleResource);
    // A string wrapped in *** on both ends is treated as no title.
    if (titleStr.startsWith("***") && titleStr.endsWith("***"))
      titleStr = "";

    setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), titleStr));
    GridBagConstraints gbc = new GridBagConstraints();

    _buttonFlags = buttonFlags;

    // Setup "possible" title:
    _leftLabel = new MVPLabel(leftLabel);
    gbc.gridx = 0;
    gbc.weightx = 1;
    gbc.gridy = 0;
    gbc.weighty = 0.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 5, 0);
    this.add(_leftLabel, gbc);

    if (leftHelpText != null)
    {
      gbc.gridx ++;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(0, 5, 5, 0);
      this.add(new MVPHelpButton(_leftLabel, leftHelpText), gbc);
    }
    
    // Setup "possible" list:
    _leftList = new MVPList(getLeftListModel());
    _leftLabel.setLabelFor(_leftList);
    // The accessible description is the raw label argument, not a resource lookup.
    AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleDescription(leftLabel, _leftList);
    _leftList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _leftList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent evt)
      {
        // The add button tracks both the panel's enabled state and whether anything is selected on
        // the left.
        if ((_buttonFlags & ADD_BIT) != 0)
          _addButton.setEnabled(ListPickPanel.this.isEnabled() && (!_leftList.isSelectionEmpty()));
        
        Enumeration listeners = _selectionListeners.elements();
        while (listeners.hasMoreElements())
        {
          ListPickPanelSelectionListener listener = (ListPickPanelSelectionListener) listeners.nextElement();			

          listener.valueChanged(ListPickPanel.this, LEFT, evt);
        }
      }
    });

    // Double-click moves the left selection right through the same path as the add button.
    _leftList.setDoubleClickAction(new AbstractAction("doubleClick")
    {
      public void actionPerformed(ActionEvent e)
      {
        onAdd();
      }
    });

    _leftList.getModel().addListDataListener(new ListDataListener()
    {
      public void intervalAdded(ListDataEvent evt)
      {
        contentsChanged(evt);
      }

      public void intervalRemoved(ListDataEvent evt)
      {
        contentsChanged(evt);
      }

      public void contentsChanged(ListDataEvent evt)
      {
        // All list data changes come here, so add-all is enabled only while the panel is enabled
        // and the left list has items.
        if ((_buttonFlags & ADDALL_BIT) != 0)
          _addAllButton.setEnabled(ListPickPanel.this.isEnabled() && (_leftList.getModel().getSize() > 0));
      }
    });
      
	_leftList.addKeyListener(new KeyAdapter()
	{
		public void keyPressed(KeyEvent evt)
		{
			// if the list is enabled go through the motion of selecting items
			if( _leftList.isEnabled() == true
				/* we skip validation of these keys to preserve normal functionality */
				&& evt.getKeyCode() != KeyEvent.VK_UP && evt.getKeyCode() != KeyEvent.VK_DOWN
				&& !evt.isAltDown() && !evt.isControlDown() && !evt.isMetaDown() )
			{
				// loop around once and find the first match
				int selectedIndex = _leftList.getSelectedIndex();
				ListModel model = _leftList.getModel();
				String checkString = ( "" + evt.getKeyChar() ).toLowerCase();
				
				for ( int i = selectedIndex + 1; i < model.getSize(); i++)
				{
					if(model.getElementAt(i).toString().toLowerCase().startsWith(checkString))
					{
						_leftList.setSelectedIndex(i);
						_leftList.ensureIndexIsVisible(i);
						evt.consume();
						return;
					}
				}
				for ( int i = 0; i < selectedIndex; i++)
				{
					if(model.getElementAt(i).toString().toLowerCase().startsWith(checkString))
					{
						_leftList.setSelectedIndex(i);
						_leftList.ensureIndexIsVisible(i);
						evt.consume();
						return;
					}
				}
			}
		}
	});

	// setup the left list pane:
    _leftPane = new FixedWidthScrollPane(_leftList);
    gbc.gridx = 0;
    gbc.weightx = 1.0;
    gbc.gridy++; // 1
    gbc.weighty = 1.0; // expand to use all extra space
    // The pane spans the label column and the help-button column above it.
    gbc.gridwidth = 2; // take up 2 cell widths
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    this.add(_leftPane, gbc);

    // Setup the top-down button panel between the lists:
    _buttonPane = new JPanel(new GridLayout(0, 1, 2, 2));

    if ((_buttonFlags & ADD_BIT) != 0)
    {
      _addButton = new MVPButton("MoveSelectedItemRight");
      _addButton.setEnabled(false);
      _addButton.setFont(BUTTON_FONT);
      _addButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          onAdd();
        }
      });
      _buttonPane.add(_addButton);
    }

    if ((_buttonFlags & ADDALL_BIT) != 0)
    {
      _addAllButton = new MVPButton("MoveAllItemsRight");
      _addAllButton.setEnabled(false);
      _addAllButton.setFont(BUTTON_FONT);
      _addAllButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          onAddAll();
        }
      });
      _buttonPane.add(_addAllButton);
    }

    if ((_buttonFlags & REMOVE_BIT) != 0)
    {
      _removeButton = new MVPButton("MoveSelectedItemLeft");
      _removeButton.setEnabled(false);
      _removeButton.setFont(BUTTON_FONT);
      _removeButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          onRemove();
        }
      });
      _buttonPane.add(_removeButton);
    }

    if ((_buttonFlags & REMOVEALL_BIT) != 0)
    {
      _removeAllButton = new MVPButton("MoveAllItemsLeft");
      _removeAllButton.setEnabled(false);
      _removeAllButton.setFont(BUTTON_FONT);
      _removeAllButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          onRemoveAll();
        }
      });
      _buttonPane.add(_removeAllButton);
    }

    // gridx is 0 here, so the button column is 2, between the two-column-wide left pane (columns 0
    // and 1) and the right label and pane starting at column 3.
    gbc.gridx += 2;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.gridwidth = 1;
    // The button pane spans the label row and the list row so it sits beside both.
    gbc.gridheight = 2;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 5, 0, 5);
    this.add(_buttonPane, gbc);

    // Setup "selected" title:
    _rightLabel = new MVPLabel(rightLabel);
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.gridy = 0;
    gbc.weighty = 0.0;
    gbc.gridheight = 1; // take up my 1 cell height
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 5, 0);
    this.add(_rightLabel, gbc);

    if (rightHelpText != null)
    {
      // Setup help button:
      gbc.gridx ++;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(0, 5, 5, 0);
      this.add(new MVPHelpButton(_rightLabel, rightHelpText), gbc);
    }    

    // Setup "selected" list:
    _rightList = new MVPList(getRightListModel());
    _rightLabel.setLabelFor(_rightList);
    AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleDescription(rightLabel, _rightList);
    _rightList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _rightList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent evt)
      {        
    	  if ((_buttonFlags & REMOVE_BIT) != 0)
      	{
    		// Checking to see if this is a custom task.  If it is then we don't want to enable
    		// the remove button.
  		_removeButton.setEnabled(ListPickPanel.this.isEnabled() && (!_rightList.isSelectionEmpty()) && isSelectionRemovable());
	    }
    	  
        Enumeration listeners = _selectionListeners.elements();
        while (listeners.hasMoreElements())
        {
          ListPickPanelSelectionListener listener = (ListPickPanelSelectionListener) listeners.nextElement();			

          listener.valueChanged(ListPickPanel.this, RIGHT, evt);
        }
      }
    });

    _rightList.setDoubleClickAction(new AbstractAction("doubleClick")
    {
      public void actionPerformed(ActionEvent e)
      {
      	// onRemove() actually removes the selection from the list,
      	// so opt to check here instead of have the listener check the selection
    		
  		// onRemove itself does no custom-task check, so this guard is the only thing stopping a
  		// custom task from being moved by double-click.
  		if(isSelectionRemovable()){
  			onRemove();
  		}
      }
    });

    _rightList.getModel().addListDataListener(new ListDataListener()
    {
      public void intervalAdded(ListDataEvent evt)
      {
        contentsChanged(evt);
      }

      public void intervalRemoved(ListDataEvent evt)
      {
        contentsChanged(evt);
      }

      public void contentsChanged(ListDataEvent evt)
      {
        if ((_buttonFlags & REMOVEALL_BIT) != 0)
        {
        	// Checking for a custom task.
        	boolean isCustomTask = true;
    			// isCustomTask stays true unless every item left on the right is a custom task;
    			// with 2 custom tasks and 2 items remove-all is disabled, with 3 items it is
    			// enabled.
    			if (_customTasks != null && _customTasks.size() > 0)
          	{
    				if(_customTasks.size() == _rightList.getModel().getSize())
    					isCustomTask = false;
          	}
          _removeAllButton.setEnabled(ListPickPanel.this.isEnabled() && (_rightList.getModel().getSize() > 0) && (isCustomTask));
        }
      }
    });

	// Add a key listener to the options list.
		_rightList.addKeyListener( new KeyAdapter()
		{
			public void keyPressed( KeyEvent evt )
			{
				// if the list is enabled go through the motion of selecting
				// items
				if( _rightList.isEnabled() && evt.getKeyCode() != KeyEvent.VK_UP && evt.getKeyCode() != KeyEvent.VK_DOWN
						&& // we skip over up/down so we can keep normal key behavior
						!evt.isAltDown() && !evt.isControlDown() && !evt.isMetaDown() )
				{
					// loop around once and find the first match
					int selectedIndex = _rightList.getSelectedIndex();
					ListModel model = _rightList.getModel();
					// Matching is on toString() of each element, lowercased on both sides.
					String checkString = ("" + evt.getKeyChar()).toLowerCase();

					for( int i = selectedIndex + 1; i < model.getSize(); i++ )
					{
						if( model.getElementAt( i ).toString().toLowerCase().startsWith( checkString ) )
						{
							_rightList.setSelectedIndex( i );
							_rightList.ensureIndexIsVisible( i );
							evt.consume();
							return;
						}
					}					
					for( int i = 0; i < selectedIndex; i++ )
					{
						if( model.getElementAt( i ).toString().toLowerCase().startsWith( checkString ) )
						{
							_rightList.setSelectedIndex( i );
							_rightList.ensureIndexIsVisible( i );
							evt.consume();
							return;
						}
					}
				}
			}
		} );

    
    // setup the right list pane:
    _rightPane = new FixedWidthScrollPane(_rightList);
    // Column 3 is set outright because a right help button would have moved gridx to 4.
    gbc.gridx = 3;
    gbc.weightx = 1.0;
    gbc.gridy++; // 1
    gbc.weighty = 1.0; // expand to use all extra space
    gbc.gridwidth = 2; // take up 2 cell widths
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    this.add(_rightPane, gbc);
  }

  public void addItemToLeft(Object obj)
  {
    // Add this object to the backup data, incase of cancels:
    _orgLeftData.addElement(obj);

    this.onAddItemToLeft(obj);
  }

  public void addItemToRight(Object obj)
  {
    // Add this object to the backup data, incase of cancels:
    _orgRightData.addElement(obj);

    this.onAddItemToRight(obj);
  }

  /**
   * The new listener first gets the changes already made, so it sees the same net state as
   * listeners registered from the start: right items not in the original right data come as
   * itemAdded, left items not in the original left data as itemRemoved. It is registered only
   * after this replay.
   */
  public void addListener(ListPickPanelListener listener)
  {
    // automatically add the current Right list items & the removed Left list items
    Enumeration addEnum = getItemsAddedToRight().elements();
    while (addEnum.hasMoreElements())
    {
      listener.itemAdded(this, addEnum.nextElement());
    }

    Enumeration removeEnum = getItemsAddedToLeft().elements();
    while (removeEnum.hasMoreElements())
    {
      listener.itemRemoved(this, removeEnum.nextElement());
    }

    _listeners.addElement(listener);
  }

  public void addSelectionListener(ListPickPanelSelectionListener listener)
  {
		_selectionListeners.addElement(listener);
  }
  
  public Vector getItemsAddedToLeft()
  {
    Vector addedVector = new Vector();
    ListModel listModel = _leftList.getModel();

    for (int i = 0; i < listModel.getSize(); i++)
    {
      Object obj = listModel.getElementAt(i);
      // Comparison uses contains, so an item counts as user-added only if no equal object was in
      // the backup data.
      if (!_orgLeftData.contains(obj))
        addedVector.addElement(obj);
    }

    return addedVector;
  }

  public Vector getItemsAddedToRight()
  {
    Vector addedVector = new Vector();
    ListModel listModel = _rightList.getModel();

    for (int i = 0; i < listModel.getSize(); i++)
    {
      Object obj = listModel.getElementAt(i);
      if (!_orgRightData.contains(obj))
        addedVector.addElement(obj);
    }

    return addedVector;
  }

  public MVPList getLeftList()
  {
    return _leftList;
  }

  public Vector getLeftListContents()
  {
    Vector tempVect = new Vector();
    ListModel model = _leftList.getModel();
    for (int i = 0; i < model.getSize(); i++)
      tempVect.addElement(model.getElementAt(i));
    return tempVect;
  }

  public MVPList getRightList()
  {
    return _rightList;
  }

  public Vector getRightListContents()
  {
    Vector tempVect = new Vector();
    ListModel model = _rightList.getModel();
    for (int i = 0; i < model.getSize(); i++)
      tempVect.addElement(model.getElementAt(i));
    return tempVect;
  }

  public boolean leftListContains(Object obj)
  {
    return getLeftListContents().contains(obj);
  }

  public void removeItemFromLeft(Object obj)
  {
    // Remove this object from the backup data, incase of cancels:
    _orgLeftData.removeElement(obj);

    this.onRemoveItemFromLeft(obj);
  }

  public void removeItemFromRight(Object obj)
  {
    // Remove this object from the backup data, incase of cancels:
    _orgRightData.removeElement(obj);

    this.onRemoveItemFromRight(obj);
  }

  public void removeListener(ListPickPanelListener listener)
  {
    _listeners.removeElement(listener);
  }

  public void removeSelectionListener(ListPickPanelSelectionListener listener)
  {
		_selectionListeners.removeElement(listener);
  }

  public boolean rightListContains(Object obj)
  {
    return getRightListContents().contains(obj);
  }

  public void setBackground(Color color)
  {
    super.setBackground(color);

    for (int i = 0; i < this.getComponentCount(); i++)
      this.setComponentBackground(this.getComponent(i), color);

    // This override can run during JPanel construction, before this class's field initializers,
    // while _buttonPane is still null; the catch covers that call.
    try
    {
      _buttonPane.setBackground(color);
    }
    catch (NullPointerException ex)
    {
      // ignore
    }
  }

  /**
   * Containers with children get the color and are walked recursively; leaf JButtons keep their
   * own background.
   */
  public void setComponentBackground(Component c, Color color)
  {
    if (c instanceof Container && ((Container) c).getComponentCount() > 0)
    {
      c.setBackground(color);
      for (int i = 0; i < ((Container) c).getComponentCount(); i++)
        this.setComponentBackground(((Container) c).getComponent(i), color);
    }
    else if (!(c instanceof JButton)) // Do not change the button's
                                      // background!
      c.setBackground(color);
  }

  /**
   * The Vector is kept by reference, and button states are not recomputed here; they update on the
   * next selection, content or enabled change.
   */
  public void setCustomizableTasks(Vector value)
  {
    _customTasks = value;
  }

  /**
   * @return false when any value selected in the right list is one of the custom tasks, which are
   *         not removed
   */
  private boolean isSelectionRemovable()
  {
    Object[] tgtValues = _rightList.getSelectedValues();
    for (int v = 0; v < tgtValues.length; v++)
    {
      if (tgtValues[v] instanceof Task && _customTasks != null && _customTasks.contains(tgtValues[v]))
      {
        return false;
      }
    }
    return true;
  }
  
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    
    // Only the first selected right value decides whether remove stays enabled; remove-all is also
    // disabled when the custom tasks fill the right list.
    boolean isRemovable = true;
    boolean isNotLastTask = true;
    
		Object tgtValue = _rightList.getSelectedValue();
		if (tgtValue instanceof Task)
		{
   		Task tgtTask = (Task) tgtValue;
   		if (_customTasks != null && _customTasks.size() > 0)
       {
   			if(_customTasks.contains(tgtTask))
   			{
   				isRemovable = false;
   			}
   			
   			// The remove-all check here is reached only when the selected right value is a Task,
   			// and it uses >= where the data listener uses ==.
   			if (_customTasks.size() >= _rightList.getModel().getSize())
   			{
   				isNotLastTask = false;
   			}
       }
    }
   
    _leftLabel.setEnabled(enabled);
    _rightLabel.setEnabled(enabled);
    _leftList.setEnabled(enabled);
    _rightList.setEnabled(enabled);
    ((TitledBorder) this.getBorder()).setTitleColor(enabled ? Color.black : Color.gray);

    if ((_buttonFlags & ADD_BIT) != 0)
      _addButton.setEnabled(enabled && !_leftList.isSelectionEmpty());

    if ((_buttonFlags & ADDALL_BIT) != 0)
      _addAllButton.setEnabled(enabled && _leftList.getModel().getSize() != 0);

    if ((_buttonFlags & REMOVE_BIT) != 0)
      _removeButton.setEnabled(enabled && !_rightList.isSelectionEmpty() && isRemovable);

    if ((_buttonFlags & REMOVEALL_BIT) != 0)
    {
      _removeAllButton.setEnabled(enabled && _rightList.getModel().getSize() != 0 && isNotLastTask);
    }
  }

  /**
   * Makes the top left label point to string.
   */
  public void setLeftLabel(String labelString)
  {
    _leftLabel.setText(labelString);
    _leftLabel.invalidate();
    _leftLabel.revalidate();
    _leftLabel.repaint();
  }

  /**
   * Sets the contents of the Left list.
   */
  public void setLeftList(Vector list)
  {
    // Get a reference to the left's list model:
    ListModel model = _leftList.getModel();

    // Empty the left list:
    while (model.getSize() > 0)
      this.onRemoveItemFromLeft(model.getElementAt(0));

    // Add all of these new elements:
    Enumeration elements = list.elements();
    while (elements.hasMoreElements())
      this.onAddItemToLeft(elements.nextElement());

    // Update the backup, incase of cancels:
    _orgLeftData = (Vector) list.clone();
  }

  /**
   * Makes the top right label point to string.
   */
  public void setRightLabel(String labelString)
  {
    _rightLabel.setText(labelString);
    _rightLabel.invalidate();
    _rightLabel.revalidate();
    _rightLabel.repaint();
  }

  /**
   * Sets the contents of the Right list.
   */
  public void setRightList(Vector list)
  {
    // Get a reference to the right's list model:
    ListModel model = _rightList.getModel();

    // Empty the right list:
    while (model.getSize() > 0)
    {
      this.onRemoveItemFromRight(model.getElementAt(0));
    }

    // Add all of these new elements:
    Enumeration elements = list.elements();
    while (elements.hasMoreElements())
    {
      this.onAddItemToRight(elements.nextElement());
    }

    // Update the backup, incase of cancels:
    _orgRightData = (Vector) list.clone();
  }

  /**
   * This provides a means for subclasses of ListPickPanel to override the
   * model that is assigned to the left list box.
   */
  protected ListModel getLeftListModel()
  {
    return new SortedListModel();
  }

  /**
   * This provides a means for subclasses of ListPickPanel to override the
   * model that is assigned to the right list box.
   */
  protected ListModel getRightListModel()
  {
    return new SortedListModel();
  }

  /**
   * The add button was pressed.
   */
  protected void onAdd()
  {
    // Get all selected items:
    Object[] selectedObjects = _leftList.getSelectedValues();

    // Clear the selection, seems to be a natural next step for the user:
    _leftList.clearSelection();

    // Add all of these values to the right list, and remove from the left:
    for (int i = 0; i < selectedObjects.length; i++)
    {
      // Each item is added to the target before it is removed from the source, and listeners are
      // told after both steps, one item at a time.
      this.onAddItemToRight(selectedObjects[i]);
      this.onRemoveItemFromLeft(selectedObjects[i]);

      // And then let the add listener's know this:
      Enumeration elements = _listeners.elements();
      while (elements.hasMoreElements())
      {
        ListPickPanelListener listener = (ListPickPanelListener) elements.nextElement();
        listener.itemAdded(this, selectedObjects[i]);
      }
    }
  }

  /**
   * The add all button was pressed.
   */
  protected void onAddAll()
  {
    // Completely deselect all values in the left list:
    _leftList.clearSelection();

    // Get a reference to the left list's model:
    ListModel model = _leftList.getModel();

    // Remove the top element until empty:
    while (model.getSize() > 0)
    {
      // Get the 0 object, and transfer it from the left list to the right:
      Object selectedObject = model.getElementAt(0);
      this.onAddItemToRight(selectedObject);
      this.onRemoveItemFromLeft(selectedObject);

      // Notify all listeners of the addition:
      Enumeration elements = _listeners.elements();
      while (elements.hasMoreElements())
      {
        ListPickPanelListener listener = (ListPickPanelListener) elements.nextElement();
        listener.itemAdded(this, selectedObject);
      }
    }
  }

  /**
   * This method handles the addition of the object to the left.
   */
  protected void onAddItemToLeft(Object obj)
  {
    // The model is cast to SortedListModel, so a subclass that overrides getLeftListModel or
    // getRightListModel with another model type must also override these four add and remove
    // hooks.
    ListModel model = _leftList.getModel();
    ((SortedListModel) model).addItem(obj);
  }

  /**
   * This method handles the addition of the object to the right.
   */
  protected void onAddItemToRight(Object obj)
  {
    ListModel model = _rightList.getModel();
    ((SortedListModel) model).addItem(obj);
  }

  /**
   * The remove button was pressed.
   */
  protected void onRemove()
  {
    // Get all selected items:
    Object[] selectedObjects = _rightList.getSelectedValues();

    // Clear the selection, seems to be a natural next step for the user:
    _rightList.clearSelection();

    // Add all of these values to the left list, and remove from the right:
    for (int i = 0; i < selectedObjects.length; i++)
    {
      this.onAddItemToLeft(selectedObjects[i]);
      this.onRemoveItemFromRight(selectedObjects[i]);

      // And then let the add listener's know this:
      Enumeration elements = _listeners.elements();
      while (elements.hasMoreElements())
      {
        ListPickPanelListener listener = (ListPickPanelListener) elements.nextElement();
        listener.itemRemoved(this, selectedObjects[i]);
      }
    }
  }

  /**
   * The remove all button was pressed.
   */
  protected void onRemoveAll()
  {
    // Completely deselect all values in the right list:
    _rightList.clearSelection();

    // Get a reference to the right list's model:
    ListModel model = _rightList.getModel();

    // Remove elements, skipping custom tasks, until empty or out of range:
    int count=0;
    // Custom tasks are skipped by moving count past them rather than removing them, so the loop
    // can only end when the list empties or getElementAt(count) throws because count reached the
    // size; the catch turns that throw into the exit. For a right list A, C, B with C custom: A
    // moves, C bumps count to 1, B moves, then index 1 of the one-item list throws and the loop
    // stops.
    while (model.getSize() > 0)
    {
	  try
	  {
	    // Get the object at count, and transfer it from the right list to the left:
	    Object selectedObject = model.getElementAt(count);
	    boolean isCustomTask = true;
	    if (_customTasks != null && _customTasks.size() > 0)
	    {
	  	  if (selectedObject instanceof Task && _customTasks.contains(selectedObject))
	  	  {
	  		  isCustomTask = false;
	  		  count++;
	  	  }
	    }
	    if (isCustomTask)
	    {
		    this.onAddItemToLeft(selectedObject);
		    this.onRemoveItemFromRight(selectedObject);
	  
		    // Notify all listeners of the removal:
		    Enumeration elements = _listeners.elements();
		    while (elements.hasMoreElements())
		    {
		      ListPickPanelListener listener = (ListPickPanelListener) elements.nextElement();
		      listener.itemRemoved(this, selectedObject);
		    }
	    }
	  }
	  catch (Exception e)
	  {
		  // Got an exception so break out of this loop.
		  break;
	  }
    }
  }

  /**
   * This method handles the removal of the object from the left.
   */
  protected void onRemoveItemFromLeft(Object obj)
  {
    ListModel model = _leftList.getModel();
    ((SortedListModel) model).removeItem(obj);
  }

  /**
   * This method handles the removal of the object from the right.
   */
  protected void onRemoveItemFromRight(Object obj)
  {
    ListModel model = _rightList.getModel();
    ((SortedListModel) model).removeItem(obj);
  }

  /**
   * Scroll pane that reports the larger of the left and right panes' sizes,
   * so both lists get the same width in the parent layout.
   */
  class FixedWidthScrollPane extends JScrollPane
  {
    Dimension _maximumSize = null;

    Dimension _minimumSize = null;

    Dimension _preferredSize = null;

    protected FixedWidthScrollPane(MVPList component)
    {
      super(component);
      this.setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    
    /**
     * Both panes report the larger of the two panes' sizes on each axis. For a left preferred size
     * of 120x200 and a right one of 90x250, both report 120x250. Until both panes exist, for
     * example while the left pane is being built, each falls back to its own size.
     */
    public Dimension getMaximumSize()
    {
      if (_leftPane != null && _rightPane != null)
      {
        if (_maximumSize == null)
        {
          Dimension leftMaximumSize = _leftPane.getSuperMaximumSize();
          Dimension rightMaximumSize = _rightPane.getSuperMaximumSize();

          _maximumSize = new Dimension(//
              leftMaximumSize.width > rightMaximumSize.width ? leftMaximumSize.width : rightMaximumSize.width,//
              leftMaximumSize.height > rightMaximumSize.height ? leftMaximumSize.height : rightMaximumSize.height);
        }
        return _maximumSize;
      }
      else
      {
        return super.getMaximumSize();
      }
    }

    public Dimension getMinimumSize()
    {
      if (_leftPane != null && _rightPane != null)
      {
        if (_minimumSize == null)
        {
          Dimension leftMinimumSize = _leftPane.getSuperMinimumSize();
          Dimension rightMinimumSize = _rightPane.getSuperMinimumSize();

          _minimumSize = new Dimension(//
              leftMinimumSize.width > rightMinimumSize.width ? leftMinimumSize.width : rightMinimumSize.width,//
              leftMinimumSize.height > rightMinimumSize.height ? leftMinimumSize.height : rightMinimumSize.height);
        }
        return _minimumSize;
      }
      else
      {
        return super.getMinimumSize();
      }
    }

    public Dimension getPreferredSize()
    {
      if (_leftPane != null && _rightPane != null)
      {
        if (_preferredSize == null)
        {
          Dimension leftPreferredSize = _leftPane.getSuperPreferredSize();
          Dimension rightPreferredSize = _rightPane.getSuperPreferredSize();

          _preferredSize = new Dimension(//
              leftPreferredSize.width > rightPreferredSize.width ? leftPreferredSize.width : rightPreferredSize.width,//
              leftPreferredSize.height > rightPreferredSize.height ? leftPreferredSize.height : rightPreferredSize.height);
        }
        return _preferredSize;
      }
      else
      {
        return super.getPreferredSize();
      }
    }

    /**
     * Once the shared size is cached these return it instead of the pane's own size, and the cache
     * is never cleared, so the first combined size stays fixed for the life of the panel.
     */
    protected Dimension getSuperMaximumSize()
    {
      if (_maximumSize == null)
        return super.getMaximumSize();

      return _maximumSize;
    }

    protected Dimension getSuperMinimumSize()
    {
      if (_minimumSize == null)
        return super.getMinimumSize();

      return _minimumSize;
    }

    protected Dimension getSuperPreferredSize()
    {
      if (_preferredSize == null)
        return super.getPreferredSize();

      return _preferredSize;
    }
  }
}
