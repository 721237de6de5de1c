/*
 * Shows the stored apply-changes policy as an editable combo box in a settings panel. initialize
 * looks up the per-user settings object, subscribes to its ApplyChangesAction value and loads the
 * current value, using Prompt if the read fails. Each value that arrives through event is
 * remembered as the "lastValue" client property and shown in the combo box, while a user selection
 * marks the panel dirty. refresh reverts to lastValue, synchronize writes the selection only when
 * it differs from lastValue, and shutDown drops the subscription.
 */
package com.dranotia.clientui;

import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplyDialogAux extends MVPanel implements EventListener, ActionListener
{
   private static final Log log = LogFactory.getLog(ApplyDialogAux.class);
   String _persistentData;
   MVPComboBox _applyChangesAction;

   public ApplyDialogAux(OutputConduit conduit)
   {
      super(conduit);
      setLayout(new FlowLayout(FlowLayout.LEFT));
      setBackground(Color.white);

      // Items are in the order Prompt, Always, Never, so a selected index equals the ApplyDialog
      // policy constant stored for it.
      _applyChangesAction = new MVPComboBox(new Object[] {_labels.getString("Changes.Prompt"), _labels.getString("Changes.Always"),
          _labels.getString("Changes.Never")});
      _applyChangesAction.addActionListener(this);
      // Stays disabled until the first value is delivered through event, which also enables it.
      _applyChangesAction.setEnabled(false);
      add(new MVPLabel("ApplyChangesAction", _applyChangesAction));
      add(_applyChangesAction);
   }

   /**
    *  PersonalSettings.ApplyChangesAction has changed as a result of the combo box
    *  selection. We need to notify the rest of our object cousins of this change.
    *
    * @param event ActionEvent
    */
   public void actionPerformed(ActionEvent event)
   {
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
   }

   public void event(String objName, String name, Element value)
   {
      final int ivalue = value.intValue();
      // lastValue is recorded at once on the calling thread, before the combo box itself is
      // updated later on the event thread, so refresh and synchronize compare against the latest
      // delivered value.
      _applyChangesAction.putClientProperty("lastValue", new Integer(ivalue));

      // This is just paranoia in case the event is ever delivered to us from any other thread
      SwingUtilities.invokeLater(
         new Runnable()
         {
            public void run()
            {
               // Detaching the listener keeps this programmatic selection from reaching
               // actionPerformed and marking the panel dirty.
               _applyChangesAction.removeActionListener(ApplyDialogAux.this);
               // A stored value outside 0 to 2 is not a valid index for the three items, and
               // JComboBox throws here.
               _applyChangesAction.setSelectedIndex(ivalue);
               _applyChangesAction.addActionListener(ApplyDialogAux.this);
               _applyChangesAction.setEnabled(true);
            }
         });
   }

   public void initialize()
   {
      try
      {
         // If this lookup throws an OutputConduitException, the outer handler swallows it, leaving
         // the combo box disabled and _persistentData unset.
         _persistentData = _conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();
         // The subscription is made before the initial read, so later changes also arrive through
         // event.
         _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", this);

         try
         {
            event(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction",
               _conduit.callMethod(_persistentData, "getData", (new ListElem()).add("MarkVision").add("PersonalSettings.ApplyChangesAction")));
         }
         catch (MethodException e)
         {
            // A failed read falls back to Prompt, which still enables the combo box with index 0
            // selected.
            event(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", new IntegerElem(ApplyDialog.CHANGES_PROMPT));
         }
      }
      catch (OutputConduitException e)
      {
      }
   }

   /**
    *  Restore the state of the applyChangesAction GUI object from the stored client
    *  property. Notify dependent VisualProxies of this state change.
    *
    */
   public void refresh()
   {
      _applyChangesAction.removeActionListener(this);
      Integer lastValue = (Integer) _applyChangesAction.getClientProperty("lastValue");
      // Null means no value has been delivered yet, and the selection is then left as it is.
      if (lastValue != null)
      {
         _applyChangesAction.setSelectedIndex(lastValue.intValue());
      }
      _applyChangesAction.addActionListener(this);
      // Marks the panel clean whether or not a value was restored.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    *  Remove our association with the PersonalSettings.ApplyChangesAction
    *  observable.
    *
    */
   public void shutDown()
   {
      super.shutDown();
      try
      {
         // Any NullPointerException from this call is ignored, so shutdown continues.
         _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", this, new RemoveObserverAdapter());
      }
      catch (NullPointerException e)
      {
      }
   }

   /**
    *  It is necessary to synchronize if the applyChangesAction combo box value has
    *  changed.
    *
    */
   public void synchronize(SynchronizationListener listener)
   {
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

      Integer currentValue = (Integer) _applyChangesAction.getClientProperty("lastValue");
      // For example, lastValue 0 (Prompt) and a selection of 2 (Never) differ, so 2 is written;
      // equal values, or no lastValue yet, write nothing. lastValue itself is not updated here.
      if (currentValue != null && _applyChangesAction.getSelectedIndex() != currentValue.intValue())
      {
         // The monitor is counted for the write before the write is issued, and finalCall follows
         // whether or not a write was made.
         monitor.incrementCalls();
         _conduit.callMethod(_persistentData, "putData",
            (new ListElem()).add("MarkVision").add("PersonalSettings.ApplyChangesAction").add(_applyChangesAction.getSelectedIndex()), monitor);
      }
      monitor.finalCall();
      // The panel is marked clean right after the write is issued, without waiting for its result.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }
}
