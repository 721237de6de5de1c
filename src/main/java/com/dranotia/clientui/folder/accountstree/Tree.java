/*
 * Shows the folder hierarchy as a check-box tree and reports the user's choices. initialize gets
 * the top folder name through the conduit's GetFolders rule and builds a RootNode, which loads its
 * own subfolders; the node is then inserted under a hidden placeholder root on the event thread. A
 * mouse release over a row toggles that node and reports to each TreeListener, either the clicked
 * folder with its new state or the whole semicolon-delimited selection, while firing SELECTION or
 * DIRTY events through the event handler. refresh and setEnabled push state into the nodes, and
 * shutDown detaches them and tells each VisualProxyListener.
 */
package com.dranotia.clientui.folder.accountstree;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Tree implements the Dranotia VisualProxy interface, while
 * displaying the accounts on the device as a tree hierarchy.
 * 
 */
public class Tree extends JTree implements VisualProxy{

    protected OutputConduit _conduit;
    /**
     * Selection list applied to the root when it is built and on each refresh; keeping it here
     * lets a refresh made before initialize still take effect.
     */
    protected String _selection;
    RootNode _root;
    MVEventHandler _eventHandler = new MVEventHandler();
    /**
     * VisualProxyListeners are told only about shutdown; selection reports go to _treeListeners
     * instead.
     */
    LinkedList _listeners = new LinkedList();
    final FolderNodeRenderer _renderer = new FolderNodeRenderer();
    /**
     * Folder under the last check-box click, read by callListener(boolean).
     */
    String _folderName;                 // mouse clicked object name
    
    public Tree(OutputConduit conduit) {
        this(conduit, "");
    }
    
    /**
     * Constructor.
     * @param conduit
     */
    public Tree(OutputConduit conduit, String selectedFolders) {
        // Initialize the tree.
        _conduit = conduit;
        _selection = selectedFolders;
        this.getAccessibleContext().setAccessibleName("Tree");
        // The root one from which the root node is loaded.
        setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Root"), true));
        // The placeholder root is hidden, and root handles keep the top folder expandable.
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(_renderer);
        
        _mouseAdapter = new MouseAdapter()
        {
            public void mouseReleased(java.awt.event.MouseEvent e)
            {
                int x = e.getX();
                int y = e.getY();
                TreePath path = getPathForLocation(x, y);
                if(path != null)
                {
                    // Checked state box in tree region was clicked, respond accordingly.
                    if(inCheckBoxHitRegion(e))
                    {
                        if(path != null)
                        {
                            // The name is read before toggling so findDevices reports the clicked
                            // folder. EVENT_SELECTION fires before the toggle and again if the
                            // node ends up selected, so checking a box fires it twice, while
                            // clearing one fires SELECTION then DIRTY.
                            _folderName = ((RootNode)path.getLastPathComponent())._name;
                            eventOccurred(Tree.this, new String(), MVEventListener.EVENT_SELECTION);
                        }
                        // toggleSelection returns the selected state even when the node is
                        // disabled and nothing changes, so a click on an automatically selected
                        // child reports true.
                        if(((path != null) && ((RootNode)path.getLastPathComponent()).toggleSelection()))
                        {
                            eventOccurred(Tree.this, new String(), MVEventListener.EVENT_SELECTION);
                            selectedState = true;
                        }
                        else
                        {
                            eventOccurred(Tree.this, new String(), MVEventListener.EVENT_DIRTY);
                            selectedState = false;
                        }
                        
                          callListener(selectedState);  
                    }
                    else
                    {
                        ((RootNode)path.getLastPathComponent()).toggleSelection();
                        // Clicks elsewhere on the row also toggle the node, but report the whole
                        // selection gathered from the top folder instead of one folder.
                        if(path != null)
                        {
                            callListener(_root.getSelectedFolders());
                            eventOccurred(Tree.this, new String(), MVEventListener.EVENT_DIRTY);
                        }
                    }
                }
            }
        };
        addMouseListener(_mouseAdapter);
    }
    
