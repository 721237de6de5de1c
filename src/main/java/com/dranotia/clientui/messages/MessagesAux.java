package com.dranotia.clientui.messages;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.CustomJSlider;
import com.dranotia.util.MVPLabel;

import core.ListElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The MessagesAux class is the panel with the slider that selects which
 * level of messages is shown to the user.
 */
public class MessagesAux extends MVPanel implements ChangeListener
{
    /**
     * Severe message level. These messages indicate problems that the user
     * should be immediately aware of.
     */
    public static final int MESSAGE_SEVERE = 1;

    /**
     * First level of less severe messages. These messages inidicate a request
     * was unable to be completed.
     */
    public static final int MESSAGE_ERROR = 2;

    /**
     * Second level of less severe messages. These messages inidicate possible
     * problems.
     */
    public static final int MESSAGE_WARNING = 3;

    /**
     * Third level of less severe messages. These messages inidicate that a
     * request has been received or changed states.
     */
    public static final int MESSAGE_STATUS = 4;

    /**
     * Fourth level of less serve messages. These messages detail the reuqest
     * being carried out.
     */
    public static final int MESSAGE_DETAIL = 5;

    /**
     * The level of messages to show by default.
     */
    public static final int DEFAULT_MESSAGE_LEVEL = 5;

    /**
     * The slider for setting the message level
     */
    CustomJSlider _messageLevel;

    /**
     * Namespace of the user's persistent data.
     */
    String _persistentData;

    /**
     * Creates a new Messages messages panel.
     *
     * @param conduit Output conduit governing the panel's behavior.
     */
    public MessagesAux(OutputConduit conduit)
    {
        super(conduit);
        // The slider runs from 1 (severe) to 5 (detail) and starts at 5. MessagePanel shows
        // message types up to the chosen level plus 3.
        _messageLevel = new CustomJSlider(JSlider.VERTICAL, MESSAGE_SEVERE,
                                          MESSAGE_DETAIL,
                                          DEFAULT_MESSAGE_LEVEL);

        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBackground(Color.white);

        // "lastValue" holds the level last read from or written to persistent data. synchronize writes only when
        // the slider differs from it, and refresh snaps back to it.
        _messageLevel.putClientProperty("lastValue", new Integer(DEFAULT_MESSAGE_LEVEL));
        _messageLevel.addChangeListener(this);
        // The slider stays disabled until initialize has tried to read the stored level.
        _messageLevel.setEnabled(false);
        _messageLevel.setPaintLabels(true);
        _messageLevel.setPaintTrack(true);
        _messageLevel.setSnapToTicks(true);
        _messageLevel.setPaintTicks(true);
        _messageLevel.setMajorTickSpacing(1);
        _messageLevel.setBackground(getBackground());
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(
                "MessageLevel", false, _messageLevel
        );

        MVPLabel severeLabel = new MVPLabel("MessageLevel.Severe");
        MVPLabel errorLabel = new MVPLabel("MessageLevel.Error");
        MVPLabel warningLabel = new MVPLabel("MessageLevel.Warning");
        MVPLabel statusLabel = new MVPLabel("MessageLevel.Status");
        MVPLabel detailLabel = new MVPLabel("MessageLevel.Detail");

        // Alt plus each label's mnemonic selects that level
        InputMap inputMap = _messageLevel.getInputMap(WHEN_IN_FOCUSED_WINDOW);
        // WHEN_IN_FOCUSED_WINDOW lets the Alt shortcuts work while any component in the window has
        // focus, not only the slider.
        inputMap.put(KeyStroke.getKeyStroke(severeLabel.getDisplayedMnemonic(), InputEvent.ALT_MASK), "severeKey");
        inputMap.put(KeyStroke.getKeyStroke(errorLabel.getDisplayedMnemonic(), InputEvent.ALT_MASK), "errorKey");
        inputMap.put(KeyStroke.getKeyStroke(warningLabel.getDisplayedMnemonic(), InputEvent.ALT_MASK), "warningKey");
        inputMap.put(KeyStroke.getKeyStroke(statusLabel.getDisplayedMnemonic(), InputEvent.ALT_MASK), "statusKey");
        inputMap.put(KeyStroke.getKeyStroke(detailLabel.getDisplayedMnemonic(), InputEvent.ALT_MASK), "detailKey");

        ActionMap actionMap = _messageLevel.getActionMap();
        actionMap.put("severeKey", new AbstractAction("severeKey") {
            public void actionPerformed(ActionEvent ae)
            {
                // setValue notifies change listeners, so a shortcut is reported like a drag.
                _messageLevel.setValue(MESSAGE_SEVERE);
            }
        });
        actionMap.put("errorKey", new AbstractAction("errorKey") {
            public void actionPerformed(ActionEvent ae)
            {
                _messageLevel.setValue(MESSAGE_ERROR);
            }
        });
        actionMap.put("warningKey", new AbstractAction("warningKey") {
            public void actionPerformed(ActionEvent ae)
            {
                _messageLevel.setValue(MESSAGE_WARNING);
            }
        });
        actionMap.put("statusKey", new AbstractAction("statusKey") {
            public void actionPerformed(ActionEvent ae)
            {
                _messageLevel.setValue(MESSAGE_STATUS);
            }
        });
        actionMap.put("detailKey", new AbstractAction("detailKey") {
            public void actionPerformed(ActionEvent ae)
            {
                _messageLevel.setValue(MESSAGE_DETAIL);
            }
        });

        // The keys must equal slider values so each label is drawn beside its level.
        Hashtable labelTable = new Hashtable(5);
        labelTable.put(new Integer(MESSAGE_SEVERE), severeLabel);
        labelTable.put(new Integer(MESSAGE_ERROR), errorLabel);
        labelTable.put(new Integer(MESSAGE_WARNING), warningLabel);
        labelTable.put(new Integer(MESSAGE_STATUS), statusLabel);
        labelTable.put(new Integer(MESSAGE_DETAIL), detailLabel);
        _messageLevel.setLabelTable(labelTable);

        // Halve the slider's preferred height
        Dimension d = _messageLevel.getPreferredSize();
        // Uses integer division, so a preferred height of 201 becomes 100.
        _messageLevel.setPreferredSize(new Dimension(d.width, d.height / 2));
        add(_messageLevel);
    }

