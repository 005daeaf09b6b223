/*
 * Starts an HTTP and an HTTPS server from the JDK on loopback ports, both answering through echo.
 * echo writes back the method, URI, Cookie and Authorization headers and body, and over HTTPS the
 * client certificate's subject. The tests compare these echoes with what B2BHttpRequest and
 * ECommHttpClient should have sent. A keytool subprocess creates one PKCS12 key pair for
 * localhost, which serves as the server key, the client identity and the trust anchor on both
 * sides. The HTTPS server demands a client certificate.
 */
package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * The HTTP clients of application code against the JDK's HTTP server on
 * loopback: B2BHttpRequest (GET, POST, cookies) and ECommHttpClient (all
 * methods, basic auth, cookies; HTTPS with a client certificate from the
 * identity keystore, the server trusted through the trust keystore, the host
 * name check on and off).
 */
public class HttpClientTest {
	/**
	 * Store and key password of the generated keystore, used by keytool and by every load of it
	 * here.
	 */
	static final String PASS = "secret123";

	@TempDir
	static Path dir;
	static String keyStore;
	static HttpServer http;
	static HttpsServer https;
	static String url;

	@BeforeAll
	static void startServers() throws Exception {
		// Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", HttpClientTest::echo);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort();

		// one key pair for the host name "localhost": server and client identity, and trusted by both
		keyStore = dir.resolve("localhost.p12").toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", keyStore, "-storepass", PASS, "-keypass", PASS).inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The store holding the key is also the trust store, so the server accepts the client
		// certificate made from the same key pair.
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				// With need-client-auth the handshake fails unless the client presents a
				// certificate the server trusts.
				sp.setNeedClientAuth(true);
				params.setSSLParameters(sp);
			}
		});
		https.createContext("/", HttpClientTest::echo);
		https.start();
	}

	@AfterAll
	static void stopServers() {
		http.stop(0);
		https.stop(0);
	}

	/** Answers with what it got: method, URI, cookie, authorization, client certificate and body. */
	static void echo(HttpExchange ex) throws IOException {
		// ISO-8859-1 maps each byte to exactly one character, so any body comes back byte for byte
		// in the answer.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		// A missing header is appended as the text "null", which the asserts expect.
		String answer = ex.getRequestMethod() + " " + ex.getRequestURI() + " cookie=" + ex.getRequestHeaders().getFirst("Cookie")
			+ " auth=" + ex.getRequestHeaders().getFirst("Authorization") + " body=" + body;
		if (ex instanceof HttpsExchange) {
			answer += " client=" + ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
		}
		byte[] out = answer.getBytes(StandardCharsets.ISO_8859_1);
		// The Allow header is what doHead and doOptions read back.
		ex.getResponseHeaders().add("Allow", "GET, POST, PUT, DELETE, HEAD, OPTIONS");
		if (ex.getRequestMethod().equals("HEAD")) {
			// Length -1 sends the headers with no body, as a HEAD answer needs.
			ex.sendResponseHeaders(200, -1);
		} else {
			// Path /missing gets 404 but still a body, so a test can check that error responses
			// keep their content.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	@Test
	void b2bRequestGetAndPostPassCookiesOn() throws Exception {
		Cookie[] cookies = { new Cookie("session", "s1"), new Cookie("user", "ann") };
		B2BHttpRequest b2b = new B2BHttpRequest();
		// The cookies go out in one header joined by ";" without a space, as the expected
		// "session=s1;user=ann" shows.
		B2BHttpResponse r = b2b.doRequest(url + "/quote?fund=7", B2BHttpRequest.GET, cookies);
		assertEquals(200, r.getStatusCode());
		assertEquals("GET /quote?fund=7 cookie=session=s1;user=ann auth=null body=", r.getDocument());

		// For POST the query string moves into the body, leaving only /order in the URI.
		r = b2b.doRequest(url + "/order?fund=7&shares=10", B2BHttpRequest.POST, cookies);
		assertEquals("POST /order cookie=session=s1;user=ann auth=null body=fund=7&shares=10", r.getDocument());

		// With a content type and a body, the request is a POST of that raw body and carries no
		// cookies.
		r = b2b.doRequest(url + "/xml", "text/xml", "<order/>");
		assertEquals("POST /xml cookie=null auth=null body=<order/>", r.getDocument());

		// an error status comes back with its body
		r = b2b.doRequest(url + "/missing", B2BHttpRequest.GET);
		assertEquals(404, r.getStatusCode());
		assertEquals("GET /missing cookie=null auth=null body=", r.getDocument());
	}

	@Test
	void ecommHttpClientMethodsWithBasicAuthAndCookies() throws Exception {
		ECommHttpClient c = new ECommHttpClient();
		c.setBasicAuthorization("ann", "pw");
		Cookie ck = new Cookie("session", "s1");
		ck.setDomain("127.0.0.1");
		ck.setPath("/");
		c.addCookie(ck);
		// The expected header is "Basic " plus the base64 of "user:password".
		String auth = "Basic " + Format.base64Encode("ann:pw".getBytes());

		assertEquals(200, c.doGet(url + "/a?x=1"));
		assertEquals("GET /a?x=1 cookie=session=s1 auth=" + auth + " body=", c.getResponseBodyAsString());
		assertEquals(200, c.doPost(url + "/b?x=1"));
		assertEquals("POST /b cookie=session=s1 auth=" + auth + " body=x=1", c.getResponseBodyAsString());
		assertEquals(200, c.doPut(url + "/c", "text/plain", "data"));
		assertEquals("PUT /c cookie=session=s1 auth=" + auth + " body=data", c.getResponseBodyAsString());
		assertEquals(200, c.doDelete(url + "/d"));
		assertTrue(c.getResponseBodyAsString().startsWith("DELETE /d "));
		// HEAD gets no body, so the Allow header is checked instead; doOptions then returns the
		// methods listed in it.
		assertEquals(200, c.doHead(url + "/e"));
		assertEquals("GET, POST, PUT, DELETE, HEAD, OPTIONS", c.getResponseHeaderValue("Allow"));
		Enumeration<String> methods = c.doOptions(url + "/f");
		assertTrue(Collections.list(methods).contains("DELETE"));

		// credentials in a URL go with that request only
		ECommHttpClient urlAuth = new ECommHttpClient();
		// Credentials in the user-info part of the URL produce the Authorization header for that
		// call, and the next call without them has auth=null.
		assertEquals(200, urlAuth.doGet(url.replace("//", "//ann:pw@") + "/h"));
		assertTrue(urlAuth.getResponseBodyAsString().contains(" auth=" + auth + " "));
		assertEquals(200, urlAuth.doGet(url + "/i"));
		assertEquals("GET /i cookie=null auth=null body=", urlAuth.getResponseBodyAsString());
		urlAuth.releaseConnection();
		c.releaseConnection();

		// credentials of any length go on one header line
		String password = "p".repeat(95);
		ECommHttpClient longAuth = new ECommHttpClient();
		longAuth.setBasicAuthorization("ann", password);
		assertEquals(200, longAuth.doGet(url + "/g"));
		String echoed = longAuth.getResponseBodyAsString();
		// The offset 11 is the length of "auth=Basic ".
		echoed = echoed.substring(echoed.indexOf("auth=Basic ") + 11, echoed.indexOf(" body="));
		assertEquals("ann:" + password, new String(java.util.Base64.getDecoder().decode(echoed)));
		longAuth.releaseConnection();
	}

	@Test
	void httpsWithClientCertificateAndHostNameCheck() throws Exception {
		int port = https.getAddress().getPort();
		ECommHttpClient c = new ECommHttpClient();
		c.setSSLIdentityKeyStore(keyStore, PASS);
		c.setSSLTrustKeyStore(keyStore, PASS);
		assertEquals(200, c.doGet("https://localhost:" + port + "/secure"));
		// The server reports the client certificate's subject, CN=localhost, so the identity
		// keystore was used.
		assertTrue(c.getResponseBodyAsString().endsWith("client=CN=localhost"), c.getResponseBodyAsString());
		c.releaseConnection();

		// the certificate names localhost, not 127.0.0.1
		ECommHttpClient checked = new ECommHttpClient();
		checked.setSSLIdentityKeyStore(keyStore, PASS);
		checked.setSSLTrustKeyStore(keyStore, PASS);
		assertThrows(IOException.class, () -> checked.doGet("https://127.0.0.1:" + port + "/secure"));
		checked.releaseConnection();

		ECommHttpClient unchecked = new ECommHttpClient();
		unchecked.setSSLIdentityKeyStore(keyStore, PASS);
		unchecked.setSSLTrustKeyStore(keyStore, PASS);
		// With the check turned off, the same address is accepted for this client.
		unchecked.setSSLHostnameVerification(false);
		assertEquals(200, unchecked.doPost("https://127.0.0.1:" + port + "/secure", "text/plain", "x"));
		assertTrue(unchecked.getResponseBodyAsString().startsWith("POST /secure "));
		unchecked.releaseConnection();
		// its keystores and lax host check stay with it: other https clients keep the JVM's defaults
		assertThrows(IOException.class, () -> new HttpClient().executeMethod(new GetMethod("https://127.0.0.1:" + port + "/secure")));
	}
}
