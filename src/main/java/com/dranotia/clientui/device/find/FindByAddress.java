/*
 * Finds devices by IP address or host name. It either filters the devices the server already knows
 * or, when the text names an address range or nothing matches, starts network discovery tasks
 * through the conduit. getDataEntryPanel builds the editable combo box, whose AddressDocument
 * validates the typed text. initialize then checks the discovery privilege and loads the community
 * names and the recently used addresses, and onFind saves the history and chooses between
 * filtering and startDiscovery. Running tasks are counted in _discoveries; the taskStatus observer
 * added for the first task is removed when the count returns to zero, and then the result is
 * broadcast and the inputs are re-enabled.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.AddressTable;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MacComboBoxEditor;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.BadLocationException;

/**
 * The Find->Device/Server->By Address panel.  
 **/
public class FindByAddress extends FindByFilter implements EventListener
{ 
    /**
     * Defaults used until a community-names event from the global persistent data replaces them;
     * both names go into every address entry built by onFind and startDiscovery.
     */
    static final String DEFAULT_READCOMMUNITYNAME  = "public";
    static final String DEFAULT_WRITECOMMUNITYNAME = "public";


    protected ConvSortedTable _table;

    /** Name of the global persistent data object. **/
    String _persistentGlobalData;

    /** Label used for the textfield and combo box below. **/
    MVPLabel   _addressLabel;
    /** Combo box of IP and IPX addresses to search for. **/
    MVPComboBox _address;

    /** String to store the current user **/
    String current_user;
    
    /** Keep track of how many discoveries we've started. **/
    int _discoveries = 0;
    /** Read Community Name used for discovery **/
    String _readCommunityName  = DEFAULT_READCOMMUNITYNAME;
    /** Write Community Name used for discovery **/
    String _writeCommunityName = DEFAULT_WRITECOMMUNITYNAME;
    /**
     * Id of the most recently started discovery task, obtained from the discovery service in
     * startDiscovery. broadcastFoundNetworkMessage and onStop look it up in the server's active
     * discovery list to remove it. Only the latest id is held, so each new start overwrites it.
     */
    StringElem seTaskId;
    
    /**
     * Set by initialize: true when the user or the user's first group holds the quick-find
     * discovery privilege, or when no security rule exists. When false, onFind only filters known
     * devices and no global community-name observer is registered.
     */
    boolean _hasDiscoveryPrivilege;

    AddressTable _addressTable;
    
    /**
     * Stores nothing itself; only passes the conduit to FindByFilter.
     */
    public FindByAddress(OutputConduit conduit)
    {
        super(conduit);
    }

