/*
 * Collects an internal account's name, user ID, password, e-mail and group memberships in a
 * dialog, then creates or modifies that account on each device in a semicolon-separated target
 * string. Swing document listeners re-check the form after every edit, setting an indicator light
 * and enabling or disabling Ok and Reset. The two constructors choose the mode: the first leaves
 * it as add, and the second fills the fields from an element and switches to edit. Ok posts the
 * remote calls to the output conduit and then closes the dialog, which detaches the document
 * listeners.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MDPasswordField;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Dialog for adding or editing an internal account.
 */
public class InternalAccount extends AbstractDialog 
                                     implements DocumentListener, FocusListener{

	private static final long serialVersionUID = -9163666824637321221L;
	/**
	 * Holds the friendly group names read from the owning panel's group map; the group list shows
	 * them through this model.
	 */
	private SortedListModel _listModel;
	protected IndicatorLight _light1;
	protected MDPasswordField _reEnterPasswordField;
	protected MDTextField _accountNameField;
	protected MDPasswordField _enterPasswordField;
	protected MDTextField _userIdField;
	protected MDTextField _emailField;
	private MVPList _groupList;
	/**
	 * Values loaded by the edit constructor; reset restores them in edit mode, and _userID is sent
	 * with every modify call next to the settings taken from the fields.
	 */
	String _userID = "";
	String _accountName = "";
	
	/**
	 * Either "ADD_MODE" or "EDIT_MODE"; only the edit constructor switches it. It decides which
	 * remote method applyAction calls, what reset does, and whether focus clears the password
	 * fields.
	 */
	String _mode = "ADD_MODE";
	boolean isAdminPin = false;

	/**
	 * Stays null until the user changes the group selection, so createSettings leaves groups out
	 * unless a selection event has fired.
	 */
	private ListElem _selectedGroup;
	/**
	 * Written into both password fields when the loaded account has a non-empty password, so the
	 * real value is never shown. Validation treats a first field equal to this text as unchanged
	 * and keeps Ok disabled.
	 */
	public static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";

	protected MVPButton _resetButton;

	protected MVPLabel _label;

	protected JFrame frame;
	boolean requireEmailAddresses;
	boolean requirePasswords;

	protected JPanel _accountInfoPanel;
	private String _email = "";
	
	/** target device(s) to be configured */
	
	String _target;
	
  /** Constructor
   *
   * @param framex The parent frame
   * @param conduit The OutputConduit
   * @param panel The parent panel
   * @param dim The Dimension
   * @param targetx The target device(s)
   * @param requireEmailAddressesx Non-zero if an e-mail address is required
   * @param requirePasswordsx Zero if a password is required
   */
  public InternalAccount( JFrame framex, OutputConduit conduit, MVPanel panel, Dimension dim ,String targetx,
				int requireEmailAddressesx, int requirePasswordsx) {
    super( framex, conduit, panel, dim);
    frame = framex;
    // The two flags use opposite meanings: a non-zero e-mail argument makes the e-mail required,
    // but a zero password argument makes the password required. For example, (1, 0) requires both
    // and (0, 1) requires neither.
    requireEmailAddresses = (requireEmailAddressesx != 0);		
    requirePasswords = (requirePasswordsx == 0);
    _target = targetx;
   
   // Listeners are attached last, after the fields exist, so later edits run the validation.
   addDocListener();

}
  
  /**
   * Edit-mode constructor. The element's child 2 is expected to be a map with username,
   * accountName, email and password entries.
   */
  public InternalAccount( JFrame framex, OutputConduit conduit, MVPanel panel, Dimension dim,String targetx, Element eLem , int requireEmailAddressesx, int requirePasswordsx) {
	    super( framex, conduit, panel, dim);
	    frame = framex;
	    requireEmailAddresses = (requireEmailAddressesx != 0);		
	    requirePasswords = (requirePasswordsx == 0);
	    _target = targetx;
	    
	        /* populate the fields with the data in the elem */
	    if(eLem != null) {
	      // The text fields must already exist when super returns, or these setText calls throw.
	      if(eLem.hasChild(2))
	      {
	    	_userID = eLem.getChild(2).getChild("username").stringValue();
	        _userIdField.setText(_userID);
	        _accountName = eLem.getChild(2).getChild("accountName").stringValue();
	        _accountNameField.setText(_accountName);
	        _email =  eLem.getChild(2).getChild("email").stringValue();
	        _emailField.setText(_email);
	        // Only an empty stored password leaves the password fields blank; any other value
	        // shows the placeholder.
	        if(!"".equals(eLem.getChild(2).getChild("password").stringValue())){
	        	_enterPasswordField.setText(PASSWORD_PLACEHOLDER);
	        	_reEnterPasswordField.setText(PASSWORD_PLACEHOLDER);
	        }
	      }	     	 
	    }
	   // Listeners are added after the fields are filled, so loading fires no validation and Ok
	   // stays disabled. The mode is set last, so edit behavior starts only after loading.
	   addDocListener();
	   _mode = "EDIT_MODE";
	}
  
  /** Builds the GUI for this dialog
  */
  @Override
  public void buildGUI(){
  	// The target is taken from the owning panel, which must be an InternalAccountsManagement or
  	// this cast fails.
  	_target = ((InternalAccountsManagement)_panel)._target;
    JPanel mainDialog =  (JPanel)getContentPane();
    mainDialog.setLayout( new BorderLayout(0, 15));
    mainDialog.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
    mainDialog.add( buildPanel(), BorderLayout.CENTER);
    JScrollPane scrollPane = new JScrollPane(buildPanel());
    scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
    mainDialog.add(scrollPane);

    JPanel buttonPanel = new JPanel( new FlowLayout(FlowLayout.RIGHT, 5, 0)); 

    _resetButton = new MVPButton( "Reset" );
    _resetButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
    	  reset();
    	  // The buttons are disabled after reset() because its setText calls fire document events,
    	  // and those events enable Reset again and may enable Ok.
    	  _applyButton.setEnabled(false);
    	  _resetButton.setEnabled(false);
      }
    });
    _resetButton.setEnabled(false);
    // Build button panel
    _applyButton = new MVPButton( "Ok" );
    _applyButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // applyAction only posts the work to the conduit, so the dialog closes without waiting for
        // the remote calls. onDialogClose then detaches the document listeners.
        applyAction();
        dispose();
        onDialogClose();
      }
    });
    _applyButton.setEnabled(false);
    buttonPanel.add( _applyButton );
    buttonPanel.add( _resetButton );
    

    _cancelButton = new MVPButton( "Cancel" );
    _cancelButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // Cancel closes the dialog without building or sending any settings.
        dispose();
        onDialogClose();
      }
    });
    buttonPanel.add( _cancelButton );

    mainDialog.add( buttonPanel, BorderLayout.SOUTH);

    setDialogTitle();
    pack();
    this.setSize( _dim.width, _dim.height);

    // Center the dialog on the primary display
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension dim = toolkit.getScreenSize();
    // This centers the dialog using its configured size. For example, a 1920x1080 screen and a
    // 400x500 dialog place it at (760, 290).
    this.setLocation((dim.width - _dim.width)/2, (dim.height - _dim.height)/2);
  }
  
  /**
   * Add mode blanks every text and password field in the account panel. Edit mode restores the
   * loaded values and puts the placeholder back in both password fields.
   */
  protected void reset() {
	if(_mode.equals("ADD_MODE")) {
		// Only the direct children of _accountInfoPanel are visited; the group list sits inside a
		// scroll pane, so its selection is left as it is.
		Component [] comps = _accountInfoPanel.getComponents();
		MDTextField txt =null;
		for(int i=0;i<comps.length;i++ ){
			Component comp = comps[i];
			
			
			try{
				if (comp instanceof MDTextField)
				{
					try{
							txt = (MDTextField)comp;
							txt.setText("");
						}
					catch(Exception e){}
				}
				else if (comp instanceof MDPasswordField)
				{
					try{
							MDPasswordField pwd = (MDPasswordField)comp;
							pwd.setText("");
						}
					catch(Exception e){}
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	else {
		_userIdField.setText(_userID);
		_accountNameField.setText(_accountName);
		_emailField.setText(_email);
    	_enterPasswordField.setText(PASSWORD_PLACEHOLDER);
    	_reEnterPasswordField.setText(PASSWORD_PLACEHOLDER);
	}
	_applyButton.setEnabled(false);
	}
  
  /** Creates the account information panel */
  @Override
  protected JPanel buildPanel() {
	  
	  	// Builds a GridBag form with labels in column 0 and inputs in column 1. The indicator
	  	// light sits in column 2 beside the re-enter field.
	  	_accountInfoPanel = new JPanel();
	  	_accountInfoPanel.setLayout(new GridBagLayout());
	  	_accountInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
	  	_accountInfoPanel.setBackground( Color.white );
        MVPLabel accountName = new MVPLabel("AccountName");
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 2, 5, 2);
        
        _accountInfoPanel.add(accountName, c);
        
        _accountNameField = new MDTextField("");
        _accountNameField.setDocument( new LimitInputCharactersDocument(128));
        _accountNameField.setPreferredSize(new Dimension(100,20));
        _accountNameField.setMaximumSize(new Dimension(100,20));
        _accountNameField.setMinimumSize(new Dimension(100,20));
        c.gridx = c.gridx+1;
        c.insets = new Insets(5, 2, 5, 2);

        _accountInfoPanel.add(_accountNameField, c);
        
        c.gridx = 0;
        c.gridy = c.gridy+1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        MVPLabel userId = new MVPLabel("UserID");
        c.insets = new Insets(5, 2, 5, 2);
        _accountInfoPanel.add(userId, c);

        _userIdField = new MDTextField("");
        _userIdField.setDocument( new LimitInputCharactersDocument(128));
        _userIdField.setPreferredSize(new Dimension(100,20));
        _userIdField.setMaximumSize(new Dimension(100,20));
        _userIdField.setMinimumSize(new Dimension(100,20));
        
        c.gridx = c.gridx + 1;
        c.insets= new Insets(5, 2, 5, 2);
        _accountInfoPanel.add(_userIdField, c);

        c.gridx = 0;
        c.gridy = c.gridy+1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        	MVPLabel securityPassword = new MVPLabel("SecurityPassword");
        	c.insets= new Insets(5, 2, 5, 2);
        c.gridx = 0;
        c.gridy = c.gridy+1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
            _accountInfoPanel.add(securityPassword, c);

            _enterPasswordField = new MDPasswordField("");
            _enterPasswordField.setDocument( new LimitInputCharactersDocument(128));
            // Only the first password field gets the focus listener; in edit mode, focusing it
            // clears both password fields.
            _enterPasswordField.addFocusListener(this);
            _enterPasswordField.setPreferredSize(new Dimension(100,20));
            _enterPasswordField.setMaximumSize(new Dimension(100,20));
            _enterPasswordField.setMinimumSize(new Dimension(100,20));
            
            c.gridx = c.gridx+ 1;
            c.weightx = 1;
            c.insets = new Insets(5, 2, 5, 2);
            _accountInfoPanel.add(_enterPasswordField, c);

        c.gridx = 0;
        c.gridy = c.gridy+1;

        c.anchor = GridBagConstraints.NORTHWEST;

        MVPLabel retypePassword = new MVPLabel("ReEnterPassword");
        _accountInfoPanel.add(retypePassword, c);

        _reEnterPasswordField = new MDPasswordField("");
        _reEnterPasswordField.setDocument( new LimitInputCharactersDocument(128));
        _reEnterPasswordField.setPreferredSize(new Dimension(100,20));
        c.gridx = c.gridx+1;
        c.insets = new Insets(5, 2, 5, 2);
        _accountInfoPanel.add(_reEnterPasswordField, c);
        
        // Validation turns this light green or red to show whether the two passwords are
        // consistent.
        _light1 = new IndicatorLight(Color.green);
        c.gridx = c.gridx+1;
        
        c.insets = new Insets(5, 2, 5, 2);
        _accountInfoPanel.add(_light1, c);
        
        c.gridx = 0;
        c.gridy = c.gridy+1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        MVPLabel email = new MVPLabel("E-mail");
        c.insets= new Insets(5, 2, 5, 2);

        _accountInfoPanel.add(email, c);
        
        _emailField = new MDTextField("");
        _emailField.setDocument( new LimitInputCharactersDocument(128));
        _emailField.setPreferredSize(new Dimension(100,20));
        _emailField.setMaximumSize(new Dimension(100,20));
        _emailField.setMinimumSize(new Dimension(100,20));
        c.gridx = c.gridx+1;
        c.insets= new Insets(5, 2, 5, 2);
        _accountInfoPanel.add(_emailField,c);
        
        MVPLabel groupnames = new MVPLabel("Groups");
        c.insets= new Insets(5, 2, 5, 2);
        
        c.gridx = 0;
        c.gridy = c.gridy+1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;        
        
        _accountInfoPanel.add(groupnames,c);
        
        // The keys of this map do not matter here; each value's string becomes one list entry.
        Element internalGroupMap = ((InternalAccountsManagement)_panel)._groupNumberToFriendlyNameMap;
        ElementIterator iter = internalGroupMap.iterator();
        _listModel = new SortedListModel();
        while (iter.hasNext()){
        	Element el = iter.next();
        	_listModel.addItem(el.stringValue());
        }	
        		
        
        _groupList = new MVPList(_listModel);
        
        ListSelectionListener lsl = new ListSelectionListener(){
	      	  public void valueChanged(ListSelectionEvent e) {
	       		// Intermediate events during a drag are skipped, so the list is rebuilt once per
	       		// final selection.
	       		if(e.getValueIsAdjusting()==false){
	                    JList source = (JList) e.getSource();
	                    int[] si = source.getSelectedIndices();
	                    Object[] os = source.getSelectedValues();
	                    Element groupNumberElem = ((InternalAccountsManagement)_panel)._friendlyNameTogroupNumberMap;
	                    // The whole selection is rebuilt each time, so _selectedGroup always
	                    // matches the current selection. Each entry is a map whose groupNumber
	                    // child comes from the panel's friendly-name-to-number map.
	                    _selectedGroup = new ListElem();
	                   for(int index =0; index<si.length;index++){
	                    	MapElem s = new MapElem();
	                    	Object friendlyName = os[index];
	                    	Element groupNumbetElement = groupNumberElem.getChild(friendlyName.toString());
	                    	s.addChild("groupNumber", groupNumbetElement);
	                    	_selectedGroup.add(s);
	                    }
	                    // In edit mode, changing groups enables Ok on its own, without the field
	                    // checks in the document listeners.
	                    if("EDIT_MODE".equals(_mode))
	                    	_applyButton.setEnabled(true);
	            }
	      	  }
	   };

		 _groupList.addListSelectionListener(lsl);
		 InnerScrollPane databaseListPane = new InnerScrollPane(_groupList, false);
		 databaseListPane.setPreferredSize(new Dimension(100, 200));
		 databaseListPane.setMaximumSize(new Dimension(100, 200));
		 databaseListPane.setMinimumSize(new Dimension(100, 200));
		 c.gridx = c.gridx+1;
		 c.insets= new Insets(5, 2, 5, 2);
	     _accountInfoPanel.add(databaseListPane, c);


    repaint();    
    return _accountInfoPanel;
  }
  
  /**
   * In edit mode this replaces the placeholder with empty text, so the user types a new password
   * into both fields.
   */
  public void focusGained(FocusEvent e) {
		if("EDIT_MODE".equals(_mode)){
		    _enterPasswordField.setText("");
		    _reEnterPasswordField.setText("");
		}
	}

	public void focusLost(FocusEvent e){
		// The listener is removed on the first focus loss, so clearing happens only the first time
		// the field is focused.
		_enterPasswordField.removeFocusListener(this);
	}

  /**
   * The dialog itself is the one listener on all five documents; any edit runs the same
   * validation.
   */
  private void addDocListener() {
	  _userIdField.getDocument().addDocumentListener(this);
	  _emailField.getDocument().addDocumentListener(this);
	  _enterPasswordField.getDocument().addDocumentListener(this);	
	  _reEnterPasswordField.getDocument().addDocumentListener(this);
	  _accountNameField.getDocument().addDocumentListener(this);
  }

  private void removeDocListener() {

	  _userIdField.getDocument().removeDocumentListener(this);
	  _emailField.getDocument().removeDocumentListener(this);
	  _accountNameField.getDocument().removeDocumentListener(this);
	  _enterPasswordField.getDocument().removeDocumentListener(this);
	  _reEnterPasswordField.getDocument().removeDocumentListener(this);

  }
  
  /** Sets the title on the dialog
  */
  @Override
  protected void setDialogTitle() {
    setTitle(getString("InternalAccount"));
  }
  
  @Override
  protected void onDialogClose() {
    // Undoes addDocListener so the closed dialog no longer receives document events.
    removeDocListener();
  }

/**
 * Every value is trimmed. password and password2 are both sent, so the receiver gets the raw pair.
 * Group selections are added only after a selection event.
 */
private MapElem createSettings(){
	MapElem settings = new MapElem();
	settings.addChild("accountName", new StringElem((_accountNameField.getText().trim())));
	settings.addChild("username", new StringElem(_userIdField.getText().trim()));
	settings.addChild("email", new StringElem(_emailField.getText().trim()));
	settings.addChild("password", new StringElem(_enterPasswordField.getText().trim()));
	settings.addChild("password2", new StringElem(_reEnterPasswordField.getText().trim()));

	if(_selectedGroup != null)
		settings.addChild("selectedGroups", _selectedGroup);
	
	return settings;
}
/**  Method is invoked when the Ok button
  * is clicked.  Sends the account settings
  * to each target device, creating or
  * modifying the account depending on the mode.
  */
 @Override
 protected void applyAction() {
	 // Both branches post a task that marks the panel busy and posts a status message. The task
	 // then calls the device for each target and finally sends not-busy and refresh once, after
	 // all targets are done.
	 if("EDIT_MODE".equals(_mode))
	 {
	  _conduit.post(new Runnable(){
	    	public void run(){
	    		((InternalAccountsManagement)_panel).eventOccurred( this,new String(), MVEventListener.EVENT_BUSY);
	    		((InternalAccountsManagement)_panel).eventOccurred( this, new String(getString("ModifyingInternalAccount")), MVEventListener.EVENT_STATUSMESSAGE);
	    		 
	    	   	ListElem targetList = new ListElem();
				String deviceName = "";
				// For example, "devA;devB" yields two targets. Empty tokens are skipped, so
				// ";;devA" yields only devA.
				StringTokenizer st = new StringTokenizer(_target,";");
				while (st.hasMoreTokens())
				{
					targetList.add(new StringElem(st.nextToken()));
				}
				Enumeration enumx = targetList.getChildren();
	    		Element result = new MapElem();
				// Each target is handled on its own: a failure is reported and the loop continues
				// with the next device.
				while (enumx.hasMoreElements())
		    	{
		    		String targetName = ((Element)enumx.nextElement()).stringValue();
		    		// The result is reset for each target, so if the call throws, no "data" child
		    		// exists and no success or code message is shown for that device.
		    		result = new MapElem();
				try{
					// If getName fails, deviceName falls back to the target name.
					deviceName = _conduit.callMethod(targetName,"getName", new ListElem()).stringValue();
			    }
			     catch(Exception e){
			    	 deviceName = targetName;
			     }
			     				
			    try {
		    		// The arguments are the target, the new settings, and the username loaded at
		    		// construction, which may differ from the edited username field.
		    		result =  _conduit.callMethod("securityConfig", "modifyInternalAccount", new ListElem().add(new StringElem(targetName)).add(createSettings()).add(new StringElem(_userID)));

		    	}
		    		catch(MethodException e) {
		    	    ((InternalAccountsManagement)_panel).eventOccurred( this,new String(getString("ErrorModifyingInternalAccount")+":"+deviceName), MVEventListener.EVENT_ERRORMESSAGE);
		    	    e.printStackTrace();
		    	} catch (Exception e) {
		    	    ((InternalAccountsManagement)_panel).eventOccurred( this,new String(getString("ErrorModifyingInternalAccount")+":"+deviceName), MVEventListener.EVENT_ERRORMESSAGE);
		    	    e.printStackTrace();
		    	}

		    	// The first entry under "data" is the response code. Zero posts a success status,
		    	// and any other code goes to the panel's throwMessage together with the device
		    	// name.
		    	if(result.hasChild("data")) {
					if(result.getChild("data").hasChild(0)) {
						int responseCode = result.getChild("data").getChild(0).intValue();
						if(responseCode == 0){//modified success
							((InternalAccountsManagement)_panel).eventOccurred( this,new String(getString("InternalAccountModifiedSuccess")+":"+deviceName), MVEventListener.EVENT_STATUSMESSAGE);
						} 
						else{
							((InternalAccountsManagement)_panel).throwMessage(responseCode, deviceName);
						}
					}
				}
		    	}	
                ((InternalAccountsManagement)_panel).eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY);
				((InternalAccountsManagement)_panel).eventOccurred( this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);   	
	    	}
	    	});
	 }
	 else
	 {
		  _conduit.post(new Runnable(){
		    	public void run(){
		    		((InternalAccountsManagement)_panel).eventOccurred( this,new String(), MVEventListener.EVENT_BUSY);
		    		((InternalAccountsManagement)_panel).eventOccurred( this, new String(getString("CreatingInternalAccount")), MVEventListener.EVENT_STATUSMESSAGE);
		    		 
		    	   	ListElem targetList = new ListElem();
					String deviceName = "";
					StringTokenizer st = new StringTokenizer(_target,";");
					while (st.hasMoreTokens())
					{
						targetList.add(new StringElem(st.nextToken()));
					}
					Enumeration enumx = targetList.getChildren();
		    		Element result = new MapElem();
					while (enumx.hasMoreElements())
			    	{
			    		String targetName = ((Element)enumx.nextElement()).stringValue();
			    		result = new MapElem();
		    		try{
						deviceName = _conduit.callMethod(targetName,"getName", new ListElem()).stringValue();
				    }
				     catch(Exception e){
				    	 deviceName = targetName;
				     }
				     				
				    try {
			    		// Unlike the modify call, the settings are wrapped in a list and no
			    		// previous username is sent.
			    		result =  _conduit.callMethod("securityConfig", "setInternalAccount", new ListElem().add(new StringElem(targetName)).add(new ListElem().add(createSettings())));
			    	}
			    		catch(MethodException e) {
			    	    ((InternalAccountsManagement)_panel).eventOccurred( this,new String(getString("ErrorCreatingInternalAccount")+":"+deviceName), MVEventListener.EVENT_ERRORMESSAGE);
			    	    e.printStackTrace();
			    	} catch (Exception e) {
			    	    ((InternalAccountsManagement)_panel).eventOccurred( this,new String(getString("ErrorCreatingInternalAccount")+":"+deviceName), MVEventListener.EVENT_ERRORMESSAGE);
			    	    e.printStackTrace();
			    	}

			    	if(result.hasChild("data")) {
						if(result.getChild("data").hasChild(0)) {
							int responseCode = result.getChild("data").getChild(0).intValue();
							if(responseCode == 0){//created success
								((InternalAccountsManagement)_panel).eventOccurred( this,new String(getString("InternalAccountCreatedSuccessfully")+":"+deviceName), MVEventListener.EVENT_STATUSMESSAGE);
							} 
							else{
								((InternalAccountsManagement)_panel).throwMessage(responseCode, deviceName);
							}
						}
					}
			    	}	
                    ((InternalAccountsManagement)_panel).eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY);
					((InternalAccountsManagement)_panel).eventOccurred( this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);   	
		    	}
		    	});
	}


}
/**
 * Looks up display text in the shared label bundle by key.
 */
private String getString(String str){
	return VisualProxy._labels.getString(str);
}
/**
 * Recomputes the form state from the current field text. The light is green unless the first
 * password is not the placeholder, either password is non-empty, and the two do not match or the
 * length is outside 8..128. Ok needs a green light, a non-empty name and user ID, and an e-mail
 * and a password where required, and it stays disabled while the placeholder is in the first
 * field.
 */
public void changedUpdate(DocumentEvent arg0) {
	int numberOfEmptyBoxes = 1;
	int emailCheck = requireEmailAddresses?0:1;
	int passwordCheck = requirePasswords?0:1;
	int passwordResetCheck = 0;
	
    String passwordVal1 = _enterPasswordField.getText().trim();
	String passwordVal2 = _reEnterPasswordField.getText().trim();
	String accountName = _accountNameField.getText().trim();
	String userID = _userIdField.getText().trim();
	String email = _emailField.getText().trim();
	
	if (passwordCheck==0)
	{
		// A required password counts as given only when both fields are non-empty and the first is
		// not the placeholder.
		if (!passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER) && !"".equals(passwordVal1) && !"".equals(passwordVal2))
		{
			passwordCheck=1;
		}
		else 
		{
			passwordCheck=0;
		}
	}
	if (passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER))
	{
		passwordResetCheck=1;
	}
	if (emailCheck == 0)
	{
		if ("".equals(email))
		{
			emailCheck = 0;
		}
		else
		{
			emailCheck = 1;
		}
	}
	if (!passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER) && (!"".equals(passwordVal1) || !"".equals(passwordVal2)))
	{
		// For example, "abcdefgh" twice gives 8 characters, which passes and turns the light
		// green. "abc" twice or "abcdefgh" with "abcdefgi" turns it red. Two empty fields skip
		// this check and stay green.
		numberOfEmptyBoxes = passwordVal1.equals(passwordVal2)==true?
							(passwordVal1.length()>7 && passwordVal1.length()<129)==true? 1:0:0;
	}

	_light1.setColor(numberOfEmptyBoxes == 1?Color.green:Color.red);
	_applyButton.setEnabled(numberOfEmptyBoxes == 0?false: !"".equals(accountName) && !"".equals(userID) && emailCheck ==1 && passwordCheck ==1 && passwordResetCheck == 0);
	// Any edit enables Reset, even an edit that leaves the form invalid.
	_resetButton.setEnabled(true);

}

