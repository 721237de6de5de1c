/*
 * Shows the proxy panel in a modal, fixed-size dialog with Add, Remove and Close buttons below it.
 * Add and Remove forward to the proxy, which must be a ManageSolutionDescriptors and a JComponent.
 * Remove starts disabled and disables itself again after each removal, so other code re-enables it
 * through the static setter. Because that button is held in a static field, the setter always acts
 * on the button of the most recently built dialog.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class ManageSolutionDescriptorDialog extends MVDialog {
    
    private static final long serialVersionUID = 7776149554589007010L;

    /**
     * Add button. 
     */
    private MVPButton _addButton;
    
    /**
     * Remove button. 
     */
    private static MVPButton _removeButton;

    public ManageSolutionDescriptorDialog (VisualProxy parent,
                                           OutputConduit conduit,
                                           VisualProxy aProxy,
                                           int type,
                                           boolean global,
                                           Hashtable optionsHash,
                                           Dimension defaultSize) {

        super(parent, conduit, aProxy, type, 
              global, optionsHash, defaultSize);
        
        // Runs after the superclass constructor so that _labels and _proxy are already available.
        initialize();
    }
    
    /**
     * Build the GUI for this dialog.
     */
    private void initialize () {
        
        // Clears anything already in the content pane so only the layout built here remains.
        getContentPane().removeAll();
        
        setTitle(_labels.getString("ManageSolutionDescriptors"));
        JPanel contentPane = (JPanel)getContentPane ();
        contentPane.setLayout (new BorderLayout ());
        
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        
        // The proxy is cast to JComponent here and to ManageSolutionDescriptors in the button
        // handlers; any other type throws ClassCastException.
        centerPanel.add((JComponent)_proxy, BorderLayout.CENTER);
        
        contentPane.add (centerPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        
        _addButton = new MVPButton("Add");
        _addButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                ((ManageSolutionDescriptors)_proxy).onAdd();
            }
            
        });
        
        buttonPanel.add(_addButton);
        
        _removeButton = new MVPButton("Remove");
        setRemoveButtonEnabled(false);

        _removeButton.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                ((ManageSolutionDescriptors)_proxy).onRemove();
                // Disabled after each removal so Remove can't fire again until the setter
                // re-enables it.
                setRemoveButtonEnabled(false);
            }
        });

        buttonPanel.add(_removeButton);
        
        MVPButton closeButton = new MVPButton("Close", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
        closeButton.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                dispose ();
            }
        });
        
        buttonPanel.add(closeButton);
        
        contentPane.add (buttonPanel, BorderLayout.SOUTH);
        
        setModal (true);
        setResizable(false);
        // The window listener below disposes the dialog, so the title-bar close acts the same as
        // the Close button.
        setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dispose ();
            }
        });
        
        pack ();
    }
    
    /**
     * Set the remove button enabled state. </p>
     * 
     * @param state
     */
    public static void setRemoveButtonEnabled (boolean state) {
        // Throws NullPointerException if called before any of these dialogs has been built,
        // because the field is still null.
        _removeButton.setEnabled(state);
    }
}
