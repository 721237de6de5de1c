/*
 * Shows the discovery include addresses as a table with columns for type, address and read and
 * write community names, and moves them between settings elements and that table. Either setData
 * overload fills the table by appending one row per address map; the map-of-protocols overload
 * does this later on the Swing event thread and only then attaches the listener that reports edits
 * as dirty. getData reads the rows back in model order into a fresh list under "includeAddresses".
 * The inner IncludeTable enables its edit, remove and save buttons from the current selection.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableModelListener;

import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IncludeTab extends MVPanel {

   /**
    * One row per include address; built in the constructor as an IncludeTable and read or filled
    * by every data method below.
    */
   AddressTable _addressTable;

   public IncludeTab(OutputConduit conduit) {
      super(conduit);

      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setBackground(Color.white);

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      // Header order is type, address, read community, then write community; the text comes from
      // the inherited _labels bundle.
      String[] columnNames = new String[] { _labels.getString("Type"),
                                            _labels.getString("Address"),
                                            _labels.getString("SNMPCommunityNameRead"),
                                            _labels.getString("SNMPCommunityNameWrite") };

      _addressTable = new IncludeTable(_conduit, "DiscoverIncludeThese", columnNames, "DiscoverInclude");
      // Each event id from FIRST_MESSAGE to LAST_MESSAGE inclusive is routed to this tab, with
      // dirty and clean registered on top of that range.
      for(int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
         _addressTable.registerForEvent(i, this);
      }
      _addressTable.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _addressTable.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      // Only the table gets BOTH fill and weight 1.0, so it takes all spare space; it sits at
      // gridy 1, leaving row 0 empty.
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridy++;
      gbc.gridwidth = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      add(_addressTable, gbc);
   }

   /**
    * Sets the list of supported protocols in the address table in the tab
    * @param protocols ListElem of protocols
    */
   public void setSupportedProtocols(ListElem protocols) {
      _addressTable.setSupportedProtocols(protocols);
   }

   /**
    * Nothing needs to be done.
    */
   public void onDefaults() {
   }

   /**
    * Initializes MVPanel.
    */
   public void initialize() {
   }

   /**
    * Sets the discover include tab's settings.
    * @param   settings   The Element that has the discover include data
    */
   public void setData(MapElem settings, boolean isServerSettings) {
      // Without this key the table is left as it is; when present, rows are appended to any rows
      // already in the table.
      if(settings.hasChild("includeAddresses")) {
         try {      
            ListElem addresses = (ListElem) settings.getChild("includeAddresses");
            ElementIterator ei = addresses.iterator();
            MapElem tmpElem = null;
            while(ei.hasNext()) {
               tmpElem = (MapElem) ei.next();
               _addressTable.addRowToTable(tmpElem);
            }   
         } catch(NoSuchElementException ne) {
            // The exception ends the loop early, and rows added before it stay in the table.
            System.out.println("NoSuchElementException caught in setData() : " + ne.getMessage());
         }   
      }

      // Completion is signalled whether or not any addresses were found.
      eventOccurred(this, new String("FinishSettingData"), MVEventListener.EVENT_COMPLETE);
   }

   /**
    * Sets the discover include tab's settings.
    * @param   settings   The Element that has the discover include data
    */
   public void setData(final MapElem settings) {
      // Expects settings to hold a "data" map with optional IP, IPX and RENDEZVOUS maps, each with
      // an "include addresses" list; if "data" is missing, the catch at the end runs and nothing
      // is scheduled.
      try {
         final MapElem mData = (MapElem) settings.getChild("data");
         // Rows are added later on the Swing event thread, so the table is still unchanged when
         // this method returns.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               try {
                  MapElem ip = (MapElem) mData.getChild("IP");
                  try {
                     ListElem addresses = (ListElem) ip.getChild("include addresses");
                     ElementIterator ei = addresses.iterator();
                     MapElem tmpElem = null;
                     while(ei.hasNext()) {
                        tmpElem = (MapElem) ei.next();
                        // Each row is tagged with its type before being added; "Ip" is the same
                        // value IPRangePanel.getAddressInfo writes.
                        tmpElem.add("type", "Ip");
                        _addressTable.addRowToTable(tmpElem);
                     }   
                  } catch(NoSuchElementException ne) {
                     System.out.println("NoSuchElementException in setData() for IP IncludeAddresses: " + ne.getMessage());
                  }   
               } catch(NoSuchElementException ne) {
                  System.out.println("NoSuchElementExceptionin setData for IP: " + ne.getMessage());
               }   

               // Each protocol section has its own try, so a missing IP or IPX section does not
               // stop the sections after it from loading.
               try {
                  MapElem ipx = (MapElem) mData.getChild("IPX");
                  try {
                     ListElem addresses = (ListElem) ipx.getChild("include addresses");
                     ElementIterator ei = addresses.iterator();
                     MapElem tmpElem = null;
                     while(ei.hasNext()) {
                        tmpElem = (MapElem) ei.next();
                        tmpElem.add("type", "Ipx");
                        _addressTable.addRowToTable(tmpElem);
                     }   
                  } catch(NoSuchElementException ne) {
                     System.out.println("NoSuchElementException in setData() for ipx : " + ne.getMessage());
                  }                  
               } catch(NoSuchElementException ne) {
                  System.out.println("NoSuchElementException in setData() for ipx : " + ne.getMessage());
               }   

               try {
                  MapElem rendezvous = (MapElem) mData.getChild("RENDEZVOUS");
                  try {
                     ListElem addresses = (ListElem)rendezvous.getChild("include addresses");
                     ElementIterator ei = addresses.iterator();
                     MapElem tmpElem = null;
                     while(ei.hasNext()) {
                        tmpElem = (MapElem) ei.next();
                        tmpElem.add("type", "Rendezvous");
                        _addressTable.addRowToTable(tmpElem);
                     }   
                  } catch(NoSuchElementException ne) {
                     System.out.println("NoSuchElementException in setData() for Rendezvous : " + ne.getMessage());
                  }                  
               } catch(NoSuchElementException ne) {
                  System.out.println("NoSuchElementException in setData() for Rendezvous : " + ne.getMessage());
               }   

               // Attached only after all rows are loaded, so loading itself raises no dirty event;
               // afterwards any add, remove or content change goes through contentsChanged and
               // fires EVENT_DIRTY.
               _addressTable.getModel().addListener(new SortedTableModelListener() {
                  public void contentsChanged(ListDataEvent ev) {
                     eventOccurred(IncludeTab.this, new String(), MVEventListener.EVENT_DIRTY);
                  }
                  public void intervalAdded(ListDataEvent ev) {
                     contentsChanged(ev);
                  }
                  public void intervalRemoved(ListDataEvent ev) {   
                     contentsChanged(ev);
                  }                                                

               // A sort change only prints a line and does not mark the tab dirty.
               public void sortedColumnChanged(SortedTableModel model, int col, boolean order) {
                  // header clicked or column order changed   
                  System.out.println("Sorted column changed!");                                   
               }
            });
            // Layout and paint are refreshed after the rows are added on the event thread.
            revalidate();
            repaint();
         }
      });
      } catch(NoSuchElementException ne) {
         System.out.println("NoSuchElementException in setData in IncludeTab: " + ne.getMessage());
      }   
   }

   /**
    * Gets the current settings needed to store the discover address information
    * @param   rval   The Element to store the include addresses in
    * @return  Element The Element with the include addresses added
    */
   public MapElem getData(MapElem rval) {
      // A fresh list is built each time, so rows removed from the table do not survive in the
      // settings.
      ListElem l = new ListElem();
      SortedTableModel model = _addressTable.getModel();

      for(int i = 0; i < model.getRowCount(); i++) {
         // The protocol child is overwritten with its uppercase form, for example "Ipx" becomes
         // "IPX", and the row is stored at index i in the model's current row order.
         MapElem range = _addressTable.getRowData(model, i);

         // Change the protocol to uppercase
         range.addChild("protocol", new StringElem(((StringElem) range.getChild("protocol")).stringValue().toUpperCase()));
         l.addChild(i, range);
      }

      // addChild is used when the key is absent, otherwise setChild swaps in the new list; an
      // empty table still stores an empty list.
      if(!rval.hasChild("includeAddresses")) {
         rval.addChild("includeAddresses", l);
      } else {
         rval.setChild("includeAddresses", l);
      }

      return rval;
   }

   /**
    * Checks for IncludeAddresses table entries
    * @return true if the table has includes, false if it is empty.
    */
   public boolean hasIncludes() {
      // True as soon as the model holds at least one row, whatever its contents.
      SortedTableModel model = _addressTable.getModel();
      return model.getRowCount() > 0;
   }

   /**
    * AddressTable subclass whose constructor passes true as the fourth argument and adds a
    * selection listener that drives the action buttons.
    */
   class IncludeTable extends AddressTable {

      /**
       * Public constructor
       * @param   conduit The output conduit to communicate with the frame
       * @param   title   The title of the table
       * @param   columns The column names
       * @param   prefsKey   The preferences key used for saving and restoring the column ordering
       */
      public IncludeTable(OutputConduit conduit, String title, String[] columns, String prefsKey) {
         super(conduit, title, columns, true, prefsKey);

          // Edit is enabled only for exactly one selected row; remove and save are enabled for any
          // selection, and all three are disabled with none, so selecting three rows leaves edit
          // off and remove and save on.
          _selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
               if(_table.getSelectedRow() != -1) {
                  _editButton.setEnabled(getSelectedRows().length == 1);
                  _removeButton.setEnabled(true);
                  _saveButton.setEnabled(true);
               } else {
                  _editButton.setEnabled(false);
                  _removeButton.setEnabled(false);
                  _saveButton.setEnabled(false);
               }
               // The source passed here is the anonymous listener object, not the tab.
               eventOccurred(this, "", MVEventListener.EVENT_SELECTION);        
            }
         };

         // The listener has no effect until it is added to the table's selection model; _table and
         // the buttons come from AddressTable.
         _table.getSelectionModel().addListSelectionListener(_selectionListener);
      }
   }
}
