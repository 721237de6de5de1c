/*
 * Hosts several device search panels behind one selector, above a shared results view in a
 * vertical split pane. The constructor reads the search types from _core: each display label maps
 * to a panel name in _findTypes, and each panel name maps to its requested proxy in _proxies.
 * Choosing a type swaps that proxy into _findPanel. An open event from any type proxy refreshes
 * the results view with the reported folder. The chosen panel name is saved at shutDown and
 * restored in initialize, which needs _persistentData from the "GetPersistentData" rule.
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
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FindDevicesByType
   extends MVPanel
{
   /**
    * Handle used for every getData and putData call; it stays null if the rule fails in
    * initialize.
    */
   String _persistentData;

   MVPComboBox _findType = new MVPComboBox();
   MVPLabel _findTypeLabel;

   JPanel _findPanel = new JPanel();
   Hashtable _findTypes = new Hashtable(5);
   /**
    * Display label of the first type enumerated; it is selected at the end of construction.
    */
   String _defaultType = null;
   Hashtable _proxies = new Hashtable(10);
   VisualProxy _findResults;

   /**
    * While true, the next type selection shows its panel without refreshing it; the flag is then
    * cleared.
    */
   boolean _firstSelection = true;

   public FindDevicesByType(OutputConduit conduit, Hashtable props)
   {
      super(conduit);
      setLayout(new BorderLayout());
      // When the top component is shorter than its minimum height, the divider is reset to
      // preferred sizes. _check is then cleared, so the next validate skips the check and re-arms
      // it, and the reset cannot run on two validations in a row.
      JSplitPane findSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
         boolean _check = true;
         public void validate() {
            if (_check) {
               JComponent _top = (JComponent) getTopComponent();
               if (_top != null) {
                  if (_top.getMinimumSize().height >
                      _top.getSize().height) {
                     resetToPreferredSizes();
                     _check = false;
                  }
               }
            }
            else
               _check = true;

            super.validate();
         }
      };

      findSplit.setOneTouchExpandable(true);
      findSplit.setDividerSize(8);

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new GridBagLayout());
      topPanel.setBackground(Color.white);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.weightx = 1;
      DefaultComboBoxModel comboModel = (DefaultComboBoxModel) _findType.getModel();
      for (Enumeration e = _core.getKeys("FindDevicesByType"); e.hasMoreElements(); ) {
         String key = (String)e.nextElement();
         String display = _labels.getString(key);
         String panelName = _core.getValue("FindDevicesByType." + key);
         if (_defaultType == null)
            _defaultType = display;
         _findTypes.put(display, panelName);
         comboModel.addElement(display);
         // Each type panel reports open, busy, not-busy and the whole message range of events to
         // this panel.
         VisualProxy proxy = _conduit.requestVisualProxy(panelName);
         ((JComponent) proxy).setEnabled(isEnabled());
         proxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
         for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
            proxy.registerForEvent(i, this);
         proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
         proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
         _proxies.put(panelName, proxy);
      }
      _findType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               onTypeSelection();
               }} );
      _findTypeLabel = new MVPLabel("SelectAFieldToSearch", _findType);
      gbc.gridy = 0;
      gbc.weighty = 0;
      gbc.insets = new Insets(10, 10, 5, 10);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      topPanel.add(_findTypeLabel, gbc);
      gbc.gridy++;
      gbc.insets = new Insets(0, 10, 5, 10);
      topPanel.add(_findType, gbc);

      _findPanel.setLayout(new BorderLayout());
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridy++;
      gbc.weighty = 1;
      gbc.insets = new Insets(0, 0, 0, 0);
      topPanel.add(_findPanel, gbc);

      findSplit.setTopComponent(topPanel);

      ImageIcon icon = null;
      try {
         icon = new ImageIcon(ImageLoader.getImage("/graphics/findcontents.gif"));
      } catch (IOException e) {
         System.err.println("Error loading find contents icon: " + e.getMessage());
      }
      // Adds Title and Remove entries to the caller's props table before it is passed on for the
      // results view.
      props.put("Title", new MVPLabel("FindResults", icon, SwingConstants.LEFT));
      props.put("Remove", new Boolean(true));
      _findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults", props);
      _findResults.registerForEvent(MVEventListener.EVENT_OPEN, this);
      _findResults.registerForEvent(MVEventListener.EVENT_SELECTION, this);
      _findResults.registerForEvent(MVEventListener.EVENT_CUSTOM, this);
      // This panel and the results view register with each other for open, selection and custom
      // events.
      registerForEvent(MVEventListener.EVENT_OPEN, _findResults);
      registerForEvent(MVEventListener.EVENT_SELECTION, _findResults);
      registerForEvent(MVEventListener.EVENT_CUSTOM, _findResults);

      findSplit.setBottomComponent((JComponent) _findResults);

      add(findSplit, BorderLayout.CENTER);

      // Selecting the default fires the action listener, which shows its panel. Because
      // _firstSelection is still true, no refresh is queued.
      _findType.setSelectedItem(_defaultType);
   }

   public boolean eventOccurred(Object producer, Object data, int event)
   {
      // Hashtable.contains checks values, so this matches only events from one of the type
      // proxies. An empty folder is passed to the superclass as "NoFolder", but the results view
      // is refreshed with the original data.
      if (event == MVEventListener.EVENT_OPEN &&
          _proxies.contains(producer) &&
          !alreadyHandled(data, event)) {
         super.eventOccurred(producer, ((String) data).length() > 0 ? data :
                             new String("NoFolder"), event);
         Hashtable params = new Hashtable(1);
         params.put("Folder", data);
         _findResults.refresh(params);
         return true;
      }
      else
         return super.eventOccurred(producer, data, event);
   }

   public void initialize()
   {
      try {
         // If the rule fails, the whole panel is disabled and no saved type is restored.
         _persistentData = _conduit.callRule("GetPersistentData",
                                             new ListElem().add("user")).stringValue();
      } catch (RuleException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setEnabled(false);
            }
         });
         return;
      }

      // The stored value is a panel name, so the search looks for the display label mapped to it.
      // If no label matches, or MethodException is thrown, the default type stays selected.
      try {
         final String type = _conduit.callMethod(_persistentData,
                                                 "getData",
                                                 new ListElem().
                                                 add("MarkVision").
                                                 add("FindDevicesByType")).
                             stringValue();
         for (Enumeration e = _findTypes.keys(); e.hasMoreElements(); ) {
            final String display = (String)e.nextElement();
            if (_findTypes.get(display).equals(type)) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     // Setting _firstSelection again keeps the restored selection from refreshing
                     // its panel.
                     _firstSelection = true;
                     _findType.setSelectedItem(display);
                     ((JComponent) _proxies.get(type)).setEnabled(isEnabled());
                  }
               });
               break;
            }
         }
      } catch (MethodException e) {
         // Nothing to do....
      }
   }

   public void refresh(Object props)
   {
      _findResults.refresh(props);
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      _findType.setEnabled(enabled);
      _findTypeLabel.setEnabled(enabled);
      ((JComponent) _findResults).setEnabled(enabled);
      for (Enumeration e = _proxies.elements(); e.hasMoreElements(); )
         ((JComponent) e.nextElement()).setEnabled(enabled);
   }
   
   public void shutDown()
   {
      try {
         // Stores the panel name, not the display label, matching what initialize compares
         // against. A NullPointerException here is ignored so that the shutdown steps below still
         // run.
         _conduit.callMethod(_persistentData, "putData",
                         new ListElem().add("MarkVision").
                         add("FindDevicesByType").
                         add(_findTypes.get(_findType.getSelectedItem())),
                         new MethodAdapter());
      } catch (NullPointerException e) {
      }
      super.shutDown();
      // Shuts down every type proxy and the results view after the panel itself.
      for (Enumeration e = _proxies.elements(); e.hasMoreElements(); )
         ((VisualProxy) e.nextElement()).shutDown();
      _findResults.shutDown();
   }

   protected void onTypeSelection()
   {
      String type = (String)_findTypes.get(_findType.getSelectedItem());
      final VisualProxy proxy = (VisualProxy) _proxies.get(type);
      // After removeAll and add, revalidate and repaint are needed for the swapped panel to be
      // laid out and shown.
      _findPanel.removeAll();
      _findPanel.add((JComponent) proxy, BorderLayout.CENTER);
      _findPanel.revalidate();
      _findPanel.repaint();
      // Refreshing the newly shown panel is queued on the event thread, except on the first
      // selection.
      if (!_firstSelection) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               proxy.refresh();
            }
         });
      }
      else
         _firstSelection = false;
   }
}
