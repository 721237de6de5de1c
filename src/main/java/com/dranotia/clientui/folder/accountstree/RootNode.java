package com.dranotia.clientui.folder.accountstree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The RootNode class represents the highest level folder in the account tree.
 *
 */
public class RootNode extends DefaultMutableTreeNode implements EventListener, MethodListener
{
    static String LOADING_DISPLAY = LabelResourceManager.getLabelResource("Label").getString("Loading...");
    DefaultTreeModel _model;
    OutputConduit _conduit;
    boolean _selected = false;        // Selection state of the folder.
    boolean _enabled = true;          //Enabled state of the node, this is set from the tree object, when the check box is toggled.
    String _name;                     // Folder name
    String _display;                  // Folder display
    /**
     * Keyed by folder name. _subFolderDisplay holds display names, and a display name's index
     * there is the child's insertion index in the model.
     */
    HashMap _subFolders = new HashMap(3);
    SortedLinkedList _subFolderDisplay = new SortedLinkedList();
    String _selection = "";           // Semi-colon delimited list of selected folders.
    Hashtable _rendererHash;
    FolderNodeRenderer _renderer; // used to display the folder and sub-folders
    /**
     * Constructor that is used to designate the current root node.
     * @param folder
     * @param conduit
     */
    protected RootNode(DefaultTreeModel model, String folder, OutputConduit conduit)
    {   
        super();
        _model = model;
        _name = folder;
        _conduit = conduit;
        _display = LOADING_DISPLAY;
        
        // Each observer is added before its matching initial query, so a change that lands between
        // the query and its reply is still received.
        final AddObserverAdapter add = new AddObserverAdapter();
        // Subfolder observer.
        _conduit.addObserver(_name,"newFolder",this,add);
        // Folder removed observer.
        _conduit.addObserver(_name,"folderRemoved",this,add);
        // Initial state acquisition.
        _conduit.callMethod(_name,"getFolders",this);
        // Folder name change observer.
        _conduit.addObserver(_name,"folderNameChanged",this,add);
        // Call initial state acquisition for folder name.
        _conduit.callMethod(_name,"getName",this);
    }
    
