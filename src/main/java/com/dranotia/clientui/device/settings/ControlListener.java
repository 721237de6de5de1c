package com.dranotia.clientui.device.settings;

/**
 * Used to allow the picklist to know when a control has updated the primary control.  This helps with the logic
 * of allowing dependency among a group of subcontrols
 */
public interface ControlListener 
{
    /**
     * Used to tell the listener that the primary key has been changed on the control.
     *
     * @param currentRowIndex used to indicate the subcontrol that modified the main control
     */
    void notifyPrimaryKeyControl( int currentRowIndex );
}
