package com.dranotia.clientui;

/**
 * This interface is an implemented by any class that can generate events
 * based on its components actions.
 **/
public interface MVEventSource extends MVEventListener {
    /**
	 * Registers for a particular event.  This must be one of the events 
	 * defined in MVEventListener.
	 **/
	public void registerForEvent(int num, MVEventListener listener);

    /**
	 * Unregisters for a particular event.  This must be one of the events 
	 * defined in MVEventListener.
	 **/
	public void unregisterForEvent(int num, MVEventListener listener);
    
}
