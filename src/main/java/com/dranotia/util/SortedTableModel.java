package com.dranotia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** Implements TableModel and ListSelectionModel on the Swing JTable. */
public class SortedTableModel implements TableModel, ListSelectionModel
{
  /**
   * The table supplies the columns. getColumnCount reads them from the table, so the table's
   * column set fixes the model's width.
   */
  public SortedTableModel(JTable com)
  {
    _table = com;

    // Columns are defined by the table, not created from the model
    _table.setAutoCreateColumnsFromModel(false);

    // Add column header mouse listener which handles sort changes
    _table.getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent event) {
        // Ensure popup trigger events are not captured
        if (!event.isPopupTrigger()) {
          // Get column identifier from table column mousingover
          int iColumn = _table.convertColumnIndexToModel(_table.getTableHeader().columnAtPoint(event.getPoint()));
          // Clicking the current sort column flips the direction. Clicking any other column starts
          // it ascending.
          setSortColumn(iColumn, _sortColumn == iColumn ? !_ascending : true);
        }
      }
    });
  }


  // Methods used to manage listeners
  public void addListener(SortedTableModelListener com) { _listeners.add(com); }
  public void addListSelectionListener(ListSelectionListener com) { _listSelectionListeners.add(com); }
  public void addTableModelListener(TableModelListener com) { _tableModelListeners.add(com); }
  public void removeListener(SortedTableModelListener com) { _listeners.remove(com); }
  public void removeListSelectionListener(ListSelectionListener com) { _listSelectionListeners.remove(com); }
  public void removeTableModelListener(TableModelListener com) { _tableModelListeners.remove(com); }


  /** Methods used to manage table row renderers */
  public void addRenderer(SortedTableRenderer com)
  {
    int i = 0;
    // If sort is enabled figure out where the renderer should be inserted
    if (_sortColumn != -1 && _renderers.size() != 0 && SortedLinkedList.compare(com.getValue(_sortColumn).toString(), ((SortedTableRenderer)_renderers.get(_renderers.size() - 1)).getValue(_sortColumn).toString(), _ascending) < 0) {
      if (SortedLinkedList.compare(com.getValue(_sortColumn).toString(), ((SortedTableRenderer)_renderers.get(0)).getValue(_sortColumn).toString(), _ascending) < 0) {
        i = 0;
      } else {
        // Here the key sorts at or after the first row and before the last, which is the
        // precondition compare relies on.
        i = compare(com, 0, _renderers.size() - 1);
      }
    } else {
      // Else just insert it at the end
      i = _renderers.size();
    }
    _renderers.add(i, com);
    // Get the column classes from the first renderer
    if (_classes.size() == 0) {
      // Column classes are captured once, from the first renderer ever added, for as many columns
      // as the table has. removeAllRenderers does not reset them.
      for (int j = 0; j < getColumnCount(); j++) {
        _classes.add(com.getColumnClass(j));
      }
    }
    // Tell listeners that a renderer was added
    fireTableModelEvent(new TableModelEvent(this, i, i, -1, TableModelEvent.INSERT));
  }
  public void removeAllRenderers()
  {
    // Iterates over a copy because removeSelection removes from _selected. Selection is dropped
    // first, while indexOf can still find each row.
    for (SortedTableRenderer e : (List<SortedTableRenderer>)((LinkedList)_selected).clone()) {
      removeSelection(_renderers.indexOf(e), _renderers.indexOf(e));
    }
    // Tell listeners that renderer(s) were deleted
    if (_renderers.size() > 0) {
      // The last index is read before clear, so the DELETE event (type -1) covers rows 0 to i.
      int i = _renderers.size() - 1;
      _renderers.clear();
      fireTableModelEvent(new TableModelEvent(this, 0, i, -1, -1));
    }
  }
  public void removeRenderer(SortedTableRenderer com)
  {
    // If renderer is selected first remove selection
    if (_selected.contains(com)) {
      // Done before the row is removed, so indexOf still resolves it. The index below is likewise
      // read before removal.
      removeSelection(_renderers.indexOf(com), _renderers.indexOf(com));
    }
    // Remove row
    int i = _renderers.indexOf(com);
    _renderers.remove(com);
    // Tell listeners row was removed
    fireTableModelEvent(new TableModelEvent(this, i, i, -1, -1));
  }
  public void update(SortedTableRenderer com)
  {
    // If renderer is in table force update
    if (_renderers.contains(com)) {
      // With sorting on, a changed value may move the row, so a full delayed re-sort replaces the
      // single-row event.
      if (_sortColumn != -1) {
        // Force sort update
        sort();
      } else {
        // Force row update
        fireTableModelEvent(new TableModelEvent(this, _renderers.indexOf(com), _renderers.indexOf(com), -1, TableModelEvent.UPDATE));
      }
    }
  }
  public void update(SortedTableRenderer com, int start, int end)
  {
    // If renderer is in table force update
    if (_renderers.contains(com)) {
      // Re-sorts only when the sort column lies in start..end. Otherwise one UPDATE event goes out
      // per changed column.
      if (_sortColumn != -1 && _sortColumn >= start && _sortColumn <= end) {
        // Force sort update
        sort();
      } else {
        // Force cell update on columns specified
        int i = _renderers.indexOf(com);
        for (int j = start; j <= end; j++) {
          fireTableModelEvent(new TableModelEvent(this, i, i, j, TableModelEvent.UPDATE));
        }
      }
    }
  }
  public int getRow(SortedTableRenderer com)
  {
    return _renderers.indexOf(com);
  }
  public SortedTableRenderer getRenderer(int row)
  {
    return (SortedTableRenderer)_renderers.get(row);
  }


  /** Methods used to manage selection anchors and table sorting */
  public void setAnchorSelectionIndex(int rowIndex) {
    // Anchor and lead are held as renderers, not indices, so their reported index follows the row
    // after a re-sort. Any exception leaves the anchor unchanged.
    try {
      if (rowIndex == -1) {
        _anchor = (SortedTableRenderer)_renderers.get(0);
      } else {
        _anchor = (SortedTableRenderer)_renderers.get(rowIndex);
      }
    } catch (Exception e) {
      // OK
    }
  }
  public void setLeadSelectionIndex(int rowIndex) {
    if (rowIndex == -1) {
      _lead = (SortedTableRenderer)_renderers.get(0);
    } else {
      _lead = (SortedTableRenderer)_renderers.get(rowIndex);
    }
  }
  public int getAnchorSelectionIndex() {return _anchor != null ? _renderers.indexOf(_anchor) : -1;}
  public int getLeadSelectionIndex() {return _lead != null ? _renderers.indexOf(_lead) : -1;}
  public int getMaxSelectionIndex() { int m = -1; for (Object o : _selected) m = Math.max(m, _renderers.indexOf(o)); return m; }
  public int getMinSelectionIndex() { int m = -1; for (Object o : _selected) { int i = _renderers.indexOf(o); m = m == -1 || i < m ? i : m; } return m; }
  public int getSelectionMode() { return _mode; }
  public void setSelectionMode(int i) { _mode = i; }
  public int getSortColumn() { return _sortColumn; }
  public int getDefaultSortColumn() { return _defaultSortColumn; }
  public boolean isAscendingSort() { return _ascending; }
  public boolean isDefaultAscendingSort() { return _defaultAscending; }
  /**
   * Listeners are notified before sorting. Since sort() is delayed, they run while rows are still
   * in the old order.
   */
  public void setSortColumn(int column, boolean ascending) {
    _sortColumn = column;
    _ascending = ascending;
    // Notify listeners that sort has changed
    for (SortedTableModelListener e : (List<SortedTableModelListener>)_listeners) e.sortedColumnChanged(this, _sortColumn, _ascending);
    // Sort column
    sort();
  }
  /**
   * Only stored here. Nothing in this class applies the default.
   */
  public void setDefaultSortColumn(int column, boolean ascending)
  {
    _defaultSortColumn = column;
    _defaultAscending = ascending;
  }


  /** Methods within the TableModel interface */
  public int getColumnCount() { return _table.getColumnCount(); }
  public int getRowCount() { return _renderers.size(); }
  public Class getColumnClass(int column) { return (Class)_classes.get(column); }
  /**
   * When the renderer lookup throws, this returns a new instance of the column class, which needs
   * an accessible no-argument constructor. Failing that, it returns an empty String.
   */
  public Object getValueAt(int row, int column) {
    try {
      return ((SortedTableRenderer)_renderers.get(row)).getValue(column);
    } catch (ArrayIndexOutOfBoundsException e) {
      try {
        return getColumnClass(column).newInstance();
      } catch (InstantiationException ex) {
        System.err.println("Error creating renderer in table: " + ex + "-" + ex.getMessage());
      } catch (IllegalAccessException ex) {
        System.err.println("Error creating renderer in table: " + ex + "-" + ex.getMessage());
      } catch (NoSuchMethodError ex) {
      }
    }
    return new String();
  }
  /**
   * Spreadsheet-style letters, ignoring any header text: 0 is A, 25 is Z, 26 is AA, 27 is AB, 701
   * is ZZ, 702 is AAA. A negative column gives "".
   */
  public String getColumnName(int column) {
    String result = "";
    while (column >= 0) {
      result = (char)(((char)(column % 26)) + 'A') + result;
      column = column / 26 - 1;
    }
    return result;
  }
  public void setValueAt(Object value, int row, int column) { ((SortedTableRenderer)_renderers.get(row)).setValue(column, value); }
  public boolean isCellEditable(int row, int column) {
    try {
      return ((SortedTableRenderer)_renderers.get(row)).isEditable(column);
    } catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }


  /** Methods within the ListSelectionModel interface */
  public boolean getValueIsAdjusting() { return _isAdjusting; }
  public boolean isSelectedIndex(int index) {
    try {
      return index >= 0 && index < _renderers.size() && _selected.contains((SortedTableRenderer)_renderers.get(index));
    } catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }
  public boolean isSelectionEmpty() { return _selected.size() == 0; }
  public void addSelectionInterval(int anchorIndex, int leadIndex)
  {
    // Cases fall through. SINGLE_SELECTION collapses the interval to the lead, both single modes
    // then clear before adding, and MULTIPLE_INTERVAL_SELECTION adds to the current selection. Any
    // other mode value does nothing.
    switch (_mode) {
      case ListSelectionModel.SINGLE_SELECTION:
        anchorIndex = leadIndex;
      case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
        clearSelection();
      case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
        // Find smaller index
        int smallestIndex = anchorIndex < leadIndex ? anchorIndex : leadIndex;
        // Find larger index
        int largestIndex = anchorIndex > leadIndex ? anchorIndex : leadIndex;
        // Add selections to list (skipping invalid indexes)
        for (int i = smallestIndex; i <= largestIndex; i++) {
          try {
            _selected.add(_renderers.get(i));
          } catch (IndexOutOfBoundsException e) {
          }
        }
        try {
          setAnchorSelectionIndex(anchorIndex);
          setLeadSelectionIndex(leadIndex);
        } catch (IndexOutOfBoundsException e) {
        }
        fireListSelectionEvent(smallestIndex, largestIndex);
    }
  }
  public void removeSelectionInterval(int index0, int index1)
  {
    removeSelection(index0, index1);
  }
  /**
   * clearSelection fires its own event first, so listeners can see two events.
   */
  public void setSelectionInterval(int anchorIndex, int leadIndex)
  {
    // Clear current selection
    clearSelection();
    // Add selection
    addSelectionInterval(anchorIndex, leadIndex);
  }
  public void setValueIsAdjusting(boolean flag)
  {
    _isAdjusting = flag;
    // Ending an adjustment fires one event spanning every range changed while adjusting.
    if (!_isAdjusting && _minimumUpdate != -1) {
      fireListSelectionEvent(_minimumUpdate, _maximumUpdate);
    }
  }
  public void clearSelection()
  {
    // Keep copy of minimum and maximum
    if (_selected.size() > 0) {
      // Fires only when something was selected. The event covers the old minimum to maximum.
      int min = getMinSelectionIndex();
      int max = getMaxSelectionIndex();
      _selected.clear();
      // Fire list selection event
      fireListSelectionEvent(min, max);
    }
  }
  /**
   * Left empty: selection is kept as renderer objects, so these index notifications are not
   * applied.
   */
  public void insertIndexInterval(int index0, int index1, boolean insertBefore) {}
  public void removeIndexInterval(int index0, int index1) {}


  /** General helper and worker methods including table event firer */
  protected int compare(SortedTableRenderer r, int start, int end) {
    // Binary search for an insertion index between start and end. The caller ensures the key sorts
    // at or after row start and before row end, so the result lies in start+1..end. Equal keys go
    // right. Example: keys a, c, e and new key d gives middle 1 (c); d is not less, so recursion
    // on 1..2 has width one and yields index 2, before e.
    int middle = (start + end) / 2;
    int result = middle;
    try {
      if (end - start == 1) result = end;
      else
        if (SortedLinkedList.compare(r.getValue(_sortColumn).toString(), ((SortedTableRenderer)_renderers.get(middle)).getValue(_sortColumn).toString(), _ascending) < 0) {
          result = compare(r, start, middle);
        } else {
          result = compare(r, middle, end);
        }
    } catch (ArrayIndexOutOfBoundsException e) {
      // OK
    }
    return result;
  }
  protected void fireListSelectionEvent(int firstIndex, int lastIndex)
  {
    for (ListSelectionListener e : (List<ListSelectionListener>)_listSelectionListeners) {
      // The event source is the JTable, not this model.
      e.valueChanged(new ListSelectionEvent(_table, firstIndex, lastIndex, _isAdjusting));
    }
    // While adjusting keep track of changed indices
    if (_isAdjusting) {
      // Events still go out while adjusting. The union of their ranges is kept for
      // setValueIsAdjusting(false), and firing with adjusting off resets it to -1.
      _minimumUpdate = _minimumUpdate == -1 ? firstIndex : _minimumUpdate < firstIndex ? _minimumUpdate : firstIndex;
      _maximumUpdate = _maximumUpdate == -1 ? lastIndex : _maximumUpdate > lastIndex ? _maximumUpdate : lastIndex;
    } else {
      _minimumUpdate = -1;
      _maximumUpdate = -1;
    }
  }
  protected void fireTableModelEvent(TableModelEvent com)
  {
    for (TableModelListener e : (List<TableModelListener>)_tableModelListeners) {
      e.tableChanged(com);
    }
  }
  protected void removeSelection(int anchorIndex, int leadIndex)
  {
    // Establish smaller and larger index
    int smallestIndex = anchorIndex < leadIndex ? anchorIndex : leadIndex;
    int largestIndex = anchorIndex > leadIndex ? anchorIndex : leadIndex;
    // Remove items from selection list
    for (int i = smallestIndex; i <= largestIndex; i++) {
      try {
        _selected.remove(_renderers.get(i));
      } catch (IndexOutOfBoundsException e) {
      }
    }
    // Fire list selection event
    fireListSelectionEvent(smallestIndex, largestIndex);
  }
  protected void sort()
  {
    // The timer and its listener are built on the first sort request. tableSortDelay is read only
    // then, and a non-numeric value throws NumberFormatException.
    if (_sortDelayTimer == null) {
      _timerListener = new ActionListener() {
        // Runs on the event dispatch thread, as a Swing Timer action. It rebuilds the row list by
        // insertion from a copy of the old order.
        public void actionPerformed(ActionEvent e) {
          // Increment sort counter
          _realSortCounter++;

          // Work with copy of renderer list
          java.util.Iterator<SortedTableRenderer> i = ((List<SortedTableRenderer>)(((LinkedList)_renderers).clone())).iterator();
          _renderers.clear();
          int size = 0;

          // Perform an insertion sort by sorting each renderer into the new sorted list
          while (i.hasNext()) {
            size = _renderers.size();
            SortedTableRenderer r = i.next();

            // Get insertion index
            String value = r.getValue(_sortColumn).toString();
            // Using >= appends a row whose key equals the last one, so rows with equal keys keep
            // their previous relative order.
            if (size == 0 || SortedLinkedList.compare(value, ((SortedTableRenderer)_renderers.get(size - 1)).getValue(_sortColumn).toString(), _ascending) >= 0) {
              _renderers.add(_renderers.size(), r);
            } else if (SortedLinkedList.compare(value, ((SortedTableRenderer)_renderers.get(0)).getValue(_sortColumn).toString(), _ascending) < 0) {
              _renderers.add(0, r);
            } else {
              try {
                _renderers.add(compare(r, 0, size - 1), r);
              } catch (ArrayIndexOutOfBoundsException e2) {
                _renderers.add(size, r);
              }
            }
          }
          // Now redraw the table
          fireTableModelEvent(new TableModelEvent(SortedTableModel.this, 0, _renderers.size() - 1, -1, TableModelEvent.UPDATE));
        }
      };

      // Ensure a delay of 500ms or of value given by system property tableSortDelay
      int delay = Integer.parseInt(System.getProperty("tableSortDelay", "500"));
      _sortDelayTimer = new javax.swing.Timer(delay, _timerListener);

      // Ensure timer is not repeatable
      _sortDelayTimer.setRepeats(false);
    }

    // Restart table sort delay timer
    _sortCounter++;
    // Each call restarts the countdown, so calls closer together than the delay collapse into one
    // sort. _sortCounter counts requests; _realSortCounter counts sorts actually run.
    _sortDelayTimer.restart();
  }


  /** Counters of requested and performed sorts. */
  private int _sortCounter = 0;
  private int _realSortCounter = 0;
  public int getSortCounter() { return _sortCounter; }
  public int getRealSortCounter() { return _realSortCounter; }
  public void resetCounters()
  {
    _sortCounter = 0;
    _realSortCounter = 0;
  }

  
  // Delay timer objects used to delay sorting based on tableSortDelay system property
  private Timer _sortDelayTimer;
  private ActionListener _timerListener;


  // Internal attribute variables
  JTable _table;
  /**
   * Display order. Every row index in this class is a position in this list.
   */
  List _renderers = new LinkedList();
  List _classes = new LinkedList();
  /**
   * -1 turns sorting off. Starting at 0 means rows sort by the first column from the outset.
   */
  int _sortColumn = 0;
  boolean _ascending = true;
  int _defaultSortColumn = 0;
  boolean _defaultAscending = true;
  /**
   * Holds renderer objects, not row indices.
   */
  List _selected = new LinkedList();
  SortedTableRenderer _anchor = null;
  SortedTableRenderer _lead = null;


  // Internal state variables
  boolean _isAdjusting = false;
  List _listSelectionListeners = new LinkedList();
  List _tableModelListeners = new LinkedList();
  List _listeners = new LinkedList();
  int _minimumUpdate = -1;
  int _maximumUpdate = -1;
  int _mode = MULTIPLE_INTERVAL_SELECTION;
}
