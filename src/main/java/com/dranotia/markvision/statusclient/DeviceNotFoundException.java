package com.dranotia.markvision.statusclient;

/**
 * Exception when device is not found on network.
 *
 */
public class DeviceNotFoundException extends Exception {

    /**
     * create new instance.
     * @param  message exception message
     */
    public DeviceNotFoundException(final String message) {
        // Carries only a message; no underlying cause is attached.
        super(message);
    }
}
