/*
 * Collects a new server communication password, typed twice, plus the current one when editing,
 * and reports whether the two new entries match. The constructor reads the "pwdparam" entry and
 * buildGUI lays out one of two forms from it: "newpassword" gives the create form, and any other
 * value gives the edit form. getTitle picks the title from the same value. Each insertion or
 * removal in any of the panel's password fields runs checkPasswordFields, which colours the
 * indicator and sends a dirty or clean event. Callers then read getPassword, getOldPassword and
 * getIndicatorStatus, while initialize separately asks the server whether a password is already
 * set.
 */
package com.dranotia.clientui.device.list;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * Contains the fields for getting the password
 */
public final class PasswordPanel extends MVPanel implements DocumentListener
{

   /**
    * Starts red even though both new fields begin empty and would match; it changes only after the
    * first edit triggers checkPasswordFields.
    */
   protected IndicatorLight _indicatorLight = new IndicatorLight(Color.red);
   protected JPasswordField _currentPassword = new JPasswordField(25);
   protected JPasswordField _password1 = new JPasswordField(25);
   protected JPasswordField _password2 = new JPasswordField(25);
   protected MVPLabel       _errorlabel;
   /**
    * Must not be null, because both buildGUI and getTitle call equals on it.
    */
   private String           _params ;
   /**
    * Keeps its default false when the isPasswordSet call fails.
    */
   private boolean          _existingPwd;

   /**
    * Construct a new password panel
    */
   public PasswordPanel(OutputConduit conduit,Map params)
   {
      super(conduit);
      // The cast requires the map to be a HashMap instance, or a ClassCastException is thrown.
      // This must run before buildGUI, which branches on the value.
      _params = (String)((HashMap)params).get("pwdparam");
      buildGUI();
   }


   public void initialize()
   {
          try
          {
                // A MethodException is only printed, so the panel still opens and the flag keeps
                // its previous value.
                _existingPwd = _conduit.callMethod( "securityPasswordManager", "isPasswordSet" ).booleanValue();
          }
          catch ( MethodException e )
          {
                 System.out.println(" Caught MethodException :: " + e.getDetail());
          }
   }


      public String getTitle()
    {
           if(_params.equals("newpassword"))
                 return _labels.getString("CreateServerCommunicationPassword");
           return _labels.getString("EditServerCommunicationPassword");
    }


