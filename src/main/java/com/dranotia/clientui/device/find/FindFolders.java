/*
 * Builds a vertical split pane with a folder tree on top and a find-results list below, and a
 * selection in the tree refreshes the list with that folder. Message, busy and not-busy events
 * from the tree, and open, selection and custom events from the list, are forwarded to this panel,
 * which also registers the list for its own open, selection and custom events. The divider
 * position is read from "LocalSettings.FindFolders" and applied once the split pane has a usable
 * size. It is saved back at shutdown only when it sits away from both edges.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.IntegerElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * Panel with a folder tree above a list of the selected folder's contents.
 */
public class FindFolders extends MVPanel {

   private static final long serialVersionUID = -2656494909937671210L;

   /**
    * Both proxies come from the conduit in the constructor and are cast to JComponent when placed
    * in the split pane, so the requested types must be Swing components.
    */
   VisualProxy _tree, _findResults;

   JSplitPane _split;

   public FindFolders(OutputConduit c, Hashtable<String, Serializable> params) {
      super(c);

      setLayout(new BorderLayout());

      // create split pane (tree on top, contents below)
      _split = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
         private static final long serialVersionUID = 1832259933415410303L;

         // When the top component is shorter than its minimum height, validate resets the divider
         // to preferred sizes and clears this flag. The next pass, which the reset itself
         // triggers, skips the check and sets the flag again, so the reset cannot repeat on every
         // pass.
         boolean _check = true;

         @Override
         public boolean isValidateRoot() {
            // Returning false lets revalidation continue past the split pane to its ancestors
            // instead of stopping here.
            return false;
         }

         @Override
         public void validate() {
            if (_check) {
               JComponent c = (JComponent)getLeftComponent();

               if (c != null && c.getMinimumSize().height > c.getSize().height) {
                  resetToPreferredSizes();
                  _check = false;
               }
            }
            else {
               _check = true;
            }

            super.validate();
         }
      };
      _split.setOneTouchExpandable(true);
      _split.setDividerSize(8);

