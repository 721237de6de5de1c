/*
 * Builds a settings form from a Vector of field descriptors, choosing one editing control per
 * field from its flags and command type, and lays them out as label/control rows. Each entry of
 * _controlMap is a two-element Vector, a map holding "title" and a map holding "control", shared
 * by layout, validation and getSettingData. The constructors call panelInfo, which builds every
 * control and then calls buildGUI; buildGUI seeds values from _selectedValue and only then sets
 * _controlVector. Controls report edits back through checkAllFields, checkPrimaryKeyControl and
 * notifyPrimaryKeyControl, which turn them into "Enable" and "PrimaryKey" events for the one
 * registered listener.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MDCheckBox;
import com.dranotia.util.MDPasswordField;
import com.dranotia.util.MDTextArea;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;
import com.dranotia.util.RadioSpinner;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Acts as the ControlListener for the primary-key control and as the ActionListener for every
 * control; all validation results leave through eventOccurred.
 */
public class FaxHoldingScheduleSettingsPanel extends MVPanel implements ControlListener, ActionListener
{		
	private static final long serialVersionUID = -4945811819512835687L;

	/**
	 * Compared with "Edit" case-sensitively in actionPerformed but case-insensitively in
	 * checkAllFields.
	 */
	String _operation;
	
	/**
	 * Each element is a MapElem descriptor with a "title" child and a "variableInformation" child;
	 * its position is the row index used everywhere else.
	 */
	Vector _fields;
	
	String _title;
	
	/**
	 * Used as the prefix of the help key built by DSTextFieldControl.
	 */
	String _function;
	
	/**
	 * Index into _fields and _controlMap; checkPrimaryKeyControl calls elementAt with it, so it
	 * must be a valid index whenever that method runs.
	 */
	int _primaryKey = -1;

	/**
	 * Holds a single listener; registerForEvent replaces it whatever the event id.
	 */
	MVEventListener _registerListener;

	/**
	 * Stays null until buildGUI finishes and then refers to the same Vector as _controlMap, so
	 * getSettingData returns an empty Vector before layout.
	 */
	Vector _controlVector;
	
	/**
	 * Strings matched to rows by position; buildGUI casts each element to String, and a null
	 * element becomes an empty value.
	 */
	Vector _selectedValue;
	
	/**
	 * One entry per descriptor, in _fields order, holding [ {"title"}, {"control"} ].
	 */
	Vector _controlMap = new Vector(2,1);
	
    /** Set when existing values are being edited */
   	boolean flagEdit = false;

	/**
     * Displays the Setting panel.
     */
	public FaxHoldingScheduleSettingsPanel(Hashtable data)
	{
		super();
		// "primaryKey" must be present as an Integer, since unboxing a missing value throws
		// NullPointerException.
		_operation = (String)data.get("operation");
		_fields = (Vector)data.get("fields");
		_title = (String)data.get("title");
		_function = (String)data.get("function");
		_primaryKey = ((Integer)data.get("primaryKey")).intValue();
		if(data.containsKey("selectedValue")) {
			flagEdit = true;
			_selectedValue = (Vector)data.get("selectedValue");
		}
		// Must run last, because panelInfo reads _fields and _primaryKey and buildGUI reads
		// _selectedValue.
		panelInfo();
    }

	public FaxHoldingScheduleSettingsPanel(OutputConduit _c, Hashtable data)
	{
		// Same setup as the other constructor, except the conduit is passed to the superclass.
		super(_c);
		_operation = (String)data.get("operation");
		_fields = (Vector)data.get("fields");
		_title = (String)data.get("title");
		_function = (String)data.get("function");
		_primaryKey = ((Integer)data.get("primaryKey")).intValue();
		if(data.containsKey("selectedValue")) {
			flagEdit = true;
			_selectedValue = (Vector)data.get("selectedValue");
		}
		panelInfo();
    }

    
	/**
	 * Overrides initialize method defined in MVPanel.
	 */
	public void initialize()
	{
	}
	

	/**
	 * Overrides the abstract super class method.
	 *
	 * @param eventId the object identifying the event being listened for
	 * @param evl is the event listener to be assigned to the event
	  */
	public void registerForEvent(int eventId, MVEventListener evl)
	{
		// eventId is ignored, so registering for any event sets the one listener.
		_registerListener = evl;
	}

	/**
	 * Overrides the abstract super class method.
	 *
 	 * @param eventId is the object identifying the event being listened for
	 * @param evl is the event listener to be assigned to the event
	 */
	public void unregisterForEvent(int eventId, MVEventListener evl)
	{
	}

	/**
	 * Forwards "PrimaryKey" and "Enable" events to the registered listener.
	 */
	public boolean eventOccurred(Object handbackObject, Object targetObject, int status)
	{
		// targetObject is cast to String, so anything else throws ClassCastException. Returns true
		// only when a listener is set and the target is "PrimaryKey" or "Enable"; any other target
		// name is not forwarded and yields false.
		boolean returnCode = false;
		if(_registerListener != null)
		{
			if(((String)targetObject).equals("PrimaryKey"))
			{
				_registerListener.eventOccurred(handbackObject, targetObject, status);
				returnCode = true;
			}
			if(((String)targetObject).equals("Enable"))
			{
				_registerListener.eventOccurred(handbackObject, targetObject, status);
				returnCode = true;
			}
		}
		else
			returnCode = false;
		
		return returnCode;
	}

