package com.dranotia.clientui;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An adapter class for receiving remove data callbacks. Do it this way if your implementation
 * doesn't need all the callback methods.
 */
public class RemoveDataAdapter implements RemoveDataListener {
    private static final Log log = LogFactory.getLog(RemoveDataAdapter.class);
	
	/**
	 * Both callbacks do nothing. Subclasses override only what they need, and a failure that is
	 * not overridden is silently dropped.
	 */
	public RemoveDataAdapter( ) { }

	/**
	 * Callback indicating request failure.
	 * @param e Exception identifying cause of failure.
	 */
	public void removeDataFailed( RemoveDataException e ) { }
	
	/**
	 * Callback indicating request success.
	 * @param vector Vector of Strings identifying removed data elements.
	 */
	public void removeDataSucceeded( Vector vector ) {  }
	
} // class RemoveDataAdapter
