package com.dranotia.markvision.tasks.customview;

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
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;

/**
 This panel is for creating ( or editing an existing ) "Custom View".
 It is composed of TOP, CENTER and BOTTOM panels.

 <p>TOP panel: The name of the view, the New, Delete and Delete All buttons and the frequent task checkbox. The
 name is also the panel title returned by the getTitle method.</p>

 <p>CENTER panel: Drag & Drop components to make a custom view. Select a component by clicking it (mouse) or
 traversing it (tab) and pressing SpaceBar; Ctrl + SpaceBar deselects it. Ctrl click (mouse) toggles the selection
 of a component to select multiple components. Delete the selected components by pressing the Delete key or the
 Delete button, or press the Delete All button and all of the components will be deleted.</p>

 <p>BOTTOM panel: Undo restores the components to the previous save point. Apply applies the current components.
 The Apply button will be active when there is at least one component and there is a Name.</p>
 */
public class CustomViewPanel extends MVPanel implements EventListener,TaskListener,ActionListener,ComponentListener,DocumentListener
{
  static ImageIcon _newIcon;
  static ImageIcon _deleteIcon;
  static ImageIcon _deleteAllIcon;
  static ConfigResource _res = ConfigResourceManager.getConfigResource("MarkVision");


  /**
   Name of the Custom View */
  JTextField _name = new JTextField(12);

  /**
   List of the tasks that can be dropped into the view */
  MVPList _tasks = new MVPList(new SortedListModel(),"CustomViewTaskList",null);

  /**
   Menu containing a list of tasks */
  JPopupMenu _menu = new JPopupMenu();

  /**
   Map of task titles -> task id */
  Hashtable _taskNames = new Hashtable(20);

  /**
   Panel is scrollable when it has more components than can be displayed within the viewable area */
  ScrollablePanel _panel = new ScrollablePanel();

  JScrollPane _scrollPane = new JScrollPane(_panel);

  /**
   How many components are currently selected */
  int _selectedComponentCount = 0;

  /**
   Undo the drag & drop */
  MVPButton _undoButton;

  /**
   Apply the drag & drop as the view */
  MVPButton _applyButton;

  /**
   New, Delete, Delete All buttons */
  MVPButton _newButton,_deleteButton,_deleteAllButton;

  /**
   The location offset of tasks within the view */
  int _offset = 10;

  /**
   Listens for a mouse event on one of the components within the view */
  MouseAdapter _componentAdapter;

  /**
   Name of the data source for the view */
  String _globalData;

  /**
   View being created/edited */
  String _view;

  /**
   User specific data */
  String _userData;

  /**
   Marks this view as a frequent task */
  MVPCheckBox _setOnFrequent;

  /**
   Get a hold of system tasks */
  TaskEnumerator _enumerator = null;

  /**
   List of frequent tasks */
  Vector _frequentTasks = new Vector(10,2);

  /**
   True for a new view or a copy of an existing view that has not been applied yet */
  boolean _newView;

  /**
   Size of the icon buttons */
  Dimension ICONBUTTON_SIZE;

  //---Initialize the static variables
  static
  {
    // A failed image load is only logged, so the affected icons stay null.
    try
    {
      _newIcon = new ImageIcon(ImageLoader.getImage("/graphics/newcustomview.gif"));
      _deleteIcon = new ImageIcon(ImageLoader.getImage("/graphics/deletecustomview.gif"));
      _deleteAllIcon = new ImageIcon(ImageLoader.getImage("/graphics/deleteallcustomview.gif"));
    }
    catch(IOException ex)
    {
      System.err.println("Error loading CustomViewPanel images: " + ex.getMessage());
    }
  }


  /**
   @param conduit the output conduit
   @param state panel state holding the "Target" view reference
   */
  public CustomViewPanel(OutputConduit conduit,Hashtable state)
  {
    this(conduit,(String)state.get("Target"));
  }


  /**
   @param conduit the output conduit
   */
  public CustomViewPanel(OutputConduit conduit)
  {
    this(conduit,"NewView");
  }


