package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identifies and tracks all tasks which the currently logged in user may
 * perform. The enumerator updates the task list when custom views and custom
 * tables are added/modified/deleted and when application links are
 * added/deleted. The enumerator also checks user access privileges for newly
 * added tasks.
 */
public class TaskEnumerator implements EventListener
{
    /** commons-logging logger. */
    private static final Log LOG = LogFactory.getLog (TaskEnumerator.class);

    // Only ten icon variations are kept for each kind of custom task
    static ImageIcon [] _customViewIcon = new ImageIcon [10];

    static ImageIcon [] _customTableIcon = new ImageIcon [10];

    static ImageIcon [] _appLinkIcon = new ImageIcon [10];

    /**
     * If one image fails, the loop stops, and the remaining slots of all three arrays stay null.
     * Those nulls may later be passed to createTask as icons.
     */
    static
    {
        try
        {
            for ( int i = 0; i < 10; ++i )
            {
                _customViewIcon [i] = new ImageIcon (ImageLoader.getImage ("/graphics/tasks/CV" + ( i + 1 ) + ".gif"));
                _customTableIcon [i] = new ImageIcon (ImageLoader.getImage ("/graphics/tasks/ct" + ( i + 1 ) + ".gif"));
                _appLinkIcon [i] = new ImageIcon (ImageLoader.getImage ("/graphics/tasks/AL" + ( i + 1 ) + ".gif"));
            }
        }
        catch ( IOException ioe )
        {
            System.err.println ("Error loading DeviceTaskProvider images: " + ioe.getMessage ());
        }
    }

    /**
     * This is cleared by removeListener when the last listener leaves, so the next getInstance
     * builds a fresh enumerator.
     */
    static TaskEnumerator _instance = null;

    static ConfigResource _mv = ConfigResourceManager.getConfigResource ("MarkVision");

    static LabelResource _labels = LabelResourceManager.getLabelResource ("Label");

    private String _administrator;

    /** The task listeners. */
    Vector _listeners = new Vector (5, 5);

    OutputConduit _conduit;

    /** The tasks. */
    Hashtable _tasks = new Hashtable (50);

    /** The global data reference. */
    String _globalData;

    String _account;

    String _group;

    /** Set once setup has completed. */
    private boolean _ready = false;

    /** Set while the observers are detached after the last listener left. */
    private boolean _detached = false;

