package com.milavik.ecomm.util;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Log messages flush to disk
 * @see PrintWriter
 */
public class ECommLogFileWriter extends PrintWriter 
  {
  //.-------------------------------------------------- Class Data Members

  /** CVS Revision Info. */
  public static final String Header = "$Header:   //vcs01.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/ECommLogFileWriter.java   1.4   18 Jun 2003 15:16:30   user01  $";

  
  //.-------------------------------------------------- Object Methods

  /**
   * Constructor
   * @param out Output Stream
   */ 
  public ECommLogFileWriter(OutputStream out) {
    // Created without autoflush; println(String) below flushes itself, while other print methods
    // stay buffered until flush or close.
    super(out);
  }
  
  /**
   * Flushes to disk after printing message
   * @param aString Message to log
   */
  public void println(String aString) {
    // Print the message
    super.println(aString);
    // Now flush it to disk
    flush();
  }
  
} // ECommLogFileWriter
