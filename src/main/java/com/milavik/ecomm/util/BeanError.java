/*
 * Contract for an error entry that gives a code and a description; getting the description may
 * throw a checked exception.
 */
package com.milavik.ecomm.util;

public interface BeanError
{
	public static final String Header = "$Header:   //vcs-host.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/BeanError.java   1.3   18 Jun 2003 15:16:58   user01  $";

	public String getErrorCode();
	
	public String getErrorDesc() throws Exception;
}
