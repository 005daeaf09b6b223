package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.error.DSTException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class will scan the sessions dir and remove (delete) any file that has
 * a last modify time stamp of older than the sessionTimeout value for that
 * particular client. The sessionTimeout value is found in the client.cfg file
 * under that client name. This class can be configured to run through
 * the sessions dir. every "interval", given in seconds, or run through
 * the sessions directory on a particular time of day.
 */

public class TimeoutDaemon implements Runnable {

    public static final String Header = "$Header:   //vcshost.example/archive/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/TimeoutDaemon.java   1.5   18 Jun 2003 15:16:12   devuser  $";

    // Directory path to the sessions dir.
    private static String sessDir = "d:/temp/www/product1";
    // Suffix of the files to be deleted
    private String fileEndsWith = ".ses";
    // GregorianCalendar instance used when user want to have the daemon run at a certain time
    private GregorianCalendar currentTime;
    // runIterval milliseconds to scan the sessions dir.
    private long runInterval;
    // Time of day in milliseconds when the daemon runs
    private long startTime;
    // If TRUE, daemon will run at "startTime"
    private boolean bySetTime;

    Vector clientSess = new Vector();

    /**
     * 
     * @param fileEndsWith String - Postfix of the files to be deleted from Sessys
     * @param runInterval long - Number of seconds between scans of the sessions directory
     */
    public TimeoutDaemon(String fileEndsWith, long runInterval) {
        // Seconds are converted to milliseconds here, e.g. 300 becomes 300000.
        this.fileEndsWith = fileEndsWith;
        this.runInterval = runInterval * 1000;
    }

    /**
     * 
     * @param fileEndsWith String - Postfix of the files to be deleted from Sessys
     * @param runTime (GregorianCalandar object) - The exact time that this program will be run
     */
    public TimeoutDaemon(String fileEndsWith, GregorianCalendar runTime) {
        this.fileEndsWith = fileEndsWith;
        this.bySetTime = true;
        // Only the time of day is kept, as milliseconds since midnight, and the date part of
        // runTime is ignored. For example 02:30:00 gives (2*3600 + 30*60) * 1000 = 9000000.
        startTime = (runTime.get(Calendar.HOUR_OF_DAY) * 3600 +
                     runTime.get(Calendar.MINUTE) * 60 +
                     runTime.get(Calendar.SECOND)) * 1000;
    }

    /**
     *
     * Every interval, lookup in the client.cfg for the sessiontimeout and
     * delete the .ses file.
     */

