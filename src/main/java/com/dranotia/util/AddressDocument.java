package com.dranotia.util;

import java.text.StringCharacterIterator;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document customized class for text fields containing IP or hostname
 * addresses.
 */
public class AddressDocument extends PlainDocument
{
    /**
     * These flags select the rules applied by insertString and the validators. They are set only
     * by the constructor.
     */
    boolean _checkIP, _checkIPHostname, _checkIPX, _allowWildcards;

    /**
     * Creates an instance of the <code>AddressDocument</code>
     * @param checkIP true if the validation should check for IP address
     * @param checkIPHostname true if the validation should check for hostname address
     * @param checkIPX true if the validation should check for IPX address
     * @param allowWildcards true if the validation should allow wildcards
     */
    public AddressDocument(boolean checkIP, boolean checkIPHostname, boolean checkIPX, boolean allowWildcards)
    {
        _checkIP = checkIP;
        _checkIPHostname = checkIPHostname;
        _checkIPX = checkIPX;
        _allowWildcards = allowWildcards;
    }

    /**
     * Creates an instance of the <code>AddressDocument</code> with wildcards disallowed
     * @param checkIP true if the validation should check for IP address
     * @param checkIPHostname true if the validation should check for hostname address
     * @param checkIPX true if the validation should check for IPX address
     */
    public AddressDocument(boolean checkIP, boolean checkIPHostname, boolean checkIPX)
    {
        this(checkIP, checkIPHostname, checkIPX, false);
    }

    /**
     * Creates an instance of the <code>AddressDocument</code> with wildcards disallowed
     * and all address types checked
     */
    public AddressDocument()
    {
        this(true, true, true, false);
    }

    /**
     * Normalizes an address which may be a range or a wildcard mask: a range is
     * ordered ascending and trailing wildcards are turned into a mask suffix.
     * @return null if the text cannot be read, otherwise the normalized address
     */
    public String getValidatedTextForIP()
    {
        try
        {
            String addressString = getText(0, getLength());
            // Normalization applies only when IP checking and wildcards are both enabled and the
            // whole text is a complete address. Otherwise the text is returned as typed.
            if (_checkIP && isValidIP() && _allowWildcards)
            {
                // only worry about dashes at this point
                int dash = addressString.indexOf('-');
                if (dash != -1)
                {
                    // Each side of a range is parsed in its own document with wildcards off, so
                    // only plain four-octet addresses reach the padding below.
                    AddressDocument leftDoc = new AddressDocument(true, true, false);
                    AddressDocument rightDoc = new AddressDocument(true, true, false);
                    leftDoc.insertString(0, addressString.substring(0, dash), null);
                    rightDoc.insertString(0, addressString.substring(dash + 1), null);
                    if (leftDoc.isValidIP() && rightDoc.isValidIP())
                    {
                        StringBuffer leftAddrBuffer = new StringBuffer(leftDoc.getText(0, leftDoc.getLength()));
                        StringBuffer rightAddrBuffer = new StringBuffer(rightDoc.getText(0, rightDoc.getLength()));
                        // add zeros to addresses
                        for (int i = 0; i < 3; i++)
                        {
                            // Octet i starts at i*4 because earlier octets are already three wide.
                            // A dot at offset 1 means one digit, and the second check adds the
                            // remaining zero.
                            if (leftAddrBuffer.charAt(i * 4 + 1) == '.')
                            {
                                leftAddrBuffer.insert(i * 4, '0');
                            }
                            if (leftAddrBuffer.charAt(i * 4 + 2) == '.')
                            {
                                leftAddrBuffer.insert(i * 4, '0');
                            }
                        }
                        // The last octet has no trailing dot, so it is padded at its start, offset
                        // 12, until the total is 15 characters.
                        while (leftAddrBuffer.length() < 15)
                        {
                            leftAddrBuffer.insert(12, '0');
                        }
                        for (int i = 0; i < 3; i++)
                        {
                            if (rightAddrBuffer.charAt(i * 4 + 1) == '.')
                            {
                                rightAddrBuffer.insert(i * 4, '0');
                            }
                            if (rightAddrBuffer.charAt(i * 4 + 2) == '.')
                            {
                                rightAddrBuffer.insert(i * 4, '0');
                            }
                        }
                        while (rightAddrBuffer.length() < 15)
                        {
                            rightAddrBuffer.insert(12, '0');
                        }
                        // rearrange if right is numerically less than left
                        if (leftAddrBuffer.toString().compareTo(rightAddrBuffer.toString()) > 0)
                        {
                            return addressString.substring(dash + 1) + "-" +
                                    addressString.substring(0, dash);
                        }
                    }
                    // If either side is not a complete address, the range is returned unchanged.
                    return addressString;
                }
                else
                {
                    // replace asterisks with zeros
                    addressString = addressString.replace('*', '0');
                    // if '/' in there, we dont care
                    if (addressString.indexOf('/') != -1)
                    {
                        // An explicit mask is kept as given, but its wildcards have already become
                        // zeros.
                        return addressString;
                    }
                    // fill in missing octets with zeros so the address has four octets
                    while (addressString.length() - addressString.replace(".", "").length() < 3)
                    {
                        addressString += ".0";
                    }
                    // add default mask depending on trailing zeros
                    if (addressString.equals("0.0.0.0"))
                    {
                        return addressString + "/0";
                    }
                    else if (addressString.endsWith(".0.0.0"))
                    {
                        return addressString + "/8";
                    }
                    else if (addressString.endsWith(".0.0"))
                    {
                        return addressString + "/16";
                    }
                    else if (addressString.endsWith(".0"))
                    {
                        return addressString + "/24";
                    }
                    else
                    {
                        return addressString;
                    }
                }
            }
            else
            {
                return addressString;
            }
        } catch (BadLocationException e)
        {
        }

        // null is returned only when the document text cannot be read.
        return null;
    }

