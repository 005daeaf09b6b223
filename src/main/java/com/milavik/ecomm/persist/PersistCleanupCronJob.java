/*
 * Command-line job that deletes expired .done and .inprog result files. main loads a properties
 * file named by the first argument, startCleanup walks the numbered ResultDir./Expires. entries,
 * and processDirectory recursively scans each directory, removing matching files older than the
 * expiry and any emptied subdirectories. Each run makes one pass and then returns from main.
 */
package com.milavik.ecomm.persist;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

public class PersistCleanupCronJob {

	private static final String RESULTDIR = "ResultDir.";
	private static final String EXPIRES = "Expires.";
	private static final String DEF_EXPIRES = "1";
	private static final String DONE_EXT = ".done";
	private static final String INPROG_EXT = ".inprog";

	public static void main(String[] arg) {
		
		String cfgFileName = null;
		final String USAGE = "Usage: java PersistCleanupCronJob cfgFileName  ";

		// A missing argument or nonexistent config file ends the process with exit status 1 before
		// any directory is touched.
		if(arg.length >= 1) {
			
			cfgFileName = arg[0];
			if(!(new File(cfgFileName).exists())) {

				System.out.println("Error in PersistCleanupCronJob: Configuration file \"" + cfgFileName + "\" was not found!");
				System.out.println(USAGE);
				System.out.println("Unable to start.\n");
				System.exit(1);
				
			}
			
		}
		else {

			System.out.println("Error in PersistCleanupCronJob: Configuration file was not specified!");
			System.out.println(USAGE);
			System.out.println("Unable to start.\n");
			System.exit(1);

		}

		FileInputStream fileInput = null;
		BufferedInputStream bufferedInput = null;
		try {

			Properties props = new Properties();
			fileInput = new FileInputStream(cfgFileName);
			bufferedInput = new BufferedInputStream(fileInput);
			// Properties extends Hashtable, so the loaded map goes straight to startCleanup; any
			// failure here or during cleanup, such as a non-numeric Expires value, is printed and
			// ends with status 1.
			props.load(bufferedInput);
			PersistCleanupCronJob cleanupJob = new PersistCleanupCronJob();
			cleanupJob.startCleanup(props);

		}
		catch(Exception e) {

			System.out.println("Error in PersistCleanupCronJob:");
			e.printStackTrace(System.out);
			System.exit(1);

		}
		finally {

			try {

				if(bufferedInput != null) {

					bufferedInput.close();

				}
				if(fileInput != null) {

					fileInput.close();

				}

			}
			catch(Exception e) {

					System.out.println("Error in PersistCleanupCronJob: Exception occurred closing the persistence config file.");
					e.printStackTrace(System.out);
					System.exit(1);

			}

		}

	}

	private PersistCleanupCronJob() {
	}

	private void startCleanup(Hashtable config) {

		// Keys are read as ResultDir.1, ResultDir.2 and so on; the loop stops at the first missing
		// index, so with ResultDir.1 and ResultDir.3 only the first is processed.
		int index = 1;
		String dirName = (String) config.get(RESULTDIR + index);
		while(dirName != null) {

			String expires = (String) config.get(EXPIRES + index);
			if(expires == null) {

				expires = DEF_EXPIRES;

			}
			int iExpires = (new Integer(expires)).intValue();
			// Expires is in hours, widened to long before multiplying so large values cannot
			// overflow int: the default 1 gives 3,600,000 ms and 24 gives 86,400,000 ms.
			long expiresMs = (long)iExpires * 60L * 60L * 1000L;

			processResultDir(dirName, expiresMs);
			
			index++;
			dirName = (String) config.get(RESULTDIR + index);

		}

	}

	private void processResultDir(String resultDir, long expires) {

		File rd = new File(resultDir);
		processDirectory(rd, expires, true);
		
	}

	private void processDirectory(File directory, long expires, boolean rootDir) {
		
		File[] resultFiles = directory.listFiles();
		// listFiles returns null when the path is not a readable directory, so such an entry is
		// skipped without any message.
		if(resultFiles == null) {

			return;

		}

		int fileCount = resultFiles.length;
		for(int i = 0; i < fileCount; i++) {

			if(resultFiles[i].isDirectory()) {
				
				File dir = resultFiles[i].getAbsoluteFile();
				processDirectory(dir, expires, false);
				
			}
			else if((resultFiles[i].isFile()) && 
				(resultFiles[i].getName().endsWith(DONE_EXT) || resultFiles[i].getName().endsWith(INPROG_EXT))) {

				// A file goes when its last-modified time is at or before now minus the expiry;
				// with one hour, a file modified exactly 3,600,000 ms ago is deleted.
				long timeoutMS = System.currentTimeMillis() - expires;
				if(resultFiles[i].lastModified() <= timeoutMS) {

					resultFiles[i].delete();

				}

			}

		}
		
		// Subdirectories are processed before this check, so emptied nested directories are
		// removed bottom-up; the configured root itself is kept.
		if(!rootDir && directory.listFiles().length == 0) {
			
			directory.delete();
			
		}
		
	}

}
