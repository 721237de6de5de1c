package com.dranotia.clientui.device.printer.bookmark.persistence;

import com.dranotia.clientui.OutputConduit;

import java.io.OutputStream;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * I am a factory that creates the right BookmarkSaver based upon the arguments.
 * If <code>target</code> is an OutputStream then a XmlBookmarkSaver is
 * created. If it's a Set then a DeviceBookmarkSaver is created.
 */
public final class BookmarkSaverFactory
{
   /**
    * Create and return a bookmark saver that saves the bookmarks in
    * <code>model</code> to the stream or printer collection
    * specified in <code>target</code>. If <code>target</code> is not
    * appropriate for a save operation null is returned.
    *
    * @param model  data model for the JTree
    * @param selectedNode the currently selected node
    * @param target a stream or collection of printer identifiers indicating
    *               eventual destination for the bookmarks in <code>model</code>
    * @param conduit the OutputConduit by which the device communicates with the
    *               printer
    * @return an appropriate BookmarkSaver or null
    */
   public static BookmarkSaver createBookmarkSaver(TreeModel model,
         DefaultMutableTreeNode selectedNode, Object target,
         OutputConduit conduit)
   {
      BookmarkSaver newSaver = null;

      // An OutputStream is checked first. The XML saver gets only the model, so the selected node
      // and conduit matter only for device saves.
      if (target instanceof OutputStream)
      {
         newSaver = new XmlBookmarkSaver(model, (OutputStream) target);
      }
      else if (target instanceof Set)
      {
         newSaver =
            new DeviceBookmarkSaver(model, selectedNode, (Set) target, conduit);
      }

      // Null for any other target, including null; callers must check before adding listeners or
      // saving.
      return newSaver;
   }

   /**
    * Private constructor to prevent instantiation of class.
    */
   private BookmarkSaverFactory()
   {
      // prevent instantiation
   }
}
