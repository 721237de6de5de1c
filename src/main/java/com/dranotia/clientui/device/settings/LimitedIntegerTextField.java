package com.dranotia.clientui.device.settings;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * This class is a specialized text field which restricts keyboard input to
 * integers only, either positive or negative.
 */
public class LimitedIntegerTextField extends JTextField {
    
    private int limit;
    private boolean upperCase;

    /* --------------------------------------------------
       CONSTRUCTOR
       -------------------------------------------------- */
    public LimitedIntegerTextField(int limit) {
    	this(limit,false);
    }

    LimitedIntegerTextField(int limit,boolean upperCase) {
    	this.upperCase = upperCase;
    	this.limit = limit;
    	addFocusListener(new FocusAdapter()
    			{
    		        // Selecting all on focus lets typing replace the value. Losing focus clears
    		        // the selection and upper-cases the text when that flag is set.
    		        public void focusGained(FocusEvent e) {selectAll();}
    		        public void focusLost(FocusEvent e) {
    		            select(0,0);
    		            if (LimitedIntegerTextField.this.upperCase)
    		            	setText(getText().toUpperCase());
    		        }
    			});
    }
    
    /**
     * Creates the document for the text component.
     */
    protected Document createDefaultModel()
    {
        return new TextDocument();
    }

    /* --------------------------------------------------
       INNER CLASSES
       -------------------------------------------------- */
    public class TextDocument extends PlainDocument {

        protected TextDocument() {
        }

        /**
         * This method validates the input
         */
        public void insertString(int offs, String str, AttributeSet a) 
        throws BadLocationException {
            // Every insert is accepted or rejected whole, never truncated. With limit 3 and "12"
            // present, "3" is accepted but "34" is dropped.
            if(null == str)
                return;

            // A lone minus sign is accepted only at offset 0. Any other insert must parse as an
            // int as a whole, so "12a", or a digit string beyond the int range, is dropped.
            if(!str.equals("-") || offs != 0)
            {
                try
                {
                    Integer.parseInt(str);
                }
                catch(NumberFormatException ex)
                {
                    return;
                }
            }

            // The resulting text may carry a sign only at its start.
            String result = getText(0, offs) + str + getText(offs, getLength() - offs);
            if(!result.matches("[-+]?\\p{Nd}*"))
                return;

            //The field has a limit so restrict input if length of
            //the content that would result from this operation
            //exceeds the fix width of this field.
            if(limit >= getLength() + str.length())
                super.insertString(offs, str, a);
        }
    }
}
