package com.dranotia.clientui.account;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

/**
 * User setting for confirming account and group deletion.
 */
public class AccountsGroupsPanelAux extends TrueFalseAux {
    
    public static final boolean DEFAULT_CONFIRM_ACCOUNTSGROUPS_DELETION = true;

    /**
     * Constructor
     *
     * @param conduit The OutputConduitProxy for this Utility
     */
    public AccountsGroupsPanelAux(OutputConduit conduit) {
        // Defaults to true, so deletions are confirmed unless the user setting turns it off.
        super(conduit, "user", "ConfirmAccountGroupDeletion", "PersonalSettings.ConfirmAccountGroupDeletion", DEFAULT_CONFIRM_ACCOUNTSGROUPS_DELETION);
    }

}
