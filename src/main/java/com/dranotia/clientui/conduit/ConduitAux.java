/*
 * Settings panel for server-side intervals: status ping interval, polling rate, alert
 * re-registration interval, active session timeout and password expiration period. The controls
 * start disabled; refresh posts initialize to the conduit, which reads each value through a rule
 * call and then fills and enables the controls on the Swing thread. Any control action marks the
 * panel dirty and reports whether the input is complete. synchronize sends each value back through
 * its own rule call counted by a SynchronizationMonitor, passes a spinner session timeout to
 * SessionExpiryHandle, warns when the timeout changed, and marks the panel clean.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AccountHelper;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;
import com.dranotia.util.RadioSpinner;
import com.dranotia.util.SessionExpiryHandle;

import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ConduitAux extends MVPanel
    implements ActionListener
{
    /**
     * Combo box choices: the first is the localized word for never, the others are plain numbers.
     * The selected string is sent unchanged to SetPwdTimeoutInterval, and initialize selects the
     * item equal to the string GetPwdTimeoutInterval returns.
     */
    private final static String[] PASSWORD_EXPIRATION_OPTIONS =
        new String[] { _labels.getString("Never"), "30", "60", "90" };

    /**
     * Displayed scaled down: the rule value is divided by 60 when loaded and multiplied by 60 when
     * saved, so a stored 300 shows as 5.
     */
    private final MVPNumberSpinner _pingInterval;
    private final MVPNumberSpinner _pollingRate;
    private final MVPNumberSpinner _alertRegInterval;
    private final RadioSpinner _sessionTimeoutInterval;
    private MVPComboBox _passwordExpirationPeriod;
    
    /**
     * Session timeout sent by the latest synchronize, 0 when never is chosen.
     */
    int _latestExpirationInterval;
    /**
     * Session timeout as last loaded or last acknowledged by the restart warning; synchronize
     * compares it with the latest value to decide whether the warning shows.
     */
    int _lastExpirationInterval;
    
    public ConduitAux(OutputConduit conduit)
    {
        super(conduit);
        
        // Ping and polling spinners span 1 to 60 in the divided-by-60 units; alert re-registration
        // spans 1 to 96 and is sent unscaled.
        _pingInterval = new MVPNumberSpinner(1, 60);
        _pollingRate = new MVPNumberSpinner(1, 60);
        _alertRegInterval = new MVPNumberSpinner(1, 96);
        _sessionTimeoutInterval = new RadioSpinner(
            new String[] {_labels.getString("Never")}, 10, 60, 10);
        _passwordExpirationPeriod = new MVPComboBox(PASSWORD_EXPIRATION_OPTIONS);
        
        setBorder(
            BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.LIGHT_GRAY);
        setLayout(new GridBagLayout());
        
        // Each row puts a label in column 0, skips column 1 by incrementing gridx twice, places
        // the control in column 2 and a help button in column 3; only the help column takes extra
        // width (weightx 1) and anchors north-east.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        
        constraints.insets = new Insets(0, 0, 5, 5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;

        MVPLabel label = new MVPLabel("PingInterval");
        _pingInterval.setLabel(label);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(label, constraints);
        
        _pingInterval.addActionListener(this);
        _pingInterval.setEnabled(false);
        constraints.gridx++;
        constraints.gridx++;
        add(_pingInterval, constraints);
    
        MVPHelpButton pingIntervalHelpButton = new MVPHelpButton(_pingInterval, "AdminSettingsPingInterval");
        pingIntervalHelpButton.setBackground(Color.LIGHT_GRAY);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.weightx = 1;
        add(pingIntervalHelpButton, constraints);
        
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        
        label = new MVPLabel("PollingRate");
        _pollingRate.setLabel(label);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(label, constraints);
        
        _pollingRate.addActionListener(this);
        _pollingRate.setEnabled(false);
        constraints.gridx++;
        constraints.gridx++;
        add(_pollingRate, constraints);
        
        MVPHelpButton pollingRateHelpButton = new MVPHelpButton(_pollingRate, "AdminSettingsPollingRate");
        pollingRateHelpButton.setBackground(Color.LIGHT_GRAY);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.weightx = 1;
        add(pollingRateHelpButton, constraints);
        
        constraints.gridy++;
        // weighty stays 1 from the third row on, so the spare vertical space is shared among the
        // last three rows.
        constraints.weighty = 1;
        constraints.gridx = 0;
        constraints.weightx = 0;
    
        label = new MVPLabel("AlertReregistrationInterval");
        _alertRegInterval.setLabel(label);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(label, constraints);
        
        _alertRegInterval.addActionListener(this);
        _alertRegInterval.setEnabled(false);
        constraints.gridx++;
        constraints.gridx++;
        add(_alertRegInterval, constraints);
    
        MVPHelpButton alertRegIntervalHelpButton = new MVPHelpButton(_alertRegInterval, "AdminSettingsAlertInterval");
        alertRegIntervalHelpButton.setBackground(Color.LIGHT_GRAY);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.weightx = 1;
        add(alertRegIntervalHelpButton, constraints);
        
        constraints.gridy++;
        constraints.weighty = 1;
        constraints.gridx = 0;
        constraints.weightx = 0;
    
        label = new MVPLabel("ActiveSessionExpirationInterval", _sessionTimeoutInterval);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(label, constraints);            

        _sessionTimeoutInterval.setBackground(Color.LIGHT_GRAY);
        _sessionTimeoutInterval.addActionListener(this);
        _sessionTimeoutInterval.setEnabled(false);
        constraints.gridx++;
        constraints.gridx++;
        add(_sessionTimeoutInterval, constraints);            

        MVPHelpButton sessionTimeoutHelpButton = new MVPHelpButton(_sessionTimeoutInterval, "ActiveSessionExpirationInterval");
        sessionTimeoutHelpButton.setBackground(Color.LIGHT_GRAY);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.weightx = 1;
        add(sessionTimeoutHelpButton, constraints);

        constraints.gridy++;
        constraints.weighty = 1;
        constraints.gridx = 0;
        constraints.weightx = 0;
    
        label = new MVPLabel("PasswordExpirationPeriod", _passwordExpirationPeriod);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(label, constraints);            

        _passwordExpirationPeriod.addActionListener(this);
        _passwordExpirationPeriod.setEnabled(false);
        constraints.gridx++;
        constraints.gridx++;
        add(_passwordExpirationPeriod, constraints);            

        MVPHelpButton passwordExpirationPeriodHelpButton = new MVPHelpButton(_passwordExpirationPeriod, "PasswordExpirationInterval");
        passwordExpirationPeriodHelpButton.setBackground(Color.LIGHT_GRAY);
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.weightx = 1;
        add(passwordExpirationPeriodHelpButton, constraints);
    }

    /**
     * Any control change marks the panel dirty, then reports EVENT_COMPLETE only when every
     * spinner holds text and the session control reports a selection, otherwise EVENT_INCOMPLETE.
     */
    public void actionPerformed(ActionEvent event)
    {
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        eventOccurred(this, new String(), areSpinnersComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
    }

    /**
     * Reads all five values through rule calls that return their results directly, then hands them
     * to the Swing thread in one Runnable. If any rule call throws RuleException, no control is
     * updated or enabled, so they all stay disabled at their constructor defaults.
     */
    public void initialize()
    {
        try
        {
            final int pingInterval = _conduit.callRule("StatusPingInterval").
                intValue() / 60;

            final int pollingRate = _conduit.callRule("PollingRate").
                intValue() / 60;

            final int alertRegistrationInterval = _conduit.callRule("AlertReregistrationInterval").
                intValue();

            final int sessionTimeoutInterval = _conduit.callRule("getSessionTimeoutInterval").
                intValue();
            // Both trackers start equal to the loaded timeout, so the restart warning appears only
            // after the user changes it.
            _lastExpirationInterval = sessionTimeoutInterval;
            _latestExpirationInterval = sessionTimeoutInterval;

            final String passwordExpirationPeriodString = _conduit.callRule("GetPwdTimeoutInterval").
                stringValue();
                                                  
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        // Each listener is detached while its value is set, so loading does not
                        // fire actionPerformed and mark the panel dirty.
                        _pingInterval.removeActionListener(ConduitAux.this);
                        _pingInterval.setValue(pingInterval);
                        _pingInterval.addActionListener(ConduitAux.this);

                        _pollingRate.removeActionListener(ConduitAux.this);
                        _pollingRate.setValue(pollingRate);
                        _pollingRate.addActionListener(ConduitAux.this);

                        _alertRegInterval.removeActionListener(ConduitAux.this);
                        _alertRegInterval.setValue(alertRegistrationInterval);
                        _alertRegInterval.addActionListener(ConduitAux.this);

                        _sessionTimeoutInterval.removeActionListener(ConduitAux.this);
                        // A loaded timeout of zero or less selects the never choice; any positive
                        // value, for example 30, goes to the spinner.
                        if (sessionTimeoutInterval <= 0)
                        {
                            _sessionTimeoutInterval.setSelectedChoice(
                                VisualProxy._labels.getString("Never"));
                        }
                        else
                        {
                            _sessionTimeoutInterval.setSpinnerValue(sessionTimeoutInterval);
                        }
                        _sessionTimeoutInterval.addActionListener(ConduitAux.this);

                        _passwordExpirationPeriod.removeActionListener(ConduitAux.this);
                        _passwordExpirationPeriod.setSelectedItem(passwordExpirationPeriodString);
                        _passwordExpirationPeriod.addActionListener(ConduitAux.this);

                        _pingInterval.setEnabled(true);
                        _pollingRate.setEnabled(true);
                        _alertRegInterval.setEnabled(true);
                        // Only re-enable it if there is an account set up.
                        // Note that it's okay to disable in the event _sessionTimeoutInterval.isEnabled() is true.
                        _sessionTimeoutInterval.setEnabled(
                            AccountHelper.getInstance().accountsExist(_conduit));
                        _passwordExpirationPeriod.setEnabled(true);
                    }
                });
        }
        catch (RuleException e)
        {
            // We won't do anything, really, but just leave the values at the
            // defaults specified in the UI for now...
        }
    }
    
    /**
     * Passes initialize to the conduit's post instead of running it on the caller's thread; the
     * control updates still go through invokeLater inside initialize.
     */
    public void refresh()
    {
        _conduit.post(
            new Runnable()
            {
                public void run()
                {
                    initialize();
                }
            });
    }

    /**
     * Each setting gets its own rule call preceded by incrementCalls, so the monitor expects one
     * reply per call, and finalCall after the last one closes the count. The panel is marked clean
     * as soon as the calls are issued, not when replies arrive.
     */
    public void synchronize(SynchronizationListener listener)
    {
        boolean passwordExpiresNow = false;
        final SynchronizationMonitor monitor =
            new SynchronizationMonitor(this, listener);

        monitor.incrementCalls();
        // Multiplying by 60 undoes the scaling from initialize, so a displayed 5 is sent as 300.
        _conduit.callRule("ChangeStatusPingInterval",
            new core.ListElem().add(_pingInterval.getIntValue() * 60),
            monitor);

        monitor.incrementCalls();
        _conduit.callRule("ChangePollingRate",
            new core.ListElem().add(_pollingRate.getIntValue() * 60),
            monitor);

        monitor.incrementCalls();
        _conduit.callRule("ChangeAlertReregistrationInterval",
            new core.ListElem().add(_alertRegInterval.getIntValue()),
            monitor);

        monitor.incrementCalls();
        // A null selected choice means the spinner is in use and its value is sent as is; never is
        // sent as 0, which initialize reads back as never because it treats 0 or less that way.
        if (_sessionTimeoutInterval.getSelectedChoice() == null)
        {
            // Spinner is chosen.
            _conduit.callRule("setSessionTimeoutInterval",
                new core.ListElem().add(_sessionTimeoutInterval.getSpinnerValue()),
                monitor);
            _latestExpirationInterval = _sessionTimeoutInterval.getSpinnerValue();
        }
        else
        {
            // Default choice is chosen: "Never"
            _conduit.callRule("setSessionTimeoutInterval",
                new core.ListElem().add(0),
                monitor);
            _latestExpirationInterval = 0;
        }
        
        // True when the timeout just sent differs from the last known one, for example last 30 and
        // now 0 after choosing never.
        passwordExpiresNow = _latestExpirationInterval !=
            _lastExpirationInterval;
           
        // A spinner value of 10 becomes 600000; choosing never leaves the handle's previous
        // timeout unchanged.
        if (_sessionTimeoutInterval.isSpinnerChosen())
        {
            // Pass the new timeout value on in milliseconds.
            SessionExpiryHandle.getInstance().setSessionTimeout(_sessionTimeoutInterval.getSpinnerValue() * 60 * 1000);
        }
                    
        if (passwordExpiresNow)
        {
            // Show a message box informing the user that they need to restart from this action.
            
           JOptionPane.showMessageDialog(this, _labels.getString("RestartTheMVPAppToSeeTheEffectOfTheChanges"), 
               _labels.getString("Warning"), JOptionPane.WARNING_MESSAGE);                               
                                   
           // Recording the new value makes the warning show once per change, not on every later
           // save.
           _lastExpirationInterval = _latestExpirationInterval;
        }
        
        monitor.incrementCalls();
        // The selected item is sent as its string, so for the never choice the localized word
        // itself is sent.
        _conduit.callRule("SetPwdTimeoutInterval",
            new core.ListElem().add(_passwordExpirationPeriod.getSelectedItem()),
            monitor);

        monitor.finalCall();
        
        eventOccurred(
            this, 
            new String(), 
            MVEventListener.EVENT_CLEAN);
    }

    /**
     * Empty text in any of the three number spinners counts as incomplete, and the session control
     * must also report isSelectionMade.
     */
    private boolean areSpinnersComplete()
    {
        return _pingInterval.getText().length() > 0 &&
            _pollingRate.getText().length() > 0 &&
            _alertRegInterval.getText().length() > 0 &&
            _sessionTimeoutInterval.isSelectionMade();
    }
}