    /**
     * The text is rebuilt as it would read after the insertion and inserted only if an enabled
     * address type accepts it. Rejected input is dropped without an error. The checks accept
     * partial addresses so typing can continue.
     */
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
        /**
         * only insert if the resulting text is still acceptable for one of the checked address types
         */
        String tempText = getText(0, offs) + str + getText(offs, getLength() - offs);
        if ((_checkIP && checkIP(tempText, _allowWildcards)) ||
                (_checkIPX && checkIPX(tempText)) ||
                (_checkIPHostname && checkHostName(tempText)))
        {
            super.insertString(offs, str, a);
        }

    }

    /**
     * Is valid hostname.
     * @return true if valid, false otherwise
     */
    public boolean isValidHostName()
    {
        String name = null;
        try
        {
            name = getText(0, getLength());
            // checkHostName accepts partial names, so a complete one must also be non-empty and
            // must not end in '-', '_' or '.'.
            return checkHostName(name) && name.length() > 0 &&
                    name.charAt(name.length() - 1) != '-' &&
                    name.charAt(name.length() - 1) != '_' &&
                    name.charAt(name.length() - 1) != '.';
        } catch (BadLocationException ble)
        {
            return false;
        }
    }

    /**
     * Is a valid IP address.
     * @return true if valid, false otherwise
     */
    public boolean isValidIP()
    {
        String addr = null;
        try
        {
            addr = getText(0, getLength());
            // With '.' and '-' as delimiters, a single address has 4 tokens and a range has 8. A
            // '*' skips the count, so "10.*" passes.
            StringTokenizer tokens = new StringTokenizer(addr, ".-");

            // A trailing '.', '/' or '-' marks an unfinished entry.
            return checkIP(addr, _allowWildcards) && addr.length() > 0 &&
                    addr.charAt(addr.length() - 1) != '.' &&
                    addr.charAt(addr.length() - 1) != '/' &&
                    addr.charAt(addr.length() - 1) != '-' &&
                    (addr.indexOf('*') != -1 || tokens.countTokens() == 4 || tokens.countTokens() == 8);
        } catch (BadLocationException ble)
        {
            return false;
        }
    }

    public boolean isValidIPX()
    {
        String addr = null;
        try
        {
            addr = getText(0, getLength());
            if (!checkIPX(addr))
            {
                return false;
            }
            String net, node;
            int colon = addr.indexOf(':');

            net = colon != -1 ? addr.substring(0, colon) : addr;
            int len = net.length();

            // With wildcards on and no '*', the network must be exactly 8 or 12 characters. With
            // wildcards off, any non-empty network passes.
            if (net.length() == 0 || (_allowWildcards && net.indexOf('*') == -1 && len != 8 && len != 12))
            {
                return false;
            }

            if (colon == -1)
            {
                return true;
            }

            // The node must be exactly 12 characters unless it contains '*'.
            node = addr.substring(colon + 1);
            if (node.indexOf('*') != -1 || node.length() == 12)
            {
                return true;
            }

            return false;
        } catch (BadLocationException ble)
        {
        }

        return false;
    }

    /**
     * Perform check on valid syntax of a (possibly partial) hostname
     * @return <code>true</code> if valid hostname else <code>false</code>
     */
    protected boolean checkHostName(String name)
    {
        // This rejects any label that ends in '-' or '_' before a dot.
        if (name.indexOf("-.") != -1 || name.indexOf("_.") != -1)
        {
            return false;
        }
        // An empty string or a trailing dot still returns true, so partial names pass.
        boolean lastWasDot = false;
        StringTokenizer parser = new StringTokenizer(name, ".", true);
        for (int tokIndex = 0; parser.hasMoreTokens(); tokIndex++)
        {
            String token = parser.nextToken();
            if (token.equals("."))
            {
                if (tokIndex == 0)
                {
                    return false;
                }
                else if (lastWasDot)
                {
                    return false;
                }
                else
                {
                    lastWasDot = true;
                }
            }
            else
            {
                // reject doubled or mixed '-' and '_'
                if (token.indexOf("--") != -1 ||
                        token.indexOf("__") != -1 ||
                        token.indexOf("-_") != -1 ||
                        token.indexOf("_-") != -1)
                {
                    return false;
                }

                lastWasDot = false;
                // check char by char
                StringCharacterIterator iterator = new StringCharacterIterator(token);
                // Only ASCII letters, digits, '-' and '_' are accepted, plus '*' and '?' when
                // wildcards are allowed.
                for (char charval = iterator.first(); charval != StringCharacterIterator.DONE; charval = iterator.next())
                {
                    boolean uppercase = charval >= 'A' && charval <= 'Z',
                            lowercase = charval >= 'a' && charval <= 'z',
                            digit = charval >= '0' && charval <= '9',
                            wildcard = _allowWildcards && (charval == '*' || charval == '?');
                    if (!uppercase && !lowercase && !digit && charval != '-' && charval != '_' && !wildcard)
                    {
                        return false;
                    }
                }
                // A label may not start with '-' or '_'.
                if (token.charAt(0) == '-' || token.charAt(0) == '_')
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Perform check on valid syntax and valid content of IP string 0-255
     * @return <code>true</code> if valid IP else <code>false</code>
     */
    protected boolean checkIP(String addr, boolean maskOk)
    {
        int dash = addr.indexOf('-');
        // A range may contain only one dash. Each side is checked with maskOk false, so it may not
        // hold wildcards, a mask or another dash.
        if (maskOk && dash != -1)
        {
            // only a single dash is allowed
            if (dash != addr.lastIndexOf('-'))
            {
                return false;
            }
            // check left and right sides of dash separately, recursive
            else if (!checkIP(addr.substring(0, dash), false) ||
                    !checkIP(addr.substring(dash + 1), false))
            {
                return false;
            }
        }
        else
        {
            boolean lastWasDot = false;
            StringTokenizer parser = new StringTokenizer(addr, "./", true);
            // The loop reads at most 7 tokens, which is four octets and three dots; anything after
            // is handled below. Short text such as "192.168" passes as partial.
            for (int tokIndex = 0; parser.hasMoreTokens() && tokIndex < 7; tokIndex++)
            {
                String token = parser.nextToken();
                if (token.equals("."))
                {
                    if (tokIndex == 0)
                    {
                        return false;
                    }
                    else if (lastWasDot)
                    {
                        return false;
                    }
                    else
                    {
                        lastWasDot = true;
                    }
                }
                else
                {
                    // "00" is rejected, and octets are at most three characters long.
                    if (token.equals("00"))
                    {
                        return false;
                    }
                    if (token.length() > 3)
                    {
                        return false;
                    }
                    lastWasDot = false;
                    if (maskOk)
                    {
                        // Wildcards count as zero for the range check, so "2*" is checked as 20.
                        token = token.replace('*', '0').replace('?', '0');
                    }
                    try
                    {
                        int intval = Integer.parseInt(token);
                        if (intval < 0 || intval > 255)
                        {
                            return false;
                        }
                    } catch (NumberFormatException nfe)
                    {
                        return false;
                    }
                }
            }

            // After a full address only "/" may follow, and only when the text holds no wildcards.
            // The prefix must be 0 to 32, and a bare trailing "/" passes as partial. A '/' before
            // the fourth octet fails parseInt in the loop.
            if (parser.hasMoreTokens() && maskOk)
            {
                if (!parser.nextToken().equals("/") || addr.indexOf('*') != -1 || addr.indexOf('?') != -1)
                {
                    return false;
                }
                else if (parser.hasMoreTokens())
                {
                    try
                    {
                        int intval = Integer.parseInt(parser.nextToken());
                        if (intval < 0 || intval > 32)
                        {
                            return false;
                        }
                    } catch (NumberFormatException nfe)
                    {
                        return false;
                    }
                }
            }
            // This rejects a fifth octet when masks are not allowed.
            if (parser.hasMoreTokens())
            {

                // no tokens may follow the address and its mask
                return false;
            }
        }

        return true;
    }

    protected boolean checkIPX(String addr)
    {
        if (addr.indexOf(':') != -1)
        {
            int colon = addr.indexOf(':');
            int asterick = addr.indexOf('*');
            // Only one colon is allowed, and not first. The network may be at most 8 characters
            // and the node at most 12. With wildcards on and no '*' in the network, the network
            // must be exactly 8 characters.
            if (colon != addr.lastIndexOf(':') || colon == 0 ||
                    (_allowWildcards && (asterick == -1 || asterick > colon) && colon != 8) ||
                    colon > 8 || addr.length() - colon > 13)
            {
                return false;
            }
        }
        else if (addr.length() > 12)
        {
            return false;
        }

        String plusOrQuestion = _allowWildcards ? "*?" : "";
        String allowedChars = "0123456789ABCDEFabcdef:" + plusOrQuestion;
        // The text is lowercased before checking, so case does not matter. '*' and '?' are
        // accepted only with wildcards on.
        StringCharacterIterator iterator = new StringCharacterIterator(addr.toLowerCase());
        for (char ch = iterator.first(); ch != StringCharacterIterator.DONE; ch = iterator.next())
        {
            if (allowedChars.indexOf(ch) == -1)
            {
                return false;
            }
        }

        return true;
    }
}
