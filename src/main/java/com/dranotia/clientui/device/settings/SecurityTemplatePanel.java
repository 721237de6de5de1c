/*
 * Builds an editable settings form from a list of field descriptions and reports its validation
 * state to one registered listener. The constructors read the field list and options, then
 * panelInfo picks a Control subclass for each field through buildControls, and buildGUI lays the
 * controls out as label/control rows and fills them from any preset values. Each row in
 * _controlMap pairs a title map with a control map, and later reads and checks use that row order.
 * Each edit in a control calls back into checkAllFields and related checks. Those checks inspect
 * every row and send "Enable", "IndicatorStatus" or "PrimaryKey" events through eventOccurred,
 * which forwards them only after registerForEvent has been called.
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
import java.util.StringTokenizer;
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
import javax.swing.text.PlainDocument;

/**
 * Registers itself with every control through addListener in panelInfo, and with the primary-key
 * control through addPrimaryControlListener, so control callbacks end up in
 * notifyPrimaryKeyControl or in the panel's check methods.
 */
public class SecurityTemplatePanel extends MVPanel implements ControlListener, ActionListener
{
    /**
     * The hashtable must hold "operation", "fields", "title", "function" and an Integer
     * "primaryKey"; "selectedValue" is optional.
     */
    public SecurityTemplatePanel(Hashtable hashtable)
    {
        _primaryKey = -1;
        _controlMap = new Vector(2, 1);
        _operation = (String)hashtable.get("operation");
        _fields = (Vector)hashtable.get("fields");
        _title = (String)hashtable.get("title");
        _function = (String)hashtable.get("function");
        // Unboxing a missing "primaryKey" throws NullPointerException, so this key is required.
        // The -1 set above is always overwritten here.
        _primaryKey = ((Integer)hashtable.get("primaryKey")).intValue();
        // Without this key _selectedValue stays null and buildGUI leaves every control unseeded.
        if(hashtable.containsKey("selectedValue"))
            _selectedValue = (Vector)hashtable.get("selectedValue");
        // Runs before the constructor returns, so _controlMap and the layout are complete before
        // any control can fire a callback into the panel.
        panelInfo();
    }

    /**
     * Same setup as the other constructor, except that the output conduit is handed to MVPanel
     * first.
     */
    public SecurityTemplatePanel(OutputConduit oc, Hashtable hashtable)
    {
        super(oc);
        _primaryKey = -1;
        _controlMap = new Vector(2, 1);
        _operation = (String)hashtable.get("operation");
        _fields = (Vector)hashtable.get("fields");
        _title = (String)hashtable.get("title");
        _function = (String)hashtable.get("function");
        _primaryKey = ((Integer)hashtable.get("primaryKey")).intValue();
        if(hashtable.containsKey("selectedValue"))
            _selectedValue = (Vector)hashtable.get("selectedValue");
        panelInfo();
    }

    public void initialize()
    {
    }

    /**
     * Keeps only the most recent listener and ignores the event id, so that one listener receives
     * all three event kinds.
     */
    public void registerForEvent(int i, MVEventListener mveventlistener)
    {
        _registerListener = mveventlistener;
    }

    public void unregisterForEvent(int i, MVEventListener mveventlistener)
    {
    }

    /**
     * Forwards an event only when obj1 is one of the three names below. The names exclude one
     * another, so each call forwards at most once. The int is passed through unchanged as the
     * event code.
     */
    public boolean eventOccurred(Object obj, Object obj1, int i)
    {
        boolean flag = false;
        if(_registerListener != null)
        {
            // obj1 must be a String. Any other type throws ClassCastException at this cast.
            if(((String)obj1).equals("PrimaryKey"))
            {
                _registerListener.eventOccurred(obj, obj1, i);
                flag = true;
            }
            if(((String)obj1).equals("IndicatorStatus"))
            {
                _registerListener.eventOccurred(obj, obj1, i);
                flag = true;
            }
            if(((String)obj1).equals("Enable"))
            {
                _registerListener.eventOccurred(obj, obj1, i);
                flag = true;
            }
        } else
        {
            flag = false;
        }
        // True means the event was handed to the listener. It is false for unknown names and
        // whenever no listener is registered.
        return flag;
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
     * Acts only while the form is in "Edit" mode. The DIRTY "Enable" is sent first, so any CLEAN
     * events from the two checks always arrive after it.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(_operation.equals("Edit"))
        {
            eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
            checkIndicatorLightStatus();
            checkPrimaryKeyControl();
        }
    }

    /**
     * Controls in this file pass 2 when the primary field has content and 3 when it is empty. The
     * code becomes the id of a "PrimaryKey" event.
     */
    public void notifyPrimaryKeyControl(int i)
    {
        eventOccurred(this, new String("PrimaryKey"), i);
    }

    /**
     * Turns each field description into one row of _controlMap and then builds the layout.
     * buildGUI depends on _controlMap being complete, so it must run last.
     */
    void panelInfo()
    {
        int j = 0;
        for(int i = 0; i < _fields.size(); i++)
        {
            // hashmap will hold the control under "control", and hashmap1 the field title under
            // "title". Every row keeps the title map at element 0 and the control map at element
            // 1, and all readers index rows that way.
            HashMap hashmap = new HashMap(20);
            HashMap hashmap1 = new HashMap(20);
            String s = ((MapElem)_fields.elementAt(i)).getChild("title").stringValue();
            // only the first colorDepth field gets a control
            if(s.equals("colorDepth") && j == 0)
                j = 1;
            else
            if(s.equals("colorDepth") && j == 1)
                continue;
            hashmap1.put("title", s);
            Vector vector = new Vector(2);
            vector.addElement(hashmap1);
            // The control is built before the primary-key test because the panel has to attach
            // itself to that exact control instance.
            Control control = buildControls((MapElem)_fields.elementAt(i));
            // _primaryKey is compared with the index into _fields, then changed to the control's
            // index in _controlMap, where checkPrimaryKeyControl looks it up.
            if(i == _primaryKey)
            {
                control.addPrimaryControlListener(this);
                _primaryKey = _controlMap.size();
            }
            // Every control, primary or not, gets the panel as a listener.
            control.addListener(this);
            hashmap.put("control", control);
            vector.addElement(hashmap);
            // Row positions count only fields that got a control. For fields [a, colorDepth,
            // colorDepth, b], the rows are a, colorDepth, b, so row 2 is b even though b is field
            // 3.
            _controlMap.addElement(vector);
        }

        buildGUI();
    }

