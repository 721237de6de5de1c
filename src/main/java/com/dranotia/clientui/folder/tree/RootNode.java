/*
 * Folder node that builds its label from server replies delivered through the output conduit. It
 * asks whether the folder is accessible, then reads the folder name and keeps observing it. When
 * counts are shown, it also observes and fetches the device count. Replies pass through
 * methodSucceeded into event, which rebuilds the display from the name and optional count and then
 * calls updateTree. A ChildManager created here owns the child nodes, and capability, filter and
 * shutdown calls are passed on to it.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.LabelResourceManager;

import core.BooleanElem;
import core.Element;
import core.ListElem;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

class RootNode
       extends Node
       implements MethodListener,
                  EventListener
{
  OutputConduit _conduit;
  ChildManager _manager;
  DefaultTreeModel _model;
  boolean _accessible = false;
  boolean _numDevicesDisplayed;
  int _numDevices = 0;
  String _displayName = LOADING_DISPLAY;

  protected RootNode(Tree model,
                     String name,
                     OutputConduit conduit,
                     String showCountsMode,
                     String capability,
                     String filter,
                     String fieldName)
  {
    super(name);
    _conduit = conduit;
    _model = (DefaultTreeModel)model.getModel();
    _numDevicesDisplayed = showCountsMode.equals("None");
    _manager = new ChildManager(model,this,conduit,name,showCountsMode,capability,filter,fieldName);
    // With a field name the server decides; without one, a TRUE reply is fed to methodSucceeded
    // directly, so the folder becomes accessible during construction.
    if (fieldName != null)
    {
      conduit.callMethod(fieldName,"isFolderAccessible",new ListElem().add(_name),this);
    }
    else
    {
      methodSucceeded(fieldName,"isFolderAccessible",new ListElem().add(_name),BooleanElem.TRUE);
    }

    setAllowsChildren(true);

    _conduit.addObserver(_name,"folderNameChanged",this,new AddObserverAdapter());
    // The reply comes back through methodSucceeded and is handled as a folderNameChanged event.
    _conduit.callMethod(_name,"getName",this);
  }

  public void event(String objName, String event, Element data)
  {
    // Any other event is treated as a device count, whether it comes from the deviceCount observer
    // or from a getDeviceCount reply.
    if (event.equals("folderNameChanged"))
    {
      _displayName = data.stringValue();   // Name of folder.
      if (_displayName.length() == 0)
      {
        _displayName = LabelResourceManager.getLabelResource("Label").getString("AllDevices");
      }
    }
    else
    {
      _numDevices = data.intValue();
    }

    String oldDisplay = _display;
    // The last known name and count are combined; for example, name " Sales " with count 3 and
    // counts shown gives "Sales (3)". A count that arrives before the name shows up next to the
    // loading label.
    _display = _displayName.trim()
      + (_numDevicesDisplayed ? " (" + _numDevices + ")" : "");

    updateTree(oldDisplay,event.equals("folderNameChanged"));
  }

  /**
   * A failed call changes nothing; after a failed isFolderAccessible, _accessible stays false and
   * the ChildManager is never enabled.
   */
  public void methodFailed(MethodException e)
  {

  }

  public void methodSucceeded(String objectName,
                              String method,
                              ListElem args,
                              Element returnValue)
  {
    if (method.equals("isFolderAccessible"))
    {
      _accessible = returnValue.booleanValue();
      if (_accessible)
      {
        // The ChildManager is enabled, and the count observer added, only after the folder proves
        // accessible.
        _manager.setAccessible();
        updateTree(_display,false);
        if (_numDevicesDisplayed)
        {
          // The count is asked for only once the observer is in place, so that a change made in
          // between (such as the filter of a new folder) is not missed.
          _conduit.addObserver(_name,"deviceCount",this, new AddObserverAdapter()
          {
            public void addObserverSucceeded(Vector objNames, String event, EventListener listener)
            {
              _conduit.callMethod(_name,"getDeviceCount",RootNode.this);
            }
          });
        }
      }
    }
    else if (method.equals("getName"))
    {
      event(objectName,"folderNameChanged",returnValue);
    }
    else
    {
      // Any remaining reply here is the getDeviceCount result.
      event(objectName,"deviceCount",returnValue);
    }
  }

  protected String getDisplayName()
  {
    return _displayName;
  }

  protected boolean isAccessible()
  {
    return _accessible;
  }

  protected void setCapability(String capability)
  {
    _manager.setCapability(capability);
  }

  protected void setFilter(String filter)
  {
    _manager.setFilter(filter);
  }

  protected void shutDown()
  {
    // Children are shut down before this node's own observers are removed.
    _manager.shutDown();

    RemoveObserverAdapter adapter = new RemoveObserverAdapter();
    _conduit.removeObserver(_name,"folderNameChanged",this, adapter);
    if (_numDevicesDisplayed)
    {
      _conduit.removeObserver(_name,"deviceCount",this, adapter);
    }
  }

  protected void updateTree(final String oldDisplay, boolean isNameChange)
  {
    // The refresh is queued on the Swing event thread whatever thread delivered the reply;
    // oldDisplay and isNameChange go unused here and matter only to FolderNode's override.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _model.nodeChanged(RootNode.this);
      }
    });
  }
}
