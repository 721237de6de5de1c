package com.dranotia.clientui;

import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  An MVPDialog that shows a VisualProxy with cancel, previous, next and
 *  finish buttons.
 */
@SuppressWarnings("serial")
public class MVWizard extends MVPDialog implements MVEventSource {
	private static final Log log = LogFactory.getLog(MVWizard.class);
    private OutputConduit _conduit;
    private MVEventHandler _handler = new MVEventHandler();
    private VisualProxy _proxy;
    private MVPButton _cancelButton;
    private MVPButton _previousButton;
    private MVPButton _nextButton;
    private MVPButton _finishButton;
    private Component _parentProxy;
    private boolean _finishPressed = false;
    /**
     * Set while Finish is synchronizing. dispose ignores calls meanwhile, so Cancel and the close
     * box cannot close the dialog mid-save.
     */
    private boolean _synchronizing = false;
    private Map _wizardHash;
    private Color _lineBorder;

    // The list of listeners
    private List _wizardListener = new ArrayList();
   
    public MVWizard(JFrame parent, OutputConduit outputConduit,
            VisualProxy proxy, String helpKey, Map theMap) {
        super(parent);
        initialize(outputConduit, proxy, helpKey, theMap);
    }

    public MVWizard(JFrame parent, OutputConduit outputConduit, VisualProxy proxy,  String helpKey) {
    	this(parent, outputConduit, proxy, helpKey, null);
    }

    public MVWizard(JFrame parent, OutputConduit outputConduit, VisualProxy proxy,  Map theMap) {
    	this(parent, outputConduit, proxy, null, theMap);
    }

    public MVWizard(JFrame parent, OutputConduit outputConduit, VisualProxy proxy ) {
    	this(parent, outputConduit, proxy, null, null);
    }

    public MVWizard(JDialog parent, OutputConduit outputConduit, VisualProxy proxy,  String helpKey, Map map) {
    	super(parent);
        initialize(outputConduit, proxy, helpKey, map);
    }

    public MVWizard(JDialog parent, OutputConduit outputConduit, VisualProxy proxy,  Map map) {
    	this(parent, outputConduit, proxy, null, map);
    }
    
    public MVWizard(JDialog parent, OutputConduit outputConduit, VisualProxy proxy,  String helpKey) {
    	this(parent, outputConduit, proxy, helpKey, null);
    }

    public MVWizard(VisualProxy parent, OutputConduit outputConduit, VisualProxy proxy,  String helpKey, Map map) {
    	// The parent proxy must be a Component whose window is a Frame, or the casts throw.
    	super((Frame)SwingUtilities.windowForComponent((Component)parent));
        initialize(outputConduit, proxy, helpKey, map);
    }

    public MVWizard(VisualProxy parent, OutputConduit outputConduit, VisualProxy proxy,  Map map) {
    	this(parent, outputConduit, proxy, null, map);
    }
    
