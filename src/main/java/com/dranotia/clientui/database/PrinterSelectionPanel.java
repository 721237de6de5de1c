/*
 * Printer selection panel built on the device selection panel, letting the user choose all
 * printers, selected folders or selected devices. Options come from an argument map with defaults
 * for absent keys, and an optional "InitialData" element is turned into a semicolon-delimited
 * string and applied through refresh on the Swing thread. getRunData converts the current radio
 * choice back into a printerSelection map whose typeName is all, folderList or deviceIdList. Each
 * broadcastEvent reports whether the choice is complete, runs the inherited broadcast, then
 * notifies registered PrinterSelectionListeners. Capability events enable the add button only
 * while some selected device id carries the prt segment.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.CapabilityListener;
import com.dranotia.clientui.device.DeviceSelectionPanel;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This class is used for the selection of all printers, selected printers
 * or selected folders.
 *
 */
public class PrinterSelectionPanel extends DeviceSelectionPanel implements ScheduledService,
        CapabilityListener
{
	private static final long serialVersionUID = -1407235362701623622L;

	/**
	 * Recomputed on each capabilityEvent: true once any selected device id has prt right after its
	 * prefix; it decides whether the add button is enabled.
	 */
	private boolean _capabilityFlag;

    /**
     * Optional "InitialData" argument; when it is null, initialize does nothing.
     */
    private Element _initialData;

    /**
     * PrinterSelectionListeners, notified in registration order at the end of each broadcastEvent.
     */
    private Vector _selectionListeners = new Vector();

    // list of parameters
    private String _paramList;

    // hashset copy
    private HashSet _hashSet; 
    
    /**
     * Creates a new printer selection panel.
     */
    public PrinterSelectionPanel(
            OutputConduit conduit,
            HashMap args)
    {
        // Defaults for absent keys: the device type is "Printer" unless a "type" key exists (then
        // null), ShowAllDevices and FolderSelection are true, and the help key is
        // "SelectedPrinters".
        super(
                conduit,
                args.containsKey("type") ? null : "Printer",
                (String) args.get("Capability"),
                args.containsKey("ShowAllDevices") ? ((Boolean) (args.get("ShowAllDevices"))).booleanValue()
                        : true,
                args.containsKey("FolderSelection") ? ((Boolean) args.get("FolderSelection"))
                        .booleanValue() : true,
                (args.containsKey("SelectedHelp") ? args.get("SelectedHelp").toString()
                        : "SelectedPrinters"));

        if (args.containsKey("InitialData"))
        {
            _initialData = (Element) args.get("InitialData");
        }
        
        //listen for capability events
        super.addCapabilityListener(this);
    }
    
      
    /**
     * Returns data describing the selection in the following format: <br>
     * <ul>
     * <li>printerSelection (Map) = The selected printers.
     * <ul>
     * <li>typeName = "all", "folderList" or "deviceIdList".</li>
     * <li>typeData = null for "all", otherwise the list of selected folders
     * or device ids.</li>
     * </ul>
     * </li>
     * </ul>
     * 
     * @return the data from this selection panel.
     */
    public Element getRunData()
    {
        MapElem scheduleData = new MapElem();

        // Create the printer Selection map
        MapElem printerSelection = new MapElem();
        
        // A missing button counts as unselected, so the device id list is the fallback when
        // neither all nor folders is selected.
        if(_allDevicesButton!=null && _allDevicesButton.isSelected())
        {
            printerSelection.addChild("typeName", new StringElem("all"));
            printerSelection.addChild("typeData", NullElem.getInstance());
        }
        else
        {	
	        if (_selectedFoldersButton!=null && _selectedFoldersButton.isSelected())
	        {
	            printerSelection.addChild("typeName", new StringElem("folderList"));
	            ListElem folders = new ListElem();
	            // The folder string is split on semicolons, so "f1;f2" becomes the list [f1, f2].
	            StringTokenizer st = new StringTokenizer(_selectedFolders,";");
	            while (st.hasMoreTokens())
	            {
	                folders.add(st.nextToken());
	            }
	            printerSelection.addChild("typeData",folders);
	        }
	        else
	        {
	            ListElem devices = new ListElem();
	            printerSelection.addChild("typeName", new StringElem("deviceIdList"));            
	            // The device ids sent are the keys of _devices.
	            Enumeration e = _devices.keys();
	            while (e.hasMoreElements())
	            {
	                devices.add(e.nextElement());
	            }

	            printerSelection.addChild("typeData", devices);
	        }
        }
        
        scheduleData.addChild("printerSelection", printerSelection);

        return scheduleData;
    }

    /**
     * Registers a listener for printer selection changes.
     * 
     * @param listener
     */
    public void addPrinterSelectionListener(PrinterSelectionListener listener)
    {
        _selectionListeners.addElement(listener);
    }

    /**
     * Initializes the printer selection panel data.
     */
    public void initialize()
    {
        if (null != _initialData)
        {
            Element data = _initialData.getChild("printerSelection");

            String initialValue = "";
            // typeName all yields "all", and folderList yields the folders joined with semicolons;
            // any other name is read as device ids.
            if (data.getChild("typeName").stringValue().equals("all"))
            {
                initialValue += "all";
            }
            else if (data.getChild("typeName").stringValue().equals("folderList"))
            {
                
                for (ElementIterator it = data.getChild("typeData").iterator(); it.hasNext();)
                {
                    String folder = it.next().stringValue();

                    initialValue += (initialValue.length() > 0 ? ";" : "") + folder;
                }
            }
            else
            {
                ElementIterator it = null;
                // Device ids are accepted either as a plain list in typeData or under a "devices"
                // child of typeData.
                if(data.getChild("typeData").hasChild("devices"))
                { 
                    it = data.getChild("typeData").getChild("devices").iterator();
                }
                else
                {
                	it = data.getChild("typeData").iterator();
                }
                    
                // A "devices" child without a "0" child falls to the else branch, which still
                // walks the devices iterator chosen above; a plain list ["a","b"] gives "a;b".
                if (data.getChild("typeData").hasChild("devices") && data.getChild("typeData").getChild("devices").hasChild("0"))
                {                 
                    for (ElementIterator it2 = data.getChild("typeData").getChild("devices").iterator(); it2.hasNext();)
                    {

                        String deviceId = it2.next().stringValue();
                        initialValue += (initialValue.length() > 0 ? ";" : "") + deviceId;
                    }
                }
                else
                {
                    for (; it.hasNext();)
                    {
                        String deviceId = it.next().stringValue();
                        
                        initialValue += (initialValue.length() > 0 ? ";" : "") + deviceId;
                    }
                }
                 
            }
            
            final String finalInitialValue = initialValue;
            // Copied to a final local so the Runnable can use it; refresh is deferred to the Swing
            // event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                   PrinterSelectionPanel.this.refresh(finalInitialValue);
               }
            });                        
        }
    }
    /**
     * Notifies the panel a capability change has occured
     */
    public void capabilityEvent()
    {
        //by default it is false;
        _capabilityFlag = false;
        // Each token skips the "deviceFactory.devices" prefix plus one separator character, 22
        // characters, so "deviceFactory.devices.prt12" is tested as "prt12" and matches.
        StringTokenizer st = new StringTokenizer(_selectedDevices,";"); 
        while (st.hasMoreTokens()) 
        {
            try
            {
                // device ids follow the "deviceFactory.devices." prefix
                if (st.nextToken().substring("deviceFactory.devices".length() + 1).startsWith("prt"))
                {
                    _capabilityFlag = true;
                    break;
                }
            }
            catch(IndexOutOfBoundsException e)
            {
                // A token shorter than 22 characters throws here; it is logged and skipped, and
                // the scan continues.
                System.out.println(" ArrayIndexOutOfBoundsException has occurred "+e.getMessage());
            }
        }
        
         // With no matching token, or an empty _selectedDevices, the add button is disabled.
         if(_capabilityFlag)
         {
             _addButton.setEnabled(true);
         }
         else
         {
             _addButton.setEnabled(false);
         }
        
        
    }

    /**
     * Allows derived classes to do more following a broadcast event.
     */
    protected void broadcastEvent()
    {
        // Tell anyone who is listening we have changed state.
        
        if(_allDevicesButton!=null && _allDevicesButton.isSelected())
        {
            // Completeness rules: all is always complete, folders are complete only with a
            // non-empty _selectedFolders, and devices only with a non-empty _devices.
            eventOccurred(this, new String(_labels.getString("AllPrinters")), MVEventListener.EVENT_COMPLETE);
        }
        else if (_selectedFoldersButton!=null && _selectedFoldersButton.isSelected())
        {            
            eventOccurred(this, new String(_labels.getString("SelectedFolders")), _selectedFolders.length()>0 ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
        }
        else
        {            
            eventOccurred(this, new String(_labels.getString("SelectedPrinters")), _devices.size()>0 ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
        }
        // The inherited broadcast runs after this completion event and before the selection
        // listeners.
        super.broadcastEvent();
              
        Enumeration e = _selectionListeners.elements();
        while (e.hasMoreElements())
        {
            PrinterSelectionListener l = (PrinterSelectionListener) e.nextElement();
            l.valueChanged(this);
        }
    }

    /**
     * Unregisters the panel
     * 
     * @param listener
     */
    public void removePrinterSelectionListener(PrinterSelectionListener listener)
    {
        _selectionListeners.removeElement(listener);
    }
    
    /**
     * We've been replaced, shutdown thread.
     */
    public void shutDown()
    {
        // stop listening for capability events
        super.removeCapabilityListener(this);
        super.shutDown();
    }

    /**
     * @return the parameter list with semicolon delimited string
     */
    public String getUpdatedList()
    {
        // Only the inherited broadcast runs here, so none of this class's completion events or
        // PrinterSelectionListeners fire from this call.
        super.broadcastEvent();
        if(_allDevicesButton!=null && _allDevicesButton.isSelected())
        {
             _paramList = "all";
        }
        else if(_selectedFoldersButton.isSelected())
        {
            _paramList = _selectedFolders;           
            
        }
        else
        {
            // Devices mode uses _finalDeviceList.
            _paramList = _finalDeviceList; //selected Printers
        }
        
        String paramList = "";

        // Keys containing ".ps" are dropped and each kept key is followed by a semicolon, so
        // "a;b.ps;c" returns "a;c;".
        StringTokenizer st = new StringTokenizer(_paramList, ";");
        while (st.hasMoreTokens())
        {
            // Get the asset server key.
            String assetServerKey = st.nextToken();

            // See if this is a PostScript technology.
            if (!assetServerKey.contains(".ps"))
            {
                // Add the key to the parameter list.
                paramList += assetServerKey + ";";
            }

        }
        return paramList;     
        
    }
    
    public Hashtable getSelectedDevices()
    {
        // Maps each selected device id to the toString of its entry in _devices.
        Hashtable deviceList =new Hashtable();
        Enumeration e = _devices.keys();
        while (e.hasMoreElements())
        {
            String deviceId = (String) e.nextElement();
            deviceList.put(deviceId, ((Device)_devices.get(deviceId)).toString());
        }
            
        return deviceList;
    }
    
    public String getSelectedFolders()
    {
        // Returns the raw semicolon-delimited folder string.
        return _selectedFolders;
    }
    /**
     * Returns the label key of the selected mode, checking all printers first; "" if no mode is
     * selected.
     */
    public String getSelectedRadioButton()
    {
        if(_allDevicesButton!=null && _allDevicesButton.isSelected())
        {
            return "AllPrinters";
        }
       
        if(_selectedDevicesButton.isSelected())
        {
            return "SelectedPrinters";
           
        }
        
        if(_selectedFoldersButton.isSelected())
        {
            return "SelectedFolders";
        }
        return "";
    }
    
}
