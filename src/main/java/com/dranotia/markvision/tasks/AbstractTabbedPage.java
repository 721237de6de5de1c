package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Abstract Tabbed Page
 */
public abstract class AbstractTabbedPage extends MVPanel
{
    //************************************************************************
    //* Data members:
    //************************************************************************

    /**
     * Name the keys in the map file that are associated with this tabbed page.
     */
    private String _name;

    /**
     * List of proxies that this page is listening to.
     */
    private Vector _proxies = new Vector(5, 5);

    /**
     * The start message key for use with synchronization monitor.
     */
    private String _startMessageKey;

    /**
     * The finish message key for use with synchronization monitor.
     */
    private String _finishMessageKey;

    /**
     * The error message key for use with synchronization monitor.
     */
    private String _errorMessageKey;

    //************************************************************************
    //* Constructors:
    //************************************************************************

    /**
     * Sets name of page.
     * 
     * @param conduit
     *            conduit to use when creating proxies.
     * @param groupingLabel
     *            grouping All of the keys for this particular page must be
     *            grouped using this name.
     */
    protected AbstractTabbedPage(final OutputConduit conduit, String groupingLabel, String startMessageKey,
            String finishMessageKey, String errorMessageKey)
    {
        // Fields are assigned before buildGUI because it reads _name.
        super(conduit);

        _startMessageKey = startMessageKey;
        _finishMessageKey = finishMessageKey;
        _errorMessageKey = errorMessageKey;
        _name = groupingLabel;

        // buildGUI is overridable and is called from this constructor. An override runs before the
        // subclass's own fields are initialized.
        buildGUI();
    }

    //************************************************************************
    //* Methods:
    //************************************************************************

    /**
     * Cause the visual proxies to refresh their information.
     */
    public void refresh()
    {
        Enumeration proxies = _proxies.elements();

        while (proxies.hasMoreElements())
        {
            VisualProxy proxy = (VisualProxy) proxies.nextElement();

            proxy.refresh();
        }

        // Listeners are notified only after every proxy has been asked to refresh.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Tells every proxy we know about to shutDown.
     */
    public void shutDown()
    {
        // The panel shuts itself down first, then each proxy it created in buildGUI.
        super.shutDown();

        Enumeration proxies = _proxies.elements();

        while (proxies.hasMoreElements())
        {
            VisualProxy proxy = (VisualProxy) proxies.nextElement();

            proxy.shutDown();
        }
    }

    /**
     * Tells each proxy to synchronize with the printer.
     * 
     * @param sync
     *            listener to communicate with.
     */
    public void synchronize(SynchronizationListener sync)
    {
        // The three label keys given to the constructor supply the monitor's start, finish and
        // error messages.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, sync, new String(_labels
                .getString(_startMessageKey)), new String(_labels.getString(_finishMessageKey)), new String(_labels
                .getString(_errorMessageKey)));

        Enumeration proxies = _proxies.elements();

        while (proxies.hasMoreElements())
        {
            VisualProxy proxy = (VisualProxy) proxies.nextElement();

            // Each proxy is counted before it receives the monitor. finalCall comes only after
            // every proxy has been handed the monitor.
            monitor.incrementCalls();
            proxy.synchronize(monitor);
        }

        monitor.finalCall();

        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Build the gui
     */
    protected void buildGUI()
    {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
        // Each key under the grouping name is a part, and its label becomes a tab title. Entries
        // are read as <name>.<part>.<category>.proxy and .task.
        Enumeration locale = config.getKeys(_name);

        while (locale.hasMoreElements())
        {
            String part = (String) locale.nextElement();

            TaskEnumerator tasks = TaskEnumerator.getInstance(this._conduit);
            Enumeration categories = config.getKeys(_name + "." + part);

            while (categories.hasMoreElements())
            {
                String category = (String) categories.nextElement();

                // A help entry sits beside the categories but names no proxy, so it is skipped.
                if (!category.equals("help"))
                {
                    String proxyName = config.getValue(_name + "." + part + "." + category + ".proxy");
                    boolean addProxy = true;

                    try
                    {
                        // With no .task key the proxy is always added. With one, it is added only
                        // if that task is accessible.
                        String taskName = config.getValue(_name + "." + part + "." + category + ".task");

                        addProxy = tasks.getTask(taskName).isAccessible();
                    }
                    catch (MissingResourceException mre)
                    {
                        System.out.println("MissingResourceException   :" + mre);
                    }

                    if (addProxy)
                    {
                        VisualProxy proxy = _conduit.requestVisualProxy(proxyName);
                        // Register for the proper events.
                        proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
                        // The page registers for every event type from 2 through 12 except 3.
                        proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
                        proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
                        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
                            proxy.registerForEvent(i, this);
                        proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
                        proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
                        _proxies.addElement(proxy);

                        // Each category adds its own tab, so a part with two categories produces
                        // two tabs with the same title.
                        tabbedPane.addTab(_labels.getString(part), (JComponent) proxy);
                    }
                }
            }

            // This is called once per part, after that part's categories have been processed.
            tasks.removeListener(null);
        }

        add(tabbedPane, BorderLayout.CENTER);
    }
}
