/*
 * Tracks JDBC statements and connections registered through the two add methods so they can all be
 * released together by close(). close() shuts every statement first, then every connection. Each
 * object is closed inside its own try block, so one failure is logged and the rest are still
 * closed. Both lists are emptied at the end of close(), which lets the same container collect and
 * release a new batch.
 */
package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is to be used as a container for JDBC connections and 
 * statements. This class can then be used to make sure all connections
 * and statements are closed that are opened by external JDBC applications.
 */

public final class DSTJDBCManagerContainer {
	
	public static final String Header =
		"$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/DSTJDBCManagerContainer.java   1.4   18 Jun 2003 15:17:10   user01  $";

	/**
	 * Connections registered by add(Connection); a connection already closed by its user is
	 * skipped rather than closed again.
	 */
	private List openConnections = new ArrayList();
	/**
	 * Statements registered by add(Statement); there is no duplicate check, so a statement added
	 * twice is closed twice.
	 */
	private List openStatements  = new ArrayList();
	/**
	 * Per-instance switch that only gates progress logging; close errors are logged whatever its
	 * value.
	 */
	private boolean debug = false;	
		
	public DSTJDBCManagerContainer( ) {
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean b) {
		debug = b;
	}

	protected void add( Statement statement ) {
		if (isDebug()) {
			FrameworkLogger.println("DSTJDBCManagerContainer: Adding " + statement.getClass().getName() + " to container." );
		}
		openStatements.add(statement);
	}
	
	protected void add( Connection connection ) {
		if (isDebug()) {
			FrameworkLogger.println("DSTJDBCManagerContainer: Adding " + connection.getClass().getName() + " to container." );
		}	
		openConnections.add(connection);
	}	
	
/**
 * Close all statements, then all connections.
 */
public void close() throws Exception {	
	// Statements are closed first so each one is released while its connection is still open.
	closeStatements();
	closeConnections();
}
/**
 * Close all database statements.
 */
private void closeStatements() throws Exception {
	Object obj      = null;
	Iterator iterateList = openStatements.iterator();
	// Counts statements for debug output only; the increment sits inside the debug branch, so it
	// stays 0 when debug is off.
	int i               = 0;
	
	 while( iterateList.hasNext() ) {
	 	 // The try is inside the loop so a failing close() is logged and the remaining statements
	 	 // are still closed.
	 	 try {
			obj  = iterateList.next();
			if (isDebug()) {
				FrameworkLogger.println("DSTJDBCManagerContainer: Closing statement Iteration Number " + i++ + " Object=" + obj.getClass().getName());
			}
			((Statement) obj).close();
		} catch ( SQLException ex ) {
		  // A failure with vendor error code 0 is dropped silently; any other code is logged with
		  // the driver message and stack trace.
		  if (ex.getErrorCode() == 0) {
			// SQL error code 0 is ignored.
		  }
			else {
				FrameworkLogger.println("DSTJDBCManagerContainer: SQL Error closing a database statement object=" + obj.getClass().getName());
				FrameworkLogger.println("DSTJDBCManagerContainer: SQL Message="+ DSTConnection.getSQLErrorMessage(ex)); 	 
				ex.printStackTrace(); 	  				
			}	 
		} catch (Exception ex) {
			FrameworkLogger.println("DSTJDBCManagerContainer: Unknown Error closing a database statement object=" + obj.getClass().getName()+ ex);
			ex.printStackTrace(); 	  
		}
	} //end-while
	
	// The list is cleared even if some closes failed, so those statements are not retried by a
	// later close().
	this.openStatements.clear();
}
/**
 * Close JDBC Connections.
 */
private void closeConnections() throws Exception {
	Object obj           = null;	
	
	if (isDebug()) {
		FrameworkLogger.println("\n\nDSTJDBCManagerContainer: Close method invoked.");
	}	
	Iterator iterateList = openConnections.iterator();
			
 	while( iterateList.hasNext() ) {
		 try {
			obj  = iterateList.next();
			
			if (isDebug()) {
				FrameworkLogger.println("DSTJDBCManagerContainer: Closing Connection");	
			}
			
			// Connections that report isClosed() are only noted in debug output and not closed
			// again.
			if ( ((Connection)obj).isClosed() ) {
				if (isDebug()) {
					FrameworkLogger.println("DSTJDBCManagerContainer: Connection already closed. Probably closed by application");
				}
			} else {
				if (isDebug()) {
					FrameworkLogger.println("DSTJDBCManagerContainer: Closing JDBC Connection.");
				}
				((Connection) obj).close();
			}
		} catch ( SQLException ex ) {
			FrameworkLogger.println("DSTJDBCManagerContainer: SQL Error closing a database connection object=" + obj.getClass().getName());	  
			FrameworkLogger.println("DSTJDBCManagerContainer: SQL Message="+ DSTConnection.getSQLErrorMessage(ex)); 
			ex.printStackTrace(); 	
		} catch (Exception ex) {
			FrameworkLogger.println("DSTJDBCManagerContainer: Unknown Error closing a database connection object=" + obj.getClass().getName()+ ex);
			ex.printStackTrace(); 	
		}
	}
	
	// Cleared unconditionally, as with the statements, so a later close() starts from an empty
	// list.
	this.openConnections.clear();
}
}
