package com.dranotia.util;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Adds a valueChanged variant that also reports the originating panel and the source list index.
 */
public interface ListPickPanelSelectionListener extends ListSelectionListener
{
	/**
	 * Called when an item is selected from a list.
	 *
	 * @param panel the ListPickPanel that originated the action
	 * @param index the index of the source list (0-based)
	 */
	public void valueChanged(ListPickPanel panel, int index, ListSelectionEvent e);
}
