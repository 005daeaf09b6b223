package com.milavik.ecomm.util;

import com.milavik.ecomm.web.TemplateProcessing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Rule node. Holds a set of rules.
 */
final class RuleNode {
	private static final String HEADER = "$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/RuleNode.java   1.7   25 Sep 2003 14:55:20   user01  $";

	private static final int STRING_COMPARE = 0;
	private static final int NUMERIC_COMPARE = 1;
	private static final int UNKNOWN_COMPARE = -1;

	private String curValue;
	private String curOper;
	private String curTestValue;

	private String nodeAndOr;
	/**
	 * Holds mixed Condition and RuleNode objects; every loop over it tests the type with
	 * instanceof.
	 */
	ArrayList steps;


	/**
	 * Create rule node for an and/or branch.
	 * @param andOr whether or not the branch is an '&' or a '|'.  null for top
	 *  level
	 */
	RuleNode(String andOr) {
		nodeAndOr = andOr;
		steps = new ArrayList();
	}



	void addNode(RuleNode node) {
		steps.add(node);
	}


	/**
	 * Return whether or not this branch uses '&' or
	 *  '|'.  Returns null for top level (only one branch possible).
	 * @return whether or not these branches uses '&' or '|'.
	 */
	String getAndOr() {
		return nodeAndOr;
	}


	/**
	 * Rebuilds the rule text, e.g. steps A.EQ.1 followed by an "&" child holding B.GT.2 and
	 * |C.LT.3 print as A.EQ.1&(B.GT.2|C.LT.3).
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		Iterator it = steps.iterator();
		while(it.hasNext()) {
			Object obj = it.next();
			if(obj instanceof RuleNode) {
				RuleNode rn = (RuleNode) obj;
				if(rn.getAndOr() != null ) {
					buf.append(rn.getAndOr());
				}//end if(rn.getAndOr != null)
				buf.append("(");
				buf.append(rn.toString());
				buf.append(")");
			}//end if(obj instanceof RuleNode)
			else if(obj instanceof Condition) {
				Condition c = (Condition) obj;
				if( c.getAndOr() != null ) {
					buf.append( c.getAndOr() );
				}//end if(c.getAndOr() != null)
				buf.append(c.getKeyword());
				buf.append(".");
				buf.append(c.getOperator());
				buf.append(".");
				buf.append(c.getTestValue());
			}//end if(obj instanceof Condition)
		}//end while it.hasNext()

		return buf.toString();

	}//end public String toString()


	void addCondition(String andOr, String keyword, String oper, String testValue) {
    	steps.add(new Condition(andOr, keyword, oper, testValue));
	}//end void addCondition ()

	/**
	 * Determine if a given keyword is referenced in this rule node.
	 * @param keyword The keyword.
	 */
	boolean hasKeyword(String keyword) {
		// Matches only condition keywords, searching child nodes recursively. Test values that
		// name other keywords are not matched.
		Iterator it = steps.iterator();
		while(it.hasNext()) {
			Object obj = it.next();
			if(obj instanceof RuleNode) {
				RuleNode node = (RuleNode) obj;
				if(node.hasKeyword(keyword)) {
					return true;
				}//end if(...hasKeyword(keyword))
			}//end if(obj is-a RuleNode)
			else if( obj instanceof Condition ) {
				//check each condition for a match based on
				//the keyword...
				Condition c = (Condition) obj;
				if(c.getKeyword().equals(keyword)) {
					return true;
				}//end if(c.getKeyword().equals(keyword))
			}//end else if obj is-a Condition
		}//end while(it.hasNext())

		return false;
	}//end boolean hasKeyword (keyword)



