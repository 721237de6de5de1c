/*
 * Builds a settings form from a list of field descriptors, pairing each descriptor's title with an
 * input control chosen from its flags and laying the pairs out in a two-column grid. The
 * constructors read the operation, descriptors, title, function, primary-key index and optional
 * preselected values from a Hashtable, then panelInfo builds the controls into _controlMap and
 * buildGUI places them and seeds them from _selectedValue. The inner control classes react to
 * edits by calling checkAllFields and checkPrimaryKeyControl, which send "Enable" and "PrimaryKey"
 * events through eventOccurred to the single registered listener. getSettingData reads every
 * control's current value back, paired with its title map.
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
import java.util.ListIterator;
import java.util.MissingResourceException;
import java.util.Vector;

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
 * control, so edits anywhere in the form come back here.
 */
public class PowerSaverScheduleSettingsPanel extends MVPanel implements ControlListener, ActionListener {  

    private static final long serialVersionUID = -4945811819512835687L;	
    /**
     * Compared with "Edit" case-sensitively in actionPerformed but case-insensitively in
     * checkAllFields; in Edit mode checkAllFields ends with a DIRTY "Enable" even when fields are
     * empty.
     */
    String _operation;
    /**
     * Each element is cast to MapElem; index i here is also row i of _controlMap and position i of
     * _selectedValue.
     */
    Vector _fields;
    String _title;
    /**
     * Used only as the prefix of the help-button key built in DSTextFieldControl.
     */
    String _function;
    /**
     * Index into _fields of the key field; the constructors always overwrite the -1 default, and a
     * negative or too-large value makes the Vector.elementAt calls in checkPrimaryKeyControl and
     * getSelectedValue throw ArrayIndexOutOfBoundsException.
     */
    int _primaryKey = -1;
    /**
     * Holds one listener only; registerForEvent replaces it and ignores the event id.
     */
    MVEventListener _registerListener;
    /**
     * Null until buildGUI finishes and then the very same Vector object as _controlMap, so
     * getSettingData returns an empty Vector if it is called before the layout is built.
     */
    Vector _controlVector;    
    /**
     * Set only when the settings info carries "selectedValue"; read by position, one entry per
     * field, and cast to String when applied.
     */
    Vector _selectedValue ;    
    /**
     * Each element is a two-entry Vector: a HashMap with key "title" holding the field title, then
     * a HashMap with key "control" holding the Control built for that field.
     */
    Vector _controlMap = new Vector(2,1);
    /**
     * True exactly when the settings info held a "selectedValue" entry.
     */
    boolean flagEdit = false;
    
    public PowerSaverScheduleSettingsPanel(Hashtable settingsInfo)
    {
    	// Both constructors read the same keys; they differ only in the second passing the conduit
    	// to the superclass.
    	_operation = (String)settingsInfo.get("operation");
    	_fields = (Vector)settingsInfo.get("fields");
    	_title = (String)settingsInfo.get("title"); 
    	_function = (String)settingsInfo.get("function");
    	// "primaryKey" must be present as an Integer; a missing key yields null, and unboxing it
    	// throws NullPointerException.
    	_primaryKey = ((Integer)settingsInfo.get("primaryKey")).intValue();       	    	
    	// A Hashtable cannot store null values, so when this key is present _selectedValue is
    	// non-null.
    	if(settingsInfo.containsKey("selectedValue"))
    	{
    		flagEdit = true;
    		_selectedValue = (Vector)settingsInfo.get("selectedValue");        		
    	}
    	
    	// Must run after _selectedValue is assigned, because buildGUI, called at the end of
    	// panelInfo, applies those values to the controls.
    	panelInfo();
    }
    
    public PowerSaverScheduleSettingsPanel(OutputConduit conduit, Hashtable settingsInfo)
    {
        super(conduit);
    	_operation = (String)settingsInfo.get("operation");
    	_fields = (Vector)settingsInfo.get("fields");
    	_title = (String)settingsInfo.get("title"); 
    	_function = (String)settingsInfo.get("function");
    	_primaryKey = ((Integer)settingsInfo.get("primaryKey")).intValue();       	    	
    	if(settingsInfo.containsKey("selectedValue"))
    	{
    		flagEdit = true;
    		_selectedValue = (Vector)settingsInfo.get("selectedValue");        		
    	}
    	panelInfo();        
    }

    public void initialize()  {
    }

    public void registerForEvent(int eventId, MVEventListener listener){
    	_registerListener = listener;
    }

    public void unregisterForEvent(int eventId, MVEventListener listener)
    {        
    }    

    /**
     * Forwards only the "PrimaryKey" and "Enable" events and returns true for them; any other
     * event, such as "IndicatorStatus", or a missing listener returns false. A non-String event
     * object throws ClassCastException.
     */
    public boolean eventOccurred(Object source, Object event, int change) {
    	boolean success = false;
    	if (_registerListener != null) {
    		if (((String)event).equals("PrimaryKey") ) { 
    			_registerListener.eventOccurred(source, event, change);
    			success = true;
    		}
    		if (((String)event).equals("Enable") ) { 
    			_registerListener.eventOccurred(source, event, change);
    			success = true;
    		}
    	} else { 
    		success = false;
    	}
    	return success;
    }

