package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentListener;

/**
 * This abstract class for various dialogs in the solution.</p>
 *
 */
public abstract class AbstractDialog extends MVPDialog implements
        DocumentListener {
    /**
     * Apply button. </p>
     */
    protected static MVPButton _applyButton;

    /**
     * Display panel. </p>
     */
    protected MVPanel _panel;
    
    /**
     * Dimension of the dialog. </p>
     */
    protected Dimension _dim;

    /**
     * Button to cancel the current operation. </p>
     */
    protected MVPButton _cancelButton;

    /**
     * Reference of the Output Conduit. </p>
     */
    protected OutputConduit _conduit;
    
    /**
     * Abstract Panel constructor. </p>
     * 
     * @param conduit
     * @param panel
     * @param dim
     */
    public AbstractDialog(OutputConduit conduit, MVPanel panel, Dimension dim) {
        _conduit = conduit;
        _panel = panel;
        _dim = dim;
    }
    
    /**
     * Abstract method to build the panel shown in the dialog. </p>
     * 
     * @return the panel
     */
    protected abstract JPanel buildPanel();
    
    
    /**
     * Abstract method for the apply action. </p>
     * 
     * @return void
     */
    protected abstract void applyAction();
    
    
    /**
     * Abstract method for the dialog title. </p>
     * 
     * @return void
     */
    protected abstract void setDialogTitle();
    
    
    /**
     * Abstract method called when the dialog is closed. </p>
     * 
     * @return void
     */
    public abstract void onDialogClose();
    
    /**
     * Abstract method to add the document listener. </p>
     * 
     * @return void
     */
    protected abstract void addDocListener();
    
    /**
     * Abstract method to remove the document listener. </p>
     * 
     * @return void
     */
     protected abstract void removeDocListener();
     
    /**
     * Build GUI for the dialog; the height grows with the given size.
     */
    public void buildGUI(int size) {
        
        // Sizes of 3 or less keep the dimension passed to the constructor. From 4 to 7 the height
        // is 70 pixels per item, e.g. 5 gives 500x350. From 8 up it is capped at 500x560.
        if (size > 3) {
            if (size < 8) _dim = new Dimension(500, size * 70);
            else _dim = new Dimension(500, 560);
        }
                
        JPanel mainContainerPanel = (JPanel) getContentPane();
        mainContainerPanel.setLayout(new BorderLayout(0, 15));
        mainContainerPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        mainContainerPanel.add (buildPanel(), BorderLayout.CENTER);
        JScrollPane scroller = new JScrollPane (buildPanel());
        scroller.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        mainContainerPanel.add(scroller);
         
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        _applyButton = new MVPButton("Apply");
        _applyButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                applyAction();
            }

        });
        // Apply starts disabled. Because _applyButton is static, it always refers to the button of
        // the most recently built dialog.
        _applyButton.setEnabled(false);
        buttonPanel.add(_applyButton);
        
        _cancelButton = new MVPButton("Cancel");
        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The window is disposed before the subclass is told, so onDialogClose runs after
               // the dialog is gone.
               dispose();
               onDialogClose();
            }
        });
        
        buttonPanel.add(_cancelButton);
        mainContainerPanel.add(buttonPanel, BorderLayout.SOUTH);
        setDialogTitle();
        // pack lays out the components, then setSize replaces the packed size with _dim. So _dim
        // must be non-null by here, which for sizes of 3 or less means the constructor value.
        pack();
        setSize(_dim.width, _dim.height);       
        // Centers the dialog using _dim, e.g. a 1024x768 screen and a 500x350 dialog give location
        // (262, 209).
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((scrSize.width - _dim.width) / 2,
                (scrSize.height - _dim.height) / 2);        
    }
}
