package com.dranotia.clientui;

import java.util.Vector;

/**
 * Interface for the OutputConduit removeData(Vector, RemoveDataListener) method.
 */
public interface RemoveDataListener {
	/**
	 * Callback indicating request failure.
	 * @param e Exception identifying cause of failure.
	 */
	public void removeDataFailed( RemoveDataException e );
	
	/**
	 * Callback indicating request success.
	 * @param vector Vector of Strings identifying removed data elements.
	 */
	public void removeDataSucceeded( Vector vector );
}
