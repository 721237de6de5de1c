/*
 * Builds a panel for choosing flash files for one or more print-server targets and starting a
 * flash run on them. The constructor first checks authorization and authentication for each
 * semicolon-separated target, and builds the status panel, file list and buttons only when those
 * checks pass. initialize loads the flash file resource and the supported file ids, then onRefresh
 * creates one FileSelectionPanel per supported file id and records which targets use it.
 * getRunData gathers each panel's chosen file into a device-to-files map; onFlash sends that map
 * to the flash service and watches each target's FlashStatus, which arrives through event.
 * onNewFile uploads local files to the file store in chunks and reselects them, and
 * FileSelectionPanel.onRemove deletes them.
 */
package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedLinkedList;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class FlashPanel extends MVPanel implements EventListener, ScheduledService, DataListener
{
    /**
     * Folder prefix in the file store, used both when uploading in onNewFile and when deleting in
     * onRemove, so the two paths must agree.
     */
    static String FILE_LOCATION = "PrintServerUpdates";
    /**
     * Placeholder combo entry meaning no file is chosen; isComplete, getFlashInfo and selectFile
     * all compare against this exact string.
     */
    static String LABEL_NONE = _labels.getString("NONE");

    VisualProxy _flashStatusPanel;
    JPanel _panel = new JPanel();
    /**
     * Maps a flash file id string to its FileSelectionPanel; entries are added by the
     * FileSelectionPanel constructor and removed by removeDevice once a panel has no targets left.
     */
    Hashtable _fileSelectionPanels = new Hashtable(10);
    /**
     * Semicolon-separated target names currently covered by the panels; onRefresh compares the new
     * list against it and then replaces it.
     */
    String _devices = "";
    MVPButton _flashButton;
    MVPButton _newFileButton;
    /**
     * Random value from 0 to 9, passed to every _conduit.post made by onFlash, onInitialize and
     * onRefresh.
     */
    int _threadId = new Random(System.currentTimeMillis()).nextInt(10);
	
    /**
     * Starts true so an empty target list skips the authentication loop and still passes the
     * check.
     */
    boolean _authenticationFlag = true;
    /**
     * Flash file descriptions from the Resource object; entries are read for flashFileId,
     * displayName, flashFileName, lastModified and firmwareLevel.
     */
    Element _flashFiles;
    /**
     * Supported file ids from the GetSupportedFlashFileIds rule; entries carry flashFileId and an
     * optional description.
     */
    Element _flashFileIds;
    /**
     * Prior selection passed as InitialData; its "data" child maps device names to lists of flash
     * file names and is replayed by onInitialize.
     */
    Element _runData;
    /**
     * Authorized devices delivered through dataUpdate, keyed by device name;
     * checkTargetAuthorizedState accepts any name found here.
     */
    Hashtable _localConduitDeviceList = new Hashtable();
    private LocalConduit _localConduit = LocalConduit.getInstance();
    /**
     * Result of the last checkTargetAuthorizedState call in the constructor loop; with no targets
     * the loop never runs and it keeps its default false.
     */
    boolean    _state;
    /**
     * Set when the parameters contain EnableProxy; it opens the full view even when _state is
     * false.
     */
    boolean _scheduleFlag = false;
    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     FlashPanel.java - Constructor.
    //
    //Returns:
    //     None.
    //
    //Parameters: 
    //     conduit - Interface for the communication with the model 
    //     invoker and command invocations.
	//
	//     parmsIn - Parameters
    //
    //Comments:
    //     Constructs a FlashPanel instance.
    //
    ///////////////////////////////////////////////////////////////////////////
    public FlashPanel(OutputConduit conduit, Hashtable parmsIn) 
    {
        // Target takes priority: when both keys are present, _runData stays null and onInitialize
        // does nothing.
        super(conduit, true, false);
		
        if (parmsIn.containsKey("Target"))
        {
            _devices = (String)parmsIn.get("Target");
        }
        else if (parmsIn.containsKey("InitialData"))
        {
            _runData = (Element)parmsIn.get("InitialData");
            _devices = "";
                
            // Device names are the child names of the "data" map, joined with semicolons, e.g.
            // children "p1" and "p2" give "p1;p2".
            Enumeration enumeration = _runData.getChild("data").getChildNames();
            while (enumeration.hasMoreElements())
            {
                _devices += (_devices.length() > 0 ? ";" : "") + (String)enumeration.nextElement();
            }
        }
        
        if (parmsIn.containsKey("EnableProxy"))
            _scheduleFlag = true;
        
        // Initialize the flash device panel.
            
        setLayout(new BorderLayout());

		// Checks stop at the first unauthorized target, so _state ends true only if every target
		// passed.
		StringTokenizer st  = new StringTokenizer( _devices, ";" );

		while (st.hasMoreTokens())		
        {
			_state = checkTargetAuthorizedState(st.nextToken());           
			if(!_state)
			  break;
		}

		
	    // Runs a second pass over the same targets for authentication, again stopping at the first
	    // failure.
	    StringTokenizer st1  = new StringTokenizer( _devices, ";" );
	    
        while (st1.hasMoreTokens())    
        {
            _authenticationFlag = checkTargetAuthenticationState(st1.nextToken());  		
            if(!_authenticationFlag)
              break;
        }
		
        if(_authenticationFlag)
        {		
          // Authentication failure takes precedence; authorization failure is bypassed only by
          // EnableProxy.
          if ((_state) || (_scheduleFlag))		
          {       
            JPanel panel = new JPanel();
        	// Two equal rows: status panel on top, scrolling list of file selection panels below.
        	panel.setLayout(new GridLayout(2, 1));

        	_flashStatusPanel = _conduit.requestVisualProxy("clientui.device.printserver.flash.FlashStatusPanel", parmsIn);
        	// The status panel's selection events come back through eventOccurred, which triggers
        	// onRefresh with the selected targets.
        	if (parmsIn.containsKey("AllowSelection") && ((Boolean)parmsIn.get("AllowSelection")).booleanValue())
        		_flashStatusPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);
        	panel.add((JComponent)_flashStatusPanel);
            
        	
        	_panel.setBackground(Color.white);
        	_panel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        	_panel.setLayout(new GridBagLayout());
        	// _panel is filled later by onRefresh; it stays empty until a refresh finds supported
        	// file ids.
        	InnerScrollPane sp = new InnerScrollPane(_panel, true);
        	sp.setBorder(BorderFactory.createEmptyBorder());
        	sp.getViewport().setBackground(Color.white);
        	panel.add(sp);
        	add(panel, BorderLayout.CENTER);
            
        	JPanel buttonPanel = new JPanel();
        	buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        	buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        	
        	// The Start button is created unless AllowFlashing is given as false; later code
        	// null-checks _flashButton for that reason.
        	if (!parmsIn.containsKey("AllowFlashing") || ((Boolean)parmsIn.get("AllowFlashing")).booleanValue())
        	{
        		_flashButton = new MVPButton("Start");
        			// Stays disabled until setEnabled or broadcastEvent finds a panel with a
        			// selected file.
        			_flashButton.setEnabled(false);
        			_flashButton.addActionListener
        			(
        				new ActionListener()
        				{
        					public void actionPerformed(ActionEvent e)
        					{
        						onFlash();
        					}
        				}
        			);
        		buttonPanel.add(_flashButton);
        	}
            _newFileButton = new MVPButton("NewFile");
            _newFileButton.addActionListener
            (
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onNewFile();
                    }
                }
            );
        	buttonPanel.add(_newFileButton);
        	buttonPanel.add(new MVPContextHelpButton(conduit, "tips_flash_print_server"));
        	add(buttonPanel, BorderLayout.SOUTH);
          }
          else
          {
            // Shown when authentication passed but at least one target is unauthorized and
            // EnableProxy is absent; no buttons are built, so _flashButton and _newFileButton stay
            // null.
            JPanel buttonPanel = new JPanel(new GridBagLayout());
          
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            buttonPanel.setBackground(Color.white);     
          
            GridBagConstraints options = new GridBagConstraints();
            options.anchor = GridBagConstraints.NORTHWEST;
              options.gridx = 0;
              options.gridy = 0;
            options.weightx = 1.0;      
            options.weighty = 1.0;
          
            buttonPanel.add(new MVPLabel("Oneormoreunauthorizeddevices"), options);
              add(buttonPanel, BorderLayout.NORTH);
            
            // Revalidation is queued on the event thread so the label appears after the
            // constructor returns and the panel is in place.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    revalidate(); 
                    repaint();        
                }
            });
          }
        }
        else
        {
          // Shown when at least one target failed authentication; as above, no flash controls are
          // built.
          JPanel buttonPanel = new JPanel(new GridBagLayout());
        
          buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
          buttonPanel.setBackground(Color.white);     
        
          GridBagConstraints options = new GridBagConstraints();
          options.anchor = GridBagConstraints.NORTHWEST;
            options.gridx = 0;
            options.gridy = 0;
          options.weightx = 1.0;      
          options.weighty = 1.0;
        
          buttonPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), options);
            add(buttonPanel, BorderLayout.NORTH);
          
          SwingUtilities.invokeLater(new Runnable()
          {
              public void run()
              {
                  revalidate(); 
                  repaint();        
              }
          });
        }
    }
    
	  /**
	   * Returns true for an empty or null target and for targets whose part after the first 22
	   * characters starts with "prtSnmp"; otherwise asks the resolved device for
	   * getDeviceAuthenticationState and returns false on any failure. Targets are expected to be
	   * at least 22 characters long, since substring(22) runs outside any try block.
	   */
	  boolean checkTargetAuthenticationState(Object target)
	  {
	    boolean AuthFlag = false;
	    String authenticatedTarget = new String();
	     
	    String targetToCheck = (String) target;
	        
	      Vector deviceListForLocalConduit = new Vector(1,1);
	        deviceListForLocalConduit.addElement("SessionBased.AuthorizedDeviceList");
	        // Requests the session's authorized device list from the local conduit; the answer
	        // goes to dataUpdate, which replaces _localConduitDeviceList.
	        _localConduit.getData(deviceListForLocalConduit, this);
	        
	    if((targetToCheck == null) || (targetToCheck.equals("")))
	    {
	      return true;
	    }
	    
	    String  addressT = targetToCheck.substring(22);
	    
	    if(addressT.startsWith("prtSnmp"))
	    {
	      return(true);
	    }
	    else if(addressT.startsWith("prt"))
	    {
	      try{
	      // For "prt" targets the device to query is the name of the last MapElem in the target's
	      // connectedDevices list; if none is found or the read fails, the name stays empty.
	      ElementIterator c = _conduit.getData(targetToCheck + "." + "connectedDevices").iterator();
	      while (c.hasNext())
	      {
	        Element connectedDevice = c.next();
	        if (connectedDevice instanceof MapElem)
	        {
	          authenticatedTarget = connectedDevice.getChild("name").stringValue();
	        }
	      }}catch (Exception e){};
	   }
	      else
	      {
	          // Any other target is queried under its own name.
	          authenticatedTarget = (String) target;
	      }
	      
	    try{
	      
	      // A failed read or a non-BooleanElem result is caught and leaves AuthFlag false.
	      if (((BooleanElem) _conduit.getData(authenticatedTarget + "." + "getDeviceAuthenticationState")).booleanValue() )
	      {
	        AuthFlag = true;
	      }
	      else
	      {
	        AuthFlag = false;
	      }
	    }
	      catch(Exception e){};
	    return(AuthFlag);
	}

        /**
         * Same resolution as checkTargetAuthenticationState, but tests getAdapterAuthorizedState
         * and also accepts any device listed in _localConduitDeviceList; "prtSnmp" targets and
         * empty names return true at once.
         */
        boolean checkTargetAuthorizedState(Object target)
    {
      boolean retState = false;
      String deviceNameFromDevice = new String();
      String TargetFromDevice = (String) target;
      if((TargetFromDevice == null) || (TargetFromDevice.equals("")))
      {
        return true;
      }
      String s = TargetFromDevice.substring(22);

      Vector deviceListForLocalConduit = new Vector(1,1);
      deviceListForLocalConduit.addElement("SessionBased.AuthorizedDeviceList");
      // Refreshes _localConduitDeviceList through dataUpdate; the check below uses whatever the
      // table holds when it runs.
      _localConduit.getData(deviceListForLocalConduit, this);

      if(s.startsWith("prtSnmp"))
      {
        return(true);
      }
      else if(s.startsWith("prt"))
      {
        try{
          // Takes the name of the last MapElem among the target's connected devices; a failure
          // leaves the name empty and the lookup below is then likely to fail.
          ElementIterator i = _conduit.getData(TargetFromDevice + "." + "connectedDevices").iterator();
          while (i.hasNext()) 
          {
            Element l = i.next();
            if (l instanceof MapElem)
            {
              deviceNameFromDevice = l.getChild("name").stringValue();
            }
          }
        }catch (Exception e){};
      }
      else
      {
        deviceNameFromDevice = (String) target;
      }
      try{

        // The || short-circuits, so a device authorized by the adapter is accepted without
        // consulting the local list; if getData throws, the local list is never consulted and the
        // result stays false.
        if ((((BooleanElem) _conduit.getData(deviceNameFromDevice + "." + "getAdapterAuthorizedState")).booleanValue()) || (_localConduitDeviceList.containsKey(deviceNameFromDevice) ))
        {

          retState = true;
        }
        else
        {

          retState = false;
        }
      }
      catch(Exception e){};
     
      return(retState);
    }
		
    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     event
    //
    //Returns:
    //     None.
    //
    //Parameters: 
    //     objName - Name of the object that generated the event.
    //     statusName - String containing the status text.
    //     data - Element containing status data.
    //
    //Comments:
    //
    ///////////////////////////////////////////////////////////////////////////
    public void event(final String objName, String statusName, final Element data)
    {
        // The status message is built on the conduit's thread because it calls getName on the
        // reporting object.
        _conduit.post(
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                    	// Maps the status string to a status code: "Flash update successful" gives
                    	// 7, the two download/file errors give 5, anything else 8. The string also
                    	// serves as a resource key, so each possible value needs a label entry.
                    	String s = data.getChild("flashStatusString").stringValue();
                    	int status = 8;
                    	
                    	if (s.equals("Flash update successful"))
                    		status = 7;
                    	else if (s.equals("I/O error downloading flash file") || s.equals("Flash file is invalid"))
                    		status = 5;
                    	
                    	eventOccurred(FlashPanel.this , 
                                      _labels.getString(s) + ": " + 
                                      _conduit.callMethod(objName, "getName").stringValue(), 
                                      status);
                    }
                    catch (MethodException E)
                    {
                    }
                }
            });
        
        // Runs on the calling thread, not in the posted task: once a target reports 100 percent
        // its FlashStatus observer added by onFlash is removed, so later events from it stop.
        if (data.getChild("percentComplete").intValue() == 100)
            _conduit.removeObserver(objName, "FlashStatus", this , new RemoveObserverAdapter());
    }

    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     getRunData
    //
    //Returns:
    //     Element.
    //
    //Parameters: 
    //     None.
    //
    //Comments:
    //
    ///////////////////////////////////////////////////////////////////////////
    public Element getRunData()
    {
        // Each panel adds its selected file to this shared map, so a device used by several
        // file-id panels ends up with one list holding all of their files.
        MapElem devices = new MapElem();
        Enumeration enumeration = _fileSelectionPanels.elements();
        while (enumeration.hasMoreElements())
        {
            ((FileSelectionPanel)enumeration.nextElement()).getFlashInfo(devices);
        }
        // Result shape is {data: {device: [flashFileName, ...]}}, the same shape the constructor
        // reads from InitialData.
        MapElem mapElement = new MapElem();
        mapElement.addChild("data", devices);
        return mapElement;
    }

    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     getScrollableTracksViewportHeight
    //
    //Returns:
    //     boolean: boolean
    //
    //Parameters: 
    //     None.
    //
    //Comments:
    //
    ///////////////////////////////////////////////////////////////////////////
    public boolean getScrollableTracksViewportHeight()
    {
        // Returns true only when the panel sits directly in a viewport that is shorter than the
        // panel's preferred height.
        return getParent() instanceof JViewport && 
        	  ((JViewport)getParent()).getHeight() < getPreferredSize().height;
    }

    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     initialize
    //
    //Returns:
    //     None.
    //
    //Parameters: 
    //     None.
    //
    //Comments:
    //
    ///////////////////////////////////////////////////////////////////////////
    public void initialize()
    {
        try
        {
            // Both lookups must succeed before the FileSelectionPanel constructor, eventOccurred
            // and onInitialize can use _flashFiles and _flashFileIds.
            _flashFiles = _conduit.callMethod("Resource", "getResource", new ListElem().add("FlashFiles"));
            _flashFileIds = _conduit.callRule("GetSupportedFlashFileIds");

            SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    if (_devices.length() > 0)
                    {
                        // _devices is cleared before onRefresh so every target counts as new and
                        // gets its flash file ids fetched and panels built; onRefresh restores
                        // _devices afterwards.
                        String temp = _devices;
                        _devices = "";
                        onRefresh(temp, false);
                        // onRefresh and onInitialize both post to _threadId; onInitialize replays
                        // the InitialData selection into the panels built by the refresh.
                        onInitialize();
                    }
                }
            });
        }
        catch (OutputConduitException e)
        {
            SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    // Without the lookups the panel stays visible but inactive.
                    setEnabled(false);
                }
            });
        }
    }

    /**
     * Applies the state to the status panel and every file panel; the Start button is enabled only
     * if enabling and at least one panel has a file chosen.
     */
    public void setEnabled(boolean arg)
    {
        super.setEnabled(arg);

        if (_flashStatusPanel != null)
            ((JComponent)_flashStatusPanel).setEnabled(arg);
        
        Enumeration enumeration = _fileSelectionPanels.elements();
        while (enumeration.hasMoreElements())
            ((FileSelectionPanel)enumeration.nextElement()).setEnabled(arg);

        if (_flashButton != null)
        {
    		if (arg)
    		{
    		    boolean complete = false;
                Enumeration panels = _fileSelectionPanels.elements();
    
                // Stops at the first complete panel; with no panels the button stays disabled.
                while (panels.hasMoreElements() && !complete)
                    complete |= ((FileSelectionPanel)panels.nextElement()).isComplete();

                _flashButton.setEnabled(complete);
    		}
    		else
    		    _flashButton.setEnabled(false);
        }
        
        if (_newFileButton != null)
            _newFileButton.setEnabled(arg);
    }

    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     shutDown
    //
    //Returns:
    //     None.
    //
    //Parameters: 
    //     None.
    //
    //Comments:
    //
    ///////////////////////////////////////////////////////////////////////////
    public void shutDown()
    {
        super.shutDown();
        
        if (_flashStatusPanel != null)
            _flashStatusPanel.shutDown();
    }

    public boolean eventOccurred(Object source, Object data, int status)
    {
        // Only selection events from other sources (the status panel) cause a refresh, and only
        // after initialize has loaded both lookups; the event data is the new semicolon-separated
        // target list.
        if (status == MVEventListener.EVENT_SELECTION && !(source instanceof FlashPanel) && _flashFiles != null && _flashFileIds != null)
            onRefresh((String)data, true);
        
        return super.eventOccurred(source, data, status);
    }

    /**
     * Recomputes whether any panel has a file chosen, updates the Start button, and reports
     * EVENT_COMPLETE with the chosen file names, or EVENT_INCOMPLETE with an empty string.
     */
    protected void broadcastEvent()
    {
        boolean enabled = false;
        Enumeration panels = _fileSelectionPanels.elements();

        while (panels.hasMoreElements() && !enabled)
            enabled |= ((FileSelectionPanel)panels.nextElement()).isComplete();

        if (_flashButton != null)
            _flashButton.setEnabled(enabled);
        
        String data = "";
        if (enabled)
        {
            // Only devices still in _devices are reported, in their order in that list.
            Element runData = getRunData().getChild("data");
            StringTokenizer st = new StringTokenizer(_devices, ";");
        	while (st.hasMoreTokens()) 
        	{
        		String targetName = st.nextToken();
                if (runData.hasChild(targetName))
                {
                    ElementIterator iterator = runData.getChild(targetName).iterator();

                    while (iterator.hasNext())
                    {
                        String name = iterator.next().stringValue();
                        String txtFile;
                        // Keeps just the file name after the last backslash, or after the last
                        // slash when there is no backslash; a name with neither is kept whole.
                        if(name.indexOf("\\") != -1)
                        	txtFile = name.substring(name.lastIndexOf("\\")+1, name.length());
                        else
                        	txtFile = name.substring(name.lastIndexOf("/")+1, name.length());
                        
                        // Wrapping both sides in ", " makes the match whole-name only: with data
                        // "a.bin, " and txtFile "a.bin", ", a.bin, " contains ", a.bin, ", so the
                        // duplicate is skipped, while "a.bi" would not match.
                        if ((", " + data).indexOf(", " + txtFile + ", ") == -1)
                            data += txtFile + ", ";
                    }
                }
        	}
            	
            // Drops the trailing ", ": "a.bin, b.hex, " becomes "a.bin, b.hex".
            if (data.length() > 1)
                data = data.substring(0, data.length() - 2);
        }
        
        eventOccurred(this, new String(data), enabled ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
    }

    protected void onFlash()
    {
    	// Disabled at once to block a second click; nothing in this method re-enables it, but
    	// later setEnabled or broadcastEvent calls will.
    	_flashButton.setEnabled(false);
    	_conduit.post(_threadId,
    		new Runnable()
    		{
    			public void run()
            	{
    				try
                    {
                        Element runData = getRunData();
                        
                        Element devices = runData.getChild("data");
                    	StringTokenizer st = new StringTokenizer(_devices, ";");
                    	while (st.hasMoreTokens()) 
                    	{
                    		String targetName = st.nextToken();
                            // Observers are added before the Run call so no status update from the
                            // flash service is missed; only targets that have files in the run
                            // data are observed.
                            if (devices.hasChild(targetName))
                        	    _conduit.addObserver(targetName, "FlashStatus", FlashPanel.this);
            		    }

                        eventOccurred(FlashPanel.this, _labels.getString("StartingFirmwareDownload"),  MVEventListener.EVENT_STATUSMESSAGE);
                        // Starts the flash with the full run data; status then arrives through
                        // event.
                        _conduit.callMethod("flashService", "Control", new ListElem().add("Run").add(runData));
                    }
                    catch (OutputConduitException E)
                    {
                    	eventOccurred(FlashPanel.this , _labels.getString("ErrorStartingFirmwareDownload"), MVEventListener.EVENT_ERRORMESSAGE);
                    }
            	}
    		}
    	);
    }

    protected void onInitialize()
    {
        // Runs only when the panel was opened with InitialData.
        if (_runData != null)
        {
            _conduit.post(_threadId, new Runnable()
            {
                public void run()
                {
                    // The vector size given here is only the starting capacity; the vector
                    // collects one _flashFiles entry per distinct requested file name that is
                    // found.
                    final Vector selectedFiles = new Vector(_runData.getNumChildren(), 1);
                    LinkedList fileList = new LinkedList();

                    Element data = _runData.getChild("data");
                    for (Enumeration childNum = data.getChildNames(); childNum.hasMoreElements(); )
                    {
                        ElementIterator selectedFileNames = data.getChild((String)childNum.nextElement()).iterator();
                        while (selectedFileNames.hasNext())
                        {
                            String selectedFile = selectedFileNames.next().stringValue();
                            
                            // fileList records each name once, so a file requested for several
                            // devices is looked up and selected once.
                            if (!fileList.contains(selectedFile))
                            {
                                try
                                {
                                    ElementIterator selectedFlashFiles = _flashFiles.iterator();
                                    Element selectedFlashFile;
    
                                    while (selectedFlashFiles.hasNext())
                                    {                                        
                                        selectedFlashFile = selectedFlashFiles.next();
    
                                        // Matches on flashFileName, the same value getFlashInfo
                                        // writes into run data, so a saved run maps back to its
                                        // entries.
                                        if (selectedFlashFile.getChild("flashFileName").stringValue().equals(selectedFile))
                                        {
                                            selectedFiles.addElement(selectedFlashFile);
                                            break;
                                        }
                                    }
                                }
                                catch (NullPointerException E)
                                {
                                }

                                fileList.add(selectedFile);
                            }
                        }
                    }

                    if (selectedFiles.size() > 0)
                    {
                        // Selection happens on the event thread; each file is offered to every
                        // panel, and selectFile applies it only to the panel with the matching id
                        // that has nothing chosen yet.
                        SwingUtilities.invokeLater(
                            new Runnable()
                            {
                                public void run()
                                {
                                    Enumeration enumeration = selectedFiles.elements();
                                    while (enumeration.hasMoreElements())
                                    {
                                        Element selectedFlashFile = (Element)enumeration.nextElement();
                                        Enumeration enumeration2 = _fileSelectionPanels.elements();
                                        
                                        while (enumeration2.hasMoreElements())
                                            ((FileSelectionPanel)enumeration2.nextElement()).selectFile(selectedFlashFile);
                                    }
                                    // One broadcast after all selections updates the Start button
                                    // and reports the chosen names.
                                    broadcastEvent();
                                }
                            });
                        
                        String txtFile;
                        String fileNames = "";
                		for (int index = 0; index < selectedFiles.size(); ++index)
                		{
                		    String name = ((Element)selectedFiles.elementAt(index)).getChild("flashFileName").stringValue();
                		    
                	        // Builds the same name-only, comma-separated list as broadcastEvent,
                	        // e.g. "a.bin, b.hex" for two files.
                	        if(name.indexOf("\\") != -1)
                	        	txtFile = name.substring(name.lastIndexOf("\\")+1, name.length());
                	        else
                	        	txtFile = name.substring(name.lastIndexOf("/")+1, name.length());
                	        
                	        fileNames += txtFile + (index < selectedFiles.size() - 1 ? ", " : "");
                		}
            	            
                        eventOccurred(this, new String(fileNames), MVEventListener.EVENT_COMPLETE);
                    }
                }
            });
        }
    }

    protected void onNewFile()
    {    
    	JFileChooser fileChooser = new JFileChooser();
    	
        try
        {
            // Starts in the last directory saved under LocalSettings.FlashDirectory; if it cannot
            // be read the chooser keeps its default.
            fileChooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.FlashDirectory").stringValue()));
        }
        catch (GetDataException E)
        {
        }
                
    	fileChooser.setDialogTitle(_labels.getString("NewFileTitle"));
    	fileChooser.setApproveButtonText(_labels.getString("Load"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(true);

        final Vector allIds = new Vector(10, 10);
        ElementIterator elementIterator = _flashFileIds.iterator();

        ArrayList fileIds = new ArrayList();
        ArrayList removeList = new ArrayList();
        while (elementIterator.hasNext())
        {
            Element element = elementIterator.next();
            // Prints each supported id entry to standard output.
            System.out.println(element.print("Entry"));
            // Ids are compared in lower case, so "BIN" and "bin" give one filter; removeList keeps
            // the first element seen for each distinct id.
            String fileId = element.getChild("flashFileId").stringValue().toLowerCase();
            
            boolean found = false;
            for (int i = 0; i < fileIds.size(); ++i)
            {
                if (fileId.equals((String)fileIds.get(i)))
                {
                    found = true;
                    break;
                }
            }
            
            if (!found)
            {
                fileIds.add(fileId);
                removeList.add(element);
            }
        }
        
        for (int index = 0; index < removeList.size(); ++index)
        {
            Element element = (Element)removeList.get(index);
            
            final String fileId = element.getChild("flashFileId").stringValue().toLowerCase();
            // Filter label is the optional description followed by "(*.id)", e.g. "Firmware
            // (*.bin)" or just "(*.bin)".
            final String description = (element.hasChild("description") ? element.getChild("description").stringValue() + " " : "") + "(*." + fileId + ")";
            
            fileChooser.addChoosableFileFilter(new FileFilter()
            {
                public boolean accept(File f)
                {
                    // Accepts directories and any file whose lower-cased name ends with the id; it
                    // is a suffix test, so no dot is required before it.
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(fileId);
                }
            
                public String getDescription()
                {
                    return description;
                }
            });
            
            allIds.addElement(fileId);
        }

        // Added last and made the chooser's current filter.
        fileChooser.setFileFilter(new FileFilter()
        {
            public boolean accept(File f)
            {
                boolean retval = f.isDirectory();
                if (!retval)
                {
                    Enumeration enumeration = allIds.elements();
                    while (enumeration.hasMoreElements())
                    {
                        if (f.getName().toLowerCase().endsWith((String)enumeration.nextElement()))
                        {
                            retval = true;
                            break;
                        }
                    }
                }
                
                return retval;
            }
        
            public String getDescription()
            {
                return _labels.getString("AllFlashFiles");
            }
        });
        
        if (fileChooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this) , _labels.getString("Load")) == JFileChooser.APPROVE_OPTION)
        {
            Hashtable localSettings = new Hashtable(1);
            // The chosen directory is saved even when no file ends up selected, so the next dialog
            // opens there.
            localSettings.put("LocalSettings.FlashDirectory", new StringElem(fileChooser.getCurrentDirectory().getPath()));
            _conduit.setData(localSettings, new SetDataAdapter());

            final File[] files = fileChooser.getSelectedFiles();
            if (files.length > 0)
            {
                // Busy is signalled on the event thread before the upload task is posted;
                // EVENT_NOTBUSY is sent when that task ends.
                eventOccurred(this , new String(), MVEventListener.EVENT_BUSY);

                _conduit.post(
                new Runnable()
                {
                    public void run()
                    {
                        final LinkedList newFiles = new LinkedList();
                        // Files are uploaded one after another; a failure on one reports an error
                        // and moves on to the next.
                        for (int index = 0; index < files.length; ++index)
                        {
                            try
                            {
                                eventOccurred(FlashPanel.this , _labels.getString("UploadingFile") + ": " + files[index].getName(),  MVEventListener.EVENT_STATUSMESSAGE);
        
                        		FileInputStream fileInputStream = new FileInputStream(files[index]);
                        		try
                        		{
                                MapElem fileName = new MapElem();
        	              		fileName.addChild("fileName", new StringElem(FILE_LOCATION + "/" + files[index].getName()));

                                // The file store opens a put transaction and returns its id and
                                // the chunk size to use for each putNext call.
                                Element transaction = _conduit.callMethod("fileStore", "startPutTransaction", new ListElem().add(fileName));
                       			Element transactionID = transaction.getChild("transactionId");
                       			int transferSize = transaction.getChild("transferSize").intValue();

                       			long fileSize = files[index].length();
                       			// Sends the file in transferSize chunks, the last one shorter:
                       			// with fileSize 10000 and transferSize 4096 the chunks are 4096,
                       			// 4096 and 1808 bytes.
                       			for (long seek = 0; seek < fileSize; seek += transferSize)
                           		{
                                    byte[] data = new byte[Math.min(transferSize, (int)(fileSize - seek))]; 
                                    fileInputStream.read(data);

                                    MapElem parms = new MapElem();
                                    parms.addChild("transactionId", transactionID);
                           			parms.addChild("data", new ObjectElem(data));            
                           			_conduit.callMethod("fileStore","putNext", new ListElem().add(parms));
                           		}
                       			
                        		}
                        		finally
                        		{
                           		    // The stream is closed even when a transfer call throws; the
                           		    // outer catch then reports that file as failed.
                           		    fileInputStream.close();
                        		}
                           		
                           		// Only files whose upload finished are added, and they are later
                           		// matched by name against displayName.
                           		newFiles.add(files[index].getName());

                       			eventOccurred(FlashPanel.this , _labels.getString("FinishedUploadingFile") + ": " + files[index].getName(),  MVEventListener.EVENT_STATUSMESSAGE);
                            }
                            catch (Exception E)
                            {
                                eventOccurred(FlashPanel.this , _labels.getString("ErrorUploadingFiles") + ": " + files[index].getName(), MVEventListener.EVENT_ERRORMESSAGE);
                            }
		    		}

                        try
                        {
                            // Reloads the file list so the new uploads appear in the panels' combo
                            // boxes.
                            _flashFiles = _conduit.callMethod("Resource", "getResource", new ListElem().add("FlashFiles"));
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                            Enumeration enumeration = _fileSelectionPanels.elements();

                            while (enumeration.hasMoreElements())
                                ((FileSelectionPanel)enumeration.nextElement()).updateFiles();                            
                            
                        	ElementIterator flashFilesEnum = _flashFiles.iterator();
                        	while (flashFilesEnum.hasNext())
                        	{
                        		Element newFile = flashFilesEnum.next();
                        		// A newly uploaded file is auto-selected only if its displayName
                        		// equals the local file name and the panel for its id has nothing
                        		// chosen.
                        		if (newFiles.contains(newFile.getChild("displayName").stringValue()))
                              {
                        			Enumeration panels = _fileSelectionPanels.elements();
                        			while (panels.hasMoreElements())
                        			{
                                            // Each successful selection queues a broadcast, so
                                            // uploading several files can queue several
                                            // broadcasts.
                                            if (((FileSelectionPanel)panels.nextElement()).selectFile(newFile))
                        				SwingUtilities.invokeLater
                        				(
                        					new Runnable()
                        					{
                        						public void run()
                        						{
                        						    broadcastEvent();
                        						}
                        					});
                        			}
                        		}   		
                        	}
                                }
                            });
                        }
                        catch (MethodException E)
                        {
                            SwingUtilities.invokeLater(
                            new Runnable()
                            {
                                public void run()
                                {
                                    // If the reload fails the panel is disabled rather than left
                                    // showing a stale file list.
                                    setEnabled(false);
                                }
                            });
                        }
                        // Sent once per upload task, after all files and the reload have been
                        // handled, whether or not any upload failed.
                        eventOccurred(FlashPanel.this, new String(), MVEventListener.EVENT_NOTBUSY);

                    }
                });
            }
        }
    }

    /**
     * Moves the panels from the current target list in _devices to the given semicolon-separated
     * list: targets that left are removed from their panels, new targets have their flash file ids
     * fetched and are added to panels, which are created as needed. The panel list is redrawn if
     * anything changed, and a broadcast follows when requested.
     */
    protected void onRefresh(final String devices, final boolean broadcast)
    {
        _conduit.post(_threadId,
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                        SwingUtilities.invokeLater(
                            new Runnable()
                            {
                                public void run()
                                {
                                    // The status panel is refreshed with the new list even if the
                                    // panels below do not change.
                                    if (_flashStatusPanel != null)
                        		        _flashStatusPanel.refresh(devices);
                                }
                            });

                        boolean update = false;

                        StringTokenizer devicesList = new StringTokenizer(_devices, ";");
                        while (devicesList.hasMoreTokens())
                        {
                            final String key = devicesList.nextToken();

                            // Wrapping both sides in semicolons makes the test whole-name only:
                            // key "b" is not found in ";a;bc;", so "b" counts as gone.
                            if ((";" + devices + ";").indexOf(";" + key + ";") == -1)
                            {
                                Enumeration enumeration = _fileSelectionPanels.elements();
                                while (enumeration.hasMoreElements())
                                    update |= ((FileSelectionPanel)enumeration.nextElement()).removeDevice(key);
                            }
                        }

                        devicesList = new StringTokenizer(devices, ";");
                        Vector checkNames = new Vector(devicesList.countTokens(), 1);
                        while (devicesList.hasMoreTokens())
                        {
                            String key = devicesList.nextToken();
                		    // Only targets not already in _devices are queried; targets present in
                		    // both lists keep their existing panels.
                		    if ((";" + _devices + ";").indexOf(";" + key + ";") == -1)
                                checkNames.addElement(key + ".flashFileIds");
                        }
                        
                        if (checkNames.size() > 0)
                        {
                            Hashtable idList = _conduit.getData(checkNames);
                            Enumeration enumeration = idList.keys();
                            while (enumeration.hasMoreElements())
                            {
                                String key = (String)enumeration.nextElement();
                                // Strips the ".flashFileIds" suffix to get back the target name,
                                // e.g. "p1.flashFileIds" gives "p1".
                                String keyName = key.substring(0, key.length() - ".flashFileIds".length());
                                String description = "";
                                ElementIterator ids = ((Element)idList.get(key)).iterator();
                                
                                while (ids.hasNext())
                                {
                                    String fileId = ids.next().getChild("flashFileId").stringValue();

                                    if (!_fileSelectionPanels.containsKey(fileId))
                                    {
                                        update = true;
                                        try
                                        {
                                            // The constructor registers itself in
                                            // _fileSelectionPanels only if the id is in
                                            // _flashFileIds; an unsupported id leaves no entry and
                                            // the target is not added below.
                                            new FileSelectionPanel(fileId);
                                        }
                                        catch (MissingResourceException E)
                                        {
                                            System.out.println("FileSelectionPanel() constructor failed, missing resource, " + E.toString());
                                        }
                                    }

                        		    // Checked again because construction may have failed or
                        		    // skipped registration.
                        		    if (_fileSelectionPanels.containsKey(fileId))
            		        			((FileSelectionPanel)_fileSelectionPanels.get(fileId)).addDevice(keyName);
                                }
                            }
                        }

                        if (update)
                        {
                            SwingUtilities.invokeLater(
                        		new Runnable()
                        		{
                            		public void run()
                            		{
                		                // The whole list is rebuilt from the table, in the order
                		                // SortedLinkedList gives, one panel per row.
                		                _panel.removeAll();

                                        SortedLinkedList fileSelectionList = new SortedLinkedList();
                		                Enumeration enumeration = _fileSelectionPanels.elements();
                		                while (enumeration.hasMoreElements())
                		                    fileSelectionList.add(enumeration.nextElement());

                		                GridBagConstraints gc = new GridBagConstraints();
                				        	gc.anchor = GridBagConstraints.NORTH;
                				            gc.fill = GridBagConstraints.HORIZONTAL;
                				            gc.insets = new Insets(0, 0, 2, 0);
                				            gc.gridx = 0;
                				            gc.weightx = 1.0;
                				            gc.gridy = 0;
                				            for (Iterator iterator = fileSelectionList.iterator(); iterator.hasNext(); gc.gridy++)
                				            {
                				                FileSelectionPanel fileSelectionPanel = (FileSelectionPanel)iterator.next();
                				                // Only the last row takes extra height, so the
                				                // panels stay packed at the top.
                				                gc.weighty = iterator.hasNext() ? 0.0 : 1.0;	
                				                _panel.add(fileSelectionPanel, gc);
                				            }

                			                _panel.revalidate();
                			                _panel.repaint();
                            		}
                        		});
                        }
                        
                        // Updated only after the removals and additions, since both loops above
                        // compare against the old value.
                        _devices = devices;

                    	if (broadcast)
                    		SwingUtilities.invokeLater
                    		(
                    			new Runnable()
                    			{
                    				public void run()
                    				{
                    				    broadcastEvent();
                    				}
                    			});
                    }
                    catch (GetDataException E)
                    {
                        // A failed id lookup prints the error and disables the panel; _devices is
                        // then left unchanged.
                        System.out.println("GetDataException(" + E.toString() + ")");

                        SwingUtilities.invokeLater(
                        new Runnable()
                        {
                            public void run()
                            {
                                setEnabled(false);
                            }
                        });
                    }
                }
            }, true);
    }
	/**
	 * Failures of the local conduit request are ignored, so _localConduitDeviceList keeps its
	 * previous contents.
	 */
	public void dataRequestFailed(GetDataException e)
	    {}

	  /**
	   * Receives the answer to the SessionBased.AuthorizedDeviceList request made by both check
	   * methods and replaces the whole table when the AuthorizedDeviceList child is present;
	   * otherwise the old table is kept.
	   */
	  public void dataUpdate(Hashtable dataHashtable)
	  {
	    MapElem devicesTree = (MapElem)dataHashtable.get("SessionBased.AuthorizedDeviceList");
	    if(devicesTree.hasChild("AuthorizedDeviceList"))
	    {
	     _localConduitDeviceList = (Hashtable) devicesTree.getChild("AuthorizedDeviceList").objectValue();
	  }
	}
    ///////////////////////////////////////////////////////////////////////////
    //Header:
    //     FileSelectionPanel
    //
    //Extends: 
    //     JPanel
    //
    //Implements:
    //	   ActionListener
    //
    //Comments: 
    //     Inner class of the FlashPanel.
    //
    ///////////////////////////////////////////////////////////////////////////
    class FileSelectionPanel extends JPanel implements ActionListener
    {
        /**
         * One FileSelectionPanel per flash file id: it lists the uploaded files of that id, tracks
         * the targets that support it, and contributes the chosen file for each of those targets
         * to the run data.
         */
        String _fileId;
        String _title;
        /**
         * The south area shows _hasFilesPanel when the combo holds at least one real file and
         * _noFilesPanel otherwise; updateFiles swaps them.
         */
        JPanel _hasFilesPanel = new JPanel();
        JPanel _noFilesPanel = new JPanel();
        MVPComboBox _files = new MVPComboBox(new SortedComboBoxModel());
        JLabel _lastModifiedLabel = new JLabel("--");
        JLabel _firmwareLabel = new JLabel("--");
        MVPButton _removeButton;
        /**
         * Target names supporting this id; add order is kept, duplicates are allowed, and the
         * panel is dropped from the table when the list becomes empty.
         */
        LinkedList _devices = new LinkedList();

        ///////////////////////////////////////////////////////////////////////////
        //Header: 
        //     FileSelectionPanel
        //
        //Returns:
        //     None.
        //
        //Parameters: 
        //     fileId - fileId as a String.
        //
        //Comments: 
        //     Constructs a FileSelectionPanel.
        //
        ///////////////////////////////////////////////////////////////////////////
        protected FileSelectionPanel(String fileId) throws MissingResourceException
        {
            // Builds the panel only when the id appears in _flashFileIds; otherwise every field
            // set here stays unset and the panel is never registered.
            ElementIterator idEnum = _flashFileIds.iterator();

            while (idEnum.hasNext())
            {
                Element element = idEnum.next();

                if (element.getChild("flashFileId").stringValue().equals(fileId))
                {
                    _fileId = fileId;

    		        setBackground(Color.white);
    		        setLayout(new BorderLayout());
       		        setBorder(BorderFactory.createLineBorder(Color.lightGray));

        	        // Title is the optional description plus "(*.id)", e.g. "Firmware  (*.bin)";
        	        // toString returns it.
        	        _title = (element.hasChild("description") ? element.getChild("description").stringValue() + "  " : "") + "(*." + _fileId + ")";

    		        JPanel titlePanel = new JPanel();
    		        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    		        titlePanel.add(new JLabel(_title));
        	    	add(titlePanel, BorderLayout.NORTH);

        		_noFilesPanel.setBackground(Color.white);
        		_noFilesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        	        _noFilesPanel.add(new JLabel(_labels.getString("NoRelatedFilesFound")));
        	        // Added as the second component, which is why updateFiles can replace it with
        	        // remove(1).
        	        add(_noFilesPanel, BorderLayout.SOUTH);
        	    
        	        _hasFilesPanel.setLayout(new GridLayout(1,2));
        	    
        	        JPanel modelPanel = new JPanel();
        	        modelPanel.setBackground(Color.white);
        	        modelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        	        modelPanel.add(new MVPLabel("DownloadableFiles", _files));
        	        ((SortedComboBoxModel)_files.getModel()).addItem(LABEL_NONE);
        	        _files.setSelectedItem(LABEL_NONE);
        	        // Two listeners: this one updates the date, firmware and Remove controls, and
        	        // the panel itself (actionPerformed) triggers broadcastEvent.
        	        _files.addActionListener(
        	        	new ActionListener()
        	        	{
        	        		public void actionPerformed(ActionEvent e)
        	        		{
        	        			onFileSelection();
        	        		}
        	        	});
        	        // Only this listener is detached by selectFile and updateFiles, so
        	        // programmatic changes still update the labels but do not broadcast.
        	        _files.addActionListener(this);
        	        modelPanel.add(_files);

        	        _hasFilesPanel.add(modelPanel);
        	    
        	        JPanel dataPanel = new JPanel();
        	        dataPanel.setBackground(Color.white);
        	        dataPanel.setLayout(new GridBagLayout());
        	        dataPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        	    
        	        GridBagConstraints gc = new GridBagConstraints();
        	        gc.anchor = GridBagConstraints.WEST;
        	        gc.insets = new Insets(0, 0, 0, 10);
        	        gc.gridy = 0;
        	        gc.gridx = 0;
        	        gc.weightx = 0;
        	        dataPanel.add(new JLabel(_labels.getString("LastModified")), gc);
        	        gc.gridx++;
        	        gc.weightx = 1.0;
        	        dataPanel.add(_lastModifiedLabel, gc);
        	        gc.gridy++;
                        gc.gridx = 0;
                        gc.weightx = 0;
                        dataPanel.add(new JLabel(_labels.getString("NewFirmwareLevel")), gc);
                        gc.gridx++;
                        gc.weightx = 1.0;
                        dataPanel.add(_firmwareLabel, gc);

                        _removeButton = new MVPButton("Remove");
                        _removeButton.setEnabled(false);
                        _removeButton.addActionListener(
                            new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    onRemove();
                                }
                            });
                        
                        gc.gridx++;
                        dataPanel.add(_removeButton, gc);
        	        _hasFilesPanel.add(dataPanel);

                        // Fills the combo and chooses which south panel to show before the panel
                        // is registered.
                        updateFiles();

        	        // Registration happens only here, after the whole panel has been built.
        	        _fileSelectionPanels.put(fileId, this);
                    break;
                }
            }
        }

        /**
         * A user's change of selection re-evaluates the Start button and reports the chosen files.
         */
        public void actionPerformed(ActionEvent e)
        {
    		broadcastEvent();
        }
        
        /**
         * The Remove button is enabled only when enabling and a real file is chosen.
         */
        public void setEnabled(boolean arg)
        {
            super.setEnabled(arg);
            
            _files.setEnabled(arg);
            _removeButton.setEnabled(arg && isComplete());
        }

        ///////////////////////////////////////////////////////////////////////////
        //Header: 
        //     toString
        //
        //Returns:
        //     String.
        //
        //Parameters: 
        //     None.
        //
        //Comments:
        //
        ///////////////////////////////////////////////////////////////////////////
        public String toString()
        {
            return _title;
        }

        ///////////////////////////////////////////////////////////////////////////
        //Header: 
        //     addDevice
        //
        //Returns:
        //     None.
        //
        //Parameters: 
        //     deviceId - Identifies device name as a String.
        //
        //Comments:
        //
        ///////////////////////////////////////////////////////////////////////////
        protected void addDevice(String deviceId)
        {
        	// Duplicates are kept; removeDevice takes out one occurrence per call.
        	_devices.add(deviceId);
        }

        ///////////////////////////////////////////////////////////////////////////
        //Header:
        //     getFlashInfo
        //
        //Returns:
        //     None.
        //
        //Parameters: 
        //     data - Element data.
        //
        //Comments:
        //
        ///////////////////////////////////////////////////////////////////////////
        protected void getFlashInfo(MapElem data)
        {
            // Adds this panel's chosen file to the shared map for every target it covers, e.g.
            // targets p1 and p2 with "a.bin" chosen yield p1:[a] and p2:[a], and a second panel
            // then appends to those lists.
            String fileName = (String)_files.getSelectedItem();
            if (!fileName.equals(LABEL_NONE))
            {
                ElementIterator flashIterator = _flashFiles.iterator();
                Element flashFile;
                while (flashIterator.hasNext())
                {
                	flashFile = flashIterator.next();
            		// The entry must match both this panel's id and the displayed name, since
            		// different ids could share a display name.
            		if (flashFile.getChild("flashFileId").stringValue().equals(_fileId) &&
                        flashFile.getChild("displayName").stringValue().equals(fileName))
                    {
            			Iterator deviceIterator = _devices.iterator();
            			while (deviceIterator.hasNext())
            			{
            				String deviceId = (String)deviceIterator.next();
            				if (data.hasChild(deviceId))
            					((ListElem)data.getChild(deviceId)).add(flashFile.getChild("flashFileName"));
            				else
            					data.addChild(deviceId, new ListElem().add(flashFile.getChild("flashFileName")));
            			}
            			// Only the first matching entry is used.
            			break;
                    }
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        //Header:
        //     isComplete
        //
        //Returns:
        //     boolean
        //
        //Parameters: 
        //     None.
        //
        //Comments:
        //
        ///////////////////////////////////////////////////////////////////////////
        protected boolean isComplete()
        {
            // The combo always holds LABEL_NONE, so the selection is expected to be non-null here.
            return !_files.getSelectedItem().equals(LABEL_NONE);
        }

        ///////////////////////////////////////////////////////////////////////////
        //Header:
        //     onFileSelection
        //
        //Returns:
        //     None.
        //
        //Parameters: 
        //     None.
        //
        //Comments:
        //
        ///////////////////////////////////////////////////////////////////////////
        protected void onFileSelection()
        {
            // Shows the chosen file's last-modified date and firmware level, or "--" for each when
            // no real file is chosen.
            String fileName = (String)_files.getSelectedItem();
            if (fileName != null && !fileName.equals(LABEL_NONE))
            {
            	ElementIterator flashIterator = _flashFiles.iterator();
                Element flashFile;
                
            	while (flashIterator.hasNext())
                {
                	flashFile = flashIterator.next();
            		if (flashFile.getChild("flashFileId").stringValue().equals(_fileId) &&
                        flashFile.getChild("displayName").stringValue().equals(fileName))
                    {
            			// lastModified is taken as a millisecond time value and shown in the
            			// default locale's date format.
            			_lastModifiedLabel.setText(flashFile.hasChild("lastModified") ? DateFormat.getDateInstance().format(new Date(flashFile.getChild("lastModified").numberValue().longValue())) : "--");
            			
                		try
            			{
            				// A missing firmwareLevel raises ObjectStoreException here and is
            				// shown as "--".
            				_firmwareLabel.setText(flashFile.getChild("firmwareLevel").stringValue());
            			}
            			catch (ObjectStoreException E)
            			{
                            _firmwareLabel.setText("--");
            			}
            			
                        _removeButton.setEnabled(true);
            			break;
                    }
                }
            }
            else
            {
                _lastModifiedLabel.setText("--");
                _firmwareLabel.setText("--");
                _removeButton.setEnabled(false);
            }
            
            revalidate();
            repaint();
        }
        
        /**
         * Returns true only when the last target was removed, after which the panel is no longer
         * in _fileSelectionPanels and onRefresh redraws the list.
         */
        protected boolean removeDevice(String targetName)
        {
        	_devices.remove(targetName);
        	
            if (_devices.size() == 0)
            {
            	_fileSelectionPanels.remove(_fileId);
                return true;
            }

            return false;
        }

        /**
         * Applies a file only to the panel with the same id and no current choice, so an existing
         * user choice is never overwritten; a true return tells the caller to broadcast.
         */
        protected boolean selectFile(Element data)
        {
            if (data.getChild("flashFileId").stringValue().equals(_fileId))
            {
                if (_files.getSelectedItem().equals(LABEL_NONE))
                {
                    // The broadcast listener is detached while selecting so the caller can
                    // broadcast once; the label listener still runs.
                    _files.removeActionListener(this);
                    _files.setSelectedItem(data.getChild("displayName").stringValue());
                    _files.addActionListener(this);
                    return true;
                }
            }

            return false;
        }

        protected void updateFiles()
        {    
            // Detached during repopulation so clearing and refilling the model fires no broadcast.
            _files.removeActionListener(this);
            String currentFile = (String)_files.getSelectedItem();

            final SortedComboBoxModel model = (SortedComboBoxModel)_files.getModel();
            model.removeAllItems();
            // The placeholder is re-added first so the combo is never without a "none" entry.
            model.addItem(LABEL_NONE);

            ElementIterator idEnum = _flashFiles.iterator();
            while (idEnum.hasNext())
            {
                Element element = idEnum.next();
                if (element.getChild("flashFileId").stringValue().equals(_fileId))
                    model.addItem(element.getChild("displayName").stringValue());
            }

            // Keeps the previous choice if that file still exists, otherwise falls back to
            // LABEL_NONE.
            _files.setSelectedItem(model.getIndexOf(currentFile) != -1 ? currentFile : LABEL_NONE);
            _files.addActionListener(this);
            
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Index 1 is the south component, either files or no-files panel; the title
                    // stays at index 0.
                    remove(1);                
                    // A size above 1 means at least one real file besides the placeholder.
                    add(model.getSize() > 1 ? _hasFilesPanel : _noFilesPanel, BorderLayout.SOUTH);
    
                    revalidate();
                    repaint();
                }
            });
        }
        
        protected void onRemove()
        {
            // Runs only after a real file is chosen, since the Remove button is disabled
            // otherwise.
            final String selection = (String)_files.getSelectedItem();
            if (selection == null)
                return;

            if (JOptionPane.showConfirmDialog(this , 
                                              MessageFormat.format(_labels.getString("ConfirmFileRemoval"), selection),
                                              _labels.getString("Remove"),
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                eventOccurred(this , new String(), MVEventListener.EVENT_BUSY);

                try
                {
            	    // The deleted path uses the same FILE_LOCATION prefix as uploads.
            	    _conduit.callMethod("fileStore", "deleteFile", new ListElem().add(new StringElem(FILE_LOCATION + "/" + selection)));                	
            	    eventOccurred(FlashPanel.this , _labels.getString("FileRemoved") + ": " + selection, MVEventListener.EVENT_STATUSMESSAGE);
            	    
                    // The combo is updated only after the delete succeeds, and the selection
                    // returns to LABEL_NONE.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            ((SortedComboBoxModel)_files.getModel()).removeItem(selection);
                            ((SortedComboBoxModel)_files.getModel()).setSelectedItem(LABEL_NONE);
                            _removeButton.setEnabled(false);
                            setCursor(Cursor.getDefaultCursor());
                            eventOccurred(FlashPanel.this, new String(), MVEventListener.EVENT_NOTBUSY);
                        }
                    });
                }                	
                catch (Exception E)
                {
                    // On failure the combo keeps the file and the busy state and cursor are reset
                    // here instead.
                    eventOccurred(FlashPanel.this , _labels.getString("ErrorRemovingFile") + ": " + selection, MVEventListener.EVENT_ERRORMESSAGE);
                    setCursor(Cursor.getDefaultCursor());
                    eventOccurred(FlashPanel.this, new String(), MVEventListener.EVENT_NOTBUSY);
                }
            }
        }
    }
}
