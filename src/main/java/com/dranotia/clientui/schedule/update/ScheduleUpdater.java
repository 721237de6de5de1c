package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The oversight object which determines which Updaters to use and calls them
 * 
 */
public class ScheduleUpdater
{
	/** A OutputConduit */
	OutputConduit _conduit;
	/** The application's VisualProxy */
	VisualProxy _proxy;

	/**
	 * Creates this ScheduleUpdater
	 * 
	 * @param conduit
	 *            A OutputConduit
	 * @param proxy
	 *            The application's VisualProxy
	 */
	public ScheduleUpdater(OutputConduit conduit, VisualProxy proxy)
	{
		// Every updater made by this object shares this one wrapped conduit.
		_conduit = new CachedOutputConduitAdapter(conduit);
		_proxy = proxy;
	}

	/**
	 * Checks the schedule to ensure that the given key is still relevant. The
	 * updaters actually do the hard work; this just determines which updater to
	 * use based on the events that are scheduled.
	 * 
	 * @param updateKey
	 *            The key we're checking events against
	 * @throws OutputConduitException
	 */
	public void updateSchedule(String updateKey) throws OutputConduitException
	{
		// The pool is rebuilt on each call so that every updater carries the current key. There is
		// one instance per service name.
		HashMap<String, Updater> updaterPool = new HashMap<String, Updater>(5);
		ElementIterator i = _conduit.callMethod("serviceManager", "ListSchedule").iterator();
		while (i.hasNext())
		{
			Element currentEvent = i.next();
			String currentEventName = currentEvent.getChild("service").stringValue();
			try
			{
				if (!(updaterPool.containsKey(currentEventName)))
				{
					// The class name comes from the service. "Statistics" resolves to
					// com.dranotia.clientui.schedule.update.StatisticsUpdater, which needs a public
					// (VisualProxy, OutputConduit, String) constructor. A failed lookup stores
					// nothing, so it is retried for every later event of that service.
					updaterPool.put(currentEventName, (Updater) Class.forName("com.dranotia.clientui.schedule.update." + currentEventName + "Updater").getConstructor(Class.forName("com.dranotia.clientui.VisualProxy"), Class.forName("com.dranotia.clientui.OutputConduit"), updateKey.getClass()).newInstance(_proxy, _conduit, updateKey));
				}
				updaterPool.get(currentEventName).updateSchedule(currentEvent);
			}
			catch (ClassNotFoundException e)
			{
				// services without an updater are ignored
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				// An OutputConduitException thrown by a constructor, such as the comparator setup,
				// stops the whole pass. Other construction failures are printed and the loop goes
				// on.
				Throwable cause = e.getTargetException();
				if (cause instanceof OutputConduitException)
					throw (OutputConduitException) cause;
				else
					cause.printStackTrace();
			}
		}
	}
}
