package com.dranotia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A simple class to save "settings" for an underlying object pointer.  The user
 * of this class can establish a default value and compare it to several saved
 * settings.  On retrieval, this class will determine whether the user of it
 * has values that are the same or different and which state it should return
 * based on any differences.
 */
class TSSettings {
	
	/**
	 * The settings saved for the particular defined objects,
	 */
	Hashtable _settings = new Hashtable(5);
	
	/**
	 * The default setting (returned by retrieval when there are no
	 * underlying settings or they differ).
	 */
	Object _default;
	
	/**
	 * <b>Shouldn't be called outside a controlled set of classes</b>
	 * Creates a wrapper for an indeterminate setting.
	 * 
	 * @param settingDefault the setting returned by this class when there are
	 * no underlying settings or they differ.
	 */
	protected TSSettings(Object settingDefault) {
		_default = settingDefault;
	}
	
	/**
	 * <b>Shouldn't be called outside a controlled set of classes</b>
	 * Add a setting for a particular object.
	 */
	protected void addSetting(Object id, Object value) {
		// Hashtable rejects null values, so null is stored as a NullSetting marker. A repeated id
		// replaces its earlier value.
		_settings.put(id, (value != null ? value : new NullSetting()));
	}
	
	/**
	 * <b>Shouldn't be called outside a controlled set of classes</b>
	 * Get the current setting based on the stored settings.
	 */
	protected Object getCurrentSetting() {
		if ((_settings.size() > 0) && (!isIndeterminate())) {
			// The values agree here, so any one element stands for all of them, and the marker
			// maps back to null.
			Object value = _settings.elements().nextElement();
			return (value instanceof NullSetting ? null : value);
		} else {
			return _default;
		}
	}
	
	/**
	 * <b>Shouldn't be called outside a controlled set of classes</b>
	 * Whether this setting is in an indeterminate state (which is defined as
	 * anytime there are at least two different settings for the saved
	 * objects).
	 */
	protected boolean isIndeterminate() {
	
		// Stored values are never null, so null here only means nothing has been read yet. Zero or
		// one setting returns false.
		Object compareTo = null;
	
		for (Enumeration e = _settings.elements();
			e.hasMoreElements();) {
						
			Object value = e.nextElement();
			if (compareTo == null)
				compareTo = value;
			else {
				// Stops at the first value that differs from the first one read.
				if (!value.equals(compareTo)) {
					return true;			
				}
			}
		}		
		return false;
	}
	
	/**
	 * <b>Shouldn't be called outside a controlled set of classes</b>
	 * Remove all saved settings.
	 */
	protected void removeAllSettings() {
		_settings.clear();
	}
	
	/**
	 * <b>Shouldn't be called outside a controlled set of classes</b>
	 * Remove a particular saved setting.
	 */
	protected void removeSetting(Object id) {
		_settings.remove(id);
	}
	
	class NullSetting {
		
		public boolean equals(Object obj) {
			// Any two markers are equal, so ids set to null agree with each other but never with a
			// real value.
			return (obj instanceof NullSetting);
		}							
		
	}
}
