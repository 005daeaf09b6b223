package com.milavik.ecomm.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * Class for putting log files on the log server
 */
public final class ECommLogFileClient extends Thread {
  public static final String Header = "%PID%";

  private int port; // Server socket port number.
  private String host; // Server IP.
  private Socket sktClient; // Server connection.
  private OutputStreamWriter sktOut; // Stream to write log file to.
  public static final String HOST = "127.0.0.1";
  public static final int PORT = 5037;
  public static final long TIME_OUT = 1000 * 60; // 1 minute

  private String inputFileDirectory; // Name of directory containing log files
                                     // to be transferred.
  private String archiveDirectory; // Name of directory where successfully sent
                                   // files will be put.
  private List logFiles; // A list of the current files in the directory.

  private static final String FILE_ENDS_WITH = ".rot"; // Files to be processed
                                                        // must have this
                                                        // extension to be put
                                                        // on the server.
  private Properties configuration; // Properties relative to this task.

  /**
   * Used both as the GZIP buffer size and as the number of characters read from the file per pass.
   */
  private static final int readSize = 8192;

  /**
   * The config may be null; run() then logs and returns without doing any work.
   */
  public ECommLogFileClient(Properties config) {
    configuration = config;
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Overridden Methods
  // ----------------------------------------------------------------------------------------------------------------

  /**
   * For use in the instance when we're running in its own thread.
   * 
   */
  @Override
  public void run() {
    // If no config, then there is no work for us.
    if (configuration == null) {
      log("Terminating, no config file found.");
      return;
    }

    // Initialize.
    try {
      initialize();

      // Process files in the directory.
      processFiles();
    } catch (Exception e) {
      log("Exception caught initializing or processing: " + e);
      e.printStackTrace();
    }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Private Methods
  // ----------------------------------------------------------------------------------------------------------------

  /**
   * Initialize the settings for our import program.
   * 
   */
  private void initialize() {

    try {
      host = configuration.getProperty("serverIP");
      // parseInt throws on a missing or non-numeric port, and the catch below then leaves both
      // directory fields unset.
      port = Integer.parseInt(configuration.getProperty("serverPort"));
      inputFileDirectory = getCanonicalPath(configuration.getProperty("inputDirectory"));
      archiveDirectory = getCanonicalPath(configuration.getProperty("archiveDirectory"));
      log("Writing to host " + host + " on port: " + port + "...");
    } catch (Exception ex) {
      log("Exception: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Method is passed the input directory.
   * 
   * @throws Exception Exceptions throws here indicate something bad.
   */
  private void processFiles() throws Exception {
    log("Processing files in directory \"" + inputFileDirectory + "\".");

    // Get a list of all log files in the input directory.
    getLogFileList();

    String tempFile;

    // Each file gets its own connection. next() is only called after a connect succeeds, so on
    // failure the current and all remaining files stay in the input directory for a later run.
    if (logFiles.size() > 0) {
      try {
        Iterator iterator = logFiles.iterator();
        while (iterator.hasNext()) {
          // If able to get a connection then statistics for file are sent
          if (connectToServer()) {
            tempFile = (String) iterator.next();

            // Send the log file to the log server and cleanup after.
            sendLogFile(tempFile);

            closeSocket();
          } else {
            break;
          }
        }
      } finally {
        // Closes the socket if an exception escapes part way through a file.
        closeSocket();
      }
    }
    log("Done processing files.");
  }

  /**
   * Sends the log file to the log server and handles any cleanup.
   * 
   * @param logFileName Name of log file to be sent.
   */
  private void sendLogFile(String logFileName) {

    // The file is archived only when the server answers 1. Otherwise it stays in the input
    // directory and is sent again on a later run.
    if (writeFile(logFileName)) {

      // Log file wrote successfully, remove it from the input directory.
      try {
        String inputPath = getCanonicalPath(inputFileDirectory, logFileName);
        String archivePath = getCanonicalPath(archiveDirectory, logFileName);
        log("Renaming logfile \"" + inputPath + "\" to \"" + archivePath + "\".");
        File inputFile = new File(inputPath);
        File archiveFile = new File(archivePath);
        // renameTo reports failure by returning false, so it is turned into an exception here to
        // get it logged.
        if (!inputFile.renameTo(archiveFile)) {
          throw new IOException("Rename failed.");
        }
      } catch (Exception e2) {
        log("Exception trying to rename input file: " + e2.getMessage());
        e2.printStackTrace();
      }
    }
  }

  /**
   * Opens a connection with the log server.
   * 
   * @return True if successful, false otherwise.
   */
  private boolean connectToServer() {
    log("Connecting to server...");

    boolean connected = false;

    try {
      if (openSocket()) {
        // Create the stream to write logs to the server.
        sktOut = new OutputStreamWriter(sktClient.getOutputStream());
        connected = true;
      } else {
        log("ECommLogFileClient.connectToServer() unable to get a connection to the log Server");
      }
    } catch (IOException e) {
      log("ECommLogFileClient.connectToServer() IOException caught: " + e.getMessage());

      if (sktOut != null)
        closeSocket();
    }

    return connected;
  }

  /**
   * Attempts to open a socket connection to the log server.
   * 
   * @return True if successfully opened a socket connection, false otherwise.
   */
  private boolean openSocket() {
    boolean connected = false;

    // Make sure any old ones first closed.
    closeSocket();

    try {
      sktClient = new Socket(host, port);

      // If the socket connection worked without exception then return true
      // indicating connected.
      connected = true;
    } catch (IOException ex) {
      log("Connection failed " + ex.getMessage());
    }

    return connected;
  }

  /**
   * This method will send records from a log file to the log server.
   * 
   * @param logFileName Log file containing records to be sent.
   * @return True if file contents were successfully sent, false otherwise.
   */
  private boolean writeFile(String logFileName) {
    boolean success;
    String inputPath;
    Reader reader = null;

    try {
      inputPath = getCanonicalPath(inputFileDirectory, logFileName);

      try {
        log("Sending file \"" + inputPath + "\".");

        reader = new FileReader(inputPath);
      } catch (Exception openEx) {
        log("Exception opening file \"" + inputPath + "\".");
        openEx.printStackTrace();
        return false;
      }

      // Write a header first.
      sktOut.write("*002");

      // Now write out the log file name prepended with its length.
      logFileName = logFileName + ".gz";
      // Pads the length to four digits, e.g. "app.rot.gz" is 10 characters, so "00010" is cut to
      // "0010". For lengths over 9999 only the last four digits are kept.
      String temp = "000" + logFileName.length();
      sktOut.write(temp.substring(temp.length() - 4));
      sktOut.write(logFileName);
      // Header characters must be flushed before the socket stream is wrapped in GZIP, or they
      // could follow the compressed bytes.
      sktOut.flush();

      GZIPOutputStream gzipStream = new GZIPOutputStream(sktClient.getOutputStream(), readSize);
      // FileReader and this writer both use the platform default charset, so the text is decoded
      // and re-encoded with it.
      Writer writer = new OutputStreamWriter(gzipStream);
      char[] buffer = new char[readSize];
      long totalRead = 0;
      int read;
      while ((read = reader.read(buffer)) != -1) {
        totalRead += read;
        writer.write(buffer, 0, read);
      }
      log("Total uncompressed bytes sent " + totalRead + ".");
      writer.flush();

      // finish() writes the GZIP trailer without closing the socket stream. shutdownOutput() then
      // marks end of data while leaving input open for the reply.
      gzipStream.finish();
      gzipStream.flush();
      sktClient.shutdownOutput();

    } catch (Exception e) {
      // The reply is still read after a failure. With a broken connection it comes back as 0 or
      // -1, both treated as failure.
      log("Exception caught writing file.");
      e.printStackTrace();
    } finally {
      close(reader);
    }

    // This single byte indicates whether the file was successfully written.
    int response = readReturnCode();

    // Only exactly 1 counts as success. End of stream (-1) and exceptions (0) are failures.
    success = (response == 1);
    log("Exiting response is: " + response + (success ? " (success)" : " (failure)"));

    return success;
  }

  /**
   * Reads the server response to an attempted file write.
   * 
   * @return 1 for a successfully written file, 0 for unsuccessful.
   */
  private int readReturnCode() {
    InputStreamReader inputStreamReader = null;
    try {
      inputStreamReader = new InputStreamReader(sktClient.getInputStream());
      return inputStreamReader.read();
    } catch (Exception e) {
      // Exception. Treat like a failed write.
      return 0;
    } finally {
      // Closing this reader also closes the socket's input stream and, with it, the socket.
      close(inputStreamReader);
    }
  }

  /**
   * Close errors are ignored. Nulling the field makes repeated calls harmless.
   */
  private void closeSocket() {
    if (sktClient != null) {
      try {
        sktClient.close();
      } catch (IOException ex) {
      }
      sktClient = null;
    }
  }

  private void close(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ex) {
      log("Error closing stream.");
      ex.printStackTrace();
    }
  }

  /**
   * Gets a list of all files in the log file input directory and stores the names in a list for later use.
   */
  private void getLogFileList() {
    // Rebuilt on every call. The filter below fills it as a side effect of list(), in whatever
    // order list() returns names.
    logFiles = Collections.synchronizedList(new ArrayList());
    File templateDir = null;

    log("Getting list of files in directory \"" + inputFileDirectory + "\" that end with \"" + FILE_ENDS_WITH + "\".");

    templateDir = new File(inputFileDirectory);
    // A missing input directory leaves the list empty, so nothing is sent.
    if (templateDir.exists() && templateDir.isDirectory()) {
      // The filter itself collects the matching names into logFiles.
      templateDir.list(getFileNameFilter());
    } else {
      log("Input file directory: " + inputFileDirectory + " does not exist.");
    }
  }

  /**
   * Return an anonymous class to determine if the file name ends with the FILE_ENDS_WITH constant. If it ends with it
   * then add it to the list of files.
   * 
   * @return Filename filter used in determining if file is needed.
   */
  private FilenameFilter getFileNameFilter() {
    return new FilenameFilter() {
      public boolean accept(File dir, String file) {

        // The match is case-sensitive and on the name only, so a subdirectory ending in ".rot" is
        // also picked up.
        if (file.endsWith(FILE_ENDS_WITH)) {
          logFiles.add(file);
          return true;
        }

        return false;
      }
    };
  }

  private String getCanonicalPath(String path) {
    String result;
    try {
      result = new File(path).getCanonicalPath();
    } catch (IOException ex) {
      // Falls back to the path as given if it cannot be resolved.
      result = path;
    }
    return result;
  }

  private String getCanonicalPath(String directory, String fileName) {
    String result;
    try {
      result = new File(directory, fileName).getCanonicalPath();
    } catch (IOException ex) {
      // Fallback join, e.g. "logs" and "a.rot" give "logs/a.rot". An empty directory string throws
      // here.
      char last = directory.charAt(directory.length() - 1);
      String parent = directory;
      if (last != '/' && last != '\\') {
        parent = parent + "/";
      }
      result = parent + fileName;
    }
    return result;
  }

  private void log(Object message) {
    FrameworkLogger.println("ECommLogFileClient - " + message);
  }
}
