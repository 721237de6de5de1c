/*
 * Builds the dialog used to enter a bookmark folder's name and PIN, with explanatory text and
 * icons beside each field. The name field is backed by a document that refuses path-like
 * characters. A single listener on the name and PIN documents re-enables or disables the OK action
 * on every edit: OK is enabled only when the trimmed name has 1 to 25 characters and the PIN has 0
 * or 4. When the dialog is filled from the root folder, both fields are disabled. The folder icon
 * is loaded once, when the class is initialized.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.util.ImageLoader;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FolderDialog extends AbstractBookmarkItemDialog
{
    private static final Log LOG = LogFactory.getLog(FolderDialog.class);

    private static final String FOLDER_ICON_FILE = "folder.gif";
    private static Icon FOLDER_ICON;

    static
    {
        try
        {
            // If the image cannot be loaded, the error is logged and FOLDER_ICON stays null, so
            // the name panel's icon label shows no image.
            FOLDER_ICON = new ImageIcon(ImageLoader.getImage("/graphics/bookmark/" + FOLDER_ICON_FILE));
        }
        catch (IOException e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("Could not load icon!  /graphics/bookmark/" + FOLDER_ICON_FILE, e);
            }
        }
    }

    public FolderDialog(Frame owner, String title)
    {
        super(owner, title, true);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("FolderDialog(owner = " + owner + ", title = " + title + ") - start");
        }

        // Replaces the name field with one backed by FolderNameDocument and 26 columns wide. This
        // must happen before the listener is attached and before createNamePanel places _name in
        // its panel.
        _name = new JTextField(new FolderNameDocument(), null, 26);

        // One listener serves both fields because the state of OK depends on the name and the PIN
        // together.
        FolderDialogDocumentsListener documentsListener = new FolderDialogDocumentsListener();
        _name.getDocument().addDocumentListener(documentsListener);
        _pin.getDocument().addDocumentListener(documentsListener);

        getContentPane().add(createMainPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        pack();

        // Widens the packed dialog to 1.4 times its preferred width and keeps the preferred
        // height; a preferred width of 400 pixels becomes 560.
        setSize(new Dimension((int)(getPreferredSize().getWidth() * 1.4), (int)(getPreferredSize().getHeight() * 1.0)));

        setLocationRelativeTo(owner);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("FolderDialog() - end");
        }
    }

    // If we are getting the root folder, we can't change the name.
    public void setComponentsFromBookmarkItem(BookmarkItem item)
    {
        // For the root folder the PIN is locked along with the name; for any other item both
        // fields are set enabled.
        super.setComponentsFromBookmarkItem(item);

        _name.setEnabled(!(item instanceof RootFolder));
        _pin.setEnabled(!(item instanceof RootFolder));
    }

    public void show()
    {
        super.show();
        // Focus moves to the name field only after super.show, because a component can take focus
        // only once its window is displayed.
        _name.requestFocusInWindow();
    }

    JComponent createNamePanel()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createFolderNamePanel() - start");
        }

        // The description sits in a disabled, non-editable, transparent text area that wraps at
        // word boundaries and uses the label font, so it reads as a multi-line label. The black
        // disabled text color keeps it from looking greyed out.
        JTextArea textArea = new JTextArea(LABELS.getString("FolderNameDesc"));
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setSelectedTextColor(textArea.getForeground());
        textArea.setOpaque(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setDisabledTextColor(Color.black);
        textArea.setEnabled(false);
        textArea.setEditable(false);

        MVPLabel nameLabel = new MVPLabel("Name", _name);

        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        namePanel.add(nameLabel);
        namePanel.add(_name);

        // A 2-by-1 grid gives the description and the name row equal heights.
        JPanel mainPanel = new JPanel(new GridLayout(2, 1));
        mainPanel.add(textArea);
        mainPanel.add(namePanel);

        JPanel result = new JPanel(new BorderLayout());
        result.setBorder(BorderFactory.createTitledBorder(LABELS.getString("FolderName")));
        result.add(new JLabel(FOLDER_ICON), BorderLayout.LINE_START);
        result.add(mainPanel, BorderLayout.CENTER);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createFolderNamePanel() - end - return value = " + result);
        }

        return result;
    }

    JComponent createPinPanel()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createFolderPinPanel() - start");
        }

        // Uses the same label-like text area as createNamePanel, here showing the PIN description.
        JTextArea textArea = new JTextArea(LABELS.getString("FolderPINDesc"));
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setSelectedTextColor(textArea.getForeground());
        textArea.setOpaque(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setDisabledTextColor(Color.black);
        textArea.setEnabled(false);
        textArea.setEditable(false);

        MVPLabel pinLabel = new MVPLabel("PIN", _pin);

        JPanel pinPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pinPanel.add(pinLabel);
        pinPanel.add(_pin);

        JPanel mainPanel = new JPanel(new GridLayout(2, 1));
        mainPanel.add(textArea);
        mainPanel.add(pinPanel);

        JPanel result = new JPanel(new BorderLayout());
        result.setBorder(BorderFactory.createTitledBorder(LABELS.getString("FolderPIN")));
        result.add(new JLabel(PIN_ICON), BorderLayout.LINE_START);
        result.add(mainPanel, BorderLayout.CENTER);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("createFolderPinPanel() - end - return value = " + result);
        }

        return result;
    }

    /**
     * Validates the whole form again on every change to either document, whatever kind of event it
     * is.
     */
    private class FolderDialogDocumentsListener implements DocumentListener
    {
        public void changedUpdate(DocumentEvent event)
        {
            boolean isValid = false;

            // Check for a valid folder name. Folder names MUST be between
            // 1 and 25 characters.
            int length = _name.getText().trim().length();
            // The name is trimmed first, so a name made only of spaces counts as length 0 and
            // keeps OK disabled.
            boolean isValidName = (length > 0 && length <= 25);

            // Check for a valid PIN length. PINs MUST be either empty or exactly 4 chars.
            int pinLength = _pin.getDocument().getLength();
            // The PIN length is the raw document length, not trimmed. For example, 3 characters
            // gives false, and OK stays disabled until a fourth character is typed or all are
            // removed.
            boolean isValidPin = (pinLength == 0 || pinLength == 4);

            isValid = isValidName && isValidPin;
            _okAction.setEnabled(isValid);
        }

        public void insertUpdate(DocumentEvent event)
        {
            // Insertions and removals go through the same validation as attribute changes.
            changedUpdate(event);
        }

        public void removeUpdate(DocumentEvent event)
        {
            changedUpdate(event);
        }
    }

    protected class FolderNameDocument extends LimitInputCharactersDocument
    {
        /**
         * Characters that may not appear in a folder name.
         */
        private final List BAD_CHARS = Arrays.asList(new Character[] { new Character('\\'), new Character('/'),
            new Character(':'), new Character('*'), new Character('?'), new Character('"'), new Character('<'),
            new Character('>'), new Character('|') });

        public FolderNameDocument()
        {
            // Passes 25, the same bound the listener applies to the trimmed name.
            super(25);
        }

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            // The whole string is refused if any one of its characters is in BAD_CHARS: inserting
            // "a/b" throws before super.insertString runs, so not even the "a" is inserted.
            for (int index = 0; index < str.length(); index++)
            {
                if (BAD_CHARS.contains(new Character(str.charAt(index))))
                {
                    throw new BadLocationException("Invalid character!", offs);
                }
            }

            super.insertString(offs, str, a);
        }
    }
}
