package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**A generic log message class used to simplify any 
 * database logging messages needed.  
 */
public class GenericECommDatabaseLogMessage
	implements IECommDatabaseLogObject {
	
	/** Header **/
	public static final String Header = "%PID%"; 
	
	
	private String tableName;
	private String message;
	
	/** Private constructor
	 * 
	 */
	private GenericECommDatabaseLogMessage() {};
	
	/**
	 * Constructor that takes in the String message and table name for this logging event.
	 * @param message
	 * @param tableName
	 */
	public GenericECommDatabaseLogMessage( String message, String tableName ) {
		
		// Both values go through their setters, so the message is stored with newlines replaced
		// and the table name trimmed.
		setMessage ( message );
		setTableName( tableName );
		
	}

	/**Loads the prepared statement for the this message.  In this 
	 * case it returns null since this concept doesn't apply in this case.
	 * 
	 * @see IECommDatabaseLogObject#prepareStatementForConnection(java.sql.Connection)
	 */
	public PreparedStatement prepareStatementForConnection(Connection con)
		throws Exception {

		// Always null; this message carries only text and a table name, not a statement.
		return null;
	}

	/** Returns the message string.
	 * 
	 * @see IECommDatabaseLogObject#messageString()
	 */
	public String messageString() {
		return getMessage();
	}

	/* (non-Javadoc)
	 * @see IECommDatabaseLogObject#getTableName()
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName The tableName to set.
	 */
	public void setTableName(String tableName) {
		// A null table name throws NullPointerException here, and so does the constructor.
		this.tableName = tableName.trim();
	}

	/**
	 * @return The message, with new lines replaced by spaces.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		// The replacement happens on the way in, so getMessage and messageString both return the
		// already-replaced text.
		this.message = ECommLoggingUtil.replaceNewLines(message, " ");
	}

}
