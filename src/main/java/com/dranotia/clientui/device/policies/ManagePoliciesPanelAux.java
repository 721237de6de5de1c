/*
 * Supplies a true/false setting stored under "user" as "ConfirmRemovePolicies", which defaults to
 * true.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

public class ManagePoliciesPanelAux extends TrueFalseAux
{
    static final boolean DEFAULT_CONFIRM_REMOVE_POLICIES = true;
    
    public ManagePoliciesPanelAux(OutputConduit output)
    {
        super(output, "user",
                      "ConfirmRemovePolicies" , 
                      "PersonalSettings.ConfirmRemovePolicies",
                      DEFAULT_CONFIRM_REMOVE_POLICIES);
    }
}
