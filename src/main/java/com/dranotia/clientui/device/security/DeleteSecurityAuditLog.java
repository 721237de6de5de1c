/*
 * Settings panel with one Delete button that, after a confirmation dialog, removes the security
 * audit log on each target. initialize builds the GUI and registers the panel with the conduit's
 * cursor manager only when the inherited authentication flag is set; otherwise it builds nothing.
 * The delete runs as a job posted to the conduit, which calls the securityAudit service once per
 * semicolon-separated target and reports each outcome as a status or error message.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;

import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeleteSecurityAuditLog extends AbstractSecuritySettings {
	private static final long serialVersionUID = -6901376193433610996L;
	protected MVPButton _applyButton;	

	public DeleteSecurityAuditLog(OutputConduit conduit, Hashtable<Object, Object> hash){
		super(conduit, hash);
	}
	
     public void initialize() {
		super.initialize();
		
		if (_authenticationFlag) {
			_targetList = new ListElem();
			createTargetList(_target);
			buildGUI();
			// add ourself to the cursor manager
			CursorManager cursMan = CursorManager.getCursorManager(_conduit.getConduitName());
			cursMan.addComponent(this);
			revalidate();
			repaint();
		} 		
     }	

	// builds the GUI
	protected void  buildGUI() {
		// removeAll comes first so that rebuilding does not add a second copy of the panel.
		removeAll();           
		setLayout(new BorderLayout());
		add(drawPanel(new ListElem()), BorderLayout.NORTH);
		revalidate();
		repaint();
	}
		
	/**
	 * Lays out the Delete and help buttons side by side at the top-left of a white panel; the
	 * Delete button runs applyAction.
	 */
	protected JPanel drawPanel(ListElem authenticationElem){
		JPanel _panel = new JPanel();	
		_panel.setLayout(new BorderLayout());
		JPanel applyPanel = new JPanel(new GridBagLayout());
		applyPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		applyPanel.setBackground(Color.white);

		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.insets = new Insets(0, 0, 0, 10);
		gbc2.weighty = 1.0;
		gbc2.gridy = 0;

		_applyButton = new MVPButton("Delete");
		_applyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				applyAction();
			}
		});
		_applyButton.setEnabled(true);
		gbc2.weightx = 0.0;
		gbc2.gridx = 0;
		applyPanel.add(_applyButton, gbc2);
		MVPHelpButton _helpButton = new MVPHelpButton(this, "SecurityAuditLogDelete");
		_helpButton.setBackground(Color.white);
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.weightx = 0.0;
		gbc2.gridx = 1;
		applyPanel.add(_helpButton, gbc2);
		_panel.add(applyPanel, BorderLayout.NORTH);
	    return _panel;
	}
	
        public void applyAction(){
        	int selection = JOptionPane.showConfirmDialog(this, _labels.getString("DeleteLog"), _labels.getString("ConfirmDelete"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only a Yes answer proceeds; No or closing the confirmation does nothing.
			if(selection == JOptionPane.YES_OPTION)
			{
				_conduit.post(new Runnable(){
					public void run(){						
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
											
						eventOccurred(this, new String(VisualProxy._labels.getString("DeletingLogFile")), MVEventListener.EVENT_STATUSMESSAGE);
                        ListElem out_args = new ListElem();
                        StringTokenizer tokens = new StringTokenizer(_target, ";");
                        while(tokens.hasMoreTokens()){
                                String target_element = tokens.nextToken();
                                // Each target gets its own argument list, sent nested inside
                                // another list, so target "a" is passed as [[a]]. A failure on one
                                // target is reported, and the loop goes on to the next.
                                out_args = new ListElem();
                                out_args.add(new StringElem(target_element));
                                try {                                     
                                        _conduit.callMethod("securityAudit", "deleteSecurityLog", new ListElem().add(out_args));
                                        
                                        eventOccurred(this, new String(VisualProxy._labels.getString("LogDeletedSuccess")), MVEventListener.EVENT_STATUSMESSAGE);
                                } 
                                catch (Exception e) {
                                        eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingLog")), MVEventListener.EVENT_ERRORMESSAGE);                             
                                }
                                
                        }
                                                        		
						// NOTBUSY is sent after the loop; the per-target exceptions are caught, so
						// a failing target does not skip it.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
					}                        
				});	
			}                
        }
}
