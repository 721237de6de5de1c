package com.dranotia.clientui.device.settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Implementation of TableCellEditor that wraps a JComponent.
 * This cell editor is non-transitional, so stopCellEditing is
 * always true.
 */
public abstract class SettingsCellEditor extends JPanel implements TableCellEditor
{
    /**
     * List of CellEditorListeners registered with this class
     **/
    protected List _listeners;

    /**
     * Constructor.
     * Initialize the listeners list.
     **/
    protected SettingsCellEditor()
    {
        // BorderLayout lets the wrapped component fill the whole cell.
        _listeners = new LinkedList();
        setLayout(new BorderLayout());
        setBackground(Color.white);
    }

    /**
     * Construct a Component from the argument.
     * @param c the javax.swing.JComponent.
     **/
    protected SettingsCellEditor(JComponent c)
    {
        this();
        // The wrapped component must be child 0; isCellEditable and toString read getComponent(0),
        // so a subclass using the no-arg constructor has to add one first.
        add(c, BorderLayout.CENTER);
    }
    
    /**
     * Returns the String of the value that will be exported.
     */
    public abstract String getExportString();

    /**
     * Add an object to the listeners list.
     *
     * @param cel the listener to add
     **/
    public void addCellEditorListener(CellEditorListener cel)
    {
        _listeners.add(cel);
    }

    /**
     * Notifies all listeners that editing was canceled.
     **/
    public void cancelCellEditing()
    {
        ChangeEvent ce = new ChangeEvent(this);
        // Iterates over a clone so a listener can remove itself during notification without a
        // ConcurrentModificationException; the cast needs _listeners to stay a LinkedList.
        for (Iterator iter = ((List) ((LinkedList) _listeners).clone()).iterator(); iter.hasNext();)
            ((CellEditorListener) iter.next()).editingCanceled(ce);
    }

    /**
     * Calculated value of the cell.
     * @return this
     **/
    public Object getCellEditorValue()
    {
        // The table receives this editor itself as the cell value.
        return this;
    }

    /**
     * self-editing
     * @return this
     **/
    public Component getTableCellEditorComponent(JTable table,
					Object value,
					boolean isSelected,
					int row,
					int column)
    {
        return this;
    }

    /**
     * The cell is editable if the wrapped component, or any of its children,
     * has an Editable client property that is true.
     **/
    public boolean isCellEditable(EventObject anEvent)
    {
        // A property on child 0 decides on its own, even when false; only when it is absent are
        // that child's direct children checked, one level deep.
        JComponent c = (JComponent) getComponent(0);
        Boolean editable = (Boolean) c.getClientProperty("Editable");
        if (editable != null)
            return editable.booleanValue();
        else {
            // Look at the components in the panel and enable if any one of
            // them has an Editable property that is true.
            for (int i = 0; i < c.getComponentCount(); i++) {
                Boolean e = (Boolean) ((JComponent) c.getComponent(i))
                        .getClientProperty("Editable");
                if (e != null && e.booleanValue())
                    return true;
            }
            return false;
        }
    }

    /**
     * Remove an object from the listeners list.
     *
     * @param cel the listener to remove
     **/
    public void removeCellEditorListener(CellEditorListener cel)
    {
        _listeners.remove(cel);
    }

    /**
     * Set the enabled state of the component and sub components.
     *
     * @param be A <code>boolean</code>; when true, the component is enabled,
     *           and when false, the component is not enabled.
     */
    public void setEnabled(boolean be)
    {
        super.setEnabled(be);
        // Reaches direct children only, not deeper descendants.
        for (int i = 0; i < getComponentCount(); i++)
            getComponent(i).setEnabled(be);
    }

    /**
     * Set the background color for the component and sub components.
     * @param color A <code>Color</code> representing the background color.
     */
    public void setBackground(Color color)
    {
        super.setBackground(color);
	// Called from the constructor before any child is added, so the loop then runs zero times.
	int c=getComponentCount();
        for (int i = 0; i < c; i++) 
            getComponent(i).setBackground(color);
    }

    /**
     * Set the font for the component and sub components.
     * @param font A <code>Font</code>.
     */
    public void setFont(Font font)
    {
        super.setFont(font);
        for (int idx = 0, end = getComponentCount(); idx < end; idx++) 
            getComponent(idx).setFont(font);
    }


    /**
     * Set the foreground color for the component and sub components.
     * @param color A <code>Color</code> representing the foreground color.
     */
    public void setForeground(Color color)
    {
        super.setForeground(color);
        for (int i = 0; i < getComponentCount(); i++)
            getComponent(i).setForeground(color);
    }

    // see interface definition
    public boolean shouldSelectCell(EventObject anEvent)
    {
        return true;
    }

    /**
     * Notifies all listeners that editing was stopped.
     **/
    public boolean stopCellEditing()
    {
        ChangeEvent ce = new ChangeEvent(this);
        for (Iterator iter = ((List) ((LinkedList) _listeners).clone()).iterator(); iter.hasNext();)
            ((CellEditorListener) iter.next()).editingStopped(ce);
        // Editing is never refused; listeners are told it stopped and true is returned.
        return true;
    }

    /**
     * Debug
     * @return the String of the wrapped component
     **/
    public String toString()
    {
        return getComponent(0).toString();
    }

}
