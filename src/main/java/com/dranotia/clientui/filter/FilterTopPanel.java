/*
 * Builds the top section of a filter editor: a device-type combo box in one column and an Any/All
 * choice with a help button in another. Callers attach one listener to all three controls through
 * addActionListener. getDeviceTypeFilter and getConjoiner turn the controls into newline-separated
 * settings fragments, and refresh works the other way: it strips a trailing device-type clause
 * from a settings string and selects the matching type. The count given to setConditions, together
 * with the panel's enabled state, decides whether the Any/All controls can be used.
 */
package com.dranotia.clientui.filter;

import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

/*******************************************************************************
 * Contains the device filter, Any/All radio buttons, and others in the filter
 * creation panels.
 ******************************************************************************/
class FilterTopPanel extends JPanel
{

    /***************************************************************************
     * Protected constructor.
     **************************************************************************/
    protected FilterTopPanel()
    {
        super();

        GridBagConstraints c;
        JPanel             p;
        JPanel             typeContainer;

        setLayout(
            new GridBagLayout());
        setBackground(Color.white);

        // One constraints object is reused for both columns; the right inset of 30 here puts space
        // between the device-type column and the Any/All column, and it is reset to zero before
        // the second column is added.
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 0, 30);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;

        typeContainer = new JPanel();
        // Only the label and the combo box go into this three-row grid, so the third row stays
        // empty; the Any/All panel beside it is also a three-row grid.
        typeContainer.setLayout(
            new GridLayout(3, 1));
        typeContainer.setBackground(Color.white);
        _deviceType = new MVPComboBox();
        typeContainer.add(
            new MVPLabel("DeviceType", _deviceType));

        _deviceType.setRenderer(
            new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(final JList list,
                                                              Object value,
                                                              final int index,
                                                              final boolean isSelected,
                                                              final boolean cellHasFocus)
                {
                    // Items are stored as untranslated keys and only translated for display, so
                    // getSelectedItem still returns keys such as "Any" for getDeviceTypeFilter and
                    // refresh to compare. A null value is passed through unchanged.
                    value = (value != null) ? LabelResourceManager
                        .getLabelResource("Label")
                        .getString((String) value) : value;

                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
        // "Any" is the one item that produces no device-type clause.
        _deviceType.addItem("Any");

        Enumeration keys =
            ConfigResourceManager.getConfigResource("Characteristic").getKeys();

        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();

            // The "Device" key from the Characteristic configuration is left out of the list;
            // every other key becomes a selectable device type.
            if (!key.equals("Device"))
            {
                _deviceType.addItem(key);
            }
        }

        // Starting on "Any" means a new filter has no device-type condition.
        _deviceType.setSelectedItem("Any");
        c.weighty = 1.0;
        typeContainer.add(_deviceType);
        add(typeContainer, c);

        p = new JPanel();
        p.setLayout(
            new GridLayout(3, 1));
        p.setBackground(Color.white);
        _anyAllLabel = new MVPLabel("WhenMultipleFilterTypes");

        MVPHelpButton filterHelpButton = new MVPHelpButton(p, "FilterAllAny");
        filterHelpButton.setBackground(Color.WHITE);

        JPanel helpPanel = new JPanel(new GridBagLayout());
        helpPanel.setBackground(Color.WHITE);

        GridBagConstraints filterHelpConstraint = new GridBagConstraints();
        filterHelpConstraint.gridx = 0;
        filterHelpConstraint.gridy = 0;
        filterHelpConstraint.anchor = GridBagConstraints.NORTHWEST;
        filterHelpConstraint.weightx = 1.0;
        helpPanel.add(_anyAllLabel, filterHelpConstraint);
        filterHelpConstraint.gridx = 1;
        filterHelpConstraint.gridy = 0;
        filterHelpConstraint.anchor = GridBagConstraints.NORTHEAST;
        helpPanel.add(filterHelpButton, filterHelpConstraint);
        p.add(helpPanel);

        // The group makes the two buttons mutually exclusive. Neither is selected here, and
        // getConjoiner yields "AND\n" until _any is chosen.
        MVPRadioButtonGroup g = new MVPRadioButtonGroup();
        _all = new MVPRadioButton("AllConditionsMustBeMet");
        _all.setBorder(null);
        _all.setBackground(Color.white);
        g.add(_all);
        p.add(_all);
        _any = new MVPRadioButton("AtLeastOneConditionMustBeMet");
        _any.setBorder(null);
        _any.setBackground(Color.white);
        g.add(_any);
        p.add(_any);
        c.gridx++;
        c.gridy = 0;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        add(p, c);
    }

