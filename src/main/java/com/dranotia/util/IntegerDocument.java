package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class restricts user input to a component so that the resulting text
 * is a valid integer.
 *
 */
public class IntegerDocument extends PlainDocument
{
	/**
	 * Constructor
	 */
	public IntegerDocument ()
	{
		super ();
	}


	/**
	 * Overridden so that we can do validation on the data entered by the user.
	 */
	public void insertString (int offset, String str, AttributeSet a) throws BadLocationException
	{
		try
		{
			// insert the number at the current location.
			String intStr = (getText (0, offset) + str) + getText (offset, (getLength () - offset));
			Integer.parseInt (intStr);
			super.insertString (offset, str, a);
		}
		catch (NumberFormatException ex)
		{
		}
	}
}
