package com.dranotia.clientui;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps all exceptions from OutputConduit::removeData(Vector, RemoveDataListener).
 */
public class RemoveDataException extends OutputConduitException {
    private static final Log log = LogFactory.getLog(RemoveDataException.class);
    
	public RemoveDataException( Hashtable ht ) {
		// The given table itself becomes _params. Entries added to it later still show up through
		// getParams.
		_params = ht;
	}

	public RemoveDataException( Hashtable ht, String msg ) { 
		super( msg );
		_params = ht;
	}

	/** 
	 * Extract exception cause when callback is RemoveDataListener::removeDataFailed(RemoveDataException).
	 * @return Names of the failed removals.
	 */ 
	public Hashtable getParams() { return _params; }

	/**
	 * Package-private, so the blocking handlers in OutputConduitAdapter put failed entries into it
	 * directly.
	 */
	Hashtable _params;
} // public class RemoveDataException