    public void shutDown() {
    	super.shutDown();
    }   

    public String getTitle() {
        return _title;
    }
    
    /**
     * Only in Edit mode: any control action marks the form dirty at once, then
     * checkPrimaryKeyControl may send a second Enable if the key text field is blank.
     */
    public void actionPerformed(ActionEvent e)
    {  

    	if(_operation.equals("Edit"))
    	{
    		eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
    		checkPrimaryKeyControl();
    	}
    }
    
    /**
     * Controls pass 2 when the key field has a value and 3 when it is empty; the code is forwarded
     * unchanged as the change argument.
     */
    public void notifyPrimaryKeyControl(int controlState) {
    	eventOccurred(this, new String("PrimaryKey"), controlState);
    }    

    void panelInfo() {
    	int j = 0;
    	for (int i = 0; i < _fields.size(); i ++ ) {

    		// Fresh maps per field keep every row's title and control entries independent of the
    		// other rows.
    		HashMap mp = new HashMap(20);
    		HashMap title = new HashMap(20);
    		Vector controlTitle = new Vector(2);

    		title.put("title", ((MapElem)_fields.elementAt(i)).getChild("title").stringValue());
    		controlTitle.addElement(title);
    		// The descriptor must carry "title" and "variableInformation"; buildControls picks the
    		// control type from the latter.
    		Control c = buildControls((MapElem)_fields.elementAt(i));

    		// Only the key field's control gets this panel as primary listener, so only that
    		// control's edits reach notifyPrimaryKeyControl.
    		if(i == _primaryKey)
    		{
    			c.addPrimaryControlListener(this);
    		}

    		// Every control, key field or not, reports actions to this panel's actionPerformed.
    		c.addListener(this);
    		mp.put("control", c);

    		controlTitle.addElement(mp);
    		_controlMap.addElement(controlTitle); 
    	}

    	// Runs once, after all rows exist, since layout and value seeding walk the complete
    	// _controlMap.
    	buildGUI();  
    }

    // Pads the hour and minute parts of the primary key value to two digits.
    public Vector getSelectedValue()
    {
    	// Expects the key value to have at least three colons, as prefix:hour:minute:suffix; with
    	// fewer, one of the substring calls below throws StringIndexOutOfBoundsException, and a
    	// null entry throws NullPointerException.
    	String largeString = _selectedValue.elementAt(_primaryKey).toString();		
    	String strHrMin = largeString.substring(0, largeString.indexOf(":")).trim();
    	String strAM = largeString.substring(largeString.lastIndexOf(":") + 1).trim();
		// Takes the text between the first and the last colon; for "Mon:7:5:PM" that is "7:5",
		// with the prefix "Mon" and suffix "PM" trimmed but hour and minute left untrimmed.
		String str = largeString.substring(largeString.indexOf(":") + 1, largeString.lastIndexOf(":"));
		String strHr = str.substring(0, str.indexOf(":"));
		if(strHr.length() == 1)
		{
			strHr = "0" + strHr;
		}
		String strMin = str.substring(str.indexOf(":") + 1);
		
		if(strMin.length() == 1)
		{
			strMin = "0" + strMin;
		}
		
		// Tracing "Mon:7:5:PM": hour "7" becomes "07", minute "5" becomes "05", giving
		// "Mon:07:05:PM". Parts that already have two digits stay as they are, so a second call
		// gives the same text.
		String formatTime = strHrMin + ":" + strHr + ":" + strMin + ":" + strAM;		
		// Replaces the entry in place, so the panel's own _selectedValue is changed as well as
		// returned.
		_selectedValue.remove(_primaryKey); 
		_selectedValue.add(_primaryKey,formatTime); 		
	
    	return _selectedValue;
    }
    
    /**
     * Yields one two-entry Vector per row, including rows hidden in the layout such as "id": the
     * row's title map itself, shared with _controlMap, then a new map with key "value" holding the
     * control's current Element.
     */
    Vector getSettingData() { 
    	Vector v = new Vector(2,1);
    	if (_controlVector != null) {
    		for (int i = 0; i < _controlVector.size(); i++) {
    			Vector mp = (Vector)_controlVector.elementAt(i);               

    			HashMap cntlKey = (HashMap)mp.elementAt(0);                
    			Control control = (Control)((HashMap)mp.elementAt(1)).get("control");                
    			Element val = control.getCurrentValue();

                HashMap mapVal = new HashMap(1);
                mapVal.put("value", val);
                Vector vecObjects = new Vector();
                vecObjects.addElement(cntlKey);
                vecObjects.addElement(mapVal);
                v.addElement(vecObjects);
            } 
    	}
    	return v; 
    }
    
