/*
 * Steps through creating or editing a user account, on top of AbstractPane configured for the
 * "account" type. panelSelection reads the step chosen in the sequence pane and shows the matching
 * card. Before showing the privilege or device access step, it puts the chosen group into the
 * shared map and hands that map to the panel. shutDown unregisters this pane from the three panels
 * before shutting them and its parent down.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;

import java.util.Map;

/**
 * Shows the panels for creating or editing a user account.
 */
public class AccountsPane extends AbstractPane {
    /**
     * Number of times the privilege step has been shown; PreviousGroup is set only once this is
     * above zero.
     */
    private int _groupVisited;
    /**
     * Group used the last time the privilege step was shown.
     */
    private String _previousGroup;

    /**
     * Constructor for creating an account
     * 
     * @param conduit
     */
    public AccountsPane(OutputConduit conduit) {
        // A null map selects creation.
        this(conduit, null);
    }

    /**
     * Constructor for editing an account
     * 
     * @param conduit
     * @param hashMap
     */
    public AccountsPane(OutputConduit conduit, Map hashMap) {
        super(conduit, hashMap, "account", "CreatingAUserAccount", "EditingAUserAccount");
    }

    /**
     * Shows the selected panel and fires the Next button event and the basic information state.
     */
    public void setButtonIndex(int index) {
        // The card is shown first, then "Next" is marked incomplete and the name panel's
        // completion state is fired as the event code.
        panelSelection();
        eventOccurred(this, new String("Next"), MVEventListener.EVENT_INCOMPLETE);
        eventOccurred(this, new String(""), ((NamePanel) _nameProxy).getBasicInformationPanelComplete());
    }

    /**
     * Unregister for events here from the panels.
     *
     */
    public void shutDown() {
        _sequencePane.removeSequencePaneListener(this);
        _nameProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
        _nameProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        _privilegeProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
        _privilegeProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        _deviceAccessProxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
        _deviceAccessProxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);

        // This loop includes LAST_MESSAGE itself.
        for(int i = MVEventListener.FIRST_MESSAGE;i <= MVEventListener.LAST_MESSAGE;i++) {
            _nameProxy.unregisterForEvent(i, this);
            _privilegeProxy.unregisterForEvent(i, this);
            _deviceAccessProxy.unregisterForEvent(i, this);
        }

        ((NamePanel) _nameProxy).shutDown();
        ((PrivilegePanel) _privilegeProxy).shutDown();
        ((DeviceAccessPanel) _deviceAccessProxy).shutDown();

        super.shutDown();
    }

    /**
     * Uses the selected index to update the hash with the group and show the matching panel
     */
    void panelSelection() {
        String groupAssociation = "";

        // An index other than 0, 1 or 2 shows no card.
        switch(_sequencePane.getSelectedIndex()) {
            case 0 :
                _cardPane.show(_visualPanel, "0");

                break;

            case 1 :
                // The group picked on the name panel wins; otherwise the association stored for
                // the account is used, and if both are null the earlier "group" entry stays in the
                // map.
                groupAssociation = ((NamePanel) _nameProxy).getSelectedGroup();

                if(groupAssociation != null) {
                    _hash.put("group", groupAssociation);
                } else {
                    groupAssociation = (String) _accountsOrGroupsHash.get("groupAssociation");
                    if (groupAssociation != null) {
                        _hash.put("group", groupAssociation);
                    }
                }

                // Example: a first visit with G1 adds no PreviousGroup and records G1; a later
                // visit after choosing G2 puts PreviousGroup G1 beside group G2. The entry is
                // never removed.
                if((_groupVisited != 0) && (_previousGroup != null)) {
                    _hash.put("PreviousGroup", _previousGroup);
                }

                ((PrivilegePanel) _privilegeProxy).refresh(_hash);
                _cardPane.show(_visualPanel, "1");

                // Read back from the map, so it is the group the privilege panel was just
                // refreshed with.
                _previousGroup = (String) _hash.get("group");
                _groupVisited++;

                break;

            case 2 :
                // The same group choice as step 1, but PreviousGroup is neither set nor recorded
                // here.
                groupAssociation = ((NamePanel) _nameProxy).getSelectedGroup();
                
                if(groupAssociation != null) {
                    _hash.put("group", groupAssociation);
                } else {
                    groupAssociation = (String) _accountsOrGroupsHash.get("groupAssociation");
                    if (groupAssociation != null) {
                        _hash.put("group", groupAssociation);
                    }
                }

                ((DeviceAccessPanel) _deviceAccessProxy).refresh(_hash);
                _cardPane.show(_visualPanel, "2");

                break;
        }
    }
}
