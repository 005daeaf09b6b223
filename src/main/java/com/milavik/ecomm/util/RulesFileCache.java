/*
 * Keeps one parsed RulesFile per path in a shared static table and hands each caller a fresh copy
 * of it. The file is re-parsed when no entry exists or its modification time changed, but the
 * timestamp is checked at most once per interval.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;

import java.util.Hashtable;

public class RulesFileCache {

	public static final String Header					= "%PID%";
	
	private static final int DEFAULT_RULES_FILE_INTERVAL = 1000; // 1 second
	private static final int MINIMUM_RULES_FILE_INTERVAL = 1000; // 1 second

	// rules cache
	private static Hashtable cache = new Hashtable();
	
	private RulesFileCache() {
		super();
	}
	
	public static RulesFile getRulesFile( String filePath ) throws Exception {

		RulesFile rf = (RulesFile)cache.get(filePath);

		// The unlocked read is re-checked under the lock, so two threads that both miss do not
		// both parse the file.
		if (rf == null || isTimeToCheckModified(rf)) {
			synchronized (cache) {
				rf = (RulesFile)cache.get(filePath);
				if (rf == null || rf.modified()) {
					FrameworkLogger.debugPrintln("Loading the rules configuration from \"" + filePath + "\".");
					rf = new RulesFile(filePath);
					cache.put(filePath, rf);
				}
				else {
					// Restarts the interval when the file is unchanged. A freshly built RulesFile
					// stamps its own construction time.
					rf.updateLastChecked();
				}
			}
			
		}
		return new RulesFile(rf);
	}
	
	private static boolean isTimeToCheckModified(RulesFile rulesFile) {
		
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
		String strInterval = fr == null ? null :
			fr.getAppCfg().getValue("RulesFileInterval");
		int interval;

		if (strInterval == null) {
			interval = DEFAULT_RULES_FILE_INTERVAL;
		} else {
			try {
				interval = Integer.parseInt(strInterval);
			}
			catch (Exception ex) {
				interval = DEFAULT_RULES_FILE_INTERVAL;
			}
		}

		// A configured value of 500 is raised to 1000, so checks happen at most once per second.
		if (interval < MINIMUM_RULES_FILE_INTERVAL) {
			interval = MINIMUM_RULES_FILE_INTERVAL;
		}

		return System.currentTimeMillis() - rulesFile.getLastChecked() > interval;
	}
	
	

}
