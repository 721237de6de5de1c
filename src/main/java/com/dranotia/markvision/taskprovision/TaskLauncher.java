/*
 * Launches a task identified by its id and returns a boolean result.
 */
package com.dranotia.markvision.taskprovision;

public interface TaskLauncher
{
    boolean launchTask (String taskID);
}
