/*
 * Forwards each ServerConduit call to a wrapped conduit. With the String constructor no conduit is
 * wrapped, so each forwarded call throws NullPointerException, which is caught. The void calls
 * then do nothing and never invoke the caller's listener, while getConduitName and getConduitHost
 * both return the stored name. The class is abstract and is used only through subclasses.
 */
package com.dranotia.clientui;

import core.ListElem;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ServerConduitAdapter implements ServerConduit {
    private static final Log log = LogFactory.getLog(ServerConduitAdapter.class);
    String _conduitName;
    ServerConduit _conduit;

    public ServerConduitAdapter(String conduitName) {
	_conduitName = conduitName;
    }

    public ServerConduitAdapter(ServerConduit conduit) {
	_conduit = conduit;
    }

    /**
     * The catch also swallows a NullPointerException thrown inside the wrapped conduit, not only
     * one caused by a missing conduit; this holds for every forwarding method.
     */
    public void addListener(Vector objNames, DataListener listener) {
	try {
	    _conduit.addListener(objNames, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void addObserver(Vector objNames, String event, EventListener listener, AddObserverListener observerListener) {
	try {
	    _conduit.addObserver(objNames, event, listener, observerListener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void callMethod(String object, String method, ListElem params, MethodListener listener) {
	try {
	    _conduit.callMethod(object, method, params, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }
    
    public void callRule(String rule, ListElem params, RuleListener listener) {
	try {
	    _conduit.callRule(rule, params, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }
    
    /**
     * Falls back to the stored name only when no conduit is wrapped; after the ServerConduit
     * constructor the stored name is null.
     */
    public String getConduitName() {
	try {
	    return _conduit.getConduitName();
	} catch (java.lang.NullPointerException npe) {
	    return _conduitName;
	}
    }

    public String getConduitHost() {
	try {
	    return _conduit.getConduitHost();
	} catch (java.lang.NullPointerException npe) {
	    // No host is stored, so the fallback is the conduit name.
	    return _conduitName;
	}
    }

    public void getData(Vector objNames, DataListener listener) {
	try {
	    _conduit.getData(objNames, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void removeData(Vector objNames, RemoveDataListener listener) {
	try {
	    _conduit.removeData(objNames, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void removeListener(Vector objNames, DataListener listener) {
	try {
	    _conduit.removeListener(objNames, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void removeObserver(Vector objNames, String event, EventListener listener, RemoveObserverListener observerListener) {
	try {
	    _conduit.removeObserver(objNames, event, listener, observerListener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void setData(Hashtable data, SetDataListener listener) {
	try {
	    _conduit.setData(data, listener);
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }

    public void shutDown() {
	try {
	    _conduit.shutDown();
	} catch (java.lang.NullPointerException npe) {
	}

	// do nothing
    }
}
