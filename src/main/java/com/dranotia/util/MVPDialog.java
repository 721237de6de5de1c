/*
 * Abstract dialog that routes both the window close button and the Esc key to the subclass's
 * onDialogClose, and caps its preferred size to the screen. Every constructor chains to one of the
 * two three-argument constructors, which install the close listener.
 */
package com.dranotia.util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class MVPDialog extends JDialog {
    public MVPDialog() {
        // The cast selects the Frame chain; a bare null would match both the Frame and the Dialog
        // constructors.
        this((Frame)null);
    }

    public MVPDialog(Frame owner) {
        this(owner, false);
    }

    public MVPDialog(Frame owner, boolean modal) {
        this(owner, null, modal);
    }

    public MVPDialog(Frame owner, String title) {
        this(owner, title, false);
    }

    public MVPDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onDialogClose();
            }
        });
    }

    public MVPDialog(Dialog owner) {
        this(owner, false);
    }

    public MVPDialog(Dialog owner, boolean modal) {
        this(owner, null, modal);
    }

    public MVPDialog(Dialog owner, String title) {
        this(owner, title, false);
    }

    public MVPDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onDialogClose();
            }
        });
    }

    /**
     * On a window-close request the dialog's default close operation still applies after this
     * returns; the Esc path applies none.
     */
    protected abstract void onDialogClose();

    protected JRootPane createRootPane() {
        JRootPane rootPane = super.createRootPane();

		// call onDialogClose() when Esc is pressed
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		// WHEN_IN_FOCUSED_WINDOW makes Esc work whichever component inside the dialog has focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "escPressed");
		rootPane.getActionMap().put("escPressed", new AbstractAction("escPressed") {
		    public void actionPerformed(ActionEvent e) {
		        onDialogClose();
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
            // Height is capped below the screen, not at it: on a 1024x768 screen a preferred
            // 1200x900 becomes 1024x691, while a preferred height of 760 is kept because it does
            // not exceed 768.
            trimmedHeight = (int) (MVPFrame.HEIGHT_SCALE_FACTOR * screenSize.height);
        }

        return new Dimension(trimmedWidth, trimmedHeight);
    }
}
