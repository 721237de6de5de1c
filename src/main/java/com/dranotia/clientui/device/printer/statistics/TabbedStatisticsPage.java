/*
 * Shows printer statistics as tabs, one tab per settings key under a single settings name, and
 * builds each tab's table only when that tab is first selected. The constructor adds each tab with
 * a placeholder JPanel and records its key in _keys at the tab's position. initialize reads the
 * stored tab index from the user's persistent data. It then, on the Swing thread, attaches the
 * change listener and selects that tab, so stateChanged swaps the placeholder for a
 * StatisticsTable proxy. shutDown closes every created proxy and saves the selected index under
 * the same key that initialize reads.
 */
package com.dranotia.clientui.device.printer.statistics;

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

public class TabbedStatisticsPage extends MVPanel implements ChangeListener
{
    /**
     * Proxies created by stateChanged, kept so shutDown can close each one.
     */
    Vector _proxies = new Vector(3, 3);
    JTabbedPane _pane = new JTabbedPane(JTabbedPane.TOP);
    Hashtable _params;
    /**
     * Settings name prefix, ViewPrinterStatistics unless params supply Settings; tab icon and
     * label keys and each table's Settings value are built from it.
     */
    String _settings;
    /**
     * Settings keys in tab order; entry i names the sub-settings for tab i, which lets
     * stateChanged map the selected index to a key.
     */
    Vector _keys = new Vector(5, 5);

    String _persistentData;
    public TabbedStatisticsPage(OutputConduit conduit, Hashtable params)
    {
        super(conduit, true, true);

        _params = params;
        _settings = (_params.get("Settings") == null ? 
                    "ViewPrinterStatistics" : (String)_params.get("Settings"));
        
        setLayout(new BorderLayout());

        Enumeration keys = _core.getKeys(_settings);
        while (keys.hasMoreElements())
        {
            String s = (String)keys.nextElement();
            _keys.addElement(s);
            ImageIcon ico = null;
            try
            {
                // The icon key has the form <settings>.<key>.icon; any failure loading it leaves
                // ico null, so the tab is added without an icon instead of failing construction.
                ico = new ImageIcon(ImageLoader.getImage(_core.getValue(_settings + "." + s + ".icon")));
            }
            catch (Exception e1)
            { }
            
            // The placeholder is not a VisualProxy, which is how stateChanged tells that the real
            // table has not been built yet.
            _pane.addTab(_labels.getString(_core.getValue(_settings + "." + s + ".label")),
                           ico, new JPanel());
        }

        add(_pane, BorderLayout.CENTER);
    }

    /**
     * initialize will do anything that needs to be done 
     * after the initial GUI has been popped up.  It restores
     * the last selected tab from the persistent data.
     */
    public void initialize()
    {
        try
        {
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            int iInitialPage;
            try
            {
                // Dots in the settings name become underscores, so ViewPrinterStatistics gives
                // TabbedStatisticsPage.ViewPrinterStatistics.index; a stored index past the last
                // tab, such as 5 with three tabs, falls back to 0.
                iInitialPage = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("TabbedStatisticsPage." + _settings .replace('.', '_') + ".index")).intValue();
                if (iInitialPage >= _pane.getTabCount())
                    iInitialPage = 0;
            }
            catch (MethodException e)
            {
                iInitialPage = 0;
            }
            final int iInitialPage2 = iInitialPage;
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run() 
                {
                    // The listener is attached only here, after the initial index is known, so
                    // adding tabs in the constructor triggers no proxy requests.
                    _pane.addChangeListener(TabbedStatisticsPage.this);
                    // A nonzero index fires stateChanged through the listener; the first tab is
                    // already selected after addTab and selecting it again fires no event, hence
                    // the direct call.
                    if (iInitialPage2 != 0)
                        _pane.setSelectedIndex(iInitialPage2);
                    else
                        stateChanged(null);
                }
            });
        }
        catch (RuleException e1)
        {
			// When persistent data cannot be obtained, the whole page is disabled instead of
			// showing tabs.
			SwingUtilities.invokeLater( new Runnable() { public void run() { setEnabled(false); } } );
		}
    }

    /**
     * Also enables or disables the tabbed pane, so tabs cannot be switched while the page is
     * disabled.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        _pane.setEnabled(b);
    }

    public void shutDown()
    {
        super.shutDown();
        Enumeration e = _proxies.elements();
        while (e.hasMoreElements())
        {
            ((VisualProxy)e.nextElement()).shutDown();
        }
        try
        {
            // Stores the selected index under the same key initialize reads, so the page reopens
            // on the last selected tab.
            _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("TabbedStatisticsPage." + _settings.replace('.', '_') + ".index").add(new IntegerElem(_pane.getSelectedIndex())), new MethodAdapter());
        }
        catch (NullPointerException e1)
        { }
    }
        
    /**
     * This is called whenever the tabbed pane changes states.  It requests
     * the statistics proxy for the selected tab if it has not been created yet.
     */
    public void stateChanged(ChangeEvent ev)
    {
        // Builds a table only when a tab is selected and still holds its placeholder, so each tab
        // requests its proxy at most once; initialize may call this with a null event.
        if (_pane.getSelectedIndex() >= 0 && !(_pane.getSelectedComponent() instanceof VisualProxy))
        {
            Hashtable ht = (Hashtable)_params.clone();
            // Each table gets a copy of the page parameters with Settings narrowed to this tab,
            // such as ViewPrinterStatistics.<key>; cloning leaves the shared _params unchanged.
            ht.put("Settings", _settings + "." + (String)_keys.elementAt(_pane.getSelectedIndex()));
            VisualProxy vp = _conduit.requestVisualProxy("clientui.device.printer.statistics.StatisticsTable", ht);
            _proxies.addElement(vp);
            _pane.setComponentAt(_pane.getSelectedIndex(), (JComponent)vp);
        }
    }
}
