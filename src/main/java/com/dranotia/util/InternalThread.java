package com.dranotia.util;

import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * This class allows a one or more threads to be used to execute a group of
 * related calls. A call is a Runnable object that contains the function to be
 * executed. This is similar to the AWT invokeLater method, except that the calls
 * are made on separate threads in the order in which they are added.
 *
 */
public class InternalThread
{
	/**
	 * _calls is a shared queue that any worker may take from. Each _callsByThread entry holds
	 * calls for one worker only.
	 */
	LinkedList _calls = new LinkedList ();
	LinkedList [] _callsByThread;
	boolean _active = true;
	final Object _sync = new Object ();
	WorkerThread [] _threads;
	String _name;
	/**
	 * This flag is static, so the out-of-memory dialog appears at most once across all instances.
	 * It is reset if showing the dialog fails.
	 */
	static boolean _outOfMemory = false;


	/**
	 * Constructor
	 */
	public InternalThread (String name)
	{
		this (name, 1);
	}


	/**
	 * Constructor
	 */
	public InternalThread (String name, int numThreads)
	{
		_name = name;
		// Only the arrays are sized here. The threads themselves are started by createThreads on
		// the first queued call.
		_threads = new WorkerThread [numThreads];
		_callsByThread = new LinkedList [numThreads];

		for (int i=0;i < numThreads;i++)
		{
			_callsByThread [i] = new LinkedList ();
		}
	}


	/**
	 * This method queues a call for execution on one of the available threads.
	 */
	public void makeCall (Runnable call)
	{
		// If the caller is the only worker, the call runs inline before the current call returns,
		// instead of after everything already queued.
		if ((_threads.length == 1) && ((Thread.currentThread () == _threads [0])))
		{
			call.run ();
		}
		else
		{
			synchronized (_sync)
			{
				_calls.add (call);
				createThreads ();
				_sync.notifyAll ();
			}
		}
	}


	/**
	 * This method queues a call for execution on a specific thread.
	 * If the call is made on the thread specified it is executed immediately.
	 */
	public void makeCall (Runnable call, int threadIndex)
	{
		if (Thread.currentThread () == _threads [threadIndex])
		{
			call.run ();
		}
		else
		{
			synchronized (_sync)
			{
				_callsByThread [threadIndex].add (call);
				createThreads ();
				_sync.notifyAll ();
			}
		}
	}


	/**
	 * This method queues a call for execution on a specific thread.
	 * If the call is made on the thread specified it is executed immediately
     * unless forceQueue is true
	 */
	public void makeCall (Runnable call, int threadIndex, boolean forceQueue)
	{
		// forceQueue lets a worker queue a call for itself, so it runs after the current call
		// finishes.
		if ((Thread.currentThread () == _threads [threadIndex]) && !forceQueue)
		{
			call.run ();
		}
		else
		{
			synchronized (_sync)
			{
				_callsByThread [threadIndex].add (call);
				createThreads ();
				_sync.notifyAll ();
			}
		}
	}


	/**
	 * This method queues a call at the beginning of the list for execution on one
	 * of the available threads. This is useful to give a call a higher priority rather
	 * than make the call last on the list.
	 */
	public void pushCall (Runnable call)
	{
		if ((_threads.length == 1) && ((Thread.currentThread () == _threads [0])))
		{
			call.run ();
		}
		else
		{
			synchronized (_sync)
			{
				// Adding at index 0 puts this call ahead of every shared call already waiting.
				_calls.add (0, call);
				createThreads ();
				_sync.notifyAll ();
			}
		}
	}


	/**
	 * This method queues a call at the beginning of the list for execution on a
	 * specific thread. This is useful to give a call a higher priority rather than
	 * make the call last on the list.
	 */
	public void pushCall (Runnable call, int threadIndex)
	{
		if (Thread.currentThread () == _threads [threadIndex])
		{
			call.run ();
		}
		else
		{
			synchronized (_sync)
			{
				_callsByThread [threadIndex].add (0, call);
				createThreads ();
				_sync.notifyAll ();
			}
		}
	}


	/**
	 * Terminates the internal thread.
	 */
	public void shutDown ()
	{
		// This is queued like any other call, so with one worker every call ahead of it runs
		// first. After it runs, each worker leaves its loop at its next _active check.
		makeCall (new Runnable () { public void run () { synchronized (_sync) { _active = false; _sync.notifyAll (); } } });
	}


