package com.dranotia.clientui.account;

/**
 * Listener for folder based device lookups.
 */
public interface AccessFoldersListener {
    /**
     * Called with the folders to look up devices for
     */
    void folderDevices(String folders);
}
