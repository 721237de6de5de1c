package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Hosts the admin, LDAP and certificates panels as cards selected by a three-step sequence pane.
 * It relays their combined button state to the superclass.
 */
public class MasterAdminPanel extends MVPanel implements SequencePaneListener
{
    // fields
    private Map          _hash;
    private SequencePane _sequencePane;
    private VisualProxy  _adminProxy;
    private VisualProxy  _ldapProxy;
    private VisualProxy  _certificatesProxy;

    private int _curPane;
    private int _paneNumber;

    private CardLayout  _cardPane;
    private JPanel      _visualPanel;

    private Object _authenticate;
    /**
     * Null until the first mechanism event. It separates first-time setup from a later change of
     * mechanism.
     */
    private String   _mechanism;

    /**
     * The last info reported by each panel, null until that panel reports.
     */
    private Map _adminHash;
    private Map _ldapHash;
    private Map _certHash;

    public MasterAdminPanel (OutputConduit conduit)
    {
        this (conduit, null);
    }


    /**
     * Constructor MasterAdminPanel
     *
     * @param   conduit                output conduit
     * @param   hash                   panel values
     */
    public MasterAdminPanel (OutputConduit conduit, Map hash)
    {
        // super
        super (conduit);

        // store values
        _hash = hash;
        
        setLayout (new BorderLayout (0, 0));

        // determine the screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        // determine how big to make dialog, not more than 90% of screen width
        int paneWidth = (int)(screenSize.width * 0.9);
        int paneHeight = (int)(screenSize.height * .9);
        
        int prefWidth = 675;
        int prefHeight = 430;
        int minHeight = 100;

        int widthAdjust = 20;
        int heightAdjust = 70;

        // Clamp to 90% of the screen, less the adjustment. On a 1024x768 screen, 921 > 695 and 691
        // > 500 give 675x430. On a 640x480 screen, 576 <= 695 and 432 <= 500 give 556x362.
        if (paneWidth <= (prefWidth + widthAdjust))
        {
            paneWidth = paneWidth - widthAdjust;
        }
        else
        {
            paneWidth = prefWidth;
        }

        if (paneHeight <= (prefHeight + heightAdjust))
        {
            paneHeight = paneHeight - heightAdjust;
        }
        else
        {
            paneHeight = prefHeight;
        }

        // instantiate some dimensions
        Dimension minDim = new Dimension (paneWidth, minHeight);
        Dimension prefDim = new Dimension (paneWidth, paneHeight);


       List userLabels = new ArrayList ();
       Map hashTemp = new HashMap ();
        int curLabel = 0;

        // admin pane
        hashTemp = new HashMap ();
        // Indexes 0 to 2 are shared by the step buttons, the card names below and the switch in
        // panelSelection.
        hashTemp.put ("Index", new Integer (curLabel));
        hashTemp.put ("Label", "BasicInformation");
        userLabels.add (hashTemp);

        // LDAP panel
        hashTemp = new HashMap ();
        hashTemp.put ("Index", new Integer (++curLabel));
        hashTemp.put ("Label", "LDAP");
        userLabels.add (hashTemp);

        // certificates panel
        hashTemp = new HashMap ();
        hashTemp.put ("Index", new Integer (++curLabel));
        hashTemp.put ("Label", "Certificates");
        userLabels.add (hashTemp);

        // set them in the sequence pane
        _sequencePane = new SequencePane (_conduit, 3, new Vector (userLabels));
                                        
        // add us as a listener
        _sequencePane.addSequencePaneListener (this);

        // set size constraints
        _sequencePane.setMinimumSize (minDim);
        // The preferred height is the 100-pixel minimum, so the step bar stays short and the card
        // area takes the remaining space.
        _sequencePane.setPreferredSize (minDim);

        // disable the LDAP and certificates steps by default
        _sequencePane.setEnableStepButtons (new int[] {1,2}, false);


        // master panel
        JPanel masterPanel = new JPanel ();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        // set the layout and constraints on this panel
        masterPanel.setLayout (gridbag);

        // add the sequence pane in 
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 10;
        c.gridheight = 1;
        c.insets = new Insets (5, 0, 5, 0);
        c.fill = GridBagConstraints.HORIZONTAL;

        // add this to the pane
        masterPanel.add (_sequencePane, c);

        // increment row for next one
        c.gridy++;

        // create the admin panel 
        _adminProxy = _conduit.requestVisualProxy ("clientui.account.AdministratorPanel", _hash);

        // register for these events
        _adminProxy.registerForEvent (MVEventListener.EVENT_OPEN, this);

        // register for this event from proxy
        registerForEvent (MVEventListener.EVENT_CUSTOM, _adminProxy);

        // create the ldap panel
        _ldapProxy = _conduit.requestVisualProxy ("clientui.account.LDAPPanel", _hash == null ? new Hashtable () : new Hashtable (_hash));
        // The LDAP and certificates panels get their own Hashtable copy of the values. The admin
        // panel gets the map itself.
        _ldapProxy.registerForEvent (MVEventListener.EVENT_OPEN, this);

        // create the cetificates panel
        _certificatesProxy = _conduit.requestVisualProxy ("clientui.account.CertificatesPanel", _hash == null ? new Hashtable () : new Hashtable (_hash));
        _certificatesProxy.registerForEvent (MVEventListener.EVENT_OPEN, this);


        _cardPane = new CardLayout (10, 10);
        _visualPanel = new JPanel (_cardPane);
        // The card names must match the switch in panelSelection.
        _visualPanel.add ((JComponent)_adminProxy, "0");
        _visualPanel.add ((JComponent)_ldapProxy, "1");
        _visualPanel.add ((JComponent)_certificatesProxy, "2");

        // Paints four light grey 5-pixel bars, inset 5 pixels. The insets are zero, so no space is
        // reserved, but the card layout's 10-pixel gaps keep the children clear of the band
        // between 5 and 10 pixels.
        Border thinLineBorder = new Border()
        {
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
            {
                g.setColor (new Color (224,224,224));

                g.fillRect (x+5, y+5, width-10, 5);
                g.fillRect (x+width-10, y+5, 5, height-10);
                g.fillRect (x+5, height-10, width-10, 5);
                g.fillRect (x+5, y+5, 5, height-10);
            }

            public Insets getBorderInsets(Component c) { return new Insets (0, 0, 0, 0); }

            public boolean isBorderOpaque() { return true; }
        };

        _visualPanel.setBorder (thinLineBorder);

        // _paneNumber is never assigned in this class, so it is 0 here and the admin card is shown
        // first.
        if (_paneNumber == 0)
        {
            _cardPane.show (_visualPanel, "0");
        }

        // add this panel in      
        c.gridheight = 10;
        c.fill = GridBagConstraints.BOTH;
        _visualPanel.setMinimumSize (prefDim);
        _visualPanel.setPreferredSize (prefDim);
        masterPanel.add (_visualPanel, c);

        // add the master panel now
        add (masterPanel, "Center");
    }


