package com.dranotia.markvision;

import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The NotebookApplet class creates the MarkVision tab panels for a printer and
 * can be run from the web browser.
 */

public class NotebookApplet
    extends JApplet
{

    /**
     * One visual proxy per tab, added as each tab is built; destroy() shuts every one of them
     * down.
     */
    LinkedList _proxies = new LinkedList();

    final Object _signal = new Object();
    OutputConduit _conduit;
    boolean _destroyed;

    /**
     * Only on Windows is the native look and feel installed; if that fails, the default look and
     * feel stays.
     */
    public NotebookApplet() {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Tab proxies are shut down before the conduit they were requested through, and only then is
     * the thread blocked in run() woken.
     */
    public void destroy() {
        synchronized (_proxies) {
            _destroyed = true;

            Iterator i = _proxies.iterator();

            while (i.hasNext())
                ((VisualProxy) i.next()).shutDown();
        }

        if (_conduit != null)
            _conduit.shutDown();

        // Notify waiting thread
        synchronized (_signal) {
            _signal.notifyAll();
        }
    }

    /**
     * Connects back to the host the applet was loaded from. Discovery is posted to the conduit so
     * init() returns at once. If the connection cannot be made, an error label naming that host is
     * shown instead.
     */
    public void init() {
        try {
            // Setup remote connection to the server
            _conduit = new DeviceNameConduitAdapter(new DataModelImpl(
                    new Conduit(getCodeBase().getHost(), false, false)));

            // Delay the work until the caller thread returns
            _conduit.post(new Runnable() {

                public void run() {
                    onInitialize();
                }
            });
        }
        catch (Exception ex) {
            JPanel panel = (JPanel) getContentPane();

            panel.add(new JLabel(MessageFormat.format(LabelResourceManager.getLabelResource("Label").getString("ErrorConnectingToX"),
                    getCodeBase().getHost())));
        }
    }

    /**
     * Parks the calling thread at minimum priority until destroy() notifies _signal. An interrupt
     * also ends the wait.
     */
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // Wait until the applet is destroyed
        synchronized (_signal) {
            try {
                _signal.wait();
            }
            catch (InterruptedException ex) {
            }
        }

    }

    /**
     * Filters are a flat token list in field, value, operator order. Each optional term ends with
     * AND, which joins it to the terms before it. With Port "P1" the list is: category, Printer,
     * EQUAL, connectedDevices.*.connectedToPrintServerVia, P1, EQUAL, AND.
     */
    protected void onInitialize() {
        final LabelResource labels = LabelResourceManager.getLabelResource("Label");

        try {
            // Default the community name to "public"
            String communityName = getParameter("CommunityName");

            // A missing or blank CommunityName becomes "public", and the same name is used for
            // both read and write access.
            if ((communityName == null) || communityName.trim().equals(""))
                communityName = "public";

            ListElem filters = new ListElem();

            filters.add("category").add("Printer").add("EQUAL");

            // Add in the port filter if available
            final String port = getParameter("Port");

            if (port != null) {
                filters.add("connectedDevices.*.connectedToPrintServerVia").add(port).add("EQUAL").add("AND");
            }

            // Add in the serial number filter if available
            final String serialNumber = getParameter("SerialNumber");

            if (serialNumber != null) {
                filters.add("configuration.summary.serialNumber").add(serialNumber).add("EQUAL").add("AND");
            }

            // Get the address parameter
            String address = getParameter("Address");

            // Add the address to the include address list
            Element filterElem = new MapElem();

            // Discovery is limited to IP unicast of the single Address parameter, through the
            // Dranotia and Generic SNMP adapters.
            filterElem.addChild("IP", new MapElem().add("methods", new ListElem().add("IP Unicast")).add("adapter types",
                    new ListElem().add("Dranotia").add("Generic SNMP")).add(
                    "include addresses",
                    new ListElem().add(new MapElem().add("address", address).add("readCommunityName", communityName).add("writeCommunityName",
                            communityName))));

            // Discover the printer
            filterElem = _conduit.callRule("DiscoverDevices", new ListElem().add(filterElem)).getChild("devices");

            // Get the printers that match the query
            final Element device = _conduit.callRule("GetFilteredDevices", new ListElem().add(filters).add(filterElem));

            // Check to see if we got back a printer from the discovery
            if (device.getNumChildren() > 0) {
                // Setup the tabbed pane
                final JTabbedPane __pane = new JTabbedPane();

                // A missing or blank View becomes "NotebookApplet". The view is the prefix of
                // every resource key read below.
                final String view = ((getParameter("View") != null) && (getParameter("View").trim().length() != 0))
                        ? getParameter("View") : "NotebookApplet";

                // Get printer resources
                final ConfigResource res = ConfigResourceManager.getConfigResource("MarkVision");

                // Setup the dependency request
                Hashtable request = new Hashtable(3);

                request.put("View", view);
                // Store the printer MC name
                request.put("Target", device.getChild(0).stringValue());
                request.put("PropertyFile", "MarkVision");

                // Create each tab
                final Enumeration _e = res.getKeys(view);

                // Each key under the view is one tab. Its settings live under "<view>.<tab>.name",
                // "<view>.<tab>.icon" and "<view>.<tab>.customviews".
                while (_e.hasMoreElements()) {
                    // Get the next key
                    final String tab = (String) _e.nextElement();

                    // Get the tab name and icon
                    final String tabName = labels.getString(res.getValue(view + "." + tab + "." + "name"));
                    final String tabIcon = res.getValue(view + "." + tab + "." + "icon");

                    // Create the conduit that serves the custom view data for this tab
                    OutputConduitAdapter adapter = new OutputConduitAdapter(_conduit) {

                        // Only getData for "CustomViews.<view>" with a second parameter is
                        // answered locally, from the resource file. Every other call goes to the
                        // wrapped conduit.
                        public void callMethod(String id, String method, ListElem params, MethodListener listener) {
                            if (method.equals("getData") && params.hasChild(1) && params.getChild(1).stringValue().equals("CustomViews." + view)) {
                                // Create the custom view MC
                                Element data = new MapElem();

                                data.addChild("name", new StringElem(view));

                                ListElem tasks = new ListElem();

                                // Each key under the tab's customviews yields one task with a
                                // position and size. A missing or non-numeric x, y, width or
                                // height throws NumberFormatException out of callMethod.
                                final Enumeration _e = res.getKeys(view + "." + tab + "." + "customviews");

                                while (_e.hasMoreElements()) {
                                    String key = (String) _e.nextElement();

                                    Element task = new MapElem();

                                    task.addChild("task", new StringElem(res.getValue(view + "." + tab + "." + "customviews" + "." + key + "." + "task")));
                                    task.addChild("x", new IntegerElem(Integer.parseInt(res.getValue(view + "." + tab + "." + "customviews" + "." + key + "." + "x"))));
                                    task.addChild("y", new IntegerElem(Integer.parseInt(res.getValue(view + "." + tab + "." + "customviews" + "." + key + "." + "y"))));
                                    task.addChild("width", new IntegerElem(Integer.parseInt(res.getValue(view + "." + tab + "." + "customviews" + "." + key + "." + "width"))));
                                    task.addChild("height", new IntegerElem(Integer.parseInt(res.getValue(view + "." + tab + "." + "customviews" + "." + key + "." + "height"))));

                                    tasks.add(task);
                                }

                                // Store the tasks
                                data.addChild("tasks", tasks);

                                // Return it to our listener
                                listener.methodSucceeded(id, method, params, data);
                            }
                            else {
                                super.callMethod(id, method, params, listener);
                            }
                        }
                    };

                    // Request the visual proxy
                    VisualProxy proxy = adapter.requestVisualProxy("markvision.tasks.customview.CustomView", request);

                    // If the icon cannot be loaded or wrapped, the tab is still added, only
                    // without an icon.
                    try {
                        // Add the tab to the panel with the tab's icon
                        __pane.addTab(tabName, new ImageIcon(ImageLoader.getImage(tabIcon)),
                                (JComponent) proxy);
                    }
                    catch (Exception ex) {
                        // Add the tab to the panel with no icon
                        __pane.addTab(tabName, (JComponent) proxy);
                    }

                    // Save the proxy
                    synchronized (_proxies) {
                        if (_destroyed)
                            proxy.shutDown();
                        else
                            _proxies.add(proxy);
                    }
                }

                // Add the tab panel to the content pane of the applet
                SwingUtilities.invokeLater(new Runnable() {

                    // The pane is built off the event thread and attached on it. Revalidate and
                    // repaint lay out and draw a component added after the content pane was laid
                    // out.
                    public void run() {
                        JPanel panel = (JPanel) getContentPane();

                        // Add the component
                        panel.add(__pane);
                        panel.revalidate();
                        panel.repaint();
                    }
                });
            }
            else {
                // The printer is not responding let's display a label
                SwingUtilities.invokeLater(new Runnable() {

                    // No device matched the filters.
                    public void run() {
                        JPanel panel = (JPanel) getContentPane();

                        // Add the component
                        panel.add(new JLabel(labels.getString("DeviceNotResponding")));
                        panel.revalidate();
                        panel.repaint();
                    }
                });
            }
        }
        catch (RuleException ex) {
            // The server is not responding let's display a label
            SwingUtilities.invokeLater(new Runnable() {

                // A rule failure during discovery or filtering is reported as the server being
                // down.
                public void run() {
                    JPanel panel = (JPanel) getContentPane();

                    // Add the component
                    panel.add(new JLabel(labels.getString("ServerDownMessage")));
                    panel.revalidate();
                    panel.repaint();
                }
            });
        }
    }
}
