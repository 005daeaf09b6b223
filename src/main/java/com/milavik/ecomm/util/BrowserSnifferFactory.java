package com.milavik.ecomm.util;

import javax.servlet.http.HttpServletRequest;

/**
 * This factory creates instances of Browser Sniffer objects
 */
public class BrowserSnifferFactory
{
	public static final String Header = "%PID%";

	/**
	 * constructor is not available to outside.
	 */
	private BrowserSnifferFactory() {}


	/**
	 * Creates an instance of the named IBrowserSniffer class, falling back to BrowserSnifferBase
	 */
	public static IBrowserSniffer getBrowserSniffer(String browserClassName, HttpServletRequest request, boolean debug)
	{
		// A null request returns null without loading any class.
		if(request == null) return null;

		IBrowserSniffer sniffer = null;

		try
		{
			// The named class needs a public no-argument constructor and must implement
			// IBrowserSniffer.
			sniffer = (IBrowserSniffer) Class.forName(browserClassName).newInstance();

			if(debug) sniffer.setDebugOn();

			// A false result is treated like an exception.
			if(!sniffer.setRequest(request))
			{
				throw new Exception();
			}
		}
		catch(Throwable t)
		{
			FrameworkLogger.println("BrowserSinffer - Exception caught creating Browser Sniffer, using default: ");
			t.printStackTrace();
			// The fallback does not get the debug flag.
			sniffer = new BrowserSnifferBase();
			sniffer.setRequest(request);
		}

		return sniffer;
	}
}
