/*
 * Builds a two-view schedule page: a printer selection panel limited by a disk-or-flash capability
 * expression, and a container whose parent tree and child resource table pick the files to
 * download. refresh swaps the visible view, and on the first device view it asks the local conduit
 * for its authorized device list, which dataUpdate stores. getDeviceData resolves the chosen
 * printers or folders into device/storage-type pairs held in _deviceAndStorageType. getRunData
 * crosses every selected file with those pairs, so it needs getDeviceData (which synchronize
 * calls) to have run and _resourceTablePanel to be set. Events from both views are rebroadcast
 * with a "DevicesSelection:" or "ResourceSelection:" prefix.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

//
// StorageDownloadSchedulePage
//
// Container for PrinterSelectionPanel and CustomMVSDIContainer
//

public class StorageDownloadSchedulePage extends MVPanel implements ScheduledService, DataListener
{
  /**
   * Newline-separated tokens in postfix order. Each Disk or Flash pattern is tested with EQUAL
   * against both the device's own option names and its connectedDevices option names. The two Disk
   * tests are ORed, then the two Flash tests, and those two results are ORed.
   */
  private static final String DISK_FLASH_CAPABILITY =
    "configuration.options.name.*.name\n" +
    "Disk.*\n" +
    "EQUAL\n" +
    "connectedDevices.*.<name>.configuration.options.name.*.name\n" +
    "Disk.*\n" +
    "EQUAL\n" +
    "OR\n" +
    "configuration.options.name.*.name\n" +
    "Flash.*\n" +
    "EQUAL\n" +
    "connectedDevices.*.<name>.configuration.options.name.*.name\n" +
    "Flash.*\n" +
    "EQUAL\n" +
    "OR\n" +
    "OR\n";

  private CustomMVSDIContainer   _mvsdiContainer;
  private ResourceTablePanel     _resourceTablePanel;
  private VisualProxy            _printerSelectionPanel;

  private LocalConduit           _localConduit = LocalConduit.getInstance();
  /**
   * Set after the first local conduit query, so that query is sent at most once per page.
   */
  private boolean                _checkedLocalCoduit;
  /**
   * Holds the locally authorized adapter printer ids as keys. It starts empty, so until dataUpdate
   * replaces it only server-side authorization admits a device.
   */
  private Hashtable              _localConduitDeviceList = new Hashtable();
  private String                 _lastSelectedRadioButton;
  /**
   * Filled by populateDeviceIdAndStorageTypeVector. It stays null until getDeviceData first runs,
   * and it keeps its old value if the radio choice matches none of the three known ones.
   */
  private Vector                 _deviceAndStorageType;
  MapElem                        _initialData;

  public StorageDownloadSchedulePage(OutputConduit outputConduit)
  {
    this(outputConduit, null);
  }
  
  public StorageDownloadSchedulePage(OutputConduit outputConduit, MapElem initialData)
  {
    super(outputConduit);

    setLayout(new BorderLayout());

    // Event listener for device selection and for resource selection

    MVEventListener deviceSelectionListener = new MVEventListener()
    {
      public boolean eventOccurred(Object target, Object eventData, int eventId)
      {
        // The prefix lets the single eventOccurred stream tell device events apart from resource
        // events.
        return broadcastEvent("DevicesSelection:" + eventData, eventId);
      }
    };

    MVEventListener resourceSelectionListener = new MVEventListener()
    {
      public boolean eventOccurred(Object target, Object eventData, int eventId)
      {
        return broadcastEvent("ResourceSelection:" + eventData, eventId);
      }
    };

    // Create and register panel to search devices
    HashMap oRequestParams = new HashMap(1);
    oRequestParams.put("Capability", DISK_FLASH_CAPABILITY);
    oRequestParams.put("DeviceType", "Printer");
    if (initialData != null) {
        _initialData=initialData;
      oRequestParams.put("InitialData", initialData);
    }
    _printerSelectionPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel",
                                                                        oRequestParams);
    _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, deviceSelectionListener);
    _printerSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, deviceSelectionListener);

    // Create and register MVSDIContainerPanel to display resources
    Hashtable oContainer = new Hashtable();
    oContainer.put("Parent", "clientui.device.printer.storage.StorageDownloadParent");
    oContainer.put("Child", "clientui.device.printer.storage.StorageDownloadPanel");

    Hashtable oChildParams = new Hashtable();
    oChildParams.put("SendToPrinter", Boolean.FALSE);
    oContainer.put("ChildParams", oChildParams);
    
    if (initialData != null) {
      oChildParams.put("InitialData", initialData);
    }
    
    _mvsdiContainer = new CustomMVSDIContainer(outputConduit, oContainer, "Resources");
    _mvsdiContainer.registerForEvent(MVEventListener.EVENT_COMPLETE, resourceSelectionListener);
    _mvsdiContainer.registerForEvent(MVEventListener.EVENT_INCOMPLETE, resourceSelectionListener);

    // The child table is read on the event thread after pending events run, not in the
    // constructor. synchronize reads it again before getRunData uses it.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _resourceTablePanel = _mvsdiContainer.getChild();
      }
    });
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // _________________________SUPPORT METHODS______________________________ //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Called by the local conduit when the getData request fails.
   */
  public void dataRequestFailed(GetDataException gde) 
  { 
    // On failure _localConduitDeviceList keeps its earlier content, so folder mode relies on
    // server authorization alone.
    System.err.println("Query to LocalConduit failed ..."); 
  }
  /**
   * Called by the local conduit when the getData request succeeds; stores the locally authorized device list.
   */
  public void dataUpdate(Hashtable oDataMap) 
  { 
    // The key is expected to hold a MapElem. The list is replaced only when that map has an
    // AuthorizedDeviceList child; otherwise the previous table stays.
    MapElem meSessionBased = (MapElem)oDataMap.get("SessionBased.AuthorizedDeviceList");
    if(meSessionBased.hasChild("AuthorizedDeviceList"))
    {
      Element deviceList = meSessionBased.getChild("AuthorizedDeviceList");
      // The value must be a Hashtable keyed by adapter printer id, which getCapableDeviceVector
      // tests with containsKey.
      _localConduitDeviceList = (Hashtable)deviceList.objectValue();
    }
  }

  /**
   * Adds one entry per file and destination pair. For example, 2 selected files and 3
   * device/storage pairs give 6 maps, each holding fileId, a transfer method chosen from the file
   * size, deviceName and target storage type. Sizes are collected in the same order as file ids,
   * so index i of both vectors describes the same file.
   */
  public Element getRunData()
  {
    Vector vectorOfResources = getSelectedResources();
    Vector vectorOfSizes     = getResourceSizes();

    // Construct the device list
    ListElem deviceList = new ListElem();

    for (int i = 0; i < vectorOfResources.size(); ++i)
    {
      for (int ii = 0; ii < _deviceAndStorageType.size(); ++ii)
      {
        MapElem meFile = new MapElem();
        meFile.addChild("fileId", new StringElem((String)vectorOfResources.elementAt(i)));
        meFile.addChild("method", new StringElem(getMethod((String)vectorOfSizes.elementAt(i))));
        meFile.addChild("deviceName", new StringElem(((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(ii)).getDeviceId()));
        meFile.addChild("target", new StringElem(((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(ii)).getStorageType()));

        deviceList.add(meFile);
      }
    }

    // Complete the "run" destination element
    Element destination = new MapElem();

    // The wrapper has the same printerSelection/typeName/typeData shape as in getDeviceData; only
    // the devices entries differ.
    Element printerSelection = new MapElem();
    destination.addChild("printerSelection", printerSelection);

    printerSelection.addChild("typeName", new StringElem("deviceIdList"));

    Element typeData = new MapElem();
    typeData.addChild("devices", deviceList);
    printerSelection.addChild("typeData", typeData);

    return destination;
  }

  /**
   * Recomputes _deviceAndStorageType on every call, which may query the conduit for each device. A
   * device can occur in several pairs, so ids are deduplicated: (prt1,Disk), (prt1,Flash),
   * (prt2,Disk) yield the devices [prt1, prt2], in order of first appearance.
   */
  public Element getDeviceData()
  {
    populateDeviceIdAndStorageTypeVector();

    // Construct the device list
    ListElem deviceList = new ListElem();

    // The ListElem we are constructing will have no DUPLICATES. A hashmap will take care of this.
    HashMap hashMap = new HashMap();

    for (int i = 0; i < _deviceAndStorageType.size(); ++i)
    {
      StringElem selectedDeviceId =  new StringElem(((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(i)).getDeviceId());

      String selectedDeviceIdStorageTypString =  ((DeviceIdAndStorageType)_deviceAndStorageType.elementAt(i)).getDeviceId();

      // The HashMap serves only as a set of ids already added.
      if (!hashMap.containsKey(selectedDeviceIdStorageTypString))
      {
        deviceList.add(selectedDeviceId);
        hashMap.put(selectedDeviceIdStorageTypString, selectedDeviceIdStorageTypString);
      }
    }

    // Complete the destination element
    Element destination = new MapElem();

    Element printerSelection = new MapElem();
    destination.addChild("printerSelection", printerSelection);

    printerSelection.addChild("typeName", new StringElem("deviceIdList"));

    Element typeData = new MapElem();
    typeData.addChild("devices", deviceList);
    printerSelection.addChild("typeData", typeData);

    return destination;
  }

  /**
   * The datum "DevicesSelection" shows the printer panel; any other value shows the resource
   * container.
   */
  public void refresh(Object datum)
  {
    removeAll();

    if (datum.equals("DevicesSelection"))
    {
      // The flag is set right after the request whatever its outcome, so a failed query is not
      // retried. The answer arrives through dataUpdate or dataRequestFailed.
      if ( !_checkedLocalCoduit)
      {
        Vector instance = new Vector(1,1);
        instance.addElement("SessionBased.AuthorizedDeviceList");

        _localConduit.getData(instance, this);
        _checkedLocalCoduit =  true;
      }

      add((JComponent) _printerSelectionPanel, BorderLayout.CENTER);
    }
    else
    {
      add(_mvsdiContainer, BorderLayout.CENTER);
    }

    // Needed after swapping children, so the new view is laid out and drawn.
    revalidate();
    repaint();
  }

  /**
   * Runs through the conduit's post. It refreshes the child table reference and calls
   * getDeviceData, which also prepares _deviceAndStorageType for getRunData. It then hands the
   * device ids to DiscoveryProfileComparator. Only OutputConduitException is reported as
   * synchronizationFailed.
   */
  public void synchronize(final SynchronizationListener l)
  {
    _conduit.post(new Runnable()
    {
      public void run()
      {
        try
        {
          _resourceTablePanel = _mvsdiContainer.getChild();

          Element selectedDevices = getDeviceData().getChild("printerSelection");
          // getDeviceData always sets typeName to "deviceIdList", so this branch is taken on every
          // call.
          if (selectedDevices.getChild("typeName").stringValue().equals("deviceIdList"))
          {
            (new DiscoveryProfileComparator(_conduit)).addDevicesOutsideProfile(selectedDevices.getChild("typeData").getChild("devices"));
          }

          l.synchronizationSucceeded(StorageDownloadSchedulePage.this);
        }
        catch (OutputConduitException oce)
        {
          l.synchronizationFailed(StorageDownloadSchedulePage.this);
        }
      }
    });
  }

  /**
   * Sends the event through this panel's own eventOccurred, with this panel as target.
   */
  protected boolean broadcastEvent(String eventData, int eventId)
  {
    return eventOccurred(this, eventData, eventId);
  }

  private Vector getSelectedResources()
  {
    Vector vectorOfResources = new Vector();

    // Put the selected files into vectorOfResources
    List listOfSelectedRenderers = _resourceTablePanel.getSelectedRenderers();
    for (int i = 0; i < listOfSelectedRenderers.size(); ++i)
    {
      vectorOfResources.add(((ResourceRowRenderer)listOfSelectedRenderers.get(i)).getFileId());
    }

    return vectorOfResources;
  }

  private Vector getResourceSizes()
  {
    Vector vectorOfSizes = new Vector();

    // Put the sizes of the selected files into vectorOfSizes
    List listOfSelectedRenderers = _resourceTablePanel.getSelectedRenderers();
    for (int i = 0; i < listOfSelectedRenderers.size(); ++i)
    {
      // The size is kept as a string and parsed later in getMethod.
      vectorOfSizes.add(((ResourceRowRenderer)listOfSelectedRenderers.get(i)).getResourceFileSize());
    }

    return vectorOfSizes;
  }

  /**
   * Each selected printer yields at most one pair: Disk if its option names include Disk,
   * otherwise Flash if present, otherwise none. No authorization check is made here, unlike in
   * folder mode. A device whose lookup throws is printed and skipped.
   */
  private Vector getSelectedDeviceIdsWithStorageTypes()
  {
    // Get selected printer id's
    Hashtable selectedDevices = ((PrinterSelectionPanel)_printerSelectionPanel).getSelectedDevices();

    Vector deviceIdAndStorageTypeVector = new Vector();

    // Cover content of the Hashtable of selected printer id's
    Enumeration enumeration = selectedDevices.keys();
    while (enumeration.hasMoreElements() )
    {
      // Devices come in the Hashtable's key order, which is unspecified.
      String deviceId = (String) enumeration.nextElement();
      // Check which storage option (disk first, then flash) the printer has installed
      try
      {
      	Element eDeviceObject = _conduit.getData(deviceId + ".configuration.options.name");
      	
      	if (eDeviceObject.hasChild("Disk"))
          deviceIdAndStorageTypeVector.addElement(new DeviceIdAndStorageType(deviceId, "Disk"));
      	else if (eDeviceObject.hasChild("Flash"))
          deviceIdAndStorageTypeVector.addElement(new DeviceIdAndStorageType(deviceId, "Flash"));
      }
      catch(Exception ex)
      {
  	   ex.printStackTrace();
      } 	
    }    

    return deviceIdAndStorageTypeVector;    
  }


  /**
   * A device id from the folder's getDevices is kept, paired with type, only when its option names
   * include type and its adapter printer id is authorized on the server or in the local list. Any
   * failure leaves that device out. A failure of the getDevices call itself returns an empty
   * vector.
   */
  private Vector getCapableDeviceVector(String folder, String type)
  {
    Vector outerDeviceIdAndStorageTypeVector = new Vector();
    try
    {
      ElementIterator it = _conduit.callMethod(folder, "getDevices", new ListElem()).iterator();

      // Go through the list of devices and get the ones that have disk/flash installed
      // and at the same time are authorized by us for access

      while (it.hasNext())
      {
        String deviceId = it.next().stringValue();
        if (deviceId.startsWith("deviceFactory.devices.prt"))
        {
          try
          {
	      	Element eDeviceObject = _conduit.getData(deviceId + ".configuration.options.name");
            boolean devIsAuthorized = false; // initialize


            /**  We are authorized to use the device if one or more of the following conditions are satisfied:
            (A) the adapter is authorized on the server
            (B) the adapter is in the local conduit's authorized device list
            */

            if (eDeviceObject.hasChild(type))
            {
              // Get the printerId of the adapter as well
              String adapterPrinterId = null;
              Element adapterInfo = _conduit.getData(deviceId + ".connectedDevices");
              // The first connectedDevices entry that has a name child supplies the adapter id.
              // Without one, devIsAuthorized stays false and the device is dropped.
              if (adapterInfo.getNumChildren() != 0)
              {
                ElementIterator adapterIterator = adapterInfo.iterator();
                while (adapterIterator.hasNext())
                {
                  Element anEntry = adapterIterator.next();
                  if (anEntry.hasChild("name"))
                  {
                    adapterPrinterId = anEntry.getChild("name").stringValue();
                    break;
                  }
                }
              }

              if (adapterPrinterId != null)
              {
                try
                {
                  // Check authorization (A)
                  Element printerIsAuthOnServerElem = _conduit.getData(adapterPrinterId + ".getAdapterAuthorizedState");
                  // If the result is not a BooleanElem, the cast throws. The catch below then
                  // leaves the device unauthorized.
                  BooleanElem printerIsAuthOnServer = (BooleanElem)printerIsAuthOnServerElem;
                  boolean isAuthorizedOnServer = printerIsAuthOnServer.booleanValue();
                  boolean isAuthorizedOnLocal = _localConduitDeviceList.containsKey(adapterPrinterId);

                  // Check condition (B)
                  if (isAuthorizedOnServer || isAuthorizedOnLocal)
                  {
                    devIsAuthorized = true;
                  }
                  else
                  {
                    devIsAuthorized = false;
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            }
            // This is true only when the type is installed and one of the two authorization checks
            // passed.
            if (devIsAuthorized == true)
            {
              outerDeviceIdAndStorageTypeVector.addElement(new DeviceIdAndStorageType(deviceId, type));
            }
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          } 				
        }
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    
    return outerDeviceIdAndStorageTypeVector;    
  }

  /**
   * Returns a new vector with vector1's elements followed by vector2's. Neither input is changed,
   * and duplicates are kept.
   */
  private Vector addTwoVectors(Vector vector1, Vector vector2)
  {
    Vector vectorSum = new Vector();

    // Turn the vectors into arrays temporarily
    Object [] array1 = vector1.toArray();
    Object [] array2 = vector2.toArray();

    // Construct the Vector object
    for (int i = 0; i < array1.length; ++i)
    {
      vectorSum.addElement(array1[i]);
    }

    for (int i = 0; i < array2.length; ++i)
    {
      vectorSum.addElement(array2[i]);
    }

    return vectorSum;
  }

  /**
   * The size is parsed with Integer.valueOf, so a non-numeric string or one above
   * Integer.MAX_VALUE throws NumberFormatException. Since the test is strict, "32000000" gives
   * TFTP and "32000001" gives FTP.
   */
  private String getMethod(String resourceFileSize)
  {
    // Files larger than this are sent by FTP, smaller ones by TFTP
    int ftpSizeThreshold = 32000000;

    String method = "";
    if (( Integer.valueOf(resourceFileSize) ).intValue() > ftpSizeThreshold)
    {
      method = "FTP";
    }
    else
    {
      method = "TFTP";
    }

    return method;
  }

  /**
   * Chooses the source of device/storage pairs from the printer panel's radio selection: the
   * explicitly selected printers, the selected folders, or the whole root folder.
   */
  private void populateDeviceIdAndStorageTypeVector()
  {
    _lastSelectedRadioButton = ((PrinterSelectionPanel)_printerSelectionPanel).getSelectedRadioButton();

    if (_lastSelectedRadioButton.equals("SelectedPrinters"))
    {
      _deviceAndStorageType = getSelectedDeviceIdsWithStorageTypes();
    }
    else if (_lastSelectedRadioButton.equals("SelectedFolders"))
    {
      String folderName = ((PrinterSelectionPanel)_printerSelectionPanel).getSelectedFolders();

      Vector outerDeviceIdAndStorageTypeVector = new Vector();

      // Folders arrive as one ';'-separated string, and blank tokens are skipped. Each folder
      // contributes its Disk pairs and then its Flash pairs. So "f1;f2" gives Disk(f1), Flash(f1),
      // Disk(f2), Flash(f2), and a device with both options, or in two folders, appears more than
      // once.
      if (folderName.indexOf(';') != -1)
      {
        StringTokenizer st = new StringTokenizer(folderName, ";");

        while ( st.hasMoreTokens() )
        {
          String folder =  st.nextToken();
          if ( !(folder.trim()).equals("") )
          {
            Vector deviceIdAndStorageTypeVector =  addTwoVectors(getCapableDeviceVector(folder, "Disk"), getCapableDeviceVector(folder, "Flash"));
            outerDeviceIdAndStorageTypeVector =  addTwoVectors(outerDeviceIdAndStorageTypeVector, deviceIdAndStorageTypeVector);
          }
        }
      }
      else
      {
        outerDeviceIdAndStorageTypeVector =  addTwoVectors(getCapableDeviceVector(folderName, "Disk"), getCapableDeviceVector(folderName, "Flash"));
      }

      _deviceAndStorageType = outerDeviceIdAndStorageTypeVector;
    }
    else if (_lastSelectedRadioButton.equals("AllPrinters"))
    {
      // All printers are found by querying the fixed root folder path for both storage types.
      _deviceAndStorageType = addTwoVectors(getCapableDeviceVector("rootFolder._folders.folders:0", "Disk"), getCapableDeviceVector("rootFolder._folders.folders:0", "Flash"));
    }
  }

  /**
   * Pairs a device id with the storage type the download targets. The values are set once and
   * never changed.
   */
  private class DeviceIdAndStorageType
  {
    private String  _deviceId;
    private String  _storageType;

    protected DeviceIdAndStorageType(String deviceId, String storageType)
    {
      _deviceId      = deviceId;
      _storageType   = storageType;
    }

    protected String getDeviceId()
    {
      return _deviceId;
    }

    protected String getStorageType()
    {
      return _storageType;
    }
  }

}
