package com.milavik.ecomm;

import com.milavik.ecomm.persist.PersistenceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses a <code>multipart/form-data</code> request (an HTML form posted with
 * <code>enctype="multipart/form-data"</code>).
 * <p>
 * The plain form fields are available through {@link #getParameterNames()} and
 * {@link #getParameter(String)}, the uploaded files through {@link #getFileNames()}
 * and {@link #getFileContents(String)}. The contents of a file is a
 * {@link ByteArrayBuff}, or, when the application config flag
 * <code>UploadFilesToTempDir</code> is true, the uid of a result file written with
 * {@link PersistenceUtils} to the result directory <code>UploadFilesDirAlias</code>.
 * <p>
 * The request is parsed in {@link #parseRequest()}, one part at a time in
 * {@link #readNextPart(MultipartInputStreamHandler, String)}; subclasses override
 * these to parse other multipart types (see ECommMultipartRequest2).
 */
public class ECommMultipartRequest {
	private static final String HEADER = "%PID%";

	private HttpServletRequest req;
	private Hashtable parameters = new Hashtable();
	private Hashtable files = new Hashtable();
	private HashMap parts = new HashMap();


	/**
	 * A ByteArrayOutputStream whose contents can be read back without copying.
	 */
	public static class ByteArrayBuff extends ByteArrayOutputStream {

		/**
		 * Returns an input stream over the bytes written so far.
		 * @return ByteArrayInputStream over the contents of this buffer
		 */
		public ByteArrayInputStream getByteArrayInputStream() {
			// The stream covers only the bytes written before this call.
			return new ByteArrayInputStream(buf, 0, count);
		}
	}


	/**
	 * Creates an empty request; call {@link #processMultipartRequest(HttpServletRequest, int)} to parse one.
	 */
	public ECommMultipartRequest() {
	}


	/**
	 * Parses the multipart body of the given request.
	 * @param req The request to parse
	 * @param maxSize The maximum content length accepted, in bytes
	 * @throws IOException if the content length exceeds maxSize or the body can not be parsed
	 */
	public void processMultipartRequest(HttpServletRequest req, int maxSize) throws IOException {
		this.req = req;

		int length = req.getContentLength();
		if (length > maxSize) {
			throw new IOException("Posted content length of " + length + " exceeds limit of " + maxSize);
		}

		parseRequest();
	}


	/**
	 * Returns the request being parsed.
	 * @return the HttpServletRequest given to processMultipartRequest
	 */
	protected HttpServletRequest getRequest() {
		return req;
	}


	/**
	 * Checks the content type, finds the boundary and reads all the parts.
	 * @throws IOException if the request is not valid multipart/form-data
	 */
	protected void parseRequest() throws IOException {

		String type = getRequest().getContentType();
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
			throw new IOException("Posted content type isn't multipart/form-data");
		}

		String boundary = extractBoundary(type);
		if (boundary == null) {
			throw new IOException("Separation boundary was not specified");
		}

		MultipartInputStreamHandler in = new MultipartInputStreamHandler(getRequest().getInputStream(), getRequest().getContentLength());

		String line = in.readLine();
		if (line == null) {
			throw new IOException("Corrupt form data: premature ending");
		}

		// Skip blank lines before the first boundary
		while (line.length() == 0) {
			line = in.readLine();
		}

		if (!line.startsWith(boundary)) {
			throw new IOException("Corrupt form data: no leading boundary");
		}

		boolean done = false;
		while (!done) {
			done = readNextPart(in, boundary);
		}
	}


	/**
	 * Returns the boundary of the given content type, with the leading "--".
	 */
	private String extractBoundary(String type) {
		int index = type.lastIndexOf("boundary=");
		if (index == -1) {
			return null;
		}

		// 9 is the length of "boundary=".
		String boundary = type.substring(index + 9);
		int end = boundary.indexOf(';');
		if (end != -1) {
			boundary = boundary.substring(0, end);
		}
		boundary = boundary.trim();
		// A quoted boundary loses its quotes. The length check keeps a lone quote character as it
		// is.
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}

		// Delimiter lines are "--" plus the boundary, and the closing "--boundary--" also starts
		// with this. The startsWith checks therefore stop at both.
		return "--" + boundary;
	}


	/**
	 * Reads the headers and the body of the next part.
	 * A part with a filename is stored as a file, any other part as a parameter.
	 * @param in The request body
	 * @param boundary The boundary between the parts
	 * @return true if there are no more parts
	 * @throws IOException if the body can not be read
	 */
	protected boolean readNextPart(MultipartInputStreamHandler in, String boundary) throws IOException {
		String line = in.readLine();
		if (line == null) {
			// End of stream ends parsing like the closing boundary.
			return true;
		}

		// Read the part headers up to a blank line
		HashMap part = new HashMap();
		String name = null;
		String fileName = null;
		while (line.length() > 0) {
			int sep = line.indexOf(':');
			String key = line.substring(0, sep).trim();
			// The value keeps any space after the colon, and the key keeps the case it was sent
			// with.
			String value = line.substring(sep+1);

			if (key.equalsIgnoreCase("Content-Disposition")) {
				name = getDispositionValue(value, "name");
				fileName = getDispositionValue(value, "filename");
			}

			part.put(key, value);
			line = in.readLine();
		}

		// The body is read even for skipped parts, so the stream is left at the next part's
		// headers.
		ByteArrayBuff data = readFile(in, boundary);

		// A part without a name (or trailing data after the last boundary) is skipped
		if (name == null) {
			return false;
		}

		if (fileName == null) {
			String enc = getRequest().getCharacterEncoding();
			// When the request declares no encoding, text fields are decoded as ISO-8859-1.
			if (enc == null)
				enc = "ISO-8859-1";
			String value = data.toString(enc);

			// A field sent more than once keeps every value in order, and getParameter returns the
			// first.
			Vector values = (Vector) parameters.get(name);
			if (values == null) {
				values = new Vector();
				parameters.put(name, values);
			}
			values.addElement(value);
			part.put("data", value);
		}
		else if (ECommResources.getAppCfg().getBooleanValue("UploadFilesToTempDir")) {
			String uid = PersistenceUtils.createUID();
			try {
				OutputStream os = PersistenceUtils.getResultFileOutStream(uid, ECommResources.getAppCfg().getValue("UploadFilesDirAlias"));
				data.writeTo(os);
				os.close();
			}
			catch (Exception e) {
				// Any storage failure is rethrown as an IOException naming the uploaded file.
				throw new IOException("Unable to store uploaded file " + fileName, e);
			}
			// Files are keyed by field name, so a later file in the same field replaces an earlier
			// one. The same holds for parts.
			files.put(name, uid);
			part.put("data", uid);
		}
		else {
			files.put(name, data);
			part.put("data", data);
		}

		parts.put(name, part);
		return false;
	}


	/**
	 * Returns the value of an attribute (e.g. name="x") of a Content-Disposition header, or null.
	 */
	private String getDispositionValue(String disposition, String attribute) {
		String search = attribute + "=\"";
		int start = 0;
		int index;
		while ((index = disposition.indexOf(search, start)) != -1) {
			// "name=" must not match the end of "filename="
			char c = (index == 0) ? ' ' : disposition.charAt(index - 1);
			if (c == ' ' || c == ';') {
				int end = disposition.indexOf('"', index + search.length());
				return disposition.substring(index + search.length(), end);
			}
			// Searching again from one past the rejected match finds a later "name=" after a
			// "filename=".
			start = index + 1;
		}
		return null;
	}


	/**
	 * Reads the body of the current part, up to and including the next boundary line.
	 * The line break before the boundary is not part of the body.
	 * @param in The request body
	 * @param boundary The boundary between the parts
	 * @return the bytes of the part body
	 * @throws IOException if the body can not be read
	 */
	protected ByteArrayBuff readFile(MultipartInputStreamHandler in, String boundary) throws IOException {
		ByteArrayBuff out = new ByteArrayBuff();
		byte[] bytes = new byte[8 * 1024];
		boolean pendingCRLF = false;
		boolean pendingCR = false;

		int read;
		while ((read = in.readLine(bytes, 0, bytes.length)) != -1) {
			// The cheap check of the first two bytes avoids building a String for every body line.
			// Only lines starting with "--" are decoded and compared.
			if (read > 2 && bytes[0] == '-' && bytes[1] == '-'
				&& new String(bytes, 0, read, "ISO-8859-1").startsWith(boundary)) {
				break;
			}

			// A CRLF split across two reads (the CR filled the buffer) is held back like a whole one
			if (pendingCR && read == 1 && bytes[0] == '\n') {
				pendingCR = false;
				pendingCRLF = true;
				continue;
			}

			// A CRLF at the end of a line belongs to the body only if more body follows
			if (pendingCRLF) {
				out.write('\r');
				out.write('\n');
			}
			if (pendingCR) {
				out.write('\r');
			}
			// A line ending in CRLF is written without the CRLF, and the pair is held back. If the
			// next line is the boundary, it is dropped as part of the delimiter. Otherwise it is
			// written before that line. For example, "ab\r\n" followed by "--B" yields the body
			// "ab".
			pendingCRLF = read >= 2 && bytes[read-2] == '\r' && bytes[read-1] == '\n';
			// A CR that ends a read without an LF is held back too, because its LF may arrive
			// alone in the next read when the CR filled the 8 KB buffer.
			pendingCR = !pendingCRLF && bytes[read-1] == '\r';
			out.write(bytes, 0, pendingCRLF ? read - 2 : pendingCR ? read - 1 : read);
		}
		// At end of stream no boundary can follow, so a held lone CR belongs to the body. A held
		// CRLF is dropped.
		if (pendingCR) {
			out.write('\r');
		}

		return out;
	}


	/**
	 * Returns the names of the form fields.
	 * @return Enumeration of the field names (Strings)
	 */
	public Enumeration getParameterNames() {
		return parameters.keys();
	}


	/**
	 * Returns the value of a form field; the first one if the field was sent more than once.
	 * @param name The name of the field
	 * @return the value, or null if the field was not sent
	 */
	public String getParameter(String name) {
		Vector values = (Vector) parameters.get(name);
		if (values == null)
			return null;
		return (String) values.elementAt(0);
	}


	/**
	 * Returns the names of the form fields that carried a file.
	 * @return Enumeration of the file field names (Strings)
	 */
	public Enumeration getFileNames() {
		return files.keys();
	}


	/**
	 * Returns the contents of an uploaded file: a {@link ByteArrayBuff}, or the uid of the
	 * stored result file (a String) when <code>UploadFilesToTempDir</code> is true.
	 * @param name The name of the file field
	 * @return the file contents, or null if the field was not sent
	 */
	public Object getFileContents(String name) {
		return files.get(name);
	}


	/**
	 * Returns the parts of the request: part name -> HashMap of its headers plus "data" (its contents).
	 */
	HashMap getParts() {
		return parts;
	}

}
