/*
 * Lets the user choose printers and drives a remote Statistics service that collects, purges,
 * summarizes and emails printer statistics. A selection from the embedded printer panel is kept in
 * _selectedPrinters as "all" or a semicolon-joined id list. Collect and Clear first store that
 * selection through synchronize, then post the service call to the conduit. Each service task gets
 * a unique id, and a taskStatus observer that matches that id re-enables the buttons when the task
 * ends. initialize must run first, because it loads _persistentObject, which synchronize and
 * onInitialize use, and registers the archiveChanged observer that shutDown later removes.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CollectPrinterStatistics extends MVPanel
{
	/**
	 * Collect Now is enabled only while the selection is non-empty. Clear, View and Email are
	 * enabled when the service's Test call returns true or an archiveChanged event reports
	 * records.
	 */
	MVPButton _collectNowButton;
	MVPButton _clearButton;
	MVPButton _emailButton;
	MVPButton _viewButton;
	
	/**
	 * Reference string returned by the GetPersistentData rule for "global". getData and putData
	 * are called on it to load and store the printer selection.
	 */
	String _persistentObject;
	VisualProxy _printerPanel;

	/**
	 * Holds "all", an empty string, or ids joined by ";", for example "p1;p2". It starts empty, so
	 * Collect Now stays disabled until a selection event arrives.
	 */
	String _selectedPrinters = "";

	/**
	 * Keeps the archiveChanged observer so that shutDown can remove the same instance. It stays
	 * null if initialize fails before creating it.
	 */
	EventListener listener = null;

	public CollectPrinterStatistics(OutputConduit conduit)
	{
		super(conduit);

		setLayout(new BorderLayout());

		HashMap params = new HashMap(1);
		params.put("Capability", "true\n");

		_printerPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", params);
		((JComponent)_printerPanel).setBackground(Color.white);
		// Registers this panel for selection, dirty, busy and not-busy events and for every
		// message id from FIRST_MESSAGE to LAST_MESSAGE inclusive, so all of them reach
		// eventOccurred.
		_printerPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);
		_printerPanel.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		for(int ii = MVEventListener.FIRST_MESSAGE; ii <= MVEventListener.LAST_MESSAGE; ++ii)
			_printerPanel.registerForEvent(ii, this);
		_printerPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
		_printerPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

		add((JComponent)_printerPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		_collectNowButton = new MVPButton("CollectNow");
		_collectNowButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				onCollect();
			}
		});
		// All four buttons start disabled. Collect waits for a selection event; the other three
		// wait for the Test call in initialize or an archive event.
		_collectNowButton.setEnabled(false);
		buttonPanel.add(_collectNowButton);
		_clearButton = new MVPButton("Clear...");
		_clearButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				onClear();
			}
		});
		_clearButton.setEnabled(false);
		buttonPanel.add(_clearButton);
		_viewButton = new MVPButton("View...");
		_viewButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				onView();
			}
		});
		_viewButton.setEnabled(false);
		buttonPanel.add(_viewButton);
		_emailButton = new MVPButton("EmailStatisticsButton");
		_emailButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				onEmail();
			}
		});
		_emailButton.setEnabled(false);
		buttonPanel.add(_emailButton);

		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Passes every event to super first and acts only when super reports it handled. For a
	 * selection event the data must be the String form of the selection. The return value is
	 * super's result.
	 */
	public boolean eventOccurred(Object source, Object data, int id)
	{
		if(super.eventOccurred(source, data, id))
		{
			if(id == MVEventListener.EVENT_SELECTION)
			{
				_selectedPrinters = (String)data;
				// A selection of "all" has length 3, so it enables collection just as an id list
				// does.
				_collectNowButton.setEnabled(_selectedPrinters.length() > 0);
			}

			return true;
		}

		return false;
	}

	public String getTitle()
	{
		return _labels.getString("PrinterStatistics");
	}
	
	public void initialize()
	{
		try
		{
			// The persistent object is looked up only once, so a repeated initialize reuses the
			// first reference.
			if(_persistentObject == null)
				_persistentObject = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

			try
			{
				// When the Test configuration call returns true, the three archive buttons are
				// enabled. The change is queued with invokeLater so Swing state is touched only on
				// the event dispatch thread.
				if(_conduit.callRule("CallService", new ListElem().add("Statistics").add("Configure").add(new ListElem().add("Test"))).booleanValue())
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_clearButton.setEnabled(true);
							_emailButton.setEnabled(true);
							_viewButton.setEnabled(true);
						}
					});
				}

				// archiveChanged events whose params are a MapElem toggle the archive buttons
				// together: numberOfRecords above 0 enables them, and 0 or less disables them.
				// Params of any other kind are ignored.
				listener = new EventListener()
				{
					public void event(String object, String event, Element params)
					{
						if(params instanceof MapElem)
						{
							if(params.getChild("numberOfRecords").intValue() > 0)
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										_clearButton.setEnabled(true);
										_emailButton.setEnabled(true);
										_viewButton.setEnabled(true);
									}
								});
							}
							else
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										_clearButton.setEnabled(false);
										_emailButton.setEnabled(false);
										_viewButton.setEnabled(false);
									}
								});
							}
						}
					}
				};

				// The Statistics service reference is resolved through serviceManager each time.
				// The same lookup appears in shutDown and in the task observers.
				_conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "archiveChanged", listener);

				// The stored selection is restored only after the service checks and the observer
				// registration have succeeded.
				onInitialize();
			}
			catch(OutputConduitException e)
			{
				showServerDown();
			}
		}
		catch(RuleException e)
		{
			// A RuleException from the persistent-data lookup, like an OutputConduitException from
			// the inner block, ends in the server-down dialog.
			showServerDown();
		}
	}

	/**
	 * Super is shut down first. Lookup or removal exceptions, including a NullPointerException,
	 * are swallowed so the printer panel is still shut down.
	 */
	public void shutDown()
	{
		super.shutDown();

		try
		{
			RemoveObserverAdapter listener = new RemoveObserverAdapter();
			_conduit.removeObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "archiveChanged", this.listener, listener);
		}
		catch(OutputConduitException e)
		{
		}
		catch(NullPointerException e)
		{
		}

		_printerPanel.shutDown();
	}

	/**
	 * Stores the current selection as a map. "all" becomes {all: true} with no printers key, and
	 * "p1;p2" becomes {all: false, printers: [p1, p2]}. incrementCalls comes before the
	 * asynchronous putData that takes the monitor as its callback, and finalCall comes after it,
	 * so the listener passed in decides what runs next.
	 */
	public void synchronize(SynchronizationListener listener)
	{
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

		MapElem printerList = new MapElem();
		printerList.addChild("all", BooleanElem.valueOf(_selectedPrinters.equals("all")));
		if(!_selectedPrinters.equals("all"))
		{
			ListElem printers = new ListElem();
			StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
			while(st.hasMoreTokens())
				printers.add(st.nextToken());
			printerList.addChild("printers", printers);
		}

		monitor.incrementCalls();
		_conduit.callMethod(_persistentObject, "putData", new ListElem().add("MarkVision").add("CSPrinterSelectionPanel").add(printerList), monitor);
		monitor.finalCall();

		// EVENT_CLEAN is raised right after the save is queued, not when putData finishes.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Runs on a conduit-posted task started from onCollect, so Swing updates go through
	 * invokeLater. All buttons are disabled while the task runs.
	 */
	protected void collect()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				_collectNowButton.setEnabled(false);
				_clearButton.setEnabled(false);
				_emailButton.setEnabled(false);
				_viewButton.setEnabled(false);
				eventOccurred(this, _labels.getString("CollectingPrinterStatistics"), MVEventListener.EVENT_STATUSMESSAGE);
			}
		});

		try
		{
			MapElem data = new MapElem();
			MapElem printerSelection = new MapElem();
			if(_selectedPrinters.equals("all"))
			{
				printerSelection.addChild("typeName", new StringElem("all"));
				printerSelection.addChild("typeData", NullElem.getInstance());
			}
			else
			{
				// Any selection containing "rootFolder" is sent as a folderList, and others as a
				// deviceIdList. For example, "rootFolder;x" becomes folderList with typeData
				// [rootFolder, x].
				if(_selectedPrinters.indexOf("rootFolder") != -1)
					printerSelection.addChild("typeName", new StringElem("folderList"));
				else
					printerSelection.addChild("typeName", new StringElem("deviceIdList"));
				ListElem printers = new ListElem();
				StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
				while(st.hasMoreTokens())
					printers.add(st.nextToken());
				printerSelection.addChild("typeData", printers);
			}
			data.addChild("printerSelection", printerSelection);

			// The unique id is put in the request and captured as a final String so the observer
			// can tell this task's status events apart from others.
			Element taskId = _conduit.callMethod("statisticsService", "GetUniqueId", new ListElem());
			data.addChild("taskId", taskId);
			final String id = taskId.stringValue();

			// The observer is registered before the Run call, so a status event sent as soon as
			// the task starts can still reach it.
			_conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "taskStatus", new EventListener()
			{
				public void event(final String object, String event, Element params)
				{
					// taskStatus params are a list of [state, taskId]. Events for other task ids
					// are ignored.
					if(params instanceof ListElem && params.getChild(1).stringValue().equals(id))
					{
						final String state = params.getChild(0).stringValue();

						// Only the terminal states "stopped" and "complete" end the task. The
						// observer removes itself, reports a warning or a status message, and
						// restores the buttons.
						if(state.equals("stopped") || state.equals("complete"))
						{
							_conduit.removeObserver(object, "taskStatus", this, new RemoveObserverAdapter());

							if(state.equals("stopped"))
								eventOccurred(CollectPrinterStatistics.this, _labels.getString("StoppedCollectingPrinterStatistics"), MVEventListener.EVENT_WARNINGMESSAGE);
							else
								eventOccurred(CollectPrinterStatistics.this, _labels.getString("FinishedCollectingPrinterStatistics"), MVEventListener.EVENT_STATUSMESSAGE);

							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									_collectNowButton.setEnabled(true);
									setDependentButtonsEnabled();
								}
							});
						}
					}
				}
			});

			_conduit.callRule("CallService", new ListElem().add("Statistics").add("Control").add(new ListElem().add("Run").add(new ListElem().add("Collect").add(data))));
		}
		catch(OutputConduitException e)
		{
			// If any step fails, the error is shown and Collect Now is re-enabled. The archive
			// buttons are re-checked through the service rather than enabled directly.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					eventOccurred(this, _labels.getString("ErrorCollectingPrinterStatistics"), MVEventListener.EVENT_ERRORMESSAGE);
					_collectNowButton.setEnabled(true);
					setDependentButtonsEnabled();
				}
			});
		}
	}

	/**
	 * Runs on a conduit-posted task started from onClear. It registers a taskStatus observer for a
	 * fresh task id, then calls the Purge configuration. The finished message is raised as soon as
	 * that rule call returns.
	 */
	protected void clear()
	{
		try
		{
			eventOccurred(this, _labels.getString("ClearingPrinterStatistics"), MVEventListener.EVENT_STATUSMESSAGE);
			Element taskId = _conduit.callMethod("statisticsService", "GetUniqueId", new ListElem());
			final String id = taskId.stringValue();

			_conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "taskStatus", new EventListener()
			{
				public void event(final String object, String event, Element params)
				{
					if(params instanceof ListElem && params.getChild(1).stringValue().equals(id))
					{
						final String state = params.getChild(0).stringValue();

						if(state.equals("stopped") || state.equals("complete"))
						{
							_conduit.removeObserver(object, "taskStatus", this, new RemoveObserverAdapter());

							if(state.equals("stopped"))
								eventOccurred(CollectPrinterStatistics.this, _labels.getString("StoppedClearingPrinterStatistics"), MVEventListener.EVENT_WARNINGMESSAGE);
							else
								eventOccurred(CollectPrinterStatistics.this, _labels.getString("FinishedClearingPrinterStatistics"), MVEventListener.EVENT_STATUSMESSAGE);
						}
					}
				}
			});

			MapElem taskParams = new MapElem();
			taskParams.add("taskId", taskId);

			_conduit.callRule("CallService", new ListElem().add("Statistics").add("Configure").add(new ListElem().add("Purge")));

			eventOccurred(this, _labels.getString("FinishedClearingPrinterStatistics"), MVEventListener.EVENT_STATUSMESSAGE);
		}
		catch(OutputConduitException e)
		{
			eventOccurred(this, _labels.getString("ErrorClearingPrinterStatistics"), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/**
	 * The selection is saved first. collect is queued through _conduit.post only when the save
	 * succeeds; a failed save just reports the collection error.
	 */
	protected void onCollect()
	{
		synchronize(new SynchronizationListener()
		{
			public void synchronizationFailed(VisualProxy source)
			{
				eventOccurred(CollectPrinterStatistics.this, _labels.getString("ErrorCollectingPrinterStatistics"), MVEventListener.EVENT_ERRORMESSAGE);
			}

			public void synchronizationSucceeded(VisualProxy source)
			{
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
	 * Clearing goes ahead only when the user answers Yes. Any other answer does nothing.
	 */
	protected void onClear()
	{
		if(JOptionPane.showConfirmDialog(this, _labels.getString("ConfirmStatisticsRemoval"), _labels.getString("ClearPrinterStatistics"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			synchronize(new SynchronizationListener()
			{
				public void synchronizationFailed(VisualProxy source)
				{
					eventOccurred(CollectPrinterStatistics.this, _labels.getString("ErrorClearingPrinterStatistics"), MVEventListener.EVENT_ERRORMESSAGE);
				}

				public void synchronizationSucceeded(VisualProxy source)
				{
					_conduit.post(new Runnable()
					{
						public void run()
						{
							clear();
						}
					});
				}
			});
		}
	}

	/**
	 * The dialog is modal and is shown inside its own constructor, so this call returns only after
	 * the dialog is disposed.
	 */
	protected void onEmail()
	{
		new EmailDialog(this);
	}

	/**
	 * Rebuilds the selection from stored data. For a stored list [a, b, c] where getName on b
	 * throws MethodException, the result is "a;c". A MethodException from getData leaves
	 * _selectedPrinters unchanged and skips the refresh. An OutputConduitException propagates to
	 * initialize.
	 */
	protected void onInitialize()
		throws OutputConduitException
	{
		try
		{
			Element printerList = _conduit.callMethod(_persistentObject, "getData", new ListElem().add("MarkVision").add("CSPrinterSelectionPanel"));

			if(printerList.getChild("all").booleanValue())
			{
				_selectedPrinters = "all";
			}
			else
			{
				_selectedPrinters = "";
				ElementIterator pi = printerList.getChild("printers").iterator();
				while(pi.hasNext())
				{
					String printerId = pi.next().stringValue();
					try
					{
						// Keep only printers that still exist on the server.
						_conduit.callMethod(printerId, "getName");
						// A ";" separator is added only when an id is already present, so there is
						// no leading separator.
						_selectedPrinters += (_selectedPrinters.length() > 0 ? ";" : "") + printerId;
					}
					catch(MethodException e)
					{
					}
				}
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Pushes the filtered selection back into the printer panel on the event
					// dispatch thread.
					_printerPanel.refresh(_selectedPrinters);
				}
			});
		}
		catch(MethodException e)
		{
		}
	}

	/**
	 * view makes a blocking service call, so it is queued through the conduit, not run in the
	 * button handler.
	 */
	protected void onView()
	{
		_conduit.post(new Runnable()
		{
			public void run()
			{
				view();
			}
		});
	}

	/**
	 * The View configuration returns numberOfRecords and compressedSize. Size is shown in whole KB
	 * by integer division by 1000, so 2500 becomes 2.
	 */
	protected void view()
	{
		try
		{
			Element archiveInfo = _conduit.callRule("CallService", new ListElem().add("Statistics").add("Configure").add(new ListElem().add("View")));
			String numberOfRecords = archiveInfo.getChild("numberOfRecords").stringValue();
			int sizeInKB = archiveInfo.getChild("compressedSize").intValue() / 1000;
			String sizeString = "" + sizeInKB;

			final String messageString = ""+
				_labels.getString("PrinterStatisticsSummary")+ "\n\n" +
				_labels.getString("RecordsInTheArchive") + ":  " + numberOfRecords + "\n" +
				_labels.getString("TotalSizeOfArchive") + ":  " + sizeString + _labels.getString("KB") + "\n\n";

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(CollectPrinterStatistics.this, messageString, _labels.getString("PrinterStatistics"), JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		catch(OutputConduitException e)
		{
			showServerDown();
		}
	}

	/**
	 * Shows that the server cannot be reached, on the event dispatch thread.
	 */
	private void showServerDown()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(CollectPrinterStatistics.this, _labels.getString("ServerDownMessage"), _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Re-runs the Test configuration call on a conduit-posted task. It can only enable the three
	 * archive buttons, never disable them, and a failure leaves them as they are.
	 */
	private void setDependentButtonsEnabled()
	{
		_conduit.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if(_conduit.callRule("CallService", new ListElem().add("Statistics").add("Configure").add(new ListElem().add("Test"))).booleanValue())
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								_clearButton.setEnabled(true);
								_emailButton.setEnabled(true);
								_viewButton.setEnabled(true);
							}
						});
					}
				}
				catch(OutputConduitException e)
				{
				}
			}
		});
	}

	/**
	 * Modal dialog wrapping the email-settings proxy. _dirty and _complete decide Apply and Send,
	 * _synchronizing blocks closing while settings are being saved, and _taskId is the task that
	 * send starts and event matches.
	 */
	class EmailDialog extends MVPDialog implements EventListener
	{
		VisualProxy _emailSettingsPanel;
		VisualProxy _parent;

		/**
		 * _dirty is true after an edit until an Apply or Send starts, and _complete is false while
		 * the settings panel reports them incomplete.
		 */
		boolean _dirty;
		boolean _complete;

		boolean _screenRestricted = false;
		boolean _synchronizing = false;

		MVPButton _applyButton;
		MVPButton _sendButton;
		MVPButton _stopButton;
		MVPButton _closeButton;

		Element _taskId = null;

		JProgressBar _progressBar = null;
		MVPLabel _progressLabel;

		/**
		 * Set by onStop. It suppresses send's error message and changes the message event gives on
		 * completion.
		 */
		private boolean _emailStopped = false;

		public EmailDialog(JComponent parent)
		{
			// The owner is the outer panel's top-level window when that is a JFrame; otherwise it
			// is null.
			super(getTopLevelAncestor() instanceof JFrame ? (JFrame)getTopLevelAncestor() : null);

			_dirty = false;
			_complete = true;

			_parent = (VisualProxy)parent;

			setTitle(_labels.getString("EmailPrinterStatistics"));

			_emailSettingsPanel = _conduit.requestVisualProxy("clientui.device.printer.statistics.EmailSettings");

			// CLEAN disables Apply and enables Send. DIRTY enables Apply and enables Send only if
			// the settings are complete. INCOMPLETE disables both. COMPLETE enables Send and
			// enables Apply only when dirty. Every event returns true.
			MVEventListener emailSettingsListener = new MVEventListener()
			{
				public boolean eventOccurred(Object source, Object data, int id)
				{
					switch(id)
					{
						// settings are unchanged
						case MVEventListener.EVENT_CLEAN:
							_dirty = false;
							_applyButton.setEnabled(false);
							_sendButton.setEnabled(true);
							break;

						// settings were changed
						case MVEventListener.EVENT_DIRTY:
							_dirty = true;
							_applyButton.setEnabled(true);
							_sendButton.setEnabled(_complete);
							break;

						// settings became invalid
						case MVEventListener.EVENT_INCOMPLETE:
							_complete = false;
							_applyButton.setEnabled(false);
							_sendButton.setEnabled(false);
							break;

						// settings became valid again
						case MVEventListener.EVENT_COMPLETE:
							_complete = true;
							_applyButton.setEnabled(_dirty);
							_sendButton.setEnabled(true);
							break;
					}

					return true;
				}
			};

			JPanel mainPanel = (JPanel)getContentPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			mainPanel.add((JComponent)_emailSettingsPanel, BorderLayout.NORTH);
			
			// Horizontal bar with range 0 to 10. It stays hidden until a send is under way.
			_progressBar = new JProgressBar(0, 0, 10);
			_progressBar.setVisible(false);
			_progressLabel = new MVPLabel("Sending...", _progressBar);
			_progressLabel.setVisible(false);
			JPanel temp = new JPanel();
			temp.setSize(150,25);
			temp.setMinimumSize(new Dimension(150,25));
			temp.setPreferredSize(new Dimension(150,25));
			temp.add(_progressLabel);
			temp.add(_progressBar);
			mainPanel.add(temp, BorderLayout.CENTER);
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			_applyButton = new MVPButton("Apply");
			_applyButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					onApply();
				}
			});
			_applyButton.setEnabled(false);
			buttonPanel.add(_applyButton);

			_sendButton = new MVPButton("Send", MVPButton.DEFAULT_BUTTON);
			_sendButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					onSend();
				}
			});
			_sendButton.setEnabled(false);
			buttonPanel.add(_sendButton);

			_stopButton = new MVPButton("Stop");
			_stopButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					onStop();
				}
			});
			_stopButton.setEnabled(false);
			buttonPanel.add(_stopButton);

			_closeButton = new MVPButton("Close", MVPButton.CANCEL_BUTTON);
			_closeButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					dispose();
				}
			});
			buttonPanel.add(_closeButton);

			mainPanel.add(buttonPanel, BorderLayout.SOUTH);

			_emailSettingsPanel.registerForEvent(MVEventListener.EVENT_DIRTY, emailSettingsListener);
			_emailSettingsPanel.registerForEvent(MVEventListener.EVENT_CLEAN, emailSettingsListener);
			_emailSettingsPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, emailSettingsListener);
			_emailSettingsPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, emailSettingsListener);

			// Because the dialog is modal, setVisible(true) at the end of the constructor blocks
			// until the dialog is disposed.
			setDefaultCloseOperation(MVPDialog.DISPOSE_ON_CLOSE);
			setResizable(false);
			setModal(true);
			pack();

			// Center the dialog.
			Dimension parentSize = parent.getSize();
			Dimension mySize = getSize();
			Point location = parent.getLocationOnScreen();
			int x = location.x + (parentSize.width - mySize.width) / 2;
			int y = location.y + (parentSize.height - mySize.height) / 2;
			setLocation(x > 0 ? x : 1, y > 0 ? y : 1);

			setVisible(true);
		}

		/**
		 * Does nothing when the dialog is hidden or a settings save is running, so repeated calls
		 * after closing are harmless. Lookup or removal errors are swallowed so the dialog and
		 * settings panel are still closed.
		 */
		public void dispose()
		{
			if(isVisible() && !_synchronizing)
			{
				try
				{
					RemoveObserverAdapter listener = new RemoveObserverAdapter();
					_conduit.removeObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "progress", this, listener);
				}
				catch(OutputConduitException e)
				{
				}
				catch(NullPointerException e)
				{
				}

				super.dispose();
				_emailSettingsPanel.shutDown();
			}
		}

		/**
		 * Handles two observer feeds. taskStatus sends a list [state, taskId], and progress sends
		 * a map with taskId, numberCompleted and numberOfTargets. Either kind is acted on only
		 * when its id equals _taskId.
		 */
		public void event(String object, String event, Element params)
		{
			if(params instanceof ListElem && params.getChild(1).stringValue().equals(_taskId.stringValue()))
			{
                final String state = params.getChild(0).stringValue();
                // On a terminal state the dialog stops observing taskStatus and closes itself on
                // the event dispatch thread. A "complete" after Stop was pressed is reported as a
                // failure to stop.
                if ( state.equals("stopped")  ||  state.equals("complete") )
                {
                    _conduit.removeObserver(object, "taskStatus", this, new RemoveObserverAdapter());
        
                    if ( state.equals("stopped") )
                        _parent.eventOccurred( this, new String ( _labels.getString( "StoppedPrinterStatisticsEmail" ) ), MVEventListener.EVENT_STATUSMESSAGE );
                    else
                        if ( _emailStopped )
                            _parent.eventOccurred( this, new String ( _labels.getString( "ErrorStoppingPrinterStatisticsEmail" ) ), MVEventListener.EVENT_ERRORMESSAGE );

                    SwingUtilities.invokeLater( new Runnable() { public void run() { dispose(); } } );
                }
			}
			else if (params instanceof MapElem && params.getChild("taskId").stringValue().equals(_taskId.stringValue()))
			{
				final int currentProgress = params.getChild("numberCompleted").intValue();
				final int totalProgress = params.getChild("numberOfTargets").intValue();

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// When numberCompleted is 9 or more, Stop is disabled and the bar jumps to
						// numberOfTargets. Below that, the bar shows numberCompleted directly.
						if(currentProgress >= 9)
						{
							_stopButton.setEnabled(false);
							_progressBar.setValue(totalProgress);
						}
						else
						{
							_progressBar.setValue(currentProgress);
						}
					}
				});
			}
		}

		/**
		 * Saving is delegated to the settings proxy, which reports to the given listener.
		 */
		public void synchronize(SynchronizationListener listener)
		{
			((EmailSettings)_emailSettingsPanel).synchronize(listener);
		}

		/**
		 * _synchronizing is set before the save so Close and dispose cannot tear the dialog down
		 * mid-save. A failure re-enables Apply with Send off, and a success re-enables Send with
		 * Apply off.
		 */
		protected void onApply()
		{
			_parent.eventOccurred(this, _labels.getString("ApplyingEmailChanges"), MVEventListener.EVENT_STATUSMESSAGE);

			_dirty = false;
			_synchronizing = true;
			_applyButton.setEnabled(false);
			_sendButton.setEnabled(false);
			_closeButton.setEnabled(false);

			synchronize(new SynchronizationListener()
			{
				public void synchronizationFailed(VisualProxy source)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_synchronizing = false;
							_applyButton.setEnabled(true);
							_sendButton.setEnabled(false);
							_closeButton.setEnabled(true);
						}
					});

					_parent.eventOccurred(this, new String(_labels.getString("ErrorApplyingEmailChanges")), MVEventListener.EVENT_ERRORMESSAGE);
				}

				public void synchronizationSucceeded(VisualProxy source)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_synchronizing = false;
							_applyButton.setEnabled(false);
							_sendButton.setEnabled(true);
							_closeButton.setEnabled(true);
						}
					});

					_parent.eventOccurred(this, _labels.getString("FinishedApplyingEmailChanges"), MVEventListener.EVENT_STATUSMESSAGE);
				}
			});
		}

		/**
		 * Saves the settings before emailing. The settings panel is locked during the save. On
		 * success the progress bar and Stop are shown and send is queued on the conduit; on
		 * failure the controls are restored and progress is hidden.
		 */
		protected void onSend()
		{
			_parent.eventOccurred(this, new String(_labels.getString("EmailingPrinterStatistics")), MVEventListener.EVENT_STATUSMESSAGE);

			_dirty = false;
			_synchronizing = true;
			((EmailSettings)_emailSettingsPanel).setEnabled(false);
			_applyButton.setEnabled(false);
			_sendButton.setEnabled(false);
			_closeButton.setEnabled(false);

			synchronize(new SynchronizationListener()
			{
				public void synchronizationFailed(VisualProxy source)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_synchronizing = false;
							_applyButton.setEnabled(true);
							_sendButton.setEnabled(false);
							_closeButton.setEnabled(true);
							_stopButton.setEnabled(false);
							((EmailSettings)_emailSettingsPanel).setEnabled(true);
							_progressBar.setVisible(false);
							_progressLabel.setVisible(false);
						}
					});

					_parent.eventOccurred(this, new String(_labels.getString("ErrorEmailingPrinterStatistics")), MVEventListener.EVENT_ERRORMESSAGE);
				}

				public void synchronizationSucceeded(VisualProxy source)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_synchronizing = false;
							_applyButton.setEnabled(false);
							_sendButton.setEnabled(false);
							_closeButton.setEnabled(true);
							_stopButton.setEnabled(true);
							_progressBar.setVisible(true);
							_progressLabel.setVisible(true);
						}
					});

					_conduit.post(new Runnable()
					{
						public void run()
						{
							send();
						}
					});
				}
			});
		}

		/**
		 * Buttons are disabled and _emailStopped is set at once on the event thread, before the
		 * blocking stop call is queued.
		 */
		protected void onStop()
		{
			_sendButton.setEnabled(false);
			_applyButton.setEnabled(false);
			_stopButton.setEnabled(false);
			_emailStopped = true;
			
			_conduit.post(new Runnable()
			{
				public void run()
				{
					stop();
				}
			});
		}

		/**
		 * Gets a fresh task id and subscribes this dialog to both taskStatus and progress before
		 * running the Email task. A returned state of "ERROR" is reported unless a stop was
		 * requested, "SUCCESS" gives the finished message, and any other state gives no message.
		 */
		protected void send()
		{
			try
			{
				_taskId = _conduit.callMethod("statisticsService", "GetUniqueId", new ListElem());
				_conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "taskStatus", this);
				_conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(), "progress", this);
				
				MapElem taskParams = new MapElem();
				taskParams.add("taskId", _taskId);

				Element status = _conduit.callRule("CallService", new ListElem().add("Statistics").add("Control").add(new ListElem().add("Run").add(new ListElem().add("Email").add(taskParams))));
				if(status.getChild("state").stringValue().equals("ERROR"))
				{
					if ( !_emailStopped )
						_parent.eventOccurred(this, new String(_labels.getString("ErrorEmailingPrinterStatistics")), MVEventListener.EVENT_ERRORMESSAGE);
				}
				else if(status.getChild("state").stringValue().equals("SUCCESS"))
				{
					_parent.eventOccurred(this, new String(_labels.getString("FinishedEmailingPrinterStatistics")), MVEventListener.EVENT_STATUSMESSAGE);
				}
			}
			catch(OutputConduitException e)
			{
				_parent.eventOccurred(this, _labels.getString("ErrorEmailingPrinterStatistics"), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}

		/**
		 * Reports not-busy, then asks the service to stop _taskId through an asynchronous Control
		 * call whose listener reports the outcome. The dialog close is queued at once, without
		 * waiting for that reply.
		 */
		protected void stop()
		{
			try
			{
				_parent.eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

				_conduit.callMethod(_conduit.callMethod("serviceManager", "GetServiceReference", new ListElem().add("Statistics")).stringValue(),
										"Control",
										new ListElem().add("Stop").add(new ListElem().add(new StringElem(_taskId.stringValue()))),
										new MethodListener()
										{
											public void methodFailed(MethodException e)
											{
												_parent.eventOccurred(this, _labels.getString("ErrorStoppingPrinterStatisticsEmail"), MVEventListener.EVENT_ERRORMESSAGE);
											}
				
											public void methodSucceeded(String object, String method, ListElem inArgs, Element outArgs)
											{
												_parent.eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
											}
										});				
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						dispose();
					}
				});
			}
			catch(OutputConduitException e)
			{
				_parent.eventOccurred(this, _labels.getString("ErrorStoppingPrinterStatisticsEmail"), MVEventListener.EVENT_ERRORMESSAGE);
			}
		}

		/**
		 * Routes window closing through dispose, so the _synchronizing guard applies here too.
		 */
		protected void onDialogClose()
		{
			dispose();
		}
	}
}
