/*
 * Shows the administrator's certificate store as a four-column sorted table, with Import and
 * Remove buttons below it. initialize asks the conduit for the administrator behind the accounts
 * object named in the hash, lists its certificates and adds one RowRenderer per certificate.
 * Remove calls removeCertificate for each selected alias and then reloads. Import opens a dialog
 * around another visual proxy, and when that dialog closes, dialogClosing reloads the table and
 * re-reports the wizard state. eventOccurred rebuilds _panelInfo from the current row count, and
 * onRemove depends on _administrator, which only initialize sets.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class CertificatesPanel extends MVPanel implements MVDialogListener
{   
    /**
     * Captured on each mouse click in the table and read by onRemove as the rows whose aliases are
     * removed.
     */
    private int[] 			    _selectedRows;
    private SortedTable 	    _table;
    private MVDialog            _dialog;
    private Hashtable           _hash;    
    private Hashtable           _hashListener;
    /**
     * Object name read from the "accountsObject" key of the constructor hash; initialize calls
     * getAdmin on it.
     */
    private String              _accountsObject;
    /**
     * Target of viewCertificates and removeCertificate; stays null until initialize has run
     * getAdmin successfully.
     */
    private String              _administrator;
    private MVPButton 		    _removeButton;   
    private VisualProxy         _importProxy;
    /**
     * Rebuilt on every eventOccurred call and handed out by getPanelInfo; it is null before the
     * first event.
     */
    private Hashtable           _panelInfo;

    public CertificatesPanel(OutputConduit conduit, Hashtable hash)
    {
        super();
        _conduit = conduit;
        _hash    = hash;
        // The hash is kept whole because onImport passes the same map to the import proxy.
        _accountsObject = (String)_hash.get("accountsObject");
      
        // Create main panel for content
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setLayout(new GridBagLayout());

        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;

        
        JPanel tablepanel = new JPanel(new BorderLayout(0, 7));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        MVPLabel contentLabel = new MVPLabel("CertificateStore:");
        contentLabel.setFont(FontFactory.getInstance().getFont("", java.awt.Font.BOLD, 12));
        tablepanel.add(contentLabel, BorderLayout.NORTH);
        
        //create table
        _table = new SortedTable();

        
        //set column renderer
        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
        {
                // Values that are already Components are shown as they are, and all others go
                // through the default label rendering with hasFocus forced to false. Either way
                // the cell's enabled state follows the table's.
                public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
                	Component result;
                    if (value instanceof Component) {
                        result = (Component)value;
                    }
                    else {
                        result = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);   
                    }
                    result.setEnabled(table.isEnabled());
                    return result;
                }
        };

        // A click that leaves at least one row selected enables Remove. A click that leaves no
        // selection does not disable it; onRemove disables it again after it runs.
        _table.addMouseListener(new MouseAdapter () {
            public void mouseClicked(MouseEvent ev) {
                _selectedRows = _table.getSelectedRows();             
                if(_selectedRows.length > 0) {           
                    _removeButton.setEnabled(true);
                }
            }
        });             
       
        // Column i reads model column i, which RowRenderer.getValue answers as 0 alias, 1 issuer,
        // 2 owner and 3 expiry date.
        String[]  headers = new String[] {_labels.getString("Alias"), _labels.getString("Issuer"), _labels.getString("Owner"), _labels.getString("ValidTill")};
        for (int i=0; i < headers.length; i++) {
            TableColumn tColumn = new TableColumn(i);
            tColumn.setHeaderValue(headers[i]);
            tColumn.setCellRenderer(cellRenderer);
            _table.addColumn(tColumn);
        }
        InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));    
        tablepanel.add(scrollPane, BorderLayout.CENTER);
        // A span of 3 by 2 cells with weight 2.0 and BOTH fill lets the table panel take the spare
        // space in both directions.
        gbc.gridwidth = 3;
        gbc.gridheight = 2;
        gbc.weightx = 2.0;
        gbc.weighty = 2.0;
        gbc.fill = GridBagConstraints.BOTH;      
        
        
        //add buttons to the bottom of the panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        MVPButton addButton = new MVPButton("Import");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                onImport();
            }
        });
       
        _removeButton = new MVPButton("Remove");
        // Starts disabled, so onRemove can only be reached after a click has filled _selectedRows.
        _removeButton.setEnabled(false);
        _removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                onRemove();
            }
        });       
        buttonPanel.add(addButton);
        buttonPanel.add(_removeButton);
        tablepanel.add(buttonPanel, BorderLayout.SOUTH);       
        add(tablepanel, gbc);        
    }

    public Vector dialogAboutToClose(MVDialog dialog, String parameter)
    {
    	 return null;
    }
    
    /**
     * Runs when the import dialog closes. It reloads the certificates and re-sends EVENT_OPEN so
     * the Finish state matches the new row count.
     */
    public void dialogClosing(MVDialog dialog, String parameter)
    {
           refresh();
           eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
    }  
    public void dialogOpening(MVDialog dialog)
    {
       
    }
    
    /**
     * Finish is enabled only when the table has rows: with 0 rows Finish is false, and with 3 rows
     * it is true. Next is false and Back is true in both cases, and panel is 2. Only EVENT_OPEN is
     * passed to the superclass. Any other type, such as the EVENT_DIRTY sent by initialize, only
     * rebuilds _panelInfo and returns false.
     */
    public boolean eventOccurred(Object source, Object data, int eventType)
    {
           _panelInfo = new Hashtable();     
           _panelInfo.put("panel", new Integer(2));
   
           boolean consumed = false;
           final SortedTableModel tableModel = (SortedTableModel) _table.getModel();  
           Hashtable states = null;     
           if(tableModel.getRowCount() > 0) {
           		states = new Hashtable();
           		states.put("Finish",  new Boolean(true));
           		states.put("Next",    new Boolean(false));
           		states.put("Back",    new Boolean(true));            
           		_panelInfo.put("buttonState",states);
           		if(eventType == MVEventListener.EVENT_OPEN)
           		{
           			consumed = super.eventOccurred(this,_panelInfo, MVEventListener.EVENT_OPEN);
           		}
           } else { 
           		states = new Hashtable();          
           		states.put("Finish", new Boolean(false));
           		states.put("Next",   new Boolean(false));
           		states.put("Back",   new Boolean(true));
           		_panelInfo.put("buttonState",states);
           		if(eventType == MVEventListener.EVENT_OPEN) { 
           			consumed = super.eventOccurred(this,_panelInfo, MVEventListener.EVENT_OPEN);
           		}
           }
           
           return consumed;
    }
    

    /**
     * Renderers are cleared first so that a reload replaces rows instead of adding duplicates. If
     * a MethodException is thrown partway through, the rows added before it stay and a warning is
     * shown. Every certificate element must have alias, issuer, owner and exp_date children.
     */
    public void initialize() { 
    	final SortedTableModel tableModel = (SortedTableModel) _table.getModel();  
    	
    	tableModel.removeAllRenderers();
    	String 	 alias = null; //Alias, Issuer, Owner, and Valid Till for a Certificate
        String 	 issuer = null; 
    	String	 owner = null; 
    	String	 validTill = null;
    	try {
    		// getAdmin returns the administrator's object name as a string, and both later calls
    		// in this class go to that name.
    		_administrator = (_conduit.callMethod(_accountsObject,"getAdmin")).stringValue();   		
    		// viewCertificates is called with an empty argument list, and its result must be a
    		// ListElem of certificate elements.
    		ElementIterator certificates = ((ListElem)_conduit.callMethod(_administrator,"viewCertificates",new ListElem())).iterator();        	      	
    		while(certificates.hasNext()) { 
    			Element certificate = certificates.next();
    			alias =  certificate.getChild("alias").stringValue();
     			issuer = certificate.getChild("issuer").stringValue();
     			owner = certificate.getChild("owner").stringValue();
     			validTill = certificate.getChild("exp_date").stringValue();  			
     			RowRenderer renderer = new RowRenderer(alias, issuer, owner, validTill);
     			tableModel.addRenderer(renderer);
    		}
    	}
    	catch (MethodException ex) {
    			System.out.println(" Method Exception >>");
    			JOptionPane.showMessageDialog(this, _labels.getString("OutputConduitError"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
    	}     	  
    	// Runs whether or not loading failed, so _panelInfo reflects the rows that actually
    	// loaded.
    	eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY); 
    }
   
   
    public void refresh() { 	
    	initialize();
    }
    
    public Map getPanelInfo() { 
    	return _panelInfo;
    }
     
    
    /**
     * Asks first, then removes the selected certificates one call at a time. If a call fails, the
     * loop stops: certificates removed before it stay removed, and the table is not reloaded.
     * After a Yes, the selection is cleared and Remove is disabled whether the calls succeeded or
     * failed.
     */
    void onRemove() {
    	if(JOptionPane.showConfirmDialog(this, _labels.getString("DoYouWantToRemoveTheChosenCertificates"), _labels.getString("RemoveCertificates"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
    		try {
    			for(int i = 0; i < _selectedRows.length; i++) {         		
    				// Column 0 is the Alias column, read through the table with the row index from
    				// getSelectedRows.
    				String alias = (String)_table.getValueAt(_selectedRows[i] , 0); 
    				_conduit.callMethod(_administrator, "removeCertificate", new ListElem().add(new StringElem(alias)));
    			}         	
    			refresh();
    			// Re-sending EVENT_OPEN updates Finish, for example to false once the last
    			// certificate is gone.
    			eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
                JOptionPane.showMessageDialog(this, _labels.getString("RestartTheServerToSeeTheEffectOfTheChanges"), _labels.getString("ReStartTheMarkVisionServer"), JOptionPane.INFORMATION_MESSAGE);            	
       		}
    		catch (MethodException ex) {
                JOptionPane.showMessageDialog(this, _labels.getString("FailedToRemoveTheSelectedCertificates"), _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);        			
       		} 	
    		_table.clearSelection();
    		_removeButton.setEnabled(false);
    	}
    }
    
   
   
    void onImport() {
        // The import panel gets the same hash, so it sees the same accountsObject entry.
        _importProxy = _conduit.requestVisualProxy("clientui.account.AddCertificatesPanel", _hash);   
        _dialog = new MVDialog(this, _conduit, _importProxy, MVDialog.TYPE_OKCANCEL, false, null, null);
        _dialog.registerForEvent(MVEventListener.EVENT_DIRTY, _importProxy);
        _dialog.registerForEvent(MVEventListener.EVENT_COMPLETE, _importProxy);
        _dialog.registerForEvent(MVEventListener.EVENT_INCOMPLETE, _importProxy);
        // Names this panel, which is an MVDialogListener, under "Object", with an empty string
        // under "param".
        _hashListener =  new Hashtable (2);
        _hashListener.put("Object", this);
        _hashListener.put("param", new String());       
        _dialog.addMVDialogListener(_hashListener);
        _dialog.show();
    }
       
   
       
    /**
     * An immutable, read-only row of four strings. The "--" defaults are overwritten by the only
     * constructor, and getColumnClass reports JLabel for every column.
     */
    class RowRenderer implements SortedTableRenderer
    {
                String _alias = new String("--");
                String _issuer = new String("--");
                String _owner = new String("--");
                String _validTill = new String("--");
        
                RowRenderer(String alias, String issuer, String owner, String validTill) 
                { 
                      _alias     = alias; 
                      _issuer    = issuer; 
                      _owner     = owner;
                      _validTill = validTill; 
                }

                public Class getColumnClass(int column) 
                {
                     return JLabel.class;
                }
           
                public boolean isEditable(int column)    { return false; }
                public void setValue(int columnID, Object value){}
                              
                /**
                 * Column IDs 0 to 3 map to the constructor arguments in order, and any other ID
                 * yields an empty string.
                 */
                public Object getValue(int columnID) 
                {
                       switch(columnID) {
                       case 0:
                           return _alias;                      
                       case 1:
                               return _issuer;                        
                       case 2:
                               return _owner;                          
                       case 3:
                               return _validTill;
                       default:
                                   return "";
                 }
             }
          } 
          
    
}
