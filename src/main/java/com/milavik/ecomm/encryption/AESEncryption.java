package com.milavik.ecomm.encryption;

import com.milavik.ecomm.util.FrameworkLogger;

/**
 * This class provides specific methods utilized in AES encryption.
 */
public class AESEncryption extends BlockSymmetricEncryption {
	/** Version control header */
	@SuppressWarnings("unused")
	private static final String Header = "$Id$";

    /** Encryption type mode */
    private static final String ALG = "AES";
    
    /** Indicates valid key sizes for encryption */
    private static final int[] VALID_KEY_SIZES = {128, 192, 256};
    
    /** Default key size for encryption */
    private static final int DEF_KEY_SIZE = 128;
    
    /**
     * Constructs an AESEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating an AES key.
     * It should not be a denser representation, for example, it should NOT be base-64 encoded.  It
     * should simply be digits.  This method will call getBytes() on the key and use the resulting
     * array of bytes to create the key.
     */
    public AESEncryption(String encryptionKey) {
        super(encryptionKey);
    }
    
    /**
     * Constructs an AESEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating an AES key.
     * It should not be a denser representation, for example, it should NOT be base-64 encoded.  It
     * should simply be digits.  This method will call getBytes() on the key and use the resulting
     * array of bytes to create the key.
     * @param keySize int representing the size of the key to create (in bits). If a valid key
     * length (128, 192 or 256) is not given, the default key length, 128, will be used.
     */
    public AESEncryption(String encryptionKey, int keySize) {
        super(encryptionKey, keySize);
    }
    
    /**
     * Constructs an AESEncryption instance.
     * @param keyData byte[] containing a key to use to encrypt
     * <strong>Not to be published; this is more of a private method for internal use.</strong>
     */
    public AESEncryption(byte[] keyData) {
        super(keyData);
    }
    
    /**
     * Constructs an AESEncryption instance specifying the encryption key, size, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param keySize int representing the size of the key to create (in bits). If a valid key
     * length (128, 192 or 256) is not given, the default key length, 128, will be used.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It should be 16 bytes in length.  If it is not 16 bytes on either encryption or decryption,
     * it will not work.
     */
    public AESEncryption(String encryptionKey, int keySize, int cipherMode, byte[] iv) {
        // The parent clones the IV. For CBC it must be 16 bytes, the AES block size.
        super(encryptionKey, keySize, cipherMode, iv);
    }
    
    /**
     * Constructs an AESEncryption instance specifying the encryption key, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It should be 16 bytes in length.  If it is not 16 bytes on either encryption or decryption,
     * it will not work.
     */
    public AESEncryption(String encryptionKey, int cipherMode, byte[] iv) {
        super(encryptionKey, cipherMode, iv);
    }
    
    /**
     * Constructs an AESEncryption instance specifying the key bytes, cipher mode
     * and IV.
     * @param keyData byte[] containing the key data to used to create the key..
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It should be 16 bytes in length.  If it is not 16 bytes on either encryption or decryption,
     * it will not work.
     */
    public AESEncryption(byte[] keyData, int cipherMode, byte[] iv) {
        super(keyData, cipherMode, iv);
    }
    
    /**
     * Returns the constant used to identify the encryption algorithm to be used for 
     * encryption/decryption.
     * @return String containing constant used to identify encryption algorithm
     */
    @Override
    protected String getAlgorithm() {
        // This name starts the transformation string and is also the SecretKeySpec algorithm, so
        // it must be a JCA name. With ECB it gives "AES/ECB/PKCS5Padding".
        return AESEncryption.ALG;
    }
    
    /**
     * Allows different classes to specify what their default key size is.
     * @return int defining the default supported key size.
     */
    @Override
    protected int getDefaultKeySize() {
        // The constructor that takes no key size stores this value without calling
        // validateKeySize, so it must already be one of VALID_KEY_SIZES.
        return DEF_KEY_SIZE;
    }
    
    /**
     * validates the key size. Allows different classes to restrict what key sizes can be passed
     * as parameters. Also, implementers of this method should reset the keySize member defined by
     * parent.
     * @param keySize int containing the key size.
     */
    @Override
    protected void validateKeySize(int keySize) {
        // Only exact matches are accepted. 256 is kept, but 200 is not rounded to a nearby size.
        for(int n = 0; n < VALID_KEY_SIZES.length; n++) {
            if(keySize == VALID_KEY_SIZES[n]) {
                this.keySize = keySize;
                break;
            }
        }
        // The loop leaves keySize untouched when nothing matches. The fallback therefore fires
        // only while the field still holds -1, and a field that already holds a size keeps it.
        if(this.keySize == -1) {
            // An invalid size is logged and replaced instead of thrown, so construction still
            // succeeds, with 128 bits.
            FrameworkLogger.println("AESEncryption - Warning: " + keySize + " is not a valid AES key size; using the default of " + AESEncryption.DEF_KEY_SIZE);
            this.keySize = AESEncryption.DEF_KEY_SIZE;
        }
    }    
}
