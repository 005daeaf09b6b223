/*
 * Appends ping log lines to a file named from a prefix plus the date it was opened, as
 * prefix.yyyy-MM-dd.cur, and on close renames that file to the matching .rot name. The date string
 * set when the writer is opened builds both names, so opening must come before close.
 */
package com.milavik.ecomm.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PingLogWriter{
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	private ECommLogFileWriter out = new ECommLogFileWriter(System.out);
	private int sleepTime;
	private static String logFileName;
	private String previousDateString;
	private ECommLogFileWriter logFile;
	public final static String Header = "%PID%";

	public PingLogWriter(String fileName){
		logFileName = fileName;
		try{
			if(fileName != null)
				logFile = getECommLogFileWriter(fileName);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void writeLog(String message) {
			logFile.println(message);
	}

	public ECommLogFileWriter getECommLogFileWriter(String appName){
		try{
			// Set first, because getCurFileName and getRotFileName both read this date, so the
			// .cur and .rot names keep the opening day even if close runs later.
			previousDateString = formatter.format(new Date());
			// The true flag appends to an existing file for the same day instead of truncating it.
			FileOutputStream fostream = 
						new FileOutputStream(getCurFileName(appName), true);
			return logFile = new ECommLogFileWriter(fostream);
		}catch(FileNotFoundException fnfe){
			// If the file cannot be opened, output goes to standard out instead.
			return new ECommLogFileWriter(System.out);
		}
	}	
	public void close(){
		String curLogFileName = null;
		String rotLogFileName = getRotFileName(logFileName);
		try{
			if(logFile != null)
				logFile.close();
			if(rotLogFileName != null){
				File rot = new File(rotLogFileName);
				curLogFileName = getCurFileName(logFileName);
				File cur = new File(curLogFileName);
				// For prefix ping, ping.D.cur becomes ping.D.rot, where D is the date captured at
				// open.
				cur.renameTo(rot);
			}
		}catch(Exception ex){
			out.println("Exception closing log file: " + curLogFileName +
						" ex:" + ex);
		}
	}
	private String getRotFileName(String logFilePrefix)
	{
			return logFilePrefix + "." + previousDateString
				+ ".rot";
	}
	private String getCurFileName(String logFilePrefix){
			return logFilePrefix + "." + previousDateString
				+ ".cur";
	}
	
	public void writeLogHeading(){
		logFile.println("Restarting Log for ClientPingApp with the following"+
			" parameters at: " +  new Date(System.currentTimeMillis()).toString() +
				".");
		logFile.println("Sleep Time set: " + sleepTime + " millisecond");
		logFile.println("Output Directory: " + logFileName + "...");
		logFile.println(" ");
	}
}
