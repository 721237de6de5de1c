/*
 * Tree cell editor for bookmark names that listens to its own editing events, printing a console
 * line when editing stops or is cancelled, and checks a new name against the edited node's
 * siblings before accepting it.
 */
package com.dranotia.clientui.device.printer.bookmark;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The editor for the JTree showing the bookmark tree
 * structure. 
 */
public class BookmarkTreeCellEditor extends DefaultTreeCellEditor implements CellEditorListener
{
   public BookmarkTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer)
   {
      super(tree, renderer);
      addCellEditorListener(this);
   }

   public void editingStopped(ChangeEvent e)
   {
      System.out.println("Stopped!");
   }

   public void editingCanceled(ChangeEvent e)
   {
      System.out.println("Cancelled!");
   }  
   
   // rejects the edit if a different sibling already carries the new name
   public boolean stopCellEditing()
   {
      boolean result = true;
      String newValue = (String)getCellEditorValue();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)lastPath.getLastPathComponent();
      DefaultMutableTreeNode parentNode = TreeHelper.getParentNode(tree, true);
      int editedNodeIndex = parentNode.getIndex(node);
      int countItemsWithName = ((BookmarkTreeModel)tree.getModel()).countItemsWithName(newValue, parentNode);
     
      // With exactly one item already carrying newValue, the edit passes only when that item's
      // index equals the edited node's, which happens when a node keeps its own name; counts other
      // than one are not rejected here.
      if( (countItemsWithName == 1)  &&  (editedNodeIndex != ((BookmarkTreeModel)tree.getModel()).getNamedItemIndex(newValue, parentNode)) )
         result = false; 
      
      return result;
   }
}
