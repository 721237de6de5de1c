/*
 * Shows a modal progress dialog for one download task: a status line with an animated icon, a
 * progress bar, a table with one row per target device, and Stop and Close buttons. Two conduit
 * observers drive it. The task-status listener follows the task's overall state, the progress
 * listener reports per-device results, and both queue their UI changes onto the Swing event
 * thread. The observers are added after construction, because the add methods create the listeners
 * that Stop and Close later remove. The bar position lives in static counters shared by every
 * instance, and stopping or closing a dialog resets them.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.storage.StorageDownloadPage;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A dialog which contains a progress bar, a per-device status table and "Stop" and "Close"
 * buttons to indicate the state of a download process.
 *
 */
public class StatusFeedbackDialog extends MVPDialog
{

  /**
   * Holds one row per device, each backed by a RowRenderer whose name is matched against progress
   * events.
   */
  ConvSortedTable _table;

  /**
   * The conduit for communicating with the model
   */
  protected OutputConduit _conduit;

  /**
   * The progress bar
   */
  JProgressBar _progressBar;

  /**
   * The stop button
   */
  MVPButton _stopButton;

  /**
   * The close button
   */
  MVPButton _closeButton;

  /**
   * The text description of the current state of the downloading of files
   */
  MVPLabel _textLabel;
  
  /**
   * Supplies the title, the column headers and the messages sent to the parent.
   */
  private static final LabelResource _labels = LabelResourceManager.getLabelResource("Label");

  /**
   * An icon for the current status
   */
  MVPLabel _iconLabel;
  
  /**
   * The static block at the end of the class loads these icons once, and all rows and dialogs
   * share them; any icon that fails to load stays null.
   */
  static ImageIcon _red = null;

  static ImageIcon _green = null;

  static ImageIcon _yellow = null;

  static ImageIcon _inProgress = null;
  
  static ImageIcon _downloadAnimation = null;

  /**
   * The last device name, completed count and total passed to updateText.
   */
  private String _deviceName;

  private String _currentNo;

  private String _totalNo;

  private int _totalProgress;

  /**
   * Receives the stop, finish and error messages. Its runtime type, DownloadStatusPanel or
   * StorageDownloadPage, also picks the title and how device names are looked up.
   */
  private VisualProxy _parent;

  private int _incrementValue;

  /**
   * The object the observers are removed from and the Stop call is sent to.
   */
  private String _objName;
  
  /**
   * Its string value is compared with the task id in each event, so events of other tasks are
   * ignored.
   */
  private Element _taskId;
  
  private ProgressEventListener _progressEventListener;
  
  private TaskStatusEventListener _taskStatusEventListener;

  private Vector _deviceNames;

  private final static Log LOG = LogFactory.getLog(StatusFeedbackDialog.class);

