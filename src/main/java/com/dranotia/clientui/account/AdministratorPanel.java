/*
 * Collects the master administrator's name and password, plus an optional LDAP authentication
 * mechanism, and tells the parent which Finish, Next and Back buttons to enable. Edits of the name
 * or password fields, the LDAP checkbox or the mechanism combo lead to eventOccurred with
 * EVENT_OPEN. That call validates the fields and passes a panel-info map with button states to the
 * superclass. initialize fills the fields from the server's admin object and then meets the parent
 * through a wait/notify handshake on _sync that EVENT_CUSTOM completes. onSynchronize compares the
 * fields with the values loaded in initialize, sends a changed name or password, then the LDAP
 * status and mechanism.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel to collect information about the administrator.
 * 
 */
public class AdministratorPanel extends MVPanel implements DocumentListener, ItemListener
{
   /**
    * Admin object id fetched in initialize; onSynchronize uses it as the target of setPassword.
    */
   private String _administrator;   
   private String _accountsObject;
   private Map _hash;
   /**
    * Maps each localized combo label to the fixed mechanism key (Anonymous, Simple or Secure) that
    * is sent to the server and placed in the panel info.
    */
   private Map _mode = new HashMap();

   private JTextField _name = new JTextField( 25 );
   private JPasswordField _password1 = new JPasswordField( 25 );
   private JPasswordField _password2 = new JPasswordField( 25 );
   /**
    * Green while both password fields hold the same text, red otherwise; updated on each edit of
    * any of the three fields.
    */
   private IndicatorLight _indicatorLight;
   private MVPCheckBox _useLdapCheckBox;
   private MVPComboBox _authenticateCombo;
   /**
    * Created only when the LDAP rows are laid out, so it stays null otherwise; initialize checks
    * for null before touching it.
    */
   private MVPLabel _authenticateLabel;
   /**
    * _initialName and _initialPassword are the values read in initialize. onSynchronize compares
    * the fields against them to decide which server calls to make, and sends _initialPassword when
    * the field still shows the placeholder.
    */
   private String _initialName;
   private String _initialPassword;
   /**
    * Map built for the latest EVENT_OPEN notification, holding "panel", "buttonState" and, when an
    * LDAP mechanism is chosen, "mechanism"; returned by getPanelInfo.
    */
   private Map _panelInfo;
   /**
    * Lock for a two-sided handshake: initialize raises _isInitialized and waits for
    * _parentInitialized, while EVENT_CUSTOM raises _parentInitialized and waits for
    * _isInitialized. Whichever arrives first blocks until the other has run, so the two must come
    * from different threads.
    */
   private Object _sync = new Object();
    private boolean _parentInitialized = false;
    private boolean _isInitialized = false;
    
   /**
    * Constructor
    * 
    * @param conduit The conduit for interacting with the businesslogic.
    * 
    */
   public AdministratorPanel( OutputConduit conduit )
   {
      this( conduit, null );
   }
   
