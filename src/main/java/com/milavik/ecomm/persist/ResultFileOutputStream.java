/*
 * FileOutputStream that writes a result to <uid>.inprog, starting with a header of four magic
 * bytes, a version byte and the given IV, and renames the file to <uid>.done on close so readers
 * only find finished files.
 */
package com.milavik.ecomm.persist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class ResultFileOutputStream extends FileOutputStream
{

   private final static String HEADER =
	      "$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/ResultFileOutputStream.java   1.0   14 Jan 2004 09:46:10   user01  $";

   private String dir;
   private String uid;
   private File inprog;
   boolean closed;

   ResultFileOutputStream(String uid, String dir, byte[] iv)
      throws FileNotFoundException {

      super(dir + "/" + uid + ".inprog");
      inprog = new File(dir + "/" + uid + ".inprog");
      this.dir = dir;
      this.uid = uid;

      // Header write failures are rethrown unchecked because the constructor declares only
      // FileNotFoundException.
      try {

         writeMagic();
         write(PersistenceUtils.VERSION);
         write(iv);

      }
      catch(IOException e) {

         e.printStackTrace();
         throw new RuntimeException("Failed to write EComm persistence stream header.");

      }

   }

   public void close()
      throws IOException {

      super.close();
      inprog.renameTo(new File(dir + "/" + uid + ".done"));
      closed = true;

   }

   protected void finalize()
      throws Throwable {

      super.finalize();

      if(!closed) {

         close();

      }

   }

   /**
    * ResultFileInputStream.readMagic rebuilds these four bytes big-endian and compares the value
    * with PersistenceUtils.MAGIC.
    */
   private void writeMagic()
      throws IOException {

      write(26);
      write(188);
      write(222);
      write(240);

   }

}
