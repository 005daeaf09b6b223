/*
 * Base thread whose final run calls the subclass's eRun, then marks itself done and notifies its
 * ECommThreadManager even when eRun throws. The manager must be set through setECommThreadManager
 * before the thread starts. The done and collected flags are read and written under the thread
 * object's own monitor.
 */
package com.milavik.ecomm.util;

public abstract class ECommManagedThread extends Thread {
	public static final String Header = "%PID%";
	private boolean isDone = false;
	private boolean isCollected = false;
	ECommThreadManager ecommThrdMgr;
	
	public ECommManagedThread( String id )
	{
		super( id );
	}
	
	void setECommThreadManager( ECommThreadManager e )
	{
		ecommThrdMgr = e;
	}

	// This method is the one that each subclass must implement
	public abstract void eRun();
	
	public final void run()
	{
		try
		{
			eRun();
		}
		finally
		{
			setIsDone(true);	
			ecommThrdMgr.aThreadIsDone();
		}
	}

	final synchronized boolean isDone()
	{ 
		return isDone; 
	}
	
	private synchronized void setIsDone(boolean id) 
	{ 
		isDone = id; 
	}

	final synchronized boolean isCollected()
	{ 
		return isCollected; 
	}

	final synchronized void setIsCollected(boolean ic)
	{ 
		isCollected = ic; 
	}
}
