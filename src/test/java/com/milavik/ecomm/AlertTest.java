/*
 * Runs the application's alert paths end to end against receivers on this machine: an SNMP4J
 * listener on a free UDP port queues every trap it gets, and a GreenMail SMTP server on a free
 * port collects the mail. Before each test the SNMP keys are written into both live global
 * property maps, aimed at that listener, and the SMTP port goes into the system properties. After
 * each test the maps and mail keys are put back. The tests raise a memory alert through the
 * running web application, a long-running request alert through a second Jetty server with loop
 * tracking on, and connection-refused errors through SocketCommunicator, then assert the traps and
 * mails that result.
 */
package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.util.GlobalPropertiesConfigFile;
import com.milavik.ecomm.util.IRouter;
import com.milavik.ecomm.util.MfndSocketData;
import com.milavik.ecomm.util.SocketCommunicator;

/**
 * The alerts, received on this machine by an SNMP4J trap listener and a
 * GreenMail SMTP server: the memory alert of the filter, the long-running
 * request alert of ECommSendLoopingAlert and the error paging of ECommError.
 */
public class AlertTest {
	/**
	 * The three binding OIDs sit under the enterprise OID. assertTrap expects the error code under
	 * OID_NUMBER at binding 0 and the application name under OID_APP at binding 1.
	 */
	static final String ENTERPRISE = "1.3.6.1.4.1.32473";
	static final String OID_NUMBER = ENTERPRISE + ".1.1";
	static final String OID_APP = ENTERPRISE + ".1.2";
	static final String OID_MSG = ENTERPRISE + ".1.3";

	static Snmp snmp;
	static int trapPort;
	/**
	 * Filled on the SNMP listener's thread and read with poll timeouts, because traps arrive
	 * asynchronously. setKeys empties it before each test.
	 */
	static LinkedBlockingQueue<PDUv1> traps = new LinkedBlockingQueue<PDUv1>();
	static GreenMail greenMail;
	static int smtpPort;

	Properties jvm;
	Properties global;
	/**
	 * Full copies taken before each test. restoreKeys clears the live maps and refills them from
	 * these, so keys a test added are dropped as well.
	 */
	Hashtable savedJvm;
	Hashtable savedGlobal;
	/**
	 * Indexed like MAIL_KEYS. A null entry means the system property was unset before the test, so
	 * it is cleared again afterwards.
	 */
	String[] savedMail = new String[2];
	static final String[] MAIL_KEYS = { "mail.smtp.host", "mail.smtp.port" };

