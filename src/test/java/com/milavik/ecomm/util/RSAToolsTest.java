package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The interactive RSA tools, answered through stdin, on the example's
 * keystore (made with keytool) and on its key pair as DER files (the
 * PKCS#8 and X.509 files openssl writes): RSACommandLine encrypts with the
 * public key and decrypts with the private one; RSAKeyToXML and XMLtoRSAKey
 * turn the keys into XML and back into the same keys.
 */
public class RSAToolsTest {
	/**
	 * A path relative to the working directory, so the tests have to run from the project root.
	 */
	static final String KEYSTORE = "src/main/webapp/WEB-INF/configkeys.jks";

	@TempDir
	File tmp;
	File pub;
	File pri;

	@BeforeEach
	void derFiles() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, "demopass".toCharArray());
		}
		// The same password opens the store and the key entry.
		Key key = ks.getKey("configkey", "demopass".toCharArray());
		pub = new File(tmp, "public.der");
		pri = new File(tmp, "private.der");
		// The public key is taken from the alias's certificate. Its getEncoded() is the X.509
		// SubjectPublicKeyInfo DER, and the private key's is PKCS#8, the two forms the DER files
		// have.
		Files.write(pub.toPath(), ks.getCertificate("configkey").getPublicKey().getEncoded());
		Files.write(pri.toPath(), key.getEncoded());
	}

	/** Runs a tool with the lines as its input and returns what it printed. */
	static String run(Runnable main, String... lines) {
		// The real streams are put back in finally, so a tool that throws does not leave later
		// tests reading and printing into this buffer.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Each answer ends with a newline, the last one included.
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void encryptedWithThePublicKeyDecryptsWithThePrivateKey() {
		// Each form of the public key encrypts its own text. Each token is then decrypted with the
		// other form of the private key, so the DER and keystore keys are checked against each
		// other.
		String out = run(() -> RSACommandLine.main(new String[0]),
			"E", pub.getPath(), "from the DER key", "y",
			"E", KEYSTORE, "demopass", "configkey", "from the keystore", "n");
		// Tokens are upper-case hex. The first match is from the DER key, the second from the
		// keystore, in the order they were encrypted.
		Matcher m = Pattern.compile("token: ([0-9A-F]+)").matcher(out);
		assertTrue(m.find(), out);
		String fromDer = m.group(1);
		assertTrue(m.find(), out);
		String fromKeyStore = m.group(1);

		// The keystore round asks for the password twice, once for the store and once for the key.
		out = run(() -> RSACommandLine.main(new String[0]),
			"D", KEYSTORE, "demopass", "configkey", "demopass", fromDer, "y",
			"D", pri.getPath(), fromKeyStore, "n");
		assertTrue(out.contains("Decrypted data: from the DER key"), out);
		assertTrue(out.contains("Decrypted data: from the keystore"), out);
	}

	@Test
	void keysConvertedToXMLAndBackAreTheSameKeys() throws Exception {
		String out = run(() -> RSAKeyToXML.main(new String[0]), pub.getPath(), pri.getPath(), "n");
		assertTrue(out.contains("conversion successful"), out);
		// The XML files are named by adding ".xml" to the DER paths. The keys made back from them
		// get ".pub" or ".pri" added.
		out = run(() -> XMLtoRSAKey.main(new String[0]), pub + ".xml", "n", "y", pri + ".xml", "y", "n");
		assertTrue(out.contains("private key stored at"), out);
		// The bytes must be equal, so the round trip has to give back the exact DER encoding, not
		// just an equal key.
		assertArrayEquals(Files.readAllBytes(pub.toPath()), Files.readAllBytes(new File(pub + ".xml.pub").toPath()));
		assertArrayEquals(Files.readAllBytes(pri.toPath()), Files.readAllBytes(new File(pri + ".xml.pri").toPath()));
	}
}
