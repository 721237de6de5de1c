/*
 * Base frame that starts the shared session-expiry timer after login, but only when the server has
 * accounts and the current user's account is password protected. The timeout comes from a server
 * rule in minutes and is turned into milliseconds before this frame registers itself as the expiry
 * listener.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.conduit.ConduitListener;
import com.dranotia.util.AccountHelper;
import com.dranotia.util.SessionExpirationListener;
import com.dranotia.util.SessionExpiryHandle;

import javax.swing.JFrame;

/** Base class for both mvp apps frames */
public abstract class AbstractMvpClientFrame extends JFrame implements ConduitListener,
      SessionExpirationListener
{

   /** Shuts the frame down */
   protected abstract void shutDown();

   public void setupSessionTimeout(OutputConduit ouc)
   {
      // setup sessionExpiration
      if (AccountHelper.getInstance().accountsExist(ouc))
      {
         String accountName = AccountHelper.getInstance().getCurrentUserName(ouc);
         if (AccountHelper.getInstance().isPasswordProtected(ouc, accountName))
         {
            try
            {
               // A RuleException thrown here is swallowed below, so no timer is started.
               int sTimeout = ouc.callRule("getSessionTimeoutInterval").intValue();
               // Zero or negative means no session timeout; for 15 the timer gets 15 * 60000 =
               // 900000 ms.
               if (sTimeout > 0)
               {
                  // timeout values set in minutes, introduce timer in ms
                  sTimeout *= 60 * 1000;
                  SessionExpiryHandle.getInstance().setSessionTimeout(sTimeout);
                  SessionExpiryHandle.getInstance().addSessionExpirationListener(this);
                  // Timeout and listener are set first so that the restarted timer uses them.
                  SessionExpiryHandle.getInstance().restartSessionTimeoutTimer();
               }
            }
            catch(RuleException re)
            {
            }
         }
      }
   }

}
