/*
 * Shows one stored custom table as a read-only table that can be printed and exported, built from
 * a definition kept in persistent data. The constructor copies the parameters and reads the Table
 * and Target keys. initialize() fetches the global persistent-data handle through a rule and reads
 * the table's name, columns, sort column and direction. It wraps these in a nested config and
 * requests a settings-page proxy, which it places in the centre and subscribes to. refresh() and
 * synchronize() forward to that proxy, so they need initialize() to have created it first.
 */
package com.dranotia.markvision.tasks.customtable;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class CustomTable extends MVPanel {
    /**
     * Key of the stored table; it forms the "CustomTables." data path and also keys the generated
     * config.
     */
    String _table;

    String _target;

    Hashtable _params;

    VisualProxy _proxyTable;

    public CustomTable(OutputConduit conduit, Hashtable params) {
        super(conduit, true, false);

        // A private copy, so later changes to the caller's table do not reach the clone made in
        // initialize().
        _params = new Hashtable(params);
        _table = (String) params.get("Table");
        _target = (String) params.get("Target");

        setLayout(new BorderLayout());
    }

    public void initialize() {
        try {
            String persistentData = _conduit.callRule("GetPersistentData",
                                                      new ListElem().add("global"))
                                            .stringValue();
            // Reads the stored definition under "MarkVision" with key "CustomTables." plus the
            // table key; for example, Table "Sales" reads "CustomTables.Sales".
            Element cont = _conduit.callMethod(persistentData, "getData",
                                               new ListElem().add("MarkVision")
                                                             .add("CustomTables." +
                                                                  _table));

            String title = cont.getChild("name").stringValue();

            Hashtable controls = new Hashtable(10, 5f);
            // Column keys are 1-based strings in iteration order, so three stored columns become
            // "1", "2" and "3".
            int i = 1;
            ElementIterator columns = cont.getChild("columns").iterator();

            while (columns.hasNext()) {
                controls.put((new Integer(i++)).toString(),
                             columns.next().stringValue());
            }

            Hashtable panel = new Hashtable(8);

            panel.put("printtitle", title);
            panel.put("proxy", "clientui.device.settings.MultipleDeviceSettingsTable");
            panel.put("controls", controls);
            panel.put("readonly", "true");
            panel.put("export", "true");
            panel.put("print", "true");
            panel.put("useParameterCategories", "true");
            panel.put("sortcolumn", cont.getChild("sortColumn").stringValue());
            // The stored boolean is turned into "true" or "false" to match the other string-valued
            // flags.
            panel.put("ascending",
                      cont.getChild("ascending").booleanValue() ? "true"
                                                                : "false");

            Hashtable panels = new Hashtable(1);
            panels.put("1", panel);

            Hashtable settings = new Hashtable(1);
            settings.put("panels", panels);

            Hashtable results = new Hashtable(1);
            // The result nests as results → table key → "panels" → "1" → panel, and the same table
            // key is passed below as Settings.
            results.put(_table, settings);

            ConfigResource config = new ConfigResource(results);

            // Cloned so that adding the Settings, Target and ConfigResource entries leaves _params
            // unchanged between calls.
            Hashtable params = (Hashtable) _params.clone();

            params.put("Settings", _table);
            params.put("Target", _target);
            params.put("ConfigResource", config);

            _proxyTable = _conduit.requestVisualProxy("clientui.device.settings.SettingsPage",
                                                      params);

            _proxyTable.registerForEvent(MVEventListener.EVENT_DIRTY, this);
            _proxyTable.registerForEvent(MVEventListener.EVENT_CLEAN, this);
            // The cast requires the returned proxy to be a JComponent.
            add((JComponent) _proxyTable, BorderLayout.CENTER);

            // The loop is inclusive at both ends, so every message id from FIRST_MESSAGE to
            // LAST_MESSAGE is forwarded to this panel.
            for (int j = MVEventListener.FIRST_MESSAGE; j <= MVEventListener.LAST_MESSAGE;
                 j++)
                _proxyTable.registerForEvent(j, this);

            _proxyTable.registerForEvent(MVEventListener.EVENT_BUSY,
                                         this);
            _proxyTable.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        } catch (OutputConduitException ex) {
            // On failure no proxy is stored; the error label is added on the Swing event thread,
            // and the panel is revalidated and repainted so it shows.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        add(new JLabel(_labels.getString("OutputConduitError")),
                            BorderLayout.NORTH);
                        revalidate();
                        repaint();
                    }
                });
        }
    }

    public void refresh() {
        _proxyTable.refresh();
        // After the proxy reloads, the panel reports the clean state with an empty message.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    public void shutDown() {
        super.shutDown();

        try {
            // Catching the null dereference lets shutDown finish when initialize() never created a
            // proxy.
            _proxyTable.shutDown();
        } catch (java.lang.NullPointerException ex) {
        }
    }

    public void synchronize(SynchronizationListener list) {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, list);

        monitor.incrementCalls();
        _proxyTable.synchronize(monitor);
        // finalCall runs only after the proxy has received the monitor, and the clean event
        // follows afterwards.
        monitor.finalCall();

        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    public boolean getScrollableTracksViewportHeight() {
        // True only inside a JViewport shorter than the preferred height; for example, a viewport
        // of 300 and a preferred height of 500 returns true.
        return (getParent() instanceof JViewport) &&
               ((JViewport) getParent()).getHeight() < getPreferredSize().height;
    }
}
