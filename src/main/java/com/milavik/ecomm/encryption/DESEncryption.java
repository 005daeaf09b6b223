package com.milavik.ecomm.encryption;

import com.milavik.ecomm.error.DSTException;

/**
 * This class provides information related to an DES encryption object, for the purpose of encrypting.
 */
public class DESEncryption extends BlockSymmetricEncryption {
    /** Current header for Source Control. */
    static final public String Header = "$Id$";

    /** String value for "DES" Algorithm. */
    private static final String ALG = "DES";

    /**
     * This constructor sets the encryption key set. 
     * @param inkey1 String representing key 1.
     */
    public DESEncryption(String inkey1) {
        super(inkey1);       
    }
    
    /**
    * This constructor sets the encryption key set. 
    * @param inkey1 String representing key 1.
    * @param inkey2 String representing key 2.
    */
    public DESEncryption(String inkey1, String inkey2) {
        // The parts are joined with no separator, so ("ab","cd") and ("a","bcd") produce the same
        // key string.
        super(inkey1 + inkey2);
    }
    
    /**
     * This constructor sets the encryption key set. 
     * @param inkey1 String representing key 1.
     * @param inkey2 String representing key 2.
     * @param inkey3 String representing key 3.
     */
    public DESEncryption(String inkey1, String inkey2, String inkey3) {
        super(inkey1 + inkey2 + inkey3);
    }
    
    /**
     * This constructor sets the encryption key set. 
     * @param keyData byte[] that represents the key data to use when creating an key.
     * <strong>Not to be published; this is more of a private method for internal use.</strong>
     */
    public DESEncryption(byte[] keyData) {
        super(keyData);
    }
    
    /**
     * Constructs an DESEncryption instance specifying the encryption key, cipher mode
     * and IV.
     * @param inkey1 String containing the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for DES is 8 bytes.
     * If it is not long enough on either encryption or decryption, it will not work.
     */    
    public DESEncryption(String inkey1, int cipherMode, byte[] iv) {
        // On this path keySize comes from getDefaultKeySize, which is -1. For CBC the IV must be 8
        // bytes.
        super(inkey1, cipherMode, iv);
    }    
    
    /**
     * Constructs an DESEncryption instance specifying the key bytes, cipher mode
     * and IV.
     * @param keyData byte[] containing the key data to used to create the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for DES is 8 bytes.
     * If it is not long enough on either encryption or decryption, it will not work.
     */    
    public DESEncryption(byte[] keyData, int cipherMode, byte[] iv) {
        super(keyData, cipherMode, iv);
    }

    /**
     * Returns the constant used to identify the encryption algorithm to be used for 
     * encryption/ decryption.
     * @return String containing constant used to identify encryption algorithm.
     */
     @Override
     protected String getAlgorithm() {
         return DESEncryption.ALG;
     }     
     
     /**
      * Key size validation; DES does not use a configurable key size.
      * @param keySize int containing the key size
      */
     @Override
     protected void validateKeySize(int keySize) {
         // Not used by this subclass.
     }
     
     /**
      * Allows different classes to specify what their default key size is.
      * @return int defining the default supported key size.
      */
     @Override
     protected int getDefaultKeySize() {
         // DES has no selectable size, so -1 is returned. The constructor taking a String, a
         // cipher mode and an IV stores this -1 directly as keySize.
         return -1;
     }
     
    /**
     * This method is used to encrypt a given string buffer.
     * @param buffer StringBuffer containing buffer to encrypt.
     * @return byte[] containing encrypted buffer.
     */
    public byte[] encrypt(StringBuffer buffer) throws DSTException {
        // getBytes() uses the platform default charset, so both encrypting and decrypting sides
        // must share that charset.
        return encryptByteArray(buffer.toString().getBytes());
    }

    /**
     * This method is used to encrypt a given byte array.
     * @param buffer byte[] containing buffer to encrypt.
     * @return byte[] containing encrypted buffer.
     */
    public byte[] encryptByteArray(byte[] buffer) throws DSTException {
        try {
            // Any failure, including the unchecked exception for a missing CBC IV, is turned into
            // DSTException code 3.
            return super.encrypt(buffer);
        } catch (Exception e) {
            // The trace is printed before wrapping because the DSTException built below keeps only
            // the message, not the original exception.
            e.printStackTrace();
            //create new DST exception
            throw new DSTException(3, "Unknown Exception: " + e.getMessage());
        }
    }

    /**
     * This method is used to encrypt a given String.
     * @param buffer String containing buffer to encrypt.
     * @return String containing encrypted buffer.
     */
    @Override
    public String encryptString(String buffer) throws DSTException {
        try {
            return super.encryptString(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            //create new DST exception
            throw new DSTException(3, "Unknown Exception: " + e.getMessage());
        }
    }

    /**
     * This method is used to decrypt a given file and return a String.
     * @param filename String containing the name of the file to decrypt.
     * @return String containing the decrypted data.
     */
    public String decrypt(String filename) throws DSTException {
        byte[] clear = decryptFile(filename);
        // Decoding uses the platform default charset. It matches encrypt(StringBuffer) only when
        // both sides have the same default.
        return new String(clear);
    }

    /**
     * This method is used to decrypt a given file and return a byte[].
     * @param filename String containing the name of the file to decrypt.
     * @return byte[] containing the decrypted data.
     */
    @Override
    public byte[] decryptFile(String filename) throws DSTException {
        try {
            return super.decryptFile(filename);
        } catch (Exception ex) {
            ex.printStackTrace();
            //create new DST exception
            throw new DSTException(3, "Unknown Exception: " + ex.getMessage());
        }
    }

    /**
     * This method is used to decrypt a given buffer.
     * @param crypt byte[] containing buffer to decrypt.
     * @return byte[] containing clear buffer.
     */
    public byte[] decryptByteArray(byte[] crypt) throws DSTException {
        try {
            return super.decrypt(crypt);
        } catch (Exception ex) {
            ex.printStackTrace();
            //create new DST exception
            throw new DSTException(3, "Unknown Exception: " + ex.getMessage());
        }
    }

    /**
     * This method is used to decrypt a given String and return a String.
     * @param buffer String containing buffer to decrypt.
     * @return String containing decrypted buffer.
     */
    @Override
    public String decryptString(String buffer) throws DSTException {
        try {
            // Unlike the other wrappers, this one passes the message on without the "Unknown
            // Exception: " prefix.
            return super.decryptString(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            //create new DST exception
            throw new DSTException(3, e.getMessage());
        }
    }
}
