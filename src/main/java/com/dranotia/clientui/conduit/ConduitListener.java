/*
 * Callback notified with the conduit that has disconnected.
 */
package com.dranotia.clientui.conduit;

public interface ConduitListener
{
    public void conduitDisconnected(Conduit conduit);
}
