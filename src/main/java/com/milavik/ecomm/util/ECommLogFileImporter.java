package com.milavik.ecomm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Loads the files in the output folder by running a load script for each
 * table.
 * 
 * @see com.milavik.ecomm.util.ECommLogFileWriter
 */
public class ECommLogFileImporter extends Thread {

	public static final String Header = "%PID%";

	private final String logFileName;
	/**
	 * Keys read here: ErrorArrayList, outputFileDirectory, ignoreFileType.N, commandSuffix,
	 * loadScriptName, commandShell and the severe-error email settings.
	 */
	private final HashMap config;
	private final ECommLogFileWriter logFile;
	private final ArrayList errorArrayList;

	/**
	 * Only listed in the log when a load starts. Which files get loaded is decided from the output
	 * directory listing.
	 */
	private final Hashtable fileNames;
	private final String severeErrorPath;
	/**
	 * Once set, determineLogFiles loads no further tables. It is cleared only when
	 * handleSevereError manages to move the failed file aside.
	 */
	private boolean severeError;
	private final boolean emailOn;

	private boolean filesFound = true;
	private String SQL_ERROR_CODE;

	/**
	 * Constructor
	 * 
	 * @param logFileName
	 * @param config
	 * @param logFile
	 * @param debug
	 * @param fileNames
	 * @param severeErrorPath
	 * @param emailOn
	 */
	public ECommLogFileImporter(String logFileName, HashMap config,
			ECommLogFileWriter logFile, boolean debug, Hashtable fileNames,
			String severeErrorPath, boolean emailOn) {
		this.fileNames = fileNames;
		this.logFileName = logFileName;
		this.config = config;
		// Must be the list readCfgFile stores under this key. determineErrorWarningsOnLine walks
		// it for every line of script output, so a missing entry fails there.
		this.errorArrayList = (ArrayList) config.get("ErrorArrayList");
		this.logFile = logFile;
		this.severeErrorPath = severeErrorPath;
		this.emailOn = emailOn;

		// The whole load runs inside the constructor, so getSevereError() holds its final value as
		// soon as construction returns. Calling start() on this object would run process() a
		// second time.
		process();
	}

	private void process() {
		// Let's make a note about what we did in the import log file.
		logFile.println("");
		logFile.println("******************** BEGINNING LOAD OF FILES *************************");

		long overallStartTime = System.currentTimeMillis();
		logFile.println("ECommLogFileImporter: Processing fileImport  at: "
				+ new Date(System.currentTimeMillis()).toString()
				+ " for the following files:");
		Enumeration keys = fileNames.keys();
		while (keys.hasMoreElements()) {
			logFile.println((String) keys.nextElement());
		}
		logFile.println("End list of files.");

		// Used as a plain string prefix for file names, so it must end with a path separator.
		String outputFileDirectory = ((String) config
				.get("outputFileDirectory"));

		filesFound = true;

		if (filesFound && !severeError) {
			determineLogFiles(outputFileDirectory);
		}

		logFile.println("ECommLogFileImporter: Elapsed time for all loads: "
				+ (System.currentTimeMillis() - overallStartTime)
				+ " milliseconds");

		logFile.println("ECommLogFileImporter: Done processing fileImport for logFileName: "
				+ logFileName
				+ " at: "
				+ new Date(System.currentTimeMillis()).toString() + ".");

		logFile.println("******************** BEGINNING LOAD OF FILES *************************");
		logFile.println("");

	}

