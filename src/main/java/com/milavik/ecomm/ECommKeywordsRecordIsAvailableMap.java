package com.milavik.ecomm;

/**
 * Read-only map whose get reports record availability. Keys must be Strings.
 */
public class ECommKeywordsRecordIsAvailableMap extends ECommKeywordsMap {

	public static final String Header = "%PID%";

	ECommKeywordsRecordIsAvailableMap(ECommKeywords keywords) {
		this.keywords = keywords;
	}
	
	/** Returns whether the specified record is available.
	 * 
	 * @param 	recordIdentifier	The record to check
	 */
	public Object get(Object recordIdentifier) {
		return keywords.recordIsAvailable((String)recordIdentifier);
	}
}
