/*
 * Form inside the server login dialog that collects an administrator user id and a password. Each
 * edit to either field is checked against the user id alone: once it has text the panel reports
 * the form dirty and complete, and when it becomes empty it reports incomplete. The owning panel
 * calls getLoginInfo to read both values as strings.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <p>Collects the administrative user id and password used to log in to a
 * server.</p>
 * 
 */

public class ServerPasswordPanel extends MVPanel implements DocumentListener {
    
    private JTextField     _administratorText = new JTextField(25);
    private JPasswordField _password          = new JPasswordField(25);
    private MVPLabel        _errorLabel       = new MVPLabel();
    
    public ServerPasswordPanel(OutputConduit inConduit) {
       super(inConduit);
       buildGUI();
   }
   
    public void changedUpdate(DocumentEvent newVar) {
       
   }

    public String getTitle() {
        return _labels.getString("AuthorizationRequired");
    }

    /**
     * Both text fields share this listener, so typing in the password also marks the form complete
     * if the user id has text. An empty password still counts as complete.
     */
    public void insertUpdate(DocumentEvent newVar) {
       if (_administratorText.getText().length() > 0) {
           eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
           eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
       }
  }

    /**
     * Deleting characters reports incomplete only when the user id becomes empty; clearing the
     * password alone does not.
     */
    public void removeUpdate(DocumentEvent newVar) {
       
       if (_administratorText.getText().length() < 1) {
           eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
       }
   }
   /**
    * Two rows, each with a label, a field and a help button; the help column gets weight 0.1
    * against 1.0, so extra width goes mostly to the label and field columns.
    */
   protected void buildGUI() {
       setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
       setLayout(new BorderLayout(0,7));
       
       JPanel pnl = new JPanel(new GridBagLayout());
       GridBagConstraints gbc = new GridBagConstraints();
       
       gbc.anchor = GridBagConstraints.NORTHWEST;
       gbc.insets = new Insets(5,5,5,5);
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0d;
       gbc.fill = GridBagConstraints.HORIZONTAL;
       
       pnl.add(new MVPLabel("AdministrativeUserId", _administratorText), gbc);
       gbc.gridx++;
       _administratorText.getDocument().addDocumentListener(this);
       pnl.add(_administratorText, gbc);
       gbc.gridx++;
       gbc.weightx = 0.1d;
       pnl.add(new MVPHelpButton(_administratorText, "WQMAdministratorId"), gbc);
       
       gbc.gridx = 0;
       gbc.gridy++;
       gbc.weightx = 1.0d;
       
       pnl.add(new MVPLabel("Password", _password), gbc);
       gbc.gridx++;
       _password.getDocument().addDocumentListener(this);
       pnl.add(_password, gbc);
       gbc.gridx++;
       gbc.weightx = 0.1d;
       pnl.add(new MVPHelpButton(_password, "WQMPassword"), gbc);
    
       JPanel bottomPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
       _errorLabel.setForeground(Color.red);
       bottomPnl.add(_errorLabel);
       
       add(pnl, BorderLayout.NORTH);
       add(bottomPnl, BorderLayout.SOUTH);
   }

   /**
    * Returns the keys "userID" and "password"; the password char array is turned into a String for
    * the caller's authentication request.
    */
   protected HashMap getLoginInfo() {
       HashMap rc = new HashMap();
       rc.put("userID", _administratorText.getText()); 
       rc.put("password", new String(_password.getPassword()));
       return rc;
   }
   
   /**
    * Shows a fixed red "Error" text in the bottom row; nothing in this panel clears it.
    */
   protected void setError() {
       _errorLabel.setText("Error");
   }

}