    /**
     * Method eventOccurred
     *
     * @param   source                 context object
     * @param   data                   event-specific data
     * @param   e                      event code
     */
    public boolean eventOccurred (Object source, Object data, int e)
    {
        Map  panelHash;
        Map  buttonHash;
        int  index = 0;
        boolean performSuper = false;

        if (e == MVEventListener.EVENT_SELECTION)
        {
            // get current pane from sequencePane
            _curPane = _sequencePane.getSelectedIndex();

            // change to different panel however this panel is called
            if (data.equals ("Next")) 
            {
                ++_curPane;
                _sequencePane.setSelectedIndex(_curPane);
            }
            else  // back
            {
                --_curPane;
                _sequencePane.setSelectedIndex(_curPane);
            }
            performSuper = true;
        }
        else if (e == MVEventListener.EVENT_OPEN)
        {
            // check to see if the data is a map
            if (data instanceof Map)
            {
                // check to see if this map has the mechanism key
                panelHash = (Map)data;
                if (panelHash.containsKey ("mechanism"))
                {
                    buttonHash = (Map)panelHash.get ("mechanism");
                    // The "authentication" value must be a non-null String, since it is cast and
                    // then compared with equals below.
                    _authenticate = (String)buttonHash.get ("authentication");

                    // do all this if we need to call refresh
                    // check here to see if we have a mechanism value
                    if (_mechanism == null)
                    {
                        // we do not have a value on instantiation from our derived class
                        // so we have to set it on the ldap panel and call refresh
                        ((LDAPPanel)_ldapProxy).setAuthenticationMechanism ((String)_authenticate);
                        
                        // now call refresh on ldap panel
                        _ldapProxy.refresh (_authenticate); // sets the info in the proxy
                        
                        // set this so we know
                        _mechanism = (String)_authenticate;
                        
                        // update the hash with newly stuffed values
                        _ldapHash = ((LDAPPanel)_ldapProxy).getPanelInfo();   // gets the new values

                        // Step 1 is relabelled "Kerberos" for the "Secure" mechanism, and "LDAP"
                        // for any other value.
                        if (_authenticate.equals ("Secure"))
                        {
                            _sequencePane.setLabel (1, "Kerberos");
                        }
                        else
                        {
                            _sequencePane.setLabel (1, "LDAP");
                        }
                    }
                    else if (!_mechanism.equals ((String)_authenticate))
                    {
                        // our mechanism was set, so check again to make sure it 
                        // did not change, if it did, reset it 
                        _ldapProxy.refresh (_authenticate); // sets the info in the proxy

                        // set this so we know
                        _mechanism = (String)_authenticate;
                        
                        // update the hash with newly stuffed values
                        panelHash = ((LDAPPanel)_ldapProxy).getPanelInfo();   // gets the new values
                        // panelHash now holds the LDAP panel's own info, so the button state and
                        // "panel" index read below come from the LDAP panel, not from the event
                        // data. The first-time branch above leaves the event data in place.
                        _ldapHash = panelHash;                                // now save here

                        if (_authenticate.equals ("Secure"))
                        {
                            _sequencePane.setLabel (1, "Kerberos");
                        }
                        else
                        {
                            _sequencePane.setLabel (1, "LDAP");
                        }
                    }
                }
    
                // look for the button state
                buttonHash = (Map)panelHash.get ("buttonState");
        
                // determine any/all finished states
                boolean finish = allProxiesFinished();
        
                // determine button state(s)
                boolean nextEnabled = ((Boolean)buttonHash.get ("Next")).booleanValue();
                // The event map must carry Boolean "Next" and "Back" under "buttonState", plus an
                // Integer "panel". A missing entry throws NullPointerException.
                boolean backEnabled = ((Boolean)buttonHash.get ("Back")).booleanValue();
        
                // get the index into the panel
                index = ((Integer)panelHash.get ("panel")).intValue();

                // set the indexes for the panels
                if (index == 0)
                {
                    // The info is cached per panel so that panelSelection can restore that panel's
                    // button state when its step is shown again.
                    _adminHash = panelHash;
                }
                else if (index == 1)
                {
                    _ldapHash = panelHash;
                }
                else if (index == 2)
                {
                    _certHash = panelHash;
                }
        
                // used to set the done button
                String nextBackOrBoth = "";
        
                // adjust panel enable/disable states if needed
                if (nextEnabled)
                {
                    nextBackOrBoth = "Next";
                    // On the admin step, Next unlocks only the LDAP step. Certificates stay locked
                    // until the LDAP step allows Next.
                    if (index == 0)  
                    {
                        // turn these on explicitly
                        _sequencePane.setEnableStepButtons (new int[] {1}, true);

                        // turn these off explicitly
                        _sequencePane.setEnableStepButtons (new int[] {2}, false);
                    }
                    else if (index == 1)  // ldap panel
                    {
                        // turn these on
                        _sequencePane.setEnableStepButtons (new int[] {1,2}, true);
                    }
                }
                else
                {
                    // If Next is off, every step after the current one is locked again.
                    if (index == 0)
                    {
                        // turn these off
                        _sequencePane.setEnableStepButtons (new int[] {1,2}, false);
                    }
                    else if (index == 1)  // ldap panel
                    {
                        // turn these off
                        _sequencePane.setEnableStepButtons (new int[] {2}, false);
                    }
                }
        
                if (backEnabled)
                {
                    nextBackOrBoth = "Back";
        
                    if (index == 1) 
                    {
                        // turn these on
                        _sequencePane.setEnableStepButtons (new int[] {1}, true);

                        // turn these off explicity
                        _sequencePane.setEnableStepButtons (new int[] {2}, false);
                    }
                    else if (index == 2) // certificates panel
                    {
                        // turn these on
                        _sequencePane.setEnableStepButtons (new int[] {1,2}, true);
                    }
                }
                
                // Order matters for the LDAP step. The Back block above switches step 2 off even
                // when Next had just switched it on, so when both buttons are enabled this block
                // turns steps 1 and 2 back on.
                if (nextEnabled && backEnabled)
                {
                    nextBackOrBoth = "BackNext";

                    if (index == 1) 
                    {
                        _sequencePane.setEnableStepButtons (new int[] {1, 2}, true);
                    }
                }
               
                // Relays the button string as code 10 when every panel needed is finished,
                // otherwise as code 9.
                if (finish)
                    super.eventOccurred (this, new String (nextBackOrBoth), MVEventListener.EVENT_COMPLETE);
                else
                    super.eventOccurred (this, new String (nextBackOrBoth), MVEventListener.EVENT_INCOMPLETE);

                performSuper = true;
            }
        }
        
        // Only other event codes, and code 1 with data that is not a Map, reach the superclass.
        return (performSuper ? true : super.eventOccurred (source, data, e));
    }


