/*
 * Lets the user run device discovery with the settings held in a DiscoveryTabs proxy, watch
 * devices appear, stop a running discovery and save the settings as a named profile. initialize
 * loads the settings from a global persistent data store under MarkVision/AddDevicesSettings, and
 * saveSettings writes them back. onStart asks the Discovery service for a task id, records it in
 * the active-discovery list, adds observers and sends the run request. The conduit then delivers
 * taskStatus, newDevice and deviceRemoved notifications to event, which counts devices, sends
 * status and detail messages and, when the task ends, removes the id and the observers. onStop
 * removes the observers, sends a stop request and does the same id cleanup in its success
 * callback, while eventOccurred and these paths decide when the Start, Stop and SaveAsProfile
 * buttons are enabled.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.MarkVisionPanel;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel used to discover new devices.
 */
public class DiscoverDevicesPanel extends MVPanel implements EventListener {
	/**
	 * Icons keyed by device type name, shared by all instances and filled once by the static block
	 * below. event looks them up by a device's category; a category with no entry yields a null
	 * icon, so that label shows text only.
	 */
	static HashMap _deviceTypeIcons = new HashMap(5);
  /**
   * Settings tabs for discovery. Every use casts it to DiscoveryTabs and the constructor adds it
   * as a Component, so requestVisualProxy must return a DiscoveryTabs component.
   */
  VisualProxy        _discoveryProxy;
  MVPButton          _startButton;
  MVPButton          _stopButton;
  MVPButton          _saveAsProfileButton;
  MapElem            _currentDiscoverySettings = new MapElem();
  /**
   * Cleared when a task reports complete or stopped and when a stop request succeeds.
   */
  boolean            _bSynchronizing = false;
  /**
   * Id sent with the stop request. It is set on each start, and onStop replaces it with the last
   * entry of the active-discovery list when that list is not empty.
   */
  String            _activeDiscoveryId = null;
  /**
   * Task id from the most recent start, null until the first start. event and onStop compare it
   * with the entries of the active-discovery list to find which entry to remove.
   */
  StringElem         seTaskId ;
  
