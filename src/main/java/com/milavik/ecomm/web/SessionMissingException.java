/*
 * Signals a missing session, passing its exception type code and message unchanged to the
 * DSTException constructor.
 */
package com.milavik.ecomm.web;

import com.milavik.ecomm.error.DSTException;

/**
 * Session is missing exception.
 */
public class SessionMissingException extends DSTException {
	public final static String Header="$Header:   //vcshost.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/WEB/SessionMissingException.java   1.8   18 Jun 2003 15:17:18   user01  $";

	public SessionMissingException(int iExceptionType, String sMsg) {
		super(iExceptionType, sMsg);
	}  
}
