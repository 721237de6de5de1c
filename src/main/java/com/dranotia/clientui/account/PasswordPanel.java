/*
 * Compares the new-password field with the confirmation field on every edit. A match turns the
 * indicator light green and reports the panel dirty and complete; a mismatch turns it red and
 * reports it incomplete. getChangedPassword relies on that colour, returning the password only
 * while the light is green.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordPanel extends MVPanel implements DocumentListener
{
  private IndicatorLight _light = new IndicatorLight(Color.red);
  private JPasswordField _newPassword = new JPasswordField(25),
    _confirmPassword = new JPasswordField(25);

  
  /**
   * Lays out two rows, each a label and a field; the light and a help button follow the
   * confirmation field.
   */
  public PasswordPanel(OutputConduit conduit, Hashtable context)
  {
    // The conduit is assigned directly rather than passed to the superclass constructor.
    _conduit = conduit;

    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    setLayout(new GridBagLayout());

    setBackground(Color.white);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridx = 0; constraints.gridy = 0; constraints.weightx = 1;
    constraints.gridwidth = 1; constraints.insets = new Insets(5, 5, 5, 5);
  
    add(new MVPLabel("NewPassword", _newPassword), constraints);

    constraints.gridx++;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    _newPassword.getDocument().addDocumentListener(this);
    add(_newPassword, constraints);

    constraints.gridx = 0; constraints.gridy++;
  
    add(new MVPLabel("ConfirmNewPassword", _confirmPassword), constraints);

    constraints.gridx++;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    _confirmPassword.getDocument().addDocumentListener(this);
    add(_confirmPassword, constraints);

    constraints.gridx++;
    constraints.weightx = 0.1;
    _light.setBackground(Color.white);
    add(_light, constraints);

    constraints.gridx++;
    MVPHelpButton mvpHelpButton = new MVPHelpButton(_confirmPassword, "LDAPChangePassword");
    mvpHelpButton.setBackground(Color.white);
    add(mvpHelpButton, constraints);
  }

  public void changedUpdate(DocumentEvent ev)
  {
    // Two empty fields are equal too, so a blank password turns the light green and the panel
    // complete.
    if ((new String(_newPassword.getPassword())).equals
        (new String(_confirmPassword.getPassword())))
    {
      _light.setColor(Color.green);
      super.eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      super.eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
    }
    else
    {
      _light.setColor(Color.red);
      super.eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
    }
  }

  public String getTitle()
  {
    return _labels.getString("ChangePassword");
  }

  /**
   * Get the changed password.
   * @return the changed password.
   */
  public String getChangedPassword()
  {
    
      //only return when the password and its confirmation match
      if(_light.getColor().equals(Color.green)){
          // Each call builds a new String from the field's characters.
          return new String(_newPassword.getPassword());
      }
      return null;
  }
  
  /**
   * Inserts and removals go through the same comparison, so every keystroke in either field
   * refreshes the light and the completion state.
   */
  public void insertUpdate(DocumentEvent ev) { changedUpdate(ev); }
  public void removeUpdate(DocumentEvent ev) { changedUpdate(ev); }
}
