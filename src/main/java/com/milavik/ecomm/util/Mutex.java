package com.milavik.ecomm.util;

import com.milavik.ecomm.JVMGlobalProperties;

import java.io.File;
import java.io.IOException;

/**
 * This class implements a file-based mutex.
 */
public class Mutex
{
  public static final String Header = "$Header:   //archive.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/Mutex.java   1.11   18 Jun 2003 15:15:56   user01  $";
  private boolean locked = false;
  private java.io.File file;

  /**
   * Creates an uninitialized mutex
   * @param name the fully qualified filename to use for the mutex
   */
  public Mutex(String name)
  {
    file = new java.io.File(name);
  }

  /**
   * Tries to lock the mutex with the specified timeouts
   * @param wait the length of time (in milliseconds) to wait for the mutex
   * @param interval the length of time (in milliseconds) to sleep between attempts to lock the mutex
   * @exception java.io.IOException Indicates an error occurred accessing the file
   * @return a boolean indicating whether the mutex was locked
   */
  public boolean lock(long wait, long interval) throws java.io.IOException
  {
    long startTime = java.lang.System.currentTimeMillis();

    // createNewFile succeeds only if the file did not already exist, so one caller at a time holds
    // the lock. The result is kept for unlock.
    while (!(locked = file.createNewFile()))
    {
      long elapsedTime = java.lang.System.currentTimeMillis() - startTime;

      // A wait of zero or less makes exactly one attempt.
      if (elapsedTime >= wait)
      {
        break;
      }

      // Sleep before trying again
      try
      {
       // The sleep is capped at the remaining time. For example, with wait 2500, interval 1000 and
       // elapsed 2000, it sleeps 500.
       if (wait - elapsedTime < interval)
       {
         java.lang.Thread.sleep(wait - elapsedTime);
       }
       else
       {
         java.lang.Thread.sleep(interval);
       }
      }
      catch (java.lang.InterruptedException ie) { }
    }

    return locked;
  }

  /**
   * Tries to lock the mutex with the specified timeouts
   * @param wait the length of time (in milliseconds) to wait for the mutex
   * @exception java.io.IOException Indicates an error occurred accessing the file
   * @return a boolean indicating whether the mutex was locked
   */
  public boolean lock(long wait) throws java.io.IOException
  {
    return lock(wait, 1000L);
  }

  /**
   * Tries to lock the mutex with the specified timeouts
   * @exception java.io.IOException Indicates an error occurred accessing the file
   * @return a boolean indicating whether the mutex was locked
   */
  public boolean lock() throws java.io.IOException
  {
    String maxWaitVal = JVMGlobalProperties.getProperty(
      "maxLockWait");
    long maxWait = 0;

    try
    {
      // The property is in seconds. Missing, non-numeric, zero or negative values fall back to
      // 120000 ms, while "30" gives 30000 ms.
      maxWait = Integer.parseInt(maxWaitVal);
    }
    catch (NumberFormatException nfe1) { }

    if (maxWait < 1L)
    {
      // Use a default timeout of 2 minutes
      maxWait = 2 * 60L * 1000L;
    }
    else
    {
      // Timeout value specified in seconds
      maxWait *= 1000L;
    }

    return lock(maxWait, 1000L);
  }

  /**
   * Unlocks the file if it was locked.
   * @return a boolean indicating whether the mutex was unlocked by this call
   */
  public boolean unlock()
  {
    boolean unlocked;

    // Only a file this instance created is deleted, so an unlocked instance never removes another
    // holder's lock file.
    if (locked)
    {
      // If delete fails, locked stays true so a later unlock can retry.
      locked = !file.delete();
      unlocked = !locked;
    }
    else
    {
      unlocked = false;
    }

    return unlocked;
  }

  /**
   * Returns a string representation of the mutex
   */
  @Override
  public String toString()
  {
    return file.getAbsolutePath();
  }

  /**
   * If the object is garbage collected, attempt to unlock it
   */
  @Override
  protected void finalize()
  {
    // This runs only if and when the collector finalizes the object, so a forgotten lock file may
    // persist for a long time.
    unlock();
  }

}
