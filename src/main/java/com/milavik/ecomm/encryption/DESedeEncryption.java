package com.milavik.ecomm.encryption;

import com.milavik.ecomm.util.FrameworkLogger;

/**
 * This class provides specific methods utilized in DESede encryption.
 */
public class DESedeEncryption extends BlockSymmetricEncryption {
    
	/** Version control header */
	@SuppressWarnings("unused")
	private static final String Header = "$Id$";

    /** Encryption type mode. */
    private static final String ALG = "DESede";
    
    /** Indicates valid key sizes for encryption. */
    private static final int[] VALID_KEY_SIZES = {112, 168};
    
    /** Default key size for encryption. */
    private static final int DEF_KEY_SIZE = 112;
    
    /**
     * Constructs a DESedeEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating an
     * instance.  It should not be a denser representation, for example, it should NOT be base-64
     * encoded.  It should simply be digits.  This method will call getBytes()
     * on the key and use the resulting array of bytes to create the key.
     */
    public DESedeEncryption(String encryptionKey) {
        super(encryptionKey);
    }
    
    /**
     * Constructs a DESedeEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating an instance.
     * It should not be a denser representation, for example, it should NOT be base-64 encoded.  It
     * should simply be digits.  This method will call getBytes() on the key and use the resulting
     * array of bytes to create the key.
     * @param keySize int representing the size of the key to create (in bits).  128 maps to 112
     * bits and 192 maps to 168 bits; otherwise the default key length, 112 bits, will be used.
     */
    public DESedeEncryption(String encryptionKey, int keySize) {
        super(encryptionKey, keySize);
    }
    
    /**
     * Constructs a DESedeEncryption instance.
     * @param keyData byte[] containing a key to use to encrypt
     * <strong>Not to be published; this is more of a private method for internal use.</strong>
     */
    public DESedeEncryption(byte[] keyData) {
        super(keyData);
    }
    
    /**
     * Constructs an DESedeEncryption instance specifying the encryption key, size, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param keySize int representing the size of the key to create (in bits).  128 maps to 112
     * bits and 192 maps to 168 bits; otherwise the default key length, 112 bits, will be used.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for DESede is 8 bytes.  If it is not 8
     * bytes on either encryption or decryption, it will not work.
     */
    public DESedeEncryption(String encryptionKey, int keySize, int cipherMode, byte[] iv) {
        // For CBC the IV must be 8 bytes, the DESede block size.
        super(encryptionKey, keySize, cipherMode, iv);
    }
    
    /**
     * Constructs an DESedeEncryption instance specifying the encryption key, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for DESede is 8 bytes.  If it is not 8
     * bytes on either encryption or decryption, it will not work.
     */
    public DESedeEncryption(String encryptionKey, int cipherMode, byte[] iv) {
        super(encryptionKey, cipherMode, iv);
    }
    
    /**
     * Constructs an DESedeEncryption instance specifying the key bytes, cipher mode
     * and IV.
     * @param keyData byte[] containing the key data to used to create the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for DESede is 8 bytes.  If it is not 8
     * bytes on either encryption or decryption, it will not work.
     */
    public DESedeEncryption(byte[] keyData, int cipherMode, byte[] iv) {
        super(keyData, cipherMode, iv);
    }
    
    /**
     * Returns the constant used to identify the encryption algorithm to be used for 
     * encryption/ decryption.
     * @return String containing constant used to identify encryption algorithm.
     */
    @Override
    protected String getAlgorithm() {
        return DESedeEncryption.ALG;
    }
    
    /**
     * Allows different classes to specify what their default key size is.
     * @return int defining the default supported key size.
     */
    @Override
    protected int getDefaultKeySize() {
        // The constructor without a key size stores this value directly. 112 is an effective size,
        // not a 128/192 request, and validateKeySize does not recognise it as input.
        return DESedeEncryption.DEF_KEY_SIZE;
    }
    
    /**
     * validates the key size. Allows different classes to restrict what key sizes can be passed
     * as parameters. Also, implementers of this method should reset the keySize member defined by
     * parent.
     * @param keySize int containing the key size.
     */
    @Override
    protected void validateKeySize(int keySize) {
        // The method accepts a 128 or 192 bit request and stores the effective DESede strength:
        // 128 becomes 112 and 192 becomes 168. Passing 112 or 168 directly matches neither branch.
        if(keySize == 128) {
            this.keySize = DESedeEncryption.VALID_KEY_SIZES[0];
        }
        else if(keySize == 192) {
            this.keySize = DESedeEncryption.VALID_KEY_SIZES[1];
        }
        
        // Only a keySize still at -1 falls back to 112. An unmatched size leaves the field
        // untouched, so any earlier value would survive.
        if(this.keySize == -1) {
            // An invalid size is logged and replaced rather than thrown. For example, 256 ends up
            // as 112.
            FrameworkLogger.println("DESedeEncryption - Warning: " + keySize + " is not a valid DESede key size; using the default of " + DESedeEncryption.DEF_KEY_SIZE);
            this.keySize = DESedeEncryption.DEF_KEY_SIZE;
        }
    } 
}
