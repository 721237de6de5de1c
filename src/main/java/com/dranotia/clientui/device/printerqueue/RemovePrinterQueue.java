/*
 * Runs a two-step removal wizard: a SequencePane with the steps "Computer" and "Queues" sits above
 * a CardLayout holding a computer-choice panel and a QueuePanel, both obtained as visual proxies.
 * Both proxies report button-state maps through eventOccurred, which turns them into step-button
 * enabling and complete or incomplete events for the host. The computer list and login map from
 * the first step are stored and handed to the queue panel when step 1 is shown. synchronize then
 * asks the QueuePanel to post the removal.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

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

public class RemovePrinterQueue extends MVPanel implements SequencePaneListener
{
    /*
     * Data
     */
    
    private SequencePane _sequencePane;
    /**
     * Card names "0" and "1" equal the sequence step indexes that panelSelection switches on.
     */
    private JPanel _visualPanel;
    private CardLayout _cardPane = new CardLayout();
    private VisualProxy _serverProxy;
    private VisualProxy _queueProxy;
    /**
     * Scratch value used only inside eventOccurred's step navigation.
     */
    private int _curPane;
    /**
     * Filled from the computer panel's EVENT_OPEN map; the casts there require an ArrayList and a
     * HashMap.
     */
    private ArrayList _computerList;
    private HashMap _loginHash;
    
    /*
     * Construction
     */
    public RemovePrinterQueue(OutputConduit panel)
    {
        super(panel);
        
        buildGUI();
    }
    
    /*
     * Interface implementations
     */
    
    public boolean eventOccurred(Object from, Object data, int type)
    {
        // A selection event moves the sequence one step; an EVENT_OPEN carrying a Map is a
        // button-state report from a child panel. Anything else goes to the superclass.
        boolean handled = false;
        
        if (type == MVEventListener.EVENT_SELECTION)
        {
            _curPane = _sequencePane.getSelectedIndex();
            
            // Any data other than "Next" is treated as a step back.
            if (data.equals("Next"))
            {
                _curPane++;
                _sequencePane.setSelectedIndex(_curPane);
            }
            else
            {
                _curPane--;
                _sequencePane.setSelectedIndex(_curPane);
            }
            
            handled = true;
        }
        else if (type == MVEventListener.EVENT_OPEN && data instanceof Map)
        {
            int index = 0;
            String button = new String("");
            
            // Only the computer panel's map carries "computers"; QueuePanel's carries "queues".
            if (((Map)data).containsKey("computers"))
            {
                _computerList = (ArrayList)((Map)data).get("computers");
                _loginHash = (HashMap)((Map)data).get("login");
                index = 0;
            }
            else if (((Map)data).containsKey("queues"))
            {
                index = 1;
            }
            
            // The map must hold Boolean values under "Next", "Back" and "Finish".
            HashMap buttonHM = (HashMap)((Map)data).get("buttonState");
            
            boolean next = ((Boolean)buttonHM.get("Next")).booleanValue();
            boolean back = ((Boolean)buttonHM.get("Back")).booleanValue();
            boolean finish = ((Boolean)buttonHM.get("Finish")).booleanValue();
            
            
            // The Next flag decides whether the step-1 button can be used.
            if (next)
            {
                button = "Next";
                _sequencePane.setEnableStepButtons(
                    new int[] {1}
                , true);
            }
            else
                _sequencePane.setEnableStepButtons(
                    new int[] {1}
                ,false);
            
            // Back overrides Next in the reported name. For example, QueuePanel sends next false,
            // back true and finish true when rows are selected, so the host gets "Back" with
            // EVENT_COMPLETE, or EVENT_INCOMPLETE when nothing is selected.
            if (back)
                button = "Back";
            
            if (finish)
                super.eventOccurred(this, new String(button), MVEventListener.EVENT_COMPLETE);
            else
                super.eventOccurred(this, new String(button), MVEventListener.EVENT_INCOMPLETE);
            
            handled = true;
        }
        
        if (!handled)
            return super.eventOccurred(from, data, type);
        else return true;
    }
    
    // MVPanel overrides
    public void initialize()
    {
        // Sends an all-false state, which disables step 1 and reports incomplete with an empty
        // button name.
        super.initialize();
        HashMap buttonState = new HashMap();
        buttonState.put("buttonState", getButtonState(false, false, false));
        eventOccurred(this, buttonState, MVEventListener.EVENT_OPEN);
    }
    
    public void setButtonState(boolean state)
    {
    }
    
    /**
     * The index argument is ignored; panelSelection reads the sequence pane's own selected index.
     */
    public void setButtonIndex(int index)
    {
        panelSelection();
    }
    
    // VisualProxy overrides
    public void shutDown()
    {
        // Stops listening to the sequence pane and shuts down both child proxies.
        _sequencePane.removeSequencePaneListener(this);
        _serverProxy.shutDown();
        _queueProxy.shutDown();
    }
    
    public void synchronize(com.dranotia.clientui.SynchronizationListener listener)
    {
        // The proxy must be a QueuePanel instance for this cast. The result is false when the user
        // declines or no queue is selected.
        boolean success = ((QueuePanel)_queueProxy).onSynchronize(_loginHash);
        
        if (success)
        {
            listener.synchronizationSucceeded(this);
        }
        else
        {
            listener.synchronizationFailed(this);
            // After a failed synchronize, also reports completion with "Back".
            super.eventOccurred(this, new String("Back"), MVEventListener.EVENT_COMPLETE);
        }
    }
    
    /*
     * Implementation
     */
    
    protected void buildGUI()
    {
        // The preferred size shrinks on small screens. For example, a 600x400 screen gives width
        // 540 and height 360; 540 <= 570 sets prefWidth to 520, and 360 <= 435 sets prefHeight to
        // 300.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int)(screenSize.width*.9);
        int height = (int)(screenSize.height*.9);
        int prefWidth = 550, prefHeight = 375;
        int seqHeight = 90;
        
        int widthBuffer = 20;
        int heightBuffer = 60;
        if (width <= prefWidth + widthBuffer)
            prefWidth = width - widthBuffer;
        if (height <= prefHeight + heightBuffer)
            prefHeight = height - heightBuffer;
        
        Dimension seqPaneDim = new Dimension(prefWidth, seqHeight);
        Dimension prefDim = new Dimension(prefWidth, prefHeight);
        
        Vector sequence = new Vector();
        
        Hashtable step0 = new Hashtable();
        step0.put("Index", new Integer(0));
        step0.put("Label", "Computer");
        sequence.addElement(step0);
        
        Hashtable step1 = new Hashtable();
        step1.put("Index", new Integer(1));
        step1.put("Label", "Queues");
        sequence.addElement(step1);
        
        _sequencePane = new SequencePane(_conduit, 2, sequence);
        _sequencePane.addSequencePaneListener(this);
        _sequencePane.setMinimumSize(seqPaneDim);
        _sequencePane.setPreferredSize(seqPaneDim);
        
        // Step 1 starts disabled and is enabled only when a child reports Next as true.
        _sequencePane.setEnableStepButtons(
            new int[] {1}
        ,false);
        
        JPanel innerPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 6;
        gbc.weightx = 1.0;
        gbc.gridheight = 1;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        innerPanel.add(_sequencePane, gbc);
        
        gbc.gridy++;
        gbc.gridheight = 4;
        gbc.weighty = 1.0;    
        _visualPanel = new JPanel(_cardPane);
        
        HashMap args = new HashMap();
        args.put("operation", "Remove");
        // The computer panel is asked for the "Remove" operation; registering for open, complete
        // and incomplete routes its button reports into eventOccurred.
        _serverProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.ComputerPanel", args);
        _serverProxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _serverProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _serverProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        
        HashMap queueArgs = new HashMap();
        _queueProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.QueuePanel", queueArgs);
        _queueProxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _queueProxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _queueProxy.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
        
        _visualPanel.add((JComponent)_serverProxy, "0");
        _visualPanel.add((JComponent)_queueProxy, "1");
        
        // Paints four light-gray bars 5 pixels thick, set 5 pixels in, within the 10-pixel insets.
        _visualPanel.setBorder( new Border(){
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
                g.setColor(new Color(224, 224, 224));
                g.fillRect(x+5, y+5, width-10, 5);
                g.fillRect(x+width-10, y+5, 5, height-10);
                g.fillRect(x+5, height-10, width-10, 5);
                g.fillRect(x+5, y+5, 5, height-10);
            }
            
            public Insets getBorderInsets(Component c){
                return new Insets(10, 10, 10, 10);
            }
            
            public boolean isBorderOpaque(){
                return true;
            }
        });
        
        _visualPanel.setMinimumSize(prefDim);
        _visualPanel.setPreferredSize(prefDim);
        
        innerPanel.add(_visualPanel, gbc);
        // The wizard opens on the computer card.
        _cardPane.show(_visualPanel, "0");
        
        add(innerPanel, "Center");
    }
    
    private HashMap getButtonState(boolean next, boolean back, boolean finish) {
        HashMap btnState = new HashMap();
        btnState.put("Next", new Boolean(next));
        btnState.put("Back", new Boolean(back));
        btnState.put("Finish", new Boolean(finish));
        
        return btnState;
    }
    
    /**
     * Refreshes the panel for the selected step and shows its card; any index other than 0 or 1
     * changes nothing.
     */
    private void panelSelection() {
        HashMap args;
        
        switch (_sequencePane.getSelectedIndex())
        {
            case 0:
                _serverProxy.refresh();
                _cardPane.show(_visualPanel, "0");
                break;
            case 1:
                args = new HashMap();
                
                // QueuePanel.refresh reads exactly these two keys.
                args.put("computers", _computerList);
                args.put("login", _loginHash);
                
                _queueProxy.refresh(args);
                _cardPane.show(_visualPanel, "1");
                break;
        }
    }
}
