/*
 * Builds a tabbed container whose tabs come from the config keys under the "Settings" parameter.
 * Each tab holds an empty JPanel until it is first selected, when it is replaced by a SettingsPage
 * visual proxy. initialize restores the last selected tab index from the user's persistent data,
 * and shutDown saves the current index back under the same key and shuts down the proxies created
 * so far. synchronize passes the request to every created proxy through one SynchronizationMonitor
 * and then signals clean.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.IntegerElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedPage extends MVPanel implements ChangeListener {

  Hashtable _params;

  String _persistentData;

  String _settings;

  /**
   * Proxies are kept in the order their tabs were first selected, not in tab order.
   */
  Vector _proxies = new Vector(3, 3);

  JTabbedPane _pane = new JTabbedPane(JTabbedPane.TOP);

  /**
   * Indexes here match tab indexes because keys and tabs are added in the same loop.
   */
  Vector _keys = new Vector(5, 5);

  public TabbedPage(OutputConduit conduit, Hashtable params) {
    super(conduit, true, true);
    _params = params;
    _settings = (String) _params.get("Settings");
    setLayout(new BorderLayout());

    //load up keys and tab names
    for(Enumeration e = _core.getKeys(_settings); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      _keys.addElement(key);
      ImageIcon icon = null;
      try {
        // The icon stays null when the lookup or the load throws; the exception is swallowed so
        // the tab is still added.
        icon = new ImageIcon(ImageLoader.getImage(_core.getValue(_settings + "." + key + ".icon")));
      } catch(Exception e1) {
      } 
      _pane.addTab(_labels.getString(_core.getValue(_settings + "." + key + ".label")), icon,
          new JPanel());
    }
    add(_pane, BorderLayout.CENTER);
  }

  public void initialize() {
    try {
      _persistentData = _conduit.callRule("GetPersistentData",
          new ListElem().add("user")).stringValue();
      int index = 0;

      try
      {
          // The key has dots replaced by underscores, so settings "device.paper" gives
          // "TabbedPage.device_paper.index"; a stored index at or past the tab count falls back to
          // 0.
          index = _conduit.callMethod(_persistentData, "getData",
                                      new ListElem().add("MarkVision").add(
                                          "TabbedPage." + _settings.replace('.', '_') + ".index")).intValue();
          if(index >= _pane.getTabCount()) {
            index = 0;
          }
      } 
      catch(MethodException e)
      {
          index = 0;
      }

      final int fIndex = index;

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The listener is added first so that setSelectedIndex triggers stateChanged; tab 0 is
          // already selected, and selecting it again would fire no change, so stateChanged is
          // called directly.
          _pane.addChangeListener(TabbedPage.this);
          if(fIndex != 0) {
            _pane.setSelectedIndex(fIndex);
          } else {
            stateChanged(null);
          }
        }
      });
    }
    catch(RuleException e) {
      // When the persistent-data rule fails, the page is disabled and no tab content is loaded.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setEnabled(false);
        }
      });
    }
  }

  public void setEnabled(boolean value) {
    super.setEnabled(value);
    _pane.setEnabled(value);
  }

  public void shutDown() {
    super.shutDown();

    for(Enumeration e = _proxies.elements(); e.hasMoreElements();) {
      ((VisualProxy) e.nextElement()).shutDown();
    }

    try {
      // Saves the index under the same key that initialize reads.
      _conduit.callMethod(_persistentData, "putData",
          new ListElem().add("MarkVision").add(
              "TabbedPage." + _settings.replace('.', '_') + ".index").add(
              new IntegerElem(_pane.getSelectedIndex())), new MethodAdapter());
    }
    catch (NullPointerException e)
    {
      // The selected tab index is simply not saved.
    }
  }

  public void stateChanged(ChangeEvent e) {

    // Content is created only while the selected tab still holds its placeholder, so each tab
    // builds its proxy once.
    if(_pane.getSelectedIndex() >= 0 && !(_pane.getSelectedComponent() instanceof VisualProxy)) {
      Hashtable params = (Hashtable) _params.clone();
      // The settings path is extended by the tab's key, for example "device" with key "paper"
      // becomes "device.paper".
      params.put("Settings", (String) _params.get("Settings") + "."
          + (String) _keys.elementAt(_pane.getSelectedIndex()));

      VisualProxy proxy = _conduit.requestVisualProxy("clientui.device.settings.SettingsPage",
          params);

      // Every message event and the busy, open and dirty/clean events from the proxy are forwarded
      // to this page.
      for(int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
        proxy.registerForEvent(i, this);
      }
      proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
      proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
      proxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
      proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      
      _proxies.addElement(proxy);

      _pane.setComponentAt(_pane.getSelectedIndex(), (JComponent) proxy);
    }
  }

  public void synchronize(SynchronizationListener listener) {
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

    for(Enumeration e = _proxies.elements(); e.hasMoreElements();) {
      // The monitor count is raised once per proxy before that proxy synchronizes, and finalCall
      // follows the loop; EVENT_CLEAN is sent right after finalCall returns.
      monitor.incrementCalls();
      ((VisualProxy) e.nextElement()).synchronize(monitor);
    }

    monitor.finalCall();
    
    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }
}
