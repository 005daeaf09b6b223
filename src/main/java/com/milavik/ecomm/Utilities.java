package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.URLConfigFile;

import java.net.InetAddress;
import java.rmi.server.UID;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class contains various utility methods.
 */
public final class Utilities {

	/** Header field */
	public static final String HEADER = "%PID%";
	/** Request attribute key holding the locale override */
	private static final String LOCALE_OVERRIDE_KEY = "##LOCALE_OVERRIDE##";
	/** Error header string */
	private static final String DST_ERROR_HEADER = "DST-error";
	/** Error header key value Key */
	private static final String DST_ERROR_HEADER_KEY = "SetErrorHeader";
	/** List of scripting characters */
	private static final String SCRIPT_CHARS = "<>\"'%;)(&+"; // List of scripting characters.
	/** Invalid value message */
	private static final String SCRIPT_MSG = "Invalid value - contains scripting characters.";
	/** HTML encoding characters */
	private static final String HTML_ENCODING_CHARS = "&#";
	/** Fallback host address */
	private static final String DEFAULT_HOST_ADDR = "255.255.255.255"; // Value to use when InetAddress.getLocalHost().getHostAddress() fails.

	private static final String NUMS = "0123456789"; // Available numerals for randomStringGen.
	/** List of allowed alphabetical characters */
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUFWXYZ"; // Available alpha characters for randomStringGen.
	/** List of allowed alphanumeric characters */
	private static final String ALPHANUM = NUMS + ALPHA; // Available alphanumeric characters for randomStringGen.
	/** Random number generator */
	private static final Random RANDOM = new Random();
	/**
	 * Set once by the static block below and only read afterwards, by every generateTIDX call.
	 */
	private static String ipHash; // IP hash used by generateTIDX.

	
	static {
		// Runs once when the class loads. A failed host lookup falls back to DEFAULT_HOST_ADDR
		// instead of failing class loading.
		calculateIPHash();
	}

	/**
	 * private constructor.
	 */
	private Utilities() {
	}

	/**
	 * Generate a transaction ID
	 * 
	 * @return String containing the transaction ID
	 */
	public static String generateTIDX() {
		// Create a unique identifier
		UID uid = new UID();
		StringBuffer tidx = new StringBuffer(40);

		// UID.toString() yields three colon-separated fields, and all three are taken below.
		StringTokenizer st = new StringTokenizer(uid.toString(), ":");

		// Get starting portion
		tidx.append((int) (Math.random() * 100000.0)); // up to 5 digits
		tidx.append(st.nextToken());
		tidx.append(st.nextToken());
		tidx.append(st.nextToken());
		// Get middle portion
		tidx.append((int) (Math.random() * 1000000.0)); // up to 6 digits
		// Get IP hash and append
		tidx.append(getIPHash());
		// Safety net in case we have >40 chars.
		if (tidx.length() > 40) {
			// Only the part before "$" is capped at 40 chars. The four closing numbers add up to
			// 24 more digits, so a TIDX can reach 65 chars.
			tidx.setLength(40);
		}
		// Delimiter
		tidx.append("$");
		// Get closing
		tidx.append((int) (Math.random() * 1000000.0)); // up to 6 digits
		tidx.append((int) (Math.random() * 1000000.0)); // up to 6 digits
		tidx.append((int) (Math.random() * 1000000.0)); // up to 6 digits
		tidx.append((int) (Math.random() * 1000000.0)); // up to 6 digits

		// Return tidx
		return tidx.toString();
	}

	/**
	 * Build URL for response to customer, using the request URL as the starting point
	 * 
	 * @param prefix String prefix for the URL
	 * @param suffix String suffix to apply to URL
	 * @return The URL string 
	 */
	public static String buildURL(String prefix, String suffix) {
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		HttpServletRequest request = (HttpServletRequest) fr.getRequest();
		StringBuffer temp = request.getRequestURL();

		String scheme = request.getScheme();
		if (scheme.equals("http") && URLConfigFile.isServerSSL(request.getServerName())) {
			// Swaps the 4 chars "http" for "https" when the server name is configured for SSL. A
			// request already on https is left as is.
			temp.replace(0, 4, "https");
		}

		// Only scheme and host are kept from the request URL. Port, path and query are dropped.
		return (prefix + extractServerHostPort(temp.toString()) + suffix);
	}
	
