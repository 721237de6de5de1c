package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Label whose text is a resource lookup id resolved through LABELS. Text with newlines, "<b>" or
 * "<br>" is wrapped in HTML carrying the current font and enabled state.
 */
public class MVPLabel extends JLabel
{
    protected final static String EMPTY_STRING = "";
    
    protected final static LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    
    /**
     * Resolved once, when the class is loaded.
     */
    private final static String REQUIRED_FIELD_INDICATOR = LABELS.getString("RequiredFieldIndicator");

    protected String  _labelText;
    private String  _labelLookUpId;
    protected String  _unformattedLabelText;

    protected boolean _containsHTML;

    private boolean _displayMnemonic = true;

    private boolean _labelingRequiredField;

    /**
     * Constructor which allows you to specify the text, icon and horizontal
     * alignment for the label.
     * @param text
     * @param icon
     * @param horizontalAlignment
     */
    public MVPLabel(String text, Icon icon, int horizontalAlignment)
    {
        // The empty string keeps the lookup out of the superclass constructor. The real id goes
        // through setText only after this class's field initializers have run.
        super(EMPTY_STRING, icon, horizontalAlignment);
        
        setText(text);
    }

    /**
     * Constructor which allows you to specify the text, icon, horizontal
     * alignment and default field for the label.
     * @param text
     * @param icon
     * @param horizontalAlignment
     * @param defaultField
     */
    public MVPLabel(String text, Icon icon, int horizontalAlignment,
                    Component defaultField)
    {
        this(text, icon, horizontalAlignment);
        
        if (defaultField != null)
        {
            setLabelFor(defaultField);
            
            // defaultField must be a JComponent, or this cast throws ClassCastException.
            AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(text, false, (JComponent) defaultField);
        }
    }

    /**
     * Constructor which allows you to specify the text and horizontal alignment
     * for the label.
     * @param text
     * @param horizontalAlignment
     */
    public MVPLabel(String text, int horizontalAlignment)
    {
        this(text, null, horizontalAlignment);
    }

    /**
     * Constructor which allows you to specify the text, horizontal alignment
     * and default field for the label.
     * @param text
     * @param horizontalAlignment
     * @param defaultField
     */
    public MVPLabel(String text, int horizontalAlignment, Component defaultField)
    {
        this(text, null, horizontalAlignment, defaultField);
    }

    /**
     * Constructor which allows you to specify the text for the label.
     * @param text
     */
    public MVPLabel(String text)
    {
        this(text, null, JLabel.LEADING);
    }

    /**
     * Constructor which allows you to specify the text for the label.
     * 
     * @param text
     *            the text to display for the label.
     * @param displayMnemonic
     *            whether or not to display a mnemonic for the label.
     */
    public MVPLabel(String text, boolean displayMnemonic)
    {
        // _displayMnemonic is assigned before setText so that the first update already respects
        // it.
        super(EMPTY_STRING, null, JLabel.LEADING);
        
        _displayMnemonic = displayMnemonic;
        
        setText(text);
    }

    /**
     * Constructor which allows you to specify the text and the default field
     * for the label.
     * @param text
     * @param defaultField
     */
    public MVPLabel(String text, Component defaultField)
    {
        this(text, null, JLabel.LEADING, defaultField);
    }

    /**
     * Constructor which allows you to specify the icon and horizontal
     * alignment for the label.
     * @param icon
     * @param horizontalAlignment
     */
    public MVPLabel(Icon icon, int horizontalAlignment)
    {
        this(null, icon, horizontalAlignment);
    }

    /**
     * Constructor which allows you to specify the icon, horizontal alignment
     * and default field for the label.
     * @param icon
     * @param horizontalAlignment
     * @param defaultField
     */
    public MVPLabel(Icon icon, int horizontalAlignment, Component defaultField)
    {
        this(null, icon, horizontalAlignment, defaultField);
    }

    /**
     * Constructor which allows you to specify the icon for the label.
     * @param icon
     */
    public MVPLabel(Icon icon)
    {
        this(null, icon, JLabel.CENTER);
    }

    /**
     * Constructor which allows you to specify the icon and the default field
     * for the label.
     * @param icon
     * @param defaultField
     */
    public MVPLabel(Icon icon, Component defaultField)
    {
        this(null, icon, JLabel.CENTER, defaultField);
    }
    
    /**
     * Constructor which allows you to specify the icon and the accessible text
     * for the label.
     * @param icon
     * @param accessibleText
     */
    public MVPLabel(Icon icon, String accessibleText)
    {
        super(EMPTY_STRING, icon, JLabel.CENTER);
       
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(accessibleText, false, this);
    }

    /** Constructor */
    public MVPLabel()
    {
        this(EMPTY_STRING, null, JLabel.LEADING);
    }

    /**
     * Constructor which allows you to specify the default field for the label.
     * @param defaultField
     */
    public MVPLabel(Component defaultField)
    {
        this(EMPTY_STRING, null, JLabel.LEADING, defaultField);
    }

