package com.milavik.ecomm.util;

/*
 * This class holds the global DEBUG mode switch.
 * 
 * All other classes should call it to see if it is true before logging any debug message
 * by doing the following:	
 * if (ECommDebug.isDebugOn()) {
 * 	    FrameworkLogger.println("TMP: ClassName - start");
 * }
 *	
 * Use ECommDebug.setDebug() to turn it on.
 *	
 */

public class ECommDebug {

	public static final String Header =
		"%PID%";
	private static boolean debug = false;

	/**
	 * private constructor to avoid instantiation from other classes.
	 */
	private ECommDebug() {
	}
	
	/**
	 * Check the status of the DEBUG mode.
	 * @return boolean
	 */
	public static boolean isDebugOn() {
		return debug;
	};

	/**
	 * Use this method to turn the DEBUG mode on or off.
	 * @param debugValue boolean
	 */
	public static synchronized void setDebug(boolean debugValue) {
		// Written under the class lock; isDebugOn reads the flag without it.
		debug = debugValue;
	};

	/**
	 * Prints the message to the console (System.out) when the DEBUG mode is on.
	 * @param println String
	 */
	public static void println(String println) {
		// Checks the flag itself, so callers of println need no isDebugOn guard.
		if (isDebugOn()) {
			System.out.println(println);
		}
	}
}
