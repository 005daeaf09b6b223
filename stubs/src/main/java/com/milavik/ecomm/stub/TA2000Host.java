/*
 * Stand-in, for tests and trials on this machine, for the TA2000 / fan back-end
 * host that FanRequest, SocketCommunicator and TA2000Router talk to, which cannot
 * be had.  It only answers in the two framings the callers use; it has none of
 * the host's transactions.
 */
package com.milavik.ecomm.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.milavik.ecomm.util.FrameworkLogger;

/**
 * A plain TCP host on a loopback port.  It reads one request per connection,
 * in the MFND framing (88 character header, data length at 79-85, the data
 * counting the common area) or, when the request starts with FANH, in the FANH
 * framing (157 character header, packet length at 7-17), and answers in the
 * same framing with the header of the request:
 * <ul>
 * <li>the data of the request back with return code 0000;
 * <li>for a request whose data contains ERROR, return code 0008 and the data
 *     system (4 characters), error code (8 characters) and error text.
 * </ul>
 * Usage: <code>TA2000Host &lt;port&gt;</code>; it runs until it is stopped.
 */
public class TA2000Host extends Thread
{
	public static final String Header = "%PID%";

	private static final int MFND_HEADER_LENGTH = 88;
	private static final int MFND_RET_CDE_OFF = 34;
	private static final int MFND_LNKD_TX_OFF = 78;
	private static final int MFND_DATA_LEN_OFF = 79;
	private static final int MFND_DATA_LEN_LEN = 6;

	private static final int FANH_HEADER_LENGTH = 157;
	private static final int FANH_PKT_LEN_OFF = 7;
	private static final int FANH_DATA_LEN_OFF = 28;
	private static final int FANH_LEN_LEN = 10;
	private static final int FANH_RET_CDE_OFF = 68;
	private static final int FANH_LNKD_TX_OFF = 146;

	/** The answer to a request that asks for an error: system, error code, text. */
	public static final String ERROR_DATA = "TA2K" + "E0000008" + "Error requested by the caller";
	public static final String ERROR_RETURN_CODE = "0008";

	private static final String ENC = "ISO-8859-1";

	private ServerSocket serverSocket;

	/**
	 * @param serverSocket the bound socket the host accepts its connections on
	 */
	public TA2000Host(ServerSocket serverSocket)
	{
		super("TA2000Host");
		this.serverSocket = serverSocket;
		setDaemon(true);
	}

	/**
	 * Answers the connections one after the other until the socket is closed.
	 */
	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket s = serverSocket.accept();
				try
				{
					answer(s);
				}
				catch (IOException e)
				{
					FrameworkLogger.println("TA2000Host - Request not answered: " + e);
				}
				finally
				{
					s.close();
				}
			}
			catch (IOException e)
			{
				// the socket was closed
			}
		}
	}

	/**
	 * Reads one request from the connection and writes the answer.
	 */
	private void answer(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] start = new byte[4];
		in.readFully(start);
		boolean fanh = new String(start, ENC).equals("FANH");

		byte[] hdr = new byte[fanh ? FANH_HEADER_LENGTH : MFND_HEADER_LENGTH];
		System.arraycopy(start, 0, hdr, 0, start.length);
		in.readFully(hdr, start.length, hdr.length - start.length);
		StringBuffer header = new StringBuffer(new String(hdr, ENC));

		int len;
		if (fanh)
		{
			len = Integer.parseInt(header.substring(FANH_PKT_LEN_OFF, FANH_PKT_LEN_OFF + FANH_LEN_LEN).trim()) - FANH_HEADER_LENGTH;
		}
		else
		{
			len = Integer.parseInt(header.substring(MFND_DATA_LEN_OFF, MFND_DATA_LEN_OFF + MFND_DATA_LEN_LEN).trim());
		}
		byte[] buf = new byte[len];
		in.readFully(buf);
		String data = new String(buf, ENC);

		String returnCode = "0000";
		if (data.indexOf("ERROR") != -1)
		{
			returnCode = ERROR_RETURN_CODE;
			data = ERROR_DATA;
		}

		if (fanh)
		{
			put(header, FANH_PKT_LEN_OFF, pad(FANH_HEADER_LENGTH + data.length(), FANH_LEN_LEN));
			put(header, FANH_DATA_LEN_OFF, pad(data.length(), FANH_LEN_LEN));
			put(header, FANH_RET_CDE_OFF, returnCode);
			header.setCharAt(FANH_LNKD_TX_OFF, 'N');
		}
		else
		{
			put(header, MFND_RET_CDE_OFF, returnCode);
			header.setCharAt(MFND_LNKD_TX_OFF, 'N');
			put(header, MFND_DATA_LEN_OFF, pad(data.length(), MFND_DATA_LEN_LEN));
		}

		FrameworkLogger.println("TA2000Host - " + (fanh ? "FANH" : "MFND") + " request of " + len
			+ " bytes answered with return code " + returnCode + ".");
		OutputStream out = s.getOutputStream();
		out.write((header.toString() + data).getBytes(ENC));
		out.flush();
	}

	private static void put(StringBuffer sb, int offset, String value)
	{
		sb.replace(offset, offset + value.length(), value);
	}

	private static String pad(int value, int length)
	{
		StringBuffer sb = new StringBuffer(String.valueOf(value));
		while (sb.length() < length)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * Starts the host on the given port of the loopback address.
	 *
	 * @param args the port
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.out.println("Usage: TA2000Host <port>");
			return;
		}
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		FrameworkLogger.println("TA2000Host - Listening on " + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort() + ".");
		TA2000Host host = new TA2000Host(ss);
		host.run();
	}
}
