package com.milavik.ecomm.encryption;

import com.milavik.ecomm.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>SymmetricEncryption is a base class that handles all of the work common to symmetric encryption. 
 * This is an abstract class that cannot be instantiated; subclasses supply the algorithm
 * and its key sizes.</p>
 */
public abstract class SymmetricEncryption
{
    private static final String HEADER = "$Id: SymmetricEncryption.java 94 2010-06-30 14:32:15Z devuser $";

    /** Used in String methods */   
    protected static final String STRING_ENC = "ISO8859-1";
    /** Used for the internal buffer when reading/writing to streams */
    protected static final int BUFFER_SIZE = 2048;

    // The String encryptionKey is used to generate the key.
    // Don't lose this string - if you do, your data is forever lost!!!
    protected String encKey;
    // The size of the key to use for crypt/decrypt.
    protected int keySize = -1;
    // This is the key that is generated
    protected SecretKey  key;


    // Move any SunPKCS11 providers to the end of the provider list.
    static
    {
      // This runs once, when the class is loaded. getProviders returns a snapshot array, so
      // removing and re-adding providers while looping over it is fine.
      Provider[] prov = Security.getProviders();

      for (int i = 0; i < prov.length; i++)
        if ((prov[i].getName()).startsWith("SunPKCS11-"))
        {
          Security.removeProvider(prov[i].getName());
          // addProvider appends to the end of the list, so lookups by algorithm name prefer every
          // other provider over SunPKCS11 ones.
          Security.addProvider(prov[i]);
        }
    }


    
    /**
     * Default constructor; no key or key source is set.
     * The constructor that takes a byte[] key should be used if the key
     * has already been generated previously somehow.
     */
    public SymmetricEncryption()
    {
    }

    /**
     * This constructor is used when a keySize isn't specifed - the default
     * keySize for the given algorithm is used.
     *
     * @param encryptionKey Object will hold onto this String:
     * it is used to generate the keys for the algorithm on the fly.
     *
     */
    public SymmetricEncryption(String encryptionKey)
    {
        this.encKey  = encryptionKey;
        // getDefaultKeySize is called during construction, before subclass fields are set, so it
        // must return a constant.
        this.keySize = getDefaultKeySize();
    }


    /**
     * The constructor is used for working with algorithms that accept a key size
     * of variable lengths, such as AES.
     *
     *
     * @param encryptionKey Object will hold onto this String:
     * it is used to generate the keys for the algorithm on the fly.
     *
     * @param keySize The size of the key to use when generating keys.
     */
    public SymmetricEncryption(String encryptionKey, int keySize)
    {
        this.encKey = encryptionKey;
        // Unlike the other String constructor, this one does not assign keySize here. It stays at
        // -1 unless validateKeySize sets it.
        validateKeySize(keySize);
    }


    /**
     * This constructor is used if a symmetric key exchange has already
     * taken place and a secret key has been generated and transmitted --
     * the (byte[]) key passed in will get turned into a Secret Key object internally.
     *
     * @param keyData The byte[] key data held inside a secret key object.
     */
    public SymmetricEncryption(byte[] keyData)
    {
        // The key is built straight from the given bytes and encKey stays null, so getSecretKey
        // returns this key as is and never seeds a generator. getAlgorithm runs here, during
        // construction, so subclasses must not base it on their own instance fields.
        this.key = new SecretKeySpec(keyData, getAlgorithm());
    }

    /**
     * Return the algorithm, e.g. DES or AES. 
     * 
     * @return The algorithm this class is using.
     */
    protected abstract String getAlgorithm();

    /**
     * Return the default key size for the algorithm
     * 
     * @return The default key size
     */
    protected abstract int getDefaultKeySize();

    /**
     * Make sure the key size is one supported by this algorithm. 
     */
    protected abstract void validateKeySize (int keySize);


    /**
     * Generates a secret key for the algorithm we want to use -- the String encKey
     * seeds the key generation.
     */
    public SecretKey getSecretKey() throws Exception
    {
        // "Lazy instantiation" - we won't generate the actual secret key until we use it.
        if (this.key == null)
        {
            // The key is generated only once and then cached. Changing encKey afterwards has no
            // effect on this object.
            KeyGenerator kg = KeyGenerator.getInstance(getAlgorithm());

            // Seed the generator from encKey so the same key results each time
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            // encKey must be non-null whenever no key was supplied, or this throws. getBytes uses
            // the platform default charset, so a non-ASCII encKey can seed different bytes on
            // machines with different defaults.
            rand.setSeed(this.encKey.getBytes());

            // -1 means no key size was chosen, so the provider's default size for the algorithm is
            // used.
            if (keySize != -1)
                kg.init(keySize, rand);  // Use a key size
            else
                // Generate a key w/ default size
                kg.init(rand);

            // Generate the key
            this.key = kg.generateKey();
        }

        return this.key;
    }


