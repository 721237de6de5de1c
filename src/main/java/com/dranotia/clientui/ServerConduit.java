/*
 * Server-side conduit contract that adds observer management, method and rule calls reported
 * through listener objects, naming and shutdown to the DataConduit operations.
 */
package com.dranotia.clientui;

import core.ListElem;

import java.util.Vector;

public interface ServerConduit extends DataConduit {
    public void addObserver(Vector objNames, String event, EventListener listener, AddObserverListener observerListener);

    public void callMethod(String object, String method, ListElem params, MethodListener listener);
    
    public void callRule(String rule, ListElem params, RuleListener listener);

    public String getConduitName();

    public String getConduitHost();

    public void removeObserver(Vector objNames, String event, EventListener listener, RemoveObserverListener observerListener);

    public void shutDown();
}
