/*
 * Lists user groups in a sorted table and runs add, edit, copy and remove operations on them
 * through the conduit. initialize asks the accounts object for its groups and, for each one,
 * counts its users, its privileges for the current task IDs and its folders, then adds one
 * RowRenderer row. _mapNametoElement maps each shown name back to its group element so that
 * selections can be resolved. Add and Edit open a wizard: on Finish, eventOccurred captures the
 * wizard data and a one-shot timer calls synchronize, which posts the method calls to the conduit
 * and reports each one to a SynchronizationMonitor. Copy and Remove call their methods directly,
 * and every synchronize ends by reloading both tables on a 200 ms timer.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MVWizardListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;

public class GroupsTablePanel extends AbstractTablePanel 
                                          implements MVEventListener,
												                                     MVWizardListener,
                                                             ActionListener
{
    /**
     * Monitor for the current synchronization; synchronize resets it to null and then the chosen
     * branch creates it, while the posted runnables keep their own copy in a final field.
     */
    SynchronizationMonitor _monitor;
    /**
     * Proxy of the wizard's groups pane, set by onAdd and onEdit; eventOccurred casts it to
     * AbstractPane on Finish to read the collected data.
     */
    private VisualProxy _groupsPaneProxy;
    /**
     * Wizard data keyed by "NamePanel", "PrivilegePanel" and "DeviceAccessPanel", each a HashMap;
     * the Add and Edit branches of synchronize read it.
     */
    private Map _allAccountsData;
    
    /**
     * Header order must match RowRenderer's column constants 0 to 3: name, users, privileges,
     * folders.
     */
    private static final String[] COLUMNS = 
    {
	     _labels.getString("GroupName"),
	     _labels.getString("NumberOfAccounts"),
	     _labels.getString("Privileges"),
        _labels.getString("FolderAccess")
    };
	
	/**
	 * Non-repeating 100 ms timer started on wizard Finish; this panel is its ActionListener.
	 */
	private Timer _timer;
	
	// constructor
    public GroupsTablePanel(OutputConduit conduit)
    {
        super(conduit, "GroupsTablePanel", "GroupsTable", COLUMNS);
    }
    
    /**
	 * ActionListener. Fired once by _timer after the wizard finishes,
	 * to synchronize the collected wizard data.
	 */
	
	public void actionPerformed(ActionEvent e)
	{
		// Runs on the Swing timer after eventOccurred has already returned, so the synchronization
		// does not start inside the wizard's event dispatch.
		synchronize();
	}

    /**
	 * MVEventListener
	 */

	public boolean eventOccurred(Object source, Object data, int type)
  	{
        // Clean events and anything in the message range go to the base class, and its result is
        // returned.
        if (type == MVEventListener.EVENT_CLEAN || (type >= MVEventListener.FIRST_MESSAGE && type <= MVEventListener.LAST_MESSAGE)) 
        {
            return  super.eventOccurred(source, data, type);
		}
        else if (type == MVEventListener.EVENT_COMPLETE && data.equals("Finish"))
		{
			// Get all the data from the panels.
			
			_allAccountsData = ((AbstractPane)_groupsPaneProxy).getAccountsOrGroupsData();
			
			// The data is read while the pane is still available, but synchronizing is delayed by
			// one 100 ms timer firing that reaches actionPerformed.
			_timer = new Timer(100, this);
			_timer.setRepeats(false);
			_timer.start();
			return true;
		}
		// Other events are not handled here, including EVENT_INCOMPLETE and EVENT_COMPLETE with
		// data other than "Finish".
		return false;
    }

	/**
	 * AbstractTablePanel
	 */

    public void initialize()
    {
        // get the table model
        SortedTableModel model = (SortedTableModel) _table.getModel();
        // Clears the old rows so that refresh, which calls this again, does not duplicate them.
        model.removeAllRenderers();

        // Rebuilt on each load; two groups with the same name would leave only the last element
        // under that name.
        _mapNametoElement = new HashMap();

        // A MethodException or RuleException stops the loop; rows already added stay in place and
        // super.initialize still runs.
        try
        {
            // get the groups
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            // The task IDs collected below are passed to getPrivileges, so the privilege count
            // covers those tasks.
            _task = TaskEnumerator.getInstance(_conduit);
            Enumeration tasks = _task.getTasks().elements();
            ListElem IDs = new ListElem();

            while (tasks.hasMoreElements())
            {
                Task t = (Task)tasks.nextElement();
                IDs.add(t.getId());
            }       

            // Each returned element's string value is used as the target object name for the
            // per-group calls.
            ElementIterator Groups = _conduit.callMethod(_accountsObjectName, "getGroups").iterator();

            // add a row for each group
            while (Groups.hasNext())
            {
                Element e = Groups.next();
                String name = _conduit.callMethod(e.stringValue(),
											                            "getName").stringValue();
                _mapNametoElement.put(name, e);

				// The users column is the child count of getUsers; for example, three members give
				// "3".
				String users = new Integer(_conduit.callMethod(e.stringValue(),
												                               "getUsers").getNumChildren()).toString();

				MapElem privilegesMap = (MapElem)_conduit.callMethod(e.stringValue(), 
												                             "getPrivileges",
                                                             IDs);

                String privileges = new Integer(privilegesMap.getNumChildren()).toString();
                Element foldersElem = _conduit.callMethod(e.stringValue(),
                       									                    "getFolders");

				String folders = "";

				// If child "0" exists and its trimmed value ends in "0", the column shows the
				// "All" label; otherwise the else, which binds to the assignment below the
				// comment, shows the child count, for example two folders give "2".
				if (foldersElem.hasChild("0") && ((foldersElem.getChild("0")).stringValue()).trim().endsWith("0"))
					folders = _labels.getString("All");
				else // folders is numeric

				folders = new Integer(foldersElem.getNumChildren()).toString();

		      // Arguments go in the order name, users, folders, privileges, which is not the
		      // column order.
		      model.addRenderer(new RowRenderer(name, users, folders, privileges));
            }
		}
		catch (MethodException me)
		{
            System.out.println("Method Exception: " + me.getMessage());
        }
		catch (RuleException re)
		{
            System.out.println("RuleException: " + re.getMessage());
		}

        // Init done- pass control to AbstractTablePanel
        super.initialize();
    }

    /**
     * Reloads everything from the conduit; there is no incremental update.
     */
    public void refresh()
    {
        // just re-initialize..
        initialize();
    }
    
	/**
    * VisualProxy
    */
    
    public void shutDown()
    {
       // Removal failures are ignored so that the base shutDown still runs.
       try
       {
          _conduit.removeObserver(_accountsObjectName, "addGroup", this);
          _conduit.removeObserver(_accountsObjectName, "removeGroup", this);
       }
       catch (RemoveObserverException e){}
       
       super.shutDown(); 
   }
   
    /***************************************************************************
    * SynchronizationListener
    **************************************************************************/
    public void synchronize(SynchronizationListener listener)
    {
        // Cleared so the MethodException handler can tell whether the branch already created its
        // monitor.
        _monitor = null;
		    try
		    {
           // _operation, set by the on* button handlers, picks the branch; an unmatched value only
           // runs the cleanup and refresh at the end.
           if (_operation.equals("Add"))
           {
              // Casts expect all three panel maps to be present in the wizard data.
              HashMap namePanel = (HashMap) _allAccountsData.get("NamePanel");
		        HashMap privilegePanel = (HashMap) _allAccountsData.get("PrivilegePanel");
		        HashMap deviceAccessPanel = (HashMap) _allAccountsData.get("DeviceAccessPanel");

		        // Name panel data
		        HashMap memberPanel = (HashMap) namePanel.get("MemberPanel");
        		String groupName = (String) namePanel.get("groupName");

				// An absent key gives null, which skips the matching loop in the posted work.
				ArrayList addAccount = memberPanel.containsKey("addAccount")
					? (ArrayList) memberPanel.get("addAccount") : null;

		        // PrivilegePanel data
		        MapElem addPrivileges = (MapElem) privilegePanel.get("addPrivileges");

		        // DeviceAccessPanel Data
		        ArrayList addFolder = deviceAccessPanel.containsKey("addFolder")
					? (ArrayList) deviceAccessPanel.get("addFolder") : null;

		        // add the new Group
				try
				{
					 // A failure here is only printed, and the add still goes ahead.
					 _conduit.addObserver(_accountsObjectName, "newGroup", this);
				}
				catch(AddObserverException ae)
				{
					System.out.println(" Exception occurred while Adding observer : " + ae.getObjNames() +" " + ae.getDetail());
				}

				// Start, finish and error messages all end with the group name.
				_monitor = new SynchronizationMonitor(this, listener,
                    _labels.getString("AddingUserGroup") +
                    ": " + groupName,
                    _labels.getString("FinishedAddingUserGroup") + ": " +
                    groupName, _labels.getString("ErrorAddingUserGroup") + ": " +
                    groupName);					

				// The add sequence runs as work posted to the conduit. A MethodException inside it
				// is reported to the monitor, and finalCall is not reached in that case.
				_conduit.post(new Runnable()
              {
                 // Captured when the runnable is created, so this run always reports to its own
                 // monitor even if the outer field is later replaced.
                 private final SynchronizationMonitor _monitor = GroupsTablePanel.this._monitor;

                 public void run()
                 {
        				    try
        				    {
                       // Each call is wrapped in incrementCalls before it and methodSucceeded
                       // after it, so the monitor counts every call it expects.
                       _monitor.incrementCalls();
                       // newGroup returns the new group's element ID, which is the target of every
                       // call that follows.
                       String id = _conduit.callMethod(_accountsObjectName,
                                                                "newGroup",
                                                                new ListElem().add(groupName)).stringValue();
                       
        					      _monitor.methodSucceeded(null, null, null, null);
        					
                       // add the observers
        					     _conduit.addObserver(id, "addFolder", GroupsTablePanel.this);
                       _conduit.addObserver(id, "addPrivilege", GroupsTablePanel.this);
        					     _conduit.addObserver(id, "addUser", GroupsTablePanel.this);

        					     // add the people and assign permissions
        					     if (addAccount != null)
        					     {
        	             			 // One addUser call per account name, in list order.
        	             			 for (int i = 0; i < addAccount.size(); i++)
        	             			 {
										  _monitor.incrementCalls();
                                _conduit.callMethod(id, "addUser", new ListElem().add((String) addAccount.get(i)));
                                _monitor.methodSucceeded(null, null, null, null);
        								}
        	             		  }
                       
									  _monitor.incrementCalls();
                       // The whole privileges map is sent in one call, wrapped as the only element
                       // of a new list.
                       _conduit.callMethod(id, "addPrivileges", new ListElem().add(addPrivileges));
                       _monitor.methodSucceeded(null, null, null, null);
        					
									  if (addFolder != null)
        					     {
        	             			 for (int i = 0; i < addFolder.size(); i++)
        	             			 {
										                _monitor.incrementCalls();
										                _conduit.callMethod(id,
                                                            "addFolder",
                                                            new ListElem().add((String) addFolder.get(i)));
        								 _monitor.methodSucceeded(null, null, null, null);
        								}
        	             			 }

                         // Reached only after every call above has succeeded.
                         _monitor.finalCall();
            					}
        					    catch (AddObserverException ae)
        					    {
        		                System.out.println(" Exception occurred :: " +
        		                                   ae.getDetail());
        		                // An observer failure is reported as a failed synchronization of
        		                // this panel.
        		                _monitor.synchronizationFailed(GroupsTablePanel.this);
        					    }
            				catch (MethodException me)
            				{
            		        System.out.println(" Exception occurred :: " +
            		                           me.getDetail());
            		        // A failed call is passed to the monitor, and later calls in the
            		        // sequence are skipped.
            		        _monitor.methodFailed(me);
            				}
					        }
				      });
          }
          else if (_operation.equals("Edit"))
          {
		        // The Edit branch reads the same three panels as Add, plus the lists of items to
		        // remove.
		        HashMap namePanel = (HashMap) _allAccountsData.get("NamePanel");
		        HashMap privilegePanel = (HashMap) _allAccountsData.get("PrivilegePanel");
		        HashMap deviceAccessPanel = (HashMap) _allAccountsData.get("DeviceAccessPanel");

		        // Name panel data
		        HashMap memberPanel = (HashMap) namePanel.get("MemberPanel");
		        String groupName = (String) namePanel.get("groupName");
		        // Compared with groupName inside the posted work to decide whether a rename call
		        // is needed.
		        String prevGroupName = (String) namePanel.get("prevGroupName");
		        // Final so the posted runnable can use it as the target of every edit call.
		        final String groupElement = (String) namePanel.get("groupElement");

				ArrayList addAccount = memberPanel.containsKey("addAccount")
					? (ArrayList) memberPanel.get("addAccount") : null;
				ArrayList removeAccount = memberPanel.containsKey("removeAccount")
					? (ArrayList) memberPanel.get("removeAccount") : null;
					
		        // PrivilegePanel data
		        MapElem addPrivileges = (MapElem) privilegePanel.get("addPrivileges");
                
                // Optional; a missing key leaves it null.
                ListElem removePrivileges = privilegePanel.containsKey("removePrivileges")
        		    ? (ListElem) privilegePanel.get("removePrivileges") : null;

	      		  // DeviceAccessPanel Data
				    ArrayList addFolder = deviceAccessPanel.containsKey("addFolder")
					? (ArrayList) deviceAccessPanel.get("addFolder") : null;
		        ArrayList removeFolder = deviceAccessPanel.containsKey("removeFolder")
					? (ArrayList) deviceAccessPanel.get("removeFolder") : null;

				// add observers
        try
        {
           // Printed and ignored on failure, as in the Add branch.
           _conduit.addObserver(_accountsObjectName, "renameGroup", this);
        }
        catch(AddObserverException ae)
        {
            System.out.println(" Exception occurred while Adding observer : " + ae.getObjNames() +" " + ae.getDetail());
        }

			  _monitor = new SynchronizationMonitor(this, listener,
                                              _labels.getString("EditingUserGroup") + ": " + groupName,
                                              _labels.getString("FinishedEditingUserGroup") + ": " + groupName,
                                              _labels.getString("ErrorEditingUserGroup") + ": " + groupName);

			  // Posted order: observers, rename, add users, remove users, remove privileges, add
			  // privileges, remove folders, add folders.
			  _conduit.post(new Runnable()
                  {
                     private final SynchronizationMonitor _monitor = GroupsTablePanel.this._monitor;

                     public void run()
                     {
        				    try
        				    {
                       // add the observers for rule and method calls
                       _conduit.addObserver(groupElement, "addFolder", GroupsTablePanel.this);
        					     _conduit.addObserver(groupElement, "removeFolder", GroupsTablePanel.this);
        					     _conduit.addObserver(groupElement, "addPrivilege", GroupsTablePanel.this);
                       _conduit.addObserver(groupElement, "removePrivilege", GroupsTablePanel.this);
        					     _conduit.addObserver(groupElement, "addUser", GroupsTablePanel.this);
                       _conduit.addObserver(groupElement, "removeUser", GroupsTablePanel.this);

                       // rename the group
                       if (!prevGroupName.equals(groupName))
                       {
					                _monitor.incrementCalls();
        	                  _conduit.callMethod(_accountsObjectName, "renameGroup", new ListElem().add(groupElement).add(groupName));
	                          _monitor.methodSucceeded(null, null, null, null);
                       }

				               // add the people and assign permissions
					            if (addAccount != null)
					            {
							            for (int i = 0; i < addAccount.size(); i++)
							            {
									          _monitor.incrementCalls();
                            _conduit.callMethod(groupElement, "addUser", new ListElem().add((String) addAccount.get(i)));
                            _monitor.methodSucceeded(null, null, null, null);
								          }
					            }

					            // remove the people and their permissions
					            if (removeAccount != null)
					            {
							            for (int i = 0; i < removeAccount.size(); i++)
							            {
									          _monitor.incrementCalls();
                            _conduit.callMethod(groupElement, "removeUser", new ListElem().add((String) removeAccount.get(i)));
									          _monitor.methodSucceeded(null, null, null, null);
								          }
					            }

                       													 
									  _monitor.incrementCalls();
                       // removePrivileges is passed directly as the argument list, unlike
                       // addPrivileges below, which is wrapped in a new ListElem.
                       _conduit.callMethod(groupElement, "removePrivileges", removePrivileges);
                       _monitor.methodSucceeded(null, null, null, null);
															 
									  _monitor.incrementCalls();
                       _conduit.callMethod(groupElement, "addPrivileges", new ListElem().add(addPrivileges));
                       _monitor.methodSucceeded(null, null, null, null);
		
							        if (removeFolder != null)
							        {
							                  for (int i = 0; i < removeFolder.size(); i++)
							                  {
									                _monitor.incrementCalls();
										  _conduit.callMethod(groupElement, "removeFolder", new ListElem().add((String) removeFolder.get(i)));
										    _monitor.methodSucceeded(null, null, null, null);
								            }//for
							        }//if

        							if (addFolder != null)
        							{
        	             			 for (int i = 0; i < addFolder.size(); i++)
        	             			 {
															 _monitor.incrementCalls();
										_conduit.callMethod(groupElement, "addFolder", new ListElem().add((String) addFolder.get(i)));
									    _monitor.methodSucceeded(null, null, null, null);
        								}
        	             			}
                            // Called only if every call above succeeded.
                            _monitor.finalCall();
        					  }
        					  catch (AddObserverException ae)
        					  {
        		              System.out.println(" Exception occurred :: " + ae.getDetail());
        		              _monitor.synchronizationFailed(GroupsTablePanel.this);
        					  }
            			  catch (MethodException me)
            			  {
            		          System.out.println(" Exception occurred :: " + me.getDetail());
            		          _monitor.methodFailed(me);
            			  }
					      }
		        });
          }
          else if (_operation.equals("Copy"))
          { 
             // Only the first selected element is copied.
             final String sourceElement = getSelectedElementList().get(0).toString();
             // The new name is the "CopyOfX" pattern filled with the source group's current name.
             String quotedAcct = MessageFormat.format(_labels.getString("CopyOfX"),
														_conduit.callMethod(sourceElement, "getName").stringValue());             
             String _duplicateAcct = quotedAcct;
             int i = 2;
             // If the name is taken, the loop tries " (2)", then " (3)" and so on, and keeps the
             // first name that is not among the names loaded at the last initialize.
             while (_mapNametoElement.containsKey(_duplicateAcct))
			    {
               _duplicateAcct = quotedAcct + " (" + i + ")";
               i++;
            }//while

            // An observer failure here jumps to the outer handler, which only prints it, so no
            // copy is made.
            _conduit.addObserver(_accountsObjectName, "newGroup", this);
            _conduit.addObserver(sourceElement, "setName", this);

            final String newGroupName = _duplicateAcct;
            _monitor = new SynchronizationMonitor(this, 
                                                  listener,
                                                  _labels.getString("CopyingUserGroup") + ": " + newGroupName,
                                                  _labels.getString("FinishedCopyingUserGroup") + ": " + newGroupName,
                                                  _labels.getString("ErrorCopyingUserGroup") + ": " + newGroupName);
						
            // Copy runs synchronously on the calling thread, not posted like Add and Edit.
            _monitor.incrementCalls();
			   _conduit.callMethod(_accountsObjectName, "copyGroup", new ListElem().add(sourceElement).add(newGroupName));
			   _monitor.methodSucceeded(null, null, null, null);

            _monitor.finalCall();
         }
         else if (_operation.equals("Remove"))
         {
        				// Collects the selected names separated by commas for the monitor
        				// messages; for example, groups A and B give "A, B".
        				String groupName = "";
                String _group = "";
        				ArrayList selectedElements = new ArrayList();
        				
        			for (int i =0; i < getSelectedElementList().size(); i++)
        			{
        				  _group = getSelectedElementList().get(i).toString();
        				  selectedElements.add(_group);

        				if (groupName != null && groupName.length() > 0) {       
        		      groupName = groupName + ", " + (_conduit.callMethod(_group, "getName")).stringValue();
                }//if
                else
                  groupName = (_conduit.callMethod(_group, "getName")).stringValue();
        			}//for

              // Observes removeGroup on the accounts object before any removal is made.
              _conduit.addObserver(_accountsObjectName, "removeGroup", this);

              _monitor = new SynchronizationMonitor(this, 
                                                    listener,
                                                    _labels.getString("RemovingUserGroup(s)") + ": " + groupName, 
                                                    _labels.getString("FinishedRemovingUserGroup(s)") + ": " + groupName, 
                                                    _labels.getString("ErrorRemovingUserGroup(s)")+ ": " + groupName);                    

			     // One removeGroup call per selected element; a failure skips the rest and goes to
			     // the MethodException handler.
			     for (int i=0; i < selectedElements.size(); i++)
			     {
					    _monitor.incrementCalls();
              _conduit.callMethod(_accountsObjectName, "removeGroup", new ListElem().add(selectedElements.get(i).toString()));
              _monitor.methodSucceeded(null, null, null, null);
			     }

           _monitor.finalCall();
        }
      }
	    catch (AddObserverException ae)
	    {
		      System.out.println(" Exception occurred :: " + ae.getDetail());
	    }
      catch (MethodException me)
      {
	      // A MethodException is reported to the monitor, which is created here when the
	      // failure comes before the operation made its own. AddObserverException is only printed.
	      if (_monitor == null)
	         _monitor = new SynchronizationMonitor(this, listener, null, null,
	                       _labels.getString(_operation.equals("Copy") ? "ErrorCopyingUserGroup" : "ErrorRemovingUserGroup(s)"));
	      _monitor.methodFailed(me);
      }
			 
      // Sent to this panel, so eventOccurred passes it to the base class after the branch returns
      // or fails.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
      
		// refresh both tables shortly after synchronizing
		Timer t = new Timer(200, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			   refresh();
			   refreshOtherTable();
			}});
	 
	 t.setRepeats(false);
	 t.start();
	 
   }//synchronize

   /**
    * MV Wizard Listener
    */

   public void wizardClosing(Map params)
   {
   }//wizardClosing

   /**
    * Button listeners
    */

   protected void onAdd()
   {
      // Set before the wizard opens so that the synchronize triggered by Finish takes the Add
      // branch.
      _operation = "Add";
      Map groupParams = new HashMap(3);

      groupParams.put("operation", "Add");
      groupParams.put("accountsObject", _accountsObjectName);

      Map accountsOrGroups = new HashMap(2);
      accountsOrGroups.put("group", groupParams);
      accountsOrGroups.put("type", "group");
      // The panel count and starting pane number are passed as strings.
      accountsOrGroups.put("numberOfPanels", "3");
      accountsOrGroups.put("paneNumber","0");
      // Kept in _groupsPaneProxy so that eventOccurred can read the pane's data on Finish.
      _groupsPaneProxy = _conduit.requestVisualProxy("clientui.account.GroupsPane", accountsOrGroups);
      _wizard = new MVWizard(this, _conduit, _groupsPaneProxy, _extraInfo);
      // Both complete and incomplete events are registered, but eventOccurred acts only on
      // EVENT_COMPLETE with "Finish".
      _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
      _wizard.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
      _wizard.addMVWizardListener(this, null);
      _wizard.show();
   }//onAdd

   protected void onEdit()
   {
      // Selects the Edit branch for the synchronize that follows the wizard.
      _operation = "Edit";
      Map groupParams = new HashMap(3);

			groupParams.put("operation", "Edit");
		    groupParams.put("accountsObject", _accountsObjectName);
		    // The selected group's element goes to the pane; the Edit branch later reads
		    // "groupElement" back from the NamePanel data.
		    groupParams.put("groupElement", getSelectedElementList().get(0).toString());

        Map accountsOrGroups = new HashMap(3);
		    accountsOrGroups.put("type", "group");
        accountsOrGroups.put("group", groupParams);
		    accountsOrGroups.put("numberOfPanels", "3");
        accountsOrGroups.put("paneNumber","0");
  
        _groupsPaneProxy = _conduit.requestVisualProxy("clientui.account.GroupsPane",
                                                          accountsOrGroups);
        _wizard = new MVWizard(this, _conduit, _groupsPaneProxy, _extraInfo);
        _wizard.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _wizard.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        _wizard.addMVWizardListener(this, null);
        _wizard.show();
   }//onEdit

   /**
    * Copy needs no wizard and synchronizes at once using the current selection.
    */
   protected void onCopy()
   {
      _operation = "Copy";
      synchronize();
   }//onCopy

   protected void onRemove()
   {
         _operation = "Remove";
         // Runs the base class remove with the "VerifyDeleteGroup" key.
         remove("VerifyDeleteGroup");
   }//onRemove

   /**
    * Builds the same parameters as onEdit but leaves _operation unchanged, so viewing never starts
    * a synchronization.
    */
   protected void onView()
   {
			  Map groupParams = new HashMap(3);
			  groupParams.put("accountsObject", _accountsObjectName);
			  groupParams.put("groupElement", getSelectedElementList().get(0).toString());
			  groupParams.put("operation", "Edit");

			  final Map accountsOrGroups = new HashMap(3);
			  accountsOrGroups.put("type", "group");
        accountsOrGroups.put("group", groupParams);
   			accountsOrGroups.put("numberOfPanels", "3");
        accountsOrGroups.put("paneNumber","0");

    // The proxy request and the dialog are deferred to a later event-thread turn.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        VisualProxy groupsPaneProxy = _conduit.requestVisualProxy("clientui.account.ViewAccountGroupDetails", accountsOrGroups);
        // A close-type dialog sized 500 by 300 shows the group details.
        _dialog = new MVDialog(GroupsTablePanel.this, _conduit, groupsPaneProxy, MVDialog.TYPE_CLOSE, true, null, new Dimension(500, 300));
        _dialog.show();
      }
    });
   }//onView

   /**
    * ListSelectionListener
    */

    public void valueChanged(ListSelectionEvent e)
    {
        // Skips the intermediate events fired while a selection is still changing.
        if (!e.getValueIsAdjusting())
        {
            // get the currently selected row
            _selectedElementsList = new ArrayList();
          
            int[] selectedRows = _table.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++)
            {
               // Column 0 holds the name, which is mapped back to its element; this needs the map
               // built by the last initialize.
               String name = (String)( _table.getValueAt(selectedRows[i], 0));                		 
               String element = ((StringElem)(_mapNametoElement.get(name))).stringValue();
               _selectedElementsList.add(element);
            }//for

            // Exactly one row enables all buttons; no rows disable them; two or more disable all
            // but Remove, so three rows leave only Remove enabled.
            if (selectedRows.length== 1)
			         setButtonsEnabled(true);
            else
            {
         	     setButtonsEnabled(false);
         	     if (selectedRows.length > 1)
         	        _removeButton.setEnabled(true);              
            }//else 	 
         }//if
    }//valueChanged


	 
   /***************************************************************************
   * RowRenderer
   ***************************************************************************/

    class RowRenderer implements SortedTableRenderer
    {
				/**
				 * Indices match the COLUMNS order.
				 */
				private static final int COLUMN_GROUP_NAME = 0;
				private static final int COLUMN_USERS = 1;
				private static final int COLUMN_PRIVILEGES = 2;
				private static final int COLUMN_DEVICE_ACCESS = 3;

        /**
         * "--" defaults; privileges stays "--" when the count passed in is blank.
         */
        String _name = "--";
        String _users = "--";
        String _privileges = "--";
		    String _folders = "--";

       protected RowRenderer(String name, String users, String folders, String privileges)
       {
          _name = name;
			    _users = users;
			    
			    // The count is filled into the "XOfAll" pattern.
			    if (privileges.trim().length() > 0)
			      _privileges = MessageFormat.format(_labels.getString("XOfAll"), privileges);
			    // Any non-blank value is formatted, including the "All" label from initialize; a
			    // blank value shows "None".
			    if (folders.trim().length() > 0)
			      _folders = MessageFormat.format(_labels.getString("XOfAll"), folders);
			    else
				    _folders = _labels.getString("None");
    	}//constructor

      /**
       * Rows are read-only, so values set from the table are ignored.
       */
      public void setValue(int i, Object value){}
		  
		  public Class getColumnClass(int i) 
      {
          Object value = getValue(i);
          // Every value here is a String, so each column reports JLabel.
          return (value instanceof String) ? JLabel.class : value.getClass();
      }//getColumnClass

      public Object getValue(int i)
      {
          switch(i)
          {
              case COLUMN_GROUP_NAME:
                  return _name;
              case COLUMN_USERS:
                  return _users;      
              case COLUMN_PRIVILEGES:
                  return _privileges;
              case COLUMN_DEVICE_ACCESS:
                  return _folders;
              default:
                  // Indices outside 0 to 3 give an empty string.
                  return "";
          }//switch
      }///getValue

      public boolean isEditable(int i)
      {
          // No cell can be edited.
          return false;
      }//isEditable
  }//RowRenderer 
}//GroupsTablePanel