    /**
     * Returns one entry per row in layout order. Each entry is the row's own title map (shared,
     * not copied) followed by a new map holding the control's current value under "value". Before
     * buildGUI has run, the result is empty.
     */
    public Vector getSettingData()
    {
        Vector vector = new Vector(2, 1);
        if(_controlVector != null)
        {
            for(int i = 0; i < _controlVector.size(); i++)
            {
                Vector vector1 = (Vector)_controlVector.elementAt(i);
                HashMap hashmap = (HashMap)vector1.elementAt(0);
                // Reads the live value at call time, so the result reflects the latest edits.
                Control control = (Control)((HashMap)vector1.elementAt(1)).get("control");
                Element element = control.getCurrentValue();
                HashMap hashmap1 = new HashMap(1);
                hashmap1.put("value", element);
                Vector vector2 = new Vector();
                vector2.addElement(hashmap);
                vector2.addElement(hashmap1);
                vector.addElement(vector2);
            }

        }
        return vector;
    }

    /**
     * Chooses a control by testing in a fixed order: read-only, RangeCombo with options, Setting
     * or any options, RangeCombo without options, password flag, "possibleValues", multi-row flag,
     * and finally a plain text field. The first test that matches wins.
     */
    Control buildControls(MapElem mapelem)
    {
        Element element = mapelem.getChild("variableInformation");
        // A read-only field always becomes a label, whatever its commandType.
        if(element.getChild("variableFlags.readOnly").stringValue().equals("Yes"))
            return new DSLabelControl(mapelem);
        Control control = null;
        String s = element.getChild("commandType").stringValue();
        // A RangeCombo that lists numbered options gets a radio spinner, which offers both the
        // listed choices and the numeric range.
        if(s.equals("RangeCombo") && mapelem.hasChild("0.value"))
            control = new DSRadioSpinnerControl(mapelem);
        else
        if(s.equals("Setting") || mapelem.hasChild("0.value"))
        {
            boolean flag = false;
            // Exactly one option ("0.value" present, "1.value" absent) leaves nothing to choose,
            // so a label is shown. A "Setting" field with no options at all skips this branch and
            // gets a check box or combo.
            if(mapelem.hasChild("0.value") && !mapelem.hasChild("1.value"))
            {
                control = new DSLabelControl(mapelem);
            } else
            {
                try
                {
                    // A missing isBoolean flag throws NoSuchElementException, which is caught and
                    // leaves flag false, so such fields get a combo box.
                    flag = element.getChild("variableFlags.isBoolean").stringValue().equals("Yes");
                }
                catch(NoSuchElementException nosuchelementexception) { }
                if(flag)
                    control = new DSCheckBoxControl(mapelem);
                else
                    control = new DSComboBoxControl(mapelem);
            }
        } else
        if(s.equals("RangeCombo"))
        {
            // A range with no width, for example start 5 and end 5, has a single possible value
            // and is shown as a label instead of a spinner.
            if(mapelem.getChild("start").intValue() == mapelem.getChild("end").intValue())
                control = new DSLabelControl(mapelem);
            else
                control = new DSSpinnerControl(mapelem);
        } else
        if(element.hasChild("variableFlags.isPasswordType") && element.getChild("variableFlags.isPasswordType").stringValue().equals("Yes"))
            control = new DSPasswordFieldControl(mapelem);
        else
        if(mapelem.hasChild("possibleValues"))
            control = new DSComboBoxStringControl(mapelem);
        else
        if(element.hasChild("variableFlags.multipleRows") && element.getChild("variableFlags.multipleRows").stringValue().equals("Yes"))
            control = new DSTextAreaControl(mapelem);
        else
            control = new DSTextFieldControl(mapelem);
        // Never null: every branch above assigns a control.
        return control;
    }

    /**
     * Each row gets a label in column 0 and its control in column 1 on the same gridy, and gridy
     * grows by one per row.
     */
    void buildGUI()
    {
        setBackground(Color.white);
        setLayout(new GridBagLayout());
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        // Labels in column 0 and controls in column 1 sit
        // at the top-left of their cells.
        gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        // Each cell gets 5 pixels above, 10 on the left, none below and 20 on the right.
        gridbagconstraints.insets = new Insets(5, 10, 0, 20);
        for(int i = 0; i < _controlMap.size(); i++)
        {
            Vector vector = (Vector)_controlMap.elementAt(i);
            HashMap hashmap = (HashMap)vector.elementAt(0);
            HashMap hashmap1 = (HashMap)vector.elementAt(1);
            String s = (String)hashmap.get("title");
            MVPLabel malabel = new MVPLabel(s, false);
            gridbagconstraints.gridx = 0;
            add(malabel, gridbagconstraints);
            gridbagconstraints.gridx = 1;
            Control control = (Control)hashmap1.get("control");
            // Preset values are matched to rows by position in _controlMap, not by position in
            // _fields. Each entry is cast to String, and a null entry becomes an empty StringElem.
            // Rows beyond the end of _selectedValue keep their default state.
            if(_selectedValue != null && _selectedValue.size() > i)
                control.setCurrentValue(new StringElem(_selectedValue.elementAt(i) == null ? "" : (String)_selectedValue.elementAt(i)));
            add(control, gridbagconstraints);
            gridbagconstraints.gridy++;
        }

        // _controlVector now refers to the same Vector as _controlMap, not a copy, so
        // getSettingData reads the rows built here.
        _controlVector = _controlMap;
    }

