package com.dranotia.markvision.tasks;

import com.dranotia.clientui.OutputConduit;

/**
 * This page controls the administrative view for privileged user configuration
 * and control features.
 */
public class AdministrativeSettingsPage extends AbstractTabbedPage
{
    //************************************************************************
    //* Constructors:
    //************************************************************************

    /**
     * Constructor.
     */
    public AdministrativeSettingsPage(final OutputConduit conduit)
    {
        // The grouping label selects the map keys for this page. The other three are label keys
        // for synchronization messages.
        super(conduit, "AdministrativeSettingsPage", "ApplyingAdministrativeSettingsChanges",
                "FinishedApplyingAdministrativeSettingsChanges", "ErrorApplyingAdministrativeSettingsChanges");
    }
}
