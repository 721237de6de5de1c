/*
 * Shows every scheduled event in a sortable six-column table, with one RowRenderer built per event
 * element from the conduit's "ListSchedule" call on "serviceManager". initialize clears the model
 * and fetches the list on the conduit's thread, or reuses scheduleResult when refresh is
 * "Refreshing". It then rebuilds the rows on the event queue, skipping events whose service is
 * "Persistence". A local selection is broadcast as a semicolon-joined list of event ids. Selection
 * or open events from other generators reselect the matching rows, with the selection listener
 * detached so they are not echoed back.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class ScheduleTable extends MVPanel implements MVEventListener
{

	private static final long serialVersionUID = -2180706483340399507L;
	/**
	 * Column indexes; they must follow the order of the headers built in the constructor and the
	 * cases in RowRenderer.getValue.
	 */
	static final int COLUMN_EVENT = 0;
	
	/** Column constant for description */
	static final int COLUMN_DESCRIPTION = 1;
	
	/** Column constant for recurrence */
	static final int COLUMN_RECURRENCE = 2;
	
	/** Column constant for next run */
	static final int COLUMN_NEXTRUN = 3;
	
	/** Column constant for last run */
	static final int COLUMN_LASTRUN = 4;
	
	/** Column constant for status */
	static final int COLUMN_STATUS = 5;

	
	
	static int MAXIMUM_DEFAULT_WIDTH = 200;
	/**
	 * Label keys indexed by a schedule day value minus one, so day 1 gives "Sun" and day 7 gives
	 * "Sat".
	 */
	static String[] _daysOfWeek = { "Sun", "Mon", "Tue", "Wed","Thu", "Fri", "Sat" };
	/**
	 * Label keys indexed by the monthly week code minus one, so code 1 gives "First" and code 5
	 * gives "Last".
	 */
	static String[] _weeksInAMonth = { "First", "Second", "Third","Fourth", "Last" };


    /** Status icon for ERROR */
    static ImageIcon _red = null;

    /** Status icon for OK */
    static ImageIcon _green = null;

    /** Status icon for WARNING */
    static ImageIcon _yellow = null;

/**
 * Loads the three status icons once per class; an IOException leaves the failing icon and any
 * after it null, and the error is only printed.
 */