    /**
     * Method getTitle
     *
     * @return  string title
     */
    public String getTitle()
    {
        // determine operation
        String title = "";
        // The map must hold an "operation" entry. Values other than "Add" and "Edit" give an empty
        // title.
        String operation = (String)_hash.get ("operation");

        if (operation.equals ("Add"))
            title = _labels.getString ("CreateMasterAdministratorAccount");
        else if (operation.equals ("Edit"))
            title = _labels.getString ("EditMasterAdministratorAccount");

        // set the client title
        return (title);
    }


    /**
     * Method synchronize
     *
     */
    public void synchronize (final SynchronizationListener base)
    {
        // defer to the conduit to post to a gui thread
        _conduit.post (new Runnable()
        {
            // runnable entry point

            public void run()
            {                    
                // create a synchronization monitor listener
                SynchronizationMonitor monitor = 
                    new SynchronizationMonitor (MasterAdminPanel.this, base, _labels.getString ("ApplyingAdministratorAccountChanges"),
                                                _labels.getString ("FinishedApplyingAdministratorAccountChanges"),
                                                _labels.getString ("ErrorApplyingAdministratorAccountChanges"),
                                                true);


                // LDAP is synchronized before admin. If the LDAP call throws, admin is not
                // synchronized, and either failure goes to the same monitor.
                try
                {
                    // synchronize the two panels
                    ((LDAPPanel)_ldapProxy).onSynchronize (monitor);
                    ((AdministratorPanel)_adminProxy).onSynchronize (monitor);
                }
                catch (MethodException e)
                {
                    // method error occurred
                    monitor.methodFailed (e);
                }     
                catch (RuleException e)        
                {
                    // rule error occurred
                    monitor.ruleFailed (e);
                }
            }
        });
    }


