/*
 * Builds the application toolbar: back and forward buttons that move through a history of opened
 * tasks, an optional remove-devices button, and one icon button per frequent task of the current
 * user. Tasks arrive from the shared TaskEnumerator through addTask, updateTask and removeTask,
 * while the ordered list of frequent task ids comes from the user's persistent data through
 * event(). Clicks, Alt+arrow keys and incoming events all meet in eventOccurred, which hands them
 * to an MVEventHandler and, for opens coming from other sources, records them in _taskHistory and
 * _historyIndex. Changes to the components are queued onto the Swing event thread with
 * invokeLater.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This is the Toolbar of MarkVision Professional.
 */

class MarkVisionToolbar extends JToolBar implements EventListener, MVEventSource, TaskListener, PopupMenuProvider {

  /**
   * Preferred and maximum size given to every icon button, so buttons stay square in the wrapping
   * layout.
   */
  static final Dimension PREFERRED_ICON_BUTTON_SIZE = new Dimension(27, 27);
  /**
   * Set by the static block below; if an image fails to load, the message is printed and this icon
   * and the ones after it stay null.
   */
  static ImageIcon BACKWARD_ICON;
  static ImageIcon FORWARD_ICON;
  static ImageIcon REMOVE_ICON;
  /**
   * Supplies the tooltip texts for the navigation and remove buttons.
   */
  static LabelResource _labels = LabelResourceManager.getLabelResource("Label");
  /**
   * Key under which this toolbar registers itself with PopupMenuManager, so getPopupMenu is called
   * for that key.
   */
  static final String POPUP_MENU_PROVIDER_KEY = "deviceFactory";

  static {
    try {
      BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/backward.gif"));
      FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/forward.gif"));
      REMOVE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/removeseldev.gif"));
    } catch (IOException e) {
      System.err.println("Error loading MarkVisionToolbar icons: " + e.getMessage());
   }
  }

  OutputConduit _conduit;
  String _userData;
  /**
   * Task id strings in the order read from persistent data; that order decides where each task
   * button is inserted.
   */
  LinkedList _frequentTasks = new LinkedList();
  /**
   * Task objects in the order they were opened; _historyIndex points at the current entry and is
   * -1 while the history is empty.
   */
  LinkedList _taskHistory = new LinkedList();
  int _historyIndex = -1;
  MVPButton _backwardButton;
  MVPButton _forwardButton;
  MVPButton _removeButton;
  TaskEnumerator _enumerator;
  MVEventHandler _handler = new MVEventHandler();
  /**
   * Index of the first component that can be a task button: back, forward and separator give 3,
   * and the remove button with its separator adds 2 more.
   */
  int _taskOffset = 3;
  /**
   * Created lazily in event() and only on Mac OS; unhandled events are passed on to it.
   */
  VisualProxy _allTasksList = null;
  JPanel _allTasksPanel = null;

  /**
   * constructor for MarkVisionToolbar
   * @param conduit the output conduit for this application
   * @see com.dranotia.markvision.taskprovision.TaskEnumerator#getInstance(OutputConduit)
   */

  protected MarkVisionToolbar(OutputConduit conduit) {
    _conduit = conduit;
    setLayout(new WrappedFlowLayout(FlowLayout.LEFT, 0, 0));
    setFloatable(false);
    setBorderPainted(false);
    _enumerator = TaskEnumerator.getInstance(_conduit);

    // Registered before the task buttons exist; getPopupMenu reads the components each time it is
    // called, so later buttons are included.
    PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY, this);

