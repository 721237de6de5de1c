package com.dranotia.clientui.device.printer.bookmark.persistence;

import java.util.EventListener;

/**
 * A BookmarkPersistenceListener is informed when bookmarks have been loaded or
 * saved. When a bookmark persistence operation concludes, a
 * BookmarkPersistenceEvent is fired. The source of the event can contain
 * an indication of the outcome.
 */
public interface BookmarkPersistenceListener extends EventListener
{
   /**
    * Called by the fireBookmarkPersistenceEvent() method of persisters.
    *
    * @param event  the event thrown by whichever subclass of
    *               AbstractBookmarkPersister is doing the saving or loading
    */
   void bookmarksPersisted(BookmarkPersistenceEvent event);
}
