/*
 * Lists the printer queues found on a set of computers and asks the remote "winPrintQueueMgmt"
 * service to remove the ones the user selects. refresh receives the computer names and login map,
 * then rebuilds the table on the Swing event thread through initialize, which calls
 * "getAllPrinters" once per computer and adds one read-only RowRenderer row per queue. Selection
 * changes keep the select-all toggle in step and re-send a button-state map through eventOccurred,
 * so Finish is on only while rows are selected. onSynchronize turns the selected rows into removal
 * requests and posts them after the user confirms.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.printer.storage.CustomTableCellEditor;
import com.dranotia.clientui.device.printer.storage.CustomTableCellRenderer;
import com.dranotia.clientui.device.printer.storage.ResourceTablePanel;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class QueuePanel extends MVPanel implements ListSelectionListener, TableModelListener
{
    /**
     * Rows are RowRenderer objects held by the SortedTableModel; the current selection decides
     * both the Finish state and which queues onSynchronize removes.
     */
    private SortedTable _table = new SortedTable("QueuesTable");
    private JToggleButton _selectDeselectAllButton;
    /**
     * Computer names set by refresh; initialize uses each element's toString, so entries need not
     * be Strings.
     */
    private List _computerList;
    private Map _loginDetails;
    
    /**
     * Header order must match RowRenderer's COLUMN_COMPUTER (0) and COLUMN_QUEUES (1), because
     * buildGUI uses the array position as the model column index.
     */
    private static final String[] COLUMNS = new String[]{_labels.getString("Computer"), _labels.getString("Printer")};
    
    public QueuePanel(OutputConduit conduit)
    {
        this(conduit, null);
    }
    
    public QueuePanel(OutputConduit conduit, Map args)
    {
        super(conduit);
        buildGUI();
    }
    
    /**
     * The arguments are ignored; the event always reports Next off, Back on and Finish on only
     * when at least one row is selected. The "queues" key is what RemovePrinterQueue checks to
     * tell this panel's reports from the computer panel's.
     */
    public boolean eventOccurred( Object from, Object data, int type )
    {
        Map btnState = getButtonState(false, true, _table.getSelectedRowCount() > 0);
        Map map = new HashMap();
        map.put("queues", new String());
        map.put("panel", new Integer(2));
        map.put("buttonState", btnState);
        return super.eventOccurred( this, map, MVEventListener.EVENT_OPEN );
    }
    
    public void initialize()
    {
        // Nothing is built until refresh has supplied a computer list.
        if (_computerList != null)
        {
            String computerName;
            String queueName;
            int computers;
            int queues;
            HashMap queueDetails;
            SortedTableModel model = (SortedTableModel)_table.getModel();
            
            // Clearing first makes a repeated refresh rebuild the rows instead of appending
            // duplicates.
            model.removeAllRenderers();
            
            for (computers=0; computers<_computerList.size(); computers++)
            {
                computerName = _computerList.get(computers).toString();
                // UNC form of the computer name
                computerName = "\\\\" + computerName;
                
                ArrayList queueList = new ArrayList();
                
                ListElem args = null;
                ListElem queuesList = null;
                try
                {
                    // get printer queues
                    args = new ListElem().add(computerName);
                    // The service receives the prefixed name, for example "pc1" sent as "\\pc1",
                    // and each returned element must unwrap to a HashMap holding at least
                    // "printerName".
                    queuesList = (ListElem)_conduit.callMethod( "winPrintQueueMgmt", "getAllPrinters", args );
                    
                    ElementIterator eI = queuesList.iterator();
                    
                    while (eI.hasNext())
                    {
                        queueDetails = (HashMap)eI.next().objectValue();
                        queueList.add(queueDetails);
                    }
                }
                catch (MethodException e)
                {
                }
                catch (ObjectStoreException e)
                {
                }
                
                // A failed call is caught above and leaves queueList holding only the maps read
                // before the failure, possibly none, so that computer adds fewer or no rows and
                // the outer loop carries on.
                for (queues=0; queues<queueList.size(); queues++)
                {
                    queueDetails = (HashMap)queueList.get(queues);
                    
                    queueName = (String)queueDetails.get("printerName");
                    
                    HashMap data = new HashMap();
                    data.put("computer", computerName);
                    data.put(computerName, queueDetails);
                    
                    // The computer column shows the prefixed name; onSynchronize strips it again.
                    model.addRenderer(new RowRenderer(computerName, queueName));
                }
            }
        }
    }
    
    /**
     * Returns true only when the user answers Yes and at least one row is selected. True means the
     * removal was posted, not that it succeeded, since errors inside the Runnable are caught and
     * dropped. loginDetails must map each selected computer's bare name to a map with "userID" and
     * "password".
     */
    boolean onSynchronize(Map loginDetails)
    {
        boolean removedQueue = false;
        final List printerQueues = new ArrayList();
        
        SortedTableModel model = (SortedTableModel)_table.getModel();
        
        int[] selection = _table.getSelectedRows();
        
        for (int i=0; i<selection.length; i++)
        {
            RowRenderer renderer = (RowRenderer)model.getRenderer(selection[i]);
            
            String computer = renderer.getComputerName();
            String queue = renderer.getQueueName();
            // Keeps only the text after the last backslash, e.g. "\\pc1\LaserA" becomes "LaserA";
            // without a backslash lastIndexOf gives -1, so the whole name is kept.
            queue = queue.substring(queue.lastIndexOf("\\") + 1);
            
            Map queueHM = new HashMap();
            // substring(2) drops the two backslashes added in initialize, e.g. "\\pc1" becomes
            // "pc1", the same key used to look up the login entry.
            queueHM.put("server", computer.substring(2));
            queueHM.put("printerName", queue);
            Map user = (Map)loginDetails.get(computer.substring(2));
            queueHM.put("userID", user.get("userID"));
            queueHM.put("password", new HiddenStringElem((String)user.get("password")));
            
            printerQueues.add(queueHM);
        }
        
        // The requests are built before asking, but answering No returns false without contacting
        // the service.
        if (JOptionPane.showConfirmDialog(this, _labels.getString("RemoveTheSelectedPrinterQueues"), _labels.getString("Warning"), JOptionPane.YES_NO_OPTION , JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION)
        {
            // With an empty selection, Yes also returns false and shows no message.
            if (printerQueues.size() > 0)
            {
                _conduit.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                ListElem args = new ListElem().add(printerQueues);
                                _conduit.callMethod( "winPrintQueueMgmt", "removePrinters", args );
                            }
                            catch (ObjectStoreException e)
                            {
                            }
                            catch (MethodException me)
                            {
                            }
                        }
                        
                    });
                    
                    removedQueue = true;
                    
                    JOptionPane.showMessageDialog(this, _labels.getString("PrintObjectsWillBeRemoved"), _labels.getString("RemovePrintObjects"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
        
        return removedQueue;
    }
    
    public void refresh(Object arg)
    {
        // arg must be a Map with a "computers" List and a "login" Map, the two keys
        // RemovePrinterQueue.panelSelection supplies.
        _computerList = (List)((Map)arg).get("computers");
        _loginDetails = (Map)((Map)arg).get("login");
        
        // The rebuild is queued with invokeLater because it changes the table model, which belongs
        // to the Swing event thread.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    initialize();
                }
            });
        eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
    }
    
    public void tableChanged(TableModelEvent e)
    {
        // The toggle stays disabled while the table is empty.
        _selectDeselectAllButton.setEnabled(_table.getRowCount() > 0);
    }
    
    public void valueChanged(ListSelectionEvent e)
    {
        // Skips the intermediate events of a drag and acts once the selection has settled.
        if (!e.getValueIsAdjusting())
        {
            // True when every row is selected; for an empty table 0 equals 0, so it is also true,
            // while tableChanged keeps the toggle disabled.
            boolean state = _table.getRowCount() == _table.getSelectedRowCount();
            
            _selectDeselectAllButton.setSelected(state);
            _selectDeselectAllButton.setText(state ? ResourceTablePanel.DESELECT_ALL_TEXT : ResourceTablePanel.SELECT_ALL_TEXT);
            
            // Re-sends the button state so Finish follows the new selection count.
            eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
        }
    }
    
    protected void buildGUI() 
    {
        JPanel buttonPanel;
        InnerScrollPane detailPane;
        
        setLayout(new BorderLayout(0, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // queues table header
        add(new MVPLabel("Queues", _table), BorderLayout.NORTH);
        
        ((SortedTableModel)_table.getModel()).addListSelectionListener(this);
        ((SortedTableModel)_table.getModel()).addTableModelListener(this);
        
        // build table columns
        for (int column=0; column<COLUMNS.length; column++) 
        {
            // The model index equals the array position, so column 0 reads
            // RowRenderer.getValue(0), the computer name.
            TableColumn tableColumn = new TableColumn(column);
            tableColumn.setHeaderValue(COLUMNS[column]);
            tableColumn.setCellRenderer(new CustomTableCellRenderer());
            tableColumn.setCellEditor(new CustomTableCellEditor());
            _table.addColumn(tableColumn);
        }  
        
        // queues detail pane
        detailPane = new InnerScrollPane(_table, true);
        detailPane.setBorder(BorderFactory.createLineBorder(Color.black));
        detailPane.getViewport().setBackground(Color.white);
        
        // buttons
        _selectDeselectAllButton = new JToggleButton(ResourceTablePanel.SELECT_ALL_TEXT);
        _selectDeselectAllButton.setEnabled(false);
        _selectDeselectAllButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // selectAll and clearSelection fire selection events, so valueChanged then
                    // brings the toggle's text and state back in line.
                    if (_selectDeselectAllButton.isSelected())
                    {
                        _table.selectAll();
                    }
                    else
                    {
                        _table.clearSelection();
                    }
                }
            });
        
        // button panel
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(_selectDeselectAllButton);
        
        add(detailPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        
        // Same 550 by 375 default that RemovePrinterQueue uses for its card area.
        setPreferredSize(new Dimension(550, 375));
    }
    
    /**
     * The keys are the ones RemovePrinterQueue.eventOccurred unboxes, and it expects all three to
     * be present.
     */
    private Map getButtonState(boolean next, boolean back, boolean finish) {
        Map btnState = new HashMap();
        btnState.put("Next", new Boolean(next));
        btnState.put("Back", new Boolean(back));
        btnState.put("Finish", new Boolean(finish));
        
        return btnState;
    }
    
    /**
     * One read-only table row holding a computer name in prefixed form and a queue name as
     * returned by the service.
     */
    class RowRenderer implements SortedTableRenderer
    {
        /**
         * Placeholder values that the constructor always overwrites.
         */
        private String _computer = new String("--");
        private String _queue = new String("--");
        
        private static final int COLUMN_COMPUTER = 0;
        private static final int COLUMN_QUEUES = 1;
        
        RowRenderer(String computer, String queue)
        {
            _computer = computer;
            _queue = queue;
        }
        
        public void setValue(int col, Object value)
        {
        }
        
        public Class getColumnClass(int col)
        {
            return new String().getClass();
        }
        
        /**
         * Any column other than 0 or 1 yields an empty string rather than null.
         */
        public Object getValue(int col)
        {
            switch(col)
            {
                case COLUMN_COMPUTER:
                    return _computer;
                case COLUMN_QUEUES:
                    return _queue;
            }
            
            return "";
        }
        
        /**
         * No cell can be edited, so the empty setValue never has to store anything.
         */
        public boolean isEditable(int col)
        {
            return false;
        }
        
        public String getComputerName()
        {
            return _computer;
        }
        
        public String getQueueName()
        {
            return _queue;
        }
    }
}
