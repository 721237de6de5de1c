/*
 * Keeps the tree children of one folder node in step with the server folder named in _name,
 * reached through the OutputConduit. It observes subfolder additions and removals and asks for the
 * folder list straight away; devices are fetched only later. Once the parent node is both expanded
 * and accessible, a DeviceExpansionNode placeholder is inserted, and expanding that placeholder
 * calls expandDevices, which subscribes to device events and loads DeviceNodes. Capability and
 * filter settings are either fixed values applied to every device or newline-separated filter
 * lists, each of which is evaluated through a server-side temporary folder whose device events
 * mark matching devices. Display lists fix insertion order: subfolders come first and devices
 * follow them, and every model change is made on the Swing event thread.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Cursor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Serves as method, event and rule listener for the same conduit, so the callbacks tell results
 * apart by method or rule name and event folder.
 */
class ChildManager implements MethodListener, EventListener, RuleListener, TreeExpansionListener
{
   Tree _tree;
   DefaultTreeModel _model;
   DefaultMutableTreeNode _parent;
   OutputConduit _conduit;
   String _name;
   String _type;
   String _capability;
   String _filter;
   /**
    * Subfolder name to FolderNode; also gives the subfolder count that offsets device positions.
    */
   Hashtable _subFolders = new Hashtable(3);
   /**
    * Device name to DeviceNode; filled only after expandDevices, from getDevices results and
    * newDevices events.
    */
   Hashtable _devices = new Hashtable(10);
   /**
    * Display strings of shown subfolders, used only to work out each node's child index.
    */
   SortedLinkedList _subFolderDisplay = new SortedLinkedList();
   /**
    * Display strings of shown devices, whose indexes are shifted past all subfolder entries.
    */
   SortedLinkedList _deviceDisplay = new SortedLinkedList();
   boolean _expanded = false;
   boolean _devicesExpanded = false;
   boolean _accessible = false;
   String _currentUser;
   /**
    * Temporary folder holding only devices of the requested type; when null, devices are read from
    * _name itself.
    */
   String _typeFolder = null;
   String _filterFolder = null;
   String _capabilityFolder = null;
   DeviceExpansionNode _deviceExpansionNode = null;

   /**
    * Capability and filter are either the fixed "true\n" / "false\n" values or newline-terminated
    * filter entries, as parsed in setCapability and setFilter.
    */
   protected ChildManager(Tree tree, DefaultMutableTreeNode parent, OutputConduit conduit, String name, String type, String capability, String filter, String currentUser)
   {
      _tree = tree;
      _model = (DefaultTreeModel)_tree.getModel();
      _parent = parent;
      _conduit = conduit;
      _name = name;
      _type = type;
      _currentUser = currentUser;

      _filter = filter;
      _capability = capability;

      // One adapter is shared by both registrations; shutDown removes the same two observations.
      AddObserverAdapter adapter = new AddObserverAdapter();
      _conduit.addObserver(_name, "newFolder", this, adapter);
      _conduit.addObserver(_name, "folderRemoved", this, adapter);

      // The reply arrives in methodSucceeded and is replayed as one newFolder event per entry.
      _conduit.callMethod(_name, "getFolders", this);

      // If type not requested, no expansion nodes required.
      if(!_type.equals("None"))
         _tree.addTreeExpansionListener(this);
   }

