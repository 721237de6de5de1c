/*
 * Edits a CPI value as two integer fields shown as high.low, where the stored value is
 * high*256+low. createFields splits a value into the two fields and rebuilds the panel. Each edit
 * to either field recombines them into _finalData, which retrieveCurrentData returns, and notifies
 * the registered CompositeSettingsListeners when the result is non-zero. For example 770 displays
 * as 3 . 2.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ConfigResource;

import core.Element;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class DefaultCPIDevicePolicyPanel extends MVPanel implements DocumentListener 
{
    private String _target;
    private String _finalData;

    private String _key;
    private Map _connectedDevices = new HashMap(20);
    private List _params = new LinkedList();
    
    private Hashtable _rowHash = new Hashtable(10);
    String _functionString;
    
    private Vector _compositeListeners = new Vector();
    
    Document document1, document;
    
    LimitedIntegerTextField _text1;
    LimitedIntegerTextField _text2;
    
    public DefaultCPIDevicePolicyPanel(OutputConduit oc, Hashtable props)
  	{
  		// The ConfigResource falls back to _core when props do not supply one.
  		this(oc , (String) props.get("Target"), (String) props.get("Settings"), ((props.containsKey("ConfigResource")) ? (ConfigResource) props.get("ConfigResource") : _core));
  	}
      
      public DefaultCPIDevicePolicyPanel(OutputConduit oc, String target, String settings, ConfigResource core)
      {
          super(oc, true, true);
          _target= target;
          _key = settings;
          
          
          
          // Each value under the key's ".table" entries is appended to _params in the order the
          // keys are enumerated.
          Enumeration initVals = core.getKeys(_key + ".table");
          
          int index = 0;
          while(initVals.hasMoreElements())
          {
              String val = core.getValue(_key + ".table." + ((String) initVals.nextElement()));
              _params.add(val);
              index++;
          }
      }

	/**
	 * Only this constructor builds the fields, starting from 0; the other two leave the panel
	 * empty until createFields is called.
	 */
	public DefaultCPIDevicePolicyPanel (OutputConduit out, Element eTemp, String devFeatureName) {
		super(out);
		
		// Keeps the text after the last dot, so "a.b.c" gives "c"; with no dot lastIndexOf returns
		// -1 and the whole name is kept.
		_functionString = devFeatureName.substring(devFeatureName.lastIndexOf(".")+1, devFeatureName.length());
		
        createFields(0);
		_params.add(devFeatureName);
	}

	public void addCompositeSettingsListener(CompositeSettingsListener toAdd) {
		_compositeListeners.addElement(toAdd);	
	}
	
	public void removeCompositeSettingsListener(CompositeSettingsListener toRemove) {
		_compositeListeners.removeElement(toRemove);
	}
	
	public String retrieveCurrentData() {
		return _finalData;
	}
	
	public void createFields(int cpiData) {
		
		// _finalData is set from the incoming value before it is split, so it matches what the
		// fields will show.
		_finalData=Integer.toString(cpiData);
		// For 770, high is 770/256 = 3 and low is 770 - 768 = 2.
		int high = (cpiData/256);
		int low = (cpiData = (cpiData- (high * 256)));
		
        setBackground(Color.white);
		removeAll();
		
		 _text1 = new LimitedIntegerTextField(2);
		_text1.setPreferredSize(new Dimension(25,20));
		_text1.setText(""+high);
		// Listeners are attached after setText, so filling the fields here does not trigger
		// changedUpdate.
		document1 = _text1.getDocument();
		document1.addDocumentListener(this);

		
		 _text2 = new LimitedIntegerTextField(3);
		_text2.setPreferredSize(new Dimension(25,20));
		_text2.setText(""+low);
		 document = _text2.getDocument();
		document.addDocumentListener(this);

		
		JLabel lab = new JLabel();
		lab.setText(".");
		
		add(_text1);
		add(lab);
		add(_text2);
		repaint();
		revalidate();	
	}
	
	//resets the CPI fields to zero
	public void clearCpiData(){
		createFields(0);
	}
	
	//when anything changes within one of the CPI fields, the value is recomputed
	public void changedUpdate(DocumentEvent e) {
		// Empty or unparsable text counts as 0, so clearing a field recomputes as if it held 0;
		// fields holding 3 and 2 give 3*256+2 = 770.
		int number=0;
		int num1=0, num2=0;
		try {
		num1= Integer.parseInt(_text1.getText());
		} catch (Exception ke) {
			num1 = 0;
		}
		
		try {
			num2= Integer.parseInt(_text2.getText());
		} catch (Exception ke) {
			num2 = 0;
		}
		
		number = (num1*256)+num2;
		_finalData=Integer.toString(number);
		// Only a non-zero value is reported, to every registered listener.
		if (!"0".equals(_finalData)){
		for (int i = 0; i < _compositeListeners.size(); i++) {
			((CompositeSettingsListener)_compositeListeners.elementAt(i)).settingsChanged();
		}
	}

	}

	//triggers a new CPI value generation
	public void insertUpdate(DocumentEvent e) {
		// Typing into either field recomputes the combined value.
		changedUpdate(e);
	}

	/**
	 * Deleting text recomputes the value the same way as typing.
	 */
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);	
	}
}
