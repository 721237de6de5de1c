/*
 * Empty implementation of both set-data callbacks; a subclass may override only the one it needs.
 */
package com.dranotia.clientui;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetDataAdapter implements SetDataListener {
    private static final Log log = LogFactory.getLog(SetDataAdapter.class);

    public void setDataFailed(SetDataException e) {
    }

    public void setDataSucceeded(Vector objNames) {
    }
}
