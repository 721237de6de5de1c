package com.dranotia.clientui;

import java.util.Hashtable;

/**
*  Interface for receiving data.
* <br>
* <code>
* <br>assertions of DataListener$
* <br>source:        DataConduit.class
* <br>when:          upon completion of addListener, getData and setData requests
* <br>
* <br>initial
* <br>ready == false
* <br>
* <br>outcome event
* <br>    dataUpdate:        ready = true
* <br>    dataRequestFailed: ready = true
* <br>
* <br>event status
* <br>    ready == true XOR requestID != 0
* <br>end
* <br>
* </code>
*/
public interface DataListener
{
    //-----------------------------------------------------------------------------------------
    /**
    * Called when the data for the user requested keys arrives.
    *
    * @param   paths           the hashtable with paths and corresponding data as keys.
    */
    void dataUpdate(Hashtable paths);

    //-----------------------------------------------------------------------------------------
    /**
    * Called when a data request fails.
    *
    * @param   pathsAndExceptions      the hashtable with paths and corresponding remote exceptions
    * explaining the failure.
    */
    void dataRequestFailed(GetDataException pathsAndExceptions);
}
