package com.dranotia.clientui;

import java.util.Vector;

/**
 * This is the interface that an object that manages a Desktop model must
 * implement.
 */

public interface Model {
    /**
     *	Add a listener to the model.
     */
    void addListener(ModelListener listener);
    /**
     *	Get the output conduit that is currently being used.
     */
    OutputConduit getOutputConduit();
    /**
     *	Remove the listener from the model.
     */
    void removeListener(ModelListener listener);
    /**
     * Requests a visual proxy by name. The second form also passes params, whose type the
     * interface leaves open.
     */
    VisualProxy requestVisualProxy(String visualProxyName);
    VisualProxy requestVisualProxy(String visualProxyName, Object params);
    /**
     *	Set the OutputConduit that the VisualProxies are to use.
     */
    void setOutputConduit(OutputConduit conduit);
    /**
     *	This should cause all listeners to receive the modelShutDown notification.
     */
    void shutDown();

    /**
     * This should cause the GUI being re-aligned with the data model.
     */
    void synchronize(SynchronizationListener listener);
    
    /**
     * This should cause the outworn members of the <code>Vector</code>
     * being re-aligned with the data model.
     */
    void synchronize(Vector outworn, SynchronizationListener listener);
}
