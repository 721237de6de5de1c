/*
 * Builds a device-selection panel that turns the user's choice of all devices, selected folders or
 * individual devices into a nested "printerSelection" map, and can restore that choice from
 * earlier data. The constructor reads its settings from a hashtable of arguments. initialize()
 * converts saved selection elements back into a semicolon-separated string and hands it to
 * refresh() on the Swing event thread. getRunData() and broadcastEvent() read the radio buttons,
 * folder string and device table kept by the superclass.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.DeviceSelectionPanel;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NotSupportedException;
import core.NullElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

public class DevicesSelectionPanel extends DeviceSelectionPanel implements ScheduledService
{
  /**
   * Saved selection passed in as "InitialData"; stays null when absent, and initialize() then does
   * nothing.
   */
  Element _initialData;
  /**
   * Device type name used to build label keys in broadcastEvent(); null means the generic "Device"
   * wording.
   */
  String _type;
  
  public DevicesSelectionPanel(OutputConduit output, Hashtable args)
  {
    // "DeviceType" and "HelpId" become null when missing, while "Capability" is read directly, so
    // a missing key also yields null.
    super(
      output, 
      args.containsKey("DeviceType") ? (String)args.get("DeviceType") : null, 
      (String)args.get("Capability"),
      true,
      true,
      args.containsKey("HelpId") ? (String)args.get("HelpId") : null
    );
    if (args.containsKey("InitialData"))
      _initialData = (Element)args.get("InitialData");
    
    if (args.containsKey("DeviceType"))
      _type = (String)args.get("DeviceType");
  }
  
  /**
   * Returns {printerSelection: {typeName, typeData}}, with typeData depending on which radio
   * button is selected.
   */
  public Element getRunData()
  {    
    MapElem deviceSelection = new MapElem();
    
    if (_allDevicesButton.isSelected())
    {
      deviceSelection.addChild("typeName", new StringElem("all"));
      deviceSelection.addChild("typeData", NullElem.getInstance());
    }
    else if (_selectedFoldersButton.isSelected())
    {
      deviceSelection.addChild("typeName", new StringElem("folderList"));
      ListElem folderList = new ListElem();
      // Splits the stored folder string on semicolons; for example "A;B" gives the list [A, B],
      // and an empty string gives an empty list because the tokenizer skips empty tokens.
      StringTokenizer st = new StringTokenizer(_selectedFolders,";");
      while (st.hasMoreTokens())
        folderList.add(st.nextToken());
      deviceSelection.addChild("typeData",folderList);
    }
    else
    {
      ListElem deviceList = new ListElem();
      
      // In the device-list case the keys of the device table are sent as the ids, not its values.
      Enumeration keys = _devices.keys();
      
      while(keys.hasMoreElements())
      {
        deviceList.add(keys.nextElement());
      }
      
      deviceSelection.addChild("typeData",deviceList);
      deviceSelection.addChild("typeName", new StringElem("deviceIdList"));
    }
 
    MapElem printerSelection = new MapElem();
    printerSelection.addChild("printerSelection",deviceSelection);
    return printerSelection;
  }

  /* (non-Javadoc)
   * @see com.dranotia.clientui.schedule.ScheduledService#initialize()
   */
  public void initialize()
  {
    if (_initialData != null)
    {
      Element element;
      ElementIterator elementIterator;
      // Accumulates one semicolon-separated string across all elements; "all" replaces whatever
      // was gathered before it, and later elements are appended after it.
      String selectedDevices = "";
      elementIterator = _initialData.iterator();
      
      while (elementIterator.hasNext())
      {
        try
        {
          // A NotSupportedException skips only the current element; parsing goes on with the rest.
          element = elementIterator.next();
          if ( element.hasChild("printerSelection"))
          {
              MapElem selection = (MapElem)element.getChild("printerSelection");
              if (selection.getChild("typeName").stringValue().equals("all"))
              {
                selectedDevices = "all";
              }
              else if (selection.getChild("typeName").stringValue().equals("folderList"))
              {
                ElementIterator foldersIterator = selection.getChild("typeData").iterator();
                while (foldersIterator.hasNext())
                  selectedDevices += (selectedDevices.length()>0?";":"")+foldersIterator.next().stringValue();
              }
              else
              {
                ElementIterator deviceIterator = selection.getChild("typeData").iterator();
                while (deviceIterator.hasNext())
                  selectedDevices += (selectedDevices.length()>0?";":"")+deviceIterator.next().stringValue();
              }
            }
          }
        //Ignore exceptions for ScheduledService.initialize()
        catch(NotSupportedException e)
        {}
      }
      final String selectedDevicesFinal = selectedDevices;
      // The panel is refreshed later on the Swing event thread rather than on the caller's thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          refresh(selectedDevicesFinal);
        }
      });
    }
  }

  /* (non-Javadoc)
   * @see com.dranotia.clientui.schedule.ScheduledService#broadcastEvent()
   */
  public void broadcastEvent()
  {
    // 10 marks the selection as valid, 9 as invalid
    if (_allDevicesButton.isSelected())
    {
      // The label key combines prefix, type and "s"; for example type "Printer" gives
      // "AllPrinters", and a null type gives "AllDevices".
      eventOccurred(this,new String(_labels.getString("All"+(_type == null ? "Device":_type)+"s")),MVEventListener.EVENT_COMPLETE);
    }
    else if (_selectedFoldersButton.isSelected())
    {
      // The folder choice counts as complete only when at least one folder string is stored.
      eventOccurred(this,new String(_labels.getString("SelectedFolders")),_selectedFolders.length()>0?MVEventListener.EVENT_COMPLETE:MVEventListener.EVENT_INCOMPLETE);
    }
    else
    {
      eventOccurred(this,new String(_labels.getString("Selected"+(_type == null ? "Device":_type)+"s")),_devices.size()>0?MVEventListener.EVENT_COMPLETE:MVEventListener.EVENT_INCOMPLETE);
    }
    
    // Runs after this panel's own event so that the superclass can broadcast its own.
    super.broadcastEvent();
  }
}
