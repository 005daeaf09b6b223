/*
 * Polls an input directory for indicator files whose names end in configured suffixes, archives
 * and splits the data file each one names, and hands groups of split files to an importer before
 * deleting the inputs. main reads a key=value configuration file into a map, takes a lock file in
 * the input directory, opens a dated log and starts one thread whose run() calls process() once or
 * every runInterval minutes. Each process() pass skips blackout and maintenance hours, rolls the
 * log when the day changes, lists matching files through a filter that fills logFiles, and calls
 * splitLogFiles() until no match is left. splitLogFiles() zips each data file with an external
 * script, runs an ECommLogSplitter thread on it and groups good files for import, moving failed or
 * oversized ones to side directories. After any pass that leaves a split, import, delete or move
 * failure flag set, process() ends the JVM.
 */
package com.milavik.ecomm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileSystemUtils;

/**
 * Runnable so that main can run the polling loop on its own thread; state lives in instance fields
 * except the log writer and its date, which are static so the static helpers can share them.
 */
public class ECommLogFileProcessor implements Runnable{
	public static final String Header = "%PID%";
	/**
	 * Config key and default for how many listed files one splitLogFiles() pass visits before it
	 * forces an import of the files split so far.
	 */
	private static final String MAX_FILES_TO_SPLIT_CFG = "maxFilesToSplit";
	private static final String DEFAULT_MAX_FILES_TO_SPLIT = "10";
	/**
	 * Filled by readCfgFile; process() rereads its directory and email keys on every pass.
	 */
	private final HashMap config;
	/**
	 * Held in milliseconds; zero means process() runs once and run() returns.
	 */
	private final long runInterval;
	/**
	 * Rebuilt on every listing by getLogFileList; the file name filter adds each matching name to
	 * it.
	 */
	private List logFiles;

	/**
	 * Each directory string is joined to a file name with plain concatenation, so it must end with
	 * a path separator: "/data/in/" + "app.rot" gives "/data/in/app.rot".
	 */
	private String inputFileDirectory;
	private String outputFileDirectory;
	private String archiveDirectory;
	private String unsuccessfulSplitArchiveDirectory;
	private String spaceIssueArchiveDirectory;
	private String severeErrorDirectory;
	/**
	 * Static and shared by every method; it must be set before the constructor runs, since the
	 * constructor writes to it at once.
	 */
	private static ECommLogFileWriter logFile;
	/**
	 * The day the current log file was opened for; resetLogFile compares it with today to decide
	 * when to roll.
	 */
	private static Date dt;
	/**
	 * Remember whether the last check was inside a window, so the start and end of each window are
	 * logged only once.
	 */
	private boolean inBlackoutPeriod;
	private boolean inMaintenancePeriod;
	/**
	 * process() checks these after each splitLogFiles() call and ends the JVM if splitSuccessful
	 * is false or any of the others is true.
	 */
	private boolean severeImportError;
	private boolean splitSuccessful = true;
	private boolean deleteError;
	private boolean moveError;
	private boolean debug;
	private boolean emailOn;
	/**
	 * Cleared the first time a window key is missing, which switches that check off for the rest
	 * of this object's life.
	 */
	private boolean checkBlackout = true;
	private boolean checkMaintenancePeriod = true;

	public ECommLogFileProcessor(HashMap config, long runInterval) {
		this.config = config;
		// Minutes to milliseconds: 5 becomes 300000.
		this.runInterval = runInterval * 60000;
		if (config.get("debug") == null) {
            logFile.println("Debug is null, defaulting to false");
            this.debug = false;
        }
        else {
            logFile.println("Debug is: " + config.get("debug"));
            // Boolean(String) gives true only for "true" in any letter case; any other text gives
            // false.
            this.debug = (new Boolean((String) config.get("debug"))).booleanValue();
        }	
	}

	/**
	 * main runtime loop
	 */
	public void run(){
		long sleepTime = this.runInterval;
		long nextTime;
		// currentTime is the reading taken before each process() call, so the sleep that follows
		// does not subtract that batch's own run time.
		long currentTime = nextTime = System.currentTimeMillis();

		while(true){
			process();

			//break from the main run loop	
			if (this.runInterval == 0)
				return;

			//sleep until the next scheduled run
			nextTime += this.runInterval;
			// Trace with a 300000 ms interval: first pass starts at t0, nextTime becomes t0+300000
			// and, with currentTime still t0, the thread sleeps the full 300000 ms however long
			// process() took.
			sleepTime =  nextTime - currentTime;

			//we took longer to process the batch than the sleep time
			if (sleepTime < 0)
				sleepTime = 0;

			try {
				Thread.sleep(sleepTime);
			}
			catch (Exception e) {
				// An interrupted sleep is only logged; the loop then goes straight on to the next
				// pass.
				e.printStackTrace(ECommLogFileProcessor.logFile);
			}
			// Taken after waking and before the next process(), which is the reference the next
			// sleep is measured from.
			currentTime = System.currentTimeMillis();

		} //ends while loop
	}

