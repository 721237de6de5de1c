/*
 * Callback interface that receives the ProtocolSelectionPanel whose protocol choice changed.
 */
package com.dranotia.clientui.database;

public interface ProtocolSelectionListener 
{
	public void valueChanged(ProtocolSelectionPanel p);
}
