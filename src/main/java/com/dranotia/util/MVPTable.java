package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This class should be used in place of JTable.  It handles the functionality
 * for delete and double click Actions as well as context menus (if set up).
 */
public class MVPTable extends JTable
{
    /**
     * Both actions are always invoked with a null ActionEvent, so they must not read the event. A
     * null action means the gesture does nothing.
     */
    private Action _doubleClickAction;
    private Action _deleteAction;
    
    /**
     * Construct a table with <tt>JTable.autoCreateColumnsFromModel</tt>
     * set to <tt>true</tt>.
     */
    public MVPTable()
    {
        // The String cast selects the (TableModel, String) constructor. A bare null would match
        // several two-argument overloads and not compile.
        this(null, (String)null);
    }

    /**
     * Constructs a table with <tt>JTable.autoCreateColumnsFromModel</tt>
     * set to <tt>true</tt> and a accessible name.
     */
    public MVPTable( String accessibleName )
    {
        this(null, accessibleName);
    }
    
    /**
     * Construct a table and tell it to use <tt>model</tt> as its data model.
     */
    public MVPTable(TableModel model)
    {
        this(model, (String)null);
    }

    /**
     * Construct a table and tell it to use <tt>model</tt> as its data model.
     * with a accessible name.
     */
    public MVPTable(TableModel model, String accessibleName)
    {
        this(model, null, accessibleName);
    }

    /**
     * Construct a table and tell it to use <tt>columnModel</tt>
     * as its column model.
     */
    public MVPTable(TableModel model, TableColumnModel columnModel)
    {
        this(model, columnModel, null, null);
    }

    /**
     * Construct a table and tell it to use <tt>columnModel</tt>
     * as its column model.
     * with a accessible name.
     */
    public MVPTable(TableModel model, TableColumnModel columnModel,
            String accessibleName)
    {
        this(model, columnModel, null, accessibleName);
    }

    /**
     * Construct a table and tell it to use <tt>selectionModel</tt>
     * as its selection model and the indicated <code>columnModel</code>.
     */
    public MVPTable(TableModel model, TableColumnModel columnModel,
            ListSelectionModel selectionModel)
    {
        this(model, columnModel, selectionModel, null);
    }
    
    /**
     * Construct a table and tell it to use <tt>selectionModel</tt>
     * as its selection model and the indicated <code>columnModel</code>.
     * with a accessible name.
     */
    public MVPTable(TableModel model, TableColumnModel columnModel,
            ListSelectionModel selectionModel, String accessibleName)
    {
        // Every constructor ends here, so each table gets the accessible info, the double-click
        // and Delete bindings, and the header resize listener. A null model or column model makes
        // JTable create its defaults.
        super(model, columnModel, selectionModel);
        
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(accessibleName, false, this);
        
        initialize();
        
        // The listener sits on the header, so any resize, move, show or hide of the header
        // re-checks the auto-resize mode.
        getTableHeader().addComponentListener(new ComponentListenerAdapter()
                {
                    protected void resizingAction()
                    {
                        // Outside a viewport (no scroll pane) the auto-resize mode is left
                        // unchanged.
                        if(MVPTable.this.getParent() instanceof JViewport)
                        {
                            JViewport vp = (JViewport)MVPTable.this.getParent();
                            // If the viewport is narrower than the table's preferred width,
                            // auto-resize is turned off so columns keep their widths and the
                            // viewport can scroll sideways. For example, a 400 px viewport with a
                            // 520 px table gives AUTO_RESIZE_OFF, and a 600 px viewport gives
                            // AUTO_RESIZE_SUBSEQUENT_COLUMNS.
                            if( vp.getSize().getWidth() < MVPTable.this.getPreferredSize().getWidth())
                            {
                                MVPTable.this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                            }
                            else
                            {
                                MVPTable.this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
                                
                            }
                        }
                        
                    }
                });
    }