   protected void buildGUI()
   {
      setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(5,5,5,5);

      // Create form: the message occupies rows 0–1 across two columns, so the new password row
      // lands on row 2 and the confirm row on row 3, with the light in column 2 and help in column
      // 3.
      if(_params.equals("newpassword"))
      {

         // Add message
         JTextArea ta = new JTextArea();
         ta.setText(_labels.getString("TheServerDoesNotHaveACommunicationPassword")+
                " "+_labels.getString("YouMustCreateACommunicationPasswordForTheServerBeforeOpeningTheTask"));
         ta.setEditable(false);
         ta.setFocusable(false);
     ta.setLineWrap(true);
     ta.setWrapStyleWord(true);
         // Using the panel's background makes the read-only text area look like a plain label.
         ta.setBackground(this.getBackground());
         ta.setFont(FontFactory.getInstance().getFont(Font.SANS_SERIF,Font.PLAIN,12));
         constraints.gridheight = 2;
         constraints.gridwidth = 2;
         constraints.weightx = 1.0;
         constraints.weighty = 1.0;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         this.add(ta,constraints);
         // Advancing gridy by 2 skips both rows the message spans, so the next row starts below
         // it.
         constraints.gridy += 2;
         constraints.gridheight = 1;
         constraints.gridwidth = 1;
         // Reset so each later component takes one cell and is not stretched.
         constraints.fill = GridBagConstraints.NONE;

         // Add first password form
         add(new MVPLabel("NewPassword",_password1),constraints);
         constraints.gridx++;
         // GridBagLayout falls back to the minimum size when space is short, so setting both sizes
         // keeps the field at 100 by 20.
         _password1.setPreferredSize(new Dimension(100,20));
         _password1.setMinimumSize(new Dimension(100,20));
         // Both new fields are listened to, so a change in either one re-runs the match check.
         _password1.getDocument().addDocumentListener(this);
         add(_password1,constraints);
         constraints.gridx = 0;
         constraints.gridy++;

         // Add confirm label
         add(new MVPLabel("ConfirmPasswordLabel",_password2),constraints);
         constraints.gridx++;
         _password2.setPreferredSize(new Dimension(100,20));
         _password2.setMinimumSize(new Dimension(100,20));
         _password2.getDocument().addDocumentListener(this);
         add(_password2,constraints);
         constraints.gridx++;
         // The smaller weight gives the light and help columns less of any extra width than the
         // field columns.
         constraints.weightx = 0.1;
         add(_indicatorLight,constraints);
         constraints.gridx++;
         add(new MVPHelpButton(_password2,"AccountConfirmPassword"),constraints);
      }
      else
         {
           // Edit form: rows 0–2 hold the current, new and confirm fields, with the light and help
           // beside the confirm field, and row 3 holds the error label.
           constraints.gridwidth=1;
       constraints.gridheight = 1;
       constraints.weightx = 1.0;
       constraints.weighty = 0.5;
       constraints.fill = GridBagConstraints.HORIZONTAL;

       //  current  server password
           add(new MVPLabel("CurrentPassword",_currentPassword),constraints);
           constraints.gridx++;
           _currentPassword.setPreferredSize(new Dimension(100,20));
           _currentPassword.setMinimumSize(new Dimension(100,20));
           // Typing the current password also re-runs the check, although this field takes no part
           // in the comparison.
           _currentPassword.getDocument().addDocumentListener(this);
           add(_currentPassword,constraints);
           constraints.gridy++;
           constraints.gridx = 0;

      // Add first password
           add(new MVPLabel("NewPassword",_password1),constraints);
           constraints.gridx++;
           _password1.setPreferredSize(new Dimension(100,20));
           _password1.setMinimumSize(new Dimension(100,20));
           _password1.getDocument().addDocumentListener(this);
           add(_password1,constraints);
           constraints.gridy++;
           constraints.gridx = 0;

      // Add confirm label
           add(new MVPLabel("ConfirmNewPassword",_password2),constraints);
           constraints.gridx++;
           _password2.setPreferredSize(new Dimension(100,20));
           _password2.setMinimumSize(new Dimension(100,20));
           _password2.getDocument().addDocumentListener(this);
           add(_password2,constraints);
           constraints.gridx++;
           constraints.weightx = 0.1;
           constraints.fill = GridBagConstraints.NONE;
           add(_indicatorLight,constraints);
           constraints.gridx++;
           add(new MVPHelpButton(_password2,"AccountConfirmPassword"),constraints);


          constraints.gridx = 0;
          constraints.gridy++;
          // Created only in this branch, so _errorlabel stays null in the create form.
          _errorlabel = new MVPLabel("IncorrectCurrentPassword");
          _errorlabel.setForeground(Color.RED);
          _errorlabel.setVisible(false);
          add(_errorlabel,constraints);
         }
   }


    /**
     * Attribute changes leave the text unchanged, so no re-check is needed.
     */
    public void changedUpdate(DocumentEvent e)
   {
      // No action
   }


    public void insertUpdate(DocumentEvent e)
   {
      checkPasswordFields();
   }


    public void removeUpdate(DocumentEvent e)
   {
      checkPasswordFields();
   }

   /**
    * Get the password from the GUI forms
    */
   public String getPassword()
   {
      return new String(_password1.getPassword());

   }

   /**
    * Get the existing server password
    */
   public String getOldPassword()
   {
      // In the create form this field is never added or filled, so its text is empty.
      return new String(_currentPassword.getPassword());
   }

   /**
    * Get the indicator light color status
    */
   public Color getIndicatorStatus()
   {
      return _indicatorLight.getColor();
   }

   /**
    * Check the password forms to see that they match.
    */
   private void checkPasswordFields()
   {
      // Set indicator color
      _indicatorLight.setColor((new String(_password1.getPassword()).equals(new String(_password2.getPassword())) ? Color.green : Color.red));

      // Notify that this panel has changed state
      eventOccurred(this,new String(),dirtyOrClean(_indicatorLight.getColor()));
   }

   /**
    * Get the dirty or clean event type.
    * @param c - Color
    * @return 2 when the indicator is green, otherwise 3
    */
   private int dirtyOrClean(Color c)
   {
      // checkPasswordFields passes in exactly the Color.green or Color.red constant it set. For
      // example, "abc"/"abc" gives green and 2, "abc"/"ab" gives red and 3, and two empty fields
      // are equal, so they give 2.
      if (c == Color.green)
         return 2;
      else
         return 3;
   }
}
