/*
 * Starts a TA2000Host on an ephemeral loopback port, keeps a second port that is closed again, and
 * writes two fixed-width router tables into a temporary directory before the tests run. Direct
 * FanRequest sends address the host by IP and port. Routed calls have TA2000Router resolve a fund
 * family through secissid.tbl to an MFND key, and then through mfnd.tbl to host, port and server
 * id. The table names reach the router through JVM-global properties, so every test that sets them
 * removes them in a finally block.
 */
package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.FanRequest;
import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.stub.TA2000Host;

/**
 * Back-end host calls as application code makes them, against the stand-in
 * host on a loopback port: FanRequest (MFND) and SocketCommunicator routed by
 * TA2000Router through router tables (MFND and FANH framing); a host error and
 * a closed port.
 */
public class HostCallTest {
	static ServerSocket hostSocket;
	static int port;
	static int closedPort;

	@TempDir
	static Path routerDir;

	@BeforeAll
	static void startHost() throws Exception {
		hostSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = hostSocket.getLocalPort();
		new TA2000Host(hostSocket).start();
		// Closing this socket at once leaves a port number nobody listens on, so calls to
		// closedPort are refused.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		// fund family FAMILY01 goes to the host, CLOSED01 to a port nobody listens on
		Files.writeString(routerDir.resolve("secissid.tbl"), "# fund family (13) then the MFND key\n"
			+ pad("FAMILY01", 13) + "MF01\n" + pad("CLOSED01", 13) + "MF02\n");
		// The mfndLine widths are 20, 17, 64, 7 and 17, so the host starts at offset 37, the port
		// at 101 and the system id at 125. These are the one-based columns 38, 102 and 126 named
		// in the table's comment line.
		Files.writeString(routerDir.resolve("mfnd.tbl"), "# key, BEA_ name, host at 38, port at 102, system id at 126\n"
			+ mfndLine("MF01*", port) + "\n" + mfndLine("MF02*", closedPort) + "\n");
	}

	@AfterAll
	static void stopHost() throws Exception {
		hostSocket.close();
	}

