/*
 * Dialog for creating or editing a named password entry on the targets listed in a
 * semicolon-separated string. This class listens to the documents of the fields built in
 * buildPanel, and each text change or admin-box toggle reruns the same check, which colours the
 * indicator light and enables the apply button. The constructor without event state leaves the
 * mode as add. The one with event state switches to edit, fills in the name and puts
 * PASSWORD_PLACEHOLDER in both password fields, and the first focus on the password field clears
 * them. Applying posts a background job that calls setPassword or modifyPassword on the
 * securityConfig service for each target and reports each result to the owning
 * PasswordConfiguration panel.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MDPasswordField;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CreateNewPassword extends AbstractDialog implements DocumentListener, FocusListener{
	private static final long serialVersionUID = 6385478525436753569L;
	protected MVPLabel _label;

	protected JPanel _createCertPanel;

	/**
	 * Semicolon-separated target ids; applyAction splits this string and makes one service call
	 * per token, so "a;b" yields two calls.
	 */
	protected String _target;

	protected File _licFile;
	
	protected IndicatorLight _light1;
	
	protected MDPasswordField _reEnterPasswordField;
	
	protected MDTextField	_nameField;
	
	MVPCheckBox adminPinCheck;
	
	protected MDPasswordField _enterPasswordField;
	
	String pin = "";
	
	String name = "";
	
	/**
	 * Either "ADD_MODE" or "EDIT_MODE"; only the event-state constructor switches it, and
	 * focusGained and applyAction branch on it.
	 */
	String _mode = "ADD_MODE";
	
	boolean isAdminPassword = false;
	
	IntegerElem instanceId;
	
	/**
	 * Shown in both password fields in edit mode in place of a real password; the validation
	 * treats it as unchanged, so the light stays green but the apply button stays off.
	 */
	public static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
	
	public CreateNewPassword(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension dimension, String target){        
		super(frame, conduit, panel, dimension);
		_target = target;	
		addDocListener();
	}
	
	/**
	 * Edit-mode constructor. Child 2 of eventState must hold name, isAdminPassword and instanceId.
	 * The fields are filled before addDocListener runs, so these setText calls do not trigger the
	 * document validation.
	 */
	public CreateNewPassword(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension dimension, String target, Element eventState){
		super(frame, conduit, panel, dimension);
		_target = target;
		
		if(eventState != null){
			if(eventState.hasChild(2))
			{
				name = eventState.getChild(2).getChild("name").stringValue();
				isAdminPassword =eventState.getChild(2).getChild("isAdminPassword").booleanValue();
				instanceId = (IntegerElem)eventState.getChild(2).getChild("instanceId");								
				// The fields are used right after super returns, so they must already have been
				// created by then.
				_nameField.setText(name);
				_enterPasswordField.setText(PASSWORD_PLACEHOLDER);
				_reEnterPasswordField.setText(PASSWORD_PLACEHOLDER);
				adminPinCheck.setSelected(isAdminPassword);
			}
		}		
		_mode = "EDIT_MODE";
		addDocListener();
		
		// While the placeholder remains in the first password field, changing only the name or the
		// admin box never enables apply, so every edit needs a newly typed password.
		_applyButton.setEnabled(false);			
		
	}
		
	protected JPanel buildPanel(){
		_createCertPanel = new JPanel();
        _createCertPanel.setLayout(new GridBagLayout());
        _createCertPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,0));
        _createCertPanel.setBackground(Color.white);       
        
        //Create Configuration Name panel
        MVPLabel nameLabel = new MVPLabel("ConfigurationName");  
                      
       GridBagConstraints gbc2 = new GridBagConstraints(); 
       gbc2.anchor = GridBagConstraints.NORTHWEST; 
       gbc2.gridx = 0; 
       gbc2.gridy = 0;
       gbc2.insets = new Insets(5, 2, 5, 2);
       
       _createCertPanel.add(nameLabel, gbc2);
        
               
        _nameField = new MDTextField("");
    	//Added to specify validation 
       	LimitInputCharactersDocument document = new LimitInputCharactersDocument(128);    	
   	   	// Each of the three fields gets its own document, and addDocListener later attaches to
   	   	// these document objects, so a document set after that point would not be validated.
   	   	_nameField.setDocument(document);
       
        _nameField.setPreferredSize(new Dimension(100, 20));
        gbc2.gridx++;                                  
		gbc2.insets = new Insets(5, 2, 5, 2);
		_createCertPanel.add(_nameField, gbc2);		

        //Enter password panel
        gbc2.gridx = 0; 
        gbc2.gridy++;   
        gbc2.weightx =1.0;
        gbc2.anchor = GridBagConstraints.NORTHWEST;          
        MVPLabel enterPasswordLabel = new MVPLabel("SecurityPassword");             
        _createCertPanel.add(enterPasswordLabel, gbc2);
        
                
        _enterPasswordField = new MDPasswordField("");
        
       	//Added to specify validation   	 
       	LimitInputCharactersDocument document2 = new LimitInputCharactersDocument(128);   	 
       	_enterPasswordField.setDocument(document2);   
      	// Only the first password field clears the placeholder on focus; see focusGained and
      	// focusLost.
      	_enterPasswordField.addFocusListener(this);
       	
        _enterPasswordField.setPreferredSize(new Dimension(100, 20));
        _enterPasswordField.setMaximumSize(new Dimension(100, 20));
        _enterPasswordField.setMinimumSize(new Dimension(100, 20));
        gbc2.gridx++;   
        gbc2.weightx =1.0; 
        gbc2.insets = new Insets(5, 2, 5, 2);
        _createCertPanel.add(_enterPasswordField, gbc2);
        
		// Start add password fields for re-enter password
		gbc2.gridx = 0; 
        gbc2.gridy++;       
        gbc2.anchor = GridBagConstraints.NORTHWEST;          
        MVPLabel reEnterPasswordLabel = new MVPLabel("ReEnterPassword");
        _createCertPanel.add(reEnterPasswordLabel, gbc2);
        
        _reEnterPasswordField = new MDPasswordField("");
        //Added to specify validation    
       	LimitInputCharactersDocument document1 = new LimitInputCharactersDocument(128);
       	_reEnterPasswordField.setDocument(document1);

        _reEnterPasswordField.setPreferredSize(new Dimension(100, 20));
        gbc2.gridx++;                                  
		gbc2.insets = new Insets(5, 2, 5, 2);
		_createCertPanel.add(_reEnterPasswordField, gbc2);
		
		//Draw indicator light1
		_light1 = new IndicatorLight(Color.green);
		gbc2.gridx++;                                  
		gbc2.insets = new Insets(5, 2, 5, 2);
		_createCertPanel.add(_light1, gbc2);
		
		
        //Add admin password checkbox
        gbc2.gridx =1;
        gbc2.gridy++;   
        adminPinCheck = new MVPCheckBox("AdminPassword");
        adminPinCheck.setBackground(Color.white);
        // Toggling the admin box reruns validation so the apply button reflects the current field
        // contents.
        adminPinCheck.addItemListener(new ItemListener(){
    		public void itemStateChanged(ItemEvent e){
    			validateThis();        			
    			}
        });
        _createCertPanel.add(adminPinCheck, gbc2);
		
		this.repaint();			
	    return _createCertPanel;
	}
		
	public void focusGained(FocusEvent e1)
	{
		// In edit mode, focusing the password field wipes both placeholder fields so the user
		// types a fresh password; apply then stays off until both entries match.
		if("EDIT_MODE".equals(_mode)){
			_enterPasswordField.setText("");
			_reEnterPasswordField.setText("");
		}
	}
	
	public void focusLost(FocusEvent e1)
	{
		// Removing the listener on the first focus loss makes the clearing a one-time step, and
		// later focus keeps whatever the user typed.
		_enterPasswordField.removeFocusListener(this);
	}
	
	private void addDocListener()
	{
		_nameField.getDocument().addDocumentListener(this);		
		_reEnterPasswordField.getDocument().addDocumentListener(this);
        _enterPasswordField.getDocument().addDocumentListener(this);
	}
	
	/**
	 * Undoes addDocListener; it is called on dialog close so the field documents stop calling back
	 * into this dialog.
	 */
	private void removeDocListener()
	{
		_nameField.getDocument().removeDocumentListener(this);
		_reEnterPasswordField.getDocument().removeDocumentListener(this);		
		_enterPasswordField.getDocument().removeDocumentListener(this);
	}
	
	protected void setDialogTitle(){
		setTitle(getString("PasswordSetup"));
	}	
	
	protected void onDialogClose(){
		removeDocListener();
	}
	
	protected void applyAction(){		

		if("EDIT_MODE".equals(_mode)){
			// The work runs as a job posted to the conduit rather than in the event handler. It
			// starts with EVENT_BUSY and ends with EVENT_NOTBUSY and EVENT_REFRESH_RESOURCES, and
			// exceptions from the service calls are caught inside the loop so one failing target
			// does not stop the rest.
			_conduit.post(new Runnable(){
				public void run(){						
					((PasswordConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
					((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("ModifyingPasswordConfiguration")), MVEventListener.EVENT_STATUSMESSAGE);
					ListElem targetList = new ListElem();
					String name = "";
					String methodName = "modifyPassword";
					StringTokenizer tokens = new StringTokenizer(_target, ";");
					
					while(tokens.hasMoreTokens()){
						targetList.add(new StringElem(tokens.nextToken()));
					}
					Enumeration children = targetList.getChildren();
					Element out = new MapElem();
					MapElem data = new MapElem();
					// One data map is built once from the trimmed field values and sent to every
					// target.
					data.addChild("name", new StringElem(_nameField.getText().trim()));
					data.addChild("password", new StringElem(_enterPasswordField.getText().trim()));
					data.addChild("password2", new StringElem(_reEnterPasswordField.getText().trim()));
					
					if(adminPinCheck.isSelected())
						data.addChild("isAdminPassword", BooleanElem.TRUE);
					else
						data.addChild("isAdminPassword", BooleanElem.FALSE);						
			
					while(children.hasMoreElements()){
						String target = ((Element)children.nextElement()).stringValue();
											
						// On a getName failure the target id is used and the password call still
						// goes ahead. The name is only used in messages.
						try{
							name = _conduit.callMethod(target, "getName", new ListElem()).stringValue();											
						}catch(Exception e){
							name = target;
						}
						
						// Resetting out before the call means a failed call leaves an empty map,
						// so the result check below is skipped for that target instead of reusing
						// the previous target's reply.
						out = new MapElem();
						try {
							// The third argument is the field CreateNewPassword.this.name, not the
							// local display name; it still holds the name read from the event
							// state even after the name field is edited.
							out = _conduit.callMethod("securityConfig", methodName, new ListElem().add(new StringElem(target)).add(data).add(new StringElem(CreateNewPassword.this.name)));
							
						}catch (MethodException me1){
							((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("ErrorModifyingPassword")+":" +name), MVEventListener.EVENT_ERRORMESSAGE);
							me1.printStackTrace();
						}catch (Exception e1){
							((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("ErrorModifyingPassword")+":" +name), MVEventListener.EVENT_ERRORMESSAGE);
							e1.printStackTrace();
						}
						
						// The reply carries an error code at data[0]. A code of 0 reports success
						// with the target's display name, and any other value goes to
						// throwMessage.
						if(out.hasChild("data") && out.getChild("data").hasChild(0)){
							int errorCode = out.getChild("data").getChild(0).intValue();
							
							if(errorCode == 0)
								((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("PasswordModifiedSuccess")+":" + name), MVEventListener.EVENT_STATUSMESSAGE);
							else
								((PasswordConfiguration)_panel).throwMessage(errorCode, name);							
						}	
					}				
					
					((PasswordConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);			
					((PasswordConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);					
					
				}
			});	
			
		}else
		{
			_conduit.post(new Runnable(){
				public void run(){
					((PasswordConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
					((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("CreatingPassword")), MVEventListener.EVENT_STATUSMESSAGE);
					ListElem out_args = new ListElem();
					String name = "";
					String methodName = "setPassword";
					StringTokenizer tokens = new StringTokenizer(_target, ";");
					
					while(tokens.hasMoreTokens()){
						out_args.add(new StringElem(tokens.nextToken()));
					}
					Enumeration children = out_args.getChildren();
					Element out = new MapElem();
					MapElem data = new MapElem();
					data.addChild("name", new StringElem(_nameField.getText().trim()));
					data.addChild("password", new StringElem(_enterPasswordField.getText().trim()));
					data.addChild("password2", new StringElem(_reEnterPasswordField.getText().trim()));
					
					if(adminPinCheck.isSelected())
						data.addChild("isAdminPassword", BooleanElem.TRUE);
					else
						data.addChild("isAdminPassword", BooleanElem.FALSE);						
			
					while(children.hasMoreElements()){
						String target = ((Element)children.nextElement()).stringValue();
											
						try{
							name = _conduit.callMethod(target, "getName", new ListElem()).stringValue();											
						}catch(Exception e){
							name = target;
						}
						
						out = new MapElem();
						try {
							// Unlike modifyPassword, setPassword takes the data map wrapped in a
							// one-element list and no original name.
							out = _conduit.callMethod("securityConfig", methodName, new ListElem().add(new StringElem(target)).add(new ListElem().add(data)));
							
						}catch (MethodException me1){
							((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("ErrorCreatingPassword")+":" +name), MVEventListener.EVENT_ERRORMESSAGE);
							me1.printStackTrace();
						}catch (Exception e1){
							((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("ErrorCreatingPassword")+":" +name), MVEventListener.EVENT_ERRORMESSAGE);
							e1.printStackTrace();
						}
						
						if(out.hasChild("data") && out.getChild("data").hasChild(0)){
							int errorCode = out.getChild("data").getChild(0).intValue();
							
							if(errorCode == 0)
								((PasswordConfiguration)_panel).eventOccurred(this, new String(getString("PasswordCreatedSuccessfully")+":" +name), MVEventListener.EVENT_STATUSMESSAGE);
							else
								((PasswordConfiguration)_panel).throwMessage(errorCode, name);							
						}	
					}				
					
					((PasswordConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);			
					((PasswordConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);					
					
				}
			});					
		}
	
	}
	
	private String getString(String key){
		return VisualProxy._labels.getString(key);		
	}
	
	/**
	 * The light is green when pwd1 is the placeholder, when both fields are empty, or when both
	 * match with a trimmed length of 8 to 128. Apply also needs a non-blank name and neither field
	 * empty or the placeholder. Example: "secret12"/"secret12" with a name enables apply,
	 * "secret1"/"secret1" (7 chars) turns the light red, and two empty fields leave the light
	 * green but apply off.
	 */
	public void validateThis(){
		String pwd1 = _enterPasswordField.getText().trim();
		String pwd2=_reEnterPasswordField.getText().trim();
		String name = _nameField.getText().trim();
		boolean test;
		boolean notEmptyOrDefaultPassword;
				
		if(pwd1.equals(PASSWORD_PLACEHOLDER)||"".equals(pwd1)||"".equals(pwd2))
			notEmptyOrDefaultPassword = false;
		else 
			notEmptyOrDefaultPassword = true;		
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER) || ("".equals(pwd1) && "".equals(pwd2)))
			test = true;
		else		
			test = (pwd1.equals(pwd2)&&pwd1.length() > 7 && pwd1.length() < 129);
												
		_light1.setColor( test ? Color.green : Color.red);		
		_applyButton.setEnabled(test && !"".equals(name) && notEmptyOrDefaultPassword);
	}
	
	/**
	 * Same check as validateThis, repeated for each document event type, so a change to the rule
	 * must be made in all four methods.
	 */
	public void changedUpdate(DocumentEvent e)
	{
		String pwd1 = _enterPasswordField.getText().trim();
		String pwd2 =_reEnterPasswordField.getText().trim();
		String name = _nameField.getText().trim();
		boolean test;
		boolean notEmptyOrDefaultPassword;
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER)||"".equals(pwd1)||"".equals(pwd2))
			notEmptyOrDefaultPassword = false;
		else 
			notEmptyOrDefaultPassword = true;
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER) || ("".equals(pwd1) && "".equals(pwd2)))
			test = true;
		else		
			test = (pwd1.equals(pwd2)&&pwd1.length() > 7 && pwd1.length() < 129);
												
		_light1.setColor( test ? Color.green : Color.red);		
		_applyButton.setEnabled(test && !"".equals(name) && notEmptyOrDefaultPassword);
	}
	
	/**
	 * Runs the same check as validateThis after text is inserted into any of the three fields.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		String pwd1 = _enterPasswordField.getText().trim();
		String pwd2 =_reEnterPasswordField.getText().trim();
		String name = _nameField.getText().trim();
		boolean test;
		boolean notEmptyOrDefaultPassword;
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER)||"".equals(pwd1)||"".equals(pwd2))
			notEmptyOrDefaultPassword = false;
		else 
			notEmptyOrDefaultPassword = true;
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER) || ("".equals(pwd1) && "".equals(pwd2)))
			test = true;
		else		
			test = (pwd1.equals(pwd2)&&pwd1.length() > 7 && pwd1.length() < 129);
												
		_light1.setColor( test ? Color.green : Color.red);		
		_applyButton.setEnabled(test && !"".equals(name) && notEmptyOrDefaultPassword);
	}
	
	/**
	 * Runs the same check after text is removed, so clearing a field to empty updates the light
	 * and the button.
	 */
	public void removeUpdate(DocumentEvent e)
	{
		String pwd1 = _enterPasswordField.getText().trim();
		String pwd2 =_reEnterPasswordField.getText().trim();
		String name = _nameField.getText().trim();
		boolean test;
		boolean notEmptyOrDefaultPassword;
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER)||"".equals(pwd1)||"".equals(pwd2))
			notEmptyOrDefaultPassword = false;
		else 
			notEmptyOrDefaultPassword = true;
		
		if(pwd1.equals(PASSWORD_PLACEHOLDER) || ("".equals(pwd1) && "".equals(pwd2)))
			test = true;
		else		
			test = (pwd1.equals(pwd2)&&pwd1.length() > 7 && pwd1.length() < 129);
												
		_light1.setColor( test ? Color.green : Color.red);		
		_applyButton.setEnabled(test && !"".equals(name) && notEmptyOrDefaultPassword);
	}
	
}
