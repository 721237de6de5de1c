package com.dranotia.markvision.widget.a12y;

import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * This class is an abstraction of methods needed to support accessibility information.
 */
public abstract class AccessibilityHelper {
    /**
     * The static variable LABELS gets the bundle of labels from the "Label" resource.
     */
    static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

    /**
     * Sets the accessibility information for the {@code JComponent} passed in as the
     * {@code component} parameter using information that is in the labels.properties file such as
     * the mnemonic, accelerator, tooltip, and accessible description.
     * 
     * @param labelProperty the name prefix of various properties for the given component.
     * @param mnemonicAndDisplayIndex whether to set the mnemonic and display index.
     * @param component the component to update with the associated accessibility information.
     */
    public void setAccessibleInfo(String labelProperty, boolean mnemonicAndDisplayIndex,
            JComponent component) {
        if (mnemonicAndDisplayIndex) {
            setMnemonic(labelProperty, component);
        } else {
            notSettingMnemonic(component);
        }

        setToolTip(labelProperty, setAccelerator(labelProperty, component), component);

        setAccessibleDescription(labelProperty, component);

        setAccessibleName(labelProperty, component);
    }

    /**
     * Implementation of how mnemonics are handled.
     * 
     * @param labelProperty the name prefix of various properties for the given component.
     * @param component the component to be updated.
     */
    public abstract void setMnemonic(String labelProperty, JComponent component);

