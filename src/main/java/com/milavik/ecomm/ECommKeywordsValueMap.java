package com.milavik.ecomm;

/**
 * Read-only map whose get returns a keyword value. Keys must be Strings.
 */
public class ECommKeywordsValueMap extends ECommKeywordsMap {

	public static final String Header = "%PID%";


	ECommKeywordsValueMap(ECommKeywords keywords) {
		this.keywords = keywords;
	}
	
	/**
	 * Returns the specified value.  
	 * @return	the value of the specified key.
	 */
	public Object get(Object key) {
		return keywords.getValue((String)key);
	}
}
