package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * This class manges arranging and rearranging the session time out and
 * also maintains the expirations listener. When teh session timeout
 * timer fires off it will call the sessionExpired on the session listener.
 *
 */
public final class SessionExpiryHandle {

    /**
     * This keeps instance of the SessionExpiryHandle
     */
    private static final SessionExpiryHandle INSTANCE = new SessionExpiryHandle();

    private SessionExpiryHandle() {
    }

    /**
     * This returns the instance of SessionExpiryHandle class
     * @return the single SessionExpiryHandle instance
     */
    public static SessionExpiryHandle getInstance() {
        return INSTANCE;
    }

    /**
     * This arranges the timer based on the time out specified.
     * If session timeout is already set and this method is called,
     * in that case it will just set the initial delay used at the next restart.
     *
     * @param timeout time in millis
     */
    public void setSessionTimeout(int timeout) {
        if (_timer == null) {
            // One-shot Swing timer that fires on the event thread; it is not started here, so
            // restartSessionTimeoutTimer must be called to begin counting.
            _timer = new Timer( timeout, new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    // Cleared before notifying so that a later setSessionTimeout builds a new
                    // timer.
                    _timer = null;
                    SessionExpirationListener listener = _sessionListener;
                    if (listener != null) {
                        listener.sessionExpired();
                    }
                }
            } );

            _timer.setRepeats(false);
        } else {
            // The new delay applies only from the next restart; a running countdown keeps its old
            // delay.
            _timer.setInitialDelay(timeout);
        }
    }

    /**
     * This restart the timer if there is a timer present already.
     * If no timer is present then this does nothing.
     */
    public void restartSessionTimeoutTimer() {
        if (_timer != null) {
            // Restart drops any pending expiry and counts the full initial delay again.
            _timer.restart();
        }
    }

    /**
     * This sets the session listener to the one passed in param.
     * @param listener the listener to notify when the session expires
     */
    public void addSessionExpirationListener(SessionExpirationListener listener) {
        // Only one listener is held; a new one replaces the old.
        _sessionListener = listener;
    }

    /**
     * This sets the session listener to null.
     */
    public void removeSessionExpirationListener() {
        _sessionListener = null;
    }

    /**
     * Reference to the session expiry listener.
     */
    private SessionExpirationListener _sessionListener;
    /**
     * Reference to the timer.
     */
    private Timer _timer;
}
