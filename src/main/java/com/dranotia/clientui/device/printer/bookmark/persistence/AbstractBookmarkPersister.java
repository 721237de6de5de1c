package com.dranotia.clientui.device.printer.bookmark.persistence;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A bookmark persister that can have listeners to notify when bookmarks are
 * saved or loaded.
 */
public abstract class AbstractBookmarkPersister implements BookmarkPersister
{
   /** the list of listeners to notify when bookmarks are persisted */
   private List _listeners;

   public AbstractBookmarkPersister()
   {
      _listeners = new LinkedList();
   }
   
   public void addBookmarkPersistenceListener(BookmarkPersistenceListener bpl)
   {
      // Duplicates are kept, so a listener added twice is notified twice; remove drops one
      // occurrence.
      _listeners.add(bpl);
   }

   public void removeBookmarkPersistenceListener(BookmarkPersistenceListener bpl)
   {
      _listeners.remove(bpl);
   }

   public void fireBookmarkPersistenceEvent(BookmarkPersistenceEvent bpe)
   {
      // Listeners are called in the order they were added, on the caller's thread.
      Iterator iter = _listeners.iterator();

      while (iter.hasNext())
      {
         BookmarkPersistenceListener listener =
            (BookmarkPersistenceListener) iter.next();

         listener.bookmarksPersisted(bpe);
      }
   }

}
