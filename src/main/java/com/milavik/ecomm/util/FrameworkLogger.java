package com.milavik.ecomm.util;

import java.sql.Timestamp;

/**
 * A single utility class to log messages to ensure a single output
 * mechanism.  Encapsulates the <code>System.out</code> stream via
 * <code>println</code> and <code>debugPrintln</code> and allows
 * them to be used with a <code>String</code> parameter.
 */
public class FrameworkLogger {
	/**
	 * Header only carries a version-control keyword string; it plays no part in logging.
	 */
	public static final String Header = "$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/FrameworkLogger.java   1.0   18 Jun 2003 10:08:48   devuser1  $"; 

	/**
	 * Shared by every caller in the JVM and starts off, so debugPrintln prints nothing until
	 * setDebug(true) is called.
	 */
	private static boolean debug = false;

	private FrameworkLogger() {

	}

	/** 
	 * Returns the debug status of the Framework Logger
	 *
	 * @return the Framework Logger Debug setting.
	 */
	public static boolean isDebugOn() {
		return debug;
	}

	/** 
	 * Sets the debug status of the Framework Logger
	 *
	 * @param debug the Framework Logger Debug setting.
	 */
	public static synchronized void setDebug(boolean debug) {
		FrameworkLogger.debug = debug;
	}

	/**
	 * A wrapper around <code>System.out</code> to ensure we use a
	 * single logging mechanism. Only prints when debug is on.
	 * 
	 * @param println The <code>String</code> to log.
	 */
	public static void debugPrintln(String println) {
		if (isDebugOn()) {
			// The timestamp is only built inside the check, so no Timestamp is created while debug
			// is off.
			System.out.println(getTimestamp() + println); 
		}
	}

	/**
	 * A wrapper around <code>System.out</code> to ensure we use a
	 * single logging mechanism.
	 * 
	 * @param println The <code>String</code> to log.
	 */
	public static void println(String println) {
		System.out.println(getTimestamp() + println); 
	}

	/**
	 * Returns a <code>String</code> in the format of
	 * <code>[Timestamp] </code>.
	 *
	 * @return A <code>String</code> in the format of
	 * <code>[Timestamp] </code>.
	 */
	private static String getTimestamp() {
		// Timestamp.toString gives the JDBC escape form in the local time zone, fractional seconds
		// included.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		return "[" + ts.toString() + "] ";
	}
}