	/**
	 * Loads every file in the output folder whose extension is not one of the
	 * configured ignored file types.
	 * 
	 * @param outputFileDirectory
	 */
	private void determineLogFiles(String outputFileDirectory) {
		// list of file types already handled or ignored, initial size 10
		ArrayList doneFiles = new ArrayList(10);
		// Reads ignoreFileType.1, .2 and so on, and stops at the first missing number, so a gap
		// hides every later entry.
		boolean isMore = true;
		int counter = 1;

		// load the ArrayList with the file types
		while (isMore) {
			String ignoreFileType = (String) config.get("ignoreFileType."
					+ counter);
			if (ignoreFileType != null) {
				// Entries are lower-cased, but file extensions are compared as found, so only
				// lower-case extensions can match them.
				doneFiles.add(ignoreFileType.toLowerCase());
			} else {
				isMore = false;
			}
			counter++;
		}

		// get the configured script suffix for the load command
		String commandSuffix = (String) config.get("commandSuffix");

		// get all of the files in the output file folder
		File outputDir = new File(outputFileDirectory);
		// outputFileDirectory must be an existing directory. listFiles() returns null otherwise,
		// and the loop below then throws NullPointerException.
		File files[] = outputDir.listFiles();

		for (int x = 0; x < files.length; x++) {
			if (!severeError) {
				File file = files[x];

				if (!file.isDirectory()) {
					// The table name is whatever follows the last dot of the path, e.g.
					// workingFile.orders gives orders.
					String tableName = file.getPath().substring(
							file.getPath().lastIndexOf(".") + 1);

					// doneFiles also collects every table already handled, so a second file with
					// the same extension in this listing is skipped.
					if (!doneFiles.contains(tableName)) {
						// 'processName' is the load script to call
						String processName = (String) config
								.get("loadScriptName");

						// A configured loadScriptName that exists serves every table. Otherwise a
						// per-table script named load + table + commandSuffix is looked up
						// relative to the working directory, e.g. loadorders.cmd.
						if (processName != null
								&& new File(processName).exists()) {
							processLogFile(outputFileDirectory, tableName,
									processName);
						} else {
							// see if there is a file like 'loadXXX.cmd
							File testFile = new File("load" + tableName
									+ commandSuffix);

							// if the load XXX.cmd is found then
							// process the logfile
							if (testFile.exists()) {
								logFile.println("ECommLogFileImporter:determineOtherLogFiles - Processname is missing from the config file for table "
										+ tableName);
								logFile.println("but the load" + tableName
										+ commandSuffix + " file was found. ");
								processLogFile(outputFileDirectory, tableName,
										testFile.getPath());
							} else {
								// the processName in the config file is missing
								// and no load script exists, therefore we cannot
								// process the log file; delete it so it is not
								// re-processed each time the Importer is run
								logFile.println("ECommLogFileImporter:determineOtherLogFiles - Processname is missing from the config file for table "
										+ tableName);
								logFile.println("and no load" + tableName
										+ commandSuffix + " file was found");
								// This deletes the file as listed, so its rows are dropped without
								// being loaded.
								deleteLogFile(file.getPath());
							}
						}

						// add the current table name to the doneFiles
						// ArrayList
						doneFiles.add(tableName);
					}
				}
			} else {
				// The loop does not break, so this is logged once for each remaining directory
				// entry.
				logFile.println("SEVERE ERROR DETECTED WHICH COULDN'T BE HANDLED");
				logFile.println("EXITING PROGRAM!");
			}
		}
	}

	/**
	 * @param outputFileDirectory
	 * @param tableName
	 * @param processingScriptName
	 */
	private void processLogFile(String outputFileDirectory, String tableName,
			String processingScriptName) {
		long startTime = System.currentTimeMillis();
		long endTime = 0;

		// Note that we've started loading a particular file.
		logFile.println("**********ECommLogFileImporter: Beginning load of "
				+ tableName + " from logfile: " + logFileName + "\n");

		// Rename the current files to "cur.xxx"
		renameFile(outputFileDirectory + logFileName + "." + tableName,
				outputFileDirectory + "cur." + tableName);

		processImport(processingScriptName, tableName, outputFileDirectory);

		// Let's let the user know whether their file was successful.
		if (severeError) {
			logFile.println("**********ECommLogFileImporter: Load of " + tableName + " FAILED  **********************");
			// Attempt to recover from the file
			if (handleSevereError(outputFileDirectory + "cur." + tableName, logFileName + tableName, tableName)) {
				//Turns out we were fixed by handleSevereError() therefore reset the severeError flag
				severeError = false;
			}
		} else {
			logFile.println("**********ECommLogFileImporter: Successfully loaded "
					+ tableName + " from logfile: " + logFileName + "\n");

			// display the time it took for the load process
			endTime = System.currentTimeMillis();
			logFile.println("************************ ECommLogFileImporter: Elapsed Load time for "
					+ tableName + ": " + (endTime - startTime) + " milliseconds");
		}
	}

