package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Defines a filter dialog within the MVP framework
 */
public class FilterDialog extends MVPDialog implements MVEventListener{
    OutputConduit _conduit;
    VisualProxy _filterPanel;

    MVPButton _okButton;
    boolean _okPressed = false;

    String _originalSettings; // used to restore settings if dialog is cancelled
    String _settings;
    boolean _screenRestricted = false; //!< whether the dialog had to restrict its size

    boolean _filterComplete = true;
    boolean _allowFalse;

    /** Our constructor */
    public FilterDialog(OutputConduit conduit, JFrame frame, String title, Hashtable args, String helpURI) {
        super(frame);
        initialize(conduit, title, args, helpURI);
    }

    /** Our constructor */
    public FilterDialog(OutputConduit conduit, JDialog parentDialog, String title, Hashtable args, String helpURI) {
        super(parentDialog);
        initialize(conduit, title, args, helpURI);
    }

    /** Closes the dialog and restores the original settings */
    public void dispose() {
        // Every close path that ends here, whether Cancel, the window close or onDialogClose,
        // reverts getFilters() to the settings passed in.
        super.dispose();

        _settings = _originalSettings;

        shutDown();
    }

    /** event notification */
    public boolean eventOccurred(Object caller, Object info, int id) {
        switch(id){
        case MVEventListener.EVENT_SELECTION:
            if (!_settings.equals(info)) { // only if updated with new settings
                _settings = (String)info;
                _okButton.setEnabled(_filterComplete && (_allowFalse || !_settings.startsWith("false")));
            }
            break;
        case MVEventListener.EVENT_INCOMPLETE:
            _filterComplete = false;
            _okButton.setEnabled(false);
            break;
        case MVEventListener.EVENT_COMPLETE:
            _filterComplete = true;
            // EnableOk only sets the initial state; from here Ok follows the filter alone.
            _okButton.setEnabled(_allowFalse || !_settings.startsWith("false"));
            break;
        }

        return true;
    }

    public String getFilters() { return _settings; }

    public boolean okPressed() { return _okPressed; }

    /** Packs, restricts the size to the screen and centers on the parent */
    public void pack()
    {
        super.pack();

        // Restrict to 90% of the screen
        Dimension dialogSize = getSize();
        // Caps the size at 90% of the screen, e.g. 1920x1080 allows at most 1728x972.
        Dimension screenSize = (Toolkit.getDefaultToolkit()).getScreenSize();
        screenSize.width = (int)((double)screenSize.width*0.9);
        screenSize.height = (int)((double)screenSize.height*0.9);

        if(dialogSize.width > screenSize.width || dialogSize.height > screenSize.height){
            _screenRestricted = true;

            int width = dialogSize.width > screenSize.width ? screenSize.width : dialogSize.width;
            int height = dialogSize.height > screenSize.height ? screenSize.height : dialogSize.height;

            setSize(width, height);
            dialogSize = getSize();
        }

        // Try centering the frame on its parent frame
        Rectangle parentBounds = getParent().getBounds();

        // Centering uses the size after any clamping.
        Point locXY = new Point(parentBounds.x + parentBounds.width/2 - dialogSize.width/2,
                                parentBounds.y + parentBounds.height/2 - dialogSize.height/2);

        // fallback is to make sure the window is 20 pixels in from the top and left
        setLocation(locXY.x > 20 ? locXY.x : 20, locXY.y > 20 ? locXY.y : 20);
    }

    public void show()
    {
        Container parent = getParent();
        // Clears the wait cursor that initialize set on the parent.
        parent.setCursor(Cursor.getDefaultCursor());
        super.show();
        parent.repaint();
    }

    protected void onOk()
    {
        // This calls the superclass dispose, so the override that restores the original settings
        // does not run.
        super.dispose();
        _okPressed = true;
        _originalSettings = _settings;   // prevent restoration to original
        shutDown();
    }

    private void initialize(OutputConduit conduit, String title, Hashtable args, String helpURI)
    {
        // Save the conduit
        _conduit = conduit;
        // "Settings" must be present; the Ok checks call startsWith on it. "AllowFalse" defaults
        // to true.
        _settings = (String)args.get("Settings");
        _originalSettings = _settings;  // used to restore settings if dialog is cancelled
        _allowFalse = args.containsKey("AllowFalse") ? ((Boolean)args.get("AllowFalse")).booleanValue() : true;


        Container parent = getParent();

        // Show a wait cursor on the parent until the dialog is shown
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Set the dialog's title
        setTitle(title);

        // Registered here and removed again in shutDown.
        CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);

        // Get the main content pane
        JPanel mainPanel = (JPanel)getContentPane();
        mainPanel.setLayout(new BorderLayout());

        // Create the filter panel (that contains the multi-filter etc)
        _filterPanel = _conduit.requestVisualProxy("clientui.filter.MultipleFilterPanel", args);
        // The filter panel reports settings (0), completion (10) and incompleteness (9) to this
        // dialog.
        _filterPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);
        _filterPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _filterPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

        // With load and save, the filter panel already has a button panel to use
        JPanel buttonPanel;
        if(args.containsKey("LoadAndSave") && ((Boolean)args.get("LoadAndSave")).booleanValue()){
            // With LoadAndSave, the filter panel's second child must be a JPanel; the buttons are
            // added to it.
            buttonPanel = (JPanel)((JComponent)_filterPanel).getComponent(1);
        }
        else{
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        }

        _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        // Ok is only enabled if the filter is not false or false is allowed, unless EnableOk turns it off
        _okButton.setEnabled((_allowFalse || !_settings.startsWith("false")) &&
                                 (!args.containsKey("EnableOk") ||
                                  ((Boolean)args.get("EnableOk")).booleanValue()));

        // Ok goes first and Cancel second; the help button is appended after them.
        buttonPanel.add(_okButton, 0);

        MVPButton cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton, 1);

        buttonPanel.add(new MVPContextHelpButton(conduit, helpURI));

        mainPanel.add((JComponent)_filterPanel, BorderLayout.CENTER);

        // Modal
        setModal(true);
        // pack runs after every component is added, so the size and the 90% cap reflect the full
        // content.
        pack();
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private void shutDown()
    {
        // shutdown filter panel
        _filterPanel.shutDown();

        CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
    }

    protected void onDialogClose()
    {
        dispose();
    }
}
