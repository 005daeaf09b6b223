package com.milavik.ecomm.web;

import com.milavik.ecomm.error.DSTException;

/**
 * Session timeout exception.
 */
public class SessionTimeoutException extends DSTException {
	public final static String Header="$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/WEB/SessionTimeoutException.java   1.8   18 Jun 2003 15:17:18   user01  $";

	/**
	 * Constructor for the SessionTimeoutException class.
	 * @param iExceptionType The type of the exception.
	 * @param sMsg The message.
	 */
	public SessionTimeoutException(int iExceptionType, String sMsg) {
		// Passes type and message unchanged to DSTException. This class adds only the Header
		// constant.
		super(iExceptionType, sMsg);
	}
}
