package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.milavik.ecomm.encryption.DirEncryption;

/**
 * The example client's ENCRYPTED(...) value, decrypted with the private key
 * of the keystore named in the application configuration, on the page hello3.
 */
public class EncryptedClientValueTest {

	@Test
	void encryptedClientValueIsShownInClear() throws Exception {
		String cfg = Files.readString(Paths.get("src/main/webapp/WEB-INF/clients/demo/demo.cfg"));
		// Checking the stored value first means the page text below can only come from decryption.
		assertTrue(cfg.contains("greeting=ENCRYPTED("), cfg);
		WebAppServer.start();
		// cz is the client name "demo" encrypted with DirEncryption.
		String page = WebAppServer.get("/iiop/ECommDemo?tx=Hello3&cz=" + new DirEncryption().encrypt("demo"));
		assertTrue(page.contains("Greeting: This greeting was stored encrypted"), page);
	}
}
