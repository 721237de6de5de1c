/*
 * Reports a set-data request's failure, or its success with the affected names.
 */
package com.dranotia.clientui;

import java.util.Vector;

public interface SetDataListener {
    public void setDataFailed(SetDataException e);

    public void setDataSucceeded(Vector names);
}
