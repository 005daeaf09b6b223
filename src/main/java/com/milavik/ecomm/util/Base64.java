package com.milavik.ecomm.util;

/**
 * Base64 encoding and decoding of binary data (RFC 2045 / RFC 4648 alphabet).
 */
public class Base64
{
	public static final String Header = "%PID%";


	/**
	 * Base64 encodes the data without line breaks.
	 * @param data - the bytes to encode
	 * @return the encoded data
	 */
	public static String encode(byte[] data)
	{
		// Gives the same result as encode(data, false).
		return encode(data, false);
	}


	/**
	 * Base64 encodes the data on a single line: its callers put it in a header value
	 * (HTTP Basic authorization) or in a token, which must not be broken.
	 * @param data - the bytes to encode
	 * @param flag - either value gives the same single line
	 * @return the encoded data
	 */
	public static String encode(byte[] data, boolean flag)
	{
		// Uses the standard alphabet with '=' padding and no line breaks, so the result is a
		// single line of length 4 * ceil(n / 3). For example, 5 bytes give 8 characters.
		return java.util.Base64.getEncoder().encodeToString(data);
	}


	/**
	 * Decodes Base64 encoded data.  Line breaks and other characters outside of the
	 * Base64 alphabet are ignored.
	 * @param data - the encoded data
	 * @return the decoded bytes
	 */
	public static byte[] decode(String data)
	{
		// The MIME decoder skips '-' and '_' rather than decoding them as URL-safe characters.
		// Incorrect padding throws IllegalArgumentException.
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
