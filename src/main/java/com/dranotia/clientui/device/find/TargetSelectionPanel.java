/*
 * Shows two tabs, a quick find by device type and a folder browser, each a proxy requested from
 * the conduit with its own copy of the parameters. Each tab forwards selection, open, custom,
 * message and busy events to this panel, and this panel registers each tab for its selection, open
 * and custom events. For each tab, the panel keeps the last folder-like target seen while that tab
 * was selected and re-sends it as an open event when the user switches back. initialize must run
 * before the saved tab can be restored, and shutDown stores the current tab index.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.IntegerElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TargetSelectionPanel extends MVPanel implements ChangeListener {

   /**
    * Name of the per-user persistent data object returned by the GetPersistentData rule; stays
    * null until initialize succeeds.
    */
   String _persistentData;

   JTabbedPane _tabbedPane  = new JTabbedPane(JTabbedPane.TOP);
   /**
    * Each tab receives a clone of this table, so later merges made by refresh do not reach the
    * tabs through it.
    */
   Hashtable _params;

   // stores user selection
   String _findByTypeTarget = "NoFolder";
   /**
    * Both targets start as "NoFolder" until a folder-like target arrives while the matching tab is
    * selected.
    */
   String _findFoldersTarget = "NoFolder";

   public TargetSelectionPanel(OutputConduit c, Hashtable params) {
      super(c);

      _params = params;
      // create layout
      setLayout(new BorderLayout());
      // create Find By Type
      VisualProxy findByType = _conduit.requestVisualProxy("clientui.device.find.FindDevicesByType",
         (Hashtable<String, Object>)_params.clone());
      findByType.registerForEvent(MVEventListener.EVENT_SELECTION, this);
      findByType.registerForEvent(MVEventListener.EVENT_OPEN, this);
      findByType.registerForEvent(MVEventListener.EVENT_CUSTOM, this);
      registerForEvent(MVEventListener.EVENT_SELECTION, findByType);
      registerForEvent(MVEventListener.EVENT_OPEN, findByType);
      registerForEvent(MVEventListener.EVENT_CUSTOM, findByType);
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
         findByType.registerForEvent(i, TargetSelectionPanel.this);
      }
      findByType.registerForEvent(MVEventListener.EVENT_BUSY, TargetSelectionPanel.this);
      findByType.registerForEvent(MVEventListener.EVENT_NOTBUSY, TargetSelectionPanel.this);
      ImageIcon icon;
      try {
         Image img = ImageLoader.getImage("/graphics/quickfind.gif");
         icon = new ImageIcon(img);
      }
      catch (IOException io) {
         icon = null;
         System.err.println("Error loading quick find icon: " + io.getMessage());
      }
      // Quick find is tab index 0 and folders is index 1; eventOccurred, stateChanged and the
      // Ctrl+F action depend on this order.
      _tabbedPane.addTab(_labels.getString("QuickFind"), icon, (JComponent)findByType);
      VisualProxy findFolders = _conduit.requestVisualProxy("clientui.device.find.FindFolders",
         (Hashtable<String, Object>)_params.clone());
      findFolders.registerForEvent(MVEventListener.EVENT_SELECTION, this);
      findFolders.registerForEvent(MVEventListener.EVENT_OPEN, this);
      findFolders.registerForEvent(MVEventListener.EVENT_CUSTOM, this);
      registerForEvent(MVEventListener.EVENT_SELECTION, findFolders);
      registerForEvent(MVEventListener.EVENT_OPEN, findFolders);
      registerForEvent(MVEventListener.EVENT_CUSTOM, findFolders);
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
         findFolders.registerForEvent(i, TargetSelectionPanel.this);
      }
      findFolders.registerForEvent(MVEventListener.EVENT_BUSY, TargetSelectionPanel.this);
      findFolders.registerForEvent(MVEventListener.EVENT_NOTBUSY, TargetSelectionPanel.this);
      try {
         Image img1 = ImageLoader.getImage("/graphics/folders.gif");
         icon = new ImageIcon(img1);
      }
      catch (IOException io) {
         icon = null;
         System.err.println("Error loading folders icon: " + io.getMessage());
      }
      _tabbedPane.addTab(_labels.getString("Folders"), icon, (JComponent)findFolders);
      _tabbedPane.getAccessibleContext().setAccessibleName("TargetSelectionTabbedPane");

      // allows the ctrl+f binding to switch to the first tab
      _tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
         put(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK), "findKey");
      _tabbedPane.getActionMap().put("findKey", new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            _tabbedPane.setSelectedIndex(0);
         }
      });

      add(_tabbedPane, BorderLayout.CENTER);
   }

   public TargetSelectionPanel(OutputConduit c) {
      // Starts with an empty parameter table, so each tab gets an empty clone.
      this(c, new Hashtable(1));
   }

   @Override
   public boolean eventOccurred(Object source, Object target, int type) {
      // Targets are recorded only when the base class reports the event as handled, and that
      // result is returned unchanged.
      if (super.eventOccurred(source, target, type)) {
         String newTarget = (String)target;

         // if the selected target changed and it is a folder, then
         // remember which target to use when this tab is chosen
         if (source != this && (type == MVEventListener.EVENT_OPEN ||
            type == MVEventListener.EVENT_SELECTION) &&
            (newTarget.startsWith("rootFolder") ||
            newTarget.equals("NoFolder"))) {
            // A selected index of -1, meaning no tab, matches neither case and records nothing.
            switch (_tabbedPane.getSelectedIndex()) {
               case 0:
                  // find by type selected
                  _findByTypeTarget = newTarget;
                  break;
               case 1:
                  // find folders selected
                  _findFoldersTarget = newTarget;
                  break;
            }
         }

         return true;
      }
      else {
         return false;
      }
   }

   @Override
   public void initialize() {
      // get the root user folder
      try {
         _persistentData = _conduit.callRule("GetPersistentData",
            new ListElem().add("user")).stringValue();
      }
      catch (RuleException re) {
         // If the rule fails, the panel is disabled on the event thread and initialize returns
         // early, so no tab is restored and no change listener is added.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               setEnabled(false);
            }
         });

         return;
      }

      // get user's previous selected tab
      int selectedIndex;
      try {
         // A missing entry raises MethodException and falls back to the first tab; the stored
         // value must be an IntegerElem.
         int temp =
            ((IntegerElem)_conduit.callMethod(_persistentData, "getData",
            new ListElem().add("MarkVision").add("TargetSelectionPanel"))).intValue();
         selectedIndex = temp;
      }
      catch (MethodException e) {
         // user has not store data yet, so use default value
         selectedIndex = 0;
      }

      final int finalSelectedIndex = selectedIndex;
      // The change listener is added after the saved tab is selected, so restoring the tab does
      // not replay a stored target.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            // set previously selected tab and add a listener to
            // see when the user selects a new tab
            _tabbedPane.setSelectedIndex(finalSelectedIndex);
            _tabbedPane.addChangeListener(TargetSelectionPanel.this);
         }
      });
   }

   @Override
   public void refresh(Object params) {
      // send refresh event to all tabs

      Hashtable t = (Hashtable)params;

      // Keys are cast to String, and each entry overwrites any entry in _params with the same key.
      for (Enumeration keys = t.keys(); keys.hasMoreElements(); ) {
         String key = (String)keys.nextElement();
         _params.put(key, t.get(key));
      }

      for (int i = 0; i < _tabbedPane.getTabCount(); i++) {
         java.awt.Component c = _tabbedPane.getComponentAt(i);

         if (c instanceof VisualProxy) {
            VisualProxy v = (VisualProxy)c;
            // Each tab receives the caller's table itself, not the merged _params.
            v.refresh(params);
         }
      }
   }

   @Override
   public void setEnabled(boolean enable) {
      super.setEnabled(enable);

      _tabbedPane.setEnabled(enable);

      // disable all tabs
      for (int i = 0; i < _tabbedPane.getTabCount(); i++) {
         // Each tab component is enabled or disabled along with the tabbed pane.
         _tabbedPane.getComponentAt(i).setEnabled(enable);
      }
   }

   @Override
   public void shutDown() {
      super.shutDown();

      // store the user's selected tab
      try {
         // Saves the selected tab index under the same two keys that initialize reads.
         _conduit.callMethod(_persistentData, "putData",
            new ListElem().add("MarkVision").add("TargetSelectionPanel").
               add(new IntegerElem(_tabbedPane.getSelectedIndex())), new MethodAdapter());
      }
      catch (NullPointerException npe) {
         // storing the selected tab is not essential, so ignore failures
      }

      // shutdown all tabs
      for (int i = 0; i < _tabbedPane.getTabCount(); i++) {
         java.awt.Component c = _tabbedPane.getComponentAt(i);

         if (c instanceof VisualProxy) {
            VisualProxy v = (VisualProxy)c;
            // Every proxy tab is shut down after the tab index is stored.
            v.shutDown();
         }
      }
   }

   // user has selected a new tab
   @Override
   public void stateChanged(ChangeEvent e) {
      // update the selected target
      switch (_tabbedPane.getSelectedIndex()) {
         // Sends the remembered target for the newly selected tab as an open event from this
         // panel. For example, after opening a folder in tab 1 and switching to tab 0 and back,
         // that folder is sent again.
         case 0:
            // find by type selected
            eventOccurred(this, new String(_findByTypeTarget),
               MVEventListener.EVENT_OPEN);
            break;
         case 1:
            // find folders selected
            eventOccurred(this, new String(_findFoldersTarget),
               MVEventListener.EVENT_OPEN);
            break;
      }
   }
}
