package com.dranotia.clientui.device;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
* This class provides the functionality required for a multiple device
* task page that uses a single proxy shared by all responding, capable devices.
*/
public class MultiDeviceSingleProxyPage extends DevicePage
{
  /*==================================================================================
  protected data members
  ----------------------------------------------------------------------------------*/

  /**
  * This field indicates the page is in a state where it has not yet received a response from one
  * of the selected devices.  Only the _mainPanel and its subcomponents are displayed.
  **/
  protected static final int DISPLAY_WAITING = 0;

  /**
  * This field indicates the page is in a state where one of the target printers is not responding.
  * The _mainPanel and its subcomponents are displayed.
  **/
  protected static final int DISPLAY_NOTRESPONDING = 1;

  /**
  * This field indicates the page is in a state where at least one of the target printers is
  * incapable of accomplishing the task and the "continue" button has not yet been pressed.
  * The _mainPanel and its subcomponents are displayed.
  **/
  protected static final int DISPLAY_INCAPABLEOFTASK = 2;

  /**
  * This field indicates the page is in a state where the proxy has been created.
  * Only the proxy's component is displayed.
  **/
  protected static final int DISPLAY_PROXY = 3;

  /*==================================================================================
  private data members
  ----------------------------------------------------------------------------------*/
  /**
  * This field stores the reference to the single proxy associated with the controller.
  **/
  private VisualProxy _proxy;

  /**
  * This field stores a value that indicates what mode the <code>MultiDeviceSingleProxyPage</code>
  * is in.  Possible values include:
  * <ul>
  * <li><code>DISPLAY_WAITING</code>
  * <li><code>DISPLAY_NOTRESPONDING</code>
  * <li><code>DISPLAY_INCAPABLEOFTASK</code>
  * <li><code>DISPLAY_PROXY</code>
  */
  private int _displayMode = DISPLAY_WAITING;

  /**
  * This field stores the reference to the main panel used to display messages and incapable
  * devices under certain conditions.
  **/
  private JPanel _mainPanel;

  /**
  * This field stores the reference to the refresh button.  If the reference is <code>null</code>,
  * a refresh button needs to be created.
  **/
  private MVPButton _refreshButton;

  /**
  * This field stores the reference to the continue button.  If the reference is <code>null</code>,
  * a continue button needs to be created.
  **/
  private MVPButton _continueButton;

  /**
  * This field stores a list of target devices which have not set a bidiStatus of "bidiActive", or
  * have set a bidiStatus of "bidiActive" and have become inactive again.
  **/
  private List _inactiveDevices = new LinkedList();

  /**
  * This field stores a list of target devices which have set a bidiStatus of "bidiActive", but
  * are incapable of accomplishing the task.
  **/
  private List _incapableDevices = new LinkedList();

  /**
   * Display name of each target, keyed by target id and filled from "<target>.getName" in
   * initialize; setNames lists these names, not the ids.
   */
  private Map _names = new HashMap(20);
  /**
   * Set the first time setNames runs in DISPLAY_WAITING mode, so later calls in that mode return
   * early and the waiting message is built only once.
   */
  private boolean _deviceNamesAlreadyDisplayed;

  /*==================================================================================
  constructors
  ----------------------------------------------------------------------------------*/
  /**
  * Constructor for the page.  It passes the parameters to the base class and adds the
  * main panel, wrapped in a scroll pane, to the center of the page.
  * @param conduit <code>OutputConduit</code> object provided by the base <code>Page</code> class.
  * @param properties a collection of properties for the page.
  **/
  public MultiDeviceSingleProxyPage(final OutputConduit conduit, final Hashtable properties)
  {
    super(conduit, properties);

    // create padding between the borders
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Vertical box holding the status heading and buttons in one row, followed by one row per
    // listed device name.
    _mainPanel = new JPanel();
    _mainPanel.setLayout(new BoxLayout(_mainPanel, BoxLayout.PAGE_AXIS));
    _mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JScrollPane scrollPane = new JScrollPane(_mainPanel);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    add(scrollPane, BorderLayout.CENTER);
  }

