/*
 * Event queue that treats user input as session activity, restarting the shared session-expiry
 * timer after key press or release, mouse press, release, move or drag, and input-method text or
 * caret events.
 */
package com.dranotia.markvision;

import com.dranotia.util.SessionExpiryHandle;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class ActivityEventQueue extends EventQueue
{

   @Override
   protected void
   dispatchEvent(AWTEvent event)
   {
      // The event is dispatched first, so the timer restarts after its handlers have run.
      super.dispatchEvent(event);

      switch (event.getID())
      {
         // Key events
         case KeyEvent.KEY_PRESSED:
         case KeyEvent.KEY_RELEASED:
         // Mouse events
         case MouseEvent.MOUSE_PRESSED:
         case MouseEvent.MOUSE_RELEASED:
         case MouseEvent.MOUSE_MOVED:
         case MouseEvent.MOUSE_DRAGGED:
         // Input method events
         case InputMethodEvent.INPUT_METHOD_TEXT_CHANGED:
         case InputMethodEvent.CARET_POSITION_CHANGED:
            SessionExpiryHandle.getInstance().restartSessionTimeoutTimer();
            break;
         // Other events, such as mouse clicks, wheel or focus events, do not count as activity.
         default:
            break;
      }
   }

}
