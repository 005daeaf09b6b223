/*
 * Adapts an EComm3CgiSession to the EComm3Session interface by forwarding each call to the wrapped
 * object, adding no checks or caching of its own. EComm3SessionFactory builds the wrapped session
 * with its create, lock and read-only flags and applies the pmode and pgopt options before
 * wrapping it, so those states are fixed before any method here runs. Two package-private methods,
 * saveSessInfo and getCgiSession, expose the underlying session to code in this package.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.web.EComm3CgiSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

final class EComm3SessionImpl implements EComm3Session
{
	private static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/EComm3SessionImpl.java   1.8   18 Jun 2003 15:14:12   devuser  $";

	/**
	 * Assigned only in the constructor and never replaced, so every method of one instance works
	 * on the same underlying session.
	 */
	private EComm3CgiSession ec3Ses;

	// This class should only be constructed within this package,
	// e.g. by EComm3SessionFactory.
	EComm3SessionImpl(EComm3CgiSession ec3Ses)
	{
		this.ec3Ses = ec3Ses;
	}

	//===========================================
// 	Begin methods specific to EComm3CgiSession
//============================================

	void saveSessInfo() throws DSTException
	{
		// Persists session data through the wrapped session; any DSTException it raises passes
		// straight to the caller.
		ec3Ses.saveSessInfo();
	}


	EComm3CgiSession getCgiSession()
	{
		// Returns the same object passed to the constructor, so changes made through it are
		// visible through this wrapper too.
		return this.ec3Ses;
	}

	//===========================================
// 	Begin methods exposed by the EComm3Session
// 	interface and delegated to the EComm3CgiSession
//  instance.
//============================================
	public String getId()
	{
		return ec3Ses.getId();
	}
	/**
	 * Returns the session timeout in milliseconds.
	 */
	public long getTimeoutValue()
	{
		return ec3Ses.getTimeoutValue();
	}

	public boolean isLocked()
	{
		return ec3Ses.isLocked();
	}

	/**
	 * Returns boolean indicating the read-only status of the session.
	 */
	public boolean isReadOnly()
	{
		return ec3Ses.isReadOnly();
	}

	public boolean isNew()
	{
		return ec3Ses.isNew();
	}

	public void setLoggedOn(boolean loggedOn)
	{
		ec3Ses.setLoggedOn(loggedOn);
	}

	public boolean isLoggedOn()
	{
		return ec3Ses.isLoggedOn();
	}



	public java.io.Serializable getSessionData(String key)
	{
				// Uses the object-valued accessor, the partner of putObjectSessData in
				// setSessionData, rather than the getSessData the factory uses for pmode.
				return ec3Ses.getObjectSessData(key);
	}
	
	public boolean isTrue(String key) throws DSTException
	{
		return ec3Ses.isTrue(key);
	}
	public int intValue(String key) throws DSTException
	{
		return ec3Ses.intValue(key);
	}

	public Enumeration getDataNames()
	{
		return ec3Ses.getDataNames();								
	}

	public void setSessionData(String key, java.io.Serializable value)
	{
	    ec3Ses.putObjectSessData(key, value);
	}
	
	public java.io.Serializable removeData(String key) throws DSTException
	{
		return ec3Ses.removeObjectSessData(key);
	}
	
	public void removeAllData() throws DSTException
	{
		ec3Ses.removeAllSessData();
	}
	
	public int removeDataStartingWith(String key) throws DSTException
	{
		return ec3Ses.removeSessDataStartingWith(key);
	}

	/**
	 * This function deletes the session file of the underlying Cgi session.
	 *
	 * @return The result of deleting the session file.
	 */
	public boolean deleteSession()
	{
		// Maps session deletion to removing the session file and returns the wrapped method's
		// boolean result unchanged.
		return ec3Ses.deleteSessionFile();
	}
	
	
	
	public java.io.Serializable getSessionData( String namespace, String key) throws DSTException
	{
				return ec3Ses.getObjectSessData(namespace, key);
	}
	
	public boolean isTrue(String namespace, String key) throws DSTException
	{
		return ec3Ses.isTrue(namespace, key);
	}
	public int intValue(String namespace, String key) throws DSTException
	{
		return ec3Ses.intValue(namespace, key);
	}

	public Enumeration getDataNames(String namespace) throws DSTException
	{
		return ec3Ses.getDataNames(namespace);								
	}

	public void setSessionData(String namespace, String key, java.io.Serializable value) throws NullPointerException, DSTException
	{
	    ec3Ses.putObjectSessData(namespace, key, value);
	}
	
	public java.io.Serializable removeData(String namespace, String key) throws DSTException
	{
		return ec3Ses.removeObjectSessData(namespace, key);
	}
	
	public void removeAllData( String namespace ) throws DSTException
	{
		ec3Ses.removeAllSessData(namespace);
	}
	
	public int removeDataStartingWith(String namespace, String key) throws DSTException
	{
		return ec3Ses.removeSessDataStartingWith(namespace, key);
	}
	
	public Iterator getNamespaceNames()
	{
		// Returns the wrapped session's iterator directly, without making a copy here.
		return ec3Ses.getNamespaceNames();
	}
	
	public boolean containsNamespace( String namespace )
	{
		return ec3Ses.containsNamespace(namespace);
	}

}
