package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.util.LabelResourceManager;

import core.IntegerElem;
import core.ListElem;
import core.NullElem;
import core.StringElem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Wraps a conduit so that a single placeholder "new folder" exists only locally. Calls and
 * observers on its name are answered here and never reach the delegate.
 */
public class
TreeConduitAdapter
extends OutputConduitAdapter
{
  static String NEWFOLDER_DISPLAY = "<" + LabelResourceManager.getLabelResource("Label").getString("NewFolder") + ">";

  /**
   * Only "newFolder" observers are recorded, listed per object name, so they can be told when the
   * placeholder is added or removed. A list is dropped once it becomes empty.
   */
  HashMap _eventListeners = new HashMap(20);   // key--String name, value--List of EventListeners.

  /**
   * At most one placeholder exists. Another addNewFolder call replaces both fields, and _newFolder
   * is null when there is none.
   */
  String _newFolderParent, _newFolder = null;

  /**
   * Pass through to the super constructor.
   * @param delegate The delegate.
   */
  public
  TreeConduitAdapter(OutputConduit delegate)
  {
    super(delegate);
  }

  /**
   * We have to keep track of {@link #addObserver addObserver}s so that we can
   * notify the listeners if the new folder is added.
   */
  public void
  addObserver(String objectName,
              String eventName,
              EventListener listener,
              AddObserverListener addObserverListener)
  {
    // Observer calls for the placeholder name are dropped. Nothing is registered with the delegate
    // for it.
    if (objectName.equals(_newFolder))
    {
      // we don't care about this.
    }
    else
    {
      super.addObserver(objectName,eventName,listener,addObserverListener);
      // The listener is also registered with the delegate. The local list is only used to announce
      // placeholder changes.
      if (eventName.equals("newFolder"))
      {
        if (!_eventListeners.containsKey(objectName))
        {
          _eventListeners.put(objectName,new LinkedList());
        }
        List eventListeners = (List)_eventListeners.get(objectName);
        eventListeners.add(listener);
      }
    }
  }

  /**
   * Much like {@link #addObserver addObserver},
   * we have to keep track of {@link #removeObserver removeObserver}s so that we
   * can notify the listeners if the new folder is added.
   */
  public void
  removeObserver(String objectName,
                 String eventName,
                 EventListener listener,
                 RemoveObserverListener removeObserverListener)
  {
    if (objectName.equals(_newFolder))
    {
      // we don't care about this.
    }
    else
    {
      super.removeObserver(objectName,eventName,listener,removeObserverListener);
      if (eventName.equals("newFolder"))
      {
        // get returns null when no earlier "newFolder" addObserver was recorded for this object.
        List eventListeners = (List)_eventListeners.get(objectName);
        if (eventListeners != null) eventListeners.remove(listener);
        if (eventListeners != null && eventListeners.size() == 0)
        {
          _eventListeners.remove(objectName);
        }
      }
    }
  }

  /**
   * This is how the interface for creating a new folder is exposed to the
   * <tt>com.dranotia.clientui.folder</tt> package.
   */
  public void
  callMethod(String objectName,
             String method,
             ListElem args,
             MethodListener methodListener)
  {
    // These two pseudo-methods are handled here. The listener gets the result before callMethod
    // returns.
    if (method.equals("TreeConduitAdapter.addNewFolder"))
    {
      methodListener.methodSucceeded(objectName,method,args,new StringElem(addNewFolder(objectName)));
    }
    else if (method.equals("TreeConduitAdapter.removeNewFolder"))
    {
      removeNewFolder();
      methodListener.methodSucceeded(objectName,method,args,NullElem.getInstance());
    }
    else if (objectName.equals(_newFolder))
    {
      // The placeholder reports no subfolders, the <NewFolder> label as its name and a count of 0.
      // Any other method fails.
      if (method.equals("getFolders"))
      {
        methodListener.methodSucceeded(objectName,method,args,new ListElem());
      }
      else if (method.equals("getName"))
      {
        methodListener.methodSucceeded(objectName,method,args,new StringElem(NEWFOLDER_DISPLAY));
      }
      else if (method.equals("getDeviceCount"))
      {
        methodListener.methodSucceeded(objectName,method,args,new IntegerElem(0));
      }
      else
      {
        methodListener.methodFailed(new MethodException(objectName,method,args,null));
      }
    }
    else
    {
      super.callMethod(objectName,method,args,methodListener);
    }
  }

  /**
   * Creates a new folder.
   *
   * @param parentName The parent folder in which to create the new folder.
   * @return The name of the new folder (so that it can be uniquely referenced).
   */
  private String addNewFolder(String parentName)
  {
    _newFolderParent = parentName;
    // Example: parent "F1" gives "NewFolderF1".
    _newFolder = "NewFolder" + _newFolderParent;

    // there are no listeners on the new folder yet, so we only need to notify
    // the parent's listeners.
    if (_eventListeners.containsKey(_newFolderParent))
    {
      // Listeners are notified from a copy, so they can add or remove observers during
      // notification without a concurrent modification.
      List eventListeners = new LinkedList((List)_eventListeners.get(_newFolderParent));
      for (Iterator i = eventListeners.iterator(); i.hasNext();)
      {
        ((EventListener)i.next()).event(_newFolderParent,"newFolder",new StringElem(_newFolder));
      }
    }

    return _newFolder;
  }

  /**
   * Removes the new folder.
   */
  private void removeNewFolder()
  {
    // Notify the parent's listeners, if any are still registered.
    if (_eventListeners.containsKey(_newFolderParent))
    {
      // A copy is used for the same reason as in addNewFolder. Listeners may unregister while
      // being notified.
      List eventListeners = new LinkedList((List)_eventListeners.get(_newFolderParent));
      for (Iterator i = eventListeners.iterator(); i.hasNext();)
      {
        ((EventListener)i.next()).event(_newFolderParent,"folderRemoved",new StringElem(_newFolder));
      }
    }

    _newFolder = null;
  }
}
