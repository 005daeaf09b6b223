/*
 * Opens HTTP or HTTPS connections for outgoing requests and wraps them in B2BHttpResponse objects
 * that read the reply. A request is either GET or POST, chosen by method code, where a POST moves
 * the URL's query string into a form-encoded body; or it is a raw POST with a body and MIME type
 * given by the caller. Every path ends in doGet or doPost, which check the protocol through
 * createURL and attach any cookies as one Cookie header. The getConnection variants return the
 * connection without reading it, leaving the response to the caller.
 */
package com.milavik.ecomm.util;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.Cookie;

public class B2BHttpRequest
{
    public static final String Header  = "%PID%";

    /**
     * Method codes for the int-based doRequest and getConnection; any other value is rejected.
     */
    public static final int GET = 0;

    public static final int POST = 1;

    private static final String POST_MIME_TYPE = "application/x-www-form-urlencoded";

    private static final String DEFAULT_MIME_TYPE = "text/plain";

    /**
     * Constructor
     */

    public B2BHttpRequest()
    {
        super();

    } // End of constructor.

    public B2BHttpResponse doRequest(String strURL, int method)
        throws Exception
    {
        return doRequest(strURL, method, null);
    }

    public B2BHttpResponse doRequest(String strURL, int method, Cookie[] cookies)
        throws Exception
    {
        return new B2BHttpResponse(getConnection(strURL, method, cookies));
    }

    public HttpURLConnection getConnection(String strURL, int method)
        throws Exception
    {
        return getConnection(strURL, method, null);
    }

    public HttpURLConnection getConnection(String strURL, int method, Cookie[] cookies)
        throws Exception
    {
        if (method != POST && method != GET) throw new Exception("Invalid HTTP method passed.");

        HttpURLConnection con = null;

        if (method == POST)
        {
            String tmpURL = stripParms(strURL);
            // getBytes uses the platform default charset for the body.
            byte[] parms = getParms(strURL).getBytes();

            // The true mime type of the parms can be anything.  But, in most
            // cases parms are posted as "application/x-www-form-urlencoded"
            con = doPost(tmpURL, POST_MIME_TYPE, parms, cookies);
        }
        else
        {
            con = doGet(strURL, cookies);
        }

        return con;

    } // End of getConnection

    /**
     * Raw POST overloads: the string forms convert rawData with the platform default charset, and
     * all of them end in doPost with the given MIME type.
     */
    public B2BHttpResponse doRequest(String strURL, String mimeType, String rawData)
        throws Exception
    {
        return doRequest(strURL, mimeType, rawData.getBytes(), null);
    }

    public B2BHttpResponse doRequest(String strURL, String mimeType, String rawData, Cookie[] cookies)
        throws Exception
    {
        return doRequest(strURL, mimeType, rawData.getBytes(), cookies);
    }

    public B2BHttpResponse doRequest(String strURL, String mimeType, byte[] rawData)
        throws Exception
    {
        return doRequest(strURL, mimeType, rawData, null);
    }

    public B2BHttpResponse doRequest(String strURL, String mimeType, byte[] rawData, Cookie[] cookies)
        throws Exception
    {
        return new B2BHttpResponse(doPost(strURL, mimeType, rawData, cookies));
    }

    public HttpURLConnection getConnection(String strURL, String mimeType, byte[] rawData)
        throws Exception
    {
        return getConnection(strURL, mimeType, rawData, null);
    }

    public HttpURLConnection getConnection(String strURL, String mimeType, byte[] rawData, Cookie[] cookies)
        throws Exception
    {
        return doPost(strURL, mimeType, rawData, cookies);
    }

    private HttpURLConnection doGet(String strURL, Cookie[] cookies)
        throws Exception
    {
        URL url = createURL(strURL);
        // openConnection does not contact the server; the request goes out when the response is
        // first read.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setUseCaches(false);
        if (null != cookies)
        {
            setCookies(con, cookies);
        }
        return con;

    } // End of doGet

    private HttpURLConnection doPost(String strURL, String mimeType, byte[] data, Cookie[] cookies)
        throws Exception
    {

        URL url = createURL(strURL);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        // A null, blank or slash-less MIME type falls back to text/plain.
        if (!isValidMimeType(mimeType)) mimeType = DEFAULT_MIME_TYPE;

        // Request headers must be set before getOutputStream, which is why the body is written
        // after the content and cookie headers. With null data no body and no content headers are
        // sent.
        if (null != data)
        {
            con.setRequestProperty("Content-Type", mimeType);
            con.setRequestProperty("Content-Length", String.valueOf(data.length));
        }

        if (null != cookies)
        {
            setCookies(con, cookies);
        }

        if (null != data)
        {
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            out.write(data);
            out.flush();
            out.close();
        }
        return con;

    } // End of doPost

    private String stripParms(String strURL)
    {
        int pIdx = strURL.indexOf("?");
        if (pIdx > -1)
        {
            return strURL.substring(0, pIdx);
        }
        else
        {
            return strURL;
        }
    }

    private String getParms(String strURL)
    {
        int pIdx = strURL.indexOf("?");
        if (pIdx > -1)
        {
            return strURL.substring(pIdx + 1);
        }
        else
        {
            return "";
        }
    }

    private boolean isValidMimeType(String mimeType)
    {
        if (null == mimeType || mimeType.trim().length() == 0 || mimeType.indexOf("/") < 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private URL createURL(String u)
        throws Exception
    {
        URL url = new URL(u);

        String p = url.getProtocol();
        // Only http and https are accepted, so file: or ftp: URLs are refused before any
        // connection is opened.
        if (!p.equalsIgnoreCase("http") && !p.equalsIgnoreCase("https"))
        {
            throw new Exception("Invalid protocol \"" + p + "\" specified. The valid protocols for B2BHttpRequest are \"http\" and \"https\"");
        }

        return url;
    }

    private void setCookies(HttpURLConnection con, Cookie[] cookies)
    {
        // Cookies a and b become a=1;b=2, and an empty array adds no header. Only name and value
        // are sent; other Cookie fields are ignored.
        if (0 == cookies.length) return;

        StringBuffer sb = new StringBuffer(128);

        for (int i = 0; i < cookies.length; i++)
        {
            if (i > 0) sb.append(";");
            sb.append(cookies[i].getName());
            sb.append("=");
            sb.append(cookies[i].getValue());
        }

        con.setRequestProperty("Cookie", sb.toString());
    }
}
