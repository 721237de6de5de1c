/*
 * A Swing panel that lists instance settings read from a source MapElem and lets the user add,
 * edit, remove or clear rows through an InstanceSettingsPanel dialog. The constructor reads field
 * definitions, the primary key and the supported operations from "variableInformation", builds the
 * table and its buttons, and loads any "current" rows through populateTableRows. Each row gets a
 * storage key from storageIndex. valueStorage holds the row's stored values, rowStorage holds its
 * RowRenderer, and the add, edit and existing map lists hold MapElems tagged with that key under
 * "index". A mouse press maps the clicked renderer back to its key, and dialogAboutToClose then
 * appends a row (Add) or calls edit to replace the selected one (Edit). Callers read pending
 * changes through getAddedData, getEditedData and getExistingData.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.CompositeSettingsListener;
import com.dranotia.clientui.device.settings.InstanceSettingsPanel;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class InstanceSettingsTable extends MVPanel implements MVDialogListener
{
    /**
     * Set by refresh. While true, createTableInfo skips createTable and only repopulates rows into
     * the existing _table.
     */
    private boolean _refreshFlag = false;
    
    /**
     * Check if its from settings page.
     */
    private boolean _calledFromSettingsPage = false;
    
    /** List of all parameters that were passed in when the object was created.
     */
    private List<String> _params;

    /** Current settings from the printer
     */
    private Vector<Element> _current;
    
    /** Vector holding delimited data from data based on columns. **/
    private Vector<Element> _fields;
    
    /**
     * Maps a storage key to the row's stored values: defined values, then the key itself as a
     * StringElem in last place. Every key here has a matching entry in rowStorage.
     */
    private Hashtable<Integer, Vector<Object>> valueStorage;
    
    /**
     * Maps the same storage key to the RowRenderer shown in the table. The mouse handler searches
     * it by renderer equality to recover the key of a clicked row.
     */
    private Hashtable<Integer, RowRenderer> rowStorage;
    
    /**
     * Next storage key to hand out. It grows by one for every row loaded or added, and
     * clearTableData resets it to 0.
     */
    private int  storageIndex;
    
    /** Vector holding the supported operations (add, modify, remove, removeAll). **/
    private Vector<Element> _supportedOperations;
    
    /** Array holding the column names. **/
    private String[] _tableColumns;
    
    /** Table for displaying the data.**/
    private SortedTable _table;
    
    /** Button for adding rows.**/
    private MVPButton _addButton;
    
    /** Button for editing rows.**/
    private MVPButton _editButton;
    
    /** Button for removing rows.**/
    private MVPButton _removeButton;
    
    /** Button for clearing the table.**/
    private MVPButton _removeAllButton;
    
    /** The function name shown as the table title. **/
    private String _functionString;
    
    /** Pointer to _instanceProxy. Used for adding/editing items to the table.**/
    private VisualProxy _instanceProxy;
    
    /** Pointer to _dialog. Used for adding/editing items to the table.**/
    private MVDialog _dialog;
    
    /** Listeners notified when the settings change.**/
    private Vector<CompositeSettingsListener> _compositeListeners;
    
    /** The type of operation (Add, Edit).**/
    private String _operation;
    
    /** The data for the added items.**/
    private Vector<MapElem> _addMaps;
    
    /** The data for the edited items.**/
    private Vector<MapElem> _editMaps;
    
    /** The data for the existing items.**/
    private Vector<MapElem> _existingMaps;
    
    /** The primary key of the rows.**/
    private int _primaryKey;
    
    /**
     * Storage key of the selected row, not its view position. It stays -1 until a mouse press
     * matches a row.
     */
    private int _selectedIndex;
    
    /** The values of the selected row.**/
    private Vector _selectedRow;
    
    /** The index of the selected row.**/
    private int _selectedRowIndex;
    
    /** label resource keys.**/
    MapElem _labelmap;
    /**
     * The source element cast to MapElem. arrangeTableData checks whether it has "current" to
     * choose how enumerated field values are resolved.
     */
    private MapElem _resultMap;
    
    /** Variable to detect, if any modification is done. Such as, Add, Edit or Remove.
     */
    private boolean isDataChanged;
	
	private static final long serialVersionUID = 146072382175069103L;
	
	/**
	 * Display texts of the last dialog result. A new RowRenderer is built from this vector.
	 */
	private Vector<Object> _valueVector;
	/**
	 * Stored (defined) values of the last dialog result, which go into valueStorage. Both vectors
	 * are rebuilt on each dialogAboutToClose and consumed there or in edit.
	 */
	private Vector<Object> _valueVector2;
    /**
     * Name-to-value map of the last dialog result. It is added to _addMaps or _editMaps with an
     * "index" child.
     */
    private MapElem _mapValue;
    /**
     * Map of the row most recently arranged by arrangeTableData, consumed by populateTableRows for
     * _existingMaps.
     */
    private MapElem _mapExisting;

    /** The hashtable to hold the _dialog listener.**/
    private Hashtable<String, Serializable> _hashListener;

    
    /** 
     * This function instantiates variables and tables for viewing.
     */
    public InstanceSettingsTable(OutputConduit conduit, Element source, String functionName, boolean isCalledFromSettingsPage)
    {
    	
        // Every collection is created before createTableInfo runs, because that call fills
        // _current and appends rows into the storages.
        super(conduit);
        _params = new LinkedList<String>();
	    _current = new Vector<Element>(2,1);
	    storageIndex =0;
	    _supportedOperations = new Vector<Element>(2,1);
	    _addMaps = new Vector<MapElem>();
	    _editMaps = new Vector<MapElem>();
	    _existingMaps = new Vector<MapElem>();
	    _primaryKey = -1;
	    _selectedIndex = -1;
	    _selectedRow = null;
	    _selectedRowIndex = -1;
	    valueStorage = new Hashtable<Integer, Vector<Object>>();
	    rowStorage = new Hashtable<Integer, RowRenderer>();	
	    _compositeListeners = new Vector<CompositeSettingsListener>();
	    
	    // Only when this is true do later Add, Edit and Remove actions notify
	    // ConfigureEmbeddedSolutions and set isDataChanged.
	    _calledFromSettingsPage = isCalledFromSettingsPage;
	    
	    // getting the table data
	    _functionString = functionName;
	    // _labelmap must be set before createTableInfo, since createTable and every RowRenderer
	    // use it to translate headers and cell texts.
	    _labelmap = (MapElem)source.getChild("labels");
	    // The title becomes the label for the function name when one exists. For example, a
	    // "labels" child named functionName supplies its string; otherwise the raw name is kept.
	    _functionString = (_labelmap.hasChild(_functionString)?_labelmap.getChild(_functionString).stringValue():_functionString);
		createTableInfo(source);
		
		// The function name is recorded after the table is built.
		_params.add(functionName);
    }
        
    /**
     * This function instantiates variables and tables for viewing.
     */
    public InstanceSettingsTable(OutputConduit conduit, Element source, String functionName)
    {
    	
        // Unlike the other constructor, the title stays empty, so the header label is blank and
        // dialogs receive "" as title and function. _calledFromSettingsPage stays false.
        super(conduit);
        _params = new LinkedList<String>();
	    _current = new Vector<Element>(2,1);
	    storageIndex =0;
	    _supportedOperations = new Vector<Element>(2,1);
	    _addMaps = new Vector<MapElem>();
	    _editMaps = new Vector<MapElem>();
	    _existingMaps = new Vector<MapElem>();
	    _primaryKey = -1;
	    _selectedIndex = -1;
	    _selectedRow = null;
	    _selectedRowIndex = -1;
	    valueStorage = new Hashtable<Integer, Vector<Object>>();
	    rowStorage = new Hashtable<Integer, RowRenderer>();	
	    _functionString = "";
	    _compositeListeners = new Vector<CompositeSettingsListener>();
	    
	    // getting the table data
		_labelmap = (MapElem) source.getChild("labels");
		createTableInfo(source);
	
		_params.add(functionName);
    }
    
    public void refresh()
    {
        // The flag stays true afterwards, so any later createTableInfo reuses this table instead
        // of building a second one.
        _refreshFlag = true;
        ((SortedTableModel)_table.getModel()).removeAllRenderers();
        initialize();
    }
    
	public void setTableData(Vector<Element> newData) {
		// Rows are appended after whatever the table already holds, and keys continue from
		// storageIndex. clearTableData empties the table first when only newData should show.
		_current = newData;
		if(_removeAllButton!=null)
		_removeAllButton.setEnabled(!_current.isEmpty());
		populateTableRows();
	}
    
    /**
     * Remove all items from the table.
     */
    public void clearTableData(){
    	((SortedTableModel)_table.getModel()).removeAllRenderers();
	    // Each button may be null because it exists only when its operation was listed in
	    // supportedOperations.
	    if(_editButton!=null)
	    _editButton.setEnabled(false);
	    if(_removeButton!=null)
	    _removeButton.setEnabled(false);
	    if(_removeAllButton!=null)
	    _removeAllButton.setEnabled(false);
	    // Numbering restarts at 0. valueStorage, rowStorage and the map lists are emptied, so no
	    // old key or map remains.
	    valueStorage.clear();
	    rowStorage.clear();
	    _existingMaps.removeAllElements();
	    _addMaps.removeAllElements();
	    _editMaps.removeAllElements();
	    storageIndex = 0;
    }
    
    /** 
     * Returns all of the added information in MapElem form.
     * @return _addMaps
    */
    public Vector getAddedData(){
    	// Each element is a MapElem of field title to value plus an "index" child holding the
    	// row's storage key.
    	return _addMaps;
    }
    
    /** 
     * Returns true if an Add, Edit or Remove was done from the settings page.
     * @return isDataChanged
    */
    public boolean isModified(){
    	// Set only by actions on a panel created with isCalledFromSettingsPage true, and never
    	// cleared here.
    	return isDataChanged;
    }
    
    /** 
     * Returns all of the edited information in MapElem form.
     * @return _editMaps
    */
    public Vector getEditedData(){
    	return _editMaps;
    }
    
    /** 
     * Returns the data that was read from the printer.
     * @return _existingMaps
    */
     public Vector getExistingData(){
    	return _existingMaps;
    }
    
	/**
	 * Fill the dialog data into _valueVector and _valueVector2, then fill into the table and store
	 * the result also in the local hashtables (valueStorage will store the data, rowStorage will hold the
	 * row renderers) for later retrieval.
	 */
   public Vector dialogAboutToClose(MVDialog dialog, String s1)
   {
       
	   // Relies on _instanceProxy still holding the panel requested by the latest onAdd or onEdit.
	   // Each element of its data is a two-element vector: a HashMap with "name" and a HashMap
	   // with "value".
	   Vector settingData =  ((InstanceSettingsPanel)_instanceProxy).getSettingData();
       
	   _valueVector = new Vector(2,1);
	   _valueVector2 = new Vector(2,1);
	   Vector result = new Vector(2,1);
	   _mapValue = new MapElem();
       // With null or empty data no row is added and no composite listener is told, but the dirty
       // event and the settings-page notification below still happen.
       if(settingData != null && settingData.size() > 0){
    	   for(int j= 0; j < settingData.size(); j++){

    		   Vector vTemp = (Vector)settingData.elementAt(j);
    		   String titleValue=""; // Used to display on the table
    		   String definedValue=""; // To Save
	       
    		   HashMap hashName = (HashMap)vTemp.elementAt(0);
    		   HashMap hashValue = (HashMap)vTemp.elementAt(1);
	       
    		   String name = (String)hashName.get("name");
    		   Element  valueElemObj =(Element)hashValue.get("value");
	       
    		   // A ListElem carries the stored value at child 0 and its display text at child 1.
    		   // For example, ["2", "Tray 2"] stores "2" and shows "Tray 2". An ObjectElem is
    		   // shown as the FileData label and keeps an empty defined value.
    		   if (valueElemObj instanceof ListElem) 
    		   {
    			   definedValue = valueElemObj.getChild(0).stringValue(); 
		       
    			   titleValue = valueElemObj.getChild(1).stringValue();
			   } else if (valueElemObj instanceof ObjectElem) { 
                   titleValue = _labels.getString("FileData");
			   } else {
    			   titleValue = valueElemObj.stringValue();
    			   definedValue = valueElemObj.stringValue();
		   }
		   
		   // Object values go into the map as they are; all others are wrapped as strings, with
		   // null turned into "".
		   if(valueElemObj instanceof ObjectElem)
		   {
				_mapValue.addChild(name, valueElemObj);
		   }else{
			   _mapValue.addChild(name, new StringElem((definedValue==null?"":definedValue)));
		   }
		   
		   _valueVector.addElement(titleValue);
		   _valueVector2.addElement(definedValue);
		   
    	  }
    	  
    	  // For Add the current key is appended to both vectors and to the map. For example, with
    	  // storageIndex 3 the row gets "3" everywhere and storageIndex becomes 4.
    	  if(_operation!= null && _operation.equals("Add")){
		    	_valueVector.addElement(new StringElem(storageIndex+""));
	    		_valueVector2.addElement(new StringElem(storageIndex+""));
	    		_mapValue.addChild("index", new StringElem(storageIndex+""));
	    		_addMaps.addElement(_mapValue);
	    		RowRenderer rowRenderer = new RowRenderer(_valueVector);
	    	    ((SortedTableModel)_table.getModel()).addRenderer(rowRenderer);
	    	    valueStorage.put(storageIndex, _valueVector2);
	    	    rowStorage.put(storageIndex, rowRenderer);
	    	    storageIndex++; 
	    	    
	    		if(_removeAllButton!=null)
	    		_removeAllButton.setEnabled(true);
          } else if(_operation != null && _operation.equals("Edit")){
        	    // edit consumes the _valueVector, _valueVector2 and _mapValue built above,
        	    // together with the key chosen by the last mouse press.
        	    edit();
          }		    	          
    	  
    	  // Only the first registered composite listener is told of the change.
    	  if(_compositeListeners.size() > 0)
    		  _compositeListeners.elementAt(0).settingsChanged();
       }
    
       if(_calledFromSettingsPage)
       {
    	   ConfigureEmbeddedSolutions.eventFromAnotherClass();
    	   isDataChanged = true;
       }
       
      // Fire an event to notify the listeners.
      eventOccurred(this, new String() , MVEventListener.EVENT_DIRTY);
      
       // The returned vector is always empty.
       return result;
   }

   /**
    * No work is needed when the dialog closes or opens; the result is handled in
    * dialogAboutToClose.
    */
   public void dialogClosing(MVDialog dialog, String s1) {}

   public void dialogOpening(MVDialog dialog) {}
   
   public void addCompositeSettingsListener(CompositeSettingsListener p)
   {
       // Only the first listener added here receives settingsChanged calls.
       _compositeListeners.addElement(p);
   }
   
   public void removeCompositeSettingsListener(CompositeSettingsListener p)
   {
       _compositeListeners.removeElement(p);
   }
   
   /**
    * Makes sure the all of our resources are freed up
    */
   public void shutDown()
   {
       // Only the proxy from the most recent Add or Edit is unregistered, since each action
       // replaces _instanceProxy.
       if(_instanceProxy != null)
       {
           _instanceProxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
           _instanceProxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
       }
       
       if(_dialog != null){
		// The same hashtable that was passed to addMVDialogListener is used to remove this panel
		// as listener.
		_dialog.removeMVDialogListener(_hashListener);
       }
       
       super.shutDown();
   }
   
   // Event fired when the add button is clicked.
   private void onAdd()
   {  
	   _operation = "Add";
	   // The dialog panel gets the field definitions, primary key and label map so it can build
	   // its inputs. _operation tells dialogAboutToClose to append a new row.
	   Hashtable hashtable = new Hashtable(5);
	   hashtable.put("operation", "Add");
	   hashtable.put("fields", _fields);
	   hashtable.put("title", _functionString);
	   hashtable.put("function", _functionString);
	   hashtable.put("primaryKey", new Integer(_primaryKey));
	   hashtable.put("label", _labelmap);
	   
	   // Each click requests a fresh proxy and dialog, and registers this panel for its dirty and
	   // clean events.
	   _instanceProxy = _conduit.requestVisualProxy("clientui.device.settings.InstanceSettingsPanel", hashtable);
	   _instanceProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
	   _instanceProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
	   
	   _dialog = new MVDialog(this, _conduit, _instanceProxy, MVDialog.TYPE_OKCANCEL,false,null,null);
	   // This panel is registered as dialog listener through a hashtable holding it under
	   // "Object", kept so shutDown can remove it.
	   _hashListener = new Hashtable(2);
	   _hashListener.put("Object",this);
    	_hashListener.put("param","");
       _dialog.addMVDialogListener(_hashListener);
	   _dialog.show();
   }
   
   // Event fired when the Edit button is clicked
   private void onEdit()
   {
	   // _operation tells dialogAboutToClose to replace the selected row through edit.
	   _operation = "Edit";
	   Hashtable<String, Object> hashtable = new Hashtable(6);
	   hashtable.put("operation", "Edit");
	   hashtable.put("fields", _fields);
	   hashtable.put("title", _functionString);
	   hashtable.put("function", _functionString);
	   hashtable.put("primaryKey", new Integer(_primaryKey));
	   // The stored values of the row chosen by the last mouse press. The Edit button is enabled
	   // only after such a press.
	   hashtable.put("selectedValue", getSelectedRow());
	   hashtable.put("label", _labelmap);

   	   _instanceProxy = _conduit.requestVisualProxy("clientui.device.settings.InstanceSettingsPanel", hashtable);
       _instanceProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
       _instanceProxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);

       _dialog = new MVDialog(this, _conduit, _instanceProxy, MVDialog.TYPE_OKCANCEL,false,null,null);
       _hashListener = new Hashtable(2);
	   _hashListener.put("Object",this);
    	_hashListener.put("param","");
       _dialog.addMVDialogListener(_hashListener);
       _dialog.show();
  
   }
   
   // Event fired when the Remove button is clicked.
   private void onRemove()
   {
	   // Nothing happens unless a view row is selected and the user answers Yes; No and Cancel
	   // both leave the table unchanged.
	   if((_selectedRowIndex > -1) && (JOptionPane.showConfirmDialog(this, _labels.getString("DoYouWantToRemoveTheChosenDestinationSettings")+"?", _labels.getString("RemoveDestinationSettings"), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)){
	        Vector cols = getSelectedRow();
	    	MapElem removeMap = new MapElem();
	    	
	    	for(int i=0; cols != null && i < cols.size()-1; i++)
			{
	    		String k = ((cols.elementAt(i) instanceof StringElem) ? ((StringElem)cols.elementAt(i)).stringValue() : (String)cols.elementAt(i));
				removeMap.addChild(((MapElem)_fields.elementAt(i)).getChild("title").stringValue(), new StringElem((k==null? "":k)));
			}
	    	
	    	// The storage key of the selected row is dropped from both storages and from any map
	    	// list entry whose "index" equals it. For example, key 2 removes records tagged "2".
	    	String index = Integer.toString(getSelectedIndex());
	    	valueStorage.remove(getSelectedIndex());
	    	rowStorage.remove(getSelectedIndex());
	    	
	    	for(int i=0; i< _existingMaps.size(); i++){
	    		MapElem m = _existingMaps.elementAt(i);
	    		if(m.hasChild("index") && ((StringElem)m.getChild("index")).stringValue().equals(index)){
	    			_existingMaps.removeElementAt(i);
	    		}
	    	}
	    	for(int i=0; i< _editMaps.size(); i++){
	    		MapElem m = _editMaps.elementAt(i);
	    		if(m.hasChild("index") && ((StringElem)m.getChild("index")).stringValue().equals(index)){
	    			_editMaps.removeElementAt(i);
	    		}
	    	}
	    	for(int i=0; i< _addMaps.size(); i++){
	    		MapElem m = _addMaps.elementAt(i);
	    		if(m.hasChild("index") && ((StringElem)m.getChild("index")).stringValue().equals(index)){
	    			_addMaps.removeElementAt(i);
	    		}
	    	}

	   	    // The renderer is found by its view position, which the mouse handler saved in
	   	    // _selectedRowIndex.
	   	    RowRenderer rowRenderer = (RowRenderer) ((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
	   	    ((SortedTableModel)_table.getModel()).removeRenderer(rowRenderer);
	   	    
		   	// With the row gone there is no selection, so Edit and Remove are disabled, and Remove
		   	// All too once the table is empty.
		   	setState(false);
		   	if(((SortedTableModel)_table.getModel()).getRowCount() <1){
		   		_removeAllButton.setEnabled(false);
		   	} 
		   	
		   	if(_compositeListeners.size() > 0)
		   		_compositeListeners.elementAt(0).settingsChanged();
		   	
		      // Fire an event to notify the listeners.
		      eventOccurred(this, new String() , MVEventListener.EVENT_DIRTY);
		      
		      if(_calledFromSettingsPage)
		      {
		    	  ConfigureEmbeddedSolutions.eventFromAnotherClass();
		    	  isDataChanged = true;
		      }
	   }
   }
   
   // Event fired when the Remove All button is clicked
   private void onRemoveAll()
   {
	   // Unlike clearTableData, storageIndex is not reset, so later rows continue numbering from
	   // the previous keys.
	   if(JOptionPane.showConfirmDialog(this, _labels.getString("DoYouWantToRemoveAllTheChosenDestinationSettings") + " ?", _labels.getString("RemoveAllDestinationSettings"), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				
		 ((SortedTableModel)_table.getModel()).removeAllRenderers();
		 valueStorage.clear();
		 rowStorage.clear();
		 _existingMaps.removeAllElements();
		 _addMaps.removeAllElements();
		 _editMaps.removeAllElements();
		 _removeAllButton.setEnabled(false);
		 
		 if(_removeButton!=null)
		 _removeButton.setEnabled(false);
		 if(_editButton!=null)
		 _editButton.setEnabled(false);
		 
		 if(_compositeListeners.size() > 0)
		 _compositeListeners.elementAt(0).settingsChanged();

		      // Fire an event to notify the listeners.
		      eventOccurred(this, new String() , MVEventListener.EVENT_DIRTY);
		      
		      if(_calledFromSettingsPage)
		      {
		    	  ConfigureEmbeddedSolutions.eventFromAnotherClass();
		    	  isDataChanged = true;
		      }
		      
	   }	
   }
   
   // Sets the enable state for the (edit/Remove ) buttons
   private void setState(boolean selected)
   {
	    // The buttons exist only when their operation is supported, hence the null checks.
	    if(_editButton!=null){
        	_editButton.setEnabled(selected);
        }
        if(_removeButton!=null){
        	_removeButton.setEnabled(selected);  
        }
    }
	
       
   // Sets the selected row value.
   private void setSelectedRow(Vector row)
   {
	   _selectedRow = row;
   }
   
   // Sets the storage index of the selected row.
   private void setSelectedIndex(int index)
   {
	   _selectedIndex= index;
   }
   
   // Fetches the selected row value.
   private Vector getSelectedRow()
   {
	   return _selectedRow ;
   }
   
   // Fetches the storage index of the selected row.
   private int getSelectedIndex()
   {
	   return _selectedIndex;
   }

    
   /** This function reads the table information and sets up the main Table component.
    * @param source
    */
   @SuppressWarnings("serial")
private void createTableInfo(Element source)
    {   
	   // The source must hold "variableInformation" with "fields", an integer "primaryKey" and
	   // "supportedOperations". "current" is optional.
	   _fields = new Vector<Element>(2,1);

	   _resultMap = (MapElem) source;
	   ListElem curr;
	   // Without "current", _current keeps its earlier contents, which are empty at construction.
	   if(_resultMap.hasChild("current")){
		   curr = (ListElem) _resultMap.getChild("current");
		   if(_current.size() > 0)
			   _current.removeAllElements();
		   ElementIterator ei = curr.iterator(true);
		   while(ei.hasNext()){
			   Element e = ei.next();
			   _current.addElement(e);
		   }
		   
	   }
	   
       MapElem child = (MapElem)_resultMap.getChild("variableInformation");
	   
	   ElementIterator itr = ((ListElem)child.getChild("fields")).iterator(true);
       while (itr.hasNext())
       {
           _fields.addElement(itr.next());
       }
       
       // get primary key for the row and the column headers.
       _primaryKey = ((IntegerElem)child.getChild("primaryKey")).intValue();

	    itr = ((ListElem)child.getChild("supportedOperations")).iterator();
	       while (itr.hasNext())
	       {
	    	   _supportedOperations.addElement(itr.next());
	       }
	       
	    // Column k is titled by field k's "title", so column order matches field order everywhere
	    // that indexes _fields by column.
	    _tableColumns = new String[_fields.size()];
	   
	   for(int k=0; k< _fields.size(); k++){
		   MapElem m1 = (MapElem)_fields.elementAt(k);
		   _tableColumns[k] = m1.getChild("title").stringValue();
	   }
	   
	   // The table and buttons are built only on the first call; after refresh only the rows are
	   // reloaded.
	   if(!_refreshFlag) {
	       createTable();
	   }
	 
	   populateTableRows();

    }
    
    // create the table for viewing the data.
    private void createTable(){
    	
        this.setLayout(new BorderLayout(0,5));
        this.setBackground(Color.white);
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
		_table = new SortedTable();
		// Although interval selection is allowed, the mouse handler only reads the lead row
		// returned by getSelectedRow.
		_table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
		{
            // Values that are Components are drawn as they are; others use the default look
            // without a focus border. Every cell follows the table's enabled state.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column)
            {
                Component c;
                if (value instanceof Component)
                    c = (Component) value;
                else
                    c = super.getTableCellRendererComponent(table, value, selected, false, row, column);
                c.setEnabled(table.isEnabled());
                return c;
            }
        };

       // on mouse press, remember the selected row and enable the edit and remove buttons
    	_table.addMouseListener(new MouseAdapter()
        {
            // The clicked view row gives a renderer, and a linear search of rowStorage finds the
            // key holding that same renderer. That key and its stored values become the selection
            // used by Edit and Remove.
            public void mousePressed(MouseEvent  e) 
            {
            	_selectedRowIndex = _table.getSelectedRow();
            	if(_selectedRowIndex > -1){
        			setState(true); //enable removal and editing here.
        			RowRenderer rowRenderer = (RowRenderer) ((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
        			Enumeration enumeration = rowStorage.keys();
        			while(enumeration.hasMoreElements()){
        				int key = (Integer)enumeration.nextElement();
        				if(rowRenderer.equals(rowStorage.get(key))){
        					Vector tmpV = valueStorage.get(key);
        					setSelectedRow(tmpV);
        					setSelectedIndex(key);
        				}
        			}
            	}
            }
            
            
        });

    	for(int i=0; i< _tableColumns.length; i++)
		{
	
			// Column i reads model column i, and the header uses the label for the title when the
			// label map has one.
			TableColumn col = new TableColumn(i);
			String t1 = _tableColumns[i];
			col.setHeaderValue(_labelmap.hasChild(t1)? _labelmap.getChild(t1).stringValue():t1); 
			
			col.setCellRenderer(cellRenderer);
			_table.addColumn(col);
			
	
		}
    	
        final InnerScrollPane scroller = new InnerScrollPane(_table, true);
        scroller.setBorder(BorderFactory.createLineBorder(Color.black));
        scroller.getViewport().setBackground(Color.white);

        JLabel labelL = new JLabel(_functionString);
        labelL.setFont(FontFactory.getInstance().deriveFont(labelL.getFont(), Font.BOLD));
        
        final JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topPanel.setBorder(BorderFactory.createEmptyBorder());
        topPanel.setOpaque(false);
        topPanel.add(labelL);

    	final JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    	bottomPanel.setBackground(Color.white);
    	
    	// Buttons are created only for the listed operations "add", "modify", "remove" and
    	// "removeAll". Edit and Remove start disabled until a row is clicked.
    	for(int m=0; m< _supportedOperations.size() ;m++){
    		
    		if(((StringElem)_supportedOperations.elementAt(m)).stringValue().equals("add")){
    			_addButton = new MVPButton("Add...");
    			bottomPanel.add(_addButton);
    	        _addButton.addActionListener(new ActionListener()
    	        {
    	            public void actionPerformed(ActionEvent e)
    	            {
    	        	   onAdd();
    	            }
    	        });
    	        
    		} else if(((StringElem)_supportedOperations.elementAt(m)).stringValue().equals("modify")){
    			_editButton = new MVPButton("Edit...");
    			bottomPanel.add(_editButton);
    	        _editButton.addActionListener(new ActionListener()
    	        {
    	            public void actionPerformed(ActionEvent e)
    	            {
    	               onEdit();
    	            }
    	        });
    	        _editButton.setEnabled(false);
    			
    		} else if(((StringElem)_supportedOperations.elementAt(m)).stringValue().equals("remove")){
    			_removeButton = new MVPButton("Remove");
    			bottomPanel.add(_removeButton);
    	        _removeButton.addActionListener(new ActionListener()
    	        {
    	            public void actionPerformed(ActionEvent e)
    	            {
    	        	   onRemove();
    	            }
    	        });
    	        _removeButton.setEnabled(false);
    			
    		} else if(((StringElem)_supportedOperations.elementAt(m)).stringValue().equals("removeAll")){
    			_removeAllButton = new MVPButton("RemoveAll");
    			bottomPanel.add(_removeAllButton);
    			// Remove All starts disabled when no current rows were loaded.
    			if(_current.size() <=  0)
    				_removeAllButton.setEnabled(false);
    	        _removeAllButton.addActionListener(new ActionListener()
    	        {
    	            public void actionPerformed(ActionEvent e)
    	            {
    	        	   onRemoveAll();
    	            }
    	        });
    		}       	            
        }
    	
        // The three parts are added to this panel later, on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run()
            {
                add(topPanel, BorderLayout.NORTH);
                add(scroller, BorderLayout.CENTER);
                add(bottomPanel, BorderLayout.SOUTH);
            }
        });
        

    }
    
    /* Places data in the correct column by calling arrangeTableData, create renderer and fill the table.
     */
    private void populateTableRows(){
    	
   	    Vector localR;
        Vector _valueLocal;
        RowRenderer rowRenderer;
    	
    	// The list is replaced on every call, so existing maps from earlier loads are dropped.
    	_existingMaps = new Vector();
        for(int i=0; i<_current.size(); i++){
        	// arrangeTableData returns one entry per column. A Vector entry is a [stored, shown]
        	// pair: the first goes to the stored values and the second to the displayed row. If
        	// either is missing or null, both become "".
        	Vector tmpRow = arrangeTableData(_current.elementAt(i));
        	
     	     localR = new Vector();
        	 _valueLocal = new Vector();
        	 Vector tmpRowData = null;
        	for(int j=0; j<tmpRow.size(); j++){
        		if(tmpRow.elementAt(j) instanceof Vector){
        			tmpRowData = (Vector)tmpRow.elementAt(j);
        			if(tmpRowData.size() > 0) {	    	
            			try {
    	                  _valueLocal.addElement(tmpRowData.elementAt(0).toString());
    	                  localR.addElement(tmpRowData.elementAt(1).toString());
            			} catch(Exception e) {
                              _valueLocal.addElement("");
        	                  localR.addElement("");            				
            			}
        			}
        	    } else {
        		  // A plain entry is used for both the stored and the displayed value.
        		  _valueLocal.addElement(tmpRow.elementAt(j));
        		  localR.addElement(tmpRow.elementAt(j));
        	    }
        	}

        	// The key is appended only to the stored values, so the displayed row has no key
        	// column.
        	_valueLocal.addElement(new StringElem(storageIndex+""));
        	
        	// Loading each row also empties _addMaps and _editMaps, so pending add and edit
        	// records are lost whenever current rows are loaded.
        	if(_mapExisting != null){
        		_mapExisting.addChild("index", new StringElem(storageIndex+""));
                try {
					 _addMaps.removeAllElements();
					 _editMaps.removeAllElements();
                    } catch(Exception e){};
        		_existingMaps.addElement(_mapExisting);
        	}
        	
    	    // The renderer and stored values are filed under the same key and the key advances,
    	    // which keeps the two storages in step.
    	    rowRenderer = new RowRenderer(localR);
    	    ((SortedTableModel)_table.getModel()).addRenderer(rowRenderer);
    	    valueStorage.put(storageIndex, _valueLocal);
    	    rowStorage.put(storageIndex, rowRenderer);
    	    storageIndex++;    	 
         }
    }
    
    /*
     * Arrange the data according to the corresponding columns.
     * Returns vector of data.
     */
    private Vector arrangeTableData(Element source ){
   	    // source must be a MapElem. Columns are walked by the table's column count, reading titles
   	    // from _tableColumns.
   	    Vector out=new Vector(2,1);
   	    String fileData="";
   	    String column_title = "";
   	    Object valueInTable = null;
   	    ObjectElem objectElem = null;
    	_mapExisting = new MapElem();
        for(int k=0; k < _table.getColumnCount(); k++){	
           column_title = _tableColumns[k].toString();
           valueInTable = null;
           objectElem = null;
    	   fileData = ""; 
           // A file object shows as the FileData label and is kept as the object itself. Any other
           // value is used as its string. A column missing from source leaves the value null and
           // fileData "".
           if(((MapElem)source).hasChild(column_title)){
               if(((MapElem)source).getChild(column_title) instanceof ObjectElem) {
	    	     objectElem = (ObjectElem)((MapElem)source).getChild(column_title);
	    	     fileData = _labels.getString("FileData");
	    	     valueInTable = fileData; 
	    	   }else {
	    	     fileData = ((MapElem)source).getChild(column_title).stringValue();
			     valueInTable = fileData;
	    	   }   
           }
         
            String title = ((MapElem)_fields.elementAt(k)).getChild("title").stringValue();
            if(title.equals(column_title)){
                
            	  // Fields that carry choices hold numbered "N.value" and "N.text" children
            	  // starting at 0.
            	  if(((MapElem)_fields.elementAt(k)).hasChild("0.text")){
                   
                    //get identifier
                    if(!_resultMap.hasChild("current")){ 
            	      String t = ((StringElem)((MapElem)_fields.elementAt(k)).getChild("title")).stringValue();
            	      String idkey = null;
                
		      Element ide = null;
            	      if(source.hasChild(t))
            	      	  ide = source.getChild(t);
                
           	      if(ide instanceof StringElem)
            	      	  idkey = ((StringElem)ide).stringValue();
                      if(ide instanceof ObjectElem)
                          idkey = _labels.getString("FileData");                      
            	      else if(ide instanceof IntegerElem)
            	          idkey = new String(((IntegerElem)ide).stringValue());
            	   
            	      int cntr = 0;
            	      while(((MapElem)_fields.elementAt(k)).hasChild(cntr + ".text")){
            	      	  if(idkey!=null && idkey.equals(((MapElem)_fields.elementAt(k)).getChild(cntr + ".value").stringValue())){
		    	  	 Vector dis = new Vector(2);
		    	  	 fileData = ((MapElem)_fields.elementAt(k)).getChild(cntr + ".value").stringValue();
		    	  	 dis.addElement(fileData);
		    	  	 dis.addElement(((MapElem)_fields.elementAt(k)).getChild(cntr + ".text").stringValue());
	    	   	  	     valueInTable = dis;
            	      	  	 break;
			     }
	           	      cntr = cntr + 1;
            	      }

            	  } else {
	    	   	
	    	   	// With "current" present, the row's value is used as the choice number itself. For
	    	   	// example, value "1" reads "1.value" and "1.text". If a lookup throws, the raw
	    	   	// value is appended twice as its own pair.
	    	   	Vector disp = new Vector(2);     
	    	   	try {
                disp.addElement(((MapElem)_fields.elementAt(k)).getChild(valueInTable + ".value").stringValue());
	    	   	disp.addElement(((MapElem)_fields.elementAt(k)).getChild(valueInTable + ".text").stringValue());
	    	   	} catch(Exception e1) {
                disp.addElement(valueInTable);
                disp.addElement(valueInTable);
	    	    }
                valueInTable = disp;
            	}
            }//end of if(hasChild("0.text"))
            	   
            // Object values are kept in the map with compression turned on; others are stored as
            // the looked-up or raw string.
            if(objectElem instanceof ObjectElem) {
               ObjectElem tempElem = objectElem;
               tempElem.setCompression(true);
	       _mapExisting.addChild(title, tempElem);
            } else {
               _mapExisting.addChild(title, new StringElem(fileData));
            }
         } // end of - if(title.equals(column_title))
    	        
         // One entry is produced per column, in column order.
         out.addElement(valueInTable);
       }
       return out;
    }
    
    // Replace the selected data entry with the values from the dialog, in the stored data and the _table
    @SuppressWarnings("unchecked")
    private void edit() 
    {
 	    // The selected row keeps its storage key. The old stored values, renderer and any map
 	    // record tagged with that key are replaced by the dialog result.
 	    String index = Integer.toString(getSelectedIndex());
		valueStorage.remove(getSelectedIndex());
		rowStorage.remove(getSelectedIndex());
		
		for(int i=0; i< _existingMaps.size(); i++){
			MapElem m = _existingMaps.elementAt(i);
			if(m.hasChild("index") && ((StringElem)m.getChild("index")).stringValue().equals(index)){
				_existingMaps.removeElementAt(i);
			}
		}
		for(int i=0; i< _editMaps.size(); i++){
			MapElem  m = _editMaps.elementAt(i);
			if(m.hasChild("index") && ((StringElem)m.getChild("index")).stringValue().equals(index)){
				_editMaps.removeElementAt(i);
			}
		}
		for(int i=0; i< _addMaps.size(); i++){
			MapElem  m = _addMaps.elementAt(i);
			if(m.hasChild("index") && ((StringElem)m.getChild("index")).stringValue().equals(index)){
				_addMaps.removeElementAt(i);
			}
		}
	    _valueVector.addElement(new StringElem(index+""));
	    _valueVector2.addElement(new StringElem(index+""));
	   	_mapValue.addChild("index", new StringElem(index+""));
	   	// The new record goes only into _editMaps. A row that came from Add or from the printer is
	   	// thereafter reported only as edited data.
	   	_editMaps.addElement(_mapValue);
	   	
 	    // The old renderer is found by view position from the last mouse press, then removed
 	    // before the replacement is added.
 	    RowRenderer rowRenderer = (RowRenderer) ((SortedTableModel)_table.getModel()).getRenderer(_selectedRowIndex);
 	    ((SortedTableModel)_table.getModel()).removeRenderer(rowRenderer);
 	    
		RowRenderer rowRenderer1 = new RowRenderer(_valueVector);
	    ((SortedTableModel)_table.getModel()).addRenderer(rowRenderer1);
	    valueStorage.put(getSelectedIndex(), _valueVector2);
	    rowStorage.put(getSelectedIndex(), rowRenderer1);
		// Both buttons are disabled, so another row must be clicked before the next Edit or
		// Remove.
		setState(false);
	}

    /**
     * Renderer class for rows in the table.
     */
    private class RowRenderer implements SortedTableRenderer
		{
		    /**
		     * Wraps one row's display values. The table asks it for each cell through getValue.
		     */
		    private RowRenderer(Vector rowData)
		    {
		        _rowData = rowData;
		    }
		    
		    public void setValue(int col, Object value)
		    {
		        // Not editable, do nothing.
		    }
		    
		    /**
		     * Strings and nulls render as labels; any other value reports its own class.
		     */
		    public Class getColumnClass(int col)
		    {
		        if(getValue(col) == null)
		            return JLabel.class;
		        else if(getValue(col) instanceof String)
		            return JLabel.class;
		        else
		            return getValue(col).getClass();
		    }
		    
		    /**
		     * Cells in a column whose label contains "password" or "Password" show asterisks.
		     * Otherwise a cell text that is itself a label key shows its label. An index past the
		     * row gives "", a missing resource gives the raw value, and any other failure, such as
		     * a non-String cell, gives "".
		     */
		    public Object getValue(int col)
		    {
		    	Object field = null;
				try {
				  String colName = _tableColumns[col];
				  colName = (_labelmap.hasChild(colName)? _labelmap.getChild(colName).stringValue(): colName);
				  
				  // password columns are masked
				  if (colName.contains("password") || colName.contains("Password")) 
				     { field = "******";}
				   else{
			         field = (((_labelmap.hasChild((String) (_rowData.elementAt(col))))) ? _labelmap.getChild(((String) (_rowData.elementAt(col)))).stringValue()
								: (String) _rowData.elementAt(col));
				  }
				}catch (ArrayIndexOutOfBoundsException e) {
					field = "";
				}catch (MissingResourceException e) {
					field = _rowData.elementAt(col);
				}catch (Exception e) {
					field = "";
				}
		        
				return field;
		    }
		    
		    public boolean isEditable(int col)
		    {
		        // Cells never accept edits; setValue ignores input for the same reason.
		        return false;
		    }
		    
		    private Vector _rowData;
		}

	
}
