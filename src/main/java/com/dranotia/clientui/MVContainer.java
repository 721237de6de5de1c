/*
 * Panel that joins a parent visual proxy to child proxies made on demand. The constructor wires
 * both directions: this panel hears the parent's OPEN, DIRTY, CLEAN, BUSY, NOTBUSY, CUSTOM and
 * every message id. The parent hears this panel's OPEN, COMPLETE, INCOMPLETE and CUSTOM. Each
 * accepted non-empty EVENT_OPEN requests a new child proxy targeted at that id. Children report
 * state and message events to this panel and their OPEN events straight to the parent. Shutdown
 * and child loss undo this wiring, and subclasses are told through onChildCreated and
 * onChildRemoved.
 */
package com.dranotia.clientui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MVContainer extends MVPanel implements VisualProxyListener {

	private static final Log log = LogFactory.getLog(MVContainer.class);
	
    protected VisualProxy _parent;
    protected Vector<VisualProxy> _children = new Vector<VisualProxy> (5, 5);
    protected String _childProxyName;
    protected Hashtable _childParams;
    /**
     * Last non-empty id opened; reset to null by an empty open.
     */
    protected String _param = null;
    
    protected MVContainer(OutputConduit conduit, String parentProxyName, Object parentRequest, String childProxyName, Hashtable childParams) {
        super(conduit);        
        _childProxyName = childProxyName;
        // A null table becomes an empty one so createChild can always clone it.
        _childParams = childParams == null ? new Hashtable(1) : childParams;
        _parent = parentRequest == null ? _conduit.requestVisualProxy(parentProxyName) : _conduit.requestVisualProxy(parentProxyName, parentRequest);
        _parent.addListener(this);
        _parent.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _parent.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _parent.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        _parent.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _parent.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        _parent.registerForEvent(MVEventListener.EVENT_CUSTOM, this);
        registerForEvent(MVEventListener.EVENT_OPEN, _parent);
        registerForEvent(MVEventListener.EVENT_COMPLETE, _parent);
        registerForEvent(MVEventListener.EVENT_INCOMPLETE, _parent);
        registerForEvent(MVEventListener.EVENT_CUSTOM, _parent);
        // The message range is inclusive at both ends.
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            _parent.registerForEvent(i, this);
    }
    
    public boolean eventOccurred(Object initiator, Object param, int evt) {
        // Acts only when the base class accepts the event. Each accepted non-empty open adds a new
        // child, and existing children are not shut down here.
        if (super.eventOccurred(initiator, param, evt)) {
            if (evt == MVEventListener.EVENT_OPEN) {
                if (!param.equals("")) {
                    _param = (String) param;
                    createChild(_param);
                } else {
                    _param = null;
                }
            }    
            return true;
        }
        return false;
    }
    
    /**
     * Recognised keys are "ParentParams", "Child" and "ChildParams". With "Child", the name and
     * params apply only to children created later. Without it, "ChildParams" is passed to each
     * existing child.
     */
    public void refresh(Object params) {
        Hashtable temp = (Hashtable) params;
        if (temp.containsKey("ParentParams"))
            _parent.refresh(temp.get("ParentParams"));
        if (temp.containsKey("Child")) {
            _childProxyName = (String) temp.get("Child");
            _childParams = temp.containsKey("ChildParams") ? (Hashtable) temp.get("ChildParams") : new Hashtable(1);
        } else if (temp.containsKey("ChildParams")) {
            temp = (Hashtable) temp.get("ChildParams");
            Enumeration iter = _children.elements();
            while (iter.hasMoreElements())
                ((VisualProxy) iter.nextElement()).refresh(temp);
        }
    }
    
    public void shutDown() {
        super.shutDown();
        _parent.removeListener(this);
        _parent.shutDown();
        Enumeration iter = _children.elements();
        while (iter.hasMoreElements()) {
            VisualProxy temp = (VisualProxy) iter.nextElement();
            temp.removeListener(this);
            temp.shutDown();
        }
    }
    
    public void synchronize(SynchronizationListener listener) {
        _parent.synchronize(listener);
        Enumeration iter = _children.elements();
        while (iter.hasMoreElements())
            ((VisualProxy) iter.nextElement()).synchronize(listener);
    }
    
    /**
     * Losing the parent shuts this panel and every child down. Losing a child undoes the wiring
     * made in createChild, drops it from _children and tells the subclass.
     */
    public void visualProxyShutDown(VisualProxy proxy) {
        if (proxy == _parent) {
            super.shutDown();
            Enumeration iter = _children.elements();
            while (iter.hasMoreElements()) {
                VisualProxy temp = (VisualProxy) iter.nextElement();
                temp.removeListener(this);
                temp.shutDown();
            }
        } else {
            proxy.removeListener(this);
            proxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
            proxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
            proxy.unregisterForEvent(MVEventListener.EVENT_BUSY, this);
            proxy.unregisterForEvent(MVEventListener.EVENT_NOTBUSY, this);
            proxy.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
            proxy.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
            proxy.unregisterForEvent(MVEventListener.EVENT_OPEN, _parent);
            for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
                proxy.unregisterForEvent(i, this);
            _children.removeElement(proxy);
            onChildRemoved(proxy);
        }
    }

    protected void createChild(String param) {
        // Cloned so each child's "Target" stays out of the shared table; opening "42" gives the
        // child the shared params plus Target=42.
        Hashtable temp = (Hashtable) _childParams.clone();
        temp.put("Target", param);
        VisualProxy proxy = _conduit.requestVisualProxy(_childProxyName, temp);
        proxy.addListener(this);
        proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
        proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        proxy.registerForEvent(MVEventListener.EVENT_OPEN, _parent);
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            proxy.registerForEvent(i, this);
        _children.addElement(proxy);
        onChildCreated(proxy);
    }
    
    protected abstract void onChildCreated(VisualProxy proxy);
    protected abstract void onChildRemoved(VisualProxy proxy);
}
