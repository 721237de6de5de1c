/*
 * Assembles a scheduled generic-file-download page from three panels requested through the
 * conduit: a download status panel, a device selection panel and a protocol selection panel.
 * Complete and incomplete events from each panel are raised again from this page with a
 * "FileSelection:", "DevicesSelection:" or "ProtocolSelection:" prefix. Message and busy events
 * pass straight to this page, and device and protocol selection events go to the download panel.
 * refresh(Object) shows one panel at a time, getCheckData and getRunData let the download panel
 * build parameters from the selections, and synchronize checks the device list on the conduit's
 * queue.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.database.ProtocolSelectionPanel;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JComponent;

public class ScheduledGenericFileDownloadPage extends MVPanel implements ScheduledService {

   private static final long serialVersionUID = -2970503014859888120L;
   VisualProxy _filedownloadPanel = null;
   VisualProxy _printSelectionPanel = null;
   VisualProxy _protocolPanel = null;
   /**
    * Newline-separated tokens handed unchanged to the device selection panel as its "Capability"
    * entry; only that panel reads them.
    */
   String Capability =
      "getAddresses.*.ipAddress\n" +
      ".*\n" +
      "EQUAL\n" + 
      "connectedDevices.*.<name>.getAddresses.*.ipAddress\n" +
      ".*\n" +
      "EQUAL\n" +
      "familyId\n" +
      "65535\n" +
      "GT\n" +
      "NOT\n" +
      "OR\n" +
      "AND\n";


   /**
    * Delegates with null initial data, so no "InitialData" entry is passed to any panel.
    */
   public ScheduledGenericFileDownloadPage(OutputConduit conduit) {

      this(conduit, null);
   }

   public ScheduledGenericFileDownloadPage(OutputConduit conduit, MapElem initialData) {

      super(conduit);

      setLayout(new BorderLayout());

      // With initial data, the download panel gets it under the "InitialData" key, and the device
      // panel gets it under the same key below; the protocol panel never receives it.
      if (initialData != null) {
         HashMap dataMap = new HashMap();
         dataMap.put("InitialData", initialData);
         _filedownloadPanel =
            _conduit.requestVisualProxy("clientui.device.download.DownloadStatusPanel", dataMap);
      } else {
         _filedownloadPanel = _conduit.requestVisualProxy("clientui.device.download.DownloadStatusPanel");
      }

      // Only complete and incomplete events take this route, so the prefix tells which panel
      // changed; for example, eventData "x" from the download panel arrives as "FileSelection:x".
      MVEventListener fileListener = new MVEventListener() {

         public boolean eventOccurred(Object source, Object eventData, int eventType) {
            return ScheduledGenericFileDownloadPage.this.broadcastEvent("FileSelection:" + eventData, eventType);
         }
      };

      _filedownloadPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, fileListener);
      _filedownloadPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, fileListener);

      // Every event type from FIRST_MESSAGE to LAST_MESSAGE inclusive is forwarded to this page
      // unchanged, with no prefix.
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
         _filedownloadPanel.registerForEvent(i, this);

      _filedownloadPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _filedownloadPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

      // The capacity of 1 is only a sizing hint; the map grows to hold the three or four entries
      // put below.
      HashMap data = new HashMap(1);
      data.put("Capability", Capability);
      data.put("type", "Device");
      data.put("SelectedHelp", "GFDSelectedDevices");
      if (initialData != null) {
         data.put("InitialData", initialData);
      }
      _printSelectionPanel =
         _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", data);

      MVEventListener printerListener = new MVEventListener() {

         public boolean eventOccurred(Object source, Object eventData, int eventType) {
            return ScheduledGenericFileDownloadPage.this
               .broadcastEvent("DevicesSelection:" + eventData, eventType);
         }
      };

      _printSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, printerListener);
      _printSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, printerListener);
      // Device selection events are delivered to the download panel itself rather than to this
      // page.
      _printSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION, _filedownloadPanel);

      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
         _printSelectionPanel.registerForEvent(i, this);

      _printSelectionPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _printSelectionPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

      _protocolPanel = _conduit.requestVisualProxy("clientui.database.ProtocolSelectionPanel");

      MVEventListener protocolListener = new MVEventListener() {

         public boolean eventOccurred(Object source, Object eventData, int eventType) {
            return ScheduledGenericFileDownloadPage.this
               .broadcastEvent("ProtocolSelection:" + eventData, eventType);
         }
      };

      _protocolPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, protocolListener);
      _protocolPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, protocolListener);
      // As with the device panel, protocol selection events go to the download panel, not to this
      // page.
      _protocolPanel.registerForEvent(MVEventListener.EVENT_SELECTION, _filedownloadPanel);

      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
         _protocolPanel.registerForEvent(i, this);

      _protocolPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _protocolPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

   }

   /**
    * Builds the check parameters from the device panel's updated list alone. The casts need the
    * conduit to have returned those concrete panel classes; otherwise a ClassCastException is
    * thrown.
    */
   public Element getCheckData() {
      MapElem list = new MapElem();
      String list2 = ((PrinterSelectionPanel)_printSelectionPanel).getUpdatedList();

      list = (MapElem)((DownloadStatusPanel)_filedownloadPanel).newBuildParam(list2);

      return list;

   }

   /**
    * Like getCheckData, but it also passes the protocol panel's selected method, so the run
    * parameters carry both the device list and the protocol.
    */
   public Element getRunData() {
      MapElem list = new MapElem();
      String list2 = ((PrinterSelectionPanel)_printSelectionPanel).getUpdatedList();
      String list3 = ((ProtocolSelectionPanel)_protocolPanel).getMethodSelected();

      list = (MapElem)((DownloadStatusPanel)_filedownloadPanel).buildParam(list2, list3);

      return list;

   }

   /**
    * Refreshes all three panels, whichever one is currently on screen.
    */
   public void refresh() {
      _protocolPanel.refresh("");
      _printSelectionPanel.refresh();
      _filedownloadPanel.refresh("");
   }

   /**
    * "ProtocolSelection" and "DevicesSelection" pick those panels, and any other value shows the
    * download panel. data must be non-null because equals is called on it. revalidate and repaint
    * after removeAll and add make the swap appear.
    */
   public void refresh(Object data) {
      removeAll();
      if (data.equals("ProtocolSelection"))
         add((javax.swing.JComponent)_protocolPanel);
      else if (data.equals("DevicesSelection"))
         add((javax.swing.JComponent)_printSelectionPanel);
      else
         add((javax.swing.JComponent)_filedownloadPanel);
      revalidate();
      repaint();
   }

   /**
    * The child panels are enabled or disabled as well, including the two not currently added, so a
    * later refresh(Object) swap shows them in the same state.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      ((JComponent)_filedownloadPanel).setEnabled(enabled);
      ((JComponent)_printSelectionPanel).setEnabled(enabled);
      ((JComponent)_protocolPanel).setEnabled(enabled);
   }

   /**
    * Runs on the conduit's posted queue, not the caller's thread. When the check data's
    * printerSelection typeName is "deviceIdList", its typeData devices go to
    * addDevicesOutsideProfile before success is reported. An OutputConduitException reports
    * failure instead, and any other exception reaches neither listener method.
    */
   public void synchronize(final SynchronizationListener listener) {
      _conduit.post(new Runnable() {

         public void run() {
            try {
               Element runData = getCheckData();
               Element elem = runData.getChild("printerSelection");
               Element name = elem.getChild("typeName");
               if (name.stringValue().equals("deviceIdList")) {
                  DiscoveryProfileComparator drc = new DiscoveryProfileComparator(_conduit);
                  Element devices = elem.getChild("typeData").getChild("devices");
                  drc.addDevicesOutsideProfile(devices);
               }
               listener.synchronizationSucceeded(ScheduledGenericFileDownloadPage.this);
            } catch (OutputConduitException e) {
               listener.synchronizationFailed(ScheduledGenericFileDownloadPage.this);
            }
         }
      });
   }

   /**
    * Feeds the prefixed message into this page's own eventOccurred, with the page as source.
    */
   protected boolean broadcastEvent(String message, int eventType) {
      
      return eventOccurred(this, message, eventType);
    }   
}
