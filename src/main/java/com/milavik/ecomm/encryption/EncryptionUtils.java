package com.milavik.ecomm.encryption;

/**
 * Helper methods shared by the encryption classes.  A "token" is the
 * printable form of encrypted (binary) data: every byte is written as two
 * hexadecimal digits.  Tokens contain only the characters 0-9 and A-F, so
 * they can be used in URLs, cookies, file names and configuration values
 * and can be joined with a comma (see RSAEncryption.encryptAndSign).
 */
public class EncryptionUtils
{
    /**
     * $Id$
     */
    public static final String Header = "$Id$";

    /** The digits used to write a token */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    /**
     * Creates a token from binary data.
     *
     * @param data The data to write as a token
     *
     * @return The token, two hexadecimal digits for every byte of data
     */
    public static String createToken(byte[] data)
    {
        StringBuffer buf = new StringBuffer(data.length * 2);

        for (int i = 0; i < data.length; i++)
        {
            // Masking is needed because byte is signed: 0xA5 >> 4 is -6 (0xFFFFFFFA), and & 0x0F
            // leaves 0xA, written 'A'.
            buf.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]);
            buf.append(HEX_DIGITS[data[i] & 0x0F]);
        }

        return buf.toString();
    }


    /**
     * Parses a token created by createToken back into the binary data.
     *
     * @param token The token (upper or lower case hexadecimal digits)
     *
     * @return The binary data of the token
     */
    public static byte[] parseTokenIntoBytes(String token)
    {
        // An odd-length token loses its last digit. A non-hex pair throws NumberFormatException.
        byte[] data = new byte[token.length() / 2];

        for (int i = 0; i < data.length; i++)
            data[i] = (byte)Integer.parseInt(token.substring(i * 2, i * 2 + 2), 16);

        return data;
    }
}
