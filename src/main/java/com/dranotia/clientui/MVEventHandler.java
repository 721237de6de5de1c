package com.dranotia.clientui;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to implement the eventOccured method of an MVEventSource.
 **/
public class MVEventHandler implements MVEventListener, MVEventSource {
    private static final Log log = LogFactory.getLog(MVEventHandler.class);

    /**
     * One handler per event number, created lazily. A number outside 0 to NUMBER_EVENTS-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    EventHandler[] _eventHandlers = new EventHandler[NUMBER_EVENTS];

    public boolean alreadyHandled(Object o, int eventNum) {
        return (_eventHandlers[eventNum] != null) ? 
            _eventHandlers[eventNum].alreadyHandled(o) : false;
    }

    /**
     * Notify the listeners that an event has occurred.
     **/
    public boolean eventOccurred(Object source, Object param, int num) {
        // With no listener registered, every event counts as new, so true is returned.
        return (_eventHandlers[num] != null) ? 
            _eventHandlers[num].eventOccurred(source, param) : true;
    }

    /**
     * Registers for a particular event.  This must be one of the events 
     * defined in MVEventListener.
     **/
    public void registerForEvent(int num, MVEventListener listener) {
        if(_eventHandlers[num] == null) {
            _eventHandlers[num] = new EventHandler(num);
        }
        _eventHandlers[num].registerForEvent(listener);
    }

    /**
     * Unregisters for a particular event.  This must be one of the events 
     * defined in MVEventListener.
     **/
    public void unregisterForEvent(int num, MVEventListener listener) {
        try {
            _eventHandlers[num].unregisterForEvent(listener);
        }
        catch(NullPointerException e) {
            // Nothing was registered for this event.
        }
    }
    
    class EventHandler {
        int _event;
        Object _param = null;
        Vector _listeners = new Vector(3, 3);

        protected EventHandler(int event) {
            _event = event;
        }
        
        /**
         * An identity check against the last param only. _param starts null, so a null param is
         * always treated as handled.
         */
        public boolean alreadyHandled(Object o) {
            return (o == _param);
        }

        protected boolean eventOccurred(Object source, Object p) {
            if(!alreadyHandled(p)) {
                _param = p;
                // Iterates a copy so listeners may register or unregister during dispatch. The
                // source is skipped so an event never goes back to its sender.
                Enumeration e = ((Vector)_listeners.clone()).elements();
                while(e.hasMoreElements()) {
                    MVEventListener l = (MVEventListener)e.nextElement();
                    if(l != source) {
                        l.eventOccurred(source, p, _event);
                    }
                }
                return true;
            }
            return false;
        }
        
        protected void registerForEvent(MVEventListener l) {
            _listeners.addElement(l);
        }
        
        protected void unregisterForEvent(MVEventListener l)
        {
            _listeners.removeElement(l);
        }
    }

}
