/*
 * Runs a setup wizard. The constructor reads the chosen step IDs from the passed table, and
 * buildPanel asks the conduit for one visual proxy per step, stacking the proxies as cards keyed
 * by their index under a sequence pane that drives navigation. initialize must run after
 * construction: it wires each proxy's events to this pane, seeds one status entry per step and
 * then selects step 0. eventOccurred is the hub for navigation, clean/dirty and
 * complete/incomplete events; it keeps per-step status and tells the sequence pane which steps are
 * done and which buttons apply. synchronize pushes every step's changes through the conduit and
 * saves the disable-setup checkbox. When a discovery step was chosen and confirmed, it also starts
 * discovery, whose progress arrives through event until the task reports complete or stopped.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.SequencePaneForSepupPane;
import com.dranotia.util.SequencePaneListener;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Listens to the sequence pane, which reports step clicks through setButtonIndex, and to conduit
 * objects, which call event with discovery progress.
 */
public class SetupPane extends MVPanel implements SequencePaneListener, EventListener
{
   /**
    * Checkbox taken from the constructor table under "setupDisable"; synchronize saves its state.
    */
   MVPCheckBox       _setupDisableCheckBox;

   SequencePaneForSepupPane _sequencePane;

   /**
    * Step IDs in wizard order, read from the constructor table under "selectedSteps"; their count
    * fixes _numberOfPanels.
    */
   Vector                               _selectedSteps;

   private JPanel                       _visualPanel;

   private CardLayout                   _cardPane;

   /**
    * Number of steps; eventOccurred compares the selected index with it to choose the navigation
    * string.
    */
   private int                          _numberOfPanels;

   private int                          _paneNumber;

   /**
    * Set by buildPanel when a selected step ID equals DISCOVERY_STEPID; synchronize offers
    * discovery only when this is true.
    */
   private boolean                      _discovery             = false;

   /**
    * Counts newDevice events during one discovery run; the count appears in the finish message and
    * is reset to zero once the task ends.
    */
   private int                          _discoveredCount       = 0;

   private int                          _removedCount          = 0;

   Hashtable                            _hash;

   static final String                  DISCOVERY_STEPID       = "DeviceDiscovery";

   /**
    * One Integer per step, in step order. initialize seeds each entry with 3, EVENT_INCOMPLETE
    * stores 9 and EVENT_COMPLETE stores 10; only entries equal to 9 keep the wizard incomplete.
    */
   Vector                               _stepStatus            = new Vector(5, 2);

   /**
    * Step proxies in the same order as the cards and _stepStatus, so list index equals card name
    * equals step index.
    */
   Vector                               _proxies               = new Vector(5, 1);

   /**
    * Per-step property tables passed to each proxy and to the sequence pane; panelSelection reads
    * the "Step" entry back by index.
    */
   Vector                               _panelVector           = new Vector(5, 1);

   /**
    * Last clean/dirty state reported by a step, re-broadcast to this pane's listeners after every
    * handled event.
    */
   private boolean                      _bClean;

   private boolean                      _bComplete;

   /**
    * Icons keyed by device category, filled once from the DeviceNode keys; the newDevice handler
    * picks the icon matching the device's category.
    */
   static HashMap                       _deviceTypeIcons       = new HashMap(5);

   /**
    * True only when the latest string EVENT_COMPLETE was "DiscoveryProfileChanged"; any other
    * string sets it back to false.
    */
   private boolean                      _profileConfigured     = false;

   /**
    * Set when the user confirms discovery in synchronize; it is never cleared afterwards.
    */
   private boolean                      _runDiscovery          = false;

   /**
    * Name of the global persistent-data object, fetched through the GetPersistentData rule and
    * cached for later saves.
    */
   private String                       _globalData            = null;

   /**
    * Discovery settings map received as an EVENT_CUSTOM payload; runDiscovery saves it and reads
    * its "id" entry.
    */
   private MapElem                      _map                   = null;

   static ImageIcon[]                   TAB_ICON               = new ImageIcon[4];

