/*
 * Final step of a resource download: lists the resources picked earlier beside the printers' disk
 * and flash storage and reports whether the choice can finish. The constructor lays out two
 * sortable tables in a grid. initialize loads the resource rows passed in under
 * selectedResourceRenderers. refreshSelectedPrintersTable rebuilds the printer rows from maps of
 * printer key to device name and looks up size and free space for each. Both tables start with
 * every row selected, and each settled selection change raises EVENT_SELECTION with true only when
 * both tables have a selection. The getFinalSelected methods turn the selected rows into device
 * names and file entries.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;
import com.dranotia.util.StorageSize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class FinalChoicePanel extends MVPanel implements ListSelectionListener
{
    private JPanel _centralPanel;
    private JPanel _resourceFileSelectionPanel;
    private JPanel _finalPrinterSelectionPanelForDownload;
    
    // resource and printer table data fields
    private ConvSortedTable _resourceTable;
    private SortedTableModel _resourceTableModel;
    /**
     * Headers are read once, when the class loads, from the shared label bundle; column i of each
     * table shows renderer column i.
     */
    private static final String[] RESOURCE_COLUMNS = { _labels.getString("Name"), _labels.getString("Size"), _labels.getString("Type") };
    // resource and printer panes
    private InnerScrollPane _innerPane;
    
    
    private ConvSortedTable _printerTable;
    private SortedTableModel _printerTableModel;
    private static final String[] PRINTER_COLUMNS = {_labels.getString("Printer"), _labels.getString("StorageType"), _labels.getString("Size"), _labels.getString("FreeSpace")};
    // resource and printer panes
    private InnerScrollPane _innerPane1;
    
    /**
     * Rows chosen on the earlier screen; initialize adds each one to the resource table.
     */
    private List _previouslySelectedResourceRenderers;


	
	/**
	 * Constructor.
	 * 
	 * @param conduit
	 * @param params
	 */
	public FinalChoicePanel(OutputConduit conduit, Map params) {
		super(conduit);
		// params must hold a List of ResourceRowRenderer under selectedResourceRenderers, which
		// initialize iterates.
		_previouslySelectedResourceRenderers = (List)params.get("selectedResourceRenderers");

		setLayout(new BorderLayout(0,5));
		
        setBorder(BorderFactory.createEmptyBorder(5,10,5,5));
        // One constraints object is reused for every cell. The resource table and the spacer sit
        // side by side in row 0 with weights 5 and 2. The printer table goes in the rows below them.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // gridy stays 0 for both cells of the first row; the printer table later moves to gridy 8
        // by adding this gridheight.
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.gridheight = 8;
        gridBagConstraints.weightx = 5;
        gridBagConstraints.weighty = 4;
        gridBagConstraints.gridy = 0;
		
        _centralPanel = new JPanel(new GridBagLayout());
        
        
		//create panel containing a scrollable resource table
        _resourceFileSelectionPanel = new JPanel(new BorderLayout());
        
        // panel header
        _resourceFileSelectionPanel.add(new MVPLabel("ChooseResources", _resourceTable), BorderLayout.NORTH);

        // Columns are added by hand below, and each reads model column i through the row
        // renderer's getValue.
        _resourceTable = new ConvSortedTable(_conduit, "Resource", "");
        _resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        _resourceTableModel = (SortedTableModel)_resourceTable.getModel();
        // Both tables register this panel for selection events, so valueChanged runs for a change
        // in either one.
        _resourceTableModel.addListSelectionListener(this);
        
        for (int i=0; i< RESOURCE_COLUMNS.length; i++)
        {
            // TableColumn(i, 70) binds model column i with preferred width 70, so header i matches
            // renderer column i: Name, Size, Type here.
            TableColumn col = new TableColumn(i,70);
            col.setHeaderValue(RESOURCE_COLUMNS[i]);
            col.setCellRenderer(new CustomTableCellRenderer());
            col.setCellEditor(new CustomTableCellEditor());
            
            _resourceTable.addColumn(col);
        }

        // wrap the table in a scroll pane
        _innerPane = new InnerScrollPane(_resourceTable,true);
        _innerPane.setBorder(BorderFactory.createLineBorder(Color.black));
        _innerPane.getViewport().setBackground(Color.white);
        
        _resourceFileSelectionPanel.add(_innerPane, BorderLayout.CENTER);
        
       // add the resource panel to the centralPanel
       _centralPanel.add(_resourceFileSelectionPanel, gridBagConstraints);

       
       // spacer between the resource table and the printer table
       gridBagConstraints.weightx = 2;
       // gridx is still RELATIVE, so the spacer goes after the resource table in the same row;
       // weightx 2 against 5 gives it about two sevenths of any extra width.
       _centralPanel.add(new JPanel(), gridBagConstraints);
       
       
       /********************** Printer Selector panel ***************************/
       //create panel containing a scrollable printer table
       _finalPrinterSelectionPanelForDownload = new JPanel(new BorderLayout());
       // panel header
       _finalPrinterSelectionPanelForDownload.add(new MVPLabel("ChoosePrinters", _printerTable), BorderLayout.NORTH);

       _printerTable = new ConvSortedTable(_conduit, "Resource", "");
       _printerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
       
       _printerTableModel = (SortedTableModel)_printerTable.getModel();
       _printerTableModel.addListSelectionListener(this);
       
       for (int i=0; i< PRINTER_COLUMNS.length; i++)
       {
           // Printer columns match PrinterRowRenderer getValue 0 to 3: printer name, storage type
           // label, size, free space.
           TableColumn col = new TableColumn(i,70);
           col.setHeaderValue(PRINTER_COLUMNS[i]);
           col.setCellRenderer(new CustomTableCellRenderer());
           col.setCellEditor(new CustomTableCellEditor());
           
           _printerTable.addColumn(col);
       }

       // wrap the table in a scroll pane
       _innerPane1 = new InnerScrollPane(_printerTable,true);
       _innerPane1.setBorder(BorderFactory.createLineBorder(Color.black));
       _innerPane1.getViewport().setBackground(Color.white);
       
       _finalPrinterSelectionPanelForDownload.add(_innerPane1, BorderLayout.CENTER);

       // make sure that we fill the space with the printer table
       gridBagConstraints.weightx = 5;
       
       // gridx 0 restarts at the left edge and gridy goes from 0 to 8, so the printer table sits
       // below both cells of the first row with weightx back at 5.
       gridBagConstraints.gridx = 0;
       gridBagConstraints.gridy += gridBagConstraints.gridheight;
       _centralPanel.add(_finalPrinterSelectionPanelForDownload, gridBagConstraints);

       add(_centralPanel,  BorderLayout.CENTER);

		// Same preferred size as ChoosePrintersPanel.
		setPreferredSize(new Dimension(650, 350));
	}

	/**
	 * Fills the resource table with the resources chosen on the previous screen.
	 */
	public void initialize()
	{
		// Rows are added in the order given, and then selecting every row is queued.
		for (int i=0; i<_previouslySelectedResourceRenderers.size(); i++)
		{
			_resourceTableModel.addRenderer((ResourceRowRenderer)_previouslySelectedResourceRenderers.get(i));
		}

		
		// all the resources files should be selected by default
        refreshSelectedResourcesTable();
        
	}
 
	/**
	 * Fills the printer table with the given disk and flash devices.
	 * 
	 * @param diskDevices
	 * @param flashDevices
	 * @return true if the printer table has any rows
	 */
	public boolean refreshSelectedPrintersTable(Map diskDevices, Map flashDevices)
	{
		// Old rows are cleared first, so a repeat call with new maps replaces the table instead of
		// adding to it.
		_printerTableModel.removeAllRenderers();
		
		
        // A null map adds no rows of that type; a printer key found in both maps gets one Disk row
        // and one Flash row.
        if (diskDevices != null)
        {
        	String deviceName = "";
        	String targetPrinter = "";
        	String size = "";
        	String freespace = "";
        	// The maps run from printer key to device name.
        	Iterator keys = diskDevices.keySet().iterator();
        	while (keys.hasNext())
        	{
        		Object key = keys.next();
        		targetPrinter = key.toString();
        		deviceName = diskDevices.get(key).toString();
        		
    			// Each failed lookup shows -- in place of a size.
    			size = getMemory("Total", targetPrinter, "Disk");
    			freespace = getMemory("Free", targetPrinter, "Disk");
        		
        		
        		// look up the real name of a device that is still loading
        		if (deviceName.equals("Loading..."))
        		{
					try {
						// If the name lookup throws, the Loading... text stays as the row's name.
						deviceName = _conduit.callMethod(targetPrinter, "getName").stringValue(); 
					} catch (Exception e) { }
        		}

				// The row keeps the device name, not the printer key, and getFinalSelectedDevices
				// later returns this name.
				_printerTableModel.addRenderer(new PrinterRowRenderer(deviceName, "Disk", size, freespace));
            }
        	 
        }
        
        if (flashDevices != null)
        {
        	String deviceName = "";
        	String targetPrinter = "";
        	String size = "";
        	String freespace = "";
        	Iterator keys = flashDevices.keySet().iterator();
        	while (keys.hasNext())
        	{
        		Object key = keys.next();
        		deviceName = flashDevices.get(key).toString();
        		System.out.println("deviceName " + deviceName);
        		targetPrinter = key.toString();
        		
    			size = getMemory("Total", targetPrinter, "Flash");
    			freespace = getMemory("Free", targetPrinter, "Flash");
        		
        		
        		// look up the real name of a device that is still loading
        		if (deviceName.equals("Loading..."))
        		{
					try {
						deviceName = _conduit.callMethod(targetPrinter, "getName").stringValue(); 
					} catch (Exception e) { }
        		}

				_printerTableModel.addRenderer(new PrinterRowRenderer(deviceName, "Flash", size, freespace));
            }
        	 
        }

        // Selecting all rows is queued on the Swing thread and happens after this method returns;
        // the return value depends only on the row count.
        SwingUtilities.invokeLater(new Runnable()
        {
	        public void run()
	        {
	           _printerTable.selectAll();
	        }
        });
        
        // True when the maps yielded at least one row; an empty disk map plus two flash entries
        // gives true.
        return _printerTableModel.getRowCount() > 0;
	}
	
    void refreshSelectedResourcesTable()
    {
        // Queued on the Swing thread like the printer table's selection, so it runs after
        // initialize returns.
        SwingUtilities.invokeLater(new Runnable()
        {
	        public void run()
	        {
	           _resourceTable.selectAll();
	        }
        });
    }
    
	public void valueChanged(ListSelectionEvent e)
	{
		// Adjusting events in the middle of a drag are skipped; only the settled selection is
		// reported.
		if (e.getValueIsAdjusting() == false)
		{
			boolean someResourceFilesSelected = (_resourceTable.getSelectedRowCount() > 0) ? true : false;
			boolean someDevicesSelected = (_printerTable.getSelectedRowCount() > 0) ? true : false;
			
			// Finishing needs at least one row selected in each table; three resources with no
			// printers selected sends false.
			if (someResourceFilesSelected == true && someDevicesSelected == true)
			{
				// The value sent is the string true or false, not a Boolean.
				eventOccurred(this, String.valueOf(true), MVEventListener.EVENT_SELECTION);
			}
			else
			{
				// dialog should not finish
				eventOccurred(this, String.valueOf(false), MVEventListener.EVENT_SELECTION);
			}			
		}
	}
	
	
	protected List getFinalSelectedDevices(String storageDeviceType)
	{
		System.out.println("Looking for type: " + storageDeviceType);
		List printerDevices = new ArrayList();
		String deviceName = "";
		int[] selectedRows = _printerTable.getSelectedRows();
		for (int i=0; i<selectedRows.length; i++)
		{
	        PrinterRowRenderer renderer = (PrinterRowRenderer)_printerTableModel.getRenderer(selectedRows[i]);
	        System.out.println(renderer.getStorageDeviceType());
	        
	        // Compares the raw type given when the row was built, Disk or Flash, not the localized
	        // label shown in column 1.
	        if (renderer.getStorageDeviceType().equals(storageDeviceType))
	        {
	        	deviceName = renderer.getPrinterName();
				// Duplicate names are kept when two selected rows share a device name.
				printerDevices.add(deviceName);
	        }
		}

		return printerDevices;
	}

	protected List getFinalSelectedResourceFiles()
	{
		List resourceFiles = new ArrayList();
		int[] selectedRows = _resourceTable.getSelectedRows();
		for (int i=0; i<selectedRows.length; i++)
		{
			ResourceRowRenderer renderer = (ResourceRowRenderer)_resourceTableModel.getRenderer(selectedRows[i]);
			// Each entry has the form fileId=size, built from the row's ID and size strings.
			resourceFiles.add(renderer.getFileId() + "=" + renderer.getResourceFileSize());
		}

		return resourceFiles;
	}

	
	private String getMemory(String memoryType, String targetPrinter, String storageDeviceType)
	{
		// -- is returned when the data lookup throws GetDataException.
		String memory = "--";
		StorageSize storageSize = null;
        String item = "";
        if (memoryType.equals("Total"))
        {
        	// The data path has the form <printer>.configuration.options.name.<Disk or
        	// Flash>.size; Free reads .freeSpace instead.
        	item = targetPrinter + ".configuration.options.name." + storageDeviceType + ".size";
        }
        else if (memoryType.equals("Free"))
        {
        	item = targetPrinter + ".configuration.options.name." + storageDeviceType + ".freeSpace";
        }
        
        try
        {
            // The raw number is wrapped in a StorageSize, and its normalized string is what the
            // table shows.
            storageSize = new StorageSize(_conduit.getData(item).numberValue().longValue(), 2, 1.0);
            memory = storageSize.getNormalizedString();
        }
        catch (GetDataException e)
        {
            e.printStackTrace();
        }

        return memory;
	}
	
    
    /**
     * Read-only row for one printer storage device; the raw type is kept for filtering while
     * column 1 shows its localized label.
     */
    class PrinterRowRenderer implements SortedTableRenderer
    {
        private String _printerName;
        private String _storageDeviceType;
        private String _size;
        private String _freespace;
    
    
        PrinterRowRenderer(String printerName, String storageDeviceType, String size, String freespace)
        {
            _printerName = printerName;
            _storageDeviceType = storageDeviceType;
            _size	   = size;
            _freespace = freespace;
        }

        public void   setValue(int col,Object value)
        {
            ; // nop
        }

        public Class  getColumnClass(int col)
        {
            return String.class;
        }
        
        public Object getValue(int col)
        {
            switch (col)
            {
				case 0: return _printerName;
				case 1: 
					// labels for storage device type
					if (_storageDeviceType.equals("Flash"))
					{
						// Flash uses the FlashMemory label key; any other type, such as Disk, is
						// looked up under its own name.
						return VisualProxy._labels.getString("FlashMemory");
					}
					else
						return VisualProxy._labels.getString(_storageDeviceType);
				case 2: return _size;
				case 3: return _freespace;
            }

            // Columns outside 0 to 3 show empty text.
            return "";
        }
        
        public boolean  isEditable(int col)
        {
            return false;
        }
        
        public String getPrinterName()
        {
        	return this._printerName;
        }
        
        public String getStorageDeviceType()
        {
        	return this._storageDeviceType;
        }

    }

}