    /**
     * Encrypt the given stream.
     *
     * @param in The input stream containing the data to encrypt
     * @param out The output stream to write the crypted data out to
     */
    public void encrypt(InputStream in, OutputStream out) throws Exception
    {
        encDec(in, out, Cipher.ENCRYPT_MODE);
    }


    /**
     * Decrypt the given stream.
     *
     * @param in The input stream containing the data to decrypt
     * @param out The output stream to write the clean data out to
     */
    public void decrypt(InputStream in, OutputStream out) throws Exception
    {
        encDec(in, out, Cipher.DECRYPT_MODE);
    }


    /**
     * "Computer" version of the method - accept and return bytes.
     * Useful for signing/verifying bytes as well as encrypting them
     * without using streams. Useful when working with a String converted
     * to bytes
     *
     * @param dataToEncrypt The data to encrypt
     *
     * @return The crypted data
     */
    public byte[] encrypt(byte[] dataToEncrypt) throws Exception
    {
        return encDec(dataToEncrypt, Cipher.ENCRYPT_MODE);
    }


    /**
     * See the computer version 
     *
     * @param dataToDecrypt The crypt data to decrypt
     *
     * @return The clean data
     */
    public byte[] decrypt(byte[] dataToDecrypt) throws Exception
    {
        return encDec(dataToDecrypt, Cipher.DECRYPT_MODE);
    }


    // encrypt a string
    public String encryptString(String buffer) throws Exception
    {
        // The plaintext is encoded with the platform default charset, and decryptString decodes it
        // with the default too. The round trip holds only when both sides share the same default.
        byte[] crypt = encrypt(buffer.getBytes());
        // ISO8859-1 maps each byte 0-255 to exactly one char, so the ciphertext bytes survive this
        // String round trip. decryptString must use the same encoding to recover them.
        return new String(crypt, SymmetricEncryption.STRING_ENC);
    }


    // encrypt a string into base64
    public String encryptStringB64(String source) throws Exception
    {
        byte[] crypt = encrypt(source.getBytes());
        return Base64.encode(crypt);
    }


    // encrypt a string into token
    public String encryptStringToken(String source) throws Exception
    {
        byte[] crypt = encrypt(source.getBytes());
        return EncryptionUtils.createToken(crypt);
    }


    // decrypt a string
    public String decryptString(String buffer) throws Exception
    {
        // This must match the encoding used in encryptString, or the ciphertext bytes change and
        // decryption fails.
        byte[] clean = decrypt(buffer.getBytes(STRING_ENC));
        return new String(clean);
    }


    // decrypt a base64 string
    public String decryptStringB64(String b64Str) throws Exception
    {
        byte[] crypt = Base64.decode(b64Str);
        return new String(decrypt(crypt));
    }


    // decrypt a token str
    public String decryptStringToken(String tokStr) throws Exception
    {
        byte[] crypt = EncryptionUtils.parseTokenIntoBytes(tokStr);
        return new String(decrypt(crypt));
    }


    /**
     * Encrypt a file, the encrypted data will be held in memory.
     *
     * @param filename The name of the file to return an encrypted version of
     * @return The encrypted version of the file contents.
     */
    public byte[] encryptFile (String filename) throws Exception
    {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;

        try
        {
            fis  = new FileInputStream(filename);
            // available() is only a starting-size hint. The buffer grows as the encrypted output
            // needs.
            baos = new ByteArrayOutputStream(fis.available());

            encDec(fis, baos, Cipher.ENCRYPT_MODE);

            // The array is taken before the finally block closes the streams.
            return baos.toByteArray();
        }
        finally
        {
            if (fis != null)
                fis.close();
            if (baos != null)
                baos.close();
        }
    }


    /**
     * Decrypt a file, return the data stored in memory.
     *
     * @param filename The file to decrypt
     * @return The decrypted, clean version of the file contents in memory
     */
    public byte[] decryptFile (String filename) throws Exception
    {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;

        try
        {
            fis = new FileInputStream(filename);
            baos = new ByteArrayOutputStream();

            encDec(fis, baos, Cipher.DECRYPT_MODE);

            return baos.toByteArray();
        }
        finally
        {
            if (fis != null)
                fis.close();
            if (baos != null)
                baos.close();
        }
    }


