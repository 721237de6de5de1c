package com.dranotia.clientui;

import com.dranotia.util.SoftHashMap;

import core.Element;
import core.ListElem;

import java.awt.Dimension;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An OutputConduit supporting blocking methodcallRule but preserving the non-blocking
 * methods of OutputConduit.
 * @see VisualProxy for a more complete explanation.
 */
public class OutputConduitAdapter extends JPanel implements OutputConduit {
    private static final Log log = LogFactory.getLog(OutputConduitAdapter.class);
    
	/**
	 * All non-blocking calls are delegated to this conduit. The blocking overloads are built in
	 * this class on top of those delegations, using the handler classes below.
	 */
	public OutputConduitAdapter( OutputConduit conduit ) {
		_conduit = conduit; 
	}

	/**
	 * Asks the server to add a notification listener for the given data element.
	 * The listener will receive no change notification if the data element 
	 * does not exist. You must implement the DataListener interface 
	 * in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void addListener( String name, DataListener listener ) {
		// A single name is wrapped in a one-element Vector so that every overload ends up in the
		// Vector form.
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		addListener( v, listener );
	}
	
	/**
	 * Asks the server to add a notification listener for the given data element.
	 * The listener will receive no change notification if the data element 
	 * does not exist. You must implement the DataListener interface 
	 * in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void addListener( Vector name, DataListener listener ) {
		// Of the addListener overloads, only the Vector form reaches the wrapped conduit.
		_conduit.addListener( name, listener ); 
	}

	/**
	 * Asks the server to add a notification listener for the given data elements.
	 * The listener will not be notified of change if the data elements do not exist. 
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void addListener( String[] name, DataListener listener ) {
		// The Vector is sized to the array, so the copy needs no growth. An empty array forwards
		// an empty Vector.
		Vector v = new Vector( name.length, 1 );
		for ( int i = 0; i < name.length; i++ ) {
			v.addElement( name[i] );
		}
		addListener( v, listener );
	}
	
	/**
	 * Asks the server to add an event observer for the given data element. The observer will be 
	 * notified when the given event occurs on the named data element. You must implement 
	 * the AddObserverListener interface in order to call this method.
	 * @param name The name of the data element to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 * @param l An AddObserverListener to receive notification of the process.
	 */
	public void addObserver( String name, String eventName, EventListener listener, AddObserverListener l ) {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		addObserver( v, eventName, listener, l );
	}
	
	/**
	 * Asks the server to add an event observer for the given data elements. The observer will be 
	 * notified when the given event occurs on any of the named data elements. You must implement 
	 * the AddObserverListener interface in order to call this method.
	 * @param v A Vector of String holding the names of the data elements to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 * @param l An AddObserverListener to receive notification of the process.
	 */
	public void addObserver( Vector v, String eventName, EventListener listener, AddObserverListener l ) {
		// The Vector form is the only addObserver overload with a listener that reaches the
		// wrapped conduit. The single-name form funnels into it.
		_conduit.addObserver( v, eventName, listener, l );		
	}

	/**
	 * Asks the server to add an event observer for the given data element. The observer will be 
	 * notified when the given event occurs on the named data element. <b>This method blocks 
	 * until data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b> 
	 * @param name The name of the data element to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 * @exception AddObserverExecption if the data retrieval fails for any reason.
	 */
	public void addObserver( String name, String eventName, EventListener listener ) throws AddObserverException {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		addObserver( v, eventName, listener );
	}
	
	/**
	 * Asks the server to add an event observer for the given data elements. The observer will be 
	 * notified when the given event occurs on any of the named data elements. <b>This method blocks 
	 * until data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b>
	 * @param v A Vector of String holding the names of the data elements to monitor.
	 * @param eventName The name of the method to be invoked.
	 * @param listener The listener to receive update notification.
	 * @exception AddObserverExecption if the data retrieval fails for any reason.
	 */
	public void addObserver( Vector v, String eventName, EventListener listener ) throws AddObserverException {
		// A fresh handler is used on every call, so the flags, result and exception of one
		// blocking call never leak into another call.
		new AddObserverHandler().execute( v, eventName, listener );
	}
	
	/**
	 * Asks the server to callRule a method on a data element. A more convenient format for method
	 * parameters. Successful callRule generates a server event.
	 * @param name The name of the data element.
	 * @param eventName The name of the event to callRule (ex. "refresh").
	 * @param params A ListElem describing event params, each param being a String[]{name, value}
	 * @param listener A listener to recieve the completion status.
	 */
	public void callMethod( String name, String eventName, ListElem params, MethodListener l ) {
		_conduit.callMethod( name, eventName, params, l );
	}

