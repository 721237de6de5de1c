package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.help.Map;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  A help button that shows help for a given component in a popup.
 *
 */
public class MVPHelpButton extends MVPButton implements ActionListener {

  /** The Jakarta Commons Logger */
  private static final Log LOG = LogFactory.getLog( MVPHelpButton.class );

  private static ImageIcon _icon;

// Default width and height for the help popup
  private int _defaultWidth = Integer.parseInt( ConfigResourceManager.getConfigResource( "Core" ).getValue( "Chicklet.defaultWidth" ) );

  /**
   * Both sizes are read for each instance. A missing or non-numeric value makes Integer.parseInt
   * throw, and the constructor fails.
   */
  private int _defaultHeight = Integer.parseInt( ConfigResourceManager.getConfigResource( "Core" ).getValue( "Chicklet.defaultHeight" ) );

  static {
    try {
      // On failure _icon stays null and buttons are built without an icon.
      _icon = new ImageIcon( ImageLoader.getImage( "/graphics/chiclet.gif" ) );
    } catch ( IOException exc) {
      if ( LOG.isErrorEnabled() ) {
        LOG.error( "Error loading ChicletHelpButton icon: " + exc.getMessage() );
      }
    }
  }

  /**
   * The popup and the help content viewer shown in it.
   */
  private PopupView _popupView;
  private Component _componentToHelp;
  private HelpSet _helpset;
  private Map.ID _mapId;
  private String _keyName;

  /**
   * Constructs a new help button for the given component and help key.
   */
  public MVPHelpButton(JComponent componentToHelp, String keyName) {

    super( _icon, "MVPHelpButton" );
    // Preferred, minimum and maximum sizes are all fixed at 20x15, so layouts never stretch the
    // button.
    setPreferredSize( new Dimension( 20,15 ) );
    setMaximumSize( new Dimension( 20,15 ) );
	  setMinimumSize( new Dimension( 20,15 ) );
    setBorder( null );
	  setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    _keyName = keyName;

	  // The focus border is drawn in paint instead, so the default focus painting and the border
	  // are turned off.
	  setFocusPainted( false );
	  setBorderPainted( false );
	  setOpaque( false );
    _componentToHelp = componentToHelp;
    _helpset = MVPHelpButtonHelper.getInstance().getHelpSet();
    _mapId = Map.ID.create( keyName, _helpset );
    addActionListener( this );

    this.addFocusListener( new FocusListener( ) {
      public void focusGained ( FocusEvent evt ) {

        repaint( ) ;
      }
      public void focusLost ( FocusEvent evt ) {

        repaint( ) ;
      }
    } ) ;
  }

  public void paint ( Graphics g ) {

    super.paint( g ) ;

    if ( hasFocus() ) {

      Color previous = g.getColor() ;
      g.setColor(UIManager.getColor("Button.focus")) ;
      Dimension d = getSize() ;
      // Dashed border under the Windows look and feel, solid inset border otherwise.
      if (UIManager.getLookAndFeel().getName().equals("Windows")) {
              BasicGraphicsUtils.drawDashedRect( g, 0, 0, d.width, d.height ) ;
      } else {
              g.drawRect(0, 0, d.width-1, d.height-1) ;
      }
      g.setColor( previous ) ;
    }
  }

