/*
 * Runs a three-step wizard of printer selection, server choice and queue setup. Each step is a
 * visual proxy shown as a card named after its step index. The child panels report through
 * EVENT_OPEN maps, and eventOccurred stores their printer list, server list, print object and
 * changed flags. It turns their button states into step enabling plus a label, which it passes on
 * as EVENT_COMPLETE or EVENT_INCOMPLETE. When a step is chosen, setButtonIndex calls
 * panelSelection, which refreshes that step's proxy and shows its card; synchronize hands the
 * server panel's logins to the queue panel.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class CreateManagePrinterQueue extends MVPanel implements SequencePaneListener{
  
    /**
     * Index of the current step, 0 to 2.
     */
    private int _curPane;
    /**
     * Changed flags as last reported by the printer and server steps; both are read when the queue
     * step is shown.
     */
    private Boolean _changedPrinter, _changedServer;
    
    private CardLayout _cardPane = new CardLayout();
    private JPanel     _visualPanel;
    /**
     * Last printer and server lists received; _printerList stays null until the printer step
     * reports one.
     */
    private ArrayList _serverList, _printerList;
    private String _printObject;

    // Gui items
    private SequencePane _sequencePane;
    private VisualProxy _printerProxy;
    private VisualProxy _serverProxy;
    private VisualProxy _queueProxy;

    /**
     *
     * @param conduit OutputConduit Object used to interact
     * with the process space
     */
    public CreateManagePrinterQueue(OutputConduit conduit){
        
    	super(conduit);        
        buildGUI();
    }
    
    /**
     * Handles button events and events from the step panels.
     * @param source of the event
     * @param data of the event
     * @param id event type
     */
    public boolean eventOccurred(Object source,Object data,int id){
        
        boolean tableEvent = false;

        // Navigation: "Next" moves one step forward and any other data one step back, both counted
        // from the pane's current index.
        if (id == MVEventListener.EVENT_SELECTION){
            _curPane = _sequencePane.getSelectedIndex();
            if (data.equals("Next")){                
                _curPane++;                
                _sequencePane.setSelectedIndex(_curPane);
            }else{
                _curPane--;                
                _sequencePane.setSelectedIndex(_curPane);
            }
            tableEvent = true;
        }else if (id == MVEventListener.EVENT_OPEN && data instanceof Map){
            
            int panel = 0;
            String label = "";
            Map eventData = (Map)data;
            
            // The key present tells which step sent the map; a map with none of the three keys is
            // handled as step 0.
            if (eventData.containsKey("printers")){            	
                _printerList = (ArrayList)eventData.get("printers");
                _changedPrinter = (Boolean)eventData.get("changedState");
                panel = 0;
            }else if (eventData.containsKey("servers")){           
                _serverList = (ArrayList)eventData.get("servers");
                _changedServer = (Boolean)eventData.get("changedState");
                _printObject = (String)eventData.get("printObject");
                panel = 1;
            }else if (eventData.containsKey("queues")){
                panel = 2;
                
            }
            
            // Each reporting map must carry a buttonState map with Boolean Next, Back and Finish,
            // or the casts fail.
            HashMap map = (HashMap)eventData.get("buttonState");
            boolean next   = ((Boolean)map.get("Next")).booleanValue();
            boolean back   = ((Boolean)map.get("Back")).booleanValue();
            boolean finish = ((Boolean)map.get("Finish")).booleanValue();
                        
            // Example: from the server step with Next and Back true, the label ends as "BackNext"
            // with steps 1 and 2 enabled; with Next true but no printer list yet, Next is dropped,
            // step 2 is disabled and the label becomes "Back" or empty.
            if (next){
                label = "Next";
                if (panel == 0){
                    _sequencePane.setEnableStepButtons(new int[]{1}, true);
                    _sequencePane.setEnableStepButtons(new int[]{2}, false);
                }else if (panel == 1){               
                    _sequencePane.setEnableStepButtons(new int[]{1,2}, true); 
                    // The queue step needs a printer list, so it stays locked until the printer
                    // step has sent one.
                    if (_printerList == null){
                        label = "";
                        next = false;
                        _sequencePane.setEnableStepButtons(new int[]{2}, false);
                    }
                 }   
            }else{
                if (panel == 1)
                    _sequencePane.setEnableStepButtons(new int[]{2}, false);
            }
            
             if (back){
                 label = "Back";
                 if (panel == 1){
                    _sequencePane.setEnableStepButtons(new int[]{1}, true);
                    _sequencePane.setEnableStepButtons(new int[]{2}, false);
                 }else if (panel == 2){
                    _sequencePane.setEnableStepButtons(new int[]{1,2}, true);
                 }
            }
            // The label ends as "Next", "Back", "BackNext" or empty, each later check overriding
            // the earlier ones.
            if (next && back){
                label = "BackNext";
                if (panel == 1)
                    _sequencePane.setEnableStepButtons(new int[]{1,2}, true);
            }
            
            // The child's Finish flag decides whether listeners see the wizard as complete; the
            // label travels along as the event data.
            if (finish){
                super.eventOccurred(this,new String(label),MVEventListener.EVENT_COMPLETE);
            }else{
                super.eventOccurred(this,new String(label),MVEventListener.EVENT_INCOMPLETE);
            }
            tableEvent = true;
        }
        
        // Events not handled here go to the superclass handling.
        if (!tableEvent)
            return super.eventOccurred(source, data, id);
        else
            return true;
    }
    
    /**
    * This returns the title to be displayed in the guide pane.
    * @return String The title object.
    */
    public String getTitle(){
        
        return _labels.getString("CreatePrintObjects");
    }
    
    public void setButtonState(boolean state){}
    
    /**
     * The index argument isn't used; panelSelection reads the selected step from the sequence
     * pane.
     */
    public void setButtonIndex(int index){
        panelSelection();
    }
    
    /**
     * Detaches from the sequence pane and shuts down all three step proxies.
     */
    public void shutDown(){
        
        _sequencePane.removeSequencePaneListener(this);       
        _printerProxy.shutDown();
        _serverProxy.shutDown();
        _queueProxy.shutDown();
    }
    
    /**
     * The server proxy must be a ServerPanel and the queue proxy a PrinterQueuePanel; success is
     * reported after the logins are handed over.
     */
    public void synchronize(SynchronizationListener l){
    	HashMap map = ((ServerPanel)_serverProxy).getLoginHash();
    	((PrinterQueuePanel)_queueProxy).onSynchronize(map);
        l.synchronizationSucceeded(this);
    }
    
    /**
     * Constructs the panel and its components.
     */
    protected void buildGUI(){
        
        setLayout(new BorderLayout(0,0));
        // Fits the layout to 95% of the screen; on a 1024x768 screen the limit is 972x729, so the
        // width stays 700 (972 > 720) and the height shrinks to 729 - 90 = 639.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final int screenWidth  = (int)(screenSize.width * 0.95);
        final int screenHeight = (int)(screenSize.height * 0.95);
        int width = 700;
        int height = 850;
        int headerHeight = 195;
        int widthBuffer = 20;
        int heightBuffer = 90;

        if (screenWidth <= width + widthBuffer )
        	width = screenWidth - widthBuffer;

        if (screenHeight <= height + heightBuffer)
        	height = screenHeight - heightBuffer;

	    Dimension seqPanelDim = new Dimension(width, headerHeight);

        Dimension pane2Dim = new Dimension(width, height);
        Vector paneInfo = new Vector();
        Hashtable paneInformation = new Hashtable();
        paneInformation.put("Index",new Integer(0));
	    paneInformation.put("Label","PrinterSelection");
        paneInfo.addElement(paneInformation);
        paneInformation = new Hashtable();
        paneInformation.put("Index", new Integer(1));
        paneInformation.put("Label", "Server");
        paneInfo.addElement(paneInformation);
        paneInformation = new Hashtable();
        paneInformation.put("Index", new Integer(2));
        paneInformation.put("Label", "Queues");
        paneInfo.addElement(paneInformation);
        
        //Sequence Pane construction
        _sequencePane = new SequencePane(_conduit, 3, paneInfo);
        _sequencePane.addSequencePaneListener(this);
        _sequencePane.setMinimumSize(seqPanelDim);
        _sequencePane.setPreferredSize(seqPanelDim);       
        // The queue step starts disabled until a child panel's report enables it.
        _sequencePane.setEnableStepButtons(new int[]{2}, false);
                
        // The sequence pane fills row 0, and the card panel goes below it using the same
        // constraints object.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0; 
        gbc.gridy = 0;
        gbc.gridwidth = 6;
        gbc.weightx = 1;
        gbc.gridheight = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(_sequencePane,gbc);
        gbc.gridy = gbc.gridy + 1;
        gbc.gridheight = 4;
        gbc.weighty = 1;
       
        ///////////////////////////////////
        // Printer Selection Panel Layout
        ///////////////////////////////////
        
        _visualPanel   = new JPanel(_cardPane);
        HashMap param = new HashMap();
        String str = "familyId\n1\nGT\n";
        param.put("Capability", str);
        param.put("DeviceType", "Printer");
        param.put("AllDevices", new Boolean(true));
        param.put("SelectedFolders",new Boolean(false));
        param.put("SelectedHelp", "WQMSelectedDevice");      
        // Each proxy reports its open, complete and incomplete events back to this panel's
        // eventOccurred.
        _printerProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.PrinterSelectionPanel", param);
        _printerProxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _printerProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _printerProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE,   this);
        
        //////////////////////////////////
        //Create the Server Panel
        //////////////////////////////////
        
        HashMap map = new HashMap();
        // The server step is opened with operation set to Create.
        map.put("operation","Create");
        _serverProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.ServerPanel", map);
        _serverProxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _serverProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _serverProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE,   this);        

        //////////////////////////////////
        //Create the Printer Queue Panel
        //////////////////////////////////
        
        _queueProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.PrinterQueuePanel");
        _queueProxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _queueProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _queueProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE,   this);   

        // Card names match the sequence pane indices, so panelSelection can show a card by step
        // number.
        _visualPanel.add((JComponent)_printerProxy, "0");
        _visualPanel.add((JComponent)_serverProxy,"1");
        _visualPanel.add((JComponent)_queueProxy,"2");                
        
       // Paints four 5-pixel light gray bars set 5 pixels in from the panel edge; the 10-pixel
       // insets keep the content clear of them.
       _visualPanel.setBorder(new Border(){
            
            public void paintBorder(Component c, Graphics g, int left, int top, int width, int height){
                
               Color color = new Color(224,224,224);
               g.setColor(color);
             
               g.fillRect(left + 5, top + 5, width - 10, 5);
               g.fillRect(left + width - 10, top + 5, 5, height - 10);
               g.fillRect(left + 5, height - 10, width - 10, 5);
               g.fillRect(left + 5, top + 5, 5, height - 10);
            }
            
            public Insets getBorderInsets(Component c){
                return new Insets(10,10,10,10);
            }
            
            public boolean isBorderOpaque(){
                return true;
            }
        });
        
        _visualPanel.setMinimumSize(pane2Dim);
        _visualPanel.setPreferredSize(pane2Dim);
        
        panel.add(_visualPanel, gbc);
        // The printer step is shown first.
        _cardPane.show(_visualPanel,"0");        
        add(panel, BorderLayout.CENTER);
    }

    /**
     * Helper method that refreshes and displays the panel of the selected step.
   * */
  private void panelSelection(){
    
    final String SERVER = "1";
    final String PRINTER = "0";
    final String QUEUE = "2";
     
		// Each step's proxy is refreshed before its card is shown.
		switch(_sequencePane.getSelectedIndex()){
			case 0:
				_printerProxy.refresh();
                _cardPane.show(_visualPanel, PRINTER);
			break;
			case 1:
				_serverProxy.refresh();
				_cardPane.show(_visualPanel, SERVER);			
			break;
			case 2:
				// The queue step gets the stored printer list, server list and print object, plus
				// changed=true when either earlier step reported a change; without a change the
				// key is absent.
				HashMap map = new HashMap();
				map.put("printers", _printerList);
				map.put("computers",_serverList);
				map.put("printObject",_printObject);
				if (_changedPrinter || _changedServer)
					map.put("changed",new Boolean(true));
				_queueProxy.refresh(map);
				_cardPane.show(_visualPanel,QUEUE);						
			break;   
      default:
    	break;
		}
	} 
    
}
