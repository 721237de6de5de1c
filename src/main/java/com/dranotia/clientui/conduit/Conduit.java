package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.Cache;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RemoveDataListener;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InternalThread;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import purple.CoreObserver;
import purple.CoreObserverImpl;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.ssl.RMISSLClientSocketFactory;
import purple.ssl.RMISSLServerSocketFactory;

/**
 * The Conduit class is the base class that handles the specific communication
 * with a server. It provides threading and notifies the ConduitListeners when
 * it dies.
 */
public class Conduit extends Cache implements ServerConduit {
	/**
	 * Constant to indicate being disconnected.
	 */
	static final int STATUS_DISCONNECTED = 0;

	/**
	 * Constant to indicate a connection is being re-established.
	 */
	static final int STATUS_CONNECTIONPENDING = 1;

	/**
	 * Constant to indicate being connected.
	 */
	static final int STATUS_CONNECTED = 2;

	/**
	 * Indicates that an out-of-memory error has already been reported.
	 */
	static boolean _outOfMemory = false;

	/**
	 * ConnectException thrown when we are disconnected.
	 */
	static final ConnectException CONNECT_EXCEPTION = new ConnectException(
			"Disconnected");

	/**
	 * The Map of events and their listeners.
	 */
	protected Hashtable _eventListeners = new Hashtable(50);

	/**
	 * The name of the server we are connected to.
	 */
	String _hostname;

	/**
	 * The username we last "logged in" as.
	 */
	String _currentUser;

	/**
	 * The current server connection status.
	 */
	int _status = STATUS_CONNECTIONPENDING;

	/**
	 * The thread used to queue method calls to the server.
	 */
	InternalThread _thread = new InternalThread("Conduit", 10);

	/**
	 * InternalThread to process the response.
	 */
	InternalThread _mainThread = new InternalThread("MainConduit");

	/**
	 * The vector of conduit listeners.
	 */
	Vector _conduitListeners = new Vector();

	/**
	 * The core session for this conduit.
	 */
	CoreSession _coreSession;

	/**
	 * The observer for this conduit.
	 */
	CoreObserver _observer;

	/**
	 * Flag stating whether to log the calls to file.
	 */
	boolean _logging;

	boolean _ssl;

	/**
	 * Flag stating whether to trace the calls to System.out.
	 */
	boolean _tracing;

	/**
	 * Determines type of conduit that is being used
	 */
	String _conduitType;

	/**
	 * The stream to write log information to.
	 */
	DataOutputStream _out;

	/**
	 * The transaction number to place in a call.
	 */
	int _transaction = 1;

	/**
	 * A stack of pending calls saved while reconnecting.
	 */
	Stack _pendingCalls = new Stack();

	/**
	 * The number of retries before prompt for reconnect.
	 */
	int _retries;

	/**
	 * The time between retries.
	 */
	int _waitPeriod;

	/**
	 * Creates a new Conduit for the passed in hostname.
	 * 
	 * @param hostname
	 *            The hostname to connect to.
	 * @param logging
	 *            Whether to log messages and queries to disk.
	 * @param tracing
	 *            Whether to trace messages and queries to System.out.
	 * @param append
	 *            Whether to overwrite or append to an existing log.
	 * @exception RemoteException
	 *                Thrown if a communications error occurs while contacting
	 *                the server.
	 * @exception MalformedURLException
	 *                Thrown if the hostname is regarded as an invalid URL.
	 * @exception NotBoundException
	 *                Thrown if the service is not found on the server.
	 */
	public Conduit(String hostname, boolean logging, boolean tracing,
			boolean append) throws RemoteException, MalformedURLException,
			NotBoundException {
		// No conduit type is passed to the service factory.
		this(hostname, logging, tracing, append, null);
	}

	/**
	 * Creates a new Conduit for the passed in hostname.
	 * 
	 * @param hostname
	 *            The hostname to connect to.
	 * @param logging
	 *            Whether to log messages and queries to disk.
	 * @param tracing
	 *            Whether to trace messages and queries to System.out.
	 * @exception RemoteException
	 *                Thrown if a communications error occurs while contacting
	 *                the server.
	 * @exception MalformedURLException
	 *                Thrown if the hostname is regarded as an invalid URL.
	 * @exception NotBoundException
	 *                Thrown if the service is not found on the server.
	 */
	public Conduit(String hostname, boolean logging, boolean tracing)
			throws RemoteException, MalformedURLException, NotBoundException {
		// The log file is replaced rather than appended to.
		this(hostname, logging, tracing, false);
	}

	/**
	 * Creates a new Conduit for the passed in hostname controlable by input
	 * string
	 * 
	 * @param hostname
	 *            The hostname to connect to.
	 * @param logging
	 *            Whether to log messages and queries to disk.
	 * @param tracing
	 *            Whether to trace messages and queries to System.out.
	 * @param conduitType
	 *            Type of conduit that will be established
	 * 
	 * @exception RemoteException
	 *                Thrown if a communications error occurs while contacting
	 *                the server.
	 * @exception MalformedURLException
	 *                Thrown if the hostname is regarded as an invalid URL.
	 * @exception NotBoundException
	 *                Thrown if the service is not found on the server.
	 */
	public Conduit(String hostname, boolean logging, boolean tracing,
			String conduitType) throws RemoteException, MalformedURLException,
			NotBoundException {
		this(hostname, logging, tracing, false, conduitType);
	}