    /**
     * Checks run in a fixed order and the first that matches wins, so a read-only field becomes a
     * label whatever its commandType, and enumerated options ("0.value") outrank the password,
     * possibleValues and multi-row flags.
     */
    Control buildControls(MapElem field) {
    	Control c = null;

    	Element child = field.getChild("variableInformation");
    	// readOnly and commandType are read without a hasChild check, so every descriptor is
    	// expected to carry both.
    	if (child.getChild("variableFlags.readOnly").stringValue().equals("Yes")) {
    		c = new DSLabelControl(field); 
    	} else {
    		String cmdType = child.getChild("commandType").stringValue();

    		// A RangeCombo with enumerated options gets a radio-plus-spinner control offering both
    		// named choices and a numeric range.
    		if (cmdType.equals("RangeCombo") && field.hasChild("0.value")) {
    			c = new DSRadioSpinnerControl(field);
    		}
    		else if (cmdType.equals("Setting") || field.hasChild("0.value")) {
    			// A single enumerated option ("0.value" but no "1.value") leaves nothing to
    			// choose, so the field is shown as a label.
    			if (field.hasChild("0.value") && !field.hasChild("1.value")) {
    				c = new DSLabelControl(field); 
    			}
    			else {
    				// A missing isBoolean flag is caught and leaves false, so such fields fall
    				// through to the drop-down.
    				boolean isBooleanFlag = false;
    				try {
    					isBooleanFlag = child.getChild("variableFlags.isBoolean").stringValue().equals("Yes");
    				} catch (NoSuchElementException nsee) {}

    				if (isBooleanFlag) c = new DSCheckBoxControl(field); 
    				else c = new DSComboBoxControl(field); 
    			}
    		}
    		else if (cmdType.equals("RangeCombo")) {
    			// Example: start 0 and end 23 give a number spinner, while start 5 and end 5 allow
    			// only one value and give a label.
    			if (field.getChild("start").intValue() == field.getChild("end").intValue()) {
    				c = new DSLabelControl(field); 
    			} else {
    				c = new DSSpinnerControl(field);
    			}
    		}
    		else if (child.hasChild("variableFlags.isPasswordType") 
    				&& child.getChild("variableFlags.isPasswordType").stringValue().equals("Yes"))  {
    			c = new DSPasswordFieldControl(field); 
    		}
    		else if (field.hasChild("possibleValues")) {
    			c = new DSComboBoxStringControl(field);
    		}
    		else if (child.hasChild("variableFlags.multipleRows") && child.getChild("variableFlags.multipleRows").stringValue().equals("Yes")) {
    			c = new DSTextAreaControl(field);
    		}
    		else {
    			c = new DSTextFieldControl(field);
    		}
    	}
    	return c;
    }       
    
    void buildGUI() {
    	setBackground(Color.WHITE);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0.0d;
        gbc.weighty = 0.0d;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        // Labels sit in column 0 and controls in column 1; gridy advances once per shown row, and
        // zero weights keep everything packed at the top-left.
        gbc.insets = new Insets(5, 10, 0, 20);
        for (int i = 0; i < _controlMap.size(); i++) {
        	Vector vecObjects = (Vector)_controlMap.elementAt(i);                
        	HashMap title = (HashMap)vecObjects.elementAt(0);
        	HashMap controlMap = (HashMap)vecObjects.elementAt(1);
        	String label = (String)title.get("title");
        	// Upper-cases only the first character; an empty title would throw
        	// StringIndexOutOfBoundsException here.
        	label = label.substring(0, 1).toUpperCase() + label.substring(1);  
        	
        	// The substitution runs after capitalisation, so a "type" field is shown as lower-case
        	// "action".
        	if(label.equalsIgnoreCase("type"))
        	{
        		label = "action";        		
        	}
        	// Hidden "id" rows get no label, no added control and no preset value, and gridy is
        	// not advanced, so no blank row appears; their control still exists and is read by
        	// getSettingData and checkAllFields.
        	if(label.equalsIgnoreCase("id"))
        	{
        		continue;        		
        	}        	        	

            MVPLabel component = new MVPLabel(label, false);            
    		gbc.gridx = 0;            
    		add(component, gbc);

    		gbc.gridx = 1;
    		Control control = (Control)controlMap.get("control");  
    		
    		// Values are matched to rows by index i, the same index used for _controlMap, and only
    		// rows with an entry in the vector are seeded.
    		if(_selectedValue != null && _selectedValue.size() > i)
    		{
    			// A null entry becomes an empty string; every value is wrapped as a StringElem
    			// whatever the control type, and a non-String entry throws ClassCastException.
    			control.setCurrentValue(new StringElem(_selectedValue.elementAt(i) == null ? "" : (String)_selectedValue.elementAt(i)));
    		}    		
    		add(control, gbc);
    		gbc.gridy += 1;                  
    	}
        
    // Aliases rather than copies, so later reads through _controlVector see the same rows.
    _controlVector = _controlMap;            
   }
    
