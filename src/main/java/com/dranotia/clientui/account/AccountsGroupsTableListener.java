package com.dranotia.clientui.account;

/**
 * The listener interface for receiving account and group table changes.
 */
public interface AccountsGroupsTableListener {

    /* Invoked when the values of a table have changed
     * @param tablePanel the table that changed
     */
    public void valueChanged(AbstractTablePanel tablePanel);

}
