/*
 * Builds and runs one page of an account or group editor: the "type" entry of the construction map
 * selects account mode (name, password, confirmation and one group) or group mode (name plus an
 * embedded member list). The constructor lays out the widgets for the chosen mode, and
 * initialize() then loads server data through the conduit. That data is pushed through event(),
 * the same handler that receives the conduit's change notifications, so both paths update the
 * widgets the same way on the Swing event thread. synchronize() turns the entered values into
 * _namePanelHash and refreshes the privilege, device and member panels; getNamePanelData() hands
 * back that map. Group ids map to display names through _groups, and the OriginalName and
 * OriginalGroup client properties record what was loaded so later edits can be detected.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The NamePanel class allows users to enter
 * the name of an account and a group, and
 * optionally containing password information
 * about an account
 * 
 */
public class NamePanel extends MVPanel implements
                                 ActionListener,
                                 DocumentListener,
								 EventListener
{
	private static final long serialVersionUID = -1200004779691839278L;

	/**
     * A constant indicating a 'fake' password should be used
     */
    private static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
    
    /**
     * Name text field
     */
    private JTextField _name = new JTextField(25);    

    /**
     * Name text field
     */
    private JTextField _nameGroup = new JTextField(25);    

    /**
     * Password text field
     */
    private JPasswordField _password = new JPasswordField(25);

    /**
     * Confirmation password text field
     */
    private JPasswordField _confirmPassword = new JPasswordField(25);

    /**
     * A combobox listing the group
     * associations
     */
    private MVPComboBox _group = new MVPComboBox(new SortedComboBoxModel());

    /**
     * Map of group -> group name
     */
    private Map _groups = new HashMap(20);    
    
    /**
     * Kept as fields rather than locals so that initializeAccounts can disable the password help
     * buttons and labels when the LDAP status is on.
     */
    private MVPHelpButton _nameHelpButton;
    private MVPHelpButton _passwordHelpButton;
    private MVPHelpButton _confirmHelpButton;
    private MVPLabel      _passwordLabel;
    private MVPLabel      _confirmPasswordlabel;
    
    /**
     * _privilege and _device are taken from the map passed to synchronize, while _memberProxy is
     * created in buildGroupsPanel; all three are cast to their concrete panel types when used.
     */
    private VisualProxy _privilege;
    private VisualProxy _device;
    private VisualProxy _memberProxy;
    /**
     * Replaced with a new map on every synchronize call and filled by synchronizeAccounts or
     * synchronizeGroups; it stays null until the first synchronize.
     */
    private HashMap _namePanelHash;
    /**
     * Created only by buildAccountsPanel, so it is null in group mode; this is why changedUpdate
     * checks it before recolouring.
     */
    private IndicatorLight _light;
    /**
     * 9 means the page is incomplete and 10 means it is complete; changedUpdate switches between
     * the two as it fires EVENT_INCOMPLETE or EVENT_COMPLETE.
     */
    private int _basicInformationFlag = 9;
    private String _accountsOrGroups;
    private String _accountsObject;
    private String _accountElement;
    private String _groupElement;
    /**
     * The name read from the server in Edit mode, reported later as prevAccountName or
     * prevGroupName.
     */
    private String _existingName;
    /**
     * _hash is the whole construction map, and _accountsOrGroupsHash is its "account" or "group"
     * sub-map holding operation, element id and accountsObject.
     */
    private Map _hash;
    private Map _accountsOrGroupsHash;
    /**
     * Compared against the exact strings "Add" and "Edit" throughout the class.
     */
    private String _addOrEdit;
    /**
     * Holds a group id or "None", not a display name; actionPerformed and synchronizeAccounts
     * write it.
     */
    private String _groupName;
    /**
     * Read once in initializeAccounts; while true, changedUpdate repaints the indicator grey after
     * every check.
     */
    private boolean _ldapStatus; 
    private String _persistentData;

    /**
     * This public constructor parses the hash table
     * to build the necessary panels for groups and accounts
     * 
     * @param conduit  The output conduit
     * @param hash The hash that contains all the infomation
     */             
    public NamePanel(OutputConduit conduit,
                     Map hash)
    {
        super(conduit);
        
        _hash = hash;

        // The mode string decides every later branch: "account" and "group" are the only values
        // that build a panel or are handled by initialize, synchronize, shutDown and event.
        _accountsOrGroups = (String)_hash.get("type");
        
        if(_accountsOrGroups.equals("account"))
        {
            _accountsOrGroupsHash = (Map)_hash.get("account");
            _addOrEdit = (String)_accountsOrGroupsHash.get("operation");
            
            // The element id is read only for Edit; in Add the account element stays null, whereas
            // buildGroupsPanel replaces a null group element with "NewGroup".
            if (_addOrEdit.equals("Edit"))
                _accountElement = (String)_accountsOrGroupsHash.get("accountElement");
            
            buildAccountsPanel();
        }
        
        else if(_accountsOrGroups.equals("group"))
        {
            _accountsOrGroupsHash = (Map)_hash.get("group");
            _addOrEdit = (String)_accountsOrGroupsHash.get("operation");
            
            if (_addOrEdit.equals("Edit"))
                _groupElement = (String)_accountsOrGroupsHash.get("groupElement");
            
            buildGroupsPanel();
        }
        
        // Read after building because the build methods do not need it, but initialize,
        // synchronize, shutDown and the unique-name helpers all address the conduit through it.
        _accountsObject = (String)_accountsOrGroupsHash.get("accountsObject");
    } // NamePanel()
    
    /**
     * Initializes the panels ,
     * both accounts and groups
     * 
     * @return void
     */
    public void initialize()
    {
        // Any MethodException from the remote calls is printed and swallowed, leaving whatever
        // fields had already been filled.
        try
        {
        	if(_accountsOrGroups.equals("account"))	 
            {
	      		initializeAccounts();
            }
	      	else if(_accountsOrGroups.equals("group"))
            {
	      		initializeGroups();
            }
        }
        catch (MethodException e)
        {
          	System.out.println(" Error occurred while calling method :: " + 
                               e.getDetail());
        }
    } // initialize()

    /**
     * Returns the BasicInformation panel completion flag
     * 
     * @return _basicInformationFlag - Basic information flag
     */
    public int getBasicInformationPanelComplete ()
    {
    	return _basicInformationFlag;
    }// getBasicInformationPanelComplete()
    
    /**
     * Calls the synchronize methods
     * accounts/groups
     * 
     * @return void
     */
    public void synchronize (SynchronizationListener  listener,
                             Map                      hash)
    {
    	// A fresh map per call keeps keys such as "password" or "group" from a previous
    	// synchronization out of the new result.
    	_namePanelHash = new HashMap();
      
        if (_accountsOrGroups.equals("account"))
        {
            synchronizeAccounts(listener, hash);
        } // accounts
        else if(_accountsOrGroups.equals("group"))
        {
            synchronizeGroups(listener, hash);
        } // groups
    } // synchronize(SynchronizationListener, Map)


    /**
     * Shutdown the panels, accounts/groups
     * 
     * @return void
     */
    public void shutDown ()
    {
        super.shutDown();
        
    	try
    	{
            // One adapter is shared by all removals; any exception ends the removals silently, so
            // the observers listed after the failing call stay registered.
            RemoveObserverAdapter roa = new RemoveObserverAdapter();
            
            if(_accountsOrGroups.equals("account"))
            {
         	    // Edit mode also drops the observers on the account element itself, while Add mode
         	    // only listened for "newUser" on the accounts object.
         	    if (_addOrEdit.equals("Edit"))
         	    {
                    _conduit.removeObserver(_accountsObject, "removeUser", this, roa);
                    _conduit.removeObserver(_accountElement, "setName", this, roa);
                    _conduit.removeObserver(_accountElement, "addGroup", this, roa);
                    _conduit.removeObserver(_accountElement, "removeGroup", this, roa);
                }
            	else
            		_conduit.removeObserver(_accountsObject, "newUser", this, roa);
            	
            	_conduit.removeObserver(_accountsObject, "newGroup", this, roa);
                _conduit.removeObserver(_accountsObject, "removeGroup", this, roa);
                _conduit.removeObserver(_accountsObject, "renameGroup", this, roa);
        	} // accounts
        	else if(_accountsOrGroups.equals("group"))
        	{
                // The group-list observers are removed here and then, depending on Add or Edit,
                // "newGroup" or "removeGroup" a second time, so the same observer can be asked to
                // go twice.
                _conduit.removeObserver(_accountsObject, "newGroup", this, roa);
                _conduit.removeObserver(_accountsObject, "removeGroup", this, roa);
                _conduit.removeObserver(_accountsObject, "renameGroup", this, roa);
                _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmGroupDeletion", this, new RemoveObserverAdapter());
            
            	if (_addOrEdit.equals("Edit"))
            	{
            		_conduit.removeObserver(_groupElement, "setName", this, roa);
            		_conduit.removeObserver(_accountsObject, "removeGroup", this, roa);
	            }
	            else _conduit.removeObserver(_accountsObject, "newGroup", this, roa);
			} // groups
        }        
    	catch (NullPointerException npe)
    	{
    		// Do nothing here.
    	}
        catch (Exception e)
        {
            // Do nothing here.
        }

    }

    /**
     * Called when the text values in this
     * class's textfields are changed
     * 
     * @return void
     */
    public void changedUpdate(DocumentEvent e)
    {
    	// Both fields empty also counts as a match, so a fresh account page starts green.
    	if (new String(_password.getPassword()).equals(new String(_confirmPassword.getPassword())))
    	{
    		if (_light != null)
    			_light.setColor(Color.green);
    	}
    	
    	else
    	{
    		if (_light != null)
    			_light.setColor(Color.red);
    	}
    	
    	// Account completion needs a non-blank name and matching passwords. The colour test relies
    	// on the light having just been set to the Color.green constant above; the reference
    	// comparison holds because Color.GREEN and Color.green are the same object.
    	if(_name.getText().trim().length() > 0
                && _light.getColor() == Color.green)
    	{
           	_basicInformationFlag = 10;
            eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
        }
    	else
	   		if ( _nameGroup.getText().trim().length() > 0)
		{
		 	_basicInformationFlag = 10;
            eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
		} // else 
		else
		{
		   	// Reached when neither the name condition nor the group condition holds, for example
		   	// an account name typed with mismatched passwords.
		   	_basicInformationFlag = 9;
            eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
		}// else
    
    	// The checks above already used the real match colour, so with LDAP on the page can still
    	// become complete; grey only changes what is shown.
    	if(_ldapStatus)
    		_light.setColor(Color.gray);
    
    }// changedUpdate()
    
    /**
     * Performs an update automatically when text is 
     * inserted into the textfield
     * 
     * @return void 
     */
    public void insertUpdate(DocumentEvent e)
    {
        // Insertions and removals are treated like attribute changes, so every keystroke in any
        // watched field re-evaluates completion.
        changedUpdate(e);
    }// insertUpdate()


    /**
     * Performs an update automatically when text is 
     * removed from the textfield
     * 
     * @return void
     */
    public void removeUpdate(DocumentEvent e)
    {
        changedUpdate(e);
    }// removeUpdate
    
    /**
     * Action events that occur in the combobox
     * i.e changes in the selctions
     * 
     * @param ActionEvent object 
     * 
     * @return void
     */
    public void actionPerformed(ActionEvent e)
    {
		// Turns the selected display name back into a group id by a linear search of _groups. If
		// nothing matches, the selected group is left unchanged.
		String group = (String)_group.getSelectedItem();

        if (!group.equals( _labels.getString("None") ) )
		{
	    	Iterator iter = _groups.keySet().iterator();
	    
	    	while (iter.hasNext() )
	    	{
				String tmp = (String)iter.next();
	       	
				if (group.equals( (String)_groups.get(tmp) ) )
		    	{
    	    		setSelectedGroup(tmp);
		        	break;
				}
	    	}
		}
		
		else
			setSelectedGroup("None");
		
		// Passed null because changedUpdate never reads its event; this re-fires the completion
		// event after a group choice.
		changedUpdate(null);
    } // Action()
    
    /**
     * Handles different events based on the 'target',
     * 
     * @param target the element 
     * @param eventName name of the event
     * @param data The element atached to the event
     * 
     * @return void
     */
    public void event(String target,
                      String eventName,
                      final Element data)
	{                                                               
		// Both modes queue widget updates on the Swing event thread. Each update detaches this
		// listener from the widget first so that programmatic changes do not re-enter
		// changedUpdate or actionPerformed.
		if(_accountsOrGroups.equals("account"))
		{
		    if (eventName.equals("setName"))
		    {
		    	SwingUtilities.invokeLater(new Runnable()
		    	{ 
		            public void run() 
		            {
		                // Without the detach, setText would fire removeUpdate and insertUpdate and
		                // send completion events for a value the user did not type.
		                _name.getDocument().removeDocumentListener(NamePanel.this);
		    	        _name.setText(data.stringValue());
     	                // OriginalName records the loaded value alongside what the user later
     	                // edits.
     	                _name.putClientProperty("OriginalName", data.stringValue());
		                _name.getDocument().addDocumentListener(NamePanel.this);
		    	        _name.setEnabled(true); 
		            } 
		        }); // SwingUtilites.invokeLater()
		    } // setName

            // This starts a new if chain, so a "setName" event is still checked against "addGroup"
            // and the rest below.
            if (eventName.equals("addGroup"))
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // data is a group id. The combo box only moves if that id is already in
                        // _groups, but OriginalGroup is recorded either way so that renameGroup
                        // can select it once the name arrives.
                        String originalGroup = data.stringValue();
                        _group.removeActionListener(NamePanel.this);
                        
                        if(_groups.containsKey(originalGroup))
                            _group.setSelectedItem(_groups.get(originalGroup));
                        
                        _group.putClientProperty("OriginalGroup", originalGroup);
                        _group.addActionListener(NamePanel.this);
                        _group.setEnabled(true);
                    } 
                }); 
            }
            
            else if (_accountElement != null && _accountElement.equals(target)
                        && eventName.equals("removeGroup"))
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    _group.removeActionListener(NamePanel.this);
                                    _group.setSelectedItem(_labels.getString("None"));
                                    _group.putClientProperty("OriginalGroup", "None");
                                    _group.addActionListener(NamePanel.this);
                                    _group.setEnabled(true);
                                }
                            });
                       

           else if ( eventName.equals("newGroup"))
		    {
        		// The name lookup is a remote call, so it is posted through the conduit rather
        		// than run inline. Its result is fed back through the "renameGroup" path, which
        		// adds the new group to the combo box and _groups.
        		_conduit.post(new Runnable() 
				{ 
	    		    public void run() 
            		{
            			try {
            				String id = data.stringValue();
				  			NamePanel.this.event(_accountsObject, "renameGroup",
                    				new ListElem().add(id).
                                        add(_conduit.callMethod(id, "getName")));
            			} catch (MethodException ex) {
	    				    // If the name cannot be read, the whole panel is disabled on the event
	    				    // thread.
	    				    SwingUtilities.invokeLater(new Runnable()
	    				    {
	    				        public void run()
            					{
                                    setEnabled(false);
        					    }
            				}); // SwingUtilities.invokeLater()
            			} // catch
        			} // post.run()    
			    });
			} // newGroup

            else if( eventName.equals("removeGroup") && data != null)
	    	{   
				// data is the removed group's id; its display name leaves the model before the id
				// leaves _groups, because the model lookup needs the map entry.
				final String group = data.stringValue();
				SwingUtilities.invokeLater(new Runnable()
				{
				    public void run()
				    {
					_group.removeActionListener(NamePanel.this);
					
					((SortedComboBoxModel)_group.getModel()).removeItem(_groups.get(group));
					
					_group.addActionListener(NamePanel.this);
					_groups.remove(group);
				    }
				});
	    	} // removeGroup

            else if (eventName.equals("renameGroup"))
            {
                // data is a two-element list of (id, name); initializeAccounts and the newGroup
                // handler use the same shape to add groups.
                final String oldName = data.getChild(0).stringValue();
                final String newName = data.getChild(1).stringValue(); 

                  // Example: with _groups {g1 -> "Sales"} and "Sales" selected, a rename (g1,
                  // "Ops") removes "Sales", carries the selection to "Ops", adds and selects
                  // "Ops", and stores g1 -> "Ops". An unknown id is simply added.
                  SwingUtilities.invokeLater (new Runnable()
                  {
                        public void run()
                        {
                            _group.removeActionListener(NamePanel.this);
                            
                            String selected = (String)_group.getSelectedItem();
                            SortedComboBoxModel model = (SortedComboBoxModel)_group.getModel();
                          
                            if (_groups.containsKey(oldName))
                            {
                                String oldDisp = (String)_groups.get(oldName);
                                model.removeItem(oldDisp);
                              
                                if (oldDisp.equals(selected))
                                    selected = newName;
                            }
                          
                            else 
                                if (oldName.equals(_group.getClientProperty("OriginalGroup")))
                                    selected = newName;
                                            
                            model.addItem(newName);
                            _group.setSelectedItem(selected);
                            _group.addActionListener(NamePanel.this);
                            
                            _groups.put(oldName, newName);
                        }
                  }); // SwingUtilites.invokeLater
            } // renameGroup

            else if(eventName.equals("newUser"))
            {
                // Stops observing after the first new user so that EVENT_OPEN, carrying the new
                // user's id, is raised once. The check compares the element id with the
                // "NewAccount" string.
                if (!"NewAccount".equals(_accountElement))
                {
                    _conduit.removeObserver(_accountsObject, "newUser", 
                                            this, new RemoveObserverAdapter());
                   
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            NamePanel.this.eventOccurred(NamePanel.this, 
                                                         data.stringValue(), 
                                                         MVEventListener.EVENT_OPEN);
                        }
                    });  
                }   
			} // newUser

        } // accounts
        else if (_accountsOrGroups.equals("group"))
        {
			if (eventName.equals("setName"))
			{
			    SwingUtilities.invokeLater(new Runnable() 
			    { 
				public void run() 
				{
				    _nameGroup.getDocument().removeDocumentListener(NamePanel.this);
				    _nameGroup.setText(data.stringValue());
				    _nameGroup.putClientProperty("OriginalName", data.stringValue());
				    _nameGroup.getDocument().addDocumentListener(NamePanel.this);
				} 
			    }); // SwingUtilites.invokeLater()
			} // setName
			
            else if(eventName.equals("newGroup"))
            {
            	// Same one-shot pattern for groups, limited to Add mode: stop listening, then
            	// announce the created group's id with EVENT_OPEN.
            	if(_addOrEdit.equals("Add"))   	
			    {
                    _conduit.removeObserver(_accountsObject, "newGroup", 
                                            this, new RemoveObserverAdapter());
                    
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            NamePanel.this.eventOccurred(NamePanel.this, 
                                                         data.stringValue(), 
                                                         MVEventListener.EVENT_OPEN);
                        }
                    });  
                }
        	} // newGroup

            else if (_groupElement.equals(data.stringValue()))
            {
            	shutDown();
            }
        } // else if Groups    
	}
    
    /**
     * Edits state(enabled/disabled) of the panels
     * 
     * @param enabled boolean value 
     * 
     * @return void
     */
    public void setEnabled(boolean enabled)
    {
        // Called with false when a new group's name cannot be fetched. The account-side name,
        // password fields and group combo box follow the panel's state.
        super.setEnabled(enabled);
        
        _name.setEnabled(enabled);
        _password.setEnabled(enabled);
        _confirmPassword.setEnabled(enabled);
        _group.setEnabled(enabled);
    }
    
    /**
     * Identifies the name of the selected group 
     * 
     * @return the name of the selected group
     */
    public String getSelectedGroup()
    {
    	// Returns an id, or "None", as set by actionPerformed; synchronizeAccounts resets it to
    	// "None" afterwards.
    	return _groupName;
    }
    
    
    /**
     * Sets the name of the selected group 
     * 
     * @param g -The name of the selected group
     * 
     * @return void
     */
    public void setSelectedGroup(String g)
    {
       	_groupName = g;
    }

    /**
     * Initializes the panel - accounts
     * 
     * @return void
     */
    void initializeAccounts() throws MethodException
    {
        // Each group is sent through event() as a (id, name) "renameGroup" list, which fills the
        // combo box and _groups before any account data is applied.
        Element  groups  = _conduit.callMethod(_accountsObject, 
                                               "getGroups", 
                                               new ListElem()); 

        ElementIterator iterator = groups.iterator();

        while (iterator.hasNext())
        {
            String group = (iterator.next()).stringValue();
            event(_accountsObject, "renameGroup", new ListElem().add(group).
						                    	 add(_conduit.callMethod(group, "getName")));
        }

                  
	// A new account gets a generated unused name, and "removeGroup" is sent with null data.
	if (_addOrEdit.equals("Add"))
	{
            event(_accountElement, "setName", new StringElem(getUniqueName()));
            event(_accountElement, "removeGroup", null);
        }
        
        else
        {
            // The loaded name is kept as _existingName so that synchronizeAccounts can report it
            // as prevAccountName.
            Element currentName = _conduit.callMethod(_accountElement, "getName");
            
            _existingName = currentName.stringValue();
            event(_accountElement, "setName", currentName);
            
            // The stored password is never put in the field. A non-empty one shows as the
            // placeholder so that synchronizeAccounts can tell an untouched password from a new
            // one; an empty one leaves both fields empty.
            String passwd = _conduit.callMethod(_accountElement, "getPassword").stringValue();
            
        	// Show a placeholder instead of the stored password.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _password.getDocument().removeDocumentListener(NamePanel.this);
                    _password.setText(passwd.length() > 0 ? PASSWORD_PLACEHOLDER : "");
                    _password.getDocument().addDocumentListener(NamePanel.this);
                    
                    _confirmPassword.getDocument().removeDocumentListener(NamePanel.this); 
                    _confirmPassword.setText(passwd.length() > 0 ? PASSWORD_PLACEHOLDER : "");
                    _confirmPassword.getDocument().addDocumentListener(NamePanel.this);
                }
            });
            
            // Only the first group in the list is shown, since the panel offers a single group
            // choice; an empty list selects None.
            Element grouplist = _conduit.callMethod(_accountElement, "getGroups");
        	
            if (grouplist.getNumChildren() > 0)
            	event(_accountElement, "addGroup", grouplist.getChild(0));
            else event(_accountElement, "removeGroup", null);
        }
        // Password fields are disabled while LDAP is in use.
        _ldapStatus = _conduit.callMethod(_conduit.callMethod((String)_accountsOrGroupsHash.get("accountsObject"), "getAdmin").stringValue(), "getLdapStatus", new ListElem()).booleanValue();
    	// With LDAP on, both password fields, their labels and help buttons are disabled and
    	// greyed, and the light is shown grey.
    	if(_ldapStatus)	
    	{
    		_password.setEnabled(false);
    		_password.setBackground(Color.gray);
			_confirmPassword.setEnabled(false);
			_confirmPassword.setBackground(Color.gray);
			_passwordLabel.setEnabled(false);
        	_confirmPasswordlabel.setEnabled(false);
        
        	_passwordHelpButton.setEnabled(false);
        	_confirmHelpButton.setEnabled(false);     
        	_light.setColor(Color.gray);
        }

        // Queued after the earlier invokeLater updates, so on the event thread it runs once the
        // name and passwords have been written, and the completion check sees the loaded values.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
		_name.selectAll();
		_name.requestFocus();
		changedUpdate(null);
            }
        });
    }

    
    /**
     * Initializes the panel - groups
     * 
     * @return void
     */
    void initializeGroups() throws MethodException 
    {
    	// In Add mode a unique default name is generated and, once the event thread has applied
    	// it, completion is evaluated and EVENT_COMPLETE is sent outright, since the generated
    	// name is never blank.
    	if(_addOrEdit.equals("Add"))
	    {
        	if (_addOrEdit.equals("Add"))
			    event(_groupElement, "setName", new StringElem(getUniqueGroupName()));
        	else
            	event(_groupElement, "setName", 
                  	  new StringElem(MessageFormat.format(_labels.getString("CopyOfX"),
                                                       	  _conduit.callMethod(_groupElement, "getName").
                                                                   stringValue())));
        	SwingUtilities.invokeLater(new Runnable()
		    { public void run() 
		    {	changedUpdate(null); 	
			eventOccurred(NamePanel.this, new String(), MVEventListener.EVENT_COMPLETE);       
		    }
		    }); // SwingUtilites.invokeLater()
        } 
        
        else
        {
           	// Edit mode loads the current name and keeps it as _existingName for the prevGroupName
           	// key.
           	Element currentName = _conduit.callMethod(_groupElement, "getName");
            _existingName = currentName.stringValue();
		    event(_groupElement, "setName", currentName);   	   
        }
        
        // Runs after the queued setName update, so the group name is selected, focused and checked
        // for completion.
        SwingUtilities.invokeLater(new Runnable()
	    {
            public void run()
            {
                _nameGroup.selectAll();
                _nameGroup.requestFocus();
                changedUpdate(null);
            }
        });
	}
    
    /**
     * Synhcronizes account details
     * 
     * @param listener will wait until panel event occurred
     * @param hash hashtable of the initial changes
     * 
     * @return void
     */
    void synchronizeAccounts(SynchronizationListener  listener,
			                 Map hash)
	{
        // The hash must map "Privilege" and "FolderAccess" to panels of these concrete types;
        // otherwise the casts throw ClassCastException.
        _privilege = (PrivilegePanel) hash.get("Privilege");
    	_device = (DeviceAccessPanel) hash.get("FolderAccess");

        try
        {        	
            // Name check
        	final String accountName = getUniqueAccountName(_name.getText().trim());
        
            	// In Add mode the typed name is made unique against existing accounts and written
            	// back to the field. Example: with "Guest" and "Guest (2)" taken, "Guest" becomes
            	// "Guest (3)".
            	if(_addOrEdit.equals("Add"))
            	{
				    _namePanelHash.put("accountName", accountName);
					SwingUtilities.invokeLater(new Runnable() 
					{ 
					    public void run() 
					    { 
			                _name.getDocument().removeDocumentListener(NamePanel.this);
					    	_name.setText(accountName);
					    	_name.putClientProperty("OriginalName", accountName);
		    	            _name.getDocument().addDocumentListener(NamePanel.this); 
		    	        }
		    	    }); // SwingUtilites.invokeLater()
	        	}
	        
	        	else
	            {
			    	// Edit mode reports the old name, the possibly de-duplicated new name and the
			    	// element id so that the receiver can rename the right account.
			    	_namePanelHash.put("prevAccountName", _existingName);
	            	_namePanelHash.put("accountName", accountName);
                	_namePanelHash.put("accountElement", _accountElement);
            	}
        
		        // The selected display name is reverse-mapped to a group id; the None label leaves
		        // sysGroup as "None".
		        String group = (String)_group.getSelectedItem();
        		String sysGroup = "None";
         		
		        if (!group.equals(_labels.getString("None") ) )
		        {
			        Iterator iter = _groups.keySet().iterator();
	    		    
	    		    while (iter.hasNext() )
	    		    {
						sysGroup = (String)iter.next();
			        	
						if (_groups.get(sysGroup).equals(group) )
							break;
					}
				}		
				// OriginalGroup is the id loaded in Edit mode, or "None" from buildAccountsPanel.
				String originalGroup = (String)_group.getClientProperty("OriginalGroup");

				// Group keys are written in Add mode or when the choice changed, and "None" is
				// never written. Example: in Edit, changing g1 to None writes only
				// originalGroup=g1.
				if (_addOrEdit.equals("Add") || !(sysGroup.equals(originalGroup) ) )
				{
					if(!originalGroup.equals("None"))
						_namePanelHash.put("originalGroup", originalGroup);
					if (!sysGroup.equals("None"))
						_namePanelHash.put("group", sysGroup);					
				}
		
				// The privilege panel is refreshed with the chosen group id, possibly "None",
				// before it synchronizes with the same listener.
				Map tmp = new HashMap(2);
				tmp.put("group", sysGroup);
				((PrivilegePanel) _privilege).refresh(tmp);
				((PrivilegePanel) _privilege).synchronize(listener);

				// The device panel is refreshed with an empty map, so it gets no group information
				// from here.
				HashMap deviceHash = new HashMap(1);
      		    ((DeviceAccessPanel) _device).refresh(deviceHash);
		        ((DeviceAccessPanel) _device).synchronize(listener);
		        
		        // The password is sent for every Add, and for an Edit only when the field no
		        // longer holds the placeholder set in initializeAccounts; an untouched password
		        // therefore omits the key.
		        String passwordString = new String( _password.getPassword());
	
				if (_addOrEdit.equals("Add") ||
                    !passwordString.equals(PASSWORD_PLACEHOLDER))
      		    	_namePanelHash.put("password", passwordString);
 	    }        
        catch(MethodException e)
        {
            // A failed name lookup ends the synchronization after printing, so the group keys,
            // dependent panels and password are skipped.
            System.out.println(" Method Exception occurred :: " + 
                               e.getDetail());
        }
        // Runs even after a failure, so the selection must be set again through actionPerformed
        // before it is read.
        setSelectedGroup("None");               
	} // synchronizeAccounts()
    
    /**
     *Returns accounts hashtable data 
     * 
     * @return HashMap of the data
     */
  	protected HashMap getNamePanelData()
  	{
    	// Group mode adds the member panel's data under "MemberPanel". Both modes return the live
    	// map built by the latest synchronize.
    	if (_accountsOrGroups.equals("group"))
    	{
		    _namePanelHash.put("MemberPanel",
					               ((MemberPanel) _memberProxy).getMemberPanelData());
		    return _namePanelHash;
      	}
    
    	return _namePanelHash;
  	}
  	
  	 /**
     * Returns a unique account name
     * based on the 'base' name.
     * 
     * @param base the 'type' of account base
     * 
     * @return String unique name 
     */
	  protected String getUniqueAccountName(String base) throws MethodException 
	  {
		// Collects every existing account name and appends " (n)" until the base is unused.
		// Example: base "Guest" with "Guest" and "Guest (2)" taken returns "Guest (3)".
		Element accounts = _conduit.callMethod(_accountsObject, "getUsers");
    	List tempList = new ArrayList(accounts.getNumChildren());
    	ElementIterator iterator = accounts.iterator();
    
    	while (iterator.hasNext())
    	{
      		String account = (iterator.next()).stringValue();
      		// In Edit the account being edited is skipped, so keeping its current name does not
      		// make it clash with itself.
      		if (_addOrEdit.equals("Add") || !_accountElement.equals(account))
        		tempList.add(_conduit.callMethod(account, "getName").stringValue());
        	}
    
    	// The administrator's name is added too, so the administrator's name is also treated as
    	// taken.
    	String admin = _conduit.callMethod(_accountsObject ,"getAdmin").
                                        stringValue();
		tempList.add(_conduit.callMethod(admin, "getName").
                             stringValue());
    	
    	String name = base;
    	
	    // Suffixes start at 2, so the first duplicate becomes "base (2)".
	    int i = 2;
	    
	    while (tempList.contains(name))
	    {
    	  	name = base + " (" + i + ")";
      		i++;
    	}	
    
    	return name;
  	}
    
    
    /**
     * Returns a unique user groups name
     * based on the 'base' name.
     * 
     * @param base 
     * 
     * @return String 
     */
  	protected String getUniqueUserGroupName(String base) throws MethodException 
  	{
		// Same scheme over group names: in Edit the group being edited is skipped, and a taken
		// base gains " (2)", " (3)" and so on.
		Element accounts = _conduit.callMethod(_accountsObject, "getGroups");
    	List tempList = new ArrayList(accounts.getNumChildren());
    	ElementIterator iterator = accounts.iterator();
    
    	while (iterator.hasNext() )
    	{
      		String account = (iterator.next()).stringValue();
      	
      		if (_addOrEdit.equals("Add") || !_groupElement.equals(account))
        		tempList.add(_conduit.callMethod(account, "getName").stringValue());
		}
    
		String name = base;
    
		int i = 2;
    
		while ( tempList.contains(name) )
    	{
      	  	name = base + " (" + i + ")";
      		i++;
    	}
    
    	return name;
	}

    
    /**
     * Synhcronizes groups details
     * 
     * @param listener will wait until panel event occurred
     * @param hash hashtable of the initial changes
     * 
     * @return void
     */
	void synchronizeGroups(SynchronizationListener  listener,
                           Map hash)
	{
    	// Same lookups and concrete-type casts as in account mode; the listener is not passed on
    	// to these panels here.
    	_privilege = (PrivilegePanel) hash.get("Privilege");
    	_device = (DeviceAccessPanel) hash.get("FolderAccess");

		// A MethodException here is printed and ends the synchronization, so the member, privilege
		// and device panels are not refreshed.
		try
		{
    		final String groupName = getUniqueUserGroupName(_nameGroup.getText().trim());
        	
            if(_addOrEdit.equals("Add"))
            {
				_namePanelHash.put("groupName", groupName);
				
				SwingUtilities.invokeLater(new Runnable() 
				{ 
				    public void run() 
				    { 
		                _nameGroup.getDocument().removeDocumentListener(NamePanel.this);
				    	_nameGroup.setText(groupName);
				    	_nameGroup.putClientProperty("OriginalName", groupName);
	    	            _nameGroup.getDocument().addDocumentListener(NamePanel.this);
	    	        }
	    	    }); // SwingUtilites.invokeLater()
			}
        	
        	else
            {
			    _namePanelHash. put("prevGroupName", _existingName);
            	_namePanelHash.put("groupName", groupName); 
            	_namePanelHash.put("groupElement",_groupElement);
        	}
        } catch (MethodException e)
        {
            System.out.println(" Method Exception occurred :: " + 
                               e.getDetail());
            return;
        }
   
		// One immutable singleton map with the target group id, "NewGroup" for a new group, is
		// given to the member, privilege and device panels, each refreshed before it synchronizes.
		Map tmp = Collections.singletonMap("targetGroup", _groupElement);
		((MemberPanel) _memberProxy).refresh(tmp);
		((MemberPanel) _memberProxy).synchronize();
		((PrivilegePanel) _privilege).refresh(tmp);
		((PrivilegePanel) _privilege).synchronize();
		((DeviceAccessPanel) _device).refresh(tmp);
        ((DeviceAccessPanel) _device).synchronize();
    } // synchronizeGroups()
	
	 /**
     * Returns an unused default account name
     * 
     * @return String name 
     */
	private String getUniqueName() throws MethodException
  	{
    	// The "AccountX" label is a MessageFormat pattern that receives a counter. Unlike
    	// getUniqueAccountName, the administrator's name is not collected here.
    	String baseName = _labels.getString("AccountX");
    
    	// Try numbers starting at 1 until an unused name is found
    	boolean unique = true;
    	int count      = 1;
    	String name;
    
    	List accounts = new LinkedList();
    	ElementIterator iterator = _conduit.callMethod(_accountsObject, 
                                                       "getUsers").iterator();

        while (iterator.hasNext())
        {
            String accountID = (iterator.next()).stringValue();
            accounts.add(_conduit.callMethod(accountID, "getName").stringValue());
        }
        
    	// The counter is formatted from 1 upward, and each candidate is checked against every
    	// existing name until one is unused; with counts 1 and 2 taken the result uses 3.
    	do
    	{
      		unique = true;
      		name   = MessageFormat.format(baseName, String.valueOf(count));
      		count++;
              
            Iterator nameIterator = accounts.iterator();

            while (nameIterator.hasNext() && unique)
                 unique = !name.equals((String)nameIterator.next()); 		
    	} while (!unique);
    
		return name;
	} // getUniqueName()
    
    
    /**
     * Returns an unused default group name
     * 
     * @return String of the name
     */
	private String getUniqueGroupName() throws MethodException 
	{
		// Group version of the default-name search, using the "GroupX" pattern against all current
		// group names.
		String baseName = _labels.getString("GroupX");
		
		// Try numbers starting at 1 until an unused name is found
		boolean unique = true;
		int count      = 1;
		String name;
		
		List groups = new LinkedList();
		ElementIterator iterator = _conduit.callMethod(_accountsObject, 
                                                       "getGroups").iterator();

        while (true == iterator.hasNext())
        {
            String groupID = iterator.next().stringValue();
            groups.add(_conduit.callMethod(groupID, "getName").stringValue());
        }

    	// Same first-unused counter loop as getUniqueName, starting at 1.
    	do
    	{
      		unique = true;
      		name   = MessageFormat.format(baseName, String.valueOf(count));
      		count++;
      		Iterator nameIterator = groups.iterator(); 

            while (nameIterator.hasNext() && unique)
                unique = !name.equals( (String)nameIterator.next() ); 
        
        } while (!unique);
    
        return name;
	} // getUniqueGroupName()

    
    /**
     * Constructs the accounts panel 
     * GUI components are added according to constraints
     * 
     * @return void
     */
    private void buildAccountsPanel()
    {
        // Rows: name at 0, password at 1, confirmation at 2, group at 4 and the required-field
        // note at 6. Column 1 holds the inputs, column 2 the indicator light and column 3 the help
        // buttons.
        setLayout(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();

        con.insets = new Insets(10, 10, 5, 5);

        con.anchor = GridBagConstraints.NORTHWEST;
                
        // Name textfield
        con.gridx = 0;
        con.gridy = 0;
        con.weightx = 0;
        
        MVPLabel label = new MVPLabel("AccountNameLabel", _name);
        label.setLabelingRequiredField(true);
        add(label, con);

        con.gridx++;
		con.weightx = 1;
                
        con.fill = GridBagConstraints.HORIZONTAL;

        _name.getDocument().addDocumentListener(this);
        // The preferred size is pinned to the minimum so the 25-column field does not demand extra
        // width; the HORIZONTAL fill still stretches it.
        _name.setPreferredSize(_name.getMinimumSize());
        _name.setMinimumSize(_name.getMinimumSize());
        add(_name, con);
        
        // Skipping column 2 keeps this help button aligned with the confirmation row, where column
        // 2 holds the light.
        con.gridx += 2;
        con.fill = GridBagConstraints.NONE;
        _nameHelpButton = new MVPHelpButton(_name, "AccountName");
        add(_nameHelpButton, con);
                
        // Password textfield
        con.gridx = 0;
        con.gridy++;
        
        _passwordLabel = new MVPLabel("Password", _password);
        add(_passwordLabel, con);
        con.gridx++;
        con.weightx = 1;
        con.fill = GridBagConstraints.HORIZONTAL;
        _password.getDocument().addDocumentListener(this);
        _password.setPreferredSize(_password.getMinimumSize());
        _password.setMinimumSize(_password.getMinimumSize());
        add(_password, con);
        
        con.gridx += 2;
        con.fill = GridBagConstraints.NONE;
        _passwordHelpButton = new MVPHelpButton(_name, "AccountPassword");
        add(_passwordHelpButton, con);

        // Confirmation password text field
        con.gridx = 0;
        con.gridy++;

        _confirmPasswordlabel = new MVPLabel("ConfirmPasswordLabel", 
                                             _confirmPassword);
        add(_confirmPasswordlabel, con);

        con.gridx++;
        // Unlike the two fields above, the confirmation field takes no extra horizontal weight.
        con.weightx = 0;
        con.fill = GridBagConstraints.HORIZONTAL;
        _confirmPassword.getDocument().addDocumentListener(this);
        _confirmPassword.setPreferredSize(_confirmPassword.getMinimumSize());
        _confirmPassword.setMinimumSize(_confirmPassword.getMinimumSize());
        add(_confirmPassword, con);

        con.gridx++;
        // Starts green because both password fields begin empty and changedUpdate counts that as a
        // match.
        _light = new IndicatorLight(Color.GREEN); 
        add(_light, con);
        
        con.gridx++;
        con.fill = GridBagConstraints.NONE;
        _confirmHelpButton = new MVPHelpButton(_name, "AccountConfirmPassword");
        add(_confirmHelpButton, con);

        // Group name combobox
        con.gridx = 0;
        con.gridy += 2;
        add(new MVPLabel("BelongsToTheFollowingUserGroup", _group), con);
        
        ( (SortedComboBoxModel)_group.getModel() ).
		 	addItem(_labels.getString("None"));
        
        // The selection is set before the listener is added, so the initial None choice does not
        // reach actionPerformed.
        _group.setSelectedIndex(0);
        _group.addActionListener(this);
        // Defaults OriginalGroup to "None" so that synchronizeAccounts can compare against it in
        // Add mode, where no addGroup event sets it.
        _group.putClientProperty("OriginalGroup", "None");
        
                
        // The combo box is fixed at 400 by 25 pixels through its preferred, minimum and maximum
        // sizes.
        int height = 25;
        int width = 400;

        _group.setPreferredSize(new Dimension(width, height));
        _group.setMinimumSize(new Dimension(width, height));
        _group.setMaximumSize(new Dimension(width, height));
                        
        con.gridx++;
        con.fill = GridBagConstraints.NONE;
        // gridwidth 2 also applies to the note label added below, since the constraints object is
        // reused.
        con.gridwidth = 2;
        add(_group, con);        
                
        con.gridx = 0;
        con.gridy +=2;
        
        MVPLabel particleLabel = new MVPLabel();
        particleLabel.format("XIndicatesTheFieldIsRequired",
                                new Object[] {_labels.getString("RequiredFieldIndicator")});
        
        particleLabel.setFont(FontFactory.getInstance().
                              getFont("SansSerif", Font.BOLD, 
                                      particleLabel.getFont().getSize() + 1));
        add(particleLabel, con);
        
        setPreferredSize(new Dimension(675, 350));
    }// buildAccountsPanel
    
    /**
     * Constructs the Groups panel 
     * GUI components are added according to constraints
     * 
     * @return void
     */
    private void buildGroupsPanel()
    {
        // Row 0 holds the name, row 1 the member label, rows 2 to 4 the member panel and the
        // following row the required-field note.
        setLayout(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();
        
        // Group textfield
        con.insets = new Insets (10, 10, 10, 10);
        con.anchor = GridBagConstraints.NORTHWEST;
        
        _nameGroup.getDocument().addDocumentListener(this);
        _nameGroup.setPreferredSize(_nameGroup.getMinimumSize());
        _nameGroup.setMinimumSize(_nameGroup.getMinimumSize());
        
        // Name (ID)
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));        
        // The label and field share a left-aligned flow panel that spans three grid columns.
        MVPLabel label = new MVPLabel("GroupNameLabel", _nameGroup);
        label.setLabelingRequiredField(true);
        p2.add(label);
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        p2.add(_nameGroup);
        
        con.gridx = 0;
        con.gridy = 0;
        con.weightx = 1;
        con.weighty = 0;
        con.gridwidth = 3;
        
        add(p2, con);        
        
        con.gridy++;
        add(new MVPLabel("UserAccountThatBelongToThisGroup", (Component) _memberProxy), con);
        
        con.weightx = 4.5;
        con.gridy++;
        con.gridwidth = 5;
        con.gridheight = 3;
        
        JPanel memberLayoutContainer = new JPanel();
        memberLayoutContainer.setLayout( new GridLayout(0, 1));
                
        // A new group has no element yet, so "NewGroup" is used as the target for the member panel
        // and later synchronization maps.
        if (_groupElement == null)
            _groupElement = "NewGroup";
        
        // The member list comes from a visual proxy created through the conduit for the target
        // group; synchronizeGroups and getNamePanelData use it.
        _memberProxy = _conduit.requestVisualProxy(
                        "clientui.account.MemberPanel", 
                        Collections.singletonMap("Target", _groupElement));
                
        // Dirty events from the member panel are routed to this panel as listener.
        _memberProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        memberLayoutContainer.add( (JComponent)_memberProxy);
        
        add(memberLayoutContainer, con);
        
        con.gridy++;
        
        MVPLabel particleLabel = new MVPLabel();
        particleLabel.format("XIndicatesTheFieldIsRequired", 
                             new Object[] {
                                 _labels.getString("RequiredFieldIndicator"
                                 )});
        particleLabel.setFont(FontFactory.getInstance().
                              getFont("SansSerif", Font.BOLD, 
                                      particleLabel.getFont().getSize() + 1));
        add(particleLabel, con);
        
        // Both modes use the same fixed preferred panel size.
        setPreferredSize(new Dimension(675, 350));
    } // buildGroupsPanel
    
} // NamePanel
