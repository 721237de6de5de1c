package com.dranotia.clientui.folder;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * This is the implementation of a folder page that will handle one or more folders. A single proxy will
 * be used to display the combined contents of all the folders.
 */
public class MultiFolderSingleProxyPage extends FolderPage
{
    /**
     * Stays null when initialize() found no targets.
     */
    VisualProxy _proxy;

    public MultiFolderSingleProxyPage(OutputConduit conduit, Hashtable properties)
    {
        super(conduit, properties);
    }

    /**
     * This method sets up a single proxy to handle the display of all of the paths. The proxy
     * is added to the center of the folder page with scrolling.
     */
    public void initialize()
    {
        super.initialize();
        // Make sure we have a target
        if (_targets.size() > 0)
        {
            String targetString = "";
            // Create a target string with semi-colon delimited destination targets
            for (Enumeration e = _targets.elements(); e.hasMoreElements();)
            {
                // The targets are joined with ';' so the one proxy receives all of them, for
                // example "a;b".
                targetString += ((targetString.length() > 0) ? ";" : "") + (String) e.nextElement();
            }

            // Create the params hashtables with a target string
            Hashtable params = (Hashtable) _params.clone();
            params.put("Target", targetString);
            // A single proxy shows the combined contents of every target.
            _proxy = _conduit.requestVisualProxy(_proxyName, params);

            // Register for many events of the panel and proxy
            _proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
            _proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
            _proxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
            _proxy.registerForEvent(MVEventListener.EVENT_SELECTION, this);
            registerForEvent(MVEventListener.EVENT_OPEN, _proxy);
            registerForEvent(MVEventListener.EVENT_SELECTION, _proxy);
            for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            {
                _proxy.registerForEvent(i, this);
            }
            _proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
            _proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

            // If the proxy does not track the viewport size
            JComponent component;
            // The proxy is wrapped in a scroll pane unless it tracks the viewport in both
            // directions.
            if (!((_proxy instanceof Scrollable) && ((Scrollable) _proxy).getScrollableTracksViewportWidth() && ((Scrollable) _proxy).getScrollableTracksViewportHeight()))
            {
                // Create a scroll panel and place the panel in it
                component = new JScrollPane((JComponent) _proxy);
            }
            else
                component = (JComponent) _proxy;
            // Add the panel to the folder page
            add(component, BorderLayout.CENTER);
        }
    }

    /**
     * This method forwards the refresh to the proxy.
     */
    public void refresh()
    {
        // The proxy may not have been created
        try
        {
            _proxy.refresh();
        }
        catch (NullPointerException npe)
        {
        }
    }

    /**
     * This method forwards the refresh with argument to the proxy.
     * @param argument The refresh argument
     */
    public void refresh(Object argument)
    {
        // The proxy may not have been created
        try
        {
            _proxy.refresh(argument);
        }
        catch (NullPointerException npe)
        {
        }
    }

    /**
     * This method shuts down the folder page itself followed by the proxy.
     */
    public void shutDown()
    {
        // The page's observers are removed before the proxy is shut down; a missing proxy is
        // ignored.
        super.shutDown();
        try
        {
            _proxy.shutDown();
        }
        catch (NullPointerException npe)
        {
        }
    }

    /**
     * This method causes the folder page and nested proxy to be synchronized.
     * @param listener Object listening to the synchronization
     */
    public void synchronize(SynchronizationListener listener)
    {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        // Without a proxy, finalCall runs with no counted calls.
        if (_proxy != null)
        {
            monitor.incrementCalls();
            _proxy.synchronize(monitor);
        }

        monitor.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
}