	/**
	 * Starts from false. A step is evaluated when it has no join, or when it is "&" and the result
	 * so far is true, or "|" and the result so far is false. A skipped "&" moves on to the next
	 * step, but a skipped "|" ends the loop. So for A|B&C with A true, the result is true and B
	 * and C are never read.
	 */
	boolean evaluate(String keyword, String value, TemplateProcessing tp)
			throws Exception{
		boolean condFlag = false;

		Iterator it = steps.iterator();

		while(it.hasNext()) {
			Object obj = it.next();
			if(obj instanceof RuleNode) {
				RuleNode node = (RuleNode) obj;
				String andOr = node.getAndOr();
				if((andOr == null)
				  || ((!andOr.equals("&") || condFlag)
				  && (!andOr.equals("|") || !condFlag))) {
					// A child node's result replaces the running result; it is not combined with
					// it.
					condFlag = node.evaluate(keyword, value, tp);
				}//end if(...)
				else if(andOr.equals("&")) {
					continue;
				}//end else if(andOr.equals("&"))
				else {
					break;
				}//end else...
			}//end if(obj instanceof RuleNode)
			else if( obj instanceof Condition ) {
			  	//check each condition for a match based on
			  	//the keyword...
			  	Condition c = (Condition) obj;
				String andOr = c.getAndOr();
				if((andOr == null)
				  || ((!andOr.equals("&") || condFlag)
				  && (!andOr.equals("|") || !condFlag))) {
					int type = determineSearchType(c, keyword, value, tp);
					if(type == STRING_COMPARE) {
						// curValue, curTestValue and curOper are instance fields set by
						// determineSearchType. One node must therefore not be evaluated by two
						// threads at once.
						condFlag = stringCompare(curValue, curTestValue, curOper);
					}//end if(type == STRING_COMPARE)
					else if(type == NUMERIC_COMPARE) {
						condFlag = numericCompare(curValue, curTestValue, curOper);
					}//end else if(type == NUMERIC_COMPARE)
					else {
						// A missing value on either side makes the condition false, even for NE.
						condFlag = false;
					}//end else...
			  	}//end if(...)
			  	else if(andOr.equals("&")) {
			  		continue;
			  	}//end else if(andOr.equals("&"))
			  	else {
			  		break; //*** break ***
			  	}//end else...
			}//end else if obj is-a Condition
		}//end while(it.hasNext())

		return condFlag;
	}//end boolean evaluate()



	private int determineSearchType(Condition c,
			String keyword, String value,
			TemplateProcessing tp) throws Exception{
		int type=UNKNOWN_COMPARE;

		//Determine if we're checking a supplied key value or
		//if we need to ask the TemplateProcessing object(tp)
		//about the current value of the keyword that we're checking...
		if(keyword != null && keyword.equals(c.getKeyword())) {
			curValue = value;
		}//end if(keyword.equals(c.getKeyword()))
		else {
			if(c.getKeyword().startsWith("REPEATFIELD:")){
				curValue = getRepeatValue(c.getKeyword(), tp);
			}else{
				curValue = tp.getValue(c.getKeyword());
			}//end else (ref. REPEATFIELD)

			if (curValue != null)
				curValue = curValue.trim();
		}//end else...

		curOper = c.getOperator();

		//Get the test value...
		String tmpTestVal = c.getTestValue();
		// A quoted literal keeps the text between the first quote and the last quote, untrimmed:
		// "\"12\"" gives 12. With no closing quote, everything after the opening quote is kept.
		if(tmpTestVal.startsWith("\""))		//Literal rule value...
		{
			int lastQuote = tmpTestVal.lastIndexOf("\"");
			if(lastQuote <= 0)
			{
				curTestValue = tmpTestVal.substring(1);
			}//end if(lastQuote <= 0)
			else
			{
				curTestValue = tmpTestVal.substring(1, lastQuote);
			}//end else...
		}//end if(tmpTestVal.startsWith("\""))
		else
		{
			//We must remotely check for the keyword in the TemplateProcessing
			//object...
			if(tmpTestVal.startsWith("REPEATFIELD:")){
				curTestValue = getRepeatValue(tmpTestVal, tp);
			}else{
				curTestValue = tp.getValue(tmpTestVal);
			}//end else (ref. REPEATFIELD)

			if (curTestValue != null)
				curTestValue = curTestValue.trim();
		}//end else...

		//Either search type could be correct!  We need to determine
		//the search type first... see if the values are numeric...
		if(curValue != null && curTestValue != null) {
			// The type is decided only by the test value. If the value side is not numeric,
			// numericCompare handles the parse failure.
			try {
				new java.math.BigDecimal(curTestValue);
				type = NUMERIC_COMPARE;
			}//end try
			catch(Exception e) {
				type = STRING_COMPARE;
			}//end catch(Exception e)
		}//end if(curValue != null && curTestValue != null)
		else {
			type = UNKNOWN_COMPARE;
		}//end else...

		return type;
	}//end private determineSearchType()
	
