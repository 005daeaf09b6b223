/*
 * Exercises library services directly, each test standing on its own. Result files are stored
 * under a directory named by a JVM-global property. ECommThreadManager runs two workers and hands
 * each finished one to a collector. The remaining tests cover Format's amount and comment-line
 * helpers, the log formatter, four symmetric ciphers, and RSA with DER and XML keys. Wrong keys
 * are checked to fail, and the result directory property is removed again in a finally block.
 */
package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.encryption.AESEncryption;
import com.milavik.ecomm.encryption.BlowfishEncryption;
import com.milavik.ecomm.encryption.DESEncryption;
import com.milavik.ecomm.encryption.DESedeEncryption;
import com.milavik.ecomm.encryption.RSAEncryption;
import com.milavik.ecomm.encryption.SymmetricEncryption;
import com.milavik.ecomm.persist.PersistenceUtils;

/**
 * Library services application code uses without the web application:
 * result files, parallel work with ECommThreadManager, amounts, the symmetric
 * ciphers and RSA (with a wrong key).
 */
public class LibraryServicesTest {
	/**
	 * A fresh temporary directory for each test, since the field is not static.
	 */
	@TempDir
	Path dir;

	@Test
	void resultFilesWriteReadDoneDelete() throws Exception {
		Properties jvm = JVMGlobalProperties.getProperties();
		// The key ResultDir.reports points the result type "reports" at the temporary directory.
		jvm.setProperty("ResultDir.reports", dir.toString());
		try {
			String uid = PersistenceUtils.createUID();
			// While the stream is open the file is named uid.inprog and does not count as done;
			// closing it yields uid.done.
			OutputStream out = PersistenceUtils.getResultFileOutStream(uid, "reports");
			out.write("statement of account 4711".getBytes());
			out.flush();
			assertFalse(PersistenceUtils.isResultFileDone(uid, "reports"));
			assertTrue(Files.exists(dir.resolve(uid + ".inprog")));
			out.close();
			assertTrue(PersistenceUtils.isResultFileDone(uid, "reports"));
			// The finished file does not contain the written text in plain form.
			assertFalse(new String(Files.readAllBytes(dir.resolve(uid + ".done")), "ISO-8859-1").contains("4711"));
			// After reading with true and closing, the test expects the file no longer to count as
			// done.
			InputStream in = PersistenceUtils.getResultFileInStream(uid, "reports", true);
			assertEquals("statement of account 4711", new String(in.readAllBytes()));
			in.close();
			assertFalse(PersistenceUtils.isResultFileDone(uid, "reports"));

			Vector result = new Vector();
			result.add("fund 7");
			result.add("fund 9");
			uid = PersistenceUtils.createUID();
			// The Vector round-trips by equality, and once deleteResultFile returns true, reading
			// the same id gives null.
			PersistenceUtils.writeResultObject(uid, "reports", result);
			assertEquals(result, PersistenceUtils.getResultObject(uid, "reports", false));
			assertTrue(PersistenceUtils.deleteResultFile(uid, "reports"));
			assertNull(PersistenceUtils.getResultObject(uid, "reports", false));
		} finally {
			jvm.remove("ResultDir.reports");
		}
	}

	/** A worker of the application: squares its number. */
	static class Square extends ECommManagedThread {
		int n;
		int result;

		Square(int n) {
			// The thread name is "square" plus the number, for example square3.
			super("square" + n);
			this.n = n;
		}

		public void eRun() {
			result = n * n;
		}
	}

	@Test
	void threadManagerCollectsTwoThreads() {
		final Vector collected = new Vector();
		// The collector is called once per finished thread, as the size of 2 shows; Vector's
		// methods are synchronized.
		ECommThreadManager mgr = new ECommThreadManager(new IThreadDataCollector() {
			public void collectThreadData(ECommManagedThread thread) {
				collected.add(Integer.valueOf(((Square) thread).result));
			}
		}, 2, 10000);
		mgr.addAndStartThread(new Square(3));
		mgr.addAndStartThread(new Square(4));
		// Membership is checked, not position, so either finishing order passes.
		assertTrue(mgr.waitOnThreads());
		assertEquals(2, collected.size());
		assertTrue(collected.contains(Integer.valueOf(9)) && collected.contains(Integer.valueOf(16)), collected.toString());
	}

