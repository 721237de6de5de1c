package com.dranotia.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class provides a convenience method to get access to the ResourceBundles
 * from a single source for the whole Java Virtual Machine. Loaded bundles are
 * cached by name.
 **/
public class ResourceBundleManager {

	static Hashtable<String, ResourceBundle> _bundles =
		new Hashtable(5, .75f);

	/**
	 * Returns a resource bundle from the prop directory.
	 * @param name Name will be prepended with 'prop/'.
	 **/
	public static ResourceBundle getResourceBundle(String name) {
		synchronized(_bundles) {
			if (!_bundles.containsKey(name)) {
				_bundles.put(name,
					ResourceBundle.getBundle("prop/" + name, Locale.getDefault()));
			}
			return _bundles.get(name);
		}
	}
}
