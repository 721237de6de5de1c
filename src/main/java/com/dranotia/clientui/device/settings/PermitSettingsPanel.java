/*
 * Builds a settings form from a vector of field descriptions (MapElem), giving each visible field
 * a row with a label and an input control chosen from its flags and command type. The constructors
 * read the input Hashtable, then panelInfo pairs each field's title with its control in
 * _controlMap, and buildGUI lays out the rows in a two-column grid and fills in preselected
 * values. Most controls react to edits through document or action listeners that call
 * checkAllFields, checkIndicatorLightStatus and checkPrimaryKeyControl. These send "Enable",
 * "IndicatorStatus" and "PrimaryKey" events to the one listener stored by registerForEvent.
 * getSettingData reads the rows back as title and value pairs.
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
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class PermitSettingsPanel extends MVPanel implements ControlListener, ActionListener
{
	/**
	 * Only the value "Edit" lets actionPerformed forward events; any other value makes it do
	 * nothing.
	 */
	String _operation;
	/**
	 * Vector of MapElem field descriptions; an entry with a "hide" child gets no row.
	 */
	Vector _fields;
	String _title;
	String _function;
	boolean _nonEditableFlag = false;
	/**
	 * Holds an index into _fields as read from the input, then panelInfo rewrites it to the
	 * matching row index in _controlMap.
	 */
	int _primaryKey = -1;
	/**
	 * Only one listener is kept; a later registerForEvent replaces the earlier one.
	 */
	MVEventListener _registerListener;
	/**
	 * Null until buildGUI finishes, then the same Vector object as _controlMap, so getSettingData
	 * returns nothing before the layout is built.
	 */
	Vector _controlVector;
	/**
	 * Optional strings applied to rows in row order, not field order.
	 */
	Vector _selectedValue;
	/**
	 * Each element is a two-element Vector: a HashMap with key "title", then a HashMap with key
	 * "control".
	 */
	Vector _controlMap = new Vector(2, 1);

	public PermitSettingsPanel( Hashtable inputData )
	{
		_operation = (String)inputData.get( "operation" );
		_fields = (Vector)inputData.get( "fields" );
		_title = (String)inputData.get( "title" );
		_function = (String)inputData.get("function");
		// The "primaryKey" entry must be present, because unboxing a null Integer throws
		// NullPointerException; "operation", "fields" and "title" are also used later without null
		// checks.
		_primaryKey = (Integer)inputData.get( "primaryKey" );

		if (inputData.containsKey("selectedValue")) {
			_selectedValue = (Vector)inputData.get( "selectedValue" );
		}

		if (inputData.containsKey("nonEditable")) {
			_nonEditableFlag = ((Boolean)inputData.get( "nonEditable" )).booleanValue();
		}

		// Called last because buildGUI, reached through panelInfo, reads _selectedValue,
		// _nonEditableFlag and _function, which must already be set.
		panelInfo();
	}


	public PermitSettingsPanel( OutputConduit conduit, Hashtable inputData )
	{
		// Same input handling as the other constructor; the only difference is that the conduit
		// goes to MVPanel.
		super( conduit );
		_operation = (String)inputData.get( "operation" );
		_fields = (Vector)inputData.get( "fields" );
		_title = (String)inputData.get( "title" );
		_function = (String)inputData.get("function");
		_primaryKey = (Integer)inputData.get( "primaryKey" );

		if (inputData.containsKey("selectedValue")) {
			_selectedValue = (Vector)inputData.get( "selectedValue" );
		}

		if (inputData.containsKey("nonEditable")) {
			_nonEditableFlag = ((Boolean)inputData.get( "nonEditable" )).booleanValue();
		}

		panelInfo();
	}


	 public void initialize() 
	 {
	 }

	 public void registerForEvent( int id, MVEventListener listener )
	 {
	 	// The id argument is ignored, so the listener receives every forwarded event whatever id
	 	// it registered for.
	 	_registerListener = listener;
	 }

	 /**
	  * Does nothing, so a registered listener stays in place until another registerForEvent
	  * replaces it.
	  */
	 public void unregisterForEvent( int id, MVEventListener listener )
	 {
	 }

	 /**
	  * Forwards only the contexts "PrimaryKey", "IndicatorStatus" and "Enable" and returns true
	  * for them; any other string returns false. The context must be a String or the cast throws
	  * ClassCastException.
	  */
	 public boolean eventOccurred( Object source, Object context, int eventId ) 
	 {  
		boolean retval = false; 
		
		if (_registerListener != null)
		{
			if (((String)context).equals("PrimaryKey"))
			{
				_registerListener.eventOccurred( source,context, eventId );
				retval = true;
			}
				
			if (((String)context).equals("IndicatorStatus"))
			{
				_registerListener.eventOccurred( source,context, eventId );
				retval = true;
			}
			
			if (((String)context).equals("Enable"))
			{
				_registerListener.eventOccurred( source,context, eventId );
				retval = true;
			}
	 	}
		else
		{
			// Without a registered listener every event is dropped and false is returned.
			retval = false;
		}
		return retval;
	 }


	public void shutDown() 
	{
		super.shutDown();
	}


	public String getTitle() 
	{
		return _title;
	}


	/**
	 * Order matters here: the DIRTY "Enable" goes out first, then either check may send a CLEAN
	 * event after it, for a red indicator light or a blank primary key field.
	 */
	public void actionPerformed(ActionEvent event) {
		if (_operation.equals("Edit")) {
			eventOccurred( this, new String( "Enable" ), MVEventListener.EVENT_DIRTY );
			checkIndicatorLightStatus();

			checkPrimaryKeyControl();
		}
	}

	/**
	 * The primary key control calls this with 2 when its text is non-blank and 3 when it is blank;
	 * the number is passed on unchanged as the event id.
	 */
	public void notifyPrimaryKeyControl(int eventId) {
		eventOccurred( this, new String( "PrimaryKey" ), eventId );

	}


	/* Utility Routines */
	void panelInfo()
	{

		// Builds one _controlMap row per field that is not hidden, in _fields order.
		for (int i = 0; i < _fields.size(); i++)
		{
			HashMap innerControlElement = new HashMap(20);
			HashMap paramHashMap = new HashMap(20);

			if (!((MapElem)_fields.elementAt(i)).hasChild("hide")) {

				// Every visible field needs a "title" child; it becomes the row's label and is
				// later compared with "password" and "passwordTwo" by checkAllFields.
				paramHashMap.put("title", ((MapElem)_fields.elementAt(i)).getChild("title").stringValue());

				Vector tempVector = new Vector(2);

				// insert parameter name into the Vector
				tempVector.addElement(paramHashMap);

				Control control = buildControls( (MapElem)_fields.elementAt(i) );

				// _primaryKey is compared with the field's position in _fields, then set to the
				// row's position in _controlMap.
				if (i == _primaryKey) {
					// Example: with four fields where field 1 is hidden and _primaryKey is 2, the
					// row count is 1 when i reaches 2, so _primaryKey becomes 1. The new value
					// never exceeds i, so no later field can match again.
					_primaryKey = _controlMap.size();
					control.addPrimaryControlListener(this);
				}
				// The panel listens to every control, which is how control actions reach
				// actionPerformed.
				control.addListener(this);
				innerControlElement.put("control", control);

				// insert control into the Vector
				tempVector.addElement(innerControlElement);

				// insert the Vector containing the parameter name and the control
				// into a Vector. This outer Vector serves as a mapping
				// between param names and their controls.
				_controlMap.addElement(tempVector);
			}
		}

		// Layout runs only after every control exists, because buildGUI walks the finished
		// _controlMap.
		buildGUI();

	}

	Vector getSettingData()
	{
		// Each element is a Vector holding the row's title map and then a map whose "value" key
		// holds the control's current Element.
		Vector newValues = new Vector(2, 1);

		// Stays empty before buildGUI has set _controlVector.
		if (_controlVector != null)
		{
			for (int i=0; i < _controlVector.size(); i++)
			{
				Vector tempV = (Vector)_controlVector.elementAt(i);

				// Index 0 is the title map and index 1 is the control map, the same layout
				// panelInfo builds.
				HashMap p= (HashMap)tempV.elementAt(0);
				HashMap c= (HashMap)tempV.elementAt(1);
				// Get the current value of the control

				Element aVal = ((Control)c.get("control")).getCurrentValue();

				// Create a map to hold the option value
				HashMap v = new HashMap(1);

				// Add the value to the map
				v.put("value",aVal);

				// Create a vector to hold the param and new value.
				Vector param_plus = new Vector();

				// Add the param info to the vector
				param_plus.addElement(p);

				// Add the new value.
				param_plus.addElement(v);

				// Add the param and value to the vector of all values.
				newValues.addElement(param_plus);
			}
		}
		// Values are read live from the controls, so calling this again after edits gives fresh
		// results.
		return newValues;
	}

	
	/****** Control Builder *******/
	Control buildControls(MapElem settings)
	{
		// Picks the control in a fixed order: read-only, RangeCombo with options, Setting or any
		// options, RangeCombo without options, then text-like fields. Every branch assigns a
		// control, so the result is never null.
		Control control = null;

 		Element varInfo = settings.getChild( "variableInformation" );
 		// The readOnly flag must be present, or getChild fails before any other choice is made.
 		Element readOnly = (varInfo.getChild("variableFlags.readOnly"));

 		if (readOnly.stringValue().equals("Yes"))
 			return new DSLabelControl( settings );

 		String type = varInfo.getChild("commandType").stringValue();

		// range combo box with default value
		if (type.equals("RangeCombo") && settings.hasChild("0.value"))
		{
			// A RangeCombo that also lists options ("0.value" onward) gets both a choice list and
			// a numeric range.
			control = new DSRadioSpinnerControl( settings );
		}
		else if (type.equals("Setting") || settings.hasChild("0.value"))
		{
			// Exactly one option means nothing can be chosen: "0.value" without "1.value" gives a
			// label, while two or more give a checkbox or combo box.
			if (settings.hasChild("0.value") && !settings.hasChild("1.value"))
			{
				control = new DSLabelControl( settings );
			}
			else
			{

				boolean isBoolean = false;

				// The isBoolean flag is optional; a missing flag is caught and leaves the field a
				// combo box.
				try
				{
					Element boolflag = varInfo.getChild("variableFlags.isBoolean");
					isBoolean = boolflag.stringValue().equals("Yes");
				}
				catch (NoSuchElementException nsee)
				{
				}

				if (isBoolean)
				{
					control = new DSCheckBoxControl( settings );
				}
				else
				{
					control = new DSComboBoxControl( settings );
				}
			}
		}
		else if (type.equals("RangeCombo"))
		{
			// Example: start 5 and end 5 allow only one number, so a label is used instead of a
			// spinner.
			if (settings.getChild("start").intValue() ==
					settings.getChild("end").intValue()) {
					control = new DSLabelControl( settings );
			} else {
				control = new DSSpinnerControl( settings );
			}
		}
		
		else
		{
			
			// No options and no range: a password field, a string combo from "possibleValues", a
			// text area or a single-line text field, in that order of checks.
			boolean isPasswordType = false;

			if (varInfo.hasChild("variableFlags.isPasswordType"))
			{
				Element boolflag = varInfo.getChild("variableFlags.isPasswordType");
				isPasswordType = boolflag.stringValue().equals("Yes");
			}

			if (isPasswordType)
			{
				// isPasswordType is checked before "possibleValues", so a password field with
				// possible values still gets a password field.
				control = new DSPasswordFieldControl( settings );
			}
			else if (settings.hasChild("possibleValues"))
			{
				control = new DSComboBoxStringControl(settings);
			}
			else
			{
				boolean isMultipleRows = false;

				if (varInfo.hasChild("variableFlags.multipleRows"))
				{
					Element varmultipleRows = varInfo.getChild("variableFlags.multipleRows");
					isMultipleRows = varmultipleRows.stringValue().equals("Yes");
				}

				if (isMultipleRows)
				{
					control = new DSTextAreaControl(settings);
				}
				else
				{
					control = new DSTextFieldControl(settings);
				}
			}
		}
		return control;
	}

 	void buildGUI()
	{
		setBackground( Color.white );
		setLayout( new GridBagLayout() );
		GridBagConstraints cons = new GridBagConstraints();

		cons.anchor = GridBagConstraints.NORTHWEST;
		cons.weightx = 0;
		cons.weighty = 0;
		cons.gridy = 0;
		cons.gridwidth = 1;
		// Top 5, left 10, bottom 0 and right 20 pixels around every label and control; the grid
		// has no weights, so cells keep their preferred size.
		cons.insets = new Insets(5, 10, 0, 20);

		MVPLabel prompt = null;
		Control control = null;

		for (int i = 0; i < _controlMap.size(); i++)
		{
			Vector tempVector = (Vector)_controlMap.elementAt(i);

			HashMap paramMap = (HashMap)tempVector.elementAt(0);

			HashMap controlMap = (HashMap)tempVector.elementAt(1);

			String tmpt = (String)paramMap.get("title");

			// Capitalises only the first character; an empty title throws
			// StringIndexOutOfBoundsException here.
			String param = tmpt.substring(0,1).toUpperCase() +
															tmpt.substring(1);

			// Example: the title "name" gives "Name", then "NameSemicolon", which is the text
			// passed to the row's MVPLabel.
			String paramSemicolan = param + "Semicolon";

			// create and place the prompt
			prompt = new MVPLabel(paramSemicolan, true);
			// Labels go in column 0 and controls in column 1, and each row advances gridy by one.
			cons.gridx = 0;
			add( prompt, cons );

			cons.gridx = 1;
			// put the control for display
			control = (Control)controlMap.get("control");

			// place the control
			if (_selectedValue != null && _selectedValue.size() > i) {
				// The value index is the row index, so with field 0 hidden, _selectedValue element
				// 0 goes to the first visible row. Each entry must be a String. Setting text here
				// fires the control's document listener.
				control.setCurrentValue(new StringElem((String)_selectedValue.elementAt(i)));
			}
			
			// Only the row titled "name" or "Name" has its editability set from _nonEditableFlag,
			// and only when that row is a single-line text field.
			if (paramSemicolan.equals("NameSemicolon")) {
				if ( control instanceof DSTextFieldControl )
					((DSTextFieldControl)control).setEditableParameter(_nonEditableFlag);
				}
			add( control, cons );

			cons.gridy++;
		}

		// From here on, getSettingData reads the same rows that the checks below walk.
		_controlVector = _controlMap;
	}

	/**
	 * Sends one CLEAN "IndicatorStatus" for each red indicator light found in any text field row,
	 * so several red lights send several events.
	 */
	void checkIndicatorLightStatus()
	{		
		for (int loop = 0; loop < _controlMap.size(); loop++)		
		{
			Control tmpControl = (Control)((HashMap)((Vector)_controlMap.elementAt(loop)).elementAt(1)).get("control");				
			if (tmpControl instanceof DSTextFieldControl) {				
				int numComponents = tmpControl.getComponentCount();				
				for (int i = 0; i < numComponents; i++) {					
					Component tempComponent = tmpControl.getComponent(i);					
					if (tempComponent instanceof IndicatorLight) {						
						IndicatorLight tempIL = (IndicatorLight)tempComponent;						
						// Compared by reference with Color.red, the same constant
						// DSTextFieldControl.changedUpdate passes to setColor.
						if (tempIL.getColor() == Color.red) {							
							eventOccurred( this, new String( "IndicatorStatus" ), MVEventListener.EVENT_CLEAN );						
						}					
					}				
				}			
			}		
		}	
	}
		
	void checkPrimaryKeyControl()	
	{
	    // Needs _primaryKey to be a valid _controlMap row; with -1 or an index past the end,
	    // elementAt throws ArrayIndexOutOfBoundsException.
	    Control tmpControl = (Control)((HashMap)((Vector)_controlMap.elementAt(_primaryKey)).elementAt(1)).get("control");
		if (tmpControl instanceof DSTextFieldControl)		
		{			
			int numComponents = tmpControl.getComponentCount();			
			for (int i = 0; i < numComponents; i++)			
			{				
				Component tempComponent = tmpControl.getComponent(i);				
				if (tempComponent instanceof MDTextField)				
				{					
					MDTextField tempTextField = (MDTextField)tempComponent;					
					// Whitespace-only text counts as empty and sends CLEAN "Enable".
					if (tempTextField.getText().trim().length() <= 0)					
					{						
						eventOccurred( this, new String("Enable"), MVEventListener.EVENT_CLEAN);					
					}				
				}			
			}		
		}	
	}
	
	/**
	 * Sends CLEAN "Enable" for each empty value and for a password mismatch. Only if everything
	 * passes does it send DIRTY "Enable" and then recheck the indicator lights.
	 */
	void checkAllFields()
	{		
		boolean enableCheck = true;		
		boolean matchCheck = false;
		boolean passwordConfCheck = false;	
		String firstPassword = "";
		String secondPassword = "";
				
		for (int loop = 0; loop < _controlMap.size(); loop++)
		{
			Vector tempV = (Vector)_controlMap.elementAt(loop);
			HashMap p = (HashMap)tempV.elementAt(0);
			Control c = (Control)((HashMap)tempV.elementAt(1)).get("control");
			Element aVal = c.getCurrentValue();
			
			// containsValue searches the row's title map, whose only value is the title, so this
			// matches the row titled "password".
			if (p.containsValue("password"))
				firstPassword = (c.getCurrentValue()).toString();
		 
			// The row titled "passwordTwo" turns on the equality check after the loop.
			if (p.containsValue("passwordTwo")){
				secondPassword = (c.getCurrentValue()).toString();
				passwordConfCheck = true;
			}
			else{
				// a password confirmation field is rechecked below
				matchCheck = true;
			}
			
			// DSComboBoxControl returns a ListElem of the option value and its label; a NullElem
			// anywhere in it counts as no selection.
			if (aVal instanceof ListElem)
			{
				Enumeration listValues = ((ListElem)aVal).getChildren();
				while (listValues.hasMoreElements())
				{
					Object iterVal = listValues.nextElement();
					if(iterVal instanceof NullElem)
					{
						eventOccurred( this, new String("Enable"), MVEventListener.EVENT_CLEAN);
						enableCheck = false;
					}
				}
			}
			else if (aVal instanceof IntegerElem)
			{
				//if we have a spinner value, all it's ok to set the flag to true
			}
			else if ((aVal instanceof StringElem))
			{
				// The length is not trimmed, so a string of spaces passes here even though
				// checkPrimaryKeyControl treats it as blank.
				if (((StringElem)aVal).stringValue().length() > 0)
				{
					
				}
				else
				{
					eventOccurred( this, new String("Enable"), MVEventListener.EVENT_CLEAN);
					enableCheck = false;
				}
			}
		}
		
		// Example: "abc" and "abd" differ, so matchCheck turns false, CLEAN "Enable" is sent, and
		// the DIRTY "Enable" below is skipped.
		if (passwordConfCheck)
		{
			if (firstPassword.equals(secondPassword))
				matchCheck = true;
			else{
				matchCheck = false;
				eventOccurred( this, new String("Enable"), MVEventListener.EVENT_CLEAN);
			}
		}
		
		// matchCheck is already true whenever any row is not titled "passwordTwo"; it can only end
		// up false through the mismatch above.
		if (enableCheck && matchCheck)
		{
			eventOccurred( this, new String( "Enable" ), MVEventListener.EVENT_DIRTY );
			checkIndicatorLightStatus();
		}
	}

	/**
	 * Maps each option's display label to its value Element for options "0.value", "1.value" and
	 * so on. The scan stops at the first missing index.
	 */
	class DSRangeComboControl extends Control
	{
		HashMap _options = new HashMap(5);

		protected DSRangeComboControl( MapElem settings )
		{
			int i;

			for (i = 0; settings.hasChild(i + ".value"); i++) {
				String option;
				try {
					// The lookup key is the option's text if present, otherwise its value. If
					// _labels has no entry, the raw string is used. Options that share a label
					// collapse into one map entry, and the later one wins.
					option = _labels.getStringWithException(settings.hasChild(i + ".text") ?
							settings.getChild(i + ".text").stringValue() :
							settings.getChild(i + ".value").stringValue());
				} catch (MissingResourceException e) {
					 option = settings.hasChild(i + ".text") ?
									settings.getChild(i + ".text").stringValue() :
									settings.getChild(i + ".value").stringValue();
				}

				_options.put( option, settings.getChild(i + ".value"));
			}
		}

		public void getUpdatedSettings(Hashtable home, HashMap mymap) {
		}
	}

	class DSPasswordFieldControl extends Control implements DocumentListener
	{
		MDPasswordField _passwordField;

		protected DSPasswordFieldControl( MapElem settings )
		{
			MapElem varInfo = (MapElem) settings.getChild( "variableInformation" );
			int size = varInfo.getChild("maxLength").intValue();
			// The visible width is at most 20 columns while the input limit is the full maxLength.
			// Example: maxLength 8 gives 8 columns and 8 characters; maxLength 64 gives 20 columns
			// and 64 characters.
			_passwordField = new MDPasswordField("", (size < 20)?size:20);
			_passwordField.setDocument(new LimitInputCharactersDocument(size));

			_passwordField.setBorder( BorderFactory.createLineBorder(Color.black) );
			_passwordField.addDocumentListener(this);
			add( _passwordField );
		}

		/**
		 * Insertions and removals also end up here, so every edit runs the same checks.
		 */
		public void changedUpdate(DocumentEvent e)
		{
			ActionEvent event =
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
			// Inside this inner class the name resolves to the actionPerformed it inherits from
			// Control, not the panel's own method, because an inherited member takes precedence
			// over an enclosing one.
			actionPerformed(event);
			checkAllFields();
		}


		public Element getCurrentValue()
		{
			return new StringElem(_passwordField.getText());
		}

		public void insertUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}

		/**
		 * Null clears the field and marks it uninitialized, so toString shows "--".
		 */
		public void setCurrentValue( Element elem )
		{
			if ( elem != null )
			{
				_passwordField.setText(elem.stringValue());
				_initialized = true;
			}
			else
			{
				_passwordField.clearState();
				_initialized = false;
			}
		}

		public String toString()
		{
			return ( isInitialized() ? _passwordField.getText() : "--" );
		}

		public void getUpdatedSettings( Hashtable settings, HashMap mymap ) {
		}

	}

	class DSLabelControl extends Control
	{
		/**
		 * Adds no component of its own and ignores the settings it is given.
		 */
		DSLabelControl( MapElem settings )
		{
		}

		public void getUpdatedSettings( Hashtable settings, HashMap mymap ) {
		}
	}

	class DSTextFieldControl extends Control implements DocumentListener
	{
		MDTextField _textField;
		/**
		 * Checked against each inserted chunk by the document; an insert that does not match as a
		 * whole is dropped.
		 */
		Pattern _syntacticRegexPattern;
		/**
		 * Checked against the whole trimmed text on each change and drives the indicator light's
		 * colour.
		 */
		Pattern _semanticRegexPattern;
		Matcher _syntacticRegexMatcher;
		Matcher _semanticRegexMatcher;
		IndicatorLight _indicatorLight;
		boolean _hasIndicatorLight;
		boolean _hasMVPHelpButton;

		protected DSTextFieldControl( MapElem settings )
		{
			MapElem varInfo = (MapElem) settings.getChild( "variableInformation" );
			int maxLength = varInfo.getChild("maxLength").intValue();
			// Same width rule as the password field: at most 20 columns, with the full maxLength
			// as the input limit.
			_textField = new MDTextField("", (maxLength < 20)?maxLength:20);
			_textField.setBorder( BorderFactory.createLineBorder(Color.black) );
			if (varInfo.hasChild("syntacticRegex"))
			{
				String synReg =
						varInfo.getChild("syntacticRegex").stringValue();
				_hasMVPHelpButton = true;
				// An invalid pattern leaves _syntacticRegexPattern null, and the document then
				// accepts any input up to maxLength; the help button is still added.
				try
				{
					_syntacticRegexPattern = Pattern.compile(synReg);
				}
				catch (PatternSyntaxException pse) 
				{
					pse.getMessage();
				}
				_textField.setDocument(new LimitInputCharactersDocument(maxLength) {
					// Only the inserted string is matched, not the resulting text. Example: with
					// "[0-9]*", typing "7" is inserted and typing "x" is silently dropped.
					public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
						if (_syntacticRegexPattern != null) {
							_syntacticRegexMatcher = _syntacticRegexPattern.matcher(str);
							if (!_syntacticRegexMatcher.matches()) {
								return;
							}
						}
						super.insertString(offset, str, attr);
					}
				});
			}
			else
			{
				_textField.setDocument(new LimitInputCharactersDocument(maxLength));
			}
			if (varInfo.hasChild("semanticRegex"))
			{
				String semReg = varInfo.getChild("semanticRegex").stringValue();
				// The light starts green, so a field is not flagged until its first edit fails the
				// semantic pattern.
				_indicatorLight = new IndicatorLight(Color.green);
				_indicatorLight.setBackground(Color.white);
				_hasIndicatorLight = true;
				_hasMVPHelpButton = true;
				try
				{
					_semanticRegexPattern = Pattern.compile(semReg);
				}
				catch (PatternSyntaxException pse)
				{
					pse.getMessage();
				}
			}

			_textField.addDocumentListener(this);
			add( _textField );

			if (_hasIndicatorLight)
			{
				add(Box.createHorizontalStrut(10));
				add(_indicatorLight);
			}
			if (_hasMVPHelpButton)
			{
				add(Box.createHorizontalStrut(10));
				String tmpt = settings.getChild("title").stringValue();
				// The help button key joins _function with the capitalised, trimmed title.
				// Example: _function "permit" and title "name" give "permitName".
				String param = tmpt.substring(0,1).toUpperCase() + tmpt.substring(1, tmpt.length());
				MVPHelpButton helpButton = new MVPHelpButton(this, _function + param.trim());
				helpButton.setBackground(Color.white);
				add(helpButton);
			}
		}
		
		/**
		 * true makes the field read-only and false makes it editable, matching the meaning of
		 * _nonEditableFlag.
		 */
		public void setEditableParameter(boolean editableParam) {
				if ( editableParam )
					// Set the TextField editable to false
					_textField.setEditable ( false );
				else
					_textField.setEditable ( true );
		}


		public Element getCurrentValue()
		{
			return new StringElem(_textField.getText());
		}

		public void changedUpdate(DocumentEvent e)
		{
			String curVal = _textField.getText().trim();
			// Blank text skips the pattern check, so the light keeps its previous colour.
			if (curVal.length() > 0)
			{
				if (_semanticRegexPattern != null)
				{
					_semanticRegexMatcher = _semanticRegexPattern.matcher(curVal);
					if  (!(_semanticRegexMatcher.matches())) {
						_indicatorLight.setColor(Color.red);
					}
					else
					{
						_indicatorLight.setColor(Color.green);
					}
				}
				else
				{
					// Without a semantic pattern, a non-blank edit sends DIRTY "Enable" directly,
					// whatever _operation is, and then runs the indicator and primary key checks.
					PermitSettingsPanel.this.eventOccurred( this, new String( "Enable" ), MVEventListener.EVENT_DIRTY );
					checkIndicatorLightStatus();
					checkPrimaryKeyControl();
				}
			}
			/* Check to see if enabled/disabled GUI component needs to be updated */
			if ( _controlListeners.size() > 0 )
			{
				// Only the first registered control listener is told, with 2 for non-blank text
				// and 3 for blank text.
				if ( _textField.getText().trim().length() > 0 )
				{
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				}
				else
				{
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
				}
			}
			
			// A green light sends DIRTY "IndicatorStatus", then the rescan sends CLEAN for any row
			// whose light is red, including other rows.
			if (_indicatorLight != null)
			{
				//check to see if all indicatorLight's are enabled
				if (_indicatorLight.getColor() == Color.green)
					PermitSettingsPanel.this.eventOccurred( this, new String( "IndicatorStatus" ), MVEventListener.EVENT_DIRTY );
			
				/* Check to see if IndicatorLight color set to red */
				checkIndicatorLightStatus();
				checkPrimaryKeyControl();
			}		
			// Runs last, so its events follow all the events sent above for this edit.
			checkAllFields();
		}

		public void insertUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}


		public void setCurrentValue( Element elem )
		{
			if ( elem != null )
			{
				_textField.setText(elem.stringValue());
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
			return ( isInitialized() ? _textField.getText() : "--" );
		}

		public void getUpdatedSettings( Hashtable settings, HashMap mymap ) {
		}
	}

	/**
	* Control Class for text areas.
	* Limits the number of characters that can be entered as well as
	* filtering out any unsupported characters.
	*/
	// Used for fields whose multipleRows flag is set to Yes.
	class DSTextAreaControl extends Control implements DocumentListener
	{
		MDTextArea _textField;
		protected DSTextAreaControl( MapElem settings )
		{
			MapElem varInfo = (MapElem) settings.getChild( "variableInformation" );
			int maxLength = varInfo.getChild("maxLength").intValue();

			// The width is fixed at 31 columns; maxLength limits only the number of characters.
			_textField = new MDTextArea("", 31);
			_textField.setBorder( BorderFactory.createLineBorder(Color.black) );



			// Every character of an inserted string must appear in supportedCharacters, or the
			// whole insert is dropped. Example: with "abc", pasting "ab" is accepted and pasting
			// "ad" is rejected.
			if (settings.hasChild("supportedCharacters"))
			{
				final String supportedCharacters = settings.getChild("supportedCharacters").stringValue();
				_textField.setDocument(new LimitInputCharactersDocument(maxLength) {
					public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {

						for (int i=0; i<str.length(); i++)
						{
							if (supportedCharacters.indexOf(str.charAt(i)) == -1)
							{
								return;
							}
						}
						super.insertString(offset, str, attr);
					}
				});
			}
			else
			{
				_textField.setDocument(new LimitInputCharactersDocument(maxLength));
			}

			_textField.addDocumentListener(this);
			add( _textField );
		}



		/**
		 * No pattern or indicator handling here, only the primary key notice and checkAllFields.
		 */
		public void changedUpdate(DocumentEvent e)
		{
			/* Check to see if enabled/disabled GUI component needs to be updated */
			if ( _controlListeners.size() > 0 )
			{
				if ( _textField.getText().trim().length() > 0 )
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

		public Element getCurrentValue()
		{
			return new StringElem(_textField.getText());
		}

		public void insertUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}

		public void setCurrentValue( Element elem )
		{
			if ( elem != null )
			{
				_textField.setText(elem.stringValue());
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
			return ( isInitialized() ? _textField.getText() : "--" );
		}

		public void getUpdatedSettings( Hashtable settings, HashMap mymap )
		{
		}
	}

	class DSComboBoxControl extends DSRangeComboControl implements ActionListener
	{
		Vector _display;
		JComboBox _combo = new JComboBox(new SortedComboBoxModel());

		protected DSComboBoxControl(MapElem settings)
		{
			super(settings);

			// The combo's items are the label keys of _options; the option values stay behind them
			// in the map.
			_display = new Vector(_options.size(), 1);
			Iterator i = _options.keySet().iterator();

			while (i.hasNext())
			{
				_display.addElement(i.next());
			}

			((SortedComboBoxModel)_combo.getModel()).addItems(_display);

			_combo.setBorder( BorderFactory.createLineBorder(Color.black) );
			_combo.addActionListener(this);
			add(_combo);
		}

		/**
		 * Returns a list of the selected option's value and then its label; with no match,
		 * _options.get returns null for the first entry.
		 */
		public Element getCurrentValue()
		{
			ListElem elem = new ListElem();
			Object obj = _combo.getSelectedItem();
			elem.add(_options.get(obj));
			elem.add(obj);
			return elem;
		}

		/**
		 * Selects the first label whose value has the same intValue() as elem. If elem is null or
		 * nothing matches, the selection is cleared and the control is marked uninitialized.
		 */
		public void setCurrentValue(Element elem)
		{
			if (elem != null)
			{
				Iterator comboOptions =_options.keySet().iterator();

				String option = null;
				Element el = null;
				while (comboOptions.hasNext())
				{
					option = (String)comboOptions.next();
					el = (Element)_options.get(option);
					if (el != null && elem != null && elem.stringValue() != null && elem.intValue() == el.intValue())
					{
						_combo.setSelectedItem(option);
						_initialized = true;
						return;
					}
				}
			}
			_combo.setSelectedItem(null);
			_initialized = false;
		}

		public String toString()
		{
			return ( isInitialized() ? (String)_combo.getSelectedItem() : "--" );
		}

		public void actionPerformed(ActionEvent e) {
			// Validation runs before the inherited handling passes the event on.
			checkAllFields();
			super.actionPerformed(e);
		}
	}

	class DSComboBoxStringControl extends Control implements ActionListener
	{
		Vector _options = new Vector(5);
		LimitedWidthComboBox _combo = new LimitedWidthComboBox(new SortedComboBoxModel());


		protected DSComboBoxStringControl(MapElem settings)
		{
			// Reads entries "0", "1" and so on from "possibleValues" until the first missing
			// index, translating each through _labels when an entry exists.
			ListElem aElem = (ListElem)settings.getChild("possibleValues");
			String tmpt;
			int i;
			for (i = 0; aElem.hasChild(Integer.toString(i)); i++)
			{
				try
				{
					tmpt = _labels.getStringWithException(aElem.getChild(Integer.toString(i)).stringValue());
				}
				catch (MissingResourceException e)
				{
					tmpt = aElem.getChild(Integer.toString(i)).stringValue();
				}
				_options.add(tmpt);
			}

			Vector elements = new Vector(_options.size(),1);
			Iterator it = _options.iterator();
			while (it.hasNext())
				elements.addElement(it.next());

			((SortedComboBoxModel)_combo.getModel()).addItems(elements);

			_combo.setBorder(BorderFactory.createLineBorder(Color.black));
			_combo.addActionListener(this);
			add(_combo);
		}

		public Element getCurrentValue()
		{
			// Returns the shown label, which may be a translation, not the raw possible value.
			return new StringElem(_combo.getSelectedItem().toString());
		}

		public void setCurrentValue(Element elem)
		{
			if (elem != null)
			{
				// Selection is by label string, so the value must equal one of the shown labels to
				// be picked.
				_combo.setSelectedItem(elem.stringValue());
				_initialized = true;
				return;
			}
			_combo.setSelectedItem(null);
			_initialized = false;
		}

		public String toString()
		{
			return ( isInitialized() ? (String)_combo.getSelectedItem() : "--" );
		}


		public void getUpdatedSettings( Hashtable settings, HashMap mymap ) {
		}

		public void actionPerformed(ActionEvent e) {
			checkAllFields();
			super.actionPerformed(e);
		}
	}

	class DSCheckBoxControl extends Control implements ActionListener
	{
		HashMap _options = new HashMap(5);
		JComponent _component;

		protected DSCheckBoxControl( MapElem settings )
		{
			String option;
			int i;

			// Builds the same label-to-value map as DSRangeComboControl, though the checkbox only
			// reports checked or unchecked.
			for (i = 0; settings.hasChild(i + ".value"); i++) {
				try {
					option = _labels.getStringWithException(settings.hasChild(i + ".text") ?
							settings.getChild(i + ".text").stringValue() :
							settings.getChild(i + ".value").stringValue());
				} catch (MissingResourceException e) {
					option = settings.hasChild(i + ".text") ?
									settings.getChild(i + ".text").stringValue() :
									settings.getChild(i + ".value").stringValue();
				}

				_options.put( option, settings.getChild(i + ".value"));
			}

			// The label pair depends on which option labels exist: "Yes", then "True", then "On",
			// with "On"/"Off" as the fallback.
			if (_options.containsKey("Yes"))
			{
				_component = new MDCheckBox("Yes","No");
			}
			else if (_options.containsKey("True"))
			{
				_component = new MDCheckBox("True","False");
			}
			else if (_options.containsKey("On"))
			{
				_component = new MDCheckBox("On","Off");
			}
			else
			{
				_component = new MDCheckBox("On","Off");
			}

			_component.setBackground( Color.white );
			((MDCheckBox)_component).setBorder( BorderFactory.createLineBorder(Color.black) );
			((MDCheckBox)_component).addActionListener(this);

			add( _component );
		}

		public Element getCurrentValue()
		{
			// Reports 1 when checked and 0 when not; checkAllFields accepts any IntegerElem, so a
			// checkbox never blocks enabling.
			return new IntegerElem(((MDCheckBox)_component).isSelected() ? 1 : 0);
		}

		public void setCurrentValue( Element element )
		{
			if ( element != null )
			{
				((MDCheckBox)_component).setSelected( element.booleanValue() );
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
			// Shows the checkbox's current label text looked up through _labels.
			return ( isInitialized() ? _labels.getString( ((MDCheckBox)_component).getValue() ) : "--" );
		}

		public void getUpdatedSettings( Hashtable settings, HashMap mymap )
		{
		}

		public void actionPerformed(ActionEvent e) {
			checkAllFields();
			super.actionPerformed(e);
		}

	}

	class DSRadioSpinnerControl extends DSRangeComboControl
	{
		RadioSpinner _spinner;

		protected DSRadioSpinnerControl( MapElem settings )
		{
			super(settings);

			SortedLinkedList list = new SortedLinkedList();

			Iterator i = _options.keySet().iterator();
			while (i.hasNext())
				list.add(i.next());

			int start = settings.getChild("start").intValue();
			int end = settings.getChild("end").intValue();
			int def = settings.getChild("default").intValue();


			// An out-of-range default falls back to start. Example: start 1, end 10 and default 15
			// start the spinner at 1.
			_spinner = new RadioSpinner(list, start, end, (def < start || def > end)? start : def );
			_spinner.setBackground(Color.white);
			_spinner.setBorder( BorderFactory.createLineBorder(Color.black) );
			_spinner.addActionListener(this);
			add(_spinner);
		}


		/**
		 * Marks the control dirty and initialized once a choice or spinner value exists, then
		 * passes the event to every listener, including the panel.
		 */
		public void actionPerformed(ActionEvent e)
		{
			_dirty = true;
			_initialized = _spinner.isSelectionMade();

			Iterator iter = _listeners.iterator();
			while (iter.hasNext())
			{
				ActionListener l = (ActionListener)iter.next();
				l.actionPerformed(e);
			}

			/* Check to see if enabled/disabled GUI component needs to be updated */
			if ( _controlListeners.size() > 0 )
			{
				// getCurrentValue is null only when no spinner value is chosen and the selected
				// choice is not an _options key, so that case sends 3.
				if ( getCurrentValue() != null )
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

		public Element getCurrentValue()
		{
			// A chosen spinner value is returned as an IntegerElem; otherwise the selected label's
			// option value is returned.
			return _spinner.isSpinnerChosen() ? new IntegerElem(_spinner.getSpinnerValue()) : (Element)_options.get(_spinner.getSelectedChoice());
		}

		public void setCurrentValue( Element element )
		{
			if ( element != null )
			{
				_initialized = true;
				// Options are matched first. Example: with "Off" mapped to 0, an element whose
				// intValue() is 0 selects "Off", while 42 sets the spinner to 42. Either way the
				// control is marked initialized.
				Iterator iter = _options.keySet().iterator();
				while (iter.hasNext())
				{
					String value = (String)iter.next();
					Element elem = (Element)_options.get(value);

					if (element.intValue() == elem.intValue())
					{
						_spinner.setSelectedChoice(value);
						return;

					}
				}
				_spinner.setSpinnerValue(element.intValue());

			}
			else
			{
				_spinner.clearSelection();
				_initialized = false;
			}
		}

		public String toString()
		{
			return isInitialized() ? (_spinner.isSpinnerChosen() ? String.valueOf(_spinner.getSpinnerValue()) : _spinner.getSelectedChoice()) : "--";
		}
	}

	class DSSpinnerControl extends Control
	{
		MVPNumberSpinner _spinner;

		protected DSSpinnerControl( MapElem settings )
		{
			int start = settings.getChild("start").intValue();
			int end =settings.getChild("end").intValue();

			// The spinner's range comes straight from "start" and "end".
			_spinner = new MVPNumberSpinner(start, end);
			_spinner.setBorder(BorderFactory.createLineBorder(Color.black));
			_spinner.addActionListener(this);
			add(_spinner);

		}

		public void actionPerformed(ActionEvent e)
		{
			_dirty = true;
			_initialized = _spinner.isValueSet();
			Iterator iter = _listeners.iterator();
			while (iter.hasNext())
			{
				ActionListener l = (ActionListener)iter.next();
				l.actionPerformed(e);
			}
			// Listeners get the event before validation runs, which is the reverse of the order in
			// the combo box controls.
			checkAllFields();
		}

		public Element getCurrentValue()
		{
			try
			{
				return new IntegerElem(_spinner.getIntValue());
			}
			catch (NumberFormatException nfe)
			{
				// Text that cannot be parsed as a number gives NullElem instead of an exception.
				return NullElem.getInstance();
			}
		}

		public void setCurrentValue( Element elem )
		{
			// -1 is treated as no value and clears the spinner.
			if ( elem != null && elem.intValue() != -1 )
			{
				_spinner.setValue( elem.intValue() );
				_initialized = true;
			}
			else
			{
				_spinner.clearValue();
				_initialized = false;
			}
		}

		public String toString()
		{
			return isInitialized() ? String.valueOf(_spinner.getValue()) : "--";
		}

		public void getUpdatedSettings( Hashtable settings, HashMap mymap )
		{
		}
	}

}
