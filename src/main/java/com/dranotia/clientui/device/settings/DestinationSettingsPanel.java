/*
 * Builds an editing panel for a list of destination settings: each field description (a MapElem
 * with a title, variableInformation flags and option children) becomes one Control chosen by
 * buildControls, and buildGUI lays them out as label and control rows. _controlMap holds one
 * [title map, control map] pair per shown field, in field order with repeated colorDepth fields
 * dropped, and getSettingData reads current values back from the same pairs. The panel is an
 * action listener of every control, and the editable controls call checkAllFields,
 * checkIndicatorLightStatus and checkPrimaryKeyControl as the user types or selects. Those checks
 * report "Enable", "IndicatorStatus" and "PrimaryKey" events through eventOccurred to the single
 * listener set by registerForEvent, which decides whether the Okay button can be used.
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

/**
 * Implements ControlListener so the primary key control can report blank or non-blank changes
 * through notifyPrimaryKeyControl, and ActionListener so action events from every control reach
 * actionPerformed.
 */
public class DestinationSettingsPanel extends MVPanel implements ControlListener, ActionListener
{
	/**
	 * Compared with "Edit" in actionPerformed; any other value makes that method do nothing.
	 */
	String _operation;
	/**
	 * Field descriptions as MapElem items, each with a "title" child and a "variableInformation"
	 * map; read once by panelInfo.
	 */
	Vector _fields;
	String _title;
	/**
	 * Prefix of the help topic key built in DSTextFieldControl, e.g. function "Copy" and title
	 * "server" give "CopyDestinationSettingsServer".
	 */
	String _function;
	/**
	 * Index into _fields on entry; panelInfo rewrites it to the matching _controlMap position. The
	 * initializer -1 is always replaced by the constructor, and checkPrimaryKeyControl needs a
	 * valid _controlMap position here.
	 */
	int _primaryKey = -1;
	/**
	 * Only one listener is kept; a later registerForEvent replaces the earlier one.
	 */
	MVEventListener _registerListener;
	/**
	 * Set by buildGUI to the very same Vector object as _controlMap, so both names see the same
	 * entries; null only before buildGUI runs.
	 */
	Vector _controlVector;
	/**
	 * Optional preset values, matched to controls by _controlMap position rather than by _fields
	 * index; a null entry presets an empty string.
	 */
	Vector _selectedValue;
	/**
	 * One entry per shown control: a two-element Vector holding a HashMap keyed "title" and a
	 * HashMap keyed "control".
	 */
	Vector _controlMap = new Vector(2, 1);

    /**
     * Unboxing "primaryKey" means params must contain an Integer for it, otherwise a
     * NullPointerException is thrown; "selectedValue" may be absent. The whole UI is built before
     * the constructor returns.
     */
    public DestinationSettingsPanel(Hashtable params)
    {
    	super();
    	_operation = (String) params.get("operation");
    	_fields = (Vector) params.get("fields");
    	_title = (String) params.get("title");
    	_function = (String) params.get("function"); 
    	_primaryKey = (Integer) params.get("primaryKey");
    	if(params.containsKey("selectedValue"))
			_selectedValue = (Vector) params.get("selectedValue");
    	panelInfo();
    }

    /**
     * Same parameter handling as the other constructor, with the conduit passed to MVPanel.
     */
    public DestinationSettingsPanel(OutputConduit conduit, Hashtable params)
    {
    	super(conduit);
    	_operation = (String) params.get("operation");
    	_fields = (Vector) params.get("fields");
    	_title = (String) params.get("title");
    	_function = (String) params.get("function");
    	_primaryKey = (Integer) params.get("primaryKey");
    	if(params.containsKey("selectedValue"))
			_selectedValue = (Vector) params.get("selectedValue");
    	panelInfo();
    }

    public void initialize() {}

	/**
	 * eventNumber is ignored; the stored listener receives every forwarded event type.
	 */
	public void registerForEvent(int eventNumber, MVEventListener l)
	{
		_registerListener = l;
	}

	/**
	 * Does nothing, so a registered listener stays set.
	 */
	public void unregisterForEvent(int eventNumber, MVEventListener l)
	{
	}