static 
{
	try
	{
		_red = new ImageIcon( ImageLoader.getImage( "/graphics/red.gif" ) );
		_green = new ImageIcon( ImageLoader.getImage( "/graphics/green.gif" ) );
		_yellow = new ImageIcon( ImageLoader.getImage( "/graphics/yellow.gif" ) );
	}
	catch (IOException e)
	{
		System.err.println( "Error loading status icons: "+ e.getMessage() );
	}
}


	/** Popup menu providing key.*/
	static final String					POPUP_MENU_PROVIDER_KEY	= "convSortedTable";
	ConvSortedTable						_table;
	Hashtable _rowRenderers = new Hashtable( 50 );
	Element _schedule = new ListElem();
	ListSelectionListener _listListener;
	/**
	 * When this equals "Refreshing", initialize takes scheduleResult instead of calling the server
	 * and then resets this to "".
	 */
	String refresh = "";
	Element scheduleResult = new ListElem();


	public ScheduleTable( OutputConduit conduit )
	{
		super(conduit);
		
		setLayout( new BorderLayout() );
		setBackground( Color.white );
		setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		
		_table = new ConvSortedTable( _conduit,  "Schedule", "", "ScheduleTable", POPUP_MENU_PROVIDER_KEY );
		final SortedTableModel model = (SortedTableModel) _table.getModel();

		_table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		_table.setSelectionBackground( Color.LIGHT_GRAY );
		
		// Renderer for the rows and editor without a dialog for the listener panels
		final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent( JTable table, Object value, 
					boolean selected, boolean focus,
					int row, int column )
			{
				Component c;
				
				if ( value instanceof Component )
				{
					c = (Component) value;
					if ( selected )
					{
						c.setBackground( Color.LIGHT_GRAY );
					}		
					else
					{
						c.setBackground( Color.WHITE );
					}
				}
				else
				{
					c = super.getTableCellRendererComponent( table, value, selected, false, row, column );
				}
		      // Cells grey out together with the table when a failed fetch disables it.
		      c.setEnabled( table.isEnabled() );

		      return c;				
			}
		};	
		
		_table.addMouseListener( new MouseAdapter()
		{
			// A double click sends EVENT_OPEN for the first selected row's event id; single clicks
			// are left to the selection listener.
			public void mouseClicked( MouseEvent e )
			{
				String eventIds;
				int row = _table.getSelectedRow();
				
				if ( row != -1 )
				{
					eventIds = new String( "" + ( (RowRenderer) model.getRenderer(row) ).getEventId() );
					if ( e.getClickCount() == 2 )
					{
						eventOccurred( ScheduleTable.this, eventIds, MVEventListener.EVENT_OPEN );
					}
				}
			}
		});
		
		_listListener = new ListSelectionListener()
		{
			// Joins the ids of all selected rows, for example rows with ids 4 and 9 give "4;9"; an
			// empty selection still sends an empty string.
			public void valueChanged( ListSelectionEvent e )
			{
				String eventIds = "";
				String separator = "";
				int[] selectedRows = _table.getSelectedRows();
				
				for ( int i = 0; i < selectedRows.length; ++i )
				{
					separator = ( eventIds.length() > 0 ? ";" : "" );
					eventIds += separator + ( (RowRenderer) model.getRenderer( selectedRows[i] ) ).getEventId();
				}
				
				eventOccurred( ScheduleTable.this, eventIds, MVEventListener.EVENT_SELECTION );
			}
		};
		_table.getSelectionModel().addListSelectionListener(_listListener);
		
		// TableColumn(i) binds header i to model column i, so this order must match the COLUMN_
		// constants.
		String[] headers = { _labels.getString("Event"),
				                 _labels.getString("Description"),
				                 _labels.getString("Recurrence"),
				                 _labels.getString("NextRun"),
				                 _labels.getString("LastRun"),
				                 _labels.getString("StatusOfLastRun") 
				               };
		
		for (int i = 0; i < headers.length; ++i)
		{
			TableColumn column = new TableColumn( i );
			column.setHeaderValue( headers[i] );
			column.setCellRenderer( cellRenderer );
			// The editor hands back the renderer's own component, so a click on an editable cell
			// reaches the status panel's link label; stopping an edit just reports success and
			// notifies no listeners.
			column.setCellEditor( new TableCellEditor()
			{
				public Component getTableCellEditorComponent( JTable table, Object value, 
						boolean isSelected, int row, int column )
				{
					return table.getCellRenderer( row, column ).getTableCellRendererComponent( table, value, isSelected, true, row, column );
				}
				
				public boolean isCellEditable( EventObject event ) { return true; }
				public Object getCellEditorValue() { return this; }
				public void addCellEditorListener( CellEditorListener listener ) { }
				public boolean shouldSelectCell( EventObject e ) { return true; }
				public boolean stopCellEditing() { return true; }
				public void cancelCellEditing() { }
				public void removeCellEditorListener( CellEditorListener listener ) {}
			} );		
			_table.addColumn( column );		
		}		
		
		_table.updateTable();

		InnerScrollPane pane = new InnerScrollPane( _table, true );
		pane.setBorder( BorderFactory.createLineBorder( Color.black ) );		
		pane.getViewport().setBackground( Color.white );
		
		MVPLabel label = new MVPLabel( "AllScheduledEvents", _table );
		label.setFont(  ScheduleCalendar.BOLD_FONT );
		
		JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		panel.setBorder( BorderFactory.createEmptyBorder() );
		panel.setOpaque( false );
		panel.add( label );
		
		add( panel, BorderLayout.NORTH );
		add( pane, BorderLayout.CENTER );
	}

	
	/**
	 * Reloads the schedule asynchronously.
	 * 
	 */
	public void refresh( )
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				initialize();
			}
		};
		_conduit.post( runnable );
	}
	
	/**
	 * Acts only when the superclass accepts the event, and returns false otherwise; an event
	 * generated by this table is not applied back to its own selection.
	 */
	public boolean eventOccurred( Object oEventGenerator, Object oEventData, int iMessgID )
	{
		//Filter this call
		if ( super.eventOccurred( oEventGenerator, oEventData, iMessgID ) )
		{
			// Update selection
			if ( ( oEventGenerator != this ) && 
				( iMessgID == MVEventListener.EVENT_OPEN || iMessgID == MVEventListener.EVENT_SELECTION ) )
			{
				String eventIds = (String) oEventData;
				StringTokenizer tokenizer = new StringTokenizer( eventIds, ";" );
				SortedTableModel model = (SortedTableModel) _table.getModel();				
				// The listener is detached around clearSelection so that clearing does not
				// broadcast an empty selection back out.
				_table.getSelectionModel().removeListSelectionListener( _listListener );				
				_table.clearSelection();
				_table.getSelectionModel().addListSelectionListener( _listListener );				
				
				while ( tokenizer.hasMoreTokens() )
				{
					String eventId = tokenizer.nextToken( );
					
					// Every token is checked against every row; ids with no matching row are
					// ignored, and each matching row is added to the selection.
					for ( int i = 0; i < model.getRowCount(); ++i )
					{
						if ( ("" +( (RowRenderer) model.getRenderer(i) ).getEventId()  ).equals( eventId ) )
						{
							_table.getSelectionModel().removeListSelectionListener( _listListener );							
							_table.addRowSelectionInterval( i, i );
							_table.getSelectionModel().addListSelectionListener( _listListener );							
						}
					}
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * The model is emptied right away on the calling thread, so the table is blank until the
	 * posted fetch finishes.
	 */
	public void initialize()
	{
		final SortedTableModel model = (SortedTableModel) _table.getModel();
		model.removeAllRenderers();
		_conduit.post( new Runnable()
		{
			public void run()
			{
				
				// Re-enabling is queued before a possible disable; both run on the event queue in
				// that order, so a failed call leaves the table disabled.
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						setEnabled( true );
					}
				});
				if(refresh.equals("Refreshing"))
				{
					_schedule=scheduleResult;
					refresh="";
				}
				else
				{
					try
					{
						// On a MethodException the schedule becomes an empty list, which yields no
						// rows.
						_schedule = _conduit.callMethod( "serviceManager","ListSchedule");	
					
					}
					catch( MethodException e )
					{
						_schedule = new ListElem();
						SwingUtilities.invokeLater( new Runnable()
						{
							public void run()
							{	
								setEnabled( false );
							}
						});
					}
				}
				// Rows are rebuilt on the event queue, and the model is cleared again first so
				// this pass replaces the rows instead of adding to them.
				EventQueue.invokeLater( new Runnable()
				{
					public void run()
					{
						model.removeAllRenderers();
						for ( int i = 0; i < ((ListElem) _schedule).getNumChildren(); ++i )
						{
							Element event = ( (ListElem) _schedule ).getChild( i );
							// Each event must have a "service" child.
							if(!event.getChild("service").stringValue().equals("Persistence"))	
							{	
									model.addRenderer( new RowRenderer( event ) );
							}	
						}				
					}
				});
			}
		});
	}	
		
	/**
	 * Keeps the inner table's enabled state in step with the panel.
	 */
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		_table.setEnabled( enabled );
	}
	
	/**
	 * Shuts down each renderer held in _rowRenderers, then the table.
	 */
	public void shutDown()
	{
		super.shutDown();
		Enumeration renderers = _rowRenderers.elements();
		while ( renderers.hasMoreElements() )
		{
			( (RowRenderer) renderers.nextElement() ).shutDown();
		}
		_table.shutDown();
	}
	
	
	/**
	 * Turns one schedule event element into the display values of a row. The fields start as "--",
	 * so a NoSuchElementException part way through leaves the remaining columns showing "--".
	 */
	class RowRenderer implements SortedTableRenderer
	{
		Element _eventMap;
		String _event = "--";
		String _description = "--";
		String _recurrence = "--";
		String _lastRun = "--";
		String _nextRun = "--";
		JPanel _statusPanel;
		int _eventId;
		String _policyId = "";
		
		protected RowRenderer( Element event )
		{
			try
			{
				_eventMap = event;
				Element params = _eventMap.getChild("parameters");
				String service = _eventMap.getChild("service").stringValue();
				// With "EnhancedServices.<service>" set to "true", the label key is the service
				// name followed by the first parameter, for example "Backup" and "Full" give
				// "BackupFull"; otherwise the service name alone is the key.
				String key = "true".equalsIgnoreCase(_core.getValue("EnhancedServices." + service)) ? service + _eventMap.getChild("parameters").getChild(0).stringValue() : service;
				_event = _labels.getString(key);
				
				Element schedule = _eventMap.getChild( "schedule" );
				_description = ( schedule.hasChild( "description" ) ? schedule.getChild("description").stringValue() : "" );
                
				String frequency = schedule.getChild( "frequency" ).stringValue();
				String time = schedule.getChild( "time" ).stringValue();
				String date = schedule.getChild( "date" ).stringValue();
				
				
				String daysStr = "";
				ListElem days = (ListElem) schedule.getChild( "days" );
				for ( int i = 0; i < days.getNumChildren(); ++i )
				{
					// Day values are joined with ", ", for example days 2 and 4 give the labels
					// for "Mon" and "Wed"; a value outside 1 to 7 throws
					// ArrayIndexOutOfBoundsException, which the catch below does not handle.
					daysStr += _labels.getString( _daysOfWeek[days.getChild(i).intValue()-1] ) + ( i == days.getNumChildren() - 1 ? "" : ", " );
				}
				
				// The frequency is dot-separated: the first part names the kind, and the parts
				// after it hold the codes read in the branches below.
				StringTokenizer tokenizer = new StringTokenizer( frequency, "." );
				String part = tokenizer.nextToken();
				// Dates arrive in the US short format and are shown in the default locale's short
				// format.
				DateFormat dfIn = DateFormat.getDateInstance( DateFormat.SHORT, Locale.US );
				DateFormat dfOut = DateFormat.getDateInstance( DateFormat.SHORT );

				_statusPanel = new JPanel()
				{
					// Gives the panel a text value, the last-run state held by the link label, or
					// "" when the panel has no second component.
					public String toString()
					{
						Component[] c = getComponents();
						try
						{
							return ((MVPLinkLabel) c[1]).getText();
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							//The image does not have the link label in it.
						}
						return "";					

					}
				};
				_statusPanel.setLayout(new FlowLayout( FlowLayout.LEFT, 0, 0 ));
				_statusPanel.setBackground( Color.white );

				// The policy id is read from the second parameter when it exists and has a
				// "policyId" child.
				if ( params.hasChild( 1 ) )
				{
					_policyId = ( ( params.getChild( 1 ).hasChild( "policyId" ) ) ?
									params.getChild( 1 ).getChild( "policyId" ).stringValue() :
									"" );
				}

				if ( _eventMap.hasChild("lastRun") )
				{
					Element lastRun = _eventMap.getChild("lastRun");
					String runDate = lastRun.getChild("startTime").stringValue();
					MVPLinkLabel label = new MVPLinkLabel( lastRun.getChild("state").stringValue());
					
					label.setBackground( Color.white );
					
					label.addActionListener( new ActionListener()
					{
						public void actionPerformed( ActionEvent e )
						{
							String[] keys = new String[] { "Event", "Description", "Recurrence", "LastRun" };
							HashMap data = new HashMap( 5 );
							data.put( keys[0], _event );
							data.put( keys[1], _description );
							data.put( keys[2], _recurrence );
							data.put( keys[3], _eventMap.getChild("lastRun") );
							data.put( "PolicyId", _policyId );
							StatusDialog dialog = new StatusDialog(  (JFrame) getTopLevelAncestor(), _conduit,
																	 _conduit.requestVisualProxy( "clientui.schedule.ScheduleStatusPanel", data) );
							dialog.setResizable( true );
							// Finds the longest length of key plus value among Event, Description
							// and Recurrence; LastRun is skipped because its value is an Element.
							int size = 0;
							for( int i = 0;i<keys.length - 1 ;i++ )
							{
								if((keys[i] + (String) data.get(keys[i])).length() > size)
									size =(keys[i] + (String) data.get(keys[i])).length(); 
							}
							int dialogSize = dialog.getTitle().length();
							// The width changes only when the title is longer, at 8 pixels per
							// title character; a 40-character title against a longest entry of 30
							// gives a width of 320.
							if( dialogSize > size )
							{
								size = dialogSize;
								dialog.setSize(size * 8,dialog.getHeight());
							}
							dialog.show();
						}
					} );
					//add icon for ERROR, WARNING or OK
					if (lastRun.getChild("state").stringValue().equals("ERROR"))
					{
						_statusPanel.add(new MVPLabel(_red, "ScheduleErrorIcon") );
					}
					else if (lastRun.getChild("state").stringValue().equals("WARNING"))
					{
						_statusPanel.add(new MVPLabel(_yellow, "ScheduleWarningIcon") );
					}
					else
					{
						_statusPanel.add(new MVPLabel(_green, "ScheduleOkIcon") );
					}
					_statusPanel.add( label );
					
					try
					{
						// The date comes from startTime, but the time shown is the schedule's
						// time; an unparsable date leaves "--".
						String date4 = dfOut.format( dfIn.parse( runDate ) );
						_lastRun = ( date4  + " " + time );
					}
					catch ( ParseException pe ) { /* Ignore */ }					
				}	
				
				// When nextRun cannot be parsed, the column shows "Running" if the status is
				// "running" and "Never" otherwise.
				String nextRun = schedule.getChild("nextRun").stringValue();
				try
				{
					String date3 = dfOut.format( dfIn.parse( nextRun ) );
					_nextRun = date3  +  " " +  time;
				}
				catch ( ParseException pe )
				{
					if ( ( schedule.getChild("status").stringValue() ).equals( "running" ) )
					{
						_nextRun = _labels.getString("Running");	
					}
					else	// No next run scheduled
					{
						_nextRun = _labels.getString("Never");
					}		
				}		
				
				
				if ( part.equals("Once") )
				{
					String date2 = null;
					try 
					{ 
						// An unparsable one-time date is shown as the raw string.
						date2 = dfOut.format(dfIn.parse(date));
					}
					catch (ParseException pe)
					{
						date2 = date;
					}
					Object[] args = new Object[] { date2, time };
					_recurrence = MessageFormat.format( _labels.getString( "OnceScheduleLabelFormat" ), args );
				}
				else if ( part.equals("Daily") )
				{
					String frequencyCode = tokenizer.nextToken();
					Object[] args = new Object[] { time, frequencyCode };
					_recurrence = MessageFormat.format( _labels.getString( "DailyScheduleLabelFormat" ), args );
				}
				else if ( part.equals("Weekly") )
				{
					String frequencyCode = tokenizer.nextToken();
					int weeks = Integer.parseInt( frequencyCode );
					Object[] args = new Object[] { time, new String( ""+weeks ), daysStr };
					_recurrence = MessageFormat.format( _labels.getString( "WeeklyScheduleLabelFormat" ), args );
				}
				else if ( part.equals("Monthly") )
				{
					String frequencyCode = tokenizer.nextToken();
					// The week code is 1-based, so code 2 picks "Second"; the next token is passed
					// as the third format argument.
					int weeks = Integer.parseInt( frequencyCode ) - 1;
					Object[] args = new Object[] { time, _weeksInAMonth[weeks], tokenizer.nextToken(), daysStr };
					_recurrence = MessageFormat.format( _labels.getString( "MonthlyScheduleLabelFormat" ), args );
				}
				// Set last, so an exception earlier in the constructor leaves the id at 0.
				_eventId = _eventMap.getChild("scheduleId").intValue();
			}
			catch ( NoSuchElementException e )
			{
				e.printStackTrace();
			}
		}
		

		public Class getColumnClass( int col )
		{
			// String values are reported as JLabel.class, and other values such as the status
			// panel as their own class.
			return ( getValue( col ) instanceof String ? JLabel.class : getValue( col ).getClass() );
		}		

		public boolean isEditable( int col )
		{
		 // Only the status column is editable, so its link label can be clicked through the
		 // editor.
		 if(col == COLUMN_STATUS)
		   return true;
		 else
		   return false;
		}

		/**
		 * Edits are ignored, because the editor returns the renderer component and not a new
		 * value.
		 */
		public void setValue( int colIndex, Object newValue )	{}
		
		protected Element getEventMap()	{ return _eventMap;	}
		protected int getEventId() { return _eventId; }
		public Object getValue(int col) 
		{
			switch(col)
			{
			  case COLUMN_EVENT:
				  return _event;
			  case COLUMN_DESCRIPTION:
				  return _description;
			  case COLUMN_RECURRENCE:
				  return _recurrence;
			  case COLUMN_NEXTRUN:
				  return _nextRun;
			 case COLUMN_LASTRUN:
				  return  _lastRun;
			 default:
				  return _statusPanel; 	
			}
		}
		
		protected void shutDown() {}
		private void decorateData() {}
	} 

}
