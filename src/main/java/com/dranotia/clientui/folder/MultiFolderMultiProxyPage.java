package com.dranotia.clientui.folder;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedLinkedList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * This is the implementation of a folder page that will handle one or more folders. Multiple proxies of
 * the same type will be used to display each folder.
 */
public class MultiFolderMultiProxyPage extends FolderPage
{
    Vector _proxies = new Vector(10, 10);

    public MultiFolderMultiProxyPage(OutputConduit conduit, Hashtable properties)
    {
        super(conduit, properties);
    }

    /**
     * This method creates a visual proxy for each folder and display those folders based by names using a
     * titled border.
     */
    public void initialize()
    {
        // super.initialize() may clear _targets when the server can't be reached, so the size
        // check below also covers that case.
        super.initialize();

        // Make sure we have a target
        if (_targets.size() > 0)
        {
            // Use a hash table to collect the folder target and name pairs
            Hashtable folders = new Hashtable(50);
            for (Enumeration e = _targets.elements(); e.hasMoreElements();)
            {
                String target = (String) e.nextElement();
                // If the target is the root folder
                if (target.equals(_rootFolder))
                    folders.put(target, _labels.getString("Folders"));
                // Get the display name for the target
                else
                {
                    try
                    {
                        folders.put(target, _conduit.callMethod(target, "getName").stringValue());
                    }
                    catch (MethodException me)
                    {
                        // A target whose name can't be read is still shown, under the Unknown
                        // label.
                        folders.put(target, _labels.getString("Unknown"));
                    }
                }
            }

            // Create the visual proxies
            // Create a sorted list to handle folder display name sorting
            SortedLinkedList nameSortedList = new SortedLinkedList();

            // Create a vector to hold the target in display name sorted order
            Vector sorterTargets = new Vector(folders.size(), 1);

            // Add the folder target to the vector based on the display name sorted order
            for (Enumeration e = folders.keys(); e.hasMoreElements();)
            {
                String folder = (String) e.nextElement();
                // The target goes in at the index its name took in nameSortedList, so the two
                // lists stay parallel and nameSortedList.get(i) below is the title for target i.
                // For example, if "B" lands at 0 and then "A" also lands at 0, the order becomes
                // A's target followed by B's.
                nameSortedList.add(folders.get(folder));
                sorterTargets.insertElementAt(folder, nameSortedList.indexOf(folders.get(folder)));
            }

            // Create a scrolling panel to hold the folder views
            final ScrollablePanel panel = new ScrollablePanel();
            panel.setLayout(new GridBagLayout());

            // Initialize the grid bag constraints for the vertical folder panel
            GridBagConstraints gbc = new GridBagConstraints();
            // One proxy per row, at full width, with rows sharing the height equally.
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;

            // Go through all the targets in order by display name
            int i = 0;
            for (Enumeration e = sorterTargets.elements(); e.hasMoreElements(); i++)
            {
                // Create a params hashtables with the specific target
                Hashtable params = (Hashtable) _params.clone();
                params.put("Target", e.nextElement());

                // Create the proxy
                VisualProxy proxy = _conduit.requestVisualProxy(_proxyName, params);

                // Put a titled border around the proxy display
                ((JComponent) proxy).setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(),
                                                                                                                   (String) nameSortedList.get(i)),
                                                                                  BorderFactory.createEmptyBorder(10, 10, 10, 10)));

                // Register for many events of the panel and proxy
                proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
                proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
                proxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
                proxy.registerForEvent(MVEventListener.EVENT_SELECTION, this);
                registerForEvent(MVEventListener.EVENT_OPEN, proxy);
                registerForEvent(MVEventListener.EVENT_SELECTION, proxy);
                for (int ii = MVEventListener.FIRST_MESSAGE; ii <= MVEventListener.LAST_MESSAGE; ii++)
                {
                    proxy.registerForEvent(ii, this);
                }
                proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
                proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

                // Save the newly created proxy
                _proxies.addElement(proxy);

                // Increment the row in preparation for adding the next folder view
                gbc.gridy++;

                // If the proxy does not track the viewport size
                JComponent component;
                // Only proxies that track the viewport in both directions are added as they are;
                // all others get their own scroll pane.
                if (!((proxy instanceof Scrollable) && ((Scrollable) proxy).getScrollableTracksViewportWidth() && ((Scrollable) proxy).getScrollableTracksViewportHeight()))
                {
                    // Create a scroll panel and place the panel in it
                    component = new JScrollPane((JComponent) proxy);
                }
                else
                    component = (JComponent) proxy;
                // Add the proxy panel to the vertical folder panel
                panel.add(component, gbc);
            }

            // Update the GUI with the scroll panel
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    add(new JScrollPane(panel), BorderLayout.CENTER);
                    revalidate();
                    repaint();
                }
            });
        }
    }

    /**
     * This method overrides the normal refresh with argument method to refresh all of the nested
     * proxies.
     * @param argument The refresh argument
     */
    public void refresh(Object argument)
    {
        // The loop's update clause does the work and refreshes every proxy.
        for (Enumeration e = _proxies.elements(); e.hasMoreElements(); ((VisualProxy) e.nextElement()).refresh(argument))
        {
        }
    }

    /**
     * This method shuts down the folder page itself followed by all of the proxies.
     */
    public void shutDown()
    {
        super.shutDown();
        for (Enumeration e = _proxies.elements(); e.hasMoreElements(); ((VisualProxy) e.nextElement()).shutDown())
        {
        }
    }

    /**
     * This method causes the folder page and all nested proxies to be synchronized.
     * @param listener Object listening to the synchronization
     */
    public void synchronize(SynchronizationListener listener)
    {
        // One call is counted per proxy before it synchronizes, and finalCall follows only after
        // every proxy has been started.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        for (Enumeration e = _proxies.elements(); e.hasMoreElements();)
        {
            monitor.incrementCalls();
            ((VisualProxy) e.nextElement()).synchronize(monitor);
        }

        monitor.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * The width always follows the viewport, and the height follows it only when the viewport is
     * taller than the content, so the outer scroll pane scrolls vertically only.
     */
    class ScrollablePanel extends JPanel implements Scrollable
    {
        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        /**
         * Block scrolling stops at folder boundaries. With components at y 0, 200 and 400 and the
         * view at y 300, scrolling up moves 100 back to 200 and scrolling down moves 100 to 400.
         * When there is no later component, scrolling down goes to the bottom.
         */
        public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction)
        {
            int result = 0;
            if (direction < 0)
            {
                for (int i = 0; i < getComponentCount(); i++)
                {
                    int v = getComponent(i).getLocation().y;
                    if (v < visibleRect.y)
                        result = v;
                    else
                        break;
                }
                // If no component starts above the view, result stays 0 and the scroll goes to the
                // top.
                result = visibleRect.y - result;
            }
            else
            {
                for (int i = 0; i < getComponentCount(); i++)
                {
                    int v = getComponent(i).getLocation().y;
                    if (v > visibleRect.y)
                    {
                        result = v - visibleRect.y;
                        break;
                    }
                }
                if (result == 0)
                    result = getSize().height - visibleRect.y - visibleRect.height;
            }
            return result;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            // The panel must sit directly in a JViewport, which the JScrollPane it is added to
            // provides.
            return ((JViewport) getParent()).getHeight() > getPreferredSize().height;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction)
        {
            // A tenth of the visible height, so 300 pixels scrolls by 30.
            return visibleRect.height / 10;
        }
    }
}
