package com.milavik.ecomm.util;

/**
 * <p>IRouter Interface.  This interface defines the behavior that
 * any Router object used by the {@link RouterRegistry} class must support. 
 * Currently , the methods return the information about a server to
 * invoke a the three-tier WebLogic EJB's running in an {@link IServer}
 * Object.</p> 
*/


public interface IRouter {

	/**
	 * Returns the server domain name used to connect to the server
	 * @return String
	 */
	public String getServerDomainName();
	
	/**
	 * Retrieves the IP address of the server to connect to
	 * @return String
	 */
	public String getServerIpAddress();
	
	/**
	 * Gets the port number used to connect to for the server
	 * @return String
	 */
	public String getServerPortNumber();

	/**
	 * Gets the server ID.
	 * @return String the method server ID 
	 */
	public String getServerID();
}
