/*
 * Runs the log-server programs as separate JVM processes whose working directory is a temporary
 * directory. Each program's configuration is copied from config/ with selected keys rewritten. The
 * processes run asynchronously, so results are checked by polling the programs' output files, log
 * files, directories, a TCP line collector and a UDP socket. Every process started is recorded and
 * forcibly stopped after each test, so no program outlives its test. Ports come from freePort, and
 * each test starts only the programs it needs.
 */
package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log-server programs, each started as its users start it (a JVM of its
 * own in a working directory, with the sample configuration of config/ on
 * free ports): WebLog with RotateLog and ECommLogFileServer, WebLogClientPing
 * and ECommLogFileProcessor with the sample scripts.
 */
public class LogServerProgramsTest {
	/**
	 * The working directory of every child process, so the relative logs/... paths in the
	 * configurations resolve inside it.
	 */
	@TempDir
	File dir;

	/**
	 * Every Process started by start(), kept so stopPrograms can end them all.
	 */
	private final List processes = new ArrayList();

	@AfterEach
	void stopPrograms() {
		// Each program still running is forcibly ended after the test.
		for (Object p : processes) {
			((Process) p).destroyForcibly();
		}
	}

	@Test
	void webLogWritesRotatesAndShipsToTheFileServer() throws Exception {
		int fileServerPort = freePort(), webLogPort = freePort();
		// The file server needs its input directory to exist; the next test shows what happens
		// when it does not.
		new File(dir, "logs/received").mkdirs();
		startLogServers(webLogPort, fileServerPort, "logs/received");

		// Both lines are sent over one connection, which is closed once they are written.
		sendLines(webLogPort, "TABLENAME: DB5 one | 1", "TABLENAME: DB1 two | 2");
		File cur = new File(dir, "logs/weblog.cur");
		// Waiting for the second line ensures that both have been written.
		waitFor(cur, "127.0.0.1: TABLENAME: DB1 two | 2");
		assertTrue(read(cur).matches("(?s).+ - 127\\.0\\.0\\.1: TABLENAME: DB5 one \\| 1\n.+ - 127\\.0\\.0\\.1: TABLENAME: DB1 two \\| 2\n"), read(cur));
		// Kept so the rotated, shipped copy can be compared with it.
		String logged = read(cur);

		// RotateLog runs in this JVM, told the WebLog port and host.
		RotateLog.main(new String[] { String.valueOf(webLogPort), "127.0.0.1" });
		// The .done marker is waited for, not the .gz file itself, because the .gz can be visible
		// before it is complete.
		File[] received = waitForFiles(new File(dir, "logs/received"), ".rot.gz.done");
		// Stripping ".done" gives the received file's name.
		File gz = new File(received[0].getPath().replace(".done", ""));
		// The expected name is weblog.YYYY-MM-DD-HH.MM.SS.<digits>.rot.gz.
		assertTrue(gz.getName().matches("weblog\\.\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d+\\.rot\\.gz"), gz.getName());
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
			// The shipped file, once decompressed, must equal what the current file held before
			// rotation.
			assertEquals(logged, new String(in.readAllBytes()));
		}
		// the sent file is archived and the log server writes a new current file
		File[] archived = waitForFiles(new File(dir, "logs/archive"), ".rot");
		// The archive keeps the uncompressed .rot file, whose name is the received name minus
		// ".gz".
		assertEquals(gz.getName(), archived[0].getName() + ".gz");
		// After a successful send, no rotated file is left behind in logs.
		assertEquals(0, new File(dir, "logs").list((d, n) -> n.endsWith(".rot")).length);
		// The current file starts empty again after rotation.
		assertEquals(0, cur.length());
	}

	@Test
	void fileServerAnswering3LeavesTheRotatedFileToSendAgain() throws Exception {
		int fileServerPort = freePort(), webLogPort = freePort();
		// the file server cannot write into a missing directory
		startLogServers(webLogPort, fileServerPort, "logs/missing");

		sendLines(webLogPort, "TABLENAME: DB5 one | 1");
		waitFor(new File(dir, "logs/weblog.cur"), "TABLENAME: DB5 one");
		RotateLog.main(new String[] { String.valueOf(webLogPort), "127.0.0.1" });
		// WebLog writes the file server's reply, code 3, to its own output.
		waitFor(new File(dir, "weblog.out"), "Exiting response is: 3 (failure)");
		// On failure the rotated file stays in logs, and nothing is archived.
		assertEquals(1, new File(dir, "logs").list((d, n) -> n.endsWith(".rot")).length);
		// logs/archive was created by startLogServers, so list() returns an array, not null.
		assertEquals(0, new File(dir, "logs/archive").list().length);
	}

	@Test
	void webLogClientPingSleepsEveryRoundAndPagesWhenTheServerIsDown() throws Exception {
		new File(dir, "logs").mkdirs();
		LineCollector logServer = new LineCollector();
		try {
			// A 200 ms sleep between pings.
			File props = sample("logping.properties", "sleepTime=200");
			Process ping = start(props, "ping.out", "com.milavik.ecomm.util.WebLogClientPing", String.valueOf(logServer.port()), "host1");
			// Timing starts only after the first ping arrives, so JVM start-up time is not
			// counted.
			logServer.waitFor("TABLENAME: XXX WebLogClientPing has pinged this logserver successfully");
			Thread.sleep(1500);
			int pings = logServer.lines.size();
			// 1.5 s at 200 ms a round gives about seven pings; the range 3 to 15 allows for
			// scheduling spread while still ruling out a loop with no sleep.
			assertTrue(pings >= 3 && pings <= 15, pings + " pings in 1.5 s");
			// Each ping's connection is expected to be closed by the client, except possibly the
			// one still open.
			assertTrue(logServer.closed() >= logServer.connections() - 1, logServer.closed() + " of " + logServer.connections() + " closed");
			// The ping program is ended before the collector closes, so it does not see a closed
			// server.
			ping.destroyForcibly().waitFor();
		} finally {
			logServer.close();
		}

		// down: sleepTime 0 pings once; the ping log is written and an SNMP trap goes out
		try (DatagramSocket trapReceiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// The timeout makes receive() throw after 20 s instead of blocking the test forever.
			trapReceiver.setSoTimeout(20000);
			// With sleepTime=0 the program pings once; the SNMP keys send its trap to the local
			// UDP receiver.
			File props = sample("logping.properties", "sleepTime=0",
					"ECommSNMPOIDAppName=1.3.6.1.4.1.99999.1", "1.3.6.1.4.1.99999.1.Page.1016=Y",
					"ECommSNMPOIDMsg=1.3.6.1.4.1.99999.2", "ECommSNMPOIDNumber=1.3.6.1.4.1.99999.3",
					"ECommSNMPOIDApp=1.3.6.1.4.1.99999.4", "SNMPEnterpriseValue=1.3.6.1.4.1.99999",
					"SNMPSpecificTrapNumber=1", "SNMPReceiverAddress=127.0.0.1",
					"SNMPReceiverPort=" + trapReceiver.getLocalPort());
			// A fresh free port has no listener, so the ping fails.
			Process ping = start(props, "ping.out", "com.milavik.ecomm.util.WebLogClientPing", String.valueOf(freePort()), "host1");
			DatagramPacket trap = new DatagramPacket(new byte[2000], 2000);
			trapReceiver.receive(trap);
			// ISO-8859-1 maps every byte, so the binary trap decodes and the message text can be
			// searched in it.
			assertTrue(new String(trap.getData(), 0, trap.getLength(), StandardCharsets.ISO_8859_1).contains("Unable to ping host1"));
			// With sleepTime=0 the program is expected to exit by itself.
			assertTrue(ping.waitFor(20, TimeUnit.SECONDS));
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			// The ping log is named after today's date.
			assertTrue(read(new File(dir, "logs/logping." + day + ".cur")).startsWith("WebLogClientPing: Unable to ping host1 "));
		}
	}

	@Test
	void logFileProcessorSplitsAndLoadsEachTable() throws Exception {
		File received = receivedLogFile();
		// No JVM properties file is passed; the processor takes its configuration path as its only
		// argument.
		Process processor = start(null, "processor.out", "com.milavik.ecomm.util.ECommLogFileProcessor",
				processorConfig(new File("config/logload.sh")).getPath());
		assertTrue(processor.waitFor(30, TimeUnit.SECONDS));
		String log = read(processorLog());
		// Each table's load runs as "/usr/bin/sh -x <script> <table> <split file>", with the table
		// name in lower case.
		assertTrue(log.contains("Executing script: /usr/bin/sh -x " + new File("config/logload.sh").getAbsolutePath() + " db5 logs/split/cur.db5"), log);
		// The first three characters are the table name; the row count after it only documents how
		// many lines each table has.
		for (String rows : new String[] { "db5: 2", "da9: 1", "db1: 1" }) {
			String table = rows.substring(0, 3);
			assertTrue(log.contains("Starting load of: logs/split/cur." + table + " at: ") && log.contains("Successfully loaded " + table), log);
		}
		// The script's output line must follow the db5 command line directly, reporting db5's 2
		// rows.
		assertTrue(log.matches("(?s).*Executing script: [^\n]* db5 logs/split/cur\\.db5\nNumber of rows committed = 2\n.*"), log);
		// the received file is archived, then deleted with its .done marker and the working files
		assertEquals(1, new File(dir, "logs/archive").list((d, n) -> n.startsWith("logFiles.")).length);
		// Only the lock file may remain in the received directory.
		assertEquals(0, received.getParentFile().list((d, n) -> !n.equals("logFileProcess.lck")).length);
		assertEquals(0, new File(dir, "logs/split").list().length);
	}

	@Test
	void loadScriptReportingAFailureMovesTheTableToSevereErrors() throws Exception {
		// Only the file's presence matters here; its path is not needed.
		receivedLogFile();
		File script = new File(dir, "failingload.sh");
		// The script prints the failure text with its first argument, the table name.
		Files.writeString(script.toPath(), "echo \"LOAD FAILED: table $1 is not there\"\n");
		File cfg = processorConfig(script);
		// Appending error.1 makes the processor treat that text in the script's output as a failed
		// load.
		Files.writeString(cfg.toPath(), read(cfg) + "error.1=LOAD FAILED\n");
		Process processor = start(null, "processor.out", "com.milavik.ecomm.util.ECommLogFileProcessor", cfg.getPath());
		assertTrue(processor.waitFor(30, TimeUnit.SECONDS));
		String log = read(processorLog());
		assertTrue(log.contains("**********ECommLogFileImporter: Load of db5 FAILED"), log);
		String[] severe = new File(dir, "logs/severe").list();
		// All three tables are expected in severe, not only db5.
		assertEquals(3, severe.length, log);
		for (String name : severe) {
			// Names are workingFile, then the table, then digits and dots.
			assertTrue(name.matches("workingFile(db5|da9|db1)[\\d.]+"), name);
		}
		// The db5 working file keeps both of its rows.
		assertEquals("2", String.valueOf(read(new File(dir, "logs/severe/" + severeName(severe, "db5"))).split("\n").length));
	}

	// ---- helpers

	/** Starts WebLog (prefix logs/weblog) and ECommLogFileServer with the sample configurations. */
	private void startLogServers(int webLogPort, int fileServerPort, String inputFileDirectory) throws Exception {
		// Both log-server tests check logs/archive, so it is created here.
		new File(dir, "logs/archive").mkdirs();
		File serverCfg = sample("logfileserver.properties", "serverPort=" + fileServerPort, "inputFileDirectory=" + inputFileDirectory);
		start(null, "fileserver.out", "com.milavik.ecomm.util.ECommLogFileServer", serverCfg.getPath());
		File webLogCfg = sample("weblog.properties", "listenPort=" + webLogPort, "serverPort=" + fileServerPort);
		// The prefix logs/weblog is why the current file is logs/weblog.cur.
		start(null, "weblog.out", "com.milavik.ecomm.util.WebLog", webLogCfg.getPath(), "logs/weblog");
		// Waiting for both servers to listen prevents lines being sent before anything accepts
		// them.
		waitFor(new File(dir, "fileserver.out"), "Listening on port");
		waitFor(new File(dir, "weblog.out"), "Listening on port");
	}

	/** Writes a gzipped log file as ECommLogFileServer receives it, with its .done marker. */
	private File receivedLogFile() throws IOException {
		// Creates every directory the processor's tests check afterwards.
		for (String d : new String[] { "received", "split", "archive", "unsplit", "nospace", "severe" }) {
			new File(dir, "logs/" + d).mkdirs();
		}
		// One DB5 row with 26 trailing " | x" fields; the same row with id2 gives db5 two rows,
		// against one each for DA9 and DB1.
		String db5 = "TABLENAME: DB5 id1 | 2026-12-10-21.30.40.123456" + " | x".repeat(26);
		String prefix = "Thu Dec 10 21:30:40 UTC 2026 - 127.0.0.1: ";
		// Named in the rotated-file format that WebLog produces.
		File gz = new File(dir, "logs/received/weblog.2026-12-10-21.30.40.12.rot.gz");
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(gz))))) {
			out.print(prefix + db5 + "\n" + prefix + db5.replace("id1", "id2") + "\n"
					+ prefix + "TABLENAME: DA9 id1 | 2026-12-10-21.30.40.123456" + " | x".repeat(8) + "\n"
					+ prefix + "TABLENAME: DB1 id2 | 2026-12-10-21.30.40.123456 | 1 | ECommDemo | demo | COREERR | text | Unknown\n");
		}
		// The marker is written after try-with-resources has closed the gzip stream, so the file
		// is complete before it counts as received.
		Files.writeString(new File(gz.getPath() + ".done").toPath(), " ");
		return gz;
	}

	/** The sample processor configuration with the project's archive script and the given load script. */
	private File processorConfig(File loadScript) throws IOException {
		// Absolute paths are needed because the processor runs in the temporary directory, not in
		// the project root.
		return sample("logfileprocessor.cfg", "archScriptName=" + new File("config/logarchive.sh").getAbsolutePath(),
				"loadScriptName=" + loadScript.getAbsolutePath());
	}

	private File processorLog() {
		// The processor's log is named after today's date.
		return new File(dir, "logs/logfileprocessor." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
	}

	/**
	 * Returns the first name for the table, or null when there is none.
	 */
	private static String severeName(String[] names, String table) {
		for (String name : names) {
			if (name.startsWith("workingFile" + table)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Copies config/&lt;name&gt; into the working directory, with the lines of the given keys
	 * replaced by the given key=value lines (or added).
	 */
	private File sample(String name, String... keyValues) throws IOException {
		// Read relative to the test JVM's directory, where config/ sits.
		String text = read(new File("config", name));
		for (String kv : keyValues) {
			// Matches a whole line starting with the quoted key and "=", so "serverPort=4000"
			// replaces the serverPort line but leaves the listenPort line alone.
			Matcher m = Pattern.compile("(?m)^" + Pattern.quote(kv.substring(0, kv.indexOf('=') + 1)) + ".*$").matcher(text);
			// A key with no matching line is appended as a new line.
			text = m.find() ? text.substring(0, m.start()) + kv + text.substring(m.end()) : text + kv + "\n";
		}
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** Starts the program in a JVM of its own in the working directory; its output goes to the file out. */
	private Process start(File jvmProperties, String out, String mainClass, String... args) throws IOException {
		List cmd = new ArrayList();
		// The same Java installation and classpath as the test JVM, so the program classes are
		// found.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		if (jvmProperties != null) {
			// Passed as a system property only when a file is given.
			cmd.add("-DECommJVMProperties=" + jvmProperties.getPath());
		}
		cmd.add(mainClass);
		for (String a : args) {
			cmd.add(a);
		}
		// Standard error is merged into the output file, so the waitFor checks see both streams.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, out)).start();
		processes.add(p);
		return p;
	}

	private static void sendLines(int port, String... lines) throws IOException {
		// Resources close in reverse order, so the writer flushes before the socket closes.
		try (Socket s = new Socket("127.0.0.1", port); PrintWriter out = new PrintWriter(s.getOutputStream())) {
			for (String line : lines) {
				out.println(line);
			}
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return so a child process
		// can bind it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private static String read(File f) throws IOException {
		// A missing file reads as "", so polling can begin before a program has created it.
		return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
	}

	/** Waits up to 20 seconds for the file to contain the text. */
	private static void waitFor(File f, String text) throws Exception {
		// 200 tries, 100 ms apart: 20 seconds at most.
		for (int i = 0; i < 200; i++) {
			if (read(f).contains(text)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("\"" + text + "\" not in " + f + ":\n" + read(f));
	}

	/** Waits up to 20 seconds for files ending with the suffix in the directory. */
	private static File[] waitForFiles(File d, String suffix) throws Exception {
		for (int i = 0; i < 200; i++) {
			// listFiles returns null while the directory does not exist yet.
			File[] files = d.listFiles((x, n) -> n.endsWith(suffix));
			if (files != null && files.length > 0) {
				return files;
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no " + suffix + " file in " + d);
		return null;
	}
}
