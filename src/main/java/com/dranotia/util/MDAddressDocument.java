package com.dranotia.util;

import javax.swing.text.BadLocationException;

/**
 * Every check here also accepts text exactly equal to the "EditHere" label.
 */
public class MDAddressDocument extends AddressDocument
{
	public MDAddressDocument(boolean allowHostname, boolean allowIP, boolean allowIPX, boolean allowIfGroupName)
	{
		super(allowHostname, allowIP, allowIPX, allowIfGroupName);
	}
	
	public MDAddressDocument(boolean allowHostname, boolean allowIP, boolean allowIPX)
	{
		super(allowHostname, allowIP, allowIPX);
	}
	
	public MDAddressDocument()
	{
		super();
	}
	
	/**
	 * Determines if the <code>String</code> in the document can represent a hostname
	 * or is the "EditHere" placeholder label.
	 * @return <code>true</code> if the string can represent a hostname, <code>false</code> otherwise
	 */
	public boolean isValidHostName()
	{
		boolean valid = false;
		
		try
		{
			// The label is looked up on every call, and text equal to it is valid without running
			// the hostname check.
			valid = getText(0, getLength()).equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) || super.isValidHostName();
		}
		catch(BadLocationException e)
		{
			valid = false;
		}
		
		return valid;
	}

	/**
	 * Determines if the <code>String</code> in the document can represent a valid IP address
	 * or is the "EditHere" placeholder label.
	 * @return <code>true</code> if the string can represent a valid IP address, <code>false</code> otherwise
	 */
	public boolean isValidIP()
	{
		boolean valid = false;
		
		try
		{
			// A BadLocationException makes the result false, and so does text that is neither the
			// label nor a valid IP address.
			valid = getText(0, getLength()).equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) || super.isValidIP();
		}
		catch(BadLocationException e)
		{
			valid = false;
		}
		
		return valid;
	}

	/**
	 * Determines if the <code>String</code> in the document can represent a valid IPX address
	 * or is the "EditHere" placeholder label.
	 * @return <code>true</code> if the string can represent a valid IPX address, <code>false</code> otherwise
	 */
	public boolean isValidIPX()
	{
		boolean valid = false;
		
		try
		{
			valid = getText(0, getLength()).equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) || super.isValidIPX();
		}
		catch(BadLocationException e)
		{
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Determines if the <code>String</code> can represent a hostname.
	 * @param str the string to be evaluated
	 * @return <code>true</code> if the string can represent a hostname, <code>false</code> otherwise
	 */
	protected boolean checkHostName(String str)
	{
		// The same label exception applies to checks on any given string, not just the whole
		// document.
		return str.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) || super.checkHostName(str);
	}
	
	/**
	 * Determines if the <code>String</code> can represent a valid IP address.
	 * @param str the string to be evaluated
	 * @return <code>true</code> if the string can represent a valid IP address, <code>false</code> otherwise
	 */
	protected boolean checkIP(String str, boolean partial)
	{
		// partial is passed on unchanged; only the full label text is exempt, not a prefix of it.
		return str.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) || super.checkIP(str, partial);
	}
	
	/**
	 * Determines if the <code>String</code> can represent a valid IPX address.
	 * @param str the string to be evaluated
	 * @return <code>true</code> if the string can represent a valid IPX address, <code>false</code> otherwise
	 */
	protected boolean checkIPX(String str)
	{
		return str.equals(LabelResourceManager.getLabelResource("Label").getString("EditHere")) || super.checkIPX(str);
	}
}
