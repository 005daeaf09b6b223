package com.milavik.ecomm.persist;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Starts one thread per configured result directory. Each thread repeatedly deletes expired .done
 * and .inprog files directly in that directory, without entering subdirectories. The threads are
 * not daemon threads, so the process keeps running after main returns.
 */
public class PersistCleanupDaemon implements Runnable
{
   public final static String HEADER =
      "%PID%";

   private static final String RESULT_DIR_PREFIX = "ResultDir.";
   private static final String EXPIRES_PREFIX = "Expires.";
   private static final String RUN_INTERVAL_PREFIX = "RunInterval.";

   private static final String DEFAULT_EXPIRES  = "1";
   private static final String DEFAULT_RUN_INTERVAL = "5";

   private String resultDir;
   private long runInterval;
   private long expires;

   /*
    * PersistCleanupDaemon: Private constructor to be used by main() only.
    *
    * PARAMETERS: resultDir = Result directory, as extracted from
    *                         the configuration file.
    *             expires = Length of time (in hours) after which a stream
    *                       (.done or .inprog) is eligible for deletion.
    *             runInterval = Amount of time (in minutes) to wait between subsequent runs
    */
   private PersistCleanupDaemon(String resultDir, int expires, int runInterval)
   {
      this.resultDir = resultDir;

      // Timeout expiration is specified in hours (converted to milliseconds)
      this.expires = (long)expires * 60L * 60L * 1000L;

      // Run interval is in minutes (converted to milliseconds)
      this.runInterval = (long)runInterval * 60L * 1000L;
   }

   /*
    * run: Overridden run method for our thread.
    *
    * Each pass of this loop will process the entire resultDir
    * and delete any files in it with timeout >= expires.
    */
   public void run()
   {
      long sleepTime = runInterval;
      long nextTime  = System.currentTimeMillis();
      long currentTime = nextTime;

      while(true)
      {
         // The schedule is fixed-rate from the start time, so the time spent in process() is taken
         // off the next sleep. With a 5 minute interval and a 2 minute pass, the next sleep is 3
         // minutes. A pass longer than the interval gives a sleep of 0, and passes then run back
         // to back.
         nextTime += runInterval;
         sleepTime = nextTime - currentTime;
         if(sleepTime < 0)
         {
            sleepTime = 0;
         }

         try
         {
            Thread.sleep(sleepTime);
         }
         catch(Exception e)
         {
            // An interrupt is printed and the loop goes on, so interrupting does not stop the
            // thread.
            e.printStackTrace(System.out);
         }

         currentTime = System.currentTimeMillis();

         process();
      }
   }

   /*
    * Main work method.  Deletes expired streams in the specified directory.
    */
   private void process()
   {
      File rd = new File(resultDir);
      File[] resultFiles = rd.listFiles();
      if(resultFiles == null)
      {
         return;
      }

      int fileCount = resultFiles.length;
      for(int i = 0; i < fileCount; i++)
      {
         if(resultFiles[i].isFile() && (resultFiles[i].getName().endsWith(".done") || resultFiles[i].getName().endsWith(".inprog")))
         {
            // With expires of 1 hour, a file last modified at or before now minus 3,600,000 ms is
            // deleted.
            long timeoutMS = System.currentTimeMillis() - expires;

            if(resultFiles[i].lastModified() <= timeoutMS)
            {
               resultFiles[i].delete();
            }
         }
      }
   }


   public static void main(String[] arg)
   {

      String cfgFileName = null;
      final String USAGE = "Usage: java com.milavik.ecomm.persist.PersistCleanupDaemon cfgFileName  ";

      if(arg.length >= 1)
      {

         cfgFileName = arg[0];
         if(!(new File(cfgFileName).exists()))
         {
            System.out.println("Configuration file \"" + cfgFileName + "\" was not found!");
            System.out.println(USAGE);
            System.out.println("Unable to start.\n");
            System.exit(1);
         }

      }
      else
      {
         System.out.println("Configuration file was not specified!");
         System.out.println(USAGE);
         System.out.println("Unable to start.\n");
         System.exit(1);
      }

      FileInputStream fileInput = null;
      BufferedInputStream bufferedInput = null;

      try
      {
         Properties props = new Properties();

         fileInput = new FileInputStream(cfgFileName);
         bufferedInput = new BufferedInputStream(fileInput);
         props.load(bufferedInput);
         startCleanupDaemon(props);
      }
      catch(Exception e)
      {
         System.out.println("Loading the cleanup configuration file failed. ");
         e.printStackTrace(System.out);
         System.exit(1);
      }
      finally
      {
         try
         {
            // Closing the buffered stream also closes the FileInputStream under it.
            if(bufferedInput != null)
            {
               bufferedInput.close();
            }
         }
         catch(Exception e) { }
      }

   }

   /**
    * Uses the same numbering as the cron job: ResultDir.N, Expires.N in hours (default 1) and
    * RunInterval.N in minutes (default 5). A value that fails to parse throws to main, whose
    * System.exit also ends the threads already started for earlier entries.
    */
   private static void startCleanupDaemon(Properties cfg)
   {

      int index = 1;
      String dirName = (String) cfg.get(RESULT_DIR_PREFIX + index);
      while(dirName != null)
      {
         String expires = (String) cfg.get(EXPIRES_PREFIX + index);
         if(expires == null)
         {
            expires = DEFAULT_EXPIRES;
         }

         String interval = (String) cfg.get(RUN_INTERVAL_PREFIX + index);
         if(interval == null)
         {
            interval = DEFAULT_RUN_INTERVAL;
         }

         // This line is printed before the values are parsed, so it also appears for an entry that
         // then fails.
         System.out.println("Result files in " + dirName + " will be processed every " + interval +
                            " minutes. Documents are expired after " + expires + " hours.");

         int iInterval = (new Integer(interval)).intValue();
         int iExpires  = (new Integer(expires)).intValue();

         new Thread(new PersistCleanupDaemon(dirName, iExpires, iInterval)).start();

         index++;
         dirName = (String) cfg.get(RESULT_DIR_PREFIX + index);
      }
   }
}
