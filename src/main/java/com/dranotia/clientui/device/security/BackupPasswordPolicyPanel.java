/*
 * Edits the backup password inside a composite settings form and only builds data, without calling
 * any device. createFields fills a checkbox and one password field from a given map. Each field
 * edit or checkbox change keeps the last non-empty trimmed text in _password, tells the first
 * registered CompositeSettingsListener, and rebuilds _finalData, which retrieveCurrentData hands
 * out. Unlike BackupPassword, the stored password is shown as-is, there is no confirmation field,
 * and the flag goes out as an integer.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.settings.CompositeSettingsListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDPasswordField;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BackupPasswordPolicyPanel 
extends	MVPanel
implements DocumentListener

{
	private String _target;
	private MapElem _finalData;
	private String _key;
	private Map _connectedDevices = new HashMap(20);
	/**
	 * Function paths: all the entries of the config table in one constructor, the single given
	 * path in the other.
	 */
	private List _params = new LinkedList();
	private boolean _complete =false ;
	private Hashtable _rowHash=new Hashtable(10);
	String _functionString;
	private Vector _compositeListeners = new Vector();
	
	/**
	 * Created once per panel and reused by every createFields call, which is why its listener must
	 * be added only once.
	 */
	MVPCheckBox _useBackupPasswdCheckBox = new MVPCheckBox("UseBackupPassword");
	
	/**
	 * Value placed in _finalData; only non-empty field text replaces it.
	 */
	String _password = "";
	
	protected IndicatorLight _light1;
	protected MDPasswordField _enterPasswordField = new MDPasswordField("");

	int useFallbackPassword = 0;
	
	boolean checkBoxSelected = false;	
	
	/**
	 * Text createFields puts in the field.
	 */
	private String password = "";

	/**
	 * Guards both listener registrations so rebuilding the panel does not add them a second time.
	 */
	private boolean _listenersAdded = false;

	public BackupPasswordPolicyPanel(OutputConduit conduit, Hashtable props)
	{
		// A missing "ConfigResource" entry falls back to the inherited _core.
		this(conduit, (String)props.get("Target"), (String)props.get("Settings"),
				(props.containsKey("ConfigResource")? (ConfigResource)props.get("ConfigResource"):_core));
	}
	

	public BackupPasswordPolicyPanel(OutputConduit conduit, String target, String key, ConfigResource core)
	{
		super(conduit, true, true);

		_target = target;
		_key = key;
		
		// Each key under <key>.table names an entry whose value is a function path, added to
		// _params in enumeration order.
		Enumeration enumer = core.getKeys(_key+".table");
		int counter=0;
		while (enumer.hasMoreElements())
		{
			String functionPath = core.getValue(_key+".table."+(String)enumer.nextElement());
			_params.add(functionPath);
			counter++;
		}	
	}

	public BackupPasswordPolicyPanel(OutputConduit conduit, Element authenticatedDeviceList, String functionPath)
	{
		super(conduit);
		
		// Keeps the text after the last dot, e.g. "a.b.setX" gives "setX"; with no dot lastIndexOf
		// gives -1, so the whole path is kept.
		_functionString = functionPath.substring(functionPath.lastIndexOf(".") + 1, functionPath.length());
		
		// An empty map skips the value reads, so the field starts empty and the box unticked.
		createFields(new MapElem());
		_params.add(functionPath);	
	}
	
	public void addCompositeSettingsListener(CompositeSettingsListener listener)
	{ 
		_compositeListeners.addElement(listener);
	}
	
	public void removeCompositeSettingsListener(CompositeSettingsListener listener)
	{
		_compositeListeners.removeElement(listener);
	}
	
	public MapElem retrieveCurrentData()
	{
		// Stays null until an edit or checkbox change has run generateData.
		return _finalData;
	}
	
	public void createFields(Element data)
	{
		// A null or empty map keeps the values from the previous call; e.g. clearData after
		// loading "pw123456" rebuilds the field still showing it.
		if (data != null && data.getNumChildren() > 0)
		{
			if(data.hasChild("password"))
			{
				this._password = data.getChild("password").stringValue();							
			}
			
			// use fallback password or not
			if(data.hasChild("useFallbackPassword"))
			{
				this.useFallbackPassword = data.getChild("useFallbackPassword").intValue();				
			}
			
			// show the stored password if there is one
			if(!"".equals(this._password))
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
									
		}
		
		this.removeAll();
		this.setLayout(new GridBagLayout());
		this.setBackground(Color.WHITE);
		
		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new GridBagLayout());
		passwordPanel.setBorder( BorderFactory.createEmptyBorder(5, 5, 0, 0));
		passwordPanel.setBackground(Color.white);
			
		GridBagConstraints g = new GridBagConstraints();			
		_useBackupPasswdCheckBox.setBackground(Color.white);
		_useBackupPasswdCheckBox.setSelected(this.checkBoxSelected);
		// The flag is set only in the second guarded block, so the first call runs both blocks and
		// later calls run neither.
		if (!_listenersAdded)
		_useBackupPasswdCheckBox.addItemListener(
				new ItemListener()
				{
					public void itemStateChanged(ItemEvent enable)
					{
						validateThis();
					}
				});
		
		g.anchor = GridBagConstraints.NORTHWEST;
		g.gridx=0;
		g.gridy=0;
		passwordPanel.add(_useBackupPasswdCheckBox, g);			
		
		// Enter password
		g.gridx = 0;
		g.gridy++;
		g.anchor = GridBagConstraints.NORTHWEST;
		passwordPanel.add( new MVPLabel("SecurityPassword"), g );
		if (!_listenersAdded)
		{
			_enterPasswordField.addDocumentListener(this);
			_listenersAdded = true;
		}
		// Once the document listener is attached, setting text here fires document events that
		// notify the composite listener.
		_enterPasswordField.setText(this.password);
		_enterPasswordField.setPreferredSize(new Dimension(100,20));
		_enterPasswordField.setMaximumSize(new Dimension(100,20));
		_enterPasswordField.setMinimumSize(new Dimension(100,20));
		g.gridx++;
		g.insets = new Insets(5, 2, 5, 2);
		g.anchor = GridBagConstraints.NORTHWEST;
		passwordPanel.add(_enterPasswordField, g);
		
		  
		g.gridx = 0;
		g.gridy = 0;
		this.add(passwordPanel, g);

		this.repaint();
		this.revalidate();
		
	}
	
	public void clearData()
	{
		createFields(new MapElem());
	} 

	/**
	 * Reached from the checkbox; like the document callbacks it needs at least one composite
	 * listener registered and notifies only the first.
	 */
	public void validateThis()
	{
		// fill in all this stuff in a wrapper in the final data
		String password = _enterPasswordField.getText().trim();
		if(!"".equals(password))
		{
			this._password = password;
		}
				
		((CompositeSettingsListener)_compositeListeners.elementAt(0)).settingsChanged();
		
		// use the stored password
		this.generateData();		
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate ( DocumentEvent de )
	{
		// fill in all this stuff in a wrapper in the final data
		String password = _enterPasswordField.getText().trim();
		if(!"".equals(password))
		{
			this._password = password;
		}
				
		((CompositeSettingsListener)_compositeListeners.elementAt(0)).settingsChanged();
		
		// use the stored password
		this.generateData();
							
	}
	
	/*
	 *  (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate ( DocumentEvent de )
	{
		// fill in all this stuff in a wrapper in the final data
		String password = _enterPasswordField.getText().trim();
		if(!"".equals(password))
		{
			this._password = password;
		}
				
		((CompositeSettingsListener)_compositeListeners.elementAt(0)).settingsChanged();
		
		// use the stored password
		this.generateData();
		
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate (DocumentEvent de )
	{
		// fill in all this stuff in a wrapper in the final data
		String password = _enterPasswordField.getText().trim();
		// Emptying the field never clears _password; e.g. deleting "abc" one key at a time stores
		// "ab", then "a", and the final empty text leaves "a".
		if(!"".equals(password))
		{
			this._password = password;
		}
				
		((CompositeSettingsListener)_compositeListeners.elementAt(0)).settingsChanged();
		
		// use the stored password
		this.generateData();

	}		
	
	/**
	 * Builds a new map on every call: password2 repeats password, as there is only one field, and
	 * the checkbox maps to 1 or 0.
	 */
	private void generateData()
	{
		_finalData = new MapElem();
			 
		_finalData.addChild("password", new StringElem(this._password));
			
		_finalData.addChild("password2", new StringElem(this._password));
			
		_finalData.addChild("name", new StringElem("FallbackPassword"));
	
		if( _useBackupPasswdCheckBox.isSelected())
		{
			_finalData.addChild("useFallbackPassword", new IntegerElem(1));
		}else
		{
			_finalData.addChild("useFallbackPassword", new IntegerElem(0));
		}	
	}	

}
