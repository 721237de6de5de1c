package com.dranotia.clientui;

import core.ListElem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Contains data for a Method Exception. It contains all of the
* data so that additional Observer's can process the Method.
*/
public class MethodException extends OutputConduitException {
	private static final Log log = LogFactory.getLog(MethodException.class);
    /**
     * Object that the Method was called for.
     */
    String _objName;
    /**
     * Applied method.
     */
    String _method;
    /**
     * Parameters given to the method.
     */
    ListElem _params;
    /**
     * Underlying Exception.
     */
    Exception _detail;

    /**
     * Keeps the target object, method, parameters and cause exactly as passed. No message is given
     * to the superclass.
     */
    public MethodException(String objName, String method, 
    ListElem params, Exception detail) {
        super();
        _objName = objName;
        _method = method;
        _params = params;
        _detail = detail;
    }

    /**
     * Same as above, but the message is passed to the superclass.
     */
    public MethodException(String objName, String method, 
    ListElem params, Exception detail, String message) {
        super(message);
        _objName = objName;
        _method = method;
        _params = params;
        _detail = detail;
    }
    /**
     * Returns the Exception that was thrown.
     */
    public Exception getDetail() {
        return _detail;
    }
    /**
     * Returns the method called.
     */
    public String getMethod() {
        return _method;
    }
    /**
     * Returns the name of the object that was to be managed.
     */
    public String getObjName() {
        return _objName;
    }
    /**
     * Returns the parameters that were given to that Method.
     */
    public ListElem getParams() {
        return _params;
    }
   
}
