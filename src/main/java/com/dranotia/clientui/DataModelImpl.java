/*
 * Sends data, observer, method and rule requests either to a named conduit chosen by path prefix
 * or to one default server conduit, and runs posted Runnables on an InternalThread with ten
 * workers. A request covering several paths is split: each path owned by a named conduit goes
 * there alone, and the rest go to the default conduit in one batch. During shutDown, model
 * listeners are told first while workers still run. The workers then drain and stop, the named
 * conduits are shut down, and the default conduit is shut down last.
 */
package com.dranotia.clientui;

import com.dranotia.util.InternalThread;

import core.ListElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataModelImpl extends OutputConduitAdapter implements DataModel
{
    /**
     * Objet gerant les fichiers trace
     */
	private static final Log log = LogFactory.getLog(DataModelImpl.class);
	/**
	 * nombre de threads de travail
	 */
	static final int NUM_THREADS = 10;
	/**
	 * contient les listeners associes
	 */
	Vector _modelListeners;
	/**
	 * contient les conduits associes
	 */
	Hashtable _namedConduits;
	/**
	 * Fallback for any path that no named-conduit key prefixes. It also supplies getConduitName
	 * and getConduitHost.
	 */
	ServerConduit _serverConduit;
	/**
	 * Pool of NUM_THREADS workers behind post and getFreeThread.
	 */
	InternalThread _thread;

	//-----------------------------------------------------------------------------------------
	/**
	* Creates DataModelImpl.
	*/
	public DataModelImpl(ServerConduit sc)
	{
		// An empty table means there are no named conduits, so every request goes to sc.
		this(sc, new Hashtable(1));
	}

	//-----------------------------------------------------------------------------------------
	/**
	* Creates DataModelImpl.
	*/
	public DataModelImpl(ServerConduit sc, Hashtable namedConduits)
	{
		super(null);
		_modelListeners = new Vector(3, 3);
		_thread = new InternalThread("DataModel", NUM_THREADS);
		_serverConduit = sc;
		_namedConduits = namedConduits;
	}

	//-----------------------------------------------------------------------------------------
	public void addListener(DataModelListener toAdd)
	{
		_modelListeners.addElement(toAdd);
	}

    //---------------------------------------------------------------------------------------------------------
	public void addListener(Vector paths, DataListener listener)
	{
		// Working on a clone keeps the caller's Vector unchanged while routed paths are removed.
		// With named key "a", [a.x, b.y, c.z] sends [a.x] to conduit a and [b.y, c.z] to the
		// default conduit in one call. An empty list makes no call.
		Vector serv = (Vector)paths.clone();
		Enumeration e = paths.elements();

		while(e.hasMoreElements())
		{
			String path = (String)e.nextElement();
			ServerConduit sc = getConduit(path);
			if(sc != _serverConduit)
			{
				Vector v = new Vector(1, 1);
				v.addElement(path);
				sc.addListener(v, listener);
				serv.removeElement(path);
			}
		}
		if(serv.size() > 0)
		{
			_serverConduit.addListener(serv, listener);
		}
	}

    //---------------------------------------------------------------------------------------------------------
	public void addObserver(Vector paths, String path, EventListener listener, AddObserverListener add)
	{
		// Routed by the first path only; Vector.firstElement throws NoSuchElementException on an
		// empty Vector.
		getConduit((String)paths.firstElement()).addObserver(paths, path, listener, add);
	}

    //---------------------------------------------------------------------------------------------------------
	public void callMethod(String obj, String selector, ListElem args, MethodListener listener)
	{
		// The object id itself is matched against the named-conduit prefixes.
		getConduit(obj).callMethod(obj, selector, args, listener);
	}

    //---------------------------------------------------------------------------------------------------------
	public void callRule(String rule, ListElem args, RuleListener listener)
	{
		// The rule name is matched as a path prefix in the same way.
		getConduit(rule).callRule(rule, args, listener);
	}

    //---------------------------------------------------------------------------------------------------------
	public String getConduitName()
	{
		return _serverConduit.getConduitName();
	}

    //---------------------------------------------------------------------------------------------------------
	public String getConduitHost()
	{
		return _serverConduit.getConduitHost();
	}

    //---------------------------------------------------------------------------------------------------------
	public void getData(Vector paths, DataListener listener)
	{
		// Uses the same split as addListener: routed paths go one at a time, and the remainder
		// goes to the default conduit as one batch.
		Vector serv = (Vector)paths.clone();
		Enumeration e = paths.elements();

		while(e.hasMoreElements())
		{
			String path = (String)e.nextElement();
			ServerConduit sc = getConduit(path);
			if(sc != _serverConduit)
			{
				Vector v = new Vector(1, 1);
				v.addElement(path);
				sc.getData(v, listener);
				serv.removeElement(path);
			}
		}
		if(serv.size() > 0)
		{
			_serverConduit.getData(serv, listener);
		}
	}

    //---------------------------------------------------------------------------------------------------------
	public void post(Runnable doit)
	{
		_thread.makeCall(doit);
	}

    //---------------------------------------------------------------------------------------------------------
	public void post(int id, Runnable call)
	{
		// The id is handed to InternalThread.makeCall; getFreeThread returns ids in
		// 0..NUM_THREADS-1.
		_thread.makeCall(call, id);
	}

    //---------------------------------------------------------------------------------------------------------
	public void post(int id, Runnable call, boolean wait)
	{
		_thread.makeCall(call, id, wait);
	}

    //---------------------------------------------------------------------------------------------------------
	public int getFreeThread()
	{
		// Returns the lowest worker index that is not reported busy.
		for (int i = 0; i < NUM_THREADS; i++)
		{
		    if (_thread.isBusy(i) == false)
		        return i;
		}
		// When all workers are busy, a new Random seeded with the current time picks an index from
		// 0 to 9.
		return new Random(System.currentTimeMillis()).nextInt(NUM_THREADS);                 // no free thread, so pick one at random
	}

    //---------------------------------------------------------------------------------------------------------
	public void removeData(Vector paths, RemoveDataListener listener)
	{
		// Uses the same routing split as addListener.
		Vector serv = (Vector)paths.clone();
		Enumeration e = paths.elements();

		while(e.hasMoreElements())
		{
			String path = (String)e.nextElement();
			ServerConduit sc = getConduit(path);
			if(sc != _serverConduit)
			{
				Vector v = new Vector(1, 1);
				v.addElement(path);
				sc.removeData(v, listener);
				serv.removeElement(path);
			}
		}
		if(serv.size() > 0)
		{
			_serverConduit.removeData(serv, listener);
		}
	}

    //---------------------------------------------------------------------------------------------------------
	public void removeListener(DataModelListener toRemove)
	{
		_modelListeners.removeElement(toRemove);
	}

    //---------------------------------------------------------------------------------------------------------
	public void removeListener(Vector paths, DataListener listener)
	{
		// Uses the same routing split as addListener, so each path goes back to the conduit it was
		// added on.
		Vector serv = (Vector)paths.clone();
		Enumeration e = paths.elements();

		while(e.hasMoreElements())
		{
			String path = (String)e.nextElement();
			ServerConduit sc = getConduit(path);
			if(sc != _serverConduit)
			{
				Vector v = new Vector(1, 1);
				v.addElement(path);
				sc.removeListener(v, listener);
				serv.removeElement(path);
			}
		}
		if(serv.size() > 0)
		{
			_serverConduit.removeListener(serv, listener);
		}
	}

    //---------------------------------------------------------------------------------------------------------
	public void removeObserver(Vector paths, String path, EventListener listener, RemoveObserverListener remove)
	{
		getConduit((String)paths.firstElement()).removeObserver(paths, path, listener, remove);
	}

    //---------------------------------------------------------------------------------------------------------
	public void setData(Hashtable paths, SetDataListener listener)
	{
		// Keys are paths. Each routed path is sent with its own value in a one-entry Hashtable and
		// removed from the clone, and the remaining entries go to the default conduit together.
		Hashtable serv = (Hashtable)paths.clone();
		Enumeration e = paths.keys();

		while(e.hasMoreElements())
		{
			String path = (String)e.nextElement();
			ServerConduit sc = getConduit(path);
			if(sc != _serverConduit)
			{
				Hashtable v = new Hashtable(1);
				v.put(path, paths.get(path));
				sc.setData(v, listener);
				serv.remove(path);
			}
		}
		if(serv.size() > 0)
		{
			_serverConduit.setData(serv, listener);
		}
	}

	//-----------------------------------------------------------------------------------------
	public void shutDown()
	{
		// giving the listeners a chance to shutdown while the call threads
		// are still active.
		Enumeration e = _modelListeners.elements();
		while (e.hasMoreElements())
        {
            ((DataModelListener)e.nextElement()).modelShutDown(this);
        }

		// Pending calls finish before the workers stop and before any conduit they may use is shut
		// down.
		_thread.waitForPendingCalls();
		_thread.shutDown();

        // Named conduits are shut down before the default one.
        e = _namedConduits.elements();
        while(e.hasMoreElements())
        {
            ((ServerConduit)e.nextElement()).shutDown();
        }
		_serverConduit.shutDown();
	}

    //-----------------------------------------------------------------------------------------
    private ServerConduit getConduit(String path)
    {
        // The first key that prefixes path wins. Hashtable key order is unspecified, so with
        // overlapping keys such as "host" and "host2" either conduit may be chosen. Falls back to
        // _serverConduit when no key matches.
        Enumeration e = _namedConduits.keys();
        while(e.hasMoreElements())
        {
            String key = (String)e.nextElement();

            if(path.startsWith(key) == true)
            {
                return (ServerConduit)_namedConduits.get(key);
            }
		}
        return _serverConduit;
    }
}
