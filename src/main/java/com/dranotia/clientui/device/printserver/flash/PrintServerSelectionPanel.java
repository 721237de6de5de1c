package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.DeviceSelectionPanel;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.MapElem;

import java.util.Enumeration;
import java.util.HashMap;

/** 
 * This is a <code>VisualProxy</code> object used to display a filterable,
 * sortable list of print server devices.
 *
 */
public class PrintServerSelectionPanel extends DeviceSelectionPanel implements ScheduledService {
	
	// the data initially selected
	Element _initialData;

	/**
	 * Constructor.
	 * 
	 * @param conduit   -- the output conduit.
	 * @param props     -- properties from the associated VisualProxy.
	 */
	public PrintServerSelectionPanel( OutputConduit conduit, HashMap props ) {
		// Only print servers matching the Capability filter are listed. Capability must be a
		// String.
		super( conduit, "PrintServer", (String)props.get( "Capability" ),
		    false, false, null );

		if( props.containsKey( "InitialData" ) ) {
			_initialData = (Element)props.get( "InitialData" );
		}

	}
	
	// -- ScheduledService --
	
	/**
	 * <code>ScheduledService.getRunData</code> method.
	 */
	public Element getRunData( ) {
		// Run data is always empty here.
		return new MapElem( );
	}

	// Selects the devices named in the initial data.
	public void initialize ( ) {
		// Selects every child name of the "data" map, joined by ";", for example "a;b". The "data"
		// child must be a MapElem.
		if( _initialData != null ) {
			String newTarget = "";
	
			Enumeration printServers =
					( (MapElem)_initialData.getChild( "data" ) ).getChildNames( );
	
			while( printServers.hasMoreElements( ) ) {
				String device = (String)printServers.nextElement( );
				newTarget += ( newTarget.length( ) > 0 ? ";" : "" ) + device;
			}
	
			refresh( newTarget );
		}
	}	

	
	/**
	 * Broadcasts the selection to observers.
	 */
	protected void broadcastEvent( ) {
		// Sends event 10 when at least one device is selected and 9 when none is, before the
		// superclass broadcasts.
		eventOccurred( this, new String( "Selected Print Servers" ),
				_devices.size( ) > 0 ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE );
		super.broadcastEvent( );
	}

}