    /**
     * Only acts when the key control is a text field: it scans that control's child components for
     * the MDTextField and sends a DIRTY "Enable" when its text is blank after trimming; other
     * control types are ignored.
     */
    void checkPrimaryKeyControl() {
    	String pkStr;
    	Vector vecObjects = (Vector)_controlMap.elementAt(_primaryKey);                        		 
    	Control pkControl = (Control)((HashMap)vecObjects.elementAt(1)).get("control");        	
    	if (pkControl instanceof DSTextFieldControl) 
    	{
    		int len = pkControl.getComponentCount();
    		for (int j = 0; j < len; j++)
    		{
    			Component comp = pkControl.getComponent(j);
    			if (comp instanceof MDTextField) 
    			{
    				pkStr = ((MDTextField) comp).getText();
    				if (pkStr.trim().length() <= 0)
    				{
    					eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Walks every row, including hidden ones; each empty value sends its own CLEAN "Enable", so
     * one pass can send several events before the final decision.
     */
    void checkAllFields() 
    {
    	int i;
    	boolean fullfill = true;
    	boolean foundNullElem = false;
    	int fieldNo = 0;
    	String errorKey = "";
    	String fieldName = "";
    	for( i = 0; i < _controlMap.size(); i++)
    	{
    		Vector vecObjects = (Vector)_controlMap.elementAt(i);    		    		
    		HashMap cntlKey = (HashMap)vecObjects.elementAt(0);
    		Control control = (Control)((HashMap)vecObjects.elementAt(1)).get("control");
    		Element val = control.getCurrentValue();
    		
    		// Drop-down values arrive as a ListElem; any NullElem child counts as unfilled.
    		if(val instanceof ListElem)
    		{
    			ListElem listElem = (ListElem)val;
    			for (Enumeration e = listElem.getChildren(); e.hasMoreElements();)
    			{    				
    				Object childElem = e.nextElement();    
    				
    				if(childElem instanceof NullElem)
    				{    					
    					eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
    					fullfill = false;
    				}
    			}
    		}
    		else if(val instanceof IntegerElem)
    		{    			
    		}
    		else if(val instanceof StringElem)
    		{    			    			
    			// Only an empty string counts as unfilled; whitespace-only text passes this test
    			// because it is not trimmed, and integer values always pass.
    			if(((StringElem)val).stringValue().length() <= 0)
    			{
    				eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
    				fullfill = false;
    			}
    		}
    	}
    	
		// Example: in Add mode with two rows and one empty, one CLEAN is sent and no DIRTY; in
		// Edit mode the same form sends the CLEAN and then a DIRTY.
		if(fullfill || _operation.equalsIgnoreCase("Edit"))
		{
			eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
		}    	
    }

    /**
     * Single-line text input with an optional syntactic regex that filters each insertion, an
     * optional semantic regex that drives a green/red indicator light, and a help button when
     * either regex is present.
     */
    class DSTextFieldControl   extends Control implements DocumentListener {    	
        MDTextField _textField;
        java.util.regex.Pattern _syntacticRegexPattern, _semanticRegexPattern;
        java.util.regex.Matcher _syntacticRegexMatcher, _semanticRegexMatcher;
        IndicatorLight _indicatorLight;
        boolean _hasIndicatorLight, _hasMVPHelpButton;
        
        protected DSTextFieldControl(MapElem field)  {
            final MapElem child = (MapElem)field.getChild("variableInformation");
            int maxChars = child.getChild("maxLength").intValue();
            // The visible width is capped at 20 columns, while the document still accepts up to
            // maxChars characters.
            _textField = new MDTextField("", (maxChars < 20 ? maxChars : 20));
            _textField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            
            if (child.hasChild("syntacticRegex")) {
                String syntacticRegex = child.getChild("syntacticRegex").stringValue();
                _hasMVPHelpButton = true;
                // An invalid pattern leaves the field null: insertion filtering is then skipped,
                // and a missing semantic pattern sends changedUpdate down its no-regex branch.
                try {
                 _syntacticRegexPattern = java.util.regex.Pattern.compile(syntacticRegex);   
                } catch (java.util.regex.PatternSyntaxException pse) {
                    String noresults = pse.getMessage();
                }
                _textField.setDocument(new LimitInputCharactersDocument(maxChars) {
                    @SuppressWarnings("unused")
    				public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
                        // The pattern must match each inserted chunk whole, not the resulting
                        // text; with "[0-9]", typing 1 then 2 is accepted, but pasting "12" in one
                        // go is rejected.
                        _syntacticRegexMatcher = _syntacticRegexPattern == null ? null : _syntacticRegexPattern.matcher(str);
                        if (_syntacticRegexMatcher != null && !_syntacticRegexMatcher.matches())
                            return;
                        super.insertString(offs,str,a);
                    }
                });  
            } else {
                // Without a syntactic regex, only the length limit applies.
                _textField.setDocument(new LimitInputCharactersDocument(maxChars));                      
            }
            
            // The light is created whenever semanticRegex is present, even if the pattern fails to
            // compile.
            if (child.hasChild("semanticRegex")) {
                String semanticRegex = child.getChild("semanticRegex").stringValue();
                _indicatorLight = new IndicatorLight(Color.GREEN);
                _indicatorLight.setBackground(Color.WHITE);
                _hasIndicatorLight = true;
                _hasMVPHelpButton = true;
                try {
                 _semanticRegexPattern = java.util.regex.Pattern.compile(semanticRegex);   
                } catch (java.util.regex.PatternSyntaxException pse) {
                    String noresults = pse.getMessage();
                }
            }
            _textField.addDocumentListener(this);
            add(_textField);
            
            if (_hasIndicatorLight) {
                add(Box.createHorizontalStrut(10));  
                add(_indicatorLight);
            }

            if (_hasMVPHelpButton) {
                add(Box.createHorizontalStrut(10));
                // Builds the help key from _function, "DestinationSettings" and the capitalised,
                // trimmed title; a title "start time" under function "Schedule" gives
                // "ScheduleDestinationSettingsStart time".
                String label = field.getChild("title").stringValue();
                label = label.substring(0, 1).toUpperCase() + label.substring(1, label.length());  
                // Any exception while creating the help button is swallowed, leaving the field
                // without one.
                try {
                    MVPHelpButton helpButton = new MVPHelpButton(this, _function + "DestinationSettings" + label.trim());

                    helpButton.setBackground(Color.WHITE);
                    add(helpButton);
                } catch (Exception e) {
                   
                }
            }
        }
    
        public void changedUpdate(DocumentEvent e) 
        {
            // Blank text after trimming leaves the light colour and the enable state unchanged in
            // this first step.
            String str = _textField.getText().trim();
            if (str.length() > 0) {
                if (_semanticRegexPattern != null) {
                    _semanticRegexMatcher = _semanticRegexPattern.matcher(str);
                    if (!_semanticRegexMatcher.matches()) {
                        _indicatorLight.setColor(Color.red);
                    } else {
                        _indicatorLight.setColor(Color.green);
                    }
                } else {
                	PowerSaverScheduleSettingsPanel.this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
                	checkPrimaryKeyControl();
                }
            }
            // Only the key field's control has a control listener, registered in panelInfo, so
            // only it reports 2 for non-empty and 3 for empty text.
            if (_controlListeners.size() > 0) 
            { 
            	if (_textField.getText().trim().length() > 0) 
            	{  
            		((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2); 
            	}
            	else 
            	{ 
            		((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3); 
            	}
            }        
            // "IndicatorStatus" is not one of the events eventOccurred forwards, so it only
            // returns false.
            if(_indicatorLight != null)
            {
            	if(_indicatorLight.getColor() == Color.green)
                {                		
            		PowerSaverScheduleSettingsPanel.this.eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_DIRTY);
                }    		
            	checkPrimaryKeyControl();
            }            
            // Revalidates the whole form on every keystroke, insertion or deletion.
            checkAllFields();
        }

        /**
         * Returns the untrimmed text, so whitespace-only input counts as filled in checkAllFields
         * but as empty in checkPrimaryKeyControl, which trims.
         */
        public Element getCurrentValue() {            
        	return new StringElem(_textField.getText());
        }
        
        /**
         * Insertions and removals take the same path as attribute changes, so deletions also
         * re-run validation.
         */
        public void insertUpdate(DocumentEvent e) 
        { 
            changedUpdate(e); 
        }
        
        public void removeUpdate(DocumentEvent e) { 
        	changedUpdate(e); 
        }
        
        /**
         * buildGUI always passes a non-null StringElem, so seeded fields end up initialized even
         * when the seeded text is empty.
         */
        public void setCurrentValue(Element val) 
        {
            if (val != null) {
                _textField.setText(val.stringValue());  
                _initialized = true;
            }
            else {
                _textField.clearState();
                _initialized = false;
            }
        }

        /**
         * Shows "--" until a value has been set.
         */
        public String toString() {
            return (isInitialized() ? _textField.getText() : "--");
        }
        
        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        } 
    }

    /**
     * Multi-line text input limited to maxChars, optionally restricted to a set of allowed
     * characters; it has no regex checks or indicator light.
     */
    class DSTextAreaControl   extends Control implements DocumentListener {
        MDTextArea _textField;
        
        protected DSTextAreaControl(MapElem field)  {
            final MapElem child = (MapElem)field.getChild("variableInformation");
            int maxChars = child.getChild("maxLength").intValue();            
            _textField = new MDTextArea("", 31);
            _textField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            // The allowed-character list is read from the field descriptor itself, not from
            // variableInformation.
            if (field.hasChild("supportedCharacters")) { 
                   final String supportedCharacters = field.getChild("supportedCharacters").stringValue();        
                    _textField.setDocument(new LimitInputCharactersDocument(maxChars) {
                        @SuppressWarnings("unused")
    					public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
                            // One unsupported character rejects the whole inserted chunk; with
                            // allowed characters "abc", pasting "abd" inserts nothing.
                            for (int i = 0; i < str.length(); i++) {
                                if (supportedCharacters.indexOf(str.charAt(i)) == -1) return;
                            }
                            super.insertString(offs,str,a);
                        }
                    });  
            } else {
                _textField.setDocument(new LimitInputCharactersDocument(maxChars));                      
            }

            _textField.addDocumentListener(this);
            add(_textField);
        }

        /**
         * Reports 2 or 3 to the primary-key listener based on trimmed text, then revalidates the
         * form.
         */
        public void changedUpdate(DocumentEvent e) {
            if (_controlListeners.size() > 0) { 
                    if (_textField.getText().trim().length() > 0) {  ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2); }
                    else { ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3); }
            }
            checkAllFields();
        }

        public Element getCurrentValue() {
            return new StringElem(_textField.getText());
        }
        
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        
        public void setCurrentValue(Element val) {
            if (val != null) {
                _textField.setText(val.stringValue());  
                _initialized = true;
            }
            else {
                _textField.clearState();
                _initialized = false;
            }
        }

        public String toString() {
            return (isInitialized() ? _textField.getText() : "--");
        }
       
        public void getUpdatedSettings(Hashtable updatedSettings, HashMap parseSettings) {
        } 
    }
    
    /**
     * Drop-down of fixed strings taken from possibleValues, each shown translated through _labels
     * when a translation exists and as the raw value otherwise.
     */
    class DSComboBoxStringControl extends Control implements ActionListener {
        Vector _options;
        LimitedWidthComboBox _combo;
        
        protected DSComboBoxStringControl(MapElem field)
        {
            _options = new Vector(5);
            _combo = new LimitedWidthComboBox(new SortedComboBoxModel());
            
            MapElem child = field;
            
            final ListElem possibleValues = (ListElem)child.getChild("possibleValues");                 
            // Reads children "0", "1", ... and stops at the first missing index, so entries after
            // a gap are ignored.
            for (int i = 0; possibleValues.hasChild(Integer.toString(i)); i++) 
            {  
                String displayText = "";
                try {
                    displayText = _labels.getStringWithException(possibleValues.getChild(Integer.toString(i)).stringValue());
                }catch (MissingResourceException mre) {
                    displayText = possibleValues.getChild(Integer.toString(i)).stringValue();
                } 
                _options.add(displayText);
            }
            // The options are copied into a new Vector and handed to the sorted model in one
            // addItems call.
            Vector items = new Vector(_options.size(), 1);
            
            for (Iterator x = _options.iterator(); x.hasNext();) {
                items.addElement(x.next());
            }
            ((SortedComboBoxModel)_combo.getModel()).addItems(items);         
            _combo.setBorder(BorderFactory.createLineBorder(Color.BLACK));     
            _combo.addActionListener(this);
            add(_combo);
        }

        /**
         * Returns the displayed, possibly translated text rather than the raw possibleValues
         * entry.
         */
        public Element getCurrentValue() {  
            
        	return new StringElem(_combo.getSelectedItem().toString());
        
        }
        
        /**
         * Matches against the displayed text, so a raw stored value selects an item only when it
         * equals that item's display text.
         */
        public void setCurrentValue(Element val) {
            if (val != null) {
                _combo.setSelectedItem(val.stringValue());
                _initialized = true;
            }
            else {
                _combo.setSelectedItem(null);
                _initialized = false;
            }
        }
        
        public String toString() {
            return (isInitialized() ? (String)_combo.getSelectedItem() : "--");
        }

        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        } 
        
        public void actionPerformed(ActionEvent e)
        {
            checkAllFields();
            super.actionPerformed(e);
        }
    }

