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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Dialog for adding a PIN, or for editing one when built with existing settings; the other
 * constructor switches _mode to "EDIT_MODE".
 */
public class CreateNewPIN extends AbstractDialog implements DocumentListener, FocusListener 
{

	private static final long serialVersionUID = -9163666824637321221L;
	protected MVPLabel _label;
	protected JPanel _createCertPanel;
	protected String _target;
	protected File _licFile;
	protected IndicatorLight _light1;
	protected MDPasswordField _reEnterPinField;
	protected MDTextField _pinNameField;
	MVPCheckBox adminPinCheck;
	protected MDPasswordField _enterPinField;
	String pin = "";
	String name = "";
	
	String _mode = "ADD_MODE";
	boolean isAdminPin = false;
	
	//holds the min length of the pinnumber length
    private int pinLength;
    /**
     * Shown in both PIN fields in edit mode so the real PIN is never displayed. TextDocument lets
     * it through even though it is not numeric, and validation treats it as "unchanged".
     */
    public static String PASSWORD_PLACEHOLDER = "!@#$";
    //constraint on the password length
    private int limit = 16;

    /* Dialog for adding a new pin, with the minimum pin length to enforce */
	public CreateNewPIN (JFrame frame, OutputConduit conduit,
			             MVPanel panel, Dimension size, String target, int length) {
		// The fields are used right after super returns, so they must already be built by then.
		super(frame, conduit, panel, size);
		pinLength = length;
		_target = target;
		addDocListener();
	}


	public CreateNewPIN (JFrame frame, OutputConduit conduit,
		             MVPanel panel, Dimension size, String target, Element settings, int length) {
	    super(frame, conduit, panel, size);
	    pinLength = length;
	    _target = target;
	    
		// Child 2 of settings carries the existing entry's name and admin flag; any nonzero
		// isAdminPin value counts as true.
		if (settings != null && settings.hasChild(2)) {
			name = settings.getChild(2).getChild("name").stringValue();		
			if (settings.getChild(2).getChild("isAdminPin").intValue() == 0)
				isAdminPin = false;
			else
				isAdminPin = true;
			
			_pinNameField.setText(name);
			adminPinCheck.setSelected(isAdminPin);
			// The texts are set before addDocListener runs, so filling the fields here fires no
			// validation; line 99 sets the button state by hand instead.
			_enterPinField.setText(PASSWORD_PLACEHOLDER);
			_reEnterPinField.setText(PASSWORD_PLACEHOLDER);
		}
		addDocListener();
		// focusGained checks _mode, so it must read "EDIT_MODE" before the user can focus a field.
		_mode = "EDIT_MODE";
		_applyButton.setEnabled(false);
  }


