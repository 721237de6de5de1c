/*
 * Builds the Swing controls of a device settings panel from two kinds of source: object-store
 * settings described in the Core and Characteristic configuration, and variable-manager Element
 * trees that carry a variableInformation description. createObjectStoreControl and
 * createVariableManagerControl check configuration keys and element flags in a fixed order and
 * return one concrete Control subclass; a readonly factory always returns label controls. Each
 * editable control fills its widget through setCurrentValue and then listens for edits, which
 * reach actionPerformed. getUpdatedSettings later collects only dirty, initialized controls. VM
 * controls append MapElem entries per target into embeddedSettings, while OS controls put values
 * under target.subParam keys in the settings table.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MDAddressDocument;
import com.dranotia.util.MDCheckBox;
import com.dranotia.util.MDPasswordField;
import com.dranotia.util.MDTextArea;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPNumberSpinner;
import com.dranotia.util.RadioSpinner;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * The controls are non-static inner classes, so each one is bound to the factory that created it
 * and shares its readonly switch.
 */
public class ControlFactory
{
    /**
     * Italic form of the look-and-feel label font, used on the NotConfigurable labels that stand
     * in for a value that cannot be shown or edited.
     */
    public static final Font INDETERMINATE_FONT = FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), Font.ITALIC);


    /**
     * Core configuration. Settings are described by keys of the form
     * SettingsPanel.settings.<target>.<attribute>, where the attribute is writable, minimum,
     * maximum, otherOptions, maxLength, width or IPAddress.
     */
    private static final ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
    /**
     * Characteristic/Products configuration. A <target>-Options key group lists the option keys of
     * an enumerated setting, and each key maps to its display text.
     */
    private static final ConfigResource _charac = ConfigResourceManager.getConfigResource(new String[] {"Characteristic", "Products"});
    /**
     * Localized labels. Most lookups use getStringWithException and fall back to the raw text on
     * MissingResourceException, so untranslated values still display.
     */
    private static final LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /**
     * When true, both factory methods return only label controls, whatever the configuration says.
     */
    boolean _readonly = false;

    public ControlFactory(boolean readonly)
    {
       _readonly = readonly;
    }

    public ControlFactory()
    {
        this(false);
    }

    /**
     * Picks an object-store control for target. The setting name is the part of target after its
     * first dot, with each '*' replaced by objectName: target "Net.port*.speed" with objectName
     * "2" gives "port2.speed". The label argument, not target, becomes the control's target, and
     * OSControl later splits it on ';'.
     */
    public Control createObjectStoreControl(String target, String objectName, String label, Element value)
    {
        String setting = null;

        if (objectName != null)
        {
            setting = "";

            // Delimiters are returned as tokens, so each lone '*' can be swapped while the text
            // between them is kept. With no dot, indexOf gives -1 and the whole target is used.
            StringTokenizer strk = new StringTokenizer(target.substring(target.indexOf('.') + 1), "*", true);
            while (strk.hasMoreTokens())
            {
                String toke = strk.nextToken();
                setting += toke.equals("*") ? objectName : toke;
            }
        }
        else
            setting = target.substring(target.indexOf('.') + 1);

        // A setting counts as writable only when its writable key exists and parses as true;
        // Boolean accepts "true" in any letter case. A missing key, any other text or a readonly
        // factory gives a label.
        if (_readonly ||
            !(_core.containsKey("SettingsPanel.settings." + target + ".writable") &&
             new Boolean(_core.getValue("SettingsPanel.settings." + target + ".writable"))))
        {
            return new OSLabelControl(target, value);
        }
        else if (_charac.containsKey(target + "-Options"))
        {
            // An options group in the characteristic configuration takes precedence over the
            // spinner and text-field cases below.
            return new OSOptionControl(label, target, setting, value);
        }
        else if (_core.containsKey("SettingsPanel.settings." + target + ".minimum"))
        {
            // A minimum key selects a number spinner. When an otherOptions group is also present,
            // named choices appear next to the number range.
            if (_core.containsKey("SettingsPanel.settings." + target + ".otherOptions"))
                return new OSRadioSpinnerControl(label, target, setting, value);
            else
                return new OSSpinnerControl(label, target, setting, value);
        }
        else
        {
            // Any other writable setting is edited as free text.
            return new OSTextFieldControl(label, target, setting, value);
        }
    }

    /**
     * Picks a variable-manager control from value and its variableInformation child. The branches
     * are tried in order. A RangeCombo with indexed options (0.value) becomes a radio spinner
     * before any later test. Any non-CustomSettings element that is a Setting or has options
     * becomes a label, checkbox or combo. When disableExtendedSyntaxFlag is true, boolean
     * variables get a combo box instead of a checkbox.
     */
    public Control createVariableManagerControl(String label, String target, Element value, boolean disableExtendedSyntaxFlag)
    {
        Element variableInformation = value.getChild("variableInformation");

        // readOnly must be exactly "Yes"; any other text leaves the variable editable.
        if (_readonly || variableInformation.getChild("variableFlags.readOnly").stringValue().equals("Yes"))
        {
            return new VMLabelControl(target, value);
        }
        else
        {
            String commandType = variableInformation.getChild("commandType").stringValue();
            // The setting name is the label after its first dot; with no dot, the whole label is
            // used.
            String setting = label.substring(label.indexOf('.') + 1);

            if (commandType.equals("RangeCombo") && value.hasChild("0.value"))
            {
                return new VMRadioSpinnerControl(target, value, setting);
            }
            else if (!commandType.equals("CustomSettings") &&
                     (commandType.equals("Setting") || value.hasChild("0.value")))
            {
                // A single option (0.value present, 1.value absent) leaves nothing to choose, so
                // it is shown as text.
                if (value.hasChild("0.value") && !value.hasChild("1.value"))
                {
                    return new VMLabelControl(target, value);
                }
                else
                {
                    boolean isBoolean = false;

                    // A missing isBoolean flag raises NoSuchElementException, which is caught so
                    // the variable is treated as not boolean.
                    try
                    {
                        isBoolean = variableInformation.getChild("variableFlags.isBoolean").stringValue().equals("Yes");
                    }
                    catch (NoSuchElementException e) { }

                    if (isBoolean && !disableExtendedSyntaxFlag)
                    {
                        return new VMCheckBoxControl(target, value, setting);
                    }
                    else
                    {
                        // A Setting with no 0.value also lands here and gets a combo with no
                        // entries.
                        return new VMComboBoxControl(target, value, setting);
                    }
                }
            }
            else if (commandType.equals("RangeCombo"))
            {
                // A range whose start equals its end, such as 5 to 5, has only one possible value
                // and is shown as text.
                if (value.getChild("start").intValue() == value.getChild("end").intValue())
                {
                    return new VMLabelControl(target, value);
                }
                else
                {
                    return new VMSpinnerControl(target, value, setting);
                }
            }
            else if (commandType.equals("CustomSettings"))
            {
                // CustomSettings options are matched to the current value by text rather than by
                // number.
                return new VMCustomComboBoxControl(target, value, setting);
            }
            else if (variableInformation.hasChild("variableFlags.isPasswordType") &&
                     variableInformation.getChild("variableFlags.isPasswordType").stringValue().equals("Yes"))
            {
                // From here on, flags are tested with hasChild first, so an absent flag falls
                // through to the next case.
                return new VMPasswordFieldControl(target, value, setting);
            }
            else if (value.hasChild("possibleValues"))
            {
                // A possibleValues list gives a combo of plain strings; this test comes before the
                // multi-row flag.
                return new VMComboBoxStringControl(target, value, setting);
            }
            else if (variableInformation.hasChild("variableFlags.multipleRows") &&
                     variableInformation.getChild("variableFlags.multipleRows").stringValue().equals("Yes"))
            {
                return new VMTextAreaControl(target, value, setting);
            }
            else
            {
                // The default is a single-line field, which also copes with a missing maxLength.
                return new VMTextFieldControl(target, value, setting);
            }
        }
    }

    /**
     * Same as the four-argument form with extended syntax enabled, so boolean variables get
     * checkboxes.
     */
    public Control createVariableManagerControl(String label, String target, Element value)
    {
        return createVariableManagerControl(label, target, value, false);
    }

    public Control createVariableManagerControl(String label, Element value)
    {
        // The empty target contains no ';', so a label shows the current value and editable
        // controls send their info entry.
        return createVariableManagerControl(label, "", value);
    }


    /**
     * Base of the variable-manager controls. _variableInfo is the variableInformation element, or
     * the whole value element for checkboxes, and is sent back with each change.
     */
    abstract class VMControl extends Control
    {
        Element _variableInfo;


        /**
         * Used by label controls. Target, sub-parameter and variable info stay unset.
         */
        protected VMControl()
        {
        }

        protected VMControl(String target, String subParam, Element variableInfo)
        {
            super(target, subParam);
            _variableInfo = variableInfo;
        }

        /**
         * Appends one MapElem {setting, value, info} to the ListElem held in embeddedSettings
         * under this control's target, creating the list on first use, so controls that share a
         * target are grouped together. Only dirty, initialized controls contribute. Clearing the
         * dirty flag means a second call adds nothing. The settings table is not touched here.
         */
        public void getUpdatedSettings(Hashtable settings, HashMap embeddedSettings)
        {
            if (_dirty && _initialized)
            {
                if (!embeddedSettings.containsKey(_target))
                    embeddedSettings.put(_target, new ListElem());

                MapElem setting = new MapElem();

                setting.addChild("setting", new StringElem(_subParam));
                setting.addChild("value", getCurrentValue());

                // The info entry is left out when the target contains ';'.
                if (_target.indexOf(";") == -1)
                    setting.addChild("info", _variableInfo);

                ((ListElem)embeddedSettings.get(_target)).add(setting);

                _dirty = false;
            }
        }
    }

    /**
     * Combo for numbered options. It shows the display strings built by VMRangeComboControl and
     * returns the option element behind the chosen one.
     */
    class VMComboBoxControl extends VMRangeComboControl
    {
        Vector _display;

        MVPComboBox _combo = new MVPComboBox(new SortedComboBoxModel());


        protected VMComboBoxControl(String target, Element value, String setting)
        {
            super(target, value, setting);

            // The display list copies the option keys in HashMap order; the sorted model orders
            // them unless a day or month list replaces it.
            _display = new Vector(_options.size(), 1);
            for (Iterator i = _options.keySet().iterator(); i.hasNext();)
                _display.addElement(i.next());

            // For this setting the empty display string is dropped from both the map and the list,
            // so it is neither shown nor selectable.
            if(setting.equals("configure258x_259x.configureTOF.tofUnit"))
            {
                 _options.remove("");
                 _display.remove("");
            }

            // The day and month flags replace the sorted model with a plain one so that calendar
            // order is kept: Sunday first, or January first.
            if(value.getChild("variableInformation").hasChild("variableFlags.isDayFlag") && "Yes".equals(value.getChild("variableInformation").getChild("variableFlags.isDayFlag").stringValue()))
            {
                _combo.setModel(new DefaultComboBoxModel());
                _combo.addItem(_labels.getString("Sunday"));
                _combo.addItem(_labels.getString("Monday"));
                _combo.addItem(_labels.getString("Tuesday"));
                _combo.addItem(_labels.getString("Wednesday"));
                _combo.addItem(_labels.getString("Thursday"));
                _combo.addItem(_labels.getString("Friday"));
                _combo.addItem(_labels.getString("Saturday"));
            }
            else if(value.getChild("variableInformation").hasChild("variableFlags.isMonthFlag") && "Yes".equals(value.getChild("variableInformation").getChild("variableFlags.isMonthFlag").stringValue()))
            {
                _combo.setModel(new DefaultComboBoxModel());
                _combo.addItem(_labels.getString("January"));
                _combo.addItem(_labels.getString("February"));
                _combo.addItem(_labels.getString("March"));
                _combo.addItem(_labels.getString("April"));
                _combo.addItem(_labels.getString("May"));
                _combo.addItem(_labels.getString("June"));
                _combo.addItem(_labels.getString("July"));
                _combo.addItem(_labels.getString("August"));
                _combo.addItem(_labels.getString("September"));
                _combo.addItem(_labels.getString("October"));
                _combo.addItem(_labels.getString("November"));
                _combo.addItem(_labels.getString("December"));
            }
            else
            {
                ((SortedComboBoxModel)_combo.getModel()).addItems(_display);
            }

            // The initial value is selected before addActionListener, so setting it up raises no
            // event to this control.
            setCurrentValue(_selection);

            _combo.addActionListener(this);
            add(_combo);
        }

        /**
         * Looks up the option element by the selected display string; when nothing matches, the
         * result is null.
         */
        public Element getCurrentValue()
        {
            return (Element)_options.get(_combo.getSelectedItem());
        }

        /**
         * Selects the display string whose option element has the same intValue as value. With
         * options {Low=0, High=1}, value 1 selects High. A null or unmatched value clears the
         * selection and marks the control uninitialized.
         */
        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                for (Iterator i = _options.keySet().iterator(); i.hasNext();)
                {
                    Object key = i.next();

                    if (value.intValue() == ((Element)_options.get(key)).intValue())
                    {
                        _combo.setSelectedItem(key);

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
            // Shows "--" until a value has been selected.
            return isInitialized() ? (String)_combo.getSelectedItem() : "--";
        }

        protected void onSetAccessibleName(String name)
        {
            _combo.getAccessibleContext().setAccessibleName(name + "-ComboBox");
        }
    }

    /**
     * Combo of free strings taken from possibleValues. Unlike the numbered combos, its items and
     * its returned value are the strings themselves.
     */
    class VMComboBoxStringControl extends VMControl
    {
        Vector _options = new Vector(5);
        Element _selection ;

        LimitedWidthComboBox _combo = new LimitedWidthComboBox(new SortedComboBoxModel());

        protected VMComboBoxStringControl(String target, Element value, String setting)
        {
            super(target, setting, value.getChild("variableInformation"));

            ListElem possibleValues = (ListElem)value.getChild("possibleValues");

            // Reads the possibleValues children 0, 1, 2 and so on until an index is missing,
            // localizing each one where a label exists.
            for(int index = 0 ; possibleValues.hasChild(Integer.toString(index)) ; index++)
            {
	        String option;

                try {
                   option = _labels.getStringWithException(possibleValues.getChild(Integer.toString(index)).stringValue());
                } 
                catch (MissingResourceException e) {
                   option = possibleValues.getChild(Integer.toString(index)).stringValue();
                }

                _options.add(option);
            }

            if(value.hasChild("current"))
            {
				String currentValue = value.getChild("current").stringValue();				
				
				// A current value that is not in the list is added so it can still be shown
				// selected: options A and B with current C give A, B and C. The check compares
				// against the localized strings.
				if(_options.contains(currentValue) == false)
				{
					_options.add(currentValue);
				}
                _selection = value.getChild("current");
            }
            else    
                _selection = null;
                               
            Vector display = new Vector(_options.size(),1);
            
            for (Iterator i = _options.iterator(); i.hasNext();)
            {
                Object item = i.next();
                display.addElement(item);
            }
            
            ((SortedComboBoxModel)_combo.getModel()).addItems(display);        	
            	
            setCurrentValue(_selection);

            _combo.addActionListener(this);
            add(_combo);
        }

        /**
         * @see com.dranotia.clientui.device.settings.Control#getCurrentValue()
         */
        public Element getCurrentValue()
        {
            // Returns the displayed text of the selection, which is the localized label where one
            // was found rather than the raw possible value.
            return new StringElem(_combo.getSelectedItem().toString());
        }

        /**
         * @see com.dranotia.clientui.device.settings.Control#setCurrentValue(core.Element)
         */
        public void setCurrentValue(Element value)
        {
            // Any non-null value marks the control initialized, even when its string matches no
            // item.
            if(value != null)
            {
                _combo.setSelectedItem(value.stringValue()); 

                _initialized = true;
            }
            else
            {
             _combo.setSelectedItem(null);
             _initialized = false;
            }

        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            return isInitialized() ? (String)_combo.getSelectedItem() : "--";
        }

        /**
         * @see com.dranotia.clientui.device.settings.Control#onSetAccessibleName(java.lang.String)
         */
        protected void onSetAccessibleName(String name)
        {
            _combo.getAccessibleContext().setAccessibleName(name + "-ComboBox");
        }
    }

    /**
     * Like VMComboBoxControl, but it matches the current value to the options by string, and it
     * has none of the day, month or empty-option special cases.
     */
    class VMCustomComboBoxControl extends VMRangeComboControl
    {
        Vector _display;

        MVPComboBox _combo = new MVPComboBox(new SortedComboBoxModel());


        protected VMCustomComboBoxControl(String target, Element value, String setting)
        {
            super(target, value, setting);

            _display = new Vector(_options.size(), 1);
            for (Iterator i = _options.keySet().iterator(); i.hasNext();)
                _display.addElement(i.next());

            ((SortedComboBoxModel)_combo.getModel()).addItems(_display);

            setCurrentValue(_selection);

            _combo.addActionListener(this);
            add(_combo);
        }

        public Element getCurrentValue()
        {
            return (Element)_options.get(_combo.getSelectedItem());
        }

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                for (Iterator i = _options.keySet().iterator(); i.hasNext();)
                {
                    Object key = i.next();

                      // Comparing string forms lets non-numeric option values match the current
                      // value.
                      if (value.stringValue().equals(((Element)_options.get(key)).stringValue()))
                    {
                        _combo.setSelectedItem(key);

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
            return isInitialized() ? (String)_combo.getSelectedItem() : "--";
        }

        protected void onSetAccessibleName(String name)
        {
            _combo.getAccessibleContext().setAccessibleName(name + "-ComboBox");
        }
    }

    /**
     * Combines named choices, taken from the numbered options, with a numeric spinner over
     * start..end. Its value is either the chosen option's element or the spinner number.
     */
    class VMRadioSpinnerControl extends VMRangeComboControl
    {
        RadioSpinner _spinner;

        protected VMRadioSpinnerControl(String target, Element value, String setting)
        {
            super(target, value, setting);

            // The choice names are kept in a sorted list for the radio buttons.
            SortedLinkedList options = new SortedLinkedList();
            for (Iterator i = _options.keySet().iterator(); i.hasNext(); )
                options.add(i.next());

            int start = value.getChild("start").intValue();
            int end = value.getChild("end").intValue();
            int defaultValue = value.getChild("default").intValue();

            // The default is used only when it lies inside the range: start 1, end 10 and default
            // 20 start the spinner at 1.
            _spinner = new RadioSpinner(options, start, end, defaultValue >= start && defaultValue <= end ? defaultValue : start);
            _spinner.setBackground(Color.white);

            setCurrentValue(_selection);

            _spinner.addActionListener(this);
            add(_spinner);
        }

        /**
         * Any change marks the control dirty. It counts as initialized only once a choice or a
         * spinner value has been made, and then the event goes to every registered listener.
         */
        public void actionPerformed(ActionEvent e)
        {
            _dirty = true;
            _initialized = _spinner.isSelectionMade();

            for (Iterator i = _listeners.iterator(); i.hasNext(); )
                ((ActionListener)i.next()).actionPerformed(e);
        }

        public Element getCurrentValue()
        {
            // Returns the spinner number as an IntegerElem when the spinner is chosen; otherwise
            // returns the element of the selected choice.
            return _spinner.isSpinnerChosen() ? new IntegerElem(_spinner.getSpinnerValue()) :
                (Element)_options.get(_spinner.getSelectedChoice());
        }

        /**
         * A non-null value marks the control initialized before matching. A value equal to an
         * option's intValue selects that choice, and any other value goes to the spinner: with
         * options {Auto=0}, value 0 selects Auto and value 7 sets the spinner to 7.
         */
        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                _initialized = true;

                for (Iterator i = _options.keySet().iterator(); i.hasNext(); )
                {
                    Object key = i.next();

                    if (value.intValue() == ((Element)_options.get(key)).intValue())
                    {
                        _spinner.setSelectedChoice((String)key);

                        return;
                    }
                }

                _spinner.setSpinnerValue(value.intValue());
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

        protected void onSetAccessibleName(String name)
        {
            _spinner.getAccessibleContext().setAccessibleName(name + "-RadioSpinner");
        }
    }

    /**
     * Base for option-based controls. It maps each display string to its option element and works
     * out the initial selection from current.
     */
    abstract class VMRangeComboControl extends VMControl
    {
        HashMap _options = new HashMap(5);
        Element _selection;


        protected VMRangeComboControl(String target, Element value, String setting)
        {
            super(target, setting, value.getChild("variableInformation"));
			 
            // Reads options 0, 1, 2 and so on until an index has no .value. The display string is
            // the localized .text if present, otherwise the localized .value, falling back to the
            // raw string. Equal display strings overwrite each other, so the later index wins.
            for (int i = 0; value.hasChild(i + ".value"); i++)
            {  
                String   displayString;

                try {
                	displayString = _labels.getStringWithException(value.hasChild(i + ".text") ?
                		value.getChild(i + ".text").stringValue() : value.getChild(i + ".value").stringValue());
                }
                catch (MissingResourceException e) {
                	displayString = value.hasChild(i + ".text") ?
                		value.getChild(i + ".text").stringValue() : value.getChild(i + ".value").stringValue();
                }

                _options.put(displayString,value.getChild(i + ".value"));
            }

            // For this exact setting name, the empty display string is removed from the map.
            if(setting.equals("configureTOF.tofUnit"))
            {
                _options.remove("");
            }

            if (value.hasChild("current"))
            {
                try
                {
                    // When the range flag says current holds the range, or the command type is
                    // String, the current element itself becomes the selection.
                    if ((_variableInfo.hasChild("rangeFlags.currentValueIsRange") && _variableInfo.getChild("rangeFlags.currentValueIsRange").stringValue().equals("Yes")) || _variableInfo.getChild("commandType").stringValue().equals("String"))
                    {
                        // the current value is the range
                        _selection = value.getChild("current");
                    }
                   //To check whether the value is valid or not
                    else if(!(value.getChild("current").intValue() == 65535 || "4294967295".equals(value.getChild("current").stringValue())))
                    {
                        // Otherwise current is an option index: current "2" selects the element at
                        // 2.value.
                        _selection = value.getChild(value.getChild("current").stringValue() + ".value");
                    }
                   else if("4294967295".equals(value.getChild("current").stringValue())) 
                    {
                        // This current value selects the first option, while 65535 leaves no
                        // selection.
                        _selection = value.getChild("0" + ".value"); 
                    }
                    else
                        _selection = null;
                }
                catch (Exception e)
                {
                    // Any exception while reading current, its flags or the indexed option leaves
                    // no selection.
                    _selection = null;
                }
            }
        }
    }

    /**
     * Read-only display of a variable's current value. It is built without a target or variable
     * info.
     */
    class VMLabelControl extends VMControl
    {

        protected VMLabelControl(String target, Element value)
        {
            super();

            JLabel label = null;

            // A target containing ';' shows the italic NotConfigurable text instead of a value.
            if (target.indexOf(";") == -1)
            {
                String text = "";

                String commandType = value.getChild("variableInformation").getChild("commandType").stringValue();

                if (commandType.equals("String"))
                {
                    try {
                       // For String variables, current is shown localized where a label exists,
                       // otherwise as is.
                       text = _labels.getStringWithException(value.getChild("current").stringValue());
                    }
                    catch (MissingResourceException e) {
                       text = value.getChild("current").stringValue();
                    }
                }
                else if (commandType.equals("Setting"))
                {
                    // For Setting variables, current is an option index: current 1 with 1.text
                    // "High" shows the localized High, or the raw text if no label exists.
                    int number = value.getChild("current").intValue();

                    try {
                      text = _labels.getStringWithException(value.hasChild(number + ".text") ?
                      value.getChild(number + ".text").stringValue() : value.getChild(number + ".value").stringValue());
                    }
                    catch (MissingResourceException e) {
                      text = value.hasChild(number + ".text") ?
                      value.getChild(number + ".text").stringValue() : value.getChild(number + ".value").stringValue();
                    }
                }
                else
                {
                    // Other command types show current as an integer.
                    text = "" + value.getChild("current").intValue();
                }

                // Empty text is replaced by a single space.
                text = text.length() > 0 ? text : " ";

                label = new JLabel(text);
            }
            else
            {
                label = new JLabel(_labels.getString("NotConfigurable"));
                label.setFont(INDETERMINATE_FONT);
            }

            add(label);
        }

        public String toString()
        {
            // Returns the text of the single label added in the constructor.
            return ((JLabel)getComponent(0)).getText();
        }
    }

    /**
     * Two-state control for boolean variables. It returns 1 when checked and 0 otherwise.
     */
    class VMCheckBoxControl extends VMControl
    {
        HashMap _options = new HashMap(5);
        Element _selection;

        JComponent _component;


        protected VMCheckBoxControl(String target, Element value, String setting)
        {
            // Passes the whole value element as variable info, so getUpdatedSettings sends the
            // full element in the info entry.
            super(target, setting, value);

            for (int i = 0; value.hasChild(i + ".value"); i++)
            {
                String   displayString;

                try {
                	displayString = _labels.getStringWithException(value.hasChild(i + ".text") ?
                		value.getChild(i + ".text").stringValue() : value.getChild(i + ".value").stringValue());
                }
                catch (MissingResourceException e) {
                	displayString = value.hasChild(i + ".text") ?
                		value.getChild(i + ".text").stringValue() : value.getChild(i + ".value").stringValue();
                }

                _options.put(displayString,value.getChild(i + ".value"));
            }

            // The checkbox state names follow the option display strings: Yes/No, then True/False,
            // otherwise On/Off.
            if (_options.containsKey("Yes"))
                _component = new MDCheckBox("Yes", "No");
            else if (_options.containsKey("True"))
                _component = new MDCheckBox("True", "False");
            else if (_options.containsKey("On"))
                _component = new MDCheckBox("On", "Off");
            else
                _component = new MDCheckBox("On", "Off");

            _component.setBackground(Color.white);

            if (value.hasChild("current"))
            {
                // current is an option index, and the checkbox takes the booleanValue of that
                // option's element.
                setCurrentValue(value.getChild(value.getChild("current").stringValue()+".value"));
                _selection = value.getChild(value.getChild("current").stringValue()+".value");
            }
            else
                setCurrentValue(null);

            ((MDCheckBox)_component).addActionListener(this);
            add(_component);
        }

        public Element getCurrentValue()
        {
            return new IntegerElem(((MDCheckBox)_component).isSelected() ? 1 : 0);
        }

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                ((MDCheckBox)_component).setSelected(value.booleanValue());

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
            // Shows the localized name of the checkbox's current state, or "--" before
            // initialization.
            return isInitialized() ? _labels.getString(((MDCheckBox)_component).getValue()) : "--";
        }
    }

    /**
     * Numeric spinner from start to end in steps of increment. A missing current leaves it cleared
     * and uninitialized.
     */
    class VMSpinnerControl extends VMControl
    {
        MVPNumberSpinner _spinner;


        protected VMSpinnerControl(String target, Element value, String setting)
        {
            super(target, setting, value.getChild("variableInformation"));

            int start = value.getChild("start").intValue();
            int end = value.getChild("end").intValue();
            int step = value.getChild("increment").intValue();

            _spinner = new MVPNumberSpinner(start, end, step);

            setCurrentValue(value.hasChild("current") ? value.getChild("current") : null);

            _spinner.addActionListener(this);
            add(_spinner);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Marks the control dirty on every spin. It counts as initialized only when the
            // spinner holds a value, and the event is then passed to each listener.
            _dirty = true;
            _initialized = _spinner.isValueSet();

            for (Iterator i = _listeners.iterator(); i.hasNext(); )
                ((ActionListener)i.next()).actionPerformed(e);
        }

        public Element getCurrentValue()
        {
            return new IntegerElem(_spinner.getIntValue());
        }

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                _spinner.setValue(value.intValue());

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

        protected void onSetAccessibleName(String name)
        {
            _spinner.getAccessibleContext().setAccessibleName(name + "-Spinner");
        }
    }

    /**
     * Masked text field for password variables. maxLength is read unconditionally from the
     * variable info.
     */
    class VMPasswordFieldControl extends VMControl implements DocumentListener
    {
        MDPasswordField _passwordField;


        protected VMPasswordFieldControl(String target, Element value, String setting)
        {
            super(target, setting, value.getChild("variableInformation"));

            int maxLength = _variableInfo.getChild("maxLength").intValue();

            // The visible width is maxLength capped at 20 columns, so 8 gives 8 and 64 gives 20;
            // the document separately limits the text to maxLength characters.
            _passwordField = new MDPasswordField("", maxLength < 20 ? maxLength : 20);
            _passwordField.setDocument(new LimitInputCharactersDocument(maxLength));

            // The initial text is set after the limiting document is installed and before the
            // listener is added, so it raises no change.
            setCurrentValue(value.hasChild("current") ? value.getChild("current") : null);

            _passwordField.addDocumentListener(this);
            add(_passwordField);
        }

        /**
         * Every insert, remove or attribute change counts as a user action and is reported with a
         * synthetic event.
         */
        public void changedUpdate(DocumentEvent e)
        {
           actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        }

        public Element getCurrentValue()
        {
            // Returns the password characters as a plain StringElem.
            return new StringElem(String.valueOf(_passwordField.getPassword()));
        }

        public void insertUpdate(DocumentEvent e)
        {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
            changedUpdate(e);
        }

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                _passwordField.setText(value.stringValue());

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
            // Shows the password in clear text once initialized.
            return isInitialized() ? String.valueOf(_passwordField.getPassword()) : "--";
        }

        protected void onSetAccessibleName(String name)
        {
            _passwordField.getAccessibleContext().setAccessibleName(name + "-PasswordField");
        }
    }

    class VMTextFieldControl extends VMControl implements DocumentListener
    {
        MDTextField _textField;

        Pattern syntacticRegexPattern;
        Pattern semanticRegexPattern;
        Matcher syntacticRegexMatcher;
        Matcher semanticRegexMatcher;
        IndicatorLight indicatorLight;
        boolean hasIndicatorLight = false;
        boolean isEmptyFieldPermissible = true;

        protected VMTextFieldControl(String target, Element value, String setting)
        {
            super(target, setting, value.getChild("variableInformation"));

            // maxLength falls back to 63 when the variable info has none.
            int maxLength =  _variableInfo.hasChild("maxLength")? _variableInfo.getChild("maxLength").intValue() : 63 ;

            if( _variableInfo.hasChild("isEmptyFieldPermissible") )
            {
                // Empty input is accepted unless the variable info says otherwise; this only
                // affects the indicator light.
                isEmptyFieldPermissible = _variableInfo.getChild("isEmptyFieldPermissible").booleanValue();
            }

            // Column count: below 6 gives 6, 6 to 19 gives maxLength, and anything else (20 and
            // up, or negative) gives 20. So 3 gives 6, 12 gives 12 and 63 gives 20.
            if(maxLength >=0 && maxLength < 6)
                _textField = new MDTextField("", 6);
            else if(maxLength >= 6 && maxLength < 20)
                _textField = new MDTextField("", maxLength);
            else
                _textField = new MDTextField("", 20);

            if (value.hasChild("syntacticRegex"))
            {
                // add a document property
                String rString = value.getChild("syntacticRegex").stringValue();
                try
                {
                    // If the pattern fails to compile, it stays null and the insert filter below
                    // accepts everything.
                    syntacticRegexPattern = Pattern.compile(rString);
                }
                catch (PatternSyntaxException e)
                {
                    e.getMessage();
                }

                _textField.setDocument(new LimitInputCharactersDocument(maxLength) {
                    // Each inserted chunk must match the whole syntactic pattern on its own, not
                    // the resulting text. With [0-9], typing 5 is kept but pasting 55 is dropped.
                    // Rejected inserts vanish without any message.
                    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
                    {
                        syntacticRegexMatcher = syntacticRegexPattern == null ? null : syntacticRegexPattern.matcher(str);
                        if (syntacticRegexMatcher != null && !syntacticRegexMatcher.matches())
                            return;
                        super.insertString(offs, str, a);
                    }
                });
            }
            else
                _textField.setDocument(new LimitInputCharactersDocument(maxLength));


            // A semantic pattern adds an indicator light, starting green, that reports whether the
            // full text is valid.
            if (value.hasChild("semanticRegex"))
            {
                String rString = value.getChild("semanticRegex").stringValue();
                indicatorLight = new IndicatorLight(Color.green);
                indicatorLight.setBackground(Color.white);
                hasIndicatorLight = true;
                try
                {
                    semanticRegexPattern = Pattern.compile(rString);
                }
                catch (PatternSyntaxException e)
                {
                    e.getMessage();
                }
            }

            // The initial text is set before the listener is added, so the light is not
            // re-evaluated until the next edit.
            setCurrentValue(value.hasChild("current") ? value.getChild("current") : null);

            _textField.addDocumentListener(this);
            add(_textField);
            if (hasIndicatorLight)
            {
                // A 10-pixel gap separates the field from the light.
                add(Box.createHorizontalStrut(10));
                add(indicatorLight);
            }
        }

        /**
         * Called for every insert, remove and attribute change. The light is updated only when a
         * semantic pattern was given, while the action is always reported.
         */
        public void changedUpdate(DocumentEvent e)
        {
            if (hasIndicatorLight)
            {
                // runs the semantic regex matcher, sets the indicatorLight based on match result
                semanticRegexMatcher = semanticRegexPattern.matcher(_textField.getText());
                boolean matched = semanticRegexMatcher.matches();

                // Blank or whitespace-only text ignores the pattern and turns the light red only
                // when empty input is not permitted. With \d{1,3}, "12" is green, "1234" is red
                // and "  " is green by default.
                if (_textField.getText().trim().equals(""))
                {
                    if(isEmptyFieldPermissible != true)
                    {
                        indicatorLight.setColor(Color.red);
                    }
                    else
                    {
                        indicatorLight.setColor(Color.green);
                    }
                }
                else
                    indicatorLight.setColor(matched ? Color.green : Color.red);
            }
           actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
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

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                // Text set here passes through the document's filters, so a value that fails the
                // syntactic pattern or the length limit may not appear in full.
                _textField.setText(value.stringValue());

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

        protected void onSetAccessibleName(String name)
        {
            _textField.getAccessibleContext().setAccessibleName(name + "-TextField");
        }
    }

    /**
     * Multi-row text editor. Unlike the single-line field, it requires maxLength in the variable
     * info.
     */
    class VMTextAreaControl extends VMControl implements DocumentListener
    {
        MDTextArea _textField;

        protected VMTextAreaControl(String target, Element value, String setting)
        {
            super(target, setting, value.getChild("variableInformation"));

            int maxLength =  _variableInfo.getChild("maxLength").intValue() ;

            _textField = new MDTextArea("", 31);
            if(value.hasChild("supportedCharacters"))
            {
                final String supportedCharacters = value.getChild("supportedCharacters").stringValue() ;
    
                _textField.setDocument(new LimitInputCharactersDocument(maxLength) {
                  // An insert is kept only if every one of its characters is in
                  // supportedCharacters. With "abc", inserting "ab" is kept and "ad" is dropped
                  // whole.
                  public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
                  {
                      for(int i = 0 ; i < str.length() ; i++)
                      {
                          if(supportedCharacters.indexOf(str.charAt(i)) != -1)
                              continue ;
                          return;
                      }
                      super.insertString(offset, str, attributes) ; 
                  }
              });
            }
            else
                _textField.setDocument(new LimitInputCharactersDocument(maxLength));


            setCurrentValue(value.hasChild("current") ? value.getChild("current") : null);

            _textField.addDocumentListener(this);
            add(_textField);
            }

        public void changedUpdate(DocumentEvent e)
        {
           // Each document change is reported as an action, so the control becomes dirty on every
           // keystroke.
           actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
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

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                _textField.setText(value.stringValue());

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

        protected void onSetAccessibleName(String name)
        {
            _textField.getAccessibleContext().setAccessibleName(name + "-TextField");
        }
    }

    /**
     * Read-only display of an object-store value.
     */
    class OSLabelControl extends OSControl
    {

        protected OSLabelControl(String target, Element value)
        {
            super();

            JLabel label = null;
            String text = null;

            if (value != null)
            {
                try
                {
                    // First tries the localized text of the option that the value names in the
                    // characteristic configuration, then the localized value itself. If that also
                    // throws MissingResourceException, the raw value is shown.
                    try {
                        text = _labels.getStringWithException(_charac.getValue(target + "-Options." + value.stringValue()));
                    }
                    catch (MissingResourceException e1) {
                        text = _labels.getStringWithException(value.stringValue());
                    }
      
                    label = new JLabel(text);

                }
                catch (MissingResourceException e1)
                {
                    label = new JLabel(value.stringValue());
                }
            }
            else
            {
                // A null value has nothing to show, so the italic NotConfigurable text is used.
                label = new JLabel(_labels.getString("NotConfigurable"));
                label.setFont(INDETERMINATE_FONT);
            }

            add(label);
        }

        public String toString()
        {
            // Returns the text of the single label added in the constructor.
            return ((JLabel)getComponent(0)).getText();
        }
    }

    /**
     * Enumerated object-store setting. _options maps each display string to its configuration key,
     * and the key is the value that gets stored.
     */
    class OSOptionControl extends OSControl
    {
        HashMap _options = new HashMap(5);

        JComponent _component;


        protected OSOptionControl(String label, String target, String subParam, Element value)
        {
            // The label becomes this control's target, which getUpdatedSettings splits on ';'.
            super(label, subParam);

            for (Enumeration e = _charac.getKeys(target + "-Options"); e.hasMoreElements(); )
            {
                String key = (String)e.nextElement();
                String option = _charac.getValue(target + "-Options." + key);

                try {
                    // Display strings are localized where possible, so the map is keyed by what
                    // the user sees.
                    _options.put(_labels.getStringWithException(option), key);
                }
                catch (MissingResourceException e1) {
                    _options.put(option, key);
                }

            }

            // Exactly two options whose keys are Yes and No, or True and False, give a checkbox.
            // Any other set, such as Yes and True, gives a sorted combo.
            if (_options.size() == 2 &&
                ((_options.containsValue("Yes") && _options.containsValue("No")) ||
                 (_options.containsValue("True") && _options.containsValue("False"))))
            {
                _component = new MDCheckBox(_options.containsValue("Yes") ? "Yes" : "True",
                                            _options.containsValue("No") ? "No" : "False");

                _component.setBackground(Color.white);

                setCurrentValue(value);

                ((MDCheckBox)_component).addActionListener(this);
            }
            else
            {
                // The combo selects the display string whose key equals the current value; with no
                // match it stays unselected and the control uninitialized.
                String v = value != null ? value.stringValue() : null;

                String selection = null;
                SortedComboBoxModel models = new SortedComboBoxModel();

                for (Iterator i = _options.keySet().iterator(); i.hasNext(); )
                {
                    String key = (String)i.next();

                    models.addItem(key);

                    if (((String)_options.get(key)).equals(v))
                        selection = key;
                }

                _component = new LimitedWidthComboBox(models);
                ((LimitedWidthComboBox)_component).setSelectedItem(selection);
                _initialized = selection != null;

                ((LimitedWidthComboBox)_component).addActionListener(this);
            }

            add(_component);
        }

        public Element getCurrentValue()
        {
            // The checkbox reports its state name, and the combo reports the key behind the
            // selected display string.
            return new StringElem(_component instanceof MDCheckBox ?
                ((MDCheckBox)_component).getValue() : (String)_options.get(((LimitedWidthComboBox)_component).getSelectedItem()));
        }

        /**
         * Mirrors the constructor's choice of widget: the checkbox is set by state name, and the
         * combo by reverse lookup from key to display string.
         */
        public void setCurrentValue(Element value)
        {
            if (_component instanceof MDCheckBox)
            {
                if (value != null)
                {
                    ((MDCheckBox)_component).setSelected(value.stringValue());

                    _initialized = true;
                }
                else
                {
                    ((MDCheckBox)_component).clearState();

                    _initialized = false;
                }
            }
            else
            {
                if (value != null)
                {
                    String v = value.stringValue();

                    for (Iterator i = _options.keySet().iterator(); i.hasNext(); )
                    {
                        String key = (String)i.next();

                        if (((String)_options.get(key)).equals(v))
                        {
                            ((LimitedWidthComboBox)_component).setSelectedItem(key);

                            _initialized = true;

                            return;
                        }
                    }
                }

                ((LimitedWidthComboBox)_component).setSelectedItem(null);

                _initialized = false;
            }
        }

        public String toString()
        {
            // The checkbox shows its state localized, and the combo shows the selected display
            // string.
            return isInitialized() ? (_component instanceof MDCheckBox ?
                _labels.getString(((MDCheckBox)_component).getValue()) : (String)((LimitedWidthComboBox)_component).getSelectedItem()) : "--";
        }
    }

    /**
     * Free-text object-store setting, sized and filtered from Core keys.
     */
    class OSTextFieldControl extends OSControl implements DocumentListener
    {
        MDTextField _textField;


        protected OSTextFieldControl(String label, String target, String subParam, Element value)
        {
            super(label, subParam);

            // maxLength is checked first, so a setting with both maxLength and IPAddress gets the
            // length limit, not the address document. The width defaults to 20 columns in all
            // three cases. Non-numeric configuration text makes parseInt throw
            // NumberFormatException.
            if (_core.containsKey("SettingsPanel.settings." + target + ".maxLength"))
            {
                _textField = new MDTextField(new LimitInputCharactersDocument(
                    Integer.parseInt(
                    _core.getValue("SettingsPanel.settings." + target + ".maxLength"))), "",
                    _core.containsKey("SettingsPanel.settings." + target + ".width") ?
                    Integer.parseInt(_core.getValue("SettingsPanel.settings." + target + ".width")) : 20);
            }
            else if (_core.containsKey("SettingsPanel.settings." + target + ".IPAddress") &&
                     new Boolean(_core.getValue("SettingsPanel.settings." + target + ".IPAddress")))
            {
                _textField = new MDTextField(new MDAddressDocument(true, false, false), "",
                    _core.containsKey("SettingsPanel.settings." + target + ".width") ?
                    Integer.parseInt(_core.getValue("SettingsPanel.settings." + target + ".width")) : 20);
            }
            else
            {
                _textField = new MDTextField("",
                    _core.containsKey("SettingsPanel.settings." + target + ".width") ?
                    Integer.parseInt(_core.getValue("SettingsPanel.settings." + target + ".width")) : 20);
            }

            setCurrentValue(value);

            _textField.addDocumentListener(this);
            add(_textField);
        }

        public void changedUpdate(DocumentEvent e)
        {
           // Every document change is reported through actionPerformed with a synthetic event.
           actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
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

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                _textField.setText(value.stringValue());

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

        protected void onSetAccessibleName(String name)
        {
            _textField.getAccessibleContext().setAccessibleName(name + "-TextField");
        }
    }

    /**
     * Number spinner bounded by the minimum and maximum Core keys.
     */
    class OSSpinnerControl extends OSControl
    {
        MVPNumberSpinner _spinner;


        protected OSSpinnerControl(String label, String target, String subParam, Element value)
        {
            super(label, subParam);

            _spinner = new MVPNumberSpinner(
                Integer.parseInt(
                _core.getValue("SettingsPanel.settings." + target + ".minimum")),
                Integer.parseInt(
                _core.getValue("SettingsPanel.settings." + target + ".maximum")));

            setCurrentValue(value);

            _spinner.addActionListener(this);
            add(_spinner);
        }

        public void actionPerformed(ActionEvent e)
        {
            _dirty = true;
            _initialized = _spinner.isValueSet();

            for (Iterator i = _listeners.iterator(); i.hasNext(); )
                ((ActionListener)i.next()).actionPerformed(e);
        }

        public Element getCurrentValue()
        {
            // Returns the number as a StringElem, like the other object-store controls.
            return new StringElem(String.valueOf(_spinner.getValue()));
        }

        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                _spinner.setValue(value.intValue());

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

        protected void onSetAccessibleName(String name)
        {
            _spinner.getAccessibleContext().setAccessibleName(name + "-Spinner");
        }
    }

    /**
     * Object-store setting that is either a number in minimum..maximum or one of the named
     * otherOptions.
     */
    class OSRadioSpinnerControl extends OSControl
    {
        HashMap _options = new HashMap(5);

        RadioSpinner _spinner;


        protected OSRadioSpinnerControl(String label, String target, String subParam, Element value)
        {
            super(label, subParam);

            int start = Integer.parseInt(_core.getValue("SettingsPanel.settings." + target + ".minimum"));
            int end = Integer.parseInt(_core.getValue("SettingsPanel.settings." + target + ".maximum"));

            // Each otherOptions key becomes a named choice. _options maps its display string back
            // to the key, and the sorted list feeds the radio buttons.
            Enumeration keys = _core.getKeys("SettingsPanel.settings." + target + ".otherOptions");
            SortedLinkedList options = new SortedLinkedList();

            while(keys.hasMoreElements())
            {
                 String key = (String)keys.nextElement();
                 String option = _core.getValue("SettingsPanel.settings." + target + ".otherOptions." + key);
	             String displayString;

                 try {
                 	displayString = _labels.getStringWithException(option);
                 }
                 catch (MissingResourceException e1) {
                 	displayString = option;
                 }

                 _options.put(displayString,key);
                 options.add(displayString);
                 }       	   	

            // The spinner starts at the minimum.
            _spinner = new RadioSpinner(options, start, end, start);

            setCurrentValue(value);

            _spinner.setBackground(Color.white);

            _spinner.addActionListener(this);
            add(_spinner);
        }

        public void actionPerformed(ActionEvent e)
        {
            _dirty = true;
            // Marks the control dirty and initialized once a choice or number is made, then passes
            // the event to each listener.
            _initialized = _spinner.isSelectionMade();

            for (Iterator i = _listeners.iterator(); i.hasNext(); )
                ((ActionListener)i.next()).actionPerformed(e);
        }

        public Element getCurrentValue()
        {
            // Returns the spinner number as text when the spinner is chosen; otherwise returns the
            // key of the selected choice.
            String value = _spinner.isSpinnerChosen() ? String.valueOf(_spinner.getSpinnerValue()) : (String)_options.get(_spinner.getSelectedChoice());
            return new StringElem(value);
        }

        /**
         * A value equal to an option key selects that choice, and any other value is read as a
         * number for the spinner. A non-null value always marks the control initialized.
         */
        public void setCurrentValue(Element value)
        {
            if (value != null)
            {
                 _initialized = true;

                 String v = value.stringValue();

                 for (Iterator i = _options.keySet().iterator(); i.hasNext(); )
                 {
                      String key = (String)i.next();

                      if(((String)_options.get(key)).equals(v))
                      {
                          _spinner.setSelectedChoice(key);
                          return;
                      }
                  }
                  _spinner.setSpinnerValue(value.intValue());
             }
             else
             {
                 _initialized = false;
                 _spinner.clearSelection();
             }
        }

        public String toString()
        {
            return isInitialized() ? (_spinner.isSpinnerChosen() ? String.valueOf(_spinner.getSpinnerValue()) : _spinner.getSelectedChoice()) : "--";
        }

        protected void onSetAccessibleName(String name)
        {
            _spinner.getAccessibleContext().setAccessibleName(name + "-RadioSpinner");
        }
    }

    /**
     * Base of object-store controls, which write their values flat into the settings table.
     */
    abstract class OSControl extends Control
    {
        protected OSControl()
        {
        }

        protected OSControl(String label, String subParam)
        {
            super(label, subParam);
        }

        /**
         * Puts the current value under <target>.<subParam> for each ';'-separated target: target
         * "A;B" with subParam "x" gives keys A.x and B.x, both holding the same Element. Only
         * dirty, initialized controls write. embeddedSettings is not used, and dirty is cleared
         * afterwards.
         */
        public void getUpdatedSettings(Hashtable settings, HashMap embeddedSettings)
        {
            if (_dirty && _initialized)
            {
                Element value = getCurrentValue();

                for (StringTokenizer i = new StringTokenizer(_target, ";"); i.hasMoreTokens(); )
                    settings.put(i.nextToken() + "." + _subParam, value);

                _dirty = false;
            }
        }

    }
}