    _backwardButton = new MVPButton(BACKWARD_ICON, "Backward") {
      public boolean isFocusable() {
        return false;
      }
    };
    _backwardButton.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
    _backwardButton.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
    _backwardButton.setEnabled(false);
    _backwardButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        activatePreviousTask();
      }
    });
    // The final true binds the key release, so Alt+Left steps back from anywhere in the focused
    // window.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK, true), "goBackKey");
    getActionMap().put("goBackKey", new AbstractAction("goBackKey") {
      public void actionPerformed(ActionEvent ae) {
        activatePreviousTask();
      }
    });

    add(_backwardButton);

    _forwardButton = new MVPButton(FORWARD_ICON, "Forward") {
      public boolean isFocusable() {
        return false;
      }
    };
    _forwardButton.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
    _forwardButton.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
    _forwardButton.setEnabled(false);
    _forwardButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        activateNextTask();
      }
    });
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK, true), "goForwardKey");
    getActionMap().put("goForwardKey", new AbstractAction("goForwardKey") {
      public void actionPerformed(ActionEvent ae) {
        activateNextTask();
      }
    });

    add(_forwardButton);
    addSeparator();

    // The remove button is shown if the current user, or the user's first group,
    // holds the advanced remove privilege.
    boolean priv = false;

    // A MethodException from getPrivilege means the user lacks the privilege, so the user's groups
    // are asked next; a RuleException grants the button, and an OutputConduitException leaves it
    // hidden.
    try {
      String user = _conduit.callRule("GetCurrentUser").stringValue();
      try {
        _conduit.callMethod(user, "getPrivilege", new ListElem().add("RemoveDevicesAdvanced"));
        priv = true;
      } catch (MethodException e) {
        Element userGroups = _conduit.callMethod(user, "getGroups");

        // Only the first group returned is checked.
        if (userGroups.getNumChildren() > 0) {
          try {
            String groupName = userGroups.getChild(0).stringValue();
            _conduit.callMethod(groupName, "getPrivilege", new ListElem().add("RemoveDevicesAdvanced"));
            priv = true;
          } catch (MethodException m) {
            priv = false;
          }
        } else
          priv = false;
      }
    } catch (RuleException e) {
      priv = true;
    } catch (OutputConduitException e) {
    }

    if (priv) {
      _removeButton = new MVPButton(REMOVE_ICON, "Remove") {
        public boolean isFocusable() {
          return false;
        }
      };
      _removeButton.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
      _removeButton.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
      _removeButton.setEnabled(false);
      _removeButton.setToolTipText(_labels.getString("RemoveSelectedBlurb"));
      _removeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          onRemoveDevices();
        }
      });

      add(_removeButton);
      addSeparator();
      // Keeps task button insertion and the popup menu past the remove button and its separator.
      _taskOffset += 2;
    }

    // Runs later on the conduit; the listener is added before the current tasks are read.
    conduit.post(new Runnable() {
      public void run() {
        _enumerator.addListener(MarkVisionToolbar.this);

        // Get the list of tasks
        // And add the tasks to the tool bar
        Enumeration tasks = _enumerator.getTasks().elements();
        while (tasks.hasMoreElements()) {
          addTask((Task)tasks.nextElement());
        }
        
        try {
          _userData = conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

          // The observer is registered before the first read, so later changes to the stored list
          // also reach event().
          conduit.addObserver(_userData, "MarkVision.FrequentTasks", MarkVisionToolbar.this);

          try {
            // The stored list is fed straight into event(), the same path later changes take.
            event(_userData, "MarkVision.FrequentTasks", conduit.callMethod(_userData, "getData",
                                                                            new ListElem().add("MarkVision").add("FrequentTasks")));
          } catch (MethodException e) {
            // No stored frequent tasks yet: store the configured defaults
            ListElem tasks2 = new ListElem();
            try {
              ConfigResource mv = ConfigResourceManager.getConfigResource("MarkVision");
              Enumeration keys = mv.getKeys("DefaultFrequentTasks");
              while (keys.hasMoreElements()) {
                tasks2.add(keys.nextElement());
              }
            } catch (MissingResourceException e2) {
            }
            // Stores the configured defaults; buttons appear only once event() receives a list.
            conduit.callMethod(_userData, "putData", new ListElem().add("MarkVision").add("FrequentTasks").add(tasks2), new MethodAdapter());
          }
        } catch (OutputConduitException e) {
          // If the conduit fails, the toolbar is disabled on the event thread.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              setEnabled(false);
            }
          });
        }
      }
    });
  }

  /**
   * Adds one task to the toolbar.
   * @param   task - the task to be added.
   * @see #updateTask(Task)
   */

  public void addTask(Task task) {
    updateTask(task);
  }

  /**
   * Replaces the frequent task list and refreshes every affected task. For old ids [A,B] and new
   * ids [B,C], oldTasks becomes [A,B,C]; updateTask then removes A's button, repositions B and
   * adds C. Those updates are queued after this runnable, so they see the new _frequentTasks.
   */
  public void event(String key, String id, final Element value) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        LinkedList oldTasks = new LinkedList();
        Iterator i = _frequentTasks.iterator();
        while (i.hasNext()) {
          Task task = _enumerator.getTask((String)i.next());
          if (task != null) {
            oldTasks.add(task);
          }
        }
        _frequentTasks.clear();

        ElementIterator j = value.iterator();
        while (j.hasNext()) {
          String taskID = j.next().stringValue();
          _frequentTasks.add(taskID);
          Task task = _enumerator.getTask(taskID);
          if ((task != null) && (oldTasks.contains(task) == false)) {
            oldTasks.add(task);
          }
        }

        i = oldTasks.iterator();
        while (i.hasNext()) {
          updateTask((Task)i.next());
        }

        // Added only once, after the task buttons; updateTask stops inserting at _allTasksPanel,
        // so task buttons stay to its left.
        if (System.getProperty("os.name").startsWith("Mac OS") && (_allTasksList == null)) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              _allTasksList = _conduit.requestVisualProxy("markvision.MarkVisionTaskList");
              // Events are linked both ways between the toolbar and the task list.
              _allTasksList.registerForEvent(MVEventListener.EVENT_OPEN, MarkVisionToolbar.this);
              registerForEvent(MVEventListener.EVENT_OPEN, _allTasksList);
              _allTasksPanel = new JPanel();
              _allTasksPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
              _allTasksPanel.add((Component)_allTasksList);
              add(_allTasksPanel);
              revalidate();
              repaint();
            }
          });
        }
      }
    });
  }

  /**
   * Adds the throber to the tool bar.
   * @param   foo - the throbber to be added.
   */

  public void addThrobber(Throbber foo) {
    // The throbber is appended after the existing components.
    add(foo);
    revalidate();
    repaint();
  }

  /**
   * Handles the events.
   * <ul>
   *   <li>Events not handled by the {@link MVEventHandler} are passed
   *       on to the all tasks list, if there is one.</li>
   * </ul>
   *
   * @param   source - the event source.
   * @param   key    - the event key.
   * @param   event  - the event id.
   * @return boolean true if the event handler handled the event, otherwise false.
   * @see com.dranotia.clientui.MVEventHandler#eventOccurred
   */

  public boolean eventOccurred(Object source, Object key, int event) {
    // History and button state change only when the handler reports the event as handled. Opens
    // whose source is this toolbar, such as its own task buttons or back and forward, are not
    // recorded.
    if (_handler.eventOccurred(source, key, event)) {
       if ((event == MVEventListener.EVENT_OPEN) && (source != this)) {
         // A new entry is recorded only when the key differs from the current entry. With [A,B,C]
         // and index 1, opening D drops C and gives [A,B,D] with index 2.
         if ((_historyIndex == -1) || (((Task)(_taskHistory.get(_historyIndex))).getId().equals(key) == false)) {
           while (_taskHistory.size() > (_historyIndex + 1)) {
             _taskHistory.remove(_historyIndex + 1);
           }
           _taskHistory.add(_enumerator.getTask((String)key));
           ++_historyIndex;
           setPreviousTaskButton();
           // Opening the task with the key "Map" enables the remove button.
           if (key.equals("Map") && (_removeButton != null)) {
             _removeButton.setEnabled(true);
           }
           _forwardButton.setEnabled(false);
           _forwardButton.setToolTipText(_labels.getString("Forward"));
         }
       } else if ((event == MVEventListener.EVENT_SELECTION) && (((String)key).startsWith("rootFolder") == false) && (((String)key).equals("NoFolder") == false) && (_removeButton != null)) {
         if (((String)key).length() > 0) {
           _removeButton.setEnabled(true);
         } else {
           _removeButton.setEnabled(false);
         }
       }
       return true;
    }
    // Unhandled events go on to the task list, but false is returned either way.
    if (_allTasksList != null) {
      _allTasksList.eventOccurred(source, key, event);
    }
    return false;
  }

  /**
   * Lists each task button from _taskOffset on in menu form, skipping tasks that have a
   * ".provider" entry in the configuration; choosing an item clicks the matching button.
   */
  public void getPopupMenu(String key, JPopupMenu menu) {
    ConfigResource cr = ConfigResourceManager.getConfigResource("MarkVision");
    for (int i = _taskOffset; i < getComponentCount(); i++) {
      if (getComponent(i) instanceof MVPButton) {
        MVPButton button = (MVPButton)getComponent(i);
        Task task = (Task)button.getClientProperty("task");
        // Only tasks without a configured provider get a menu item
        try {
          cr.getValue("Tasks." + task.getId() + ".provider");
        } catch (MissingResourceException e) {
          JMenuItem item = new JMenuItem(task.getTitle(), button.getIcon());
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              button.doClick();
            }
          });
          menu.add(item);
        }
      }
    }
  }

  /**
   * Registers the listener for a particular event.
   *
   * @param   event    - the event id.
   * @param   listener - the listener.
   */

  public void registerForEvent(int event, MVEventListener listener) {
    _handler.registerForEvent(event, listener);
  }

  /**
   * Removes one task from the toolbar.
   * @param   task - the task to be removed.
   */

  public void removeTask(final Task task) {
    // A NullPointerException while removing the button is ignored, so a task without a toolbar
    // button still reaches the history cleanup.
    if(task.isAccessible()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
        try {
          remove((MVPButton)task.get("toolButton"));
          revalidate();
          repaint();
        } catch (NullPointerException e) {
        }

        // Deletes every history entry for the task and any entry equal to the one kept before it,
        // so the removal leaves no adjacent duplicates. With [A,X,A,B], index 3 and X removed, the
        // result is [A,B] with index 1; each deletion at or before the current entry moves the
        // index down.
        Task lastTask = null;
        for (int i = 0; i < _taskHistory.size();) {
          Task testTask = (Task)_taskHistory.get(i);
          if (testTask.equals(task) || testTask.equals(lastTask)) {
            _taskHistory.remove(i);
            if (i <= _historyIndex) {
              --_historyIndex;
            }
          } else {
            lastTask = testTask;
            ++i;
          }
        }

        setNextTaskButton();
        setPreviousTaskButton();
      }
    });
  }
  }

  /**
   * Removes the listener for a particular event.
   * @param   event    - the event id.
   * @param   listener - the listener.
   */

  public void unregisterForEvent(int event, MVEventListener listener) {
    _handler.unregisterForEvent(event, listener);
  }

  /**
   * Add or update a task to the toolbar.
   * @param   task - the task to be added or updated.
   */

  public void updateTask(final Task task) {
    if(task.isAccessible()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The button is kept in the task's "toolButton" property; a reused button is removed
          // first so it can be reinserted at its correct place.
          if (_frequentTasks.contains(task.getId())) {
            MVPButton button;
            if (task.get("toolButton") == null) {
              button = new MVPButton(task.getIcon(), task.getId()) {
                public boolean isFocusable() {
                  return false;
                }
              };
              button.setToolTipText(task.getTitle());
              button.putClientProperty("task", task);
              button.setPreferredSize(PREFERRED_ICON_BUTTON_SIZE);
              button.setMaximumSize(PREFERRED_ICON_BUTTON_SIZE);
              button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                  // Fires the open with the toolbar as source.
                  eventOccurred(MarkVisionToolbar.this, task.getId(), MVEventListener.EVENT_OPEN);
                }
              });
              task.put("toolButton", button);
            } else {
              button = (MVPButton)task.get("toolButton");
              button.setToolTipText(task.getTitle());
              remove(button);
            }

            // Insert the button in frequent task order, before the all tasks panel
            int index = _frequentTasks.indexOf(task.getId());
            // Walks past components that are not MVPButtons and past buttons at or before this
            // task's position in _frequentTasks. With frequent [A,B,C] and buttons [A,C], B's
            // index 1 passes A (0) and stops at C (2), so B is inserted before C.
            int i = _taskOffset;
            while (i < getComponentCount()) {
              if (getComponent(i) == _allTasksPanel) {
                break;
              } else if (!(getComponent(i) instanceof MVPButton) || (index >= _frequentTasks.indexOf(((Task)((MVPButton)getComponent(i)).getClientProperty("task")).getId()))) {
                ++i;
              } else {
                break;
              }
            }

            add(button, i);
            revalidate();
            repaint();
          } else if (task.get("toolButton") != null) {
            remove((MVPButton)task.get("toolButton"));
            revalidate();
            repaint();
            // Clearing the property means the next add builds a new button.
            task.remove("toolButton");
          }
        }
      });
    }
  }

  /**
   * Activates the next task.
   */

  protected void activateNextTask() {
    Task task;
    try {
      // Pre-increments; if no entry lies ahead, the index is restored and nothing happens.
      task = (Task)_taskHistory.get(++_historyIndex);
    } catch (IndexOutOfBoundsException e) {
      --_historyIndex;
      return;
    }
    // Fired with this toolbar as source, so the history is not extended.
    eventOccurred(this, task.getId(), MVEventListener.EVENT_OPEN);
    _backwardButton.setEnabled(true);
    _backwardButton.setToolTipText((new StringBuffer(_labels.getString("BackToolTip"))).append(": ").append(((Task)(_taskHistory.get(_historyIndex - 1))).getTitle()).toString());
    setNextTaskButton();
  }

  /**
   * Activates the previous task.
   */

  protected void activatePreviousTask() {
    Task task;
    try {
      // Pre-decrements; if no earlier entry exists, the index is restored and nothing happens.
      task = (Task)_taskHistory.get(--_historyIndex);
    } catch (IndexOutOfBoundsException e) {
      ++_historyIndex;
      return;
    }
    eventOccurred(this, task.getId(), MVEventListener.EVENT_OPEN);
    setPreviousTaskButton();
    _forwardButton.setEnabled(true);
    _forwardButton.setToolTipText((new StringBuffer(_labels.getString("ForwardToolTip"))).append(": ").append(((Task)(_taskHistory.get(_historyIndex + 1))).getTitle()).toString());
  }

  /**
   * Shuts the toolbar down.
   */

  protected void shutDown() {
    _enumerator.removeListener(this);
    try {
      // Any NullPointerException here is ignored; _userData stays null until the posted startup
      // work has read it.
      _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, new RemoveObserverAdapter());
    } catch (NullPointerException e) {
    }
  }

  protected void onRemoveDevices() {
    // Remove requests are passed on as a custom event with the key "RemoveDevices".
    eventOccurred(this, new String("RemoveDevices"), MVEventListener.EVENT_CUSTOM);
  }


  private void setNextTaskButton() {
    // Enabled while an entry follows the current one: with size 3 and index 1, 3 - 1 = 2 > 1, and
    // the tooltip names entry 2.
    _forwardButton.setEnabled((_taskHistory.size() - _historyIndex) > 1);
    _forwardButton.setToolTipText(_labels.getString("Forward") + (((_taskHistory.size() - _historyIndex) > 1) ? ": " + ((Task)(_taskHistory.get(_historyIndex + 1))).getTitle() : ""));
  }

  private void setPreviousTaskButton() {
    // Enabled while the index is above 0; the tooltip then names the entry before the current one.
    _backwardButton.setEnabled(_historyIndex > 0);
    _backwardButton.setToolTipText(_labels.getString("Backward") + ((_historyIndex > 0) ? ": " + ((Task)(_taskHistory.get(_historyIndex - 1))).getTitle() : ""));
  }
}
