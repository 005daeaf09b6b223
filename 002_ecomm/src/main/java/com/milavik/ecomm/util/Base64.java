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
		return encode(data, false);
	}


	/**
	 * Base64 encodes the data.
	 * @param data - the bytes to encode
	 * @param lineBreaks - true to break the output into MIME lines of 76 characters (separated by CRLF),
	 *                     false for a single line
	 * @return the encoded data
	 */
	public static String encode(byte[] data, boolean lineBreaks)
	{
		if(lineBreaks)
			return java.util.Base64.getMimeEncoder().encodeToString(data);
		else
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
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
