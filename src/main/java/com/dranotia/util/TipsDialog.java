package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelpContentViewer;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * This class is a helper class used by the TipsButton class. 
 * It brings up the helpSet in a modal JDialog.
 */
public class TipsDialog extends MVPDialog {
	
	static HelpSet _helpSet;

	/**
	 * The window title
	 */
	static String _title = LabelResourceManager.getLabelResource("Label").getString("Tips");
	
	/**
	 * Instantiate the help set to be displayed in the window
	 */
	static {
		try {
			// The throwaway instance only supplies the class loader used to find the help set. A
			// failed load leaves _helpSet null and is only logged.
			ClassLoader cl = (new TipsDialog()).getClass().getClassLoader();
			_helpSet = new HelpSet(cl, HelpSet.findHelpSet(cl, "help/mvi_helpset"));
		} catch (HelpSetException e) {
			System.err.println("Error occurred loading help set: " + e.getMessage());
		}
	}

	/**
	 * private so it can't be constructed without a parent frame and id for the 
	 * keys to viewing a specific help pane.
	 */
	private TipsDialog() {
	}
	
	/** Construct a modal dialog to display the help window.
	 */
	public TipsDialog(String id, JDialog parent) {
		super(parent);
		setTitle(_title);
		
		// Set the bounds for the first startup
		if (TipsFrame._bounds == null) {
			// Bounds are shared with TipsFrame, so both classes open where either was last left.
			// The first one is 400x400 centred on the parent; a parent at (100,50) sized 800x600
			// gives (300,150).
			Rectangle bounds = parent.getBounds();
			TipsFrame._bounds =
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

		// Releasing Enter in any focused child of the content pane clicks the root pane's default
		// button.
		cp.registerKeyboardAction(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onDialogClose();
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
					Dimension myDimension = TipsDialog.this.getSize();
					
					// 15% at the min.
					double heightDiff =   	
						Math.max(0, screenSize.height - myDimension.height);
					double widthDiff =  	
						Math.max(0, screenSize.width - myDimension.width);
					// Saved only when one side is over 15% smaller than the screen. On a 1280x1024
					// screen, a 1200x1000 window is not saved but an 800x600 one is.
					if ((heightDiff / screenSize.height > .15f)
						|| (widthDiff / screenSize.width > .15f))
						TipsFrame._bounds = TipsDialog.this.getBounds();
				}
				
				public void componentMoved(ComponentEvent e) {
					// Moves are saved under the same rule.
					componentResized(e);
				}
			});

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(TipsFrame._bounds);
		// show() on a modal dialog blocks, so this constructor returns only after the dialog
		// closes.
		setModal(true);
		show();
	}

	// Closes the window by clicking the default button, or by disposing it when there is none.
	protected void onDialogClose() {
			if (getRootPane().getDefaultButton() != null)
				getRootPane().getDefaultButton().doClick();
			else
				dispose();
	}	
}
