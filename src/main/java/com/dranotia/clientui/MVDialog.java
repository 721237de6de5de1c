/*
 * Hosts one VisualProxy component in a modal dialog with either Ok and Cancel buttons or a single
 * Close button. It also drives the Ok button from the proxy's DIRTY, CLEAN, COMPLETE and
 * INCOMPLETE events. Every constructor that calls initialize registers the dialog with the
 * conduit's CursorManager and for every proxy event, lays out the proxy above the button row, and
 * packs. Ok sets the shared flags, asks the proxy to synchronize, and on the event thread consults
 * the first registered MVDialogListener before disposing. dispose offers an ApplyDialog for
 * changes that are unsaved and complete, then shuts down the proxy and leaves the CursorManager.
 */
package com.dranotia.clientui;

import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This dialog is the base from which all client UI dialogs should be created
 **/
public class MVDialog extends MVPDialog implements MVEventSource, WindowListener {
    private static final Log log = LogFactory.getLog(MVDialog.class);

    /**
     * initialize builds Ok and Cancel only for TYPE_OKCANCEL; any other value gets the single
     * Close button, and _okButton and _cancelButton then stay null.
     */
    public static final int TYPE_OKCANCEL = 0;
    public static final int TYPE_CLOSE = 1;
    
    /**
     * Looks up the message and title keys shown when the dialog listener reports an error.
     */
    public LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /**
     * Its conduit name selects the CursorManager used in initialize and dispose; it is also handed
     * to ApplyDialog and the help button.
     */
    protected OutputConduit _conduit;
    /**
     * Set only by the JFrame and JDialog constructors; pack centers on it and show repaints it.
     */
    protected Window _parent;
    protected VisualProxy _proxy;
    protected MVEventHandler _handler = new MVEventHandler();
    protected boolean _dirty = false;
    protected MVPButton _okButton;
    protected MVPButton _cancelButton;
    /**
     * Set by onOk or by a yes in the ApplyDialog prompt, and cleared again when the OK fails or
     * is vetoed. The window listeners call the dialog listener only when it is true.
     */
    protected boolean _okPressed = false;
    /**
     * True from onOk until the proxy's synchronization result runs on the event thread; dispose
     * does nothing while it is set.
     */
    protected boolean _synchronizing = false;
    /**
     * Set only by the VisualProxy-parent constructor; pack then centers the dialog on the screen
     * instead of on a parent window.
     */
    Component _parentProxy;
    /**
     * Starts true, so the first DIRTY event enables Ok unless the proxy has reported INCOMPLETE.
     */
    boolean _complete = true;
    int _type;
    /**
     * Set by pack when the packed size exceeded 90% of the screen and was clamped.
     */
    boolean _screenRestricted = false;
    
    /**
     * The button panel's border reads the keys "Line" (a Boolean) and "Color" (a Color) from it.
     */
    Hashtable _drawHash;
    /**
     * Holds Hashtables whose "Object" entry is an MVDialogListener and whose "param" entry is a
     * String; only element 0 is ever called.
     */
    Vector _dialogListener = new Vector();
    /**
     * The Vector last returned by dialogAboutToClose, kept so its marker and message key can be
     * read.
     */
    Vector _errorHandler;

    Dimension _preferredDimension;
    public MVDialog(JFrame parent) {
    }    
    
