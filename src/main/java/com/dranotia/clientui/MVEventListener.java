package com.dranotia.clientui;

/**
 * This interface is an implemented by any class that wants to be notified when
 * certain events in the client UI occur.
 **/
public interface MVEventListener{
	    
		/**
		 * These values index MVEventHandler's handler array, so they must stay contiguous from 0.
		 */
		public static final int EVENT_SELECTION = 0;
		public static final int EVENT_OPEN = 1;
		public static final int EVENT_DIRTY = 2;
		public static final int EVENT_CLEAN = 3;
		public static final int EVENT_SEVEREMESSAGE = 4;
		public static final int EVENT_ERRORMESSAGE = 5;
		public static final int EVENT_WARNINGMESSAGE = 6;
		public static final int EVENT_STATUSMESSAGE = 7;
		public static final int EVENT_DETAILMESSAGE = 8;
		public static final int EVENT_INCOMPLETE = 9;//dialog specific
		public static final int EVENT_COMPLETE = 10;//dialog specific
		public static final int EVENT_BUSY = 11;//dialog specific
		public static final int EVENT_NOTBUSY = 12;//dialog specific
		public static final int EVENT_CUSTOM = 13;//dialog specific
		public static final int EVENT_REFRESH_RESOURCES = 14;
	    /**
	     * Message events are the range 4 to 8 inclusive.
	     */
	    public static final int FIRST_MESSAGE = EVENT_SEVEREMESSAGE;
	    public static final int LAST_MESSAGE = EVENT_DETAILMESSAGE;
	    /**
	     * This is 15 with the current list. A new last event must be reflected here.
	     */
	    public static final int NUMBER_EVENTS = EVENT_REFRESH_RESOURCES + 1;

	  
	    /**
		 * Notify the listeners that an event has occurred.
		 *
		 * @param eventSource the source of the event
		 * @param eventObject an Object which identifies the event occurring
		 * @param eventNumber the number of the event that occurred
		 **/
		public boolean eventOccurred(Object eventSource, Object eventObject,
			int eventNumber);

}
