package com.milavik.ecomm.web;

import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommResources;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.FrameworkLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Copies a template line by line to the writer, replacing text between a pair of delimiter
 * characters with its value. When the first such keyword on a line is a directive (IF, REPEAT,
 * INCLUDE and the like), it controls the output instead.
 */
public class TemplateParser
{

    public static final String Header = "%PID%";

    /**
     * Delimiter used when no other delimiter is configured.
     */
    private static final char DEFAULT_DELIMITER = '^';

    /**
     * Delimiter used to surround keywords in the data file, can be redefined
     * through a JVM property or on the first (comment) line of a template.
     */
    private char delimiter = DEFAULT_DELIMITER;
    /**
     * Separator between the the keyword name and the data for a keyword
     * directive
     */
    private static final char SEPARATOR = ':';
    /**
     * Conditional directive that is the start of a if/end block.
     */
    private static final String DIR_IF = "IF";
    /**
     * Conditional directive that is part of an if/else/end block.
     */
    private static final String DIR_ELSE = "ELSE";
    /**
     * Conditional directive that is part of an if/elseif/end block.
     */
    private static final String DIR_ELSEIF = "ELSEIF";
    /**
     * Directive that terminates an if/end block.
     */
    private static final String DIR_ENDIF = "ENDIF";
    /**
     * Repeat directive that is the start of a repeat/endrepeat block.
     */
    private static final String DIR_REPEAT = "REPEAT";
    /**
     * Directive that terminates a repeat/endrepeat block.
     */
    private static final String DIR_ENDREPEAT = "ENDREPEAT";
    /**
     * Keyword prefix for a repeat value within a repeat/endrepeat block.
     */
    private static final String REPEAT_FIELD = "REPEATFIELD:";
    /**
     * Conditional directive that also performs a logical AND.
     */
    private static final String TOKEN_AND = "AND";
    /**
     * Conditional directive that also performs a logical OR.
     */
    private static final String TOKEN_OR = "OR";
    /**
     * A keyword that represents the literal default fill-in screen.
     * This screen should be the same one used as the main input
     * screen.  It will allow the web developer to make small visual
     * changes to the "active" screen, without having to create a
     * second "dummy" screen simply for a preview function.
     */
    private static final String FILLIN = "FILLIN";
    /**
     * A keyword to include another template file into the output screen
     */
    private static final String INCLUDE = "INCLUDE";
    /**
     * Make the values that are part of a parm be substituted prior to opening
     * the include file.
     */
    private static final String IMPORT = "IMPORT";

    /**
     * These prefixes are matched against the whole keyword text, separator included.
     */
    private static final String VALUE = "VALUE:";
    private static final String RECORDSEXIST = "RECORDSEXIST:";
    private static final String INTERVAL = "INTERVAL:";
    private static final String ADDKEYWORD = "ADDKEYWORD:";

    private static final String DELIMITER_KEY = "TemplateParser.delimiter";

    /**
     * The directive to be used as the start of a repeat.
     */
    private String D_REPEAT_S = delimiter + DIR_REPEAT + SEPARATOR;

    /**
     * The directive to be used as the end of a repeat.
     */
    private String D_ENDREPEAT_D = delimiter + DIR_ENDREPEAT + delimiter;

    /**
     * The state(s) of any conditional directives such as if's and repeats
     */
    private Stack states;

    /**
     * Flag that tells us if we are in the middle of a bypassed section
     */
    private boolean displayable;

    private boolean trim;

    /**
     * Nesting depth counter for nested parsers
     */
    private int nested;

    /**
     * Local keyword/value pairs.
     */
    private Properties values;

    private HashMap keywordMap = new HashMap();

    /**
     * The Template file containing the keywords
     */
    private BufferedReader dataIn;

    /**
     * The output writer.
     */
    private PrintWriter dataOut;

    /**
     * Reference to the TemplateProcessing object.
     */
    private TemplateProcessing fanProcessor;

