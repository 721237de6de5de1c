/*
 * Wraps the InstallCertificate visual proxy with Undo, Apply and a help button, but only when the
 * inherited _authorizedFlag is set. The proxy is requested from the conduit, registered to send
 * this wrapper every event type, and placed in the centre. The buttons are inserted into the
 * proxy's bottom panel. Undo clears the proxy's field through refresh, while refresh and
 * synchronize(listener) simply forward to the proxy.
 */
package com.dranotia.clientui.device.printserver.wlan;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.device.DeviceNames;
import com.dranotia.util.MVPButton;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Wraps the InstallCertificate panel with Undo, Apply and help buttons.
 */
public class UndoApplyTipsWrapper extends DeviceNames {
	
	public UndoApplyTipsWrapper(OutputConduit conduit, Hashtable params) {
		
		super(conduit, params);
		
		if(_authorizedFlag) {
			enableSettingPage();
		}
	}

	public void refresh() {
        _proxy.refresh();
    }
    
    public void synchronize(SynchronizationListener listener) {
       _proxy.synchronize(listener);
    }
    
    void enableSettingPage() {

		removeAll();

		// This call is necessary to get the containment hierarchy updated
		// properly for Swing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});

		_proxy = _conduit.requestVisualProxy(
			"clientui.device.printserver.wlan.InstallCertificate", _params);

		// Registers for every event index from 0 to NUMBER_EVENTS - 1, so the proxy's dirty,
		// clean, busy and error events all reach this wrapper.
		for (int i = 0; i < MVEventListener.NUMBER_EVENTS; i++) {
		    _proxy.registerForEvent(i, this);
		}

		// Relies on child 1 of the proxy being its bottom panel, as laid out by
		// InstallCertificate's constructor.
		JPanel buttons = (JPanel) ((JComponent) _proxy).getComponent(1);

		_undoButton = new MVPButton("Undo");
		_undoButton.setEnabled(false);
		_undoButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(java.awt.event.ActionEvent e) {
		    	refresh();
		    }
		});

		// Insertion indices 0, 1 and 2 place Undo, Apply and help left to right, ahead of any
		// existing children.
		buttons.add(_undoButton,0);

		_applyButton = new MVPButton("Apply");
		_applyButton.setEnabled(false);
		_applyButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(java.awt.event.ActionEvent e) {
		    	synchronize();			
		    }
		});

		buttons.add(_applyButton,1);

		// Insert the help button.
		buttons.add(new com.dranotia.util.MVPContextHelpButton(_conduit,
	        "tips_installCertificate"), 2);

	    add((JComponent) _proxy, java.awt.BorderLayout.CENTER);
		
		
	}
  
}
