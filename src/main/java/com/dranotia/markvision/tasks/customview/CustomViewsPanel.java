/*
 * Shows a managed list of custom-view tasks and deletes a view's stored data when its item is
 * removed. initialize fetches the global persistent-data handle, registers with the shared task
 * enumerator and passes every task it already knows through addTask. Later changes arrive through
 * the task-listener callbacks, which all filter on the task id. Removal uses the handle fetched in
 * initialize, so initialize must run first; shutDown unregisters the listener.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;

import core.ListElem;

import java.util.Enumeration;

import javax.swing.SwingUtilities;

public class CustomViewsPanel extends ListManagementPanel implements TaskListener {

	String _persistentData;
	TaskEnumerator _enumerator;
	
	public CustomViewsPanel(OutputConduit conduit) {
		super(conduit, "NewView", "NewCustomView", "CustomViews", "CustomViewsList");
	}
	
	/**
	 * Accepts ids starting with "CustomView" except the exact id "CustomViews", so "CustomView3"
	 * is listed and "CustomViews" is skipped; inaccessible tasks are ignored here rather than
	 * removed.
	 */
	public void addTask(Task task) {
		if (task.getId().startsWith("CustomView") && 
			!task.getId().equals("CustomViews")) {
			if (task.isAccessible()) {
				addItem(task.getId(), task.toString(), task.getIcon());
			}
		}
	}
	
	public void initialize() {
		try {
			// The "global" handle is kept in a field because removeItem needs it for every
			// deletion.
			_persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
			_enumerator = TaskEnumerator.getInstance(_conduit);
			_enumerator.addListener(this);
			Enumeration e = _enumerator.getTasks().elements();
			while (e.hasMoreElements()) {
				addTask((Task) e.nextElement());
			}
		} catch (RuleException re) {
			// A failed rule leaves the panel disabled on the event thread, and no enumerator
			// listener is registered.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						setEnabled(false);
					}
				}
			);
		}	
	}
	
	public void removeTask(Task task) {
		if (task.getId().startsWith("CustomView") && 
			!task.getId().equals("CustomViews")) {
			if (task.isAccessible()) {
				removeItem(task.getId());
			}
		}
	}
	
	public void shutDown() {
		super.shutDown();
		// The enumerator is still null when initialize failed before obtaining it.
		if (_enumerator != null) {
			_enumerator.removeListener(this);
		}
	}
	
	/**
	 * Unlike addTask, an update that makes a task inaccessible removes its item, so access changes
	 * show up in the list.
	 */
	public void updateTask(Task task) {
		if (task.getId().startsWith("CustomView") && 
			!task.getId().equals("CustomViews")) {
			if (task.isAccessible()) {
				addItem(task.getId(), task.toString(), task.getIcon());
			} else {
				removeItem(task.getId());
			}
		}
	}

	/**
	 * Deletes the stored view under "CustomViews." plus the id, so "CustomView3" deletes
	 * "CustomViews.CustomView3"; start, finish and failure are reported as events labelled with
	 * desc, and a failure is not rethrown.
	 */
	protected void removeItem(String id, String desc) {
		eventOccurred(this, _labels.getString("RemovingCustomView") + ": " + desc, MVEventListener.EVENT_STATUSMESSAGE);
		try {
			_conduit.callMethod(
				_persistentData,
				"deleteData",
				new ListElem().add("MarkVision").add("CustomViews." + id)
			);
			eventOccurred(this, _labels.getString("FinishedRemovingCustomView") + ": " + desc, MVEventListener.EVENT_STATUSMESSAGE);
		} catch (MethodException me) {
			eventOccurred(this, _labels.getString("ErrorRemovingCustomView") + ": " + desc, MVEventListener.EVENT_ERRORMESSAGE);
		}
	}
}
