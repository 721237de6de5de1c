/*
 * Presents a modal dialog for editing advanced credentials: a user ID, a password entered twice, a
 * PIN and a realm. The constructor first fetches stored values through the conduit rule
 * getAdvancedCredentials. It then builds one row per field, each row a label plus an inner panel
 * that wraps a Control from ControlFactory. Every control change runs the inner panel's listener,
 * which rescans all rows to colour the re-entry light and enable Reset and Apply. Reset restores
 * the values fetched at open, while Apply sends the non-empty values, keyed by field id, to
 * setAdvancedCredentials and closes only on success.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class AdvancedCredentials extends MVDialog 
{
	/**
	 * This class is used to save the setting of credentials which are needed to authenticate
	 * authentication agents.
	 */

	private static final long serialVersionUID = 596986698381745392L;

	static MVPCheckBox _setupDisableCheckBox;

	MVPButton _resetButton;				// Reset button

	private ListElem _settingsList;

	JPanel _createCertPanel;
	/**
	 * Holds the reply of getAdvancedCredentials; it stays null when that call fails, and then
	 * every field starts out as an empty string.
	 */
	private Element _credentialElements;

	public AdvancedCredentials(JFrame parent, OutputConduit conduit)
	{
		super(parent);

		_conduit = conduit;
		_parent = parent;
		_dirty = false;

		// getData must run before initialize, because the field descriptions built there read
		// _credentialElements for their starting values.
		getData();	
		initialize();
		// Closing is handled by the window listener below
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// catch the events from our close button
		this.addWindowListener(new WindowAdapter()
		{
			// With DO_NOTHING_ON_CLOSE set, closing the window reaches only this handler, so edits
			// are dropped without calling setAdvancedCredentials.
			public void windowClosing(WindowEvent event)
			{
				dispose();
			}
		});
		setTitle(getTitle());
		setModal(true);
	}

	/**
	 * initialize <code>AdvancedCredentials</code> data and user interface elements.
	 * 
	 */
	private void initialize() 
	{
		// This registration is paired with removeComponent in dispose.
		CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);

		JPanel mainPanel = (JPanel) this.getContentPane();
		mainPanel.setLayout(new BorderLayout());
		_settingsList  = this.generateParametersForUI();

		// control factory for creating controls on the fly.
		ControlFactory cf = new ControlFactory();

		//panel for displaying the individual component.
		_createCertPanel = new JPanel();

		_createCertPanel.setLayout(new GridBagLayout());
		_createCertPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_createCertPanel.setBackground(Color.white);

		GridBagConstraints gc1 = new GridBagConstraints();
		// gridy advances once per field description, so each field gets its own row, with its
		// label at column 0 and its control panel at column 1.
		gc1.gridy = 0; gc1.weighty = 1.0;

		for(int indx=0; indx<_settingsList.getNumChildren();indx++) 
		{
			// Each MapElem from variableInfo holds a single child keyed by the field label, so the
			// inner loop adds exactly one row.
			Enumeration e = ((MapElem) _settingsList.getChild(indx)).getChildren();
			while(e.hasMoreElements()) 
			{
				String certTypeName = ((Element) e.nextElement()).getName();

				MVPLabel certmemoryLabel = new MVPLabel(certTypeName);

				gc1.gridx = 0; gc1.weightx = 1.0;
				gc1.anchor = GridBagConstraints.LINE_START; 
				gc1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(certmemoryLabel, gc1);


				// The child passed in is the description map holding variableInformation, current
				// and id; the empty componentType is forwarded unchanged to ControlFactory.
				AdvancedCredentialComponents certcompnents = new AdvancedCredentialComponents(certTypeName,_settingsList.getChild(indx).getChild(certTypeName),cf,"");
				gc1.gridx++; gc1.weightx = 1.0;
				gc1.insets=new Insets(2,2,2,2);
				_createCertPanel.add(certcompnents,gc1);
			}
			gc1.weightx = 1.0;
			gc1.gridy++;
		}

		mainPanel.add(_createCertPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		_resetButton = new MVPButton("Reset");
		// Both buttons start disabled and are enabled only by the row listener once a control
		// reports a change.
		_resetButton.setEnabled(false);
		_resetButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				reset();
			}    	 
		});
		buttonPanel.add(_resetButton);

		_okButton = new MVPButton("Apply");
		_okButton.setEnabled(false);
		_okButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onOk();
			}    	 
		});
		buttonPanel.add(_okButton);

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setModal(true);
		setResizable(false);
		pack();
	}

	/**
	 * Exceptions from the superclass dispose are swallowed so that the CursorManager
	 * deregistration below still runs.
	 */
	public void dispose()
	{
		try
		{
			super.dispose();
		}
		catch(Exception e)
		{
			
		}
		CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
	}

	/**
	 * Get the credential content.
	 */
	private void getData()
	{
		try
		{
			// Any failure leaves _credentialElements null, and variableInfo then falls back to
			// empty values instead of failing.
			_credentialElements = _conduit.callRule("getAdvancedCredentials");

		} 
		catch(Exception e)
		{
		}
	}

	/**
	 * Reset button. It will set default value to the controls
	 */


	protected void reset()
	{
		// The panel holds labels and row panels alternately; the instanceof check skips the
		// labels.
		Component [] obj = _createCertPanel.getComponents();
		AdvancedCredentialComponents certComponent = null;

		for (int count = 0; count < obj.length; count++)
		{
			Component advCredComp = obj[count];

			try
			{
				if(advCredComp instanceof AdvancedCredentialComponents)
				{
					certComponent = (AdvancedCredentialComponents)advCredComp;

					try
					{
						// Puts back the value read when the dialog opened, or the empty string if
						// none was read.
						certComponent.setCurrentValue();
					}
					catch(Exception e)
					{	
					}
				}
			}
			catch(Exception e)
			{		
			}
		}

		// Only Apply is disabled here; Reset keeps its current state.
		_okButton.setEnabled(false);
	}

	/**
	 * Collects each row's value into a map keyed by field id, such as username or pin, for the
	 * setAdvancedCredentials call.
	 */
	private Element getSettingList() 
	{
		MapElem root = new MapElem();

		Element value = null;
		String certTypeName = null; 	

		Component [] obj = _createCertPanel.getComponents();
		AdvancedCredentialComponents certComponent = null;

		for (int count = 0; count < obj.length; count++)
		{
			Component advCredComp = obj[count];
			value = null;

			try
			{
				if(advCredComp instanceof AdvancedCredentialComponents)
				{
					certComponent = (AdvancedCredentialComponents)advCredComp;

					try
					{
						value = certComponent.getCurrentValue();
					}
					catch(Exception e)
					{	
						// A row whose value cannot be read counts as empty and is left out below.
						value = new StringElem("");
					}

					certTypeName = certComponent.getId();

					// Empty fields are omitted, so an untouched PIN sends no pin entry;
					// whitespace-only values are still sent.
					if(!"".equals(value.stringValue()))
						root.addChild(certTypeName, value);
				}
			}
			catch(Exception e)
			{		
				e.printStackTrace();
			}
		}

		return root;
	}

	@Override
	protected void onOk() 
	{
		try 
		{
			// The rule receives a one-element list whose element is the id-keyed map.
			Element resultPacket =  _conduit.callRule("setAdvancedCredentials",new ListElem().add(getSettingList()));
			resultPacket.print(System.out, "SET DATA  :");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// On failure the dialog stays open with the edits kept, so the user can retry.
			JOptionPane.showMessageDialog(this, _labels.getString("FailureApplyingChanges"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The dialog closes only when the rule call succeeded.
		dispose();
	}


	/**
	 * generate paramters for the UI. The ListElem holds 5 MapElems, one per credential field.
	 * @return ListElem
	 */
	private ListElem generateParametersForUI()
	{

		// The order here fixes the row order, and actionPerformed relies on the password row
		// coming before the re-entry row.
		ListElem list = new ListElem();

		list.add(variableInfo("UserID","username",128,"",BooleanElem.TRUE));
		list.add(variableInfo("AccessPassword","password",128,"",BooleanElem.FALSE));
		list.add(variableInfo("ReEnterPassword","password2",128,"",BooleanElem.FALSE));
		list.add(variableInfo("AccessPin","pin",16,"",BooleanElem.FALSE));
		list.add(variableInfo("Realm","realm",128,"",BooleanElem.FALSE));
		
		return list;
	} 

	/**
	 * parse the parameters for each cert.controls getting generated on based on this Parameters only
	 * @param name label of the field
	 * @param id id of the field in the credential data
	 * @param maxChar maximum length of the value
	 * @param componentType value used when the credential data has none
	 * @param validationRequired whether the field needs validation
	 * @return MapElem.
	 */
	private MapElem variableInfo(String name,String id,int maxChar,String componentType,BooleanElem validationRequired)
	{

		MapElem rvList = new MapElem();

		Element info = null;

		// Stored data is read as a container whose first child maps field ids to values; a missing
		// id falls back to componentType.
		if(_credentialElements != null && _credentialElements.hasChild(0) && _credentialElements.getChild(0).hasChild(id))
		{
			info = _credentialElements.getChild(0).getChild(id);
		}
		else
			info = new StringElem(componentType);	

		MapElem varList = new MapElem();

		MapElem varinfo = new MapElem();
		
		// The two password fields and the PIN are marked as password type; the other fields carry
		// no isPasswordType entry.
		if(id.equals("password") || id.equals("password2")  || id.equals("pin")) 
		{
			varList.addChild("variableFlags.isPasswordType", new StringElem("Yes")); 
		}

		varList.addChild("variableFlags.isBoolean", new StringElem("No"));
		varList.addChild("variableFlags.noInfoReturned", new StringElem("No"));
		varList.addChild("variableFlags.readOnly", new StringElem("No"));
		varList.addChild("commandType",new StringElem("String"));
		varList.addChild("maxLength",new IntegerElem(maxChar));
		varList.addChild("validationRequired",validationRequired);
		
		varinfo.addChild("variableInformation",varList);
		varinfo.addChild("current", info);
		varinfo.addChild("id",new StringElem(id));

		// For example, AccessPin with nothing stored yields AccessPin mapped to
		// variableInformation (isPasswordType Yes, maxLength 16, validationRequired false and the
		// other flags), current as an empty string, and id pin.
		rvList.addChild(name, varinfo);

		return rvList;
	}

	public String getTitle()
	{
		return  _labels.getString("AdvancedCredentials");
	}

	/**
	 * Edits one field in a row: it wraps a Control built from a field description and keeps that
	 * field's opening value for Reset. For the re-entry row it also shows an indicator light
	 * telling whether the two passwords match.
	 */
	class AdvancedCredentialComponents extends JPanel implements ActionListener
	{

		private static final long serialVersionUID = -4644771605327287983L;
		Element _currentValue ;
		Control _control;
		protected IndicatorLight _light1;

		String id;

		StringElem _defaultvalue;
		boolean validationRequired = false;

		/**
		 * Recomputed from the username value on each scan of the rows; Apply needs it to be true.
		 */
		boolean falg1 = false;

		public AdvancedCredentialComponents(String name,Element info,ControlFactory cf,String componentType)
		{
			super(new FlowLayout());
			this.setBackground(Color.white);

			id = info.getChild("id").stringValue();
			// The stored current value must be a StringElem, since it is cast here.
			_defaultvalue = (StringElem)info.getChild("current");
			validationRequired = info.getChild("variableInformation").getChild("validationRequired").booleanValue();
			_control = cf.createVariableManagerControl(name,componentType, info,false);

			/*add the control to the panel so that we can use it later*/
			_control.addListener(this);
			this.add(_control);

			// Only the ReEnterPassword row gets a light, so _light1 is null in every other row.
			if("ReEnterPassword".equals(name))
			{
				_light1 = new IndicatorLight(Color.green);
				this.add(_light1);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// Although only this row's control fired, every row is rescanned so that the button
			// and light states reflect all fields together.
			_currentValue = _control.getCurrentValue();

			Component [] obj = _createCertPanel.getComponents();
			AdvancedCredentialComponents certComponent = null;

			String passwordValue = "";
			String reEnterPasswordValue = "";

			for (int count = 0; count < obj.length; count++)
			{
				Component advCredComp = obj[count];

				if(advCredComp instanceof AdvancedCredentialComponents)
				{
					try
					{
						certComponent = (AdvancedCredentialComponents)advCredComp;

						// falg1 becomes false only when the username value is null or
						// whitespace-only; an empty string or any non-blank text sets it true.
						if(certComponent.getId().equals("username"))
						{
							if(certComponent.getCurrentValue() != null)
							{
								if("".equals(certComponent.getCurrentValue().stringValue()))
								{
									falg1 = true;
								}
								else if(!"".equals(certComponent.getCurrentValue().stringValue().trim()))
								{
									falg1 = true;
								}
								else
								{
									falg1 = false;
								}
							}
							else
							{
								falg1 = false;
							}
						}
						else if(certComponent.getId().equals("password"))
						{
							passwordValue = certComponent.getCurrentValue().stringValue();
						}
						else if(certComponent.getId().equals("password2"))
						{
							reEnterPasswordValue = certComponent.getCurrentValue().stringValue();
							// passwordValue is already filled because the password row precedes
							// this one; for example, abc against abd turns the light red.
							certComponent._light1.setColor(passwordValue.equals(reEnterPasswordValue) ? Color.green : Color.red);
						}


						if(certComponent.getCurrentValue() != null )
						{
							// Reset becomes enabled as soon as any row reports a non-null value.
							_resetButton.setEnabled(true);
						}
					}
					catch(Exception e1)
					{
						_okButton.setEnabled(false);
					}
				}

				// This runs for every panel component, so the state set after the last one stands.
				// It enables Apply only when falg1 holds and both password entries are equal,
				// which includes both being empty.
				_okButton.setEnabled(falg1 && passwordValue.equals(reEnterPasswordValue) ?  true : false);
			}
		}

		Element getDefaultValue()
		{
			// Returns the value captured at construction, not the control's current content.
			return _defaultvalue;
		}

		Element getCurrentValue()
		{
			return _control.getCurrentValue();
		}

		void setCurrentValue()
		{
			// Used by the dialog's Reset to restore the value captured at construction.
			_control.setCurrentValue(getDefaultValue());
		}

		boolean isValidationRequired()
		{
			return validationRequired;
		}

		String getId()
		{
			return id;
		}
	}
}
