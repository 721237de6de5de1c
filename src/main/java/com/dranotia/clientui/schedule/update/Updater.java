package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

/**
 * An object which listens for schedule events. Each updater may update only the
 * schedule events it is designed for. Updaters must have a constructor taking
 * (in order) a VisualProxy, OutputConduit, updateKey and implement the
 * updateSchedule method.
 * 
 */
abstract class Updater
{
	/** The VisualProxy used to display messages to the user */
	VisualProxy _proxy;
	/** A OutputConduit */
	OutputConduit _conduit;
	/** What event name this updater should listen for */
	String _updateKey;

	/**
	 * Creates this Updater
	 * 
	 * @param proxy
	 *            The VisualProxy used to display messages to the user
	 * @param conduit
	 *            A OutputConduit
	 * @param updateKey
	 *            What event name this updater should listen for
	 */
	protected Updater(VisualProxy proxy, OutputConduit conduit, String updateKey)
	{
		// Subclasses must keep a public constructor taking exactly (VisualProxy, OutputConduit,
		// String). ScheduleUpdater finds it by reflection and silently skips the service when the
		// class is missing.
		_proxy = proxy;
		_conduit = conduit;
		_updateKey = updateKey;
	}

	/**
	 * Checks an Element representing a ScheduleService request and updates it
	 * accordingly
	 * 
	 * @param serviceRequest
	 *            The request to check
	 */
	protected abstract void updateSchedule(Element serviceRequest) throws OutputConduitException;

	/**
	 * Removes a service request from the schedule because it is no longer
	 * valid, with messages to the user
	 * 
	 * @param serviceRequest
	 *            The request to remove
	 */
	protected void removeEvent(Element serviceRequest)
	{
		LabelResource labels = LabelResourceManager.getLabelResource("Label");
		ConfigResource config = ConfigResourceManager.getConfigResource("Core");
		String eventName = serviceRequest.getChild("service").stringValue();
		String formattedEventName = eventName;
		// When EnhancedServices.<service> is "true" (any case), the first parameter is appended
		// before the label lookup. For example, "Statistics" with first parameter "Daily" looks up
		// "StatisticsDaily". A missing setting compares false.
		if ("true".equalsIgnoreCase(config.getValue("EnhancedServices." + eventName))) formattedEventName += serviceRequest.getChild("parameters").getChild(0).stringValue();
		formattedEventName = labels.getString(formattedEventName);
		try
		{

			// The start and finish messages bracket the call. On a MethodException the error
			// message replaces the finish message and the event stays scheduled, while other
			// exceptions propagate.
			_proxy.eventOccurred(this, labels.getString("RemovingScheduledEvent") + ": " + formattedEventName, MVEventListener.EVENT_STATUSMESSAGE);
			// The event is identified only by its service name and scheduleId.
			_conduit.callMethod("serviceManager", "UnscheduleService", new ListElem().add(serviceRequest.getChild("service")).add(serviceRequest.getChild("scheduleId")));
			_proxy.eventOccurred(this, labels.getString("FinishedRemovingScheduledEvent") + ": " + formattedEventName, MVEventListener.EVENT_STATUSMESSAGE);
		}
		catch (MethodException e)
		{
			_proxy.eventOccurred(this, labels.getString("ErrorRemovingScheduledEvent") + ": " + formattedEventName, MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/**
	 * Notifies the user that a change to the schedule has been made, with
	 * messages to the user
	 * 
	 * @param serviceRequest
	 *            The new request
	 */
	protected void rescheduleEvent(Element serviceRequest)
	{
		LabelResource labels = LabelResourceManager.getLabelResource("Label");
		ConfigResource config = ConfigResourceManager.getConfigResource("Core");
		String eventName = serviceRequest.getChild("service").stringValue();
		String formattedEventName = eventName;
		// Label lookup works the same way as in removeEvent.
		if ("true".equalsIgnoreCase(config.getValue("EnhancedServices." + eventName))) formattedEventName += serviceRequest.getChild("parameters").getChild(0).stringValue();
		formattedEventName = labels.getString(formattedEventName);
		try
		{

			_proxy.eventOccurred(this, labels.getString("ApplyingScheduleChanges") + formattedEventName, MVEventListener.EVENT_STATUSMESSAGE);
			// The parameters are sent as they stand, so callers must edit serviceRequest in place
			// before calling this.
			_conduit.callMethod("serviceManager", "RescheduleService", new ListElem().add(serviceRequest.getChild("service")).add(serviceRequest.getChild("scheduleId")).add(serviceRequest.getChild("schedule")).add(serviceRequest.getChild("parameters")));
			_proxy.eventOccurred(this, labels.getString("FinishedApplyingScheduleChanges") + formattedEventName, MVEventListener.EVENT_STATUSMESSAGE);
		}
		catch (MethodException e)
		{
			_proxy.eventOccurred(this, labels.getString("ErrorApplyingScheduleChanges") + formattedEventName, MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

}
