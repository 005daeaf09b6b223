package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**<p>Interface for the Entire Database Auditing/Logging system.  
 * This interface is used by any class that needs to log a message to the
 * database.</p>
 */
public interface IECommDatabaseLogObject {
	
	/** Header **/
	public static final String HEADER = "%PID%"; 
	
	/** Message delimiter **/
	public static final String MESSAGE_DELIMITER = " | ";
	
	/**Builds the PreparedStatement for the Connection object that is 
	 * passed into the method.
	 * @param con
	 * @return The preparedStatement that was constructed 
	 */
	public PreparedStatement prepareStatementForConnection( Connection con ) throws Exception;
	
	
	/**Returns this object as a string message.
	 */
	public String messageString();
	
	
	/**Returns the table name where the log information is held for this
	 * object.
	 * 
	 * @return The tableName that stores this log information
	 */
	public String getTableName();

}