	/**
	 * Asks the server to callRule a method on a data element. Successful method
	 * callRule generates a server data synch message.
	 * @param name The name of the data element.
	 * @param eventName The name of the method to invoke on this data element.
	 * @param listener A listener to recieve the completion status.
	 */
	public void callMethod( String name, String eventName, MethodListener l ) {
		// A call without parameters still sends an empty ListElem, never null.
		callMethod( name, eventName, new ListElem(), l );
	}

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
	public Element callMethod( String name, String eventName, ListElem params ) throws MethodException {
		try
		{
			return new CallMethodHandler().getResult( name, eventName, params );
		}
		catch ( MethodException e )
		{
			throw e;
		}
	}

	/**
	 * Executes the named method on the named data element. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b> 
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param eventName The name of the method to be executed.
	 * @exception MethodException if the data retrieval operation fails for any reason.
	 */
	public Element callMethod( String name, String eventName ) throws MethodException {
		// An empty ListElem takes the place of parameters, so this runs the same blocking path as
		// the three-argument form.
		return callMethod( name, eventName, new ListElem() );
	}


	/**
	 * Asks the server to callRule a rule on a data element. A more convenient format for method
	 * parameters. Successful callRule generates a server event.
	 * @param name The name of the data element.
	 * @param eventName The name of the rule to callRule.
	 * @param params A ListElem describing event params, each param being a String[]{name, value}
	 * @param listener A listener to recieve the completion status.
	 */
	public void callRule( String name, ListElem params, RuleListener l ) {
		_conduit.callRule( name, params, l );
	}

	/**
	 * Asks the server to callRule a rule on a data element. Successful rule
	 * callRule generates a server data synch message.
	 * @param name The name of the data element.
	 * @param eventName The name of the rule to be executed.
	 * @param listener A listener to recieve the completion status.
	 */
	public void callRule( String name, RuleListener l ) {
		// An empty ListElem takes the place of parameters, so the wrapped conduit always receives
		// a parameter list.
		callRule( name, new ListElem(), l );
	}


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
	public Element callRule( String name, ListElem params ) throws RuleException {
		try
		{
			return new CallRuleHandler().getResult( name, params );
		}
		catch ( RuleException e )
		{
			throw e;
		}
	}

	/**
	 * @param name The name of the data element.
	 * @param eventName The name of the rule to be executed.
	 * @exception RuleException if the data retrieval operation fails for any reason.
	 */
	public Element callRule( String name ) throws RuleException {
		// An empty ListElem is used, and the call goes through the blocking CallRuleHandler path.
		return callRule( name, new ListElem() );
	}
	
	/**
	 * Returns the name of this stream.
	 */
	public String getConduitName() { return _conduit.getConduitName(); }

	/**
	 * Returns the host name of this stream.
	 */
	public String getConduitHost() { return _conduit.getConduitHost(); }
	
	/**
	 * Asks the server to send the current data value for the given data element. The 
	 * DataListener::dataUpdate(Hashtable) callback will return the current data value to the client.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the result.
	 */
	public void getData( String name, DataListener l ) {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		getData( v, l );
	}

	/**
	 * Asks the server to send the current data value for the given data element. The 
	 * DataListener::dataUpdate(Hashtable) callback will return the current data value to the client.
	 * @param name A Vector of Strings specifying the names of the data elements to get.
	 * @param listener A DataListener to receive the result.
	 */
	public void getData( Vector v, DataListener l ) {
		// The only getData overload with a listener that reaches the wrapped conduit. The String
		// and String[] forms are converted to a Vector first.
		_conduit.getData( v, l );
	}

	/**
	 * Asks the server to send the current data value for the given data element. The 
	 * DataListener::dataUpdate(Hashtable) callback will return the current data value to the client.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the result.
	 */
	public void getData(String[] name, DataListener l ) {
		Vector v = new Vector( name.length, 1 );
		for ( int i = 0; i < name.length; i++ ) {
			v.addElement( name[i] );
		}
		getData( v, l );
	}

