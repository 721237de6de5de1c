/*
 * Binds arrow keys on each radio button added to the group so focus moves to the next or previous
 * button that is focusable, visible and enabled, wrapping past either end. Each add updates three
 * sets of bindings: the previous button's forward keys, both directions on the new button, and the
 * first button's backward keys. Every action records a button index at the time of the add, so
 * buttons are assumed to stay in insertion order. Each added button must be a JRadioButton for the
 * casts to succeed.
 */
package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * A group of radio buttons.
 *
 * This class works just like the JDK class but supports additional
 * navigation behavior (wraparound and direction).
 */
public class MVPRadioButtonGroup extends ButtonGroup {

   /**
    * The same string serves as the input map value and the action map key, which ties each key
    * stroke to its action.
    */
   private static final String REQUEST_FOCUS_FORWARD_KEY =
      "requestFocusForwardKey";

   private static final String REQUEST_FOCUS_BACKWARD_KEY =
      "requestFocusBackwardKey";

   /**
    * Add a button for the group.
    * 
    * @param abstractButton button to add
    */
   public void add(AbstractButton abstractButton) {

      super.add(abstractButton);

      // This count includes the button just added, so that button sits at size - 1 and the one
      // before it at size - 2.
      final int size = buttons.size();

      // return if only one button in group
      if (size == 1) {

         return;
      }

      final JRadioButton firstButton = (JRadioButton) buttons.get(0);

      final JRadioButton addedButton = (JRadioButton) abstractButton;

      final JRadioButton previousButton =
         (JRadioButton) buttons.get(size - 2);

      // set keys for previous button

      previousButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
         REQUEST_FOCUS_FORWARD_KEY);

      previousButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
         REQUEST_FOCUS_FORWARD_KEY);

      previousButton.getActionMap().put(
         REQUEST_FOCUS_FORWARD_KEY,
         new AbstractAction(REQUEST_FOCUS_FORWARD_KEY) {

            public void actionPerformed(ActionEvent event) {

               // The search starts just after the previous button, which is the newly added one.
               // For example, with three buttons, index 1 tries index 2 first.
               requestFocusForward(size - 2);
            }
         });

      // set keys for added button

      addedButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
         REQUEST_FOCUS_BACKWARD_KEY);

      addedButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
         REQUEST_FOCUS_BACKWARD_KEY);

      addedButton.getActionMap().put(
         REQUEST_FOCUS_BACKWARD_KEY,
         new AbstractAction(REQUEST_FOCUS_BACKWARD_KEY) {

            public void actionPerformed(ActionEvent event) {

               requestFocusBackward(size - 1);
            }
         });

      addedButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
         REQUEST_FOCUS_FORWARD_KEY);

      addedButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
         REQUEST_FOCUS_FORWARD_KEY);

      addedButton.getActionMap().put(
         REQUEST_FOCUS_FORWARD_KEY,
         new AbstractAction(REQUEST_FOCUS_FORWARD_KEY) {

            public void actionPerformed(ActionEvent event) {

               // The last button's forward search runs past the end and wraps to index 0. A later
               // add rebinds this button's forward keys with its own index, which is the same
               // value.
               requestFocusForward(size - 1);
            }
         });

      // set keys for first button

      firstButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
         REQUEST_FOCUS_BACKWARD_KEY);

      firstButton.getInputMap().put(
         KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
         REQUEST_FOCUS_BACKWARD_KEY);

      firstButton.getActionMap().put(
         REQUEST_FOCUS_BACKWARD_KEY,
         new AbstractAction(REQUEST_FOCUS_BACKWARD_KEY) {

            public void actionPerformed(ActionEvent event) {

               // Starting at 0, the backward search wraps to the current last button. Every add
               // replaces this action with an equivalent one.
               requestFocusBackward(0);
            }
         });
   }

   /**
    * With three buttons and index 2, next goes from 3 to 0, then tries 1. When it reaches 2 it
    * stops, so the starting button is never refocused.
    */
   private void requestFocusForward(int index) {

      int next = index + 1;

      while (true) {

         if (next > (buttons.size() - 1)) {

            next = 0;
         }

         // went all the way around without finding a focusable button
         if (next == index) {

            return;
         }

         JRadioButton button = (JRadioButton) buttons.get(next++);

         if (button.isFocusable()
            && button.isVisible()
            && button.isEnabled()) {

            button.requestFocus();

            return;
         }
      }
   }

   void requestFocusBackward(int index) {

      int previous = index - 1;

      while (true) {

         // With three buttons and index 0, previous goes from -1 to 2, then tries 1. When it
         // reaches 0 it returns.
         if (previous < 0) {

            previous = buttons.size() - 1;
         }

         // went all the way around without finding a focusable button
         if (previous == index) {

            return;
         }

         JRadioButton button = (JRadioButton) buttons.get(previous--);

         if (button.isFocusable()
            && button.isVisible()
            && button.isEnabled()) {

            button.requestFocus();

            return;
         }
      }
   }
}
