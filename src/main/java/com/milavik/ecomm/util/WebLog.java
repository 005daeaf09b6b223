/*
 * Runs as a standalone log server: it loads a properties file, opens the current log file
 * "<prefix>.cur", and then accepts socket connections. Each connection goes to a daemon
 * WebLogThread, which is given this instance. Writes go through the synchronized logMessage
 * methods, which append timestamped lines to the shared RandomAccessFile. rotateLog closes that
 * file, renames it to a timestamped ".rot" name, starts an ECommLogFileClient thread with the
 * configuration, and reopens a fresh ".cur" file. A failed write clears canWriteToFile, and the
 * accept loop stops once that flag is false.
 */
package com.milavik.ecomm.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public final class WebLog implements IECommLogging {

    public static final String HEADER = "%PID%";

    private int port;
    /**
     * The open current log file. rotateLog replaces it, so code should only touch it inside
     * synchronized methods.
     */
    private RandomAccessFile ps;
    private ServerSocket sktServer;
    private Socket sktClient;
    private String logFilePrefix;
    private String currentLogFileName;
    /**
     * Changed and read only through the synchronized accessors, so a clear made in a worker thread
     * is seen by the accept loop in the main thread.
     */
    private boolean canWriteToFile = true;
    private Properties configuration;
    
    public static void main (String[] args) throws Exception
    {
        WebLog wl = new WebLog();
        wl.run(args);
   } //end of main

    private void run (String[] args)
    {
        try {
                // args[0] is the properties file path and args[1] is the prefix for every log file
                // name.
                if (args.length < 2)
                {
                        System.out.println("USAGE: WebLog <configFile> <logFilePrefix>");
                        return;
                }
                
                log("Current directory is \"" + getCanonicalPath(".") + "\".");
                
                log("Loading configFile \"" + args[0] + "\".");
                
                loadConfigFile(args[0]);        
                
                log(configuration);
                
                // An empty Properties means no entries were loaded, so startup stops before any
                // file or socket is opened.
                if (configuration.size() == 0)
                {
                        log("Terminating, invalid configuration, no properties found.");
                        return;
                }
            
            logFilePrefix = args[1];
                // For example, the prefix "weblog" gives the live file "weblog.cur".
                currentLogFileName = logFilePrefix + ".cur";
                
                openCurrentLogFile();
    
                // A missing or non-numeric listenPort makes parseInt throw, and run then ends
                // through the outer catch.
                port = Integer.parseInt(configuration.getProperty("listenPort"));
                
            sktServer = new ServerSocket(port);
                
                log("Listening on port " + port + "...");
                
                // These values are only checked here so a warning can be logged;
                // ECommLogFileClient receives the whole configuration.
                try {
                        String host = configuration.getProperty("serverIP");
                int serverPort = Integer.parseInt(configuration.getProperty("serverPort"));
                    log("Sending files to host " + host + " on port " + serverPort + "...");
                }
                catch (Exception e) {
                        log("Detected an invalid serverIP or serverPort.  Logfiles may not be sent.");
                    }
                
            // accept blocks, so the flag is only checked after a new connection arrives; if
            // writing has failed, that connection is not handed to a worker.
            while (null != (sktClient = sktServer.accept()) && getCanWriteToFile())
            {
                WebLogThread logWorker = new WebLogThread(this, sktClient);
                
                        // Daemon threads do not keep the JVM alive once run returns.
                        logWorker.setDaemon(true);
                        logWorker.start();
                sktClient = null;
            }
            
            if (null != ps) ps.close();
          }
        catch (Exception ex)
        {
                log("Exception encountered in run method: " + ex.getMessage());
            ex.printStackTrace();
        }
   } // end of run

        private void loadConfigFile(String fileName)
        {
                configuration = new Properties();
                new PropertiesConfigFile(configuration, fileName);
        } // end of loadConfigFile
        
/**
 * renameTo reports most failures by returning false rather than throwing, so the result is logged
 * and the size is read only on success.
 */
private void rename(String oldLogFileName) {
    try {
        if (oldLogFileName != null) {
            File f = new File(oldLogFileName);
            String newFileName = getNewFileName();
            File f2 = new File(newFileName);
            boolean successful = f.renameTo(f2);

            log("Rename \"" + oldLogFileName + "\" to \"" + newFileName + "\" " + (successful ? "was successful." : "failed."));

            if (successful) {
                log("The size of file \"" + newFileName + "\" is " + f2.length() + " bytes.");
            }
        }
    } catch (Exception ex) {
        log("Exception closing log file: " + ex.getMessage());
        log("Exception closing log file: " + oldLogFileName);
    }
} // end of rename

/**
 * Closing before the rename means the file is complete before it moves, and sending after the
 * rename means the ".rot" file exists on disk. If reopening fails, ps stays closed, and later
 * writes throw and clear canWriteToFile.
 */
public synchronized void rotateLog() {
    try {
        ps.close();
        rename(currentLogFileName);
        sendLogFiles();
        openCurrentLogFile();
    } catch (Exception ex) {
        log("Exception creating log file: " + ex.getMessage());
        log("Exception creating log file: " + currentLogFileName);
    } //end of catch
} // end of rotateLog


        private void openCurrentLogFile() throws IOException{

            log("Opening \"" + currentLogFileName + "\".");
    
            // Mode "rw" creates the file if it is absent and keeps any existing content.
            ps = new RandomAccessFile(currentLogFileName, "rw");                        
        // initially the length should be zero        

        long length = ps.length();
        if (length != 0) {
            // Get filePointer at end
            log("Appending to existing file of " + length + " bytes.");
            // Seeking to the end makes writes append after a restart instead of overwriting from
            // offset 0.
            ps.seek(length);
                } //end if        
    } // end of openCurrentLogFile


        private String getNewFileName() {
                Date dt = new Date();
        
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH.mm.ss.SS");       
        String dateString = formatter.format(dt);

        // The result has the form "<prefix>.yyyy-MM-dd-HH.mm.ss.SS.rot", where SS is the
        // millisecond field.
        return logFilePrefix + "." + dateString +  ".rot";
} //end of getNewFileName

public synchronized void logMessage(IECommDatabaseLogObject logObject) throws Exception {
    logMessage(logObject.messageString());
}//end of logMessage

public synchronized void logMessage(String message) throws Exception {
    Date dt = new Date();
    try {
        // writeBytes keeps only the low byte of each char, so characters above 0xFF are not stored
        // intact.
        ps.writeBytes(dt.toString() + " - " + message + "\n");
    }
    catch (Exception ex) {
        log("Exception caught in WebLog logging message: " + ex.getMessage());
        log(dt.toString() + " - " + message);
        // The message is echoed to the framework logger so it is not lost. The flag is then
        // cleared, and the exception is rethrown to the caller.
        setCanWriteToFile(false);

        //Send an SNMP trap notifying that our record was not logged to the file.
        ECommSNMP failTrap = new ECommSNMP("1000");

        throw ex;
    } //end of catch
} //end of logMessage

        private void sendLogFiles () {

            ECommLogFileClient elf = new ECommLogFileClient (configuration);

        // Start a new thread which contains the actual file client object

        elf.start();

    } // end of sendLogFiles

        private synchronized void setCanWriteToFile(boolean canWrite){

            canWriteToFile = canWrite;

    } //end of setCanWriteToFile

        private synchronized boolean getCanWriteToFile(){

            return canWriteToFile;

    } //end of getCanWriteToFile

        /**
         * Always returns true, since the server has no outgoing connection to make here.
         */
        public boolean connectToServer () {

            // doesn't do anything, but need it for the interface

            return true;

    } //end of method connectToServer

        
        private String getCanonicalPath(String path)
        {
                String result;
                
                try
                {
                        // If the path cannot be resolved, the path as given is returned instead.
                        result = new File(path).getCanonicalPath();
                }
                catch (IOException ex)
                {
                        result = path;
                }
                
                return result;
        } // end of getCanonicalPath
                
                
        private void log (Object message)
        {
                FrameworkLogger.println("WebLog - " + message);
        } // end of log

} //end of class WebLog
