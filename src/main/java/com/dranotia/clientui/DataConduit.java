package com.dranotia.clientui;

import java.util.Hashtable;
import java.util.Vector;

/**
* Defines a series of asynchronous data methods.
*/
public interface DataConduit
{
    //-----------------------------------------------------------------------------------------
    /**
    * Adds a reference to the data at <code>paths</code>.
    * The paths are specified like <code>"host[host_id].group.set.key"</code>
    * for group set key data.
    *
    * @param   paths           the data paths.
    * @param   listener        the listener to pass data/errors through/to.
    */
    void addListener(Vector paths, DataListener listener);
    
    //-----------------------------------------------------------------------------------------
    /**
    * Gets data at <code>paths</code>.
    * The paths are specified like <code>"host[host_id].group.set.key"</code>
    * for group set key data.
    *
    * @param   paths           the data paths.
    * @param   listener        the listener to pass data/errors through/to.
    */
    void getData(Vector paths, DataListener listener);

    //-----------------------------------------------------------------------------------------
    /**
    * Sets data at <code>paths</code>.
    * The paths are specified like <code>"host[host_id].group.set.key"</code>
    * for group set key data.
    *
    * @param   paths           the data paths.
    * @param   listener        the listener to pass errors through/to.
    */
    void setData(Hashtable paths, SetDataListener listener);

    //-----------------------------------------------------------------------------------------
    /**
    * Removes data at <code>paths</code>.
    * The paths are specified like <code>"host[host_id].group.set.key"</code>
    * for group set key data.
    *
    * @param   paths           the data paths.
    * @param   listener        the listener to pass errors through/to.
    */
    void removeData(Vector paths, RemoveDataListener listener);

    //-----------------------------------------------------------------------------------------
    /**
    * Removes references to the data at <code>paths</code>.
    * The paths are specified like <code>"host[host_id].group.set.key"</code>
    * for group set key data.
    *
    * @param   paths           the queue of paths.
    * @param   listener        the listener to pass data/errors through/to.
    */
    void removeListener(Vector paths, DataListener listener);
}