    /**
     * Called from the MVC base.
     * These individual event listeners wait on the event to occur.  
     * @see FolderNode class.
     */
    public void event(String objName, String eventName, final Element body)
    {
        // For newFolder and folderRemoved the body is a folder name; for a name change it is the
        // new display text.
        final String target = body.stringValue();
        if(eventName.equals("newFolder"))
        {
            // Model changes are queued to the Swing event thread rather than made on the calling
            // thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The child starts with this node's selection as its automatic state. addNode
                    // then reapplies the selection, so folders added under a checked folder appear
                    // checked and disabled.
                    new FolderNode(_model, target, _conduit, RootNode.this, _selected);
                }
            });
        }
        else if(eventName.equals("folderRemoved"))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The removed name is expected to be a current child of this node.
                    FolderNode fNode = (FolderNode)_subFolders.get(target);
                    fNode.shutDown();
                }
            });
        }
        else // assuming the event is a folder name change.
        {
            // The old display is kept so the parent can find this node's sorted entry and re-file
            // it.
            final String oldDisplay = _display;
            _display = body.stringValue();
            // An empty name is shown with the AllDevices label.
            if(_display.length() == 0)
            {
               _display = LabelResourceManager.getLabelResource("Label").getString("AllDevices");
            }
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateTree(oldDisplay);
                }
            });
        }
    }
    
    /**
     * Called from the MVC base.
     * These individual method response listeners wait for the response of data for this containing folder.
     */
    public void methodSucceeded(String objName, String methodName, ListElem arg, Element body)
    {
        if(methodName.equals("getName"))
        {
            // A getName reply is handled exactly like a name change event.
            event(objName, "folderNameChanged", body);
        }
        else 
        {
            // Any other reply is taken as the getFolders list. Each element is one subfolder name,
            // handled as if a newFolder event arrived.
            ElementIterator it = body.iterator();
            while (it.hasNext())
            {
                Element e = it.next();
                event(_name,"newFolder",e);
            }
        }
    }
    
    /**
     * Called from the MVC base.
     * Failures are ignored.
     */
    public void methodFailed(MethodException methodException)
    {}
    
    /**
     * Gives access to the current folder of this node.
     * @return folder name
     */
    public String getFolder()
    {
        return _name;
    }
    
    /**
     * Adds the given sub FolderNode to this object.
     * @param subFolder
     */
    protected void addNode(FolderNode subFolder, String display)
    {
        // The child takes this node's enabled state before it is inserted.
        subFolder.setEnabled(_enabled);
        _subFolders.put(subFolder.getFolder(), subFolder);
        _subFolderDisplay.add(display);
        // The index is looked up after the add, so it reflects the child's position among its
        // siblings' display names.
        _model.insertNodeInto(subFolder, this, _subFolderDisplay.indexOf(display));  
        
        // The selection list needs to be checked to see if this folder was previously chosen or to reflect changes from the
        //  server as the root folder object was being constructed.
        selectFolders(_selection);
    }
    
    /**
     * Entry method called by the top level MVC object to render the item using an independent renderer.
     * @param expanded boolean
     * @param renderer the renderer to be used for this object.
     */
    protected Component getRenderer(boolean expanded, FolderNodeRenderer renderer)
    {
        // A fresh map is built on every call, and the shared renderer reads it at once.
        _rendererHash = new Hashtable(4);
        _renderer = renderer;
        
        _rendererHash.put("expanded", new Boolean(expanded));
        _rendererHash.put("text", _display);
        _rendererHash.put("selected", new Boolean(_selected));
        _rendererHash.put("display", _display);
        _rendererHash.put("enabled", new Boolean(_enabled));  
        
        return renderer.getRenderer(_rendererHash);       
    }
    
    /**
     * Returns an empty Rectangle for the drawable area of the renderer component.
     * @return
     */
    protected Rectangle getRendererComponentSize()
    {
        return new Rectangle();
    }
    
    /**
     * Returns this folder if selected, otherwise the semi-colon delimited selected folders below it.
     * @return
     */
    protected String getSelectedFolders()
    {
        // A selected folder stands for its whole branch, so its children are not listed. For
        // example, with children A checked and B holding checked C, the result is "A;C" or "C;A",
        // following HashMap order rather than display order.
        if(_selected)
        {
            return _name;
        }
        
        String selectedFolders = "";
        for(Object fNode: _subFolders.values())
        {
            String subSelection = ((FolderNode)fNode).getSelectedFolders();
            if(subSelection.length() > 0)
            {
                selectedFolders += (selectedFolders.length() > 0? ";":"") + subSelection;
            }
        }
        return selectedFolders;
    }
    
    /**
     * Action upon the event of the name change from the FolderNode of the model.
     * @param child folder node that is updating the parent
     * @param oldDisplay previous folder name
     * @param newDisplay new folder name
     */
    protected void nodeChanged(FolderNode child, String oldDisplay, String newDisplay)
    {
      // The node is re-filed only when its old display is listed. Removing and reinserting it
      // fires model events so the row moves to its new sorted place.
      if(_subFolderDisplay.contains(oldDisplay))
      {
          _subFolderDisplay.remove(oldDisplay);
          _model.removeNodeFromParent(child);
          _subFolderDisplay.add(newDisplay);
          _model.insertNodeInto(child, this, _subFolderDisplay.indexOf(newDisplay));  
      }
    }
    
    /**
     * Removes the given sub FolderNode from this object.
     * @param subFolder
     */
    protected void removeNode(FolderNode subFolder, String display)
    {
        // The name must match the map key, and display must match the entry kept in
        // _subFolderDisplay.
        _subFolders.remove(subFolder.getFolder());
        _subFolderDisplay.remove(display);
        _model.removeNodeFromParent(subFolder);        
    }
    
    /**
     * Parses the given selected folder list to match its folder name and turn on its selection state.
     * @param selectedFolders the folder name, full-path, on which to make the check mark
     */
    protected void selectFolders(String selectedFolders)
    {
        _selection = selectedFolders;
        
        // Any member of the selection item list matches this folder name.
        _selected = _selection.equals(_name) || // fully matches a single item list.
                      _selection.startsWith(_name + ";") || // the first element of the selections list.
                      _selection.indexOf(";" + _name + ";") != -1 || // somewhere in the middle, parsed from both sides of the delimiter.
                      _selection.endsWith(";" + _name);  // the last item in the selection list.
        
        // Set the current selection state to propagate to the sub-folders.
        //  This could be part of the selected folders, or non-selected, but needs to be
        //  traversed to find the members of the list and choose and/or enable them.
        for(FolderNode fNode : (Collection<FolderNode>)_subFolders.values())
        {
            // Each child's automatic state is set from this node's match first. While that state
            // is on, FolderNode.selectFolders skips its own name test.
            fNode.setAutomaticSelection(_selected);
            fNode.selectFolders(_selection);
        }
        
        _model.nodeChanged(this);
    }
    
    /**
     * Sets the enabled state, as propagated from the tree object.
     * @param enabled
     */
    protected void setEnabled(boolean enabled)
    {
        _enabled = enabled;
        // Recurses so the whole branch follows.
        for(FolderNode fNode : (Collection<FolderNode>)_subFolders.values())
        {
            fNode.setEnabled(enabled);
        }
        _model.nodeChanged(this);
    }

    /**
     * Method employed by the parent node, to destroy the folder node.  This removes observers and shuts down
     * the sub-folders.
     */
    protected void shutDown()
    {
        RemoveObserverAdapter remove = new RemoveObserverAdapter();
        _conduit.removeObserver(_name,"newFolder",this, remove);
        // Folder removed observer.
        _conduit.removeObserver(_name,"folderRemoved",this, remove);
        // Folder name change observer.
        _conduit.removeObserver(_name,"folderNameChanged",this, remove);

        // Remove all of the sub-folders; a copy is iterated since each one removes itself from the map.
        HashMap tempList = (HashMap)_subFolders.clone();
        for(FolderNode fNode : (Collection<FolderNode>)tempList.values())
        {
            fNode.shutDown();
        }
    }
    
    /**
     * Called by the MVC.  This changes this items check state per the users click of the check box.
     */
    protected boolean toggleSelection()
    {
        // A disabled node ignores the click and keeps its state; this covers folders under a
        // checked folder and nodes in a disabled tree.
        if(_enabled)
        {
            _selected = !_selected;
            for(FolderNode fNode : (Collection<FolderNode>)_subFolders.values())
            {
                // Each child takes this node's new state as its automatic selection.
                fNode.setAutomaticSelection(_selected);
            }
            // The selection lists from here up to the top follow the click, so later subfolder
            // additions keep this state.
            RootNode top = this;
            while(top instanceof FolderNode)
            {
                top = ((FolderNode)top)._parent;
            }
            String selection = top.getSelectedFolders();
            for(RootNode node = this; node != top; node = ((FolderNode)node)._parent)
            {
                node._selection = selection;
            }
            top._selection = selection;
            _model.nodeChanged(this);
        }
        // Returns the state after the click, or the unchanged state when the node is disabled.
        return _selected ? true : false;
    }
    
    /**
     * Calls to the model to have the tree display updated.
     */
    protected void updateTree(String oldName)
    {
        _model.nodeChanged(this);
    }
}
