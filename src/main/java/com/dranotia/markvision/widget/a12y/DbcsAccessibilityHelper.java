package com.dranotia.markvision.widget.a12y;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * This class is used to set accessibility information for DBCS languages such a 
 * Japanese, Korean, etc.  
 */
public class DbcsAccessibilityHelper extends AccessibilityHelper {
    private static final DbcsAccessibilityHelper INSTANCE = new DbcsAccessibilityHelper();

    private static final String BELL_KEY = "/007";

    /**
     * This method returns a reference to the single instance of this class.
     * 
     * @return the single instance of this class.
     */
    public static DbcsAccessibilityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor to maintain a singleton.
     */
    private DbcsAccessibilityHelper() {
        // do nothing
    }

    /**
     * Mnemonics are implemented by adding the upper-cased mnemonic character in parentheses to the label. If the
     * label contains a BELL INDEX (/007) key, that key is replaced with the mnemonic. Otherwise, when an item is a
     * JMenuItem, the mnemonic is inserted before the ellipsis (...) if there is one. In all other cases the
     * mnemonic is appended to the end of the string.
     * {@inheritDoc}
     */
    @Override
    public void setMnemonic(String labelProperty, JComponent component) {
        StringBuffer buffer = new StringBuffer(getComponentLabel(component));
        String mnemonic = getString(labelProperty, "Mnemonic");

        if (mnemonic != null) {
            int mnemonicIndex = -1;
            char mnemonicChar = mnemonic.charAt(0);

            String order = "(" + Character.toUpperCase(mnemonicChar)
                    + ")";
            boolean menuItem = component instanceof JMenuItem;

            // If the label has the escape sequence in it, it is replaced
            // with the mnemonic
            if ((mnemonicIndex = buffer.indexOf(BELL_KEY)) != -1) {
                buffer.replace(mnemonicIndex, mnemonicIndex + 4, order);
            }
            // Otherwise a menu item gets the mnemonic before its ellipsis
            // or at the end of the label
            else if (menuItem) {
                if ((mnemonicIndex = buffer.indexOf("...")) != -1) {
                    buffer.insert(mnemonicIndex, order);
                } else {
                    buffer.append(order);
                }
            } else {
                // Other components get the mnemonic appended to the label
                buffer.append(order);
            }

            setComponentLabel(component, buffer.toString());
            setComponentMnemonic(component, mnemonicChar);

            mnemonicIndex = extractMnemonicDisplayIndex(mnemonic);

            if (mnemonicIndex != -1) {
                setComponentMnemonicIndex(component, mnemonicIndex);
            }
        }
        // Mnemonic not specified
        else {
            removeBellKey(component, buffer);
        }
    }

    /**
     * Removes the bell key from the component's label when no mnemonic is being set.
     * @param component the component associated with this label resource.
     */
    @Override
    void notSettingMnemonic(JComponent component) {
        StringBuffer buffer = new StringBuffer(getComponentLabel(component));
        removeBellKey(component, buffer);
    }

    /**
     * Removes the bell key if it exists on the component text.
     * 
     * @param component the component to update.
     * @param buffer the StringBuffer representing the string to change
     */
    private void removeBellKey(JComponent component, StringBuffer buffer) {
        int mnemonicIndex = buffer.indexOf(BELL_KEY);
        
        if (mnemonicIndex != -1) {
            // Remove any bell index since no mnemonic is specified
            buffer.delete(mnemonicIndex, mnemonicIndex + 4).toString();
    
            setComponentLabel(component, buffer.toString());
        }
    }

}
