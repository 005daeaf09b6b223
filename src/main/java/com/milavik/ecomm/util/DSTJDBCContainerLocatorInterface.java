package com.milavik.ecomm.util;

/**
 * Locates the DSTJDBCManagerContainer that holds the JDBC connections and
 * statements opened for the current request, so that they can all be closed.
 */
public interface DSTJDBCContainerLocatorInterface {

	/**
	 * Returns the container for the current request.
	 * @return the container, or null when there is none
	 */
	DSTJDBCManagerContainer getContainer();
}
