package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A data sink for application output data received from the server. Used 
 * by the virtual proxy system to display the state of an application under
 * the control of the server.
 * @see VisualProxy for a more complete explanation.
 */
public interface OutputConduit extends ServerConduit {
	/**
	 * Asks the server to add a notification listener for the given data element.
	 * The listener will receive no change notification if the data element 
	 * does not exist. You must implement the DataListener interface 
	 * in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void addListener( String name, DataListener listener );

	/**
	 * Asks the server to add a notification listener for the given data elements.
	 * The listener will not be notified of change if the data elements do not exist. 
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void addListener( String[] name, DataListener listener );

	/**
	 * Asks the server to add an event observer for the given data element. The observer will be 
	 * notified when the given event occurs on the named data element. You must implement 
	 * the AddObserverListener interface in order to call this method.
	 * @param name The name of the data element to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 */
	public void addObserver( String name, String eventName, EventListener listener, AddObserverListener l );

	/**
	 * Asks the server to add an event observer for the given data elements. The observer will be 
	 * notified when the given event occurs on any of the named data elements. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name A Vector of String holding the names of the data elements to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 * @exception AddObserverExecption if the data retrieval fails for any reason.
	 */
	public void addObserver( Vector name, String eventName, EventListener listener ) throws AddObserverException;

	/**
	 * Asks the server to add an event observer for the given data element. The observer will be 
	 * notified when the given event occurs on the named data element. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b> 
	 * @param name The name of the data element to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 * @exception AddObserverExecption if the data retrieval fails for any reason.
	 */
	public void addObserver( String name, String eventName, EventListener listener ) throws AddObserverException;

	/**
	 * Asks the server to callRule a method on a data element. Successful method
	 * callRule generates a server data synch message.
	 * @param name The name of the data element.
	 * @param eventName The name of the method to invoke on this data element.
	 * @param listener A listener to recieve the completion status.
	 */
	public void callMethod( String name, String methodName, MethodListener l );

	/**
	 * Executes the named method on the named data element. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param eventName The name of the method to be executed (ex. "refresh").
	 * @param params A ListElem describing method params, each param being a String[]{name, value}
	 * @exception MethodException if the callMethod operation fails for any reason.
	 */
	public Element callMethod( String name, String methodName, ListElem params ) throws MethodException;

	/**
	 * Executes the named method on the named data element. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b> 
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param eventName The name of the method to be executed.
	 * @exception MethodException if the data retrieval operation fails for any reason.
	 */
	public Element callMethod( String name, String methodName ) throws MethodException;

	/**
	 * Asks the server to callRule a rule on a data element. Successful rule
	 * callRule generates a server data synch message.
	 * @param name The name of the data element.
	 * @param eventName The name of the rule to be executed.
	 * @param listener A listener to recieve the completion status.
	 */
	public void callRule( String name, RuleListener l );
	

	/**
	 * Executes the named rule on the named data element. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param eventName The name of the event to callRule (ex. "refresh").
	 * @param params A ListElem describing method params, each param being a String[]{name, value}
	 * @exception RuleException if the data retrieval operation fails for any reason.
	 */
	public Element callRule( String name, ListElem params ) throws RuleException;

	/**
	 * @param name The name of the data element.
	 * @param eventName The name of the rule to be executed.
	 * @exception RuleException if the data retrieval operation fails for any reason.
	 */
	public Element callRule( String name ) throws RuleException;

	/**
	 * Asks the server to send the current data value for the given data element. The 
	 * DataListener::dataUpdate(Hashtable) callback will return the current data value to the client.
	 * @param name The name of the data element.
	 * @param listener A DataListener to receive the result.
	 */
	public void getData( String name, DataListener listener );

	/**
	 * Asks the server to send the current data values for the given data elements. The 
	 * DataListener::dataUpdate(Hashtable) callback will return the current data values to the client.
	 * @param name The name of the data element.
	 * @param listener A DataListener to receive the result.
	 */
	public void getData(String[] name, DataListener listener );


	/**
	 * Requests the current data value for the named data object(s). Note that the method blocks until
	 * the data is retrieved, not returning until data retrieval is complete. Don't call this method in
	 * any thread that paints to the screen to avoid locking the system. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name The name specifying the data to retrieve.
	 * @return A hashtable of Element keyed by data object name.
	 * @exception GetDataExecption if the data retrieval operation fails for any reason.
	 */
	public Hashtable getData( String name[] ) throws GetDataException;

	/**
	 * Requests the current data value for the named data object(s). Note that the method blocks until
	 * the data is retrieved, not returning until data retrieval is complete. Don't call this method in
	 * any thread that paints to the screen to avoid locking the system. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name A Vector of Strings specifying the names of the data to retrieve.
	 * @return A hashtable of Element keyed by data object name.
	 * @exception GetDataExecption if the data retrieval operation fails for any reason.
	 */
	public Hashtable getData( Vector name ) throws GetDataException;

	/**
	 * Requests the current data value for the named data object. Note that the method blocks until
	 * the data is retrieved, not returning until data retrieval is complete. Don't call this method in
	 * any thread that paints to the screen to avoid locking the system. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name The name of the data to retrieve.
	 * @return The named data object, or null if the data could not be retrieved.
	 * @exception GetDataExecption if the data retrieval operation fails for any reason.
	 */
	public Element getData( String name ) throws GetDataException;
	
	/**
	 * Asks the server to remove data elements. You must implement the RemoveDataListener interface 
	 * in order to call this method.
	 * @param name The names of the data elements, each of which must conform to path/name conventions.
	 * @param listener A RemoveDataListener to receive notification.
	 */
	public void removeData(String[] name, RemoveDataListener l);
	
