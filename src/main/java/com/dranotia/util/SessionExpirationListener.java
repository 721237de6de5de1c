package com.dranotia.util;

/**
 * This listens the event if the session expires.
 *
 */
public interface SessionExpirationListener {
    /**
     * This method is invoked when the session expires.
     */
    public void sessionExpired();
}
