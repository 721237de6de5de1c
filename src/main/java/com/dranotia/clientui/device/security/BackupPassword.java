/*
 * Shows and applies a device's backup (fallback) password setting. initialize fills the target
 * list and, when only one device is selected, reads the stored password and flag from it. It then
 * builds a panel with a checkbox, two password fields, an indicator light and an Apply button;
 * without authentication it shows only a message label. Field edits and checkbox changes run the
 * same validation, which colours the light, enables Apply and sets _complete. Apply posts a job on
 * the conduit that sends one password map to each target device and reports each result, and a
 * placeholder stands in for a non-empty stored password in the fields.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MDPasswordField;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BackupPassword
extends AbstractSecuritySettings
implements DocumentListener
{
	private static final long serialVersionUID = 1218929664189200923L;
	
	/**
	 * Last password map read by getData; when several maps or devices answer, the last one read is
	 * kept.
	 */
	private Element _paswwordData;
	
	/**
	 * Assigned anew by each drawPanel call; all four validation methods enable or disable it.
	 */
	protected MVPButton _applyButton;
	
	/**
	 * Its constructor assigns the outer checkbox, both fields and the light, so those stay null
	 * until buildGUI runs.
	 */
	MiddlePanel _middlePanel;
	
	MVPCheckBox _useBackupPasswdCheckBox;
	
	/**
	 * Stored password as read from the device, or "" when nothing was read; applyAction sends it
	 * whenever the first field still holds the placeholder.
	 */
	String _password = "";
	
	protected IndicatorLight _light1;
	protected MDPasswordField _enterPasswordField;
	protected MDPasswordField _reEnterPasswordField;

	/**
	 * Raw flag read by getData with intValue; any nonzero value ticks the checkbox.
	 */
	int useFallbackPassword = 0;
	
	/**
	 * Read by MiddlePanel's constructor, so it has to be set before buildGUI.
	 */
	boolean checkBoxSelected = false;
		
	/**
	 * Validation and applyAction treat this text, after trim, as "unchanged" rather than as a new
	 * password.
	 */
	public static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
	/**
	 * Text MiddlePanel puts in both fields: the placeholder or "".
	 */
	private String password = "";

	public BackupPassword(OutputConduit conduit, Hashtable<Object, Object> hashtable) 
	{
		super(conduit, hashtable);
	}
	
	public void initialize()
	{
		super.initialize();
		// Without authentication no fields, light or button are created, so the validation and
		// apply methods cannot run in that case.
		if (_authenticationFlag)
		{
			_targetList = new ListElem();
			// Fills _targetList from _target; getData and applyAction both iterate it.
			createTargetList(_target);
			// With several devices selected nothing is read, so _password stays "", the fields
			// start empty and the box unticked.
			if (_singleSelection)
			{
				// load the stored backup password from the device
				getData();
			}
			
			// if the stored password is "" , then don't show place holder
			if(!"".equals(this._password))
			{
				// For example, a stored "secret123" shows the placeholder in both fields, while a
				// stored "" shows empty fields.
				this.password = PASSWORD_PLACEHOLDER;
			}else
			{
				this.password = this._password;
			}

			// check the checkbox if backup password is used
			if(this.useFallbackPassword != 0)
			{
				this.checkBoxSelected = true;
			}else
			{
				this.checkBoxSelected = false;
			}
				
			// buildGUI creates the fields and the light, so the document listeners can only be
			// attached after it.
			buildGUI();
			
			// The fields already hold their initial text, so attaching now triggers no validation;
			// Apply stays disabled and the light green until the first edit or checkbox change.
			this._enterPasswordField.getDocument().addDocumentListener(this);
			this._reEnterPasswordField.getDocument().addDocumentListener(this);
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			this.revalidate();
			this.repaint();
		}
		else
		{
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx=0;
			constraints.gridy=0;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), constraints);
			
			this.add(panel, BorderLayout.NORTH);
			
			// The revalidate and repaint are queued on the Swing event thread instead of run in
			// place.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					BackupPassword.this.revalidate();
					BackupPassword.this.repaint();
				}
				
			});

		}
	}
	
	protected void buildGUI()
	{
		// Drops any earlier content so the panel is rebuilt from scratch; each call makes new
		// fields, light and button.
		this.removeAll();
		this.setLayout(new BorderLayout());
		this.setBackground(Color.WHITE);
		
		this._middlePanel = new MiddlePanel();
		this.add(_middlePanel, BorderLayout.NORTH);
		this.add(drawPanel(new ListElem()), BorderLayout.SOUTH);
		
		this.revalidate();
		this.repaint();
	}

	protected JPanel drawPanel(ListElem paramsList)
	{
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setLayout(new FlowLayout());
		
		// A new button each call; the validation methods always act on the latest one held in
		// _applyButton.
		_applyButton = new MVPButton("Apply");
		_applyButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						applyAction();
					}
				});
		// Stays disabled until a validation run finds input both valid and applicable.
		_applyButton.setEnabled(false);		
		panel.add(_applyButton);
		
		return panel;
	}
	
	/**
	 * This rule is repeated in the three DocumentListener methods. The unchanged placeholder is
	 * valid; it is applicable only here, which runs when the checkbox changes, as the change is then
	 * the thing to apply. Two empty fields are valid and applicable, with no length or match
	 * check. Any other input must match its confirmation and be 8 to 128 characters after trim.
	 * For example, "abcdefg" (7 characters) turns the light red and leaves Apply disabled.
	 */
	public void validateThis()
	{
		boolean validInput = true;
		
		boolean isApplicable = false;
		
		// Both fields are trimmed first, so leading or trailing spaces count neither toward the
		// length nor toward the match.
		String password = _enterPasswordField.getText().trim();
		String repassword= _reEnterPasswordField.getText().trim();
		
		// with an unchanged placeholder the changed checkbox is what there is to apply
		if(password.equals(PASSWORD_PLACEHOLDER))
		{
			isApplicable = true;
		}else if(("".equals(password)) && ("".equals(repassword)))
		{
			isApplicable = true;
		}else
		{
			// All three branches give true here, so Apply in this method follows validInput alone.
			isApplicable = true;
			
		}
		
		if( (!password.equals(PASSWORD_PLACEHOLDER)) && 
			(!(("".equals(password)) && ("".equals(repassword))))
		  )
		{
			// For example, "abcdefgh" in both fields is 8 characters and turns the light green,
			// while "abcdefgh" against "abcdefgi" turns it red.
			validInput = (password.equals(repassword)) && (( password.length() > 7 ) && (password.length() < 129 ));
		}
		
		// update the indicator light
		if(validInput)
		{
			_light1.setColor(Color.green);
		}else
		{
			_light1.setColor(Color.red);
		}	
		
		_applyButton.setEnabled(validInput && isApplicable);		
		// _complete is inherited and always ends equal to the Apply button's enabled state.
		this._complete = validInput && isApplicable;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate ( DocumentEvent de )
	{
		// Runs on attribute changes to either field's document; same checks as validateThis except
		// that the placeholder leaves Apply off.
		boolean validInput = true;
		
		boolean isApplicable = false;
		String password = _enterPasswordField.getText().trim();
		String repassword= _reEnterPasswordField.getText().trim();
		
		// an unchanged placeholder means there is nothing to apply
		if(password.equals(PASSWORD_PLACEHOLDER))
		{
			isApplicable = false;
		}else if(("".equals(password)) && ("".equals(repassword)))
		{
			isApplicable = true;
		}else
		{
			isApplicable = true;
			
		}
		
		// a new password must match its confirmation and have 8 to 128 characters
		if( (!password.equals(PASSWORD_PLACEHOLDER)) && 
			(!(("".equals(password)) && ("".equals(repassword))))
		  )
		{
			validInput = (password.equals(repassword)) && (( password.length() > 7 ) && (password.length() < 129 ));
		}
		
		// update the indicator light	
		if(validInput)
		{
			_light1.setColor(Color.green);
		}
		else
		{
			_light1.setColor(Color.red);
		}

		_applyButton.setEnabled(validInput && isApplicable);		
		this._complete = validInput && isApplicable;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate ( DocumentEvent de )
	{
		// Runs after text is added to either field; for example, with "abcdefgh" in the first
		// field, typing the final "h" into "abcdefg" in the second makes them match at 8
		// characters, so the light turns green and Apply turns on.
		boolean validInput = true;
		
		boolean isApplicable = false;
				
		String password = _enterPasswordField.getText().trim();
		String repassword= _reEnterPasswordField.getText().trim();
		
		// an unchanged placeholder means there is nothing to apply
		if(password.equals(PASSWORD_PLACEHOLDER))
		{
			isApplicable = false;
		}else if(("".equals(password)) && ("".equals(repassword)))
		{
			isApplicable = true;
		}else
		{
			isApplicable = true;
			
		}
		
		// a new password must match its confirmation and have 8 to 128 characters
		if( (!password.equals(PASSWORD_PLACEHOLDER)) && 
			(!(("".equals(password)) && ("".equals(repassword))))
		  )
		{
			validInput = (password.equals(repassword)) && (( password.length() > 7 ) && (password.length() < 129 ));
		}
		
		// update the indicator light	
		if(validInput)
		{
			_light1.setColor(Color.green);
		}
		else
		{
			_light1.setColor(Color.red);
		}

		_applyButton.setEnabled(validInput && isApplicable);		
		this._complete = validInput && isApplicable;
		
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate (DocumentEvent de )
	{
		// Runs after text is removed, including the clearing in focusGained; once both fields are
		// empty the state is valid and applicable, so Apply turns on without a length check.
		boolean validInput = true;
		
		boolean isApplicable = false;
				
		String password = _enterPasswordField.getText().trim();
		String repassword= _reEnterPasswordField.getText().trim();
		
		// an unchanged placeholder means there is nothing to apply
		if(password.equals(PASSWORD_PLACEHOLDER))
		{
			isApplicable = false;
		}else if(("".equals(password)) && ("".equals(repassword)))
		{
			isApplicable = true;
		}else
		{
			isApplicable = true;
			
		}
		
		// a new password must match its confirmation and have 8 to 128 characters
		if( (!password.equals(PASSWORD_PLACEHOLDER)) && 
			(!(("".equals(password)) && ("".equals(repassword))))
		  )
		{
			validInput = (password.equals(repassword)) && (( password.length() > 7 ) && (password.length() < 129 ));
		}
				
		// update the indicator light
		if(validInput)
		{
			_light1.setColor(Color.green);
		}
		else
		{
			_light1.setColor(Color.red);
		}

		_applyButton.setEnabled(validInput && isApplicable);		
		this._complete = validInput && isApplicable;
	}	
	
	public void applyAction()
	{
		// All device calls and status events run inside the posted Runnable; inside it, this is
		// the Runnable, which is the source handed to eventOccurred.
		this._conduit.post(new Runnable()
		 {
			 public void run()
			 {
				// BUSY is raised first and NOTBUSY only after every device has been tried.
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				eventOccurred(this, new String(VisualProxy._labels.getString("ApplyingBackupPasswd")),
									MVEventListener.EVENT_STATUSMESSAGE);
				
				Enumeration enumeration = _targetList.getChildren();
				Element response = new MapElem();
				
				// One map is built once and sent unchanged to every target device.
				MapElem passwordData = new MapElem();
				String deviceName = "";
				
				// construct password data element; an unchanged placeholder sends the stored password
				String enteredPassword = _enterPasswordField.getText().trim();
				// For example, with the placeholder in the first field, password and password2
				// both carry the stored _password and the second field is not read.
				passwordData.addChild("password", new StringElem(enteredPassword.equals(PASSWORD_PLACEHOLDER) ? _password : enteredPassword));
				passwordData.addChild("password2", new StringElem(enteredPassword.equals(PASSWORD_PLACEHOLDER) ? _password : _reEnterPasswordField.getText().trim()));
				passwordData.addChild("name", new StringElem("FallbackPassword"));
				
				// Sent as a BooleanElem, while getData reads the same key with intValue.
				if( _useBackupPasswdCheckBox.isSelected())
				{
					passwordData.addChild("useFallbackPassword", BooleanElem.TRUE);
				}else
				{
					passwordData.addChild("useFallbackPassword", BooleanElem.FALSE);
				}
				
				while (enumeration.hasMoreElements())
			    {
			    	// Each child of _targetList holds a device identifier as its string value.
			    	String currentDevice = ((Element)enumeration.nextElement()).stringValue();
			    	try
			    	{
			    		// The device name is used only in messages. A failed getName falls back
			    		// to the device identifier.
			    		deviceName = _conduit.callMethod(currentDevice, "getName", new ListElem()).stringValue();
			    	}
			    	catch (Exception e)
			    	{
			    		deviceName = currentDevice;
			    		e.printStackTrace();
			    	}
			    	// Reset for each device so a failed call leaves a map with no "data" child,
			    	// which skips the result check and the success message for that device.
			    	response = new MapElem();
			    	try
					{
			    		// send the password data to the device
						response = _conduit.callMethod("securityConfig", "setBackupPassword", 
							(new ListElem()).add(new StringElem(currentDevice)).add(passwordData));
						
					}
					catch (MethodException e)
					{
						eventOccurred(this, new String(VisualProxy._labels.getString("ErrorApplyingBackupPasswd")+":"+
								deviceName), MVEventListener.EVENT_ERRORMESSAGE);
						e.printStackTrace();
					}
					catch (Exception e)
					{
						eventOccurred(this, new String(VisualProxy._labels.getString("ErrorApplyingBackupPasswd")+":"+
								deviceName), MVEventListener.EVENT_ERRORMESSAGE);
						e.printStackTrace();
					}
				    
					// See if we got data back
					if (response.hasChild("data") )
					{
						// We got data, check the result code
						if ((response.getChild("data")).hasChild(0) )
						{
							// Element 0 of "data" is the result code: 0 posts a success message
							// with the device name, any other value goes to throwMessage with that
							// name; a response without it reports nothing.
							int resultCode=(response.getChild("data")).getChild(0).intValue();
							
							if (resultCode == 0)
							{
								eventOccurred(this, new String(VisualProxy._labels.getString("BackupPasswdAppliedSuccessfully")+":" + deviceName),
										MVEventListener.EVENT_STATUSMESSAGE);
							}
							else
							{
								throwMessage(resultCode, deviceName);
							}
						}
					}
			    }
				
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

				// Raised once, after NOTBUSY, whatever the per-device outcomes.
				eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
			}
		});

	}
	
	/**
	 * Reads the stored backup password device by device. Element 1 of each response's "data" holds
	 * a list of maps, and a missing or NullElem entry leaves an empty list. _password and
	 * useFallbackPassword are then taken from the latest map, and any exception is printed before
	 * the loop moves to the next device.
	 */
	private void getData()
	{
		Enumeration enumeration = _targetList.getChildren();
		Element response = new MapElem();
		while (enumeration.hasMoreElements())
		{
			String currentDevice = ((Element)enumeration.nextElement()).stringValue();
			try
			{
				response = _conduit.callMethod("securityConfig", "getBackupPassword", (new ListElem()).add(new StringElem(currentDevice)));
				
				if (response != null && response.hasChild("data"))
				{
					ListElem listOfMap = new ListElem();
					if((response.getChild("data")).hasChild(1) && 
									!((response.getChild("data")).getChild(1) instanceof NullElem))
					{
						listOfMap = (ListElem)(response.getChild("data")).getChild(1);
					}
					if (listOfMap.getNumChildren()>0)
					{
						for (int i=0; i<listOfMap.getNumChildren(); i++)
						{
							// Only the last map in the list survives the loop.
							_paswwordData = listOfMap.getChild(i);
						}
					}
				}
				
				// get the stored password
				if(_paswwordData.hasChild("password"))
				{
					// When this device returned no map, _paswwordData still holds an earlier
					// device's map, and its values are read again.
					_password = _paswwordData.getChild("password").stringValue();
				}
				
				// use fallback password or not
				if(_paswwordData.hasChild("useFallbackPassword"))
				{
					this.useFallbackPassword = _paswwordData.getChild("useFallbackPassword").intValue();
				}
				
			}
			catch (MethodException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Lays out the checkbox, both fields and the light from the outer password and
	 * checkBoxSelected values, storing each component in the outer fields. It also listens for
	 * focus on the first field to clear both fields once.
	 */
	public class MiddlePanel extends JPanel implements FocusListener
	{
		private static final long serialVersionUID = -5729840342804923928L;

		
		public MiddlePanel()
		{
			this.setLayout(new GridBagLayout());
			this.setBackground(Color.WHITE);

			JPanel passwordPanel = new JPanel();
			passwordPanel.setLayout(new GridBagLayout());
			passwordPanel.setBorder( BorderFactory.createEmptyBorder(5, 5, 0, 0));
			passwordPanel.setBackground(Color.white);
			
			MVPLabel titleLabel = new MVPLabel("BackupPasswordLabel");
			// Keeps the label's size but makes it bold.
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD,titleLabel.getFont().getSize())  );
			titleLabel.setForeground(Color.BLUE);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx=0;
			constraints.gridy=0;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(5, 2, 5, 2);
			passwordPanel.add(titleLabel, constraints);
			
			// Checkbox changes run validateThis, where the placeholder counts as applicable, so
			// the flag can be applied without retyping the password.
			_useBackupPasswdCheckBox = new MVPCheckBox("UseBackupPassword");
			_useBackupPasswdCheckBox.setBackground(Color.white);
			_useBackupPasswdCheckBox.setSelected(checkBoxSelected);
			_useBackupPasswdCheckBox.addItemListener(
					new ItemListener()
					{
						public void itemStateChanged(ItemEvent enable)
						{
							validateThis();
						}
					});
			
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx=1;
			constraints.weightx = 1.0;
			constraints.gridy++;
			passwordPanel.add(_useBackupPasswdCheckBox, constraints);			
			
			// Enter password
			constraints.gridx = 0;
			// Each row below moves gridy down by one: checkbox, then password, then re-entry with
			// the light.
			constraints.gridy++;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			passwordPanel.add( new MVPLabel("SecurityPassword"), constraints );
			_enterPasswordField = new MDPasswordField("");
			// setDocument comes before setText and before initialize attaches listeners to
			// getDocument(), so text and listeners share one document; 128 is also the largest
			// length validation accepts.
			_enterPasswordField.setDocument(new LimitInputCharactersDocument(128));
			_enterPasswordField.setText(password);
			// Only the first field gets this listener, yet focusGained clears both.
			_enterPasswordField.addFocusListener(this);
			_enterPasswordField.setPreferredSize(new Dimension(100,20));
			_enterPasswordField.setMaximumSize(new Dimension(100,20));
			_enterPasswordField.setMinimumSize(new Dimension(100,20));
			constraints.gridx++;
			constraints.insets = new Insets(5, 2, 5, 2);
			constraints.anchor = GridBagConstraints.NORTHWEST;
			passwordPanel.add(_enterPasswordField, constraints);

			// Re-Enter password
			MVPLabel rePasswordLabel = new MVPLabel("ReEnterPassword");
			constraints.gridx = 0;
			constraints.gridy++;
			constraints.insets = new Insets(5, 5, 5, 5);
			constraints.weightx = 1.0;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			passwordPanel.add(rePasswordLabel, constraints);
			_reEnterPasswordField = new MDPasswordField("");
			_reEnterPasswordField.setDocument(new LimitInputCharactersDocument(128));
			_reEnterPasswordField.setText(password);
			_reEnterPasswordField.setPreferredSize(new Dimension(100,20));
			_reEnterPasswordField.setMaximumSize(new Dimension(100,20));
			_reEnterPasswordField.setMinimumSize(new Dimension(100,20));
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.insets = new Insets(5, 2, 5, 2);
			passwordPanel.add(_reEnterPasswordField, constraints);
			  
			// Starts green, in line with Apply starting disabled before any validation has run.
			_light1 = new IndicatorLight(Color.green);
			
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.insets = new Insets(5, 2, 5, 2);
			passwordPanel.add(_light1, constraints);

			constraints.gridx = 0;
			// The whole password panel sits in the top-left cell of MiddlePanel.
			constraints.gridy = 0;
			this.add(passwordPanel, constraints);		
		}
		
		/**
		 * Clears both password fields so the placeholder is not edited.
		 */
		public void focusGained(FocusEvent focusEvent)
		{
			_enterPasswordField.setText("");
			// Each setText fires removeUpdate: with the placeholder shown, clearing the first
			// field alone leaves a mismatch (red), then clearing this one leaves both empty
			// (green, Apply on).
			_reEnterPasswordField.setText("");
		}

		/**
		 * Clears the fields only on the first focus.
		 */
		public void focusLost(FocusEvent focusEvent)
		{
			// Removing the listener on focus loss means focus returning later leaves typed text
			// alone.
			_enterPasswordField.removeFocusListener(this);
		}
	}	
}