    /**
     * The HTML form bakes in the gray colour for disabled labels, so it has to be rebuilt when the
     * enabled state changes.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        
        if (_containsHTML)
        {
            update();
        }
    }

    /**
     * The HTML form bakes in the font face, bold and italic, so a font change needs a rebuild.
     */
    @Override
    public void setFont(Font font)
    {
        super.setFont(font);
        
        if (_containsHTML)
        {
            update();
        }
    }

    @Override
    public void setIcon(Icon icon)
    {
        super.setIcon(icon);
        
        if (_containsHTML)
        {
            update();
        }
    }

    @Override
    public void setLabelFor(Component defaultField)
    {
        super.setLabelFor(defaultField);
        
        // Uses whatever lookup id is current. After setTextLiteral that id is null.
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(_labelLookUpId, false, (JComponent) defaultField);
    }

    /**
     * Sets the displayed text directly, skipping lookup, the required-field indicator and HTML
     * wrapping. The next update overwrites it.
     */
    public void superSetText(String text)
    {
        super.setText(text);
    }
    
    /**
     * Programmatically set a label. This means the text will be used instead of the value of the
     * resource string.
     */
    public void setTextLiteral(String text)
    {
        // set the labelLookUpId to null because we are setting the text without using the
        // value of the resource string.
        _labelLookUpId = null;
        _labelText = text;
        _unformattedLabelText = text;
        _containsHTML = false;
        
        update();
    }
    
    @Override
    public void setText(String labelLookUpId)
    {
        _labelText = EMPTY_STRING;

        _labelLookUpId = labelLookUpId;
        
        if (!EMPTY_STRING.equals(_labelLookUpId))
        {
            _labelText = LABELS.getString(_labelLookUpId);
            
            this._unformattedLabelText = _labelText;
        }
        _containsHTML = false;

        update();
    }

    /**
     * The resource string is a MessageFormat pattern. For example, "{0} of {1}" with {3, 10} gives
     * "3 of 10". The formatted result is stored as the unformatted text, so later rebuilds reuse
     * it without the arguments.
     */
    public void format(String labelLookUpId, Object[] arguments)
    {
        _labelText = EMPTY_STRING;

        _labelLookUpId = labelLookUpId;
        
        if (!EMPTY_STRING.equals(_labelLookUpId))
        {
            String unformattedText = LABELS.getString(_labelLookUpId);
            
            MessageFormat format = new MessageFormat(unformattedText);
            
            _labelText = format.format(arguments);
            
            this._unformattedLabelText = _labelText;
        }
        _containsHTML = false;

        update();
    }

    protected void update()
    {
        // Nothing is displayed while there is no font yet (as during superclass construction) or
        // no text, or when the text begins or ends with "***". The previous text then stays on
        // screen.
        if (getFont() != null && _unformattedLabelText != null && !_unformattedLabelText.startsWith("***") && !_unformattedLabelText.endsWith("***"))
        {   
            // Every rebuild starts again from the unformatted text, so the indicator and the HTML
            // wrapper are never applied twice.
            _labelText = _unformattedLabelText;

            if (_labelingRequiredField)
            {
                _labelText = REQUIRED_FIELD_INDICATOR + _labelText;
            }

            findAndConvertHTML();

            if (_containsHTML)
            {
                // For example, a bold "Dialog" font on a disabled label gives <html><font
                // face="Dialog" color="gray"><b>text</b></font></html>.
                _labelText = "<html><font face=\"" + getFont().getName() + "\"" + (isEnabled() == true ? "" : " color=\"gray\"")  + ">" + (getFont().isBold() == true ? "<b>" : "")
                            + (getFont().isItalic() == true ? "<i>" : "") + _labelText
                            + (getFont().isItalic() == true ? "</i>" : "")
                            + (getFont().isBold() == true ? "</b>" : "") + "</font></html>";
            }
            
            super.setText(_labelText);
            
            if (_displayMnemonic)
            {           
                // After setTextLiteral the id passed here is null.
                AccessibilityHelperFactory.getAccessibilityHelper().setMnemonic(_labelLookUpId, this);
            }
        }
    }

    /**
     * StringTokenizer drops empty tokens, so "a\n\nb" becomes "a<br>b" and leading or trailing
     * newlines vanish. The text setters clear _containsHTML before the rebuild sets it again.
     */
    private void findAndConvertHTML()
    {
        StringBuffer newLabelText = new StringBuffer();

        // search for \n and replace with <br>"
        if (_labelText.indexOf('\n') != -1)
        {
            StringTokenizer st = new StringTokenizer(_labelText, "\n");
            while (st.hasMoreTokens())
            {
                newLabelText.append(st.nextToken());
                newLabelText.append(st.hasMoreTokens() ? "<br>" : "");
            }
            _labelText = newLabelText.toString();
        }

        if (_labelText.indexOf("<b>") != -1 || _labelText.indexOf("<br>") != -1)
        {
            _containsHTML = true;
        }
    }

    /**
     * Return whether or not the text is going to be labeled as a required
     * field.
     */
    public boolean isLabelingRequiredField()
    {
        return _labelingRequiredField;
    }

    /**
     * Set the flag for whether or not this MVPLabel is part of a required field.
     */
    public void setLabelingRequiredField(boolean requiredField)
    {
        // Rebuilds at once so the indicator is added or removed immediately.
        _labelingRequiredField = requiredField;

        update();
    }
}