    /**
     * Default constructor.
     */
    private TemplateParser()
    {
        String temp = null;

        try
        {
            // If the setting cannot be read, keyword values are trimmed.
            trim = !ECommLoader.getAppConfigBooleanValue("NoTrimKeywordValue");
        }
        catch (Exception e)
        {
            trim = true;
        }

        try
        {
            // The system property is consulted only when the JVM global lookup throws, not when it
            // returns null.
            temp = ECommLoader.getJVMGlobalProp(DELIMITER_KEY); //$NON-NLS-1$
            if (temp != null && temp.trim().length() > 0)
            {
                delimiter = temp.charAt(0);
            }

        }
        catch (Exception e)
        {
            temp = System.getProperty(DELIMITER_KEY); //$NON-NLS-1$
            if (temp != null && temp.trim().length() > 0)
            {
                delimiter = temp.charAt(0);
            }
        }




        // The delimiter may not be ':' because ':' separates a directive name from its parameters.
        if (delimiter == SEPARATOR)
        {
            FrameworkLogger.println("Value for " + DELIMITER_KEY + " can not be equal to " + SEPARATOR + ".  Using the default delimiter " + DEFAULT_DELIMITER + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            delimiter = DEFAULT_DELIMITER;
        }

        // These markers are built from the delimiter, so they must be rebuilt whenever the
        // delimiter changes.
        D_REPEAT_S = delimiter + DIR_REPEAT + SEPARATOR;
        D_ENDREPEAT_D = delimiter + DIR_ENDREPEAT + delimiter;
    }

    /**
     * Constructor used by the outermost Parser
     */
    public TemplateParser(TemplateProcessing ftp)
    {
        this();
        states = new Stack();
        displayable = true;
        nested = 0;
        fanProcessor = ftp;
        values = new Properties();
    }

    /**
     * Constructor for use by nested parsers
     */
    public TemplateParser(TemplateProcessing ftp, Stack states, boolean displayable, int nested)
    {
        this();
        this.states = states;
        this.displayable = displayable;
        this.nested = nested;
        fanProcessor = ftp;
    }

    /**
     * Constructor for use by nested parsers
     */
    public TemplateParser(TemplateProcessing ftp, Stack states, Properties values, boolean displayable, int nested)
    {
        this();
        this.states      = states;
        this.displayable = displayable;
        this.nested      = nested;
        this.values      = values;
        this.fanProcessor    = ftp;
    }

    /**
     * The caller's delimiter is passed on so that a delimiter redefined on a template's first line
     * also applies inside REPEAT bodies.
     */
    private TemplateParser(TemplateProcessing ftp, Stack states, Properties values, boolean displayable, int nested, char delimiter)
    {
        this(ftp, states, values, displayable, nested);
        this.delimiter = delimiter;
        D_REPEAT_S = delimiter + DIR_REPEAT + SEPARATOR;
        D_ENDREPEAT_D = delimiter + DIR_ENDREPEAT + delimiter;
    }

    /**
     * Constructor for a top level parser sharing the given keyword values
     */
    public TemplateParser(TemplateProcessing ftp, Properties values)
    {
        // The values are shared, so names set with VALUE: in an included file stay visible to the
        // file that included it.
        this();
        states = new Stack();
        displayable = true;
        nested = 0;
        fanProcessor = ftp;
        this.values = values;
    }

    /**
     * The main entry point to the Template file parser
     * @param br the Template file
     * @param pw the output writer
     */
    public void parse(BufferedReader br, PrintWriter pw) throws DSTException
    {
        try
        {
            dataIn = br;
            dataOut = pw;
            String templateString = dataIn.readLine();

            // A comment on the first line may redefine the delimiter
            if (templateString != null && commentLine(templateString))
            {
            	checkDelimiter(templateString);
            }

            while (templateString != null)
            {
                // Any line containing "<!---" is dropped from the output entirely.
                if (!commentLine(templateString))
                {


                    // Visibility is recomputed for every line from the innermost open block, so
                    // text after ENDIF shows again.
                    if (states.empty() == true)
                    {
                        displayable = true;
                    }
                    else
                    {
                        displayable = !((ParseState)states.peek()).skippingLines();
                    }

                    parseLine(templateString);
                }
                templateString = dataIn.readLine();
            }

            //Check for IF with out ENDIF, with nesting depth takin into consideration
            if (nested == 0 && states.empty() == false)
            {
                ParseState ps = (ParseState) states.pop();

                // state 0 is an IF block
                if (ps.getState() == 0)
                    throw new DSTException(3, "Invalid template file, unmatched IF");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every failure, including template syntax errors, reaches the caller as DSTException
            // code 1.
            throw new DSTException(1, e.getMessage());
        }
    }

    /**
     * Parsing the line
     * @param line
     */
    private void parseLine(String line) throws Exception
    {
        int currentPosition = 0;

        // check for keywords
        int startPosition = line.indexOf(delimiter, currentPosition);
        if (startPosition == -1)
        {
            // no keywords, write line as entered (possibly need to remove the
            // substitution characters
            if (displayable)
                dataOut.println(line);
        }
        else
        {
            // found a keyword, parse the string
            StringBuffer buffer = new StringBuffer(line.length());
            String keywordValue = null;
            boolean firstKeyword = true;

            while (startPosition != -1)
            {
                // A keyword must close on the same line, otherwise the whole template fails.
                int endPosition = line.indexOf(delimiter, startPosition + 1);
                if (endPosition == -1)
                {
                    throw new DSTException(3, "Invalid template file, unmatched " + delimiter + ".");
                }
                String keyword = line.substring(startPosition + 1, endPosition);

                // Only the first keyword on a line can be a directive. When it is, the rest of the
                // line, including any text around it, is not written.
                if (firstKeyword)
                {
                    firstKeyword = false;
                    if (evaluateDirective(keyword) == true)
                        return;
                }

                if (currentPosition < startPosition)
                    buffer.append(line.substring(currentPosition, startPosition));

                // Special checker for the simple repeat fields
                if (keyword.startsWith(REPEAT_FIELD))
                {
                    // The form is REPEATFIELD:record:field. For example, "REPEATFIELD:ORD:QTY"
                    // gives record "ORD" and field "QTY".
                    int pos = keyword.indexOf(SEPARATOR, REPEAT_FIELD.length());
                    if (-1 == pos)
                        throw new DSTException(3, "Invalid template file, Invalid " + REPEAT_FIELD + " " + keyword);
                    String repeatRecord = keyword.substring(REPEAT_FIELD.length(), pos);
                    pos++;
                    keyword = keyword.substring(pos, keyword.length());
                    if (displayable)
                        keywordValue = fanProcessor.getRepeatValue(repeatRecord, keyword);
                    else
                        keywordValue = "";
                }
                else if (keyword.startsWith(VALUE))
                {
                    // The form is VALUE:tag=data. The value is stored even inside a hidden block,
                    // and nothing is written in its place.
                    int pEq = keyword.indexOf('=', VALUE.length());
                    if (-1 == pEq)
                        throw new DSTException(3, "Invalid template file, Invalid " + VALUE + " " + keyword);
                    String tag = keyword.substring(VALUE.length(), pEq);
                    String data = keyword.substring(pEq + 1);
                    values.put(tag, data);
                    keywordValue = "";
                }
                //
                // First check locally to see if the keyword value has been given
                // Then, check the keywords added with ADDKEYWORD.
                // Then call out to fanProcessor to get the value from the context
                //
                else if (displayable)
                {
                    // Lookup order is local VALUE: pairs, then ADDKEYWORD entries of this parser,
                    // then the processor.
                    keywordValue = values.getProperty(keyword);
                    if (keywordValue == null) keywordValue = (String)keywordMap.get(keyword);
                    if (keywordValue == null) keywordValue = fanProcessor.getValue(keyword);
                }
                else
                {
                    keywordValue = "";
                }

                // An unresolved keyword is written inline as an error text rather than failing the
                // parse.
                if (keywordValue == null)
                {
                    buffer.append(getErrorMessage(keyword));
                }
                else if (trim)
                    buffer.append(keywordValue.trim());
                else
                    buffer.append(keywordValue);

                //Set currentPosition to the position after the second delim
                currentPosition = endPosition + 1;

                startPosition = line.indexOf(delimiter, currentPosition);
            }

            // Insert any trailing string.
            buffer.append(line.substring(currentPosition, line.length()));

            if (displayable)
                dataOut.println(buffer);
        }
    }

    /**
     * Method that will get an errMsg from app properties.  The text of the msg
     * is replaced with the current keyword, if found.
     * @param keyword
     * @return String
     */
    private String getErrorMessage(String keyword)
    {
        String keywordErrorReplacement = null;

        try
        {
            try
            {
                // The client configuration is tried first, and the application configuration only
                // when that throws DSTException. Any other failure leaves null and the built-in
                // message is used.
                keywordErrorReplacement = ECommResources.getClientCfg().getCfgData("KeywordErrorReplacement");
            }
            catch (DSTException e)
            {
                keywordErrorReplacement = ECommResources.getAppCfg().getValue("KeywordErrorReplacement");
            }

        }
        catch (Exception e)
        {
        }

        return getReplacement(keywordErrorReplacement, keyword);
    }

    /**
     * Method will be called to process messages retrieved from the configs.
     * @param keywordErrorReplacement
     * @param keyword
     * @return String
     */
    private String getReplacement(String keywordErrorReplacement, String keyword)
    {
        final String KEYWORD = "%keyword%";

        if (keywordErrorReplacement == null)
            return "Value for keyword " + delimiter + keyword + delimiter + " was not found";
        else
            return keywordErrorReplacement.replace(KEYWORD, delimiter + keyword + delimiter);
    }


    private void checkDelimiter(String line)
    {
		int index;
		if ((index = line.indexOf(DELIMITER_KEY)) > -1)
		{
			char temp;
			try
		    {
				// Takes the character one position after the property name. In
				// "TemplateParser.delimiter=~" this is '~'. If the name ends the line, the current
				// delimiter is kept.
				temp = line.charAt(index + DELIMITER_KEY.length() + 1);
    			if (temp==SEPARATOR)
    			{
    				 FrameworkLogger.println("Value for " + DELIMITER_KEY + " can not be equal to " + SEPARATOR + ".  Using the current delimiter " + delimiter + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    			     temp = delimiter;
    			}

    		}
    		catch (Exception e)
    		{
    			FrameworkLogger.println("Delimiter character not found continuing with delimiter " + delimiter +"."); 
    			temp = delimiter;
    		}


    		delimiter = temp;
    		D_REPEAT_S = delimiter + DIR_REPEAT + SEPARATOR;
    		D_ENDREPEAT_D = delimiter + DIR_ENDREPEAT + delimiter;
 		}
 	}
 	
    /**
     * Identifies Templates comment line
     *
     * @param line
     * @return boolean
     */
    private boolean commentLine(String line)
    {
        return (line.indexOf("<!---") == -1 ? false : true);
    }

    /**
     * Check for a Template file directive and perform the desired action.
     * @param keyword
     * @return true if the directive was followed and the parsing is finished,
     * false if no directive was found.
     */
    private boolean evaluateDirective(String keyword) throws Exception
    {
        String tmp;
        String parms;
        // The name ends at the first ':'. "IF:A AND B" gives name "IF" and parameters "A AND B".
        // Without a ':' the parameters are null.
        int pos = keyword.indexOf(SEPARATOR);
        if (-1 == pos)
        {
            tmp = keyword;
            parms = null;
        }
        else
        {
            tmp = keyword.substring(0, pos);
            parms = keyword.substring(pos + 1, keyword.length());
        }


        if (tmp.equals(DIR_IF))
            processIF(parms);
        else if (tmp.equals(DIR_ELSE))
            processELSE();
        else if (tmp.equals(DIR_ELSEIF))
            processELSEIF(parms);
        else if (tmp.equals(DIR_ENDIF))
            processENDIF();
        else if (tmp.equals(DIR_REPEAT))
            processREPEAT(parms);
        else if (tmp.equals(FILLIN))
            processFILLIN();
        else if (tmp.equals(INCLUDE))
        {
            if (displayable)
                processINCLUDE(parms);
        }
        else if (tmp.equals(IMPORT))
        {
            if (displayable)
            {
                parms = tokenizeParms(parms);
                processINCLUDE(parms);
            }
        }
        else if (keyword.startsWith(ADDKEYWORD))
        {
            pos = keyword.indexOf(SEPARATOR, ADDKEYWORD.length());
            if (pos == -1)
                throw new DSTException(3, "Invalid template file, Invalid " + ADDKEYWORD + " " + keyword);
            String key =keyword.substring(ADDKEYWORD.length(),pos);
            String value = keyword.substring(pos+1);
            keywordMap.put(key, value);
        }
        else
        {
            // Not a directive, so the line is handled as ordinary text with keywords.
            return false;
        }
        return true;
    }

    private void processIF(String parms)
    {
        boolean conditionVal = false;
        // State 0 marks an IF block. printStates and processENDIF rely on this value.
        ParseState ps = new ParseState(0);

        if (displayable)
        {
            conditionVal = evaluateConditional(parms, fanProcessor);
            if (conditionVal)
            {
                ps.setSkipLines(false);
                ps.setConditionMet(true);
            }
            else
            {
                //If parent has met condition and is displayable
                //But this block has not met the condition,
                //Then set ConditionHasBeenMet to true
                if (states.empty() == false)
                {
                    ParseState psPrev = (ParseState) states.peek();
                    // Marking the block as met when its parent is hidden keeps later ELSE and
                    // ELSEIF branches hidden as well.
                    if (psPrev.skippingLines() == true)
                    {
                        ps.setConditionMet(true);
                    }
                }

                ps.setSkipLines(true);
            }
        }
        else
        {
            // Inside a hidden block the condition is not evaluated. The block is marked as met, so
            // no ELSE or ELSEIF can make it visible.
            ps.setSkipLines(true);
            ps.setConditionMet(true);
        }
        states.push(ps);
    }

    private void processENDIF() throws DSTException
    {
        if (states.empty())
            throw new DSTException(3, "Invalid template file, extraneous ENDIF");

        ParseState ps = (ParseState)states.peek();
        // ENDIF must close an IF that is on top of the stack.
        if (ps.getState() != 0)
            throw new DSTException(3, "Invalid template file,  ENDIF encountered within other state");
        states.pop();
    }

    /**
     * Perform a simple state transition and resume the parse.
     */
    private void processELSE() throws DSTException
    {
        if (states.empty())
            throw new DSTException(3, "Invalid template file, extraneous ELSE");

        ParseState ps = (ParseState)states.peek();
        // Once any branch has been shown, or the block was hidden from the start, ELSE stays
        // hidden. Otherwise the ELSE branch is shown.
        if (ps.conditionHasBeenMet())
        {
            ps = (ParseState) states.pop();
            ps.setSkipLines(true);
            states.push(ps);
        }
        else
        {
            ps = (ParseState) states.pop();
            ps.setSkipLines(false);
            ps.setConditionMet(true);
            states.push(ps);
        }
    }

    /**
     * Perform a simple state transition and resume the parse.
     */
    private void processELSEIF(String parms) throws DSTException
    {
        if (states.empty())
            throw new DSTException(3, "Invalid template file, extraneous ELSEIF");

        ParseState ps = (ParseState)states.peek();

        //Condition has already been met
        if (ps.conditionHasBeenMet())
        {
            ps = (ParseState) states.pop();
            ps.setSkipLines(true);
            states.push(ps);
        }
        else
        {
            // A false ELSEIF leaves the block as it was, still skipping and not yet met, so a
            // later ELSE or ELSEIF can still apply.
            if (evaluateConditional(parms, fanProcessor))
            {
                ps = (ParseState) states.pop();
                ps.setConditionMet(true);
                ps.setSkipLines(false);
                states.push(ps);
            }
        }
    }

    /**
     * Evaluate a conditional and return the results.
     * @param conditional
     * @param fanProcessor
     * @return results
     */
    public static boolean evaluateConditional(String conditional, TemplateProcessing fanProcessor)
    {
        boolean firstToken = true;
        boolean conditionalToken = true;
        boolean results = false;
        boolean leftSide = false;
        boolean rightSide = false;
        boolean logicalAnd = false;
        boolean processAsNot = false;
        int index = -1;

        // Operands and operators alternate, separated by spaces, and are combined left to right
        // with no precedence. "A OR B AND !C" means ((A or B) and not C). Any operator word other
        // than AND acts as OR. An empty condition gives false.
        StringTokenizer st = new StringTokenizer(conditional.trim(), " ", false);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            if (conditionalToken)
            {
                if ('!' == token.charAt(0))
                {
                    processAsNot = true;
                    token = token.substring(1, token.length());
                }
                else
                {
                    processAsNot = false;
                }

                if (token.startsWith(RECORDSEXIST))
                {
                    // special expression to handle the number of records returned
                    String parms = token.substring(RECORDSEXIST.length(), token.length());
                    // RECORDSEXIST:record is true when the processor reports at least one record.
                    if (fanProcessor.getTotalRepeatCount(parms) > 0)
                        results = true;
                    else
                        results = false;
                }
                else if (token.startsWith(INTERVAL))
                {
                    // special expression to indicate that the current key can
                    //     be divided by the interval with no remainder
                    String parms = token.substring(INTERVAL.length(), token.length());
                    index = parms.indexOf(SEPARATOR);
                    if (-1 != index)
                    {
                        String recordIdentifier = parms.substring(0, index);
                        // INTERVAL:record:n needs an integer n, otherwise NumberFormatException is
                        // thrown. When the ':' is missing, the result is false.
                        int interval = Integer.parseInt(parms.substring(index + 1, parms.length()));
                        results = fanProcessor.checkRepeatInterval(recordIdentifier, interval);
                    }
                    else
                    {
                        results = false;
                    }
                }
                else
                {
                    //   This is where conditionIsTrue gets called
                    results = fanProcessor.conditionIsTrue(token);
                }

                if (processAsNot)
                    results = !results;

                if (firstToken)
                {
                    firstToken = false;
                    leftSide = results;
                }
                else
                {
                    rightSide = results;
                    if (logicalAnd)
                        results = leftSide && rightSide;
                    else
                        results = leftSide || rightSide;

                    leftSide = results;
                }
                conditionalToken = false;
            }
            else
            {
                // It's not a conditionalToken.  Check to see if it's an AND,
                //    we default to OR
                if (token.equals(TOKEN_AND))
                {
                    logicalAnd = true;
                }
                else
                {
                    logicalAnd = false;
                }
                conditionalToken = true;
            }
        }
        return results;
    }

    /**
     * Process a repeat directive.  Loop while reading and parsing the template
     * file.  We are sure to recognize any nested repeat blocks.
     * @param recordIdentifier
     */

    private void processREPEAT(String recordIdentifier) throws Exception
    {
        // Collect the list of repeatable lines.
        ArrayList list = new ArrayList();
        // The depth counts REPEAT starts inside the body, so nested blocks stay in the body and
        // only the matching ENDREPEAT ends it.
        int repeatDepth = 1;
        // begin the loop
        boolean process = true;
        while (process)
        {
            String line = dataIn.readLine();
            // Lines are consumed even when hidden, so the body is skipped as a whole. Reaching end
            // of file first is an error.
            if (line == null)
                throw new DSTException(3, "Invalid template file, directive " + D_ENDREPEAT_D + " is missing for record identifier " + recordIdentifier + ".");
            if (line.indexOf(D_REPEAT_S) != -1)
                repeatDepth++;
            // The line holding the closing ENDREPEAT is consumed and never written.
            if (line.indexOf(D_ENDREPEAT_D) != -1)
                if (--repeatDepth == 0)
                    break;
            if (displayable)
                list.add(line);
        }

        if (displayable)
        {
            // copy all of the working data structures into a nested parser
            nested++;
            // The inner parser shares the states and values, and a nonzero depth stops it from
            // checking for an open IF after each pass.
            TemplateParser tp = new TemplateParser(fanProcessor, states, values, displayable, nested, delimiter);
            // the reader to traverse each of the repeatable lines
            BufferedReader reader = new BufferedListReader(list);
            //we needed to remember states in case there were nested if's and repeats

            // while there are more records, recurse using the same
            //    local variables and a modified parser
            while (fanProcessor.recordIsAvailable(recordIdentifier))
            {
                tp.parse(reader, dataOut);
                // The same collected lines are parsed once for each record, starting again from
                // the first line each time.
                reader.reset();
            }
        }
    }

    /**
     * Process the to child screen portion of the parse.  Get the target
     * screen name from the master screen and then imply the file extension.
     * Look in the appropriate directory to load this child screen.
     * Parse it, finishing off the screen
     */
    private void processFILLIN() throws Exception
    {
        // get the name of the screen to fill
        String scr = fanProcessor.getScreen();
        // by contract, the screens should all reside in the same folder
        //      as the master screen
        String path = fanProcessor.getBasePath();
        try
        {
            // open the template file
            FileReader fr = new FileReader(path + "/" + scr + ".fil");
            // The screen file is base path, "/", screen name, ".fil". If it is missing, the
            // message is written into the output instead of failing.
            BufferedReader br = new BufferedReader(fr);
            TemplateParser tp = new TemplateParser(fanProcessor, values);
            tp.parse(br, dataOut);
            fr.close();
        }
        catch (FileNotFoundException ex)
        {
            dataOut.println(ex.getMessage());
            dataOut.flush();
        }
    }

    /**
     * Call the fanProcessor to translate the parms using application context
     * variables.  The parms must be in the form of a list of colon separated
     * keywords.  processINCLUDE() will then do its thing.
     * @param parms
     * @return String
     */
    private String tokenizeParms(String parms)
    {
        // Each colon-separated name becomes its ADDKEYWORD value, then its processor value, or
        // stays as written, and the pieces are joined with no separator. With LANG=en and no
        // values for the other names, "hdr_:LANG:.htm" becomes "hdr_en.htm".
        StringTokenizer st = new StringTokenizer(parms, ":");
        int count = st.countTokens();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
            String nextParm = (String)st.nextElement();
            String value = (String)keywordMap.get(nextParm);
            if (value == null)
                value = fanProcessor.getValue(nextParm);
            if (value == null || value.length() < 1)
                value = nextParm;
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Process the include statement portion of the parse.  This is basically
     * the same code as processFILLIN because it uses quite a bit of what is
     * available in there.  The relative base path is still needed to make it
     * work.  The client path is determined by the fanProcessor interface.
     * Recursively parse the linked file with the current processing state
     * information.
     * @param parms
     */
    private void processINCLUDE(String parms) throws Exception
    {
        // by contract, the include file share the base path as the
        //    main template file
        String path = fanProcessor.getBasePath() + fanProcessor.getClient();
        try
        {
            // the include file must reside under the base path
            File file = new File(path + "/" + parms).getCanonicalFile();
            // Paths are made canonical before comparing, so ".." or links that lead outside both
            // the base and client directories are reported as not found.
            File baseDir = new File(fanProcessor.getBasePath()).getCanonicalFile();
            File clientDir = new File(path).getCanonicalFile();
            if (!isWithin(baseDir, file) && !isWithin(clientDir, file))
                throw new FileNotFoundException(parms);
            // open the template file
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            TemplateParser tp = new TemplateParser(fanProcessor, values);
            tp.parse(br, dataOut);
            fr.close();
        }
        catch (FileNotFoundException ex)
        {
            // Any not-found message, including one for a path outside the allowed directories, is
            // written into the output and parsing continues.
            dataOut.println(ex.getMessage());
            dataOut.flush();
        }
    }

    /**
     * Tells whether the file lies inside the given directory.
     */
    private static boolean isWithin(File dir, File file)
    {
        // The walk includes the file itself, so a file equal to dir also counts as inside it.
        for (File f = file; f != null; f = f.getParentFile())
        {
            if (f.equals(dir))
                return true;
        }
        return false;
    }

    /**
     * Lists out the current states for debugging
     * @param title
     */
    private void printStates(String title)
    {
        int count = states.size();
        if (states.empty())
            return;
        dataOut.println("******* Dumping States: " + title + " *******");
        ParseState ps;
        for (int i = 0; i < count; i++)
        {
            ps = (ParseState) states.elementAt(i);

            // State 0 is an IF block, and anything else is shown as REPEAT.
            dataOut.println("State          : " + (ps.getState() == 0
                                                    ? "IF"
                                                    : "REPEAT"));
            dataOut.println("  ConditionMet : " + ps.conditionHasBeenMet());
            dataOut.println("  SkippingLines: " + ps.skippingLines() +
                            "\n");
        }
        dataOut.println("  displayable  : " + displayable + "\n");
    }
}