    public void addListener(com.dranotia.clientui.VisualProxyListener l)
    {
        _listeners.add(l);
    }
    
    /**
     * The tree offers no pages: the count is zero, and both page lookups below throw for every
     * index.
     */
    public int getNumberOfPages()
    {
        return 0;
    }

    /**
     * Kept so removeMouseAdapter can detach the constructor's listener; after the first removal,
     * later calls do nothing.
     */
    MouseAdapter _mouseAdapter = null;
    /**
     * Removes mouse listener for the tree.
     */
    public void removeMouseAdapter()
    {
        if(_mouseAdapter != null)
        {
            this.removeMouseListener(_mouseAdapter);
            _mouseAdapter = null;
        }
    }
    
    public PageFormat getPageFormat(int pageIndex)  throws IndexOutOfBoundsException
    {
        throw new IndexOutOfBoundsException("No such page: " + pageIndex);
    }

    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
    {
        throw new IndexOutOfBoundsException("No such page: " + pageIndex);
    }

    // No title for the tree.
    public String getTitle()
    {
        return "";
    }

    // Event occurred during interface manipulation of the tree.
    public boolean eventOccurred(Object source, Object data, int eventId)
    {
        if(_eventHandler.eventOccurred(source,data,eventId))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    boolean selectedState = false;
    Vector _treeListeners = new Vector();

    /**
     * Called by the ClientUI object to create the root folder node and insert it into the tree.
     */
    public void initialize()
    {
        try
        {
            // Repeated calls build only one root; once it exists, initialize does nothing.
            if(_root == null)
            { 
                final DefaultTreeModel model = (DefaultTreeModel)getModel();
                // callRule returns the top folder's name directly, and the RootNode constructor
                // then registers its observers and asks the conduit for its subfolders and display
                // name. If the rule throws OutputConduitException, no root is made and the tree is
                // disabled on the event thread.
                _root = new RootNode(model, _conduit.callRule("GetFolders").stringValue(), _conduit);
                // Enabled state and selection are set before the node enters the model so it first
                // paints in that state; subfolders arriving later reapply the stored selection as
                // each is added.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _root.setEnabled(isEnabled());
                        _root.selectFolders(_selection);
                        model.insertNodeInto(_root, (DefaultMutableTreeNode)model.getRoot(), 0);
                        // expand the tree to show the contained folders.
                        expandPath(new TreePath(_root.getPath()));
                    }
                });
            }
        }
        catch(OutputConduitException ex)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setEnabled(false);
                }
            });
        }
    }
    
    public void refresh()
    {
        
    }
    
    /**
     * Called to refresh the display when the user changes the tree selection.
     * @param arg is the semi-colon delimited list of selected tree items.
     */
    public void refresh(Object arg)
    {
        // Before initialize, this only stores the list, since the null root raises a
        // NullPointerException that is swallowed; initialize applies the stored list later. The
        // argument must be a String.
        _selection = (String)arg;
        try
        {
            _root.selectFolders(_selection);
        }
        catch(NullPointerException e)
        {}
    }
    
    public void registerForEvent(int eventId, MVEventListener mvel)
    {}

    
    public void removeListener(com.dranotia.clientui.VisualProxyListener l)
    {
        _listeners.remove(l);
    }
    
    /**
     * Overidden for the tree to propogate the enabled state to its folder nodes.
     */
    public void setEnabled(boolean enabled)
    {
        // Nodes are updated on the event thread; before initialize the null root is ignored, and
        // initialize later copies isEnabled() onto the root.
        super.setEnabled(enabled);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    _root.setEnabled(enabled);
                }
                catch(NullPointerException e)
                {}
            }
        });
    }
    
    /**
     * Allows the plug-in class to be listening for the tree selection changes.
     * @param tl
     */
    public void addTreeListener(TreeListener tl)
    {
        _treeListeners.addElement(tl);
    }
    
    public void removeTreeListener(TreeListener tl)
    {
        _treeListeners.removeElement(tl);
    }
      
    public void shutDown()
    {
        try
        {
            // The root's shutDown removes the conduit observers of every node below it; listeners
            // are still told when no root was built.
            _root.shutDown();
        }
        catch(NullPointerException e)
        {}
        Iterator it = _listeners.iterator();
        while (it.hasNext())
        {
            VisualProxyListener vl = (VisualProxyListener)it.next();
            vl.visualProxyShutDown(this);
        }
    }
    public void synchronize()
    {
        // Do nothing since there is no panel to synchronize here. 
    }
    
    public void synchronize(SynchronizationListener l)
    {
        // Nothing is pending, so success is reported at once on the caller's thread.
        l.synchronizationSucceeded(this);
    }
    
    public void unregisterForEvent(int eventId, MVEventListener mvel)
    {
        _eventHandler.unregisterForEvent(eventId,mvel);    
    }
    
    /**
     * Checks this tree component for a click in the check box area of the renderer component.
     * @param e the mouse event
     * @return boolean indicating if the click is within the renderer bounds of the clicked item.
     */
    public boolean inCheckBoxHitRegion(java.awt.event.MouseEvent e)
    {
        // Callers must pass a point over a row, as the mouse handler does, because getPathBounds
        // of a null path leaves itemRect null.
        TreePath tPath = null;
        try
        {
            tPath = getPathForLocation(e.getX(), e.getY());
        }
        catch(NullPointerException ex)
        {
            
        }
        Rectangle itemRect = getPathBounds(tPath);
        // normalize the tree based
        int itemX = new Double(itemRect.getMinX()).intValue();
        int itemY = new Double(itemRect.getMinY()).intValue();
        
        // The test area is the row's origin shifted by the position this renderer had inside the
        // shared panel at its last layout, sized like the renderer. For a row at (20, 40) and a
        // renderer laid out at (18, 0) measuring 60 by 16, the area is (38, 40, 60, 16), so a
        // click at (50, 45) is a hit.
        Rectangle rectCheckBox = _renderer.getBounds();
        int TreeEdgeOffset = new Double(rectCheckBox.getMinX()).intValue();
        int NodeOffset = new Double(rectCheckBox.getMinY()).intValue();
        Rectangle test = new Rectangle(itemX + TreeEdgeOffset,
                                       itemY + NodeOffset,
                                       rectCheckBox.width,
                                       rectCheckBox.height);
        final boolean rv = test.contains(e.getPoint());
        // The result sets the renderer's selection colours for later painting: a miss gives the
        // selected row a white highlight with black text, and a hit gives a blue background, a
        // yellow border and white text.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if(!rv)
                {
                    _renderer.setBackgroundSelectionColor(Color.white);
                    _renderer.setBorderSelectionColor(Color.white);
                    _renderer.setTextSelectionColor(Color.black);
                    _renderer.repaint();
                    
                }
                else
                {
                    _renderer.setBackgroundSelectionColor(Color.blue);
                    _renderer.setBorderSelectionColor(Color.yellow);
                    _renderer.setTextSelectionColor(Color.white);
                    _renderer.repaint();
                }
            }
        });
        return rv;
    }      
    
    // Sending the item that was clicked first.
      void callListener(boolean selectedState)
     {
         Enumeration en = _treeListeners.elements();
         while(en.hasMoreElements())
         {  
             TreeListener tl = (TreeListener)en.nextElement();
             tl.findDevices(_folderName,selectedState);
         }
     }

    // Sending the entire selected folder list.
    void callListener(String s)
    {
        Enumeration en = _treeListeners.elements();
        while(en.hasMoreElements())
        {  
            TreeListener tl = (TreeListener)en.nextElement();
            tl.selectedFolders(s);
        }
  }
    
	public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		// Returning 1, the value of Printable.NO_SUCH_PAGE, means no page is ever printed.
		return 1;
	}
}
