/*
 * Two callbacks, each given the originating ListPickPanel and the affected item.
 */
package com.dranotia.util;

public interface ListPickPanelListener
{
	public void itemAdded(ListPickPanel helper, Object item);
	
	public void itemRemoved(ListPickPanel helper, Object item);
}
