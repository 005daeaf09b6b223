/*
 * Starts Jetty on a free loopback port, with ECommFilter configured from a generated ecomm.cfg in
 * front of ECommLoader at /iiop/Services. It also starts a GreenMail SMTP server, then calls
 * transaction classes nested in this test through plain HTTP GETs. The tx parameter names a nested
 * class as ApplicationServicesTest$Name, which the loader resolves under the configured package
 * path. The @AfterAll method undoes the JVM-wide effects of the application init objects on the
 * root, framework and app loggers and on the TransformerFactory system property.
 */
package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommFilter;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommUtil;
import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.example.FanDemo;

/**
 * Library services called from transactions of an application served by the
 * framework (ECommFilter and ECommLoader in Jetty on a loopback port, with an
 * application configuration and the client "demo" in a temporary directory):
 * mail from both transaction styles, the bean adapters, error lists and a
 * repeat sequence read by a template, and the application init objects for
 * JDK logging and XSLT caching.
 */
public class ApplicationServicesTest {
	/**
	 * Shared by all tests; holds the client directory, ecomm.cfg and the stylesheet written by the
	 * XSLT test.
	 */
	@TempDir
	static Path dir;
	static Server server;
	static String base;
	static GreenMail greenMail;
	static int smtpPort;
	/**
	 * The root logger's handlers, captured before the server starts so stop() can put them back.
	 */
	static Handler[] rootHandlers;