	/**
	 * @param fileName
	 *            the load script to run
	 * @param tableName
	 *            the table name, taken from the file extension
	 * @param outputFileDirectory
	 *            the directory containing currently exported files
	 * 
	 *            This will call the appropriate shell script to perform the
	 *            import.
	 * 
	 */
	private void processImport(String fileName, String tableName,
			String outputFileDirectory) {
		Process scriptProcess = null;

		// Reset for each table so that an integrity violation seen in one load cannot block the
		// next.
		SQL_ERROR_CODE = "";
		boolean errorOrWarningFound = false;
		boolean successfulLoad = false;
		String currentFileName = outputFileDirectory + "cur." + tableName;

		// immediately check for file existing and empty
		File tempFile = new File(currentFileName);

		// A missing file counts as a failed load and sets severeError below.
		if (!tempFile.exists()) {
			logFile.println("ECommLogFileImporter: File not found: "
					+ currentFileName);

			// nothing was loaded
			successfulLoad = false;
		} else if (tempFile.length() == 0) {
			// An empty file runs no script and is deleted below, just like a loaded one.
			logFile.println("ECommLogFileImporter: Skipping empty file encountered for "
					+ currentFileName
					+ " at: "
					+ new Date(System.currentTimeMillis()).toString() + ".");

			// no import was run, so there are no errors
			errorOrWarningFound = false;

			// an empty file counts as a successful load
			successfulLoad = true;
		} else {
			BufferedReader reader = null;
			try {
				logFile.println("ECommLogFileImporter: Starting load of: "
						+ currentFileName + " at: "
						+ new Date(System.currentTimeMillis()).toString()
						+ ".");

				// The script's exit status is never read. Success is decided only from the text on
				// its standard output.
				try {
					// the script's trace output on stderr is not read: it must not fill the pipe
					scriptProcess = new ProcessBuilder(getProcessScriptAndParam(
							fileName, tableName, currentFileName)).redirectError(ProcessBuilder.Redirect.DISCARD).start();

					reader = new BufferedReader(new InputStreamReader(
							scriptProcess.getInputStream()));
					String aLine = null;

					while ((aLine = reader.readLine()) != null) {
						logFile.println(aLine);

						// Must run before determineSuccessfulLoad on the same line, because it
						// records SQL3603N in SQL_ERROR_CODE and that check reads it.
						errorOrWarningFound = determineErrorWarningsOnLine(
								fileName, aLine);

						// once a successful load has been seen, stop checking
						if (!successfulLoad) {
							// Success latches on the first committed-rows line, so SQL3603N only
							// prevents it when it is printed before that line.
							successfulLoad = determineSuccessfulLoad(fileName,
									aLine);
						}
					} // end of while loop
				} catch (Exception e) {
					// Any failure starting the script or reading its output fails the load,
					// including an unparsable rejected-rows count.
					logFile.println("Exception caught procesing import file: "
							+ fileName);
					e.printStackTrace();
					errorOrWarningFound = true;
					successfulLoad = false;
				}
			} finally {
				// catch any errors closing the reader
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					logFile.println("Exception caught closing import file: "
							+ fileName);
					e.printStackTrace();
					errorOrWarningFound = true;
					successfulLoad = false;
				}
			}
		}

		if (successfulLoad) {
			logFile.println("ECommLogfileImporter: Successful load detected...");
		} else {
			// Never cleared here. A matched severe pattern may already have set it while the
			// output was read.
			severeError = true;
			logFile.println("ECommLogFileImporter: Unsuccessful load detected, ABORTING");
		}

		if (errorOrWarningFound) {
			logFile.println("Non-Severe errors found processing load command");
		}

