package com.dranotia.clientui;

/**
*   The user interface model. Exported model is meant for use only by the ui package.
*/
public interface DataModel extends ServerConduit
{
    /**
    * Post a Runnable to execute asynchronously.
    *
    * @param   toDo    Runnable to call.
    */
    void post(Runnable toDo);

    /**
    * Post a Runnable to execute asynchronously.
    *
    * @param   toDo    Runnable to call.
    * @param   threadID    id of the call in te interna worker thread
    */
    void post(int threadID, Runnable toDo);

    /**
    * Adds a listener to be notified when then model gets shut down.
    */
    void addListener(DataModelListener toAdd);

    /**
    * Removes a listener to be notified when then model gets shut down.
    */
    void removeListener(DataModelListener toRemove);

}
