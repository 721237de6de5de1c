/*
 * Hosts a multiple-filter panel and keeps its filter as newline-terminated lines in _filter.
 * Selections from the panel replace the text and raise a dirty event. Complete and incomplete
 * events set the value returned by isComplete. getFilter and setFilter convert between the text
 * and ListElem entries, and setFilter pushes the new text back to the panel on the event thread.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PopulateByFilter extends FolderPopulation
{
	VisualProxy _proxy;
	/**
	 * The default is the single line "false".
	 */
	String _filter = "false\n";
	boolean _filterComplete = true;

	public PopulateByFilter (OutputConduit conduit, String folder)
	{
		super(conduit, folder);

		setLayout (new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createLineBorder(Color.gray)));

		Hashtable settings = new Hashtable(3);

		settings.put("Settings", _filter);
		settings.put("LoadAndSave", new Boolean(true));
		settings.put("DeviceType", new Boolean(true));
		_proxy = _conduit.requestVisualProxy ("clientui.filter.MultipleFilterPanel", settings);
		((JComponent)_proxy).setEnabled(false);
		_proxy.registerForEvent (MVEventListener.EVENT_DIRTY, this);
		_proxy.registerForEvent (MVEventListener.EVENT_SELECTION, this);
		_proxy.registerForEvent (MVEventListener.EVENT_COMPLETE, this);
		_proxy.registerForEvent (MVEventListener.EVENT_INCOMPLETE, this);

		add((JComponent)_proxy, "Center");
	}

	public boolean eventOccurred (Object src, Object data, int id)
	{
		if (!alreadyHandled(data, id))
		{
			switch (id)
			{
				case MVEventListener.EVENT_SELECTION:
					_filter = (String) data;
					// The dirty event is raised on this panel so that its own listeners learn of
					// the change.
					eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
					break;
					
				case MVEventListener.EVENT_COMPLETE:
					_filterComplete = true;
					break;

				case MVEventListener.EVENT_INCOMPLETE:
					_filterComplete = false;
					break;

				default:
					super.eventOccurred(src, data, id);
			}
			return true;
		}

		return false;
	}

	protected boolean isComplete ()
	{
		return _filterComplete;
	}

	/**
	 * Only the filter panel is toggled. The panel's own enabled state is left as is.
	 */
	public void setEnabled (boolean enabled)
	{
		((JComponent)_proxy).setEnabled(enabled);
	}

	public void shutDown ()
	{
		super.shutDown();
		_proxy.shutDown();
	}

	protected ListElem getFilter ()
	{
		ListElem filter = new ListElem();

		// parse _filter and turn it into element form
		StringTokenizer tok = new StringTokenizer(_filter, "\n", true);
		String line = "";
		while (tok.hasMoreTokens())
		{
			String token = tok.nextToken();
			if (token.equals("\n"))
			{
				filter.add(line);
				line = "";
			}
			else
				line = token;
		}

		return filter;
	}

	protected int setFilter (ListElem filter, int pos)
	{
		// Requires pos < getNumChildren. Scanning stops at the end, at an entry starting with
		// "globals.", or at the next "false". A leading "false" discards the entries that follow
		// it. For example, ["x", "y", "globals.z"] from 0 gives "x\ny\n" and returns 2.
		if (filter.getChild(pos).stringValue().equals("false"))
		{
			_filter = "false\n";
			pos++;
			while (pos < filter.getNumChildren() && !filter.getChild(pos).stringValue().startsWith("globals.") && !filter.getChild(pos).stringValue().equals("false"))
				pos++;
		}
		else
		{
			_filter = "";
			while (pos < filter.getNumChildren() && !filter.getChild(pos).stringValue().startsWith("globals.") && !filter.getChild(pos).stringValue().equals("false"))
				_filter += filter.getChild(pos++).stringValue()+"\n";
		}

		// refresh the filter panel later on the event thread
		SwingUtilities.invokeLater(new Runnable() {
										public void run ()
										{
											_proxy.refresh(_filter);
										}
									});

		// This is the index where the next reader continues.
		return pos;
	}
}