   /**
    * Constructor
    * 
    * @param conduit The conduit for interacting with the businesslogic.
    * @param hash Contains the accounts object and the LDAP configuration flag.
    * 
    */
   public AdministratorPanel( OutputConduit conduit, Map hash )
   {
      super( conduit );
      
      _hash = hash;
      boolean ldap = true;
      
      // The LDAP rows are hidden only when the map holds Boolean.FALSE under
      // "hasLdapConfiguration"; a null map or a missing key keeps the default of true.
      Boolean bool = hash != null ? (Boolean) hash.get( "hasLdapConfiguration" ) : null;
      if( bool != null )
         ldap = bool.booleanValue();
      
      setLayout( new GridBagLayout() );
      
      //Information panel One
      JPanel northPanel1 = new JPanel(new BorderLayout());

      JTextArea textArea1 = new JTextArea();
      textArea1.setFont( FontFactory.getInstance().getFont( "", Font.BOLD, 16 ) );
      // The heading area takes its container's background so it reads as plain text rather than an
      // input box.
      textArea1.setBackground( northPanel1.getBackground() );
      textArea1.setText( _labels.getString( "MasterAdministratorAccount" ) );
      textArea1.setLineWrap( false );
      textArea1.setWrapStyleWord( false );
      textArea1.setEditable( false );
      textArea1.setFocusable( false );
      textArea1.setBorder(BorderFactory.createEmptyBorder(3,0,3,0));
      northPanel1.add( textArea1, BorderLayout.CENTER );
      northPanel1.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

      JPanel northPanel2 = new JPanel( new BorderLayout() );

      JTextArea textArea2 = new JTextArea();
      textArea2.setFont( FontFactory.getInstance().getFont( "", Font.PLAIN, 12 ) );
      textArea2.setText( _labels.getString( "BeforeContinuingWithTheCreationOfANewUserAnAdministratorHavingFullPrivilegseMustBeFirstCreated" ) );
      textArea2.setBackground( new Color( 222, 231, 255 ) );
      textArea2.setLineWrap( true );
      textArea2.setWrapStyleWord( true );
      textArea2.setEditable( false );
      textArea2.setFocusable( false );
      northPanel2.add( textArea2, BorderLayout.CENTER );

      // Two equal-height rows stack the heading above the explanatory text.
      JPanel northPanel = new JPanel(new GridLayout( 2, 1 ));
      northPanel.add( northPanel1 );
      northPanel.add( northPanel2 );
      
      JPanel panel = new JPanel(new BorderLayout());
      panel.add( northPanel, BorderLayout.CENTER );
      
      //Information panel Two
      JPanel centerPanel = new JPanel( new GridBagLayout() );
      
      GridBagConstraints localConstraints = new GridBagConstraints();
      
      localConstraints.anchor = GridBagConstraints.NORTHWEST;
      localConstraints.gridx = 0;
      localConstraints.gridy = 0;
      localConstraints.insets = new Insets( 5, 5, 5, 5 );
      localConstraints.weightx = 0;
      localConstraints.weighty = 0;
      localConstraints.fill = GridBagConstraints.NONE;

      //Account Name Label
      MVPLabel accountNameLabel = new MVPLabel( "AccountNameLabel", _name );
      accountNameLabel.setLabelingRequiredField( true );
      centerPanel.add( accountNameLabel, localConstraints );
      localConstraints.gridx++;
      localConstraints.weightx = 1.0;
      localConstraints.fill = GridBagConstraints.HORIZONTAL;
      _name.getDocument().addDocumentListener( this );
      centerPanel.add( _name, localConstraints );
      // Skipping a column leaves column 2 free for the indicator light on the confirm row, so all
      // three help buttons line up in column 3.
      localConstraints.gridx+=2;
      centerPanel.add( new MVPHelpButton( _name, "AccountName" ), localConstraints );

      // Password Label
      localConstraints.gridx = 0;
      localConstraints.gridy++;
      localConstraints.weightx = 1.0;
      centerPanel.add( new MVPLabel( "Password", _password1 ), localConstraints );
      localConstraints.gridx++;
      localConstraints.weightx = 1.0;
      localConstraints.fill = GridBagConstraints.HORIZONTAL;
      _password1.getDocument().addDocumentListener( this );
      centerPanel.add( _password1, localConstraints );
      localConstraints.gridx+=2;
      localConstraints.weightx = 1.0;
      localConstraints.fill = GridBagConstraints.NONE;
      centerPanel.add( new MVPHelpButton( _password1, "AccountPassword" ), localConstraints );
      
      // Confirm Password Label
      localConstraints.gridx = 0;
      localConstraints.gridy++;
      localConstraints.weightx = 1.0;
      centerPanel.add( new MVPLabel( "ConfirmPasswordLabel", _password2 ), localConstraints );
      localConstraints.gridx++;
      localConstraints.weightx = 1.0;
      localConstraints.fill = GridBagConstraints.HORIZONTAL;
      _password2.getDocument().addDocumentListener( this );
      centerPanel.add( _password2, localConstraints );
      localConstraints.gridx++;
      localConstraints.weightx = 0.0;
      localConstraints.fill = GridBagConstraints.NONE;
      _indicatorLight = new IndicatorLight( Color.green );
      centerPanel.add( _indicatorLight, localConstraints );
      localConstraints.gridx++;
      localConstraints.weightx = 0;
      centerPanel.add( new MVPHelpButton( _password2, "AccountConfirmPassword" ), localConstraints );

      // Localized texts used as _mode keys; they must equal the strings added to the combo model,
      // since selections are looked up by their display text.
      final String ANONYMOUS = _labels.getString("Anonymous");
      final String SIMPLE = _labels.getString("Simple");
      final String SECURE = _labels.getString("Secure");
      
      
      //LDAP Checkbox
      _useLdapCheckBox = new MVPCheckBox("AuthenticateWithAnLDAPServer");
      
      SortedComboBoxModel model = new SortedComboBoxModel();
      model.addItem( _labels.getString( "Anonymous" ) );
      model.addItem( _labels.getString( "Simple" ) );
      model.addItem( _labels.getString( "Secure" ) );
      
      // Maps the localized display text to the mechanism key
      _mode.put( ANONYMOUS, "Anonymous" );
      _mode.put( SIMPLE, "Simple" );
      _mode.put( SECURE, "Secure" );
      
      _authenticateCombo = new MVPComboBox( model );
        
     // With LDAP hidden, the checkbox is never shown and is ticked only when the server reports LDAP
     // on for the administrator. _authenticateLabel is only created inside this branch.
     if( ldap)
     {   
         localConstraints.gridx = 0;
         localConstraints.gridy++;   
         // Ticking or clearing the box enables or disables the mechanism controls and re-runs
         // validation, because LDAP changes which buttons are offered.
         _useLdapCheckBox.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               boolean selected = _useLdapCheckBox.isSelected();
               _authenticateLabel.setEnabled( selected );
               _authenticateCombo.setEnabled( selected );
               AdministratorPanel.this.eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
            }
         } );
         
         centerPanel.add(_useLdapCheckBox, localConstraints);
         
         // The combo starts disabled, and its selection changes re-run validation through
         // itemStateChanged.
         _authenticateCombo.setEnabled( false );
         _authenticateCombo.addItemListener( this );
         
         localConstraints.gridy++;
     
         localConstraints.gridx = 0;
         _authenticateLabel = new MVPLabel("AuthenticationMechanism", _authenticateCombo);
         _authenticateLabel.setEnabled(false);
         centerPanel.add( _authenticateLabel , localConstraints );
         localConstraints.gridx++;
         centerPanel.add(_authenticateCombo, localConstraints);
         
    }    

    //Required Fields Label
    localConstraints.gridx = 0;
    // Rows used so far: name 0, password 1, confirm 2, and with LDAP the checkbox 3 and combo 4,
    // so this gives 6 (4 without LDAP). The label is added to this panel, not centerPanel, so that
    // index counts in the outer grid where panel and centerPanel take rows 0 and 1.
    localConstraints.gridy = localConstraints.gridy+2;
    localConstraints.weightx = 0;
    MVPLabel requiredFieldLabel = new MVPLabel();
    requiredFieldLabel.format("XIndicatesTheFieldIsRequired",new Object[]{_labels.getString("RequiredFieldIndicator")});
    requiredFieldLabel.setFont(FontFactory.getInstance().getFont("SansSerif",Font.BOLD,12));
    add(requiredFieldLabel, localConstraints);

      // Add all the individual panels to the global panel
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.BOTH;

      c.gridx = 0;
      c.gridy = 0;
      c.insets = new Insets( 3, 10, 3, 10 );
      add( panel, c );
      c.gridy++;
      add( centerPanel, c );
   }
   
   /**
    * @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent)
    */
   public void changedUpdate( DocumentEvent e )
   {
      //Passwords match check.
      boolean same = new String( _password1.getPassword() ).equals( new String( _password2.getPassword() ) );

      // Edits of the name field land here too, so each keystroke re-sends the button state even
      // when the passwords are untouched.
      eventOccurred( this, new String(), MVEventListener.EVENT_OPEN );

      // Set the indicator light
      _indicatorLight.setColor( same ? Color.green : Color.red );
   }

   /**
    * @see com.dranotia.clientui.MVPanel#getTitle()
    */
   public String getTitle()
   {
      return _labels.getString("AdministratorLogin");
   }
   
   /**
    * Loads the current administrator from the server into the fields, then joins the handshake on
    * _sync and waits for the parent before focusing the name field. Each setText is wrapped in
    * removing and re-adding this document listener, so filling the fields sends no validation
    * events.
    */
   public void initialize()
    {
        try {
            // Initialize the values
            String accountsObject = (String) _hash.get( "accountsObject" );
            _administrator = _conduit.callMethod( accountsObject, "getAdmin" ).stringValue();
            _initialName = _conduit.callMethod( _administrator, "getName" ).stringValue();
            
            // An empty stored name means no administrator exists yet; the else branch then
            // proposes the localized default name and leaves the passwords empty.
            if( _initialName.length() > 0 ) {
               // Set old information in the controls
               _initialPassword = _conduit.callMethod( _administrator, "getPassword" ).stringValue();
               
               _name.getDocument().removeDocumentListener( this );
               _name.setText( _initialName );
               _name.getDocument().addDocumentListener( this );
               _name.setEnabled(true);
               
               _password1.getDocument().removeDocumentListener( this );
               // The stored password never goes into the field; a non-empty one is shown as the
               // placeholder, which onSynchronize later treats as unchanged. Both fields get the
               // same text, so the light stays green.
               _password1.setText( _initialPassword.length() > 0 ? AccountsGroupsPanel.PASSWORD_PLACEHOLDER : "" );
               _password1.getDocument().addDocumentListener( this );
               _password1.setEnabled(true);
               
               _password2.getDocument().removeDocumentListener( this );
               _password2.setText( _initialPassword.length() > 0 ? AccountsGroupsPanel.PASSWORD_PLACEHOLDER : "" );
               _password2.getDocument().addDocumentListener( this );
               _password2.setEnabled(true);
               
               //LDAP
                boolean ldapStatus = ( ( BooleanElem ) _conduit.callMethod( _administrator, "getLdapStatus", new ListElem() ))
                      .booleanValue();
                if( ldapStatus )
                {
                   _useLdapCheckBox.setSelected( true );
                   
                   if( _authenticateLabel != null )
                      _authenticateLabel.setEnabled(true);
                   _authenticateCombo.setEnabled( true );
                      
                   _authenticateCombo.setVisible( true );
                   if( _authenticateLabel != null )
                      _authenticateLabel.setVisible( true );
                   
                   String authType = _conduit.callMethod( _administrator, "getAuthType", new ListElem() ).stringValue();
                   
                   // Server auth types are mapped onto combo keys: Kerberos becomes Secure, and
                   // for LDAP the authType entry of getLdapParameters picks Simple or Anonymous.
                   // Any other value is passed on unchanged.
                   if( authType.equalsIgnoreCase("Kerberos") )
                      authType = "Secure";
                   else if( authType.equalsIgnoreCase("LDAP") ) {
                      String ldapAuthType = _conduit.callMethod( _administrator, "getLdapParameters", new ListElem()  ).getChild( "authType" ).stringValue();
                      if( ldapAuthType.equalsIgnoreCase("simple") )
                         authType = "Simple";                   
                      if( ldapAuthType.equalsIgnoreCase("anonymous") )
                         authType = "Anonymous";                   
                   }
   
                   // The item listener is detached so selecting the stored mechanism does not fire
                   // a validation event.
                   _authenticateCombo.removeItemListener( this );
                   
                   if( authType.length() > 0 ) {
                      try {
                         // The key is turned into its localized label because the combo holds
                         // display texts; a failure only prints and leaves the selection as it
                         // was.
                         authType = _labels.getString( authType );
                         _authenticateCombo.setSelectedItem( authType );
                      } catch ( java.lang.Exception e ) {
                         System.out.println("Error:" + e);
                      }
                   }
                   
                   _authenticateCombo.addItemListener( this );                   
                }
            }
           else
            {
               _name.getDocument().removeDocumentListener( this );
               _name.setText( _labels.getString("Administrator"));
               _name.getDocument().addDocumentListener( this );
               _name.setEnabled(true);
               
               _password1.setEnabled( true );
               
               _password2.setEnabled( true );
            }
        } catch (OutputConduitException ex) {
            System.out.println(" OutputConduit Exception :: "+(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
            // A failure before the name was read still leaves a non-null empty baseline for the
            // name comparison in onSynchronize.
            if( _initialName == null )
                _initialName = "";
        }
        // Marks this side of the handshake ready before blocking on the parent's side.
        synchronized (_sync) {
            _isInitialized = true;
            _sync.notifyAll();
        }
        try {
            synchronized (_sync) {
                while (!_parentInitialized) {
                    _sync.wait();
                }
            }
        } catch (InterruptedException e ) {
            System.out.println(" InterruptedException --> "+e.getMessage() );
        }

        // Focus is requested only after the parent has signalled through EVENT_CUSTOM.
        _name.requestFocus();
    }
   

   /**
    * @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent)
    */
   public void insertUpdate( DocumentEvent e )
   {
      // Inserts and removals both go through changedUpdate so the light and the button state
      // follow every edit.
      changedUpdate( e );
   }
   
   /**
    * @see itemStateChanged( ItemEvent e)
    */
   public void itemStateChanged( ItemEvent e)
   {
      eventOccurred( this, new String(), MVEventListener.EVENT_OPEN );
   }
    
   /**
    * @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent)
    */
   public void removeUpdate( DocumentEvent e )
   {
      changedUpdate( e );
   }
   
   /**
    * Only EVENT_OPEN and EVENT_CUSTOM are handled; the source and data arguments are ignored and
    * any other code returns false. For EVENT_OPEN the result is whatever the superclass returns
    * for the notification.
    */
   public boolean eventOccurred( Object source, Object eventData, int eventCode )
   {
       boolean OK = false;
       if( eventCode == MVEventListener.EVENT_OPEN ) 
       {
          _panelInfo = new HashMap();
          _panelInfo.put("panel", new Integer(0) );
          Map buttonState = null;
          
          // Valid means the passwords match and the name is non-blank; two empty passwords match,
          // so a name alone is enough. Example: name "admin", both passwords empty, LDAP ticked
          // with the Simple label selected gives mechanism "Simple" with Finish and Next enabled.
          boolean valid = new String(_password1.getPassword()).equals( new String (_password2.getPassword()) ) && _name.getText().trim().length() > 0;
          if(valid)
          {
             // LDAP is selected, buttons should be enabled according to mechanism selected.
             if( _useLdapCheckBox.isSelected())
             {
                // Check if a value is selected from the combo box
                if( _authenticateCombo.getSelectedItem() != null )
                {
                   // an option is selected form the combo box.
                   Map authentication = new HashMap();
                   // The display text is translated back to its key through _mode.
                   String authenticationValue = _mode.get( _authenticateCombo.getSelectedItem().toString()).toString();
                   authentication.put( "authentication", authenticationValue );
                   _panelInfo.put("mechanism", authentication);
                   
                   buttonState = new HashMap();
                   buttonState.put("Finish", true );
                   buttonState.put("Next", true );
                   buttonState.put("Back", false );
                   _panelInfo.put("buttonState", buttonState);
                   OK = super.eventOccurred( this, _panelInfo, MVEventListener.EVENT_OPEN );
                }
                else
                {
                   // LDAP ticked but no mechanism chosen disables every button.
                   buttonState = new HashMap();
                   buttonState.put("Finish", false );
                   buttonState.put("Next", false );
                   buttonState.put("Back", false );
                   _panelInfo.put("buttonState", buttonState );
                   OK = super.eventOccurred( this, _panelInfo, MVEventListener.EVENT_OPEN );
                }
             }
             else
             {
                // Without LDAP only Finish is enabled; Back is false in every branch.
                buttonState = new HashMap();
                buttonState.put("Finish", true );
                buttonState.put("Next", false );
                buttonState.put("Back", false );
                _panelInfo.put("buttonState", buttonState );
                
                OK = super.eventOccurred( this, _panelInfo, MVEventListener.EVENT_OPEN);
             }
          }
          else
          {
             buttonState = new HashMap();
             buttonState.put("Finish", false );
             buttonState.put("Next", false );
             buttonState.put("Back", false );
             _panelInfo.put("buttonState", buttonState );
             
             // ain't valid don't allow anything
             OK = super.eventOccurred( this, _panelInfo, MVEventListener.EVENT_OPEN);                    
          }
       }
        else if( eventCode == MVEventListener.EVENT_CUSTOM )
        {
            // Parent side of the handshake: mark it ready, wait for initialize to finish loading,
            // then re-validate so the button state reflects the loaded values. This path always
            // returns true.
            synchronized( _sync )
            {
                _parentInitialized = true;
                _sync.notifyAll();
            }
            try
            {
                synchronized( _sync )
                {
                    while( !_isInitialized )
                    {
                        _sync.wait();
                    }
                }
            }
            catch( InterruptedException ie )
            {
                ie.printStackTrace();
            }
            eventOccurred(this, new String(), MVEventListener.EVENT_OPEN );
           OK = true;
        }
       return OK;
   }
   
   /**
    * Writes changes back to the server. initialize must have run first, since the name comparison
    * and setPassword use _initialName and _administrator. Each call is bracketed by incrementCalls
    * and methodSucceeded on the monitor.
    */
   public void onSynchronize( SynchronizationMonitor monitor ) throws MethodException, RuleException
   {
      String password = new String( _password1.getPassword() );
      
      // A renamed administrator goes through setAdmin with both name and password; only with an
      // unchanged name is the password sent alone. Example: an unchanged name and a field still
      // showing the placeholder make neither call.
      if( !_initialName.equals( _name.getText().trim()  ) ) {
         
         _accountsObject = _conduit.callRule( "GetAccounts" ).stringValue();
         Element list = _conduit.callMethod( _accountsObject, "getUsers" );
         List userList = new ArrayList( list.getNumChildren() );

         for( ElementIterator i = list.iterator(); i.hasNext(); ) {
            String objName = _conduit.callMethod( i.next().stringValue(), "getName" ).stringValue();
            userList.add( objName );
         }

         // A new name equal to an existing user's name is refused by throwing a MethodException
         // for setAdmin instead of calling it.
         if( userList.contains( _name.getText().trim() ) ) {
            throw new MethodException( _accountsObject, "setAdmin", 
                  new ListElem().add( _name.getText().trim() ).add( 
                        password.equals( AccountsGroupsPanel.PASSWORD_PLACEHOLDER) ? new HiddenStringElem( _initialPassword ) : new HiddenStringElem( password ) ), null);
         } else {
            monitor.incrementCalls();
                //if name is different then replace the name.
                _conduit.callMethod( _accountsObject, "setAdmin", 
                        new ListElem().add( _name.getText().trim() ).add( 
                              password.equals( AccountsGroupsPanel.PASSWORD_PLACEHOLDER ) ? new HiddenStringElem( _initialPassword ) : new HiddenStringElem( password ) ), monitor );                      
            monitor.methodSucceeded(null, null, null, null);
         }
	  }
	  else if( !password.equals( AccountsGroupsPanel.PASSWORD_PLACEHOLDER) && !password.equals( _initialPassword ) ) {
            // The password is sent only when it is neither the placeholder nor the value loaded in
            // initialize.
            monitor.incrementCalls();
            //if password is different then replace the password.
            _conduit.callMethod( _administrator, "setPassword", 
                    new ListElem().add( new HiddenStringElem( password ) ), monitor );
            monitor.methodSucceeded(null, null, null, null);
	  }
      
      // get acconts object
      _accountsObject = _conduit.callRule( "GetAccounts" ).stringValue();
      // get admin object
      String adminObject = _conduit.callMethod( _accountsObject, "getAdmin" ).stringValue();
      
      // LDAP 
      // set status
      monitor.incrementCalls();
      // adminObject was looked up again through GetAccounts, so the LDAP calls target whatever
      // getAdmin returns after any setAdmin above. The status is always written, as the string
      // "true" or "false".
      _conduit.callMethod( adminObject, "setLdapStatus", 
              new ListElem().add( new StringElem(Boolean.valueOf( _useLdapCheckBox.isSelected()).toString() ) ), monitor );
      monitor.methodSucceeded(null, null, null, null);
      
      // set authentication Mechanism.      
      if( _authenticateCombo.getSelectedItem() != null  && _useLdapCheckBox.isSelected() )
      {
          // The mechanism is sent only when LDAP is ticked and a label is selected, translated to
          // its key through _mode.
          String authenticationValue = _mode.get( _authenticateCombo.getSelectedItem().toString()).toString();
          monitor.incrementCalls();
          _conduit.callMethod( adminObject, "setAuthType", new ListElem().add( new StringElem(authenticationValue) ) );
          monitor.methodSucceeded(null, null, null, null);
      }
   }
    /**
     * Returns the map from the latest EVENT_OPEN, or null before the first one.
     */
    public Map getPanelInfo()
    {
        return _panelInfo;
    }
}