    /**
     * Listen for community name changes and discovery task status events.
     * 
     * @param objName the name of the proxy rule that the message came from.
     * @param eventName the name of the event.
     * @param event the data associated with the event.
     **/
    public void event(final String objName, final String eventName, final Element event)
    {
        // The superclass handles the event first; the branches below only react to community-name
        // updates and to discovery task status.
        super.event(objName, eventName, event);
        if (eventName.equals("MarkVision.FindByAddressCommunityNames"))
        {
            // The event is a map with read and write children. initialize feeds the stored value
            // through this same method, so the first load and later changes take one path.
            _readCommunityName  = event.getChild("read").stringValue();
            _writeCommunityName = event.getChild("write").stringValue();
        }
        else if(eventName.equals("taskStatus"))
        {
            // Any ObjectStoreException while reading the event children is swallowed, so a
            // malformed status leaves the discovery count unchanged.
            try
            {
                // A task status event is a list whose first child is the status text and whose
                // second child is the task id.
                String status = event.getChild(0).stringValue();
                String id     = event.getChild(1).stringValue();
         
                // Tasks whose id starts with slpDiscovery are ignored and never change the count.
                if (!id.startsWith("slpDiscovery"))
                {
                    // Both stop pending and complete count as the end of a task; each such event
                    // lowers the count of running discoveries by one.
                    if(status.equals("stop pending")||(status.equals("complete")))
                    {
                      _discoveries--;
                        // Only the end of the last running discovery removes the observer and
                        // restores the UI. With two tasks started, the first completion leaves the
                        // count at 1 and does nothing more.
                        if (_discoveries == 0)
                        {
                          // The cleanup calls the server, so it is posted to the conduit's thread;
                          // the component changes are then handed to the Swing event thread below.
                          _conduit.post(new Runnable() {
                            public void run()
                            {
                                // Removes the observer that startDiscovery added when the count
                                // was zero, naming the event's source as the rule.
                                _conduit.removeObserver(objName,
                                                        "taskStatus",
                                                        FindByAddress.this,
                                                        new RemoveObserverAdapter());
                                eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFinished"), MVEventListener.EVENT_STATUSMESSAGE);
                                eventOccurred(FindByAddress.this, new String(), MVEventListener.EVENT_NOTBUSY);
                                // Reports the device count of the filtered folder and removes the
                                // finished task id from the server's active list.
                                broadcastFoundNetworkMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run()
                                    {
                                        // Re-enables the inputs that startDiscovery disabled at
                                        // its start.
                                        _address.setEnabled(true);
                                        enableFind(true);
                                    }
                                });
                            }
                          });
                        }
                    }
                }
              }catch (ObjectStoreException e) {}
         }
    }

    /**
     * Checks the discovery privilege, loads the community names and the
     * recently used addresses.
     **/
    public void initialize()
    {
        // The privilege check comes first because it decides whether the global community names
        // are loaded at all.
        super.initialize();
        // An OutputConduitException anywhere in this block disables the whole panel, and a
        // NullPointerException is swallowed without any change.
        try
        {
            // A RuleException raised in this block, such as from GetCurrentUser, is taken to mean
            // there is no security module, so discovery is allowed.
            try
            {
              // Get the current user
              String curUser = _conduit.callRule("GetCurrentUser").stringValue();
              // The privilege is probed by calling getPrivilege on the user. A normal return means
              // it is granted; a MethodException means the user does not hold it directly.
              try
              {
                ListElem params = new ListElem();
                params.add("DiscoveryUsingQuickFind");
                _conduit.callMethod(curUser,
                                    "getPrivilege",
                                    params);
                // If we reach here, the current user can discover
                _hasDiscoveryPrivilege = true;
              }
              catch (MethodException me)
              {
                // Falls back to the user's groups. Only the first group returned is checked, and
                // an empty group list means no privilege.
                Element groups = _conduit.callMethod(curUser,
                                                     "getGroups");
                // Checking to see if there are any groups to check privileges with
                if (groups.getNumChildren() > 0)
                {
                  // Check the first group
                  try
                  {
                    ListElem params = new ListElem();
                    params.add("DiscoveryUsingQuickFind");
                    
                    _conduit.callMethod(groups.getChild(0).stringValue(),
                                        "getPrivilege",
                                        params);
                    // If we made it this far, then the group has discovery privilege
                    _hasDiscoveryPrivilege = true;
                  }
                  catch (MethodException me2)
                  {
                    // If we get here, the user doesn't have permissions to do any discovery
                    _hasDiscoveryPrivilege = false;
                  }
                }
                else
                {
                  // If we made it this far, the current user can't discover
                  _hasDiscoveryPrivilege = false;
                }
              }
            }
            catch (RuleException e)
            {
               // We don't have a security module
              _hasDiscoveryPrivilege = true;
            }
          
            // Only privileged users watch the global community names; shutDown repeats this test
            // before removing that observer.
            if (_hasDiscoveryPrivilege)
            {
              // GetPersistentData with global returns the name of the shared persistent object,
              // which is kept for shutDown.
              _persistentGlobalData = _conduit.callRule("GetPersistentData",new ListElem().add("global")).stringValue();

              _conduit.addObserver(_persistentGlobalData,
                                   "MarkVision.FindByAddressCommunityNames",
                                   this);
              try
              {
                // Pushes the stored names through event() so they take effect at once; a
                // MethodException when nothing is stored keeps the public defaults.
                event(_persistentGlobalData,
                      "MarkVision.FindByAddressCommunityNames",
                      _conduit.callMethod(_persistentGlobalData,
                                                   "getData",
                                                   new ListElem().add("MarkVision").add("FindByAddressCommunityNames")));
              }
              catch (MethodException e) {}
            }

            // Recent addresses come from the panel's own persistent data, not the global object,
            // and onFind writes them back after each search.
            try
            {
                // Load the recently used addresses into the combo box
                final LinkedList recentEntries = new LinkedList();
                // The stored value is a list of address strings, most recent first, in the order
                // onFind saves the model.
                ElementIterator it = _conduit.callMethod(_persistentData,
                                                              "getData",
                                                              new ListElem().add("MarkVision").add("FindByAddress")).iterator();
                while (it.hasNext())
                {
                    recentEntries.add(it.next().stringValue());
                }

                // The list is read from the server here, and only the copied entries are touched
                // on the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();

                        Iterator iter = recentEntries.iterator();
                        int i = 0;
                        // At most _pulldownSize entries are added; with a size of 5 and 8 stored
                        // entries, only the first 5 appear.
                        while ((iter.hasNext()) && (i < _pulldownSize))
                        {
                            model.addElement(iter.next());
                            i++;
                        }

                        // Clears the selection so the text field starts empty instead of showing
                        // the newest history entry.
                        _address.setSelectedItem(null);
                        // The combo box was created disabled in getDataEntryPanel and now follows
                        // the panel's enabled state.
                        _address.setEnabled(isEnabled());
                  }
                });
            }
            catch (final MethodException e)
            {
                // Without stored history the combo box is still enabled to match the panel.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        _address.setEnabled(isEnabled());
                  }
                });
            }
        }
        catch (OutputConduitException e)
        {
            // A conduit failure disables the panel, its combo box and its label.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    setEnabled(false);
              }
            });
        }
        catch (NullPointerException e)
        {
            // Eat this error...
        }
    }
        

    /**
     * Turns on/off the address combobox.
     **/
    public void setEnabled(boolean isEnabled)
    {
        // Requires getDataEntryPanel to have created _address and _addressLabel; the label is
        // toggled with the combo box so both grey out together.
        super.setEnabled(isEnabled);

        _address.setEnabled(isEnabled);
        _addressLabel.setEnabled(isEnabled);
    }

    /**
     * Removes the observers registered by this panel.
     **/
    public void shutDown()
    {
        // Observers are removed under the conditions they were added: the global one only with the
        // discovery privilege, the taskStatus one only while discoveries are counted.
        super.shutDown();
        RemoveObserverAdapter removeObserver = new RemoveObserverAdapter();
        if (_hasDiscoveryPrivilege)
        {
          try
          {
            // Any NullPointerException from this removal is swallowed so the rest of the shutdown
            // still runs.
            _conduit.removeObserver(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames", this, removeObserver);
          }
          catch (NullPointerException e)
          {
            // Eat this error...
          }
        }

        // A positive count means startDiscovery registered the taskStatus observer on
        // discoveryService and event() has not yet removed it.
        if (_discoveries > 0)
        {
            _conduit.removeObserver("discoveryService", "taskStatus", this, removeObserver);
           
            // Unset the Find string in the Status Bar
            eventOccurred(this,new String(),MVEventListener.EVENT_NOTBUSY);
        }
    }


    /**
     * Sends out a message to the rest of the GUI about what this panel is 
     * finding.  Gets called before setFilter().
     **/
    protected void broadcastFindingMessage()
    {
        // Names the search string and the server as the place searched; the filter-only paths send
        // it before filtering.
        eventOccurred(this,
                      MessageFormat.format(_labels.getString("QuickFindFinding"), getFindString(), _labels.getString("QuickFindServer")),
                      MVEventListener.EVENT_STATUSMESSAGE);

    }

    /**
     * Sends out a message to the rest of the GUI that this panel is
     * searching the network. Gets called before startDiscovery().
     **/
     
    protected void broadcastFindingNetworkMessage()
    {
        // Same message, with the network as the place searched; it is sent just before a discovery
        // starts.
        eventOccurred(this,
                      MessageFormat.format(_labels.getString("QuickFindFinding"), getFindString(), _labels.getString("QuickFindNetwork")),
                      MVEventListener.EVENT_STATUSMESSAGE);

    }

    /**
     * Sends out a message to the rest of the GUI about what this panel found.     
     * Gets called after the discoveries are done and we removed the observer from discoveryService.
     **/
    protected void broadcastFoundNetworkMessage()
    {
        try
        {
            // Reads the device count of the inherited _filteredFolder from the server.
            int count = _conduit.callMethod(_filteredFolder, "getDeviceCount").intValue();
            String text = getSearchText();
            if (count != 0)
            {
                if (text == null)
                    eventOccurred(this,
                                  MessageFormat.format(_labels.getString("QuickFindFoundXDevices"), String.valueOf(count), _labels.getString("QuickFindNetwork")),
                                  MVEventListener.EVENT_STATUSMESSAGE);
                else
                    eventOccurred(this,
                                  MessageFormat.format(_labels.getString("QuickFindFoundXDevicesWith"), String.valueOf(count), text, _labels.getString("QuickFindNetwork")),
                                  MVEventListener.EVENT_STATUSMESSAGE);
            }
            else
            {
                if (text == null)
                    eventOccurred(this,
                                  MessageFormat.format(_labels.getString("QuickFindNotFound"), _labels.getString("QuickFindNetwork")),
                                  MVEventListener.EVENT_STATUSMESSAGE);
                else
                    eventOccurred(this,
                                  MessageFormat.format(_labels.getString("QuickFindNotFoundWith"), text, _labels.getString("QuickFindNetwork")),
                                  MVEventListener.EVENT_STATUSMESSAGE);
            }             
            System.out.println("Task completed=" +  seTaskId);
            // The finished task's id is then removed from the server's active discovery list.
            // RemoveActiveDiscoveryId takes a position rather than an id, so the loop finds the
            // index first.
            ListElem list = (ListElem) _conduit.callRule("GetActiveDiscoveryId",
                                                         new ListElem());
            int numChildren = list.getNumChildren();
            System.out.println("No of Children="+ numChildren);
            if (numChildren > 0)
            {
                for(int i = 0; i < numChildren ; i++)
                {
                    String id = list.getChild(i).stringValue();
                    // Only seTaskId is matched; for a list [a, b] with seTaskId b, index 1 is
                    // removed.
                    if (id.equals(seTaskId.stringValue()))
                    {
                        System.out.println("Removed=" + i);
                       _conduit.callRule("RemoveActiveDiscoveryId",
                                         new ListElem().add(i));
                       System.out.println("Successfully Removed=" + i);
                       // At most one entry is removed per call.
                       break;
                    }                    
                }
            }
            // Find becomes available again and Stop unavailable once the result has been reported.
            _findButton.setEnabled(true);
            _stopButton.setEnabled(false);
        }
        catch (final MethodException e)
        {
            // A MethodException from the count query disables the panel.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    setEnabled(false);
                  }});
        }
        catch (final RuleException re)
        {
          re.printStackTrace();
        }
    }

    /**
     * Builds a two-row grid: the label and help button on the first row, the combo box spanning
     * both columns on the second.
     */
    protected JComponent getDataEntryPanel()
    {
        JPanel panel = new JPanel();
        panel.setBackground(Color.white);
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        _address = new MVPComboBox();
        // Starts disabled; initialize enables it once the history has loaded.
        _address.setEnabled(false);
        // the textfield component of the combo box will be assigned after running setEditable
        _addressLabel = new MVPLabel("SelectOrTypeAnAddress", _address);
        // The label takes all spare width (weightx 1.0), which keeps the help button at the right
        // edge of the first row.
        gbc.insets  = new Insets(0,0,5,5);
        gbc.anchor  = GridBagConstraints.NORTHWEST;
        gbc.gridx   = 0;
        gbc.gridy   = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill    = GridBagConstraints.HORIZONTAL;
        panel.add(_addressLabel, gbc);
        
        MVPHelpButton helpButton = new MVPHelpButton(_address, "DiscoverAddress");
        helpButton.setBackground(Color.white);
        
        gbc.gridx   = gbc.gridx + 1;
        gbc.weightx = 0.0;
        gbc.fill    = GridBagConstraints.NONE;
        panel.add(helpButton, gbc);

        // Editing is switched on before the editor is replaced, so typed text goes through the
        // AddressDocument.
        _address.setEditable(true);
        // The document validates the typed text; later code relies on its isValidIP,
        // isValidHostName and getValidatedTextForIP.
        final AddressDocument doc = new AddressDocument(true, true, false, true);

        ComboBoxEditor editor;
        // The editor class follows the look and feel name, and the Mac OS test below overrides
        // both choices.
        if (UIManager.getLookAndFeel().getName().equals("Metal"))
        {
            editor = new MetalComboBoxEditor();
        }
        else
        {
            editor = new BasicComboBoxEditor();
        }

        // Mac OS always uses its own editor
        if (System.getProperty("os.name").startsWith("Mac OS"))
        {
            editor = new MacComboBoxEditor();
        }

        
        // The cast assumes the editor component is a JTextField; every method that reads the
        // address makes the same cast.
        final JTextField textField = (JTextField)editor.getEditorComponent();
        // With the document installed, every read of the address below goes through this
        // validating document.
        textField.setDocument(doc);
        _address.setEditor(editor);
        _addressLabel.setLabelFor(textField);

        // Enables Find when the textfield contents change to a valid host name or IP address
        doc.addDocumentListener(new DocumentListener() {
            // Text seen at the previous change. Find is enabled only when the new text differs
            // from it and is a valid host name or IP address.
            String oldValue = "";
                
            // Insertions and removals run the same check as attribute changes.
            public void insertUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }
                
            public void removeUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e)
            {
                String newValue = textField.getText();

                // Typing the last digit of a valid address enables Find; a change that leaves the
                // text identical, or any invalid text, disables it.
                enableFind(!newValue.equals(oldValue) && (doc.isValidHostName() || doc.isValidIP()));
                oldValue = newValue;
            }
        });

        // Second row: the combo box spans both columns and takes the spare vertical space, so both
        // rows stay at the top.
        gbc.insets  = new Insets(0,0,0,0);
        gbc.weighty = 1.0;
        gbc.gridy   = gbc.gridy + 1;
        gbc.gridx   = 0;
        gbc.gridwidth = 2;
        gbc.fill    = GridBagConstraints.HORIZONTAL;
        gbc.anchor  = GridBagConstraints.NORTHWEST;
        panel.add(_address, gbc);
        
        return panel;
    }

    /**
     * Returns the whole document text, or null only if getText throws BadLocationException; the
     * message builders treat null as no search text.
     */
    protected String getSearchText()
    {
        String findString = null;

        final JTextField textField = (JTextField)_address.getEditor().getEditorComponent();
        AddressDocument doc = (AddressDocument)textField.getDocument();

        try
        {
            findString = doc.getText(0, doc.getLength());
        }
        catch (BadLocationException e) {}

        return findString;
    }

    protected String getFindString()
    {
        // Wraps the raw text in the QuickFindByAddress label for status messages.
        return MessageFormat.format(_labels.getString("QuickFindByAddress"), new Object[]{ getSearchText() });
    }

    /**
     * Get the parameters of the filter in the correct format to be sent to filteredFolder.
     * Filters on the IP address and/or the host name entered by the user.
     * Returns an empty list if the text is neither a valid IP address nor a valid host name.
     **/
    protected ListElem getFilterParameters()
    {
        final JTextField textField = (JTextField)_address.getEditor().getEditorComponent();
        AddressDocument doc = (AddressDocument)textField.getDocument();

        // Built as a flat list of field, value and operator triples: a valid IP adds one triple, a
        // valid host name another.
        ListElem filterParms = new ListElem();
        try
        {
            String findString = doc.getText(0, doc.getLength());

            if (findString.indexOf("*") != -1)
            {
                findString = findString.replace('*', '0');
            }

            if(doc.isValidIP())
            {
                // The IP triple compares the addresses of each device with CONTAINSIPADDRESS.
                filterParms.add("getAddresses.*.ipAddress").add(doc.getValidatedTextForIP()).add("CONTAINSIPADDRESS");
            }
        
            if (doc.isValidHostName())
            {
                // The host name must match exactly.
                filterParms.add("getAddresses.*.hostName").add(findString).add("EQUAL");
            }

            // More than three children means both triples were added (six children), so OR joins
            // them; with a single triple no operator is appended.
            if(filterParms.getNumChildren() > 3)
            {
                // There is more than one filter parameter, and ListElems are combined using OR
                filterParms.add("OR");
            }
            
        }
        catch (BadLocationException e) {}

        // Empty when the text is neither a valid IP nor a valid host name.
        return filterParms;
    }
 
    /**
     * Asks for confirmation, then stops every discovery id the server lists as active, not only
     * the one this panel started.
     */
    protected void onStop()
    {
        int option = JOptionPane.showConfirmDialog(FindByAddress.this,
                _labels.getString("StopDiscovery?"),
                _labels.getString("StopDiscovery??"),
                JOptionPane.YES_NO_OPTION);
     
        if(option == JOptionPane.YES_OPTION)
        {
            try
            {
                ListElem discoveryList = (ListElem) _conduit.callRule("GetActiveDiscoveryId",
                                                                      new ListElem());
                RemoveObserverAdapter removeObserver = new RemoveObserverAdapter();
                int i = 0;
                if(discoveryList.getNumChildren() > 0)
                {
                    // The task-status and device observers are removed once, before the stop
                    // requests, so their later events no longer reach this panel.
                    _conduit.removeObserver("discoveryService", "taskStatus", this, removeObserver);
                    _conduit.removeObserver("deviceFactory", "deviceRemoved", this, removeObserver);
                    _conduit.removeObserver("deviceFactory", "newDevice", this, removeObserver);
                 
                    // Each id is stopped asynchronously; the callbacks run later, after this loop
                    // has already trimmed the active list.
                    for (ElementIterator it = discoveryList.iterator(); it.hasNext();)
                    {
                        // The inherited _activeDiscoveryId is overwritten with each id in turn.
                        _activeDiscoveryId = it.next().stringValue();
                        _conduit.callMethod("discoveryService",
                                            "Control", 
                                            new ListElem().add("Stop").add(new ListElem().add(new StringElem(_activeDiscoveryId))),
                                            new MethodListener() {
                                                // On success the panel is re-enabled, the count
                                                // lowered, and the busy state and status message
                                                // cleared or replaced.
                                                public void methodSucceeded(String ruleName, String methodName, ListElem arguments, Element returnValue)
                                                {
                                                    setEnabled(true);
                                                    _bSynchronizing = false;
                                                    _discoveries--;
                                                    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
                                                    eventOccurred(this, VisualProxy._labels.getString("FinishedCancellingDiscovery"), MVEventListener.EVENT_STATUSMESSAGE);
                                                    eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                                                    // Button states are decided on the Swing event
                                                    // thread from the active list as it stands when the
                                                    // runnable runs.
                                                    SwingUtilities.invokeLater(new Runnable() {public void run()
                                                    {
                                                        _findButton.setEnabled(true);
                                                        ListElem discoveryList = null; 
                                                        try
                                                        {
                                                            // The entry for seTaskId, if it is still listed, is
                                                            // removed by its index.
                                                            discoveryList = (ListElem)_conduit.callRule("GetActiveDiscoveryId",
                                                                                                        new ListElem());
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                        if(discoveryList != null)
                                                        {
                                                           int size = discoveryList.getNumChildren();
                                                           if(discoveryList.getNumChildren() > 0)
                                                           {
                                                            for(int i = 0 ; i < size ; i++)
                                                            {
                                                                String id = discoveryList.getChild(i).stringValue();
                                                                if(id.equals(seTaskId.stringValue()))
                                                                {
                                                                   System.out.println("Removed=" + i);
                                                                   try
                                                                   {
                                                                      _conduit.callRule("RemoveActiveDiscoveryId",
                                                                                        new ListElem().add(i));
                                                                   }
                                                                   catch(Exception e)
                                                                    {
                                                                     e.printStackTrace();
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            // size is the count read before the removal; with
                                                            // size 2, 1 > 0 holds, so another discovery is taken
                                                            // as running and Find stays off while Stop stays on.
                                                            if(size-1 > 0)
                                                            {
                                                               _findButton.setEnabled(false);
                                                               _stopButton.setEnabled(true);
                                                            }
                                                            else
                                                            {
                                                                // No other discovery remains, so only Stop is turned
                                                                // off; Find was already re-enabled above.
                                                                _stopButton.setEnabled(false);
                                                            }
                                                            }
                                                            else
                                                            {
                                                                _stopButton.setEnabled(false);
                                                            }
                                                         }
                                                         else
                                                         {
                                                            _stopButton.setEnabled(false);
                                                         }
                                                    }
                                                    });
                                            }

                                            // A failed stop only reports an error; the buttons and
                                            // the count stay as they were.
                                            public void methodFailed(MethodException e)
                                            {
                                                eventOccurred(this, VisualProxy._labels.getString("ErrorCancellingDiscovery"), MVEventListener.EVENT_ERRORMESSAGE);
                                            }
                                        });
                        // Removes the front entry of the active list once per iterated id, so the
                        // list shrinks from the front as the loop runs.
                        ListElem params = new ListElem();
                        params.add(0);
                        _conduit.callRule("RemoveActiveDiscoveryId", params);
                        i++;
                    }
                }               
            }
            catch(Exception e)
            {
              // Any failure in the stop sequence is printed, and the panel is otherwise left as it
              // is.
              e.printStackTrace();
	    }            
         }
    }    
   
    /** 
     * Searches the server or the network for the entered address.
     **/
    protected void onFind()
    {
        // The text is read once; sAddress is captured by the runnables below.
        final JTextField textField = (JTextField)_address.getEditor().getEditorComponent();
        try {
            AddressDocument doc = (AddressDocument)textField.getDocument();
            final String sAddress = doc.getText(0, doc.getLength());
            Element userPersistentGlobalData = null;
            String getPersistentGUIDforPrivateData = null;

           try
           {
             getPersistentGUIDforPrivateData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
             userPersistentGlobalData = (MapElem)_conduit.callMethod(getPersistentGUIDforPrivateData,"getData",
              new ListElem().add("MarkVision").add("AddDevicesSettings"));
             current_user= (_conduit.callRule("GetCurrentUser")).stringValue();
           }
           catch(MethodException me22)
           {
              System.out.println("Caught MethodException  :"  + me22.getMessage());
              userPersistentGlobalData = new MapElem();
              // Only when the exception has no message and no user is already recorded does
              // current_user take the default Administrator value.
              if (me22.getMessage() == null && current_user == null)
                   current_user = "Administrator";
           }
           catch(RuleException re1) 
           {
              System.out.println("Caught RuleException :" + re1);
              if (re1.getMessage() == null && current_user == null) 
                  current_user = "Administrator"; 
           }
           catch(ObjectStoreException oe1)
           {
            System.out.println("Caught ObjectStoreException:"+oe1.getMessage());
           }
            catch(NullPointerException oe2)
           {
            System.out.println("Caught NullPointerException:"+oe2.getMessage());
           }

            // Text that is neither a valid IP nor a valid host name, or that contains ** or ?, is
            // not searched; an empty temporary folder is opened, a not-found message shown, and
            // the history left untouched.
            if ((!doc.isValidIP() && !doc.isValidHostName()) ||
                (sAddress.indexOf("**") != -1) ||
                (sAddress.indexOf("?")  != -1))
            {
                // If this isn't a valid address, don't allow find(use this way to limit the find)
                _conduit.post(new Runnable() {
                    public void run()
                    {
                        broadcastFindingNetworkMessage();
                        MapElem localFilterParms = new MapElem();
                        // The single false filter gives the empty folder that is opened below.
                        localFilterParms.addChild("filter", new ListElem().add(false));
                        String tempFolderName = "";
                        try
                        {
                            // If creation fails, the empty name is still sent with the open event.
                            tempFolderName = _conduit.callRule("CreateTempFolder", new ListElem().add(localFilterParms)).stringValue();
                        }
                        catch (RuleException e) {}

                        eventOccurred(FindByAddress.this, tempFolderName, MVEventListener.EVENT_OPEN);  // Empty filteredFolder is sent to user
                        eventOccurred(FindByAddress.this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"), new Object[]{ getSearchText(), VisualProxy._labels.getString("QuickFindNetwork") }), MVEventListener.EVENT_STATUSMESSAGE);
                    }
                });
                // skip rest of stuff below
                return;
            }

            DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();

            // If the address is already in the list, move it to the top instead of adding it again.
            boolean bAddItem = true;
            // Linear search for the same text; on a hit the loop exits with i one past the match
            // because of the increment after the test.
            int i = 0;
            while ((i < model.getSize()) && (bAddItem))
            {
                if (sAddress.equals(model.getElementAt(i)))
                   bAddItem = false;
                i++;
            }

            // If there are _pulldownSize elements already, remove one. The user can't add another. 
            if (bAddItem)
            {
                // The history is capped: with a size of 10 and 10 entries, the last (oldest) one
                // is dropped before the insert.
                if (model.getSize() == _pulldownSize)
                   model.removeElementAt(_pulldownSize - 1);
            }
            else
            {
                i--; // decrement i because the loop above has already incremented i
                // A match at index 2 leaves i at 3, so the decrement removes index 2 and the
                // insert below moves the text to the top.
                model.removeElementAt(i);
            }
            // The newest text always goes to index 0, which keeps the history most recent first.
            model.insertElementAt(sAddress, 0);
            _address.setSelectedIndex(0);

            // Server calls run on the conduit thread; the model is read there to save the history
            // and then the search is chosen.
            _conduit.post(new Runnable() {
                public void run()
                {
                    ListElem cboInfo = new ListElem();
                        for (int i = 0; i < model.getSize(); i++)
                        {
                            cboInfo.add(model.getElementAt(i));
                        }
                        
                        // Saves the whole history asynchronously under the key that initialize
                        // reads.
                        _conduit.callMethod(_persistentData,
                                "putData",
                                new ListElem().add("MarkVision").add("FindByAddress").add(cboInfo),
                                new MethodAdapter());

                        // Without the discovery privilege, with a ?, or with a * in text that is
                        // not a valid IP, only the known devices are filtered.
                        if ((!_hasDiscoveryPrivilege) ||
                            (sAddress.indexOf("?") != -1) ||
                            ((!doc.isValidIP()) && (sAddress.indexOf("*") != -1)))
                        {
                            // Just search through the existing filteredFolder
                            superBroadcastFindingMessage();
                            superSetFilter(true);
                        }
                        else if (doc.isValidIP() && (sAddress.indexOf("*") != -1 ||
                                                     sAddress.indexOf("/") != -1 ||
                                                     sAddress.indexOf(".0.") != -1 ||
                                                     sAddress.startsWith("0.") ||
                                                     sAddress.endsWith(".0")))
                        {
                            // The address describes a range of addresses, so assume it's a network search
                            broadcastFindingNetworkMessage();

                            // superSetFilter gets false wherever a discovery starts and true where
                            // only existing devices are filtered.
                            startDiscovery(sessionBasedQuickFind());
                            superSetFilter(false);
                        }
                        else
                        {
                            // A single address: search the current devices first
                            broadcastFindingMessage();
                            
                            try
                            {
                                // GetFilteredDevices runs the triples from getFilterParameters
                                // against the devices the server already knows.
                                ListElem devices = (ListElem)_conduit.callRule("GetFilteredDevices",
                                                                               new ListElem().add(getFilterParameters()));

                                // Nothing known matches, so a not-found-on-server message is shown
                                // and discovery of the single address follows.
                                if (devices.getNumChildren() == 0)
                                {
                                    eventOccurred(FindByAddress.this,
                                                  MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"), getSearchText(), VisualProxy._labels.getString("QuickFindServer")),
                                                  MVEventListener.EVENT_STATUSMESSAGE);
                                    
                                    broadcastFindingNetworkMessage();
                                    startDiscovery(sessionBasedQuickFind());

                                    superSetFilter(false);
                                }
                                else
                                {
                                    // On a match with session-based quick find, the address and
                                    // the current community names are also added to the discovery
                                    // service's include list.
                                    if (sessionBasedQuickFind())
                                    {
                                        MapElem addressEntry = new MapElem();
                                        
                                        addressEntry.addChild("readCommunityName", new StringElem(_readCommunityName));
                                        addressEntry.addChild("writeCommunityName", new StringElem(_writeCommunityName));
                                        addressEntry.addChild("address", new StringElem(doc.getValidatedTextForIP()));
                                        addToConfiguration(addressEntry);
                                    }

                                    superSetFilter(true);
                                }
                            }
                            catch (RuleException e)
                            {
                                // A rule failure disables the panel on the Swing thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run()
                                    {
                                        setEnabled(false);
                                    }
                                });
                            }
                        }
                    }
                });
        }
        catch (BadLocationException e) {}
    }

    protected void setPullDownSize(int pulldownSize)
    {
        // After the superclass stores the new size, the history model is trimmed from the end on
        // the Swing thread; with 8 entries and a new size of 5, the last 3 are removed.
        super.setPullDownSize(pulldownSize);

        // Ensures the pulldown list doesn't get too big
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
                while (model.getSize() > _pulldownSize)
                {
                    // Removes, by value, the element at the last index, one per pass until the
                    // size fits.
                    model.removeElement(model.getElementAt(model.getSize()-1));
                }
            }
        });
    }

    /**
     * Simple method to determine whether we should enable the find button or not.
     * If the find button *is* enabled *and* the selection in the combo box changes,
     * the "find button should be enabled" state may (or may not) need to change so 
     * this method makes it easy for a sub-class to change that logic.
     *
     * @return True if the find button should be enabled, false otherwise
     **/
    protected boolean shouldEnableFind()
    {
        // Only non-empty text is required here; validity is checked separately by the document
        // listener and by onFind.
        JTextField textField = (JTextField)_address.getEditor().getEditorComponent();
        return (textField.getDocument().getLength() > 0);
    }
    
    /**
     * Reads the session-based flag from the global persistent data; it stays false if the key is
     * missing or a rule call fails.
     */
    protected boolean sessionBasedQuickFind()
    {
        boolean sessionBasedQuickFind = false;
        
        try
        {
            String getPersistentGUIDforPreferences = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            try
            {
                sessionBasedQuickFind = _conduit.callMethod(getPersistentGUIDforPreferences, "getData", new ListElem().add("MarkVision").add("SessionBasedQuickFind")).booleanValue();
            }
            catch (MethodException me)
            {
            }
        }
        catch (RuleException e)
        {
            e.printStackTrace();
        }

        return sessionBasedQuickFind;
    }

    /**
     * Fetches the discovery service configuration, adds the entry to its IP include list unless an
     * equal entry exists, and writes the whole configuration back. Returns true unless a rule call
     * fails.
     */
    protected boolean addToConfiguration(MapElem ip)
    {
        boolean addedIP;

        try
        {
            MapElem discoveryServiceConfiguration;
            try
            {
                discoveryServiceConfiguration = (MapElem)_conduit.callRule("CallService",
                                                                           new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
            }
            catch (RuleException re)
            {
                // If the Get call fails, a default configuration with the IP Unicast method and
                // two adapter types is built, and the Set call below stores it with the new entry.
                discoveryServiceConfiguration = new MapElem();
                MapElem dataMap = new MapElem();
                MapElem ipMap = new MapElem();
                ListElem methodsList = new ListElem();
                methodsList.add("IP Unicast");
                ListElem adapterTypesList = new ListElem();
                adapterTypesList.add("Dranotia");
                adapterTypesList.add("Generic SNMP");
                ipMap.addChild("methods", methodsList);
                ipMap.addChild("adapter types", adapterTypesList);

                dataMap.addChild("IP", ipMap);
                discoveryServiceConfiguration.addChild("data", dataMap);
            }

            ListElem includeAddresses;
            try
            {
                // Missing IP or include-address nodes are created in place, so the new entry
                // always has a list to join.
                MapElem ipMap = (MapElem)discoveryServiceConfiguration.getChild("data").getChild("IP");
                try
                {
                    includeAddresses = (ListElem)ipMap.getChild("include addresses");
                }
                catch (NoSuchElementException nsee)
                {
                    includeAddresses = new ListElem();
                    ipMap.addChild("include addresses", includeAddresses);
                }
            }
            catch (NoSuchElementException nsee)
            {
                includeAddresses = new ListElem();
                MapElem ipMap = new MapElem();
                ipMap.addChild("include addresses", includeAddresses);
                discoveryServiceConfiguration.getChild("data").addChild("IP", ipMap);
            }

            boolean addressExists = false;
            ElementIterator it = includeAddresses.iterator();
            while (it.hasNext())
            {
                MapElem address = (MapElem)it.next();

                try
                {
                    // An entry is a duplicate only when the address and both community names are
                    // equal; entries lacking any of these keys are skipped.
                    if ((address.getChild("address").equals(ip.getChild("address"))) &&
                        (address.getChild("readCommunityName").equals(ip.getChild("readCommunityName"))) &&
                        (address.getChild("writeCommunityName").equals(ip.getChild("writeCommunityName"))) )
                    {
                        addressExists = true;
                    }
                }
                catch (NoSuchElementException e) {}
            }

            // Set is only called when something was added; an existing entry leaves the service
            // untouched and still yields true.
            if (!addressExists)
            {
                includeAddresses.add(ip);

                _conduit.callRule("CallService",
                                  new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(discoveryServiceConfiguration)));
            }

            addedIP = true;
        }
        catch (RuleException e)
        {
            addedIP = false;
        }

        return addedIP;
    }

    /**
     * Disables the inputs and, on the conduit thread, starts one discovery task for the typed
     * address, counting it in _discoveries; the flag selects the session-based or specified task
     * type.
     */
    protected void startDiscovery(boolean sessionBasedQuickFind)
    {

        System.out.println("FindByAddress:startDiscovery:");
        // Stop is enabled at once, before the task has actually been started on the conduit
        // thread.
        _stopButton.setEnabled(true);

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                _address.setEnabled(false);
                enableFind(false);
            }
        });
            _conduit.post(new Runnable() {
            public void run()
            {

                AddressDocument doc = (AddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();

                // Runs only if the document still holds a valid IP or host name when the runnable
                // executes.
                if (doc.isValidIP() || doc.isValidHostName())
                {
                    try
                    {
                        String sAddress = doc.getText(0, doc.getLength());

                        eventOccurred(FindByAddress.this, VisualProxy._labels.getString("StartingDiscovery") + ": " + sAddress, MVEventListener.EVENT_STATUSMESSAGE);
                        // Generate search filter and run discovery
                        MapElem addressEntry = new MapElem();

                        // Same shape of entry as addToConfiguration receives: both community names
                        // plus the validated address.
                        addressEntry.addChild("readCommunityName", new StringElem(_readCommunityName));
                        addressEntry.addChild("writeCommunityName", new StringElem(_writeCommunityName));
                        addressEntry.addChild("address", new StringElem(doc.getValidatedTextForIP()));

                        String networkString = "";
                        // Type string sent to the service: session-based when the flag is set,
                        // otherwise specified.
                        String quickFindType;
                        boolean startDiscovery = true;
                        if (sessionBasedQuickFind)
                        {
                            quickFindType = "session-based";
                        }
                        else
                        {
                            quickFindType = "specified";
                        }

                        if (sessionBasedQuickFind) 
                            startDiscovery = true;

                        if (startDiscovery)
                        {
                            try
                            {
                                // The task's configuration lists only this address, with the same
                                // method and adapter types as the default service configuration.
                                MapElem configuration = new MapElem();
                                MapElem data = new MapElem();
                                configuration.addChild("IP", data);
                                ListElem list = new ListElem();
                                list.add("IP Unicast");
                                data.addChild("methods", list);
                                list = new ListElem();
                                list.add("Dranotia");
                                list.add("Generic SNMP");
                                data.addChild("adapter types", list);
                                list = new ListElem();
                                data.addChild("include addresses", list);
                                list.add(addressEntry);

                                System.out.println("Discoveries in startDiscovery="+_discoveries);
                                // The first concurrent discovery registers the taskStatus observer
                                // and marks the GUI busy; later ones only raise the count,
                                // matching the single removal in event() when it returns to zero.
                                if (_discoveries == 0)
                                {
                                    _conduit.addObserver("discoveryService", "taskStatus", FindByAddress.this);
                                    eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
                                }
                                _discoveries++;

                                // Start the discovery
                                seTaskId = (StringElem)_conduit.callRule("CallService",
                                                                         new ListElem().add("Discovery").add
                                                                         ("GetUniqueId").add
                                                                         (new ListElem()).add("MDID"));

                                MapElem params = new MapElem();
                                
                                params.addChild("type", new StringElem(quickFindType));
                                params.addChild("taskId",seTaskId); 
                                params.addChild("data", configuration);
                                
                                // The run request carries the type, the task id and the
                                // configuration.
                                _conduit.callRule("CallService",
                                                  new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(params)));
                                // Records the id in the server's active discovery list, which
                                // onStop and broadcastFoundNetworkMessage read.
                                _conduit.callRule("ChangeActiveDiscoveryID",
                                                  new ListElem().add(seTaskId.stringValue()));
                            }
                            catch (RuleException e)
                            {
                                System.out.println("FindByAddress:startDiscovery:Ruleexception:");
                                // Undoes the increment above, since no task is running for this
                                // request.
                                _discoveries--;
                                // The failure detail is read as text; object-store failures other
                                // than invalid-address ones are reported as a device-limit message
                                // built from the detail past a fixed offset, and a detail too
                                // short for that cut is ignored.
                                String sDevLimitMsg = e.getDetail().toString();
                        if (sDevLimitMsg.startsWith("core.ObjectStoreException:"))
                        {
                            try {
                                  if(!sDevLimitMsg.contains("Invalid ipAddress"))
                                  {
                            System.out.println("In else block");
                            sDevLimitMsg = sDevLimitMsg.substring(54);
                             eventOccurred(FindByAddress.this, (VisualProxy._labels.getString("DevicesLimit") + sDevLimitMsg) + (VisualProxy._labels.getString("DevicesReached")) , MVEventListener.EVENT_ERRORMESSAGE);
                                  }
                            }
                                catch (StringIndexOutOfBoundsException e1) {
                                 }
                        } 
                                // If this was the only discovery, the observer and busy state are
                                // cleared as in event(), and the result is broadcast.
                                if (_discoveries == 0)
                                {
                                    _conduit.removeObserver("discoveryService", "taskStatus", FindByAddress.this, new RemoveObserverAdapter());
                                    eventOccurred(FindByAddress.this, new String(), MVEventListener.EVENT_NOTBUSY);
                                    broadcastFoundNetworkMessage();
                                     SwingUtilities.invokeLater(new Runnable() 
                                     {            
                                          public void run()
                                          {
                                                _address.setEnabled(true);
                                                enableFind(true);
                                          }});                            
                                } 
                                // A failure message with the address follows every rule failure
                                // here.
                                eventOccurred(FindByAddress.this, (VisualProxy._labels.getString("DiscoveryFailed") + ": " + sAddress), MVEventListener.EVENT_ERRORMESSAGE);
                            }
                            catch (final AddObserverException e)
                            {
                                // addObserver throws before the increment, so the count is
                                // unchanged and only the controls are restored.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run()
                                    {
                                        _stopButton.setEnabled(false);
                                        _address.setEnabled(true);
                                        enableFind(true);
                                    }
                                });
                                eventOccurred(FindByAddress.this, (VisualProxy._labels.getString("DiscoveryFailed") + ": " + sAddress), MVEventListener.EVENT_ERRORMESSAGE);
                            }
                        }
                    }
                    catch (BadLocationException e) {}
                }
            }
        });  
    }
    
    /**
     * Wraps super.setFilter so that the anonymous classes above can call it.
     */
    protected void superSetFilter(boolean checkShowFindFilterSubpanel)
    {
       super.setFilter(checkShowFindFilterSubpanel);
    }
    
    /**
     * Wraps super.broadcastFindingMessage so that the anonymous classes above can call it.
     */
    protected void superBroadcastFindingMessage()
    {
       super.broadcastFindingMessage();
    }

    /**
     * Address table whose selection listener enables Edit for exactly one selected row and Remove
     * and Save for any selection, then reports a selection event.
     */
    class IncludeTable extends AddressTable
    {
        public IncludeTable(OutputConduit conduit, String title, String[] columnNames, String helpURL)
        {
            super(conduit, title, columnNames, true, helpURL);

            // Replaces the inherited _selectionListener and adds it to the table's selection
            // model.
            _selectionListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event)
                {
                    // If at least one item is selected, enable the buttons.
                    if (_table.getSelectedRow() == -1)
                    {
                        _editButton.setEnabled(false);
                        _removeButton.setEnabled(false);
                        _saveButton.setEnabled(false);
                    }
                    else
                    {
                        // With two rows selected, Edit stays disabled while Remove and Save are
                        // enabled.
                        _editButton.setEnabled(getSelectedRows().length == 1);
                        _removeButton.setEnabled(true);
                        _saveButton.setEnabled(true);
                    }
                    
                    eventOccurred(this, "", MVEventListener.EVENT_SELECTION);

                }
            };
            
            _table.getSelectionModel().addListSelectionListener(_selectionListener);
        }
    }

    /**
     * Row renderer holding four string columns: the protocol label, the address, and the read and
     * write community names, each starting as --.
     */
    class AddressRowRenderer implements SortedTableRenderer
    {
        // Holds the address data for the row.
        private Element _addressMap;
        
        // String list to show the protocol, address and community names
        private String[] fieldValues = new String[4];
        
        // Whether the community name columns are filled in.
        private boolean _includeList = false;
        
        /**
         * The protocol is read outside the try, so a missing protocol propagates from the
         * constructor; other missing keys leave -- in their columns.
         */
        public AddressRowRenderer(Element addressMap, boolean includeList)
        {
            _addressMap = addressMap;
            _includeList = includeList;

            for (int i = 0; i < fieldValues.length; i++)
            {
                fieldValues[i] = new String("--");
            }

            String protocol = addressMap.getChild("protocol").stringValue();
            
            try
            {
                String ipStatus = "";
                
                String address;
                // IP and IPX addresses are shown as stored; any other protocol shows the Error
                // label as the address.
                if (protocol.equals("IPX"))
                    address = ipStatus + addressMap.getChild("address").stringValue();
                else if(protocol.equals("IP"))
                    address = ipStatus + addressMap.getChild("address").stringValue();
                else
                    address = VisualProxy._labels.getString("Error");

                // The protocol column shows the localized label keyed by the protocol name.
                fieldValues[0] = VisualProxy._labels.getString(protocol);
                fieldValues[1] = address;

                // Community names are filled only for include-list rows; other rows keep --.
                if(_includeList)
                {
                    try
                    {
                        fieldValues[2] = addressMap.getChild("readCommunityName").stringValue();
                        fieldValues[3] = addressMap.getChild("writeCommunityName").stringValue();
                    }catch (NoSuchElementException e) {}
                }
            }
            catch (NoSuchElementException nsee) {}
            catch (Exception e) {}
        }
        
        public Class getColumnClass(int columnIndex)
        {
            // Every column holds strings.
            return String.class;
        }
        
        public Object getValue(int columnIndex)
        {
            Object value = null;
            
            try
            {
                // An out-of-range index is caught and gives null instead of throwing.
                value = fieldValues[columnIndex];
            }
            catch (Exception e) {}
            
            return value;
        }

        public Element getAddressData()
        {
            return _addressMap;
        }
        
        /**
         * Rows are read-only in every column.
         */
        public boolean isEditable(int columnIndex)
        {
            return false;
        }

        /**
         * Updates the renderer with new address data.
         **/
        public void update(Element addressMap)
        {
            // Same steps as the constructor but through setValue; columns whose keys are missing
            // from the new map keep their previous values instead of returning to --.
            _addressMap = addressMap;

            String protocol = addressMap.getChild("protocol").stringValue();
            
            try
            {
                String ipStatus = "";
                
                String address;
                if (protocol.equals("IPX"))
                    address = ipStatus + addressMap.getChild("address").stringValue();
                else if(protocol.equals("IP"))
                    address = ipStatus + addressMap.getChild("address").stringValue();
                else
                    address = VisualProxy._labels.getString("Error");

                setValue(0, VisualProxy._labels.getString(protocol));
                setValue(1, address);

                if(_includeList)
                {
                    try
                    {
                        setValue(2, addressMap.getChild("readCommunityName").stringValue());
                        setValue(3, addressMap.getChild("writeCommunityName").stringValue());
                    }catch (NoSuchElementException e) {}
                }
            }
            catch (NoSuchElementException nsee) {}
            catch (Exception e) {}
        }

        public void setValue(int columnIndex, Object value)
        {
            // Unlike getValue, an out-of-range index throws here.
            fieldValues[columnIndex] = (String)value;
        }

        /**
         * The renderer holds nothing to release.
         */
        protected void shutDown()
        {
        }
    }
}
