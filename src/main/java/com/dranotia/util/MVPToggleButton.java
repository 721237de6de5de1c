/*
 * A JToggleButton subclass whose eight constructors each forward their arguments unchanged to the
 * matching JToggleButton constructor; it adds no fields, listeners or overrides, so it behaves as
 * its superclass does.
 */
package com.dranotia.util;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/** 
 * A replacement for JToggleButton.
 *
 * @see javax.swing.JToggleButton
 */
public class MVPToggleButton extends JToggleButton
{
    /**
     * The no-argument form yields a button with no text or icon that starts unselected.
     */
    public MVPToggleButton()
    {
        super();
    }

    public MVPToggleButton(Icon icon)
    {
        super(icon);
    }

    public MVPToggleButton(Action a)
    {
        super(a);
    }

    public MVPToggleButton(Icon icon, boolean selected)
    {
        super(icon, selected);
    }

    public MVPToggleButton(String text)
    {
        super(text);
    }

    public MVPToggleButton(String text, boolean selected)
    {
        super(text, selected);
    }

    public MVPToggleButton(String text, Icon icon)
    {
        super(text, icon);
    }

    public MVPToggleButton(String text, Icon icon, boolean selected)
    {
        super(text, icon, selected);
    }
}
