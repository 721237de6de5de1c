/*
 * Shows a table with one row per selected device, listing its name, model, flash file ids, current
 * firmware levels, flash status and a progress bar. refresh takes a semicolon-separated device
 * string and compares it with the _rowRenderers map, shutting down and removing rows for devices
 * that are gone and adding a RowRenderer for each new one. Each RowRenderer registers conduit
 * observers, requests its initial data, fills its fields from dataUpdate and event, and queues a
 * model update on the Swing event thread. When selection is allowed, the selected rows are sent
 * out as a semicolon-joined device list. shutDown removes every row's observers and shuts the
 * table down.
 */
package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class FlashStatusPanel extends MVPanel {

	/**
	 * Column indices for RowRenderer.getValue; they match the positions in columnHeaders, since
	 * each TableColumn is built with its position as its model index.
	 */
	static final int COLUMN_SERVER       = 0;
	static final int COLUMN_MODEL        = COLUMN_SERVER   + 1;
	static final int COLUMN_FLASHFILEID  = COLUMN_MODEL    + 1;
	static final int COLUMN_CURRENTFW    = COLUMN_FLASHFILEID + 1;
	static final int COLUMN_STATUS       = COLUMN_CURRENTFW    + 1;
	static final int COLUMN_PROGRESS     = COLUMN_STATUS + 1;

	ConvSortedTable    _table;
	/**
	 * Maps each device token from refresh to its RowRenderer, so a device keeps one row across
	 * repeated refreshes.
	 */
	Hashtable          _rowRenderers = new Hashtable(50);
    static int         MAXIMUM_DEFAULT_WIDTH = 200;
	static final String POPUP_MENU_PROVIDER_KEY = "convSortedTable";


	/**
	 * Constructor.
	 *
	 * @param conduit Output conduit.
	 * @param props   Properties from the associated VisualProxy.
	 */
	public FlashStatusPanel( OutputConduit conduit, Hashtable props ) {
		super( conduit );

		setLayout( new BorderLayout( ) );
		setBackground( Color.white );

		setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

		// create the table
		_table = new ConvSortedTable( _conduit, "FirmwareDownload", "",
		                               "FlashStatusTable", POPUP_MENU_PROVIDER_KEY );

		SortedTableModel model = (SortedTableModel)  _table.getModel();
		// The SortedTableModel also acts as the selection model, so the selection listener below
		// is attached to the model itself.
		_table.setSelectionModel( model );
		// Selection is on only when the key exists and holds Boolean true; a non-Boolean value
		// under this key would raise a ClassCastException.
		final boolean allowSelection = props.containsKey( "AllowSelection" )
		                            && ((Boolean) props.get( "AllowSelection" )).booleanValue( );

		// define the default cell renderer
		DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer( ) {
			public Component getTableCellRendererComponent( JTable table, Object value,
			                                                boolean isSelected, boolean hasFocus,
			                                                int row, int column ) {
				// components such as the progress bar are returned as they are
				Component cellRendererComp = null;

				// The progress column holds a JProgressBar, which is returned as the renderer
				// itself rather than as its text.
				if( value instanceof Component ) {
					cellRendererComp = (Component) value;
				} else {
					// The selected look is drawn only when selection is allowed, and focus is
					// always passed as false, so no cell shows a focus border.
					cellRendererComp = super.getTableCellRendererComponent( table, value,
					    isSelected && allowSelection, false, row, column );
				}

				// follow the enabled state of the table
				cellRendererComp.setEnabled( table.isEnabled( ) );

				return cellRendererComp;
			}
		};


		if (allowSelection) {
			// register a selection listener
			_table.getSelectionModel( ).addListSelectionListener( new ListSelectionListener( ) {
				public void valueChanged( ListSelectionEvent e ) {
					String selections = "";
					// Each selected row index is mapped to its RowRenderer through the model; rows
					// for devices A and C give "A;C", and no selection gives an empty string.
					int[]  rows = _table.getSelectedRows( );
					for( int rowNum = 0; rowNum < rows.length; rowNum++ ) {
						selections += ( selections.length( ) > 0 ? ";" : "" ) +
						((RowRenderer) model.getRenderer( rows[ rowNum ] ) ).
						    getDevice( );
					}
					eventOccurred( FlashStatusPanel.this, selections, MVEventListener.EVENT_SELECTION );
				}
			} );
		}


		// add the columns
		final String[] columnHeaders = {
									   VisualProxy._labels.getString("PrintServers"),
									   VisualProxy._labels.getString("Model"),
									   VisualProxy._labels.getString("Files"),
									   VisualProxy._labels.getString("CurrentFirmwareLevel"),
									   VisualProxy._labels.getString("Status"),
									   VisualProxy._labels.getString("Progress")
								   };

		TableColumn column  = null;
		// Every column shares defaultRenderer, and its model index equals its header position.
		for( int index = 0; index < columnHeaders.length; index++ ) {
			column =  new TableColumn( index );
			column.setHeaderValue( columnHeaders[ index ] );
			// define the cell renderer for the column
			column.setCellRenderer( defaultRenderer );
			_table.addColumn( column );
		}

		_table.updateTable( );

		// put the table in an inner scroller
		InnerScrollPane scroller = new InnerScrollPane( _table, true );
		scroller.setBorder( BorderFactory.createLineBorder( Color.black ) );
		scroller.getViewport( ).setBackground( Color.white );

		add( scroller, "Center" );

		// The initial target is applied last because refresh needs _table and its model to exist.
		if( props.containsKey( "Target" ) ) {
			refresh( props.get( "Target" ) );
		}
	}

	/**
	 * Causes the MVPanel to refresh itself with the indicated data.
	 *
	 * @param target  The value to be used as data input to refresh the MVPanel.
	 */
	public void refresh( Object target ) {
		// A null target leaves the rows unchanged; any non-null target must be a String.
		if ( (target != null) ) {

			String devices = (String)target;

			SortedTableModel model = (SortedTableModel)_table.getModel( );

			// remove renderers that are no longer selected
			Enumeration renderers = ((Hashtable)_rowRenderers.clone( )).keys( );
			while( renderers.hasMoreElements(  ) ) {
				String device  = (String) renderers.nextElement( );

				// Wrapping both sides in semicolons forces a whole-token match: for devices "ab;c"
				// and device "a", ";ab;c;" does not contain ";a;", so row "a" is removed. An empty
				// devices string removes every row.
				if( ( ";" + devices + ";" ).indexOf( ";" + device + ";" ) == -1 ) {
					RowRenderer rowRenderer = (RowRenderer)_rowRenderers.get( device );
					rowRenderer.shutDown(  );
					model.removeRenderer( rowRenderer );
					_rowRenderers.remove( device );
				}
			}

			// add renderers that were not previously selected
			StringTokenizer tokens = new StringTokenizer( devices, ";" );
			String device = null;
			while( tokens.hasMoreTokens(  ) ) {
				device = tokens.nextToken(  );
				if( !_rowRenderers.containsKey( device )  ) {
					RowRenderer rowRenderer =
							new RowRenderer( device );
					_rowRenderers.put( device, rowRenderer );
					model.addRenderer( rowRenderer );
				}
			}
		}
	}
	/**
	 * Sets the MVPanel Enabled to true or false.
	 *
	 * @param enabled <code>true</code> if the panel should be enabled, <code>false</code>
	 *                otherwise.
	 */
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		_table.setEnabled( enabled );
	}

	/**
	 * Shuts down the <code>MVPanel</code>, unregistering it from any
	 * interested parties.
	 */
	public void shutDown( ) {
		super.shutDown( );
		// Stops each row's observers but leaves the rows in the model.
		Enumeration renderers = _rowRenderers.elements( );
		while( renderers.hasMoreElements( ) ) {
			((RowRenderer)renderers.nextElement( )).shutDown( );
		}
		_table.shutDown( );
	}

	// -- Private Classes --



	/**
	 * Defines how the flash status of a device is to be displayed in the table.
	 */
	class RowRenderer implements DataListener, EventListener, SortedTableRenderer {

		String _device;
		/**
		 * "--" is shown in each column until the matching data arrives.
		 */
		String _name         = "--";
		String _model        = "--";
		String _flashFileId  = "--";
		String _currentFirmware    = "--";
		String _status       = "--";
		/**
		 * Set in dataUpdate when the name and model arrive; event reads them and then clears both.
		 */
		boolean modelName = false;
		boolean name = false;
		/**
		 * Horizontal bar (orientation 0) with a range of 0 to 100, so the value is the percentage
		 * itself.
		 */
		JProgressBar _progress = new JProgressBar( 0, 0, 100 );

		/**
		 * Constructor.
		 *
		 * @param server   The name of the device.
		 */
		protected RowRenderer( String server ) {
			_device = server;
			_progress.setBorder( BorderFactory.createEmptyBorder( ) );
			_progress.setBackground( Color.white );
			_progress.setString( "" );
			_progress.setStringPainted( true );

			AddObserverAdapter addObserverAdapt = new AddObserverAdapter( );
			// Listens for name and flash status events, then asks for four elements in one getData
			// call; the replies come back through dataUpdate.
			_conduit.addObserver( _device, "nameChange", this, addObserverAdapt );
			_conduit.addObserver( _device, "FlashStatus", this, addObserverAdapt );

			Vector elements = new Vector( 5, 1 );
			elements.addElement( _device + ".getName" );
			elements.addElement( _device + ".configuration.summary.modelName" );
			elements.addElement( _device + ".flashFileIds" );
			elements.addElement( _device + ".FlashStatus" );
			_conduit.getData( elements, this );
		}

		/**
		 * Failed requests are ignored, so the affected columns keep "--".
		 */
		public void dataRequestFailed( GetDataException e ) { }

		/**
		 * <code>DataListener.dataUpdate</code> method.
		 */
		public void dataUpdate( Hashtable changes ) {

			// The name goes through event so it is set the same way as a live nameChange. Because
			// event clears the flags at its end, name is set to true only after that call.
			if( changes.containsKey( _device + ".getName" ) ) {
				event( _device, "nameChange",
						      (Element) changes.get( _device + ".getName" ) );
				name = true;
			}
			if( changes.containsKey( _device + ".configuration.summary.modelName" ) ) {
				_model = ((Element)changes.get( _device + ".configuration.summary.modelName" )
				              ).stringValue( );
				modelName = true;
			}

			if( changes.containsKey( _device + ".flashFileIds" ) ) {
			
				// Both strings are rebuilt from scratch on every flashFileIds update. Two entries,
				// "abc" at code level "1.2" and "def" with no codeLevel, give "*.abc, *.def" and
				// "1.2, --".
				_flashFileId = "";
				_currentFirmware = "";

				ElementIterator flashFileIds =
						((Element)changes.get( _device + ".flashFileIds" )).iterator( );
				Element flashFileId;
				while( flashFileIds.hasNext(  ) ) {
					flashFileId = flashFileIds.next(  );
					_flashFileId += "*."  +
							flashFileId.getChild("flashFileId").stringValue(  ) +
							( flashFileIds.hasNext(  )  ? ", " : "" );

					_currentFirmware += ( flashFileId.hasChild( "codeLevel") ?
							flashFileId.getChild( "codeLevel" ).stringValue( ) : "--" ) +
							( flashFileIds.hasNext(  )  ? ", " : "" );
				}
			}

			// When this arrives in the same update as the name and model, both flags are true
			// inside event, so the status and progress it has just set are reset to "--" and 0.
			if( changes.containsKey( _device + ".FlashStatus" ) ) {
				event( _device, "FlashStatus",
						      (Element) changes.get( _device + ".FlashStatus" ) );
			}

			// The model update is queued on the Swing event thread with invokeLater.
			SwingUtilities.invokeLater( new Runnable( ) {
				public void run( ) {
					((SortedTableModel)_table.getModel( )).update( RowRenderer.this );
				}
			} );
		}

		/**
		 *  <code>EventListener.event</code> method.
		 */
		public void event( String device, String eventType, Element element ) {
			// Any event type other than nameChange is treated as a flash status element with
			// flashStatusString and percentComplete children.
			if( eventType.equals( "nameChange" ) ) {
				_name = element.stringValue( );
			} else {
				// The status string is used as a key into the shared label bundle, and the
				// translated text is displayed.
				_status = VisualProxy._labels.getString(
						element.getChild( "flashStatusString" ).stringValue( ) );
				_progress.setValue( element.getChild( "percentComplete" ).intValue( ) );

				// At 100 percent the flash file ids are requested again, so the firmware level
				// column shows the new code levels through dataUpdate.
				if( element.getChild( "percentComplete" ).intValue( )
						   == 100 ) {
							_conduit.getData( _device + ".flashFileIds",
									this );
				}

			}

			SwingUtilities.invokeLater( new Runnable( ) {
				public void run( ) {
					((SortedTableModel)_table.getModel( )).update( RowRenderer.this );
				}
			} );
			
			//Reset the Status for next selected device
			if (name && modelName) {
				_progress.setValue( 0 );
				_status = "--";
			}
			
			// Clearing the flags after every event means the reset applies only when the name and
			// model were set in the same dataUpdate before this call.
			modelName = false;
			name = false;			
		}

		/**
		 *  @see com.dranotia.util.SortedTableRenderer#getColumnClass(int)
		 */
		public Class getColumnClass( int columnIndex ) {
			// String values are reported as JLabel; other values report their own class, such as
			// JProgressBar for the progress column.
			return getValue( columnIndex ) instanceof String ? JLabel.class :
					getValue( columnIndex ).getClass( );
		}

		/**
		 *  @see com.dranotia.util.SortedTableRenderer#getValue(int)
		 */
		public Object getValue( int columnIndex ) {
			switch( columnIndex ) {
				case COLUMN_SERVER:
					return _name;

				case COLUMN_MODEL:
					return _model;

				case COLUMN_FLASHFILEID:
					return _flashFileId;

				case COLUMN_CURRENTFW:
					return _currentFirmware;

				case COLUMN_STATUS:
					return _status;
				
				case COLUMN_PROGRESS:
				// Any index outside 0 to 4 also returns the progress bar.
				default:
					return _progress;
			}
		}

		/**
		 *  @see com.dranotia.util.SortedTableRenderer#isEditable(int)
		 */
		public boolean isEditable( int columnIndex ) {
			return false;
		}

		/**
		 *  @see com.dranotia.util.SortedTableRenderer#setValue(int, Object)
		 */
		public void setValue( int columnIndex, Object value ) {
		}

		protected String getDevice( ) {
			return _device;
		}

		/**
		 * Shuts down event processing for the row.
		 */
		protected void shutDown( ) {
			// Removes both observers added in the constructor; refresh removes the row from the
			// model separately.
			RemoveObserverAdapter removeObserverAdapt = new RemoveObserverAdapter( );
			_conduit.removeObserver( _device, "FlashStatus", this, removeObserverAdapt );
			_conduit.removeObserver( _device, "nameChange", this, removeObserverAdapt );
		}
	}
}