	/**
	 * Requests the current data value for the named data object. Note that the method blocks until
	 * the data is retrieved, not returning until data retrieval is complete. Don't call this method in
	 * any thread that paints to the screen to avoid locking the system. <b>This method blocks 
	 * until data retrieval is possible. This method throws exceptions instead of calling failure listeners.
	 * This method is only intended for use inside a component that does data retrieval in a single worker 
	 * thread, such as a report table.</b>
	 * @param name A Vector of Strings specifying the names of the data to retrieve.
	 * @return A hashtable of Element keyed by data object name.
	 * @exception GetDataExecption if the data retrieval operation fails for any reason.
	 */	
	public Hashtable getData( Vector nameV ) throws GetDataException {
		try
		{
			// Blocks until every requested name has been reported, either as data or as a failure.
			return new GetDataHandler( nameV ).getResult();
		}
		catch ( GetDataException e )
		{
			throw e;
		}
	}
	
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
	public Element getData( String name ) throws GetDataException  {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		// Any failure throws before this point. The result is null only when the server's reply
		// has no entry under this exact name.
		return (Element)getData( v ).get( name );
	}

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
	public Hashtable getData( String s[] ) throws GetDataException {
		Vector v = new Vector( s.length, 1 );
		for ( int i = 0; i < s.length; i++ ) {
			v.addElement( s[i] );
		}
		return getData( v );
	}


	/**
	 * Preferred sizes cached per data element name, with an initial capacity of 20. Only
	 * successful measurements are stored here.
	 */
	SoftHashMap _maximumPreferredSizes = new SoftHashMap( 20 );
	
	public Dimension getMaximumPreferredSize( String name ) {
		try {
			// A NullPointerException from this lookup is swallowed, and the size is then measured
			// as if it were not cached.
			if ( _maximumPreferredSizes.containsKey( name ) ) {
				return (Dimension)_maximumPreferredSizes.get( name );
			}
		}
		catch ( NullPointerException e ) { }

		// The proxy being measured is made directly through createVisualProxy, so no initialize()
		// is posted for it either.
		try 		
		{
			// Measure a throwaway proxy built on a conduit whose nested proxies are not initialized.
	        JComponent j = (JComponent)createVisualProxy(
					 new OutputConduitAdapter( OutputConduitAdapter.this )
					 {
					 	// This override skips the post of initialize() that the outer
					 	// requestVisualProxy performs, so child proxies are built only to take
					 	// part in the size calculation.
					 	public VisualProxy requestVisualProxy( String name ) {
							try {
								return OutputConduitAdapter.this.createVisualProxy( this, name );
							} 
							catch ( InvocationTargetException e ) {
							    System.err.println("Error creating visual proxy: " + e.getTargetException().getClass().getName() + "-" + e.getTargetException().getMessage());
								e.getTargetException().printStackTrace();
							} 
							catch ( Exception e ) {
							    System.err.println("Error creating visual proxy: " + e.getClass().getName() + "-" + e.getMessage());
								e.printStackTrace();
							} 
							// A failed child still yields a label, so one bad child proxy does not
							// stop the parent from being measured.
							return new MVLabel( name );
					 	}

						public VisualProxy requestVisualProxy( String name, Object hints ) {
							try {
								return OutputConduitAdapter.this.createVisualProxy( this, name, hints );
							} 
							catch ( InvocationTargetException e ) {
							    System.err.println("Error creating visual proxy: " + e.getTargetException().getClass().getName() + "-" + e.getTargetException().getMessage());
								e.getTargetException().printStackTrace();
							} 
							catch ( Exception e ) {
							    System.err.println("Error creating visual proxy: " + e.getClass().getName() + "-" + e.getMessage());
								e.printStackTrace();
							} 
							// The fallback is the same as in the one-argument override: a label
							// showing the name.
							return new MVLabel( name );
					 	}
					 }, name
					);
			// The size is cached only after a successful measurement. Later calls for the same
			// name return this same Dimension object.
			Dimension d = j.getPreferredSize();			
			_maximumPreferredSizes.put( name, d );
			return d;
		}
		catch ( Exception e ) 	{
		}
		// Any failure gives a 0 by 0 Dimension. Because nothing is cached, the next call measures
		// again.
		return new Dimension( );
	}

	
	/**
	 * All three post forms are forwarded unchanged to the wrapped conduit.
	 */
	public void post( Runnable r ) {
		_conduit.post( r );
	}

	public void post( int timeout, Runnable r ) {
		_conduit.post( timeout, r );
	}

	public void post( int timeout, Runnable r, boolean asy ) {
		_conduit.post( timeout, r, asy );
	}
	
