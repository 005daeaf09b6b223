package com.milavik.ecomm.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
*		This class implements reading from a client socket and then relaying data to a server socket, all on one thread of execution.
**/
class PortProxyThread extends Thread
{
    /**
    *		This constructor takes the client socket, the server socket, an id for the thread, whether or not to debug the transaction,
    *		whether or not to log the HTTP request line, and the name of the connecting client.
    **/
    public PortProxyThread(Socket clientSocket, Socket serverSocket, int id, boolean debug, boolean logHTTPHeader, String clientName)
    {
        this.clientSocket = clientSocket;
        this.serverSocket = serverSocket;
        this.id = id;
        this.logHTTPHeader = logHTTPHeader;
        this.clientName = clientName;
        //
        //		If debugging is turned on, then we will dump the entire session data.
        //
        if (debug)
        {
            try
            {
                // The debug dump file is named after the id, e.g. 7.dat. If it cannot be opened,
                // fos stays null and dumping is skipped without notice.
                fos = new FileOutputStream(""+id+".dat");

            }
            catch (Exception ex)
            {}
        }
    }

    /**
    *		Main method for this thread.
    **/
    public void run()
    {
        boolean firstTime = true;
        try
        {
            // This thread relays one direction only, from client to server.
            clientInput = clientSocket.getInputStream();
				    serverOutput = serverSocket.getOutputStream();
				    while (true)
				    {
						    //
						    //		If read() method returns -1, the client socket reached end of stream; exit loop.
						    //
						    int len = clientInput.read(buffer);
						    // A read can return fewer than 1024 bytes; len bounds every use of
						    // buffer below.
						    if (-1 == len)
						    {
                    break;
						    }

						    /**
						    *		If logging HTTP headers, only display the request line.
						    **/
						    if (firstTime)
						    {
						        firstTime = false;
						        if (logHTTPHeader)
						        {
                        Date date = new Date();
						            // Decoded with the platform default charset, for logging only;
						            // the bytes forwarded are untouched.
						            String tempString = new String(buffer, 0, len);
						            int tempInt = tempString.indexOf('\n');
						            if (-1 == tempInt)
						            {
                            // If the first read holds no newline, the whole chunk is logged.
                            tempInt = len;
						            }
                        // Only the first chunk is ever inspected, so only the request line of the
                        // first request is logged.
                        System.out.println("New connection from: " + clientName + " on " + date.toString() + " Data: " + tempString.substring(0, tempInt));
						        }
						    }

						    // The server receives the data before the debug file does.
						    serverOutput.write(buffer, 0, len);
						    //
						    //		Write the data to a file if debugging is turned on.
						    //
						    if (null != fos)
						    {
								    fos.write(buffer, 0, len);
                }
				    }
        }
        catch (SocketException ex)
        {}
        catch (Exception ex)
        {
				    System.out.println("Exception caught in thread id: " + id + " " + ex.getMessage());
				    ex.printStackTrace(System.out);
        }
        finally
        {
						// Closing both sockets ends the whole connection, not just this direction.
						// Each close is guarded so one failure does not skip the rest.
						try{clientSocket.close();}catch(Exception exx){}
						try{serverSocket.close();}catch(Exception exx){}
						try{if (null != fos) {fos.close();}}catch(Exception exx){}
        }
    }

    /**
    *		This variable holds the id of the thread.
    **/
    private int id;

    /**
    *		This variable holds an input stream object.
    **/
    private InputStream clientInput;

    /**
    *		This variable holds an output stream object.
    **/
    private OutputStream serverOutput;

    /**
    *		This variable holds the client socket.
    **/
    private Socket clientSocket;

    /**
    *		This variable holds the server socket.
    **/
    private Socket serverSocket;

    /**
    *		This variable holds the file output stream.
    **/
    private FileOutputStream fos;

    /**
    *		This variable stores the byte array used for reading the client socket.
    **/
    private byte[] buffer = new byte[1024];

    /**
    *		This boolean indicates whether or not to only log
    *		the connect to the server on the command line.
    **/
    private boolean logHTTPHeader;

    /**
    *		This string contains the name of the connecting client.
    **/
    private String clientName;
}