/**
 * Uses the same rules as changedUpdate, so typed input is validated after each keystroke.
 */
public void insertUpdate(DocumentEvent arg0) {
	int numberOfEmptyBoxes = 1;
	int emailCheck = requireEmailAddresses?0:1;
	int passwordCheck = requirePasswords?0:1;
	int passwordResetCheck = 0;
	
    String passwordVal1 = _enterPasswordField.getText().trim();
	String passwordVal2 = _reEnterPasswordField.getText().trim();
	String accountName = _accountNameField.getText().trim();
	String userID = _userIdField.getText().trim();
	String email = _emailField.getText().trim();
	
	if (passwordCheck==0)
	{
		if (!passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER) && !"".equals(passwordVal1) && !"".equals(passwordVal2))
		{
			passwordCheck=1;
		}
		else 
		{
			passwordCheck=0;
		}
	}
	if (passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER))
	{
		passwordResetCheck=1;
	}
	if (emailCheck == 0)
	{
		if ("".equals(email))
		{
			emailCheck = 0;
		}
		else
		{
			emailCheck = 1;
		}
	}
	if (!passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER) && (!"".equals(passwordVal1) || !"".equals(passwordVal2)))
	{
		numberOfEmptyBoxes = passwordVal1.equals(passwordVal2)==true?
							(passwordVal1.length()>7 && passwordVal1.length()<129)==true? 1:0:0;
	}

	_light1.setColor(numberOfEmptyBoxes == 1?Color.green:Color.red);
	_applyButton.setEnabled(numberOfEmptyBoxes == 0?false:!"".equals(accountName) && (!"".equals(userID)) && emailCheck ==1 && passwordCheck ==1 && passwordResetCheck == 0);
	_resetButton.setEnabled(true);

}

