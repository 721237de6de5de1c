/*
 * Shows a table of device-policy tasks, one row per task with the policy name, the number of
 * target devices and a progress bar, and turns task events into messages for the proxy that
 * created it. The constructor copies the given task map, then posts a background query to the
 * "DevicePolicy" status service for tasks already running, merges them into _tasks and adds their
 * rows on the Swing event thread. It also registers itself as an observer of "taskStatus" and
 * "progress" on the device policy service, and event() handles both. taskStatus events add rows
 * for newly running tasks, and progress events move the matching row's bar and report per-device
 * results. _tasks is written from conduit threads and from event(), and read on the event thread.
 * shutDown() removes the two observers that the constructor added.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Each row is a RowRenderer held by the SortedTableModel; the table supplies only the column
 * layout and the cell renderers.
 */
public class ApplyPolicyStatusPanel extends MVPTable implements EventListener {
    
    //  This table is table with three columns:
    //  1. Policy name
    //  2. Number of devices the policy is being applied to
    //  3. Progress bar indicating the current progress.
    
    // Table of current tasks
    Hashtable     _tasks;
    
    // Conduit
    OutputConduit _conduit;
    
    // Proxy that created this panel
    VisualProxy _proxyParent;

    // If false, do not render row as selected.
    boolean _isHighlighted;

    /**
     * Column indices used by RowRenderer.getValue, which returns text for the first two and the
     * progress bar for any other index.
     */
    static final int COLUMN_POLICY_NAME   = 0;
    static final int COLUMN_DEVICE_COUNT  = 1; 
    static final int COLUMN_PROGRESS      = 2;
    static final int NUM_COLUMNS          = 3;
    
    // Device Policy Service
    static final String DEVICE_POLICY_SERVICE = "devicePolicyService";
    
     public static ConfigResource _charac = ConfigResourceManager.
			getConfigResource(new String [] {"Characteristic", "Products"});
	 /**
	  * Shared label lookup used for the column headers and for every message sent to the parent
	  * proxy.
	  */
	 public static LabelResource _labels = LabelResourceManager.getLabelResource("Label");	
	 public static ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
	 /**
	  * JVM language code, used to pick an embedded solution's label set, with "en" as the
	  * fallback.
	  */
	 private String sysLang = System.getProperty("user.language");
      
    /**
     * tasks maps StringElem task ids to policy names; rows for them are not added here but later
     * by the posted query. With isHighlighted false, rows never draw as selected.
     */
    public ApplyPolicyStatusPanel( OutputConduit conduit, VisualProxy proxy, Hashtable tasks, boolean isHighlighted ) {
    
        _conduit         = conduit;
        _proxyParent     = proxy;
        // Capacity 5 with load factor 5.0 means the copy holds about 25 entries before rehashing;
        // copying keeps later additions out of the caller's map.
        _tasks           = new Hashtable(5, 5.0f);
        _tasks.putAll( tasks );
        _isHighlighted   = isHighlighted;
     
        // Set border to 10 pixels
        setBorder(BorderFactory.createEmptyBorder(10,10, 10, 10));
        // This sets a global look-and-feel default, so every table scroll pane configured after
        // this point gets a black line border, not only this one.
        UIManager.put("Table.scrollPaneBorder", BorderFactory.createLineBorder(Color.black));
        
        // Create model      
        String[] columnNames = {_labels.getString("DevicePolicy"),
                                _labels.getString("NumberOfDevices"),
                                _labels.getString("Status"),
                                _labels.getString("Progress")};
        // The same model object also serves as the selection model; it is final so that the posted
        // runnable can add rows to it.
        final SortedTableModel model  = new SortedTableModel(this);
        setModel(model);
        setSelectionModel(model);
        
        getTableHeader().setBorder(BorderFactory.createRaisedBevelBorder());
        
        // Manually resize the columns
        setAutoResizeMode(AUTO_RESIZE_OFF);
        
        // Create columns:
        for ( int i=0; i<NUM_COLUMNS; i++ ) {
            TableColumn column = new TableColumn(i, 150, null, null);
            column.setHeaderValue(columnNames[i]);
            
            // All column cells render values as as JLabels.
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
                // String values get default label rendering, with focus suppressed and selection
                // shown only when _isHighlighted is set; any other value is taken to be a
                // Component and returned as is, so the progress cell paints the row's own
                // JProgressBar.
                public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
                    Component cellRenderer = null;
                    if ( value instanceof String ) {
                        cellRenderer = super.getTableCellRendererComponent(
                            table, value, isSelected && _isHighlighted, false, row, column );
                    } else {
                        cellRenderer = (Component) value;
                    }
                    return cellRenderer;
                }
            };
                  
