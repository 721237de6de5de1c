/*
 * Printer inventory page that adds a right-aligned Collect Now button to the
 * database-and-printer-selection panel and keeps the printer choice in a persistent-data object.
 * The inherited event handling stores each printer selection in _selectedPrinters, which this page
 * reads to enable the button, to save the choice, and to build a collection run. Pressing the
 * button first synchronizes, which saves the selection through onSynchronize, and only on success
 * posts collect. collect builds a schedule with a fresh task id, watches the service's taskStatus
 * events for that id, and asks the service to run the schedule.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The page of the printer inventory sub-pages.
 */
public class PrinterInventoryPage extends DatabasePanelWithPS
{

	// collect now button
	MVPButton _collectNowButton;

	/**
	 * Reference name of the persistent-data object, used as the target of getData and putData; it
	 * stays null until initialize fetches it.
	 */
	String _persistentObject;

	/**
	 * Creates a new printer inventory page.
	 */
	public PrinterInventoryPage(OutputConduit conduit)
	{
		// The capability text travels through the parent constructor to the printer selection
		// panel as its "Capability" argument.
		super(conduit, "PrinterInventory", "true\n");

		JPanel temp = new JPanel();
		temp.setLayout(new FlowLayout(FlowLayout.RIGHT));
		_collectNowButton = new MVPButton("CollectNow");
		_collectNowButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCollect();
			}
		});
		// Starts disabled; eventOccurred and onTypeSelection enable it only when the printer
		// selection is non-empty and a database other than DISPLAY_NONE is chosen.
		_collectNowButton.setEnabled(false);
		temp.add(_collectNowButton);

		add(temp, BorderLayout.SOUTH);
	}

	/**
	 * Updates the collect now button when the printer selection changes.
	 */
	public boolean eventOccurred(Object eventSource, Object eventData, int eventType)
	{
		// For EVENT_SELECTION the parent has already stored the new _selectedPrinters, so the
		// check below sees the updated value.
		if (super.eventOccurred(eventSource, eventData, eventType))
		{
			if (eventType == MVEventListener.EVENT_SELECTION)
			{
				// For example, "all" or "d1;d2" with a database chosen enables the button, while
				// "" disables it.
				_collectNowButton.setEnabled(_selectedPrinters.length() > 0 && !_databaseName.equals(DISPLAY_NONE));
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/** 
	 * Returns the title of this panel.
	 */
	public String getTitle()
	{
		return _labels.getString("PrinterInventory");
	}

	/**
	 * Initiates the data in the database panel.
	 */
	public void initialize()
	{
		try
		{
			// Fetched only on the first initialize; later calls reuse the cached name.
			if (_persistentObject == null)
			{
				_persistentObject = _conduit.callRule(
						"GetPersistentData",
						new ListElem().add("global")).stringValue();
			}

			// A RuleException while fetching the name also skips the inherited initialization and
			// is swallowed, leaving _persistentObject null.
			super.initialize();
		}
		catch (RuleException e)
		{
		}
	}

	/**
	 * Starts collecting the printer inventory for the selected printers.
	 */
	protected void collect()
	{
		try
		{
			eventOccurred(this, _labels.getString("CollectingPrinterInventory"), MVEventListener.EVENT_STATUSMESSAGE);			
			
			// Generate the collection schedule.
			MapElem schedule = new MapElem();
			
			// Get the print selection info from the printer selection panel
			MapElem printerSelection = new MapElem();
			
			// "all" maps to typeName all with null typeData; any other string containing
			// "rootFolder" is sent as a folder list, otherwise as a device id list.
			if (_selectedPrinters.equals("all"))
			{
				printerSelection.addChild("typeName", new StringElem("all"));
				printerSelection.addChild("typeData", NullElem.getInstance());
			}
			else
			{
				if (_selectedPrinters.indexOf("rootFolder") != -1)
				{
					printerSelection
							.addChild("typeName", new StringElem("folderList"));
				}
				else
				{
					printerSelection.addChild("typeName", new StringElem(
							"deviceIdList"));
				}

				ListElem typeData = new ListElem();
				// StringTokenizer drops empty tokens, so "a;;b" yields the two entries a and b.
				StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
				while (st.hasMoreTokens())
				{
					typeData.add(st.nextToken());
				}

				printerSelection.addChild("typeData", typeData);
			}

			// Add the printer selection info to the schedule
			schedule.addChild("printerSelection", printerSelection);
						
			// Add the Task ID to the schedule
			Element taskId = _conduit.callMethod(
					"printerInventoryService",
					"GetUniqueId",
					new ListElem());
			// The same id is sent in the schedule and matched against each status event, so
			// updates for other tasks are ignored.
			schedule.addChild("taskId", taskId);
			
			final String id = taskId.stringValue();
			
			final String statusService = _conduit.callMethod(
					"serviceManager",
					"GetServiceReference",
					new ListElem().add("PrinterInventory"))
					.stringValue();

			// Event data must be a ListElem holding the state at index 0 and the task id at index
			// 1; data of any other type is ignored.
			final EventListener statusListener = new EventListener()
			{
				public void event(String eventObjectName, String eventName, Element eventData)
				{
                     if (eventData instanceof ListElem)
                     {
                         // element 1 holds the task id, element 0 the task state
                         if (eventData.getChild(1).stringValue().equals(id))
                         {
                        	 String state = eventData.getChild(0).stringValue();

             				// Intermediate states leave the observer in place; only stopped or
             				// complete ends the watch, using the object name carried by the event.
             				if (state.equals("stopped") || state.equals("complete"))
             				{
             					// The service has completed collecting
             					// printer inventory, remove the observer on
             					// for the task state change.
             					_conduit.removeObserver(
             							eventObjectName,
             							"taskStatus",
             							this,
             							new RemoveObserverAdapter());

             					if (state.equals("stopped"))
             					{
	             					// A stopped task is reported as a warning, a completed one as
	             					// a status message.
	             					eventOccurred(PrinterInventoryPage.this, _labels.getString("StoppedCollectingPrinterInventory"), MVEventListener.EVENT_WARNINGMESSAGE);
	             					
             					}
             					else
             					{
             						eventOccurred(PrinterInventoryPage.this, _labels.getString("FinishedCollectingPrinterInventory"), MVEventListener.EVENT_STATUSMESSAGE);
             					}
             					
             				}                    	 
                         }
                     }					
				}
			};
			// Registered before the run request, so status events sent as soon as the task starts
			// can reach the listener.
			_conduit.addObserver(statusService, "taskStatus", statusListener);

            ListElem run = new ListElem().add("Run").add(schedule);
            try
            {
            _conduit.callRule(
            			"CallService", 
            			new ListElem().add("PrinterInventory").add("Control").add(run));
            }
            catch (OutputConduitException e)
            {
            	// A failed run request removes the observer before rethrowing, so no listener
            	// waits on a task that never started; the outer catch then reports the error.
            	_conduit.removeObserver(statusService, "taskStatus", statusListener, new RemoveObserverAdapter());
            	throw e;
            }
		}
		catch (OutputConduitException e)
		{
			// Any OutputConduitException from the id, service lookup, observer or run calls ends
			// in this single error message.
			eventOccurred(this, _labels.getString("ErrorCollectingPrinterInventory"), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/**
	 * Called when the collect now button has been pressed.
	 */
	protected void onCollect()
	{
		// Pending changes, including the printer selection written by onSynchronize, are applied
		// first; collection starts only if that succeeds.
		synchronize(new SynchronizationListener()
		{
			public void synchronizationFailed(VisualProxy panel)
			{
				// Inform the user that we could not collect inventory.
				eventOccurred(PrinterInventoryPage.this, _labels.getString("ErrorCollectingPrinterInventory"), MVEventListener.EVENT_ERRORMESSAGE);
			}

			public void synchronizationSucceeded(VisualProxy panel)
			{
				// collect is handed to the conduit's post rather than run inside the
				// synchronization callback.
				_conduit.post(new Runnable()
				{
					public void run()
					{
						collect();
					}
				});

			}
		});
	}

	/**
	 * Initiates this page when it is added to the configurator.
	 */
	protected void onInitialize() throws OutputConduitException
	{
		try
		{
			// Reads back what onSynchronize writes under the same two keys: a boolean "all" and,
			// when false, a "printers" list.
			Element data = _conduit.callMethod(
					_persistentObject,
					"getData",
					new ListElem().add("MarkVision").add("PIPrinterSelectionPanel"));

			if (data.getChild("all").booleanValue())
			{
				_selectedPrinters = "all";
			}
			else
			{
				_selectedPrinters = "";

				for (ElementIterator it = data.getChild("printers").iterator(); it.hasNext();)
				{
					String deviceId = it.next().stringValue();

					try
					{
						// Each saved id is probed with getName; ids whose call throws
						// MethodException are dropped, so printers that no longer resolve are not
						// reselected.
						_conduit.callMethod(deviceId, "getName");

						// A separator is added only between entries: "d1", then "d1;d2".
						_selectedPrinters += (_selectedPrinters.length() > 0 ? ";" : "") + deviceId;
					}
					catch (MethodException e)
					{
					}
				}
			}

			// The printer panel refresh is queued onto the Swing event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					_printerPanel.refresh(_selectedPrinters);
				}
			});

		}
		catch (MethodException e)
		{
		}

	}

	/**
	 * Stores the printer selection in the persistent data object.
	 * 
	 * @param monitor
	 *            the synchronization monitor (if any)
	 */
	protected void onSynchronize(SynchronizationMonitor monitor)
	{
		MapElem printerSelection = new MapElem();
		// For example, "d1;d2" is stored as all=false with printers [d1, d2], while "all" is
		// stored as all=true with no printers key.
		printerSelection.addChild("all", BooleanElem.valueOf(_selectedPrinters.equals("all")));

		if (!_selectedPrinters.equals("all"))
		{
			ListElem printers = new ListElem();
			StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");

			while (st.hasMoreTokens())
			{
				printers.add(st.nextToken());
			}

			printerSelection.addChild("printers", printers);
		}

		// The pending putData call is counted on the monitor before it is issued with that same
		// monitor.
		monitor.incrementCalls();
		_conduit.callMethod(
				_persistentObject,
				"putData",
				new ListElem().add("MarkVision").add("PIPrinterSelectionPanel").add(printerSelection),
				monitor);
	}

	/**
	 * Perform any logic necessary upon a successful type selection.
	 */
	protected void onTypeSelection()
	{
		super.onTypeSelection();
		// After a database type change, the button is rechecked with the same rule used on
		// selection.
		_collectNowButton.setEnabled(!_databaseName.equals(DISPLAY_NONE) && _selectedPrinters.length() > 0);
	}

}
