package com.milavik.ecomm.util;

import com.milavik.ecomm.web.CgiSession;

/**
 * This class extends the com.milavik.ecomm.web.CgiSession
 * to provide a session with its own encryption key for the ping api.
 *
 * @see 	com.milavik.ecomm.web.CgiSession
 */
public class PingCgiSession extends CgiSession{

	public static final String Header = "$Header:   //vcshost.example/lmg_arc/VCS/" +
						"FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/" +
						"PingCgiSession.java   1.4   18 Jun 2003 15:16:38   user01  $";
			

	private static final String DK1 = "CHANGEME";
	
	//Constructors...
	/**
	* Creates the session; the CgiSession flag between newSession and
	* lock is always passed as true.
	*/
	public PingCgiSession (String basePath
						 , String client
						 , String ipAddress
						 , long sessionTimeout
						 , boolean newSession
						 , boolean lock
						 , boolean readOnly) throws Exception{

		// true is always inserted as the sixth argument, between newSession and lock, so callers
		// cannot choose that CgiSession flag.
		super(basePath, client, ipAddress, sessionTimeout, 
				newSession, true, lock, readOnly);
	}
	
	/**
	 * Returns the class constant, so every instance uses the same key whatever the client or
	 * session.
	 */
	public String getEncryptionKey(){
		return DK1;
	}
}//end public class
