package com.dranotia.util;

/** Special SortedTableModel state listener */
public interface SortedTableModelListener
{
  /**
   * Called from setSortColumn before the delayed re-sort reorders rows.
   */
  public void sortedColumnChanged(SortedTableModel com, int sortColumn, boolean sortAscending);
}
