package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPHelpButton;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This class groups proxies into a panel.
 */
abstract class AuxSettingsPage extends MVPanel
{
    //************************************************************************
    //* Data members:
    //************************************************************************

    /**
     * List of proxies that this page is listening to.
     */
    Vector _proxies = new Vector(5, 5);

    /**
     * The start message key for use with synchronization monitor.
     */
    String _startMessageKey;

    /**
     * The finish message key for use with synchronization monitor.
     */
    String _finishMessageKey;

    /**
     * The error message key for use with synchronization monitor.
     */
    String _errorMessageKey;

    //************************************************************************
    //* Constructors:
    //************************************************************************

    /**
     * A panel that displays proxies in vertical fashion.
     * 
     * @param conduit
     *            conduit to use when creating proxies.
     * @param mapKey
     *            the key to locate the resources for this panel in the map
     *            file.
     * @param startMessageKey
     *            the message to display when the synchronization operation
     *            starts.
     * @param finishMessageKey
     *            the message to display when the synchronization operation
     *            ends.
     * @param errorMessageKey
     *            the message to display if the synchronization operation
     *            encounters an unrecoverable error.
     */
    protected AuxSettingsPage(final OutputConduit conduit, String mapKey, String startMessageKey,
            String finishMessageKey, String errorMessageKey)
    {
        super(conduit);

        _startMessageKey = startMessageKey;
        _finishMessageKey = finishMessageKey;
        _errorMessageKey = errorMessageKey;

        // Set the scroll pane to handle all of the aux proxies and place it
        // so more proxies can be added to the page.
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 0.0;

        // Each key under mapKey is a category and gets its own sub-panel, laid out top to bottom.
        ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
        Enumeration categories = config.getKeys(mapKey);

        while (categories.hasMoreElements())
        {
            String category = (String) categories.nextElement();

            JPanel subPane = new JPanel();
            subPane.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
            subPane.setLayout(new GridBagLayout());
            GridBagConstraints subC = new GridBagConstraints();
            subC.anchor = GridBagConstraints.NORTHWEST;

            // Categories whose names start with Untitled get no header row.
            if (!category.startsWith("Untitled"))
            {
                String helpText = null;

                try
                {
                    // Help text is optional. When it is missing, no help button is added.
                    helpText = config.getValue(mapKey + "." + category + ".help");
                }
                catch (MissingResourceException mre)
                {
                }

                JLabel catLabel = new JLabel(_labels.getString(category));
                catLabel.setFont(FontFactory.getInstance().deriveFont(UIManager.getFont("TitledBorder.font"), Font.BOLD));

                // Bold the label and put it in the proper location.
                subC.gridx = 0;
                subC.fill = GridBagConstraints.NONE;
                subC.gridwidth = 1;
                // With no help button, the label takes all spare horizontal weight. Otherwise the
                // button takes it.
                subC.weightx = helpText == null ? 1.0 : 0.0;
                subPane.add(catLabel, subC);

                if (helpText != null)
                {
                    MVPHelpButton button = new MVPHelpButton(catLabel, helpText);
                    subC.weightx = 1.0;
                    subC.gridx = 1;
                    subC.insets = new Insets(0, 10, 3, 0);
                    subPane.add(button, subC);
                    // Insets are reset so the proxy rows below do not inherit the button's
                    // spacing.
                    subC.insets = new Insets(0, 0, 0, 0);
                }

                // subC.gridy starts at GridBagConstraints.RELATIVE, which is -1. So the first
                // increment gives row 0.
                subC.gridy++;
            }

            TaskEnumerator tasks = TaskEnumerator.getInstance(this._conduit);
            Enumeration parts = config.getKeys(mapKey + "." + category);

            while (parts.hasMoreElements())
            {
                String part = (String) parts.nextElement();

                // A help entry sits beside the parts but names no proxy, so it is skipped.
                if (!part.equals("help"))
                {
                    String proxyName = config.getValue(mapKey + "." + category + "." + part + ".proxy");
                    boolean addProxy = true;

                    try
                    {
                        String taskName = config.getValue(mapKey + "." + category + "." + part + ".task");

                        // With no .task key the proxy is always added. With one, it is added only
                        // if that task is accessible.
                        addProxy = tasks.getTask(taskName).isAccessible();
                    }
                    catch (MissingResourceException mre)
                    {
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

                        subC.gridx = 0;
                        subC.gridy++;
                        // Only the proxy for the last key enumerated gets vertical weight, so
                        // spare space collects below it. If that part is skipped, no row gets
                        // weight.
                        subC.weighty = parts.hasMoreElements() ? 0.0 : 1.0;
                        // A width of 2 spans both the label column and the help-button column.
                        subC.gridwidth = 2;
                        subC.fill = GridBagConstraints.HORIZONTAL;
                        subPane.add((JComponent) proxy, subC);
                    }
                }
            }

            tasks.removeListener(null);

            // Only the last category absorbs spare height, which keeps the earlier categories
            // packed at the top.
            c.weighty = categories.hasMoreElements() ? 0.0 : 1.0;
            panel.add(subPane, c);
            c.gridy++;
        }

        // Scrolling keeps a long list of proxies reachable.
        InnerScrollPane scroll = new InnerScrollPane(panel, true);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        add(scroll, BorderLayout.CENTER);
    }

    //************************************************************************
    //* Methods:
    //************************************************************************

    /**
     * Causes the visual proxies to refresh their information.
     */
    public void refresh()
    {
        for (Enumeration e = _proxies.elements(); e.hasMoreElements();)
            ((VisualProxy) e.nextElement()).refresh();

        // Listeners are notified only after every proxy has been asked to refresh.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Tells every proxy we know about to shutDown.
     */
    public void shutDown()
    {
        // The panel shuts itself down first, then each proxy it created.
        super.shutDown();

        for (Enumeration e = _proxies.elements(); e.hasMoreElements();)
            ((VisualProxy) e.nextElement()).shutDown();
    }

    /**
     * Tells each proxy to synchronize with the printer.
     * 
     * @param sync
     *            listener to communicate with.
     */
    public void synchronize(SynchronizationListener sync)
    {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, sync, new String(_labels
                .getString(_startMessageKey)), new String(_labels.getString(_finishMessageKey)), new String(_labels
                .getString(_errorMessageKey)));

        for (Enumeration e = _proxies.elements(); e.hasMoreElements();)
        {
            VisualProxy proxy = (VisualProxy) e.nextElement();
            // Each proxy is counted before it receives the monitor.
            monitor.incrementCalls();
            proxy.synchronize(monitor);
        }

        // finalCall comes only after every proxy has been handed the monitor.
        monitor.finalCall();

        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
}