   /**
    * Runs once per class load. An IOException ends the block, so the tab icons or device icons
    * after the failing path are not loaded and the error is only printed.
    */
   static
   {
      try
      {
         TAB_ICON[0] = new ImageIcon(ImageLoader.getImage(
               "/graphics/tasks/WC.gif"));

         TAB_ICON[1] = new ImageIcon(ImageLoader
               .getImage("/graphics/printers.gif"));

         TAB_ICON[2] = new ImageIcon(ImageLoader
               .getImage("/graphics/tasks/JT.gif"));

         TAB_ICON[3] = new ImageIcon(ImageLoader
               .getImage("/graphics/tasks/SL.gif"));

         // Each DeviceNode key is a device category whose configured value is an image path.
         Enumeration dnList = _core.getKeys("DeviceNode");
         String iconPath = null;

         while (dnList.hasMoreElements())
         {
            String key = (String) dnList.nextElement();
            iconPath = _core.getValue("DeviceNode." + key);
            _deviceTypeIcons.put(key, new ImageIcon((ImageLoader
                  .getImage(iconPath))));
         }
      }
      catch (IOException iex)
      {
         System.err
               .println("Error loading DiscoveryPane icon: " + iex.getMessage());
      }
   }

   public SetupPane(OutputConduit conduit)
   {
      this(conduit, null);
   }

   /**
    * The table must hold "selectedSteps", and buildPanel also reads "font" and "setupDisable" from
    * it.
    */
   public SetupPane(OutputConduit conduit, Hashtable hash)
   {
      super(conduit);

      _hash = hash;
      _selectedSteps = (Vector) _hash.get("selectedSteps");

      buildPanel();
   }

   /**
    * Receives conduit observer callbacks registered by runDiscovery. taskStatus ends a run,
    * deviceRemoved only counts, and every other event name is treated as newDevice, with data
    * naming the device object.
    */
   public void event(String objName, String eventName, Element data)
   {
      if (eventName.equals("taskStatus"))
      {
         try
         {
            // The first child of the status element holds the state; any other state leaves the
            // observers in place.
            String status = data.getChild(0).stringValue();
            if (status.equals("complete") || status.equals("stopped"))
            {
               setEnabled(true);

               // UI messages and observer removal are posted through the conduit rather than done
               // inside the callback. Inside the Runnable, this is the Runnable itself, so it
               // becomes the event source.
               _conduit.post(new Runnable()
               {
                  public void run()
                  {
                     eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

                     RemoveObserverAdapter adapter = new RemoveObserverAdapter();

                     eventOccurred(this, VisualProxy._labels
                           .getString("DiscoveryFinished"),
                           MVEventListener.EVENT_STATUSMESSAGE);

                     eventOccurred(this, MessageFormat.format(VisualProxy._labels
                           .getString("DiscoveredXNewDevices"), new String[]
                     { String.valueOf(_discoveredCount) }),
                           MVEventListener.EVENT_DETAILMESSAGE);

                     eventOccurred(this, new String(),
                           MVEventListener.EVENT_NOTBUSY);

                     eventOccurred(this, new String(
                           "DiscoveryProfilePanel:discoveryComplete"),
                           MVEventListener.EVENT_CUSTOM);
                     _removedCount = 0;
                     _discoveredCount = 0;
                     // objName is the object that sent taskStatus, so the run's status observer is
                     // removed along with both deviceFactory observers.
                     _conduit.removeObserver(objName, "taskStatus",
                           SetupPane.this, adapter);
                     _conduit.removeObserver("deviceFactory", "deviceRemoved",
                           SetupPane.this, adapter);
                     _conduit.removeObserver("deviceFactory", "newDevice",
                           SetupPane.this, adapter);
                  }
               });
            }
         }
         catch (ObjectStoreException osex)
         {
         }
      }
      else if (eventName.equals("deviceRemoved"))
      {
         _removedCount++;
      }
      else
      // new Device
      {
         _discoveredCount++;

         _conduit.post(new Runnable()
         {
            public void run()
            {
               try
               {
                  // toString joins the text of the panel's labels, giving the detail message a
                  // text form, for example "Discovered: " followed by the device name and
                  // category.
                  JPanel p = new JPanel()
                  {
                     public String toString()
                     {
                        String str = "";
                        for (int i = 0; i < getComponentCount(); i++)
                           str += ((JLabel) getComponent(i)).getText();
                        return str;
                     }
                  };
                  p.setBackground(Color.white);
                  p.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                  p.add(new JLabel(VisualProxy._labels.getString("Discovered")
                        + ": "));
                  // The category read from "<device>.category" selects both the localized category
                  // label and the icon from _deviceTypeIcons.
                  String category = _conduit.getData(
                        data.stringValue() + ".category")
                        .stringValue();
                  String name = _conduit.callMethod(data.stringValue(),
                        "getName").stringValue()
                        + " ("
                        + VisualProxy._labels.getString(category)
                        + ")";
                  p.add(new JLabel(name, (ImageIcon) _deviceTypeIcons
                        .get(category), JLabel.LEADING));
                  eventOccurred(SetupPane.this, p, MVEventListener.EVENT_DETAILMESSAGE);
               }
               catch (OutputConduitException ocex)
               {
               }
            }
         });
      }
   }

