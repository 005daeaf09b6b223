package com.milavik.ecomm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for EComm3 Objects
 *
 */

public interface EComm3Object extends ECommBase
{

	/**
	 * Fields in an interface are implicitly public static final, so every implementer inherits
	 * this Header constant.
	 */
	static final String Header = "%PID%";


	/**
	 * This method services HTTP requests.
	 * 
	 * @param req The HttpServletRequest object for the current request.
	 * @param res The HttpServletResponse object for the current response.
	 * @param ecommUtil An instance ECommUtil for this service request.
	 * @throws Exception if a problem was encountered while servicing the request.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil ecommUtil) throws Exception;
}
