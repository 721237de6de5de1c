/*
 * Carries the data table of a failed set-data request, which getParams returns unchanged; the
 * second constructor also passes a message to the parent exception.
 */
package com.dranotia.clientui;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetDataException extends OutputConduitException {
    private static final Log log = LogFactory.getLog(SetDataException.class);
    Hashtable _params;

    public SetDataException(Hashtable params) {
	_params = params;
    }

    public SetDataException(Hashtable params, String msg) {
	super(msg);

	_params = params;
    }

    public Hashtable getParams() {
	return _params;
    }
}