	/**
	 * Asks the server to remove the data elements and stop change notification. You must implement 
	 * the RemoveDataListener interface in order to call this method. This method blocks until
	 * data retrieval is possible and does not return until all data elements are removed.
	 * <b>This method is only intended for use inside a component that does data retrieval in a 
	 * single worker thread, such as a report table.</b>
	 * @param name The name of the data element to remove, which must conform to path/name conventions.
	 * @exception RemoveDataException if the remove data operation fails for any reason.
	 */
	public void removeData( String name ) throws RemoveDataException { 
		// A single name goes through the array and Vector forms and blocks the same way they do.
		removeData( new String[] { name } );
	}

	/**
	 * Asks the server to remove data elements. You must implement the RemoveDataListener interface 
	 * in order to call this method.
	 * @param name A Vector of Strings specifying the names of the data elements to remove, each 
	 * of which must conform to path/name conventions.
	 * @param listener A RemoveDataListener to receive notification.
	 */
	public void removeData( Vector name, RemoveDataListener l ) {
		// Of the removeData overloads, only the Vector form with a listener reaches the wrapped
		// conduit.
		_conduit.removeData( name, l );
	}

	/**
	 * Asks the server to remove the given data element. You must implement the RemoveDataListener interface 
	 * in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A RemoveDataListener to receive notification.
	 */
	public void removeData( String[] name, RemoveDataListener l ) {
		Vector v = new Vector( name.length, 1 );
		for ( int i = 0; i < name.length; i++ ) {
			v.addElement( name[i] );
		}
		removeData( v, l );
	}

	/**
	 * Asks the server to remove the given data element. You must implement the RemoveDataListener interface 
	 * in order to call this method.
	 * @param name The name of the data element to remove, which must conform to path/name conventions.
	 * @param listener A RemoveDataListener to receive notification.
	 */
	public void removeData( String name, RemoveDataListener l ) {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		removeData( v , l );
	}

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
	public void removeData( Vector name ) throws RemoveDataException { 
		// Returns only after every name has been reported as removed or failed. Throws if at least
		// one removal failed.
		new RemoveDataHandler( name ).execute();
	}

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
	public void removeData( String[] name ) throws RemoveDataException { 
		Vector v = new Vector( name.length, 1 );
		for ( int i = 0; i < name.length; i++ ) {
			v.addElement( name[i] );
		}
		removeData( v );
	}
	
	/**
	 * Asks the server to remove a notification listener for the given data element.
	 * The listener will receive no change notification for that data element.
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void removeListener( String name, DataListener l ) {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		removeListener( v, l );
	}

	/**
	 * Asks the server to remove a notification listener for the given data element.
	 * The listener will receive no change notification for that data element.
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void removeListener( Vector name, DataListener l ) {
		// The Vector form is the only removeListener overload that reaches the wrapped conduit.
		_conduit.removeListener( name, l );
	}
	
	/**
	 * Asks the server to remove a notification listener for the given data element.
	 * The listener will receive no change notification for that data element.
	 * You must implement the DataListener interface in order to call this method.
	 * @param name The name of the data element, which must conform to path/name conventions.
	 * @param listener A DataListener to receive the notification.
	 */
	public void removeListener( String[] name, DataListener l ) {
		Vector v = new Vector( name.length, 1 );
		for ( int i = 0; i < name.length; i++ ) {
			v.addElement( name[i] );
		}		
		removeListener( v, l );
	}

	/**
	 * Asks the server to remove an event observer from the given data element.
	 * You must implement the RemoveObserverListener interface in order to call this method.
	 * @param name The name of the data element from which the observer will be removed.
	 * @param methodName The name of the method to be invoked.
	 * @param listener A listener to recieve the completion status.
	 */
	public void removeObserver( String name, String methodName, EventListener listener, RemoveObserverListener l ) {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		removeObserver( v, methodName, listener, l );
	}

	/**
	 * Asks the server to remove an event observer from the given data elements.
	 * You must implement the RemoveObserverListener interface in order to call this method.
	 * @param v A Vector of Strings naming the data elements from which the observer will be removed.
	 * @param methodName The name of the method to be invoked.
	 * @param listener A listener to recieve the completion status.
	 */
	public void removeObserver( Vector v, String methodName, EventListener listener, RemoveObserverListener l ) {
		// The Vector form is the only listener-based removeObserver overload that reaches the
		// wrapped conduit.
		_conduit.removeObserver( v, methodName, listener, l );
	}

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
	public void removeObserver( String name, String methodName, EventListener listener ) throws RemoveObserverException {
		Vector v = new Vector( 1, 1 );
		v.addElement( name );
		removeObserver( v, methodName, listener );
	}

