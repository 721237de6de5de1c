package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * @dranotia_nls
 * 
 */
public abstract class AbstractDialog extends MVPDialog
{
	/**
	 * addProperties builds the whole GUI from inside the constructor, so overrides of
	 * setDialogTitle and buildPanel run before any subclass constructor body or field initializer.
	 */
	private static final long serialVersionUID = -7877475819419439785L;
	/** configuration data */
    protected Element _data;
    
    /** handle */
    protected MVPanel _panel;
    
    /** output conduit */
    protected OutputConduit _conduit;
    
    /** create certificate panel */
    protected JPanel _createCertPanel;
    
    /** boolean for single selection */
    protected boolean _singleSelect = true;
    
    /** the Apply Button */
    protected MVPButton _applyButton;
    
    /** the Cancel Button */
    protected MVPButton _cancelButton;
    
    /** the dimension of the panel */
    protected Dimension _dim;
    
    /** label for panel */
    protected MVPLabel _label;
    
    /**
     * Instantiates a new abstract dialog.
     * 
     * @param frame
     *            the JFrame that is the parent frame of the dialog
     * @param conduit
     *            the output conduit
     * @param panel
     *            handle
     * @param dimension
     *            the size of dialog
     */
    public AbstractDialog(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension dimension)
    {
        super(frame);
        
        // These fields must be set before addProperties, because buildGUI sizes and centers the
        // dialog from _dim; a null dimension fails there.
        _conduit = conduit;
        _panel = panel;
        _dim = dimension;
        
        addProperties();
    }
    
    /**
     * Instantiates the abstract dialog.
     * 
     * @param frame
     *            the JFrame that is the parent frame of the dialog
     * @param conduit
     *            the output conduit
     * @param panel
     *            handle
     * @param dimension
     *            the size of dialog
     * @param configData
     *            the Element Data defining the configuration for this dialog
     */
    public AbstractDialog(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension dimension, Element configData)
    {
        super(frame);
        
        _data = configData;
        _conduit = conduit;
        _panel = panel;
        _dim = dimension;
        
        addProperties();
    }
    
    /**
     * Instantiates the abstract dialog with additional boolean.
     * 
     * @param frame
     *            the JFrame that is the parent frame of the dialog
     * @param conduit
     *            the output conduit
     * @param panel
     *            handle
     * @param dimension
     *            the size of dialog
     * @param searchSelect
     *            boolean value to check whether single select or multi select list
     */
    public AbstractDialog(JFrame frame, OutputConduit conduit, MVPanel panel, Dimension dimension, boolean searchSelect)
    {
        super(frame);
        
        _singleSelect = searchSelect;
        _conduit = conduit;
        _panel = panel;
        _dim = dimension;
        
        addProperties();
    }
    
    /**
     * Sets the properties of dialog add this class as window listener.
     */
    public void addProperties()
    {
        // make sure that when the
        // dialog is called to close,
        // it disappears
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                // DISPOSE_ON_CLOSE already disposes the dialog. Closing from the title bar never
                // calls onDialogClose; only the Ok and Cancel buttons do.
                dispose();
            }
        });
        
        buildGUI();
    }
    
    /**
     * Builds the GUI for the dialog.
     */
    public void buildGUI()
    {
        // set up the properties
        // of the dialog
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout(0, 15));
        contentPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        contentPane.add(buildPanel(), BorderLayout.CENTER);
        JScrollPane scrollPane = new JScrollPane(buildPanel());
        scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        // Added without a constraint, the scroll pane goes to BorderLayout.CENTER and takes that
        // slot from the panel added above. buildPanel runs once for each.
        contentPane.add(scrollPane);
        
        contentPane.add(buildButtonPanel(), BorderLayout.SOUTH);
        
        // size the dialog and center it on the screen
        setDialogTitle();
        // pack lays out the components; setSize then replaces the packed size with _dim.
        pack();
        setSize(_dim.width, _dim.height);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers on the screen: a 1920x1080 screen and a 600x400 dialog give an origin of (660,
        // 340). A dialog larger than the screen gets a negative origin.
        setLocation((screenSize.width - _dim.width) / 2, 
                    (screenSize.height - _dim.height) / 2);
        
    }
    
    /**
     * Builds the button panel for the dialog.
     * 
     * @return the JPanel with configured buttons
     */
    protected JPanel buildButtonPanel()
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        
        _applyButton = new MVPButton("Ok");
        _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Settings are applied before disposal. If applyAction throws, the dialog stays
                // open and onDialogClose is skipped.
                applyAction();
                dispose();
                onDialogClose();
            }
        });
        // Starts disabled and nothing here enables it, so a subclass must enable it.
        _applyButton.setEnabled(false);
        panel.add(_applyButton);
        
        _cancelButton = new MVPButton("Cancel");
        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
                onDialogClose();
            }
        });
        panel.add(_cancelButton);
        
        return panel;
    }
    
    /**
     * Sets the dialog title.
     */
    abstract protected void setDialogTitle();
    
    /**
     * Builds the panel for the dialog.
     * 
     * @return the JPanel with necessary components
     */
    protected JPanel buildPanel()
    {
        // Runs during construction, before any subclass constructor body, so this field is null
        // here unless an earlier override has assigned it.
        return _createCertPanel;
        
    }
    
    /**
     * Applies the changed settings; called from the Ok button.
     */
    abstract protected void applyAction();
    
    /**
     * This method is called to do the specific task assigned to each type of dialog.
     */
    abstract protected void onDialogClose();
    
}
