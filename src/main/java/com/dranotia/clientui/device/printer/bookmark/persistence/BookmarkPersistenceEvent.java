package com.dranotia.clientui.device.printer.bookmark.persistence;

import java.util.EventObject;

/**
 * An EventObject signalling that a bookmark persistence operation has
 * concluded.
 */
public class BookmarkPersistenceEvent extends EventObject
{
   public static final int FAILURE = 5;

   public static final int SUCCESS = 7;

   /**
    * Create a BookmarkPersistenceEvent that indicates the persistence operation
    * has concluded. There should be some indication of the outcome in the
    * <code>source</code>.
    * 
    * @param source the source of the event
    */
   public BookmarkPersistenceEvent(Object source)
   {
      // The outcome travels only in the source; EventObject rejects a null source with
      // IllegalArgumentException.
      super(source);
   }
}
