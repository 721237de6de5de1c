/*
 * Lays out one row per NTP setting as a label and a control in a two-column GridBagLayout, and
 * ties the daylight saving time settings together. Controls come from createComponents during
 * onInitialize and are placed later on the Swing event thread. When both enableDSTV1 and enableDST
 * exist, enableDSTV1 is hidden and driven by a mode combo box, whose choice sets enableDSTV1 and
 * the enableDST checkbox through changeAction. enableDSTV2 is shown only when enableDST is absent.
 * changeAction, the setEnabled override and synchronize together decide when the checkbox can be
 * edited, and they disable it in Automatic mode.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Extends <code>SettingsPanel</code> and implements the visual model for the
 * NTP settings, including the daylight saving time mode selection.
 */
public class NTPSettingsRowPanel extends SettingsPanel
{
    /**
     * Default two-entry list: index 0 Automatic, index 1 Manual. A four-entry list replaces it
     * when the current value is neither of these.
     */
    private String[] modeItems = { "Automatic", "Manual" };
    /**
     * Set only when enableDSTV1 and enableDST both exist; otherwise it stays or is set null.
     */
    private JComboBox modeComboBox;

    /**
     * The hidden enableDSTV1 control whose value the mode combo box writes.
     */
    private JComponent comp_enableDSTV1;
    /**
     * Set only when enableDSTV2 is laid out, which happens when enableDST is absent.
     */
    private JComponent comp_enableDSTV2;
    /**
     * The enableDST checkbox. When it is null, the setEnabled override changes no children at all.
     */
    private JComponent comp_enableDST;

    /**
     * True when the four-entry list is in use, which changes how changeAction maps a selected
     * index to a value.
     */
    private boolean multipleSelected = false;
    /**
     * Written by the layout loop for each parameter. The combo box listener reads this field when
     * it fires, so by then it holds the last parameter the loop visited.
     */
    String param;

    /**
     * Constructor
     * 
     * @param conduit
     *            The OutputConduit to use when communicating with the server.
     * @param table
     *            Required parameter(s).
     */
    public NTPSettingsRowPanel(OutputConduit conduit, Hashtable table)
    {
        // Reads Target and Settings from the table, and ConfigResource when present, falling back
        // to _core otherwise.
        this(conduit, (String) table.get("Target"), (String) table
                .get("Settings"),
                table.containsKey("ConfigResource") ? (ConfigResource) table
                        .get("ConfigResource") : _core);
    }

    /**
     * Constructor
     * 
     * @param conduit
     *            The OutputConduit to use when communicating with the server.
     * @param target
     *            Specifies what target this dialog is used on.
     * @param settings
     *            The settings this panel is responsible for managing.
     * @param config
     *            Resource for configuration parameters.
     */
    protected NTPSettingsRowPanel(OutputConduit conduit, String target,
            String settings, ConfigResource config)
    {
        super(conduit, target, settings, config, false, false);
        // Rows are placed by GridBag constraints in onInitialize: labels in column 0 and controls
        // in column 1.
        setLayout(new GridBagLayout());
        // Goes through the setBackground override below, but at this point no rows exist yet, so
        // only the panel itself changes.
        setBackground(Color.white);
    }

    // Overridden methods - start

    /**
     * Gets the maximum size of the component.
     * 
     * @return The maximum size.
     */
    public Dimension getMaximumSize()
    {
        // Only the row labels are marked Discardable. One child without the mark is enough to use
        // the normal size, so a panel that holds only labels, or nothing at all, takes no space.
        for (int i = 0; i < getComponentCount(); i++)
        {
            Boolean discardable = (Boolean) (((JComponent) getComponent(i))
                    .getClientProperty("Discardable"));
            if ((discardable == null) || !discardable.booleanValue())
            {
                return super.getMaximumSize();
            }
        }

        return new Dimension();
    }

    /**
     * Gets the minimum size of the component.
     * 
     * @return The minimum size.
     */
    public Dimension getMinimumSize()
    {
        // Same test as getMaximumSize: a panel that holds only labels, or nothing, reports 0 by 0.
        for (int i = 0; i < getComponentCount(); i++)
        {
            Boolean discardable = (Boolean) (((JComponent) getComponent(i))
                    .getClientProperty("Discardable"));
            if ((discardable == null) || !discardable.booleanValue())
            {
                return super.getMinimumSize();
            }
        }

        return new Dimension();
    }

    /**
     * Gets the preferred size of the component.
     * 
     * @return The preferred size.
     */
    public Dimension getPreferredSize()
    {
        // Same test again, so all three size queries agree on when the panel collapses.
        for (int i = 0; i < getComponentCount(); i++)
        {
            Boolean discardable = (Boolean) (((JComponent) getComponent(i))
                    .getClientProperty("Discardable"));
            if ((discardable == null) || !discardable.booleanValue())
            {
                return super.getPreferredSize();
            }
        }

        return new Dimension();
    }