		// Don't clean up the file on severe errors, so that it can be
		// examined to see what went wrong.
		if (!severeError) {
			deleteLogFile(currentFileName);
		}

		logFile.println("ECommLogFileImporter: Ending load of : "
				+ currentFileName + " at: "
				+ new Date(System.currentTimeMillis()).toString() + ".");
	}

	/**
	 * @param loadScriptFileName
	 * @param tableName
	 * @param currentFileName
	 * @return
	 * 
	 *         getProcessScriptAndParam is used to generate the correct script
	 *         command to be used for importing the files based on the OS.
	 */
	public String[] getProcessScriptAndParam(String loadScriptFileName,
			String tableName, String currentFileName) {
		String cmdArray[] = new String[5];

		String osName = System.getProperty("os.name");

		String commandShell = (String) config.get("commandShell");

		// A configured commandShell replaces the default shell on either platform.
		cmdArray[0] = commandShell;

		if (osName.startsWith("Windows")) {
			if (cmdArray[0] == null) {
				cmdArray[0] = "cmd.exe";
			}
			cmdArray[1] = "/C";
		} else {
			if (cmdArray[0] == null) {
				cmdArray[0] = "/usr/bin/sh";
			}
			// sh -x traces each command to stderr, which processImport discards.
			cmdArray[1] = "-x";
		}

		// The load script receives the table name as its first argument and the data file path as
		// its second.
		cmdArray[2] = loadScriptFileName;
		cmdArray[3] = tableName;
		cmdArray[4] = currentFileName;

		logFile.println("Executing script: " + cmdArray[0] + " " + cmdArray[1]
				+ " " + cmdArray[2] + " " + cmdArray[3] + " " + cmdArray[4]);

		return cmdArray;
	}

	/**
	 * @param fileName
	 * @param aLine
	 * @return
	 * 
	 *         This method will determine whethere a successful load has
	 *         happenened
	 */
	private boolean determineSuccessfulLoad(String fileName, String aLine) {

		// The SQL error code SQL3603N indicates a table integrity violation;
		// in that case the load is never treated as successful, so this is
		// checked first.
		if (SQL_ERROR_CODE.equalsIgnoreCase("SQL3603N")) {
			return false;
		}

		// This is a prefix match, so a committed count of 0 also counts as success.
		if (aLine.startsWith("Number of rows committed")) {
			return true;
		}

		return false;
	}

	/**
	 * @param fileName
	 * @param aLine
	 * @return
	 * 
	 *         This method will look for errors and warnings on the line, and
	 *         when they exist output lines to the customer log So that they
	 *         know where a problem resides. Here is also where we decide if we
	 *         have a 'SEVERE' error or not.
	 */
	private boolean determineErrorWarningsOnLine(String fileName, String aLine) {
		// Check for rejected records
		if (aLine.startsWith("Number of rows rejected     = ")) {
			// We need to find the actual number of errors that existed
			int indexVal = aLine.indexOf("= ");
			// Parses the text after '= ', e.g. 'Number of rows rejected     = 3' gives 3. The
			// prefix must match with its exact spacing, and non-numeric text throws
			// NumberFormatException.
			int temp = Integer.parseInt(aLine.substring(indexVal + 2, aLine
					.length()));

			if (temp > 0) {
				logFile.println("Errors encountered processing file: "
						+ fileName);
				logFile.println(temp + " Errors encountered processing file: "
						+ fileName);

				return true;
			}
		}

		// Checking for file not found
		if (aLine.startsWith("SQL3196N")) {
			logFile.println("Import file for: " + fileName + " was not found");

			return true;
		}

		// Checking for file open error(failure, corruption)
		if (aLine.startsWith("SQL3030C")) {
			logFile.println("Unable to open file: " + fileName);

			return true;
		}

		// Checking for file formatting error
		if (aLine.startsWith("SQL3125W")) {
			logFile.println("Lines truncated in file: " + fileName);

			return true;
		}
		// Checking for table integrity violation
		if (aLine.startsWith("SQL3603N")) {
			logFile.println("Table integrity violation: " + fileName);

			// Recorded so that determineSuccessfulLoad refuses success for the rest of this file.
			SQL_ERROR_CODE = "SQL3603N";

			return true;
		}
		// Checking for non-valid file path
		if (aLine.startsWith("SQL2036N")) {
			logFile.println("File path is not valid: " + fileName);

			return true;
		}
		// -----------------------------------------------------------------------------------------------
		// We must check if the command line wasn't run from the correct
		// environment
		// -----------------------------------------------------------------------------------------------
		if (aLine.startsWith("DB21061E")) {
			logFile
					.println("****************************************************************************");
			logFile.println("**    Command line environment not initialized: "
					+ fileName);
			logFile
					.println("**    ABORTING LOAD PROCESS                                               **");
			logFile
					.println("****************************************************************************");

			severeError = true;

			return true;
		}

		// ---------------------------------------------------------------------
		// Timeout SQL0911 error
		// ---------------------------------------------------------------------
		if (aLine.startsWith("SQL0911N")) {
			String rollbackError = "ROLL BACK DUE TO TIMEOUT";

			displaySevereError(rollbackError + " WHILE PROCESSING: ", fileName);

			return true;
		}

		// --------------------------------------------------------------------------------------------
		// Database in load pending state when trying to process one of our
		// loads.
		// --------------------------------------------------------------------------------------------
		if (aLine.startsWith("SQL3805N")) {
			String loadPendingError = "DATABASE IN LOAD PENDING STATE";

			displaySevereError(loadPendingError + " PROCESSING: ", fileName);

			// Use ECommSNMP to send a trap.
			new ECommSNMP("1005", 80, loadPendingError);

			return true;
		}

		// --------------------------------------------------------------------------------------------
		// SQL1403N is a bad authorization error, which implies that the userid
		// or password is bad in the config file, so send a trap.
		// --------------------------------------------------------------------------------------------
		if (aLine.startsWith("SQL1403N")) {
			String badConfigError = "INCORRECT USERID OR PASSWORD SUPPLIED";

			displaySevereError(badConfigError + " PROCESSING: ", fileName);

			// Use ECommSNMP to send the trap.
			new ECommSNMP("1000", 81, badConfigError);

			return true;
		}

		if (aLine.startsWith("SQL1224N")) {
			String dbUnavailable = "A database agent could not be started to service a request";

			displaySevereError(dbUnavailable + " Processing: ", fileName);

			// Use ECommSNMP to send the trap.
			new ECommSNMP("1009", 80, dbUnavailable);

			return true;
		}

		// ---------------------------------------------------------------------------------------------------------------------------------------------
		// All unknown error handling is done via matching the errors which
		// start at the beginning of the strings
		// found in the configured ErrorArrayList, also we send
		// this information via SNMP
		// ---------------------------------------------------------------------------------------------------------------------------------------------
		for (int i = 0; i < errorArrayList.size(); i++) {
			// Configured prefixes are reached only when none of the codes above matched. They
			// match case-sensitively from the first character of the line.
			if (aLine.startsWith((String) errorArrayList.get(i))) {
				displaySevereError(aLine, fileName);

				// -----------------------------------
				// Use ECommSNMP to send the trap.
				// -----------------------------------
				new ECommSNMP("5555", 81, "Unknown error: " + aLine);

				return true;
			}
		}

		return false;
	}

	/**
	 * Prints out severe error information to the log file also causing the
	 * severeError flag to be set to true
	 */
	private void displaySevereError(String severeErrorString, String fileName) {
		logFile
				.println("****************************************************************************");
		logFile.println("**    " + severeErrorString + ": " + fileName);
		logFile
				.println("**    ABORTING LOAD PROCESS                                             **");
		logFile
				.println("****************************************************************************");
		severeError = true;
	}

	/**
	 * @param currentFileName
	 */
	private void deleteLogFile(String currentFileName) {
		logFile.println("Deleting file: " + currentFileName);
		File deleteFile = new File(currentFileName);
		if (!deleteFile.delete()) {
			logFile
					.println("**  Unable to delete the file: " + currentFileName);
		}
	}

	/**
	 * @param oldFileName
	 * @param newFileName
	 * 
	 *            The renameFile method is used to rename the current output
	 *            files to cur.xxx so that new xxx files can be created
	 */
	private void renameFile(String oldFileName, String newFileName) {
		logFile.println("Renaming: " + oldFileName + " to " + newFileName);
		File renameFile = new File(oldFileName);
		File renamedFile = new File(newFileName);

		try {
			if (!renameFile.renameTo(renamedFile)) {
				logFile.println("Rename of file: " + oldFileName + " to "
						+ newFileName);
			}
		} catch (Exception e) {
			logFile.println("Exception caught renaming file: " + e.getMessage());
			e.printStackTrace();
		}
		renameFile = null;
	}

	/**
	 * @param filePath
	 * @param logFileName
	 * @param tableName
	 * @return
	 * 
	 *         handleSevereError is the method invoked if 'SEVERE' errors such
	 *         as table integrity exceptions which are known to cause this
	 *         exceptional behaviour, this is done so that the chances of losing
	 *         valuable data is minimized
	 */
	private boolean handleSevereError(String filePath, String logFileName,
			String tableName) {
		boolean isOk = false;

		try {
			// The email goes out before the move is tried, whatever the outcome of the move.
			emailSevereErrorOccurred(tableName);

			// Let's at least keep the output file so that we can try to
			// determine what went wrong.
			File curFile = new File(filePath);
			// severeErrorPath must end with a path separator, because the name is joined to it as
			// a plain string.
			File newFile = new File(severeErrorPath + logFileName
					+ Format.getCalendarTime(Format.convertDate(new Date())));
			logFile
					.println("Moving " + filePath + " to " + severeErrorPath
							+ newFile.getName());

			if (!curFile.renameTo(newFile)) {
				logFile
						.println("***************** Unable to rename file *************");
			} else {
				logFile.println("File moved successfully.");
				isOk = true;
			}

		} catch (Exception e) {
			logFile.println("Exception caught renaming file: " + e.getMessage());
			e.printStackTrace();
		}

		// True only when the file was moved. processLogFile then clears severeError, and later
		// tables go on loading.
		return isOk;
	}

	/**
	 * Internal method for emailing.
	 * 
	 * @param tableName
	 */
	private void emailSevereErrorOccurred(String tableName) {
		if (emailOn) {
			String to = ((String) config.get("severeErrorEmailTo"));
			String subject = ((String) config.get("severeErrorEmailSubject"));
			String emailFrom = ((String) config.get("severeErrorEmailFrom"));
			String message = ((String) config.get("severeErrorEmailMessage"))
					+ " Table name = " + tableName;
			String mailServer = ((String) config.get("mailServer"));

			// All five settings are required. Otherwise the notice is only logged.
			if (to == null || subject == null || emailFrom == null
					|| message == null || mailServer == null) {
				logFile
						.println("Unable to email notification about a severe error, missing config parameters: ");
				logFile.println("severeErrorEmailTo = " + to);
				logFile.println("severeErrorEmailSubject = " + subject);
				logFile.println("severeErrorEmailFrom = " + emailFrom);
				logFile.println("severeErrorEmailMessage = " + message);
				logFile.println("mailServer = " + mailServer);
			} else {
				try {
					ECommLogFileEmailUtil.sendEmail(to, subject, emailFrom,
							message, mailServer);
				} catch (Exception e) {
					logFile
							.println("Exception while emailing severe error notification.");
					e.printStackTrace(logFile);
				}
			}
		}
	}

	/**
	 * Public accessor method to determine if a severe error was encountered
	 * 
	 * @return boolean value of severeError private variable
	 */
	public boolean getSevereError() {
		return severeError;
	}

	/**
	 * Overridden method from Thread
	 */
	@Override
	public void run() {
		logFile.println("Running ECommDBFileImporter.java");

		process();
	}
}
