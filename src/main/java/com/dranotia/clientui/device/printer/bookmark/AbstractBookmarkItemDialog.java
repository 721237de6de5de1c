/*
 * Base for dialogs that edit a bookmark item's name and PIN. setComponentsFromBookmarkItem takes
 * its own instance of the given item, fills the two text fields and records the starting name.
 * When Ok is pressed, the field texts are written back, and vetoable listeners are asked whether
 * the new name may replace the recorded one. If no listener objects, the dialog hides and property
 * listeners receive the edited item. A veto keeps the dialog open and shows a warning whose
 * wording depends on whether the dialog is a FolderDialog. Subclasses build the name and PIN
 * panels; the PIN field accepts digits only.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.markvision.widget.MVPAction;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class AbstractBookmarkItemDialog extends MVPDialog implements BookmarkItemDialog {
	private static final Log LOG = LogFactory.getLog(AbstractBookmarkItemDialog.class);
	final static LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

	private final static String PIN_ICON_FILE = "pin.gif";

	/**
	 * Stays null if the image cannot be loaded, because the static block only logs the
	 * IOException.
	 */
	static Icon PIN_ICON;

	static {
		try {
			PIN_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + PIN_ICON_FILE));
		} catch (IOException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Could not load icon!  /graphics/bookmark/" + PIN_ICON_FILE,
						e);
			}
		}
	}	
	
	/**
	 * Built when the field is initialised, so it exists before createButtonPanel wraps it in the
	 * default button.
	 */
	final Action _okAction = new OkAction();

	/**
	 * The text field that the user enters the item's name.
	 */
	JTextField _name;

	/**
	 * The original bookmark item name, used with firing property change events
	 * to allow vetoing (based on duplicate bookmark names) to occur.
	 */
	String _origName;

	/**
	 * The user selected PIN.
	 */
	JTextField _pin;

	private SwingPropertyChangeSupport _supporter = new SwingPropertyChangeSupport(this);
	private VetoableChangeSupport _vetoer = new VetoableChangeSupport(this);

	BookmarkItem _item;

	/**
	 * Requires setComponentsFromBookmarkItem to have run first, otherwise _item is null. The field
	 * texts are written into _item, and the method returns AbstractBookmarkItem.newInstance(_item)
	 * rather than _item itself.
	 */
	public BookmarkItem getBookmarkItemFromComponents() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("getBookmarkItem() - start");
		}

		_item.setName(_name.getText());
		_item.setPin(_pin.getText());

		if (LOG.isTraceEnabled()) {
			LOG.trace("getBookmarkItem() - end - return value = " + _item + "; " + _item.getPin());
		}

		return AbstractBookmarkItem.newInstance(_item);
	}

	public void setComponentsFromBookmarkItem(BookmarkItem item) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("setBookmarkItem(item = " + item + ") - start");
		}

		// Works on the instance returned by newInstance, so later setName and setPin calls act on
		// that object rather than on the argument.
		_item = AbstractBookmarkItem.newInstance(item);

		// Recorded after the working item exists, so the Ok veto check compares the edited name
		// with the name shown when editing began.
		_origName = _item.getName();

		_name.setText(_item.getName());
		_pin.setText(_item.getPin());

		if (LOG.isTraceEnabled()) {
			LOG.trace("setBookmarkItem() - end");
		}
	}

	/**
	 * Registers the specified <code>listener</code> with the dialog so it will
	 * be notified of the edited bookmark item when the user presses the Ok
	 * button.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to register.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("addPropertyChangeListener(pcl = " + listener + ") - start");
		}

		_supporter.addPropertyChangeListener(listener);

		if (LOG.isTraceEnabled()) {
			LOG.trace("addPropertyChangeListener() - end");
		}
	}

	/**
	 * Removes the specified <code>listener</code> from the list of
	 * listeners.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("removePropertyChangeListener(pcl = " + listener + ") - start");
		}

		_supporter.removePropertyChangeListener(listener);

		if (LOG.isTraceEnabled()) {
			LOG.trace("removePropertyChangeListener() - end");
		}
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("addVetoableChangeListener(vcl = " + listener + ") - start");
		}

		_vetoer.addVetoableChangeListener(listener);

		if (LOG.isTraceEnabled()) {
			LOG.trace("addVetoableChangeListener() - end");
		}
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("removeVetoableChangeListener(vcl = " + listener + ") - start");
		}

		_vetoer.removeVetoableChangeListener(listener);

		if (LOG.isTraceEnabled()) {
			LOG.trace("removeVetoableChangeListener() - end");
		}
	}

	/**
	 * Called by the close action.
	 * 
	 * @see MVPDialog#onDialogClose
	 */
	protected void onDialogClose() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("onDialogClose() - start");
		}

		// Hides without notifying any listener, so cancelling or closing leaves listeners unaware
		// of any edits.
		hide();

		if (LOG.isTraceEnabled()) {
			LOG.trace("onDialogClose() - end");
		}
	}

	abstract JComponent createNamePanel();
	abstract JComponent createPinPanel();

	AbstractBookmarkItemDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);

		if (LOG.isTraceEnabled()) {
			LOG.trace("AbstractBookmarkItemDialog(owner = " + owner + ", title = " + title + ", modal = " + modal
					+ ") - start");
		}

		// Only the PIN field is created here, with PinDocument filtering its input and 5 display
		// columns.
		_pin = new JTextField(new PinDocument(), null, 5);

		if (LOG.isTraceEnabled()) {
			LOG.trace("AbstractBookmarkItemDialog() - end");
		}
	}

	/**
	 * Builds the main panel of the dialog.
	 */
	JComponent createMainPanel() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("createMainPanel() - start");
		}

		// Two equal rows: the name panel on top and the PIN panel below.
		JPanel panel = new JPanel(new GridLayout(2, 1));
		panel.add(createNamePanel());
		panel.add(createPinPanel());

		if (LOG.isTraceEnabled()) {
			LOG.trace("createMainPanel() - end - return value = " + panel);
		}

		return panel;
	}

	JComponent createButtonPanel() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("createButtonPanel() - start");
		}

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		MVPAction cancelAction = new MVPAction("Cancel") {
			public void actionPerformed(ActionEvent ae) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("actionPerformed(ae = " + ae + ") - start");
				}

				onDialogClose();

				if (LOG.isTraceEnabled()) {
					LOG.trace("actionPerformed() - end");
				}
			}
		};

		MVPButton okButton = new MVPButton(_okAction, MVPButton.DEFAULT_BUTTON);
		// Ok starts disabled when the button panel is built.
		_okAction.setEnabled(false);
		MVPButton cancelButton = new MVPButton(cancelAction, MVPButton.CANCEL_BUTTON);

		panel.add(okButton);
		panel.add(cancelButton);

		if (LOG.isTraceEnabled()) {
			LOG.trace("createButtonPanel() - end - return value = " + panel);
		}

		return panel;
	}

	/**
	 * Document to limit the PIN input to number 0-9 and 4 digits.
	 */
	protected class PinDocument extends LimitInputCharactersDocument {
		private final Log LOG = LogFactory.getLog(PinDocument.class);

		public PinDocument() {
			// The value 4 is the PIN length limit described in the class comment.
			super(4);

			if (LOG.isTraceEnabled()) {
				LOG.trace("PinDocument() - start");
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("PinDocument() - end");
			}
		}

		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (LOG.isTraceEnabled()) {
				LOG.trace("insertString(offs = " + offs + ", str = " + str + ", a = " + a + ") - start");
			}

			// A null or empty insert is ignored without any error.
			if (str != null && str.length() > 0) {
				try {
					// Parses the whole text as it would be after the insert, so the result must be
					// a valid int. Integer.parseInt also accepts a leading sign, so the next check
					// requires the inserted piece itself to be digits only. For example, typing
					// "-" before "12" gives "-12", which parses but then fails the digit check.
					Integer.parseInt(getText(0, offs) + str + getText(offs, getLength() - offs));
					if (!str.matches("[0-9]+")) {
						throw new NumberFormatException(str);
					}
					super.insertString(offs, str, a);
				} catch (NumberFormatException e) {
					if (LOG.isErrorEnabled()) {
						LOG.error("insertString(offs = " + offs + ", str = " + str + ", a = " + a + ")", e);
					}

					// A rejected insert reaches the caller as BadLocationException, and the
					// document text is left unchanged.
					throw new BadLocationException("Invalid character!", offs);
				}
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("insertString() - end");
			}
		}
	}

	private class OkAction extends MVPAction {
		private final Log LOG = LogFactory.getLog(OkAction.class);

		public OkAction() {
			super("Ok");

			if (LOG.isTraceEnabled()) {
				LOG.trace("OkAction() - start/end");
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("OkAction() - end");
			}
		}

		/** Called when the Ok button is pressed */
		public void actionPerformed(ActionEvent ae) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed(ae = " + ae + ") - start");
			}

			try {
				BookmarkItem item = getBookmarkItemFromComponents();
				// VetoableChangeSupport fires nothing when the old and new names are equal and
				// non-null, so keeping the same name can never be vetoed.
				_vetoer.fireVetoableChange("Name", _origName, item.getName());

				// The dialog hides only after the veto check passes, and before listeners receive
				// the item.
				hide();

				// A null old value makes PropertyChangeSupport always fire. The new value is the
				// whole BookmarkItem, not a name string.
				_supporter.firePropertyChange("Name", null, item);
			} catch (PropertyVetoException e) {
				if (LOG.isInfoEnabled()) {
					LOG.info(e);
				}

				String type = "Bookmark";

				// The label keys are built by joining the type with a suffix, for example
				// "FolderNameExists" or "BookmarkNameExistsTitle".
				if (AbstractBookmarkItemDialog.this instanceof FolderDialog) {
					type = "Folder";
				}

				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(AbstractBookmarkItemDialog.this),
						AbstractBookmarkItemDialog.LABELS.getString(type + "NameExists"),
						AbstractBookmarkItemDialog.LABELS.getString(type + "NameExistsTitle"), JOptionPane.WARNING_MESSAGE);
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("actionPerformed() - end");
			}
		}
	} // End nested class OkAction
}
