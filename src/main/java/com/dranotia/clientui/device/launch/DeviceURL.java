/*
 * Shows a single Launch button that opens a device's web page through the conduit's LaunchURL
 * rule. The constructor builds the button disabled, keeping the device path from the Target
 * parameter. initialize finds the first device address with a readable ipAddress child and enables
 * the button on the Swing thread only when one was found. Pressing the button reads the device's
 * security class string, then on the conduit thread picks https for LockedDown and http otherwise,
 * posts a status message, calls the rule, and restores the button's label and enabled state on the
 * Swing thread.
 */
package com.dranotia.clientui.device.launch;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;

import core.ElementIterator;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that launchs a printserver page.
 * The page will be http based if the target device does not have security enabled, otherwise https
 * based launching will be attempted.
 */
public class DeviceURL extends MVPanel
{
    /**
     * Object path of the device taken from the Target parameter; onLaunch appends "._security" to
     * it for the security lookup.
     */
    String _target;
    MVPButton _launchButton;
    String _address;
    /**
     * Keeps its previous value, null at first, when the security lookup throws, and a null value
     * leads to http.
     */
    String _existingLockdownStatus;
    String url;

    public DeviceURL(OutputConduit conduit, Hashtable param)
    {
        super(conduit, true, true);

        _target = (String)param.get("Target");

        // Lay out the GUI
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setBackground(Color.white);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets( 0, 0, 0, 10);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        _launchButton = new MVPButton("Launch", MVPButton.PLAIN_BUTTON);
        // Stays disabled until initialize has found an address, so the button cannot start a
        // launch before _address is known.
        _launchButton.setEnabled(false);

        // Launch the printserver web page
        _launchButton.addActionListener(new ActionListener()
                                            {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    onLaunch();
                                                }
                                            });
        panel.add(_launchButton, gbc);

        add(panel, BorderLayout.NORTH);
    }

    public void initialize()
    {
        // Get a valid ip address for the selected device
        try
        {
            ElementIterator it = _conduit.callMethod(_target, "getAddresses").iterator();
            while (it.hasNext())
            {
                try
                {
                    // The first address whose ipAddress child can be read is used; an entry
                    // without one throws ObjectStoreException and the loop moves on to the next
                    // entry.
                    _address = it.next().getChild("ipAddress").stringValue();
                    break;
                }
                catch (ObjectStoreException e)
                {
                }
            }
            // Enable the launch button
            Runnable r = new Runnable()
                             {
                                 public void run()
                                 {
                                     _launchButton.setEnabled(true);
                                 }
                             };
            // If no entry gives an ipAddress the button stays disabled; a MethodException from
            // getAddresses also leaves it disabled.
            if (_address != null)
                SwingUtilities.invokeLater(r);
        }
        catch (MethodException e) {}
    }

    protected void onLaunch()
    {
        // Disabled while a launch is pending so repeated clicks cannot queue more launches until
        // the final invokeLater re-enables it.
        _launchButton.setText("Launching...");
        _launchButton.setEnabled(false);

        // fetch devices securityStatus
        try {

            // Example: a target "dev1" is queried as "dev1._security".
            _existingLockdownStatus = (_conduit.callMethod(_target+"._security", "getDeviceClassString")).stringValue();

        } catch (MethodException me)
        {
            System.out.println("  MethodException me :: " + me.getDetail());

        }
        _conduit.post(new Runnable()
        {
            public void run()
            {
                // Only an exact, case-sensitive LockedDown gives https; any other value, including
                // null after a failed lookup, gives http. The address is URL-encoded before being
                // joined to the scheme.
                if ("LockedDown".equals(_existingLockdownStatus))
                    url = "https://"+URLEncoder.encode(_address);
                else
                    url = "http://"+URLEncoder.encode(_address);

                eventOccurred(DeviceURL.this, VisualProxy._labels.getString("LaunchingPrintServerWebPage") + ": "+url, MVEventListener.EVENT_STATUSMESSAGE);
                try
                {
                    _conduit.callRule("AppLaunchConduit.LaunchURL",
                        new ListElem().add(url));
                }
                catch (RuleException e)
                {
                    eventOccurred(DeviceURL.this, VisualProxy._labels.getString("ErrorLaunchingPrintServerWebPage") + ": "+url, MVEventListener.EVENT_ERRORMESSAGE);
                }

                // The label and enabled state are restored on the Swing thread whether or not the
                // rule call failed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _launchButton.setText("Launch");
                        _launchButton.setEnabled(true);
                    }
                });
            }
        });

    }
}