	private void process() {

		// The || stops at a true blackout result, so during a blackout the maintenance check, and
		// its transition logging, does not run.
		if (inBlackoutPeriod() || inMaintenancePeriod()) return;

		// Reread each pass, so edits to the shared map take effect at the next pass.
		inputFileDirectory = (String) config.get("inputFileDirectory");
		outputFileDirectory = (String) config.get("outputFileDirectory");
		archiveDirectory = (String) config.get("archiveDirectory");
		unsuccessfulSplitArchiveDirectory = (String) config.get("unsuccessfulSplitArchiveDirectory");
		spaceIssueArchiveDirectory = (String) config.get("spaceIssueArchiveDirectory");
		severeErrorDirectory = (String) config.get("severeErrorDirectory");

		emailOn = (new Boolean((String) config.get("emailOn"))).booleanValue();
        // Rolled before the first line of the pass is written, so that line lands in the current
        // day's file.
        resetLogFile();
        logFile.println("Processing files in directory: " + inputFileDirectory + " at: " + (new java.util.Date(System.currentTimeMillis())).toString() + ".");
        // get list of the files from the input directory
        getLogFileList(getFileType());
        // Only the split loop is inside this try; a bad number in the window checks above throws
        // out of process() and run(), ending the thread.
        try {
	        // Terminates because each pass deletes or moves the indicator files it handled;
	        // relisting also picks up files that arrived meanwhile.
	        while (logFiles.size() > 0){
	        	splitLogFiles();
	        	if (!splitSuccessful || severeImportError || deleteError || moveError) {
	        		if (!splitSuccessful)
	        			logFile.println("Error Splitting file...");
	        		else if (severeImportError)
	        			logFile.println("Error Importing file...");
	        		else if (deleteError)
	        			logFile.println("Error Deleting file...");
	        		else 
	        			logFile.println("Error moving file...");	        			        		        		
	        		logFile.println("SEVERE ERROR ENCOUNTERED LOADING FILES, ECommLogfileProcessor ABORTING");
	        		// System.exit still runs shutdown hooks, so the lock file registered with
	        		// deleteOnExit is removed.
	        		System.exit(9999);
	        	}
				getLogFileList(getFileType());
	        }
        } catch (Exception e) {
        	logFile.println("Exception while processing files: " + e.getMessage());
        	e.printStackTrace(logFile);
        	return;
        
        }

        logFile.println("Processing files, done at " + (new java.util.Date(System.currentTimeMillis())).toString() + ".");
	}

	private void getLogFileList(String fileEndsWith[]) {
		// A fresh synchronized list per listing; splitLogFiles locks on it while iterating, as a
		// synchronized list requires.
		logFiles = Collections.synchronizedList(new ArrayList());
		File baseDir = new File((String) config.get("inputFileDirectory"));
    	// When the directory is missing the list stays empty and the process() loop does not run.
    	if (baseDir.exists() && baseDir.isDirectory()){    		
    		// the filter collects the matching names into logFiles
    		baseDir.list(getFileNameFilter(fileEndsWith));
    	} else
    		logFile.println("Input file directory: " + inputFileDirectory + " does not exist"); 		
	}
	
	public String[] getFileType() {
		int i = 0;
		// ".done, .ready" gives {".done", ".ready"}; a missing or empty value gives {".done"}.
		String fileExtension = (String) config.get("fileEndsWithList");
		if (fileExtension == null || fileExtension.length() <= 0) {
            logFile.println("Polling File Extension list is a null, defaulting to .done");
            fileExtension = ".done";
        }
		StringTokenizer stoken = new StringTokenizer(fileExtension, ",");
		// StringTokenizer folds adjacent commas together, so ",.done,,.ready" still yields two
		// tokens and every slot is filled.
		String[] FEXT = new String[stoken.countTokens()]; 
		while (stoken.hasMoreTokens()) {
			String aString = stoken.nextToken();
			if (aString == null){
				continue;
			}
			else {
				// A token of spaces trims to "", and "" matches every file name in the filter and
				// in stripFileEnding.
				FEXT[i++] = aString.trim();
			}
		}
		return FEXT;
	}

	private FilenameFilter getFileNameFilter(final String fileType[]) {
		  return new FilenameFilter() {
			  // The filter's side effect is the result: the first matching suffix adds the name to
			  // logFiles once, and the array list() returns is not used.
			  public boolean accept(File dir, String file) {
	                int cnt = 0; 
	                while (cnt < fileType.length) {
	                    if (file.endsWith(fileType[cnt++])) {
	                    	logFiles.add(file);
	                    	return true;
	                    }
	                }
	                return false;
		    }
		  };
	}

	
	/**
	 * Removes the first configured suffix the name ends with, in config order: "app.rot.ready"
	 * with ".ready" gives "app.rot"; a name matching none is returned unchanged.
	 */
	private String stripFileEnding(String fileName) {
		String[] endings = getFileType();
		for (int i = 0; i < endings.length; i++) {
			if (endings[i] != null && fileName.endsWith(endings[i])) {
				return fileName.substring(0, fileName.length() - endings[i].length());
			}
		}
		return fileName;
	}

	/**
	 * True while the current hour lies in the blackoutBegin..blackoutEnd range; both ends are
	 * inclusive hours of the day.
	 */
	private boolean inBlackoutPeriod() {
		if (checkBlackout == false) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int blackoutBeginHour = 1;
		String blackoutBegin;
		String blackoutEnd;
		int blackoutEndHour = 6;		
		blackoutBegin = (String) config.get("blackoutBegin");

        if (blackoutBegin != null) {
            // A non-numeric value throws NumberFormatException here.
            blackoutBeginHour = (new Integer(blackoutBegin)).intValue();
        }
        else {
            logFile.println("Blackout Begin missing, no blockout will occur");
            logFile.println(" ");
            checkBlackout = false;
            return false;
        }
        
        blackoutEnd = (String) config.get("blackoutEnd");

        if (blackoutEnd != null) {
            blackoutEndHour = (new Integer(blackoutEnd)).intValue();
	    }
	    else {
	        logFile.println("Blackout End missing, no blockout will occur");
	        logFile.println(" ");
	        checkBlackout = false;
	        return false;
	    }
		// With begin 1 and end 6, hours 1 through 6 match, so a blackout covers 01:00 to 06:59;
		// the range does not wrap past midnight, since begin 22 and end 4 let no hour pass both
		// tests.
		if (calendar.get(calendar.HOUR_OF_DAY) >= blackoutBeginHour && calendar.get(calendar.HOUR_OF_DAY) <= blackoutEndHour) {
	        if (inBlackoutPeriod == false) {
	        	inBlackoutPeriod = true;
				logFile.println("Blackout period beginning at: " + (new java.util.Date(System.currentTimeMillis())).toString());
	        }
	        return true;
        }
        else{
        	if (inBlackoutPeriod) {
        		inBlackoutPeriod = false;
            	logFile.println("Blackout period ending at: " + (new java.util.Date(System.currentTimeMillis())).toString());
            }
            return false;
        }
	}


