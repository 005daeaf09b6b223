/*
 * Feeds hand-built multipart bodies to ECommMultipartRequest through a proxy HttpServletRequest
 * that answers only the content type, content length and input stream, then reads back the form
 * fields and file parts. Each test first writes a one-line app.cfg into the JUnit temp directory
 * and registers it through ECommResources before parsing. The cases are a field plus a file, file
 * contents whose line breaks fall near the 8 KB read boundary, and a blank line after the closing
 * boundary.
 */
package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ECommMultipartRequestTest {

	@TempDir
	File tmp;

	@Test
	public void parsesFieldAndFile() throws Exception {
		// the file parts look at UploadFilesToTempDir (not set here: kept in memory)
		File cfg = new File(tmp, "app.cfg");
		Files.write(cfg.toPath(), "ServiceName=Test\n".getBytes(StandardCharsets.ISO_8859_1));
		// Registered before processMultipartRequest, because the parse reads the application
		// configuration.
		ECommResources.addAppCfgToTLV(AppCfgFactory.loadAppCfg(cfg.getPath()));

		// The CRLF in front of each "--XyZ" belongs to the delimiter, so the file content ends up
		// as "line1\r\nline2" without the final CRLF.
		String body = "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"tx\"\r\n"
			+ "\r\n"
			+ "hello\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
			+ "Content-Type: text/plain\r\n"
			+ "\r\n"
			+ "line1\r\nline2\r\n"
			+ "--XyZ--\r\n";

		ECommMultipartRequest multi = new ECommMultipartRequest();
		HttpServletRequest req = request("multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.ISO_8859_1));
		// The length comes from the proxy, which returns the byte count of the same body.
		multi.processMultipartRequest(req, req.getContentLength());

		// Only the plain field is listed here; the file part is reported separately by
		// getFileNames.
		Enumeration params = multi.getParameterNames();
		assertEquals("tx", params.nextElement());
		assertFalse(params.hasMoreElements());
		assertEquals("hello", multi.getParameter("tx"));

		Enumeration files = multi.getFileNames();
		assertEquals("upload", files.nextElement());
		assertFalse(files.hasMoreElements());
		Object contents = multi.getFileContents("upload");
		// With no temp-directory upload configured, the file is held in memory as a ByteArrayBuff.
		assertTrue(contents instanceof ECommMultipartRequest.ByteArrayBuff);
		ByteArrayInputStream in = ((ECommMultipartRequest.ByteArrayBuff) contents).getByteArrayInputStream();
		assertEquals("line1\r\nline2", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));

		assertTrue(multi.getParts().containsKey("upload"));
	}

	@Test
	public void fileComesBackWholeWhenItsLineBreakIsSplitAcrossReads() throws Exception {
		File cfg = new File(tmp, "app.cfg");
		Files.write(cfg.toPath(), "ServiceName=Test\n".getBytes(StandardCharsets.ISO_8859_1));
		ECommResources.addAppCfgToTLV(AppCfgFactory.loadAppCfg(cfg.getPath()));

		// the part is read in lines of at most 8 KB: a CR may end one read and its LF start the next
		String[] files = { "A".repeat(8190), "A".repeat(8191), "A".repeat(16383), "A".repeat(8191) + "\rB" };
		// Against an 8192-byte read: 8190 A plus CRLF ends exactly at the limit; 8191 A puts the
		// CR last in one read and the LF first in the next; 16383 does the same at the end of the
		// second read; 8191 A then "\rB" leaves a lone CR at the edge that must stay in the
		// content.
		for (String file : files) {
			String body = "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"e.bin\"\r\n"
				+ "\r\n"
				+ file + "\r\n"
				+ "--XyZ--\r\n";
			// A new parser for each body, so no state is carried between cases.
			ECommMultipartRequest multi = new ECommMultipartRequest();
			HttpServletRequest req = request("multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.ISO_8859_1));
			multi.processMultipartRequest(req, req.getContentLength());
			ByteArrayInputStream in = ((ECommMultipartRequest.ByteArrayBuff) multi.getFileContents("upload")).getByteArrayInputStream();
			// Every variant must come back byte for byte, CRs included.
			assertEquals(file, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void blankLinesAfterTheClosingBoundaryAreIgnored() throws Exception {
		File cfg = new File(tmp, "app.cfg");
		Files.write(cfg.toPath(), "ServiceName=Test\n".getBytes(StandardCharsets.ISO_8859_1));
		ECommResources.addAppCfgToTLV(AppCfgFactory.loadAppCfg(cfg.getPath()));

		String body = "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"tx\"\r\n"
			+ "\r\n"
			+ "hello\r\n"
			+ "--XyZ--\r\n"
			+ "\r\n";
		ECommMultipartRequest multi = new ECommMultipartRequest();
		HttpServletRequest req = request("multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.ISO_8859_1));
		multi.processMultipartRequest(req, req.getContentLength());
		// Reaching here shows the trailing CRLF after "--XyZ--" did not break the parse.
		assertEquals("hello", multi.getParameter("tx"));
	}

	/** A request with only a content type and a body. */
	private static HttpServletRequest request(String contentType, byte[] body) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(body);
		// Reads straight from the in-memory bytes; isFinished turns true once all bytes are
		// consumed, and isReady is always true because nothing can block.
		ServletInputStream in = new ServletInputStream() {
			public int read() { return bytes.read(); }
			public boolean isFinished() { return bytes.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		// Every method other than the three below returns null; a method with a primitive return
		// type would then throw NullPointerException from the proxy.
		return (HttpServletRequest) Proxy.newProxyInstance(ECommMultipartRequestTest.class.getClassLoader(),
			new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
				switch (method.getName()) {
					case "getContentType": return contentType;
					case "getContentLength": return body.length;
					case "getInputStream": return in;
					default: return null;
				}
			});
	}
}
