package com.milavik.ecomm.encryption;

/**
 * Translates between a client directory name and its "cz", the encrypted
 * client id used in URLs, cookie names and session data.
 * <p>
 * The directory name is encrypted with AES (ECB mode, built-in key) and
 * written as a token of hexadecimal digits, so the same directory name
 * always gives the same cz, and the cz can be used in URLs, cookie names
 * and file names.</p>
 */
public class DirEncryption
{
    public static final String Header = "%PID%";

    /** The value of a cz that does not name a client directory */
    private static final String CZ_NOT_FOUND = "cz_not_found";

    /** The built-in key */
    private static final byte[] DIR_KEY = {
        (byte)0x5D, (byte)0x76, (byte)0x06, (byte)0x60, (byte)0x55, (byte)0x03, (byte)0x1C, (byte)0x1B,
        (byte)0x53, (byte)0x1C, (byte)0x9C, (byte)0x50, (byte)0xD3, (byte)0x66, (byte)0xA4, (byte)0x69 };

    private AESEncryption aes;

    /**
     * Creates a DirEncryption with the built-in key.
     */
    public DirEncryption()
    {
        // Every cz ever issued decrypts only with this same key, so changing DIR_KEY makes all
        // existing cz values unreadable.
        aes = new AESEncryption(DIR_KEY);
    }

    /**
     * Encrypts a client directory name into its cz.
     *
     * @param clearDirName The client directory name.
     * @return The cz.
     */
    public String encrypt(String clearDirName)
    {
        try
        {
            // The name's UTF-8 bytes are encrypted and written as uppercase hex, so a cz is twice
            // the ciphertext length in chars.
            return EncryptionUtils.createToken(aes.encrypt(clearDirName.getBytes("UTF-8")));
        }
        catch (Exception ex)
        {
            throw new RuntimeException("DirEncryption - Unable to encrypt \"" + clearDirName + "\".", ex);
        }
    }

    /**
     * Decrypts a cz into the client directory name.
     *
     * @param cz The cz.
     * @return The client directory name, or an empty string if the cz
     * is not the encrypted form of a directory name.
     */
    public String decrypt(String cz)
    {
        String dirName;
        try
        {
            dirName = new String(aes.decrypt(EncryptionUtils.parseTokenIntoBytes(cz)), "UTF-8");
        }
        catch (Exception ex)
        {
            // Any failure, such as a null cz, bad hex or a failed decrypt, gives "" instead of an
            // exception, so callers test for length 0.
            return "";
        }

        // Names that would leave the client directory in a path are refused exactly like
        // undecryptable ones.
        if (dirName.length() == 0
                || dirName.indexOf('/') != -1
                || dirName.indexOf('\\') != -1
                || dirName.equals(".")
                || dirName.equals(".."))
            return "";

        return dirName;
    }

    /**
     * Checks that a cz is the encrypted form of a directory name.
     *
     * @param cz The cz.
     * @return The cz, or "cz_not_found" if it does not name a directory.
     */
    public static String validateCZ(String cz)
    {
        // Uses a new instance on each call, and any empty decrypt result maps to "cz_not_found".
        if (new DirEncryption().decrypt(cz).length() == 0)
            return CZ_NOT_FOUND;
        return cz;
    }
}
