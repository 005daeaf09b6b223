package com.milavik.ecomm;

import com.milavik.ecomm.encryption.RSAEncryption;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.BeanContainer;
import com.milavik.ecomm.util.BeanUtils;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ConvertUtils;
import com.milavik.ecomm.util.ECommDebug;
import com.milavik.ecomm.util.Format;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.IRepeatSequence;
import com.milavik.ecomm.util.RulesFile;
import com.milavik.ecomm.util.RulesFileCache;
import com.milavik.ecomm.util.XMLUtils;
import com.milavik.ecomm.web.CgiSession;
import com.milavik.ecomm.web.EComm3CgiSession;
import com.milavik.ecomm.web.ECommData;
import com.milavik.ecomm.web.TemplateParser;
import com.milavik.ecomm.web.TemplateProcessing;
import com.milavik.ecomm.web.XSLTParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import org.xml.sax.InputSource;

/**
 * Resolves template keywords and conditions. It asks each registered TemplateProcessing object in
 * the order they were added, and uses its own base keywords only when none of them answers.
 */
public final class ECommKeywords implements TemplateProcessing
{
	final static public String Header="%PID%";

    /**
    * A string which represents the key config entry which contains the name of the ID which will be bound
    * to the TemplateProcessing instance within the page context in a %JSPUSE% scriptlet
    */
    public static final String JSPUSEBEAN_KEY = "JSPUseBeanID";

    /**
    * A string which represents the key config entry which contains the name of the ID which will be bound
    * to the RulesKeywords instance within the page context in a %JSPUSE% scriptlet
    */
    public static final String JSPKEYWORDS_KEY = "JSPKeywordsBeanID";

    /**
    * A string which represents the key config entry which contains the name of the ID which will be bound
    * to the eCommSessionHelper instance within the page context in a %JSPUSE% scriptlet
    */
    public static final String JSPSESSION_KEY = "JSPSessionBeanID";

    /** The keyword which returns the Transaction Directory */
    public static final String TXDIR = "TXDIR";

    /** Default ID Name to be bound within a %JSPUSE% scriptlet to the calling object */
    private static final String DEFAULT_USEBEANID = "eObject";

    /** Default ID Name to be bound within a %JSPUSE% scriptlet to the RulesKeywords instance */
    private static final String DEFAULT_KEYWORDSID = "keywords";

    /** Default ID Name to be bound within a %JSPUSE% scriptlet to the eCommSessionHelper instance */
    private static final String DEFAULT_SESSIONID = "ecommSession";
    
    /** Used in JSP, String SEPARATOR is ":". */
    public static final String SEPARATOR = ":";
    /** Used in JSP, String DELIMITER is ",". */
    public static final String DELIMITER = ",";
    /** Used in JSP, String LEFT_PAREN is "(". */
    public static final String LEFT_PAREN = "(";
    /** Used in JSP, String RIGHT_PAREN is ")". */
    public static final String RIGHT_PAREN = ")";

	/**
	 * The prefix includes the ':' separator, so the parameters start right after "OUTPUTMASK:".
	 */
	private static final String OUTPUTMASK = "OUTPUTMASK"+SEPARATOR;
	private static final String REPEATFIELD = "REPEATFIELD";

	/**
	 * NUL characters in a template name are replaced with '_' before the name becomes part of a
	 * file path.
	 */
	private static final char NULL_ASCII = 0;
	private static final char NULL_REPLACEMENT = '_';

	private static final String CHECK_TEMPLATE_PATH = "checkTemplatePath";

	private static final String SCRIPT_FLAG = "EnableScriptDetection";
	private static final String ENCODESCRIPT_FLAG = "EncodeScript";

	private static final String PAD_LEFT = "PADLEFT"+LEFT_PAREN;
	private static final String PAD_RIGHT = "PADRIGHT"+LEFT_PAREN;
	private static final String TRIM = "TRIM"+LEFT_PAREN;
	private static final String DOLLARFORMAT = "DOLLARFORMAT"+LEFT_PAREN;
	private static final String SHAREFORMAT = "SHAREFORMAT"+LEFT_PAREN;
	private static final String SUBSTR = "SUBSTR"+LEFT_PAREN;
	private static final String TOLOWER = "TOLOWER"+LEFT_PAREN;
	private static final String TOUPPER = "TOUPPER"+LEFT_PAREN;
	private static final String RIGHTTRIM = "RIGHTTRIM"+LEFT_PAREN;
	private static final String LEFTTRIM = "LEFTTRIM"+LEFT_PAREN;
	private static final String ISEQUAL = "ISEQUAL"+LEFT_PAREN;
	private static final String DATEFORMAT = "DATEFORMAT"+LEFT_PAREN;
	private static final String CURRENCY = "CURRENCY"+LEFT_PAREN;
	private static final String FORMAT = "FORMAT"+LEFT_PAREN;
	private static final String XMLENCODE = "XMLENCODE"+LEFT_PAREN;
	private static final String URLENCODE = "URLENCODE"+LEFT_PAREN;
	private static final String TERNARY = "TERNARY"+LEFT_PAREN;
	private static final String CONTAINS = "CONTAINS"+LEFT_PAREN;
	private static final String STARTSWITH = "STARTSWITH"+LEFT_PAREN;
	private static final String ENDSWITH = "ENDSWITH"+LEFT_PAREN;
	private static final String POPULATED = "POPULATED"+LEFT_PAREN;
	private static final String REPLACEALL = "REPLACEALL"+LEFT_PAREN;
	private static final String MATCHES = "MATCHES"+LEFT_PAREN;
	private static final String URLREWRITE = "URLREWRITE"+LEFT_PAREN;
	
	private static final char REGEX_CARET_SUB = '~'; // stands for a caret inside REPLACEALL and MATCHES regexes
	private static final char REGEX_CARET = '^';

    /**
     * Shared by all instances and computed on the first path check, so a change to the private
     * directory needs a restart to take effect.
     */
    private static String webAppCanonicalPath = null;
	
	private ArrayList<TemplateProcessing> tpObjs;
	private BeanContainer[] beanContainers = new BeanContainer[0];
    private PrintWriter out;
    private CgiSession sess;
    private ECommData data;
    private ClientCfg clientCfg;
    private ECommError ecommError;
    private IRepeatSequence repeater;
    private String client;
    private String tidx;
    private String txDir;
    private String dataDirectory;
    private String basePath;
    private boolean sessionTimeout = false;
    private boolean sessionMissing = false;
    private PublicKey encryptionKey;
    private PrivateKey signatureKey;
    private ECommUtil eu;
	private String tmp;
	/**
	 * While true, getValue and getRepeatValue skip checkScript. overrideForAutoDetect sets it only
	 * around its own lookup.
	 */
	private boolean tmpDisableAuto = false;
	/**
	 * A single flag shared by all condition checks. conditionIsTrue resets it, and a
	 * TemplateProcessing object or baseConditionIsTrue sets it to end the search.
	 */
	private boolean conditionResolved = false;

	private Map<Object,Object> valueMap;
	private Map<Object,Object> conditionMap;
	private Map<Object,Object> recordIsAvailableMap;

    /** Do not allow user to construct directly. Package Protected */
  	ECommKeywords(
  		CgiSession sess,
  		PrintWriter out,
  		ECommData data,
  		ClientCfg clientCfg,
  		String tidx,
  		String txDir,
  		String client,
  		String basePath,
  		String dataDirectory,
  		String sessionDirectory,
  		ECommUtil eu
  	)
  	{
		tpObjs = new ArrayList<TemplateProcessing>();
        this.sess=sess;
        this.out=out;
        this.data=data;
        this.clientCfg = clientCfg;
        this.txDir=txDir;
        this.tidx=tidx;
        this.client=client;
        this.dataDirectory = dataDirectory;
        this.basePath=basePath;
        this.eu = eu;
    }

    /** Sets the CgiSession for this instance. All subClasses should use this method
     * to pass any session in to ECommKeywords.
     * @param sess The CgiSession you wish to assoc with this instance
	 */
    void setGgiSession(EComm3CgiSession sess)
    {
		// The tidx always follows the session id here. A null session also clears the tidx.
		this.sess = sess;
		if (sess != null)
        {
			tidx=sess.getId();
		}
        else
			tidx=null;
	}

    /** Sets the CgiSession and transaction ID for this instance. All subClasses should use this method
     * to pass any session in to ECommKeywords.
     * @param sess The CgiSession you wish to assoc with this instance
     * @param tidx The transaction ID you wish to assoc with this instance
	 * @see ECommKeywords#setECommError(ECommError)
	 */
    void setCgiSession(CgiSession sess, String tidx)
    {
		this.sess = sess;
		this.tidx = tidx;
	}

    /** Sets the error information for this instance. All subClasses should use this method
     * to pass any errors in to ECommKeywords.
     * @param err ECommError containing all error information about the last web call.
     * @see ECommKeywords#setCgiSession(CgiSession,String)
	 */
    void setECommError(ECommError err)
    {
		// err must not be null, because its code and text are logged and copied into the response
		// header at once.
		ecommError = err;
        data.log(err.getErrorCode(), err.getErrorText());
        // Return the error status in the response header as well.
        Utilities.setDSTErrorResponseHeader(err.getErrorCode(), err.getErrorText());
	}

    ECommError getECommError()
    {
		return ecommError;
	}

    /** Adds a TemplateProcessing object */
	void addTPObject(TemplateProcessing tpObj)
	{
		// Adding the same object twice keeps its first position. Position decides which object
		// answers first.
		if (!tpObjs.contains(tpObj))
			tpObjs.add(tpObj);
	}

	ArrayList<TemplateProcessing> getRegisteredTPObjects() {
		return tpObjs;
	}

    /** Sets a global condition that causes all CGI Objects to return true for any 
     * queries about condition SESSIONMISSING.
     */
    void setSessionMissing()
    {
		sessionMissing = true;
	}
	
    /** Sets a global condition that causes all CGI Objects to return true for any
     * queries about condition SESSIONTIMEOUT.
	 */
    void setSessionTimeout()
    {
		sessionTimeout = true;
	}

    /** Sets an implementation of the IRepeatSequence interface. This is how the user could dynamically
     * add repeat behavior to any template.
     * @param repeater The IRepeatSequence instance to assoc with this instance
     * @see IRepeatSequence
	 */
	void setRepeatSequence(IRepeatSequence repeater)
	{
		this.repeater = repeater;
	}

    IRepeatSequence getRepeatSequence()
	{
		return repeater;
	}

	void setCacheControlNoCache()
	{
		data.setHeader("Cache-Control","no-cache");
	}

	void setCacheControlMustRevalidate()
	{
		data.setHeader("Cache-Control","must-revalidate");
	}

	void setCacheControlMaxAge(int delta_seconds)
	{
		// Negative values are ignored. Zero is allowed and gives "max-age=0".
		if (delta_seconds < 0)
			return;
		StringBuffer value = new StringBuffer("max-age=");
		value.append(delta_seconds);
		data.setHeader("Cache-Control",value.toString());
	}

    /** Sets the Encryption key for the calling ECommKeywords instance.
     * @param pk PublicKey to be used by rulesKeywords
	 */
	void setEncryptionKey(PublicKey pk)
	{
		encryptionKey=pk;
	}

    /** Sets the signature key for this RulesKeywords instance.
     * @param pk PrivateKey to be used by rulesKeywords
	 */
	void setSignatureKey(PrivateKey pk)
	{
		signatureKey = pk;
	}

