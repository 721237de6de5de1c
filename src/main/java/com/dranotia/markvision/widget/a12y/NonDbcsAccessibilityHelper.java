package com.dranotia.markvision.widget.a12y;

import javax.swing.JComponent;

/**
 * This class is used to handle keyboard access for all non-DBCS languages such as English, French, German, etc.
 */
public final class NonDbcsAccessibilityHelper extends AccessibilityHelper {
    /**
     * Single instance of ourself
     */
    private static final NonDbcsAccessibilityHelper INSTANCE = new NonDbcsAccessibilityHelper();

    /**
     * This method returns a reference to the single instance of this class.
     * 
     * @return the single instance of this class.
     */
    public static NonDbcsAccessibilityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor to maintain a singleton.
     */
    private NonDbcsAccessibilityHelper() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMnemonic(String labelProperty, JComponent component) {
        int mnemonicIndex = -1;
        String accessibleMnemonic = getString(labelProperty, "Mnemonic");

        if (accessibleMnemonic != null) {
            setComponentMnemonic(component, accessibleMnemonic.charAt(0));

            mnemonicIndex = extractMnemonicDisplayIndex(accessibleMnemonic);

            if (mnemonicIndex != -1) {
                setComponentMnemonicIndex(component, mnemonicIndex);
            }
        }
    }
}
