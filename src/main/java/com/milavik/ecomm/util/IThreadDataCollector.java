package com.milavik.ecomm.util;

/**
 * Any classes that implement this interface can at least collect
 * the data processed by an ECommManagedThread.
 * This is provided so that users can assign work to a generic
 * ECommThreadManager, and not worry about the fact that the
 * threads allocated by the ECommThreadManager may run asynchronously.
 * <br>
 * Implementors of this interface are called by the ECommThreadManager
 * to collect data from ECommManagedThread instances under it's control.
 * They should be implemented to 'do what's right' with the data
 * as it may become available during the life cycle of the thread.
 * (Ex: The thread might process the same data multiple times.  If your app
 * does not like this repetition, you can handle it in your 
 * IThreadDataCollector implementation.
 */
public interface IThreadDataCollector{
	/**
	 * Interface fields are implicitly public, static and final, so every implementor inherits this
	 * constant. A field with the same name in an implementing class hides it.
	 */
	public static final String Header = "$Header:   //vcshost.example/lmg_arc/VCS/" +
						"FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/" +
						"IThreadDataCollector.java   1.4   18 Jun 2003 15:15:54   user01  $";
			
	/**
	 * Collects the data from the ECommManagedThread.  This method
	 * is called internally by the ECommThreadManager, and should not
	 * be called by any application level logic.
	 *
	 * @param thread the ECommManagedThread from which to collect data.
	 */
	public void collectThreadData(ECommManagedThread thread);
}
