package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.io.output.TeeOutputStream;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.util.LineCollector;
import com.milavik.ecomm.util.WebLogCache;

/**
 * The request log: every request through the filter logs its statistics line
 * (DB5), the browser line of a new session (DA9) and its messages (DB1) to
 * stdout, to a log server (a client per request, falling over to the
 * alternate host, or a pool of clients) or to a database through JDBC.
 * The log-server and database cases run the example application in a Jetty of
 * their own, with the application configuration plus the logging keys.
 */
public class RequestLoggingTest {
	/**
	 * The client name "demo" encrypted once for all tests. Every request and every expected log
	 * line carries it.
	 */
	static String cz;

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		cz = new DirEncryption().encrypt("demo");
	}

	/** The query of a new FanDemo session (DB5 and DA9) and of an unknown transaction (DB5 and DB1). */
	static final String[] REQUESTS = { "?tx=FanDemo&name=Ann&cz=", "?tx=NoSuchTx&cz=" };

	@Test
	void linesGoToStdoutWithoutLogServer() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The tee keeps the console output while the buffer collects it. Autoflush pushes each
		// line to both at once.
		System.setOut(new PrintStream(new TeeOutputStream(out, buf), true));
		try {
			for (String q : REQUESTS) {
				WebAppServer.get(WebApplicationTest.TXDIR + q + cz);
			}
			// The lines may come after the answer, so this polls up to 100 times at 100 ms, about
			// 10 s, before the final check.
			for (int i = 0; i < 100 && !stdoutHasAllLines(buf.toString()); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally, so a failed request still leaves System.out as it was for later
			// tests.
			System.setOut(out);
		}
		assertTrue(stdoutHasAllLines(buf.toString()), buf.toString());
	}

	/** True if the output holds a statistics line, a browser line and a COREERR message. */
	static boolean stdoutHasAllLines(String output) {
		boolean db5 = false, da9 = false, db1 = false;
		for (String line : output.split("\n")) {
			// " \\| " escapes the bar, which is a regex alternation otherwise. 28 fields means 27
			// separators. split drops trailing empty fields, so a line whose last fields are empty
			// counts fewer.
			db5 |= line.contains(" | ECommDemo | ") && line.split(" \\| ").length == 28;
			da9 |= line.contains(" | ECommDemo | " + cz + " | ") && line.split(" \\| ").length == 10;
			db1 |= line.contains(" | ECommDemo | " + cz + " | COREERR | ");
		}
		return db5 && da9 && db1;
	}

	@Test
	void logServerClientPerRequestFallsOverToTheAlternateHost() throws Exception {
		LineCollector logServer = new LineCollector();
		// the primary host is this machine over IPv6, where no log server listens
		Server app = startApp("UseLogServer=true", "PrimaryLogServerHost=::1",
				"AlternateLogServerHost.1=127.0.0.1", "LogServerPort=" + logServer.port());
		try {
			request(app, REQUESTS[0]);
			request(app, REQUESTS[1]);
			assertTrue(logServer.waitFor("TABLENAME: DA9 ").contains(" | ECommDemo | " + cz + " | "));
			assertTrue(logServer.waitFor("TABLENAME: DB1 ").contains(" | COREERR | "));
			assertTrue(logServer.waitFor("TABLENAME: DB5 ").split(" \\| ").length == 28);
			// Each request opens and closes a client of its own, so two requests give two
			// connections. The closes may lag the lines, hence up to 5 s of waiting.
			for (int i = 0; i < 50 && logServer.closed() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, logServer.connections());
			assertEquals(2, logServer.closed());
		} finally {
			app.stop();
			logServer.close();
		}
	}

	@Test
	void pooledLogServerClients() throws Exception {
		LineCollector logServer = new LineCollector();
		Server app = startApp("UseLogServer=true", "PoolWeblogClient=true", "PrimaryLogServerHost=127.0.0.1",
				"LogServerPort=" + logServer.port(), "ECommLogPoolSize=2", "ECommLogPoolMaxSize=2");
		try {
			for (int i = 0; i < 3; i++) {
				request(app, REQUESTS[0]);
			}
			// the browser line follows the statistics line
			for (int i = 0; i < 100 && count(logServer, "TABLENAME: DA9 ") < 3; i++) {
				Thread.sleep(100);
			}
			assertEquals(3, count(logServer, "TABLENAME: DB5 "));
			assertEquals(3, count(logServer, "TABLENAME: DA9 "));
			// With pool size and maximum both 2, three requests reuse the same two clients. They
			// stay open until the application stops.
			assertEquals(2, logServer.connections());
			assertEquals(0, logServer.closed());
		} finally {
			// Also drops the JVM-wide pool, even if stopping fails.
			stopPooledApp(app);
			logServer.close();
		}
	}

	@Test
	void databaseThroughJdbc() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
		// application's clients and this test's connection see the same tables. INIT runs the
		// script on each new connection.
		String url = "jdbc:h2:mem:requestlog;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:ecomm-logging.sql'";
		Server app = startApp("UseLogServer=true", "PoolWeblogClient=true", "ECommLogPoolSize=2",
				"IECommLogging_Class=com.milavik.ecomm.util.WebLogDB2Client",
				"ILogPoolInitObject_Class=com.milavik.ecomm.util.WLCDB2InitObj",
				"loggingJDBCDriver=org.h2.Driver", "loggingJDBCURL=" + url,
				"loggingJDBCUser=sa", "loggingJDBCUserPassword=");
		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			request(app, REQUESTS[0]);
			request(app, REQUESTS[1]);
			String sql = "select (select count(*) from DB5 where SERVICE_NAME = 'ECommDemo'),"
					+ " (select count(*) from DA9 where TEMPLATE_DIRECTORY = '" + cz + "' and HTTP_METHOD = 'GET'),"
					+ " (select count(*) from DB1 where MESSAGE_CODE = 'COREERR')";
			String counts = "";
			// Expected are two statistics lines (one per request), one browser line from the new
			// FanDemo session and one COREERR message from the unknown transaction. counts starts
			// empty, so the query runs at least once.
			for (int i = 0; i < 100 && !counts.equals("2 1 1"); i++) {
				Thread.sleep(100);
				ResultSet rs = con.createStatement().executeQuery(sql);
				rs.next();
				counts = rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3);
			}
			assertEquals("2 1 1", counts);
		} finally {
			stopPooledApp(app);
		}
	}

	/**
	 * Starts the example application in a Jetty of its own on a free loopback port; its
	 * application configuration is WEB-INF/ecomm.cfg followed by the given lines.
	 */
	Server startApp(String... lines) throws Exception {
		File cfg = new File(dir, "ecomm.cfg");
		// The configuration is the shipped ecomm.cfg with the given keys appended, each on a line
		// of its own.
		Files.writeString(cfg.toPath(), Files.readString(new File("src/main/webapp/WEB-INF/ecomm.cfg").toPath())
				+ "\n" + String.join("\n", lines) + "\n");
		// Override descriptors are applied after web.xml, so this sets the filter's
		// applicationConfig to the temp file.
		File override = new File(dir, "override-web.xml");
		Files.writeString(override.toPath(), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
				+ "<filter><filter-name>ECommFilter</filter-name><init-param><param-name>applicationConfig</param-name>"
				+ "<param-value>" + cfg.getAbsolutePath() + "</param-value></init-param></filter></web-app>");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the application use the test's classes. So WebLogCache here
		// is the same class the filter uses, and stopPooledApp can reset it.
		ctx.setParentLoaderPriority(true);
		ctx.setOverrideDescriptor(override.getAbsolutePath());
		server.setHandler(ctx);
		server.start();
		return server;
	}

	/** Sends a GET with the query and the demo client to the application's loader. */
	static String request(Server app, String query) throws Exception {
		// The connector binds its port on start, so the local port is known only now.
		int port = ((ServerConnector) app.getConnectors()[0]).getLocalPort();
		URL url = new URL("http://127.0.0.1:" + port + WebApplicationTest.TXDIR + query + cz);
		try (InputStream in = url.openStream()) {
			// ISO-8859-1 maps each byte to one char, so any body decodes. openStream throws on an
			// error status.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static int count(LineCollector logServer, String text) {
		int n = 0;
		// Counts over an array of the lines taken once.
		for (Object line : logServer.lines.toArray()) {
			if (((String) line).contains(text)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Stops an application that used the log-client pool. The filter's destroy closes the
	 * pool's clients; the pool itself is made once per JVM, so it is dropped here for the
	 * next test that configures one.
	 */
	static void stopPooledApp(Server app) throws Exception {
		try {
			app.stop();
		} finally {
			Field pool = WebLogCache.class.getDeclaredField("logPool");
			pool.setAccessible(true);
			// The field is static, hence the null target.
			pool.set(null, null);
		}
	}
}
