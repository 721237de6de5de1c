/*
 * Builds a task panel with two buttons that send a "refresh" method call to every known printer or
 * to every known print server. initialize() splits the semicolon-separated Target parameter,
 * fetches each device's category and name through the conduit, and follows connected devices one
 * level to fill the printer list, the print-server list and the name table. Each button disables
 * both buttons, records how many calls are pending and issues the calls. The MethodListener
 * callbacks count those calls down, re-enable the buttons on the Swing event thread when the count
 * reaches zero, and report status or errors by display name.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Task page that allows the user to refresh devices.
 */
public class RefreshPage extends MVPanel implements MethodListener
{
	/**
	 * Semicolon-separated device names from the Target parameter; split again on every
	 * initialize() call.
	 */
	String _target;
	/**
	 * Devices whose category is PrintServer, and below those whose category is Printer; filled
	 * only by initialize() and used as the call lists for the two buttons.
	 */
	Vector _printservers = new Vector(20, 20);
	Vector _printers = new Vector(20, 20);
	/**
	 * Calls still awaiting a callback, set to the list size when a batch starts and decremented
	 * once per success or failure.
	 */
	int _outstandingPrinterCalls, _outstandingPrintServerCalls;
	MVPButton _refreshPrintersButton, _refreshPrintServersButton;
	/**
	 * Device name to display name from getName, used in every status and error message.
	 */
	Hashtable _names = new Hashtable(50);

	public RefreshPage(OutputConduit conduit, Hashtable params)
	{
		super(conduit);
		_target = (String)params.get("Target");

		setLayout(new BorderLayout());

		ImageIcon refreshIcon = null;
		try
		{
			refreshIcon = new ImageIcon(ImageLoader.getImage("/graphics/tasks/Refresh.gif"));
		}
		catch (IOException ioe)
		{
			System.err.println("Error loading refresh icon: " + ioe.getMessage());
		}
		
		JPanel buttons = new JPanel(new GridBagLayout());
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttons.setBackground(Color.white);
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 10);
		c.weighty = 1;
		c.gridy = 0;