	public String getValue(String key)
	{
		String val = null;
		// The first registered object that returns a non-null value wins. The base keywords are
		// used only when all of them return null.
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		while (it.hasNext() && val==null)
		{
			TemplateProcessing tp = it.next();
			val = tp.getValue(key);
		}
		if (val == null)
			val = getBaseValue(key);
		// These values are HTML or script by design, so checkScript would filter or encode the
		// very output they exist to produce.
		if (tmpDisableAuto || key.startsWith("RESOURCEVAL:") || key.equals("FRAMING_NOT_ALLOWED") ||
				key.equals("FRAMING_ALLOWED_BY_SAME_SERVER") || key.equals("FRAMING_ALLOWED_BY_DIFFERENT_SERVER"))
			return val; //do not auto check
		return checkScript(key,val);
	}

	/**
     * Gets the base value for the key within the ECommKeywords instance. Among the keys available for base Object Processing are
     * ERRORCODE, ERRORTEXT, ERRORSTACKTRACE, CLIENT, TIDX, TXDIR, REFER
     * @param key String for which to fetch a value
	 */
	String getBaseValue(String key)
	{
        try
        {
            // Exact keys are tested before prefixed forms, in a fixed order. Any key matching no
            // branch returns null, and any exception becomes an error text at the end instead of
            // being thrown.
            if (key.equals("CLIENT"))
            {
				return (Utilities.removeNonPrintableChars(data.getCZValue()));
            }
            if (key.equals("ERRORTEXT"))
			{
                // Without an error object the template shows "UNKNOWN" rather than an empty value.
                if (ecommError==null)
                    return ("UNKNOWN");
                return (ecommError.getUserText());
			}
            if (key.equals("ERRORCODE"))
			{
                if (ecommError==null)
                    return ("UNKNOWN");
                return (ecommError.getErrorCode());
			}
            if (key.equals("ERRORSTACKTRACE"))
			{
                if (ecommError==null)
                    return ("<hr><h1>NO FAN WEB ERROR AVAILABLE</h1><hr>");
                // The trace is written straight to the output stream at the point of the keyword.
                // The keyword itself is replaced by "".
                out.println("<hr><h1>ERROR STACK TRACE</h1>");
                ecommError.printStackTrace(out);
                out.println("<h1>ERROR STACK TRACE</h1><hr>");
                return("");
			}
			if (key.equals("CLIENTNAME"))
			{
				return (clientCfg.getCfgData("clientname"));
			}
            if (key.equals("FRAMING_NOT_ALLOWED"))
            {
                return(
                      "<script language=\"javascript\">\n" 
                    + "// For all top level pages\n" 
                    + "// Need to exclude Mac: somehow the top != self statement is causing abnormal\n" 
                    + "// behavior in Mac\n" 
                    + "if (navigator.userAgent.indexOf(\"Mac\")==-1)\n" 
                    + "{\n" 
                    + "if \n" 
                    + "(top != self)\n" 
                    + "top.location = self.location;\n" 
                    + "}" +
                    "</script>"
                );
            }
            if (key.equals("FRAMING_ALLOWED_BY_SAME_SERVER"))
            {
                String redirectUrl = null;
                try
                {
                    redirectUrl = clientCfg.getCfgData("CrossFrameScripting.SameServerRedirectURL");
                }
                catch (Exception e) {}
                return(
                      "<script language=\"javascript\">\n" 
                    + "if (top != self)\n" 
                    + "if (top.location.hostname != self.location.hostname)\n" 
                    + "top.location = \"" + redirectUrl + "\"\n" 
                    + "</script>"
                );
            }
            if (key.equals("FRAMING_ALLOWED_BY_DIFFERENT_SERVER"))
            {
				String domain=null;
                String redirectUrl = null;
            	try {
					domain = clientCfg.getCfgData("FriendlyDomain.1");
				} catch (Exception e) {				}
                try
                {
                    redirectUrl = clientCfg.getCfgData("CrossFrameScripting.DifferentServerRedirectURL");
                }
                catch (Exception e) {}
                String friendlyDomains=domain;
				int counter = 1;
				// Reads FriendlyDomain.1, .2, ... until the first missing entry, e.g. "a.com" and
				// "b.com" give "a.com,b.com". A gap in the numbering ends the list.
				while (domain!=null)
				{
					counter++;
					try {
						domain = clientCfg.getCfgData("FriendlyDomain."+counter);
					} catch (Exception e) {
						domain = null;	
					}						
					if (domain!=null) 
						friendlyDomains = friendlyDomains +","+domain;						
				}
				
                return(
                      "<script language=\"javascript\">\n" 
                    + "var FRIENDLY_DOMS=\"" + friendlyDomains + "\";  // A comma separated list of domains\n" 
                    + "// TOP/CDR check: For pages that can be top and framed in pages within the\n" 
                    + "// same server and across domain (IE in non-MAC platform)\n" 
                    + "// This function returns the full hostname from the url\n" 
                    + "function getDomain(url)\n" 
                    + "{\n" 
                    + "var p = url.indexOf(\"//\");\n" 
                    + "if (p != -1)\n" 
                    + "url = url.substring(p+2);\n" 
                    + "p = url.indexOf(\":\");\n" 
                    + "if (p != -1)\n" 
                    + "url = url.substring(0,p);\n" 
                    + "p = url.indexOf(\"/\");\n" 
                    + "if (p != -1)\n" 
                    + "url = url.substring(0,p);\n" 
                    + "return url;\n" 
                    + "}\n" 
                    + "function isFriendlyDomain(referrer_dom)\n" 
                    + "{\n" 
                    + "var fdoms = FRIENDLY_DOMS.split(\",\");\n" 
                    + "for (var i=0; i<fdoms.length; i++)\n" 
                    + "{\n" 
                    + "// Extract the last n characters of referrer_dom where n = length of\n" 
                    + "// friendly domain\n" 
                    + "var dom = referrer_dom.substring(referrer_dom.length-fdoms[i].length);\n" 
                    + "if (dom == fdoms[i])\n" 
                    + "return true;\n" 
                    + "}\n" 
                    + "return false;\n" 
                    + "}\n" 
                    + "if (navigator.userAgent.indexOf(\"Mac\")==-1)\n" 
                    + "{\n" 
                    + "if (top != self)\n" 
                    + "{\n" 
                    + "var referrerDom = getDomain(document.referrer) + \"\";\n" 
                    + "if (!isFriendlyDomain(referrerDom))\n" 
                    + "{\n" 
                    + "top.location = \"" + redirectUrl + "\";\n" 
                    + "}\n" 
                    + "}\n" 
                    + "}\n" 
                    + "</script>\n" 
                );
            }

			if (key.equals("WEBSITE"))
			{
				return (clientCfg.getCfgData("website"));
			}
			if (key.equals("TIMEOUTMINUTES"))
			{
				return (clientCfg.getCfgData("sessiontimeout"));
			}
			if (key.equals("CLIENTDIR"))
			{
				return (getClientDir());
			}
            if (key.equals("TIDX"))
            {
				return (Utilities.removeNonPrintableChars(tidx));
			}
			if (key.equals("ETIDX"))
			{
				String etidxKey = ECommLoader.getAppConfigValue("EtidxEncryptionKey");
				// The tidx is encrypted with the EtidxEncryptionKey value from the application
				// config before it is printed.
				return (Utilities.removeNonPrintableChars(CgiSession.encryptEtidx(tidx, etidxKey)));
			}
            if (key.equals(TXDIR))
            {
				return (getTxDir());
			}
            if (key.equals("REFER"))
            {
				return (data.getHeader("referer"));
			}
            if (key.equals("REFERSERV"))
            {
				String refer = data.getHeader("referer");
				int index = refer.indexOf("//");
				index+=2;
				index = refer.indexOf("/", index);
				return(refer.substring(0,index + 1));
			}
            if(key.equals("TTIDX")) {
                if (sess!=null) {
                    return(sess.getSessData("TTIDX"));
	            }
	            else return(null);
	        }
	        if (key.startsWith(OUTPUTMASK))
	        {
	        	String params=key.substring(OUTPUTMASK.length());
	        	StringTokenizer token=new StringTokenizer(params,":");
	        	String maskKeyword=null;
	        	String maskChar=null;
	        	int numberNotToMask=0;
	        	String keywordValue=null;
	        	// The REPEATFIELD form needs exactly five tokens, because record and keyword are
	        	// joined back into "REPEATFIELD:record:keyword" below.
	        	if (params.startsWith(REPEATFIELD))
	        	{
					// Given OUTPUTMASK:REPEATFIELD:RECORDID:KEYWORD:MASKCHAR:NUMBER
					// Ex: %OUTPUTMASK:REPEATFIELD:record:social_security_number:*:4%
				
					if (token.countTokens()!=5)
						throw new DSTException(3,"Invalid template file, Invalid keyword replacement = " + key);

					maskKeyword=token.nextToken() + ":" + token.nextToken() + ":" + token.nextToken();
					maskChar=token.nextToken();
					numberNotToMask=Integer.parseInt(token.nextToken());
	        	}
	        	else if (token.countTokens()==3)
				{
					// Given OUTPUTMASK:KEYWORD:MASKCHAR:NUMBER
					// Ex: %OUTPUTMASK:statcode:*:1%
					maskKeyword=token.nextToken();
					maskChar=token.nextToken();
					numberNotToMask=Integer.parseInt(token.nextToken());
				}
				else if (token.countTokens()!=3)
				{
					throw new DSTException(3,"Invalid template file, Invalid keyword replacement = " + key);
				}
				// getAppropriateValue sends the rebuilt REPEATFIELD form to getRepeatValue and
				// other forms to getValue.
				keywordValue = getAppropriateValue(maskKeyword);
				if (keywordValue==null) return("");
				keywordValue=keywordValue.trim();
				// Values no longer than the kept count are returned unmasked after trimming.
				if (keywordValue.length()<=numberNotToMask) return(keywordValue);
				StringBuffer buf = new StringBuffer(keywordValue.length());

			    // Example: "123456789" with count 4 gives "*****6789". A multi-character mask is
			    // repeated as given, once per masked character.
			    int numberOfCharsToMask=keywordValue.length()-numberNotToMask;
				for(int x=0;x<numberOfCharsToMask;x++)
				{
					buf.append(maskChar);
				}
				buf.append(keywordValue.substring(numberOfCharsToMask));
				return(buf.toString());
			}
			if (key.equals("PGOPTVAL"))
			{
	            if (sess == null) return (null);
	            String pgo = null;
	            try {
	                pgo = sess.getData("pgopt");
	            }
	            catch (Exception e) {
	            }

	            if (null == pgo) {
	                pgo = (String) data.getAttribute("pgopt");
	                if (null == pgo) {
                    	// A missing pgopt yields a single space, not null, so the keyword never
                    	// stays unresolved.
                    	pgo = " ";
	                	return (pgo);
	                } else {
	                	return (pgo);
	                }
	            } else {
	                return (pgo);
    	        }

			}
			if (key.equals("REPEATTIMESTAMP"))
			{
				return(String.valueOf(System.currentTimeMillis()));
			}
			if (key.equals("REPEATNEXT") && getRepeatSequence()!=null)
			{
				// Without a repeat sequence these keys fall through every later test and resolve
				// to null.
				return(String.valueOf(getRepeatSequence().getCurrentRepeatIndex() + 1));
			}
			if (key.equals("REPEATPREV") && getRepeatSequence()!=null)
			{
				return(String.valueOf(getRepeatSequence().getCurrentRepeatIndex() - 1));
			}
			if (key.equals("REPEATCURRENT") && getRepeatSequence()!=null)
			{
				return(String.valueOf(getRepeatSequence().getCurrentRepeatIndex()));
			}
			if (key.startsWith(URLREWRITE))
			{
				// lastIndexOf lets the argument itself contain ')'.
				int rightParenIdx = key.lastIndexOf(RIGHT_PAREN);
				if (rightParenIdx == -1)
					return "Invalid URLREWRITE format: missing right parenthesis.";
				String keywordStr = key.substring(URLREWRITE.length(),rightParenIdx).trim();
				if(keywordStr.length() == 0)
					return "Invalid URLREWRITE format: at least one keyword or literal must be present.";
				return processURLREWRITE(keywordStr);
			}
			if (key.startsWith(TRIM))
			{
				try
				{
					String tempString = key.substring(TRIM.length(),
																key.lastIndexOf(RIGHT_PAREN)
																);
					// Arguments are split on ',', so neither the keyword nor the trim character
					// can be a comma.
					String[] keyWords = tempString.split(DELIMITER);
					String keyWord = getAppropriateValue(keyWords[0].trim());
				
					// Three-part form: TRIM(keyword,"0",L). The direction is L, R or B and is
					// matched without regard to case. The one-part form TRIM(keyword) trims
					// whitespace.
					if(keyWords.length == 3) {
						char toTrim;
						String tmpS = trimQuotes(keyWords[1].trim());
						// An empty quoted character falls back to a space.
						if (tmpS.length() > 0) toTrim = tmpS.charAt(0);
						else toTrim = ' ';

						char direction = trimQuotes(keyWords[2].toUpperCase().trim()).charAt(0);

						String val;
						if (direction == 'L') {
							val = Format.stripLeadingChar(keyWord, toTrim);
						}
						else if (direction == 'R') {
							val = Format.stripTrailingChar(keyWord, toTrim);
						}
						else if (direction == 'B') {
							val = Format.stripLeadingChar(keyWord, toTrim);
							val = Format.stripTrailingChar(val, toTrim);
						}
						else return "Invalid TRIM format: " + key;
						return val;
					}
					else if(keyWords.length == 1) {
						return keyWord.trim();
					}
					else return "Invalid TRIM format: " + key;
				}
				catch (RuntimeException e)
				{
					return "Invalid TRIM format: " + key;
				}

			}
			if (key.startsWith(DOLLARFORMAT))
			{
				String keyWord;
				try
				{
					// The keyword is not trimmed, so DOLLARFORMAT( acct) looks up " acct".
					keyWord = key.substring(DOLLARFORMAT.length(),
																key.lastIndexOf(RIGHT_PAREN)
																);
				}
				catch (RuntimeException e)
				{
					return "Invalid DOLLARFORMAT format: " + key;
				}
				return (Format.dollarString(getAppropriateValue(keyWord)));
			}

			if (key.startsWith(SHAREFORMAT))
			{
				String keyWord;
				try
				{
					keyWord = key.substring(SHAREFORMAT.length(),
																key.lastIndexOf(RIGHT_PAREN)
																);
				}
				catch (RuntimeException e)
				{
					return "Invalid SHAREFORMAT format. " + key;
				}
				return (Format.shareString(getAppropriateValue(keyWord)));
			}

            if (key.startsWith(CURRENCY))
			{
				java.text.Format decimalFormat;
				BigDecimal temp;
				String keyword;
				try
				{
					// The currency symbol and grouping come from the JVM default locale.
					decimalFormat = DecimalFormat.getCurrencyInstance();
					keyword = key.substring(CURRENCY.length(),
														key.lastIndexOf(RIGHT_PAREN)
														);
				}
				catch (RuntimeException e)
				{
					return "Invalid format for CURRENCY expect CURRENCY(keyword): " + key;
				}

				try
				{
					// A null or non-numeric value makes BigDecimal throw, which is reported as
					// text below.
					temp = new BigDecimal(getAppropriateValue(keyword));
				}
				catch (RuntimeException e)
				{
					return "CURRENCY" + LEFT_PAREN + "keyword" + RIGHT_PAREN + " error.  keyword does not return a numeric. " + key;
				}

				return (decimalFormat.format(temp));
			}

			if(key.startsWith(SUBSTR))
			{
				String keyWord = "";
				int start = 0;
				int end = 0;
				try
				{
					String tempString = key.substring(SUBSTR.length(),
																key.lastIndexOf(RIGHT_PAREN)
																);
					String[] keyWords = tempString.split(DELIMITER);
					keyWord = getAppropriateValue(keyWords[0].trim());
					if(keyWords.length == 2)
					{
						start = Integer.parseInt(keyWords[1]);
						end = keyWord.length();
					}
					else if(keyWords.length == 3)
					{
						start = Integer.parseInt(keyWords[1]);
						end = Integer.parseInt(keyWords[2]);
					}
					else return "Invalid SUBSTR s/b (keyword,n,n) " + key;
				}
				catch(RuntimeException e)
				{
					return "Invalid SUBSTR format or parameters. " + e.toString();
				}
				// Indexes are clamped to the value's length, e.g. SUBSTR(k,2,10) on "ABCDEF" gives
				// "CDEF". A start past the end gives "".
				if(start > keyWord.length())
					start = keyWord.length();
				if(end > keyWord.length())
					end = keyWord.length();
				if(start > end)
					end = start;

				return keyWord.substring(start,end);
			}
			
			if(key.startsWith(REPLACEALL)) {
				try {
					String tempString = key.substring(REPLACEALL.length(), key.lastIndexOf(RIGHT_PAREN));
					// The first comma ends the keyword and the last comma starts the replacement,
					// so the regex may contain commas but the replacement cannot.
					int first = tempString.indexOf(DELIMITER);
					int last = tempString.lastIndexOf(DELIMITER);
					
					if(first > -1 && last  > -1) {
						String keyWord = getAppropriateValue(tempString.substring(0, first).trim());
						// Templates write '~' for '^', e.g. REPLACEALL(acct,~0+,) strips leading
						// zeros.
						String regexp = restoreRegexCaret(tempString.substring(first+1, last).trim());
						String replacement = tempString.substring(last+1).trim();
						return keyWord.replaceAll(regexp, replacement);
					}
					return "Invalid REPLACEALL format: " + key; 
				} catch (RuntimeException e) {
					return "Invalid REPALCEALL format: " + key;
				}
			}

			if(key.startsWith(TERNARY))
			{
				try
				{
					// Values go through getStaticString, so each branch may be a quoted literal or
					// a keyword. None of the three parts may contain a comma.
					String tempString = key.substring(TERNARY.length(), key.lastIndexOf(RIGHT_PAREN));
					String[] keyWords = tempString.split(DELIMITER);
					// keyWords[0] is the condition, keyWords[1] the true value, keyWords[2] the false value

					if(keyWords.length == 3)
					{
						if (conditionIsTrue(keyWords[0].trim()))
							return getStaticString(keyWords[1].trim());
						return getStaticString(keyWords[2].trim());
					}
					else return "Invalid TERNARY format: " + key;
				}
				catch (RuntimeException e)
				{
					return "Invalid TERNARY format: " + key;
				}
			}

			if(key.startsWith(TOLOWER))
			{
				String keyWord;
				try
				{
					// A null value makes toLowerCase throw, which the outer catch turns into an
					// error text.
					keyWord = key.substring(TOLOWER.length(), key.lastIndexOf(RIGHT_PAREN));
				}
				catch (RuntimeException e)
				{
					return "Invalid TOLOWER format: " + key;
				}
				return (getAppropriateValue(keyWord.trim()).toLowerCase());
			}

			if(key.startsWith(TOUPPER))
			{
				String keyWord;
				try
				{
					keyWord = key.substring(TOUPPER.length(), key.lastIndexOf(RIGHT_PAREN));
				}
				catch (RuntimeException e)
				{
					return "Invalid TOUPPER format: " + key;
				}
				return (getAppropriateValue(keyWord.trim()).toUpperCase());
			}

			if(key.startsWith(URLENCODE)) {
				String keyWord;
				try {
					keyWord = key.substring(URLENCODE.length(), key.lastIndexOf(RIGHT_PAREN));
				} catch (RuntimeException e) {
					return "Invalid URLENCODE format: " + key;
				}
				// Encoded as UTF-8, with spaces as '+'.
				return (URLEncoder.encode((getAppropriateValue(keyWord.trim())), "UTF-8"));
			}
			
			if(key.startsWith(XMLENCODE))
			{
				String keyWord;
				try
				{
					keyWord = key.substring(XMLENCODE.length(), key.lastIndexOf(RIGHT_PAREN));
				}
				catch (RuntimeException e)
				{
					return "Invalid XMLENCODE format: " + key;
				}
				return (XMLUtils.xmlizeCharData(getAppropriateValue(keyWord.trim())));
			}

			if(key.startsWith(RIGHTTRIM))
			{
				String keyWord;
				char toTrim;
				try
				{
					String tempString = key.substring(RIGHTTRIM.length(), key.lastIndexOf(RIGHT_PAREN));
					String[] keyWords = tempString.split(DELIMITER);
					keyWord = getAppropriateValue(keyWords[0].trim());
					if(keyWords.length == 2) {
						String tmpS = trimQuotes(keyWords[1].trim());
						if (tmpS.length() > 0) {
							toTrim = tmpS.charAt(0);
						}
						else toTrim = ' ';
					}
					else if(keyWords.length == 1)
					{  // if no second field, its a blank.
						toTrim = ' ';
					}
					else return "Invalid RIGHTTRIM format: " + key;
				}
				catch (RuntimeException e)
				{
					return "Invalid RIGHTTRIM format: " + key;
				}

				return (Format.stripTrailingChar(keyWord, toTrim));
			}

			if(key.startsWith(LEFTTRIM))
			{
				String keyWord;
				char toTrim;
				try
				{
					String tempString = key.substring(LEFTTRIM.length(), key.lastIndexOf(RIGHT_PAREN));
					String[] keyWords = tempString.split(DELIMITER);
					keyWord = getAppropriateValue(keyWords[0].trim());
					if(keyWords.length == 2) {
						String tmpS = trimQuotes(keyWords[1].trim());
						if (tmpS.length() > 0) {
							toTrim = tmpS.charAt(0);
						}	else toTrim = ' ';
					}
					else if(keyWords.length == 1)
					{  // if no second field, its a blank.
						toTrim = ' ';
					}
					else return "Invalid LEFTTRIM format: " + key;
				}
				catch (RuntimeException e)
				{
					return "Invalid LEFTTRIM format: " + key;
				}

				return (Format.stripLeadingChar(keyWord, toTrim));
			}


			if(key.startsWith(PAD_LEFT))
			{
				String keyWord;
				int number;
				String pad;
				try
				{
					// The keyword runs to the first comma, the length lies between the first and
					// last commas, and the pad text follows the last comma, e.g.
					// PADLEFT(acct,10,0).
					int pos = key.indexOf(DELIMITER, PAD_LEFT.length());
					keyWord = key.substring(PAD_LEFT.length(),pos);
					number = Integer.parseInt(key.substring(pos + 1, key.lastIndexOf(DELIMITER)));
					pad= key.substring(
								key.lastIndexOf(DELIMITER) + 1,
								key.lastIndexOf(RIGHT_PAREN));
				}
				catch (RuntimeException e)
				{
					return "Invalid PADLEFT format: " + key;
				}
				return (Format.padLeft(getAppropriateValue(keyWord), number, pad));
			}
			if(key.startsWith(PAD_RIGHT))
			{
				String keyWord;
				int number;
				String pad;
				try
				{
					int pos = key.indexOf(DELIMITER, PAD_RIGHT.length());
					keyWord = key.substring(PAD_RIGHT.length(), pos);
					number = Integer.parseInt(key.substring(pos + 1, key.lastIndexOf(DELIMITER)));
					pad= key.substring(
								key.lastIndexOf(DELIMITER) + 1,
								key.lastIndexOf(RIGHT_PAREN));
				}
				catch (RuntimeException e)
				{
					return "Invalid PADRIGHT format: " + key;
				}
				return (Format.padRight(getAppropriateValue(keyWord), number, pad));
			}

            if (key.startsWith(FORMAT))
            { // formats keyword1 with the java.text.Format object that keyword2 points to
                try {
                    int pos = key.indexOf(DELIMITER, FORMAT.length());
                    String keyword1 = key.substring(FORMAT.length(),pos);
                    String keyword2 = key.substring(pos + 1, key.lastIndexOf(RIGHT_PAREN));
                    // Bean containers are collected once, on first use, from the objects
                    // registered so far.
                    if(beanContainers.length == 0) getBeanContainers();
                    BeanContainer beanContainer = null;
                    java.text.Format anyFormat = null;
                    for(int i = 0; i<beanContainers.length; i++) {
                    		beanContainer = beanContainers[i];
                        Object temp = beanContainer.getValueObject(keyword2);
                        if(temp instanceof java.text.Format) {
                            anyFormat = (java.text.Format)temp;
                            break;
                        }
                    }
                    if(anyFormat != null) {
                        // keyword1 is read from the same container that supplied the Format.
                        // Without a value, that container's string value is returned unformatted.
                        Object keywordValue = beanContainer.getValueObject(keyword1);
                        if(keywordValue == null) return beanContainer.getValue(keyword1);
                        return (anyFormat.format(keywordValue));
                    }
                    // No registered container holds a java.text.Format under keyword2.
                    return null;
                }
                catch (RuntimeException e)
                {
                    return "Invalid FORMAT expecting FORMAT(keyword,keyword(must point to Format object) " + e.toString();
            	}
            }

			if(key.startsWith(DATEFORMAT))
			{
				try
				{
					int pos = key.indexOf(DELIMITER, DATEFORMAT.length());
					String keyword = key.substring(DATEFORMAT.length(),pos);
					// Everything after the first comma is the pattern, so patterns such as "MMM d,
					// yyyy" keep their comma.
					String formatString = key.substring(pos + 1, key.lastIndexOf(RIGHT_PAREN));
					SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
					return(dateFormat.format(ConvertUtils.convertToDate(getAppropriateValue(keyword))));
				}
				catch (RuntimeException e)
				{
					return "Invalid DATEFORMAT expecting DATEFORMAT(keyword,validSimpleDateFormat " + e.toString();
            }
			}

			if (key.startsWith("RSAENC:") || key.startsWith("RSAEAS:"))
			{
				return (processRSA(key));
			}
			if (key.startsWith("XSLT:"))
			{
				return (processXSLT(key, true));
			}
			if (key.startsWith("XSLT2:"))
			{
				return (processXSLT(key, false));
			}
            if (key.startsWith("APPCFGVAL:"))
			{
				StringTokenizer tok = new StringTokenizer(key, ":");
				// Only the first token after the prefix is used, e.g. "APPCFGVAL:a:b" looks up
				// "a".
				tok.nextToken(); // skip "APPCFGVAL"
				String keyword = tok.nextToken();
                return data.getConfigParameter(keyword);
			}
            if (key.startsWith("CLIENTCFGVAL:"))
			{
				StringTokenizer tok = new StringTokenizer(key, ":");
				tok.nextToken(); // skip "CLIENTCFGVAL"
				String keyword = tok.nextToken();
                return clientCfg.getCfgData(keyword);
			}
            if (key.startsWith("SESSDATAVAL:"))
			{
				StringTokenizer tok = new StringTokenizer(key, ":");
				tok.nextToken(); // skip "SESSDATAVAL"
				String keyword = tok.nextToken();
				String sessionValue = null;
				// Keys refused by the BlockSessionKeys or AllowSessionKeys setting resolve to
				// null.
				if(!isSessionKeyOK(keyword)) return null;
                if (sess != null)
                {
                    try {
						sessionValue = sess.getSessData(keyword);
						return sessionValue;
					}
					catch (Exception e) {
						// A dotted key "obj.prop" reads property prop of the session object obj. A
						// key without a dot ends with null.
						int pos = keyword.indexOf(".");
						if (pos > -1) {
							Object sessionObject = sess.getObjectSessData(keyword.substring(0, pos));
							Object myData =BeanUtils.get(keyword.substring(pos+1),sessionObject);
							return myData.toString();
						}
					}
                }
                else
                {
					//Need to use the underlying httpsession
					HttpSession hs = ECommResources.getHttpServletRequest().getSession(false);
					if(hs == null) return null;
					try {
						// A missing attribute makes toString throw, which sends dotted keys to the
						// bean lookup below.
						sessionValue = hs.getAttribute(keyword).toString();
						return sessionValue;
					}
					catch(Exception e) {
						int pos = keyword.indexOf(".");
						if(pos > -1) {
							Object sessionObject = hs.getAttribute(keyword.substring(0,pos));
							Object myData =BeanUtils.get(keyword.substring(pos+1),sessionObject);
							return myData.toString();
						}
					}
				}
			}
			if (key.startsWith("RULE:"))
			{
				int index = key.indexOf(":");
				// processRULE gets the text from the first ':' on, e.g. ":rates.rul:acct".
				return(processRULE(key.substring(index)));
			}
			if (key.startsWith("FILTERSCRIPT:"))
			{
				int index = key.indexOf(":");
				String keyword = key.substring(index + 1);
				String val;
				// With auto detection on, the inner value is fetched unchecked. getValue then
				// checks it once under the FILTERSCRIPT: key, so it is not filtered or encoded
				// twice.
				if (isAutoDetectOn())
				{
					val = overrideForAutoDetect(keyword);
					return val;
				}
				val = filterOrEncodeScript(keyword,true);
				return val;
			}
			if (key.startsWith("ENCODESCRIPT:"))
			{
				int index = key.indexOf(":");
				String keyword = key.substring(index + 1);
				String val;
				if (isAutoDetectOn())
				{
					val = overrideForAutoDetect(keyword);
					return val;
				}
				val = filterOrEncodeScript(keyword,false);
				return val;
			}
			if (key.startsWith("CARET"))
			{
				// Any key starting with CARET gives a literal '^'.
				return REGEX_CARET+"";
			}
            if (key.startsWith("RESOURCEVAL:"))
            {
				StringTokenizer tok = new StringTokenizer(key, ":");
				tok.nextToken(); // skip "RESOURCEVAL"
				String keyword = tok.nextToken();
                return clientCfg.getResourceValue(keyword);
            }
            if (key.startsWith("HEADERDATAVAL:"))
            {
				StringTokenizer tok = new StringTokenizer(key, ":");
				tok.nextToken(); // skip "HEADERDATAVAL"
				String keyword = tok.nextToken();
				String result = data.getHeader(keyword);
				// Missing headers, parameters and cookies show as "Unknown", never null.
				if(result == null) return "Unknown";
				return result;
            }
			if (key.startsWith("PARAMETERDATAVAL:"))
            {
				StringTokenizer tok = new StringTokenizer(key, ":");
				tok.nextToken(); // skip "PARAMETERDATAVAL"
				String keyword = tok.nextToken();
				String result = data.getParameter(keyword);
				if(result == null) return "Unknown";
				return result;
            }
			if (key.startsWith("COOKIEDATAVAL:"))
            {
				StringTokenizer tok = new StringTokenizer(key, ":");
				tok.nextToken(); // skip "COOKIEDATAVAL"
				String keyword = tok.nextToken();
				String result = data.getCookie(keyword);
				if(result == null) return "Unknown";
				return result;
            }

			return null;
		}//try
		catch (Exception ex)
		{
			ex.printStackTrace();
			StackTraceElement[] stes = ex.getStackTrace();
			// The page shows the exception class and its first stack frame in place of the keyword
			// value.
			return ex.getClass().getName()+" occurred at: "+stes[0].toString();
		}
	}

