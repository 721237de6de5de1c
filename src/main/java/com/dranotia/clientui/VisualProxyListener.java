/*
 * Notified with the source proxy when a visual proxy shuts down.
 */
package com.dranotia.clientui;

public interface VisualProxyListener {
    public void visualProxyShutDown(VisualProxy source);
}
