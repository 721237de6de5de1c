/*
 * An exception that records the arguments of an add-observer request that did not complete: the
 * object names, the event name and the listener, plus an underlying exception.
 */
package com.dranotia.clientui;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddObserverException extends OutputConduitException
{
   private static final Log log = LogFactory.getLog(AddObserverException.class);
   Vector _objNames;
   String _event;
   EventListener _listener;
   /**
    * Held in its own field and never passed to the superclass, so it is reachable only through
    * getDetail and not as the exception's cause.
    */
   Exception _detail;

   public AddObserverException(Vector objNames, String event, EventListener listener, Exception detail)
   {
      super();
      _objNames = objNames;
      _event = event;
      _listener = listener;
      _detail = detail;
   }

   public AddObserverException(Vector objNames, String event, EventListener listener, Exception detail, String message)
   {
      super(message);
      _objNames = objNames;
      _event = event;
      _listener = listener;
      _detail = detail;
   }

   public Exception getDetail()
   {
      return _detail;
   }

   public String getEvent()
   {
      return _event;
   }

   public EventListener getListener()
   {
      return _listener;
   }

   public Vector getObjNames()
   {
      return _objNames;
   }
}
