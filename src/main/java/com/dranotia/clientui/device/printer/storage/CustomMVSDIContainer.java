/*
 * Single-document container that creates one child panel for each selection and passes only
 * completion events on to the base container. The constructor creates the first child straight
 * away from the label it is given. Each later EVENT_SELECTION with a non-empty value creates
 * another child whose Target parameter is that value. A ResourceSelection value creates no child.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVSDIContainer;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CustomMVSDIContainer extends MVSDIContainer {

	public CustomMVSDIContainer(OutputConduit conduit, Hashtable parameters, String label) {
		super(conduit, parameters);
		
		// force creation of the initial child panel
		createChild(label);
	}
	
	protected void onChildCreated(VisualProxy child) {
		super.onChildCreated(child);
		child.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		child.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
	}
	
	protected void createChild(String type) { 
		
		// no child panel is created for resource selection
		
		if (!type.equals("ResourceSelection"))
		{
			// Each child gets its own copy of the child parameters with Target set to the selected
			// type, so children do not share later changes.
			Hashtable params = (Hashtable)_childParams.clone();
			params.put("Target", type);
			
			VisualProxy child = _conduit.requestVisualProxy(_childProxyName, params);
			child.addListener(this);
			child.registerForEvent(MVEventListener.EVENT_DIRTY, this);
			child.registerForEvent(MVEventListener.EVENT_CLEAN, this);
			child.registerForEvent(MVEventListener.EVENT_BUSY, this);
			child.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
			child.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
			child.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
			// Open events go to the parent instead of to this container.
			child.registerForEvent(MVEventListener.EVENT_OPEN, _parent);
			
			// Also listens for every message ID in the FIRST_MESSAGE to LAST_MESSAGE range.
			for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
				child.registerForEvent(i, this);
			
			_children.addElement(child);
			onChildCreated(child);
		}
	}
	
	public boolean eventOccurred(Object source, Object object, int eventID )
	{
		boolean rc = false;
		
		// Only selection and completion events are handled; any other event returns false without
		// reaching the base class.
		if (eventID == MVEventListener.EVENT_SELECTION || eventID == MVEventListener.EVENT_COMPLETE || eventID == MVEventListener.EVENT_INCOMPLETE)
		{
			// An empty selection value, or a completion event, clears _param instead of creating a
			// child.
			if (eventID == MVEventListener.EVENT_SELECTION && !object.equals(""))
			{
				_param = (String)object;
				createChild(_param);
				rc = true;
			}
			else
			{
				_param = null;
				rc = false;
			}
			
			// forward only events 9 and 10 to the container
			if (eventID == MVEventListener.EVENT_COMPLETE || eventID == MVEventListener.EVENT_INCOMPLETE)
				rc = super.eventOccurred(source, object, eventID);
		}
		
		return rc;
	}
		
	public ResourceTablePanel getChild() {
		// Walks down through component 0 three times from the child panel to reach the table
		// panel, so it depends on exactly that nesting; a different layout ends in a
		// ClassCastException or an index error.
		return (ResourceTablePanel) ((JPanel) ((JComponent) getChildPanel().getComponent(0)).getComponent(0)).getComponent(0);
	}

}