    public void run() {
        if (bySetTime) {
            while (true) {
                currentTime = new GregorianCalendar();
                // This is the delay until the next occurrence of startTime. Milliseconds of the
                // current time are dropped, so the wake-up can be up to a second off.
                this.runInterval = startTime - (currentTime.get(Calendar.HOUR_OF_DAY) * 3600 + 
                                                currentTime.get(Calendar.MINUTE) * 60 + 
                                                currentTime.get(Calendar.SECOND)) * 1000;
                // A time already passed today, or exactly now, is moved to tomorrow by adding
                // 86400000 ms. For example, start 02:00 and now 03:00 gives -3600000 + 86400000 =
                // 82800000. Using <= means a pass that ends within the same second waits a full
                // day instead of running again at once.
                if (this.runInterval <= 0) {
                    this.runInterval = this.runInterval + 86400000;
                }
                // An interrupted sleep is only printed, and the pass below still runs early.
                try {
                    Thread.sleep(this.runInterval);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
                // Each wake-up processes both subdirectories, in this order.
                process("/sessions");
                process("/loginChecker");
            }
        } else {
            // Wake-up targets advance from the start time in fixed steps of runInterval, so sleep
            // overshoot does not accumulate across passes.
            long rI, rI1, cT;
            rI = runInterval;
            rI1 = cT = System.currentTimeMillis();
            while (true) {
                rI1 += runInterval;
                rI = rI1 - cT;
                // When a target has already passed, there is no sleep and the next pass starts at
                // once.
                if (rI < 0) rI = 0;
                try {
                    Thread.sleep(rI);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
                cT = System.currentTimeMillis();
                process("/sessions");
                process("/loginChecker");
            }
        }
    }

    /**
     * This scans every client directory under sessDir for files ending with fileEndsWith. The
     * filter accepts a client only if it has both a workingDir subdirectory and a
     * <name>/<name>.cfg file. As a side effect the filter refills clientSess, which is cleared
     * first so it only holds this pass's directories.
     */
    private void process(String workingDir) {
        System.out.println("Processing files ending with " + fileEndsWith + " at " + (new Date(System.currentTimeMillis())).toString() + ".");

        File baseDir = new File(sessDir);

        clientSess.removeAllElements();
        String clientDir[] = baseDir.list(new FilenameFilter() {
            public boolean accept(File dir, String file) {
                File sessDir = new File(dir, file + workingDir);
                File cfg = new File(dir, file + "/" + file + ".cfg");
                if (sessDir.isDirectory() && cfg.isFile()) {
                    clientSess.addElement(sessDir);
                    return true;
                }
                return false;
            }
        });

        // File.list returns null when sessDir is not a readable directory, and then the pass does
        // nothing.
        if (null == clientDir)
            return;

        String sessionFiles[];

        //Session files are removed based on each client's timeout value.
        //Any other suffix is removed from the "sessions" directory regardless of age.
        int clientCount = clientDir.length;
        if (fileEndsWith.equals(".ses")) {
            ClientCfg cCfg = null;
            for (int i = 0; i < clientCount; i++) {
                try {
                    // A client whose configuration cannot be loaded is skipped, and the other
                    // clients are still processed.
                    cCfg = new ClientCfg(clientDir[i], sessDir + "/");
                } catch (DSTException e) {
                    System.out.println(getClass().getName() + " cannot create ClientCfg object.");
                    e.printStackTrace(System.out);
                    continue;
                }
                // deleteFiles treats this value as minutes.
                long timeout = cCfg.getSessionTimeout();
                File sessionDir = new File(sessDir + "/" + clientDir[i] + "/", workingDir);
                sessionFiles = sessionDir.list();
                deleteFiles(sessionFiles, sessionDir, timeout);
            } // For each client
            cCfg = null;
        } else { // other file suffixes
            for (int i = 0; i < clientCount; i++) {
                File sessionDir = new File(sessDir + "/" + clientDir[i] + "/", "sessions");
                sessionFiles = sessionDir.list();
                deleteFiles(sessionFiles, sessionDir, 0);
            }
        }
        System.out.println("Processing files ending with " + fileEndsWith + " done at " + (new Date(System.currentTimeMillis())).toString() + ".");
    }

    /**
     * This recurses into subdirectories and deletes matching entries last modified at or before
     * now minus timeout minutes. For example, a timeout of 30 sets the cutoff 1800000 ms back, and
     * a timeout of 0 matches anything not newer than now. A null listing is ignored.
     */
    private void deleteFiles(String[] sessionFiles, File sessionDir, long timeout) {
        if (null == sessionFiles)
            return;
        long timeOutMillSec = System.currentTimeMillis() - (timeout * 60000);
        for (int j = 0; j < sessionFiles.length; j++) {
            File currSession = new File(sessionDir, sessionFiles[j]);
            if (currSession.isDirectory()) {
                String recursiveSessionFiles[] = currSession.list();
                deleteFiles(recursiveSessionFiles, currSession, timeout);
            }
            // A directory is also deleted if its own name ends with the suffix and File.delete
            // succeeds, which only happens when it is empty.
            if (currSession.getName().endsWith(fileEndsWith)) {
                long lastModified = currSession.lastModified();
                if (lastModified <= timeOutMillSec) {
                    // The result of delete is ignored, so a file that cannot be removed is simply
                    // tried again on the next pass.
                    currSession.delete();
                }
            }
        } // For each .ses file
    }

    /**
     *
     * Usage: 	java TimeoutDaemon TimeoutConfigurationFile ProductDirectory
     *
     *
     */
    public static void main(String arg[]) {
        // Expects the timeout configuration file as arg[0] and the product directory as arg[1].
        // Any missing or invalid argument exits with status 1.
        Hashtable appCfg = new Hashtable();
        String cfgFileName = null;
        final String q = "\"", NL = "\n";
        final String USAGE = "Usage:  java TimeoutDaemon TimeoutConfigurationFile ProductDirectory  ";

        // Obtain all the configuration data
        if (arg.length >= 1) {
            cfgFileName = arg[0];
            // verify the configuration file
            if (!(new File(cfgFileName)).exists()) {
                System.out.println("Configuration file " + q + cfgFileName + q + " was not found!");
                System.out.println(USAGE);
                System.out.println("Unable to start." + NL);
                System.exit(1);
            }
        } else {
            System.out.println("Configuration file was not specified!");
            System.out.println(USAGE);
            System.out.println("Unable to start." + NL);
            System.exit(1);
        }
        try {
            ECommLoader.readAppCfgFile(appCfg, cfgFileName);
        } catch (DSTException e) {
            System.out.println("Loading the application configuration file failed. ");
            e.printStackTrace(System.out);
            System.exit(1);
        }
        if (arg.length < 2) {
            System.out.println("Sessions directory not specified on command line.");
            System.out.println(USAGE);
            System.out.println("Unable to start." + NL);
            System.exit(1);
        } else {
            // sessDir is static, so every daemon thread started below scans this same directory.
            sessDir = arg[1] + "/";
            if (!(new File(sessDir).isDirectory())) {
                System.out.println("Sessions directory " + q + sessDir + q + " is not a directory.");
                System.out.println(USAGE);
                System.out.println("Unable to start." + NL);
                System.exit(1);
            }
        }
        startTimeoutDaemon(appCfg);
    }

    /**
     * This reads FileEndsWith_0/Timeout_0, FileEndsWith_1/Timeout_1 and so on, stopping at the
     * first missing FileEndsWith_n, so a gap in the numbering ends the list. Each entry gets its
     * own non-daemon thread, which keeps the JVM running.
     */
    private static void startTimeoutDaemon(Hashtable appCfg) {
        int index = 0;
        int runInterval = 0;
        int hour = 0, minute = 0, second = 0;
        final String FEW = "FileEndsWith_", TO = "Timeout_";
        String few = (String) appCfg.get(FEW + index);
        String to = (String) appCfg.get(TO + index);
        while (few != null) {
            StringTokenizer st = new StringTokenizer(to, ":");
            int count = st.countTokens();
            // "HH:MM:SS" selects a daily run at that time, and a single number selects an interval
            // in seconds. Any other token count is reported and skipped.
            if (count == 3) {
                System.out.println("Files ending with " + few + " will be process at " + to + ".");
                // A non-numeric field throws NumberFormatException here, and no later entries are
                // started.
                hour = (new Integer((String) st.nextElement())).intValue();
                minute = (new Integer((String) st.nextElement())).intValue();
                second = (new Integer((String) st.nextElement())).intValue();
                // Only the hour, minute and second of this calendar are used by the constructor.
                GregorianCalendar gc = new GregorianCalendar();
                gc.set(Calendar.HOUR_OF_DAY, hour);
                gc.set(Calendar.MINUTE, minute);
                gc.set(Calendar.SECOND, second);
                new Thread(new TimeoutDaemon(few, gc)).start();
            } else if (count == 1) {
                System.out.println("Files ending with " + few + " will be process every " + to + " seconds.");
                runInterval = (new Integer(to)).intValue();
                new Thread(new TimeoutDaemon(few, runInterval)).start();
            } else {
                System.out.println("Invalid Timeout value found in configuration file: " + to);
            }
            few = (String) appCfg.get(FEW + (++index));
            to = (String) appCfg.get(TO + index);
        }
    }
}