	/**
	 * A longer string comes back uncut, which would shift every later column of a table line.
	 */
	static String pad(String s, int len) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len) {
			sb.append(' ');
		}
		return sb.toString();
	}

	static String mfndLine(String key, int p) {
		return pad(key, 20) + pad("BEA_TA2000", 17) + pad("127.0.0.1", 64) + pad(String.valueOf(p), 7) + pad("", 17) + "TA01";
	}

	/** Names the router tables in the JVM-global properties, or removes them again. */
	static void routeThroughTables(boolean on) {
		// These properties are shared by the whole JVM, so leftover router entries would stay
		// visible to later tests.
		Properties jvm = JVMGlobalProperties.getProperties();
		String[] keys = { "RouterPrivateDirectory", "mfndRouter", "secIssueRouter" };
		String[] values = { routerDir.toString(), "mfnd.tbl", "secissid.tbl" };
		for (int i = 0; i < keys.length; i++) {
			if (on) {
				jvm.setProperty(keys[i], values[i]);
			} else {
				jvm.remove(keys[i]);
			}
		}
	}

	/** An MFND request of the application with its transaction data. */
	static class HostRequest extends FanRequest {
		/**
		 * The data length counts the common area plus the data, so for "ACCOUNT 4711" it is
		 * COMMON_AREA_LEN + 12.
		 */
		HostRequest(String data) throws DSTException {
			setTxId("@INQUIRY");
			sTxData.append(data);
			setDataLength(COMMON_AREA_LEN + data.length());
		}

		/** The same request for SocketCommunicator. */
		MfndSocketData socketData() throws Exception, ECommError {
			StringBuffer tx = new StringBuffer();
			StringBuffer common = new StringBuffer();
			StringBuffer data = new StringBuffer();
			getReturnData(tx, common, data);
			return new MfndSocketData(tx, common, data);
		}
	}

	/** A FANH request: 157 character header with packet and data length, no common area. */
	static FanhSocketData fanh(String data) throws Exception, ECommError {
		// Fields go into a space-padded 157-character header at fixed offsets, each as ten
		// zero-padded digits. The packet length at 7 counts header plus data and the data length
		// at 28 counts data alone, so "FANH DATA" gives 0000000166 and 0000000009.
		StringBuffer hdr = new StringBuffer(pad("FANH", 157));
		hdr.replace(7, 17, String.format("%010d", 157 + data.length()));
		hdr.replace(28, 38, String.format("%010d", data.length()));
		hdr.replace(68, 72, "0000");
		hdr.setCharAt(146, 'N');
		return new FanhSocketData(hdr, new StringBuffer(), new StringBuffer(data));
	}

	@Test
	void fanRequestAnswerAndHostError() throws Throwable {
		// The host echoes the data, so the reply is 74 characters of leading fields followed by
		// the 12 characters sent.
		String reply = new HostRequest("ACCOUNT 4711").send("127.0.0.1", String.valueOf(port));
		assertTrue(reply.endsWith("ACCOUNT 4711"), reply);
		assertEquals(74 + 12, reply.length());

		// The data "ERROR" makes the host answer with an error, which send throws as an ECommError
		// carrying condition, system, code, text and field-error flag.
		ECommError e = assertThrows(ECommError.class, () -> new HostRequest("ERROR").send("127.0.0.1", String.valueOf(port)));
		assertEquals("ERR_5555", e.getCondition());
		assertEquals("TA2K", e.getSystem());
		assertEquals("E0000008", e.getErrorCode());
		assertEquals("Error requested by the caller", e.getErrorText());
		assertTrue(e.isFieldError());

		// a fund-market transaction carries user name and password after the common area
		HostRequest fundMarket = new HostRequest("ACCOUNT 4711");
		// With @FUNDMKT the reply grows by 22 characters, and the user name starts at offset 74,
		// between the leading fields and the echoed data.
		fundMarket.setTxId("@FUNDMKT");
		fundMarket.setUserName("WEBUSER");
		fundMarket.setUserPassword("SECRET");
		reply = fundMarket.send("127.0.0.1", String.valueOf(port));
		assertEquals(74 + 12 + 10 + 12, reply.length());
		assertTrue(reply.startsWith("WEBUSER", 74), reply);
	}

	@Test
	void routedCallsInBothFramings() throws Throwable {
		routeThroughTables(true);
		try {
			// FAMILY01 maps through secissid.tbl to MF01, and through mfnd.tbl to the line ending
			// in TA01, which getServerID returns.
			TA2000Router router = new TA2000Router("FAMILY01", "@INQUIRY");
			assertEquals("TA01", router.getServerID());
			MfndSocketData mfnd = new HostRequest("MFND DATA").socketData();
			StringBuffer reply = new SocketCommunicator().sendAndReceive(router, mfnd);
			assertEquals(0, mfnd.getReturnCode());
			assertTrue(reply.toString().endsWith("MFND DATA"), reply.toString());

			FanhSocketData fanh = fanh("FANH DATA");
			assertEquals("FANH DATA", new SocketCommunicator().sendAndReceive(router, fanh).toString());
			assertEquals(0, fanh.getReturnCode());

			fanh = fanh("ERROR");
			// An error reply is the host's ERROR_DATA, with return code 8 instead of 0.
			assertEquals(TA2000Host.ERROR_DATA, new SocketCommunicator().sendAndReceive(router, fanh).toString());
			assertEquals(8, fanh.getReturnCode());
		} finally {
			routeThroughTables(false);
		}
	}

	@Test
	void closedPortMakesTheHostUnavailable() throws Throwable {
		// The closed port gives ERR_1016 on a direct send but ERR_1017 on a routed socket call,
		// and both mark the system unavailable.
		ECommError e = assertThrows(ECommError.class, () -> new HostRequest("X").send("127.0.0.1", String.valueOf(closedPort)));
		assertEquals("ERR_1016", e.getCondition());
		assertFalse(e.isSystemAvailable());

		routeThroughTables(true);
		try {
			TA2000Router router = new TA2000Router("CLOSED01", "@INQUIRY");
			e = assertThrows(ECommError.class, () -> new SocketCommunicator().sendAndReceive(router, fanh("X")));
			assertEquals("ERR_1017", e.getCondition());
			assertFalse(e.isSystemAvailable());
		} finally {
			routeThroughTables(false);
		}
	}
}