    /**
     * Constructs a table with <tt>numRows</tt>
     * and <tt>numColumns</tt> of empty cells using default table models.
     */
    public MVPTable(int numRows, int numColumns)
    {
        this(numRows, numColumns, (String)null);
    }

    /**
     * Constructs a table with <tt>numRows</tt>
     * and <tt>numColumns</tt> of empty cells using default table models.  The
     * table has the accessible name of <tt>accessibleName</tt>.
     */
    public MVPTable(int numRows, int numColumns, String accessibleName)
    {
        this(new DefaultTableModel(numRows, numColumns), accessibleName);
    }

    /**
     * Construct a table to display the values in the Vector of Vectors,
     * <tt>rowData</tt>, with column names, <tt>columnNames</tt>.
     */
    public MVPTable(Vector rowData, Vector columnNames)
    {
        this(rowData, columnNames, (String)null);
    }

    /**
     * Construct a table to display the values in the Vector of Vectors,
     * <tt>rowData</tt>, with column names, <tt>columnNames</tt>.  The
     * table has the accessible name of <tt>accessibleName</tt>.
     */
    public MVPTable(Vector rowData, Vector columnNames, String accessibleName)
    {
        this(new DefaultTableModel(rowData, columnNames), accessibleName);
    }

    /**
     * Construct a table to display the values in the two dimensional array,
     * <tt>rowData</tt>, with column names, <tt>columnNames</tt>.
     */
    public MVPTable(final Object[][] rowData, final Object[] columnNames)
    {
        this(rowData, columnNames, (String)null);
    }
    
    /**
     * Construct a table to display the values in the two dimensional array,
     * <tt>rowData</tt>, with column names, <tt>columnNames</tt>.  The table
     * has the accessible name of <tt>accessibleName</tt>.
     */
    public MVPTable(final Object[][] rowData, final Object[] columnNames, String accessibleName)
    {
        // This model reads and writes the caller's arrays directly. Every row must hold at least
        // columnNames.length entries or getValueAt throws. Changes made to the arrays from outside
        // fire no event.
        this(new AbstractTableModel()
                {
                    public String getColumnName(int column)
                    {
                        return columnNames[column].toString();
                    }

                    public int getRowCount()
                    {
                        return rowData.length;
                    }

                    public int getColumnCount()
                    {
                        return columnNames.length;
                    }

                    public Object getValueAt(int row, int col)
                    {
                        return rowData[row][col];
                    }

                    public boolean isCellEditable(int row, int column)
                    {
                        return true;
                    }

                    public void setValueAt(Object value, int row, int col)
                    {
                        // The edit is stored in the caller's rowData array, and the event makes
                        // the view repaint that cell.
                        rowData[row][col] = value;
                        fireTableCellUpdated(row, col);
                    }
                }, 
                accessibleName);
    }
    
    // ---------------------------------------------------------------------
    //
    // Other methods
    //
    // ---------------------------------------------------------------------
    
    /**
     * Get the Action that will be fired when the Delete key is pressed.
     */
    public Action getDeleteAction()
    {
        return _deleteAction;
    }
    
    
    /**
     * Set the Action that will be fired when the Delete key is pressed.
     */
    public void setDeleteAction(Action action)
    {
        _deleteAction = action;
    }
    
    /**
     * Get the Action that will be fired when the table row is double clicked.
     */
    public Action getDoubleClickAction()
    {
        return _doubleClickAction;
    }
    
    /**
     * Set the Action that will be fired when the table row is double clicked.
     */
    public void setDoubleClickAction(Action action)
    {
        _doubleClickAction = action;
    }
    

