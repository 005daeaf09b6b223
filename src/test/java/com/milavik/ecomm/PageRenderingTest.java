/*
 * Checks pages of the example client rendered by the shared embedded server, using the transaction
 * directory, cz and URL builder from WebApplicationTest. It covers one tag page under two
 * transaction styles, a JSP that uses a tag without the ecomm bean, an XSLT page both with the
 * default and with a caching TransformerFactory installed by re-running the filter's init objects,
 * PDF output, rule precedence in rules files against a proxy value source, and uploads kept in
 * memory, written to a directory, or sent as multipart/related. Tests that change the live
 * configuration or JVM properties undo the change in finally.
 */
package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.milavik.ecomm.WebApplicationTest.TXDIR;
import static com.milavik.ecomm.WebApplicationTest.appCfg;
import static com.milavik.ecomm.WebApplicationTest.cz;
import static com.milavik.ecomm.WebApplicationTest.url;
import com.milavik.ecomm.encryption.RSAEncryption;
import com.milavik.ecomm.tags.EcommBeanTag;
import com.milavik.ecomm.util.CachingTransformerFactory;
import com.milavik.ecomm.util.RulesFileCache;
import com.milavik.ecomm.util.XSLTCachingAppInitObject;
import com.milavik.ecomm.web.TemplateProcessing;
import com.milavik.example.DemoKeys;

/**
 * The example client's JSP page with the ecomm tag library (both transaction
 * styles), its XSLT page, PDF output and file uploads, in the embedded Jetty;
 * template rules.
 */
public class PageRenderingTest {

	@TempDir
	File tmp;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	void tagPageForBothTransactionStyles() throws Exception {
		for (String tx : new String[] { "FanTags", "Tags3" }) {
			// The values exercise the formatting asserted below: 1234.5 becomes "$1,234.50", 42
			// becomes "00000042", "**AB12**" becomes "AB12" and 2024-03-15 becomes "15.03.2024".
			String page = WebAppServer.get(url(tx, "&name=Ann&amount=1234.5&account=42&code=**AB12**&date=2024-03-15"));
			for (String s : new String[] { "Client: Demo Client (cz " + cz + ")", "Name: Ann", "Welcome back, Ann.",
					"Amount: $1,234.50", "Account: 00000042", "Code: AB12", "Date: 15.03.2024",
					"<li>first</li>", "<li>second</li>", "action=\"" + TXDIR + "\"", "name=\"tx\" value=\"" + tx + "\"" }) {
				assertTrue(page.contains(s), tx + " [" + s + "]: " + page);
			}
			Matcher m = Pattern.compile("Encrypted name: (\\S+)</p>").matcher(page);
			assertTrue(m.find(), page);
			// The token on the page has to decrypt with the demo private key back to the submitted
			// name.
			assertEquals("Ann", new RSAEncryption().decryptStringToken(m.group(1), DemoKeys.PAIR.getPrivate()));

			String tidx = WebApplicationTest.tidxOf(page);
			// This reuses the first page's tidx with another name; the page must show the same
			// tidx and compare Bob against the stored Ann.
			page = WebAppServer.get(url(tx, "&name=Bob&tidx=" + tidx.replace("$", "%24")));
			assertTrue(page.contains("Session: tidx=" + tidx + "<") && page.contains("You are not Ann."), tx + ": " + page);
		}
	}

	@Test
	void tagWithoutEcommBeanGivesTheTagLibraryError() throws Exception {
		File jsp = new File("src/main/webapp/nobean-test.jsp");
		// A throwaway JSP in the web root that uses ecomm:cz with no ecomm bean on the page; it is
		// deleted in finally.
		Files.write(jsp.toPath(), "<%@ taglib uri=\"/WEB-INF/ecomm.tld\" prefix=\"ecomm\" %><ecomm:cz/>".getBytes(StandardCharsets.ISO_8859_1));
		try {
			WebAppServer.Reply r = WebAppServer.call("/nobean-test.jsp", null, null, null);
			assertEquals(500, r.status);
			// A status of 500 is expected, with the tag library's own error text in the body.
			assertTrue(r.body.contains(EcommBeanTag.ECOMM_BEAN_ERROR), r.body);
		} finally {
			jsp.delete();
		}
	}

	@Test
	void xsltPageThroughKeywordAndXslParse() throws Exception {
		assertXslPages();
		// again with the caching TransformerFactory, as the filter's AppInitObject.1
		Filter filter = WebAppServer.context().getServletHandler().getFilter("ECommFilter").getFilter();
		// The test calls the filter's loader by reflection so that it can re-run the AppInitObject
		// entries while the server is up.
		Method load = FrameworkFilter.class.getDeclaredMethod("loadApplicationInitObjects");
		load.setAccessible(true);
		// The key has to be present before invoke, because the loader reads the configuration when
		// it runs.
		appCfg().getHashtable().put("AppInitObject.1", XSLTCachingAppInitObject.class.getName());
		try {
			load.invoke(filter);
			assertEquals(CachingTransformerFactory.class.getName(), System.getProperty("javax.xml.transform.TransformerFactory"));
			assertXslPages();
		} finally {
			appCfg().getHashtable().remove("AppInitObject.1");
			// Clearing the property returns later XSLT work in this JVM to the default factory.
			System.clearProperty("javax.xml.transform.TransformerFactory");
		}
	}

