package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.Component;

import javax.swing.JFrame;

/**
 * Accepts tasks selected from the task area and launches them.
 */
public interface TaskProvider
{
    /**
     * Activates the supplied <code>task</code>.
     * 
     * @param oc the <code>OutputConduit</code> object
     * @param task the <code>Task</code> object to activate
     * @param w the <code>JFrame</code> which owns the task
     * @param parent a reference to the parent <code>VisualProxy</code> object
     * 
     * @return the <code>Component</code> which represents the task
     */
    public Component activateTask (OutputConduit oc, Task task, JFrame w, VisualProxy parent);

    /**
     * Get the <code>Task</code> associated with this <code>TaskProvider</code>
     * 
     * @return returns the <code>Task</code> which this <code>TaskProvider</code>
     *         covers
     */
    public Task getTask ();
}
