package com.milavik.ecomm;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base for read-only Map views over ECommKeywords that only answer get. Every key is reported
 * present and no entries are ever listed, so these maps cannot be iterated or copied. Mutators
 * throw IllegalArgumentException.
 */
public abstract class ECommKeywordsMap implements Map {

	public static final String Header = "%PID%";

	protected ECommKeywords keywords;


	public ECommKeywordsMap() {}


	ECommKeywordsMap(ECommKeywords keywords) {
		this.keywords = keywords;
	}


	public void clear() {
		throw new IllegalArgumentException("This is a read-only map.");
	}


	/**
	 * This method cannot be implemented.  Calling it will return false.
	 */
	public boolean containsValue(Object value) {
		return false;
	}


	/**
	 * This method cannot verify the key and will return true.
	 */
	public boolean containsKey(Object key) {
		return true;
	}


	/**
	 * This method cannot be implemented.  Calling it returns null.
	 */
	public Set entrySet() {
		return null;
	}


	public boolean isEmpty() {
		// Reports non-empty even though size() is 0, in line with containsKey answering true for
		// any key.
		return false;
	}


	/**
	 * This method cannot be implemented.  Calling it will return null.
	 */
	public Set keySet() {
		return null;
	}


	public Object put(Object key, Object value) {
		throw new IllegalArgumentException("This is a read-only map.");
	}


	public void putAll(Map map) {
		throw new IllegalArgumentException("This is a read-only map.");
	}


	public Object remove(Object key) {
		throw new IllegalArgumentException("This is a read-only map.");
	}


	/**
	 * This method cannot be implemented.  Calling it returns 0.
	 */
	public int size() {
		return 0;
	}


	/**
	 * This method cannot be implemented.  Calling it returns null.
	 */
	public Collection values() {
		return null;
	}
}