  /**
   * Creates the modal dialog, sized relative to the screen, with one "in progress" table row
   * for each given device name.
   * 
   * @param parent the panel that receives the download events
   * @param name the object the observers and the stop request are bound to
   * @param taskId the id of the download task
   * @param conduit the conduit for communicating with the model
   * @param deviceNames the names of the target devices
   */
  public StatusFeedbackDialog(VisualProxy parent, String name, Element taskId, OutputConduit conduit,
  		Vector deviceNames)
  {
    _objName = name;
    _conduit = conduit;
    _taskId = taskId;
    _parent = parent;
   _deviceNames  = deviceNames;
    
   	// The dialog is the screen divided by 2.2 in each direction and centred. On a 1920x1080 screen
   	// it is about 873x491, and its corner is (int)(1920-872.7)/2 = 1047/2 = 523 and
   	// (int)(1080-490.9)/2 = 589/2 = 294. The cast comes before the halving, so the integer
   	// division rounds down.
   	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
   
   double screenWidth = screenSize.getWidth();
   double screenHeight = screenSize.getHeight();
    
   double dWidth = screenWidth/2.2;
   double dHeight = screenHeight/2.2;
    
   int xval = (int)(screenWidth-dWidth)/2;
   int yval = (int)(screenHeight-dHeight)/2;
   
   Dimension tempDim = new Dimension();
   tempDim.setSize(dWidth,dHeight);
    
   setSize(tempDim);
    
   setLocation(xval,yval);
   setResizable(false);
   
   // Any other parent type leaves the title unset here.
   if(_parent instanceof DownloadStatusPanel)
      setTitle(_labels.getString("DownloadingFiles"));
   else if(_parent instanceof StorageDownloadPage)
   	setTitle(_labels.getString("SendingFilesToPrinter"));
    
   setModal(true);

    JPanel backgroundPanel = new JPanel();
    backgroundPanel.setLayout(new GridBagLayout());

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    

    // Rows start at gridy 1 and go up by one: text panel, progress bar, table, buttons. The
    // weighty values 3, 1, 25 and 0 give most of the spare height to the table.
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 10;
    gridBagConstraints.weighty = 3;
   
    // description label
    JPanel textPanel = new JPanel();
    textPanel.setLayout(new BorderLayout());
    _textLabel = new MVPLabel();
    _textLabel.setFont(FontFactory.getInstance().getFont(Font.SANS_SERIF, Font.PLAIN, 10));
    _textLabel.setPreferredSize(new Dimension(280, 20));
    _iconLabel = new MVPLabel(_downloadAnimation, 2);
    _iconLabel.setPreferredSize(new Dimension(200, 20));
    textPanel.add(_textLabel, BorderLayout.WEST);
    textPanel.add(_iconLabel,BorderLayout.EAST);
    backgroundPanel.add(textPanel, gridBagConstraints);
    
    

    // progress bar
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 10;
    gridBagConstraints.weighty = 1;
    // progressBar being used here is javax.swing.JProgressBar
    _progressBar = new JProgressBar(0, 0, 12);
    _progressBar.setEnabled(false);
    _progressBar.setVisible(false);
    backgroundPanel.add(_progressBar, gridBagConstraints);
    
    
    //ScrollPane for the Table
    _table = new ConvSortedTable(_conduit, "StatusTable", "");
    // The model also serves as the table's selection model, which setSelectionModel requires to be
    // a ListSelectionModel.
    SortedTableModel model = (SortedTableModel)_table.getModel();
    _table.setSelectionModel(model);

    //Status Cell Renderer
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {

      // Status cells hold an MVPLabel, which is returned as the cell itself. Other values, such as
      // device names, go through the default renderer with focus painting turned off. Each cell's
      // enabled state follows the table's.
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {

        Component cell;

        if (value instanceof Component) {
          cell = (Component)value;
        }
        else {
          cell = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

        }

        cell.setEnabled(table.isEnabled());
              
        return cell;
      }
    };

    // Column indices 0 and 1 match RowRenderer.DEVICE_NAME and RowRenderer.RESULT.
    String[] columnNames = {_labels.getString("Device"), _labels.getString("Status")};

    for (int i = 0; i < columnNames.length; i++) {
      TableColumn column = new TableColumn(i);
      column.setHeaderValue(columnNames[i]);
      column.setCellRenderer(renderer);
      _table.addColumn(column);
	  }
	  
	  // Each entry must be a String. Each row shows the in-progress icon until a progress event
	  // reports that device.
	  for (int i = 0; i < _deviceNames.size(); i++) {
	  	model.addRenderer(buildRenderer(((String)_deviceNames.elementAt(i)),"INPROGRESS"));
		}
    
    //Table ScrollPane//
    InnerScrollPane tableScrollPane = new InnerScrollPane(_table, true);
      
    tableScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
    tableScrollPane.getViewport().setBackground(Color.white);
       
    
    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 10;
    gridBagConstraints.weighty = 25;
    backgroundPanel.add(tableScrollPane, gridBagConstraints);
    
    
    // button panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout());
    
    // stop button
    _stopButton = new MVPButton("Stop", MVPButton.DEFAULT_BUTTON);
    _stopButton.setPreferredSize(_stopButton.getMinimumSize());
    _stopButton.setEnabled(true);
    _stopButton.addActionListener(new ActionListener() {

      /*
       * (non-Javadoc)
       * 
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      public void actionPerformed(ActionEvent arg0) {

        onStopButton();
      }

    });
    buttonPanel.add(_stopButton);

    // close button
    _closeButton = new MVPButton("Close", MVPButton.DEFAULT_BUTTON);
    _closeButton.setPreferredSize(_closeButton.getMinimumSize());
    _closeButton.setEnabled(true);
    _closeButton.addActionListener(new ActionListener() {

      /*
       * (non-Javadoc)
       * 
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      public void actionPerformed(ActionEvent arg0) {

        onCloseButton();

      }
    });
    buttonPanel.add(_closeButton);

    gridBagConstraints.gridy++;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 0;
    backgroundPanel.add(buttonPanel, gridBagConstraints);

    // add
    getContentPane().add(backgroundPanel);

  }
  
  
  /**
   * Creates the listener that onStopButton and onCloseButton later remove; those removals use
   * _objName, not objectList.
   */
  public void addProgressObserver(String objectList) throws Exception {
    _progressEventListener = new ProgressEventListener();
    _conduit.addObserver(objectList, "progress", _progressEventListener);
  }

  
  /**
   * Its listener removes itself once the task is stopped or complete, and onCloseButton removes it
   * too.
   */
  public void addTaskStatusObserver(String objectList) throws Exception {
    _taskStatusEventListener = new TaskStatusEventListener();
    _conduit.addObserver(objectList, "taskStatus", _taskStatusEventListener);
  }
  
   
 /**
 *	Returns the table that shows the status of each device.
 */
	public ConvSortedTable getTable(){
		return _table;
	}

  /*
   * (non-Javadoc)
   * 
   * @see com.dranotia.util.MVPDialog#onDialogClose()
   */

  protected void onDialogClose() {

    onCloseButton();

  }


  /**
   * The counters are static, so this reset lets the next dialog's bar start from zero.
   */
  private void onShutdown() {
  	_value = 0;
  	_counter = 0;
  }

  /**
   * Stops the downloading process
   */
  private void onStopButton() {
    // Sends ["Stop", [taskId]] to "Control". The result arrives after the dialog is disposed:
    // success raises event 3 with an empty string, failure raises event 5 with a message.
    // The progress observer is removed here. The task-status observer stays until the task
    // reports "stopped" or "complete", and then removes itself.
    _conduit.callMethod(_objName, 
                        "Control", 
                        new ListElem().add("Stop").add(new ListElem().add(new StringElem(_taskId.stringValue()))), 
                        new MethodListener() {
      
      public void methodFailed(MethodException error) {
      	_parent.eventOccurred(this, _labels.getString("ErrorStoppingResourceManagement"), MVEventListener.EVENT_ERRORMESSAGE);
      }
      
      public void methodSucceeded(String objectList, String methodName, 
                      ListElem params, Element returnValue) {
       _parent.eventOccurred(this, new String(),MVEventListener.EVENT_CLEAN);  //stoppedDownloading
      }
    });
  
    _conduit.removeObserver(_objName, "progress", _progressEventListener, new RemoveObserverAdapter());
    dispose();
    onShutdown();
  }

  /**
   * Closes the downloading status dialog box
   */
  private void onCloseButton() {

    // Both removals share one try, so a failure in the first skips the second. The failure is only
    // logged at debug level, and the dialog is still disposed and reset.
    try {
      _conduit.removeObserver(_objName, "progress", _progressEventListener);
      _conduit.removeObserver(_objName, "taskStatus", _taskStatusEventListener);
    }
    catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error closing StatusFeedbackDialog");
      }
    }

    dispose();
    onShutdown();
  }

  /**
   * With a null status, the label is formatted from "DownloadingFilesFormat" with the completed
   * count, total and device name, in that order; otherwise the status text is shown as it is. The
   * fields are assigned even when a status is given, so task-status updates store nulls in them.
   */
  private void updateText(String deviceName, String noOfDownload, String totalNo, String status) {

    _deviceName = deviceName;
    _currentNo = noOfDownload;
    _totalNo = totalNo;
    if(status == null) {
    	_textLabel.format("DownloadingFilesFormat",new Object[] {_currentNo,_totalNo,_deviceName});
    }  
    else {
      _textLabel.setText(status);
    }
      
  }
  
  static int _value = 0;
  static int _counter = 0;
  /**
   * Sets the bar on each call. "start pending" and "running" add 2 to the shared _value, and
   * "complete" jumps to 12. Any other status (the progress listener passes "progress") adds 6 /
   * totalProgress by integer division, and a total of 0 only reapplies _value.
   */
  private void updateProgress(int currentProgress, int totalProgress, String taskStatus) {

    _totalProgress = totalProgress;
    _progressBar.setEnabled(true);
    _progressBar.setVisible(true);
   
    
    if (taskStatus.equals("start pending") || taskStatus.equals("running") || taskStatus.equals("complete")) {
	    if (taskStatus.equals("complete")) {
	      _progressBar.setValue(12);
	    }
	    else {
		    _value += 2;
	      _progressBar.setValue(_value);
	    }
    }
    else if (_totalProgress != 0) {
      // For example, 3 targets add 2 per event, 4 add 1 and 10 add 0. When the step is 0, the loop
      // runs while _counter is 0 to 6 and adds 7 on the first such event. _counter then stays at
      // 7, so later zero-step events add nothing until onShutdown.
      _incrementValue = 6 / _totalProgress;
      if(_incrementValue == 0){
      	while(_counter <= 6) {
          _counter++;
          _value++;
          _progressBar.setValue(_value);
			 }	
      }
      
      _value = _value + _incrementValue;
      // The bar's model keeps the shown value within 0 to 12 even when _value goes past 12.
      _progressBar.setValue(_value);
    }
    else {
	  _progressBar.setValue(_value);
    } 
    // On completion, Stop is disabled and the transfer animation is hidden.
    if (taskStatus.equals("complete")) {
    	_stopButton.setEnabled(false);
    	_iconLabel.setVisible(false);
    }
  
  }
  
  /**
   * Expects a ListElem of [status, taskId] and ignores other tasks. "stopped" only notifies the
   * parent with event 6. "complete" raises event 7 from the listener's thread, possibly before the
   * queued UI update runs. Either one ends the task, so the listener then removes itself.
   */
  class TaskStatusEventListener implements EventListener {
   
    public void event(String objectList, String propertyName, final Element value) {

      // Index 1 holds the task id and index 0 the status; values that are not lists, and other
      // tasks, are ignored.
      if (value instanceof ListElem
      		&& value.getChild(1).stringValue().equals(_taskId.stringValue())) {
        final String status = value.getChild(0).stringValue();
	      if(status.equals("stopped") || status.equals("complete")) {
	      	_conduit.removeObserver(_objName, "taskStatus", this, new RemoveObserverAdapter());
	      	if(status.equals("stopped")) {
	          _parent.eventOccurred(this, _labels.getString("StoppedDownloadingGenericFiles"), MVEventListener.EVENT_WARNINGMESSAGE);//stoppedDownloading
	      	}
	      	else {
              // The text and bar changes are queued onto the Swing event thread; "complete" puts
              // the status in the text and sets the bar to 12.
              SwingUtilities.invokeLater(new Runnable() {
                
            	public void run() {
            	  updateText(null, null, null, status);
            	  updateProgress(0, 0, status);
				}
            });
            
            _parent.eventOccurred(this, _labels.getString("FinishedDownloadingGenericFiles"), MVEventListener.EVENT_STATUSMESSAGE);//completedDownloading
	      	}
	      }
	      else {
	      	// Any other state, such as "start pending" or "running", becomes the status text and
	      	// moves the bar on by 2.
	      	SwingUtilities.invokeLater(new Runnable() {
             
              public void run() {
            	updateText(null, null, null, status);
                updateProgress(0, 0, status);
				}
             });
	      }
      }
    }
  }
  
  /**
   * Receives progress events for the task and updates the text, progress bar and table rows.
   */
  class ProgressEventListener implements EventListener {
   
    public void event(String objectList, String propertyName, final Element value) {

      // Events that are not maps, or that belong to another task, are ignored. numberCompleted and
      // numberOfTargets are read as ints for the bar and as strings for the label.
      if (value instanceof MapElem) {
        if (((MapElem)value).getChild("taskId").stringValue().equals(_taskId.stringValue())) {

          final int currentProgress = ((MapElem)value).getChild("numberCompleted").intValue();
          final int totalProgress = ((MapElem)value).getChild("numberOfTargets").intValue();

          final String currentNo = ((MapElem)value).getChild("numberCompleted").stringValue();
          final String totalNo = ((MapElem)value).getChild("numberOfTargets").stringValue();

          final String status = ((MapElem)value).getChild("results").getChild("state").stringValue();
          final String deviceId = ((MapElem)value).getChild("targetId").stringValue();

          //Updates the status of the matching row in the table
          SwingUtilities.invokeLater(new Runnable() {

            /*
             * (non-Javadoc)
             * 
             * @see java.lang.Runnable#run()
             */
            public void run() {

              // A DownloadStatusPanel parent looks up the target id's name directly. A
              // StorageDownloadPage parent looks up each connected device's name in turn, and the
              // last one wins. Any other parent type, or a GetDataException before a name is
              // found, leaves deviceName null.
              String deviceName =  null;
              try {
            	  
                Object deviceTypeName = null;
                if(_parent instanceof DownloadStatusPanel)
                  deviceName = _conduit.getData(deviceId + ".getName").stringValue();
                else if(_parent instanceof StorageDownloadPage) {
                  MapElem conDevices = (MapElem)_conduit.getData(deviceId + ".connectedDevices");
                  ElementIterator it = (conDevices).iterator();
                  while(it.hasNext()) {
                  	String connectedDevName = ((MapElem)it.next()).getChild("name").stringValue();
                    deviceName = _conduit.getData(connectedDevName + ".getName").stringValue();
                  }
           
                }
                
                  
              }
              catch (GetDataException e) {
                if (LOG.isDebugEnabled()) {
                  LOG.debug("ProgressEventListener : Error getting data from the server");
                }
              }
                // A null deviceName still updates the text and bar, but it matches no row below,
                // because equals(null) is false.
                updateText(deviceName, currentNo, totalNo, null);
                updateProgress(currentProgress, totalProgress, "progress");
                
                SortedTableModel _tableModel = (SortedTableModel)((StatusFeedbackDialog.this).getTable().getModel());
                
                // Every row with an equal name is updated, so duplicate device names all change.
                // Each icon change is queued again, so it runs after this runnable finishes.
                for (int i = 0; i < _tableModel.getRowCount(); i++) {
                  final RowRenderer renderer = (RowRenderer)_tableModel.getRenderer(i);
                 
                  if (renderer.getName().equals(deviceName)) {
                    SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                        renderer.setValue(RowRenderer.RESULT, status);
                        getTable().repaint();
                      }
                    });
                  }
                }

            }
          });
        }
      }
    }
  }
  