	 /**
     * Ends the panel.
     */
    public void shutDown()
    {
        super.shutDown();
    }
    

	/**
	 * Returns the panel title.
	 */
	public String getTitle()
	{
		return _title;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// In Edit mode, DIRTY is sent first and checkPrimaryKeyControl may follow with CLEAN. A
		// blank primary-key text field therefore leaves CLEAN as the last event the listener
		// receives.
		if(_operation.equals("Edit")) {
			this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
			checkPrimaryKeyControl();
		}
	}

	/**
	 * Controls pass 2 when their content is non-empty and 3 when it is empty; the number is
	 * forwarded unchanged as the "PrimaryKey" status.
	 */
	public void notifyPrimaryKeyControl(int state)
	{
		this.eventOccurred(this, new String("PrimaryKey"), state);
	}
		
	
	void panelInfo()
	{
		int _index;
		// For example, with three descriptors and _primaryKey 0, three entries are built and only
		// the first control notifies this panel of primary-key changes.
		for(_index = 0; _index < _fields.size(); _index++){
			HashMap hm1 = new HashMap(20);
			HashMap hm2 = new HashMap(20);
			hm2.put("title", ((MapElem)(_fields.elementAt(_index))).getChild("title").stringValue());
			Vector tmpV = new Vector(2);
			tmpV.addElement(hm2);
			Control _ctl = buildControls((MapElem)_fields.elementAt(_index));
			// The primary listener is attached before any values are set, so edits made by
			// buildGUI already report primary-key state.
			if(_index == _primaryKey) {
				_ctl.addPrimaryControlListener(this);
			}
			_ctl.addListener(this);
			hm1.put("control", _ctl);
			tmpV.addElement(hm1);
			_controlMap.addElement(tmpV);
		}
		// Runs only after every row exists, because buildGUI indexes _controlMap and
		// _selectedValue by the same position.
		buildGUI();
	}
	
	public Vector getSelectedValue(){
		return _selectedValue;
	}

	/**
	 * @returns Vector  array containing a map of StringElems that represent the control's title and value.
	 */
	Vector getSettingData()
	{
		Vector retV = new Vector(2, 1);
		if(_controlVector == null)
			return retV;
		Vector tmpV, retTmpV;
		HashMap hm1, hm2;
		Element el;
		Control ctl;
		for(int i = 0; i < _controlVector.size(); i++) {
			tmpV = (Vector)_controlVector.elementAt(i);
			hm1 = (HashMap)tmpV.elementAt(0);
			hm2 = ((HashMap)tmpV.elementAt(1));
			ctl = (Control)hm2.get("control");
			el = ctl.getCurrentValue();
			// A fresh map is built so that the control map in _controlMap is left untouched.
			hm2 = new HashMap(1);
			hm2.put("value", el);
			retTmpV = new Vector();
			retTmpV.addElement(hm1); // Title
			retTmpV.addElement(hm2); // Value
			retV.addElement(retTmpV);
		}
		return retV;
	}

	/**
	 * Tried in this order. A read-only field becomes a label. A RangeCombo with options becomes a
	 * radio spinner. A Setting, or any type with options, becomes a label if it has exactly one
	 * option, or else a check box or combo box. A RangeCombo without options becomes a label or
	 * number spinner. Anything else becomes a password field, string combo, text area or text
	 * field.
	 */
	Control buildControls(MapElem field)
	{
		Control ctl = null;
		Element varInfo = field.getChild("variableInformation");
		if (varInfo.getChild("variableFlags.readOnly").stringValue().equals("Yes")) {
			ctl = new DSLabelControl(field);
    	}
    	else {
    		String varType = varInfo.getChild("commandType").stringValue();
			// "0.value" marks enumerated options; a RangeCombo carrying them is handled here
			// before the broader branch below can claim it.
			if (varType.equals("RangeCombo") && field.hasChild("0.value")) {
				ctl = new DSRadioSpinnerControl(field);  
			}
			else if (varType.equals("Setting") || field.hasChild("0.value")) {
				// With only option 0 there is nothing to choose, so the field is shown as a label.
				// For example, a "String" type with 0.value and 1.value and no isBoolean flag
				// becomes a combo box.
				if (field.hasChild("0.value") && !field.hasChild("1.value")) {
					ctl = new DSLabelControl(field);
				}
    			else {
    				boolean isBool = false;
    				try {
	    				isBool = varInfo.getChild("variableFlags.isBoolean").stringValue().equals("Yes");
    				}
    				catch(NoSuchElementException e) {
    				}
    				if (isBool) { 
						ctl = new DSCheckBoxControl(field);				  			
    				}
    				else {
						ctl = new DSComboBoxControl(field);
	    			}
				}
    		}
			else if (varType.equals("RangeCombo")) {
				// For example, start 5 and end 5 allow a single value, so a label is used instead
				// of a spinner.
				if (field.getChild("start").intValue() == field.getChild("end").intValue()) {
					ctl = new DSLabelControl(field);
				}
				else {
					ctl = new DSSpinnerControl(field); // numeric
				}
			}
    		else {
                if(varInfo.hasChild("variableFlags.isPasswordType") && varInfo.getChild("variableFlags.isPasswordType").stringValue().equals("Yes"))
				{
                	ctl = new DSPasswordFieldControl(field);
				}
				else if(field.hasChild("possibleValues"))
				{
					ctl = new DSComboBoxStringControl(field);
				}                
				else if(varInfo.hasChild("variableFlags.multipleRows") && varInfo.getChild("variableFlags.multipleRows").stringValue().equals("Yes"))
				{
					ctl = new DSTextAreaControl(field);
				}
				else
				{
					ctl = new DSTextFieldControl(field);
				}
			}
		}
		return ctl;
	}
	
