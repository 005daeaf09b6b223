package com.milavik.ecomm.util;

import java.util.HashMap;

public final class AccessCheckerFactory
{
	public static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/AccessCheckerFactory.java   1.2   27 Feb 2004 16:12:44   user1  $";

	/**
	 * Holds one checker per file name, shared by all callers. It is only accessed inside the
	 * synchronized createAccessChecker.
	 */
	private static HashMap checkers = new HashMap();


	/**
	 * Constructor - cannot be called by others
	 */
	private AccessCheckerFactory() {}


	/**
	 * Must be called to get or load an access checker
	 */
	public static synchronized AccessChecker createAccessChecker(String fileName)
	{
	    Object temp = checkers.get(fileName);
	    AccessChecker checker;
		if(temp == null)
		{
		    checker = new AccessChecker(fileName, 5000);
			checkers.put(fileName, checker);
		}
		else
		{
		    checker = (AccessChecker) temp;
		}

	    // This runs for existing checkers too, and also right after a new checker's constructor
	    // has already loaded the file.
	    GlobalUtils.loadConfigFile(checker);

		return checker;
	}
}