private RowRenderer buildRenderer(String deviceName, String status) {

  	return new RowRenderer(deviceName, status);
  }
  
  
//Renderer
class RowRenderer implements SortedTableRenderer {
  
  /**
   * The constructor always replaces this default with its argument.
   */
  String _deviceName = "--";

  MVPLabel _result = new MVPLabel();

  int _referenceID;

  final static int DEVICE_NAME = 0;

  final static int RESULT = 1;

  
  /**
   * Picks the first icon: "ERROR" red, "WARNING" yellow, "INPROGRESS" the in-progress icon,
   * anything else green. status must be non-null.
   */
  protected RowRenderer(String deviceName, String status) {
		
    _deviceName = deviceName;

    if(status.equals("ERROR"))  {
    	_result = new MVPLabel("ScheduleErrorIcon", _red, 2);
    }  
    else if(status.equals("WARNING"))  {
    	_result = new MVPLabel("ScheduleWarningIcon", _yellow, 2);
    }  
    else if(status.equals("INPROGRESS"))  {
      _result = new MVPLabel("InProgress", _inProgress, 2);
    }  
    
	else {
        _result = new MVPLabel("ScheduleOkIcon", _green, 2);
	}
  }

  /**
   * A String value maps to JLabel.class; otherwise the value's own class is returned, so a null
   * device name throws NullPointerException here.
   */
  public Class getColumnClass(int columnIndex) {

    return (getValue(columnIndex) instanceof String) ? JLabel.class : getValue(columnIndex).getClass();
  }

