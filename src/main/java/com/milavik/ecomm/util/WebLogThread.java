package com.milavik.ecomm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

/**
 * WebLogThread
 *
 * <P> This class provides socket communication services
 * to the WebLogServer.  It is responsible for processing
 * the log messages of one client socket connection.
 */
public class WebLogThread extends Thread {
    public static final String HEADER = 
        "%PID%";
    private static final String EOF_TAG = "<EOF>";
    private static final String ROTATE_TAG = "<ROTATE>";

    private IECommLogging logFile;
    private Socket sktClient;
    private InetAddress address;
    private String logLine;
    
    public WebLogThread(IECommLogging el, Socket s) {
        logFile = el;
        sktClient = s;
    }
    
    public void run() {
        // A thread that pulls in all messages from a client and writes them
        // out to the logger specified earlier.
        BufferedReader dis = null;

        try {
	        address = sktClient.getInetAddress();
            
            // Setup input stream to communicate with client
	        dis = new BufferedReader(
                new InputStreamReader(sktClient.getInputStream()));
            
	        // readLine returns null once the client closes its end, which ends the loop and falls
	        // through to the finally block that closes both streams.
	        while ((null != (logLine = dis.readLine()))) {
                // Wait here for the next log line, and write it to the
                // log file specified in the classes logging object.
                if(logLine.equals(ROTATE_TAG)) {
                    // A line equal to the rotate tag is a command: it rotates the log and is never
                    // written as a message.
                    logFile.rotateLog();
                } else {
                    if (logLine != null)
                        logFile.logMessage(address.getHostAddress() + ": " + logLine);
                }
            } 
	        
	        
        } catch (Exception e) {
        } finally {
            // Each close has its own try, so a failure closing the reader still lets the socket be
            // closed.
            try {
                if(null != dis)
                    dis.close();
            } catch(IOException e) {
                FrameworkLogger.println("Could not close socket input stream.  " + e);
            }
            
            try {
                if(null != sktClient)
                    sktClient.close();
            } catch(IOException e) {
                FrameworkLogger.println("Could not close socket.  " + e);
            }
        }
    }
}
