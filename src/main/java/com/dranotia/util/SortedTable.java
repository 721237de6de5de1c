package com.dranotia.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * A table whose data and selection model is a SortedTableModel: rows are SortedTableRenderers
 * added through the model, columns are added with addColumn. The rows can be exported as CSV, and
 * the table is Pageable, printing them under the print title.
 */
public class SortedTable extends MVPTable implements SortedTableModelListener, Pageable
{
  public SortedTable()
  {
    this(null);
  }

  public SortedTable(String name)
  {
    super(name);
    SortedTableModel model = new SortedTableModel(this);
    setModel(model);
    // Selection is kept as renderers, so it stays on its rows when they are re-sorted
    setSelectionModel(model);
    model.addListener(this);
    // Any change to the rows drops the cached export and print rows, so they are built again
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e)
      {
        _tableDataForExport.clear();
        _tableDataForPrinting.clear();
      }
    });
  }


  /** Records the model's sort column and direction. */
  public void sortedColumnChanged(SortedTableModel com, int sortColumn, boolean sortAscending)
  {
    _sortedColumn = sortColumn;
    _ascendingSort = sortAscending;
  }

  /** Caps the width of the columns, including those added later. */
  public void setMaximumColumnWidth(int width)
  {
    _maximumColumnWidth = width;
    for (int i = 0; i < getColumnCount(); i++) {
      TableColumn column = getColumnModel().getColumn(i);
      column.setMaxWidth(Math.min(column.getMaxWidth(), width));
    }
  }
  public void addColumn(TableColumn column)
  {
    if (_maximumColumnWidth > 0) {
      column.setMaxWidth(Math.min(column.getMaxWidth(), _maximumColumnWidth));
    }
    super.addColumn(column);
  }

  public void setPrintTitle(String title) { _printTitle = title; }
  public String getPrintTitle() { return _printTitle; }


  /**
   * Writes the column headers and then the export rows as comma-separated lines in the platform
   * charset. A null cell is written empty, and a cell holding a comma, quote or line break is
   * quoted. The stream is flushed, not closed.
   */
  public void export(OutputStream out) throws IOException
  {
    getTableDataForExport();
    Writer writer = new OutputStreamWriter(out);
    writeLine(writer, getHeaders());
    for (Iterator i = _tableDataForExport.iterator(); i.hasNext(); ) {
      writeLine(writer, (String[])i.next());
    }
    writer.flush();
  }

  /**
   * Fills _tableDataForExport, while it is empty, with one String[] per row (view column order).
   * Subclasses override it to build their own lines.
   */
  protected void getTableDataForExport()
  {
    if (_tableDataForExport.size() == 0) _tableDataForExport.addAll(getRowText());
  }
  /** Fills _tableDataForPrinting, while it is empty, in the same way. */
  protected void getTableDataForPrinting()
  {
    if (_tableDataForPrinting.size() == 0) _tableDataForPrinting.addAll(getRowText());
  }


  /** Methods within the Pageable interface: the title, the headers and as many rows as fit */
  public int getNumberOfPages()
  {
    getTableDataForPrinting();
    int lines = getLinesPerPage(_pageFormat);
    return Math.max(1, (_tableDataForPrinting.size() + lines - 1) / lines);
  }
  public PageFormat getPageFormat(int pageIndex) { return _pageFormat; }
  public Printable getPrintable(int pageIndex)
  {
    return new Printable() {
      public int print(Graphics g, PageFormat format, int page)
      {
        getTableDataForPrinting();
        int lines = getLinesPerPage(format);
        if (page > 0 && page * lines >= _tableDataForPrinting.size()) return NO_SUCH_PAGE;
        int height = getFontMetrics(PRINT_FONT).getHeight();
        int x = (int)format.getImageableX();
        int y = (int)format.getImageableY();
        int width = (int)format.getImageableWidth();
        g.setFont(PRINT_FONT.deriveFont(Font.BOLD));
        if (_printTitle != null) {
          printLine(g, new String[] {_printTitle}, new int[] {width}, x, y);
          y += height;
        }
        int[] widths = getPrintColumnWidths(width);
        printLine(g, getHeaders(), widths, x, y);
        g.setFont(PRINT_FONT);
        for (int i = page * lines; i < (page + 1) * lines && i < _tableDataForPrinting.size(); i++) {
          y += height;
          printLine(g, (String[])_tableDataForPrinting.get(i), widths, x, y);
        }
        return PAGE_EXISTS;
      }
    };
  }


  /** General helpers */
  private List getRowText()
  {
    List rows = new LinkedList();
    for (int row = 0; row < getRowCount(); row++) {
      String[] line = new String[getColumnCount()];
      for (int col = 0; col < line.length; col++) line[col] = text(getValueAt(row, col));
      rows.add(line);
    }
    return rows;
  }
  private String[] getHeaders()
  {
    String[] headers = new String[getColumnCount()];
    for (int i = 0; i < headers.length; i++) headers[i] = text(getColumnModel().getColumn(i).getHeaderValue());
    return headers;
  }
  private static String text(Object value) { return value == null ? "" : value.toString(); }
  private void writeLine(Writer writer, String[] line) throws IOException
  {
    for (int i = 0; i < line.length; i++) {
      String cell = text(line[i]);
      if (cell.matches("(?s).*[,\"\r\n].*")) cell = '"' + cell.replace("\"", "\"\"") + '"';
      writer.write(i > 0 ? "," + cell : cell);
    }
    writer.write("\r\n");
  }
  /** Rows below the title (if any) and the header line. */
  private int getLinesPerPage(PageFormat format)
  {
    int lines = (int)(format.getImageableHeight() / getFontMetrics(PRINT_FONT).getHeight()) - (_printTitle != null ? 2 : 1);
    return Math.max(1, lines);
  }
  /** The page width shared out in proportion to the columns' widths on screen. */
  private int[] getPrintColumnWidths(int width)
  {
    int[] widths = new int[getColumnCount()];
    int total = getColumnModel().getTotalColumnWidth();
    for (int i = 0; i < widths.length; i++) {
      widths[i] = total > 0 ? getColumnModel().getColumn(i).getWidth() * width / total : width / widths.length;
    }
    return widths;
  }
  /** Prints one line with its top at y, each cell clipped to its column. */
  private void printLine(Graphics g, String[] line, int[] widths, int x, int y)
  {
    FontMetrics metrics = g.getFontMetrics();
    for (int i = 0; i < line.length && i < widths.length; i++) {
      Graphics cell = g.create(x, y, widths[i] - 4, metrics.getHeight());
      cell.drawString(text(line[i]), 0, metrics.getAscent());
      cell.dispose();
      x += widths[i];
    }
  }


  /** The sort column and direction last reported by the model */
  protected int _sortedColumn = 0;
  protected boolean _ascendingSort = true;
  /** Export and print rows (String[] per printed line), built by the hooks while empty */
  protected List _tableDataForExport = new LinkedList();
  protected List _tableDataForPrinting = new LinkedList();
  private String _printTitle = null;
  private int _maximumColumnWidth = 0;
  private PageFormat _pageFormat = new PageFormat();
  private static final Font PRINT_FONT = new Font("SansSerif", Font.PLAIN, 8);
}
