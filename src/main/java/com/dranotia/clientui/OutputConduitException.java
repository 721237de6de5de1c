package com.dranotia.clientui;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper class for all exceptions emitted from the client side OutputConduit.
 */
public abstract class OutputConduitException extends Exception {
    private static final Log log = LogFactory.getLog(OutputConduitException.class);
    
	/**
	 * Abstract, so only subclasses are thrown. This form leaves the message null.
	 */
	protected OutputConduitException( ) { }
	
	protected OutputConduitException( String msg ) { 
		super( msg ); 
	}
} // public class OutputConduitException
