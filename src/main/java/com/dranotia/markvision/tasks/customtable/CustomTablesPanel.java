/*
 * Lists the accessible tasks whose ids start with "CustomTable", excluding "CustomTables", and
 * deletes their stored definitions. initialize() gets the persistent-data handle, registers with
 * the shared TaskEnumerator and seeds the list from its current tasks. The add, remove and update
 * callbacks then keep the list in step. removeItem(uri, name) deletes the stored entry and posts
 * status or error messages. shutDown() unregisters the listener.
 */
package com.dranotia.markvision.tasks.customtable;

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

public class CustomTablesPanel extends ListManagementPanel
implements TaskListener {
    /**
     * Handle returned by the GetPersistentData rule; removeItem uses it as the target of
     * deleteData.
     */
    String _persistentData;

    TaskEnumerator _enumerator;

    public CustomTablesPanel(OutputConduit conduit) {
        super(conduit, "NewTable", "NewCustomTable", "CustomTables",
              "CustomTablesList");
    }

    public void addTask(Task task) {
        // For example, "CustomTable3" is listed, while "CustomTables" and inaccessible tasks are
        // skipped.
        if (task.getId().startsWith("CustomTable") &&
            !task.getId().equals("CustomTables") && task.isAccessible())
            addItem(task.getId(), task.toString(), task.getIcon());
    }

    public void initialize() {
        try {
            _persistentData = _conduit.callRule("GetPersistentData",
                                                new ListElem().add("global"))
                                      .stringValue();

            _enumerator = TaskEnumerator.getInstance(_conduit);
            // Registering before the current tasks are enumerated means later changes arrive
            // through the TaskListener callbacks.
            _enumerator.addListener(this);

            Enumeration tasks = _enumerator.getTasks().elements();

            while (tasks.hasMoreElements()) {
                addTask((Task) tasks.nextElement());
            }
        } catch (RuleException ex) {
            // When the rule fails the panel is disabled on the event thread, and _enumerator stays
            // null, which shutDown checks for.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setEnabled(false);
                    }
                });
        }
    }

    public void removeTask(Task task) {
        // Uses the same filter as addTask, so only entries that addTask could have listed are
        // removed.
        if (task.getId().startsWith("CustomTable") &&
            !task.getId().equals("CustomTables") && task.isAccessible())
            removeItem(task.getId());
    }

    public void shutDown() {
        super.shutDown();
        if (_enumerator != null)
            _enumerator.removeListener(this);
    }

    public void updateTask(Task task) {
        if (task.getId().startsWith("CustomTable") &&
            !task.getId().equals("CustomTables")) {
            // The access flag picks the action, so a task that loses access is removed from the
            // list.
            if (task.isAccessible())
                addItem(task.getId(), task.toString(), task.getIcon());
            else
                removeItem(task.getId());
        }
    }

    protected void removeItem(String uri, String name) {
        eventOccurred(this,
                      _labels.getString("RemovingCustomTable") + ": " + name,
                      MVEventListener.EVENT_STATUSMESSAGE);

        try {
            // The entry removed is "CustomTables." plus uri under "MarkVision"; for example, uri
            // "Sales" deletes "CustomTables.Sales".
            _conduit.callMethod(_persistentData, "deleteData",
                                new ListElem().add("MarkVision")
                                              .add("CustomTables." + uri));
            eventOccurred(this,
                          _labels.getString("FinishedRemovingCustomTable") +
                          ": " + name, MVEventListener.EVENT_STATUSMESSAGE);
        } catch (MethodException ex) {
            // A failed delete reports an error message instead of the finished status.
            eventOccurred(this,
                          _labels.getString("ErrorRemovingCustomTable") + ": " +
                          name, MVEventListener.EVENT_ERRORMESSAGE);
        }
    }
}
