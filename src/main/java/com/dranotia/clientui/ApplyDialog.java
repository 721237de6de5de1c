/*
 * Decides whether pending changes on a VisualProxy are applied, using the user's stored apply
 * policy. The constructor blocks on _sync while an asynchronous chain runs: the GetPersistentData
 * rule yields the settings object name, ruleSucceeded then asks that object for
 * PersonalSettings.ApplyChangesAction, and whichever callback ends the chain sets _applyPolicy and
 * wakes the constructor. A Prompt policy builds and shows a modal Yes/No dialog with policy radio
 * buttons. Always goes straight to onYes, which synchronizes the proxy, and any other value goes
 * to onNo, which marks the proxy clean. When the shown dialog is disposed, the selected radio
 * button is written back as the new policy.
 */
package com.dranotia.clientui;

import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This dialog is used to get the apply policy of the client UI. It also serves
 *  the purpose of applying changes.
 *
 */
public class ApplyDialog extends MVPDialog implements MethodListener, RuleListener
{
   private static final Log log = LogFactory.getLog(ApplyDialog.class);
   /**
    * The numeric values are the stored policy codes and match the item order of the combo box in
    * ApplyDialogAux, with Prompt, Always and Never at indices 0, 1 and 2.
    */
   static final int CHANGES_PROMPT = 0;
   static final int CHANGES_ALWAYS = 1;
   static final int CHANGES_NEVER = 2;
   static final int DEFAULT_CHANGES_PROMPT = CHANGES_PROMPT;
   /**
    * Name of the per-user settings object returned by the GetPersistentData rule; it is the target
    * of the getData and putData calls.
    */
   String _persistentData;

   OutputConduit _conduit;
   VisualProxy _proxy;
   MVPRadioButton _promptApply;
   MVPRadioButton _alwaysApply;
   MVPRadioButton _neverApply;
   /**
    * Set by a rule or method callback before the constructor is released; its initial 0 equals
    * CHANGES_PROMPT, which is what the switch sees if the wait ends before any callback sets it.
    */
   int _applyPolicy;
   /**
    * Set by onYes as soon as synchronization is requested, so it is true even when that
    * synchronization later fails.
    */
   public boolean _yesPressed = false;
   /**
    * Lock and wait/notify monitor that hands the fetched policy from the conduit callbacks to the
    * waiting constructor.
    */
   Object _sync = new Object();

   public ApplyDialog(OutputConduit conduit, VisualProxy proxy)
   {
      // The proxy's window becomes the owner only when it is a Frame; otherwise the dialog is
      // created without an owner.
      super(((JComponent) proxy).getTopLevelAncestor() instanceof Frame ?
            (Frame) ((JComponent) proxy).getTopLevelAncestor() : null);

      _conduit = conduit;
      _proxy = proxy;

      // Get our apply policy
      synchronized (_sync)
      {
         // The request is made while holding _sync, so a callback on another thread cannot reach
         // notifyAll, which needs the same lock, until wait has released it; the notification is
         // therefore not missed.
         _conduit.callRule("GetPersistentData", (new ListElem()).add("user"), this);
         try
         {
            // An interrupt is swallowed, and construction goes on with whatever _applyPolicy holds
            // at that moment.
            _sync.wait();
         }
         catch (InterruptedException e)
         {
         }
      }

      // Any value other than 0 or 1, for example a stored 5, reaches the default label and is
      // handled as Never.
      switch (_applyPolicy)
      {
         case CHANGES_PROMPT:
         {
            setTitle(LabelResourceManager.getLabelResource("Label").getString("ApplyChanges"));
            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Add the prompt panel containing the apply message and buttons
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(BorderFactory.createEtchedBorder());

            JPanel subPanel = new JPanel();
            subPanel.setLayout(new FlowLayout());
            MVPLabel label = new MVPLabel("DoYouWantToApplyChanges");
            subPanel.add(label);
            panel.add(subPanel);

            subPanel = new JPanel();
            subPanel.setLayout(new FlowLayout());
            final MVPButton yesButton = new MVPButton("Yes", MVPButton.DEFAULT_BUTTON);
            yesButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     onYes();
                  }
               });
            subPanel.add(yesButton);

