package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class MVPComboBox extends JComboBox {
    /**
     *
     * Constructor
     *
     * @param aModel model used for the combo box
     */
    public MVPComboBox(ComboBoxModel aModel) {
        super(aModel);
        init();
    }

    /**
     *
     * Constructor
     *
     * @param items array of items for the combo box
     */
    public MVPComboBox(Object[] items) {
        super(items);
        init();
    }

    /**
     *
     * Constructor
     *
     * @param items vector of items for the combo box
     */
    public MVPComboBox(Vector items) {
        super(items);
        init();
    }

    /**
     *
     * Constructor
     *
     */
    public MVPComboBox() {
        super();
        init();
    }

    /**
     *
     * Helper method to perform initialization.
     *
     */
    protected void init() {
        // Called from every constructor, before any subclass constructor body runs, so an override
        // sees its own fields unset. The property is set on every instance, whether or not it sits
        // in a table.
        putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);

        // Make sure the popup is hidden if the combobox is selected
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // JComboBox also fires action events when the selection is changed in code, so
                // such changes close an open popup too.
                hidePopup();
            }
        };
        addActionListener(listener);

        // pass Ctrl+Home and Ctrl+End through to the ancestors
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, ActionEvent.CTRL_MASK), "homePassThrough");
        // These lines only bind keys to action names. The keys do nothing unless the action map
        // holds actions under those names.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_END, ActionEvent.CTRL_MASK), "endPassThrough");
    }
}