	/**
	 * True on the configured weekday while the hour lies in maintenanceBegin..maintenanceEnd,
	 * inclusive; any missing key turns the check off for good.
	 */
	private boolean inMaintenancePeriod() {
		if (checkMaintenancePeriod == false) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int blackoutBeginHour = 1;
		int maintenanceDayNumber = 1;
		String maintenanceBegin;
		String maintenanceDay;
		String maintenanceEnd;
		int maintenanceEndHour = 6;
		
		maintenanceDay = (String) config.get("maintenanceDay");

        if (maintenanceDay != null) {
            // Compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
            maintenanceDayNumber = (new Integer(maintenanceDay)).intValue();
        }
        else {
            logFile.println("Maintenance Day missing, no maintenance blackout will occur");
            logFile.println(" ");
            checkMaintenancePeriod = false;
            return false;
        }
        
		maintenanceBegin = (String) config.get("maintenanceBegin");

        if (maintenanceBegin != null) {
            blackoutBeginHour = (new Integer(maintenanceBegin)).intValue();
        }
        else {
            logFile.println("Maintenance Begin missing, no maintenance blackout will occur");
            logFile.println(" ");
            checkMaintenancePeriod = false;
            return false;
        }
        
        maintenanceEnd = (String) config.get("maintenanceEnd");

        if (maintenanceEnd != null) {
            maintenanceEndHour = (new Integer(maintenanceEnd)).intValue();
	    }
	    else {
	        logFile.println("Maintenance End missing, no maintenance blockout will occur");
	        logFile.println(" ");
	        checkMaintenancePeriod = false;
	        return false;
	    }
		if (calendar.get(Calendar.DAY_OF_WEEK) == maintenanceDayNumber) {
			// Same inclusive hour test as the blackout window, applied only on the matching day.
			if (calendar.get(calendar.HOUR_OF_DAY) >= blackoutBeginHour && calendar.get(calendar.HOUR_OF_DAY) <= maintenanceEndHour) {
		        if (inMaintenancePeriod == false) {
		        	inMaintenancePeriod = true;
		        	logFile.println("Maintenace period in effect from " + blackoutBeginHour + " to: " + maintenanceEndHour);
					logFile.println("Maintenance blackout in effect for this run at: " + (new java.util.Date(System.currentTimeMillis())).toString());
		        }
		        return true;
	        }
	        else{
	        	if (inMaintenancePeriod) {
	        		inMaintenancePeriod = false;
	            	logFile.println("Mainteance blackout period ending at: " + (new java.util.Date(System.currentTimeMillis())).toString());
	            }
	            return false;
	        }
			
		}
		else {
			return false;
		}
	}