    /**
     * Password input limited to maxChars, showing at most 20 columns, with no character filter.
     */
    class DSPasswordFieldControl   extends Control implements DocumentListener {
        MDPasswordField _passwordField;
        
        protected DSPasswordFieldControl(MapElem field)  {
            final MapElem child = (MapElem)field.getChild("variableInformation");
            int maxChars = child.getChild("maxLength").intValue();
            _passwordField = new MDPasswordField("", (maxChars < 20 ? maxChars : 20));
            _passwordField.setDocument(new LimitInputCharactersDocument(maxChars));                      
            _passwordField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            _passwordField.addDocumentListener(this);
            add(_passwordField);
        }

        public void changedUpdate(DocumentEvent e) {
            // Every document change is turned into a synthetic ACTION_PERFORMED event with an
            // empty command before the form is revalidated.
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            checkAllFields();
        }

        public Element getCurrentValue() {
            // The char array from getPassword is turned into a String for the returned element.
            return new StringElem(String.valueOf(_passwordField.getPassword()));
        }
        
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        
        public void setCurrentValue(Element val) {
            if (val != null) {
                _passwordField.setText(val.stringValue());  
                _initialized = true;
            }
            else {
                _passwordField.clearState();
                _initialized = false;
            }
        }

        public String toString() {
            return (isInitialized() ? String.valueOf(_passwordField.getPassword()) : "--");
        }
        
        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        } 
    }

