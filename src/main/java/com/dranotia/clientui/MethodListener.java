package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/**
 * A way to know when a call to <CODE>Method</CODE> succeeds or fails.
 */
public interface MethodListener {
    /**
     * Called when a call to <CODE>Method</CODE> fails.
     */
    void methodFailed(MethodException e);
    /**
     * Called when a call to <CODE>Method</CODE> succeeds.
     */
    void methodSucceeded(String objName, String method, 
        ListElem params, Element result);
}
