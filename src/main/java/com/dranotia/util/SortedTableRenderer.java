/*
 * Supplies one sortable table row, giving each column's class, value, editability and edits.
 */
package com.dranotia.util;

/** Special SortedTableModel row renderer class */
public interface SortedTableRenderer
{
  public Class getColumnClass(int column);
  public Object getValue(int column);
  public boolean isEditable(int column);
  public void setValue(int column, Object value);
}
