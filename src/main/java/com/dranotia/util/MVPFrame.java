/*
 * Abstract frame that binds Esc to the subclass's onFrameClose and caps its preferred size to the
 * screen, the same way MVPDialog does. Unlike MVPDialog it adds no window listener, so the
 * title-bar close button does not call onFrameClose.
 */
package com.dranotia.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class MVPFrame extends JFrame {

    /**
     * Share of screen height used when the preferred height exceeds the screen; MVPDialog uses it
     * too.
     */
    public static final double HEIGHT_SCALE_FACTOR = 0.9;

    /**
     * Constructs a new frame that is initially invisible.
     * <p>
     * This constructor sets the component's locale property to the value
     * returned by <code>JComponent.getDefaultLocale</code>.
     */
    public MVPFrame() {
        super();
    }

    public MVPFrame(GraphicsConfiguration gc) {
        super(gc);
    }

    public MVPFrame(String title) {
        super(title);
    }

    public MVPFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
    }

    protected abstract void onFrameClose();

    /**
     * JFrame's own constructor invokes createRootPane, so the Esc binding is in place before any
     * subclass constructor body runs.
     */
    protected JRootPane createRootPane() {
        JRootPane rootPane = super.createRootPane();

		// call onFrameClose() when Esc is pressed
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "escPressed");
		rootPane.getActionMap().put("escPressed", new AbstractAction("escPressed") {
		    public void actionPerformed(ActionEvent e) {
		        onFrameClose();
		    }
		});
		return rootPane;
    }

    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int trimmedWidth = preferredSize.width;
        int trimmedHeight = preferredSize.height;

        if (preferredSize.width > screenSize.width) {
            trimmedWidth = screenSize.width;
        }

        if (preferredSize.height > screenSize.height) {
            // On a 1920x1080 screen a preferred height of 1200 becomes 972 (0.9 x 1080); width is
            // instead clamped to exactly the screen width.
            trimmedHeight = (int) (HEIGHT_SCALE_FACTOR * screenSize.height);
        }

        return new Dimension(trimmedWidth, trimmedHeight);
    }
}
