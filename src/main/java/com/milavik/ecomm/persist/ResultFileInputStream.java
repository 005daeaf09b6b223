/*
 * FileInputStream over <uid>.done that can parse the header ResultFileOutputStream writes (4-byte
 * magic, version byte, 16-byte IV) and can delete the file when closed. PersistenceUtils calls
 * readStreamHeader before handing the stream to a cipher, and sets delete-on-close before
 * returning it.
 */
package com.milavik.ecomm.persist;

import com.milavik.ecomm.util.FrameworkLogger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

final class ResultFileInputStream extends FileInputStream {

   private final static String HEADER =
   "%PID%";

   private File done;
   private boolean deleteFile;
   private boolean closed;
   private int magic = -1;
   private int version = -1;
   private byte[] iv;

   ResultFileInputStream(String uid, String dir)
      throws FileNotFoundException {

      super(dir + "/" + uid + ".done");
      done = new File(dir + "/" + uid + ".done");

   }

   void setDeleteOnClose(boolean deleteOnClose) {

      deleteFile = deleteOnClose;

   }

   boolean readStreamHeader() {

      try {

         magic = readMagic();
         // On a mismatch the magic bytes are already consumed, which is why the caller reopens the
         // file.
         if(magic != PersistenceUtils.MAGIC) {

            return false;

         }

         version = read();
         iv = new byte[16];
         read(iv);

         return true;

      }
      catch(Exception e) {

         FrameworkLogger.println("Error reading persistence file stream header.");
         e.printStackTrace();
         return false;

      }

   }

   byte[] getIV() {

      return iv;

   }

   int getVersion() {

      return version;

   }

   public void close()
      throws IOException {

      super.close();
      // The file is deleted only after its handle is closed.
      if(deleteFile) {

         done.delete();

      }

      closed = true;

   }

   protected void finalize()
      throws Throwable {

      super.finalize();

      if(!closed) {

         close();

      }

   }

   private int readMagic()
      throws IOException {

      int b1 = read();
      int b2 = read();
      int b3 = read();
      int b4 = read();

      // read returns -1 at end of file, and OR-ing the four values is negative if any one is, as
      // with a two-byte file.
      if((b1 | b2 | b3 | b4) < 0) {

         throw new EOFException();

      }

      // Big-endian: the first byte read becomes the highest-order byte.
      return ((b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0));

   }

}
