package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// Document that rejects text starting with a space at the first position
// => the entered value cannot begin with whitespace
public class WhitespaceFilterDocument extends PlainDocument
{
    @Override
    public void insertString( int offset, String text, AttributeSet att )
    	throws BadLocationException 
    {
		// Only a space at offset 0 is rejected. The exception drops the whole inserted string, so
		// a paste beginning with a space inserts nothing.
		if ( ( offset == 0) && ( text.startsWith( " " ) ) )
			throw new BadLocationException( "Whitespace character not allowed in first position", offset );
		super.insertString( offset, text, att );
    }
}
