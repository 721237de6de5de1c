/*
 * Binds the personal ConfirmScheduleDeletion setting to the inherited true/false handling under
 * the user store, with a default of true.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

public class SchedulePageAux extends TrueFalseAux {
    static final boolean DEFAULT_CONFIRM_SCHEDULE_DELETION = true;
    
    public SchedulePageAux(OutputConduit conduit) {
        super(conduit, "user", "ConfirmScheduleDeletion", "PersonalSettings.ConfirmScheduleDeletion", DEFAULT_CONFIRM_SCHEDULE_DELETION);
    }
}