/**
 * Uses the same rules as the other two handlers, except for the required-password test below.
 */
public void removeUpdate(DocumentEvent arg0) {
	int numberOfEmptyBoxes = 1;
	
	int emailCheck = requireEmailAddresses?0:1;
	int passwordCheck = requirePasswords?0:1;
	int passwordResetCheck = 0;
	
	    String passwordVal1 = _enterPasswordField.getText().trim();
		String passwordVal2 = _reEnterPasswordField.getText().trim();
		String accountName = _accountNameField.getText().trim();
		String userID = _userIdField.getText().trim();
		String email = _emailField.getText().trim();
	
	if (passwordCheck==0)
	{
		// Here the placeholder is not excluded, but passwordResetCheck still keeps Ok disabled
		// while the first field holds it.
		if (!"".equals(passwordVal1) && !"".equals(passwordVal2))
		{
			passwordCheck=1;
		}
		else 
		{
			passwordCheck=0;
		}
	}
	if (passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER))
	{
		passwordResetCheck=1;
	}
	if (emailCheck == 0)
	{
		if ("".equals(email))
		{
			emailCheck = 0;
		}
		else
		{
			emailCheck = 1;
		}
	}
	if (!passwordVal1.equals(InternalAccount.PASSWORD_PLACEHOLDER) && (!"".equals(passwordVal1) || !"".equals(passwordVal2)))
	{
		numberOfEmptyBoxes = passwordVal1.equals(passwordVal2)==true?
							(passwordVal1.length()>7 && passwordVal1.length()<129)==true? 1:0:0;
	}
	_light1.setColor(numberOfEmptyBoxes == 1?Color.green:Color.red);
	_applyButton.setEnabled(numberOfEmptyBoxes == 0?false:!"".equals(accountName) &&(!"".equals(userID)) && emailCheck ==1 && passwordCheck ==1 && passwordResetCheck == 0);
	_resetButton.setEnabled(true);

	
}
}
