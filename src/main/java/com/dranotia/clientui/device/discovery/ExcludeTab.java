/*
 * Shows the exclude address list of the discovery setup as a sortable address table and converts
 * between that table and the discovery data maps. The table is an AddressTable subclass that
 * enables its edit, remove and save buttons from the current selection, and this panel subscribes
 * to the table's events. setData(map, true), used by DiscoveryTabs, loads rows from the
 * excludeAddresses list and then reports FinishSettingData so the parent can tell when loading is
 * done. setData(map) instead reads per-protocol lists from a profile on the event thread and then
 * starts reporting later edits as dirty. getData writes the table back as excludeAddresses.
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

public class ExcludeTab extends MVPanel
{
    AddressTable _addressTable;

    class ExcludeTable extends AddressTable
    {
        public ExcludeTable(OutputConduit conduit,
                             String listRule,
                             String[] columnTitles,
                             String addRule)
        {
            super(conduit, listRule, columnTitles, false, addRule);

            // The selection listener is built here, after the AddressTable constructor returns,
            // and is then added to the table's selection model.
            _selectionListener = new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Edit needs exactly one selected row, while remove and save accept any
                    // non-empty selection. With no selection (row -1) all three are disabled; for
                    // example, selecting three rows enables remove and save but leaves edit
                    // disabled.
                    if (_table.getSelectedRow() != -1)
                    {
                        _editButton.setEnabled(getSelectedRows().length == 1);
                        _removeButton.setEnabled(true);
                        _saveButton.setEnabled(true);
                    }
                    else
                    {
                        _editButton.setEnabled(false);
                        _removeButton.setEnabled(false);
                        _saveButton.setEnabled(false);
                    }

                    // A selection event is sent after every change, whether or not rows remain
                    // selected.
                    eventOccurred(this, "", MVEventListener.EVENT_SELECTION);
                }
            };
            _table.getSelectionModel().addListSelectionListener(_selectionListener);
        }
    } // class ExcludeTable

    public ExcludeTab(OutputConduit conduit)
    {
        super(conduit);

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.white);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;

        String[] titles = { _labels.getString("Type"), _labels.getString("Address"), };
        // Built with "DiscoverExcludeThese" as the list rule and "DiscoverExclude" as the add
        // rule, with type and address column titles.
        _addressTable = new ExcludeTable(_conduit,
                                          "DiscoverExcludeThese",
                                          titles,
                                          "DiscoverExclude" );
        
        // Subscribes to every message id in the inclusive range, plus dirty and clean, so the
        // table's messages reach this panel.
        for (int i = MVEventListener.FIRST_MESSAGE; i<= MVEventListener.LAST_MESSAGE; i++)
        	_addressTable.registerForEvent(i, this);

        _addressTable.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _addressTable.registerForEvent(MVEventListener.EVENT_CLEAN, this);

        // The table goes in the second grid row and takes all extra space in both directions.
        c.fill = GridBagConstraints.BOTH;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 1;
        add(_addressTable, c);
    }

    public void setSupportedProtocols(ListElem supportedProtocols)
    {
        _addressTable.setSupportedProtocols(supportedProtocols);
    }

    /**
     * Nothing is reset here, though DiscoveryTabs.setDefaultValues calls it alongside the include
     * tab's.
     */
    public void onDefaults()
    {
        return;
    } // onDefaults()

    public void initialize()
    {
        return;
    }

    /**
     * Each element of excludeAddresses is expected to be a map and becomes one row.
     * FinishSettingData is reported whether or not the key exists, and also after a caught
     * NoSuchElementException, so DiscoveryTabs receives this tab's completion for each such load.
     */
    public void setData(MapElem mData, boolean bProxy)
    {
        if (mData.hasChild("excludeAddresses"))
        {
            try
            {
                ElementIterator iter = ((ListElem)mData.getChild("excludeAddresses")).iterator();
                while (iter.hasNext())
                    _addressTable.addRowToTable((MapElem)iter.next());
            }
            catch (NoSuchElementException nsee)
            {
                System.out.println("NoSuchElementException caught in setData(): " + nsee.getMessage());
            }
        }
        eventOccurred(this, new String("FinishSettingData"), MVEventListener.EVENT_COMPLETE);
    }

    public void setData(MapElem mData)
    {
        try
        {
            // A missing profile or data child is caught below before anything is queued, so no
            // rows are added in that case.
            final MapElem profileData = (MapElem)mData.getChild("profile").getChild("data");

            //  populate the table on the event thread
            //
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Each protocol has two nested catches: the outer one for a missing
                        // protocol map, the inner one for a missing "exclude addresses" list.
                        // Either way the remaining protocols are still loaded, and each row is
                        // tagged "Ip", "Ipx" or "Rendezvous".
                        MapElem ip = (MapElem)profileData.getChild("IP");

                        try
                        {
                            ElementIterator iter = ((ListElem)ip.getChild("exclude addresses")).iterator();
                            while (iter.hasNext())
                            {
                                MapElem data = (MapElem)iter.next();
                                // The type is written into the element taken from the profile
                                // before it is added as a row.
                                data.add("type", "Ip");
                                _addressTable.addRowToTable(data);
                            }
                        }
                        catch (NoSuchElementException nsee)
                        {
                            System.out.println("NoSuchElementException caught in setData(): " + nsee.getMessage());
                        }
                    }
                    catch (NoSuchElementException nsee)
                    {
                        System.out.println("NoSuchElementException caught in setData(): " + nsee.getMessage());
                    }

                    try
                    {
                        MapElem ipx = (MapElem)profileData.getChild("IPX");

                        try
                        {
                            ElementIterator iter = ((ListElem)ipx.getChild("exclude addresses")).iterator();
                            while (iter.hasNext())
                            {
                                MapElem data = (MapElem)iter.next();
                                data.add("type", "Ipx");
                                _addressTable.addRowToTable(data);
                            }
                        }
                        catch (NoSuchElementException nsee)
                        {
                            System.out.println("NoSuchElementException in setData() for ipx: " + nsee.getMessage());
                        }
                    }
                    catch (NoSuchElementException nsee)
                    {
                        System.out.println("NoSuchElementException in setData() for ipx: " + nsee.getMessage());
                    }

                    try
                    {
                        MapElem rendezvous = (MapElem)profileData.getChild("RENDEZVOUS");

                        try
                        {
                            ElementIterator iter = ((ListElem)rendezvous.getChild("exclude addresses")).iterator();
                            while (iter.hasNext())
                            {
                                MapElem data = (MapElem)iter.next();
                                data.add("type", "Rendezvous");
                                _addressTable.addRowToTable(data);
                            }
                        }
                        catch (NoSuchElementException nsee)
                        {
                            System.out.println("NoSuchElementException in setData() for Rendezvous : " + nsee.getMessage());
                        }
                    }
                    catch (NoSuchElementException nsee)
                    {
                        System.out.println("NoSuchElementException in setData() for Rendezvous : " + nsee.getMessage());
                    }

                    // The dirty listener is attached only after all rows are loaded, so loading
                    // the profile does not itself mark the tab dirty, while any later add, remove
                    // or change does. Each of the three list events leads to one EVENT_DIRTY.
                    SortedTableModel stm = _addressTable.getModel();
                    stm.addListener(new SortedTableModelListener()
                    {
                        public void contentsChanged(ListDataEvent e)
                        {
                            eventOccurred(ExcludeTab.this, new String(), MVEventListener.EVENT_DIRTY);
                        }

                        public void intervalAdded(ListDataEvent e)
                        {
                            contentsChanged(e);
                        }

                        public void intervalRemoved(ListDataEvent e)
                        {
                            contentsChanged(e);
                        }

                        // Sorting only prints a message; it does not mark the tab dirty.
                        public void sortedColumnChanged(SortedTableModel source, int colIndex, boolean bForward)
                        {
                            System.out.println("Sorted column changed!");
                        }
                    });

                    // Lays out and redraws the panel with the newly added rows.
                    revalidate();
                    repaint();
                }
            });
        }
        catch (NoSuchElementException nsee)
        {
            System.out.println("NoSuchElementException: " + nsee.getMessage());
        }
    }

    /**
     * Builds a fresh list from every row in model order, keyed from 0, and upper-cases each
     * protocol, so for example ipx becomes IPX. The list replaces any existing excludeAddresses,
     * and the map passed in is filled and returned.
     */
    public MapElem getData(MapElem mData)
    {
        ListElem listExclude = new ListElem();

        SortedTableModel stm = _addressTable.getModel();

        for (int i = 0; i < stm.getRowCount(); i++)
        {
            MapElem entry = _addressTable.getRowData(stm, i);
            entry.addChild("protocol",
                new StringElem(((StringElem)entry.getChild("protocol")).stringValue().toUpperCase()));
            listExclude.addChild(i, entry);
        }

        // addChild is used for a new key and setChild for a key already present.
        if (!mData.hasChild("excludeAddresses"))
            mData.addChild("excludeAddresses", listExclude);
        else
            mData.setChild("excludeAddresses", listExclude);

        return mData;
    }

} // class ExcludeTab
