package com.milavik.ecomm;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface is used to defined methods which can access
 * HTTP and FanWeb data that is essential to the operation of
 * FanWeb Controller objects.
 *
 */
public interface ControllerUtil
{

	/**
	 * This method returns the <code>HttpServletRequest</code> object
	 * representing the current request.
	 *
	 * @return <code>HttpServletRequest</code> representing the current request.
	 */
	public HttpServletRequest getHttpServletRequest();


	/**
	 * This method returns the value of an AppConfig parameter from the
	 * FanWebCfg.xml file.
	 *
	 * @param key The name of the AppConfig parameter to retrieve.
	 * @return String containing the value of the AppConfig parameter, or null if the AppConfig parameter is not found.
	 */
	public String getAppCfgParameter(String key);


	/**
	 * This method returns the boolean value of an AppConfig parameter from the
	 * FanWebCfg.xml file.
	 *
	 * @param name String containing name of the Appconfig parameter to get the value for.
	 * @return boolean value of the AppConfig parameter or false if the parameter is not found.
	 */
	public boolean getAppCfgBooleanValue(String name);


	/**
	 * This method returns the String value of a secondary client configuration parameter
	 * from the FanWebCfg.xml file.
	 *
	 * @param key String containing the name of the secondary client configuration parameter to return.
	 * @return String containing the data associated with the cfgName parameter, or null if the parameter does not exist.
	 */
	public String getClientCfgData(String key);


	/**
	 * This method returns an <code>EComm3Session</code>.
	 *
	 * @return The current <tt>EComm3Session</tt>.
	 * @throws Exception The current <tt>EComm3Session</tt> could not be found or created.
	 * @throws ECommError A <tt>ECommError</tt> occurred during the creation of the <tt>EComm3Session</tt>
	 */
	public EComm3Session getSession() throws Exception, ECommError;
}