    /**
     * Creates a new <code>TaskEnumerator</code> object.
     * 
     * @param oc the conduit used to access client resources
     */
    private TaskEnumerator ( OutputConduit oc)
    {
        // Any OutputConduitException aborts the rest of setup silently, possibly before
        // _globalData and the observers are set; such an enumerator is not cached.
        _conduit = oc;

        // Get the current global data collection
        try
        {
            // user privileges require user accounts
            try
            {
                // _account must be set before checkAccessibility runs. A RuleException leaves it
                // null, which makes every configured task accessible. _group takes the first group
                // only, and stays null when there are none.
                _account = _conduit.callRule ("GetCurrentUser").stringValue ();

                try
                {
                    _group = _conduit.callMethod (_account, "getGroups").getChild (0).stringValue ();
                }
                catch ( NoSuchElementException nsee )
                {
                }
            }
            catch ( RuleException re )
            {
            }

            createConfiguredTasks ();

            _globalData = _conduit.callRule ("GetPersistentData", new ListElem ().add ("global")).stringValue ();
            // The observer is registered before the initial read, so changes after that read
            // arrive through event().
            _conduit.addObserver (_globalData, "MarkVision.CustomViews", this);

            try
            {
                // The stored value is fed through event() to build the initial tasks, exactly as a
                // change would be.
                event (_globalData,
                    "MarkVision.CustomViews", _conduit.callMethod (_globalData, "getData", new ListElem ().add ("MarkVision").add ("CustomViews")));
            }
            catch ( MethodException me )
            {
                // No custom views stored yet; create the configured defaults
                try
                {
                    // Defaults are stored as CustomView1, CustomView2, and so on.
                    // NextCustomViewIndex is one past the last. For example, two defaults give
                    // index 3. If no defaults are configured, nothing is written.
                    Enumeration dcv = _mv.getKeys ("DefaultCustomViews");
                    int concurrent = 1;

                    while ( dcv.hasMoreElements () )
                    {
                        String name = (String) dcv.nextElement ();
                        MapElem view = new MapElem ();

                        view.addChild ("name", new StringElem (_labels.getString (name)));

                        ListElem contents = new ListElem ();
                        Enumeration items = _mv.getKeys ("DefaultCustomViews." + name);

                        while ( items.hasMoreElements () )
                        {
                            String item = (String) items.nextElement ();
                            MapElem customItem = new MapElem ();

                            customItem.addChild ("task", new StringElem (_mv.getValue ("DefaultCustomViews." + name + "." + item + ".task")));
                            // A non-numeric value throws NumberFormatException, which none of
                            // these catches handle.
                            customItem.addChild ("x", new IntegerElem (Integer.parseInt (_mv.getValue ("DefaultCustomViews." + name + "." + item
                                + ".x"))));
                            customItem.addChild ("y", new IntegerElem (Integer.parseInt (_mv.getValue ("DefaultCustomViews." + name + "." + item
                                + ".y"))));
                            customItem.addChild ("width", new IntegerElem (Integer.parseInt (_mv.getValue ("DefaultCustomViews." + name + "." + item
                                + ".width"))));
                            customItem.addChild ("height", new IntegerElem (Integer.parseInt (_mv.getValue ("DefaultCustomViews." + name + "." + item
                                + ".height"))));
                            contents.add (customItem);
                        }

                        view.addChild ("tasks", contents);
                        _conduit.callMethod (_globalData, "putData", new ListElem ().add ("MarkVision").add ("CustomViews.CustomView" + concurrent)
                            .add (view), new MethodAdapter ());
                        ++concurrent;
                    }

                    _conduit.callMethod (_globalData, "putData", new ListElem ().add ("MarkVision").add ("NextCustomViewIndex").add (concurrent),
                        new MethodAdapter ());
                }
                catch ( MissingResourceException mre )
                {
                }
            }

            _conduit.addObserver (_globalData, "MarkVision.CustomTables", this);
            try
            {
                event (_globalData, "MarkVision.CustomTables", _conduit.callMethod (_globalData, "getData", new ListElem ().add ("MarkVision").add (
                    "CustomTables")));
            }
            catch ( MethodException me )
            {
            }

            _conduit.addObserver (_globalData, "MarkVision.ApplicationLinks", this);
            try
            {
                event (_globalData, "MarkVision.ApplicationLinks", _conduit.callMethod (_globalData, "getData", new ListElem ().add ("MarkVision")
                    .add ("ApplicationLinks")));
            }
            catch ( MethodException me )
            {
            }

            _ready = true;
        }
        catch ( OutputConduitException oce )
        {
        }
    }

    /**
     * Creates the configured tasks ("Tasks" of MarkVision) that are not managed yet: all of them
     * at first, and later those that a plug-in's client resources add while the client runs
     */
    public void createConfiguredTasks () throws MethodException
    {
        LinkedList tasks = new LinkedList ();
        Enumeration keys = _mv.getKeys ("Tasks");

        while ( keys.hasMoreElements () )
        {
            String taskId = (String) keys.nextElement ();

            if ( _tasks.containsKey (taskId) == false )
                tasks.add (taskId);
        }
        // Privileges are resolved for all configured tasks in one pass, before any task is
        // created.
        LinkedList validTasks = checkAccessibility (tasks);

        for ( Iterator ii = tasks.iterator (); ii.hasNext (); /**/)
        {
            String taskId = (String) ii.next ();

            try
            {
                // If the icon cannot be loaded, the task is still created, without an icon.
                createTask (taskId, _labels.getString (taskId), new ImageIcon (ImageLoader.getImage (_mv.getValue ("Tasks." + taskId + ".icon"))),
                    validTasks.contains (taskId));
            }
            catch ( IOException ioe )
            {
                if ( LOG.isErrorEnabled () )
                    LOG.error ("Missing icon for task: " + taskId);
                createTask (taskId, _labels.getString (taskId), null, validTasks.contains (taskId));
            }
        }
    }

