package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapters must be implemented when using <CODE>Method</CODE> to process
 * the results. This adapter does nothing in response to result calls.
 */
public class MethodAdapter implements MethodListener {
	/**
	 * Both callbacks do nothing, so a subclass overrides only the one it needs. Without an
	 * override, failures are dropped.
	 */
	private static final Log log = LogFactory.getLog(MethodAdapter.class);
    /**
     * This is called when the method call fails.
     */
    public void methodFailed(MethodException e) {
    }
    /**
     * This is called after the method call succeeds.
     * <u>Parameters:</u>
     * <ul>
     * <li>objectName - the object the method was called on.</li>
     * <li>method - the method that was called.</li>
     * <li>parameters - the parameters given to the method.</li>
     * <li>result - the result of the method.</li>
     * </ul>
     */
    public void methodSucceeded(String objectName, String method, 
    ListElem parameters,Element result) {
    }
}
