/*
 * Shows the installed plugins as a sortable, single-selection table of name, version and type, and
 * keeps it in step with the "pluginManager" service. initialize registers for "pluginChanged"
 * notifications once, then rebuilds the rows from a "getPluginInfo" call; event applies install,
 * upgrade and removal notices to the same rows. Each row is a RowRenderer held both in the table
 * model and in _rowRenderers under its id string, and both must be updated together. Selections
 * flow both ways through eventOccurred as id strings, with the selection listener detached
 * whenever rows are selected from outside.
 */
package com.dranotia.clientui.plugins;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTableModel;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;
import core.ValueConversionException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class PluginTable extends MVPanel
    implements com.dranotia.clientui.EventListener, com.dranotia.clientui.MVEventListener
{
   
   private static final long serialVersionUID = -1899273136234101638L;
   
    // ----------------------------------------------------------- 
    // Instance members
    // -----------------------------------------------------------
    final static String POPUP_MENU_PROVIDER_KEY = "";

    // graphical stuff

    ConvSortedTable _table;
    /**
     * Maps a row's id string (the reference id before "::" for string ids, the decimal number
     * otherwise) to its RowRenderer; lookups in event must build the key the same way.
     */
    Hashtable       _rowRenderers = new Hashtable(50);

    /**
     * Plugin list from the most recent "getPluginInfo" call; the lookup methods scan it, so they
     * need initialize to have run first.
     */
    MapElem         _plugins;
    ListSelectionListener _listListener;

    /**
     * Set only after the observer registration succeeds, so a failed registration is retried on
     * the next initialize.
     */
    boolean         _listening = false;

    /**
     * Its layout and colours are set at the end of the constructor, after the table and columns
     * exist.
     */
    InnerScrollPane _scrollPane;    
    
    
    
    
    // -----------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------- 
    public PluginTable(OutputConduit conduit)
    {
       super( conduit );
       
       setLayout( new java.awt.BorderLayout() );
       setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));      


       _table = new ConvSortedTable( _conduit, "Plugins", POPUP_MENU_PROVIDER_KEY, "PluginTable", "" /*helpKeyBase*/ );
       _table.setSelectionMode( DefaultListSelectionModel.SINGLE_SELECTION );
       _table.setBackground( Color.white );

       _table.setFocusable( false );

       // Shared by all columns: a value that is already a Component is shown as is, anything else
       // goes through the default label with hasFocus forced to false so no focus border is drawn.
       DefaultTableCellRenderer r = new DefaultTableCellRenderer() {

		public java.awt.Component getTableCellRendererComponent( JTable table, Object value,
                                                                boolean isSelected,boolean hasFocus, int row, int column)
           {
              Component c;

              if( value instanceof Component )
              {
                 c = (Component) value;
              }
              else
              {
                 c = super.getTableCellRendererComponent( table, value, isSelected, false, row, column );
              }

              // Mirrors the table's enabled state, so setEnabled(false) greys every cell.
              c.setEnabled( table.isEnabled() );
              
              return c;
           }
       };

       // Turns a user selection into an id string and reports it through eventOccurred with this
       // panel as source; the src != this test there keeps the panel from reselecting its own
       // rows.
       _listListener = new ListSelectionListener() {
           public void valueChanged(ListSelectionEvent e)
           {
              String tmpStr = new String("");
              int select = _table.getSelectedRow();
              
              if( select != -1 )
              {
            	  // prefer the string reference ID, fall back to the numeric one
            	  String idxml = ((RowRenderer)((SortedTableModel)_table.getModel()).getRenderer( select )).getIDXML();
            	  // A null or empty string id counts as absent here, whereas eventOccurred only
            	  // treats null as absent.
            	  if( idxml != null && ! idxml.equals("") ){
            		  tmpStr = idxml;
            	  }
            	  else{

                      tmpStr = Integer.toString( ((RowRenderer)((SortedTableModel)_table.getModel()).getRenderer( select )).getID() );           		  
            	  }
            	  
                  eventOccurred( PluginTable.this, tmpStr, MVEventListener.EVENT_SELECTION );
              }
           }
       };
       _table.getSelectionModel().addListSelectionListener( _listListener );
       
       // Column titles come from the label bundle; columns are built for model indices 0 to 2
       // only, so the installed-by and date values of RowRenderer are not shown.
       String[] titles = {_labels.getString("Name"),
    		   _labels.getString("Version"),
    		   _labels.getString("Type") };

        for( int i=0; i < titles.length; i++ )
        {
           TableColumn column = new TableColumn( i );
           column.setHeaderValue( titles[i] );
           column.setCellRenderer( r );
           // The editor hands back the column's renderer component with hasFocus true; it keeps no
           // state, has no listeners and its value is the editor itself.
           column.setCellEditor( new TableCellEditor(){

                 public java.awt.Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int col){

                    return table.getCellRenderer( row, col ).getTableCellRendererComponent( table, value, isSelected, true, row, col );
                 }
                 public void cancelCellEditing(){}
                 public void addCellEditorListener( javax.swing.event.CellEditorListener list){}
                 public boolean isCellEditable(java.util.EventObject event) { return true;}
                 public Object getCellEditorValue() { return this; }
                 public boolean shouldSelectCell(java.util.EventObject anEvent){ return true;}
                 public boolean stopCellEditing() { return true;}
                 public void removeCellEditorListener( javax.swing.event.CellEditorListener list){}
           });
           _table.addColumn( column );
        }

        _table.setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS );
        _table.updateTable();

        // Returning false from isValidateRoot lets revalidate travel past the scroll pane to the
        // enclosing containers, so adding or removing rows can resize the outer layout.
        _scrollPane = new InnerScrollPane( _table, true )
        {

			public boolean isValidateRoot()
           {
              return false;
           };
           
        };

       _scrollPane.setBorder( javax.swing.BorderFactory.createLineBorder(Color.black) );
       _scrollPane.getViewport().setBackground( Color.white );
       add( _scrollPane, java.awt.BorderLayout.CENTER );       

    } // end public Constructor() 




   /**
    * Passes the requested size straight to the table, which sizes the scroll pane's viewport.
    */
   public void setPreferredScrollableViewportSize( Dimension d ) {
	   
	   _table.setPreferredScrollableViewportSize( d );
   }


    public void refresh()
    {
       // initialize runs through the conduit's post rather than on the caller's thread.
       _conduit.post( new Runnable(){

	     public void run()
	     {
	        initialize();
	     }});
    }



    /**
     * Selects rows named by another component: id holds ids separated by ";", for example "abc;42"
     * marks the row whose id is "abc" and the row whose numeric id is 42. Returns false without
     * changing anything when the superclass rejects the event.
     */
    public boolean eventOccurred( Object src, Object id, int eventType )
    {
        if( !super.eventOccurred( src, id, eventType ))
        {
            return false;
        }

        if( src != this )
        {
           
            if(( eventType == MVEventListener.EVENT_SELECTION ) ||
               ( eventType == MVEventListener.EVENT_OPEN ))
            {
                StringTokenizer st = new StringTokenizer((String)id, ";");
			  
                SortedTableModel stmodel = (SortedTableModel)_table.getModel();

			  

                // Clearing with the listener detached stops the cleared selection from being
                // reported back as a new selection.
                _table.getSelectionModel().removeListSelectionListener( _listListener );
                _table.clearSelection();
                _table.getSelectionModel().addListSelectionListener( _listListener );
			  
                while(st.hasMoreTokens())
                {
                    String selectid = st.nextToken();
                    for(int i = 0; i < stmodel.getRowCount(); i++)
                    {
                 	   String rowid = "";
                 	   try{
                 		   // A row's id is its string id when one was set, otherwise its numeric
                 		   // id as text, matching the keys used in _rowRenderers.
                 		   rowid += ( ((RowRenderer)stmodel.getRenderer( i )).getIDXML() != null ) ? ((RowRenderer)stmodel.getRenderer( i )).getIDXML() : Integer.toString( ((RowRenderer)stmodel.getRenderer( i )).getID() );
                 	   } catch ( Exception e ){
                     		  rowid += ((RowRenderer)stmodel.getRenderer( i )).getIDXML();
                     	   }
                 	   
                        if(rowid.equals(selectid))
                        {
                        	// Detaching around each match keeps programmatic selection from firing
                        	// EVENT_SELECTION again.
                        	_table.getSelectionModel().removeListSelectionListener( _listListener );
                        	_table.addRowSelectionInterval( i, i );
                        	_table.getSelectionModel().addListSelectionListener( _listListener );
                        }
                    }
                }
            }
        }
        
        return true;
    }




    /**
     * Handles "pluginChanged" notices; the payload p may hold any of "pluginInstalled",
     * "pluginUpgraded" and "pluginRemoved", and each one present is handled in that order, while a
     * missing child throws NoSuchElementException and skips just that step.
     */
    public void event( String provider, final String event, Element p )
    {
       if( event.equals( "pluginChanged" ))
       {
          MapElem        tmpElement;
          

          // check if a plugin has been installed
          try
          {
             tmpElement         = (MapElem) p.getChild( "pluginInstalled" );
             // An install is added to the model on the calling thread, while upgrades and removals
             // below are deferred to the Swing event thread.
             final RowRenderer r = new RowRenderer( tmpElement );
                  ((SortedTableModel)_table.getModel()).addRenderer( r );                   
                  try{              
                	  _rowRenderers.put( r.getIDXML() != null ? r.getIDXML() : Integer.toString( r.getID() ), r );
                  }
                  catch( Exception e){
                	  _rowRenderers.put( r.getIDXML(), r );
                  }                  
                  revalidate();
                  repaint();
          }
          catch( NoSuchElementException e ){}

          // check if a plugin has been upgraded
          try
          {
             final MapElem        _eventData;
             _eventData         = (MapElem) p.getChild( "pluginUpgraded" );
             // Upgrades are matched by numeric reference id only, so the lookup key is its decimal
             // text.
             final int          referenceId = _eventData.getChild( "referenceID" ).intValue();
             
             SwingUtilities.invokeLater( new Runnable()
             {
                public void run()
                {
                   // A null lookup means no row has that key, and the notice is ignored.
                   RowRenderer r =  ((RowRenderer)_rowRenderers.get( Integer.toString( referenceId) ));
                   if( r != null )
                   {
                      SortedTableModel m = ((SortedTableModel) _table.getModel());
                      
                      // remove the old
                      m.removeRenderer( r );
                      // The old row leaves both the model and the map before the replacement,
                      // built from the upgrade element itself, is added under its own numeric key.
                      _rowRenderers.remove( Integer.toString( referenceId ));


                      // replace with the new
                      r =  new RowRenderer( (Element)_eventData );              
                       
                      m.addRenderer( r );
                      _rowRenderers.put( Integer.toString( r.getID() ), r );
                      revalidate();
                      repaint();
                   }
                
                }
             });
          }
          catch( NoSuchElementException e ){}


          // check if a plugin has been removed
          try
          {
             // A removal first tries the reference id as a number; if intValue throws, the catch
             // below reads it as a string and keeps the part before "::", e.g. "abc::2" becomes
             // key "abc".
             tmpElement         = (MapElem) p.getChild( "pluginRemoved" );
             try
             {
                final int          referenceId = tmpElement.getChild( "referenceID" ).intValue();
                
                SwingUtilities.invokeLater( new Runnable()
                {
                   public void run()
                   {
                      RowRenderer r =  ((RowRenderer)_rowRenderers.get( Integer.toString( referenceId) ));
                      if( r != null )
                      {
                         ((SortedTableModel) _table.getModel()).removeRenderer( r );
                         _rowRenderers.remove( Integer.toString( referenceId ));
                         revalidate();
                         repaint();
                      }
                   }
                });
             }
             catch( Exception e )
             {
            	 final String          referenceIdXML = tmpElement.getChild( "referenceID" ).stringValue().split("::")[0];
            	 SwingUtilities.invokeLater( new Runnable()
                 {
                    public void run()
                    {
                       RowRenderer r =  ((RowRenderer)_rowRenderers.get( referenceIdXML) );
                       if( r != null )
                       {
                          ((SortedTableModel) _table.getModel()).removeRenderer( r );
                          _rowRenderers.remove( referenceIdXML );
                          revalidate();
                          repaint();
                       }
                    }
                 });
             }
          }
          catch( NoSuchElementException e ){}
       }
    }




    // -----------------------------------------------------------
    // Public API methods
    // ----------------------------------------------------------- 
    public void initialize()
    {
       // Registers for "pluginChanged" only on the first successful call; an
       // OutputConduitException is swallowed and leaves _listening false.
       if( _listening == false )
       {
          try
          {
             _conduit.addObserver( "pluginManager", "pluginChanged", this );
             _listening = true;
          }
          catch( com.dranotia.clientui.OutputConduitException e ){}
       }


       
       // fill the table with all the installed plugins
       try
       {
          SortedTableModel model = (SortedTableModel)_table.getModel();
          // Emptying the model first makes repeated calls rebuild the rows instead of appending
          // duplicates.
          model.removeAllRenderers();
          _plugins = (MapElem) _conduit.callMethod( "pluginManager", "getPluginInfo" );
          ElementIterator iter = _plugins.iterator();
          while( iter.hasNext() )
          {
             Element item = iter.next();
             RowRenderer r = new RowRenderer( item );
             model.addRenderer( r );              
             try{              
                // Every row is registered under its id key so later upgrade and removal notices
                // can find it.
                _rowRenderers.put( r.getIDXML() != null ? r.getIDXML() : Integer.toString( r.getID() ), r );
            }
            catch( Exception e){
          	  _rowRenderers.put( r.getIDXML(), r );
            }
             
          }
       }
       catch( com.dranotia.clientui.MethodException e )
       {
          // If the plugin list cannot be fetched the whole panel is disabled, done on the event
          // thread because this method may run off it.
          SwingUtilities.invokeLater( new Runnable()
          {
             public void run()
             {
                setEnabled( false );
             }
          });
       }
    }

    /**
     * Forwards the state to the table, whose enabled flag the cell renderer copies into each cell.
     */
    public void setEnabled(boolean enabled)
    {
       super.setEnabled( enabled );
       _table.setEnabled( enabled );
    }

    /**
     * Linear scan of _plugins comparing the part of each reference id before "::" to the argument;
     * when nothing matches or a child is missing, the argument itself is returned as the version.
     */
    public String getVersion(String referenceId)
    {
       ElementIterator iter = _plugins.iterator();
       while( iter.hasNext() )
       {
          Element item = iter.next();
          try
          {
             if( item.getChild( "referenceID" ).stringValue().split("::")[0].equals( referenceId ))
             {
                return item.getChild( "version" ).stringValue();
             }
          }
          catch( java.util.NoSuchElementException e ){}
       }

       return referenceId;
    }

    /**
     * Same scan as getVersion but returns the "name" child, falling back to the given id.
     */
    public String getName(String referenceId)
    {
       ElementIterator iter = _plugins.iterator();
       while( iter.hasNext() )
       {
          Element item = iter.next();
          try
          {
             if( item.getChild( "referenceID" ).stringValue().split("::")[0].equals( referenceId ))
             {
                return item.getChild( "name" ).stringValue();
             }
          }
          catch( java.util.NoSuchElementException e ){}
       }

       return referenceId;
    }
    /**
     * Numeric variant: entries whose reference id cannot be read as an int raise
     * ValueConversionException and are skipped; with no match the number is returned as text.
     */
    public String getName(int referenceId)
    {
       ElementIterator iter = _plugins.iterator();
       while( iter.hasNext() )
       {
          Element item = iter.next();
          try
          {
             if( item.getChild( "referenceID" ).intValue() == referenceId )
             {
                return item.getChild( "name" ).stringValue(); 
             }
          }
          catch( java.util.NoSuchElementException e )
          {
          }
          catch( ValueConversionException e )
          {
          }
       }

       return Integer.toString( referenceId );
    }

    /**
     * Matches the part before "::" ignoring case; with no match an empty MapElem is returned
     * rather than null.
     */
    public Element getPluginInfo(String referenceId)
    {
       ElementIterator iter = _plugins.iterator();
       while( iter.hasNext() )
       {
       
          Element item = iter.next();
       
          try
          {
       	      if( item.getChild( "referenceID" ).stringValue().split("::")[0].equalsIgnoreCase( referenceId ) )
             {      
                return item;
             }
          }
          catch( java.util.NoSuchElementException e ){}
          
       }

      return new MapElem();
    }
    
    /**
     * Looks up a numeric reference id, reloading _plugins first when it has no children. A second,
     * fresh "getPluginInfo" result is fetched as well and searched only when the cached list has
     * no match; an empty MapElem is returned when neither has one.
     */
    public Element getPluginInfo(int referenceId) 
    { 
       if (_plugins.getNumChildren() == 0) {
    	   try {
   			_plugins = (MapElem) _conduit.callMethod( "pluginManager", "getPluginInfo");

    	   } catch(MethodException e) {
    		   System.out.println("Here goes an exception while invoking getPluginInfo method");
    		   e.printStackTrace();
    	   }
       }
       // Stays an empty map if the call fails, so the second search then finds nothing.
       MapElem     tempmap = new MapElem();
    	try {
    		tempmap = (MapElem) _conduit.callMethod( "pluginManager", "getPluginInfo");

    	} catch(MethodException e) {
    		 System.out.println("Here goes an exception while invoking getPluginInfo method");
    		 e.printStackTrace();
    	}
    	ElementIterator iter = _plugins.iterator();
    	while( iter.hasNext() )
    	{
    	
    		Element item = iter.next();
    	
    		try {
    			if( item.getChild( "referenceID" ).intValue() == referenceId )
    			{      
    				return item;
    			}
    		} catch( java.util.NoSuchElementException e ){
    		
    		} catch( ValueConversionException e )
            {
    			e.getMessage();
            }
    	}
           
        ElementIterator iter1 = tempmap.iterator();
        while( iter1.hasNext() ){
             
        	Element item1 = iter1.next();
             
        	try {
        		if( item1.getChild( "referenceID" ).intValue() == referenceId )
	      
        		{      
        			return item1;
        		}
        	}catch( java.util.NoSuchElementException e ){
                       
        	}catch( ValueConversionException e )
            {
        		e.getMessage();
            }
 
        } 
             
     return new MapElem();
    }




    /**
     * Tears down in order: superclass, each row renderer, the table, then the "pluginChanged"
     * observer; a NullPointerException during removal is swallowed.
     */
    public void shutDown()
    {
        super.shutDown();
        Enumeration enum2 = _rowRenderers.elements();
        while(enum2.hasMoreElements())
        {       
              ((RowRenderer)enum2.nextElement()).shutDown();
        } 
        _table.shutDown();
        try
        {
           RemoveObserverAdapter r = new RemoveObserverAdapter();
           _conduit.removeObserver( "pluginManager", "pluginChanged", this, r );
        }
        catch( java.lang.NullPointerException e )
        {}
    }











    // ----------------------------------------------------------- 
    // Table Component: 
    // row renderer supplying the Name, Version, Type, Installed By and Installed Date values
    // -----------------------------------------------------------
    class RowRenderer implements com.dranotia.util.SortedTableRenderer
    {

       /**
        * Value indices used by getValue; the table only creates columns 0 to 2, so indices 3 and 4
        * are reached only through direct getValue calls.
        */
       static final int COLUMN_NAME           = 0;
       static final int COLUMN_VERSION        = 1;
       static final int COLUMN_INSTALLED_DATE = 4;
       static final int COLUMN_INSTALLED_BY   = 3;
       static final int COLUMN_TYPE           = 2;

       Element         _pluginMap;
       String          _name          = "--";
       String          _version       = "--";
       String          _installedDate = "--";
       String          _installedBy   = "--";
       /**
        * Set to the "Plug-in" label for numeric ids and to the "EmbeddedSolution" label for string
        * ids.
        */
       String          _solutionType  = "";
       /**
        * Left at 0 for rows with a string id; _referenceIDXML stays null for rows with a numeric
        * id, so exactly one of the two identifies the row.
        */
       int             _referenceID;
       String          _referenceIDXML;
      
    

       /**
        * Reads one plugin entry; any failure after the id is read leaves the remaining text fields
        * at their "--" defaults instead of propagating.
        */
       protected RowRenderer(Element map)
       {
          try
          {
             _pluginMap     = map;
                      
             try
             {
            	try {
            		// A reference id that is not an IntegerElem fails the cast, and the catch
            		// below treats it as a string id.
            		_referenceID   = ((IntegerElem)_pluginMap.getChild("referenceID")).intValue();
            		 _solutionType  = _labels.getString("Plug-in");
            		
            	} catch(Exception e) {
            		
            		_referenceIDXML = ((StringElem)_pluginMap.getChild("referenceID")).stringValue();
            		// Only the text before the first "::" is kept, e.g. "abc::2" becomes "abc",
            		// the same form used by removal notices and the lookup methods.
            		_referenceIDXML = _referenceIDXML.split("::")[0];
            		_solutionType  = _labels.getString("EmbeddedSolution");
            		
            	}
                _name          = ((StringElem)_pluginMap.getChild("name")).stringValue();
                _version       = ((StringElem)_pluginMap.getChild("version")).stringValue();
                try
                {
                   // The date is expected as milliseconds since the epoch and is formatted in the
                   // default locale's date-time style; text that does not parse as a long is shown
                   // unchanged.
                   Long temp = new Long(((StringElem)_pluginMap.getChild("date")).stringValue());
                   Date     tmpDate = new Date( temp.longValue() );
                   DateFormat df    = DateFormat.getDateTimeInstance();
                   _installedDate   = df.format( tmpDate );
                }
                catch( Exception e )
                {
                   _installedDate = ((StringElem)_pluginMap.getChild("date")).stringValue();
                }

                _installedBy   = ((StringElem)_pluginMap.getChild("userId")).stringValue();
                
             }
             catch( Exception e ){}
          }
          catch( java.util.NoSuchElementException e ){
        	  e.printStackTrace();
        	  
          }
       }




       /**
        * String values report JLabel.class, other values their own class; getValue never falls
        * through to null because unknown columns return the name.
        */
       public Class getColumnClass( int col )
       {
          return (getValue( col ) instanceof String) ? JLabel.class
                                                     : getValue( col ).getClass();
       }



       public Object getValue( int col )
       {
          switch( col )
          {
         	 
             case COLUMN_NAME         : return _name; 
             case COLUMN_VERSION      : return _version;
             case COLUMN_TYPE         : return _solutionType;
             case COLUMN_INSTALLED_BY : return _installedBy;
             case COLUMN_INSTALLED_DATE:return _installedDate;
             // Any index outside the five constants returns the name.
             default                  : return _name;
          }
       }



       public String getName()
       {
          return (String) getValue( COLUMN_NAME );
       }

       public String getIDXML()
       {
           return _referenceIDXML;
        }       
       public int getID()
       {
           return _referenceID;
       }       
       
       /**
        * No column is editable and setValue ignores its input, so rows change only by being
        * rebuilt.
        */
       public boolean isEditable( int col )
       {
          return false;
       }

       public void setValue( int col, Object value )
       {
       }

       /**
        * Called for every renderer from the panel's shutDown; it releases nothing.
        */
       protected void shutDown()
       {
       }
       
    } 

    
}
