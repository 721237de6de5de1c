/*
 * Shows the scanner, copier and fax state of one target device as three icon labels stacked in a
 * column. initialize subscribes this panel to the target's scannerStatus updates and feeds it the
 * current value. Each update reaches event, which reduces the data element to one status key per
 * function and then, on the Swing event thread, rebuilds the label column. shutDown drops the same
 * subscription, so it pairs with initialize.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class OptraImageStatusPanel extends MVPanel implements EventListener
{
	/**
	 * Target device path taken from the init table's Target entry; it prefixes every conduit path
	 * and observer registration.
	 */
	String _printer;
	MVPFocusableLabel _scanner;
	MVPFocusableLabel _copy;
	MVPFocusableLabel _fax;

	public OptraImageStatusPanel(OutputConduit conduit, Hashtable init)
	{
		super(conduit);
		_printer = (String)init.get("Target");
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		this.setBackground(Color.white);

		// An IOException on any icon stops this block, so that label and any label created after
		// it stay null.
		try
		{
			_scanner = new MVPFocusableLabel(new ImageIcon(ImageLoader.getImage("/graphics/scan.gif")), "MFPScanner"); // NON-NLS
			_scanner.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			_scanner.setOpaque(false);

			_copy = new MVPFocusableLabel(new ImageIcon(ImageLoader.getImage("/graphics/copy.gif")), "MFPCopier"); // NON-NLS
			_copy.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			_copy.setOpaque(false);

			_fax = new MVPFocusableLabel(new ImageIcon(ImageLoader.getImage("/graphics/fax.gif")), "MFPFax");
			_fax.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			_fax.setOpaque(false);
		}
		catch (IOException e)
		{
			System.err.println("Error loading icons: " + e.getMessage()); // NON-NLS
		}
	}

	/**
	 * Each of the three keys starts as SMM_UNDEFINED and falls back to it when a child lookup
	 * throws ObjectStoreException.
	 */
	public void event(String object, final String name, Element data)
	{
		// scanner status
		String scanner = "SMM_UNDEFINED"; // NON-NLS
		String temp;
		try
		{
			scanner = "SMM_UNDEFINED";
			// A scanner child means the data carries a direct currentStatus. Otherwise data is
			// read as a list of status messages, defaulting to idle and switching only on scanner
			// warnings. When several messages match, the last one in the list wins: an ADF cover
			// warning followed by a Scanner Disabled warning yields SMM_SCANNER_IR_DISABLE.
			if(data.hasChild("scanner"))
			{
				scanner = data.getChild("scanner").getChild("currentStatus").stringValue();
			}
			else
			{
				scanner = "SMM_SCANNER_IDLE";
				ElementIterator iter = data.iterator();
				while(iter.hasNext())
				{
					Element el = iter.next();
					if(el.getChild("messageId").stringValue().contains("Scanner") && el.getChild("severity").stringValue().equals("Warning"))
					{
						if(el.getChild("messageId").stringValue().equals("Scanner ADF Cover Open"))
						{
							scanner = "SMM_SCANNER_IR_OPEN";
						}
						else if(el.getChild("messageId").stringValue().equals("Scanner Disabled"))
						{
							scanner = "SMM_SCANNER_IR_DISABLE";
						}
					}
				}
			}
		}
		catch (ObjectStoreException e)
		{
			scanner = "SMM_UNDEFINED";
		}

		// copy status
		temp = "SMM_UNDEFINED";
		String copy;
		try
		{
			copy = "SMM_UNDEFINED";
			// The copier key is derived the same way from a copy child. Without one it falls back
			// to the same scanner warnings, so it reports the SMM_SCANNER_* keys.
			if (data.hasChild("copy"))
			{
				copy = data.getChild("copy").getChild("currentStatus").stringValue();
			}
			else
			{
				copy = "SMM_SCANNER_IDLE";
				ElementIterator iter = data.iterator();
				while(iter.hasNext())
				{
					Element el = iter.next();
					if(el.getChild("messageId").stringValue().contains("Scanner") && el.getChild("severity").stringValue().equals("Warning"))
					{
						if(el.getChild("messageId").stringValue().equals("Scanner ADF Cover Open"))
						{
							copy = "SMM_SCANNER_IR_OPEN";
						}
						else if(el.getChild("messageId").stringValue().equals("Scanner Disabled"))
						{
							copy = "SMM_SCANNER_IR_DISABLE";
						}
					}
				}
			}
		}
		catch (ObjectStoreException e)
		{
			copy = "SMM_UNDEFINED";
		}

		// fax status
		temp = "SMM_UNDEFINED";
		String fax;
		try
		{
			fax = "SMM_UNDEFINED"; // NON-NLS
			// When the device reports no fax support the key stays SMM_UNDEFINED; with support but
			// no fax child it reads as a disconnected line.
			if (isFaxSupported())
			{
				if (data.hasChild("fax"))
				{
					fax = data.getChild("fax").getChild("currentStatus").stringValue();
				}
				else
				{
					fax = "SMM_FAX_LINE_DISCONNECTED";
				}
			}
		}
		catch (ObjectStoreException e)
		{
			fax = "SMM_UNDEFINED";
		}
		// Final copies let the Runnable read the keys after this method has returned.
		final String scannerText = scanner;
		final String faxText = fax;
		final String copyText = copy;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Each key becomes OptraImageStatus.<key>, is mapped through the core values and
				// then through the labels; for example, SMM_SCANNER_IDLE is looked up as
				// OptraImageStatus.SMM_SCANNER_IDLE.
				_scanner.setTextLiteral(VisualProxy._labels.getString("Scanner") + ": " + VisualProxy._labels.getString( VisualProxy._core.getValue("OptraImageStatus." + scannerText)) );
				_fax.setTextLiteral(VisualProxy._labels.getString("Fax") + ": " + VisualProxy._labels.getString(VisualProxy._core.getValue("OptraImageStatus." + faxText)));
				_copy.setTextLiteral(VisualProxy._labels.getString("Copier") + ": " + VisualProxy._labels.getString(VisualProxy._core.getValue("OptraImageStatus." + copyText)) );

				Vector statusList =  new Vector(3);
				statusList.addElement(_scanner);
				statusList.addElement(_fax);
				statusList.addElement(_copy);

				// The column is rebuilt from scratch on every update, in the order scanner, fax,
				// copier, so repeated events never stack duplicate labels.
				removeAll();
				GridBagConstraints gc = new GridBagConstraints();

				gc.anchor = GridBagConstraints.NORTHWEST;
				gc.weightx = 1.0;
				gc.gridx = 0;

				int counter = 0;
				for (Enumeration e = statusList.elements(); e.hasMoreElements();)
				{
					MVPFocusableLabel status = (MVPFocusableLabel)e.nextElement();
					gc.gridy = counter;
					// Only the last row takes the spare vertical space, which keeps the labels
					// packed at the top.
					gc.weighty = e.hasMoreElements() ? 0.0 : 1.0;

					add(status, gc);
					counter++;
				}
				revalidate();
				repaint();
			}
		});
	}

	/**
	 * Queries the device whether it supports sending and receiving faxes.
	 */
	public boolean isFaxSupported()
	{
		// A failed conduit call leaves this at true, so fax status is still read as if fax were
		// supported. Because event calls this method, each update makes one extra conduit call.
		boolean temp = true;
		try
		{
			temp = ((BooleanElem)_conduit.callMethod(
					_printer + "._printServerWeAreTalkingThrough.capabilities.",
					"sendReceiveFax")
			).booleanValue();
			System.out.println("OptraImageStatusPanel.isFaxSupported():: " + temp);
		}
		catch (OutputConduitException ociEx)
		{

		}
		return temp;
	}

	public void initialize()
	{
		try
		{
			// If subscribing or reading scannerStatus fails, the broader deviceStatus list is read
			// once instead, through the message-list branches in event; this path sets up no
			// subscription.
			_conduit.addObserver(_printer, "scannerStatus", this);
			event(_printer, "scannerStatus", _conduit.getData(_printer + ".status.scannerStatus"));
		}
		catch (OutputConduitException e)
		{
			try
			{
				event(_printer, "deviceStatus", _conduit.getData(_printer + ".status.deviceStatus"));
			}
			catch (Exception ee)
			{

				// When both reads fail, the three labels are greyed out on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_scanner.setEnabled(false);
						_copy.setEnabled(false);
						_fax.setEnabled(false);
					}
				});
			}
		}
	}

	public void shutDown()
	{
		_conduit.removeObserver(_printer, "scannerStatus", this, new RemoveObserverAdapter());
	}
}
