/*
 * Shows a modal dialog that finds servers with SLP service requests over UDP and lists them in a
 * sortable table so the user can pick one. A background SLPQuery thread runs a round every five
 * seconds. Each round opens a fresh multicast socket, and populateServerList sends one request and
 * reads replies until half a second passes with none. processSLPResponsePacket parses each reply
 * and hands hosts and performance values to paintServersToTable, which creates or updates one
 * RowRenderer per host on the event thread. Because the dialog is modal, the constructor returns
 * only after it closes, and callers then read okPressed and getServer.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

//-----------------------------------------------------------------------------
class SlpDialog extends MVPDialog
{
   //--------------------------------------------------------------------------
   // Static Data Members

   private static final LabelResource LABELS 
      = LabelResourceManager.getLabelResource( "Label" );
   
   /**
    * SLP function ids: the request id is written as the second header byte, and a reply is
    * processed only when its second byte equals the reply id.
    */
   private static final int SLP_SERVICE_REQUEST    = 1;
   private static final int SLP_SERVICE_REPLY      = 2;
   /**
    * Bit 6 (value 64) is written as the first flag byte of every request.
    */
   private static final int SLP_MONOLINGUAL_BIT  = ( 1 << 6 );
   
   /**
    * Service type sent in each request, preceded by its 16-bit length; the string is 34 characters
    * long.
    */
   private static final String SLP_SERVICE_TYPE 
      = "MVServer.Dranotia//(VERSION==0.0)/";
   private static final String FREE_MEMORY = "FreeMemory";
   private static final String TOTAL_MEMORY = "TotalMemory";
   private static final String THREAD_COUNT = "ThreadCount";
   private static final String CONNECTION_COUNT = "ConnectedUserCount";
   /**
    * Predicate asking servers for their performance values, sent only on the first round:
    * "[FreeMemory][TotalMemory][ThreadCount][ConnectedUserCount]", 58 characters in all.
    */
   private static final String QUERY =  "[" + FREE_MEMORY + 
      "][" + TOTAL_MEMORY + "][" + THREAD_COUNT + "][" + 
      CONNECTION_COUNT + "]";
   
   /**
    * Model column indices; RowRenderer stores cell values under these numbers written as decimal
    * strings, and the constructor creates TableColumns with the same indices.
    */
   private static final int COLUMN_SERVER = 0;
   private static final int COLUMN_VERSION = 1;
   private static final int COLUMN_MEMORY_LOAD = 2;
   private static final int COLUMN_THREAD_COUNT = 3;
   private static final int COLUMN_USER_COUNT = 4;
   
   /**
    * Period of the query rounds in SLPQuery, turned into milliseconds as INTERVAL * 1000L.
    */
   private static final int INTERVAL = 5;  // seconds
   
  //--------------------------------------------------------------------------
   // Data Members

   private SortedTable _table;
   /**
    * Maps a listed server key (host plus optional port tail) to the version parsed from its first
    * reply; later replies never overwrite it.
    */
   private Hashtable _serversVersion = new Hashtable( 10 );
   /**
    * Localized header labels; getServer and repaintTable find columns by these exact strings, so
    * header values must stay equal to them.
    */
   private String[] _columns;
   private Hashtable _columnsWidth = new Hashtable( 3 );
   /**
    * One RowRenderer per server key, so repeated replies update the same row instead of adding new
    * ones; read and written only inside event-thread runnables.
    */
   private Hashtable _renderers = new Hashtable( 20 );
   /**
    * Loop condition for both the query thread and the receive loop; dispose clears it.
    */
   private boolean _active = true;
   /**
    * Set only by the OK action, so closing through Cancel or the window leaves it false.
    */
   private boolean _okPressed;
   /**
    * Read from the "Core" configuration when the dialog is built; a value that is not a decimal
    * integer makes construction fail with NumberFormatException.
    */
   private int _slpPort = 
      Integer.parseInt(ConfigResourceManager.
                       getConfigResource("Core").getValue("SLP.Port"));
   /**
    * Where the service request goes: the SLP multicast group, or one host that answers it.
    */
   private String _slpAddress =
      ConfigResourceManager.getConfigResource("Core").getValue("SLP.Address");
   /**
    * True only during the first query round: that round clears the model's renderers and sends
    * QUERY, and later rounds send an empty predicate.
    */
   private boolean _firstTime = true;
   private MVPButton _detailButton;
   /**
    * Starts true because the constructor adds all five columns; repaintTable flips it.
    */
   private boolean _displayDetails = true;
   
   //--------------------------------------------------------------------------
   // Constructor

   /**
    * Constructor, creates a list of MarkVision servers found on
    * the local subnet.
    */
   protected SlpDialog( JFrame frame )
   {
      super( frame );

      setTitle( LABELS.getString("Servers") );
      JPanel contentPane = (JPanel)getContentPane();
      contentPane.setLayout( new BorderLayout() );
      contentPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

      // Create table
      _table = new SortedTable();
      // Single selection guarantees getServer reads exactly one row.
      _table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      _columns = new String[]{ LABELS.getString("Server"), 
                    LABELS.getString("Version"), 
                    LABELS.getString("MemoryLoad"),
                    LABELS.getString("ThreadCount"), 
                    LABELS.getString("ConnectionCount") };
      _columnsWidth.put( "default", new Integer( 50 ) );

      // TableColumn(i) binds the header at position i to model index i, which the row renderers
      // resolve through getValue(i).
      for ( int i = 0; i < _columns.length; i++ )
      {
         TableColumn column = new TableColumn( i );
         column.setHeaderValue( _columns[i] );
         _table.addColumn( column );
      }

      // Add instructional label
      contentPane.add( new MVPLabel( "SelectServer", _table ), 
                       BorderLayout.NORTH );

      InnerScrollPane pane = new InnerScrollPane( _table, true );
      pane.setBorder( BorderFactory.createLineBorder( Color.black ) );
      pane.getViewport().setBackground( Color.white );
      contentPane.add( pane, BorderLayout.CENTER );

      JPanel panel = new JPanel();
      panel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );

      // OK starts disabled and is enabled only while a row is selected, so a selected row exists
      // whenever it fires.
      final MVPButton okButton = new MVPButton( "Ok", 
         MVPButton.DEFAULT_BUTTON );
      okButton.setEnabled( false );
      okButton.addActionListener( new java.awt.event.ActionListener()
         {
            public void actionPerformed( ActionEvent ev )
            {
               _okPressed = true;
               dispose();
            }
         });
         
      _table.getSelectionModel().addListSelectionListener( 
         new ListSelectionListener()
         {
            public void valueChanged( ListSelectionEvent e )
            {
               // Events raised while the selection is still adjusting are ignored; only the final
               // selection sets the button state.
               if ( !e.getValueIsAdjusting() )
                  okButton.setEnabled( _table.getSelectedRow() != -1 );
            }
         });

      // Double-click goes through the OK button so _okPressed is set exactly as with a click.
      _table.setDoubleClickAction( new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            okButton.doClick();
         }
      });

      MVPButton cancelButton = new MVPButton( "Cancel", 
         MVPButton.CANCEL_BUTTON );
      cancelButton.addActionListener( 
         new java.awt.event.ActionListener()
         {
            public void actionPerformed( ActionEvent ev )
            {
               dispose();
            }
         });

      // Add button to show/hide advance details
      _detailButton = new MVPButton( "HideDetails" );
      // Each click flips between showing and hiding the four detail columns.
      _detailButton.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               repaintTable();
            }
         });

      panel.add( _detailButton );
      panel.add( okButton );
      panel.add( cancelButton );
      contentPane.add( panel, BorderLayout.SOUTH );

      contentPane.setPreferredSize( new Dimension( 400, 300 ) );

      // The hourglass stays until the first query round ends and populateServerList restores the
      // default cursor.
      setCursor( CursorManager.ARROWHOURGLASS_CURSOR );
      // The query thread must start before setVisible, because setVisible on this modal dialog
      // blocks until it is disposed.
      new Thread( new SLPQuery() ).start();

      setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
      setResizable( true );
      // With modality set, setVisible below blocks the constructor until dispose, after which the
      // caller reads okPressed and getServer.
      setModal( true );
      pack();
      setLocationRelativeTo( frame );
      setVisible( true );
   }

   /**
    * Release threads.
    */
   public void dispose()
   {
     super.dispose();
     // The query thread sees the cleared flag when its receive loop next checks it, after a reply
     // or the 500 ms timeout, and then stops scheduling rounds.
     _active = false;
   }

   /**
    * Finds the Server column by its label, so it works wherever that column sits and whether or
    * not details are hidden; it expects a selected row, as after OK.
    */
   protected String getServer()
   {
      return 
         (String)_table.getValueAt( _table.getSelectedRow(), 
         _table.getColumnModel().getColumnIndex( LABELS.getString("Server") ) );
   }

   protected boolean okPressed()
   {
      return _okPressed;
   }

   //--------------------------------------------------------------------------
   // Event Handlers
   
   protected void onDialogClose()
   {
      dispose();
   }
   
   //--------------------------------------------------------------------------
   // Helper methods

   //---------------------------------------------------------------------
   // SlpDialog::populateServerList
   //---------------------------------------------------------------------
   /**
    * Sends a server query and listens for replies, building the server list.
    *
    * @param multicastSocket socket used to send the query and receive replies
    */
   private void populateServerList( MulticastSocket multicastSocket )
   {
      // On the first round any renderers already in the model are removed before new rows arrive.
      if ( _firstTime )
      {
         ((SortedTableModel)_table.getModel()).removeAllRenderers();
      }
      
      // The receive loop ends only through an exception: the 500 ms socket timeout throws
      // SocketTimeoutException, an IOException caught below, so a round lasts until half a second
      // passes without a reply.
      try
      {
         // Send SLP service request
         multicastSocket.send( constructSLPQueryPacket() );

         while( _active )
         {
            // Read into temporary buffer
            DatagramPacket tempPacket = 
               new DatagramPacket( new byte[1000], 1000 );

            // Replies longer than the 1000-byte buffer are truncated by the receive.
            multicastSocket.receive( tempPacket );
            processSLPResponsePacket( tempPacket );
         }
      }
      catch(IOException e)
      {
      }

      // Restore the default cursor
      SwingUtilities.invokeLater(
       new Runnable()
       {
         // Runs after every round, not only the first, resetting the cursor on the event thread.
         public void run()
         {
            setCursor( Cursor.getDefaultCursor() );
         }
       });
       
      _firstTime = false;
   }
   
   /**
    * Returns the used share of total memory as a percentage cut, not rounded, to two decimals, or
    * null when either string is not an integer, including null. Example: free 333 and total 1000
    * give (667/1000)*10000 = 6670, then 6670/100 = "66.7".
    */
   private String calculateLoad( String freeMemory, String totalMemory )
   {
      String load = null;
      
      try
      {
         int fMemory = (new Integer( freeMemory )).intValue();
         int tMemory = (new Integer( totalMemory )).intValue();

         load = ( 
            new Float( 
               (int)(((tMemory - fMemory)/(float)tMemory)*10000)
               /(float)100 ).toString() );
      }
      catch( NumberFormatException nfe )
      {
      }
         
      return load;
   }
   
   /**
    * Flips _displayDetails and then adds or removes the detail columns on the event thread.
    */
   private void repaintTable()
   {
      javax.swing.SwingUtilities.invokeLater(
       new Runnable()
       {
         public void run()
         {
            if ( _displayDetails )
            {
               _displayDetails = false;
               _detailButton.setText( "ShowDetails" );
            }
            else
            {
               _displayDetails = true;
               _detailButton.setText( "HideDetails" );
            }

            int index, i = 0;
            // Starting at index 1 keeps the Server column visible at all times; re-added columns
            // are appended after it in model order 1 to 4.
            for ( i = 1; i < _columns.length; i++ )
            {
               if ( _displayDetails )
               {
                  TableColumn column = new TableColumn( i );
                  column.setHeaderValue( _columns[i] );
                  _table.addColumn( column );
               }
               else
               {
                  // Looked up by header text because view indices shift as each column is removed.
                  index = (_table.getColumnModel()).getColumnIndex( _columns[i] );
                  TableColumn column = (_table.getColumnModel()).getColumn( index );
                  _table.removeColumn( column );
               }
             }
           }
        });
   }
   
   //-----------------------------------------------------------------------------
   // SlpDialog::constructSLPQueryPacket
   //-----------------------------------------------------------------------------
   /**
    * Constructs the SLP service request packet.
    * 
    * @return an SLP service request packet.
    */
   private DatagramPacket constructSLPQueryPacket()
      throws IOException
   {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream( ba );
      
      // ---- Write header.

      dos.writeByte( 1 );                      // Version.
      dos.writeByte( SLP_SERVICE_REQUEST );        // Function id.
      // Placeholder length; the real total is patched into bytes 2 and 3 once the packet is
      // complete.
      dos.writeShort( 0 );                     // Length of the packet, so far 0.
      dos.writeByte( SLP_MONOLINGUAL_BIT );        // flag
      dos.writeByte( 0 );                     // extension offset.
      // writeBytes keeps only the low byte of each char, so the length prefixes taken from
      // String.length() match the bytes written only for single-byte characters.
      dos.writeBytes( "en" );                  // language tag
      dos.writeShort( 3 );                     // XID
      dos.writeShort( 1 );                     // length of prev response list, always 1
      dos.writeShort( 0 );                     // length of PR list
      dos.writeShort( SLP_SERVICE_TYPE.length() );    // Length of service type
      dos.writeBytes( SLP_SERVICE_TYPE );             // Service type

      String query = "";
      // Only the first round asks for performance values; later requests carry a zero-length
      // predicate.
      if ( _firstTime )
      {
         query = QUERY;
      }
      
      dos.writeShort( query.length() );
      dos.writeBytes( query );

      // Set the length.
      byte[] data = ba.toByteArray();
      // Big-endian total size: header fields take 16 bytes, the service type 2+34, and the
      // predicate 2+58, so the first request is 112 bytes (data[2]=0, data[3]=112) and later ones
      // are 54.
      short length = (short)data.length;
      data[2] = (byte)((length >> 8) & 0xff);
      data[3] = (byte)(length & 0xff);

      // Create datagram packet.
      return new DatagramPacket( 
         data, data.length, InetAddress.getByName( _slpAddress ), _slpPort );
   }
   
   //-----------------------------------------------------------------------------
   // SlpDialog::readPerfmonData
   //-----------------------------------------------------------------------------
   /**
    * Reads performance data query results into an Hashtable.
    * 
    * @param uis stream positioned at the performance data
    * @return the performance values keyed by name
    */
   private Hashtable readPerfmonData( DataInputStream uis )
      throws IOException
   {
      // Reads a 16-bit length and then that many bytes of "[name=value]" pairs. Example:
      // "[FreeMemory=250][TotalMemory=1000]" splits on ']' into "[FreeMemory=250" and
      // "[TotalMemory=1000", drops the leading '[', and splits each at the first '='. Pairs
      // without '=' are skipped, and a zero length gives an empty table.
      Hashtable hash = new Hashtable( 2 );
      int length = uis.readUnsignedShort();
     
      byte[] retVal = new byte[length];
      if ( retVal.length > 0 )
      {
         uis.readFully( retVal );
         // Bytes are decoded with the platform default charset.
         String results = new String( retVal );
         StringTokenizer tokenizer = new StringTokenizer( results, "]", false );
            
         String token;
         while ( tokenizer.hasMoreTokens() )
         {
            token = tokenizer.nextToken();
            token = token.substring( 1 );
            int index = token.indexOf( "=" );
            if ( index == -1 )
            {
               continue;
            }
            hash.put( token.substring( 0, index ), token.substring( index + 1 ) ); 
         }  
       
      }
      
      return hash;
   }
   
   //-----------------------------------------------------------------------------
   // SlpDialog::processSLPResponsePacket
   //-----------------------------------------------------------------------------
   /**
    * Processes an SLP service response packet.
    * 
    * @param packet the received reply
    */
   private void processSLPResponsePacket( DatagramPacket packet )
   {     
      byte[] data = packet.getData();
      // The stream is limited to the packet's offset and length, so bytes left in the buffer from
      // earlier are never read.
      DataInputStream uis = new DataInputStream( 
         new ByteArrayInputStream( data, packet.getOffset(), packet.getLength() ) );
      try
      {
         // ---- Read header.
         // Version
         uis.readUnsignedByte();
         // Function ID
         if ( uis.readUnsignedByte() == SLP_SERVICE_REPLY )
         {
            // Size of this packet, not used.
            uis.readUnsignedShort();
            // Flags, not used.
            uis.readByte();
            // The twelve bytes after the function id are read and discarded unchecked, including
            // the error code; only the function id decides whether a packet is processed.
            uis.readByte();
            // Next extension, not used.
            uis.readByte();
            uis.readByte();
            // Version, not used.
            uis.readShort();
            // Language tag.
            uis.readUnsignedShort();
            // Error code.
            uis.readUnsignedShort();
            // Number of URLS.

            String recievedURL;
            String host;
            String portTail;
            String version;
            boolean changed = false;
             
            // Each URL entry is a 16-bit lifetime, a 16-bit length, and that many URL bytes.
            int numURLS = uis.readUnsignedShort();
            Vector finalHosts = new Vector();
            for ( int i = 0; i < numURLS; i++ )
            {
               // Throw away lifetime.
               uis.readUnsignedShort();
               // Read URL
               int size = uis.readUnsignedShort();
               byte[] addr = new byte[size];
               uis.readFully( addr );

               // Break address into pieces.
               String url = new String( addr );
            
               // The host and optional port come from the text after "//". Example: "…//srv1:9180"
               // gives host "srv1" and portTail ":9180", and "…//srv1" gives an empty tail.
               int index = url.indexOf("//");
               String address = url.substring( index + 2 );
            
               // determine port tail ex. ":9180"
               index = address.indexOf( ":" );
               host = (index == -1) ? address : address.substring( 0, index );
               portTail = (index == -1) ? "" : address.substring( index );
            
               // determine server version from the service URL
               index = url.indexOf("+");
               // The version is the text after the first '+' up to the suffix searched for here;
               // if either marker is missing the version is empty, which RowRenderer shows as
               // "--".
               int versionEnd = (index == -1) ? -1 : url.indexOf( ".Dranotia", index + 1 );
               version =  (versionEnd == -1) ?
                 "" : url.substring( index + 1, versionEnd );

               // Loopback address: use the address the reply came from
               if ( host.equals( "127.0.0.1" ) )
               {
                  // A server reporting the loopback address is listed under the address its reply
                  // actually came from.
                  recievedURL = (packet.getAddress()).getHostAddress();
               }
               else // resolve the host name
               {
                   // A reverse lookup gives a host name where one is known; an unresolvable host
                   // throws UnknownHostException, an IOException, which ends processing of this
                   // whole packet.
                   recievedURL = (InetAddress.getByName( host )).getHostName();
                   if ( recievedURL.equals( "localhost.127.in-addr.arpa" ) )
                   {
                     // A reverse name for the loopback range is replaced by this machine's own
                     // address.
                     recievedURL = (InetAddress.getLocalHost()).getHostAddress();
                   }
               }
               // Append the port tail unless it is ":9188".
               recievedURL += portTail.equals(":9188") ? "" : portTail;
            
               // A key seen for the first time records its version and marks the reply as changed,
               // so a new server is painted even when the reply carries no performance data.
               if ( !_serversVersion.containsKey( recievedURL ) )
               {
                  _serversVersion.put( recievedURL, version );
                  changed = true;
               }  
               finalHosts.add( recievedURL );
            }

            // The performance block follows the URL list and applies to every host in this reply.
            final Hashtable values = readPerfmonData( uis );
            
            if ( (values.size() > 0 ) || changed )
            {
               paintServersToTable( finalHosts, values );
            }
         }
      }
      catch( IOException e )
      {
      }
      finally
      {
         try
         {
            if ( uis != null )
            {
               uis.close();
            }
         }
         catch( Exception e )
         {
         }
      }
   }
   
   /**
    * Runs on the event thread. Every host in the reply receives the same performance values. A
    * missing renderer is created with the version known at that moment, and the version is never
    * updated later. Load, thread count and user count are overwritten on each call, and values
    * missing from the reply become "--".
    */
   private void paintServersToTable( final Vector finalHosts, final Hashtable values )
   {
      SwingUtilities.invokeLater(
       new Runnable()
       {
         public void run()
         {
            final Enumeration hostEnum = finalHosts.elements();
            String host, version, freeMemory, totalMemory, threadCount, userCount, load;
            while ( hostEnum.hasMoreElements() )
            {
               host = (String)hostEnum.nextElement();
               freeMemory = (String)values.get( FREE_MEMORY );
               totalMemory = (String)values.get( TOTAL_MEMORY );
               threadCount = (String)values.get( THREAD_COUNT );
               userCount = (String)values.get( CONNECTION_COUNT );
               load = calculateLoad( freeMemory, totalMemory );
               
               RowRenderer renderer = (RowRenderer)_renderers.get( host );
               if ( renderer == null )
               {
                  version = (String)_serversVersion.get( host );
                  renderer = new RowRenderer( host );
                  renderer.setValue( COLUMN_VERSION, version );
                    ((SortedTableModel)_table.getModel()).addRenderer( renderer );
                  _renderers.put( host, renderer );
               }
               
               renderer.setValue( COLUMN_MEMORY_LOAD, load );
               renderer.setValue( COLUMN_THREAD_COUNT, threadCount );
               renderer.setValue( COLUMN_USER_COUNT, userCount );
               _table.repaint();
            }
         }
      });
   }

   //--------------------------------------------------------------------------
   // Inner class SLPQuery
   
   class SLPQuery implements Runnable
   {
      /**
       * Runs rounds on a fixed five-second schedule until _active is cleared. IOException from
       * building or joining the socket ends the thread after printing a message; errors inside a
       * round are already caught by populateServerList.
       */
      public void run()
      {
         MulticastSocket multicastSocket = null;

         try
         {
            long next = System.currentTimeMillis();
            
            while ( _active )
            {
               long current = System.currentTimeMillis();
               if ( next <= current )
               {
                  // The next start advances from the previous target, not from now. Example: a
                  // round starting at t0 sets next to t0+5000, and if it ends at t0+600 the thread
                  // sleeps 4400 ms. A round longer than five seconds makes the next one start at
                  // once.
                  next += INTERVAL * 1000L;

                  // Create multicast socket.
                  multicastSocket = new MulticastSocket();

                  // Set TTL.
                  multicastSocket.setTimeToLive( 255 );

                  // Join multicast group, when the address is one.
                  if ( InetAddress.getByName( _slpAddress ).isMulticastAddress() )
                     multicastSocket.joinGroup( InetAddress.getByName( _slpAddress ) );

                  // Set timeout
                  multicastSocket.setSoTimeout( 500 );
                  
                  // Populate the server list
                  populateServerList( multicastSocket );
                  // Each round uses a new socket and closes it here; the finally block closes only
                  // the last one if the loop exits with it open.
                  multicastSocket.close();
               }
               
               long sleepTime = next - System.currentTimeMillis();
               if ( sleepTime > 0 )
               {
                  Thread.sleep( sleepTime );
               }
            }
         }
         catch( InterruptedException e )
         {
         }
         catch(IOException e)
         {
            System.err.println("Error initiating query for browsing available MarkVision servers: " + e.getMessage());
         }
         finally
         {
            try
            {
               if ( multicastSocket != null )
               {
                  multicastSocket.close();
               }
            }
            catch( Exception e )
            {
            }
         }
      }
   }

   //--------------------------------------------------------------------------
   // Inner class RowRenderer, which renders a table row
   
   class RowRenderer implements SortedTableRenderer
   {
      /**
       * Shown for any cell whose value is missing, null or blank.
       */
      private static final String NULL_VALUE = "--";
      /**
       * Keys are column indices written as decimal strings.
       */
      private Map _valueMap = new HashMap( 5 );
      
      protected RowRenderer( String server )
      {
         _valueMap.put( Integer.toString( COLUMN_SERVER ), server );
      }
      
      protected RowRenderer( Map map )
      {
         // The given map is stored, not copied, so later setValue calls write into the caller's
         // map.
         _valueMap = map;
      }

      public void setValue( int column, Object value )
      {
         // Null or whitespace-only values are stored as "--"; other values are stored untrimmed
         // via toString.
         String newValue = NULL_VALUE;
         
         if ( value != null 
            && !value.toString().trim().equals( "" ) )
         {
            newValue = value.toString();
         }
         
         _valueMap.put( Integer.toString( column ), newValue );
      }
      
      /** Defines the column type as a string */
      public Class getColumnClass(int columnIndex)
      {
         return String.class;
      }

      /**
       * Called for cell renderers and editors.
       *
       * @param columnIndex Column index.
       * @return The object associated with this cell.
       */
      public Object getValue(int columnIndex)
      {
         // Columns never set return "--", so new rows show placeholders until data arrives.
         String value = (String)_valueMap.get( Integer.toString( columnIndex ) );
         if ( value == null )
         {
            value = NULL_VALUE;
         }
         
         return value;
      }

      /** Define whether or not the cell can be edited */
      public boolean isEditable(int columnIndex)
      {
         return false;
      }
   }
}
