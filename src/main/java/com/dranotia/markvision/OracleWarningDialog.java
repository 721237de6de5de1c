package com.dranotia.markvision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;

import core.ListElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A modal warning dialog about Oracle support with a link to the Dranotia
 * plug-ins page.
 */
public class OracleWarningDialog extends MVPDialog {
    /**
     * A resource for texts and labels
     */
    LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /**
     * A corresponding output conduit
     */
    OutputConduit _conduit;

    /**
     * The constructor, constructs the dialog and packs it.
     * 
     * @param conduit The corresponding OutputConduit for this dialog
     * @param owningFrame The owning frame that needs to be used to set the position
     */
    public OracleWarningDialog(OutputConduit conduit, JFrame owningFrame) {
        // The owning frame is used to position the dialog once it is packed.
        super(owningFrame);

        _conduit = conduit;

        setTitle(_labels.getString("Warning"));

        // Set up some sizing constraints

        JPanel panel = (JPanel) getContentPane();

        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createRaisedBevelBorder());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        // Insert an icon

        Icon _icon = UIManager.getIcon("OptionPane.informationIcon");

        // The icon sits in column 0, row 0; the message goes below it.
        MVPLabel labelImg = new MVPLabel("OracleSupport", _icon, 0);
        JPanel labelPanel = new JPanel();
        labelPanel.add(labelImg);
        panel.add(labelPanel, gbc);

        // Setup the main message panel
        JPanel msgPanel = new JPanel();

        msgPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Warning message
        JTextArea message = new JTextArea(_labels.getString("OracleWarning"));

        // The text area is made to look like a label: selection colours match the background, so
        // selecting shows nothing. It is disabled, so it cannot be edited. The disabled text
        // colour is black, so it stays readable.
        message.setForeground(Color.black);
        message.setSelectedTextColor(message.getForeground());
        message.setSelectionColor(msgPanel.getBackground());
        message.setOpaque(false);
        message.setCaretColor(message.getBackground());
        message.setMargin(new Insets(2, 2, 2, 2));
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setEditable(false);
        message.setEnabled(false);
        message.setDisabledTextColor(Color.black);
        message.setFont(UIManager.getFont("Label.font"));

        // Row 1 holds the message.
        gbc.gridy++;

        msgPanel.add(message);
        panel.add(msgPanel, gbc);

        // Setup the action bar

        final MVPButton ok = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);

        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel actionBar = new JPanel();

        actionBar.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        actionBar.add(ok);

        // Size the message area to 150% of the wider of the action bar and
        // the icon panel, with room for the wrapped text plus two lines.

        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(message.getFont());

        // Worked example: an action bar 120 wide and an icon panel 80 wide give 180, then 270
        // after the 150% step. Text 900 px wide with a line height of 16 gives (900/270 + 2) * 16
        // = 80, and the borders bring it to 90. Integer division drops the partial line, which the
        // two extra lines cover.
        int maxWidth = Math.max(actionBar.getPreferredSize().width, labelPanel.getPreferredSize().width);

        // The compound assignment narrows the double result back to int, truncating it.
        maxWidth *= 1.5; // 150 %

        int strWidth = fm.stringWidth(message.getText());
        int width = maxWidth;
        int height = (strWidth / width + 2) * fm.getHeight();
        height += 10; // borders

        message.setPreferredSize(new Dimension(width, height));

        MVPLinkLabel urlLabel = new MVPLinkLabel("DranotiaPluginsPage");

        urlLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        urlLabel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Off the event thread, as the rule may ask for the browser on it.
                _conduit.post(new Runnable() {

                    public void run() {
                        onDranotiaPlugins();
                    }
                });
            }
        });

        gbc.anchor = GridBagConstraints.CENTER;
        // The link goes in row 3, leaving row 2 empty. The action bar follows in row 5, and its
        // weighty of 1 takes any extra height.
        gbc.gridy = gbc.gridy + 2;
        panel.add(urlLabel, gbc);

        // Add the action bar

        gbc.gridy = gbc.gridy + 2;
        gbc.weighty = 1;
        panel.add(actionBar, gbc);

        // Set the size and location

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // pack() must run before setLocationRelativeTo() so the final size is used for placement.
        setModal(true);
        pack();
        ok.requestFocus();
        setLocationRelativeTo(owningFrame);
    }

    /**
     * Launch an URL with the default browser
     */
    private void onDranotiaPlugins() {
        // The URL is read from the label resource and opened through a server rule. On failure an
        // error box shows that URL.
        String url = _labels.getString("URL.PluginsPage");

        try {
            _conduit.callRule("AppLaunchConduit.LaunchURL", new ListElem().add(url));
        }
        catch (RuleException e) {
            final String msg = _labels.getString("ErrorLaunchingApplication") + ": " + url;
            final String dlgTitle = _labels.getString("ErrorLaunchingBrowser");

            JOptionPane.showMessageDialog(null, msg, dlgTitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Respond to the closing of the window
     */
    protected void onDialogClose() {
        dispose();
    }
}