    /**
     * Add a task listener to this <code>TaskEnumerator</code> object
     * 
     * @param tl the task listener to add
     */
    public synchronized void addListener ( TaskListener tl )
    {
        synchronized ( TaskEnumerator.class )
        {
            if ( _detached )
            {
                _detached = false;
                if ( _instance == null && _ready )
                    _instance = this;
                reattach ();
            }
            _listeners.addElement (tl);
        }
    }

    /**
     * Registers the observers again and reloads the watched data.
     */
    private void reattach ()
    {
        String [] keys = { "CustomViews", "CustomTables", "ApplicationLinks" };

        for ( int i = 0; i < keys.length; ++i )
        {
            try
            {
                _conduit.addObserver (_globalData, "MarkVision." + keys [i], this);
                event (_globalData, "MarkVision." + keys [i], _conduit.callMethod (_globalData, "getData", new ListElem ().add ("MarkVision").add (keys [i])));
            }
            catch ( Exception e )
            {
            }
        }
    }

    /**
     * Process a change to the custom tasks within the <code>TaskEnumerator</code> object
     * 
     * @param resource the resource which was modified
     * @param key the key within <code>resource</code> which was modified
     * @param replacementValue the new value for <code>key</code>
     */
    public void event ( String resource, final String key, Element replacementValue )
    {
        // Any key other than the custom-view and custom-table keys is treated as application
        // links.
        String prefix = (key.equals ("MarkVision.CustomViews") ? "CustomView" : (key.equals ("MarkVision.CustomTables") ? "CustomTable" : "ApplicationLink"));
        // The iteration runs over a clone, so removing entries from _tasks does not disturb the
        // enumeration.
        Enumeration e = ( (Hashtable) _tasks.clone ()).keys ();

        // Remove deleted entries
        while ( e.hasMoreElements () )
        {
            String taskName = (String) e.nextElement ();

            // Only tasks of this prefix that are absent from the new value are removed. Ids
            // containing "ApplicationLinks" are never removed here.
            if ( taskName.indexOf ("ApplicationLinks") == -1 && taskName.startsWith (prefix) && replacementValue.hasChild (taskName) == false )
            {
                Task task = (Task) _tasks.get (taskName);

                _tasks.remove (taskName);
                // Update the UI
                Enumeration le = _listeners.elements ();
                while ( le.hasMoreElements () )
                    ( (TaskListener) le.nextElement ()).removeTask (task);
            }
        }

        // Handle additions and updates
        e = replacementValue.getChildNames ();
        while ( e.hasMoreElements () )
        {
            final String id = (String) e.nextElement ();
            // Every child of the value must have a "name" child.
            final String title = replacementValue.getChild (id).getChild ("name").stringValue ();

            // Listeners of a known id are notified only when its title changed.
            if ( _tasks.containsKey (id) == true )
            {
                Task task = (Task) _tasks.get (id);

                if ( title.equals (task.getTitle ()) == false )
                {
                    task.setTitle (title);

                    // Update the UI
                    Enumeration le = _listeners.elements ();
                    while ( le.hasMoreElements () )
                        ( (TaskListener) le.nextElement ()).updateTask (task);
                }
            }
            else
            {
                // Check privileges and create the task through the conduit's queue
                _conduit.post (new Runnable ()
                {
                    // Creation runs later on the conduit's queue. Until then, getTask does not
                    // find the id.
                    public void run ()
                    {
                        try
                        {
                            // The numeric suffix picks one of ten icons. For example,
                            // "CustomView13" gives 13 % 10 = 3, the fourth icon. A non-numeric
                            // suffix throws NumberFormatException.
                            int num = Integer.parseInt (id.substring (prefix.length ())) % 10;
                            LinkedList names = new LinkedList ();

                            names.add (id);
                            // If the privilege lookup throws MethodException, the task is not
                            // created.
                            createTask (id, title, (key.equals ("MarkVision.CustomViews") ? _customViewIcon [num]
                                : (key.equals ("MarkVision.CustomTables") ? _customTableIcon [num] : _appLinkIcon [num])),
                                checkAccessibility (names).contains (id));
                        }
                        catch ( MethodException me )
                        {
                        }
                    }
                });
            }
        }
    }

