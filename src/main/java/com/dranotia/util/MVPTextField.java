/*
 * A JTextField subclass whose five constructors each pass their arguments unchanged to the
 * matching JTextField constructor, adding no fields, listeners or overrides of its own.
 */
package com.dranotia.util;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 *
 * @see      JTextField
 * 
 */
public class MVPTextField extends JTextField
{
    public MVPTextField()
    {
        super();
    }
    
    public MVPTextField(String text)
    {
        super(text);
    }

    public MVPTextField(int columns)
    {
        super(columns);
    }
    
    public MVPTextField(String text, int columns)
    {
        super(text, columns);
    }
    
    public MVPTextField(Document doc, String text, int columns)
    {
        super(doc, text, columns);
    }

}
