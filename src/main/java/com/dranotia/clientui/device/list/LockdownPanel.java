/*
 * Shows a lockdown checkbox for one target device, but only when the security policy is not Off;
 * otherwise it shows a notice to set a security level first. initialize reads the device's
 * lockdown state and the current policy, then builds the widgets, so it has to run before the
 * panel is shown. Checking the box asks for confirmation. synchronize posts a task that calls
 * lockdown or unlock on the target's _security object, records the change in the printerLockDown
 * list, and reports through a SynchronizationMonitor.
 */
package com.dranotia.clientui.device.list;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;

import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LockdownPanel extends MVPanel implements ActionListener {
    /**
     * Only added to the panel when a security policy other than Off is in force.
     */
    protected MVPCheckBox _lockDown = new MVPCheckBox("Lockdown");

    private boolean _isLockedDown;

    private String _existingPolicy;

    private String _target;

    public LockdownPanel(OutputConduit conduit, Hashtable passedInArguments) {
        super(conduit);
        // The constructor requires a "Target" entry holding the device path string.
        _target = (String) passedInArguments.get("Target");
    }

    public void actionPerformed(ActionEvent ae) {
        // Checking the box needs a Yes in the confirmation; No unchecks it and reports the panel
        // clean.
        if (_lockDown.isSelected()) // show confirm dialog
        {
            if (JOptionPane.showConfirmDialog(this, _labels.getString("LXKSecureLockdown1") + "\n" + _labels.getString("LXKSecureLockdown2") + "\n" + _labels.getString("AreYouSureYouWantToContinue") + " ?", _labels.getString("ConfirmDranotiaPrinterLockdown"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
            } else {
                _lockDown.setSelected(false);
                eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
            }
        } else {
            // Unchecking needs no confirmation and marks the panel dirty at once.
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        }
    }

    @Override
    public void initialize() {
        // If either call fails, the fields keep their defaults: not locked down and a null policy,
        // which shows only the notice.
        try {
            _isLockedDown = _conduit.callMethod(_target + "._security", "isLockedDown").booleanValue();
            _existingPolicy = _conduit.callMethod("securityPolicyManager", "getCurrentPolicy").stringValue();
        } catch (MethodException me) {
            System.out.println("  MethodException me :: " + me.getDetail());
        }
        // Building the widgets depends on _existingPolicy, so it happens here after the reads.
        buildGUI();
        _lockDown.setSelected(_isLockedDown);
    }

    @Override
    public void synchronize(SynchronizationListener sl) {
        // The monitor counts the posted call and reports the outcome to the listener once
        // finalCall runs.
        final SynchronizationMonitor monitor = new SynchronizationMonitor(this, sl, false);
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    monitor.incrementCalls();
                    // The checkbox state at run time decides between lockdown and unlock; a true
                    // result means the device accepted it.
                    if (_conduit.callMethod(_target + "._security", _lockDown.isSelected() ? "lockdown" : "unlock").booleanValue()) {
                        /* The printer id is the part of the target after its last dot */
                        try {
                            // Example: target "devices.p17" gives "p17"; with no dot, lastIndexOf
                            // returns -1 and the whole target is used.
                            String targetID = _target.substring(_target.lastIndexOf(".") + 1, _target.length());
                            if (_lockDown.isSelected())
                                _conduit.callMethod("printerLockDown", "addPrinterLockDown", new ListElem().add(targetID));
                            else
                                _conduit.callMethod("printerLockDown", "removePrinterLockDown", new ListElem().add(targetID));
                        } catch (Exception je) {
                            eventOccurred(LockdownPanel.this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + _target, MVEventListener.EVENT_ERRORMESSAGE);
                        }
                        // A failure in the list bookkeeping only shows an error; the call still
                        // counts as a success.
                        monitor.methodSucceeded(null, null, null, null);
                    } else {
                        // On a false result an error naming the device is shown, and neither
                        // success nor failure is recorded on the monitor.
                        String targetName = _conduit.callMethod(_target, "getName").stringValue();
                        eventOccurred(LockdownPanel.this, _labels.getString("ErrorApplyingSettingsChanges") + " - " + targetName, MVEventListener.EVENT_ERRORMESSAGE);
                    }
                } catch (MethodException me) {
                    monitor.methodFailed(me);
                }

                // Runs after both outcomes, including a MethodException from getName.
                monitor.finalCall();
            }
        });
        // The panel is reported clean right after the task is handed to post, without waiting for
        // its result.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    protected void buildGUI() {

        // A null policy, when the read failed, is treated the same as Off.
        if (_existingPolicy == null || _existingPolicy.equalsIgnoreCase("Off")) {
            /* Setting initial Layout */
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setBackground(Color.WHITE);
            setLayout(new FlowLayout(FlowLayout.LEFT, 25, 0));
            JPanel sl_warning_lb = new JPanel(new GridLayout());
            sl_warning_lb.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            sl_warning_lb.setBackground(Color.WHITE);
            sl_warning_lb.add(new JLabel(" " + _labels.getString("SetSecurityLevel") + " "));
            add(sl_warning_lb);
            return;
        }

        /* Setting initial Layout */
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new FlowLayout(FlowLayout.LEFT, 25, 0));
        setBackground(Color.WHITE);
        _lockDown.setBackground(Color.WHITE);
        _lockDown.addActionListener(this);
        add(_lockDown);

        /* Adding Help Option */
        MVPHelpButton help = new MVPHelpButton(_lockDown, "LXKSecureLockdown");
        help.setBackground(Color.WHITE);
        add(help);
    }
}