	@Test
	void amountsInScientificNotationAndRoundingCarry() throws Exception {
		// Double.toString gives 1.23456789E7 from ten million on
		assertEquals("12,345,678.90", Format.dollarString(12345678.9));
		// Rounding 1.995 carries from the cents into the dollar digit, giving 2.00.
		assertEquals("2.00", Format.dollarStringRounded(1.995));
	}

	@Test
	void emptyLineOfATextFile() {
		// An empty string counts as a comment line.
		assertTrue(Format.isACommentLine(""));
	}

	@Test
	void logRecordFormatCarriesTheMessage() {
		// The {0} placeholder is filled from the parameters, so the formatted text carries "order
		// 4711 refused" after the level.
		LogRecord record = new LogRecord(Level.WARNING, "order {0} refused");
		record.setParameters(new Object[] { "4711" });
		assertTrue(new ECommFormatter().format(record).contains("level = WARNING: order 4711 refused"));
	}

	@Test
	void symmetricCiphersAndWrongKey() throws Exception {
		// Each cipher is built twice from the same key string, so a separate instance decrypting
		// shows the key depends on the string alone.
		SymmetricEncryption[][] pairs = {
			{ new AESEncryption("shop key"), new AESEncryption("shop key") },
			{ new BlowfishEncryption("shop key"), new BlowfishEncryption("shop key") },
			{ new DESEncryption("shop key"), new DESEncryption("shop key") },
			{ new DESedeEncryption("shop key"), new DESedeEncryption("shop key") } };
		for (int i = 0; i < pairs.length; i++) {
			String crypt = pairs[i][0].encryptStringB64("order 4711: 10 shares");
			assertEquals("order 4711: 10 shares", pairs[i][1].decryptStringB64(crypt), pairs[i][0].getClass().getName());
			// The token methods round-trip as well as the base64 ones.
			assertEquals("order 4711", pairs[i][1].decryptStringToken(pairs[i][0].encryptStringToken("order 4711")));
		}
		String crypt = new AESEncryption("shop key").encryptStringB64("order 4711: 10 shares");
		// A different key string must make decryption throw.
		assertThrows(Exception.class, () -> new AESEncryption("other key").decryptStringB64(crypt));
	}

	@Test
	void rsaWithDerAndXmlKeysAndWrongKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		// The bank and the shop each get their own key pair.
		KeyPair bank = gen.generateKeyPair();
		KeyPair shop = gen.generateKeyPair();
		// the keys as the application keeps them: DER files (X.509 public, PKCS#8 private)
		Path bankPub = Files.write(dir.resolve("bank.pub"), bank.getPublic().getEncoded());
		Path bankPri = Files.write(dir.resolve("bank.pri"), bank.getPrivate().getEncoded());

		RSAEncryption rsa = new RSAEncryption();
		// encryptAndSign takes the recipient's public key to encrypt and the sender's private key
		// to sign. decryptAndVerify takes the sender's public key to verify and the recipient's
		// private key to decrypt, here both read back from the DER files.
		String token = rsa.encryptAndSign("transfer 100".getBytes(), RSAEncryption.getPublicKey(bankPub.toString()), shop.getPrivate());
		assertEquals("transfer 100", new String(rsa.decryptAndVerify(token, shop.getPublic(), RSAEncryption.getPrivateKey(bankPri.toString()))));
		// signed by the shop, not by the bank
		assertThrows(Exception.class, () -> rsa.decryptAndVerify(token, bank.getPublic(), bank.getPrivate()));
		assertFalse(rsa.verifyData("transfer 100".getBytes(), rsa.signData("transfer 100".getBytes(), shop.getPrivate()), bank.getPublic()));

		// XML keys (.Net format) read back
		XMLKeyReader pub = new XMLKeyReader(true);
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(RSAEncryption.publicKeyAsXML(bankPub.toString()))), pub);
		assertEquals(bank.getPublic(), pub.getPublicKey());
		XMLKeyReader pri = new XMLKeyReader(false);
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(RSAEncryption.privateKeyAsXML(bankPri.toString()))), pri);
		PrivateKey fromXml = pri.getPrivateKey();
		// The XML-read keys work together for an encrypt and decrypt round trip.
		assertEquals("hello", rsa.decryptStringToken(rsa.encryptStringToken("hello", pub.getPublicKey()), fromXml));
	}
}
