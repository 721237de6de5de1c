package com.dranotia.clientui.folder.selectiontree;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;

import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 *  A tree that can be used to select folder objects
 */

public class Tree extends JTree implements VisualProxy {
   
   protected OutputConduit _conduit;
   protected String _selection;
   RootNode _root;
   MVEventHandler _eventHandler;
   LinkedList _listeners;

   /**
    * Creates a new instance of the tree using the given OutputConduit
    *
    * @param conduit OutputConduit the tree will use
    */
   public Tree(OutputConduit conduit) {
      
      this(conduit, "");
   }
   
   /**
    * Creates a new instance of the tree using the given OutputConduit and
    * automatically selection the folders given
    * @param conduit OutputConduit the tree will use
    * @param folders String the folders to  automatically select upon opening
    */
   public Tree(OutputConduit conduit, String folders) {
   
      super();
      
      _eventHandler = new MVEventHandler();
      _listeners = new LinkedList();
      _conduit = conduit;
      _selection = folders;
      getAccessibleContext().setAccessibleName("Tree");
      
      // Passing true makes the model ask allowsChildren, so folder nodes show an expand handle
      // before their children load.
      setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Root"), true));
      
      // The placeholder "Root" is hidden. The folder RootNode is inserted under it in initialize.
      setRootVisible(false);

      setShowsRootHandles(true);
      setCellRenderer(new TreeCellRenderer() {
      
         public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                                       boolean selected, boolean expanded, 
                                                       boolean leaf, int row, boolean hasFocus) {
                                               
            // Only the placeholder falls through to a plain label. Passing expanded makes open
            // folders use the open icon.
            if(value instanceof RootNode)
               return ((RootNode)value).getRenderer(expanded);
            else
               return new JLabel(value.toString());
         }
      });

