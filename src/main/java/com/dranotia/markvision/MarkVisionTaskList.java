package com.dranotia.markvision;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.MissingResourceException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * This element a combo box containing the task list.
 */
public class MarkVisionTaskList extends MVPanel implements MVEventSource, TaskListener, ActionListener {
    static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");
    static final int ALL_TASK_WIDTH = 300;

    OutputConduit _conduit;
    TaskEnumerator _enumerator;
    MVPComboBox _allTasksBox;
    boolean _listeningToList = false;


    /**
     * Constructor.
     */
    public MarkVisionTaskList(OutputConduit conduit) {
        _conduit = conduit;
        _enumerator = TaskEnumerator.getInstance(_conduit);

        if(System.getProperty("user.language").startsWith("en")) {
            _allTasksBox = new MVPComboBox(new SortedComboBoxModel());
        } else {
            _allTasksBox = new LimitedWidthComboBox(new SortedComboBoxModel());
            _allTasksBox.setPreferredSize(new Dimension(ALL_TASK_WIDTH, _allTasksBox.getPreferredSize().height));
        }
    }



    // MVEventSource Methods
    //

    /**
     * Initializes this class.
     * <ul>
     *   <li>Initializes the all task list combo box.</li>
     *   <li>Adds all of the task list tasks as
     *       objects to the model.</li>
     * </ul>
     *
     */
    public void initialize() {
        _allTasksBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                JLabel l = (JLabel)super.getListCellRendererComponent(list,
                                                                            value,
                                                                            index,
                                                                            isSelected,
                                                                            cellHasFocus);
                if(value != null)
                    l.setIcon(((Task)value).getIcon());

                return l;
            }
        });

        _allTasksBox.setLightWeightPopupEnabled(false);
        _allTasksBox.addActionListener(this);

        setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));

        // Add "All Tasks:" label
        MVPLabel mvpl = new MVPLabel("AllTasks", _allTasksBox);
        add(mvpl);

        // Add the list to the panel
        add(_allTasksBox);

        // Start listening for events coming from the task enumerator
        _enumerator.addListener(this);

        // Get the list of tasks
        // And add the tasks to the combo box
        Enumeration tasks = _enumerator.getTasks().elements();
        while (tasks.hasMoreElements()) {
            addTask((Task) tasks.nextElement());
        }
    }


    /**
     * Adds one task to the combo box.
     * @param   task - the task to be added.
     */

    public void addTask(Task task) {
        updateTask(task);
    }

    /**
     * Handles client events.
     *
     * <ul>
     *   <li>If the event is not yet handled and comes from another source,
     *       sets the selected object in the combo box to the
     *       object associated with the key and returns.</li>
     * </ul>
     *
     * @param   source - the event source.
     * @param   key    - the event key.
     * @param   event  - the event id.
     * @return boolean returned by
     * {@link com.dranotia.clientui.MVPanel#eventOccurred(java.lang.Object,java.lang.Object,int)}
     */

    public boolean eventOccurred(Object source, Object key, int event) {
        if (alreadyHandled(key, event) == false) {
            if (source != this) {
                _allTasksBox.removeActionListener(this);
                _allTasksBox.setSelectedItem(_enumerator.getTask((String) key));
                _allTasksBox.addActionListener(this);
                return true;
            }
        }

        return super.eventOccurred(source, key, event);
    }


    /**
     * Removes one task from the combo box.
     * @param   task - the task to be removed.
     */

    public void removeTask(final Task task) {
        if(task.isAccessible()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(_allTasksBox.getSelectedItem().equals(task))
                        eventOccurred(MarkVisionTaskList.this, new String("HomeTask"), MVEventListener.EVENT_OPEN);

                    SortedComboBoxModel model = (SortedComboBoxModel)_allTasksBox.getModel();
                    model.removeItem(task);
                }
            });
        }
    }

    /**
     * Returns the item in the combo box that is selected.
     * @return item in the combo box that is selected.
     */

    public Object getSelectedItem() {
        return _allTasksBox.getSelectedItem();
    }

    /**
     * tells if the task is in the combobox already.
     * @return boolean true if in the combobox or false if not.
     */
    public boolean contains(Task task)
    {
        SortedComboBoxModel model = (SortedComboBoxModel)_allTasksBox.getModel();
        if (model.getIndexOf(task) == -1)
            return false;

        return true;
    }

    /**
     * Add or update a task in the combo box.
     * @param   task - the task to be added or updated.
     */

    public void updateTask(final Task task) {
        if(task.isAccessible()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    boolean onList = true;
                    try {
                        onList = !_mv.getValue("Tasks." + task.getId() + ".inAllTasks").equals("false");
                    } catch(MissingResourceException mre) { }

                    boolean selected = false;
                    SortedComboBoxModel model = (SortedComboBoxModel)_allTasksBox.getModel();
                    if(model.getIndexOf(task) == -1) {
                        if(onList)
                            model.addItem(task);
                    } else {
                        if(onList) {
                            selected = task.equals(_allTasksBox.getSelectedItem());
                            model.setItemChanged(task);
                            if(selected)
                                _allTasksBox.setSelectedItem(task);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called when to shut down this element.
     * <ul>
     *   <li>Stops listening to task list events.</li>
     * </ul>
     */

    public void shutDown() {
        // Stop listening for events
        _enumerator.removeListener(this);
    }

    //
    // MVEventSource Methods



    // ActionListener methods
    //

    public void actionPerformed(ActionEvent event) {
        eventOccurred(this, new String(((Task)_allTasksBox.getSelectedItem()).getId()), MVEventListener.EVENT_OPEN);
    }

    //
    // ActionListener methods
}
