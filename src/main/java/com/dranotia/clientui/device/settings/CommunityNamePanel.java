package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MDTextField;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The CommunityNamePanel allows the user to view and change the read community name. The 'getTitle' method of this
 * panel will always return the name of the community read community as a string and does not return the community panel
 * label.
 */
public class CommunityNamePanel extends MVPanel implements DocumentListener {
    String _target;

    JTextField _communityName;

    boolean _readonly;

    /**
     * The constructor creates the read community panel for the target printer.
     */
    public CommunityNamePanel(OutputConduit conduit, Hashtable props) {
        super(conduit);
        // Get our target
        _target = (String) props.get("Target");

        // props must contain a Boolean under "ReadOnly". A missing entry makes this unboxing
        // throw.
        _readonly = ((Boolean) props.get("ReadOnly")).booleanValue();

        // Add the label component
        setLayout(new BorderLayout());
        setBackground(Color.white);

        // Component 0 is always present. toString and the non-editable paths rely on it being a
        // JLabel until it is replaced by the text field.
        JLabel l = new JLabel("--");
        l.setVerticalAlignment(SwingConstants.TOP);

        this.add(l, "Center");

        // Set us to not editable
        putClientProperty("Editable", new Boolean(false));
    }

    /**
     * Insertions, removals and attribute changes all mark the field as changed and fire event 2.
     */
    public void changedUpdate(DocumentEvent e) {
        _communityName.putClientProperty("Changed", new Boolean(true));
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    /**
     * Returns the string that should be displayed as the title of the panel.
     */
    public String getTitle() {
        return toString();
    }

    /**
     * The initialize method pulls the data from the conduit. Based on this information, determines whether it can be
     * edited and creates the appropriate component.
     */
    public void initialize() {
        // If the target is not a disparate set, then
        // go directly to the conduit and get the
        // value.
        try {
            // _target is a ';'-separated list. Without a ';' it is a single target.
            if (_target.indexOf(";") == -1) {
                // Single Target
                final String communityName = _conduit.getData(_target +
                    ".configuration.readCommunityName").stringValue();

                // Determine whether the estar client
                // has rights to change the property
                boolean readonly = (_readonly ? true : _conduit.getData(_target + ".familyId").intValue() < 0 ? false
                    : true);

                // Create the community name field
                if (readonly) {
                    // Invoke later to set the label text
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JLabel l = (JLabel) getComponent(0);
                            l.setText(communityName);

                            revalidate();
                            repaint();
                            eventOccurred(CommunityNamePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        }
                    });
                } else {
                    _communityName = new JTextField(15);
                    _communityName.setDocument(new LimitInputCharactersDocument(25));
                    // The text is set before the listener is attached, so filling in the current
                    // name does not mark the field as Changed.
                    _communityName.setText(communityName);
                    _communityName.getDocument().addDocumentListener(this);
                    // Invoke later to add component to panel
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            removeAll();
                            add(_communityName, "Center");

                            revalidate();
                            repaint();
                            putClientProperty("Editable", new Boolean(true));
                            eventOccurred(CommunityNamePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        }
                    });
                }
            } else {
                // Multiple Targets
                // Determine whether the community name
                // should be editable
                boolean editable = (_readonly ? false : true);

                StringTokenizer tokenizer = new StringTokenizer(_target, ";");
                // The field is editable only if every target has a negative familyId. The loop
                // stops at the first target that fails.
                while (tokenizer.hasMoreTokens() && editable) {
                    String target = tokenizer.nextToken();

                    editable = (_conduit.getData(target + ".familyId").intValue() < 0 ? true : false);
                }

                // Create the community name field
                if (!editable) {
                    // Invoke later to replace the label
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JLabel l = (JLabel) getComponent(0);
                            l.setText(VisualProxy._labels.getString("NotConfigurable"));
                            l.setFont(ControlFactory.INDETERMINATE_FONT);

                            revalidate();
                            repaint();
                            eventOccurred(CommunityNamePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        }
                    });
                } else {
                    _communityName = new MDTextField(15);
                    _communityName.setDocument(new LimitInputCharactersDocument(25));
                    ((MDTextField) _communityName).clearState();
                    _communityName.getDocument().addDocumentListener(this);
                    // Invoke later to add component to panel
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            removeAll();
                            add(_communityName, "Center");

                            revalidate();
                            repaint();
                            putClientProperty("Editable", new Boolean(true));
                            eventOccurred(CommunityNamePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                        }
                    });
                }
            }
        } catch (GetDataException e) {
            // Invoke later
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    eventOccurred(CommunityNamePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                }
            });
        }
    }

    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    /**
     * Sets the background of this panel
     */
    public void setBackground(Color color) {
        super.setBackground(color);

        for (int index = 0; index < getComponentCount(); index++) {
            getComponent(index).setBackground(color);
        }
    }

    /**
     * Sets whether or not this component is enabled.
     *
     * @param enabled
     *            True if this component should be enabled, false otherwise
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int index = 0; index < getComponentCount(); index++) {
            getComponent(index).setEnabled(enabled);
        }
    }

    /**
     * Sets the font for this panel.
     *
     * @param font
     *            The font for text labels.
     */

    public void setFont(Font font) {
        super.setFont(font);

        for (int index = 0; index < getComponentCount(); index++) {
            Component component = getComponent(index);

            // Italic components, such as the NotConfigurable label, keep their italic style under
            // the new font.
            component.setFont(component.getFont() != null && component.getFont().isItalic() ? FontFactory.getInstance()
                    .deriveFont(font, Font.ITALIC) : font);
        }
    }

    /**
     * Sets the foreground of this panel.
     *
     * @param color
     *            The foreground color
     */
    public void setForeground(Color color) {
        super.setForeground(color);

        for (int index = 0; index < getComponentCount(); index++) {
            getComponent(index).setForeground(color);
        }
    }

    /**
     * The synchronize method sets the new value back into the conduit.
     */
    public void synchronize(SynchronizationListener listener) {
        SynchronizationMonitor sync = new SynchronizationMonitor(this, listener, false);

        if (_communityName != null && _communityName.getClientProperty("Changed") != null) {
            // Remove the changed flag
            _communityName.putClientProperty("Changed", null);

            StringTokenizer tokenizer = new StringTokenizer(_target, ";");
            Hashtable table = new Hashtable(tokenizer.countTokens());

            // Every target receives the same text under its own readCommunityName key.
            while (tokenizer.hasMoreTokens()) {
                table.put(tokenizer.nextToken() + ".configuration.readCommunityName", new StringElem(_communityName
                    .getText()));
            }

            // One call is expected per key. finalCall runs even when nothing changed, so the
            // listener is always released.
            sync.incrementCalls(table.size());
            _conduit.setData(table, sync);
        }

        sync.finalCall();

        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * The toString method returns the community name, or the label text if the name cannot be edited.
     */
    public String toString() {
        if (_communityName != null)
            return _communityName.getText();
        else
            return ((JLabel) this.getComponent(0)).getText();
    }
}
