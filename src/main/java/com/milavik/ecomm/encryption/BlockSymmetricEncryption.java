package com.milavik.ecomm.encryption;

import com.milavik.ecomm.util.FrameworkLogger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides specific methods utilized in Block Symmetric encryption.
 */
public abstract class BlockSymmetricEncryption extends SymmetricEncryption {
    private static final String HEADER = "$Id$";

	/** This constant identifies the ECB Cipher Mode */
    public static final int ECB_CIPHER_MODE = 0;
    
    /** This constant identifies the CBC Cipher Mode */
    public static final int CBC_CIPHER_MODE = 1;
    
    /** String representations of block encryption cipher modes allowed */
    static final String[] CIPHER_MODES = {"ECB", "CBC"};

    /** Cipher separator */
    protected static final String CIPHER_SEP = "/";
    
    /** Default cipher mode */
    protected static final int DEFAULT_CIPHER_MODE = ECB_CIPHER_MODE;
    
    /** Holds the Cipher mode to use.
     * @see #setCipherMode
     * @see #getCipherMode
     */
    private int cipherMode = DEFAULT_CIPHER_MODE;
    
    /** This array hold the Initialization Vector to use for CBC block ciphers
     * when creating an instance of ChiperMode. This is not required by block
     * ciphers in ECB mode.
     */
    protected byte[] iv;
    
    /**
     * Default constructor for BlockSymmetricEncryption.
     */
    public BlockSymmetricEncryption() {
        super();
    }

    /**
    * Constructs a BlockSymmetricEncryption instance.
    * @param encryptionKey A String that represents the key data to use when creating an instance
    * of a Block Symmetric cipher.  It should not be a denser representation, for example, it should
    * NOT be base-64 encoded.  It should simply be digits.
	* This method will call getBytes() on the key and use the resulting array of bytes to create the
	* key.
    */
    public BlockSymmetricEncryption(String encryptionKey) {
        super(encryptionKey);
    }
    
    /**
     * Constructs a BlockSymmetricEncryption instance.
     * @param encryptionKey A String that represents the key data to use when creating a key.
     * It should not be a denser representation, for example, it should NOT be base-64 encoded.  It
     * should simply be digits.  This method will call getBytes() on the key and use the resulting
     * array of bytes to create the key.
     * @param keySize int representing the size of the key to create (in bits).
     * @see validateKeySize
     */
    public BlockSymmetricEncryption(String encryptionKey, int keySize) {
        super(encryptionKey, keySize);
    }
    
    /**
     * Constructs a BlockSymmetricEncryption instance.
     * @param keyData byte[] containing a key to use to encrypt
     * <strong>Not to be published; this is more of a private method for internal use.</strong>
     */
    public BlockSymmetricEncryption(byte[] keyData) {
        super(keyData);
    }
    
    /**
     * Constructs an BlockSymmetricEncryption instance specifying the encryption key, size, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param keySize int representing the size of the key to create (in bits).
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * Its length must match the block size of the algorithm.
     * @see validateKeySize
     * @see setCipherMode
     */
    public BlockSymmetricEncryption(String encryptionKey, int keySize, int cipherMode, byte[] iv) {
        this.encKey = encryptionKey;
        // This runs inside a constructor, so subclass overrides execute before subclass instance
        // fields are set. They may rely only on static constants, as every override here does.
        validateKeySize(keySize);
        setCipherMode(cipherMode);
        // The IV is cloned so later changes to the caller's array cannot alter the one this
        // instance uses. A null IV is kept and fails only if CBC is selected.
        this.iv = ( (iv == null) ? null : (byte[])iv.clone() );
    }
    
    /**
     * Constructs an BlockSymmetricEncryption instance specifying the encryption key, cipher mode
     * and IV.
     * @param encryptionKey String containing the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * Its length must match the block size of the algorithm.
     * @see setCipherMode
     */
    public BlockSymmetricEncryption(String encryptionKey, int cipherMode, byte[] iv) {
        this.encKey = encryptionKey;
        // The default size is stored without going through validateKeySize. Each getDefaultKeySize
        // must therefore return a value its class expects, such as DES's -1.
        this.keySize = getDefaultKeySize();
        setCipherMode(cipherMode);
        this.iv = ( (iv == null) ? null : (byte[])iv.clone() );
    }
    
