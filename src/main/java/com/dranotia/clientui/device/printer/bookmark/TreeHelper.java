package com.dranotia.clientui.device.printer.bookmark;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static methods that dialogs and buttons can call to support common Tree
 * functions.
 */
public final class TreeHelper
{
   /**
    * For logging messages.
    */
   private static final Log LOG = LogFactory.getLog(TreeHelper.class);

   /**
    * Return the folder node of the current selection in <code>tree</code>.
    * If the selected node does not allow children its parent is returned.
    */
   static DefaultMutableTreeNode getParentNode(JTree tree, boolean selected)
   {
      // Requires a current selection. With selected true the walk starts one level up; then a node
      // that does not allow children is replaced by its parent. A bookmark B inside folder F
      // yields F for either value of selected.
      if (LOG.isTraceEnabled())
      {
         LOG.trace("getParentNode() - start");
      }
      /*
       * The getSelectionPath() function returns a TreePath object which in
       * essence is a reference to a path in the TreeModel starting from the
       * root to a particular node in the TreeModel.
       */
      TreePath path = tree.getSelectionPath();

      /*
       * TreePath object to get an array of the objects from the root of the
       * TreeModel to the selected node.
       */
      path.getPath();

      // Assertions are checked only when the JVM runs with -ea.
      assert path != null;

      // if a bookmark was selected get parent's node instead
      if (selected)
         path = path.getParentPath();

      DefaultMutableTreeNode selectedNode =
         (DefaultMutableTreeNode) path.getLastPathComponent();

      // if a bookmark has been selected use its parent node
      if (!selectedNode.getAllowsChildren())
         selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();

      if (LOG.isTraceEnabled())
      {
         LOG.trace("getParentNode() - end - return value = " + selectedNode);
      }
      // return the currently selected node
      return selectedNode;
   }

   /**
    * Like getParentNode but without the leaf-to-folder step, so with selected false a selected
    * bookmark is returned as is.
    */
   static DefaultMutableTreeNode getSelectedNode(JTree tree, boolean selected)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("getParentNode() - start");
      }

      /*
       * this function returns a TreePath object which is a reference to a path
       * in the TreeModel starting from the root to a particular node in the
       * TreeModel.
       */
      TreePath path = tree.getSelectionPath();

      /*
       * TreePath object to get an array of the objects from the root of the
       * TreeModel to the selected node.
       */
      path.getPath();

      assert path != null;

      // if requested use the parent path instead
      if (selected)
         path = path.getParentPath();

      DefaultMutableTreeNode selectedNode =
         (DefaultMutableTreeNode) path.getLastPathComponent();

      if (LOG.isTraceEnabled())
      {
         LOG.trace("getSelectedNode() - end - return value = " + selectedNode);
      }
      // return the currently selected node
      return selectedNode;
   }
   
   /**
    * Return the currently selected item in the JTree as a TreeNode.
    * 
    * @param tree     the JTree in question
    * @return         the currently selected TreeNode in tree
    */
   static TreeNode getCurrentSelection(JTree tree)
   {
      TreePath path = tree.getSelectionPath();

      // Requires a selection; the assertion only fires when assertions are enabled with -ea.
      assert path != null;  

      return (TreeNode)path.getLastPathComponent();
   }

}
