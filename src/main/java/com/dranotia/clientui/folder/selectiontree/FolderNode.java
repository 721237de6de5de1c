/*
 * Child node of the folder selection tree. Each instance attaches itself to its parent when it is
 * built, and takes observer setup and sorted child handling from RootNode. It adds a
 * forced-selection mode: when an ancestor is checked, setAutomaticSelection pushes that state down
 * the whole subtree, so each node shows as checked and disabled. shutDown and updateTree keep the
 * parent's id map and display order in step.
 */
package com.dranotia.clientui.folder.selectiontree;

import com.dranotia.clientui.OutputConduit;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

class FolderNode extends RootNode {
   
   RootNode _parent;
   /**
    * True while an ancestor is selected; the node then counts as selected and ignores its own name
    * in selection strings.
    */
   boolean _automaticSelection;
   
   protected FolderNode(DefaultTreeModel model, String name, OutputConduit conduit, 
                        RootNode parent, boolean automaticSelection, HashMap folders) {
   
      super(model, name, conduit, folders);
      _parent = parent;
      _automaticSelection = automaticSelection;

      // The node goes in under the loading label that the superclass set; a later rename moves it
      // to its sorted place through updateTree.
      _parent.addNode(this, _display);
   }
   
   protected Component getRenderer(boolean selected) {
   
      if (!_automaticSelection)
         return super.getRenderer(selected);
         
      _rendererLabel.setIcon(selected ? _expandedIcon : _collapsedIcon);
      _rendererLabel.setDisabledIcon(_rendererLabel.getIcon());
      _rendererLabel.setText(_display);
      _rendererCheckBox.setSelected(true);
      _rendererCheckBox.getAccessibleContext().setAccessibleName(_display);
      _rendererPanel.setEnabled(false);
      return _rendererPanel;
   }
   
   protected void setAutomaticSelection(boolean select) {
   
      _automaticSelection = select;
      // Turning the mode off re-enables and unchecks every descendant, not only this node.
      _enabled = !_automaticSelection;
      _selected = _automaticSelection;
   
      Iterator it = _subFolders.values().iterator();
      while(it.hasNext()) {
      
         FolderNode subfolder = (FolderNode)it.next();

         subfolder.setAutomaticSelection(_automaticSelection);
      }
   
      _model.nodeChanged(this);
   }

   protected void selectFolders(String folders) {
         
      _selection = folders;
      // Under forced selection the whole subtree is re-forced rather than matched by name.
      if (_automaticSelection) {
      
         Iterator it = _subFolders.values().iterator();
         while(it.hasNext()) {
         
            FolderNode subfolder = (FolderNode)it.next();

            subfolder.setAutomaticSelection(true);
            subfolder.selectFolders(_selection);
         }
         _model.nodeChanged(this);
      } else
         super.selectFolders(folders);
   }
   
   protected void shutDown() {
   
      super.shutDown();
      _parent.removeNode(this, _display);
   }
   
   protected void updateTree(String oldDisplay) {
   
      _parent.nodeChanged(this, oldDisplay, _display);
   }
}
