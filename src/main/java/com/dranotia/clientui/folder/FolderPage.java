package com.dranotia.clientui.folder;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/*
 * This is a generic superclass for the different implementations of folder pages. It provides the
 * main initialization and event processing logic for handling generic folder pages.
 */
abstract class FolderPage extends MVPanel implements EventListener
{
    /**
     * Folder targets parsed from the Target property, excluding any that start with
     * "deviceFactory.".
     */
    Vector _targets = new Vector(5, 5);
    String _title = "";
    String _proxyName;
    Hashtable _params;
    String _rootFolder;
    /**
     * Parent folders on which the 'folderRemoved' observer was registered, keyed by target.
     */
    Hashtable _observedParents = new Hashtable(5);

    protected FolderPage(OutputConduit conduit, Hashtable properties)
    {
        super(conduit);

        _proxyName = (String) properties.get("Proxy");
        // Params defaults to an empty table so subclasses can always clone it.
        _params = (properties.containsKey("Params")) ? (Hashtable) properties.get("Params") :
                                                       new Hashtable(1);

        setLayout(new BorderLayout());

        // Initialize the folder target list
        StringTokenizer folderTokenizer = new StringTokenizer((String) properties.get("Target"), ";");
        while (folderTokenizer.hasMoreTokens())
        {
            String folderTarget = folderTokenizer.nextToken();
            // "deviceFactory." targets are dropped here, so they get no observer, title or proxy.
            if (!folderTarget.startsWith("deviceFactory."))
                _targets.addElement(folderTarget);
        }
    }

    /**
     * This method is called when an event occurs regarding this folder page.
     * If the folder page is no longer valid, it is shutdown.
     */
    public void event(String target, String folder, Element eventElement)
    {
        // If the folder that has just been removed is one of ours, it is no longer needed
        if (_targets.contains(eventElement.stringValue()))
        {
            shutDown();
        }
    }

    /**
     * @return The title of this folder page.
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * This method initializes this folder page by registering to see when the folder is removed. It
     * also gets information about the folder
     */
    public void initialize()
    {
        try
        {
            // Make sure the all folders are still valid by registering to see if they are removed
            for (Enumeration e = _targets.elements(); e.hasMoreElements();)
            {
                String target = (String) e.nextElement();
                // The observer is registered on each target's parent folder, and event() then
                // compares the removed folder with the targets; a target whose parent can't be
                // read is skipped so the rest still register.
                try
                {
                    String parent = _conduit.callMethod(target, "getParentFolder").stringValue();
                    _conduit.addObserver(parent,
                                         "folderRemoved",
                                         this);
                    _observedParents.put(target, parent);
                }
                catch (MethodException me)
                {
                }
            }

            if (_targets.size() > 0)
            {
                // Get the title based on the first target
                String target = (String) _targets.firstElement();
                // Kept so subclasses can label the root folder too.
                _rootFolder = _conduit.callRule("GetFolders").stringValue();

                // Determine what title to use
                if (target.equals(_rootFolder))
                {
                    _title = _labels.getString("Folders");
                }
                else if (target.indexOf("TempFolder") == -1)
                {
                    String folderName = _conduit.callMethod(target, "getName").stringValue();
                    // With several targets, the first one's name is formatted through the "Xetal"
                    // label; with one, the name is the title.
                    _title = (_targets.size() > 1) ? MessageFormat.format(_labels.getString("Xetal"), folderName) : folderName;
                }
                else
                {
                    _title = "";
                }
            }
        }
        catch (OutputConduitException oce)
        {
            // Since there was no folder content, eliminate all targets
            _targets.removeAllElements();

            // Since the exception was caused by the server being down, place a message for the user
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                    // Create a label for the message
                    JLabel serverDownMessage = new JLabel(VisualProxy._labels.getString("ServerDownMessage"));
                    serverDownMessage.setBackground(Color.white);
                    serverDownMessage.setOpaque(true);
                    serverDownMessage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray),
                                                                                   BorderFactory.createEmptyBorder(10, 10, 10, 10)));

                    // Update the GUI with the label
                    removeAll();
                    add(serverDownMessage, BorderLayout.NORTH);
                    revalidate();
                    repaint();
                }
            });
        }
    }

    /**
     * This method shuts down the page by removing the 'folders removed' observer for the server.
     */
    public void shutDown()
    {
        super.shutDown();

        // Observer removal is posted through the conduit instead of running on the caller's
        // thread; a failure for one target doesn't stop the others.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                for (Enumeration e = _observedParents.elements(); e.hasMoreElements();)
                {
                    try
                    {
                        _conduit.removeObserver((String) e.nextElement(),
                                                "folderRemoved",
                                                FolderPage.this);
                    }
                    catch (OutputConduitException oce)
                    {
                    }
                }
            }
        });
    }
}
