/*
 * Drives the example web application through WebAppServer, which the @BeforeAll method starts once
 * for the whole class. Each test builds transaction URLs on the /iiop/ECommDemo path with the
 * encrypted client code and checks the returned HTML. A first request returns a tidx session key,
 * and later requests pass that key back to reach the stored form values. Some tests age a session
 * file on disk, switch entries in the live application configuration, or post XML and form bodies.
 * Each configuration change is undone in a finally block, so later tests run against the default
 * settings.
 */
package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.milavik.ecomm.encryption.DirEncryption;

/**
 * The example web application served by the framework in Jetty: both
 * transaction styles with their sessions, the XML loaders, the ping and the
 * error pages of the loader's own checks.
 */
public class WebApplicationTest {
	static final String TXDIR = "/iiop/ECommDemo";
	/**
	 * Encrypting the directory name "demo" gives the cz that selects the demo client. Repeated
	 * encryption gives the same value (see DirEncryptionTest), so computing it once is valid for
	 * every request.
	 */
	static final String cz = new DirEncryption().encrypt("demo");

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Finds the first tidx= value that contains a '$' and ends right before a '<'. For example,
	 * "tidx=ab$12<" gives "ab$12". The assertion carries the page as its message, so a page
	 * without a session key is printed in full.
	 */
	static String tidxOf(String page) {
		Matcher m = Pattern.compile("tidx=(\\S+?\\$\\S+?)<").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	/**
	 * Builds a GET URL for a transaction: url("FanDemo", "&name=x") gives
	 * TXDIR?tx=FanDemo&cz=<cz>&name=x. A non-empty more must start with '&'.
	 */
	static String url(String tx, String more) {
		return TXDIR + "?tx=" + tx + "&cz=" + cz + more;
	}

	/**
	 * Reads the live configuration object stored as the servlet context attribute
	 * "applicationConfig". Tests put keys into its hashtable to switch options on the running
	 * server.
	 */
	static AppCfg appCfg() {
		return (AppCfg) WebAppServer.context().getServletContext().getAttribute("applicationConfig");
	}

	@Test
	void fanWebCgiSessionKeepsTheFormValue() throws Exception {
		String page = WebAppServer.get(url("FanDemo", "&name=Ann"));
		assertTrue(page.contains("Client: Demo Client (cz " + cz + ")"), page);
		assertTrue(page.contains("<li>first</li>") && page.contains("<li>second</li>"), page);
		assertTrue(page.contains("action=\"" + TXDIR + "\""), page);
		String tidx = tidxOf(page);
		// The '$' in the session key is percent-encoded as %24 before it goes back into the query
		// string.
		page = WebAppServer.get(url("FanDemo", "&tidx=" + tidx.replace("$", "%24")));
		assertTrue(page.contains("Name: Ann"), page);
	}

	@Test
	void fanWebCgiUnknownAndExpiredSessions() throws Exception {
		String page = WebAppServer.get(url("FanDemo", "&tidx=nosuchsession%24abc"));
		assertTrue(page.contains("SESSIONMISSING"), page);

		String tidx = tidxOf(WebAppServer.get(url("FanDemo", "")));
		// The session file is named after the part of tidx before the '$' and sits in the demo
		// client's sessions directory under the web application sources.
		File ses = new File("src/main/webapp/WEB-INF/clients/demo/sessions/" + tidx.substring(0, tidx.indexOf('$')) + ".ses");
		// Polls up to 50 times at 100 ms intervals, because the page can arrive before the session
		// file exists. The extra 300 ms pause lets the write settle before the time stamp is
		// changed.
		for (int i = 0; i < 50 && !ses.isFile(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		// Moving the modification time an hour back makes the session count as expired. The next
		// request must answer SESSIONTIMEOUT and delete the file.
		ses.setLastModified(System.currentTimeMillis() - 3600 * 1000L);
		page = WebAppServer.get(url("FanDemo", "&tidx=" + tidx.replace("$", "%24")));
		assertTrue(page.contains("SESSIONTIMEOUT"), page);
		assertFalse(ses.exists());
	}

	@Test
	void ecomm3TransactionAndSecureTransaction() throws Exception {
		String page = WebAppServer.get(url("Hello3", "&name=Bob"));
		String tidx = tidxOf(page);
		assertTrue(WebAppServer.get(url("Hello3", "&tidx=" + tidx.replace("$", "%24"))).contains("Name: Bob"));

		// Account refuses an unknown session. A session that Hello3 created without a logon gives
		// the error page. Only the session that Logon creates shows the account.
		page = WebAppServer.get(url("Account", "&tidx=nosuchsession%24abc"));
		assertTrue(page.contains("SESSIONMISSING"), page);
		page = WebAppServer.get(url("Account", "&tidx=" + tidx.replace("$", "%24")));
		assertTrue(page.contains("Online Transaction Error"), page);

		page = WebAppServer.get(url("Logon", "&user=carol"));
		tidx = tidxOf(page);
		page = WebAppServer.get(url("Account", "&tidx=" + tidx.replace("$", "%24")));
		assertTrue(page.contains("Account of carol"), page);
	}

	@Test
	void xmlBodiesRunTheTransaction() throws Exception {
		// The XML body carries tx and cz as elements instead of query parameters. Both loader
		// paths must run the same FanDemo transaction from it.
		byte[] xml = ("<?xml version=\"1.0\"?><req><tx>FanDemo</tx><cz>" + cz + "</cz></req>").getBytes(StandardCharsets.ISO_8859_1);
		for (String loader : new String[] { "/DataLoader", "/XMLLoader" }) {
			WebAppServer.Reply r = WebAppServer.call(TXDIR + loader, "text/xml", xml, null);
			assertTrue(r.body.contains("Client: Demo Client"), loader + ": " + r.body);
		}
	}

	@Test
	void pingAnswers() throws Exception {
		assertTrue(WebAppServer.get(TXDIR + "?__ecommPing").contains("$$PingOK$$"));
	}

	@Test
	void containerSessionsAndWriteHot() throws Exception {
		// UseHttpSession=true keeps the session in the container's HTTP session. The reply carries
		// a cookie and no .ses file is written. The follow-up request sends only the cookie's
		// name=value part, the text before the first ';'.
		appCfg().getHashtable().put("UseHttpSession", "true");
		try {
			WebAppServer.Reply r = WebAppServer.call(url("Hello3", "&name=Dan"), null, null, null);
			String tidx = tidxOf(r.body);
			assertNotNull(r.cookie);
			assertFalse(new File("src/main/webapp/WEB-INF/clients/demo/sessions/" + tidx.substring(0, tidx.indexOf('$')) + ".ses").exists());
			r = WebAppServer.call(url("Hello3", "&tidx=" + tidx.replace("$", "%24")), null, null, r.cookie.split(";")[0]);
			assertTrue(r.body.contains("Name: Dan"), r.body);
		} finally {
			appCfg().getHashtable().remove("UseHttpSession");
		}
		// With the default settings restored, a request carrying the __ecommwhtb flag must still
		// render the FanDemo page.
		String page = WebAppServer.get(url("FanDemo", "&__ecommwhtb=true"));
		assertTrue(page.contains("Client: Demo Client"), page);
	}

	@Test
	void loaderChecksGiveTheErrorPage() throws Exception {
		// Each loader check must give the error page: a request with no tx, a tx holding the
		// encoded <script>, and a cz that names no client.
		assertTrue(WebAppServer.get(TXDIR + "?cz=" + cz).contains("Online Transaction Error"));
		assertTrue(WebAppServer.get(url("FanDemo%3Cscript%3E", "")).contains("Online Transaction Error"));
		assertTrue(WebAppServer.get(TXDIR + "?tx=FanDemo&cz=nosuchclient").contains("Online Transaction Error"));
		// BlockGet=true refuses transactions sent by GET. The same fields sent as a form-encoded
		// POST body still run FanDemo.
		appCfg().getHashtable().put("BlockGet", "true");
		try {
			assertTrue(WebAppServer.get(url("FanDemo", "")).contains("Online Transaction Error"));
			String body = "tx=FanDemo&cz=" + cz;
			assertTrue(WebAppServer.call(TXDIR, "application/x-www-form-urlencoded", body.getBytes(), null).body.contains("Client: Demo Client"));
		} finally {
			appCfg().getHashtable().remove("BlockGet");
		}
	}
}