	private String getRepeatValue(String keyword, TemplateProcessing tp)throws Exception{
		try{
			// Expects REPEATFIELD:RECORDID:KEYWORD. Tokens after the third are ignored, and fewer
			// than three raise an Exception.
			StringTokenizer strTok = new StringTokenizer(keyword, ":");
			strTok.nextToken();	//Skip the REPEATFIELD prefix.
			String repeatRecId = strTok.nextToken();
			String repeatKeyword = strTok.nextToken();
			return tp.getRepeatValue(repeatRecId, repeatKeyword);
		}catch(NoSuchElementException nsee){
			throw new Exception("Invalid format of the REPEATFIELD: keyword. " +
				"Format is ^REPEATFIELD:RECORDID:KEYWORD^.");
		}//end try catch
	}//end private String getRepeatValue(keyword)
	
	private boolean stringCompare(String value, String testValue, String oper) {
		boolean match = false;
		// Lexicographic and case-sensitive. An unknown operator never matches.
		int cmp = value.compareTo(testValue);
		//Find out how the values compare based upon the rule operator...
		if(oper.equals("EQ") && cmp == 0) {
			match = true;
		}//end if(oper.equals("EQ") && cmp == 0)
		else if(oper.equals("GT") && cmp > 0) {
			match = true;
		}//end else if(oper.equals("GT") && cmp > 0)
		else if(oper.equals("LT") && cmp < 0) {
			match = true;
		}//end else if(oper.equals("LT") && cmp < 0)
		else if(oper.equals("NE") && cmp != 0) {
			match = true;
		}//end else if(oper.equals("NE") && cmp != 0)
		else if(oper.equals("GE") && cmp >= 0) {
			match = true;
		}//end else if(oper.equals("GE") && cmp >= 0)
		else if(oper.equals("LE") && cmp <= 0) {
			match = true;
		}//end else if(oper.equals("LE") && cmp <= 0)

		return match;
	}//end private boolean stringCompare()


	/**
	 * Compares two numbers and returns if the comparison
	 *  is true or not.
	 * @param value The first value (usually, the value
	 *  from the template).
	 * @param testValue The second value (usually from the
	 *  rule file).
	 * @param oper The comparison operator (EQ, NE, etc.)
	 * @return Whether the comparison is true.
	 */
	private boolean numericCompare(String value, String testValue, String oper) {
		boolean match = false;

		BigDecimal fVal;
		BigDecimal fRule;

		try {
			fVal = new BigDecimal(value);
			fRule = new BigDecimal(testValue);
		}//end try
		catch(NumberFormatException e) {
			//Non valid values cannot be compared... they will
			//always fail if the operator is EQ, GT, GE, LT, LE...
			FrameworkLogger.debugPrintln("RuleNode - NumberFormatException occurred");
			// Unparseable numbers match only NE, e.g. value "abc" against test "5".
			if(oper.equals("NE")) {
				return true;
			}//end if(oper.equals("NE"))
			else {
				return false;
			}//end else...
		}//end catch(NumberFormatException e)

		// BigDecimal.compareTo ignores scale, so "1.0" EQ "1" is true.
		int cmp = fVal.compareTo(fRule);

		//Find out how the values compare based upon the rule operator...
		if(oper.equals("EQ") && cmp == 0) {
			match = true;
		}//end if(oper.equals("EQ") && cmp == 0)
		else if(oper.equals("GT") && cmp > 0) {
			match = true;
		}//end else if(oper.equals("GT") && cmp > 0)
		else if(oper.equals("LT") && cmp < 0) {
			match = true;
		}//end else if(oper.equals("LT") && cmp < 0)
		else if(oper.equals("NE") && cmp != 0) {
			match = true;
		}//end else if(oper.equals("NE") && cmp != 0)
		else if(oper.equals("GE") && cmp >= 0) {
			match = true;
		}//end else if(oper.equals("GE") && cmp >= 0)
		else if(oper.equals("LE") && cmp <= 0) {
			match = true;
		}//end else if(oper.equals("LE") && cmp <= 0)

		return match;
	}//end private boolean numericCompare()


	/**
	 * A value in this Rule node.
	 */
	private static class Condition {
		/**
		 * "&", or "|"
		 */
		private String andOr;
		private String keyword;
		private String oper;
		private String testValue;

		private Condition(String andOr, String keyword, String oper,
				String testValue) {
			this.andOr = andOr;
			this.keyword = keyword;
			this.oper = oper;
			this.testValue = testValue;
		}//end private Condition()

		private String getAndOr() {
			return andOr;
		}//end private String getAndOr()

		private String getKeyword() {
			return keyword;
		}//end private String getKeyword()

		private String getOperator() {
			return oper;
		}//end private String geOperator()

		private String getTestValue() {
			return testValue;
		}//end private String getTestValue()

	}//end private static class Condition
}//end final class RuleNode extends Object