	@BeforeAll
	static void startReceivers() throws Exception {
		WebAppServer.start();
		// Port 0 lets the system pick a free UDP port. The actual port is read back after listen()
		// and then used as SNMPReceiverPort.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
				new UdpAddress(InetAddress.getByName("127.0.0.1"), 0));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				// Each received PDU is queued as a v1 trap for assertTrap.
				traps.add((PDUv1) e.getPDU());
			}
		});
		snmp.listen();
		trapPort = transport.getListenAddress().getPort();

		// The socket is opened on port 0 and closed at once, only to learn a free port number for
		// GreenMail.
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		// GreenMail makes the JVM's default mail session, on properties of its own, when it
		// receives a mail (GreenMailUtil.newMimeMessage); the alerts' mail classes expect the
		// default session on the system properties, as in a server: start without one.
		Field defaultSession = Session.class.getDeclaredField("defaultSession");
		defaultSession.setAccessible(true);
		defaultSession.set(null, null);
		greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterAll
	static void stopReceivers() throws Exception {
		greenMail.stop();
		snmp.close();
	}

	/**
	 * The SNMP keys in both live JVM-global properties (JVMGlobalProperties for the memory alert,
	 * GlobalPropertiesConfigFile for ECommSNMP and the loop alert), the SMTP port in the system properties;
	 * all restored after each test.
	 */
	@BeforeEach
	void setKeys() throws Exception {
		// The returned Properties object is changed in place, so the filter sees these puts and
		// the restore without reloading.
		jvm = JVMGlobalProperties.getProperties();
		// globalProperties is a private static field; reflection reaches the instance whose map
		// the alert classes read.
		Field f = GlobalPropertiesConfigFile.class.getDeclaredField("globalProperties");
		f.setAccessible(true);
		global = ((GlobalPropertiesConfigFile) f.get(null)).getProperties();
		savedJvm = new Hashtable(jvm);
		savedGlobal = new Hashtable(global);
		for (int i = 0; i < MAIL_KEYS.length; i++) {
			savedMail[i] = System.getProperty(MAIL_KEYS[i]);
		}
		// Pointing SNMPReceiverAddress and SNMPReceiverPort at the listener routes every trap into
		// traps. The specific trap number 7 is what assertTrap checks.
		for (Properties p : new Properties[] { jvm, global }) {
			p.put("ECommSNMPOIDAppName", "ECommDemo");
			p.put("ECommSNMPOIDNumber", OID_NUMBER);
			p.put("ECommSNMPOIDApp", OID_APP);
			p.put("ECommSNMPOIDMsg", OID_MSG);
			p.put("SNMPEnterpriseValue", ENTERPRISE);
			p.put("SNMPSpecificTrapNumber", "7");
			p.put("SNMPReceiverAddress", "127.0.0.1");
			p.put("SNMPReceiverPort", String.valueOf(trapPort));
		}
		System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
		// Leftovers from an earlier test are discarded, so each test's trap queue starts empty and
		// its mail count starts at 1.
		traps.clear();
		greenMail.purgeEmailFromAllMailboxes();
	}

	@AfterEach
	void restoreKeys() {
		jvm.clear();
		jvm.putAll(savedJvm);
		global.clear();
		global.putAll(savedGlobal);
		// the alerts' mail classes set mail.smtp.host in the system properties
		for (int i = 0; i < MAIL_KEYS.length; i++) {
			if (savedMail[i] == null) {
				System.clearProperty(MAIL_KEYS[i]);
			} else {
				System.setProperty(MAIL_KEYS[i], savedMail[i]);
			}
		}
	}

	/** Asserts the next trap: enterprise, specific number, code, application and a message binding. */
	static void assertTrap(String code, String message) throws Exception {
		// Waits up to 10 seconds for the next trap. A null result fails with the expected code in
		// the message.
		PDUv1 trap = traps.poll(10, TimeUnit.SECONDS);
		assertNotNull(trap, "no trap " + code);
		assertEquals(ENTERPRISE, trap.getEnterprise().toString());
		// Generic trap 6 is the SNMPv1 enterprise-specific type, which carries the specific number
		// set in SNMPSpecificTrapNumber.
		assertEquals(6, trap.getGenericTrap());
		assertEquals(7, trap.getSpecificTrap());
		assertEquals(OID_NUMBER, trap.get(0).getOid().toString());
		assertEquals(code, trap.get(0).getVariable().toString());
		assertEquals(OID_APP, trap.get(1).getOid().toString());
		assertEquals("ECommDemo", trap.get(1).getVariable().toString());
		// The message binding may be at any position, so every binding is scanned and a substring
		// match is enough.
		boolean found = false;
		for (VariableBinding vb : trap.getVariableBindings()) {
			found |= vb.getOid().toString().equals(OID_MSG) && vb.getVariable().toString().contains(message);
		}
		assertTrue(found, trap.toString());
	}

	/** Waits for the n-th mail and asserts its recipient and subject. */
	static void assertMail(int n, String to, String subject) throws Exception {
		// waitForIncomingEmail waits until n mails have arrived in total, so n counts the mails of
		// the whole test, and the n-th one is at index n-1.
		assertTrue(greenMail.waitForIncomingEmail(10000, n), "no mail " + subject);
		MimeMessage mail = greenMail.getReceivedMessages()[n - 1];
		assertEquals(to, mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals(subject, mail.getSubject().trim());
	}

	/** Reads the memory alert keys as the filter does at init. */
	static void initMemoryLoggingVars() throws Exception {
		// The method is declared on FrameworkFilter and is not public. Calling it on a fresh
		// ECommFilter reads the memory keys from jvm into FrameworkFilter's static fields.
		Method m = FrameworkFilter.class.getDeclaredMethod("initMemoryLoggingVars");
		m.setAccessible(true);
		m.invoke(new ECommFilter());
	}

	@Test
	void memoryAlertOnceWithinTheSleepThenCleared() throws Exception {
		// These statics are changed by the test, so the finally block puts them back and clears
		// memoryAlertActive.
		int logField = FrameworkFilter.memoryLogField;
		long thresh = FrameworkFilter.memoryAlertThresh;
		long sleep = FrameworkFilter.memoryAlertSleep;
		try {
			jvm.put("MemoryLogField", "3");
			// Threshold 0 raises the alert on the first request. Changing it to 1 later makes the
			// next request after the sleep send the clear.
			jvm.put("MemoryAlertThresh", "0");
			jvm.put("MemoryAlertSleep", "1000");
			jvm.put("MemoryAlertErrorCode", "1050");
			jvm.put("MemoryAlertClearCode", "00000");
			jvm.put("MemoryAlertSendSNMP", "true");
			jvm.put("MemoryAlertSendMail", "true");
			jvm.put("MemoryAlertSendMailTo", "ops@localhost");
			jvm.put("MemoryAlertSendMailFrom", "ecomm@localhost");
			jvm.put("MemoryAlertMailServer", "127.0.0.1");
			// Both waits are zeroed so that state left by an earlier request cannot hold back the
			// first alert. initMemoryLoggingVars then reads the 1000 ms sleep from jvm.
			FrameworkFilter.memoryAlertSleep = 0;
			FrameworkFilter.sendNextMemoryAlert = 0;
			initMemoryLoggingVars();

			String url = WebApplicationTest.TXDIR + "?tx=Hello3&cz=" + new DirEncryption().encrypt("demo");
			WebAppServer.get(url);
			// within MemoryAlertSleep: no second alert (the next trap below is the cleared one)
			WebAppServer.get(url);
			assertTrap("1050", "Memory alert for");
			assertMail(1, "ops@localhost", "Application Memory Alert");

			jvm.put("MemoryAlertThresh", "1");
			initMemoryLoggingVars();
			// Sleeps 1100 ms, just past the 1000 ms MemoryAlertSleep, so the clear alert is
			// allowed out.
			Thread.sleep(1100);
			WebAppServer.get(url);
			assertTrap("00000", "Memory alert cleared for");
			assertMail(2, "ops@localhost", "Application Memory Alert Cleared");
			// Three requests yield exactly one alert and one clear: no further trap within 300 ms,
			// and two mails in all.
			assertNull(traps.poll(300, TimeUnit.MILLISECONDS));
			assertEquals(2, greenMail.getReceivedMessages().length);
		} finally {
			FrameworkFilter.memoryLogField = logField;
			FrameworkFilter.memoryAlertThresh = thresh;
			FrameworkFilter.memoryAlertSleep = sleep;
			FrameworkFilter.memoryAlertActive = false;
		}
	}

	@Test
	void longRunningRequestAlertAndCompletedAlert(@TempDir File dir) throws Exception {
		// The tracker allows 500 ms and checks every 100 ms. The request below asks for 1500 ms,
		// so it crosses the limit while running and completes afterwards.
		File cfg = new File(dir, "ecomm.cfg");
		Files.write(cfg.toPath(), ("PackagePath=com.milavik.example\n"
				+ "ServiceName=ECommDemo\n"
				+ "ApplicationPrivateDirectory=" + new File("src/main/webapp").getAbsolutePath() + "\n"
				+ "DataDirectory=/WEB-INF/clients/\n"
				+ "TrackECommInfiniteLoopThread=true\n"
				+ "ECommThreadAlertObject=com.milavik.ecomm.ECommSendLoopingAlert\n"
				+ "ECommThreadTimeoutLimit=500\n"
				+ "ECommThreadLoopingSleepInterval=100\n"
				+ "ECommSendThreadLoopingEMail=true\n"
				+ "ECommSendThreadLoopingSNMP=true\n"
				+ "ECommThreadLoopingSendEmailTo=ops@localhost\n"
				+ "ECommThreadLoopingSendEmailFrom=ecomm@localhost\n"
				+ "ECommThreadLoopingMailServer=127.0.0.1\n").getBytes(StandardCharsets.ISO_8859_1));

		// the example application with this configuration in a second server, so that
		// its filter starts the loop tracker at init
		Server server = new Server();
		// No port is set, so the connector binds a free one, read back with getLocalPort().
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setResourceBase("src/main/webapp");
		// The filter's applicationConfig init parameter points at the temporary file, so the
		// filter starts the loop tracker with these settings.
		ctx.addFilter(ECommFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST))
				.setInitParameter("applicationConfig", cfg.getPath());
		ctx.addServlet(ECommLoader.class, "/iiop/ECommDemo");
		server.setHandler(ctx);
		server.start();
		try {
			String cz = new DirEncryption().encrypt("demo");
			try (InputStream in = new URL("http://127.0.0.1:" + connector.getLocalPort()
					+ "/iiop/ECommDemo?tx=LongRun&cz=" + cz + "&ms=1500").openStream()) {
				// The response arrives only after the full 1500 ms, so both the looping alert and
				// the completion alert are expected.
				assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("LongRun finished after 1500 ms"));
			}
			assertTrap("1042", "The application is possibly looping.");
			assertTrap("00000", "This transaction is finally completed.");
			assertNull(traps.poll(300, TimeUnit.MILLISECONDS));
			// Both mails share one subject. The second is told apart by its body.
			assertMail(1, "ops@localhost", "Application Infinite Loop Detected");
			assertMail(2, "ops@localhost", "Application Infinite Loop Detected");
			assertTrue(greenMail.getReceivedMessages()[1].getContent().toString().contains("finally completed"));
			assertEquals(2, greenMail.getReceivedMessages().length);
		} finally {
			// Stopped in finally so the second server never outlives the test.
			server.stop();
		}
	}

	@Test
	void errorPagingOnlyForPagedCodes() throws Exception {
		// The port is freed before use, so connecting to it is refused. That is the path the
		// ECommError with code 1017 comes from.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		IRouter router = new IRouter() {
			public String getServerDomainName() { return "127.0.0.1"; }
			public String getServerIpAddress() { return "127.0.0.1"; }
			public String getServerPortNumber() { return String.valueOf(closedPort); }
			public String getServerID() { return "TEST"; }
		};
		// Builds an 88-character header: "MFND" padded to 79, then "000000" from %06d, then three
		// spaces from %-3s applied to an empty string.
		StringBuffer header = new StringBuffer(String.format("%-79s%06d%-3s", "MFND", 0, ""));

		// A Page key built from the service name and the error code decides paging: Y sends a
		// trap, N sends none.
		global.put("ECommDemo.Page.1017", "Y");
		ECommError e = assertThrows(ECommError.class, () -> new SocketCommunicator()
				.sendAndReceive(router, new MfndSocketData(header, new StringBuffer(), new StringBuffer())));
		assertEquals("1017", e.getErrorCode());
		assertTrap("1017", "The remote host has refused the connection");

		global.put("ECommDemo.Page.1017", "N");
		assertThrows(ECommError.class, () -> new SocketCommunicator()
				.sendAndReceive(router, new MfndSocketData(header, new StringBuffer(), new StringBuffer())));
		// The exception is thrown in both cases; only the trap depends on the paging key.
		assertNull(traps.poll(300, TimeUnit.MILLISECONDS));
	}
}
