/*
 * Outcome callbacks for an add-observer request; on failure, the request's arguments arrive packed
 * into the exception.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface AddObserverListener
{
   public void addObserverFailed(AddObserverException exception);

   public void addObserverSucceeded(Vector objNames, String event, EventListener listener);
}
