/*
 * Shows a device settings table limited to printer options whose names start with "Font
 * Cartridge". initialize fetches the full options map and keeps only those entries. It then
 * requests the table through an OutputConduitAdapter that answers requests for the options path
 * from the filtered map and passes every other name to the real conduit. Components are added
 * through invokeLater, and an "Unknown" label replaces the table if the fetch fails.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.VisualProxy;

import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class FontCartridgesPage extends MVPanel
{
    String _printer;
    VisualProxy _proxy;

    public
    FontCartridgesPage(OutputConduit conduit, Hashtable settings)
    {
        super( conduit );

        setLayout(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Target device name, used to build the options path and passed on to the table proxy.
        _printer  = (String)settings.get("Target");
    }


    public void
    initialize()
    {
        try
        {
            MapElem fontCartridgeMap= new MapElem();

            // The options result is assumed to be a MapElem; its child names are the option names.
            MapElem options =
            (MapElem)_conduit.getData(_printer + ".configuration.options.name");
            Enumeration children = options.getChildNames();

            String optionName;
            while(children.hasMoreElements())
            {
                optionName = (String)children.nextElement();
                // Case-sensitive prefix test: "Font Cartridge 2" is kept, while "font cartridge"
                // or "Duplex" is dropped.
                if(optionName.startsWith("Font Cartridge"))
                    fontCartridgeMap.addChild(optionName, options.getChild(optionName));
            }

            Hashtable settings = new Hashtable(2);

            settings.put("Target", _printer);
            settings.put("Settings",   "FontCartridgesPage");

            _proxy = new OutputConduitAdapter(_conduit)
            {
                public void
                getData(final Vector names, DataListener listener)
                {
                    // A request for the options path is answered at once with the filtered map, so
                    // the table sees only cartridge options.
                    if(names.contains(_printer + ".configuration.options.name") )
                    {
                        Hashtable results = new Hashtable(1);
                        results.put(_printer + ".configuration.options.name", fontCartridgeMap);

                        listener.dataUpdate(results);
                        // Removed after answering so the real conduit is not asked for it as well;
                        // this changes the caller's vector.
                        names.removeElement(_printer + ".configuration.options.name");
                    }

                    // Forwarding happens only when other names remain; a request for the options
                    // path alone never reaches the conduit.
                    if(names.size() > 0)
                        super.getData(names, listener);
                }
            }.requestVisualProxy("clientui.device.settings.SingleDeviceSettingsTable", settings);

            // Dirty events from the table are handled by this page.
            _proxy.registerForEvent(MVEventListener.EVENT_DIRTY,  this);
            
            // The table is added through invokeLater so the component change runs on the Swing
            // event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    add ((JComponent)_proxy, BorderLayout.CENTER);
                    revalidate();
                    repaint();
                }
            });
        }
        catch(GetDataException gde)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Shown at the top in place of the table when the options could not be read.
                    add ( new JLabel(VisualProxy._labels.getString("Unknown")), BorderLayout.NORTH);
                    revalidate();
                    repaint();
                }
            });
        }

    }
}