	/**
	 * Checks to see if a call is currently running on the specified thread. If no calls are currently running this
	 * method returns false.
	 */
	public boolean isBusy (int threadIndex)
	{
		// Threads are created here if needed, so isBusy can be asked before any call has been
		// queued.
		synchronized (_sync)
		{
			if (_threads [0] == null)
			{
				createThreads ();
			}
		}

		return _threads [threadIndex].isBusy ();
	}


	/**
	 * Blocks the calling thread until all pending calls have been processed.
	 */
	public void waitForPendingCalls ()
	{
		Runnable waitCall = new Runnable ()
							{
								public void run ()
								{
									synchronized (this)
									{
										notifyAll ();
									}
								}
							};

		// The caller holds waitCall's monitor while queuing it. The worker therefore cannot notify
		// until the caller is already inside wait.
		if ((_threads.length > 1) || (Thread.currentThread () != _threads [0]))
		synchronized (waitCall)
		{
			makeCall (waitCall);

			try
			{
				waitCall.wait ();
			}
			catch (InterruptedException ex)
			{
			}
		}

		// wait for any calls directed at a specific thread
		for (int i=0;i < _threads.length;i++)
		{
			// make sure we don't block the call thread on itself
			if (Thread.currentThread () != _threads [i])
			{
				synchronized (waitCall)
				{
					makeCall (waitCall, i);

					try
					{
						waitCall.wait ();
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
		}
	}


	/**
	 * This method creates all of the threads.
	 */
	private void createThreads ()
	{
		if (_threads [0] == null)
		{
			for (int i=0;i < _threads.length;i++)
			{
				final int threadIndex = i;

				_threads [i] = new WorkerThread (new Runnable ()
													 {
														 public void run ()
														 {
															 while (true)
															 {
																 Runnable call = null;

																 // A worker checks its own queue before the shared
																 // one, so calls directed at it take priority.
																 synchronized (_sync)
																 {
																	 if (_callsByThread [threadIndex].size () > 0)
																	 {
																		 call = (Runnable) _callsByThread [threadIndex].getFirst ();
																		 _callsByThread [threadIndex].remove (call);
																	 }
																	 else if (_calls.size () > 0)
																	 {
																		 // look in the global list of calls
																		 call = (Runnable) _calls.getFirst ();
																		 _calls.remove (call);
																	 }
																 }

																 if (call != null)
																 {
																	 try
																	 {
																		 try
																		 {
																			 _threads [threadIndex].setBusy (true);
																			 try
																			 {
																				 call.run ();
																			 }
																			 finally
																			 {
																				 _threads [threadIndex].setBusy (false);
																			 }
																		 }
																		 catch (OutOfMemoryError t)
																		 {
                                                                             // notify user of low memory only once
                                                                             try {
                                                                                 if (!_outOfMemory) {
                                                                                    _outOfMemory = true;
                                                                                    LabelResource labels = LabelResourceManager.getLabelResource ("Label");
                                                                                    JOptionPane.showMessageDialog (null, labels.getString ("OutOfMemoryMessage"), labels.getString ("Error"), JOptionPane.ERROR_MESSAGE);
                                                                                 }
                                                                             } catch (Throwable t2) {
                                                                                 _outOfMemory = false;
                                                                             }

                                                                             // The error is rethrown so the outer catch logs it
                                                                             // and the worker keeps looping.
                                                                             throw t;
																		 }
																	 }
																	 catch (Throwable t)
																	 {
																		 System.err.println ("Exception caught on " + _name + " thread:");
																		 t.printStackTrace ();
																	 }
																 }

																 synchronized (_sync)
																 {
																	 // The queues are rechecked under _sync, where
																	 // callers add and notify, so a call queued just
																	 // before this point is not missed.
																	 if (_active && (_calls.size () == 0) && (_callsByThread [threadIndex].size () == 0))
																	 {
																		 try
																		 {
																			 _sync.wait ();
																		 }
																		 catch (InterruptedException ex)
																		 {
																		 }
																	 }
																 }

																 if (!_active)
																 {
																	 break;
																 }
															 }
														 }
													 }, _name + ((_threads.length > 1) ? (" " + (i + 1)) : ""));

				_threads [i].start ();
			}
		}
	}


	/**
	 * Worker thread that keeps track of whether it is currently running a call.
	 */
	class WorkerThread extends Thread
	{
		boolean _busy = false;


		/**
		 * Constructor
		 */
		public WorkerThread (Runnable run, String name)
		{
			super (run, name);
		}


		/**
		 * Returns the busy state of this thread.
		 */
		public boolean isBusy ()
		{
			return _busy;
		}


		/**
		 * Sets the busy state of this thread.
		 */
		private void setBusy (boolean busy)
		{
			_busy = busy;
		}
	}
}