	void buildGUI()
	{
		setBackground(Color.white);
		// Two columns: the label goes at gridx 0 and the control at gridx 1, with gridy advancing
		// one row per displayed entry.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.insets = new Insets(5,10,0,20);
		Vector tmpV = null;
		HashMap fields = null;
		HashMap ctlValue = null;
		for(int i = 0; i < _controlMap.size(); i++) {
			tmpV = (Vector)_controlMap.elementAt(i);
			fields = (HashMap)tmpV.elementAt(0);
			ctlValue = (HashMap)tmpV.elementAt(1);
			String l = (String)fields.get("title");
			// Capitalises the first letter, so each title must be non-empty or substring(0, 1)
			// throws.
			l = l.substring(0, 1).toUpperCase()+l.substring(1);
			if(l.equalsIgnoreCase("type")){
				l = "action";
			}
			// An "id" row is neither labelled nor added and does not advance gridy. Its control
			// stays in _controlMap, so it is still validated, still reported by getSettingData,
			// and still consumes its _selectedValue position.
			if(l.equalsIgnoreCase("id")){
				continue;
			}
        	MVPLabel lbl = new MVPLabel(l, false);
      		c.gridx = 0;
        	add(lbl, c);
      		c.gridx = 1;
      		
      		Control control = (Control)ctlValue.get("control");
      		// Value i goes to row i in _controlMap order, including skipped rows. For example,
      		// with rows [id, name] and values ["7", "fax1"], "fax1" reaches the name control.
      		if(_selectedValue != null && _selectedValue.size() > i){
      			control.setCurrentValue(new StringElem(_selectedValue.elementAt(i)== null? "" :(String)_selectedValue.elementAt(i)));
      		}

      		add(control, c);
      		c.gridy++;
		} 
       // getSettingData becomes usable only from this point.
       _controlVector = _controlMap;
	}
	
	/**
	 * Acts only when the primary-key control is a DSTextFieldControl. It scans that control's
	 * children for an MDTextField whose trimmed text is empty and, if found, sends Enable CLEAN.
	 */
	void checkPrimaryKeyControl() {
		Vector tmpV = (Vector)_controlMap.elementAt(_primaryKey);
		HashMap hm = (HashMap)tmpV.elementAt(1);
		Control pk_control = (Control)hm.get("control");
		if(pk_control instanceof DSTextFieldControl) {
			Component component;
			Control control = pk_control;
			int length = control.getComponentCount();
			for(int i = 0; i < length; i++)
			{
				component = control.getComponent(i);
				if(component instanceof MDTextField && ((MDTextField)component).getText().trim().length() <= 0)
				{
					this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
				}
			}
		}
	}
	
	/**
	 * Sends Enable CLEAN once for each empty string value and for each NullElem inside a list
	 * value. It then sends DIRTY if nothing was empty or the operation is Edit, so in Edit mode
	 * the listener always ends on DIRTY. For example, in a non-Edit form with values "a" and "",
	 * the listener receives one CLEAN and no DIRTY.
	 */
	void checkAllFields()
	{
		boolean dirty = false;
		int len = 0;
		int num = 0;
		String cons = "";
		String val = "";
		Vector tmpV = null;
		HashMap hm = null;
		for(int i = 0; i < _controlMap.size(); i++) {
			tmpV = (Vector)_controlMap.elementAt(i);
			hm = (HashMap)tmpV.elementAt(0);
			Element el = ((Control)((HashMap)tmpV.elementAt(1)).get("control")).getCurrentValue();
			// List values come from DSComboBoxControl as [option value, selected label].
			if(el instanceof ListElem) { // array
				Enumeration e = ((ListElem)el).getChildren();
				while(e.hasMoreElements()) {
					if(e.nextElement() instanceof NullElem) {
						this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
						dirty = true;
					}
				}
			} else { // string or numeric
				// Integer values from check boxes and spinners are never treated as empty.
				if(el instanceof IntegerElem) {
					// numeric values are not checked
				} else if(el instanceof StringElem) {
					len = ((StringElem)el).stringValue().length();
					if(len <= 0) {
						this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
						dirty = true;
					}
				}
			}
		}
		if(!dirty || _operation.equalsIgnoreCase("Edit")) {
			this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
		}
	}
	