	/**
	 * Returns the locale from the current request or override value.
	 * 
	 * @return Locale
	 */
	public static final Locale getRequestLocale() {
		
		//retrieve the request
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		HttpServletRequest req = (HttpServletRequest) fr.getRequest();
		
		//retrieve the locale override value
		Locale locale = (Locale) req.getAttribute(LOCALE_OVERRIDE_KEY);
		
		//if no override was found, use the standard locale
		if (locale == null) {
			// Only a null override falls back to the request locale, so setRequestLocale(null)
			// restores the request's own value.
			locale = req.getLocale();
		}
		
		//return the locale
		return locale;
	}
	
	/**
	 * Sets the locale to use instead of the request value.
	 * 
	 * @param locale
	 */
	public static final void setRequestLocale(Locale locale) {
		
		//retrieve the request
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		HttpServletRequest req = (HttpServletRequest) fr.getRequest();
		
		//set the locale
		req.setAttribute(LOCALE_OVERRIDE_KEY, locale);
		
	}
	
	/**
	 * Utility method which adds a DST-error header field to the response if enabled in application properties.
	 * 
	 * @param errorCode Error Code
	 * @param errorMessage Error message string
	 */
	public static final void setDSTErrorResponseHeader(String errorCode, String errorMessage) {
		//retrieve the response object
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		// Nothing is written unless SetErrorHeader is true. Code and message are joined with no
		// separator, e.g. "E12" and "Bad input" give "E12Bad input".
		HttpServletResponse res = (HttpServletResponse) fr.getResponse();
		
		//check for enabling of error response headers
		if (fr.getAppCfg().getBooleanValue(DST_ERROR_HEADER_KEY)) {
			
			//set the DST-error header based on property value
			res.setHeader(DST_ERROR_HEADER, errorCode + errorMessage);
		}
	}
	
	/**
	 * Method determining if a given string has any script chars in it.
	 * 
	 * @param str string to examine
	 * @return TRUE if a scripting character detected,
	 * 			otherwise FALSE.
	 */
	public static boolean containsScriptChars(String str) {
		
		// If we have nothing to check, return false
		if (str == null) {
			// Null counts as having no script chars, so filterScriptChars and encodeScriptChars
			// both return null for null.
			return false; 
		}
		
		// Walk through each character in the string
		for (int i = 0; i < str.length(); i++) {
			// Control characters below 32 (except 8-15) and 127 count as script characters.
			int cv = (int) str.charAt(i);
			// Tab, LF, CR and the rest of 8-15 pass. 0-7, 16-31 and DEL (127) are flagged.
			if (cv < 8 || (cv > 15 && cv < 32) || cv == 127) {
				return true;
			}
			
			// Check if char is a scripting character.
			if (SCRIPT_CHARS.indexOf(str.charAt(i)) > -1) {
				return true;
			}
		}
		
		// No scripting characters found
		return false; 
	}
	
	/**
	 * Method determining if a given string has any script chars in it.
	 * If there are script chars, a common error message will be returned.
	 * 
	 * @param str string to examine
	 * @return Original string if no script chars were found
	 * 			or an error message string if scripting characters detected.
	 */
	public static String filterScriptChars(String str) {
		if (containsScriptChars(str)) {
			// The whole value is replaced by the message, not just the offending chars.
			return SCRIPT_MSG;
		} else {
			return str;
		}
	}
	
