package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MDCheckBox;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 *  A panel for enabling or disabling a particular protocol.
**/
public class EnableProtocolPanel extends MVPanel {

    /**
     * String containing the name of the protocol
     */
    String _protocol;

    /**
     * String containing the target
     */
    String _target;

    /**
     * Two state button
     */
    MDCheckBox _enable;

    /**
     * boolean indicating the if the panel has been changed
     */
    boolean _dirty = false;
    boolean _readonly;

    /**
     * Constructor takes the following values as arguments
     * @param conduit the output conduit
     * @param hashtable a hash table containing
     * the target the protocol and readonly flag
     */
    public EnableProtocolPanel(OutputConduit conduit, Hashtable hashtable) {

        super(conduit);

        _target = (String) hashtable.get("Target");

        _protocol = (String) hashtable.get("Protocol");

        // "ReadOnly" must be present, since a missing key fails when unboxed.
        _readonly = ((Boolean) hashtable.get("ReadOnly")).booleanValue();


        setLayout(new BorderLayout());

        setBackground(Color.white);

        // This placeholder label at index 0 is relabelled by the read-only paths and read by
        // toString when there is no check box.
        add(new JLabel("--"), BorderLayout.CENTER);
        // The panel stays non-editable until initialize installs the check box.
        putClientProperty("Editable", new Boolean(false));

    }


    /**
     * Gets the title for this panel.
     * @return String the value returned
    **/
    public String getTitle() {

        return toString();
    }


    /**
     *  Initializes this panel by fetching the data necessary to display its setting. Swing calls are
     *  wrapped in <CODE>SwingUtilities.invokeLater</CODE>.
    **/
    public void initialize() {

        try {

            // collect the checkDisable setting of each target

            StringTokenizer tokenizer = new StringTokenizer(_target, ";");
            Vector params = new Vector(tokenizer.countTokens(), 1);

            while (tokenizer.hasMoreTokens()) {

                params.addElement(tokenizer.nextToken() + ".configuration.transportProtocol." + _protocol + ".checkDisable");
            }

            // The check box is offered only when the panel is not read-only and every target's
            // checkDisable is true. The loop stops at the first false value.
            boolean enabled = !_readonly;

            for (Enumeration children = _conduit.getData(params).elements(); children.hasMoreElements() && enabled;) {

                enabled = ((Element) children.nextElement()).booleanValue();
            }

            // if enabled
            if (enabled) {

                // create enable panel
                _enable = new MDCheckBox("Yes", "No");
                _enable.setBackground(Color.white);

                // if a single target, show its current state
                if (_target.indexOf(";") == -1) {
                    _enable.setSelected(_conduit.getData(_target + ".configuration.transportProtocol." + _protocol + ".enabled").booleanValue());
                }

                // wait for actions generated when the state of the check box is changed                        
                _enable.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        // Any click marks the panel dirty, even one that returns the box to its
                        // first state.
                        _dirty = true;
                        eventOccurred(EnableProtocolPanel.this, new String(), MVEventListener.EVENT_DIRTY);

                    }


                });

                // update UI
                SwingUtilities.invokeLater(new Runnable() {


                    public void run() {
                        removeAll();
                        add(_enable, BorderLayout.CENTER);
                        revalidate();
                        repaint();
                        putClientProperty("Editable", new Boolean(true));
                        // Every path through initialize, including a GetDataException, ends with
                        // event id 10.
                        eventOccurred(EnableProtocolPanel.this, new String(), MVEventListener.EVENT_COMPLETE);

                    }


                });

            }

            // if a single target
            else if (_target.indexOf(";") == -1) {

                final boolean state = _conduit.getData(_target + ".configuration.transportProtocol." + _protocol + ".enabled").booleanValue();

                // update UI
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        ((JLabel) getComponent(0)).setText(VisualProxy._labels.getString(state ? "Yes" : "No"));
                        revalidate();
                        repaint();
                        eventOccurred(EnableProtocolPanel.this, new String(), MVEventListener.EVENT_COMPLETE);

                    }


                });

            }

            // if multiple targets
            else {
                // With several targets and no check box, the label shows "NotConfigurable" in the
                // indeterminate font.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        ((JLabel) getComponent(0)).setText(VisualProxy._labels.getString("NotConfigurable"));
                        ((JLabel) getComponent(0)).setFont(ControlFactory.INDETERMINATE_FONT);
                        revalidate();
                        repaint();
                        eventOccurred(EnableProtocolPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                    }


                });

            }

        } catch (GetDataException e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    eventOccurred(EnableProtocolPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                }


            });

        }

    }


    /**
     * Sets the value to be used when enabling or disabling the panel and this panel's subcomponents.
     * @param enabled a boolean indicating if the value is enabled or disabled
    **/
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        for (int index = 0; index < getComponentCount(); index++) {

            getComponent(index).setEnabled(enabled);
        }

    }


    /**
     * Sets the font used by this panel and its subcomponents.
     * @param font the new font
    **/
    public void setFont(Font font) {

        super.setFont(font);

        for (int index = 0; index < getComponentCount(); index++) {

            getComponent(index).setFont(font);
        }

    }


    /**
     * Sets the background color for this panel and this panel's subcomponents.
     * @param background the new background color
    **/
    public void setBackground(Color background) {

        super.setBackground(background);

        for (int index = 0; index < getComponentCount(); index++) {

            getComponent(index).setBackground(background);
        }

    }


    /**
     * Sets the foreground color for this panel and this panel's subcomponents.
     * @param foreground the new foreground color.
    **/
    public void setForeground(Color foreground) {

        super.setForeground(foreground);

        for (int index = 0; index < getComponentCount(); index++) {

            getComponent(index).setForeground(foreground);
        }

    }


    /**
     * Initiates the synchronization of this panel.
     * @param listener the listener to be notified when the synchronization is completed.
    **/
    public void synchronize(SynchronizationListener listener) {

        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

        // change the protocol state on each target, passing the selected state of the button
        if (_dirty) {
            // _enable is non-null here because only its listener sets _dirty. The same value is
            // sent to every target, one call each.
            Element enabled = new StringElem(_enable.isSelected() ? "Yes" : "No");
            StringTokenizer tokenizer = new StringTokenizer(_target, ";");

            while (tokenizer.hasMoreTokens()) {

                // call method on target
                monitor.incrementCalls();

                _conduit.callMethod(tokenizer.nextToken() + ".configuration.transportProtocol." + _protocol,
                                    "changeProtocolState",
                                    new ListElem().add(enabled).add(false),
                                    monitor
                );

            }

            // clear modified bit
            _dirty = false;
            eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        }

        // finalCall is always made, even when nothing changed.
        monitor.finalCall();

    }


    /**
     * Returns the string used for displaying this component.
     * @return a string containing the value of the component.
    **/
    public String toString() {

        // Returns the check box state when it exists, otherwise the text of the label at index 0;
        // getTitle uses this value.
        return (_enable != null) ? _labels.getString(_enable.isSelected() ? "Yes" : "No") : ((JLabel) getComponent(0)).getText();

    }


}
