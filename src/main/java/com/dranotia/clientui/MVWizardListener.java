package com.dranotia.clientui;

import java.util.Map;

/**
 * MVWizard calls only wizardClosing, passing the map given to addMVWizardListener.
 */
public interface MVWizardListener
{
    /**
    * Wizard call when it has been displayed.
    *
    **/
    public void wizardOpening( Map olMap );

    /**
    * Wizard call when finished, returns map.
    *
    **/
    public void wizardClosing( Map olMap );
}