	protected JPanel buildPanel() {

		_createCertPanel = new JPanel();
		_createCertPanel.setLayout(new GridBagLayout());
		_createCertPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,0));  //top,left,bottom,right
		_createCertPanel.setBackground(Color.white);

		MVPLabel sourceLabel = new MVPLabel("ConfigurationName");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.gridx = 0; gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(5,2,5,2);
		_createCertPanel.add(sourceLabel, gridBagConstraints);

		_pinNameField = new MDTextField("");
		// The configuration name is held to 128 characters.
		_pinNameField.setDocument(new LimitInputCharactersDocument(128));
		_pinNameField.setPreferredSize(new Dimension(100,20));
		_pinNameField.setMaximumSize(new Dimension(100,20));
		_pinNameField.setMinimumSize(new Dimension(100,20));
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5,2,5,2);
		_createCertPanel.add(_pinNameField, gridBagConstraints);
		
		gridBagConstraints.gridx=0;gridBagConstraints.gridy++;
		gridBagConstraints.weightx=1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		MVPLabel label = new MVPLabel("EnterPin");
		_createCertPanel.add(label, gridBagConstraints);


		_enterPinField = new MDPasswordField("", 8);
		// Numeric-only document with a 16 character limit; the re-enter field gets its own
		// instance with the same rules.
		_enterPinField.setDocument(createDefaultModel());
		_enterPinField.addFocusListener(this);
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5,2,5,2);
		_createCertPanel.add(_enterPinField, gridBagConstraints);

		gridBagConstraints.gridx=0;gridBagConstraints.gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		MVPLabel label2 = new MVPLabel("ReEnterPin");
		_createCertPanel.add(label2, gridBagConstraints);


		_reEnterPinField = new MDPasswordField("", 8);
		_reEnterPinField.setDocument(createDefaultModel());
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5,2,5,2);
		_createCertPanel.add(_reEnterPinField, gridBagConstraints);


		//indicator light
		_light1 = new IndicatorLight(Color.green);
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5,2,5,2);
		_createCertPanel.add(_light1, gridBagConstraints);
		
		gridBagConstraints.gridx=1;gridBagConstraints.gridy++;
		adminPinCheck = new MVPCheckBox("AdminPin");
		adminPinCheck.setBackground(Color.white);
	    
		adminPinCheck.addItemListener(new ItemListener()
		 {
		    public void itemStateChanged(ItemEvent e)
		      {
		      	// Toggling the admin flag fires no document event, so the same checks are run
		      	// here.
		      	validateThis();
		      }

		 });
		    _createCertPanel.add(adminPinCheck,gridBagConstraints);

		 repaint();
		return _createCertPanel;
	}
	
	private void addDocListener()
	{
		_enterPinField.getDocument().addDocumentListener(this);
		// The same listener is attached to all three documents, so typing in any field re-checks
		// the whole form.
		_reEnterPinField.getDocument().addDocumentListener(this);
		_pinNameField.getDocument().addDocumentListener(this);
	}
	
	private void removeDocListener()
	{
		_pinNameField.getDocument().removeDocumentListener(this);
		_reEnterPinField.getDocument().removeDocumentListener(this);
		_enterPinField.getDocument().removeDocumentListener(this);
	}
	
	/**
	* Sets the title for the dialog
	*/
	protected void setDialogTitle() {
		setTitle(getString("PinSetup"));
	}

	/**
	* implementation of focus listener :
	* Remove fake password and allows the user to enter the real password.
	*/
	public void focusGained(FocusEvent e) {
		// The placeholder is cleared from both fields together, so the user has to type and
		// confirm a new PIN.
		if ("EDIT_MODE".equals(_mode)) {
			_enterPinField.setText("");
			_reEnterPinField.setText("");
		}
	}

	/**
	* implementation of the focuslistener :
	* from here no need to listen to the focus event's so removing listener.
	*/
	public void focusLost(FocusEvent e) {
		// Only _enterPinField carries this listener, so after its first focus loss the fields are
		// never cleared again and later typing is kept.
		_enterPinField.removeFocusListener(this);
	}

	/**
	* on dialog close it will call the refresh method of PinConfiguration
	* to reshow the pin configuration panel
	*/
	protected void onDialogClose() {
		// Listeners come off before refresh, so the refreshed panel gets no callbacks from this
		// dialog's documents.
		removeDocListener();
		((PinConfiguration)_panel).refresh();
	}

	/**
	 *    event invoked when the apply button is clicked
	 */
	protected void applyAction() {
		if ("EDIT_MODE".equals(_mode)) {
			// All device calls run inside this posted task; the status events sent before and
			// after the loop bracket the whole batch.
			_conduit.post( new Runnable() {
				public void run() {
					((PinConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

					((PinConfiguration)_panel).eventOccurred(this,
					new String(getString("ModifyingPinConfiguration")), MVEventListener.EVENT_STATUSMESSAGE);

					ListElem nameList = new ListElem();
					String deviceName = "";
					// _target holds device IDs separated by ';', e.g. "d1;d2" gives two calls.
					// StringTokenizer skips empty pieces, so "d1;;d2" still gives two.
					StringTokenizer stringTok = new StringTokenizer(_target,";");
					while (stringTok.hasMoreTokens()) {
						String token = stringTok.nextToken();
						nameList.add(new StringElem(token));
					}
					Enumeration enumeration = nameList.getChildren();
					// Starts as an empty map, so when the first device's call throws, the status
					// check below finds no "data" and posts nothing more.
					Element v = new core.MapElem();
					MapElem map = new MapElem();
					map.addChild("name",new StringElem(_pinNameField.getText().trim()));
					// Apply is only enabled when this field holds something other than the
					// placeholder, so the value sent here is one the user typed.
					map.addChild("pin",new StringElem(_enterPinField.getText().trim()));
					map.addChild("pin2",new StringElem(_reEnterPinField.getText().trim()));
									
					if(adminPinCheck.isSelected()) {
						map.addChild("isAdminPin",BooleanElem.TRUE);
					}
					else {
						map.addChild("isAdminPin",BooleanElem.FALSE);
					}

					while (enumeration.hasMoreElements()) {
						String deviceID = ((Element)enumeration.nextElement()).stringValue();
						try {
							// The name is used only in status messages; a failed lookup falls back
							// to the device ID and the PIN call still goes ahead.
							deviceName = _conduit.callMethod( deviceID, "getName", new ListElem()).stringValue();
						} catch (Exception ex) {
							deviceName = deviceID;
						}

						v = new core.MapElem();
						try {
							// The third argument is the name loaded when the dialog opened. The
							// map carries the edited name, so a rename can still find the old
							// entry.
							v = _conduit.callMethod( "securityConfig", "modifyPin",
							new ListElem().add( new StringElem( deviceID )).add( map ).add(new StringElem(name)));
						} catch (MethodException me) {
							((PinConfiguration)_panel).eventOccurred(this,
							new String(getString("ErrorModifyingPin") + ":"+ deviceName), MVEventListener.EVENT_ERRORMESSAGE);
							me.printStackTrace();
						} catch (Exception e) {
	 						((PinConfiguration)_panel).eventOccurred(this,
							new String(getString("ErrorModifyingPin") + ":" + deviceName), MVEventListener.EVENT_ERRORMESSAGE);
							e.printStackTrace();
						}

						// A status of 0 reports success for this device; any other code goes to
						// throwMessage, with the device name for the message.
						if (v.hasChild("data") && v.getChild("data").hasChild(0)) {
							int status = v.getChild("data").getChild(0).intValue();
							if (status == 0) {
								((PinConfiguration)_panel).eventOccurred(this,
								new String(getString("PinModifiedSuccess")+":" +deviceName), MVEventListener.EVENT_STATUSMESSAGE);
							} else {
							    ((PinConfiguration)_panel).throwMessage(status, deviceName);
							}
						}

					 }
					 ((PinConfiguration)_panel).eventOccurred(this,
					 new String(), MVEventListener.EVENT_NOTBUSY);
					 ((PinConfiguration)_panel).eventOccurred(this,
					 new String(), MVEventListener.EVENT_REFRESH_RESOURCES);

				}
			});

	 	} else {
	 		_conduit.post( new Runnable() {
	 			public void run() {
	 				((PinConfiguration)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
	 				((PinConfiguration)_panel).eventOccurred(this, new String(getString("CreatingPin")), MVEventListener.EVENT_STATUSMESSAGE);

					ListElem nameList = new ListElem();
					String deviceName = "";
					StringTokenizer stringTok = new StringTokenizer(_target,";");
					while( stringTok.hasMoreTokens() ) {
						String token = stringTok.nextToken();
						nameList.add(new StringElem(token));
					}
					Enumeration enumeration = nameList.getChildren();
					Element v = new core.MapElem();

					MapElem map = new MapElem();
					map.addChild("name",new StringElem(_pinNameField.getText().trim()));
					map.addChild("pin",new StringElem(_enterPinField.getText().trim()));
					map.addChild("pin2",new StringElem(_reEnterPinField.getText().trim()));
					

					if(adminPinCheck.isSelected()) {
						map.addChild("isAdminPin",BooleanElem.TRUE);
					}
					else {
						map.addChild("isAdminPin",BooleanElem.FALSE);
					}

					while ( enumeration.hasMoreElements()) {
						String deviceID = ((Element)enumeration.nextElement()).stringValue();
				
						try {
							deviceName = _conduit.callMethod( deviceID, "getName", new ListElem()).stringValue();
						} catch (Exception ex) {
							deviceName = deviceID;
						}

						v = new core.MapElem();
						try {
							// setPin expects a list of PIN maps, so the single map is wrapped in a
							// ListElem.
							v = _conduit.callMethod( "securityConfig", "setPin",
							new ListElem().add( new StringElem(deviceID)).add( new ListElem().add( map )));
						} catch (MethodException me) {
							((PinConfiguration)_panel).eventOccurred(this,
							new String(getString("ErrorCreatingPin") + ":"+ deviceName), MVEventListener.EVENT_ERRORMESSAGE);
							me.printStackTrace();
						} catch (Exception e) {
	 						((PinConfiguration)_panel).eventOccurred(this,
							new String(getString("ErrorCreatingPin") + ":" + deviceName), MVEventListener.EVENT_ERRORMESSAGE);
							e.printStackTrace();
						}

						if (v.hasChild("data") && v.getChild("data").hasChild(0)) {
							int status = v.getChild("data").getChild(0).intValue();
							if (status == 0) {
								((PinConfiguration)_panel).eventOccurred(this,
								new String(getString("PinCreatedSuccessfully")+":"+deviceName), MVEventListener.EVENT_STATUSMESSAGE);
							} else {
							    ((PinConfiguration)_panel).throwMessage(status,deviceName);
							}
						}

					 }
					 ((PinConfiguration)_panel).eventOccurred(this,
					 new String(), MVEventListener.EVENT_NOTBUSY);
					 ((PinConfiguration)_panel).eventOccurred(this,
					 new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
			     }
			});
		} //end if
	}

	private String getString(String key) {
		return VisualProxy._labels.getString(key);
	}

	/**
	* enabling/disabling the button
	*/
	public void validateThis() {	
		
	    //validate the content of all the 3 fields
		boolean enableButton = true;
		String pin1 = "";
		pin1 = _enterPinField.getText().trim();
		String pin2 = "";
		pin2 = _reEnterPinField.getText().trim();
		String name = "";
		name = _pinNameField.getText().trim();


		boolean out1 = true;
		// the indicator light turns red when the pins differ or the pin
		// is shorter than the minimum pin length.
		//validate pin number field only if filled . the verify fields should 
		//have values but when the pin field is not filled with values then by default 
		//the light stays green , now check only if pin field is filled or else default 
		//value of pin false(apply not enabled)
		boolean pinFilled = false;
		// pinFilled requires a real PIN in the first field and anything in the second. Both empty,
		// or the placeholder left in place, keeps Apply off even while the light is green.
		if (!PASSWORD_PLACEHOLDER.equals(pin1) && !"".equals(pin1) && !"".equals(pin2))
		    pinFilled = true;
		
		// Green for the untouched placeholder or two empty fields. Otherwise red on a mismatch or
		// a short PIN: with pinLength 4, "12"/"12" and "1234"/"1235" are red, "1234"/"1234" is
		// green.
		if (PASSWORD_PLACEHOLDER.equals(pin1) || ( ("".equals(pin1)) && ("".equals(pin2)) )) {
			out1 = true;
		}
		else if(!pin1.equals(pin2) || pin1.length() < pinLength) {
			out1 = false;
		}

		if(!out1) {
		  _light1.setColor(Color.red);
		} else {
		  _light1.setColor(Color.green);
		}

		//now check for the conditions of Button enabling
        //1.reenter password matches the entered password
        //2.Name is not empty
        //3.both pin fields are filled
		if(!out1 || "".equals(name) || !pinFilled) {
		  enableButton = false;
		} else {
		  enableButton = true;
		}

		_applyButton.setEnabled(enableButton);
	}
	


	/**
	 * --------------- Implementation of DocumentListener Interface ------------------------
	 */

	public void changedUpdate(DocumentEvent e) {
		// This body repeats validateThis, as do insertUpdate and removeUpdate; a change to the
		// rules has to go into all four copies.
		boolean enableButton = true;
		String pin1 = "";
		pin1 = _enterPinField.getText().trim();
		String pin2 = "";
		pin2 = _reEnterPinField.getText().trim();
		String name = "";
		name = _pinNameField.getText().trim();

		boolean out1 = true;
		// the indicator light turns red when the pins differ or the pin
		// is shorter than the minimum pin length.
		//validate pin number field only if filled . the verify fields should 
		//have values but when the pin field is not filled with values then by default 
		//the light stays green , now check only if pin field is filled or else default 
		//value of pin false(apply not enabled)
		boolean pinFilled = false;
		if (!PASSWORD_PLACEHOLDER.equals(pin1) && !"".equals(pin1) && !"".equals(pin2))
		    pinFilled = true;
		
		if (PASSWORD_PLACEHOLDER.equals(pin1) || ( ("".equals(pin1)) && ("".equals(pin2)) )) {
			out1 = true;
		}
		else if(!pin1.equals(pin2) || pin1.length() < pinLength) {
			out1 = false;
		}

		if(!out1) {
		  _light1.setColor(Color.red);
		} else {
		  _light1.setColor(Color.green);
		}

		//now check for the conditions of Button enabling
        //1.reenter password matches the entered password
        //2.Name is not empty
        //3.both pin fields are filled
		if(!out1 || "".equals(name) || !pinFilled) {
		  enableButton = false;
		} else {
		  enableButton = true;
		}

		_applyButton.setEnabled(enableButton);
	}


	/**
	 * insertUpdate
	 *@param e javax.swing.event.DocumentEvent
	 */
	public void insertUpdate(DocumentEvent e) {
		boolean enableButton = true;
		String pin1 = "";
		pin1 = _enterPinField.getText().trim();
		String pin2 = "";
		pin2 = _reEnterPinField.getText().trim();
		String name = "";
		name = _pinNameField.getText().trim();

		boolean out1 = true;
		// the indicator light turns red when the pins differ or the pin
		// is shorter than the minimum pin length.
		//validate pin number field only if filled . the verify fields should 
		//have values but when the pin field is not filled with values then by default 
		//the light stays green , now check only if pin field is filled or else default 
		//value of pin false(apply not enabled) 
		boolean pinFilled = false;
		if (!PASSWORD_PLACEHOLDER.equals(pin1) && !"".equals(pin1) && !"".equals(pin2))
		    pinFilled = true;
		
		if (PASSWORD_PLACEHOLDER.equals(pin1) || ( ("".equals(pin1)) && ("".equals(pin2)) )) {
			out1 = true;
		}
		else if(!pin1.equals(pin2) || pin1.length() < pinLength) {
			out1 = false;
		}

		if(!out1) {
			_light1.setColor(Color.red);
		} else {
			_light1.setColor(Color.green);
		}


		//now check for the conditions of Button enabling
        //1.reenter password matches the entered password
        //2.Name is not empty
        //3.both pin fields are filled
		if(!out1 || "".equals(name) || !pinFilled) {
			enableButton = false;
		} else {
			enableButton = true;
		}
		_applyButton.setEnabled(enableButton);
	}


	/**
	 * removeUpdate
	 *@param e javax.swing.event.DocumentEvent
	 */
	public void removeUpdate(DocumentEvent e) {
		boolean enableButton = true;
		String pin1 = "";
		pin1 = _enterPinField.getText().trim();
		String pin2 = "";
		pin2 = _reEnterPinField.getText().trim();
		String name = "";
		name = _pinNameField.getText().trim();

		boolean out1 = true;
		// the indicator light turns red when the pins differ or the pin
		// is shorter than the minimum pin length.
		//validate pin number field only if filled . the verify fields should 
		//have values but when the pin field is not filled with values then by default 
		//the light stays green , now check only if pin field is filled or else default 
		//value of pin false(apply not enabled)
		boolean pinFilled = false;
		if (!PASSWORD_PLACEHOLDER.equals(pin1) && !"".equals(pin1) && !"".equals(pin2))
		    pinFilled = true;
		
		if (PASSWORD_PLACEHOLDER.equals(pin1) || ( ("".equals(pin1)) && ("".equals(pin2)) )) {
			out1 = true;
		}
		else if(!pin1.equals(pin2) || pin1.length() < pinLength) {
			out1 = false;
		}

		if(!out1) {
		  _light1.setColor(Color.red);
		} else {
		  _light1.setColor(Color.green);
		}

		//now check for the conditions of Button enabling
        //1.reenter password matches the entered password
        //2.Name is not empty
        //3.both pin fields are filled
		if(!out1 || "".equals(name) || !pinFilled) {
		  enableButton = false;
		} else {
		  enableButton = true;
		}
		_applyButton.setEnabled(enableButton);
	}
	
	/** Creates default PlainDocument subclass instance. */
	protected Document createDefaultModel()
	{
	    return new TextDocument();
	}
	
	public class TextDocument extends PlainDocument
	{
		private static final long serialVersionUID = 4662995256305563150L;

		protected TextDocument()
	    {
	        super();
	    }

        //ensures that only integers are allowed to be entered in the field
        //and handles the length constraint of the textfield
        public void insertString(int offset, String str, AttributeSet attribs) throws BadLocationException 
        {
            // A null insert is ignored. Any other text must be the placeholder exactly or parse as
            // a whole int, so a multi-character paste is accepted or rejected as one piece.
            if (null == str)
            {
                return;
            } else {
            	//the fake password is allowed as is
            	if (!PASSWORD_PLACEHOLDER.equals(str)) {                
                	try
                	{
                	    // Integer.parseInt also rejects a digit run beyond int range, so a paste
                	    // like "9999999999" is refused even though it fits under the 16 character
                	    // limit.
                	    Integer.parseInt(str);
                	}

                	catch(NumberFormatException e)
                	{
                	    return;
                	}
            	}
            }

            // The limit is checked against the total length after the insert, and an overflowing
            // insert is dropped whole, not truncated: with 14 characters present, a 3-digit paste
            // gives 17 and nothing is added.
            if ((limit >= (getLength() + str.length())))
            {
                super.insertString(offset, str, attribs);
            }
        }
	}

}