	/**
	 * Creates a new Conduit for the passed in hostname controlable by input
	 * string
	 * 
	 * @param hostname
	 *            The hostname to connect to.
	 * @param logging
	 *            Whether to log messages and queries to disk.
	 * @param tracing
	 *            Whether to trace messages and queries to System.out.
	 * @param append
	 *            Whether to overwrite or append to an existing log.
	 * @param conduitType
	 *            Type of conduit that will be established
	 * @exception RemoteException
	 *                Thrown if a communications error occurs while contacting
	 *                the server.
	 * @exception MalformedURLException
	 *                Thrown if the hostname is regarded as an invalid URL.
	 * @exception NotBoundException
	 *                Thrown if the service is not found on the server.
	 */
	public Conduit(String hostname, boolean logging, boolean tracing,
			boolean append, String conduitType) throws RemoteException,
			MalformedURLException, NotBoundException {
		_hostname = hostname;
		_logging = logging;
		_tracing = tracing;
		_conduitType = conduitType;

		ConfigResource mv = ConfigResourceManager.getConfigResource("Core");

		// Both settings must parse as ints, or the constructor throws NumberFormatException before
		// connecting. Retries is the number of extra attempts, and WaitPeriod is a sleep in
		// milliseconds used by the observer calls.
		_retries = Integer.parseInt(mv.getValue("Conduit.RemoteException."
				+ "Retries"));
		_waitPeriod = Integer.parseInt(mv.getValue("Conduit."
				+ "RemoteException.WaitPeriod"));

		// The connection is made before the log file is opened, so connection errors during
		// construction are traced but not written to the file.
		connect();

		// A log file that cannot be opened turns logging off instead of failing the constructor.
		// append chooses between adding to the existing file and replacing it.
		if (_logging) {
			try {
				_out = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(System
								.getProperty("user.home")
								+ File.separator + "MarkVision.log", append)));
			} catch (IOException ioe) {
				_logging = false;
				System.err.println("Error creating log file: "
						+ ioe.getMessage());
			}
		}
	}

	/**
	 * Adds the passed-in listener from the Conduit.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	public void addListener(final ConduitListener listener) {
		// The listener vector is changed on _mainThread, the same thread that delivers result
		// callbacks.
		_mainThread.makeCall(new Runnable() {
			public void run() {
				_conduitListeners.addElement(listener);
			}
		});
	}

	/**
	 * Registers a listener for the passed-in list of objects and event. For
	 * more information, see the ObjectStore#addObserver method.
	 * 
	 * @param objNames
	 *            A List of the names of the objects to register for.
	 * @param event
	 *            The name of the event to register for.
	 * @param listener
	 *            The EventListener to register.
	 * @param addObserverListener
	 *            A listener that is notified with the results of the operation.
	 */
	public void addObserver(final Vector objNames, final String event,
			final EventListener listener,
			final AddObserverListener addObserverListener) {
		// The request runs later on _thread, so the caller returns at once and the result arrives
		// through the listener.
		_thread.pushCall(new Runnable() {
			public void run() {
				onAddObserver(objNames, event, listener, addObserverListener);
			}
		});
	}

	/**
	 * Calls a method by sending it to the ObjectStore. For more information,
	 * see the ObjectStore#callMethod method.
	 * 
	 * @param objName
	 *            The name of the object to call.
	 * @param method
	 *            The name of the method to call.
	 * @param params
	 *            The parameters to send to the method.
	 * @param listener
	 *            A listener that is notified with the results of the operation.
	 */
	public void callMethod(final String objName, final String method,
			final ListElem params, final MethodListener listener) {
		_thread.pushCall(new Runnable() {
			public void run() {
				onCallMethod(objName, method, params, listener);
			}
		});
	}

	/**
	 * Calls a rule by sending it to the ObjectStore. For more information, see
	 * the ObjectStore#callRule method.
	 * 
	 * @param rule
	 *            The name of the rule to call.
	 * @param params
	 *            The parameters to send to the rule.
	 * @param listener
	 *            A listener that is notified with the results of the operation.
	 */
	public void callRule(final String rule, final ListElem params,
			final RuleListener listener) {
		_thread.pushCall(new Runnable() {
			public void run() {
				onCallRule(rule, params, listener);
			}
		});
	}

	/**
	 * Returns the conduits name
	 * 
	 * @return The name of the remote server which this conduit is connected to.
	 */
	public String getConduitName() {
		// The port is dropped only when the text after the first colon is exactly ":9188".
		// "host:9188" gives "host", while "host:8080" and "host" are returned whole.
		return _hostname.substring(0, (
				_hostname.indexOf(":") != -1 ? (_hostname.substring(
						_hostname.indexOf(":")).equals(":9188") ? _hostname
						.indexOf(":") : _hostname.length())
						: _hostname.length()));
	}

	/**
	 * Gets the name of the host associated with this conduit
	 * 
	 * @return An identifier for the remote server.
	 */
	public String getConduitHost() {
		// This returns everything before the first colon, or the whole name if there is none, so
		// "host:8080" gives "host".
		return _hostname.substring(0, (_hostname.indexOf(":") != -1 ? _hostname
				.indexOf(":") : _hostname.length()));
	}

	/**
	 * Gets the passed-in attributes from the server.
	 * 
	 * @param params
	 *            A list of the attributes to get.
	 * @param listener
	 *            A listener that is registered with the Conduit for any changes
	 *            to the data. If the listener receives a
	 *            ConduitListener#conduitDisconnected then it should assume that
	 *            all data is now stale.
	 */
	public void getData(final Vector params, final DataListener listener) {
		_thread.pushCall(new Runnable() {
			public void run() {
				onGetData(params, listener);
			}
		});
	}

	/**
	 * Does nothing.
	 * 
	 * @param params
	 *            The list of parameters.
	 * @param listener
	 *            The listener.
	 */
	public void removeData(Vector params, RemoveDataListener listener) {
	}

	/**
	 * Removes a listener for the passed-in list of objects and event. For more
	 * information, see the ObjectStore#removeObserver method.
	 * 
	 * @param objNames
	 *            The list of names of the objects to unregister for.
	 * @param event
	 *            The name of the event to unregister for.
	 * @param listener
	 *            The EventListener to unregister.
	 * @param removeObserverListener
	 *            A listener that is notified with the results of the operation.
	 */
	public void removeObserver(final Vector objNames, final String event,
			final EventListener listener,
			final RemoveObserverListener removeObserverListener) {
		_thread.pushCall(new Runnable() {
			public void run() {
				onRemoveObserver(objNames, event, listener,
						removeObserverListener);
			}
		});
	}

	/**
	 * Sets the passed-in attributes on the server.
	 * 
	 * @param params
	 *            A Hashtable of the parameter names and their new values.
	 * @param listener
	 *            A listener that is notified with the status of the operation.
	 */
	public void setData(final Hashtable params, final SetDataListener listener) {
		_thread.pushCall(new Runnable() {
			public void run() {
				onSetData(params, listener);
			}
		});
	}

	/**
	 * Shuts down the Conduit.
	 */
	public void shutDown() {
		// Both queues are drained before their threads stop, so queued server calls run and their
		// callbacks are delivered before the session is released.
		_thread.waitForPendingCalls();
		_thread.shutDown();
		_mainThread.waitForPendingCalls();
		_mainThread.shutDown();

		// When logging or tracing is on, the data listeners and event listeners still registered
		// at shutdown are listed, each under its key.
		if (_logging || _tracing) {
			if (_logging)
				logMessage("Residual Listeners:");
			if (_tracing)
				System.out.println("Residual Listeners:");

			Iterator i = _dataListeners.keySet().iterator();
			Iterator j;
			Object key;

			while (i.hasNext()) {
				key = i.next();

				if (_logging)
					logMessage("  " + key + ":");
				if (_tracing)
					System.out.println("  " + key + ":");

				j = ((LinkedList) _dataListeners.get(key)).iterator();

				while (j.hasNext()) {
					DataListener listener = (DataListener) j.next();

					if (_logging)
						logMessage("    " + listener.getClass().getName());
					if (_tracing)
						System.out.println("    " + listener.getClass().getName());
				}
			}

			if (_logging)
				logMessage("Residual Observers:");
			if (_tracing)
				System.out.println("Residual Observers:");

			Enumeration e = _eventListeners.keys();
			Enumeration k;
			EventListener listener;

			while (e.hasMoreElements()) {
				key = e.nextElement();

				if (_logging)
					logMessage("  " + key + ":");
				if (_tracing)
					System.out.println("  " + key + ":");

				k = ((Vector) _eventListeners.get(key)).elements();

				while (k.hasMoreElements()) {
					listener = (EventListener) k.nextElement();

					if (_logging)
						logMessage("    " + listener.getClass().getName());
					if (_tracing)
						System.out.println("    " + listener.getClass().getName());
				}
			}
		}

		// The cache shuts down before the session is released. The log is closed last so that
		// messages written during disconnect still reach it.
		super.shutDown();
		disconnect();

		if (_logging) {
			try {
				_out.flush();
				_out.close();
			} catch (IOException ioe) {
				_logging = false;
				System.err.println("Error closing log file: "
						+ ioe.getMessage());
			}
		}
	}

	/**
	 * Converts an Element to a String readable by humans.
	 * 
	 * @param indent
	 *            The spaces to prepend to the lines.
	 * @param element
	 *            The Element to convert to a String.
	 * @return The String representation of the Element.
	 */
	protected String getDisplay(String indent, Element element) {
		String result;
		String fullType;

		fullType = element.getClass().getName();

		// Only the simple class name is shown, so "core.StringElem" prints as "StringElem: ".
		result = fullType.substring(fullType.lastIndexOf(".") + 1, fullType
				.length())
				+ ": ";

		// Children are indented two more spaces per level and numbered from 0. No newline follows
		// the last child, so a two-item list prints "ListElem: ", a newline, "  0 - ...", a
		// newline, "  1 - ...".
		if (element instanceof ListElem) {
			result += "\n";

			ElementIterator iterator = element.iterator();
			Element child;
			int index = 0;

			while (iterator.hasNext()) {
				child = iterator.next();

				result += indent + "  " + index + " - "
						+ getDisplay(indent + "  ", child)
						+ (iterator.hasNext() ? "\n" : "");

				index++;
			}
		} else if (element instanceof MapElem) {
			result += "\n";

			Enumeration children = element.getChildNames();
			String name;

			while (children.hasMoreElements()) {
				name = (String) children.nextElement();
				result += indent
						+ "  "
						+ name
						+ " - "
						+ getDisplay(indent + "  ", element.getChild(name))
						+ (children.hasMoreElements() ? "\n" : "");
			}
		} else if (element instanceof HiddenStringElem) {
			// Hidden strings are never written out, so their values stay out of the log and the
			// trace.
			result += "<hidden>";
		} else {
			result += element.stringValue();
		}

		return result;
	}

	/**
	 * Writes a log message.
	 * 
	 * @param message
	 *            The message to write.
	 */
	protected void logMessage(String message) {
		// The log file is only opened after the first connection succeeds.
		if (_out == null) {
			return;
		}

		// Locking on the stream keeps messages from different threads whole. Each message is
		// flushed at once so the file stays current if the process ends.
		synchronized (_out) {
			try {
				_out.writeBytes(message + "\n");
				_out.flush();
			} catch (IOException ioe) {
				// A write error turns off logging for every caller that checks _logging.
				_logging = false;
				System.err.println("Error writing to log file: "
						+ ioe.getMessage());
			}
		}
	}

	/**
	 * Calls the AddObservers rule for the objects not yet registered by
	 * creating a List of parameters and sending it to the server. It then
	 * checks whether the call was successful and records the listeners for the
	 * event if so or re-tries the call if an error occurs.
	 * 
	 * @param objNames
	 *            A List of the names of the objects to register for.
	 * @param event
	 *            The name of the event to register for.
	 * @param listener
	 *            The EventListener to register.
	 * @param addObserverListener
	 *            A listener that is notified with the results of the operation.
	 */
	protected void onAddObserver(final Vector objNames, final String event,
			final EventListener listener,
			final AddObserverListener addObserverListener) {
		switch (_status) {
		case STATUS_DISCONNECTED:
			if (_logging || _tracing) {
				String logMessage;

				logMessage = "Adding Observer FAILED because "
						+ getConduitName() + " disconnected\n"
						+ "  Objects:\n";

				Enumeration objects = objNames.elements();

				while (objects.hasMoreElements()) {
					logMessage += "    " + (String) objects.nextElement()
							+ "\n";
				}

				logMessage += "  Event:    " + event + "\n" + "  Listener: "
						+ listener.getClass().getName();

				if (_logging) {
					logMessage(logMessage);
				}

				if (_tracing) {
					System.out.println(logMessage);
				}
			}

			// Listener callbacks are posted to _mainThread and never made on _thread.
			_mainThread.pushCall(new Runnable() {
				public void run() {
					addObserverListener
							.addObserverFailed(new AddObserverException(
									objNames, event, listener,
									CONNECT_EXCEPTION));
				}
			});

			break;

		case STATUS_CONNECTIONPENDING:
			_pendingCalls.push(new Runnable() {
				public void run() {
					onAddObserver(objNames, event, listener, addObserverListener);
				}
			});
			break;

		case STATUS_CONNECTED:
			final Vector newRegistrations = new Vector(objNames.size(), 1);
			final Vector alreadyRegistered = new Vector(objNames.size(), 1);
			String id;

			synchronized (_eventListeners) {
				Enumeration e2 = objNames.elements();

				while (e2.hasMoreElements()) {
					String objName = (String) e2.nextElement();

					id = objName + "." + event;

					// Ids have the form objName + "." + event. An id already in the map is
					// registered on the server, so only the listener is appended locally. Only ids
					// not yet present are sent to AddObservers.
					if (!_eventListeners.containsKey(id)) {
						newRegistrations.addElement(objName);
					} else {
						alreadyRegistered.addElement(objName);
						((Vector) _eventListeners.get(id)).addElement(listener);
					}
				}

				if (newRegistrations.size() > 0) {
					ListElem params = new ListElem();
					e2 = newRegistrations.elements();

					while (e2.hasMoreElements()) {
						params.add(e2.nextElement());
					}

					boolean success = false;
					int transaction;

					// This makes up to _retries + 1 attempts, so with Retries set to 2 the rule is
					// sent at most three times. The loop runs while holding the _eventListeners
					// monitor, so Hashtable calls on it from other threads, including the lookup
					// in onEvent, wait for the remote call and for every sleep between attempts.
					for (int i = 0; i < _retries + 1 && !success; i++) {
						transaction = _transaction++;

						try {
							try {
								if (_logging || _tracing) {
									String logMessage;

									logMessage = "Adding Observer ("
											+ transaction + ")\n"
											+ "  Objects:\n";

									Enumeration e3 = newRegistrations
											.elements();

									while (e3.hasMoreElements()) {
										logMessage += "    "
												+ (String) e3.nextElement()
												+ "\n";
									}

									logMessage += "  Event:    " + event
											+ "\n" + "  Listener: "
											+ listener.getClass().getName();

									if (_logging) {
										logMessage(logMessage);
									}

									if (_tracing) {
										System.out.println(logMessage);
									}
								}

								_coreSession.callRule("AddObservers",
										new ListElem().add(params).add(event)
												.add(_observer));

								success = true;

								e2 = newRegistrations.elements();

								while (e2.hasMoreElements()) {
									id = (String) e2.nextElement();

									// Each newly registered id starts its own listener vector,
									// holding just this listener.
									Vector listeners = new Vector(5, 5);

									listeners.add(listener);

									_eventListeners.put(id + "." + event,
											listeners);
								}

								_mainThread.pushCall(new Runnable() {
									public void run() {
										addObserverListener
												.addObserverSucceeded(
														newRegistrations,
														event, listener);
									}
								});

								if (_logging) {
									logMessage("Add Observer Successful ("
											+ transaction + ")");
								}

								if (_tracing) {
									System.out.println("Add Observer"
											+ " Successful (" + transaction
											+ ")");
								}
							} catch (RemoteException re) {
								// The server's own error arrives wrapped in a RemoteException.
								// Rethrowing its detail lets an ObjectStoreException reach the
								// handler below as a final answer, while every other cause falls
								// to the Throwable handler and is retried. A null detail is thrown
								// as a NullPointerException and is also retried.
								throw re.detail;
							}
						} catch (ObjectStoreException ose) {
							if (_logging) {
								logMessage("Add Observer FAILED (" + transaction
										+ ")\n" + "  Exception: "
										+ ose.getClass().getName() + "\n"
										+ "  Message:   " + ose.getMessage());
							}

							if (_tracing) {
								System.out.println("Add Observer FAILED ("
										+ transaction + ")\n"
										+ "  Exception: "
										+ ose.getClass().getName() + "\n"
										+ "  Message:   " + ose.getMessage());
							}

							// A server rejection is final: it stops the retries and is reported,
							// and nothing is added to _eventListeners.
							success = true;

							_mainThread.pushCall(new Runnable() {
								public void run() {
									addObserverListener
											.addObserverFailed(new AddObserverException(
													newRegistrations, event,
													listener, ose));
								}
							});
						} catch (Throwable e3) {
							if (_logging) {
								logMessage("Add Observer FAILED (" + transaction
										+ ")\n" + "  Exception: "
										+ e3.getClass().getName() + "\n"
										+ "  Message:   " + e3.getMessage()
										+ "\n" + "  Attempt:   " + (i + 1));
							}

							if (_tracing) {
								System.out.println("Add Observer FAILED ("
										+ transaction + ")\n"
										+ "  Exception: "
										+ e3.getClass().getName() + "\n"
										+ "  Message:   " + e3.getMessage()
										+ "\n" + "  Attempt:   " + (i + 1));
							}

							// _outOfMemory is static and is never cleared after a success, so the
							// out-of-memory dialog appears at most once per JVM. If showing it
							// throws, the flag is reset so the next such error tries again.
							if (e3 instanceof java.lang.OutOfMemoryError) {
								try {
									if (!_outOfMemory) {
										_outOfMemory = true;

										LabelResource labels = LabelResourceManager
												.getLabelResource("Label");

										JOptionPane
												.showMessageDialog(
														null,
														labels
																.getString("OutOfMemoryMessage"),
														labels.getString("Error"),
														JOptionPane.ERROR_MESSAGE);
									}
								} catch (Throwable outOfMemoryError) {
									_outOfMemory = false;
								}
							}

							// The loop sleeps _waitPeriod milliseconds after each failed attempt,
							// including the last. The method, rule, get and set calls retry
							// without waiting.
							try {
								Thread.sleep(_waitPeriod);
							} catch (InterruptedException ie) {
							}
						}
					}

					// After all attempts fail, only the request for the new objects is saved for
					// replay. The objects already registered are still reported below.
					if (!success) {
						promptForReconnect(new Runnable() {
							public void run() {
								onAddObserver(newRegistrations, event,
										listener, addObserverListener);
							}
						});
					}
				}

				// Objects that were already registered succeed at once. When both groups are
				// non-empty, the listener gets two addObserverSucceeded calls.
				if (alreadyRegistered.size() > 0) {
					_mainThread.pushCall(new Runnable() {
						public void run() {
							addObserverListener.addObserverSucceeded(
									alreadyRegistered, event, listener);
						}
					});
				}
			}

			break;
		}
	}

	/**
	 * Calls the passed-in method and responds to the passed-in listener with
	 * the results of the operation.
	 * 
	 * @param objName
	 *            The name of the object to call.
	 * @param method
	 *            The name of the method to call.
	 * @param params
	 *            The parameters to send to the method.
	 * @param listener
	 *            A listener that is notified with the results of the operation.
	 */
	protected void onCallMethod(final String objName, final String method,
			final ListElem params, final MethodListener listener) {
		switch (_status) {
		case STATUS_DISCONNECTED:
			if (_logging) {
				logMessage("Method Call FAILED because " + getConduitName()
						+ " disconnected\n" + "  Object:   " + objName + "\n"
						+ "  Method:   " + method + "\n" + "  Params:\n    "
						+ getDisplay("    ", params) + "\n" + "  Listener: "
						+ listener.getClass().getName());
			}

			if (_tracing) {
				System.out.println("Method Call FAILED because "
						+ getConduitName() + " disconnected\n"
						+ "  Object:   " + objName + "\n" + "  Method:   "
						+ method + "\n" + "  Params:\n    "
						+ getDisplay("    ", params) + "\n" + "  Listener: "
						+ listener.getClass().getName());
			}

			_mainThread.pushCall(new Runnable() {
				public void run() {
					listener.methodFailed(new MethodException(objName, method,
							params, CONNECT_EXCEPTION));
				}
			});

			break;

		case STATUS_CONNECTIONPENDING:
			_pendingCalls.push(new Runnable() {
				public void run() {
					onCallMethod(objName, method, params, listener);
				}
			});
			break;

		case STATUS_CONNECTED:
			boolean success = false;
			int transaction;

			for (int i = 0; i < _retries + 1 && !success; i++) {
				transaction = _transaction++;

				try {
					try {
						if (_logging) {
							logMessage("Calling Method (" + transaction + ")\n"
									+ "  Object:   " + objName + "\n"
									+ "  Method:   " + method + "\n"
									+ "  Params:\n    "
									+ getDisplay("    ", params) + "\n"
									+ "  Listener: "
									+ listener.getClass().getName());
						}

						if (_tracing) {
							System.out.println("Calling Method (" + transaction
									+ ")\n" + "  Object:   " + objName + "\n"
									+ "  Method:   " + method + "\n"
									+ "  Params:\n    "
									+ getDisplay("    ", params) + "\n"
									+ "  Listener: "
									+ listener.getClass().getName());
						}

						final Element result2 = _coreSession.callMethod(
								objName, method, params);

						if (_logging) {
							logMessage("Method Call Successful (" + transaction
									+ ")\n" + "  Result:\n    "
									+ getDisplay("    ", result2));
						}

						if (_tracing) {
							System.out.println("Method Call"
									+ " Successful (" + transaction + ")\n"
									+ "  Result:\n    "
									+ getDisplay("    ", result2));
						}

						success = true;
						_mainThread.pushCall(new Runnable() {
							public void run() {
								listener.methodSucceeded(objName, method,
										params, result2);
							}
						});
					} catch (RemoteException re) {
						// The server error is unwrapped as in onAddObserver: an
						// ObjectStoreException ends the loop, and anything else is retried.
						throw re.detail;
					}
				} catch (ObjectStoreException ose) {
					if (_logging) {
						logMessage("Method Call FAILED (" + transaction
								+ ")\n" + "  Exception: "
								+ ose.getClass().getName() + "\n"
								+ "  Message:   " + ose.getMessage());
					}

					if (_tracing) {
						System.out.println("Method Call FAILED ("
								+ transaction + ")\n" + "  Exception: "
								+ ose.getClass().getName() + "\n"
								+ "  Message:   " + ose.getMessage());
					}

					// A server rejection is final, so it stops the retries and is reported.
					success = true;

					_mainThread.pushCall(new Runnable() {
						public void run() {
							listener.methodFailed(new MethodException(objName,
									method, params, ose));
						}
					});
				} catch (Throwable e2) {
					if (_logging) {
						logMessage("Method Call to be RETRIED (" + transaction
								+ ")\n" + "  Exception: "
								+ e2.getClass().getName() + "\n"
								+ "  Message:   " + e2.getMessage() + "\n"
								+ "  Attempt:   " + (i + 1));
					}

					if (_tracing) {
						System.out.println("Method Call to be RETRIED ("
								+ transaction + ")\n" + "  Exception: "
								+ e2.getClass().getName() + "\n"
								+ "  Message:   " + e2.getMessage() + "\n"
								+ "  Attempt:   " + (i + 1));
					}

					if (e2 instanceof java.lang.OutOfMemoryError) {
						try {
							if (!_outOfMemory) {
								_outOfMemory = true;

								LabelResource labels = LabelResourceManager
										.getLabelResource("Label");

								JOptionPane.showMessageDialog(null, labels
										.getString("OutOfMemoryMessage"),
										labels.getString("Error"),
										JOptionPane.ERROR_MESSAGE);
							}
						} catch (Throwable outOfMemoryError) {
							_outOfMemory = false;
						}
					}
				}
			}

			if (!success) {
				promptForReconnect(new Runnable() {
					public void run() {
						onCallMethod(objName, method, params, listener);
					}
				});
			}
		}
	}

	/**
	 * Calls the passed-in rule on the Conduit's thread and responds to the
	 * passed-in listener with the results of the operation. The garbage
	 * collector is run before and after the call.
	 * 
	 * @param rule
	 *            The name of the rule to call.
	 * @param params
	 *            The parameters to send to the rule.
	 * @param listener
	 *            A listener that is notified with the results of the operation.
	 */
	protected void onCallRule(final String rule, final ListElem params,
			final RuleListener listener) {
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();

		switch (_status) {
		case STATUS_DISCONNECTED:
			if (_logging) {
				logMessage("Rule Call FAILED because " + getConduitName()
						+ " disconnected\n" + "  Rule:     " + rule + "\n"
						+ "  Params:\n    " + getDisplay("    ", params) + "\n"
						+ "  Listener: " + listener.getClass().getName());
			}

			if (_tracing) {
				System.out.println("Rule Call FAILED because "
						+ getConduitName() + " disconnected\n"
						+ "  Rule:     " + rule + "\n" + "  Params:\n    "
						+ getDisplay("    ", params) + "\n" + "  Listener: "
						+ listener.getClass().getName());
			}

			_mainThread.pushCall(new Runnable() {
				public void run() {
					listener.ruleFailed(new RuleException(rule, params,
							CONNECT_EXCEPTION));
				}
			});

			break;

		case STATUS_CONNECTIONPENDING:
			_pendingCalls.push(new Runnable() {
				public void run() {
					onCallRule(rule, params, listener);
				}
			});
			break;

		case STATUS_CONNECTED:
			boolean success = false;
			int transaction;

			for (int i = 0; i < _retries + 1 && !success; i++) {
				transaction = _transaction++;

				try {
					try {
						if (_logging) {
							logMessage("Calling Rule (" + transaction + ")\n"
									+ "  Rule:     " + rule + "\n"
									+ "  Params:\n    "
									+ getDisplay("    ", params) + "\n"
									+ "  Listener: "
									+ listener.getClass().getName());
						}

						if (_tracing) {
							System.out.println("Calling Rule (" + transaction
									+ ")\n" + "  Rule:     " + rule + "\n"
									+ "  Params:\n    "
									+ getDisplay("    ", params) + "\n"
									+ "  Listener: "
									+ listener.getClass().getName());
						}

						final Element result2 = _coreSession.callRule(rule,
								params);
						if (_logging) {
							logMessage("Rule Call Successful (" + transaction + ")\n" + "  Result:\n    " + getDisplay("    ", result2));
						}

						if (_tracing) {
							System.out.println("Rule Call Successful (" + transaction + ")\n" + "  Result:\n    "
											+ getDisplay("    ", result2));
						}
						success = true;

						_mainThread.pushCall(new Runnable() {
							public void run() {
								listener.ruleSucceeded(rule, params, result2);
							}
						});

						// The user from a successful SetCurrentUser is remembered so onRetry can
						// set it again after a reconnect.
						if (rule.equals("SetCurrentUser")) {
							_currentUser = params.getChild(0).stringValue();
						}
					} catch (RemoteException re) {
						// The server error is unwrapped as in onAddObserver: an
						// ObjectStoreException ends the loop, and anything else is retried.
						throw re.detail;
					}
				} catch (ObjectStoreException ose) {
					if (_logging) {
						logMessage("Rule Call FAILED (" + transaction + ")\n"
								+ "  Exception: " + ose.getClass().getName() + "\n"
								+ "  Message:   " + ose.getMessage());
					}

					if (_tracing) {
						System.out.println("Rule Call FAILED (" + transaction + ")\n" + "  Exception: "
										+ ose.getClass().getName() + "\n" + "  Message:   " + ose.getMessage());
					}

					// A server rejection is final, so it stops the retries and is reported.
					success = true;

					_mainThread.pushCall(new Runnable() {
						public void run() {
							listener.ruleFailed(new RuleException(rule, params,
									ose));
						}
					});
				} catch (Throwable e2) {
					if (_logging) {
						logMessage("Rule Call to be RETRIED (" + transaction + ")\n" + "  Exception: "
								+ e2.getClass().getName() + "\n"
								+ "  Message:   " + e2.getMessage() + "\n"
								+ "  Attempt:   " + (i + 1));
					}

					if (_tracing) {
						System.out.println("Rule Call to be RETRIED ("
								+ transaction + ")\n" + "  Exception: "
								+ e2.getClass().getName() + "\n"
								+ "  Message:   " + e2.getMessage() + "\n"
								+ "  Attempt:   " + (i + 1));
					}

					if (e2 instanceof java.lang.OutOfMemoryError) {
						try {
							if (!_outOfMemory) {
								_outOfMemory = true;

								LabelResource labels = LabelResourceManager
										.getLabelResource("Label");

								JOptionPane.showMessageDialog(null, labels
										.getString("OutOfMemoryMessage"),
										labels.getString("Error"),
										JOptionPane.ERROR_MESSAGE);
							}
						} catch (Throwable outOfMemoryError) {
							_outOfMemory = false;
						}
					}
				}
			}

			if (!success) {
				promptForReconnect(new Runnable() {
					public void run() {
						onCallRule(rule, params, listener);
					}
				});
			}

			break;
		}
		runtime.gc();
	}

	/**
	 * Retrieves those listeners for the event and queue the notification
	 * 
	 * @param objName
	 *            The name of the ObjectStore object that received the event.
	 * @param event
	 *            The name of the event.
	 * @param data
	 *            The data associated with the event.
	 */
	protected void onEvent(final String objName, final String event,
			final Element data) {
		_mainThread.makeCall(new Runnable() {
			public void run() {
				try {
					String id = objName + "." + event;
					Vector listeners = (Vector) _eventListeners.get(id);
					// The vector is cloned so that a listener may add or remove listeners for this
					// id while being notified. An id with no vector throws a NullPointerException
					// here; it is swallowed below, along with any NullPointerException thrown by a
					// listener.
					Enumeration enumeration = ((Vector) listeners.clone())
							.elements();
					EventListener listener;

					while (enumeration.hasMoreElements()) {
						listener = (EventListener) enumeration.nextElement();

						listener.event(objName, event, data);
					}
				} catch (NullPointerException npe) {
				}
			}
		});
	}

	/**
	 * Retrieves the passed-in data from the server.
	 * 
	 * @param params
	 *            A list of the attributes to get.
	 * @param listener
	 *            A listener that is registered with the Conduit for any changes
	 *            to the data. If the listener receives a
	 *            ConduitListener#conduitDisconnected then it should assume that
	 *            all data is now stale.
	 */
	protected void onGetData(final Vector params, final DataListener listener) {
		switch (_status) {
		case STATUS_DISCONNECTED:
			if (_logging || _tracing) {
				String logMessage;

				logMessage = "GetAttributes FAILED because " + getConduitName()
						+ " disconnected\n" + "  Params:\n";

				Enumeration e = params.elements();

				while (e.hasMoreElements()) {
					logMessage += "    " + (String) e.nextElement() + "\n";
				}

				logMessage += "  Listener: " + listener.getClass().getName();

				if (_logging) {
					logMessage(logMessage);
				}

				if (_tracing) {
					System.out.println(logMessage);
				}
			}

			final Hashtable finalFailure = new Hashtable(params.size());
			Enumeration e = params.elements();

			while (e.hasMoreElements()) {
				finalFailure.put(e.nextElement(), CONNECT_EXCEPTION);
			}

			_mainThread.pushCall(new Runnable() {
				public void run() {
					listener.dataRequestFailed(new GetDataException(
							finalFailure));
				}
			});

			break;

		case STATUS_CONNECTIONPENDING:
			_pendingCalls.push(new Runnable() {
				public void run() {
					onGetData(params, listener);
				}
			});

			break;

		case STATUS_CONNECTED:
			final Hashtable result = new Hashtable(params.size());
			final Hashtable failure = new Hashtable(params.size());
			ListElem plist = new ListElem();
			e = params.elements();

			while (e.hasMoreElements()) {
				plist.add(e.nextElement());
			}

			boolean success = false;
			String param;
			String header;
			int transaction;
			Enumeration e2;
			Exception exception2;

			for (int i = 0; i < _retries + 1 && !success; i++) {
				transaction = _transaction++;

				try {
					try {
						try {
							if (_logging || _tracing) {
								header = "Calling GetAttributes (" + transaction
										+ ")\n" + "  Params:\n";

								e2 = params.elements();

								while (e2.hasMoreElements()) {
									header += "    " + (String) e2.nextElement()
											+ "\n";
								}

								header += "  Listener: "
										+ listener.getClass().getName();

								if (_logging) {
									logMessage(header);
								}

								if (_tracing) {
									System.out.println(header);
								}
							}

							// All attributes go in one request. Any name missing from the reply is
							// recorded as failed with NSE_EXCEPTION, rather than failing the whole
							// call.
							Element attribs = _coreSession.getAttributes(plist);

							e2 = params.elements();

							while (e2.hasMoreElements()) {
								param = (String) e2.nextElement();

								if (attribs.hasChild(param)) {
									result.put(param, attribs.getChild(param));
								} else {
									failure.put(param, NSE_EXCEPTION);
								}
							}

							if (_logging || _tracing) {
								if (failure.size() > 0) {
									String message = "";

									e2 = failure.keys();

									while (e2.hasMoreElements()) {
										param = (String) e2.nextElement();

										exception2 = (Exception) failure.get(param);
										message += "\n    " + param
												+ "\n     Exception: "
												+ exception2.getClass().getName()
												+ "\n     Message:   "
												+ exception2.getMessage();
									}

									if (_logging) {
										logMessage("GetAttributes FAILED ("
												+ transaction + ")\n"
												+ "  Data Retrieved:\n    "
												+ getDisplay("    ", attribs)
												+ "  Data Not Retrieved:" + message);
									}

									if (_tracing) {
										System.out.println("GetAttributes FAILED ("
												+ transaction + ")\n"
												+ "  Data Retrieved:\n    "
												+ getDisplay("    ", attribs)
												+ "  Data Not Retrieved:"
												+ message);
									}
								} else {
									if (_logging) {
										logMessage("GetAttributes"
												+ " Successful (" + transaction
												+ ")\n" + "  Result:\n    "
												+ getDisplay("    ", attribs));
									}

									if (_tracing) {
										System.out.println("GetAttributes"
												+ " Successful (" + transaction
												+ ")\n" + "  Result:\n    "
												+ getDisplay("    ", attribs));
									}
								}
							}
						} catch (RemoteException re) {
							// The server error is unwrapped as in onAddObserver: an
							// ObjectStoreException ends the loop, and anything else is retried.
							throw re.detail;
						}
					} catch (ObjectStoreException ose) {
						if (_logging) {
							logMessage("GetAttributes FAILED (" + transaction
									+ ")\n" + "  Exception: "
									+ ose.getClass().getName() + "\n"
									+ "  Message:   " + ose.getMessage());
						}

						if (_tracing) {
							System.out.println("GetAttributes FAILED ("
									+ transaction + ")\n" + "  Exception: "
									+ ose.getClass().getName() + "\n"
									+ "  Message:   " + ose.getMessage());
						}

						// A server rejection marks every requested attribute as failed. It is
						// final and falls through to the report below.
						e2 = params.elements();

						while (e2.hasMoreElements()) {
							failure.put(e2.nextElement(), ose);
						}
					}

					// This is reached after either a reply or an ObjectStoreException, and it ends
					// the retries.
					success = true;

					// Both callbacks may fire: dataUpdate first with the attributes that were
					// found, then dataRequestFailed with the rest.
					_mainThread.pushCall(new Runnable() {
						public void run() {
							if (result.size() > 0) {
								listener.dataUpdate(result);
							}

							if (failure.size() > 0) {
								listener.dataRequestFailed(new GetDataException(
										failure));
							}
						}
					});
				} catch (Throwable e3) {
					if (_logging) {
						logMessage("GetAttributes to be RETRIED (" + transaction
								+ ")\n" + "  Exception: "
								+ e3.getClass().getName() + "\n"
								+ "  Message:   " + e3.getMessage() + "\n"
								+ "  Attempt:   " + (i + 1));
					}

					if (_tracing) {
						System.out.println("GetAttributes to be RETRIED ("
								+ transaction + ")\n" + "  Exception: "
								+ e3.getClass().getName() + "\n"
								+ "  Message:   " + e3.getMessage() + "\n"
								+ "  Attempt:   " + (i + 1));
					}

					if (e3 instanceof java.lang.OutOfMemoryError) {
						try {
							if (!_outOfMemory) {
								_outOfMemory = true;

								LabelResource labels = LabelResourceManager
										.getLabelResource("Label");

								JOptionPane.showMessageDialog(null, labels
										.getString("OutOfMemoryMessage"),
										labels.getString("Error"),
										JOptionPane.ERROR_MESSAGE);
							}
						} catch (Throwable outOfMemoryError) {
							_outOfMemory = false;
						}
					}

				}
			}

			if (!success) {
				promptForReconnect(new Runnable() {
					public void run() {
						onGetData(params, listener);
					}
				});
			}

			break;
		}
	}

	/**
	 * Removes a listener for the passed-in list of objects and event. The
	 * RemoveObservers rule is only called for objects whose last listener is
	 * being removed.
	 * 
	 * @param objNames
	 *            The list of names of the objects to unregister for.
	 * @param event
	 *            The name of the event to unregister for.
	 * @param listener
	 *            The EventListener to unregister.
	 * @param removeObserverListener
	 *            A listener that is notified with the results of the operation.
	 */
	protected void onRemoveObserver(final Vector objNames, final String event,
			final EventListener listener,
			final RemoveObserverListener removeObserverListener) {
		switch (_status) {
		case STATUS_DISCONNECTED:
			if (_logging || _tracing) {
				String logMessage;

				logMessage = "Removing Observer FAILED because "
						+ getConduitName() + " disconnected\n"
						+ "  Objects:\n";

				Enumeration objects = objNames.elements();

				while (objects.hasMoreElements()) {
					logMessage += "    " + (String) objects.nextElement()
							+ "\n";
				}

				logMessage += "  Event:    " + event + "\n" + "  Listener: "
						+ listener.getClass().getName();

				if (_logging) {
					logMessage(logMessage);
				}

				if (_tracing) {
					System.out.println(logMessage);
				}
			}

			_mainThread.pushCall(new Runnable() {
				public void run() {
					removeObserverListener
							.removeObserverFailed(new RemoveObserverException(
									objNames, event, listener,
									CONNECT_EXCEPTION));
				}
			});

			break;

		case STATUS_CONNECTIONPENDING:
			_pendingCalls.push(new Runnable() {
				public void run() {
					onRemoveObserver(objNames, event, listener, removeObserverListener);
				}
			});
			break;

		case STATUS_CONNECTED:
			final Vector unregister = new Vector(objNames.size(), 1);
			final Vector stayRegistered = new Vector(objNames.size(), 1);
			String id;

			synchronized (_eventListeners) {
				Enumeration e2 = objNames.elements();

				while (e2.hasMoreElements()) {
					String objName = (String) e2.nextElement();

					id = objName + "." + event;

					if (_eventListeners.containsKey(id)) {
						Vector listeners = (Vector) _eventListeners.get(id);

						// The server is told to stop only when this listener is the last one for
						// the id. Otherwise it is removed locally, and removeElement does nothing
						// if the listener was never added. Either way the object is reported as
						// succeeded.
						if (listeners.size() == 1
								&& listeners.contains(listener)) {
							unregister.addElement(objName);
						} else {
							listeners.removeElement(listener);
							stayRegistered.addElement(objName);
						}
					} else {
						// Objects with no registration are reported as succeeded without
						// contacting the server.
						stayRegistered.addElement(objName);
					}
				}

				if (unregister.size() > 0) {
					ListElem params = new ListElem();
					e2 = unregister.elements();

					while (e2.hasMoreElements()) {
						params.add(e2.nextElement());
					}

					boolean success = false;
					int transaction;

					for (int i = 0; i < _retries + 1 && !success; i++) {
						transaction = _transaction++;

						try {
							try {
								if (_logging || _tracing) {
									String logMessage;

									logMessage = "Removing Observer ("
											+ transaction + ")\n"
											+ "  Objects:\n";

									Enumeration e3 = unregister.elements();

									while (e3.hasMoreElements()) {
										logMessage += "    "
												+ (String) e3.nextElement()
												+ "\n";
									}

									logMessage += "  Event:    " + event
											+ "\n" + "  Listener: "
											+ listener.getClass().getName();

									if (_logging) {
										logMessage(logMessage);
									}

									if (_tracing) {
										System.out.println(logMessage);
									}
								}

								_coreSession.callRule("RemoveObservers",
										new ListElem().add(params).add(event)
												.add(_observer));

								success = true;

								e2 = unregister.elements();

								while (e2.hasMoreElements()) {
									id = (String) e2.nextElement();

									// Ids are dropped only after the server accepts, which keeps
									// _eventListeners matching the registrations that onRetry
									// replays after a reconnect.
									_eventListeners.remove(id + "." + event);
								}

								_mainThread.pushCall(new Runnable() {
									public void run() {
										removeObserverListener
												.removeObserverSucceeded(
														unregister, event,
														listener);
									}
								});

								if (_logging) {
									logMessage("Remove Observer Successful ("
											+ transaction + ")");
								}

								if (_tracing) {
									System.out.println("Remove Observer"
											+ " Successful (" + transaction
											+ ")");
								}
							} catch (RemoteException re) {
								// The server error is unwrapped as in onAddObserver: an
								// ObjectStoreException ends the loop, and anything else is
								// retried.
								throw re.detail;
							}
						} catch (ObjectStoreException ose) {
							if (_logging) {
								logMessage("Remove Observer FAILED ("
										+ transaction + ")\n"
										+ "  Exception: "
										+ ose.getClass().getName() + "\n"
										+ "  Message:   " + ose.getMessage());
							}

							if (_tracing) {
								System.out.println("Remove Observer FAILED ("
										+ transaction + ")\n"
										+ "  Exception: "
										+ ose.getClass().getName() + "\n"
										+ "  Message:   " + ose.getMessage());
							}

							success = true;

							_mainThread.pushCall(new Runnable() {
								public void run() {
									removeObserverListener
											.removeObserverFailed(new RemoveObserverException(
													unregister, event,
													listener, ose));
								}
							});
						} catch (Throwable e3) {
							if (_logging) {
								logMessage("Remove Observer FAILED ("
										+ transaction + ")\n"
										+ "  Exception: "
										+ e3.getClass().getName() + "\n"
										+ "  Message:   " + e3.getMessage()
										+ "\n" + "  Attempt:   " + (i + 1));
							}

							if (_tracing) {
								System.out.println("Remove Observer FAILED ("
										+ transaction + ")\n"
										+ "  Exception: "
										+ e3.getClass().getName() + "\n"
										+ "  Message:   " + e3.getMessage()
										+ "\n" + "  Attempt:   " + (i + 1));
							}

							if (e3 instanceof java.lang.OutOfMemoryError) {
								try {
									if (!_outOfMemory) {
										_outOfMemory = true;

										LabelResource labels = LabelResourceManager
												.getLabelResource("Label");

										JOptionPane
												.showMessageDialog(
														null,
														labels
																.getString("OutOfMemoryMessage"),
														labels.getString("Error"),
														JOptionPane.ERROR_MESSAGE);
									}
								} catch (Throwable outOfMemoryError) {
									_outOfMemory = false;
								}
							}

							try {
								Thread.sleep(_waitPeriod);
							} catch (InterruptedException ie) {
							}
						}
					}

					if (!success) {
						promptForReconnect(new Runnable() {
							public void run() {
								onRemoveObserver(unregister, event, listener,
										removeObserverListener);
							}
						});
					}
				}

				if (stayRegistered.size() > 0) {
					_mainThread.pushCall(new Runnable() {
						public void run() {
							removeObserverListener.removeObserverSucceeded(
									stayRegistered, event, listener);
						}
					});
				}

			}

			break;
		}
	}

	/**
	 * Sets the passed-in attributes on the server.
	 * 
	 * @param params
	 *            A Hashtable of the parameter names and their new values.
	 * @param listener
	 *            A listener that is notified with the status of the operation.
	 */
	protected void onSetData(final Hashtable params,
			final SetDataListener listener) {
		switch (_status) {
		case STATUS_DISCONNECTED:
			if (_logging || _tracing) {
				String logMessage;

				logMessage = "SetAttribute FAILED because " + getConduitName()
						+ " disconnected\n";

				Enumeration keys = params.keys();

				while (keys.hasMoreElements()) {
					logMessage += "  Param:    "
							+ (String) keys.nextElement() + "\n";
				}

				logMessage += "  Listener: " + listener.getClass().getName();

				if (_logging) {
					logMessage(logMessage);
				}

				if (_tracing) {
					System.out.println(logMessage);
				}
			}

			_mainThread.pushCall(new Runnable() {
				public void run() {
					Hashtable failure = new Hashtable(params.size());
					Enumeration e = params.keys();

					while (e.hasMoreElements()) {
						failure.put(e.nextElement(), CONNECT_EXCEPTION);
					}

					listener.setDataFailed(new SetDataException(failure));
				}
			});

			break;

		case STATUS_CONNECTIONPENDING:
			_pendingCalls.push(new Runnable() {
				public void run() {
					onSetData(params, listener);
				}
			});

			break;

		case STATUS_CONNECTED:
			final Vector success = new Vector(params.size(), 1);
			final Hashtable failure = new Hashtable(params.size());
			Enumeration keys = params.keys();
			String key;
			Element setting;
			boolean step;
			int transaction;
			Object key2;

			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				setting = (Element) params.get(key);
				step = false;

				// Each key is sent on its own with its own retry loop, so a server rejection of
				// one key does not stop the others.
				for (int i = 0; i < _retries + 1 && !step; i++) {
					transaction = _transaction++;

					try {
						try {
							if (_logging) {
								logMessage("Calling SetAttribute ("
										+ transaction + ")\n" + "  Param:    "
										+ key + "\n" + "  Setting:\n    "
										+ getDisplay("    ", setting) + "\n"
										+ "  Listener: "
										+ listener.getClass().getName());
							}

							if (_tracing) {
								System.out.println("Calling SetAttribute ("
										+ transaction + ")\n" + "  Param:    "
										+ key + "\n" + "  Setting:\n    "
										+ getDisplay("    ", setting) + "\n"
										+ "  Listener: "
										+ listener.getClass().getName());
							}

							// Each key must contain a '.', and it is split at the last one into
							// object and attribute. For example, "a.b.c" sets attribute "c" on
							// object "a.b".
							_coreSession.setAttribute(key.substring(0, key
									.lastIndexOf('.')), key.substring(key
									.lastIndexOf('.') + 1), setting);

							if (_logging) {
								logMessage("SetAttribute Successful ("
										+ transaction + ")");
							}

							if (_tracing) {
								System.out.println("SetAttribute Successful (" + transaction + ")");
							}

							step = true;
							success.addElement(key);
						} catch (RemoteException re) {
							// The server error is unwrapped as in onAddObserver: an
							// ObjectStoreException ends the loop, and anything else is retried.
							throw re.detail;
						}
					} catch (ObjectStoreException ose) {
						if (_logging) {
							logMessage("SetAttribute FAILED (" + transaction + ")\n" + "  Exception: "
											+ ose.getClass().getName() + "\n"
											+ "  Message:   " + ose.getMessage());
						}

						if (_tracing) {
							System.out.println("SetAttribute FAILED ("
									+ transaction + ")\n" + "  Exception: "
									+ ose.getClass().getName() + "\n"
									+ "  Message:   " + ose.getMessage());
						}

						// A server rejection is final for this key; the remaining keys are still
						// sent.
						step = true;
						failure.put(key, ose);
					} catch (Throwable e2) {
						if (_logging) {
							logMessage("SetAttribute to be RETRIED ("
									+ transaction + ")\n" + "  Exception: "
									+ e2.getClass().getName() + "\n"
									+ "  Message:   " + e2.getMessage() + "\n"
									+ "  Attempt:   " + (i + 1));
						}

						if (_tracing) {
							System.out.println("SetAttribute to be RETRIED ("
									+ transaction + ")\n" + "  Exception: "
									+ e2.getClass().getName() + "\n"
									+ "  Message:   " + e2.getMessage() + "\n"
									+ "  Attempt:   " + (i + 1));
						}

						if (e2 instanceof java.lang.OutOfMemoryError) {
							try {
								if (!_outOfMemory) {
									_outOfMemory = true;

									LabelResource labels = LabelResourceManager
											.getLabelResource("Label");

									JOptionPane.showMessageDialog(null, labels
											.getString("OutOfMemoryMessage"),
											labels.getString("Error"),
											JOptionPane.ERROR_MESSAGE);
								}
							} catch (Throwable outOfMemoryError) {
								_outOfMemory = false;
							}
						}
					}
				}

				// When a key runs out of attempts, that key and every key not yet sent are bundled
				// for replay after a reconnect. This drains the enumeration, so the outer loop
				// ends. Keys already answered are still reported below.
				if (!step) {
					final Hashtable newParams = new Hashtable(params.size());
					newParams.put(key, params.get(key));
					while (keys.hasMoreElements()) {
						key2 = keys.nextElement();

						newParams.put(key2, params.get(key2));
					}
					promptForReconnect(new Runnable() {
						public void run() {
							onSetData(newParams, listener);
						}
					});
				}
			}

			if ((success.size() > 0) || (failure.size() > 0)) {
				final Hashtable successParams;
				Enumeration keys1;
				// When every key succeeded, the caller's table is passed on as is. Otherwise a
				// table holding only the succeeded keys is built.
				if (success.size() == params.size()) {
					successParams = params;
				} else {
					successParams = new Hashtable(success.size() + 1);
					keys1 = params.keys();
					while (keys1.hasMoreElements()) {
						key = (String) keys1.nextElement();

						if (success.contains(key)) {
							successParams.put(key, params.get(key));
						}
					}
				}
				_mainThread.pushCall(new Runnable() {
					public void run() {
						if (success.size() > 0) {
							listener.setDataSucceeded(success);

							// Only values the server accepted are written to the local cache.
							superSetData(successParams);
						}

						if (failure.size() > 0) {
							listener.setDataFailed(new SetDataException(failure));
						}
					}
				});
			}

			break;
		}
	}

	/**
	 * Saves setData input to the cache. This only saves those objects for which
	 * a listener is registered.
	 * 
	 * @param params
	 *            The new values that were just set on the server.
	 */
	protected void superSetData(Hashtable params) {
		Hashtable finalParams = new Hashtable(params.size());
		String key;
		String key2;

		Enumeration keys = params.keys();

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			Iterator i = _dataListeners.keySet().iterator();

			while (i.hasNext()) {
				key2 = (String) i.next();
				// Keys are matched by prefix against the registered data-listener keys. A set key
				// "a.b" is cached when some listener key is "a.b" or begins with it, such as
				// "a.bc".
				if (key2.startsWith(key)) {
					finalParams.put(key, params.get(key));
					break;
				}
			}
		}

		if (finalParams.size() > 0) {
			super.setData(finalParams, new SetDataAdapter());
		}
	}

	/**
	 * Connects to the remote server via ObjectStore
	 * 
	 * @exception RemoteException
	 *                Thrown if a communications error occurs while contacting
	 *                the server.
	 * @exception MalformedURLException
	 *                Thrown if the hostname is regarded as an invalid URL.
	 * @exception NotBoundException
	 *                Thrown if the service is not found on the server.
	 */
	private void connect() throws RemoteException, MalformedURLException,
			NotBoundException {
		try {
			boolean ssl = false;
			// With a colon, the text after the first colon is parsed as the port, so "host:8080"
			// connects to "host" on port 8080. Without a colon the factory is called with no port.
			if (_hostname.indexOf(":") != -1) {
				String servername = _hostname
						.substring(0, (_hostname.indexOf(":") != -1 ? _hostname
								.indexOf(":")
								: _hostname.length()));
				_coreSession = CoreServiceFactory.getInstance()
						.getCoreService(
								servername,
								new Integer(_hostname.substring(_hostname
										.indexOf(":") + 1)).intValue(),
								_conduitType).requestSession("");
			} else {
				_coreSession = CoreServiceFactory.getInstance().getCoreService(
						_hostname, _conduitType).requestSession("");
			}

			// The rule result names the object whose stored data holds the SSL setting. If that
			// setting does not exist, NoSuchElementException leaves ssl false.
			String loginname = _coreSession.callRule("GetPersistentData",
					new ListElem().add("global")).stringValue();
			try {
				ssl = _coreSession.callMethod(loginname, "getData",
						new ListElem().add("MarkVision").add(
								"EnableSSLConnection")).booleanValue();
			} catch (NoSuchElementException e) {
			}
			// With SSL enabled, the observer is built with SSL client and server socket factories.
			if (ssl) {
				RMISocketFactory clientSocketFactory = RMISSLClientSocketFactory
						.getInstance();
				RMISocketFactory serverSocketFactory = RMISSLServerSocketFactory
						.getInstance();
				_observer = new ConduitCoreObserver(clientSocketFactory,
						serverSocketFactory);
			} else {
				_observer = new ConduitCoreObserver();
			}

			// The status becomes connected only after both the session and the observer exist. If
			// anything above throws, _status keeps its previous value.
			_status = STATUS_CONNECTED;

		} catch (RemoteException re) {
			if (_logging) {
				logMessage("Error connecting to server\n" + "  Exception: "
						+ re.detail.getClass().getName() + "\n"
						+ "  Message:   " + re.detail.getMessage());
			}

			if (_tracing) {
				System.out.println("Error connecting to server\n"
						+ "  Exception: " + re.detail.getClass().getName()
						+ "\n" + "  Message:   " + re.detail.getMessage());
			}

			throw re;
		} catch (Exception e) {
			if (_logging) {
				logMessage("Error connecting to server\n" + "  Exception: "
						+ e.getClass().getName() + "\n" + "  Message:   "
						+ e.getMessage());
			}

			if (_tracing) {
				System.out.println("Error connecting to server\n"
						+ "  Exception: " + e.getClass().getName() + "\n"
						+ "  Message:   " + e.getMessage());
			}

			if (e instanceof NotBoundException) {
				throw (NotBoundException) e;
			} else if (e instanceof MalformedURLException) {
				throw (MalformedURLException) e;
			} else {
				throw new RemoteException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Disconnects from the remote server via ObjectStore
	 */
	private void disconnect() {
		// Only a connected conduit is released. Moving to pending first makes onCallMethod,
		// onCallRule, onGetData, onSetData, onAddObserver and onRemoveObserver save new calls in
		// _pendingCalls instead of using the released session.
		if (_status == STATUS_CONNECTED) {
			_status = STATUS_CONNECTIONPENDING;

			try {
				_coreSession.releaseSession();
			} catch (RemoteException re) {
				if (_logging) {
					logMessage("Error releasing core session: "
							+ re.getClass().getName() + "-" + re.getMessage());
				}

				if (_tracing) {
					System.out.println("Error releasing core session: "
							+ re.getClass().getName() + "-" + re.getMessage());
				}

				// The session reference is cleared only when releasing it fails.
				_coreSession = null;
			}
		}
	}

	/**
	 * Pushes the runnable on the stack of pending calls. If it is the only
	 * pending call, disconnects and shows the ServerDownDialog.
	 */
	private void promptForReconnect(Runnable runnable) {
		// This prints the class of the caller, since frame 0 is this method and frame 1 is its
		// caller.
		System.out.println("who called me :"
				+ new Exception().getStackTrace()[1].getClassName());
		boolean okayToDisplayDialog;

		// Only the call that brings the stack to size 1 disconnects and opens the dialog. Later
		// failures just add to the stack.
		synchronized (_pendingCalls) {
			_pendingCalls.push(runnable);
			okayToDisplayDialog = (_pendingCalls.size() == 1);
		}

		if (okayToDisplayDialog) {
			disconnect();
			// The dialog is built on the Swing event thread. It is modal, so its constructor does
			// not return until the dialog is hidden or disposed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						new ServerDownDialog();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * A dialog class to reestablish the connection to the server. It also
	 * refuses the reconnection if the server has client plug-ins or a
	 * different object model version.
	 */

	class ServerDownDialog extends MVPDialog {
		private static final long serialVersionUID = -8340185653943816134L;
		String _discoveryStatus;
		MVPLabel _messageLabel;
		MVPButton _retryButton;
		MVPButton _closeButton;

		final LabelResource _labels = LabelResourceManager
				.getLabelResource("Label");
		final ConfigResource _mv = ConfigResourceManager
				.getConfigResource("MarkVision");

		/**
		 * Creates and displays the dialog.
		 */
		protected ServerDownDialog() {
			setTitle(getConduitName());

			JPanel contentPane = (JPanel) getContentPane();

			contentPane.setLayout(new BorderLayout());

			_messageLabel = new MVPLabel("ServerDownMessage", UIManager
					.getIcon("OptionPane.errorIcon"), SwingConstants.LEFT);

			_messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
					10));

			contentPane.add(_messageLabel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

			_retryButton = new MVPButton("Retry");
			_retryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onRetry();
				}
			});
			buttonPanel.add(_retryButton);

			_closeButton = new MVPButton("CloseMarkVision");
			_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttonPanel.add(_closeButton);

			contentPane.add(buttonPanel, BorderLayout.SOUTH);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setResizable(false);
			setModal(true);
			pack();

			// The dialog is centered on the screen. A 400-pixel-wide dialog on a 1024-pixel-wide
			// screen is placed at x = (1024 - 400) / 2 = 312.
			setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width)
					/ 2,
					(Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height)
							/ 2);

			setVisible(true);
		}

		/**
		 * Called when the dialog is being destroyed.
		 */
		public void dispose() {
			// The shared owner frame disposes this dialog again when it closes. The saved calls
			// and the conduit listeners are handled on the first call only.
			if (!isDisplayable()) {
				return;
			}
			super.dispose();

			// Disconnected must be set before the saved calls are replayed. Each replay then takes
			// its disconnected branch and fails at once with CONNECT_EXCEPTION instead of being
			// saved again.
			_status = STATUS_DISCONNECTED;

			Enumeration i = _pendingCalls.elements();

			while (i.hasMoreElements()) {
				_thread.pushCall((Runnable) i.nextElement());
			}
			_pendingCalls.removeAllElements();

			// Conduit listeners are told only after the saved calls are queued. Following
			// getData's contract, they should treat all data as stale.
			i = _conduitListeners.elements();

			while (i.hasMoreElements()) {
				((ConduitListener) i.nextElement()).conduitDisconnected(Conduit.this);
			}
		}

		/**
		 * Marks the conduit connected and hides the dialog.
		 */
		public void close() {
			// A dialog cancelled while reconnecting stays disconnected and releases the new
			// session.
			if (!isDisplayable()) {
				_status = STATUS_DISCONNECTED;
				try {
					_coreSession.releaseSession();
				} catch (RemoteException re) {
					_coreSession = null;
				}
				return;
			}

			// Setting the status to connected lets calls made from now on be sent on the new
			// session.
			_status = STATUS_CONNECTED;

			setCursor(Cursor.getDefaultCursor());
			setVisible(false);
		}

		/**
		 * Reconnects to the server on a separate thread, re-registers the
		 * observers and requeues the pending calls. Shows an error dialog if
		 * the server has client plug-ins or a different object model version.
		 */
		protected void onRetry() {
			final Object sync = new Object();

			setCursor(Cursor
					.getPredefinedCursor(Cursor.WAIT_CURSOR));

			_messageLabel.setIcon(null);
			_messageLabel.setText("ReconnectingToServer");
			_closeButton.setText("Cancel");
			_closeButton.setType(MVPButton.DEFAULT_AND_CANCEL_BUTTON);
			_retryButton.setVisible(false);
			invalidate();
			repaint();

			(new Thread(new Runnable() {
				// Reconnecting runs on its own thread so the Swing event thread stays free to
				// repaint the dialog and handle Cancel.
				boolean keepRunning = true;

				public void run() {
					synchronized (sync) {
						try {

							// connect() replaces _coreSession and _observer and marks the conduit
							// connected. Every registration therefore has to be made again for the
							// new observer below.
							connect();

							if (_logging){
								logMessage("Reconnected to server\n");
								}
							if (_tracing){
								System.out.println("Reconnected to server\n");
								}

							// The user last set through SetCurrentUser is set again on the new
							// session.
							if (_currentUser != null) {

								_coreSession.callRule("SetCurrentUser",
										new ListElem().add(_currentUser));
							}

							Element serverVersion = _coreSession.callRule(
									"version", new ListElem());
							String serverObjectModelVersion = serverVersion
									.hasChild("objectModel") ? serverVersion
									.getChild("objectModel").stringValue()
									: _labels.getString("Unknown");
							String clientObjectModelVersion = _mv
									.getValue("ServerVersion.ObjectModel");

							if (_logging || _tracing)
								System.out.println("serverObjectModelVersion::" +serverObjectModelVersion + "\n");

							int pluginFound = 0;

							// Reconnecting is refused if any plugin lists mvp_client components. A
							// plugin without them throws NoSuchElementException, or yields null,
							// and is skipped.
							if (serverVersion.hasChild("plugins")) {
								MapElem plugins = (MapElem) serverVersion
										.getChild("plugins");
								for (Enumeration e = plugins.getChildren(); e.hasMoreElements();) {
									MapElem plugin = (MapElem) e.nextElement();
									try {
										ListElem components = (ListElem) ((MapElem) plugin
												.getChild("components"))
												.getChild("mvp_client");
										if (components != null) {
											pluginFound = 1;
										}
									} catch (NoSuchElementException ne) {
										// no client plugin.Not a problem.
									}
								}
							}

							if (pluginFound == 1) {
								// Disposing fails every saved call and notifies the conduit
								// listeners.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(null,
												_labels.getString("CantReconnectClientPlugins"),
												_labels.getString("Error"),
												JOptionPane.INFORMATION_MESSAGE);

										dispose();
									}
								});

								// Returning here skips the close() call below, and the posted
								// dispose ends the dialog instead.
								disconnect();
								_status = STATUS_DISCONNECTED;
								return;
							}

							StringTokenizer serverObjectModelVersion1 = new StringTokenizer(
									serverObjectModelVersion, ".");
							StringTokenizer clientObjectModelVersion1 = new StringTokenizer(
									clientObjectModelVersion, ".");

							// The versions must agree in the first dot-separated part, and also in
							// the second when the server has one. Server "3.1.5" with client
							// "3.1.2" passes, "3.2" with "3.1" is refused, and a server "3" is
							// checked on its first part only.
							if (!serverObjectModelVersion1.nextToken().equals(
									clientObjectModelVersion1.nextToken())
									|| (serverObjectModelVersion1
											.hasMoreTokens() && !serverObjectModelVersion1
											.nextToken()
											.equals(
													clientObjectModelVersion1
															.nextToken()))) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(null,
												MessageFormat.format(_labels
														.getString("WrongGraniteVersion"),
														clientObjectModelVersion,
														serverObjectModelVersion),
												_labels.getString("Error"),
												JOptionPane.INFORMATION_MESSAGE);

										dispose();
									}
								});

								disconnect();
								_status = STATUS_DISCONNECTED;
								return;
							}

							// Register the observers again with the new session.
							Enumeration params = _eventListeners.keys();
							String id;
							String objName;
							String event;

							// Ids split at the last '.', so "a.b.evt" re-registers event "evt" on
							// object "a.b". Object names may contain dots, but event names may
							// not.
							while (params.hasMoreElements()) {
								id = (String) params.nextElement();

								objName = id.substring(0, id.lastIndexOf('.'));
								event = id.substring(id.lastIndexOf('.') + 1);

								// A failure for one id is logged, and the remaining ids are still
								// registered.
								try {
									System.out.println("AddObserver(" + objName
											+ "," + event + ")");
									_coreSession.addObserver(objName, event,
											_observer);
								} catch (ObjectStoreException ose) {
									if (_logging) {
										logMessage("Re-Add Observer FAILED ("
												+ objName + "," + event + ")\n"
												+ "  Exception: "
												+ ose.getClass().getName()
												+ "\n" + "  Message:   "
												+ ose.getMessage());
									}

									if (_tracing) {
										System.out
												.println("Re-Add Observer FAILED ("
														+ objName
														+ ","
														+ event
														+ ")\n"
														+ "  Exception: "
														+ ose.getClass()
																.getName()
														+ "\n"
														+ "  Message:   "
														+ ose.getMessage());
									}
								} catch (Exception e) {
									System.out
											.println("ServerDownDialog.onRetry()::"
													+ e.getLocalizedMessage());
								}
							}

							// Requeue the calls saved while reconnecting.

							Stack pendingCalls;

							// The saved calls are copied and cleared under the lock, so a failure
							// during replay starts a fresh dialog instead of joining this batch.
							// Popping replays them in the reverse of the order they were saved.
							synchronized (_pendingCalls) {
								pendingCalls = (Stack) _pendingCalls.clone();
								System.out.println(".run():: pendingCalls ::" + pendingCalls);
								_pendingCalls.removeAllElements();
							}

							while (pendingCalls.size() > 0) {
								_thread.pushCall((Runnable) pendingCalls.pop());
							}

							_discoveryStatus = "ready";

							// Wait until the discovery service reports it is ready.
							while(keepRunning && isDisplayable())
							{
								// This polls the discovery service every 5000 ms until it reports
								// "ready". keepRunning starts true, so at least one poll always
								// runs and overwrites the preset status.
								Element temp = _coreSession.callRule("CallService",
										new ListElem().add("Discovery")
												.add("Status")
												.add(
														new ListElem()
																.add("Get")));
								_discoveryStatus = ((StringElem) temp).stringValue();
								if(_discoveryStatus.equals("ready"))
								{
									keepRunning=false;
								}
								else
								{
									 try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
									}
								}
							}

						} catch (Exception e) {
							System.out.println(".run()::" + e.getLocalizedMessage());
							e.printStackTrace();
							if (_logging) {
								logMessage("Cannot reconnect to server\n"
										+ "  Exception: "
										+ e.getClass().getName() + "\n"
										+ "  Message:   " + e.getMessage());
							}

							if (_tracing) {
								System.out.println("Cannot reconnect to server\n"
										+ "  Exception: "
										+ e.getClass().getName() + "\n"
										+ "  Message:   " + e.getMessage());
							}

							// The server is still down: the dialog offers Retry and Close again.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setCursor(Cursor.getDefaultCursor());
									_messageLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
									_messageLabel.setText("ServerDownMessage");
									_closeButton.setText("CloseMarkVision");
									_retryButton.setVisible(true);
								}
							});
							return;
						}
						// This is reached after a successful reconnect, but not after an exception
						// above or either early return. close() marks the conduit connected and
						// hides the dialog, or releases the new session if the dialog was cancelled.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (_logging || _tracing) {
									System.out.println("Hurray!! we are back :-)!!");
								}
								close();
							}
						});
					}
				}
			}, "Re-establishing Connection")).start();
		}

		/**
		 * Calls dispose when the dialog is closing.
		 */
		protected void onDialogClose() {
			dispose();
		}
	}

	/**
	 * Observer that receives event notifications from the server.
	 */
	class ConduitCoreObserver extends CoreObserverImpl {
		/**
		 * ConduitCoreObserver constructor.
		 */
		protected ConduitCoreObserver() throws RemoteException {
			super();
		}

		/**
		 * This constructor is used when SSL is enabled, so the observer is built with the given
		 * socket factories.
		 */
		protected ConduitCoreObserver(
				RMIClientSocketFactory clientSocketFactory,
				RMIServerSocketFactory serverSocketFactory)
				throws RemoteException {
			super(clientSocketFactory, serverSocketFactory);
		}

		/**
		 * Receives the event and then calls onEvent.
		 * 
		 * @param objName
		 *            The name of the ObjectStore object that received the
		 *            event.
		 * @param event
		 *            The name of the event.
		 * @param data
		 *            The data associated with the event.
		 */
		public void event(String objName, String event, Element data)
				throws RemoteException {
			if (_logging) {
				logMessage("Event\n" + "  Object: " + objName + "\n"
						+ "  Event:  " + event + "\n" + "  Data:   "
						+ getDisplay("    ", data));
			}

			if (_tracing) {
				System.out.println("Event\n" + "  Object: " + objName + "\n"
						+ "  Event:  " + event + "\n" + "  Data:   "
						+ getDisplay("    ", data));
			}

			// The server's callback is handed to onEvent, which delivers it to the registered
			// EventListeners on _mainThread.
			onEvent(objName, event, data);
		}
	}
}
