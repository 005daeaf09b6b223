package com.milavik.ecomm.util;

import java.io.File;

/**
 * <p>GlobalUtils contains static utility methods used by the
 * application.</p>
 *
 */
public final class GlobalUtils {
	public static final String Header = "$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/GlobalUtils.java   1.4   24 Feb 2004 09:28:54   devuser1  $";
	
	private GlobalUtils() {
		
	}

	/**
	 * Reloads a configuration or argument file if necessary. This way,
	 * file will be checked at most once every checkinterval
	 * milliseconds (default is 0).
	 *
	 * @param configFile ConfigFile
	 */
	public static void loadConfigFile(LoadableConfigFile configFile) {
		long currentTime = System.currentTimeMillis();
		
		// Strictly greater, so with lastCheckTime 1000 and interval 5000 the next look at the file
		// is at 6001.
		if (currentTime - configFile.getLastCheckTime()
				> configFile.getCheckInterval()) {
			// Set before reading the file, so even a check that loads nothing waits the full
			// interval again.
			configFile.setLastCheckTime(currentTime);
			
			File file = new File(configFile.getFileName());
			
			// File.lastModified is 0 for a missing file, which is still greater than the initial
			// -1.
			if (file.lastModified()>configFile.getLastModifiedTime()) {
				// Loads of one config object run one at a time, but the checks above run outside
				// this lock.
				synchronized (configFile) {
					configFile.setLastModifiedTime(file.lastModified());
					
					configFile.load();
				}
			}
		}
	}
}
