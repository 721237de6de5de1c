/*
 * Tells whether synchronizing a given visual proxy failed or succeeded.
 */
package com.dranotia.clientui;

public interface SynchronizationListener {
    public void synchronizationFailed(VisualProxy proxy);

    public void synchronizationSucceeded(VisualProxy proxy);

}