	/**
	 * Walks the listed indicator files once, splitting each data file and collecting the good ones
	 * in fileNames; the collection is imported and its files deleted when a file will not fit,
	 * when counter reaches maxFilesToSplit, and once more for what is left at the end.
	 */
	private void splitLogFiles() {
		String logFileName;
		String logFileIndicatorFile;
		long fileSize;
		ECommLogSplitter logSplitter = null;
		ECommLogFileImporter importer;
		Hashtable fileNames;
		boolean underscoreTables;
		long freeSpace;
		int maxFilesToSplit;
		int counter;
		String zipFilename = null;
		String mFilesToSplit;

		// Iterating a synchronized list requires holding its lock for the whole walk.
		synchronized(logFiles) {
			underscoreTables = (new Boolean((String) config.get("underscoreTables"))).booleanValue();
			mFilesToSplit = (String) config.get(MAX_FILES_TO_SPLIT_CFG);
			if (mFilesToSplit == null) {
				mFilesToSplit = DEFAULT_MAX_FILES_TO_SPLIT;
			}
			// A non-numeric value throws NumberFormatException, which process() catches and logs.
			maxFilesToSplit = Integer.parseInt(mFilesToSplit);
			counter = 0;
			// Maps each data file name to its indicator file name; it is the unit handed to the
			// importer and to deleteLogFiles.
			fileNames = new Hashtable(maxFilesToSplit);
			
			Iterator iterator = logFiles.iterator();

			// A severe import or delete error stops the walk early; the rest stay listed for
			// process() to act on.
			while (iterator.hasNext() && !severeImportError && !deleteError){
				counter++;
				logFileIndicatorFile = (String) iterator.next();
				// "app.rot.done" becomes "app.rot"; for other suffixes stripFileEnding drops the
				// first configured one that matches.
				logFileName = logFileIndicatorFile.endsWith(".done") ? logFileIndicatorFile.substring(0, logFileIndicatorFile.lastIndexOf(".done")) : stripFileEnding(logFileIndicatorFile);

				// name the archive after the first file of this pass
				if (zipFilename == null) {
					// Every file split in this pass goes into the archive named after the first
					// one.
					zipFilename = getFileDateTimeExtension(archiveDirectory, logFileName);
				}
				File file = new File(inputFileDirectory + logFileName);
				// File.length() is 0 both for an empty file and for one that does not exist; the
				// else branch tells the two apart.
				fileSize = file.length();
				if (fileSize > 0) {
					freeSpace = 0;
					try {
						// If the call throws, freeSpace stays 0, which the next test reads as
						// unknown.
						freeSpace = FileSystemUtils.freeSpace(inputFileDirectory); 
					} catch (IOException ioe) {
						
					}
					//if the file does not fit in the free space (or the free space is unknown), load the files split so far first
					if (((freeSpace != 0) && fileSize > freeSpace && fileNames.size() > 0 ) || (freeSpace == 0 && fileNames.size() > 0)) {
						// Example: two files already collected and the third larger than the free
						// space, or the free space unknown; the two are imported and deleted
						// first, and the third is then split without a second space check.
						importer = new ECommLogFileImporter("workingFile", this.config, this.logFile, this.debug, fileNames, this.severeErrorDirectory, this.emailOn);
						severeImportError = importer.getSevereError();
						if (severeImportError) {
							logFile.println("******ABNORMALLY ENDING PROCESSING OF FILE " + logFileName);
							logFile.println("File will NOT be deleted");
						}
						else {
							//delete the input file and done flag
							deleteLogFiles(fileNames);
							//reset the hashtable to zero
							fileNames.clear();
							// Restarts the batch count after a successful import.
							counter = 0;
						}
					}
					else if (freeSpace != 0 && fileSize > freeSpace) {
						//tell the end user that there isn't enough
  						//space on the drive to process the file
  						moveSpaceIssueFile(logFileName, logFileIndicatorFile);
  						// Reached only with an empty batch and a file larger than the known free
  						// space; the continue skips the end-of-split log and the batch-size check,
  						// though the file was already counted.
  						logFile.println("**** FREE SPACE LEFT FOR PROCESSING " + inputFileDirectory + logFileName + " IS " + freeSpace);
  						//go on to process next file
						continue;
					}

			        //zip up the log file into the archive
					writeTheZipFile(zipFilename, logFileName); 
				
					//start the splitter thread
					logFile.println("***************BEGINNING SPLIT OF FILE " + logFileName + " **************************");
	        
					logSplitter = new ECommLogSplitter(inputFileDirectory, logFileName, outputFileDirectory, logFile, debug, underscoreTables);
			   
					// The splitter runs on its own thread but is joined at once, so files are
					// split one at a time.
					logSplitter.start();
			   
					try {
						logSplitter.join();
						// Updated only when the join completes; an interrupted join leaves the
						// previous result in place.
						splitSuccessful = logSplitter.wasSuccessful();		
					}
					catch (InterruptedException ie) {
						logFile.println("Unable to join");
					}
					
					if (!splitSuccessful){
						//split unsuccessful, archive the input file and done file and email notification of unsuccessful split
						moveUnsuccessfulSplitLogFiles(logFileName, logFileIndicatorFile);
					}
					else {					
						// Only a successful split joins the batch to be imported and later
						// deleted.
						fileNames.put(logFileName, logFileIndicatorFile);
					}
				}
				else {
					// Zero length here means either no data file for this indicator or an empty
					// one; both files are deleted in either case.
					if (!file.exists()) {
						logFile.println(".rot.done file found with no corresponding .rot file.  Deleting .rot.done file");
					}
					else {
						logFile.println("Empty file encountered, no processing done");
					}
					//get rid of the files if they are zero length 
	                deleteLogFiles(logFileName, logFileIndicatorFile);
				}

				logFile.println("***************ENDING SPLIT OF FILE " + logFileName + " **************************");	
				logFile.println("");
				// Counter counts every file visited, including empty and moved ones, so with the
				// default 10 an import runs after the tenth file even if fewer were split.
				if (counter >= maxFilesToSplit) {
					importer = new ECommLogFileImporter("workingFile", this.config, this.logFile, this.debug, fileNames, this.severeErrorDirectory, this.emailOn);
					severeImportError = importer.getSevereError();
					if (severeImportError) {
						logFile.println("******ABNORMALLY ENDING PROCESSING OF FILE " + logFileName);
						logFile.println("File will NOT be deleted");
					}			
					else {
						//delete the input file and done flag
						deleteLogFiles(fileNames);
						//reset the hashtable to zero
						fileNames.clear();
						counter = 0;
					}

				}
			}
			// Imports whatever the loop left collected, whether it finished the list or stopped on
			// an error.
			if (fileNames.size() > 0){
				//load the remaining files, then delete the input files and done flags
				importer = new ECommLogFileImporter("workingFile", this.config, this.logFile, this.debug, fileNames, this.severeErrorDirectory, this.emailOn);
				severeImportError = importer.getSevereError();
				if (severeImportError) {
					logFile.println("******ABNORMALLY ENDING PROCESSING OF FILE " + "workingFile");
					logFile.println("File will NOT be deleted");
				}			
				else {
					deleteLogFiles(fileNames);
					//reset the hashtable to zero
					fileNames.clear();
					counter = 0;
				}
			}
			zipFilename = null;
		}
	}

	/**
	 * Runs the configured archive script to add one data file to the archive and copies all of the
	 * script's output into the log; its exit code is only logged.
	 */
	private void writeTheZipFile(String archiveFilename, String currentFileName){
		Process zipProcess = null; 
		BufferedReader reader = null;
		try {           
			logFile.println("ECommLogFileProcessor: Starting to zip: " + currentFileName + " at: " + (new java.util.Date(System.currentTimeMillis())).toString() + "."); 
			String scriptToRunWithParm[] = getProcessScriptAndParam(archiveFilename, currentFileName);
			if (scriptToRunWithParm.length > 0) {
				ProcessBuilder processBuilder = new ProcessBuilder(scriptToRunWithParm);
				// Merging stderr into stdout lets one reader drain both, so the child cannot stall
				// on a full error pipe while this thread waits.
				processBuilder.redirectErrorStream(true);
				zipProcess = processBuilder.start(); 
	        	//read out the standard output and error
				reader = new BufferedReader(new InputStreamReader(zipProcess.getInputStream()));
	        	String aLine = null;
	        	while ((aLine = reader.readLine()) != null)
					logFile.println(aLine);	
	        	// Called after the output is fully read, so waitFor returns once the script has
	        	// exited and closed its output.
	        	int exitVal = zipProcess.waitFor();
	        	logFile.println("RC: " + exitVal);										        
	        }
        } catch (Exception e) {
        	logFile.println("Exception caught trying to zip log file: " + currentFileName);
            // This stack trace goes to System.err, not to the log file.
            e.printStackTrace();
		}
        finally {
        	try {
        		if (reader != null) reader.close();
            } catch (Exception e) {
            	logFile.println("Exception caught closing zip log file: " + currentFileName);
                e.printStackTrace();
          	}        
        }
	}