	/**
	 * Returns true only when a listener is set and eventType is one of the three names. eventType
	 * is cast to String only when a listener exists, so a non-String then throws
	 * ClassCastException.
	 */
	public boolean eventOccurred(Object src, Object eventType, int eventNumber)
	{
		boolean rc = false;

		// The three recognised types are forwarded unchanged. In the shown calls, eventNumber 2 goes
		// with enabling and eventNumber 3 with blank or disabling.
		if(_registerListener != null)
		{
			if (((String)eventType).equals("PrimaryKey"))
			{
				_registerListener.eventOccurred(src, eventType, eventNumber);
				rc = true;
			}

			if (((String)eventType).equals("IndicatorStatus"))
			{
				_registerListener.eventOccurred(src, eventType, eventNumber);
				rc = true;
			}

			if (((String)eventType).equals("Enable"))
			{
				_registerListener.eventOccurred(src, eventType, eventNumber);
				rc = true;
			}
		}
		else
		{
			rc = false;
		}

		return rc;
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
	 * Reached from every control through addListener; outside "Edit" mode nothing is reported.
	 * "Enable" DIRTY is sent first so that any CLEAN events from the two checks that follow arrive
	 * after it.
	 */
	public void actionPerformed(ActionEvent a)
	{
		if (_operation.equals("Edit"))
		{
			//Enable the Okay button if necessary and check the indicator lights.
			eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
			checkIndicatorLightStatus();
			checkPrimaryKeyControl();
		}
	}

	/**
	 * The component code comes from the primary key control: 2 when its value is non-blank or
	 * present, 3 otherwise.
	 */
	public void notifyPrimaryKeyControl(int component)
	{
		//Notify panel level listeners that the primary key control
		//has changed (blank vs. non-blank).
		eventOccurred(this, new String("PrimaryKey"), component);
	}

    /**
     * All controls are stored in _controlMap before buildGUI applies preset values, so any checks
     * those values trigger see every control.
     */
    void panelInfo()
    {

		// Records whether a colorDepth field has already been taken.
		boolean colorDepth = false;

		for (int i = 0; i < _fields.size(); i++)
		{
			HashMap   t = new HashMap(20);
			HashMap      m = new HashMap(20);

 			String title = ((MapElem) _fields.elementAt(i)).getChild("title").stringValue();

			//Only the first "colorDepth" field is shown.
			if (title.equals("colorDepth") && colorDepth == false)
			{
				colorDepth = true;
			}
			else if (title.equals("colorDepth") && colorDepth == true)
			{
				// Skipping a duplicate leaves _controlMap one entry shorter, so from here on
				// positions in _controlMap run behind the _fields index i. _primaryKey is compared
				// against i here and then set to the matching _controlMap position.
				continue;
			}

			t.put("title", title);

			// Element 0 is the title map, element 1 the control map; every other method reads
			// entries in this layout.
			Vector p = new Vector(2);
			p.addElement(t);
			m.put("control", buildControls((MapElem) _fields.elementAt(i)) );

			//Add listeners to primary key control and panel...
			if (i == _primaryKey)
			{
				Control control = (Control)m.get("control");
				control.addPrimaryControlListener(this);
				// For example, with _primaryKey 3 and a repeated colorDepth skipped at index 1,
				// the size here is 2, so _primaryKey becomes 2; every later i is larger, so this
				// test cannot match again.
				_primaryKey = _controlMap.size();
			}
			Control control = (Control)m.get("control");
			// Every control, the primary one included, sends its actions to actionPerformed.
			control.addListener(this);

			p.addElement(m);

			_controlMap.addElement(p);

		}

		buildGUI();

    }

    /**
     * Returns one [title map, {"value": current value}] pair per control in display order; the
     * title maps are the same objects held in _controlMap. The result is empty while
     * _controlVector is null.
     */
    Vector getSettingData()
    {
		Vector general = new Vector(2,1);
		Vector field;
		HashMap title;
		HashMap map;
		Element val;

		if(_controlVector != null)
		{
			for (int i = 0; i < _controlVector.size(); i++)
			{
				field = (Vector) _controlVector.elementAt(i);
				title = (HashMap) field.elementAt(0);
				Control control;
				control = (Control)((HashMap) field.elementAt(1)).get("control");
				// Each control chooses its value type: StringElem for text, password and string
				// lists, a ListElem [value, label] for DSComboBoxControl, IntegerElem 0 or 1 for
				// check boxes, and IntegerElem or an option Element for spinners.
				val = control.getCurrentValue();
				map = new HashMap(1);
				map.put("value", val);

				Vector temp = new Vector();
				temp.addElement(title);
				temp.addElement(map);

				general.addElement(temp);

			}
		}
		return general;
    }

    /**
     * Tries, in order: read-only, radio spinner, single option, boolean or listed options, numeric
     * range, password, fixed string list, multi-line text, then plain text.
     */
    Control buildControls(MapElem option)
    {
    	Control control;

		Element info = option.getChild("variableInformation");


		//Check if the variable is read only.

		Element readElem = info.getChild("variableFlags.readOnly");
		// Unlike isBoolean below, this lookup is not wrapped in a try, so every field needs the
		// readOnly flag.
		if (readElem.stringValue().equals("Yes"))
		{
			control =  new DSLabelControl(option);
		}
		else
		//If the variable is not read-only, then display editable controls.
		{
			String type = info.getChild("commandType").stringValue();
			// A RangeCombo with at least one N.value option gets radio choices plus a numeric
			// spinner.
			if (type.equals("RangeCombo") && option.hasChild("0.value"))
			{
				control =  new DSRadioSpinnerControl(option);
			}
			else
			if ( (type.equals("Setting") || (option.hasChild("0.value"))) && (option.hasChild("0.value") && !option.hasChild("1.value")) )
			{
				// Reached when "0.value" exists and "1.value" does not: with exactly one option
				// there is nothing to choose, so it becomes a label whatever the command type.
				control =  new DSLabelControl(option);
			}
			else
			{
				// From here a true test means two or more options, or a Setting type with no
				// options at all.
				if (type.equals("Setting") || (option.hasChild("0.value")))
				{
					boolean bool = false;
					try
					{
						// A missing isBoolean flag throws NoSuchElementException, which leaves
						// bool false and yields a combo box.
						bool = (info.getChild("variableFlags.isBoolean").stringValue().equals("Yes"));
					}
					catch (NoSuchElementException e)
					{
					}
					if (bool)
					{
						control =  new DSCheckBoxControl(option);
					}
					else
					{
						control =  new DSComboBoxControl(option);
					}
				}
				else
				if (type.equals("RangeCombo"))
				{
					// A range with no width, e.g. start 5 and end 5, offers only one value and
					// becomes a label.
					if ( option.getChild("start").intValue() ==  option.getChild("end").intValue() )
						control =  new DSLabelControl(option);
					else
						control =  new DSSpinnerControl(option);
				}
				else
				{

					// The remaining cases are free text; the password flag is checked first, so it
					// takes precedence over possibleValues and multipleRows.
					if (info.hasChild("variableFlags.isPasswordType") && info.getChild("variableFlags.isPasswordType").stringValue().equals("Yes") )
					{
						control =  new DSPasswordFieldControl(option);
					}
					else
					{
						// possibleValues is read as a ListElem of raw strings by
						// DSComboBoxStringControl.
						if (option.hasChild("possibleValues"))
						{
							control =  new DSComboBoxStringControl(option);
						}
						else
						{
							if (info.hasChild("variableFlags.multipleRows") && info.getChild("variableFlags.multipleRows").stringValue().equals("Yes") )
							{
								control =  new DSTextAreaControl(option);
							}
							else
							{
								control =  new DSTextFieldControl(option);
							}
						}
					}
				}
			}
		}

		return control;
    }

	/**
	 * Lays out one row per _controlMap entry, a label in column 0 and the control in column 1,
	 * moving gridy down one per row.
	 */
	void buildGUI()
	{
		setBackground(Color.white);
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.insets = new Insets(5,10,0,20);

		String current;
		HashMap title;
		HashMap val;

		for (int i = 0; i < _controlMap.size(); i++)
		{
			Vector set = (Vector)_controlMap.elementAt(i);
			title = (HashMap) set.elementAt(0);
			val = (HashMap) set.elementAt(1);

			current = (String)title.get("title");
			// Upper-cases only the first character, e.g. "colorDepth" becomes "ColorDepth"; an
			// empty title would throw StringIndexOutOfBoundsException.
			current = current.substring(0,1).toUpperCase() + current.substring(1);

			MVPLabel n = new MVPLabel(current, false);
			c.gridx = 0;
			add(n, c);
			c.gridx = 1;

			Control control;
			control = (Control)val.get("control");

			// Presets are matched by row position i, and any beyond the row count are ignored.
			// Every preset arrives as a StringElem, so each control converts the string itself.
			if (_selectedValue != null && _selectedValue.size() > i)
			{
				StringElem temp = new StringElem( (_selectedValue.elementAt(i) == null) ? "" : (String)_selectedValue.elementAt(i));
				control.setCurrentValue(temp);
			}

			add(control, c);
			c.gridy++;

		}

 		// Only after this assignment does getSettingData return values.
 		_controlVector = _controlMap;

	}

    /**
     * Sends one "IndicatorStatus" CLEAN event for each text field whose light is red, so two red
     * fields give two events; other control types are not checked.
     */
    void checkIndicatorLightStatus()
    {
		for (int i = 0; i < _controlMap.size(); i++)
		{
			Vector set = (Vector)_controlMap.elementAt(i);
			Control control = (Control)((HashMap) set.elementAt(1)).get("control");
			if (control instanceof DSTextFieldControl)
			{
				int childcount = control.getComponentCount();
				for (int n = 0; n < childcount; n++)
				{
					if (control.getComponent(n) instanceof IndicatorLight)
					{
						IndicatorLight temp = (IndicatorLight)control.getComponent(n);

						// Compared by identity with the Color.red constant that DSTextFieldControl
						// sets.
						if (temp.getColor() == Color.red)
						{
							//Notify listeners of 'red' IndicatorLight.
							eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_CLEAN);

						}
					}

				}
			}
		}
    }

