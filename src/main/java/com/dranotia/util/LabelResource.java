package com.dranotia.util;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class manages an internationalized local property file. 
 * For more information see the description of java.util.ResourceBundle.
 *
 */
public class LabelResource
{
    ResourceBundle _res;

    /**
     * Constructor
     */
    public LabelResource(ResourceBundle r)
    {
        _res = r;
    }

    
    /**
     * Returns the list of resource keys.
     */
    public Enumeration getKeys()
    {
        return _res.getKeys();
    }
    

    /**
     * Returns a String from the resource file
     */
    public String getString(String name)
    {        
        // The lookup goes through the manager and searches every registered bundle, not only _res.
        return LabelResourceManager.getString(name);                
    }
    
    
    /**
     * Returns a String from the resource file
     */
    public String getStringWithException(String name)
    {
	    return LabelResourceManager.getStringWithException(name);
    }
    

    /**
     * Returns a String from the resource file bundle
     */
    public String getLabelString(String name)
    {
        try
        {
            return _res.getString(name);
        }
        catch (MissingResourceException e)
        {
            // A missing key yields "*** key ***" instead of throwing, so the gap shows up in the
            // UI text.
            return "*** " + name + " ***";
        }
    }



}
