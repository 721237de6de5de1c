package com.dranotia.clientui.device.printer.bookmark.persistence;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.printer.bookmark.BookmarkItem;

import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Iterator;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * I am a bookmark saver that converts the user bookmarks into a MapElem and
 * passes it through the assigned OutputConduit to the "printerbookmark"
 * method on the connected device.
 */
public class DeviceBookmarkSaver extends AbstractBookmarkPersister implements
      BookmarkSaver
{
   /** logging and tracing object */
   private static final Log LOG = LogFactory
         .getLog(DeviceBookmarkSaver.class);

   /** the model being saved */
   private TreeModel _model;

   /** the selected node - root of the tree being built if it is an ancestor */
   private DefaultMutableTreeNode _selectedNode;

   /** a set of printer identifiers to which to store the bookmarks */
   private Set _targetDevicesList;

   /** the outputConduit over which this device communicates with the server */
   private OutputConduit _conduit;

   /** the name of the last visited folder that has children */
   private String folderName;

   /**
    * Create a <code>DeviceBookmarkSaver</code> which uses the currently
    * selected node and will save its bookmarks with the model and set given.
    * 
    * @param model data model for the JTree
    * @param selectedNode the currently selected node
    * @param newTargetsList the printer Set for which the bookmark data is
    *           destined
    * @param conduit the OutputConduit by which the device communicates with the
    *           printer
    */
   public DeviceBookmarkSaver(TreeModel model,
         DefaultMutableTreeNode selectedNode, Set newTargetsList,
         OutputConduit conduit)
   {
      super();

      _selectedNode = selectedNode;

      // it's our model from now on
      _model = model;
      _targetDevicesList = newTargetsList;
      _conduit = conduit;
   }

   /**
    * The whole model is serialized starting at its root; the selected node only decides which
    * children are kept.
    */
   public void saveBookmarks(boolean sorted)
   {
      try
      {

         MapElem bookmarkMap = createCoreElement((DefaultMutableTreeNode) _model
               .getRoot());

         ListElem params = new ListElem();

         // Parameter order is the device list first, then the bookmark map.
         params.add(getTargetDeviceListElem());
         params.add(bookmarkMap);

         // The reply must be a MapElem. Listeners hear of the outcome only when this call returns;
         // on MethodException the error is logged and no event is fired.
         MapElem resultsElem = (MapElem) _conduit.callMethod("printerbookmark",
               "save", params);

         // fire an event and pass the results map to any listener
         fireBookmarkPersistenceEvent(new BookmarkPersistenceEvent(resultsElem));
      }
      catch (MethodException me)
      {
         if (LOG.isErrorEnabled())
         {
            LOG.error("loadBookmarks()", //$NON-NLS-1$
                  me);
         }
      }

   }

   /**
    * Return a ListElem containing a String for each printer on the list.
    * 
    * @return a ListElem containing printer identifiers
    */
   private ListElem getTargetDeviceListElem()
   {
      // The order follows the set's iteration order, and each element must be a String; an empty
      // set sends an empty list.
      ListElem returnValue = new ListElem();

      Iterator iter = _targetDevicesList.iterator();

      while (iter.hasNext())
      {
         returnValue.add(new StringElem((String) iter.next()));
      }

      return returnValue;
   }

   /**
    * Return a MapElem that contains key-value pairs and/or MapElems built by
    * traversing the tree starting with <code>node</code>.
    * 
    * @param node the tree node currently being processed
    * @return a MapElem whose elements encapsulate <code>node</code>'s
    *         BookmarkItem
    */
   private MapElem createCoreElement(DefaultMutableTreeNode node)
   {

      // The selected node counts as a bookmark when its core element has a "url" child, otherwise
      // as a folder; this is worked out again on every recursive call.
      BookmarkItem createdRoot = (BookmarkItem) _selectedNode.getUserObject();
      MapElem createdRootElem = (MapElem) createdRoot.toCoreElement();
      String currentTypeRoot = createdRootElem.hasChild("url") ? "bookmarks"
            : "folders";

      BookmarkItem currentItem = (BookmarkItem) node.getUserObject();
      MapElem currentElem = (MapElem) currentItem.toCoreElement();
      // folderName is shared across the recursion and holds the most recently entered folder
      // with children. Folders inside the selected one leave it alone, so it keeps the selected
      // folder's name while that folder's contents are checked.
      if (node.getChildCount() > 0 && !(currentItem.getName()
            .equals("BOOKMARKS")) && !(node != _selectedNode && node.isNodeAncestor(_selectedNode)))
         folderName = currentItem.getName();

      for (int i = 0; i < node.getChildCount(); i++)
      {
         DefaultMutableTreeNode child = (DefaultMutableTreeNode) node
               .getChildAt(i);
         // Children are serialized first and then given their index as "position", which the
         // loader uses to reinsert folders; the third child gets position 2. A child that no
         // branch below attaches is dropped.
         MapElem childElem = createCoreElement(child);
         childElem.add("position", i);
         String bookmarksOrFolders = childElem.hasChild("url") ? "bookmarks"
               : "folders";

         BookmarkItem item = (BookmarkItem) child.getUserObject();
         String folderType = null;

         if (currentTypeRoot.equals("bookmarks"))
         {

            // With a bookmark selected, a child is kept only if some node on the path from the
            // root to the selection has the same kind and the same name.
            TreeNode[] paths = _selectedNode.getPath();

            for (int j = 0; j < paths.length; j++)
            {

               DefaultMutableTreeNode node1 = (DefaultMutableTreeNode) paths[j];
               BookmarkItem rootItem = (BookmarkItem) node1.getUserObject();
               MapElem rootElem = (MapElem) rootItem.toCoreElement();
               folderType = rootElem.hasChild("url") ? "bookmarks" : "folders";

               if (folderType.equals(bookmarksOrFolders))
               {
                  if (rootItem.getName().equals(item.getName()))
                  {
                     // currentElem must already hold a ListElem under "bookmarks" or "folders",
                     // whichever matches the child's kind.
                     ListElem curElem = ((ListElem) currentElem
                           .getChild(bookmarksOrFolders));
                     curElem.add(childElem);
                  }
               }
            }
         }
         else
         {
            // With a folder selected, a child is kept when the selected folder's name equals
            // folderName or the selected folder is named "BOOKMARKS".
            if (createdRoot.getName().equals(folderName))
            {
               ListElem curElem = ((ListElem) currentElem
                     .getChild(bookmarksOrFolders));
               curElem.add(childElem);
            }

            if (createdRoot.getName().equals("BOOKMARKS"))
            {

               ListElem curElem = ((ListElem) currentElem
                     .getChild(bookmarksOrFolders));
               curElem.add(childElem);

            }
         }
      }
      return currentElem;
   }

}
