/*
 * Opens a task in a single container proxy whose parent and child parts come from the MarkVision
 * configuration. getProxy reads Tasks.<id>.parent and .child plus optional parentparams and
 * childparams key trees, which getParameters turns into nested Hashtables, and asks the conduit
 * for a clientui.MVSDIContainer proxy. activateTask defers to the superclass, then makes the
 * window resizable when this provider owns the task.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JRootPane;

public class SDIProxyTaskProvider extends ProxyTaskProvider
{
    public SDIProxyTaskProvider ()
    {
        super ();
    }

    public Component activateTask (OutputConduit outConduit, Task task, JFrame w, VisualProxy container)
    {
        Component retVal = super.activateTask (outConduit, task, w, container);

        // Only when the inherited _providers table maps the task to this very instance.
        if (_providers.get (task) == this)
        {
            setResizable (true);
        }

        return retVal;
    }

    protected VisualProxy getProxy (Task task)
    {
        ConfigResource mv = ConfigResourceManager.getConfigResource ("MarkVision");
        Hashtable parms = new Hashtable (2);

        parms.put ("Parent", mv.getValue ("Tasks." + task.getId () + ".parent"));
        parms.put ("Child", mv.getValue ("Tasks." + task.getId () + ".child"));

        // Parameter trees are optional: a missing key leaves ParentParams or ChildParams out of
        // the table.
        try
        {
            parms.put ("ParentParams", getParameters (mv, "Tasks." + task.getId () + ".parentparams"));
        }
        catch (MissingResourceException mre)
        {
        }

        try
        {
            parms.put ("ChildParams", getParameters (mv, "Tasks." + task.getId () + ".childparams"));
        }
        catch (MissingResourceException mre)
        {
        }

        return _conduit.requestVisualProxy ("clientui.MVSDIContainer", parms);
    }

    protected JRootPane getRoot ()
    {
        return new JRootPane ()
        {
            // Left empty so no button becomes this root pane's default button.
            public void setDefaultButton (JButton b)
            {
            }
        };
    }

    private Hashtable getParameters (ConfigResource rc, String key)
    {
        Hashtable parms = new Hashtable (5);

        Enumeration e = rc.getKeys (key);

        while (e.hasMoreElements ())
        {
            String curKey = (String)e.nextElement ();

            // A key with subkeys becomes a nested table; when the recursion throws
            // MissingResourceException the key is a leaf and its value is stored, e.g.
            // parentparams.a.b=1 and parentparams.c=2 give {a={b=1}, c=2}.
            try
            {
                parms.put (curKey, getParameters (rc, key + "." + curKey));
            }
            catch (MissingResourceException mre)
            {
                parms.put (curKey, rc.getValue (key + "." + curKey));
            }
        }

        return parms;
    }
}