    /**
     * Locates a task with matching <code>id</code> if one is available
     * 
     * @param id the unique identifier for a task
     * 
     * @return the task which matches the supplied <code>id</code>; <code>null</code>
     *         if no match can be found
     */
    public Task getTask ( String id )
    {
        return (Task) _tasks.get (id);
    }

    /**
     * Get the tasks currently managed by this <code>TaskEnumerator</code> object
     * 
     * @return the list of tasks
     */
    public synchronized Vector getTasks ()
    {
        // This returns a snapshot; later changes to _tasks do not affect it.
        Vector tasks = new Vector (_tasks.size (), 1);
        Enumeration elements = _tasks.elements ();

        while ( elements.hasMoreElements () == true )
            tasks.addElement (elements.nextElement ());

        return tasks;
    }

    /**
     * Removes the supplied <code>TaskListener</code> object from the list of listeners watching for task changes
     * 
     * @param tl the listener to remove
     */
    public void removeListener ( TaskListener tl )
    {
        synchronized ( TaskEnumerator.class )
        {
            _listeners.removeElement (tl);

            // After the last listener is removed, the observers are detached and the singleton is
            // dropped.
            if ( _listeners.size () == 0 && _detached == false )
            {
                _detached = true;
                try
                {
                    RemoveObserverAdapter roa = new RemoveObserverAdapter ();
                    _conduit.removeObserver (_globalData, "MarkVision.CustomViews", this, roa);
                    _conduit.removeObserver (_globalData, "MarkVision.CustomTables", this, roa);
                    _conduit.removeObserver (_globalData, "MarkVision.ApplicationLinks", this, roa);
                }
                catch ( NullPointerException npe )
                {
                }
                if ( _instance == this )
                    _instance = null;
            }
        }
    }

    /**
     * With no account, the input list itself is returned. Otherwise, tasks with automaticaccess
     * "true" (case-insensitive) pass directly. The rest are checked against the user's privileges
     * first, and whatever is still unmatched is then checked against the group's.
     */
    protected LinkedList checkAccessibility ( LinkedList tasks ) throws MethodException 
    {
        if ( _account != null )
        {
            LinkedList accessibleTasks = new LinkedList ();
            ListElem restrictedTasks = new ListElem ();

            for ( Iterator ii = tasks.iterator (); ii.hasNext (); /**/)
            {
                String task = (String) ii.next ();

                if ( _mv.containsKey ("Tasks." + task + ".automaticaccess") == true
                    && new Boolean (_mv.getValue ("Tasks." + task + ".automaticaccess")) == true )
                {
                    accessibleTasks.add (task);
                }
                else
                {
                    restrictedTasks.add (task);
                }
            }

            if ( restrictedTasks.getNumChildren () > 0 )
            {
                Enumeration names = _conduit.callMethod (_account, "getPrivileges", restrictedTasks).getChildNames ();

                while ( names.hasMoreElements () == true )
                {
                    String name = (String) names.nextElement ();
                    accessibleTasks.add (name);

                    // Only the first matching entry is removed, so the group is asked only about
                    // tasks the user was not granted.
                    for ( int i = 0, numTasks = restrictedTasks.getNumChildren (); i < numTasks; ++i )
                    {
                        if ( restrictedTasks.getChild (i).stringValue ().equals (name) == true )
                        {
                            restrictedTasks.removeChild (i);
                            break;
                        }
                    }
                }
            }

            // The group is consulted only when some tasks remain restricted and a group is known.
            if ( restrictedTasks.getNumChildren () > 0 && _group != null )
            {
                Enumeration names = _conduit.callMethod (_group, "getPrivileges", restrictedTasks).getChildNames ();

                while ( names.hasMoreElements () == true )
                    accessibleTasks.add (names.nextElement ());
            }

            return accessibleTasks;
        }
        else
            return tasks; // General/shared task
    }

