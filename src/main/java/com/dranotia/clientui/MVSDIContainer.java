/*
 * Shows a split pane with the parent proxy on the left and at most one child proxy, or a
 * placeholder, on the right. Selection events from the parent drive the child: the current child
 * is shut down, an apply dialog is offered first if the child reported unsaved changes, and a new
 * child is created for the selected name. For names under the device factory, the dialog is shown
 * only if the target passes an authorization check. That check combines the adapter's own state
 * with a device list requested from the local conduit and delivered to dataUpdate. The divider
 * position is saved on shutDown under a settings key built from the parent name, and restored on
 * the first usable resize, or set to a fraction of the width when no setting can be read.
 */
package com.dranotia.clientui;

import com.dranotia.clientui.conduit.LocalConduit;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MVSDIContainer is a split pane that has a parent component in the
 * left pane and a child component in the right pane. Only one child
 * component exists in the panel at a time. The child components are
 * created based on a registered event occurring.
 */
public class MVSDIContainer extends MVContainer implements DataListener {
	private static final Log log = LogFactory.getLog(MVSDIContainer.class);
    protected JSplitPane _split;
    protected String _parentName;
    /**
     * Set by EVENT_DIRTY and cleared by EVENT_CLEAN and onChildCreated; while true, a selection
     * change opens an ApplyDialog before the child is shut down.
     */
    protected boolean _dirty = false;
    /**
     * Size given to the placeholder panel, read from the conduit for the child proxy name; refresh
     * reads it again when the child changes.
     */
    Dimension _childMaximumPreferredSize;
    JPanel _childPanel;
    /**
     * Keys are device names checked in checkTargetAuthorizedState; dataUpdate replaces the whole
     * table, and until then it is empty, so only the adapter state can authorize.
     */
    Hashtable _localConduitDeviceList = new Hashtable ();
    private LocalConduit _localConduit = LocalConduit.getInstance();

    public MVSDIContainer(OutputConduit conduit, Hashtable params ) {
	// The params table is read with the keys "Parent", "ParentParams", "Child" and "ChildParams";
	// missing keys pass null.
	this(conduit, (String)params.get("Parent"), params.get("ParentParams"),
	     (String)params.get("Child"), (Hashtable)params.get("ChildParams"));
    }

    protected MVSDIContainer(OutputConduit conduit, String parentName,
                             Object parentParams, String childName,
                             Hashtable childParams) {
	
	super(conduit, parentName, parentParams, childName, childParams);
	
	// Routes the parent's selections to eventOccurred, which swaps the child.
	_parent.registerForEvent(MVEventListener.EVENT_SELECTION, this);

	setLayout(new BorderLayout());
        _childMaximumPreferredSize =
            _conduit.getMaximumPreferredSize(_childProxyName);

        // create a panel to hold the child components
        _childPanel = new JPanel() {
            // Makes revalidate on the child panel stop here, so swapping children lays out only
            // this panel rather than the whole split pane.
            public boolean isValidateRoot() {
                return true;
            }
        };
        _childPanel.setLayout(new BorderLayout());
        _childPanel.add(getNoSelectionPanel(), BorderLayout.CENTER);

        // create the split pane
	_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                (JComponent)_parent,
                                _childPanel) {
            
            // Alternates on each validate after a reset, so resetToPreferredSizes runs at most on
            // every other pass instead of on each validation it may itself trigger.
            boolean _check = true;
            
            public void validate() {
                
                if (_check) {
                    
                    JComponent comp =
                        (JComponent)getLeftComponent();
                    
                    if (comp != null) {
                        
                        if (comp.getMinimumSize().width > comp.getSize().width) {
                            // the left component is squeezed below its
                            // minimum size, so reset the divider once
                            resetToPreferredSizes();
                            _check = false;
                        }
                    }
                } else {
                    _check = true;
                }
                
                super.validate();
            }
        };

	_split.setOneTouchExpandable(true);
        _split.setDividerSize(8);
	
        // add the split pane to the content pane and get the parent name
	add(_split, BorderLayout.CENTER);
	// Drops the dots from the parent name to form the settings key suffix, e.g. "a.b.c" becomes
	// "abc"; shutDown writes under the same key.
	_parentName = "";
	StringTokenizer toks = new StringTokenizer(parentName, ".");
	while (toks.hasMoreTokens())
	    _parentName += toks.nextToken();

