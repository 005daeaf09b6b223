package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a log server on a free loopback port that keeps every line it
 * receives and counts the connections, and those the client has closed.
 */
public class LineCollector implements Runnable {
	private final ServerSocket server;
	/**
	 * Vectors, as the accept and reader threads add while the test thread reads.
	 */
	private final Vector sockets = new Vector();
	/** The lines received, in order. */
	public final Vector lines = new Vector();
	private int closed;

	public LineCollector() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this);
		// Daemon threads keep a forgotten collector from holding the JVM open.
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				sockets.add(s);
				Thread reader = new Thread(() -> read(s));
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
			// Counted only at end of stream, which is a close by the client. A close by close()
			// ends in IOException instead and is not counted.
			synchronized (this) {
				closed++;
			}
		} catch (IOException e) {
			// closed by close()
		}
	}

	/** The number of connections accepted so far. */
	public int connections() {
		return sockets.size();
	}

	/** The number of connections the client has closed. */
	public synchronized int closed() {
		return closed;
	}

	/** Waits up to 10 seconds for a line that contains the text and returns it. */
	public String waitFor(String text) throws InterruptedException {
		// 100 rounds of 100 ms make the 10 seconds.
		for (int i = 0; i < 100; i++) {
			// toArray takes a snapshot while reader threads keep adding.
			for (Object line : lines.toArray()) {
				if (((String) line).contains(text)) {
					return (String) line;
				}
			}
			Thread.sleep(100);
		}
		fail("no line with \"" + text + "\" in " + lines);
		// Not reached; fail throws.
		return null;
	}

	/** Stops listening and closes every connection. */
	public void close() throws IOException {
		server.close();
		for (Object s : sockets.toArray()) {
			((Socket) s).close();
		}
	}
}
