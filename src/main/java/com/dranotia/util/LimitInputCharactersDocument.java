package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class is used to restrict the number of characters that a user may enter into a document.  
 *
 */
public class LimitInputCharactersDocument extends PlainDocument
{
	int _characterLimits;


	/**
	 * Constructor
	 */	
	public LimitInputCharactersDocument (int characterLimits)
	{
		super ();
		_characterLimits = characterLimits;
	}


	/**
	 * Set the maximum number of characters that the document can contain.	
	 */	
	public void setLimit (int characterLimits)
	{
		_characterLimits = characterLimits;
	}


	// rejects insertions that would exceed the character limit
	public void insertString (int offset, String str, AttributeSet a) throws BadLocationException
	{
		// check to see if we are exceeding the limit.
		if (((str != null) &&  ((str.length() + getLength ()) > _characterLimits))) 
		{
			throw new BadLocationException ("Location beyond limit", offset);
		}

		super.insertString (offset, str, a);
	}

}
