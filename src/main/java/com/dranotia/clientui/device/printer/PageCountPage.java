/*
 * Shows the page-count settings of the selected devices in a settings table and adds a button that
 * resets each selected device's user page count. The table proxy reports its events here. A
 * selection event stores the selected devices as a semicolon-separated string and enables the
 * button; pressing it walks that string and resets each device through the conduit.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ComponentSettingsPage;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class PageCountPage extends MVPanel implements MVEventListener
{
	VisualProxy _table;
	MVPButton _resetButton;
	String _selectedDevices;

	public PageCountPage(OutputConduit conduit, Hashtable init)
	{
		super(conduit);
		setLayout(new BorderLayout());

		// Cloned so that adding the Settings key does not change the caller's table.
		Hashtable settingData = (Hashtable)init.clone();
		settingData.put("Settings", "PageCountPage");

		_table = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", settingData);
		((JComponent)_table).setBackground(Color.white);
		// Every message id from FIRST_MESSAGE through LAST_MESSAGE is routed here, in addition to
		// the specific events registered below.
		for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
		{
			_table.registerForEvent(i, this);
		}
		 // 11/12: page count reset begins/ends, 0: device selection changed
		 _table.registerForEvent(MVEventListener.EVENT_BUSY, this);
		 _table.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
		 _table.registerForEvent(MVEventListener.EVENT_OPEN, this);
		 _table.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		 _table.registerForEvent(MVEventListener.EVENT_SELECTION, this);
		 _resetButton = new MVPButton("ResetUserDefinedPageCount");
		 // Stays disabled until a selection event supplies at least one device, so
		 // _selectedDevices is set before the first reset.
		 _resetButton.setEnabled(false);
		 _resetButton.addActionListener(new ActionListener()
		 {
		 	 public void actionPerformed(ActionEvent event)
		 	 {
			 	onResetPageCount();
		 	 }
		 });
		 ((ComponentSettingsPage)_table).addButton(0, _resetButton);

		InnerScrollPane scrollPane = new InnerScrollPane((JComponent)_table, true);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		add(scrollPane, BorderLayout.NORTH);
	}

  	public void onResetPageCount()
	{
	   	 // For "dev1;dev2" the reset runs twice, each run bracketed by busy and not-busy events
	   	 // sent through eventOccurred. A MethodException skips the rest of that device's steps and
	   	 // moves on to the next device.
	   	 StringTokenizer tokenizer = new StringTokenizer(_selectedDevices, ";");
		 while (tokenizer.hasMoreTokens())
		 {
		 	try
		 	{
		 		eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
		 		_conduit.callMethod(tokenizer.nextToken() + ".configuration", "resetUserPageCount");
		 		_table.refresh();
		 		// The button is disabled after each reset and put back on the table; a new
		 		// selection event is needed to enable it again.
		 		_resetButton.setEnabled(false);
		 		((ComponentSettingsPage)_table).addButton(0, _resetButton);
		 		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
		 	}
		 	catch (MethodException me){}
		 }
	}

	public boolean eventOccurred(Object source, Object argument, int eventID)
	{
		 // Events are handled only when the superclass accepts them, and the return value passes
		 // that result on.
		 if (super.eventOccurred(source, argument, eventID))
		 {
		 	switch (eventID)
		 	{
		 		case MVEventListener.EVENT_SELECTION:
		 		{
		 			_selectedDevices = argument.toString();
		 			if (argument.toString().length() > 0)
		 				_resetButton.setEnabled(true);
		 			else
		 				_resetButton.setEnabled(false);
		 			break;
		 		}
		 	}
		 	return true;
		 }
		 return false;
	}
}
