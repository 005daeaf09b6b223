package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;

import java.util.Vector;

/*
 *  This class contains the values parsed from the application configuration file required for the WebLogClient object.
 */

public class WLCInitObj implements ILogPoolInitObject {

    /**
     * Index 0 always holds the primary host and alternates follow in key order; hosts are only
     * ever appended.
     */
    private Vector hosts = new Vector(5);
    private int port = 0;

    /**
     * Constructor for white log client init object.
     */
    public WLCInitObj() {
    }

    /**
     * Setup the white log initialization Object
     */
    public boolean initialize(AppCfg appCfg) {

        String logServerHost = null;
        int logServerPort = 0;

        // First get and set the primary log server host
        logServerHost = appCfg.getValue("PrimaryLogServerHost");
        if (logServerHost == null) {
            FrameworkLogger.println("WLCInitObj - No log server Host specified in application config file, 127.0.0.1 assumed.");
            logServerHost = "127.0.0.1";
        }
        logServerPort = appCfg.getIntValue("LogServerPort");
        // -1 is taken to mean the key is absent; any other value, including 0, is used as the
        // port.
        if (logServerPort == -1) {
            FrameworkLogger.println("WLCInitObj - No log server port specified in application config file, using 5030");
            logServerPort = 5030;
        }
        setLogServerHost(logServerHost);
        setLogServerPort(logServerPort);

        // Now get and set alternate server hosts.  This assumed that they would be indexed.
        // using PropertiesFile; index starting at 1.
        boolean keepLooping = true;
        int index = 1;
        while (keepLooping) {
            // Numbering must be contiguous from 1: a gap ends the scan, so
            // AlternateLogServerHost.3 is ignored when .2 is missing.
            logServerHost = appCfg.getValue("AlternateLogServerHost." + (index++));
            if (logServerHost != null) {
                setLogServerHost(logServerHost);
            } else {
                keepLooping = false;
            }
        }
        return true;
    }

    public int getNumberOfServers() {
        return hosts.size();
    }

    public void setLogServerHost(String host) {
        hosts.addElement(host);
    }

    public void setLogServerPort(int port) {
        this.port = port;
    }

    public String getLogServerHost(int index) {
        String host = null;
        try {
            // An out-of-range index yields null instead of an exception; callers treat null as the
            // end of the host list.
            host = (String) hosts.elementAt(index);
        } // end of try
        catch (ArrayIndexOutOfBoundsException ex) {
        } // end of catch
        return host;
    }

    public int getLogServerPort() {
        return port;
    }

} // end of class WLCInitObj
