package com.dranotia.util;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * This button brings up a tips window (either a frame or a modal dialog,
 * depending on whether its top-level ancestor is a modal dialog).  The
 * top-level ancestor is also used to determine where the tips window will
 * be located.
 */
public class TipsButton extends MVPButton {
	
	/**
	 * The image to be visible on the button
	 */
	static ImageIcon _icon = null;
	
	/**
	 * Manages the visible instances of <code>TipsDialog</code> or
	 * <code>TipsFrame</code>.
	 */
	static HashMap _tipsWindows = new HashMap();
	
	/**
     * Load the icon to be displayed next to the help tips button
	 */
	static {
        try {
			// If loading fails, _icon stays null and every button is built without an image.
			_icon = new ImageIcon(ImageLoader.getImage("/graphics/tips.gif"));
        } catch (IOException e) {
            System.err.println("Error loading tips icon: " + e.getMessage());
        }
	}
	
	/**
	 * The main constructer. The id parameter is used to determine what
	 * help window to bring up. The help ids are defined in the map file
	 * of the help set.
	 */
	 public TipsButton(String id) {
		super("Tips",_icon);

		addActionListener(
			new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {

					// The wait cursor covers building the help window, which loads the help
					// content.
					Container frame = getTopLevelAncestor();
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// The map is keyed by help id and shared by all buttons, so each id has at
					// most one window; pressing again only requests focus for it.
					if (_tipsWindows.containsKey(id)) {
						Window helpFrame = (Window)_tipsWindows.get(id);
						helpFrame.requestFocus();
					} else {
                        Window newTips;
                        // Under a modal dialog the tips window is a modal dialog owned by it; any
                        // other ancestor gets a TipsFrame.
                        if ((frame instanceof JDialog) && ((JDialog) frame).isModal())
                            newTips = new TipsDialog(id, (JDialog) frame);
                        else
                            newTips = new TipsFrame(id, frame);

						newTips.addWindowListener(
							new WindowAdapter() {
								
								// Dropping the entry on close lets the next press build a fresh
								// window.
								public void windowClosed(WindowEvent e) {
									_tipsWindows.remove(id);
								}
								
							});
						_tipsWindows.put(id, newTips);						
					}
					
					frame.setCursor(Cursor.getDefaultCursor());
				}
			}
		);
	}
}