	/**
	 * Builds shell, flag, script, archive name, input directory and data file name; with no
	 * commandShell on Linux that is ["/usr/bin/sh", "-x", script, archive, inputDir, file].
	 */
	public String[] getProcessScriptAndParam(String archiveFilename, String currentFileName) {
		String[] cmdArray = new String[6];
		String osName = System.getProperty("os.name");
		String commandShell = (String) this.config.get("commandShell");
	
        //Get the name of the archive script
        String loadScriptFileName = (String) this.config.get("archScriptName");

        if (loadScriptFileName != null && loadScriptFileName.length() > 0) {
            cmdArray[0] = commandShell;
            // Any os.name starting with "Windows" uses cmd.exe /C; every other system uses a POSIX
            // shell.
            if (osName.startsWith("Windows")) {
                if (cmdArray[0] == null) {
                    cmdArray[0] = "cmd.exe";
                }
                cmdArray[1] = "/C";
            }
            else {
                if (cmdArray[0] == null) {
                    cmdArray[0] = "/usr/bin/sh";
                }
                // sh -x echoes each command it runs, and writeTheZipFile copies those lines into
                // the log.
                cmdArray[1] = "-x";
            }
            cmdArray[2] = loadScriptFileName;
            cmdArray[3] = archiveFilename;
            cmdArray[4] = inputFileDirectory;
            cmdArray[5] = currentFileName;
            logFile.println("Executing script: " + cmdArray[0] + " " + cmdArray[1] + " " + cmdArray[2] + " " + cmdArray[3] + " " + cmdArray[4] + " " + cmdArray[5]);
        }
        else {
            logFile.println("Error - Unable to locate the  archScriptName entry in the configuration file.");
            // An empty array tells writeTheZipFile to run nothing.
            cmdArray = new String[0];
        }
        
        return cmdArray;
    }	
	
	//keeps the dot-separated parts of the name after its first dot,
	//skipping the third, fourth and sixth part and the last one
	private String getFileDateTimeExtension(String archiveDirectory, String logFileName) {
		// For "svc.p1.p2.p3.p4.p5.p6" the text after the first dot gives parts p1..p6; p3, p4 and
		// p6 are dropped, giving ".p1.p2.p5". A name without a dot makes substring throw
		// StringIndexOutOfBoundsException, which process() catches and logs.
		String dateTime = logFileName.substring(logFileName.indexOf("."), logFileName.length());
		StringBuffer fileDateTime = new StringBuffer(512);
		StringTokenizer st = new StringTokenizer(dateTime, ".");
		int i = 0;
		int tokenCnt = st.countTokens();
		while (st.hasMoreTokens()){
			if (!(i == 2 || i == 3 || i == 5)) {
				fileDateTime.append(".");
				fileDateTime.append(st.nextToken());
			} else {
				st.nextToken();
			}
			// Stops once every counted part has been consumed.
			if (++i == tokenCnt) break;
		}
		// archiveDirectory must end with a separator; the example gives archiveDirectory +
		// "logFiles.p1.p2.p5.zip".
		return archiveDirectory + "logFiles" +  fileDateTime.toString() + ".zip";
	}

	/**
	 * Deletes each data file and its indicator file in the map, in Hashtable key order.
	 */
	private void deleteLogFiles(Hashtable fileNames){
		String logFileName;
		String logFileIndicatorFile;
		Enumeration enu = fileNames.keys();
		while (enu.hasMoreElements()) {
			logFileName = (String) enu.nextElement();
			logFileIndicatorFile = (String) fileNames.get(logFileName);
			deleteLogFiles(logFileName, logFileIndicatorFile);
		}
	}

	private void deleteLogFiles(String logFileName, String logFileIndicatorFile){
		File inputFile = new File(inputFileDirectory + logFileName);
		File doneFile = new File(inputFileDirectory + logFileIndicatorFile);
		
		try {
			logFile.println("***************BEGINNING DELETE OF FILE " + logFileName + " **************************");
			//delete the input file
			logFile.println("Deleting input file: " + inputFileDirectory + logFileName);
			// File.delete() reports failure by returning false rather than throwing, so a failure
			// here is only logged.
			if (!inputFile.delete()) {
				logFile.println("Unable to delete input file: " + inputFileDirectory + logFileName);
			}
			//delete the done file
			logFile.println("Deleting .done file: " + inputFileDirectory + logFileIndicatorFile);
			if (!doneFile.delete()) {
				logFile.println("Unable to delete .done file: " + inputFileDirectory + logFileIndicatorFile);
			}
			logFile.println("***************ENDING DELETE OF FILE " + logFileName + " **************************");
			logFile.println("\n\n");
		}
		catch (Exception e2) {
			logFile.println("Exception trying to delete input file: " + e2.getMessage());
			e2.printStackTrace(logFile);
			deleteError = true;
		}
		// Only a surviving indicator file counts as a delete error, since it would be listed
		// again; a surviving data file does not. The flag is ORed, so once set it stays set.
		deleteError = deleteError || doneFile.exists();
	}