   /**
    * Starts from the sequence pane's current index, so Next and Previous move relative to it.
    * Status updates use that index, which relies on initialize having filled _stepStatus with one
    * entry per step.
    */
   public boolean eventOccurred(Object source, Object data, int eventType)
   {
      boolean handled = false;
      int nextPaneIndex = _sequencePane.getSelectedIndex();

      // navigation, clean/dirty and step completion events are handled here
      if (eventType == MVEventListener.EVENT_SELECTION || eventType == MVEventListener.EVENT_CLEAN || eventType == MVEventListener.EVENT_DIRTY
            || eventType == MVEventListener.EVENT_COMPLETE || eventType == MVEventListener.EVENT_INCOMPLETE)
      {
         handled = true;

         switch (eventType)
         {
            case MVEventListener.EVENT_SELECTION:
               {
                  boolean okay = true;
                  // For example, with the second of three panels selected (index 1), "Next"
                  // selects index 2; panelSelection later shows card "2".
                  if (data.equals("Next"))
                  {
                     nextPaneIndex += 1;
                     _sequencePane.setSelectedIndex(nextPaneIndex);
                  }
                  else if (data.equals("Previous"))
                  {
                     nextPaneIndex -= 1;
                     _sequencePane.setSelectedIndex(nextPaneIndex);
                  }
                  else
                  {
                     try
                     {
                        // Numeric strings from setButtonIndex or initialize select that index
                        // directly. A step ID sent back by panelSelection fails to parse, so it is
                        // marked unhandled and forwarded to the proxies instead of causing another
                        // selection.
                        _sequencePane.setSelectedIndex(new Integer(
                              (String) data));
                     }
                     catch (NumberFormatException ex)
                     {
                        okay = false;
                        handled = false;
                     }
                  }
                  if (okay)
                  {
                     // Deferred so panelSelection reads the index the sequence pane settled on,
                     // after this event's status broadcast has finished.
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           panelSelection();
                        }
                     });
                  }
                  break;
               }

            case MVEventListener.EVENT_DIRTY:
               _bClean = false;
               break;

            case MVEventListener.EVENT_CLEAN:
               _bClean = true;
               break;

            case MVEventListener.EVENT_INCOMPLETE:
               _bComplete = false;
               // Marks the step at the current index, not the sending step, since every step event
               // arrives while its card is shown.
               _stepStatus.setElementAt(new Integer(9),
                     nextPaneIndex);
               break;

            case MVEventListener.EVENT_COMPLETE:
               {
                  if (data instanceof String)
                  {
                     if (data.equals("DiscoveryProfileChanged"))
                     {
                        _profileConfigured = true;
                     }
                     else
                     {
                        _profileConfigured = false;
                     }
                  }

                  _stepStatus
                        .setElementAt(new Integer(10),
                              nextPaneIndex);
                  _bComplete = true;
                  // Recomputes overall completeness: any entry equal to 9 makes it false.
                  // Untouched entries hold 3, so they don't block completion.
                  Enumeration statusEnum = _stepStatus.elements();

                  while (statusEnum.hasMoreElements())
                  {
                     Integer status = (Integer) statusEnum.nextElement();

                     if (_bComplete == true
                           && status.intValue() == 9)
                        _bComplete = false;
                  }
                  break;
               }

