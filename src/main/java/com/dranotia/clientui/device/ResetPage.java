/*
 * Builds a task panel that sends a "reset" method call to every known printer or to every known
 * print server, after an optional yes/no confirmation. The constructor first checks every
 * semicolon-separated target for authorization and authentication; only when both pass are the
 * reset and help buttons built, otherwise a message label is shown instead. initialize() fetches
 * the user's persistent-data object, follows its ConfirmDeviceReset setting through event(), and
 * discovers device categories and names in two phases. Reset calls are counted down by the
 * MethodListener callbacks, which re-enable the buttons at zero and treat a false return value as
 * a failure. shutDown() removes the settings observer.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Task page that allows the user to reset devices.
 */
public class ResetPage extends MVPanel
    implements EventListener, MethodListener, DataListener
{
    /**
     * Name of the object returned by the GetPersistentData rule; shutDown() needs it again to
     * remove the observer added in initialize().
     */
    String _persistentData;
    String _target;
    Vector _printservers = new Vector(20, 20);
    Vector _printers = new Vector(20, 20);
    /**
     * Calls still awaiting a callback, set to the list size when a batch starts and decremented
     * once per result.
     */
    int _outstandingPrinterCalls, _outstandingPrintServerCalls;
    MVPButton _resetPrintersButton, _resetPrintServersButton;
    /**
     * Device name to display name from getName, used in every status and error message.
     */
    Hashtable _names = new Hashtable(50);
    /**
     * Whether a confirmation dialog precedes each reset batch; true until the stored setting is
     * read or an event changes it.
     */
    boolean _confirmReset = true;
    /**
     * Authorization result of the last target checked in the constructor; false by default, so a
     * Target with no entries shows the unauthorized message.
     */
    boolean _state;
    /**
     * Authorized device list stored by dataUpdate(); checkTargetAuthorizedState treats a device
     * whose name is a key here as authorized.
     */
    Hashtable _localConduitDeviceList = new Hashtable();
    /**
     * Authentication result of the last target checked; true by default, so a Target with no
     * entries passes this check.
     */
    boolean _authenticationFlag = true;
    private LocalConduit _localConduit = LocalConduit.getInstance();

    public ResetPage(OutputConduit conduit, Hashtable params)
    {
        super(conduit);
        _target = (String)params.get("Target");

        setLayout(new BorderLayout());

        ImageIcon resetIcon = null;
        try
        {
            resetIcon = new ImageIcon(ImageLoader.getImage("/graphics/tasks/RD.gif"));
        }
        catch (IOException ioe)
        {
            System.err.println("Error loading reset icon: " + ioe.getMessage());
        }

        // Stops at the first target that is not authorized, leaving _state false; otherwise _state
        // holds the last target's result.
        StringTokenizer st = new StringTokenizer(_target, ";");
        while (st.hasMoreTokens())
        {
            _state = checkTargetAuthorizedState(st.nextToken());
            if (_state == false) // One of the target doesn't have authorization.
            {
                break;
            }
        }

        // Re-splits the same string because the first tokenizer is consumed; stops at the first
        // target that fails authentication.
        st = new StringTokenizer(_target, ";");
        while (st.hasMoreTokens())
        {
            _authenticationFlag = checkTargetAuthenticationState(st.nextToken());
            if (_authenticationFlag == false) // One of the target doesn't have authentication flag.
            {
                break;
            }
        }
        // Authentication is tested first, so an unauthenticated target shows its label even when
        // authorization also failed. The buttons exist only in this branch, which is why
        // initialize() checks them for null.
        if ( _authenticationFlag == true )
        {
            if (_state == true)
            {
                JPanel buttons = new JPanel(new GridBagLayout());
                buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                buttons.setBackground(Color.white);

                GridBagConstraints c = new GridBagConstraints();
                c.anchor = GridBagConstraints.NORTHWEST;
                c.insets = new Insets(0, 0, 0, 10);
                c.weighty = 1;
                c.gridy = 0;

                _resetPrintersButton = new MVPButton("ResetPrinters", resetIcon);
                // Both buttons start disabled until initialize() finds devices of the matching
                // category.
                _resetPrintersButton.setEnabled(false);
                _resetPrintersButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onResetPrinters();
                    }
                });
                c.weightx = 0;
                c.gridx = 0;
                buttons.add(_resetPrintersButton, c);

                _resetPrintServersButton = new MVPButton("ResetPrintServers", resetIcon);
                _resetPrintServersButton.setEnabled(false);
                _resetPrintServersButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onResetPrintServers();
                    }
                });

                c.weightx = 0;
                c.gridx = 1;
                buttons.add(_resetPrintServersButton, c);

                c.weightx = 1;
                c.gridx = 2;
                c.anchor = GridBagConstraints.WEST;
                MVPHelpButton help = new MVPHelpButton(_resetPrintServersButton, "Reset");
                help.setBackground(Color.white);
                buttons.add(help, c);

                add(buttons, BorderLayout.NORTH);
            }
            else // _state == false
            {
                JPanel buttons = new JPanel(new GridBagLayout());
                buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                buttons.setBackground(Color.white);

                GridBagConstraints c = new GridBagConstraints();
                c.anchor = GridBagConstraints.NORTHWEST;
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1;
                c.weighty = 1;
                buttons.add(new MVPLabel("Oneormoreunauthorizeddevices"), c);

                add(buttons, BorderLayout.NORTH);

                // Asks the event thread to lay out and repaint the panel so the added label is
                // shown.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        ResetPage.this.revalidate();
                        ResetPage.this.repaint();
                    }
                });
            }
        }
        else // _authenticationFlag == false
        {
            JPanel buttons = new JPanel(new GridBagLayout());
            buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            buttons.setBackground(Color.white);

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            buttons.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), c);

            add(buttons, BorderLayout.NORTH);

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ResetPage.this.revalidate();
                    ResetPage.this.repaint();
                }
            });
        }
    }

    /**
     * Callback for EventListener interface. Receives events from the GUI
     * object that we are observing to tell us if we're supposed to display a
     * message to confirm the reset action
     */
    public void event(String object, String event, Element evt)
    {
        // Stores the element's boolean value; the object and event names are not checked, so any
        // event delivered here changes the setting.
        _confirmReset = evt.booleanValue();
    }

    public void initialize()
    {
        // get the GUI object so we can observe the setting for
        // confirming a reset
        try
        {
            // The GetPersistentData rule called with "user" yields the name of the object holding
            // personal settings.
            _persistentData = _conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();

            // add observer and initialize setting
            _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this);
            // If reading the setting fails, _confirmReset keeps its default of true and the dialog
            // is shown.
            try
            {
                event(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset",
                    _conduit.callMethod(_persistentData, "getData", (new ListElem()).add("MarkVision").add(
                        "PersonalSettings.ConfirmDeviceReset")));
            }
            catch (MethodException me)
            {}

            Vector targets = new Vector(20, 20);
            StringTokenizer st = new StringTokenizer(_target, ";");
            while (st.hasMoreTokens())
            {
                targets.addElement(st.nextToken());
            }

            // Phase 0 asks for category, name and connected devices of the given targets and
            // collects newly seen connected devices; phase 1 asks only for category and name of
            // those, so discovery goes one level deep. Example: Target "A;B" where A lists P as
            // connected gives a six-key request, then a two-key request for P.
            for (int phase = 0; phase < 2; phase++)
            {
                // build request
                Vector request = new Vector(targets.size(), 1);
                for (Enumeration e = targets.elements(); e.hasMoreElements();)
                {
                    String dev = (String)e.nextElement();
                    request.addElement(dev + ".category");
                    request.addElement(dev + ".getName");

                    if (phase == 0)
                    {
                        request.addElement(dev + ".connectedDevices");
                    }
                }

                // In phase 1 this skips the fetch when phase 0 found no new connected devices.
                if (request.size() > 0)
                {
                    Hashtable data = _conduit.getData(request);

                    // iterate through devices to capture names, category, and
                    // connected devices
                    Enumeration e2 = ((Vector)targets.clone()).elements();
                    // Emptied after taking a copy to iterate, then refilled inside the loop with
                    // the next phase's devices.
                    targets.removeAllElements();
                    while (e2.hasMoreElements())
                    {
                        String dev = (String)e2.nextElement();

                        // update category list
                        String cat = ((Element)data.get(dev + ".category")).stringValue();
                        // Devices of any other category still get a name but join neither list, so
                        // no button acts on them.
                        if (cat.equals("PrintServer"))
                        {
                            _printservers.addElement(dev);
                        }
                        else if (cat.equals("Printer"))
                        {
                            _printers.addElement(dev);
                        }

                        // update name
                        _names.put(dev, ((Element)data.get(dev + ".getName")).stringValue());

                        if (phase == 0)
                        {
                            ElementIterator i = ((Element)data.get(dev + ".connectedDevices")).iterator();
                            while (i.hasNext())
                            {
                                // add connected device
                                String connDev = i.next().getChild("name").stringValue();
                                // Skips devices already sorted into a list, already queued, or
                                // requested in this phase (such as a target later in the list), so
                                // no device is queried twice.
                                if (!_printservers.contains(connDev) && !_printers.contains(connDev)
                                    && !targets.contains(connDev)
                                    && !request.contains(connDev + ".category"))
                                {
                                    targets.addElement(connDev);
                                }
                            }
                        }
                    }
                }
            }

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() {
                	// The null check covers the unauthorized and unauthenticated cases, where the
                	// constructor built no buttons; each button is enabled only if its list has
                	// entries.
                	if (_resetPrintersButton != null) {
                		_resetPrintServersButton.setEnabled(_printservers.size() > 0);
                		_resetPrintersButton.setEnabled(_printers.size() > 0);
                	}
                }
                
            });
        }
        catch (OutputConduitException ex)
        {
            // A conduit failure is reported as an error message, and the buttons stay disabled.
            eventOccurred(this, ex.toString(), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    /**
     * Callback for MethodListener interface.
     */
    public void methodFailed(MethodException e)
    {
        // Any object not in the printer list is counted as a print-server call. When the count
        // reaches zero, that batch's button is re-enabled and the other is enabled only if its
        // list has entries.
        if (_printers.contains(e.getObjName()))
        {
            if (--_outstandingPrinterCalls == 0)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _resetPrintersButton.setEnabled(true);
                        _resetPrintServersButton.setEnabled(_printservers.size() > 0);
                    }
                });
            }
        }
        else
        {
            if (--_outstandingPrintServerCalls == 0)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _resetPrintersButton.setEnabled(_printers.size() > 0);
                        _resetPrintServersButton.setEnabled(true);
                    }
                });
            }
        }

        // Reported for each failed device, including false results routed here from
        // methodSucceeded().
        eventOccurred(this, MessageFormat.format(_labels.getString("ErrorResetingX"), _names.get(e.getObjName())),
            MVEventListener.EVENT_ERRORMESSAGE);
    }

    /**
     * Callback for MethodListener interface.
     */
    public void methodSucceeded(String objName, String methodName, ListElem params, Element returnValue)
    {
        // A reset counts as finished only when it returns true; false goes through methodFailed()
        // with a new MethodException, so the counter is still decremented exactly once and an
        // error is shown instead of a finished message.
        if (returnValue.booleanValue())
        {
            if (_printers.contains(objName))
            {
                if (--_outstandingPrinterCalls == 0)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            _resetPrintersButton.setEnabled(true);
                            _resetPrintServersButton.setEnabled(_printservers.size() > 0);
                        }
                    });
                }
            }
            else
            {
                if (--_outstandingPrintServerCalls == 0)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            _resetPrintersButton.setEnabled(_printers.size() > 0);
                            _resetPrintServersButton.setEnabled(true);
                        }
                    });
                }
            }

            eventOccurred(this, MessageFormat.format(_labels.getString("FinishedResetingX"), _names.get(objName)),
                MVEventListener.EVENT_STATUSMESSAGE);
        }
        else
        {
            methodFailed(new MethodException(objName, methodName, params, null));
        }
    }

    public void shutDown()
    {
        // remove the GUI observer
        try
        {
            // Uses the same object and setting names as initialize() so the registration made
            // there is the one removed; a NullPointerException is swallowed and shutDown() returns
            // quietly.
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this,
                new RemoveObserverAdapter());
        }
        catch (NullPointerException pe)
        {}
    }

    protected void onResetPrinters()
    {
        // When confirmation is off the dialog is skipped; otherwise only a Yes answer starts the
        // batch, and No or closing the dialog leaves the buttons as they were.
        if (!_confirmReset
            || JOptionPane.showConfirmDialog(this, _labels.getString("VerifyReset"),
                _labels.getString("ConfirmDeviceReset"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
        {
            // Disabling both buttons keeps a second batch from starting before every callback of
            // this one has arrived.
            _resetPrintersButton.setEnabled(false);
            _resetPrintServersButton.setEnabled(false);
            // Set before any call is issued so each callback has a count to decrement.
            _outstandingPrinterCalls = _printers.size();
            for (Enumeration e = _printers.elements(); e.hasMoreElements();)
            {
                String printer = (String)e.nextElement();
                eventOccurred(this, MessageFormat.format(_labels.getString("ResetingX"), _names.get(printer)),
                    MVEventListener.EVENT_STATUSMESSAGE);
                _conduit.callMethod(printer, "reset", this);
            }
        }
    }

    protected void onResetPrintServers()
    {
        if (!_confirmReset
            || JOptionPane.showConfirmDialog(this, _labels.getString("VerifyReset"),
                _labels.getString("ConfirmDeviceReset"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
        {
            _resetPrintersButton.setEnabled(false);
            _resetPrintServersButton.setEnabled(false);
            // Same pattern as onResetPrinters, using the print-server counter that the callbacks
            // select for any object outside the printer list.
            _outstandingPrintServerCalls = _printservers.size();
            for (Enumeration e = _printservers.elements(); e.hasMoreElements();)
            {
                String printserver = (String)e.nextElement();
                eventOccurred(this, MessageFormat.format(_labels.getString("ResetingX"), _names.get(printserver)),
                    MVEventListener.EVENT_STATUSMESSAGE);
                _conduit.callMethod(printserver, "reset", this);
            }
        }
    }

    /**
     * Returns true for a null or empty name and for a name whose part after the first 22
     * characters starts with prtSnmp. Otherwise it picks the name to query: for a part starting
     * with prt, the name of the last map entry in the device's connected devices; for any other
     * name, the key itself. It then returns that name's getDeviceAuthenticationState value, and
     * false if any lookup or cast throws.
     */
    boolean checkTargetAuthenticationState(Object key)
    {
        boolean retval = false;
        String originalName = new String();

        String dev = (String)key;
        Vector reqAsset = new Vector(1, 1);
        reqAsset.addElement("SessionBased.AuthorizedDeviceList");
        // The reply to this request is not read here; dataUpdate() stores it in
        // _localConduitDeviceList when it is delivered.
        _localConduit.getData(reqAsset, this);

        if (dev == null || dev.equals(""))
        {
            retval = true;
        }
        else
        {
            String devType = dev.substring(22);

            if (devType.startsWith("prtSnmp"))
            {
                retval = true;
            }
            else
            {
                if (devType.startsWith("prt"))
                {
                    // get the printer name from the connected devices to search in
                    // SessionBased DataSource
                    try
                    {
                        ElementIterator e = _conduit.getData(dev + ".connectedDevices").iterator();
                        while (e.hasNext())
                        {
                            // Non-map entries are skipped, and when several map entries exist the
                            // last one wins.
                            Element n = e.next();
                            if (n instanceof MapElem)
                            {
                                originalName = n.getChild("name").stringValue();
                            }
                        }
                    }
                    catch (Exception e)
                    {}
                }
                else
                {
                    originalName = (String)key;
                }

                boolean authenticatedState = false;
                // Any exception, including a result that is not a BooleanElem, leaves retval
                // false.
                try
                {
                    BooleanElem authenticState = (BooleanElem)(_conduit.getData(originalName
                        + ".getDeviceAuthenticationState"));
                    authenticatedState = authenticState.booleanValue();

                    if (authenticatedState)
                    {
                        retval = true;
                    }
                    else
                    {
                        retval = false;
                    }
                }
                catch (Exception e)
                {}
            }
        }

        return retval;
    }

    /**
     * Returns true without any lookup for a null or empty name and for a prtSnmp type. Otherwise
     * it picks the name to query the same way as checkTargetAuthenticationState and returns true
     * when that name's getAdapterAuthorizedState is true or the name is a key of
     * _localConduitDeviceList; any exception gives false.
     */
    boolean checkTargetAuthorizedState(Object key)
    {
        boolean retval = false;
        String originalName = new String();

        String dev = (String)key;
        if (dev == null || dev.equals(""))
        {
            return true;
        }

        String devType = dev.substring(22);

        if (devType.startsWith("prtSnmp"))
        {
            return true;
        }

        Vector reqAsset = new Vector(1, 1);
        reqAsset.addElement("SessionBased.AuthorizedDeviceList");
        // Only the table that dataUpdate() has stored by the time of the check below is consulted.
        _localConduit.getData(reqAsset, this);

        if (devType.startsWith("prt"))
        {
            // get the printer name from the connected devices to search in
            // SessionBased DataSource
            try
            {
                ElementIterator e = _conduit.getData(dev + ".connectedDevices").iterator();
                while (e.hasNext())
                {
                    Element n = e.next();
                    if (n instanceof MapElem)
                    {
                        originalName = n.getChild("name").stringValue();
                    }
                }
            }
            catch (Exception e)
            {}
        }
        else
        {
            originalName = (String)key;
        }

        boolean authorize = false;
        BooleanElem state;
        try
        {
            state = (BooleanElem)(_conduit.getData(originalName + ".getAdapterAuthorizedState"));
            authorize = state.booleanValue();
            boolean adapter = false;
            adapter = _localConduitDeviceList.containsKey(originalName);

            if (authorize || adapter)
            {
                retval = true;
            }
            else
            {
                retval = false;
            }
        }
        catch (Exception e)
        {}

        return retval;
    }

    /**
     * A failed request for the authorized list is ignored, so _localConduitDeviceList keeps its
     * previous contents.
     */
    public void dataRequestFailed(GetDataException ex)
    {}

    public void dataUpdate(Hashtable data)
    {
        // Replaces the whole table only when the reply has an AuthorizedDeviceList child;
        // otherwise the previous table stays.
        MapElem ret = (MapElem)data.get("SessionBased.AuthorizedDeviceList");
        if (ret.hasChild("AuthorizedDeviceList"))
        {
            _localConduitDeviceList = (Hashtable)ret.getChild("AuthorizedDeviceList").objectValue();
        }
    }
}