	/**
	 * Emails a notice, then moves both files to the unsuccessful split directory so the indicator
	 * is not listed again.
	 */
	private void moveUnsuccessfulSplitLogFiles(String logFileName, String logFileIndicatorFile){
		emailUnsuccessfulSplitNotification(logFileName);
		File inputFile = new File(inputFileDirectory + logFileName);
		File doneFile = new File(inputFileDirectory + logFileIndicatorFile);
		File inputFileNew = new File(unsuccessfulSplitArchiveDirectory + logFileName);
		File doneFileNew = new File(unsuccessfulSplitArchiveDirectory + logFileIndicatorFile);
		try {
			//archive the input file
			logFile.println("Moving input file: " + inputFileDirectory + logFileName + " to: " + unsuccessfulSplitArchiveDirectory + logFileName);
			// renameTo returns false on failure and that is only logged; moveError is set only
			// when an exception is thrown.
			if (!inputFile.renameTo(inputFileNew)) {
				logFile.println("Unable to move input file: " + inputFileDirectory + logFileName + " to: " + unsuccessfulSplitArchiveDirectory + logFileName);			
			}
			//archive the done file
			logFile.println("Moving .done file: " + inputFileDirectory + logFileIndicatorFile + " to: " + unsuccessfulSplitArchiveDirectory + logFileIndicatorFile);
			if (!doneFile.renameTo(doneFileNew)) {
				logFile.println("Unable to move .done file: " + inputFileDirectory + logFileIndicatorFile + " to: " + unsuccessfulSplitArchiveDirectory + logFileIndicatorFile);
			}
			logFile.println("***************ENDING UNSUCCESSFUL SPLIT OF FILE " + logFileName + " **************************");
			logFile.println("\n\n");
			// Reset on each move, so a later clean move clears an earlier exception's flag.
			moveError = false;
		}
		catch (Exception e2) {
			logFile.println("Exception trying to move input file: " + e2.getMessage());
			e2.printStackTrace(logFile);
			moveError = true;
		}
	}

	/**
	 * Sends nothing unless emailOn is set; a missing address, subject, sender or mail server key
	 * is logged and the email is skipped.
	 */
	private void emailUnsuccessfulSplitNotification(String logFileName) {
		if (emailOn) {
			String to, subject, emailFrom, message, mailServer;
			to = (String) config.get("unsuccessfulSplitEmailTo");
			subject = (String) config.get("unsuccessfulSplitSubject");
			emailFrom = (String) config.get("unsuccessfulSplitEmailFrom");;
			// The file name is appended so the recipient can tell which file failed.
			message = (String) config.get("unsuccessfulSplitMessage") + " Log file name = " + logFileName;
			mailServer = (String) config.get("mailServer");

			if (to == null || subject == null || emailFrom == null || message == null || mailServer == null) {
				logFile.println("Unable to email notification about unsuccessful split, missing config parameters: ");
				logFile.println("unsuccessfulSplitEmailTo = " + to);
				logFile.println("unsuccessfulSplitSubject = " + subject);
				logFile.println("unsuccessfulSplitEmailFrom = " + emailFrom);
				logFile.println("unsuccessfulSplitMessage = " + message);
				logFile.println("mailServer = " + mailServer);
				return;			
			}
			try {
				ECommLogFileEmailUtil.sendEmail(to, subject, emailFrom, message, mailServer);
			}
			catch (Exception e){
				logFile.println("Exception while emailing unsuccessful split notification.");
				e.printStackTrace(logFile);
			}
		}
	}

	/**
	 * Handles a file larger than the known free space: emails a notice and moves both files to the
	 * space issue directory so the pass can continue with the next file.
	 */
	private void moveSpaceIssueFile(String logFileName, String logFileIndicatorFile){
		logFile.println("**************** BEGINNING SPLIT OF FILE " + logFileName + " *************************");
		logFile.println("NOT ENOUGH SPACE TO SPLIT FILE, MOVING TO " + spaceIssueArchiveDirectory);	
		emailSpaceIssueNotification(logFileName);
		File inputFile = new File(inputFileDirectory + logFileName);
		File doneFile = new File(inputFileDirectory + logFileIndicatorFile);
		File inputFileNew = new File(spaceIssueArchiveDirectory + logFileName);
		File doneFileNew = new File(spaceIssueArchiveDirectory + logFileIndicatorFile);
		try {
			//archive the input file
			logFile.println("Moving input file: " + inputFileDirectory + logFileName + " to: " + spaceIssueArchiveDirectory + logFileName);
			if (!inputFile.renameTo(inputFileNew)) {
				logFile.println("Unable to move input file: " + inputFileDirectory + logFileName + " to: " + spaceIssueArchiveDirectory + logFileName);			}
			//archive the done file
			logFile.println("Moving .done file: " + inputFileDirectory + logFileIndicatorFile + " to: " + spaceIssueArchiveDirectory + logFileIndicatorFile);
			if (!doneFile.renameTo(doneFileNew)) {
				logFile.println("Unable to move .done file: " + inputFileDirectory + logFileIndicatorFile + " to: " + spaceIssueArchiveDirectory + logFileIndicatorFile);
			}
			logFile.println("***************ENDING UNSUCCESSFUL SPLIT OF FILE " + logFileName + " **************************");
			logFile.println("\n\n");
			moveError = false;
		}
		catch (Exception e2) {
		logFile.println("Exception trying to move input file: " + e2.getMessage());
			e2.printStackTrace(logFile);
			moveError = true;
		}
	}

