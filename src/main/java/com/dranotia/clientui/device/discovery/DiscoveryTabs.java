/*
 * Hosts the include, exclude and advanced discovery tabs in one tabbed panel, and is the single
 * panel that the surrounding setup talks to. The constructor gets each tab as a visual proxy from
 * the conduit and subscribes this panel to that tab's events. After that, initialize, setData,
 * getData, the defaults methods and setEnabled pass each call on to the tabs by casting the
 * proxies to their concrete tab classes. setData first resets a per-tab status map, and
 * eventOccurred only sends a completion event on once all three tabs have reported that their data
 * is loaded. onStopDiscovery detaches observers and asks the discovery service to stop, then
 * re-enables the tabs when that succeeds.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DiscoveryTabs extends MVPanel implements EventListener
{
    /**
     * Icons indexed by tab position, matching TAB_TITLE. An entry stays null if its image failed
     * to load, and JTabbedPane then shows that tab with its title alone.
     */
    static ImageIcon[] TAB_ICON = new ImageIcon[3];

    static
    {
        // One try covers all three loads, so a failure on an earlier image also leaves the later
        // icons null.
        try
        {
            TAB_ICON[0] = new ImageIcon(ImageLoader.getImage("/graphics/printers.gif"));
            TAB_ICON[1] = new ImageIcon(ImageLoader.getImage("/graphics/noprinters.gif"));
            TAB_ICON[2] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/SL.gif"));
        }
        catch (IOException ioe)
        {
            System.err.println("Error loading DiscoveryTabs icon: " + ioe.getMessage());
        }
    }

    /**
     * Titles indexed by tab position: include, exclude, advanced.
     */
    static String[] TAB_TITLE = { _labels.getString("IncludeTab"),
            _labels.getString("ExcludeTab"), _labels.getString("Advanced") };

    JTabbedPane         _tabbedPane;

    VisualProxy         _includeTab;
    VisualProxy         _excludeTab;
    VisualProxy         _advancedTab;

    String              _activeDiscoveryId = null;
    boolean             _bNoPrompt = false;
    /**
     * Set by synchronize and cleared when a stop request succeeds.
     */
    boolean             _bSynchronizing = false;
    /**
     * Decides whether a tab switch reports complete or incomplete; starts false.
     */
    boolean             _bComplete = false;
    boolean             _bClean = false;
    
    /**
     * Maps each tab proxy to whether it has reported FINISH_SET_DATA since the last
     * BEGIN_SET_DATA; only eventOccurred reads and writes it.
     */
    private Map _tabSetDataStatusMap = new HashMap(3);
    public static final String FINISH_SET_DATA = "FinishSettingData";
    public static final String BEGIN_SET_DATA = "BeginSettingData";
    private static final Boolean SET_DATA_INCOMPLETE = Boolean.FALSE;
    private static final Boolean SET_DATA_COMPLETE = Boolean.TRUE;


    public DiscoveryTabs(OutputConduit conduit)
    {
        super(conduit);

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        _tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        _tabbedPane.getAccessibleContext().setAccessibleName("DiscoveryTabs");
        // Each tab switch announces the panel's current completeness again, so listeners get it
        // after every change of tab.
        _tabbedPane.addChangeListener(new ChangeListener()
        {
           public void stateChanged(ChangeEvent e)
           {
               if (_bComplete)
               {
                   eventOccurred(this, new String(""), MVEventListener.EVENT_COMPLETE);
               }
               else
               {
                   eventOccurred(this, new String(""), MVEventListener.EVENT_INCOMPLETE);
               }
           }
        });

        // Tabs are added in index order 0, 1, 2 because addTab uses the index both to pick the
        // title and icon and to set the mnemonic at that tab position.
        _includeTab = _conduit.requestVisualProxy("clientui.device.discovery.IncludeTab");
        addTab(0, _includeTab,  KeyEvent.VK_U);

        _excludeTab = _conduit.requestVisualProxy("clientui.device.discovery.ExcludeTab");
        addTab(1, _excludeTab, KeyEvent.VK_X);

        _advancedTab = _conduit.requestVisualProxy("clientui.device.discovery.AdvancedTab");
        addTab(2, _advancedTab, KeyEvent.VK_N);

        add(_tabbedPane, BorderLayout.CENTER);
    } // DiscoveryTabs()

    /**
     * Subscribes this panel to the tab's events before adding it, so the tab's dirty, busy,
     * completion and other messages reach eventOccurred here. The index must equal the position
     * the tab lands at, since setMnemonicAt throws IndexOutOfBoundsException for a position that
     * does not exist yet. The proxy is cast to JComponent, so each proxy must be a Swing
     * component.
     */
    public void addTab(int index, VisualProxy menu, int keyEvent)
    {
        // Covers every id in the inclusive message range, as well as the separate ids registered
        // below.
        for (int i = MVEventListener.FIRST_MESSAGE; i<= MVEventListener.LAST_MESSAGE; i++)
            menu.registerForEvent(i, this);

        menu.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        menu.registerForEvent(MVEventListener.EVENT_CLEAN, this);

        menu.registerForEvent(MVEventListener.EVENT_CUSTOM, this);
        menu.registerForEvent(MVEventListener.EVENT_BUSY, this);
        menu.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

        menu.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        menu.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

        menu.registerForEvent(MVEventListener.EVENT_REFRESH_RESOURCES, this);

        _tabbedPane.addTab(TAB_TITLE[index], TAB_ICON[index], (JComponent)menu);
        _tabbedPane.setMnemonicAt(index, keyEvent);
    } // addTab()

    public String getTitle()
    {
        return _labels.getString("MarkVisionSetup");
    }

    public void refresh()
    {
        // Reports the panel as complete, with "Next" as the extra text.
        eventOccurred(this, new String("Next"), MVEventListener.EVENT_COMPLETE);
    }

    public boolean hasIncludes()
    {
        return ((IncludeTab)_includeTab).hasIncludes();
    }

    public void initialize()
    {
        try
        {
            // Asks the rule which of these three protocols are available and passes the one
            // resulting list to every tab. If the rule fails, the tabs are not updated and only a
            // console message is printed.
            ListElem supportedProtocolsList = new ListElem()
                .add("IP_UNICAST")
                .add("IPX")
                .add("RENDEZVOUS");
            ListElem availableProtocols = (ListElem)_conduit.callRule("AvailableDiscoveryProtocols",
                                                                      supportedProtocolsList);

            ((IncludeTab)_includeTab).setSupportedProtocols(availableProtocols);
            ((ExcludeTab)_excludeTab).setSupportedProtocols(availableProtocols);
            ((AdvancedTab)_advancedTab).setSupportedProtocols(availableProtocols);
        }
        catch (RuleException re)
        {
            System.out.println("AvailableDiscoveryProtocols RuleException caught: " + re.getMessage());
        }
    } // initialize()

    /**
     * Each tab's setData with true ends by reporting FINISH_SET_DATA, as ExcludeTab shows. The
     * reset must therefore come before the first tab loads; otherwise a report could be
     * overwritten by the reset, and completion would never be passed on.
     */
    public void setData(MapElem mData)
    {
        // Reset the per-tab status in _tabSetDataStatusMap
        // so eventOccurred can keep track of when every tab has
        // sent the FINISH_SET_DATA event.
        eventOccurred(this, new String(BEGIN_SET_DATA), MVEventListener.EVENT_INCOMPLETE);
        ((IncludeTab)_includeTab).setData(mData, true);
        ((ExcludeTab)_excludeTab).setData(mData, true);
        ((AdvancedTab)_advancedTab).setData(mData, true);
    } // setData();

    /**
     * Only the advanced tab gets its defaults here; the include and exclude tabs are reset by
     * setDefaultValues.
     */
    public void setDefaults()
    {
        ((AdvancedTab)_advancedTab).onDefaults();
    } // setDefaults()

    public void setDefaultValues()
    {
        ((IncludeTab)_includeTab).onDefaults();
        ((ExcludeTab)_excludeTab).onDefaults();
    } // setDefaultValues()

    /**
     * Each tab writes its own keys into one shared map. Afterwards, if any include address uses
     * IPX and protocolSettings lacks an IPX key, that key is added with a null value. For example,
     * include addresses with protocols IP and IPX set bIpx, so a protocolSettings holding only IP
     * gains an IPX key.
     */
    public MapElem getData()
    {
        MapElem mData = new MapElem();
        boolean bIpx = false;

        ((IncludeTab)_includeTab).getData(mData);
        ((ExcludeTab)_excludeTab).getData(mData);
        ((AdvancedTab)_advancedTab).getData(mData);

        // Assumes every include entry has a protocol child and that protocolSettings exists
        // whenever includeAddresses does; neither is checked here.
        if (mData.hasChild("includeAddresses"))
        {
            //
            //  see if any of the include addresses are IPX
            //
            ElementIterator iter = mData.getChild("includeAddresses").iterator();
            while (iter.hasNext())
            {
                if (iter.next().getChild("protocol").stringValue().equals("IPX"))
                    bIpx = true;
            }

            if (bIpx && !mData.getChild("protocolSettings").hasChild("IPX"))
                mData.getChild("protocolSettings").addChild("IPX", NullElem.getInstance());
        }

        return mData;
    } // getData()

    /**
     * Disables every tab first. Only when _bNoPrompt is set does it mark the panel as
     * synchronizing and report clean straight away.
     */
    public void synchronize(SynchronizationListener sl)
    {
        setEnabled(false);

        if (_bNoPrompt)
        {
            _bSynchronizing = true;
            eventOccurred(this, new String(""), MVEventListener.EVENT_CLEAN);
        }
    } // synchronize()

    public void event(String sys, String id, Element e)
    {
    } // event()

    public void setEnabled(boolean bEnabled)
    {
        super.setEnabled(bEnabled);
        try
        {
            ((IncludeTab)_includeTab).setEnabled(bEnabled);
            ((ExcludeTab)_excludeTab).setEnabled(bEnabled);
            ((AdvancedTab)_advancedTab).setEnabled(bEnabled);
        }
        catch (NullPointerException e)
        {
            System.out.println("DiscoveryTabs:setEnabled()" + e. getMessage());
        }
    } // setEnabled()

    /**
     * Removes the observers for task status and device changes so no more updates arrive, clears
     * the busy state, then asks the discovery service to stop the task with _activeDiscoveryId.
     * The panel stays disabled until the stop succeeds.
     */
    public void onStopDiscovery()
    {
        RemoveObserverAdapter roa = new RemoveObserverAdapter();
        _conduit.removeObserver("discoveryService",
                                 "taskStatus",
                                 this,
                                 roa);

        _conduit.removeObserver("deviceFactory",
                                 "deviceRemoved",
                                 this,
                                 roa);

        _conduit.removeObserver("deviceFactory",
                                 "newDevice",
                                 this,
                                 roa);

        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

        // The argument list has the shape ["Stop", [id]].
        _conduit.callMethod("discoveryService",
                            "Control",
                            new ListElem().add("Stop").add(new ListElem().add(new StringElem(_activeDiscoveryId))),
                            new MethodListener()
        {
            // On failure the tabs stay disabled and _bSynchronizing keeps its value; only an error
            // message is reported.
            public void methodFailed(MethodException me)
            {
                eventOccurred(DiscoveryTabs.this,
                          _labels.getString("ErrorCancellingDiscovery"),
                          MVEventListener.EVENT_ERRORMESSAGE);
            }

            public void methodSucceeded(String system,
                                        String method,
                                        ListElem args,
                                        Element result)
            {
                // On success the tabs are re-enabled, the synchronizing state is left and the
                // panel is reported clean, before the status message is sent.
                setEnabled(true);

                _bSynchronizing = false;

                eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

                eventOccurred(DiscoveryTabs.this,
                          _labels.getString("FinishedCancellingDiscovery"),
                          MVEventListener.EVENT_STATUSMESSAGE);
            }
        });
    } // onStopDiscovery()
    
    /**
     * Event handler for this panel. The begin/finish set-data events of the
     * tabs are consumed here; other events are passed along to super.
     */
    public boolean eventOccurred(Object source, Object extra, int id)
    {
    	boolean eventConsumed = false;
    	
    	if(id == MVEventListener.EVENT_COMPLETE)
    	{
    		// The completion event is only sent on once
    		// every tab has reported FINISH_SET_DATA.
    		if(extra.equals(FINISH_SET_DATA) && source != this)
    		{
    			// Reports whose source is this panel fail the check above, so the combined event
    			// sent below goes straight to super instead of looping back here. The tab's status
    			// is recorded, then the scan stops at the first tab still incomplete.
    			_tabSetDataStatusMap.put(source, SET_DATA_COMPLETE);
    			boolean allMapValuesAreComplete = true;
    			// Example: after include and exclude report, the map holds true, true, false, so
    			// the scan ends on false and nothing is sent. When advanced reports, all three are
    			// true and one COMPLETE event with FINISH_SET_DATA is sent from this panel. With
    			// no reset first the map is empty, so a single report would trigger it.
    			for(Iterator iter = _tabSetDataStatusMap.values().iterator(); iter.hasNext();)
    			{
    				allMapValuesAreComplete = ((Boolean) iter.next()).booleanValue();
    				if(!allMapValuesAreComplete)
    					break;
    			}
    			if(allMapValuesAreComplete)
    				eventOccurred(this, new String(FINISH_SET_DATA), MVEventListener.EVENT_COMPLETE);
    			// The tab's own report is consumed either way, so only the combined event reaches
    			// super.
    			eventConsumed = true;
    		}
    			
    	}
    	else
    	{
    		// Only the panel's own BEGIN_SET_DATA, sent by setData, marks all three tabs
    		// incomplete; that event is consumed and not passed to super.
    		if(id == MVEventListener.EVENT_INCOMPLETE && extra.equals(BEGIN_SET_DATA) && source == this)
    		{
    			_tabSetDataStatusMap.put(_includeTab, SET_DATA_INCOMPLETE);
    			_tabSetDataStatusMap.put(_excludeTab, SET_DATA_INCOMPLETE);
    			_tabSetDataStatusMap.put(_advancedTab, SET_DATA_INCOMPLETE);
    			eventConsumed = true;
    		}
    		
    	}
    	
    	
    	// Everything not handled above, including this panel's own COMPLETE events, goes to the
    	// MVPanel handler.
    	if(!eventConsumed)
    		eventConsumed = super.eventOccurred(source, extra, id);
    	
    	return eventConsumed;
    }

} // class DiscoveryTabs
