/*
 * Draws a cell value that is itself a component, such as a check box, as that component and draws
 * other values with the default renderer; in both cases the component follows the table's enabled
 * state.
 */
package com.dranotia.clientui.device.printer.storage;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object object,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component comp;
		
		if (object instanceof Component)
		{
			// use the component itself instead of letting the default renderer convert it
			comp = (Component)object;
		}
		else
		{
			// Focus is passed as false, so default cells never show the focus border.
			comp = super.getTableCellRendererComponent(table, object,
					isSelected, false, row, column);
		}
		
		// Greys out the cell while the table is disabled.
		comp.setEnabled(table.isEnabled());
		
		return comp;
	}
}
