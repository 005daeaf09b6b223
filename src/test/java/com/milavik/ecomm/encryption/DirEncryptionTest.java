/*
 * Checks that a client directory name encrypts to a repeatable upper-case hex cz that decrypts
 * back to the name. validateCZ returns the cz itself only when it leads to the client directory.
 */
package com.milavik.ecomm.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A client directory name and its cz.
 */
public class DirEncryptionTest {

	@Test
	void roundTrip() {
		DirEncryption de = new DirEncryption();
		String cz = de.encrypt("demo");
		assertEquals(cz, new DirEncryption().encrypt("demo"));
		assertTrue(cz.matches("[0-9A-F]+"), cz);
		assertEquals("demo", de.decrypt(cz));
		assertEquals(cz, DirEncryption.validateCZ(cz));
	}

	@Test
	void garbageNamesNoDirectory() {
		// A string that is not a valid cz decrypts to the empty string. validateCZ answers
		// "cz_not_found" for such a string and for null.
		assertEquals("", new DirEncryption().decrypt("nosuchclient"));
		assertEquals("cz_not_found", DirEncryption.validateCZ("nosuchclient"));
		assertEquals("cz_not_found", DirEncryption.validateCZ(null));
		// A cz made from "../demo" is refused, even though "demo" on its own is a valid client.
		assertEquals("cz_not_found", DirEncryption.validateCZ(new DirEncryption().encrypt("../demo")));
	}
}