    /**
     * Method shutDown
     *
     */
    public void shutDown()
    {
        // shut down on exit
        _adminProxy.shutDown();
        // The child proxies are shut down before the superclass.
        _ldapProxy.shutDown();
        _certificatesProxy.shutDown();

        super.shutDown();
    }



    /**
     * Method setButtonState
     *
     * @param   state                  state for buttons
     */
    public void setButtonState (boolean state)
    {
        // INTERFACE METHOD
    }


    /**
     * Method setButtonIndex
     *
     * @param   index                  index of the first button (1st should be 0) - other indexes thereafter
     */
    public void setButtonIndex (int index)
    {
        // The index is ignored. The selection is read back from the sequence pane.
        panelSelection();
    }


    /**
     * Method panelSelection
     *
     * Shows the panel selected in the sequence pane and updates the button state.
     */
    void panelSelection()
    {
        Map panelHash = null;
        int pane = 0;

        pane = _sequencePane.getSelectedIndex();

        switch (pane)
        {
            case 0:  // show admin pane
                panelHash = _adminHash;
                _cardPane.show (_visualPanel, "0");
                break;


            case 1:  // show ldap 
                panelHash = _ldapHash;
                _cardPane.show (_visualPanel, "1");
                break;


            case 2:  // show certificates
                // Certificates info is fetched fresh on every selection. Admin and LDAP use the
                // info cached from their last event, which is null until they report, and then no
                // button state is relayed.
                panelHash = _certHash = ((CertificatesPanel)_certificatesProxy).getPanelInfo();
                _cardPane.show (_visualPanel, "2");
                break;
        }

        if (panelHash != null)
        {
            int index = 0;

            // look for the button state
            Map buttonHash = (Map)panelHash.get ("buttonState");

            // determine any/all finished states
            boolean finish = allProxiesFinished();

            // determine button state(s)
            boolean nextEnabled = ((Boolean)buttonHash.get ("Next")).booleanValue();
            boolean backEnabled = ((Boolean)buttonHash.get ("Back")).booleanValue();

            // get the index into the panel
            index = ((Integer)panelHash.get ("panel")).intValue();
    
            // used to set the done button
            String nextBackOrBoth = "";
    
            // Same precedence as in eventOccurred, but step enablement is left unchanged here.
            if (nextEnabled) nextBackOrBoth = "Next";
            if (backEnabled) nextBackOrBoth = "Back";
            if (nextEnabled && backEnabled) nextBackOrBoth = "BackNext";
    
            if (finish)
                super.eventOccurred (this, new String (nextBackOrBoth), MVEventListener.EVENT_COMPLETE);
            else
                super.eventOccurred (this, new String (nextBackOrBoth), MVEventListener.EVENT_INCOMPLETE);
        }
    }


