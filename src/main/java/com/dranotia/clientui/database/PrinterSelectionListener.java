package com.dranotia.clientui.database;

/**
 * Called from PrinterSelectionPanel.broadcastEvent after each selection change.
 */
public interface PrinterSelectionListener 
{
	// this event is sent when the printer selection changes.
	public void valueChanged(PrinterSelectionPanel p); 
}