	private String processURLREWRITE(String key) {
		// Each comma-separated part is replaced by its value. A part without a value is kept as
		// written, spaces included, e.g. URLREWRITE(TXDIR,/p.htm) gives the transaction directory
		// followed by "/p.htm".
		String[] keywords = key.split(DELIMITER);
		StringBuffer buf = new StringBuffer();
		for(int i=0; i < keywords.length; i++) {
			String value;
			// The raw txDir is used, not getTxDir, so the URL is encoded only once below.
			if(keywords[i].trim().equals("TXDIR")) {
				value = txDir;
			}
			else {
				value = getAppropriateValue(keywords[i].trim());
			}
			if(value == null) buf.append(keywords[i]);
			else buf.append(value);
		}

		boolean directSessionUse = false; //assume false
		Boolean flag = (Boolean) ECommLoader.getHttpServletRequest().getAttribute("##EC_HttpSessionFilterLoaded##");
		if(flag != null) directSessionUse = flag.booleanValue();

		// The whole URL is encoded when UseHttpSession is set or the HttpSession filter flagged
		// the request.
		boolean useHttpSession = data.getLoader().getAppCfgBooleanValue("UseHttpSession");
		if(useHttpSession || directSessionUse) return ECommLoader.getHttpServletResponse().encodeURL(buf.toString());

		return buf.toString();
	}

