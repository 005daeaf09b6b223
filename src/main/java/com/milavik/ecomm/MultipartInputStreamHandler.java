package com.milavik.ecomm;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Reads the body of a multipart request line by line, stopping after the
 * number of bytes given by the content length.
 */
class MultipartInputStreamHandler {

	private ServletInputStream in;
	private int totalExpected;
	private int totalRead = 0;
	private byte[] buf = new byte[8 * 1024];


	/**
	 * @param in The request input stream
	 * @param totalExpected The content length of the request
	 */
	MultipartInputStreamHandler(ServletInputStream in, int totalExpected) {
		// totalExpected is the request's content length and caps the total bytes read across all
		// readLine calls.
		this.in = in;
		this.totalExpected = totalExpected;
	}


	/**
	 * Reads the next line, without the trailing CRLF (or LF).
	 * @return the line, or null at the end of the data
	 * @throws IOException if the stream can not be read
	 */
	String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int read;
		while ((read = readLine(buf, 0, buf.length)) != -1) {
			// ISO-8859-1 maps each byte to exactly one char, so any byte value comes through
			// unchanged.
			line.append(new String(buf, 0, read, "ISO-8859-1"));
			// A chunk ending in LF completes the line. Otherwise the line was longer than buf
			// (8192 bytes) and the loop keeps appending.
			if (buf[read-1] == '\n')
				break;
		}

		// Null only when nothing at all was read. A blank line still holds its LF here, so it
		// returns "" instead.
		if (line.length() == 0) {
			return null;
		}

		int len = line.length();
		if (line.charAt(len-1) == '\n') {
			len--;
			if (len > 0 && line.charAt(len-1) == '\r')
				len--;
		}
		return line.substring(0, len);
	}


	/**
	 * Reads bytes up to and including the next LF, at most len bytes.
	 * @param b The buffer to read into
	 * @param off The offset in b
	 * @param len The maximum number of bytes to read
	 * @return the number of bytes read, or -1 at the end of the data
	 * @throws IOException if the stream can not be read
	 */
	int readLine(byte[] b, int off, int len) throws IOException {
		if (totalRead >= totalExpected) {
			return -1;
		}

		// Asks for no more than the bytes still owed. For example, with 10 left it reads at most
		// 10, though buf holds 8192, so reading never goes past the content length.
		int read = in.readLine(b, off, Math.min(len, totalExpected - totalRead));
		if (read > 0) {
			totalRead += read;
		}
		return read;
	}

}
