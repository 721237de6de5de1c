/*
 * Edits the local browser settings: the path of a browser executable and extra command-line
 * parameters, stored under the key LocalSettings.Browser in the LocalConduit singleton. The
 * constructor lays the fields out disabled, registers this panel as a data listener for that key
 * and requests its current value. dataUpdate or dataRequestFailed then fill and enable the fields
 * on the Swing thread. Any text edit reports EVENT_DIRTY to the panel's event listeners,
 * synchronize writes both fields back as one map, and shutDown drops the registration.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BrowserSelectionPanel extends MVPanel
    implements DataListener, ActionListener, DocumentListener
{
    /**
     * Browser executable path; saved as the BrowserPath child of the settings map.
     */
    JTextField _browserPath;
    /**
     * Extra command-line parameters; saved as XtraCmdLineParam, a child that may be absent in
     * stored data.
     */
    JTextField _xtraCmdLine;

    public BrowserSelectionPanel(OutputConduit conduit)
    {
        super(conduit);
        
        _browserPath = new JTextField(25);
        _xtraCmdLine = new JTextField(25);
        
        setBackground(Color.white);
        setBorder(
            BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Two-row grid: label, field and Browse button, then label, parameter field and help
        // button; only the field columns take extra width (weightx 1).
        setLayout(new GridBagLayout());
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        
        constraints.insets = new Insets(0, 0, 5, 5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        add(
            new MVPLabel("BrowserPath", _browserPath), 
            constraints);
        // Every insert, remove or attribute change in this text reports the panel as dirty through
        // changedUpdate.
        _browserPath.getDocument().addDocumentListener(this);
        // Fields start disabled so nothing can be typed before stored values arrive; dataUpdate or
        // dataRequestFailed enables them.
        _browserPath.setEnabled(false);
        constraints.gridx++;
        constraints.weightx = 1;
        add(_browserPath, constraints);
        
        MVPButton button = new MVPButton("Browse...");
        button.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    onBrowse();
                }
            });
        constraints.gridx++;
        add(button, constraints);
        
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.gridy++;
        // weighty 1 on the second row gives that row all the spare vertical space.
        constraints.weighty = 1;
        add(
            new MVPLabel("AdditionalBrowserParams", _xtraCmdLine), 
            constraints);
        _xtraCmdLine.getDocument().addDocumentListener(this);
        _xtraCmdLine.setEnabled(false);
        constraints.gridx++;
        constraints.weightx = 1;
        add(_xtraCmdLine, constraints);
        
        constraints.gridx++;
        MVPHelpButton helpButton = new MVPHelpButton(_xtraCmdLine, "AdditionalBrowserParams");
        helpButton.setBackground(Color.white);
        add(helpButton, constraints);
    
        // Single-entry key list naming the settings node this panel reads; refresh and shutDown
        // rebuild the same key, and synchronize writes to it.
        Vector vector = new Vector(1, 1);
        vector.addElement("LocalSettings.Browser");
        // LocalConduit hands both the registration and the data request to its own InternalThread
        // rather than running them here, which is why dataUpdate and dataRequestFailed move their
        // work onto the Swing thread with invokeLater.
        LocalConduit localConduit = LocalConduit.getInstance();
        localConduit.addListener(vector, this);
        // prime the fields
        localConduit.getData(vector, this);
    }
    
    /**
     * Marks the panel dirty; the text fields report their edits through the DocumentListener
     * methods instead.
     */
    public void actionPerformed(ActionEvent event)
    {
        eventOccurred(
            this, 
            new String(), 
            MVEventListener.EVENT_DIRTY);
    }

    /**
     * Common handler for all three document callbacks, so every edit, including one made by the
     * Browse dialog, reports EVENT_DIRTY.
     */
    public void changedUpdate(DocumentEvent event)
    {
        eventOccurred(
            this, 
            new String(), 
            MVEventListener.EVENT_DIRTY);
    }

    /**
     * Fallback when the stored settings cannot be read: the path gets a fixed default browser
     * name, the parameters are cleared, and both fields are still enabled so the user can edit and
     * save.
     */
    public void dataRequestFailed(GetDataException exception)
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    // The listener is detached around setText so loading a value does not mark the
                    // panel dirty, and reattached right after so user edits still do.
                    _browserPath.getDocument().removeDocumentListener(
                        BrowserSelectionPanel.this);
                    _browserPath.setText("netscape");
                    _browserPath.getDocument().addDocumentListener(
                        BrowserSelectionPanel.this);
                    _browserPath.setEnabled(true);
                    
                    _xtraCmdLine.getDocument().removeDocumentListener(
                        BrowserSelectionPanel.this);
                    _xtraCmdLine.setText("");
                    _xtraCmdLine.getDocument().addDocumentListener(
                        BrowserSelectionPanel.this);
                    _xtraCmdLine.setEnabled(true);
                }
            });
    }
    
    /**
     * Fills both fields from the LocalSettings.Browser element of the result table, on the Swing
     * thread.
     */
    public void dataUpdate(Hashtable result)
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    Element element = (Element) 
                        result.get("LocalSettings.Browser");

                    _browserPath.getDocument().removeDocumentListener(
                        BrowserSelectionPanel.this);
                    _browserPath.setText(
                        element.getChild("BrowserPath").stringValue());
                    _browserPath.getDocument().addDocumentListener(
                        BrowserSelectionPanel.this);
                    _browserPath.setEnabled(true);
                    
                    _xtraCmdLine.getDocument().removeDocumentListener(
                        BrowserSelectionPanel.this);
                    // XtraCmdLineParam is optional in stored data; when the element lacks it the
                    // field gets an empty string.
                    _xtraCmdLine.setText(
                        element.hasChild("XtraCmdLineParam") ? 
                        element.getChild("XtraCmdLineParam").
                            stringValue() :
                        "");
                    _xtraCmdLine.getDocument().addDocumentListener(
                        BrowserSelectionPanel.this);
                    _xtraCmdLine.setEnabled(true);
                }
            });
    }
    
    public String getTitle() 
    {
        return _labels.getString("BrowserInformation");
    }
    
    public void insertUpdate(DocumentEvent event)
    {
        changedUpdate(event);
    }
    
    /**
     * Re-reads the stored value; the reply goes through dataUpdate, whose listener detaching keeps
     * the refresh from marking the panel dirty.
     */
    public void refresh()
    {
        Vector vector = new Vector(1, 1);
        vector.addElement("LocalSettings.Browser");
        LocalConduit localConduit = LocalConduit.getInstance();
        localConduit.getData(vector, this);    
    }
    
    public void removeUpdate(DocumentEvent event)
    {
        changedUpdate(event);
    }
    
    /**
     * Unregisters with the same key used in the constructor so the conduit stops delivering
     * updates to this panel.
     */
    public void shutDown() 
    {
        super.shutDown();
        Vector vector = new Vector(1, 1);
        vector.addElement("LocalSettings.Browser");
        LocalConduit localConduit = LocalConduit.getInstance();
        localConduit.removeListener(vector, this);        
    }
    
    /**
     * Writes both fields back as a map with BrowserPath and XtraCmdLineParam children; the
     * parameter child is written even when its text is empty.
     */
    public void synchronize(SynchronizationListener listener) 
    {
        SynchronizationMonitor monitor =
            new SynchronizationMonitor(this, listener);
        
        MapElem element = new MapElem();
        element.addChild("BrowserPath", new StringElem(_browserPath.getText()));
        element.addChild("XtraCmdLineParam", new StringElem(_xtraCmdLine.getText()));

        Hashtable params = new Hashtable(1);
        params.put("LocalSettings.Browser", element);
    
        // The table holds one entry, so the monitor expects one reply; the count is raised before
        // setData is queued, and finalCall marks that no more calls follow.
        monitor.incrementCalls(params.size());
        
        LocalConduit localConduit = LocalConduit.getInstance();
        localConduit.setData(params, monitor);
        
        monitor.finalCall();
    }
    
    /**
     * Opens a files-only chooser that starts at the current path, or at the chooser's default
     * directory when the field is empty, parented to the enclosing frame.
     */
    protected void onBrowse() 
    {
        JFileChooser fileChooser =
            new JFileChooser(!_browserPath.getText().equals("") ? 
                _browserPath.getText() : 
                null);
        fileChooser.setDialogTitle(_labels.getString("NewFile"));
        fileChooser.setApproveButtonText(_labels.getString("Load"));
        fileChooser.setFileSelectionMode(
            JFileChooser.FILES_ONLY);
        if (fileChooser.showDialog(
                SwingUtilities.getAncestorOfClass(
                    Frame.class, this), 
                _labels.getString("Load")) ==
            JFileChooser.APPROVE_OPTION)
        {
            // Setting the text fires the document listener, so choosing a file marks the panel
            // dirty.
            _browserPath.setText(
                fileChooser.getSelectedFile().getAbsolutePath());
        }
    }
}
