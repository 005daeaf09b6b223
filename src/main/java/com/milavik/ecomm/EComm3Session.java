/*
 * Defines the session operations that request code uses, in two parallel sets. One set addresses
 * data by key alone, and the other addresses it by namespace plus key; each set can read, test,
 * list, store and remove values. Status queries report the id, timeout, lock, read-only, new and
 * logged-on state.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Defines an interface to wrap all session functionality in FanWeb.
 *
 */
public interface EComm3Session
{
	static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/EComm3Session.java   1.8   18 Jun 2003 15:14:12   devuser  $";

	public String getId();

	/**
	 * Returns the session timeout in milliseconds.
	 */
	public long getTimeoutValue();

	/**
	 * Returns boolean indicating the read-only status of the session.
	 */
	public boolean isReadOnly();

	public boolean isLocked();

	public boolean isNew();

	public void setLoggedOn(boolean loggedOn);

	/**
	 * EComm3Transaction refuses to service an EComm3SecureObject when this returns false for the
	 * session it obtained.
	 */
	public boolean isLoggedOn();

	public Serializable getSessionData(String key);

	public boolean isTrue(String key) throws DSTException;

	public int intValue(String key) throws DSTException;

	public Enumeration getDataNames();

	public void setSessionData(String key, Serializable value) throws NullPointerException;

	public Serializable removeData(String key) throws DSTException;

	public void removeAllData() throws DSTException;

	public int removeDataStartingWith(String key) throws DSTException;

	public boolean deleteSession();

	/**
	 * The namespace overloads may throw DSTException even for reads, unlike
	 * getSessionData(String), which declares none.
	 */
	public Serializable getSessionData(String namespace, String key) throws DSTException;

	public boolean isTrue(String namespace, String key) throws DSTException;

	public int intValue(String namespace, String key) throws DSTException;

	public Enumeration getDataNames(String namespace) throws DSTException;

	public void setSessionData(String namespace, String key, Serializable value) throws NullPointerException, DSTException;

	public Serializable removeData(String namespace, String key) throws DSTException;

	public void removeAllData(String namespace) throws DSTException;

	public int removeDataStartingWith(String namespace, String key) throws DSTException;

	/**
	 * Returns an Iterator rather than the Enumeration used for data names.
	 */
	public Iterator getNamespaceNames();

	public boolean containsNamespace(String namespace);
}
