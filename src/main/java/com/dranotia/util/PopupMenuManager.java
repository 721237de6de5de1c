package com.dranotia.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPopupMenu;

/**
 * Provides ways to create unified popup menus from a variety of sources.
 * Clients can register to provide sections of the popup menu.
 *
 * @see JPopupMenu
 **/
public class PopupMenuManager {

	static Hashtable<String,PopupMenuProvider> _providers = new Hashtable(5);

	/**
	 * Set the provider connected to the link prefix.
	 * The provider will be called back when a link with the indicated prefix
	 * causes a context menu to be popped up.
	 *
	 * @param prefix the string prefix to a link used as a matching
	 * criteria (e.g. finding 'CenterHeader' will match 'CenterHeader_screen_topics').
	 * @param provider object that will provide the popup menu.
	 * Setting this null will remove the provider.
	 **/
	static public void setProvider(String prefix, PopupMenuProvider provider) {
		if (provider != null) {
			_providers.put(prefix, provider);
		} else {
			_providers.remove(prefix);
		}
	}

	/**
	 * Generate a popup menu complete with component specific menu items based
	 * on the keyword object being selected.
	 */
	static public JPopupMenu getPopupMenu(String keyword) {
		JPopupMenu popup = new JPopupMenu();

		Enumeration<String> e = _providers.keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			if (keyword.startsWith(key)) {
				_providers.get(key).getPopupMenu(keyword, popup);
			}
		}
		return popup;
	}
}