	/**
	 * Displays the text field.
	 */
	class DSTextFieldControl extends Control implements DocumentListener
	{
		MDTextField _textField;
		
		/**
		 * Stays null when the descriptor has no such regex or when it fails to compile.
		 */
		Pattern _syntacticRegexPattern;
		Pattern _semanticRegexPattern;
		
		Matcher _syntacticRegexMatcher;
		Matcher _semanticRegexMatcher;
		
		IndicatorLight _indicatorLight;
		
		boolean _hasIndicatorLight;
		boolean _hasMVPHelpButton;
		
		protected DSTextFieldControl(MapElem field)
		{
			MapElem varInfo = (MapElem)field.getChild("variableInformation");
			final int maxLength = varInfo.getChild("maxLength").intValue();
			// Visible width is capped at 20 columns while the document still accepts maxLength
			// characters. For example, maxLength 64 gives 20 columns and 64 accepted characters.
			_textField = new MDTextField("", maxLength < 20 ? maxLength:20);
			_textField.setBorder(BorderFactory.createLineBorder(Color.black));
			if(varInfo.hasChild("syntacticRegex"))
			{
				String syntacticRegex = varInfo.getChild("syntacticRegex").stringValue();
				_hasMVPHelpButton = true;
				try
				{
					_syntacticRegexPattern = Pattern.compile(syntacticRegex);
				}
				catch(PatternSyntaxException pse)
				{
					pse.getMessage();
				}
				// Rejects inserted text that does not match the syntactic pattern
				_textField.setDocument(new LimitInputCharactersDocument(maxLength)
				{
					public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
					{
						// matches() tests the whole inserted string, so a paste is judged as one
						// unit. For example, with the pattern [0-9], typing "7" is accepted but
						// pasting "78" is rejected.
						_syntacticRegexMatcher = _syntacticRegexPattern == null ? null : _syntacticRegexPattern.matcher(str);
						if (_syntacticRegexMatcher != null && !_syntacticRegexMatcher.matches()) return;
						super.insertString(offs, str, a);
					}
				});
			}
			else
			{
				_textField.setDocument(new LimitInputCharactersDocument(maxLength));
			}
			
			if(varInfo.hasChild("semanticRegex"))
			{
				String semanticRegex = varInfo.getChild("semanticRegex").stringValue();
				// The light is created and starts green even if the semantic pattern then fails to
				// compile.
				_indicatorLight = new IndicatorLight(Color.green);
				_indicatorLight.setBackground(Color.white);
				_hasIndicatorLight = true;
				_hasMVPHelpButton = true;
				
				try
				{
					_semanticRegexPattern = Pattern.compile(semanticRegex);
				}
				catch(PatternSyntaxException pse)
				{
					pse.getMessage();
				}	
			}
			
			_textField.addDocumentListener(this);
			add(_textField);
			if(_hasIndicatorLight)
			{
				add(Box.createHorizontalStrut(10));
				add(_indicatorLight);
			}
			
			if(_hasMVPHelpButton)
			{
				add(Box.createHorizontalStrut(10));
				// The help key joins _function, "DestinationSettings" and the capitalised title.
				// For example, "Fax" and "number" give "FaxDestinationSettingsNumber". Any
				// exception while creating the button is swallowed, and the control is shown
				// without it.
				String title = field.getChild("title").stringValue();
				title = title.substring(0, 1).toUpperCase()+title.substring(1, title.length());
				try
				{
					MVPHelpButton helpBtn = new MVPHelpButton(this, _function + "DestinationSettings" + title.trim());
					helpBtn.setBackground(Color.white);
					add(helpBtn);
				}
				catch(Exception e)
				{
				}
			}
		}
		
		public Element getCurrentValue()
		{
			return new StringElem(_textField.getText());
		}
		
		
		/**
		 * Runs for inserts and removals alike. Blank text leaves the light alone and sends nothing
		 * from the first block. Non-blank text either recolours the light, when a semantic pattern
		 * exists, or sends Enable DIRTY and rechecks the primary key. Then it notifies the first
		 * primary listener, reports a green light, and finally revalidates every row.
		 */
		public void changedUpdate(DocumentEvent e) 
		{
			String temp;
			
			temp = _textField.getText().trim();	
			
			if(!(temp.length() > 0))
			{
				
			}
			else
			{
				if(_semanticRegexPattern != null)
				{
					// The pattern is matched against the trimmed text, so surrounding spaces never
					// decide the colour.
					_semanticRegexMatcher = _semanticRegexPattern.matcher(temp);
	
					if(!_semanticRegexMatcher.matches())
					{
						_indicatorLight.setColor(Color.red);
					}
					else
					{
						_indicatorLight.setColor(Color.green);
					}
				} else {
					eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
					checkPrimaryKeyControl();
				}
				
			}
			// Only the first registered control listener is notified, with 2 for non-blank text
			// and 3 for blank text.
			if(_controlListeners.size() > 0)
			{
				if(_textField.getText().trim().length() > 0)
				{
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				} 
				else
				{
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
				}
			}
			if(_indicatorLight != null)
			{
				// This reference comparison works because setColor is only given the Color.green
				// and Color.red constants in this class.
				if(_indicatorLight.getColor() == Color.green){
			    	eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_DIRTY);
				}
				checkPrimaryKeyControl();
			}
			// Re-evaluate all fields after every change
			checkAllFields();
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
    
