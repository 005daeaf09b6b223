package com.milavik.ecomm.util;

import java.io.IOException;

/**
* Command line utility that uses a WebLogClient to connect to the LogServer
* and ask it to rotate the log file.
*/
public final class RotateLog
{
    private static final String HEADER = "%PID%";

        /**
         * The main method for the RotateLog class.  Connects to the log server at the
         * given port and host and requests a rotation of the log file.
         *
         * @param args string containing the command line arguments passed to the program
         *   PortNumber
         *   HostName
         *
         */
    public static void main(String[] args) throws Exception {
		// Both port and host are required. Any further arguments are ignored.
		if ( args.length < 2 ){
			System.out.println("USAGE: RotateLog port_number host");
			return;
		}
			
		// A non-numeric port throws NumberFormatException out of main.
		int port = Integer.parseInt(args[0]);
		String host = args[1];

		WebLogClient wlc = new WebLogClient();
		WLCInitObj initO = new WLCInitObj();

		initO.setLogServerHost(host);
		initO.setLogServerPort(port);
		wlc.setInitObject(initO);
		try
		{
		  wlc.rotateLog();
		}
		catch ( IOException ex ) {
		  FrameworkLogger.println(
				  "RotateLog - Unable to rotate the log file");
		  ex.printStackTrace(System.out);
		}
	}
}