    /**
     * Method allProxiesFinished
     *
     */
    private boolean allProxiesFinished()
    {
        // local variables 
        boolean finish = false;
        Map panelHash;

        // determine our sub-proxies' finished state
        List proxyHashes = new ArrayList ();
        
        proxyHashes.add (((AdministratorPanel)_adminProxy).getPanelInfo());
        proxyHashes.add (((LDAPPanel)_ldapProxy).getPanelInfo());
        proxyHashes.add (((CertificatesPanel)_certificatesProxy).getPanelInfo());

        // determine any/all finished states
        Iterator iter = proxyHashes.iterator();


        while (iter.hasNext())
        {
            panelHash = (Map)iter.next();

            // Walks admin, LDAP, then certificates. It stops with false at the first unfinished
            // panel, or with true at the first finished panel whose Next is off, so later panels
            // are not consulted. For example, admin with Finish=true and Next=false gives true
            // whatever LDAP reports.
            if (!(finish = proxyFinished (panelHash)) || !nextProxyRequired (panelHash)) break;
        }

        return (finish);
    }


    /**
     * Method nextProxyRequired
     *
     * @param   panelHash              panel hash for test 
     *
     */
    private boolean nextProxyRequired (Map panelHash)
    {
        // local variables 
        boolean nextProxyRequired = false;
        Map buttonHash;
        
        // determine proxies finished state
        if (panelHash != null)
        {            
            // look for the button state
            buttonHash = (Map)panelHash.get ("buttonState");

            // determine state if we need to continue
            nextProxyRequired = ((Boolean)buttonHash.get ("Next")).booleanValue();
        }

        // return the state
        return (nextProxyRequired);
    }


    /**
     * Method proxyFinished
     *
     * @param   panelHash              panel hash for test 
     *
     */
    private boolean proxyFinished (Map panelHash)
    {
        // local variables 
        boolean finished = true;
        Map buttonHash;

        // determine proxies finished state
        if (panelHash != null)
        {
            // look for the button state
            buttonHash = (Map)panelHash.get ("buttonState");

            // determine state if we need to continue
            finished = ((Boolean)buttonHash.get ("Finish")).booleanValue();
        }

        // return the state
        return (finished);
    }
}