		public void setCurrentValue(Element el)
		{
			if(el != null)
			{
				_textField.setText(el.stringValue());
				// _initialized drives toString, which returns "--" until a value has been set.
				_initialized = true;
			}
			else
			{
				_textField.clearState();
				_initialized = false;
			}
		}
    
		public String toString()
		{
			return isInitialized() ? _textField.getText() : "--";
		}
		
		public void getUpdatedSettings(Hashtable settings, HashMap table){
	    }
	}
    
	/**
	 * Multi-line input fixed at 31 columns and limited to maxLength characters. When the
	 * descriptor lists supportedCharacters, any insertion containing an unsupported character is
	 * rejected.
	 */
	class DSTextAreaControl extends Control implements DocumentListener
	{
		MDTextArea _textField;

		protected DSTextAreaControl(MapElem field)
		{
			MapElem varInfo = (MapElem)field.getChild("variableInformation");
			final int maxLength = varInfo.getChild("maxLength").intValue();
			_textField = new MDTextArea("", 31);
			_textField.setBorder(BorderFactory.createLineBorder(Color.black));
			
			if(field.hasChild("supportedCharacters"))
			{
				final String supportedCharacters = field.getChild("supportedCharacters").stringValue();
				// Rejects inserted text containing unsupported characters
				_textField.setDocument(new LimitInputCharactersDocument(maxLength)
				{
					public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
					{
						// The whole insertion is dropped if any single character fails. For
						// example, with supported "0123456789", pasting "12a" inserts nothing.
						for(int i = 0; i < str.length(); i++)
						{
							if(supportedCharacters.indexOf(str.charAt(i)) == -1)
							{
								return;
							}
						}
						super.insertString(offs, str, a);
					}
				});
			}
			else
			{
				_textField.setDocument(new LimitInputCharactersDocument(maxLength));
			}
			_textField.addDocumentListener(this);
			add(_textField);
		}

		public Element getCurrentValue()
		{
			return new StringElem(_textField.getText());
		}

		/**
		 * Unlike the text field, this does no pattern checks; it only reports primary-key state
		 * and revalidates.
		 */
		public void changedUpdate(DocumentEvent e) 
		{
			if(_controlListeners.size() > 0)
			{
				if(_textField.getText().trim().length() > 0)
				{
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				}
				else
				{
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
				}
			}
    	checkAllFields();
		}
		
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
    
		public void setCurrentValue(Element el)
		{
			if (el != null) {
				_textField.setText(el.stringValue());
				_initialized = true;
			}
			else {
				_textField.clearState();
				_initialized = false;
			}
		}
    
		public String toString()
		{
			return isInitialized() ? _textField.getText() : "--";
		}
		
		public void getUpdatedSettings(Hashtable settings, HashMap table){
	    }
	}
	
	/**
	 * Offers the entries of the "possibleValues" list, each translated through _labels or shown
	 * raw when no translation exists, in a sorted model. The value is the selected display text.
	 */
	class DSComboBoxStringControl extends Control implements ActionListener
	{		
		LimitedWidthComboBox _combo;
		Vector _options = new Vector(5);

		protected DSComboBoxStringControl(MapElem field)
		{
			_combo = new LimitedWidthComboBox(new SortedComboBoxModel());
			
			ListElem options = (ListElem)field.getChild("possibleValues");
			int i = 0;
			// Reads children "0", "1" and onward until the first missing index. For example,
			// children 0, 1 and 3 yield only the first two options.
			while(options.hasChild(Integer.toString(i)))
			{
				String option;
				try
				{
					option = _labels.getStringWithException(options.getChild(Integer.toString(i)).stringValue());
				}
				catch(MissingResourceException mre)
				{
					option = options.getChild(Integer.toString(i)).stringValue();
				}
				_options.add(option);		
				i++;
			}
			
			Vector display = new Vector(_options.size(), 1);

			for(Object option : _options)
			{
				display.addElement(option);
			}

			((SortedComboBoxModel)_combo.getModel()).addItems(display);
			_combo.setBorder(BorderFactory.createLineBorder(Color.black));
			_combo.addActionListener(this);
			add(_combo);
		}
		
