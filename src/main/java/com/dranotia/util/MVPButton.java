package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JButton whose setText takes a label lookup id and shows the string found for it.
 * setTextLiteral and superSetText show text as given. Trace messages are built only when trace
 * logging is on.
 */
public class MVPButton extends JButton
{
   /** Logger for the GUI application.*/
    private static final Log LOG = LogFactory.getLog(MVPButton.class);

    public static final int REGULAR_BUTTON = 0;

    public static final int DEFAULT_BUTTON = 1;

    public static final int CANCEL_BUTTON = 2;

    /**
     * A combination of DEFAULT_BUTTON and CANCEL_BUTTON.
     */
    public static final int DEFAULT_AND_CANCEL_BUTTON = 3;

    public static final int PLAIN_BUTTON = 4;

    private static final LabelResource LABELS = LabelResourceManager
            .getLabelResource("Label");

    /**
     * Always one of the five type constants, because getVerifiedType maps any other value to
     * REGULAR_BUTTON.
     */
    private int _buttonType;

    private String _labelLookUpId;

    /**
     * True only while text is being set from an Action.
     */
    private boolean _relatedToAction;

    /**
     * Basic no parameter constructor.
     */
    public MVPButton()
    {

        // With a null lookup id, update sets neither text nor accessible info.
        this(null, null, REGULAR_BUTTON);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton() - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param type one of the above mentioned types
     */

    public MVPButton(int type)
    {

        this(null, null, type);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(type = " + type + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param icon the Icon the button is to display
     */

    public MVPButton(Icon icon)
    {

        this(null, icon, REGULAR_BUTTON);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(icon = " + icon + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param icon the Icon the button is to display
     * @param accessibleLookUpId the label used to retrieve the accessible description
     */
    public MVPButton(Icon icon, String accessibleLookUpId)
    {
        // update skipped the accessible info because the lookup id is null, so it is set here from
        // accessibleLookUpId.
        this(null, icon, REGULAR_BUTTON);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(icon = " + icon + ", accessibleLookUpId = " + accessibleLookUpId + ") - start" );
        }
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(
                accessibleLookUpId, false, this);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton() - end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param icon the Icon the button is to display
     * @param type one of the above mentioned types
     */

    public MVPButton(Icon icon, int type)
    {

        this(null, icon, type);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(icon = " + icon + ", type = " + type + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param labelLookUpId The label look up id to use for determing the text of this button
     */

    public MVPButton(String labelLookUpId)
    {

        this(labelLookUpId, null, REGULAR_BUTTON);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(labelLookUpId = " + labelLookUpId + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param labelLookUpId The label look up id to use for determing the text
     *            of this button
     * @param type one of the above mentioned types
     */

    public MVPButton(String labelLookUpId, int type)
    {

        this(labelLookUpId, null, type);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(labelLookUpId = " + labelLookUpId + ", type = " + type
                + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton that supports setting the Action using the
     * setAction( Action a ) method.
     * 
     * @param a The Action to attach to the button
     */

    public MVPButton(Action action)
    {

        this(action, REGULAR_BUTTON);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(a = " + action + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton that supports setting the Action using the
     * setAction( Action a ) method.
     * 
     * @param a The Action to attach to the button
     * @param type one of the above mentioned types;
     */

    public MVPButton(Action action, int type)
    {

        // Buttons other than regular ones get no mnemonic from the Action.
        _buttonType = getVerifiedType(type);

        // Unlike the other constructors, this one does not chain to the main constructor, so no
        // focus listener is added and _labelLookUpId stays null.
        if (_buttonType != REGULAR_BUTTON)
        {
            // This changes the Action itself, so every component sharing that Action loses the
            // mnemonic.
            action.putValue(Action.MNEMONIC_KEY, null);
        }

        // Set the flag so the text comes from the Action while it is being set.
        _relatedToAction = true;

        // configurePropertiesFromAction passes the Action's name to setText, which takes it as
        // literal text here. For example, an Action named "Save" shows "Save" rather than the
        // label looked up for "Save".
        setAction(action);

        // Once the action is set, setText goes back to label lookups.
        _relatedToAction = false;
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(a = " + action + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param labelLookUpId The label look up id to use for determing the text
     *            of this button
     * @param icon the Icon the button is to display
     */

    public MVPButton(String labelLookUpId, Icon icon)
    {

        this(labelLookUpId, icon, REGULAR_BUTTON);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(labelLookUpId = " + labelLookUpId + ", icon = " + icon
                + ") - start/end" );
        }
    }

    /**
     * Creates a new MVPButton
     * 
     * @param labelLookUpId The label look up id to use for determing the text
     *            of this button
     * @param icon the Icon the button is to display
     * @param type one of the above mentioned types
     */

    public MVPButton(String labelLookUpId, Icon icon, int type)
    {

        // With null text the superclass sets no text. update sets it from the lookup id below.
        super(null, icon);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton(labelLookUpId = " + labelLookUpId + ", icon = " + icon
                + ", type = " + type + ") - start" );
        }
        _labelLookUpId = labelLookUpId;

        // A disabled button that receives focus passes it on to the next component.
        addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent fe)
            {
                if( LOG.isTraceEnabled() )
                {
                    LOG.trace( "focusGained(fe = " + fe + ") - start" );
                }

                if (isEnabled() == false)
                {
                    transferFocus();
                }
                if( LOG.isTraceEnabled() )
                {
                    LOG.trace( "focusGained() - end" );
                }
            }

        });

        // Must be set before update, which tells the accessibility helper whether the button is
        // regular.
        _buttonType = getVerifiedType(type);

        update();
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "MVPButton() - end" );
        }
    }

    /**
     * Sets the text of the button.
     * 
     * @param labelLookUpId label lookup identifier
     */
    public void setText(String labelLookUpId)
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "setText(labelLookUpId = " + labelLookUpId + ") - start" );
        }

        if (_relatedToAction == false)
        {
            // If this is not a button tied to an action then it can of course
            // be changed.
            if (labelLookUpId != null)
            {
                _labelLookUpId = labelLookUpId;
                update();
            }
            else
            {
                // Clears the text but keeps the previous lookup id, so a later update, for example
                // from setType, shows the old label again.
                super.setText(null);
            }
        }
        else
        {
            // While the action is being set, its text is used as is.
            super.setText(labelLookUpId);
        }
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "setText() - end" );
        }
    }

    /**
     * Calls JButton.setText(String)
     * 
     * @param text
     */
    public void superSetText(String text)
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "superSetText(text = " + text + ") - start" );
        }
        // Unlike setTextLiteral, this passes null through, which clears the text.
        super.setText(text);
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "superSetText() - end" );
        }
    }

    /**
     * Sets the raw text without a label lookup; null is ignored.
     * @param text
     */
    public void setTextLiteral(String text)
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "setTextLiteral(text = " + text + ") - start" );
        }
        if (text != null)
        {
            // The lookup id is not changed, so a later update replaces this text with the
            // looked-up label.
            super.setText(text);
        }
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "setTextLiteral() - end" );
        }
    }

    /**
     * Sets the button type of this MVPButton
     * 
     * @param type One of the following type:
     *        MVPButton.REGULAR_BUTTON, MVPButton.DEFAULT_BUTTON,
     *        MVPButton.CANCEL_BUTTON, MVPButton.DEFAULT_AND_CANCEL_BUTTON And
     *        MVPButton.PLAIN_BUTTON
     */
    public void setType(int type)
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "setType(type = " + type + ") - start" );
        }

        _buttonType = getVerifiedType(type);

        // Before the button is added, addNotify sets the default button.
        if ((_buttonType == DEFAULT_BUTTON || _buttonType == DEFAULT_AND_CANCEL_BUTTON)
                && getParent() != null)
        {
            // Only reached once the button has a parent, which must be a JComponent. Before that,
            // addNotify sets the default button.
            JRootPane rootPane = ((JComponent) getParent()).getRootPane();
            if (rootPane != null)
            {
                rootPane.setDefaultButton(this);
            }
        }

        update();
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "setType() - end" );
        }
    }

    public void addNotify()
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "addNotify() - start" );
        }

        super.addNotify();

        // Runs after super.addNotify, so the button is in the hierarchy. Each time it is added, it
        // becomes the default button of its root pane again.
        if (_buttonType == DEFAULT_BUTTON || _buttonType == DEFAULT_AND_CANCEL_BUTTON)
        {
            ((JComponent) getParent()).getRootPane().setDefaultButton(this);
        }

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "addNotify() - end" );
        }
    }

    /**
     * Automatically called at initialization. Sets the text on the button to
     * the Message at the location pointed to by the labelLookUpId parameter.
     */
    protected void update()
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "update() - start" );
        }

        // With a null lookup id, both the text and the accessible info are left as they are.
        if (_labelLookUpId != null)
        {
            super.setText(LABELS.getString(_labelLookUpId));
            boolean regular = false;
            if (_buttonType == REGULAR_BUTTON)
            {
                regular = true;
            }
            AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(_labelLookUpId,
                    regular, this);
        }
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "update() - end" );
        }
    }

    /**
     * Makes sure that one of the acceptable types is being used
     * 
     * @param type The potential type
     * @return The type passed in if valid. REGULAR_BUTTON otherwise
     */
    protected int getVerifiedType(int type)
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "getVerifiedType(type = " + type + ") - start" );
        }

        int returnint = 0;
        // For example, 7 and -1 both give REGULAR_BUTTON.
        switch (type)
        {
        case DEFAULT_BUTTON:
        case CANCEL_BUTTON:
        case DEFAULT_AND_CANCEL_BUTTON:
        case PLAIN_BUTTON:
            returnint = type;
            break;
        default:
            returnint = REGULAR_BUTTON;
        }
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "getVerifiedType() - end - return value = " + returnint );
        }
        return returnint;
    }

    protected void configurePropertiesFromAction(Action a)
    {

        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "configurePropertiesFromAction(a = " + a + ") - start" );
        }

        // The superclass runs first, so its settings are in place before the accelerator binding
        // is added.
        boolean relatedToAction = _relatedToAction;
        _relatedToAction = true;
        try
        {
            super.configurePropertiesFromAction(a);
        }
        finally
        {
            _relatedToAction = relatedToAction;
        }

        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        KeyStroke[] keys = inputMap.keys();
        if (keys != null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                if ("Accelerator".equals(inputMap.get(keys[i])))
                {
                    inputMap.remove(keys[i]);
                }
            }
        }

        if (a != null)
        {
            Object accelerator = a.getValue(AbstractAction.ACCELERATOR_KEY);
            if (accelerator != null)
            {
                // Bound in the focused window's input map, so the key clicks the button whenever
                // its window has focus, not only when the button does. The value must be a
                // KeyStroke.
                getInputMap(WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) accelerator,
                        "Accelerator");
                getActionMap().put("Accelerator", new AbstractAction("Accelerator")
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        if( LOG.isTraceEnabled() )
                        {
                            LOG.trace( "actionPerformed(ae = " + ae + ") - start" );
                        }

                        // doClick shows the press and fires the button's action listeners,
                        // including the Action.
                        doClick();
                        if( LOG.isTraceEnabled() )
                        {
                            LOG.trace( "actionPerformed() - end" );
                        }
                    }
                });
            }

        }
        if( LOG.isTraceEnabled() )
        {
            LOG.trace( "configurePropertiesFromAction() - end" );
        }
    }

    protected void actionPropertyChanged(Action action, String propertyName)
    {
        boolean relatedToAction = _relatedToAction;
        _relatedToAction = true;
        try
        {
            super.actionPropertyChanged(action, propertyName);
        }
        finally
        {
            _relatedToAction = relatedToAction;
        }
    }

}
