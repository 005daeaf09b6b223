package com.milavik.ecomm.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Socket factory for the https protocol of ECommHttpClient.  The SSL sockets
 * authenticate this client with the key of the identity keystore (client
 * certificate) and trust the servers whose certificates are in the trust keystore.
 * Without an identity keystore no client certificate is sent; without a trust
 * keystore the default trusted certificates of the JVM are used.
 * When host name verification is on, the server certificate must match the
 * host name that was connected to.
 */
public class AuthSSLSocketFactory implements SecureProtocolSocketFactory
{
  public static final String HEADER = "%PID%";

  private String identityKeyStorePath;
  private String identityKeyStorePassword;
  private String trustKeyStorePath;
  private String trustKeyStorePassword;
  private boolean hostnameVerification;
  /**
   * Created once, on first use, under the instance lock. If creation fails it stays null, and the
   * next socket request tries again.
   */
  private SSLContext sslContext = null;

  /**
   * Creates the socket factory.  The keystores are loaded when the first socket is created.
   * @param identityKeyStorePath The keystore with the client key and certificate, or null.
   * @param identityKeyStorePassword The password of the identity keystore and of its key.
   * @param trustKeyStorePath The keystore with the trusted certificates, or null.
   * @param trustKeyStorePassword The password of the trust keystore.
   * @param hostnameVerification True to check that the server certificate matches the host name.
   */
  public AuthSSLSocketFactory( String identityKeyStorePath, String identityKeyStorePassword,
                               String trustKeyStorePath, String trustKeyStorePassword,
                               boolean hostnameVerification )
  {
    this.identityKeyStorePath = identityKeyStorePath;
    this.identityKeyStorePassword = identityKeyStorePassword;
    this.trustKeyStorePath = trustKeyStorePath;
    this.trustKeyStorePassword = trustKeyStorePassword;
    this.hostnameVerification = hostnameVerification;
  }

  /**
   * Creates an SSL socket connected to the host, bound to the given local address and port.
   */
  public Socket createSocket( String host, int port, InetAddress localAddress, int localPort )
    throws IOException, UnknownHostException
  {
    return setHostnameVerification(getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort));
  }

  /**
   * Creates an SSL socket connected to the host, bound to the given local address and port,
   * using the connection timeout of the parameters (0 means no timeout).
   */
  public Socket createSocket( String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params )
    throws IOException, UnknownHostException, ConnectTimeoutException
  {
    // A timeout of 0 uses the plain connect, which waits as long as the operating system allows.
    int timeout = params.getConnectionTimeout();
    if (timeout == 0)
      return createSocket(host, port, localAddress, localPort);

    // The socket is created unconnected so that connect() can be given the timeout. It has to be
    // bound before it is connected.
    Socket socket = setHostnameVerification(getSSLContext().getSocketFactory().createSocket());
    socket.bind(new InetSocketAddress(localAddress, localPort));
    socket.connect(new InetSocketAddress(host, port), timeout);
    return socket;
  }

  /**
   * Creates an SSL socket connected to the host.
   */
  public Socket createSocket( String host, int port ) throws IOException, UnknownHostException
  {
    return setHostnameVerification(getSSLContext().getSocketFactory().createSocket(host, port));
  }

  /**
   * Creates an SSL socket layered over an existing socket, for example a tunnel through a proxy.
   */
  public Socket createSocket( Socket socket, String host, int port, boolean autoClose )
    throws IOException, UnknownHostException
  {
    return setHostnameVerification(getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose));
  }

  /**
   * Turns on the check of the server certificate against the host name if it was requested.
   * The check is made during the SSL handshake, which starts with the first read or write.
   */
  private Socket setHostnameVerification( Socket socket )
  {
    if (this.hostnameVerification)
    {
      // This cast holds because sockets from an SSLContext's socket factory are SSLSockets.
      SSLSocket sslSocket = (SSLSocket)socket;
      SSLParameters sslParams = sslSocket.getSSLParameters();
      // With the "HTTPS" algorithm, the trust check during the handshake also requires the server
      // certificate to name the host that was given. A layered socket is checked against its host
      // argument.
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParams);
    }
    return socket;
  }

  /**
   * Returns the SSLContext, creating it from the keystores the first time.
   */
  private synchronized SSLContext getSSLContext() throws IOException
  {
    if (this.sslContext == null)
    {
      try
      {
        KeyManager[] keyManagers = null;
        if (this.identityKeyStorePath != null)
        {
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          // The keystore password also unlocks the key entry. A key protected by a different
          // password makes init fail, and that failure reaches the caller as an IOException.
          kmf.init(loadKeyStore(this.identityKeyStorePath, this.identityKeyStorePassword), toChars(this.identityKeyStorePassword));
          keyManagers = kmf.getKeyManagers();
        }

        TrustManager[] trustManagers = null;
        if (this.trustKeyStorePath != null)
        {
          TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          tmf.init(loadKeyStore(this.trustKeyStorePath, this.trustKeyStorePassword));
          trustManagers = tmf.getTrustManagers();
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // A null key or trust manager array makes the provider use its default. The null
        // SecureRandom selects the default source of randomness.
        context.init(keyManagers, trustManagers, null);
        this.sslContext = context;
      }
      catch (GeneralSecurityException e)
      {
        FrameworkLogger.println("AuthSSLSocketFactory: SSL context could not be created: " + e);
        // Callers of createSocket only see IOException, and the security exception is kept as the
        // cause.
        throw new IOException("SSL context could not be created: " + e.getMessage(), e);
      }
    }
    return this.sslContext;
  }

  /**
   * Loads a keystore file.
   */
  private static KeyStore loadKeyStore( String path, String password ) throws GeneralSecurityException, IOException
  {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    FileInputStream in = new FileInputStream(path);
    try
    {
      keyStore.load(in, toChars(password));
    }
    finally
    {
      // The file is closed even when load fails, for example because of a wrong password.
      in.close();
    }
    return keyStore;
  }

  /**
   * Returns the characters of a password, null for no password.
   */
  private static char[] toChars( String password )
  {
    // A null password is passed on as null rather than as an empty array.
    return (password == null ? null : password.toCharArray());
  }
}
