package com.milavik.ecomm.encryption;

/**
 * This class provides specific methods utilized in Blowfish encryption.
 */
public class BlowfishEncryption extends BlockSymmetricEncryption {

	/** Version control header */
	@SuppressWarnings("unused")
	private static final String Header = "$Id$";

    /** Encryption type mode. */
    private static final String ALG = "Blowfish";
    
    /** Indicates the default key size for encryption. */
    private static final int DEFAULT_KEY_SIZE = 128;
    
    /** Indicates the minimum key size for encryption. */
    private static final int MIN_KEY_SIZE = 32;
    
    /** Indicates the maximum key size for encryption. */
    private static final int MAX_KEY_SIZE = 448;
    
    /**
     * Constructs an BlowfishEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating a Blowfish key.
     * It should not be a denser representation, for example, it should NOT be base-64 encoded.  It
     * should simply be digits.  This method will call getBytes() on the key and use the resulting
     * array of bytes to create the key.
     */
    public BlowfishEncryption(String encryptionKey) {
        super(encryptionKey);
    }
    
    /**
     * Constructs an BlowfishEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating a Blowfish key.
     * It should not be a denser representation, for example, it should NOT be base-64 encoded.  It
     * should simply be digits.  This method will call getBytes() on the key and use the resulting
     * array of bytes to create the key.
     * @param keySize int representing the size of the key to create (in bits).  The key size is
     * rounded up to a multiple of 8, then limited to the range 32 to 448.
     */
    public BlowfishEncryption(String encryptionKey, int keySize) {
        super(encryptionKey, keySize);
    }
    
    /**
     * Constructs an BlowfishEncryption instance.
     * @param keyData byte[] containing a key to use to encrypt
     * <strong>Not to be published; this is more of a private method for internal use.</strong>
     */
    public BlowfishEncryption(byte[] keyData) {
        super(keyData);
    }
    
    /**
     * Constructs an BlowfishEncryption instance specifying the encryption key, size, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param keySize int representing the size of the key to create (in bits).  The key size is
     * rounded up to a multiple of 8, then limited to the range 32 to 448.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for Blowfish is 8 bytes.  If it is not 8
     * bytes on either encryption or decryption, it will not work.
     */
    public BlowfishEncryption(String encryptionKey, int keySize, int cipherMode, byte[] iv) {
        // For CBC the IV must be 8 bytes, the Blowfish block size.
        super(encryptionKey, keySize, cipherMode, iv);
    }    

    /**
     * Constructs an BlowfishEncryption instance specifying the encryption key, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for Blowfish is 8 bytes.  If it is not 8
     * bytes on either encryption or decryption, it will not work.
     */
    public BlowfishEncryption(String encryptionKey, int cipherMode, byte[] iv) {
        super(encryptionKey, cipherMode, iv);
    }

    /**
     * Constructs an BlowfishEncryption instance specifying the key bytes, cipher mode
     * and IV.
     * @param keyData byte[] containing the key data to used to create the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * It must be 8 bytes in length because the Block size for Blowfish is 8 bytes.  If it is not 8
     * bytes on either encryption or decryption, it will not work.
     */
    public BlowfishEncryption(byte[] keyData, int cipherMode, byte[] iv) {
        super(keyData, cipherMode, iv);
    }

    /**
     * Returns the constant used to identify the encryption algorithm to be used for 
     * encryption/ decryption.
     * @return String containing constant used to identify encryption algorithm.
     */
    @Override
    protected String getAlgorithm() {
        // This name prefixes the mode string, for example "Blowfish/CBC/PKCS5Padding", and is also
        // the SecretKeySpec algorithm.
        return BlowfishEncryption.ALG;
    }
    
    /**
     * Allows different classes to specify what their default key size is.
     * @return int defining the default supported key size.
     */
    @Override
    protected int getDefaultKeySize() {
        // The constructor without a key size stores this value unvalidated. 128 is a multiple of 8
        // within 32..448, so it equals what validation would produce.
        return DEFAULT_KEY_SIZE;
    }
    
    /**
     * Validates the key size.
     * @param keySize int containing the key size to validate.  The key size for blowfish
     *  must be a multiple of 8.
     */
    @Override
    protected void validateKeySize(int keySize) {
        // The size is rounded up to whole bytes and then clamped to 32..448. For example, 100
        // gives 104; 20 rounds to 24 and is raised to 32; 500 rounds to 504 and is cut to 448.
        int mod = keySize % 8;
        int quo = keySize/8;
        int tmpSize;
        if(mod == 0) {
            tmpSize = keySize;
        } else {
            // For negative input, Java's remainder is negative and division truncates toward zero.
            // So -5 gives quo 0, tmpSize becomes 8, and the clamp then raises it to 32.
            tmpSize = (quo+1)*8;
        }
        // Unlike AES and DESede, every input ends up in range here, so keySize is always
        // reassigned and no warning is logged.
        if(tmpSize < MIN_KEY_SIZE) {
            this.keySize = MIN_KEY_SIZE;
        } else if(tmpSize > MAX_KEY_SIZE) {
            this.keySize = MAX_KEY_SIZE;
        } else {
            this.keySize = tmpSize;
        }
    }
}
