/*
 * Shows the welcome dialog. On OK it starts the setup wizard with the steps ticked in the welcome
 * panel, unless the disable box is ticked. A single static settings table and a single static
 * disable checkbox are built when the class loads, and they are shared by every dialog instance,
 * the welcome panel it requests and the wizard's pane. The table also carries the selected steps
 * from the panel to the wizard. Each OK saves the disable box state to the server's global
 * persistent data under MarkVision/DisableSetupDialog.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MVWizardListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPCheckBox;

import core.ListElem;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Displays the welcome panel.  Clicking OK brings up the setup wizard unless
 * the setup dialog has been disabled.
 */
public class WelcomeDialog extends MVDialog implements MVWizardListener 
{
    /**
     * Created only in onOk when the disable box is not ticked; wizardClosing uses it to unregister
     * this dialog.
     */
    MVWizard          _setupWizard;
    /**
     * The static block fills this table with color, Color, Line, setupDisable and font, and onOk
     * adds selectedSteps to it. WelcomePanel.buildPanel reads font and setupDisable from it, so
     * both entries must exist before the panel proxy is requested.
     */
    static Hashtable  _extraInfo = new Hashtable(2);
    static MVPCheckBox _setupDisableCheckBox;    
    static ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
    
    static
    {
        Color c = new Color(148, 186, 222);
        _extraInfo.put("color", c);
        _extraInfo.put("Color", c);
        _extraInfo.put("Line",  true);
    
        _setupDisableCheckBox = new MVPCheckBox("DisableSetupDialog", false);
        _extraInfo.put("setupDisable", _setupDisableCheckBox);
    
        Font font = _setupDisableCheckBox.getFont();
        _extraInfo.put("font", font);
    }
    
    public WelcomeDialog(JFrame parent, OutputConduit conduit)
    {
        // The panel proxy is requested before the superclass constructor runs, with the table the
        // static block has already filled.
        this(parent, conduit, conduit.requestVisualProxy("clientui.setup.WelcomePanel", _extraInfo),
             true, _extraInfo);
    }
    
    private WelcomeDialog(JFrame frame, OutputConduit conduit, VisualProxy proxy, boolean addPanel, Hashtable extraInfo)
    {
	    super(frame, conduit, proxy, addPanel, extraInfo);
	   
        _setupDisableCheckBox.setEnabled(true); 
        String serverObjectName = null;
        try
        {
            ListElem rootName = new ListElem().add("global");
            serverObjectName = _conduit.callRule("GetPersistentData", rootName).stringValue();

         }
        catch (RuleException e)
        {
            serverObjectName = null;
        }
            
        if (serverObjectName != null)
        {
            try
            {
                ListElem settingsList = new ListElem().add("MarkVision").add("DisableSetupDialog"); 
                _conduit.callMethod(serverObjectName, "getData", settingsList).booleanValue();
            }
            catch (OutputConduitException oce)
            {
            }
        }
                
        _dirty = false;
        setTitle(getTitle());
        setModal(true);
        pack();
        _okButton.requestFocus();
    }

     /**
      * Hides the dialog at once and saves the disable setting in the task posted to the conduit.
      * The checkbox is read when that task runs, not when OK was pressed, and a failed save is
      * only printed. Both buttons are then disabled, so a second OK cannot start another wizard.
      */
     protected void onOk() 
     {
        setVisible(false);
        _conduit.post(new Runnable()
		{
			public void run()
			{
				try 
    			{
    		    	Object panelProxyObject = null;
    	            String serverObjectName = null;
        		    ListElem rootName = new ListElem().add("global");
                  	serverObjectName = _conduit.callRule("GetPersistentData", rootName).stringValue();
        	      	ListElem settingsList = new ListElem().add("MarkVision").add("DisableSetupDialog").add(_setupDisableCheckBox.isSelected());    
                	panelProxyObject = _conduit.callMethod(serverObjectName, "putData", settingsList);
                }
            	catch (OutputConduitException e)
            	{
            		System.err.println("Fail to save the status of Setup Wizard disabling status: " +e);
            		e.printStackTrace();
            	}
			}
		});

        _okPressed      = true;
        _synchronizing  = false;
        _okButton.setEnabled(false);
        _cancelButton.setEnabled(false);
        
        // _proxy must be a WelcomePanel. The ticked steps reach the wizard through the shared
        // table.
        Vector selectedSteps = ((WelcomePanel)_proxy).getSelectedSteps();
        _extraInfo.put("selectedSteps", selectedSteps);
        
        if (!_setupDisableCheckBox.isSelected())
        {
        	// _parent must be a MarkVisionFrame, because its message panel is registered for every
        	// event from FIRST_MESSAGE to LAST_MESSAGE, plus busy and not-busy.
        	_setupWizard = new MVWizard((JFrame)_parent,
                                    _conduit,
                                    _conduit.requestVisualProxy("clientui.setup.SetupPane", _extraInfo),
                                     _extraInfo);
        
            for (int i=MVEventListener.FIRST_MESSAGE; i<=MVEventListener.LAST_MESSAGE; i++)
            {
                _setupWizard.registerForEvent(i, ((MarkVisionFrame)_parent).getMessagePanel());
            }
            _setupWizard.registerForEvent(MVEventListener.EVENT_BUSY, ((MarkVisionFrame)_parent).getMessagePanel());
            _setupWizard.registerForEvent(MVEventListener.EVENT_NOTBUSY, ((MarkVisionFrame)_parent).getMessagePanel());
 
            _setupWizard.addMVWizardListener(this, null);
            _setupWizard.show();
        }
    }
    
    /**
     * When the handler accepts a completeness event, OK is enabled only for EVENT_COMPLETE. A
     * ticked disable box always enables OK, so the dialog can close with no steps selected.
     * Returns whether the handler accepted the event.
     */
    public boolean eventOccurred(Object source, Object object, int eventType) 
    {
        if (_handler.eventOccurred(source, object, eventType))
        {
            if (eventType == MVEventListener.EVENT_COMPLETE || eventType == MVEventListener.EVENT_INCOMPLETE)
            {
                _okButton.setEnabled(false);
                _okButton.setEnabled(eventType == MVEventListener.EVENT_COMPLETE);
                if (_setupDisableCheckBox.isSelected())
                {
                    _okButton.setEnabled(true);
                }
            }
            return true;
        }

        return false;
    }

    public String getTitle()
    {
        return _labels.getString("MarkVisionSetup");
    }
    
    /**
     * Shuts down the welcome panel, stops listening to the wizard and removes this dialog from the
     * conduit's cursor manager.
     */
    public void wizardClosing(Map extraInfo) 
    {
        _proxy.shutDown();
        _setupWizard.removeMVWizardListener(this);
        CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
    }
              
    public void wizardOpening(Map extraInfo) 
    {
    }
}