	@BeforeAll
	static void start() throws Exception {
		// The client directory is named demo to match the cz made by encrypting "demo" below.
		// demo.cfg names the resource file that supplies the text for error code E2.
		Path client = Files.createDirectories(dir.resolve("clients/demo"));
		Files.writeString(client.resolve("demo.cfg"), "clientname=Services Client\nresourceFile=demo.properties\n");
		Files.writeString(client.resolve("demo.properties"), "E2=Please choose a fund.\n");
		// The Beans transaction parses this template by the name "beans". It covers bean fields,
		// IF/ELSE, REPEAT over a bean array and over DataContainer rows, the current and next
		// repeat values, the last-page test and the error list.
		Files.writeString(client.resolve("beans.htm"), "<!--- read by the Beans transaction -->\n"
			+ "Name: ^acct.name^\n"
			+ "^IF:acct.active^\nActive\n^ENDIF^\n"
			+ "^REPEAT:acct.holdings^\nHolding: ^REPEATFIELD:acct.holdings:fund^ ^REPEATFIELD:acct.holdings:shares^\n^ENDREPEAT^\n"
			+ "Total: ^Total^\n"
			+ "^REPEAT:Row^\nRow ^REPEATCURRENT^: ^REPEATFIELD:Row:fund^\n^ENDREPEAT^\n"
			+ "Next: ^REPEATNEXT^\n"
			+ "^IF:ATLASTREPEAT^\nLast page\n^ELSE^\nMore pages\n^ENDIF^\n"
			+ "^REPEAT:Error^\nError ^REPEATFIELD:Error:Code^: ^REPEATFIELD:Error:Desc^\n^ENDREPEAT^\n");
		// ApplicationPrivateDirectory plus DataDirectory places client files under
		// dir/clients/demo. The Log* lines give each level its own destination; the logging test
		// expects info and warning printed and severe dropped.
		Path cfg = Files.writeString(dir.resolve("ecomm.cfg"), "PackagePath=com.milavik.ecomm.util\n"
			+ "ServiceName=Services\n"
			+ "ApplicationPrivateDirectory=" + dir + "\n"
			+ "DataDirectory=/clients/\n"
			// the template path check keeps the directory of the first web application of the class loader
			+ "checkTemplatePath=false\n"
			+ "AppInitObject.1=com.milavik.ecomm.util.ECommLoggingAppInitObject\n"
			+ "AppInitObject.2=com.milavik.ecomm.util.XSLTCachingAppInitObject\n"
			+ "LoggingPath.1=app\n"
			+ "LogInfo=NOHUP\n"
			+ "LogWarning=FILE\n"
			+ "LogSevere=IGNORE\n");

		// the logging init object takes the JDK's console handler off the root logger
		rootHandlers = Logger.getLogger("").getHandlers();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/");
		FilterHolder filter = ctx.addFilter(ECommFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("applicationConfig", cfg.toString());
		ctx.addServlet(ECommLoader.class, "/iiop/Services");
		server.setHandler(ctx);
		server.start();
		// base ends with the encoded '$' (%24), so appending a nested class name such as "Mail2"
		// forms tx=ApplicationServicesTest$Mail2.
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/iiop/Services?cz=" + new DirEncryption().encrypt("demo") + "&tx=ApplicationServicesTest%24";

		// Binding port 0 on loopback and closing the socket at once yields a free port number for
		// GreenMail to use.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			smtpPort = s.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterAll
	static void stop() throws Exception {
		greenMail.stop();
		server.stop();
		// Removes the factory selection, so TransformerFactory.newInstance() in later tests no
		// longer returns the caching factory.
		System.clearProperty("javax.xml.transform.TransformerFactory");
		// Removing each saved handler before adding it again leaves every handler attached to the
		// root logger exactly once.
		for (int i = 0; i < rootHandlers.length; i++) {
			Logger.getLogger("").removeHandler(rootHandlers[i]);
			Logger.getLogger("").addHandler(rootHandlers[i]);
		}
		// A null level makes the framework logger inherit its parent's level again. The loop then
		// detaches the ECommLoggerHandler instances from the framework and app loggers.
		Logger.getLogger("com.milavik").setLevel(null);
		String[] loggers = { "com.milavik", "app" };
		for (int i = 0; i < loggers.length; i++) {
			Handler[] handlers = Logger.getLogger(loggers[i]).getHandlers();
			for (int j = 0; j < handlers.length; j++) {
				if (handlers[j] instanceof ECommLoggerHandler) {
					Logger.getLogger(loggers[i]).removeHandler(handlers[j]);
				}
			}
		}
	}

	/**
	 * Reads error responses too, through getErrorStream for status 400 and above. ISO-8859-1 maps
	 * each byte to one char, so the body is compared byte for byte.
	 */
	static String get(String tx, String more) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + tx + more).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Qualified recipient domains for both sendMail styles. The test below accepts example.com and
	 * its subdomains and refuses a host that only starts with example.com.
	 */
	static final Vector DOMAINS = new Vector();
	static {
		DOMAINS.add("example.com");
	}

	/** eComm 2 style: CgiBase.sendMail with the form fields. */
	public static class Mail2 extends FanDemo {
		public void run() throws Exception {
			// getField reads the smtpport form field. The reply is "rc=" plus sendMail's result,
			// which is 250 when the SMTP server accepts the mail.
			response(("rc=" + sendMail("127.0.0.1", getField("smtpport"), DOMAINS)).getBytes());
		}
	}

	/** EComm3 style: ECommUtil.sendMail with the request attributes the application sets. */
	public static class Mail3 implements EComm3Object {
		public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception {
			String[] names = { "sender", "recipient", "subject", "message" };
			// Copies the form fields into request attributes, where ECommUtil.sendMail reads
			// sender, recipient, subject and message.
			for (int i = 0; i < names.length; i++) {
				req.setAttribute(names[i], req.getParameter(names[i]));
			}
			res.getWriter().print("rc=" + eu.sendMail("127.0.0.1", req.getParameter("smtpport"), DOMAINS));
		}

		public void cleanUp() {
		}
	}

	@Test
	void mailFromBothTransactionStyles() throws Exception {
		String form = "&smtpport=" + smtpPort + "&sender=shop%40example.com&subject=Order&message=Thank+you";
		assertEquals("rc=250", get("Mail2", form + "&recipient=ann%40example.com"));
		assertEquals("rc=250", get("Mail3", form + "&recipient=bob%40sales.example.com"));
		// Waits up to 5000 ms for two messages. The index checks below rely on the first request's
		// mail being received first.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals("ann@example.com", mails[0].getAllRecipients()[0].toString());
		assertEquals("Order", mails[0].getSubject());
		assertEquals("bob@sales.example.com", mails[1].getAllRecipients()[0].toString());

		// a recipient outside the qualified domains gets no mail
		assertEquals("rc=5", get("Mail2", form + "&recipient=eve%40elsewhere.org"));
		// A domain that merely begins with example.com does not qualify. Both styles answer rc=5
		// for it.
		assertEquals("rc=5", get("Mail3", form + "&recipient=eve%40example.com.elsewhere.org"));
		// The pause gives a mail time to arrive, if one had been sent, before the count is checked
		// again.
		Thread.sleep(300);
		assertEquals(2, greenMail.getReceivedMessages().length);
	}

	/** A holding of the account bean. */
	public static class Holding {
		private String fund;
		private int shares;

		public String getFund() {
			return fund;
		}

		public void setFund(String fund) {
			this.fund = fund;
		}

		public int getShares() {
			return shares;
		}

		public void setShares(int shares) {
			this.shares = shares;
		}
	}

	/** The JavaBean (read-write properties) shown through BeanContainer as acct. */
	public static class Account {
		private String name;
		private Holding[] holdings;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Always true, so ^IF:acct.active^ in the template prints "Active".
		 */
		public boolean isActive() {
			return true;
		}

		public Holding[] getHoldings() {
			return holdings;
		}

		public void setHoldings(Holding[] holdings) {
			this.holdings = holdings;
		}
	}

	/** A page of funds shown through DataContainer; its rows follow the repeat sequence. */
	public static class Page {
		/**
		 * Rows are picked by the repeat index, so any index the sequence reaches must stay within
		 * these four entries.
		 */
		private static final String[] FUNDS = { "Growth", "Income", "Bond", "Cash" };
		private IRepeatSequence seq;

		Page(IRepeatSequence seq) {
			this.seq = seq;
		}

		public String getTotal() {
			return "1,234.50";
		}

		/**
		 * Advances the sequence once per row until isAtLimit. With RepeatSequence(1, 2, 4), getRow
		 * sees indexes 1 and 2, which gives rows Income and Bond.
		 */
		public boolean hasNextRow() {
			if (seq.isAtLimit()) {
				return false;
			}
			seq.next();
			return true;
		}

		/**
		 * The key is ignored; the row depends only on the sequence's current index.
		 */
		public String getRow(String key) {
			return FUNDS[seq.getCurrentRepeatIndex()];
		}
	}

	/** Registers the adapters, the error list and the repeat sequence, and parses beans.htm. */
	public static class Beans implements EComm3Object {
		public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception {
			// the second page of two rows out of four
			RepeatSequence seq = new RepeatSequence(1, 2, 4);
			// Registering the sequence with ECommUtil feeds REPEATCURRENT, REPEATNEXT and
			// ATLASTREPEAT. The expected page shows rows 1 and 2, "Next: 3" and "More pages".
			eu.setRepeatSequence(seq);
			BeanErrors errors = new BeanErrors();
			// ^PARM:0^ in the inline text is replaced by the first parameter, which gives "Shares
			// of Growth must be whole numbers."
			errors.add("shares", new InlineBeanError("E1", "Shares of ^PARM:0^ must be whole numbers.", new Object[] { "Growth" }));
			// E2's text comes from the client's demo.properties, the resource file named in
			// demo.cfg.
			errors.add("fund", new ResourceBeanError("E2", eu));
			Account acct = new Account();
			acct.setName("Ann");
			Holding[] holdings = { new Holding(), new Holding() };
			holdings[0].setFund("Growth");
			holdings[0].setShares(10);
			holdings[1].setFund("Income");
			holdings[1].setShares(25);
			acct.setHoldings(holdings);
			// Each registered object supplies names to the template: acct.* from the bean, Total
			// and Row from Page's getters, and Error from the error list.
			eu.registerTPObject(new BeanContainer("acct", acct));
			eu.registerTPObject(new DataContainer(new Page(seq)));
			eu.registerTPObject(errors);
			eu.parse("beans", res.getWriter(), true);
		}

		public void cleanUp() {
		}
	}

	@Test
	void beanAdaptersErrorsAndRepeatSequenceInATemplate() throws Exception {
		String page = get("Beans", "");
		assertTrue(page.contains("Name: Ann\nActive\n"), page);
		assertTrue(page.contains("Holding: Growth 10\nHolding: Income 25\n"), page);
		assertTrue(page.contains("Total: 1,234.50\n"), page);
		assertTrue(page.contains("Row 1: Income\nRow 2: Bond\nNext: 3\nMore pages\n"), page);
		assertTrue(page.contains("Error E1: Shares of Growth must be whole numbers."), page);
		assertTrue(page.contains("Error E2: Please choose a fund."), page);
	}

	/** Logs through java.util.logging, as application code does. */
	public static class Log implements EComm3Object {
		public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception {
			// "app" is the logger named by LoggingPath.1 in ecomm.cfg, so its records go to the
			// destinations set by the Log* keys.
			Logger log = Logger.getLogger("app");
			log.info("info of the application");
			log.warning("warning of the application");
			log.severe("severe of the application");
			res.getWriter().print("logged");
		}

		public void cleanUp() {
		}
	}

	@Test
	void jdkLoggingGoesToTheConfiguredDestinations() throws Exception {
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is replaced before the request, so the log lines the configured destinations
		// print there are captured.
		System.setOut(new PrintStream(captured, true));
		String text;
		try {
			assertEquals("logged", get("Log", ""));
			// the request's log lines (FILE) are written after the page
			for (int i = 0; i < 50 && !captured.toString().contains("warning of the application"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(out);
		}
		text = captured.toString();
		assertTrue(text.contains("info of the application"), text);
		assertTrue(text.contains("warning of the application"), text);
		// LogSevere=IGNORE must keep the severe record out of the captured output.
		assertFalse(text.contains("severe of the application"), text);
	}

	@Test
	void xsltTemplatesAreCachedBySystemId() throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		// The XSLT init object has made TransformerFactory.newInstance() return the caching
		// factory for the whole JVM.
		assertTrue(tf instanceof CachingTransformerFactory, tf.getClass().getName());
		File xsl = dir.resolve("page.xsl").toFile();
		Files.writeString(xsl.toPath(), stylesheet("first"));
		String systemId = xsl.toURI().toString();
		assertEquals("first 7", transform(systemId));

		// changed, but with the old time stamp: the second transform comes from the cache
		long modified = xsl.lastModified();
		Files.writeString(xsl.toPath(), stylesheet("second"));
		// Putting the old time stamp back keeps the cache entry for this system id valid, so the
		// first stylesheet is still used.
		xsl.setLastModified(modified);
		assertEquals("first 7", transform(systemId));

		// A time stamp two seconds newer makes the cache reload the file, so the changed
		// stylesheet takes effect.
		xsl.setLastModified(modified + 2000);
		assertEquals("second 7", transform(systemId));
	}

	static String stylesheet(String word) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">" + word + " <xsl:value-of select=\"/fund\"/></xsl:template>"
			+ "</xsl:stylesheet>";
	}

	static String transform(String systemId) throws Exception {
		StringWriter sw = new StringWriter();
		// Each call gets a new factory from newInstance(), so the cache the test observes outlives
		// a single factory instance.
		TransformerFactory.newInstance().newTransformer(new StreamSource(systemId))
			.transform(new StreamSource(new StringReader("<fund>7</fund>")), new StreamResult(sw));
		return sw.toString();
	}
}
