/*
 * Counts outstanding calls for one visual proxy and reports a combined result to a
 * SynchronizationListener. Each call the caller starts adds to the count through incrementCalls,
 * and each success callback subtracts from it. When the count reaches zero, the success message
 * and listener fire. The first failure fires the failure message and listener instead. _failed
 * blocks only repeat failures, so success can still fire later if the count reaches zero. If
 * disabling is requested, the proxy is cast to JComponent, disabled while waiting and re-enabled
 * on either outcome.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import java.util.Vector;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SynchronizationMonitor implements MethodListener, RuleListener, SetDataListener, SynchronizationListener {
    private static final Log log = LogFactory.getLog(SynchronizationMonitor.class);
    protected String _successMessage;
    protected String _failureMessage;
    protected boolean _failed = false;
    /**
     * Starts at 1 for the caller's own finalCall, so the count cannot reach zero while the caller
     * is still starting calls.
     */
    int _outstandingCalls = 1;
    VisualProxy _proxy;
    SynchronizationListener _listener;
    boolean _disable;

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener, String syncingEvent, String successMessage, String failureMessage, boolean disable) {
	_proxy = proxy;
	_listener = listener;
	_successMessage = successMessage;
	_failureMessage = failureMessage;
	_disable = disable;
	
	if (syncingEvent != null) {
	    _proxy.eventOccurred(_proxy, syncingEvent, MVEventListener.EVENT_STATUSMESSAGE);
	}

	if (_disable) {
	    ((JComponent) _proxy).setEnabled(false);
	}
    }

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener, String syncingEvent, String successMessage, String failureMessage) {
	this(proxy, listener, syncingEvent, successMessage, failureMessage, true);
    }

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener, boolean disable) {
	this(proxy, listener, null, null, null, disable);
    }

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener) {
	this(proxy, listener, null, null, null, true);
    }

    /**
     * Uses up the initial 1; for example, after two incrementCalls the count is 3, finalCall makes
     * it 2, and two success callbacks bring it to 0.
     */
    public void finalCall() {
	onSuccess(1);
    }

    public void incrementCalls() {
	incrementCalls(1);
    }

    public void incrementCalls(int amount) {
	_outstandingCalls += amount;
    }

    public void methodFailed(MethodException e) {
	onFailure();
    }

    public void methodSucceeded(String object, String method, ListElem params, Element result) {
	onSuccess(1);
    }

    public void ruleFailed(RuleException e) {
	onFailure();
    }

    public void ruleSucceeded(String rule, ListElem parms, Element result) {
	onSuccess(1);
    }

    public void setDataFailed(SetDataException e) {
	onFailure();
    }

    public void setDataSucceeded(Vector objNames) {
	// One set-data success covers several names, and each name counts as one outstanding call.
	onSuccess(objNames.size());
    }

    public void synchronizationFailed(VisualProxy proxy) {
	onFailure();
    }

    public void synchronizationSucceeded(VisualProxy proxy) {
	onSuccess(1);
    }

    // reports only the first failure
    private void onFailure() {
	if (!_failed) {
	    if (_failureMessage != null) {
		_proxy.eventOccurred(_proxy, _failureMessage, MVEventListener.EVENT_ERRORMESSAGE);
	    }

	    _listener.synchronizationFailed(_proxy);
	    _failed = true;

	    if (_disable) {
		((JComponent) _proxy).setEnabled(true);
	    }
	}
    }

    private void onSuccess(int howMany) {
	_outstandingCalls -= howMany;

	if (_outstandingCalls == 0) {
	    if (_successMessage != null) {
		_proxy.eventOccurred(_proxy, _successMessage, MVEventListener.EVENT_STATUSMESSAGE);
	    }

	    _listener.synchronizationSucceeded(_proxy);

	    if (_disable) {
		((JComponent) _proxy).setEnabled(true);
	    }
	}
    }
}
