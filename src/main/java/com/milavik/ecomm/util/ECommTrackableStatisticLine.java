/*
 * Builds one statistics record for a tracked request and either renders it as a delimited text
 * line or binds it to an insert into the MP4 table. The user id and the three application-specific
 * ids fall back to the message manager's stat line when blank, and the value found is stored back
 * into the field. Request-level fields such as the timestamp, server and screen name come from the
 * inherited ECommLogMessage getters. It also owns a lazily created list of per-transaction
 * statistics, each numbered from its position in the list; cleanUp drops that list so the next
 * access starts a fresh one.
 */
package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class ECommTrackableStatisticLine extends ECommLogMessage {
	public static final String Header =
		"%PID%";

	private static final String TABLE_NAME = "MP4";
	
	/**
	 * Written as-is into the thirteenth field and column; nothing in this class computes it, so it
	 * stays 0 unless a caller sets it.
	 */
	private long trackableRunTime = 0L;
	
	// User Name
	private String userId = " ";
	/**
	 * A single space counts as blank to the getters, so each of these ids, like userId, falls back
	 * to the stat line on first read unless a non-blank value was set.
	 */
	private String applicationSpecificId1 = " ";
	private String applicationSpecificId2 = " ";
	private String applicationSpecificId3 = " ";
	
	/**
	 * Created on first access by getTransactionStatistics and reset to null by cleanUp; holds
	 * ECommTransactionStatistic entries in the order they were added.
	 */
	private java.util.Vector transactionStatistics = null;

	public ECommTrackableStatisticLine( ECommLogMessageManager messageManager )
	{
		super( messageManager );
	}

	public void cleanUp( )
	{
		// After this, the next getTransactionStatistics call creates an empty list, so new entries
		// restart their numbering at 1.
		cleanTransactionStatistics( );
	}

	public void setTrackableRunTime( long trackableRunTime )
	{
		this.trackableRunTime = trackableRunTime;
	}

	public long getTrackableRunTime( )
	{
		return trackableRunTime;
	}
	
	private String getJVMName( )
	{
		// A missing or empty property becomes the fixed text "JVM prop undefined", so the last
		// field is never null or empty.
		String jvmName = System.getProperty("ecomm.jvm.name");
		
		if (jvmName == null) {
			jvmName = "JVM prop undefined";
		}
		else if (jvmName.length() == 0) {
			jvmName = "JVM prop undefined";
		}
		
		return jvmName;
		
	}

	public String getUserId( )
	{
		// Blank means null or whitespace only. The stat-line value is stored into the field, so
		// later calls reuse it instead of asking the manager again; if that is blank too, the
		// placeholder text is stored, so the result is never null.
		if ( userId == null || userId.trim().equals(""))
	 {
			userId = getMessageManager().getStatLine().getUserId();
		}
		if (userId == null || userId.trim().equals(""))
	 {
			userId = "Unkown";
		}
		return userId;
	}
	
	public void setUserId( String userId )
	{
		this.userId = userId;
	}
	
	public String getApplicationSpecificId1( )
	{
		// Same fallback as getUserId but with no placeholder, so this can still return null or
		// blank when the stat line has no value either.
		if ( applicationSpecificId1 == null || applicationSpecificId1.trim().equals("") )
		{
			applicationSpecificId1 = getMessageManager().getStatLine().getApplicationSpecificId1();
		}
		return applicationSpecificId1;
	}
	
	public void setApplicationSpecificId1( String applicationSpecificId1 )
	{
		this.applicationSpecificId1 = applicationSpecificId1;
	}
	
	public String getApplicationSpecificId2( )
	{
		if ( applicationSpecificId2 == null || applicationSpecificId2.trim().equals("") )
		{
			applicationSpecificId2 = getMessageManager().getStatLine().getApplicationSpecificId2();
		}
		return applicationSpecificId2;
	}
	
	public void setApplicationSpecificId2( String applicationSpecificId2 )
	{
		this.applicationSpecificId2 = applicationSpecificId2;
	}
	
	public String getApplicationSpecificId3( )
	{
		if ( applicationSpecificId3 == null || applicationSpecificId3.trim().equals("") )
		{
			applicationSpecificId3 = getMessageManager().getStatLine().getApplicationSpecificId3();
		}
		return applicationSpecificId3;
	}
	
	public void setApplicationSpecificId3( String applicationSpecificId3 )
	{
		this.applicationSpecificId3 = applicationSpecificId3;
	}

	private String getHostAddress( )
	{
		String ipAddr;
		try
		{
			// Returns the local host's address as text, or "Unknown" when the local host name
			// cannot be resolved.
			ipAddr = java.net.InetAddress.getLocalHost( ).getHostAddress( );
		}
		catch( java.net.UnknownHostException noHost )
		{
			ipAddr = "Unknown";
		}
		return( ipAddr );
	}

	public synchronized void addTransactionStatistic(ECommTransactionStatistic transStat)
	{
		// Appends without renumbering: the entry keeps whatever sequence number it was built with.
		getTransactionStatistics().addElement( transStat );
	}
	
	public ECommTransactionStatistic getNewTransactionStatistic( String name )
	{
		// Starts a named statistic with zero time; timing is left to the returned object's
		// startTimer and endTimer or to setTransactionTime.
		return addTransactionStatistic( name, 0L );
	}

	public synchronized ECommTransactionStatistic addTransactionStatistic(String transactionName, long transactionTime)
	{
		// The number is the list size plus one, taken and appended under the same lock; with two
		// entries already present the new one gets 3. Entries added through the other overload
		// also count toward the size.
		ECommTransactionStatistic transStat = new ECommTransactionStatistic(transactionName, transactionTime, getMessageManager(), getTransactionStatistics().size()+1);
		
		addTransactionStatistic(transStat);
		
		return transStat;
	}

	public Vector getTransactionStatistics( )
	{
		if( transactionStatistics == null )
			transactionStatistics = new java.util.Vector( );
		return( transactionStatistics );
	}

	private void cleanTransactionStatistics( )
	{
		transactionStatistics = null;
	}

	public String messageString( )
	{
		// Fields are joined by the inherited delimiter with none at either end, in the same order
		// as the 14 insert parameters below, so the two must be changed together.
		StringBuffer statBuffer = new StringBuffer( );
		statBuffer.append( getLogLinkingId() );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getProcessTimestamp() );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getRemoteIPAddress() );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getServerName() );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getServiceName() );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getClassName( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getTemplateDirectory( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getScreenName( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getUserId( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getApplicationSpecificId1( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getApplicationSpecificId2( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getApplicationSpecificId3( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getTrackableRunTime( ) );
		statBuffer.append( getMessageDelimiter( ) );
		statBuffer.append( getJVMName( ) );
		return statBuffer.toString( );
	}
	
	// To prepare a statement for a record container table, MP4
	
	public PreparedStatement prepareStatementForConnection(Connection con) throws Exception
	{	
	
	
		if(isDebugOn())	
		{
			FrameworkLogger.println("ECommTrackableStatisticLine - In prepareStatementForConnection() in statLine object");	
		}		
		PreparedStatement pstmnt  = null;
		
		try{

			// The insert names no columns, so the 14 values must match the MP4 table's column
			// count and order.
			pstmnt = con.prepareStatement("Insert into MP4 values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
									
			pstmnt.setString(1,getLogLinkingId());  	
			pstmnt.setString(2,getProcessTimestamp());
			pstmnt.setString(3,getRemoteIPAddress());
			pstmnt.setString(4,getServerName());
			pstmnt.setString(5,getServiceName());
			pstmnt.setString(6,getClassName());
			pstmnt.setString(7,getTemplateDirectory());
			pstmnt.setString(8,getScreenName());
			pstmnt.setString(9,getUserId());
			pstmnt.setString(10,getApplicationSpecificId1());
			pstmnt.setString(11,getApplicationSpecificId2());
			pstmnt.setString(12,getApplicationSpecificId3());
			// The run time is bound as a long; every other column is bound as a string.
			pstmnt.setLong(13,getTrackableRunTime());
			pstmnt.setString(14,getJVMName());
		
			if(isDebugOn())
			{
				FrameworkLogger.println("ECommTrackableStatisticLine -Stat Line in messageString format: "+messageString());
			}
		}catch(Exception e) {
			// A failure while preparing or binding is logged, not rethrown; the method then
			// returns pstmnt as it stands, which is null if prepareStatement itself failed.
			FrameworkLogger.println("ECommTrackableStatisticLine -This is the data in messageString format: "+messageString());
			FrameworkLogger.println("ECommTrackableStatisticLine -Exception caught in prepareStatement: "+e.toString());				
			}

		return pstmnt;
	}

	public String getTableName() {
		return TABLE_NAME;
	}

}
