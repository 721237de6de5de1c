/*
 * List panel that shows application-link tasks and removes their stored definitions. initialize
 * loads the global persistent-data object, registers with the task enumerator and adds the current
 * tasks. After that, the add, remove and update callbacks keep the list in step, each accepting
 * only ids that start with "ApplicationLink" but are not exactly "ApplicationLinks". shutDown
 * unregisters the listener.
 */
package com.dranotia.markvision.tasks.applicationlink;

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

public class AppLinksPanel 
		extends ListManagementPanel implements TaskListener {
	String _persistentData;	
	TaskEnumerator _enumerator;

	public AppLinksPanel(OutputConduit conduit) {
		super(conduit, "NewLink", "NewApplicationLink", "ApplicationLinks", "ApplicationLinksList");
	}

	public void addTask(Task task) {
		// For example "ApplicationLink7" passes, while "ApplicationLinks" and any inaccessible
		// task are ignored.
		if (task.getId().startsWith("ApplicationLink") && 
				!task.getId().equals("ApplicationLinks") &&
				task.isAccessible()) {
			addItem(task.getId(), task.toString(), task.getIcon());
		}
	}

	public void initialize() {
		try {
			// The persistent-data reference fetched here is later used by removeItem, so removals
			// depend on this call succeeding.
			_persistentData = _conduit.callRule("GetPersistentData", 
					new ListElem().add("global")).stringValue();
			_enumerator = TaskEnumerator.getInstance(_conduit);
			_enumerator.addListener(this);
			Enumeration tasks = _enumerator.getTasks().elements();
			while(tasks.hasMoreElements()) {
				addTask((Task)tasks.nextElement());
			}
		} catch (RuleException re) {
			// If the rule fails, the panel is disabled on the event thread and no tasks are
			// loaded.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					AppLinksPanel.this.setEnabled(false);
				}
			});
		}
	}

	public void removeTask(Task task) {
		if (task.getId().startsWith("ApplicationLink") && 
				!task.getId().equals("ApplicationLinks") &&
				task.isAccessible()) {
			removeItem(task.getId());
		}
	}
	
	public void shutDown() {
		super.shutDown();
		// The null check covers an initialize that failed or never ran, where no listener was
		// added.
		if (_enumerator != null) _enumerator.removeListener(this);
	}

	public void updateTask(Task task) {
		if (!task.getId().startsWith("ApplicationLink") ||
				task.getId().equals("ApplicationLinks")) {
			return;
		}
		// An update can make a task appear or disappear depending on its current accessibility.
		if (task.isAccessible()) {
			addItem(task.getId(), task.toString(), task.getIcon());
		} else {
			removeItem(task.getId());
		}
	}

	protected void removeItem(String taskId, String taskName) {
		eventOccurred(this, _labels.getString("RemovingApplicationLink") 
				+ ": " + taskName,
				MVEventListener.EVENT_STATUSMESSAGE);
		try {
			// Deletes the entry keyed "ApplicationLinks." plus the task id in the "MarkVision"
			// area, with status messages before and after; a failure reports an error message
			// instead.
			_conduit.callMethod(_persistentData, "deleteData", 
					new ListElem().add("MarkVision").add(
							"ApplicationLinks." + taskId));
			eventOccurred(this, _labels.getString("FinishedRemovingApplicationLink")
					+ ": " + taskName,
					MVEventListener.EVENT_STATUSMESSAGE);
		} catch (MethodException me) {
			eventOccurred(this, _labels.getString("ErrorRemovingApplicationLink")
					+ ": " + taskName,
					MVEventListener.EVENT_ERRORMESSAGE);
		}
	}
}