  /*==================================================================================
  public methods
  ----------------------------------------------------------------------------------*/
  /**
  * This method responds to a change of a device's bidiStatus property.  A device becoming
  * "bidiActive" is removed from the inactive list and the capabilities are checked once
  * it is appropriate; any other status adds the device to the inactive list, shutting
  * down the proxy if it is displayed.
  * @see Page#event
  **/
   public void event(String device, String property, Element value)
   {
     super.event(device, property, value);

     // Only bidiStatus changes are handled here; everything else is left to the base class.
     if (property.equals("bidiStatus"))
     {
       if (value.stringValue().equals("bidiActive"))
       {
         // A device that is already active is ignored, so repeated "bidiActive" values cause no
         // extra capability checks.
         if (_inactiveDevices.contains(device))
         {
           _inactiveDevices.remove(device);

           switch (_displayMode)
           {
           case DISPLAY_WAITING:
           case DISPLAY_NOTRESPONDING:
             // While waiting or not responding, the capability check runs only once the last
             // inactive device becomes active; until then the list of still-inactive names is
             // redrawn. In DISPLAY_PROXY mode the device only leaves the inactive list, and the
             // running proxy is not rebuilt.
             if (_inactiveDevices.size() == 0)
             {
               // check if the proxy has capabilities to complete the task before showing it
               checkCapabilities();
             }
             else
               setNames();
             break;
           // A newly active device may be capable, so the check runs again and rebuilds the
           // incapable list from scratch.
           case DISPLAY_INCAPABLEOFTASK:
             // check if the proxy has capabilities to complete the task before showing it
             checkCapabilities();
             break;
           } // end switch
         } // end if inactive devices contains the device
       } // end if bid status is "bidi active"
       else
       {
         // The contains check keeps a device from being listed twice when it reports several
         // non-active statuses in a row.
         if (!_inactiveDevices.contains(device))
         {
           _inactiveDevices.add(device);
           _incapableDevices.remove(device);

           switch (_displayMode)
           {
           // The unregister calls mirror the event ids registered in createProxy (2, 3, 4 to 8,
           // 11, 12) and must be kept in step with them.
           case DISPLAY_PROXY:
             _proxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
             _proxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
             for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++ )
               _proxy.unregisterForEvent(i, this);
             _proxy.unregisterForEvent(MVEventListener.EVENT_BUSY, this);
             _proxy.unregisterForEvent(MVEventListener.EVENT_NOTBUSY, this);
             _proxy.shutDown();
             eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
             // falls through to switch back to the main panel

           case DISPLAY_INCAPABLEOFTASK:
             // The mode is set before setNames below, so the redrawn panel shows the
             // not-responding heading with the refresh button.
             _displayMode = DISPLAY_NOTRESPONDING;
             SwingUtilities.invokeLater(new Runnable()
             {
               public void run()
               {
                 JScrollPane scrollPane = new JScrollPane(_mainPanel);
                 scrollPane.setBorder(BorderFactory.createEmptyBorder());
                 MultiDeviceSingleProxyPage.this.removeAll();
                 MultiDeviceSingleProxyPage.this.add(scrollPane, BorderLayout.CENTER);
                 MultiDeviceSingleProxyPage.this.revalidate();
                 MultiDeviceSingleProxyPage.this.repaint();
               }
             });

             break;
           } // end switch

           // In the waiting and not-responding modes the main panel is already showing, so only
           // the name list is refreshed.
           setNames();
         } // end if inactive devices does not contain the device
       }
     } // end if property is "bidiStatus"
   }

  /**
  * This method overrides the base implementation in order to retrieve the names and the
  * current bidiStatus of the target devices and to observe their bidiStatus.
  * @see Page#initialize
  **/
  public void initialize()
  {
    super.initialize();

    try
    {
      // With no targets the page stays in DISPLAY_WAITING with an empty main panel.
      if (_targets.size() > 0)
      {
        // get device names
        Vector commands = new Vector(_targets.size(), 1);
        Iterator iter = _targets.iterator();
        while (iter.hasNext())
        {
          String target = (String)iter.next();
          commands.add(target + ".getName");
        }

        // request the names of all targets
        Hashtable values = _conduit.getData(commands);

        iter = _targets.iterator();
        while (iter.hasNext())
        {
          String target = (String)iter.next();

          // set the name
          _names.put(target, ((Element)values.get(target + ".getName")).stringValue());

          // assume at this point they are all inactive.
          _inactiveDevices.add(target);
         }
         // Shows the waiting message once, because the mode is still DISPLAY_WAITING.
         setNames();

        // add an observer if the target requires bidi support
        if (_observeBidi)
        {
          // The observer is added before the current values are read, so a change after the read
          // is not missed; repeated statuses are absorbed by the contains checks in event.
          _conduit.addObserver(_targets, "bidiStatus", this);
        }

        // get current state of bidiStatus for each target
        commands = new Vector(_targets.size(), 1);
        iter = _targets.iterator();
        while (iter.hasNext())
        {
          String target = (String)iter.next();
          commands.add(target + ".bidiStatus");
        }

        // get current values for the commands
        Hashtable newValues = _conduit.getData(commands);

        // send the appropriate "bidiStatus"
        iter = _targets.iterator();
        while (iter.hasNext())
        {
          String target = (String)iter.next();

          // send the current bidi status
          event(target, "bidiStatus", (Element)newValues.get(target + ".bidiStatus"));
        }

        // During the replay setNames returned early in waiting mode, so it is called again here to
        // show the not-responding heading and the refresh button.
        if (_inactiveDevices.size() > 0)
        {
          _displayMode = DISPLAY_NOTRESPONDING;
          setNames();
        }
      }
    }
    catch (OutputConduitException ex)
    {
      // A failure in any of the conduit calls above replaces the whole page with the error label.
      displayError();
    }
  }

  /**
   * Replaces all page content with a framed "Error" label on the event dispatch thread.
   */
  private void displayError()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        MultiDeviceSingleProxyPage.this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        MVPLabel label = new MVPLabel("Error");
        label.setBackground(Color.white);
        label.setOpaque(true);
        // frame the label and add padding inside the frame
        label.setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.darkGray),
            BorderFactory.createEmptyBorder(10,10,10,10)
          )
        );

        MultiDeviceSingleProxyPage.this.removeAll();
        MultiDeviceSingleProxyPage.this.add(label, BorderLayout.NORTH);
        MultiDeviceSingleProxyPage.this.revalidate();
        MultiDeviceSingleProxyPage.this.repaint();
      }
    });
  }

  /**
  * This method overrides the base implementation in order to shut down the proxy
  * in addition to the page and remove any observers.
  * @see Page#shutDown
  **/
  public void shutDown()
  {
    super.shutDown();

    // _proxy is null until createProxy has run; the exception is swallowed for that case.
    try { _proxy.shutDown(); } catch (NullPointerException ex) {}

    // Same flag as in initialize, so the observer is removed only if it was added.
    if (_observeBidi)
    {
      _conduit.removeObserver(_targets, "bidiStatus", this, new RemoveObserverAdapter());
    }
  }

  /**
  * This method performs a synchronization with the associated proxy by creating a new method
  * monitor object and then sending the proxy a synchronize method with the monitor.
  * @param listener reference to the synchronization listener object that is to be notified
  * when a synchronization occurs.
  * @see VisualProxy#synchronize
  **/
  public void synchronize(SynchronizationListener listener)
  {
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
    // Without a proxy no call is counted, and only finalCall is made on the monitor.
    if (_proxy != null)
    {
      monitor.incrementCalls();
      _proxy.synchronize(monitor);
    }

    monitor.finalCall();

    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  /**
  * This method handles the "continue" button.  If some devices are not responding, the
  * capabilities of the responding devices are checked; if some devices are incapable of
  * the task, the proxy is created for the capable ones.
  **/
  protected void onContinue()
  {
    // Continue while devices are not responding proceeds with the responding ones only; continue
    // on the incapable list proceeds with the capable ones. Other modes ignore the button.
    switch (_displayMode)
    {
    case DISPLAY_NOTRESPONDING:
      // check if the proxy has capabilities to complete the task before showing it
      checkCapabilities();
      break;
    case DISPLAY_INCAPABLEOFTASK:
      createProxy();
      break;
    }
  }

  /**
  * This method handles the "refresh" button and sends a refresh request to
  * each of the devices which is not communicating with Client.
  **/
  protected void onRefresh()
  {
    // Only devices still marked inactive are refreshed; results go to a plain MethodAdapter.
    Iterator iter = _inactiveDevices.iterator();
    while (iter.hasNext())
    {
      String target = (String)iter.next();
      _conduit.callMethod(target, "refresh", new MethodAdapter());
    }
  }

  /*==================================================================================
  private methods
  ----------------------------------------------------------------------------------*/

  /**
  * This method filters the responding target devices by the required capability.
  * The proxy is created if all responding devices are capable of the task; otherwise
  * the incapable devices are collected and listed on the main panel.
  **/
  private void checkCapabilities()
  {
    // The work is posted to the conduit instead of run inline; screen changes inside go through
    // invokeLater.
    _conduit.post(new Runnable()
    {
      public void run()
      {
        try
        {
          // Cleared on every run, so devices that have since become capable or inactive drop off
          // the list.
          _incapableDevices.clear();

          // construct a list element which eliminates inactive devices
          ListElem capableTargets = new ListElem();
          Iterator iter = _targets.iterator();
          while (iter.hasNext())
          {
            String target = (String)iter.next();
            if (!_inactiveDevices.contains(target))
              capableTargets.add(target);
          }

          // filter the responding devices by the required capability
          Element filteredTargets = _conduit.callRule("GetFilteredDevices", new ListElem().add(_capability).add(capableTargets));

          // the remote operator panel lock task is shown directly for prtLexNpa75 devices
          if (_capability.hasChild(4) && _capability.getChild(4).stringValue().equals("capabilities.remoteOpPanelLock") &&
              capableTargets.getChild(0).stringValue().contains("prtLexNpa75"))
          {
            createProxy();
          }
          // check if the number of filtered targets is equal to the number of responding
          // targets
          else if (filteredTargets.getNumChildren() == (_targets.size() - _inactiveDevices.size()))
          {
            createProxy();
          }
          else
          {
            // switch to the page's panel
            _displayMode = DISPLAY_INCAPABLEOFTASK;
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                JScrollPane scrollPane = new JScrollPane(_mainPanel);
                scrollPane.setBorder(BorderFactory.createEmptyBorder());
                MultiDeviceSingleProxyPage.this.removeAll();
                MultiDeviceSingleProxyPage.this.add(scrollPane, BorderLayout.CENTER);
                MultiDeviceSingleProxyPage.this.revalidate();
                MultiDeviceSingleProxyPage.this.repaint();
              }
            });

            iter = _targets.iterator();
            while (iter.hasNext())
            {
              boolean containsNameValue = false;

              // bidi active
              String target = (String)iter.next();
              // Inactive devices are never reported as incapable; the scan stops at the first
              // filtered name that matches.
              if (!_inactiveDevices.contains(target))
              {
                ElementIterator iterTwo = filteredTargets.iterator();
                while (iterTwo.hasNext() && !containsNameValue)
                {
                  containsNameValue = target.equals(iterTwo.next().stringValue());
                }

                if (!containsNameValue)
                  _incapableDevices.add(target);
              }
            }

            setNames();
          }
        }
        catch (RuleException ex)
        {
          displayError();
        }
      }
    });
  }

  /**
  * Creates the proxy for the responding, capable target devices and then registers
  * for events.  Finally, the proxy is displayed and the page is revalidated.
  **/
  private void createProxy()
  {
    // adjust the display mode
    _displayMode = DISPLAY_PROXY;

    // create the proxy for the page
    String parameterString = "";

    // iterate through the targets and add those neither inactive nor incapable
    Iterator iter = _targets.iterator();
    // Joins usable targets with ";" in target order; e.g. targets a, b, c with b inactive give
    // "a;c".
    while (iter.hasNext())
    {
      String target = (String)iter.next();
      if (!_inactiveDevices.contains(target) && !_incapableDevices.contains(target))
      {
        parameterString += (parameterString.length() > 0 ? ";" : "") + target;
      }
    }

    // create a Hashtable for the parameters
    Hashtable parameters = (Hashtable)_params.clone();
    parameters.put("Target", parameterString);
    _proxy = _conduit.requestVisualProxy(_proxyName, parameters);

    // These ids must match the unregister calls made when a device drops out in event.
    _proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
    _proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
    for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++ )
      _proxy.registerForEvent(i, this);
    _proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
    _proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

    // title the border with the device count if some targets are left out, else with the page title
    Border emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
    Border border;
    // With some targets left out, the title shows used/total; e.g. 5 targets, 1 inactive and 1
    // incapable format as "3" and "5". The label key is "XofYDevices" when _type is "*", otherwise
    // "XofY" + _type + "s".
    if ((_inactiveDevices.size() + _incapableDevices.size()) > 0)
    {
      // add the number of devices used by the proxy to the border title
      int numDevices = _targets.size();
      MessageFormat mf = new MessageFormat(_labels.getString(
        "XofY" + (_type.equals("*") ? "Devices" : _type + "s")));
      border = BorderFactory.createTitledBorder(
                 emptyBorder,
                 mf.format( new Object[] {
                  // number of devices used
                  String.valueOf(numDevices - _inactiveDevices.size() - _incapableDevices.size()),
                  // number of devices
                  String.valueOf(numDevices)
                 } ),
                 TitledBorder.LEFT,
                 TitledBorder.TOP,
                 FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));
    }
    else
      border = BorderFactory.createTitledBorder(emptyBorder, getTitle(), TitledBorder.LEFT,
                 TitledBorder.TOP,
                 FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));

    ((JComponent)_proxy).setBorder(border);

    JScrollPane scrollPane = new JScrollPane((JComponent)_proxy);
    scrollPane.setBorder((BorderFactory.createEmptyBorder()));

      // Final copy so the anonymous Runnable can capture it.
      final JScrollPane newScrollPane = scrollPane;
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          MultiDeviceSingleProxyPage.this.removeAll();
          MultiDeviceSingleProxyPage.this.add(newScrollPane, BorderLayout.CENTER);
          MultiDeviceSingleProxyPage.this.revalidate();
          MultiDeviceSingleProxyPage.this.repaint();
        }
      });
  }

  /**
   * Rebuilds the main panel with a heading for the current mode, the refresh and continue buttons
   * where they apply, and the sorted names of the affected devices.
   */
  private void setNames()
  {
    final MVPLabel topLabel;
    final boolean addRefresh;
    final boolean addContinue;

    // first, initialize the label and panel
    if (_displayMode == DISPLAY_WAITING)
    {
      // Waiting mode is drawn once only, and never shows buttons.
      if (_deviceNamesAlreadyDisplayed)
      {
      // already displayed.
        return;
      }

      _deviceNamesAlreadyDisplayed = true;

      topLabel = new MVPLabel("WaitingForResponse");
      addRefresh = false;
      addContinue = false;
    }
    else
    {
      if (_displayMode == DISPLAY_NOTRESPONDING)
      {
        topLabel = new MVPLabel("DevicesNotResponding");
        addRefresh = true;
      }
      else if (_displayMode == DISPLAY_INCAPABLEOFTASK)
      {
        topLabel = new MVPLabel("DeviceIncapableOfTask");
        addRefresh = false;
      }
      else
      {
        // Any other mode gets an empty label and no refresh button.
        topLabel = new MVPLabel();
        addRefresh = false;
      }

      // determine which buttons to add to the panel
      addContinue = (_targets.size() - _inactiveDevices.size() - _incapableDevices.size()) > 0;
    }

    final SortedLinkedList sortedList = new SortedLinkedList();
    // only print the device names if there are more than 1 devices
    if (_targets.size() > 1)
    {
      // determine which list is used
      List list = (_displayMode == DISPLAY_INCAPABLEOFTASK ? _incapableDevices : _inactiveDevices);

      Iterator iter = list.iterator();
      while (iter.hasNext())
      {
        String target = (String)iter.next();
        // Names come from _names; SortedLinkedList keeps them ordered for display.
        sortedList.add(_names.get(target));
      }
    }

    // Labels and flags are computed on the calling thread; the panel itself is rebuilt on the
    // event dispatch thread. _displayMode is read when the Runnable runs, not when setNames was
    // called.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _mainPanel.removeAll();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

        panel.add (topLabel);
        panel.add (Box.createHorizontalGlue());

        if (_displayMode != DISPLAY_WAITING && (addContinue || addRefresh))
        {
          if (addRefresh)
          {
            panel.add(getRefreshButton());
            panel.add(Box.createRigidArea(new Dimension(10,0)));
          }

          // add the continue button if any device can be used
          if (addContinue)
          {
            panel.add(getContinueButton());
          }
        }

        _mainPanel.add(panel);

        java.util.Iterator iter = sortedList.iterator();
        while (iter.hasNext())
        {
          String val = (String)iter.next();
          Box hb = Box.createHorizontalBox();

          hb.add(new JLabel("     " + val));
          hb.add(Box.createHorizontalGlue());
          _mainPanel.add(hb);
        }

        _mainPanel.revalidate();
        _mainPanel.repaint();
      }
    });
  }

  private JButton getContinueButton()
  {
    // Created once and reused on every rebuild, so only one listener is ever attached.
    if (_continueButton == null)
    {
      _continueButton = new MVPButton("Continue");
      _continueButton.addActionListener (new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onContinue();
        }
      });
    }

    return _continueButton;
  }

  /**
  * Convenience method for retrieving a reference to the refresh button.
  * @return reference to the refresh button
  **/
  private JButton getRefreshButton()
  {
    // Created once and reused on every rebuild, so only one listener is ever attached.
    if (_refreshButton == null)
    {
      _refreshButton = new MVPButton("Refresh");
      _refreshButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onRefresh();
        }
      });
    }

    return _refreshButton;
  }

}
