package com.dranotia.markvision.tasks.customtable;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.OrderedListPickPanel;
import com.dranotia.util.OrderedListPickPanelListener;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
This panel contains the user interface, and funcitonality, for adding and modifying custom tables.
*/
public class CustomTablePanel extends MVPanel implements EventListener, OrderedListPickPanelListener, ActionListener, DocumentListener
{
  /**
  A string to display while information is being loaded from the server.
  */
  static String LOADING_DISPLAY = _labels.getString("Loading...");

  /**
  The output conduit ID of the global persistent data structure.
  */
  String _globalData;

  /**
  The output conduit ID of the user-specific persistent data structure.
  */
  String _userData;

  /**
  The internal identifier for this table within the global persistent data structure.
  */
  String _table;

  /**
  The text field where the user enters the name of the custom table.
  */
  JTextField _name = new JTextField(15);

  /**
  The list pick pnael used to select which columns are part of the custom table.
  */
  OrderedListPickPanel _columnLists;

  /**
  Displays the columns included in this table, and lets them be sorted by each one.
  */
  MVPComboBox _sortList = new MVPComboBox(new SortedComboBoxModel());

  /**
  The ascending sort order radio button.
  */
  MVPRadioButton _sortAscendingButton;

  /**
  The descending sort order radio button.
  */
  MVPRadioButton _sortDescendingButton;

  /**
  The currently selected column to sort table on.
  */
  String _sortColumn = new String();

  /**
  Determines whether the current sort column should be sorted in ascending order.
  */
  boolean _sortAscending = true;

  /**
  The undo button.
  */
  MVPButton _undoButton;

  /**
  The apply button.
  */
  MVPButton _applyButton;

  /**
  The check box that puts this table on the frequent tasks list.
  */
  MVPCheckBox _setOnFrequent;

  /**
  A list of frequent tasks as item IDs.
  */
  Vector _frequentTasks = new Vector(10, 2);

  /**
  Determines whether this panel should be a "new custom table" panel or not.
  */
  boolean _newtable;

  /**
  Constructs a custom table panel for the table named by the "Target" entry of the given table.
  
  @param conduit The output conduit to communicate with MarkVision.
  @param old The hashtable holding the table ID under "Target".
  */
  public CustomTablePanel(OutputConduit conduit, Hashtable old)
  {
    // The hashtable must hold a String under "Target", because the delegated constructor
    // dereferences it.
    this(conduit, (String)old.get("Target"));
  }

  /**
  Constructs a new custom table panel.
  
  @param conduit The output conduit to communicate with MarkVision.
  */
  public CustomTablePanel(OutputConduit conduit)
  {
    this(conduit, "NewTable");
  }