      // create folder tree
      Hashtable treeParams = new Hashtable<Object, Object>(3);
      // The tree shows folders only, allows a single selection and broadcasts selection changes
      // with no delay.
      treeParams.put("DeviceType", "None");
      treeParams.put("Selection", "Single");
      treeParams.put("BroadcastDelay", new Integer(0));
      _tree = _conduit.requestVisualProxy("clientui.folder.tree.Tree", treeParams);
      // show the contents of the folder selected in the tree
      _tree.registerForEvent(MVEventListener.EVENT_SELECTION,
         new MVEventListener() {
            @Override
            public boolean eventOccurred(Object src, Object value, int type) {
               // Wraps the selected value in a one-entry table under "Folder" and uses it as the
               // list's refresh parameters; _findResults is read when the event fires, not when
               // the listener is created.
               Hashtable<String, Object> t = new Hashtable<String, Object>(1);
               t.put("Folder", value);
               _findResults.refresh(t);
               return true;
            }
         });
      // Covers every message type from FIRST_MESSAGE to LAST_MESSAGE inclusive, so the tree's
      // status messages reach this panel.
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
         _tree.registerForEvent(i, FindFolders.this);
      }
      _tree.registerForEvent(MVEventListener.EVENT_BUSY, FindFolders.this);
      _tree.registerForEvent(MVEventListener.EVENT_NOTBUSY, FindFolders.this);
      // The scroll pane also declines to be a validate root, so size changes inside the tree reach
      // the split pane's validate logic.
      _split.setTopComponent(new JScrollPane((JComponent)_tree) {
         private static final long serialVersionUID = 9148326691050133931L;

         @Override
         public boolean isValidateRoot() {
            return false;
         }
      });

      // create folder contents list
      ImageIcon icon = null;
      try {
         // If loading fails, icon stays null and the title label is built without an image.
         icon = new ImageIcon(ImageLoader.getImage("/graphics/foldercontents.gif"));
      }
      catch (IOException io) {
         System.err.println("Error loading folder contents icon: " + io.getMessage());
      }
      // These entries are written into the caller's own params table before it is handed to the
      // results list.
      params.put("Title", new MVPLabel("FolderContents", icon, SwingConstants.LEFT));
      params.put("Filtering", new Boolean(true));
      params.put("Remove", new Boolean(true));
      _findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults", params);
      _findResults.registerForEvent(MVEventListener.EVENT_OPEN, FindFolders.this);
      _findResults.registerForEvent(MVEventListener.EVENT_SELECTION, FindFolders.this);
      _findResults.registerForEvent(MVEventListener.EVENT_CUSTOM,
         FindFolders.this);
      // Together with the three registrations above, this wires the list both ways for open,
      // selection and custom events.
      registerForEvent(MVEventListener.EVENT_OPEN, _findResults);
      registerForEvent(MVEventListener.EVENT_SELECTION, _findResults);
      registerForEvent(MVEventListener.EVENT_CUSTOM, _findResults);
      _split.setBottomComponent((JComponent)_findResults);
      add(_split, BorderLayout.CENTER);

      try {
         // get user's split pane location
         MapElem settings = (MapElem)_conduit.getData("LocalSettings.FindFolders");
         final int initialSplitLocation =
            settings.getChild("splitlocation").intValue();
         final int initialLastSplitLocation =
            settings.getChild("lastsplitlocation").intValue();

         // must set divider location after the split pane is layed out,
         // so that the divider location isn't limited by the height or
         // width of the panes
         _split.addComponentListener(new ComponentAdapter() {
            // Waits until the stored location fits. For example, with height 400 and bottom inset
            // 2 the limit is 388, so a stored 300 is applied at once while a stored 395 waits for
            // a larger size.
            @Override
            public void componentResized(ComponentEvent e) {
               // if the divider location isn't valid yet, then don't do
               // anything since this listener gets called each time the
               // size of the component changes
               if (initialSplitLocation <
                  _split.getHeight() - _split.getInsets().bottom - 10) {
                  // restore divider position
                  _split.setDividerLocation(initialSplitLocation);
                  _split.setLastDividerLocation(initialLastSplitLocation);
                  // Removing the listener keeps later resizes, including the user's own, from
                  // forcing the stored position back.
                  _split.removeComponentListener(this);
               }
            }
         });
      }
      catch (GetDataException e) {
         // no previous user settings stored, so use default
         _split.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
               // once the layout of the divider is correct, then set divider
               // to half way
               if (_split.getHeight() > 0) {
                  // A proportional location of 0.5 needs a nonzero height to mean anything, which
                  // is why the height test comes first.
                  _split.setDividerLocation(0.5);
                  // Recording the last location gives the one-touch expand arrows a position to
                  // return to.
                  _split.setLastDividerLocation(_split.getDividerLocation());
                  _split.removeComponentListener(this);
               }
            }
         });
      }
   }

   @Override
   public boolean eventOccurred(Object source, Object target, int type) {
      // An empty open target from the results list becomes "NoFolder" before being passed on,
      // unless alreadyHandled reports it as seen; the cast assumes such targets are Strings.
      if ((type == MVEventListener.EVENT_OPEN) && (source == _findResults)) {
         if (!alreadyHandled(target, type)) {
            if (((String)target).length() == 0) {
               // an empty target means no folder
               target = new String("NoFolder");
            }
         }
      }

      return super.eventOccurred(source, target, type);
   }

   @Override
   public void refresh(Object params) {
      // Refresh parameters go only to the results list; the tree is left as it is.
      _findResults.refresh(params);
   }

   @Override
   public void setEnabled(boolean enable) {
      super.setEnabled(enable);

      _split.setEnabled(enable);
      ((JComponent)_tree).setEnabled(enable);
      ((JComponent)_findResults).setEnabled(enable);
   }

   @Override
   public void shutDown() {
      super.shutDown();

      // Child proxies are shut down before the divider position is read.
      _tree.shutDown();
      _findResults.shutDown();

      // store the user's split pane location instead of the default
      int loc = _split.getDividerLocation();
      // Saves only when the divider is more than 10 pixels from both the top inset and the bottom
      // edge. With height 400 and zero insets, 200 is saved, while a collapsed 5 or 395 is not, so
      // the earlier stored value stays.
      if (loc > _split.getInsets().top + 10 &&
         loc < _split.getHeight() - _split.getInsets().bottom - 10) {

         MapElem oldSettings = new MapElem();
         oldSettings.addChild("splitlocation", new IntegerElem(loc));
         oldSettings.addChild("lastsplitlocation",
            new IntegerElem(_split.getLastDividerLocation()));

         Hashtable<String, Serializable> data = new Hashtable<String, Serializable>(1);
         data.put("LocalSettings.FindFolders", oldSettings);
         _conduit.setData(data, new SetDataAdapter());
      }
   }
}
