/*
 * Checks, over HTTP against a started WebAppServer, that the WebAppDemo servlet shows service and
 * client for an encrypted client code and keeps the name across requests through the tidx it hands
 * back, and that a transaction run under /iiop gets an error message instead of a WebAppUtil.
 */
package com.milavik.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommUtil;
import com.milavik.ecomm.WebAppServer;
import com.milavik.ecomm.WebAppUtilFactory;
import com.milavik.ecomm.encryption.DirEncryption;

/**
 * Framework services for a plain servlet behind ECommFilter (WebAppDemo,
 * through WebAppUtilFactory), and their refusal inside a loader transaction.
 */
public class WebAppDemoTest {
	/**
	 * Encrypted client name "demo", set once by start() and used by both tests.
	 */
	static String cz;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		cz = new DirEncryption().encrypt("demo");
	}

	@Test
	void plainServletGetsConfigSessionAndTemplate() throws Exception {
		String page = WebAppServer.get("/WebAppDemo?cz=" + cz + "&name=Eve");
		assertTrue(page.contains("Service: ECommDemo, client: Demo Client"), page);
		// Takes the tidx value up to the next '<'; it must contain a '$'.
		Matcher m = Pattern.compile("tidx=(\\S+?\\$\\S+?)<").matcher(page);
		assertTrue(m.find(), page);
		// Percent-encodes '$' so it survives in the query string.
		String tidx = m.group(1).replace("$", "%24");
		page = WebAppServer.get("/WebAppDemo?client=demo&tidx=" + tidx);
		assertTrue(page.contains("Name: Eve"), page);
		// Same lookup with cz in the path instead of a parameter.
		page = WebAppServer.get("/WebAppDemo/" + cz + "?tidx=" + tidx);
		assertTrue(page.contains("Name: Eve") && page.contains("client: Demo Client"), page);
	}

	@Test
	void refusedInsideALoaderTransaction() throws Exception {
		// tx names the nested class by its binary name, '$' sent as %24.
		String page = WebAppServer.get("/iiop/ECommDemo?tx=WebAppDemoTest%24Refused&cz=" + cz);
		assertTrue(page.contains("WebAppUtil can only be used by Web services"), page);
	}

	/** A loader transaction that asks for a WebAppUtil and shows the answer. */
	public static class Refused implements EComm3Object {
		public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception {
			try {
				WebAppUtilFactory.getInstance();
				res.getWriter().print("accepted");
			} catch (Exception e) {
				res.getWriter().print(e.getMessage());
			}
		}

		public void cleanUp() {
		}
	}
}
