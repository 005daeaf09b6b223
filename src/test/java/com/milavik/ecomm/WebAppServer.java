package com.milavik.ecomm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the example web application (src/main/webapp with its web.xml)
 * in an embedded Jetty on a free loopback port, and plain HTTP calls to it.
 */
public class WebAppServer {
	private static Server server;
	private static int port;
	private static WebAppContext context;

	/** Starts the web application once for all tests of the run. */
	public static synchronized void start() throws Exception {
		// Several test classes call this from @BeforeAll. The first starts the server; the rest
		// reuse it and its port.
		if (server != null) {
			return;
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading: the application runs the test classpath's classes, so tests and
		// application share their static state.
		ctx.setParentLoaderPriority(true);
		// JSP support: the annotation configuration starts apache-jsp's JettyJasperInitializer
		Configuration.ClassList.setServerDefault(server).addBefore(
			"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.setHandler(ctx);
		context = ctx;
		server.start();
		// The connector has no fixed port, so the real one is read after start.
		port = connector.getLocalPort();
	}

	/** The deployed web application. */
	public static WebAppContext context() {
		return context;
	}

	/** The answer to one request: status, body and the Set-Cookie header. */
	public static class Reply {
		public int status;
		public String body;
		public String cookie;
		/** Every Set-Cookie header, or null. */
		public java.util.List<String> cookies;
		public String contentType;
	}

	/** Sends a GET (body null) or a POST to the path and returns the answer. */
	public static Reply call(String path, String contentType, byte[] body, String cookie) throws Exception {
		// Request properties are set before the connection is made. getResponseCode sends the
		// request, after any POST body is written.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Reply r = new Reply();
		r.status = c.getResponseCode();
		// getHeaderField gives only the last Set-Cookie. cookies holds them all, or null when
		// there is none.
		r.cookie = c.getHeaderField("Set-Cookie");
		r.cookies = c.getHeaderFields().get("Set-Cookie");
		r.contentType = c.getContentType();
		// getInputStream throws for status 400 and up, so the error stream is read instead. It may
		// be null, which gives an empty body.
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(buf);
		}
		r.body = buf.toString(StandardCharsets.ISO_8859_1);
		return r;
	}

	/** Sends a GET to the path. */
	public static String get(String path) throws Exception {
		return call(path, null, null, null).body;
	}
}
