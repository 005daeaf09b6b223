package com.milavik.ecomm;

/**
 * This interface is used with EComm3Objects to indicate that a session must be logged-on in
 * order to call the object.  
 *
 */
public interface EComm3SecureObject extends EComm3Object
{
	static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/EComm3SecureObject.java   1.4   18 Jun 2003 15:14:10   devuser  $";
	
	// Session Types
	public static final int SESS_NORMAL = 0;
	/**
	 * EComm3Transaction maps 1 to a locked session and 2 to a read-only one. Any other value,
	 * including SESS_NORMAL, gets a normal session.
	 */
	public static final int SESS_LOCKED = 1;
	public static final int SESS_READ_ONLY = 2;

	/**
	 * This function returns the type of session the ECommUtil will obtain before
	 * calling the service method.
	 */
	public int sessionType();


}