	// load the previous split location settings
        try {
            // If this read throws GetDataException, the catch branch below installs the
            // default-location listener instead.
            MapElem data = (MapElem)_conduit.getData("LocalSettings." +
                                                     "MVSDIContainer." +
                                                     _parentName);
	    final int initialSplitLocation =
                data.getChild("splitlocation").intValue();
	    final int initialLastSplitLocation =
                data.getChild("lastsplitlocation").intValue();
            
	    _split.addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent e) {
                        // Before layout the width is 0, so the saved location is applied only once
                        // it fits inside the width minus the right inset and 10 pixels. For
                        // example, with a saved 300 and no insets, a width of 250 is ignored and
                        // 400 applies it; the listener then removes itself.
                        if (initialSplitLocation <
                            (_split.getWidth() -
                             _split.getInsets().right - 10) )
                        {
                            // this is the first time we have a valid size
                            _split.setDividerLocation(initialSplitLocation);
                            _split.setLastDividerLocation(initialLastSplitLocation);
                            _split.removeComponentListener(this);
                        }
		    }
		});
	} catch (GetDataException gde) {
	    _split.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                        Dimension dim = _split.getSize();
                        // Stays 285 only if the name comparison throws; otherwise a width of 700
                        // gives 200 for the storage download panel and 280 for any other child.
                        int loc = 285;

                        try {
                            if (_childProxyName.equals("clientui.device.printer.storage.StorageDownloadPanel")) {
                                loc = (int )(dim.getWidth() / 3.5);
                            }
                            else {
                                loc = (int )(dim.getWidth() / 2.5);
                            }
                            loc = Math.max(0, loc);
			} catch (Exception ee) {
                        }
			
			_split.setDividerLocation(loc);
                        
                        // now set the last divider location to 0
                        _split.setLastDividerLocation(0);
			// Removed after the first resize, so later user resizes keep their own divider
			// position.
			_split.removeComponentListener(this);
                    }
                });
        }
    }

    protected MVSDIContainer(OutputConduit conduit,
                             String parentName, Object parentParam,
                             String childName) {
        
        this(conduit, parentName, parentParam, childName, null);
    }

    protected MVSDIContainer(OutputConduit conduit,
                             String parentName, String childName,
                             Hashtable childParams) {
        
        this(conduit, parentName, null, childName, childParams);
    }

    protected MVSDIContainer(OutputConduit conduit,
                             String parentName, String childName) {
        
        this(conduit, parentName, null, childName, null);
    }
	
    public boolean eventOccurred(Object source, Object data, int event) {
        // Stays false, and is returned, only when alreadyHandled reports the event as seen.
        boolean handled = false;
        
        if (!alreadyHandled(data, event)) {
            switch (event) {
                case MVEventListener.EVENT_SELECTION:
                case MVEventListener.EVENT_OPEN:
                    try {
                        // firstElement throws NoSuchElementException when no child exists; the
                        // catch then skips both the apply dialog and the shutdown.
                        VisualProxy child =
                            _children.firstElement();
                        
                        if (_dirty) {
                            
                            // Data is cast to String here, so selection and open events must carry
                            // strings.
                            if ( ( (String) data).startsWith("deviceFactory.devices"))  // is target?
                            {
                                boolean deviceAuthorized = false;
                                
                                // When the target is not authorized, no dialog is shown and _dirty
                                // stays set, but the child is still shut down below.
                                deviceAuthorized = checkTargetAuthorizedState(data); // are we authorized?
                                if (deviceAuthorized)
                                {
                                    new ApplyDialog(_conduit, child);
                                    
                                    // Clear the dirty flag.
                                    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
                                }
                            } else { // not a target, continue as usual
                                new ApplyDialog(_conduit, child);
                                // Clear the dirty flag.
                                eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
                            }
                            }
                        
                        // Runs whether or not a dialog was shown, so the old child always goes
                        // before a new one is made.
                        child.shutDown();
                    } catch (NoSuchElementException nsoee) {
                    }
                    
                    // Only a non-empty selection creates a child; EVENT_OPEN, including the one
                    // sent by refresh, and an empty selection leave _param null.
                    if (event == MVEventListener.EVENT_SELECTION &&
                        !data.equals("")) {
                        
                        // create the child
                        _param = (String)data;
                        createChild(_param);
                    } else {
                        
                        _param = null;
                    }
                    
                    break;
                case MVEventListener.EVENT_DIRTY:
                    _dirty = true;
                    
                    break;
                case MVEventListener.EVENT_CLEAN:
                    _dirty = false;
                    
                    break;
            }

            // Every event not already handled is also passed to the base container.
            return super.eventOccurred(source, data, event);
        }
        
        return handled;
    }
    
    /**
     * Checks that the target device is authorized, and if not checks whether
     * it is in the local authorized device list.
     */
    boolean checkTargetAuthorizedState(Object source)
    {
        boolean apply = false;
        String target = new String();
        // Requires a string that begins with "deviceFactory.devices."; substring(22) removes
        // exactly that 22-character prefix, e.g. "deviceFactory.devices.prt1" gives "prt1".
        String targetType = (String)source;
        // strip the "deviceFactory.devices." prefix
        String deviceString = targetType.substring(22);
        Vector fields = new Vector (1,1);
        fields.addElement("SessionBased.AuthorizedDeviceList");
        // The reply goes to dataUpdate, which swaps in a new device table; the containsKey check
        // below uses whichever table is held at that moment.
        _localConduit.getData(fields, this);
        
        // Three cases: names starting "prtSnmp" are authorized without a lookup, other "prt" names
        // use a connected device's name as the target, and any other name uses the full source
        // string.
        if (!deviceString.startsWith("prtSnmp"))
        {
            if (!deviceString.startsWith("prt"))
            {
                // we have a device
                target = (String )source;
            } else {
                try {
                    ElementIterator it = _conduit.getData(targetType + ".connectedDevices").iterator();
                    // Each map entry overwrites target, so the last one wins; any exception while
                    // reading leaves target as it was.
                    while(it.hasNext()) {
                        Element elem = it.next();
                        if (elem instanceof MapElem) {
                            Element nameElem = elem.getChild("name");
                            target = nameElem.stringValue();
                        }
                    }
                } catch (Exception e) {
                }
            }
            
            try {
                BooleanElem adapterAuth;
                adapterAuth = (BooleanElem)_conduit.getData(target + ".getAdapterAuthorizedState");
                boolean authorized = adapterAuth.booleanValue();
                boolean authorizedList = _localConduitDeviceList.containsKey(target);
                // Authorized when either the adapter reports it or the local list contains the
                // target; a failed read or a wrong element type falls to the catch and returns
                // false.
                if (authorized == false && authorizedList == false) {
                    apply = false;
                } else {
                    apply = true;
                }
            } catch (Exception ee) {
                apply = false;
            }
            
        } else  {
            apply = true;
        }
        return apply;
    }
   
    
    public void dataRequestFailed(GetDataException e) {
    }
    
    public void dataUpdate(Hashtable updates) {
        MapElem elem;
        
        elem = (MapElem)updates.get("SessionBased.AuthorizedDeviceList");
        // Assumes the update carries the AuthorizedDeviceList key; the table is replaced only when
        // the inner child exists, otherwise the old one is kept.
        if (elem.hasChild("AuthorizedDeviceList")) {
            Element authList = elem.getChild("AuthorizedDeviceList");
            Hashtable deviceList  = (Hashtable )authList.objectValue();
            _localConduitDeviceList = deviceList;
        }
        
    }
    
    public void refresh(Object param) {
        super.refresh(param);
        Hashtable params = (Hashtable)param;

        // A new child proxy name means a new placeholder size, and the current selection is
        // re-sent as EVENT_OPEN so the old child is shut down.
        if (params.containsKey("Child")) {
            _childMaximumPreferredSize =
                _conduit.getMaximumPreferredSize(_childProxyName);
            if (_param != null)
                eventOccurred(this, new String(_param),
                              MVEventListener.EVENT_OPEN);
        }
    }
    
    public void shutDown() {
        super.shutDown();

        // only save out the settings if they are within reason
        int loc = _split.getDividerLocation();
        // Saves only when the divider is more than 10 pixels inside both edges, e.g. between 11
        // and 589 for a width of 600 with no insets. A collapsed divider therefore keeps the
        // previously saved setting.
        if (loc > _split.getInsets().left + 10 &&
            loc < _split.getWidth() -
            _split.getInsets().right - 10) {
            
            MapElem data = new MapElem();
            data.addChild("splitlocation", new IntegerElem(loc));
            data.addChild("lastsplitlocation",
                          new IntegerElem(_split.getLastDividerLocation()));
            
            Hashtable table = new Hashtable(1);
            table.put("LocalSettings.MVSDIContainer." + _parentName, data);
            _conduit.setData(table, new SetDataAdapter());
        }
    }

    /**
     * Returns the default panel to show if no child panel has been created.
     */
    protected JComponent getNoSelectionPanel() {
        // Minimum equals preferred, and both read the field at call time, so a refresh changes the
        // size of later placeholders.
        return new JPanel() {
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
            public Dimension getPreferredSize() {
                return _childMaximumPreferredSize;
            }
        };
    }

    /**
     * Get the child panel that this proxy holds
     */
    protected JPanel getChildPanel() {
        return _childPanel;
    }
    /**
     * Puts the newly created child into the panel.
     */
    protected void onChildCreated(final VisualProxy child) {
        // A fresh child starts with no unsaved changes.
        _dirty = false;
    
        // Defers the panel swap to the Swing event thread, since this may be called from another
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    JComponent childComp = (JComponent)child;
                                    // make sure they can resize as small as
                                    // they want
                                    childComp.setMinimumSize(new Dimension(0, 0));
                                    // Clears the placeholder or the previous child so that the
                                    // center holds only the new one.
                                    _childPanel.removeAll();
                                    _childPanel.add(childComp, BorderLayout.CENTER);
                                    _childPanel.revalidate();
                                    _childPanel.repaint();
                                }
                            });
    }

    /**
     * Replaces the removed child with the no selection panel.
     */
    protected void onChildRemoved(VisualProxy child) {
        // A new placeholder is built on each removal, so it picks up the current size field.
        final JComponent c = getNoSelectionPanel();
        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    _childPanel.removeAll();
                                    _childPanel.add(c, BorderLayout.CENTER);
                                    _childPanel.revalidate();
                                    _childPanel.repaint();
                                }
                            });
    }
}
