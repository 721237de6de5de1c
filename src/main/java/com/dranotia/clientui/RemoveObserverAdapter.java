package com.dranotia.clientui;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An adapter class for receiving remove observer callbacks. Do it this way if your implementation
 * doesn't need all the callback methods.
 */
public class RemoveObserverAdapter implements RemoveObserverListener {
    private static final Log log = LogFactory.getLog(RemoveObserverAdapter.class);
	
	/**
	 * Both callbacks do nothing. Override only the ones needed, and a failure that is not
	 * overridden is silently dropped with no trace.
	 */
	public RemoveObserverAdapter( ) { }

	/**
	 * Callback indicating request failure.
	 * @param e Exception identifying cause of failure.
	 */
	public void removeObserverFailed( RemoveObserverException e ) { }
	
	/**
	 * Callback indicating request success.
	 * @param name Vector of Strings identifying the data elements the observer was removed from.
	 */
	public void removeObserverSucceeded( Vector name, String method, EventListener listener ) { }	
	
} // class RemoveObserverAdapter
