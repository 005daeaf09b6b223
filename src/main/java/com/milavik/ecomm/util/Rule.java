package com.milavik.ecomm.util;

import com.milavik.ecomm.web.TemplateProcessing;

/**
 * A tree of RuleNodes under one root, plus the replacement value returned when the tree evaluates
 * true.
 */
public class Rule {
	private static final String Header = "%PID%";
	
	private static final int STRING_COMPARE = 0;
	private static final int NUMERIC_COMPARE = 1;
	private static final int UNKNOWN_COMPARE = -1;
	
    private RuleNode rootNode;
	private String replacementValue;
	
	Rule() {
		// The root holds no content of its own; children are attached through addNode().
		rootNode = new RuleNode(null);
	}
	
	/**
	 * Adds a RuleNode to this Rule's root node.
	 *
	 * @param node The RuleNode to add.
	 */
	void addNode(RuleNode node) {
		rootNode.addNode(node);
	}
	
	/**
	 * Retrieves the root node for this rule.
	 *
	 * @return The root node for this rule.
	 */
	RuleNode getRootNode() {
		return rootNode;
	}
	
	/**
	 * Sets the replacement value for this rule.
	 *
	 * @param value The String replacement value for this rule.
	 */
	void setReplacementValue(String value) {
		// If this is never set, a matching rule also returns null, and callers cannot tell that
		// apart from no match.
		replacementValue = value;
	}
	
	/**
	 * Retrieves the String representation of this Rule.
	 *
	 * @return The String representation for this Rule.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(rootNode.toString());
		// Prints "null" after "=" when no replacement value was set.
		buf.append( "=" ).append(replacementValue);
		return buf.toString();
	}

	//Package default, so other classes in this package can call this method...
	boolean hasKeyword(String keyword){
		return(rootNode.hasKeyword(keyword));
	}//end boolean hasKeyword(keyword)
	
	/**
	 * Checks to see if this rule is true or not.  If
	 * it's true, it returns the replacement value for the rule.  If
	 * it's false, it returns null.
	 *
	 * @param keyword The keyword who's name was given in the status=""
	 *	parameter of the ^DECODE: tag.
	 * @param value The current String value of the field that is
	 * identified by keyword above.  This String value is used
	 * as part of the evaluation.
	 * @param tp The TemplateProcessing object for the current template.
	 * This TemplateProcessing object is used when we find a keyword
	 * in the template tag that is not the same as the keyword
	 * identified.  The TemplateProcessing object is then asked to
	 * provide the current value for this keyword.
	 * @return The replacement value for this rule if the rule
	 * is true.  null is returned if the rule is not true.
	 */
	String checkRule(String keyword, String value, TemplateProcessing tp)
		throws Exception{
		// Exceptions thrown while evaluating any node, including lookups through tp, reach the
		// caller unchanged.
		boolean ruleMatch = rootNode.evaluate(keyword, value, tp);
		if(ruleMatch) {
			return replacementValue;
		}//end if(ruleMatch)
		else {
			return null;		//If no match found, return null...
		}//end else...
	}//end String checkRule(keyword, value);
}//end public class Rule