            default:
               break;
         }

         // Even a forwarded step-ID selection passes through here, so listeners get the
         // clean/dirty state again after every handled event.
         if (_bClean)
            super.eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
         else
            super.eventOccurred(this, new String(),
                  MVEventListener.EVENT_DIRTY);

         int lastPane = _numberOfPanels - 1;
         String nav = new String();

         // With four panels: index 0 gives "Next", index 3 gives "Back" and indexes 1 and 2 give
         // "BackNext". A single panel gives "", because index 0 is tested first.
         if (nextPaneIndex == 0)
         {
            if (_numberOfPanels == 1)
               nav = new String("");
            else
               nav = new String("Next");
         }
         else if (nextPaneIndex == lastPane)
            nav = new String("Back");
         else
            nav = new String("BackNext");

         // The sequence pane, registered in initialize, receives the step index followed by the
         // navigation string, each as COMPLETE or INCOMPLETE.
         if (_bComplete)
         {
            super.eventOccurred(this, new String(new Integer(nextPaneIndex)
                  .toString()), MVEventListener.EVENT_COMPLETE);

            super.eventOccurred(this, nav, MVEventListener.EVENT_COMPLETE);
         }
         else
         {
            // When the wizard as a whole is incomplete, the current step is still reported by its
            // own status, and only the navigation string is sent as INCOMPLETE.
            if (((Integer) _stepStatus.elementAt(nextPaneIndex)).intValue() == 9)
               super.eventOccurred(this, new String(new Integer(nextPaneIndex)
                     .toString()), MVEventListener.EVENT_INCOMPLETE);

            else
               super.eventOccurred(this, new String(new Integer(nextPaneIndex)
                     .toString()), MVEventListener.EVENT_COMPLETE);

            super.eventOccurred(this, nav, MVEventListener.EVENT_INCOMPLETE);
         }
      }

      // keep the discovery map and don't pass the event on
      if (eventType == MVEventListener.EVENT_CUSTOM && data instanceof MapElem)
      {
         _map = (MapElem) data;
         handled = true;
      }

      if (!handled)
      {
         return super.eventOccurred(source, data, eventType);
      }
      else
      {
         return true;
      }
   }

   public String getTitle()
   {
      return _labels.getString("MarkVisionSetup");
   }

   /**
    * Must run after the constructor, because _proxies and _sequencePane are filled by buildPanel.
    * Each proxy's message, busy, dirty/clean, complete/incomplete and custom events come here, and
    * each proxy in turn hears this pane's selection events.
    */
   public void initialize()
   {
      int index = 0;
      Enumeration proxies = _proxies.elements();

      while (proxies.hasMoreElements())
      {
         VisualProxy proxy = (VisualProxy) proxies.nextElement();

         for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            proxy.registerForEvent(i, this);

         proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
         proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
         proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
         proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
         proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
         proxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
         proxy.registerForEvent(MVEventListener.EVENT_CUSTOM, this);
         registerForEvent(MVEventListener.EVENT_SELECTION, proxy);
         // One status entry per proxy, added here rather than in buildPanel, so _stepStatus and
         // _proxies keep the same order.
         _stepStatus.addElement(new Integer(3));
         index++;
      }

      registerForEvent(MVEventListener.EVENT_COMPLETE, _sequencePane);
      registerForEvent(MVEventListener.EVENT_INCOMPLETE, _sequencePane);

      // Runs after registration is done. The empty-string COMPLETE marks the current step 10 and
      // clears _profileConfigured, and selecting "0" then shows the first card and announces its
      // step.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
            eventOccurred(this, new String("0"), MVEventListener.EVENT_SELECTION);
         }
      });
   }

   /**
    * Required by SequencePaneListener; button state is driven by the COMPLETE and INCOMPLETE
    * events sent to the sequence pane instead.
    */
   public void setButtonState(boolean state)
   {
   }

   /**
    * Called by the sequence pane on a step click; the numeric string selects that index directly.
    */
   public void setButtonIndex(int index)
   {
      eventOccurred(this, new Integer(index).toString(), MVEventListener.EVENT_SELECTION);
   }

   /**
    * Undoes initialize registration by registration and shuts each proxy down before the parent
    * class shuts down.
    */
   public void shutDown()
   {
      _sequencePane.removeSequencePaneListener(this);
      Enumeration e = _proxies.elements();
      VisualProxy p;

      while (e.hasMoreElements())
      {
         p = (VisualProxy) e.nextElement();

         for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            p.unregisterForEvent(i, this);

         p.unregisterForEvent(MVEventListener.EVENT_BUSY, this);
         p.unregisterForEvent(MVEventListener.EVENT_NOTBUSY, this);
         p.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
         p.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
         p.unregisterForEvent(MVEventListener.EVENT_COMPLETE, this);
         p.unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, this);
         p.unregisterForEvent(MVEventListener.EVENT_CUSTOM, this);
         unregisterForEvent(MVEventListener.EVENT_SELECTION, p);
         p.shutDown();
      }

      unregisterForEvent(MVEventListener.EVENT_COMPLETE, _sequencePane);
      unregisterForEvent(MVEventListener.EVENT_INCOMPLETE, _sequencePane);

      super.shutDown();
   }

   /**
    * The confirmation dialog is shown only when a discovery step was chosen and the last step
    * completion reported "DiscoveryProfileChanged".
    */
   public void synchronize(SynchronizationListener l)
   {
      {
         System.out.println("Discovery=" + _discovery + ", profileConfigured="
               + _profileConfigured);
         if (_discovery && _profileConfigured)
         {
            // The dialog runs on the calling thread before any work is posted.
            // Once set, _runDiscovery stays true for later synchronizations.
            if (JOptionPane.showConfirmDialog(
                  this,
                  "  " + _labels.getString("Setup.StartDiscovery"),
                  getTitle(), JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
            {
               _runDiscovery = true;
            }
         }
         // Proxies synchronize in step order, and success is reported before discovery starts and
         // before the checkbox state is saved. An exception from the save only prints, while
         // another exception reports failure.
         _conduit.post(new Runnable()
         {
            public void run()
            {
               try
               {
                  Enumeration e = _proxies.elements();
                  VisualProxy p;
                  while (e.hasMoreElements())
                  {
                     p = (VisualProxy) e.nextElement();
                     p.synchronize(l);
                  }

                  if (l != null)
                  {
                     l.synchronizationSucceeded(SetupPane.this);
                  }

                  if (_runDiscovery && _map != null)
                  {
                     runDiscovery();
                  }

                  try
                  {
                     if (_globalData == null)
                     {
                        // Looked up only once; runDiscovery may already have refreshed
                        // _globalData.
                        _globalData = _conduit.callRule("GetPersistentData",
                              new ListElem().add("global")).stringValue();

                     }

                     _conduit.callMethod(_globalData, "putData",
                           new ListElem().add("MarkVision").add(
                                 "DisableSetupDialog").add(
                                 _setupDisableCheckBox.isSelected()));

                  }
                  catch (OutputConduitException e2)
                  {
                     System.err
                           .println("Fail to save the status of Setup Wizard disabling status: "
                                 + e2);
                     e2.printStackTrace();
                  }

               }
               catch (Exception ex)
               {
                  if (l != null)
                  {
                     l.synchronizationFailed(SetupPane.this);
                  }
               }
            }
         });
      }

      // Sent right away, before the posted work has run.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

   }

   /**
    * Sizes the wizard to fit within 90% of the screen. Cards are named by their index as a string,
    * the name panelSelection and the initial show use. Each proxy must be a JComponent.
    */
   protected void buildPanel()
   {
      setLayout(new BorderLayout(0, 0));

      Dimension _dimension = Toolkit.getDefaultToolkit().getScreenSize();

      int maxWidth = (int) (0.90d * _dimension.width);
      int maxHeight = (int) (0.90d * _dimension.height);

      int panelWidth = 800;
      int panelHeight = 620;
      int sequencePaneHeight = 100;

      final int SPACE = 20;
      final int SPACE_OTHERS = 70;

      boolean notEnoughWidth = false;
      boolean notEnoughHeight = false;

      // On an 800x600 screen, maxWidth is 720, which is at most 820, so the width becomes 700 and
      // notEnoughWidth is set. maxHeight is 540, at most 690, so the height becomes 470.
      if (maxWidth <= (panelWidth + SPACE))
      {
         panelWidth = maxWidth - SPACE;
         notEnoughWidth = true;
      }

      if (maxHeight <= (panelHeight + SPACE_OTHERS))
      {
         panelHeight = maxHeight - SPACE_OTHERS;
         notEnoughHeight = true;
      }

      Dimension sequencePaneDim = new Dimension(panelWidth, sequencePaneHeight);
      final Dimension panelDim = new Dimension(panelWidth, panelHeight);

      _numberOfPanels = _selectedSteps.size();

      _paneNumber = 0; // Always start from first page.

      JPanel dummyPanel = new JPanel();
      _cardPane = new CardLayout(10, 10);
      _visualPanel = new JPanel(_cardPane);
      Vector labelVec;
      String stepText;

      Enumeration stepEnum = _selectedSteps.elements();
      int indx = 0;
      String fontFamily = (new JLabel(" ")).getFont().getName();
      Font _bigFont = FontFactory.getInstance().getFont(
            fontFamily, Font.PLAIN, 13);
      Font _smallFont = FontFactory.getInstance().getFont(fontFamily,
            Font.PLAIN, 11);
      Font font = (Font) _hash.get("font");
      Integer fontSize = new Integer(12);

      while (stepEnum.hasMoreElements())
      {
         String stepID = (String) stepEnum.nextElement();

         if (stepID.equals(DISCOVERY_STEPID))
         {
            _discovery = true;
         }

         // Step numbers shown to the user start at 1, while the "Index" entry and card names start
         // at 0.
         stepText = MessageFormat.format(_labels.getString("Step"),
               new String[]
               { new Integer(indx + 1).toString() })
               + " ";

         labelVec = new Vector(1, 2);
         String name = "SetupWizard.Panels." + stepID;

         // Label texts for a step come from the core keys under
         // "SetupWizard.Panels.<stepID>.labels".
         for (Enumeration e = _core.getKeys(name + ".labels"); e
               .hasMoreElements();)
         {
            String key = (String) e.nextElement();
            labelVec.add(_core.getValue(name + ".labels." + key));
         }
         Hashtable hash = new Hashtable();
         hash.put("Step", stepID);
         hash.put("Label", labelVec);
         hash.put("Index", new Integer(indx));
         hash.put("stepText", stepText);
         hash.put("bigFont", _bigFont);
         hash.put("smallFont", _smallFont);
         hash.put("font", font);
         hash.put("FontSize", fontSize);
         hash.put("notEnoughWidth", new Boolean(notEnoughWidth));
         hash.put("notEnoughHeight", new Boolean(notEnoughHeight));
         hash.put("descriptionColor", new Color(222, 231, 255));
         _panelVector.add(hash);
         VisualProxy proxy = null;

         // createPanels
         proxy = _conduit.requestVisualProxy("clientui.setup." + stepID
               + "Panel", hash);
         _visualPanel.add((JComponent) proxy, new Integer(indx).toString());

         _proxies.add(proxy);

         indx++;
      }

      // table pane----------------------------------------------

      _sequencePane = new SequencePaneForSepupPane(_conduit,
            _numberOfPanels, _panelVector);

      _sequencePane.addSequencePaneListener(this);

      // Preferred, minimum and maximum are all the same size, so the sequence pane keeps a fixed
      // height of 100.
      _sequencePane.setPreferredSize(sequencePaneDim);
      _sequencePane.setMinimumSize(sequencePaneDim);
      _sequencePane.setMaximumSize(sequencePaneDim);

      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      dummyPanel.setLayout(gbl);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      dummyPanel.add(_sequencePane, gbc);

      // Paints four light-gray bars 5 pixels wide, set in 5 pixels from the edges. The insets are
      // zero, so only the CardLayout gaps of 10 keep the cards clear of the bars.
      _visualPanel.setBorder(new Border()
      {
         public void paintBorder(Component c, Graphics g, int x, int y,
               int width, int height)
         {
            g.setColor(new Color(224, 224, 224));
            g.fillRect(x + 5, y + 5, width - 10, 5);
            g.fillRect(x + width - 10, y + 5, 5, height - 10);
            g.fillRect(x + 5, height - 10, width - 10, 5);
            g.fillRect(x + 5, y + 5, 5, height - 10);
         }

         public Insets getBorderInsets(Component c)
         {
            return new Insets(0, 0, 0, 0);
         }

         public boolean isBorderOpaque()
         {
            return true;
         }
      });

      if (_paneNumber == 0)
      {
         _cardPane.show(_visualPanel, "0");
      }

      // The card area goes in the second row with weighty 1, so it takes all extra height while
      // the sequence pane row keeps its size.
      gbc.gridy++;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      dummyPanel.add(_visualPanel, gbc);
      this.add(dummyPanel, BorderLayout.CENTER);

      _setupDisableCheckBox = (MVPCheckBox) _hash.get("setupDisable");
      JPanel southPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 30, 0));

      southPane.add(_setupDisableCheckBox);

      this.add(southPane, BorderLayout.SOUTH);

      this.setMinimumSize(panelDim);
      this.setPreferredSize(panelDim);

   }

   /**
    * Shows the card for the sequence pane's current index, then sends that step's ID as a
    * selection; eventOccurred forwards it to the proxies because it is not a number.
    */
   void panelSelection()
   {
      int index = _sequencePane.getSelectedIndex();

      _cardPane.show(_visualPanel, new Integer(index).toString());

      Hashtable hash = (Hashtable) _panelVector.elementAt(index);
      String stepID = "";
      stepID = (String) hash.get("Step");

      eventOccurred(this, stepID, MVEventListener.EVENT_SELECTION);
   }

   /**
    * Requires _map to be non-null, which synchronize checks. A failure to save the settings is
    * reported as an error but discovery is still attempted.
    */
   private void runDiscovery()
   {
      try
      {
         _globalData = _conduit.callRule("GetPersistentData",
               new ListElem().add("global")).stringValue();
         _conduit.callMethod(_globalData, "putData", new ListElem().add(
               "MarkVision").add("AddDevicesSettings").add(_map));
      }
      catch (OutputConduitException e)
      {
         eventOccurred(this, _labels
               .getString("ErrorApplyingDiscoveryChanges"),
               MVEventListener.EVENT_ERRORMESSAGE);
      }

      try
      {
         // The unique ID from the Discovery service becomes the taskId in the run request.
         StringElem taskId = (StringElem) _conduit.callRule("CallService",
               new ListElem().add("Discovery").add("GetUniqueId").add(
                     new ListElem().add("MDID")));

         MapElem data = new MapElem();
         data.addChild("taskId", taskId);
         // A non-empty map makes this a profile run. The profile ID comes from the map's "id"
         // entry, or, when that entry is missing, from the persisted SetupDiscoveryProfileId
         // value.
         if (_map.getNumChildren() != 0)
         {
            data.addChild("type", new StringElem("profile"));
            String profileId = null;
            try
            {
               profileId = ((StringElem) _map.getChild("id")).stringValue();
            }
            catch (NoSuchElementException nsee)
            {
            }
            if (profileId == null)
            {
               String guid = _conduit.callRule("GetPersistentData",
                     new ListElem().add("global")).stringValue();
               IntegerElem id = (IntegerElem) _conduit.callMethod(guid,
                     "getData", new ListElem().add("MarkVision").add(
                           "SetupDiscoveryProfileId"));
               profileId = id.stringValue();
            }
            data.addChild("profileId", new StringElem(profileId));
         }
         // Observers are added before the run starts, so taskStatus and device events from the
         // task reach event; the taskStatus handler removes them when the task completes or stops.
         _conduit.addObserver("discoveryService", "taskStatus", this);
         _conduit.addObserver("deviceFactory", "deviceRemoved", this);
         _conduit.addObserver("deviceFactory", "newDevice", this);
         eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
         eventOccurred(this, _labels.getString("StartingDiscovery"),
               MVEventListener.EVENT_STATUSMESSAGE);
         _conduit.callRule("CallService", new ListElem().add("Discovery").add(
               "Control").add(new ListElem().add("run").add(data)));
      }

      catch (OutputConduitException e)
      {
         // Clears the busy state set above, in case the failure came after the busy event was
         // sent.
         eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
         eventOccurred(this, _labels.getString("DiscoveryFailed"),
               MVEventListener.EVENT_ERRORMESSAGE);
      }
   }
}
