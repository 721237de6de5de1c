/*
 * Base for modal dialogs that choose a target for loading or saving bookmarks: either a file path
 * or a set of printers. createMainPanel builds two radio-button sections. The file section holds a
 * text field and a Browse button. The device section wraps a VisualProxy supplied by the subclass,
 * and the dialog registers itself with that proxy for complete, incomplete and selection events.
 * Switching modes enables one section and disables the other. Each mode switch or path edit
 * recomputes whether Ok is enabled from the current mode. The four action fields are not assigned
 * here and must be set before createMainPanel and createButtonPanel run.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkPersistenceListener;
import com.dranotia.markvision.widget.MVPAction;
import com.dranotia.util.FileHelper;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class AbstractPersistBookmarkDialog extends MVPDialog implements MVEventListener {
	private static final Log LOG = LogFactory.getLog(AbstractPersistBookmarkDialog.class);

	final static LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

	/**
	 * Appended by getValidFilename and compared against the lower-cased name.
	 */
	private final static String BM_FILE_EXTENSION = ".pbm";

	BookmarkPersistenceListener _bpl;

	/**
	 * The text field used by the user to enter the name of the bookmark file.
	 */
	final JTextField _fileTextField = new JTextField(25);

	/**
	 * The radio button group for the file\device selection.
	 */
	final MVPRadioButtonGroup _radioButtonGroup = new MVPRadioButtonGroup();

	/**
	 * The visual proxy for the device selection panel.
	 */
	VisualProxy _deviceSelectionPanel;

	/**
	 * The output conduit used by this dialog.
	 */
	OutputConduit _conduit;

	/**
	 * The actions behind the dialog's radio buttons and buttons.
	 */
	MVPAction _fileAction;
	MVPAction _deviceAction;
	MVPAction _okAction;
	MVPAction _browseAction;

	/**
	 * The list of printers that the bookmark file should be loaded or saved on
	 * based on the state of the file\device radio buttons.
	 */
	Set _selectedPrinters = new HashSet();

	/**
	 * Called once per createMainPanel. The result is cast to JPanel there and to JComponent in the
	 * mode actions, so it must be a JPanel.
	 */
	abstract VisualProxy getVisualProxy();

	/**
	 * Called by the close action.
	 * 
	 * @see MVPDialog#onDialogClose
	 */
	protected void onDialogClose() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("onDialogClose() - start");
		}

		hide();

		if (LOG.isTraceEnabled()) {
			LOG.trace("onDialogClose() - end");
		}
	}

	/**
	 * The button to get context sensitive help for this screen.
	 */
	private final MVPButton _tipsButton;

	AbstractPersistBookmarkDialog(Frame owner, String title, OutputConduit conduit, String helpID, BookmarkPersistenceListener bpl) {
		// Always modal, whatever the subclass wants.
		super(owner, title, true);

		setResizable(false);

		_conduit = conduit;

		_bpl = bpl;

		// Created here with the help ID and added later by createButtonPanel.
		_tipsButton = new MVPContextHelpButton(_conduit, helpID);
	}

	/**
	 * Builds the main panel of the dialog.
	 */
	JPanel createMainPanel() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("createMainPanel() - start");
		}

		/* 'From This File...' section */
		MVPRadioButton fileRadioButton = new MVPRadioButton(_fileAction);

		// Every edit of the path text re-evaluates whether Ok is enabled.
		_fileTextField.getDocument().addDocumentListener(new FileTextFieldDocumentListener());

		MVPButton browseButton = new MVPButton(_browseAction);
		// The mnemonic is the first character of the upper-cased "Browse...Mnemonic" label.
		browseButton.setMnemonic(LABELS.getString("Browse...Mnemonic").toUpperCase().charAt(0));

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		panel.add(_fileTextField);
		panel.add(browseButton);

		JPanel fromFileSectionPanel = new JPanel(new BorderLayout());
		fromFileSectionPanel.add(fileRadioButton, BorderLayout.NORTH);
		fromFileSectionPanel.add(panel, BorderLayout.CENTER);

		/* 'From This Device...' section */
		MVPRadioButton deviceRadioButton = new MVPRadioButton(_deviceAction);
		_deviceSelectionPanel = getVisualProxy();
		// The dialog itself is the listener for these three events from the device selection
		// panel.
		_deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
		_deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
		_deviceSelectionPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this);

		JPanel deviceSelectionPanelWrapper = new JPanel(new BorderLayout());
		deviceSelectionPanelWrapper.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		deviceSelectionPanelWrapper.add((JPanel) _deviceSelectionPanel);

		JPanel fromDeviceSectionPanel = new JPanel(new BorderLayout());
		fromDeviceSectionPanel.add(deviceRadioButton, BorderLayout.NORTH);
		fromDeviceSectionPanel.add(deviceSelectionPanelWrapper, BorderLayout.CENTER);

		_radioButtonGroup.add(fileRadioButton);
		_radioButtonGroup.add(deviceRadioButton);

		// Selecting file mode runs FileAction, which sets every control's initial state, including
		// Ok. This must come after both buttons are in the group and after _deviceSelectionPanel
		// is assigned, because FileAction casts that panel.
		fileRadioButton.doClick();

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(fromFileSectionPanel, BorderLayout.NORTH);
		mainPanel.add(fromDeviceSectionPanel, BorderLayout.CENTER);

		if (LOG.isTraceEnabled()) {
			LOG.trace("createMainPanel() - end - return value = " + mainPanel);
		}

		return mainPanel;
	}

	JPanel createButtonPanel() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("createButtonPanel() - start");
		}

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		MVPAction cancelAction = new CancelAction();

		MVPButton okButton = new MVPButton(_okAction, MVPButton.DEFAULT_BUTTON);
		MVPButton cancelButton = new MVPButton(cancelAction, MVPButton.CANCEL_BUTTON);

		panel.add(okButton);
		panel.add(cancelButton);
		panel.add(_tipsButton);

		if (LOG.isTraceEnabled()) {
			LOG.trace("createButtonPanel() - end - return value = " + panel);
		}

		return panel;
	}

	boolean getOkEnabledState() {
		// Assumes a radio button is selected; createMainPanel's doClick ensures this. The command
		// is the ACTION_COMMAND_KEY value set by FileAction ("file") or DeviceAction ("device").
		String command = _radioButtonGroup.getSelection().getActionCommand();

		// Any command other than "device" counts as file mode. For example, device mode with no
		// printers gives false, file mode with "  " trims to "" and gives false, and file mode
		// with "a" gives true.
		if ((command.equals("device") && _selectedPrinters.size() > 0) || !command.equals("device")
				&& !"".equals(_fileTextField.getText().trim())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The check ignores case. "office" becomes "office.pbm", and "office.PBM" stays
	 * "office.PBM".
	 */
	String getValidFilename(String fileName) {
		// Only the ending is checked, so "office.pbm.bak" becomes "office.pbm.bak.pbm".
		if (!fileName.toLowerCase().endsWith(BM_FILE_EXTENSION)) {
			return fileName + BM_FILE_EXTENSION;
		} else {
			return fileName;
		}
	}

	class FileTextFieldDocumentListener implements DocumentListener {
		/**
		 * All three document events come here, so typing, deleting and attribute changes all
		 * refresh Ok.
		 */
		public void changedUpdate(DocumentEvent e) {
			_okAction.setEnabled(getOkEnabledState());
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
	}

	class BrowseAction extends MVPAction {
		private final Log LOG = LogFactory.getLog(BrowseAction.class);
		private String _approveButtonLabel;

		BrowseAction(String approveButtonLabel) {
			super("Browse...");

			if (LOG.isTraceEnabled()) {
				LOG.trace("BrowseAction() - start");
			}

			_approveButtonLabel = approveButtonLabel;

			if (LOG.isTraceEnabled()) {
				LOG.trace("BrowseAction() - end");
			}
		}

		public void actionPerformed(ActionEvent ae) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed(ae = " + ae + ") - start");
			}

			JFileChooser fileDialog = FileHelper.getInstance().getFileDialog(_conduit, "LocalSettings.BookmarkDir",
					getTitle(), JFileChooser.FILES_ONLY, false, Collections.singletonList(new BookmarkFileFilter()),
					false);

			int result = fileDialog.showDialog(AbstractPersistBookmarkDialog.this, LabelResourceManager.getLabelResource("Label")
					.getString(_approveButtonLabel));

			// Any result other than approve, such as cancel, leaves the text field unchanged.
			File selectedFile = (result == JFileChooser.APPROVE_OPTION) ? fileDialog.getSelectedFile() : null;
			if (selectedFile != null) {
				String parent = selectedFile.getParent();
				String name = selectedFile.getName();
				// The chosen name is rebuilt under its parent directory with the extension
				// enforced. For example, choosing office in /home/u puts /home/u/office.pbm in the
				// field.
				File bookmarkFile = new File(parent + File.separator + getValidFilename(name));

				if (LOG.isDebugEnabled()) {
					LOG.debug("File: " + bookmarkFile.getAbsoluteFile());
				}

				// Setting the text triggers FileTextFieldDocumentListener, so Ok updates without a
				// separate call.
				_fileTextField.setText(bookmarkFile.getAbsolutePath());
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed() - end");
			}
		}
	} // End nested class BrowseAction

	class FileAction extends MVPAction {
		private final Log LOG = LogFactory.getLog(FileAction.class);

		FileAction(String label) {
			super(label);
			// getOkEnabledState reads this "file" command to decide the mode.
			this.putValue(ACTION_COMMAND_KEY, "file");

			if (LOG.isTraceEnabled()) {
				LOG.trace("FromFileAction() - start/end");
			}
		}

		public void actionPerformed(ActionEvent ae) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed(ae = " + ae + ") - start");
			}

			_fileTextField.setEnabled(true);
			_browseAction.setEnabled(true);
			((JComponent) _deviceSelectionPanel).setEnabled(false);
			// Ok is recomputed after the file controls are re-enabled, using the new selection.
			_okAction.setEnabled(getOkEnabledState());

			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed() - end");
			}
		}
	} // End nested class FileAction

	class DeviceAction extends MVPAction {
		private final Log LOG = LogFactory.getLog(DeviceAction.class);

		DeviceAction(String label) {
			super(label);
			// The "device" command makes getOkEnabledState require at least one selected printer.
			this.putValue(ACTION_COMMAND_KEY, "device");

			if (LOG.isTraceEnabled()) {
				LOG.trace("DeviceAction() - start/end");
			}
		}

		public void actionPerformed(ActionEvent ae) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed(ae = " + ae + ") - start");
			}

			_fileTextField.setEnabled(false);
			_browseAction.setEnabled(false);
			((JComponent) _deviceSelectionPanel).setEnabled(true);
			// Ok is recomputed for device mode, where a typed path no longer counts.
			_okAction.setEnabled(getOkEnabledState());

			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed() - end");
			}
		}
	} // End nested class DeviceAction

	class BookmarkFileFilter extends FileFilter {
		private static final String BOOKMARK_FILE_EXTENSION = ".pbm";

		public boolean accept(File f) {
			boolean accept = false;

			if (f != null) {
				// Directories are always accepted so the user can move between folders. Files must
				// end in .pbm, ignoring case. A null file is rejected.
				accept = (f.isDirectory()) || (f.isFile() && f.getName().toLowerCase().endsWith(BOOKMARK_FILE_EXTENSION));
			}

			return accept;
		}

		public String getDescription() {
			return LabelResourceManager.getLabelResource("Label").getString("PBMDescription") + " (*"
					+ BOOKMARK_FILE_EXTENSION + ")";
		}
	} // End nested class BookmarkFileFilter

	class CancelAction extends MVPAction {
		private final Log LOG = LogFactory.getLog(CancelAction.class);

		CancelAction() {
			super("Cancel");

			if (LOG.isTraceEnabled()) {
				LOG.trace("CancelAction() - start/end");
			}
		}

		public void actionPerformed(ActionEvent ae) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed(ae = " + ae + ") - start");
			}

			// Cancel hides the dialog without acting on anything entered.
			onDialogClose();

			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed() - end");
			}
		}
	} // End nested class CancelAction

	class BaseOkAction extends MVPAction {
		private final Log LOG = LogFactory.getLog(BaseOkAction.class);

		BaseOkAction() {
			// Only sets the Ok label; this class defines no actionPerformed of its own.
			super("Ok");

			if (LOG.isTraceEnabled()) {
				LOG.trace("OkAction() - start/end");
			}
		}
	} // End nested class BaseOkAction
}