  /**
   * Indices other than 0 and 1 fall back to the device name.
   */
  public Object getValue(int columnIndex) {

    switch (columnIndex) {

      case (DEVICE_NAME):
        return _deviceName;
      case (RESULT):
        return _result;
      default:

        return _deviceName;
    }
  }

  public String getName() {
    return (String)getValue(DEVICE_NAME);
  }

  public int getID() {
    return _referenceID;
  }

  public boolean isEditable(int columnIndex) {
    return false;
  }

  /**
   * columnIndex is ignored, and value must be a String. This method has no "INPROGRESS" case, so
   * only "ERROR" and "WARNING" give an icon other than green.
   */
  public void setValue(int columnIndex, Object value) {
	String status = (String)value;
	if(status.equals("ERROR"))  {
	    _result = new MVPLabel("ScheduleErrorIcon", _red, 2);
	}  
	else if(status.equals("WARNING"))  {
	    _result = new MVPLabel("ScheduleWarningIcon", _yellow, 2);
	}  
	else {
	    _result = new MVPLabel("ScheduleOkIcon", _green, 2);
	}
     
	  
  }
  
	
  protected void shutDown() {

  } 



}



  static {

    // Static initializers run in textual order, so LOG and the null initializers of these fields
    // have already run; if this block moved above them, those nulls would overwrite the icons. An
    // IOException stops loading at the failing image, which leaves it and the later ones null.
    try {
      _red = new ImageIcon(ImageLoader.getImage("/graphics/red.gif"));
      _green = new ImageIcon(ImageLoader.getImage("/graphics/green.gif"));
      _yellow = new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif"));
      _inProgress = new ImageIcon(ImageLoader.getImage("/graphics/InProgress.gif"));
      _downloadAnimation = new ImageIcon(ImageLoader.getImage("/graphics/GFDtransfer.gif"));
    }
    catch (IOException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error loading status icons: " + e.getMessage());
      }
    }
  }
}
