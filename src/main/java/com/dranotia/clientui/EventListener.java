package com.dranotia.clientui;

import core.Element;

/**
*   This handles the case when another user changes the value, or when a listener is notified
*   of the event from the client..
*/
public interface EventListener
{
    //-----------------------------------------------------------------------------------------
    /**
    * Handles the event.
    *
    * @param   pid             the proxy id of the persistent data which changed.
    * @param   path            the path to the description of the contained data.
    * @param   description     the description of the contained data.
    */
    void event(String pid, String path, Element description);
}
