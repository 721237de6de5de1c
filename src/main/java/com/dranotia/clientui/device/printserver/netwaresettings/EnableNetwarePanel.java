/*
 * Shows and edits whether IPX transport is enabled for one or more ';'-separated targets. The
 * panel starts as a "--" label. initialize reads the targets' settings and, on the Swing thread,
 * replaces the label with a Yes/No checkbox, a text value or a not-configurable notice, then fires
 * a complete event. Checkbox clicks mark the box changed and fire a dirty event, and synchronize
 * writes the choice to every target before firing a clean event.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MDCheckBox;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class EnableNetwarePanel extends MVPanel implements ActionListener
{
	String _target;
	MDCheckBox _enableNetware;
	boolean _readonly;

	public EnableNetwarePanel(OutputConduit outputconduit, Hashtable properties)
	{
		super(outputconduit);
		_target = (String)properties.get("Target"); //$NON-NLS-1$
		_readonly = ((Boolean)properties.get("ReadOnly")).booleanValue(); //$NON-NLS-1$
		setLayout(new BorderLayout());
		setBackground(Color.white);
		add(new JLabel("--"), BorderLayout.CENTER); //$NON-NLS-1$
		// The panel stays non-editable until initialize swaps in the checkbox.
		putClientProperty("Editable", new Boolean(false)); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		((JComponent)actionevent.getSource()).putClientProperty("Changed", new Object()); //$NON-NLS-1$
		// The event source is the checkbox, and synchronize checks its Changed property.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	public String getTitle()
	{
		return toString();
	}

	public void initialize()
	{
		try
		{
			// The panel is editable only if it is not read-only and every target's checkDisable
			// value is true. The loop stops at the first false, so for "p1;p2" a false value on p1
			// means p2 is never read.
			boolean trulyEnabled = !_readonly;
			StringTokenizer stringtokenizer = new StringTokenizer(_target, ";"); //$NON-NLS-1$
			while(stringtokenizer.hasMoreTokens() && trulyEnabled) 
				trulyEnabled = _conduit.getData((new StringBuilder()).append(stringtokenizer.nextToken()).append(".").append("configuration.transportProtocol.ipx.checkDisable").toString()).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			if(trulyEnabled)
			{
				_enableNetware = new MDCheckBox("Yes", "No"); //$NON-NLS-1$ //$NON-NLS-2$
				_enableNetware.setBackground(Color.white);
				// Only a single target preselects its current value; with several targets the box
				// starts unchecked.
				if(_target.indexOf(";") == -1) //$NON-NLS-1$
					_enableNetware.setSelected(_conduit.getData((new StringBuilder()).append(_target).append(".").append("configuration.transportProtocol.ipx.enabled").toString()).booleanValue()); //$NON-NLS-1$ //$NON-NLS-2$
				_enableNetware.addActionListener(this);
				SwingUtilities.invokeLater(new Runnable() {

					public void run()
					{
						removeAll();
						add(_enableNetware, BorderLayout.CENTER);
						revalidate();
						repaint();
						putClientProperty("Editable", new Boolean(true)); //$NON-NLS-1$
						eventOccurred(EnableNetwarePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
					}
				});
			} else
			if(_target.indexOf(';') == -1)
			{
				final String display = _labels.getString(_conduit.getData((new StringBuilder()).append(_target).append(".").append("configuration.transportProtocol.ipx.enabled").toString()).stringValue()); //$NON-NLS-1$ //$NON-NLS-2$
				SwingUtilities.invokeLater(new Runnable() {

					public void run()
					{
						((JLabel)getComponent(0)).setText(display);
						revalidate();
						repaint();
						eventOccurred(EnableNetwarePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
					}
				});
			} else
			{
				SwingUtilities.invokeLater(new Runnable() {

					public void run()
					{
						((JLabel)getComponent(0)).setText(VisualProxy._labels.getString("NotConfigurable")); //$NON-NLS-1$
						getComponent(0).setFont(ControlFactory.INDETERMINATE_FONT);
						revalidate();
						repaint();
						eventOccurred(EnableNetwarePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
					}
				});
			}
		}
		catch(GetDataException getdataexception)
		{
			// A failed read leaves the "--" label in place but still reports completion.
			SwingUtilities.invokeLater(new Runnable() {

				public void run()
				{
					eventOccurred(EnableNetwarePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
				}
			});
		}
	}

	public void setBackground(Color color)
	{
		super.setBackground(color);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBackground(color);

	}

	public void setForeground(Color color)
	{
		super.setForeground(color);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setForeground(color);

	}

	public void synchronize(SynchronizationListener synchronizationlistener)
	{
		SynchronizationMonitor synchronizationmonitor = new SynchronizationMonitor(this, synchronizationlistener);
		// Nothing is sent if the checkbox was never built or has not been clicked since the last
		// sync. Example: "p1;p2" with the box checked puts "Yes" under both keys and counts two
		// calls.
		if(_enableNetware != null && _enableNetware.getClientProperty("Changed") != null) //$NON-NLS-1$
		{
			_enableNetware.putClientProperty("Changed", null); //$NON-NLS-1$
			StringElem newValue;
			if(_enableNetware.isSelected())
				newValue = new StringElem("Yes"); //$NON-NLS-1$
			else
				newValue = new StringElem("No"); //$NON-NLS-1$
			StringTokenizer stringtokenizer = new StringTokenizer(_target, ";"); //$NON-NLS-1$
			Hashtable hashtable = new Hashtable(stringtokenizer.countTokens());
			while(stringtokenizer.hasMoreTokens()) 
				hashtable.put((new StringBuilder()).append(stringtokenizer.nextToken()).append(".").append("configuration.transportProtocol.ipx.enabled").toString(), newValue); //$NON-NLS-1$ //$NON-NLS-2$
			synchronizationmonitor.incrementCalls(hashtable.size());
			_conduit.setData(hashtable, synchronizationmonitor);
		}
		synchronizationmonitor.finalCall();
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	public String toString()
	{
		// Gives the localized Yes or No for the checkbox, or the label's current text when there
		// is no checkbox.
		return _enableNetware != null ? _labels.getString(_enableNetware.isSelected() ? "Yes" : "No") : ((JLabel)getComponent(0)).getText(); //$NON-NLS-2$ //$NON-NLS-3$
	}
}