    public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy) {
        this(parent, conduit, proxy, TYPE_OKCANCEL, false);
    }
    
    public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy,
                    int type) {
        this(parent, conduit, proxy, type, false);
    }

    public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy,
                    int type, boolean enableOkAtStart) {
        this(parent, conduit, proxy, type, enableOkAtStart, null);
    }
    
    public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy) {
        this(parent, conduit, proxy, TYPE_OKCANCEL, false);
    }
    
    public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy,
                    int type) {
        this(parent, conduit, proxy, type, false);
    }

    public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy,
                    int type, boolean enableOkAtStart) {
        this(parent, conduit, proxy, type, enableOkAtStart, null);
    }
    
   /**
    * The cast means parent must be a Component. super() gives the dialog no owner, and the null
    * help topic leaves out the help button.
    */
   public MVDialog(VisualProxy parent, OutputConduit conduit, VisualProxy proxy,
                    int type, boolean enableOkAtStart, Hashtable drawHash, Dimension pref) {
        super();
        _parentProxy = (Component)parent;
        _proxy = proxy;
        _conduit = conduit;
        _type = type;
        _drawHash = drawHash;
        _preferredDimension = pref;
        initialize(enableOkAtStart, null);
    }

    public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy,
                    boolean enableOkAtStart, Hashtable drawHash) {
        //Create dialogs that allow certain components in dialog to be 
        // draw specially as specified by the drawHash
        super(parent);
        _drawHash = drawHash;
        _parent = parent;
        _proxy = proxy;
        _conduit = conduit;
        _type = TYPE_OKCANCEL;
        // Starting dirty means closing the dialog goes through the ApplyDialog prompt even before
        // the proxy sends any DIRTY event.
        _dirty = true;
        initialize(enableOkAtStart, null);
        
    }


    public MVDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy,
                    int type, boolean enableOkAtStart, String helpTopic) {
        super(parent);
        _parent = parent;
        _proxy = proxy;
        _conduit = conduit;
        _type = type;
        initialize(enableOkAtStart, helpTopic);
    }

    public MVDialog(JDialog parent, OutputConduit conduit, VisualProxy proxy,
                    int type, boolean enableOkAtStart, String helpTopic) {
        super(parent);
        _parent = parent;
        _proxy = proxy;
        _conduit = conduit;
        _type = type;
        initialize(enableOkAtStart, helpTopic);
    }

    
    /**
     * Disposes the dialog.  This method sets the dirty flag to false, so use it
     * carefully.
     **/
    public void dispose() {
        // After super.dispose the dialog is no longer visible, so a repeated call does nothing,
        // and the proxy shutdown and cursor removal run once per showing.
        if (this.isVisible() && !_synchronizing) {
            // A yes marks Ok as pressed, so the window listeners added by addMVDialogListener call
            // callListener when the window closes. _dirty is cleared whatever the answer.
            if (_dirty && _complete) {
                ApplyDialog dialog = new ApplyDialog(_conduit, _proxy);
                if(dialog.yesPressed()) {
                    setOkPressed(true);
                }
                _dirty = false;
            }
            super.dispose();

            _proxy.shutDown();
            CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
        }
    }
    
    /**
     * Implements the MVEventListener interface.
     * Notify all of the listeners that an event has occurred.  Child classes
     * should call this method on super before doing anything in their
     * implementation of this method.
     * @param eventSource the source of the event
     * @param eventObject an Object which identifies the event
     * @param eventNumber the number of the event that occurred 
     **/
    public boolean eventOccurred(Object eventSource, Object eventObject, 
                                 int eventNumber) {
        // The handler returns false when the same eventObject, by identity, was the last one
        // handled for this event number, so a repeated notification leaves the buttons alone. It
        // returns true when nothing is registered for that number.
        if(_handler.eventOccurred(eventSource, eventObject, eventNumber)) {
            switch(eventNumber) {
                // Ok ends up enabled only when the dialog is both dirty and complete. For example,
                // DIRTY arriving while incomplete keeps it disabled, and a later COMPLETE enables
                // it because _dirty is true.
                case MVEventListener.EVENT_DIRTY:
                    _dirty = true;
                    if(_type == TYPE_OKCANCEL) {
                        _okButton.setEnabled(_complete);
                    }
                    break;
                case MVEventListener.EVENT_CLEAN:
                    _dirty = false;
                    if(_type == TYPE_OKCANCEL) {
                        _okButton.setEnabled(false);
                    }
                    break;                
                case MVEventListener.EVENT_INCOMPLETE:
                    _complete = false;
                    if(_type == TYPE_OKCANCEL) {
                        _okButton.setEnabled(false);
                    }
                    break;
                case MVEventListener.EVENT_COMPLETE:
                    _complete = true;
                    if(_type == TYPE_OKCANCEL) {        
                        _okButton.setEnabled(_dirty);
                    }
                    break;                
            }
            return true;
        }
        else {
            return false;
        }
        

    }

    
    public boolean okPressed() {
        return _okPressed;
    }

    public void setOkPressed(boolean pressed) {
        _okPressed = pressed;
    }
    
    /**
     * Resizes the dialog and centers it with respect to it's parent frame.
     **/
    public void pack() {
        super.pack();
        Rectangle frameSize = null;
        Point center = null;
        Dimension size = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The compound assignment truncates, so a 1366-pixel width becomes 1229.
        screenSize.width *= .9;
        screenSize.height *= .9;
        // Each dimension is clamped on its own. On a 1920x1080 screen the limit is 1728x972, and a
        // packed 2000x900 dialog becomes 1728x900. The centering below still uses the size
        // measured before clamping.
        if(size.width > screenSize.width || size.height > screenSize.height) {
            _screenRestricted = true;
            int width;
            int height;
            if(size.width > screenSize.width) {
                width = screenSize.width;
            }
            else {
                width = size.width;
            }
            if(size.height > screenSize.height) {
                height = screenSize.height;
            }
            else {
                height = size.height;
            }
            setSize(width,height);
        }
        // A parent at (100,100) sized 800x600 and a 400x300 dialog give (100+400-200, 100+300-150)
        // = (300,250). Any coordinate of 20 or less becomes 20.
        if(this._parent != null) {
            frameSize = _parent.getBounds();
            
            //center the dialog within the frame
            center = new Point(frameSize.x + (frameSize.width / 2)
                               - (size.width / 2),
                               frameSize.y + frameSize.height / 2
                               - (size.height / 2));
            
            //make sure the left top of the dialog is shown. If not, move it.
            center.x = center.x > 20 ? center.x : 20;
            center.y = center.y > 20 ? center.y : 20;
            setLocation(center.x, center.y);
        }
        

        // The position uses the 90% screen area. With 1728x972 and a 600x400 dialog, the top left
        // lands at (564,286).
        if(this._parentProxy != null) {
            if(_preferredDimension != null) {
                setSize(_preferredDimension.width, _preferredDimension.height);
            }
            frameSize = _parentProxy.getBounds();
            setLocation((screenSize.width- size.width)/2,
                        (screenSize.height- size.height )/2);

        }
    }
    
    public void registerForEvent(int eventNumber, MVEventListener listener) {
        _handler.registerForEvent(eventNumber, listener);
    }    
    /**
     * add dialog Listener
     **/
    public void addMVDialogListener(Hashtable ht) {
        // Each call also adds this dialog as its own window listener, which makes windowClosing
        // and windowClosed report to callListener.
        _dialogListener.addElement(ht);
        this.addWindowListener(this);
    }
    
    /**
     * remove dialog Listener
     */
    
    public void removeMVDialogListener(Hashtable ht) {
        _dialogListener.removeElement(ht);
        // Removes this dialog as a window listener even if other Hashtables remain in the list.
        this.removeWindowListener(this); 
        
    }
    
    // window adaptor
    
    public void windowClosing(WindowEvent e) {
        // Only an Ok that was accepted, or a yes in the ApplyDialog prompt, leads to
        // dialogClosing.
        if(okPressed()) {
            callListener();
        }
    }
    
    public void windowClosed(WindowEvent e) {
        if(okPressed()) {
            callListener();
        }
    }
    
    public void windowOpened(WindowEvent e) { }
    
    public void windowActivated(WindowEvent e) { }
    
    public void windowIconified(WindowEvent e) { }
    
    public void windowDeiconified(WindowEvent e) { }
    
    public void windowDeactivated(WindowEvent e) { }
    
    public void show() {
        // The dialog is modal, so super.show blocks until it is hidden; the parent repaint below
        // runs after the dialog closes.
        super.show();
        if(_parent != null) {
            _parent.repaint();
        }
        if(_parentProxy != null) {
            _parentProxy.repaint();
        }
    }
    
    public void unregisterForEvent(int eventNumber, MVEventListener listener) {
        _handler.unregisterForEvent(eventNumber, listener);
    }

    /**
     * Marks OK as pressed and synchronizes the proxy; the dialog closes once
     * synchronization succeeds and the listener agrees.
     */
    protected void onOk() {
        setOkPressed(true);
        // Clearing _dirty first keeps the later dispose from prompting with ApplyDialog. Disabling
        // both buttons stops a second Ok or a Cancel during synchronization.
        _dirty = false;
        _synchronizing = true;
        _okButton.setEnabled(false);
        _cancelButton.setEnabled(false);
        
        // A proxy may report its result straight away; MVPanel's default synchronize calls
        // synchronizationSucceeded at once. The invokeLater calls still defer the handling to the
        // event thread.
        _proxy.synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy p) {
                // Results are moved onto the event thread, whatever thread the proxy reports on.
                // After a failure the changes count as unsaved and OK as not pressed again, and
                // only Cancel comes back. OK stays disabled until the proxy sends a new DIRTY or
                // COMPLETE event.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _synchronizing = false;
                        setOkPressed(false);
                        _dirty = true;
                        _cancelButton.setEnabled(true);
                    }
                });
            }

            public void synchronizationSucceeded(VisualProxy p) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _synchronizing = false;
                        // The dialog stays open if the listener vetoes, with OK as not pressed.
                        // That path re-enables Cancel itself.
                        if(callListenerDialogAboutToClose()) {
                            // _synchronizing is already false and _dirty is false, so dispose
                            // closes without prompting. With Ok pressed, windowClosed then calls
                            // callListener.
                            dispose();
                        }
                        else {
                            setOkPressed(false);
                        }
                    }
                });
            }});
    }
    
    /**
     * Sets up the dialog.
     **/
    private void initialize(boolean enableOkAtStart, String helpTopic) {
        // _conduit and _proxy must be non-null here; dispose removes the same component from the
        // same CursorManager.
        CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
        setTitle(_proxy.getTitle());
        // Registers for every event number from 0 to NUMBER_EVENTS-1, so DIRTY, CLEAN, COMPLETE
        // and INCOMPLETE reach eventOccurred.
        for(int i = 0; i < MVEventListener.NUMBER_EVENTS; i++) {
            _proxy.registerForEvent(i, this);
        }
       
        JPanel cont = (JPanel)getContentPane();
        cont.setLayout(new BorderLayout());
        JPanel proxyPanel = new JPanel();
        proxyPanel.setLayout(new BorderLayout());
        // The proxy must also be a JComponent.
        proxyPanel.add((JComponent)_proxy, BorderLayout.CENTER);
        cont.add(proxyPanel, BorderLayout.CENTER);
        JPanel panel = new JPanel();
        panel.setBorder(new Border() {
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                boolean lines;
                Color color;
                // Paints a 2-pixel line across the top, inset 17 pixels on each side; for a
                // 400-pixel-wide panel that is 366 pixels. The zero insets mean the line takes no
                // space of its own.
                if(_drawHash != null && _drawHash.containsKey("Line") && _drawHash.containsKey("Color")) {
                    lines = ((Boolean)_drawHash.get("Line")).booleanValue();
                    color = (Color)_drawHash.get("Color");
                    if(lines) {
                        g.setColor(color);
                        g.fillRect(x+17,0,width-34,2);
                    }
                }
            }
            
            public Insets getBorderInsets(Component c) {
                return new Insets(0,0,0,0);                
            }
            
            public boolean isBorderOpaque() {
              return true;  
            }
            });
        
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        if(_type == TYPE_OKCANCEL) {
            
            _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
            // Ok starts disabled unless the caller says otherwise; after that, eventOccurred
            // controls it.
            _okButton.setEnabled(enableOkAtStart);
            _okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        onOk();
                    }
                });
            panel.add(_okButton);
            
            
            _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
            _cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // Clearing _dirty skips the ApplyDialog prompt, so Cancel discards
                        // changes.
                        _dirty = false;
                        dispose();
                    }
                });
            panel.add(_cancelButton);
        }
        else {
            MVPButton b = new MVPButton("Close", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
            b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // _dirty is left alone, so a dirty and complete dialog still prompts
                        // before closing.
                        dispose();
                    }
                });
            panel.add(b);
        }
        
        if (helpTopic != null) {
            panel.add(new MVPContextHelpButton(_conduit, helpTopic));
        }
        
        cont.add(panel, BorderLayout.SOUTH);
        setModal(true);
        setResizable(false);
        // The close box does nothing by itself; the adapter below routes it through dispose, so
        // the prompt and the proxy shutdown still run.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
    
        // Packing comes last so the size covers the proxy and the button row.
        pack();
    }

    /**
     * Closes the dialog, discarding changes when it has a cancel button.
     */
    @Override
    protected void onDialogClose() {
        // _cancelButton is non-null only for the Ok/Cancel layout; a Close dialog keeps _dirty, so
        // dispose can still prompt.
        if(_cancelButton != null) {
            _dirty = false;
        }
        dispose();
    }

    protected void callListener() {
        // An empty list does nothing; any Hashtable after the first is ignored.
        if(_dialogListener.size() >0) {
            Hashtable singleListener = (Hashtable)_dialogListener.elementAt(0);
            ((MVDialogListener)singleListener.get("Object")).dialogClosing(this ,(String)singleListener.get("param"));
        }
    }

    /**
     * Returns true when there is no listener, or when the returned Vector is null or holds neither
     * marker. It is reached from onOk's success path, so the Ok/Cancel buttons exist.
     */
    protected boolean callListenerDialogAboutToClose() {
        //set The cursor to busy state
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if(_dialogListener.size() > 0 ) {
            Hashtable singleListener = (Hashtable)_dialogListener.elementAt(0);
            _errorHandler  = ((MVDialogListener)singleListener.get("Object")).dialogAboutToClose(this ,
                                                             (String)singleListener.get("param"));

            // For a Vector of "ERROR" and "badName", the message is the label for "badName", taken
            // from index 1. The dialog stays open with Cancel enabled and Ok disabled, and the
            // cursor is reset before returning.
            if(_errorHandler != null && _errorHandler.contains("ERROR")) {
                JOptionPane.showMessageDialog(null,_labels.getString((String)_errorHandler.elementAt(1)),
                        _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);    
                _cancelButton.setEnabled(true);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return false;
            } else if (_errorHandler != null && _errorHandler.contains("osVersionMessage")) {
                // With this marker, the message key is taken from index 0 instead.
                JOptionPane.showMessageDialog(null,_labels.getString((String)_errorHandler.elementAt(0)),
                        _labels.getString ("errorType"),JOptionPane.ERROR_MESSAGE);
                _cancelButton.setEnabled(true);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));    
                return false;
            }
        }
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return true;
    }    

 }
