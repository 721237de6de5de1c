package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelpContentViewer;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * This class is a helper class used by the TipsButton class. 
 * It brings up the helpSet in a JFrame.
 */
public class TipsFrame
	extends MVPFrame {
	
	static HelpSet _helpSet;

	/**
	 * The window title
	 */
	static String _title = LabelResourceManager.getLabelResource("Label").getString("Tips");
	
	/**
	 * Remember bounds for the next display of the window
	 */
	static Rectangle _bounds = null;
	
	/**
	 * Instantiate the help set to be displayed in the window
	 */
	static {
		try {
			// As in TipsDialog, the instance only provides a class loader. A failed load leaves
			// _helpSet null and is only logged.
			ClassLoader cl = (new TipsFrame()).getClass().getClassLoader();
			_helpSet = new HelpSet(cl, HelpSet.findHelpSet(cl, "help/mvi_helpset"));
		} catch (HelpSetException e) {
			System.err.println("Error occurred loading help set: " + e.getMessage());
		}
	}

	/**
	 * private so it can't be constructed without a parent frame and id for the 
	 * keys to viewing a specific help pane.
	 */
	private TipsFrame() {
	}

	/** construct a frame to display the help using the desired id to do this.
	 */
	public TipsFrame(String id, Container parent) {
		setTitle(_title);
		
		try {
			// On failure the error is logged and the frame keeps the default icon image.
			setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
		} catch (IOException e) {
			System.err.println("Error loading TipsFrame image: " + e.getMessage());
		}
		
		// Set the bounds for the first startup
		if (_bounds == null) {
			// Only the first window, from either class, derives bounds from its parent: 400x400
			// centred on it. A 1000x700 parent at (0,0) gives (300,150). Later windows reuse
			// _bounds.
			Rectangle bounds = parent.getBounds();
			_bounds =
				new Rectangle(
					bounds.x + (bounds.width - 400) / 2,
					bounds.y + (bounds.height - 400) / 2,
					400,
					400);
		}

		JPanel cp = (JPanel) this.getContentPane();
		cp.setLayout(new BorderLayout());

		JHelpContentViewer helpContentViewer =
			new JHelpContentViewer(_helpSet);
		helpContentViewer.setCurrentID(id);

		cp.add(helpContentViewer, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		MVPButton closeButton = new MVPButton("Close",MVPButton.DEFAULT_AND_CANCEL_BUTTON);
		closeButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		buttonPanel.add(closeButton);
		cp.add(buttonPanel, BorderLayout.SOUTH);

		// Enter, on key release, clicks the default button from any focused child of the content
		// pane.
		cp.registerKeyboardAction(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onFrameClose();
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Remember the bounds for the next display unless the window
		// (nearly) fills the screen.
		this.addComponentListener(
			new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension screenSize =
						Toolkit.getDefaultToolkit().getScreenSize();
					Dimension myDimension = TipsFrame.this.getSize();
					// 15% at the min.
					double heightDiff =
						Math.max(0, screenSize.height - myDimension.height);
					double widthDiff =
						Math.max(0, screenSize.width - myDimension.width);
					// Either side more than 15% below the screen size saves the bounds. On a
					// 1920x1080 screen, a 1700x1000 window (about 11% and 7% smaller) is not
					// saved, so the next window does not open near full-screen.
					if ((heightDiff / screenSize.height > .15f)
						|| (widthDiff / screenSize.width > .15f))
						_bounds = TipsFrame.this.getBounds();
				}
				public void componentMoved(ComponentEvent e) {
					componentResized(e);
				}
			});

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(_bounds);
		// For a frame, show() returns at once, unlike the modal TipsDialog.
		show();
	}

	// Closes the window by clicking the default button, or disposes it when none is set.
	protected void onFrameClose() {
			if (getRootPane().getDefaultButton() != null)
				getRootPane().getDefaultButton().doClick();
			else
				dispose();
	}
}
