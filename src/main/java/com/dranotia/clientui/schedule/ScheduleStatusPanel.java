/*
 * Shows the result of a schedule's last run: a white panel with the event, description, recurrence
 * and start and end times, and, when the run has results, a sorted table with one row per device
 * plus Export and Print buttons. The constructor reads the run data, then calls init, which
 * fetches the policy type and that type's settings description (for "Printer" policies, also the
 * embedded solution settings and their running state) into settingsMap. Only after that does it
 * build one RowRenderer per device. Each renderer turns raw setting names and values into readable
 * labels using settingsMap. Export and print both work on the same ConvSortedTable, and their file
 * or printer work is handed to the conduit with post.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printserver.embedded.ESFUtil;
import com.dranotia.clientui.device.settings.CommandRefactoringFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NotSupportedException;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class ScheduleStatusPanel extends MVPanel {

    // columns
    static final int COLUMN_NAME = 0;
    /**
     * Model column indices: each renderer's getValue returns the device name for 0, the status for
     * 1, and the detail panel for any other index.
     */
    static final int COLUMN_STATUS = 1;
    static final int COLUMN_DETAIL = 2;

    /**
     * Extension used both in the default file name and when completing a typed export name that
     * has no extension.
     */
    static final String PREFERRED_EXPORT_EXTENSION = ".csv";
    static final String PREFERRED_EXPORT_FILENAME = "export" + PREFERRED_EXPORT_EXTENSION;

    /**
     * Passed to the ConvSortedTable constructor as its last argument.
     */
    static final String POPUP_MENU_PROVIDER_KEY = "convSortedTable";
 
    Hashtable _devices;
    /**
     * The last run's "results" child, set only when the run has one; each of its children names
     * one device.
     */
    Element _results;

    // members
	ConvSortedTable _statusTable;
	MVPButton _printButton;
    MVPButton _exportButton;

    String _event;
    String _description;
    String _recurrence;
    /**
     * Must contain "startTime" and "endTime" children, because the constructor reads both without
     * checking.
     */
    Element _lastRun;
    
    /**
     * The id of the policy whose last run is shown.
     */
    String _policyId;
    
    /**
     * The type of the policy.
     */
    String _policyType;
    
    /**
    * The settings map for the policy
    */
   Element settingsMap = NullElem.getInstance();
   
   /**
    * All embedded solutions with their settings.
    */
   Element solutionList = NullElem.getInstance();
   /**
    * The last device id found in the run results.
    */
   String _device;
   
   
    /**
     * Reads "PolicyId", "Event", "Description", "Recurrence" and "LastRun" from data, casting each
     * one, so every key must hold the right type. _policyId and _device are set before init runs
     * because init's service calls need them.
     */
    public ScheduleStatusPanel(OutputConduit conduit, HashMap data) {
        super(conduit);

        _policyId = (String)data.get( "PolicyId");
        _event = (String)data.get("Event");
        _description = (String)data.get("Description");
        _recurrence = (String)data.get("Recurrence");
        _lastRun = (Element)data.get("LastRun");
        // Walks every child name under results but keeps only the last one, so _device ends up as
        // the last device in enumeration order, or stays null when results is absent or empty.
        if(_lastRun.hasChild("results"))
        {
        	Enumeration names = _lastRun.getChild("results").getChildNames();
        	String name = null;
        	while(names.hasMoreElements())
        	{
        		name = (String) names.nextElement();
        		_device = name;
        	}
        }
        
        // init must finish before any RowRenderer is built, since renderers read settingsMap to
        // turn setting values and embedded solution names into labels.
        init();
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.white);
        setEnabled(false);
        
        JPanel topPanel = new JPanel( new GridBagLayout());
        topPanel.setBackground(Color.white);
        
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.weightx = 1.0;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        topPanel.add(new JLabel(_labels.getString("Event") + " : " + _event),gbc1);
        gbc1.gridy++;
        topPanel.add(new JLabel(_labels.getString("Description") + " : " + _description),gbc1);
        gbc1.gridy++;
        topPanel.add(new JLabel(_labels.getString("Recurrence") + " : " + _recurrence),gbc1);
        gbc1.gridy++;
        topPanel.add(new JLabel(_labels.getString("StartTime")+ "  " +_lastRun.getChild("startTime").stringValue()),gbc1);
        gbc1.gridy++;
        // When there are no result rows, the end time label takes all the spare vertical space,
        // which keeps the labels pressed to the top of the panel; otherwise the results panel
        // below gets the space.
        gbc1.weighty =  ((!_lastRun.hasChild("results") || (_lastRun.getChild("results").getNumChildren() == 0)) ? 1.0 : 0.0)
        ;
        topPanel.add(new JLabel(_labels.getString("EndTime")+ "  " +_lastRun.getChild("endTime").stringValue()),gbc1);
        
        // Without a results child the panel shows only the header labels, and _statusTable,
        // _exportButton and _printButton stay null; shutDown relies on that case.
        if(!_lastRun.hasChild("results"))
        {
        	this.add(topPanel);
        	return;
        }
        gbc1.gridy++;
        topPanel.add(Box.createVerticalStrut(15),gbc1);
        gbc1.gridy++;
        topPanel.add(new JLabel(_labels.getString("Results")),gbc1);
        

        _results = _lastRun.getChild("results");
        
        // "ScheduleStatusTable" and the popup key are passed through as given. The model is cast
        // to SortedTableModel because rows are added through it as renderers.
        _statusTable = new ConvSortedTable( _conduit, "ScheduleStatus", "", "ScheduleStatusTable", POPUP_MENU_PROVIDER_KEY);
        SortedTableModel model = (SortedTableModel)_statusTable.getModel();
        _statusTable.setRowSelectionAllowed(false);
        _statusTable.setMaximumColumnWidth(500);
        // The detail column holds a JPanel, which is returned as the cell itself rather than
        // rendered as text. Focus is never painted, and every cell copies the table's enabled
        // state.
        DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            	Component component = (value instanceof Component) ? (Component)value :
                    super.getTableCellRendererComponent( t, value, isSelected, false, row, column);
                component.setEnabled( t.isEnabled());
                return component;
            }
        };

        Object[] columnNames = {
        		_labels.getString("Device"),
        		_labels.getString("Status"),
        		_labels.getString("Detail")
        	};
        // Column i is bound to model index i, so header order must match COLUMN_NAME,
        // COLUMN_STATUS and COLUMN_DETAIL.
        for (int i = 0; i < columnNames.length; i++) {
            TableColumn tc = new TableColumn(i);
            tc.setHeaderValue(columnNames[i]);
            tc.setCellRenderer(dtcr );
            _statusTable.addColumn(tc);
            }
        
        _statusTable.updateTable();
        
        

        // Each child name of results is used as a device key: its display name comes from the data
        // path name + ".getName". A device whose name lookup throws GetDataException gets no row
        // at all.
        Enumeration names = _results.getChildNames();
        String name = null;
        String deviceName;
        while(names.hasMoreElements())
        {
        	name = (String) names.nextElement();
        	try
        	{
        		deviceName = _conduit.getData(name + ".getName").stringValue();
        		model.addRenderer(new RowRenderer( deviceName, _results.getChild(name)));
        	}
        	catch(GetDataException ee)
    		{
        		
    		}

        }
        
        InnerScrollPane isp = new InnerScrollPane( _statusTable, true);
        isp.setBorder(BorderFactory.createLineBorder(Color.black));
        isp.getViewport().setBackground(Color.white);
        
        JPanel buttons = new JPanel( new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(Color.white);
        _exportButton = new MVPButton("Export...");
        _exportButton.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e) { onExport(); } } );
        _printButton = new MVPButton("Print...");
        _printButton.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e) { print(); } } );
        buttons.add(_exportButton);
        buttons.add(_printButton);      
        
        JPanel results = new JPanel();
        int outerWidth = 600;
        // The results area is capped. For example, a table 200 pixels tall gives 270 (room for the
        // buttons), while any table taller than 400 gives a fixed 450 and scrolls inside the
        // InnerScrollPane.
        int outerHeight = _statusTable.getPreferredSize().height > 400 ? 450 : _statusTable.getPreferredSize().height + 70;
                
        results.setPreferredSize(new Dimension(outerWidth, outerHeight));
        results.setLayout(new BoxLayout(results, BoxLayout.Y_AXIS));
        results.setBackground(Color.white);
        results.add(isp);
        results.add(buttons);
        this.add(topPanel);
        this.add(results);
        
    }
        
    /**
     * Makes three service calls in order, each in its own try block. If a call fails, a message is
     * printed and the next step goes on with whatever is already set. If the policy type lookup
     * fails, _policyType stays null, the settings call is sent with null, and the Printer block is
     * skipped.
     */
    public void init() {
    	
        try{
        	  // The policy is looked up by name through a map holding only "name" set to
        	  // _policyId.
        	  Element nameProxy = new MapElem();
        	  nameProxy.addChild("name", new StringElem(_policyId));
        	  Element result = _conduit.callRule(
      				"CallService",
      				new ListElem()
      						.add("DevicePolicy")
      						.add("Configure")
      						.add(
      								new ListElem().add("Get").add(
      										nameProxy)));
        	            
        	            if(result.hasChild("policyType"))
        	                {
        	                    _policyType = result.getChild("policyType").stringValue();
        	                }
        	            
        }
        catch(Exception e)
        {
        	System.out.println("Exception in getting the policy type");
        }
        
        try{
        	   // Replaces the NullElem default with the settings description for the policy type.
        	   // Groups in this map are keyed by name, and getValues later splits setting names
        	   // into group and setting to find them.
        	   settingsMap = (MapElem)_conduit.callRule(
        	        "CallService",
        	        new ListElem().add("DevicePolicy").add("Configure").add(
        	            new ListElem().add("GetSettingInfoByType").add(
        	                new ListElem().add(_policyType))));
        	}catch(Exception e){
        	System.out.println("Exception in getting the policy values");
        	}
        
        try{
            //getting the list of Embedded Solutions data
            if ("Printer".equals(_policyType)){
                CommandRefactoringFactory facCmd = new CommandRefactoringFactory();      
                MapElem elem = null;
                // Solution labels are picked by the JVM's language, with "en" used when a solution
                // has no labels for it.
                String selLang =System.getProperty("user.language");
                String tempLabel = "";
                solutionList = (ListElem)_conduit.callMethod("embeddedSolutions", "getAllSolutionSettings");
                for(int i =0; i< solutionList.getNumChildren(); i++){
                    if(solutionList.getChild(i).getChild("labels").hasChild(selLang)){
                        elem = (MapElem)solutionList.getChild(i).getChild("labels").getChild(selLang);
                    }
                    else{
                        elem = (MapElem)solutionList.getChild(i).getChild("labels").getChild("en");
                    }
                    Element settings =(ListElem)solutionList.getChild(i).getChild("settings");
                    String solId = solutionList.getChild(i).getChild("id").stringValue();
                    String solName = "";
                    // The solution's display name comes from its "application.name" label if there
                    // is one; otherwise the solution's own "name" value is used as the key into
                    // the same label map.
                    if(elem.hasChild("application.name")){
                        solName = elem.getChild("application.name").stringValue();
                    }
                    else{
                        tempLabel = solutionList.getChild(i).getChild("name").stringValue();
                        solName = elem.getChild(tempLabel).stringValue();
                    }
                    String solVersion = solutionList.getChild(i).getChild("version").stringValue();
                    // Solutions with an empty settings list add nothing to settingsMap.
                    if (settings.getNumChildren() > 0 ){
                        MapElem setting = null;
                        MapElem df= null;
                        String key ="";
                        for(int j=0; j< settings.getNumChildren(); j++){
                            setting = (MapElem)settings.getChild(j);
                            // Each raw setting is turned into a display description by
                            // CommandRefactoringFactory. Its variableInformation is tagged with
                            // the solution name so getSettingsNameForEmbeddedSolutions can build a
                            // path label from it.
                            df =(MapElem) facCmd.getSettings(setting, elem).getElement();
                            if(df.hasChild("variableInformation")){
                                df.getChild("variableInformation").addChild("solutionName", new StringElem(solName));
                            }

                            // Builds the key under the "leap" group. For example, solution id
                            // "s1", version "2" and setting "mode" give
                            // "embeddedSolution.s1.2VERSION.mode", which is the name a mismatch
                            // report carries after its first dotted part.
                            key ="embeddedSolution." + solId + "." + solVersion + "VERSION." + setting.getChild("name").stringValue();
                            // Entries are added only when the policy type's settings already
                            // include a "leap" group; otherwise the embedded solution entries are
                            // built and then dropped.
                            if(settingsMap.hasChild("leap")){
                                settingsMap.getChild("leap").addChild(key, df);
                            }
                            //Adding the state for the embedded solutions
                            String devName = "";
                            // The print server and the running state are fetched again for every
                            // setting of a solution, inside the inner loop, using the last device
                            // found in the run results.
                            devName = ESFUtil.getConnectedPrintServer(_conduit, _device);

                            Element obj = _conduit.callMethod("leap","runningStateEmbeddedSolution", new ListElem().add(devName).add(new
                                StringElem(solId)));
                            // A synthetic "state" setting in the same shape as other option
                            // settings, so getValues can map the values 0 and 1 to "Stop" and
                            // "Start" through the ".value" and ".text" key pairs.
                            MapElem ef = new MapElem();
                            ef.addChild("0.text", new StringElem("Stop") );
                            ef.addChild("0.value", new IntegerElem(0));
                            ef.addChild("1.text", new StringElem("Start") );
                            ef.addChild("1.value", new IntegerElem(1));
                            ef.addChild("default", new IntegerElem(0));
                            // "current" is set only for the "running" and "stopped" answers; any
                            // other state leaves it out.
                            if("running".equals(obj.stringValue()))
                                ef.add("current", new IntegerElem(1));
                            else if("stopped".equals(obj.stringValue()))
                                ef.add("current", new IntegerElem(0));
                            ef.add("label", new StringElem(_labels.getString("SNFState")));
                            MapElem varinfo = new MapElem();
                            // The "Setting" command type is what makes getValues look up option
                            // texts for this entry instead of showing the raw values.
                            varinfo.addChild("commandType", new StringElem("Setting"));
                            varinfo.add("solutionName", new StringElem(solName));
                            ef.addChild("variableInformation", varinfo);
                            if(settingsMap.hasChild("leap")){
                                // A state entry is added once per setting, but under the same key
                                // for the whole solution, so the later ones overwrite the earlier
                                // ones.
                                settingsMap.getChild("leap").addChild("embeddedSolution." + solId + "." + solVersion + "VERSION.state", ef);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
        	System.out.println("Exception in getting the eSF data");
        }
    }

    /**
     * For example, with event "Backup" and an empty description the title is the ScheduleStatus
     * label followed by " - Backup"; a description such as "weekly" adds " (weekly)". The
     * description must not be null.
     */
    public String getTitle() {
        return _labels.getString("ScheduleStatus") + " - " + _event + (_description.length() > 0 ? " (" + _description + ")" : "");
        }

    /**
     * The table itself is the Pageable. The dialog and the printing run in the Runnable given to
     * the conduit, printing happens only if the user confirms the dialog, and a PrinterException
     * is only written to standard output.
     */
    public void print() {
        _conduit.post( new Runnable() {
            public void run() {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPageable( _statusTable);
                if (job.printDialog()) {
                    try {
                        job.print();
                    } catch (PrinterException e) {
                        System.out.println( e.toString());
                    }
                }
            }
        });
    }

    /**
     * Must tolerate the header-only layout, where no table was ever made.
     */
    public void shutDown() {
        try {
            _statusTable.shutDown();
        } catch (NullPointerException e) {
            // ignored, if uninitialized
        }
    }

    /**
     * The chooser opens on the last export directory and file name saved in LocalSettings. If
     * either value can't be read, it falls back to the user's home directory and "export.csv".
     */
    protected void onExport() {
        JFileChooser chooser = new JFileChooser();
        String defaultDir, defaultFile;
        try {
            defaultDir = _conduit.getData( "LocalSettings.ExportDirectory").stringValue();
            defaultFile = _conduit.getData( "LocalSettings.ExportFileName").stringValue();
        } catch (GetDataException e) {
            defaultDir = System.getProperty( "user.home");
            defaultFile = PREFERRED_EXPORT_FILENAME;
        }
        chooser.setDialogTitle(_labels.getString( "Export"));
        chooser.setApproveButtonText(_labels.getString( "Save"));
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled( false);
        chooser.setCurrentDirectory(new File( defaultDir));
        chooser.setSelectedFile( new File( defaultDir + File.separator + defaultFile));
        
        chooser.addChoosableFileFilter( new FileFilter() {
            public boolean accept(File f) {
                // Directories always pass the filter so the user can move through folders; files
                // pass only when their name ends in ".csv", in any letter case.
                return f.isDirectory() ? true : f.getName().toLowerCase().endsWith( ".csv");
            }

            public String getDescription() {
                return _labels.getString( "CommaSeparatedVariableFiles");
            }});
        
        if (chooser.showDialog( SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString( "Export")) == JFileChooser.APPROVE_OPTION) {
            String exportDir = chooser.getCurrentDirectory().getPath();
            String exportFileName = chooser.getSelectedFile().getName();
            File exportFile;
            // append the extension only when the name has none at all
            if (!exportFileName.toLowerCase().endsWith( PREFERRED_EXPORT_EXTENSION) && ((exportFileName.lastIndexOf('.') == -1))) {
                exportFileName = exportFileName.trim() + PREFERRED_EXPORT_EXTENSION;
                exportFile = new File( exportDir, exportFileName);
            } else {
                exportFile = chooser.getSelectedFile();
            }
            // Answering anything other than Yes to the overwrite question cancels the export
            // before any file is opened.
            if (exportFile.exists()) {
                if (JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass(Frame.class, this),
                    MessageFormat.format( _labels.getString( "FileExists"), new Object[] { exportFile.getName() }),
                    _labels.getString( "Export"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            final File exportFile2 = exportFile;
            // The chosen directory and file name are saved back to LocalSettings only after the
            // table has been written and the stream closed, so a failed write keeps the old
            // defaults.
            final Hashtable settings = new Hashtable(2);
            settings.put( "LocalSettings.ExportDirectory", new StringElem( exportDir));
            settings.put( "LocalSettings.ExportFileName", new StringElem( exportFileName));
            // The file is written in the Runnable given to the conduit; the stream is closed again
            // in finally, so it is closed even if the export throws.
            _conduit.post( new Runnable() { public void run() {
                try {
                    BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( exportFile2));
                    try {
                        _statusTable.export( out);
                        out.flush();
                        out.close();
                        _conduit.setData( settings, new SetDataAdapter());
                    } catch (IOException e) {
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (FileNotFoundException e) {
                }
            }});
        }
    }

    /**
     * Supplies the cells for one device row: the device name, the localized run state, and a panel
     * of detail lines built once in the constructor from that device's result element.
     */
    class RowRenderer implements SortedTableRenderer {

        Element _deviceResults;
        /**
         * "--" is shown only until the constructor runs, and the constructor always overwrites
         * both values.
         */
        String _deviceName = "--";
        String _status = "--";
        JPanel _detail;

        /**
         * The result must have a "state" child; its value is used as a label key for the status
         * column. The detail panel's toString joins its labels' text, so labels "A" and "B" give
         * "A; B; ". Every child added to the panel must be a JLabel for this to work.
         */
        protected RowRenderer(String deviceName, Element result) {
            _deviceName = deviceName;
            _status = _labels.getString(result.getChild("state").stringValue());
            _detail = new JPanel() {
                public String toString() {
                    String text = "";
                    Component[] components = getComponents();
                    for (int i = 0; i < components.length; i++) {
                        text += ((JLabel)components[i]).getText() + "; ";
                    }
                    return text;
                }};
            _detail.setBackground(Color.white);
            // Zero rows and one column stack the detail lines vertically with a 2 pixel gap,
            // however many there are.
            _detail.setLayout(new GridLayout( 0, 1, 0, 2));
            // Mismatched values and settings not found may both appear, so both blocks can add
            // lines to the same panel, mismatches first, followed by any plain results.
            if(result.hasChild("comparisonReport"))
            {
                Element comparisonReport = result.getChild("comparisonReport");
                if(comparisonReport.hasChild("MismatchedValues"))
                {
                    _detail.setForeground(Color.red);
                    _deviceResults = comparisonReport.getChild("MismatchedValues");
                    try 
                    {
                        String printlabel = "";
                        Enumeration names = _deviceResults.getChildNames();
                        while(names.hasMoreElements())
                        {
                                String name = (String) names.nextElement();
                                String drivername = name;
                                try
                                {
                                    // Label resolution tries the Printer form of the name through
                                    // _charac, then the PrintServer form. After that, names
                                    // starting with "leap.embeddedSolution" get a path label from
                                    // settingsMap, and any other name is looked up directly as a
                                    // label key.
                                    printlabel =_labels.getString(_charac.getValue("Printer." + name));
                                }
                                catch(MissingResourceException e)
                                {
                                    try
                                    {
                                        printlabel = _labels.getString(_charac.getValue("PrintServer." + name));
                                    }
                                    catch(MissingResourceException e2)
                                    {
                                        if(drivername.startsWith("leap.embeddedSolution")){
                                            printlabel = getSettingsNameForEmbeddedSolutions(settingsMap, drivername);
                                        }
                                        else{
                                            printlabel = _labels.getString(name);
                                        }
                                    }
                                }

                                // Replaces the raw values with option texts from settingsMap. When
                                // no text matches, the empty string is shown.
                                Element valueMap = getValues(name, _deviceResults.getChild(name));

                                String devValue = valueMap.getChild("deviceValue").stringValue();
                                String polValue = valueMap.getChild("policyValue").stringValue();
                                // Both values are masked whenever the resolved label contains
                                // "Password" or "password".
                                if (printlabel.contains("Password") || printlabel.contains("password")) {
                                    devValue= "********";
                                    polValue = "********";
                                }
                                // The ConformanceMismatchedValue message is formatted with the
                                // label in slot 0, the policy value in slot 1 and the device value
                                // in slot 2.
                                Object[] args = new Object[] { printlabel, polValue, devValue };
								String message = _labels
										.getString("ConformanceMismatchedValue");
                                JLabel detail;
                                detail = new JLabel(MessageFormat.format( message, args));

                                detail.setForeground(Color.red);
                                _detail.add(detail);
                        }
                    } catch (NotSupportedException e) {
                        // When the element has no child names (getChildNames throws
                        // NotSupportedException), its own string value is used as a label key and
                        // shown as a single line.
                        _detail.add(new JLabel(_labels.getString(_deviceResults.stringValue())));
                        }
                }
                // Uses the same label resolution as mismatches, but only the label goes into the
                // ConformanceSettingNotFound message.
                if(comparisonReport.hasChild("SettingsNotFound"))
                {
                    _detail.setForeground(Color.red);
                    _deviceResults = comparisonReport.getChild("SettingsNotFound");
                    try
                    {
                        String printlabel;
                        Enumeration names = _deviceResults.getChildNames();
                        while(names.hasMoreElements())
                        {
                                String name = (String) names.nextElement();
                                String drivername = name;
                                try
                                {
                                    printlabel =_labels.getString(_charac.getValue("Printer." + name));
                                }
                                catch(MissingResourceException e)
                                {
                                    try
                                    {
                                        printlabel = _labels.getString(_charac.getValue("PrintServer." + name));
                                    }
                                    catch(MissingResourceException e2)
                                    {
                                        if(drivername.startsWith("leap.embeddedSolution")){
                                            printlabel = getSettingsNameForEmbeddedSolutions(settingsMap, drivername);
                                        }
                                        else
                                        printlabel = _labels.getString(name);
                                    }
                                }
                                Object[] args = new Object[] { printlabel };
								String message = _labels
										.getString("ConformanceSettingNotFound");
                                JLabel detail;
                                detail = new JLabel(MessageFormat.format( message, args));
                                detail.setForeground(Color.red);
                                _detail.add(detail);
                        }
                    } catch (NotSupportedException e) {
                        _detail.add(new JLabel(_labels.getString(_deviceResults.stringValue())));
                    }
                }
            }
            // Each plain result becomes a line "label :  value", where the value is also looked up
            // as a label key. There is no embedded solution step here, so an unknown name must
            // exist as a label key itself.
            if (result.hasChild( "results"))
            {
                _deviceResults = result.getChild( "results");
                try 
                {
                    String printlabel;
                    Enumeration names = _deviceResults.getChildNames();
                    while(names.hasMoreElements())
                    {
                            String name = (String) names.nextElement();
                            String drivername = name;
                            try
                            {
                                printlabel =_labels.getString(_charac.getValue("Printer." + name));
                            }
                            catch(MissingResourceException e)
                            {
                                try
                                {
                                    printlabel = _labels.getString(_charac.getValue("PrintServer." + name));
                                }
                                catch(MissingResourceException e2)
                                {
                                    printlabel = _labels.getString(name);
                                }
                            }

                            JLabel detail;
                            detail = new JLabel(printlabel + " :  " + _labels.getString(_deviceResults.getChild(name).stringValue()));

                            _detail.add(detail);
                    }

                } catch (NotSupportedException e) {
                    _detail.add(new JLabel(_labels.getString(_deviceResults.stringValue())));
                }
            }
        }

    	/**
         * Gets the relevant data attributes for device and policy values.
         *
         * @param dataElement
         *            Values sent from the enProxy.
         * @param name
         *            Key value to access rendered data.
         */
    	
        public Element getValues(String name, Element dataElement)
        {
            
            Element returnValues = new MapElem ();
            String deviceDisplay = "";
            String policyDisplay = "";
            int dotlocation = -1;
            String groupName = "";
            String settingName = "";
            String key = "";
            String strKey = "";
            String commandType = "";
            // Splits at the first dot only. For example, "network.dhcp.mode" gives group "network"
            // and setting "dhcp.mode", which must match the keys in settingsMap.
            dotlocation = name.indexOf('.');
            groupName = name.substring(0,dotlocation);
            settingName = name.substring(dotlocation+1);
            
            // Both raw values are read before the lookup, so dataElement must contain
            // "deviceValue" and "policyValue".
            String deviceValue = dataElement.getChild("deviceValue").stringValue();
            String policyValue = dataElement.getChild("policyValue").stringValue();
            try
            {
                
                if(settingsMap.hasChild(groupName))
                {
                    MapElem groupmap = (MapElem)settingsMap.getChild(groupName);
                    if(groupmap.hasChild(settingName))
                    {
                        MapElem settingsmap= (MapElem) groupmap.getChild(settingName);
                        //For getting the commandType.
                        if(settingsmap.hasChild("variableInformation"))
                        {
                            Element varInfo =  settingsmap.getChild("variableInformation");
                            if(varInfo.hasChild("commandType"))
                                commandType = varInfo.getChild("commandType").stringValue();
                        }


                                // Each option entry is compared with both raw values, ignoring
                                // case. For a key "1.value" with value 1 and a device value "1",
                                // strKey is "1.text", so the device shows that entry's text, for
                                // example "Start".
                                Enumeration redefaults = settingsmap.getChildNames();
                                while(redefaults.hasMoreElements())
                                {
                                        key = (String) redefaults.nextElement();
                                        int location = key.indexOf('.');
                                        strKey = "";
                                        // Keys without a dot, such as "default" or "label", leave
                                        // strKey empty, so they never supply a display text even
                                        // when their value matches.
                                        if(location != -1)
                                                strKey = key.substring(0,location) + ".text";
                                                  // commandType is checked again for every key, but it
                                                  // was fixed before the loop, so one command type
                                                  // applies to the whole setting.
                                                  if(commandType.equalsIgnoreCase("Setting") || commandType.equalsIgnoreCase("CustomSettings"))
                                                {
                                                        if(!key.equals("variableInformation"))
                                                        {
                                                            String option =  settingsmap.getChild(key).stringValue();
                                                            if(option.equalsIgnoreCase(deviceValue))
                                                            {
                                                                if((!key.equals("default")) && (!strKey.equals("")))
                                                                    deviceDisplay = settingsmap.getChild(strKey).stringValue();
                                                            }
                                                            if(option.equalsIgnoreCase(policyValue))
                                                            {
                                                                if((!key.equals("default")) && (!strKey.equals("")))
                                                                    policyDisplay = settingsmap.getChild(strKey).stringValue();
                                                            }
                                                        }
                                                    }
                                                  else
                                                {
                                                        // other command types show the raw values
                                                        deviceDisplay = deviceValue;
                                                        // If the group or setting is not in settingsMap,
                                                        // this loop never runs and both displays stay empty.
                                                        policyDisplay = policyValue;
                                                    }

                                  }


                         }


                   }
            }
            catch(Exception e)
            {
                // Any exception is printed, and whatever display texts were found up to that point
                // are still returned.
                e.printStackTrace();
            }

             // The result always has exactly these two children, and both are empty unless a match
             // was found.
             returnValues.addChild("deviceValue", new StringElem ( deviceDisplay));
             returnValues.addChild("policyValue", new StringElem (policyDisplay));
             return returnValues;
        }
        
        /**
         * Drops everything up to the first dot. For example,
         * "leap.embeddedSolution.s1.2VERSION.mode" becomes "embeddedSolution.s1.2VERSION.mode",
         * the key init stored under the "leap" group. The label is "Embedded Solutions\", then the
         * solution name, then "\", then the setting's label. An empty string is returned when the
         * key is absent.
         */
        public String getSettingsNameForEmbeddedSolutions(Element settingsMap, String name){
            Element displayElem = null;
            String Label = "";
            String solName = "";
            String tempName = "";
            String printlabel = "";
            int dotLoc = name.indexOf(".");
            name = name.substring(dotLoc+1);

            if(settingsMap.hasChild("leap") && settingsMap.getChild("leap").hasChild(name)){
                    displayElem = (MapElem)settingsMap.getChild("leap").getChild(name);
                    Label = displayElem.getChild("label").stringValue();
                    // The matched entry must have "label" and "variableInformation" children.
                    // Without a solutionName, the same path is built with an empty middle part.
                    if(displayElem.getChild("variableInformation").hasChild("solutionName")){
                        solName = displayElem.getChild("variableInformation").getChild("solutionName").stringValue();
                        printlabel = "Embedded Solutions\\" + solName + "\\" + Label;
                    }
                    else{
                        printlabel = "Embedded Solutions\\" + solName + "\\" + Label;
                    }
                }
            return printlabel;
        }
                
        /**
         * String cells report JLabel as their class; the detail cell reports its JPanel subclass.
         * The value is fetched twice for that check.
         */
        public Class getColumnClass(int column) {
            return (getValue( column) instanceof String) ? JLabel.class : getValue( column).getClass();
        }

        public Object getValue(int column) {
            switch (column) {
                case COLUMN_NAME:
                    return _deviceName;
                case COLUMN_STATUS:
                    return _status;
                default:
                    return _detail;
            }
        }

        /**
         * Rows are read-only: setValue ignores input and isEditable is false for every column.
         */
        public void setValue(int column, Object obj) {
        }

        public boolean isEditable(int column) {
            return false;
        }
    }
}
