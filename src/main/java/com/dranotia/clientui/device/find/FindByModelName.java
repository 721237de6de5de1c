/*
 * Builds a find panel where the user picks or types a device model name, and turns that entry into
 * a three-part filter: field path, regular expression and "EQUAL". getDataEntryPanel creates the
 * combo box and its label, so it must run before initialize or setEnabled touch them. initialize
 * fills the list from option values in _charac, then clears the selection and syncs enabling on
 * the Swing event thread. A document listener on the editor's text field turns the find action on
 * or off as the text changes. getFilterParameters reads the selected item, or the raw editor text
 * when nothing is selected.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MacComboBoxEditor;
import com.dranotia.util.RegularExpression;
import com.dranotia.util.WhitespaceFilterDocument;

import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;

public class FindByModelName extends FindByFilter
{
    MVPLabel    _modelLabel;
    MVPComboBox _modelName;

    public FindByModelName(OutputConduit conduit)
    {
        super(conduit);
    }

    public void initialize()
    {
        super.initialize();
        try
        {
            // Each key under the options group adds one entry: the value stored under the prefix
            // plus that key, in the order the enumeration returns the keys.
            Enumeration enumeration = _charac
                .getKeys("Device.configuration.summary.modelName-Options");
            DefaultComboBoxModel model = (DefaultComboBoxModel)_modelName
                .getModel();
            while (enumeration.hasMoreElements())
            {
                String key = (String)enumeration.nextElement();
                model.addElement(_charac.getValue(
                    "Device.configuration.summary.modelName-Options." + key));
            }
            // Model and state changes are deferred to the event thread. Clearing the selection
            // makes the box open empty instead of on the first option.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _modelName.setSelectedItem(null);
                    _modelName.setEnabled(isEnabled());
                    _modelName.setEditable(true);
                }
            });
        }
        catch (MissingResourceException e)
        {
            // When the options group is missing, the list stays empty but the box is still enabled
            // to match the panel, so a name can still be typed.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _modelName.setEnabled(isEnabled());
                }
            });

        }

    }

    /**
     * Keeps the combo box and its label in step with the panel's own enabled state.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        _modelName.setEnabled(enabled);
        _modelLabel.setEnabled(enabled);
    }

    protected JComponent getDataEntryPanel()
    {
        JPanel panel = new JPanel();
        panel.setBackground(Color.white);
        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 5, 0);

        // Starts disabled; initialize later enables it on the event thread.
        _modelName = new MVPComboBox();
        _modelName.setEditable(true);
        _modelName.setEnabled(false);

        _modelLabel = new MVPLabel("SelectOrTypeAModelName", _modelName);
        c.gridy = 0;
        c.weighty = 0.0;
        panel.add(_modelLabel, c);

        MVPHelpButton help = new MVPHelpButton(_modelName, "DiscoverByModelName");
        help.setBackground(Color.white);
        c.gridx++;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        panel.add(help, c);

        
        // This document is installed on whichever editor is chosen below, so every look and feel
        // edits the same kind of text model.
        WhitespaceFilterDocument document = new WhitespaceFilterDocument();

        // Metal gets the Metal editor and any other look and feel the basic one; the Mac OS check
        // below then overrides both.
        ComboBoxEditor combEdit = null;
        if (UIManager.getLookAndFeel().getName().equals("Metal"))
        {
            combEdit = new MetalComboBoxEditor();
        }
        else
        {
            combEdit = new BasicComboBoxEditor();
        }
        
        //Always use the Apple combo box editor if we're on a Mac
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Mac OS"))
        {
            combEdit = new MacComboBoxEditor();
        }
        
        // The cast assumes every editor chosen above uses a JTextField. The document is set before
        // setEditor, so the combo box edits through the customised field.
        JTextField textField = (JTextField)combEdit.getEditorComponent();
        textField.setDocument(document);
        _modelName.setEditor(combEdit);
        
        _modelLabel.setLabelFor(textField);
        
        textField.getDocument().addDocumentListener(new DocumentListener()
        {
            // Remembers the last text seen. Insert and remove events go through changedUpdate so
            // every edit is judged alike; text that becomes empty switches find off.
            String oldValue = "";
            public void insertUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }
            
            public void removeUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }
            
            public void changedUpdate(DocumentEvent e)
            {
                String newValue = textField.getText();
                enableFind(newValue.length() > 0 && !newValue.equals(oldValue));
                oldValue = newValue;
            }
        });

        // Second row: the combo box spans both columns under the label and help button, with no
        // inset, and takes all spare vertical space.
        c.insets = new Insets(0, 0, 0, 0);

        c.gridx = 0;
        c.gridy++;
        c.weighty = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(_modelName, c);

        return panel;
    }

    /**
     * This is null after initialize clears the selection; getFilterParameters falls back to the
     * editor text for that case.
     */
    protected String getSearchText()
    {
        return (String)_modelName.getSelectedItem();
    }

    protected String getFindString()
    {
        return MessageFormat.format(_labels.getString("QuickFindByModelName"),
            new Object[]{getSearchText()});
    }

    protected ListElem getFilterParameters()
    {
        ListElem parameters = new ListElem();

        parameters.add("configuration.summary.modelName");

        // Example: "T6" becomes ".*" + converted("T6") + ".*", while "*T6" gets no leading ".*"
        // and "T6*" no trailing one. Blank or whitespace-only text sends an empty pattern instead.
        String searchText = (String)_modelName.getSelectedItem();
        if (searchText == null)
        {
            searchText = ((JTextField)_modelName.getEditor().getEditorComponent()).getText();
        }
        if (searchText.trim().length() == 0)
        {
            parameters.add("");
        }
        else
        {
            String regex = (searchText.startsWith("*") ? "" : ".*");
            regex = regex + RegularExpression.convertToRegularExpression(searchText);
            regex = regex + (searchText.endsWith("*") ? "" : ".*");
            parameters.add(regex);
        }
        parameters.add("EQUAL");
        return parameters;
    }

    protected void onFind()
    {
        super.onFind();
    }
    /**
     * Only requires non-empty editor text; unlike the listener, it does not compare against the
     * previous text.
     */
    protected boolean shouldEnableFind()
    {
        String newValue = ((JTextField)_modelName.getEditor().getEditorComponent()).getText();
        return newValue.length() > 0;
    }
}
