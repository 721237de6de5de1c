/*
 * A wizard panel that hosts the generic file download page with a light-blue bar color. It
 * subscribes to the wizard's message, clean and complete events, then discards all of them.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.OutputConduit;

import java.awt.Color;
import java.util.Collections;

public class GenericFileDownload extends MVPanel
{
   /**
    * Instance initializers run after super(conduit), and the static color is set at class
    * initialization, so both are ready here even though the color is declared below.
    */
   private MVWizard _wizard = new MVWizard(this, _conduit, _conduit.requestVisualProxy("clientui.device.download.GenericFileDownloadPage"), Collections.singletonMap("color", WIZARD_BAR_COLOR));

   private static final Color WIZARD_BAR_COLOR = new Color(148, 186, 222);

   public GenericFileDownload(OutputConduit conduit)
   {
      super(conduit);

      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
      {
         _wizard.registerForEvent(i, this);
      }

      _wizard.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
      // DIRTY is the one event dropped from this panel's subscriptions.
      _wizard.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);

      _wizard.show();
   }

   public boolean eventOccurred(Object source, Object event, int commandId)
   {
      return true;                                                 // Blackhole everything from the wizard
   }

   public String getTitle()
   {
      return _labels.getString("GenericFileDownload");
   }
}
