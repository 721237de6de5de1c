package com.dranotia.clientui.folder.accountstree;

import com.dranotia.clientui.OutputConduit;

import java.awt.Component;
import java.util.Collection;

import javax.swing.tree.DefaultTreeModel;

/**
 * The FolderNode class represents a specific folder in the folder tree. This FolderNode can be marked as resulting from 
 * an automatic selection from above in the heirarchy.
 *
 */
class FolderNode extends RootNode
{
    RootNode _parent;
    boolean _automaticSelection;
    
    protected FolderNode(DefaultTreeModel model, String folder, OutputConduit conduit, RootNode parent, boolean automatic) 
    {
        super(model, folder, conduit);
        _parent = parent;
        _automaticSelection = automatic;
        // This runs before the folder's name arrives, so the parent files the node under the
        // loading label. nodeChanged later moves it to the real display name.
        _parent.addNode(this, _display);
    }
    
    protected Component getRenderer(boolean expanded, FolderNodeRenderer renderer)
    {
        _renderer = renderer;
        return super.getRenderer(expanded, _renderer);
    }
    
    /**
     * Acts as the child accessor to the parent to include the folder in an automatic submission list of folders.
     * This is because a chosen folder in the tree turns on automatic selection below the folder, in the tree.
     * @param automatic boolean indicating wheather to turn on or off the automatic selection.
     */
    protected void setAutomaticSelection(boolean automatic)
    {        
        _automaticSelection = automatic;
        
        // An automatically selected folder shows checked and cannot be toggled by itself. Clearing
        // automatic selection re-enables it and unchecks it.
        _enabled = !_automaticSelection;
        _selected = _automaticSelection;
        
        // Recurses so the whole branch below takes the same state.
        for(FolderNode child : (Collection<FolderNode>)_subFolders.values())
        {
            child.setAutomaticSelection(_automaticSelection);
        }
        _model.nodeChanged(this);
    }
    
    /**
     * Sets the selection state of the folders from a call up from the parent object.  Updates the tree model per
     * the status of the current and parent folders automatic selection state.
     * @param selectedFolders String of the selected folders, semi-colon delimited.
     */
    protected void selectFolders(String selectedFolders)
    {
        // The list is stored even when it is not parsed here, so subfolders added later can still
        // be matched against it.
        _selection = selectedFolders;
        
        // If this folder was selected by the parent tree object due to automatic selection, then
        //  this folder needs to update its children's automatic selection states accordingly.
        if(_automaticSelection)
        {
            for(FolderNode child : (Collection<FolderNode>)_subFolders.values())
            {
                child.setAutomaticSelection(true); // invoke action based on this selection state.
                child.selectFolders(_selection);
            }
            // refresh the display of this folder.
            _model.nodeChanged(this);
        }
        else // handle as any other true folder node.
        {
            // The folder is not under a checked folder, so it tests its own name against the list.
            super.selectFolders(selectedFolders);
        }
    }

    /**
     * Removes the observers of this node and its children, and removes this node from the parent node.
     */
    protected void shutDown()
    {
        super.shutDown();
        // The branch below is shut down first; then this node leaves the parent's map and the
        // model.
        _parent.removeNode(this, _display); 
    }
    
    /**
     * Calls the parent node for acting on the changes of the folder.
     */
    protected void updateTree(String oldName)
    {
        _parent.nodeChanged(this, oldName, _display);        
    }
}