	public Map<Object,Object> getValueMap() {
		// Each map is created once per instance and reads through this object.
		if(valueMap == null) valueMap = new ECommKeywordsValueMap(this);
		return valueMap;
	}

	public Map<Object,Object> getConditionMap() {
		if(conditionMap == null) conditionMap = new ECommKeywordsConditionMap(this);
		return conditionMap;
	}

	public Map<Object,Object> getRecordIsAvailableMap() {
		if(recordIsAvailableMap == null) recordIsAvailableMap = new ECommKeywordsRecordIsAvailableMap(this);
		return recordIsAvailableMap;
	}

	private String overrideForAutoDetect(String keyword)
	{
		// Turns the script check off only for this nested lookup.
		tmpDisableAuto=true;
		String val = getAppropriateValue(keyword);
		tmpDisableAuto=false;
		return val;
	}

	private String getAppropriateValue(String keyword)
	{
		String val;
		// "REPEATFIELD:record:keyword" is routed to getRepeatValue. Missing parts throw a
		// RuntimeException.
		if (!keyword.startsWith("REPEATFIELD:"))
			val = getValue(keyword);
		else // we are in repeat mode
		{
			try
			{
				StringTokenizer strTok = new StringTokenizer(keyword, ":");
				strTok.nextToken(); // skip "REPEATFIELD"

				val = getRepeatValue(strTok.nextToken(), strTok.nextToken());
			}
			catch (NoSuchElementException nsee)
			{
				throw new RuntimeException("Invalid format of the REPEATFIELD: keyword. Format is ^REPEATFIELD:RECORDID:KEYWORD^.");
			}
		}
		return val;
	}

	private String filterOrEncodeScript(String keyword, boolean filter)
	{
		String val;
		if (filter)
			val = Utilities.filterScriptChars(getAppropriateValue(keyword));
		else
			val = Utilities.encodeScriptChars(getAppropriateValue(keyword));
		return val;
	}

	/** Returns whether a defined condition is true for this object
	 * @param condition String which describes the condition for which you wish an answer
	 * @return A boolean value indicating whether the condition is true or false
	 */
	public boolean conditionIsTrue(String condition)
	{
		boolean val=false;
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		// Reset for every call, so a resolution left over from an earlier condition is not reused.
		resetConditionResolved();
		// The loop stops at the first true answer, or as soon as an object marks the condition
		// resolved while answering false.
		while (it.hasNext() && !isConditionResolved())
		{
			TemplateProcessing tp = it.next();
			val = tp.conditionIsTrue(condition); //conditionIsTrue is the recursive point here 
			if (val) //base case 1: condition found on a TP ends the loop and returns 
				conditionResolved();
		}
		// A condition resolved as false by an object returns false without reaching the base
		// conditions.
		if (isConditionResolved()) //base case 1: condition found on a TP ends the loop and returns val
			return val;
		return baseConditionIsTrue(condition); //base case 2: baseConditionIsTrue is the last-ditch check
	}

