package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;

import core.MapElem;

/**
 * Scheduled page for configuring the printer inventory service.
 */
public class ScheduledPrinterInventoryPage extends ScheduledDatabasePage {

    /**
     * Creates a scheduled printer inventory page with empty data.
     * 
     * @param conduit
     *            The output conduit.
     */
    public ScheduledPrinterInventoryPage(OutputConduit conduit) {
        // The capability is a lone true token, with no path or comparison as the other pages use.
        // Both constructors pass the same string.
        super(conduit, "PrinterInventory", "true\n");
    }

    /**
     * Creates a scheduled printer inventory page with preset data.
     * 
     * @param conduit
     *            The output conduit.
     * @param data
     *            The initial data.
     */
    public ScheduledPrinterInventoryPage(OutputConduit conduit, MapElem data) {
        super(conduit, "PrinterInventory", "true\n", data);
    }
}
