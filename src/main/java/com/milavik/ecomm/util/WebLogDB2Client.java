/*
 * Writes log entries to a database through a JDBC connection manager that is built only when first
 * needed, using settings from a WLCDB2InitObj. setInitObject must be called before any logging,
 * because connectToServer reads that object. The SQL-string overload runs the text as a statement.
 * The log-object overload lets the object prepare its own statement, and on any failure or missing
 * connection it passes the entry to a WebLogClient built from the rollover settings. close() nulls
 * the manager so the next call reconnects, and destroyObject uses it when the pool discards the
 * instance.
 */
package com.milavik.ecomm.util;

import java.sql.SQLException;

/**
 * WebLogDB2Client.java
 * Logging client that writes log messages to a DB2 database, falling back
 * to a rollover weblog server when the database cannot be used.
 */
public class WebLogDB2Client implements com.milavik.ecomm.util.IECommLogging, com.milavik.ecomm.util.PoolObj {
	public static final String Header = "%PID%";
	private int poolElementId;
	/**
	 * Null means no live manager; connectToServer creates one and close() clears it.
	 */
	private com.milavik.ecomm.util.ECommJDBCConnectionManager jdbcManager = null;
	private WLCDB2InitObj wlcDB2InitObj = null;
    /**
     * Copied from the init object in setInitObject; it only controls diagnostic output.
     */
    private boolean debug = false;	

public WebLogDB2Client() {
	super();
}

/**
 * Creates the JDBC connection manager if it does not exist yet.
 */
public boolean connectToServer() {

	if(isDebugOn()) {
        FrameworkLogger.println("WebLogDB2Client - Connecting to server in WebLogDB2Client # " + poolElementId);		
	}
	

	// An existing manager is reused as is; only close() clears it.
	if (jdbcManager != null) { return true; } // already connected

	try {
		// If setInitObject was never called, this throws NullPointerException, which the catch
		// below turns into false.
		if(!wlcDB2InitObj.isValid()) {
	    	    FrameworkLogger.println("WebLogDB2Client - Invalid configuration of DB2 Log Server");
		    return false;
		}
		
		jdbcManager =  new ECommJDBCConnectionManager(wlcDB2InitObj.getLoggingJDBCDriver(), 
																          wlcDB2InitObj.getLoggingJDBCURL(), 
																          wlcDB2InitObj.getLoggingJDBCUser(), 
																          wlcDB2InitObj.getLoggingJDBCUserPassword(),
																          wlcDB2InitObj.getLoggingJDBCRetryAttempts(),
                                                                          wlcDB2InitObj.getDebug());
		return true;
		
	}	catch (Exception e) {		
		FrameworkLogger.println("WebLogDB2Client - Exception caught creating JDBC Connection: " + e);		
		return false;	
	}
}

public void logMessage(String msg) throws java.sql.SQLException {
	if (connectToServer()) {

		try {
			// On SQLException the manager is closed so the next call reconnects; this overload
			// sends nothing to the rollover server and does not rethrow.
			jdbcManager.getStatement().executeUpdate(msg);
		} catch (java.sql.SQLException e) {
			close();
			FrameworkLogger.println("WebLogDB2Client - SQL Exception caught creating statement" + e);
		}
	}
}

public void logMessage(com.milavik.ecomm.util.IECommDatabaseLogObject logObject) throws java.lang.Exception {
	java.sql.PreparedStatement pstmt = null;
	
	
	if(isDebugOn()) {
   	    FrameworkLogger.println("WebLogDB2Client - Logging IECommDatabaseLogObject: " + logObject.messageString());		
	}
	
	
	if (connectToServer()) {
		try {
			// A null statement from the log object means nothing is executed and no fallback
			// happens.
			pstmt = logObject.prepareStatementForConnection(jdbcManager.getConnection());
			
			if(pstmt != null) {
                pstmt.executeUpdate();
	               pstmt.close();
			}
		} catch (Exception e) {
			// The statement is closed on failure too; errors from that close are ignored so the
			// fallback still runs.
			try { if (pstmt != null) pstmt.close(); } catch (java.sql.SQLException sqle) {}
			FrameworkLogger.println("WebLogDB2Client - Exception caught logging message in WebLogDB2Client: " + e);
			e.printStackTrace();
			logToAlternateServer(logObject);
		}
	} else {
		logToAlternateServer(logObject);
	}
}

private void logToAlternateServer(com.milavik.ecomm.util.IECommDatabaseLogObject logObject) {
	// Dropping the database manager first makes the next logMessage call build a fresh connection.
	try {close();} catch (Exception e) {} 
	
	//log to an alternate logging server, if it fails, dump to console
	com.milavik.ecomm.util.WebLogClient webLogClient = new com.milavik.ecomm.util.WebLogClient();
	// A new WebLogClient is built per fallback entry from the rollover settings and closed in the
	// finally block.
	webLogClient.setInitObject(this.getInitObject().getRolloverInitObject());
	
	try {
		webLogClient.logMessage(logObject);
	} catch (Exception ex) {
	    FrameworkLogger.println("WebLogDB2Client - Unable to log to DB2 or weblog server: ");
	    // Last resort: the message text goes to standard output.
	    System.out.println(logObject.messageString());
	} finally {
	    try { webLogClient.close(); } catch (Exception e) {}
	}		
}

public void rotateLog() throws Exception {
    FrameworkLogger.println("WebLogDB2Client - DB2 Log Client processing request to rotate log.  Nothing to rotate."); 	
}

public void close() throws java.sql.SQLException {

	if (jdbcManager != null) {

		jdbcManager.close();
		jdbcManager = null;
	}
}

public void setElementId(int id) {
	poolElementId = id;
}

public int getElementId() {
	return poolElementId;
}

public void setInitObject(java.lang.Object initObject) {
	// Throws ClassCastException if the argument is not a WLCDB2InitObj.
	wlcDB2InitObj = (WLCDB2InitObj)initObject;
    setDebug(wlcDB2InitObj.getDebug());
}
    
public WLCDB2InitObj getInitObject() {
	return wlcDB2InitObj;
}    


    /**
     * Method isDebugOn.
     * @return boolean
     */
    private boolean isDebugOn() {
        return debug;
    }

    /**
     * Method setDebug.
     * @param b
     */
    private void setDebug(boolean b) {
          debug = b;
    }
    
    /** (non-Javadoc)
     * @see com.milavik.ecomm.util.PoolObj#destroyObject()
     */
    public void destroyObject() {
        try
        {
            // Pool destruction releases the database manager; a failure is printed and not
            // rethrown.
            close();    
        }
        catch(SQLException ex) {
            FrameworkLogger.println("WebLogDB2Client - Error closing WebLogDB2Client connections during pool object destruction");
            ex.printStackTrace(System.out);
        }
    }
}
