/*
 * Cell editor that uses the cell's own renderer component as the editor and reports the value held
 * by that component. getTableCellEditorComponent stores the cell value. getCellEditorValue later
 * reads a combo box's selection, a text field's text or a check box's state from it, and returns
 * any other value unchanged. Registered listeners are told when editing stops or is cancelled.
 */
package com.dranotia.clientui.device.printer.storage;

import java.awt.Component;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CustomTableCellEditor implements TableCellEditor
{
    Object          _value;
    LinkedList      _listeners = new LinkedList();

    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int col)
    {
        // Kept so getCellEditorValue can read the edited state from the same object later.
        _value = value;
        
        TableCellRenderer r = table.getCellRenderer(row, col);
        // Reuses the column's renderer with hasFocus forced true; with CustomTableCellRenderer a
        // component value comes back as itself, so edits land on that component directly.
        return r.getTableCellRendererComponent(table, value, isSelected, true, row, col);
    }
    
    public boolean isCellEditable(EventObject anEvent)
    {
        // Every cell counts as editable for any event.
        return true;
    }
    
    public Object getCellEditorValue()
    {
        if (_value instanceof JComboBox)
            return ((JComboBox)_value).getSelectedItem();
        
        else if (_value instanceof JTextField)
            return ((JTextField)_value).getText();
            
        else if (_value instanceof JCheckBox)
            return new Boolean(((JCheckBox)_value).isSelected());

        return _value;
    }

    public void           addCellEditorListener(CellEditorListener l)
    {
        _listeners.add(l);
    }


    public boolean        shouldSelectCell(EventObject anEvent)
    {
        return true;
    }

    public boolean        stopCellEditing()
    {
        ChangeEvent chEvt = new ChangeEvent(this);
        // Iterates over a copy, so a listener that removes itself during the callback does not
        // disturb the loop.
        for (Iterator iter = ((LinkedList)_listeners.clone()).iterator(); iter.hasNext(); )
            ((CellEditorListener)(iter.next())).editingStopped(chEvt);

        // Always reports success; no validation runs before stopping.
        return true;
    }

    public void           cancelCellEditing()
    {
        ChangeEvent chEvt = new ChangeEvent(this);
        // Uses a copy of the listener list for the same reason as stopCellEditing.
        for (Iterator iter = ((LinkedList)_listeners.clone()).iterator(); iter.hasNext(); )
            ((CellEditorListener)(iter.next())).editingCanceled(chEvt);
    }

    public void           removeCellEditorListener(CellEditorListener l)
    {
        _listeners.remove(l);
    }

}
