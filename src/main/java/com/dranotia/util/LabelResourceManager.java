package com.dranotia.util;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages resources.
 *
 */
public class LabelResourceManager {

    private static final Log LOG = LogFactory.getLog( LabelResourceManager.class );

    /**
     * Both tables are keyed by the same name. _resources holds the LabelResource and _resourceKeys
     * holds its sorted key list used for lookups.
     */
    private static final Hashtable _resources = new Hashtable(5, 0.75f);
    private static final Hashtable _resourceKeys = new Hashtable(5, 0.75f);


    public static LabelResource getLabelResource(String name)
    {
        synchronized (_resources)
        {
            // create the resource if needed.
            if (!_resources.containsKey(name))
            {
                // The bundle loads from "prop/" plus the name in the default locale. If it is
                // absent, getBundle throws MissingResourceException to the caller.
                LabelResource ret = new LabelResource(ResourceBundle.getBundle("prop/" + name, Locale.getDefault()));
                add(name, ret);
            }

            return (LabelResource)_resources.get(name);
        }
    } // end of getLabelResource


	private static void add(String name, LabelResource r)
	{
		_resources.put(name, r);

		Enumeration keys = r.getKeys();
		Vector vec = new Vector();
 		while (keys.hasMoreElements())
	 	{
		 	vec.add(keys.nextElement());
 		}
		Collections.sort (vec);
        _resourceKeys.put(name, vec);
	}


    public static void addResource(String name)
    {
        try
        {
            // The base name is cut at the first '.', so "Label.properties" loads "prop/Label" but
            // is registered under the full name. A name without '.' makes substring throw, which
            // is logged as an error.
            add(name, new LabelResource(ResourceBundle.getBundle("prop/" + name.substring(0, name.indexOf('.')), Locale.getDefault())));
        }
        catch (Exception e)
        {
            LOG.error ("addResource() - addResource() failed for " + name, e);
        }
    } // end of addResource



    public static void addResource(String name, URLClassLoader loader)
    {
        try
        {
            add(name, new LabelResource(
                    ResourceBundle.getBundle("prop/" + name.substring(0, name.indexOf('.')), Locale.getDefault(), loader)));
        }
        catch (Exception e)
        {
            LOG.error ("addResource() - addResource() failed for " + name, e);
        }
    } // end of addResource



    /**
     * Returns a string from the set of resources.
    */
    public static String getString(String key)
    {
        // The search follows Hashtable enumeration order, so a key found in several bundles
        // resolves to whichever bundle is enumerated first.
        Enumeration keys = _resourceKeys.keys();

        while (keys.hasMoreElements ())
        {
            String res = (String)keys.nextElement();
            Vector labels = (Vector)_resourceKeys.get(res);

            if (labels.contains(key))
            {
                try
                {
                    return ((LabelResource)_resources.get(res)).getLabelString(key);
                }
                catch (MissingResourceException ex)
                {
                    return "*** " + key + " ***";
                }
            }
        }

        return "*** " + key + " ***";
    } // end of getString



    /**
     * Returns a string from the set of resources.
     * Throws an exception if the resource is missing
    */
    public static String getStringWithException(String key)
    {
        Enumeration keys = _resourceKeys.keys();

        while (keys.hasMoreElements ())
        {
            String res = (String)keys.nextElement();
            Vector labels = (Vector)_resourceKeys.get(res);

            if (labels.contains(key))
            {
                return ((LabelResource)_resources.get(res)).getLabelString(key);
            }
        }

		// Unlike getString, this throws when no registered bundle lists the key.
		throw (new MissingResourceException (new String (), "String", key));
    } // end of getStringWithException

} // end of class LabelResourceManager
