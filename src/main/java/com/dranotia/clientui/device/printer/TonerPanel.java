/*
 * Shows a printer's supplies as a four-column grid of name, capacity, type and fill percentage.
 * initialize first asks checkTargetAuthenticationState whether the target's device is
 * authenticated. If it is, initialize reads each supply's configuration and builds one name label,
 * capacity label, type label and progress bar per supply id. It keeps those widgets in the
 * id-keyed hashtables and queues the grid layout on the Swing event thread. It then passes the
 * current supplyStatus to event. event reads capacity, type and percentFull for each child id and
 * queues updates to the widgets found under that id.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPProgressBar;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class TonerPanel extends MVPanel implements EventListener
{
    ////////////////////////////////////////////////////////
    //  Constants
    ////////////////////////////////////////////////////////

    private static final long serialVersionUID = -4236354075151729949L;

    /**
     * Light tints used as bar foreground for Yellow, Cyan and Magenta supplies; every other color
     * value, or a missing one, gets COLOR_DARKGRAY.
     */
    private static final Color COLOR_YELLOW = new Color( 255, 255, 112 );
    private static final Color COLOR_CYAN = new Color( 112, 255, 255 );
    private static final Color COLOR_MAGENTA = new Color( 255, 112, 255 );
    private static final Color COLOR_DARKGRAY = new Color( 64, 64, 64 );

    ////////////////////////////////////////////////////////
    //  Instance Variables
    ////////////////////////////////////////////////////////

    private String _printer;
    /**
     * Progress bars keyed by supply id. initialize fills this table, and event looks the bars up
     * here to set value and text.
     */
    private Hashtable<String, MVPProgressBar> _bars = new Hashtable<String, MVPProgressBar>( 8 );
    /**
     * Capacity labels keyed by supply id; filled in initialize for the same ids as _bars, so event
     * can fetch one whenever a bar exists.
     */
    private Hashtable<String, MVPFocusableLabel> _capacity = new Hashtable<String, MVPFocusableLabel>( 8 );
    /**
     * Type labels keyed by supply id; filled alongside _bars and _capacity so the three tables
     * share the same keys.
     */
    private Hashtable<String, MVPFocusableLabel> _types = new Hashtable<String, MVPFocusableLabel>( 8 );
    /**
     * Holds the header row plus one row per supply; it is only added to this panel from the layout
     * runnable in initialize.
     */
    private JPanel _grid;

    ////////////////////////////////////////////////////////
    //  Constructor
    ////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public TonerPanel( OutputConduit conduit, Hashtable<Object, Object> data )
    {
        super( conduit );
        // The target name may be null; checkTargetAuthenticationState treats null or empty as
        // needing no authentication.
        _printer = (String)data.get( "Target" );
        setLayout( new BorderLayout() );
        setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        _grid = new JPanel();
        // Zero rows lets the grid grow one row per four components; 10 pixels separate columns and
        // 3 pixels separate rows.
        _grid.setLayout( new GridLayout( 0, 4, 10, 3 ) );
        _grid.setBackground( Color.white );
    }

    ////////////////////////////////////////////////////////
    //  Methods
    ////////////////////////////////////////////////////////

    /**
     * Process an event on the MVP data bus.
     * 
     * @param name The object name this event applies
     * to.
     * @param member The element member that changed.
     * @param data The new data to be updated for the
     * target element.
     */
    public void event( String name,
                       String member,
                       Element data )
    {
        // Each child name is a supply id matching the keys put into _bars, _capacity and _types by
        // initialize.
        Enumeration childNames = data.getChildNames();
        while( childNames.hasMoreElements() )
        {
            String percentStr;
            // Stays "--" when the status has no capacity child.
            String capacityStr = "--";
            final String id = (String)childNames.nextElement();
            try
            {
                String capacity = data.getChild( id ).getChild( "capacity" )
                                      .stringValue();
                // Formats with digit grouping in the default locale, so "12000" becomes "12,000"
                // where the comma is the grouping separator.
                capacityStr = MessageFormat.format( "{0,number,###,###,###,###}", new Long(
                                                                                            capacity ) );

            }
            catch( ObjectStoreException e )
            {
                // if the capacity is not returned then just leave the "--"
                // setting
            }

            String typeString = "--";
            try
            {
                typeString = data.getChild( id ).getChild( "type" )
                                 .stringValue();
                // The raw type replaces "--" before the lookup, so a type with no translation
                // keeps its raw value when MissingResourceException is caught.
                typeString = _labels.getStringWithException( typeString );

            }
            catch( ObjectStoreException e )
            {
                // if the type is not returned then just leave the "--" setting
            }
            catch( MissingResourceException e )
            {
                // if we dont have a translation and error is thrown just
                // leave as is.
            }

            int pctValue;
            try
            {
                int valInt = data.getChild( id ).getChild( "percentFull" )
                                 .intValue();
                pctValue = valInt;
                // The XPercent pattern receives the integer, for example 75; when percentFull is
                // missing, the bar gets value 0 and the "Unknown" text instead.
                percentStr = MessageFormat.format( _labels.getString( "XPercent" ), new Integer( valInt ) );

            }
            catch( ObjectStoreException e )
            {
                pctValue = 0;
                percentStr = _labels.getString( "Unknown" );
            }

            // Copied into final locals so the anonymous Runnable below can capture the values of
            // this loop pass.
            final int pct = pctValue;
            final String pctStr = percentStr;
            final String capStr = capacityStr;
            final String typeStr = typeString;
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    // An id with no bar is ignored, for example a supply skipped in initialize
                    // because its configuration could not be read. When a bar exists, the capacity
                    // and type labels for that id were put in the same loop pass.
                    MVPProgressBar bar = _bars.get( id );
                    if( bar != null )
                    {
                        bar.setValue( pct );
                        bar.setString( pctStr );

                        MVPFocusableLabel capCol = _capacity.get( id );
                        capCol.setTextLiteral( capStr );
                        // The accessible name pairs the column heading with the value so screen
                        // readers announce both, for example "Capacity(Sheets) label: 12,000".
                        capCol.getAccessibleContext().setAccessibleName(
                                                                         VisualProxy._labels.getString( "Capacity(Sheets)" )
                                                                                     + ": " + capStr );

                        MVPFocusableLabel typeCol = _types.get( id );
                        typeCol.setTextLiteral( typeStr );
                        typeCol.getAccessibleContext().setAccessibleName(
                                                                          VisualProxy._labels.getString( "Type" )
                                                                                      + ": " + typeStr );
                        // Relayout is needed because the label texts can change width.
                        revalidate();
                        repaint();
                    }
                }
            } );
        }
    }

    /**
     * Builds the table of supplies with their capacity,
     * type and fill level.
     */
    @Override
    public void initialize()
    {
        // Check the authentication state of the device
        // behind the currently selected printer
        if( ( checkTargetAuthenticationState( _printer ) ) == true )
        {
            // A failure from the conduit reached here, an OutputConduitException, replaces the
            // whole table with a single "Unknown" label.
            try
            {
                // The vectors keep the widgets in the order supplies are found, so the layout
                // runnable can add each row's four cells at the same index. Every loop pass adds
                // to all four vectors or to none.
                final Vector<MVPFocusableLabel> labels = new Vector<MVPFocusableLabel>( 8, 8 );
                final Vector<MVPProgressBar> bars = new Vector<MVPProgressBar>( 8, 8 );
                final Vector<MVPFocusableLabel> capacity = new Vector<MVPFocusableLabel>( 8, 8 );
                final Vector<MVPFocusableLabel> types = new Vector<MVPFocusableLabel>( 8, 8 );

                // color of the current supply
                String color;
                // The children of supplyStatus give the supply ids that the configuration is then
                // queried for.
                Element data = _conduit.getData( _printer + ".status.supplyStatus" );
                // The look-and-feel colors are saved here because the loop changes them for each
                // bar; they are restored after the loop.
                Color ogFore = UIManager.getColor( "ProgressBar.selectionForeground" );
                Color ogBack = UIManager.getColor( "ProgressBar.selectionBackground" );

                String id;
                for( Enumeration<String> e = data.getChildNames(); e.hasMoreElements(); )
                {
                    id = e.nextElement();
                    Element nameElement, elem;
                    try
                    {
                        // A supply whose configuration cannot be read is skipped entirely: it gets
                        // no row and no table entries, so event ignores its status.
                        elem = _conduit.getData( _printer
                                                 + ".configuration.supplies.id." + id );
                    }
                    catch( GetDataException gdexc )
                    {
                        continue;
                    }
                    nameElement = elem.getChild( "name" );
                    String name = nameElement.stringValue();

                    String nameXlated;
                    try
                    {
                        // The label lookup translates the supply name; without a translation, the
                        // raw name is shown.
                        nameXlated = _labels.getStringWithException( name );
                    }
                    catch( MissingResourceException excNo )
                    {
                        nameXlated = name;
                    }
                    MVPFocusableLabel nLabel = new MVPFocusableLabel();
                    nLabel.setTextLiteral( nameXlated );
                    nLabel.getAccessibleContext().setAccessibleName(
                                                                     _labels.getString( "Name" ) + ": "
                                                                                 + nameXlated );
                    labels.addElement( nLabel );

                    // The "DoubleDash" placeholder shows until event fills in real values.
                    MVPFocusableLabel tLabel = new MVPFocusableLabel( "DoubleDash" );
                    types.addElement( tLabel );
                    _types.put( id, tLabel );

                    MVPFocusableLabel cLabel = new MVPFocusableLabel( "DoubleDash" );
                    capacity.addElement( cLabel );
                    _capacity.put( id, cLabel );

                    if( elem.hasChild( "color" ) == true )
                        color = elem.getChild( "color" ).stringValue();
                    else
                        color = "";
                    // The UIManager colors are set before the bar is created below, so the bar's
                    // percent text is black on the light tints and white on the dark gray.
                    if( color.equals( "Yellow" ) || color.equals( "Cyan" )
                        || color.equals( "Magenta" ) )
                    {
                        // light bars: draw the percent string in black
                        UIManager.put( "ProgressBar.selectionForeground", Color.black );
                        UIManager.put( "ProgressBar.selectionBackground", Color.black );
                    }
                    else
                    {
                        // for other colors, draw a string in White so it
                        // is
                        // readable against the progress bar
                        UIManager.put( "ProgressBar.selectionForeground", Color.white );
                        UIManager.put( "ProgressBar.selectionBackground", Color.black );
                    }
                    MVPProgressBar bar = new MVPProgressBar( "PercentageProgressBar" );
                    bar.setBorder( BorderFactory.createLineBorder( Color.gray ) );
                    bar.setStringPainted( true );
                    bar.setBackground( Color.white );
                    Font font = FontFactory.getInstance().getFont( "SansSerif",
                                                                   Font.BOLD, 11 );
                    bar.setFont( font );
                    bar.setString( _labels.getString( "Unknown" ) );
                    bar.setValue( 0 );
                    // The color is read again here; it has the same value as in the text-color
                    // choice above.
                    if( elem.hasChild( "color" ) == true )
                        color = elem.getChild( "color" ).stringValue();
                    else
                        color = "";
                    if( color.equals( "Yellow" ) )
                    {
                        bar.setForeground( COLOR_YELLOW );
                    }
                    else if( color.equals( "Cyan" ) )
                    {
                        bar.setForeground( COLOR_CYAN );
                    }
                    else if( color.equals( "Magenta" ) )
                    {
                        bar.setForeground( COLOR_MAGENTA );
                    }
                    else
                    {
                        bar.setForeground( COLOR_DARKGRAY );
                    }
                    bars.addElement( bar );
                    // The same bar goes into the vector for layout order and into the table for
                    // lookup by id in event.
                    _bars.put( id, bar );
                }

                // Restoring the saved defaults keeps the per-bar color change from reaching
                // progress bars created elsewhere.
                UIManager.put( "ProgressBar.selectionForeground", ogFore );
                UIManager.put( "ProgressBar.selectionBackground", ogBack );

                // Draws only a one-pixel black line along the bottom edge to underline the header
                // cells. The inset of 1 at the bottom reserves exactly that pixel.
                Border tmpB = new Border()
                {
                    public void paintBorder( Component c, Graphics g, int x,
                                             int y, int width, int height )
                    {
                        Color color = g.getColor();
                        g.setColor( Color.black );
                        g.drawLine( x, y + height - 1, x + width - 1, y
                                                                     + height - 1 );
                        g.setColor( color );
                    }

                    public Insets getBorderInsets( Component c )
                    {
                        // only a line at the bottom
                        return new Insets( 0, 0, 1, 0 );
                    }

                    public boolean isBorderOpaque()
                    {
                        return true;
                    }
                };

                final Border border = tmpB;

                // Runs on the event thread because Swing components must be added there. It is
                // queued before the update runnables from event, so the grid is filled before
                // values change.
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {

                        MVPLabel nLabel = new MVPLabel( "Name", false );
                        nLabel.setBorder( border );
                        _grid.add( nLabel );
                        MVPLabel cLabel = new MVPLabel( "Capacity(Sheets)" );
                        cLabel.setBorder( border );
                        _grid.add( cLabel );
                        MVPLabel tLabel = new MVPLabel( "Type" );
                        tLabel.setBorder( border );
                        _grid.add( tLabel );
                        MVPLabel pLabel = new MVPLabel( "Percentage" );
                        pLabel.setBorder( border );
                        _grid.add( pLabel );

                        // Each row takes index i from all four vectors; they have equal size
                        // because each loop pass above appended to every one of them.
                        for( int i = 0; i < labels.size(); i++ )
                        {
                            // one row per supply
                            _grid.add( labels.elementAt( i ) );
                            _grid.add( capacity.elementAt( i ) );
                            _grid.add( types.elementAt( i ) );
                            _grid.add( bars.elementAt( i ) );
                            // _grid is added only inside this loop, so when no supply survives the
                            // loop, nothing but an empty panel is shown.
                            add( _grid, BorderLayout.NORTH );
                        }

                        // show it
                        revalidate();
                        repaint();
                    }
                } );

                try
                {
                    // supplyStatus is read again and passed to event so the bars show current
                    // values instead of "Unknown" right after layout.
                    Element supplyStatus = _conduit.getData( _printer
                                                             + ".status.supplyStatus" );
                    event( _printer, "supplyStatus", supplyStatus );
                }
                catch( GetDataException exc )
                {
                    // the values stay unknown
                }
            }// end try
            catch( OutputConduitException exc )
            {
                // The failure label is added on the event thread, like the normal table.
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        // show that it failed
                        MVPFocusableLabel pLabel = new MVPFocusableLabel( "Unknown" );
                        add( pLabel, BorderLayout.NORTH );

                        // show it
                        revalidate();
                        repaint();
                    }
                } );
            }
        }// end if auth
        else
        {
            // An unauthenticated device gets a message instead of the table; no supply data is
            // read.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    MVPLabel label;
                    label = new MVPLabel( "OneorMoreUnauthenticatedDevices" );
                    add( label, BorderLayout.NORTH );

                    revalidate();
                    repaint();
                }
            } );
        }
    }

    /**
     * Returns TRUE if no target is given or the target
     * is an SNMP printer.
     * 
     * Otherwise returns the authentication state of the
     * device behind the target; FALSE if it is not
     * authenticated or cannot be read.
     */
    boolean checkTargetAuthenticationState( Object target )
    {
        boolean deviceStatus = false;
        String cDevice = new String();

        String printerName = (String)target;
        Vector<String> glp = new Vector<String>( 1, 1 );
        ElementIterator iter;
        String tmpGLP = "SessionBased.AuthorizedDeviceList";
        glp.addElement( tmpGLP );

        // No target means no device to check, so the panel is allowed.
        if( ( printerName == null ) || ( printerName.equals( "" ) ) )
        {
            return true;
        }
        // for printer is of SNMP type always return true
        if( printerName.substring( 22 ).startsWith( "prtSnmp" ) )
        {
            return true;
        }
        // for other printers use the name of the connected device
        else if( printerName.substring( 22 ).startsWith( "prt" ) )
        {
            try
            {
                // When several MapElem children exist, the name of the last one wins. Any
                // exception here leaves cDevice as the empty string.
                Element tmpData = _conduit.getData( (String)target + ".connectedDevices" );
                iter = tmpData.iterator();
                while( iter.hasNext() )
                {
                    Element ele = (iter.next());
                    if( ele instanceof MapElem )
                    {
                        cDevice = ele.getChild( "name" ).stringValue();
                    }
                }

            }// end try
            catch( Exception e )
            { /* ignore */
            }

        }
        else
        {
            // Any other target is treated as the device itself.
            cDevice = (String)target;
        }

        try
        {
            // Any exception, including a result that is not a BooleanElem, leaves deviceStatus
            // false, so an unreadable state counts as not authenticated.
            Element ae = _conduit.getData( cDevice + ".getDeviceAuthenticationState" );
            if( ( (BooleanElem)ae ).booleanValue() )
                deviceStatus = true;
            else
                deviceStatus = false;

        }
        catch( Exception ex )
        { /* ignore */

        }
        return deviceStatus;
    }

    @Override
    public void shutDown()
    {
        super.shutDown();
    }
}
