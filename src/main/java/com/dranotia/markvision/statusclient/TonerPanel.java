/*
 * Requests the toner visual proxy for one target device from the conduit, gives it a white
 * background and puts it in the center of a bordered panel; all of this happens in the
 * constructor, so building the panel starts the proxy request.
 */
package com.dranotia.markvision.statusclient;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Panel that displays the toner levels.
*/
public class TonerPanel extends JPanel {

    public TonerPanel(OutputConduit conduit, String targetName) {
		Map h = new HashMap(1);
		h.put("Target", targetName);

		// The single-entry map is copied into a Hashtable because requestVisualProxy takes one;
		// the returned proxy must be a JPanel or the cast fails.
		VisualProxy tp = conduit.requestVisualProxy(
					"clientui.device.printer.TonerPanel",
					new Hashtable(h));
		((JPanel)tp).setBackground(Color.white);

		// Add Toner Panel
		this.setLayout(new BorderLayout());
	    // A 10-pixel empty margin around an etched line, the same border the Status tab uses.
	    this.setBorder(
	        BorderFactory.createCompoundBorder(
		    	BorderFactory.createEmptyBorder( 10, 10, 10, 10 ),
		      	BorderFactory.createEtchedBorder()
    	    	)
	    );	
		this.add((JPanel)tp, BorderLayout.CENTER);
	}
}