    /**
     * Only a DSTextFieldControl primary key is checked; for other types nothing is sent. elementAt
     * throws if _primaryKey is not a valid position.
     */
    void checkPrimaryKeyControl()
    {
		//Get values at the 'set' for the primary key.
		Vector set = (Vector)_controlMap.elementAt(_primaryKey);
		Control control = (Control)((HashMap) set.elementAt(1)).get("control");
		if (control instanceof DSTextFieldControl)
		{
			int childcount = control.getComponentCount();
			for (int n = 0; n < childcount; n++)
			{
				if (control.getComponent(n) instanceof MDTextField)
				{
					MDTextField temp = (MDTextField)control.getComponent(n);
					// Whitespace-only text counts as blank, e.g. "  " trims to length 0.
					if (temp.getText().trim().length() <= 0)
					{
						//Notify listeners that the primary key field is blank.
						eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
					}
				}
			}
		}
    }

    /**
     * Runs after every edit and sends one "Enable" CLEAN per failed check, or a single "Enable"
     * DIRTY when all pass. With an empty _controlMap passWordMatch stays false and nothing is
     * enabled.
     */
    void checkAllFields()
    {
		boolean ok = true;
		boolean passWordMatch = false;
		boolean hasPasswords = false;
		String password = "";
		String passwordTwo = "";

		for (int i = 0; i < _controlMap.size(); i++)
		{
			Vector set = (Vector)_controlMap.elementAt(i);
			HashMap h = (HashMap)set.elementAt(0);

			Control control = (Control)((HashMap) set.elementAt(1)).get("control");
			Element e = control.getCurrentValue();

			// The title map holds only the "title" entry, so containsValue tests the field title.
			if (h.containsValue("password"))
			{
				password = control.getCurrentValue().toString();
			}

			if (h.containsValue("passwordTwo"))
			{
				hasPasswords = true;
				passwordTwo = control.getCurrentValue().toString();
			}
			else
			{
				// Any entry not titled passwordTwo sets this, so without a passwordTwo field the
				// match test passes once at least one field exists.
				passWordMatch = true;
			}

			// Among the controls here only DSComboBoxControl returns a ListElem; a NullElem child
			// marks a missing option value.
			if (e instanceof ListElem)
			{
				Enumeration children = ((ListElem) e).getChildren();
				while( children.hasMoreElements() )
				{
					Object child = children.nextElement();
					if (child instanceof NullElem)
					{
						//Disable 'Okay' button if controls do not contain a provided value/default
						eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);

						ok = false;
					}
				}
			}
			else
			{
				// Integer values from check boxes and spinners are never required.
				if ( e instanceof IntegerElem)
				{
				}
				else
				{
					if ( e instanceof StringElem)
					{
						// Only fields titled name, Name, userID or password must be non-empty; any
						// other empty string is accepted.
						if ( (h.containsValue("name") || h.containsValue("Name") || h.containsValue("userID") || h.containsValue("password")) && ((StringElem)e).stringValue().length() <= 0 )
						{
							//Disable 'Okay' button if controls do not contain a value.
							eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
							ok = false;
						}
					}
				}
			}
		}

