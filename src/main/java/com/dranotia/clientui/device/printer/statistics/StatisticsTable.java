/*
 * Shows a sortable table of printer statistics with one row per device and one column per
 * configured statistic, and can export the table to a CSV file or print it. The constructor reads
 * the column list, sort order, print title and button flags from a config resource. Each row's
 * cells start as a shared "--" placeholder and are filled in the background from the device's
 * enhanced statistics records. A counter of outstanding background calls, kept on the Swing event
 * thread, lets a requested export or print wait until every row has finished loading.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.device.settings.SettingsCellEditor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableModelListener;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class StatisticsTable extends MVPanel implements SortedTableModelListener
{
   /**
    * A shared DateFormat is used only from createComponents. Date records arrive in seconds and
    * are formatted here after being scaled to milliseconds.
    */
   private static final DateFormat DATE_FORMAT = 
    DateFormat.getDateInstance( DateFormat.LONG, Locale.getDefault() );
  
   private static final String PREFERRED_EXPORT_EXTENSION = ".csv";
   private static final String PREFERRED_EXPORT_FILENAME = "export.csv";
   
   /**
    * One shared, non-editable "--" cell. It is shown in every cell whose value has not loaded yet
    * and in every cell a device never reports, so its colours are reset each time it is handed out
    * in getValue.
    */
   private static SettingsCellEditor UNKNOWN_COMPONENT;
   
   /**
    * Every column uses this renderer. The cell value is already the Swing component built for that
    * cell, so it is drawn as is; a null value draws as an empty label.
    */
   private static TableCellRenderer _tableRenderer = new TableCellRenderer()
   {
      public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
      {
         return ( value != null ? ( JComponent ) value : new JLabel() );
      }
   };

   private static Font NORMAL_FONT;
   private static ImageIcon _prtIcon;
   
   static
   {
      // Table cells use a plain-style copy of the look-and-feel label font, so text areas match
      // labels.
      NORMAL_FONT = FontFactory.getInstance().deriveFont( UIManager.getFont( "Label.font" ), java.awt.Font.PLAIN );
      
      // Create the "unknown" placeholder component.
      JLabel unknownLabel = new JLabel( "--" ) {
         public String toString()
         {
            return getText();
         }
      };
      unknownLabel.setVerticalAlignment( JLabel.TOP );
      // The client property marks the placeholder as read-only for the settings cell editor that
      // wraps it.
      unknownLabel.putClientProperty( "Editable", new Boolean ( false ) );
      
      UNKNOWN_COMPONENT = new SettingsCellEditor( unknownLabel )
      {
         public String getExportString()
         {
            return toString();
         }
      };
      
      // If the icon fails to load, _prtIcon stays null and device-name labels are built with no
      // icon, because JLabel accepts a null icon.
      try
      {
         _prtIcon = new ImageIcon( ImageLoader.getImage( "/graphics/printers.gif" ) );
      }
      catch( IOException noImageIOExcep )
      {
         System.err.println( "Error loading printer icon: " + noImageIOExcep.getMessage() );
      }
   }

   protected ConvSortedTable _table;

   protected String  _target;
   /**
    * _key is the prefix for every config lookup, such as _key + ".columns". _parseKey selects the
    * statistics node under each device. _recordType is the only record type that is read, and
    * _primaryColumnName is the column that collects the labels of List records.
    */
   String _key, _parseKey, _primaryColumnName, _recordType;
   ConfigResource _res;
   
   /**
    * Holds the column identifiers in config order. The index of an identifier here is also its
    * model column index, and it indexes each row renderer's _components array.
    */
   List _params = new LinkedList();
   
   JPanel _buttonPanel = null;
   
   MVPButton _exportButton = null;
   MVPButton _printButton = null;

   /**
    * Updated by sortedColumnChanged whenever the model's sort column or direction changes.
    */
   int _sortedColumn = 0;
   boolean _ascendingSort = true;

   /**
    * The export file or print job waiting to run. Each is set only after the user confirms, and it
    * is cleared by doExport or doPrint so that it runs once, either right away or from
    * onAllCallsComplete.
    */
   File _exportFile = null;
   
   PrinterJob _printJob = null;

   /**
    * Set by shutDown. Background loads that finish after this point do not write into the row
    * renderers.
    */
   boolean _shutDown = false;
   
   /**
    * Both flags default to true when the config has no ".print" or ".export" key. A button exists
    * only when its flag is true, so code that touches the buttons checks for null first.
    */
   protected boolean printEnabled = false;
   protected boolean exportEnabled = false;
   
   /**
    * Counts background component loads still running. In the shown code it is changed only on the
    * Swing event thread, through incrementCalls and decrementCalls.
    */
   int _outstandingCalls = 0;

   /**
    * Properties must contain "Target", a ";"-separated list of devices, and "Settings", the config
    * key prefix. If "ConfigResource" is missing, the core resource is used.
    */
   public StatisticsTable( OutputConduit conduit, Hashtable properties )
   {
      super( conduit, true, false );

      _target = ( String ) properties.get( "Target" );
      _key = ( String ) properties.get( "Settings" );
      _res = ( properties.containsKey( "ConfigResource" ) ? 
                   ( ConfigResource ) properties.get( "ConfigResource" ) : _core );
      
      _parseKey =_res.getValue( _key + ".parseKey" );
      _recordType = _res.getValue( _key + ".recordType" );
      _primaryColumnName = _res.getValue( _key + ".primaryColumn" );

      setLayout( new BorderLayout() );
      setBackground( Color.white );
      setBorder( javax.swing.BorderFactory.createCompoundBorder( 
                     javax.swing.BorderFactory.createLineBorder( Color.gray ), 
                     javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );

      // This changes the look-and-feel default for every table scroll pane created after this
      // point, not only this one.
      UIManager.put( "Table.scrollPaneBorder", 
                     javax.swing.BorderFactory.createLineBorder( Color.black ) );

      // Each entry under _key + ".columns" gives one column identifier. Their order comes from the
      // resource's key enumeration, and that order fixes the column order.
      Enumeration e = _res.getKeys( _key + ".columns" );

      int i = 0;
      
      while ( e.hasMoreElements() )
      {
         String param = _res.getValue( _key + ".columns." + ( String ) e.nextElement() );
         _params.add( param );
         i++;
      }
      
      // The table's model holds one StatisticsTableRowRenderer per device. Rows are added later by
      // onInitialize.
      _table = new StatisticsConvSortedTable( conduit, 
                                    "SettingsTable", _key, "StatisticsTable", "convSortedTable" );
      
      final SortedTableModel model = ( SortedTableModel ) _table.getModel();
      model.addListener( this );

      _table.setSelectionMode( javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

      // When a selection settles, the selected rows' device names are joined with ";" and sent as
      // a selection event. For example, selecting rows for devices A and B sends "A;B", and an
      // empty selection sends "".
      model.addListSelectionListener( new ListSelectionListener()
      {
         public void valueChanged( ListSelectionEvent event )
         {
            if ( !event.getValueIsAdjusting() )
            {
               int[] rows = _table.getSelectedRows();
               String devices = "";

               for ( int i = 0; i < rows.length; i++ )
               {
                  // A ";" is put before every device except the first, so the joined string has no
                  // leading or trailing separator.
                  devices +=  ( ( ( devices.length() > 0 ) ? ";" : "" ) +
                                ( ( StatisticsTableRowRenderer ) model.getRenderer( rows[ i ] ) ).getDevice() );
               }

               eventOccurred( StatisticsTable.this, devices, MVEventListener.EVENT_SELECTION );
            }
         }
      } );

      // Let the TAB key move focus from the table to the Export... button.
      _table.getInputMap( javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
                 javax.swing.KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_TAB, 0, true ), "tabPressed" );
      // The TAB handler moves focus only when an export button exists; otherwise the key does
      // nothing.
      _table.getActionMap().put( "tabPressed", new javax.swing.AbstractAction( "tabPressed" ) {
         public void actionPerformed( java.awt.event.ActionEvent e )
         {
            if ( exportEnabled )
            {
               _exportButton.requestFocus();
            }
         }
      } );

      // Add the table columns. ...
      i = 0;
      
      // Column i is bound to model index i, the same position its identifier has in _params. Row
      // renderers depend on this to map a statistic key to a cell.
      for ( Iterator iter = _params.iterator(); iter.hasNext(); ++i )
      {
         final TableColumn aColumn = new TableColumn( i );
         
         _table.addColumn( aColumn );

         aColumn.setHeaderValue( getParameterDisplay( ( String ) iter.next() ) );
         // The identifier is the raw config name, not the display text. The sort setup and the
         // export code search columns by it, for example "DeviceName".
         aColumn.setIdentifier( _params.get( i ) );

         // A column without a renderer of its own is drawn by the table header's.
         TableCellRenderer tableCellRenderer = aColumn.getHeaderRenderer() != null ?
            aColumn.getHeaderRenderer() : _table.getTableHeader().getDefaultRenderer();
         
         // The header renderer is asked for the preferred size of this column's localized title.
         // The column's preferred width is that width plus 20 pixels of padding.
         int prefColWidth = 
           tableCellRenderer.getTableCellRendererComponent( _table, 
                                                            aColumn.getHeaderValue(), 
                                                            false, 
                                                            false, 
                                                            0, 
                                                            0 ).getPreferredSize().width;
         
         aColumn.setPreferredWidth( prefColWidth + 20 );
         aColumn.setCellRenderer( _tableRenderer );
      }

      // If ".sortcolumn" matches a column identifier, that column becomes both the current sort
      // and the default sort. The direction is true only when ".ascending" reads "true", ignoring
      // case. A missing key is caught below and leaves the default sort unset.
      try // to set the default table sort indication.
      {
         String sortIdentifier = _res.getValue( _key + ".sortcolumn" );
         TableColumnModel colModel = _table.getColumnModel();
         SortedTableModel tableModel = ( SortedTableModel ) _table.getModel();
     
         for ( int index = 0; index < colModel.getColumnCount(); index++ )
         {
            if ( sortIdentifier.equals( colModel.getColumn( index ).getIdentifier() ) )
            {
               tableModel.setSortColumn( index, new Boolean( _res.getValue( 
                                                                 _key + ".ascending" ) ) );
               tableModel.setDefaultSortColumn( index, new Boolean( _res.getValue( 
                                                                 _key + ".ascending" ) ) );
            }
         }
      }
      catch ( MissingResourceException mre ) 
    	{ /* no entry */ }

      _table.updateTable();
      
      add( new InnerScrollPane( _table, true ), BorderLayout.CENTER );
      
      // When the key is present, any value other than "true" (ignoring case) turns the feature
      // off.
      printEnabled = ( !_res.containsKey( _key + ".print" ) ? true :
                        ( new Boolean( _res.getValue( _key + ".print" ) ).booleanValue() ) );
      
      exportEnabled = ( !_res.containsKey( _key + ".export" ) ? true :
                        ( new Boolean( _res.getValue( _key + ".export" ) ).booleanValue() ) );
      
      if ( printEnabled || exportEnabled )
      {
         _buttonPanel = new JPanel();
         _buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
         _buttonPanel.setBackground( Color.white );

         if ( exportEnabled )
         {
            _exportButton = new MVPButton( "Export..." );
            // Both buttons start disabled. onInitialize enables them once the rows have been
            // added.
            _exportButton.setEnabled( false );
            
            _exportButton.addActionListener( new ActionListener()
            {
               public void actionPerformed( ActionEvent e )
               {
                  onExport();
               }
            } );

            _buttonPanel.add( _exportButton );
         }

         if ( printEnabled )
         {
            _printButton = new MVPButton( "Print..." );
            _printButton.setEnabled( false );

            _printButton.addActionListener( new ActionListener()
            {
               public void actionPerformed( ActionEvent e )
               {
                  onPrint();
               }
            } );

            _buttonPanel.add( _printButton );
            
            // printtitle is looked up in the localized labels first. If it has no label, the raw
            // config value is used as the title. If the config key is missing, no print title is
            // set.
            try
            {
               String printTitle = _res.getValue( _key + ".printtitle" );
               
               try
               {
                  printTitle = _labels.getStringWithException( printTitle );
                  
                  _table.setPrintTitle( printTitle );
               }
               catch ( MissingResourceException mre )
               {
                  _table.setPrintTitle( printTitle );
               }
            }
            catch ( MissingResourceException mre )
            { /* no print title */ }
         }

         add( _buttonPanel, BorderLayout.SOUTH );
      }
   }

   /**
    * When onInitialize throws, the whole panel is disabled later on the event thread, which also
    * disables the table and both buttons.
    */
   public void initialize()
   {
      try
      {
         onInitialize();
      }
      catch ( Exception exception )
      {
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               setEnabled( false );
            }
         } );
      }
   }

   /**
    * Keeps the panel exactly as wide as its viewport, so it never scrolls sideways itself.
    */
   public boolean getScrollableTracksViewportWidth()
   {
      return true;
   }

   /**
    * Enables or disables the table and whichever buttons exist, together with the panel.
    */
   public void setEnabled( boolean flag )
   {
      super.setEnabled( flag );

      _table.setEnabled( flag );
      
      if ( _exportButton != null )
      {
         _exportButton.setEnabled( flag );
      }
      
      if ( _printButton != null )
      {
         _printButton.setEnabled( flag );
      }
   }

   /**
    * Marks the panel shut down after notifying every row renderer and the table. Loads that are
    * still running then skip updating their rows.
    */
   public void shutDown()
   {
      super.shutDown();
      SortedTableModel model = ( SortedTableModel ) _table.getModel();

      // Each row in the model is a StatisticsTableRowRenderer, as added by onInitialize, so the
      // cast holds.
      for ( int i = 0; i < model.getRowCount(); i++ )
      {
         ( ( StatisticsTableRowRenderer ) model.getRenderer( i ) ).shutDown();
      }

      _table.shutDown();
      _shutDown = true;
   }
   
   /**
    * Sort listener callback that records the model's current sort column and direction.
    */
   public void sortedColumnChanged( SortedTableModel model, int newSortColumn, boolean sort )
   {
      _sortedColumn = newSortColumn;
      _ascendingSort = sort;
   }

   /**
    * Runs on the conduit's background thread. It fetches the device name and the enhanced
    * statistics records, builds a label or text area for each requested column it finds, and
    * returns the components keyed by column identifier, each wrapped in a
    * StatisticsTableSettingsCellEditor. Columns the device never reports have no key in the
    * returned map.
    */
   protected HashMap createComponents( String device, List columnNames )
   {
      HashMap collectedComponents = new HashMap( columnNames.size() );
      HashMap returnComponents = new HashMap( collectedComponents.size() + 1 );

      // The call counter is changed only on the event thread, so both the increment here and the
      // decrement at the end are queued there. They run in queue order, so the count cannot drop
      // before it has been raised.
      SwingUtilities.invokeLater( new Runnable()
      {
         public void run()
         {
            incrementCalls();
         }
      } );

      try
      {
         String devName = _conduit.callMethod( device, "getName" ).stringValue();

	      // The DeviceName column gets the device name with the printer icon, and it is not read
	      // from the statistics records.
	      if ( columnNames.contains( "DeviceName" ) )
	      {
	         SortLabel label = new SortLabel( devName, _prtIcon,
	                                          javax.swing.SwingConstants.LEFT );
	         label.setVerticalAlignment( JLabel.TOP );
	         collectedComponents.put( "DeviceName", label );
	      }

	      ElementIterator elements =
               _conduit.getData( device + ".configuration.statistics.enhancedStats." +
                                 _parseKey ).iterator();

         while( elements.hasNext() )
         {
            Element elem = elements.next();
            String recordType = elem.getChild( "recordType" ).stringValue();

            // A record is used only when its type equals the configured _recordType. With
            // recordType "Single", List records are skipped, and the reverse also holds.
            if( "Single".equals( recordType ) && isAcceptedType( recordType ) )
            {
               String recordID = elem.getChild( "recordID" ).stringValue();
               String valueType = elem.getChild( "valueType" ).stringValue();


               // A Single record's value is the "data" child of dataItems "0". Records without
               // that item create no cell, so the column keeps its placeholder.
               if( elem.getChild( "dataItems" ).hasChild( "0" ) )
               {
                  Element dataElement =
                              elem.getChild( "dataItems" ).getChild( "0" ).getChild( "value" ).
                              getChild( "data" );

                  if( "Integer".equals( valueType ) )
                  {
                        if( columnNames.contains( recordID ) )
                        {
                           collectedComponents.put( recordID, 
                                                    new SortLabel( dataElement.stringValue() ) );
                        }
                  }
                  else if( "Date".equals( valueType ) )
                  {
                        if( columnNames.contains( recordID ) )
                        {
                           // The date is stored in seconds. For example, 86400 becomes 86400000 ms
                           // and is formatted as a long date for the default locale.
                           long integerDate = dataElement.numberValue().longValue();

                           // Convert from seconds to milliseconds.
                           integerDate *= 1000;

                           String dateString = DATE_FORMAT.format( new Date( integerDate ) ); 
                           
                           collectedComponents.put( recordID, new SortLabel( dateString ) );
                        }
                  }
                  else
                  {
                        if( columnNames.contains( recordID ) )
                        {
                           collectedComponents.put( recordID, 
                                                    new SortLabel( dataElement.stringValue() ) );
                        }
                  }
               }
            }
            else if( "List".equals( recordType ) && isAcceptedType( recordType ) )
            {
               // Every List record adds its localized recordID label as a new line to the primary
               // column's text area. For example, records "Jam" and "Toner" give "Jam\nToner", one
               // line per record.
               String primaryColumnStringCollected =
                  ( collectedComponents.get( _primaryColumnName ) == null ? null :
                     ( ( SortTextArea ) collectedComponents.get( _primaryColumnName ) ).toString() );
               
                  // The label is looked up by the record's recordID. The result becomes the next
                  // line of the primary column.
                  String origMessageString = 
                     _labels.getString( elem.getChild( "recordID" ).stringValue() );
            
               SortTextArea label = 
                  new SortTextArea( ( primaryColumnStringCollected == null ? 
                                        origMessageString : 
                                        primaryColumnStringCollected + "\n" + origMessageString ) );
               
               label.setFont( NORMAL_FONT );
               collectedComponents.put( _primaryColumnName, label );

               // Each child of the first data item's value whose name is a configured column adds
               // its value as a new line in that column. Lines across columns line up per record
               // only when each record supplies every column.
               if( elem.getChild( "dataItems" ).hasChild( 0 ) )
               {

                  Element listElement =
                                elem.getChild( "dataItems" ).getChild( 0 ).getChild( "value" );

                  Enumeration listElements = listElement.getChildNames();

                  while( listElements.hasMoreElements() )
                  {
                    String curColumnID = ( String ) listElements.nextElement();

                     // Unlike the Single branch, this tests against every configured column, not
                     // just the requested columnNames.
                     if( _params.contains( curColumnID ) )
                     {
                        String columnStringCollected = 
                           ( collectedComponents.get( curColumnID ) == null ? 
                                null : ( ( SortTextArea ) 
                                              collectedComponents.get( curColumnID ) ).toString() );
                        String secondaryColumnStringCollected = 
                           listElement.getChild( curColumnID ).stringValue();
                        label = 
                           new SortTextArea( ( columnStringCollected == null ? 
                                                 secondaryColumnStringCollected : 
                                                 columnStringCollected + "\n" + 
                                                            	secondaryColumnStringCollected  ) );
                        label.setFont( NORMAL_FONT );
                        collectedComponents.put( curColumnID, label );
                     }
                  }
               }
            }
         }
      }
      catch ( Exception e )
      {
         // Any failure while reading the records is only logged. The components built before the
         // failure are still wrapped and returned, so a row shows partial data instead of nothing.
         System.err.println( "Exception occurred loading enhanced printer statistics: " + 
                             e.getMessage() );
         e.printStackTrace();
      }
      
      // Wrapping each component in a settings cell editor lets the table and the export code call
      // getExportString on it.
      for ( Iterator iter = collectedComponents.keySet().iterator(); iter.hasNext(); )
      {
         final String key = ( String ) iter.next();
         returnComponents.put( key, 
                               new StatisticsTableSettingsCellEditor( 
                                      ( JComponent ) collectedComponents.get(  key ) ) );
      }

      SwingUtilities.invokeLater( new Runnable()
      {
         public void run()
         {
            decrementCalls();
         }
      } );

      return returnComponents;
   }

   /**
    * Builds and returns a single cell for one column. It returns null when the device has no value
    * for that column.
    */
   protected JComponent createComponent( String device, String settingsName )
   {
      return ( JComponent ) createComponents( device, Collections.singletonList( settingsName ) ).get( settingsName );
   }

   /*
    * Give subclasses the opportunity to determine if we should wait for all 
    * pending calls to be completed.
    */
   protected boolean checkForOutstandingCalls()
   {
      // Returns true if there are any outstanding calls.
      return _outstandingCalls > 0;
   }

   /**
    * The shorthand form subtracts one from the outstanding-call count.
    */
   protected void decrementCalls()
   {
      decrementCalls( 1 );
   }
   
   /**
    * Reaching zero fires onAllCallsComplete, which runs any export or print that was waiting. The
    * check is for exactly zero, so each increment must be matched by a decrement.
    */
   protected void decrementCalls( int numberOfCalls )
   {
      _outstandingCalls -= numberOfCalls;
      
      if ( _outstandingCalls == 0 )
      {
         onAllCallsComplete();
      }
   }

   /**
    * Writes the table to the pending export file on the conduit's thread, then records the file's
    * directory and name so the next export dialog starts there. Open and write failures are
    * reported as error-message events, and the Export button is re-enabled on the event thread in
    * every case.
    */
   protected void doExport()
   {
      // The pending file is copied and cleared first, so a later onAllCallsComplete cannot export
      // it a second time.
      final File exportFile = _exportFile;
      _exportFile = null;

      _conduit.post( new Runnable()
      {
         public void run()
         {
            BufferedOutputStream bufOut = null;

            try
            {
               // If the file cannot be opened, FileNotFoundException skips the inner block and
               // goes to the outer catch.
               bufOut = new BufferedOutputStream( new FileOutputStream( exportFile ) );

               try
               {
                  _table.export( bufOut );
                  bufOut.flush();
                  bufOut.close();

                  // Notify core of directory save location.
                  Hashtable ht = new Hashtable( 2 );
                  // These keys are the same ones onExport reads, so the chosen folder and file
                  // name carry over to the next export.
                  ht.put( "LocalSettings.ExportDirectory", new StringElem( exportFile.getParent() ) );
                  ht.put( "LocalSettings.ExportFileName", new StringElem( exportFile.getName() ) );
                  _conduit.setData( ht, new SetDataAdapter() );
               }
               catch ( IOException exception )
               {
                  eventOccurred( StatisticsTable.this, 
                                 _labels.getString( "ErrorWritingFile") + ": " + exportFile.getName(),
                                 MVEventListener.EVENT_ERRORMESSAGE );
               }
               finally
               {
                  // Closing a second time after the close in the try block is harmless for a
                  // buffered stream, and it also closes the file when the export fails.
                  try
                  {
                     bufOut.close();
                  }
                  catch ( IOException closeException )
                  {
                  }
               }
            }
            catch ( FileNotFoundException exception )
            {
               eventOccurred( StatisticsTable.this, 
                              _labels.getString( "ExportErrorOpeningOutputFile" ) + ": " + exportFile.getName(),
                              MVEventListener.EVENT_ERRORMESSAGE );
            }
           
            SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _exportButton.setEnabled( true );
               }
            } );
         }
      } );
   }
   
   /**
    * Runs the pending print job on the conduit's thread. A PrinterException is reported as an
    * error-message event, and the Print button is re-enabled afterwards.
    */
   protected void doPrint()
   {
      // The job is copied and cleared first, for the same reason as in doExport.
      final PrinterJob job = _printJob;
      _printJob = null;

      _conduit.post( new Runnable()
      {
         public void run()
         {
            try
            {
               job.print();
            }
            catch ( PrinterException exception )
            {
               eventOccurred( StatisticsTable.this, exception.getMessage(), MVEventListener.EVENT_ERRORMESSAGE );
            }

            SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _printButton.setEnabled( true );
               }
            } );
         }
      } );
   }

   /**
    * Column headers show the localized label for each configured identifier.
    */
   protected String getParameterDisplay( String param )
   {
      return _labels.getString( param );
   }

   /**
    * The first increment from zero starts the load timer through onCallInitiated.
    */
   protected void incrementCalls( int numberOfCalls )
   {
      if ( _outstandingCalls == 0 )
      {
         onCallInitiated();
      }
      
      _outstandingCalls += numberOfCalls;
   }

   protected void incrementCalls()
   {
      incrementCalls( 1 );
   }

   /**
    * Runs each time the outstanding-call count falls to zero. It logs the load time and sort
    * counts, then starts any export or print that was waiting for the rows to finish loading.
    */
   protected void onAllCallsComplete()
   {
      // Report the time, in ms, to load the table.
      long stopTime = System.currentTimeMillis();
      
      long diff = stopTime - _startTime;
      
      System.out.println( "Total time (in ms): " + diff );
      
      final SortedTableModel model = ( SortedTableModel ) _table.getModel();
      
      System.out.println( "Called sort() " + model.getSortCounter() + " time(s)." );
      System.out.println( "Actually sorted " + model.getRealSortCounter() + " time(s)." );

      // Resetting the counters makes the next log report only the sorts done in the next loading
      // burst.
      model.resetCounters();
      
      // A print or export is run here only if its button exists and the user has already confirmed
      // it. Each is then cleared by doPrint or doExport.
      if ( _printButton != null && _printJob != null )
      {
         doPrint();
      }
      
      if ( _exportButton != null && _exportFile != null )
      {
         doExport();
      }
   }

   /**
    * Set by onCallInitiated when loading starts from an idle count; read by onAllCallsComplete to
    * report elapsed time.
    */
   private long _startTime;
   
   protected void onCallInitiated()
   {
      // Time how long it takes to load the table.
      _startTime = System.currentTimeMillis();
   }
   
   /**
    * Asks the user for a CSV file, starting from the last saved export directory and name. If they
    * are not saved, it starts from the home folder and "export.csv". After an overwrite check, it
    * either exports at once or leaves the file pending until all rows have loaded.
    */
   protected void onExport()
   {
      JFileChooser fileChooser = new JFileChooser();
      String filePath;
      String filename;

      // If either key cannot be read, both values fall back to the defaults together, so a saved
      // folder is never paired with the default name, or the reverse.
      try
      {
         filePath = _conduit.getData( "LocalSettings.ExportDirectory" ).stringValue();
         filename = _conduit.getData( "LocalSettings.ExportFileName" ).stringValue();
      }
      catch ( GetDataException e )
      {
         filePath = System.getProperty( "user.home" );
         filename = PREFERRED_EXPORT_FILENAME;
      }

      fileChooser.setDialogTitle( _labels.getString( "Export" ) );
      fileChooser.setApproveButtonText( _labels.getString( "Save" ) );
      fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      fileChooser.setMultiSelectionEnabled( false );
      fileChooser.setCurrentDirectory( new File( filePath ) );
      fileChooser.setSelectedFile( new File( filePath + File.separator + filename ) );

      // The filter shows folders and files ending in ".csv", ignoring case, but the user can still
      // type any name.
      fileChooser.addChoosableFileFilter( new FileFilter()
      {
         public boolean accept( File pathname )
         {
            return ( pathname.isDirectory() || pathname.getName().toLowerCase().
                     endsWith( PREFERRED_EXPORT_EXTENSION ) );
         }
         
         public String getDescription()
         {
            return _labels.getString( "CommaSeparatedVariableFiles" );
         }
      } );

      int status = 
         fileChooser.showDialog( SwingUtilities.getAncestorOfClass( Frame.class, this ), 
                                 _labels.getString( "Export" ) );
      
      // The folder is taken from the chooser's current directory, not from the selected file. It
      // is used only when ".csv" has to be appended.
      if ( status == JFileChooser.APPROVE_OPTION )
      {
         filePath = fileChooser.getCurrentDirectory().getPath();
         filename = fileChooser.getSelectedFile().getName();
         
         // Add extension, if necessary.
         File outputFile = fileChooser.getSelectedFile();
         
         // ".csv" is appended only when the name has no period at all. For example, "report"
         // becomes "report.csv", "Report.CSV" is kept, and "report.txt" is kept as typed.
         if ( !filename.toLowerCase().endsWith( PREFERRED_EXPORT_EXTENSION ) )
         {
            int period = filename.lastIndexOf( '.' );
            
            if ( period == -1 )
            {
               filename = filename.trim();
               filename += PREFERRED_EXPORT_EXTENSION;
               outputFile = new File( filePath, filename );
            }
         }
         
         // Determine whether file exists.
         if ( !outputFile.exists() || 
              JOptionPane.showOptionDialog( SwingUtilities.getAncestorOfClass( Frame.class, this ),
                                         MessageFormat.format( _labels.getString( "FileExists" ), 
                                                         new Object[] { outputFile.getName() } ),
                                            _labels.getString( "Export" ),
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.WARNING_MESSAGE,
                                            null,
                                            null,
                                            null ) == JOptionPane.YES_OPTION )
         {
            _exportFile = outputFile;
            
            // Disable (and re-enable) the Export... button to prevent 
            // double export from the same table.
            _exportButton.setEnabled( false );
            
            // activateAll returns true if it started loading any row. In that case the export
            // starts from onAllCallsComplete once those loads finish. Otherwise it runs now,
            // unless earlier loads are still running.
            if ( !activateAll() )
            {
               if ( !checkForOutstandingCalls() )
               {
                  doExport();
               }
            }       
         }
      }
   }

   /**
    * Creates one row renderer per ";"-separated device in the target and starts its background
    * load, then enables the buttons. The work is queued on the event thread, so the method never
    * throws in the shown code.
    */
   protected void onInitialize() throws OutputConduitException
   {
      final StringTokenizer tokens = new StringTokenizer( _target, ";" );

      SwingUtilities.invokeLater( new Runnable()
      {
         public void run()
         {
            SortedTableModel model = ( SortedTableModel ) _table.getModel();
            
            while ( tokens.hasMoreTokens() )
            {
               StatisticsTableRowRenderer tableRowRenderer = 
                  new StatisticsTableRowRenderer( tokens.nextToken() );
               
               // Activating before adding the row raises the call count for this row's load. Any
               // export or print requested meanwhile then waits for it.
               tableRowRenderer.setActive();
               model.addRenderer( tableRowRenderer );
            }

            if ( _printButton != null )
            {
               _printButton.setEnabled( true );
            }
            
            if ( _exportButton != null )
            {
               _exportButton.setEnabled( true );
            }
         }
      } );
   }

   /**
    * Shows the printer dialog on the conduit's thread, with the table as the pageable. If the user
    * accepts, the job is stored, the Print button is disabled, and the print runs now or after
    * loading finishes, by the same rule as export.
    */
   protected void onPrint()
   {
      _conduit.post( new Runnable()
      {
         public void run()
         {
            final PrinterJob job = PrinterJob.getPrinterJob();

            job.setPageable( _table );

            if ( job.printDialog() )
            {
               // This field is written on the conduit's thread but read by onAllCallsComplete on
               // the event thread.
               _printJob = job;
               
               SwingUtilities.invokeLater( new Runnable()
               {
                  public void run()
                  {
                     _printButton.setEnabled( false );
                     
                     // If we need to wait for currently scheduled calls to complete,
                     // do so now. If not, call doPrint().
                     if ( !activateAll() )
                     {
                        if ( ! checkForOutstandingCalls() )
                        {
                           doPrint();
                        }
                     }
                  }
               } );
            }
         }
      } );
   }

   /**
    * Calls setActive on every row and reports whether any row was not yet active, which means a
    * new background load has started. Rows already active return false.
    */
   private boolean activateAll()
   {
      boolean activated = false;
      SortedTableModel model = ( SortedTableModel ) _table.getModel();

      for ( int i = 0; i < model.getRowCount(); i++ )
      {
         // The non-short-circuit |= makes sure every row is activated even after one has already
         // returned true.
         activated |= ( ( StatisticsTableRowRenderer ) model.getRenderer( i ) ).setActive();
      }

      return activated;
   }

   /**
    * Matches a record type against the configured _recordType exactly, case-sensitively.
    */
   private boolean isAcceptedType( String recordType )
   {
      return _recordType.equals( recordType );
   }
   
   /**
    * toString returns the text, so createComponents can read back a column's text so far and add
    * to it.
    */
   private final class SortTextArea extends JTextArea
   {
      public SortTextArea( String t )
      {
         super( t );
      }
      
      public String toString()
      {
         return getText();
      }
   }

   /**
    * toString returns the label text, for sorting and for the placeholder's export string.
    */
   private final class SortLabel extends JLabel
   {
      public SortLabel( String name )
      {
         super( name );
      }

      public SortLabel( String name, Icon icn, int align )
      {
         super( name, icn, align );
      }

      public String toString()
      {
         return getText();
      }
   }

   /**
    * getExportString flattens the wrapped component to one string. Multi-line text areas become
    * ";"-separated lines, which the export and print builders split back into separate rows.
    */
   static class StatisticsTableSettingsCellEditor extends SettingsCellEditor
   {
      public StatisticsTableSettingsCellEditor( JComponent c )
      {
         super( c );
      }

      public String getExportString()
      {
         JComponent component = ( JComponent ) getComponent( 0 );
         
         if ( component instanceof JLabel )
         {
            return ( ( JLabel ) component ).getText();
         }
         else if ( component instanceof JTextArea )
         {
            // For example, "Jam\nToner" exports as "Jam;Toner".
            return ( ( JTextArea ) component ).getText().replace( '\n', ';' );
         }
         
         return component.toString();
      }
   }

   /**
    * One table row for one device. It owns the row's cell components, indexed by model column, and
    * fills them once, on the first setActive, by loading them in the background.
    */
   class StatisticsTableRowRenderer implements MVEventListener, SortedTableRenderer
   {
      String _device;
      /**
       * The array is sized from the table's column count when the renderer is created. Renderers
       * must therefore be built after the constructor has added every column.
       */
      JComponent[] _components = new JComponent[ _table.getColumnCount() ];
      boolean _active = false;

      protected StatisticsTableRowRenderer( String device )
      {
         _device = device;
      }

      /**
       * Any event for this row just redraws it from its current components.
       */
      public boolean eventOccurred( Object source, Object data, int type )
      {
         ( ( SortedTableModel ) _table.getModel() ).update( this );
         return true;
      }

      public Class getColumnClass( int columnIndex )
      {
         return JPanel.class;
      }

      protected String getDevice()
      {
         return _device;
      }

      /**
       * Returns the cell's component, or the shared placeholder when it has not loaded. Selection
       * colours are applied on each call because the same placeholder is shared across rows.
       */
      public Object getValue( int columnIndex )
      {
         JComponent comp = ( _components[ columnIndex ] != null ? _components[ columnIndex ] : UNKNOWN_COMPONENT );
         boolean isSelected = _table.isRowSelected( ( ( SortedTableModel ) _table.getModel() ).getRow( this ) );
         
         // assure that the settings cell editor gets correct colors.
         comp.setBackground( UIManager.getColor( isSelected ? "Table.selectionBackground" : "Table.background" ) );
         comp.setForeground( UIManager.getColor( isSelected ? "Table.selectionForeground" : "Table.foreground" ) );
         
         return comp;
      }

      public boolean isEditable( int columnIndex )
      {
         return false;
      }

      /**
       * Marks every empty cell with the placeholder, so a second pass does not request it again.
       * It then loads those columns on the conduit's thread, and on the event thread stores the
       * results and redraws the row.
       */
      protected void onSetActive()
      {
         // Create the ones we dont have yet.
         List stayList = new LinkedList();

         for ( int i = 0; i < _components.length; i++ )
         {
            if ( _components[ i ] == null )
            {
               final int index = i;
               _components[ index ] = UNKNOWN_COMPONENT;
               stayList.add( _params.get( index ) );
            }
         }

         final List params = stayList;
         
         // The count is raised here, directly, because this runs on the event thread. It is
         // matched by the decrement queued after the load finishes.
         if ( params.size() > 0 )
         {
            incrementCalls();
            
            _conduit.post( new Runnable()
            {
               public void run() 
               {
                  final HashMap components = createComponents( _device, params );
                  
                  // Results are dropped if nothing came back or the panel has been shut down. The
                  // decrement below runs either way, so the count still returns to zero.
                  if ( components.size() > 0 && !_shutDown )
                  {
                     SwingUtilities.invokeLater( new Runnable()
                     {
                        public void run()
                        {
                           for ( Iterator keyIter = components.keySet().iterator(); keyIter.hasNext(); )
                           {
                              String key = ( String )  keyIter.next();
                              
                              // _params.indexOf maps each returned column identifier back to its
                              // model column index. This relies on the columns having been created
                              // in _params order.
                              _components[ _params.indexOf( key ) ] = ( JComponent ) components.get( key );
                           }
                           
                           ( ( SortedTableModel ) _table.getModel() ).update( StatisticsTableRowRenderer.this );
                        }
                     } );
                  }
                  
                  SwingUtilities.invokeLater( new Runnable()
                  {
                     public void run()
                     {
                        decrementCalls();
                     }
                  } );
               }
            } );
         }
      }

      /**
       * Cells are read-only, so setting a value only redraws the row.
       */
      public void setValue( int columnIndex, Object value )
      {
         ( ( SortedTableModel ) _table.getModel() ).update( this );
      }

      /**
       * Starts loading only on the first call and returns true only then. Later calls return
       * false, which activateAll uses to tell whether any new load began.
       */
      protected boolean setActive()
      {
         if ( !_active )
         {
             _active = true;
             onSetActive();
             return true;
         }
         
         return false;
      }

      protected void shutDown()
      {
      }
   }

   /**
    * A table whose cell values are their own settings cell editors. It builds the export and print
    * data by splitting multi-line cells into extra output rows.
    */
   private final class StatisticsConvSortedTable extends ConvSortedTable
   {
      private StatisticsConvSortedTable( OutputConduit conduit, String handlerClassName, 
                                         String settingsKey, String targetType, 
                                         String converterType )
      {
         super( conduit, handlerClassName, settingsKey, targetType, converterType );
      }

      /**
       * Each cell value is already a SettingsCellEditor, so the value itself is returned as the
       * editor.
       */
      public TableCellEditor getCellEditor( int row, int column )
      {
         return ( SettingsCellEditor ) getValueAt( row, column );
      }
      
      /**
       * Fills _tableDataForExport once, while it is empty, with one String[] per output line. Each
       * cell's ";"-separated export string is spread down as many lines as it has parts, and the
       * device name is repeated on every line.
       */
      protected void getTableDataForExport()
      {
         if ( _tableDataForExport.size() == 0 )
         {
            TableColumnModel colModel = getColumnModel();

            for ( int row = 0; row < getRowCount(); row++ )
            {
               List allLines = new LinkedList();

               // getColumnIndex throws IllegalArgumentException when no column has the
               // "DeviceName" identifier. The catch then leaves the index at -1, so no column is
               // filled with a name.
               int deviceNameColumn = -1;
               String deviceName = "";
               
               try
               {
                  deviceNameColumn = colModel.getColumnIndex( "DeviceName" );
               
                  deviceName = 
                     ( ( SettingsCellEditor ) getValueAt( row, deviceNameColumn ) ).
                       getExportString();
               }
               catch ( Exception exp )
               {
                  // Continue on - DeviceName is not a visible column in the table.
               }
               
               for ( int col = 0; col < colModel.getColumnCount(); col++ )
               {
                  SettingsCellEditor cellEditor = 
                     ( SettingsCellEditor ) getValueAt( row, col );
                  // The -1 limit keeps trailing empty parts, so a cell "a;" still takes two lines.
                  // For example, with columns DeviceName "P1", A "x;y" and B "z", the output is
                  // [P1, x, z] and [P1, y, ""].
                  String[] dataLines = 
                     cellEditor.getExportString().split( ";", -1 );
                  
                  int lineCount = 0;
                     
                  while ( lineCount < dataLines.length )
                  {
                     // Add another row if we need to.
                     if ( ( allLines.size() - 1 ) < lineCount )
                     {
                        // A new line is added the first time any column needs that line number. It
                        // starts with the device name in its column and blanks in all the others.
                        String[] newLineOfData = new String[ colModel.getColumnCount() ];
                        
                        for (int j = 0; j < newLineOfData.length; j++) 
                        {
                           newLineOfData[ j ] = 
                              ( ( j == deviceNameColumn ) ? deviceName : "" );
                        }
                        
                        allLines.add( newLineOfData );
                     }
                     
                     String[] line = ( String[] ) allLines.get( lineCount );
                     line[ col ] = dataLines[ lineCount ];
                     
                     lineCount++;
                  }
               }
               
               // All lines for this row are added after the column loop ends, so they stay
               // together and in order.
               for (Iterator iter = allLines.iterator(); iter.hasNext(); ) 
               {
                  _tableDataForExport.add( iter.next() );
               }
            }
         }
      }
      
      /**
       * Builds _tableDataForPrinting once, by the same line-splitting rules as
       * getTableDataForExport, so the printout matches the CSV row for row.
       */
      protected void getTableDataForPrinting()
      {
         if ( _tableDataForPrinting.size() == 0 )
         {
            TableColumnModel colModel = getColumnModel();
            
            for ( int row = 0; row < getRowCount(); row++ )
            {
               List allLines = new LinkedList();
               
               int deviceNameColumn = -1;
               String deviceName = "";
               
               try
               {
                  deviceNameColumn = colModel.getColumnIndex( "DeviceName" );
                  
                  deviceName = 
                     ( ( SettingsCellEditor ) getValueAt( row, deviceNameColumn ) ).
                     getExportString();
               }
               catch ( Exception exp )
               {
                  // Continue on - DeviceName is not a visible column in the table.
               }
               
               for ( int col = 0; col < colModel.getColumnCount(); col++ )
               {
                  SettingsCellEditor cellEditor = 
                     ( SettingsCellEditor ) getValueAt( row, col );
                  String[] dataLines = 
                     cellEditor.getExportString().split( ";", -1 );
                  
                  int lineCount = 0;
                  
                  while ( lineCount < dataLines.length )
                  {
                     // Add another row if we need to.
                     if ( ( allLines.size() - 1 ) < lineCount )
                     {
                        String[] newLineOfData = new String[ colModel.getColumnCount() ];
                        for ( int j = 0; j < newLineOfData.length; j++ )
                        {
                           newLineOfData[ j ] = ( ( j == deviceNameColumn ) ? deviceName : "" );
                        }
                        
                        allLines.add( newLineOfData );
                     }
                     
                     String[] line = ( String[] ) allLines.get( lineCount );
                     line[ col ] = dataLines[ lineCount ];
                     
                     lineCount++;
                  }
               }
               
               for ( Iterator iter = allLines.iterator(); iter.hasNext(); ) 
               {
                  _tableDataForPrinting.add( iter.next() );
               }
            }
         }
      }      
   }
}
