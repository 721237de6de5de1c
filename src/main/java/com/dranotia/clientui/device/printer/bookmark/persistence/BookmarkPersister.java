package com.dranotia.clientui.device.printer.bookmark.persistence;

/**
 * This interface holds the methods for registering listeners and notifying them
 * when a bookmark has been persisted, be it to a device or to a disk file.
 */
public interface BookmarkPersister
{
   /**
    * Add <code>bpl</code> to the BookmarkPersistenceListeners.
    *
    * @param bpl    the listener to add
    */
   void addBookmarkPersistenceListener(BookmarkPersistenceListener bpl);

   /**
    * Remove <code>bpl</code> from the BookmarkPersistenceListeners.
    *
    * @param bpl    the listener to remove
    */
   void removeBookmarkPersistenceListener(BookmarkPersistenceListener bpl);

   /**
    * Fire a BookmarkPersistenceEvent to each of the registered
    * BookmarkPersistenceListeners.
    * 
    * @param bpe -
    *           the BookmarkPersistenceEvent to send
    */
   void fireBookmarkPersistenceEvent(BookmarkPersistenceEvent bpe);
}
