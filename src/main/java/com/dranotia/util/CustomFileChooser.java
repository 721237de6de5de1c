package com.dranotia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/** 
 * <code>JFileChooser</code> whose dialog can hold an additional custom panel
 * below the chooser.
 */
public class CustomFileChooser extends JFileChooser {
	protected Dimension _dimension;
	protected JPanel _customPanel;
	protected int _relativeHeight;
	protected int _relativeWeight;
 
	/**
	 * Constructs a <code>JFileChooser</code> pointing to the user's 
	 * default directory.
	 */
	public CustomFileChooser() {
		super();
	}
	
    /**
     * Constructs a <code>JFileChooser</code> using the given <code>File</code>
     * as the path. 
     * 
	 * @param currentDirectory
     */
    public CustomFileChooser(File currentDirectory) {
	super(currentDirectory);
    }

    /**
     * Constructs a <code>JFileChooser</code> using the given current directory
     * and <code>FileSystemView</code>.
     * 
	 * @param currentDirectory
	 * @param fsv
     */
    public CustomFileChooser(File currentDirectory, FileSystemView fsv) {
	super(currentDirectory, fsv);
    }

    /**
     * Constructs a <code>JFileChooser</code> using the given 
     * <code>FileSystemView</code>. 
     * 
	 * @param fsv
     */
    public CustomFileChooser(FileSystemView fsv) {
	super(fsv);
    }

    /**
     * Constructs a <code>JFileChooser</code> using the given path. 
     * 
	 * @param currentDirectoryPath
     */
    public CustomFileChooser(String currentDirectoryPath) {
	super(currentDirectoryPath);
    }

    /**
     * Constructs a <code>JFileChooser</code> using the given path
     * and the given <code>FileSystemView</code>. 
     * 
	 * @param currentDirectoryPath
	 * @param fsv
     */
    public CustomFileChooser(String currentDirectoryPath, FileSystemView fsv) {
	super(currentDirectoryPath, fsv);
    }
	/**
	 * Override <code>createDialog</code> method to define a new dialog GUI
	 * component used to select a file.
	 * 
	 * @param parent
	 * @return A JDialog that has copied the javax.swing.JFileChooser behavior.
	 */
	protected JDialog createDialog( Component parent ) throws HeadlessException {
		// Called again each time the chooser is shown, so the custom panel and size are read at
		// that point.
		JDialog dialog;
		Frame frame;

		// Determine which Frame object to associate with the JDialog
		if ( parent instanceof Frame )
			frame = (Frame) parent;
		else
			frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
		String title = getUI().getDialogTitle(this);
		// Modal dialog; frame is null when parent has no Frame ancestor.
		dialog = new JDialog(frame, title, true);

		// Create the dialog
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints gbcs = new GridBagConstraints();
		gbcs.anchor = GridBagConstraints.NORTHWEST;
		gbcs.gridx = 0;		
		gbcs.gridx = 0;

		// Place JFileChooser into the dialog
		gbcs.gridwidth = 3;
		gbcs.weightx = 2.0;
		gbcs.gridheight = 2;
		gbcs.weighty = 2.0;
		gbcs.insets = new Insets(5,0,5,0);
		gbcs.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(this, gbcs);
		
		// If a custom panel has been provided, place it inside the dialog
		gbcs.anchor = GridBagConstraints.SOUTH;
		gbcs.fill = GridBagConstraints.NONE;
		// gridy is still GridBagConstraints.RELATIVE (-1) here, so this places the panel at row 3,
		// below the chooser, which spans two rows.
		gbcs.gridy += 4;
		if ( _customPanel != null ) {
			// relativeHeight is used as a cell count for gridheight, and relativeWeight as the
			// panel's weighty share.
			gbcs.gridheight = _relativeHeight;
			gbcs.weighty = _relativeWeight;
			contentPane.add(_customPanel, gbcs);
		}

		// The following statements replicate the javax.swing.JFileChooser
		if (JDialog.isDefaultLookAndFeelDecorated() && 
				UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
		    // Matches JFileChooser's decoration when the look and feel draws window frames.
		    dialog.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
		}
		dialog.pack();
		if ( _dimension != null )
			dialog.setSize(_dimension);
		else
			dialog.setSize(560, 380);

		dialog.setLocationRelativeTo(parent);
		dialog.setResizable(false);
		return dialog;
	}
	
	/**
	 * The <code>setSize</code> method overrides the method in
	 * <code>JFileChooser</code>.  This method only sets a variable and does
	 * not call super.setSize().
	 * 
	 * @param size The desired dimension for the GUI.
	 */
	public void setSize(Dimension size) {
		// Only records the size for the next dialog. setSize(int, int) is not overridden and still
		// resizes the component.
		_dimension = size;
	}
	
	/**
	 * The <code>buildCustomGUI</code> instructs the instance of
	 * <code>CustomFileChooser</code> to bind a JPanel to the dialog GUI.
	 * 
	 * @param customPanel  The GUI component to be added to the dialog.
	 * @param relativeHeight Relative height that this GUI should occupy.
	 * @param relativeWeight Weighting to indicate priority of GUI component.
	 */
	public void buildCustomGUI(JPanel customPanel, int relativeHeight, int relativeWeight) {
		// Takes effect the next time a dialog is created; passing null leaves the dialog without a
		// custom panel.
		_customPanel = customPanel;
		_relativeHeight = relativeHeight;
		_relativeWeight = relativeWeight;
	}
}
