package com.milavik.ecomm;

/**
 * This interface requires the implementing
 * class to perform resource clean-up.
*/
public interface ECommBase
{
	static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/ECommBase.java   1.3   18 Jun 2003 15:14:16   devuser  $";

	/**
	 * EComm3Transaction.cleanUp calls this before saving the session.
	 */
	public void cleanUp();
	
	
}
