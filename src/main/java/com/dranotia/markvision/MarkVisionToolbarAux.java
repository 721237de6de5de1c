package com.dranotia.markvision;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.OrderedListPickPanel;
import com.dranotia.util.OrderedListPickPanelListener;

import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * MarkVisionToolbarAux.java
 *
 * MarkVisionToolbarAux is an auxillary top level panel for the MarkVision toolbar.
 * This panel is used to contain a list of tasks that the user may
 * choose from as frequent tasks.
 */


public class MarkVisionToolbarAux extends MVPanel implements TaskListener, OrderedListPickPanelListener
{
    //******************************
    // Data members
    //******************************

    String                               _persistentData;
    /**
     * The left list holds the available tasks and the right list holds the frequent tasks.
     */
    OrderedListPickPanel                 _taskList = new OrderedListPickPanel("AvailableTasks", "FrequentTasks");
    boolean                              _dirty    = false;
    /**
     * Holds task ids as Strings, not Task objects, in the frequent-task order. It is filled by
     * initialize and replaced by synchronize when the selection is saved.
     */
    Vector                               _selectedTasks = new Vector(5, 5);
    TaskEnumerator                       _enumerator;


    //******************************
    // Constructor
    //******************************
    /**
     * Creates a new MarkVisionToolbarAux object.
     *
     * @param conduit  conduit to backend
     *
     */
    public MarkVisionToolbarAux(OutputConduit conduit)
    {
        super(conduit);

       
        this.setLayout(new BorderLayout());
        this.setBackground(Color.white);

        // Setup the list pick panel
        _taskList.setBackground(getBackground());
        // One renderer serves both lists. Every item is assumed to be a Task, and null values get
        // no icon.
        DefaultListCellRenderer listRenderer = new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus)
           {
           		JLabel tmpLabel = 
                    (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null)
                    tmpLabel.setIcon(((Task)value).getIcon());
                return tmpLabel;
            }
        };
        _taskList.getLeftList().setCellRenderer(listRenderer);
        _taskList.getRightList().setCellRenderer(listRenderer);
        add(_taskList, BorderLayout.CENTER);
    }


    //******************************
    // Public methods
    //******************************

    /**
     * Adds a task to the list of available tasks
     *
     * @param  task    task to add
     */
    public void addTask(final Task task)
    {
        // Inaccessible tasks are never listed, and removeTask and updateTask ignore them too.
        if (task.isAccessible())
        {
            // List changes are queued onto the Swing event thread. By the time this runs,
            // initialize has already set _enumerator.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
                {
                    // Detach this panel as listener while the lists are changed in code, so these
                    // changes don't fire itemAdded and mark the panel dirty as if the user had
                    // edited them.
                    _taskList.removeListener(MarkVisionToolbarAux.this);
                    // A task that is among the saved ids goes to the right list. The whole right
                    // list is rebuilt from _selectedTasks, which keeps the saved order whatever
                    // order tasks arrive in. Ids with no known or accessible task are skipped.
                    if (_selectedTasks.contains(task.getId()))
                    {
                        Vector selection = new Vector(_selectedTasks.size(), 1);
                        Task tmpTask;
                        for (Enumeration e = _selectedTasks.elements(); e.hasMoreElements() ; )
                        {
                            tmpTask = _enumerator.getTask((String)e.nextElement());
                            if (tmpTask != null && tmpTask.isAccessible())
                                selection.addElement(tmpTask);
                        }
                        _taskList.setRightList(selection);
                    }
                    else
                    {
                        _taskList.addItemToLeft(task);
                    }
                    _taskList.addListener(MarkVisionToolbarAux.this);
                }
            });
            
        }
    }

    /**
     * Initialize the UI
     */
    public void initialize()
    {             
        //Get the persistent data for this user
        try
        {
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();           
            // Get the selected Tasks
            try
            {
                ElementIterator iterator = _conduit.callMethod(_persistentData, "getData", 
                    new ListElem().add("MarkVision").add("FrequentTasks")).iterator();
                for (; iterator.hasNext();)
                    _selectedTasks.addElement(iterator.next().stringValue());
            }
            // Use the default selection if nothing is saved in the persistent data
            catch (MethodException me)
            {
                try
                {
                    // Load the default selection
                    for (Enumeration e = ConfigResourceManager.getConfigResource("MarkVision").getKeys("DefaultFrequentTasks"); e.hasMoreElements(); )
                        _selectedTasks.addElement(e.nextElement());
                }
                catch (MissingResourceException mre)
                {
                }
            }

            // Register for task events
            _enumerator = TaskEnumerator.getInstance(_conduit);
            _enumerator.addListener(this);
            // Add all the tasks
            for (Enumeration e = _enumerator.getTasks().elements(); e.hasMoreElements() ; )
                addTask((Task)e.nextElement());

        }
        catch (RuleException re)
        {
        }
    } 

    /**
     * @see com.dranotia.util.ListPickPanelListener#itemAdded
     */
    public void itemAdded(ListPickPanel source, Object item)
    {
        _dirty = true;
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    /**
     * @see com.dranotia.util.ListPickPanelListener#itemRemoved
     */
    public void itemRemoved(ListPickPanel source, Object item)
    {
        // Removals and reorders share the add handling, so every user edit sets _dirty.
        itemAdded(source, item);
    }

    /**
     * @see com.dranotia.util.OrderedListPickPanelListener#itemReordered(OrderedListPickPanel source, Object item)
     */
    public void itemReordered(OrderedListPickPanel source, Object item)
    {
        itemAdded(source, item);
    }

    /**
     * Refreshes the UI with current data
     */
    public void refresh()
    {
        // This moves items back to match _selectedTasks, discarding unsaved user edits. The
        // listener is off so the moves don't count as edits.
        _taskList.removeListener(this);

        // Move selected tasks from the left list to the right list.
        for (Enumeration e = _taskList.getLeftListContents().elements(); e.hasMoreElements(); )
        {
            Task tmpTask = (Task)e.nextElement();
            if (_selectedTasks.contains(tmpTask.getId()))
            {
                _taskList.removeItemFromLeft(tmpTask);
                _taskList.addItemToRight(tmpTask);
            }
        }
        // Move unselected tasks from the right list to the left list.
        for (Enumeration e = _taskList.getRightListContents().elements(); e.hasMoreElements(); )
        {
            Task tmpTask = (Task)e.nextElement();
            if (!_selectedTasks.contains(tmpTask.getId()))
            {
                _taskList.removeItemFromRight(tmpTask);
                _taskList.addItemToLeft(tmpTask);
            }
        }
        _taskList.addListener(this);

        // The lists now match the loaded selection, so there is nothing to save.
        _dirty = false;
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Removes a task from the list of available tasks
     *
     * @param  task    task to remove
     */
    public void removeTask(final Task task)
    {
        if (task.isAccessible())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
                {
                    _taskList.removeListener(MarkVisionToolbarAux.this);
                    _taskList.removeItemFromRight(task);
                    _taskList.removeItemFromLeft(task);
                    _taskList.addListener(MarkVisionToolbarAux.this);
                }
            });
            
        }
    }

    /**
     * This interface gets called when the given component needs to be shutdown.
     * This decouples the life of the UI from the life of the component. In other
     * words, the component could be shutdown without necessarily closing the UI.
     */
    public void shutDown()
    {
        super.shutDown();
        try
        {
            // _enumerator is null when initialize never reached the registration, hence the catch.
            _enumerator.removeListener(this);
        }
        catch (NullPointerException npe)
        {
        }
    }

    /**
     * Implements the MVPanel interface.
     * @param listener The SynchronizationListener to notify when we are finished synchronizing.
     */
    public void synchronize(SynchronizationListener listener)
    {
        SynchronizationMonitor manager = new SynchronizationMonitor(this, listener);

        // Only a dirty panel writes. The right list's ids are stored in their displayed order.
        if (_dirty)
        {
            ListElem data = new ListElem();
            _selectedTasks.removeAllElements();
            for (Enumeration e = _taskList.getRightListContents().elements(); e.hasMoreElements(); )
            {
                String id = ((Task)e.nextElement()).getId();
                data.add(id);
                _selectedTasks.addElement(id);
            }
            _dirty = false;

            // Count the pending call before issuing it, so the monitor waits for its reply.
            manager.incrementCalls();
            _conduit.callMethod(_persistentData, "putData",
                                new ListElem().add("MarkVision").add("FrequentTasks").add(data), manager);
        }

        // Tells the monitor no more calls will be added. It still runs when nothing was written.
        manager.finalCall();
        
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Updates a task
     *
     * @param  task    task to update
     */
    public void updateTask(final Task task)
    {
        if (task.isAccessible())
        {
            // Forces a relayout and repaint so a changed name or icon shows without reloading the
            // lists.
            _taskList.invalidate();
            _taskList.revalidate();
            _taskList.repaint();
        }
    }
}
