package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MACAddressDocument extends PlainDocument
{
	/**
	 * Overrides <code>PlainDocument.insertString</code> so that the <code>String</code> to be inserted is validated.
	 * @param pos the position at which to start inserting the new <code>String</code>
	 * @param str the <code>String</code> to be inserted
	 * @param att the attributes to be associated with the inserted <code>String</code>
	 * @see javax.swing.text.PlainDocument#insertString
	 */
	public void insertString(int pos, String str, AttributeSet att) throws BadLocationException
	{
		// The text is checked as it would read after the insert, and an invalid insert is dropped
		// without an error.
		String newString = getText(0, pos) + str + getText(pos, getLength() - pos);
		
		if(checkAddress(newString))
		{
			super.insertString(pos, str, att);
		}
	}
	
	/**
	 * Determines if the <code>String</code> in the document can represent a valid MAC address.
	 * @return <code>true</code> if the string can represent a valid MAC address, <code>false</code> otherwise
	 */
	public boolean isValid()
	{
		boolean valid = false;
		
		try
		{
			String str = getText(0, getLength());
			valid = checkAddress(str);
			
			// Without a '*' the address must have exactly 12 characters; with one, any length up
			// to 12 passes. Example: "0012AB*" is valid, "0012AB" is not.
			if(str.indexOf("*") == -1)
			{
				if(str.length() != 12)
					valid = false;
			}
			
			// Twelve zeros is rejected even though it passes the character check.
			if(str.equals("000000000000"))
				valid = false;
		}
		catch(BadLocationException e)
		{
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Determines if the <code>String</code> can represent a valid MAC address.
	 * @param str the string to be evaluated
	 * @return <code>true</code> if the string can represent a valid MAC address, <code>false</code> otherwise
	 */
	protected boolean checkAddress(String str)
	{
		boolean valid = true;
		
		// More than 12 characters is rejected. Otherwise each character must be a hex digit, '?'
		// or '*', so an empty string passes.
		if(str.length() > 12)
			valid = false;
		
		if(valid)
		{
			char[] chars = str.toCharArray();
			
			for(int i = 0; i < chars.length && valid; i++)
			{
				valid = "0123456789ABCDEFabcdef?*".indexOf(chars[i]) != -1;
			}
		}
		
		return valid;
	}
}
