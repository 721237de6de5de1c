package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;

import core.Element;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class DeviceNode
       extends Node
       implements EventListener
{
  /**
   * Icons are keyed by the names found under "DeviceNode" in the "Core" config resource. If
   * loading fails part way, the keys loaded so far remain, and getIcon uses the default leaf icon
   * for any type without an entry.
   */
  static Hashtable _icons = new Hashtable(5);
  static {
    try {
      ConfigResource cfgRsc = ConfigResourceManager.getConfigResource("Core");
      Enumeration e = cfgRsc.getKeys("DeviceNode");
      String key;
      while (e.hasMoreElements()) {
        key = (String)e.nextElement();
        _icons.put(key,new ImageIcon(ImageLoader.getImage(cfgRsc.getValue("DeviceNode." + key))));
      }
    } catch (IOException ioe) {
      System.err.println("Error loading " + "DeviceNode" + " icons: " + ioe.getMessage());
    }
  }

  ChildManager _parent;
  OutputConduit _conduit;
  /** Device type, used to pick the icon; null until the family id is known. */
  String _type = null;
  boolean _capable = false;
  boolean _passesFilter = false;

  protected DeviceNode(ChildManager parent,
                       String name,
                       OutputConduit conduit)
  {
    super(name);
    _parent = parent;
    _conduit = conduit;
    // The node is registered under the loading label, because the real name arrives later; event()
    // then reports the change from that label.
    _parent.addNode(this,_display);
    setAllowsChildren(false);
    _conduit.addObserver(_name,"nameChange", this, new AddObserverAdapter());
    // The family id and name are fetched in a posted task. Until it runs, _type stays null and the
    // default icon is shown.
    _conduit.post(new Runnable() {
      public void run() {
        // A GetDataException is logged, and the node keeps a null type and the loading label.
        try {
          Hashtable table = _conduit.getData(new String[] {_name + ".familyId",
                                                           _name + ".getName"});
          int familyId = ((Element)table.get(_name + ".familyId")).intValue();
          // Ranges: below -1 is PrintServer and 0 to 65535 is Printer. Exactly -1, or 65536 and
          // above, is SNMPPrinter.
          if (familyId < -1) {
            _type = "PrintServer";
          } else if ((familyId > -1) && (familyId < 65536)) {
            _type = "Printer";
          } else {
            _type = "SNMPPrinter";
          }
          // The first name goes through the nameChange handler, so the parent is updated the same
          // way as for later renames.
          event(_name, "nameChange", (Element)table.get(_name + ".getName"));
        } catch (GetDataException gde) {
          System.err.println("Error loading " + "DeviceNode" + " data for " + _name + ": " + gde.getMessage());
        }
      }
    });
  }

  /**
   * Updates the displayed name and tells the parent that the node changed.
   */
  public void event(String source, String event, Element data)
  {
    String oldDisplay = _display;
    _display = data.stringValue();

    _parent.nodeChanged(this,oldDisplay,_display);
  }

  protected Icon getIcon(boolean expanded)
  {
    if ((_type != null) && _icons.containsKey(_type)) {
      return (ImageIcon)_icons.get(_type);
    } else {
      return super.getIcon(expanded);
    }
  }

  /**
   * Return true if the device is capable of the capability for which the tree
   * is filtering.
   *
   * @see #setCapable
   */
  protected boolean isCapable()
  {
    return _capable;
  }

  /**
   * Return true if the information about the device passes the filter for which
   * the tree is filtering.
   *
   * @see #setPassesFilter
   */
  protected boolean passesFilter()
  {
    return _passesFilter;
  }

  protected void setCapability(String capability)
  {

  }

  protected void setFilter(String filter)
  {

  }


  /**
   * @param capable Can this device perform the capability for which we're filtering.
   * @see #isCapable
   */
  protected void setCapable(boolean capable)
  {
    _capable = capable;
    // While _display is null the parent is not told. Old and new labels are passed equal because
    // only the state changed, not the text.
    if (_display != null) {
      _parent.nodeChanged(this,_display,_display);
    }
  }

  protected void setPassesFilter(boolean passesFilter) {
    _passesFilter = passesFilter;
    if (_display != null) {
      _parent.nodeChanged(this,_display,_display);
    }
  }

  protected void shutDown()
  {
    // The observer is removed with the same object name and event it was added with.
    _conduit.removeObserver(_name,"nameChange", this, new RemoveObserverAdapter());
    _parent.removeNode(this,_display);
  }
}