/**
 * Numeric spinner bounded by the descriptor's start and end; unlike the text controls it never
 * notifies the primary-key listener.
 */
class DSSpinnerControl   extends Control {
        MVPNumberSpinner _spinner;
        
        protected DSSpinnerControl(MapElem field)  {
            int startUI = field.getChild("start").intValue();
            int endUI = field.getChild("end").intValue(); 
            _spinner = new MVPNumberSpinner(startUI, endUI);
            _spinner.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            _spinner.addActionListener(this);
            add(_spinner);
        }

        /**
         * Marks the control dirty, sets initialized from whether the spinner holds a value,
         * forwards the event to every action listener, then revalidates the form.
         */
        public void actionPerformed(ActionEvent e) {
            _dirty = true;
            _initialized = _spinner.isValueSet();
            for (ListIterator li = _listeners.listIterator(); li.hasNext(); ) {   
                ((ActionListener)li.next()).actionPerformed(e);
            }
            checkAllFields();
        }

        /**
         * Text that does not parse as a number yields NullElem instead of an exception.
         */
        public Element getCurrentValue() {
            try {
                return new IntegerElem(_spinner.getIntValue());
            } catch (NumberFormatException ne) {
                return NullElem.getInstance();
            }
        }
        
        public void setCurrentValue(Element val) {
            // -1 is treated as "no value" and clears the spinner, the same as null.
            if (val != null && val.intValue() != -1) {
                _spinner.setValue(val.intValue());  
                _initialized = true;
            }
            else {
                _spinner.clearValue();
                _initialized = false;
            }
        }

