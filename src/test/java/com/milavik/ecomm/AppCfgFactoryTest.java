/*
 * Writes a small configuration file into a temporary directory and loads it through AppCfgFactory.
 * The first test checks how repeated and composite keys are gathered and how the typed getters
 * treat odd or missing values. The second checks that a path with no file raises ServletException.
 */
package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The application configuration file: repeated keys, boolean and number
 * values, and a missing file.
 */
public class AppCfgFactoryTest {
	@TempDir
	Path dir;

	@Test
	void readsRepeatedKeysAndValues() throws Exception {
		File f = dir.resolve("app.cfg").toFile();
		Files.writeString(f.toPath(), String.join("\n",
				"# comment",
				"ServiceName=Demo=1",
				"header=X-Frame-Options=DENY",
				"header=Cache-Control=no-cache",
				"scriptKeyword=a",
				"scriptKeyword=b",
				"scriptPatternKeyword=x*",
				"AllowGetForTransaction=Tx1",
				"AllowGetForTransaction=Tx2",
				"UseLogServer=TRUE",
				"Other=yes",
				"LogServerPort=5031",
				""));
		AppCfg cfg = AppCfgFactory.loadAppCfg(f.getPath());

		// Only the first '=' splits key from value, so "Demo=1" stays whole. Header lines are
		// split again at their next '=' into header name and value.
		assertEquals("Demo=1", cfg.getServiceName());
		assertEquals("DENY", cfg.getHeaderValue("X-Frame-Options"));
		assertEquals("no-cache", cfg.getHeaderValue("Cache-Control"));
		// Repeated scriptKeyword lines keep file order as a list. AllowGetForTransaction lines are
		// checked only for membership, since they come back as a Set.
		assertEquals(Arrays.asList("a", "b"), (ArrayList) cfg.getObject("scriptKeys"));
		assertEquals(Arrays.asList("x*"), (ArrayList) cfg.getObject("scriptPatternKeys"));
		assertTrue(((Set) cfg.getObject("AllowGetForTransactions")).containsAll(Arrays.asList("Tx1", "Tx2")));
		// TRUE counts as true regardless of case, while "yes" and a missing key both read false.
		// Missing numeric keys give -1.
		assertTrue(cfg.getUseLogServer());
		assertFalse(cfg.getBooleanValue("Other"));
		assertFalse(cfg.getBooleanValue("Missing"));
		assertEquals(5031, cfg.getIntValue("LogServerPort"));
		assertEquals(-1, cfg.getIntValue("Missing"));
		assertEquals(-1L, cfg.getLongValue("Missing"));
	}

	@Test
	void missingFileIsAServletException() {
		assertThrows(ServletException.class,
				() -> AppCfgFactory.loadAppCfg(dir.resolve("nosuch.cfg").toString(), null));
	}
}
