package com.dranotia.markvision.taskprovision;

/**
 * Provides the basic task listener
 */
public interface TaskListener
{
    /**
     * Notifies the interested listeners that the task information have changed
     * 
     * @param task the updated Task
     */
    public void updateTask (Task task);

    /**
     * Notifies the interested listeners that a new task has been added
     * 
     * @param task the new Task
     */
    public void addTask (Task task);

    /**
     * Notifies the interested listeners that a task has been removed
     * 
     * @param task the Task which was removed
     */
    public void removeTask (Task task);
}
