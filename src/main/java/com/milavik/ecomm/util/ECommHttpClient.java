package com.milavik.ecomm.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public final class ECommHttpClient
{
  private HttpClient httpClient;
  private HttpMethod method = null;
  private HashMap<String,List<String>> headerMap = null;
  private String sslIdentityPath = null;
  private String sslIdentityPass = null;
  private String sslTrustPath = null;
  private String sslTrustPass = null;
  private boolean sslHostnameVerification = true;

  private static final String HEADER = "%PID%";
  private static final String FORMPOST_MIME_TYPE = "application/x-www-form-urlencoded";
  private static final String DEFAULT_MIME_TYPE = "text/plain";

  public ECommHttpClient()
  {
    // Disable the default Commons Logging logger by setting it
    // to the NoOpLog implementation that does nothing.
    System.setProperty("org.apache.commons.logging.Log",
      "org.apache.commons.logging.impl.NoOpLog");
    this.httpClient = new HttpClient(new ECommSimpleHttpConnectionManager());
    this.httpClient.getParams().setCookiePolicy("compatibility");
  }

  public void setTimeout( int timeout )
  {
    httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);
  }

  public void setConnectionTimeout( int timeout )
  {
    httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
  }

  public void addCookies( Cookie[] cks )
  {
    org.apache.commons.httpclient.Cookie[] acs = convertToApacheCookies(cks);
    getState().addCookies(acs);
  }

  public void addCookie( Cookie ck )
  {
    getState().addCookie(convertToApacheCookie(ck));
  }

  /**
   * Used to pass an "Authorization" header with a base64 encoded user/pwd.
   * Replaces any previously set "Authorization" header.
   * @param userid The authorization userid.
   * @param password The authorization password.
   */
  public void setBasicAuthorization( String userid, String password )
  {
    String authInfo = Format.base64Encode((userid + ":" + password).getBytes());
    getHeaderMap().remove("Authorization");
    addRequestHeader("Authorization", "Basic " + authInfo);
  }

  public void addDateRequestHeader(String name, long millis)
  {
    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    df.setTimeZone(TimeZone.getTimeZone("GMT"));

    String date = df.format(new Date(millis));

    addRequestHeader(name, date);
  }

  public void addRequestHeader( String name, String value )
  {
    HashMap<String,List<String>> mp = getHeaderMap();
    List<String> values = null;
    if (mp.containsKey(name))
      values = mp.get(name);
    else
    {
      values = new ArrayList<String>();
      mp.put(name, values);
    }
    values.add(value);
  }

  public void setSSLIdentityKeyStore( String sslIdentityPath, String password )
  {
    if (sslIdentityPath == null)
    {
      this.sslIdentityPath = null;
      this.sslIdentityPass = null;
    }
    else
    {
      this.sslIdentityPath = sslIdentityPath;
      this.sslIdentityPass = password;
    }
  }

  public void setSSLTrustKeyStore( String sslTrustPath, String password )
  {
    if (sslTrustPath == null)
    {
      this.sslTrustPath = null;
      this.sslTrustPass = null;
    }
    else
    {
      this.sslTrustPath = sslTrustPath;
      this.sslTrustPass = password;
    }
  }

  public void setSSLHostnameVerification( boolean flag )
  {
    this.sslHostnameVerification = flag;
  }

  public int doPost( String URL ) throws Exception
  {
    // assume that if the caller did not supply a mime-type argument we're going to use the
    // FORMPOST_MIME_TYPE and those values are in the URL string.
    return doPost(stripParms(URL), FORMPOST_MIME_TYPE, getParms(URL) );
  }

  public int doPost( String URL, String mimeType, String dataToPost ) throws Exception
  {
    return doPost(URL, mimeType, dataToPost.getBytes() );
  }

  public int doPost( String URL, String mimeType, byte[] dataToPost ) throws Exception
  {
    // Registers the https protocol socket factory.
    registerSSLProtocol();

    // If there is an existing HttpMethod, release the connection and null it out.
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    this.method = new PostMethod(URL); // Create the PostMethod object with the passed in URL.
    this.method.setDoAuthentication(true);
    setAuthorization(URL);  // set the authorization header in the HttpMethod.

    // set the custom headers in the HttpMethod object
    setRequestHeaders(this.method);

    if (!isValidMimeType(mimeType))  // Make sure the mimeType is valid.
      mimeType = DEFAULT_MIME_TYPE;

    // Now set the posted data MIME type.
    ((PostMethod)this.method).setRequestEntity(new ByteArrayRequestEntity(dataToPost,mimeType));

    // Call the main execute method and return the API response status code
    // NOTE: Cookies have already been added to HTTPState and are sent automatically.
    return httpClient.executeMethod(this.method);
  }

  public int doGet( String URL ) throws Exception
  {
    // Registers the https protocol socket factory.
    registerSSLProtocol();

    // If there is an existing HttpMethod, release the connection and null it out.
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    this.method = new GetMethod(URL); // Create the GetMethod object with the passed in URL.
    this.method.setDoAuthentication(true);
    setAuthorization(URL);  // set the authorization header in the HttpMethod.

    // set the custom headers in the HttpMethod object
    setRequestHeaders(this.method);

    // Call the main execute method and return the API response status code
    // NOTE: Cookies have already been added to HTTPState and are sent automatically.
    return httpClient.executeMethod(this.method);
  }

  public int doPut( String URL, String mimeType, String dataToPut ) throws Exception
  {
    return doPut(URL, mimeType, new ByteArrayInputStream(dataToPut.getBytes()) );
  }

  public int doPut( String URL, String mimeType, byte[] dataToPut ) throws Exception
  {
    return doPut(URL, mimeType, new ByteArrayInputStream(dataToPut) );
  }

  public int doPut( String URL, String mimeType, InputStream dataToPut ) throws Exception
  {
    // Registers the https protocol socket factory.
    registerSSLProtocol();

    // If there is an existing HttpMethod, release the connection and null it out.
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    this.method = new PutMethod(URL); // Create the PutMethod object with the passed in URL.
    this.method.setDoAuthentication(true);
    setAuthorization(URL);  // set the authorization header in the HttpMethod.

    // set the custom headers in the HttpMethod object
    setRequestHeaders(this.method);

    if (!isValidMimeType(mimeType))  // Make sure the mimeType is valid.
      mimeType = DEFAULT_MIME_TYPE;

    ((PutMethod)this.method).setRequestEntity(new InputStreamRequestEntity(dataToPut,mimeType));

    // Call the main execute method and return the API response status code
    // NOTE: Cookies have already been added to HTTPState and are sent automatically.
    return httpClient.executeMethod(this.method);
  }

  public int doDelete( String URL ) throws Exception
  {
    // Registers the https protocol socket factory.
    registerSSLProtocol();

    // If there is an existing HttpMethod, release the connection and null it out.
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    this.method = new DeleteMethod(URL); // Create the DeleteMethod object with the passed in URL.
    this.method.setDoAuthentication(true);
    setAuthorization(URL);  // set the authorization header in the HttpMethod.

    // set the custom headers in the HttpMethod object
    setRequestHeaders(this.method);

    // Call the main execute method and return the API response status code
    // NOTE: Cookies have already been added to HTTPState and are sent automatically.
    return httpClient.executeMethod(this.method);
  }

  public int doHead( String URL )  throws Exception
  {
    // Registers the https protocol socket factory.
    registerSSLProtocol();

    // If there is an existing HttpMethod, release the connection and null it out.
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    this.method = new HeadMethod(URL); // Create the HeadMethod object with the passed in URL.
    this.method.setDoAuthentication(true);
    setAuthorization(URL);  // set the authorization header in the HttpMethod.

    // set the custom headers in the HttpMethod object
    setRequestHeaders(this.method);

    // Call the main execute method and return the API response status code
    // NOTE: Cookies have already been added to HTTPState and are sent automatically.
    return httpClient.executeMethod(this.method);
  }

  public Enumeration<String> doOptions( String URL )  throws Exception
  {
    // Registers the https protocol socket factory.
    registerSSLProtocol();

    // If there is an existing HttpMethod, release the connection and null it out.
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    this.method = new OptionsMethod(URL); // Create the OptionsMethod object with the passed in URL.
    this.method.setDoAuthentication(true);
    setAuthorization(URL);  // set the authorization header in the HttpMethod.

    // set the custom headers in the HttpMethod object
    setRequestHeaders(this.method);

    // Call the main execute method and check the response status code
    // NOTE: Cookies have already been added to HTTPState and are sent automatically.
    int status = httpClient.executeMethod(this.method);
    if (status == 200)
    {
      Enumeration<String> methods = ((OptionsMethod)this.method).getAllowedMethods();
      this.method.releaseConnection();
      this.method = null;
      return methods;
    }
    else  // only HTTP_OK is valid for OPTIONS request
    {
      this.method.releaseConnection();
      this.method = null;
      throw new Exception("An invalid status code was returned from the OPTIONS request. HTTP Status Code: "+status);
    }
  }

  private void registerSSLProtocol()
  {
    ProtocolSocketFactory sslAuthSockFact = new AuthSSLSocketFactory(this.sslIdentityPath,this.sslIdentityPass,this.sslTrustPath,this.sslTrustPass,this.sslHostnameVerification);
    final Protocol authhttps = new Protocol("https", sslAuthSockFact, 443);
    // https goes through this client's keystores; the JVM-wide protocol registry is left alone
    this.httpClient.setHostConfiguration(new HostConfiguration(this.httpClient.getHostConfiguration())
    {
      public synchronized void setHost(String host, int port, String protocol)
      {
        setHost(host, port, "https".equals(protocol) ? authhttps : Protocol.getProtocol(protocol));
      }
    });
  }

  private void setAuthorization( String urlStr )
  {
    try
    {
      URL url = new URL(urlStr);
      if (url.getUserInfo() != null)
      {
        String namePW = url.getUserInfo();
        int index = namePW.indexOf(":");
        if (index != -1)
          this.method.setRequestHeader("Authorization", "Basic " + Format.base64Encode((namePW.substring(0,index) + ":" + namePW.substring(index + 1)).getBytes()));
      }
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Gets the path portion of the request.
   * @return Returns the path portion of the request passed in the current method.
   */
  public String getPath()
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;
    else
      return this.method.getPath();
  }

  public int getStatusCode()
  {
    if (this.method == null)
      return -1;
    else
      return this.method.getStatusCode();
  }

  public String getStatusLine()
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;
    else
      return this.method.getStatusLine().toString();
  }

  public List<String> getResponseHeaderValues( String name )
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;

    try
    {
      Header[] hdr = this.method.getResponseHeaders(name);
      ArrayList<String> hdrVals = new ArrayList<String>(hdr.length);
      for( int i=0;i<hdr.length;i++ )
        hdrVals.add(hdr[i].getValue());

      // return an immutable List interface
      return Collections.unmodifiableList(hdrVals);
    }
    catch( Exception e )
    {
      FrameworkLogger.println("ECommHttpClient.getResponseHeaderValues() - Exception occurred:");
      e.printStackTrace();
      return null;
    }
  }

  public String getResponseHeaderValue( String name )
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;

    Header[] hdrs = this.method.getResponseHeaders(name);
    if (hdrs.length > 0)
      return hdrs[0].getValue();
    else
      return null;
  }

  public Map<String,List<String>> getResponseHeaders()
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;

    try
    {
      Header[] hdrs = this.method.getResponseHeaders();
      HashMap<String,List<String>> headers = new HashMap<String,List<String>>();
      for( int i=0;i<hdrs.length;i++ )
      {
        Header hdr = hdrs[i];
        String name = hdr.getName();
        List<String> vals = getResponseHeaderValues(name);

        headers.put(name, vals);
      }

      // return an immutable Map interface
      return Collections.unmodifiableMap(headers);
    }
    catch( Exception e )
    {
      FrameworkLogger.println("ECommHttpClient.getResponseHeaders() - Exception occurred:");
      e.printStackTrace();
      return null;
    }
  }

  public Iterator<String> getResponseHeaderNames()
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;

    try
    {
      Header[] hdrs = this.method.getResponseHeaders();
      HashSet<String> headers = new HashSet<String>();
      for( int i=0;i<hdrs.length;i++ )
      {
        Header hdr = hdrs[i];
        String name = hdr.getName();
        headers.add(name);
      }

      // return an immutable Set interface's Iterator
      return Collections.unmodifiableSet(headers).iterator();
    }
    catch( Exception e )
    {
      FrameworkLogger.println("ECommHttpClient.getResponseHeaderNames() - Exception occurred:");
      e.printStackTrace();
      return null;
    }
  }

  public byte[] getResponseBody()
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;

    byte[] responseBody = null;
    try
    {
      responseBody = this.method.getResponseBody();
    }
    catch( IOException ex )
    {
      FrameworkLogger.println("ECommHttpClient - IOException in getResponseBody():");
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    return responseBody;
  }

  public String getResponseBodyAsString()
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;

    String respBodyStr = null;
    try
    {
      respBodyStr = this.method.getResponseBodyAsString();
    }
    catch( IOException ex )
    {
      FrameworkLogger.println("ECommHttpClient - IOException in getResponseBodyAsString():");
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    return respBodyStr;
  }

  public InputStream getResponseBodyAsStream() throws Exception
  {
    // if there is no method, return null.
    if (this.method == null)
      return null;
    else
      return this.method.getResponseBodyAsStream();
  }

  public Cookie[] getCookies()
  {
    return convertToServletCookies(getState().getCookies());
  }

  public void clearCookies()
  {
    getState().clearCookies();
  }

  public void purgeExpiredCookies()
  {
    getState().purgeExpiredCookies();
  }

  public void purgeExpiredCookies( Date expireDate )
  {
    getState().purgeExpiredCookies(expireDate);
  }

  public void releaseConnection()
  {
    if (this.method != null)
    {
      this.method.releaseConnection();
      this.method = null;
    }

    if (this.headerMap != null)
    {
      this.headerMap.clear();
      this.headerMap = null;
    }
  }

  private String stripParms( String strURL )
  {
    int pIdx = strURL.indexOf("?");
    if (pIdx > -1)
      return strURL.substring(0, pIdx);
    else
      return strURL;
  }

  private String getParms( String strURL )
  {
    int pIdx = strURL.indexOf("?");
    if (pIdx > -1)
      return strURL.substring(pIdx+1);
    else
      return "";
  }

  private boolean isValidMimeType( String mimeType )
  {
    // just a simple check is the passed in MIME type valid?
    if (mimeType == null)  // a null value cannot be valid
      return false;
    else if (mimeType.trim().length()==0)  // an empty String is not valid
      return false;
    else if (mimeType.indexOf("/") < 0) // and valid MIME type has a "/"
      return false;
    else   // for all other cases return true and let the subsystem deal with it.
      return true;
  }

  /**
   * Returns the HttpState for commons httpclient.  The HttpState contains cookies.
   * @return Returns the HttpState for commons httpclient.
   */
  private HttpState getState()
  {
    if (this.httpClient.getState() == null)
    {
      HttpState state = new HttpState();
      this.httpClient.setState(state);
    }

    return httpClient.getState();
  }

  private org.apache.commons.httpclient.Cookie[] convertToApacheCookies( Cookie[] cks )
  {
    org.apache.commons.httpclient.Cookie[] apc = new org.apache.commons.httpclient.Cookie[cks.length];
    for (int i=0;i<cks.length;i++)
    {
      apc[i] = convertToApacheCookie(cks[i]);
    }
    return apc;
  }

  private org.apache.commons.httpclient.Cookie convertToApacheCookie( Cookie ck )
  {
    org.apache.commons.httpclient.Cookie ac = new org.apache.commons.httpclient.Cookie(ck.getDomain(),ck.getName(),ck.getValue(),ck.getPath(),ck.getMaxAge(),ck.getSecure());
    ac.setComment(ck.getComment());
    ac.setVersion(ck.getVersion());
    return ac;
  }

  private Cookie[] convertToServletCookies( org.apache.commons.httpclient.Cookie[] cks )
  {
    Cookie[] jc = new Cookie[cks.length];
    for (int i=0;i<cks.length;i++)
    {
      jc[i] = convertToServletCookie(cks[i]);
    }
    return jc;
  }

  private Cookie convertToServletCookie( org.apache.commons.httpclient.Cookie ck )
  {
    Cookie jc = new Cookie(ck.getName(),ck.getValue());
    if (ck.getDomain() != null)
      jc.setDomain(ck.getDomain());
    if (ck.getPath() != null)
      jc.setPath(ck.getPath());
    if (ck.getComment() != null)
      jc.setComment(ck.getComment());
    jc.setSecure(ck.getSecure());
    jc.setVersion(ck.getVersion());

    int maxAge = -1;
    if (ck.getExpiryDate() != null)
    {
      long exp = ck.getExpiryDate().getTime();
      long cur = System.currentTimeMillis();
      maxAge = (int)((exp - cur) / 1000);
    }

    jc.setMaxAge(maxAge);

    return jc;
  }

  private HashMap<String,List<String>> getHeaderMap()
  {
    if (this.headerMap == null)
      this.headerMap = new HashMap<String,List<String>>();
    return this.headerMap;
  }

  private void setRequestHeaders( HttpMethod meth )
  {
    if(this.headerMap == null || this.headerMap.isEmpty())
      return;

    for(Iterator<String> it = this.headerMap.keySet().iterator(); it.hasNext();)
    {
      String headerName = it.next();
      if (headerName.equals("Authorization") && meth.getRequestHeader(headerName) != null)
        continue;
      List<String> values = this.headerMap.get(headerName);
      for(Iterator<String> valIt = values.iterator(); valIt.hasNext();)
      {
        meth.addRequestHeader(headerName,  valIt.next());
      }
    }
  }

}