    /**
     * Add a task to the managed list of tasks
     * 
     * @param id the identifier for the new task
     * @param title the full name/title of the task
     * @param icon the icon to associate with the new task
     * @param accessible is this task available for general use
     */
    protected void createTask ( String id, String title, ImageIcon icon, boolean accessible )
    {
        Task task = new Task (id, title, icon, accessible);

        // These two tasks are kept only when the server OS string contains "Windows". If the
        // lookup throws MethodException, they are kept.
        if ( id.equals ("CreatePrintObjects") || id.equals ("RemovePrintObjects") )
        {
        	final String OS_WIN = "Windows";
        	
            try
            {
            	// Check the server OS
                String stringResponse = ( (StringElem) _conduit.callMethod ("winPrintQueueMgmt", "getMVPServerOS", ListElem.EMPTY_LIST) ).stringValue ();
                if( !isStringIncluded ( stringResponse, OS_WIN ) )
                    return; // This is not a windows OS
            }
            catch ( MethodException me )
            {
            }
        }

        // A true result from enableTask means the change-password task is left out.
        if ( id.equals ("ChangePasswordDialog") && enableTask () )
            return;

        // An existing task with the same id is replaced, but listeners receive addTask, not
        // updateTask.
        _tasks.put (id, task);

        // Update the UI
        Enumeration le = _listeners.elements ();
        while ( le.hasMoreElements () == true )
            ( (TaskListener) le.nextElement ()).addTask (task);
    }

    /**
     * Determines whether the change password task should be left out. Returns
     * <code>true</code> if there are no user accounts, if a current user is
     * found and LDAP is enabled, or if the lookup fails; <code>false</code>
     * if there is no current user or LDAP is disabled.
     */
    protected boolean enableTask ()
    {
        // The LDAP status is fetched before any decision. If any call fails, the exception is
        // caught and the result is true, so the task is omitted.
        boolean localAdminLoggedIn = true;
        boolean localAdminFound = false;

        try
        {
            try
            {
                _conduit.callRule ("GetCurrentUser");
            }
            catch ( RuleException re )
            {
                localAdminLoggedIn = false;
            }

            String accnts = _conduit.callRule ("GetAccounts").stringValue ();
            String admin = _conduit.callMethod (accnts, "getAdmin").stringValue ();
            Element users = _conduit.callMethod (accnts, "getUsers");

            if ( users.getNumChildren () > 0 )
                localAdminFound = true;

            ListElem params = new ListElem ();
            BooleanElem bVal = (BooleanElem) _conduit.callMethod (admin, "getLdapStatus", params);

            if ( !localAdminFound )
                return true;
            if ( !localAdminLoggedIn )
                return false;
            if ( !bVal.booleanValue () )
                return false;
                
        }
        catch ( Exception e )
        {
            System.out.println ("Caught exception ");
        }
        return true;
    }

    /**
     * Creates a new, or gets an existing, <code>TaskEnumerator</code>
     * 
     * @return a reference to a <code>TaskEnumerator</code>
     */
    public static synchronized TaskEnumerator getInstance ( OutputConduit oc )
    {
        // The conduit is used only until an enumerator is cached; later calls ignore it.
        if ( _instance == null )
        {
            TaskEnumerator te = new TaskEnumerator (oc);

            if ( te._ready == false )
                return te;
            _instance = te;
        }
        return _instance;
    }

    /**
     * Determines whether <code>target</code> occurs within <code>src</code>
     */
    private static boolean isStringIncluded( String src, String target )
    {
        // if target is outside the bounds of possible results
        int loopMax = src.length () - target.length ();
        // For example, src "Windows 2000" with target "Windows" gives loopMax 5 and a match at 0.
        // An empty target always matches. A null src throws NullPointerException.
        if (loopMax < 0) {
            return false; // no match because src.length () is less than target.length ()
        }
        
        // while there is still a chance that target occurs in src
        for (int i = 0; i <= loopMax; i++)
        {
            // compare the part of the source string starting at i with target
            if( target.equals( src.substring( 0 + i, target.length ()+i ) ) ) {
            	return true; // target was in src
            }
        }
        
        return false;
    }
}
