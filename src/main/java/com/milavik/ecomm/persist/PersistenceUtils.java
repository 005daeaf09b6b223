/*
 * Static helpers that store and load encrypted result files named by a UID inside a directory
 * found by alias in JVMGlobalProperties. Writers go through getResultFileOutStream, which wraps a
 * ResultFileOutputStream (header first, .inprog renamed to .done on close) in an AES cipher stream
 * built from the UID, VERSION and a random IV. Readers go through getResultFileInStream, which
 * opens the .done file, reads its header and picks the matching AES setup. writeResultObject and
 * getResultObject add Java serialization on top of these streams.
 */
package com.milavik.ecomm.persist;

import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.Utilities;
import com.milavik.ecomm.encryption.AESEncryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

public final class PersistenceUtils {
	
   private final static String HEADER =
   "%PID%";
   
   private static final int BUFFER_SIZE = 2048;
   
   static final String DONE_EXT = ".done";
   static final String INPROG_EXT = ".inprog";
   static final String ALIAS_PREFIX = "ResultDir.";
   /**
    * First four bytes of each file ResultFileOutputStream writes; ResultFileInputStream compares
    * its header with this to tell headed files from older headerless ones.
    */
   static final int MAGIC = 448585456;
   /**
    * Written as one byte after MAGIC; the reader passes this constant, not the byte read from the
    * file, to AESEncryption.
    */
   static final int VERSION = 1;
   
   private PersistenceUtils() {
   }
   
   public static String createUID() {
	   
	   // Only the first "$"-delimited token of the generated id is kept.
	   StringTokenizer tok = new StringTokenizer(Utilities.generateTIDX(), "$");
	   return tok.nextToken();
	   
   }
   
   public static String getResultDir(String locationAlias)
      throws Exception {

      String dir = JVMGlobalProperties.getProperty(ALIAS_PREFIX + locationAlias);
      if(dir == null) {

         throw new Exception("ResultDir." + locationAlias + " is not defined in the JVMGlobalProperties file.");

      }

      return dir;

   }
   
   public static boolean isResultFileDone(String uid, String resultDirAlias)
      throws Exception {

      String resultDir = getResultDir(resultDirAlias);

      File done = new File(resultDir + "/" + uid + DONE_EXT);
      return done.exists();

   }

   public static InputStream getResultFileInStream(String uid, String resultDirAlias, boolean deleteOnClose)
      throws Exception {

      ResultFileInputStream rfis = null;
      try {

         String resultDir = getResultDir(resultDirAlias);
         rfis = new ResultFileInputStream(uid, resultDir);
         // A matching magic means the header (4 magic bytes, 1 version byte, 16 IV bytes) has been
         // consumed, so the cipher sees only the payload.
         if(rfis.readStreamHeader()) {

            rfis.setDeleteOnClose(deleteOnClose);
            AESEncryption aes = new AESEncryption(uid, VERSION, rfis.getIV());
            return aes.getCipherInputStream(rfis);

         }
         else {

            // Old file that does not have an encryption header
            rfis.close();
            // A failed magic check has already consumed up to four bytes, so the file is reopened
            // from its start and decrypted with the UID-only AESEncryption constructor.
            rfis = new ResultFileInputStream(uid, resultDir);
            rfis.setDeleteOnClose(deleteOnClose);
            AESEncryption aes = new AESEncryption(uid);
            return aes.getCipherInputStream(rfis);

         }

      }
      catch(FileNotFoundException e) {

         // A missing .done file, for example one still named .inprog or already deleted, yields
         // null; an undefined alias and other failures still propagate.
         return null;

      }

   }
   
   public static OutputStream getResultFileOutStream(String uid, String resultDirAlias)
      throws Exception {

      String resultDir = getResultDir(resultDirAlias);

      // These bytes are both written into the file header and given to the cipher, so the reader
      // can rebuild the same cipher from the file.
      byte[] iv = Utilities.generateRandomString(16).getBytes();

      ResultFileOutputStream rfos = new ResultFileOutputStream(uid, resultDir, iv);
      AESEncryption aes = new AESEncryption(uid, VERSION, iv);
      return aes.getCipherOutputStream(rfos);

   }
   
   public static Serializable getResultObject(String uid, String resultDirAlias, boolean deleteOnClose)
      throws Exception {

      InputStream is = null;

      try {

         is = getResultFileInStream(uid, resultDirAlias, deleteOnClose);
         if(is == null) {

            return null;

         }
         else {

            return deserializeObject(is);

         }

      }
      finally {

         if(is != null) {

            is.close();

         }

      }

   }
   
   public static void writeResultObject(String uid, String resultDirAlias, Serializable obj)
      throws Exception {

      ObjectOutputStream oos = null;
      OutputStream os = null;

      try {

         os = getResultFileOutStream(uid, resultDirAlias);
         // A new ObjectOutputStream is built unless the cipher stream already is one.
         if(os instanceof ObjectOutputStream) {

            oos = (ObjectOutputStream)os;

         }
         else {

            oos = new ObjectOutputStream(os);

         }

         oos.writeObject(obj);
         oos.flush();

      }
      finally {

         // Readers look only for .done, which appears only when the underlying
         // ResultFileOutputStream is closed and renames its .inprog file.
         if(oos != null) {

            oos.close();

         }

         if(os != null) {

            os.close();

         }

      }

   }
   
   public static boolean deleteResultFile(String uid, String resultDirAlias)
      throws Exception {

      String resultDir = getResultDir(resultDirAlias);

      // Only the .done file is targeted; an unfinished .inprog file with the same UID is left
      // alone, and false comes back when nothing was deleted.
      File done = new File(resultDir + "/" + uid + DONE_EXT);
      return done.delete();

   }
   
   public static byte[] serializeObject(Serializable obj)
      throws Exception {

      ByteArrayOutputStream baos  = null;
      ObjectOutputStream    oos   = null;

      try {

          baos = new ByteArrayOutputStream(BUFFER_SIZE);
          oos  = new ObjectOutputStream(baos);

          oos.writeObject(obj);
          oos.flush();
          oos.reset();

          return baos.toByteArray();
      }
      finally {

         if(baos != null) {
            baos.close();
         }
         if(oos != null) {
            oos.close();
         }
       
      }

   }
   
   public static Serializable deserializeObject(InputStream is)
      throws Exception {

      ObjectInputStream ois = null;

      // The stream is not closed here; getResultObject closes it in its finally block.
      if(is instanceof ObjectInputStream) {

         ois = (ObjectInputStream)is;            
                         
      }
      else {

         ois = new ObjectInputStream(is);

      }

      return (Serializable)ois.readObject();

   }
   

}