	/**
	 * Method replacing scripting characters in a string with HTML encoded versions of the characters.
	 * <ul>
	 * <li>Encoded characters will be-in the form "&#" <ASCII code of char> ";"
	 * <li>Control characters below 32 (except 8-15) and 127 will be stripped out.
	 * </ul>
	 * 
	 * @param str string to examine
	 * @return Original string if no script chars were found
	 * 			or encoded string if script chars were found.
	 */
	public static String encodeScriptChars(String str) {
		
		// Get out ASAP if nothing to check
		if (!containsScriptChars(str)) {
			return str; 
		}
		
		// Change the String to a char array
		char[] c = str.toCharArray();
		
		// Setup for change
		int len = c.length;
		// Each encoded char grows from 1 to up to 5 chars, e.g. '<' becomes "&#60;". The buffer
		// grows by itself past the 10 extra.
		StringBuffer sb = new StringBuffer(len + 10); // 10 extra for encoding overhead
		
		// Run through the char array and convert each script char to its encoded form
		for (int i = 0; i < len; i++) {
			// Control characters below 32 (except 8-15) and 127.
			// Strip these out!
			if (c[i] >= 8 && (c[i] <= 15 || c[i] >= 32) && c[i] != 127) {

				// Check if char is a scripting character.
				if (SCRIPT_CHARS.indexOf(c[i]) > -1) {
					// Decimal character reference, e.g. '"' (34) becomes "&#34;".
					sb.append(HTML_ENCODING_CHARS).append((int) c[i]).append(';');
				} else {
					sb.append(c[i]);
				}
			}
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Strips non-printable characters from a string by looking for ASCII characters < 32 and 127
	 * 
	 * @param str string to examine
	 * @return String with non-printable characters stripped out
	 */
	public static String removeNonPrintableChars(String str) {
		
		if (str == null) {
			return str;
		}
		
		// Change the String to a char array
		char[] c = str.toCharArray();
		
		// Setup for change
		int len = c.length;
		StringBuffer sb = new StringBuffer(len);
		
		// Run through the char array and keep only printable chars
		for (int i = 0; i < len; i++) {
			// Unlike encodeScriptChars, this also drops tab, LF and CR, since every char below 32
			// goes.
			if (c[i] >= 32 && c[i] != 127) { // Printable chars are >= 32 and not delete (127)
				sb.append(c[i]);
			}
		}
		
		return sb.toString();
	}

	/**
	 * Add cookie to response as header.
	 * 
	 * 
	 * @param res HttpServletResponse where cookie is to be added
	 * @param ck Cookie to be added
	 * @param isHttpOnly Flag representing whether the cookie is to be http only
	 * 
	 * @see #formatCookie(Cookie, boolean)
	 */
	public static void addSetCookieHeader(HttpServletResponse res, Cookie ck, boolean isHttpOnly) {
		String ckString = formatCookie(ck, isHttpOnly);
		// addHeader rather than setHeader, so several cookies can be set on one response.
		res.addHeader("Set-Cookie", ckString);
	}

/**
 * Format a cookie as a Set-Cookie header value.
 * 
 * 
 * @param ck Cookie to be formatted
 * @param isHttpOnly Flag representing whether the cookie is to be http only
 * 
 * @return The Formatted cookie String
 * 
 * @see #addSetCookieHeader(HttpServletResponse, Cookie, boolean)
 */	
	static public String formatCookie(Cookie ck, boolean isHttpOnly) {
		StringBuffer buf = new StringBuffer();

		// add attribute/value pair
		buf.append(ck.getName() + "=" + ck.getValue());

		// add domain
		if (ck.getDomain() != null) {
			buf.append("; Domain=" + ck.getDomain());
		}

		// add path
		if (ck.getPath() != null) {
			buf.append("; Path=" + ck.getPath());
		}

		// add attribute max-age
		int maxAge = ck.getMaxAge();
		// -1 (the Cookie default) is a session cookie: neither Max-Age nor Expires is written.
		if (maxAge > -1) {
			buf.append("; Max-Age=" + maxAge);

			// add attribute expires
			Date dte;
			if (maxAge > 0) {
				// Multiplying by 1000L keeps the product in long. An int product would overflow
				// for ages above 2147483 seconds.
				dte = new Date(System.currentTimeMillis() + (ck.getMaxAge() * 1000L)); // ages are measured in seconds
			} else {
				// Max-age of 0: use a date in the past so the cookie expires
				// even in browsers that ignore Max-Age.
				dte = new Date(3600 * 1000); // one hour after the epoch, in milliseconds.
			}
			
			// SimpleDateFormat keeps state and is built per call, so concurrent calls share
			// nothing.
			DateFormat df = new SimpleDateFormat("EEEE, dd-MMM-yyyy HH:mm:ss z");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			buf.append("; Expires=" + df.format(dte));
			
		}
			
		// add Version, Comment and Secure flag
		buf.append("; Version=" + ck.getVersion());
		
		if (ck.getComment() != null) {
			buf.append("; Comment=" + ck.getComment());
		}
		if (ck.getSecure()) {
			buf.append("; Secure");
		}
		if (isHttpOnly) {
			buf.append("; HttpOnly");
		} 
		
		return buf.toString();
	}

	/**
	 * Generate a alphanumerical (A-Z upper/lowercase and
	 * 0-9) random string
	 * @param len Length of the string
	 * @return A randomly generated string that uses the upper-case and
	 *  lower-char letters A-Z and numbers 0-9
	 */
	public static String generateRandomString(int len) {
		return randomStringGen(len, ALPHANUM);
	}

	/**
	 * Generate a numerical (0-9) random string
	 * @param len Length of the string
	 * @return A randomly generated string that uses numbers 0-9 only 
	 */
	public static String generateRandomNumericString(int len) {
		return randomStringGen(len, NUMS);
	}
	
	/**
	 * Calculates the last 1/2 of the IP Address host number and sets it to the static ipHash
	 *  
	 */
	private static void calculateIPHash() {
		//initialize variables
		String temphost = null;

		//attempt to resolve the default host address
		try {
			// Any failure, including an unknown local host, falls back to DEFAULT_HOST_ADDR.
			temphost = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Use the default if we have an exception.
			temphost = Utilities.DEFAULT_HOST_ADDR;
		}

		//use the default if the address is not in dotted form
		if (new StringTokenizer(temphost, ".").countTokens() < 4) {
			// An address not in four-part dotted form, e.g. IPv6 in colon form, uses the fallback
			// too.
			temphost = Utilities.DEFAULT_HOST_ADDR;
		}
	
		//tokenize the host into dotted address components
		StringTokenizer st = new StringTokenizer(temphost, ".");
		
		//count the token
		int counter = st.countTokens();
		
		//skip the first two
		st.nextToken(); st.nextToken();
		
		//If there are 5 components, skip one more
		//so the last two are used
		if (counter == 5) st.nextToken();
		
		//next two contain the values of interest
		String nextToLastOct = st.nextToken();
		// The last two dotted parts, e.g. "20" and "5" for 10.1.20.5.
		String lastOct = st.nextToken();
		
		//correct the length of the last octet
		//by adding the necessary leading zeros
		switch(lastOct.length()){
		// Padding the last part to three digits keeps pairs apart: 20 and 5 give "20005", while 2
		// and 5 give "2005".
		case 1: lastOct = "00" + lastOct; break;
		case 2: lastOct = "0" + lastOct; break;			
		default: break;
		}

		//concatenate both octets, parse into a long
		//and re-represent it in base-36 format.
		long tempLong= Long.parseLong(nextToLastOct + lastOct);
		// For example, 20005 in base 36 is "ffp", and the fallback's 255255 is "5gyf".
		ipHash = Long.toString(tempLong, 36);
	}

	/**
	 * Obtains the base-36 encoded host address hash.
	 * 
	 * @return String representing the last 1/2 of the IP Address host number  
	 */
	private static String getIPHash() {
		//return the calculated ipHash
		return ipHash;
 	}	

	/**
	 * This method takes a string starting with http(s):// followed by the hostname (and optionally a
	 * port number). It returns the string truncated at the first colon after the "//", or else at
	 * the first slash after the hostname
	 * (http://www.example.example:9080/test.jsp -> http://www.example.example).
	 * 
	 * @param sUrl The Initial String containing the URL, hostname etc.
	 * @return String of the extracted scheme and host portion, or null if extraction fails
	 */
	private static String extractServerHostPort(String sUrl){
	
		String url = null;
	
		int slashSlash, colon, firstSlash, endIdx;
	
		try {
			slashSlash = sUrl.indexOf("//");
			// The colon search starts at "//", so the scheme's own colon is not matched.
			colon = sUrl.indexOf(":", slashSlash);
			firstSlash = sUrl.indexOf("/", slashSlash + 2);
	
			endIdx = (colon > 0) ? colon : firstSlash;
	
			// With neither colon nor slash, endIdx is -1 and the whole string is kept.
			url = sUrl.substring(0, (endIdx > 0) ? endIdx : sUrl.length());
		} catch (Exception e) {
			FrameworkLogger.println("Utilities - Exception in extractServerHostPort method: " + e.getMessage());
			e.printStackTrace();
		}
	
		// Null when an exception was caught, e.g. for a null sUrl.
		return url;
	}

	/**
	 * Generate a randomly generated combination of the characters
	 * in the given string
	 * @param len Length of the string to generate
	 * @param availChars String containing the characters to
	 *  randomize and use to generate the output string
	 * @return A randomly generated string made up from the characters
	 *  in the given string
	 */
	private static final String randomStringGen(int len, String availChars) {
		// A negative len throws NegativeArraySizeException, and 0 gives an empty string.
		char[] buf = new char[len];
	
		for (int idx = 0; idx < buf.length; ++idx) {
			// nextInt(n) is uniform over 0..n-1, so every pool char is equally likely.
			buf[idx] = availChars.charAt(RANDOM.nextInt(availChars.length()));
		}
		return new String(buf);
	}
	
}
