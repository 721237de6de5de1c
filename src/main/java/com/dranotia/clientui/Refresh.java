/*
 * Builds a panel on the given conduit that, while being constructed, reports a refresh-resources
 * event to the given proxy with itself as source.
 */
package com.dranotia.clientui;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The refresh virtual proxy.
 */
public class Refresh extends MVPanel implements MVEventSource {
    private static final Log log = LogFactory.getLog(Refresh.class);
    
	public Refresh( OutputConduit conduit, VisualProxy proxy ) {
		super( conduit );
		// Runs before the constructor returns, so a null proxy makes construction throw.
		proxy.eventOccurred( this, new String( "" ), MVEventListener.EVENT_REFRESH_RESOURCES );
	}
}
