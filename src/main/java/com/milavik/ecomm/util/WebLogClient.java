package com.milavik.ecomm.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

public class WebLogClient implements IECommLogging, PoolObj {

    //
    // Simple header detection.
    //
    public static final String Header = "%PID%";
    private int port = 0;
    private Socket sktClient = null;
    private PrintWriter sktOut = null;
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 5030;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so a client stays 30 minutes on an alternate server before
     * trying the primary again.
     */
    public static final long TIME_OUT = (30 * 60 * 1000);
    private int poolElementId;
    private WLCInitObj wlcInitObj = null;
    private int currentServerIndex;
    private long connectionTime;

    public boolean connectToServer() {
        // Given now a logServerPort and a Vector of theLogServerHosts
        boolean rval = false;
        try {
            if (openSocket()) {
                sktOut = new PrintWriter(sktClient.getOutputStream());
                rval = true;
            } //end of if
            else {
                FrameworkLogger.println("WebLogClient - WebLogClient.connectToServer() unable to get a connection to the log Server");
            } //end of else
        } //end of try
        catch (IOException e) {
            FrameworkLogger.println("WebLogClient - WebLogClient.connectToServer() IOException caught: " + e.getMessage());
            if (sktOut != null) {
                try {
                    close();
                } //end of try
                catch (IOException ex) {
                } //end of catch
                finally {
                    sktClient = null;
                } // end of finally
            } //end of if
        } //end of catch
        return rval;
    } //end of method connectToServer

    /**
     * Always closes the current socket first and walks the host list from index 0, so the primary
     * is tried before any alternate; unreachable hosts are logged and skipped.
     */
    private boolean openSocket() {
        boolean rval = false;
        try {
            close();
        } //end of try
        catch (IOException e) {
        } // end of catch
        int index = 0;
        boolean looping = true;
        String host = null;
        while (sktClient == null) {
            try {
                host = wlcInitObj.getLogServerHost(index++);
                if (host != null) {
                    sktClient = new Socket(host, port);
                    // Lets logMessage tell whether an alternate is in use; connectionTime restarts
                    // the 30-minute clock on every successful connect.
                    currentServerIndex = index - 1;
                    connectionTime = System.currentTimeMillis();
                    rval = true;
                } //end of if
                else {
                    break;
                }
            } //end of try
            catch (IOException ex) {
                FrameworkLogger.println("WebLogClient - Connection failed to host: " + host);
                FrameworkLogger.println("WebLogClient - Connection failure reason: " + ex.getMessage());
                FrameworkLogger.println("WebLogClient - Attempting Alternate servers...");
            } // end of catch
        } // end of while
        return rval;
    } //end of method openSocket

    public void logMessage(IECommDatabaseLogObject obj) throws IOException {
        logMessage("TABLENAME: " + obj.getTableName() + " " + replaceNewLines(obj.messageString()));
    } //end of logMessage

    private String replaceNewLines(String aLine) {
        int idx = 0;
        // Only '\n' is replaced; the message goes out with println, so an embedded newline would
        // split one record across lines.
        idx = aLine.indexOf('\n');
        if (idx < 0) {
            return aLine;
        }
        return aLine.replace('\n', ' ');
    } //end of replaceNewLines

    public void logMessage(String msg) throws IOException {

        // Don't try to log if no connection has been establish.
        if (sktOut == null && !(connectToServer())) {
            throw new IOException("WebLogClient: Unable to connect to Log Server");
        } // end of if
        // connectToServer starts from the primary, so this may land on an alternate again and
        // reset the clock; a complete failure throws before the message is written.
        if (currentServerIndex > 0) { // If we are connected and we're NOT talking t0 the primary server...
            attemptPrimaryReconnect(); // attempt to reconnect.
        }
        sktOut.println(msg);

        // PrintWriter does not throw on a failed write; checkError flushes and reports it. One
        // reconnect and one resend are tried before the failure is thrown.
        if (sktOut.checkError()) {
            if (!connectToServer()) {
                throw new IOException("WebLogClient: Unable to re-connect to Log Server after error writing to it.");
            }
            sktOut.println(msg);
            if (sktOut.checkError()) {
                throw new IOException("WebLogClient: Error writing to log server");
            } //end of if
        } //end of if

    }
    // end of method logMessage

    private void attemptPrimaryReconnect() throws IOException {
        if ((System.currentTimeMillis() - connectionTime) > TIME_OUT) {
            FrameworkLogger.println("WebLogClient - Attempting Primary Reconnect at: " + new Date(System.currentTimeMillis()).toString());
            if (!connectToServer()) {
                throw new IOException("WebLogClient: Unable to reconnect to Log Server");
            }
        } // end of if
    } //end of method attemptPrimaryReconnect

    public void rotateLog() throws IOException {
        logMessage("<ROTATE>");

    } //end of method rotateLog

    public void close() throws IOException {

        // Only the socket is reset; sktOut keeps its old writer until connectToServer replaces it.
        // Nulling sktClient is what lets openSocket's loop run.
        if (sktClient != null) {
            sktClient.close();
            sktClient = null;
        } //end if        
        return;

    } //end of method close

    public void setElementId(int id) {
        poolElementId = id;
    } //end of method setElementId

    public int getElementId() {
        return poolElementId;
    } //end of method getElementId

    public void setInitObject(Object initObject) {
        // The pool's init object must be a WLCInitObj; a failed connect is only logged, and
        // logMessage tries again on first use.
        wlcInitObj = (WLCInitObj) initObject;
        port = wlcInitObj.getLogServerPort();
        if (!connectToServer()) {
            FrameworkLogger.println("WebLogClient - WebLogClient.setInitObject call to connectToServer failed.");
        } //end of if
    } //end of method setInitObject

    public void destroyObject() {
        try {
            close();
        } //end of try
        catch (IOException e) {
            FrameworkLogger.println("WebLogClient - Error closing WebLogClient connections during pool object destruction");
            e.printStackTrace(System.out);
        } //end of catch
    } //end of method destroyObject

} //end of class WebLogClient
