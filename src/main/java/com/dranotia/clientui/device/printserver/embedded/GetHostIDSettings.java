/*
 * Looks up the host IDs of every selected target in one conduit call, lets the user choose a file
 * path by typing or browsing, and writes the IDs to that file when synchronize runs. initialize
 * must run first: it builds the text field and fills _hostId, and both synchronize and shutDown
 * read that state. Edits to the path field mark the panel dirty or clean, and synchronize reports
 * success or failure through a SynchronizationMonitor and status events.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * GetHostIDSettings allows the user to select a single or multiple target
 * devices, over which the common getHostID dialog opens up and operates on all
 * of the selected devices.
 * 
 */
public class GetHostIDSettings extends AbstractEmbeddedSolutions
    implements ActionListener, DocumentListener {
    
    /**
     * Host IDs in target order, each followed by a space; for targets "a;b" it becomes "idA idB ".
     */
    private String _hostId = "";
    
    /**
     * Set when the lookup call throws MethodException, so that synchronize reports failure instead
     * of writing a partial or empty file.
     */
    private boolean _hostIdFailed = false;
    
    private JTextField _getHost;
    
    /**
     * Browse button.
     */
    protected MVPButton _browse;

    public GetHostIDSettings (OutputConduit conduit, Hashtable properties) {
        
        super (conduit, properties);
        
    }

    public void initialize () {
        super.initialize();
        // Built before the lookup so the field and button exist even when the call fails.
        buildGUI();
        
        try {
            ListElem selectedDevices = new ListElem();
            StringTokenizer tk = new StringTokenizer (_target, ";");
            
            while (tk.hasMoreTokens()) {
                selectedDevices.add (new StringElem(tk.nextToken()));
            }
            
            // The single argument is a list whose one element is the list of selected device
            // names.
            Element hostIDs = _conduit.callMethod("leap", "getDeviceIdInformation", 
                                                  new ListElem().add(selectedDevices));
            
            Enumeration children = selectedDevices.getChildren();
            
            while (children.hasMoreElements()) {
                String key = ((Element)children.nextElement()).stringValue();
                // Each ID is looked up in the result by a child named after the device.
                _hostId = _hostId + hostIDs.getChild(key).stringValue() + " ";
            }
            _hostIdFailed = false;
        } catch (MethodException me) {
            _hostIdFailed = true;
            System.out.println (me.getMessage());
        }
        
    }
    
    /**
     * Button action to browse for a file to save the host id..</p>
     */
    public void actionPerformed (ActionEvent e) {
        JFileChooser fc = new JFileChooser (); 
        fc.setDialogTitle (_labels.getString ("SaveHostID"));
        
        // Only sets the path in the text field; the file itself is written later by synchronize.
        if (fc.showOpenDialog (this) == JFileChooser.APPROVE_OPTION) {
            String dir = fc.getCurrentDirectory().getAbsolutePath();
            String file = fc.getSelectedFile().getName();
            // The path is rebuilt from the current directory and the chosen file's name.
            File selectedFile = new File (dir + File.separator + file);
            boolean writeFile = true;
            
            if (selectedFile.exists()) {
                int n = JOptionPane.showOptionDialog (this,
                            MessageFormat.format (_labels.getString ("FileExists"),
                                                  selectedFile.getName()),
                            _labels.getString ("OverwriteExistingFile"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            null,
                            null);
                            
                // Any answer other than Yes, including closing the prompt, leaves the text field
                // unchanged.
                if (n == JOptionPane.YES_OPTION) {
                    writeFile = true;
                } else { 
                    writeFile = false;
                }
            }
            
            if (writeFile) {
                // Setting the text fires the document listener, which marks the panel dirty.
                _getHost.setText(dir + File.separator + file);
            }
        }           
    }
    
    protected void buildGUI() {
        setLayout(new GridBagLayout());
        setBackground(Color.WHITE);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.insets = new Insets(5, 5, 5, 5);
        
        add(new MVPLabel("SaveHostIDsToFileLabel"), gbc);
                
        gbc.gridx++;
        _getHost = new JTextField(25);
        _getHost.setEditable(true);
        _getHost.setBackground(Color.white);
        _getHost.getDocument().addDocumentListener(this);
        
        add(_getHost, gbc);
        
        gbc.gridx++;
        _browse = new MVPButton("Browse");
        _browse.addActionListener(this);
        
        add(_browse, gbc);
    }
        
    public void insertUpdate (DocumentEvent de) {
        changedUpdate(de);
    }
    
    public void changedUpdate (DocumentEvent de) {
        // An empty path marks the panel clean and any other text marks it dirty; insert and remove
        // events route here too.
        if (_getHost.getText().length() == 0) {
            eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        } else {
            eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        }
    }
    
    public void removeUpdate (DocumentEvent de) {
        changedUpdate(de);
    }
    
    public void synchronize (SynchronizationListener listener) {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        // One call is registered, matched by exactly one methodSucceeded or methodFailed below,
        // then finalCall.
        monitor.incrementCalls();
        FileOutputStream output = null;
        
        try {
            if (_hostIdFailed) {
                throw new IOException("Host ID lookup failed");
            }
            // The path is used exactly as typed; the bytes use the platform default charset.
            output = new FileOutputStream(new File(_getHost.getText()));
            output.write(_hostId.getBytes());
            output.flush(); 
            output.close();
            monitor.methodSucceeded(null, null, null, null);
            eventOccurred(this, _labels.getString("SuccessToSaveHostID"), MVEventListener.EVENT_STATUSMESSAGE);
        } catch (IOException ioe) {
            monitor.methodFailed(null);
            eventOccurred(this, _labels.getString("FaliureToSaveHostID"), MVEventListener.EVENT_ERRORMESSAGE); 
        } catch (Exception e) {
            monitor.methodFailed(null);
            eventOccurred(this, _labels.getString("FaliureToSaveHostID"), MVEventListener.EVENT_ERRORMESSAGE);
        } finally {
            // Closes the stream when a write threw before the close above ran.
            try { if (output != null) output.close(); } catch (IOException e2) {}
        }

        monitor.finalCall();
        // Marks the panel clean whether the save succeeded or failed.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Detaches this panel from the button and document before the superclass shuts down.
     */
    public void shutDown() {
        _browse.removeActionListener(this);
        _getHost.getDocument().removeDocumentListener(this);
        super.shutDown();
    }
}
