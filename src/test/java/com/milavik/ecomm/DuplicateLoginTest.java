package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.milavik.ecomm.encryption.DirEncryption;

/**
 * The duplicate-login check (checkForDuplicateLogin) through the example's
 * Logon and Logoff: a second browser is refused until the first logs off,
 * or in warn mode logged on and told.
 */
public class DuplicateLoginTest {
	static final File MARKERS = new File("src/main/webapp/WEB-INF/clients/demo/loginChecker");
	static String cz;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		cz = new DirEncryption().encrypt("demo");
	}

	/** One request of a browser: its cookies go with it and come back with the new ones. */
	static String call(String tx, String more, StringBuilder cookies) throws Exception {
		WebAppServer.Reply r = WebAppServer.call("/iiop/ECommDemo?tx=" + tx + "&cz=" + cz + more, null, null,
				cookies.length() > 0 ? cookies.toString() : null);
		if (r.cookies != null) {
			for (String c : r.cookies) {
				cookies.append(cookies.length() > 0 ? "; " : "").append(c.split(";")[0]);
			}
		}
		return r.body;
	}

	@Test
	void secondBrowserIsRefusedUntilLogoffOrWarned() throws Exception {
		String user = "user" + System.nanoTime();
		List<String> before = Arrays.asList(MARKERS.list());
		Hashtable cfg = ((AppCfg) WebAppServer.context().getServletContext().getAttribute("applicationConfig")).getHashtable();
		cfg.put("checkForDuplicateLogin", "true");
		cfg.put("DuplicateLoginCheckerEncryptionKey", "8147093526170348");
		try {
			StringBuilder a = new StringBuilder(), b = new StringBuilder(), c = new StringBuilder();
			String page = call("Logon", "&user=" + user, a);
			assertTrue(page.contains("Logged on as " + user), page);
			assertEquals(before.size() + 1, MARKERS.list().length);
			// ECommHttpSessionFilter runs, so the login ids are kept in the HttpSession
			assertTrue(a.toString().contains("JSESSIONID="), a.toString());
			page = call("Logon", "&user=" + user, b);
			assertTrue(page.contains("DUPLICATELOGIN: " + user + " is already logged on elsewhere"), page);
			assertTrue(call("Logon", "&user=" + user, a).contains("Logged on as " + user));

			Matcher m = Pattern.compile("tidx=(\\S+?\\$\\S+?)<").matcher(page = call("Logon", "&user=" + user, a));
			assertTrue(m.find(), page);
			page = call("Logoff", "&tidx=" + m.group(1).replace("$", "%24"), a);
			assertTrue(page.contains(user + " logged off"), page);
			assertEquals(before.size(), MARKERS.list().length);
			assertTrue(call("Logon", "&user=" + user, b).contains("Logged on as " + user));
			// a refused logon leaves the session on its own user, whom its logoff frees
			m = Pattern.compile("tidx=(\\S+?\\$\\S+?)<").matcher(page = call("Logon", "&user=" + user + "a", a));
			assertTrue(m.find(), page);
			String tidx = "&tidx=" + m.group(1).replace("$", "%24");
			assertTrue(call("Logon", "&user=" + user + tidx, a).contains("DUPLICATELOGIN: " + user + " is"));
			page = call("Logoff", tidx, a);
			assertTrue(page.contains(user + "a logged off"), page);

			cfg.put("DuplicateLoginWarnMode", "true");
			page = call("Logon", "&user=" + user, c);
			assertTrue(page.contains("Logged on as " + user) && page.contains("is also logged on elsewhere"), page);
		} finally {
			cfg.remove("checkForDuplicateLogin");
			cfg.remove("DuplicateLoginCheckerEncryptionKey");
			cfg.remove("DuplicateLoginWarnMode");
			for (File f : MARKERS.listFiles()) {
				if (!before.contains(f.getName())) {
					f.delete();
				}
			}
		}
	}
}