    /**
     * Sets the background color.
     * 
     * @param color
     *            The color
     */
    public void setBackground(Color color)
    {
        super.setBackground(color);

        // Reaches only the rows that exist at the time of the call. Controls nested in help panels
        // are not recolored, because only direct children are visited.
        for (int i = 0; i < getComponentCount(); i++)
        {
            getComponent(i).setBackground(color);
        }
    }

    /**
     * Sets the enabled state.
     * 
     * @param enable
     *            <CODE>true</CODE> to enable the panel, <CODE>false</CODE> to
     *            disable it.
     */
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        // With the checkbox present, every other child follows enable. The checkbox itself follows
        // only when there is no enableDSTV1, because otherwise changeAction and synchronize manage
        // it. When comp_enableDST is null, no child is touched.
        for (int i = 0; i < getComponentCount(); i++)
        {
            if (comp_enableDST != null && getComponent(i) != comp_enableDST)
            {
                getComponent(i).setEnabled(enable);
            }
            else if (comp_enableDSTV1 == null && comp_enableDST != null
                    && getComponent(i) == comp_enableDST)
            {
                getComponent(i).setEnabled(enable);
            }

        }
    }

    /**
     * Sets the foreground color.
     * 
     * @param color
     *            The color
     */
    public void setForeground(Color color)
    {
        super.setForeground(color);

        for (int i = 0; i < getComponentCount(); i++)
        {
            getComponent(i).setForeground(color);
        }
    }

    /**
     * Translates the mode selection into the value of the hidden enableDSTV1 control and the state
     * of the enableDST checkbox. Index 0, Automatic, writes 0, and it checks and locks the
     * checkbox.
     */
    private void changeAction(final HashMap components, String param)
    {
        if ((modeComboBox.getSelectedIndex() == 0))
        {
            ((ControlFactory.VMComboBoxControl) comp_enableDSTV1).setCurrentValue(new StringElem("0"));
            if (comp_enableDST != null)
            {
                ((ControlFactory.VMCheckBoxControl) comp_enableDST)
                        .setCurrentValue(BooleanElem.TRUE);
                ((ControlFactory.VMCheckBoxControl) comp_enableDST).setEnabled(false);
            }
        }
        else
        {
            // Mapping in four-entry mode: 1 Disable gives 0, and 2 Enable or 3 Manual gives 1. In
            // two-entry mode, 1 Manual gives 1. An index with no match leaves enableDSTV1
            // unchanged.
            int selectedIndex = modeComboBox.getSelectedIndex();

            if (multipleSelected && selectedIndex == 1)
            {
                ((ControlFactory.VMComboBoxControl) comp_enableDSTV1).setCurrentValue(new StringElem("0"));
            }
            else if (multipleSelected && (selectedIndex == 2 || selectedIndex == 3))
            {
                ((ControlFactory.VMComboBoxControl) comp_enableDSTV1).setCurrentValue(new StringElem("1"));
            }

            else if (!multipleSelected && (selectedIndex == 1))
            {
                ((ControlFactory.VMComboBoxControl) comp_enableDSTV1).setCurrentValue(new StringElem("1"));
            }

            // In every mode other than Automatic the checkbox is checked and unlocked, and it is
            // marked dirty only when the selected text is Manual.
            if (comp_enableDST != null)
            {
                ((ControlFactory.VMCheckBoxControl) comp_enableDST)
                        .setCurrentValue(BooleanElem.TRUE);

                if (modeComboBox.getSelectedItem().toString().equalsIgnoreCase(
                        "Manual"))
                {
                    ((ControlFactory.VMCheckBoxControl) comp_enableDST)._dirty = true;
                }
                else
                {
                    ((ControlFactory.VMCheckBoxControl) comp_enableDST)._dirty = false;
                }

                ((ControlFactory.VMCheckBoxControl) comp_enableDST).setEnabled(true);
            }

        }

    }

    /**
     * Called by the initialization method. This method should not be called
     * except through the initialization method.
     * 
     * @throws OutputConduitException
     *             Thrown when an error occurs communicating with the server.
     */
    protected void onInitialize() throws OutputConduitException
    {
        // Get a component for all the parameters in the parameter list.
        final HashMap components = createComponents(_target, new MVEventListener()
        {
            // Any event from a control triggers a fresh layout and paint, so a control that
            // changes size is shown correctly.
            public boolean eventOccurred(Object source, Object parameters,
                    int eventType)
            {
                revalidate();
                repaint();
                return true;
            }
        });

        // Layout is done on the Swing event thread through invokeLater; when there are no
        // components, nothing is scheduled.
        if (components.size() > 0)
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    int count = 0;

                    GridBagConstraints gbc = new GridBagConstraints();
                    gbc.anchor = GridBagConstraints.NORTHWEST;
                    // Each row gets 5 pixels above it and 20 pixels on its right.
                    gbc.insets = new Insets(5, 0, 0, 20);
                    gbc.gridwidth = 1;

                    // Rows dropped with continue are not counted among the laid-out rows.
                    int rows = components.size();
                    // rows counts only the laid-out rows. For the components A, enableDSTV1,
                    // enableDST and enableDSTV2, enableDSTV2 is dropped and rows is 3, so the row
                    // at count 2 gets weighty 1.0.
                    if (components.containsKey("PrintServer.ntp.enableDSTV2")
                            && components.containsKey("PrintServer.ntp.enableDST"))
                    {
                        rows--;
                    }
                    if (components.containsKey("PrintServer.ntp.enableDSTV1")
                            && !components.containsKey("PrintServer.ntp.enableDST"))
                    {
                        rows--;
                    }

                    Iterator iter = _params.iterator();
                    while (iter.hasNext())
                    {
                        param = (String) iter.next();

                        // Parameters are visited in _params order, and any parameter without a
                        // component is skipped without a row.
                        if (components.containsKey(param))
                        {
                            gbc.gridy = count;
                            // Only the row whose count reaches rows - 1 takes the
                            // spare height, which keeps the rows at the top. Rows dropped with
                            // continue do not advance count.
                            gbc.weighty = (count < rows - 1) ? 0.0
                                    : 1.0;

                            gbc.gridx = 0;
                            gbc.weightx = 0.0;

                            // The label is added before the branch below is chosen, and some
                            // branches remove it again.
                            JLabel label = new JLabel(getParameterDisplay(param));
                            label.putClientProperty("Discardable",
                                    Boolean.TRUE);
                            add(label, gbc);

                            // The control column takes all the spare width.
                            gbc.gridx++;
                            gbc.weightx = 1.0;

                            if (param
                                    .equalsIgnoreCase("PrintServer.ntp.enableDSTV1"))
                            {
                                if (components
                                        .containsKey("PrintServer.ntp.enableDST"))
                                {

                                    // The hidden control's text picks the start mode. automatic
                                    // selects index 0 and locks the checkbox if it was already
                                    // laid out, and manual selects index 1.
                                    if (components.get(param).toString()
                                            .equalsIgnoreCase("automatic"))
                                    {
                                        modeComboBox = new JComboBox(modeItems);
                                        modeComboBox.setSelectedIndex(0);
                                        if (comp_enableDST != null)
                                        {
                                            ((ControlFactory.VMCheckBoxControl) comp_enableDST)
                                                    .setEnabled(false);
                                        }
                                        multipleSelected = false;
                                    }
                                    else if (components.get(param).toString()
                                            .equalsIgnoreCase("manual"))
                                    {
                                        modeComboBox = new JComboBox(modeItems);
                                        modeComboBox.setSelectedIndex(1);
                                        multipleSelected = false;
                                    }
                                    else
                                    {
                                        String[] items = { "Automatic",
                                                "Disable", "Enable", "Manual" };
                                        modeComboBox = new JComboBox(items);
                                        // Any other text, such as a mixed value across devices,
                                        // shows four choices with none selected.
                                        modeComboBox.setSelectedIndex(-1);
                                        multipleSelected = true;
                                    }

                                    modeComboBox.addActionListener(new ActionListener()
                                    {
                                        public void actionPerformed(
                                                ActionEvent e)
                                        {
                                            changeAction(components, param);
                                            // The event source here is the ActionListener
                                            // instance, because this inside the anonymous class
                                            // refers to it.
                                            eventOccurred(this, new String(),
                                                    MVEventListener.EVENT_DIRTY);
                                        }
                                    });

                                    // The combo box and the hidden control share the same grid
                                    // cell. GridBagLayout gives invisible components no space, so
                                    // only the combo box shows.
                                    add(modeComboBox, gbc);

                                    // The underlying control stays hidden; the
                                    // mode combo box drives its value.
                                    comp_enableDSTV1 = (JComponent) components
                                            .get(param);
                                    add(comp_enableDSTV1, gbc);
                                    comp_enableDSTV1.setVisible(false);
                                }
                                else
                                {
                                    // Without enableDST, no mode control is shown; the label is
                                    // removed and count does not advance.
                                    modeComboBox = null;
                                    remove(label);
                                    continue;
                                }
                            }
                            else if (param
                                    .equalsIgnoreCase("PrintServer.ntp.enableDST"))
                            {
                                comp_enableDST = (JComponent) components
                                        .get(param);
                                add(comp_enableDST, gbc);
                                // Covers the order in which enableDSTV1 was laid out first.
                                // modeComboBox is set whenever comp_enableDSTV1 is, so Automatic
                                // checks and locks the checkbox here.
                                if (comp_enableDSTV1 != null
                                        && modeComboBox.getSelectedIndex() == 0)
                                {
                                    ((ControlFactory.VMCheckBoxControl) comp_enableDST)
                                            .setCurrentValue(new StringElem("true"));
                                    ((ControlFactory.VMCheckBoxControl) comp_enableDST)
                                            .setEnabled(false);
                                }
                            }
                            else if (param
                                    .equalsIgnoreCase("PrintServer.ntp.enableDSTV2"))
                            {
                                if (!components
                                        .containsKey("PrintServer.ntp.enableDST"))
                                {
                                    comp_enableDSTV2 = (JComponent) components
                                            .get(param);
                                    add(comp_enableDSTV2, gbc);
                                }
                                else
                                {
                                    // enableDSTV2 is left out whenever enableDST exists, and count
                                    // does not advance.
                                    comp_enableDSTV2 = null;
                                    continue;
                                }
                            }
                            else
                            {

                                JComponent component = (JComponent) components.get(param);

                                // A control with no minimum height loses its label, yet its row
                                // still advances count.
                                if (component.getMinimumSize().getHeight() == 0)
                                {
                                    label.setPreferredSize(new Dimension(0, 0));
                                    remove(label);
                                }

                                // The help and support text keys are looked up under
                                // SettingsPanel.settings.<param> in _core.
                                boolean hasHelpID = _core
                                        .containsKey("SettingsPanel.settings."
                                                + param + ".helpID");
                                boolean hasSupportText = _core
                                        .containsKey("SettingsPanel.settings."
                                                + param + ".supportText");

                                if (!hasHelpID && !hasSupportText)
                                {
                                    add(component, gbc);
                                }
                                else
                                {
                                    // The control, an optional help button and optional support
                                    // text share a sub-panel, placed left to right with 7 pixels
                                    // between them.
                                    JPanel panel = new JPanel(new GridBagLayout());
                                    panel.setBackground(Color.white);
                                    GridBagConstraints panelGBC = new GridBagConstraints();
                                    panelGBC.anchor = GridBagConstraints.NORTHWEST;
                                    panelGBC.insets = new Insets(0, 0, 0, 7);
                                    panelGBC.gridx = 0;
                                    panelGBC.gridy = 0;
                                    panelGBC.weightx = 0.0;

                                    // Create a panel for the control, help
                                    // button and support text.

                                    panel.add(component, panelGBC);

                                    if (hasHelpID)
                                    {
                                        String helpID = _core
                                                .getValue("SettingsPanel.settings."
                                                        + param + ".helpID");
                                        MVPHelpButton helpButton = new MVPHelpButton(
                                                component, helpID);
                                        helpButton.setBackground(Color.white);

                                        // The help button takes the sub-panel's spare width. The
                                        // support text keeps that weight when there is a help
                                        // button, and weight 0 otherwise.
                                        panelGBC.gridx++;
                                        panelGBC.weightx = 1.0;

                                        panel.add(helpButton, panelGBC);
                                    }

                                    if (hasSupportText)
                                    {
                                        String text = _core
                                                .getValue("SettingsPanel.settings."
                                                        + param + ".supportText");
                                        MVPLabel textLabel = new MVPLabel(text);
                                        textLabel.setBackground(Color.white);

                                        panelGBC.gridx++;
                                        panel.add(textLabel, panelGBC);
                                    }

                                    add(panel, gbc);
                                }

                            }

                            // Advanced only for rows that were laid out, which keeps it in step
                            // with rows.
                            count++;
                        }
                    }
                    // Needed because the components were added after the panel may already have
                    // been shown.
                    revalidate();
                    repaint();
                }
            });
    }

    /**
     * Synchronizes the settings amongst this panel, the Agent, and the server.
     * 
     * @param listener
     *            Object to receive progress events.
     */
    public void synchronize(SynchronizationListener listener)
    {
        // After the superclass has synchronized, the checkbox is unlocked for any mode other than
        // Automatic, including a four-entry list with nothing selected.
        super.synchronize(listener);

        if (modeComboBox != null && comp_enableDST != null
                && modeComboBox.getSelectedIndex() != 0)
        {
            ((ControlFactory.VMCheckBoxControl) comp_enableDST).setEnabled(true);
        }
        else if (comp_enableDST != null)
        {
            ((ControlFactory.VMCheckBoxControl) comp_enableDST).setEnabled(false);
        }
        // Marks the panel clean after the checkbox state has been restored.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
}
