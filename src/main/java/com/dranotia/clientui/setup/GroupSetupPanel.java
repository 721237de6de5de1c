/*
 * Supports a setup step that offers sample user groups, and creates, matches and removes groups on
 * the server through the output conduit. initialize loads every known task id into _allTasks and
 * _taskIds and registers the panel as a TaskListener. After that, addTask and removeTask keep both
 * collections current and call updateParam to rebuild each sample's privileges. getPrivileges
 * narrows a resource-defined privilege list down to tasks that exist. isSameItem matches a server
 * group by name, privilege names, folders and an empty user list, and stores the group's id and
 * name in the sample data, which removeObject later reads.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class GroupSetupPanel extends SetupPanel implements TaskListener
{
    /**
     * Sorted set of task id strings used for membership checks; _taskIds carries the same ids as a
     * ListElem so they can be passed as a server call argument.
     */
    SortedSet _allTasks = new TreeSet();
    /**
     * Assigned in initialize and used again in shutDown to unregister this panel as a listener.
     */
    TaskEnumerator _enumerator;
    Enumeration _enumAllTask;
    
    SortedSet _helpTasks = new TreeSet();
    SortedSet _itTasks = new TreeSet();
    
    ListElem _taskIds = new ListElem(); 
    
    /**
     * Folder path placed in every sample's "sampleFolders" entry; createObject sends it to the new
     * group's addFolder call, and isSameItem compares the server's folder list against it.
     */
    static final String ROOT_FOLDER = "rootFolder._folders.folders:0";
    

    public GroupSetupPanel(OutputConduit conduit, Hashtable extraInfo)
    {
        super(conduit, extraInfo);
    }

    /**
     * Records a newly discovered task and refreshes the sample privileges.
     * 
     * @see com.dranotia.markvision.taskprovision.TaskListener#addTask(com.dranotia.markvision.taskprovision.Task)
     */
    public void addTask(Task newTask)
    {
        // The membership check keeps _taskIds free of a repeated id, but updateParam still runs
        // when the id was already known.
        String taskId = newTask.getId();
        
        if (!_allTasks.contains(taskId))
        {
            _allTasks.add(taskId);
            _taskIds.add(taskId);
        }
        
        updateParam();
    }
    
    /* (non-Javadoc)
     * @see com.dranotia.clientui.MVPanel#initialize()
     */
    public void initialize()
    {
 
        // The enumerator is obtained per conduit via getInstance; after registration, task
        // additions and removals reach this panel through addTask and removeTask.
        _enumerator = TaskEnumerator.getInstance(_conduit);
        _enumerator.addListener(this);
        _enumAllTask = _enumerator.getTasks().elements();
        
        while (_enumAllTask.hasMoreElements())
        {
            Task newTask = (Task)_enumAllTask.nextElement();
            
            _allTasks.add(newTask.getId());
            _taskIds.add(newTask.getId());
        }
        
        // The task sets are filled before the superclass initialization runs.
        super.initialize();
    }   /* end initialize() */

    public void removeTask(Task task)
    {
      // If the task has been deleted update the task ids and sample privileges
        String taskId = task.getId();
        
        // Unknown ids leave both collections untouched; for a known id, _taskIds is rebuilt by
        // copying every StringElem whose value differs from the removed id, and the copy replaces
        // the old list.
        if (_allTasks.contains(taskId))
        {
            _allTasks.remove(taskId);
            Enumeration taskEnum = _taskIds.getChildren();
            ListElem newTaskIds = new ListElem();
            
            while (taskEnum.hasMoreElements())
            {
                StringElem existingTaskId = (StringElem)taskEnum.nextElement();
                
                if (!existingTaskId.stringValue().equals(taskId))
                {
                    newTaskIds.add(existingTaskId);
                }
            }
            
            _taskIds = newTaskIds;
        }
        
        // Runs whether or not the task was known, so every sample's privilege map is rebuilt from
        // the current task set.
        updateParam();
    }

    public void setPanelName()
    {
        _panelName = "UserAccountsGroups.Groups";
    }

    public void shutDown()
    {
        // Unregisters so the enumerator no longer calls back into this panel after shutdown.
        _enumerator.removeListener(this);
        super.shutDown();
    }

    /**
     * Privilege filtering depends only on task ids, so a changed task with the same id needs no
     * work here.
     */
    public void updateTask(Task task)
    {
    }

    protected void createObject(Hashtable sampleData, SynchronizationListener listener)
    {
        String sampleId = (String)sampleData.get("sampleID");
        // The sample's display label doubles as the base name for the new group.
        String sampleName = _labels.getString(sampleId);
        String groupName = sampleName;

        try
        {
            // Gathers the names of all groups currently on the server, one getName call per group
            // id in _serverData, so the candidate name can be tested for clashes.
            Vector groupNames = new Vector(_serverData.getNumChildren(), 1);
            ElementIterator groupIter = _serverData.iterator();

            while (groupIter.hasNext())
            {
                String groupId = groupIter.next().stringValue();
                groupNames.addElement(_conduit.callMethod(groupId, "getName").stringValue());
            }

            // Example: if "Admins" and "Admins (2)" both exist, the loop tries "Admins (2)", then
            // "Admins (3)", and stops there with dupCount at 4.
            int dupCount = 2;

            // To prevent accidental duplication of data always check to make sure the name is unique.
            while (groupNames.contains(groupName))
            {
                groupName = sampleName + " (" + dupCount + ")";
                dupCount++;
            }

            eventOccurred(this, _labels.getString("ApplyingUserGroupChanges") + ":", MVEventListener.EVENT_STATUSMESSAGE);
            eventOccurred(this, _labels.getString("GroupName") + ": " + groupName, MVEventListener.EVENT_STATUSMESSAGE);

            // Create the group
            String groupId = _conduit.callMethod(_globalData, "newGroup", (new ListElem()).add(groupName))
                    .stringValue();

            // Set the group's privileges
            MapElem privileges = (MapElem)sampleData.get("samplePrivileges");
            // The privilege map, already filtered to known tasks by getPrivileges, is sent as the
            // single list argument.
            _conduit.callMethod(groupId, "addPrivileges", (new ListElem()).add(privileges));

            // Set the group's root folder
            String rootFolder = (String)sampleData.get("sampleFolders");
            _conduit.callMethod(groupId, "addFolder", (new ListElem()).add(rootFolder));
            
            // Counted only when newGroup, addPrivileges and addFolder all return; a
            // MethodException from any of them skips the count and reports an error with the
            // chosen name.
            _createdItems++;

            eventOccurred(this, _labels.getString("FinishedApplyingUserGroupChanges") + ".", MVEventListener.EVENT_STATUSMESSAGE);
        }
        catch (MethodException e)
        {
            eventOccurred(this, _labels.getString("ErrorApplyingUserGroupChanges") + ": " + groupName, MVEventListener.EVENT_ERRORMESSAGE);
        }
    }
    
    protected Hashtable getSampleData(String sampleID)
    {
        // Each sample entry starts with three keys: id, filtered privilege map and root folder
        // path; isSameItem may later add createdGroup and createdGroupName.
        Hashtable sampleData = new Hashtable(3);

        sampleData.put("sampleID", sampleID);
        sampleData.put("samplePrivileges", getPrivileges(sampleID));
        sampleData.put("sampleFolders", ROOT_FOLDER);
        return sampleData;
    }
    
    protected MapElem getPrivileges(String sampleChoice)
    {
        MapElem choicePrivileges = new MapElem();
        // Two-step lookup: this key names a bundle, and each key in that bundle is a task id.
        // Example: if the bundle lists three ids and only two are known tasks, the map gets two
        // children, each holding an empty MapElem.
        String resourceKey = _panelKey + ".choices." + sampleChoice + ".privileges";
        String privilegesBundle = _core.getValue(resourceKey);
        Enumeration keys = _core.getKeys(privilegesBundle);

        while (keys.hasMoreElements())
        {
            String taskId = (String) keys.nextElement();
            if (_allTasks.contains(taskId))
            {
                choicePrivileges.addChild(taskId, new MapElem());
            }
        }
        
        return choicePrivileges;
    }
    

    protected Element getServerData() throws MethodException, RuleException
    {
        // _globalData is refreshed here with the accounts object id that createObject and
        // removeObject later use for newGroup and removeGroup.
        _globalData = _conduit.callRule("GetAccounts").stringValue();
        return _conduit.callMethod(_globalData, "getGroups");
    }
    
    
    protected boolean hasSameFolders(Object f1, Object f2)
    {
        boolean sameFolders = true;
        Enumeration existingFolders = ((ListElem)f1).getChildren();
        Enumeration newFolders = ((ListElem)f2).getChildren();
        Set existing = new TreeSet();
        Set desired = new TreeSet();
                    
        // The folder lists are compared as string sets, so order and repeats are ignored; for
        // example [a, b, a] and [b, a] count as the same.
        while (existingFolders.hasMoreElements())
            existing.add(((StringElem)existingFolders.nextElement()).stringValue());
        
        while (newFolders.hasMoreElements())
            desired.add(((StringElem)newFolders.nextElement()).stringValue());
        
        // containsAll in both directions amounts to set equality; the second check runs only if
        // the first one passes.
        sameFolders = existing.containsAll(desired);
        
        if (sameFolders)
            sameFolders = desired.containsAll(existing);
        
        return sameFolders;
    }

    protected boolean hasSamePrivileges(Object p1, Object p2)
    {
        boolean samePrivileges = true;
        // Only privilege names are compared; the MapElem values stored under each name are
        // ignored.
        Enumeration existingPrivileges = ((MapElem)p1).getChildNames();
        Enumeration newPrivileges = ((MapElem)p2).getChildNames();
        Set existing = new TreeSet();
        Set desired = new TreeSet();
                    
        while (existingPrivileges.hasMoreElements())
            existing.add((String)existingPrivileges.nextElement());
        
        while (newPrivileges.hasMoreElements())
            desired.add((String)newPrivileges.nextElement());

        samePrivileges = existing.containsAll(desired);
        
        if (samePrivileges)
            samePrivileges = desired.containsAll(existing);
        
        return samePrivileges;
    }

    /**
     * A server group matches a sample only if name, privileges and folders agree and the group has
     * no users. If a server call fails, the group is not treated as a match.
     */
    protected boolean isSameItem(Hashtable sampleData, Element serverData)
    {
        boolean sameItem = false;
        
        String sampleId = (String)sampleData.get("sampleID");
        String sampleName = _labels.getString(sampleId);
        MapElem samplePrivileges = (MapElem)sampleData.get("samplePrivileges");
        // The single folder path is wrapped in a list so hasSameFolders can compare it with the
        // server's folder list.
        ListElem sampleFolders = (new ListElem()).add(sampleData.get("sampleFolders"));
        

        // These empty defaults are all replaced by the calls below; if any call throws, the method
        // returns false before comparing anything.
        String serverName = "";
        MapElem serverPrivileges = new MapElem();
        ListElem serverFolders = new ListElem();
        ListElem serverUsers = new ListElem();

        try
        {
             serverName = _conduit.callMethod(serverData.stringValue(), "getName").stringValue();
             // The current task id list is sent as the argument to the group's getPrivileges call.
             serverPrivileges = (MapElem)_conduit.callMethod(serverData.stringValue(), "getPrivileges", _taskIds);
             serverFolders = (ListElem)_conduit.callMethod(serverData.stringValue(), "getFolders");
             serverUsers = (ListElem)_conduit.callMethod(serverData.stringValue(), "getUsers");
        }
        catch (OutputConduitException e)
        {
            return false;
        }
        
        // if groups have same name, privileges and folders
        sameItem = isSameName(sampleName, serverName);
        
        if (sameItem)
            sameItem = hasSamePrivileges(samplePrivileges, serverPrivileges);
        
        if (sameItem)
            sameItem = hasSameFolders(sampleFolders, serverFolders);

        // if the server group has no users
        if (sameItem)
            sameItem = (serverUsers.getNumChildren() == 0); 
        
        // if the group is the same, store the group id for later
        if (sameItem)
        {
            // removeObject later reads these two entries to delete the group and to name it in its
            // messages.
            sampleData.put("createdGroup", serverData.stringValue());
            sampleData.put("createdGroupName", serverName);
        }
        
        return sameItem;
    }
    

    protected void removeObject(Hashtable sampleData, SynchronizationListener listener)
    {
        String groupName = "";

        groupName = (String)sampleData.get("createdGroupName");
        
        eventOccurred(this, _labels.getString("RemovingUserGroup(s)") + ":", MVEventListener.EVENT_STATUSMESSAGE);
        eventOccurred(this, _labels.getString("GroupName") + ": " + groupName, MVEventListener.EVENT_STATUSMESSAGE);  
                
        try
        {
          // Delete the Group
          _conduit.callMethod(_globalData, "removeGroup", (new ListElem()).add(sampleData.get("createdGroup")));
          
          // remove the group from the tree
          ElementIterator eli =  _serverData.iterator();
          // The iterator yields each child's name next to its value; the name whose value equals
          // the stored group id is kept so that child can be removed from the local tree.
          String groupId = "";
          
          while (eli.hasNext())
          {
             groupId = eli.nextName();
             Element serverElem = eli.next();

             if (serverElem.stringValue().equals(sampleData.get("createdGroup")))
                 break;
          }
          
          _serverData.removeChild(groupId);
          // Counted only after removeGroup returns; a MethodException skips the tree update and
          // the count, and reports an error instead.
          _removedItems++;

          eventOccurred(this, _labels.getString("FinishedRemovingUserGroup(s)") + ".", MVEventListener.EVENT_STATUSMESSAGE);
        }
        catch(MethodException me)
        {
            eventOccurred(this, _labels.getString("ErrorRemovingUserGroup") + ": " + groupName, MVEventListener.EVENT_ERRORMESSAGE);
        }
        
    }
    
    protected void updateParam()
    {
        Hashtable currentSampleData;
        
        // Rebuilds the privilege map of every sample in _sampleParameters, so each one reflects
        // the current task set after an addition or removal.
        for (Enumeration keyEnum = _sampleParameters.elements(); keyEnum.hasMoreElements();)
        {
            currentSampleData = (Hashtable)keyEnum.nextElement();
            currentSampleData.put("samplePrivileges", getPrivileges((String)currentSampleData.get("sampleID")));
        }
    }
    
    

}
