package com.dranotia.util;

/**
 * <code>OrderedListPickPanel</code> clients can register with this interface
 * to be notified of changes in the chosen items of the <code>OrderedListPickPanel</code>.
 **/
public interface OrderedListPickPanelListener
	extends ListPickPanelListener
{
	/**
	 * Receive notification that an item has been reordered in an
	 * <code>OrderedListPickPanel</code>.
	 *
	 * @param source The widget that raised the event.
	 * @param item The item that was moved.
	 **/
	public void itemReordered(OrderedListPickPanel source, Object item);
}
