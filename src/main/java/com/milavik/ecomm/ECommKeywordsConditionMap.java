package com.milavik.ecomm;

/**
 * Read-only map whose get evaluates the key as a condition. Keys must be Strings, or the cast
 * throws ClassCastException.
 */
public class ECommKeywordsConditionMap extends ECommKeywordsMap {

	public static final String Header = "%PID%";

	ECommKeywordsConditionMap(ECommKeywords keywords) {
		this.keywords = keywords;
	}
	
	/**
	 * Returns the evaluation of the specified condition.
	 * @param 	condition	The condition to evaluate
	 */
	public Object get(Object condition) {
		return keywords.conditionIsTrue((String)condition);
	}
}
