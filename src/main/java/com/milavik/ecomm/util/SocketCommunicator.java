/*
 * Performs one blocking request and response exchange with a host over a plain TCP socket.
 * sendAndReceive takes the target from an IRouter and the payload and framing rules from an
 * ISocketData. send opens the connection through connect and writes the request bytes. receive
 * reads a fixed-length header, asks the ISocketData how many body bytes follow, reads them and
 * closes the connection in its finally block. The request text, byte buffer, streams and connected
 * flag live in fields shared by these steps, so one instance serves one exchange at a time.
 * Failures are reported as ECommError with an SNMP notice and the system marked unavailable.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class SocketCommunicator {
public static final String Header = "%PIV%";
	/**
	 * Holds the formatted request until receive replaces it with the response header text;
	 * getResponseHeader exposes this same buffer.
	 */
	private StringBuffer sTx = new StringBuffer(1024);
	/**
	 * True only between a successful connect and a successful disconnect; disconnect and the send
	 * error path check it before closing streams.
	 */
	private boolean connected;
	private OutputStream outPut;
	private DataInputStream inPut;
	private Socket sockStream;
	private IRouter irt;
	private ISocketData isd;
	private String sServer, sServerID;
	/**
	 * Request bytes written by send; receive reuses the same array for the header and grows it
	 * only when the body is longer.
	 */
	private byte[] buffer;
	
	public SocketCommunicator() {
	}

	public StringBuffer sendAndReceive(IRouter irt, ISocketData isd) throws ECommError {
		// Save the router and socket data object references.
		this.irt = irt;
		this.isd = isd;
		
		// Cleared first because after an earlier call the buffer still holds that call's response
		// header.
		sTx.setLength(0);
		sTx.append(isd.getFormatedData());
		
		sServer = irt.getServerDomainName();
		sServerID = irt.getServerID();
		
		// Rejected before any connection is opened, with code 5557; the request text is appended
		// to the logged message and error text.
		if(isd.isInvalidDataLength()) {
			ECommError ewe = new ECommError(3, "5557");
			ewe.invokeSNMP("An attempt to send invalid data length to the host: [" + sServerID + "] " + sServer);
			FrameworkLogger.println("SocketCommunicator - An attempt to send invalid data length to the host: [" + sServerID + "] " + 
			" Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText() + " ["+ sTx.toString() + "]");
			ewe.setErrorText("An attempt to send invalid data length to the host: [" + sServerID + "] " + 
			" Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText() + " ["+ sTx.toString() + "]");
			ewe.setSystemUnavailable();
			throw ewe;
		}

		try {
			send();
			return receive();
		} catch(Exception e) {
			// Any Exception escaping send or receive is reported again as code 1016 with the
			// original exception appended to the text.
			ECommError ewe = new ECommError(3, "1016");
			ewe.invokeSNMP("Communication error in send and receive - host: [" + sServerID + "] " + sServer + " port: " + irt.getServerPortNumber());
			ewe.setErrorText("Communication error in send and receive: [" + sServerID + "] " + sServer + " port: " + irt.getServerPortNumber() 
			+ " Exception thrown in class [" + getClass().getName() + "] " + e);
			ewe.setSystemUnavailable();
			throw ewe;
		}
	}

	private void send() throws ECommError, SocketException, UnknownHostException {
		// A fresh connection is opened for every request; the port string is trimmed here and
		// trimmed again in connect.
		connect(sServer, irt.getServerIpAddress(), irt.getServerPortNumber().trim());
		
		try {
			// getBytes uses the platform default charset, and receive decodes the reply with the
			// same default.
			buffer = sTx.toString().getBytes();
			outPut.write(buffer, 0, buffer.length);
			outPut.flush();
		} catch(Exception e) {
			// A failed write closes the connection before code 5558 is raised, so the socket is
			// shut before the error reaches the caller.
			if(connected) {
				disconnect();
			}
			
			ECommError ewe = new ECommError(4, "5558");
			ewe.invokeSNMP("Unable to write data to the socket connection stream to the host system: [" + sServerID + "] " + sServer + "  " + irt.getServerPortNumber());
			FrameworkLogger.println("SocketCommunicator - Unable to write data to the stream for connection to the host: [" + sServerID + "] " + sServer + " port: " + 
			irt.getServerPortNumber() + " Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText() + " [Error]: " + e);
			ewe.setErrorText("Unable to write data to the stream for connection to the host: [" + sServerID + "] " + sServer + " port: " + 
			irt.getServerPortNumber() + " Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText() + " [Error]: "+ e);
			ewe.setSystemUnavailable();
			throw ewe;
		}
	}

	private StringBuffer receive() throws ECommError {
		StringBuffer returnData = new StringBuffer(1024);
		try {
			// readFully blocks until exactly getHeaderLength() bytes arrive, throwing EOFException
			// (handled as an IOException below) if the host closes first; the header goes into the
			// request's byte array, which must be at least that long.
			inPut.readFully(buffer, 0, isd.getHeaderLength());
			
			String sTmp = new String(buffer, 0, isd.getHeaderLength());
			// From here on getResponseHeader returns the header text instead of the request.
			sTx.setLength(0);
			sTx.append(sTmp);
			
			// The ISocketData parses the header to decide the body length; e.g. a header
			// announcing 300 bytes after a 100-byte request makes buffer a new 300-byte array
			// before the body read.
			int len = isd.getDataLengthToRead(sTmp);
			isd.setReturnCodeInt(sTx);
			
			// A zero or negative length skips the body read, so an empty buffer is returned.
			if(len > 0) {
				if(len > buffer.length) {
					buffer = new byte[len];
				}
				inPut.readFully(buffer, 0, len);
				returnData.setLength(0);
				returnData = new StringBuffer(new String(buffer, 0, len));
			}
		} catch(InterruptedIOException iioe) {
			// InterruptedIOException covers a read that outlasts the socket timeout set in
			// connect; it must be caught before IOException because it is a subclass of it.
			ECommError ewe = new ECommError(3, "5556");
			ewe.invokeSNMP("The transaction receiption has been interrupted on receiving from the host: ["
			 + sServerID + "  " + sServer + "  " + irt.getServerPortNumber() + "]. Check host system.");
			FrameworkLogger.println("SocketCommunicator - The transaction receiption has been interrupted on receiving from the host: [" + sServerID
			 + "  " + sServer + "  " + irt.getServerPortNumber() + "]. Check host system." + " Exception thrown in class [" + getClass().getName() + "] " + iioe);
			ewe.setErrorText("The transaction receiption has been interrupted on receiving from the host: [" + sServerID + "  " + sServer + "  [" + irt.getServerPortNumber() 
			+ "]. Check host system." + " Exception thrown in class [" + getClass().getName() + "] " + iioe);
			ewe.setSystemUnavailable();
			throw ewe;
		} catch(IOException ioe) {
			ECommError ewe = new ECommError(3, "5556");
			ewe.invokeSNMP("An IO error receiving data from: [" + sServerID + "  " + sServer + "  " + irt.getServerPortNumber() + "]. Check host system.");
			FrameworkLogger.println("SocketCommunicator - An IO error has been detected on receiving data from: [" 
			+ sServerID + "  " + sServer + " port: " + irt.getServerPortNumber() + "].  Check host system." 
			+ " Exception thrown in class [" + getClass().getName() + "] " + ioe);
			ewe.setErrorText("An IO error has been detected on receiving data from: [" 
			+ sServerID + "  " + sServer + " port: " + irt.getServerPortNumber() + "].  Check host system." 
			+ " Exception thrown in class [" + getClass().getName() + "] " + ioe);
			ewe.setSystemUnavailable();
			throw ewe;
		} catch(StringIndexOutOfBoundsException ex) {
			// Index failures, such as those from parsing the header text, are reported as code
			// 5559.
			ECommError ewe = new ECommError(3, "5559");
			ewe.invokeSNMP("Exception thrown because of field size problem on receiving from the host: [" + sServerID
			 + "  " + sServer + "  " + irt.getServerPortNumber() + "].");
			ewe.setErrorText("StringIndexOutOfBoundsException thrown indicating that an index is either negative " 
			+ "or greater than or equal to the size of the string on receiving from the host: [" + sServerID + "  " + sServer + " " + irt.getServerPortNumber() + "]." 
			+ " Exception thrown in class [" + getClass().getName() + "]. " + ex);
			ewe.setSystemUnavailable();
			throw ewe;			
		} catch(Exception e) {
			ECommError ewe = new ECommError(3, "1016");
			ewe.invokeSNMP("Communications problem receiving data from the host: [" + sServerID + "  " + sServer + "  " + irt.getServerPortNumber() + "].");
			ewe.setErrorText("Communications problem receiving data from the host: [" + sServerID + "  " 
			+ sServer + " " + irt.getServerPortNumber() + "]." 
			+ " Exception thrown in class [" + getClass().getName() + "] " + e);
			ewe.setSystemUnavailable();
			throw ewe;
		} finally {
			// Runs on success and on every error path, so each exchange uses its own connection;
			// an ECommError thrown by disconnect here replaces any error already being thrown.
			disconnect();
		}
		
		return returnData;
	}

	private void connect(String sServer, String sServerIp, String portNum) throws ECommError, UnknownHostException, SocketException {
		Integer port = null;
		
		// First create a socket connection with either the domain name or the ip address.
		
		// If we do not have either a Server Address
		// then throw an exception and get out of here.
		if((sServer.length() == 0) && (sServerIp.length() == 0)) {
			ECommError ewe = new ECommError(2, "1000");
			ewe.invokeSNMP("connect: A zero length Server Address was specified: [" + sServerID + "  " + sServer + "  " + portNum + "].");
			ewe.setErrorText("connect: A zero length Server Address was specified [" + sServerID + "] " 
			+ sServer + "  " + portNum + "]." + " Exception thrown in class [" + getClass().getName() + "] ewe:" + ewe);
			ewe.setSystemUnavailable();
			throw ewe;
		}
		else
		if(sServer.length() == 0) {
			// With no domain name the IP address is used as the host for the first attempt.
			sServer = sServerIp;
		}
			
		try {
			// A non-numeric port such as "80a" fails parsing and is reported as code 1000.
			port = new Integer(portNum.trim());
		} catch(Exception e) {
			ECommError ewe = new ECommError(2, "1000");
			ewe.invokeSNMP("connect: Invalid port number specified for the host: [" + sServerID + "  " + sServer + " port: " + portNum + "].");
			ewe.setErrorText("connect: Invalid port number specified ["  + sServerID
			+ "  " + " port: " + portNum + "]." 
			+ " Exception thrown in class [" + getClass().getName() + "] e: " + e);
			ewe.setSystemUnavailable();
			throw ewe;
		}
		
		// If we do not have a Port Number
		// then throw an exception and get out of here.
		if(port.intValue() == 0) {
			// Port 0 is rejected here; out-of-range values instead fail in the Socket constructor
			// during the attempts below.
			ECommError ewe = new ECommError(2, "1000");
			ewe.invokeSNMP("connect: A port of zero length was specified for the host: [" + sServerID + "  " + sServer + "  " + portNum + "].");
			ewe.setErrorText("connect: A Port of zero length was specified [" + sServerID + "] "
			+ "  " + port + "]." + " Exception thrown in class [" + getClass().getName() + "] ewe:" + ewe);
			ewe.setSystemUnavailable();
			throw ewe;
		}
		
		// Close any connection that is still active before opening a new one.
		if(connected) {
			disconnect();
		}
		
		try {
			// A positive timeout, in milliseconds, makes later reads throw SocketTimeoutException
			// instead of blocking; zero or less leaves reads blocking indefinitely.
			sockStream = new Socket(sServer, port.intValue());
			outPut = sockStream.getOutputStream();
			inPut = new DataInputStream(sockStream.getInputStream());
			
			if(isd.getTimeoutLength() > 0) {
				sockStream.setSoTimeout(isd.getTimeoutLength());
			}
			
			connected = true;
		} catch(Exception ex) {
			// Any failure of the first attempt leads to exactly one retry, against the IP address
			// when one is given, otherwise against the same host again.
			if(sServerIp.length() > 0) {
				sServer = sServerIp;
			}
			// BindException, ConnectException and NoRouteToHostException are subclasses of
			// SocketException, so they must be caught before it; all of these map to code 1017 and
			// anything else to 1016.
			try {
				sockStream = new Socket(sServer, port.intValue());
				outPut = sockStream.getOutputStream();
				inPut = new DataInputStream(sockStream.getInputStream());
				
				if(isd.getTimeoutLength() > 0) {
					sockStream.setSoTimeout(isd.getTimeoutLength());
				}
				
				connected = true;
			} catch(UnknownHostException ue) {
				ECommError uhe = new ECommError(3, "1017");
				uhe.invokeSNMP("Unknow Host Exception thrown while connecting to the host: [" + sServerID + "  " + sServer + "  " + port + "].");
				uhe.setErrorText("Unknow Host Exception thrown while connecting to the host:[" + sServerID + "] " + sServer + "  " + port + "]. Unknow Host Exception thrown in class [" 
				+ getClass().getName() + "] ue: " + ue);
				uhe.setSystemUnavailable();
				throw uhe; 
			} catch(BindException be) {
				ECommError skbe = new ECommError(3, "1017");
				skbe.invokeSNMP("Unable to bind to the local host: [" + sServerID + "  " + sServer + "  " + port + "].");
				skbe.setErrorText("Unable to bind to the local host: [" + sServerID + "] " 
				+ sServer + "  " + port + "]. BindException thrown in class [" + getClass().getName() + "] be: " + be);
				skbe.setSystemUnavailable();
				throw skbe; 
			} catch(ConnectException ce) {
				ECommError skce = new ECommError(3, "1017");
				skce.invokeSNMP("The remote host has refused the connection - host: [" + sServerID + "  " + sServer + "  " + port + "].");
				skce.setErrorText("The remote host has refused the connection - host: [" + sServerID + "] " 
				+ sServer + "  " + port + "]. ConnectException thrown in class [" + getClass().getName() + "] ce: " + ce);
				skce.setSystemUnavailable();
				throw skce; 
			} catch(NoRouteToHostException te) {
				ECommError skte = new ECommError(3, "1017");
				skte.invokeSNMP("Unable to connect to the remote host: [" + sServerID + "  " + sServer + "  " + port + "].");
				skte.setErrorText("Unable to connect to the remote host: [" + sServerID + "  " 
				+ sServer + "  " + port + "]. NoRouteToHostException thrown in class [" + getClass().getName() + "] te: " + te);
				skte.setSystemUnavailable();
				throw skte; 
			} catch(SocketException se) {
				ECommError ske = new ECommError(3, "1017");
				ske.invokeSNMP("Unable to connect to the remote host: [" + sServerID + "  " + sServer + "  " + port + "].");
				ske.setErrorText("Unable to connect to the remote host: [" + sServerID + "] " 
				+ sServer + "  " + port + "]. SocketException thrown in class [" + getClass().getName() + "] se: " + se);
				ske.setSystemUnavailable();
				throw ske; 
			} catch(Exception e) {
				ECommError ewe = new ECommError(3, "1016");
				ewe.invokeSNMP("Connection problems to the remote host: [" + sServerID + "  " + sServer + "  " + port + "].");
				ewe.setErrorText("connect: Catastrophe communications to the remote host: [" + sServerID + "] " 
				+ sServer + "  " + port + "]." 
				+ " Exception thrown in class [" + getClass().getName() + "] e: " + e);
				ewe.setSystemUnavailable();
				throw ewe;
			}
		}
	}

	private void disconnect() throws ECommError {
		if(connected) {
			// Closes output, input and socket in that order; if any close throws, connected stays
			// true and code 1016 is raised, so a later connect calls disconnect again.
			try {
				outPut.close();
				inPut.close();
				sockStream.close();
				sockStream = null;
			} catch(IOException ie) {
				ECommError ewe = new ECommError(3, "1016");
				ewe.invokeSNMP("Disconnection problem to the remote host: [" + sServerID + "  " + sServer + "].");
				ewe.setErrorText("Disconnection problem to the remote host: [" + sServerID 
				+ "]. " + ewe.getErrorText() + " Exception thrown in class [" + getClass().getName() + "] ie: " + ie);
				ewe.setSystemUnavailable();
				throw ewe;
			}
			connected = false;
		}
	}
	
	/**
	 * Returns the live buffer, not a copy: before receive it holds the formatted request, after it
	 * the response header, and the next sendAndReceive clears it.
	 */
	public StringBuffer getResponseHeader() {
		return sTx;
	}
}
