/*
 * Binds the global PersonalSettings.ConfirmRemoveProfiles true/false setting, defaulting to true,
 * through the TrueFalseAux base class.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

public class DiscoveryProfilesPanelAux extends TrueFalseAux
{

    static final boolean DEFAULT_CONFIRM_REMOVE_PROFILES = true;

   public DiscoveryProfilesPanelAux( OutputConduit conduit )
   {
      super( conduit, "global", "ConfirmRemoveProfiles", "PersonalSettings.ConfirmRemoveProfiles",  DEFAULT_CONFIRM_REMOVE_PROFILES );

   }
}
