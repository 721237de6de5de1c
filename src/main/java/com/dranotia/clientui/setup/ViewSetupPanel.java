/*
 * Stores the views chosen in setup as custom views in the server's global persistent data, under
 * MarkVision/CustomViews, and deletes them again. getServerData must run first: it resolves the
 * global data object into _globalData, which every later store, counter and delete call targets,
 * and it returns the current CustomViews map. getSampleData turns one configured sample into a
 * table holding its label id and its task layout. isSameItem matches that table against a stored
 * view by name and task set, and records the stored key that removeObject later deletes.
 * createObject reserves a fresh CustomViewN key, grants it to the current user, makes the display
 * name unique and writes the view.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;

public class ViewSetupPanel extends SetupPanel
{
    public ViewSetupPanel(OutputConduit conduit, Hashtable extraInfo)
    {
        super(conduit, extraInfo);
    }
    
    public void setPanelName()
    {
        _panelName = "TablesViews.CustomViews";
    }
    
    /**
     * Creates one stored view from a table built by getSampleData. The string from
     * getUniqueReference is both the privilege granted to the user and the storage key; for
     * example, CustomView4 is written at CustomViews.CustomView4. _createdItems is only
     * incremented after putData succeeds. A MethodException at any step, including the counter
     * update, reports an error and skips the remaining steps.
     */
    protected void createObject(Hashtable sampleInfo, SynchronizationListener listener)
    {
        String id   = (String) sampleInfo.get("sampleID");
        String viewName = _labels.getString(id);
        // The unchanged label is kept so that each suffix is added to the base name and not to a
        // name that already has a suffix.
        String oViewName = viewName;
        
        try
        {
            String privilege = getUniqueReference();

            try
            {
                // If the current user cannot be resolved, the rule exception is swallowed and the
                // view is still stored without the grant. A MethodException from addPrivilege
                // instead ends the whole creation through the outer handler.
                String user = _conduit.callRule("GetCurrentUser").stringValue();
                _conduit.callMethod(user, "addPrivilege", new ListElem().add(privilege).add(new MapElem()));
            }
            catch (RuleException e) {}
            
            // append " (2)", " (3)", ... until the name no longer clashes with an existing view
            boolean conflict = true;
            int i = 0;
            // Each pass rescans every stored view from the start, because a new suffix may clash
            // with a view the last pass already went past. Example: with Reports and Reports (2)
            // stored, pass 1 yields Reports (2), pass 2 yields Reports (3), and pass 3 finds no
            // clash.
            while (conflict)
            {
                i++;
                conflict = false;
                Enumeration keys = _serverData.getChildNames();
                while (keys.hasMoreElements() && !conflict)
                {
                    String key = (String) keys.nextElement();
                    Element data = _serverData.getChild(key);
                    conflict = viewName.equals(data.getChild("name").stringValue());
                }
                
                if (conflict)
                {
                    viewName = oViewName + " (" + (i+1) + ")";
                }
            }
            
            MapElem viewData = new MapElem();
            viewData.addChild("name", new StringElem(viewName));
            viewData.addChild("tasks", (ListElem) sampleInfo.get("sampleTasks"));

            eventOccurred(this, _labels.getString("ApplyingCustomViewChanges") + ": " + viewName, MVEventListener.EVENT_STATUSMESSAGE);
            ListElem setData = new ListElem().add("MarkVision").add("CustomViews." + privilege).add(viewData);
            _conduit.callMethod(_globalData, "putData", setData);

            _createdItems++;
            eventOccurred(this, _labels.getString("FinishedApplyingCustomViewChanges") + ": " + viewName, MVEventListener.EVENT_STATUSMESSAGE);
        }
        catch (MethodException e)
        {
            eventOccurred(this, _labels.getString("ErrorApplyingCustomViewChanges") + ": " + viewName, MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    /**
     * Builds the table for one sample id, with the id under sampleID and a ListElem of task maps
     * under sampleTasks. For id Basic and task Status, x and y come from
     * <panelKey>.choices.Basic.tasks.Status.x and .y in the core config. Width and height come
     * from Tasks.Status.customview.dx and .dy in the MV config. A task with any of these keys
     * missing is printed and left out, so the list can be shorter than the configured tasks, or
     * empty.
     */
    protected Hashtable getSampleData(String id)
    {
        Hashtable sampleInfo = new Hashtable(3);
        
        ListElem tasks = new ListElem();
        String key = _panelKey + ".choices." + id + ".tasks";
        Enumeration taskNames = _core.getKeys(key);
        while (taskNames.hasMoreElements())
        {
            String taskName = (String) taskNames.nextElement();
            try
            {
                String taskKey = key + "." + taskName + ".";
                IntegerElem x = new IntegerElem(new Integer(_core.getValue(taskKey + "x")));
                IntegerElem y = new IntegerElem(new Integer(_core.getValue(taskKey + "y")));
                
                // get width and height from MV
                String sizeKey = "Tasks." + taskName + ".customview.d";
                IntegerElem w = new IntegerElem(new Integer(_mv.getValue(sizeKey + "x")));
                IntegerElem h = new IntegerElem(new Integer(_mv.getValue(sizeKey + "y")));
                
                MapElem taskData = new MapElem();
                taskData.addChild("task", new StringElem(taskName));
                taskData.addChild("x", x);
                taskData.addChild("y", y);
                taskData.addChild("width", w);
                taskData.addChild("height", h);
                tasks.add(taskData);
            }
            catch (MissingResourceException e)
            {
                System.err.println(e);
            }
        }
        
        sampleInfo.put("sampleID", id);
        sampleInfo.put("sampleTasks", tasks);
        return sampleInfo;
    }
    
    protected Element getServerData() throws MethodException, RuleException
    {
        ListElem args = new ListElem().add("global");
        Element list = _conduit.callRule("GetPersistentData", args);
        // The rule returns the name of the global persistent data object. It is cached because
        // createObject, removeObject and getUniqueReference all address that object.
        _globalData = list.stringValue();
        return _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomViews"));
    }
    
    /**
     * Compares only the sets of task names and ignores positions, sizes, order and duplicates.
     * Example: local Status, Alerts, Status equals server Alerts, Status. Containment checked both
     * ways amounts to set equality.
     */
    protected boolean hasSameContents(Object local, Object server)
    {
        ListElem localTasks  = (ListElem) local;
        ListElem serverTasks = (ListElem) server;
        Enumeration localEnum = localTasks.getChildren();
        Enumeration serverEnum = serverTasks.getChildren();
        
        boolean ok = true;
        Set localSet = new TreeSet();
        Set serverSet = new TreeSet();
    
        while (localEnum.hasMoreElements())
        {
            MapElem element = (MapElem) localEnum.nextElement();
            localSet.add(((StringElem) element.getChild("task")).stringValue());
        }
        
        while (serverEnum.hasMoreElements())
        {
            MapElem element = (MapElem) serverEnum.nextElement();
            serverSet.add(((StringElem) element.getChild("task")).stringValue());
        }
        
        ok = localSet.containsAll(serverSet);
        if (ok)
        {
            ok = serverSet.containsAll(localSet);
        }
        
        return ok;
    }

    /**
     * A stored view matches when its name matches the label for the sample id and its task names
     * match. On a match, the local table gains createdView, the stored key such as CustomView4,
     * and createdViewName, the stored name such as Reports (2). removeObject reads both keys, so
     * it relies on a table that matched here.
     */
    protected boolean isSameItem(Hashtable local, Element server)
    {
        boolean ok = false;
        String id = (String) local.get("sampleID");
        String viewName = _labels.getString(id);
        ListElem localTasks = (ListElem) local.get("sampleTasks");
        String serverName = server.getChild("name").stringValue();
        ListElem serverTasks = (ListElem) server.getChild("tasks");
        
        ok = isSameName(viewName, serverName);
        if (ok)
        {
            ok = hasSameContents(localTasks, serverTasks);
        }
        
        if (ok)
        {
            local.put("createdView", server.getName());
            local.put("createdViewName", serverName);
        }
        
        return ok;
    }
    
    protected void removeObject(Hashtable sampleEntry, SynchronizationListener synchListener)
    {
        String viewName = (String) sampleEntry.get("createdViewName");
        eventOccurred(this, _labels.getString("RemovingCustomView") + ": " + viewName, MVEventListener.EVENT_STATUSMESSAGE);
        
        try
        {
            ListElem args = null;
            args = new ListElem().add("MarkVision").add("CustomViews." + (String) sampleEntry.get("createdView"));
            _conduit.callMethod(_globalData, "deleteData", args);

            _removedItems++;
            eventOccurred(this, _labels.getString("FinishedRemovingCustomView") + ": " + viewName, MVEventListener.EVENT_STATUSMESSAGE);
        }
        catch (MethodException e)
        {
            eventOccurred(this, _labels.getString("ErrorRemovingCustomView") + ": " + viewName, MVEventListener.EVENT_ERRORMESSAGE);
        }
    }
    
    /**
     * Reserves the next index from the persistent counter MarkVision/NextCustomViewIndex. Example:
     * a stored 4 becomes 5 and the method returns CustomView4; when no counter exists yet, it uses
     * 1 and stores 2. The counter moves on before the view is written, so an index stays used even
     * if creation fails later.
     */
    private String getUniqueReference() throws MethodException
    {
        int i = 1;
        try
        {
            i = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("NextCustomViewIndex")).intValue();
        }
        catch (MethodException e) 
        {
            // it won't be there the first time around
        }
        
        _conduit.callMethod(_globalData, "putData", new ListElem().add("MarkVision").add("NextCustomViewIndex").add(i+1));
        return "CustomView" + i;
    }
}
