/*
 * Embeds a ComponentSettingsPage proxy, requested from the conduit with Settings set to
 * LabelsPrintedPage, in an inner scroll pane at the top of a white panel. It also subscribes this
 * panel to the proxy's events.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class LabelsPrintedPage extends MVPanel implements MVEventListener
{
	VisualProxy _table;
	String _selectedDevices;
	String _target;
			
	public LabelsPrintedPage(OutputConduit c, Hashtable h)
	{
		super(c);
		setLayout(new BorderLayout());
			
		// The override goes into a shallow copy, so the caller's table keeps its own Settings
		// value.
		Hashtable params = (Hashtable)h.clone(); 
		params.put("Settings", "LabelsPrintedPage");
		_table = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", params);
		((JComponent)_table).setBackground(Color.white);
		// Registers for every id from FIRST_MESSAGE through LAST_MESSAGE, then registers five
		// named events one by one.
		for(int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i ++)
		{
			_table.registerForEvent(i, this);
		}
		_table.registerForEvent(MVEventListener.EVENT_BUSY, this);	
		_table.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);	
		_table.registerForEvent(MVEventListener.EVENT_OPEN, this);	
		_table.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_table.registerForEvent(MVEventListener.EVENT_SELECTION, this);	
									
		final InnerScrollPane psp = new InnerScrollPane((JComponent)_table,true);
		psp.setBorder(BorderFactory.createEmptyBorder());
		add(psp, BorderLayout.NORTH);			
	}
}