  /**
  Constructs a new custom table panel.
  
  @param conduit The output conduit used to communcate with MarkVision.
  @param table The table ID.
  */
  private CustomTablePanel(OutputConduit conduit, String table)
  {
    // Initialize state.
    super(conduit);
    _table = table;
    // A table ID of "NewTable" or one starting with "CopyOf" makes this a new table. For a copy,
    // the prefix is stripped so that "CopyOfCustomTable3" becomes "CustomTable3", which is the key
    // that initialize() reads the source data from.
    _newtable = _table.equals("NewTable") || _table.startsWith("CopyOf");
    if(_table.startsWith("CopyOf"))
    {
      _table = _table.substring("CopyOf".length());
    }

    // Setup dialog components.
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setLayout(new BorderLayout());


    // Set-up the name panel.
    JPanel columns = new JPanel();
    columns.setLayout(new GridBagLayout());

    // Construct the top constraints.
    GridBagConstraints top = new GridBagConstraints();
    top.anchor = GridBagConstraints.NORTHWEST;
    top.fill = GridBagConstraints.HORIZONTAL;
    top.gridx = 0;
    top.weightx = 0.0;
    top.gridy = 0;
    top.weighty = 0.0;
    top.insets = new Insets(0,3,5,2);

		// Add the 'name' input field
		columns.add(new MVPLabel("Name", _name), top);
		_name.getDocument().addDocumentListener(this);
		_name.getAccessibleContext().setAccessibleName("NameTextField");
		// The field stays disabled until event() fills it with loaded or default data.
		_name.setEnabled(false);
		
    top.gridx++;
    top.weightx = 1.0;
		columns.add(_name, top);

		// Add the frequent task check box
		_setOnFrequent = new MVPCheckBox("FrequentTask");
		_setOnFrequent.addActionListener(this);
		
		top.gridx++;
		top.anchor = GridBagConstraints.NORTHEAST;
		top.insets = new Insets(0,0,0,0);
		columns.add(_setOnFrequent, top);

		add(columns, BorderLayout.NORTH);

    // Add the column list on top.
    columns = new JPanel();
    columns.setLayout(new GridBagLayout());
    _columnLists = new OrderedListPickPanel("", "AvailableColumns", "ColumnsInUse", 11, "TableAvailableColumns", "TableColumnsInUse");
    _columnLists.addListener(this);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    columns.add(_columnLists, constraints);

    // Add the sort panel on the bottom.
    JPanel sortPanel = new JPanel();
    sortPanel.setLayout(new GridLayout(0, 1));

    // Add the sort by label.
    JPanel sortByPanel = new JPanel();
    sortByPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    sortByPanel.add(new MVPLabel("SortByColumn", _sortList));
    sortByPanel.add(new MVPHelpButton(_sortList, "TableSort"));
    sortPanel.add(sortByPanel);

    // Add the sort by list.
    JPanel list = new JPanel();
    list.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    _sortList.getAccessibleContext().setAccessibleName("SortColumnList");
    _sortList.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        onSortSelection();
      }
    });
    // Two listeners are registered. The anonymous one tracks the sort column, while this one
    // updates the buttons. event() detaches only this one.
    _sortList.addActionListener(this);
    list.add(_sortList);
    sortPanel.add(list);

    // Add the sort order radio buttons.
    JPanel order = new JPanel();
    order.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    MVPRadioButtonGroup group = new MVPRadioButtonGroup();
    _sortAscendingButton = new MVPRadioButton("Ascending");
    _sortAscendingButton.addActionListener(this);
    order.add(_sortAscendingButton);
    group.add(_sortAscendingButton);
    _sortDescendingButton = new MVPRadioButton("Descending");
    _sortDescendingButton.addActionListener(this);
    order.add(_sortDescendingButton);
    group.add(_sortDescendingButton);
    sortPanel.add(order);

    // Add the sort panel to the column panel.
    constraints.anchor = GridBagConstraints.SOUTHEAST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridy++;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(5, 0, 0, 0);
    columns.add(sortPanel, constraints);
    add(columns, BorderLayout.CENTER);

    // Setup the button panel.
    JPanel buttons = new JPanel();
    buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
    // New tables show "Cancel". It changes to "Undo" after the first apply creates the table.
    _undoButton = new MVPButton(_newtable ? "Cancel" : "Undo");
    _undoButton.setEnabled(false);
    _undoButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        refresh();
      }
    });
    buttons.add(_undoButton);
    _applyButton = new MVPButton("Apply");
    _applyButton.setEnabled(false);
    _applyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        synchronize();
      }
    });
    buttons.add(_applyButton);
    buttons.add(new MVPContextHelpButton(conduit, "tips_custom_tables"));
    add(buttons, BorderLayout.SOUTH);
  }

  /**
  Initializes this object.
  */
  public void initialize()
  {
    // Load the column list.
    loadColumns();
    
		// Add this is as an observer of the user-specific frequent tasks list.
    try
    {
      // The user data ID and its frequent task observer are set up only once. Later calls to
      // initialize(), made through refresh(), reuse them.
      if(_userData == null)
      {
        _userData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
				_conduit.addObserver(_userData, "MarkVision.FrequentTasks", this);
				
				// Load the current frequent tasks.
				try{
					Element ele = _conduit.callMethod(_userData, "getData", new ListElem().add("MarkVision").add("FrequentTasks"));
					// The initial list goes through event(), the same path as server
					// notifications. If it cannot be read, the list stays empty and the check box
					// unchecked.
					event(_userData, "MarkVision.FrequentTasks", ele);
				}catch(MethodException me){}      
      }

      // Get the global-persistent-data-structure the list of tables exist under.
      if(_globalData == null)
      {
        // _globalData must be set before getUniqueName() and the getData calls below use it.
        _globalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      }

      // Load the table data, if this is not a new table.
      if(!_newtable)
      {
        // Add this as an observer of the global custom tables.
        _conduit.addObserver(_globalData, "MarkVision.CustomTables." + _table, this);
      }

      // If this is a new table, then setup a default table.
      if(_newtable)
      {
        // If this is an entirely new table, then use the defaults.
        if(_table.equals("NewTable"))
        {
          MapElem data = new MapElem();
          data.addChild("name", new StringElem(getUniqueName()));
          // A new table starts with one column. Its sort column is still the empty string and the
          // order is ascending.
          data.addChild("columns", new ListElem().add("Device.category"));
          data.addChild("sortColumn", new StringElem(_sortColumn));
          data.addChild("ascending", BooleanElem.valueOf(_sortAscending));
          event(_globalData, null, data);
        }
        // Otherwise copy the original data.
        else
        {
          // Copy the custom table data.
          Element copy = _conduit.callMethod(_globalData, "getData", new ListElem()
            .add("MarkVision")
            .add("CustomTables." + _table));
          // The copy keeps the source's columns and sort but is renamed with the "CopyOfX" label.
          // It is only stored on apply, under a new key.
          copy.setChild("name", new StringElem(MessageFormat.format(_labels.getString("CopyOfX"), copy.getChild("name").stringValue())));
          event(_globalData, "MarkVision.CustomTables." + _table, copy);
        }

        // Update the panel state on the Swing thread.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // Will enable the apply button, if possible.
            actionPerformed(null);

            // Fire that this wizard state has changed.
            eventOccurred(CustomTablePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          }
        });
      }
      else
      {
        event(_globalData, "MarkVision.CustomTables." + _table, _conduit.callMethod(_globalData, "getData", new ListElem()
          .add("MarkVision")
          .add("CustomTables." + _table)));
      }
    }
    catch(OutputConduitException exception)
    {
      // If the server cannot be reached, the panel is disabled on the Swing thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setEnabled(false);
        }
      });
    }
  }

  /**
  Determines if the wizard panel data is in a state where it can be applied.
  
  @return True if the data is complete; false otherwise.
  */
  public boolean isComplete()
  {
    // Apply needs a non-blank name, at least one chosen column and a sort selection.
    return(_name.getText().trim().length() > 0 && _columnLists.getRightListContents().size() > 0 && _sortList.getSelectedIndex() != -1);
  }

  /**
  Processes actions from the panel's controls to determine when the <i>apply</i> button should be enabled.
  */
  public void actionPerformed(ActionEvent event)
  {
    // Setup the state of the apply and undo buttons.
    boolean complete = isComplete();
    _applyButton.setEnabled(complete);
    _undoButton.setEnabled(true);
    _sortAscending = _sortAscendingButton.isSelected();

    // Fire the event based on whether the user is complete.
    eventOccurred(this, new String(), complete ? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
  }

  /**
  Called when the name text box has changed text.
  
  @param event The event that characterizes the change.
  */
  public void changedUpdate(DocumentEvent event)
  {
    actionPerformed(null);
  }

  /**
  Called when an item is added to the column right list.
  
  @param panel The list pick panel affected.
  @param value The item moved (really a ListItem).
  */
  public void itemAdded(ListPickPanel panel, Object value)
  {
    // Update the sort column list.
    ((SortedComboBoxModel)_sortList.getModel()).addItem(value);

    // Set the default sort column, if the sort list is still uninitialized
    if(_sortList.getSelectedIndex() == -1)
    {
      // The first column added becomes the sort column when none is selected.
      _sortList.setSelectedIndex(0);
      _sortColumn = ((ListItem)_sortList.getItemAt(0)).getId();
    }

    // Fire a state change if the data is complete.
    if(isComplete())
    {
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }
  }

  /**
  Called when an item is removed to the column right list.
  
  @param panel The list pick panel affected.
  @param value The item moved (really a ListItem).
  */
  public void itemRemoved(ListPickPanel panel, Object value)
  {
    // Update the sort column list.
    ((SortedComboBoxModel)_sortList.getModel()).removeItem(value);

    // If there are still items in the list then...
    if(_sortList.getItemCount() != 0)
    {
      // Find the selected item in the combo list.
      boolean found = false;
      // The search compares IDs only, not whole ListItems, so a differing display name does not
      // matter.
      for(int i = 0; i < _sortList.getItemCount(); i++)
      {
        if(_sortColumn.equals(((ListItem)_sortList.getItemAt(i)).getId()))
        {
          found = true;
          break;
        }
      }

      // If this item is no longer in the list, then use the first in the list.
      if(!found)
      {
        _sortList.setSelectedIndex(0);
        _sortColumn = ((ListItem)_sortList.getItemAt(0)).getId();
      }
    }
    else
    {
      // With no columns left, the sort column is cleared and isComplete() is false.
      _sortColumn = new String();
    }

    // Fire a state change if the data is complete.
    if(isComplete())
    {
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      // The apply button is set directly here because removal can turn a complete table
      // incomplete.
      _applyButton.setEnabled(true);
    }
    else
    {
      _applyButton.setEnabled(false);
    }
  }

  /**
  Called when one of the items in the target list is moved up or down in the list.
  
  @param panel The list pick panel affected.
  @param value The item moved (really a ListItem).
  */
  public void itemReordered(OrderedListPickPanel panel, Object value)
  {
    // Fire a state change if the data is complete.
    if(isComplete())
    {
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }
  }

  /**
  Called when the sort list has changed.
  */
  protected void onSortSelection()
  {
    // Fire a state change if the data is complete.
    if(isComplete())
    {
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    // When the sort model has just been emptied, getSelectedItem() returns null. The exception is
    // swallowed and _sortColumn keeps its previous value.
    try
    {
      // Update sort column ID.
      _sortColumn = ((ListItem)_sortList.getSelectedItem()).getId();
    }
    catch(NullPointerException exception)
    {
    }
  }

  /**
  Processes data, states, and/or messages from observed subjects.
  
  @param id The object ID of the subject producing the event.
  @param field The field that has changed.
  @param data The data associated with the event
  */
  public void event(String id, String field, Element data)
  {
    // If an event occurs for the frequent tasks, change the state of the set-on-frequent check box.
    if(id.equals(_userData))
    {
      _frequentTasks.removeAllElements();
      ElementIterator i = data.iterator();
      while(i.hasNext())
      {
        _frequentTasks.addElement(i.next().stringValue());
      }
      
      // Update the check box with the current frequent tasks.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // The listener is detached while the state comes from the server so that actionPerformed
          // does not run for it.
          _setOnFrequent.removeActionListener(CustomTablePanel.this);
          _setOnFrequent.setSelected(_frequentTasks.contains(_table));
          _setOnFrequent.addActionListener(CustomTablePanel.this);
        }
      });
    }

    // Check for a remove event.
    else if(data instanceof NullElem)
    {
      shutDown();
    }

    // Parse the data and set it within the panel.
    else
    {
      // Update the rest of the display with the current table data.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // Update the table name.
          _name.getDocument().removeDocumentListener(CustomTablePanel.this);
          _name.setText(data.getChild("name").stringValue());
          _name.getDocument().addDocumentListener(CustomTablePanel.this);
          _name.setEnabled(true);
          _name.revalidate();
          _name.repaint();

          // Update the column names.
          ElementIterator i = ((ListElem)(data.getChild("columns"))).iterator();
          // Listeners are detached while the lists are rebuilt so that loading data does not run
          // itemAdded, itemRemoved or actionPerformed for each column and enable undo. The
          // anonymous sort listener stays attached and still calls onSortSelection().
          _columnLists.removeListener(CustomTablePanel.this);
          _sortList.removeActionListener(CustomTablePanel.this);
          ((DefaultListModel)_columnLists.getRightList().getModel()).removeAllElements();
          ((SortedComboBoxModel)_sortList.getModel()).removeAllItems();
          while(i.hasNext())
          {
            String item = i.next().stringValue();
            ListItem id = new ListItem(item, displayName(item));
            _columnLists.addItemToRight(id);
            // Removal from the left list relies on ListItem.equals, which matches both ID and
            // display name. Both sides are built with displayName(), so an item created here
            // matches the one added in loadColumns().
            _columnLists.removeItemFromLeft(id);
            ((SortedComboBoxModel)_sortList.getModel()).addItem(id);
          }
          _sortColumn = data.getChild("sortColumn").stringValue();
          // The selection is matched through ListItem.equals on both ID and display name.
          _sortList.setSelectedItem(new ListItem(_sortColumn, displayName(_sortColumn)));
          _columnLists.addListener(CustomTablePanel.this);
          _sortList.addActionListener(CustomTablePanel.this);

          // Update the sort order.
          _sortAscending = data.getChild("ascending").booleanValue();
          _sortAscendingButton.removeActionListener(CustomTablePanel.this);
          _sortDescendingButton.removeActionListener(CustomTablePanel.this);
          if(_sortAscending)
          {
            _sortAscendingButton.setSelected(true);
          }
          else
          {
            _sortDescendingButton.setSelected(true);
          }
          _sortAscendingButton.addActionListener(CustomTablePanel.this);
          _sortDescendingButton.addActionListener(CustomTablePanel.this);

          _setOnFrequent.setEnabled(true);
          // After loading, the panel shows saved data, so undo and apply start disabled.
          _undoButton.setEnabled(false);
          _applyButton.setEnabled(false);
          eventOccurred(CustomTablePanel.this, new String(), MVEventListener.EVENT_CLEAN);

          revalidate();
          repaint();
        }
      });
    }
  }

  /**
  Called when a state event occurs.
  For event code 2 the apply button is enabled when the data is complete.
  
  @param source The event source producing the event.
  @param data A String array of arguments.
  @param event A code defining the meaning of the event.
  */
  public boolean eventOccurred(Object source, Object data, int event)
  {
    // Check the event state.
    if(super.eventOccurred(source, data, event))
    {
      // Check for a synchronized state.
      if(event == MVEventListener.EVENT_DIRTY)
      {
        // The apply button is only updated for code 2, and only when the base class accepts the
        // event.
        _applyButton.setEnabled(isComplete());
        _undoButton.setEnabled(true);
      }

      return(true);
    }
    return(false);
  }

  /**
  Returns the title of this panel.
  
  @return The title of this panel.
  */
  public String getTitle()
  {
    return(_name.getText());
  }

  /**
  Called when the name text box has changed text.
  
  @param event The event that characterizes the change.
  */
  public void insertUpdate(DocumentEvent event)
  {
    changedUpdate(event);
  }

  /**
  Refreshes the wizard's data from the server.
  */
  public void refresh()
  {
    // Refresh the data.
    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

    // If this is a new wizard, just reset the state.
    if(_newtable)
    {
      eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
    }

    // Otherwise, post a request to get the latest data from MarkVision.
    else
    {
      setEnabled(false);
      _conduit.post(new Runnable()
      {
        public void run()
        {
          initialize();
        }
      });
      setEnabled(true);
      // The check box is restored from the cached frequent task list.
      _setOnFrequent.setSelected(_frequentTasks.contains(_table));
    }
  }

  /**
  Called when the name text box has lost text.
  
  @param event The event that characterizes the change.
  */
  public void removeUpdate(DocumentEvent event)
  {
    changedUpdate(event);
  }

  /**
  Sets the enabled state of this panel and all of its components.
  
  @param enabled The new enabled state.
  */
  public void setEnabled(boolean enabled)
  {
    // Only a real change of state has an effect. Either way, undo and apply end up disabled.
    if(isEnabled() != enabled)
    {
      super.setEnabled(enabled);
      _name.setEnabled(enabled);
      _columnLists.setEnabled(enabled);
      _sortList.setEnabled(enabled);
      _undoButton.setEnabled(false);
      _applyButton.setEnabled(false);
    }
  }

  /**
  Shuts down this wizard panel and performs any clean-up of observers and internal
  state.
  */
  public void shutDown()
  {
    super.shutDown();
    RemoveObserverAdapter remove = new RemoveObserverAdapter();
    // Only existing tables registered a table observer.
    if(!_newtable)
    {
      try
      {
        _conduit.removeObserver(_globalData, "MarkVision.CustomTables." + _table, this, remove);
      }
      catch(NullPointerException exception)
      {
      }
    }
    try
    {
      _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, remove);
    }
    catch(NullPointerException exception)
    {
    }
  }

  /**
  Applies the panel's data to MarkVision Server.
  
  @param listener The synchronization listener to notify during the synchronization process.
  */
  public void synchronize(SynchronizationListener listener)
  {
    // Disable the buttons.
    _undoButton.setEnabled(false);
    _applyButton.setEnabled(false);
    final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener,
      _labels.getString("ApplyingCustomTableChanges") + ": " + _name.getText(),
      _labels.getString("FinishedApplyingCustomTableChanges") + ": " + _name.getText(),
      _labels.getString("ErrorApplyingCustomTableChanges") + ": " + _name.getText());

    // Post the synchronized action to MarkVision.
    _conduit.post(new Runnable()
    {
      public void run()
      {
        // If this is a new table, then create a new table reference and register privileges.
        if(_newtable)
        {
          // Register this string under our privileges.
          try
          {
            // Each incrementCalls is matched by a finalCall, either in the catch below or at the
            // end of onSynchronize.
            monitor.incrementCalls();
            // A fresh key is allocated, and _newtable is cleared before onSynchronize runs, so
            // later applies take the normal path and the uniqueness check skips this table's own
            // key.
            _table = getUniqueReference();
            _newtable = false;
            try
            {
              _conduit.addObserver(_globalData, "MarkVision.CustomTables." + _table, CustomTablePanel.this);
            }
            catch(AddObserverException exception)
            {
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  setEnabled(false);
                }
              });
            }
            try
            {
              _conduit.callMethod(_conduit.callRule("GetCurrentUser").stringValue(), "addPrivilege", new ListElem()
                .add(_table)
                .add(new MapElem()));
            }
            catch(RuleException exception)
            {
            }

            // Update the table reference.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                _undoButton.setText("Undo");
                eventOccurred(CustomTablePanel.this, _table, MVEventListener.EVENT_OPEN);

                // Apply the settings.
                _conduit.post(new Runnable()
                {
                  public void run()
                  {
                    onSynchronize(monitor);
                  }
                });
              }
            });
          }
          catch(MethodException exception)
          {
            // Any failure is reported and the monitor closed. This pairs with the incrementCalls
            // above, because onSynchronize is not reached.
            monitor.methodFailed(exception);
            monitor.finalCall();
          }
        }

        // Otherwise, perform a normal apply.
        else
        {
          monitor.incrementCalls();
          onSynchronize(monitor);
        }
      }
    });
    // Code 3 is sent straight away, before the posted apply work has run.
    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  /**
  Called when a synchronize occurs.
  
  @param monitor The SynchronizationMonitor to use to notify of synchronization events and status.
  */
  protected void onSynchronize(SynchronizationMonitor monitor)
  {
    // Make sure the name is unique.
    String name = _name.getText();
    try
    {
      Element tables = _conduit.callMethod(_globalData, "getData", new ListElem()
        .add("MarkVision")
        .add("CustomTables"));
      String current = _name.getText();
      boolean unique = false;
      // Suffixes start at 2 and are always built from the typed name. A clash on "Report" tries
      // "Report (2)", then "Report (3)", never "Report (2) (3)". The table's own key is skipped
      // unless it is new, so re-applying an unchanged name keeps it. If the read fails, the typed
      // name is used as is.
      for(int i = 2; !unique; i++)
      {
        unique = true;

        Enumeration j = tables.getChildNames();
        while(j.hasMoreElements() && unique)
        {
          String key = (String)j.nextElement();
          if(_newtable || !key.equals(_table))
          {
            unique = !(name.equals(tables.getChild(key).getChild("name").stringValue()));
          }
        }

        // If this is still not unique, then...
        if(!unique)
        {
          // Make a new name.
          name = current + " (" + i + ")";
        }
      }
    }
    catch(MethodException exception)
    {
    }
    // The stored name may differ from the text field. The field only shows the suffixed name once
    // the observer event arrives.
    MapElem table = new MapElem();
    table.addChild("name", new StringElem(name));

    // Update whether or not the sort is ascending or descending.
    _sortAscending = _sortAscendingButton.isSelected();

    // Create the columns element for this table.  Only columns in the right list are used.
    Enumeration i = _columnLists.getRightListContents().elements();
    ListElem columns = new ListElem();
    while(i.hasMoreElements())
    {
      columns.add(new StringElem(((ListItem)i.nextElement()).getId()));
    }
    table.addChild("columns", columns);

    // Add the sort parameters.
    table.addChild("sortColumn", new StringElem(_sortColumn));
    table.addChild("ascending", BooleanElem.valueOf(_sortAscending));

    // Update the new table.
    monitor.incrementCalls();
    _conduit.callMethod(_globalData, "putData", new ListElem()
      .add("MarkVision")
      .add("CustomTables." + _table)
      .add(table),
      monitor);
    
    
    //Update the list off frequent tasks
		ListElem ele = new ListElem();
		
		// The cached list is updated to match the check box, then written back as a whole.
		if(_setOnFrequent.isSelected()){
			if(_frequentTasks.contains(_table) == false)
				_frequentTasks.addElement(_table);
		}
		else{
			if(_frequentTasks.contains(_table) == true)
				_frequentTasks.removeElement(_table); 
		}
		
		i = _frequentTasks.elements();
		while(i.hasMoreElements()){
			ele.add(i.nextElement());
		}
		
		_conduit.callMethod(_userData, "putData", new ListElem()
			.add("MarkVision")
			.add("FrequentTasks")
			.add(ele),
			monitor);

    // Send notification that the monitor is finished.
    monitor.finalCall();
  }

  /**
  Loads the columns into the columns from MarkVision.
  */
  private void loadColumns()
  {
    // Get the columns from MarkVision and update the list.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Load the columns.
        Enumeration id = VisualProxy._core.getKeys("CustomTableColumns");
        ((SortedListModel)(_columnLists.getLeftList().getModel())).removeAllItems();
        while(id.hasMoreElements())
        {
          String item = VisualProxy._core.getValue("CustomTableColumns." + (String)id.nextElement());
          ListItem col = new ListItem(item, displayName(item));
          _columnLists.addItemToLeft(col);
        }
      }
    });
  }

  /**
  Returns a display name from the core.
  
  @param id The ID to get the name from.
  
  @return The string corresponding to the specified ID.
  */
  private String displayName(String id)
  {
    // An empty ID yields an empty name. Otherwise ever shorter dot-separated prefixes are tried as
    // category keys. For "Device.category", "Device.category" is tried, then "Device". The first
    // label found is followed by ": ", and then the characteristic label is appended. If no label
    // exists, the result is empty.
    if(id.length() == 0)
    {
      return(new String());
    }
    else
    {
      String name = new String();
      String index = id;

      // Use the category name if it exists and a resource for it exists.
      while(index.length() > 0)
      {
        try
        {
          name = name + _labels.getStringWithException(_core.getValue(new StringBuffer()
            .append("AdvancedFilterPanel.categories.")
            .append(index)
            .toString()));
          name = name + ": ";
          break;
        }
        catch(MissingResourceException exception)
        {
          if(index.indexOf('.') != -1)
          {
            index = index.substring(0, index.lastIndexOf('.'));
          }
          else
          {
            index = "";
          }
        }
      }

      // Add the name.
      try
      {
        name = name + _labels.getString(_charac.getValue(id));
      }
      catch(MissingResourceException exception)
      {
      }

      // Return the name.
      return(name);
    }
  }
  
  /**
  Returns the default name of a new table, built from the "CustomTableX" label
  and an integer.  The actual name is computed so that it's unique within MarkVision Server.
  */
  private String getUniqueName()
  {
    // Save the prefix.
    String prefix = _labels.getString("CustomTableX");
    
    // Try to add this in a unique name.
    try
    {
      // Get the custom table structure.
      Element tables = _conduit.callMethod(_globalData, "getData", new ListElem()
        .add("MarkVision")
        .add("CustomTables"));

      // Run through each table until a unique name is found.
      boolean unique = false;
      String name = null;
      // Candidates are the "CustomTableX" label formatted with 1, 2, 3 and so on. The first one
      // that no stored table uses as its name is returned.
      for(int i = 1; !unique; i++)
      {
        // Generate a potential name.
        name = MessageFormat.format(prefix, String.valueOf(i));

        // Check table names.
        unique = true;

        Enumeration j = tables.getChildNames();
        while(j.hasMoreElements() && unique)
        {
          String key = (String)j.nextElement();
          unique = !(name.equals(tables.getChild(key).getChild("name").stringValue()));
        }
      }

      // Once we're done looking, we have a good name for this table.
      return(name);
    }
    catch(MethodException exception)
    {
      // If the table list cannot be read, the name formatted with 1 is used without any check.
      return(MessageFormat.format(prefix, String.valueOf(1)));
    }
  }
  
  /**
  Returns a unique reference for the table identifier.  This is generated from "NextCustomTableIndex"
  in the MarkVision global persistent data structure.
  */
  private String getUniqueReference() throws MethodException
  {
    // Get the current index.
    int index = 0;
    // A missing counter starts at 1. The value plus one is written back, so the first table gets
    // "CustomTable1" and leaves 2 stored. A failed putData propagates to the caller.
    try
    {
      index = _conduit.callMethod(_globalData, "getData", new ListElem()
        .add("MarkVision")
        .add("NextCustomTableIndex")).intValue();
    }
    catch(MethodException exception)
    {
      index = 1;
    }

    // Update the index.
    _conduit.callMethod(_globalData, "putData", new ListElem()
      .add("MarkVision")
      .add("NextCustomTableIndex")
      .add(index + 1));

    // Return the table reference.
    return("CustomTable" + index);
  }

  /**
  A class that contains the ID and name of a list item.
  */
  class ListItem
  {
    /**
    The unique identifier for this item.
    */
    String _id = new String();

    /**
    The displayed name for this item.
    */
    String _name = new String();

    /**
    The protected constructor used to set the internal name to the loading string.
    
    @param id The ID of this item.
    */
    protected ListItem(String id)
    {
      // The item shows the loading text until setName() replaces it.
      this(id, CustomTablePanel.LOADING_DISPLAY);
    }

    /**
    The protected constructor.
    
    @param id The ID of this item.
    @param name The displayed name of this item.
    */
    protected ListItem(String id, String name)
    {
      _id = id;
      _name = name;
    }

    /**
    Returns the display name of this item.
    */
    public String toString()
    {
      return _name;
    }

    /**
    Two list items are equal when both their IDs and their display names match.
    */
    public boolean equals(Object obj)
    {
      // ListItems are equal only when both ID and display name match. Other objects fall back to
      // identity.
      if (obj instanceof ListItem) {
        if ((((ListItem)obj).getId().equals(this.getId())) && (((ListItem)obj).toString().equals(this.toString())))
          return true;
        else
          return false;        
      }

      return super.equals(obj);
    }
    
    /**
    Returns the ID of this item.
    
    @return The ID of this item.
    */
    protected String getId()
    {
      return _id;
    }

    /**
    Sets the name of this item.
    
    @param name The new name of this item.
    */
    protected void setName(String name)
    {
      // Changing the name also changes which items this one equals.
      _name = name;
    }
  }
}
