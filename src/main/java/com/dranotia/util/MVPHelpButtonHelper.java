/*
 * Loads a JavaHelp HelpSet from a fixed classpath resource once, while the class builds its single
 * instance, and hands out that instance and the HelpSet through getters.
 */
package com.dranotia.util;

import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MVPHelpButtonHelper {

    /**
     * Class's logger
     */
    private static final Log LOG = LogFactory.getLog(MVPHelpButtonHelper.class);

    /**
     * Location of the HelpSet.
     */
    private static final String HELP_SET_LOCATION = "help/mvi_helpset.hs";

    /**
     * Singleton instance.
     */
    private static final MVPHelpButtonHelper _helper = new MVPHelpButtonHelper();

    /**
     * JavaHelp HelpSet.
     */
    private static HelpSet _helpSet;

    /**
     * Private constructor. Only one instance should be used.
     */
    private MVPHelpButtonHelper() {
        ClassLoader cl = getClass().getClassLoader();
        URL url = HelpSet.findHelpSet(cl, HELP_SET_LOCATION);

        try {
            // The static field is set from the constructor, which runs during static
            // initialization; giving _helpSet an initializer would run after _helper is built and
            // overwrite the loaded HelpSet.
            _helpSet = new HelpSet(cl, url);
        }
        catch (HelpSetException hse) {
            // On failure only a log line is written and _helpSet stays null, so getHelpSet then
            // returns null.
            if (LOG.isErrorEnabled()) {
                LOG.error("Error loading HelpSet: " + HELP_SET_LOCATION);
            }
        }
    }

    /**
     * Get singleton instance.
     */
    public static MVPHelpButtonHelper getInstance() {
        return _helper;
    }

    /**
     * Return the HelpSet.
     */
    public HelpSet getHelpSet() {
        return _helpSet;
    }
}
