/*
 * Captures one HTTP request's headers, scheme and remote address in setRequest, then answers
 * browser-capability questions from that snapshot. Header names and values are stored lower cased,
 * so lookups use lower-case keys and lower-case substrings. Many capability getters return fixed
 * defaults (false, -1 or an empty string); the others test substrings of the stored headers or
 * return the recorded scheme flag and address. setRequest is expected to run first, as it fills
 * the table the getters read.
 */
package com.milavik.ecomm.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Base Browser Sniffer class -- Contains Default/empty functionality
 */
public class BrowserSnifferBase implements IBrowserSniffer
{
  public static final String Header = "%PID%";

	/**
	 * Keyed by lower-cased header name, holding the lower-cased value; filled only by setRequest.
	 */
	private Hashtable headers = new Hashtable();
	private boolean isSecure  = false;
	private String  ipAddress = "";
	private boolean debug;


  /**
   * Stores the request headers (lower cased), the scheme security and the remote address.
   */
	public boolean setRequest(HttpServletRequest req)
	{
		if(req == null) return false;

		String tmp = "";
		boolean result = true;

		try
		{
			for(Enumeration e = req.getHeaderNames(); e.hasMoreElements();)
			{
				tmp = (String)e.nextElement();
				if(tmp.trim().length() != 0)
				{
					// Header names that are blank after trimming are skipped; a second setRequest
					// on the same instance overwrites matching keys and keeps the others.
					headers.put(tmp.toLowerCase(), req.getHeader(tmp).toLowerCase());
					if(ECommDebug.isDebugOn()) FrameworkLogger.println("BrowserSnifferBase - " + tmp + ": " + req.getHeader(tmp));
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// A failure part way through keeps the headers read so far, and the scheme and address
			// below are still recorded; the false result makes BrowserSnifferFactory fall back to
			// a fresh BrowserSnifferBase.
			result = false;
		}

		// Substring test on the scheme, so "https" gives true and "http" gives false.
		isSecure = (req.getScheme().indexOf("https") > -1);
		ipAddress = req.getRemoteAddr();

		return result;
	}


	/**
	 * Sets the debug flag of the browser sniffer.
	 */
	public void setDebugOn()
	{
		debug = true;
	}


	/**
	 * Returns whether debug functionality is turned on or off.
	 */
	public boolean isDebugOn()
	{
		return debug;
	}


	private boolean getAOL()
	{
		boolean result = false;

		if(headers.get("user-agent") != null) result = ((String)headers.get("user-agent")).indexOf("aol") > -1;

		return result;
	}


	private double getAOLVersion()
	{
		double version = -1.0D;

		// -1 means no AOL marker in the user-agent; 0 means AOL was found, with no version parsed.
		if(getAOL()) version = 0.0D;

		return version;
	}


	public String getBrowserName()
	{
		Object o = headers.get("user-agent");
		String result = "";

		if(o != null)
		{
			String user_agent = (String)o;
			// Order matters: "mozilla/4.0 (compatible; msie 5.5; windows nt 5.0)" contains mozilla
			// but hits the msie test first and yields Internet Explorer, and the Netscape test
			// also rejects any agent saying compatible. No user-agent gives an empty string, an
			// unmatched one gives unknown.
			if(user_agent.indexOf("lynx") > -1)
			{
				result = "Lynx";
			}
			else if(user_agent.indexOf("msie") > -1)
			{
				result = "Internet Explorer";
			}
			else if(user_agent.indexOf("opera") > -1)
			{
				result = "Opera";
			}
			else if(user_agent.indexOf("mozilla") > -1 && user_agent.indexOf("compatible") == -1)
			{
				result = "Netscape";
			}
			else if(user_agent.indexOf("up.browser") > -1)
			{
				result = "UP";
			}
			else if(user_agent.indexOf("elaine") > -1)
			{
				result = "Palm Web Clipping";
			}
			else
			{
				result = "unknown";
			}
		}

		return result;
	}


	private boolean getCompressGZip()
	{
		boolean result = false;

		if(headers.get("accept-encoding") != null) result = ((String)headers.get("accept-encoding")).indexOf("gzip") > -1;

		return result;
	}


	public boolean getCookies()
	{
		return false;
	}


	private boolean getCrawler()
	{
		return false;
	}


	private boolean getDHTML()
	{
		return false;
	}


	private boolean getFontColor()
	{
		return false;
	}


	private boolean getFontSize()
	{
		return false;
	}


	private boolean getFrames()
	{
		return false;
	}


	public String getFullVersion()
	{
		// Returns the whole lower-cased user-agent, or null when the request had none.
		return (String)headers.get("user-agent");
	}


	private boolean getGoldNetscape()
	{
		return ((String)headers.get("user-agent")).indexOf("gold") > -1;
	}


	public boolean getHDML()
	{
		// The accept value was lower cased on storage, so it is matched against lower-case media
		// types such as text/x-hdml.
		return headers.get("accept") != null && ((String)headers.get("accept")).indexOf("text/x-hdml") > -1;
	}


	public String getIPAddress()
	{
		return ipAddress;
	}


	private boolean getJavaApplets()
	{
		return false;
	}


	public boolean getJavaScript()
	{
		return false;
	}


	private double getJavaScriptVersion()
	{
		return -1.0D;
	}


	private String getLocalLanguage()
	{
		return headers.get("accept-language") != null ? (String)headers.get("accept-language") : "";
	}


	public int getMajorVersion()
	{
		return -1;
	}


	public double getMinorVersion()
	{
		return -1.0D;
	}


	public String getMinorVersionLetter()
	{
		return "";
	}


	private boolean getMouseOver()
	{
		return false;
	}


  /**
   *  Returns whether the user agent reports MSN.
   *
   *@return    The MSN value
   */
	private boolean getMSN()
	{
		return (headers.get("user-agent") != null && ((String)headers.get("user-agent")).indexOf("msn") > -1);
	}


	public String getOSDetails()
	{
		return getPlatform();
	}


	private boolean getPDA()
	{
		boolean result = false;

		if(headers.get("user-agent") != null && ((String)headers.get("user-agent")).indexOf("elaine") > -1) result = true;

		return result;
	}


	/**
	 * Returns the the platform or OS name from the headers.  Ex. "Win" a received User-Agent in the request headers has the form:
	 * Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)
	 */
	public String getPlatform()
	{
		String[] os = {"X11", "SunOS", "Linux", "FreeBSD", "IRIX", "VAX", "BeOS", "Mac", "PPC", "Win", "DOS", "Epoc", "Palm"};
		String user_agent = (String)headers.get("user-agent");
		String result = "";

		if(user_agent == null) return result;

		// Scans from the end of the array, so later names win: an agent containing both "x11" and
		// "linux" yields Linux, and "windows nt 5.0" yields Win.
		for(int i = os.length; --i >= 0;)
		{
			// header values are stored lower cased
			if(user_agent.indexOf(os[i].toLowerCase()) > -1)
			{
				result = os[i];
				break;
			}
		}

		return result;
	}


	private boolean getPNG()
	{
		return headers.get("accept") != null && ((String)headers.get("accept")).indexOf("image/png") > -1;
	}


	private boolean getProxy()
	{
		// A proxy is assumed when a Via header is present with a non-empty value.
		return headers.get("via") != null && !((String)headers.get("via")).equals("");
	}


	public boolean getSSL()
	{
		return isSecure;
	}


	public boolean getSSLActive()
	{
		return isSecure;
	}


	public String getSSLCipherSuite()
	{
		return "";
	}


	public int getSSLKeySize()
	{
		return -1;
	}


	public boolean getStyleSheets()
	{
		return false;
	}


	private boolean getTables()
	{
		return false;
	}


	private double getVersion()
	{
		return -1.0D;
	}


	public boolean getWAP()
	{
		return headers.get("accept") != null && ((String)headers.get("accept")).indexOf("text/vnd.wap.wml") > -1;
	}


	public String getWAPDeviceModel()
	{
		return "";
	}


	public String getWAPGateway()
	{
		return headers.get("x-up-uplink") != null ? (String)headers.get("x-up-uplink") : "";
	}


	/**
	 * Gets the maximum WAP protocol data unit size obtained from the HttpServletRequest.
	 *
	 *@return    The WAPMaxDeckSize as int, or -1 if absent or not a number
	 */
	public int getWAPMaxDeckSize()
	{
		int result = -1;
		String strDeckSize;

		if(headers.get("x-up-devcap-max-pdu") == null) return result;

		strDeckSize = (String)headers.get("x-up-devcap-max-pdu");
		try
		{
			if(strDeckSize != null && !strDeckSize.equals(""))
			{
				// "1400" gives 1400; an empty or non-numeric value such as "abc" leaves the -1
				// default.
				Integer deckSize = new Integer(strDeckSize);
				result = deckSize.intValue();
			}
		}
		catch(NumberFormatException e)
		{
		}
		return result;
	}


	public String getWAPSubscriberID()
	{
		return headers.get("x-up-subno") != null ? (String)headers.get("x-up-subno") : "";
	}


	private boolean getWin16()
	{
		return false;
	}


  /**
   *  Returns whether the accept header includes text/xml.
   *
   *@return    The XML value
   */
	public boolean getXML()
	{
		return headers.get("accept") != null && ((String)headers.get("accept")).indexOf("text/xml") > -1;
	}
}