	/**
	 * Asks the server to remove an event observer from the given data elements.
	 * <b>This method throws an exception instead of calling a failure listener and blocks until
	 * data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b>
	 * @param name A Vector of Strings naming the data elements from which the observer will be removed.
	 * @param methodName The name of the method to be invoked.
	 * @param listener A listener to recieve the completion status.
	 * @exception RemoveObserverException if the remove observer operation fails for any reason.
	 */
	public void removeObserver( Vector name, String methodName, EventListener listener ) throws RemoveObserverException {
		// Blocks until the wrapped conduit reports success or failure through the handler's
		// callbacks.
		new RemoveObserverHandler().execute( name, methodName, listener );
	}
	
	/**
	 * Requests that the virtual proxy for a given data element be returned as a Java GUI element.
	 * This can be any interface-aware data item that the user designer can display on-screen,
	 * such a button or a dialog.
	 * @param name The name of the data element to be asked for a visual representation.
	 * @return A Java GUI component that represents the server-side entity, or a label showing
	 * the name if the proxy cannot be created.
	 */
	public VisualProxy requestVisualProxy( String name ) {
		try {
			// The proxy is built with this adapter as its conduit, so any proxies it requests in
			// turn also go through this class.
			final VisualProxy lProxy = createVisualProxy( this, name );
			Runnable r = new Runnable() {
				public void run() {
					lProxy.initialize( );
				 }
			 };
			 // initialize() is posted rather than called, so it runs on whatever the conduit's
			 // post schedules, not inside this call.
			 post( r );
			return lProxy;
		} catch ( InvocationTargetException e ) {
		    System.err.println("Error creating visual proxy: " + e.getTargetException().getClass().getName() + "-" + e.getTargetException().getMessage());
			e.getTargetException().printStackTrace();
		} catch ( Exception e ) {
		    System.err.println("Error creating visual proxy: " + e.getClass().getName() + "-" + e.getMessage());
			e.printStackTrace();
		} 
		// Every failure, including a missing class or constructor, ends here. Callers therefore
		// always get a VisualProxy, never null.
		return new MVLabel( name );
	}

	/**
	 * Requests that the virtual proxy for a given data element be returned as a Java GUI element.
	 * This can be any interface-aware data item that the user designer can display on-screen,
	 * such a button or a dialog.
	 * @param name The name of the data element to be asked for a visual representation.
	 * @return A Java GUI component that represents the server-side entity, or a label showing
	 * the name if the proxy cannot be created.
	 */
	public VisualProxy requestVisualProxy( String name, Object hints ) {
		try {
			// The same as the one-argument form, but the constructor is looked up using the hints
			// object as well.
			final VisualProxy lProxy = createVisualProxy( this, name, hints );
			Runnable r = new Runnable() {
				public void run() {
					lProxy.initialize( );
				 }
			 };
			 post( r );
			return lProxy;
		} catch ( InvocationTargetException e ) {
		    System.err.println("Error creating visual proxy: " + e.getTargetException().getClass().getName() + "-" + e.getTargetException().getMessage());
			e.getTargetException().printStackTrace();
		} catch ( Exception e ) {
		    System.err.println("Error creating visual proxy: " + e.getClass().getName() + "-" + e.getMessage());
			e.printStackTrace();
		} 
		return new MVLabel( name );
	}

	/**
	 * Asks the server to set the given data elements.
	 * You must implement the SetDataListener interface in order to call this method.
	 * @param data A hashtable with data elements, keyed by element name.
	 * @param listener A listener to recieve the completion status.
	 */
	public void setData( Hashtable data, SetDataListener l ) {
		// The only setData overload with a listener that reaches the wrapped conduit.
		_conduit.setData( data, l );
	}

	/**
	 * Asks the server to set the given data elements.
	 * <b>This method throws an exception instead of calling a failure listener and blocks until
	 * data retrieval is possible. This method is only intended for use inside a component that does 
	 * data retrieval in a single worker thread, such as a report table.</b>
	 * @param data A hashtable with data elements, keyed by element name.
	 * @exception SetDataException if the set data operation fails for any reason.
	 */
	public void setData( Hashtable data ) throws SetDataException {
		// Blocks until every key in data has been reported as set or failed. Throws if at least
		// one setting failed.
		new SetDataHandler( data ).execute();
	}

