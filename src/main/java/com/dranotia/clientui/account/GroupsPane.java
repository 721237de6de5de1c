/*
 * Group version of AbstractPane, built with the "group" kind and its create and edit title keys.
 * setButtonIndex shows the card for the sequence pane's selected index, then reports Next as
 * complete and re-reports the name panel's state. shutDown detaches from the sequence pane and
 * from all three proxies before shutting each one down.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;

import java.util.Map;

public class GroupsPane extends AbstractPane
{
    public GroupsPane(OutputConduit conduit)
    {
        this(conduit, null);
    }

    public GroupsPane(OutputConduit conduit, Map baseSelection)
    {
        super(conduit, baseSelection, "group", "CreatingAUserGroup", "EditingAUserGroup");
    }

    public void setButtonIndex(int newIndex)
    {
        panelSelection();
        eventOccurred(this, new String("Next"), MVEventListener.EVENT_COMPLETE);
        // The event type passed here is the name panel's own completion value, so Finish follows
        // that panel's state.
        eventOccurred(this, new String(), ((NamePanel)_nameProxy).getBasicInformationPanelComplete());
    }

    public void shutDown()
    {
        _sequencePane.removeSequencePaneListener(this);

        _nameProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
        _nameProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        _privilegeProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
        _privilegeProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        _deviceAccessProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
        _deviceAccessProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);

        // Beyond complete and incomplete, every message ID from FIRST_MESSAGE to LAST_MESSAGE is
        // also unregistered on all three proxies.
        for(int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
        {
            _nameProxy.unregisterForEvent(i, this);
            _privilegeProxy.unregisterForEvent(i, this);
            _deviceAccessProxy.unregisterForEvent(i, this);
        }

        ((NamePanel)_nameProxy).shutDown();
        ((PrivilegePanel)_privilegeProxy).shutDown();
        ((DeviceAccessPanel)_deviceAccessProxy).shutDown();

    }

    void panelSelection()
    {
        // Card names are the decimal index of the sequence step, for example "2" for the third
        // step.
        _cardPane.show(_visualPanel, Integer.toString(_sequencePane.getSelectedIndex()));
    }

} // end GroupsPane
