package com.milavik.ecomm.util;

import com.milavik.ecomm.web.TemplateProcessing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * One rule is "<conditions>=<replacement>". Conditions are keyword.OP.value joined by & or |,
 * grouped with parentheses. A line ending in & or | continues the conditions. A replacement ending
 * in + continues on the next line.
 */
public class RulesFile {
	// keyword that identifies the string in the file to be replaced
	private static final String Header					= "%PID%";
	// lines considered as blank (basically ignored)
	private static final String BLANK_LINE				= new String();
	// the characters at the beginning of a line that mean the line is a comment
	private static final String[] COMMENTS = {"#", "/"}; 
	// length of operator values - e.g., EQ, NE, GT, LT, GE, LE
	private static final int OPERATOR_LENGTH			= 2;

	// separator for a rule - ex. <keyword>.<operator>.<value>
	static final String RULE_SEP						= ".";
	// separator for a rule and the replacement value
	static final String VALUE_SEP						= "=";

	// valid rule operators
	static final String EQ								= "EQ";
	static final String LT								= "LT";
	static final String GT								= "GT";
	static final String NE								= "NE";
	static final String LE								= "LE";
	static final String GE								= "GE";
	
	// left parenthesis in rule
	static final char LPAREN							= '(';
	// right parenthesis in rule
	static final char RPAREN							= ')';
	// left bracket in rule
	static final char LBRACKET							= '[';
	// right bracket in rule
	static final char RBRACKET							= ']';
	// quote in rule
	static final char QUOTE								= '\"';
	// and separator
	static final char C_AND								= '&';
	// or separator
	static final char C_OR								= '|';
	// replacement value continuation character
	static final String CONTINUATION					= "+";
	
	// valid and separator
	static final String AND								= "&";
	// valid or separator
	static final String OR								= "|";
	// valid and or or separator
	static final String ANDOR							= AND + OR;
	
	// the file path for the rules file
	private String filePath;
	// last time the file was modified
	private long lastModified							= 0;
	// the rules file
	private File rulesFile								= null;
	// the list of rules in the rules file
	private ArrayList rules								= new ArrayList();
	
	// the value to be used in replacing the keyword in the template
	private String replacementValue;
	// the condition keyword, ex. <keyword>.EQ.<value>
	private String condKeyword;
	// the condition operator, i.e. GT, LT, GE, LE, NE, EQ
	private String condOperator;
	// the value to compare the keyword to to see if the condition is true or not
	private String condValue;
	// indicates whether to do an AND or an OR with the next condition in the rule
	// i.e. ...AND.<next condition> or ...OR.<next condition>
	private String condAndOr;
	// the rule being worked with
	private Rule curRule								= null;
	// current working node when parsing rule
	private RuleNode curNode							= null;
	// current node position in the tempNodes list
	private int curNodePos								= 0;
	// keeps the previous working nodes
	// when the current node increases in level, then the parent node is
	// added and it is used as the new parent node. Once the current node
	// level decreases, then the node in the previous position is moved
	// back into the current node and the current node position is
	// decreased
	private ArrayList tempNodes							= new ArrayList();
	// keeps track of the current LPAREN level (i.e., to match
	// parentheses correctly)
	private int lparenLevel								= 0;
	// used to hold the current and/or separator while working with nodes
	// (i.e. the last character on preceding line or the character after
	// the right parenthesis
	private String nodeAndOr;
	// holds whether the replacement value will be continued to the next line in the rules file
	// i.e., are the continuation characters (+) at the end of the line
	private boolean continueValue						= false;
	// holds whether a rule will be continued to the next line in the rules file
	// i.e., does the rule end with an & or a |
	private boolean continueRule						= false;
	// is the current rule invalid
	private boolean invalidRule							= false;
	
	// current line number in the rules file that is being parsed
	private int lineNumber								= 0;

	// last time the file's modified date was checked
	// (see RulesFileCache, RulesFileInterval in milliseconds)
	private long lastChecked							= System.currentTimeMillis();

	/**
	 * The copy shares the File and the Rule objects, because ArrayList.clone is shallow. Parse
	 * state is not copied, and lastChecked restarts at the current time.
	 */
	RulesFile(RulesFile rf) {
		this.filePath = rf.filePath;
		this.rulesFile = rf.rulesFile;
		this.lastModified = rf.lastModified;
		this.rules = (ArrayList)rf.rules.clone();
	}
	
