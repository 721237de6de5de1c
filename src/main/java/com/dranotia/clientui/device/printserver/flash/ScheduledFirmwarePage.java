package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * This class is a "wrapper" class for the FlashPanel and
 * PrintServerSelectionPanel objects.
 * 
 * This class also needs to be defined as a <code>ScheduledService</code>,
 * so the appropriate <code>getRunData</code> function is implemented
 * to call the same from the underlying <code>FlashPanel</code> object.
 *
 */
public class ScheduledFirmwarePage extends MVPanel implements ScheduledService {

	// -- Raw Data --

	VisualProxy _flashPanel;
	VisualProxy _printServerSelectionPanel;

	/**
	 * Constructor.
	 *
	 * @param conduit  Controlling output conduit.
	 */
	public ScheduledFirmwarePage( OutputConduit conduit ) {
		this( conduit, null );
	}

	/**
	 * Constructor.
	 *
	 * @param conduit  Controlling output conduit.
	 * @param data     The initial data to select.
	 */
	public ScheduledFirmwarePage( OutputConduit conduit, MapElem data ) {
		super( conduit );

		setLayout( new BorderLayout( ) );

		// create the FlashPanel
		Hashtable initializer = new Hashtable( 2 );
		initializer.put( "AllowFlashing", new Boolean( false ) );
		initializer.put( "EnableProxy", new Boolean( true ) );

		if( data != null ) {
			initializer.put( "InitialData", data );
		}

		_flashPanel = _conduit.requestVisualProxy( "clientui.device.printserver.flash.FlashPanel",
				initializer );

		// receive the proxy selection event
		MVEventListener eventListener =
				new MVEventListener(  ) {
					// Events 10 and 9 are passed on with a "FirmwareDownload:" prefix so that
					// listeners can tell which panel sent them. The id is kept.
					public boolean eventOccurred( Object source, Object data, int id ) {
						return broadcastEvent( "FirmwareDownload:" + data, id );
					}
				};

		_flashPanel.registerForEvent( MVEventListener.EVENT_COMPLETE,
		    eventListener );
		_flashPanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE,
		    eventListener );

        // register for the refresh events
		for( int index = MVEventListener.FIRST_MESSAGE;
		     index <= MVEventListener.LAST_MESSAGE;
		     index ++ ) {
			// Events 4 to 8, 11 and 12 from the FlashPanel are delivered to this page.
			_flashPanel.registerForEvent( index, this );
		}
		_flashPanel.registerForEvent( MVEventListener.EVENT_BUSY, this );
		_flashPanel.registerForEvent( MVEventListener.EVENT_NOTBUSY, this );


		// create the PrintServerSelectionPanel
		HashMap map = new HashMap( 2 );
		map.put( "Capability", "capabilities.flashable\ntrue\nEQUAL\n" );
		if( data != null ) {
			map.put( "InitialData", data );
		}

		_printServerSelectionPanel =
				_conduit.requestVisualProxy( "clientui.device.printserver.flash.PrintServerSelectionPanel", map );

		// receive the proxy selection event
		eventListener =
				new MVEventListener(  ) {
					public boolean eventOccurred( Object source, Object data, int id ) {
						// Same forwarding as above, with a "PrintServerSelection:" prefix.
						return broadcastEvent( "PrintServerSelection:" + data, id );
					}
				};

		_printServerSelectionPanel.registerForEvent( MVEventListener.EVENT_COMPLETE,
		    eventListener );
		_printServerSelectionPanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE,
		    eventListener );

        // ensure that the lower layer gets the selection event
        _printServerSelectionPanel.registerForEvent( MVEventListener.EVENT_SELECTION,
          _flashPanel );

        // register for the refresh events
		for( int index = MVEventListener.FIRST_MESSAGE;
		     index <= MVEventListener.LAST_MESSAGE;
		     index ++ ) {
			_printServerSelectionPanel.registerForEvent( index, this );
		}
		_printServerSelectionPanel.registerForEvent( MVEventListener.EVENT_BUSY, this );
		_printServerSelectionPanel.registerForEvent(
		      MVEventListener.EVENT_NOTBUSY, this );
	}

	/**
	 * <code>ScheduledService.getRunData</code> method.
	 */
	public Element getRunData( ) {
		// Copies each top-level child of the FlashPanel's run data into a new map. The FlashPanel
		// proxy must implement ScheduledService.
		MapElem _runData = new MapElem( );

		Element data = ((ScheduledService)_flashPanel).getRunData();
		Enumeration ids = data.getChildNames( );
		while( ids.hasMoreElements( ) ) {
			String id = (String)ids.nextElement( );
			_runData.addChild( id, data.getChild( id ) );
		}

		return _runData;
	}

	/**
	 * Refreshes both underlying panels.
	 */
	public void refresh( ) {
		// let the selection panel do its thing first
		_printServerSelectionPanel.refresh( );
		
		_flashPanel.refresh( );
			
	}


	public void refresh( Object target ) {
		removeAll( );
		// Target must not be null. "FirmwareDownload" shows the FlashPanel, and any other value
		// shows the selection panel.
		if( target.equals( "FirmwareDownload" ) ) {
			add( (JComponent)_flashPanel );
		} else {
			add( (JComponent)_printServerSelectionPanel );
		}
		revalidate( );
		repaint( );
	}

	/**
	 * Sets the MVPanel Enabled to true or false.
	 *
	 * @param enabled <code>true</code> if the panel should be enabled, <code>false</code>
	 *                otherwise.
	 */
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		((JComponent)_flashPanel).setEnabled( enabled );
		((JComponent)_printServerSelectionPanel).setEnabled( enabled );
	}

	/**
	 * Adds the selected devices that are outside the discovery profile and
	 * reports the outcome to the listener.
	 */
	public void synchronize( final SynchronizationListener tabSynchronizationListener ) {
		// The work runs through the conduit's post, and the listener is called from that runnable.
		// Only an OutputConduitException is reported as a failure. The run data must contain a
		// "data" child.
		_conduit.post( new Runnable( ) {

			public void run( ) {
				try {
					ListElem target = new ListElem( );
					Enumeration targets = getRunData( ).getChild( "data" ).getChildNames( );

					while( targets.hasMoreElements( ) ) {
						target.add( targets.nextElement( ) );
					}

					new DiscoveryProfileComparator( _conduit ).addDevicesOutsideProfile( target );

					tabSynchronizationListener.synchronizationSucceeded( ScheduledFirmwarePage.this );

				} catch ( OutputConduitException e ) {
					tabSynchronizationListener.synchronizationFailed( ScheduledFirmwarePage.this );
				}
			}

		} );
	}

	/**
	 * Broadcasts the specified event.
	 * 
	 * @param name -- as the <code>String</code>.
	 * @param eventID -- as the <code>int</code>.
	 * 
	 * @return as the <code>boolean</code>.
	 */
	protected boolean broadcastEvent(String name, int eventID) {
		// This page is always the event source.
		return eventOccurred(this, name, eventID);
	}
}