  public void actionPerformed( ActionEvent evt ) {
    JPopupMenu popup = null ;
    JHelpContentViewer jheditor = null ;

    // A new popup and viewer are built on every click and replace _popupView.
    popup = new JPopupMenu();
    popup.setLayout( new BoxLayout( popup, BoxLayout.Y_AXIS ) );
    popup.setBorderPainted(true);
    popup.setBorder( BorderFactory.createLineBorder( Color.black ) );
    popup.setOpaque(false);
    popup.setDoubleBuffered(true);

    // Esc hides the popup while focus is inside it and returns focus to this button.
    popup.registerKeyboardAction( new AbstractAction( ) {
      public void actionPerformed( ActionEvent evt ) {
        hidePopup( );
      }
    }, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

    if ( _helpset != null ) {
      jheditor = new JHelpContentViewer( _helpset );
      popup.add(jheditor);
    } else if ( LOG.isErrorEnabled() ) {
      LOG.error( "actionPerformed() - HelpSet was null!" );
    }
    _popupView = new PopupView( popup, jheditor );

    // Set this button as invoker unless it already sits inside the popup.
	if ( SwingUtilities.getAncestorOfClass( JPopupMenu.class, this ) != _popupView.popup ) {
	  _popupView.popup.setInvoker(this);
    }

    // A failure to select the topic is only logged at debug level; the popup is still shown.
    if ( _mapId != null ) {
      try {
        _popupView.jheditor.setCurrentID( _mapId );
      } catch ( Exception e ) {
        if ( LOG.isDebugEnabled() ) {
          LOG.debug( "actionPerformed() - _mapId was null!" );
        }
      }
    }
    showPopup( );
  }

  public void hidePopup() {
    // _popupView is set by the first actionPerformed, so this must not be called before a click.
    _popupView.popup.setVisible( false );
    requestFocus();
  }

  private void showPopup( ) {
    Rectangle bounds = null;
    MVPHelpButton anchor = null;
    Point loc = null;

    _popupView.popup.setLightWeightPopupEnabled(true);
    if ( _popupView.popup.getInvoker() instanceof MVPHelpButton ) {
      anchor = (MVPHelpButton) _popupView.popup.getInvoker();
    } else {
      anchor = this;
    }

    // The bounds come back in screen coordinates and are converted to coordinates relative to the
    // anchor, as show expects.
    bounds = anchor.computePopupBounds ( new Dimension( _defaultWidth, _defaultHeight ) ) ;
    _popupView.popup.setPreferredSize( bounds.getSize() ) ;
    loc = bounds.getLocation( ) ;
    SwingUtilities.convertPointFromScreen ( loc, anchor) ;

    // Hide before showing at the new location.
    _popupView.popup.setVisible( false );
    _popupView.popup.show( anchor, loc.x, loc.y );
    if ( _popupView.jheditor != null ) {
      _popupView.jheditor.requestFocus( );
    }
    // Runs after pending events and moves focus one step on from whatever owns it at that point.
    SwingUtilities.invokeLater( new Runnable( ) {
      public void run( ) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent( ) ;
      }
    }) ;
  }


