package com.dranotia.clientui.device.printer.bookmark.persistence;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This interface represents an abstract bookmark loader. It extends
 * BookmarkPersister and specifies one new method of its own.
 */
public interface BookmarkLoader extends BookmarkPersister
{
   /**
    * Return a TreeNode built from the bookmark data that is the basis of
    * whatever subclass type it is called on.
    * 
    * @return a TreeNode containing a tree of BookmarkItems
    */
   DefaultMutableTreeNode loadBookmarks();

}
