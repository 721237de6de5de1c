package com.dranotia.clientui.device;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
* This is a concrete class that provides the means for displaying a proxy within a panel.
**/
class ProxyPanel extends MVPanel implements EventListener
{
  /**
  * This field stores a String representing the name of the target device
  * to be associated with the panel.
  **/
  String _device;

  /**
  * This field stores the reference to the single proxy associated with the controller.
  **/
  VisualProxy _proxy = null;

  /**
  * This field stores the name used for requesting the proxy.
  **/
  String _proxyName;

  /**
  * This field stores the reference to a set of properties provided for initialization reasons.
  **/
  Hashtable _params;

  /**
   * Guards activate so the observer and the initial status request happen only once.
   */
  boolean _active = false;

  /**
   * Replaced by the constructor argument.
   */
  ListElem _capability = new ListElem();

  /**
  * This field stores a boolean value used for defining whether the panel
  * observes the bidiStatus property.  Setting this property to <code>TRUE</code>
  * adds an observer for the bidiStatus property when the <code>activate()</code>
  * method is called.
  **/
  boolean _observeBidi;


  /*==================================================================================
  constructors
  ----------------------------------------------------------------------------------*/
  /**
  * Constructor for the panel.  It stores the properties provided by the parameters, sets a
  * titled border using the given name and shows a waiting message at the North of the panel.
  * @param conduit <code>OutputConduit</code> object used for communication.
  * @param device the target device.
  * @param name the title of the panel.
  * @param proxyName the name used for requesting the proxy.
  * @param capability the capability required by the task.
  * @param observeBidi whether the bidiStatus property is observed.
  * @param params a collection of properties for the proxy.
  **/
  protected ProxyPanel(final OutputConduit conduit, final String device, final String name, final String proxyName, final ListElem capability, final boolean observeBidi, final Hashtable params)
  {
    super(conduit);

    _device = device;
    _proxyName = proxyName;
    _params = params;
    _capability = capability;
    _observeBidi = observeBidi;

    setLayout(new BorderLayout());
    setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0,0,0,0),
      name, TitledBorder.LEFT, TitledBorder.TOP,
      FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12)));

    // Shown until the first bidiStatus value arrives.
    MVPLabel label = new MVPLabel("WaitingForResponse");
    label.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    add(label, BorderLayout.NORTH);
  }

  /*==================================================================================
  public methods
  ----------------------------------------------------------------------------------*/
  /**
  * Notifies the panel that the bidiStatus of the device has changed.  An active device
  * gets its proxy displayed if it is capable of the task; otherwise the proxy is shut
  * down and a refresh button is offered.
  * @param device the device affected the event
  * @param property the property affected by the event
  * @param value a content object containing information about the event
  **/
  public void event(String device, String property, Element value)
  {
    // The property is not checked; the panel registers only for bidiStatus.
    if (value.stringValue().equals("bidiActive"))
    {
      // A proxy is created only while none exists, so repeated "bidiActive" values are ignored.
      if (_proxy == null)
      {
        _conduit.post(new Runnable()
        {
          public void run()
          {
            if (_proxy != null)
              return;
            try
            {
              Element filteredTargets = _conduit.callRule("GetFilteredDevices", new ListElem().add(_capability).add(new ListElem().add(_device)));

              // The filter gets a one-device list, so exactly one result means the device is
              // capable.
              if (filteredTargets.getNumChildren() == 1)
              {
                // create the proxy for the panel
                Hashtable parameters = (Hashtable)_params.clone();
                parameters.put("Target", _device);
                _proxy = _conduit.requestVisualProxy(_proxyName, parameters);

                JComponent comp = ((JComponent)_proxy);
                comp.setBackground(Color.white);

                // These ids must match the unregister calls made below when the device drops out.
                _proxy.registerForEvent(MVEventListener.EVENT_DIRTY, ProxyPanel.this);
                _proxy.registerForEvent(MVEventListener.EVENT_CLEAN, ProxyPanel.this);
                for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++ )
                  _proxy.registerForEvent(i, ProxyPanel.this);
                _proxy.registerForEvent(MVEventListener.EVENT_BUSY, ProxyPanel.this);
                _proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, ProxyPanel.this);

                final javax.swing.JComponent component;
                // A Scrollable proxy that tracks both viewport width and height sizes itself to
                // the panel; any other proxy is wrapped in a scroll pane.
                if ((!(_proxy instanceof Scrollable)) ||
                    (!(((Scrollable)_proxy).getScrollableTracksViewportWidth() &&
                       ((Scrollable)_proxy).getScrollableTracksViewportHeight())))
                {
                  component = new InnerScrollPane((JComponent)_proxy, true);
                  component.setBorder(BorderFactory.createEmptyBorder());
                  ((InnerScrollPane)component).setAllowRoomForVerticalScrollbar(false);
                }
                else
                  component = (JComponent)_proxy;

                SwingUtilities.invokeLater(new Runnable()
                {
                  public void run()
                  {
                    ProxyPanel.this.removeAll();
                    ProxyPanel.this.add(component, BorderLayout.CENTER);

                    ProxyPanel.this.invalidate();
                    ProxyPanel.this.revalidate();
                    ProxyPanel.this.repaint();
                  }
                });
              }
              else
              {
                // No proxy is kept here, so the next "bidiActive" value runs the filter again.
                showLabel("DeviceIncapableOfTask");
              }
            }
            catch(RuleException rEx)
            {
              showLabel("DeviceNotResponding");
            }
          }
        });
      }
    } // end if
    else
    {
      // The proxy is shut down and cleared so that a later "bidiActive" value builds a fresh one.
      if (_proxy != null)
      {
        _proxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
        _proxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++ )
          _proxy.unregisterForEvent(i, this);
        _proxy.unregisterForEvent(MVEventListener.EVENT_BUSY, this);
        _proxy.unregisterForEvent(MVEventListener.EVENT_NOTBUSY, this);
        _proxy.shutDown();
        _proxy = null;
      }

      // One row: the not-responding label on the left and the refresh button on the right.
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;

      gbc.gridx = 0;
      panel.add(new MVPLabel("DeviceNotResponding"), gbc);

      MVPButton button = new MVPButton("Refresh");
      button.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onRefresh();
        }
      });

      gbc.anchor = GridBagConstraints.EAST;
      gbc.gridx = 1;
      panel.add(button, gbc);

      final JPanel newPanel = panel;

      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          ProxyPanel.this.removeAll();
          ProxyPanel.this.add(newPanel, BorderLayout.NORTH);
          ProxyPanel.this.revalidate();
        }
      });

      // Fired for every non-active status, even when no proxy existed.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
  }

  /**
   * Shows the label of the key alone in the panel, on the event thread.
   */
  private void showLabel(final String key)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ProxyPanel.this.removeAll();

        MVPLabel label = new MVPLabel(key);
        label.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        ProxyPanel.this.add(label, BorderLayout.NORTH);
        ProxyPanel.this.revalidate();
      }
    });
  }

  /**
  * This method overrides the base implementation in order to shut down the proxy
  * in addition to the panel and remove any observers.
  **/
  public void shutDown()
  {
    super.shutDown();

    // _proxy is null until the device has been active and capable; the exception is swallowed for
    // that case.
    try { _proxy.shutDown(); } catch (NullPointerException ex) {}

    if (_observeBidi)
    {
      // Mirrors the observer added in activate, under the same flag.
      _conduit.removeObserver(_device, "bidiStatus", this, new RemoveObserverAdapter());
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
  }

  /**
   * Returns true only on the first call; the observer and the initial status request are posted to
   * the conduit.
   */
  protected boolean activate()
  {
    if (!_active)
    {
      _active = true;
      _conduit.post(new Runnable()
      {
        public void run()
        {
          try
          {
            if (_observeBidi)
            {
              // The observer is added before the current value is read, so a later change is not
              // missed.
              _conduit.addObserver(_device, "bidiStatus", ProxyPanel.this);
            }

            // Replays the current status through event so the panel shows its initial state; on a
            // conduit failure the waiting label stays.
            event(_device, "bidiStatus", _conduit.getData(_device + ".bidiStatus"));
          }
          catch (OutputConduitException ex) {}
        }
      });
      return true;
    }
    return false;
  }

  /**
  * This method handles the "refresh" button and sends a refresh request to
  * the device.
  **/
  protected void onRefresh()
  {
    _conduit.callMethod(_device, "refresh", new MethodAdapter());
  }
}
