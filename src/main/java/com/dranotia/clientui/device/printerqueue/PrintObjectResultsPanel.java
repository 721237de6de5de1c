/*
 * Shows a read-only, three-column table of per-printer results: name, result and details. The
 * constructor keeps the parameter map and builds the empty table. initialize then adds one
 * RowRenderer for each map in the "printers" list, and getTitle looks up the label named by the
 * "title" entry.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PrintObjectResultsPanel extends MVPanel{
    
    private HashMap _params;
    private SortedTable _table;
    
    
    /**
     * The headers are resolved from _labels once, when the class is first loaded.
     */
    private static final String[] COLUMNS = new String[] {  PrintObjectResultsPanel._labels.getString("PrinterName"),
    														PrintObjectResultsPanel._labels.getString("Result"),
            											    PrintObjectResultsPanel._labels.getString("Details")
                                                         };
    
    public PrintObjectResultsPanel(OutputConduit conduit, HashMap data){
    	
        super(conduit);
        _params = data;
        buildGUI();
    }

    /**
     * Initializes the panel.
     */
    public void initialize(){

		// Each list entry must be a HashMap with printerName, result and details strings; a
		// missing list leaves the table empty.
		ArrayList list = (ArrayList)_params.get("printers");
		
		if (list != null){
			
			for (int i=0; i < list.size(); i++){
				
				HashMap map = (HashMap)list.get(i);
				((SortedTableModel)_table.getModel()).addRenderer(new RowRenderer((String)map.get("printerName"),
																				  (String)map.get("result"),
																				  (String)map.get("details")));
			}
		}
    }
    
    /**
    * This returns the title to be displayed in the guide pane.
    */
    public String getTitle(){
        
        return _labels.getString((String)_params.get("title"));
    }

    /**
     * This builds the GUI for the panel.  The results table is configured with
     * its columns and placed in a scroll pane.
     */
    protected void buildGUI(){

        setLayout(new BorderLayout(0,10));
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        _table = new SortedTable("ResultTable");
        // Passes hasFocus as false, so the focused cell is drawn without its focus border.
        DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer(){
            
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
                
                return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            }
        };
        
        // Table column i shows value i of each RowRenderer.
        for (int i = 0; i < COLUMNS.length; ++i){
            
            TableColumn col = new TableColumn(i);
            col.setHeaderValue(COLUMNS[i]);
            col.setCellRenderer(dtcr);
            _table.addColumn(col);
        }

        // The table sits in a scroll pane with a black line border and a white viewport.
        InnerScrollPane scroll = new InnerScrollPane(_table,true);
        scroll.setBorder(BorderFactory.createLineBorder(Color.black));
        scroll.getViewport().setBackground(Color.white);
        
        add(scroll,BorderLayout.CENTER);
    }

    /**
     * This class works in conjunction with the SortedTableModel to build the
     * results table.  Each instance holds one row: the printer name, the result
     * and its details.
     */
    class RowRenderer implements SortedTableRenderer{
        

        /**
         * The "--" defaults are always replaced by the constructor arguments, null included.
         */
        String _printerName = "--";
        String _result  = "--";
        String _details = "--";

        private static final int COLUMN_PRINTER = 0;

        private static final int COLUMN_RESULT  = 1;

        private static final int COLUMN_DETAILS = 2;

        RowRenderer(String printerName, String result, String details){

        	_printerName = printerName;
            _result  = result;
            _details = details;
        }

        /**
         * Rows are fixed once built: setValue ignores its input and isEditable always returns
         * false.
         */
        public void setValue(int column,Object value){}

        public Class getColumnClass(int column){
            
            return JLabel.class;
        }
        
        /**
         * Column indices outside 0 to 2 yield an empty string.
         */
        public Object getValue(int column){

            switch (column){
                
              case COLUMN_PRINTER:
            	  return _printerName;
                case COLUMN_RESULT:
                    return _result;
                case COLUMN_DETAILS:
                    return _details;
                 default:
                    return "";
            }
        }

        public boolean isEditable(int column){
            
            return false;
        }
    }
}