	void conditionResolved() {
		conditionResolved = true;
	}

	private boolean isConditionResolved() {
		return conditionResolved;
	}

	private void resetConditionResolved() {
		conditionResolved = false;
	}

	boolean baseConditionIsTrue(String condition)
	{
	  try {
		// Every known base condition marks itself resolved. An unknown one returns false.
		if (condition.equals("SESSIONTIMEOUT"))
		{
			conditionResolved();
			return sessionTimeout;
		}

		if (condition.equals("SESSIONMISSING"))
		{
			conditionResolved();
			return sessionMissing;
		}

		if (condition.equals("FIELDERROR"))
		{
			conditionResolved();
			if (ecommError==null)
				return false;
			return ecommError.isFieldError();
		}

		if (condition.equals("SYSTEMAVAILABLE"))
		{
			conditionResolved();
			// Without an error the system counts as available, and FIELDERROR and the ERR_
			// conditions are false.
			if (ecommError==null)
				return true;
			return ecommError.isSystemAvailable();
		}

		if (condition.startsWith("ERR_"))
		{
			conditionResolved();
			if (ecommError==null)
				return false;
			// Needs an exact match, e.g. ERR_1019 matches only error number "1019".
			if (condition.equals(ecommError.getCondition()))
				return true;
			else return false;
		}

		if (condition.startsWith("ERRVAL:")) 	// Expects something like: IF:ERRVAL:S0C01
		{
			conditionResolved();
			if (ecommError==null)
				return false;
			else
			{
				// The part after "ERRVAL:" is matched as a suffix of the error code with spaces
				// removed, e.g. code "S0C 01" matches ERRVAL:C01.
				int i = condition.indexOf(':');
				String tmp = condition.substring(i+1,condition.length());
				String tmpError = ecommError.getErrorCode();
				// Strip spaces out of the error code.
				StringBuffer sb = new StringBuffer("");
				for (i=0; i < tmpError.length(); i++)
				{
					if (' ' != tmpError.charAt(i))
						sb.append(tmpError.charAt(i));
				}
				tmpError = sb.toString();
				if (tmpError.endsWith(tmp))
					return true;
				else return false;
			}
		}

		if (condition.startsWith("PGOPT"))
        {
				conditionResolved();
				// Uses the shared tmp field, which doesContentTypeMatch also writes.
				tmp = null;
				if(null == sess) {
				    tmp = (String) data.getAttribute("pgopt");
                } else {
					tmp = sess.getSessData("pgopt");
                }
				if( null != tmp){
					// pgopt "2" satisfies condition PGOPT2.
					tmp = "PGOPT"+tmp;
					if (tmp.equals(condition)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
		}

		if (condition.equals("ATREPEATLIMIT") && getRepeatSequence()!=null)
		{
			conditionResolved();
			return getRepeatSequence().isAtLimit();
		}
		if (condition.equals("ATLASTREPEAT") && getRepeatSequence()!=null)
		{
			conditionResolved();
			return(!getRepeatSequence().hasMore());
		}

	   if (condition.startsWith("CONTENTTYPEIS:"))
	   {
	   		conditionResolved();
	   		return doesContentTypeMatch(condition.substring(condition.indexOf(":")+1));
	   }

		if (condition.equals("CLEARCACHE"))
		{
			// Always true. Asking the condition sets the Cache-Control headers as a side effect.
			conditionResolved();
			setCacheControlMustRevalidate();
			setCacheControlNoCache();
			setCacheControlMaxAge(0);
			return true;
		}

		if (condition.startsWith("HAS_SCRIPTCHARS:"))
		{
			conditionResolved();
			int index = condition.indexOf(":");
			String keyword = condition.substring(index + 1);
			return(Utilities.containsScriptChars(getValue(keyword)));
		}

		if (condition.startsWith(ISEQUAL))
		{
			conditionResolved();
			String keyWord = condition.substring(ISEQUAL.length(),
																condition.lastIndexOf(RIGHT_PAREN)
																	);
			// Needs exactly two parts. Each may be a quoted literal or a keyword.
			String[] keyWords = keyWord.split(DELIMITER);
			if(keyWords.length != 2)
			{
				if(ECommLoader.isDebug())
				{
					FrameworkLogger.debugPrintln("Invalid IF:ISEQUAL format IF:ISEQUAL(keyword0,keyword1) with no spaces!");
					Exception e = new Exception();
					e.printStackTrace();
				}
				return false;
			}
			return getStaticString(keyWords[0]).equals(getStaticString(keyWords[1]));
		}

		if (condition.startsWith(CONTAINS))
		{
			conditionResolved();
			String keyWord = condition.substring(CONTAINS.length(),
																condition.lastIndexOf(RIGHT_PAREN)
																	);
			String[] keyWords = keyWord.split(DELIMITER);

			if(keyWords.length == 2)
			{
				// The first argument is looked up untrimmed. The second goes through
				// getStaticString.
				String val = getAppropriateValue(keyWords[0]);
				return(val.contains(getStaticString(keyWords[1])));
			}
			if(ECommLoader.isDebug())
			{
				Exception e = new Exception("Invalid CONTAINS format: " + condition);
				e.printStackTrace();
			}
			return false;
		}

		if (condition.startsWith(STARTSWITH))
		{
			conditionResolved();
			String keyWord = condition.substring(STARTSWITH.length(),
																condition.lastIndexOf(RIGHT_PAREN)
																	);
			String[] keyWords = keyWord.split(DELIMITER);

			if(keyWords.length == 2)
			{
				String val = getAppropriateValue(keyWords[0]);
				return(val.startsWith(getStaticString(keyWords[1])));
			}
			if(ECommLoader.isDebug())
			{
				Exception e = new Exception("Invalid STARTSWITH format: " + condition);
				e.printStackTrace();
			}
			return false;
		}

		if (condition.startsWith(ENDSWITH))
		{
			conditionResolved();
			String keyWord = condition.substring(ENDSWITH.length(), condition.lastIndexOf(RIGHT_PAREN));
			String[] keyWords = keyWord.split(DELIMITER);

			if(keyWords.length == 2)
			{
				String val = getAppropriateValue(keyWords[0]);
				return(val.endsWith(getStaticString(keyWords[1])));
			}
			if(ECommLoader.isDebug())
			{
				Exception e = new Exception("Invalid ENDSWITH format: " + condition);
				e.printStackTrace();
			}
			return false;
		}
		
		if(condition.startsWith(MATCHES))
		{
			conditionResolved();			
			String keyWord = condition.substring(MATCHES.length(), condition.lastIndexOf(RIGHT_PAREN)); // keyword,regex
			// Only the first comma separates the keyword, so the regex may contain commas.
			int index = keyWord.indexOf(DELIMITER); //index is where delimiter is
			if(index > -1) {
				String val = getAppropriateValue(keyWord.substring(0, index));
				++index;
				String regex = restoreRegexCaret(keyWord.substring(index));
				// String.matches must match the whole value, not just a part of it.
				return val.matches(regex);
			}
			
			if(ECommLoader.isDebug())
			{
				Exception e = new Exception("Invalid MATCHES format: " + condition);
				e.printStackTrace();
			}
			return false;
		}

		if (condition.startsWith(POPULATED))
		{
			conditionResolved();
			String keyWord = condition.substring(POPULATED.length(),
																condition.lastIndexOf(RIGHT_PAREN)
																	);
			String val = getAppropriateValue(keyWord.trim());
			// A null or empty value counts as not populated.
			return(val != null && val.length() > 0);
		}

	} catch (DSTException dex) {
		dex.printStackTrace();
	}
		return false;
	}

	/**
     * Gets the repeat value for the record and keyword passed to the ECommKeywords instance.
	 * @param record Name of the Record for which to fetch a field value
     * @param keyword Name of the keyword to resolve
	 * @return The String value for the keyword specified in the specified record.
     * If the record is invalid, or the keyword does not exist, the keyword value will be returned.
     * If the keyword is not valid for the record, an empty string will be returned.
	 */
	public String getRepeatValue(String record, String keyword)
	{
		String val=null;
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		while (it.hasNext() && val==null)
		{
			TemplateProcessing tp = it.next();
			val = tp.getRepeatValue(record,keyword);
		}
		if (tmpDisableAuto) return val;
		// Repeat values are checked under the key "REPEATFIELD:record:keyword", so allow lists
		// must use that form.
		return checkScript("REPEATFIELD:"+record+":"+keyword,val);
	}

	/** Returns whether a repeat sequence should write out it's content based on the record identifier you are decoding
     * and the interval at which you expect to see your record.
    * @param recordIdentifier Name of the Record for which to fetch a field value
    * @param interval Integer value which represents the interval at which your record is expected to occur
	 * @return A boolean value indicating whether a repeat group should be printed
     * @see ECommDecoder#getDecoder()
     * @see IRepeatSequence#isRepeatInterval(String,int)
	 */
    public boolean checkRepeatInterval(String recordIdentifier, int interval)
	{
		boolean val=false;
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		// The first object that answers true wins.
		while (it.hasNext() && !val)
		{
			TemplateProcessing tp = it.next();
			val = tp.checkRepeatInterval(recordIdentifier,interval);
		}
		return(val);
	}

	/** Returns whether a repeat sequence should write out it's content based on the record identifier you are decoding.
     * <BR><EM><STRONG>Note:</STRONG> The interval is ommited for this call. Therefore, the routine looks for
     * a record with the proper type. Only the first record found that returns true will return true.
     * <BR>EXAMPLE: The records for gbm are:
     * <UL>
     * <Li>prodinfo</li>
     * <Li>statements_1</li>
     * <Li>statements_2</li>
     * <Li>statements_3</li>
     * <Li>statements_4</li>
     * <li>emptytable</li>
     * <li>emprow_1</li>
     * <li>emprow_2...</li>
     * </UL>
     * You should call this routine with some repeatRecordIdentifier = statements_1, emptyTable, or emprow_1.
     * You cannot just call with the repeatRecordIdentifier = statement, or emprow. These are Records of type statement and emprow, but
     * they do not exist.</EM>
    * @param recordIdentifier Name of the Record for which to fetch a field value
	 * @return A boolean value indicating whether a repeat group should be printed
     * @see ECommDecoder#getDecoder()
     * @see IRepeatSequence#isRepeatRecord(String)
	 */
	public boolean recordIsAvailable(String recordIdentifier)
	{
		boolean val=false;
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		while (it.hasNext() && !val)
		{
			TemplateProcessing tp = it.next();
			val = tp.recordIsAvailable(recordIdentifier);
		}
		return(val);
	}

	/** Returns the total number of repeat records in the template associated with the record identifier you are decoding.
     * <BR><EM><STRONG>Note:</STRONG> As it finds the count for the first repeat record encountered in the file, it stops looking.
     * You cannot have multiple repeat records in a single template (they must be contiguous) so the fact that it stops
     * is not relevant. The fact that it may return different values for different repeat sections is also not relevant
     * because you have to template them all on the same page (they must be contiguous) so the record identifier will
     * always be the same.</EM>
     * @param recordIdentifier Name of the Record for which to fetch a field value
     * @return int indicating the total number of records of the specified type found in the document
     * @see ECommDecoder#getDecoder()
     * @see IRepeatSequence#getTotalRepeatCount(String)
	 */
    public int getTotalRepeatCount(String recordIdentifier)
	{
		int val=-1;
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		// -1 means no object knew the record. The first other answer wins.
		while (it.hasNext() && val==-1)
		{
			TemplateProcessing tp = it.next();
			val = tp.getTotalRepeatCount(recordIdentifier);
		}
		return(val);
	}

	/** Returns the current record number for the record specified. This provides a dynamic way of accessing
     * the current repeat record within a decoded response. For example, record === repeatingrecord.
     * The first record would be 0, the second would be 1, etc.
     * @param recordIdentifier Name of the Record for which to fetch a field value
     * @return int indicating the current record number for this recordIdentifier
     * @see ECommDecoder#getDecoder()
     * @see IRepeatSequence#getCurrentRepeatNumber(String)
     * @see ECommKeywords#getTotalRepeatCount(String)
	 */
    public int getCurrentRepeatNumber(String recordIdentifier)
	{
		int val=-1;
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		while (it.hasNext() && val==-1)
		{
			TemplateProcessing tp = it.next();
			val = tp.getCurrentRepeatNumber(recordIdentifier);
		}
		return(val);
	}

	public String getScreen()
	{
		return null;
	}

	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Gets the clients String value. Typically used when loading resources from web server and the web server supports multiple clients.
	 * @return The String repesentation of the client name specified for this instance.
     * @see ECommLoader#displayErrorPage(String)
	 */
	public String getClient()
	{
		return client;
	}

	public String getClientDir()
	{
		// dataDirectory must end with a separator, e.g. "/data/" and client "abc" give
		// "/data/abc/".
		return dataDirectory+client+ "/";
	}

	/**
	 * Gets the transaction directory for this instance of the engine. Using this value allows application writers to create URL aliases that are direct mappings.
	 * When the application uses the HttpSession, the TXDIR is URL encoded unless URLRewriteTXDIR is set to false.
	 * @return TXDIR
     * @see CgiLoader#getCgiSession(String,HttpServletRequest,ClientCfg)
     * @see ECommLoader#getCgiObject(String,String)
	 */
	public String getTxDir()
	{
		boolean useHttpSession = data.getLoader().getAppCfgBooleanValue("UseHttpSession");
		// URLRewriteTXDIR is read only when UseHttpSession is set. Without the setting, the
		// directory is encoded.
		boolean urlRewrite = true; //assume default of true

		if(useHttpSession)
		{
			String ue = data.getLoader().getAppCfgValue("URLRewriteTXDIR");
			if(ue != null) urlRewrite = Boolean.valueOf(ue.trim()).booleanValue();
		}
		if(useHttpSession && urlRewrite) {
			return ECommLoader.getHttpServletResponse().encodeURL(txDir);
		}
		return txDir;
	}

	/** Gets the "transaction identifier" for this instance. This is a parameter that uniquely identifies a host session.
     * This value is useful for logging, developing unit tests and tracking opened sessions with the HostAccess service.
	 * @return The tidx for this object
     * @see ECommKeywords#setCgiSession(CgiSession,String)
     * @see ECommKeywords#getValue(String)
	 */
	public String getTidx()
	{
		return tidx;
	}

	/** Gets the "clients fan number" for this instance. This is a unique number
     * that identifies this client to the back end transaction processing center.
	 * @return The client 6 digit fan number
     * @see ECommKeywords#setCgiSession(CgiSession,String)
	 */
    public String getCz()
	{
        return  data.getCZValue();
	}

	private String restoreRegexCaret(String regex) {
		return regex.replace(REGEX_CARET_SUB, REGEX_CARET);
	}
    
	private String processRSA(String key) throws Exception {
		StringTokenizer tok = new StringTokenizer(key, ":");
		StringBuffer sb = new StringBuffer();
		// The first token chooses the operation. The remaining colon parts are resolved and
		// joined, and parts without a value are appended literally.
		String keyval = tok.nextToken();
		while(tok.hasMoreTokens()){
			String keyword = tok.nextToken();
			String value = getValue(keyword);
			if(value == null){
				sb.append(keyword);
			}else{
				sb.append(value);
			}
		}

		String data=sb.toString();
		// Keys from any registered FanWebCgi replace keys given through setEncryptionKey and
		// setSignatureKey, and the last such object wins.
		setRSAKeysForEcomm2Objs();

		RSAEncryption rsa=new RSAEncryption();
	    if (keyval.equals("RSAENC")) {
	        if( encryptionKey == null ) {
	            throw new Exception("Encryption key must be set.");
	        }
	    	return (rsa.encryptStringToken(data, encryptionKey));
	    } else  if (keyval.equals("RSAEAS")) {
	        if( encryptionKey == null ) {
	            throw new Exception("Encryption key must be set.");
	        }
	        if( signatureKey == null ) {
	            throw new Exception("Signature key must be set.");
	        }
	    	return(rsa.encryptAndSign(data.getBytes(), encryptionKey,signatureKey));
	    }
	    return null;
	}

	private void setRSAKeysForEcomm2Objs() throws Exception {
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		while(it.hasNext()) {
			TemplateProcessing tp = it.next();
			if(tp instanceof FanWebCgi) {
				encryptionKey= ((FanWebCgi)tp).getEncryptionKey();
				signatureKey= ((FanWebCgi)tp).getSignatureKey();
			}
		}
	}

	private String processXSLT(String key,boolean replaceBeforeXform) throws Exception
	{
		FileReader frXSL = null;
		BufferedReader brXSL = null;
		ByteArrayInputStream xmlIS = null;
		StringWriter swXform = null;
		PrintWriter xformOut = null;

		StringTokenizer tok = new StringTokenizer(key, ":");
		tok.nextToken(); // skip 'XSLT', 'XSLT2'.
		// Format is XSLT:xmlKeyword:xslAlias. The alias is looked up in the client config below.
		String xmlData = getValue(tok.nextToken());
		String xslAlias = tok.nextToken();
		if (xmlData == null)
		{
			throw new Exception("XML data not found in XSLT directive.");
		}
		if (xslAlias == null)
		{
			throw new Exception("XSL alias not specified in XSLT directive.");
		}
		// The alias must map to a name containing ".xsl".
		String xslFile = clientCfg.getWrap(xslAlias);
		if (xslFile == null || xslFile.indexOf(".xsl") < 0)
		{
			throw new Exception("XSL file (" + xslAlias + ") not found in client config file.");
		}
		try
		{
			// Stylesheets are read from basePath, client and the mapped name, e.g.
			// "base/abc/x.xsl".
			String path = getBasePath() + getClient() + "/" + xslFile;

			frXSL = new FileReader(path);
			brXSL = new BufferedReader(frXSL);
			xmlIS = new ByteArrayInputStream(xmlData.getBytes());
			swXform = new StringWriter(2048);
			xformOut = new PrintWriter(swXform);
			// XSLT parses the stylesheet as a template first. XSLT2 transforms first and then
			// parses the result.
			if (replaceBeforeXform)
				xslParse(brXSL, xmlIS, xformOut);
			else
				xslParse2(brXSL, xmlIS, xformOut);
			return swXform.toString();
		}
		catch (FileNotFoundException ex)
		{
			// A missing stylesheet writes its message into the page and resolves the keyword to
			// null.
			out.println(ex.getMessage());
			out.flush();
			return null;
		}
		finally
		{
			try
			{
				if (frXSL!=null)
					frXSL.close();
			}
			catch (Exception e){}
		}
	}

	private String processRULE(String parms) throws Exception
	{
		String rulesFile=null;
		String keyVal=null;
		String keyword=null;
		// parms starts with ':', so ":f.rul" names only a file and ":f.rul:acct" names a file and
		// a keyword.
		int c1 = parms.indexOf(":");
		if (c1>-1)
		{
			// ^RULE:RULEFILE^
			// ^RULE:RULEFILE:KEYWORD^
			int c2 = parms.indexOf(":",c1+1);
			if (c2==-1)
			{
				rulesFile = parms.substring(c1+1);
			}
			else
			{
				rulesFile = parms.substring(c1+1,c2);
				keyword = parms.substring(c2+1);
			}
		}
		if (rulesFile==null)
			throw new Exception ("Invalid format of the RULE: keyword. Valid formats are:\n^RULE:RULEFILE:KEYWORD^ or ^RULE:RULEFILE^");

		if (keyword !=null)
		{
			if (keyword.startsWith(REPEATFIELD+SEPARATOR))
			{
				try
				{
					StringTokenizer strTok = new StringTokenizer(keyword,SEPARATOR);
					strTok.nextToken(); // skip "REPEATFIELD"
					keyVal=getRepeatValue(strTok.nextToken(),strTok.nextToken());
				}
				catch (NoSuchElementException nsee)
				{
					throw new Exception("Invalid format of the REPEATFIELD: keyword. Format is ^REPEATFIELD:RECORDID:KEYWORD^.");
				}
			}
			else
				keyVal=getValue(keyword);
			// A keyword that is named but has no value is an error. A missing keyword means the
			// rules run without one.
			if (keyVal==null)
				throw new Exception ("Keyword " + keyword + "not found.");
		}

		String path = getBasePath() + getClient() + "/" + rulesFile;
		RulesFile rf=RulesFileCache.getRulesFile(path);

		if (ECommDebug.isDebugOn())
		{
			rf.printRules(keyword);
		}

		try
		{
			// The rules result is parsed again as a template, so it may contain keywords. A null
			// result becomes "".
			String value=rf.processRules(keyword,keyVal, this);
			if (value==null)
				return("");

			StringReader sr = new StringReader(value);
			BufferedReader br = new BufferedReader(sr);
			StringWriter sw = new StringWriter(256);
			PrintWriter pw = new PrintWriter(sw);
			TemplateParser tp = new TemplateParser(this);
			tp.parse(br,pw);
			return(sw.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			out.println(ex.toString());
			out.flush();
			return null;
		}
	}

   	private boolean doesContentTypeMatch(String key)
   	{
		if(key == null) return false;
   		String browser="";
   		String browserName="";
   		String browserVers="";
   		String mime="";
   		String agentVers="";
   		// The config entry has the form browser/version=mime, e.g. "Mozilla/4.0=text/html".
   		String val =clientCfg.getData(key);
   		float agentVersVal = (float)0.0;
   		float browserVersVal = (float)0.0;
		String user_agent=data.getHeader("user-agent");
		String accept=data.getHeader("accept");
		if (val!=null)
		{
			try
			{
				// Uses the shared tmp field.
				tmp = val.substring(0,val.indexOf("="));
				if (tmp != null)
					browser=tmp.trim();
				tmp = browser.substring(browser.indexOf("/")+1);
				if (tmp != null)
					browserVers=tmp.trim();
				tmp = val.substring(val.indexOf("=")+1);
				if (tmp != null)
					mime=tmp.trim();
				// The agent version is the three characters after the first '/', e.g. "Mozilla/5.0
				// (X11)" gives "5.0".
				tmp = user_agent.substring(user_agent.indexOf("/")+1,user_agent.indexOf("/")+4);
				if (tmp != null)
					agentVers=tmp.trim();
				tmp = browser.substring(0,browser.indexOf("/"));
				// A '*' browser matches every user agent.
				if (tmp.trim().equals("*"))
				{
					browserName="*";
					user_agent="*";
				}
				else if (tmp != null)
					browserName=tmp.trim();
				// A '*' version accepts any agent version.
				if (browserVers.equals("*"))
					browserVers="0.0";
				browserVersVal = Float.valueOf(browserVers).floatValue();
				agentVersVal = Float.valueOf(agentVers).floatValue();
			}
			catch (NumberFormatException e)
			{
				// Versions that cannot be parsed count as 0.0, which passes any check against
				// another 0.0.
				browserVersVal = (float)0.0;
				agentVersVal = (float)0.0;
			}
			catch (Exception e)
			{
				return false;
			}

			if ((user_agent.indexOf(browserName)!=-1) && (agentVersVal >= browserVersVal))
			{
				// A match sets the response content type as a side effect.
				if ((accept.indexOf(mime)!=-1) || (accept.indexOf("*/*") != -1))
				{
					data.setContentType(mime);
				   	return true;
				}
	   		}
   		}
       	return false;
   	}

	void parse(String scrn, boolean setMimeType) throws Exception
	{
		parse(scrn, out, setMimeType);
	}
	/**
	 * Parse the specified template file.
	 * @param scrn Template name to parse
     * @param out PrintWriter to which to parse the template
     * @param setMimeType if <strong>true</strong> the engine will look in the config file to determine the Mime Type for the
     * specified template filename and call setContentType(String) with it.
	 * @throws Exception on any error
     * @see ClientCfg#getMimeType(String)
     * @see ECommKeywords#parse(String,PrintWriter,InputStream,boolean,boolean)
	 */
	 
	void parse(String scrn, PrintWriter out, boolean setMimeType) throws Exception
	{
		parse(scrn, out, null, setMimeType, false);
	}
	
	private void parse(String scrn,PrintWriter out, InputStream xmlIn, boolean setMimeType, boolean parseBeforeXform) throws Exception
	{
		// When the loader bean attribute is present, no template is parsed. Only the JSP bean or
		// the JSP request attributes are set.
		Object isELB = ECommResources.getHttpServletRequest().getAttribute("##ECOMMLOADERBEAN##");
		if(isELB != null) {
			if(eu == null) {
				// Requires at least one registered object. The first one is bound as the bean.
				TemplateProcessing tp =tpObjs.get(0); //assume EComm3Cgi.class is tp object
				data.setAttribute(getJSPUseBeanID(), tp);			//bind the keywords to a bean in the page context. Bean name is jsp config	
			}
			else {
				eu.setJSPRequestAttrs();
			}
			return;
		}
		try
		{
		data.getMessageManager().setScreenName(scrn);
		data.getMessageManager().getStatLine().setStartOfAppParse();
		String wrap=null;
		String mimeType=null;
		if (clientCfg!=null)
		{
			if (setMimeType)
			{
				mimeType=clientCfg.getMimeType(scrn);
					// The content type is set before headers and template output.
					data.setContentType(mimeType);
			}

			// Headers are set before any template output.
			processCfgHeaders();

			// scrn is the name to be passed in to the calling method.
			// wrap is the file that actually holds the content.
			// In most cases, wrap and scrn should be equal.
			wrap = clientCfg.getWrap(scrn);

			FileReader fr;
			BufferedReader br;
			try
			{
				String filename=basePath+client ;
				// Without a wrap entry, the screen name is the file name.
				if ((wrap == null) || (wrap.length() == 0)){
				    wrap=scrn;
					}
				// Replace NUL characters in the template name
				wrap = wrap.replace(NULL_ASCII, NULL_REPLACEMENT);
				// The extension test is a case-insensitive substring check, e.g. "summary" becomes
				// "summary.htm", while "Rep.XSL" is used as given.
				String tmpWrap = wrap.toLowerCase();
                if ( (tmpWrap.indexOf(".jsp") < 0) && (tmpWrap.indexOf(".xsl") < 0) )
				    filename=filename+"/"+wrap+".htm";
                else
                {
                    if ( tmpWrap.indexOf(".jsp") >= 0 )
                    {
                        // JSP pages are located under dataDirectory, not basePath, and are
                        // forwarded instead of parsed.
                        data.pageFileName = dataDirectory+client+ "/"+wrap;
                        forwardJSP();
                        return;
                    }
                    filename=filename+"/"+wrap;
                }

				// Only templates whose canonical path lies under the application private directory
				// are parsed.
				if (!checkTemplatePath(filename)){
					throw new Exception("Template to parse has an invalid path. Template = " + wrap);	
				}

                data.setPageType(0);
				fr = new FileReader(filename);
				br = new BufferedReader(fr);
			}
			catch(FileNotFoundException ex)
			{
				// A missing template renders the severe error page instead of throwing.
				data.getLoader().displaySevereErrorPage(out,ex);
				return;
			}
			if (xmlIn != null)
			{
				if (parseBeforeXform)
					xslParse(br,xmlIn,out);
				else
					xslParse2(br,xmlIn,out);
			}
			else
			{
				TemplateParser tp = new TemplateParser(this);
				tp.parse(br,out);
			}
			fr.close();
		}
		else
		{
			Exception nullClientConfigException=new Exception("Client Configuration not specified");
			data.getLoader().displaySevereErrorPage(out,nullClientConfigException);
		}
		}
		finally
		{
			// Runs on every path, including the JSP forward and the error pages.
			data.getMessageManager().getStatLine().setEndOfAppParse();
		}
	}

  /** Sets (or overrides) response headers configured at application and client level. */
	private void processCfgHeaders() {
		// 1st set any headers defined for the overall application...
		Iterator<String> names = ECommResources.getAppCfg().getHeaderNames();
		// Application headers are set first, so a client header of the same name is set after
		// them.
		while (names.hasNext()) {
			String name = names.next();
			data.setHeader(name, ECommResources.getAppCfg().getHeaderValue(name));
		}

		// ...then override with any headers specific to this client
		Enumeration headers = clientCfg.getHeaderNames();
		while (headers.hasMoreElements()) {
			String name = (String) headers.nextElement();
			data.setHeader(name, clientCfg.getHeaderValue(name));
		}
	}

	private boolean checkTemplatePath(String filePath) throws Exception {
		String checkTemplatePath = ECommResources.getAppCfg().getValue(CHECK_TEMPLATE_PATH);
		// Setting checkTemplatePath to "false", in any case, turns the path check off.
		if(checkTemplatePath != null && checkTemplatePath.equalsIgnoreCase("false")) return true;
		// Computed once for the JVM and kept in a static field.
		if(webAppCanonicalPath == null) {
			File webApp;
			webApp = new File(ECommResources.getAppCfg().getApplicationPrivateDirectory());
			webAppCanonicalPath = webApp.getCanonicalPath();
		}
		
		File file = new File(filePath);
		String fileCanonicalPath = file.getCanonicalPath();
		if(FrameworkLogger.isDebugOn()) {
			FrameworkLogger.println("Template path = " + fileCanonicalPath);
			FrameworkLogger.println("Web App path = " + webAppCanonicalPath);
		}
		// Canonical paths resolve ".." and links, so "abc/../../x" is compared by where it really
		// points.
		return (fileCanonicalPath.startsWith(webAppCanonicalPath));
	}
    
    private void forwardJSP() throws Exception
    {
        if(eu == null) {
			TemplateProcessing tp = tpObjs.get(0); //assume EComm3Cgi.class is tp object
            data.setPageType(1);
			data.setAttribute(getJSPUseBeanID(), tp); //bind the object to a beanID in the page context. Bean name is jsp config			
		} else {
		    data.setPageType(2);
			eu.jspForward();
		}
    }

    String getJSPUseBeanID() {
        return( getBeanID( JSPUSEBEAN_KEY, DEFAULT_USEBEANID ) );
    }

    String getJSPKeywordsBeanID() {
        return( getBeanID( JSPKEYWORDS_KEY, DEFAULT_KEYWORDSID ) );
    }

    String getJSPSessionBeanID() {
        return( getBeanID( JSPSESSION_KEY, DEFAULT_SESSIONID ) );
    }

    /**
     * Lookup order is client config, then application config, then the given default.
     */
    private String getBeanID( String beanID, String defID ) {
        String id = null;
        try {
			id = clientCfg.getCfgData( beanID );
        } catch( Exception e ) {
        }
        if( id == null ) {
            id = data.getConfigParameter( beanID );
        }
        if( id == null ) {
            id = defID;
        }
        return( id );
    }


    /**
    * This method parses the template keywords *before* the XSL Transform is done. The template is parsed
    * first, then the resulting stylesheet is applied to xmlIn and written to out.
    */
    void xslParse(String scrn, PrintWriter out, InputStream xmlIn, boolean setMimeType) throws Exception
    {
        parse(scrn, out, xmlIn, setMimeType, true);
    }

	/**
	 * This method parses the template keywords *before* the XSL Transform is done. The template is parsed
	 * first, then the resulting stylesheet is applied to xmlIn.
     * Output is sent to this instance's PrintWriter.
	 */
	void xslParse(String scrn, InputStream xmlIn, boolean setMimeType) throws Exception
	{
		parse(scrn, out, xmlIn, setMimeType, true);
	}

    /**
    * This method does the XSL Transform *before* the template keywords are parsed.
    * The xmlIn is transformed with the stylesheet, then the result is parsed and
    * written to the specified output stream.
    */
    void xslParse2(String scrn, PrintWriter out, InputStream xmlIn, boolean setMimeType) throws Exception
    {
        parse(scrn, out, xmlIn, setMimeType, false);
    }

	/**
	 * This method does the XSL Transform *before* the template keywords are parsed.
	 * The xmlIn is transformed with the stylesheet, then the result is parsed.
     * Output is sent to this instance's PrintWriter.
	 */
	void xslParse2(String scrn, InputStream xmlIn, boolean setMimeType) throws Exception
	{
		parse(scrn, out, xmlIn, setMimeType, false);
	}

    private void xslParse(BufferedReader br, InputStream xmlIn, PrintWriter out) throws Exception
    {
        TemplateParser tp = new TemplateParser(this);
        StringWriter sw = new StringWriter(2048);
        PrintWriter pw = new PrintWriter(sw);
        tp.parse(br,pw);

        // The parsed template is the stylesheet.
        String xsl = sw.toString();

        StringReader sr = new StringReader(xsl);
        BufferedReader brXSL = new BufferedReader(sr);

        XSLTParser xsltParser = new XSLTParser();

        xsltParser.xsltParse(brXSL, xmlIn, out );
    }

    private void xslParse2(BufferedReader br, InputStream xmlIn, PrintWriter out) throws Exception
    {
        StringWriter sw = new StringWriter(2048);
        PrintWriter pw = new PrintWriter(sw);

        XSLTParser xsltParser = new XSLTParser();
        xsltParser.xsltParse(br,xmlIn,pw);
        // The transform output is parsed as a template.
        String xform = sw.toString();

        StringReader sr = new StringReader(xform);
        BufferedReader brXform = new BufferedReader(sr);
        TemplateParser tp = new TemplateParser(this);
        tp.parse(brXform,out);
    }

    /**
     * Renders a PDF to the outputstream given a FO file
     * @param foFile the file which has the FO document on it
     * @param out the outputstream for the created pdf
     * @throws Exception if anything goes wrong 
     */
    void renderPDF(File foFile, OutputStream out) throws Exception {
        FrameworkLogger.debugPrintln("In renderPDF(File, OutputStream) method in ECommKeywords");
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // FOP and Avalon are loaded by name through the context class loader, so they are
            // needed only at run time, when a PDF is rendered.
            Class foInputHandlerClass = cl.loadClass("org.apache.fop.apps.FOInputHandler");
            Constructor cstor = foInputHandlerClass.getConstructor(new Class[]{ File.class});
            Object fopInputHandler = cstor.newInstance(new Object[]{foFile});
        
            Method getInputSource = foInputHandlerClass.getMethod("getInputSource", new Class[]{});
            InputSource is = (InputSource) getInputSource.invoke(fopInputHandler, new Object[]{} );
        
            renderPDF(is, out);
        }
        catch(Exception ex) {
            FrameworkLogger.println("ECommKeywords - Exception caught rendering PDF in renderPDF(File): " + ex);
            throw(ex);
        }        
    }

    /**
     * Takes a BufferedReader containing a template and an InputStream containing XML and renders that to a PDF
     * @param br a buffered reader containing the template
     * @param xmlIn input stream containing the XML
     * @param outStream the outstream
     * @param bufferSize initial size of the intermediate buffer; 32767 is used if it is not positive
     * @throws Exception on any error
     */
    void renderPDF(BufferedReader br, InputStream xmlIn, OutputStream outStream, int bufferSize) throws Exception 
    {
        FrameworkLogger.debugPrintln("In renderPDF(BufferedReader, InputStream, OutputStream ) method in ECommKeywords");
         try {
            StringWriter stringWriter = new StringWriter(determinePDFBufferSize(bufferSize));
            PrintWriter printWriter = new PrintWriter(stringWriter);
            XSLTParser xsltParser = new XSLTParser();
            xsltParser.xsltParse(br, xmlIn, printWriter);
            InputSource input = new InputSource(new StringReader(stringWriter.toString()));
            renderPDF(input, outStream);
        }
        catch(Exception ex) {
            FrameworkLogger.println("ECommKeywords - Exception caught rendering PDF in renderPFDF(BufferedReader, InputStream, OutputStream ): " + ex);
            throw(ex);
        }

    }

    /**
     * Method that parses a template using an XML document, this renders that output to the FOP processor and writes the created pdf to the outputstream
     */
    void renderParsedPDF(String scrn, OutputStream outStream, InputStream xmlIn, int bufferSize) throws Exception {
        FrameworkLogger.debugPrintln("In renderParsedPDF(String, OutputStream, InputStream  ) method in ECommKeywords");
        StringWriter stringWriter = new StringWriter(determinePDFBufferSize(bufferSize));
        PrintWriter printWriter = new PrintWriter(stringWriter);
        xslParse(scrn, printWriter, xmlIn, false);
        InputSource input = new InputSource(new StringReader(stringWriter.toString()));
        renderPDF(input, outStream);
    }

    /**
     * Parses a template using an XML document and writes the created pdf to the response stream buffer.
     */
    void renderParsedPDF(String scrn, InputStream xmlIn, int bufferSize) throws Exception
	{
    	FrameworkLogger.debugPrintln("In renderParsedPDF( TemplateProcessing, String, InputStream ) method in ECommKeywords");
        StringWriter stringWriter = new StringWriter(determinePDFBufferSize(bufferSize));
        PrintWriter printWriter = new PrintWriter(stringWriter);
        xslParse(scrn, printWriter, xmlIn, false);
        InputSource input = new InputSource(new StringReader(stringWriter.toString()));
        renderPDF(input, data.getStreamBuf());
        data.setContentType("application/pdf");
    }

    void responsePDF(File foFile) throws Exception {
    	FrameworkLogger.debugPrintln("In responsePDF( File ) method in ECommKeywords");
        try {
            renderPDF(foFile, data.getStreamBuf());
            data.setContentType("application/pdf");
        }
        catch(Exception ex) {
            FrameworkLogger.println("ECommKeywords - Exception caught writing response PDF in responsePDF(File): " + ex);
            throw(ex);
        }

    }

    void responsePDF(BufferedReader br, InputStream xmlIn, int bufferSize) throws Exception
    {
        FrameworkLogger.debugPrintln("In responsePDF( BufferedReader br, InputStream xmlIn ) method in ECommKeywords");
        try {
            StringWriter stringWriter = new StringWriter(determinePDFBufferSize(bufferSize));
            PrintWriter printWriter = new PrintWriter(stringWriter);
            XSLTParser xsltParser = new XSLTParser();
            xsltParser.xsltParse(br, xmlIn, printWriter);
            InputSource inputSource = new InputSource(new StringReader(stringWriter.toString()));
            renderPDF(inputSource, data.getStreamBuf());
            data.setContentType("application/pdf");
        }
        catch(Exception ex) {
            FrameworkLogger.println("ECommKeywords - Exception caught writing response PDF in responsePDF(BufferedReader, InputStream): " + ex);
            throw(ex);
        }
    }

    private void renderPDF(InputSource inputSource, OutputStream out) throws Exception {
        FrameworkLogger.debugPrintln("In renderPDF(InputSource, OutputStream) method in ECommKeywords");
    	try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            Class fopDriverClass = cl.loadClass("org.apache.fop.apps.Driver");
            Constructor fopCstor = fopDriverClass.getConstructor(new Class[]{InputSource.class, OutputStream.class});
            Object fopDriver = fopCstor.newInstance(new Object[]{inputSource, out});

            Class avalonLoggerInt = cl.loadClass("org.apache.avalon.framework.logger.Logger");
            Class avalonLoggerClass = cl.loadClass("org.apache.avalon.framework.logger.ConsoleLogger");
            Constructor avalonCstor = avalonLoggerClass.getConstructor(new Class[]{int.class});
            Object avalonLogger = avalonCstor.newInstance(new Object[]{Integer.valueOf(3)}); // console log level

            Class fopMessageHandlerClass = cl.loadClass("org.apache.fop.messaging.MessageHandler");
            Method fopSetScreenLogger = fopMessageHandlerClass.getMethod("setScreenLogger", new Class[]{avalonLoggerInt});
            // setScreenLogger is static. The receiver passed to invoke is ignored.
            fopSetScreenLogger.invoke(fopMessageHandlerClass, new Object[]{avalonLogger});

            Method fopSetLogger = fopDriverClass.getMethod("setLogger", new Class[]{avalonLoggerInt});
            fopSetLogger.invoke(fopDriver, new Object[]{avalonLogger});

            Method fopSetRenderer = fopDriverClass.getMethod("setRenderer", new Class[]{int.class});
            fopSetRenderer.invoke(fopDriver, new Object[]{Integer.valueOf(1)}); // PDF renderer

            Method fopRun = fopDriverClass.getMethod("run",new Class[]{});
            fopRun.invoke(fopDriver, new Object[]{});
        }
        catch(Exception ex) {
           FrameworkLogger.println("ECommKeywords - Exception caught rendering PDF(InputSource): " + ex);
           throw(ex);
        }
    }
    
    private int determinePDFBufferSize(int bufferSize)
    {
        // A size of zero or less uses Short.MAX_VALUE, which is 32767.
        if (bufferSize > 0)
			return bufferSize;
		else
			return Short.MAX_VALUE;
    }
    
    /** Returns whether the string contains script content
     * @param str String to examine
     * @return boolean indicating whether string contains script content
     */
    public static boolean containsScriptChars(String str)
    {
    	return(Utilities.containsScriptChars(str));
    }

   /** Returns the string filtered of web script characters
     * @param str String to filter
     * @return String with script characters removed
     */
    public static String filterScriptChars(String str)
    {
    	return(Utilities.filterScriptChars(str));
    }

   /** Returns the string encoded for web script characters
     * @param str String to encode
     * @return String with script characters encoded
     */
    public static String encodeScriptChars(String str)
    {
    	return(Utilities.encodeScriptChars(str));
    }

    private String checkScript(String key, String val)
    {
    	// Check order is off, no script characters, the client and application allow lists, then
    	// the client and application allow patterns. Any hit returns the value unchanged.
    	if (!isAutoDetectOn())
			return val;

		if (!Utilities.containsScriptChars(val))
			return val;

		if (clientCfg.isScriptAllowed(key))
			return val;

		if (ECommLoader.isScriptAllowed(key))
			return val;

		if (clientCfg.isScriptPatternAllowed(key))
			return val;

		if (ECommLoader.isScriptPatternAllowed(key))
			return val;

		String msg = "ECommKeywords - CheckScript: Keyword value for key " + key + " contains script chars. Value: " + val;

		// In debug mode, script found in a value is only logged, never changed.
		if (isAutoDetectDebug())
		{
			FrameworkLogger.println(msg);
			return val;
		}

		FrameworkLogger.debugPrintln(msg);

		boolean encode=false;
		// The client EncodeScript setting overrides the application one. When encoding is off,
		// script characters are filtered instead.
		String encStr = clientCfg.getData(ENCODESCRIPT_FLAG);
		if (encStr!=null)
			encode = Boolean.valueOf(encStr.trim()).booleanValue();
		else
			encode = ECommLoader.getAppConfigBooleanValue(ENCODESCRIPT_FLAG);

		if (encode)
			return Utilities.encodeScriptChars(val);

		return Utilities.filterScriptChars(val);
    }

    private boolean isAutoDetectOn()
    {
		// The client setting overrides the application setting. "true" and "debug", in any case,
		// both turn detection on.
		String chkStr = clientCfg.getData(SCRIPT_FLAG);
		if (chkStr!=null)
		{
			chkStr = chkStr.trim().toLowerCase();
			// Recognize either value (do regular actions in either case).

			return chkStr.equals("true") || chkStr.equals("debug");
		}
		chkStr = ECommLoader.getAppConfigValue(SCRIPT_FLAG);
		if (chkStr==null)
			return false;
		chkStr = chkStr.trim().toLowerCase();
		// Recognize either value (do regular actions in either case).

		return chkStr.equals("true") || chkStr.equals("debug");
    }

	private boolean isAutoDetectDebug()
	{
		String chkStr = clientCfg.getData(SCRIPT_FLAG);
		if (chkStr!=null)
			return chkStr.trim().toLowerCase().equals("debug");
		chkStr = ECommLoader.getAppConfigValue(SCRIPT_FLAG);
		if (chkStr==null)
			return false;
		return chkStr.trim().toLowerCase().equals("debug");
	}

	private boolean isSessionKeyOK(String keyword) {
		String blockTheseKeys = ECommLoader.getAppConfigValue("BlockSessionKeys");
		String allowTheseKeys = ECommLoader.getAppConfigValue("AllowSessionKeys");
		// With neither list set, every key is allowed. Setting both throws. Entries are separated
		// by ';', ':' or ',' and compared without regard to case, e.g. BlockSessionKeys=pwd;ssn.
		if(blockTheseKeys == null && allowTheseKeys == null) return true; //everything OK legacy behavior
		if(!(blockTheseKeys == null || allowTheseKeys == null)) //only one can be non-null
			throw new RuntimeException("You are not allowed to set both BlockSessionKeys and AllowSessionKeys in your application config!!!");

		if(blockTheseKeys != null) {
			StringTokenizer st;
			st = new StringTokenizer(blockTheseKeys,";:,");
			while(st.hasMoreTokens()) {
				if(keyword.equalsIgnoreCase(st.nextToken())) return false;
			}
			return true;
		}
		else if(allowTheseKeys != null) {
			StringTokenizer st;
			st = new StringTokenizer(allowTheseKeys,";:,");
			while(st.hasMoreTokens()) {
				if(keyword.equalsIgnoreCase(st.nextToken())) return true;
			}
			return false;
		}
		return false;
	}

	private void getBeanContainers() {
		Iterator<TemplateProcessing> it = tpObjs.iterator();
		List<TemplateProcessing> list = new ArrayList<TemplateProcessing>();

		while(it.hasNext()) {
			TemplateProcessing tp = it.next();
			if(tp instanceof BeanContainer) list.add(tp);
		}

		BeanContainer[] beanContainers = new BeanContainer[list.size()];
		// Cached in the field, so FORMAT does not collect the containers again while the array is
		// non-empty.
		this.beanContainers=(BeanContainer[])list.toArray(beanContainers);
	}

	private String getStaticString(String string) {
		try
		{
			// A quoted argument returns the text between the first and last quote, untrimmed, e.g.
			// "\"Y\"" gives Y. A lone quote throws "Invalid string format".
			if(string.indexOf('"') > -1)
			{
				int pos = string.indexOf('"');
				return string.substring(pos+1,string.lastIndexOf('"'));
			}
		}
		catch (RuntimeException e)
		{
			throw new RuntimeException("Invalid string format: " + string);
		}
		return getAppropriateValue(string.trim());
	}


	private String trimQuotes(String str) throws Exception	{
		// Same quote rule as getStaticString, but text without quotes is returned as written
		// instead of being looked up.
		if (str.indexOf('"') > -1) {
			int pos = str.indexOf('"');
			return str.substring(pos+1,str.lastIndexOf('"'));
		}
		return (str);
	}
	
}
