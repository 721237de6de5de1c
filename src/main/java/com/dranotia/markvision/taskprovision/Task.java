package com.dranotia.markvision.taskprovision;

import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Equality and hashing depend only on the id and ignore any Hashtable contents.
 */
public class Task extends Hashtable
{
    protected ImageIcon _icon;

    protected String _id;

    protected String _title;

    protected boolean _accessible;

    /**
     * Creates a new <code>Task</code> object.
     * 
     * @param id
     *            the unique identifier for this <code>Task</code> object
     * @param title
     *            the title which will be displayed in the user interface
     * @param icon
     *            the icon which will be displayed in the user interface
     * @param accessible
     *            <code>true</code> if the currently logged in user has
     *            privileges to activate this <code>Task</code> object; <code>false</code>
     *            otherwise
     */
    public Task ( String id, String title, ImageIcon icon,
                  boolean accessible )
    {
        // The id must be non-null, because hashCode dereferences it.
        _id = id;
        _title = title;
        _icon = icon;
        _accessible = accessible;
    }

    /**
     * Compare two Task objects for equality. Two Tasks are equal if their ids
     * are equal.
     */
    public boolean equals ( Object o )
    {
        try
        {
            // A null argument, a non-Task argument or a null id all end in the catch and yield
            // false.
            return _id.equals ( ( (Task) o ).getId () );
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Get the value of the <code>Icon</code> property
     * 
     * @return the <code>Icon</code> value
     */
    public ImageIcon getIcon ()
    {
        return _icon;
    }

    /**
     * Get the unique key for this <code>Task</code> object
     * 
     * @return the key for this object
     */
    public String getId ()
    {
        return _id;
    }

    /**
     * Get the title for this <code>Task</code> object
     * 
     * @return the title for this object
     */
    public String getTitle ()
    {
        return _title;
    }

    public int hashCode ()
    {
        // This must stay consistent with equals, so it also uses the id alone.
        return _id.hashCode ();
    }

    /**
     * Determine if the current user can access this <code>Task</code> object
     * 
     * @return <code>true</code> if the currently logged in user has privileges
     *         to activate this <code>Task</code> object; <code>false</code>
     *         otherwise
     */
    public boolean isAccessible ()
    {
        return _accessible;
    }

    /**
     * Provides a string representation of this <code>Task</code> object
     * suitable for display to the user. By default, this method returns the
     * task's title.
     * 
     * @return the title of this <code>Task</code> object
     */
    public String toString ()
    {
        return _title;
    }

    protected void setAccessible ( boolean d )
    {
        _accessible = d;
    }

    /**
     * TaskEnumerator calls this when a custom item is renamed, then notifies listeners.
     */
    protected void setTitle ( String title )
    {
        _title = title;
    }
}