		public Element getCurrentValue()
		{
			return new StringElem((_combo.getSelectedItem()).toString());
		}
		
		public void setCurrentValue(Element el)
		{
			if (el != null) {
				_combo.setSelectedItem(el.stringValue());
				_initialized = true;
			}
			else {
				_combo.setSelectedItem(null);
				_initialized = false;
			}
		}
		
		public String toString()
		{
			return isInitialized() ? (String)_combo.getSelectedItem() : "--";
		}
		
		
		public void getUpdatedSettings(Hashtable settings, HashMap table){
	    }
		
		/**
		 * Revalidates first and then lets Control handle the event.
		 */
		public void actionPerformed(ActionEvent e)
		{
	    	checkAllFields();
			super.actionPerformed(e);
		}
	}



	
	/**
	 * Masked input limited to maxLength characters, with at most 20 visible columns.
	 */
	class DSPasswordFieldControl extends Control implements DocumentListener
	{
		MDPasswordField _passwordField;

		protected DSPasswordFieldControl(MapElem field)
		{
			MapElem varInfo = (MapElem)field.getChild("variableInformation");
			final int maxLength = varInfo.getChild("maxLength").intValue();
			_passwordField = new MDPasswordField("", maxLength < 20 ? maxLength:20);
			_passwordField.setDocument(new LimitInputCharactersDocument(maxLength));
			_passwordField.setBorder(BorderFactory.createLineBorder(Color.black));
			_passwordField.addDocumentListener(this);
			add(_passwordField);
		}

		public Element getCurrentValue()
		{
			// The entered characters are turned into a plain String for the value.
			return new StringElem(String.valueOf(_passwordField.getPassword()));
		}
		
		
		public void changedUpdate(DocumentEvent e) 
		{
			// Each edit is replayed as an ActionEvent to the actionPerformed inherited from
			// Control, the same step the other controls perform for their widget events.
			ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_FIRST, "");
			actionPerformed(a);
	    	checkAllFields();
		}
		
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
    
		public void setCurrentValue(Element el)
		{
			if (el != null) {
				_passwordField.setText(el.stringValue());
				_initialized = true;
			}
			else {
				_passwordField.clearState();
				_initialized = false;
			}
		}
    
		public String toString()
		{
			return isInitialized() ? String.valueOf(_passwordField.getPassword()) : "--";
		}
		
