/*
 * Adds Apply and Undo buttons to the inherited Netware settings panel and keeps their enabled
 * state in step with dirty and clean events. The constructor and refresh both build the buttons
 * into the panel's first child, which must be a JPanel. Apply calls synchronize, and Undo calls
 * refresh and then reports a clean event. eventOccurred changes the buttons only when the
 * superclass accepts the event, and setEnabled ties them to both the panel's enabled flag and the
 * inherited dirty flag.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ApplyNetwareSettingsPanel extends NetwareSettingsPanel
{
	/**
	 * Constructor for ApplyNetwareSettingsPanel, adds a pair of buttons titled "Apply" and "Undo" to the
	 * panel's first component.
	 * <BR>
	 * @param che the OutputConduit Object
	 * @param properties a hashtable containing the necessary properties for the panel
	 */
	
	public ApplyNetwareSettingsPanel(OutputConduit che, Hashtable properties)
    {
        super(che, properties);
    	setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 0));
        createButtons();
    }

    /**
     * Returns whatever the superclass returns. Only after the superclass accepts the event does a
     * dirty event enable Apply and Undo and a clean event disable them.
     */
    public boolean eventOccurred(Object source, Object val, int type)
    {
        if(super.eventOccurred(source, val, type))
        {
            if(type == MVEventListener.EVENT_DIRTY)
            {
                if(isIndicatorLightGreen(source))
                {
                    if(_applyButton != null)
                        _applyButton.setEnabled(true);
                } else
                if(_applyButton != null)
                    _applyButton.setEnabled(true);
                if(_undoButton != null)
                    _undoButton.setEnabled(true);
            } else
            if(type == MVEventListener.EVENT_CLEAN && (_applyButton != null || _undoButton != null))
            {
                _applyButton.setEnabled(false);
                _undoButton.setEnabled(false);
            }
            return true;
        } else
        {
            return false;
        }
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return true;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    public void refresh()
    {
        super.refresh();
        createButtons();
        // The new buttons start disabled, so there is nothing to apply or undo until the next
        // dirty event arrives.
        _applyButton.setEnabled(false);
        _undoButton.setEnabled(false);
    }

    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        if(_applyButton != null || _undoButton != null)
        {
            // Example: setEnabled(true) with _dirty false leaves both buttons disabled, so only an
            // enabled panel with pending edits offers Apply and Undo.
            _applyButton.setEnabled(flag && _dirty);
            _undoButton.setEnabled(flag && _dirty);
        }
    }

    private void createButtons()
    {
        // The buttons are built only when the inherited flag field is true. Otherwise both
        // references stay null, and the other methods check for that.
        if(flag)
        {
            JPanel jpanel = (JPanel)getComponent(0);
            _applyButton = new MVPButton("Apply");
            _applyButton.setEnabled(false);
            _applyButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					synchronize();
				}
			});
            _undoButton = new MVPButton("Undo");
            _undoButton.setEnabled(false);
            _undoButton.addActionListener(new ActionListener()
            {
            	public void actionPerformed(ActionEvent ae)
                {
            		refresh();
                    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);    		
                }       
            });
           
            // Undo is inserted at index 0 and Apply at index 1, so these two lead the first
            // child's components in that order.
            jpanel.add(_undoButton, 0);
            jpanel.add(_applyButton, 1);
        }
    }

    MVPButton _applyButton;
    MVPButton _undoButton;
}
