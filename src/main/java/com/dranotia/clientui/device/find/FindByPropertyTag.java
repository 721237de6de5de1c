/*
 * Builds a find panel for device property tags that keeps a history of recent searches in the
 * combo box. The history is stored through _conduit on _persistentData under "MarkVision" and
 * "FindByPropertyTag". initialize loads at most _pulldownSize stored entries on the event thread.
 * onFind moves the searched text to the top of the list and saves the list. setPullDownSize trims
 * the list when the limit drops. getFilterParameters filters on
 * "configuration.summary.propertyTag" with a pattern that always ends in ".*".
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;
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

public class FindByPropertyTag extends FindByFilter
{
    MVPLabel    _tagLabel;
    MVPComboBox _tag;

    public FindByPropertyTag(OutputConduit conduit)
    {
        super(conduit);
    }

    public void initialize()
    {
        super.initialize();
        try
        {
            // The history is read on the calling thread before any widget is touched; each element
            // is kept as its string value.
            final Vector recentEntries = new Vector(_pulldownSize, 2);
            ElementIterator i = _conduit
                    .callMethod(_persistentData, "getData",
                            new ListElem().add("MarkVision").add(
                                    "FindByPropertyTag")).iterator();
            while (i.hasNext())
            {
                recentEntries.addElement(i.next().stringValue());
            }

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    DefaultComboBoxModel model = (DefaultComboBoxModel) _tag
                            .getModel();
                    // The list is capped at the pull-down size, so extra stored entries beyond it
                    // are ignored.
                    int entries = recentEntries.size() > _pulldownSize ? _pulldownSize
                            : recentEntries.size();
                    for (int i = 0; i < entries; i++)
                        model.addElement(recentEntries.elementAt(i));

                    _tag.setSelectedItem(null);
                    _tag.setEnabled(isEnabled());
                }
            });
        }
        catch (MethodException e)
        {
            // If the history cannot be fetched, or a null is hit while reading it, the list stays
            // empty but is still enabled to match the panel.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _tag.setEnabled(isEnabled());
                }
            });
        }
        catch (NullPointerException n)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _tag.setEnabled(isEnabled());
                }
            });
        }
    }

    /**
     * Keeps the combo box and its label in step with the panel's enabled state.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        _tag.setEnabled(enabled);
        _tagLabel.setEnabled(enabled);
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

        // Starts disabled; initialize enables it once the history load finishes or fails.
        _tag = new MVPComboBox();
        _tag.setEditable(true);
        _tag.setEnabled(false);

        _tagLabel = new MVPLabel("SelectOrTypeAPropertyTag", _tag);
        c.gridy = 0;
        c.weighty = 0.0;
        panel.add(_tagLabel, c);

        // Uses the combo box's default editor. The listener enables find only while the text is
        // non-empty and different from the last text seen.
        JTextField textField = (JTextField) _tag.getEditor()
                .getEditorComponent();
        _tagLabel.setLabelFor(textField);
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

        // The second row reuses the first row's constraints, so it keeps the 5-pixel bottom inset
        // and a single column; this panel has no help button.
        c.gridy++;
        c.weighty = 1.0;
        panel.add(_tag, c);

        return panel;
    }

    protected String getSearchText()
    {
        return (String) _tag.getSelectedItem();
    }

    protected String getFindString()
    {
        return MessageFormat.format(_labels
                .getString("QuickFindByPropertyTag"),
                new Object[] { getSearchText() });
    }

    protected ListElem getFilterParameters()
    {
        ListElem parameters = new ListElem();

        parameters.add("configuration.summary.propertyTag");

        // A null selection falls back to the raw editor text.
        String searchText = (String) _tag.getSelectedItem();
        if (searchText == null)
        {
            searchText = ((JTextField) _tag.getEditor().getEditorComponent()).getText();
        }
        // ".*" is appended whether or not the text contains wildcards. Example: "A12" becomes
        // converted("A12") + ".*". No leading ".*" is added.
        String filterRegex = RegularExpression.convertToRegularExpression(searchText)
        + ".*";
        
        parameters.add(filterRegex);

        parameters.add("EQUAL");
        return parameters;
    }

    protected void onFind()
    {
        // Finds the editor text in the list; the loop stops one past a match, so --i below is the
        // matched index. A new entry in a full list first drops the last entry.
        String item = (String) _tag.getEditor().getItem();
        DefaultComboBoxModel model = (DefaultComboBoxModel) _tag.getModel();
        boolean itemFound = true;

        int i = 0;
        for (; i < model.getSize() && itemFound; i++)
        {
            itemFound = !item.equals(model.getElementAt(i));
        }

        if (itemFound)
        {
            if (model.getSize() == _pulldownSize)
                model.removeElementAt(_pulldownSize - 1);
        }
        else
            model.removeElementAt(--i);

        // The searched text goes to the top and is selected, and the whole list is saved as the
        // new history before the superclass onFind runs.
        model.insertElementAt(item, 0);
        _tag.setSelectedIndex(0);

        ListElem recentEntries = new ListElem();
        for (int j = 0; j < model.getSize(); j++)
        {
            recentEntries.add(model.getElementAt(j));
        }
        _conduit.callMethod(_persistentData, "putData", new ListElem().add(
                "MarkVision").add("FindByPropertyTag").add(recentEntries),
                new MethodAdapter());

        super.onFind();
    }

    /**
     * Once the superclass stores the new limit, entries are removed from the end on the event
     * thread until the list fits.
     */
    protected void setPullDownSize(int newSize)
    {
        super.setPullDownSize(newSize);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                DefaultComboBoxModel model = (DefaultComboBoxModel) _tag.getModel();
                while(model.getSize() > _pulldownSize)
                    model.removeElement(model.getElementAt(model.getSize() - 1));
            }
        });
    }

    /**
     * Only requires non-empty editor text, without the previous-text check used by the listener.
     */
    protected boolean shouldEnableFind()
    {
        String newValue = ((JTextField) _tag.getEditor().getEditorComponent())
                .getText();
        return newValue.length() > 0;
    }
}
