package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

/**
 * Aux class for managing the user preference to accept applying policies via a confirmation dialog.
 */
public class ApplyPoliciesAux extends TrueFalseAux
{
   /** Constant default confirm apply policies flag which is true. */ static final boolean DEFAULT_CONFIRM_APPLY_POLICIES =
      true;

   /**
    * Constructor.
    *
    * @param outputConduit the output conduit
    */
   public ApplyPoliciesAux(OutputConduit outputConduit)
   {
      // Backed by the ConfirmApplyPolicies preference, which defaults to true, so confirmation is
      // asked for until the user turns it off.
      super(outputConduit, "user", "ConfirmApplyPolicies", "PersonalSettings.ConfirmApplyPolicies", DEFAULT_CONFIRM_APPLY_POLICIES);
   }
}
