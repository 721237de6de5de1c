package com.dranotia.clientui.device.printer.bookmark.persistence;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.printer.bookmark.AbstractBookmarkItem;
import com.dranotia.clientui.device.printer.bookmark.BookmarkItem;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A bookmark loader that obtains the bookmark data from a device through the
 * "printerbookmark" method of the OutputConduit and builds a tree of
 * BookmarkItems from it.
 */
public class DeviceBookmarkLoader extends AbstractBookmarkPersister
                                                     implements BookmarkLoader
{
   /** logging and tracing object */
   private static final Log LOG = LogFactory.getLog(DeviceBookmarkLoader.class);

   /** a string for the device to locate the real bookmark data */
   private String _device;

   /** the OutputConduit over which this device communicates with the server */
   private OutputConduit _conduit;

   /**
    * Create a BookmarkLoader to read the bookmark data of <code>device</code>.
    *
    * @param device the String used to access the device
    * @param conduit the OutputConduit over which device communicates w/server
    */
   public DeviceBookmarkLoader(String device, OutputConduit conduit)
   {
      super();

      if (LOG.isTraceEnabled())
      {
         LOG.trace("DeviceBookmarkLoader(device = " + device
               + ", conduit = " + conduit + ") - start"); //$NON-NLS-1$
      }

      _device = device;
      _conduit = conduit;

      if (LOG.isTraceEnabled())
      {
         LOG.trace("DeviceBookmarkLoader() - end"); //$NON-NLS-1$
      }
   }

   /**
    * Returns null when the conduit call fails or when the reply is not an unnamed, parentless
    * MapElem with children. Failures are only logged, and no persistence event is fired.
    */
   public DefaultMutableTreeNode loadBookmarks()
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("loadBookmarks() - start"); //$NON-NLS-1$
      }

      DefaultMutableTreeNode returnValue = null;

      try
      {
         ListElem params = new ListElem();

         // The device string is the only parameter of the load call.
         params.add(_device);
         Element resultsElem = _conduit.callMethod("printerbookmark",
               "load", params);

         // build the tree from the returned bookmark elements
         returnValue = createTreeNode(resultsElem, new DefaultMutableTreeNode());
      }
      catch (MethodException e)
      {
         if (LOG.isErrorEnabled())
         {
            LOG.error("loadBookmarks()", e);
         }
      }

      if (LOG.isTraceEnabled())
      {
         LOG.trace("loadBookmarks() - end - return value = " + returnValue); //$NON-NLS-1$
      }
      return returnValue;
   }

   /**
    * Fill <code>folder</code> from the Element <code>root</code>. The root
    * element and each folder may hold a "bookmarks" list and a "folders" list
    * of further bookmark items.
    *
    * @param root the Element that contains the input bookmarks as children
    * @param folder the tree node that receives the bookmarks and folders
    * @return <code>folder</code>, or null if <code>root</code> is not a
    *         bookmark element
    */
   private DefaultMutableTreeNode createTreeNode(Element root,
                                                 DefaultMutableTreeNode folder)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("createTreeNode(root = " + root + ") - start"); //$NON-NLS-1$
      }

      if (!isBookmarkItemElem(root))
      {
         if (LOG.isTraceEnabled())
         {
            LOG.trace("createTreeNode() - end - return value = " + null);
         }
         return null;
      }

      // An empty name marks the root; isBookmarkItemElem has already checked that it is a
      // parentless MapElem.
      String folderType = root.getName();
      if ("".equals(folderType))
      {
         /*
          * we have gotten the root element. Set the rest of this folder's
          * object graph as its user object
          */
         folder.setUserObject(AbstractBookmarkItem.newInstance(root));

         // bookmarks is first folder to process
         Element bookmarks = root.getChild("bookmarks");
         // Bookmarks are added before folders, so the folder positions below count the bookmarks
         // already present. Return values are ignored because each call fills folder in place; an
         // empty list adds nothing.
         createTreeNode(bookmarks, folder);

         // folders is a collection of folders to process
         Element folders = root.getChild("folders");
         createTreeNode(folders, folder);
      }
      else if ("bookmarks".equals(folderType))
      {
         // in bookmarks create mutable tree nodes
         ElementIterator bookmarks = root.iterator();
         while (bookmarks.hasNext())
         {
            Element bi = bookmarks.next();
            BookmarkItem item = AbstractBookmarkItem.newInstance(bi);
            DefaultMutableTreeNode bm = new DefaultMutableTreeNode(item);
            // Marking bookmarks as leaves is what TreeHelper.getParentNode relies on to map a
            // selected bookmark to its folder.
            bm.setAllowsChildren(false);
            folder.add(bm);
         }
      }
      else if ("folders".equals(folderType))
      {
         // all folder subtrees become children of folder
         ElementIterator folders = root.iterator();
         while (folders.hasNext())
         {
            Element fi = folders.next();
            BookmarkItem item = AbstractBookmarkItem.newInstance(fi);
            DefaultMutableTreeNode f = new DefaultMutableTreeNode(item);
            // get bookmarks from a folder
            Element bookmarks = fi.getChild("bookmarks");
            // Each subfolder is filled completely before it is inserted into its parent.
            createTreeNode(bookmarks, f);

            // get folders from a folder
            Element foldersInFolder = fi.getChild("folders");
            createTreeNode(foldersInFolder, f);

            // position must be a decimal integer no greater than the current child count, or
            // parseInt or insert throws, and that exception leaves loadBookmarks. With two
            // bookmarks already added, position 0 puts the folder before them.
            int position = Integer.parseInt(item.getPosition());

            folder.insert(f, position);
         }
      }

      if (LOG.isTraceEnabled())
      {
         LOG.trace("createTreeNode() - end - return value = " + folder);
      }

      return folder;
   }

   /**
    * Return <code>true</code> if the Element node is a part of the expected
    * bookmark input tree structure. An Element is considered to be such a node
    * if it meets all of the following criteria:
    *
    * <ul>
    * <li> it is the unnamed root MapElem without parent, or it is named
    * bookmarks or folders
    * <li> it has at least one child
    * </ul>
    *
    * @return <code>true</code> if the Element node is bookmark-like
    */
   private boolean isBookmarkItemElem(Element node)
   {
      boolean returnValue;

      if (LOG.isTraceEnabled())
      {
         LOG.trace("isBookmarkItemNode(node = " + node.getName()
               + ") - start"); //$NON-NLS-1$
      }

      // A list with no children is rejected, so an empty bookmarks or folders list adds nothing
      // rather than an empty node.
      returnValue =
         ((((node instanceof MapElem) && "".equals(node.getName()) && (node
               .getParent() == null))
               || "bookmarks".equals(node.getName()) || "folders".equals(node
               .getName())) && (node.getNumChildren() > 0));

      if (LOG.isTraceEnabled())
      {
         LOG.trace("isBookmarkItemNode() - end - return value = " + returnValue);
      }
      return returnValue;
   }

}
