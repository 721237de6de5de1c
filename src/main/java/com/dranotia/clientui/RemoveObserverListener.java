/*
 * Callback pair reporting a remove-observer request's failure, with its exception, or its success.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface RemoveObserverListener {
    public void removeObserverFailed(RemoveObserverException e);

    public void removeObserverSucceeded(Vector objNames, String event, EventListener listener);
}