            final MVPButton noButton = new MVPButton("No", MVPButton.CANCEL_BUTTON);
            noButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     onNo();
                  }
               });
            subPanel.add(noButton);
            panel.add(subPanel);
            contentPane.add(panel, BorderLayout.CENTER);

            // Add the change policy radio buttons
            MVPRadioButtonGroup buttonGroup = new MVPRadioButtonGroup();
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            GridBagConstraints constraints = new GridBagConstraints();

            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
            constraints.weighty = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 0;

            label = new MVPLabel("AutomaticallyApplyChanges");
            panel.add(label, constraints);

            subPanel = new JPanel();
            subPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            _promptApply = new MVPRadioButton("Prompt");
            // Prompt is preselected because this panel is built only when the stored policy is
            // Prompt, so the buttons start out matching it.
            _promptApply.setSelected(true);
            subPanel.add(_promptApply);
            buttonGroup.add(_promptApply);

            _alwaysApply = new MVPRadioButton("Always");
            subPanel.add(_alwaysApply);
            buttonGroup.add(_alwaysApply);

            _neverApply = new MVPRadioButton("Never");
            subPanel.add(_neverApply);
            buttonGroup.add(_neverApply);

            constraints.weighty = 1.0;
            constraints.gridy = 1;
            panel.add(subPanel, constraints);
            contentPane.add(panel, BorderLayout.SOUTH);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setResizable(false);
            // Because the dialog is modal, show() below does not return until the dialog is
            // disposed, so the constructor finishes only after Yes, No or the window close.
            setModal(true);
            pack();

            Window parent = (Window) ((JComponent) proxy).getTopLevelAncestor();
            Dimension parentSize = parent.getSize();
            Dimension size = getSize();
            Point parentLoc = parent.getLocationOnScreen();

            // Centers the dialog over the parent: a parent at x=100 that is 400 wide and a dialog
            // 300 wide give x = 100 + (400 - 300) / 2 = 150. A dialog wider than a parent near the
            // screen edge can come out negative, for example a parent at 0 that is 200 wide gives
            // -50, which is then raised to 1.
            int x = parentLoc.x + (parentSize.width - size.width) / 2;
            int y = parentLoc.y + (parentSize.height - size.height) / 2;
            setLocation((x > 0) ? x : 1, (y > 0) ? y : 1);

            show();
            break;
         }

         case CHANGES_ALWAYS:
         {
            // Always applies without asking; the dialog is never shown, so its dispose skips
            // saving the policy.
            onYes();
            break;
         }

         default:
         case CHANGES_NEVER:
         {
            onNo();
            break;
         }
      }
   }

   /**
    *  Disposing the dialog requires a little cleanup.
    *
    */
   public void dispose()
   {
      // Only the Prompt path shows the dialog and creates the radio buttons, so the Always and
      // Never paths, which also end in dispose, skip this block and store no policy.
      if (isVisible())
      {
         int applyPolicy;

         if (_promptApply.isSelected())
            applyPolicy = CHANGES_PROMPT;
         else if (_alwaysApply.isSelected())
            applyPolicy = CHANGES_ALWAYS;
         else
            applyPolicy = CHANGES_NEVER;

         // Writes the selected policy back each time the shown dialog closes, whether by Yes, No
         // or the window close button; the outcome of the write goes to a MethodAdapter and is not
         // checked here.
         _conduit.callMethod(_persistentData, "putData",
            (new ListElem()).add("MarkVision").add("PersonalSettings.ApplyChangesAction").add(new IntegerElem(applyPolicy)),
            new MethodAdapter());
      }
      super.dispose();
   }

   public void methodFailed(MethodException exception)
   {
      // A failed getData falls back to Prompt and still releases the waiting constructor.
      _applyPolicy = DEFAULT_CHANGES_PROMPT;
      synchronized (_sync)
      {
         _sync.notifyAll();
      }
   }

   public void methodSucceeded(String objName, String methodName, ListElem args, Element result)
   {
      // The stored integer is taken as it is; values outside 0 to 2 are handled as Never by the
      // constructor's switch.
      _applyPolicy = result.intValue();
      synchronized (_sync)
      {
         _sync.notifyAll();
      }
   }

   public void ruleFailed(RuleException exception)
   {
      // Without the settings object name there is nowhere to read a policy from, so a failed rule
      // ends the chain with Never, which leads to onNo.
      _applyPolicy = CHANGES_NEVER;
      synchronized (_sync)
      {
         _sync.notifyAll();
      }
   }

   public void ruleSucceeded(String ruleName, ListElem args, Element result)
   {
      // The rule result is the settings object name. No notify happens here, because the wait must
      // last until the follow-up getData reports back through methodSucceeded or methodFailed.
      _persistentData = result.stringValue();
      _conduit.callMethod(_persistentData, "getData", (new ListElem()).add("MarkVision").add("PersonalSettings.ApplyChangesAction"), this);
   }

   public boolean yesPressed()
   {
      return _yesPressed;
   }

   /**
    *  Closing the dialog by choosing the "No" button has identical results to
    *  using the window manager close button. Therefore, they both map to this
    *  method.
    *
    */
   protected void onNo()
   {
      // Notify the proxy before closing
      try
      {
         // Reports the proxy as clean; any exception is swallowed so that dispose still runs.
         _proxy.eventOccurred(_proxy, new String(), MVEventListener.EVENT_CLEAN);
      }
      catch (Exception e)
      {
      }
      dispose();
   }

   /**
    *  Choosing "Yes" means we synchronize the VisualProxy hierarchy.
    *
    */
   protected void onYes()
   {
      // Synchronization is only requested here, and both of its outcomes close the dialog once the
      // proxy reports back.
      _proxy.synchronize(
         new SynchronizationListener()
         {
            public void synchronizationFailed(VisualProxy visualProxy)
            {
               dispose();
            }

            public void synchronizationSucceeded(VisualProxy visualProxy)
            {
               dispose();
            }
         });
      _yesPressed = true;

      // Only MultiDeviceMultiProxyPage need this trick!!!
      if (_proxy.toString().contains("MultiDeviceMultiProxyPage"))
      {
         try
         {
            // The proxy is recognised by its toString text; the ChangeYesNo rule is called
            // synchronously with "yes", and any failure is ignored.
            _conduit.callRule("ChangeYesNo", (new ListElem()).add(new String("yes")));
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    *  The dialog can also be closed by clicking the window manager close button.
    *  This can be treated just like choosing "No".
    *
    */
   protected void onDialogClose()
   {
      // Gives the window close button the same effect as No, including the proxy clean event and,
      // for a shown dialog, the policy save.
      onNo();
   }
}
