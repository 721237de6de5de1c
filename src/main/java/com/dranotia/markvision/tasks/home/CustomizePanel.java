/*
 * Edits one home-task quadrant: its heading and the ordered tasks it shows. The constructor reads
 * the quadrant and title from the Hashtable keys "Index" and "Title". initialize loads the
 * quadrant's saved title and task ids from user persistent data, then registers with the task
 * enumerator and routes each task through addTask. addTask puts a task in the right (selected)
 * list or the left (available) list. Edits fire dirty and complete/incomplete events, and
 * synchronize writes the heading and the right-list ids back.
 */
package com.dranotia.markvision.tasks.home;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.OrderedListPickPanel;
import com.dranotia.util.OrderedListPickPanelListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CustomizePanel extends MVPanel implements
                                                   TaskListener,
                                                   OrderedListPickPanelListener,
                                                   ActionListener,
                                                   DocumentListener
{
	// Persistent data set containing tasks.
	String _persistentData;

	// Home Task Quadrant we are configuring 0 based.
	int _quadrant;
	
	JTextField _heading = new JTextField(30);
	OrderedListPickPanel _taskList = new OrderedListPickPanel("AvailableTasks", "SelectedTasks");
	/**
	 * Saved task ids (Strings) in stored order, filled by initialize and checked by addTask.
	 */
	Vector _selectedTasks = new Vector(5, 5);
	TaskEnumerator _enumerator;
	String _title;

	public CustomizePanel(OutputConduit conduit, Hashtable tswi) {
		super(conduit);
		// Index must be an Integer, or the cast throws ClassCastException.
		_quadrant = ((Integer) tswi.get("Index")).intValue();
		_title = (String) tswi.get("Title");
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Initialize components.
		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
			// Each non-null value is cast to Task, so both picker lists must hold only Task
			// objects.
			public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus
			) {
				JLabel label =
					(JLabel) super.getListCellRendererComponent(
						list,
						value,
						index,
						isSelected,
						cellHasFocus
					);
				if (value != null) {
					label.setIcon(((Task) value).getIcon());
				}
				return label;
			}
		};
		_taskList.getLeftList().setCellRenderer(renderer);
		_taskList.getRightList().setCellRenderer(renderer);
		// The heading stays disabled until initialize loads the saved data and enables the panel.
		_heading.setEnabled(false);
		_heading.getDocument().addDocumentListener(this);
		JPanel headingPanel = new JPanel();
		headingPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		headingPanel.add(new MVPLabel("Heading", _heading));
		headingPanel.add(_heading);
		add(headingPanel, BorderLayout.NORTH);
		_taskList.addListener(this);
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.add(_taskList, BorderLayout.CENTER);
		add(listPanel, BorderLayout.CENTER);
	}
	
	public void actionPerformed(ActionEvent ev) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}
	
	public void addTask (final Task task) {
		// "HomeTask" is excluded so the home task cannot be offered as one of its own entries.
		if (task.isAccessible() && !task.getId().equals("HomeTask")) {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						// Detaching the listener keeps these programmatic list changes from firing
						// item events that would mark the panel dirty.
						_taskList.removeListener(CustomizePanel.this);
						// A saved task rebuilds the whole right list from _selectedTasks in saved
						// order, keeping only ids the enumerator resolves to accessible tasks.
						// With saved ["A","B","C"] and only B and C known, the list is [B, C];
						// when A arrives, it becomes [A, B, C].
						if (_selectedTasks.contains(task.getId())) {
							Vector v = new Vector(_selectedTasks.size(), 1);
							Enumeration enumeration = _selectedTasks.elements();
							while (enumeration.hasMoreElements()) {
								Task task = _enumerator.getTask((String) enumeration.nextElement());
								if (task != null && task.isAccessible()) {
									v.addElement(task);
								}
							}
							_taskList.setRightList(v);
	 					} else {
							_taskList.addItemToLeft(task);
						}
						_taskList.addListener(CustomizePanel.this);
					}
				}
			);
		}
	}

	public void changedUpdate(DocumentEvent e) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		// A heading counts as complete only when it is non-empty, so clearing the field sends an
		// incomplete event.
		eventOccurred(this, new String(), (_heading.getText().length() > 0) ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
	}

	public String getTitle() {
		return _labels.getString("Customize") + " - " + _title;
	}

	public void initialize() {
		// Load the quadrant's saved heading and tasks, then the available tasks.
		try {
			// Uses the "user" data set, so the home layout is stored per user.
			_persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
			Element dataSet = _conduit.callMethod(
				_persistentData,
				"getData",
				new ListElem().add("MarkVision").add("HomeTask")
			);
			// The data set is indexed by quadrant, and each entry holds "title" and "tasks".
			final Element element = dataSet.getChild(_quadrant);
			ElementIterator iterator = element.getChild("tasks").iterator();
			while (iterator.hasNext()) {
				_selectedTasks.addElement(iterator.next().stringValue());
			}
			SwingUtilities.invokeLater(
				new Runnable () {
					public void run() {
						// The listener is removed while the saved title is loaded, so loading does
						// not mark the panel dirty.
						_heading.getDocument().removeDocumentListener(CustomizePanel.this);
						_heading.setText(element.getChild("title").stringValue());
						_heading.getDocument().addDocumentListener(CustomizePanel.this);
						setEnabled(true);
					}
				}
			);	
			// Registration comes after _selectedTasks is filled, so addTask can place saved tasks
			// on the right.
			_enumerator = TaskEnumerator.getInstance(_conduit);
			_enumerator.addListener(this);
			Enumeration enumeration = _enumerator.getTasks().elements();
			while (enumeration.hasMoreElements()) {
				addTask((Task) enumeration.nextElement());
			}
		} catch (OutputConduitException oce) {
			// Any conduit failure while loading disables the whole panel.
			SwingUtilities.invokeLater(
				new Runnable () {
					public void run() {
						setEnabled(false);
					}
				}
			);					
		}
	}
	
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void itemAdded(ListPickPanel source, Object item) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}
	
	public void itemRemoved(ListPickPanel source, Object item) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}
	
	public void itemReordered(OrderedListPickPanel source, Object item) {
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	public void removeTask(final Task task) {
		// The task is removed from both lists because the caller does not know which one holds it.
		if (task.isAccessible()) {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						_taskList.removeListener(CustomizePanel.this);
						_taskList.removeItemFromRight(task);
						_taskList.removeItemFromLeft(task);
						_taskList.addListener(CustomizePanel.this);
					}
				}
			);
		}
	}

	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_heading.setEnabled(enabled);
		_taskList.setEnabled(enabled);
	}
			
	public void shutDown() {
		super.shutDown();
		// _enumerator is null if initialize failed before obtaining it, and the resulting
		// exception is swallowed so shutDown still completes.
		try {
			_enumerator.removeListener(this);
		} catch (NullPointerException npe) {
		}	
	}
	
	public void synchronize(SynchronizationListener listener) {
		
		// The panel is marked clean at the start, and write failures are reported through the
		// monitor instead.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
		
		// Set up a synchronization monitor to send progress messages.
		SynchronizationMonitor smon =
			new SynchronizationMonitor(
				this,
				listener,
				_labels.getString(
					"ApplyingHomeTaskChanges")
					+ ": "
					+ _heading.getText(),
				_labels.getString("FinishedApplyingHomeTaskChanges")
					+ ": "
					+ _heading.getText(),
				_labels.getString("ErrorApplyingHomeTaskChanges")
					+ ": "
					+ _heading.getText()
			);

		// Write the quadrant's heading and selected tasks back to the persistent data.
		final OutputConduit conduit = _conduit;
		// One call is counted for the single posted write, and finalCall afterwards tells the
		// monitor that no more calls will be added.
		smon.incrementCalls();
		_conduit.post(new Runnable() {
			public void run() {
				try {
					// Re-reads the whole HomeTask structure, replaces only this quadrant's title
					// and tasks, and writes all of it back, so other quadrants keep their values;
					// a right list [X, Y] is stored as tasks ["X","Y"].
					Element tasks = conduit.callMethod(
						_persistentData,
						"getData",
						new ListElem().add("MarkVision").add("HomeTask")
					);
					Element task = tasks.getChild(_quadrant);
					task.setChild("title", new StringElem(_heading.getText()));
					ListElem taskList = new ListElem();
					Enumeration e = _taskList.getRightListContents().elements();
					Task t;
					while (e.hasMoreElements()) {
						t = (Task) e.nextElement();
						taskList.add(t.getId());
					}
					task.setChild("tasks", taskList);
					conduit.callMethod(
						_persistentData,
						"putData",
						new ListElem().add("MarkVision").add("HomeTask").add(tasks),
						smon
					);
				} catch (MethodException me) {
					// A failure of either the read or the write is handed to the monitor, which
					// reports the error message.
					smon.methodFailed(me);
				}
			}
		});
		smon.finalCall();
	}

	public void updateTask(Task task) {
		// Only a repaint is done, so changed names or icons show in place without moving any
		// entry.
		if (task.isAccessible()) {
			_taskList.revalidate();
			_taskList.repaint();
		}
	}
}
