/*
 * Carries the arguments of a failed remove-observer request (object names, event and listener)
 * plus an underlying exception, so the failure callback can see what was being removed. The two
 * constructors differ only in whether a message is passed up to the parent exception.
 */
package com.dranotia.clientui;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveObserverException extends OutputConduitException {
    Vector _objNames;
    String _event;
    EventListener _listener;
    Exception _detail;
    private static final Log log = LogFactory.getLog(RemoveObserverException.class);

    public RemoveObserverException(Vector objNames, String event, EventListener listener, Exception detail) {
	_objNames = objNames;
	_event = event;
	_listener = listener;
	_detail = detail;
    }

    public RemoveObserverException(Vector objNames, String event, EventListener listener, Exception detail, String msg) {
	super(msg);

	_objNames = objNames;
	_event = event;
	_listener = listener;
	_detail = detail;
    }

    public Exception getDetail() {
	return _detail;
    }

    public String getEvent() {
	return _event;
    }

    public EventListener getListener() {
	return _listener;
    }

    public Vector getObjNames() {
	return _objNames;
    }
}