	private static void assertXslPages() throws Exception {
		// Each page is rendered twice, once plain and once with xslParse=true, and both must give
		// the same items.
		for (String more : new String[] { "", "&xslParse=true" }) {
			String page = WebAppServer.get(url("Xsl3", more));
			assertTrue(page.contains("<p>Items of Demo Client:</p>") && page.contains("<li>first</li>") && page.contains("<li>second</li>"), more + ": " + page);
		}
	}

	@Test
	void pdfFromTheFoDocument() throws Exception {
		WebAppServer.Reply r = WebAppServer.call(url("Pdf3", ""), null, null, null);
		assertEquals("application/pdf", r.contentType);
		// The body is decoded as ISO-8859-1, which maps each byte to one char, so the "%PDF"
		// header can be checked as text.
		assertTrue(r.body.startsWith("%PDF"), r.body);
	}

	@Test
	void rulesGroupTermsAndBindAndBeforeOr() throws Exception {
		File group = new File(tmp, "group.rules");
		Files.write(group.toPath(), List.of("(A.EQ.\"Y\" | B.EQ.\"Y\") & C.EQ.\"Y\"=GROUP"));
		File chain = new File(tmp, "chain.rules");
		Files.write(chain.toPath(), List.of("A.EQ.\"Y\" & B.EQ.\"Y\" | C.EQ.\"Y\"=CHAIN", "A.EQ.\"Y\" | B.EQ.\"Y\" & C.EQ.\"Y\"=OR"));
		HashMap values = new HashMap();
		// Every method of the proxy returns the map value for its first argument, so the rules see
		// A, B and C as "Y" or "N".
		TemplateProcessing tp = (TemplateProcessing) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { TemplateProcessing.class }, (proxy, method, args) -> values.get(args[0]));

		values.put("A", "Y"); values.put("B", "N"); values.put("C", "N");
		// Here (Y|N)&N is false, so no rule matches and the result is null.
		assertEquals(null, RulesFileCache.getRulesFile(group.getPath()).processRules(null, null, tp));
		// The first chain rule gives (Y&N)|N, which is false; the second gives Y|(N&N), which is
		// true, so "OR" shows & binding tighter than |.
		assertEquals("OR", RulesFileCache.getRulesFile(chain.getPath()).processRules(null, null, tp));
		values.put("A", "N"); values.put("C", "Y");
		// Now (N&N)|Y is true, so the first chain rule gives "CHAIN".
		assertEquals("CHAIN", RulesFileCache.getRulesFile(chain.getPath()).processRules(null, null, tp));
	}

	@Test
	void uploadsReachTheTransaction() throws Exception {
		// The form carries tx and cz as fields, so the POST goes to TXDIR with no query string.
		byte[] form = ("--XyZ\r\nContent-Disposition: form-data; name=\"tx\"\r\n\r\nUpload3\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"cz\"\r\n\r\n" + cz + "\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		String page = WebAppServer.call(TXDIR, "multipart/form-data; boundary=XyZ", form, null).body;
		assertTrue(page.contains("note: hello") && page.contains("upload: line1\r\nline2"), page);

		// For the second pass, files go to the directory behind the alias "uploads"; with
		// DeleteOnAccess off, the file stays there to be counted.
		JVMGlobalProperties.getProperties().put("ResultDir.uploads", tmp.getPath());
		appCfg().getHashtable().put("UploadFilesToTempDir", "true");
		appCfg().getHashtable().put("UploadFilesDirAlias", "uploads");
		appCfg().getHashtable().put("UploadFilesDeleteOnAccess", "false");
		try {
			page = WebAppServer.call(TXDIR, "multipart/form-data; boundary=XyZ", form, null).body;
			assertTrue(page.contains("note: hello") && page.contains("upload: line1\r\nline2"), page);
			// Exactly one file is expected, for the single file part.
			assertEquals(1, tmp.list().length);
		} finally {
			JVMGlobalProperties.getProperties().remove("ResultDir.uploads");
			appCfg().getHashtable().remove("UploadFilesToTempDir");
			appCfg().getHashtable().remove("UploadFilesDirAlias");
			appCfg().getHashtable().remove("UploadFilesDeleteOnAccess");
		}

		byte[] related = "--RrR\r\nContent-Type: text/xml\r\nContent-ID: <doc>\r\n\r\n<doc>hi</doc>\r\n--RrR--\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// This body has no form fields, so tx and cz travel in the URL instead.
		page = WebAppServer.call(url("Upload3", ""), "multipart/related; boundary=RrR; type=\"text/xml\"", related, null).body;
		// The part is reported under its Content-ID "<doc>".
		assertTrue(page.contains("part <doc>: <doc>hi</doc>"), page);
	}
}
