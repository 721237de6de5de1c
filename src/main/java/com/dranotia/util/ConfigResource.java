package com.dranotia.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource that supports hierarchical properties files.
 */
public class ConfigResource {
	private static final Log LOG = LogFactory.getLog(ConfigResource.class);

	/**
	 * The hash table that contains the property names and values.
	 */
	private Hashtable _settings = new Hashtable(10);

	/**
	 * The hash table of unorderd keys used to get particular subsets of settings.
	 */
	private Hashtable _keys = new Hashtable(50);

	/**
	 * Used for dump purposes... 
	 */
	int   _tabCount;

	/**
	 * Construct a ConfigResource from the given properties files.
	 * 
	 * @param resourceNames 
	 *           Array of filenames of properties files.
	 * @throws IOException
	 */
	public ConfigResource(String[] resourceNames) throws IOException {
		// Each name is read from /prop/<name>.properties into the same tables, so later files add
		// to earlier blocks and override equal value keys. A file that fails to load is reported
		// and skipped, and construction goes on.
		for ( int i = 0; i < resourceNames.length; i++ ) {
			try {
				addSettings(getClass().getResourceAsStream("/prop/" + resourceNames[i] + ".properties"),
					getClass().getResource("/prop/" + resourceNames[i] + ".properties"));
			} catch ( Exception e ) {
				System.out.println("HERE IS THE PROBLEM  +" + e);
			}
		}
	}

	/**
	 * Construct a new ConfigResource from an input stream.
	 * 
	 *   inputStream 
	 *          The stream where the properties data is coming from.
	 * @throws IOException
	 */
	public ConfigResource(InputStream inputStream) throws IOException {
		addSettings(new DataInputStream(new BufferedInputStream(inputStream)));
	}

	/**
	 * Construct a new ConfigResource from the given hiearchical settings.
	 */
	public ConfigResource(Hashtable settings) {
		// The given table is kept, not copied, so later changes to it show in lookups but not in
		// the key lists built below.
		_settings = settings;
		buildKeyTable(_settings, "Root");
	}	

	/**
	 * Return a boolean indicating whether the <code>ConfigResource</code> has a
	 * definition for the specified settings key.
	 * 
	 * @param key
	 *          Key whose presence in the <code>ConfigResource</code> is to be
	 *          tested.
	 * @return 
	 *         Returns true if the <code>ConfigResource</code> has a definition
	 *         for the specified settings key.
	 */
	public boolean containsKey(String key) {
		// _keys has entries only for blocks, so this shortcut finds block keys; plain values fall
		// through to the walk below.
		if ( _keys.containsKey("Root." + key) )
			return true;
		Hashtable curHashtable = _settings;
		StringTokenizer key_tokenizer = new StringTokenizer(key, ".");
		while ( key_tokenizer.hasMoreTokens() ) {
			String token = key_tokenizer.nextToken();
			if ( curHashtable.containsKey(token) && (curHashtable.get(token) instanceof Hashtable) )
				curHashtable = (Hashtable)(curHashtable.get(token));
			else {
				// Once a token is not a nested table, the rest of the key is joined back with dots
				// and looked up as one key, so a value named "y.z" inside block x matches "x.y.z".
				while ( key_tokenizer.hasMoreTokens() )
					token += "." + key_tokenizer.nextToken();
				if ( curHashtable.containsKey(token) )
					return true;
			}
		}
		return false;
	}

	/**
	 * Return an enumeration of settings keys.
	 * 
	 * @param key
	 *          Key in <code>ConfigResource</code> whose keys enumeration is to
	 *          be returned.
	 * @return 
	 *         Returns an enumeration of settings keys.
	 * @throws MissingResourceException
	 */
	public Enumeration getKeys(String key) throws MissingResourceException {
		// Only block keys have an entry; a value key throws. The enumeration reads the stored
		// Vector, not a copy.
		if ( _keys.containsKey("Root." + key) )
			return ((Vector)(_keys.get("Root." + key))).elements();
		throw new MissingResourceException("Missing Resource: " + key,
			getClass().getName(), key);
	}

	/**
	 * Return an enumerator of settings keys.
	 * 
	 * @return 
	 *         Returns an enumerator of settings keys.
	 */
	public Enumeration getKeys() {
		// The "Root" entry exists only once settings have been read or built.
		return ((Vector)(_keys.get("Root"))).elements();
	}

