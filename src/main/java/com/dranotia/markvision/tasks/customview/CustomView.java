/*
 * Builds a configurable view of task blocks for a target device and the devices connected to it.
 * initialize fetches each device's family id and display name, reads the saved layout of task
 * rectangles for the view, and turns the rectangle edges into grid rows and columns. It fills the
 * gaps between blocks with blank panels and adds one SingleTaskComponent per task. Each device is
 * then observed for bidiStatus, and event switches its visual proxy on or off in every block. The
 * Apply and Undo buttons exist only when some task's configuration enables them. initialize must
 * run before refresh, synchronize or shutDown, since it fills the device and component lists those
 * methods walk.
 */
package com.dranotia.markvision.tasks.customview;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class CustomView extends MVPanel implements EventListener
{
	/**
	 * Selects the saved layout, read under the key "CustomViews." plus this value.
	 */
	String _view;
	/**
	 * The device the view is opened for; it is always the first entry of _devices.
	 */
	String _target;
	/**
	 * Target followed by each connected device name; initialize registers a bidiStatus observer
	 * for each entry and shutDown removes the same set.
	 */
	LinkedList _devices = new LinkedList();
	/**
	 * Grid holding filler panels and task blocks; it is placed inside a scroll pane when buttons
	 * exist, otherwise directly in the center.
	 */
	ScrollablePanel _panel = new ScrollablePanel();
	LinkedList _singleTaskComponents = new LinkedList();
	/**
	 * Stays null unless some task enables apply, so every use checks for null or swallows the
	 * resulting exception.
	 */
	MVPButton _applyButton;
	MVPButton _undoButton;
	ConfigResource _res;

	/**
	 * Reads the "View" and "Target" parameters; nothing is added to this panel until initialize
	 * queues it.
	 */
	public CustomView(OutputConduit conduit, Hashtable parameters)
	{
		super(conduit);

		_view = (String)parameters.get("View");
		_target = (String)parameters.get("Target");
		_res = ConfigResourceManager.getConfigResource("MarkVision");

		setLayout(new BorderLayout());

		_panel.setLayout(new GridBagLayout());
		_panel.setBackground(Color.white);

	}

	/**
	 * id is the device name and property is ignored; any status value other than "bidiActive" is
	 * treated as inactive for every block.
	 */
	public void event(String id, String property, Element e)
	{
		if (e.stringValue().equals("bidiActive"))
		{
			Iterator i = _singleTaskComponents.iterator();
			while (i.hasNext())
			{
				SingleTaskComponent stc = (SingleTaskComponent)i.next();
				stc.setActive(id);
			}
		}
		else
		{
			Iterator i = _singleTaskComponents.iterator();
			while (i.hasNext())
			{
				SingleTaskComponent stc = (SingleTaskComponent)i.next();
				stc.setInactive(id);
			}
		}
	}

	/**
	 * Buttons react only to events the superclass accepts; both buttons are created together, so
	 * checking _applyButton also covers _undoButton.
	 */
	public boolean eventOccurred(Object source, Object arg, int code)
	{
		if (super.eventOccurred(source, arg, code))
		{
			if (code == MVEventListener.EVENT_DIRTY && _applyButton != null)
			{
				_applyButton.setEnabled(true);
				_undoButton.setEnabled(true);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	// The apply button determines the scroll behavior.
	public boolean getScrollableTracksViewportHeight()
	{
		return super.getScrollableTracksViewportHeight() || _applyButton != null;
	}

	/**
	 * Same rule as for height: with buttons present, this panel reports that it tracks the
	 * viewport, and scrolling of _panel is left to the inner scroll pane.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return super.getScrollableTracksViewportWidth() || _applyButton != null;
	}

	public void initialize()
	{
		try
		{
			// One batch request returns the target's family id and its list of connected devices.
			Hashtable data = _conduit.getData(new String[] {_target + ".familyId", _target + ".connectedDevices"});
			Hashtable familyIds = new Hashtable(5);
			// The target gets a family id but no entry in names, so its block title never carries
			// a device name.
			familyIds.put(_target, new Integer(((Element)data.get(_target + ".familyId")).intValue()));
			_devices.add(_target);

			Hashtable names = new Hashtable(5);
			Vector requests = new Vector(5, 5);
			// Each connected device adds three requests, and all of them go out in a single
			// getData call below.
			ElementIterator i = ((Element)data.get(_target + ".connectedDevices")).iterator();
			while (i.hasNext())
			{
				String deviceName = i.next().getChild("name").stringValue();
				requests.addElement(deviceName + ".familyId");
				requests.addElement(deviceName + ".getName");
				requests.addElement(deviceName + ".bidiStatus");
				_devices.add(deviceName);
			}
			if (requests.size() > 0)
			{
				Hashtable deviceData = _conduit.getData(requests);
				Enumeration e = deviceData.keys();
				while (e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					if (key.endsWith(".familyId"))
					{
						// Stripping the suffix leaves the device name, which becomes the key in
						// familyIds.
						familyIds.put(key.substring(0, key.length() - ".familyId".length()),
							new Integer(((Element)deviceData.get(key)).intValue()));
					}
					else
					{
						// For a ".getName" key, stripping the suffix leaves the device name, which
						// is mapped to its display name.
						names.put(key.substring(0, key.length() - ".getName".length()),
							((Element)deviceData.get(key)).stringValue());
					}
				}
			}

			// The GetPersistentData rule with "global" returns the name of an object whose getData
			// method yields the saved view; its "tasks" child lists one entry per block.
			Element persistent = _conduit.callMethod(_conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue(),
				"getData", new ListElem().add("MarkVision").add("CustomViews." + _view));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;

			// Determine the rectangles
			Vector rectangles = new Vector(5, 5);
			// Every distinct rectangle edge, seeded with 0, becomes a grid line, and a
			// coordinate's index in the list is its grid column or row. Example: blocks
			// (0,0,100,50) and (100,0,50,80) give x=[0,100,150] and y=[0,50,80].
			SortedLinkedList x = new SortedLinkedList();
			SortedLinkedList y = new SortedLinkedList();
			x.add(new Integer(0));
			y.add(new Integer(0));

			i = persistent.getChild("tasks").iterator();
			while (i.hasNext())
			{
				Element e = i.next();
				Rectangle r = new Rectangle(e.getChild("x").intValue(), e.getChild("y").intValue(),
					e.getChild("width").intValue(), e.getChild("height").intValue());
				rectangles.addElement(r);

				Integer left = new Integer(r.x);
				Integer top = new Integer(r.y);
				Integer right = new Integer(r.x + r.width);
				Integer bottom = new Integer(r.y + r.height);

				// The lists are kept free of duplicates so that indexOf maps each coordinate to
				// exactly one grid line.
				if (!x.contains(left)) x.add(left);
				if (!x.contains(right)) x.add(right);
				if (!y.contains(top)) y.add(top);
				if (!y.contains(bottom)) y.add(bottom);
			}

			// Add empty panels.
			gbc.weightx = 0;
			// Filler panels take no extra space and only hold gaps open.
			gbc.weighty = 0;
			Enumeration e = rectangles.elements();
			while (e.hasMoreElements())
			{
				Rectangle r = (Rectangle)e.nextElement();

				// Determine if there is space to put an empty panel at the top.
				Rectangle candidate = new Rectangle(r.x, 0, r.width, r.y);
				Enumeration f = rectangles.elements();
				while (f.hasMoreElements())
				{
					Rectangle t = (Rectangle)f.nextElement();
					if (candidate.intersects(t))
					{
						candidate.y = t.y + t.height;
						candidate.height = r.y - candidate.y;
					}
				}

				if (candidate.height > 0)
				{
					JPanel w = new JPanel();
					w.setPreferredSize(new Dimension(10, candidate.height));
					w.setMinimumSize(w.getPreferredSize());
					w.setBackground(Color.white);
					gbc.gridx = x.indexOf(new Integer(candidate.x));
					gbc.gridy = y.indexOf(new Integer(candidate.y));
					gbc.gridwidth = 1;
					// Both ends of the strip are rectangle edges or 0, so both are in y and the
					// span is the number of rows between them.
					gbc.gridheight = y.indexOf(new Integer(candidate.y + candidate.height)) - y.indexOf(new Integer(candidate.y));
					_panel.add(w, gbc);
				}

				// Determine if there is space to put an empty panel at the left.
				candidate = new Rectangle(0, r.y, r.x, r.height);
				f = rectangles.elements();
				while (f.hasMoreElements())
				{
					Rectangle t = (Rectangle)f.nextElement();
					if (candidate.intersects(t))
					{
						candidate.x = t.x + t.width;
						candidate.width = r.x - candidate.x;
					}
				}

				if (candidate.width > 0)
				{
					JPanel w = new JPanel();
					w.setPreferredSize(new Dimension(candidate.width, 10));
					w.setMinimumSize(w.getPreferredSize());
					w.setBackground(Color.white);
					gbc.gridx = x.indexOf(new Integer(candidate.x));
					gbc.gridy = y.indexOf(new Integer(candidate.y));
					gbc.gridwidth = x.indexOf(new Integer(candidate.x + candidate.width)) - x.indexOf(new Integer(candidate.x));
					gbc.gridheight = 1;
					_panel.add(w, gbc);
				}
			}

			// Becomes true if any task's "customview.apply" setting is true; tasks without the key
			// leave it unchanged.
			boolean apply = false;
			TaskEnumerator te = TaskEnumerator.getInstance(_conduit);
			i = persistent.getChild("tasks").iterator();
			while (i.hasNext())
			{
				Element taskElement = i.next();
				Rectangle candidate = new Rectangle(taskElement.getChild("x").intValue(), taskElement.getChild("y").intValue(),
					taskElement.getChild("width").intValue(), taskElement.getChild("height").intValue());

				gbc.gridx = x.indexOf(new Integer(candidate.x));
				gbc.gridy = y.indexOf(new Integer(candidate.y));
				// With x=[0,100,150], the block at x=100 with width 50 gets gridx 1 and gridwidth
				// 2-1=1.
				gbc.gridwidth = x.indexOf(new Integer(candidate.x + candidate.width)) - x.indexOf(new Integer(candidate.x));
				gbc.gridheight = y.indexOf(new Integer(candidate.y + candidate.height)) - y.indexOf(new Integer(candidate.y));
				// Only blocks whose right or bottom edge is the last grid line get weight, so
				// extra space goes to the outermost column and row; in the example 1+1 equals
				// x.size()-1=2.
				gbc.weightx = (gbc.gridx + gbc.gridwidth == x.size() - 1 ? 1 : 0);
				gbc.weighty = (gbc.gridy + gbc.gridheight == y.size() - 1 ? 1 : 0);

				String task = taskElement.getChild("task").stringValue();
				SingleTaskComponent stc = new SingleTaskComponent(_conduit, te, task, familyIds, names);
				_singleTaskComponents.add(stc);
				_panel.add(stc, gbc);

				try { apply |= new Boolean(_res.getValue("Tasks." + task + ".customview.apply")).booleanValue(); }
				catch (MissingResourceException ex) { /* Intentional */ }
			}

			if (apply)
			{
				// Both buttons start disabled and are enabled by dirty events from the proxies.
				final JPanel buttonPanel = new JPanel();
				buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
				_undoButton = new MVPButton("Undo");
				_undoButton.setEnabled(false);
				_undoButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Undo reloads every proxy; refresh also disables both buttons again.
						refresh();
					}
				});
				buttonPanel.add(_undoButton);
				_applyButton = new MVPButton("Apply");
				_applyButton.setEnabled(false);
				_applyButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						synchronize();
					}
				});
				buttonPanel.add(_applyButton);

				// Components are added on the event dispatch thread through invokeLater.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						InnerScrollPane scrollPane = new InnerScrollPane(_panel, true);
						scrollPane.setBackground(Color.white);
						scrollPane.getViewport().setBackground(Color.white);
						scrollPane.setBorder(BorderFactory.createEmptyBorder());
						add(scrollPane, BorderLayout.CENTER);
						add(buttonPanel, BorderLayout.SOUTH);
						revalidate();
						repaint();
					}
				});
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						add(_panel, BorderLayout.CENTER);
						revalidate();
						repaint();
					}
				});
			}

			// The current status is applied right after registering, so blocks for devices already
			// active get proxies without waiting for a change.
			Iterator devices = _devices.iterator();
			while (devices.hasNext())
			{
				String deviceName = (String)devices.next();
				_conduit.addObserver(deviceName, "bidiStatus", this);
				event(deviceName, "bidiStatus", _conduit.getData(deviceName + ".bidiStatus"));
			}
		}

		catch (OutputConduitException e)  // If there is an exception, just display an error label.
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Reloads every block's proxies, then disables the buttons and reports the view as clean.
	 */
	public void refresh()
	{
		Iterator i = _singleTaskComponents.iterator();
		while (i.hasNext())
		{
			SingleTaskComponent stc = (SingleTaskComponent)i.next();
			stc.refresh();
		}
		// The exception is expected when no task enabled apply and the buttons were never created.
		try { _applyButton.setEnabled(false); _undoButton.setEnabled(false); }
		catch (NullPointerException npe) { /* expected */ }
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Shuts down the proxies first, then removes the bidiStatus observer from each device
	 * registered in initialize.
	 */
	public void shutDown()
	{
		super.shutDown();

		Iterator i = _singleTaskComponents.iterator();
		while (i.hasNext())
		{
			SingleTaskComponent stc = (SingleTaskComponent)i.next();
			stc.shutDown();
		}

		RemoveObserverAdapter roa = new RemoveObserverAdapter();
		i = _devices.iterator();
		while (i.hasNext())
		{
			String deviceName = (String)i.next();
			_conduit.removeObserver(deviceName, "bidiStatus", this, roa);
		}
	}

	public void synchronize(SynchronizationListener sl)
	{
		// Each block adds one call to the monitor per proxy before synchronizing it; finalCall
		// comes only after every block has registered its calls.
		SynchronizationMonitor sm = new SynchronizationMonitor(this, sl);

		Iterator i = _singleTaskComponents.iterator();
		while (i.hasNext())
		{
			SingleTaskComponent stc = (SingleTaskComponent)i.next();
			stc.synchronize(sm);
		}

		sm.finalCall();
		try { _applyButton.setEnabled(false); _undoButton.setEnabled(false); }
		catch (NullPointerException npe) { /* expected */ }
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/** Helper class that represents a single block on the screen. Displays the
	 * display for each device selected using the titled border pattern.
	 */
	class SingleTaskComponent extends JPanel
	{
		/**
		 * Maps a device name to its panel, only for devices that passed the capability filter;
		 * only these panels can later receive a proxy.
		 */
		HashMap _panels = new HashMap(3);
		/**
		 * Device names with a proxy already requested; add returns false for a duplicate, which
		 * keeps setActive from making a second request.
		 */
		Set _requested = Collections.synchronizedSet(new HashSet(3));
		String _proxyName;
		/**
		 * Defaults to true when the key is missing; when false, setInactive leaves a running proxy
		 * in place.
		 */
		boolean _observeBidi;

		protected SingleTaskComponent(OutputConduit c, TaskEnumerator te, String task, Hashtable familyIds, Hashtable names)
			throws RuleException
		{
			_proxyName = _res.getValue("Tasks." + task + ".customview.proxy");
			try { _observeBidi = new Boolean(_res.getValue("Tasks." + task + ".observeBidi")).booleanValue(); }
			catch (MissingResourceException ex) { _observeBidi = true; }

			setBackground(Color.white);

			// An inaccessible task skips device selection and only shows a privilege message.
			if (te.getTask(task).isAccessible())
			{
				String type = _res.getValue("Tasks." + task + ".devicetype");

				ListElem deviceList = new ListElem();
				Vector deviceListVector = new Vector(3, 3);

				Enumeration e = familyIds.keys();
				while (e.hasMoreElements())
				{
					String deviceName = (String)e.nextElement();
					int familyId = ((Integer)familyIds.get(deviceName)).intValue();
					// Selects devices by family id for the task's device type. Example: id -1
					// passes both the Printer test (>= -1) and the PrintServer test (< 0); "*"
					// accepts only the target.
					if ((type.equals("Printer") && familyId >= -1) || (type.equals("PrintServer") && (familyId < 0 || familyId > 65536))
						|| (type.equals("*") && deviceName.equals(_target)))
					{
						deviceList.add(deviceName);
						deviceListVector.addElement(deviceName);
					}
				}

				ListElem capability = new ListElem();

				// Semicolons and newlines both separate capability entries, and a trailing newline
				// is ensured so the last entry is flushed. Example: "a;b" becomes "a\nb\n", giving
				// entries "a" and "b", while "a;;b" also yields an empty entry.
				String s = _res.getValue("Tasks." + task + ".capability").replace(';', '\n');
				s += (s.endsWith("\n") ? "" : "\n");
				StringTokenizer st = new StringTokenizer(s, "\n", true);
				s = "";
				while (st.hasMoreTokens())
				{
					String token = st.nextToken();
					if (token.equals("\n"))
					{
						capability.add(s);
						s = "";
					}
					else
						s = token;
				}

				String title = null;
				// A missing title key leaves title null, so borders show only the device name or
				// nothing.
				try { title = VisualProxy._labels.getString(_res.getValue("Tasks." + task + ".customview.title")); }
				catch (MissingResourceException ex) { title = null; }

				// The rule receives the capability list and candidate names; each candidate is
				// then searched for linearly in the returned list.
				Element filtered = _conduit.callRule("GetFilteredDevices", new ListElem().add(capability).add(deviceList));
				LinkedList panelList = new LinkedList();
				e = deviceListVector.elements();
				while (e.hasMoreElements())
				{
					String name = (String)e.nextElement();
					JPanel w = new JPanel();
					w.setLayout(new BorderLayout());
					w.setBackground(Color.white);

					boolean found = false;
					ElementIterator i = filtered.iterator();
					while (!found && i.hasNext())
					{
						found = i.next().stringValue().equals(name);
					}
					// Supported devices show a waiting label until setActive swaps in a proxy;
					// others show a not-supported label and are never stored in _panels.
					if (found)
					{
						JLabel label = new JLabel(VisualProxy._labels.getString("WaitingForResponse"));
						label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
						w.add(label, BorderLayout.NORTH);
						_panels.put(name, w);
					}
					else
					{
						JLabel jl = new JLabel(MessageFormat.format(VisualProxy._labels.getString("XNotSupported"), VisualProxy._labels.getString(task)));
						jl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
						w.add(jl, BorderLayout.NORTH);
					}

					// Only connected devices have display names, so the target's panel gets the
					// bare title or no border.
					if (names.containsKey(name))
					{
						TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), (title != null ? title + ": " : "") + (String)names.get(name));
						tb.setTitleFont(FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), 2));
						w.setBorder(tb);
					}
					else if (title != null)
					{
						TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title);
						tb.setTitleFont(FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), 2));
						w.setBorder(tb);
					}
					panelList.add(w);
				}

				// Device panels stack in one column; the last one gets weighty 1 and absorbs the
				// extra height.
				if (panelList.size() > 0)
				{
					setLayout(new GridBagLayout());
					setBorder(BorderFactory.createLineBorder(Color.darkGray));

					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.NORTHWEST;
					gbc.fill = GridBagConstraints.BOTH;
					gbc.weightx = 1;

					Iterator i = panelList.iterator();
					for (gbc.gridy = 0; i.hasNext(); gbc.gridy++)
					{
						gbc.weighty = (gbc.gridy == panelList.size() - 1 ? 1 : 0);
						add((JPanel)i.next(), gbc);
					}
				}
				else
				{
					setLayout(new BorderLayout());
					setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					JLabel jl = new JLabel(MessageFormat.format(VisualProxy._labels.getString("XNotSupported"), VisualProxy._labels.getString(task)));
					add(jl, BorderLayout.NORTH);
				}
			}
			else
			{
				setLayout(new BorderLayout());
				setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				JLabel jl = new JLabel(VisualProxy._labels.getString(task) + " - " + VisualProxy._labels.getString("TaskRequiresPrivilegeNotHeld"));
				add(jl, BorderLayout.NORTH);
			}
		}

		/**
		 * Widens the minimum to the longest titled border plus 5 pixels, so titles are not
		 * clipped; children are always JPanel or JLabel, so the cast holds.
		 */
		public Dimension getMinimumSize()
		{
			Dimension minimum = super.getMinimumSize();
			for (int i = 0; i < getComponentCount(); i++)
			{
				JComponent jc = (JComponent)getComponent(i);
				if (jc.getBorder() instanceof TitledBorder)
				{
					int width = ((TitledBorder)jc.getBorder()).getMinimumSize(jc).width + 5;
					minimum.width = (minimum.width < width ? width : minimum.width);
				}
			}
			return minimum;
		}

		public Dimension getPreferredSize()
		{
			Dimension preferred = super.getPreferredSize();
			Dimension minimum = getMinimumSize();
			// Preferred width is never below the widened minimum width.
			preferred.width = (preferred.width < minimum.width ? minimum.width : preferred.width);
			return preferred;
		}

		/**
		 * Panels still showing a label are skipped; only an installed proxy is refreshed.
		 */
		protected void refresh()
		{
			Iterator i = _panels.values().iterator();
			while (i.hasNext())
			{
				JPanel w = (JPanel)i.next();
				if (w.getComponent(0) instanceof VisualProxy)
				{
					((VisualProxy)w.getComponent(0)).refresh();
				}
			}
		}

		protected void setActive(final String deviceName)
		{
			// A panel that already holds or awaits a proxy is skipped, so repeated bidiActive events
			// do not build a second one.
			if (_panels.containsKey(deviceName) && !(((JPanel)_panels.get(deviceName)).getComponent(0) instanceof VisualProxy)
				&& _requested.add(deviceName))
			{
				VisualProxy proxy = null;

				// For this proxy, the configured name carries settings after its first ';', which
				// are passed as the "Settings" parameter.
				if (_proxyName.startsWith("clientui.device.settings.ComponentSettingsPage"))
				{
					Hashtable params = new Hashtable(2);
					params.put("Target", deviceName);
					params.put("Settings", _proxyName.substring(_proxyName.indexOf(";") + 1));
					proxy = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", params);
				}
				else
				{
					Hashtable params = new Hashtable(1);
					params.put("Target", deviceName);
					proxy = _conduit.requestVisualProxy(_proxyName, params);
				}

				// Dirty, message, busy and not-busy events go to the enclosing view, whose
				// eventOccurred enables the buttons on dirty.
				proxy.registerForEvent(MVEventListener.EVENT_DIRTY, CustomView.this);
				for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
				{
					proxy.registerForEvent(i, CustomView.this);
				}
				proxy.registerForEvent(MVEventListener.EVENT_BUSY, CustomView.this);
				proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, CustomView.this);
				final JComponent jc = (JComponent)proxy;
				// Until this runs, the panel still shows its label, so only the _requested check
				// prevents a second proxy request in the meantime.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JPanel w = (JPanel)_panels.get(deviceName);
						w.removeAll();
						w.add(jc, BorderLayout.CENTER);
						w.revalidate();
						w.repaint();
					}
				});
			}
		}

		protected void setInactive(final String deviceName)
		{
			// Acts only when a proxy is installed; removing the name from _requested lets the next
			// bidiActive event request a fresh proxy.
			if (_observeBidi && _panels.containsKey(deviceName) && ((JPanel)_panels.get(deviceName)).getComponent(0) instanceof VisualProxy)
			{
				((VisualProxy)((JPanel)_panels.get(deviceName)).getComponent(0)).shutDown();
				_requested.remove(deviceName);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JPanel w = (JPanel)_panels.get(deviceName);
						w.removeAll();
						JLabel label = new JLabel(VisualProxy._labels.getString("DeviceNotResponding"));
						label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
						w.add(label, BorderLayout.NORTH);
						w.revalidate();
						w.repaint();
					}
				});
			}
		}

		/**
		 * Only installed proxies are shut down; panels still showing labels hold nothing to stop.
		 */
		protected void shutDown()
		{
			Iterator i = _panels.values().iterator();
			while (i.hasNext())
			{
				JPanel w = (JPanel)i.next();
				if (w.getComponent(0) instanceof VisualProxy)
				{
					((VisualProxy)w.getComponent(0)).shutDown();
				}
			}
		}

		public void synchronize(SynchronizationMonitor sm)
		{
			Iterator i = _panels.values().iterator();
			while (i.hasNext())
			{
				JPanel w = (JPanel)i.next();
				if (w.getComponent(0) instanceof VisualProxy)
				{
					// The count is raised before the call, so the monitor tracks each outstanding
					// proxy before it can report back.
					sm.incrementCalls();
					((VisualProxy)w.getComponent(0)).synchronize(sm);
				}
			}
		}
	}
}
