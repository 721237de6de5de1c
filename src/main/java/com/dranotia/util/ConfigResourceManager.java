package com.dranotia.util;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Utility to provide access to ConfigResource files.
 */
public class ConfigResourceManager {
	/**
	 * Resources hash table. The hash table that stores ConfigResource files.
	 */
	static Hashtable _resources;

	/**
	 * Return the ConfigResource file. This method is used when only one
	 * ConfigResource file is needed.
	 * 
	 *   file String representing the ConfigResource file
	 * @return
	 *       Returns the ConfigResource in the given filename.
	 */
	public static ConfigResource getConfigResource(String file) {
		return getConfigResource(new String[]{file});
	}

	/**
	 * Return the ConfigResource file. This method is used when more than one
	 * ConfigResource file is needed.
	 * 
	 *  
	 *          Array of filenames of ConfigResource files.
	 * @return
	 *          Returns the ConfigResource in the given filenames.
	 */
	public static synchronized ConfigResource getConfigResource(String[] files) {
		if ( _resources == null )
			_resources = new Hashtable(5, (float)0.75);

		// The cache key is the names joined in order, so the same files in another order build a
		// separate resource.
		StringBuffer fileID = new StringBuffer();
		for ( int i = 0; i < files.length; i++ )
			fileID.append(files[i]);
		String stringID = fileID.toString();

		synchronized (_resources) {
			if ( !_resources.containsKey(stringID) ) {
				try {
					// The constructor skips files it cannot load, so a resource is cached even
					// when none loaded, and later calls return that same instance.
					_resources.put(stringID, new ConfigResource(files));
				} catch ( IOException e ) {
					System.err.println("Error creating ConfigResource (" + stringID + "): " + e.getMessage() );
				}
			}
			return (ConfigResource)(_resources.get(stringID));
		}
	}
}
