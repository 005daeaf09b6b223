package com.milavik.ecomm.util;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

public class ECommSimpleHttpConnectionManager 
  extends SimpleHttpConnectionManager {
  
  public static final String HEADER
    = "%PID%";

  public ECommSimpleHttpConnectionManager() {
    super();
  }

  /**
   * Gets an HttpConnection that will be used for when attempting to 
   * communicate with a configured or requested URL, and sets this
   * ECommSimpleHttpConnectionManager as its connection manager.
   */
  @Override
  public HttpConnection getConnection(
    HostConfiguration hostConfiguration,
    long timeout) {
    final HttpConnection con = super.getConnection(
      hostConfiguration,
      timeout);
    // Registering this manager on the connection routes the connection's own release calls back to
    // releaseConnection below.
    con.setHttpConnectionManager(this);
    return con;
  }

  @Override
  public void releaseConnection(HttpConnection conn) {
    if (conn == null)
      return;
    // Closed before being handed back, so a released connection is never left open for reuse. A
    // null connection is ignored.
    conn.close();
    super.releaseConnection(conn);
  }
}
