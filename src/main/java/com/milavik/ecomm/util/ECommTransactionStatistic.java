/*
 * Holds the timing of one named transaction within a tracked request, measured by startTimer and
 * endTimer or set directly, plus request wait, security check and host times supplied by callers.
 * It renders these as a delimited text line or binds them to an insert into the EV4 table, both in
 * the same field order. The sequence number is fixed at construction and has only private
 * accessors, so the creator, such as ECommTrackableStatisticLine, decides it.
 */
package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class ECommTransactionStatistic extends ECommLogMessage {

	public static final String Header =
		"$Header:   //vcshost.example/arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/ECommTransactionStatistic.java   1.5   18 Jun 2003 15:15:42   user01  $";

	private static final String TABLE_NAME = "EV4";
		
	/**
	 * Position of this entry within its owning list, starting at 1; written as the third field and
	 * column.
	 */
	private int sequenceNumber;

	private String transactionName;
	/**
	 * Start and end stay 0 until the timer methods run, and 0 is read as not set by the time
	 * calculations.
	 */
	private long transactionStartTime = 0L;
	private long transactionEndTime = 0L;
	private long transactionTime = 0L;
	private long securityCheckTime = 0L;
	private long requestWaitTime = 0L;
	private long hostTime = 0L;

	public ECommTransactionStatistic( String name, long time, ECommLogMessageManager messageManager, int sequenceNumber)
	{
		super( messageManager );
		setTransactionName( name );
		setTransactionTime( time );
		setSequenceNumber( sequenceNumber );
	}

	
	private int getSequenceNumber()
	{
		return sequenceNumber;
	}
	
	private void setSequenceNumber( int sequenceNumber )
	{
		this.sequenceNumber = sequenceNumber;
	}
	
	public void setTransactionName( String transactionName )
	{
		this.transactionName = transactionName;
	}

	public String getTransactionName( )
	{
		return( transactionName );
	}

	public void startTimer( )
	{
		// Calling this again restarts the measurement; endTimer must follow for a duration to be
		// stored.
		transactionStartTime = System.currentTimeMillis( );
	}

	public void endTimer( )
	{
		transactionEndTime = System.currentTimeMillis( );
		calculateTransTime( );
	}

	private void calculateTransTime( )
	{
		// Both timestamps must be positive and the end must come after the start, otherwise the
		// stored time becomes 0. Example: start 1000 and end 1250 store 250; an end equal to the
		// start stores 0.
		boolean transTimeCalcuated = (transactionEndTime > 0L) & (transactionStartTime > 0L);
		if( !transTimeCalcuated || (transactionEndTime <= transactionStartTime))
			setTransactionTime( 0L );
		else
			setTransactionTime( transactionEndTime - transactionStartTime );
	}

	public long getTransactionTime( )
	{
		// A stored time of 0 is treated as unset and recomputed from the raw timestamps when
		// either is positive; any nonzero stored time, whether set directly or by endTimer, is
		// returned unchanged. Example: stored 0, start 1000, end 1250 returns 250.
		if( transactionTime == 0L )
		{
			boolean timerWasUsed = (transactionStartTime > 0L) | (transactionEndTime > 0L);
			return( !timerWasUsed ? 0L : transactionEndTime - transactionStartTime );
		}
		else
			return( transactionTime );
	}

	public void setTransactionTime( long transactionTime )
	{
		this.transactionTime = transactionTime;
	}
	
	public void setRequestWaitTime( long requestWaitTime )
	{
		// Wait, security check and host times are only stored here and logged as given; nothing in
		// this class measures them.
		this.requestWaitTime = requestWaitTime;
	}
	
	private long getRequestWaitTime( )
	{
		return requestWaitTime;
	}
	
	public void setSecurityCheckTime( long securityCheckTime )
	{
		this.securityCheckTime = securityCheckTime;
	}
	
	private long getSecurityCheckTime( )
	{
		return securityCheckTime;
	}
	
	public void setHostTime( long hostTime )
	{
		this.hostTime = hostTime;
	}
	
	private long getHostTime( )
	{
		return hostTime;
	}

	public String messageString( )
	{
		// Eight fields in the same order as the insert parameters below; the first two come from
		// the inherited log message.
		StringBuffer transactionStatisticBuffer = new StringBuffer( );
		transactionStatisticBuffer.append( getLogLinkingId( ) );
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getProcessTimestamp()) ;
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getSequenceNumber() );
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getTransactionName( ) );
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getTransactionTime( ) );
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getRequestWaitTime( ) );
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getSecurityCheckTime( ) );
		transactionStatisticBuffer.append( getMessageDelimiter( ) );
		transactionStatisticBuffer.append( getHostTime( ) );
		return( transactionStatisticBuffer.toString( ) );
	}
	
	public PreparedStatement prepareStatementForConnection(Connection con) throws Exception 
	{
		PreparedStatement pstmnt  = null;
		try{
		
			if(isDebugOn())	
			{
					FrameworkLogger.println("ECommTransactionStatistic - In prepareStatementForConnection() in transaction statistic object");
			}
			// No column list is given, so the eight values must match the EV4 table's column count
			// and order.
			pstmnt = con.prepareStatement("Insert into EV4 values( ?, ?, ?, ?, ?, ?, ?, ? )");
									
			pstmnt.setString(1,getLogLinkingId());  	
			pstmnt.setString(2,getProcessTimestamp());
			pstmnt.setInt(3,getSequenceNumber());
			pstmnt.setString(4,getTransactionName());
			pstmnt.setLong(5,getTransactionTime());
			pstmnt.setLong(6,getRequestWaitTime());
			pstmnt.setLong(7,getSecurityCheckTime());
			pstmnt.setLong(8,getHostTime());
		
			if(isDebugOn())
			{
					FrameworkLogger.println("ECommTransactionStatistic - Tranasction Statistic in messageString format: "+messageString());
			}
   }catch(Exception e){
			// Errors are logged and not rethrown; the caller gets null if the statement could not
			// be prepared, or a statement with only the parameters bound before the failure.
			FrameworkLogger.println("ECommTransactionStatistic - This is the data in messageString format: "+messageString());
			FrameworkLogger.println("ECommTransactionStatistic - Exception caught in prepareStatement: "+e.toString());
		}
		
		return pstmnt;
	}
	
	
	public String getTableName() {
		return TABLE_NAME;
	}
	

}
