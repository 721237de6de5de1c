package com.dranotia.clientui.device.settings;

/**
 * Listener notified when composite settings change.
 */
public interface CompositeSettingsListener {
    
    /**
     * Called when the settings have changed.
     */
    void settingsChanged();

}