    /**
     * Sends one CLEAN "IndicatorStatus" event for each red IndicatorLight inside a text or
     * password control. Two red lights produce two events, and no red light produces none. The
     * color is compared by identity with the Color.red constant that these controls set.
     */
    void checkIndicatorLightStatus()
    {
        for(int i = 0; i < _controlMap.size(); i++)
        {
            Vector vector = (Vector)_controlMap.elementAt(i);
            HashMap hashmap = (HashMap)vector.elementAt(1);
            Control control = (Control)hashmap.get("control");
            // Only text and password controls can carry an indicator light, so other control types
            // are skipped.
            if(control instanceof DSTextFieldControl)
            {
                int j = control.getComponentCount();
                for(int k = 0; k < j; k++)
                {
                    Component component = control.getComponent(k);
                    if(component instanceof IndicatorLight)
                        if(((IndicatorLight)component).getColor() == Color.red)
                            eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_CLEAN);
                }

            }
            if(control instanceof DSPasswordFieldControl)
            {
                int l = control.getComponentCount();
                for(int i1 = 0; i1 < l; i1++)
                {
                    Component component1 = control.getComponent(i1);
                    if(component1 instanceof IndicatorLight)
                        if(((IndicatorLight)component1).getColor() == Color.red)
                            eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_CLEAN);
                }

            }
        }

    }

    /**
     * Sends a CLEAN "Enable" event when the primary-key row is a text field whose trimmed text is
     * empty. For any other control type this method does nothing.
     */
    void checkPrimaryKeyControl()
    {
        // _primaryKey is used here as a row index, which relies on the remapping done in
        // panelInfo.
        Vector vector = (Vector)_controlMap.elementAt(_primaryKey);
        HashMap hashmap = (HashMap)vector.elementAt(1);
        Control control = (Control)hashmap.get("control");
        if(control instanceof DSTextFieldControl)
        {
            int i = control.getComponentCount();
            for(int j = 0; j < i; j++)
            {
                Component component = control.getComponent(j);
                if(component instanceof MDTextField)
                    if(((MDTextField)component).getText().trim().length() <= 0)
                        eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
            }

        }
    }

    /**
     * Checks every row for a missing required value. Each failing row sends its own CLEAN "Enable"
     * event. Only when no row fails does the method send a DIRTY "Enable" and then rerun the
     * indicator-light check.
     */
    void checkAllFields()
    {
        boolean flag = true;
        boolean flag1 = true;
        boolean flag2 = false;
        new StringElem("");
        new StringElem("");
        boolean flag3 = true;
        for(int i = 0; i < _controlMap.size(); i++)
        {
            Vector vector = (Vector)_controlMap.elementAt(i);
            HashMap hashmap = (HashMap)vector.elementAt(0);
            Control control = (Control)((HashMap)vector.elementAt(1)).get("control");
            // hashmap is the row's title map, whose only entry is "title", so containsValue tests
            // whether the field's title equals the given string.
            Element element = control.getCurrentValue();
            if(hashmap.containsValue("password"))
            {
                control.getCurrentValue();
                flag3 = true;
            }
            if(hashmap.containsValue("passwordTwo"))
                control.getCurrentValue();
            if(hashmap.containsValue("pin"))
            {
                control.getCurrentValue();
                flag3 = true;
            }
            if(hashmap.containsValue("ReEnterPin"))
                control.getCurrentValue();
            if(hashmap.containsValue("SecurityPassword"))
            {
                control.getCurrentValue();
                flag3 = true;
            }
            if(hashmap.containsValue("ReEnterPassword"))
                control.getCurrentValue();
            // ListElem values come from DSComboBoxControl. If any element is a NullElem, the row
            // has no usable selection and counts as failing.
            if(element instanceof ListElem)
            {
                Enumeration enumeration = ((ListElem)element).getChildren();
                for(; enumeration.hasMoreElements(); )
                {
                    if(enumeration.nextElement() instanceof NullElem)
                    {
                        eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
                        flag = false;
                    }
                }

            } else
            if(!(element instanceof IntegerElem) && element instanceof StringElem
                    && (hashmap.containsValue("name") || hashmap.containsValue("authnName"))
                    && ((StringElem)element).stringValue().length() <= 0)
            {
                // Reached for a string value of a field titled "name" or "authnName" with zero
                // length. The text is not trimmed here, so a value of a single space passes.
                eventOccurred(this, new String("Enable"), MVEventListener.EVENT_CLEAN);
                flag = false;
            }
        }

        // A row failure sets flag false, which suppresses the DIRTY event and the indicator
        // recheck.
        if(flag && flag3)
        {
            eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
            checkIndicatorLightStatus();
        }
    }

    String _operation;
    Vector _fields;
    String _title;
    String _function;
    int _primaryKey;
    MVEventListener _registerListener;
    Vector _controlVector;
    Vector _selectedValue;
    Vector _controlMap;

    /**
     * A masked single-line input. It can filter typed characters with a syntactic regex or a
     * character set, and can show a red or green light for a semantic regex. Every document change
     * reruns the panel's checks.
     */
    class DSPasswordFieldControl extends Control
        implements DocumentListener
    {

        /**
         * Handles all three document events. It updates the light, reports whether the primary
         * field is empty, forwards the light state and finally runs checkAllFields. When the field
         * is empty, the light keeps its previous color.
         */
        public void changedUpdate(DocumentEvent documentevent)
        {
            String s = _passwordField.getText().trim();
            if(s.length() > 0)
            {
                // matches() tests the whole trimmed text against the pattern. With pattern [0-9]+,
                // "42" turns the light green and "4a" turns it red.
                if(_semanticRegexPattern != null)
                {
                    _semanticRegexMatcher = _semanticRegexPattern.matcher(s);
                    if(!_semanticRegexMatcher.matches())
                        _indicatorLight.setColor(Color.red);
                    else
                        _indicatorLight.setColor(Color.green);
                } else
                {
                    // Without a semantic pattern there is no light to consult, so any non-empty
                    // text enables the form directly.
                    SecurityTemplatePanel.this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
                    SecurityTemplatePanel.this.checkIndicatorLightStatus();
                    SecurityTemplatePanel.this.checkPrimaryKeyControl();
                }
            }
            // Element 0 of _controlListeners is treated as the ControlListener to notify. The
            // panel attaches itself only to the primary-key field's control, so for other fields
            // this step is expected to find an empty list.
            if(_controlListeners.size() > 0)
                if(_passwordField.getText().trim().length() > 0)
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                else
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
            // A green light sends a DIRTY "IndicatorStatus". checkIndicatorLightStatus then sends
            // a CLEAN one for each red light in the form, so a red light elsewhere is reported
            // after the green one.
            if(_indicatorLight != null)
            {
                if(_indicatorLight.getColor() == Color.green)
                    SecurityTemplatePanel.this.eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_DIRTY);
                SecurityTemplatePanel.this.checkIndicatorLightStatus();
                SecurityTemplatePanel.this.checkPrimaryKeyControl();
            }
            // Always runs last, so the per-row results of the full-form check follow this
            // control's own events.
            SecurityTemplatePanel.this.checkAllFields();
            // The unqualified call resolves to the actionPerformed this control inherits from
            // Control, not to the panel's, because Java looks in the innermost class that declares
            // the name first.
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        }

        /**
         * Returns the raw password characters as a string, untrimmed. An empty field gives an
         * empty StringElem.
         */
        public Element getCurrentValue()
        {
            return new StringElem(String.valueOf(_passwordField.getPassword()));
        }

        public void insertUpdate(DocumentEvent documentevent)
        {
            changedUpdate(documentevent);
        }

        public void removeUpdate(DocumentEvent documentevent)
        {
            changedUpdate(documentevent);
        }

        /**
         * A null value clears the field and marks the control uninitialized, which makes toString
         * show "--".
         */
        public void setCurrentValue(Element element)
        {
            if(element != null)
            {
                _passwordField.setText(element.stringValue());
                _initialized = true;
            } else
            {
                _passwordField.clearState();
                _initialized = false;
            }
        }

        public String toString()
        {
            if(isInitialized())
                return String.valueOf(_passwordField.getPassword());
            else
                return "--";
        }

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        MDPasswordField _passwordField;
        Pattern _syntacticRegexPattern;
        Pattern _semanticRegexPattern;
        Matcher _syntacticRegexMatcher;
        Matcher _semanticRegexMatcher;
        IndicatorLight _indicatorLight;
        boolean _hasIndicatorLight;
        boolean _hasMVPHelpButton;

        /**
         * Reads maxLength from "variableInformation" and installs a document that caps input at
         * that length. Depending on the keys present, it swaps in a filtered document, creates a
         * light, and lays out the field followed by optional spacers.
         */
        protected DSPasswordFieldControl(MapElem mapelem)
        {
            _hasIndicatorLight = false;
            _hasMVPHelpButton = false;
            MapElem mapelem1 = (MapElem)mapelem.getChild("variableInformation");
            int i = mapelem1.getChild("maxLength").intValue();
            // The visible width is capped at 20 columns while input is still limited to the full
            // maxLength. For example, maxLength 32 gives 20 columns and maxLength 8 gives 8
            // columns.
            _passwordField = new MDPasswordField("", i >= 20 ? 20 : i);
            _passwordField.setDocument(new LimitInputCharactersDocument(i));
            _passwordField.setBorder(BorderFactory.createLineBorder(Color.black));
            // A pattern that fails to compile leaves _syntacticRegexPattern null, and the document
            // below then accepts any text within the length limit.
            if(mapelem1.hasChild("syntacticRegex"))
            {
                String s = mapelem1.getChild("syntacticRegex").stringValue();
                _hasMVPHelpButton = true;
                try
                {
                    _syntacticRegexPattern = Pattern.compile(s);
                }
                catch(PatternSyntaxException patternsyntaxexception)
                {
                    patternsyntaxexception.getMessage();
                }
                _passwordField.setDocument(new LimitInputCharactersDocument(i) {

                    public void insertString(int offs, String str, AttributeSet attributeset)
                        throws BadLocationException
                    {
                        // The pattern is applied to each inserted chunk on its own, not to the
                        // whole text. When typing, every single character must match the full
                        // pattern by itself. A paste is kept or dropped as one unit, and rejected
                        // input is silently discarded.
                        _syntacticRegexMatcher = _syntacticRegexPattern == null ? null : _syntacticRegexPattern.matcher(str);
                        if(_syntacticRegexMatcher != null && !_syntacticRegexMatcher.matches())
                        {
                            return;
                        } else
                        {
                            super.insertString(offs, str, attributeset);
                            return;
                        }
                    }

                }
);
            } else
            {
                _passwordField.setDocument(new LimitInputCharactersDocument(i));
            }
            // The light starts green. If the pattern fails to compile, the light still exists but
            // changedUpdate takes the no-pattern branch, so the light stays green.
            if(mapelem1.hasChild("semanticRegex"))
            {
                String semanticRegex = mapelem1.getChild("semanticRegex").stringValue();
                _indicatorLight = new IndicatorLight(Color.green);
                _indicatorLight.setBackground(Color.white);
                _hasIndicatorLight = true;
                _hasMVPHelpButton = true;
                try
                {
                    _semanticRegexPattern = Pattern.compile(semanticRegex);
                }
                catch(PatternSyntaxException patternsyntaxexception1)
                {
                    patternsyntaxexception1.getMessage();
                }
            }
            // This document replaces whichever document was set above. With both "syntacticRegex"
            // and "supportedCharacters" present, only the character set and the length limit
            // apply.
            if(mapelem.hasChild("supportedCharacters"))
            {
                final String supportedCharacters = mapelem.getChild("supportedCharacters").stringValue();
                _passwordField.setDocument(new LimitInputCharactersDocument(i) {

                    public void insertString(int offs, String str, AttributeSet attributeset)
                        throws BadLocationException
                    {
                        // One unsupported character drops the whole insertion. With the set
                        // "0123456789", pasting "12a4" inserts nothing.
                        for(int j1 = 0; j1 < str.length(); j1++)
                        {
                            char c = str.charAt(j1);
                            if(supportedCharacters.indexOf(c) == -1)
                                return;
                        }

                        super.insertString(offs, str, attributeset);
                    }

                }
);
            }
            // Registered only after the last setDocument call above.
            _passwordField.addDocumentListener(this);
            add(_passwordField);
            if(_hasIndicatorLight)
            {
                add(Box.createHorizontalStrut(10));
                add(_indicatorLight);
            }
            if(_hasMVPHelpButton)
            {
                add(Box.createHorizontalStrut(10));
                String title = mapelem.getChild("title").stringValue();
                String capitalizedTitle = title.substring(0, 1).toUpperCase() + title.substring(1, title.length());
            }
        }
    }

    /**
     * A single-line text input with the same syntactic and semantic regex handling as the password
     * control, but without a character-set filter. It also does not call actionPerformed after its
     * checks.
     */
    class DSTextFieldControl extends Control
        implements DocumentListener
    {

        public Element getCurrentValue()
        {
            return new StringElem(_textField.getText());
        }

        /**
         * Follows the same order of steps as the password control: the light or a direct enable,
         * then the primary-key notice, then the light state, then checkAllFields.
         */
        public void changedUpdate(DocumentEvent documentevent)
        {
            String s = _textField.getText().trim();
            if(s.length() > 0)
            {
                if(_semanticRegexPattern != null)
                {
                    _semanticRegexMatcher = _semanticRegexPattern.matcher(s);
                    if(!_semanticRegexMatcher.matches())
                        _indicatorLight.setColor(Color.red);
                    else
                        _indicatorLight.setColor(Color.green);
                } else
                {
                    SecurityTemplatePanel.this.eventOccurred(this, new String("Enable"), MVEventListener.EVENT_DIRTY);
                    SecurityTemplatePanel.this.checkIndicatorLightStatus();
                    SecurityTemplatePanel.this.checkPrimaryKeyControl();
                }
            }
            if(_controlListeners.size() > 0)
                if(_textField.getText().trim().length() > 0)
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                else
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
            if(_indicatorLight != null)
            {
                if(_indicatorLight.getColor() == Color.green)
                    SecurityTemplatePanel.this.eventOccurred(this, new String("IndicatorStatus"), MVEventListener.EVENT_DIRTY);
                SecurityTemplatePanel.this.checkIndicatorLightStatus();
                SecurityTemplatePanel.this.checkPrimaryKeyControl();
            }
            SecurityTemplatePanel.this.checkAllFields();
        }

        public void insertUpdate(DocumentEvent documentevent)
        {
            changedUpdate(documentevent);
        }

        public void removeUpdate(DocumentEvent documentevent)
        {
            changedUpdate(documentevent);
        }

        public void setCurrentValue(Element element)
        {
            if(element != null)
            {
                _textField.setText(element.stringValue());
                _initialized = true;
            } else
            {
                _textField.clearState();
                _initialized = false;
            }
        }

        public String toString()
        {
            if(isInitialized())
                return _textField.getText();
            else
                return "--";
        }

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        MDTextField _textField;
        Pattern _syntacticRegexPattern;
        Pattern _semanticRegexPattern;
        Matcher _syntacticRegexMatcher;
        Matcher _semanticRegexMatcher;
        IndicatorLight _indicatorLight;
        boolean _hasIndicatorLight;
        boolean _hasMVPHelpButton;

        protected DSTextFieldControl(MapElem mapelem)
        {
            _hasIndicatorLight = false;
            _hasMVPHelpButton = false;
            MapElem mapelem1 = (MapElem)mapelem.getChild("variableInformation");
            int i = mapelem1.getChild("maxLength").intValue();
            // Width is capped at 20 columns, and input length is limited by the document's
            // maxLength.
            _textField = new MDTextField("", i >= 20 ? 20 : i);
            _textField.setBorder(BorderFactory.createLineBorder(Color.black));
            if(mapelem1.hasChild("syntacticRegex"))
            {
                String s = mapelem1.getChild("syntacticRegex").stringValue();
                _hasMVPHelpButton = true;
                try
                {
                    _syntacticRegexPattern = Pattern.compile(s);
                }
                catch(PatternSyntaxException patternsyntaxexception)
                {
                    patternsyntaxexception.getMessage();
                }
                _textField.setDocument(new LimitInputCharactersDocument(i) {

                    public void insertString(int offs, String str, AttributeSet attributeset)
                        throws BadLocationException
                    {
                        // As in the password control, each inserted chunk must fully match the
                        // syntactic pattern, otherwise it is dropped.
                        _syntacticRegexMatcher = _syntacticRegexPattern == null ? null : _syntacticRegexPattern.matcher(str);
                        if(_syntacticRegexMatcher != null && !_syntacticRegexMatcher.matches())
                        {
                            return;
                        } else
                        {
                            super.insertString(offs, str, attributeset);
                            return;
                        }
                    }

                }
);
            } else
            {
                _textField.setDocument(new LimitInputCharactersDocument(i));
            }
            if(mapelem1.hasChild("semanticRegex"))
            {
                String semanticRegex = mapelem1.getChild("semanticRegex").stringValue();
                _indicatorLight = new IndicatorLight(Color.green);
                _indicatorLight.setBackground(Color.white);
                _hasIndicatorLight = true;
                _hasMVPHelpButton = true;
                try
                {
                    _semanticRegexPattern = Pattern.compile(semanticRegex);
                }
                catch(PatternSyntaxException patternsyntaxexception1)
                {
                    patternsyntaxexception1.getMessage();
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
                String title = mapelem.getChild("title").stringValue();
                String capitalizedTitle = title.substring(0, 1).toUpperCase() + title.substring(1, title.length());
            }
        }
    }

    /**
     * A multi-line input whose value is sent as one comma-joined string. It has no regex checks or
     * light, so its changes only report the primary-key state and run checkAllFields.
     */
    class DSTextAreaControl extends Control
        implements DocumentListener
    {

        public void changedUpdate(DocumentEvent documentevent)
        {
            if(_controlListeners.size() > 0)
                if(_textField.getText().trim().length() > 0)
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                else
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
            SecurityTemplatePanel.this.checkAllFields();
        }

        /**
         * Joins the lines with commas. StringTokenizer skips empty lines, so "a\n\nb\n" gives
         * "a,b" and empty text gives "".
         */
        public Element getCurrentValue()
        {
            String s = "";
            for(StringTokenizer stringtokenizer = new StringTokenizer(_textField.getText(), "\n"); stringtokenizer.hasMoreTokens();)
                if(!"".equals(s))
                    s = s + "," + stringtokenizer.nextToken();
                else
                    s = s + stringtokenizer.nextToken();

            return new StringElem(s);
        }

        public void insertUpdate(DocumentEvent documentevent)
        {
            changedUpdate(documentevent);
        }

        public void removeUpdate(DocumentEvent documentevent)
        {
            changedUpdate(documentevent);
        }

        public void setCurrentValue(Element element)
        {
            if(element != null)
            {
                _textField.setText(element.stringValue());
                _initialized = true;
            } else
            {
                _textField.clearState();
                _initialized = false;
            }
        }

        public String toString()
        {
            if(isInitialized())
                return _textField.getText();
            else
                return "--";
        }

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        MDTextArea _textField;

        protected DSTextAreaControl(MapElem mapelem)
        {
            MapElem mapelem1 = (MapElem)mapelem.getChild("variableInformation");
            int i = mapelem1.getChild("maxLength").intValue();
            PlainDocument plaindocument = new PlainDocument();
            // The area starts with a plain document, which is replaced below by a length-limited
            // one, with or without the character filter.
            _textField = new MDTextArea(plaindocument, "", 18, 18);
            _textField.setBorder(BorderFactory.createLineBorder(Color.black));
            if(mapelem.hasChild("supportedCharacters"))
            {
                final String supportedCharacters = mapelem.getChild("supportedCharacters").stringValue();
                _textField.setDocument(new LimitInputCharactersDocument(i) {

                    public void insertString(int offs, String str, AttributeSet attributeset)
                        throws BadLocationException
                    {
                        for(int j1 = 0; j1 < str.length(); j1++)
                        {
                            char c = str.charAt(j1);
                            if(supportedCharacters.indexOf(c) == -1)
                                return;
                        }

                        super.insertString(offs, str, attributeset);
                    }

                }
);
            } else
            {
                _textField.setDocument(new LimitInputCharactersDocument(i));
            }
            _textField.addDocumentListener(this);
            add(_textField);
        }
    }

    /**
     * A combo box whose items come from the field's "possibleValues" list. Its value is the
     * displayed item text, not the raw value.
     */
    class DSComboBoxStringControl extends Control
        implements ActionListener
    {

        /**
         * Returns the displayed label, which may be a translation from _labels, so the value sent
         * back matches what the user sees.
         */
        public Element getCurrentValue()
        {
            return new StringElem(_combo.getSelectedItem().toString());
        }

        /**
         * Selection is made by displayed string, so a preset must equal the shown label. A null
         * value clears the selection and marks the control uninitialized.
         */
        public void setCurrentValue(Element element)
        {
            if(element != null)
            {
                _combo.setSelectedItem(element.stringValue());
                _initialized = true;
            } else
            {
                _combo.setSelectedItem(null);
                _initialized = false;
            }
        }

        public String toString()
        {
            if(isInitialized())
                return (String)_combo.getSelectedItem();
            else
                return "--";
        }

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        public void actionPerformed(ActionEvent actionevent)
        {
            SecurityTemplatePanel.this.checkAllFields();
            super.actionPerformed(actionevent);
        }

        Vector _options;
        LimitedWidthComboBox _combo;

        /**
         * Reads "possibleValues" children named "0", "1", … and stops at the first missing index.
         * With entries 0, 1 and 3, only 0 and 1 are offered.
         */
        protected DSComboBoxStringControl(MapElem mapelem)
        {
            _options = new Vector(5);
            _combo = new LimitedWidthComboBox(new SortedComboBoxModel());
            ListElem listelem = (ListElem)mapelem.getChild("possibleValues");
            int i = 0;
            do
            {
                if(!listelem.hasChild(Integer.toString(i)))
                    break;
                String s;
                try
                {
                    // Each value is looked up as a key in _labels. If it has no entry,
                    // MissingResourceException is caught and the raw value is shown instead.
                    s = _labels.getStringWithException(listelem.getChild(Integer.toString(i)).stringValue());
                }
                catch(MissingResourceException missingresourceexception)
                {
                    s = listelem.getChild(Integer.toString(i)).stringValue();
                }
                _options.add(s);
                i++;
            } while(true);
            Vector vector = new Vector(_options.size(), 1);
            Object obj;
            for(Iterator iterator = _options.iterator(); iterator.hasNext(); vector.addElement(obj))
                obj = iterator.next();

            ((SortedComboBoxModel)_combo.getModel()).addItems(vector);
            _combo.setBorder(BorderFactory.createLineBorder(Color.black));
            _combo.addActionListener(this);
            add(_combo);
        }
    }

    /**
     * A numeric spinner bounded by the field's "start" and "end". After forwarding events to its
     * own listeners, it reruns the panel's full-form check.
     */
    class DSSpinnerControl extends Control
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            // Marks the control edited and takes its initialized state from whether the spinner
            // holds a value. It then forwards the event to every listener in _listeners before
            // checkAllFields runs.
            _dirty = true;
            _initialized = _spinner.isValueSet();
            ActionListener actionlistener;
            for(Iterator iterator = _listeners.iterator(); iterator.hasNext(); actionlistener.actionPerformed(actionevent))
                actionlistener = (ActionListener)iterator.next();

            SecurityTemplatePanel.this.checkAllFields();
        }

        public Element getCurrentValue()
        {
            try
            {
                // A spinner whose text is not a valid number yields NullElem instead of an
                // exception.
                return new IntegerElem(_spinner.getIntValue());
            }
            catch(NumberFormatException numberformatexception)
            {
                return NullElem.getInstance();
            }
        }

        public void setCurrentValue(Element element)
        {
            // -1 is treated as "no value": the spinner is cleared and the control marked
            // uninitialized, the same as for null.
            if(element == null || element.intValue() == -1)
            {
                _spinner.clearValue();
                _initialized = false;
            } else
            {
                _spinner.setValue(element.intValue());
                _initialized = true;
            }
        }

        public String toString()
        {
            if(isInitialized())
                return String.valueOf(_spinner.getValue());
            else
                return "--";
        }

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        MVPNumberSpinner _spinner;

        protected DSSpinnerControl(MapElem mapelem)
        {
            int i = mapelem.getChild("start").intValue();
            int j = mapelem.getChild("end").intValue();
            _spinner = new MVPNumberSpinner(i, j);
            _spinner.setBorder(BorderFactory.createLineBorder(Color.black));
            _spinner.addActionListener(this);
            add(_spinner);
        }
    }

    /**
     * A combo box over the label-to-value options built by DSRangeComboControl. Its value carries
     * both the raw value and the chosen label.
     */
    class DSComboBoxControl extends DSRangeComboControl
        implements ActionListener
    {

        /**
         * Returns a two-element list: the option's value element, then the selected label.
         * checkAllFields treats any NullElem inside this list as a missing value.
         */
        public Element getCurrentValue()
        {
            ListElem listelem = new ListElem();
            Object obj = _combo.getSelectedItem();
            listelem.add(_options.get(obj));
            listelem.add(obj);
            return listelem;
        }

        /**
         * Finds the label whose value has the same integer as the given element and selects it;
         * the first match in key-set order wins. With options {"Low"→1, "High"→2}, an IntegerElem
         * of 2 selects "High".
         */
        public void setCurrentValue(Element element)
        {
            if(element != null)
            {
                String s;
                Element element1;
                for(Iterator iterator = _options.keySet().iterator(); iterator.hasNext();)
                {
                    s = (String)iterator.next();
                    element1 = (Element)_options.get(s);
                    if(element1 == null || element == null)
                        continue;
                    String s1 = element.stringValue();
                    // An empty or null string value is never matched, so it falls through to
                    // clearing the selection.
                    if(s1 == null || s1.equals(""))
                        continue;
                    if(element.intValue() == element1.intValue())
                    {
                        _combo.setSelectedItem(s);
                        _initialized = true;
                        return;
                    }
                }

            }
            // Reached for null input or when no option matches. The combo is cleared and the
            // control is marked uninitialized.
            _combo.setSelectedItem(null);
            _initialized = false;
        }

        public String toString()
        {
            if(isInitialized())
                return (String)_combo.getSelectedItem();
            else
                return "--";
        }

        public void actionPerformed(ActionEvent actionevent)
        {
            SecurityTemplatePanel.this.checkAllFields();
            super.actionPerformed(actionevent);
        }

        Vector _display;
        JComboBox _combo;

        protected DSComboBoxControl(MapElem mapelem)
        {
            super(mapelem);
            // The combo's items are the option labels, the keys of _options. The value elements
            // stay in _options and are looked up again on read.
            _combo = new JComboBox(new SortedComboBoxModel());
            _display = new Vector(_options.size(), 1);
            Object obj;
            for(Iterator iterator = _options.keySet().iterator(); iterator.hasNext(); _display.addElement(obj))
                obj = iterator.next();

            ((SortedComboBoxModel)_combo.getModel()).addItems(_display);
            _combo.setBorder(BorderFactory.createLineBorder(Color.black));
            _combo.addActionListener(this);
            add(_combo);
        }
    }

    /**
     * A two-state check box for boolean fields. It reports 1 or 0, and its on/off captions come
     * from whichever option label it recognizes.
     */
    class DSCheckBoxControl extends Control
        implements ActionListener
    {

        public Element getCurrentValue()
        {
            // Selected gives IntegerElem 1 and unselected gives 0, whatever the option values are.
            return new IntegerElem(((MDCheckBox)_component).isSelected() ? 1 : 0);
        }

        public void setCurrentValue(Element element)
        {
            if(element != null)
            {
                ((MDCheckBox)_component).setSelected(element.booleanValue());
                _initialized = true;
            } else
            {
                ((MDCheckBox)_component).clearState();
                _initialized = false;
            }
        }

        public String toString()
        {
            if(isInitialized())
                return _labels.getString(((MDCheckBox)_component).getValue());
            else
                return "--";
        }

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        public void actionPerformed(ActionEvent actionevent)
        {
            SecurityTemplatePanel.this.checkAllFields();
            super.actionPerformed(actionevent);
        }

        HashMap _options;
        JComponent _component;

        /**
         * Builds the same label-to-value map as DSRangeComboControl, reading "i.value" and
         * optional "i.text" from 0 upward until the first missing index. A label that has an entry
         * in _labels is replaced by that translation.
         */
        protected DSCheckBoxControl(MapElem mapelem)
        {
            _options = new HashMap(5);
            String s;
            for(int i = 0; mapelem.hasChild(i + ".value"); i++)
            {
                try
                {
                    s = _labels.getStringWithException(mapelem.hasChild(i + ".text") ? mapelem.getChild(i + ".text").stringValue() : mapelem.getChild(i + ".value").stringValue());
                }
                catch(MissingResourceException missingresourceexception)
                {
                    s = mapelem.hasChild(i + ".text") ? mapelem.getChild(i + ".text").stringValue() : mapelem.getChild(i + ".value").stringValue();
                }
                _options.put(s, mapelem.getChild(i + ".value"));
            }

            // The captions are chosen from the labels after translation. A field whose labels are
            // "Yes" gets Yes/No, one with "True" gets True/False, and all others get On/Off.
            if(_options.containsKey("Yes"))
                _component = new MDCheckBox("Yes", "No");
            else
            if(_options.containsKey("True"))
                _component = new MDCheckBox("True", "False");
            else
            if(_options.containsKey("On"))
                _component = new MDCheckBox("On", "Off");
            else
                _component = new MDCheckBox("On", "Off");
            _component.setBackground(Color.white);
            ((MDCheckBox)_component).setBorder(BorderFactory.createLineBorder(Color.black));
            ((MDCheckBox)_component).addActionListener(this);
            add(_component);
        }
    }

    /**
     * Offers the named options as radio choices plus a free numeric value in the field's
     * start-to-end range.
     */
    class DSRadioSpinnerControl extends DSRangeComboControl
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            _dirty = true;
            // Initialized follows whether any choice or spinner value is selected. Events go to
            // this control's listeners first, then the primary-key notice, then checkAllFields.
            _initialized = _spinner.isSelectionMade();
            ActionListener actionlistener;
            for(Iterator iterator = _listeners.iterator(); iterator.hasNext(); actionlistener.actionPerformed(actionevent))
                actionlistener = (ActionListener)iterator.next();

            // getCurrentValue returns null when a named choice is selected that has no entry in
            // _options. In that case the field is reported as empty (code 3).
            if(_controlListeners.size() > 0)
                if(getCurrentValue() != null)
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(2);
                else
                    ((ControlListener)_controlListeners.elementAt(0)).notifyPrimaryKeyControl(3);
            SecurityTemplatePanel.this.checkAllFields();
        }

        public Element getCurrentValue()
        {
            // If the spinner is chosen, returns its number. Otherwise returns the option value for
            // the selected choice's label, which is null when nothing is selected.
            return _spinner.isSpinnerChosen() ? new IntegerElem(_spinner.getSpinnerValue()) : (Element)_options.get(_spinner.getSelectedChoice());
        }

        public void setCurrentValue(Element element)
        {
            if(element == null)
            {
                _spinner.clearSelection();
                _initialized = false;
            } else
            {
                // Any non-null value marks the control initialized, whether it matches a named
                // choice or only sets the spinner.
                _initialized = true;
                String s;
                for(Iterator iterator = _options.keySet().iterator(); iterator.hasNext();)
                {
                    s = (String)iterator.next();
                    if(element.intValue() == ((Element)_options.get(s)).intValue())
                    {
                        _spinner.setSelectedChoice(s);
                        return;
                    }
                }

                // No named option has this integer, so the value goes to the numeric spinner.
                _spinner.setSpinnerValue(element.intValue());
            }
        }

        public String toString()
        {
            if(isInitialized())
                return _spinner.isSpinnerChosen() ? String.valueOf(_spinner.getSpinnerValue()) : _spinner.getSelectedChoice();
            else
                return "--";
        }

        RadioSpinner _spinner;

        protected DSRadioSpinnerControl(MapElem mapelem)
        {
            super(mapelem);
            SortedLinkedList sortedlinkedlist = new SortedLinkedList();
            Object obj;
            for(Iterator iterator = _options.keySet().iterator(); iterator.hasNext(); sortedlinkedlist.add(obj))
                obj = iterator.next();

            int i = mapelem.getChild("start").intValue();
            int j = mapelem.getChild("end").intValue();
            int k = mapelem.getChild("default").intValue();
            // A default outside the range falls back to the start. With start 1, end 10 and
            // default 0, the spinner starts at 1.
            _spinner = new RadioSpinner(sortedlinkedlist, i, j, k < i || k > j ? i : k);
            _spinner.setBackground(Color.white);
            _spinner.setBorder(BorderFactory.createLineBorder(Color.black));
            _spinner.addActionListener(this);
            add(_spinner);
        }
    }

    /**
     * Base for controls that pick from numbered options. It builds _options, which maps each
     * display label to that option's value element.
     */
    class DSRangeComboControl extends Control
    {

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        HashMap _options;

        protected DSRangeComboControl(MapElem mapelem)
        {
            _options = new HashMap(5);
            String s;
            // Scans "0.value", "1.value", … and stops at the first gap. Each label is taken from
            // "i.text" when present, else from "i.value", and is translated through _labels when
            // it has an entry.
            for(int i = 0; mapelem.hasChild(i + ".value"); i++)
            {
                try
                {
                    s = _labels.getStringWithException(mapelem.hasChild(i + ".text") ? mapelem.getChild(i + ".text").stringValue() : mapelem.getChild(i + ".value").stringValue());
                }
                catch(MissingResourceException missingresourceexception)
                {
                    s = mapelem.hasChild(i + ".text") ? mapelem.getChild(i + ".text").stringValue() : mapelem.getChild(i + ".value").stringValue();
                }
                // Two options with the same label share one key, so the later option replaces the
                // earlier one.
                _options.put(s, mapelem.getChild(i + ".value"));
            }

        }
    }

    /**
     * Used for read-only, single-option and zero-width-range fields. Its constructor does not read
     * the field description and adds no child component.
     */
    class DSLabelControl extends Control
    {

        public void getUpdatedSettings(Hashtable hashtable, HashMap hashmap)
        {
        }

        DSLabelControl(MapElem mapelem)
        {
        }
    }

}