    /**
     * Constructs an BlockSymmetricEncryption instance specifying the key bytes, cipher mode
     * and IV.
     * @param keyData byte[] containing the key data to used to create the key.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     * @param iv byte[] containing the initialization vector.  This is needed for CBC mode ciphers.
     * Its length must match the block size of the algorithm.
     * @see setCipherMode
     */
    public BlockSymmetricEncryption(byte[] keyData, int cipherMode, byte[] iv) {
        // The key bytes are wrapped directly under the subclass algorithm name. keySize is not
        // assigned and no size check runs on this path.
        this.key = new SecretKeySpec(keyData, getAlgorithm());
        setCipherMode(cipherMode);
        this.iv = ( (iv == null) ? null : (byte[])iv.clone() );
    }
    
    /**
     * sets the cipher mode.
     * @param cipherMode int representing the mode the cipher is to operate in, defined in
     * BlockSymmetricEncryption (ECB, CBC).  If an invalid value is given, the DEFAULT_CIPHER_MODE
     * value is used.
     */
    protected void setCipherMode(int cipherMode) {
    	// cipherMode is private and is assigned only here or by its initializer. It is therefore
    	// always 0 or 1, which is always a valid index into CIPHER_MODES.
    	if (cipherMode == ECB_CIPHER_MODE || cipherMode == CBC_CIPHER_MODE) {
            this.cipherMode = cipherMode;
    	} else {
    		// An unknown mode falls back to ECB with a warning instead of failing. A caller who
    		// passes a wrong number gets ECB, and any IV is ignored.
    		FrameworkLogger.println("BlockSymmetricEncryption - Warning: specified cipher mode is not a valid; using the default cipher mode of ECB.");
    		this.cipherMode = DEFAULT_CIPHER_MODE;
    	}
    }
    
    /**
     * gets the cipher mode.
     * @return String containing the cipher mode.
     */
    protected String getCipherMode() {
        // Builds the transformation suffix. For example, cipherMode 1 gives "/CBC/PKCS5Padding",
        // which AES turns into "AES/CBC/PKCS5Padding".
        return CIPHER_SEP + CIPHER_MODES[cipherMode] + CIPHER_SEP +
            "PKCS5Padding";
    }

    /**
     * gets the cipher.
     * @param mode int containing the mode.
     * @return Cipher containing the cipher.
     */
    @Override
    protected Cipher getCipher(int mode) throws Exception {
        // Retrieve the secret key
        SecretKey theKey = getSecretKey();
    
        // Get the cipher transformation to use
    	Cipher cip = Cipher.getInstance(getAlgorithm() + getCipherMode());

        // Use CBC mode with IV if it is needed for this Cipher mode.
        if (cipherNeedsIV()) {
            // CBC cannot run without an IV. A missing IV fails here with an unchecked exception on
            // first use, not at construction.
            if (this.iv == null) {
                throw new RuntimeException(
                    "IV cannot be null for CBC Cipher mode. "
                    + "Please specify an IV in the constructor.");
            }
            // Cipher.init rejects an IV whose length differs from the block size: 16 bytes for
            // AES, 8 for DES, DESede and Blowfish.
            cip.init(mode, theKey, new IvParameterSpec(this.iv));            
        } else {
            // ECB does not use an IV
            cip.init(mode, theKey);
        }
        // Every call creates and initialises a new Cipher, so no cipher state is shared between
        // operations. The mode argument goes straight to Cipher.init and must be one of Cipher's
        // mode constants.
        return cip;
    }

    /**
     * Allows subclasses to indicate that IV is needed.
     * @return boolean  TRUE if the instance of this class
     * is using an Block Cipher with CBC mode, and
     * must use the IV to initialize it for encryption
     * or decryption.
     */
    private boolean cipherNeedsIV() {
        // ECB never uses the IV, even when one was supplied.
        return (this.cipherMode == CBC_CIPHER_MODE);
    }
    
}
