package com.milavik.ecomm.error;

public class DSTException extends Exception
{
	public final static String Header = "%PID%";

	/**
	 * Severity codes for iExceptionType, ordered from recoverable to fatal.
	 */
	public final static int EX_WARNING 	   		 = 1;		// system was able to recover from an incident
	public final static int EX_MISCONFIGURATION  = 2;		// system is misconfigured, needs immediate attention
	public final static int EX_CATASTROPHE	     = 3;		// system cannot proceed, needs immediate attention

	public DSTException(int iExceptionType, String sMsg)
	{
		super(sMsg);
	};
}
