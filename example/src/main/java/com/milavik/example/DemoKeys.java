package com.milavik.example;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * The RSA key pair of the example application's JSP page: the
 * <code>encrypt</code> tag encrypts with its public key, the holder of the
 * private key reads the token back with RSAEncryption.decryptStringToken.
 * It is made when the class loads; a real application reads its keys from
 * files with RSAEncryption.getPublicKey and getPrivateKey.
 */
public class DemoKeys
{
    /** The key pair of this run of the application. */
    public static final KeyPair PAIR = create();

    private static KeyPair create()
    {
        try
        {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // Each run makes a new 1024-bit pair, so a token encrypted before a restart cannot be
            // read with the new private key.
            gen.initialize(1024);
            return gen.generateKeyPair();
        }
        catch (Exception e)
        {
            // This is thrown during static initialization, so the first use of DemoKeys fails.
            throw new RuntimeException("DemoKeys - RSA key pair not created: " + e);
        }
    }
}