  static
  {
    // Each key under DeviceNode is a device type whose value is the path of its image. An
    // IOException ends the loop, so every type after the failing one gets no icon.
    try {
      // Get the lists of device icons.
      Enumeration keys  = _core.getKeys("DeviceNode");
      while(keys.hasMoreElements())
      {
        String type = (String)keys.nextElement();
      	_deviceTypeIcons.put(type, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + type))));
      }
    } catch (IOException ioe) {
      System.err.println("Error loading DiscoveryPane icon: " + ioe.getMessage());
    }
  }

  /**
   * Counts every event that is neither taskStatus nor deviceRemoved, for the finish message. Both
   * counters go back to zero when a task reports complete or stopped.
   */
  int _discoveredCount = 0;
  int _removedCount = 0;
  
  /**
   * Constructor.
   */
  public
  DiscoverDevicesPanel(OutputConduit conduit)
  {
    // Builds a two-row grid. The discovery tabs fill row 0 across three columns, and row 1 holds
    // the left-aligned Start/Stop panel and the right-aligned SaveAsProfile panel. All three
    // buttons start disabled; initialize and the EVENT_DIRTY handling enable them later.
    super(conduit);
    this.setLayout(new GridBagLayout());
    this.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    // Create the discovery preference panel
    _discoveryProxy = _conduit.requestVisualProxy(
       "clientui.device.discovery.DiscoveryTabs");

    // Listen for changes which might affect the Start button
    for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
    {
      // Registering for the whole message range plus the busy, not-busy, dirty and clean events
      // routes the tabs' notifications into eventOccurred, where EVENT_DIRTY decides whether Start
      // can be pressed.
      _discoveryProxy.registerForEvent(i, this);
    }
    _discoveryProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
    _discoveryProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
    _discoveryProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
    _discoveryProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

    // Layout the profile editor
    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.fill = GridBagConstraints.BOTH;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 1.0;
    gc.weighty = 1.0;
    gc.gridwidth = 3;

    this.add((Component)_discoveryProxy, gc);

    // Add the "Start" button
    JPanel startPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    startPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    _startButton = new MVPButton("Start");
    _startButton.setEnabled(false);
    _startButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onStart();
        }
      });
    
    _startButton.setEnabled(false);
    startPanel.add(_startButton);
    
    // Add the "Stop" button
    _stopButton = new MVPButton("Stop");
    _stopButton.setEnabled(false);
    _stopButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onStop();
        }
      });
    startPanel.add(_stopButton);
    // Add the "SaveAsProfile" button
    JPanel saveProfile = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    saveProfile.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    _saveAsProfileButton = new MVPButton("SaveAsProfile");
    _saveAsProfileButton.setEnabled(true);
    _saveAsProfileButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onSaveAsProfile();
        }
      });
    _saveAsProfileButton.setEnabled(false);
    saveProfile.add(_saveAsProfileButton);

    // Add the button panels along the bottom of the panel
    gc.anchor = GridBagConstraints.SOUTH;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridy++;
    gc.weightx = 1.0;
    // Zero vertical weight keeps the button row at its preferred height, so any extra height goes
    // to the tabs in row 0.
    gc.weighty = 0;
    gc.gridwidth = 1;
    this.add(startPanel, gc);
    // Same row, next column: gridy stays at 1, so the SaveAsProfile panel sits beside the
    // Start/Stop panel.
    gc.gridx = 1;
    this.add(saveProfile, gc);
  }


  /**
   * Initializes the panel with the current preferences.
   */
  public void
  initialize()
  {
    // Get the preferences.
    MapElem preferences = null;

    // A MethodException, RuleException or ObjectStoreException is printed and leaves preferences
    // null, so only the defaults set below apply.
    try {
      String persistentDataStoreId = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      preferences = (MapElem)_conduit.callMethod( persistentDataStoreId,
                                                  "getData", new ListElem().add("MarkVision").add("AddDevicesSettings"));
    }
    catch (MethodException e) {
      System.out.println("Caught MethodException  :" + e.getMessage());
    }
    catch (RuleException e) {
      System.out.println("Caught RuleException :" + e.getMessage());
    }
    catch (ObjectStoreException e) {
      System.out.println("Caught ObjectStoreException:" + e.getMessage());
    }

    // Now check to see if the DiscoveryTabs can initialize
    ((DiscoveryTabs)_discoveryProxy).setDefaults();
    // Defaults are set first, so the stored values overlay them rather than being replaced by
    // them.
    if (preferences != null)
      ((DiscoveryTabs)_discoveryProxy).setData(preferences);

    // See if we already have tasks running in the background
    if (((DiscoveryTabs)_discoveryProxy).hasIncludes())
    {
      try
      {
        // A non-empty active-discovery list means a task is still running from earlier, so only
        // Stop is offered. An empty list, or any failure of the rule, offers Start instead.
        ListElem elem = (ListElem)_conduit.callRule(
          "GetActiveDiscoveryId", new ListElem());
        if (elem.getNumChildren() > 0)
        {
          this._startButton.setEnabled(false);
          this._stopButton.setEnabled(true);
        }
        else
        {
          this._startButton.setEnabled(true);
          this._stopButton.setEnabled(false);
        }
      }
      catch (Exception e)
      {
        this._startButton.setEnabled(true);
        this._stopButton.setEnabled(false);
      }
    }

    // Prime the eventOccurred method
    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    // Neither this EVENT_COMPLETE nor the EVENT_CLEAN sent just before it is handled by the
    // override below, so both go to the superclass handler.
    eventOccurred(this, new String("Next"), MVEventListener.EVENT_COMPLETE);
  }

  /**
   * Saves the current tab settings through saveSettings, which also sends EVENT_CLEAN.
   */
  public void
  shutDown()
  {
    saveSettings();
  }
  
  /**
   * Enables or disables the tabs and the Start button together. Stop is left as it is, so the code
   * that ends a task sets Stop separately.
   */
  public void
  setEnabled(boolean flag)
  {
    ((DiscoveryTabs)_discoveryProxy).setEnabled(flag);
    _startButton.setEnabled(flag);
  }

  /**
   * Receives the conduit's observer notifications. A taskStatus whose first child is complete or
   * stopped ends the task, deviceRemoved only raises _removedCount, and every other event name is
   * treated as a discovered device whose data string names the device object. Work that calls the
   * conduit or builds rows is handed to _conduit.post.
   */
  public void
  event( final String objName, String eventName, Element data )
  {
    if (eventName.equals("taskStatus"))
    {
      // Task is done if status == "complete" or "stopped"
      try 
      {
        // The status comes from child 0. An ObjectStoreException here is swallowed, which leaves
        // the buttons and observers unchanged, and any other status does nothing beyond the
        // garbage collection in finally.
        String status = data.getChild(0).stringValue();
          if ((status.equals("complete")) ||
              (status.equals("stopped")))
        {
          // Enables the tabs and Start at once, before the posted cleanup runs.
          setEnabled(true);
          // Task is complete
          _conduit.post(
            new Runnable() 
            {
              public void 
              run() 
              {
                _bSynchronizing = false;
                RemoveObserverAdapter listener = new RemoveObserverAdapter();


                // Inside this Runnable, this is the Runnable itself. It is passed as the event
                // source, while the call resolves to the panel's eventOccurred.
                eventOccurred( this,
                               new String(VisualProxy._labels.getString("DiscoveryFinished")),
                               MVEventListener.EVENT_STATUSMESSAGE );
  
                // The count is formatted before the reset below. For example, three device events
                // fill DiscoveredXNewDevices with 3.
                eventOccurred( this,
                               MessageFormat.format(VisualProxy._labels.getString("DiscoveredXNewDevices"),String.valueOf(_discoveredCount)),
                               MVEventListener.EVENT_DETAILMESSAGE
                             );
                
                // kill the task spinner status icon
                eventOccurred( this, new String(), 
                     MVEventListener.EVENT_NOTBUSY);
                
                DiscoverDevicesPanel.this.eventOccurred( this,
                               new String("DiscoverDevicesPanel:discoveryComplete"),
                               MVEventListener.EVENT_CUSTOM
                             );
                

                // Both counters are reset so the next run counts from zero.
                _discoveredCount = _removedCount = 0;
                 try {
                	    // Removes this task's id from the active-discovery list. The rule takes
                	    // the entry's position, not the id, so the loop looks for the index whose
                	    // value equals seTaskId and stops at the first match.
                	    ListElem elem = (ListElem)_conduit.callRule(
                	      "GetActiveDiscoveryId", new ListElem());
                	    int numDiscoveries = elem.getNumChildren();
                	    if(numDiscoveries>0)
                	    {
                	     for (int i=0; i<numDiscoveries; i++)
                	      {
                	        if(elem.getChild(i).stringValue().equals(seTaskId.stringValue()))
                	        {
                	          _conduit.callRule("RemoveActiveDiscoveryId",
                	        	        new ListElem().add(i));
                	          break;
                	        }
                	      }
                	    }
                	  }
                 catch (Exception e)
                 {
                	   e.printStackTrace();
                	 }
                 // Button changes are queued on the Swing event thread.
                 SwingUtilities.invokeLater(new Runnable()
                 {
                   public void
                   run()
                   {
                     _startButton.setEnabled(true);
                     _stopButton.setEnabled(false);
                   }
                 });

                // Removes the three observers that onStart added. The taskStatus observer is
                // removed under the notifying object's name, passed in as objName.
                _conduit.removeObserver(objName, "taskStatus",
                 DiscoverDevicesPanel.this, listener);
                _conduit.removeObserver("deviceFactory", "deviceRemoved",
                                        DiscoverDevicesPanel.this, listener);
                _conduit.removeObserver("deviceFactory", "newDevice",
                                        DiscoverDevicesPanel.this, listener);
              }
            }
          );
        }
      }
      catch (ObjectStoreException e)
      {}
      finally
      {
        // Run the garbage collector.
        Runtime.getRuntime().gc();
      }

    }
    // Deleted devices
    else if (eventName.equals("deviceRemoved"))
    {
       // Only counted. The count is reset together with _discoveredCount when the task ends.
       _removedCount++;
    }
    else // Discovered devices
    {
      // Any event other than taskStatus and deviceRemoved lands here, including newDevice.
      _discoveredCount++;
      // Create a new label
        _conduit.post(
          new Runnable() {
            public void
            run()
            {
              // If the category or name lookup throws OutputConduitException, the row is dropped
              // without a message.
              try
              {
                // Each discovered device clears the busy indicator before its row is added.
                DiscoverDevicesPanel.this.eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY);

                // The row's toString joins the text of its labels, for example Discovered:
                // followed by the device name and its category in brackets. The cast to JLabel
                // holds because only JLabels are added to this panel.
                JPanel panel = new JPanel()
                {
                  public String toString()
                  {
                    String ret = "";
                    for (int i=0; i<this.getComponentCount(); i++)
                    {
                      ret += ((JLabel)this.getComponent(i)).getText();
                    }
                    return ret;
                  }
                };
                panel.setBackground(Color.white);
                panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                panel.add(
                  new JLabel(
                    VisualProxy._labels.getString("Discovered") + ": ")
                );

                
                // Get the device's category
                String category = _conduit.getData(
                  data.stringValue() + ".category").stringValue();
                // Add the label for the device.
                panel.add(
                  new JLabel(
                    _conduit.callMethod(
                        data.stringValue(), "getName").stringValue() +
                        " (" + VisualProxy._labels.getString(category) + ")",
                        (ImageIcon)_deviceTypeIcons.get(category),
                        JLabel.LEADING)
                );
                // The row panel itself is the argument of the detail message, so whatever shows
                // the message receives the components and not just text.
                DiscoverDevicesPanel.this.eventOccurred(
                  DiscoverDevicesPanel.this, panel, MVEventListener.EVENT_DETAILMESSAGE);
              }
              catch (OutputConduitException oce)
              {;}
            }
          }
        );
    }
  }

  /**
   * Handles only EVENT_DIRTY. Start and SaveAsProfile are enabled exactly when the tabs have
   * includes, and false is returned without passing the event on. Every other event goes to the
   * superclass.
   */
  public boolean
  eventOccurred(Object source, Object argument, int eventID)
  {
    if (eventID == MVEventListener.EVENT_DIRTY)
    {    
      if (((DiscoveryTabs)_discoveryProxy).hasIncludes())
      {
        _startButton.setEnabled(true);
        _saveAsProfileButton.setEnabled(true);
      }
      else
      {
        _startButton.setEnabled(false);
        _saveAsProfileButton.setEnabled(false);
      }
      return false;
    }
    else
      return super.eventOccurred(source, argument, eventID);
  }

  public void
  saveSettings()
  {
    // Writes the tab data back to the same store path that initialize reads. On failure an error
    // message is sent, and EVENT_CLEAN follows in either case.
    MapElem preferences = ((DiscoveryTabs)_discoveryProxy).getData();

    try {
      String persistentDataStoreId = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
    	
      _conduit.callMethod(persistentDataStoreId,
                          "putData", new ListElem().add("MarkVision").add("AddDevicesSettings").add(preferences));
    }
    catch (OutputConduitException oce) {
      eventOccurred(this, _labels.getString("ErrorApplyingDiscoveryChanges"), MVEventListener.EVENT_ERRORMESSAGE);
    }

    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  /**
   * Starts a discovery with the current tab data. Settings that contain IP_UNICAST or
   * SLP_MULTICAST start at once; any other settings first need the user to confirm
   * ApplyProfileConfirmation. Both start paths post the same sequence of calls.
   */
  protected void
  onStart()
  {
    // Read before posting and captured as final, so the posted task uses the settings as they were
    // when Start was pressed.
    final MapElem mData = ((DiscoveryTabs)_discoveryProxy).getData();
    
    /* Disable Start button and Enable Stop button
     * when start is pressed */
    SwingUtilities.invokeLater(new Runnable()
    {
      // Queued on the Swing event thread, so Stop becomes available without waiting for the start
      // request.
      public void
      run()
      {
        _startButton.setEnabled(false);
        _stopButton.setEnabled(true);
      }
    });

    // The two protocol keys are tested by presence only; their values are not read here.
    MapElem protocolSettings = (MapElem)mData.getChild("protocolSettings");
    // If this is a vanilla setting, don't ask about it.
    if ((protocolSettings.hasChild("IP_UNICAST")) ||
        (protocolSettings.hasChild("SLP_MULTICAST")))
    {
      _conduit.post(
        new Runnable()
        {
          public void
          run()
          {
        	try{
        		// The Discovery service returns a unique task id for the MDID argument. The run
        		// map carries it as taskId, and adds type specified and the full settings only
        		// when the settings map is not empty.
        		seTaskId = 	 (StringElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));
        		MapElem aMap = new MapElem(); 
        		aMap.addChild("taskId", seTaskId);
        	    if(mData.getNumChildren()!=0)
        	    {
        	      aMap.addChild("type", new StringElem("specified"));
        	      aMap.addChild("discoverySettings", mData);
        	    }

        	    // The id is stored locally and passed to ChangeActiveDiscoveryID before the run
        	    // request, so onStop and the completion branch of event can find it.
        	    _activeDiscoveryId = seTaskId.stringValue();
        	    _conduit.callRule(
        	        "ChangeActiveDiscoveryID", new ListElem().add(seTaskId.stringValue()));

        	    // Observers are added before the run request is sent, so the status and device
        	    // events the run produces have a listener.
        	    _conduit.addObserver("discoveryService", "taskStatus",
        	        DiscoverDevicesPanel.this);
        	    _conduit.addObserver("deviceFactory", "deviceRemoved",
        	        DiscoverDevicesPanel.this);
        	    _conduit.addObserver("deviceFactory", "newDevice",
        	        DiscoverDevicesPanel.this);

        	    // EVENT_BUSY starts the task spinner. A complete or stopped taskStatus, or one of
        	    // the failure paths below, sends NOTBUSY to stop it.
        	    DiscoverDevicesPanel.this.eventOccurred(this,
        	        new String(), MVEventListener.EVENT_BUSY);
        	    
        		DiscoverDevicesPanel.this.eventOccurred(this, 
                    new String(VisualProxy._labels.getString("StartingDiscovery")), MVEventListener.EVENT_STATUSMESSAGE);
              // The run request itself: Control with the arguments run and the task map.
              _conduit.callRule("CallService", 
                  new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(aMap)));
          	}
            catch (RuleException e)
            {
            	System.out.println("DiscoverDevicesPanel:RuleException");
                String exceptionString = e.getDetail().toString();
                // Only details starting with this prefix produce the device limit message; any other
                // rule failure is reported as a failed discovery.
                if ( exceptionString.startsWith("core.ObjectStoreException:") ) {
                  // The detail text from a fixed offset of 54 characters onward is placed between
                  // the DevicesLimit and DevicesReached labels.
                  String tempString = exceptionString.substring(54);

                  DiscoverDevicesPanel.this.eventOccurred(this,new String(), MVEventListener.EVENT_NOTBUSY);
                  DiscoverDevicesPanel.this.eventOccurred(this,
                     VisualProxy._labels.getString("DevicesLimit") + tempString +
                     VisualProxy._labels.getString("DevicesReached"),
                     MVEventListener.EVENT_ERRORMESSAGE);
                }
                else {
                  discoveryFailed();
                }
            }
            catch (OutputConduitException oce) {
            	// A conduit failure clears the spinner and reports DiscoveryFailed. Unlike
            	// discoveryFailed, it does not swap the Start and Stop buttons back.
            	DiscoverDevicesPanel.this.eventOccurred(this,new String(), MVEventListener.EVENT_NOTBUSY);
              DiscoverDevicesPanel.this.eventOccurred(this,VisualProxy._labels.getString("DiscoveryFailed"),MVEventListener.EVENT_ERRORMESSAGE);
            }
          }
        }
      
      );

    }

    // Otherwise ask the user what they meant
    else if (JOptionPane.showConfirmDialog(this, _labels.getString("ApplyProfileConfirmation"), _labels.getString("Start"),
                   JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
              == JOptionPane.YES_OPTION)
    {
        // Same sequence as the branch above, except that the task id is also printed.
        _conduit.post(
            new Runnable()
            {
              public void
              run()
              {
                try{
                	seTaskId = 	 (StringElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));
                	MapElem aMap = new MapElem(); 
                	aMap.addChild("taskId", seTaskId);
                	if(mData.getNumChildren()!=0)
                	{
                	  aMap.addChild("type", new StringElem("specified"));
                	  aMap.addChild("discoverySettings", mData);
                	}

                	_activeDiscoveryId = seTaskId.stringValue();
                	System.out.println("TaskId="+ seTaskId.stringValue());
                	_conduit.callRule(
                	    "ChangeActiveDiscoveryID", new ListElem().add(seTaskId.stringValue()));
                	_conduit.addObserver("discoveryService", "taskStatus",
                	    DiscoverDevicesPanel.this);
                	_conduit.addObserver("deviceFactory", "deviceRemoved",
                	    DiscoverDevicesPanel.this);
                	_conduit.addObserver("deviceFactory", "newDevice",
                	    DiscoverDevicesPanel.this);

                	DiscoverDevicesPanel.this.eventOccurred(this,
                	    new String(), MVEventListener.EVENT_BUSY);
                	
                	DiscoverDevicesPanel.this.eventOccurred(this, 
                    new String(VisualProxy._labels.getString("StartingDiscovery")), MVEventListener.EVENT_STATUSMESSAGE);
                  _conduit.callRule("CallService", 
                      new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(aMap)));
              	}
                catch (RuleException e)
                {
                    String exceptionString = e.getDetail().toString();
                    if ( exceptionString.startsWith("core.ObjectStoreException:") ) {
                      // Same device limit message as in the first branch, built from the same
                      // offset.
                      String tempString = exceptionString.substring(54);

                      DiscoverDevicesPanel.this.eventOccurred(this,new String(), MVEventListener.EVENT_NOTBUSY);
                      DiscoverDevicesPanel.this.eventOccurred(this,
                         VisualProxy._labels.getString("DevicesLimit") + tempString +
                         VisualProxy._labels.getString("DevicesReached"),
                         MVEventListener.EVENT_ERRORMESSAGE);
                    }
                    else {
                      discoveryFailed();
                    }
                }
                catch (OutputConduitException oce) {
                	DiscoverDevicesPanel.this.eventOccurred(this,new String(), MVEventListener.EVENT_NOTBUSY);
                  DiscoverDevicesPanel.this.eventOccurred(this, 
                       VisualProxy._labels.getString("DiscoveryFailed"), MVEventListener.EVENT_ERRORMESSAGE);
                }
              }
            }
          
          );

    }
    // If the user said no, then don't do the discovery
    else 
    {
      // When the user declines, EVENT_INCOMPLETE and EVENT_OPEN are sent and Start is disabled. No
      // task id is requested and no observers are added.
      eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
      _startButton.setEnabled(false);
      eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);

    }
  }

  /**
   * Tells of a failed start and shows Start again.
   */
  private void
  discoveryFailed()
  {
    eventOccurred(this,new String(), MVEventListener.EVENT_NOTBUSY);
    eventOccurred(this,VisualProxy._labels.getString("DiscoveryFailed"),MVEventListener.EVENT_ERRORMESSAGE);
    // Queued on the Swing event thread like the other button changes, and Stop is turned off as
    // well.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _startButton.setEnabled(true);
        _stopButton.setEnabled(false);
      }
    });
  }
  
  /**
   * Stops the active discovery after the user confirms. Observers are removed and the spinner is
   * cleared before the stop request, and the stop runs asynchronously through a MethodListener.
   * Its success callback re-enables the panel and removes the id from the active-discovery list,
   * while a failure only reports ErrorCancellingDiscovery. Answering No changes nothing.
   */
  protected void
  onStop()
  {
    int response = JOptionPane.showConfirmDialog(this, 
                  _labels.getString("StopDiscovery?"),
                  _labels.getString("StopDiscovery??"),
                  JOptionPane.YES_NO_OPTION);

    // Make sure the user confirms stopping discovery.
    if (response == JOptionPane.YES_OPTION) {
      // First, we need to remove the observer registered
      RemoveObserverAdapter listener = new RemoveObserverAdapter();
  
      // With these observers gone, the id and button cleanup that event does on completion is done
      // in the success callback below instead.
      _conduit.removeObserver("discoveryService", "taskStatus", DiscoverDevicesPanel.this, listener);
      _conduit.removeObserver("deviceFactory", "deviceRemoved", DiscoverDevicesPanel.this, listener);
      _conduit.removeObserver("deviceFactory", "newDevice", DiscoverDevicesPanel.this, listener);
      // Next, kill the task spinner status icon 
      eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY);
      // Get the ID of the active discovery 
      try
      {
      	  // The loop assigns each listed id in turn, so _activeDiscoveryId ends as the last entry.
      	  // An empty list, or a failed rule, keeps the id that onStart stored.
      	  ListElem elem = (ListElem)_conduit.callRule(
      	      "GetActiveDiscoveryId", new ListElem());
      	  int numDiscoveries = elem.getNumChildren();
      	  if(numDiscoveries>0)
      	  {
      	   for (int i=0; i<numDiscoveries; i++)
      	    {
      	      _activeDiscoveryId = elem.getChild(i).stringValue();
      	    }
      	  }
      	}
        catch (Exception e)
        {
        	   e.printStackTrace();
      	}

      // Sends Stop with a one-element list that holds the id.
      _conduit.callMethod(
        "discoveryService", "Control", new ListElem().add("Stop").add(new ListElem().add(new StringElem(_activeDiscoveryId))),
        new MethodListener() {
        
    	  public void methodFailed(MethodException e)
          {
    		  DiscoverDevicesPanel.this.eventOccurred(DiscoverDevicesPanel.this, 
                  VisualProxy._labels.getString("ErrorCancellingDiscovery") , MVEventListener.EVENT_ERRORMESSAGE);
          }


    	   public void methodSucceeded(String name, String method, ListElem ingoingParamList, Element outgoingData )
    	    {
           // setEnabled(true) enables Start and the tabs at once. The queued block below may turn
           // Start off again if other discoveries remain.
           DiscoverDevicesPanel.this.setEnabled(true);
           _bSynchronizing = false;
           DiscoverDevicesPanel.this.eventOccurred( this, new String(), MVEventListener.EVENT_CLEAN );
    	      DiscoverDevicesPanel.this.eventOccurred(DiscoverDevicesPanel.this, 
                  		VisualProxy._labels.getString("FinishedCancellingDiscovery"), MVEventListener.EVENT_STATUSMESSAGE); 
    	      DiscoverDevicesPanel.this.eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY);  
    	      SwingUtilities.invokeLater(new Runnable()
    	        {
    	   public void
    	         run()
    	         {
    		        // This block runs on the Swing event thread and calls the rules from there.
    		        _startButton.setEnabled(true);
    		        ListElem elem=null;
    	        	try
    	        	{
    	        	elem = (ListElem)_conduit.callRule(
    		            "GetActiveDiscoveryId", new ListElem());
    	        	}
    	        	catch (Exception e)
    	        	{
    	        		   e.printStackTrace();
    	        	}
    	        	 // When the rule failed, elem is still null and only Stop is disabled.
    	        	 if(elem!=null)
    	        	 {
    	        	int numDiscoveries = elem.getNumChildren();
    		          if(elem.getNumChildren()>0)
    		          {
    		          	for (int i=0; i<numDiscoveries; i++)
    		         	{
    			            // Matches the id from the most recent start, or the stopped id if this
    			            // panel started none, and removes it by list position, as in event.
    			            if( elem.getChild(i).stringValue().equals(seTaskId != null ? seTaskId.stringValue() : _activeDiscoveryId))
    			            {
    			            	System.out.println("Removed="+i);
    			              	try
    								      {
    			            		 _conduit.callRule("RemoveActiveDiscoveryId",
    	    		                	        new ListElem().add(i));
    								      }
    								catch (Exception e)
    									  {
    			        	          e.printStackTrace();
    									  }
    			              	System.out.println("Successfully Removed="+i);
    			            	break;  
    			            }		           		
    		          	}
    		          	
    		          	// numDiscoveries was counted before the removal, so a result above zero
    		          	// means other discoveries remain. For example, two listed ids leave one,
    		          	// which keeps Stop enabled and Start disabled.
    		          	if(numDiscoveries-1>0)
    				      {
    					     _startButton.setEnabled(false);
    					     _stopButton.setEnabled(true);
    		    		}
    	          	else
    					  {
    					    _stopButton.setEnabled(false);
    					  }
    		          // Returns early. The outer else branches handle an empty or null list by
    		          // disabling Stop.
    		          return;
    		          }
    	        	else
    	        	  _stopButton.setEnabled(false);
    	        	 }
    				else
    				    _stopButton.setEnabled(false);
    	          }       
    	          });
       }
        });
    }   
  }

  /**
   * Asks for a name and comment in a modal dialog, then posts a task that makes the name unique
   * and adds the current tab data as a new Discovery profile. On the Swing event thread it then
   * confirms the save and opens the DeviceDiscoveryProfiles task. A RuleException is only printed,
   * so no confirmation appears.
   */
  protected void
  onSaveAsProfile()
  {
    // The dialog's parent is the top-level frame when the panel sits in a JFrame, otherwise null.
    SaveAsProfileDialog dialog = new SaveAsProfileDialog(
      (getTopLevelAncestor() instanceof JFrame)
        ? (JFrame)getTopLevelAncestor() : null,
      _labels.getString("SaveProfile"));
    // The dialog is modal, so show returns only after OK, Cancel or closing has disposed it.
    dialog.show();

    if (dialog.okPressed())
    {
      // Both inputs are trimmed. OK could only be pressed while the trimmed name was not empty.
      final String rootDisplay = dialog.getName().trim();
      final String description = dialog.getDescription().trim();
      _conduit.post(
        new Runnable() {
          public void run() {
          try {
            String display = rootDisplay;

            // Make the profile name unique among the existing profiles.
            Element profiles = _conduit.callRule(
                 "CallService", 
                 new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));

            // Each pass scans the profile names and stops at the first equal one; on a match, the
            // next candidate is the root name followed by (count). With root Lab and existing Lab
            // and Lab (2), pass 1 matches Lab and tries Lab (2), pass 2 matches and tries Lab (3),
            // and pass 3 finds no match and keeps Lab (3). An empty profile list keeps the root
            // name.
            boolean found = false;
            int count = 2;
            while (!found) {
              found = true;
              for (Enumeration names=profiles.getChildNames(); names.hasMoreElements() && found;)
                found = !display.equals(
                  profiles.getChild((String)names.nextElement()).getChild("name").stringValue());

              if (!found)
                display = rootDisplay + " (" + count + ")";
              
              count++;
            }

            // Add the new profile.
            MapElem newProfile =((DiscoveryTabs)_discoveryProxy).getData();
            // The name and comment go into the same map that holds the discovery settings, and
            // that map is sent to Configure Add.
            newProfile.addChild("name", new StringElem(display));
            newProfile.addChild("comment", new StringElem(description));
            _conduit.callRule(
                                        "CallService", 
                                        new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Add").add(newProfile)));


            final String message = MessageFormat.format(VisualProxy._labels.getString("SavedAsProfileX"), display);
            SwingUtilities.invokeLater(
              new Runnable() {
                public void run() {
                  JOptionPane.showMessageDialog(DiscoverDevicesPanel.this, message, 
                      VisualProxy._labels.getString("DeviceDiscoveryProfiles"), JOptionPane.INFORMATION_MESSAGE);

                  // Opens the profiles task after the user dismisses the confirmation, so the new
                  // profile can be seen there.
                  MarkVisionPanel.getMarkVisionPanel().launchTask("DeviceDiscoveryProfiles");
                }
              }
            );

          }
          catch (RuleException ruleexception) {
            ruleexception.printStackTrace();
          }
          }
        }
      );
    }
  }

  /**
   * Modal dialog that collects a profile name and a comment. OK stays disabled until the name
   * contains a non-blank character. OK sets _okPressed and disposes the dialog, while Cancel or
   * closing disposes it with the flag left false.
   */
  class SaveAsProfileDialog extends MVPDialog {

    JTextField _name = new JTextField(20);
    JTextField _description = new JTextField(20);
    boolean   _okPressed = false;
    MVPButton _okButton;
    
    public
    SaveAsProfileDialog(JFrame parent, String title)
    {
      super(parent, title, true);

      getContentPane().setLayout(new BorderLayout());
      
      // Build the dialog
      DiscoverDevicesPanel.this.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

      // Add the name and description labels
    MVPLabel nameLabel = new
          MVPLabel("Name", _name);
      MVPLabel descriptionLabel = new 
          MVPLabel("Comment", _description);

      // Every edit to the name rechecks OK through setEnabled(); insert and remove both delegate
      // to changedUpdate.
      _name.getDocument().addDocumentListener(
        new DocumentListener() {
          public void changedUpdate(DocumentEvent e) {setEnabled();}
          public void insertUpdate(DocumentEvent e) {changedUpdate(e);}
          public void removeUpdate(DocumentEvent e) {changedUpdate(e);}
        }
      );
      
      _name.setEnabled(true);

      // Comment edits also trigger the check, although only the name decides the result.
      _description.getDocument().addDocumentListener(
        new DocumentListener() {
          public void changedUpdate(DocumentEvent e) {setEnabled();}
          public void insertUpdate(DocumentEvent e) {changedUpdate(e);}
          public void removeUpdate(DocumentEvent e) {changedUpdate(e);}
        }
      );
      _description.setEnabled(true);

      // Create a panel to hold the buttons and fields
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new GridBagLayout());
      mainPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));


      GridBagConstraints gc = new GridBagConstraints();
      gc.insets = new Insets(5, 5, 0, 0);
      gc.anchor = GridBagConstraints.NORTHWEST;
      gc.fill = GridBagConstraints.NONE;
      gc.gridy = 0;
      gc.gridx = 0;
      gc.gridheight = 1;
      gc.weightx = 1.0;
      gc.weighty = 0;
      
      // Labels go in column 0 and fields in column 1, with the name on row 0 and the comment on
      // row 1.
      mainPanel.add(nameLabel, gc);

      gc.weightx = 1.0;
      gc.gridx++;
      mainPanel.add(_name, gc);
      
      gc.gridx++;
      gc.weightx = 1.0;
      gc.gridx = 0;
      gc.gridy++;
      
      gc.weightx = 0;
      gc.weighty = 1.0;
      mainPanel.add(descriptionLabel, gc);
      
      gc.gridx++;
      gc.weightx = 1.0;
      mainPanel.add(_description, gc);
      
      gc.gridx++;
      gc.weightx = 1.0;

      this.getContentPane().add(mainPanel, BorderLayout.CENTER);

      // Construct the "Ok" and "Cancel" buttons
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      // OK is the default button. It starts disabled because the name field starts empty.
      _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);

      _okButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            _okPressed = true;
            dispose();
          }
        }
      );
      _okButton.setEnabled(false);
      // The explicit indexes put OK before Cancel in the right-aligned row.
      buttonPanel.add(_okButton, 0);

      MVPButton cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
      cancelButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dispose();
          }
        }
      );
      buttonPanel.add(cancelButton, 1);
      this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      setModal(true);
      setResizable(false);
      pack();

      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      // Compute the center of the "properties" parent
      Window parentComponent = (Window)DiscoverDevicesPanel.this.getTopLevelAncestor();

      // Centers the dialog over the panel's window. For a window at x 100 with width 800 and a
      // dialog 300 wide, myX is 100 + 250 = 350. A result of zero or less is clamped to 1, as when
      // a 300-wide dialog centered over a 200-wide window at x 0 gives -50.
      Dimension parentSize = parentComponent.getSize();
      Dimension mySize = getSize();
      Point     parentLocation = parentComponent.getLocationOnScreen();
      int       myX = parentLocation.x + (parentSize.width - mySize.width)/2;
      int       myY = parentLocation.y + (parentSize.height - mySize.height)/2;

      setLocation(((myX > 0) ? myX : 1), ((myY > 0) ? myY : 1));

    }

    public boolean
    okPressed() { return _okPressed; }

    /**
     * Returns the raw name field text; onSaveAsProfile trims it.
     */
    public String
    getName() { return _name.getText(); }

    public String
    getDescription() { return _description.getText(); }

    /**
     * Enables OK only while the trimmed name is not empty, so a name made only of spaces keeps OK
     * disabled.
     */
    public void 
    setEnabled()
    { 
      if (_name.getText().trim().length() > 0)
        _okButton.setEnabled(true);
      else
        _okButton.setEnabled(false);
    }

    /**
     * Closing through this hook disposes the dialog without setting _okPressed, so it counts as a
     * cancel.
     */
    protected void
    onDialogClose() {dispose();}
  }
}
