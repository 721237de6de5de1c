package com.dranotia.clientui;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Signifies failure in an operation with a set of data.
*/
public class GetDataException extends OutputConduitException
{
    /**
     * Objet gerant les fichiers trace
     */
	private static final Log log = LogFactory.getLog(GetDataException.class);
	/**
	 * contient les parametres ayant generes une exception
	 */
	Hashtable _params;
	//-----------------------------------------------------------------------------------------
	/**
	* Creates GetDataException.
	*/
	public GetDataException(Hashtable params)
	{
		super();
		// The table is kept as passed, not copied. Per DataListener, it maps each failed path to
		// its exception.
		_params = params;
	}

	//-----------------------------------------------------------------------------------------
	/**
	* Creates GetDataException.
	*/
	public GetDataException(Hashtable params, String msg)
	{
		super(msg);
		_params = params;
	}

	//-----------------------------------------------------------------------------------------
	/**
	* Returns all the paths and exceptions associated with the failed data requests.
	*/
	public Hashtable getParams()
	{
		// Returns the same table given to the constructor, or null if null was given.
		return _params;
	}
}