	/**
	 * Same steps as the split failure email, reading the spaceIssue keys instead.
	 */
	private void emailSpaceIssueNotification(String logFileName) {
		if (emailOn) {
			String to, subject, emailFrom, message, mailServer;
			to = (String) config.get("spaceIssueEmailTo");
			subject = (String) config.get("spaceIssueEmailSubject");
			emailFrom = (String) config.get("spaceIssueEmailFrom");;
			message = (String) config.get("spaceIssueEmailMessage") + " Log file name = " + logFileName;
			mailServer = (String) config.get("mailServer");
			if (to == null || subject == null || emailFrom == null || message == null || mailServer == null) {
				logFile.println("Unable to email notification about invalid space, missing config parameters: ");
				logFile.println("spaceIssueEmailTo = " + to);
				logFile.println("spaceIssueEmailSubject = " + subject);
				logFile.println("spaceIssueEmailFrom = " + emailFrom);
				logFile.println("spaceIssueEmailMessage = " + message);
				logFile.println("mailServer = " + mailServer);
				return;			
			}
			try {
				ECommLogFileEmailUtil.sendEmail(to, subject, emailFrom, message, mailServer);
			}
			catch (Exception e){
				logFile.println("Exception while emailing space issue notification.");
				e.printStackTrace(logFile);
			}
		}
	}
	
	/**
	 * <b>method: </b>readCfgFile<p>
	 * <b>Description: </b>this method reads the configuration
	 * file (any file really) and loads the ecomm properties file
	 * <p>
	 * @param cfgData -- hashmap to load
	 * @param cfgFileName -- filename of the file to read
	 * @throws Exception -- the exception event
	 */
	public static void readCfgFile(HashMap cfgData, String cfgFileName) throws Exception{
		BufferedReader br = null; //buffered input for individual lines
		try {
			// The 1024 sets the reader's buffer size in characters.
			br = new BufferedReader(new FileReader(cfgFileName),1024);
			String aLine = br.readLine();
			int idx;
			String hash, value;
			ArrayList errorArrayList = new ArrayList();

			//read the file
			while (aLine != null) {
				//skip comments, emtpy lines
				if (aLine.length() > 0 && 
						(aLine.charAt(0) != ' ') && 
						(aLine.charAt(0) != '/') && 
						(aLine.charAt(0) != '#') &&
						(aLine.charAt(0) != '@') &&
						(aLine.charAt(0) != '\t')) {
					//check if we hit the exclude properties tag
					idx = aLine.indexOf('=');
					// The first kept line without '=' ends reading, so every later line is
					// ignored.
					if (idx == -1) {
						break; //skip section -- loop is finished
					}
					//normal parameter, store property and move on
					hash  = aLine.substring(0, idx);
					// Split at the first '=', so a value may itself contain '=': "a=b=c" gives key
					// "a" and value "b=c".
					value = aLine.substring(idx+1, aLine.length());
					//populate error array list which contains the expected error
					if (hash.startsWith("error"))
						errorArrayList.add(value);
					else cfgData.put(hash.trim(), value.trim());
				}
				// A key repeated later in the file replaces the earlier value in the map.
				aLine = br.readLine();
			}
			//added the array into the hashmap config
			cfgData.put("ErrorArrayList", errorArrayList);
		}
		catch (FileNotFoundException ex) {
			// Both failures are rethrown as plain Exceptions carrying only a message; main prints
			// them and exits with status 1.
			throw new Exception("Unable to find configuration file : "+cfgFileName);
		}
		catch (Exception ex) {

			throw new Exception("Unable to open configuration file : "+cfgFileName);
		}
		finally {
			if(br != null) {
                try {
                    br.close();
                }
                catch (Exception e) {
                	logFile.println("Could not close the configuration file "+cfgFileName);
                }
            }
		}
	}
	
	/**
	 * Prefix "proc" gives "proc.<yyyy-MM-dd>.log"; it also records in dt the day the name was made
	 * for.
	 */
	private static String getNewFileName(String logFilePrefix) {

        dt = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        String dateString = formatter.format(dt);
        return logFilePrefix + "." + dateString + ".log";
    }
	
	private void resetLogFile() {
		// dt stays null when no logFileName was configured, so output to System.out is never
		// rolled.
		if (dt == null) return;

        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        String dateString1 = formatter.format(dt);
        String dateString2 = formatter.format(new Date());

        // Rolls only when the calendar day of dt differs from today's.
        if (!dateString1.equals(dateString2)) {
            logFile.println("Changing log files...");
            logFile.close();
            
            FileOutputStream fos;

            try {
            	//get the filename from properties
            	String logFileName;
                logFileName = (String) config.get("logFileName");
                // getNewFileName updates dt before the stream is opened, so a failed open is not
                // retried on every pass.
                fos = new FileOutputStream(getNewFileName(logFileName), true);
                logFile = new ECommLogFileWriter(fos);

                logFile.println("*********** STARTING NEW LOG FILE FOR ECOMMLOGFILE PROCESSOR *****************");
                logFile.println("Restarting Log for ECommLogFileProcessor with the following parameters at: " + (new java.util.Date(System.currentTimeMillis())).toString() + ".");
                logFile.println("Run Interval: " + config.get("runInterval") + " minutes");
                logFile.println("Blockout begin: " + config.get("blackoutBegin"));
                logFile.println("Blockout end: " + config.get("blackoutEnd"));
                logFile.println("Maintenance Day: " + config.get("maintenanceDay"));
                logFile.println("Maintenance blockout begin: " + config.get("maintenanceBegin"));
                logFile.println("Maintenance blockout end: " + config.get("maintenanceEnd"));
                logFile.println("Input Directory: " + inputFileDirectory);
        		logFile.println("Output Directory: " + outputFileDirectory);
        		logFile.println("Archive Directory: " + archiveDirectory);
        		logFile.println("Process Script Name: " + (String) config.get("loadScriptName"));
        		logFile.println("Error array: " + config.get("ErrorArrayList"));
                logFile.println(" ");
            }
            catch (FileNotFoundException fnfe) {
                // A file that cannot be opened falls back to System.out for the rest of the day.
                logFile = new ECommLogFileWriter(System.out);
            }
        }
    }

