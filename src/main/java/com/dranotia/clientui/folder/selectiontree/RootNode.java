/*
 * Checkbox tree nodes that mirror a folder and its subfolders, kept live through an OutputConduit.
 * The constructor subscribes to folder events and requests the folder's children and name. Answers
 * arrive through methodSucceeded and are fed into event, which creates, removes or relabels nodes
 * on the Swing thread. A selection string of semicolon-separated folder ids flows down through
 * selectFolders, clicks flow back up through toggleSelection, and getSelectedFolders rebuilds the
 * string. An optional map whose values are folder ids limits which folders are shown and enabled;
 * an empty map limits nothing.
 */
package com.dranotia.clientui.folder.selectiontree;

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
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

public class RootNode extends DefaultMutableTreeNode 
                      implements EventListener, MethodListener {
   
   static Icon _collapsedIcon = null;
   static Icon _expandedIcon = null;
   static String LOADING_DISPLAY = LabelResourceManager.getLabelResource
                                 ("Label").getString("Loading...");
   /**
    * One panel, checkbox and label are shared by all nodes, so getRenderer must set every visual
    * property on each call.
    */
   static JPanel _rendererPanel = null;
   static JCheckBox _rendererCheckBox = new JCheckBox();
   static JLabel _rendererLabel = new JLabel();

   String _name;
   String _display;
   DefaultTreeModel _model;
   boolean _selected = false;
   boolean _enabled = true;
   OutputConduit _conduit;
   HashMap _subFolders = new HashMap(3);
   SortedLinkedList _subFolderDisplay = new SortedLinkedList();
   String _selection = "";
   
   HashMap _accessibleFolders = null;
   
   static {
   
      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
   
      _collapsedIcon = renderer.getDefaultClosedIcon();
      _expandedIcon = renderer.getDefaultOpenIcon();
      
      _rendererCheckBox.setBackground(UIManager.getColor("Tree.textBackground"));
      _rendererCheckBox.setForeground(UIManager.getColor("Tree.textForeground"));
      _rendererLabel.setForeground(UIManager.getColor("Tree.textForeground"));
      _rendererLabel.setFont(UIManager.getFont("Tree.font"));
      // The panel hands out the checkbox's accessible context, so assistive tools read the
      // checkbox under the name getRenderer gives it.
      _rendererPanel = new JPanel() {
      
         public AccessibleContext getAccessibleContext() {
         
            return _rendererCheckBox.getAccessibleContext();
         }
         
         public void setEnabled(boolean enabled) {
         
            super.setEnabled(enabled);
            // Passing the enabled state on to the checkbox and label greys out the whole row.
            for(int i=0; i<getComponentCount(); i++)
               getComponent(i).setEnabled(enabled);
         }
      };
      _rendererPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      _rendererPanel.setBackground(UIManager.getColor("Tree.textBackground"));
      _rendererPanel.add(_rendererCheckBox);
      _rendererPanel.add(_rendererLabel);
   }

   protected RootNode(DefaultTreeModel model, String name, OutputConduit conduit, HashMap accessibleFolders) {
   
      _accessibleFolders = accessibleFolders;
      _model = model;
      _name = name;
      _conduit = conduit;
      // The loading label stays until the getName answer comes back through methodSucceeded.
      _display = LOADING_DISPLAY;
      
      AddObserverAdapter observer = new AddObserverAdapter();
      
      _conduit.addObserver(_name, "newFolder", this, observer);
      _conduit.addObserver(_name, "folderRemoved", this, observer);
      _conduit.callMethod(_name, "getFolders", this);
      _conduit.addObserver(_name, "folderNameChanged", this, observer);
      _conduit.callMethod(_name, "getName", this);
   }
   
   /**
    * Any event name other than newFolder or folderRemoved is treated as a rename, with data
    * holding the new display name.
    */
   public void event(String id, String eventName, Element data) {
      
      final String target = data.stringValue();


      if (eventName.equals("newFolder")) {
      
         // A new folder is skipped only when the map is non-empty, lacks the fixed id string, and
         // neither holds the target id nor has a value that starts with it; for example, the
         // target "a" is kept when a value is "a.b".
         if (_accessibleFolders.size() != 0 && !_accessibleFolders.containsValue("rootFolder._folders.folders:0")
             && !_accessibleFolders.containsValue(target) && !containsValuesThatStartsWith(target)) {
            return;
         }
      
         SwingUtilities.invokeLater(new Runnable() {
         
            public void run() {
         
               // The FolderNode constructor adds itself to this node, so nothing else needs to
               // keep the reference.
               FolderNode curFolder = new FolderNode(_model, target, _conduit, RootNode.this, _selected, _accessibleFolders);
            }
         });
      } else {
      
         if (eventName.equals("folderRemoved")) {
         
            SwingUtilities.invokeLater(new Runnable() {
            
               public void run() {
            
                  FolderNode removed = (FolderNode)_subFolders.get(target);
                  if (removed != null) {
                     removed.shutDown();
                  }
               }
            });
         } else {
         
            // The old label is captured so that a child's updateTree can find and re-sort its
            // entry in the parent's display list.
            String oldDisplay = _display;
         
            _display = data.stringValue();
            // An empty name is shown with the AllDevices label instead.
            if (_display.length() == 0) {
            
               _display = LabelResourceManager.getLabelResource
               ("Label").getString("AllDevices");
            }

            SwingUtilities.invokeLater(new Runnable() {
            
               public void run() {
            
                  updateTree(oldDisplay);
               }
            });
         }
      }
   }
   
   public String getFolder() {
   
      return _name;
   }

   public void methodFailed(MethodException e) {}
   
   public void methodSucceeded(final String id, final String methodName, 
                               ListElem methodParams, final Element result) {
            		  
      // Either way, the getName answer goes through the rename path.
      if (methodName.equals("getName")) {
         
         if (_accessibleFolders.size() == 0 || _accessibleFolders.containsValue("rootFolder._folders.folders:0")) {
         
	         event(id, "folderNameChanged", result);
         } else {
	         if (_accessibleFolders.containsKey(result.stringValue())) {
      		}  	     
            event(id, "folderNameChanged", result);
		 	}                
  	  
      } else {
      
         // Any other successful call is taken to be getFolders, whose result lists child folder
         // ids that are filtered like newFolder events.
         ElementIterator newFolders = result.iterator();
         while (newFolders.hasNext()) {
         
            Element newFolder = newFolders.next();
		
            if (_accessibleFolders.size() == 0  || _accessibleFolders.containsValue("rootFolder._folders.folders:0") ) { 
           
	           event(_name, "newFolder", newFolder);
	  		} else {
  
				if (_accessibleFolders.containsValue(newFolder.stringValue()) || containsValuesThatStartsWith(newFolder.stringValue())) {
		    	    event(_name, "newFolder", newFolder);          
				}
        
            }
    	  }
         }
   }
   
   /**
    * The display name is added to the sorted list first, and its index there becomes the child
    * position, so children stay in display order. Reapplying the current selection afterwards
    * brings the new child into line with a checked parent or a listed id.
    */
   protected void addNode(FolderNode node, String display) {
      
      node.setEnabled(_enabled);
      _subFolders.put(node.getFolder(), node);
      _subFolderDisplay.add(display);
      _model.insertNodeInto(node, this, _subFolderDisplay.indexOf(display));
      selectFolders(_selection);
   }
   
   /**
    * The Tree's cell renderer passes its expanded flag here, so the icon shows open or closed.
    */
   protected Component getRenderer(boolean selected) {
         
      _rendererLabel.setIcon(selected ? _expandedIcon : _collapsedIcon);
      _rendererLabel.setDisabledIcon(_rendererLabel.getIcon());
      _rendererLabel.setText(_display);
      _rendererCheckBox.setSelected(_selected);
      _rendererCheckBox.getAccessibleContext().setAccessibleName(_display);
      _rendererPanel.setEnabled(_enabled);
      
      // When the map is restrictive and lacks the fixed id, a node with that id is greyed out, and
      // clearing _enabled makes toggleSelection refuse its clicks.
      if (_name.equals("rootFolder._folders.folders:0") && _accessibleFolders.size() != 0 && !_accessibleFolders.containsValue("rootFolder._folders.folders:0")) {
      	_rendererPanel.setEnabled(false);
      	_enabled = false;
      
      }
      
      
      return _rendererPanel;
   }
   
   protected String getSelectedFolders() {
   
      // A checked folder stands for its whole subtree, so descendants are not listed.
      if (_selected) {
         return _name;
      }

      String result = "";
      Iterator it = _subFolders.values().iterator();
      
      while(it.hasNext()) {
      
         // Non-empty child results are joined with ";"; for example, A checked and B unchecked
         // with checked child C gives "A;C", in HashMap order.
         String childResult = ((FolderNode)it.next()).getSelectedFolders();
         if (childResult.length() > 0) {
            result += result.length()>0 ? ";" : "";
            result += childResult;
         }
      }
      
      return result;
   }
   
   protected void nodeChanged(FolderNode node, String oldDisplay, String newDisplay) {
      
      if (_subFolderDisplay.contains(oldDisplay)) {
         
         _subFolderDisplay.remove(oldDisplay);
         _model.removeNodeFromParent(node);
   
         _subFolderDisplay.add(newDisplay);
         
         _model.insertNodeInto(node, this, _subFolderDisplay.indexOf(newDisplay));
      }
   }
   
   protected void removeNode(FolderNode node, String display) {
      
      _subFolders.remove(node.getFolder());
      _subFolderDisplay.remove(display);
      _model.removeNodeFromParent(node);
   }
   
   protected void selectFolders(String folders) {
            
      _selection = folders;

      // The id must be a whole entry of the list: for "x;y;z", "y" matches through the middle
      // test, while "yy;z" does not match "y".
      _selected = _selection.equals(_name) ||
                  _selection.startsWith(_name + ";") ||
                  _selection.indexOf(";" + _name + ";") != -1 ||
                  _selection.endsWith(";" + _name);

      Iterator it = _subFolders.values().iterator();
      while(it.hasNext()) {
      
         FolderNode node = (FolderNode)it.next();
         
         // Every child is forced to follow this node's checked state before it matches the string
         // itself.
         node.setAutomaticSelection(_selected);
         node.selectFolders(_selection);
      } 
      
      _model.nodeChanged(this);
   }
   
   protected void setEnabled(boolean enabled) {
      _enabled = enabled;

      Iterator it = _subFolders.values().iterator();
      while(it.hasNext()) {
      	FolderNode node = (FolderNode)it.next();
      
      	// Under a restrictive map, a child is enabled exactly when its id is a map value, whatever
      	// the argument; the same rule applies again one level down in each child's setEnabled.
      	if ( _accessibleFolders.size() == 0 || _accessibleFolders.containsValue("rootFolder._folders.folders:0")  ) {
	         node.setEnabled(enabled);
         } else if ((_accessibleFolders.containsValue(node.getFolder()))) {
          
         
         	node.setEnabled(true);
         
      	} else {
       
            node.setEnabled(false);
       
      	} 
      }
      _model.nodeChanged(this);
   }
   
   /**
    * The node detaches from the conduit first, then shuts down children, each of which removes
    * itself from this node's maps.
    */
   protected void shutDown() {
   
      RemoveObserverAdapter observer = new RemoveObserverAdapter();

      _conduit.removeObserver(_name, "newFolder", this, observer);
      _conduit.removeObserver(_name, "folderRemoved", this, observer);
      _conduit.removeObserver(_name, "folderNameChanged", this, observer);

      // we need to clone the nodes, since shutdown() will end up removing the node
      // from the collection during iteration
      Collection subfolders = ((HashMap)_subFolders.clone()).values();
      Iterator it = subfolders.iterator();
      while(it.hasNext())
         ((FolderNode)it.next()).shutDown();
   }
   
   protected boolean toggleSelection() {
   
      // A disabled node changes nothing and returns false, and the Tree's mouse handler then fires
      // no events.
      if (!_enabled)
         return false;
         
      _selected = !_selected;

      Iterator it = _subFolders.values().iterator();
      while(it.hasNext())
         ((FolderNode)it.next()).setAutomaticSelection(_selected);
   
      // The selection lists from here up to the top follow the click, so later subfolder
      // additions keep this state.
      RootNode top = this;
      // The top is the first ancestor that is not a FolderNode; the string is computed there so it
      // covers the whole tree.
      while (top instanceof FolderNode)
         top = ((FolderNode)top)._parent;
      String selection = top.getSelectedFolders();
      // For example, clicking C under B under the root stores the new string in C, B and then the
      // root.
      for (RootNode node = this; node != top; node = ((FolderNode)node)._parent)
         node._selection = selection;
      top._selection = selection;

      _model.nodeChanged(this);
      
      return true;
   }
   
   protected void updateTree(String oldDisplay) {
   
      _model.nodeChanged(this);
   }
   
   /**
    * Scans the map values and returns true at the first one that begins with the given id.
    */
   private boolean containsValuesThatStartsWith(String value) {
   
   	Collection tempCol = _accessibleFolders.values();
      Iterator iter = tempCol.iterator();
      
      boolean bool = false;
      
      while(iter.hasNext()) {
      	String foldername = (String) iter.next();
      	if (foldername.startsWith(value)) {
      		bool = true;
      		break;
      	}
      }
      
    
   
       return bool;
   }          
}
