package com.milavik.ecomm.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ECommMessageDigest computes a one-way hash (SHA-1) of data, for example
 * to hide a user id that is used as part of a file name.
 * Use RSAEncryption.createToken to make the digest printable.
 */
public class ECommMessageDigest
{
    /**
     * $Id$
     */
    public static final String Header = "$Id$";

    /** The digest algorithm */
    private static final String DIGEST_ALG = "SHA-1";

    /** The digest used by this instance */
    private MessageDigest digest;


    /**
     * Creates a message digest.
     *
     * @throws NoSuchAlgorithmException if the digest algorithm is not available
     */
    public ECommMessageDigest() throws NoSuchAlgorithmException
    {
        // Every Java platform must support SHA-1, so this is not expected to throw in practice.
        digest = MessageDigest.getInstance(DIGEST_ALG);
    }


    /**
     * Generates the digest of the data.
     *
     * @param data The data to hash
     *
     * @return The digest of the data
     */
    public byte[] generateDigest(byte[] data)
    {
        // digest() resets the MessageDigest, so each call hashes only its own data. The result is
        // 20 bytes, or 40 hex digits as a token.
        return digest.digest(data);
    }
}