    /***************************************************************************
     * Enables or disables the panel and its controls.
     * @param enabled   the enable/disable flag.
     **************************************************************************/
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        _deviceType.setEnabled(enabled);
        // With zero or one condition the Any/All label and buttons stay disabled even when the
        // panel itself is enabled; setConditions applies the same rule.
        _anyAllLabel.setEnabled(enabled && _conditions > 1);
        _any.setEnabled(enabled && _conditions > 1);
        _all.setEnabled(enabled && _conditions > 1);
    }
    //--------------------------------------------------------------------------

    protected void addActionListener(ActionListener listener)
    {
        // One listener receives changes from the device type and from both radio buttons.
        // removeActionListener must be given the same listener to detach it from all three.
        _deviceType.addActionListener(listener);
        _any.addActionListener(listener);
        _all.addActionListener(listener);
    }

    //--------------------------------------------------------------------------

    protected String getConjoiner()
    {
        // Only a selected _any gives "OR\n"; a selected _all, or no selection at all, gives
        // "AND\n".
        return (_any.isSelected()) ? "OR\n" : "AND\n";
    }
    //--------------------------------------------------------------------------

    protected String getDeviceTypeFilter()
    {
        String deviceType = (String) _deviceType.getSelectedItem();

        // For a selected key T this returns "category\nT\nEQUAL\n"; for "Any" it returns an empty
        // string, so no clause is added.
        return deviceType.equals("Any") ? "" : "category\n" + deviceType
            + "\nEQUAL\n";
    }
    //--------------------------------------------------------------------------

    /***************************************************************************
     * Removes a the filter settings from the top panel, returning the extra
     * filter conditions.
     *
     * @param settings  the filter settings string.
     *
     * @return a String containing any filter settings not relating to our panel.
     **************************************************************************/
    protected String refresh(String settings)
    {
        String  deviceType;
        String  device;

        // The selection falls back to "Any" when no item's clause ends the settings string.
        deviceType = "Any";

        ComboBoxModel m = _deviceType.getModel();

        // Items are tried in list order and the first matching suffix wins. A clause followed by
        // "AND\n" is cut off and the rest is returned: "X\ncategory\nT\nEQUAL\nAND\n" becomes
        // "X\n" with T selected.
        for (int i = 0; i < m.getSize(); i++)
        {
            device = (String) m.getElementAt(i);

            if (settings.endsWith("category\n" + device + "\nEQUAL\nAND\n"))
            {
                settings = settings.substring(
                    0, settings.length()
                    - ("category\n" + device + "\nEQUAL\nAND\n").length());
                deviceType = device;
                break;
            }
            else if (settings.endsWith("category\n" + device + "\nEQUAL\n"))
            {
                // When the settings end with the clause alone, no other conditions are kept, and
                // the returned settings become "false\n" instead of an empty string.
                settings = "false\n";
                deviceType = device;
                break;
            }
        }

        // The combo box is always set, so a string with no matching clause resets the device type
        // to "Any".
        _deviceType.setSelectedItem(deviceType);

        return settings;
    }
    //--------------------------------------------------------------------------

    protected void removeActionListener(ActionListener listener)
    {
        _deviceType.removeActionListener(listener);
        _any.removeActionListener(listener);
        _all.removeActionListener(listener);
    }
    //--------------------------------------------------------------------------

    /***************************************************************************
     * Sets whether the all or the any radio button should be selected.  Note
     * that we don't sync anything with the filter list.
     *
     * @param enable    if true, the all radio button will be selected,
     *                  otherwise, the any radio button will be selected.
     **************************************************************************/
    protected void setAll(boolean enable)
    {
        // Selecting one button deselects the other through their shared group; the enabled state
        // of the buttons is not touched.
        if (enable)
        {
            _all.setSelected(true);
        }
        else
        {
            _any.setSelected(true);
        }
    }
    //--------------------------------------------------------------------------

    /***************************************************************************
     * Sets the number of conditions we currently have.
     *
     * @param conditions    the number of conditions currently associated with
     *                      this filter.
     **************************************************************************/
    protected void setConditions(int conditions)
    {
        // The Any/All controls are re-enabled from the stored count and the panel's current
        // isEnabled, so a disabled panel keeps them disabled whatever the count.
        _conditions = conditions;
        _anyAllLabel.setEnabled(isEnabled() && _conditions > 1);
        _any.setEnabled(isEnabled() && _conditions > 1);
        _all.setEnabled(isEnabled() && _conditions > 1);
    }
    //--------------------------------------------------------------------------

    // The combo box containing the device types.
    MVPComboBox _deviceType;

    // The any/all label.
    MVPLabel _anyAllLabel;

    // The radio buttons.
    MVPRadioButton _any;
    MVPRadioButton _all;

    // The number of conditions in the filter.
    int _conditions = 0;
}