   /**
    * Events are routed by source folder: the own or type folder changes membership, while the
    * filter and capability temp folders only toggle flags on devices that already exist.
    */
   public void event(String folder, String eventName, Element payload)
   {
      // getDevices replies from the type folder come in through methodSucceeded with that folder's
      // name, so they are handled here like the folder's own events.
      if(folder.equals(_name) || folder.equals(_typeFolder))
      {
         if(eventName.equals("newDevices"))
         {
            // Add the new devices to the list.
            ElementIterator devices = payload.iterator();

            while(devices.hasNext())
            {
               // A name that is already present gets a new DeviceNode, which replaces the map
               // entry.
               String deviceName = devices.next().stringValue();

               // New devices take the fixed capability and filter values as defaults; with a
               // filter list, no default is set and the temp folder's newDevices events mark the
               // matches later.
               DeviceNode node = new DeviceNode(this, deviceName, _conduit);
               _devices.put(deviceName, node);

               // Have to set the defaults
               if(_capability.equals("true\n"))
                  node.setCapable(true);
               else if(_capability.equals("false\n"))
                  node.setCapable(false);

               if(_filter.equals("true\n"))
                  node.setPassesFilter(true);
               else if(_filter.equals("false\n"))
                  node.setPassesFilter(false);
            }
         }
         else if(eventName.equals("devicesRemoved"))
         {
            // Remove the devices from the list.
            ElementIterator devices = payload.iterator();

            while(devices.hasNext())
            {
               // Assumes each removed name was added before; a name not in the map makes the cast
               // call fail.
               String deviceName = devices.next().stringValue();
               ((DeviceNode)_devices.get(deviceName)).shutDown();
               _devices.remove(deviceName);
            }
         }
         else if(eventName.equals("newFolder"))
         {
            String subFolderName = payload.stringValue();

            // Without a current user every subfolder is shown; otherwise a name starting with
            // "NewFolder" is skipped unless the tree flag is set or the folder is listed as
            // accessible. For example, an unlisted "NewFolder2" is skipped while the flag is
            // false, and "Reports" is always shown.
            if(_currentUser == null)
            {
               _subFolders.put(subFolderName, new FolderNode(_tree, this, subFolderName, _conduit, _type, _capability, _filter, _currentUser));
            }
            else if (Tree._isNewFolderAdded || isFolderAccessible(subFolderName.trim()) || !subFolderName.startsWith("NewFolder"))
            {
               _subFolders.put(subFolderName, new FolderNode(_tree, this, subFolderName, _conduit, _type, _capability, _filter, _currentUser));
            }
         }
         else
         {
            // A folder has been removed, so remove the node. A new folder's placeholder that was
            // not shown has none.
            String folderName = payload.stringValue();
            // A skipped placeholder has no entry, so the lookup avoids shutting down a missing
            // node.
            if (_subFolders.containsKey(folderName))
            {
               ((FolderNode)_subFolders.get(folderName)).shutDown();
               _subFolders.remove(folderName);
            }
         }
      }
      else if(folder.equals(_filterFolder))
      {
         // getDevices and newDevices from the filter folder list the devices that match; any other
         // event name, that is devicesRemoved, clears the flag.
         if(eventName.equals("newDevices"))
         {
            ElementIterator devices = payload.iterator();

            while(devices.hasNext())
               ((DeviceNode)_devices.get(devices.next().stringValue())).setPassesFilter(true);
         }
         else
         {
            ElementIterator devices = payload.iterator();

            while(devices.hasNext())
               ((DeviceNode)_devices.get(devices.next().stringValue())).setPassesFilter(false);
         }
      }
      else if(folder.equals(_capabilityFolder))
      {
         // Same scheme as the filter folder, driving the capable flag instead.
         if(eventName.equals("newDevices"))
         {
            ElementIterator devices = payload.iterator();

            while(devices.hasNext())
               ((DeviceNode)_devices.get(devices.next().stringValue())).setCapable(true);
         }
         else
         {
            ElementIterator devices = payload.iterator();

            while(devices.hasNext())
               ((DeviceNode)_devices.get(devices.next().stringValue())).setCapable(false);
         }
      }
   }
   