	/**
	 * Returns the lowest value registered with a thread in the waiting state.
	 */
	public int getFreeThread( ) { return _conduit.getFreeThread( ); }
	
	/**
	 * Shuts down the wrapped conduit.
	 */
	public void shutDown( ) {
		_conduit.shutDown( );
	}
	
	/**
	 * Protected, so subclasses can reach the wrapped conduit directly.
	 */
	protected OutputConduit _conduit;
	
	
	private VisualProxy createVisualProxy( OutputConduit conduit, String name ) throws Exception {
        // The class name is "com.dranotia." followed by name, so "x.Y" loads com.dranotia.x.Y.
        // getConstructor finds only a public constructor whose single parameter is declared
        // exactly as OutputConduit. An exception thrown inside that constructor arrives as
        // InvocationTargetException, which the callers unwrap.
        return (VisualProxy)Class.forName( "com.dranotia." + name )
        				.getConstructor( new Class[] { Class.forName( "com.dranotia.clientui.OutputConduit" ) } )
        				.newInstance( new Object[] { conduit } );
	}
	
	private VisualProxy createVisualProxy( OutputConduit conduit, String name, Object hints ) throws Exception {
	    // Uses the same "com.dranotia." prefix rule as the two-argument form.
	    Class c = Class.forName( "com.dranotia." + name );
	    Class oc = Class.forName( "com.dranotia.clientui.OutputConduit" );
	    Constructor cc = null;
	    try {
               // getConstructor matches parameter types exactly. With a HashMap as hints, this
               // finds only a constructor declared with HashMap, not one declared with Map. A null
               // hints throws at getClass(), and the callers turn that into a label.
               cc = c.getConstructor( new Class[] { oc, hints.getClass() } );
	    } catch ( NoSuchMethodException e ) {
	        // Fall back to a constructor taking the collection interface.
	        Class hc = null;
	        try{
	            // Only Map and List are tried as fallback parameter types, in that order. Any
	            // other hints type gets no second lookup type.
	            if ( hints instanceof Map ) {
	                hc = Map.class;
	            } else if ( hints instanceof List ) {
	                hc = List.class;
	            }
	            cc = c.getConstructor( new Class[] { oc, hc } );
	        } catch ( NoSuchMethodException noMethodEx ) {
	            noMethodEx.printStackTrace( );
	        }
	    }
		  // Arguments follow the constructor's parameter order: conduit first, then hints.
		  return (VisualProxy)cc.newInstance( new Object[] { conduit, hints } );
	}	
	
	/**
	 * Turns the asynchronous addObserver into a blocking call. It registers itself as the listener
	 * and waits on _sync until one of its callbacks sets a flag.
	 */
	class AddObserverHandler implements AddObserverListener {
		Object _sync = new Object( );
		AddObserverException _exception;
		boolean _observerAdded = false;
		