  //---Construct the CustomViewPanel
  private CustomViewPanel(OutputConduit conduit,String tasks)
  {
    // Get a reference to the output conduit
    super(conduit);

    // Windows gets smaller icon buttons than other platforms.
    if(System.getProperty("os.name").startsWith("Windows"))
    {
      ICONBUTTON_SIZE = new Dimension(28,25);
    }
    else
    {
      ICONBUTTON_SIZE = new Dimension(40,35);
    }

    _view = tasks;
    // A "CopyOf" prefix marks a copy of an existing view; it counts as new until applied, and the
    // prefix is stripped so that _view names the source view, e.g. "CopyOfCustomView3" becomes
    // "CustomView3".
    _newView = _view.equals("NewView") || _view.startsWith("CopyOf");

    if(_view.startsWith("CopyOf"))
    {
      _view = _view.substring("CopyOf".length());
    }

    // Configure the panel
    this.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
    this.setLayout(new BorderLayout(5,5));

    // Setup and add the top panel
    JPanel top = new JPanel();
    top.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1;

    JPanel left = new JPanel();
    left.setLayout(new BoxLayout(left,BoxLayout.X_AXIS));
    left.add(new MVPLabel("Name",_name));
    _name.getDocument().addDocumentListener(this);
    _name.setMinimumSize(new Dimension(45,10));
    _name.setEnabled(false);
    left.add(new JLabel("  "));
    left.add(_name);

    _newButton = new MVPButton(_newIcon,"NewComponent");
    _newButton.setPreferredSize(ICONBUTTON_SIZE);
    _newButton.setMinimumSize(ICONBUTTON_SIZE);
    _newButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        onNew();
      }
    });

    left.add(new JLabel("   "));
    left.add(_newButton);

    _deleteButton = new MVPButton(_deleteIcon,"DeleteSelected");
    _deleteButton.setPreferredSize(ICONBUTTON_SIZE);
    _deleteButton.setMinimumSize(ICONBUTTON_SIZE);
    _deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        onDelete();
      }
    });
    _deleteButton.setEnabled(false);

    left.add(new JLabel(" "));
    left.add(_deleteButton);

    _deleteAllButton = new MVPButton(_deleteAllIcon,"DeleteAll");
    _deleteAllButton.setPreferredSize(ICONBUTTON_SIZE);
    _deleteAllButton.setMinimumSize(ICONBUTTON_SIZE);
    _deleteAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        onDeleteAll();
      }
    });
    _deleteAllButton.setEnabled(false);

    left.add(new JLabel(" "));
    left.add(_deleteAllButton);


    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    top.add(left,c);

    _setOnFrequent = new MVPCheckBox("FrequentTask");
    _setOnFrequent.addActionListener(this);

    c.gridx = 1;
    c.anchor = GridBagConstraints.EAST;
    top.add(_setOnFrequent,c);

    this.add(top,BorderLayout.NORTH);

    MouseAdapter panelAdapter = new MouseAdapter()
    {
      public void mouseReleased(MouseEvent ev)
      {
        // Releasing on empty space clears the selection.
        if(isEnabled())
        {
          selectNone();
        }
      }
    };

    _panel.setLayout(new CustomViewLayout());
    _panel.addMouseListener(panelAdapter);

    _scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    _scrollPane.addMouseListener(panelAdapter);
    this.add(_scrollPane,BorderLayout.CENTER);

    _componentAdapter = new MouseAdapter()
    {
      public void mousePressed(MouseEvent ev)
      {
        if(isEnabled())
        {
          ViewComponent comp = (ViewComponent)ev.getSource();
          boolean set;

          // A plain click replaces the selection; Ctrl toggles only the clicked component.
          if(!ev.isControlDown())
          {
            selectNone();
            set = true;
          }
          else
          {
            set = !comp.isSelected();
          }

          setViewComponentSelected(comp,set);
          comp.requestFocus();
        }
      }
    };

    // Setup and add the bottom panel
    JPanel bottom = new JPanel();
    bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));

    _undoButton = new MVPButton(_newView ? "Cancel" : "Undo");
    _undoButton.setEnabled(false);
    _undoButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        refresh();
      }
    });

    bottom.add(_undoButton);

    _applyButton = new MVPButton("Apply");
    _applyButton.setEnabled(false);
    _applyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Synchronize this view
        synchronize();
      }
    });
    bottom.add(_applyButton);

    this.add(bottom,BorderLayout.SOUTH);

    // Add a list of tasks to the menu
    _tasks.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    MouseInputAdapter clickListener = new MouseInputAdapter()
    {
      @Override
      public void mouseReleased(MouseEvent mouseevent)
      {
        if(_tasks.getSelectedIndex() != -1)
        {
          onTaskSelection();
        }
      }

      @Override
      public void mouseMoved(MouseEvent mouseevent)
      {
        // The selection follows the hover, so a release picks the row under the pointer.
        _tasks.setSelectedIndex(_tasks.locationToIndex(mouseevent.getPoint()));
      }
    };
    _tasks.addMouseListener(clickListener);
    _tasks.addMouseMotionListener(clickListener);
    _tasks.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyReleased(KeyEvent e)
      {
        // Enter alone picks the selected task; combinations with Alt, Ctrl or Meta are ignored.
        if(_tasks.isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER && !e.isAltDown() && !e.isControlDown() && !e.isMetaDown() &&
           _tasks.getSelectedIndex() != -1)
        {
          onTaskSelection();
        }
      }
    });
    _menu.add(new JScrollPane(_tasks));

    // Escape closes the menu and returns focus to the New button.
    _menu.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"esc");

    _menu.getActionMap().put("esc",new AbstractAction()
    {
      public void actionPerformed(ActionEvent actionevent)
      {
        _menu.setVisible(false);
        _newButton.requestFocus();
      }
    });

    // Setup the keyActions
    _panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"deleteSelectedView");

    _panel.getActionMap().put("deleteSelectedView",new AbstractAction()
    {
      public void actionPerformed(ActionEvent actionevent)
      {
        onDelete();
      }
    });


    // These bindings act only while focus is inside _panel.
    _panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),"spaceBarSelect");

    _panel.getActionMap().put("spaceBarSelect",new AbstractAction()
    {
      public void actionPerformed(ActionEvent actionevent)
      {
        setViewComponentSelected((ViewComponent)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(),true);
      }
    });


    _panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,KeyEvent.CTRL_DOWN_MASK),"spaceBarUnSelect");

    _panel.getActionMap().put("spaceBarUnSelect",new AbstractAction()
    {
      public void actionPerformed(ActionEvent actionevent)
      {
        setViewComponentSelected((ViewComponent)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(),false);
      }
    });
  }


  /**
   Invoked when the status of the set as frequent checkbox changes */
  public void actionPerformed(ActionEvent ev)
  {
    // Apply needs a non-blank name and at least one component; Undo is enabled on every change.
    boolean applyEnabled = (_name.getText().trim().length() > 0) && (_panel.getComponentCount() > 0);

    _applyButton.setEnabled(applyEnabled);
    _undoButton.setEnabled(true);
    // Reports 2 when Apply is possible and 3 otherwise.
    eventOccurred(this,new String(),applyEnabled ? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
  }


  /**
   Add a task to the task list when it becomes an accessible task and there is some custom view specific code for it. */
  public void addTask(Task task)
  {
    if(task.isAccessible())
    {
      try
      {
        // Used only as a presence check: a task without "customview" keys throws
        // MissingResourceException and is left out of the list.
        _res.getKeys("Tasks." + task.getId() + ".customview");

        String display = task.getTitle();
        // Keyed by title, so a second task with the same title replaces the first one's id.
        _taskNames.put(display,task.getId());

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            ((SortedListModel)_tasks.getModel()).addItem(display);
          }
        });
      }
      catch(MissingResourceException ex)
      {
        // Do nothing
      }
    }
  }


  //---Called when the name text changes
  public void changedUpdate(DocumentEvent ev)
  {
    // actionPerformed does not read its event, so null is accepted.
    this.actionPerformed(null);
  }


  public void componentHidden(ComponentEvent ev)
  {
  }


  //---Called when a component is dragged to another location
  public void componentMoved(ComponentEvent ev)
  {
    this.actionPerformed(null);
  }


  public void componentResized(ComponentEvent ev)
  {
    // A resize counts as a change just like a move.
    this.componentMoved(ev);
  }


  public void componentShown(ComponentEvent ev)
  {
  }


  /**
   Called when the view is changed or the frequent tasks list is changed */
  public void event(String persistentData,final String key,final Element data)
  {
    // Events from _userData carry the frequent task list; any other source carries this view's
    // data.
    if(persistentData.equals(_userData))
    {
      _frequentTasks.removeAllElements();

      ElementIterator elements = data.iterator();

      while(elements.hasNext())
      {
        _frequentTasks.addElement(elements.next().stringValue());
      }

      // Update the Frequent Task checkbox
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // The listener is detached around the programmatic update so it is not handled as a user
          // change.
          _setOnFrequent.removeActionListener(CustomViewPanel.this);
          _setOnFrequent.setSelected(_frequentTasks.contains(_view));
          _setOnFrequent.addActionListener(CustomViewPanel.this);
        }
      });
    }
    else
    {
      // If this view does not exist
      if(data instanceof NullElem)
      {
        this.shutDown();
      }
      else
      {
        // Get all the information to create the components
        final Vector newComponents = new Vector(5,5);
        // Components are built on the calling thread and only added to the panel on the event
        // thread.
        ElementIterator tasks = data.getChild("tasks").iterator();

        while(tasks.hasNext())
        {
          ViewComponent comp = new ViewComponent((MapElem)tasks.next());
          comp.addMouseListener(_componentAdapter);
          comp.addComponentListener(this);
          newComponents.addElement(comp);
        }

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // Set the name of the view
            _name.getDocument().removeDocumentListener(CustomViewPanel.this);
            _name.setText(data.getChild("name").stringValue());
            _name.getDocument().addDocumentListener(CustomViewPanel.this);
            _name.revalidate();
            _name.repaint();
            _setOnFrequent.setEnabled(true);

            // Listeners come off the old components first, so discarded components no longer
            // report moves.
            for(int index = 0;index < _panel.getComponentCount();++index)
            {
              ((ViewComponent)_panel.getComponent(index)).removeComponentListener(CustomViewPanel.this);
            }

            _panel.removeAll();
            Enumeration components = newComponents.elements();

            while(components.hasMoreElements())
            {
              _panel.add((ViewComponent)components.nextElement());
            }

            _panel.revalidate();
            _panel.repaint();

            _selectedComponentCount = 0;
            // setEnabled also turns Undo and Apply off, so a freshly loaded view starts
            // unmodified.
            setEnabled(true);
          }
        });
      }
    }
  }


  /**
   Get the title of the panel */
  public String getTitle()
  {
    return _name.getText();
  }


  /**
   The panel needs to subscribe to the required data. This method is blocking so the event should never be called on an
   AWT thread. */
  public void initialize()
  {
    try
    {
      // Fetched only once; refresh calls initialize again, and these guards keep observers from
      // being registered twice.
      if(_userData == null)
      {
        // Get the user's data and register for changes
        _userData = (_conduit.callRule("GetPersistentData",new ListElem().add("user"))).stringValue();
        _conduit.addObserver(_userData,"MarkVision.FrequentTasks",this);

        // Store whether or not this is a frequent task now
        try
        {
          // If the frequent list cannot be read, the list and checkbox keep their current state.
          event(_userData,"MarkVision.FrequentTasks",_conduit.callMethod(_userData,"getData",new ListElem().add("MarkVision").add("FrequentTasks")));
        }
        catch(MethodException ex)
        {
        }
      }

      if(_globalData == null)
      {
        _globalData = (_conduit.callRule("GetPersistentData",new ListElem().add("global"))).stringValue();

        // Only listen to _globalData when editing an existing view
        if(!_newView)
        {
          // A new view has no reference yet; synchronize registers the observer once one is
          // assigned.
          _conduit.addObserver(_globalData,"MarkVision.CustomViews." + _view,this);
        }
      }

      // Simulate a view event since there is nothing of value for this view in the global data yet
      if(_newView)
      {
        if(_view.equals("NewView"))
        {
          // A new view gets an empty model with a generated name, passed through event as if it
          // came from the store.
          MapElem temp = new MapElem();
          temp.addChild("name",new StringElem(this.getUniqueName()));
          temp.addChild("tasks",new ListElem());
          event(_globalData,null,temp);
        }
        else
        {
          Element tasksInfo = _conduit.callMethod(_globalData,"getData",new ListElem().add("MarkVision").add("CustomViews." + _view));

          // Name the copy after the original view
          tasksInfo.setChild("name",new StringElem(MessageFormat.format(_labels.getString("CopyOfX"),(tasksInfo.getChild("name")).stringValue())));

          // _view still names the source view here; synchronize assigns the copy its own reference
          // because _newView is true.
          event(_globalData,"MarkVision.CustomViews." + _view,tasksInfo);
        }

        // Set the Undo and Apply pessimistically
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // Queued after the runnable posted by event, so the loaded name and components are in
            // place when the Apply rule is evaluated.
            actionPerformed(null);

            // Show the name listed under the top panel
            eventOccurred(CustomViewPanel.this,new String(),MVEventListener.EVENT_COMPLETE);
          }
        });
      }
      else
      {
        event(_globalData,"MarkVision.CustomViews." + _view,_conduit.callMethod(_globalData,"getData",new ListElem().add("MarkVision").add("CustomViews." + _view)));
      }

      // Get a hold of task enumerator
      if(_enumerator == null)
      {
        _enumerator = TaskEnumerator.getInstance(_conduit);
        _enumerator.addListener(this);

        // Tasks already known are added now; later ones arrive through the TaskListener methods.
        Enumeration tasks = _enumerator.getTasks().elements();

        while(tasks.hasMoreElements())
        {
          this.addTask((Task)tasks.nextElement());
        }
      }
    }
    catch(OutputConduitException ex)
    {
      // Disable the panel when the output conduit fails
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
   Called when the name text changes */
  public void insertUpdate(DocumentEvent ev)
  {
    this.changedUpdate(ev);
  }


  /**
   Refresh the view  */
  public void refresh()
  {
    // Set the Undo and Apply pessimistically
    this.eventOccurred(this,new String(),MVEventListener.EVENT_CLEAN);

    this.setEnabled(false);

    if(_newView)
    {
      this.eventOccurred(this,new String(),MVEventListener.EVENT_OPEN);
    }
    else
    {
      // initialize blocks, so the reload runs on the conduit thread.
      _conduit.post(new Runnable()
      {
        public void run()
        {
          initialize();
        }
      });

      // When undo is pressed reset the frequent task back to its original state
      _setOnFrequent.setSelected(_frequentTasks.contains(_view));
    }
  }


  /**
   Shut down the panel when the task of this view is removed. */
  public void removeTask(Task task)
  {
    // A view reference is compared against task ids.
    if(task.getId().equals(_view))
    {
      this.shutDown();
    }
  }


  /**
   Called when the name text changes */
  public void removeUpdate(DocumentEvent ev)
  {
    this.changedUpdate(ev);
  }


  /**
   Update the view */
  public void setEnabled(boolean status)
  {
    super.setEnabled(status);

    _name.setEnabled(status);
    _newButton.setEnabled(status);
    // Delete requires a selection; Delete All depends only on there being components, whatever the
    // status.
    _deleteButton.setEnabled(status && (_selectedComponentCount > 0));

    if(_panel.getComponentCount() != 0)
    {
      _deleteAllButton.setEnabled(true);
    }
    else
    {
      _deleteAllButton.setEnabled(false);
    }

    // Undo and Apply are always left off here; actionPerformed turns them back on after the next
    // change.
    _undoButton.setEnabled(false);
    _applyButton.setEnabled(false);

    // The components themselves need to be updated
    for(int index = 0;index < _panel.getComponentCount();++index)
    {
      _panel.getComponent(index).setEnabled(status);
    }
  }


  /**
   Stop the panel from receiving events and unsubscribe from the _globalData and _userData data source changes */
  public void shutDown()
  {
    // Each catch covers a field that is still null when initialize did not get far enough to set
    // it.
    super.shutDown();

    RemoveObserverAdapter removeAdapter = new RemoveObserverAdapter();

    // Unsubscribe from _globalData if it is not a new view
    if(!_newView)
    {
      try
      {
        _conduit.removeObserver(_globalData,"MarkVision.CustomViews." + _view,this,removeAdapter);
      }
      catch(NullPointerException exc)
      {
      }
    }

    try
    {
      _conduit.removeObserver(_userData,"MarkVision.FrequentTasks",this,removeAdapter);
    }
    catch(NullPointerException exc)
    {
    }

    try
    {
      // Release a hold of task enumerator
      _enumerator.removeListener(this);
    }
    catch(NullPointerException exc)
    {
    }
  }


  /**
   Apply the current view on the output conduit thread. */
  public void synchronize(final SynchronizationListener listener)
  {
    final SynchronizationMonitor monitor = new SynchronizationMonitor(this,listener,_labels.getString("ApplyingCustomViewChanges") + ": " + _name.getText(),
                                                                      _labels.getString("FinishedApplyingCustomViewChanges") + ": " + _name.getText(),
                                                                      _labels.getString("ErrorApplyingCustomViewChanges") + ": " + _name.getText());

    _conduit.post(new Runnable()
    {
      public void run()
      {
        if(_newView)
        {
          try
          {
            monitor.incrementCalls();

            // Get a unique reference for the new view
            _view = getUniqueReference();

            // Cleared right after a reference is assigned, so the observer added below is the one
            // shutDown removes and the name check in onSynchronize excludes this view.
            _newView = false;

            // Report the reference of the new view
            eventOccurred(CustomViewPanel.this,_view,MVEventListener.EVENT_OPEN);

            // Register for events
            try
            {
              _conduit.addObserver(_globalData,"MarkVision.CustomViews." + _view,CustomViewPanel.this);
            }
            catch(AddObserverException exc)
            {
               SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  setEnabled(false);
                }
              });
            }

            // Add this view to the list of custom views that this user can view
            try
            {
              Element username = _conduit.callRule("GetCurrentUser");
              // Grants the current user access to the new reference; a RuleException leaves the
              // view saved without it.
              _conduit.callMethod(username.stringValue(),"addPrivilege",new ListElem().add(_view).add(new MapElem()));
            }
            catch(RuleException exc)
            {
              // Swallow
            }

            // Hops to the event thread to relabel Cancel as Undo, then back to the conduit thread,
            // so the save runs after the relabel.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                // Update the undo button
                _undoButton.setText("Undo");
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
          catch(MethodException ex)
          {
            // A failed reference lookup still ends the monitor, so its listener is always told the
            // outcome.
            monitor.methodFailed(ex);
            monitor.finalCall();
          }
        }
        else
        {
          monitor.incrementCalls();
          onSynchronize(monitor);
        }
      }
    });

    // Disable Apply while the changes are being applied
    this.eventOccurred(this,new String(),MVEventListener.EVENT_CLEAN);
  }


  /**
   Called when an existing task gets updated */
  public void updateTask(Task task)
  {
  }


  /**
   When the New is activated display a menu of tasks
   */
  protected void onNew()
  {
    Point buttonLoc = _newButton.getLocation();

    _tasks.setSelectedIndex(0);

    _menu.show(_newButton.getParent(),buttonLoc.x,buttonLoc.y + _newButton.getHeight());
    _tasks.requestFocus();
  }


  //---When the Delete is activated remove the selected components from the view
  protected void onDelete()
  {
    // Selected components are collected first, because removing inside the index loop would shift
    // later indices.
    Vector selected = new Vector(_panel.getComponentCount());

    for(int index = 0;index < _panel.getComponentCount();index++)
    {
      ViewComponent comp = (ViewComponent)_panel.getComponent(index);

      if(comp.isSelected())
      {
        comp.removeComponentListener(this);
        selected.addElement(comp);
      }
    }

    Enumeration comps = selected.elements();

    while(comps.hasMoreElements())
    {
      _panel.remove((ViewComponent)comps.nextElement());
    }

    _panel.revalidate();
    _panel.repaint();

    _selectedComponentCount = 0;
    _deleteButton.setEnabled(false);

    if(_panel.getComponentCount() > 0)
    {
      _deleteAllButton.setEnabled(true);
    }
    else
    {
      _deleteAllButton.setEnabled(false);
    }

    this.actionPerformed(null);
  }


  //---When the Delete All is activated remove all components from the view
  protected void onDeleteAll()
  {
    // Listeners are detached so removed components no longer trigger actionPerformed.
    for(int index = 0;index < _panel.getComponentCount();index++)
    {
      ((ViewComponent)_panel.getComponent(index)).removeComponentListener(this);
    }

    _panel.removeAll();
    _panel.revalidate();
    _panel.repaint();

    _selectedComponentCount = 0;
    _deleteButton.setEnabled(false);
    _deleteAllButton.setEnabled(false);

    this.actionPerformed(null);
  }


  /**
   Will create a data model representing all components and apply it. */
  protected void onSynchronize(SynchronizationMonitor monitor)
  {
    String uniqueName = _name.getText();

    try
    {
      // Get all of the existing custom views
      Element customViews = _conduit.callMethod(_globalData,"getData",new ListElem().add("MarkVision").add("CustomViews"));
      String modifiedUniqueName = _name.getText();
      int counter = 2;
      boolean uniqueNameDiscovered = false;

      // The name is suffixed until it matches no other view, e.g. "Report" taken gives "Report
      // (2)", and if that is taken too, "Report (3)".
      while(!uniqueNameDiscovered)
      {
        uniqueNameDiscovered = true;

        Enumeration names = customViews.getChildNames();

        while(names.hasMoreElements() && uniqueNameDiscovered)
        {
          String view = (String)names.nextElement();

          // Only compare names to other views whose view name is not the same as our view reference ( editing an existing view)
          if(_newView || !view.equals(_view))
          {
            uniqueNameDiscovered = !uniqueName.equals(customViews.getChild(view).getChild("name").stringValue());
          }
        }

        if(!uniqueNameDiscovered)
        {
          uniqueName = modifiedUniqueName + " (" + counter + ")";
        }

        counter++;
      }
    }
    catch(MethodException ex)
    {
      // _globalData didn't contain "MarkVision.CustomViews".  Therefore, this is safe
    }

    MapElem tasksInfo = new MapElem();
    tasksInfo.addChild("name",new StringElem(uniqueName));

    ListElem tasks = new ListElem();

    // Each component appends its own data to the list, in panel order.
    for(int index = 0;index < _panel.getComponentCount();index++)
    {
      ((ViewComponent)_panel.getComponent(index)).save(tasks);
    }

    tasksInfo.addChild("tasks",tasks);

    monitor.incrementCalls();
    _conduit.callMethod(_globalData,"putData",new ListElem().add("MarkVision").add("CustomViews." + _view).add(tasksInfo),monitor);

    // Modify the list of frequent tasks in the user's domain
    ListElem frequentTasks = new ListElem();

    // Keeps _frequentTasks in step with the checkbox without adding the reference twice.
    if(_setOnFrequent.isSelected())
    {
      if(!_frequentTasks.contains(_view))
      {
        _frequentTasks.addElement(_view);
      }
    }
    else if(_frequentTasks.contains(_view))
    {
      _frequentTasks.removeElement(_view);
    }

    Enumeration enum1 = _frequentTasks.elements();

    while(enum1.hasMoreElements())
    {
      frequentTasks.add(enum1.nextElement());
    }

    // Store the changes to _userData
    _conduit.callMethod(_userData,"putData",new ListElem().add("MarkVision").add("FrequentTasks").add(frequentTasks),monitor);

    // Closes the monitor once both putData calls have been issued.
    monitor.finalCall();
  }


  //---Invoked when a new task is selected for this view
  protected void onTaskSelection()
  {
    // Close the menu
    _menu.setVisible(false);

    // Unselect any components
    selectNone();

    // Maps the displayed title back to the task id.
    ViewComponent comp = new ViewComponent((String)_taskNames.get(_tasks.getSelectedValue()));

    // Determine the location to drop the component
    Point viewPosition = ((JViewport)_panel.getParent()).getViewPosition();

    // Make the location a little cleaner by snapping it to a 10x10 grid
    viewPosition.x = ((viewPosition.x + 5) / 10) * 10;
    viewPosition.y = ((viewPosition.y + 5) / 10) * 10;

    // _offset cascades successive drops by 10 pixels from 10 up to 90, then wraps back to 10, so
    // repeated adds do not stack exactly.
    comp.setLocation(viewPosition.x + _offset,viewPosition.y + _offset);

    _offset += 10;

    if(_offset == 100)
    {
      _offset = 10;
    }

    comp.addMouseListener(_componentAdapter);
    comp.addComponentListener(this);
    // Index 0 puts the new component in front of the others; onSynchronize saves in panel order,
    // so the newest task is saved first.
    _panel.add(comp,0);
    _panel.revalidate();
    _panel.repaint();

    // Make the component the only selected component
    selectNone();
    comp.setSelected(true);
    _selectedComponentCount++;
    _deleteButton.setEnabled(true);
    _deleteAllButton.setEnabled(true);

    this.actionPerformed(null);
  }


  //---Deselect all components
  protected void selectNone()
  {
    for(int index = 0;index < _panel.getComponentCount();index++)
    {
      ((ViewComponent)_panel.getComponent(index)).setSelected(false);
    }

    _selectedComponentCount = 0;
    _deleteButton.setEnabled(false);
  }


  private void setViewComponentSelected(ViewComponent viewComponent,boolean status)
  {
    // The count moves by one only when the selection state actually changes.
    if(viewComponent.isSelected() != status)
    {
      viewComponent.setSelected(status);
      _selectedComponentCount += status ? 1 : -1;
    }
    _deleteButton.setEnabled(_selectedComponentCount > 0);
  }


  /**
   Get a unique name for the Custom View @return a unique name for a view */
  private String getUniqueName()
  {
    String unique_name = _labels.getString("CustomViewX");

    try
    {
      // Get all of the existing views
      Element views = _conduit.callMethod(_globalData,"getData",new ListElem().add("MarkVision").add("CustomViews"));
      int counter = 1;
      boolean uniqueNameDiscovered;

      // Tries counter values 1, 2, 3, ... in the "CustomViewX" pattern and takes the first result
      // no stored view uses as its name, e.g. 3 when 1 and 2 are taken.
      do
      {
        uniqueNameDiscovered = true;
        String view_name = MessageFormat.format(unique_name,String.valueOf(counter));
        Enumeration names = views.getChildNames();

        while(names.hasMoreElements() && uniqueNameDiscovered)
        {
          uniqueNameDiscovered = !view_name.equals((views.getChild((String)names.nextElement())).getChild("name").stringValue());
        }

        if(uniqueNameDiscovered)
        {
          unique_name = view_name;
        }
        counter++;
      }
      while(!uniqueNameDiscovered);
    }
    catch(MethodException ex)
    {
      // _globalData didn't contain "MarkVision.CustomViews".  Therefore, this is safe
      unique_name = MessageFormat.format(unique_name,String.valueOf(1));
    }

    return unique_name;
  }


  /**
   Get a unique reference for a view for being stored in the _globalData store under "MarkVision.CustomViews.".
   This method is blocking so it should not be called on an AWT Thread. @return a unique reference (CustomView*) */
  private String getUniqueReference() throws MethodException
  {
    int index;

    try
    {
      // A missing counter starts the references at 1.
      index = _conduit.callMethod(_globalData,"getData",new ListElem().add("MarkVision").add("NextCustomViewIndex")).intValue();
    }
    catch(MethodException ex)
    {
      // NextCustomViewIndex wasn't in _globalData so start at 1
      index = 1;
    }

    // The counter is advanced before returning, e.g. a stored 4 returns "CustomView4" and leaves
    // 5. A failure of this putData propagates to the caller.
    _conduit.callMethod(_globalData,"putData",new ListElem().add("MarkVision").add("NextCustomViewIndex").add((index + 1)));

    return "CustomView" + index;
  }
}
