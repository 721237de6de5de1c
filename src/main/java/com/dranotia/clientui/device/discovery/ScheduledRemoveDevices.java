/*
 * A scheduled-task panel for removing devices by discovery profile. It wraps a profile selection
 * proxy from the conduit and lays it out in one row with a label and a help button. Events from
 * the inner panel reach this panel's listeners in two ways: complete and incomplete events are
 * re-broadcast with a "DiscoveryProfile:" prefix, while the message range, busy, not-busy and
 * selection events arrive at eventOccurred directly. getRunData turns the chosen profile into a
 * task description, and synchronize reports success on the conduit's queue.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ScheduledRemoveDevices extends MVPanel implements ScheduledService, MVEventSource
{
   JPanel _panel;
   VisualProxy _profileSelectionPanel;
   ListElem _initialData;
   String _profile;
   MVPLabel _discoveryProfile;
   MVPHelpButton _dProfileHelp;

   public ScheduledRemoveDevices(OutputConduit conduit)
   {
      this(conduit, null);
   }

   /**
    * initialData may be null; then the proxy gets an empty table and _initialData stays null.
    * Otherwise the data goes in under "InitialData" with the header "Profiles".
    */
   public ScheduledRemoveDevices(OutputConduit conduit, ListElem initialData)
   {
      super(conduit);

      setLayout(new BorderLayout());

      _panel = new JPanel();
      _panel.setLayout(new GridBagLayout());
      _panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

      // A single constraints object is reused for all three cells of row 1; only gridx, weightx
      // and fill change between adds, so the order of the changes matters.
      GridBagConstraints           gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.insets = new Insets(0, 0, 5, 5);

      Hashtable hash = new Hashtable(1);

      if (initialData != null)
      {
         _initialData = initialData;
         hash.put("InitialData", initialData);
         hash.put("header", "Profiles");
      }

      // The proxy is cast to JComponent below and to ProfileSelectionPanel in getRunData, so the
      // requested class must be both.
      _profileSelectionPanel = _conduit.requestVisualProxy("clientui.device.discovery.ProfileSelectionPanel", hash);
      _discoveryProfile = new MVPLabel("DiscoveryProfile", (JComponent)_profileSelectionPanel);
      _panel.add(_discoveryProfile, gbc);

      gbc.gridx = 1;
      _panel.add((JComponent)_profileSelectionPanel, gbc);

      _dProfileHelp = new MVPHelpButton(((JComponent)_profileSelectionPanel), "DiscoverProfile");
      _dProfileHelp.setBackground(_panel.getBackground());

      gbc.gridx = 2;
      // The help column takes all extra width, but with fill NONE the button keeps its size and
      // stays at the west edge of that space.
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.NONE;
      _panel.add(_dProfileHelp, gbc);

      add(_panel, BorderLayout.NORTH);

      // Re-broadcast profile events with a "DiscoveryProfile:" prefix
      MVEventListener l = new MVEventListener()
      {
         public boolean eventOccurred(Object source, Object event, int command)
         {
            // Example: event "X" with EVENT_COMPLETE goes out as "DiscoveryProfile:X" with the
            // same command, with this panel as the source.
            return broadcastEvent("DiscoveryProfile:" + event, command);
         }
      };

      // Every message id in the range goes straight to this panel, unprefixed.
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
      {
         _profileSelectionPanel.registerForEvent(i, this);
      }

      _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, l);
      _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, l);
      _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
      _profileSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);
   }

   /**
    * Events leave through this panel's own eventOccurred, so listeners see this panel as the
    * source rather than the inner proxy.
    */
   protected boolean broadcastEvent(String message, int event)
   {
      return eventOccurred(this, message, event);
   }

   public boolean eventOccurred(Object source, Object event, int command)
   {
      return super.eventOccurred(source, event, command);
   }

   /**
    * Builds ["RemoveDevicesAdvanced", {type: "profileRemove", profileId: <selected id>}] from the
    * profile chosen in the inner panel.
    */
   public Element getRunData()
   {
      MapElem mapData = new MapElem();

      mapData.addChild("type", new StringElem("profileRemove")); // Task type
      mapData.addChild("profileId", new StringElem(((ProfileSelectionPanel)_profileSelectionPanel).getProfileID()));

      return new ListElem().add("RemoveDevicesAdvanced").add(mapData);
   }

   public void refresh()
   {
      _profileSelectionPanel.refresh();
   }

   /**
    * The hint is ignored; only refresh() reaches the inner panel.
    */
   public void refresh(Object hint)
   {
   }

   public void shutDown()
   {
      _profileSelectionPanel.shutDown();                           // Shut down the internal panel
   }

   public void setEnabled(boolean flag)
   {
      super.setEnabled(flag);
      ((JComponent) _profileSelectionPanel).setEnabled(flag);
   }

   /**
    * The listener is called later on the conduit's queue; failure is reported only if the success
    * callback itself throws.
    */
   public void synchronize(final SynchronizationListener listener)
   {
      _conduit.post(new Runnable()
                    {
                       public void run()
                       {
                          try
                          {
                             listener.synchronizationSucceeded(ScheduledRemoveDevices.this);
                          }
                          catch (Exception e)
                          {
                             listener.synchronizationFailed(ScheduledRemoveDevices.this);
                          }
                       }
                    });
   }
}