   /*
    * Checks if the folder is accessible for the given user or not
    */
   public boolean isFolderAccessible(String lstFolder)
   {
	   // Linear scan with exact, case-sensitive comparison after trimming each entry; an empty
	   // vector gives false.
	   boolean result = false;
	   Vector  accessibleFolders = _tree.getAccessibleFoldersVector();
	   
	   for (int i = 0; i < accessibleFolders.size(); i++)
	   {
		   String folder = (String) accessibleFolders.elementAt(i);
		   folder = folder.trim();
		   if (folder.equals(lstFolder))
		   {
			   result = true;
			   break;
		   }
	   }
	   return result;
   }
   
   
   /**
    * Any failed method call, including getFolders and getDevices, resets the cursor and disables
    * the whole tree.
    */
   public void methodFailed(MethodException e)
   {
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               _tree.setCursor(Cursor.getDefaultCursor());
               _tree.setEnabled(false);
            }
         }
     );
   }

   /**
    * Replies to setFilter and to methods other than getFolders and getDevices are ignored here.
    */
   public void methodSucceeded(String folder, String method, ListElem input, Element returnValue)
   {
      // Each returned entry is one folder name, fed through the same path as a live newFolder
      // event so the access rules apply.
      if(method.equals("getFolders"))
      {
         // Add new elements as folders to the list.
         ElementIterator devices = returnValue.iterator();

         while(devices.hasNext())
            event(_name, "newFolder", devices.next());
      }
      else if(method.equals("getDevices"))
      {
         // The folder argument is whichever folder was queried, so event can tell the type, filter
         // and capability folders apart.
         event(folder, "newDevices", returnValue);
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  _tree.setCursor(Cursor.getDefaultCursor());
               }
            }
         );
      }
   }

   /**
    * A failed rule, including CreateTempFolder for the type folder or DestroyTempFolder, disables
    * the tree.
    */
   public void ruleFailed(RuleException e)
   {
      SwingUtilities.invokeLater
      (
           new Runnable()
           {
              public void run()
              {
                 _tree.setEnabled(false);
              }
           }
      );
   }

   /**
    * Only the type-folder CreateTempFolder requested from createDeviceExpansionNode reports here;
    * capability and filter folders use their own listeners, and DestroyTempFolder replies are
    * ignored.
    */
   public void ruleSucceeded(String rule, ListElem input, Element returnValue)
   {
      if(rule.equals("CreateTempFolder"))
      {
         // From here on, expandDevices and shutDown use the temp folder instead of _name.
         _typeFolder = returnValue.stringValue();
         // The placeholder counts devices in the typed temp folder, so its number shows only that
         // type.
         _deviceExpansionNode = new DeviceExpansionNode(_conduit, this, _typeFolder, _model, _type);

         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  // Appended after all current children, so it sits below subfolders and any nodes
                  // inserted so far.
                  _model.insertNodeInto(_deviceExpansionNode, _parent, _parent.getChildCount());
               }
            }
         );
      }
   }

   public void treeCollapsed(TreeExpansionEvent evt)
   {
   }

   /**
    * Waits for the first expansion of this parent node only; the listener is removed so later
    * expansions do nothing.
    */
   public void treeExpanded(TreeExpansionEvent evt)
   {
      if(evt.getPath().getLastPathComponent() == _parent)
      {
         _tree.removeTreeExpansionListener(this);

         _expanded = true;

         // The placeholder needs both expansion and access; whichever of this method and
         // setAccessible runs second creates it, and both run on the event thread.
         if(_accessible)
            createDeviceExpansionNode();
      }
   }

   /**
    * Inserts on the event thread at the position display takes in its sorted list. For example,
    * with subfolders ["A", "C"] and devices ["x"], adding device "w" gives device index 0 plus 2
    * subfolders, so child index 2.
    */
   protected void addNode(final Node node, final String display)
   {
      // Any Node that is not a FolderNode is placed in the device section.
      if(node instanceof FolderNode)
      {
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  // Adding before indexOf is needed so the index reflects the new entry's place
                  // among the others.
                  _subFolderDisplay.add(display);
                  _model.insertNodeInto(node, _parent, _subFolderDisplay.indexOf(display));
               }
            }
         );
      }
      else
      {
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               public void run()
               {
                  _deviceDisplay.add(display);
                  // The subfolder count is read when the runnable runs, so the offset matches the
                  // children present at that moment.
                  _model.insertNodeInto(node, _parent, _deviceDisplay.indexOf(display) + _subFolderDisplay.size());
               }
            }
         );
      }
   }

   /**
    * Called on the event thread from treeExpanded or setAccessible, which is why "*" inserts the
    * node directly.
    */
   protected void createDeviceExpansionNode()
   {
	  // If device type not specified insert node for all printers/print servers
      if (_type.equals("*"))
      {
         // With "*" no temp folder is made; the placeholder counts every device in _name.
         _deviceExpansionNode = new DeviceExpansionNode(_conduit, this, _name, _model, _type);
         _model.insertNodeInto(_deviceExpansionNode, _parent, _parent.getChildCount());
      }
      else 
      {
    	  // Other types ask the server for a temp folder of matching devices; ruleSucceeded then
    	  // records it and inserts the placeholder.
    	  MapElem params = new MapElem();
          params.addChild("folder", new StringElem(_name));

          // familyId conditions go in as groups of three strings; PrintServer sends two groups,
          // Printer one, and any other type an empty list.
          ListElem filter = new ListElem();

         // for print servers
         if (_type.equals("PrintServer"))
         {
            filter.add("familyId");
            filter.add("-1");
            filter.add("LT");

            filter.add("familyId");
            filter.add("0x00010000");
            filter.add("GE");
         }
         // for printers
         else if (_type.equals("Printer"))
         {
            filter.add("familyId");
            filter.add("-1");
            filter.add("GT");
         }

         params.addChild("filter", filter);

         // This is the only CreateTempFolder call that lists this object as its own rule listener.
         _conduit.callRule("CreateTempFolder", new ListElem().add(params), this);
         
      }
   }

   /**
    * Called by DeviceExpansionNode.expand after it has taken itself out of the model; the
    * placeholder reference is dropped so shutDown will not shut it down again.
    */
   protected void expandDevices()
   {
      // Stops the placeholder's device count observation before devices are loaded.
      _deviceExpansionNode.shutDown();
      _deviceExpansionNode = null;
      _tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      AddObserverAdapter adapter = new AddObserverAdapter();

      // Observers are registered before getDevices so no change made between the reply and the
      // registration is lost.
      _conduit.addObserver(_typeFolder != null ? _typeFolder : _name, "newDevices", this, adapter);
      _conduit.addObserver(_typeFolder != null ? _typeFolder : _name, "devicesRemoved", this, adapter);

      // The wait cursor set above is cleared when this reply arrives in methodSucceeded, or in
      // methodFailed.
      _conduit.callMethod(_typeFolder != null ? _typeFolder : _name, "getDevices", this);

      // Must be set before the two calls below, which only apply capability and filter to devices
      // once this flag is true.
      _devicesExpanded = true;

      setCapability(_capability);
      setFilter(_filter);
   }

   /**
    * Runs on the event thread and does nothing when the node is no longer a registered subfolder,
    * for example after folderRemoved.
    */
   protected void nodeChanged(final FolderNode node, final String oldDisplay, final String newDisplay, final boolean force)
   {
      // Remove the node from the old location in the list.
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               // Hashtable.contains searches values, so this checks the FolderNode itself, not a
               // name.
               if(_subFolders.contains(node))
               {
                  _subFolderDisplay.remove(oldDisplay);
                  _subFolderDisplay.add(newDisplay);

                  // force repositions the node through the tree at its new sorted index; otherwise
                  // the model only redraws it in place, leaving the display list reordered.
                  if(force)
                     _tree.nodeChanged(node, _parent, _subFolderDisplay.indexOf(newDisplay));
                  else
                     _model.nodeChanged(node);
               }
            }
         }
      );
   }

   /**
    * Device counterpart: a changed display string moves the node, while an unchanged one only
    * redraws it.
    */
   protected void nodeChanged(final Node node, final String oldDisplay, final String newDisplay)
   {
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               if(_devices.contains(node))
               {
                  if(newDisplay.equals(oldDisplay))
                  {
                     _model.nodeChanged(node);
                  }
                  else
                  {
                     // The new index is offset by the number of subfolders, since devices follow
                     // them.
                     _deviceDisplay.remove(oldDisplay);
                     _deviceDisplay.add(newDisplay);

                     _tree.nodeChanged(node, _parent, _deviceDisplay.indexOf(newDisplay) + _subFolderDisplay.size());
                  }
               }
            }
         }
      );
   }

   /**
    * The caller does not say which list holds display, so removal is tried on both.
    */
   protected void removeNode(final Node node, final String display)
   {
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               try
               {
                  // Remove from both.  One will fail but that's ok.
                  _deviceDisplay.remove(display);
                  _subFolderDisplay.remove(display);

                  // DefaultTreeModel.removeNodeFromParent throws IllegalArgumentException when the
                  // node no longer has a parent.
                  _model.removeNodeFromParent(node);
               }
               catch(IllegalArgumentException iae)
               { /* Parent already removed. */ }
            }
         }
      );
   }

   /**
    * The flag is set on the event thread so it is read in the same order as _expanded in
    * treeExpanded.
    */
   protected void setAccessible()
   {
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               _accessible = true;

               if(_expanded)
                  createDeviceExpansionNode();
            }
         }
      );
   }

   /**
    * Before devices are expanded this only stores the value and passes it on; expandDevices
    * applies it later.
    */
   protected void setCapability(String capability)
   {
      _capability = capability;

      if(_devicesExpanded)
      {
         // A fixed value drops any capability temp folder, since every device gets the same flag.
         if(_capability.equals("true\n") || _capability.equals("false\n"))
         {
            if(_capabilityFolder != null)
            {
               RemoveObserverAdapter adapter = new RemoveObserverAdapter();

               _conduit.removeObserver(_capabilityFolder, "newDevices", this, adapter);
               _conduit.removeObserver(_capabilityFolder, "devicesRemoved", this, adapter);
               _conduit.callRule("DestroyTempFolder", new ListElem().add(_capabilityFolder), this);
               _capabilityFolder = null;
            }

            // Applies the fixed value to every device already loaded.
            Enumeration deviceSet = _devices.keys();

            while(deviceSet.hasMoreElements())
               ((DeviceNode)_devices.get(deviceSet.nextElement())).setCapable(_capability.equals("true\n") ? true : false);
         }
         else
         {
            // Splits the value into filter entries, one per "\n". "a\nb\n" gives ["a", "b"],
            // "a\n\nb\n" gives ["a", "", "b"], and text after the last "\n" is dropped, so "a\nb"
            // gives only ["a"].
            ListElem filter = new ListElem();

            // Returning delimiters lets consecutive newlines yield an empty entry instead of being
            // merged.
            StringTokenizer tokens = new StringTokenizer(_capability, "\n", true);

            String test = "";

            while (tokens.hasMoreTokens())
            {
               String curToken = tokens.nextToken();

               if (curToken.equals("\n"))
               {
                  filter.add(test);
                  test = "";
               }
               else
                  test = curToken;
            }

            // With no temp folder yet, all devices are cleared and the server's folder marks the
            // matches once getDevices replies.
            if(_capabilityFolder == null)
            {
               // Disable all devices
               Enumeration deviceSet = _devices.keys();

               while(deviceSet.hasMoreElements())
                  ((DeviceNode)_devices.get(deviceSet.nextElement())).setCapable(false);

               // The filter applies to the type folder when one exists, so only devices of the
               // requested type are considered.
               MapElem params = new MapElem();
               params.addChild("folder", new StringElem(_typeFolder != null ? _typeFolder : _name));
               params.addChild("filter", filter);

               // An anonymous listener keeps this result away from ruleSucceeded above, which
               // would treat it as the type folder.
               _conduit.callRule("CreateTempFolder", new ListElem().add(params),
                                 new RuleListener()
                                 {
                                    public void ruleFailed(RuleException e)
                                    {
                                       SwingUtilities.invokeLater
                                       (
                                          new Runnable()
                                          {
                                             public void run()
                                             {
                                                _tree.setEnabled(false);
                                             }
                                          }
                                       );
                                    }

                                    public void ruleSucceeded(String folder, ListElem input, Element returnValue)
                                    {
                                       // Recorded before the observers and getDevices so event
                                       // recognizes this folder when its replies arrive.
                                       _capabilityFolder = returnValue.stringValue();

                                       AddObserverAdapter adapter = new AddObserverAdapter();
                                       _conduit.addObserver(_capabilityFolder, "newDevices", ChildManager.this, adapter);
                                       _conduit.addObserver(_capabilityFolder, "devicesRemoved", ChildManager.this, adapter);

                                       // The reply is routed to event with this folder's name and
                                       // sets capable on each listed device.
                                       _conduit.callMethod(_capabilityFolder, "getDevices", ChildManager.this);
                                    }
                                 });
            }
            else
               _conduit.callMethod(_capabilityFolder, "setFilter", new ListElem().add(filter), this);
         }
      }

      // Subfolders always receive the original argument, whether or not this folder's devices are
      // expanded.
      Enumeration folderList = _subFolders.elements();

      while(folderList.hasMoreElements())
         ((FolderNode)folderList.nextElement()).setCapability(capability);
   }

   /**
    * Mirrors setCapability step for step, but drives the passes-filter flag and _filterFolder.
    */
   protected void setFilter(String filter)
   {
      _filter = filter;

      // Before expansion only the stored value changes; expandDevices applies it.
      if(_devicesExpanded)
      {
         if(_filter.equals("true\n") || _filter.equals("false\n"))
         {
            if(_filterFolder != null)
            {
               RemoveObserverAdapter adapter = new RemoveObserverAdapter();
               _conduit.removeObserver(_filterFolder, "newDevices", this, adapter);
               _conduit.removeObserver(_filterFolder, "devicesRemoved", this, adapter);

               _conduit.callRule("DestroyTempFolder", new ListElem().add(_filterFolder), this);
               _filterFolder = null;
            }

            Enumeration deviceSet = _devices.keys();

            while(deviceSet.hasMoreElements())
               ((DeviceNode)_devices.get(deviceSet.nextElement())).setPassesFilter(_filter.equals("true\n") ? true : false);
         }
         else
         {
            // Same newline parsing as in setCapability: each "\n" ends one entry and trailing text
            // without a "\n" is dropped.
            ListElem filterList = new ListElem();
            StringTokenizer tokens = new StringTokenizer(_filter, "\n", true);

            String test = "";
            while (tokens.hasMoreTokens())
            {
               String curToken = tokens.nextToken();

               if (curToken.equals("\n"))
               {
                  filterList.add(test);
                  test = "";
               }
               else
                  test = curToken;
            }

            // The first filter list clears every device and creates the filter temp folder; later
            // lists update that folder through setFilter, and its events adjust the flags.
            if(_filterFolder == null)
            {
               // Disable all devices
               Enumeration deviceSet = _devices.keys();

               while(deviceSet.hasMoreElements())
                  ((DeviceNode)_devices.get(deviceSet.nextElement())).setPassesFilter(false);

               MapElem params = new MapElem();
               params.addChild("folder", new StringElem(_typeFolder != null ? _typeFolder : _name));
               params.addChild("filter", filterList);

               // Uses a separate listener so the new folder name is not taken for the type folder.
               _conduit.callRule("CreateTempFolder", new ListElem().add(params),
                                 new RuleListener()
                                 {
                                    public void ruleFailed(RuleException e)
                                    {
                                       SwingUtilities.invokeLater
                                       (
                                          new Runnable()
                                          {
                                             public void run()
                                             {
                                                _tree.setEnabled(false);
                                             }
                                          }
                                       );
                                    }

                                    public void ruleSucceeded(String folder, ListElem input, Element returnValue)
                                    {
                                       // The folder is known before the events and getDevices
                                       // reply that event matches against it.
                                       _filterFolder = returnValue.stringValue();

                                       AddObserverAdapter adapter = new AddObserverAdapter();
                                       _conduit.addObserver(_filterFolder, "newDevices", ChildManager.this, adapter);
                                       _conduit.addObserver(_filterFolder, "devicesRemoved", ChildManager.this, adapter);

                                       _conduit.callMethod(_filterFolder, "getDevices", ChildManager.this);
                                    }
                                 });
            }
            else
               _conduit.callMethod(_filterFolder, "setFilter", new ListElem().add(filterList), this);
         }
      }

      Enumeration folderList = _subFolders.elements();

      while(folderList.hasMoreElements())
         ((FolderNode)folderList.nextElement()).setFilter(filter);
   }

   /**
    * Removes every observation and temp folder this manager set up, then shuts down children
    * recursively; rule results are passed to a RuleAdapter.
    */
   protected void shutDown()
   {
      _tree.removeTreeExpansionListener(this);

      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      _conduit.removeObserver(_name, "newFolder", this, adapter);
      _conduit.removeObserver(_name, "folderRemoved", this, adapter);

      // Device observers and temp folders exist only after expandDevices; before that the
      // placeholder, if any, owns the only device observation.
      if(_devicesExpanded)
      {
         if(_capabilityFolder != null)
         {
            _conduit.removeObserver(_capabilityFolder, "newDevices", this, adapter);
            _conduit.removeObserver(_capabilityFolder, "devicesRemoved", this, adapter);

            _conduit.callRule("DestroyTempFolder", new ListElem().add(_capabilityFolder), new RuleAdapter());
         }

         if(_filterFolder != null)
         {
            _conduit.removeObserver(_filterFolder, "newDevices", this, adapter);
            _conduit.removeObserver(_filterFolder, "devicesRemoved", this, adapter);

            _conduit.callRule("DestroyTempFolder", new ListElem().add(_filterFolder), new RuleAdapter());
         }

         if(_typeFolder != null)
         {
            _conduit.removeObserver(_typeFolder, "newDevices", this, adapter);
            _conduit.removeObserver(_typeFolder, "devicesRemoved", this, adapter);
            _conduit.callRule("DestroyTempFolder", new ListElem().add(_typeFolder), new RuleAdapter());
         }
         else
         {
            _conduit.removeObserver(_name, "newDevices", this, adapter);
            _conduit.removeObserver(_name, "devicesRemoved", this, adapter);
         }
      }
      else if(_deviceExpansionNode != null)
      {
         // Not yet expanded: the placeholder still observes a device count, and the type folder it
         // counted may still need destroying.
         _deviceExpansionNode.shutDown();

         if(_typeFolder != null)
            _conduit.callRule("DestroyTempFolder", new ListElem().add(_typeFolder), new RuleAdapter());
      }

      // Recursively shutdown children (the recursion will continue until
      // all subfolders, their subfolders and devices are shutdown).
      Enumeration folderList = _subFolders.elements();

      // Each FolderNode shuts down its own subtree.
      while(folderList.hasMoreElements())
         ((FolderNode)folderList.nextElement()).shutDown();

      // Shutdown all child devices
      Enumeration deviceList = _devices.elements();

      // Devices are shut down but not removed from the map or the model here.
      while(deviceList.hasMoreElements())
         ((DeviceNode)deviceList.nextElement()).shutDown();
   }
}
