/*
 * Implements AddObserverListener with two empty callbacks, so both the failure and the success of
 * an add-observer request are ignored; a subclass can override just the one it needs.
 */
package com.dranotia.clientui;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddObserverAdapter implements AddObserverListener
{
   private static final Log log = LogFactory.getLog(AddObserverAdapter.class);

   public AddObserverAdapter()
   {
   }

   public void addObserverFailed(AddObserverException exception)
   {

   }

   public void addObserverSucceeded(Vector objNames, String event, EventListener listener)
   {
   }
}
