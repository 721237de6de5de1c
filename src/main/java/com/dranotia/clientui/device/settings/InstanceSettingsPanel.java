/*
 * Builds a Swing settings panel from a Hashtable whose "fields" vector holds one MapElem per
 * setting, and turns each field into a matching Control. The choice depends on the field's
 * "variableInformation" entries and on whether it has enumerated or possible values. The
 * constructors read the table and call panelInfo, which builds each control, seeds values in Add
 * mode and registers the panel as its listener, then calls buildGUI. buildGUI lays out
 * label/control rows in a scrolling grid and publishes the control list. Edits in any control call
 * back into checkAllFields and checkPrimaryKeyControl, which forward "Enable" and "PrimaryKey"
 * events to the single registered MVEventListener. getSettingData later reads every control's
 * current value back out as name/value pairs.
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
import com.dranotia.util.MVPButton;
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
import core.NumberElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Dynamic Settings Control - a GUI component allowing to configure 
 * the settings of a solution instance.
 * Each field description is turned into a matching control.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class InstanceSettingsPanel extends MVPanel implements ControlListener, ActionListener {
    private static final long serialVersionUID = 278455231000055224L;
    // Only "Add" and "Edit" are compared against: Add seeds controls from field defaults, Edit
    // makes control actions raise Enable events; it must be non-null because panelInfo calls
    // equals on it.
    String _operation;
    // Each element is cast to MapElem and must have "name" and "variableInformation" children; its
    // index is the row order and the index used by _primaryKey and _selectedValue.
    Vector _fields;
    // Returned unchanged by getTitle as the tab name.
    String _title;
    String _function;
    // Holds at most one listener; registerForEvent overwrites it and unregisterForEvent never
    // clears it.
    MVEventListener _registerListener;

    // Assigned the very same Vector object as _controlMap at the end of buildGUI, so it stays null
    // until the layout is finished.
    Vector _controlVector;            // same content as _controlMap once the GUI is built
    // Optional; element i is a String or null and is applied to control i in buildGUI, after the
    // Add-mode defaults, so it overrides them.
    Vector _selectedValue;    
    
    // Entry i always belongs to _fields element i, which is what lets checkPrimaryKeyControl and
    // buildGUI index it by field position.
    Vector<Vector<HashMap<String,Serializable>>> _controlMap = new Vector<Vector<HashMap<String,Serializable>>>(2,1);   // one entry per field
                                     // in inner vector:  0: map with "name" , 1: map with "control"
    
    MapElem _labelmap;
    // Index of the field whose control reports key presence; the constructor overwrites -1 from
    // dataMap, and a value matching no field index attaches the primary-key listener to nothing.
    int     _primaryKey = -1;

    // Passes the conduit to MVPanel, copies the table entries, then builds controls and layout at
    // once, so the panel is complete when the constructor returns.
    public InstanceSettingsPanel( OutputConduit out, Hashtable dataMap ) {
        super(out);
        _operation  = (String)         dataMap.get("operation");
        _fields     = (Vector)         dataMap.get("fields");
        _title      = (String)         dataMap.get("title");
        _function   = (String)         dataMap.get("function");
        // Unboxed from Integer, so dataMap must contain a "primaryKey" entry.
        _primaryKey = (Integer)        dataMap.get("primaryKey");
        _labelmap   = (MapElem)        dataMap.get("label");        
        // Only "selectedValue" is optional; the other keys are read without a presence check.
        if (dataMap.containsKey("selectedValue")) {
          _selectedValue  = (Vector)   dataMap.get("selectedValue");
        }

        panelInfo();
    }

    // Same setup as the conduit constructor but relies on MVPanel's no-argument constructor.
    public InstanceSettingsPanel( Hashtable dataMap ) {
        _operation  = (String)         dataMap.get("operation");
        _fields     = (Vector)         dataMap.get("fields");
        _title      = (String)         dataMap.get("title");
        _function   = (String)         dataMap.get("function");
        _primaryKey = (Integer)        dataMap.get("primaryKey");
        _labelmap   = (MapElem)        dataMap.get("label");        
        if (dataMap.containsKey("selectedValue")) {
          _selectedValue  = (Vector)   dataMap.get("selectedValue");
        }

        panelInfo();
    }

    /**
     * Gets the settings data of Vector type that is broken down to:
     * <br>- name of the setting;
     * <br>- its value.
     */
    public Vector getSettingData() {
        // Starts a fresh result; each entry is a two-element Vector holding the field's name map
        // and a new map whose "value" is the control's current element.
        Vector vector = new Vector( 2, 1 );

        // Before buildGUI has run the result is simply empty.
        if(_controlVector != null) {
            for ( int i = 0; i < _controlVector.size(); i++ ) {
                Vector controlNode = (Vector)_controlVector.elementAt( i );
                HashMap checkName = (HashMap)controlNode.elementAt( 0 );
                HashMap hashMap = (HashMap)controlNode.elementAt( 1 );
                Control control = (Control)hashMap.get("control");
                // The element type depends on the control, for example an IntegerElem from a
                // spinner, a two-element ListElem from DSComboBoxControl or a StringElem from a
                // text field.
                Element element = control.getCurrentValue();
                HashMap settingDataMap = new HashMap( 1 );
                settingDataMap.put( "value", element );
                Vector settingData = new Vector();
                // The name map is the same object held in _controlMap, not a copy, so changing it
                // in the result changes the panel's own entry.
                settingData.addElement( checkName );
                settingData.addElement( settingDataMap );
                vector.addElement( settingData );
            }
        }

        return vector;
    }

    /**
     * Registers the listener that receives the events of this panel.
     */
    public void registerForEvent( int event, MVEventListener listener ) {
        // The event code is ignored; every event kind goes to this one listener, and a later call
        // replaces an earlier listener.
        _registerListener = listener;
    }

    /**
     * Deregisters listener.
     * This method does nothing.
     */
    public void unregisterForEvent( int event, MVEventListener listener ) {
    }

    /**
     * Calls for registered event listener.
     */
    public boolean eventOccurred(Object source, Object id, int eventCode) {
        // Only the ids "PrimaryKey" and "Enable" are forwarded and reported as handled; any other
        // id, such as "IndicatorStatus" from DSTextFieldControl, returns false, and the id must be
        // a String.
        boolean isHandled = false;
        if( _registerListener != null ) {
            String command = (String)id;
        if(command.equals("PrimaryKey")) {
            _registerListener.eventOccurred(source, id, eventCode);
            isHandled = true;
        }
        if(command.equals("Enable")) {
            _registerListener.eventOccurred(source, id, eventCode);
            isHandled = true;
        }
    } else {
        isHandled = false;  // no listener registered
    }
        return isHandled;
    }

    public void shutDown() {
        super.shutDown();
    }

    /**
     * Gets the panel tab name.
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Responds to control actions in Edit mode - enables the Add/Edit button
     * and then checks if there is some text in a primary key text field.
     */
    public void actionPerformed(ActionEvent e) {
        // Edit mode only: Enable with EVENT_DIRTY goes out first, then checkPrimaryKeyControl may
        // follow with EVENT_CLEAN when the key text is blank, so the listener receives the later,
        // stricter state last.
        if ( _operation.equals("Edit") ) {
        eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
            checkPrimaryKeyControl();   // check for the key text box value as well        
        }
    }   

    /**
     * Notifies for events associated with primary control.
     * @param state - a state of control: enabled or disabled
     */
    public void notifyPrimaryKeyControl( int state ) {
        eventOccurred( this, new String("PrimaryKey"), state);
    }

    /**
     * Controls the Add/Edit button enable/disable mechanism.
     */
    void checkPrimaryKeyControl() {
        // Controls can fire while panelInfo is still filling _controlMap; for example with
        // _primaryKey 2 and only two entries built so far, the method returns without checking.
        if ( _primaryKey >= _controlMap.size() ) {
            return;    // key control not built yet
        }
        // Index 1 of each entry is the map carrying the "control" key.
        HashMap hm = (HashMap)_controlMap.elementAt(_primaryKey).elementAt(1);
        Control c = (Control)hm.get("control");
    
        // Only a DSTextFieldControl key is inspected; key fields of any other control type never
        // cause EVENT_CLEAN here.
        if ( c instanceof DSTextFieldControl ) {
            // Scans the control's direct children for the MDTextField added in its constructor.
            for ( int i = 0, n = c.getComponentCount(); i < n; ++i) {
        final Component comp = c.getComponent(i);
        if ( comp instanceof MDTextField ) {
                    MDTextField fld = (MDTextField)comp;
                    // Because of trim, whitespace-only text such as "  " counts as empty and sends
                    // EVENT_CLEAN.
                    if (fld.getText().trim().length() > 0 ) {
                        // everything ok
                    } else {
            eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
                    }
            }
        }
    }
    }
    
    /**
     * Checks all fields
     */
    void checkAllFields(){
        
        // Stays true unless some field value is a ListElem with a NullElem child; among the shown
        // controls only DSComboBoxControl returns a ListElem.
        boolean nonNull = true;
        
        for ( int i = 0; i < _controlMap.size(); ++i ) {
            HashMap hm = (HashMap)_controlMap.elementAt(i).elementAt(1);
            Control c = (Control)hm.get("control");
            Element el = c.getCurrentValue();
            if (el instanceof ListElem){
            Enumeration enum1 = ((ListElem)el).getChildren();      
                while (enum1.hasMoreElements()){
                if ((enum1.nextElement()) instanceof NullElem){
                // Sent once for each NullElem child found, so several incomplete combos produce
                // several CLEAN events in one pass.
                eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
                    nonNull = false;
                } 
            }
            }            
        }
        // DIRTY is sent only after a full pass over every field found no NullElem child.
        if (nonNull){
            eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
        }
    }
    
    /**
     * Stores settings strings and Control objects into Hashmaps.
     */
    void panelInfo() {
        // One pass per field description, in order, so _controlMap index i matches _fields index
        // i.
        for(int i=0; i<_fields.size(); i++) {
            HashMap controlDataMap = new HashMap( 20 );    // ControlInfo HashMap
            HashMap checkNameMap = new HashMap( 20 );
            // The "name" child is required; it becomes both the lookup key for the row label and
            // the name returned by getSettingData.
            String name = ((MapElem)(_fields.elementAt(i))).getChild("name").stringValue();
            checkNameMap.put( "name",  name );
            Vector controlVector = new Vector(2);
            controlVector.addElement(checkNameMap);
            Control control;
            
            control = buildControls((MapElem)_fields.elementAt(i));            
            
            // Add mode only, and "current" takes precedence over "default": a field with current 5
            // and default 1 starts at 5.
            if ( _operation.equals("Add") && ((((MapElem)(_fields.elementAt(i))).hasChild("current")) || (((MapElem)(_fields.elementAt(i))).hasChild("default")) ) ) {
                Element current = (((MapElem)(_fields.elementAt(i))).hasChild("current")) ? ((MapElem)(_fields.elementAt(i))).getChild("current") : ((MapElem)(_fields.elementAt(i))).getChild("default");
                control.setCurrentValue( current );
            }
            
            // Only the primary-key field's control gets this panel as its primary control
            // listener.
            if ( i == _primaryKey ) {
                control.addPrimaryControlListener(this);
            }
            // Every control, the key control included, also gets this panel as an ordinary
            // listener.
            control.addListener(this);                        
            
            controlDataMap.put("control", control);
            controlVector.addElement(controlDataMap);
            _controlMap.addElement(controlVector);
        }    
                
        // Layout runs only after every control exists because buildGUI walks the finished
        // _controlMap.
        buildGUI();
    }
        
    // Picks one control type per field from its commandType, flags and value entries; the first
    // matching rule wins, and each branch assigns a control.
    Control buildControls(MapElem map) {
        Control control = null;
        Element domainNode = map.getChild( "variableInformation" );        
        
        // String type check
        if ( domainNode.hasChild("commandType") && domainNode.getChild("commandType").stringValue().equals("String") ) {
            if ( domainNode.hasChild("maxLength") && domainNode.getChild("maxLength").intValue() == 0 ) {
                domainNode.addChild( "maxLength", new IntegerElem(256) );
            } else {
                domainNode.addChild( "maxLength", new IntegerElem(256) );
            }
        }
        
        // A field named remoteIP, in any letter case, is forced to multiple rows with a
        // 256-character limit, so it becomes a DSTextAreaControl unless an earlier rule such as
        // readOnly, enumerated values or possibleValues wins.
        if (domainNode.getChild("name").stringValue().equalsIgnoreCase("remoteIP")){
            domainNode.addChild("variableFlags.multipleRows", new StringElem("Yes"));
            domainNode.removeChild("maxLength");
            domainNode.addChild("maxLength", new IntegerElem(256));
        }
            
        // Read-only fields become an empty label control and skip every other rule.
        if (domainNode.getChild("variableFlags.readOnly").stringValue().equals("Yes")){
             control = new DSLabelControl(map);
            return control;
        }
        
        String cmdType = domainNode.getChild( "commandType" ).stringValue();
            
        // RangeCombo with enumerated "0.value" entries gets both named choices and a numeric range
        // in one radio spinner.
        if (cmdType.equals("RangeCombo")  && map.hasChild("0.value") ) {            
            control = new DSRadioSpinnerControl( map );        
        } else if (cmdType.equals("Setting") || map.hasChild("0.value") ) {            
            if ( map.hasChild("0.value") && !map.hasChild("1.value") ){
                control = new DSLabelControl(map);
            } else {
                boolean isBoolean = false;
                try {
                    // A missing isBoolean flag raises NoSuchElementException, which is caught and
                    // leaves the field as a combo.
                    isBoolean = domainNode.getChild("variableFlags.isBoolean").stringValue().equals("Yes");
                } catch (NoSuchElementException e) {
                    // leave as false    
                }
                if(isBoolean) {
                    control = new DSCheckBoxControl(map);
                } else {
                    control = new DSComboBoxControl( map );
                }
            }
        } else if (cmdType.equals("RangeCombo")) {
            // A RangeCombo without enumerated values whose start equals end, for example 5 to 5,
            // offers no choice and is shown as a label.
            if ( map.getChild("start").intValue() == map.getChild("end").intValue() ) {
                control = new DSLabelControl(map);
            } else {
                control = new DSSpinnerControl( map );
            }            
        } else { 
            // Remaining types are tried in order: embedded file, password flag, possibleValues
            // list, multipleRows flag, and finally a single-line text field.
            if("SpecialEmbeddedString".equals(cmdType)) {
                control = new LesfFilePanel(map);
            } else if(domainNode.hasChild("variableFlags.isPasswordType") && domainNode.getChild("variableFlags.isPasswordType").stringValue().equals("Yes")) {
                control = new DSPasswordFieldControl(map);
            } else if ( map.hasChild("possibleValues") ) {
                control = new DSComboBoxStringControl( map );
        } else {
                if ( domainNode.hasChild("variableFlags.multipleRows") && domainNode.getChild("variableFlags.multipleRows").stringValue().equals("Yes") ) {
                    control = new DSTextAreaControl(map);
                } else {
                    // single-line string control
                    control = new DSTextFieldControl(map);
                }            
            }
        }                
        return control;
    }
    
    /**
     * Places labels and controls onto the panel.
     */
    void buildGUI() {
        // Two-column grid on white: column 0 holds the label, column 1 the control, and gridy
        // advances one row per field.
        JPanel controlsPanel = new JPanel();
        this.setBackground(Color.white);
        setLayout(new BorderLayout());
        controlsPanel.setBackground(Color.white);
        controlsPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor     = GridBagConstraints.NORTHWEST;
        gbc.weightx    = 0.0;
        gbc.weighty    = 0.0;
        gbc.gridy      = 0;
        gbc.gridwidth  = 1;
        // Top, left, bottom and right padding in pixels around each cell.
        gbc.insets     = new Insets(5, 10, 0, 20);
        
        for(int i=0; i<_controlMap.size(); i++) {
            Vector controlVector = _controlMap.elementAt(i);
            HashMap checkNameVector = (HashMap)controlVector.elementAt(0);       
            HashMap controlData = (HashMap)controlVector.elementAt(1);
            
            String name = (String)checkNameVector.get("name");
            String labelText = name;
            // The label comes from _labelmap keyed by the field name, falling back to the raw
            // name, so _labelmap must be non-null.
            if(_labelmap.hasChild(name)) {
                labelText = _labelmap.getChild(name).stringValue();
            }
            MVPLabel label = new MVPLabel();
            label.superSetText(labelText);
            gbc.gridx = 0;
            controlsPanel.add(label, gbc);
            
            gbc.gridx = 1;
            Control control = (Control)controlData.get("control");
            
            // A shorter _selectedValue vector leaves the remaining controls as panelInfo set them.
            if ((_selectedValue != null) && (_selectedValue.size() > i)) {
                // A null entry becomes an empty StringElem; non-null entries must be Strings
                // because of the cast.
                Element initialControlValue = new StringElem(_selectedValue.elementAt(i) == null ? "" : (String)_selectedValue.elementAt(i));
                control.setCurrentValue(initialControlValue);
            }
            controlsPanel.add(control, gbc);
            gbc.gridy ++;
        }
        JScrollPane scrollPane = new JScrollPane(controlsPanel);
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        add(scrollPane, BorderLayout.CENTER);
        
        // Assigned last, so getSettingData returns nothing until every control has been placed.
        _controlVector = _controlMap;
    }
        
    // Integer spinner bounded by the field's "start" and "end" values.
    class DSSpinnerControl extends Control {
        private static final long serialVersionUID = 8344968634660857638L;
        MVPNumberSpinner _spinner;

        protected DSSpinnerControl( MapElem map ) {
            super();
            int start = map.getChild("start").intValue();
            int end   = map.getChild("end").intValue();

            _spinner = new MVPNumberSpinner(start, end);
            _spinner.setBorder(BorderFactory.createLineBorder(Color.black));
            _spinner.addActionListener(this);
            add(_spinner);
        }

        public void actionPerformed( ActionEvent event ) {
            // Marks the control dirty, counts it as initialized only once the spinner holds a
            // value, forwards the event to its listeners, then rechecks all fields.
            _dirty = true;
            _initialized = _spinner.isValueSet();
            for (ActionListener al : (LinkedList<ActionListener>)_listeners) {
                al.actionPerformed(event);
            }
            checkAllFields();
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // nothing to update
        }

        public Element getCurrentValue() {
            try {
                // If the spinner text cannot be read as an integer, a NullElem is returned
                // instead.
                return new IntegerElem(_spinner.getIntValue());
            } catch (NumberFormatException nfe) {
                return NullElem.getInstance();
            }
        }

        public void setCurrentValue( Element elem ) {
            // -1 works as a clear request, so setting IntegerElem(-1) empties the spinner rather
            // than showing -1.
            if(elem == null || elem.intValue() == -1) {
                _spinner.clearValue();
                _initialized = false;
            } else {
                _spinner.setValue(elem.intValue());
                _initialized = true;
            }
        }

        public String toString() {
            // "--" is the placeholder for a control with no value.
            return isInitialized() ? String.valueOf(_spinner.getValue()) : "--";
        }
    }

    // Multi-line text control whose document limits length to maxLength and optionally restricts
    // input to an allowed character set.
    class DSTextAreaControl extends Control implements DocumentListener {
        private static final long serialVersionUID = 2950767190137495956L;
        MDTextArea _textField;

        protected DSTextAreaControl(MapElem map) {
            super();
            // input field
            Element domainNode = (MapElem)map.getChild("variableInformation");
            // maxLength must be present; buildControls adds it for String fields and remoteIP
            // fields.
            int maxLength = domainNode.getChild("maxLength").intValue();

            _textField = new MDTextArea("", 31);
            
            _textField.setBorder(BorderFactory.createLineBorder(Color.black));

	    // what characters are supported?
	    if(map.hasChild("supportedCharacters")) {
		// Declared final so the anonymous document can read it.
		final String supportedCharacters = map.getChild("supportedCharacters").stringValue();
		_textField.setDocument(new LimitInputCharactersDocument(maxLength) {
		    private static final long serialVersionUID = 543437008838676885L;

		    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
			// The whole insertion is dropped if any character is outside the set: with
			// "0123456789", pasting "12a" inserts nothing.
			for(int i = 0; i < str.length(); ++i) {
			    if(supportedCharacters.indexOf(str.charAt(i)) == -1) {
				return;
			    }
			}
			// The accepted text still goes through the length limit of
			// LimitInputCharactersDocument.
			super.insertString(offset, str, a);
		    }
		});
	    } else {
		_textField.setDocument(new LimitInputCharactersDocument(maxLength));
	    }
            _textField.addDocumentListener(this);
            add(_textField);
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // nothing to update
        }

        // DocumentListener methods

        public void changedUpdate( DocumentEvent event ) {
            // Add or Edit buttons enable/disable actions        
            if (_controlListeners.size() > 0) {
                 // When control listeners exist, only the first one is told, with 2 for non-blank
                 // text and 3 for blank text.
                 if ( _textField.getText().trim().length() > 0) {
                     ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                 } else {
                     ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
                 }
            }
            // Runs after every edit so the panel-wide Enable state follows each keystroke.
            checkAllFields();
        }

        public Element getCurrentValue() {
            return new StringElem(_textField.getText());
        }

        public void insertUpdate( DocumentEvent event ) {
            // Insertions and removals are routed to changedUpdate so every kind of edit runs the
            // same checks.
            changedUpdate(event);
        }

        public void removeUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        /**
         * Any non-null element marks the control initialized, even an empty string; null clears
         * the field instead.
         */
        public void setCurrentValue( Element elem ) {
            if(elem != null) {
                _textField.setText(elem.stringValue());
                _initialized = true;
            } else {
                _textField.clearState();
                _initialized = false;
            }
        }

        public String toString() {
            return isInitialized() ? _textField.getText() : "--";
        }
    }

    // Single-line text control with two optional patterns: the syntactic one filters each
    // insertion, the semantic one colours an indicator light against the whole trimmed text.
    class DSTextFieldControl extends Control implements DocumentListener {
        private static final long serialVersionUID = 2191599240772107813L;
        MDTextField _textField;

        Pattern _syntacticRegexPattern;
        Pattern _semanticRegexPattern;
        Matcher _syntacticRegexMatcher;
        Matcher _semanticRegexMatcher;

    Matcher syntacticRegexMatcher;
    Matcher semanticRegexMatcher;
    Pattern syntacticRegexPattern;
    Pattern semanticRegexPattern;    

        /**
         * Created only when a semanticRegex is present, so it is null otherwise and changedUpdate
         * checks for that.
         */
        IndicatorLight _indicatorLight;
        boolean _hasIndicatorLight;
    boolean _hasMVPHelpButton;
        Element defaultValue;

        /**
         * Creates and initializes a text field component.
         * @param   map  - a node that contains controls information;
         */
        protected DSTextFieldControl(MapElem map) {
            super();

            // get input data
            Element domainNode = (MapElem)map.getChild("variableInformation");
            // Used both as the character limit and to size the visible columns.
            int maxLength = domainNode.getChild("maxLength").intValue();

            // initialize controls
            if(maxLength == 1) { // there is an implication here that maxLength refers to characters
                // A maxLength of 1 is widened to 20 columns and a 20-character limit.
                _textField = new MDTextField("", 20);
                maxLength = 20;
            } else {
                // Columns are capped at 20 while the limit stays: maxLength 8 gives 8 columns and
                // 8 characters, 256 gives 20 columns and 256 characters.
                _textField = new MDTextField("", (maxLength < 20) ? maxLength : 20);
            }
            
            _textField.setBorder(BorderFactory.createLineBorder(Color.black));

            // syntactic regex?        
            if(domainNode.hasChild("syntacticRegex")) {                
                String regex_Syntactic = domainNode.getChild("syntacticRegex").stringValue();
                _hasMVPHelpButton = true;
                try {                                            
                    // If the pattern does not compile it stays null, and insertString then accepts
                    // every insertion.
                    _syntacticRegexPattern = Pattern.compile(regex_Syntactic);                    
                } catch (PatternSyntaxException syntacticRegexPatternException) {
                    syntacticRegexPatternException.getMessage();
                }
                
                _textField.setDocument(new LimitInputCharactersDocument(maxLength) {
                    private static final long serialVersionUID = 2937148623221309935L;

                    public void insertString(int i, String s, AttributeSet attributeset) throws BadLocationException{
                        if(_syntacticRegexPattern == null) {
                            super.insertString(i, s, attributeset);
                            return;
                        }
                        // The pattern is matched against the inserted chunk, not the whole
                        // document: with [0-9]+, typing "5" is accepted, typing "a" is dropped,
                        // and a paste must match as a whole.
                        _syntacticRegexMatcher = _syntacticRegexPattern.matcher(s);                        
                        if(_syntacticRegexMatcher.matches()) {
                            super.insertString(i, s, attributeset);
                        } else {
                            return;
                        }
                    }
                });
            } else {
                _textField.setDocument(new LimitInputCharactersDocument(maxLength));
            }

            // semantic regex?
            if(domainNode.hasChild("semanticRegex")) {
                String regex_Semantic = domainNode.getChild("semanticRegex").stringValue();
                // initialize controls
                _indicatorLight = new IndicatorLight( Color.green );
                // The light starts green before any text has been checked.
                _indicatorLight.setBackground(Color.white);
                _hasIndicatorLight = true;
                _hasMVPHelpButton = true;                
                try {                    
                    // A pattern that fails to compile leaves _semanticRegexPattern null, so
                    // changedUpdate takes the no-pattern branch for non-blank text.
                    _semanticRegexPattern = Pattern.compile(regex_Semantic);
                } catch (PatternSyntaxException semanticRegexPatternException) {
                    semanticRegexPatternException.getMessage();
                }                
            }

            _textField.addDocumentListener(this);
            add(_textField);
        }

        /**
     * Updates the indicator light and notifies the listeners
     * when the text field contents change.
         */
        public void changedUpdate( DocumentEvent event ) {
        
            // review text field contents
            String fieldText = _textField.getText().trim();
            // Blank text skips both the regex check and the direct Enable event.
            if ( fieldText.length() > 0 ) {
                // semantic regex check pin light
                if(_semanticRegexPattern != null) {
                    // The semantic check runs on the trimmed text, so leading or trailing spaces
                    // never cause a mismatch.
                    _semanticRegexMatcher = _semanticRegexPattern.matcher(fieldText);
                    if(!_semanticRegexMatcher.matches()) {
                        // error exists
                        _indicatorLight.setColor(Color.red);
                    } else {
                        // everything ok
                        _indicatorLight.setColor(Color.green);
                    }
                } else {
                    // Without a semantic pattern, any non-blank text sends Enable with
                    // EVENT_DIRTY, and the key check may then follow with EVENT_CLEAN.
                    eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
                    checkPrimaryKeyControl();
                }
            }   

            // Add or Edit buttons enable/disable actions        
            if (_controlListeners.size() > 0) {
                // Same notification as the text area: 2 to the first control listener for
                // non-blank text, 3 for blank.
                if ( _textField.getText().trim().length() > 0) {
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                } else {
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
                }
            }

            // A green light raises "IndicatorStatus", which eventOccurred does not forward and
            // reports as unhandled.
            if(_indicatorLight != null) {
                if(_indicatorLight.getColor() == Color.green) {
                    eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_DIRTY);
                }                 
                checkPrimaryKeyControl();
            }
            checkAllFields();
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // nothing to update
        }

        public Element getCurrentValue() {
            // Returns the raw text, not trimmed, although all the checks use trimmed text.
            return new StringElem(_textField.getText());
        }

        public void insertUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        public void removeUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        /**
         * Any non-null element marks the field initialized, even an empty string; null clears it.
         */
        public void setCurrentValue( Element elem ) {
            if(elem != null) {
                _textField.setText(elem.stringValue());
                _initialized = true;
            } else {
                _textField.clearState();
                _initialized = false;
            }
        }

        public String toString() {
            return isInitialized() ? _textField.getText() : "--";
        }  
    }

    // Masked single-line input limited to maxLength characters.
    class DSPasswordFieldControl extends Control implements DocumentListener {
        private static final long serialVersionUID = -1632417209011906781L;
        MDPasswordField _passwordField;

        protected DSPasswordFieldControl(MapElem map) {
            super();

            Element domainNode = (MapElem)map.getChild("variableInformation");
            int maxLength = domainNode.getChild("maxLength").intValue();

            // initialize controls
            _passwordField = new MDPasswordField("", (maxLength < 20) ? maxLength : 20);
            // Columns are min(maxLength, 20) while the document enforces the full maxLength.
            _passwordField.setDocument(new LimitInputCharactersDocument(maxLength));
            _passwordField.setBorder(BorderFactory.createLineBorder(Color.black));
            
            _passwordField.addDocumentListener(this);
            add(_passwordField);
        }

        public void changedUpdate( DocumentEvent event ) {
            // Every edit is turned into a synthetic ActionEvent and handed to the inherited
            // actionPerformed before the fields are rechecked.
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            checkAllFields();
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // nothing to update
        }
        
        public Element getCurrentValue() {
			// The password characters are copied into a String and returned as an ordinary
			// StringElem.
			StringBuffer sb = new StringBuffer();
			sb.append(_passwordField.getPassword());
            return new StringElem(sb.toString());
        }

        public void insertUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        public void removeUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        public void setCurrentValue( Element elem ) {
            if(elem != null) {
                _passwordField.setText(elem.stringValue());
                _initialized = true;
            } else {
                _passwordField.clearState();
                _initialized = false;
            }
        }

        public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(_passwordField.getPassword());
            // When initialized, toString returns the password text itself, not a mask.
            return isInitialized() ? sb.toString() : "--";
        }
    }

    // Combo built from a "possibleValues" list whose entries are keyed "0", "1", and so on;
    // reading stops at the first missing index.
    class DSComboBoxStringControl extends Control implements ActionListener {
        private static final long serialVersionUID = -8855866564839549963L;
        Vector<String> _options;
    LimitedWidthComboBox _combo;

        protected DSComboBoxStringControl(MapElem map) {
            super();
            _options = new Vector<String>(5);
            _combo = new LimitedWidthComboBox( new SortedComboBoxModel() );
            ListElem possibleValuesMap = (ListElem)map.getChild("possibleValues");    
            
            for(int i = 0; possibleValuesMap.hasChild(Integer.toString(i)) ; ++i ) {
                String key;            
                try {
                    // Shows the label mapped to the raw value; any exception during lookup, such
                    // as a missing label, falls back to the raw value.
                    key = _labelmap.getChild(possibleValuesMap.getChild(Integer.toString(i)).stringValue()).stringValue();
                } catch ( Exception m ) {
                    key = possibleValuesMap.getChild(Integer.toString(i)).stringValue();
                }
                _options.add(key);
            }

            // Copied into a raw Vector because addItems takes one.
            Vector _display = new Vector(_options.size(), 1);
            for (String s : _options) {
                _display.addElement(s);
            }
            SortedComboBoxModel model = (SortedComboBoxModel) _combo.getModel(); 
            model.addItems( _display );      
            _combo.setBorder(BorderFactory.createLineBorder(Color.black));
            _combo.addActionListener(this);
            add(_combo);
        }

    public void getUpdatedSettings( Hashtable updatedSolution, HashMap instanceSettings ) {
            // nothing to update
    }

        public Element getCurrentValue() {
            StringElem value;
            // Returns the displayed text, the label when one exists rather than the raw value, and
            // needs a selected item because toString is called on it.
            value = new StringElem( _combo.getSelectedItem().toString());
            return value;
        }

        public void setCurrentValue( Element elem ) {
            if(elem != null){
                // Selects by the given string, which is compared against the displayed items.
                _combo.setSelectedItem(elem.stringValue());
                _initialized = true;
            } else {
                _combo.setSelectedItem(null);
                _initialized = false;
            }
        }

        public String toString() {
            return isInitialized() ? (String)_combo.getSelectedItem() : "--";
        }

    public void actionPerformed( ActionEvent event ) {
            // Fields are rechecked before the inherited action handling runs.
            checkAllFields();
            super.actionPerformed(event);    
        }
    }

    // Base for enumerated controls: maps a display key to its value element from "i.value" entries
    // and optional "i.text" entries, starting at 0 and stopping at the first missing "i.value".
    class DSRangeComboControl extends Control {
        private static final long serialVersionUID = 8141325327390064636L;
        HashMap _options;
    
        protected DSRangeComboControl(MapElem map) {
            super();
            _options = new HashMap(5);
            String key;

            for(int i = 0; map.hasChild(i+".value"); ++i) {
                try {
                    // The key is the label for the text, or for the value when there is no text,
                    // with the raw string as fallback.
                    key = _labelmap.getChild(map.hasChild(i+".text")?map.getChild(i+".text").stringValue():map.getChild(i+".value").stringValue()).stringValue();
                } catch ( Exception m ) {
                    key = map.hasChild(i+".text")?map.getChild(i+".text").stringValue():map.getChild(i+".value").stringValue();
                }
                
                // Duplicate keys collapse into one entry: if 0.text and 1.text are both "Low",
                // only 1.value is kept.
                _options.put(key, map.getChild(i+".value"));
            }
        }
        
        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // nothing to update
        }
    }

    // Offers the named choices alongside a free numeric range from "start" to "end".
    class DSRadioSpinnerControl extends DSRangeComboControl {
        private static final long serialVersionUID = -6922076568725029428L;
        RadioSpinner _spinner;

        protected DSRadioSpinnerControl(MapElem map) {
            super(map);

            // The option keys are gathered into a SortedLinkedList for the spinner's choices.
            SortedLinkedList choices = new SortedLinkedList();
            Iterator it = _options.keySet().iterator();
            while(it.hasNext()) {
                choices.add((String)it.next());
            }
            int minval = map.getChild("start").intValue();
            int maxval = map.getChild("end").intValue();
            int defaultval = map.getChild("default").intValue();

            // A default outside the range falls back to start: with start 1, end 10 and default 0,
            // the spinner begins at 1.
            _spinner = new RadioSpinner( choices, minval, maxval, ((defaultval>=minval) && (defaultval<=maxval)) ? defaultval : minval );
            _spinner.setBackground(Color.white);        
            _spinner.setBorder(BorderFactory.createLineBorder(Color.black));
            _spinner.addActionListener(this);
            add(_spinner);
        }

        public void actionPerformed( ActionEvent event ) {
            _dirty = true;
            // Initialized only once the user has made a selection.
            _initialized = _spinner.isSelectionMade();
            for (ActionListener al : (LinkedList<ActionListener>)_listeners) {
                al.actionPerformed(event);
            }
            if ( _controlListeners.size() > 0 ) {
                // getCurrentValue is null when the selected choice has no entry in _options, and
                // then 3 is sent instead of 2.
                if ( getCurrentValue() != null ) {
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                } else {
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
                }
            }
        checkAllFields();
        }

        public Element getCurrentValue() {
            // Returns the spinner number when the numeric part is chosen, otherwise the value
            // element stored for the selected display key.
            return (_spinner.isSpinnerChosen() ? new IntegerElem(_spinner.getSpinnerValue()) : (Element)_options.get(_spinner.getSelectedChoice()));
        }

        public void setCurrentValue( Element elem ) {
            if(elem != null) {
                _initialized = true;
                Iterator it = _options.keySet().iterator();
                boolean choiceFound = false;
                while(it.hasNext()) {
                    String s = (String)it.next();
                    // Compared numerically, and the first match in HashMap order wins: with Low=0
                    // and High=100, a value of 100 selects High while 42 falls through to the
                    // spinner.
                    if(elem.intValue() == ((Element)_options.get(s)).intValue()) {
                        _spinner.setSelectedChoice(s);
                        choiceFound = true;
                        break;
                    }
                }
                if(!choiceFound) {
                    _spinner.setSpinnerValue(elem.intValue());
                }
            } else {
                _spinner.clearSelection();
                _initialized = false;
            }
        }

        public String toString() {
            return isInitialized() ? ( _spinner.isSpinnerChosen() ? String.valueOf(_spinner.getSpinnerValue()) : _spinner.getSelectedChoice()) : "--";
        }
    }

    // Combo over the enumerated options whose value pairs the stored value element with the
    // displayed key.
    class DSComboBoxControl extends DSRangeComboControl implements ActionListener {
        private static final long serialVersionUID = -3593141038872390439L;
        Vector<String> _display;
        JComboBox _combo;

        protected DSComboBoxControl(MapElem map) {
            super(map);
            _combo = new JComboBox(new SortedComboBoxModel());
            _display = new Vector<String>(_options.size(), 1);

            Iterator it = _options.keySet().iterator();
            while(it.hasNext()) {
                _display.addElement((String)it.next());
            }        

            SortedComboBoxModel model = (SortedComboBoxModel) _combo.getModel();        
            model.addItems( _display );      

            _combo.setBorder(BorderFactory.createLineBorder(Color.black));
            _combo.addActionListener(this);
            add(_combo);
        }

        public Element getCurrentValue() {
            // The result has two entries: the value element looked up by the selected key, then
            // the selected key itself.
            ListElem listElem = new ListElem();
            Object selectedItem = _combo.getSelectedItem();
            listElem.add((Element)_options.get(selectedItem));
            listElem.add(selectedItem);
            return listElem;
        }

        public void setCurrentValue( Element elem ) {
            if(elem != null) {
                Iterator it = _options.keySet().iterator();
                String keyString;
                while(it.hasNext()) {
                    keyString = (String)it.next();
                    Element keyElement = (Element)_options.get(keyString);
                    if (keyElement != null && elem != null) {
                        String elemStringValue = elem.stringValue();
                        // Null or empty strings never match, so they end in the cleared state
                        // below.
                        if (elemStringValue != null && !elemStringValue.equals("")) {
                            // A NumberElem matches by integer value, anything else by string
                            // equality: IntegerElem(3) and StringElem("3") both select an option
                            // whose value is 3.
                            if((elem instanceof NumberElem && elem.intValue() == keyElement.intValue()) || (elem.stringValue().equals(keyElement.stringValue()))) {
                                _combo.setSelectedItem(keyString);
                                _initialized = true;
                                return;
                            }
                        }
                    }
                }
            }
            // Reached when nothing matched or elem was null; the combo is cleared and marked
            // uninitialized.
            _combo.setSelectedItem(null);
            _initialized = false;
        }

        public String toString() {
            return isInitialized() ? (String)_combo.getSelectedItem() : "--";
        }

    public void actionPerformed( ActionEvent event ) {
            checkAllFields();
            super.actionPerformed(event);    
        }
    }

    // Two-state checkbox whose caption pair is chosen from the field's enumerated option names.
    class DSCheckBoxControl extends Control implements ActionListener {
        private static final long serialVersionUID = -1775765294624202371L;
        HashMap<String, Element> _options;
        JComponent _component;

        protected DSCheckBoxControl(MapElem map) {
            super();
            _options = new HashMap<String, Element>(5);
            String key;

            for(int i = 0; map.hasChild(i+".value"); ++i) {
                try {
                    // The display key comes from the _labels resource lookup; a missing resource
                    // falls back to the text, or to the value when there is no text.
                    key = _labels.getString(map.hasChild(i+".text")?map.getChild(i+".text").stringValue():map.getChild(i+".value").stringValue());
                }
                catch ( MissingResourceException m ) {
                    key = map.hasChild(i+".text")?map.getChild(i+".text").stringValue():map.getChild(i+".value").stringValue();
                }
                _options.put(key, map.getChild(i+".value"));
            }        

            // Checked in order Yes, then True, then On; any other option set also gets the On/Off
            // pair.
            if(_options.containsKey("Yes")) { // Yes/No
				_component = new MDCheckBox("Yes", "No");
            } else if(_options.containsKey("True")) { //True/False
				_component = new MDCheckBox("True", "False");
            } else if(_options.containsKey("On")) { //On/Off
				_component = new MDCheckBox("On", "Off");
            } else {
				_component = new MDCheckBox("On", "Off");
          }

	  _component.setBackground(Color.white);
          ((MDCheckBox)_component).setBorder(BorderFactory.createLineBorder(Color.black));
          ((MDCheckBox)_component).addActionListener(this);
          add(_component);
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // nothing to update
        }

        public Element getCurrentValue() {
            // Always reports "true" or "false", whatever the field's enumerated values are.
            return new StringElem(((MDCheckBox)_component).isSelected() ? "true" : "false");
        }

        public void setCurrentValue( Element elem ) {
            if(elem != null) {
                ((MDCheckBox)_component).setSelected(elem.booleanValue());
                _initialized = true;
            } else {
                ((MDCheckBox)_component).clearState();
                _initialized = false;
            }
        }

        public String toString() {
            // The displayed text is the _labelmap entry for the checkbox's current value.
            return isInitialized() ? _labelmap.getChild(((MDCheckBox)_component).getValue()).stringValue() : "--";
        }

        public void actionPerformed( ActionEvent event ) {
            checkAllFields();
            super.actionPerformed(event);
        }
    }

    /**
     * Empty control used for read-only or fixed-value settings.
     */
    class DSLabelControl extends Control {
        private static final long serialVersionUID = 1396638079883339103L;

        /**
         * The map is ignored and no child component is added, so the row shows only its label.
         */
        DSLabelControl( MapElem map ) {
            super();
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // do nothing -- no settings to watch for
        }
    }
    
    // Text field plus Browse button for choosing a file whose bytes become the setting's value.
    class LesfFilePanel extends Control implements DocumentListener, ActionListener {
        private static final long serialVersionUID = 3474288836885407159L;
        private JTextField _fileText;
        String _filePath = "";
    String id;

        boolean isChanged = false;

        public LesfFilePanel(Element node) {
            super();
            _fileText = new JTextField(20);
            node.getChild("label").stringValue();
        
            // Kept from the field's "name" and returned by getId.
            id = node.getChild("name").stringValue();
            JPanel _fileChooserPanel = new JPanel(new GridBagLayout());        _fileChooserPanel.setBackground(Color.white);    
        GridBagConstraints gbc = new GridBagConstraints();
            _fileText.setEditable(true);
            _fileText.setBackground(Color.white);    
            _fileText.getDocument().addDocumentListener(this);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(2, 2, 2, 2);
            _fileChooserPanel.add(_fileText, gbc);    
            gbc.gridx++;
            // actionPerformed reacts only to the action command "Browse".
            MVPButton _fileAddButton = new MVPButton( "Browse" );
            _fileAddButton.addActionListener(this);
            _fileChooserPanel.add(_fileAddButton, gbc);
            add(_fileChooserPanel);    
        }
    
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("Browse")) {
                JFileChooser chooser = new JFileChooser();

                chooser.setDialogTitle(_labels.getString("ChooseFile"));
                chooser.setApproveButtonText(_labels.getString("Add"));
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
        
                if(chooser.showDialog(this, _labels.getString("Add")) == JFileChooser.APPROVE_OPTION) {
                    // An empty file gets the InvalidFileSize warning; a file over 11 * 1024 =
                    // 11,264 bytes gets InvalidFileLength and leaves the path unchanged, but the
                    // inherited handler still runs for it.
                    if (chooser.getSelectedFile().length() > 0) {
                        if (chooser.getSelectedFile().length() > 11 * 1024) {
                            JOptionPane.showMessageDialog(this, _labels.getString("InvalidFileLength"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
                        } else {
                            // The path is rebuilt from the chooser's current directory and the
                            // selected file name.
                            String tempString = chooser.getCurrentDirectory().getAbsolutePath() + File.separator + chooser.getSelectedFile().getName();
                            _fileText.setText(tempString);
                        }    
                        super.actionPerformed(e);
                    } else {
                        JOptionPane.showMessageDialog(this, _labels.getString("InvalidFileSize"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);                    
                    }
                }
            }
        }
    
        public void insertUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        public void changedUpdate( DocumentEvent event ) {
            // isChanged follows whether the field is non-empty, while _filePath keeps the last
            // non-empty text even after the field is cleared.
            if(_fileText.getText().length() > 0 ) {
                _filePath = _fileText.getText();
                isChanged = true;
            } else {
                isChanged = false;
            }
        }

        public void removeUpdate( DocumentEvent event ) {
            changedUpdate(event);
        }

        public void getUpdatedSettings(Hashtable updatedSolution, HashMap instanceSettings) {
            // do nothing
        }

        public Element getCurrentValue() {
        // The file is read when the value is requested, not when it is chosen, so it reflects the
        // file's contents at that moment.
        File embedFile = new File(_fileText.getText());
        if(embedFile.isFile()) {
            try (InputStream fis = new FileInputStream(embedFile)) {
            // The buffer is sized from the file length converted to int.
            byte[] contents = new byte[new Long(embedFile.length()).intValue()];
            fis.read(contents);
            ObjectElem embedElem = new ObjectElem(contents);
            // Compression is switched on for the embedded bytes.
            embedElem.setCompression(true);
            return embedElem;
            } catch (Exception xe) {
                // do nothing
            }
        }
        // A missing path, a directory or a failed read all yield an ObjectElem with zero bytes.
        return new ObjectElem(new byte[0]);
        }
    
        protected boolean isModified() {
            // True while the text field holds any text.
            return isChanged;
        }
    
        protected String getId() {
            return id;
        }
    }
}
