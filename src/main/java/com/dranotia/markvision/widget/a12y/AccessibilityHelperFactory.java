package com.dranotia.markvision.widget.a12y;

import java.util.Locale;

/**
 * This factory is responsible for creating an accessibility helper based on the current locale.
 */
public final class AccessibilityHelperFactory {
    /**
     * This method retrieves an accessibility helper based on the current locale.
     * 
     * @return An accessibility helper based on the current locale.
     */
    public static AccessibilityHelper getAccessibilityHelper() {
        String language = Locale.getDefault().getLanguage();
        AccessibilityHelper ach = null;

        // Returns the appropriate accessibility helper for each locale.
        if (language.startsWith("ja")) {
            ach = DbcsAccessibilityHelper.getInstance();
        } else if (language.startsWith("ko")) {
            ach = DbcsAccessibilityHelper.getInstance();
        } else if (language.startsWith("zh")) {
            ach = DbcsAccessibilityHelper.getInstance();
        } else {
            ach = NonDbcsAccessibilityHelper.getInstance();
        }

        return ach;
    }
}
