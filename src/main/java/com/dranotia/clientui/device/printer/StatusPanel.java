/*
 * Lists the current status messages of one target device, one icon label per message, with the
 * icon chosen by the message's severity. initialize first checks that the target is authenticated.
 * If it is, initialize subscribes to deviceStatus updates and feeds the current value into event;
 * otherwise it shows a single notice. event filters and formats the messages off the event thread,
 * then replaces the panel's contents on it. shutDown removes the deviceStatus subscription set up
 * in initialize.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class StatusPanel extends MVPanel implements EventListener
{
	String _printer;

	/**
	 * Shared by all panels and loaded once. If any load fails, that icon and the icons after it
	 * stay null, and labels using them show no icon.
	 */
	static ImageIcon _red = null;
	static ImageIcon _green = null;
	static ImageIcon _yellow = null;
	static ImageIcon _other = null;
	static ImageIcon _unknown = null;

	// device status severity strings
	static final String SEVERITY_ERROR = "Error";
	static final String SEVERITY_WARNING = "Warning";
	static final String SEVERITY_OTHER = "Other";
	static final String SEVERITY_READY = "Ready";

	static
	{
		try
		{
			_red = new ImageIcon(ImageLoader.getImage("/graphics/red.gif"));
			_green = new ImageIcon(ImageLoader.getImage("/graphics/green.gif"));
			_yellow = new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif"));
			_other = new ImageIcon(ImageLoader.getImage("/graphics/magenta.gif"));
			_unknown = new ImageIcon(ImageLoader.getImage("/graphics/blue.gif"));
		}
		catch (IOException e)
		{
			System.err.println("Error loading status icons: " + e.getMessage());
		}
	}

	public StatusPanel(OutputConduit conduit, Hashtable init)
	{
		super(conduit);
		_printer = (String)init.get("Target");
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		this.setBackground(Color.white);
	}

	/**
	 * data is treated as a list of message maps with messageId and severity children. The labels
	 * are built on the calling thread and only handed to the event thread for layout.
	 */
	public void event(String object, String name, Element data)
	{
		final Vector labels = new Vector();
		ElementIterator iter = data.iterator();
		while(iter.hasNext())
		{
			Element el = iter.next();
			boolean shown;
			try
			{
				// Hidden are scanner messages of severity Other or Warning and any message
				// mentioning Registration. A message containing Scanner with severity Warning is
				// dropped, while the same message with severity Error is listed.
				shown = !(el.getChild("messageId").stringValue().contains("Scanner") && el.getChild("severity").stringValue().equals(SEVERITY_OTHER))
						&& !(el.getChild("messageId").stringValue().contains("Scanner") && el.getChild("severity").stringValue().equals(SEVERITY_WARNING))
						&& !el.getChild("messageId").stringValue().contains("Registration");
			}
			catch (ObjectStoreException e)
			{
				// A message lacking these fields is still listed, as Unknown.
				shown = true;
			}
			if (shown)
			{
				MVPFocusableLabel label = new MVPFocusableLabel();
				label.setTextLiteral(getStatus(el));
				try
				{
					String sev = el.getChild("severity").stringValue();
					// Ready gets the green icon and no severity prefix in its accessible name; any
					// severity outside the four constants, such as Not Ready, gets the unknown
					// icon.
					if (sev.equals(SEVERITY_ERROR))
					{
						label.setIcon(_red);
						label.getAccessibleContext().setAccessibleName("Error: " + label.getText());
					}
					else if (sev.equals(SEVERITY_WARNING))
					{
						label.setIcon(_yellow);
						label.getAccessibleContext().setAccessibleName("Warning: " + label.getText());
					}
					else if (sev.equals(SEVERITY_OTHER))
					{
						label.setIcon(_other);
						label.getAccessibleContext().setAccessibleName("Other: " + label.getText());
					}
					else if (sev.equals(SEVERITY_READY))
					{
						label.setIcon(_green);
					}
					else
					{
						label.setIcon(_unknown);
					}
				}
				catch (ObjectStoreException e)
				{
					label.setIcon(_unknown);
				}

				label.setOpaque(false);
				label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
				labels.addElement(label);
			}
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Old labels are removed first so each update fully replaces the list; the last
				// row's weighty of 1 keeps the rows packed at the top.
				removeAll();
				GridBagConstraints gc = new GridBagConstraints();

				gc.anchor = GridBagConstraints.NORTHWEST;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.weightx = 1.0;
				gc.gridx = 0;

				int counter = 0;
				for (Enumeration e = labels.elements(); e.hasMoreElements();)
				{
					JLabel status = (JLabel)e.nextElement();
					gc.gridy = counter;
					gc.weighty = e.hasMoreElements() ? 0.0 : 1.0;

					add(status, gc);
					counter++;
				}
				revalidate();
				repaint();
			}
		});
	}

	public void initialize()
	{
		// An unauthenticated target gets no subscription and no status rows, only the notice
		// label.
		if (checkTargetAuthenticationState(_printer))
		{
			try
			{
				_conduit.addObserver(_printer, "deviceStatus", this);
				// families 136 and 500 report the device status as a plain string
				if (_conduit.getData(_printer + ".familyId").intValue() == 136 || _conduit.getData(_printer + ".familyId").intValue() == 500)
				{
					// A one-message list is built here so that event can treat these families like
					// the rest. Only Ready, Not Ready and Replace Print Head are mapped; any other
					// string leaves the map empty, and event then lists it as Unknown with the
					// unknown icon.
					MapElem el = new MapElem();
					if (_conduit.getData(_printer + ".status.deviceStatus").stringValue().equals("Ready"))
					{
						el.addChild("messageId", new StringElem("Ready"));
						el.addChild("severity", new StringElem("Ready") );
					}
					else if (_conduit.getData(_printer + ".status.deviceStatus").stringValue().equals("Not Ready"))
					{
						el.addChild("messageId", new StringElem("Not Ready"));
						el.addChild("severity", new StringElem("Not Ready") );
					}
					else if (_conduit.getData(_printer + ".status.deviceStatus").stringValue().equals("Replace Print Head"))
					{
						el.addChild("messageId", new StringElem("Replace Print Head"));
						el.addChild("severity", new StringElem("Replace Print Head") );
					}
					this.event(_printer, "deviceStatus", new ListElem().add(el));
				}
				else
				{
					event(_printer, "deviceStatus", _conduit.getData(_printer + ".status.deviceStatus"));
				}

			}
			catch (OutputConduitException e)
			{

				// On a conduit failure, a list with one empty map is fed in, so the panel shows a
				// single Unknown row instead of staying blank.
				event(_printer, "deviceStatus", new ListElem().add(new MapElem()));
			}
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					GridBagConstraints gc = new GridBagConstraints();

					gc.anchor = GridBagConstraints.NORTHWEST;
					gc.gridx = 0;
					gc.gridy = 0;
					gc.weightx = 1.0;
					gc.weighty = 1.0;
					StatusPanel.this.add(new MVPLabel("OneorMoreUnauthenticatedDevices"),gc);
					
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Returns true for a null or empty target and for targets whose text after the first 22
	 * characters starts with prtSnmp. Otherwise the result is the device's
	 * getDeviceAuthenticationState value, and any failure reading it returns false. A non-empty
	 * target shorter than 22 characters makes substring throw.
	 */
	boolean checkTargetAuthenticationState(Object device)
	{
		boolean retValue = false;
		String target = new String();
		String fullTarget = (String)device;
		Vector devices = new Vector(1,1);
		devices.addElement("SessionBased.AuthorizedDeviceList");
		String targetStr;
		if (fullTarget != null && !fullTarget.equals(""))
		{
			targetStr = fullTarget.substring(22);
			if (targetStr.startsWith("prtSnmp"))
			{
				return true;
			}
			else if (targetStr.startsWith("prt"))
			{
				try
				{
					// For prt targets, the device asked is the name of the last MapElem in
					// connectedDevices; errors here are ignored.
					ElementIterator iter = _conduit.getData(fullTarget + ".connectedDevices").iterator();
					while(iter.hasNext())
					{
						Element dev = iter.next();
						if(dev instanceof MapElem)
						{
							target = dev.getChild("name").stringValue();
						}
					}
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				// Any other target is asked directly.
				target = (String)device;
			}
			try
			{
				if(((BooleanElem)_conduit.getData(target + ".getDeviceAuthenticationState")).booleanValue())
					retValue = true;
				else
					retValue = false;
			}
			catch (Exception e)
			{

			}
		}
		else
		{
			return true;
		}

		return retValue;
	}//end checkTargetAuthenticationState();

	public void shutDown()
	{
		_conduit.removeObserver(_printer, "deviceStatus", this, new RemoveObserverAdapter());
	}

	/**
	 * Builds the text as the message, then " - " and the location unless the location is empty or
	 * the message id is Cartridge Mismatch in any letter case, then " - " and each optional id.
	 * Each part is looked up as a label first and falls back to the raw id with newlines turned
	 * into spaces. With no labels found, messageId Paper Jam, locationId Tray 1 and one optional
	 * id X give Paper Jam - Tray 1 - X.
	 */
	public static String getStatus(Element status)
	{
		String message,temp = "";
		try
		{
			String messageId = status.getChild("messageId").stringValue();
			try
			{
				message = _labels.getStringWithException(_charac.getValue("Printer.status.deviceStatus.*.messageId-Options." + messageId));
			}
			catch (MissingResourceException e)
			{
				// Any carriage return is converted to a space

				message = messageId.replace('\n', ' ');
			}

			// A missing locationId or optionalIds child only skips that part of the text.
			try
			{
				temp = status.getChild("locationId").stringValue();
				if (temp.length() != 0 && !messageId.equalsIgnoreCase("Cartridge Mismatch"))
				{
					try
					{
						message += " - " + _labels.getStringWithException(_charac.getValue("Printer.status.deviceStatus.*.locationId-Options." + temp));
					}
					catch (MissingResourceException e)
					{
						// Any carriage return is converted to a space

						message += " - " + temp.replace('\n', ' ');
					}
				}
			}
			catch (ObjectStoreException e) {}

			try
			{
				ListElem optionalIds = (ListElem)status.getChild("optionalIds");
				if (optionalIds.getNumChildren() != 0)
				{
					for (Enumeration ids = optionalIds.getChildren(); ids.hasMoreElements();)
					{
						String optionalId = ((StringElem)ids.nextElement()).stringValue();
						try
						{
							message += " - " + _labels.getStringWithException(_charac.getValue("Printer.status.deviceStatus.*.optionalId-Options." + optionalId));
						}
						catch (MissingResourceException e)
						{
							// Any carriage return is converted to a space

							message += " - " + optionalId.replace('\n', ' ');
						}
					}
				}
			}
			catch (ObjectStoreException e) {}
		}
		catch (ObjectStoreException e)
		{
			message = _labels.getString("Unknown");
		}

		return message;
	}
}
