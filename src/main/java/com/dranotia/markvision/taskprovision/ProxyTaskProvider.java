package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
  This implementation of TaskProvider is for tasks that are JFrames.  The
  task title and icon are taken from the task and activateTask causes the
  proxy to appear in a frame, with "Apply" and "OK" buttons.  OK means
  apply and shutdown the proxy, cancel means shutdown. */
public class ProxyTaskProvider extends MVPFrame implements TaskProvider, MVEventListener, VisualProxyListener
{
	/**
	 * Maps each Task to its open window and is shared by all instances, so each task has at most
	 * one window. Lookup relies on how Task compares keys.
	 */
	static Hashtable _providers = new Hashtable(10);
	OutputConduit _conduit;
	VisualProxy _controlProxy;
	VisualProxy _proxy;
	JFrame _parent;
	boolean _dirty = false;
	boolean _complete = true; // When verifiable panels turn off the OK button, they fire complete 
	// events which set this false.
	MVPButton _okButton = null;
	MVPButton _cancelButton = null;
	MVPButton _applyButton;
	/**
	 * Set once pack has clamped the window to the screen.
	 */
	boolean _screenRestricted = false;
	private Task _task;

	public Component activateTask(OutputConduit conduit,
	                              Task task,
	                              JFrame parentFrame,
	                              VisualProxy controlProxy)
	{
		// These are assigned before the duplicate check, so they are set on this instance even
		// when an existing window is brought forward instead.
		_parent = parentFrame;
		_controlProxy = controlProxy;
		_task = task;
		// An existing window for the task is restored if minimized and focused, and this unbuilt
		// instance is returned.
		if (_providers.containsKey(task))
		{
			ProxyTaskProvider provider = (ProxyTaskProvider) _providers.get(task);
			if (provider.getState() == Frame.ICONIFIED)
			{
				provider.setState(Frame.NORMAL);
			}
			provider.requestFocus();
		}
		else
		{
			// The entry is removed in dispose, which scans for the value that is this instance.
			_providers.put(task, this);
			try
			{
			_conduit = conduit;
			_parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// This registration is undone in dispose.
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			_controlProxy.addListener(this);

			// Construct the window
			setTitle(task.getTitle());

			// We want the window to go away completely on closing
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// Every task handled here must have an icon, or this throws.
			setIconImage(task.getIcon().getImage());

			// Puts the proxy in the content pane
			JPanel contentPane = (JPanel) getContentPane();

			contentPane.setLayout(new BorderLayout());
			// getProxy uses _conduit, so the conduit must be set first.
			_proxy = getProxy(task);

			// Forward events 4 through 8, 11 and 12 to the control proxy
			for (int i = MVEventListener.FIRST_MESSAGE;
			i <= MVEventListener.LAST_MESSAGE;
			i++)
			{
				_proxy.registerForEvent(i, _controlProxy);
			}
			_proxy.registerForEvent(MVEventListener.EVENT_BUSY, _controlProxy);
			_proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, _controlProxy);

			contentPane.add((JComponent) _proxy, BorderLayout.CENTER);

			// Add an apply/ok panel, if needed, or just a close button
			ConfigResource configResource = ConfigResourceManager.getConfigResource("MarkVision");

			Container target;

			try // See if the configuration designates a control panel
			{   // to put the OK buttons on.
				// ".integrate" is a dot-separated path of child indexes. For example, "2.0" means
				// child 2 of the proxy, then child 0 of that. Only a missing key falls back; a
				// non-numeric or out-of-range index is not caught here.
				target = (Container) _proxy;
				StringTokenizer st =
				     new StringTokenizer(configResource.getValue("Tasks." +
						   task.getId() +
						   ".integrate"),
						   ".");
				while (st.hasMoreTokens())
				{
					target = (Container) target.getComponent(Integer.parseInt(st.nextToken()));
				}
			}
			catch (MissingResourceException mre)
			{ // Construct our own control panel
				target = new JPanel();
				target.setLayout(new FlowLayout(FlowLayout.RIGHT));
				contentPane.add(target, BorderLayout.SOUTH);
			}

			// new Boolean(text) is true only for "true" in any case, so any other value hides the
			// Apply controls.
			boolean applyControls;
			try
			{
				// If the apply/close buttons are not specified, they
				// 'appear' by default.
				applyControls = (new Boolean(configResource.getValue("Tasks." +
				                             task.getId() +
				                             ".apply"))).
				                             booleanValue();
			}
			catch (MissingResourceException mre)
			{
				applyControls = true;
			}
			if (applyControls)
			{
				// Inserting at 0, 1 and 2 puts OK, Cancel and Apply ahead of anything already on
				// the target.
				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
				_okButton.addActionListener(new ActionListener()
				    {
					    public void actionPerformed(ActionEvent ae)
					    {
						    onOk();
					    }
				    });
				target.add(_okButton, 0);

				_cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON); //$NON-NLS-1$
				_cancelButton.addActionListener(new ActionListener()
				    {
					    public void actionPerformed(ActionEvent ae)
					    {
						    // Clearing _dirty first stops dispose from showing the ApplyDialog,
						    // which discards the changes.
						    _dirty = false;
						    dispose();
					    }
				    });
				target.add(_cancelButton, 1);

				_applyButton = new MVPButton("Apply");
				// Apply starts disabled. eventOccurred enables it only while the proxy is both
				// dirty and complete.
				_applyButton.setEnabled(false);
				_applyButton.addActionListener(new ActionListener()
				    {
					    public void actionPerformed(ActionEvent ae)
					    {
						    onApply();
					    }
				    });
				target.add(_applyButton, 2);
			}
			else
			{
				// Close leaves _dirty as it is, so dispose can still offer the ApplyDialog.
				MVPButton closeButton = new MVPButton("Close", MVPButton.CANCEL_BUTTON);
				closeButton.addActionListener(new ActionListener()
				    {
					    public void actionPerformed(ActionEvent ae)
					    {
						    dispose();
					    }
				    });
				target.add(closeButton);
			}
			// Register with the proxy for dirty (2), clean (3), complete (10)
			// and incomplete (9) events to turn Apply on or off.
			_proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
			_proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
			_proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
			_proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

			// Add Context Sensitive Help Button if the config file specifies it
			try
			{
				// The ".tips" key is optional; when it is missing, no help button is added.
				target.add(new MVPContextHelpButton(conduit,
				                                    configResource.getValue("Tasks." +
				                                    task.getId() +
				                                    ".tips")));
			}
			catch (MissingResourceException mre) {}

			// Registered before the first pack: the proxy's initialize runs on the conduit's worker
			// and may add its children at any time after getProxy.
			((JComponent) _proxy).addContainerListener(new ContainerAdapter()
			    {
				    // While the frame is hidden, each added child re-packs, which can reach the 25
				    // px threshold in pack and show the frame. The re-pack runs on the event thread,
				    // as the first pack does, so that two packs never size and place the frame at once.
				    public void componentAdded(ContainerEvent e)
				    {
					    if (!isVisible())
					    {
						    SwingUtilities.invokeLater(new Runnable()
						        {
							        public void run()
							        {
								        pack();
							        }
						        });
					    }
				    }
			    });

			// Size the window appropriately to comfortably fit the new proxy
			// and center it over the parent window
			pack();
			// Clearing _dirty here means the dispose that DISPOSE_ON_CLOSE runs next does not show
			// the ApplyDialog a second time.
			addWindowListener(new WindowAdapter()
			    {
				    public void windowClosing(WindowEvent we)
				    {
					    if (_dirty && _complete)
					    {
						    new ApplyDialog(_conduit, _proxy);
						    _dirty = false;
					    }
					    _controlProxy.removeListener(ProxyTaskProvider.this);
				    }
			    });
			boolean resizable = false;
			try
			{
				// The window is resizable only when ".resizable" is "true"; a missing key leaves
				// it fixed.
				resizable = (new Boolean(configResource.getValue("Tasks." + task.getId() + ".resizable"))).booleanValue();
			}
			catch (MissingResourceException e)
			{
				// Leave it resizable=false
			}

			setResizable(resizable);
			}
			catch (RuntimeException re)
			{
				_providers.remove(task);
				_parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				throw re;
			}

		}
		return this;
	}

	/**
	  Closes the proxy's frame. */
	public void dispose()
	{
		// Pending changes that are complete get the ApplyDialog before the proxy is shut down.
		_controlProxy.removeListener(this);
		if (_dirty && _complete)
		{
			new ApplyDialog(_conduit, _proxy);
			_dirty = false;
		}
		_proxy.shutDown();
		// Only the first entry whose value is this instance is removed.
		for (Enumeration enumeration = _providers.keys(); enumeration.hasMoreElements();)
		{
			Task task = (Task) enumeration.nextElement();
			if (_providers.get(task).equals(this))
			{
				_providers.remove(task);
				break;
			}
		}
		CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
		super.dispose();
	}

	/** Responds to "dirty" and "clean" events, turning the Apply button
	    on or off. */
	public boolean eventOccurred(Object source,
	                             Object target,
	                             int eventID)
	{
		// Other event IDs change nothing, but they still refresh Apply and return true.
		switch (eventID)
		{
			case MVEventListener.EVENT_DIRTY:
				_dirty = true;
				break;
			case MVEventListener.EVENT_CLEAN:
				_dirty = false;
				break;
			case MVEventListener.EVENT_INCOMPLETE:
				_complete = false;
				break;
			case MVEventListener.EVENT_COMPLETE:
				_complete = true;
				break;
		}

		// With no OK button this is the Close-only layout, which has no Apply button to update.
		if (_okButton != null)
		{
			_applyButton.setEnabled(_dirty && _complete);
		}
		return true;
	}
	public Task getTask()
	{
		return _task;
	}

	/** Packs and centers the dialog around the parent this provider was 
	    instantiated with. */
	public void pack()
	{
		super.pack();

		// If the dialog will be larger than the screen,
		// specifically set its size

		Dimension thisSize = getSize();
		Dimension maxSize = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, a 1920x1080 screen gives a limit of 1728x972.
		maxSize.width = (int) (maxSize.width * .9);
		maxSize.height = (int) (maxSize.height * .9);
		if (thisSize.width > maxSize.width || thisSize.height > maxSize.height)
		{
			_screenRestricted = true;
			setSize((thisSize.width > maxSize.width) ? maxSize.width : thisSize.width, (thisSize.height > maxSize.height) ? maxSize.height : thisSize.height);
		}

		Rectangle parentBounds;
		parentBounds = _parent.getBounds();
		// Centering uses the size from before clamping. A 400x300 window over an 800x600 parent at
		// (0,0) goes to (200,150), and neither coordinate goes below 20.
		Point location = new Point((parentBounds.x + (parentBounds.width / 2)) - (thisSize.width / 2), (parentBounds.y + (parentBounds.height / 2)) - (thisSize.height / 2));
		setLocation((location.x > 20) ? location.x : 20,
		            (location.y > 20) ? location.y : 20);

		// Only show the frame once the proxy is taller than 25 pixels
		if (!isVisible() && ((JComponent) _proxy).getSize().height > 25)
		{
			// Show the frame after a short delay
			Timer t = new Timer(100, new ActionListener()
			    {
				    public void actionPerformed(ActionEvent ae)
				    {
					    setVisible(true);
					    _parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				    }
			    });
			t.setRepeats(false);
			t.start();
		}
	}

	public void visualProxyShutDown(VisualProxy proxy)
	{
		dispose();
	}

	protected VisualProxy getProxy(Task task)
	{
		VisualProxy proxy =
		     _conduit.requestVisualProxy(ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".proxy"));

		// A CheckedProxyTask is requested a second time, with a map holding this frame under
		// "Frame", and that second proxy is the one used.
		if (proxy instanceof CheckedProxyTask) // Does the new Proxy expect a Map argument?
		{
			Map map = new HashMap();
			map.put("Frame", this);
			proxy =
			     _conduit.requestVisualProxy(ConfigResourceManager.getConfigResource("MarkVision").getValue("Tasks." + task.getId() + ".proxy"),
			                                 map);
		}

		return proxy;
	}

	/** Fired when OK or Apply is clicked to accept changes from the proxy's
	    panel to the model it is viewing/editing. */
	protected void onApply()
	{
		_proxy.synchronize();
		_dirty = false;
	}

	/** Calls onApply() and disposes the window. */
	protected void onOk()
	{
		// Incomplete data is not applied but the window still closes. Because _complete is false,
		// dispose skips the ApplyDialog too.
		if (_dirty && _complete)
		{
			onApply();
		}
		dispose();
	}

	/** Closes the frame; when there is a cancel button, pending changes
	    are discarded. */
	protected void onFrameClose()
	{
		// Without a cancel button, _dirty is kept, so dispose can still offer the ApplyDialog.
		if (_cancelButton != null)
		{
			_dirty = false;
		}
		dispose();
	}

}