      // register a mouse listener to process when the folder checkbox is selected
      addMouseListener(new MouseAdapter() {
      
         public void mouseReleased(MouseEvent e) {
            
            TreePath tpath = getPathForLocation(e.getX(), e.getY());
            if(tpath != null) {
               // A release anywhere on a row toggles that row, not only a release on the checkbox.
               if(((RootNode)tpath.getLastPathComponent()).toggleSelection()) {
                  // reset the selection
                  eventOccurred(Tree.this, new String(), MVEventListener.EVENT_DIRTY);
                  eventOccurred(Tree.this, _root.getSelectedFolders(), MVEventListener.EVENT_SELECTION);
               }
            }
         }
      });      
   }
   
   /**
    * Adds a listener
    * @param listener VisualProxyListener the listener to add
    *
    */  
   public void addListener(VisualProxyListener listener) {
   
      _listeners.add(listener);
   }

   /**
    * Number of pages that can be printed
    * @return Always returns 0
    */      
   public int getNumberOfPages() {
   
      return 0;
   }
   
   /**
    * Returns the PageFormat for a page - throws an exception
    * @param pageIndex int the index of the page to get the format for
    * @return Throws an exception as tree printing is not supported
    *
    */     
   public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
   
      throw new IndexOutOfBoundsException("No such page: " + pageIndex);
   }              
   
   /**
    * Gets the printable for a page - throws an exception
    * @param pageIndex int the index of the page to get the format for
    * @return Throws an exception as tree printing is not supported
    *
    */     
   public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
   
      throw new IndexOutOfBoundsException("No such page: " + pageIndex);
   }    
   
   /**
    * Returns the title for a page
    * @return Always returns an empty string as tree printing is not supported
    */        
   public String getTitle() {
      
      return "";
   }
   
   /**
    * Sets the data on the tree as a string representing semicolon delimited list of names
    * @param id Object the id of the object that sent the data
    * @param data Object data to be set
    * @param eventID int the type of data
    * @return True if the event is processed properly
    *
    */      
   public boolean eventOccurred(Object id, Object data, int eventID) {
   
      // _selection changes only when the handler accepts the event and the type is 0.
      if (_eventHandler.eventOccurred(id, data, eventID)) {
         
         if (eventID == MVEventListener.EVENT_SELECTION)
            _selection = (String)data;
            
         return true;
      }
      
      return false;
   }

   /**
    * Initializes the tree by retrieving the root folder and populating the tree.
    */
   public void initialize() {
	try{ 
      // Runs only once. Later calls do nothing once _root exists.
      if (_root == null) {
      
         final DefaultTreeModel model = (DefaultTreeModel)getModel();

         final HashMap hm = new HashMap();
         String userId = null;
   
         try {
      	 // Builds a map from folder name to folder id for the current user. If a RuleException is
      	 // thrown, the map stays partial or empty, and RootNode treats an empty map as no
      	 // restriction.
      	 userId = _conduit.callRule("GetCurrentUser").stringValue();
   
             ListElem folders = (ListElem)_conduit.callMethod(userId, "getFolders");
             ElementIterator elements = folders.iterator();
              
             while (elements.hasNext()) {
            
              	String curId = elements.next().stringValue(); 
              	// A repeated name overwrites the earlier entry. RootNode only looks at the ids
              	// among the values.
              	String name =  _conduit.callMethod(curId, "getName").stringValue();             
        	
             // key  = folder name ; value = folder object id   
              hm.put(name, curId);
            
             }
   
        } catch (RuleException ex) {}
   
        // The constructor registers conduit observers at once, but the node joins the model only
        // later on the event thread.
        _root = new RootNode(model, _conduit.callRule("GetFolders").stringValue(), _conduit, hm);
   
        SwingUtilities.invokeLater(new Runnable() {
        
           public void run() {
         
              // The enabled state and stored selection are applied before insertion, so the first
              // paint already reflects them.
              _root.setEnabled(isEnabled());
              _root.selectFolders(_selection);
              model.insertNodeInto(_root, (DefaultMutableTreeNode)model.getRoot(), 0);
              expandPath(new TreePath(_root.getPath()));
         	}
         });
     }
}catch(OutputConduitException e){

	// If the conduit fails, the whole tree is disabled on the event thread.
	SwingUtilities.invokeLater(new Runnable() {
        
           public void run() {
		
		setEnabled(false);
         	}
         });
}
   }

   /**
    * Prints the tree - does nothing
    * @param g Graphics the Graphics object used to draw the tree
    * @param pageFormat PageFormat the format of the page to print
    * @param page int the number of the page to print
    * @return Always returns 1 as tree printing is not supported
    * @throws PrinterException if a printer error occurs
    *
    */
   public final int print(Graphics g, PageFormat pageFormat, int page) 
                          throws PrinterException {
   
      return Printable.NO_SUCH_PAGE;
   }   
   
   /**
    * Does nothing
    */
   public void refresh() {}
   
   /**
    * Forces the tree to update the selection by selection the passed in names
    * @param selection Object must be a string representing list of semicolon delmiited names to 
    * select in the tree
    */   
   public void refresh(Object selection) {
   
      _selection = (String)selection;
      try {
         // Before initialize, _root is null and the selection is only stored. initialize applies
         // it later.
         _root.selectFolders(_selection);
      } catch (NullPointerException ne) {}
   }
   
   /**
    * Registers an object to receive notification when the tree is changed
    * @param eventID int the type of data
    * @param l MVEventListener the listener to add
    *
    */      
   public void registerForEvent(int eventID, MVEventListener l) {
   
      _eventHandler.registerForEvent(eventID, l);
   }
   
   /**
    * Removes a listener
    * @param listener VisualProxyListener the listener to remove
    *
    */     
   public void removeListener(VisualProxyListener listener) {
   
      _listeners.remove(listener);
   }
   
   /**
    * Sets the tree to either enable or disable
    * @param enabled boolean whether or not to enable the tree
    */
   public void setEnabled(final boolean enabled) {
   
      super.setEnabled(enabled);
      SwingUtilities.invokeLater(new Runnable() {
      
         public void run() {
      
            try {
               // Before initialize this does nothing. initialize reads isEnabled() itself.
               _root.setEnabled(enabled);
            } catch (NullPointerException e) {}
         }
      });
   }
   
   /**
    * Shuts down the tree cleaning up observer connections
    */
   public void shutDown() {
   
      try {
         // Listeners are told of the shutdown even if the tree was never initialized.
         _root.shutDown();
      } catch (NullPointerException e) {}
      
      Iterator it = _listeners.iterator();
      while(it.hasNext())
         ((VisualProxyListener)it.next()).visualProxyShutDown(this);
   }
   
   /**
    * Does nothing
    */   
   public void synchronize() {
   }
   
   /**
    * Notifies the listener that the synchronization was successfull (as the tree is never dirty, it
    * is always synchronized.
    * @param l SynchronizationListener the listener to notify
    */
   public void synchronize(SynchronizationListener l) {
   
      l.synchronizationSucceeded(this);
   }
   
   /**
    * Unregisters an object from receiving tree change notifications
    * @param eventID int the type of data
    * @param l MVEventListener the listener to remove
    *
    */ 
   public void unregisterForEvent(int eventID, MVEventListener l) {
   
      _eventHandler.unregisterForEvent(eventID, l);
   }
}