  /**
   * Computes parameters to call setPreferredSize with.  The returned <code>Rectangle</code>
   * is in screen coordinates.
   *
   * @param availDimension the desired size of the popup
   *
   * @return a <code>Rectangle</code> specifying the size to set the popup.
   */
  protected Rectangle computePopupBounds(Dimension availDimension) {
    // The page may be in a Frame or a Dialog.
    Dialog dialogAncestor = getDialog( );
    Rectangle desiredBounds = null;
    Rectangle constrainingBounds = null;
    boolean insideConstrainer = false;

    // Inside a dialog the popup is kept within it. Otherwise the whole screen is the limit, and
    // the two device-policy keys always use the whole screen.
    insideConstrainer = dialogAncestor != null;
    if (_keyName.contains("DevicePoliciesNewSelected") || _keyName.contains("DevicePoliciesNewAny"))
    {
	    insideConstrainer = false;
    }

    if ( insideConstrainer ) {
      if ( dialogAncestor instanceof JDialog ) {
        // For a JDialog use the bounds of its root pane
        Point rootPanePt = null ;
        JRootPane rootPane = ((JDialog)dialogAncestor).getRootPane() ;
        // getBounds is relative to the parent, so x and y are replaced with the root pane's screen
        // location. getLocationOnScreen throws if the dialog is not showing.
        rootPanePt = rootPane.getLocationOnScreen( ) ;
        constrainingBounds = rootPane.getBounds() ;
        constrainingBounds.x = rootPanePt.x;
        constrainingBounds.y = rootPanePt.y;
      } else {
        constrainingBounds = dialogAncestor.getBounds() ;
      }
    }
    else {
      Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize() ;
      constrainingBounds = new Rectangle( 0, 0, screenDimension.width, screenDimension.height ) ;
    }


   // Try to place the popup below the chiclet.

    Point below = new Point( 0, _componentToHelp.getBounds().height ) ;
    // Placement is relative to the helped component, not to this button. Candidates are tried in
    // order: below, below shifted left, above, above shifted left, right, right shifted up, left,
    // left shifted up, then the constrainer's top-left corner.
    SwingUtilities.convertPointToScreen( below, _componentToHelp ) ;
    desiredBounds = new Rectangle( below.x, below.y, availDimension.width, availDimension.height ) ;

    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, desiredBounds ) ) {
      return desiredBounds ;
    }

    // Now try the same location and size but shifted to the left
    Rectangle shiftLeft = new Rectangle ( desiredBounds ) ;
    // This simplifies to x = constrainingBounds.x + constrainingBounds.width - width. On a 1280-wide
    // screen, a 400-wide popup at x 1000 moves to 880.
    shiftLeft.setLocation( desiredBounds.x - ( desiredBounds.x + desiredBounds.width - constrainingBounds.x - constrainingBounds.width ),
                           shiftLeft.y ) ;
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, shiftLeft ) ) {
      return shiftLeft ;
    }

    // Try above
    Rectangle above = new Rectangle ( desiredBounds.x,
                                      desiredBounds.y - ( desiredBounds.height + _componentToHelp.getBounds().height ),
                                      desiredBounds.width,
                                      desiredBounds.height ) ;
    // Above ends where the component starts. With the component's bottom at 520, a height of 20
    // and a popup height of 300, y is 200 and the popup's bottom is 500.
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, above ) ) {
      return above ;
    }

    // Try to shifting above "above" to the left
    Rectangle shiftLeftAbove = new Rectangle ( above ) ;
    shiftLeftAbove.setLocation( above.x - ( above.x + above.width - constrainingBounds.x - constrainingBounds.width ),
                                shiftLeftAbove.y ) ;
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, shiftLeftAbove ) ) {
      return shiftLeftAbove ;
    }

    // Try to place the popup to the right of the chiclet.
    Point right = new Point( _componentToHelp.getBounds().width, 0 ) ;
    SwingUtilities.convertPointToScreen( right, _componentToHelp ) ;
    Rectangle toRight = new Rectangle( right.x, right.y, availDimension.width, availDimension.height ) ;

    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, toRight ) ) {
      return toRight ;
    }

    // Now try the same size but move up so that it is within the constraining bounds
    Rectangle shiftRightUp = new Rectangle ( toRight ) ;
    // Same idea vertically: y becomes constrainingBounds.y + constrainingBounds.height - height.
    shiftRightUp.setLocation( shiftRightUp.x, toRight.y - ( toRight.y + toRight.height - constrainingBounds.y - constrainingBounds.height ) ) ;
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, shiftRightUp ) ) {
      return shiftRightUp ;
    }

    // Try to place the popup to the left of the chiclet.
    Rectangle toLeft = new Rectangle ( toRight.x - ( toRight.width + _componentToHelp.getBounds().width ),
                                       toRight.y,
                                       toRight.width,
                                       toRight.height ) ;

    // The popup's right edge lands on the component's left edge.
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, toLeft ) ) {
      return toLeft ;
    }

    // Lastly, try the same size but move up so that it is within the constraining bounds
    Rectangle shiftLeftUp = new Rectangle ( toLeft ) ;
    shiftLeftUp.setLocation( shiftLeftUp.x, toLeft.y - ( toLeft.y + toLeft.height - constrainingBounds.y - constrainingBounds.height ) ) ;
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, shiftLeftUp ) ) {
      return shiftLeftUp ;
    }

    // No placement fitted; try the top left corner of the constraining bounds.
    Rectangle rightTop = new Rectangle( constrainingBounds.x,
                                        constrainingBounds.y,
                                        availDimension.width,
                                        availDimension.height ) ;
    if ( SwingUtilities.isRectangleContainingRectangle ( constrainingBounds, rightTop ) ) {
      return rightTop ;
    }

    // Give up trying to fit the popup in the constraining rectangle, and
    // just clip it to the constraining rectangle.
    SwingUtilities.computeIntersection( constrainingBounds.x, constrainingBounds.y,
                                        constrainingBounds.width, constrainingBounds.height,
                                        rightTop ) ;
    // computeIntersection clipped rightTop in place, so the result can be smaller than
    // availDimension. A 600x400 dialog at (100,100) and an 800x300 request give 600x300 at
    // (100,100).
    return rightTop ;
  }

/**
 * Returns the dialog that the helped component is in.
 *
 * @return the dialog that the helped component is in, or <code>null</code> if it is not in a dialog.
 */
  private Dialog getDialog( ) {
    Container ancestor = _componentToHelp.getParent() ;

    // Stops at the first Window and returns it only when it is a Dialog. A component in a Frame or
    // in no window gets null.
    while ( ancestor != null && !( ancestor instanceof Dialog ) &&
            !( ancestor instanceof Window ) ) {
      ancestor = ancestor.getParent( ) ;
    }

    if ( ancestor instanceof Dialog ) {
      return( (Dialog)ancestor ) ;
    }

    return( null ) ;
  }

  /**
   * Holds the current popup and its viewer; jheditor is null when there is no help set.
   */
  class PopupView {
    private final Log LOG = LogFactory.getLog( PopupView.class );

    public JPopupMenu popup;
    public JHelpContentViewer jheditor;

    public PopupView( JPopupMenu popup, JHelpContentViewer jheditor ) {
      this.popup = popup;
      this.jheditor = jheditor;
    }
  }
}
