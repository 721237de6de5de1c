/*
 * Holds one process-wide TaskLauncher in a static field; the getter returns null until one is set.
 */
package com.dranotia.markvision.taskprovision;

public class TaskLaunchManager
{
    static TaskLauncher _provider;

    public static void setTaskLauncher ( TaskLauncher l )
    {
        _provider = l;
    }

    public static TaskLauncher getTaskLauncher ()
    {
        return _provider;
    }
}