		public void addObserverFailed( AddObserverException e ) {
			_exception = e;
			_observerAdded = false;
			// notifyAll needs the lock on _sync. If the request thread is still inside execute,
			// this therefore waits until wait() releases the lock.
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		public void addObserverSucceeded( Vector name, String methodName, EventListener listener ) {
			_exception = null;
			_observerAdded = true;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		protected void execute( Vector name, String methodName, EventListener listener  ) throws AddObserverException {
			// The request is sent while holding _sync. A callback from another thread can then
			// notify only after wait() has started, so the notification cannot be missed.
			synchronized ( _sync ) {
				addObserver( name, methodName, listener, this );
				// If the callback ran on this same thread during addObserver, the flags are
				// already set. Waiting then would never end, because that notification has already
				// happened.
				boolean interrupted = false;
				while ( !_observerAdded && _exception == null ) {
					try {
						_sync.wait();
					} catch ( InterruptedException e ) { interrupted = true; }
				}
				if ( interrupted ) Thread.currentThread().interrupt();
		}
		
		// A success clears _exception, so only a failure is rethrown here, on the caller's thread.
		if ( _exception != null ) 
			throw _exception;
		}
	}	

	/**
	 * The blocking form of callMethod. It waits on _sync until methodSucceeded or methodFailed has
	 * run.
	 */
	class CallMethodHandler implements MethodListener {
		Object _sync = new Object( );
		Element _result;
		MethodException _exception;
		boolean _succeeded = false;
		
		public void methodFailed( MethodException e ) {
			_result = null;
			_exception = e;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		public void methodSucceeded( String name, String eventName, ListElem params, Element result ) {
			_result = result;
			_succeeded = true;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		protected Element getResult( String name, String eventName, ListElem params )
			throws MethodException {
			synchronized ( _sync ) {
				callMethod( name, eventName, params, this );
				// The same check as in AddObserverHandler: skip waiting if a callback already ran
				// on this thread.
				if ( !_succeeded && _exception == null ) {
					try {
						_sync.wait();
					} catch ( InterruptedException e ) { }						
				}
		}
		
		// A reported success returns its result, even a null one. Otherwise the exception
		// delivered by methodFailed is thrown.
		if ( _succeeded )
			return _result;
		else
			throw _exception;
		}
	}	

	/**
	 * The blocking form of callRule, using the same wait-and-notify protocol as CallMethodHandler.
	 */
	class CallRuleHandler implements RuleListener {
		Object _sync = new Object( );
		Element _result;
		RuleException _exception;
		boolean _succeeded = false;
		
		public void ruleFailed( RuleException e ) {
			_result = null;
			_exception = e;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		public void ruleSucceeded( String name, ListElem params, Element result ) {
			_result = result;
			_succeeded = true;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		protected Element getResult( String name, ListElem params )
			throws RuleException {
			synchronized ( _sync ) {
				callRule( name, params, this );
				// Skip waiting if ruleSucceeded or ruleFailed already ran during callRule.
				if ( !_succeeded && _exception == null ) {
					try {
						_sync.wait();
					} catch ( InterruptedException e ) { }						
				}
		}
		
		if ( _succeeded )
			return _result;
		else
			throw _exception;
		}
	}	
		
	/**
	 * Also serves as the GetDataException thrown on failure. Its inherited _params table collects
	 * the names that failed, keyed as the server reported them.
	 */
	class GetDataHandler extends GetDataException implements DataListener {
		Object _sync = new Object( );
		int _outstanding;
		Vector _getParams;
		Hashtable _result; 
		boolean _complete = false;
		
		protected GetDataHandler( Vector name ) {
			// This empty table becomes _params, so the handler starts with no failures recorded.
			super( new Hashtable( name.size() ) );
			_getParams = name;
			_result = new Hashtable( _getParams.size() + 1 );
			// _outstanding counts the names not yet reported. Each callback subtracts the number
			// of entries it carries, and completion needs every requested name to be reported
			// exactly once. For example, with 3 names, a dataUpdate carrying 2 entries and a
			// failure carrying 1 bring the count from 3 to 1 to 0.
			_outstanding = _getParams.size();
		}
		
		public void dataRequestFailed( GetDataException e ) {
			Hashtable ht = e.getParams();
			for ( Enumeration en = ht.keys(); en.hasMoreElements(); ) {
				Object key = en.nextElement();
				_params.put( key, ht.get( key ) );
			}
			// Failed names count toward completion just like delivered ones, so a partial failure
			// still wakes the waiting thread.
			_outstanding -= ht.size();
			if ( _outstanding == 0 ) {
				_complete = true;
				synchronized ( _sync ) { _sync.notifyAll(); }
			}
		}
		
		public void dataUpdate( Hashtable ht ) {
			for ( Enumeration en = ht.keys(); en.hasMoreElements(); ) {
				Object key = en.nextElement();
				_result.put( key, ht.get( key ) );
			}		
			_outstanding -= ht.size();		
			if ( _outstanding == 0 ) {
				_complete = true;
				synchronized ( _sync ) { _sync.notifyAll(); }
			}
		}
		
		protected Hashtable getResult( ) throws GetDataException {
			synchronized ( _sync ) {
				getData( _getParams, this );
				// Waits only if the callbacks have not already brought the count to zero.
				boolean interrupted = false;
				while ( !_complete ) {
					try { 
					  _sync.wait();
				  	} catch ( InterruptedException e ) { interrupted = true; }
				}
				if ( interrupted ) Thread.currentThread().interrupt();
			}
			// A single failed name makes the whole call throw. Data that did arrive for the other
			// names is not returned.
			if ( _params.size() == 0 ) {				
				return _result;
			} else {
				// The handler throws itself, so getParams() on the caught exception gives the
				// failed names and their entries.
				throw this;
			}
		}
	}

	/**
	 * The blocking form of removeData. It also serves as the exception thrown, with failed names
	 * gathered in _params.
	 */
	class RemoveDataHandler extends RemoveDataException implements RemoveDataListener {
		Object _sync = new Object( );
		int _outstanding;
		boolean _complete = false;
		Vector _removeParams;
		
		protected RemoveDataHandler( Vector name ) {
			super( new Hashtable( name.size() ) );
			_removeParams = name;
			// Counts down by the size of each success Vector and each failure table. The call
			// completes when the count reaches exactly zero.
			_outstanding = _removeParams.size();
		}
		
		public void removeDataFailed( RemoveDataException e ) {
			Hashtable ht = e.getParams();
			for ( Enumeration en = ht.keys(); en.hasMoreElements(); ) {
				Object key = en.nextElement();
				_params.put( key, ht.get( key ) );
			}
			_outstanding -= ht.size();
			if ( _outstanding == 0 ) {
				_complete = true;
				synchronized ( _sync ) { _sync.notifyAll(); }
			}
		}
		
		public void removeDataSucceeded( Vector vector ) {
			_outstanding -= vector.size();		
			if ( _outstanding == 0 ) {
				_complete = true;
				synchronized ( _sync ) { _sync.notifyAll(); }
			}
		}
		
		protected void execute( ) throws RemoveDataException {
			synchronized ( _sync ) {
				removeData( _removeParams, this );
				boolean interrupted = false;
				while ( !_complete ) {
					try { 
					  _sync.wait();
				  	} catch ( InterruptedException e ) { interrupted = true; }
				}
				if ( interrupted ) Thread.currentThread().interrupt();
			}
			// Throws if any name failed, even if the others were removed.
			if ( _params.size() > 0 ) {				
				throw this;
			}
		}
	}
	
	/**
	 * The blocking form of removeObserver, using the same protocol as AddObserverHandler.
	 */
	class RemoveObserverHandler implements RemoveObserverListener {
		Object _sync = new Object( );
		RemoveObserverException _exception;
		boolean _observerRemoved = false;
		
		public void removeObserverFailed( RemoveObserverException e ) {
			_exception = e;
			_observerRemoved = false;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		public void removeObserverSucceeded( Vector name, String methodName, EventListener listener ) {
			_exception = null;
			_observerRemoved = true;
			synchronized ( _sync ) { _sync.notifyAll( ); }
		}
		
		protected void execute( Vector name, String methodName, EventListener listener  ) throws RemoveObserverException {
			synchronized ( _sync ) {
				removeObserver( name, methodName, listener, this );
				// Skip waiting if a callback already ran on this thread inside removeObserver.
				boolean interrupted = false;
				while ( !_observerRemoved && _exception == null ) {
					try {
						_sync.wait();
					} catch ( InterruptedException e ) { interrupted = true; }
				}
				if ( interrupted ) Thread.currentThread().interrupt();
		}
		
		if ( _exception != null ) 
			throw _exception;
		}
	}	

	/**
	 * The blocking form of setData. It counts down one per key in the settings table and gathers
	 * failures in _params.
	 */
	class SetDataHandler extends SetDataException implements SetDataListener {
		Object _sync = new Object( );
		int _outstanding;
		Hashtable _settings;
		boolean _complete = false;

		protected SetDataHandler( Hashtable settings ) {
			super( new Hashtable( settings.size() ) );
			_outstanding = settings.size();
			_settings = settings;
		}

		public void setDataFailed( SetDataException e ) {
			Hashtable ht = e.getParams();
			for ( Enumeration en = ht.keys(); en.hasMoreElements(); ) {
				Object key = en.nextElement();
				_params.put( key, ht.get( key ) );
			}
			_outstanding -= ht.size();
			if ( _outstanding == 0 ) {
				_complete = true;
				synchronized ( _sync ) { _sync.notifyAll(); }
			}
		}
		
		public void setDataSucceeded( Vector vector ) {
			_outstanding -= vector.size();
			if ( _outstanding == 0 ) {
				_complete = true;
				synchronized ( _sync ) { _sync.notifyAll(); }
			}
		}
		
		protected void execute() throws SetDataException {
			synchronized ( _sync ) {
				setData( _settings, this );
				boolean interrupted = false;
				while ( !_complete ) {
					try { 
					  _sync.wait();
				  	} catch ( InterruptedException e ) { interrupted = true; }
				}
				if ( interrupted ) Thread.currentThread().interrupt();
			}
			// Throws if any setting failed. Settings that succeeded are not undone.
			if ( _params.size() > 0 ) {				
				throw this;
			}
		}
	}
} // class OutputConduitAdapter
