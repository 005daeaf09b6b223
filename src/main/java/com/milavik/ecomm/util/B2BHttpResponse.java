package com.milavik.ecomm.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The constructor reads the whole response and disconnects, so the getters never touch the
 * network.
 */
public final class B2BHttpResponse
{
    private static final String Header = "%PID%";

    private static final String STRING_ENC = "ISO8859-1";

    private static final int READ_BUFFER = 5 * 1024;

    // The body of the response.
    private String document = "";

    // The HTTP response status line.
    private String statusLine = "";

    // The HTTP response status code.
    private int statusCode = -1;

    // The HTTP response headers.
    private HashMap headers = new HashMap();

    // Class constructor.

    B2BHttpResponse(HttpURLConnection con)
        throws Exception
    {
        InputStreamReader in = null;

        try
        {
            statusCode = con.getResponseCode();
            // Header field 0 of HttpURLConnection is the status line and has no key. The loop from
            // 1 stops at the first missing key.
            statusLine = con.getHeaderField(0);

            // Get the headers from the response.
            String key = null;
            int n = 1;
            while ((key = con.getHeaderFieldKey(n)) != null)
            {
                // Headers are stored by exact name in a HashMap, so when a header repeats, only
                // the last value is kept.
                headers.put(key, con.getHeaderField(n++));
            }

            // For a status of 400 or above getInputStream throws, so the error stream is read
            // instead. It can be null when there is no body, and then an empty stream is used so
            // the document stays "".
            InputStream stream = (statusCode >= 400) ? con.getErrorStream() : con.getInputStream();
            if (stream == null)
            {
                stream = new ByteArrayInputStream(new byte[0]);
            }
            in = new InputStreamReader(stream, STRING_ENC);
            StringBuffer buf = new StringBuffer(READ_BUFFER);
            char[] chars = new char[READ_BUFFER];
            int read = -1;
            while ((read = in.read(chars)) != -1)
            {
                buf.append(chars, 0, read);
            }
            if (buf.length() > 0)
            {
                document = buf.toString();
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            // Runs even when reading fails, so the connection is always released before the
            // exception propagates.
            con.disconnect();
        }
    }

    /**
     Fetch the HTTP response status line.
     @return The HTTP response status line.
     */
    public String getStatusLine()
    {
        return statusLine;
    }

    /**
     Fetch the HTTP response status code.
     @return The HTTP response status code.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     Fetch the HTTP headers from the response.
     @return An unmodifiable Map of the HTTP headers from the response.
     */
    public Map getHeaders()
    {
        return Collections.unmodifiableMap(headers);
    }

    /**
     Fetch the names of the HTTP headers from the response.
     @return An java.util.Iterator of the names of the HTTP headers from the response.
     */
    public Iterator getHeaderNames()
    {
        // Names come in HashMap order, not in the order they were received.
        return headers.keySet().iterator();
    }

    /**
     Fetch the value of an HTTP header from the response.
     @param key The HTTP header to fetch.
     @return The value of the HTTP header.
     */
    public String getHeaderValue(String key)
    {
        return (String) headers.get(key);
    }

    /**
     Fetch the resulting document from the response.
     @return The resulting document.
     */
    public String getDocument()
    {
        return document;
    }

    /**
     Fetch the resulting document from the response as bytes.
     @return The resulting document as ISO8859-1 bytes, or null if the encoding is unsupported.
     */
    public byte[] getDocumentBytes()
    {
        try
        {
            return document.getBytes(STRING_ENC);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Every JVM supports ISO-8859-1, so this null is not reached in practice.
        return null;

    } // End of getDocumentBytes

}