    /**
     * Close the dialog.  Removes the VisualProxy passed in when created and
     * disconnects from all listeners.
     */
    public void dispose() {
	// Also makes a second dispose a no-op, so the proxy is shut down only once.
	if (!isVisible() || _synchronizing)
	    return;

	super.dispose();
	_proxy.shutDown();
	// Pairs with the addComponent in initialize.
	CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);
    }
    /**
     * Passes the event on to the registered listeners and, for the button
     * state events, updates the previous, next and finish buttons.
     */
    public boolean eventOccurred(Object source, Object eventData, int event) {
	boolean handled = false;
        // Every event is first forwarded to the registered listeners. The buttons are updated only
        // if the handler reports the event handled.
        if ( _handler.eventOccurred(source, eventData, event) ) {
            switch (event)  {

            // Events 9 and 10 carry a String naming the enabled buttons, e.g. "Back Next" enables
            // both. Only event 10 enables Finish.
            case MVEventListener.EVENT_INCOMPLETE:
            case MVEventListener.EVENT_COMPLETE:

                boolean backIsEnabled = ((String)eventData).indexOf("Back") != -1;
                _previousButton.setEnabled( backIsEnabled );
                // This recorded state is what a failed Finish restores.
                _previousButton.putClientProperty( "Enabled", new Boolean( backIsEnabled ) );

                boolean nextIsEnabled = ((String)eventData).indexOf("Next") != -1;
                _nextButton.setEnabled( nextIsEnabled );
                _nextButton.putClientProperty( "Enabled", new Boolean( nextIsEnabled ) );

                _finishButton.setEnabled( event == MVEventListener.EVENT_COMPLETE );
                break;
            }
            handled =true;
        }

	return handled;
    }
    public boolean finishPressed() {
        return _finishPressed;
    }
    
    /**
     * Causes this Window to be sized to fit the preferred size of its 
     * contents and visually centers itself in the middle of its parent. 
     */
    public void pack() {
        super.pack();

        // get the size of the parent and what we want our size to be
        Dimension wizDimension = this.getSize();
        
        // only take up 90% of the screen horizontally and 97% vertically
        Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
        // The int fields are truncated, so a 1280 x 1024 screen caps the dialog at 1152 x 993.
        screenDimension.width *= 0.9;
        screenDimension.height *=0.97;

        if( wizDimension.width > screenDimension.width ||
            wizDimension.height > screenDimension.height ) {

            setSize(
                (wizDimension.width > screenDimension.width)?
                screenDimension.width : wizDimension.width,

                (wizDimension.height > screenDimension.height)?
                screenDimension.height : wizDimension.height
            );
        }

        // center it over the parent
	Rectangle parentBounds = this.getParent().getBounds();
	Point loc = new Point( parentBounds.x + parentBounds.width/2 - wizDimension.width/2,
			       parentBounds.y + parentBounds.height/2 - wizDimension.height/2);
	// Keeps the top-left corner at least 20 px from the screen origin.
	setLocation(loc.x > 20? loc.x: 20, loc.y > 20? loc.y: 20);

        // center it on the screen if there is a top level parent proxy
        if (_parentProxy != null)
        { 
            this.setLocation(
                (screenDimension.width - wizDimension.width) / 2, 
                (screenDimension.height - wizDimension.height) / 2
            );
        }
    }
    /**
     * This is automatic registration for our event handler.
     */
    public void registerForEvent(int event, MVEventListener listener) {
        _handler.registerForEvent(event,listener);
    }

    /**
     * This is manual registration.
     */
    public void addMVWizardListener(MVWizardListener listener, Map wizardHash)
    {
	// Store off the Map
	_wizardHash = wizardHash;

        // Add the given listener
        _wizardListener.add(listener);
    }

    /**
     * This will remove the wizard listener.
     */
    public void removeMVWizardListener(MVWizardListener listener)
    {
        // Remove the given listener
        _wizardListener.remove(listener);
    }

    /**
     * Need to override the show so that the dialog can make sure that what it
     * just popped-up over, gets repainted.
     */
    public void show() {
        // Show the dialog.  The thread will hold in there until the dialog is
        // closed.
        super.show();

        // Now get the parent of the dialog and force a repaint onto it.
        getParent().repaint();
    }
    /**
     * This is an automatic unregistration of our event handler. 
     */
    public void unregisterForEvent(int event, MVEventListener listener) {
        _handler.unregisterForEvent(event, listener);
    }
   

    /**
     * Invoked when the user presses the cancel button.
     */
    protected void onCancel() {
        // Ignored while Finish is synchronizing, since dispose returns early then.
        dispose();
    }

    /**
     * Invoked when the user presses finish.
     */
    protected void onFinish() {
        // need to disable the buttons
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                // All buttons stay locked until the proxy reports back.
                _cancelButton.setEnabled(false);
                _finishButton.setEnabled( false );
                _nextButton.setEnabled( false );
                _previousButton.setEnabled( false );
            }
        });

        // and now we just sit and wait to hear what happened
	_synchronizing = true;
        // Each callback hands its work to the event dispatch thread.
        _proxy.synchronize( new SynchronizationListener () {
                public void synchronizationFailed( VisualProxy proxy) {
                    // re-enable the other buttons
                    SwingUtilities.invokeLater( new Runnable() {
                        public void  run() {
                            _synchronizing = false;
                            _cancelButton.setEnabled(true);
                            // Restores the Previous and Next states last set by events 9 and 10.
                            // Finish stays disabled until the next event 10.
                            _previousButton.setEnabled( (Boolean)_previousButton.getClientProperty( "Enabled" ) );
                            _nextButton.setEnabled( (Boolean) _nextButton.getClientProperty( "Enabled" ) );
                        }
                    });
                }
                public void synchronizationSucceeded( VisualProxy proxy) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Order matters: finishPressed() must already be true when listeners
                            // run, and _synchronizing must be false or dispose returns without
                            // closing.
                            _finishPressed = true;
                            _synchronizing = false;
                            MVWizard.this.dispose();
                            // Listeners run after the dialog is closed and receive the map stored
                            // by addMVWizardListener.
                            callListener();
                            // Sent straight to the handler rather than through eventOccurred, so
                            // the disposed dialog's buttons are left alone.
                            _handler.eventOccurred( MVWizard.this, new String(),  MVEventListener.EVENT_COMPLETE );

                        }
                            
                    });
                }
            });
    }

    /**
     * This will inform the VisualProxy (_proxy) that Next has been pressed..
     */
    protected void onNext() {
        // Next and Previous both reach the proxy as event 0, told apart only by the string.
        _proxy.eventOccurred( this, new String("Next"), MVEventListener.EVENT_SELECTION );
    }
    
    /**
     * This will inform the VisualProxy (_proxy) that Back has been pressed..
     */
    protected void onPrevious() {
	_proxy.eventOccurred( this, new String("Previous"), MVEventListener.EVENT_SELECTION );
    }
   
    private void initialize(OutputConduit outputConduit, VisualProxy proxy,  String helpKey, Map theMap) {
        _proxy = proxy;
	_conduit =  outputConduit;
    	
    	// Any extras that the map may contain
    	if ( theMap != null && theMap.containsKey( "color" ) ) {
    		// The "color" entry must be a Color. It turns the line above the buttons into a 2 px
    		// bar in that color.
    		_lineBorder = (Color) theMap.get( "color" );
    	}
    	
    	// Removed again in dispose.
    	CursorManager.getCursorManager( _conduit.getConduitName() ).addComponent(this);
    	
        // sets an empty border on the content pane
        ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder( 5, 5, 0, 5 ) );
        setTitle( _proxy.getTitle() );

        // sets the layout of the dialog
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(new BorderLayout());

        // add the panel to the content pane
        JPanel helpPanel = new JPanel();
        helpPanel.setLayout(new BorderLayout());
        helpPanel.add( (JComponent)_proxy );
        contentPane.add( helpPanel, BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT) );

        // draws a line above the buttons
        buttonPanel.setBorder( new Border() {
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
            Color prevColor = g.getColor();

            if ( _lineBorder != null ) {
            g.setColor( _lineBorder );
            g.fillRect( x + 1, 1, width - 1, 2 );
            } else {
            g.setColor( Color.gray );
            g.drawLine( x + 1, 1, width - 1, 1 );
            }
            g.setColor( prevColor );
            }

            public Insets getBorderInsets( Component c )
            {
		// The 4 px top inset leaves room for the line painted at y 1 to 2.
		return new Insets( 4, 0, 0, 0 );
            }

            public boolean isBorderOpaque()
            {
		return true;
            }
        } );

        // The Cancel button and its handler.
        _cancelButton = new MVPButton( "Cancel", MVPButton.CANCEL_BUTTON );
        _cancelButton.setMnemonic( 'C' );
        _cancelButton.setRequestFocusEnabled( false );
        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        buttonPanel.add(_cancelButton);

        _previousButton = new MVPButton( "Previous");
        _previousButton.setEnabled(false);
        // Set here so the unboxing in the synchronization failure handler never meets null.
        _previousButton.putClientProperty( "Enabled", new Boolean( false ) );
        _previousButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPrevious();
            }
        });
        buttonPanel.add(_previousButton);
        
        _nextButton = new MVPButton("Next", MVPButton.DEFAULT_BUTTON);
        _nextButton.setMnemonic('N');
        _nextButton.setEnabled(false);
        _nextButton.putClientProperty( "Enabled", new Boolean( false ) );
        _nextButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onNext();
            }
        });
        buttonPanel.add(_nextButton);

        _finishButton = new MVPButton("Finish");
        _finishButton.setEnabled(false);
        _finishButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFinish();
            }
        });
        buttonPanel.add(_finishButton);
        
        // Register for the proxy's events so that the button states are handled.
        for ( int i= 0; i < MVEventListener.NUMBER_EVENTS; i++ )
            _proxy.registerForEvent( i, this );
        
        // let the proxy hear the initialization notice sent below
        registerForEvent(MVEventListener.EVENT_CUSTOM, _proxy);
        
        // now populate the panel...
        _proxy.refresh();

        if (helpKey != null) {
            buttonPanel.add( new MVPContextHelpButton( _conduit, helpKey ) );
        }
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        
        // set some things so that the dialog behaves how it should, then pack.
	setModal( true );
        setResizable(false);

        // The close box goes through onCancel, so like Cancel it is ignored during
        // synchronization.
        this.setDefaultCloseOperation( this.DO_NOTHING_ON_CLOSE );
        this.addWindowListener(
            new WindowAdapter() {
                public void windowClosing( WindowEvent we ) {
                    onCancel();
                }
            }
        );
       
        Map eventData = new HashMap();
        eventData.put("class", "MVWizard");
        eventData.put("initialization", "complete");
        // Goes through the handler to the proxy, which registered for event 13 above. The Map
        // payload never reaches the String cases 9 and 10.
        eventOccurred(this, eventData, MVEventListener.EVENT_CUSTOM);
       
        // Packed last so the size covers the button panel and help button.
        pack();
    }

    protected void onDialogClose() {
        // Routes close requests through the Cancel button's action.
        _cancelButton.doClick();
    }
   
    /**
     * This will call the registered listeners.
     */
    protected void callListener()
    {
	// Clone so that changes to the list during the call do not mess it up.
	for ( Iterator i = ((List)((ArrayList)_wizardListener).clone()).iterator(); i.hasNext(); ) {

	    ((MVWizardListener)i.next()).wizardClosing( _wizardHash );	
	}
    }
}