    /**
     * Called to tell objects to do their initialization after all objects
     * in the client UI hierarchy have been constructed.
     */
    public void initialize()
    {
        try {
            // If this rule fails, the slider stays disabled and _persistentData stays null.
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            try {
                final int value = _conduit.callMethod(_persistentData, "getData",
                                                      new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel")).intValue();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        // The listener is detached so that loading the stored value is not
                        // reported as a user change.
                        _messageLevel.removeChangeListener(MessagesAux.this);
                        _messageLevel.setValue(value);
                        _messageLevel.addChangeListener(MessagesAux.this);
                        _messageLevel.putClientProperty("lastValue", new Integer(value));
                        _messageLevel.setEnabled(true);
                        _messageLevel.repaint();
                    }
                });
            } catch (MethodException me) {
                // Without a stored level the slider is still enabled, left at the default of 5.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        _messageLevel.setEnabled(true);
                    }
                });
            }
        } catch (RuleException e) {
        }
    }

    /**
     * Called when the Client UI panel should be refreshed to match underlying
     * data. Restores the slider to the last stored message level.
     */
    public void refresh()
    {
        _messageLevel.removeChangeListener(this);
        // The listener is detached so that reverting to the stored level does not raise a change
        // event.
        _messageLevel.setValue(((Integer) _messageLevel.getClientProperty("lastValue")).intValue());
        _messageLevel.addChangeListener(this);
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Indicate that the message level has changed
     *
     * @param e The event indicating the change
     */
    public void stateChanged(ChangeEvent e)
    {
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    /**
     * Called to notify objects in the client UI hierarchy that they should
     * update the back end with any changed values. After syncronize has been
     * called on an object it should not call synchronize again until after
     * it has received data from an observered item.
     *
     * @param monitor An object to be notified when the synchronization operation
     *                has completed.
     */
    public void synchronize(SynchronizationListener monitor)
    {
        SynchronizationMonitor monitorObject = new SynchronizationMonitor(this, monitor);

        // If the slider changed value..
        if (_messageLevel.getValue() != ((Integer) (_messageLevel.getClientProperty("lastValue"))).intValue()) {
            // The call is counted before it is issued, so the monitor accounts for the pending
            // put.
            monitorObject.incrementCalls();
            // Sends the slider's current value, which becomes lastValue.
            _conduit.callMethod(_persistentData, "putData",
                                new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel").add(_messageLevel.getValue()),
                                monitorObject);
            _messageLevel.putClientProperty("lastValue", new Integer(_messageLevel.getValue()));
        }
        monitorObject.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
}
