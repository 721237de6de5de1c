package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import core.Element;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.JPanel;

/**
 * Base class for any element that needs to appear in the picklist
 */
public abstract class Control extends MVPanel implements ActionListener 
{
    /** The target for the control */
    String _target;
    /** The subparam for the control */
    String _subParam;
    /** Set once the control's value has been changed. */
    boolean _dirty = false;
    /** Indicates if the control has been initialized with a value yet. */
    boolean _initialized = false; 
    /** Action listeners notified when the control's value changes. */
    LinkedList _listeners = new LinkedList();
    /** Accessible context for this control */
    AccessibleContext _accessibleContext = null;
    /** List of event listeners watching primary controls */
    Vector _controlListeners = new Vector(2);

    /**
     * No arg constructor needed for building an object dynamically
     */
    protected Control()
    {
        // This form has no conduit and is marked not editable. The two-argument constructor chains
        // here and then sets Editable to true.
        super(null);
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setBackground(Color.white);
        putClientProperty("Editable", new Boolean(false));
    }

    /**
     * Constructor to create a control object with a target value.
     * @param target The target of the setting for this control.
     * @param subParam The subParam for this control on the parent panel.
     */
    protected Control(String target, String subParam)
    {
        this();
        _target = target;
        _subParam = subParam;
        putClientProperty("Editable", new Boolean(true));
    }

    /** Constructor that passes through an OutputConduit */
    protected Control(OutputConduit conduit)
    {
        // This constructor skips the left flow layout, white background and Editable property that
        // the no-argument constructor sets.
        super(conduit);
    }
    
    /** Marks control as dirty and initialized and notifies the listeners. */
    public void actionPerformed(ActionEvent e)
    {
        // Both flags are set before any listener runs, so listeners already see the control as
        // changed and initialized.
        _dirty = true;
        _initialized = true;
        
        // Loop through all the listeners and notify
        ListIterator iter = _listeners.listIterator();
        // Listeners run in registration order. One added twice is notified twice, and
        // removeListener() drops only the first copy.
        while (iter.hasNext())
           ((ActionListener)iter.next()).actionPerformed(e);
    }

    /**
     * Allow someone to register for notifications on this object when the setting changes.
     */
    public void addListener(ActionListener listener)
    {
        _listeners.add(listener);
    }
    
    
    /** Returns the AccessibleContext associated with this component. */
    public AccessibleContext getAccessibleContext()
    {
        // Built once and reused, so name changes always reach onSetAccessibleName() through the
        // same object.
        if (_accessibleContext == null)
            _accessibleContext = new AccessibleControl();
        return _accessibleContext;
    }

    /**
     * Gets the current value of the control
     */    
    public Element getCurrentValue() { return null; }        
    
    /**
     * Gets the updated settings from each control in a standard way for the picklist to understand how to build data
     * @param ht The hashtable to fill
     * @param map maps of data in the control
     */
    public abstract void getUpdatedSettings( Hashtable ht, HashMap map );
    
    /**
     * Indicates if the control has been initialized with a value yet.
     *
     * @return <code>true</code> if the control has been initialized with a value yet; <code>false</code> otherwise.
     */
    public boolean isInitialized()
    {
        return _initialized; 
    }
    
    /**
     * Stop watching the object for notifications.
     */
    public void removeListener(ActionListener listener)
    {
        _listeners.remove(listener);
    }
    
    /**
     * Provides a way to change the background color for a panel and all of its child components.
     *
     * @param color The new background color for this panel.
     */
    public void setBackground(Color color)
    {
        super.setBackground(color);
        // Only direct children are updated, and only those present now. Children added later keep
        // their own colour. The same holds for setEnabled, setFont and setForeground.
        for (int counter = 0; counter < getComponentCount(); counter++)
        {
            getComponent(counter).setBackground(color);
        }
    }
    
    /**
     * Sets the current value of the control. Does nothing by default.
     */    
    public void setCurrentValue(Element e) {}
        
   
    /**
     * Modifies the Enabled state for this panel and all components contained
     * within the panel.
     *
     * @param enabled boolean value that represents the Enabled state for this
     *                panel and all components contained within it.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        for (int counter = 0; counter < getComponentCount(); counter++)
        {
            getComponent(counter).setEnabled(enabled);
        }
    }

    /**
     * Provides a way to change the font for a panel and all of its child components.
     *
     * @param font The new font for this panel.
     */
    public void setFont(Font font)
    {
        super.setFont(font);
        for (int counter = 0; counter < getComponentCount(); counter++)
        {
            getComponent(counter).setFont(font);
        }
    }

    /**
     * Provides a way to change the foreground color for a panel and all of its child components.
     *
     * @param color The new foreground color for this panel.
     */
    public void setForeground(Color color)
    {
        super.setForeground(color);
        for (int counter = 0; counter < getComponentCount(); counter++)
        {
            getComponent(counter).setForeground(color);
        }
    }

    /**
     * Registers a listener that watches for control changes that are the result of primary key's being used.
     */
    public void addPrimaryControlListener(ControlListener listener)
    {
        // The Vector accepts duplicates. A listener added twice stays registered until it is
        // removed twice.
        _controlListeners.add(listener);
    }

    /**
     * Removes a listener watching for primary keys.
     */
    public void removePrimaryControlListener(ControlListener listener)
    {
        _controlListeners.remove(listener);
    }

    /** Does nothing. Can be used to trap the setAccessibleName() method. */
    protected void onSetAccessibleName(String name)
    {
    }

    /**
     * Accessible context that passes accessible name changes on to the control.
     */
    protected class AccessibleControl extends JPanel.AccessibleJPanel
    {
        /**
         * Constructor.
         */
        protected AccessibleControl()
        {
        }
        
        /**
         * Sets the accessible name for this object.
         *
         * @param newName A <code>String</code> object representing the
         *                new name for the object.  If <code>null</code>,
         *                the default value is used.
         */
        public void setAccessibleName(String newName)
        {
            super.setAccessibleName(newName);
            // The standard name is stored first, then subclasses get the hook. The default hook
            // does nothing.
            onSetAccessibleName(newName);
        }
    }
}
