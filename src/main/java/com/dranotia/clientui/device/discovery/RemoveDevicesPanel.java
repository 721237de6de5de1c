/*
 * Lets the user remove every device or only those tied to one discovery profile. Two grouped radio
 * buttons choose the mode, a ProfileSelectionPanel obtained as a visual proxy supplies the
 * profile, and a Remove button runs onRemoveAll or onRemoveProfile. The radio buttons and the
 * profile panel's selection events decide whether the profile panel and the button are enabled.
 * Each removal asks for confirmation, disables the panel and posts an asynchronous rule call whose
 * listener shows failures in a dialog.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RemoveDevicesPanel extends MVPanel implements MethodListener, ActionListener
{
	private static final long serialVersionUID = 4778311161598109892L;
	MVPButton         _removeButton;
    /**
     * Used both as a VisualProxy for event registration and cast to ProfileSelectionPanel, so the
     * conduit must return that class for this name.
     */
    VisualProxy       _profileSelectionPanel;
    MVPRadioButton _removeAll;
    MVPRadioButton _removeProfile;
    
	public RemoveDevicesPanel(OutputConduit oc) 
    {
        super(oc);

        //
        // Create the panels that will allow the user to remove any or all
        // of the devices.
        // 
        JPanel rootPanel = this;

        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel upperPanel = new JPanel(new GridBagLayout());
        upperPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        upperPanel.setBackground(Color.white);
        GridBagConstraints upperPanelConstraints = new GridBagConstraints();
        
        upperPanelConstraints.gridx = 0;
        upperPanelConstraints.gridy = 0;
        upperPanelConstraints.weightx = 0;
        upperPanelConstraints.weighty = 0;
        upperPanelConstraints.gridwidth = 4; // We need to span all four
                                             // columns as this goes across
                                             // the top of the "panel"
        upperPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        upperPanelConstraints.insets = new Insets(5, 5, 5, 5);
        
        // Grouping makes the two choices exclusive; the Remove handler treats any state other than
        // remove-all as remove-by-profile.
        MVPRadioButtonGroup remGroup = new MVPRadioButtonGroup();
        
        // _removeAll is a radio button
        _removeAll = new MVPRadioButton("RemoveAllBlurb");
        _removeAll.setBackground(Color.white);
        remGroup.add(_removeAll);
        upperPanel.add(_removeAll, upperPanelConstraints);
        
        // _removeProfile is a radio button
        _removeProfile = new MVPRadioButton("RemoveProfileBlurb");
        _removeProfile.setBackground(Color.white);
        remGroup.add(_removeProfile);        
        upperPanelConstraints.gridy++;
        upperPanel.add(_removeProfile, upperPanelConstraints);     
        
        // Add the action listeners here.
        _removeAll.addActionListener(this);
        _removeProfile.addActionListener(this);
        
        // The profile panel starts disabled until remove-by-profile is chosen, and its selection
        // events come back through eventOccurred to update the Remove button.
        _profileSelectionPanel = _conduit.requestVisualProxy("clientui.device.discovery.ProfileSelectionPanel");
        ((ProfileSelectionPanel) _profileSelectionPanel).setEnabled(false);
        
        // Register the profile selection panel
        _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);

        upperPanelConstraints.gridx = 3;
        upperPanelConstraints.gridy++;
        upperPanelConstraints.gridwidth = 1;
        upperPanelConstraints.weightx = 1.0;
        upperPanelConstraints.weighty = 1.0;
        upperPanelConstraints.fill = GridBagConstraints.NONE;
        upperPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Column 3 with 25-pixel side insets sets the profile list indented below the radio
        // buttons.
        upperPanelConstraints.insets = new Insets(5, 25, 5, 25);
        upperPanel.add(((JComponent) _profileSelectionPanel), 
                       upperPanelConstraints);

        // Add on the remove button
        _removeButton = new MVPButton("Remove");
        // By default it should be disabled.
        _removeButton.setEnabled(false);
        
        // Decides by the radio state at click time, not by which radio button was last clicked.
        _removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if(_removeAll.isSelected())
                {   
                    // Remove every device.
                    onRemoveAll();                            
                }
                else  // _removeProfile.isSelected()
                {        
                    onRemoveProfile();
                }
            }
        });

        JPanel lowerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lowerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        lowerPanel.add(_removeButton);
        
        // Add both panels to the root panel.
        rootPanel.add(upperPanel);
        rootPanel.add(lowerPanel);
    }
    
    public void actionPerformed(ActionEvent ae)
    {
        // Remove-all needs no profile, so the button is enabled at once; remove-by-profile enables
        // it only when the combo box has a selection, meaning an index other than -1.
        if(_removeAll.isSelected())
        {
            ((ProfileSelectionPanel)_profileSelectionPanel).setEnabled(false);
            _removeButton.setEnabled(true);
        }
        else if(_removeProfile.isSelected())
        {
            ((ProfileSelectionPanel)_profileSelectionPanel).setEnabled(true);
            
            // If the selected index is -1, disable the _removeButton
            if (((ProfileSelectionPanel)_profileSelectionPanel).getSelectedIndex() == -1)
            {
                _removeButton.setEnabled(false);
            }
            else
            {
                _removeButton.setEnabled(true);
            }
        }
    }
    
    public boolean eventOccurred(Object source, Object data, int eventID)
    {  
        // Only selection events change state; every other event ID is dropped and true is
        // returned.
        if (eventID == MVEventListener.EVENT_SELECTION)
            {
                // If the selected index is -1, disable the _removeButton
                if (((ProfileSelectionPanel)_profileSelectionPanel).getSelectedIndex() == -1)
                {
                    _removeButton.setEnabled(false);
                }
                else
                {
                    _removeButton.setEnabled(true);
                }
            }
        
        return true;
    }    
    
    public void methodFailed(MethodException e)
    {
        eventOccurred(this, MessageFormat.format(_labels.getString("ErrorRefreshingX"), new Object[0]),  MVEventListener.EVENT_ERRORMESSAGE);
        setEnabled(false);
    }

    public void methodSucceeded(String method, String name, ListElem params, Element result)
    {
        eventOccurred(this, MessageFormat.format(_labels.getString("FinishedRefreshingX"), new Object[0]), MVEventListener.EVENT_STATUSMESSAGE);
        setEnabled(true);
    }

    protected void onRemoveAll()
    {
        // Determine the number of devices we're dealing with.
        Element element = null;
        
        try
        {
            // Synchronous count; any exception prints a stack trace and abandons the removal
            // without a dialog, and a positive count leads to the confirmation below.
            element = _conduit.callRule("GetNumberOfDevices", ListElem.EMPTY_LIST);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
        
        // If there are more than zero, prompt the user for removal.
        if (element.intValue() > 0)
            {
                // Ask for confirmation before removing.
                int selectedIndex = JOptionPane.showConfirmDialog(this,
                    _labels.getString("RemoveAllConfirmation"),
                    _labels.getString("Remove"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
    
                // Only an explicit Yes proceeds; No or closing the dialog leaves everything as it
                // was.
                if(selectedIndex == JOptionPane.YES_OPTION)
                {
                    // Disable before we go on.
                    setEnabled(false);

                    // The removal is posted through the conduit and reports back through the
                    // listener, so this method returns right after disabling the panel.
                    _conduit.post(new Runnable()
                        {
                            public void run()
                            {
                                _conduit.callRule("RemoveDevices", new ListElem(), new RuleListener()
                                    {
                                        public void ruleFailed(RuleException e)
                                        {
                                            System.out.println("Failed to remove device, exception=" + e.toString());
                                            // Failure re-enables the panel so the user can retry,
                                            // then shows the exception text in an error dialog.
                                            setEnabled(true);
                                            JOptionPane.showMessageDialog(RemoveDevicesPanel.this, e.toString(),
                                                _labels.getString("Remove"), JOptionPane.ERROR_MESSAGE);
                                        }
        
                                        public void ruleSucceeded(String ruleName, ListElem params, Element result)
                                        {                    
                                            // We need the service scheduler to reactivate us so we don't have to do it ourselves.    
                                            System.out.println("Checking on onRemoveAll- Rule Succeeded:");
                                            // Unlike the remove-by-profile path, success leaves
                                            // the panel disabled.
                                            setEnabled(false);
                                        }
                                    });
                            }
                        });          
                }   
            }
        else
        {
            // Reached when the count is zero or below; nothing is removed.
            JOptionPane.showMessageDialog(
                this,_labels.getString("NoDevicesFoundToRemove"));
        }
    }

    protected void onRemoveProfile()
    {
        // Confirms before any removal; the selected profile is not read until the posted task
        // runs.
        int selectedIndex = JOptionPane.showConfirmDialog(this,
            _labels.getString("RemoveProfileConfirmation"),
            _labels.getString("Remove"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);

        // Any answer other than Yes leaves the panel enabled and removes nothing.
        if(selectedIndex == JOptionPane.YES_OPTION)
        {
            // Disable the panel while the removal runs.
            setEnabled(false);
            _conduit.post(new Runnable()
                {
                public void run()
                {
					// The ID is read when the posted task runs and parsed as a decimal integer, so
					// a table value "12" is sent as IntegerElem 12, while a non-numeric ID throws
					// NumberFormatException before the rule is called.
					IntegerElem profileId = new IntegerElem(
						new Integer(((ProfileSelectionPanel)_profileSelectionPanel).getProfileID()));
						
                    // Go delete.
                    _conduit.callRule("RemoveDevicesByProfile", new ListElem().add(profileId),
                        new RuleListener()
                    {
                        public void ruleFailed(RuleException e)
                        {
                            System.out.println("Failed to remove device, exception=" + e.toString());
                            // Re-enables on failure and shows the exception text in an error
                            // dialog.
                            setEnabled(true);
                            JOptionPane.showMessageDialog(RemoveDevicesPanel.this, e.toString(),
                                _labels.getString("Remove"), JOptionPane.ERROR_MESSAGE);
                        }

                        public void ruleSucceeded(String ruleName, ListElem params, Element result)
                        {
                            // Success re-enables the panel so another profile can be removed.
                            System.out.println("Checking on onRemoveProfile- Rule Succeeded:");
                            // UI go back alive.
                            setEnabled(true);
                        }
                    });
                }
                });        
        }
    }
}
