package com.milavik.ecomm.util;

/**<p>Interface implemented by classes wishing to be used as
 * the logging mechanism through out the ECOMM framework.  
 * This interface defines the basic methods needed to start, stop
 * and process logging messages between several different mechanisms
 * used to hold the logged data (i.e. flat files, databases, etc).  </p>
 */
public interface IECommLogging {
	
	/**Method to log a message to the logging system.
	 * 
	 * @param message
	 */
	public void logMessage ( String message ) throws Exception;
	
	
	/**Method to log a message to the logging system that was in the form
	 * of a logging object for the particular logging mechanism.  Casting to the appropriate
	 * log type will be done inside of the logging implementing class.
	 * 
	 * @param logObject
	 */
	public void logMessage ( IECommDatabaseLogObject logObject ) throws Exception;
	
	/**Method used to start the process of the rolling the log file.
	 * This will starting up the process of logging to a new place and ending
	 * the the latest logging sessions current location.
	 */
	public void rotateLog() throws Exception;
	
	
	/**Method used to determine the connection status with a smart 
	 * client server.
	 * @return true if connected false otherwise
	 */
	public boolean connectToServer();

}
