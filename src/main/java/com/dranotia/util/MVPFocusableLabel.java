/*
 * Label that takes keyboard focus only while enabled and, when focused, paints a focus outline
 * over its normal drawing. Focus changes trigger a repaint so the outline appears and disappears.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class MVPFocusableLabel extends MVPLabel {

    public MVPFocusableLabel( ) {

        super( ) ;
        initialize( ) ;
    }

    public MVPFocusableLabel( String labelLookUpId ) {

        super( labelLookUpId ) ;
        initialize( ) ;
    }

    public MVPFocusableLabel ( Icon image, String labelLookUpId ) {

        super( image, labelLookUpId ) ;
        initialize( ) ;
    }

    // Set up handler for focus events to trigger the redraw.
    private void initialize( ) {

        // Without these repaints the outline would stay or be missing until the next unrelated
        // repaint.
        addFocusListener( new FocusListener( ) {
            public void focusGained ( FocusEvent evt ) {

                repaint( ) ;
            }
            public void focusLost ( FocusEvent evt ) {

                repaint( ) ;
            }
        } ) ;

    }

    /** Can the MVPLabel be considered focusable? Only while it is enabled.
     *
     */

    public boolean isFocusable () {

        return isEnabled() ;
    }

    public void paint ( Graphics g ) {
        super.paint( g ) ;
        if ( hasFocus() ) {
            Color previous = g.getColor() ;
            // The outline uses the look-and-feel's button focus colour; the previous colour is
            // restored afterwards so later painting with g is unaffected.
            g.setColor(UIManager.getColor("Button.focus")) ;

            Dimension d = getSize() ;
	        if (UIManager.getLookAndFeel().getName().equals("Windows")) {
	                BasicGraphicsUtils.drawDashedRect( g, 0, 0, d.width, d.height ) ;
	        } else {
	                // drawRect covers width+1 by height+1 pixels, so the minus one keeps the right
	                // and bottom edges inside the component.
	                g.drawRect(0, 0, d.width-1, d.height-1) ;
	        }
            g.setColor( previous ) ;
        }
    }
}
