/*
 * Stands in for a session that holds no state. Every EComm3Session method either does nothing or
 * returns a fixed empty answer: reads give null, false or 0, and writes and removals are
 * discarded. Two private helper types supply empty enumerations and iterators, so callers looping
 * over data or namespace names finish at once without a null check.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class EComm3DummySession implements EComm3Session
{
	private static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/EComm3DummySession.java   1.8   18 Jun 2003 15:14:08   devuser  $";

	/**
	 * No id exists, so callers get null rather than a string.
	 */
	public String getId() { return null; }

	public long getTimeoutValue() { return 0; }

	public boolean isLocked() { return false; }

	public boolean isReadOnly() { return false; }

	public boolean isNew() { return false; }

	public void setLoggedOn(boolean loggedOn) {}

	public boolean isLoggedOn() { return false; }

	public java.io.Serializable getSessionData(String key) { return null; }

	public boolean isTrue(String key) throws DSTException { return false; }

	public int intValue(String key) throws DSTException { return 0; }

	public Enumeration getDataNames() { return new DummyEnumeration(); }

	/**
	 * The value is dropped, so a later getSessionData with the same key still returns null.
	 */
	public void setSessionData(String key, java.io.Serializable value) {}

	public java.io.Serializable removeData(String key) throws DSTException { return null; }

	public void removeAllData() throws DSTException {}

	public int removeDataStartingWith(String key) throws DSTException { return 0; }

	/**
	 * Does nothing for the dummy session.
	 *
	 * @return Always returns true.
	 */
	public boolean deleteSession() { return true; }

	/**
	 * Reports no elements from the start; nextElement is reached only if a caller ignores
	 * hasMoreElements, and it then yields null.
	 */
	private static class DummyEnumeration implements Enumeration
	{
		public boolean hasMoreElements() { return false; }
		public Object nextElement() { return null; }
	}

	/**
	 * Empty iterator backing getNamespaceNames: next throws NoSuchElementException as the Iterator
	 * contract requires, and remove has nothing to remove.
	 */
	private static class DummyIterator implements Iterator
	{
		public boolean hasNext() { return false; }
		public Object next() { throw new NoSuchElementException(); }
		public void remove() {}
	}

	public Serializable getSessionData(String namespace, String key) throws DSTException
	{ return null; }

	public boolean isTrue(String namespace, String key) throws DSTException { return false; }

	public int intValue(String namespace, String key) throws DSTException { return 0; }

	public Enumeration getDataNames(String namespace) throws DSTException
	{ return new DummyEnumeration(); }

	/**
	 * Accepts and drops the value without checking it for null.
	 */
	public void setSessionData(String namespace, String key, Serializable value) throws NullPointerException, DSTException {}

	public Serializable removeData(String namespace, String key) throws DSTException { return null; }

	public void removeAllData(String namespace) throws DSTException {}

	public int removeDataStartingWith(String namespace, String key) throws DSTException
	{ return 0; }

	public Iterator getNamespaceNames() { return new DummyIterator(); }

	public boolean containsNamespace(String namespace) { return false; }
}