        public String toString() {
            return (isInitialized() ? String.valueOf(_spinner.getValue()) : "--");
        }
        
        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        } 
    }

    /**
     * Drop-down over the labelled options of DSRangeComboControl, with a "----" placeholder, or a
     * fixed list of day names when the date flag is set.
     */
    class DSComboBoxControl   extends DSRangeComboControl implements ActionListener  {
        JComboBox _combo;
        Vector _display;
        
        protected DSComboBoxControl(MapElem field)  {
            super(field);
            _combo = new JComboBox(new SortedComboBoxModel()); 
            
            // Placeholder first, then every option label from the superclass map.
            _display = new Vector(_options.size(), 1);
            String emptyString = "----";
            _display.addElement(emptyString);
            for (Iterator x = _options.keySet().iterator(); x.hasNext();) {
                _display.addElement(x.next()); 
            }     
            
            // With the date flag the model is replaced by localised day and day-range names, and
            // the descriptor's options are not offered.
            if(field.getChild("variableInformation").hasChild("variableFlags.isDateFlag")
            		&& "Yes".equals(field.getChild("variableInformation").getChild("variableFlags.isDateFlag").stringValue()))
            {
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
            }
            else
            {
            	((SortedComboBoxModel)_combo.getModel()).addItems(_display);
            }
            _combo.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            _combo.addActionListener(this);
            // Starts on index 0; in the date list that is the "----" placeholder.
            _combo.setSelectedIndex(0);
            add(_combo);
        }

        /**
         * Returns a two-entry list: the value mapped to the selected label, then the label. A
         * placeholder or day name that is not an option label maps to null through HashMap.get.
         */
        public Element getCurrentValue() {  
        	ListElem current = new ListElem();
        	Object o = _combo.getSelectedItem();
            current.add(_options.get(o));
            current.add(o);
            return current;
        }

        /**
         * Selects the first label whose value has the same intValue; HashMap order is unspecified,
         * so duplicate values may pick any of their labels.
         */
        public void setCurrentValue(Element val)
        {
            if (val != null) 
            {
                for (Iterator opt = _options.keySet().iterator(); opt.hasNext();) {
                    String key = (String) opt.next();
                    Element current = (Element) _options.get(key);
                    if (current != null && val != null) {
                    	String tmpString = val.stringValue();
                    	// An empty string never matches and falls through to clearing the
                    	// selection.
                    	if(tmpString != null && !tmpString.equals(""))
                    	{
                    		if (val.intValue() == current.intValue()) 
                    		{
                    			_combo.setSelectedItem(key);
                    			_initialized = true;
                    			return;
                    		} 
                    	}
                    }
                }
            }
            // Reached on null input or when no option matched; clears the selection and marks the
            // control uninitialized.
            _combo.setSelectedItem(null);
            _initialized = false;
        }
        
        public String toString() {
            return (isInitialized() ? (String)_combo.getSelectedItem() : "--");
        }
        
        public void actionPerformed(ActionEvent e)
        {
            checkAllFields();
            super.actionPerformed(e);
        }
    }
    
    /**
     * Checkbox for boolean settings; the on/off pair is picked from the translated option labels,
     * checking Yes, True and On in that order, with On/Off as the fallback.
     */
    class DSCheckBoxControl   extends Control implements ActionListener  {
        HashMap _options;
        JComponent _component;
        
        protected DSCheckBoxControl(MapElem field)  {
            _options = new HashMap(5);
            String label;
            
            // Labels prefer ".text" over ".value", go through _labels when a translation exists,
            // and map to the option's value element.
            for (int i = 0; field.hasChild(i + ".value"); i++) {
                try {
                    label = field.hasChild(i + ".text") ? field.getChild(i + ".text").stringValue() : field.getChild(i + ".value").stringValue();
                    label = _labels.getStringWithException(label);
                } catch (MissingResourceException mre) {
                    label = field.hasChild(i + ".text") ? field.getChild(i + ".text").stringValue() : field.getChild(i + ".value").stringValue();
                } 
                _options.put(label, field.getChild(i + ".value"));
            }
            if (_options.containsKey("Yes")) {
                _component = new MDCheckBox("Yes", "No");
            } else if (_options.containsKey("True")) {
                _component = new MDCheckBox("True", "False");
            } else if (_options.containsKey("On")) {
                _component = new MDCheckBox("On", "Off");
            } else  {
                _component = new MDCheckBox("On", "Off");
            }

            _component.setBackground(Color.WHITE);
            ((MDCheckBox)_component).setBorder(BorderFactory.createLineBorder(Color.BLACK));
            ((MDCheckBox)_component).addActionListener(this);
            add(_component);
        }

        public Element getCurrentValue() {
            // Returns 1 or 0, and checkAllFields always accepts an integer value.
            return new IntegerElem((((MDCheckBox)_component).isSelected() ? 1 : 0));
        }
        
        public void setCurrentValue(Element val) {
            if (val != null) {
                ((MDCheckBox)_component).setSelected(val.booleanValue());  
                _initialized = true;
            }
            else {
                ((MDCheckBox)_component).clearState();
                _initialized = false;
            }
        }
        
        public String toString() {
            // The displayed text is the checkbox's current value string translated through
            // _labels.
            return (isInitialized() ? _labels.getString(((MDCheckBox)_component).getValue()) : "--");
        }

        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        }
        
        public void actionPerformed(ActionEvent e)
        {
            checkAllFields();
            super.actionPerformed(e);
        }
    }
    
    /**
     * Builds a label-to-value map from children "0.value", "1.value", ... up to the first gap; a
     * later option with the same label replaces the earlier one.
     */
    class DSRangeComboControl   extends Control {
        HashMap _options;
        
        protected DSRangeComboControl(MapElem field)  {
            _options = new HashMap(5);
            String label;
            // The label is the ".text" child when present, otherwise the ".value" child,
            // translated when _labels has an entry.
            for (int i = 0; field.hasChild(i + ".value"); i++) {
                try {
                    label = field.hasChild(i + ".text") ? field.getChild(i + ".text").stringValue() : field.getChild(i + ".value").stringValue();
                    label = _labels.getStringWithException(label);
                } catch (MissingResourceException mre) {
                    label = field.hasChild(i + ".text") ? field.getChild(i + ".text").stringValue() : field.getChild(i + ".value").stringValue();
                } 
                _options.put(label, field.getChild(i + ".value"));
            }
        }

        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        } 
    }

    /**
     * Combines named choices from the option map with a numeric range spinner; the value is either
     * the chosen option's element or the spinner number.
     */
    class DSRadioSpinnerControl   extends DSRangeComboControl
    {
        RadioSpinner _spinner;
        
        protected DSRadioSpinnerControl(MapElem field)
        {
            super(field);
            // Option labels are collected into a SortedLinkedList before being handed to the
            // RadioSpinner.
            SortedLinkedList sorted = new SortedLinkedList();
            for (Iterator label = _options.keySet().iterator(); label.hasNext();) {
                sorted.add(label.next());
            }

            int startUI = field.getChild("start").intValue();
            int endUI = field.getChild("end").intValue(); 
            int dfltValue = field.getChild("default").intValue();
            
            // Out-of-range defaults fall back to start: with start 1 and end 10, a default of 0
            // becomes 1, while 5 stays 5.
            _spinner = new RadioSpinner(sorted, startUI, endUI, (dfltValue < startUI || dfltValue > endUI ? startUI : dfltValue));
            _spinner.setBackground(Color.WHITE);
            _spinner.setBorder(BorderFactory.createLineBorder(Color.BLACK));                   
            _spinner.addActionListener(this);
            add(_spinner);
        }

        /**
         * Marks the control dirty, sets initialized from whether a choice is made, forwards the
         * event, then reports 2 or 3 to the primary-key listener before revalidating.
         */
        public void actionPerformed(ActionEvent e) {
            _dirty = true;
            _initialized = _spinner.isSelectionMade();
            for (ListIterator li = _listeners.listIterator(); li.hasNext(); ) {   
                ((ActionListener)li.next()).actionPerformed(e);
            }

            // Reports 3 only when the selected choice has no entry in the option map.
            if (_controlListeners.size() > 0) { 
                if (getCurrentValue() != null) {  ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2); }
                else { ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3); }
            }
            checkAllFields();
        }

        public Element getCurrentValue() {
            // Spinner mode yields an IntegerElem; choice mode looks the selected label up in the
            // option map.
            return (_spinner.isSpinnerChosen() ? new IntegerElem(_spinner.getSpinnerValue()) : (Element)_options.get(_spinner.getSelectedChoice()));
        }

        /**
         * Marks the control initialized before searching, so an unmatched value still counts as
         * set once it goes to the spinner.
         */
        public void setCurrentValue(Element val) {
            if (val != null) {
                _initialized = true;
                for (Iterator opt = _options.keySet().iterator(); opt.hasNext();) {
                    String key = (String)opt.next();
                    Element current = (Element)_options.get(key);
                    if (val.intValue() == current.intValue()) {
                        _spinner.setSelectedChoice(key);
                        return;
                    }
                }
                // A value matching no option's intValue is shown as a spinner number instead.
                _spinner.setSpinnerValue(val.intValue());
            }
            else {
                _spinner.clearSelection();
                _initialized = false;
            }
        }
        
        public String toString() {
            return (isInitialized() ? (_spinner.isSpinnerChosen() ? String.valueOf(_spinner.getSpinnerValue()) : _spinner.getSelectedChoice()) : "--");
        }
    }

    /**
     * Placeholder for read-only or single-option fields; its constructor ignores the descriptor
     * and adds no child component of its own.
     */
    class DSLabelControl   extends Control {
        DSLabelControl(MapElem field)  {
        }

        public void getUpdatedSettings(Hashtable updatedSettings, HashMap settingsUsage) {
        } 
    }     
}
