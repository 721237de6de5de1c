/*
 * Represents a nested folder in the tree: it reuses RootNode's server lookups and observers, but
 * joins a parent ChildManager and reports its display changes there rather than straight to the
 * tree model.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.OutputConduit;

class FolderNode
       extends RootNode
{
  ChildManager _parent;

  protected FolderNode(Tree model,
                       ChildManager parent,
                       String name,
                       OutputConduit conduit,
                       String showCountsMode,
                       String capability,
                       String filter,
                       String fieldName)
  {
    super(model,name,conduit,showCountsMode,capability,filter,fieldName);
    _parent = parent;
    // Registered under the display current at this point, usually the loading label; shutDown
    // removes it under whatever display it has by then.
    _parent.addNode(this,_display);
  }

  protected void shutDown()
  {
    // Children and this folder's observers are released before the node leaves its parent.
    super.shutDown();
    _parent.removeNode(this,_display);
  }

  protected void updateTree(String oldDisplay, boolean isNameChange) {
    try
    {
      // RootNode's constructor can reach this method before _parent is assigned, for instance when
      // a null fieldName marks the folder accessible at once; the NullPointerException from that
      // early call is ignored.
      _parent.nodeChanged(this,oldDisplay,_display,isNameChange);
    }
    catch (NullPointerException npe)
    {

    }
  }
}