    /**
     * Called once, from the main constructor.
     */
    private void initialize()
    {
        // Add mouse listener for double click
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            { 
                // A release that opens a popup must not also count as a double-click.
                boolean isPopupTrigger = e.isPopupTrigger();
                if( !isPopupTrigger )
                {
                    // Only a click count of exactly 2 fires, so a third click does not fire again.
                    // It fires anywhere on the table, not only on a row.
                    if( e.getClickCount() == 2 && _doubleClickAction != null)
                    {
                        _doubleClickAction.actionPerformed(null);
                    }
                }
            }
        });
        
        // Add code for Delete Action
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        // The key is bound in the focused input map, so Delete works only while the table itself
        // has focus.
        getActionMap().put("delete", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            { 
                if(_deleteAction != null)
                {
                    _deleteAction.actionPerformed(null);
                }
            }
        });
     }
    
    /**
     * This method gives the MVPTable a popup menu.  The actions defined in this 
     * popup menu will always only occur on the selected rows.
     * 
     * @param menuName The name of the menu in the PopupMenuManager.
     */
    public void enableContextMenu(String menuName)
    {
        // Each call adds another mouse listener. The Shift+F10 binding is replaced rather than
        // added.
        final JPopupMenu contextMenu = PopupMenuManager.getPopupMenu( menuName );
        // Shift+F10 opens the menu at the table's centre and leaves the selection unchanged.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK), "contextMenu");
        getActionMap().put("contextMenu", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            { 
                // An empty menu is never shown.
                if( contextMenu.getComponentCount() > 0)
                {
                    contextMenu.show(MVPTable.this, getWidth() / 2, getHeight() / 2);
                }
            }
        });
        
        addMouseListener( new MouseAdapter()
        {
            /**
             * Show popup menu on right mouse down.
             */
            public void mousePressed( MouseEvent e )
            {
                // Press and release both go through the same check because platforms differ on
                // which of the two events is the popup trigger.
                mouseReleased(e);
            }

            /**
             * Show popup menu on right mouse up.
             */
            public void mouseReleased( MouseEvent e )
            {
                boolean isPopupTrigger = e.isPopupTrigger();
                if( isPopupTrigger )
                {
                    if( e.getClickCount() == 1 )
                    {
                        if( isEnabled() && contextMenu.getComponentCount() > 0 )
                        {
                            int rowIndex = rowAtPoint(e.getPoint());
                            // A click below the last row gives -1, and then no menu is shown.
                            if( rowIndex != -1 )
                            {
                                // Make sure the focus is applied to this component
                                if (!hasFocus())
                                {
                                    // Focus is taken first so the menu's actions and later keys
                                    // apply to this table.
                                    requestFocus();
                                }

                                // We must preserve any existing multiple selection.
                                if (!isRowSelected(rowIndex))
                                {
                                    // If the clicked item is already selected, don't do anything to the selection.
                                    // Otherwise, make sure the selection is updated to include the new item.
                                    int anchorIndex = getSelectionModel().getAnchorSelectionIndex();
                                    // Ctrl adds the clicked row, Shift extends from the anchor,
                                    // and a plain click replaces the selection. With the anchor at
                                    // row 2, a Shift right-click on row 5 selects rows 2 to 5.
                                    if (e.isControlDown())
                                    {
                                        addRowSelectionInterval(rowIndex, rowIndex);
                                    }
                                    else if (e.isShiftDown() && anchorIndex != -1)
                                    {
                                        setRowSelectionInterval(anchorIndex, rowIndex);
                                    }
                                    else
                                    {
                                        setRowSelectionInterval(rowIndex, rowIndex);
                                    }
                                }
                                contextMenu.show( MVPTable.this, e.getX(), e.getY() );
                            }
                        }
                    }
                }
            }

        });
    }
    
    /**
     * Sends all four component events to one callback, so subclasses implement only
     * resizingAction.
     */
    private abstract class ComponentListenerAdapter implements ComponentListener
    {

        public void componentHidden(ComponentEvent e)
        {
            resizingAction();
        }

        public void componentMoved(ComponentEvent e)
        {
            resizingAction();
        }

        public void componentResized(ComponentEvent e)
        {
            resizingAction();
            
        }
        
        public void componentShown(ComponentEvent e)
        {
            resizingAction();
        }
        
        protected abstract void resizingAction();
        
    }
}
