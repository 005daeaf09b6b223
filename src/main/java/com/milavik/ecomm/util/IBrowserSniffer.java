package com.milavik.ecomm.util;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>IBrowserSniffer interface.  All BrowserSniffer classes must
 * (at minimum) implement this interface to be used within the
 * WebSession.</p>
*/

public interface IBrowserSniffer extends Serializable {
	
	/**
	 * Implementations are kept in the web session and must be serializable, so every field they
	 * hold must be serializable too. This constant is implicitly public static final and is
	 * inherited by every implementer. By the contract below, string getters for absent WAP details
	 * return null rather than an empty string. getMinorVersion keeps every digit after the first
	 * dot, so 4.5.4 gives .54. getSSLActive should return a value cached when the request is set,
	 * not work it out again on each call.
	 */
	public final static String HEADER = "%PID%";; 

	/**
	 * Used to turn on the debugging flag for 
	 * behavior within the web session
	 */
	public void setDebugOn();
	
	/**
	 * Returns the state of the debugging flag
	 * @return
	 */
	public boolean isDebugOn();
	
	/**
	 * Sets the HttpServletRequest object used
	 * to sniff the user's browser.
	 * @param req
	 */
	public boolean setRequest(HttpServletRequest req);

	/**
	 * Returns one of the following strings:
	 * <ol>
	 *   <li>Netscape Navigator</li>
	 *   <li>Microsoft Internet Explorer</li>
	 *   <li>Opera</li>
	 *   <li>AOL Browser</li>
	 * </ol>
	 * @return
	 */
	public String getBrowserName();
	
	/**
	 * This method returns the true if cookies
	 * are enabled and writable
	 * @return
	 */
	public boolean getCookies();
	
	/**
	 * This method should return the Browser brand
	 * and full version, e.g. "Netscape 4.75"
	 * @return
	 */
	public String getFullVersion();
	
	/**
	 * This method should return true if the 
	 * browser can render HDML
	 * @return
	 */
	public boolean getHDML();
	
	/**
	 * This method should return the IP address
	 * of the user's connection
	 * @return
	 */
	public String getIPAddress();
	
	/**
	 * Returns true if JavaScript is enabled
	 * @return
	 */
	public boolean getJavaScript();
	
	/**
	 * This method returns an integer indicating
	 * the version number of the browser, e.g. "Netscape 3.5.3"
	 * would return 3.
	 * @return
	 */
	public int getMajorVersion();
	
	/**
	 * This method returns a decimal number
	 * that contains the decimal place and
	 * all values after the first decimal
	 * place from the browser's
	 * version. E.g. A version "4.5x" would return
	 * .5. If a minor version character
	 * exists, this value of this
	 * field will be 0. 4.5.4 would return .54;
	 * 1.2.1 would return .21
	 * @return
	 */
	public double getMinorVersion();
	
	/**
	 * This method returns a character
	 * that is the minor version character 
	 * containined in the browser version
	 * string, if it exists. E.g. 
	 * 4.5a would return 'a'
	 * @return
	 */
	public String getMinorVersionLetter();
	
	/**
	 * This method returns some information about the
	 * operating system of the user, if available
	 * @return
	 */
	public String getOSDetails();
	
	/**
	 * This method should return one of the following strings
	 * based on the returned user agent string from the browser
	 * <ol>
	 *   <li>unknown platform</li>
	 *   <li>Macintosh</li>
	 *   <li>Windows</li>
	 *   <li>Wince</li>
	 *   <li>Console</li>
	 *   <li>Linux</li>
	 * </ol>
	 * @return
	 */
	public String getPlatform();
	
	/**
	 * This method should return true if the server
	 * is SSL enabled.
	 * @return
	 */
	public boolean getSSL();
	
	/**
	 * This method should return true if
	 * the browser is currently under
	 * a secure (SSL) connection.
	 * Upon initialization, this method
	 * should do all of its discovery work
	 * and cache the value so that this
	 * method only needs to return a 
	 * cached value.
	 * 
	 * NOTE: This should be reset
	 * in the constructor so that
	 * this object can be used across
	 * web sessions as a POJO
	 * bean
	 * @return
	 */
	public boolean getSSLActive();
	
	/**
	 * This method should return the
	 * SSL cipher suite for the current
	 * session if SSL is active and this
	 * method should be applicable
	 * @return
	 */
	public String getSSLCipherSuite();
	
	/**
	 * This method should return the SSL
	 * key size for the current session
	 * if SSL is active and this method
	 * is applicable
	 * @return
	 */
	public int getSSLKeySize();

	/**
	 * This method should return true
	 * if the browser can accept and use
	 * style sheets
	 * @return
	 */
	public boolean getStyleSheets();
	
	/**
	 * This method should return true if
	 * the browser is a WAP device
	 * @return
	 */
	public boolean getWAP();
	
	/**
	 * This method should return the
	 * WAP Device Model, if applicable
	 * and available.  A null string
	 * should be returned by default
	 * @return
	 */
	public String getWAPDeviceModel();
	
	/**
	 * This method should return the
	 * WAP gateway provider, if applicable
	 * and available.  A null string
	 * should be returned by default
	 * @return
	 */
	public String getWAPGateway();
	
	/**
	 * This method returns the maximum deck
	 * size supported by the browser device
	 * @return
	 */
	public int getWAPMaxDeckSize();
	
	/**
	 * This method should return the Subscriber ID
	 * of the WAP device if it is available.
	 * Null should be returned by default
	 * @return
	 */
	public String getWAPSubscriberID();
	
	/**
	 * This method should return true if
	 * the browser can render XML
	 * @return
	 */
	public boolean getXML();

}