		public void getUpdatedSettings(Hashtable settings, HashMap table){
	    }
		
	}

	
	/**
	 * Number spinner bounded by the descriptor's start and end.
	 */
	class DSSpinnerControl extends Control
	{
		MVPNumberSpinner _spinner;

		protected DSSpinnerControl(MapElem field)
		{
			int start = field.getChild("start").intValue();
			int end = field.getChild("end").intValue();
			_spinner = new MVPNumberSpinner(start, end);
			_spinner.setBorder(BorderFactory.createLineBorder(Color.black));
			_spinner.addActionListener(this);
			add(_spinner);
		}
		
		public void actionPerformed(ActionEvent ae)
		{
			// Marks the control dirty, takes its initialized state from whether the spinner holds
			// a value, and forwards the event to each action listener before revalidating.
			_dirty = true;
			_initialized = _spinner.isValueSet();
			Iterator it = _listeners.iterator();
			while(it.hasNext())
			{
				ActionListener l = (ActionListener)it.next();
				l.actionPerformed(ae);
			}
	    	checkAllFields();
		}
		
		public Element getCurrentValue()
		{
			try
			{
				return new IntegerElem(_spinner.getIntValue());
			}
			catch(NumberFormatException nfe)
			{
				// When the spinner cannot produce an integer, NullElem is returned.
				return NullElem.getInstance();
			}
		}
		
		public void setCurrentValue(Element el)
		{
			// -1 means "no value", so passing -1 clears the spinner just as null does.
			if (el != null && el.intValue() != -1) {
				_spinner.setValue(el.intValue());
				_initialized = true;
			}
			else {
				_spinner.clearValue();
				_initialized = false;
			}
		}
		
		public String toString()
		{
			return isInitialized() ? String.valueOf(_spinner.getValue()) : "--";
		}
		
		public void getUpdatedSettings(Hashtable settings, HashMap table){
	    }
	}

	
	/**
	 * Drop-down of the descriptor's enumerated options, keyed by display label through the
	 * inherited _options map, with "----" as a placeholder entry. Date-flagged fields instead list
	 * fixed day and day-range labels.
	 */
	class DSComboBoxControl extends DSRangeComboControl implements ActionListener
	{
		JComboBox _combo;
		Vector _display;

		protected DSComboBoxControl(MapElem field)
		{
			super(field);
			_combo = new JComboBox(new SortedComboBoxModel());
			_display = new Vector(_options.size(), 1);
			_display.addElement("----");
			for(Iterator it = _options.keySet().iterator(); it.hasNext();)
			{
				_display.addElement(it.next());
			}

			// Date fields list the days of the week
			if (field.getChild("variableInformation").hasChild("variableFlags.isDateFlag")	&&
					"Yes".equals( field.getChild("variableInformation").getChild("variableFlags.isDateFlag").stringValue() ) ){
				
				// The model is replaced with a plain DefaultComboBoxModel, so the day entries keep
				// the order in which they are added.
				_combo.setModel(new DefaultComboBoxModel());
				 _combo.addItem("----");
		        _combo.addItem(_labels.getString("Sunday"));
		        _combo.addItem(_labels.getString("Monday"));
		        _combo.addItem(_labels.getString("Tuesday"));
		        _combo.addItem(_labels.getString("Wednesday"));
		        _combo.addItem(_labels.getString("Thursday"));
		        _combo.addItem(_labels.getString("Friday"));
		        _combo.addItem(_labels.getString("Saturday"));
		        _combo.addItem(_labels.getString("Everyday(Mon-Sun)"));
		        _combo.addItem(_labels.getString("Weekdays(Mon-Fri)"));
		        _combo.addItem(_labels.getString("Weekends(Sat-Sun)"));
								
			} else	{
				((SortedComboBoxModel)_combo.getModel()).addItems(_display);
			}
			_combo.setBorder(BorderFactory.createLineBorder(Color.black));
			_combo.addActionListener(this);
			_combo.setSelectedIndex(0);
			add(_combo);
		}

		/**
		 * Returns [option value, selected label]. The option value is looked up by the selected
		 * label, and a label absent from _options yields no mapped value.
		 */
		public Element getCurrentValue()
		{
			ListElem le = new ListElem();
			Object o = _combo.getSelectedItem();
			le.add(_options.get(o));
			le.add(o);
			return le;
		}

		/**
		 * Selects the first option whose value has the same intValue as el, in HashMap iteration
		 * order. For example, with {"Low":1, "High":2} and an el whose intValue is 2, "High" is
		 * selected. No match, an empty string or null clears the selection and marks the control
		 * uninitialized.
		 */
		public void setCurrentValue(Element el)
		{
			String key;
			Element value;
			boolean found = false;
			Set set = _options.keySet();
			if(el != null) {
				for(Iterator it = set.iterator(); it.hasNext();) {
					key = (String)it.next();
					value = (Element)_options.get(key);
					if(value != null && el != null) {
						String elMsg = el.stringValue();
						if(elMsg != null && !elMsg.equals("")) {
							int tmp	= el.intValue();
							int valu = value.intValue();
							if ( tmp == valu) {
								_combo.setSelectedItem(key);
								found = true;
								_initialized = true;
								break;
							}
						}
					}
				}
				if (found == false) {
            		_combo.setSelectedItem(null);
            		_initialized = false;
				}
			} else {
        		_combo.setSelectedItem(null);
        		_initialized = false;
			}
		}

		public String toString()
		{
			return isInitialized() ? (String)_combo.getSelectedItem() : "--";
		}
		
		public void actionPerformed(ActionEvent e)
		{
	    	checkAllFields();
			super.actionPerformed(e);
		}
	}

	
	
    /**
     * Check box for enumerated options. Its on/off labels are Yes/No when a "Yes" key exists,
     * True/False when a "True" key exists, and On/Off otherwise. The keys are matched after
     * translation.
     */
    class DSCheckBoxControl extends Control implements ActionListener
	{		
		JComponent _component;
		HashMap _options = new HashMap(5);

		protected DSCheckBoxControl(MapElem field)
		{
			String key;
			for(int i = 0; field.hasChild(i+".value"); i++)
			{
				try
				{
					// The key is the translated "i.text" when present, else the translated
					// "i.value"; on a missing translation the raw text is used.
					key = _labels.getStringWithException(field.hasChild(i+".text") ? field.getChild(i+".text").stringValue() : field.getChild(i+".value").stringValue());
				}
				catch(MissingResourceException mre)
				{
					key = field.hasChild(i+".text") ? field.getChild(i+".text").stringValue() : field.getChild(i+".value").stringValue();
				}

				_options.put(key, field.getChild(i + ".value"));
			}
			if(_options.containsKey("Yes"))
			{
				_component = new MDCheckBox("Yes", "No");
			}
			else if(_options.containsKey("True"))
			{
				_component = new MDCheckBox("True", "False");
			}
			else if(_options.containsKey("On"))
			{
				_component = new MDCheckBox("On", "Off");
			}
			else
			{
				_component = new MDCheckBox("On", "Off");
			}
			_component.setBackground(Color.white);
			((MDCheckBox)_component).setBorder(BorderFactory.createLineBorder(Color.black));
			((MDCheckBox)_component).addActionListener(this);
			add(_component);
		}

		public Element getCurrentValue()
		{
			boolean val = ((MDCheckBox)_component).isSelected();
			// Checked maps to IntegerElem 1 and unchecked to 0, whatever the option values were.
			return new IntegerElem(val ? 1 : 0);
		}

		public void setCurrentValue(Element el)
		{
			if(el != null)
			{
				((MDCheckBox)_component).setSelected(el.booleanValue());
				_initialized = true;
			}
			else
			{
				((MDCheckBox)_component).clearState();
				_initialized = false;
			}
		}

		public String toString()
		{
			if(isInitialized())
			{
				// Shows the check box's current label translated through _labels.
				return _labels.getString(((MDCheckBox)_component).getValue());
			}
			else
			{
				return "--";
			}
		}
		public void getUpdatedSettings(Hashtable settings, HashMap table){			 
	    }
		
		public void actionPerformed(ActionEvent e)
		{
	    	checkAllFields();
			super.actionPerformed(e);
		}
	}

	/**
	 * Base for controls with enumerated options. It maps each option's display key to its
	 * "i.value" Element, reading "0.value", "1.value" and onward until the first gap. A repeated
	 * key keeps the value from the later index. For example, 0.text "Off"/0.value 0 and 1.text
	 * "On"/1.value 1 give {"Off":0, "On":1}, translated where labels exist.
	 */
	class DSRangeComboControl extends Control
	{
		HashMap _options = new HashMap(5);

		protected DSRangeComboControl(MapElem field)
		{
			String key;
			for(int i = 0; field.hasChild(i+".value"); i++)
			{
				try
				{
					key = _labels.getStringWithException(field.hasChild(i+".text") ? field.getChild(i+".text").stringValue() : field.getChild(i+".value").stringValue());
				}
				catch(MissingResourceException mre)
				{
					key = field.hasChild(i+".text") ? field.getChild(i+".text").stringValue() : field.getChild(i+".value").stringValue();
				}

				_options.put(key, field.getChild(i + ".value"));
			}
		}

		public void getUpdatedSettings(Hashtable settings, HashMap table){			 
	    }
	}

	
	/**
	 * Combines named choices, in sorted label order, with a numeric spinner over start..end; the
	 * value comes from whichever one is chosen.
	 */
	class DSRadioSpinnerControl extends DSRangeComboControl
	{
		RadioSpinner _spinner;

		protected DSRadioSpinnerControl(MapElem field)
		{
			super(field);
			SortedLinkedList list = new SortedLinkedList();
			for(Object option : _options.keySet()) {
				list.add(option);
			}
			int start = field.getChild("start").intValue();
			int end = field.getChild("end").intValue();
			int def = field.getChild("default").intValue();
			// A default outside the range falls back to start. For example, start 1, end 10 and
			// default 0 give an initial value of 1.
			def = (def < start || def > end) ? start : def;

			_spinner = new RadioSpinner(list, start, end, def);
			_spinner.setBackground(Color.white);
			_spinner.setBorder(BorderFactory.createLineBorder(Color.black));
			_spinner.addActionListener(this);
			add(_spinner);
		}

		public void actionPerformed(ActionEvent ae)
		{
			_dirty = true;
			// Initialized only once the user has picked a choice or a spinner value.
			_initialized = _spinner.isSelectionMade();
			Iterator it = _listeners.iterator();
			while(it.hasNext())
			{
				ActionListener l = (ActionListener)it.next();
				l.actionPerformed(ae);
			}
			if(_controlListeners.size() > 0)
			{
				// Reports 2 when the current value is non-null; a selected choice with no mapped
				// value gives null and reports 3.
				if(getCurrentValue() != null){
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				} else {
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
				}
			}
	    	checkAllFields();
		}

		public Element getCurrentValue()
		{
			return _spinner.isSpinnerChosen() ?
				new IntegerElem(_spinner.getSpinnerValue()) :
				(Element)_options.get(_spinner.getSelectedChoice());
		}
		
		/**
		 * Any non-null el marks the control initialized. A named choice whose value has the same
		 * intValue is preferred; otherwise el goes into the spinner. For example, with {"Off":0}
		 * and el 5, the spinner is set to 5.
		 */
		public void setCurrentValue(Element el)
		{
			if (el != null) {
				_initialized = true;
				String key;
				Set set = _options.keySet();
				boolean found = false;
				for(Iterator it = set.iterator(); it.hasNext();)
				{
					key = (String)it.next();
					if ( (el.intValue() == ((Element)_options.get(key)).intValue()))
					{
						_spinner.setSelectedChoice(key);
						found = true;
						break;
					}
				}
				if (!found) _spinner.setSpinnerValue(el.intValue());
			}
			else {
				_spinner.clearSelection();
				_initialized = false;
			}
		}
		
		public String toString()
		{
			if(isInitialized())
			{
				return _spinner.isSpinnerChosen() ?
					String.valueOf(_spinner.getSpinnerValue()) :
					_spinner.getSelectedChoice();
			}
			else
			{
				return "--";
			}
		}
		
	}

	
	/**
	 * Ignores its descriptor and adds no child component; any value or display it has is inherited
	 * from Control.
	 */
	class DSLabelControl extends Control
	{
		DSLabelControl(MapElem field)
		{
		}
		
		public void getUpdatedSettings(Hashtable settings, HashMap table){
			
	    }
		
	}

}