	/**
	 * Asks the server to remove the given data element. You must implement the RemoveDataListener interface 
	 * in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A RemoveDataListener to receive notification.
	 */
	public void removeData(String name, RemoveDataListener l);
	
	/**
	 * Asks the server to remove the data elements and stop change notification. You must implement 
	 * the RemoveDataListener interface in order to call this method. This method blocks until
	 * data retrieval is possible and does not return until all data elements are removed.
	 * <b>This method is only intended for use inside a component that does data retrieval in a 
	 * single worker thread, such as a report table.</b>
	 * @param name A Vector of Strings specifying the names of the data elements to remove, each 
	 * of which must conform to path/name conventions.
	 * @exception RemoveDataException if the remove data operation fails for any reason.
	 */
	public void removeData(Vector name) throws RemoveDataException;
	
	/**
	 * Asks the server to remove the given data element and stop change notification. You must implement 
	 * the RemoveDataListener interface in order to call this method. This method blocks until
	 * data retrieval is possible and does not return until all data elements are removed.
	 * <b>This method is only intended for use inside a component that does data retrieval in a 
	 * single worker thread, such as a report table.</b>
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @exception RemoveDataException if the remove data operation fails for any reason.
	 */
	public void removeData(String name) throws RemoveDataException;

	/**
	 * Asks the server to remove the data elements and stop change notification. You must implement 
	 * the RemoveDataListener interface in order to call this method. This method blocks until
	 * data retrieval is possible and does not return until all data elements are removed.
	 * <b>This method is only intended for use inside a component that does data retrieval in a 
	 * single worker thread, such as a report table.</b>
	 * @param name A String[] specifying names of the data elements to remove, each 
	 * of which must conform to path/name conventions.
	 * @exception RemoveDataException if the remove data operation fails for any reason.
	 */
	public void removeData(String[] name ) throws RemoveDataException;
	
	/**
	 * Asks the server to remove a notification listener for the given data element.
	 * The listener will receive no change notification for that data element.
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void removeListener( String name, DataListener listener );

	/**
	 * Asks the server to remove a notification listener for the given data elements.
	 * The listener will receive no change notification for those data elements.
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The names of the data elements, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void removeListener( String[] name, DataListener listener );
	
	/**
	 * Asks the server to remove an event observer from the given data element.
	 * You must implement the RemoveObserverListener interface in order to call this method.
	 * @param name The name of the data element from which the observer will be removed.
	 * @param methodName The name of the method to be invoked.
	 * @param listener A listener to recieve the completion status.
	 */
	public void removeObserver( String name, String methodName, EventListener listener, RemoveObserverListener l );
	
	/**
	 * Asks the server to remove an event observer from the given data elements.
	 * <b>This method throws an exception instead of calling a failure listener and blocks until
	 * data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b>
	 * @param name A Vector of Strings specifying the names of the data elements from which the observer 
	 * will be removed.
	 * @param methodName The name of the method to be invoked.
	 * @param listener A listener to recieve the completion status.
	 * @exception RemoveObserverException if the remove observer operation fails for any reason.
	 */
	public void removeObserver( Vector name, String methodName, EventListener listener ) throws RemoveObserverException;
	
	/**
	 * Asks the server to remove an event observer from the given data element.
	 * <b>This method throws an exception instead of calling a failure listener and blocks until
	 * data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b>
	 * @param name The name of the data element from which the observer will be removed.
	 * @param methodName The name of the method to be invoked.
	 * @param listener A listener to recieve the completion status.
	 * @exception RemoveObserverException if the remove observer operation fails for any reason.
	 */
	public void removeObserver( String name, String methodName, EventListener listener ) throws RemoveObserverException;

	/**
	 * Asks the server to set the given data elements.
	 * <b>This method throws an exception instead of calling a failure listener and blocks until
	 * data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b>
	 * @param data A hashtable with data elements, keyed by element name.
	 * @exception SetDataException if the set data operation fails for any reason.
	 */
	public void setData( Hashtable data ) throws SetDataException;

	/**
	 * Returns the preferred size of the visual proxy for the given data element.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @return The preferred size of the visual proxy.
	 */	
	public Dimension getMaximumPreferredSize( String name );

	/**
	 * Requests that the virtual proxy for a given data element be returned as a Java GUI element.
	 * This can be any interface-aware data item that the user designer can display on-screen,
	 * such a button or a dialog.
	 * @param name The name of the data element to be asked for a visual representation.
	 * @return A Java GUI component that represents the server-side entity.
	 */
	public VisualProxy requestVisualProxy( String name );

	/**
	 * Requests that the virtual proxy for a given data element be returned as a Java GUI element.
	 * This can be any interface-aware data item that the user designer can display on-screen,
	 * such a button or a dialog.
	 * @param name The name of the data element to be asked for a visual representation.
	 * @return A Java GUI component that represents the server-side entity.
	 */
	public VisualProxy requestVisualProxy( String name, Object hints );


	/**
	 * Returns the lowest value registered with a thread in the waiting state.
	 */
	public int getFreeThread( );
	
	/**
	 * Hands a Runnable to the conduit to run later. OutputConduitAdapter.requestVisualProxy uses
	 * this to schedule each new proxy's initialize() instead of calling it in place, so the proxy
	 * can be returned to the caller without running initialize first.
	 */
	public void post( Runnable r );
	
	/**
	 * The int is called id here and timeout in OutputConduitAdapter. The adapter passes it through
	 * unchanged, so the two names refer to the same argument.
	 */
	public void post( int id, Runnable r );
	
	/**
	 * The same as the two-argument form, plus a boolean flag that OutputConduitAdapter forwards
	 * untouched.
	 */
	public void post( int id, Runnable r, boolean asy );
} // public interface OutputConduit