    /**
     * Startup order matters: configuration first, then the lock, then the log, then the worker
     * thread, whose constructor needs logFile set.
     */
    public static void main(String[] arg) {

        String runInterval;
        long runIntervalMinutes = 0;
        logFile = null;
        FileOutputStream fos;
        boolean logFileExists = false;
        HashMap config = new HashMap();
	 	String cfgFileName = null;
	 	String USAGE = "Usage:  java ECommLogFileProcessor LoggingConfigurationFile ";

        // Verify configuration file specified
        if (arg.length >= 1) {
		 	cfgFileName = arg[0];
		 	// See if file exists
		 	if (!(new File(cfgFileName)).exists()) {
		 		// Show user file can not be found and will not start
		 		System.out.println("Configuration file \"" + cfgFileName + "\" was not found!");
		 		System.out.println(USAGE);
		 		System.out.println("Unable to start.\n");
		 		// Exit status 1 means a missing or unreadable configuration file; status 2 means
		 		// the lock was not taken.
		 		System.exit(1);
		 	}
		}
		else {
			// Show user no configuration file specifed and will not start
		 	System.out.println("Configuration file was not specified!");
		 	System.out.println(USAGE);
		 	System.out.println("Unable to start.\n");
		 	System.exit(1);
		}
		
		//read the configuration file
		try {
			readCfgFile(config, cfgFileName);
		}
	    catch (Exception e){
			System.out.println("Loading the application configuration file failed. ");
			e.printStackTrace(System.out);
			System.exit(1);
		}
		
		//make sure nbo one else is writing to the file, controls multiple instances
		if (!getExclusiveFileControl(config)) {
			System.exit(2);
		}
		
		//set up the log file
		String logFileName = (String) config.get("logFileName");

        // No logFileName means logging to System.out, and dt is never set.
        if (logFileName == null) {
            logFile = new ECommLogFileWriter(System.out);
        }
        else {
            //get the filename from properties
            try {
            	File checkForLogFile = new File(getNewFileName(logFileName));
            	// Checked before the stream is opened, since opening it in append mode creates the
            	// file.
            	logFileExists = checkForLogFile.exists();               
                fos = new FileOutputStream(getNewFileName(logFileName), true);
                logFile = new ECommLogFileWriter(fos);
            }
            catch (FileNotFoundException fnfe) {
                logFile = new ECommLogFileWriter(System.out);
            }
        }

        runInterval = (String) config.get("runInterval");

        if (runInterval != null) {
            // A non-numeric runInterval throws NumberFormatException here.
            runIntervalMinutes = (new Integer(runInterval)).intValue();
        }

		// The banner is printed for repeating runs and for a new day's file; a run-once start
		// appending to an existing day's file skips it.
		if (runIntervalMinutes != 0 || !logFileExists) {
	        logFile.println(" ");
	        logFile.println("*********** STARTING ECOMMLOGFILE PROCESSOR *****************");
	        logFile.println("Running ECommLogFileProcessor with the following parameters at: " + (new java.util.Date(System.currentTimeMillis())).toString() + ".");
	        logFile.println("Run Interval: " + config.get("runInterval") + " minutes");
	        logFile.println("Blockout begin: " + config.get("blackoutBegin"));
	        logFile.println("Blockout end: " + config.get("blackoutEnd"));
	        logFile.println("Maintenance Day: " + config.get("maintenanceDay"));
	        logFile.println("Maintenance blockout begin: " + config.get("maintenanceBegin"));
	        logFile.println("Maintenance blockout end: " + config.get("maintenanceEnd"));
	        logFile.println("Input Directory: " + config.get("inputFileDirectory"));
	        logFile.println("Output Directory: " + config.get("outputFileDirectory"));
	        logFile.println("Archive Directory: " + config.get("archiveDirectory"));
	        logFile.println("Unsuccessful Split Directory: " + config.get("unsuccessfulSplitArchiveDirectory"));
	        logFile.println("Space Issue Directory: " + config.get("spaceIssueArchiveDirectory"));
	        logFile.println("Process Script Name: " + (String) config.get("loadScriptName"));
	        logFile.println("Error array: " + config.get("ErrorArrayList"));
	        logFile.println(" ");
		}
		startECommLogFileProcessor(config);
	}
    
    /**
     * Uses a lock file in the input directory so only one instance polls it; the file is removed
     * on normal JVM exit, while a kill that skips shutdown leaves it and later starts stop until
     * it is removed.
     */
    private static boolean getExclusiveFileControl(HashMap config) {
    	//-- get exclusive file access to this current instance
		File lockFile = new File(config.get("inputFileDirectory") + "logFileProcess.lck");
		
		//--Check if lockfile exists
		if (lockFile.exists()) {
			//--another process is in control
			System.out.println("Lock File exists, another process is in control, ending...");
			return false;
		}
	
		//--we must be the first to run, create the lock and delete it on exit
		try {
			// createNewFile returns false when the file appeared after the exists() check above.
			if (!lockFile.createNewFile())
			{
				System.out.println("Unable to create the lockfile, terminating process");
			}
			
			// Registered even when createNewFile returned false.
			lockFile.deleteOnExit();
			return true;
		}
		catch (IOException ioe) {
			System.out.println("Exception caught locking file, terminating process");
			return false;
		}
    }
    
    /**
     * Defaults to 5 minutes when runInterval is missing; a configured 0 means one pass.
     */
    private static void startECommLogFileProcessor(HashMap config) {
		//run mode -- start the processing thread
        long runIntervalMinutes = 5;
        String runInterval = (String) config.get("runInterval");
		if (runInterval != null) {
            runIntervalMinutes = (new Integer(runInterval)).intValue();
        }
        else {
            logFile.println("Invalid or missing run interval, defaulting to 5 minutes");
        }
		// A non-daemon thread keeps the JVM running after main returns.
		new Thread(new ECommLogFileProcessor(config, runIntervalMinutes)).start();
	}
}
