package com.dranotia.util;

import javax.swing.JPopupMenu;

/**
 * Clients of PopupMenuManager will receive callbacks to this interface.
 **/
public interface PopupMenuProvider {
	/**
	 * Called by <i>PopupMenuManager</i> so the provider can add items to
	 * a popup menu it is in a position to provide information about.
	 *
	 * @param keyword the id string that distinguishes the object that this
	 * popup represents.
	 * @param popup the JPopupMenu initialized for this request, allowing the
	 * provider to add items that elucidate the context.
	 **/
	public void getPopupMenu(String keyword, JPopupMenu popup);
}
