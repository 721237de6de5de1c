/*
 * Builds a scrolling vertical stack of ProxyPanels, one per target in _targets, ordered by a
 * display name made from the target's name plus its model name in parentheses when one can be
 * read. The page listens for each panel's dirty, clean, message and busy events. It keeps the
 * panels in _panels, and synchronize and shutDown fan out through that list. Panels are built for
 * fewer than 512 targets, or for any count when java.version starts with "1.6"; otherwise a limit
 * message is shown instead.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * This class implements a container for the multi-proxy page in the device panel.
 * 
 *
 */
public class MultiDeviceMultiProxyPage
   extends DevicePage
{
   /**
    * ProxyPanels in display order, filled by initialize and walked by synchronize and shutDown.
    */
   List _panels = new LinkedList();
   private static final String JAVA_VERSION_KEY = "java.version";
   boolean _shutDown = false;

   /**
    * Constructs a mvp gui device panel.
    * 
    * @param conduit The output conduit for this panel.
    */
   public MultiDeviceMultiProxyPage(OutputConduit conduit, Hashtable params)
   {
      super(conduit, params);
   }

   public void initialize()
   {
      super.initialize();

      if (_targets.size() > 0)
      {
         try
         {
            Hashtable deviceNames = new Hashtable(_targets.size());
            for (Iterator it = _targets.iterator(); it.hasNext(); )
            {
               String s = (String)it.next();
               // For example "Lab 2 (ModelX)"; a GetDataException on the model name leaves just
               // the plain name.
               String name = _conduit.callMethod(s, "getName").stringValue();
               try
               {
                  name += " (" + _conduit.getData(s + ".configuration.summary.modelName").stringValue() + ")"; // NOTRANS
               }
               catch (GetDataException e) {}
               deviceNames.put(s, name);
            }
            List sortedNames = new SortedLinkedList();
            List sortedTargets = new LinkedList();
            // Each name is added to sortedNames and its target is inserted into sortedTargets at
            // the index where that name ended up, so both lists stay aligned entry for entry in
            // whatever order SortedLinkedList keeps.
            for (Enumeration e = deviceNames.keys(); e.hasMoreElements(); )
            {
               Object target = e.nextElement();
               Object name = deviceNames.get(target);
               sortedNames.add(name);
               sortedTargets.add(sortedNames.indexOf(name), target);
            }

            // ScrollablePanel supplies viewport width tracking and block scrolling that moves from
            // one panel to the next.
            ScrollablePanel panel = new ScrollablePanel();
            panel.setLayout(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTH;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.gridx = 0;
            // gridy is incremented before each add, so the first panel lands in row 1.
            c.gridy = 0;
            c.insets = new Insets(0, 0, 10, 0);
            final JScrollPane scroll = new JScrollPane(panel);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  MultiDeviceMultiProxyPage.this.add(scroll, BorderLayout.CENTER);
                  MultiDeviceMultiProxyPage.this.revalidate();
                  MultiDeviceMultiProxyPage.this.repaint();
               }

            });

            String javaVersion = System.getProperty(JAVA_VERSION_KEY);
            // Panels are built when the version does not start with "1.6" and there are under 512
            // targets, or when it starts with "1.6" at any target count; every other case falls to
            // the limit message.
            if (!javaVersion.startsWith("1.6") && sortedTargets.size() < 512)
            {
               for (Iterator ci = sortedTargets.iterator(), ni = sortedNames.iterator(); ci.hasNext(); )
               {
                  ProxyPanel pp =
                     new ProxyPanel(_conduit, (String)ci.next(), (String)ni.next(), _proxyName, _capability,
                                    _observeBidi, _params);
                  // The page receives dirty, clean, every message id from FIRST_MESSAGE to
                  // LAST_MESSAGE, busy and not-busy events from each panel.
                  pp.registerForEvent(MVEventListener.EVENT_DIRTY, this);
                  pp.registerForEvent(MVEventListener.EVENT_CLEAN, this);
                  for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
                  {
                     pp.registerForEvent(i, this);
                  }
                  pp.registerForEvent(MVEventListener.EVENT_BUSY, this);
                  pp.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

                  _panels.add(pp);

                  c.gridy++;
                  // The last panel takes the leftover height so the stack stays at the top.
                  c.weighty = ci.hasNext() ? 0 : 1;
                  panel.add(pp, c);
                  pp.activate();
               }
            }
            else if (javaVersion.startsWith("1.6"))
            {
               for (Iterator ci = sortedTargets.iterator(), ni = sortedNames.iterator(); ci.hasNext(); )
               {
                  ProxyPanel pp =
                     new ProxyPanel(_conduit, (String)ci.next(), (String)ni.next(), _proxyName, _capability,
                                    _observeBidi, _params);
                  pp.registerForEvent(MVEventListener.EVENT_DIRTY, this);
                  pp.registerForEvent(MVEventListener.EVENT_CLEAN, this);
                  for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
                  {
                     pp.registerForEvent(i, this);
                  }
                  pp.registerForEvent(MVEventListener.EVENT_BUSY, this);
                  pp.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

                  _panels.add(pp);

                  c.gridy++;
                  c.weighty = ci.hasNext() ? 0 : 1;
                  panel.add(pp, c);
                  pp.activate();
               }
            }
            else
            {
               panel.add(new MVPLabel("DeviceSelectionLimitExceedErrorMessage"), c);
               panel.revalidate();
               panel.repaint();
            }
         }
         catch (OutputConduitException e) {}
      }
   }

   public void shutDown()
   {
      super.shutDown();
      _shutDown = true;
      try
      {
         // Iterates a copy, so the loop is not disturbed if _panels changes while the panels shut
         // down.
         List list = (List)((LinkedList)_panels).clone();
         for (Iterator it = list.iterator(); it.hasNext(); )
         {
            ((ProxyPanel)it.next()).shutDown();
         }
      }
      catch (NullPointerException e) {}
   }

   /**
    * Allows this component to tell it's superior that it is participating in a chain of data calls that must be
    * synchronized with other actions.
    * The <code>listener</code> is the obect that owns the chain.
    */
   public void synchronize(SynchronizationListener listener)
   {
      // One monitor counts a call per panel, and each panel reports to it as its listener;
      // finalCall follows after every panel has been started.
      SynchronizationMonitor mon = new SynchronizationMonitor(this, listener);
      try
      {
         for (Iterator it = _panels.iterator(); it.hasNext(); )
         {
            mon.incrementCalls();
            ((ProxyPanel)it.next()).synchronize(mon);
         }
      }
      catch (NullPointerException e) {}
      mon.finalCall();
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   class ScrollablePanel
      extends JPanel
      implements Scrollable
   {
      public Dimension getPreferredScrollableViewportSize()
      {
         return getPreferredSize();
      }

      /**
       * Block scrolling lands on component tops. Upward, it returns the distance back to the top
       * of the last component above the visible top, or to 0 if there is none. Downward, it
       * returns the distance to the first component starting below the visible top, or else to the
       * bottom. With components at y=0, 200 and 400 and the view at y=250, upward gives 50 and
       * downward gives 150.
       */
      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
      {
         if (direction < 0)
         {
            int previousLocation = 0;
            for (int i=0; i<getComponentCount(); ++i)
            {
               int currentLocation = getComponent(i).getLocation().y;
               if (currentLocation >= visibleRect.y)
               {
                  break;
               }
               previousLocation = currentLocation;
            }
            return visibleRect.y - previousLocation;
         }

         for (int i=0; i<getComponentCount(); ++i)
         {
            int currentLocation = getComponent(i).getLocation().y;
            if (currentLocation > visibleRect.y)
            {
               return currentLocation - visibleRect.y;
            }
         }
         return getSize().height - visibleRect.y - visibleRect.height;
      }

      /**
       * With one target, or with a viewport taller than the panel's preferred height, the panel
       * stretches to the viewport height; otherwise it scrolls.
       */
      public boolean getScrollableTracksViewportHeight()
      {
         return _targets.size() == 1
            || ((JViewport)getParent()).getHeight() > getPreferredSize().height;
      }

      public boolean getScrollableTracksViewportWidth()
      {
         return true;
      }

      /**
       * One tenth of the visible height, so a 300-pixel view moves 30 pixels.
       */
      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
      {
         return visibleRect.height / 10;
      }
   }
}
