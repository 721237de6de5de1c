/*
 * Placeholder leaf shown under a folder until its devices are loaded, labelled with the device
 * kind and a live device count. It observes deviceCount on its folder and asks for getDeviceCount
 * once, so the reply and later events both reach event, which rebuilds the label and redraws the
 * node. Expanding it removes it from the model and hands over to ChildManager.expandDevices;
 * shutDown removes the count observation.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

class DeviceExpansionNode extends Node implements EventListener, MethodListener
{
   int _numDevices = 0;
   OutputConduit _conduit;
   ChildManager _manager;
   String _folder;
   DefaultTreeModel _model;
   String _deviceType;

   /**
    * Loaded once for every instance; when loading fails it stays null and getIcon returns null.
    */
   static ImageIcon _icon;

   static
   {
      try
      { _icon = new ImageIcon(ImageLoader.getImage("/graphics/DeviceExpansionNode.gif")); }
      catch(IOException ioe)
      { System.err.println("Error loading DeviceExpansionNode icon: " + ioe.getMessage()); }
   }

   /**
    * folder is the type temp folder or the plain folder, as chosen by ChildManager.
    */
   protected DeviceExpansionNode(OutputConduit conduit, ChildManager manager, String folder, DefaultTreeModel model, String deviceType)
   {
      // The label key is "Devices" for "*" and otherwise the type plus "s", so "Printer" looks up
      // "Printers", followed by " (0)" until a count arrives.
      super("", LabelResourceManager.getLabelResource("Label").getString(deviceType.equals("*") ? "Devices" : deviceType + "s")+" (0)");

      _conduit = conduit;
      _manager = manager;
      _folder = folder;
      _model = model;
      _deviceType = deviceType;

      // This node will not have any children
      setAllowsChildren(false);

      // Observes before asking, so a count change that arrives after the request is still shown.
      _conduit.addObserver(_folder, "deviceCount", this, new AddObserverAdapter());
      _conduit.callMethod(_folder, "getDeviceCount", this);
   }

   /**
    * Treats every incoming value as the current total, from the deviceCount event or the
    * getDeviceCount reply alike.
    */
   public void event(String folder, String name, Element value)
   {
      _numDevices= value.intValue();

      _display = LabelResourceManager.getLabelResource("Label").getString(_deviceType.equals("*") ? "Devices" : _deviceType + "s")+" (" + _numDevices + ")";

      // The label field is changed here, but the model is told on the event thread so the redraw
      // happens there.
      SwingUtilities.invokeLater
      (
         new Runnable()
         {
            public void run()
            {
               _model.nodeChanged(DeviceExpansionNode.this);
            }
         }
      );
   }

   public void methodFailed(MethodException e)
   {
      System.err.println("Error getting device count for " + _folder + ": " + e);
   }

   /**
    * Forwards the count reply to the event handler so one path builds the label.
    */
   public void methodSucceeded(String folder, String methodName, ListElem input, Element returnValue)
   {
      event(folder, "deviceCount", returnValue);
   }

   protected void expand()
   {
      // Leaves the tree first; expandDevices then shuts this node down and fills the parent with
      // device nodes.
      _model.removeNodeFromParent(this);
      _manager.expandDevices();
   }

   protected Icon getIcon(boolean isSelected)
   {
      return _icon;
   }

   /**
    * Capability and filter do not affect a count placeholder, so both setters do nothing.
    */
   protected void setCapability(String newCapability)
   {
   }

   protected void setFilter(String newFilter)
   {
   }

   /**
    * Must use the same folder and event name as the registration in the constructor.
    */
   protected void shutDown()
   {
      _conduit.removeObserver(_folder, "deviceCount", this, new RemoveObserverAdapter());
   }
}
