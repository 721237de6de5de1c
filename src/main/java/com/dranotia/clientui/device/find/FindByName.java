/*
 * Builds a find panel for device names that keeps a history of recent searches in the combo box.
 * The history is stored remotely through _conduit on _persistentData under the keys "MarkVision"
 * and "FindByName". initialize reads it with getData and loads at most _pulldownSize entries on
 * the event thread. onFind moves the searched text to the top, trims the list and writes the whole
 * list back with putData before delegating to the superclass. setPullDownSize trims the list when
 * the limit drops. getFilterParameters turns the entry into a filter on "getName".
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.RegularExpression;

import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindByName extends FindByFilter
{
    MVPLabel    _nameLabel;
    MVPComboBox _name;

    public FindByName(OutputConduit conduit)
    {
        super(conduit);
    }

    public void initialize()
    {
        super.initialize();
        try
        {
            // The stored history is read on the calling thread, because the result of callMethod
            // is iterated directly; each element is kept as its string value.
            final Vector recentEntries = new Vector(_pulldownSize, 2);
            ElementIterator i = _conduit.callMethod(_persistentData, "getData",
                    new ListElem().add("MarkVision").add("FindByName"))
                    .iterator();
            while (i.hasNext())
            {
                recentEntries.addElement(i.next().stringValue());
            }

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    DefaultComboBoxModel model = (DefaultComboBoxModel)_name.getModel();
                    // The list is capped at the pull-down size: with 12 stored entries and a size
                    // of 10, only the first 10 are added.
                    int entries = recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size();
                    for (int i = 0; i < entries; i++) 
                        model.addElement(recentEntries.elementAt(i));

                    _name.setSelectedItem(null);
                    _name.setEnabled(isEnabled());
                }
            });
        }
        catch (MethodException e)
        {
            // If the history cannot be fetched, or a null turns up while reading it, the list
            // stays empty but the box is still enabled to match the panel.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _name.setEnabled(isEnabled());
                }
            });
        }
        catch (NullPointerException n)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _name.setEnabled(isEnabled());
                }
            });
        }
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        _name.setEnabled(enabled);
        _nameLabel.setEnabled(enabled);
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

        _name = new MVPComboBox();
        _name.setEditable(true);
        _name.setEnabled(false);

        _nameLabel = new MVPLabel("SelectOrTypeADeviceName", _name);
        c.gridy = 0;
        c.weighty = 0.0;
        panel.add(_nameLabel, c);

        MVPHelpButton help = new MVPHelpButton(_name, "DiscoverByDeviceName");
        help.setBackground(Color.white);
        c.gridx++;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        panel.add(help, c);

        // Uses the combo box's default editor. The listener enables find only while the text is
        // non-empty and different from the last text seen.
        JTextField textField = (JTextField) _name.getEditor().getEditorComponent();
        textField.getDocument().addDocumentListener(new DocumentListener()
        {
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
        _nameLabel.setLabelFor(textField);

        // Second row: the combo box spans both columns under the label and help button and takes
        // all spare vertical space.
        c.insets = new Insets(0, 0, 0, 0);

        c.gridx = 0;
        c.gridy++;
        c.weighty = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(_name, c);

        return panel;
    }

    protected String getSearchText()
    {
        return (String) _name.getSelectedItem();
    }

    protected String getFindString()
    {
        return MessageFormat.format(_labels.getString("QuickFindByDeviceName"),
                new Object[] { getSearchText() });
    }

    protected ListElem getFilterParameters()
    {
        ListElem parameters = new ListElem();

        parameters.add("getName");

        // A null selection, such as after initialize clears it, falls back to the raw editor text.
        String searchText = (String) _name.getSelectedItem();
        if (searchText == null)
        {
            searchText = ((JTextField) _name.getEditor().getEditorComponent()).getText();
        }

        String filterRegex = RegularExpression.convertToRegularExpression(searchText);

        // Example: "lab" contains neither "*" nor "?", so ".*" is appended to its converted form.
        // "lab*" or "l?b" are converted as given, with nothing added. No leading ".*" is ever
        // added here.
        if (searchText.indexOf("*") == -1 &&
            searchText.indexOf("?") == -1)
        {
            filterRegex += ".*";
        }
        
        parameters.add(filterRegex);

        parameters.add("EQUAL");
        return parameters;
    }

    protected void onFind()
    {
        // Scans the model for the editor text; the loop stops one past the match, so --i below
        // points at the match. Example: [A,B,C] and "B" ends with i=2; removing index 1 and
        // inserting at 0 gives [B,A,C].
        String item = (String) _name.getEditor().getItem();
        DefaultComboBoxModel model = (DefaultComboBoxModel) _name.getModel();
        boolean itemFound = true;

        int i = 0;
        for (; i < model.getSize() && itemFound; i++)
        {
            itemFound = !item.equals(model.getElementAt(i));
        }

        // itemFound is true when the text is not yet in the list; in that case the last entry is
        // dropped only if the list is already full, so the insert below keeps it at the limit.
        if (itemFound)
        {
            if (model.getSize() == _pulldownSize)
                model.removeElementAt(_pulldownSize - 1);
        }
        else
            model.removeElementAt(--i);

        model.insertElementAt(item, 0);
        _name.setSelectedIndex(0);

        // The whole list, newest first, is sent back as the stored history; the reply goes to a
        // MethodAdapter rather than being waited on, and the superclass onFind runs afterward.
        ListElem recentEntries = new ListElem();
        for (int j = 0; j < model.getSize(); j++)
        {
            recentEntries.add(model.getElementAt(j));
        }
        _conduit.callMethod(_persistentData, "putData",
                new ListElem().add("MarkVision").add("FindByName").add(
                        recentEntries),
                new MethodAdapter());

        super.onFind();
    }
    /**
     * After the superclass records the new limit, entries are removed from the end on the event
     * thread until the list fits.
     */
    protected void setPullDownSize(int newSize)
    {
        super.setPullDownSize(newSize);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                DefaultComboBoxModel model = (DefaultComboBoxModel) _name.getModel();
                while(model.getSize() > _pulldownSize)
                    model.removeElement(model.getElementAt(model.getSize() - 1));
            }
        });
    }

    /**
     * Only requires non-empty editor text, without the previous-text check the listener uses.
     */
    protected boolean shouldEnableFind()
    {
        String newValue = ((JTextField)_name.getEditor().getEditorComponent()).getText();
        return newValue.length() > 0;
    }
}
