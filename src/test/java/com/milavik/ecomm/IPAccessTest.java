package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.util.AccessCheckerFactory;

/**
 * IP access rules (AccessCheckerConfig): a blocked address gets the
 * ResponseMessage instead of the transaction, an allowed one passes, and
 * a changed rule file replaces the old rules.
 */
public class IPAccessTest {
	static String url;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		url = "/iiop/ECommDemo?tx=Hello3&cz=" + new DirEncryption().encrypt("demo");
	}

	/** Writes the rule file with a newer time stamp and lets the next request re-read it. */
	static void rules(File file, int version, String allow, String ip, String message) throws Exception {
		Files.writeString(file.toPath(), "<Access><Rule allow=\"" + allow + "\"><IP>" + ip + "</IP></Rule>"
				+ "<ResponseMessage>" + message + "</ResponseMessage></Access>");
		// Each version is stamped 10 s further ahead, so the file looks newer than the rules
		// already read, even when rewritten within the same second.
		file.setLastModified(System.currentTimeMillis() + version * 10000L);
		AccessCheckerFactory.createAccessChecker(file.getPath()).setLastCheckTime(0);
	}

	@Test
	void blockedAllowedAndReloaded(@TempDir File dir) throws Exception {
		File file = new File(dir, "access.xml");
		rules(file, 0, "false", "127.0.0.1", "Blocked here");
		AppCfg cfg = (AppCfg) WebAppServer.context().getServletContext().getAttribute("applicationConfig");
		// The rule file is switched on only through the live configuration and removed in finally.
		cfg.getHashtable().put("AccessCheckerConfig", file.getPath());
		try {
			// A blocked request gets the ResponseMessage text as the whole body.
			assertEquals("Blocked here", WebAppServer.get(url));
			// 127.0.0.1 is outside the new range, so it gets the opposite of allow="false"
			rules(file, 1, "false", "10.0.0.1", "Other");
			String page = WebAppServer.get(url);
			assertTrue(page.contains("Client: Demo Client"), page);
			rules(file, 2, "false", "127.0.0.0-127.0.0.255", "Go away");
			assertEquals("Go away", WebAppServer.get(url));
		} finally {
			cfg.getHashtable().remove("AccessCheckerConfig");
		}
	}
}