    /**
     * Sets the accelerator for the {@code JComponent} passed in as the {@code component}
     * parameter for the labelProperty which is the first part of the key in the
     * labels.properties file. The accelerator is a key or key combination, like Ctrl+P,
     * that invokes the action associated with a component. The accelerator value is a
     * {@code KeyStroke} description such as "&lt;modifier&gt; &lt;key&gt;".
     * @param labelProperty the name prefix of various properties for the given component.
     * @param component the component to be updated.
     * @return A String representing the formatted version of the accelerator for a button under a
     *         Windows look and feel; otherwise null.
     */
    @SuppressWarnings("serial")
    public String setAccelerator(String labelProperty, JComponent component) {
        final String key = labelProperty;

        String accelerator = getString(labelProperty, "Accelerator");

        if (accelerator != null) {
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;

                KeyStroke keyStroke = KeyStroke.getKeyStroke(accelerator);
                menuItem.setAccelerator(keyStroke);
                accelerator = null;
            } else if (component instanceof AbstractButton) {
                final AbstractButton button = (AbstractButton) component;

                KeyStroke keyStroke = KeyStroke.getKeyStroke(accelerator);
                button.getInputMap(AbstractButton.WHEN_IN_FOCUSED_WINDOW).put(keyStroke,
                        key + "Accelerator");

                button.getActionMap().put(key + "Accelerator",
                        new AbstractAction(key + "Accelerator") {
                            @Override
                            public void actionPerformed(ActionEvent evt) {
                                button.doClick();
                            }
                        });

                if (UIManager.getLookAndFeel().getName().startsWith("Win")) {
                    StringBuffer buffer = new StringBuffer(accelerator.replace(' ', '+'));

                    buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));
                    buffer.insert(0, " (");
                    buffer.insert(buffer.length(), ")");

                    accelerator = buffer.toString();
                } else {
                    accelerator = null;
                }
            } else {
                accelerator = null;
            }
        }

        return accelerator;
    }

    /**
     * Sets the tool tip text for the {@code JComponent} passed in as the {@code component}
     * parameter using the previously gathered text for the tool tip.
     * 
     * @param labelProperty the name prefix of various properties for the given component.
     * @param accelerator the accelerator associated with this component.
     * @param component the component to be updated.
     */
    public void setToolTip(String labelProperty, String accelerator, JComponent component) {
        String toolTip = getString(labelProperty, "ToolTip");

        if (toolTip != null) {
            if (accelerator != null) {
                toolTip = toolTip + accelerator;
            }

            component.setToolTipText(toolTip);
        }
        // Set a tool tip to contain the accelerator, if one is provided and no tool tip was found
        else if (accelerator != null) {
            component.setToolTipText(accelerator);
        }
    }

    /**
     * Sets the accessible description for the {@code JComponent} passed in as the
     * {@code component} parameter.
     * 
     * @param labelProperty the name prefix of various properties for the given component.
     * @param component the component to be updated with an accessible description.
     */
    public void setAccessibleDescription(String labelProperty, JComponent component) {
        String accessibleDescription = getString(labelProperty, "AccessibleDescription");

        if (accessibleDescription != null) {
            component.getAccessibleContext().setAccessibleDescription(accessibleDescription);
        }
    }

    /**
     * Sets the accessible name for the {@code JComponent} passed in as the
     * {@code component} parameter.
     * 
     * @param labelProperty the name prefix of various properties for the given component.
     * @param component the component to be updated with an accessible name.
     */
    public void setAccessibleName(String labelProperty, JComponent component) {
        String accessibleDescription = getString(labelProperty, "AccessibleName");

        if (accessibleDescription != null) {
            component.getAccessibleContext().setAccessibleName(accessibleDescription);
        }
    }

    /**
     * This is a utility method that takes care of the issue of the property being empty or
     * marked with "***", in which case it will return null.
     * 
     * @param labelBaseKey the first part of the key.
     * @param propertyAbbrev second part of key name.
     * 
     * @return value associated with the key.
     */
    String getString(String labelBaseKey, String propertyAbbrev) {
        String string = null;

        if (labelBaseKey != null) {
            string = LABELS.getString(labelBaseKey + propertyAbbrev).trim();

            if ("".equals(string)) {
                string = null;
            } else if (string.startsWith("***") || string.endsWith("***")) {
                string = null;
            }
        }

        return string;
    }

    /**
     * Get the label on component.
     * 
     * @param component the component to be updated.
     * @return A String object of the component label.
     */
    String getComponentLabel(JComponent component) {
        String label = "";

        if (component instanceof AbstractButton) {
            label = ((AbstractButton) component).getText();
        } else if (component instanceof JLabel) {
            label = ((JLabel) component).getText();
        }

        return label;
    }

    /**
     * Set the label on component.
     * 
     * @param component the component to be updated.
     * @param label the label for the component.
     */
    void setComponentLabel(JComponent component, String label) {
        if (component instanceof MVPLabel) {
            ((MVPLabel) component).superSetText(label);
        } else if (component instanceof JLabel) {
            ((JLabel) component).setText(label);
        } else if (component instanceof MVPButton) {
            ((MVPButton) component).superSetText(label);
        } else if (component instanceof MVPCheckBox) {
            ((MVPCheckBox) component).superSetText(label);
        } else if (component instanceof MVPRadioButton) {
            ((MVPRadioButton) component).superSetText(label);
        } else {
            ((AbstractButton) component).setText(label);
        }
    }

    /**
     * Set the mnemonic character on component.
     * 
     * @param component the component to be updated.
     * @param mnemonic A char representing the mnemonic character.
     */
    void setComponentMnemonic(JComponent component, char mnemonic) {
        if (component instanceof AbstractButton) {
            ((AbstractButton) component).setMnemonic(mnemonic);
        } else if (component instanceof JLabel) {
            ((JLabel) component).setDisplayedMnemonic(mnemonic);
        }
    }

    /**
     * Set mnemonic index on component.
     * 
     * @param component the component to be updated.
     * @param mnemonicIndex the index of the mnemonic character for the component.
     */
    void setComponentMnemonicIndex(JComponent component, int mnemonicIndex) {
        try {
            if (component instanceof AbstractButton) {
                ((AbstractButton) component).setDisplayedMnemonicIndex(mnemonicIndex);
            } else if (component instanceof JLabel) {
                ((JLabel) component).setDisplayedMnemonicIndex(mnemonicIndex);
            }
        } catch (IllegalArgumentException e) {
            // Ignore - the index is out of range for the component's label.
        }
    }

    /**
     * Generally, this method implements a mnemonic-setting free accessibility setting. If the implementation
     * needs to do something there, it must override this method.
     * @param component the component associated with this label resource.
     */
    void notSettingMnemonic(JComponent component) {
        // do nothing by default.
    }

    /**
     * Parses the text of a UI element's label looking for a comma followed by a number. This number is the index of
     * character that is intended to be the label's mnemonic character.
     * 
     * @param label The entire text of a UI element's label.
     * 
     * @return The index of the mnemonic character if it is specified and valid. Otherwise -1 is returned.
     */
    int extractMnemonicDisplayIndex(String label) {
        int indexCommaPos = label.indexOf(',');

        if (indexCommaPos != -1) {
            try {
                indexCommaPos = Integer.parseInt(label.substring(indexCommaPos + 1));
            } catch (NumberFormatException e) {
                indexCommaPos = -1;
            }
        }

        return indexCommaPos;
    }
}