	/**
	 * A missing file raises an Exception. Other errors are printed, and the rules read before the
	 * error are kept.
	 */
	RulesFile(String filePath) throws Exception {
		BufferedReader br = null;
		String ruleLine;
		lineNumber = 0;
		
		try {
			// open the rules file
			br = new BufferedReader( new FileReader( filePath) );
			rulesFile = new File(filePath);
		
			// keep track of the last time the file was modified
			lastModified = rulesFile.lastModified();

			// loop through and read in the rules
			while( null != ( ruleLine = br.readLine() ) ) 
			{
				// Counts every physical line, including ignored ones, so error messages point at
				// the real line.
				lineNumber++;
				// trim any whitespace
				ruleLine = ruleLine.trim();
				
				// ignore blank lines and comments
				if( !ignoreLine(ruleLine) )
				{
					parseRuleLine(ruleLine);
				}

			}

		} catch ( FileNotFoundException ex ) {
			throw new Exception( "Could not not find rules file " + filePath);
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	boolean modified() {
		// File.lastModified returns 0 for a missing file, so deleting the file also counts as
		// modified.
		return lastModified != rulesFile.lastModified();
	}
	
	// Returns an iterator over the rules in the rules file
	// that reference the given keyword
	Iterator getRulesForKeyword( String keyword )
	{
		return new RulesIterator( keyword );
	}

	// Returns an iterator over all the rules in the rules file
	Iterator getAllRules()
	{
		return rules.iterator();
	}

	// prints the rules for the given keyword in the rules file
	public void printRules( String keyword )
	{
		Iterator it;
		
		if( keyword != null ) {
			System.out.println("*** Displaying rules in file " + rulesFile.getName() + " for keyword " + keyword + " ***");
			// get the rules that reference the keyword being processed
			it = getRulesForKeyword(keyword);
		}
		else {
			System.out.println("*** Displaying all rules in rules file " + rulesFile.getName() + "***");
			it = getAllRules();
		}

		while( it.hasNext() ) {	
			System.out.println(it.next());
		}

		System.out.println("*** Done displaying rules file " + rulesFile.getName() + " ***");
	}


	// attempts to find a rule in the given rules file for the keyword and key value 
	// key value may also be a rule for instance UPCACC.EQ.LIPSCRIPT which means the
	// keyword UPCACC must be equal to the value of LIPSCRIPT for the replacement
	// value to be returned
	public String processRules( String keyword, String keyVal, TemplateProcessing tp )
	throws Exception
	{
		Iterator it;
		
		// get the rules that reference the keyword being processed
		if( keyword != null )
			it = getRulesForKeyword(keyword);
		else
			it = getAllRules();

		while( it.hasNext() ) {	
			Rule rule = (Rule) it.next();
			// The first matching rule in file order wins, so rule order in the file matters.
			String repVal = rule.checkRule(keyword, keyVal, tp);
			if( repVal != null )
				return repVal;
		}

		return null;
	}
	
	// ignore blank lines and comments/remarks
	private boolean ignoreLine(String line)
	{
		// if the rule is being continued, don't ignore anything
		if( continueValue )
			return false;
		
		// ignore blank lines
		if( line.equals(BLANK_LINE) )
			return true;
		
		// ignore comment lines
		for( int i = 0; i < COMMENTS.length; i++ ) {
			// A line starting with "#" or "/" is a comment.
			if( line.startsWith(COMMENTS[i]) )
				return true;
		}
		
		// don't ignore line
		return false;
	}
	
	// sets the invalid rule to true and prints an error message
	private void setInvalidRule(String message) {
		System.out.println("Error parsing rules file " + rulesFile.getName() + ", Line " + lineNumber + ": " + message);
		invalidRule = true;
	}
	
	private void parseRuleLine(String line) {	
	
		// does the line end with a & or a |
		if( line.endsWith(AND) || line.endsWith(OR) ) {

			// if not in the middle of creating a rule, then
			// create a new one
			if( !continueRule ) {
				createRule();
			}
			
			// set continueRule to true
			continueRule = true;
			// add conditions to the current node
			parseConditions(line.substring(0, line.length() - 1));
			// record whether conditions are separated by an
			// and or an or for the next line in the rule
			condAndOr = line.substring(line.length() - 1);
	
			return;
		}
				
		// do not start creating a new rule if value is being continued
		if( !continueValue ) {
		
			// only create a new rule if one isn't being worked on
			if( !continueRule ) {
				createRule();
			}
	
			// if continuing a rule from previous line (and not continuing the replacement value)
			// extract the last node position from the list
			if( continueRule && line.startsWith(LPAREN + "") ) {
				// if the line starts with an L Paren character, then
				// get the and/or separator at the end of the previous line
				nodeAndOr = condAndOr;
				condAndOr = null;
			}
			
			// the replacement value part of a rule is separated from the conditions
			// by a value separator char '='
			int valIdx = line.indexOf(VALUE_SEP);
			if( valIdx > -1 ) {
				
				// extract the replacement value
				String conditions = line.substring(0, valIdx);
				replacementValue =  line.substring(valIdx + 1);

				// add conditions to the current node
				parseConditions(conditions);
				
			} else {
				String msg = "RulesFile::parseRuleLine() - Rule " + line + " is invalid. " +
					"The rule will be skipped.";
				setInvalidRule(msg);
				return;
			}
			
		} else {
			// add line to rule and continue parsing rule
			replacementValue += line;
	
		}
		
		// check for continuation of replacementValue
		if( replacementValue.endsWith(CONTINUATION) ) {
			// set continueValue to true
			continueValue = true;
			replacementValue = replacementValue.substring(0,replacementValue.length() - 1);
		} else {
			continueValue = false;
		}
		
		// check for full rule
		if( !continueValue ) {
			
			// check to make sure all left parenthesis have matching right parenthesis
			if( lparenLevel > 0 ) {
				String msg = "RulesFile::parseRuleLine() - Rule with line '" + line +
					"' is missing a matching parenthesis. " +
					"The rule will be skipped.";
				setInvalidRule(msg);
			}
			
			// add rule to the rules collection and set rule variables
			// back to null
			if( !invalidRule ) {
				// set the replacement value
				curRule.setReplacementValue(replacementValue);
				// add the rule to the rules collection
				rules.add(curRule);
			} else {
				curRule = null;
			}
			
			// reset rule variables to null
			resetRuleVars();
		}
		
		// rule no longer being continued
		continueRule = false;
	}

	/**
	 * tempNodes acts as the stack of open groups. Index 0 is always the rule's root, and
	 * curNodePos is the index of the innermost open group.
	 */
	private void createRule() {
		// create a new Rule object and reset
		// the node tracking variables
		ECommDebug.println("Creating new Rule Object");
		curRule = new Rule();
		curNode = curRule.getRootNode();
		curNodePos = 0;
		lparenLevel = 0;
		tempNodes.clear();
		tempNodes.add(curNodePos, curNode);
		
		invalidRule = false;
	}
	
	/**
	 * Only the parse fields are cleared here. The node stack and lparenLevel are reset by
	 * createRule.
	 */
	private void resetRuleVars() {
		ECommDebug.println("Resetting Rule Variables");
		condKeyword = null;
		condOperator = null;
		condValue = null;
		condAndOr = null;
		replacementValue = null;
		nodeAndOr = null;
	}
	
	// parses the condition string which may be continued from previous lines
	// indicated by an ending & or | before an LPAREN
	private void parseConditions(String conds) {
		
		if( invalidRule )
			return;
		
		int numChars = conds.length();
		int curCharPos = 0;
		int nodeStartPos = 0;
		boolean hitRPAREN = false;
		boolean hitLPAREN = false;
		char curChar;
		
		ECommDebug.println("Parsing conditions");
		
		while( curCharPos < numChars  ) {
			curChar = conds.charAt(curCharPos++);
			if( curChar == LPAREN ){

				// Inside a group, the text before a nested "(" belongs to the outer group. The
				// look-back below finds the & or | just before the "(", which becomes the new
				// group's join.
				if( lparenLevel > 0 ) {
					String rz = conds.substring(nodeStartPos, curCharPos - 1); 
					ECommDebug.println("Level > 0 & conditions are: " + rz);
					parseNode(rz.trim());
				 	// look back to figure out which separator is in front of the left paren
					// check to see if it is an & or an | or neither
					int loop = 2;
					// use the node and/or separator as the condition and/or separator
					while( (curCharPos - loop)  != -1 ) {
						char tmpChar = conds.charAt(curCharPos - loop);
						if( tmpChar != ' ' ) {
							if( tmpChar == C_AND ) {
								ECommDebug.println("tmpChar is &");
								nodeAndOr = AND;
								break;
							} else if( tmpChar == C_OR ) { 
								ECommDebug.println("tmpChar is |");
								nodeAndOr = OR;
								break;
							} else { 
								ECommDebug.println("tmpChar is not blank, |, or &");
								nodeAndOr = null;
								break;
							}
						} else {
							// char is blank, continue looking back
							ECommDebug.println("char is blank");
						}
						loop++;
					};
				}

				ECommDebug.println("LPAREN hit, creating new node");
				
				// set condAndOr to null and
				// create a new node, add it to the current node
				// increase the current node position
				// set the current node to be the new node
				// increase the LPAREN level
				// parse everything in the parentheses
				condAndOr = null;
				RuleNode node = new RuleNode(nodeAndOr); 
				curNode.addNode(node);
				tempNodes.add(++curNodePos,node);
				curNode = node;

				// increase the LPAREN level
				lparenLevel++;

				nodeStartPos = curCharPos;
				hitRPAREN = false;
				hitLPAREN = true;
			
			} else if( curChar == RPAREN ) {
				ECommDebug.println("RPAREN hit");
				
				// test to make sure that level of LPARENs in the current rule
				// is equal to the curent node position in the tempNodes list
				if( lparenLevel == curNodePos ) {
					
					String rz = conds.substring(nodeStartPos, curCharPos - 1);
					ECommDebug.println("conditions are: " + rz);
					parseNode(rz.trim());

					// set the current node back to the parent node
					if( curNodePos > 0 ) {
						curNodePos--;
					}
					// decrease LPAREN level
					if( lparenLevel > 0 ) {
						lparenLevel--;
					}
					curNode = (RuleNode) tempNodes.get(curNodePos);
					// reset and/or values
					nodeAndOr = null;
					nodeStartPos = curCharPos;
					hitRPAREN = true;
					hitLPAREN = false;
					
					
				} else {
					String msg = "RulesFile::parseConditions() - Rule with conditions '" + conds +
						"' is missing a matching parenthesis. " +
						"The rule will be skipped.";
					setInvalidRule(msg);
					return;
				}

			} else if( lparenLevel == 0 ) {
				
				// if level is 0
				// if no right paren before the next left paren
				// then parse the part before it as conditions
				int ip = conds.indexOf(RPAREN, curCharPos);
				if( ip > -1 && hitLPAREN ) {
					String msg = "RulesFile::parseConditions() - Rule with conditions '" + conds +
					"' is missing a matching parenthesis. " +
					"The rule will be skipped.";
					setInvalidRule(msg);
					return;
				}
				
				ip = conds.indexOf(LPAREN, curCharPos);
				String rz;
				if( ip == -1 ) {
					rz = conds.substring(curCharPos - 1);
					ECommDebug.println("No more LPARENs, parsing the remainder:\n" + rz );
					// Moves the scan to the end, because the rest of the text has no more groups.
					curCharPos = numChars;
					parseNode(rz.trim());

					// no need to check if a RPAREN follows anywhere - done above
					
				} else {
					// found a left parentheses, so loop back and extract what is before it
					// look back to figure out which separator is in front of the LPAREN
					// check to see if it is an & or an | or neither
					// loop is the number of characters before the ( to look
					int loop = 1;
					ECommDebug.println("Level 0, found an LPAREN");
					rz = null;
					// At top level, the text before "(" is parsed without a trailing & or |, and
					// that operator becomes the group's join. E.g. "A.EQ.1 & (B.EQ.2)" parses
					// A.EQ.1 and opens a group joined by "&".
					while( (ip - loop)  != -1 ) {
						char tmpChar = conds.charAt(ip - loop);
						if( tmpChar != ' ' ) {
							if( tmpChar == C_AND ) {
								ECommDebug.println("tmpChar is &");
								rz = conds.substring(curCharPos - 1, ip - loop);
								// set node and/or to &
								nodeAndOr = AND;
							} else if( tmpChar == C_OR ) { 
								ECommDebug.println("tmpChar is |");
								rz = conds.substring(curCharPos - 1, ip - loop);
								// set node and/or to |
								nodeAndOr = OR;
							} else {
								ECommDebug.println("tmpChar is not blank, |, or &");
								rz = conds.substring(curCharPos - 1, ip);
								// set node and/or to null
								nodeAndOr = null;
							}
							break;
						}
						ECommDebug.println("char is blank");
						loop++;
					};
					// Only blanks before "(": the group gets no join.
					if( (ip - loop) == -1 ) {
						ECommDebug.println("ip - loop = -1");
						// set node and/or to null
						rz = conds.substring(curCharPos - 1, ip);
						nodeAndOr = null;
					}
					ECommDebug.println("Found LPAREN, parsing before LPAREN:");
					ECommDebug.println("conditions are: " + rz);
					parseNode(rz.trim());
					// Points at the "(" so the next loop pass opens the group.
					curCharPos = ip;
				}
			}
		}

		// if the line ends with an & or an |
		// then continue the rule and parse
		// what is before the & or the |
		if( continueRule ) {
			// A line ending inside an open group: its conditions are parsed now, and the group
			// stays open for the next line.
			if( lparenLevel > 0 && !hitRPAREN ) {
				ECommDebug.println("Found LPAREN, but the Line ended with a & or | - conds:");
				ECommDebug.println("    " + conds);
				ECommDebug.println("nodeStartPos = " + nodeStartPos);
				ECommDebug.println("curCharPos = " + curCharPos);
				String rz = conds.substring(nodeStartPos, curCharPos);
				ECommDebug.println("conditions are: " + rz );
				parseNode(rz);
			}
		}
	}
	
	// parses the entire node string passed in and extracts all conditions,
	// will add ands and ors, but will not add lparens and rparens
	private void parseNode(String conds) {
		
		if( invalidRule )
			return;
		
		int numChars = conds.length();
		int curCharPos = 0;
		int condStartPos = 0;
		char curChar;
		
		while( curCharPos < numChars  ) {
			curChar = conds.charAt(curCharPos++);
			if( curChar == C_AND ){

				// and hit
				// parse what is not in quotes until the next and or until the value separator
				if( conds.substring(condStartPos, curCharPos - 1).trim().length() > 0 )
					parseCondition(conds.substring(condStartPos, curCharPos - 1));
				condStartPos = curCharPos;
				// The first condition in a string keeps whatever join was already pending: null at
				// the start of a group, or the operator that ended the previous line.
				condAndOr = "&";
			
			} else if( curChar == C_OR ) {
				
				// or hit
				// parse what is not in quotes until the next and or until the value separator
				if( conds.substring(condStartPos, curCharPos - 1).trim().length() > 0 )
					parseCondition(conds.substring(condStartPos, curCharPos - 1));
				condStartPos = curCharPos;
				condAndOr = "|";
				
			} else if( curChar == QUOTE ) {

				// quote hit
				// advance to the next quote or end of line
				int endQuote = conds.indexOf(QUOTE, curCharPos);
				// An unclosed quote runs to the end of the string; the remainder is parsed below
				// as one condition.
				if( endQuote == -1 ) {
					curCharPos = numChars;
					break;
				}
				curCharPos = endQuote + 1;
				// if not yet at the end of the line, keep scanning
				if( curCharPos < numChars )
					continue;

				// parse this condition
				parseCondition(conds.substring(condStartPos));
				condStartPos = curCharPos;
			}
		}
		if( (condStartPos < curCharPos) && !invalidRule ) {
			parseCondition(conds.substring(condStartPos));
		}
	}
	
	// parses an individual condition setting the keyword, operator (GT, LT, EQ, NE, GE, LE)
	// and keyword value to the appropriate class variables
	private void parseCondition(String cond) {
		
		if( invalidRule )
			return;
		
		boolean error = false;
		int numChars = cond.length();
		int curCharPos = 0;
		int sepPos = 0;
		char curChar;
		
		ECommDebug.println("Parsing condition: " + cond);
		
		try {
			while( curCharPos < numChars && !error ) {
				curChar = cond.charAt(curCharPos);
				int idx;
				
				if( curChar == LBRACKET ) {
					idx = cond.indexOf(RBRACKET, curCharPos);
					if ( idx == -1 ) {
						error = true;
					}
					switch( sepPos ) {
						case 0:
							condKeyword = cond.substring(curCharPos + 1, idx).trim();
							idx = cond.indexOf(RULE_SEP, idx);
							if( idx == -1 ){
								error = true;
							}
							sepPos++;
							break;
						case 2:
							condValue = cond.substring(curCharPos + 1, idx).trim();
							idx = numChars;
							break;
					}
					curCharPos = idx + 1;
				} else {
					idx = cond.indexOf(RULE_SEP, curCharPos);
					if ( idx == -1){
						if( sepPos < 2 )
							error = true;
					}
					switch( sepPos ) {
						case 0:
							condKeyword = cond.substring(curCharPos, idx).trim();
							sepPos++;
							break;
						case 1:
							condOperator = cond.substring(curCharPos, idx).trim();
							sepPos++;
							break;
						case 2:
							condValue = cond.substring(curCharPos, numChars).trim();
							idx = numChars;
							break;
					}
					curCharPos = idx + 1;
				}
			}
		} catch( Exception e ) {
			// Any out-of-range substring from malformed text is treated as an invalid condition,
			// not an exception.
			error = true;
		}
		
		if (ECommDebug.isDebugOn()) {
			System.out.println("     condKeyword: " + condKeyword);
			System.out.println("     condOperator: " + condOperator);
			System.out.println("     condValue: " + condValue);
		}
		// if an error or the keyword or value are null,
		// skip the rule
		if( (error		)	||
			(condKeyword == null)		||
			(condValue == null)		) {
				String msg = "RulesFile::parseCondition() - Condition " + cond +
		    		" is invalid. The rule will be skipped.";
				setInvalidRule(msg);
				return;
		} else { 
			// check to make sure the operator is valid
			if( !validateOperator(condOperator) ) {
				String msg = "RulesFile::parseCondition() - Operator " + condOperator +
				" is invalid. The rule with condition '" + cond + "' will be skipped.";
				setInvalidRule(msg);
				return;
			}
	
			ECommDebug.println("adding condition");
			
			// create a new rule condition node and add it to the current rule node
			curNode.addCondition(condAndOr, condKeyword, condOperator, condValue);
		}
	}
	
	// checks that the operator is one of EQ, GT, LT, NE, LE or GE
	private boolean validateOperator(String oper) {
		if( oper == null )
			return false;
		// Operators are exactly two uppercase letters; case matters, so "eq" is rejected.
		if( oper.length() != OPERATOR_LENGTH )
			return false;
		if( !(oper.equals(EQ)) &&
			!(oper.equals(GT)) &&
			!(oper.equals(LT)) &&
			!(oper.equals(NE)) &&
			!(oper.equals(LE)) &&
			!(oper.equals(GE))   ) {
			return false;
		}
		
		return true;
	}
	
	// Class is returned when we want to search for all the rules in
	// the rules file for given keywords
	private class RulesIterator implements Iterator {
		
		// array of all rules in the current rules file
		Object[] rulesArray;
		int length;
		int curIdx = 0;
		String keyword;
		
		RulesIterator(String keyword) {
			this.keyword = keyword;
			// get an array of all of the rules in the current rules file
			rulesArray = rules.toArray();
			length = rulesArray.length;
		}
	
		public boolean hasNext() {
			// Skips rules that don't reference the keyword. next() relies on this, so call
			// hasNext() before each next().
			while( curIdx < length ) {
				Rule r = (Rule) rulesArray[curIdx];
				if( r.hasKeyword(keyword) ) {
					return true;
				}
				curIdx++;
			}
			
			return false;
		}
	
		public Object next() {
			if( (length == 0) || (curIdx >= length) ) 
				throw new NoSuchElementException();
			return rulesArray[curIdx++];
		}
	
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Read by the rules file cache to decide when to check the file's modified date again.
	 */
	long getLastChecked() {
		return lastChecked;
	}

	void updateLastChecked() {
		this.lastChecked = System.currentTimeMillis();
	}

}
