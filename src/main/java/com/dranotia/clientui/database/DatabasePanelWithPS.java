package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * The parent class for Pages that contain a visual Database panel and a visual
 * Printer selection panel.
 */
abstract class DatabasePanelWithPS extends DatabasePanel 
{

	// the printer panel object
	VisualProxy _printerPanel;

	// the printers currently selected as a semicolon delimited string
	String _selectedPrinters = "";

	/**
	 * Creates a database panel with printer selection.
	 * 
	 * @param conduit
	 * @param service
	 *            the service collecting this information
	 * @param capability
	 *            the capability required of the printer selected.
	 */
	protected DatabasePanelWithPS(OutputConduit conduit, String service, String capability)
	{
		// The base constructor runs first because the _conduit and label fields used below belong
		// to it.
		super(conduit, service);

		HashMap args = new HashMap(1);
		args.put("Capability", capability);

		// Only the JobAccounting service turns folder selection off; PrinterSelectionPanel treats
		// a missing FolderSelection entry as true.
		if (service.equals("JobAccounting"))
			args.put("FolderSelection", new Boolean("no"));

		// The returned proxy is cast to JComponent below, so the requested panel must be a Swing
		// component.
		_printerPanel = _conduit.requestVisualProxy(
				"clientui.database.PrinterSelectionPanel",
				args);
		((JComponent) _printerPanel).setBackground(Color.white);
		// This page receives event types 0, 2, 4 through 8, 11 and 12 from the printer panel; type
		// 0 carries the selection string read in eventOccurred.
		_printerPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);
		_printerPanel.registerForEvent(MVEventListener.EVENT_DIRTY, this);

		for (int ii = MVEventListener.FIRST_MESSAGE; ii <= MVEventListener.LAST_MESSAGE; ++ii)
			_printerPanel.registerForEvent(ii, this);

		_printerPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
		_printerPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

		// Default enablement to false.
		((JComponent) _printerPanel).setEnabled(false);

		add((JComponent) _printerPanel, BorderLayout.CENTER);
	}

	/**
	 * Notifies interested parties that the database selection changed.
	 * 
	 */
	public void actionPerformed(ActionEvent e)
	{
		// This holds the completion state, not a change flag: type 10 is sent when complete, 9
		// otherwise.
		boolean stateChanged = isComplete();

		// Tell any interested parties that the selection has changed.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		// Tell any interested parties about the new completion state.
		eventOccurred(this, new String(_dbType.getSelectedItem().toString() + "\n" + _url.getText()), (stateChanged ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));

	}

	/**
	 * Handles events, keeping track of the selected printers.
	 */
	public boolean eventOccurred(Object eventSource, Object eventData, int eventType)
	{
		// Events the base class rejects are passed back as false without touching the selection.
		if (super.eventOccurred(eventSource, eventData, eventType))
		{
			if (eventType == MVEventListener.EVENT_SELECTION)
			{
				// Type 0 data must be a String: "all" or semicolon-delimited ids. The nested call
				// below uses type 10 or 9, so it never re-enters this branch.
				_selectedPrinters = (String) eventData;

				boolean stateChanged = isComplete();
				// Tell any interested parties about the new completion state.
				eventOccurred(this, new String(_dbType.getSelectedItem().toString()), (stateChanged ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));

			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Enables this tab
	 */

	public void setEnabled(boolean state)
	{
		// Disable the printer panel, if no database is selected.
		super.setEnabled(state);

		((JComponent) _printerPanel).setEnabled(state && !_databaseName.equals(DISPLAY_NONE));
	}

	/**
	 * Shuts down the database panel.
	 */
	public void shutDown()
	{
		// Dis-associate this page from all observers.
		super.shutDown();

		// Shutdown the printer selection panel.
		_printerPanel.shutDown();
	}

	/**
	 * Notifies the listener when all changes to the database have been applied.
	 */
	public void synchronize(SynchronizationListener listener)
	{
		// The localized service name fills the {0} placeholder of all three progress messages.
		Object[] objs = new Object[]
				{ _labels.getString(_service) };
		super
				.synchronize(new SynchronizationMonitor(
						this,
						listener,
						MessageFormat.format(_labels.getString("ApplyingXChanges"), objs),
						MessageFormat.format(_labels.getString("FinishedApplyingXChanges"), objs),
						MessageFormat.format(_labels.getString("ErrorApplyingXChanges"), objs)));

		// Tell the main gui to update his synch state icon.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

}