	/**
	 * Return hashtable of settings keys.
	 * 
	 * @param key
	 *          Key in <code>ConfigResource</code> whose settings are to be
	 *          returned.
	 * @return 
	 *         Returns hashtable of settings keys.
	 * @throws MissingResourceException
	 */
	public Hashtable getSettings(String key) throws MissingResourceException {
		if (LOG.isTraceEnabled()) {
			LOG.trace("getSettings(key = " + key + ") - start"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			Hashtable curHashtable = _settings;
			// Every token, the last included, must name a nested table. A missing step or a value
			// there throws inside the try and becomes MissingResourceException. Unlike getValue,
			// dotted value names are not rejoined.
			StringTokenizer key_tokenizer = new StringTokenizer(key, ".");
			while ( key_tokenizer.hasMoreTokens() ) {
				String token = key_tokenizer.nextToken();
				if ( key_tokenizer.hasMoreTokens() )
					curHashtable = (Hashtable)(curHashtable.get(token));
				else if ( curHashtable.containsKey(token) ) {
					// The result is a copy, so callers can change it without touching this
					// resource.
					Hashtable returnHashtable = getSettings((Hashtable)(curHashtable.get(token)));
					if (LOG.isTraceEnabled()) {
						LOG.trace("getSettings() - end - return value = " + returnHashtable); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return returnHashtable;
				}
			}
		} catch ( Exception e ) {
			if (LOG.isErrorEnabled()) {
				LOG.error(
					"getSettings(key = " + key + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		throw new MissingResourceException("Missing Resource: " + key,
			getClass().getName(), key);
	}

	/**
	 * Return string value of settings key.
	 * 
	 * @param key
	 *          Key in the <code>ConfigResource</code> whose settings value is
	 *          to be returned.
	 * @return
	 *          Returns string value of settings key.
	 * @throws MissingResourceException
	 */
	public String getValue(String key) {
		Hashtable curHashtable = _settings;
		StringTokenizer key_tokenizer = new StringTokenizer(key, ".");
		// A key that names a block descends into it and ends the loop, so it throws instead of
		// returning a value.
		while ( key_tokenizer.hasMoreTokens() ) {
			String token = key_tokenizer.nextToken();
			if ( curHashtable.containsKey(token) && (curHashtable.get(token) instanceof Hashtable) ) 
				curHashtable = (Hashtable)(curHashtable.get(token));
			else {
				while ( key_tokenizer.hasMoreTokens() )
					token += "." + key_tokenizer.nextToken();
				if ( curHashtable.containsKey(token) )
					return (String)(curHashtable.get(token));
			}
		}
		throw new MissingResourceException("Missing Resource: " + key,
			getClass().getName(), key);
	}

	/**
	 * Add a ConfigResource settings file to the ConfigResource.
	 * 
	 * @param resourceName
	 *            Name of the ConfigResource settings file.
	 * @throws IOException
	 */
	public void addResource(String resourceName) throws IOException {
		// Unlike the constructor, resourceName is used as given, without ".properties" appended.
		addSettings(getClass().getResourceAsStream("/prop/" + resourceName), getClass().getResource("/prop/" + resourceName));
	}
	/**
	 * Add a ConfigResource settings file to the ConfigResource.
	 * 
	 * @param resourceName
	 *            Name of the ConfigResource settings file.
	 * @throws IOException
	 */
	public void addResource(String resourceName, URLClassLoader jarLoader) throws IOException {
		addSettings(jarLoader.getResourceAsStream("prop/" + resourceName), jarLoader.getResource("prop/" + resourceName));
	}

	/**
	 * Return string representation of ConfigResource object.
	 * 
	 * @return
	 *      String representation of ConfigResource object.
	 */
	public String toString() {
		return _settings.toString();
	}

	/**
	 * Walk through and log the ConfigResource settings at debug level.
	 */
	public void dump(String key) {
		Enumeration keys;
		if ( key == null ) {
			// Starts at -1 so the increment below puts the top-level keys at depth 0.
			_tabCount = -1;
			keys = getKeys();
		} else {
			try {
				// Only blocks have key lists, so a throw here marks a value. It is logged as name,
				// "=" and value, each its own debug entry, and the recursion stops.
				keys = getKeys(key);
			} catch ( MissingResourceException mre ) {
				for ( int i = 0; i < _tabCount; i++ )	
					LOG.debug("   ");
				if (LOG.isDebugEnabled()) {
					LOG.debug(
						key.substring((key.lastIndexOf(".") > -1) ?
							key.lastIndexOf(".") + 1
							: 0, key.length()));
				}
				LOG.debug("=");
				if (LOG.isDebugEnabled()) {
					LOG.debug(
						getValue(key));
				}
				return;
			}
		}
		if ( key != null ) {
			for ( int i = 0; i < _tabCount; i++ )	
				LOG.debug("   ");
			if (LOG.isDebugEnabled()) {
				LOG.debug(
					key.substring((key.lastIndexOf(".") > -1) ?
						key.lastIndexOf(".") + 1 :
						0, key.length()));
			}
			for ( int i = 0; i < _tabCount; i++ )	
				if (LOG.isDebugEnabled()) {
					LOG.debug("   ");
				}
			LOG.debug("[");
		}
		_tabCount++;
		while ( keys.hasMoreElements() ) {
			String newKey = (String)(keys.nextElement());
			dump((key == null) ? newKey : key + "." + newKey);
		}
		_tabCount--;
		if ( key != null ) {
			for ( int i = 0; i < _tabCount; i++ )	
				if (LOG.isDebugEnabled()) {
					LOG.debug("   ");
				}
			if (LOG.isDebugEnabled()) {
				LOG.debug("]");
			}
		}
	}	

	/**
	 * Add ConfigResource settings from an InputStream.
	 * 
	 * @param is
	 *        The InputStream containing the properties data.
	 * @param streamSize
	 *        The size of the InputStream.
	 */
	private void addSettings(DataInputStream is, long streamSize) throws IOException {
		// Reads chunks of whatever available() reports until it reports 0; streamSize only decides
		// whether reading starts. Each chunk is decoded with the platform default charset.
		StringBuffer fileBuffer = new StringBuffer();
		// A size above Integer.MAX_VALUE can wrap to zero or below, which skips reading.
		int remaining = (int) streamSize;
		while ( remaining > 0 ) {
			byte tempBuffer[] = new byte[is.available()];
			try { 
				is.readFully(tempBuffer); 
				fileBuffer.append(new String(tempBuffer));
				remaining = is.available();
			} catch ( IOException ioe ) {
				fileBuffer.append(new String(tempBuffer));
				break;      
			}
		}
		// Delimiters come back as tokens so readSettings can see the structure. Spaces are not
		// delimiters, so keys and values keep inner spaces until trimmed.
		StringTokenizer settings_tokenizer = 
			new StringTokenizer(new String(fileBuffer), "[]=#\n\r\t", true);
		readSettings(settings_tokenizer, "Root", _settings);
	}

	/**
	 * Add ConfigResource settings from a resource's stream, which is closed afterwards.
	 * 
	 * @param in
	 *        The stream of the resource.
	 * @param resource
	 *        The URL of the resource.
	 */
	private void addSettings(InputStream in, URL resource) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
		try {
			// The file length only decides whether reading starts. Inside a jar the URL path
			// names no real file, so length() is 0 and the stream's available() is used
			// instead.
			File tempFile = new File(resource.getFile());
			if ( (tempFile != null) && (tempFile.length() > 0) )
				addSettings(dis, tempFile.length());
			else
				addSettings(dis);
		} finally {
			dis.close();
		}
	}

	/**
	 * Add ConfigResource settings from an InputStream.
	 * 
	 * @param is
	 *        The InputStream containing the properties data.
	 */
	private void addSettings(DataInputStream is) throws IOException {
		// available() is the size hint here; a stream that reports 0 before its data arrives
		// yields no settings.
		addSettings(is, is.available());
	}	

	/**
	 * Build table of hierarchical keys.
	 * 
	 * @param settings
	 *        Table of settings.
	 * @param key
	 *        Key associated with settings.
	 */
	private void buildKeyTable(Hashtable settings, String key) {
		// Fills _keys for a table built elsewhere, using the same dotted paths from "Root" as
		// readSettings.
		SortedLinkedList orderedKeyList = new SortedLinkedList();
		Enumeration keyEnum = settings.keys();
		while ( keyEnum.hasMoreElements() ) {
			String newKey = (String)(keyEnum.nextElement());
			Object newSettings = settings.get(newKey);
			orderedKeyList.add(newKey);
			if ( newSettings instanceof Hashtable )
				buildKeyTable((Hashtable)newSettings, key + "." + newKey);
		}
		_keys.put(key, new Vector(orderedKeyList));
	}

	/**
	 * Get ConfigResource settings from hierarchical settings table.
	 * 
	 * @param settings
	 *        Table of settings to search through.
	 * @return 
	 *         Returns a hashtable with ConfigResource settings.
	 */
	private Hashtable getSettings(Hashtable settings) {
		// Deep copy: nested tables are copied, values are shared.
		Hashtable newHashtable = new Hashtable(settings.size());
		Enumeration keyEnum = settings.keys();
		while ( keyEnum.hasMoreElements() ) {
			String key = (String)(keyEnum.nextElement());
			Object setting = settings.get(key);
			newHashtable.put(key, (setting instanceof Hashtable) ? 
				getSettings((Hashtable)setting) 
				: setting);
		}
		return newHashtable;
	}

	/**
	 * Advanced properties reading. This code finds properties of the following
	 * format:
	 * 
	 *      key = value
	 * 
	 * Where key can have any form -- whitespace is removed (and therefore, can
	 * contain special characters symbols such as ".", "[", and "]") -- and values
	 * may be any string contained within quotes ("). It also looks for this
	 * format of properties:
	 * 
	 *      key [
	 *          key1 = value 1
	 *          key2 = value 2
	 *          ...
	 *      ]
	 * 
	 * where all the "inner" entries will appear under the key "key" as
	 * hierarchical properties, and can be referred to either by "key.key1", or by
	 * isolating the key "key" and accessing "key1" from "key"'s properties
	 * hashtable.
	 * 
	 * @param tokens a tokens of words and characters in the above format to read
	 * in as properties
	 * @param parentKey the key that these properties are children of.
	 * @param properties the hashtable that we will store the properties in.
	 */
	private void readSettings(StringTokenizer tokens, String parentKey, Hashtable properties) {
		// Keys and values are the text between delimiter tokens, so a value ends at the next =, [,
		// ], #, tab or line break even inside quotes. Quotes are stripped only when at both ends.
		// The current key carries over until a new non-blank text token replaces it.
		String key, value, nextToken;
		key = "";
		Vector keyList;
		if ( _keys.containsKey(parentKey) )
			keyList = (Vector)_keys.get(parentKey);
		else
			keyList = new Vector(10, 10);
		while ( tokens.hasMoreTokens() ) {
			nextToken = tokens.nextToken();
			if ( nextToken.equals("[") ) {
				// Reopening a block key merges into the existing table, also across files loaded
				// into this resource.
				if ( !properties.containsKey(key) ) {
					properties.put(key, new Hashtable(10));
					keyList.addElement(key);
				}
				// The nested call shares the tokenizer and returns after its matching "]"; an
				// unclosed block reads to the end of input.
				readSettings(tokens, parentKey + "." + key, (Hashtable)(properties.get(key)));
			} else if ( nextToken.equals("]") )
				break;
			else if ( nextToken.equals("=") ) {
				// The value is the single token after "=". For "k =" at the end of a line that
				// token is the line break, which trims to "", and at the end of input there is no
				// token; either way k is stored with an empty value.
				value = tokens.hasMoreTokens() ? tokens.nextToken().trim() : "";
				if ( (value.length() > 0) && (value.charAt(0) == '"') && (value.charAt(value.length()-1) == '"') )
					value = value.substring(1, value.length() - 1);
				properties.put(key, value);
				if ( !keyList.contains(key) )
					keyList.addElement(key);
			} else if ( nextToken.equals("#") ) {
				// Drops tokens through the next line break, so =, [ and ] inside a comment are
				// ignored.
				while ( tokens.hasMoreTokens() && !(nextToken.equals("\n")) && !(nextToken.equals("\r")) )
					nextToken = tokens.nextToken();
			} else if ( !(nextToken.equals("\n")) && !(nextToken.equals("\r")) && !(nextToken.equals("\t")) ) {
				// Whitespace-only text keeps the previous key, so a key followed by spaces and
				// then "[" or "=" still pairs up.
				key = (nextToken.trim().length() > 0) ? nextToken.trim() : key;
				if ( (key.length() > 0) && (key.charAt(0) == '"') && (key.charAt(key.length()-1) == '"') )
					key = key.substring(1, key.length() - 1);
			}
		}
		// The key list is stored under the dotted path from "Root", e.g. block b inside block a is
		// "Root.a.b", which getKeys("a.b") looks up. Keys are listed in the order they first
		// appear.
		_keys.put(parentKey, keyList);
	}
}