    /**
     * From the given source path, encrypt the file and store in the given
     * destination path as a "stream->stream" operation, without buffering
     * everything into memory first.
     *
     * @param sourcePath Unencrypted source file.
     * @param destPath The encrypted, destination file.
     */
    public void encryptFile (String sourcePath, String destPath) throws Exception
    {
        // Make sure the source and
        // destination aren't identical
        if (sourcePath.toLowerCase().equals(destPath.toLowerCase()))
            throw new Exception("Source path and destination path cannot be the same.");

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try
        {
            fis = new FileInputStream(sourcePath);
            bis = new BufferedInputStream(fis, BUFFER_SIZE);

            fos = new FileOutputStream(destPath);

            // Like the other stream methods, this closes fos through the cipher stream. The later
            // close in finally acts on an already-closed stream.
            this.encDec(fis, fos, Cipher.ENCRYPT_MODE);
        }
        finally
        {
            if (bis != null)
                bis.close();
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }


    /**
     * Decrypt the source file and write to the given destination path.
     *
     * @param sourcePath Encrypted source file.
     * @param destPath Unencrypted destination file.
     */
    public void decryptFile (String sourcePath, String destPath) throws Exception
    {
        // Make sure the source and
        // destination aren't identical
        if (sourcePath.toLowerCase().equals(destPath.toLowerCase()))
            throw new Exception("Source path and destination path cannot be the same.");

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try
        {
            fis = new FileInputStream(sourcePath);
            bis = new BufferedInputStream(fis, BUFFER_SIZE);

            fos = new FileOutputStream(destPath);

            this.encDec(fis, fos, Cipher.DECRYPT_MODE);
        }
        finally
        {
            if (bis != null)
                bis.close();
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }


    /**
     * "Computer" encryption/decryption method for working with
     * buffers read in from a file, etc.
     *
     * @param dataToProcess The data to process
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     *
     * @return The processed data
     */
    private byte[] encDec(byte[] dataToProcess, int mode) throws Exception
    {
        // Get the cipher initialized with our secret key
        Cipher cip = getCipher(mode);

        // The whole buffer is processed in one call, including padding. A wrong length or bad
        // padding on decrypt throws here rather than returning partial data.
        return cip.doFinal(dataToProcess);
    }

    /**
     * Encrypt or decrypt this given stream.
     *
     * @param in The source stream to encrypt or decrypt
     * @param out The destination stream
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @throws Exception If anything goes wrong
     */
    private void encDec(InputStream in, OutputStream out, int mode) throws Exception
    {
        OutputStream cos = null;

        try
        {
            // Get the cipher initialized with our secret key
            Cipher cip = getCipher(mode);

            // Create a cipher stream that uses the output stream
            cos = new CipherOutputStream(out, cip);

            byte[] buf = new byte[BUFFER_SIZE];
            int amountRead = 0;

            // read returns -1 only at end of stream. A short read writes just the bytes actually
            // read.
            while ((amountRead = in.read(buf)) != -1)
                cos.write(buf, 0, amountRead);
        }
        finally
        {
            // Closing the cipher stream finishes the cipher and writes the last padded block, and
            // it also closes the caller's out stream. Every stream-based encrypt or decrypt
            // therefore leaves out closed, and without this close the output would be truncated.
            if (cos != null)
                cos.close();
        }
    }


    /**
     * Create a cipher output stream
     *
     * @param out Underlying stream that will be wrapped by this Stream.
     * Write to this stream with some data to have the data encrypted in it.
     *
     * @return The Ouput Stream
     */
    public OutputStream getCipherOutputStream(OutputStream out) throws Exception
    {
        // The caller must close the returned stream, or the final block is never written.
        Cipher cip = getCipher(Cipher.ENCRYPT_MODE);

        // Create a cipher stream that uses the output stream
        return new CipherOutputStream(out, cip);
    }


    /**
     * Create a cipher input stream.
     *
     * @param in Underlying stream that will be wrapped be this Stream.
     * Read data from it to have it decrypted on the fly before it gets
     * to your applications.
     *
     * @return The Input Stream
     */
    public InputStream getCipherInputStream (InputStream in) throws Exception
    {
        // Decryption happens as bytes are read. A padding error can surface only when the end of
        // the stream is reached.
        Cipher cip = getCipher(Cipher.DECRYPT_MODE);

        // Create a cipher stream that uses the input stream
        return new CipherInputStream(in, cip);
    }


    /**
     * Get the Cipher for this algorithm and initialize it for the given mode.
     *
     * @param mode The mode. Cipher.DECRYPT_MODE or Cipher.ENCRYPT_MODE
     */
    protected Cipher getCipher(int mode) throws Exception
    {
        // Get a key - if the encKey for this object
        // was set previously, the same key will result from this method
        SecretKey theKey = getSecretKey();

        // With only an algorithm name, the provider picks its default mode and padding. The
        // encrypting and decrypting sides must resolve to the same ones.
        Cipher cip  = Cipher.getInstance(getAlgorithm());
        // A new Cipher is created on each call, so no cipher state is shared between calls.
        cip.init(mode, theKey);

        return cip;
    }
}