		_refreshPrintersButton = new MVPButton("RefreshPrinters", refreshIcon);
		// Both buttons start disabled; initialize() enables each one only if its device list is
		// non-empty.
		_refreshPrintersButton.setEnabled(false);
		_refreshPrintersButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onRefreshPrinters();
			}
		});

		c.weightx = 0;	
		c.gridx = 0;
		buttons.add(_refreshPrintersButton, c);

		_refreshPrintServersButton = new MVPButton("RefreshPrintServers", refreshIcon);
		_refreshPrintServersButton.setEnabled(false);
		_refreshPrintServersButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onRefreshPrintServers();
			}
		});

		c.weightx = 0;
		c.gridx = 1;
		buttons.add(_refreshPrintServersButton, c);

		c.weightx = 1;
		c.gridx = 2;
		c.anchor = GridBagConstraints.WEST;
		MVPHelpButton help = new MVPHelpButton(_refreshPrintServersButton, "Refresh");
		help.setBackground(Color.white);
		buttons.add(help, c);

		add(buttons, BorderLayout.NORTH);
	}

	public void initialize()
	{
		try
		{
			Vector targets = new Vector(20, 20);
			StringTokenizer st = new StringTokenizer(_target, ";");
			while (st.hasMoreTokens())
			{
				targets.addElement(st.nextToken());
			}

			// Phase 0 asks for category, name and connected devices of the given targets and
			// collects newly seen connected devices; phase 1 asks only for category and name of
			// those, so discovery goes one level deep. Example: Target "A" where A lists P as
			// connected gives a three-key request, then a two-key request for P.
			for (int phase = 0; phase < 2; phase++)
			{
				// build request
				Vector request = new Vector(targets.size(), 1);
				for (Enumeration e = targets.elements(); e.hasMoreElements();)
				{
					String dev = (String)e.nextElement();
					request.addElement(dev + ".category");
					request.addElement(dev + ".getName");

					if (phase == 0)
					{
						request.addElement(dev + ".connectedDevices");
					}
				}

				// In phase 1 this skips the fetch when phase 0 found no new connected devices.
				if (request.size() > 0)
				{
					Hashtable data = _conduit.getData(request);

					// iterate through devices to capture names, category, and connected devices
					Enumeration e2 = ((Vector)targets.clone()).elements();
					// Emptied after taking a copy to iterate, then refilled inside the loop with
					// the next phase's devices.
					targets.removeAllElements();
					while (e2.hasMoreElements())
					{
						String dev = (String)e2.nextElement();

						// update category list
						String cat = ((Element)data.get(dev + ".category")).stringValue();
						// Devices of any other category still get a name but join neither list, so
						// no button acts on them.
						if (cat.equals("PrintServer"))
						{
							_printservers.addElement(dev);
						}
						else if (cat.equals("Printer"))
						{
							_printers.addElement(dev);
						}	

						// update name
						_names.put(dev, ((Element)data.get(dev + ".getName")).stringValue());

						if (phase == 0)
						{
							ElementIterator i = ((Element)data.get(dev + ".connectedDevices")).iterator();
							while (i.hasNext())
							{
								// add connected device
								String connDev = i.next().getChild("name").stringValue();
								// Skips devices already sorted into a list, already queued, or
								// requested in this phase (such as a target later in the list), so
								// no device is queried twice.
								if (!_printservers.contains(connDev) && !_printers.contains(connDev)
									&& !targets.contains(connDev)
									&& !request.contains(connDev + ".category")) {
											targets.addElement(connDev);
								}
							}
						}
					}
				}
			}
						
			// Button state is changed on the event thread; a button stays disabled when its list
			// is empty.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					_refreshPrintServersButton.setEnabled(_printservers.size() > 0);
					_refreshPrintersButton.setEnabled(_printers.size() > 0);
				}
			});
		}
		catch (GetDataException ex)
		{
			// Any fetch failure ends discovery; the lists keep what was added before it and both
			// buttons stay disabled.
			System.err.println("Error loading device data: " + ex.getMessage());
			eventOccurred(this, ex.toString(), MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

	/**
	 * Callback for MethodListener interface.
	 */
	public void methodFailed(MethodException e)
	{
		// Any object not in the printer list is counted as a print-server call. When the last call
		// of a batch finishes, that batch's button is re-enabled and the other is enabled only if
		// its list has entries.
		if (_printers.contains(e.getObjName()))
		{
			if (--_outstandingPrinterCalls == 0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_refreshPrintersButton.setEnabled(true);
						_refreshPrintServersButton.setEnabled(_printservers.size() > 0);
					}
				});
			}
		}
		else
		{
			if (--_outstandingPrintServerCalls == 0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_refreshPrintersButton.setEnabled(_printers.size() > 0);
						_refreshPrintServersButton.setEnabled(true);
					}
				});
			}
		}

		// Each failed device is reported at once, even while other calls of the batch are still
		// pending.
		eventOccurred(this, MessageFormat.format(_labels.getString("ErrorRefreshingX"), _names.get(e.getObjName())), MVEventListener.EVENT_ERRORMESSAGE);
	}

	/**
	 * Callback for MethodListener interface.
	 */
	public void methodSucceeded(String objName, String methodName, ListElem params, Element returnValue)
	{
		if (_printers.contains(objName))
		{
			if (--_outstandingPrinterCalls == 0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_refreshPrintersButton.setEnabled(true);
						_refreshPrintServersButton.setEnabled(_printservers.size() > 0);
					}
				});
			}
		}
		else
		{
			if (--_outstandingPrintServerCalls == 0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_refreshPrintersButton.setEnabled(_printers.size() > 0);
						_refreshPrintServersButton.setEnabled(true);
					}
				});
			}
		}

		eventOccurred(this, MessageFormat.format(_labels.getString("FinishedRefreshingX"), _names.get(objName)), MVEventListener.EVENT_STATUSMESSAGE);
	}

	protected void onRefreshPrinters()
	{
		// Disabling both buttons keeps a second batch from starting before every callback of this
		// one has arrived.
		_refreshPrintersButton.setEnabled(false);
		_refreshPrintServersButton.setEnabled(false);
		// Set before any call is issued so each callback has a count to decrement.
		_outstandingPrinterCalls = _printers.size();
		for (Enumeration e = _printers.elements(); e.hasMoreElements();)
		{
			String printer = (String)e.nextElement();
			eventOccurred(this, MessageFormat.format(_labels.getString("RefreshingX"), _names.get(printer)), MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.callMethod(printer, "refresh", this);
		}
	}

	protected void onRefreshPrintServers()
	{
		_refreshPrintersButton.setEnabled(false);
		_refreshPrintServersButton.setEnabled(false);
		// Same pattern as onRefreshPrinters, using the print-server counter that the callbacks
		// select for any object outside the printer list.
		_outstandingPrintServerCalls = _printservers.size();
		for (Enumeration e = _printservers.elements(); e.hasMoreElements();)
		{
			String printserver = (String)e.nextElement();
			eventOccurred(this, MessageFormat.format(_labels.getString("RefreshingX"), _names.get(printserver)), MVEventListener.EVENT_STATUSMESSAGE);
			_conduit.callMethod(printserver, "refresh", this);
		}
	}

}