		// Both strings start as "", so without a field titled password the pair matches only while
		// passwordTwo is empty; "abc" against "abd" disables the button.
		if (hasPasswords)
		{
			if (password.equals(passwordTwo))
			{
				passWordMatch = true;
			}
			else
			{
				//Disable 'Okay' button passwords do not match.
				passWordMatch = false;
				eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
			}
		}

		if (ok && passWordMatch)
		{
			//Enable 'Okay' button
			eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);

			// Runs after the DIRTY event, so a red light sends its CLEAN status afterwards.
			checkIndicatorLightStatus();
		}
    }

	/**
	 * Single-line text control: maxLength caps the text, an optional syntacticRegex filters each
	 * insertion, and an optional semanticRegex colours an indicator light from the whole trimmed
	 * text.
	 */
	class DSTextFieldControl extends Control implements DocumentListener
	{
		MDTextField _textField;
		Pattern _syntacticRegexPattern;
		Pattern _semanticRegexPattern;
		Matcher _syntacticRegexMatcher;
		Matcher _semanticRegexMatcher;
		IndicatorLight _indicatorLight;

		boolean _hasIndicatorLight;
		boolean _hasMVPHelpButton;

		protected DSTextFieldControl(MapElem value)
		{
			final MapElem option = (MapElem)value.getChild("variableInformation");
			int tempMax = option.getChild("maxLength").intValue();
			// The visible width is capped at 20 columns, e.g. maxLength 8 gives 8 and maxLength 64
			// gives 20, while the document still receives the full tempMax.
			int fieldSize = tempMax < 20 ? tempMax : 20;
			_textField = new MDTextField("", fieldSize);
			_textField.setBorder(BorderFactory.createLineBorder(Color.black));

			if (option.hasChild("syntacticRegex"))
			{
				final String syntacticRegexString = option.getChild("syntacticRegex").stringValue();
				_hasMVPHelpButton = true;
				try
				{
					// If the pattern does not compile it stays null, so no input is filtered,
					// though the help button is still added.
					_syntacticRegexPattern = Pattern.compile(syntacticRegexString);
				}
				catch (PatternSyntaxException e)
				{
					e.getMessage();
				}
				_textField.setDocument(new LimitInputCharactersDocument(tempMax)
				{
					// Each insertion is matched whole: a typed character is tested alone and a
					// paste as one string, so the pattern must accept single characters for typing
					// to work. With [0-9]+, typing "7" is accepted and pasting "7a" is dropped
					// entirely.
					public void insertString(int offset, String input, javax.swing.text.AttributeSet attr) throws javax.swing.text.BadLocationException
					{
						//Reject input that does not match the syntactic pattern.
						if (_syntacticRegexPattern != null)
						{
							_syntacticRegexMatcher = _syntacticRegexPattern.matcher(input);
							if (!_syntacticRegexMatcher.matches())
							{
								return;
							}
						}
						super.insertString(offset, input, attr);
					}
				});
			}
			else
			{
				_textField.setDocument(new LimitInputCharactersDocument(tempMax));
			}

			if (option.hasChild("semanticRegex"))
			{
				final String semanticRegexString = option.getChild("semanticRegex").stringValue();

				// The light exists only when semanticRegex is present and starts green; if the
				// pattern fails to compile the light is kept and stays green.
				_indicatorLight = new IndicatorLight(Color.green);
				_indicatorLight.setBackground(Color.white);

				_hasIndicatorLight = true;
				_hasMVPHelpButton = true;

				try
				{
					_semanticRegexPattern = Pattern.compile(semanticRegexString);
				}
				catch (PatternSyntaxException e)
				{
					e.getMessage();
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

				// Create help button
				String title = value.getChild("title").stringValue();
				// Upper-cases the first character for the help key suffix, e.g. "server" gives
				// "Server".
				title = title.substring(0,1).toUpperCase() + title.substring(1, title.length());
				try {
					// Any exception while creating the button is swallowed, leaving the row
					// without a help button.
					MVPHelpButton button = new MVPHelpButton(this, DestinationSettingsPanel.this._function + "DestinationSettings" + title.trim());
					button.setBackground(Color.white);
					add(button);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Handles all three document events. Non-blank text is either checked against the semantic
		 * pattern or, with no pattern, reported as enabling; blank text changes no colour, so the
		 * light keeps its last colour.
		 */
		public void changedUpdate(DocumentEvent e)
		{
			String temp = _textField.getText().trim();

			if (temp.length() > 0)
			{
				if (_semanticRegexPattern != null)
				{
					_semanticRegexMatcher = _semanticRegexPattern.matcher(temp);
					if (!_semanticRegexMatcher.matches())
					{
						_indicatorLight.setColor(Color.red);
					}
					else
					{
						_indicatorLight.setColor(Color.green);
					}
				}
				else
				{
					//Notify listeners that the field is not blank.
					DestinationSettingsPanel.this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
					checkIndicatorLightStatus();
					checkPrimaryKeyControl();
				}
			}

			// Only the first control listener is notified, with 2 for non-blank text and 3 for
			// blank.
			if (_controlListeners.size() > 0)
			{
				temp = _textField.getText();
				if (temp.trim().length() > 0)
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				else
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
			}

			//Set or clear 'red' indicator based on field values.
			if(_indicatorLight != null)
			{
				// A green light reports DIRTY here; a red one is reported by
				// checkIndicatorLightStatus right after.
				if (_indicatorLight.getColor() == Color.green)
				{
					//Notify listeners of 'green' IndicatorLight.
					DestinationSettingsPanel.this.eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_DIRTY);
				}
				checkIndicatorLightStatus();
				checkPrimaryKeyControl();
			}

			//Check all values when the field values change.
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

		public Element getCurrentValue()
		{
			return new StringElem(_textField.getText());
		}

		/**
		 * Macro1 to Macro4 are made read-only and editable is never restored here, even if a later
		 * value differs. A null value clears the field and marks it uninitialized.
		 */
		public void setCurrentValue(Element e)
		{
			if(e!= null)
			{
				_textField.setText(e.stringValue());

				//Macro names are not editable.
				if (e.stringValue().equals("Macro1") || e.stringValue().equals("Macro2") || e.stringValue().equals("Macro3") || e.stringValue().equals("Macro4"))
				{
					_textField.setEditable(false);
				}
				_initialized = true; }
			else
			{
				_textField.clearState();
				_initialized = false;
			}
		}

		public void getUpdatedSettings(Hashtable updbl, HashMap changes) {}

		/**
		 * Returns "--" until a value has been set.
		 */
		public String toString()
		{
			return (isInitialized() ? _textField.getText() : "--" );
		}

	}

	//---------------------------------------------------------------------
    //class DSTextFieldControl

    class DSPasswordFieldControl extends Control implements DocumentListener
    {

		MDPasswordField _passwordField;

		/**
		 * Password control with the same width rule as the text field, at most 20 columns with the
		 * full maxLength passed to the document, and with no regex checks.
		 */
		protected DSPasswordFieldControl(MapElem value)
		{
			final MapElem option = (MapElem)value.getChild("variableInformation");
			int tempMax = option.getChild("maxLength").intValue();
			int fieldSize = tempMax < 20 ? tempMax : 20;

			_passwordField = new MDPasswordField("", fieldSize);
			_passwordField.setDocument(new LimitInputCharactersDocument(tempMax));
			_passwordField.setBorder(BorderFactory.createLineBorder(Color.black));
			_passwordField.addDocumentListener(this);

			add(_passwordField);
		}

		public void changedUpdate(DocumentEvent e)
 		{
 			// Calls the actionPerformed inherited from Control, not the panel's, with this control
 			// as the event source.
 			actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, ""));

 			//Check all values when the field values change.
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

		/**
		 * Builds the string from the char array; checkAllFields compares it with the other
		 * password field.
		 */
		public Element getCurrentValue()
		{
			char[] temp = _passwordField.getPassword();
			return new StringElem(String.valueOf(temp));
		}

		public void setCurrentValue(Element e)
		{
			if(e!= null)
			{
				_passwordField.setText(e.stringValue());
				_initialized = true; }
			else
			{
				_passwordField.clearState();
				_initialized = false;
			}
		}

		public void getUpdatedSettings(Hashtable updbl, HashMap changes) {}

		public String toString()
		{
			if (isInitialized())
			{
				return String.valueOf(_passwordField.getPassword());
			}
			return "--";
		}

	}
	//---------------------------------------------------------------------
    //class DSPasswordFieldControl

    class DSTextAreaControl extends Control implements DocumentListener
    {

		MDTextArea _textField;

		/**
		 * Multi-line control with a fixed width argument of 31; unlike the text field it reads
		 * supportedCharacters from the field itself, not from variableInformation.
		 */
		protected DSTextAreaControl(MapElem value)
		{
			final String tempstring;
			final MapElem option = (MapElem)value.getChild("variableInformation");
			int tempMax = option.getChild("maxLength").intValue();
			int fieldSize = 31;
			_textField = new MDTextArea("", fieldSize);
			_textField.setBorder(BorderFactory.createLineBorder(Color.black));

			if (value.hasChild("supportedCharacters"))
			{
				tempstring = value.getChild("supportedCharacters").stringValue();
				final String tempSupport = tempstring;
				_textField.setDocument(new LimitInputCharactersDocument(tempMax)
				{
					public void insertString(int offset, String input, javax.swing.text.AttributeSet attr) throws javax.swing.text.BadLocationException
					{
						//Reject input containing unsupported characters.
						for (int i = 0; i < input.length(); i++)
						{
							// One unsupported character rejects the whole insertion, e.g. with
							// "abc" supported, pasting "abd" inserts nothing.
							if ( tempSupport.indexOf(input.charAt(i)) == -1)
								return;
						}
						super.insertString(offset, input, attr);
					}
				});

			}
			else
			{
				_textField.setDocument(new LimitInputCharactersDocument(tempMax));
			}

			_textField.addDocumentListener(this);

			add(_textField);
		}

		/**
		 * Reports 2 or 3 to the first control listener and reruns checkAllFields, but unlike the
		 * text field sends no "Enable" event and checks no lights.
		 */
		public void changedUpdate(DocumentEvent e)
 		{
			if (_controlListeners.size() > 0)
			{
				String temp = _textField.getText();
				if (temp.trim().length() > 0)
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				else
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
			}

			//Check all values when the field values change.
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

		public Element getCurrentValue()
		{
			return new StringElem(_textField.getText());
		}

		public void setCurrentValue(Element e)
		{
			if(e!= null)
			{
				_textField.setText(e.stringValue());
				_initialized = true; }
			else
			{
				_textField.clearState();
				_initialized = false;
			}
		}

		public void getUpdatedSettings(Hashtable updbl, HashMap changes) {}

		public String toString()
		{
			return (isInitialized() ? _textField.getText() : "--" );
		}
	}
	//---------------------------------------------------------------------
    //class DSTextAreaControl

    class DSComboBoxStringControl extends Control implements ActionListener
    {
		/**
		 * Display labels in input order, duplicates included.
		 */
		Vector _options = new Vector(5);
		/**
		 * Maps each display label to its raw value; if two raw values share a label, the later one
		 * wins.
		 */
		HashMap _rawValues = new HashMap(5);
        LimitedWidthComboBox _combo = new LimitedWidthComboBox(new SortedComboBoxModel());

		protected DSComboBoxStringControl(MapElem option)
		{
			ListElem temp = (ListElem)option.getChild("possibleValues");
			int count = 0;

			// Reads children "0", "1" and so on, stopping at the first missing index, so a gap
			// hides every later value.
			while(temp.hasChild( Integer.toString(count)))
			{
				String unlocal;

				try
				{
					unlocal = _labels.getStringWithException(temp.getChild(Integer.toString(count)).stringValue());
				}
				catch (MissingResourceException mre)
				{
					// If no localised label exists, the raw value is shown. The value reported is
					// the raw one either way.
					unlocal = temp.getChild(Integer.toString(count)).stringValue();
				}
				_rawValues.put(unlocal, temp.getChild(Integer.toString(count)).stringValue());
				_options.add(unlocal);
				count++;
			}

        	Vector display = new Vector(_options.size(), 1);

			Iterator it = _options.iterator();
			while (it.hasNext())
			{
				display.addElement(it.next());
			}
			((SortedComboBoxModel)_combo.getModel()).addItems(display);

			_combo.setBorder(BorderFactory.createLineBorder(Color.black));

			_combo.addActionListener(this);
			add(_combo);
		}

		public Element getCurrentValue()
		{
			// Needs a selection: with none, getSelectedItem returns null and toString throws
			// NullPointerException.
			String item = _combo.getSelectedItem().toString();
			Object raw = _rawValues.get(item);
			return new StringElem(raw != null ? (String)raw : item);
		}

		public void setCurrentValue(Element e) {

			if (e != null)
			{
				String item = e.stringValue();
				// Reverse lookup from raw value to label; a value with no match is passed on
				// unchanged as the item to select.
				Iterator labels = _rawValues.keySet().iterator();
				while (labels.hasNext())
				{
					Object label = labels.next();
					if (item != null && item.equals(_rawValues.get(label)))
					{
						item = (String)label;
						break;
					}
				}
				_combo.setSelectedItem(item);
				_initialized = true;
			}
			else
			{
				_combo.setSelectedItem(null);
				_initialized = false;
			}
		}

		public void getUpdatedSettings(java.util.Hashtable updbl, HashMap changes)
		{
		}

		public String toString()
		{
			return (isInitialized() ? (String)_combo.getSelectedItem() : "--");
		}

		/**
		 * checkAllFields runs before the inherited actionPerformed.
		 */
		public void actionPerformed(ActionEvent e)
		{
			//Set or clear red indicator based on field values.
			checkAllFields();
			super.actionPerformed(e);
		}

    }

	/**
	 * Shows the labelled options built by DSRangeComboControl in a sorted combo box; its value is
	 * a ListElem pairing the option Element with its label.
	 */
	class DSComboBoxControl extends DSRangeComboControl implements ActionListener
    {
		Vector _display;
		JComboBox _combo = new JComboBox(new SortedComboBoxModel());

		protected DSComboBoxControl(MapElem option)
		{
			super(option);
        	_display = new Vector(_options.size(), 1);

			Iterator it = _options.keySet().iterator();
			while (it.hasNext())
			{
				_display.addElement(it.next());
			}

			((SortedComboBoxModel)_combo.getModel()).addItems(_display);
			_combo.setBorder(BorderFactory.createLineBorder(Color.black));

			_combo.addActionListener(this);
			add(_combo);
		}

		public Element getCurrentValue()
		{
			ListElem temp = new ListElem();
			Object key = _combo.getSelectedItem();
			// With no selection the key is null and so is the looked-up option, so the ListElem
			// then carries no option value.
			temp.add( (Element)_options.get(key));
			temp.add(key);
			return temp;
		}

		public void setCurrentValue(Element e) {

			if (e != null)
			{
				Iterator keys = _options.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					Element value = (Element)_options.get(key);
					if (value != null && e != null)
					{
						String matchValue = e.stringValue();
						// Matching is by intValue, so option values must be numeric, and an empty
						// string matches nothing. With options Low→1 and High→2, a value whose
						// intValue is 2 selects High.
						if ((matchValue != null) && !(matchValue.equals("")) && ( e.intValue() == value.intValue() ) )
						{
							_combo.setSelectedItem(key);
							_initialized = true;
							return;
						}
					}
				}
			}
			// Reached for null or no match: the selection is cleared and the control marked
			// uninitialized.
			_combo.setSelectedItem(null);
			_initialized = false;
		}

		public String toString()
		{
			return (isInitialized() ? (String)_combo.getSelectedItem() : "--");
		}

		public void actionPerformed(ActionEvent e)
		{
			//Set or clear red indicator based on field values.
			checkAllFields();
			super.actionPerformed(e);
		}

    }

    /**
     * Check box for boolean settings; the on and off texts are picked from the option labels.
     */
    class DSCheckBoxControl extends Control implements ActionListener
    {
		HashMap _options = new HashMap(5);
		JComponent _component;

		protected DSCheckBoxControl(MapElem option)
		{
			int count = 0;

			while(option.hasChild(count + ".value"))
			{
				String unlocal;
				try
				{
					unlocal = (option.hasChild(count + ".text")) ? _labels.getStringWithException(option.getChild(count + ".text").stringValue()) : _labels.getStringWithException(option.getChild(count + ".value").stringValue());
				}
				catch (MissingResourceException mre)
				{
					unlocal = (option.hasChild(count + ".text")) ? option.getChild(count + ".text").stringValue() : option.getChild(count + ".value").stringValue();
				}
				_options.put(unlocal, option.getChild(count + ".value"));
				count++;

			}

			// Keys are display labels, possibly localised, so "Yes", "True" or "On" is found only
			// when a label equals it exactly; anything else falls back to On/Off.
			if ( _options.containsKey("Yes") )
			{
				_component = new MDCheckBox("Yes", "No");
			}
			else if ( _options.containsKey("True") )
			{
				_component = new MDCheckBox("True", "False");
			}
			else if ( _options.containsKey("On") )
			{
				_component = new MDCheckBox("On", "Off");
			}
			else
			{
				_component =  new MDCheckBox("On", "Off");
			}

			_component.setBackground(Color.white);
			((MDCheckBox)_component).setBorder(BorderFactory.createLineBorder(Color.black));
			((MDCheckBox)_component).addActionListener(this);
			add(_component);
		}

		public Element getCurrentValue()
		{
			// Selected gives IntegerElem 1 and cleared gives 0, whatever the option values are.
			String val = (((MDCheckBox)_component).isSelected()) ? "1" : "0";
			return  new IntegerElem(Integer.parseInt(val));

		}

		public void setCurrentValue(Element e) {
			if (e != null)
			{
				// Relies on Element.booleanValue to interpret the preset string.
				Boolean bool = new Boolean(e.booleanValue());
				((MDCheckBox)_component).setSelected(bool.booleanValue());
				_initialized = true;
			 }
			else
			{
				((MDCheckBox)_component).clearState();
				_initialized = false;
			}
		}

		public void getUpdatedSettings(java.util.Hashtable updbl, HashMap changes)
		{
		}

		public String toString()
		{
			if (isInitialized())
			{
				// The box's current text is looked up in _labels before display.
				String result = ((MDCheckBox)_component).getValue();
				return (_labels.getString(result));

			}
			return "--";
		}

		public void actionPerformed(ActionEvent e)
		{
			//Set or clear red indicator based on field values.
			checkAllFields();
			super.actionPerformed(e);
		}

    }
//---------------------------------------------------------------------
    //class DSCheckBoxControl

	class DSRangeComboControl extends Control
	{
		HashMap _options = new HashMap(5);

		/**
		 * Reads options "0.value", "1.value" and so on until the first missing index. Each label
		 * is ".text" if present, else ".value", localised through _labels when a translation
		 * exists; labels map to the raw value Elements, and a repeated label keeps only the last
		 * value.
		 */
		protected DSRangeComboControl(MapElem option)
		{
			int count = 0;

			while(option.hasChild(count + ".value"))
			{
				String unlocal;
				try
				{
					unlocal = (option.hasChild(count + ".text")) ? _labels.getStringWithException(option.getChild(count + ".text").stringValue()) : _labels.getStringWithException(option.getChild(count + ".value").stringValue());
				}
				catch (MissingResourceException mre)
				{
					unlocal = (option.hasChild(count + ".text")) ? option.getChild(count + ".text").stringValue() : option.getChild(count + ".value").stringValue();
				}
				_options.put(unlocal, option.getChild(count + ".value"));
				count++;
			}
		}

		public void getUpdatedSettings(java.util.Hashtable updbl, HashMap changes)
		{
		}
	}
	//---------------------------------------------------------------------
    //class DSRangeComboControl

	class DSRadioSpinnerControl extends DSRangeComboControl
	{
		RadioSpinner _spinner;

		protected DSRadioSpinnerControl(MapElem option)
		{
			super(option);
			SortedLinkedList temp = new SortedLinkedList();

			Iterator it = _options.keySet().iterator();
			while (it.hasNext())
			{
				temp.add(it.next());
			}

			int start = option.getChild("start").intValue();
			int end = option.getChild("end").intValue();
			int def = option.getChild("default").intValue();
			// A default outside start..end falls back to start, e.g. start 1, end 10, default 0
			// gives 1.
			int last = (def < start || def > end) ? start : def;

			_spinner = new RadioSpinner(temp, start, end, last);
			_spinner.setBackground(Color.white);
			_spinner.setBorder(BorderFactory.createLineBorder(Color.black));
			_spinner.addActionListener(this);
			add(_spinner);
		}

		/**
		 * Marks the control dirty, forwards the event to every action listener (the panel
		 * included), reports 2 for a non-null value or 3 for null to the first control listener,
		 * then rechecks all fields.
		 */
		public void actionPerformed(ActionEvent e)
		{
			_dirty = true;
			_initialized = _spinner.isSelectionMade();
			Iterator i = _listeners.iterator();
			while(i.hasNext())
			{
				((ActionListener)i.next()).actionPerformed(e);
			}

			if (_controlListeners.size() > 0)
			{
				Element temp = getCurrentValue();
				if (temp != null)
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
				else
					((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
			}
			//Set or clear red indicator based on field values.
			checkAllFields();

		}

		/**
		 * Spinner value when the spinner is chosen, otherwise the option Element for the selected
		 * label; null when that label is not an option.
		 */
		public Element getCurrentValue()
		{
			Element temp;
			if(_spinner.isSpinnerChosen() ) {
				temp = new IntegerElem(_spinner.getSpinnerValue());
			} else
			{
				//Return the value of the selected radio choice.
				Object key = _spinner.getSelectedChoice();
				temp = (Element)_options.get(key);
			}
			return temp;
		}

		/**
		 * An option with the same intValue selects that radio choice; otherwise the number goes to
		 * the spinner, so options {Auto→0} and a value of 7 set the spinner to 7. Either way the
		 * control counts as initialized.
		 */
		public void setCurrentValue(Element e) {
			if (e != null)
			{
				_initialized = true;
				Iterator keys = _options.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					if ( e.intValue() == ((Element)_options.get(key)).intValue() )
					{
						_spinner.setSelectedChoice(key);
						return;
					}
				}
				_spinner.setSpinnerValue(e.intValue());

			}
			else
			{
				_spinner.clearSelection();
				_initialized = false;
			}
		}

		public String toString()
		{
			if (isInitialized())
			{
				if (_spinner.isSpinnerChosen())
				{
					return (String.valueOf(_spinner.getSpinnerValue()));
				}
				else
				{
					return _spinner.getSelectedChoice();
				}
			}
			return "--";
		}

	}

/**
 * Display-only control for read-only or single-option fields; its constructor ignores the option
 * and adds no components, so its value and text come from Control.
 */
class DSLabelControl extends Control
{

	DSLabelControl(MapElem option)
	{

	}

	public void getUpdatedSettings(java.util.Hashtable updbl, HashMap changes)
	{

	}
}

class DSSpinnerControl extends Control
{
	MVPNumberSpinner _spinner;

	/**
	 * Number spinner bounded by the field's start and end children; buildControls creates it only
	 * when the two differ.
	 */
	protected DSSpinnerControl(MapElem option)
	{
		int start = option.getChild("start").intValue();
		int end = option.getChild("end").intValue();

		_spinner = new MVPNumberSpinner(start, end);
		_spinner.setBorder(BorderFactory.createLineBorder(Color.black));
		_spinner.addActionListener(this);
		add(_spinner);
	}

	/**
	 * Like the radio spinner it sets the dirty flag, forwards to every listener and reruns
	 * checkAllFields, but sends no primary key notification.
	 */
	public void actionPerformed(ActionEvent e)
	{
		_dirty = true;
		_initialized = _spinner.isValueSet();

		Iterator i = _listeners.iterator();
		while(i.hasNext())
		{
			((ActionListener)i.next()).actionPerformed(e);
		}
		//Set or clear red indicator based on field values.
		checkAllFields();
	}

	/**
	 * Returns NullElem when the spinner holds no valid integer.
	 */
	public Element getCurrentValue()
	{
		try
		{
			return new IntegerElem(_spinner.getIntValue());
		}
		catch(NumberFormatException nfe)
		{
			return NullElem.getInstance();
		}
	}

	/**
	 * -1 is treated as no value: the spinner is cleared and the control marked uninitialized.
	 */
	public void setCurrentValue(Element e) {
		if (e != null && e.intValue() != -1)
		{
			_spinner.setValue(e.intValue());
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
		return (isInitialized() ? String.valueOf(_spinner.getValue()) : "--" );
	}

	public void getUpdatedSettings(java.util.Hashtable updbl, HashMap changes)
	{
	}

}
	//---------------------------------------------------------------------
    //class DSSpinnerControl
}
