package com.milavik.ecomm.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Loads the RSA keys used for configuration encryption (ENCRYPTED(...) values
 * of the client configuration) from a Java keystore (JKS).
 */
public class ConfigurationEncryptionHelper
{
	/**
	 * Placeholder text, stored as it stands.
	 */
	public static final String Header = "%PID%";

	/** The type of the keystores */
	private static final String KEYSTORE_TYPE = "JKS";


	/**
	 * Reads a private key from a keystore.
	 * @param keyStorePath - the path of the keystore file
	 * @param keyStorePassword - the password of the keystore
	 * @param alias - the alias of the key entry
	 * @param keyPassword - the password of the key
	 * @return the private key
	 * @throws KeyStoreException if the keystore has no private key with this alias
	 */
	public static PrivateKey getPrivateKeyFromKeyStore(String keyStorePath, String keyStorePassword, String alias, String keyPassword)
		throws GeneralSecurityException, IOException
	{
		KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
		// getKey returns null for an unknown alias. The instanceof test rejects null and any key
		// that is not private.
		Key key = keyStore.getKey(alias, keyPassword.toCharArray());
		if(!(key instanceof PrivateKey))
			throw new KeyStoreException("No private key found for alias " + alias + " in " + keyStorePath);

		return (PrivateKey)key;
	}


	/**
	 * Reads a public key from the certificate of a keystore entry.
	 * @param keyStorePath - the path of the keystore file
	 * @param keyStorePassword - the password of the keystore
	 * @param alias - the alias of the entry
	 * @return the public key
	 * @throws KeyStoreException if the keystore has no certificate with this alias
	 */
	public static PublicKey getPublicKeyFromKeyStore(String keyStorePath, String keyStorePassword, String alias)
		throws GeneralSecurityException, IOException
	{
		KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
		// getCertificate returns null for an unknown alias, so this is checked before
		// getPublicKey.
		Certificate certificate = keyStore.getCertificate(alias);
		if(certificate == null)
			throw new KeyStoreException("No certificate found for alias " + alias + " in " + keyStorePath);

		return certificate.getPublicKey();
	}


	/**
	 * Loads a keystore file
	 */
	private static KeyStore loadKeyStore(String keyStorePath, String keyStorePassword)
		throws GeneralSecurityException, IOException
	{
		// The keystore file is read again on every call. Nothing is cached.
		KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
		FileInputStream in = new FileInputStream(keyStorePath);
		try
		{
			// A wrong password makes load throw. The finally still closes the file.
			keyStore.load(in, keyStorePassword.toCharArray());
		}
		finally
		{
			in.close();
		}

		return keyStore;
	}
}
