package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;

/**<p>Interface for the initialization of the logging utility.  Log objects will
 * vary and will be created differently depending on the logging mechanism.  This 
 * interface provides a basic initialization interface that implementing 
 * classes can initialize themselves and be used in a common way
 * throughout the framework.</p>
 */
public interface ILogPoolInitObject {
	
	
	/**Method that will be used to initialize this logging mechanism
	 * for each individual implementing class.  The return value will be 
	 * false if the initialization process fails, true otherwise
	 * 
	 * @param cfg
	 * @return
	 */
	public boolean initialize( AppCfg cfg );
	

}