            column.setCellRenderer( renderer );
            addColumn( column );
        }
        
        // Set row height
        JProgressBar progressBar = new JProgressBar();
        Dimension progressBarSize = progressBar.getPreferredSize();
        JLabel label = new JLabel();
        Dimension labelSize = label.getPreferredSize();
        // The row height is the larger of the bar height plus 2 and the label height; for example,
        // a 14-pixel bar and a 17-pixel label give 17.
        setRowHeight( Math.max(progressBarSize.height+2, labelSize.height) );
        
        //  Track tasks that are already running:
        conduit.post( new Runnable() {
            public void run() {            
                try {
                    // Runs on a conduit thread because callRule blocks; the request is CallService
                    // with DevicePolicy, Status and getTasks, and the result is either a NullElem
                    // or a map whose children are task maps.
                    Element list = _conduit.callRule("CallService",
                                                        new ListElem()
                                                            .add("DevicePolicy")
                                                            .add("Status")
                                                            .add(new
                                                                ListElem()
                                                                    .add("getTasks")));
                    // Returning here also skips the row creation below, including rows for the
                    // tasks passed to the constructor.
                    if ( list instanceof NullElem ) {
                        return;
                    }
                                                                
                    MapElem tasks = (MapElem) list;
                    ElementIterator it = tasks.iterator();
                    while ( it.hasNext() ) {
                        MapElem task = (MapElem) it.next();
                        // Empty task maps are skipped; the others must carry a "taskId" string.
                        if ( task.getNumChildren() > 0 ) {
                        
                            //  Get policy name:
                            StringElem taskId = (StringElem) task.getChild("taskId");
                            try {
                                // A second call per task ("Get" with its id) fetches the full
                                // status; the policy name is read from userData.policyName, and a
                                // status without it is skipped with a warning and is not tracked.
                                Element status = _conduit.callRule("CallService",
                                                                    new ListElem()
                                                                        .add("DevicePolicy")
                                                                        .add("Status")
                                                                        .add(new
                                                                            ListElem()
                                                                                .add("Get")
                                                                                .add(taskId.stringValue())));
                                String pName = "";
                                try {
                                    pName = ((MapElem)((ListElem)status).getChild("userData")).getChild("policyName").stringValue();
                                } catch ( NoSuchElementException e ) {
                                    System.out.println("Warning, Get Status result contains no policy name");
                                    continue;
                                }
                                
                                // Keys are StringElem ids, the same key type that check() and
                                // addRow compare against.
                                _tasks.put(taskId,pName);
                                    
                            } catch (RuleException e) {
                                // A failed Get drops only this task, and the loop goes on with the
                                // next.
                                System.out.println("Caught exception on Status(get) query");
                            }
                        }
                    }
                    
                    //  Add the renderers for each task:
                    SwingUtilities.invokeLater( new Runnable() {
                        // Runs on the event thread after the whole scan and covers both the
                        // caller's tasks and those found above; addRow skips ids that already have
                        // a row, so rows added in the meantime by event() are not duplicated.
                        public void run() {
                            Enumeration keys = _tasks.keys();
                            while ( keys.hasMoreElements() ) {
                                StringElem taskId = (StringElem) keys.nextElement();
                                String pName = (String) _tasks.get(taskId);
                                addRow( model, pName, taskId );
                            }
                        }
                    });
                    
                } catch ( RuleException e ) { 
                    // A failed getTasks call returns before any rows are queued.
                    System.out.println("Caught exception on RunningTasks() query");
                    return;
                }
            }
        });
        
        setPreferredScrollableViewportSize( new Dimension(500,100) );
        
        AddObserverAdapter options = new AddObserverAdapter();
        // The posted query and these observers can interleave in either order; the id check in
        // addRow keeps one row per task either way.
        _conduit.addObserver( DEVICE_POLICY_SERVICE, "taskStatus", this, options );
        _conduit.addObserver( DEVICE_POLICY_SERVICE, "progress", this, options );

    }
    
    /**
     * Returns the live map, so callers see, and can change, the tracked tasks.
     */
    public Hashtable getTasks() {
        return _tasks;
    }
    
    /**
     * Removes the observers added by the constructor, after which rows stop receiving updates.
     */
    public void shutDown() {
        RemoveObserverAdapter options = new RemoveObserverAdapter();
        _conduit.removeObserver( DEVICE_POLICY_SERVICE, "taskStatus", this, options );
        _conduit.removeObserver( DEVICE_POLICY_SERVICE, "progress", this, options );
    }
    
    /**
     * taskStatus data is a list of state, task id and a userData map; progress data is a map
     * carrying userData, targetId, taskId, results and the completion counts.
     */
    public void event(final String objName, final String event, final Element data) {
        final SortedTableModel table   = (SortedTableModel) getModel();   
        
        // Task status has changed, for example this task is complete:
        if ( event.equals("taskStatus") ) {
            ListElem list = (ListElem) data;
            StringElem state   = (StringElem) list.getChild(0);
            final StringElem taskId  = (StringElem) list.getChild(1);
            final String pName   = ((StringElem)((MapElem)list.getChild(2)).getChild("policyName")).stringValue();
            // On "complete", a status message is posted after a 250 ms delay, and the parent is
            // told at once through applyFinished(), so the parent must be an ApplyDevicePolicies
            // or the cast fails. The task stays in _tasks and its row stays.
            if ( state.stringValue().equals("complete") ) {  // complete is lower case for taskStatus events
                // Post message to the _proxyParent that the policy has finished
                _conduit.post( new Runnable() {
                    public void run() {
                        // Sleep for 250 milliseconds so that the table
                        // can update the state of the policy before
                        // we send the message
                        try {
                            Thread.sleep(250);
                        } catch ( InterruptedException e ) {
                            // Do nothing
                        }
                        
                        _proxyParent.eventOccurred(_proxyParent,_labels.getString("FinishedApplyingPolicy")+" : "+pName, MVEventListener.EVENT_STATUSMESSAGE);
                    }
                   });
                ApplyDevicePolicies parent = (ApplyDevicePolicies) _proxyParent;
                parent.applyFinished();
            } else {
                // Any other state starts tracking an unseen id; _tasks is updated immediately on
                // this thread, while the row is created later on the event thread.
                if ( !check(taskId)) {
                    _tasks.put( taskId, pName );
                    
                    // A new task is running. Create a new progress tracker for this task.
                    // GUI calls must be executed on the event dispatcher thread:
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            addRow( table, pName, taskId );
                        }
                    });
                }
            }
        }
        
        //  Task progress has changed:
        if ( event.equals("progress") ) {
        
            //  Get policy name:
            final String policyName = ((MapElem)((MapElem)data).getChild("userData")).getChild("policyName").stringValue();
            final String policyType = ((MapElem)((MapElem)data).getChild("userData")).getChild("policyType").stringValue();
            final StringElem targetId = (StringElem) ((MapElem)data).getChild("targetId");
            final Element results = ((MapElem)data).getChild("results");
            
            //  This call updates the progress for the row corresponding to this task.
            
            //  GUI calls must be executed on the event dispatcher thread:
            SwingUtilities.invokeLater( new Runnable() {
                // Every row whose policy name equals the event's gets the event, scanned from the
                // last row down; RowRenderer then ignores events with a different taskId, so only
                // the bar of the matching task moves.
                public void run() {
                    // Update renderers:
                    for ( int i=table.getRowCount()-1; i >= 0; i-- ) {
                        SortedTableRenderer renderer = table.getRenderer(i);
                        String policyNameInTable = (String)table.getValueAt(i,COLUMN_POLICY_NAME);
                        if ( policyName.equals( policyNameInTable ) ) {
                            ((RowRenderer)renderer).event( objName, event, data );
                        }
                    }
                }
            });
            
            //  This call processes the results to populate the text area
            _conduit.post( new Runnable() {
                // Runs on a conduit thread because of the blocking calls; it sends one error
                // message per results entry, then one applied message unless the state is ERROR.
                public void run() {
                    // Get the printable name from the target id:
                    String targetName = "";
                    try {
                        // The device's display name comes from its getName method, and the raw
                        // target id is used if that call fails.
                        targetName = _conduit.callMethod(targetId.stringValue(), "getName").
                                                    stringValue();
                    } catch ( MethodException e ) {
                        targetName = targetId.stringValue();
                    }
                    
                    //  Parse the results:
                    MapElem resultsMap = (MapElem) results;
                    // The results map holds a "state" string and a nested "results" map from
                    // setting names to error code strings.
                    String state                    = ((StringElem) resultsMap.getChild("state")).stringValue();
                    MapElem resultsItem       = (MapElem) resultsMap.getChild("results");
                    
                    for ( Enumeration settingIt = resultsItem.getChildNames() ; settingIt.hasMoreElements() ; ) {
                        // Each entry gets its own try, so a malformed entry drops only its own
                        // message and the loop continues.
                        try {
                            String setting = (String) settingIt.nextElement();
                            String errString = null;
                            // An entry keyed by the state string carries the overall error for the
                            // task on this device, rather than the error of one setting.
                            if ( setting.equals( state ) ) {
                                //  This is the error code for the overall task in this category, report this

                                //  Report that the policy has failed for this device.
                                errString = _labels.getString("PolicyFailed");
                                Object args[] = {policyName, targetName};
                                errString = MessageFormat.format(errString,args);

                                //  Get the error code and set the second part of the string.
                                String errCode = ((StringElem) resultsItem.getChild( setting )).stringValue();
                                // The code is split at the first colon, skipping the colon and one
                                // more character; for example "Fault: Timeout" gives tag "Fault"
                                // and error "Timeout", and both are looked up as labels. A code
                                // without a colon throws here, and the catch below drops that
                                // message.
                                String tag = errCode.substring(0,errCode.indexOf(":") );
                                String error = errCode.substring(errCode.indexOf(":")+2,errCode.length() );
                                errString += " : " + _labels.getString( tag ) + " ; " + _labels.getString( error );

                            } else {
                                //  This is an error encountered specific to a setting, so report the setting which failed, and a textual rendition of the error code.
                                String settingLabel = "";
                                // For example, "leap.embeddedSolution.abc.1.VERSION.port" yields
                                // guid "abc" (the third segment) and type "port" (the text after
                                // "VERSION.").
                                if ( setting.startsWith( "leap.embeddedSolution" )) {
                                    String sol = setting.substring(setting.indexOf('.')+1);
                                    String type = sol.substring(sol.indexOf('.')+1);
                                    String guid = type.substring(0,type.indexOf('.'));
                                    type = type.substring(type.indexOf("VERSION.")+"VERSION.".length());
                                    
                                    try {
                                        // Labels for the solution are taken in the JVM language or
                                        // in "en", giving "<policy type label>\<application name
                                        // or guid>\<type label or type>"; any failure leaves just
                                        // the type as the label.
                                        Element solutionLabels = _conduit.callMethod(
                                                            "embeddedSolutions", "getSolutionLabels", new ListElem().add( new StringElem(guid) )).getChild("labels");
                                        MapElem labelChild = (MapElem) (solutionLabels.hasChild(sysLang)?solutionLabels.getChild(sysLang):solutionLabels.getChild("en"));
                                        // Concatenate a string for the label of this setting ( ie type/name/version )
                                        settingLabel = _labels.getString(policyType);
                                        String name = labelChild.hasChild("application.name")?labelChild.getChild("application.name").stringValue():guid;
                                        settingLabel += "\\" + name;
                                        settingLabel += "\\" + (labelChild.hasChild( type )?labelChild.getChild( type ).stringValue():type);   
                                    } catch ( Exception e ) {
                                        settingLabel = type;
                                    }
                                    
                                } else {
                                    // Other settings get their display name from
                                    // PolicyTree.formatSettingName for this policy type.
                                    settingLabel = PolicyTree.formatSettingName(policyType,setting);
                                }

                                //  Report that the setting for this device has failed, with
                                // the setting which failed, and a textual rendition of the error code.
                                errString = _labels.getString("SettingFailed");
                                Object args[] = {settingLabel, targetName};
                                errString = MessageFormat.format(errString,args);

                                // Add the error message for this setting.
                                errString += " (";
                                String errCode = ((StringElem) resultsItem.getChild( setting )).stringValue();
                                errString += _labels.getString( errCode );
                                errString += ")";
                            }
                            // Send the error notification
                            _proxyParent.eventOccurred(_proxyParent, errString, MVEventListener.EVENT_ERRORMESSAGE);
                        } catch ( Exception e ) {
                            // just in case, do not bother crashing on this
                        }
                    }

                    // An ERROR state suppresses the applied message for this device.
                    if ( state.equals( "ERROR" ) ) {
                        //  Do not send out the applied message for this device if the state of the policy application is an error; we don't know what was applied.
                    } else {
                        //  Report that the policy was applied to this device.
                        String success = _labels.getString("AppliedPolicy");
                        Object args[] = {policyName, targetName};
                        success = MessageFormat.format(success,args);
                        _proxyParent.eventOccurred(_proxyParent, success, MVEventListener.EVENT_STATUSMESSAGE);
                    }
                }
            });           
         }
    }
    
    /**
     * True when the id is already tracked in _tasks, whether or not its row has been added yet.
     */
    public boolean check(Object key) {
        boolean found = false;
        if (_tasks.containsKey(key)) {
            found = true;
        }
        return found;
    }
    
    // Adds a row for the task unless the model already has one. Runs on the event thread.
    private void addRow( SortedTableModel model, String pName, StringElem taskId ) {
        // A linear scan compares the stored task ids by StringElem.equals.
        for ( int i=model.getRowCount()-1; i >= 0; i-- ) {
            if ( ((RowRenderer)model.getRenderer(i))._taskId.equals( taskId ) ) {
                return;
            }
        }
        model.addRenderer( new RowRenderer( _conduit, pName, taskId ) );
    }
    
    // This class represents a single table row. 
    class RowRenderer implements EventListener, SortedTableRenderer {
        /**
         * Row state read through getValue: the name and device count are shown as text, and the
         * bar itself serves as the third cell's component.
         */
        OutputConduit _conduit;
        String        _policy;
        String        _deviceCount;
        JProgressBar  _progress;
        StringElem    _taskId;
        
        RowRenderer( OutputConduit conduit, String policy, StringElem taskId ) {
            // Horizontal orientation with a range of 0 to 100, because the values set are
            // percentages.
            _progress = new JProgressBar(0, 0, 100);
            _conduit  = conduit;
            _taskId   = taskId;
            _policy      = policy;
            // Shows "--" until the first progress event for this task supplies the target count.
            _deviceCount = "--";
            _progress.setValue(0);
            _progress.setBackground(Color.white);
            _progress.setBorder(BorderFactory.createEmptyBorder());
            _progress.setBorderPainted(false);
            _progress.setStringPainted(true);
            _progress.setAlignmentX(0.5f);
            _progress.setFont(FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));
        }
        
        public void event(String objName, String event, Element data) {
            // Progress events for other tasks are ignored, even when the panel forwards them
            // because the policy name matches.
            if ( event.equals("progress") && (((StringElem)((MapElem)data).getChild("taskId")).equals( this._taskId )) ) {
                final String policyName = ((MapElem) ((MapElem)data).getChild("userData")).getChild("policyName").stringValue();
                
                final IntegerElem    numberCompleted = (IntegerElem) ((MapElem) data).getChild("numberCompleted");
                
                final IntegerElem numberOfTargets = (IntegerElem) ((MapElem) data).getChild("numberOfTargets");
                
                // The percentage is truncated, not rounded; for example, 2 of 3 targets gives 66.
                final int percentProgress =
                    (int) (((float)numberCompleted.intValue() / numberOfTargets.intValue()) * 100.0);
                
                // GUI calls must be executed on the event dispatcher thread:
                SwingUtilities.invokeLater( new Runnable() {
                    // The fields are changed on the event thread, where the table reads them
                    // through getValue; repaint() is the enclosing table's.
                    public void run() {
                        _policy = policyName;
                        _progress.setValue(percentProgress);
                        _progress.setString("-- "+Integer.toString(percentProgress)+"% --");
                        _deviceCount = numberOfTargets.stringValue();
                        repaint();
                    }
                });
            }
        }
        
        public Class getColumnClass(int columnIndex) {
            // Strings report JLabel.class, and the progress cell reports the bar's own class.
            return getValue(columnIndex) instanceof String ? JLabel.class : getValue(columnIndex).getClass();
        }
        
        public Object getValue(int columnIndex) {
            Object value;
            switch ( columnIndex ) {
                case COLUMN_POLICY_NAME:
                    value = _policy;
                    break;
                case COLUMN_DEVICE_COUNT:
                    value = _deviceCount;
                    break;
                default: 
                    value = _progress;
                    break;
            }
            return value;
        }
        
        public boolean isEditable( int columnIndex ) {
            return false;
        }
        
        /**
         * Ignored, since isEditable is false for every column.
         */
        public void setValue( int columnIndex, Object value ) {
        }
        
        public void finishRow() {
            _progress.setStringPainted(true);
            _progress.repaint();
        }
        
        public void shutDown() {
        }
    }
    
}
