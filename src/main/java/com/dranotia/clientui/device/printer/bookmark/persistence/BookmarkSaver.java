package com.dranotia.clientui.device.printer.bookmark.persistence;

/**
 * This interface represents an abstract bookmark saver. It extends
 * BookmarkPersister and specifies one new method of its own.
 */
public interface BookmarkSaver extends BookmarkPersister
{
   /**
    * Save the bookmark tree to the target specified in the concrete
    * BookmarkSaver.
    */
   void saveBookmarks(boolean sorted);
}
