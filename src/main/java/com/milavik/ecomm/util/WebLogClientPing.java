package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* This program runs as a background application. The application logs regular 
* ping messages to the logserver. If  the logserver is down, the ping application will 
* initiate an SNMP trap through the ECommError class and attempt to reestablish communication 
* with the logserver.
*
*/


public final class WebLogClientPing {
	
	public static void main(String[] args) throws Exception {
		ECommLogFileWriter logFile = null;
		String curDateString = null;
			
		if (args.length < 2) 
		{
			System.out.println("USAGE: WebLogClientPing port_number MachineName");
			return;
		}
        
		// create java text formatter to check date
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        
        PingLogWriter plw = new PingLogWriter(GlobalPropertiesConfigFile.getProperty("pingLogFile").trim());
        
        // The day change is checked only when a ping fails, so a new log file is started on the
        // first failure of a new day.
        String previousDateString = formatter.format(new Date());
        
		int port = Integer.parseInt(args[0]);
		String machineName = args[1];
		String host = "127.0.0.1";
			
		while (true)
		{
			WebLogClient wlc = new WebLogClient();
			WLCInitObj initO = new WLCInitObj();
			initO.setLogServerHost(host);
            		initO.setLogServerPort( port);
			wlc.setInitObject(initO);
				
			try
			{
				//ping message
				wlc.logMessage("TABLENAME: XXX WebLogClientPing has pinged this logserver successfully");
			}
			catch (IOException ex)
			{
				//throw SNMP trap
                String msg = "WebLogClientPing: Unable to ping "
                        + machineName
                        + " "
                        + new Date(System.currentTimeMillis()).toString();
	            
                // get the current date in yyyy-MM-dd format from java text formatter
                curDateString = formatter.format(new Date());                
                
                // check to see whether current day is the same as the saved day
                // if not, then we need to create a new log file
	            if (!previousDateString.equals(curDateString))
	            {
	               	// we need to change log file
	               	                    
	               	// close existing log file
	               	plw.close();
	
					// get a new one named for the current day's date
	  				logFile = plw.getECommLogFileWriter(GlobalPropertiesConfigFile.getProperty("pingLogFile").trim());
	  				
	  				// log a starting message
	  				logFile.println("*** STARTING NEW LOG FILE FOR PING PROCESSOR *****************");
	  			
	  				// set the new saved day to the current day
	  				previousDateString = curDateString;
	
                             
	  				// Write the original Heading
	  				plw.writeLogHeading();
                            
	            }
                
                synchronized (plw)
                {
                    plw.writeLog(msg);
                }
                
				ECommError ewe = new ECommError(4, "1016");
				ewe.invokeSNMP(msg);
			}
			// The client is destroyed whether or not the ping succeeded. Exceptions other than
			// IOException leave main without reaching this line.
			wlc.destroyObject();
				Integer sTime ;
				try
				{
					// sleepTime is reread every cycle, so a change takes effect without a restart.
					// The value is passed to Thread.sleep as milliseconds.
					sTime = new Integer(GlobalPropertiesConfigFile.getProperty("sleepTime").trim());
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
					sTime = new Integer(0);
				}
					
				// A missing, non-numeric, zero or negative sleepTime ends the program instead of
				// looping without a pause.
				if (sTime.longValue() <= 0 )
				{
					return;
				}

				Thread.sleep(sTime.longValue());
	
		}
		
	}
}
